/*
 * Holds one communication result as a numeric code plus a text description, and defines the code
 * constants and their messages grouped by kind of failure. Callers either pass both values to the
 * constructor or call autoDespriction, which looks the text up for a given code through a switch.
 * The class keeps no link between the two fields itself, so code and description stay consistent
 * only if callers keep them so.
 */
package com.landicorp.liu.comm.api;

/**The communication results */
public class ResultCode {
	/**
	 * Numeric result, normally one of the constants below; autoDespriction never changes it.
	 */
	private int code;
	/**
	 * Text for the result; set by the constructor, setCodeDespriction or autoDespriction.
	 */
	private String codeDespriction;
	
	//--------------------------Normal---------------------------------//
	/**Succeed */
	final public static int TRANS_SUCCESS = 0;
	
	
	//-------------------------common error----------------------------------//
	/**Timeout */
	final public static int TRANS_ERROR_TIMEOUT = 5;
	final public static String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	/**AudioTrack write data error, you must call openDevice again */
	final public static int TRANS_ERROR_TRACK_FAILED = 9;
	final public static String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";
	
	/**AudioRecord read data error, you must call openDevice again */
	final public static int TRANS_ERROR_RECORD_FAILED = 10;
	final public static String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";
	
	/**Unknown error, call closeResource and open device again */
	final public static int TRANS_ERROR_UNKNOWN = 8;
	final public static String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";
	
	/**Cancel success */
	final public static int TRANS_ERROR_USER_CANCEL_SUCCESS = 12;
	final public static String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE = "Cancel success.";
	
	/**Cancel failed */
	final public static int TRANS_ERROR_USER_CANCEL_FAILED = 13;
	final public static String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE = "Cancel failed.";
	
	/**Data timeout */
	final public static int TRANS_ERROR_DATA_TIMEOUT = 14;
	/**
	 * Same wording as the general timeout message, so the text alone does not tell the two codes
	 * apart.
	 */
	final public static String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	/**Bluetooth channel disconnected */
	final public static int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 20;
	final public static String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";
	
	/**
	 * Protected codes for the wave-data parsing state, visible only in this package and
	 * subclasses; autoDespriction still maps them.
	 */
	protected final static int TRANS_ERROR_NOT_OVER = 1;
	protected final static String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";
	
	protected final static int TRANS_ERROR_ALREADY_OVER = 2;
	protected final static String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";
	
	//--------------------------Exchange-----------------------------------//
	/**Exchage state error */
	final public static int TRANS_EXCHANGE_ERROR_STATE = 11;
	final public static String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";
	
	
	//--------------------------Receive data----------------------------------//
	/**Failed to decode audio waveform */
	final public static int TRANS_RECV_ERROR_HAS_NOISE = 3;
	final public static String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";
	
	/**Not enough memory, call closeAudioResource and open device again */
	final public static int TRANS_RECV_ERROR_MALLOC_MEMORY = 4;
	final public static String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";
	
	
	//-------------------------TRANS RULE----------------------------------//
	/**Byte format error */
	final public static int TRANS_DECODE_ERROR_BYTEFORMAT = 6;
	final public static String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";
	
	/**Frame format error */
	final public static int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;
	final public static String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";
	
	/**Duplication of data */
	final public static  int TRANS_ERROR_REPEAT = 17;

	/**A subframe of the data */
	final public static int TRANS_ERROR_SUBFRAME = 18;
	
	
	/**
	 * Stores the pair as given, without checking that the description matches the code.
	 */
	public ResultCode(int code, String despription) {
		this.code = code;
		this.codeDespriction = despription;
	}
	
	/**Access to results automatically */
	public void autoDespriction(int code)
	{
		String strDespriction;
		// Cases are matched by value, not by order; e.g. autoDespriction(7) picks the frame-format
		// message.
		switch (code) {
		case TRANS_SUCCESS:
			// Success has no message constant, so its text is written inline.
			strDespriction = "Succeed.";
			break;
		case TRANS_ERROR_NOT_OVER:
			strDespriction = TRANS_ERROR_NOT_OVER_MESSAGE;
			break;
		case TRANS_ERROR_ALREADY_OVER:
			strDespriction = TRANS_ERROR_ALREADY_OVER_MESSAGE;
			break;
		case TRANS_RECV_ERROR_HAS_NOISE:
			strDespriction = TRANS_RECV_ERROR_HAS_NOISE_MESSAGE;
			break;
		case TRANS_RECV_ERROR_MALLOC_MEMORY:
			strDespriction = TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE;
			break;
		case TRANS_ERROR_TIMEOUT:
			strDespriction = TRANS_ERROR_TIMEOUT_MESSAGE;
			break;
		case TRANS_DECODE_ERROR_BYTEFORMAT:
			strDespriction = TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE;
			break;
		case TRANS_DECODE_ERROR_FRAMEFORMAT:
			strDespriction = TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE;
			break;
		case TRANS_ERROR_TRACK_FAILED:
			strDespriction = TRANS_ERROR_TRACK_FAILED_MESSAGE;
			break;
		case TRANS_ERROR_RECORD_FAILED:
			strDespriction = TRANS_ERROR_RECORD_FAILED_MESSAGE;
			break;
		case TRANS_EXCHANGE_ERROR_STATE:
			strDespriction = TRANS_EXCHANGE_ERROR_STATE_MESSAGE;
			break;
		// Any other value, including 12, 13, 14, 17, 18, 20 and negative numbers, gets the
		// unknown-error text; e.g. autoDespriction(20) does not yield the Bluetooth message.
		default:
			strDespriction = TRANS_ERROR_UNKNOWN_MESSAGE;
			break;
		}
		// Only the description changes; the stored code stays as it was, so callers wanting both
		// updated should also call setCode.
		setCodeDespriction(strDespriction);
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Changing the code leaves the description untouched until autoDespriction or
	 * setCodeDespriction is called.
	 */
	public void setCode(int code) {
		this.code = code;
	}
	
	/**Access to results */
	public String getCodeDespriction() {
		return codeDespriction;
	}
	/**Set to results */
	public void setCodeDespriction(String codeDespriction) {
		this.codeDespriction = codeDespriction;
	}
}
