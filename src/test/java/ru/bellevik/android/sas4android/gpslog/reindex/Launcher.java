package ru.bellevik.android.sas4android.gpslog.reindex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start under Robolectric: the host creates MainActivity, then this does what a person at the
 * screen does: types the track path (system property log.path) and clicks Start. It prints the
 * result dialog's message as "Result: message".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String logPath = System.getProperty("log.path");
		if (logPath != null) {
			((EditText) activity.findViewById(R.id.editTextLogPath)).setText(logPath);
		}
		System.out.println("Result: " + reindex(activity));
	}

	/** Clicks Start, idles the main looper until the result dialog shows and returns its message. */
	static String reindex(MainActivity activity) throws InterruptedException {
		activity.findViewById(R.id.buttonStart).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 6000 && dialog instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		return shadowOf(dialog).getMessage().toString();
	}
}
