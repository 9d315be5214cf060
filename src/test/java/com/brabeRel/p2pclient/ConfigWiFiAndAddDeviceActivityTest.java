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

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConfigWiFiAndAddDeviceActivityTest {
	private static final String CAMERA_ID = "VSTC123456ABCDE";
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
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 1
	@Test
	public void openShowsTheHomeWiFiAndBindsBridgeService() {
		open();
		assertEquals("HomeNet", text(R.id.wifi_ssid_et));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_wifi_ssid).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_config_notice).getVisibility());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void onTheCameraApTheSsidRowAndNoticeHide() {
		joinWiFi("IPC1234", 2412);
		open();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.ll_wifi_ssid).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_config_notice).getVisibility());
	}

	// Job 2
	@Test
	public void showPasswordTogglesClearText() {
		open();
		EditText pwd = screen.findViewById(R.id.wifi_pwd_et);
		click(R.id.wifi_pwd_show_chb);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		click(R.id.wifi_pwd_show_chb);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
	}

	// Job 3
	@Test
	public void backClosesTheScreen() {
		open();
		click(R.id.return_back);
		assertTrue(screen.isFinishing());
	}

	// Job 4
	@Test
	public void startOn5GHzOnlyToasts() {
		joinWiFi("HomeNet5G", 5180);
		open();
		click(R.id.start_config);
		assertEquals(app.getString(R.string.str_not_support_5G_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	// Job 5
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

	// Job 6
	@Test
	public void startOnTheHomeWiFiOpensTheSettings() {
		open();
		((EditText) screen.findViewById(R.id.wifi_pwd_et)).setText("secret123");
		click(R.id.start_config);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	// Job 7
	@Test
	public void networkChangeShowsTheNewWiFi() {
		open();
		joinWiFi("OtherNet", 2412);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OtherNet", text(R.id.wifi_ssid_et));
	}

	private ConfigWiFiAndAddDeviceActivity open() {
		controller = Robolectric.buildActivity(ConfigWiFiAndAddDeviceActivity.class).setup();
		screen = controller.get();
		return screen;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private WifiManager wifiManager() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private void joinWiFi(String ssid, int frequency) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setFrequency(frequency);
		shadowOf(wifiManager()).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
