package com.valnetia.roamreaderunifiedapi.constants;

import com.bbpos.swiper.SwiperController;

/**
 * Enum of reader device states
 */
public enum DeviceStatus {
    /**
     * the reader state is idle
     */
    STATE_IDLE(SwiperController.SwiperControllerState.STATE_IDLE),
    /**
     * the reader state is waiting for device for swiping
     */
    STATE_WAITING_FOR_DEVICE(SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE),
    /**
     * the reader state is recording audio for swiping
     */
    STATE_RECORDING(SwiperController.SwiperControllerState.STATE_RECORDING),
    /**
     * the reader state is decoding for swiping
     */
    STATE_DECODING(SwiperController.SwiperControllerState.STATE_DECODING);

    private SwiperController.SwiperControllerState swiperState;

    /**
     * Each status wraps exactly one SwiperControllerState. Keep the mapping one-to-one, since
     * getReaderState returns the first match.
     */
    private DeviceStatus(SwiperController.SwiperControllerState state) {
        swiperState = state;
    }

    private SwiperController.SwiperControllerState getSwiperState() {
        return swiperState;
    }

    /**
     * Compares by identity. A null argument, or a state with no entry here, returns null rather
     * than a fallback status.
     */
    public static DeviceStatus getReaderState(SwiperController.SwiperControllerState swiperState) {

        for (DeviceStatus state : DeviceStatus.values()) {
            if (state.getSwiperState() == swiperState) {
                return state;
            }
        }

        return null;
    }
}
