/*
 * Runs one reader command as a single exchange on the link and reports its outcome through a
 * ResponseCallback. execute either sends at once, or first has the LandiReader open its link and
 * sends only when the open reports OPEN_DEVICE_SUCCESS. send passes the APDU bytes and a new
 * LinkCallback to the reader's CommunicationManagerBase. Refusals, link errors, timeouts, progress
 * and replies are all posted to one shared daemon thread, so a command's events never reach the
 * callback on the link's own thread. ReceivedFrame splits each reply into payload and status word,
 * and that choice picks onSuccess or onError.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends one command (hex APDU) to the reader over the reader's link and turns the link's events
 * into the ResponseCallback events of that command.
 */
final class CommandExecutor {

    private static final String TAG = CommandExecutor.class.getSimpleName();

    /**
     * The events reach the callback on this thread, after the link has finished the exchange, so
     * a callback may start the next command at once.
     */
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // A daemon thread does not keep the JVM alive once every other thread has ended.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Command command;
    private final String hexApdu;
    private final int timeoutSeconds;

    /**
     * The timeout stays in seconds here; send turns it into milliseconds for the link and puts it
     * in the timeout message.
     */
    CommandExecutor(Command command, String hexApdu, int timeoutSeconds) {
        this.command = command;
        this.hexApdu = hexApdu;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * With setupConnection the link is opened again first, and the command is sent once it is
     * open.
     */
    void execute(boolean setupConnection, final LandiReader reader, final ResponseCallback callback) {
        if (!setupConnection) {
            send(reader, callback);
            return;
        }
        // The open runs first and reports its result to this listener; any result other than
        // success ends the command with CardReaderNotConnected, and nothing is sent.
        reader.startOpenDeviceTask(new LandiReader.OpenResultListener() {
            @Override
            public void onResult(OpenDeviceResult result) {
                if (result == OpenDeviceResult.OPEN_DEVICE_SUCCESS) {
                    reader.setLastSuccessfulInteractionTimestamp();
                    send(reader, callback);
                } else {
                    deliverError(callback, ErrorCode.CardReaderNotConnected, "open failed: " + result, null);
                }
            }
        });
    }

    private void send(LandiReader reader, final ResponseCallback callback) {
        CommunicationManagerBase commManager = reader.getCommManager();
        // With no communication manager nothing is exchanged, and the callback gets
        // CardReaderNotConnected on the callback thread.
        if (commManager == null) {
            deliverError(callback, ErrorCode.CardReaderNotConnected, "reader not connected", null);
            return;
        }
        LogUtils.write(TAG, "send::" + command + "::" + hexApdu);
        // The multiplication is done in long, so 30 seconds becomes 30000L; only a result of 0
        // counts as an accepted exchange, and its events then arrive through the LinkCallback.
        int result = commManager.exchangeData(ByteUtils.hexToByteList(hexApdu), timeoutSeconds * 1000L, new LinkCallback(callback));
        // -2: the link is not open; any other refusal: the link is busy with another exchange.
        if (result == -2) {
            deliverError(callback, ErrorCode.CardReaderNotConnected, "reader not connected", null);
        } else if (result != 0) {
            deliverError(callback, ErrorCode.CardReaderBusy, "exchange refused: " + result, null);
        }
    }

    /**
     * Errors go through the same single thread as the other events, so the callback sees them in
     * the order they were submitted.
     */
    private void deliverError(final ResponseCallback callback, final ErrorCode errorCode, final String message, final byte[] data) {
        CALLBACKS.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(command, errorCode, message, data);
            }
        });
    }

    /**
     * Link error codes: 12 a cancel that succeeded, 13 one that failed, 14-20 a lost reader (no
     * device, audio focus lost, Bluetooth disconnected) and -10 an unplugged USB reader; the
     * others are ErrorCode values.
     */
    static ErrorCode mapLinkError(int code) {
        // For example 16 and -10 both give CardReaderNotConnected, while 13 has no case of its own
        // and goes through ErrorCode.getEnum like any other code.
        switch (code) {
            case 12:
                return ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case -10:
                return ErrorCode.CardReaderNotConnected;
            default:
                return ErrorCode.getEnum(code);
        }
    }

    /**
     * Progress codes of the reader: C001 application selection started, C002 completed.
     */
    static ProgressMessage mapProgress(String code) {
        // The constant comes first, so a null code compares safely and gives Unknown.
        if ("C001".equals(code)) {
            return ProgressMessage.ApplicationSelectionStarted;
        } else if ("C002".equals(code)) {
            return ProgressMessage.ApplicationSelectionCompleted;
        }
        return ProgressMessage.Unknown;
    }

    /**
     * Each send gets its own instance, which ties the link's events to that command's callback.
     */
    private final class LinkCallback implements CommunicationCallBack {

        private final ResponseCallback callback;

        private LinkCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(final byte[] responseData) {
            CALLBACKS.execute(new Runnable() {
                @Override
                public void run() {
                    ReceivedFrame frame;
                    try {
                        // ReceivedFrame throws for a null reply or one under two bytes; that case
                        // is reported as InvalidCommandResponse with the raw reply attached.
                        frame = new ReceivedFrame(responseData);
                    } catch (IllegalArgumentException e) {
                        callback.onError(command, ErrorCode.InvalidCommandResponse, e.getMessage(), responseData);
                        return;
                    }
                    // Only status 9000 counts as success; any other status word becomes an
                    // ErrorCode, and its message and the payload are still passed on.
                    if (frame.isSuccess()) {
                        callback.onSuccess(command, frame.getPayload());
                    } else {
                        callback.onError(command, frame.getErrorCode(), frame.getErrorMessage(), frame.getPayload());
                    }
                }
            });
        }

        @Override
        public void onSendOK() {
            CALLBACKS.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onCaseSent(command, null);
                }
            });
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            deliverError(callback, mapLinkError(errorCode), errorMsg, null);
        }

        @Override
        public void onTimeout() {
            CALLBACKS.execute(new Runnable() {
                @Override
                public void run() {
                    // With a 30 second timeout the message reads "no reply within 30 s".
                    callback.onCaseTimeout(command, "no reply within " + timeoutSeconds + " s");
                }
            });
        }

        @Override
        public void onProgress(byte[] data) {
            // The hex is computed before posting; bytes C0 01 give "C001", which mapProgress turns
            // into ApplicationSelectionStarted, and the raw code is passed along as the message.
            final String code = ByteUtils.toHexString(data);
            CALLBACKS.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(command, mapProgress(code), code);
                }
            });
        }
    }
}
