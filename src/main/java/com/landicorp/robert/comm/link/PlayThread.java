package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

/**
 * MIC partial sound playback thread
 *
 */
public class PlayThread extends Thread
{
	/**
	 * One queued item. The handler hears about it only when bCallBack is set; both tags default to
	 * TAG_NONE.
	 */
	public class PlayData
	{
		public int tag1;
		public int tag2;
		public boolean bCallBack; 
		public short[] data; 
		
		public PlayData(short[] data)
		{
			tag1 = TAG_NONE;
			tag2 = TAG_NONE;
			bCallBack = false;
			
			this.data = null;
			this.data = data;
		}
	}
	
	public static final String LOG_FILENAME	= "I-PlayThread.txt";
	
	/**
	 * Seconds of silence placed before each encoded message: at 44100 Hz this gives 4410 samples.
	 */
	protected static final float MUTE_TIME	=	0.1f;

	protected int m_sampleRate			=		44100;
	protected int m_playBufRate			=		2;
	protected int m_playBaudRate		=		3675;
	
	protected AudioTrack audioTrack	=	null;
	protected int playBufSize			=		0;
	public static final int TAG_NONE		=		-1;
	protected boolean bExit			=	false;
	
	protected SyncQueue<PlayData>	playQueue	=	new SyncQueue<PlayData>();

	protected float m_leftVolumn		=	AudioTrack.getMaxVolume();
	protected float m_rightVolumn		=	AudioTrack.getMaxVolume();
	protected float m_minVolumn		=	AudioTrack.getMinVolume();
	protected float m_maxVolumn		=	AudioTrack.getMaxVolume();
	
	protected Encode encode			=	null;
	protected Handler mRoutineHandler	=	null;
	
	protected short[] mMuteData		=	null;
	
	protected boolean bSuspend 	= true;
	
	protected Object lockObject;
	
	public PlayThread(CSetting setting)
	{
		lockObject = new Object();
		m_sampleRate	=	setting.getPlaySampleRate();
		m_playBaudRate	=	setting.getPlayBaudRate();
		m_playBufRate	=	setting.getPlayBufRate();
				
		m_leftVolumn	=	setting.getPlayVolume();
		m_rightVolumn	=	setting.getPlayVolume();
		m_maxVolumn		=	setting.getPlayVolume();
		
		encode	=	setting.getEncode();
		mRoutineHandler	=	setting.getRoutineHandler();
		initForAudioTrack();
	}
	
	/*
	 * begin playback
	 */
	/**
	 * encoding the data
	 * @param data the data will be encoded
	 * @return encoded data
	 */
	public short[] EncodeData(byte[] data)
	{
		int nLen		=	lengthOfEncodeData(data);
		int nPos		=	0;
		short[] encodeData	=	new short[nLen];
		
		// Silence goes first, then the payload. nLen already counts both, so the buffer is filled
		// to its end.
		nPos	=	encode.EncodeMuteStream(encodeData, nPos, lengthOfMuteData());
		encode.EncodeData(encodeData, nPos, data, data.length);
		
	
		Logger.shareInstance().writeLog("playQueue.pcm", encodeData);
		return encodeData;
	}
	
	/**
	 * sending a mute signal
	 * @param nLen interval signal length
	 * @return
	 */
	protected short[] EncodeMuteData(int nLen)
	{
		int nPos		=	0;
		short[] encodeData	=	new short[nLen];
		
		nPos	=	encode.EncodeMuteStream(encodeData, nPos, nLen);
		
		return encodeData;
	}
	
