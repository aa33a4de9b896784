package com.bbpos.swiper;

/**
 * Where the decoder stands in the swiper's signal, and the timing it measures against. Durations
 * are in samples at 44100 Hz. A bit cell is one long pulse ('1') or two half-bit pulses ('0').
 */
final class DecoderState {

	enum Phase {
		IDLE,
		PREAMBLE,
		DATA
	}

	Phase phase = Phase.IDLE;
	// Samples without an edge after which sync is lost.
	int edgeTimeout;
	// The preamble ends only when its running pulse-width average lies in this range.
	double minWidthAverage;
	double maxWidthAverage;

	byte[] packet = new byte[258];
	int packetLength;
	boolean packetReady;
	// Set once a preamble has held sync long enough to be a real signal; cleared with the packet.
	boolean swipeStarted;

	final double nominalBitLength;
	double bitLength;

	DecoderState(double bitLength) {
		nominalBitLength = bitLength;
		this.bitLength = bitLength;
		edgeTimeout = (int)(3 * bitLength);
		minWidthAverage = 0.35 * bitLength;
		maxWidthAverage = 0.65 * bitLength;
	}

	Phase getPhase() {
		return phase;
	}

	void setPhase(Phase phase) {
		this.phase = phase;
	}

	int getBitRate() {
		return (int)Math.round(44100 / bitLength);
	}

	double getBitLength() {
		return bitLength;
	}

	/**
	 * The bounds of a pulse pair that may close the preamble: from under one bit up to the long
	 * pulse of a '1' plus the half pulse before it.
	 */
	int getMinBitDuration() {
		return (int)(0.75 * bitLength);
	}

	int getMaxBitDuration() {
		return (int)Math.ceil(1.75 * bitLength);
	}
}
