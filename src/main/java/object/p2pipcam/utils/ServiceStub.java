/*
 * Callback that BridgeService calls from its connect thread with a camera ID, a message type and a
 * JSON payload.
 */
package object.p2pipcam.utils;

public interface ServiceStub {
	void onMessageRecieve(String did, int msgType, String jsonData);
}
