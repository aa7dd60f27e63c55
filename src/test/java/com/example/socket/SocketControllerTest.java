/*
 * Drives SocketController against a local listening socket and captures what the UnityPlayer stub
 * prints. setUp binds the port and swaps standard output for each test. The connect helper returns
 * the accepted peer once Unity has been told OnOpen true. tearDown restores output and closes both
 * ends, so every test starts with a free port and an empty capture.
 */
package com.example.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device is played by a ServerSocket on 127.0.0.1:10013; Unity's messages are read off standard output. */
@RunWith(RobolectricTestRunner.class)
public class SocketControllerTest {
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private final SocketController controller = new SocketController();
	private PrintStream stdout;
	private ServerSocket device;

	@Before
	public void setUp() throws Exception {
		System.setProperty("socket.ip", "127.0.0.1");
		stdout = System.out;
		// Autoflush makes each println land in the buffer at once, so polling sees it.
		System.setOut(new PrintStream(unity, true));
		device = new ServerSocket();
		// This must come before bind; it lets the port be bound again right after the previous
		// test closed it.
		device.setReuseAddress(true);
		device.bind(new InetSocketAddress("127.0.0.1", 10013));
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		controller.close();
		device.close();
	}

	private void awaitUnity(String method, String message) throws InterruptedException {
		String line = "UnitySendMessage Host " + method + " " + message + System.lineSeparator();
		// Polls up to 50 rounds, then asserts with the whole capture as the failure message; for
		// ("OnOpen", "true") the line sought is "UnitySendMessage Host OnOpen true".
		for (int i = 0; i < 50 && !unity.toString().contains(line); i++) {
			SystemClock.sleep(100);
			Thread.sleep(50);
		}
		assertTrue(unity.toString(), unity.toString().contains(line));
	}

	private Socket connect() throws Exception {
		controller._connectTh("Host", "OnReceive", "OnOpen");
		// The port is already listening, so the controller's connection waits in the queue until
		// accept takes it.
		Socket peer = device.accept();
		awaitUnity("OnOpen", "true");
		return peer;
	}

	private void awaitBytes() throws InterruptedException {
		for (int i = 0; i < 50 && controller.recvbuf() <= 0; i++) Thread.sleep(50);
	}

	@Test
	public void connectAnswersTrueAndLaterFalseWhenTheDeviceIsGone() throws Exception {
		connect().close();
		device.close();
		// Clears the earlier OnOpen true so that only the second attempt's answer can match.
		unity.reset();
		controller._connectTh("Host", "OnReceive", "OnOpen");
		awaitUnity("OnOpen", "false");
	}

	@Test
	public void sendWritesTextWithNulAndRawBytes() throws Exception {
		Socket peer = connect();
		assertTrue(controller.sendStringTh("PING"));
		assertTrue(controller.sendTh(new byte[] {1, 2}));
		// Four text bytes, the NUL, then the two raw bytes, in call order.
		byte[] got = new byte[7];
		new DataInputStream(peer.getInputStream()).readFully(got);
		assertArrayEquals(new byte[] {'P', 'I', 'N', 'G', 0, 1, 2}, got);
	}

	@Test
	public void withoutConnectionSendFailsAndNoStreamIsMinusOne() {
		assertFalse(controller.sendStringTh("PING"));
		assertFalse(controller.sendTh(new byte[] {1}));
		assertEquals(-1, controller.recvbuf());
	}

	@Test
	public void receiveLoopForwardsTextUpToFirstHashAndSurvivesALoneHash() throws Exception {
		Socket peer = connect();
		controller.recieveMsg();
		peer.getOutputStream().write("#".getBytes());
		awaitUnity("OnReceive", "#");
		peer.getOutputStream().write("A#B#".getBytes());
		// Only the text up to the first '#' of "A#B#" is expected to reach Unity here.
		awaitUnity("OnReceive", "A#");
		assertEquals("A#", controller.getMessage());
	}

	@Test
	public void directReadsStopAtCrLfSilenceOrSize() throws Exception {
		OutputStream device = connect().getOutputStream();
		device.write("AB\r\n".getBytes());
		awaitBytes();
		long start = System.currentTimeMillis();
		assertEquals("AB\r\n", controller.recvStringTh(100, 3000));
		// The CRLF ends the read well before the 3000 limit.
		assertTrue(System.currentTimeMillis() - start < 2000);

		device.write("XYZ".getBytes());
		awaitBytes();
		assertEquals("XYZ", controller.recvStringTh(100, 200));

		device.write("12345".getBytes());
		assertArrayEquals("123".getBytes(), controller.recvTh(3));
		awaitBytes();
		assertEquals(2, controller.recvbuf());
	}

	@Test
	public void sendAfterCloseFails() throws Exception {
		connect();
		controller.close();
		assertFalse(controller.sendStringTh("PING"));
	}
}
