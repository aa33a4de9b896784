/*
 * Stand-in for the audio-jack magnetic-stripe swiper (a device that can't be had here). It is
 * plugged into the phone's audio through Robolectric's shadows: what the phone plays
 * (ShadowAudioTrack) is what the swiper hears, and what the swiper sends is what the phone
 * records (ShadowAudioRecord). It hears the phone's FSK commands by their tones:
 *   9 kHz then a 5 or 7 kHz head: send the KSN packet (KSN, firmware version, battery) when the
 *   command has played;
 *   the 5 or 7 kHz head alone, repeated: the read head is on, and a card swiped now is sent;
 *   3 kHz: the read head is off.
 * The swiper's line code: 64 '0' bits of preamble, a '1', the packet MSB first, four '0' bits; a
 * '0' is two half-bit pulses, a '1' one full-bit pulse, at 2205 bit/s (20 samples a bit). A packet
 * is [n][body: n bytes][CRC-8, polynomial 0x07, over n and body].
 * It has no keys: the "encrypted" tracks it sends are the tracks' bytes as swiped.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class SwiperStandIn implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {

    private static final int HALF_BIT = 10;
    private static final short LEVEL = 12000;

    private final byte[] ksn;
    private final int[] firmwareVersion;
    private final int batteryTenths;
    private final ArrayDeque<short[]> output = new ArrayDeque<>();
    private short[] current = new short[0];
    private int currentIndex;
    private boolean headOn;
    private short[] pendingSwipe;

    /** @param ksnHex the KSN, 20 hex digits; @param firmware "major.minor.patch" */
    public SwiperStandIn(String ksnHex, String firmware, double batteryVolts) {
        ksn = new byte[ksnHex.length() / 2];
        for (int i = 0; i < ksn.length; i++)
            ksn[i] = (byte) Integer.parseInt(ksnHex.substring(2 * i, 2 * i + 2), 16);
        String[] parts = firmware.split("\\.");
        firmwareVersion = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        batteryTenths = (int) Math.round(batteryVolts * 10);
    }

    /** Into the headset jack: the phone sees a wired headset, hears the swiper and is heard by it. */
    public void plugIn(Context context) {
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener(this);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setWiredHeadsetOn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    /**
     * A card swiped through the head: sent as soon as the head is on. A null track was not on the
     * card. The phone ignores what comes during its charge-up, so swipe once it waits for the card.
     */
    public void swipe(String track1, String track2) {
        send(cardPacket(track1, track2), 1.0);
    }

    /** A card pulled out half-way: only the first half of its packet reaches the phone. */
    public void swipeCutShort(String track1, String track2) {
        send(cardPacket(track1, track2), 0.5);
    }

    private synchronized void send(byte[] packet, double part) {
        short[] audio = lineCode(packet);
        pendingSwipe = null;
        short[] sent = java.util.Arrays.copyOf(audio, (int) (audio.length * part));
        if (headOn)
            output.add(sent);
        else
            pendingSwipe = sent;
    }

    private byte[] cardPacket(String track1, String track2) {
        if (track1 == null && track2 == null)
            return packet(new byte[] {(byte) 0xE1});    // nothing read: a read error
        String partial = mask(track1 != null ? track1 : track2);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('C');
        body.write(38);    // the format ID this swiper is set to
        body.write(track1 != null ? 0 : 2);
        body.write(track2 != null ? 0 : 2);
        body.writeBytes(ksn);
        body.write(partial.length());
        body.writeBytes(partial.getBytes(StandardCharsets.US_ASCII));
        body.writeBytes(((track1 != null ? track1 : "") + (track2 != null ? track2 : "")).getBytes(StandardCharsets.US_ASCII));
        return packet(body.toByteArray());
    }

    /** The track with the PAN's digits between the first six and the last four masked. */
    private static String mask(String track) {
        int start = track.startsWith("%B") ? 2 : 1;
        int end = start;
        while (end < track.length() && Character.isDigit(track.charAt(end)))
            end++;
        StringBuilder sb = new StringBuilder(track);
        for (int i = start + 6; i < end - 4; i++)
            sb.setCharAt(i, '*');
        return sb.toString();
    }

    private byte[] ksnPacket() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write('K');
        body.writeBytes(ksn);
        for (int part : firmwareVersion)
            body.write(part);
        body.write(batteryTenths);
        return packet(body.toByteArray());
    }

    private static byte[] packet(byte[] body) {
        byte[] raw = new byte[body.length + 2];
        raw[0] = (byte) body.length;
        System.arraycopy(body, 0, raw, 1, body.length);
        int crc = 0;
        for (int i = 0; i <= body.length; i++) {
            crc ^= raw[i] & 0xFF;
            for (int b = 0; b < 8; b++)
                crc = ((crc << 1) ^ ((crc & 0x80) != 0 ? 0x07 : 0)) & 0xFF;
        }
        raw[raw.length - 1] = (byte) crc;
        return raw;
    }

    private static short[] lineCode(byte[] raw) {
        StringBuilder bits = new StringBuilder("0".repeat(64)).append('1');
        for (byte b : raw)
            bits.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        bits.append("0000");
        short[] audio = new short[bits.length() * 2 * HALF_BIT];
        int n = 0;
        short level = LEVEL;
        for (int i = 0; i < bits.length(); i++) {
            int pulses = bits.charAt(i) == '0' ? 2 : 1;
            for (int p = 0; p < pulses; p++) {
                for (int s = 0; s < 2 * HALF_BIT / pulses; s++)
                    audio[n++] = level;
                level = (short) -level;
            }
        }
        return audio;
    }

    /** What the swiper hears: 8-bit stereo at 44.1 kHz. Tones are told apart by their half-period. */
    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
        boolean command = false, head = false, stop = false;
        int run = 0, runs = 0, runSamples = 0;
        for (int i = 2; i < audio.length; i += 2) {
            run++;
            if ((audio[i] > 0) == (audio[i - 2] > 0))
                continue;
            runs++;
            runSamples += run;
            run = 0;
            if (runs < 16)
                continue;
            double halfPeriod = (double) runSamples / runs;
            command |= halfPeriod < 2.8;                         // 9 kHz
            head |= halfPeriod >= 2.8 && halfPeriod < 5.9;       // 7 or 5 kHz
            stop |= halfPeriod >= 5.9 && halfPeriod < 12;        // 3 kHz
            runs = 0;
            runSamples = 0;
        }
        synchronized (this) {
            if (command && head) {
                // The KSN packet follows once the whole command has played.
                output.clear();
                output.add(new short[audio.length / 2]);
                output.add(lineCode(ksnPacket()));
                headOn = false;
            } else if (stop) {
                headOn = false;
            } else if (head) {
                headOn = true;
                if (pendingSwipe != null)
                    output.add(pendingSwipe);
                pendingSwipe = null;
            }
        }
        pause();
    }

    /** What the phone records: the swiper's output, silence when it has nothing to send. */
    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        boolean silent = true;
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                while (currentIndex >= current.length && !output.isEmpty()) {
                    current = output.poll();
                    currentIndex = 0;
                }
                if (currentIndex < current.length) {
                    buffer[offset + i] = current[currentIndex++];
                    silent = false;
                } else {
                    buffer[offset + i] = 0;
                }
            }
        }
        if (silent)
            pause();
        return size;
    }

    /** Lets time pass (about twenty times faster than real time) while the line is quiet. */
    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the phone's main looper until done holds or the time is up; says whether it holds. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
        return done.getAsBoolean();
    }
}
