/*
 * Encodes a link frame into audio samples and decodes it back, checking the decoder with square
 * and sine waves, across two chunks, after a broken burst, and at the bit-to-byte step. play()
 * packs the payload with PackageTool, takes packet 0 and writes it between two tenth-of-a-second
 * silences through the setting's encoder. decoder() takes the setting's decoder and initializes it
 * from that same setting, so both sides share rate and shape. Any change to the setting, such as
 * setWaveShape, must come before play() and decoder(), because both read it.
 */
package com.landicorp.robert.comm.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareDecodeTest {
    /**
     * Each test instance gets a fresh setting, so the wave shape chosen in one test does not carry
     * into another.
     */
    private final CSetting setting = new CSetting();
    private final byte[] payload = "params of the phone".getBytes();

    /** The frame of a message, as the link plays it: 0.1 s of silence, the line code, 0.1 s of silence. */
    private short[] play(byte type) {
        PackageTool tool = new PackageTool();
        tool.PackData(type, payload);
        // Only packet 0 is taken, and the tests parse the whole payload back from it, so this
        // payload fits in one packet.
        byte[] frame = tool.GetPackByIndex(0).getPackData();
        Encode encode = setting.getEncode();
        // A tenth of the play rate: at 44100 Hz this is 4410 samples of silence on each side.
        int mute = setting.getPlaySampleRate() / 10;
        // The array is sized exactly. The trailing silence is never written and stays as the zeros
        // Java puts in new arrays.
        short[] wave = new short[2 * mute + encode.LengthOfEncodeData(frame)];
        // The value EncodeMuteStream returns is used as the offset where the line code starts,
        // right after the leading silence.
        encode.EncodeData(wave, encode.EncodeMuteStream(wave, 0, mute), frame, frame.length);
        return wave;
    }

    private Decode decoder() {
        Decode decode = setting.getDecode();
        decode.InitDecoder(setting);
        return decode;
    }

    @Test
    public void squareAndSineWavesDecodeBackToTheFrameAcrossChunks() {
        for (int shape : new int[] {CSetting.WAVE_SHAPE_SQUARE, CSetting.WAVE_SHAPE_SINE}) {
            setting.setWaveShape(shape);
            short[] wave = play(CommPackage.PARAMATER);
            Decode decode = decoder();
            // The first half ends in the middle of the frame, so 0 means no frame is finished yet.
            // The decoder keeps its state until the second half completes the frame and returns 1.
            assertEquals(0, decode.DecodeDataStream(Arrays.copyOfRange(wave, 0, wave.length / 2)));
            assertEquals(1, decode.DecodeDataStream(Arrays.copyOfRange(wave, wave.length / 2, wave.length)));
            // GetDecodeResult returns the raw frame, and CommPackage parses the payload out of it.
            assertArrayEquals(payload, new CommPackage(decode.GetDecodeResult()).getFrameData());
        }
    }

    @Test
    public void aBrokenBurstIsDroppedAndTheNextOneDecodes() {
        short[] good = play(CommPackage.DATA);
        short[] broken = good.clone();
        // The loop walks right from the middle until the sample and both its neighbours have the
        // same sign, so the flipped sample splits a run into three parts.
        int spike = broken.length / 2;
        while (broken[spike - 1] > 0 != broken[spike] > 0 || broken[spike] > 0 != broken[spike + 1] > 0) spike++;
        broken[spike] = (short) (broken[spike] > 0 ? -1000 : 1000); // a run of one sample: no bit has that length
        // copyOf pads the broken burst with zeros to twice its length, and the intact burst is
        // copied into that second half, so both bursts go through one call.
        short[] both = Arrays.copyOf(broken, 2 * good.length);
        System.arraycopy(good, 0, both, good.length, good.length);
        Decode decode = decoder();
        // Only one frame is decoded from both bursts: the one from the intact copy.
        assertEquals(1, decode.DecodeDataStream(both));
        assertArrayEquals(payload, new CommPackage(decode.GetDecodeResult()).getFrameData());
        // The first GetDecodeResult used up the only result, so a second call finds none. This
        // shows the broken burst produced no frame.
        assertNull(decode.GetDecodeResult());
    }

    @Test
    public void bit2FrameTakesABitCountThatIsAMultipleOfEleven() {
        // 0x05 and 0xA0, each as start 0, data LSB first, even parity, stop 1
        byte[] bits = {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1};
        List<Byte> frames = new ArrayList<>();
        // Eleven bits per byte: 0 1010 0000 0 1 gives 0x05, with parity 0 because its data has two
        // ones. The next eleven bits give 0xA0, whose data bits 5 and 7 are set.
        assertEquals(SquareDecode.SUCCESS, SquareDecode.Bit2Frame(bits, bits.length, frames));
        assertEquals(Arrays.asList((byte) 0x05, (byte) 0xA0), frames);

        // a parity bit that doesn't match its byte's data bits makes the frame invalid
        bits[20] = 1;
        // Index 20 is the second byte's parity bit. Setting it to 1 makes the count of ones odd
        // for 0xA0, so the whole frame is rejected.
        assertEquals(SquareDecode.BIT_INVALID_DATA, SquareDecode.Bit2Frame(bits, bits.length, new ArrayList<>()));
    }
}
