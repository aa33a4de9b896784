package com.bbpos.swiper;

/**
 * Per-phone tuning of a recording session: the volume target relative to the stream maximum, the
 * head tone (7 rather than 5 on low latency) and the decoder's front end.
 */
final class SwiperOptions {
	int volumeOffset = 0;
	boolean lowLatency = false;
	AudioDecoder.DecoderMode decoderMode = AudioDecoder.DecoderMode.NORMAL;
	// Passed to the decoder as its filter flags; 0 is the default filter set.
	int decoderVariant = 0;
}
