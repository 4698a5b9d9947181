/*
 * Robolectric tests of MainActivity covering its default path, the portrait lock, the saved path,
 * the binary index written for a track, the error text shown in the result dialog, and the
 * double-back quit. The reindex helper writes a track to the temporary folder as gpsLog.plt and
 * points a fresh activity at it. Launcher.reindex then clicks Start and waits for the result
 * dialog. The index lands beside the track as gpsLog.new.index, with one 40-byte record per
 * segment.
 */
package ru.bellevik.android.sas4android.gpslog.reindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Six two-byte lines, so the first point of every track built on it starts at byte offset 12.
	 */
	private static final String HEADER = "h\nh\nh\nh\nh\nh\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static EditText pathField(MainActivity activity) {
		return activity.findViewById(R.id.editTextLogPath);
	}

	/**
	 * Each call overwrites the same gpsLog.plt, so later calls in one test replace the earlier
	 * track and index.
	 */
	private String reindex(String track) throws Exception {
		File log = new File(folder.getRoot(), "gpsLog.plt");
		Files.write(log.toPath(), track.getBytes("UTF-8"));
		MainActivity activity = start();
		pathField(activity).setText(log.getPath());
		return Launcher.reindex(activity);
	}

	@Test
	public void opensWithDefaultPathAndLockedOrientation() {
		MainActivity activity = start();
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/SAS4Android/work/gpsLog.plt",
				pathField(activity).getText().toString());
		assertEquals("Start", ((Button) activity.findViewById(R.id.buttonStart)).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void editedPathIsSavedAndShownOnNextLaunch() {
		// Only the text is set, with no click, so the preference must be written as the field
		// changes.
		pathField(start()).setText("/sdcard/track.plt");
		assertEquals("/sdcard/track.plt", PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("log_path", null));
		assertEquals("/sdcard/track.plt", pathField(start()).getText().toString());
	}

	@Test
	public void reindexWritesOneRecordPerSegment() throws Exception {
		// p1 at offset 12 and p2 864 s later form one segment; after a blank line, p3 7776 s later
		// starts the next one at offset 51, which p4 and the last point, p5, join.
		String message = reindex(HEADER + "10,20,0,0,25570.5\n" + "-10,30,0,0,25570.51\n" + "\n"
				+ "50,-40,0,0,25570.6\n" + "0,0,0,0,25570.601\n" + "5,5,0,0,25570.602\n\n");
		assertEquals("Done", message);
		File index = new File(folder.getRoot(), "gpsLog.new.index");
		// Two records of 40 bytes each (two longs, four ints, one long).
		assertEquals(80, index.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
			// The times differ by 864000 ms, the 864 s between p1 and p2.
			assertRecord(in, 129600000L, 130464000L, 149130808, 156587349, 126723040, 141712415, 12);
			// Offset 51 is 12 header bytes, plus 18 for p1's line, 20 for p2's and 1 for the blank
			// line.
			assertRecord(in, 138240000L, 138413000L, 104391566, 137945998, 91038482, 134217728, 51);
		}

		// A last point after a gap gets a segment of its own.
		assertEquals("Done", reindex(HEADER + "10,20,0,0,25570.5\n" + "50,-40,0,0,25570.6\n"));
		// Still 80 bytes, so the file is rewritten rather than appended to.
		assertEquals(80, index.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
			// Skips the first record, leaving the lone point's segment.
			in.skipBytes(40);
			// Offset 30 is 12 header bytes plus the 18-byte first point line, and min and max are
			// equal because one point is both.
			assertRecord(in, 138240000L, 138240000L, 104391566, 104391566, 91038482, 91038482, 30);
		}
	}

	private static void assertRecord(DataInputStream in, long minTime, long maxTime, int minX, int maxX,
			int yOfMaxLatitude, int yOfMinLatitude, long startOffset) throws IOException {
		assertEquals(minTime, in.readLong());
		assertEquals(maxTime, in.readLong());
		assertEquals(minX, in.readInt());
		assertEquals(maxX, in.readInt());
		assertEquals(yOfMaxLatitude, in.readInt());
		assertEquals(yOfMinLatitude, in.readInt());
		assertEquals(startOffset, in.readLong());
	}

	@Test
	public void reindexErrorsShowTheirMessage() throws Exception {
		MainActivity activity = start();
		String missing = folder.getRoot().getPath() + "/none.plt";
		pathField(activity).setText(missing);
		// Each failure's exception message becomes the dialog text, here the file-open error.
		assertEquals(missing + " (No such file or directory)", Launcher.reindex(activity));
		assertEquals("For input string: \"noon\"", reindex(HEADER + "1,2,0,0,noon\n"));
		// The truncated last line has only two comma-separated fields, so reading field index 4
		// fails.
		assertEquals("Index 4 out of bounds for length 2", reindex(HEADER + "1,2,0,0,25570.5\n50,-4"));
	}

	@Test
	public void backTwiceWithin2000msQuits() {
		MainActivity activity = start();
		activity.onBackPressed();
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = start();
		activity.onBackPressed();
		// After a full 2000 ms the second press no longer quits, so the window excludes exactly
		// 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}
}
