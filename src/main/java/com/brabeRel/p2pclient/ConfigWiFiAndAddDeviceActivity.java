/*
 * Drives a two-phase Wi-Fi provisioning flow for a networked device, then hands the result to
 * AddDeviceActivity. First, while the phone is on the home network, the user's SSID and password
 * are captured and system settings are opened. The user then joins a network whose SSID starts
 * with the configuration prefix. Pressing start again makes a BroadCastUdp thread broadcast those
 * credentials and listen for JSON replies. The replies move timeoutHandler from message 1 (send
 * credentials) to message 2 (poll with the received uuid) to message 3 (add and connect the camera
 * through BridgeService). mOperation, mNetworkConnected and the progress dialog are shared between
 * the UI thread, the receiver thread and the connectivity receiver.
 */
package com.brabeRel.p2pclient;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWiFiAndAddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ConfigWiFi";
	/**
	 * Minimum gap in milliseconds between two message-0 scan rounds; messages 0 and 5 re-post
	 * themselves after this plus 300, i.e. 4500 ms.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 4200;
	/**
	 * Listener on port 8601 for SmLinkReport packets; it is created and started only by
	 * timeoutHandler message 4.
	 */
	private DeviceBroadCastUdp mBroadcastReciever;
	/**
	 * Sender and receiver thread on port 8600; it is created in onCreate but only started from the
	 * start button, and it is set to null whenever its socket is closed.
	 */
	private BroadCastUdp mBroadCastUdp;
	private WifiManager mWifiManager;
	private BridgeService mBridgeService;
	private MyBroadCast mMyReceiver;
	/**
	 * Scan result for the SSID shown in the field, remembered by message 0 so that message 5 can
	 * rejoin that network with the typed password.
	 */
	private ScanResult mPreviousScanResult;

	private EditText wifi_ssid_et;
	private EditText wifi_pwd_et;
	private String debugStr = "";
	private Button start_config;
	private Button back;
	private CheckBox wifi_pwd_show_chb;
	private LinearLayout ll_wifi_ssid;
	private TextView tv_config_notice;
	int devType;
	String did;
	/**
	 * Values for mOperation; MyBroadCast refreshes the SSID field only in NONE or ENABLE_WIFI, and
	 * message 2 keeps polling only while the value is PEER_RECV_CONNECT_DATA.
	 */
	private final int CONFIG_OPERATE_NONE = 0;
	private final int CONFIG_OPERATE_ENABLE_WIFI = 1;
	private final int CONFIG_OPERATE_CONNECT_TARGET_WIFI = 2;
	private final int CONFIG_OPERATE_SEND_CONNECT_DATA = 3;
	private final int CONFIG_OPERATE_PEER_RECV_CONNECT_DATA = 4;
	private final int CONFIG_OPERATE_PEER_CONNECT_TO_TARGET_NETWORK = 5;
	/**
	 * Written from the UI thread and from BroadCastUdp's receive loop without synchronisation.
	 */
	private int mOperation = CONFIG_OPERATE_NONE;
	private ProgressDialog progressDialog;
	/**
	 * SSID prefix that the code treats as the configuration network, both in the text field and in
	 * scan results; the quoted form is tested too.
	 */
	private static final String mConfigWiFiPrefix = "IPC";
	/**
	 * Passphrase handed to connectWiFi when message 0 finds a scan result with the configuration
	 * prefix.
	 */
	private static final String mConfigWiFiPassword = "9876543210";
	/**
	 * Stores the bound BridgeService and registers mServiceStub, so that service callbacks reach
	 * P2PMsgHandler on the main thread.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			BridgeService.ControllerBinder myBinder = (BridgeService.ControllerBinder) service;
			mBridgeService = myBinder.getBridgeService();
			mBridgeService.setServiceStub(mServiceStub);
		}
	};
	/**
	 * Filled only by the start-button branch taken while the phone is not on a prefixed network;
	 * the prefixed branch refuses to start while wifi_ssid is still empty.
	 */
	private String wifi_psw = "";
	private String wifi_ssid = "";
	/**
	 * Tick counter shared by messages 1 and 2; every 20 ticks (about 20 s) it adds one percent to
	 * the progress dialog.
	 */
	private int mTryTimes = 0;
	private String mTargetApName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_and_add_device);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager
					.setStatusBarTintResource(R.color.color_top_bg);// 通知栏所需颜色
		}
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(
				WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

		initViews();
		setListener();
		// Android reports the SSID in double quotes when it decodes as text, so "Home" with quotes
		// becomes Home before it is shown. An empty string would make charAt(0) throw.
		String ssid = wifiInfo.getSSID();
		if (ssid != null) {
			if (ssid.charAt(0) == '"') {
				wifi_ssid_et.setText(ssid.subSequence(1, ssid.length() - 1));
			} else {
				wifi_ssid_et.setText(ssid);
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, BridgeService.class);
		// Binding is asynchronous, so mBridgeService stays null until onServiceConnected runs.
		bindService(intent, mConn, Context.BIND_AUTO_CREATE);
		mMyReceiver = new MyBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes keep mNetworkConnected current; messages 1 and 2 check it before
		// they send any packet.
		this.registerReceiver(mMyReceiver, filter);
		// Fills iplist with every non-loopback address of this device; the return value is
		// ignored.
		getLocalIPAddress();
		// The thread is only constructed here; the start button calls start() when mStarting is
		// false.
		mBroadCastUdp = new BroadCastUdp();
	}

	private void initViews() {
		back = findViewById(R.id.return_back);
		start_config = findViewById(R.id.start_config);
		wifi_ssid_et = findViewById(R.id.wifi_ssid_et);
		wifi_pwd_et = findViewById(R.id.wifi_pwd_et);
		wifi_pwd_show_chb = findViewById(R.id.wifi_pwd_show_chb);
		ll_wifi_ssid = findViewById(R.id.ll_wifi_ssid);
		tv_config_notice = findViewById(R.id.tv_config_notice);
	}

	private void setListener() {
		back.setOnClickListener(this);
		wifi_pwd_show_chb.setOnClickListener(this);
		start_config.setOnClickListener(this);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Turns mobile data off through reflection, so that traffic goes over Wi-Fi. On Lollipop and
	 * later it calls TelephonyManager.setDataEnabled(false); before that it calls
	 * ConnectivityManager.setMobileDataEnabled(false). Any exception, including a missing method
	 * or a denied permission wrapped by invoke, is printed and ignored, so configuration continues
	 * either way.
	 */
	private void setMobileNetWorkDisable() {
		TelephonyManager mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager mConnectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Object object = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mTelephonyManager
				: mConnectivityManager;
		String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "setDataEnabled"
				: "setMobileDataEnabled";
		try {
			Method setMobileDataEnable = object.getClass()
					.getMethod(methodName, boolean.class);
			setMobileDataEnable.invoke(object, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the field shows a prefixed SSID, the home network has already been captured, so
		// the SSID row and the notice are hidden.
		if (wifi_ssid_et.getText().toString().startsWith(mConfigWiFiPrefix)
				|| wifi_ssid_et.getText().toString().startsWith("\"" + mConfigWiFiPrefix)) {
			ll_wifi_ssid.setVisibility(View.INVISIBLE);
			tv_config_notice.setVisibility(View.INVISIBLE);
		} else {
			ll_wifi_ssid.setVisibility(View.VISIBLE);
			tv_config_notice.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switching to the visible-password input type resets the cursor, so the selection is
		// moved back to the end of the text.
		case R.id.wifi_pwd_show_chb:
			CheckBox pwd_show_chb = (CheckBox) v;
			if (pwd_show_chb.isChecked()) {
				wifi_pwd_et
						.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				wifi_pwd_et.setSelection(wifi_pwd_et.getText().toString()
						.length());
			} else {
				wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			break;
		case R.id.return_back:
			finish();
			break;
		case R.id.start_config:
			// A 5 GHz connection stops the flow here, before mobile data is touched.
			if (isWifi5G(this)) {
				Toast.makeText(
						this,
						getResources().getString(R.string.str_not_support_5G_wifi),
						Toast.LENGTH_SHORT).show();
				return;
			}
			setMobileNetWorkDisable();
			// With Wi-Fi off, OK sets ENABLE_WIFI and opens Wi-Fi settings, and MyBroadCast
			// refreshes the field once a Wi-Fi connection comes up.
			if (!mWifiManager.isWifiEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.str_notice_enable_wifi)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											int id) {
										mOperation = CONFIG_OPERATE_ENABLE_WIFI;
										startActivity(new Intent(
												android.provider.Settings.ACTION_WIFI_SETTINGS));
										dialog.cancel();
									}
								}).setNegativeButton(null, null);
				builder.show();
			} else if (wifi_ssid_et.getText().toString().startsWith(mConfigWiFiPrefix)
					|| wifi_ssid_et.getText().toString()
							.startsWith("\"" + mConfigWiFiPrefix)) {
				// This is the second phase: the phone is on the configuration network, and the
				// home credentials must have been captured by an earlier press.
				if (wifi_ssid.equals("")) {
					return;
				}
				// A Thread cannot be started twice, so a finished or missing instance is replaced
				// before start().
				if (mBroadCastUdp == null || !mBroadCastUdp.isAlive()) {
					mBroadCastUdp = new BroadCastUdp();
				}
				if (!mBroadCastUdp.mStarting) {
					mBroadCastUdp.mStarting = true;
					mBroadCastUdp.start();
				}
				mTryTimes = 0;
				mOperation = CONFIG_OPERATE_NONE;
				// Message 1 fires after 1 ms and then re-posts itself every second, broadcasting
				// the credentials until a reply switches to message 2.
				timeoutHandler.sendEmptyMessageDelayed(1, 1);
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getResources().getText(
						R.string.configuring));
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(100);
				// Cancel removes messages 0 to 5 and closes the socket. The blocked receive then
				// throws, the run loop sees mStarting false and posts message 7, which shows the
				// error toast and finishes.
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								timeoutHandler.removeMessages(0);
								timeoutHandler.removeMessages(1);
								timeoutHandler.removeMessages(2);
								timeoutHandler.removeMessages(3);
								timeoutHandler.removeMessages(4);
								timeoutHandler.removeMessages(5);
								mOperation = CONFIG_OPERATE_NONE;
								dialog.dismiss();
								if (mBroadCastUdp != null) {
									mBroadCastUdp.closesocket();
									mBroadCastUdp = null;
								}
							}
						});
				progressDialog.show();
			} else {
				// This is the first phase: the typed credentials are stored, then settings are
				// opened so the user can join the prefixed network. API levels above
				// GINGERBREAD_MR1 open general settings; older ones open wireless settings.
				wifi_psw = wifi_pwd_et.getText().toString();
				wifi_ssid = wifi_ssid_et.getText().toString();
				Log.i("start_config", wifi_ssid);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				} else {
					startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Starts a scan but reads the results already cached by WifiManager, returning true on the
	 * first SSID with the prefix (plain or quoted).
	 */
	private boolean isIPCopened() {
		mWifiManager.startScan();
		List<ScanResult> wifilist = mWifiManager.getScanResults();
		for (ScanResult sr : wifilist) {
			if (sr.SSID.startsWith(mConfigWiFiPrefix)
					|| sr.SSID.startsWith("\"" + mConfigWiFiPrefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Single state machine on the main thread that drives retries and progress. Every message
	 * first dismisses a full, still-showing dialog with a timeout toast.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (progressDialog != null
					&& progressDialog.getProgress() >= progressDialog.getMax()
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
				showToast(R.string.smartlink_config_timeout);
			}
			mTick++;
			switch (msg.what) {
			// Scan round: it runs at most once per MIN_CLICK_DELAY_TIME, adds one percent, and at
			// 100 closes the sender and shows the timeout dialog.
			case 0:
				long currentTime = System.currentTimeMillis();
				if (currentTime - mPreTime >= MIN_CLICK_DELAY_TIME) {
					mPreTime = currentTime;
					progressDialog.incrementProgressBy(1);
					timeoutHandler.sendEmptyMessageDelayed(0,
							MIN_CLICK_DELAY_TIME + 300);
					if (progressDialog.getProgress() >= progressDialog.getMax()) {
						progressDialog.dismiss();
						mBroadCastUdp.closesocket();
						mBroadCastUdp = null;
						MessageDialog.showCustomMessageOKNoTitle(
								ConfigWiFiAndAddDeviceActivity.this,
								R.string.str_config_timeout);
						break;
					}
					// Remembers the scan entry whose SSID equals the field text, for the later
					// rejoin in message 5.
					String previousWiFi = wifi_ssid_et.getText().toString();
					List<ScanResult> wifilist = mWifiManager.getScanResults();
					int scanIndex = 0;
					if (wifilist.size() == 0) {
						mWifiManager.startScan();
					}
					for (ScanResult sr : wifilist) {
						if (sr.SSID.contentEquals(previousWiFi)) {
							mPreviousScanResult = sr;
							break;
						}
					}
					scanIndex = 0;
					// The first prefixed scan result is joined with the configuration passphrase.
					// The next round is already posted above, so returning here does not stop the
					// rounds.
					for (ScanResult sr : wifilist) {
						scanIndex = scanIndex + 1;
						if (sr.SSID.startsWith(mConfigWiFiPrefix)
								|| sr.SSID.startsWith("\"" + mConfigWiFiPrefix)) {
							mOperation = CONFIG_OPERATE_CONNECT_TARGET_WIFI;
							connectWiFi(sr, mConfigWiFiPassword);
							return;
						}
					}
					mWifiManager.startScan();
				}
				break;
			// Credential broadcast: sending is skipped while no network is connected, but the
			// one-second re-post and the tick count continue. For example, mTryTimes 19 becomes
			// 20, and 20 % 20 == 0 adds a percent.
			case 1:
				if (mNetworkConnected) {
					mBroadCastUdp.searchDevice(wifi_ssid,wifi_psw);
				}
				timeoutHandler.sendEmptyMessageDelayed(1, 1 * 1000);
				mTryTimes++;
				if (mTryTimes % 20 == 0) {
					progressDialog.incrementProgressBy(1);
				}
				break;
			// Uuid poll: it stops re-posting as soon as mOperation leaves PEER_RECV_CONNECT_DATA,
			// so resetting mOperation ends this loop.
			case 2:
				if (mOperation == CONFIG_OPERATE_PEER_RECV_CONNECT_DATA) {
					if (mTryTimes % 20 == 0) {
						progressDialog.incrementProgressBy(1);
					}
					timeoutHandler.sendEmptyMessageDelayed(2, 1 * 1000);
					mTryTimes++;
					if (mNetworkConnected) {
						mBroadCastUdp.getConfigDevice();
					}
				}
				break;
			// Carries the device id in msg.obj. deviceID is recorded so that onStop can delete the
			// camera, and the UDP thread is stopped before the service takes over.
			case 3:
				String did = (String) msg.obj;
				deviceID = did;
				if (mBroadCastUdp != null) {
					mBroadCastUdp.mStarting = false;
					mBroadCastUdp.closesocket();
					mBroadCastUdp = null;
				}
				// While the camera's status is not 2, it asks the service to connect again. Once
				// it is 2, the temporary camera is removed and AddDeviceActivity is opened for
				// result 201.
				if (BridgeService.mSelf.getCamera(did).status != 2) {
					BridgeService.mSelf.ConnectTo(did);
				} else {
					BridgeService.mSelf.deleteCamera(did);
					Intent in = new Intent(ConfigWiFiAndAddDeviceActivity.this,
							AddDeviceActivity.class);
					in.putExtra("add_device_action",
							R.string.config_wifi_and_add_device);
					in.putExtra("cameraid", did);
					startActivityForResult(in, 201);
				}
				mWifiManager.getConnectionInfo();
				// Message 3 re-posts itself every 4 s with one percent more each time. Starting
				// from 70, set by the receiver, progress reaches 100 after about 30 rounds (about
				// two minutes), when the camera is deleted and the activity finishes.
				if (progressDialog.getProgress() == 100) {
					BridgeService.mSelf.deleteCamera(did);
					showToast(R.string.smartlink_config_timeout);
					finish();
				}
				progressDialog.incrementProgressBy(1);
				Message msgs = new Message();
				msgs.what = 3;
				msgs.obj = did;
				timeoutHandler.sendMessageDelayed(msgs, 4000);
				break;
			// Starts the port-8601 listener and the five-second progress tick of message 6.
			case 4:
				mBroadcastReciever = new DeviceBroadCastUdp();
				mBroadcastReciever.start();
				timeoutHandler.sendEmptyMessageDelayed(6, 5000);
				break;
			// Rejoins the remembered network with the typed password and re-posts itself;
			// MyBroadCast removes message 5 once Wi-Fi connects in the NONE or ENABLE_WIFI state.
			case 5:
				connectWiFi(mPreviousScanResult, wifi_pwd_et.getText()
						.toString());
				mWifiManager.startScan();
				timeoutHandler.sendEmptyMessageDelayed(5, MIN_CLICK_DELAY_TIME + 300);
			// Adds one percent every 5 s and finishes the activity at 100, about 500 s from zero.
			case 6:
				progressDialog.incrementProgressBy(1);
				timeoutHandler.sendEmptyMessageDelayed(6, 5000);
				if (progressDialog.getProgress() == 100) {
					showToast(R.string.smartlink_config_timeout);
					finish();
				}
				break;
			// Posted by BroadCastUdp when its loop exits through the stop check.
			case 7:
				showToast(R.string.str_config_error);
				finish();
				break;
			default:
				break;
			}
		};
	};
	private String deviceID = "";
	private boolean hasAdddevice = false;
	private long mPreTime = 0;
	private int mTick = 0;
	
	/**
	 * Runs on a service thread and moves the callback onto P2PMsgHandler, using msgType as what
	 * and the JSON in the "json" extra.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgType, String jsonData) {
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgType;
			bd.putString("json", jsonData);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/**
	 * Parses the forwarded JSON; a parse error is only printed.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			String json = bd.getString("json");
			JSONObject jsonData = null;
			try {
				jsonData = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	private Handler P2PDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Builds a WifiConfiguration from the scan result's capabilities string, replaces any saved
	 * network with the same SSID, and then enables only the new entry. Every exception, including
	 * a null scanResult, is printed and swallowed, so callers get no failure signal.
	 */
	public void connectWiFi(ScanResult scanResult, String networkPass) {
		try {
			String networkSSID = scanResult.SSID;
			WifiConfiguration conf = new WifiConfiguration();
			conf.SSID = "\"" + networkSSID + "\"";
			conf.status = WifiConfiguration.Status.DISABLED;
			conf.priority = 40;
			// Checks "WEP" before "WPA", so a capabilities string that mentions both is configured
			// as WEP.
			if (scanResult.capabilities.toUpperCase().contains("WEP")) {
				Log.v(TAG, "Configuring WEP");
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				// A key made only of hex digits, such as A1B2C3, is stored bare as a hex key. Any
				// other key, such as abcxyz, is wrapped in quotes and treated as an ASCII key.
				if (networkPass.matches("^[0-9a-fA-F]+$")) {
					conf.wepKeys[0] = networkPass;
				} else {
					conf.wepKeys[0] = "\"".concat(networkPass).concat("\"");
				}
				conf.wepTxKeyIndex = 0;
			} else if (scanResult.capabilities.toUpperCase().contains("WPA")) {
				Log.v(TAG, "Configuring WPA");
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				// WifiConfiguration expects a quoted ASCII passphrase for WPA-PSK.
				conf.preSharedKey = "\"" + networkPass + "\"";
			} else {
				Log.v(TAG, "Configuring OPEN network");
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedAuthAlgorithms.clear();
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			}
			WifiManager wifiManager = (WifiManager) getApplication()
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
			// Removes only the first saved entry whose SSID is the quoted name or starts with the
			// bare name, so that addNetwork does not leave two entries behind.
			for (WifiConfiguration i : list) {
				if (i.SSID != null
						&& (i.SSID.equals("\"" + networkSSID + "\"") || i.SSID
								.startsWith(networkSSID))) {
					Log.v(TAG, "WifiConfiguration SSID " + i.SSID);
					boolean isDisconnected = wifiManager.disconnect();
					Log.v(TAG, "isDisconnected : " + isDisconnected);
					boolean isRemoved = wifiManager.removeNetwork(i.networkId);
					Log.v("WifiConfiguration", "isRemoved : " + isRemoved);
					break;
				}
			}
			// addNetwork returns -1 on failure; the id is only logged, and the lookup below
			// searches by SSID instead.
			int networkId = wifiManager.addNetwork(conf);
			Log.v(TAG, "Add result " + networkId);
			list = wifiManager.getConfiguredNetworks();
			// For the first matching saved entry, it disconnects, disables every saved network,
			// enables that entry with disableOthers set, saves and reconnects.
			for (WifiConfiguration i : list) {
				if (i.SSID != null
						&& (i.SSID.equals("\"" + networkSSID + "\"") || i.SSID
								.startsWith(networkSSID))) {
					Log.v(TAG, "WifiConfiguration SSID " + i.SSID);
					boolean isDisconnected = wifiManager.disconnect();
					Log.v(TAG, "isDisconnected : " + isDisconnected);
					list = wifiManager.getConfiguredNetworks();
					for (WifiConfiguration c : list) {
						wifiManager.disableNetwork(c.networkId);
					}
					boolean isEnabled = wifiManager.enableNetwork(i.networkId, true);
					Log.v(TAG, "isEnabled : " + isEnabled);
					wifiManager.saveConfiguration();
					boolean isReconnected = wifiManager.reconnect();
					Log.v(TAG, "isReconnected : " + isReconnected);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToast(int rid) {
		Toast.makeText(this, getResources().getString(rid), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 201) {
			if (data != null) {
				setResult(201, data);
				finish();
			}
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!deviceID.equals(""))
			BridgeService.mSelf.deleteCamera(deviceID);
		timeoutHandler.removeMessages(0);
		timeoutHandler.removeMessages(1);
		timeoutHandler.removeMessages(2);
		timeoutHandler.removeMessages(3);
		timeoutHandler.removeMessages(4);
		timeoutHandler.removeMessages(5);
		timeoutHandler.removeMessages(6);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		mOperation = CONFIG_OPERATE_NONE;
		if (mBroadCastUdp != null) {
			mBroadCastUdp.mStarting = false;
			mBroadCastUdp.closesocket();
			mBroadCastUdp = null;
		}
		this.unregisterReceiver(mMyReceiver);
		mBridgeService.unbindSetNull(mServiceStub);
		unbindService(mConn);
		super.onDestroy();
	}

	private ArrayList<String> iplist = new ArrayList<String>();

	/**
	 * Collects the host address of every non-loopback interface address into iplist. A
	 * SocketException leaves the list partly filled, and the method returns null in every case.
	 */
	private String getLocalIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						iplist.add(inetAddress.getHostAddress().toString());
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * Rebuilds the interface list on each call, so it reflects the addresses current at that
	 * moment. The receiver uses it to drop this phone's own broadcasts.
	 */
	private boolean isLocalIP(String sip) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.getHostAddress().toString()
								.contentEquals(sip)) {
							return true;
						}
					}

				}
			}
		} catch (SocketException ex) {
		}
		return false;
	}

	/**
	 * Handles connectivity broadcasts registered in onCreate.
	 */
	private class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager == null ? null
						: mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
						// The SSID field is refreshed only before configuration starts or after
						// returning from Wi-Fi settings. This avoids overwriting it while the
						// phone hops to the configuration network.
						if (mOperation == CONFIG_OPERATE_ENABLE_WIFI
								|| mOperation == CONFIG_OPERATE_NONE) {
							start_config.setClickable(true);
							String ssid = wifiInfo.getSSID();
							if (ssid != null) {
								if (ssid.charAt(0) == '"') {
									wifi_ssid_et.setText(ssid.subSequence(1,
											ssid.length() - 1));
								} else {
									wifi_ssid_et.setText(ssid);
								}
							}
							timeoutHandler.removeMessages(5);
						}
					}
					// Any connected network, not only Wi-Fi, counts as connected for the send
					// gates of messages 1 and 2.
					mNetworkConnected = true;
				} else {
					mNetworkConnected = false;
				}
			}
		}
	}

	/**
	 * Starts true, so message 1 sends at once even before the first connectivity broadcast
	 * arrives.
	 */
	private boolean mNetworkConnected = true;
	

	/**
	 * Reads the current connection's frequency in MHz and reports 5 GHz for values strictly
	 * between 4900 and 5900. For example, 5180 gives true and 2437 gives false.
	 */
	public static boolean isWifi5G(Context context) {
		boolean is5G = false;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int frequency = 0;
		// Above Lollipop, WifiInfo supplies the frequency directly. Older versions strip the first
		// and last characters of the SSID (the quotes) and take the frequency of the first
		// matching cached scan result.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			frequency = wifiInfo.getFrequency();
		} else {
			String ssid = wifiInfo.getSSID();
			if (ssid != null && ssid.length() > 2) {
				String ssidTemp = ssid.substring(1, ssid.length() - 1);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				for (ScanResult scanResult : scanResults) {
					if (scanResult.SSID.equals(ssidTemp)) {
						frequency = scanResult.frequency;
						break;
					}
				}

			}
		}
		// A frequency of 0, from no match, an SSID of two characters or fewer, or empty scan
		// results, falls outside the range and counts as 2.4 GHz.
		if (frequency > 4900 && frequency < 5900) {
			// Belongs to 5GHz Wifi
			is5G = true;
		} else {
			// Belongs to 2.4GHz wifi
			is5G = false;
		}
		return is5G;
	}
	/**
	 * One socket bound to port 8600 is shared by the receive loop and by the short-lived sender
	 * threads of searchDevice and getConfigDevice. Whichever runs first creates it.
	 */
	public class BroadCastUdp extends Thread {
		private DatagramSocket udpSocket = null;
		private String mRecvUUID;
		private int DEFAULT_PORT = 8600;
		private final int MAX_DATA_PACKET_LENGTH = 1024;
		private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		/**
		 * Volatile so that closesocket and the UI thread can stop the receive loop from another
		 * thread.
		 */
		public volatile boolean mStarting;
		private final int SET_CONFIG_WIFI_CMD = 0x111;
		private final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
		private final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
		private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
		private final int START_CODE = 0x4844;

		/**
		 * Sends one 132-byte broadcast on a new thread. Bytes 0 and 1 are START_CODE low byte
		 * first, and bytes 2 and 3 are SET_CONFIG_WIFI_CMD low byte first. The SSID starts at
		 * offset 4 and the password at offset 68, each zero-padded.
		 */
		public void searchDevice(final String ssid, final String pwd) {
			
				new Thread(new Runnable() {

					@Override
					public void run() {
						// 4-byte header, SSID at offset 4, password at offset 68
						byte[] searchDataArray = new byte[132];
						for (int i = 0; i < searchDataArray.length; i++) {
							searchDataArray[i] = 0;
						}
						searchDataArray[0] = 0x44;
						searchDataArray[1] = 0x48;
						searchDataArray[2] = 0x11;
						searchDataArray[3] = 0x01;

						// getBytes uses the default charset. An SSID longer than 64 bytes runs
						// into the password area, and one longer than 128 bytes makes arraycopy
						// throw, which the catch below logs.
						byte[] ssidb = ssid.getBytes();
						System.arraycopy(ssidb, 0, searchDataArray, 4, ssidb.length);
						
						byte[] pwdb = pwd.getBytes();
						System.arraycopy(pwdb, 0, searchDataArray, 68, pwdb.length);
						try {
							if (udpSocket == null) {
								udpSocket = new DatagramSocket(DEFAULT_PORT);
								udpSocket.setBroadcast(true);
							}
							DatagramPacket searchData = new DatagramPacket(
									buffer, MAX_DATA_PACKET_LENGTH);

							// The destination defaults to the broadcast address and port 8600,
							// unless the ipc.config.host or ipc.config.port system properties are
							// set.
							InetAddress broadcastAddr = InetAddress
									.getByName(System.getProperty("ipc.config.host", "255.255.255.255"));
							searchData.setAddress(broadcastAddr);
							searchData.setData(searchDataArray);
							searchData.setLength(searchDataArray.length);
							searchData.setPort(Integer.getInteger("ipc.config.port", DEFAULT_PORT));
							udpSocket.send(searchData);
						} catch (Exception e) {
							Log.e("udpSocket", "searchDevice+++++" + e.toString());
						}
					}
				}).start();
			}
			

		/**
		 * Sends a 36-byte packet with header bytes 0x44 0x48 and GET_CONFIG_DEVICE_INFO_CMD low
		 * byte first. The uuid from the first reply starts at offset 4, so uuids up to 32 bytes
		 * fit.
		 */
		public void getConfigDevice() {
			
				new Thread(new Runnable() {

					@Override
					public void run() {
						// It does nothing until a reply has supplied a uuid of at least 5
						// characters. Send errors are dropped silently.
						if(mRecvUUID == null || mRecvUUID.length() < 5){
							return;
						}
						byte[] searchDataArray = new byte[36];
						for (int i = 0; i < searchDataArray.length; i++) {
							searchDataArray[i] = 0;
						}
						searchDataArray[0] = 0x44;
						searchDataArray[1] = 0x48;
						searchDataArray[2] = 0x12;
						searchDataArray[3] = 0x01;
						byte[] uuidb = mRecvUUID.getBytes();
						System.arraycopy(uuidb, 0, searchDataArray, 4, uuidb.length);
						try {
							if (udpSocket == null) {
								udpSocket = new DatagramSocket(DEFAULT_PORT);
								udpSocket.setBroadcast(true);
							}
							DatagramPacket searchData = new DatagramPacket(
									buffer, MAX_DATA_PACKET_LENGTH);

							InetAddress broadcastAddr = InetAddress
									.getByName(System.getProperty("ipc.config.host", "255.255.255.255"));
							searchData.setAddress(broadcastAddr);
							searchData.setData(searchDataArray);
							searchData.setLength(searchDataArray.length);
							searchData.setPort(Integer.getInteger("ipc.config.port", DEFAULT_PORT));
							udpSocket.send(searchData);
						} catch (Exception e) {
						}
					}
				}).start();
			}

		/**
		 * Clearing mStarting before closing makes the blocked receive fail, so the loop reaches
		 * its stop check.
		 */
		public void closesocket() {
			mStarting = false;
			if (udpSocket != null) {
				udpSocket.close();
			}
		}

		@Override
		public void run() {
			int tryTimes = 0;
			DatagramPacket recivedata;
			try {
				if (udpSocket == null) {
					udpSocket = new DatagramSocket(DEFAULT_PORT);
				}
				recivedata = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			} catch (Exception e) {
				mStarting = false;	
				Log.e("udpSocket", "run()+++++" + e.toString());
				return;
			}
			mStarting = true;
			while (true) {
				// The stop branch also closes and clears the socket. A later send then creates a
				// fresh one.
				if (!mStarting || tryTimes >= 10) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timeoutHandler.sendEmptyMessage(7);
						}
					});
					mStarting = false;
					if (!udpSocket.isClosed()) {
						udpSocket.close();
					}
					udpSocket = null;
					break;
				}
				tryTimes = tryTimes+1;
				try {
					udpSocket.receive(recivedata);
					if (recivedata == null || recivedata.getLength() == 0) {
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				String json = null;
				// The JSON is read from byte 8 to the end of the whole 1024-byte buffer,
				// regardless of the received length, and decoded as UTF-8.
				byte [] jsonBytes = new byte[buffer.length - 8] ;
				System.arraycopy(buffer, 8, jsonBytes, 0, jsonBytes.length);
				try {
					json = new String(jsonBytes, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					continue;
				}
				// This phone's own broadcasts come back on the same port; the counter is undone so
				// they do not use up the 10 attempts.
				if(isLocalIP( recivedata.getAddress().getHostAddress())){
					tryTimes = tryTimes-1;
					continue;
				}
				JSONObject jsonData = null;
				try {

					jsonData = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply with both "pwd" and "uuid" switches polling from message 1 to message 2
				// and sets progress to 50.
				if (jsonData != null) {
					try {
						String pwd = jsonData.getString("pwd");
						mRecvUUID = jsonData.getString("uuid");
						mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;
						timeoutHandler.removeMessages(1);
						timeoutHandler.sendEmptyMessage(2);
						progressDialog.setProgress(50);
					} catch (JSONException e1) {
						e1.printStackTrace();
						try {
							// A reply without "pwd" makes getString throw, so it is read here as
							// the device's answer, carrying "uuid" and "type".
							did = jsonData.getString("uuid");
							devType = jsonData.getInt("type");

							// A device already in the service's camera list goes straight to
							// AddDeviceActivity, and the thread ends without posting message 7.
							for (CameraParamsBean camera : BridgeService.mSelf.getCameraList()) {
								if (camera.did.contentEquals(did)) {
									Intent in = new Intent(
											ConfigWiFiAndAddDeviceActivity.this,
											AddDeviceActivity.class);
									in.putExtra("add_device_action",
											R.string.config_wifi_and_add_device);
									in.putExtra("cameraid", did);
									startActivityForResult(in, 201);
									return;
								}
							}
							// A new device is added with admin credentials and progress 70.
							// Polling stops, and message 3 follows 8 s later with the id.
							if (did != null && !did.equals("")	) {
								progressDialog.setProgress(70);
								BridgeService.mSelf.addCamera("admin", did, "admin", "admin");
								timeoutHandler.removeMessages(2);
								Message msg = new Message();
								msg.what = 3;
								msg.obj = did;
								timeoutHandler.sendMessageDelayed(msg, 8000);
							}
							if (!udpSocket.isClosed()) {
								udpSocket.close();
							}
							break;
						} catch (Exception e) {
							// A reply that fits neither form restarts message-2 polling and keeps
							// receiving.
							mOperation = CONFIG_OPERATE_PEER_RECV_CONNECT_DATA;
							timeoutHandler.sendEmptyMessage(2);
			 
							e.printStackTrace();
						}
					}
				}

			}

		}
	}

	/**
	 * Listens on port 8601 and reads each packet exactly to its received length. It opens
	 * AddDeviceActivity when a SmLinkReport with Status IpOk arrives.
	 */
	public class DeviceBroadCastUdp extends Thread {
		private DatagramSocket udpSocket;
		private int DEFAULT_PORT = 8601;
		private final int MAX_DATA_PACKET_LENGTH = 1024;
		private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
		public boolean mStarting = true;

		public DeviceBroadCastUdp() {

		}

		public void closesocket() {
			if (udpSocket != null) {
				udpSocket.close();
			}
		}

		@Override
		public void run() {
			DatagramPacket recivedata;
			try {
				udpSocket = new DatagramSocket(DEFAULT_PORT);
				recivedata = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return;
			}
			// mStarting is a plain field, so only the loop itself reliably sees it cleared.
			while (mStarting) {
				try {
					udpSocket.receive(recivedata);
					if (recivedata.getLength() == 0) {
						continue;
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					continue;
				}
				String json = new String(buffer, 0, recivedata.getLength());
				Log.d(TAG, "json:" + json);
				JSONObject jsonData = null;
				try {
					jsonData = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonData != null) {
					try {
						JSONObject smlr = jsonData
								.getJSONObject("SmLinkReport");
						String status = smlr.getString("Status");
						// IpSetting reports are skipped while the device is still obtaining an
						// address.
						if( status.contentEquals("IpSetting")){
							continue;
						}
						// IpOk must carry both "IP" and "DID"; a missing key throws JSONException,
						// and the loop keeps waiting.
						if (status.contentEquals("IpOk")) {
							String ipcip = smlr.getString("IP");
							String did = smlr.getString("DID");
							Intent in = new Intent(
									ConfigWiFiAndAddDeviceActivity.this,
									AddDeviceActivity.class);
							in.putExtra("add_device_action",
									R.string.config_wifi_and_add_device);
							in.putExtra("cameraid", did);
							startActivityForResult(in, 201);
							if (!udpSocket.isClosed()) {
								udpSocket.close();
							}
							mStarting = false;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
				}
			}
			if (udpSocket != null) {
				udpSocket.close();
			}

		}
	}
}