	/**
	 * clean up all signal data in the playback queue
	 */
	public void Flush()
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "Call Flush...");
		// Does nothing while suspended or stopping. Otherwise it blocks the caller, cycling
		// suspend and resume every 10 ms until the play thread has taken everything from the
		// queue.
		if (bSuspend) return;
		if (bExit) return;
		else
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "Flushing...");
			
			// when the count is greater than 0, then clear the data in the playback queue
			while (playQueue.getCurrentCount() > 0)
			{
				// SuspendPlay returns only once the play thread is parked in wait(), so each cycle
				// lets it finish the item it is writing.
				SuspendPlay();
				ResumePlay();
				try
				{
					sleep(10);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * sending the audio signal will be play
	 * @param data audio data will be play
	 */
	public void Play(byte[] data)
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "call play data [1]..." + data.length);
		short[] sendData	=	EncodeData(data);
		playQueue.increase(new PlayData(sendData));
	}
	
	/**
	 * Send the audio signal will be play
	 * if bCall is set to true, the send function Tag1 and Tag2 values
	 * @param data audio data will be play
	 * @param TAG1 message at the time of sending
	 * @param TAG2 message at the time of sending
	 */
	public void Play(byte[] data, int TAG1, int TAG2)
	{
		short[] sendData	=	EncodeData(data);
		PlayData playData	=	new PlayData(sendData);
		playData.tag1		=	TAG1;
		playData.tag2		=	TAG2;
		playData.bCallBack	=	true;
		playQueue.increase(playData);
	}
	
	/**
	 * sending the audio signal will be play
	 * @param data audio data will be play
	 */
	public void Play(short[] data)
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "call play encoded data [2]..." + data.length);
		playQueue.increase(new PlayData(data));
	}
	
	
	/**
	 * Send the audio signal will be play
	 * if bCall is set to true, the send function Tag1 and Tag2 values
	 * @param data audio data will be play
	 * @param TAG1 message at the time of sending
	 * @param TAG2 message at the time of sending
	 */
	public void Play(short[] data, int TAG1, int TAG2)
	{
		PlayData playData	=	new PlayData(data);
		playData.tag1		=	TAG1;
		playData.tag2		=	TAG2;
		playData.bCallBack	=	true;
		
		playQueue.increase(playData);
	}
	
	/**
	 * send a blank signal
	 */
	public void PlayMuteStream(int nLen)
	{
		short[] data	=	EncodeMuteData(nLen);
		playQueue.increase(new PlayData(data));
	}
	
	/**
	 * for the encoding data, calculates the time that needs to be played
	 * @param data encoding data
	 * @return data time needed for playback, the unit for ms
	 */
	public int PlayTime(byte[] data)
	{
		int nLen	=	0;
		if (null == data) return nLen;
		if (m_sampleRate <= 0) return nLen;
		
		nLen		=	lengthOfEncodeData(data);
		// Samples divided by sample rate, in ms, including the leading silence. Example: 4410
		// samples at 44100 Hz gives 100 ms.
		if (nLen > 0)
			return (int)(nLen * 1.0 / m_sampleRate * 1000);
		else
			return 0;
	}
	
	/**
	 * signal needs to be played, calculates the time needed to complete playback
	 * @param data audio data
	 * @return audio playback time, the unit is ms
	 */
	public int PlayTime(short[] data)
	{
		if (null == data) return 0;
		if (m_sampleRate <= 0) return 0;
		int nLen	=	data.length;
		return (int)(nLen * 1.0 /m_sampleRate * 1000);
	}
	
	/**
	 * to reset the entire queue
	 */
	public void Reset()
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "Reset...");
		// Drops only the queued items; the item being written and the AudioTrack are left alone.
		if (playQueue != null) playQueue.clear();
	}
	
	
	/**
	 * resume playback mode, to ensure that all the audio in the queue can be playing
	 * @return returns true when sucessful
	 */
	public boolean ResumePlay()
	{
		boolean bInit	=	false;
		synchronized (lockObject)
		{
			// Already running, so nothing to do. The lock order is lockObject then this, the same
			// as in SuspendPlay.
			if (bSuspend)
			{
				synchronized (this)
				{
					// Entering this monitor waits until the play thread is parked in wait(),
					// because run() holds it at all other times.
					bInit	=	tryForStartAudioTrack();
					
					if (bInit)
					{
						bSuspend	=	false;
						this.notify();
						return true;
					}
					else
					{
						// -4: the play module could not be started
						if (mRoutineHandler!=null)
							mRoutineHandler.obtainMessage(-4, 0,0,null).sendToTarget();
					}
					// On failure bSuspend stays true, so the play thread keeps waiting.
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * cannot send out any sound
	 */
	public void SetSoftMute()
	{
		SetSoftVolumn(m_minVolumn, m_minVolumn);
	}
	
	/**
	 * From the mute state, recovery to normal state can play sound
	 */
	public void SetSoftPower()
	{
		SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}
	
	/**
	 * setup of the left and right channels when playing
	 * @param leftVolumn left channel value
	 * @param rightVolumn	right channel value
	 */
	protected void SetSoftVolumn(float leftVolumn, float rightVolumn)
	{
		synchronized (lockObject)
		{
			try
			{
				// The values are kept even when there is no track.
				m_leftVolumn	=	leftVolumn;
				m_rightVolumn	=	rightVolumn;
				
				if (audioTrack != null)
				{
					audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	
	}
	
	/**
	 * stop the play thread
	 */
	public void Stop()
	{
		Logger.shareInstance().writeLog(LOG_FILENAME, "Stop...");
		// Suspend first so the play thread parks in wait(). The interrupt then wakes it, and bExit
		// ends the loop, after which run() releases the track.
		SuspendPlay();
		bExit	=	true;
		this.interrupt();
		synchronized (this)
		{
		}
	}
	
	/**
	 * suspend playback
	 * @return returns true when sucessful
	 */
	public boolean SuspendPlay()
	{
		synchronized (lockObject)
		{
			if (!bSuspend)
			{
				bSuspend	=	true;
			}
			
			
			// Empty block used as a barrier: run() holds this monitor except while in wait().
			synchronized (this)
			{
			}
			
			return true;
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * releasing resources associated with playback
	 */
	protected void release()
	{
		releaseAudioTrack();
		if(playQueue !=null) playQueue.clear();
	}
	
	/**
	 * releasing audio related resources attached
	 */
	protected void releaseAudioTrack()
	{
		try
		{

			if (audioTrack == null) return;
			
			// Stop only when not already stopped. Clearing the field makes later calls return
			// early and makes startForAudioTrack report failure.
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
			{
				audioTrack.stop();
			}
			audioTrack.release();
			audioTrack	=	null;
		}
		catch(Exception ex)
		{
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			ex.printStackTrace();
		}
	}
	
	/**
	 * play with the AudioTrack class, initialization
	 * @return returns true after successful initialization
	 */
	protected boolean initForAudioTrack()
	{
		int nState	=	AudioTrack.STATE_UNINITIALIZED;
		
		try
		{
			// getMinBufferSize returns a size in bytes; the track gets m_playBufRate times that.
			playBufSize = AudioTrack.getMinBufferSize(m_sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);
			
			audioTrack	= 	new AudioTrack(
					AudioManager.STREAM_MUSIC, 
					m_sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 
					playBufSize*m_playBufRate, 
					AudioTrack.MODE_STREAM);
	        
			nState	=	audioTrack.getState();
		}
		catch(Exception ex)
		{
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			ex.printStackTrace();
			return false;
		}
	        
	    if(nState == AudioTrack.STATE_INITIALIZED)
	    	return true;
	    else
	    	return false;
	}
	
	/**
	 * the length of data needed to show after coding
	 * @param data encoding front data
	 * @return encoding of back data length, byte unit
	 */
	protected int lengthOfEncodeData(byte[] data)
	{
		return encode.LengthOfEncodeData(data) + lengthOfMuteData();
	}
	
	/**
	 * gets the length after setting the default placeholder
	 * @return default position of the length of the value
	 */
	protected int lengthOfMuteData()
	{
		return (int)(m_sampleRate*MUTE_TIME);//the 0.1s mute data 
	}
	
	/**
	 * removes auido data in the playback queue
	 * @return returns the removed audio data
	 */
	protected PlayData getPlayData()
	{
		if (playQueue.getCurrentCount()>0) 
			return playQueue.decrease(1);
		else
			return null;
	}
	
	/**
	 * once execution needs to send a signal to ensure that the normal playback
	 */
	protected void init()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		int nLen = (int)(m_playBufRate*playBufSize);
		// This product is also the write chunk size in run(), so zero would leave nothing to
		// write.
		if (0 == nLen) throw new IllegalArgumentException("Arguments Error: PlayThread init() EncodeMuteData throw Exception");
		mMuteData	=	EncodeMuteData(nLen);
		//once execution needs to send a signal to ensure that the normal playback
		Play(mMuteData);
	}
	
	@Override
	public void run() 
	{
		// The whole loop runs holding this monitor, which is released only inside wait().
		// SuspendPlay, ResumePlay and Stop rely on this.
		synchronized (this)
		{
		super.run();
		
		try
		{
			init();
			
			int nOffset			=	0;
			int nLen			=	0;
			int nPlay			=	0;
			PlayData recvData	=	null;
			short[] tempData	=	null;
			int nTag1	=	TAG_NONE;
			int nTag2	=	TAG_NONE;
			boolean bCallBack	=	false;
			
			// the write chunk size is fixed when the thread starts
			int nMaxPlay	=	(int)(m_playBufRate*playBufSize);
			while(true)
			{
				if (bExit)  break;
				if (bSuspend)
				{
					stopAudioTrack();
					
					try 
					{
						this.wait();
					}
					catch (InterruptedException e) 
					{
					}
					
					if (bExit) break;
					// Woken while still suspended, for instance by an interrupt, so go back and
					// wait again.
					if (bSuspend) continue;
					startForAudioTrack();
				}
				recvData	=	getPlayData();
				if (null != recvData)
				{
					tempData	=	recvData.data;
					nTag1		=	recvData.tag1;
					nTag2		=	recvData.tag2;
					bCallBack	=	recvData.bCallBack;
					
					Logger.shareInstance().writeLog(LOG_FILENAME, "Play data...");
				}
				else
				{
					// then play MUTE data
					tempData	=	mMuteData;
					// With an empty queue silence is written, so the track keeps playing while not
					// suspended. No callback is sent for it.
					nTag1		=	TAG_NONE;
					nTag2		=	TAG_NONE;
					bCallBack	=	false;
				}
				
				if (tempData != null && tempData.length > 0)
				{
					nOffset		=	0;
					nLen		=	tempData.length;
					while(nLen > 0)
					{
						if (nLen > nMaxPlay)
						{
							nPlay	=	nMaxPlay;
						}
						else
						{
							nPlay	=	nLen;
						}
						
						// write returns the number of samples taken or a negative error code;
						// anything but a positive count ends this item.
						nPlay	=	audioTrack.write(tempData, nOffset, nPlay);
						if (nPlay > 0)
						{
							nLen	-=	nPlay;
							nOffset	+=	nPlay;
						}
						else
						{// out
							break;
						}
					}
	
					// Leftover samples mean a write failed. The track is rebuilt, the rest of the
					// item is dropped and, if asked, the handler gets what -1.
					if (nLen > 0)
					{
						// something wrong happened to convert to play modules. But it is okay
						releaseAudioTrack();
						if (!tryForStartAudioTrack())
						{
							// No usable track: wait suspended until ResumePlay rebuilds it.
							bSuspend	=	true;
							// -4: the play module could not be started
							if (mRoutineHandler!=null)
								mRoutineHandler.obtainMessage(-4, 0,0,null).sendToTarget();
						}
						// -1: play error
						if (mRoutineHandler!=null && bCallBack)
							mRoutineHandler.obtainMessage(-1, nTag1, nTag2, tempData).sendToTarget();
					}
					else
					{
						// 0: play finished
						if (mRoutineHandler!=null && bCallBack) 
							mRoutineHandler.obtainMessage(0, nTag1, nTag2, tempData).sendToTarget();
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("PlayThread", "PlayThread-Exception...");
			ex.printStackTrace();
		}
		finally
		{
			// The track is released and the queue emptied however the loop ends.
			release();
		}
		}
	}
	
	/**
	 * turn the AudioTrack play data
	 * @return tried to start AudioTrack when the returns true
	 */
	protected boolean tryForStartAudioTrack()
	{
		// One retry: on failure the track is rebuilt from scratch and started once more.
		if (!startForAudioTrack())
		{
			releaseAudioTrack();
			initForAudioTrack();
			
			return startForAudioTrack();
		}
		
		return true;
	}

	/**
	 * attempting to stop the AudioTrack turn play data
	 */
	protected void stopAudioTrack()
	{
		try
		{
			if (audioTrack == null) return;
			
			int nState	=	audioTrack.getPlayState();
			if (nState != AudioTrack.PLAYSTATE_STOPPED)
			{
				try
				{
					audioTrack.stop();
				}
				catch(IllegalStateException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * set the AudioTrack relevant data
	 * @return returns true after successful initialization
	 */
	protected boolean startForAudioTrack()
	{
		try
		{
			if (audioTrack == null) return false;
			// A track whose construction failed is never started.
			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) return false;
			
			try 
			{
				audioTrack.play();
			} 
			catch (IllegalStateException e) 
			{
				Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
				e.printStackTrace();

				return false;
			}
			
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			{
					return false;
			}
			
			// The stored volume is applied on each start; a failure here is only logged.
			if (audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn)  != AudioTrack.SUCCESS)
				Log.e("AudioTrack", "setStereoVolume fail...");
			
			return true;
		}
		catch(IllegalStateException ex)
		{
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * play thread of initialization work is done
	 */
	@Override
	public void start()
	{
		synchronized (this)
		{
			bExit	=	false;
			// The thread starts suspended, so nothing plays until ResumePlay succeeds.
			bSuspend=	true;
			
			super.start();
		}
	}
}
