/*
 * Shows an untitled alert with a string-resource message and one OK button, whose null listener
 * leaves it only dismissing the dialog.
 */
package object.p2pipcam.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MessageDialog {

	public static void showCustomMessageOKNoTitle(Context context, int msgId) {
		new AlertDialog.Builder(context).setMessage(msgId)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
