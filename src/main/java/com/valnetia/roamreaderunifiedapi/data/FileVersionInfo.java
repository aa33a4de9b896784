/*
 * Holds a file's version metadata as fourteen public strings, built by static factories from one
 * of three sources. The sources are a FILE_VersionInfo struct whose byte arrays are decoded as
 * UTF-8, a 64-character parameter string cut at fixed offsets, or a JSON object. Fields a source
 * does not carry get UNSPECIFIED_VALUE for the struct and string sources, but null for JSON.
 * toString writes the non-null fields under the same keys the JSON constructor reads, so
 * newInstanceFromJson(x.toString()) yields an object equal to x. isNewerThan and
 * namePortionMatches compare two instances by version text and by file type.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.uns.FILE_VersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileVersionInfo implements Serializable {
	private static final String logTag = FileVersionInfo.class.getSimpleName();
	public static final String UNSPECIFIED_VALUE = "";
	/**
	 * These JSON keys are shared by toString and the JSON constructor; renaming one stops strings
	 * written under the old name from filling that field.
	 */
	public static final String PLATFORM = "platform";
	public static final String SUBPLATFORM = "subplatform";
	public static final String FILE_TYPE = "file_type";
	public static final String FILE_LEVEL = "file_level";
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String VERSION = "version";
	public static final String VERSION_FLAG = "verflag";
	public static final String MAINTAINER_ID = "maintainer_id";
	public static final String DEPEND_VERSION = "depend_ver";
	public static final String FILE_SN = "file_sn";
	public static final String CUSTOMER_ID = "customer_id";
	public static final String COMPATIBILITY_MATRIX = "compatibility_matrix";
	public final String platform;
	public final String subPlatform;
	public final String fileType;
	public final String fileLevel;
	public final String year;
	public final String month;
	public final String day;
	public final String version;
	public final String verFlag;
	public final String maintainerId;
	public final String dependVer;
	public final String fileSN;
	public final String customerId;
	public final String compatibilityMatrix;
	
	/**
	 * Each byte array is decoded whole, with no trimming, so any padding bytes stay in the
	 * strings; the comparison methods trim before comparing.
	 */
	private FileVersionInfo(FILE_VersionInfo fileVersionInfo) {
		this.platform = decodeString(fileVersionInfo.ucPlatform);
		this.subPlatform = decodeString(fileVersionInfo.ucSubPlatform);
		this.fileType = decodeString(fileVersionInfo.ucFileType);
		this.fileLevel = decodeString(fileVersionInfo.ucFileLevel);
		this.year = decodeString(fileVersionInfo.Year);
		this.month = decodeString(fileVersionInfo.Month);
		this.day = decodeString(fileVersionInfo.Day);
		this.version = decodeString(fileVersionInfo.ucVersion);
		this.verFlag = decodeString(fileVersionInfo.ucVerFlag);
		this.maintainerId = decodeString(fileVersionInfo.ucMaintainerID);
		this.dependVer = decodeString(fileVersionInfo.ucDependVer);
		this.fileSN = decodeString(fileVersionInfo.ucFileSN);
		// The struct carries no customer id or compatibility matrix.
		this.customerId = UNSPECIFIED_VALUE;
		this.compatibilityMatrix = UNSPECIFIED_VALUE;
	}
	
	/**
	 * Every key is optional: a missing key leaves its field null rather than UNSPECIFIED_VALUE.
	 * Any JSONException from getString propagates out of the constructor.
	 */
	private FileVersionInfo(final JSONObject versionJson) throws JSONException {
		final String platform;
		final String subPlatform;
		final String fileType;
		final String fileLevel;
		final String year;
		final String month;
		final String day;
		final String version;
		final String verFlag;
		final String maintainerId;
		final String dependVer;
		final String fileSN;
		final String customerId;
		final String compatibilityMatrix;

		if (versionJson.has(PLATFORM)) {
			platform = versionJson.getString(PLATFORM);
		} else {
			platform = null;
		}
		
		if (versionJson.has(SUBPLATFORM)) {
			subPlatform = versionJson.getString(SUBPLATFORM);
		} else {
			subPlatform = null;
		}
		
		if (versionJson.has(FILE_TYPE)) {
			fileType = versionJson.getString(FILE_TYPE);
		} else {
			fileType = null;
		}
		
		if (versionJson.has(FILE_LEVEL)) {
			fileLevel = versionJson.getString(FILE_LEVEL);
		} else {
			fileLevel = null;
		}
		
		if (versionJson.has(YEAR)) {
			year = versionJson.getString(YEAR);
		} else {
			year = null;
		}
		
		if (versionJson.has(MONTH)) {
			month = versionJson.getString(MONTH);
		} else {
			month = null;
		}
		
		if (versionJson.has(DAY)) {
			day = versionJson.getString(DAY);
		} else {
			day = null;
		}
		
		if (versionJson.has(VERSION)) {
			version = versionJson.getString(VERSION);
		} else {
			version = null;
		}
		
		if (versionJson.has(VERSION_FLAG)) {
			verFlag = versionJson.getString(VERSION_FLAG);
		} else {
			verFlag = null;
		}
		
		if (versionJson.has(MAINTAINER_ID)) {
			maintainerId = versionJson.getString(MAINTAINER_ID);
		} else {
			maintainerId = null;
		}
		
		if (versionJson.has(DEPEND_VERSION)) {
			dependVer = versionJson.getString(DEPEND_VERSION);
		} else {
			dependVer = null;
		}
		
		if (versionJson.has(FILE_SN)) {
			fileSN = versionJson.getString(FILE_SN);
		} else {
			fileSN = null;
		}
		
		if (versionJson.has(CUSTOMER_ID)) {
			customerId = versionJson.getString(CUSTOMER_ID);
		} else {
			customerId = null;
		}
		
		if (versionJson.has(COMPATIBILITY_MATRIX)) {
			compatibilityMatrix = versionJson.getString(COMPATIBILITY_MATRIX);
		} else {
			compatibilityMatrix = null;
		}
		
		this.platform = platform;
		this.subPlatform = subPlatform;
		this.fileType = fileType;
		this.fileLevel = fileLevel;
		this.year = year;
		this.month = month;
		this.day = day;
		this.version = version;
		this.verFlag = verFlag;
		this.maintainerId = maintainerId;
		this.dependVer = dependVer;
		this.fileSN = fileSN;
		this.customerId = customerId;
		this.compatibilityMatrix = compatibilityMatrix;
	}
	
	/**
	 * Only reached through newInstance(String), which admits exactly 64 characters, so every
	 * substring below stays in range; the farthest one ends at index 44.
	 */
	private FileVersionInfo(String versionNumberParameters) {
		com.valnetia.roamreaderunifiedapi.utils.LogUtils.write("READERVERSIONINFO", versionNumberParameters);
		
		// Fixed layout: platform 0-4, subplatform 6-9, file type 11-15, customer id 16-19, file
		// level at 21, file SN 23-25; indexes 5, 10, 20 and 22 are not read.
		this.platform = versionNumberParameters.substring(0, 5);
		this.subPlatform = versionNumberParameters.substring(6, 10);
		this.fileType = versionNumberParameters.substring(11, 16);
		this.customerId = versionNumberParameters.substring(16, 20);
		this.fileLevel = versionNumberParameters.substring(21, 22);
		this.fileSN = versionNumberParameters.substring(23, 26);
		
		String version = null;
		String compatibilityMatrix = null;
		String verFlag = null;
		
		// The one-character level picks the tail layout. For P, the version is at 32-35 and the
		// flag at 37-38. For F and B, the version is at 32-35, a four-character matrix sits at
		// 37-40 and the flag moves to 42-43.
		switch (this.fileLevel) {
			case "P":
				version = versionNumberParameters.substring(32, 36);
				verFlag = versionNumberParameters.substring(37, 39);
				compatibilityMatrix = UNSPECIFIED_VALUE;
				break;
			case "F":
			case "B":
				version = versionNumberParameters.substring(32, 36);
				compatibilityMatrix = versionNumberParameters.substring(37, 41);
				verFlag = versionNumberParameters.substring(42, 44);
				break;
			case "D": // handled like an unknown level
			// The String switch is case-sensitive, so a lowercase "p" also lands here and leaves
			// version, flag and matrix unspecified.
			default:
				version = UNSPECIFIED_VALUE;
				verFlag = UNSPECIFIED_VALUE;
				compatibilityMatrix = UNSPECIFIED_VALUE;
		}
		
		this.version = version;
		this.compatibilityMatrix = compatibilityMatrix;
		this.verFlag = verFlag;
		// The parameter string carries no date, maintainer or dependency fields.
		this.year = UNSPECIFIED_VALUE;
		this.month = UNSPECIFIED_VALUE;
		this.day = UNSPECIFIED_VALUE;
		this.maintainerId = UNSPECIFIED_VALUE;
		this.dependVer = UNSPECIFIED_VALUE;
	}
	
	private String decodeString(byte[] bytes) {
		String decodedString;
		try {
			// If the charset is rejected, the field becomes UNSPECIFIED_VALUE and the error is
			// logged, not thrown, so construction continues.
			decodedString = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			decodedString = UNSPECIFIED_VALUE;
			LogUtils.write(logTag, e);
		}
		return decodedString;
	}
	
	private static boolean isValidLength(String versionParameterString) {
		boolean isValed;
		// The length must be exactly 64; a 63- or 65-character string, or null, makes newInstance
		// return null instead of parsing.
		if (versionParameterString == null || versionParameterString.length() != 64) {
			isValed = false;
		} else {
			isValed = true;
		}
		return isValed;
	}
	
	public static FileVersionInfo newInstance(FILE_VersionInfo fileVersionInfo) {
		FileVersionInfo fvi;
		// A null struct yields null rather than an exception.
		if (fileVersionInfo == null) {
			fvi = null;
		} else {
			fvi = new FileVersionInfo(fileVersionInfo);
		}
		return fvi;
	}
	
	public static FileVersionInfo newInstance(String versionParameterString) {
		FileVersionInfo fvi;
		if (isValidLength(versionParameterString)) {
			fvi = new FileVersionInfo(versionParameterString);
		} else {
			fvi = null;
		}
		return fvi;
	}
	
	public static FileVersionInfo newInstanceFromJson(final String jsonString)
			throws JSONException {
		// Any JSONException, from malformed text or from the constructor's getString calls, is
		// replaced by one with a fixed message, and the original message is not kept.
		try {
			final JSONObject jsonObject = new JSONObject(jsonString);
			return new FileVersionInfo(jsonObject);
		} catch (JSONException e) {
			throw new JSONException("Parse failed. Invalid JSON format.");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FileVersionInfo other = (FileVersionInfo) obj;
		// All fourteen fields are compared null-safely, and they are the same set hashCode uses,
		// so equal instances hash alike; a null field matches only null.
		if (compatibilityMatrix == null) {
			if (other.compatibilityMatrix != null) {
				return false;
			}
		} else if (!compatibilityMatrix.equals(other.compatibilityMatrix)) {
			return false;
		}
		if (customerId == null) {
			if (other.customerId != null) {
				return false;
			}
		} else if (!customerId.equals(other.customerId)) {
			return false;
		}
		if (day == null) {
			if (other.day != null) {
				return false;
			}
		} else if (!day.equals(other.day)) {
			return false;
		}
		if (dependVer == null) {
			if (other.dependVer != null) {
				return false;
			}
		} else if (!dependVer.equals(other.dependVer)) {
			return false;
		}
		if (fileLevel == null) {
			if (other.fileLevel != null) {
				return false;
			}
		} else if (!fileLevel.equals(other.fileLevel)) {
			return false;
		}
		if (fileSN == null) {
			if (other.fileSN != null) {
				return false;
			}
		} else if (!fileSN.equals(other.fileSN)) {
			return false;
		}
		if (fileType == null) {
			if (other.fileType != null) {
				return false;
			}
		} else if (!fileType.equals(other.fileType)) {
			return false;
		}
		if (maintainerId == null) {
			if (other.maintainerId != null) {
				return false;
			}
		} else if (!maintainerId.equals(other.maintainerId)) {
			return false;
		}
		if (month == null) {
			if (other.month != null) {
				return false;
			}
		} else if (!month.equals(other.month)) {
			return false;
		}
		if (platform == null) {
			if (other.platform != null) {
				return false;
			}
		} else if (!platform.equals(other.platform)) {
			return false;
		}
		if (subPlatform == null) {
			if (other.subPlatform != null) {
				return false;
			}
		} else if (!subPlatform.equals(other.subPlatform)) {
			return false;
		}
		if (verFlag == null) {
			if (other.verFlag != null) {
				return false;
			}
		} else if (!verFlag.equals(other.verFlag)) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		if (year == null) {
			if (other.year != null) {
				return false;
			}
		} else if (!year.equals(other.year)) {
			return false;
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((compatibilityMatrix == null) ? 0 : compatibilityMatrix.hashCode());
		result = prime * result + ((customerId == null) ? 0 : customerId.hashCode());
		result = prime * result + ((day == null) ? 0 : day.hashCode());
		result = prime * result + ((dependVer == null) ? 0 : dependVer.hashCode());
		result = prime * result + ((fileLevel == null) ? 0 : fileLevel.hashCode());
		result = prime * result + ((fileSN == null) ? 0 : fileSN.hashCode());
		result = prime * result + ((fileType == null) ? 0 : fileType.hashCode());
		result = prime * result + ((maintainerId == null) ? 0 : maintainerId.hashCode());
		result = prime * result + ((month == null) ? 0 : month.hashCode());
		result = prime * result + ((platform == null) ? 0 : platform.hashCode());
		result = prime * result + ((subPlatform == null) ? 0 : subPlatform.hashCode());
		result = prime * result + ((verFlag == null) ? 0 : verFlag.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((year == null) ? 0 : year.hashCode());
		return result;
	}
	
	public final boolean isNewerThan(FileVersionInfo otherFileVersionInfo) {
		if (otherFileVersionInfo != null) {
			// Versions are compared as trimmed text with String.compareTo, so order follows
			// character codes: "0102" beats "0099", but "10" loses to "9". Versions therefore need
			// a shared fixed width to order numerically. trim also strips characters up to U+0020
			// from both ends.
			if (version.trim().compareTo(otherFileVersionInfo.version.trim()) > 0) {
				return true;
			} else if (version.trim().compareTo(otherFileVersionInfo.version.trim()) == 0) {
				// Equal versions fall through to the flag, so "02" over "01" counts as newer;
				// equal flags or a null argument give false. Both instances need a non-null
				// version, and a non-null verFlag when versions tie, because JSON-built fields can
				// be null.
				return verFlag.trim().compareTo(otherFileVersionInfo.verFlag.trim()) > 0;
			}
		}
		return false;
	}
	
	public final boolean namePortionMatches(FileVersionInfo otherFileVersionInfo) {
		if (otherFileVersionInfo != null) {
			// Only fileType is compared, trimmed on both sides; every other field is ignored, a
			// null argument gives false, and both fileType values must be non-null.
			if (otherFileVersionInfo.fileType.trim().equals(fileType.trim())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final String toString() {
		// Null fields are left out, so parsing this text back restores them as null and gives an
		// equal object. A JSONException from put is logged, and the partly filled object is still
		// returned.
		final JSONObject json = new JSONObject();
        try {
            if (this.platform != null) {
                json.put(PLATFORM, this.platform);
            }
            if (this.subPlatform != null) {
                json.put(SUBPLATFORM, this.subPlatform);
            }
            if (this.fileType != null) {
                json.put(FILE_TYPE, this.fileType);
            }
            if (this.fileLevel != null) {
                json.put(FILE_LEVEL, this.fileLevel);
            }
            if (this.year != null) {
                json.put(YEAR, this.year);
            }
            if (this.month != null) {
                json.put(MONTH, this.month);
            }
            if (this.day != null) {
                json.put(DAY, this.day);
            }
            if (this.version != null) {
                json.put(VERSION, this.version);
            }
            if (this.verFlag != null) {
                json.put(VERSION_FLAG, this.verFlag);
            }
            if (this.maintainerId != null) {
                json.put(MAINTAINER_ID, this.maintainerId);
            }
            if (this.dependVer != null) {
                json.put(DEPEND_VERSION, this.dependVer);
            }
            if (this.fileSN != null) {
                json.put(FILE_SN, this.fileSN);
            }
            if (this.customerId != null) {
                json.put(CUSTOMER_ID, this.customerId);
            }
            if (this.compatibilityMatrix != null) {
                json.put(COMPATIBILITY_MATRIX, this.compatibilityMatrix);
            }
        } catch (JSONException e) {
        	LogUtils.write(logTag, e);
        }

        return json.toString();
	}
}
