/*
 * A full-screen activity that hosts the shotgun view, with an ad view pinned along the bottom.
 * onCreate restores vibrate, background, sensitivity and lefty from a private preferences file.
 * onStop writes those values back, along with the first-run flag. onPause pauses the view;
 * onResume resumes it on every call except the first, because the view's constructor has already
 * started its thread and listener. The back key finishes the activity, and the volume keys adjust
 * the music stream.
 */
package priravo.priravo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;

public class SchottGunn extends Activity {

	private Menu mMenu;
	private SensorManager mSensorManager = null;
	private AudioManager mAudioManager = null;
	/**
	 * Stays false until the first onResume, so that call does not start a second worker thread.
	 */
	private boolean mResumed = false;
	private GraphView mGraphView;
	private boolean mFirstRun = true;
	public static final String PREFS_NAME = "SchotGunPrefsFile";
	public int fire = 0;
	AdView adview;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, which comes at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		adview = new AdView(this);
		
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Forced to false, so the GraphView constructor registers the sensor listener at once.
		mFirstRun = false;
		mGraphView = new GraphView(this, mSensorManager, mFirstRun);

		mGraphView.setVibrate(settings.getBoolean("vibrate", true));
		mGraphView.setShowBG(settings.getBoolean("showBG", true));
		// The stored value defaults to 4, and setSenseOffset clamps it to 2..12.
		mGraphView.setSenseOffset(settings.getInt("sensitivity", 4));
		// The default here is false, which overrides the view's field default of true.
		mGraphView.setLefty(settings.getBoolean("lefty", false));

		// Layout
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		// The view sits at index 0, so the ad view added at index 1 draws over it.
		relativeLayout.addView(mGraphView, 0, params);

		RelativeLayout.LayoutParams paramsadvert = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsadvert.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		relativeLayout.addView(adview, 1, paramsadvert);
		
		// Set the content view to our RelativeLayout
		setContentView(relativeLayout);

	}

	protected void onStart() {
		super.onStart();
		mGraphView.invalidate();
	}

	protected void onPause() {
		// Pausing before super stops the redraw thread and the sensor listener while the activity
		// is still in the foreground.
		mGraphView.pause();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		if (mResumed)
			mGraphView.resume();
		mResumed = true;
	}

	protected void onStop() {
		super.onStop();
		// Save preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// getFirstRun reflects whether a touch has since cleared the first-run or instructions
		// mode.
		editor.putBoolean("firstRun", mGraphView.getFirstRun());
		editor.putBoolean("vibrate", mGraphView.getVibrate());
		editor.putBoolean("showBG", mGraphView.getShowBG());
		editor.putBoolean("lefty", mGraphView.getLefty());
		editor.putInt("sensitivity", mGraphView.getSenseOffset());
		// commit writes synchronously and returns whether the write succeeded; the result is not
		// checked.
		editor.commit();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Handle button presses
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// super.onKeyDown runs first, but the result is ignored. Back, volume up and volume down
		// are consumed here. Volume changes target the music stream, which SoundPool plays on, and
		// FLAG_SHOW_UI shows the system volume UI.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			}
		// Reached for key-up events and for any key other than back, volume up or volume down.
		return false;
	}

}
