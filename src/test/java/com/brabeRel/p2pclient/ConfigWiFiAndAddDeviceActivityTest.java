/*
 * Robolectric tests that drive ConfigWiFiAndAddDeviceActivity and AddDeviceActivity against a
 * BridgeService served to bindService, with WiFi state faked through the WiFi and connectivity
 * shadows. Camera exchanges run over real UDP on loopback: the properties ipc.config.host and
 * ipc.config.port point the app at either a CameraStandIn responder or a silent socket bound to
 * that port. The app's UDP work runs on its own threads while its callbacks land on the paused
 * main looper. So the helpers alternate short real sleeps with looper idling, and @After tears
 * down the screen and camera and restores the properties.
 */
package com.brabeRel.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import camera.CameraStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConfigWiFiAndAddDeviceActivityTest {
	private static final String CAMERA_ID = "CAM123456ABCDE";
	/**
	 * Read once at class load so that closeScreen can restore whatever a test overwrote. Both must
	 * be set for the run, since startCamera and silentCamera parse the port.
	 */
	private static final String CAMERA_HOST = System.getProperty("ipc.config.host");
	private static final String CAMERA_PORT = System.getProperty("ipc.config.port");
	private Application app;
	private BridgeService service;
	private ActivityController<ConfigWiFiAndAddDeviceActivity> controller;
	private ConfigWiFiAndAddDeviceActivity screen;
	private CameraStandIn camera;

	@Before
	public void serveBridgeService() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(BridgeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BridgeService.class), service.onBind(null));
		// Every test starts on a 2.4 GHz home network named HomeNet (2412 MHz is channel 1). Tests
		// that need another network join it before open().
		joinWiFi("HomeNet", 2412);
	}

	@After
	public void closeScreen() throws Exception {
		if (screen != null && !screen.isDestroyed()) {
			controller.destroy();
		}
		if (camera != null) {
			camera.close();
		}
		System.setProperty("ipc.config.host", CAMERA_HOST);
		System.setProperty("ipc.config.port", CAMERA_PORT);
		// Gives the app's network threads a moment, then drains what they posted to the main
		// looper so it does not run during the next test.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openShowsTheHomeWiFiAndBindsBridgeService() {
		open();
		assertEquals("HomeNet", text(R.id.wifi_ssid_et));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_wifi_ssid).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_config_notice).getVisibility());
		// Exactly one connection shows that the screen bound BridgeService when it opened.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void onTheCameraApTheSsidRowAndNoticeHide() {
		// An SSID of this form is what these tests expect the screen to treat as the camera's
		// access point.
		joinWiFi("IPC1234", 2412);
		open();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ll_wifi_ssid).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_config_notice).getVisibility());
	}

	@Test
	public void showPasswordTogglesClearText() {
		open();
		EditText pwd = screen.findViewById(R.id.wifi_pwd_et);
		click(R.id.wifi_pwd_show_chb);
		// Each click flips the input type: checked shows the password as visible text, and
		// unchecked returns it to masked text.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		click(R.id.wifi_pwd_show_chb);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
	}

	@Test
	public void backClosesTheScreen() {
		open();
		click(R.id.return_back);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startOn5GHzOnlyToasts() {
		// 5180 MHz is a 5 GHz channel, which the screen refuses with a toast before any dialog or
		// activity starts.
		joinWiFi("HomeNet5G", 5180);
		open();
		click(R.id.start_config);
		assertEquals(app.getString(R.string.str_not_support_5G_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startWithWiFiOffAsksToTurnItOn() {
		open();
		wifiManager().setWifiEnabled(false);
		click(R.id.start_config);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_notice_enable_wifi), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void startOnTheHomeWiFiOpensTheSettings() {
		open();
		((EditText) screen.findViewById(R.id.wifi_pwd_et)).setText("secret123");
		click(R.id.start_config);
		// With a password entered on the home network, Start sends the user to the system
		// settings, where they switch to the camera's access point.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void networkChangeShowsTheNewWiFi() {
		open();
		joinWiFi("OtherNet", 2412);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OtherNet", text(R.id.wifi_ssid_et));
	}

	@Test
	public void lostNetworkStopsTheSearchPackets() throws Exception {
		assertTheSearchStopsAfter(() -> {
			// A null active network is the lost-connection case, and the broadcast is what makes
			// the screen look again.
			connectivityManager().setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		});
	}

	@Test
	public void startOnTheCameraApHandsItTheHomeWiFiAndAddsIt() throws Exception {
		camera = startCamera();
		startOnTheCameraAp();
		// A progress dialog stays up while the UDP exchange runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		// The camera received the SSID and password typed on the home network, carried across the
		// switch to the camera's access point.
		assertEquals("HomeNet", camera.ssid);
		assertEquals("secret123", camera.pwd);
		// The screen is paused and stopped, as when AddDeviceActivity covers it, before the
		// started intent is read.
		controller.pause().stop();
		Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(AddDeviceActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(CAMERA_ID, add.getStringExtra("cameraid"));
	}

	@Test
	public void startOnTheCameraApWithNoHomeWiFiKeptDoesNothing() {
		// With no earlier Start on a home network, the screen has no SSID or password to hand
		// over, so Start on the camera's access point shows nothing and starts nothing.
		joinWiFi("IPC1234", 2412);
		open();
		click(R.id.start_config);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCameraTheServiceHoldsOpensAddDeviceAtOnce() throws Exception {
		camera = startCamera();
		// The camera is already in the service's list. The flow still ends on AddDeviceActivity
		// with its ID, and the list still holds one entry, so nothing adds it twice.
		service.addCamera("admin", CAMERA_ID, "admin", "admin");
		startOnTheCameraAp();
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		assertEquals(CAMERA_ID, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("cameraid"));
		assertEquals(1, service.getCameraList().size());
	}

	@Test
	public void cancelStopsTheExchange() throws Exception {
		// Pressing the progress dialog's negative button must stop the search just as losing the
		// network does.
		assertTheSearchStopsAfter(() -> ((ProgressDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
	}

	@Test
	public void ownPacketsDoNotCountButTenOthersFailTheSetup() throws Exception {
		System.setProperty("ipc.config.host", ownAddress()); // the app hears its own packets, as a broadcast
		// The same port that P2PLink falls back to when the property is unset.
		System.setProperty("ipc.config.port", "8600");
		startOnTheCameraAp();
		// Thirty half seconds, fifteen seconds of looper time, of hearing only its own packets
		// must not end the setup.
		pump(30);
		assertFalse(screen.isFinishing());
		try (DatagramSocket other = new DatagramSocket()) {
			// Ten one-byte packets from another socket, sent to the port the app was pointed at,
			// make the setup fail with the config-error toast and close the screen.
			for (int i = 0; i < 10; i++) {
				other.send(new DatagramPacket(new byte[] {1}, 1, InetAddress.getLoopbackAddress(), 8600));
			}
		}
		waitFor(() -> screen.isFinishing());
		assertEquals(app.getString(R.string.str_config_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLostInfoRequestIsSentAgain() throws Exception {
		try (DatagramSocket notReady = silentCamera()) {
			startOnTheCameraAp();
			// An answer to the WiFi request, with its 8 header bytes left zero, followed by the
			// JSON a camera would send. The test relies on the screen accepting it and moving on
			// to the info request.
			byte[] ack = ("\0\0\0\0\0\0\0\0{\"pwd\":\"secret123\",\"uuid\":\"" + CAMERA_ID + "\"}").getBytes();
			notReady.send(new DatagramPacket(ack, ack.length, InetAddress.getLoopbackAddress(), 8600));
			byte[] request = new byte[1024];
			// Each pass pumps one second of looper time and reads one request. The loop ends when
			// the command's low byte is 0x12, that is GET_CONFIG_DEVICE_INFO_CMD 0x112 sent
			// little-endian. Closing the socket then leaves that request unanswered.
			do {
				pump(2);
				notReady.receive(new DatagramPacket(request, request.length));
			} while (request[2] != 0x12); // the info request, lost
		}
		// A responder on the freed port now answers the resent request, so the flow still reaches
		// AddDeviceActivity.
		camera = startCamera();
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		assertEquals(CAMERA_ID, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("cameraid"));
	}

	@Test
	public void aCameraThatDoesNotAnswerStaysOffline() throws Exception {
		camera = startCamera();
		// The responder only answers info requests that name its own ID. So P2PLink gets no answer
		// for OTHER, times out after three seconds and reports status 3.
		service.addCamera("admin", "OTHER", "admin", "admin");
		final String[] told = new String[1];
		// The stub records the ID and payload. connect runs on its own thread, so the test waits
		// for the stub to fire.
		service.setServiceStub((did, msgType, jsonData) -> told[0] = did + jsonData);
		service.ConnectTo("OTHER");
		waitFor(() -> told[0] != null);
		assertEquals("OTHER{\"status\":3}", told[0]);
	}

	@Test
	public void addDeviceReturnsTheCameraThroughTheScreen() {
		open();
		Intent in = new Intent(screen, AddDeviceActivity.class);
		in.putExtra("add_device_action", R.string.config_wifi_and_add_device);
		in.putExtra("cameraid", CAMERA_ID);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, in).setup().get();
		assertEquals(CAMERA_ID, ((EditText) add.findViewById(R.id.camera_id_et)).getText().toString());
		((EditText) add.findViewById(R.id.camera_name_et)).setText("Garden");
		((EditText) add.findViewById(R.id.camera_pwd_et)).setText("campwd");
		add.findViewById(R.id.done).performClick();
		assertTrue(add.isFinishing());
		Intent data = shadowOf(add).getResultIntent();
		assertEquals("Garden", data.getStringExtra("camera_name"));
		// The screen passes the result on: it sets its own result code to 201 here, forwards the
		// camera ID and finishes.
		screen.onActivityResult(201, shadowOf(add).getResultCode(), data);
		assertEquals(201, shadowOf(screen).getResultCode());
		assertEquals(CAMERA_ID, shadowOf(screen).getResultIntent().getStringExtra("cameraid"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void addDeviceRefusesAnEmptyCameraId() {
		// An intent with no cameraid extra leaves the ID field empty.
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class,
				new Intent(app, AddDeviceActivity.class)).setup().get();
		add.findViewById(R.id.done).performClick();
		assertFalse(add.isFinishing());
		assertEquals(app.getString(R.string.camera_id_empty), ShadowToast.getTextOfLatestToast());
	}

	private CameraStandIn startCamera() throws Exception {
		// The responder reports device type 1 in its info answer.
		CameraStandIn standIn = new CameraStandIn(Integer.parseInt(CAMERA_PORT), CAMERA_ID, 1);
		standIn.start();
		return standIn;
	}

	/** Starts the exchange with a camera that hears the search but never answers, then stops it. */
	private void assertTheSearchStopsAfter(Runnable stop) throws Exception {
		try (DatagramSocket camera = silentCamera()) {
			startOnTheCameraAp();
			pump(2);
			// Two half seconds let the search reach the socket at least once.
			assertTrue(receives(camera));
			stop.run();
			// Drains the packets sent before the stop until a one-second receive timeout.
			while (receives(camera)) {
				// packets already on their way
			}
			// Three more seconds of looper time with nothing received show that the repeated
			// sending has ended.
			pump(6);
			assertFalse(receives(camera));
		}
	}

	/** A socket on the camera's port that hears the app's requests and answers none. */
	private static DatagramSocket silentCamera() throws Exception {
		DatagramSocket camera = new DatagramSocket(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(CAMERA_PORT)));
		// The one-second timeout makes receives return false on silence instead of blocking.
		camera.setSoTimeout(1000);
		return camera;
	}

	private static String ownAddress() throws Exception {
		// Returns the first non-loopback IPv4 address, in interface order; a host with none fails
		// the test.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		throw new AssertionError("no IPv4 address but loopback");
	}

	private static boolean receives(DatagramSocket camera) throws Exception {
		try {
			camera.receive(new DatagramPacket(new byte[1024], 1024));
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		}
	}

	/** The user taps Start on the home WiFi, then the phone joins the camera's access point and the user taps Start again. */
	private void startOnTheCameraAp() {
		open();
		((EditText) screen.findViewById(R.id.wifi_pwd_et)).setText("secret123");
		click(R.id.start_config);
		// The first Start opens the system settings for a result, which is how the user switches
		// network.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// Stop the screen, join the camera's access point and broadcast the change, then bring the
		// screen back as a return from settings would.
		controller.pause().stop();
		joinWiFi("IPC1234", 2412);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().resume();
		click(R.id.start_config);
	}

	/** Runs the main looper for that many half seconds, giving the UDP threads time. */
	private void pump(int halfSeconds) throws Exception {
		for (int i = 0; i < halfSeconds; i++) {
			// Each step sleeps 30 ms of real time for the socket threads, then advances the paused
			// looper by 500 ms. So pump(6) covers three seconds of looper time in about 0.2 s.
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 300 tries, each with 20 ms of real sleep and 250 ms of looper time. That is about
		// six seconds of real waiting before the final assertion fails.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		assertTrue(done.call());
	}

	private ConfigWiFiAndAddDeviceActivity open() {
		// setup() takes the activity through create, start and resume, so the screen is showing
		// and has bound the service.
		controller = Robolectric.buildActivity(ConfigWiFiAndAddDeviceActivity.class).setup();
		screen = controller.get();
		return screen;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Runs what the click posted to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private WifiManager wifiManager() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private ShadowConnectivityManager connectivityManager() {
		return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private void joinWiFi(String ssid, int frequency) {
		// Fakes the SSID and frequency the screen reads, plus an active WiFi network in the
		// CONNECTED state.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setFrequency(frequency);
		shadowOf(wifiManager()).setConnectionInfo(info);
		connectivityManager().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
