/*
 * Boots the app under Robolectric far enough to see its first screen. The test serves
 * BridgeService's binder to bindService and finds the launcher activity through the package
 * manager, so it follows whichever activity the manifest marks. It then walks the content view
 * depth first and prints one line per view. The run asserts nothing; its output is the printed
 * tree.
 */
package com.brabeRel.p2pclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does Android's part and no more. It creates BridgeService, serves its binder
 * to the bind call, launches the launcher activity and prints what the screen shows. No test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BridgeService service = Robolectric.setupService(BridgeService.class);
		// Registers the service's binder under BridgeService's component, so a bindService from
		// the launched activity connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BridgeService.class), service.onBind(null));
		// The launch intent names the class as a string, so it is loaded by name and narrowed to
		// Activity before it is built and taken through setup.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print((ViewGroup) screen.findViewById(android.R.id.content), "  ");
	}

	private static void print(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			// A view without an ID prints an empty name. A TextView, which includes EditText and
			// Button, also prints its text and any hint. A view that is not VISIBLE is marked
			// hidden, and a group recurses with two more spaces of indent.
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
					+ (((TextView) view).getHint() == null ? "" : " hint \"" + ((TextView) view).getHint() + "\"") : "";
			String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + shown);
			if (view instanceof ViewGroup) {
				print((ViewGroup) view, indent + "  ");
			}
		}
	}
}
