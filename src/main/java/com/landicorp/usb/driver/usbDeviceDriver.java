/*
 * Drives a single USB device through Android's USB host API as a process-wide singleton. It finds
 * an attached device whose vendor/product pair is on a fixed list, gets permission, claims an
 * interface, and offers locked control, bulk read and bulk write calls. openDeviceUSB registers an
 * attach/detach receiver and a permission receiver, each on its own HandlerThread. It then blocks
 * on a ConditionVariable until InitThread, started directly or from the permission receiver, has
 * claimed the interface and found its endpoints. On success it starts a ReadThread tied to the
 * ParserThread given to setParserThread. One ReentrantLock guards open, close and every transfer,
 * and mInit gates all I/O from a successful open until close.
 */
package com.landicorp.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the connection state for one device; the constructor is private, so the only instance is
 * the one getInstance(Context) creates.
 */
public class usbDeviceDriver {
	private static final String tag = "UsbManager_usbDeviceDriver";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Static and replaced whenever getInstance gets a different context; receivers are
	 * unregistered through mReceiverContext instead, so close uses the same context that
	 * registered them.
	 */
	private static Context mContext        = null;
	private static usbDeviceDriver mUsbDeviceDriver    = null;
	private static String libVersion      = "1.1.2.1008";
	
	private UsbManager        mUsbManager = null;
	
	private UsbInterface      mInterface  = null;
	private UsbEndpoint       mOutEndpoint= null;
	private UsbEndpoint       mInEndpoint = null;
	/**
	 * Used to chunk reads; it stays 64 until findEndpoints replaces it with the IN endpoint's real
	 * packet size.
	 */
	private int               mInEndpointMaxPacketSize  = 64; 
	/**
	 * Set by findEndpoints from the OUT endpoint; writes go out as one transfer and are not split
	 * by this size.
	 */
	private int               mOutEndpointMaxPacketSize = 64; 
	/**
	 * Vendor and product ids of the matched device, saved by openDeviceUSB so
	 * initInterfaceAndEndpoint can pick the interface for the 0x26f1/0x56b0 pair.
	 */
	private int               mVendorId   = 0;
	private int               mProductId  = 0;
	private UsbDevice         mUsbDevice  = null;

	private PendingIntent       mPermissionIntent       = null;
	private UsbDeviceConnection mUsbDeviceConnection    = null;
	/**
	 * Created fresh on each open and opened by InitThread once setup has finished, whether it
	 * succeeded or failed.
	 */
	private ConditionVariable   condition               = null;
	/**
	 * Guards open, close and every transfer, so a close cannot run while a synchronous read or
	 * write is using the connection.
	 */
	private Lock                mLock                   = new ReentrantLock();

	private HandlerThread     mBroadcastThread          = null;
	private Handler           mBroadcastHandler         = null;
	private HandlerThread     mBroadcastUsbPermissionThread = null;
	private Handler           mBroadcastUsbPermissionHandler= null;
	
	/**
	 * mInterfaceReady is written by InitThread and read by openDeviceUSB only after the condition
	 * wait; mInit is true only between a successful open and the next close, and every transfer
	 * checks it.
	 */
	private boolean           mInterfaceReady           = false;
	private boolean           mInit                     = false;
	private UsbCallback 	  mUsbcallback              = null;
	/**
	 * Context the receivers were registered with, captured at open so close unregisters from the
	 * same one even if getInstance later swaps mContext.
	 */
	private Context           mReceiverContext          = null;


	private ReadThread        mReadThread               = null;
	private ParserThread      mParserThread             = null;
	
	private usbDeviceDriver (Context ctx) {
		mContext = ctx;
	}
    /**
     * Returns the existing singleton without creating it, so it yields null until
     * getInstance(Context) has run once.
     */
    public static usbDeviceDriver getInstance() {
		Log.d(tag,"getInstance() begin!"); 
		Log.i(tag, "UsbDeviceDriver version=" + libVersion);
    	return( mUsbDeviceDriver );
    }

