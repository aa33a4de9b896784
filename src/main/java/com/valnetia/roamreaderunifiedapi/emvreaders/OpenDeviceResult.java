package com.valnetia.roamreaderunifiedapi.emvreaders;

/**
 * The result of opening the link to a reader, from the code that openDevice returns.
 */
enum OpenDeviceResult {
    OPEN_DEVICE_SUCCESS(0),
    AUDIO_TRACK_INIT_FAILED(-1),
    AUDIO_RECORD_INIT_FAILED(-2),
    HANDSHAKE_FAILED(-3),
    INVALID_ARGUMENT(-4),
    OPEN_DEVICE_FAILED(Integer.MIN_VALUE);

    private final int code;

    OpenDeviceResult(int code) {
        this.code = code;
    }

    /**
     * Any code without its own constant, and null, gives OPEN_DEVICE_FAILED.
     */
    static OpenDeviceResult fromCode(Integer code) {
        if (code != null) {
            for (OpenDeviceResult result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
        }
        return OPEN_DEVICE_FAILED;
    }
}
