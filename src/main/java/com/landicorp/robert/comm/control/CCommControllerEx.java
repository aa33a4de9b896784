/*
 * Extends the base audio controller so that headset plugging and audio focus drive its play and
 * decode threads. init starts a dedicated handler thread and registers a high-priority receiver on
 * it for headset-plug and media-button broadcasts. release unregisters that receiver, quits the
 * thread and gives up any held focus before the base release runs. On SDK 8 and up, Send requests
 * music-stream focus before each send; losing focus or unplugging reports an error, flushes, then
 * mutes, suspends and resets both threads. The receiver, the focus listener and Send all take the
 * controller's own lock.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

public class CCommControllerEx extends CCommController
{
	protected class HeadsetPlugReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			if( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) )
			{
				// Without both extras the event is ignored, since getIntExtra's default of 0 would
				// otherwise read as an unplug.
				if( !intent.hasExtra("state") || !intent.hasExtra("microphone") )
					return;
				synchronized( CCommControllerEx.this )
				{
		            // A state of 1 means plugged; any other value is handled as an unplug.
		            if( 1 != intent.getIntExtra("state", 0) ) ///< 耳机拔出
		            {
		            	if( mHaveOpened )
		            	{
							if( null!=mListenHandler )
							{
								// An exit request is queued before the listener is posted the
								// error and the unplug callbacks.
								mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,
										   								       -1,
										   								       -1,
										   								       null));
								mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR,
										                     ERROR_CTRL_NODEVICEDETECTED,
										                     0,
										                     "No device detected.").sendToTarget();
								mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEUNPLUGGED).sendToTarget();
							}

							flushForSend();

							// The player is muted before it is suspended and reset, so it stops
							// silent.
							if( null!=mPlayThread )
							{
								mPlayThread.SetSoftMute();
								mPlayThread.SuspendPlay();
								mPlayThread.Reset();
							}
							if( null!=mDecodeThread )
							{
								mDecodeThread.SuspendDecode();
								mDecodeThread.Reset();
							}
		            	}

	        			Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "device unplugged.");
		            }
		            else ///< 耳机插入
		            {
		            	if( mHaveOpened )
		            	{
							if(null!=mListenHandler)
								mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEPLUGGED).sendToTarget();
							// Passing true resets the play thread once more before soft power and
							// resume.
							resumePlayback(true);
		            	}
						
	        			Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "device plugged.");
		            }
				}
			}
			else if( intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) )
			{
				// The receiver was registered with priority Integer.MAX_VALUE, so aborting here
				// keeps the ordered media-button broadcast from lower-priority receivers.
				abortBroadcast();
				
				Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "media button.abortBroadcase.");
			}
		}
	}
	
	// headset
	private HeadsetPlugReceiver headsetReceiver = null;
	private Handler headsetHandler = null;
	private HandlerThread headsetThread = null;
	
	// audio focus
	private Object audioFocusListener = null;
	
	/**
	 * Audio focus calls need SDK 8, so every focus step below is gated on this value.
	 */
	protected int mPlatformSdkVer = android.os.Build.VERSION.SDK_INT;
    
	public CCommControllerEx()
	{
		if( mPlatformSdkVer>=8 )
			audioFocusListener = null;
	}
	
	
	private HeadsetPlugReceiver registerHeadsetReceiver(Context context, Handler handler)
	{
		try
		{
			HeadsetPlugReceiver receiver = new HeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			filter.setPriority(Integer.MAX_VALUE);
			// onReceive runs on the given handler's thread, not the main thread; on failure null
			// is returned and release skips unregistering.
			context.registerReceiver(receiver, filter, null, handler);
			return receiver;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Replug passes true; a focus grant in Send passes false, so the player is resumed without a
	 * reset.
	 */
	private void resumePlayback(boolean should_reset)
	{
		if( null!=mPlayThread )
		{
			if(should_reset)
				mPlayThread.Reset();
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
		}
		if( null!=mDecodeThread )
			mDecodeThread.ResumeDecode();
	}
	
	@Override
    public int Send(byte type, byte[] data)
    {
		synchronized(this)
		{
	        // Returns -7 when not opened and -9 when focus is refused; otherwise the base Send's
	        // result.
	        if( !mHaveOpened )
	        	return -7;
	        
	        boolean ok = true;
	        
	        if( mPlatformSdkVer>=8 )
	        {
	        	// The previous listener is abandoned and a fresh one requested, so each Send holds
	        	// at most one focus request.
	        	if(null!=audioFocusListener)
					mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener)audioFocusListener);
	        	
	        	audioFocusListener = new OnAudioFocusChangeListener()
	        	{
					@Override
					public void onAudioFocusChange(int focusChange) {
						switch (focusChange)
						{
						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							// AudioFocus.
							synchronized(CCommControllerEx.this)
							{
								Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "AudioFocus Loss.");

					            // Inside the listener, this is the listener itself, so
					            // abandonAudioFocus(this) drops its own request;
					            // audioFocusListener stays set and is abandoned again by the next
					            // Send or release.
					            if( mHaveOpened )
					            {
									// self
					    			if( null!=mListenHandler )
					    				mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_LOSSAUDIOFOCUS, 0, "Can't keep holding the AudioFocus.").sendToTarget();
									flushForSend();

									// play
									if( null!=mPlayThread )
									{
										mPlayThread.SetSoftMute();
										mPlayThread.SuspendPlay();
										mPlayThread.Reset();
									}
									
									// decode
									if( null!=mDecodeThread )
									{
										mDecodeThread.SuspendDecode();
										mDecodeThread.Reset();
									}
									
									// audiomanager
									if( null!=mAudioManager )
										mAudioManager.abandonAudioFocus(this);
					            }
							}
							break;
						}
					}
				};
				// Play and decode resume and the base Send runs only when the request is granted.
				if( AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus((OnAudioFocusChangeListener)audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) )
					resumePlayback(false);
				else
					ok = false;
	        }
	    
	        if( ok )
	        	return super.Send(type, data);
	        else
	        	return -9;
		}
    }
    

	@Override
	protected int init(AudioCommParam comm_param, Context context, ICommControllerListener listener, CommProject project)
    {
    	// The headset thread and receiver are created only when the base init returns 0.
    	int ret = super.init(comm_param, context, listener, project);
    	if( ret==0 )
    	{
    		headsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
    		headsetThread.start();
			headsetHandler = new Handler(headsetThread.getLooper());
    		
    		headsetReceiver = registerHeadsetReceiver(context, headsetHandler);
    	}
    	return ret;
    }
    
	@Override
    protected void release()
    {
		if(null!=headsetReceiver)
		{
			try {
				mContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			headsetReceiver = null;
		}
		if(null!=headsetThread)
		{
			// Not joined: a plug broadcast in delivery waits in onReceive for this controller,
			// which Open and Close hold around release, so a join would only run out its
			// timeout. The broadcast is handled once they return and finds mHaveOpened as they
			// leave it.
			headsetThread.getLooper().quit();
		}
		headsetHandler = null;
		headsetThread = null;
		// Focus is abandoned before super.release runs.
		if( mPlatformSdkVer>=8 )
		{
			if(null!=audioFocusListener)
			{
				mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener)audioFocusListener);
				audioFocusListener = null;
			}
		}
    	super.release();
    }
}
