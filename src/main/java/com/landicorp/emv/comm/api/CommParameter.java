/*
 * Holds connection settings for either an audio-jack or a Bluetooth channel, with a type tag
 * chosen by the caller. The audio settings can be read from or written to a file, or loaded from a
 * bundled resource, through a loader created for the "audio" kind; Bluetooth settings are only set
 * through construction. clone, load, save, loadInternalConfig and toString lock on the instance,
 * while the getters read the fields without locking.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

public class CommParameter implements Cloneable {

    /**
     * Stays null with the no-argument constructor; only the copy constructor and the typed
     * constructor set it.
     */
    private CommParamType type;
    private AudioCommParam audioParam = new AudioCommParam();
    private BluetoothCommParam bluetoothParam = new BluetoothCommParam();
    private CommParamLoader<AudioCommParam> audioLoader = new CommParamLoader<AudioCommParam>("audio");

    public CommParameter() {
    }

    /**
     * Shares the source's audio and Bluetooth objects instead of cloning them, so a change made
     * through one object's getter is seen by the other; the copy gets its own new loader from the
     * field initializer.
     */
    public CommParameter(CommParameter parameter) {
        audioParam = parameter.audioParam;
        bluetoothParam = parameter.bluetoothParam;
        type = parameter.type;
    }

    /**
     * param must be the class matching type or the cast throws ClassCastException, and a null type
     * makes the switch throw NullPointerException; the settings object for the other type keeps
     * its default instance.
     */
    public CommParameter(Object param, CommParamType type) {
        this.type = type;
        switch (type) {
            case TYPE_AUDIOJACK:
                this.audioParam = ((AudioCommParam) param).clone();
                break;
            case TYPE_BLUETOOTH:
                this.bluetoothParam = ((BluetoothCommParam) param).clone();
                break;
        }
    }

    @Override
    public CommParameter clone() {
        synchronized (this) {
            try {
                // super.clone copies every field, then each non-null settings object is replaced
                // by its own clone so the two instances do not share them, while the loader stays
                // shared; the class implements Cloneable, so the catch and the null return are not
                // reached in practice.
                CommParameter param = (CommParameter) super.clone();
                if (audioParam != null) {
                    param.audioParam = this.audioParam.clone();
                } else {
                    param.audioParam = null;
                }
                if (bluetoothParam != null) {
                    param.bluetoothParam = this.bluetoothParam.clone();
                } else {
                    param.bluetoothParam = null;
                }
                return param;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 加载指定的外部配置文件
     *
     * @param paramPath 外部配置文件路径
     * @return 加载成功返回true
     */
    public boolean load(String paramPath) {
        synchronized (this) {
            // A failed load leaves audioParam null, after which save returns false, toString
            // returns an empty string and getAudioCommParam returns null until a later load
            // succeeds.
            audioParam = audioLoader.LoadFromFileSystem(paramPath);
            return audioParam != null;
        }
    }

    /**
     * 保存到指定的外部配置文件
     *
     * @param paramPath 外部配置文件路径
     * @return 保存成功返回true
     */
    public boolean save(String paramPath) {
        synchronized (this) {
            if (audioParam != null) {
                return audioLoader.SaveToFileSystem(paramPath, audioParam);
            }
            return false;
        }
    }

    /**
     * 加载内置的配置文件
     *
     * @param paramName 配置文件名称
     * @param type      加载配置参数的类别
     * @return 加载成功返回true
     */
    public boolean loadInternalConfig(String paramName, CommParamType type) {
        synchronized (this) {
            // Any type other than TYPE_AUDIOJACK, including null, reaches the throw; a fresh
            // loader is used here rather than audioLoader.
            if (CommParamType.TYPE_AUDIOJACK == type) {
                audioParam = (AudioCommParam) new CommParamLoader<AudioCommParam>("audio").LoadFromResource(paramName);
                return audioParam != null;
            }
            throw new UnsupportedOperationException("TYPE_BLUETOOTH not support this config load method.");
        }
    }

    @Override
    public String toString() {
        synchronized (this) {
            String str = "";
            if (audioParam != null) {
                str += audioParam.toString();
            }

            return str;
        }
    }

    /**
     * 获取内置音频通信组配置
     *
     * @return 内置音频通信参数配置对象
     */
    public AudioCommParam getAudioCommParam() {
        return audioParam;
    }

    /**
     * 获取蓝牙通信组配置
     *
     * @return 蓝牙通信参数配置对象
     */
    public BluetoothCommParam getBluetoothCommParam() {
        return bluetoothParam;
    }

    /**
     * 获取指定设备类别的配置对象
     *
     * @param type 指定的设备类别
     * @return 对应类别的配置对象，类别未知时为null
     */
    public Object getCommParam(CommParamType type) {
        // A null type throws NullPointerException from the switch instead of reaching the null
        // return.
        switch (type) {
            case TYPE_AUDIOJACK:
                return audioParam;
            case TYPE_BLUETOOTH:
                return bluetoothParam;
        }
        return null;
    }

    /**
     * 表示通信配置组对应设备类别
     *
     */
    public enum CommParamType {
        TYPE_AUDIOJACK, TYPE_BLUETOOTH
    }

}