    /**
     * Creates the singleton on the first call; later calls with a different context only replace
     * the stored context, which later calls that read mContext will use.
     */
    public static usbDeviceDriver getInstance( Context ctx ) {
		Log.d(tag,"getInstance(Context ctx) begin!Context="+ctx); 
		Log.i(tag, "usbDeviceDriver version=" + libVersion);
		if( mUsbDeviceDriver == null ) {
        	Log.d(tag,"mUsbDeviceDriver == null, creat a new mUsbDeviceDriver!");
        	mUsbDeviceDriver = new usbDeviceDriver( ctx );
        }
        else if( ctx != mContext ) {
        	Log.d(tag,"context is not equal last, refresh it!");
        	mContext = ctx;
        }
        return( mUsbDeviceDriver );
    }
    
	public static String getLibVersion(){

        return( libVersion );
	}

	/**
	 * Lists matching devices without opening anything: keys are device ids as decimal strings,
	 * values are device names, and an empty map means none matched. The UsbManager is fetched
	 * lazily and kept until close or the next open clears it.
	 */
	public Map<String,String> searchDevice() {
		if( mUsbManager == null ) {
			mUsbManager = ((UsbManager)(mContext.getSystemService(Context.USB_SERVICE)));
		}
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        
        Log.d(tag, "device counts:" + deviceList.size());
        
        Map<String,String> ret = new HashMap<String,String>();
        
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice mUsbDevice = null;
        while(deviceIterator.hasNext()){
            mUsbDevice = deviceIterator.next();
            Log.d(tag, "usb info:"+mUsbDevice.getDeviceId()+";"+Integer.toHexString(mUsbDevice.getVendorId())+";"+Integer.toHexString(mUsbDevice.getProductId())
		+";"+mUsbDevice.getDeviceClass()+";"+mUsbDevice.getDeviceSubclass()+";"+mUsbDevice.getDeviceProtocol());
			// Same four vendor/product pairs that openDeviceUSB accepts; a device is kept only if
			// both of its ids match one pair.
			if((mUsbDevice.getVendorId() == 0x0525 && mUsbDevice.getProductId() == 0xA4A7)
			|| (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x5659)
			|| (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x5650)
			|| (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x56B0)
			) {
                Log.i(tag, "search correct device:"+mUsbDevice.getDeviceName()+", id:"+mUsbDevice.getDeviceId());
                ret.put(Integer.toString(mUsbDevice.getDeviceId()),mUsbDevice.getDeviceName());
            }
        }
        
        return ret;
	}
	
	/**
	 * Tears down in reverse order of open: it stops the read thread first so it no longer uses the
	 * connection, then releases the interface and closes the connection, then unregisters both
	 * receivers and quits their threads. Returns 0 whether or not the device was open.
	 */
	public int closeDeviceUSB() {
		mLock.lock();
    	if( !mInit ) {
			Log.d(tag,"usb device not open");
			mLock.unlock();
			return ( 0 );
    	}
		Log.d(tag,"closeDeviceUSB begin");
		
		if(mReadThread != null) {
			mReadThread.cancel();
			mReadThread = null;
		}
		
	    // Pauses 300 ms after releasing the interface and 500 ms after closing, with the lock
	    // still held, so a concurrent open or transfer also waits through these delays.
	    if(mUsbDeviceConnection != null) {
	    	mUsbDeviceConnection.releaseInterface(mInterface);
			try {
                                 Thread.sleep(300);
                            } catch (InterruptedException e) {
						e.printStackTrace();
                            }
	    	mUsbDeviceConnection.close();
			try {
                                 Thread.sleep(500);
                            } catch (InterruptedException e) {
						e.printStackTrace();
                            }
	    	mUsbDeviceConnection = null;
	    }

	    // Unregistering a receiver that is not registered throws IllegalArgumentException, which
	    // is logged and ignored so cleanup continues.
	    try {  
	    	mReceiverContext.unregisterReceiver(attachReceiver);  
	    } catch (IllegalArgumentException e) {  
	    	Log.d(tag,"Receiver not registered--3--");  
	    } catch (Exception e) {  
	    	Log.d(tag,"--unknown Exception catched--3--"); 
	    }
	    
	    if(mBroadcastThread != null) {
		    mBroadcastThread.quit();
		    mBroadcastThread = null;
	    }
	    else { 
	    	Log.d(tag,"broadcastThread=null--3--");
	    }
	    
	    try {  
	    	mReceiverContext.unregisterReceiver(mUsbReceiver);  
	    } catch (IllegalArgumentException e) {  
	    	Log.d(tag,"Receiver not registered--4--");  
	    } catch (Exception e) {  
	    	Log.d(tag,"--unknown Exception catched--4--"); 
	    }
	    
        if(mBroadcastUsbPermissionThread != null){
            mBroadcastUsbPermissionThread.quit();
		    mBroadcastUsbPermissionThread = null;
	    }
	    else { 
	    	Log.d(tag,"broadcastUsbPermissionThread=null--4--");
	    }

		// Resets all device state so a later openDeviceUSB starts from scratch and transfers fail
		// on mInit being false.
		mUsbManager = null;
	    mInterface  = null;
	    mOutEndpoint= null;
	    mInEndpoint = null;
	    mUsbDevice  = null;
	    mUsbDeviceConnection=null;
	    mInterfaceReady     =false;
	    mInit                =false;
		mReadThread          =null;
		
		Log.d(tag,"closeDeviceUSB end");
		mLock.unlock();
	    return( 0 );
	}
	
