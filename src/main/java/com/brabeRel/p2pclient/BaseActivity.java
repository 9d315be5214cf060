/*
 * Base activity that shows a short toast from either a literal string or a string resource. The
 * resource form resolves the ID and passes the text to the string form.
 */
package com.brabeRel.p2pclient;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int rid) {
		showToast(getResources().getString(rid));
	}
}
