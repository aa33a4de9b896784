/*
 * Specializes CSetting by swapping in MHEncodeMonoWithArouse and MHMonoPlayThread while keeping
 * the base decoder and decode thread, and supplies its own defaults when no parameters are given.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.MHEncodeMonoWithArouse;
import com.landicorp.robert.comm.link.MHMonoPlayThread;
import com.landicorp.robert.comm.link.PlayThread;

public class CMHSetting
  extends CSetting
{
  public CMHSetting(AudioCommParam param)
  {
    // CSetting's constructor calls initSetting, so the override below runs here.
    super(param);
  }
  
  @Override
  public Encode getEncode()
  {
    return new MHEncodeMonoWithArouse(this);
  }
  
  @Override
  public PlayThread getPlayThread()
  {
    return new MHMonoPlayThread(this);
  }
  
  @Override
  public void initSetting(AudioCommParam param)
  {
    AudioCommParam actualParam = param;
    // With null, recvBaud keeps 3675 while sendBaud drops to 2500.
    if (param == null)
    {
      actualParam = new AudioCommParam();
      actualParam.frameLength = 236;
      actualParam.sendVolume = 0.4F;
      actualParam.sendBaud = 2500;
      actualParam.voltage = 0;
    }
    super.initSetting(actualParam);
  }
}
