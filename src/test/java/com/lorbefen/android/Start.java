/*
 * Runs the whole app in one Robolectric test and logs each screen it reaches. start() opens the
 * launcher activity, then passes each next started intent to show(), which builds the activity,
 * settles it and hands it to print(). Between screens, start() plays the user on Register, Verify
 * and LorbefenTab. print() walks the view tree with texts(), adds the latest dialog if it is
 * showing, and on x86_64 renders the screen through picture(). The screens counter numbers the
 * picture files so they sort in the order the screens were visited. The loop ends after the tabs,
 * or when an intent names no activity.
 */
package com.lorbefen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbefen.android.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on its host, Robolectric, against the stand-in server (mvn -q test -Dtest=Start):
 * launches it by its launcher intent, follows the activities it starts and prints each screen's
 * activity and visible texts. Where a screen waits for the user it acts as one: it signs a US
 * phone up with the code the server "sent", then opens each tab. On x86_64 each screen is also
 * saved as a PNG under target/screens (Robolectric's native graphics are not shipped for Arm).
 */
@RunWith(Start.Runner.class)
public class Start {

	/**
	 * Checked once at class load; the JVM reports a 64-bit x86 host as amd64 or x86_64, depending
	 * on the platform.
	 */
	private static final boolean PICTURES = "amd64".equals(System.getProperty("os.arch"))
			|| "x86_64".equals(System.getProperty("os.arch"));
	/**
	 * Counts saved pictures only, and becomes the two-digit prefix of each file name.
	 */
	private int screens = 0;

	public static class Runner extends RobolectricTestRunner {
		static {
			if (PICTURES) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = Host.start();
		System.out.println("Stand-in server at " + Host.server().url());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The launcher intent is resolved through the package manager and given an explicit class,
		// because show() only opens intents that name a component.
		launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

		Activity screen = show(launch);
		// Each pass opens the activity the previous screen started, and a null from show() ends
		// the walk.
		while ((screen = show(Host.nextStarted())) != null) {
			if (screen instanceof Register) {
				((EditText) screen.findViewById(R.id.phone_number)).setText("2125550199");
				// The phone field is focused before activate is pressed, as RegisterTest also
				// does.
				org.robolectric.Shadows.shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.phone_number));
				screen.findViewById(R.id.activate).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (screen instanceof Verify) {
				((EditText) screen.findViewById(R.id.code)).setText(Host.server().codeFor("+12125550199"));
				screen.findViewById(R.id.activate).performClick();
			} else if (screen instanceof LorbefenTab) {
				LorbefenTab tabs = (LorbefenTab) screen;
				// The loop starts at index 1, so tab 0 is not selected again; each tab is settled
				// before it is printed.
				for (int tab = 1; tab < tabs.getTabWidget().getTabCount(); tab++) {
					tabs.getTabHost().setCurrentTab(tab);
					Host.settle();
					print(tabs);
				}
				// Leaves the loop after the tabs have been visited.
				break;
			}
			Host.settle();
		}
	}

	/** Opens the activity an intent names and prints it; null when there is none. */
	private Activity show(Intent intent) throws Exception {
		// Intents with no component, such as a chooser or an action meant for another app, are not
		// opened.
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() brings the activity to resumed, and Host.settle() runs before its texts are
		// printed.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		Host.settle();
		print(activity);
		return activity;
	}

	private void print(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		if (activity instanceof LorbefenTab) {
			name += " / " + Host.currentTab((LorbefenTab) activity).getClass().getSimpleName();
		}
		System.out.println("== " + name);
		View root = activity.getWindow().getDecorView();
		texts(root);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog() may return a dialog that was already dismissed, so only a showing
		// one is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   [dialog]");
			texts(dialog.getWindow().getDecorView());
		}
		if (PICTURES) {
			// For example, a third picture of "LorbefenTab / Recents" is saved as
			// 03-LorbefenTab-Recents.png.
			picture(root, String.format("%02d-%s.png", ++screens, name.replace(" / ", "-")));
		}
	}

	private static void texts(View view) {
		// A hidden view and its whole subtree are skipped, so only what is on screen is printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces so each text stays on one output line.
			System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void picture(View root, String file) throws Exception {
		DisplayMetrics display = root.getResources().getDisplayMetrics();
		// A zero width means the view was never laid out. It is then measured and laid out to the
		// full display, so the bitmap gets a non-zero size.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, display.widthPixels, display.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, file))) {
			// PNG is lossless, so the quality argument is ignored; the stream closes when the try
			// block ends.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (saved target/screens/" + file + ")");
	}
}
