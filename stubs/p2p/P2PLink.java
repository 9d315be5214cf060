/*
 * Stand-in for the camera maker's P2P library, which can't be had here. It "connects" to a camera
 * by its ID the plainest way this project's protocol allows: it sends the camera's device info
 * request (GET_CONFIG_DEVICE_INFO_CMD, the ID at offset 4) to the address that the system
 * properties ipc.config.host and ipc.config.port name, as BroadCastUdp does, and reports the camera
 * online when the answer names that ID, failed when none does in time. The request carries no user
 * or password, so those go unchecked.
 */
package p2p;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class P2PLink {
	public static final int STATUS_ONLINE = 2;
	public static final int STATUS_FAILED = 3;
	private static final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
	private static final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
	private static final int START_CODE = 0x4844;
	private static final int TIMEOUT_MS = 3000;

	private P2PLink() {
	}

	public static int connect(String did, String user, String pwd) {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] request = new byte[36];
			ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).putShort((short) START_CODE)
					.putShort((short) GET_CONFIG_DEVICE_INFO_CMD).put(did.getBytes(StandardCharsets.UTF_8));
			socket.setBroadcast(true);
			socket.setSoTimeout(TIMEOUT_MS);
			InetAddress host = InetAddress.getByName(System.getProperty("ipc.config.host", "255.255.255.255"));
			socket.send(new DatagramPacket(request, request.length, host,
					Integer.getInteger("ipc.config.port", 8600)));
			byte[] buffer = new byte[1024];
			DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
			socket.receive(answer);
			ByteBuffer header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
			if (answer.getLength() > 8 && header.getShort(0) == START_CODE
					&& header.getShort(2) == GET_CONFIG_DEVICE_INFO_CMD_RESP) {
				String json = new String(buffer, 8, answer.getLength() - 8, StandardCharsets.UTF_8);
				if (did.equals(new JSONObject(json).optString("uuid"))) {
					return STATUS_ONLINE;
				}
			}
		} catch (Exception e) {
			// an ID too long for the request, no answer in time, or not one that names this camera
		}
		return STATUS_FAILED;
	}
}
