/*
 * Stand-in for the IP camera, a device that can't be had here: a UDP responder, run by the tests in
 * their own JVM, that plays the camera's side of the WiFi setup protocol that
 * ConfigWiFiAndAddDeviceActivity.BroadCastUdp speaks. A request starts with the start code 0x4844
 * and a command, little-endian. SET_CONFIG_WIFI_CMD carries the SSID at offset 4 and the password at
 * offset 68, zero-padded; GET_CONFIG_DEVICE_INFO_CMD the uuid at offset 4. Each answer is an 8-byte
 * header (start code, the *_RESP command, the JSON's length) and the JSON.
 */
package camera;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CameraStandIn extends Thread {
	private static final int SET_CONFIG_WIFI_CMD = 0x111;
	private static final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
	private static final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
	private static final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
	private static final int START_CODE = 0x4844;
	private final DatagramSocket socket;
	private final String id;
	private final int type;
	/** The home WiFi that the app handed over, null until it has. */
	public volatile String ssid;
	public volatile String pwd;

	public CameraStandIn(int port, String id, int type) throws SocketException {
		super("CameraStandIn");
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.id = id;
		this.type = type;
		setDaemon(true);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				if (packet.getLength() < 36 || in.getShort(0) != START_CODE) {
					continue;
				}
				JSONObject answer = new JSONObject();
				int command = in.getShort(2);
				if (command == SET_CONFIG_WIFI_CMD && packet.getLength() >= 132) {
					ssid = field(buffer, 4, 64);
					pwd = field(buffer, 68, 64);
					answer.put("pwd", pwd).put("uuid", id);
					command = SET_CONFIG_WIFI_CMD_RESP;
				} else if (command == GET_CONFIG_DEVICE_INFO_CMD && id.equals(field(buffer, 4, 32))) {
					answer.put("uuid", id).put("type", type);
					command = GET_CONFIG_DEVICE_INFO_CMD_RESP;
				} else {
					continue;
				}
				byte[] json = answer.toString().getBytes(StandardCharsets.UTF_8);
				ByteBuffer out = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
				out.putShort((short) START_CODE).putShort((short) command).putInt(json.length).put(json);
				socket.send(new DatagramPacket(out.array(), out.capacity(), packet.getSocketAddress()));
			} catch (IOException | JSONException e) {
				// closed, or a packet it can't answer
			}
		}
	}

	public void close() {
		socket.close();
	}

	private static String field(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}
}
