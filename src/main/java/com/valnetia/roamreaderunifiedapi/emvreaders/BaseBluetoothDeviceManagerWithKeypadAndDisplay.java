package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

import java.nio.charset.Charset;

/**
 * Readers with a display and a PIN keypad. Display commands are FF06 (P1 00 write text, 01 clear,
 * 02 backlight with P2 00 off / 01 on); keypad commands are FF07 (P1 00 TDES DUKPT PIN, 01 master
 * session PIN, 02 keyed card entry). Data goes after a two-byte length and ends with 00, as in
 * the other commands.
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends LandiDeviceManagerBase {

    private final DisplayControl displayControl = new ReaderDisplayControl();

    // One instance, so that the PIN type set by a prompt is still there when its reply is parsed.
    private final KeyPadControl keyPadControl = new ReaderKeyPadControl();

    protected BaseBluetoothDeviceManagerWithKeypadAndDisplay() {
        super();
    }

    @Override
    public DisplayControl getDisplayControl() {
        return displayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return keyPadControl;
    }

    private void send(Command command, String apdu, int timeoutSeconds, DeviceResponseHandler handler) {
        new CommandExecutor(command, apdu, timeoutSeconds).execute(shouldSetupConnection(), this, new ResponseHandlerAdapter(handler));
    }

    private static String withData(String header, String data) {
        return header + String.format("%04X", data.length() / 2) + data + "00";
    }

    /**
     * A text field: one length byte, then its ASCII bytes; null is an empty field.
     */
    private static String textField(String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(Charset.forName("US-ASCII"));
        return String.format("%02X", bytes.length) + ByteUtils.toHexString(bytes);
    }

    /**
     * The prompt settings that both PIN commands start with: language, timeout in seconds (one
     * byte) and 01 when the digits show as asterisks.
     */
    private static String promptHeader(LanguageCode locale, Integer pinTimeout, Boolean promptAsterisk) {
        String language = locale == null ? "0000" : locale.getISO689CodeInHex();
        return language + String.format("%02X%02X", pinTimeout & 0xFF, Boolean.TRUE.equals(promptAsterisk) ? 1 : 0);
    }

    private class ReaderDisplayControl implements DisplayControl {

        @Override
        public void writeText(Integer row, Integer col, DisplayTextCharset charSet, String text, DeviceResponseHandler listener) {
            String data = String.format("%02X%02X%02X", row, col, charSet.ordinal())
                    + ByteUtils.toHexString(text.getBytes(Charset.forName(charSet.getCharsetName())));
            send(Command.DisplayText, withData("FF060000", data), mTimeout, listener);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler listener) {
            send(Command.DisplayControl, "FF06010000", mTimeout, listener);
        }

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler listener) {
            send(Command.DisplayControl, enable ? "FF06020100" : "FF06020000", mTimeout, listener);
        }
    }

    private class ReaderKeyPadControl extends KeyPadControl {

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode locale, String encryptedCardData, String variableOffsetAmount,
                                                       String desBlockPinSessionID, String additionalInfo, Boolean promptASTERISK,
                                                       Integer pinTimeout, DeviceResponseHandler listener) {
            setPinType(PIN_TYPE.TDES_BLOCK_PIN);
            String data = promptHeader(locale, pinTimeout, promptASTERISK) + textField(encryptedCardData)
                    + textField(variableOffsetAmount) + textField(desBlockPinSessionID) + textField(additionalInfo);
            // The reader waits for the cardholder up to the PIN timeout, so the reply is awaited
            // that long plus the command timeout.
            send(Command.KeyPadControl, withData("FF070000", data), pinTimeout + mTimeout, listener);
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode locale, String encryptedMSR, String encryptedTSR,
                                                              String encryptedExtDev, Boolean promptASTERISK, Integer pinTimeout,
                                                              DeviceResponseHandler listener) {
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            String data = promptHeader(locale, pinTimeout, promptASTERISK) + textField(encryptedMSR)
                    + textField(encryptedTSR) + textField(encryptedExtDev);
            send(Command.KeyPadControl, withData("FF070100", data), pinTimeout + mTimeout, listener);
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler listener) {
            send(Command.CollectKeyedCardData, "FF07020000", mTimeout, listener);
        }
    }
}
