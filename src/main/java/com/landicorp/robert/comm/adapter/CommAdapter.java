package com.landicorp.robert.comm.adapter;

/**
 * This abstract class handles the communication to the reader. This class
 * should be sub-classed and an implementation that fulfills the requirements of
 * the reader communication over any interface should be implemented. e.g Serial ports
 * (USB, RS-232, Bluetooth), Audio Jack(Audio)
 *
 */
public abstract class CommAdapter<T> {
	
	/**
	 * Adapter result definition constant. Upon calling startAdapt, 
	 * recommended result definition for CommAdapter implementation
	 */
	public static final int RESULT_ADAPTER_SUCCESS = 0;
	/**
	 * Failures are negative and success is zero. Callers compare against these constants, and a
	 * scan where no candidate works ends with this value.
	 */
	public static final int RESULT_ADAPTER_FAIL = -1;
	/**
	 * Kept distinct from FAIL: on this code the overall test stops instead of trying the next
	 * parameter set.
	 */
	public static final int RESULT_ADAPTER_INTERRUPT = -2;
	
	/**
	 * This interface should be implemented to be able to handle callbacks
	 * from the comm adapter.
	 */
	public interface ICommAdapterListener<T> {
		/**
		 * Report a progress measurement from the comm adapter.
		 * 
		 * @param progress Progress value
		 */
		void onProgress(double progress);
		
		/**
		 * All reports ok and return final result to client
		 * 
		 * @param result All going well result definition. Refer CommAdapter#RESULT_ADAPTER_* definition
		 * @param obj Result object associate to T
		 */
		void onComplete(int result, T obj);
		
		/**
		 * All reports during adapting
		 * 
		 * @param result Setting adapting state description
		 * @param obj Current setting parameter associate to T
		 */
		void onInformation(String result, T obj);
	}
	
	/**
	 * Start the training of the reader and try to tune the communication
	 * for optimal performance using the specified adapt-settings.
	 *
	 * @see ICommAdapterListener#onProgress(double)
	 * @see ICommAdapterListener#onComplete(int, T)
	 * @see ICommAdapterListener#onInformation(String, T)
	 */
	public abstract boolean startAdapt();
	
	/**
	 * Stop the adapt.
	 */
	public abstract void stopAdapt();
	
	/**
	 * Register adapter listener
	 * 
	 * @return True if success, otherwise false
	 */
	public abstract boolean registerAdapterListener(
			ICommAdapterListener<T> listener);
}
