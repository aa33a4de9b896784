/*
 * Computes a 16-bit CRC over a byte array, most significant bit first, starting from 0xFFFF with
 * polynomial 0x1021.
 */
package com.landicorp.liu.comm.api;

public class CRC16 {

    private int polynomial=0x1021;
    public short getCrc(byte[] source){
          short crc = (short) 0xFFFF;  
          for(int j=0;j < source.length; j++){
              crc ^= source[j] << 8;
              for(int i = 0;i < 8;i++){
                  if((crc & 0x8000)!=0){
                      crc = (short) ((short) (crc << 1)^polynomial);
                  } else {
                      crc = (short) (crc << 1);
                  }
              }
          }
          // Returned as a signed short, so results of 0x8000 and above read negative; an empty
          // array gives 0xFFFF, which reads -1.
          return crc;
     }
}
