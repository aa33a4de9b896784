/*
 * Receives the events of one command run by a CommandExecutor, always on its single callback
 * thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * The events of one command run by a CommandExecutor.
 */
interface ResponseCallback {

    void onError(Command command, ErrorCode errorCode, String message, byte[] data);

    void onProgress(Command command, ProgressMessage progressMessage, String message);

    /**
     * CommandExecutor always passes null as the message here.
     */
    void onCaseSent(Command command, String message);

    void onSuccess(Command command, byte[] data);

    void onCaseTimeout(Command command, String message);
}
