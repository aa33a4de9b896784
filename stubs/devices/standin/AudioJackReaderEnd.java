/*
 * Stand-in for a card reader's audio-jack end (a device that can't be had here). It hears what the phone
 * plays on its AudioTrack (the nested shadow PhoneOutput brings each write here), decodes it with the link's
 * own decoder and frame tools, answers as the reader does on this link (P -> P, each D sub-frame but the last
 * -> A, the whole D command -> the ReaderFirmware's reply as D, C -> C, S -> S), and speaks its answer,
 * encoded with the link's own square-wave encoder, into what the phone's AudioRecord reads. Calibration
 * probes are P and D frames too; a frame that the phone sends again gets the same answer again. It hears at
 * the phone's send baud and speaks at the phone's receive baud; both, and the frame length, come from the
 * phone's P frame. Sound passes at once; when the reader has nothing to say the phone records silence at its
 * real pace, and when the phone's track has been fed nothing for 30 ms the reader hears its line fall quiet
 * (which ends a burst).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.encode.SquareEncode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class AudioJackReaderEnd implements ShadowAudioRecord.AudioRecordSource {

    /** Carries the phone's 16-bit writes to the plugged-in reader; list it in the test's @Config(shadows). */
    @Implements(AudioTrack.class)
    public static class PhoneOutput extends ShadowAudioTrack {
        @RealObject private AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            AudioJackReaderEnd end = plugged;
            if (end != null) {
                end.hear(Arrays.copyOfRange(data, off, off + size), track.getSampleRate());
            }
            return size;
        }
    }

    private static volatile AudioJackReaderEnd plugged;

    private final ReaderFirmware firmware;
    /** The link as the phone set it up (defaults until its P frame arrives). */
    private final CSetting link = new CSetting();
    private final PackageTool unpacker = new PackageTool();
    private final PackageTool packer = new PackageTool();
    private final ArrayDeque<Short> mouth = new ArrayDeque<>();
    private Decode ear;
    private int earRate;
    private long lastHeard;
    private boolean relearn;
    private int recordRate = 44100;
    private short frameNumber = 1;
    /** The last answer spoken, said again when the phone sends the same frame again. */
    private byte lastType;
    private byte[] lastReply;
    private short lastNumber;
    private boolean spoilNext;

    public AudioJackReaderEnd(ReaderFirmware firmware) {
        this.firmware = firmware;
        unpacker.SetPackNum((short) -1); // the phone numbers its first frame 0
    }

    /** Plugs the reader into the phone's jack: the headset is on, and the phone's track and recorder reach it. */
    public void plugIn(Context context) {
        plugged = this;
        ShadowAudioRecord.setSourceProvider(record -> {
            recordRate = record.getSampleRate();
            return this;
        });
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
    }

    /** Pulls the reader out: the headset is off, and the phone hears of it as a real unplug tells it. */
    public void unplug(Context context) {
        plugged = null;
        ShadowAudioRecord.clearSource();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
    }

    /** Line noise: the next frame that the reader speaks carries a wrong check byte. */
    public synchronized void spoilNextFrame() {
        spoilNext = true;
    }

    synchronized void hear(short[] samples, int sampleRate) {
        lastHeard = System.currentTimeMillis();
        if (ear == null || earRate != sampleRate || relearn) {
            relearn = false;
            CSetting heard = new CSetting(link);
            heard.setRecordSampleRate(sampleRate);
            heard.setRecordBaudRate(link.getPlayBaudRate());
            ear = heard.getDecode();
            ear.InitDecoder(heard);
            earRate = sampleRate;
        }
        if (ear.DecodeDataStream(samples) > 0) {
            for (byte[] frame; (frame = ear.GetDecodeResult()) != null; ) {
                answer(new CommPackage(frame));
            }
        }
    }

    private void answer(CommPackage frame) {
        byte type = frame.getFrameType();
        if (type == CommPackage.ACK || type == CommPackage.NAK) return;
        int ret = unpacker.AddPack(frame);
        if (ret == CommPackage.FRAME_NOT_OVER || ret == CommPackage.FRAME_REPEAT && frame.getETX() == CommPackage.ETB) {
            speak(CommPackage.ACK, null, (short) (frame.getFrameNumber() + 1));
            return;
        }
        if (ret == CommPackage.FRAME_REPEAT && lastType != 0) {
            speak(lastType, lastReply, lastNumber); // the phone missed the answer and sent its frame again
            return;
        }
        if (ret != CommPackage.FRAME_SUCCESS) return;
        byte[] command = unpacker.UnPackData();
        if (type == CommPackage.PARAMATER && command != null && command.length >= 10) {
            link.setPlayBaudRate((command[1] & 0xFF) << 8 | command[2] & 0xFF);
            link.setRecordBaudRate((command[3] & 0xFF) << 8 | command[4] & 0xFF);
            link.setFrameMaxLength((command[8] & 0xFF) << 8 | command[9] & 0xFF);
            relearn = true;
        }
        lastType = type;
        lastReply = type == CommPackage.DATA ? firmware.answer(command) : type == CommPackage.PARAMATER ? command : null;
        lastNumber = frameNumber;
        if (type == CommPackage.DATA && lastReply == null) {
            lastType = CommPackage.ACK;
            lastNumber = (short) (frame.getFrameNumber() + 1);
        }
        speak(lastType, lastReply, lastNumber);
        if (lastType != CommPackage.ACK) frameNumber = (short) (packer.GetPackNum() + 8);
    }

    private void speak(byte type, byte[] data, short number) {
        CSetting spoken = new CSetting(link);
        spoken.setPlaySampleRate(recordRate);
        spoken.setPlayBaudRate(link.getRecordBaudRate());
        SquareEncode encoder = new SquareEncode(spoken);
        packer.SetPackSize(link.getFrameMaxLength());
        packer.SetPackNum(number);
        int count = packer.PackData(type, data);
        for (int i = 0; i < count; i++) {
            byte[] bytes = packer.GetPackByIndex(i).getPackData().clone();
            if (spoilNext && i == count - 1) {
                bytes[bytes.length - 2] ^= 0x5A;
                spoilNext = false;
            }
            int gap = recordRate / 100;
            short[] wave = new short[gap + encoder.LengthOfEncodeData(bytes)];
            encoder.EncodeData(wave, encoder.EncodeMuteStream(wave, 0, gap), bytes, bytes.length);
            for (short s : wave) mouth.add(s);
        }
        notifyAll();
    }

    /** What the phone records: the reader's pending answer, else silence at its real pace. */
    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        if (ear != null && lastHeard != 0 && System.currentTimeMillis() - lastHeard > 30) {
            hear(new short[earRate / 100], earRate); // the phone's track has gone quiet
            lastHeard = 0;
        }
        if (mouth.isEmpty()) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        int n = mouth.isEmpty() ? Math.min(size, recordRate / 50) : size;
        Arrays.fill(buffer, offset, offset + n, (short) 0);
        for (int i = 0; i < n && !mouth.isEmpty(); i++) {
            buffer[offset + i] = mouth.poll();
        }
        return n;
    }
}
