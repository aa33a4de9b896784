package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Interface used to retrieve a callback for Reader commands
 */
public interface DeviceResponseHandler {
    /**
     * Method used to retrieve the Reader response
     *
     * @param response - Map<Parameter, Object> containing the response info
     */
    void onResponse(Map<Parameter, Object> response);

    /**
     * Method used to receive progress updates of a Reader operation
     *
     * @param progressMessage - ProgressMessage
     */
    void onProgress(ProgressMessage progressMessage, String additionalInfo);
}
