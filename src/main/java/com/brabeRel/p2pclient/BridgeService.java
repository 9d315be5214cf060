/*
 * Bound service that holds the app's camera list and connects cameras on background threads.
 * Activities bind, get the service through ControllerBinder and register a ServiceStub. They then
 * hear a status message for each camera that ConnectTo reaches or fails to reach. The list is a
 * CopyOnWriteArrayList, so getCamera's iteration is unaffected by adds or deletes from other
 * threads. The stub field is volatile because the connect thread reads it.
 */
package com.brabeRel.p2pclient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.ServiceStub;
import p2p.P2PLink;

public class BridgeService extends Service {
	/** msgType handed to the ServiceStub when a camera's status changes. */
	public static final int MSG_CAMERA_STATUS = 0;
	public static BridgeService mSelf;
	private final ControllerBinder mBinder = new ControllerBinder();
	private final List<CameraParamsBean> mCameraList = new CopyOnWriteArrayList<CameraParamsBean>();
	private volatile ServiceStub mServiceStub;

	public class ControllerBinder extends Binder {
		public BridgeService getBridgeService() {
			return BridgeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSelf = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setServiceStub(ServiceStub stub) {
		mServiceStub = stub;
	}

	/**
	 * Clears the stub only while the caller's stub is still the registered one, so a late unbind
	 * from one activity does not drop a stub that a newer activity registered.
	 */
	public void unbindSetNull(ServiceStub stub) {
		if (mServiceStub == stub) {
			mServiceStub = null;
		}
	}

	public void addCamera(String name, String did, String user, String pwd) {
		mCameraList.add(new CameraParamsBean(name, did, user, pwd));
	}

	/**
	 * Linear search by device ID: when the same ID was added twice, the first entry wins, and null
	 * comes back when none matches.
	 */
	public CameraParamsBean getCamera(String did) {
		for (CameraParamsBean camera : mCameraList) {
			if (camera.did.equals(did)) {
				return camera;
			}
		}
		return null;
	}

	public List<CameraParamsBean> getCameraList() {
		return mCameraList;
	}

	public void deleteCamera(String did) {
		mCameraList.remove(getCamera(did));
	}

	/** Connects to the camera off the main thread; its status becomes 2 once it is online. */
	public void ConnectTo(String did) {
		final CameraParamsBean camera = getCamera(did);
		new Thread(new Runnable() {
			@Override
			public void run() {
				camera.status = P2PLink.connect(camera.did, camera.user, camera.pwd);
				// The stub is read once into a local so that an unbindSetNull between the null
				// check and the call cannot null it. A status of 3, for example, goes out as
				// {"status":3}.
				ServiceStub stub = mServiceStub;
				if (stub != null) {
					stub.onMessageRecieve(camera.did, MSG_CAMERA_STATUS,
							"{\"status\":" + camera.status + "}");
				}
			}
		}).start();
	}
}
