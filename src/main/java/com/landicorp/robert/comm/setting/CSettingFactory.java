/*
 * Builds CSetting objects for the audio link, either from a caller's AudioCommParam or, when that
 * is null, from an XML resource read by CommParamLoader under the "audio" tag. F2FCreate yields a
 * plain CSetting and logs its input, the resource path and the result, while MHCreate yields a
 * CMHSetting without logging.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

import com.landicorp.util.Logger;

public class CSettingFactory
{
  public static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";
  public static final String MH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/MHCommParams.xml";
  public static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
  public static final String RP170C_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP170CommParams.xml";
  public static final String RP350X_UNWORKING_BATCH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP350X_unworking_batch_CommParams.xml";
  public static final String RP450_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP450CommParams.xml";
  public static final String TAG_AUDIO_STRING = "audio";
  /**
   * Device identity is captured from android.os.Build once, when the class loads.
   */
  public static final String mBrand = Build.BRAND;
  public static final String mManufacturer;
  public static final String mModel = Build.MODEL;
  
  static
  {
    mManufacturer = Build.MANUFACTURER;
  }
  
  public CSettingFactory() {}

  public static CSetting F2FCreate(AudioCommParam audioCommParam) {
    Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate argument = " + audioCommParam);
    AudioCommParam actualParam = audioCommParam;
    if (audioCommParam == null) {
      Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate path = com/landicorp/robert/comm/setting/CommParams.xml");
      // If the loader yields null, CSetting.initSetting falls back to the AudioCommParam defaults.
      actualParam = (AudioCommParam) new CommParamLoader<AudioCommParam>("audio").LoadFromResource("com/landicorp/robert/comm/setting/CommParams.xml");
    }
    CSetting setting = new CSetting(actualParam);
    Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate setting = " + setting);
    return setting;
  }

  public static CSetting MHCreate(AudioCommParam audioCommParam) {
    AudioCommParam actualParam = audioCommParam;
    if (audioCommParam == null) {
      actualParam = (AudioCommParam) new CommParamLoader<AudioCommParam>("audio").LoadFromResource("com/landicorp/robert/comm/setting/MHCommParams.xml");
    }
    // A null param that reaches CMHSetting gets that class's own defaults, such as frame length
    // 236 and send baud 2500, rather than the base ones.
    return new CMHSetting(actualParam);
  }
}
