/*
 * Holds the working configuration of the audio link and acts as the factory for its codec and
 * thread objects: getEncode, getDecode, getPlayThread and getDecodeThread each return a new object
 * built from this setting. Values arrive from an AudioCommParam through initSetting, which the
 * no-argument and AudioCommParam constructors call, or are copied from another CSetting.
 * Subclasses override initSetting and the factory methods to change defaults or components.
 * initSetting never sets the buffer rates or the routine handler, so they keep their defaults
 * unless their setters are called.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SineEncodeForProtocol;
import com.landicorp.robert.comm.encode.SquareEncodeForProtocol;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;

public class CSetting
  {
    /**
     * This is the lower bound that initSetting checks; a frame length of exactly 64 is accepted.
     */
    public static final int FRAME_LENGTH_MIN = 64;
    /**
     * These are the values of waveShape; getEncode only tests for 0, so any non-zero value selects
     * the square encoder.
     */
    public static final int WAVE_SHAPE_SINE = 0;
    public static final int WAVE_SHAPE_SQUARE = 1;
    protected int deviceOutputVoltage = 3300;
    protected int frameMaxLength = 256;
    protected Handler mRountineHandler = null;
    protected int playBaudRate = 3675;
    protected int playBufRate = 1;
    protected int playSampleRate = 44100;
    protected float playVolume = 1.0F;
    protected int recordBaudRate = 3675;
    protected int recordBufRate = 2;
    protected int recordSampleRate = 44100;
    protected int recordSource = 1;
    protected int waveShape = 1;

    /**
     * initSetting is overridable, so a subclass's version runs here before the subclass
     * constructor body and must not rely on subclass fields.
     */
    public CSetting() {
        initSetting(null);
    }

    public CSetting(AudioCommParam param) {
        initSetting(param);
    }

    /**
     * Every field is copied, and the Handler is shared by reference rather than duplicated.
     */
    public CSetting(CSetting setting) {
        this.deviceOutputVoltage = setting.deviceOutputVoltage;
        this.frameMaxLength = setting.frameMaxLength;
        this.mRountineHandler = setting.mRountineHandler;
        this.playBaudRate = setting.playBaudRate;
        this.playBufRate = setting.playBufRate;
        this.playSampleRate = setting.playSampleRate;
        this.playVolume = setting.playVolume;
        this.recordBaudRate = setting.recordBaudRate;
        this.recordSampleRate = setting.recordSampleRate;
        this.recordSource = setting.recordSource;
        this.recordBufRate = setting.recordBufRate;
        this.waveShape = setting.waveShape;
    }

    public Decode getDecode() {
        return new SquareDecode();
    }

    public DecodeThread getDecodeThread() {
        return new DecodeThread(this);
    }

    public int getDeviceOuputVoltage() {
        return this.deviceOutputVoltage;
    }

    public Encode getEncode() {
        // For example, waveShape 1 (the AudioCommParam default) gives SquareEncodeForProtocol, and
        // 0 gives SineEncodeForProtocol.
        if (getWaveShape() != 0) {
            return new SquareEncodeForProtocol(this);
        }
        return new SineEncodeForProtocol(this);
    }

    public int getFrameMaxLength() {
        return this.frameMaxLength;
    }

    public int getPlayBaudRate() {
        return this.playBaudRate;
    }

    public int getPlayBufRate() {
        return this.playBufRate;
    }

    public int getPlaySampleRate() {
        return this.playSampleRate;
    }

    public PlayThread getPlayThread() {
        return new PlayThreadEfficient(this);
    }

    public float getPlayVolume() {
        return this.playVolume;
    }

    public int getRecordBaudRate() {
        return this.recordBaudRate;
    }

    public int getRecordBufRate() {
        return this.recordBufRate;
    }

    public int getRecordSampleRate() {
        return this.recordSampleRate;
    }

    public int getRecordSource() {
        return this.recordSource;
    }

    public Handler getRoutineHandler() {
        return this.mRountineHandler;
    }

    public int getWaveShape() {
        return this.waveShape;
    }

    public void initSetting(AudioCommParam param) {
        // A null param yields the AudioCommParam defaults, which pass the frame length check
        // because 256 is at least 64.
        if (param == null) {
            param = new AudioCommParam();
        }
        // The check runs before any setter, so an IllegalArgumentException leaves every field
        // unchanged; for example, a frame length of 63 throws.
        if (param.XCP_getFrameLength() < 64) {
            throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than 64");
        }
        // The short getters widen into int fields. The mapping is sendBaud to playBaudRate,
        // recvBaud to recordBaudRate, sendVolume to playVolume, wave to waveShape, voltage to
        // deviceOutputVoltage, frameLength to frameMaxLength and audioSource to recordSource.
        setPlayBaudRate(param.XCP_getSendBaud());
        setRecordBaudRate(param.XCP_getRecvBaud());
        setPlayVolume(param.XCP_getSendVolume());
        setWaveShape(param.XCP_getWave());
        setDeviceOuputVoltage(param.XCP_getVoltage());
        setFrameMaxLength(param.XCP_getFrameLength());
        setRecordSource(param.XCP_getAudioSource());
        setPlaySampleRate(param.XCP_getPlaySampleFrequency());
        setRecordSampleRate(param.XCP_getRecordSampleFrequency());
    }

    public void setDeviceOuputVoltage(int deviceOutputVoltage) {
        this.deviceOutputVoltage = deviceOutputVoltage;
    }

    public void setFrameMaxLength(int frameMaxLength) {
        this.frameMaxLength = frameMaxLength;
    }

    public void setPlayBaudRate(int playBaudRate) {
        this.playBaudRate = playBaudRate;
    }

    public void setPlayBufRate(int playBufRate) {
        this.playBufRate = playBufRate;
    }

    public void setPlaySampleRate(int playSampleRate) {
        this.playSampleRate = playSampleRate;
    }

    public void setPlayVolume(float playVolume) {
        this.playVolume = playVolume;
    }

    public void setRecordBaudRate(int recordBaudRate) {
        this.recordBaudRate = recordBaudRate;
    }

    public void setRecordBufRate(int recordBufRate) {
        this.recordBufRate = recordBufRate;
    }

    public void setRecordSampleRate(int recordSampleRate) {
        this.recordSampleRate = recordSampleRate;
    }

    public void setRecordSource(int recordSource) {
        this.recordSource = recordSource;
    }

    public void setRoutineHandler(Handler routineHandler) {
        this.mRountineHandler = routineHandler;
    }

    public void setWaveShape(int waveShape) {
        this.waveShape = waveShape;
    }

    @Override
    public String toString() {
        return super.toString() + " setting: wave = " + this.waveShape + "; " + "sendBaudrate = " + this.playBaudRate + "; " + "sendVolume = " + this.playVolume + "; " + "recvBaudrate = " + this.recordBaudRate + "; " + "; " + "voltage = " + this.deviceOutputVoltage + "; " + "AudioSource = " + this.recordSource + "; " + "FrameLength = " + this.frameMaxLength + "; " + "sendSampleRate = " + this.playSampleRate + "; " + "recvSampleRate = " + this.recordSampleRate;
    }
}
