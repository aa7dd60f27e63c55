/*
 * Calls each plugin entry point in the order Unity's C# would and prints every result. The
 * shadowed device id and Wi-Fi connection are set up first. The socket then does one send and some
 * direct reads, and only afterwards starts the receive loop and watches getMessage, closing last.
 */
package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.example.macaddress.GetMacaddress;
import com.example.socket.SocketController;
import com.example.ssid.ssidController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The example: plays Unity's C# under Robolectric (see the README). Not named like a test, so
 * `mvn test` leaves it out. Inputs: -Ddevice.id=, -Dssid=, -Dmessages= (comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
				.setDeviceId(System.getProperty("device.id"));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID(System.getProperty("ssid"));
		shadowOf((WifiManager) activity.getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(wifi);

		System.out.println("getAndroidTerminalId: " + new GetMacaddress().getAndroidTerminalId(activity));
		System.out.println("getMacAddress: " + GetMacaddress.getMacAddress());
		System.out.println("_getSSIDStatus: " + new ssidController()._getSSIDStatus(activity));

		SocketController socket = new SocketController();
		System.out.println("_connectTh: " + socket._connectTh("Host", "OnReceive", "OnOpen"));
		// The connect outcome reaches Unity later as an OnOpen message, so this pause lets the
		// socket open before the first send.
		Thread.sleep(1000);

		// An unset -Dmessages gives one empty string, so messages[0] always exists.
		String[] messages = System.getProperty("messages", "").split(",");
		boolean sent = socket.sendStringTh(messages[0]);
		System.out.println("sendStringTh(" + messages[0] + "): " + sent);
		if (sent && messages.length > 1) {
			// Waits at most 50 × 100 ms for bytes; recvbuf is -1 without a stream, which this
			// check also reads as nothing yet.
			for (int i = 0; i < 50 && socket.recvbuf() <= 0; i++) Thread.sleep(100);
			System.out.println("recvStringTh: " + socket.recvStringTh(socket.recvbuf(), 500));
			System.out.println("sendStringTh(" + messages[1] + "): " + socket.sendStringTh(messages[1]));
			System.out.println("recvTh: " + new String(socket.recvTh(messages[1].length() + 1)));

			socket.recieveMsg();
			for (int m = 2; m < messages.length; m++) {
				System.out.println("sendStringTh(" + messages[m] + "): " + socket.sendStringTh(messages[m]));
				// SystemClock.sleep only moves Robolectric's simulated clock, so Thread.sleep is
				// what gives the receive loop real time.
				for (int i = 0; i < 50 && !(messages[m] + "#").equals(socket.getMessage()); i++) {
					SystemClock.sleep(100);
					Thread.sleep(50);
				}
			}
			System.out.println("getMessage: " + socket.getMessage());
		}
		socket.close();
		System.out.println("close, then sendStringTh: " + socket.sendStringTh("BYE"));
	}
}
