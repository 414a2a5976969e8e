/*
 * Walks a Safari web archive property list and turns each complete resource into an image, HTML
 * content or stylesheet entry in a SafariWebArchStorage. readDictionary and readArray recurse
 * through containers and pass each leaf to storeValue with its nearest key. storeValue records the
 * leaf in the last-resource fields, then runs the image, HTML and CSS checks in that order, and
 * the first check whose fields are complete adds an entry and clears them. These fields persist on
 * the instance across calls.
 */
package com.evnotra.qaplatform.safari;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.nio.charset.Charset;

public class SafariWebArchParser {
	private static String TAG = SafariWebArchParser.class.getSimpleName();

	private static String imageJpegMimeType = "image/jpeg";
	private static String imagePngMimeType = "image/png";
	private static String imageGifMimeType = "image/gif";
	private static String textHtmlMimeType = "text/html";
	private static String applicationXhtmlXmlMimeType = "application/xhtml+xml";
	private static String textCssMimeType = "text/css";
	
	
	/**
	 * Fields of the resource being assembled; each holds the latest value seen for its key until a
	 * check emits a resource or clearChaches resets them.
	 */
	private String lastWebResourceMIMEType;
	private String lastWebResourceURL;
	private NSData lastWebResourceData;
	private NSData lastWebResourceResponse;
	private String lastWebResourceTextEncodingName;
	
	protected Context mContext;

	public SafariWebArchParser(Context context) {
		mContext = context;
	}
		
	/**
	 * Returns the storage even when parsing fails partway, keeping the entries added before the
	 * exception. A root that is not a dictionary fails the cast and yields an empty storage.
	 */
	public SafariWebArchStorage parse(byte[] bytes) {
		SafariWebArchStorage safariStorage = new SafariWebArchStorage();
		
		try {
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(bytes);  
			
			readDictionary(rootDict, "root", safariStorage);
			
		} catch (Exception ex) {
			
			ex.printStackTrace();

		}
		
		return safariStorage;
	}
	
	/**
	 * Unlike the byte-array overload, any exception discards partial results and returns null.
	 */
	public SafariWebArchStorage parse(InputStream inputStream) {
		SafariWebArchStorage safariStorage = new SafariWebArchStorage();
		
		try {
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(inputStream);  
			
			readDictionary(rootDict, "root", safariStorage);
			
		} catch (Exception ex) {
			safariStorage = null;
			ex.printStackTrace();
		}
		
		return safariStorage;
	}
	
	private void readDictionary(NSDictionary dict, String parentDictKey, SafariWebArchStorage storage) {
		
		for (String key :dict.allKeys()) {
			
			Log.d(TAG, parentDictKey + "['"+key+"']: \n");
			
			// Clearing before descending keeps leftover main-resource fields from combining with
			// the first subresource's values.
			if (TextUtils.equals(KnownDataTypes.WebSubresources.toString(), key)) {
				clearChaches();
			}
			
			NSObject o =  dict.objectForKey(key);
			if (o.getClass().equals(NSDictionary.class)) {
				readDictionary((NSDictionary)o, key, storage);
			} else if (o.getClass().equals(NSArray.class)) {
				readArray((NSArray)o, key, storage);
			} else {
				storeValue(o, key, storage);
			}			
		}
		
	}
	
	private void readArray(NSArray arr, String parentArrKey, SafariWebArchStorage storage){
		
		NSObject[] o = arr.getArray();		
		for (int i=0; i<o.length; i++) {
			String log = parentArrKey + "["+i+"]: \n";
			Log.d(TAG, log);
			
			
			// Elements take the array's key as their parent key. A leaf directly in the array is
			// stored under it, while a dictionary's own keys name its leaves.
			if (o[i].getClass().equals(NSDictionary.class)) {
				readDictionary((NSDictionary)o[i], parentArrKey, storage);
			} else if (o[i].getClass().equals(NSArray.class)) {
				readArray((NSArray)o[i], parentArrKey, storage);
			} else {
				storeValue(o[i], parentArrKey, storage);
			}		
			
			// Clearing after every WebSubresources element drops fields a subresource left
			// incomplete, so they never mix with the next one.
			if (TextUtils.equals(KnownDataTypes.WebSubresources.toString(), parentArrKey)) {
				clearChaches();
			}
		}
	}
	
