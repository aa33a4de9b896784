/*
 * Holds one Bluetooth connection setting as three shorts (rfCommMethod, sleepTime, needPair) and
 * ties each supported combination to a preset number. The number constructor expands a preset into
 * the three values, while the three-value constructor and getBluetoothParamNumber run the reverse
 * lookup. The public bluetoothParamNumber field records what a constructor chose. The twelve
 * numbered presets cover rfCommMethod 3, 1 or 2, sleepTime 3000 or 1000 and needPair 0 or 1;
 * preset 0 and preset 13 share the triple (0, 1000, 1). The XCP_ setters change the triple but
 * leave bluetoothParamNumber alone, so only getBluetoothParamNumber follows later changes.
 */
package com.landicorp.liu.comm.api;

public class BluetoothCommParam implements Cloneable {
	public static final short PARAMETER_NUMBER_DEFAULT = 0;
	public static final short PARAMETER_NUMBER_1 = 1;
	public static final short PARAMETER_NUMBER_2 = 2;
	public static final short PARAMETER_NUMBER_3 = 3;
	public static final short PARAMETER_NUMBER_4 = 4;
	public static final short PARAMETER_NUMBER_5 = 5;
	public static final short PARAMETER_NUMBER_6 = 6;
	public static final short PARAMETER_NUMBER_7 = 7;
	public static final short PARAMETER_NUMBER_8 = 8;
	public static final short PARAMETER_NUMBER_9 = 9;
	public static final short PARAMETER_NUMBER_10 = 10;
	public static final short PARAMETER_NUMBER_11 = 11;
	public static final short PARAMETER_NUMBER_12 = 12;
	/**
	 * Its triple (0, 1000, 1) equals the default's, so neither reverse lookup ever yields 13; it
	 * is only recorded through the number constructor.
	 */
	public static final short PARAMETER_NUMBER_NO_DELAY = 13;

	public static final short PARAMETER_NUMBER_SIZE = 12;

	/**
	 * Set only by the constructors; the setters below never update it, so after a set call it can
	 * differ from getBluetoothParamNumber().
	 */
	public short bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;

	/**
	 * Same triple as preset 0; bluetoothParamNumber keeps its field initializer, 0.
	 */
	public BluetoothCommParam() {
		this.rfCommMethod = (0);
		this.sleepTime = (1000);
		this.needPair = (1);
	}

	/**
	 * Expands a preset number into its triple; for example 7 gives rfCommMethod 1, sleepTime 3000,
	 * needPair 1. Any number outside 0 to 13, including negatives, takes the default branch and
	 * records 0.
	 */
	public BluetoothCommParam(short number) {
		switch (number) {
		case 0:
			this.rfCommMethod = (0);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			break;
		case 1:
			this.rfCommMethod = (3);
			this.sleepTime = (3000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;
			break;
		case 2:
			this.rfCommMethod = (3);
			this.sleepTime = (1000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
			break;
		case 3:
			this.rfCommMethod = (3);
			this.sleepTime = (3000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
			break;
		case 4:
			this.rfCommMethod = (3);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
			break;
		case 5:
			this.rfCommMethod = (1);
			this.sleepTime = (3000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
			break;
		case 6:
			this.rfCommMethod = (1);
			this.sleepTime = (1000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
			break;
		case 7:
			this.rfCommMethod = (1);
			this.sleepTime = (3000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
			break;
		case 8:
			this.rfCommMethod = (1);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
			break;
		case 9:
			this.rfCommMethod = (2);
			this.sleepTime = (3000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
			break;
		case 10:
			this.rfCommMethod = (2);
			this.sleepTime = (1000);
			this.needPair = (0);
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
			break;
		case 11:
			this.rfCommMethod = (2);
			this.sleepTime = (3000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
			break;
		case 12:
			this.rfCommMethod = (2);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
			break;
		case 13:
			this.rfCommMethod = (0);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_NO_DELAY;
			break;
		default:
			this.rfCommMethod = (0);
			this.sleepTime = (1000);
			this.needPair = (1);
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			break;
		}
	}

	/**
	 * Stores the given triple as is, then matches it against the twelve numbered presets in the
	 * same order as getBluetoothParamNumber; for example (2, 1000, 1) records 12. Any other
	 * triple, including the preset 13 triple, records 0, but the values themselves are still kept.
	 */
	public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair) {
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;

		} else if (needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;

		} else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;

		} else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;

		} else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;

		} else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;

		} else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;

		} else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;

		} else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;

		} else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;

		} else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;

		} else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;

		}
		else {
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
		}
	}

	/**
	 * Field-by-field copy from Object.clone; every field is a primitive, so the copy shares no
	 * state with the original.
	 */
	@Override
	public BluetoothCommParam clone() {
		BluetoothCommParam o = null;
		try {
			o = (BluetoothCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			// not reachable: this class implements Cloneable
		}
		return o;
	}

	// Maps the current (needPair, rfCommMethod, sleepTime) combination back to its parameter number
	public short getBluetoothParamNumber() {
		// Starts at the default, so any triple outside the twelve listed returns 0, such as (0,
		// 1000, 1) from preset 13 or values set through the setters.
		short ret = PARAMETER_NUMBER_DEFAULT;
		if (needPair == 0 && rfCommMethod == 3 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_1;

		} else if (needPair == 0 && rfCommMethod == 3 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_2;

		} else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_3;

		} else if (needPair == 1 && rfCommMethod == 3 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_4;

		} else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_5;

		} else if (needPair == 0 && rfCommMethod == 1 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_6;

		} else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_7;

		} else if (needPair == 1 && rfCommMethod == 1 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_8;

		} else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_9;

		} else if (needPair == 0 && rfCommMethod == 2 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_10;

		} else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 3000) {
			ret = PARAMETER_NUMBER_11;

		} else if (needPair == 1 && rfCommMethod == 2 && sleepTime == 1000) {
			ret = PARAMETER_NUMBER_12;

		}
		return ret;
	}

	/**
	 * 0 to 3 in the presets; stored and returned as given, with no range check.
	 */
	private short rfCommMethod;

	/**
	 * 0 or 1 in the presets; the setter accepts any short.
	 */
	private short needPair;

	public short XCP_getNeedPair() {
		return needPair;
	}

	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	/**
	 * 1000 or 3000 in the presets; being a short it cannot exceed 32767.
	 */
	private short sleepTime;

	public short XCP_getSleepTime() {
		return sleepTime;
	}

	/**
	 * Changes one part of the triple without touching bluetoothParamNumber; call
	 * getBluetoothParamNumber afterwards to learn which preset, if any, the new triple matches.
	 */
	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}

	public void XCP_setRfCommMethod(short rfCommMethod) {
		this.rfCommMethod = (short) rfCommMethod;
	}

	public void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = (short) sleepTime;
	}

	/**
	 * Prints Object's class-and-hash text followed by the three fields; bluetoothParamNumber is
	 * not included.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append(" { rfCommMethod = ").append(this.rfCommMethod).append(",sleepTime = ")
				.append(this.sleepTime).append(",needPair = ").append(this.needPair).append(" } ");
		return builder.toString();
	}
}
