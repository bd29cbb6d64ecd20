/*
 * Robolectric tests of SchottGunn: its launch, its layout, the settings it saves and restores, its
 * sensor listener and run-loop thread across pause, resume and stop, and its key handling. The
 * static helpers are shared with GraphViewTest. launch() starts the activity through the
 * manifest's launch intent, and content() and graphView() find views by child position.
 */
package priravo.priravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SchottGunnTest {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SensorManager sensors() {
		return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts the launcher activity as Android does, on a device with the two sensors it uses. */
	static ActivityController<SchottGunn> launch() {
		// The sensors are added only when missing, so a second launch within one test does not
		// register them twice.
		if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		}
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// This fails if the manifest's launcher activity stops being SchottGunn.
		assertEquals(SchottGunn.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SchottGunn.class, intent).setup();
	}

	static RelativeLayout content(SchottGunn activity) {
		// Child 0 of the content frame is the activity's layout; within it, child 0 is the
		// GraphView and child 1 the banner.
		return (RelativeLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static GraphView graphView(SchottGunn activity) {
		// This relies on the GraphView staying the first child.
		return (GraphView) content(activity).getChildAt(0);
	}

	@Test
	public void launchShowsTheGunAndTheBannerWithStoredSettings() {
		// commit() writes synchronously, so the values are stored before the activity reads them
		// on launch.
		context().getSharedPreferences(SchottGunn.PREFS_NAME, 0).edit().putBoolean("vibrate", false)
				.putBoolean("lefty", true).putInt("sensitivity", 20).commit();
		SchottGunn activity = launch().get();

		assertSame(Mystatus.class, activity.getApplication().getClass());
		RelativeLayout layout = content(activity);
		assertEquals(2, layout.getChildCount());
		GraphView view = graphView(activity);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		RelativeLayout.LayoutParams banner = (RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, banner.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertFalse(view.getVibrate());
		assertTrue(view.getLefty());
		assertTrue(view.getShowBG());
		// The stored sensitivity of 20 reads back as 12; later steps show setSenseOffset holding
		// values to 2 through 12, so 1 becomes 2 and 13 becomes 12.
		assertEquals(12, view.getSenseOffset());
		assertFalse(shadowOf(sensors()).getListeners().isEmpty());
	}

	@Test
	public void settingsSetOnTheViewAreSavedOnStopAndComeBackInANewLaunch() {
		ActivityController<SchottGunn> controller = launch();
		GraphView view = graphView(controller.get());
		view.setVibrate(false);
		view.setShowBG(false);
		view.setLefty(true);
		view.setSenseOffset(7);
		// Pause and stop are what save the settings; the second launch reads them from the same
		// preferences.
		controller.pause().stop();

		GraphView next = graphView(launch().get());
		assertFalse(next.getVibrate());
		assertFalse(next.getShowBG());
		assertTrue(next.getLefty());
		assertEquals(7, next.getSenseOffset());
		next.setSenseOffset(1);
		assertEquals(2, next.getSenseOffset());
		next.setSenseOffset(13);
		assertEquals(12, next.getSenseOffset());
	}

	@Test
	public void pauseTurnsTheSensorsAndTheRunLoopOffAndTheNextResumeOnAgain() throws Exception {
		ActivityController<SchottGunn> controller = launch();
		GraphView view = graphView(controller.get());
		// The run-loop thread is read by field name.
		Thread loop = ReflectionHelpers.getField(view, "mThread");
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		controller.pause();
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		// join waits at most a second for the loop to end before the liveness check.
		loop.join(1000);
		assertFalse(loop.isAlive());
		controller.resume();
		assertEquals(1, shadowOf(sensors()).getListeners().size());
		// The field is read again because the thread that was stopped stays dead; after resume the
		// field holds a thread that is alive.
		loop = ReflectionHelpers.getField(view, "mThread");
		assertTrue(loop.isAlive());
		// Calling the view's onStop directly also unregisters the listener and ends the thread.
		view.onStop();
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void volumeKeysSetTheMusicStreamAndBackFinishes() {
		SchottGunn activity = launch().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// The key is consumed, and each press moves the music volume by one step: 5 rises to 6,
		// and two presses down bring it to 4.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the activity.
		assertTrue(activity.isFinishing());
	}

}
