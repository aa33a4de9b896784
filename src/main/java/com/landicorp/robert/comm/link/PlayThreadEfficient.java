package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * MIC partial quick playback thread
 *
 */
public class PlayThreadEfficient extends PlayThread
{
	
	public PlayThreadEfficient(CSetting setting)
	{
		super(setting);
	}
	
	/**
	 * resume playback mode, to ensure that all the audio in the queue can be playing
	 * @return returns true when sucessful
	 */
	@Override
	public boolean ResumePlay()
	{
		return super.ResumePlay();
	}
	
	/**
	 * Suspend playback
	 * @return returns true when sucessful
	 */
	@Override
	public boolean SuspendPlay()
	{
		synchronized (lockObject)
		{
			if (!bSuspend)
			{
				bSuspend	=	true;
				// Unlike the base class, this also interrupts the play thread, so a thread blocked
				// in an interruptible call wakes and sees bSuspend.
				this.interrupt();
			}
			
			
			synchronized (this)
			{
			}
			
			return true;
		}
	}
	
	/**
	 * removes auido data in the playback queue
	 * @return returns the removed audio data
	 */
	@Override
	protected PlayData getPlayData()
	{
		// Calls decrease without first checking the count.
		return playQueue.decrease(0);
	}
}
