package com.valnetia.roamreaderunifiedapi;

import com.landicorp.uns.unsUtil;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45USBDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * RoamReaderUnifiedAPI is the main entry class of the API.
 * This class provides the methods to get a device manager for a specific device type or for a list of
 * device types to auto detect.
 */
public final class RoamReaderUnifiedAPI {
    // private constructor to prevent instantiation
    // all methods in this class are static
    private RoamReaderUnifiedAPI() {
    }

    /**
     * One static flag shared by every caller in the process, true by default. Being a Boolean, it
     * can also be set to null through setPostResponseOnUIThread.
     */
    private static Boolean postResponseFlag = true;
    private static List<DeviceType> supportedDevices = new ArrayList<DeviceType>();

    static {
        // getSupportedDevices reports types in this insertion order. UNKNOWN is never added.
        supportedDevices.add(DeviceType.G4x);
        // Moby series reader
        supportedDevices.add(DeviceType.MOBY3000);
        supportedDevices.add(DeviceType.RP350x);
        supportedDevices.add(DeviceType.RP450c);
        supportedDevices.add(DeviceType.RP750x);
        supportedDevices.add(DeviceType.RP45BT);
        supportedDevices.add(DeviceType.MOBY8500);
        supportedDevices.add(DeviceType.RP45USB);
    }

    /**
     * the version of RoamReaderUnifiedAPI
     */
    private static final String API_VERSION = "1.7.3" + ".16";

    /**
     * Enables debug log from the API
     *
     * @param flag Boolean
     */
    public static void enableDebugLogging(Boolean flag) {
        LogUtils.enableLogging(flag);
    }

    /**
     * Sets the production mode of the logging
     */
    public static void setProductionMode(Boolean flag) {
        LogUtils.setProductionMode(flag);
    }

    /**
     * Method to return the API Version
     *
     * @return String
     */
    public static String getApiVersion() {
        return API_VERSION;
    }

    /**
     * Get a DeviceManager for the specific device type
     *
     * @param deviceType - DeviceType
     * @return DeviceManager
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        // Logged on every call, including calls with a null deviceType.
        LogUtils.write("RoamReaderUnifiedAPI", "API version::" + getApiVersion());
        // Null, and any type without a case below such as UNKNOWN, give null, so callers must
        // check the result.
        if (deviceType == null) {
            return null;
        }

        switch (deviceType) {
            case G4x:
                return G4XDeviceManager.getInstance();
            case RP350x:
                return RP350XDeviceManager.getInstance();
            case RP450c:
                return RP450cDeviceManager.getInstance();
            case RP750x:
                return RP750XDeviceManager.getInstance();
            case MOBY3000:
                return MOBY3000DeviceManager.getInstance();
            case RP45BT:
                return RP45BTDeviceManager.getInstance();
            case MOBY8500:
                return MOBY8500DeviceManager.getInstance();
            case RP45USB:
                return RP45USBDeviceManager.getInstance();
            default:
                return null;
        }

    }

    /**
     * Get a DeviceManager from a list of device types
     *
     * @param deviceTypes - list of device types for the device manager to detect
     * @return a DeviceManager that will try to auto detect its device type
     */
    public static DeviceManager getDeviceManager(List<DeviceType> deviceTypes) {
        DeviceManager deviceManager = null;
        // A null or empty list gives null. Any other list gets a new AutoDetectDeviceManager on
        // each call.
        if (deviceTypes != null && deviceTypes.size() != 0) {
            deviceManager = new AutoDetectDeviceManager(deviceTypes);
        }
        return deviceManager;
    }

    /**
     * Get list of supported devices
     *
     * @return list of supported devices
     */
    public static List<DeviceType> getSupportedDevices() {
        // Returns the static list itself, not a copy, so changes made through the result are seen
        // by every later caller.
        return supportedDevices;
    }

    /**
     * Helper method to scan UNS file and get list of Version of all files packed inside the UNS file
     *
     * @param unsFile - String with UNS file full path
     * @return List<FileVersionInfo>
     */
    public static List<FileVersionInfo> getUnsFileVersionInfo(String unsFile) {
        // Get all sub files within the UNS file
        unsUtil unsUt = new unsUtil();
        List<FileVersionInfo> fileVersionInfoList = null;
        int subFileCount = unsUt.unsUtil_GetSubFileCount(unsFile);
        // A negative count is clamped to zero, so this method always returns a list, possibly
        // empty, and never null.
        subFileCount = subFileCount < 0 ? 0 : subFileCount;
        fileVersionInfoList = new ArrayList<>(subFileCount);
        for (int index = 0; index < subFileCount; index++) {
            FileVersionInfo fileVersionInfo;
            // Entries for which newInstance returns null are skipped, so the list can be shorter
            // than subFileCount.
            fileVersionInfo = FileVersionInfo.newInstance(unsUt.unsUtil_GetSubFileVersionInfo(unsFile, index));
            if (fileVersionInfo != null) {
                fileVersionInfoList.add(fileVersionInfo);
            }
        }

        return fileVersionInfoList;
    }

    /**
     * Helper method to check the file versions provided in the file versions against the list of files in the reader
     *
     * @param filename      - name of the UNS file
     * @param readerVersion - ReaderVersionInfo object
     * @return true if an update is required
     */
    public static boolean isUpdateRequired(String filename, ReaderVersionInfo
            readerVersion) {
        // If the file yields no usable sub files, the list is empty and the result is false.
        List<FileVersionInfo> firmwareFileVersions = RoamReaderUnifiedAPI.getUnsFileVersionInfo(filename);
        return isUpdateRequired(firmwareFileVersions, readerVersion);

    }

    /**
     * Helper method to check the file versions provided in the file versions against the list of files in the reader
     *
     * @param firmwareFileVersions - list of file versions to check
     * @param readerVersion        - ReaderVersionInfo object
     * @return true if an update is required
     */
    public static boolean isUpdateRequired(List<FileVersionInfo> firmwareFileVersions,
                                           ReaderVersionInfo readerVersion) {

        // Returns true on the first firmware file that the reader lacks or holds in an older
        // version. An empty list gives false. A null list throws, and a null readerVersion throws
        // once the list has an entry.
        for (FileVersionInfo firmwareFile : firmwareFileVersions) {
            FileVersionInfo readerFile = readerVersion.getFileVersionInfoFor(firmwareFile);
            if (readerFile == null) {
                return true;
            }

            if (firmwareFile.isNewerThan(readerFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Can return null after setPostResponseOnUIThread(null), and unboxing that to boolean throws.
     */
    public static Boolean postResponseOnUIThread() {
        return postResponseFlag;
    }

    public static void setPostResponseOnUIThread(Boolean postResponse) {
        postResponseFlag = postResponse;
    }

}
