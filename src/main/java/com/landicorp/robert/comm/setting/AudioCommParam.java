/*
 * Holds the parameters of an audio link: wave shape, send and receive baud, send volume, voltage,
 * frame length, audio source and play and record sample frequencies. Each parameter starts at a
 * default that a no-argument instance keeps. CSetting.initSetting reads every field through the
 * getters and copies it into its own fields, while same-package code such as CMHSetting writes the
 * protected fields directly. clone gives an independent copy because every field is a primitive.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.util.Logger;

public class AudioCommParam
  implements Cloneable
{
  /**
   * These defaults are what a CSetting built from null receives; frameLength must stay at least 64
   * or CSetting.initSetting throws.
   */
  protected int audioSource = 1;
  protected short frameLength = 256;
  protected int playSampleFrequency = 44100;
  protected int recordSampleFrequency = 44100;
  protected short recvBaud = 3675;
  protected short sendBaud = 3675;
  protected float sendVolume = 1.0F;
  protected short voltage = 1500;
  /**
   * CSetting.getEncode treats 0 as sine and any other value, including this default of 1, as
   * square.
   */
  protected int wave = 1;
  
  public AudioCommParam() {}
  
  /**
   * The record sample frequency is not assigned here, so it stays at its 44100 default.
   */
  public AudioCommParam(int wave, short sendBaud, float sendVolume, short recvBaud, short voltage, int audioSource, short frameLength, String playSampleFrequency)
  {
    this.wave = wave;
    this.sendBaud = sendBaud;
    this.sendVolume = sendVolume;
    this.recvBaud = recvBaud;
    this.audioSource = audioSource;
    this.voltage = voltage;
    this.frameLength = frameLength;
    // Integer.parseInt throws NumberFormatException for a null or non-numeric string, so the
    // instance is never returned in that case; "44100" parses to 44100.
    this.playSampleFrequency = Integer.parseInt(playSampleFrequency);
  }
  
  public int XCP_getAudioSource()
  {
    return audioSource;
  }
  
  public short XCP_getFrameLength()
  {
    return frameLength;
  }
  
  public int XCP_getPlaySampleFrequency()
  {
    return playSampleFrequency;
  }
  
  public int XCP_getRecordSampleFrequency()
  {
    return recordSampleFrequency;
  }
  
  public short XCP_getRecvBaud()
  {
    return recvBaud;
  }
  
  public short XCP_getSendBaud()
  {
    return sendBaud;
  }
  
  public float XCP_getSendVolume()
  {
    return sendVolume;
  }
  
  public short XCP_getVoltage()
  {
    return voltage;
  }
  
  public int XCP_getWave()
  {
    return wave;
  }
  
  public void XCP_setAudioSource(int audioSource)
  {
    this.audioSource = audioSource;
  }
  
  public void XCP_setFrameLength(short frameLength)
  {
    this.frameLength = frameLength;
  }
  
  public void XCP_setPlaySampleFrequency(int playSampleFrequency)
  {
    this.playSampleFrequency = playSampleFrequency;
  }
  
  public void XCP_setRecordSampleFrequency(int recordSampleFrequency)
  {
    this.recordSampleFrequency = recordSampleFrequency;
  }
  
  public void XCP_setRecvBaud(short recvBaud)
  {
    this.recvBaud = recvBaud;
  }
  
  public void XCP_setSendBaud(short sendBaud)
  {
    this.sendBaud = sendBaud;
  }
  
  public void XCP_setSendVolume(float sendVolume)
  {
    this.sendVolume = sendVolume;
  }
  
  public void XCP_setVoltage(short voltage)
  {
    this.voltage = voltage;
  }
  
  public void XCP_setWave(int wave)
  {
    this.wave = wave;
  }
  
  @Override
  public AudioCommParam clone()
  {
    try
    {
      // Object.clone copies each field, and all of them are primitives, so later changes to the
      // copy never reach this object.
      AudioCommParam copy = (AudioCommParam)super.clone();
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      // The exception is only logged and null is returned, so a caller of clone must handle a null
      // copy.
      Logger.shareInstance().writeLog("I-AudioCommParam.txt", "AudioCommParam : clone throw CloneNotSupportedException = " + e.getMessage());
    }
    return null;
  }
  
  @Override
  public String toString()
  {
    return super.toString() + " { wave = " + wave + " sendBaud = " + sendBaud + " sendVolume = " + sendVolume + " recvBaud = " + recvBaud + " audioSource = " + audioSource + " voltage = " + voltage + " frameLength = " + frameLength + " playSampleFrequency = " + playSampleFrequency + " recordSampleFrequency = " + recordSampleFrequency + " } ";
  }
}
