package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Progress and outcome of an audio jack calibration.
 */
public interface CalibrationListener {

    /**
     * The calibration ended; params holds the parameters that worked, or null.
     */
    void onComplete(CalibrationResult result, CalibrationParameters params);

    void onInformation(String info);

    void onProgress(double progress);
}
