/*
 * Describes a device reached over the audio jack, Bluetooth or USB, plus an EnumMap keyed by
 * Parameter for extra details. The static factories take the name and identifier from the platform
 * Bluetooth or USB object, or use fixed text for the audio jack. Every path ends in the
 * four-argument constructor. Equality and hashing use only connection type, device type,
 * identifier and name. deviceInfo is left out, so the same device seen twice with different RSSI
 * values compares equal.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.io.Serializable;
import java.util.EnumMap;

public final class Device implements Serializable {
	private DeviceType deviceType;
	private CommunicationType connectionType = CommunicationType.AudioJack;
	private String name;
	private String identifier;
	/**
	 * The map is raw, so values come back as Object: an Integer RSSI under BluetoothDeviceRssi or
	 * the UsbDevice under UsbDeviceInfo, and readers must cast them.
	 */
	private EnumMap deviceInfo;
	
	public Device(DeviceType deviceType, CommunicationType connectionType, String deviceName,
	              String deviceIdentifier) {
		this.deviceType = deviceType;
		this.connectionType = connectionType;
		this.name = deviceName;
		this.identifier = deviceIdentifier;
		this.deviceInfo = new EnumMap(Parameter.class);
	}
	
	public Device(DeviceType deviceType, CommunicationType connectionType, String deviceName,
	              String deviceIdentifier, EnumMap deviceInfo) {
		this(deviceType, connectionType, deviceName, deviceIdentifier);
		// Replaces the empty map built by the delegated constructor. The caller's map is stored as
		// is, so later changes to it show through getDeviceInfo.
		this.deviceInfo = deviceInfo;
	}
	
	public static Device newAudioJackDeviceInstance(DeviceType deviceType) {
		// The audio jack has no hardware address, so one fixed text serves as both name and
		// identifier; two audio jack devices of the same DeviceType are therefore equal.
		return new Device(deviceType, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
	}
	
	public static Device newBluetoothDeviceInstance(DeviceType deviceType, int rssi, BluetoothDevice bluetoothDevice) {
		EnumMap deviceInfo = new EnumMap(Parameter.class);
		deviceInfo.put(Parameter.BluetoothDeviceRssi, rssi);
		// The Bluetooth hardware address becomes the identifier. getName can return null, and
		// equals and hashCode handle a null name.
		return new Device(deviceType, CommunicationType.Bluetooth, bluetoothDevice.getName(), bluetoothDevice.getAddress(), deviceInfo);
	}

	public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice) {
		EnumMap deviceInfo = new EnumMap(Parameter.class);
		deviceInfo.put(Parameter.UsbDeviceInfo, usbDevice);
		// The identifier is the USB device id as decimal text, e.g. id 1002 gives "1002".
		return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(),
				Integer.toString(usbDevice.getDeviceId()), deviceInfo);
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// Requires the exact class; since the class is final, this acts like an instanceof check.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		Device other = (Device)obj;
		
		if (connectionType != other.connectionType) {
			return false;
		}
		
		if (deviceType != other.deviceType) {
			return false;
		}
		
		if (identifier == null) {
			if (other.identifier != null) {
				return false;
			}
		} else if (!identifier.equals(other.identifier)) {
			return false;
		}
		
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		
		return true;
	}
	
	public final CommunicationType getConnectionType() {
		return connectionType;
	}
	
	public final EnumMap getDeviceInfo() {
		return deviceInfo;
	}
	
	public final DeviceType getDeviceType() {
		return deviceType;
	}
	
	public final String getIdentifier() {
		return identifier;
	}
	
	public final String getName() {
		return name;
	}
	
	@Override
	public final int hashCode() {
		// Uses the same four fields as equals, so equal devices hash alike; with all four null the
		// result is 31^4 = 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionType == null) ? 0 : connectionType.hashCode());
		result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	
	/**
	 * @param deviceType the deviceType to set
	 */
	@Deprecated
	public final void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * @param identifier the identifier to set
	 */
	@Deprecated
	public final void setIdentifier(String identifier) {
		// Name, identifier and device type all feed equals and hashCode, so changing them on a
		// Device held in a HashSet or used as a HashMap key leaves it filed under its old hash.
		this.identifier = identifier;
	}
	
	/**
	 * @param name the name to set
	 */
	@Deprecated
	public final void setName(String name) {
		this.name = name;
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getDeviceType());
		sb.append(": ");
		sb.append(this.getName());
		sb.append("\n(");
		sb.append(this.getIdentifier());
		sb.append(") ");
		sb.append(this.getConnectionType());
		// Only Bluetooth devices get the suffix, e.g. " - RSSI(-60)" followed by a newline; if the
		// map lacks the key, "null" is printed.
		sb.append(this.getConnectionType() == CommunicationType.Bluetooth? new StringBuilder(" - RSSI(").append(this.getDeviceInfo().get(Parameter.BluetoothDeviceRssi)).append(")\n").toString() : "\n");
		return sb.toString();
	}
	
}
