/*
 * Builds raw audio sample buffers at 44100 samples per second, each sample stored as a two-byte
 * pair: plain square-wave tones and a bit-serial command frame. buildTone and buildPhasedTone
 * produce alternating level pairs for a given frequency and duration. buildPreamble, buildHeader
 * and buildCommandFrame are fixed or chosen tone sequences built on them. encodeCommand puts a
 * short tone in front of a frame in which writeByte sends bits most significant first and writeBit
 * fills about one millisecond of samples per bit. Every method is static, keeps no mutable state,
 * returns a new array and returns an empty array on a caught failure.
 */
package com.bbpos.swiper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class FskSignalEncoder {
    private static boolean debug = false;
    /**
     * Sample rate in samples per second; tone pitch, tone length, bit length (44.1 samples per
     * bit) and every buffer size below scale with it.
     */
    private static final double ANALOG_JACK_FREQUENCY = 44100.0;
    /**
     * Bytes in one sample pair; sizes the rows of the two-entry level table in buildPhasedTone.
     */
    private static final int BIT_FOR_PHASED_SWITCH = 2;
    /**
     * Head tone frequencies picked by isSoftReset in buildHeader and buildCommandFrame: 7.0 when
     * true, 5.0 when false, in the same units buildPhasedTone takes.
     */
    private static final double BIT_ZERO_FREQ = 5.0;
    private static final double BIT_ONE_FREQ = 7.0;
    private static final double COMMAND_FREQUENCY = 9.0;
    /**
     * Each array is one sample as two bytes; buildPhasedTone alternates one pair with its
     * opposite.
     */
    private static final byte[] IN_PHASE_ONE_BIT = {-5, -5};
    private static final byte[] IN_PHASE_ZERO_BIT = {5, 5};
    private static final byte[] ANTI_PHASE_ONE_BIT = {-5, 5};
    private static final byte[] ANTI_PHASE_ZERO_BIT = {5, -5};
    private static final byte[] B0_INIT = {-5, 5};
    private static final byte[] B1_BIT_ONE = {5, -5};
    private static final byte[] B2_BIT_ONE = {5, -5};
    private static final byte[] B2_INIT = {-5, 5};
    /**
     * Levels for writeBit: a one is written as ONE_BEGIN then ONE_END, negative then positive; a
     * zero is the reverse.
     */
    private static final byte[] ZERO_END = {-5, -5};
    private static final byte[] ZERO_BEGIN = {5, 5};
    private static final byte[] ONE_END = {5, 5};
    private static final byte[] ONE_BEGIN = {-5, -5};

    /**
     * Selects the pair set in buildPhasedTone: IN_PHASE keeps both bytes of a sample equal,
     * ANTI_PHASE gives them opposite signs.
     */
    enum Phase {
        IN_PHASE,
        ANTI_PHASE
    }

    enum Command3 {
        SWIPE,
        STOP_FSK
    }

    enum Command2 {
        SET_FORMAT_ID,
        GET_FIRMWARE_VERSION,
        GET_BATTERY_VOLTAGE,
        GET_KSN,
        ENABLE_SWIPE,
        CHARGE_UP,
        IS_SWIPER_HERE
    }

    /**
     * Sends the low 8 bits of w, most significant first, by shifting the mask from 128 down to 1;
     * higher bits of w are ignored. Offset is a sample index and the returned index follows the
     * last bit, so calls chain. Example: 0x8a (10001010) writes one, zero, zero, zero, one, zero,
     * one, zero.
     */
    private static int writeByte(byte[] data, int offset, char w) {
        char z = 128;
        for (int i = 0; i < 8; i++) {
            if ((w & z) > 0) {
                offset = writeBit(data, offset, true);
            } else {
                offset = writeBit(data, offset, false);
            }
            z = (char) (z >> 1);
        }
        return offset;
    }

    /**
     * Offset is a sample index; sample i occupies bytes 2i and 2i+1. bucketSize turns the offset
     * into the next whole millisecond plus one, and sampleEnd turns that back into samples, so in
     * a run from 0 bit k covers samples floor(k*44.1) up to floor((k+1)*44.1). Example: offset 0
     * gives bucket 1, end 44, mid 22; offset 44 is 0.998 ms, giving bucket 2 and end 88. data must
     * hold 2*sampleEnd bytes or arraycopy throws.
     */
    private static int writeBit(byte[] data, int offset, boolean b) {
        byte[] zeroEnd = ZERO_END;
        byte[] zeroBegin = ZERO_BEGIN;
        byte[] oneEnd = ONE_END;
        byte[] oneBegin = ONE_BEGIN;
        int bucketSize = (int)(Math.ceil((1000.0 * offset)/ANALOG_JACK_FREQUENCY) + 1);
        int sampleEnd = (int)((bucketSize * ANALOG_JACK_FREQUENCY) / 1000.0);
        int mid = offset + (sampleEnd - offset) / 2;
        // mid is already an int, so rounding leaves it unchanged at these sizes.
        int mid2 = Math.round(mid);
        int i = offset;
        for (; i < mid2; ++i) {
            if (b) {
                System.arraycopy(oneBegin, 0, data, (i << 1), 2);
            } else {
                System.arraycopy(zeroBegin, 0, data, (i << 1), 2);
            }
        }
        int i2 = mid2;
        for (; i2 < sampleEnd; ++i2) {
            if (b) {
                System.arraycopy(oneEnd, 0, data, (i2 << 1), 2);
            } else {
                System.arraycopy(zeroEnd, 0, data, (i2 << 1), 2);
            }
        }
        return sampleEnd;
    }

    /**
     * 0.1 s of tone 3.0: 4410 samples, 8820 bytes, with the level switching about every 7.35
     * samples.
     */
    static byte[] buildPreamble() {
        return buildTone(3.0, 0.1);
    }

    /**
     * A zero frequency or zero duration gives an empty array without building a tone; a negative
     * duration is turned away by buildPhasedTone.
     */
    private static byte[] buildTone(double freq, double durationInSeconds) {
        if (freq == 0.0 || durationInSeconds == 0.0) {
            return new byte[0];
        }
        return buildPhasedTone(freq, durationInSeconds, Phase.IN_PHASE);
    }

    /**
     * Writes one level pair per sample for durationInSeconds*44100 samples (truncated), picking
     * the pair from the parity of the rounded half-cycle count, so the level flips once per half
     * cycle.
     */
    private static byte[] buildPhasedTone(double freq, double durationInSeconds, Phase phase) {
        if (durationInSeconds <= 0) {
            return new byte[0];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] zeroPhase, onePhase;

        try {
            if (phase == Phase.IN_PHASE) {
                zeroPhase = IN_PHASE_ONE_BIT;
            } else {
                zeroPhase = ANTI_PHASE_ONE_BIT;
            }
            if (phase == Phase.IN_PHASE) {
                onePhase = IN_PHASE_ZERO_BIT;
            } else {
                onePhase = ANTI_PHASE_ZERO_BIT;
            }
            // Row 0 is written when the rounded position is even, row 1 when it is odd; with
            // IN_PHASE row 0 is {-5,-5} and row 1 is {5,5}.
            byte[][] b = new byte[BIT_FOR_PHASED_SWITCH][2];
            for (int i = 0; i < BIT_FOR_PHASED_SWITCH; i++) {
                b[0][i] = zeroPhase[i];
                b[1][i] = onePhase[i];
            }
            // Samples per half cycle of the tone, with the frequency given in kHz.
            double entriesPerCycle = (ANALOG_JACK_FREQUENCY / 2000.0) / freq;
            int totalLengthInWordsForTone = (int)(ANALOG_JACK_FREQUENCY * durationInSeconds);
            for (int i = 0; i < totalLengthInWordsForTone; i++) {
                // Trace at freq 3.0 (7.35 samples per half cycle): i=3 gives 0.41, rounded 0, row
                // 0; i=4 gives 0.54, rounded 1, row 1; i=12 gives 1.63, rounded 2, row 0. Because
                // of rounding, the first run lasts 4 samples and later runs last 7 or 8.
                double whereInCycle = i / entriesPerCycle;
                int roundedCycle = (int)Math.round(whereInCycle);
                int bitToWrite = roundedCycle % 2 == 0 ? 0 : 1;
                buffer.write(b[bitToWrite]);
            }
        } catch (Exception e) {
            return new byte[0];
        }
        return buffer.toByteArray();
    }

    /**
     * Returns a tone at COMMAND_FREQUENCY lasting commandFrequencyInHz + bitLengthInSeconds
     * seconds, followed by the head tone for bitLengthInSeconds. Example: 0.05 and 0.01 give a
     * 0.06 s lead (2646 samples, 5292 bytes) and then 441 samples (882 bytes).
     */
    static byte[] buildCommandFrame(double commandFrequencyInHz, double bitLengthInSeconds, boolean isSoftReset) {
        double headFrequency = (isSoftReset) ? BIT_ONE_FREQ : BIT_ZERO_FREQ;
        double headDuration = commandFrequencyInHz + bitLengthInSeconds;
        byte[] commandTone = buildTone(COMMAND_FREQUENCY, headDuration);
        byte[] headTone = buildTone(headFrequency, bitLengthInSeconds);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The catch is required because write(byte[]) is declared to throw IOException.
        try {
            buffer.write(commandTone);
            buffer.write(headTone);
        } catch (IOException e) {
            return new byte[0];
        }

        return buffer.toByteArray();
    }

    /**
     * Output is a tone 1.0 lasting bitLengthInSeconds, followed by the whole fixed-size frame
     * buffer. command must lie in 0..255: writeByte drops any higher bits, and crc xor command
     * would then index past the 256-entry table.
     */
    static byte[] encodeCommand(int command, double bitLengthInSeconds) {
        char[] data = {0x01, (char) command};

        byte[] bit = buildTone(1.0, bitLengthInSeconds);

        // 26812 bytes hold 13406 samples. The frame is 37 bytes (296 bits) and ends at sample
        // floor(296*44.1) = 13053, i.e. byte 26106, so the last 706 bytes stay zero.
        byte[] buf = new byte[26812];
        int index = 0;
        // Lead-in of 16 zero bytes (128 bits) before the 0x8a marker byte.
        for (int i = 0; i < 16; i++) {
            index = writeByte(buf, index, (char)(0));
        }
        index = writeByte(buf, index, (char)(0x8a));
        // Payload bytes 0x01 and then the command.
        for (int i = 0; i < data.length; i++) {
            index = writeByte(buf, index, data[i]);
        }

        // CRC-8 lookup table (polynomial 0x07)
        char[] sbox = new char[256];
        sbox[1] = (char) 7;
        sbox[2] = (char) 14;
        sbox[3] = (char) 9;
        sbox[4] = (char) 28;
        sbox[5] = (char) 27;
        sbox[6] = (char) 18;
        sbox[7] = (char) 21;
        sbox[8] = (char) 56;
        sbox[9] = (char) 63;
        sbox[10] = (char) 54;
        sbox[11] = (char) 49;
        sbox[12] = (char) 36;
        sbox[13] = (char) 35;
        sbox[14] = (char) 42;
        sbox[15] = (char) 45;
        sbox[16] = (char) 112;
        sbox[17] = (char) 119;
        sbox[18] = (char) 126;
        sbox[19] = (char) 121;
        sbox[20] = (char) 108;
        sbox[21] = (char) 107;
        sbox[22] = (char) 98;
        sbox[23] = (char) 101;
        sbox[24] = (char) 72;
        sbox[25] = (char) 79;
        sbox[26] = (char) 70;
        sbox[27] = (char) 65;
        sbox[28] = (char) 84;
        sbox[29] = (char) 83;
        sbox[30] = (char) 90;
        sbox[31] = (char) 93;
        sbox[32] = (char) 224;
        sbox[33] = (char) 231;
        sbox[34] = (char) 238;
        sbox[35] = (char) 233;
        sbox[36] = (char) 252;
        sbox[37] = (char) 251;
        sbox[38] = (char) 242;
        sbox[39] = (char) 245;
        sbox[40] = (char) 216;
        sbox[41] = (char) 223;
        sbox[42] = (char) 214;
        sbox[43] = (char) 209;
        sbox[44] = (char) 196;
        sbox[45] = (char) 195;
        sbox[46] = (char) 202;
        sbox[47] = (char) 205;
        sbox[48] = (char) 144;
        sbox[49] = (char) 151;
        sbox[50] = (char) 158;
        sbox[51] = (char) 153;
        sbox[52] = (char) 140;
        sbox[53] = (char) 139;
        sbox[54] = (char) 130;
        sbox[55] = (char) 133;
        sbox[56] = (char) 168;
        sbox[57] = (char) 175;
        sbox[58] = (char) 166;
        sbox[59] = (char) 161;
        sbox[60] = (char) 180;
        sbox[61] = (char) 179;
        sbox[62] = (char) 186;
        sbox[63] = (char) 189;
        sbox[64] = (char) 199;
        sbox[65] = (char) 192;
        sbox[66] = (char) 201;
        sbox[67] = (char) 206;
        sbox[68] = (char) 219;
        sbox[69] = (char) 220;
        sbox[70] = (char) 213;
        sbox[71] = (char) 210;
        sbox[72] = (char) 255;
        sbox[73] = (char) 248;
        sbox[74] = (char) 241;
        sbox[75] = (char) 246;
        sbox[76] = (char) 227;
        sbox[77] = (char) 228;
        sbox[78] = (char) 237;
        sbox[79] = (char) 234;
        sbox[80] = (char) 183;
        sbox[81] = (char) 176;
        sbox[82] = (char) 185;
        sbox[83] = (char) 190;
        sbox[84] = (char) 171;
        sbox[85] = (char) 172;
        sbox[86] = (char) 165;
        sbox[87] = (char) 162;
        sbox[88] = (char) 143;
        sbox[89] = (char) 136;
        sbox[90] = (char) 129;
        sbox[91] = (char) 134;
        sbox[92] = (char) 147;
        sbox[93] = (char) 148;
        sbox[94] = (char) 157;
        sbox[95] = (char) 154;
        sbox[96] = (char) 39;
        sbox[97] = (char) 32;
        sbox[98] = (char) 41;
        sbox[99] = (char) 46;
        sbox[100] = (char) 59;
        sbox[101] = (char) 60;
        sbox[102] = (char) 53;
        sbox[103] = (char) 50;
        sbox[104] = (char) 31;
        sbox[105] = (char) 24;
        sbox[106] = (char) 17;
        sbox[107] = (char) 22;
        sbox[108] = (char) 3;
        sbox[109] = (char) 4;
        sbox[110] = (char) 13;
        sbox[111] = (char) 10;
        sbox[112] = (char) 87;
        sbox[113] = (char) 80;
        sbox[114] = (char) 89;
        sbox[115] = (char) 94;
        sbox[116] = (char) 75;
        sbox[117] = (char) 76;
        sbox[118] = (char) 69;
        sbox[119] = (char) 66;
        sbox[120] = (char) 111;
        sbox[121] = (char) 104;
        sbox[122] = (char) 97;
        sbox[123] = (char) 102;
        sbox[124] = (char) 115;
        sbox[125] = (char) 116;
        sbox[126] = (char) 125;
        sbox[127] = (char) 122;
        sbox[128] = (char) 137;
        sbox[129] = (char) 142;
        sbox[130] = (char) 135;
        sbox[131] = (char) 128;
        sbox[132] = (char) 149;
        sbox[133] = (char) 146;
        sbox[134] = (char) 155;
        sbox[135] = (char) 156;
        sbox[136] = (char) 177;
        sbox[137] = (char) 182;
        sbox[138] = (char) 191;
        sbox[139] = (char) 184;
        sbox[140] = (char) 173;
        sbox[141] = (char) 170;
        sbox[142] = (char) 163;
        sbox[143] = (char) 164;
        sbox[144] = (char) 249;
        sbox[145] = (char) 254;
        sbox[146] = (char) 247;
        sbox[147] = (char) 240;
        sbox[148] = (char) 229;
        sbox[149] = (char) 226;
        sbox[150] = (char) 235;
        sbox[151] = (char) 236;
        sbox[152] = (char) 193;
        sbox[153] = (char) 198;
        sbox[154] = (char) 207;
        sbox[155] = (char) 200;
        sbox[156] = (char) 221;
        sbox[157] = (char) 218;
        sbox[158] = (char) 211;
        sbox[159] = (char) 212;
        sbox[160] = (char) 105;
        sbox[161] = (char) 110;
        sbox[162] = (char) 103;
        sbox[163] = (char) 96;
        sbox[164] = (char) 117;
        sbox[165] = (char) 114;
        sbox[166] = (char) 123;
        sbox[167] = (char) 124;
        sbox[168] = (char) 81;
        sbox[169] = (char) 86;
        sbox[170] = (char) 95;
        sbox[171] = (char) 88;
        sbox[172] = (char) 77;
        sbox[173] = (char) 74;
        sbox[174] = (char) 67;
        sbox[175] = (char) 68;
        sbox[176] = (char) 25;
        sbox[177] = (char) 30;
        sbox[178] = (char) 23;
        sbox[179] = (char) 16;
        sbox[180] = (char) 5;
        sbox[181] = (char) 2;
        sbox[182] = (char) 11;
        sbox[183] = (char) 12;
        sbox[184] = (char) 33;
        sbox[185] = (char) 38;
        sbox[186] = (char) 47;
        sbox[187] = (char) 40;
        sbox[188] = (char) 61;
        sbox[189] = (char) 58;
        sbox[190] = (char) 51;
        sbox[191] = (char) 52;
        sbox[192] = (char) 78;
        sbox[193] = (char) 73;
        sbox[194] = (char) 64;
        sbox[195] = (char) 71;
        sbox[196] = (char) 82;
        sbox[197] = (char) 85;
        sbox[198] = (char) 92;
        sbox[199] = (char) 91;
        sbox[200] = (char) 118;
        sbox[201] = (char) 113;
        sbox[202] = (char) 120;
        sbox[203] = (char) 127;
        sbox[204] = (char) 106;
        sbox[205] = (char) 109;
        sbox[206] = (char) 100;
        sbox[207] = (char) 99;
        sbox[208] = (char) 62;
        sbox[209] = (char) 57;
        sbox[210] = (char) 48;
        sbox[211] = (char) 55;
        sbox[212] = (char) 34;
        sbox[213] = (char) 37;
        sbox[214] = (char) 44;
        sbox[215] = (char) 43;
        sbox[216] = (char) 6;
        sbox[217] = (char) 1;
        sbox[218] = (char) 8;
        sbox[219] = (char) 15;
        sbox[220] = (char) 26;
        sbox[221] = (char) 29;
        sbox[222] = (char) 20;
        sbox[223] = (char) 19;
        sbox[224] = (char) 174;
        sbox[225] = (char) 169;
        sbox[226] = (char) 160;
        sbox[227] = (char) 167;
        sbox[228] = (char) 178;
        sbox[229] = (char) 181;
        sbox[230] = (char) 188;
        sbox[231] = (char) 187;
        sbox[232] = (char) 150;
        sbox[233] = (char) 145;
        sbox[234] = (char) 152;
        sbox[235] = (char) 159;
        sbox[236] = (char) 138;
        sbox[237] = (char) 141;
        sbox[238] = (char) 132;
        sbox[239] = (char) 131;
        sbox[240] = (char) 222;
        sbox[241] = (char) 217;
        sbox[242] = (char) 208;
        sbox[243] = (char) 215;
        sbox[244] = (char) 194;
        sbox[245] = (char) 197;
        sbox[246] = (char) 204;
        sbox[247] = (char) 203;
        sbox[248] = (char) 230;
        sbox[249] = (char) 225;
        sbox[250] = (char) 232;
        sbox[251] = (char) 239;
        sbox[252] = (char) 250;
        sbox[253] = (char) 253;
        sbox[254] = (char) 244;
        sbox[255] = (char) 243;

        // The check byte covers only the two payload bytes, not the lead-in or the marker.
        // Starting from 0, each step looks up the table entry at crc xor the next byte.
        char crc = (char) 0;
        for (int i = 0; i < data.length; i++) {
            crc = sbox[(char) (crc ^ data[i])];
        }

        // The inner call writes the check byte and the outer call a zero byte after it, with
        // offsets chained; then comes a trailing run of 16 zero bytes.
        index = writeByte(buf, writeByte(buf, index, crc), (char)(0));
        for (int i = 0; i < 16; i++) {
            index = writeByte(buf, index, (char)(0));
        }

        // The 1.0 tone goes in front of the frame samples.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(bit);
            buffer.write(buf);
        } catch (IOException e) {
            return new byte[0];
        }

        return buffer.toByteArray();
    }

    /**
     * 0.1 s of head tone at 7.0 when isSoftReset is true and 5.0 otherwise: 4410 samples, 8820
     * bytes.
     */
    static byte[] buildHeader(boolean isSoftReset) {
        double headFrequency = (isSoftReset) ? BIT_ONE_FREQ : BIT_ZERO_FREQ;
        return buildTone(headFrequency, 0.1);
    }
}
