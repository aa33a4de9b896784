/*
 * Builds USB TLV frames with CommPackage and feeds them, as lists of bytes, to a new CommPackage
 * parser, the way reports would arrive. analyseCommData returns 1 when it completes a frame and 0
 * otherwise; GetLastError gives the reason a frame was refused, and getTLV gives the type and data
 * parsed. One test splits a good frame across two lists. The other corrupts the LRC, the ETX and
 * the first byte, and then checks that a good frame still parses after an error.
 */
package com.landicorp.usb.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommPackageTest {

    /**
     * Copies data[from, to) into a list, because analyseCommData takes an ArrayList<Byte> and
     * removes the bytes it uses.
     */
    private static ArrayList<Byte> bytes(byte[] data, int from, int to) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int i = from; i < to; i++) {
            list.add(data[i]);
        }
        return list;
    }

    @Test
    public void frameSpanningTwoReportsParsesBackToItsTlv() {
        byte[] payload = {0x11, 0x22, 0x33, 0x44};
        byte[] frame = new CommPackage(payload, TLV.TLV_TYPE_DATA).getPackData();
        // The frame adds 9 bytes of framing, so a 4-byte payload gives 13 bytes.
        assertEquals(payload.length + 9, frame.length);

        CommPackage parser = new CommPackage();
        // Six bytes are not a whole frame, so the parser returns 0 and keeps its partial state for
        // the next call.
        assertEquals(0, parser.analyseCommData(bytes(frame, 0, 6)));
        ArrayList<Byte> rest = bytes(frame, 6, frame.length);
        // An extra byte follows the frame, standing for the first byte of the frame after it.
        rest.add((byte) 0x02);
        assertEquals(1, parser.analyseCommData(rest));

        assertEquals(0, parser.GetLastError());
        assertEquals(TLV.TLV_TYPE_DATA, parser.getTLV().getType());
        assertArrayEquals(payload, parser.getTLV().getData());
        // The parser removed the frame's bytes from the list and left the extra byte.
        assertEquals("the next frame's first byte stays", 1, rest.size());
    }

    @Test
    public void badFramesAreRefusedWithTheirErrorCodes() {
        byte[] frame = new CommPackage(new byte[] {0x01, 0x02}, TLV.TLV_TYPE_PAR).getPackData();

        byte[] badLrc = frame.clone();
        // Flipping the low bit of the byte before the last one breaks the LRC, which is reported
        // as -4.
        badLrc[frame.length - 2] ^= 0x01;
        CommPackage parser = new CommPackage();
        assertEquals(0, parser.analyseCommData(bytes(badLrc, 0, badLrc.length)));
        assertEquals(-4, parser.GetLastError());

        byte[] badEtx = frame.clone();
        // Changing the last byte breaks the ETX, which is reported as -5.
        badEtx[frame.length - 1] = 0x04;
        parser = new CommPackage();
        assertEquals(0, parser.analyseCommData(bytes(badEtx, 0, badEtx.length)));
        assertEquals(-5, parser.GetLastError());

        parser = new CommPackage();
        // Starting one byte in leaves out the STX, which is reported as -1.
        assertEquals(0, parser.analyseCommData(bytes(frame, 1, frame.length)));
        assertEquals(-1, parser.GetLastError());

        // a good frame after an error is read again from its STX
        assertEquals(1, parser.analyseCommData(bytes(frame, 0, frame.length)));
        // The error from the previous call is cleared once a good frame is parsed.
        assertEquals(0, parser.GetLastError());
    }
}
