/*
 * Form that collects a camera's ID, name, user and password and returns them to its caller as a
 * RESULT_OK intent, then finishes. The caller can prefill the ID with the "cameraid" extra and
 * choose the title with "add_device_action".
 */
package com.brabeRel.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private EditText camera_id_et;
	private EditText camera_name_et;
	private EditText camera_user_et;
	private EditText camera_pwd_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		Intent intent = getIntent();
		// Without an "add_device_action" extra, the title falls back to the
		// WiFi-config-and-add-device string resource.
		setTitle(intent.getIntExtra("add_device_action", R.string.config_wifi_and_add_device));
		camera_id_et = findViewById(R.id.camera_id_et);
		camera_name_et = findViewById(R.id.camera_name_et);
		camera_user_et = findViewById(R.id.camera_user_et);
		camera_pwd_et = findViewById(R.id.camera_pwd_et);
		camera_id_et.setText(intent.getStringExtra("cameraid"));
		findViewById(R.id.done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String did = camera_id_et.getText().toString().trim();
		// Only the trimmed ID is required, so an ID of only spaces counts as empty and the screen
		// stays open. Name, user and password go back untrimmed and may be empty.
		if (did.equals("")) {
			showToast(R.string.camera_id_empty);
			return;
		}
		Intent data = new Intent();
		data.putExtra("cameraid", did);
		data.putExtra("camera_name", camera_name_et.getText().toString());
		data.putExtra("camera_user", camera_user_et.getText().toString());
		data.putExtra("camera_pwd", camera_pwd_et.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
