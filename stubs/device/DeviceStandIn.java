// Stand-in for the device that SocketController talks to: a TCP server on 127.0.0.1 port 10013.
// For each NUL-terminated command it prints the command and answers with its text followed by '#'.
// Run it with: java stubs/device/DeviceStandIn.java
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DeviceStandIn {
	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(10013, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("device stand-in listening on 127.0.0.1:10013");
			while (true) {
				try (Socket client = server.accept()) {
					InputStream in = client.getInputStream();
					OutputStream out = client.getOutputStream();
					ByteArrayOutputStream command = new ByteArrayOutputStream();
					for (int b = in.read(); b >= 0; b = in.read()) {
						if (b != 0) {
							command.write(b);
							continue;
						}
						String text = command.toString(StandardCharsets.UTF_8);
						command.reset();
						System.out.println("device got: " + text);
						out.write((text + "#").getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			}
		}
	}
}
