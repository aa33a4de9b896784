package com.bbpos.swiper;

/**
 * The decoder's working state for the swiper's signal. AudioSwipeRecorder runs the sample loop
 * (filter, levels, edges, pulses); this class holds the ring buffers and counters it works on and
 * turns the bits that it finds into the packet in {@link #state}.
 * Line code: a preamble of '0' bits, one '1' as start marker, then the packet MSB first. A '0' is
 * two half-bit pulses, a '1' one full-bit pulse. The packet's first byte counts the bytes that
 * follow it, less the closing CRC byte.
 */
final class AudioDecoder {

	enum DecoderMode {
		NORMAL,
		MOTOROLA,
		NexusOneWithOldSwiper,
		DiffNew2K,
		DiffNew4K
	}

	enum Edge {
		NO_EDGE,
		RAISING,
		FALLING
	}

	/** Threshold of the level detector: a sample must pass it to count as signal. */
	enum SignalLevel {
		SILENCE(1000);

		final int threshold;

		SignalLevel(int threshold) {
			this.threshold = threshold;
		}
	}

	final DecoderMode mode;
	final DecoderState state;

	final int[] input = new int[64];
	final int[] clipped = new int[64];
	final double[] filtered = new double[64];
	final int[] levels = new int[64];
	final int[] delta = new int[64];
	final int[] deltaAbs = new int[64];
	final int[] peakFlags = new int[64];
	final int[] peaks = new int[64];
	final int[] edgePeaks = new int[64];

	int tap0, tap1, tap2, tap3, tap4, tap5, tap6, tap7, tap8, tap9, tap10, tap11;
	int edgeIndex, prevEdgeIndex;

	int filterFlags;
	double highThreshold, lowThreshold;

	int muteTicks, holdTicks, blindTicks, repeatState, repeatCount, ticksSinceEdge;
	int preamblePulses, syncCount, dataFlag, pulseWidth, lastPulseWidth, lastPeakValue, lastPeakIndex;
	long sampleCount, lastEdgeTime, lastPeakTime, lastEdgePeakTime, sinceLastPeak;
	Edge edge = Edge.NO_EDGE;
	Edge lastEdge = Edge.NO_EDGE;

	final int[] pulses = new int[20];
	int pulseWriteIndex, pulseReadIndex, p1, p2, p3, p4, pendingPulses;

	final int[] widthHistory = new int[48];
	int widthIndex;
	long widthSum;
	double widthAverage;

	private boolean receiving;
	private boolean packetDone;
	private int bitCount;
	private int currentByte;

	AudioDecoder(SignalLevel level, DecoderMode mode, int variant) {
		this.mode = mode;
		this.filterFlags = variant;
		state = new DecoderState(mode == DecoderMode.DiffNew4K ? 10 : 20);
		highThreshold = level.threshold;
		lowThreshold = -level.threshold;

		// tap0 starts at slot 0; tap k is the slot k samples before it.
		tap1 = 63; tap2 = 62; tap3 = 61; tap4 = 60; tap5 = 59; tap6 = 58;
		tap7 = 57; tap8 = 56; tap9 = 55; tap10 = 54; tap11 = 53;
		// Edges are read behind the newest level by more than the slots that each mode still
		// rewrites (despiking reaches tap3 in NORMAL; MOTOROLA writes tap5, NexusOne tap3 to tap6).
		int lag = (mode == DecoderMode.MOTOROLA || mode == DecoderMode.NexusOneWithOldSwiper) ? 7 : 4;
		edgeIndex = prevIndex(tap0, lag);
		prevEdgeIndex = prevIndex(edgeIndex, 1);
	}

	static int prevIndex(int idx, int back) {
		return (idx - back + 64) % 64;
	}

	static int nextIndex(int idx, int size) {
		return (idx + 1) % size;
	}

	boolean isWithin(int pulse, double lo, double hi) {
		double bit = state.getBitLength();
		return pulse >= lo * bit && pulse <= hi * bit;
	}

	boolean isBitDuration(double samples) {
		double bit = state.getBitLength();
		return samples >= 0.75 * bit && samples <= 1.25 * bit;
	}

	boolean isHalfBitDuration(int samples) {
		double bit = state.getBitLength();
		return samples >= 0.25 * bit && samples < 0.75 * bit;
	}

	boolean isSymbolDuration(int samples) {
		double bit = state.getBitLength();
		return samples >= 1.75 * bit && samples <= 2.25 * bit;
	}

	/**
	 * Stopping while a packet is under way hands on what has arrived, so a swipe that breaks off
	 * reaches the parser as a short packet instead of being lost.
	 */
	void setReceiving(boolean on) {
		if (!on && receiving && !packetDone && bitCount > 0) {
			int bytes = bitCount / 8;
			if (bitCount % 8 != 0)
				state.packet[bytes++] = (byte)(currentByte << (8 - bitCount % 8));
			finishPacket(bytes);
		}
		receiving = on;
	}

	void startCapture() {
		bitCount = 0;
		currentByte = 0;
		packetDone = false;
		syncCount = 0;
		state.bitLength = state.nominalBitLength;
		java.util.Arrays.fill(widthHistory, 0);
		widthSum = 0;
		widthIndex = 0;
	}

	/** The signal has held sync (or the data has begun): it is swiper output. */
	void tagPacket() {
		state.swipeStarted = true;
	}

	/** Counts a pulse in sync; in the preamble a half-bit pair also re-estimates the bit length. */
	void updateSync() {
		syncCount++;
		if (state.getPhase() == DecoderState.Phase.PREAMBLE && isHalfBitDuration(pulseWidth) && isHalfBitDuration(lastPulseWidth))
			state.bitLength = (7 * state.bitLength + pulseWidth + lastPulseWidth) / 8;
	}

	/** Takes one bit: a '0' uses up two buffered pulses, a '1' one. */
	void appendBit(int bit) {
		pulseReadIndex = (pulseReadIndex + (bit == 0 ? 2 : 1)) % 20;
		if (!receiving || packetDone)
			return;
		currentByte = (currentByte << 1) | bit;
		bitCount++;
		if (bitCount % 8 != 0)
			return;
		int bytes = bitCount / 8;
		state.packet[bytes - 1] = (byte)currentByte;
		currentByte = 0;
		if (bytes == (state.packet[0] & 0xFF) + 2)
			finishPacket(bytes);
	}

	private void finishPacket(int bytes) {
		state.packetLength = bytes;
		state.packetReady = true;
		packetDone = true;
	}
}
