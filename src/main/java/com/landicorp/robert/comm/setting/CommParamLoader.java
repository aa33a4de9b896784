/*
 * Saves a parameter object to XML and loads it back, keyed by the name passed to the constructor
 * and by the current device. On save, buildXMLStream writes a params root, an element named
 * commName whose class attribute holds the object's runtime class, and a phone element carrying
 * Build attributes; saveParams then fills it with one child per XCP_get getter. On load,
 * parseXMLStream creates that class by reflection, finds a phone element whose model and
 * manufacturer match this device, and hands the parser to applyParams, which calls the matching
 * XCP_set setters. Errors are logged and turn into a null object or a false result instead of
 * being thrown.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;
import android.util.Xml;

import com.landicorp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CommParamLoader<T> {

	/**
	 * Device identity is read from android.os.Build once, when the loader is built; manufacturer
	 * and model are written on save and are the only values compared on load.
	 */
	private String manufacturer = Build.MANUFACTURER; 
    private String model = Build.MODEL; 
    private String commName = null;
    
    /**
     * These values are only written as attributes on the phone element when saving; parsing never
     * reads or checks them.
     */
    private String brand = Build.BRAND;  
    private String sdk = Build.VERSION.SDK; 
    private String bootloader = Build.BOOTLOADER;  
    private String device = Build.DEVICE;  
    private String hardware = Build.HARDWARE;  
    private String product = Build.PRODUCT;  
    private String buildId = Build.ID;  
    
    protected static final String TAG_PARAMS_STRING		= "params";						
	protected static final String TAG_PHONE_STRING 		= "phone";							
	protected static final String TAG_AUDIO_STRING 		= "audio";                          
	protected static final String ATTR_MANUFACTURER_STRING 				= "manufacturer";		
	protected static final String ATTR_MODEL_STRING 				= "model";              	
	protected static final String ATTR_ID_STRING 				= "id";              
	protected static final String ATTR_TYPE_STRING 				= "type";              
	protected static final String ATTR_CLASS_STRING 				= "class";              
	
	protected static final String ATTR_BRAND_STRING          	= "brand"; 
	protected static final String ATTR_SDK_STRING            	= "sdk"; 
	protected static final String ATTR_BOOTLOADER_STRING     	= "bootloader"; 
	protected static final String ATTR_DEVICE_STRING         	= "device"; 
	protected static final String ATTR_HARDWARE_STRING       	= "hardware"; 
	protected static final String ATTR_PRODUCT_STRING        	= "product"; 
	
	protected static final String VAL_UNKNOWN_STRING					= "unknown";     
	
	/**
	 * A getter and a setter are paired through the text after the prefix, which is also the child
	 * element name: XCP_getVolume is saved as a Volume element, which is loaded back through
	 * XCP_setVolume.
	 */
	protected static final String PREFIX_METHOD_GET_STRING 		= "XCP_get"; 
	protected static final String PREFIX_METHOD_SET_STRING 		= "XCP_set"; 
	
	
    /**
     * commName is also used as an XML element name on save and matched against tag names on load,
     * so it must be non-null and a valid XML name.
     */
    public CommParamLoader(String commName) {
		super();
		this.commName = commName;
		if (this.commName == null) {
        	StringBuilder sb = new StringBuilder();
        	sb.append("CommParamLoader : Invalid Arguments,commName = ");
        	sb.append(this.commName);
        	throw new IllegalArgumentException(sb.toString());
        }
	}


	/**
	 * Returns null for a null name or a file that cannot be opened; otherwise the result comes
	 * from parseXMLStream, matched against this device's manufacturer and model.
	 */
	public T LoadFromFileSystem(String filename) {
    	T param = null;

        do {
            if (null == filename) { break; }
            File file = new File(filename);

            InputStream is = null;
            try {
                is = new FileInputStream(file);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();

                break;
            }

            if (null != is)
            {
                // The stream is closed after parsing whatever the parse result is; a close failure
                // is only printed and does not change the returned object.
                param = parseXMLStream(is, manufacturer, model);
                try {
                	is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return param;
    }

	@SuppressWarnings("unchecked")
	public T LoadFromResource(String filename) {
    	T param = null;

        do {
            if (null == filename) { break; }

            // The resource is looked up through the class loader of CommParamLoader, so a name
            // that is not on that class path gives a null stream and a null result.
            InputStream is = CommParamLoader.class.getClassLoader().getResourceAsStream(filename);

            if (null != is)
            {
            	param = parseXMLStream(is, manufacturer, model);
                try {
                	is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return param;
    }
    
	/**
	 * FileOutputStream replaces any existing content, so if building fails partway the file keeps
	 * whatever was written before the failure and false is returned.
	 */
	public boolean SaveToFileSystem(String filename, T param) {
    	boolean result = false;

        do {
            if (null == filename) { break; }
            File file = new File(filename);

            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                break;
            }

            if (null != os) {
                result = buildXMLStream(os, param, manufacturer, model);

                try {
                	os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return result;
    }

	
	
    /**
     * Only IllegalArgumentException, IllegalStateException and IOException from the serializer are
     * caught here; each is logged and leaves the result false.
     */
    protected boolean buildXMLStream(OutputStream os, T param, String manufacturer, String model) {
    	boolean result = false; 

    	XmlSerializer serializer = Xml.newSerializer(); 
        try {
            serializer.setOutput(os, "UTF-8");
            // The document is declared UTF-8 and standalone, matching the encoding parseXMLStream
            // passes to the parser.
            serializer.startDocument("UTF-8", true);

            serializer.startTag(null, TAG_PARAMS_STRING);
            serializer.startTag(null, commName);
            // The concrete runtime class is recorded so parseXMLStream can re-create the same type
            // with Class.forName and newInstance, which needs an accessible no-argument
            // constructor.
            serializer.attribute(null, ATTR_CLASS_STRING, param.getClass().getName());
            {
            	serializer.startTag(null, TAG_PHONE_STRING);
            	serializer.attribute(null, ATTR_MANUFACTURER_STRING,     manufacturer);
            	serializer.attribute(null, ATTR_MODEL_STRING,     		 model);
            	
            	serializer.attribute(null, ATTR_BRAND_STRING,           brand);
            	serializer.attribute(null, ATTR_BOOTLOADER_STRING,      bootloader);
            	serializer.attribute(null, ATTR_DEVICE_STRING,          device);
            	serializer.attribute(null, ATTR_HARDWARE_STRING,        hardware);
            	serializer.attribute(null, ATTR_ID_STRING,        		buildId);
            	serializer.attribute(null, ATTR_PRODUCT_STRING,         product);
            	serializer.attribute(null, ATTR_SDK_STRING,             sdk);
            	            	
            	// The boolean from saveParams is not checked, so a getter failure still ends the
            	// document and returns true with only the elements written so far.
            	saveParams(serializer, param);
            	
            	serializer.endTag(null, TAG_PHONE_STRING);
            }
            serializer.endTag(null, commName);
            serializer.endTag(null, TAG_PARAMS_STRING);
            serializer.endDocument();
            serializer.flush();

            result = true;
        }
        catch (IllegalArgumentException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"buildXMLStream : IllegalArgumentException "+e.getMessage());
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"buildXMLStream : IllegalStateException " + e.getMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"buildXMLStream : IOException " + e.getMessage());
		}

        return result;
    }

    @SuppressWarnings("unchecked")
	protected T parseXMLStream(InputStream is, String manufacturer, String model) {
    	T param = null;
        XmlPullParser parser = Xml.newPullParser(); 
        try {
            parser.setInput(is, "utf-8");
            int eventType = parser.getEventType();
            while(true) {
                switch (eventType)
                {
                case XmlPullParser.START_TAG:
                {
                    String tag = parser.getName();
                    do {
                        // Only this section's class is used; sections for other names are skipped
                        // because their tags match neither branch.
                        if (tag.equals(commName)) {
                        	String className = parser.getAttributeValue(null, ATTR_CLASS_STRING);

                    		try {
                    			param = (T)Class.forName(className).newInstance();
                    		} catch (Exception e) {
                    			e.printStackTrace();
                    			Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
                    					"parseXMLStream : Class.forName("+className+") Exception = "+e.getMessage());
                    			
                    			// A missing or null class attribute, an unknown class, or a failed
                    			// constructor all end the parse with null.
                    			return null;
                    		}
                    		break;
                        }
                        // A phone element seen before any commName start tag reaches applyParams
                        // with a null object, which applies nothing, and null is returned.
                        if (tag.equals(TAG_PHONE_STRING)) {
                            boolean acceptable = false;
                            do {
                                String currentManufacturer = parser.getAttributeValue(null, ATTR_MANUFACTURER_STRING);

                                // The model check is case-insensitive and rejects a phone element
                                // without a model attribute. Example: device model "ABC-1" matches
                                // model="abc-1" but not a missing attribute.
                                if (!model.equalsIgnoreCase(parser.getAttributeValue(null, ATTR_MODEL_STRING))) { break; }

                                // The manufacturer is compared only when both the attribute and
                                // the device value exist, so a phone element without a
                                // manufacturer attribute accepts any manufacturer.
                                if (null != currentManufacturer && null != manufacturer) {
                                	if (!currentManufacturer.equalsIgnoreCase(manufacturer))
                                	{
                                		break;
                                	}
                                }
                                	

                                acceptable = true;
                            } while (false);

                            if (acceptable) {
                                // applyParams needs the parser still positioned on this phone
                                // start tag, which is why it is called before the next event is
                                // read.
                                applyParams(parser, param);
                                return param;
                            }
                        }
                    } while (false);

                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    String tag = parser.getName();
                    if (tag.equals(commName)) {
                        // The section closed without a matching phone element, so null is returned
                        // even if later sections reuse the same name.
                        return null;
                    }

                    break;
                }
                default: {
                    break;
                }
                }

                eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) { return null; }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"parseXMLStream XmlPullParserException : "+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"parseXMLStream IOException : "+e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"parseXMLStream exception : "+e.getMessage());
        }

        return null;
    }

    /**
     * Reads the children of the phone element the parser is on, calling one setter per child until
     * that phone element closes or the document ends. Nothing happens if the object or parser is
     * null or the parser is not on a phone start tag.
     */
    private static void applyParams(XmlPullParser parser, Object param) throws XmlPullParserException, IOException {
        do {
            if (null == param) { break; }
            if (null == parser) { break; }

            if (XmlPullParser.START_TAG != parser.getEventType()) { break; }
            String phoneTag = parser.getName();
            do {
                if (null == phoneTag) { break; }
                if (!phoneTag.equals(TAG_PHONE_STRING)) { break; }

                while (true) {
                    int eventType = parser.next();

                    switch (eventType)
                    {
                    case XmlPullParser.START_TAG: {
                        {
                            String name = parser.getName();
                            String type = parser.getAttributeValue(null, ATTR_TYPE_STRING);
                            // nextText leaves the parser on the child's end tag; a child holding
                            // nested elements makes it throw XmlPullParserException outside the
                            // try below, and the whole load then returns null.
                            String value = parser.nextText();
                            try {
                                
                                // Example: a Volume child with type int and text 12 is parsed to
                                // 12 and passed to XCP_setVolume(int). An absent or other type
                                // attribute is skipped without a log entry.
                                if("int".equals(type)){
                                	Integer i = Integer.parseInt(value);
                                	
                                	Method method = param.getClass().getMethod(PREFIX_METHOD_SET_STRING+name, new Class[]{int.class});
                                	method.invoke(param, new Object[]{i});
                                }else if("short".equals(type)){
                                	Short s = Short.parseShort(value);
                                	
                                	Method method = param.getClass().getMethod(PREFIX_METHOD_SET_STRING+name, new Class[]{short.class});
                                	method.invoke(param, new Object[]{s});
                                }else if("float".equals(type)){
                                	Float f = Float.parseFloat(value);
                                	
                                	Method method = param.getClass().getMethod(PREFIX_METHOD_SET_STRING+name, new Class[]{float.class});
                                	method.invoke(param, new Object[]{f});
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
                    					"setParams exception:"+e.getMessage());
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        {
                            String name = parser.getName();
                            // Only the closing phone tag stops reading; closing tags of the
                            // children are passed over.
                            if (name.equals(TAG_PHONE_STRING)) {
                                return;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT: {
                        return;
                    }
                    default: {
                        break;
                    }
                    }
                }
            } while (false);
        } while (false);
    }

    
    // Writes every primitive no-arg XCP_get* getter as an element typed int, short or float.
    private static boolean saveParams(XmlSerializer serializer, Object param) {
    	boolean result = true;
    	try {
	    	Method[] methods = param.getClass().getMethods();
	    	for(Method method:methods){
				String mn = method.getName();
				// Names must be longer than the seven-character prefix and the methods must take
				// no arguments; getMethods also returns inherited public methods, in no fixed
				// order.
				if(mn.length() > 7 && method.getParameterTypes().length == 0){
					if(method.getReturnType().isPrimitive() && mn.substring(0, 7).equals(PREFIX_METHOD_GET_STRING)){
						Class cls = method.getReturnType();
						String pn = method.getName().substring(7);
						if( cls == Integer.TYPE ){
							serializer.startTag(null, pn);
							serializer.attribute( null, ATTR_TYPE_STRING, "int" );
								serializer.text(""+method.invoke(param));
							serializer.endTag(null, pn);
						}else if( cls == Short.TYPE ){
							serializer.startTag(null, pn);
							serializer.attribute( null, ATTR_TYPE_STRING, "short" );
								serializer.text(""+method.invoke(param));
							serializer.endTag(null, pn);
						}else if( cls == Float.TYPE ){
							serializer.startTag(null, pn);
							serializer.attribute( null, ATTR_TYPE_STRING, "float" );
								serializer.text(""+method.invoke(param));
							serializer.endTag(null, pn);
						}else{
							Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
									"saveParams method return type unknow :" + cls);
						}
					}
				}
	    	}
    	} catch (Exception e) {
            e.printStackTrace();
            Logger.shareInstance().writeLog("I-CommParamLoader.txt", 
					"saveParams exception:"+e.getMessage());
            
            // Any failure while writing or invoking a getter stops the loop, so the remaining
            // getters are not written.
            result  = false;
        }
    	
    	return result;

    }
}