	/**
	 * Passes the arguments straight to UsbDeviceConnection.controlTransfer under the lock; returns
	 * -1 when not open, otherwise the platform's byte count or negative error.
	 */
	public int controlTransfer(int requestType, int request, int value, int index, byte[] data, int len,int timeout) {
		int ret = -1;

		mLock.lock();
		Log.d(tag,"controlTransfer begin!");
		if( !mInit ) {
			Log.d(tag,"usb device not open");
			ret = -1;
		}
		else {
			ret = mUsbDeviceConnection.controlTransfer(requestType,request,value,index,data,len,timeout);
			String logMsg = "controlTransfer ret:"+String.valueOf(ret);
			Log.d(tag,logMsg);
		}
		mLock.unlock();
		return ret;
	}
	
 	/**
 	 * Returns 0 if already open or on success, -4 if a receiver cannot be registered, -1 without a
 	 * UsbManager, -2 when no listed device is attached, and -3 when the interface was not ready
 	 * within the wait. Each failure path unregisters what it registered and quits the threads it
 	 * started before unlocking.
 	 */
 	public  int openDeviceUSB() {
		mLock.lock();
		if (mInit == true){
			Log.d(tag,"usb device has opened");
			mLock.unlock();
			return( 0 );
		}
		
		// Clears leftovers of an earlier failed attempt; the new ConditionVariable starts closed,
		// so the wait below blocks until InitThread opens it.
		mUsbManager        = null;
	    mInterface         = null;
	    mOutEndpoint       = null;
	    mInEndpoint        = null;
	    mUsbDevice         = null;
	    mUsbDeviceConnection=null;
	    mInterfaceReady    = false;
	    mInit              = false;
		mReadThread        = null;
		condition          = new ConditionVariable();
		mReceiverContext   = mContext;

	    // Drops any attach receiver left registered before registering it again; an
	    // IllegalArgumentException here just means none was registered.
	    try {  
	    	mContext.unregisterReceiver(attachReceiver);  
	    } catch (IllegalArgumentException e) {  
	    	Log.d(tag,"Receiver not registered--1--");  
	    } catch (Exception e) {  
	    	Log.d(tag,"--unknown Exception catched--1--"); 
	    }
	    
	    // Attach and detach broadcasts are delivered on this thread's looper, so attachReceiver,
	    // and any callback it invokes, run there rather than on the main thread.
	    mBroadcastThread = new HandlerThread("deviceUsbReceiver");  
	    mBroadcastThread.start();  
	    mBroadcastHandler = new Handler(mBroadcastThread.getLooper());  
	    IntentFilter filter = new IntentFilter();  
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);  
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);  
		try {  
		      mContext.registerReceiver(attachReceiver, filter, null, mBroadcastHandler);  
		} catch (IllegalStateException e) {  
		      e.printStackTrace();  
		      Log.e(tag,"IllegalStateException--1-1-");  
		      mBroadcastThread.quit();  
		      mBroadcastThread = null;  
		      mLock.unlock();
		      return -4;  
		} catch (Exception e) {  
		      e.printStackTrace();  
		      Log.e(tag,"registerReceiver-unknow Exception catched--1--");  
		      mBroadcastThread.quit();  
		      mBroadcastThread = null;  
		      mLock.unlock();
		      return -4;  
		}  	    
	    
        mUsbManager = ((UsbManager)(mContext.getSystemService(Context.USB_SERVICE)));
        if(mUsbManager == null) {
        	 try {  
                 mContext.unregisterReceiver(attachReceiver);  
             } catch (IllegalArgumentException e) {  
            	 Log.d(tag,"Receiver not registered--3--");  
             } catch (Exception e) {  
            	 Log.d(tag,"--unknown Exception catched--3--");  
             }  
             if(mBroadcastThread != null){  
                 mBroadcastThread.quit();  
                 mBroadcastThread = null;  
             }  
        	 else { 
        		 Log.d(tag,"broadcastThread=null--3--");
        	 }
        	 mLock.unlock();
             return( -1 );
        }
        Log.d(tag,"UsbManager:"+String.valueOf(mUsbManager.toString()));
        
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        
        Log.d(tag, "device counts:" + deviceList.size());
        
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // This local variable shadows the field; only the first matching device is copied into
        // this.mUsbDevice, and the loop stops there.
        UsbDevice mUsbDevice = null;
        while(deviceIterator.hasNext()){
            mUsbDevice = deviceIterator.next();
            Log.d(tag, "usb info:"+mUsbDevice.getDeviceId()+";"+Integer.toHexString(mUsbDevice.getVendorId())+";"+Integer.toHexString(mUsbDevice.getProductId())+";"+mUsbDevice.getDeviceClass()+";"+mUsbDevice.getDeviceSubclass()+";"+mUsbDevice.getDeviceProtocol());

            if((mUsbDevice.getVendorId() == 0x0525 && mUsbDevice.getProductId() == 0xA4A7)
            || (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x5659)
            || (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x5650)
            || (mUsbDevice.getVendorId() == 0x26f1 && mUsbDevice.getProductId() == 0x56B0)
            ) {
                mVendorId = mUsbDevice.getVendorId();
                mProductId = mUsbDevice.getProductId();
                this.mUsbDevice = mUsbDevice;
                Log.d(tag, "find correct device:"+this.mUsbDevice);
                break;
            }
        }
        
        if(this.mUsbDevice == null) {
            Log.d(tag, "not find correct device");
            
            try {  
                 mContext.unregisterReceiver(attachReceiver);  
            } catch (IllegalArgumentException e) {  
            	 Log.d(tag,"Receiver not registered--4--");  
            } catch (Exception e) {  
            	 Log.d(tag,"--unknown Exception catched--4--");  
            }  
        
            if(mBroadcastThread != null) {
                mBroadcastThread.quit();
                mBroadcastThread = null;
            }
            else { 
		   		Log.d(tag,"broadcastThread=null--4--");
	        }
            mLock.unlock();
            return( -2 );
        }

	    // Same clean-up-before-register step as above, this time for the permission receiver.
	    try {  
	    	mContext.unregisterReceiver(mUsbReceiver);  
	    } catch (IllegalArgumentException e) {  
	    	Log.d(tag,"Receiver not registered--2--");  
	    } catch (Exception e) {  
	    	Log.d(tag,"--unknown Exception catched--2--"); 
	    }
	    
        mBroadcastUsbPermissionThread =new HandlerThread("deviceUsbPermissionReceiver");
        mBroadcastUsbPermissionThread.start();
        mBroadcastUsbPermissionHandler = new Handler(mBroadcastUsbPermissionThread.getLooper());
        // The permission result comes back as a broadcast with this action, which mUsbReceiver
        // handles on its own HandlerThread.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);  
        IntentFilter filterPermission = new IntentFilter(ACTION_USB_PERMISSION);  
		try {  
		      mContext.registerReceiver(mUsbReceiver, filterPermission, null, mBroadcastUsbPermissionHandler);  
		} catch (IllegalStateException e) {  
		      e.printStackTrace();  
		      Log.e(tag,"IllegalStateException--2-1-");  
	          mBroadcastUsbPermissionThread.quit();  
	          mBroadcastUsbPermissionThread = null;  

		      try {  
		    	     mContext.unregisterReceiver(attachReceiver);  
		      } catch (IllegalArgumentException e1) {  
		    	     Log.d(tag,"Receiver not registered--5--");  
		      } catch (Exception e1) {  
		    	     Log.d(tag,"--unknown Exception catched--5--");  
		      }  
	          
		      if(mBroadcastThread != null) {
		    	  	mBroadcastThread.quit();
		    	  	mBroadcastThread = null;
		      }
		      else { 
		   		Log.d(tag,"broadcastThread=null--5--");
		      }
		      
		      mLock.unlock();
		      return -4;
		      
		} catch (Exception e) {  
		      e.printStackTrace();  
		      Log.e(tag,"registerReceiver-unknow Exception catched--2--");  
	          mBroadcastUsbPermissionThread.quit();  
	          mBroadcastUsbPermissionThread = null;  
	          
		      try {  
		    	     mContext.unregisterReceiver(attachReceiver);  
		      } catch (IllegalArgumentException e1) {  
		    	     Log.d(tag,"Receiver not registered--6--");  
		      } catch (Exception e1) {  
		    	     Log.d(tag,"--unknown Exception catched--6--");  
		      }  
	          
		      if(mBroadcastThread != null) {
		    	  	mBroadcastThread.quit();
		    	  	mBroadcastThread = null;
		      }
		      else { 
		   		Log.d(tag,"broadcastThread=null--6--");
		      }
		      
		      mLock.unlock();
		      return -4;
		}  
        
        // If permission is already held, InitThread starts at once; otherwise the system asks the
        // user, and mUsbReceiver starts InitThread only if the grant arrives.
        if( mUsbManager.hasPermission(this.mUsbDevice) ) {
   		    Log.d(tag,"hasPermission");
         	InitThread thread = new InitThread();
			thread.start();
        }
        else{
        	Log.d(tag,"not hasPermission");
        	 mUsbManager.requestPermission(this.mUsbDevice, mPermissionIntent);  
        }

        // wait for InitThread, started here or by the permission receiver
        condition.block(30000);
        // Closing resets the condition. If permission is denied or never answered, nothing opens
        // it, so open waits the full 30000 ms and then returns -3 because mInterfaceReady is still
        // false.
        condition.close();

        // The read thread is built from the claimed connection and the IN endpoint and is handed
        // to the parser thread, so setParserThread must have been called before opening.
        if( mInterfaceReady ) {
	        mInit = true;
	        mReadThread = new ReadThread(mUsbDeviceConnection,mInEndpoint,mParserThread);
	        mParserThread.setReadThread(mReadThread);
	        mReadThread.start();

			// Waits 100 ms after starting the read thread before releasing the lock and returning.
			try {
                                 Thread.sleep(100);
                            } catch (InterruptedException e) {
						e.printStackTrace();
                            }
			mLock.unlock();
			Log.d(tag,"open successful");
       		return( 0 );
        }
        else
        {
		// The interface is not ready: this undoes both receivers and their threads, leaves mInit
		// false, and falls through to return -3.
		try {  
              mContext.unregisterReceiver(attachReceiver);  
	    } catch (IllegalArgumentException e1) {  
	    	 Log.d(tag,"Receiver not registered--3--");  
	    } catch (Exception e1) {  
	    	 Log.d(tag,"--unknown Exception catched--3--");  
	    }  
	          
	    if(mBroadcastThread != null) {  
	    	 mBroadcastThread.quit();  
	    	 mBroadcastThread = null;  
	    }  
	    else { 
	    	Log.d(tag,"broadcastThread=null--3--");
	    }
	      
	    try {  
              mContext.unregisterReceiver(mUsbReceiver);  
	    } catch (IllegalArgumentException e1) {  
	    	 Log.d(tag,"Receiver not registered--4--");  
	    } catch (Exception e1) {  
	    	 Log.d(tag,"--unknown Exception catched--4--");  
	    }
	          
	    if(mBroadcastUsbPermissionThread != null) {  
	    	 mBroadcastUsbPermissionThread.quit();  
	    	 mBroadcastUsbPermissionThread = null;  
	    }  
	    else { 
	    	Log.d(tag,"broadcastUsbPermissionThread=null--4--");
	    }
	          
        }
	
		Log.d(tag,"open failed");
		mLock.unlock();
		return( -3 );
	}
	
 	/**
 	 * Opens the device, then sends two class requests on the control endpoint. The lock is
 	 * released before openDeviceUSB because that method takes it itself, and each controlTransfer
 	 * locks separately. Returns the open error unchanged, returns -10 after closing the device if
 	 * either request fails, and otherwise returns 0.
 	 */
 	public int openDeviceUSB_cdcAcm() {
		mLock.lock();
		if (mInit == true){
			Log.d(tag,"usb device has opened");
			mLock.unlock();
			return( 0 );
		}
	    
	    mLock.unlock();
		int ret = 0;
		
	    if((ret = openDeviceUSB()) != 0) {
		 	Log.d(tag,"openDeviceUSB failed,ret="+ret);
			return ret;
	    }

		try {
                                 Thread.sleep(100);
                            } catch (InterruptedException e) {
						e.printStackTrace();
                            }

	    // CDC SET_CONTROL_LINE_STATE
	    {
	    	// 0x21 is a host-to-device class request to interface 0. With wValue 0 both DTR and
	    	// RTS are cleared, and length 0 means there is no data stage, so this buffer's
	    	// contents are never sent.
	    	byte[] data = new byte[100];
	    	if((ret = controlTransfer(0x21,0x22,0x0000,0x0000,data,0,3000)) < 0) {
			 	Log.d(tag,"SetControlLineState ret="+ret);
		 		Log.d(tag,"cdcAcm_SetControlLineState failed,ret="+ret);
				closeDeviceUSB();
				return -10;
		    }
	    }
		Log.d(tag,"SetControlLineState ret="+ret);
			try {
                                 Thread.sleep(100);
                            } catch (InterruptedException e) {
						e.printStackTrace();
                            }

	    // CDC SET_LINE_CODING: 9600 baud, 1 stop bit, no parity, 8 data bits
	    {
	    	// The seven bytes follow the CDC line coding layout: a 4-byte little-endian rate, then
	    	// stop bits, parity and data bits, and all seven are sent.
	    	byte[] data = new byte[]{(byte) 0x80,0x25,0x00,0x00,0x00,0x00,0x08}; 
	    	if((ret = controlTransfer(0x21,0x20,0x0000,0x0000,data,7,3000)) < 0) {
			 	Log.d(tag,"SetControlLineState ret="+ ret);
		 		Log.d(tag,"cdcAcm_SetLineCoding failed--2,ret="+ret);
				closeDeviceUSB();
				return -10;
		    }
	    }
		Log.d(tag,"SetControlLineState ret="+ ret);
	    return( 0 );
 	}
    
	/**
	 * Fills the buffer with up to bufLen bytes in chunks no larger than the IN packet size. For
	 * example, with a 64-byte packet and bufLen 150 it asks for 64, 64, then 22 bytes, returning
	 * 150 if all arrive. If a receive fails after some data has arrived, it returns the partial
	 * count; if the first receive fails, it returns -3. Returns -1 when not open and -2 when the
	 * buffer is null or shorter than bufLen.
	 */
	public  int readDevice_sync( byte [] buffer, int bufLen, int timeout) {
		mLock.lock();
		if(!mInit) {
			Log.d(tag,"readDeviceusb-device not open");
			mLock.unlock();
    		return(-1);
    	}
    	
    	if( buffer==null || buffer.length<bufLen )
    	{
			Log.d(tag,"readDeviceusb-ArrayOfByte==null||ArrayOfByte.length<len");
			mLock.unlock();
			return( -2 );
    	}
    	
		byte[] recvData = null;
		int realLen = 0;
		int offset = 0;
		int tmpLen = 0;

    	while(bufLen != 0) {
			if(bufLen > mInEndpointMaxPacketSize) {
				tmpLen = mInEndpointMaxPacketSize;
			}
			else {
				tmpLen = bufLen;
			}
			recvData = receiveData(tmpLen,timeout);
			if(recvData == null) {
				if(realLen > 0) {
					break;
				}
				else{
					Log.d(tag,"readDeviceusb-recvData failed,return");
					mLock.unlock();
					return(-3);
				}
			}
			// An empty transfer is retried once with the same size and timeout; a failure on the
			// retry is handled like a failure on the first try.
			if(recvData.length == 0) {
				Log.d(tag,"recv len=0, recv again");
				recvData = receiveData(tmpLen,timeout);
			}

			if(recvData == null) {
				if(realLen > 0) {
					break;
				}
				Log.d(tag,"readDeviceusb-recvData failed,return");
				mLock.unlock();
				return(-3);
			}
						
	    	// Each chunk is copied at the running offset, and a short chunk just leaves more for
	    	// the next pass: with bufLen 150, receiving 20 of 64 bytes leaves bufLen at 130.
	    	realLen += recvData.length;
			for(int i=0; i<recvData.length; i++) {
				buffer[offset+i] = recvData[i];
			}

			bufLen -= recvData.length;
			offset += recvData.length;

			if(bufLen<=0) {
				bufLen=0;
			}
		}

		mLock.unlock();
		return( realLen );
    }
    
	/**
	 * Sends bufLen bytes as one bulk transfer on the OUT endpoint, not split by packet size.
	 * Returns the platform's result, -1 when not open, or -2 for a null or short buffer.
	 */
	public  int writeDevice_sync( byte [] buffer, int bufLen,int timeout) {
		mLock.lock();
		int ret = -1;
		
		if( !mInit ) {
			Log.d(tag,"writeDevice-usb device not open");
			ret = -1;
		}
		else {
			if( buffer==null || buffer.length<bufLen ) {
				Log.d(tag,"writeDevice-ArrayOfByte==null||ArrayOfByte.length<len");
				mLock.unlock();
				return( -2 );
			}
			
			ret = sendData(buffer,bufLen,timeout);
		}
		
		mLock.unlock();
		return ret;
	}
    
	/**
	 * A null callback is ignored, so the previous callback stays in place and cannot be cleared
	 * through this method.
	 */
	public void setCallback(UsbCallback callback) {
		if(callback != null){
			mUsbcallback = callback;
		}
	}
	
	/**
	 * Must be set before openDeviceUSB succeeds, since open links the new ReadThread to this
	 * parser thread.
	 */
	public void setParserThread(ParserThread parserThread) {
		Log.d(tag,"setParserThread");
		mParserThread = parserThread;
	}
	
    /**
     * Runs interface setup off the opening thread and opens the condition at the end in both
     * outcomes, so the waiting openDeviceUSB wakes on success and on failure.
     */
    final class InitThread extends Thread {
		@Override
		public void run() {
			super.run();
			int ret = -1;
			if((ret = initInterfaceAndEndpoint(usbDeviceDriver.this,mUsbDevice)) != 0){
				Log.d(tag,"initInterfaceAndEndpoint failed,ret="+ret);
		        mInterfaceReady = false;
			}
			else {
		        mInterfaceReady = true;
			}
			condition.open();
		}
    }
	
	/**
	 * Picks an interface, opens the device and claims the interface with force set, then records
	 * the connection and endpoints in the driver. Returns 0 on success, -1 without a device, -2
	 * when the device has no interfaces, -4 when openDevice fails, and -3 when claiming fails, in
	 * which case the just-opened connection is closed. The connection is stored in the driver only
	 * after the claim succeeds.
	 */
	private static int initInterfaceAndEndpoint(usbDeviceDriver mldd,UsbDevice usbDevice) {
		UsbDeviceConnection mUsbDeviceConnection = null;

		if( usbDevice == null )
		{
			Log.d(tag,"initInterfaceAndEndpoint--usbDevice==null");
			return( -1 );
		}
		
		Log.d(tag,"InterfaceCount:"+usbDevice.getInterfaceCount());
		// Each interface overwrites mInterface, so the last one is used, except for the
		// 0x26f1/0x56b0 pair, where the loop stops at interface 0.
		for(int i = 0; i < usbDevice.getInterfaceCount(); i++) {
        	UsbInterface usbInterface = usbDevice.getInterface(i);
        	Log.d(tag,"interface:"+i+",EndpointCount:"+usbInterface.getEndpointCount()+",Interface:"+usbInterface.toString());
        	mldd.mInterface = usbInterface;
           	if((mldd.mVendorId == 0x26f1 && mldd.mProductId == 0x56b0) && i==0) {
        		Log.d(tag,"find rp cdc interface");
        		break;
           	}
        }
		if(mldd.mInterface != null) {
   			mUsbDeviceConnection 	= mldd.mUsbManager.openDevice(usbDevice);
			if( mUsbDeviceConnection == null ) {
		   		Log.d(tag,"mUsbManager.openDevice failed");	
		     	return( -4 );
			}
			if(mUsbDeviceConnection.claimInterface(mldd.mInterface, true)) {
		   		Log.d(tag,"find interface");
				mldd.mUsbDeviceConnection = mUsbDeviceConnection;
	    		mldd.findEndpoints(mldd.mInterface);
       		}
			else{
				mUsbDeviceConnection.close();
		   		return( -3 );
			}
		}
		else {
      		Log.d(tag,"not find interface");
			return( -2 );
		}
		return( 0 );
	}

	/**
	 * Scans every endpoint; if a direction has several, the last IN and the last OUT win, along
	 * with their max packet sizes. A direction with no endpoint keeps whatever endpoint and size
	 * it had before.
	 */
	private void findEndpoints(UsbInterface inf)
	{
		int count = inf.getEndpointCount();
		for(int i = 0; i < count; i++) {
			if(inf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				mInEndpoint = inf.getEndpoint(i);
				mInEndpointMaxPacketSize = mInEndpoint.getMaxPacketSize();
				Log.d(tag,"find inEndpoint="+mInEndpoint+"index="+i);
				Log.d(tag,"mInEndpointMaxPacketSize="+mInEndpointMaxPacketSize);
			}
			else if(inf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
				mOutEndpoint = inf.getEndpoint(i);
				mOutEndpointMaxPacketSize = mOutEndpoint.getMaxPacketSize();
				Log.d(tag,"find outEndpoint="+mOutEndpoint+"index="+i);
				Log.d(tag,"mOutEndpointMaxPacketSize="+mOutEndpointMaxPacketSize);
			}
		}
	}

	/**
	 * Handles the permission result for the device chosen by openDeviceUSB. Broadcasts for any
	 * other device, or with no device, are ignored; a grant starts InitThread; a denial only logs,
	 * which leaves openDeviceUSB to time out.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(tag,"receive UsbPermission broadcast,action="+action);
              
            if (ACTION_USB_PERMISSION.equals(action)) {  
            	synchronized(this)
                {  
                	UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                	if(usbDevice != null)
                	{
                		if(!mUsbDevice.equals(usbDevice)) {
                			Log.d(tag,"mUsbDevice not equal  usbDevice, return");
                			return;
                		}
                		if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {  
                			Log.d(tag,"PERMISSION_GRANTED");
                            if(usbDevice != null) {  
                            	InitThread thread = new InitThread();
    							thread.start();
                            }  
                        } else {  
                        	Log.d(tag,"permission denied for device " + usbDevice);  
                        }
                	}
                	else
                	{
                		Log.d(tag,"usbDevice == null, return");
                		return;
                	}
                }  
            }  
        	
        }
    };
	
	/**
	 * Reads into a 4096-byte scratch array and returns a copy trimmed to the lesser of the
	 * transferred count and recvLen; for example, recvLen 64 with 20 bytes received gives a
	 * 20-byte array. A negative result from the platform becomes null. It does not take the lock,
	 * because readDevice_sync already holds it.
	 */
	private byte[] receiveData(int recvLen, int timeout) {
		Log.d(tag,"recvData-begin");
    	if(!mInit) {
			Log.d(tag,"recvData-usb device not open");
			return null;
		}
		
		int ret = -1;
		byte[] ArrayOfByte = new byte[4096];
		ret = mUsbDeviceConnection.bulkTransfer(mInEndpoint, ArrayOfByte, recvLen, timeout);
		String logMsg = "need recvLen="+recvLen+",recvData ret:"+String.valueOf(ret);
		Log.d(tag,logMsg);

		if(ret >= 0) {
			recvLen = ret>recvLen?recvLen:ret;
	    	byte[] data = new byte[recvLen];
			for(int i=0; i<recvLen; i++)
				data[i] = ArrayOfByte[i];
			return data;
		}
		else
			return null;
	}

	/**
	 * Called only from writeDevice_sync with the lock held; returns -1 when not open, otherwise
	 * bulkTransfer's byte count or negative error.
	 */
	private int sendData(byte[] data, int len, int timeout) {
		Log.d(tag,"sendData-begin");
    	if(!mInit) {
	   		Log.d(tag,"sendData-usb device not open");
			return -1;
		}
		
		int ret = -1;
		ret = mUsbDeviceConnection.bulkTransfer(mOutEndpoint, data, len, timeout);
		String logMsg = "sendData ret:"+String.valueOf(ret);
		Log.d(tag,logMsg);
		return ret;
	}
	
	/**
	 * Registered for the attach and detach of any USB device, not just the opened one. A detach
	 * reports error -10 through the callback but does not close the device, and an attach only
	 * logs.
	 */
	private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            Log.i(tag, "receive attach or detach broadcast");  
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {  
                Log.d(tag, "usb device attach");  
            }  
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {  
                Log.d(tag, "usb device detach");  
                if(mUsbcallback != null) {
                    mUsbcallback.onError(-10);
                }
            }  

        }  
     };  
     
}
