/*
 * Describes one found device by channel, name and identifier, plus Bluetooth paired status and
 * RSSI, and carries it across Android Parcels. writeToParcel writes channel, name and identifier,
 * and CREATOR reads them back in that same order, so both must change together.
 */
package com.landicorp.emv.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

/**
 * 描述一台设备的存在性信息及特征信息<br>
 * <br>
 * 搜索设备时随接口回调提交
 *
 */
public class DeviceInfo implements Parcelable {

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        public final DeviceInfo createFromParcel(Parcel parcel) {
            DeviceInfo deviceInfo = new DeviceInfo();
            // The enum travels through writeSerializable and readSerializable; paired status and
            // RSSI are not in the parcel, so a rebuilt object has false and 0.
            deviceInfo.setDevChannel((DeviceCommunicationChannel) parcel.readSerializable());
            deviceInfo.setName(parcel.readString());
            deviceInfo.setIdentifier(parcel.readString());
            return deviceInfo;
        }

        public final DeviceInfo[] newArray(int i) {
            return new DeviceInfo[i];
        }
    };


    /**
     * Every field starts unset: null channel and strings, false paired status and an RSSI of 0;
     * audio-jack devices from searchDevices keep the null name and identifier.
     */
    private DeviceCommunicationChannel channel = null;
    private String name = null;
    private String identifier = null;
    private boolean btPairedStatus = false;
    private int rssi = 0;

    /**
     * 返回此设备对应的通信通道类型
     *
     * @return 当前设备对应的通信通道类型
     */
    public DeviceCommunicationChannel getDevChannel() {
        return channel;
    }

    public void setDevChannel(DeviceCommunicationChannel channel) {
        this.channel = channel;
    }

    /**
     * 获取此设备的名称 如果是蓝牙设备有可能是以地址形式出现
     *
     * @return 设备名称（统一编码格式） 若不存在名称，则为空
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 返回标识此设备的物理地址
     *
     * @return 设备物理地址 该地址规则与通信通道有关
     */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    public void setBtPairedStatus(boolean btPairedStatus) {
        this.btPairedStatus = btPairedStatus;
    }


    public boolean getBtPairedStatus() {
        return btPairedStatus;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * 获取被发现蓝牙设备的RSSI
     *
     * @return 蓝牙设备的RSSI
     */
    public int getRSSI() {
        return rssi;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flag) {

        out.writeSerializable(this.channel);
        out.writeString(this.name);
        out.writeString(this.identifier);
    }

}
