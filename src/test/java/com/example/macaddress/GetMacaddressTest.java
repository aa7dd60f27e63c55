/*
 * Checks the terminal id and MAC list against values recomputed here from the host's own network
 * interfaces, so the expectations hold on any machine.
 */
package com.example.macaddress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetMacaddressTest {

	/**
	 * Gives two lowercase hex digits per byte, high nibble first, with no separators: bytes {10,
	 * -1} give "0aff". A null address stays null.
	 */
	private static String hex(byte[] raw) {
		if (raw == null) return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : raw) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}

	private static String wlan0() throws Exception {
		NetworkInterface wlan = NetworkInterface.getByName("wlan0");
		return wlan == null ? null : hex(wlan.getHardwareAddress());
	}

	@Test
	public void terminalIdIsDeviceIdFollowedByWlan0Mac() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
		GetMacaddress getMacaddress = new GetMacaddress();

		// No device id is set yet, and string concatenation turns that null into "null"; on a host
		// with no wlan0 the whole expected value is "nullnull".
		assertEquals("null" + wlan0(), getMacaddress.getAndroidTerminalId(activity));
		shadowOf(telephony).setDeviceId("353000111");
		assertEquals("353000111" + wlan0(), getMacaddress.getAndroidTerminalId(activity));
	}

	@Test
	public void macListNamesEveryInterfaceWithItsHexMac() throws Exception {
		Map<String, String> expected = new HashMap<>();
		// Interfaces without a hardware address map to null; HashMap equality ignores order.
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			expected.put(intf.getName(), hex(intf.getHardwareAddress()));
		}
		assertEquals(expected, GetMacaddress.getMacAddress());
	}
}