	private void storeValue(NSObject o, String parentKey, SafariWebArchStorage storage){
		
		NSData data = null;
		String string = null;
		
		// Numbers are only logged; only strings and data can reach the fields below.
		if (o.getClass().equals(NSNumber.class)) {
			NSNumber n = (NSNumber) o;
			switch(n.type()) {
			case NSNumber.BOOLEAN:
				Log.d(TAG, ""+n.boolValue());
				break;
			case NSNumber.INTEGER:
				Log.d(TAG, ""+n.longValue());
				break;
			case NSNumber.REAL:
				Log.d(TAG, ""+n.doubleValue());
				break;
			default:
				break;
			}
			
		} else if (o.getClass().equals(NSString.class)) {
			NSString str = (NSString) o;
			string = str.toString();
			Log.d(TAG, string);
		} else if (o.getClass().equals(NSData.class)) {
			data = (NSData) o;
			Log.d(TAG, new String(data.bytes()));
		}
		
		// valueOf throws IllegalArgumentException for any key that is not a KnownDataTypes
		// constant. That exception escapes to the parse method's catch and ends the walk.
		KnownDataTypes typeKey = KnownDataTypes.valueOf(parentKey);		
		switch(typeKey){
		case WebResourceMIMEType:	
			if (string != null)
				lastWebResourceMIMEType = string;
			break;
		case WebResourceURL:
			if (string != null)
				lastWebResourceURL = string;
			break;			
		case WebResourceResponse:
			if (data != null)
				lastWebResourceResponse = data;
			break;			
		case WebResourceData:
			if (data != null)
				lastWebResourceData = data;
			break;
		case WebResourceTextEncodingName:
			if (string != null)
				lastWebResourceTextEncodingName =  string;
			break;
		default:
			break;
		}

		
		// Check whether a complete resource has been collected
		if(!checkForImageConsistence(storage)) {
			// The order decides overlapping cases: a resource that passes the image check is never
			// tested as HTML or CSS, and the CSS check runs only when the HTML one declines.
			if (!checkForHtmlContentConsistence(storage)) {
				checkForCssContentConsistence(storage);
			}
		}
		
		
	}
	
	private boolean checkForImageConsistence(SafariWebArchStorage storage) {
		boolean isChecked = false;
		// Example: with URL, image/png and data all set, whichever of the three arrives last
		// triggers creation.
		if (lastWebResourceURL != null && lastWebResourceMIMEType != null && lastWebResourceData != null) {
			
			if (TextUtils.equals(imagePngMimeType, lastWebResourceMIMEType) || 
					TextUtils.equals(imageJpegMimeType, lastWebResourceMIMEType) ||
					TextUtils.equals(imageGifMimeType, lastWebResourceMIMEType)) { 
				
				SafariWebArchImage safariImage = SafariWebArchImage.create(lastWebResourceData, lastWebResourceMIMEType, lastWebResourceURL); 
				
				// Fields are cleared even when create returns null, so a failed resource is
				// dropped rather than retried.
				if (safariImage != null) storage.mImagesList.add(safariImage);
				
				clearChaches();
				
				isChecked = true;
			}
		}
		
		return isChecked;
	}
	
	private boolean checkForHtmlContentConsistence(SafariWebArchStorage storage) {
		boolean isChecked = false;
		// The URL is not checked here. An HTML or XHTML resource that has data and encoding name
		// is stored as text/html; other types, such as stylesheets, go on to their own check.
		if ((TextUtils.equals(textHtmlMimeType, lastWebResourceMIMEType) || TextUtils.equals(applicationXhtmlXmlMimeType, lastWebResourceMIMEType))
				&& lastWebResourceData != null && lastWebResourceTextEncodingName != null) {
			
			// The bytes are decoded with the resource's own encoding name, which is also passed
			// along.
			String content = new String(lastWebResourceData.bytes(), Charset.forName(lastWebResourceTextEncodingName));			
			
			// An encoding name that Charset.forName cannot resolve throws before this point and
			// ends the walk through parse's catch.
			SafariWebArchContent safariContent = SafariWebArchContent.create(content, textHtmlMimeType, lastWebResourceTextEncodingName);			
			if (safariContent != null) storage.mContentList.add(safariContent);
			
			clearChaches();
			
			isChecked = true;
		}
		return isChecked;
	}
	
	private boolean checkForCssContentConsistence(SafariWebArchStorage storage) {
		boolean isChecked = false;
		if (lastWebResourceURL != null && lastWebResourceMIMEType != null && lastWebResourceData != null) {
			
			if (TextUtils.equals(textCssMimeType, lastWebResourceMIMEType)) { 
				
				// Stylesheet bytes ignore any encoding name and are decoded with the platform
				// default charset.
				String content = new String(lastWebResourceData.bytes());
				SafariWebArchCss safariCss = SafariWebArchCss.create(content, lastWebResourceURL, lastWebResourceMIMEType); 
				
				if (safariCss != null) storage.mCssList.add(safariCss);
				
				clearChaches();
				
				isChecked = true;
			}
		}
		
		return isChecked;
	}
	
	/**
	 * Resets all five fields of the resource being assembled so the next resource starts empty.
	 */
	private void clearChaches() {
		Log.d(TAG, "clearChaches");
		lastWebResourceMIMEType = null;
		lastWebResourceURL = null;
		lastWebResourceData = null;
		lastWebResourceResponse = null;
		lastWebResourceTextEncodingName = null;
	}
	
}
