/*
 * Builds a binary segment index for a GPS track text file the user names. onCreate keeps the path
 * in shared preferences, and the start button runs ReindexTask. ReindexTask reads the file through
 * TextFileInputStream, so each data line is paired with the byte offset where it starts. It splits
 * points into time segments and writes one 40-byte record per segment to gpsLog.new.index in the
 * log's directory. Spheric turns latitudes into pixel rows, while longitudes become pixel columns
 * inline. A progress dialog tracks the task, an alert shows its result, and two back presses
 * within two seconds quit.
 */
package ru.bellevik.android.sas4android.gpslog.reindex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MainActivity extends Activity {

	/**
	 * True for 2000 ms after a first back press; a press while it is true finishes the activity.
	 */
	private boolean secondBack;
	final Handler backHandler = new Handler();
	private Toast backToast;
	/**
	 * Built once in onCreate and reused by every run; it is not cancelable, so the user waits for
	 * the task to end.
	 */
	private ProgressDialog mProgressDialog;


	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Locks the current orientation so rotation does not recreate the activity while a task
		// uses this instance's dialog.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.indexing));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		
		backToast = Toast.makeText(this, R.string.press_back_againt_to_quit, Toast.LENGTH_SHORT);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The stored "log_path" wins; the external-storage path is only the first-run default.
		final String logPath = prefs.getString("log_path", Environment.getExternalStorageDirectory().getPath()+"/SAS4Android/work/gpsLog.plt");
		

        final EditText editTextLogPath = findViewById(R.id.editTextLogPath);
        editTextLogPath.setText(logPath);
        editTextLogPath.addTextChangedListener(new TextWatcher(){
     	   @Override
     	   public void afterTextChanged(Editable s) {}
     	   @Override
     	   public void beforeTextChanged(CharSequence s, 
     	     int start, int count, int after) {}
     	   @Override
     	   public void onTextChanged(CharSequence s, 
     	     int start, int before, int count) {
     		   // Commits on every keystroke, so the preference always holds the field's latest
     		   // text, even when it is empty.
     		   SharedPreferences.Editor ed = prefs.edit();
     		   ed.putString("log_path", s.toString());
     		   ed.commit();
     	   }});
        
        
        final Button buttonStart = findViewById(R.id.buttonStart);
        buttonStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
				// Reads the field again at click time rather than using the value loaded at
				// startup.
				final String logPath = ((EditText) findViewById(R.id.editTextLogPath)).getText().toString();
				new ReindexTask().execute(logPath);
				
			}
		});
        

	}

	/**
	 * Big-endian, as ByteBuffer defaults; for example, 1000 becomes six zero bytes, then 0x03 and
	 * 0xE8.
	 */
	private static byte[] long2ByteArray(long value)
	{
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	private static byte[] int2ByteArray(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}	

	public void onBackPressed() {
		if (secondBack) {
			backToast.cancel();
			finish();
		} else {
			secondBack = true;
			backToast.show();
			// Each first press posts its own reset after 2000 ms.
			backHandler.postDelayed(new Runnable() {
				public void run() {
					secondBack = false;
				}
			}, 2000);
		}	     
	}
	
	/**
	 * Scans the track off the UI thread and reports whole-percent progress; the dialog and alert
	 * are shown on the UI thread.
	 */
	private class ReindexTask extends AsyncTask<String, Integer, Void> {

		/**
		 * Keeps the "done" text unless a caught exception replaces it with its message.
		 */
		private String resultString = MainActivity.this.getString(R.string.done);
		@Override
		protected Void doInBackground(String... params) {
			
			final String logPath = params[0];
			BufferedReader buf = null;
			FileOutputStream fos = null;
			try {
				File gpsLogFile =  new File(logPath);
				// The output is always gpsLog.new.index beside the log, whatever the log is named,
				// and a new FileOutputStream truncates an existing file.
				File newIndexFile = new File(gpsLogFile.getParent()+"/gpsLog.new.index");
				final TextFileInputStream tfis = new TextFileInputStream(gpsLogFile);
				buf = new BufferedReader(new InputStreamReader(tfis,"UTF8"));
				fos = new FileOutputStream(newIndexFile);
				long fileSize = gpsLogFile.length();
	            
	            String str = null;
	            long bytesReaded = 0;
	            int previousPercent = 0;
	            // skip the six header lines of the track file
	            str=buf.readLine(); 
	            // Each readLine of a nonblank line must consume exactly one queued offset, so the
	            // header offsets are dropped to keep the queue aligned with later lines.
	            tfis.getOffset();
	            str=buf.readLine(); 
	            tfis.getOffset();
	            str=buf.readLine(); 
	            tfis.getOffset();
	            str=buf.readLine(); 
	            tfis.getOffset();
	            str=buf.readLine(); 
	            tfis.getOffset();
	            str=buf.readLine(); 
	            tfis.getOffset();
	            // Inverted bounds; the first data point overwrites them.
	            double minimumLatitude = 90;
	            double maximumLatitude = -90;
	            double minimumLongitude = 180;
	            double maximumLongitude = -180;
	            long minimumTime = 0;
	            long maximumTime = 0;
	            // Zero means no segment is open; data lines follow the headers, so none starts at
	            // offset 0.
	            long startOffset = 0;
	            str=buf.readLine(); 
				while (str != null){
					// A blank line gets no entry in the offset queue and holds no point.
					if (str.isEmpty()) {
						str=buf.readLine();
						continue;
					}
		            long lineOffset = tfis.getOffset();
					String[] splitted = str.split(",");
					// Counts characters plus one line break, so with CRLF endings or multi-byte
					// UTF-8 it falls short of the true byte count.
					bytesReaded += str.length()+1;
					if (startOffset == 0) {
						// Field 4 minus 25569, times 86400, rounded, gives seconds; for example,
						// 25570.5 gives 1.5 × 86400 = 129600.
						minimumTime = Math.round((Double.parseDouble(splitted[4])-25569) * 24*60*60);
						maximumTime = Math.round((Double.parseDouble(splitted[4])-25569) * 24*60*60);
		                minimumLongitude = Double.parseDouble(splitted[1]);
		                maximumLongitude = Double.parseDouble(splitted[1]);
		                minimumLatitude = Double.parseDouble(splitted[0]);
		                maximumLatitude = Double.parseDouble(splitted[0]);
						startOffset = lineOffset;
					}
					
					long currentTime = Math.round((Double.parseDouble(splitted[4])-25569) * 24*60*60);
					// Reads ahead now; the current point stays in splitted for the checks below.
					str=buf.readLine(); 
					// A point more than 1800 s after the segment's latest time closes the segment.
					if ((currentTime - maximumTime) > 30*60) {
						
						// Record layout: min and max time in ms, min and max column, the row for
						// max latitude, the row for min latitude, then the start offset, 40 bytes
						// in all.
						fos.write(long2ByteArray(minimumTime*1000));
						fos.write(long2ByteArray(maximumTime*1000));
						// Column = (180 + longitude) / 360 × 2^28; 0° gives 134217728 and 180°
						// gives 268435456, still within int range.
						fos.write(int2ByteArray((int) (((180 + minimumLongitude)/360)*(1<<(Spheric.MAX_ZOOM+7)))));
						fos.write(int2ByteArray((int) (((180 + maximumLongitude)/360)*(1<<(Spheric.MAX_ZOOM+7)))));
						// Rows grow southward, so the maximum latitude gives the smaller row and
						// is written first.
						fos.write(int2ByteArray(Spheric.latitudeToY(maximumLatitude)));
						fos.write(int2ByteArray(Spheric.latitudeToY(minimumLatitude)));
						fos.write(long2ByteArray(startOffset));


						// The point that broke the gap opens the new segment.
						minimumTime = Math.round((Double.parseDouble(splitted[4])-25569) * 24*60*60);
						maximumTime = Math.round((Double.parseDouble(splitted[4])-25569) * 24*60*60);
		                minimumLongitude = Double.parseDouble(splitted[1]);
		                maximumLongitude = Double.parseDouble(splitted[1]);
		                minimumLatitude = Double.parseDouble(splitted[0]);
		                maximumLatitude = Double.parseDouble(splitted[0]);
		                startOffset = lineOffset;
					} else {
						// Takes the latest point's time even if it is smaller, so the gap test
						// always measures from the previous point; for example, 1000 s then 2900 s
						// is a 1900 s gap and splits.
						maximumTime = currentTime;
						
						if (minimumLatitude > Double.parseDouble(splitted[0])) {
							minimumLatitude = Double.parseDouble(splitted[0]);
						}
						if (maximumLatitude < Double.parseDouble(splitted[0])) {
							maximumLatitude = Double.parseDouble(splitted[0]);
						}
						if (minimumLongitude > Double.parseDouble(splitted[1])) {
							minimumLongitude = Double.parseDouble(splitted[1]);
						}
						if (maximumLongitude < Double.parseDouble(splitted[1])) {
							maximumLongitude = Double.parseDouble(splitted[1]);
						}
					}
	                // Long arithmetic; for example, 5120 of 102400 bytes gives 5, and only
	                // increases are published.
	                int currentPercent = (int) (100 * (bytesReaded) / fileSize);
	                if (currentPercent > previousPercent) {
	                	previousPercent = currentPercent;
	                	publishProgress(currentPercent);
	                }
	            }
				// The end of the file closes the last segment, which holds the last point.
				if (startOffset != 0) {
					fos.write(long2ByteArray(minimumTime*1000));
					fos.write(long2ByteArray(maximumTime*1000));
					fos.write(int2ByteArray((int) (((180 + minimumLongitude)/360)*(1<<(Spheric.MAX_ZOOM+7)))));
					fos.write(int2ByteArray((int) (((180 + maximumLongitude)/360)*(1<<(Spheric.MAX_ZOOM+7)))));
					fos.write(int2ByteArray(Spheric.latitudeToY(maximumLatitude)));
					fos.write(int2ByteArray(Spheric.latitudeToY(minimumLatitude)));
					fos.write(long2ByteArray(startOffset));
				}
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				resultString = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				resultString = e.getMessage();
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				resultString = e.getMessage();
			}
			// Both streams are closed after the catches, so the caught failures still release the
			// files.
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			
			
			
			return null;
		}
		
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resets the bar left from a previous run before showing it.
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
		}


		@Override
		protected void onProgressUpdate(Integer ... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(final Void unused) {
			mProgressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(resultString);
			builder.setCancelable(false);
			builder.setPositiveButton(MainActivity.this.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				// Does nothing; the positive button only dismisses the alert.
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			builder.create().show();

		}
	}
	
	/**
	 * Spherical Mercator rows at zoom 21, with 2^28 pixels across the world.
	 */
	private static class Spheric {
		/**
		 * Reading MAX_ZOOM before its declaration works because it is a compile-time constant; the
		 * value is 2^27.
		 */
		private final static double halfPixelsAtMaxZoom = (1<<(Spheric.MAX_ZOOM+6));
		private final static double QUARTPI = Math.PI/4;
		private static final int MAX_ZOOM = 21;
	   	  public static int latitudeToY(double latitude) {
	   	    // Latitude 0 gives tan(π/4) = 1 and ln 1 = 0, so the row is 2^27; northern latitudes
	   	    // give smaller rows.
	   	    return (int) ((1 - Math.log(Math.tan(latitude * Math.PI / 180 / 2 + QUARTPI)) / Math.PI) * halfPixelsAtMaxZoom);
	   	  }
	}

	private class TextFileInputStream extends FileInputStream {

		/**
		 * Starts true so that a line starting at byte 0 is queued.
		 */
		private boolean lastIsNewLine = true;
		/**
		 * Start offsets of nonblank lines, filled as bytes are read and emptied in order by
		 * getOffset.
		 */
		private LinkedList<Long> fifo = new LinkedList<>();  
		private long offset = 0;

		public TextFileInputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			int res = super.read(buffer, byteOffset, byteCount);
			if (res >= 0) {
				// remember the byte offset at which each line starts
				for (int i = byteOffset; i < byteOffset+res; i++) {
					if (buffer[i] != '\r' && buffer[i] != '\n') {
						if (lastIsNewLine) {
							fifo.add(offset);
						}
						lastIsNewLine = false;
					} else {
						lastIsNewLine = true;
					}
					offset++;
				}
			}
			return res;
		}

		public long getOffset() {
			// BufferedReader has already read past a line's start when readLine returns it, so
			// that line's offset is queued before this call.
			return fifo.removeFirst();   
		}
	}	

}
