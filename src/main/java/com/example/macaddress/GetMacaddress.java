/*
 * Builds a device identifier by joining the telephony device ID with the hardware address of the
 * network interface named "wlan0". getMacAddress lists every network interface into a map from
 * name to lowercase hex address, getMacAddressString picks the "wlan0" entry, and
 * getAndroidTerminalId joins the two strings. Hex text is built in one static StringBuilder that
 * every call clears first, so results depend on calls not overlapping.
 */
package com.example.macaddress;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetMacaddress {
	
	//ターミナルID
    public String getAndroidTerminalId(Activity activity) {
		String macaddress = getMacAddressString();
        String androidId = getAndroidId(activity);
        // String concatenation turns a null device ID or a missing MAC into the text "null", so
        // the result is never null itself.
        return androidId + macaddress;
    }
    
    private static String getAndroidId(Activity activity) {
        TelephonyManager manager = 
            (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        Log.d("fdsaf","識別番号:"+manager.getDeviceId());
        // getDeviceId is called twice. The logged value and the returned value come from separate
        // calls.
        return manager.getDeviceId();
    }

    
	private static final String TAG = GetMacaddress.class.getSimpleName();

	private static String getMacAddressString(){
		// getMacAddress returns null when interface enumeration throws, and entrySet() on that
		// null would throw NullPointerException here.
		Map<String,String> macs = getMacAddress();
		mStringBuilder.setLength(0);
		String Macaddress = null;
		// Every entry is scanned, but only the key "wlan0" is kept. If that key is absent, or its
		// address was null, the method returns null.
		for (Map.Entry<String, String> e : macs.entrySet()) {
			if(e.getKey().equals("wlan0")){
				Macaddress = e.getValue() ;
			}
		}
		return Macaddress;
	}
	
	/**
	 * The map is keyed by interface name, and each value is a hex address with no separators, or
	 * null when the interface reports no hardware address. Any exception during enumeration yields
	 * null instead of a partial map.
	 */
	public static Map<String,String> getMacAddress() {
		HashMap<String,String> macs = new HashMap<String,String>();
	    try {
	      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces() );

	      Log.d(TAG, "intf num:" + interfaces.size() );
	      
	      for (NetworkInterface intf: interfaces ) {
	        String name = intf.getName(); 
	        if( null != name ){
	        	byte[] raw = intf.getHardwareAddress();

		        if( null != raw ){
		        	String mac = getMacString(raw);
		        	macs.put(name, mac);
		        }else{
		        	macs.put(name,null);
		        }
	        }
	      }
	      return macs;
	    } catch (Exception ex) {
	      Log.d(TAG,"exception occured:", ex);
	      return null;
	    }
	}
	
	private static StringBuilder mStringBuilder = new StringBuilder();
	private static String getMacString( byte[] raw ){
		
		mStringBuilder.setLength(0);
        	
        	for( int j = 0; j < raw.length; j++ ){
       			// Java's %x renders a negative byte as unsigned, so each byte gives exactly two
       			// characters: 0x0A gives "0a" and -1 gives "ff". A six-byte address gives 12
       			// characters.
       			String conv = String.format("%02x",raw[j]);
        		mStringBuilder.append( conv );
        	}
        	

    		return mStringBuilder.toString();
	}
    
}
