/*
 * Calls Bluetooth methods on BluetoothDevice and BluetoothAdapter by name through reflection, for
 * bonding, PIN and passkey entry, RFCOMM socket creation and scan mode. Helpers built on getMethod
 * find public methods, including inherited ones, and pass reflection exceptions to the caller. The
 * setPin, setPasskey, setPairingConfirmation and setRemoteOutOfBandData helpers use
 * getDeclaredMethod, so the method must be declared on the exact class passed in; they catch every
 * exception, log it and return false. pair() chains the default adapter, createBond and setPin
 * into one bonding attempt. All logging goes through BluetoothLog, so it stops when that switch is
 * off.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ClsUtils {


    /**
     * The invoked method's result is unboxed from Boolean; a null or non-Boolean result ends in an
     * unchecked exception rather than a false return.
     */
    public static boolean cancelBondProcess(Class<?> btClass, BluetoothDevice device)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method createBondMethod = btClass.getMethod("cancelBondProcess");
        return ((Boolean) createBondMethod.invoke(device));
    }

    public static boolean cancelPairingUserInput(Class<?> btClass,
                                                 BluetoothDevice device) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
        return ((Boolean) createBondMethod.invoke(device));
    }

    /**
     * Bounded to BluetoothDevice subclasses; the call only starts bonding, and this method does
     * not wait for the bond state to change.
     */
    public static boolean createBond(Class<? extends BluetoothDevice> btClass, BluetoothDevice device)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method createBondMethod = btClass.getMethod("createBond");
        return ((Boolean) createBondMethod.invoke(device)).booleanValue();
    }

    /**
     * Looks up a public method taking a primitive int (Integer.TYPE), so invoke unboxes the boxed
     * port to match it; the resulting socket is logged before it is returned.
     */
    public static BluetoothSocket createInsecureRfcommSocket(Class<?> btClass, BluetoothDevice device, int port)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        BluetoothLog.w("ClsUtils", "ClsUtils--createInsecureRfcommSocket...");
        Method createRfcommSocketMethod = btClass.getMethod("createInsecureRfcommSocket", Integer.TYPE);
        BluetoothSocket returnValue = (BluetoothSocket) createRfcommSocketMethod.invoke(device, port );
        BluetoothLog.w("ClsUtils", "createInsecureRfcommSocket returnValue:"+returnValue);
        return returnValue;
    }


    /**
     * Same as the channel variant, but looks the method up by a UUID parameter instead of an int.
     */
    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> btClass, BluetoothDevice device, UUID uuid)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        BluetoothLog.w("ClsUtils", "ClsUtils--createInsecureRfcommSocketToServiceRecord...");
        Method createRfcommSocketMethod = btClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket returnValue = (BluetoothSocket) createRfcommSocketMethod.invoke(device, uuid);
        BluetoothLog.w("ClsUtils", "ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:"+returnValue);
        return returnValue;
    }


    public static BluetoothSocket createRfcommSocket(Class<?> btClass, BluetoothDevice device, int port) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        BluetoothLog.w("ClsUtils", "ClsUtils--createRfcommSocket...");
        Method createRfcommSocketMethod = btClass.getMethod("createRfcommSocket", Integer.TYPE);
        BluetoothSocket returnValue = (BluetoothSocket) createRfcommSocketMethod.invoke(device, port);
        BluetoothLog.w("ClsUtils", "createRfcommSocket returnValue:"+returnValue);
        return returnValue;
    }

    public static BluetoothSocket createRfcommSocketToServiceRecord(Class<?> btClass, BluetoothDevice device, UUID uuid)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        BluetoothLog.w("ClsUtils", "ClsUtils--createRfcommSocketToServiceRecord...");
        Method createRfcommSocketMethod = btClass.getMethod("createRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket returnValue = (BluetoothSocket) createRfcommSocketMethod.invoke(device, uuid);
        BluetoothLog.w("ClsUtils", "ClsUtils--createRfcommSocketToServiceRecord returnValue:"+returnValue);
        return returnValue;
    }

    /**
     * Logs the mode at error level on every call, not only on failure.
     */
    public static int getScanMode(Class<?> btClass, BluetoothAdapter btAdapter)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method getScanModeMethod = btClass.getMethod("getScanMode");
        int returnValue = ((Integer) getScanModeMethod.invoke(btAdapter)).intValue();
        BluetoothLog.e("ClsUtils", "getScanModeMethod returnValue=" + returnValue);
        return returnValue;
    }

    /**
     * Returns true once the bonding calls have been issued without a throw, not when bonding has
     * finished. It returns false for an invalid address, for a createBond that reports false on an
     * unbonded device, or for any caught exception.
     */
    public static boolean pair(String str_ad, String strPsw) {


        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bluetoothAdapter.cancelDiscovery();

        // enable() only requests the switch-on and is not awaited, so the calls below may run
        // while the adapter is still starting.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // Checked before getRemoteDevice, which throws IllegalArgumentException on a malformed
        // address; here a bad address just returns false.
        if (!BluetoothAdapter.checkBluetoothAddress(str_ad)) {
            BluetoothLog.w("ClsUtils", "devAdd un effient!");
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(str_ad);

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                BluetoothLog.e("ClsUtils", "NOT BOND_BONDED");

                // The PIN is set both before and after createBond; setPin never throws, so only
                // createBond's own result or a reflection failure inside it ends this branch with
                // false.
                ClsUtils.setPin(device.getClass(), device, strPsw);
                if (!ClsUtils.createBond(device.getClass(), device)) {
                    return false;
                }
                ClsUtils.setPin(device.getClass(), device, strPsw);
            } catch (Exception e) {
                BluetoothLog.w("ClsUtils", "setPiN failed!");
                e.printStackTrace();
                return false;
            }
        } else {
            BluetoothLog.e("ClsUtils", "HAS BOND_BONDED");
            try {
                // On an already bonded device the results of both createBond calls and of setPin
                // are ignored; only an exception from createBond makes this branch return false.
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw);
                ClsUtils.createBond(device.getClass(), device);
            } catch (Exception e) {
                BluetoothLog.w("ClsUtils", "setPiN failed!");
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Lists only public members: getMethods includes inherited methods, getFields returns public
     * fields, and each name is logged at error level.
     */
    public static void printAllInform(Class<?> cls) {
        try {
            Method[] hideMethod = cls.getMethods();
            int i = 0;
            for (; i < hideMethod.length; i++) {
                BluetoothLog.e("ClsUtils", "method name=" + hideMethod[i].getName() + ";and the i is:" + i);
            }
            Field[] allFields = cls.getFields();
            for (i = 0; i < allFields.length; i++) {
                BluetoothLog.e("ClsUtils", "Field name=" + allFields[i].getName());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same contract as cancelBondProcess: reflection failures and the unboxed result go straight
     * to the caller.
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice device)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (((Boolean) removeBondMethod.invoke(device)));
    }

    /**
     * confirm is boxed to match the boolean parameter; a null result from the invoked method fails
     * unboxing and is caught as a plain Exception, giving false.
     */
    public static boolean setPairingConfirmation(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, boolean confirm) {
        try {
            Method setPairingConfirmationMethod = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
            Boolean returnValue = (Boolean) setPairingConfirmationMethod.invoke(device, new Boolean(confirm));
            BluetoothLog.e("ClsUtils", "setPairingConfirmation=" + returnValue);
            return returnValue;
        } catch (SecurityException e) {
            BluetoothLog.e("ClsUtils", "setPairingConfirmation--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("ClsUtils", "setPairingConfirmation--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e("ClsUtils", "setPairingConfirmation--Exception");
            e.printStackTrace();
        }
        // Reached only when a failure was caught and logged.
        return false;
    }

    /**
     * The passkey string is parsed as a decimal int. Text that is not a number throws
     * NumberFormatException, which is an IllegalArgumentException, so it lands in that branch and
     * returns false.
     */
    public static boolean setPasskey(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String str) {
        try {
            Method setPasskeyMethod = btClass.getDeclaredMethod("setPasskey", int.class);
            Boolean returnValue = (Boolean) setPasskeyMethod.invoke(device, new Integer(str));
            BluetoothLog.e("ClsUtils", "setPasskey returnValue=" + returnValue);
            return returnValue;
        } catch (SecurityException e) {
            BluetoothLog.e("ClsUtils", "setPasskey--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("ClsUtils", "setPasskey--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e("ClsUtils", "setPasskey--Exception");
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String str) {
        try {
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            // The PIN goes in as the string's bytes in the platform default charset, wrapped in an
            // Object array so invoke treats the whole array as one argument; a null string fails
            // here and returns false.
            Boolean returnValue = (Boolean) setPinMethod.invoke(device, new Object[]{str.getBytes()});
            BluetoothLog.e("ClsUtils", "setPin returnValue=" + returnValue);
            return returnValue;
        } catch (SecurityException e) {
            BluetoothLog.e("ClsUtils", "setPin--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("ClsUtils", "setPin--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e("ClsUtils", "setPin--Exception");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Looks up a no-argument method of that name declared on btClass and invokes it with no
     * arguments; any failure is logged and gives false.
     */
    public static boolean setRemoteOutOfBandData(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String str) {
        try {
            Method removeBondMethod = btClass.getDeclaredMethod("setRemoteOutOfBandData");
            Boolean returnValue = (Boolean) removeBondMethod.invoke(device);
            BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData+" + returnValue);
            return returnValue;
        } catch (SecurityException e) {
            BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e("ClsUtils", "setRemoteOutOfBandData--Exception");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Single-argument form; returns the invoked method's Boolean result unboxed, so a null result
     * throws.
     */
    public static boolean setScanMode(Class<?> btClass, BluetoothAdapter btAdapter, int mode) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method setScanModeMethod = btClass.getMethod("setScanMode", Integer.TYPE);
        Boolean returnValue = (Boolean) setScanModeMethod.invoke(btAdapter, mode);
        BluetoothLog.e("ClsUtils", "setScanModeMethod returnValue=" + returnValue);
        return returnValue.booleanValue();
    }

    /**
     * Two-int form that passes a duration along with the mode; otherwise identical to the overload
     * above.
     */
    public static boolean setScanMode(Class<?> btClass, BluetoothAdapter btAdapter, int mode, int duration)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Method setScanModeMethod = btClass.getMethod("setScanMode", Integer.TYPE, Integer.TYPE);
        Boolean returnValue = (Boolean) setScanModeMethod.invoke(btAdapter, mode, duration);
        BluetoothLog.e("ClsUtils", "setScanModeMethod returnValue=" + returnValue);
        return returnValue.booleanValue();
    }
}
