/*
 * Reads the current Wi-Fi connection info through WifiManager, logs its fields and returns the
 * SSID string.
 */
package com.example.ssid;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ssidController {

  //SSID取得用関数
  public String _getSSIDStatus(Activity activity) {
        //下記の場合getSystemServiceでWIFI_SERVICE..を渡す
        //WifiServiceがnullの場合NullPointerExceptionが発生
        WifiManager wifiManager
                        = (WifiManager) activity.getSystemService(Activity.WIFI_SERVICE);
 
        //WifiInfoの取得
        WifiInfo w_info = wifiManager.getConnectionInfo();
 
        String ret = null;
 
        //SSIDの取得
        Log.d("Unity Native" , "SSID:" + w_info.getSSID());
 
        Log.d("Unity Native" , "BSSID:" + w_info.getBSSID());
 
        // WifiInfo gives the IPv4 address as an int in little-endian byte order, so it is logged
        // as one decimal number.
        Log.d("Unity Native" , "IP Address:" + w_info.getIpAddress());
 
        Log.d("Unity Native" , "Mac Address:" + w_info.getMacAddress());
 
        Log.d("Unity Native" , "Network ID:" + w_info.getNetworkId());
 
        Log.d("Unity Native" , "Link Speed:" + w_info.getLinkSpeed());
 
        //値を文字列にいれていく
        ret = w_info.getSSID();
 
        return ret;
}
}
