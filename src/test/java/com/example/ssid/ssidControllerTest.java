/*
 * Checks that the reported SSID is the one on the shadowed Wi-Fi connection.
 */
package com.example.ssid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ssidControllerTest {

	@Test
	public void ssidIsTheCurrentConnectionsSsid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) activity.getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(info);

		// WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, and this assertion requires those
		// quotes to survive.
		assertEquals("\"HomeNet\"", new ssidController()._getSSIDStatus(activity));
	}
}
