/*
 * Robolectric tests that drive the GraphView of a freshly launched SchottGunn through touch
 * events, sensor events and the wall clock. They check the sounds played, the vibration,
 * Mystatus's fire status and the pixels drawn. Each test gets its own activity from launch(), so
 * the view, its shadow sound pool and the sensor listeners start fresh. Events sent without a
 * sleep before them test the "too soon" case. Events sent after a sleep test the case once a wait
 * has passed.
 */
package priravo.priravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * GraphView as the launched app holds it. Its pump rules read the real clock, so the tests wait
 * real time past each threshold and test "too soon" at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewTest {

	private SchottGunn activity;
	private GraphView view;
	private SensorManager sensors;
	private ShadowSoundPool sounds;
	private ShadowVibrator vibrator;

	@Before
	public void launch() {
		// firestatus is a static, so it is reset before each launch; otherwise one test's shot
		// status would be left over for the next.
		Mystatus.firestatus = -2; // as when the process starts
		activity = SchottGunnTest.launch().get();
		view = SchottGunnTest.graphView(activity);
		sensors = SchottGunnTest.sensors();
		// The sound pool is found by its field name, so renaming that field in the view breaks
		// every test here.
		sounds = shadowOf((SoundPool) ReflectionHelpers.getField(view, "mSoundPool"));
		vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private void touch(int action) {
		// Every event is at (100, 100) with zero down and event times, so what the view does
		// depends only on the order of actions and on the real clock.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
	}

	/**
	 * A MOVE between DOWN and UP makes this a pump; a tap, which has no MOVE, is what fires.
	 */
	private void drag() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_MOVE);
		touch(MotionEvent.ACTION_UP);
	}

	private void send(int type, float... values) {
		Sensor sensor = sensors.getDefaultSensor(type);
		// Stamped with the current nanoTime, so the timestamps advance with the sleeps between
		// sends.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
				.setTimestamp(System.nanoTime()).build(), sensor);
	}

	/** An acceleration as the app's listener sees it: the framework negates the axes on the way. */
	private void accelerate(float x, float y) {
		// For example, accelerate(0, -4) sends the values (0, 4, 0).
		send(Sensor.TYPE_ACCELEROMETER, -x, -y, 0);
	}

	private boolean played(int sound) {
		return sounds.wasResourcePlayed(sound);
	}

	private int shots() {
		// This counts playbacks, so a second shot shows as 2 where played() would stay true.
		return sounds.getResourcePlaybacks(R.raw.shot).size();
	}

	/** Pumps down and up by motion, at the default sensitivity of 4. */
	private void loadByMotion() throws InterruptedException {
		// The same waits as in the motion test, so the gun ends loaded and a sideways jerk fires
		// after a further wait.
		Thread.sleep(600);
		accelerate(0, -4);
		Thread.sleep(300);
		accelerate(0, 4);
	}

	private int corner() {
		// The view is laid out by setup(), so its size is not zero; a zero-sized bitmap would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The pixel is read as an ARGB int, so 0 means fully transparent.
		return bitmap.getPixel(5, 5);
	}

	@Test
	public void drawShowsTheShellOfTheStateAndOnlyTheExplosionWhileAShotShows() throws Exception {
		assertEquals(0xFF9E9E9E, corner()); // shell_empty
		Thread.sleep(600);
		accelerate(0, -4);
		assertEquals(0xFFFFB300, corner()); // shell_cocked
		Thread.sleep(300);
		accelerate(0, 4);
		assertEquals(0xFF43A047, corner()); // shell_loaded
		Thread.sleep(400);
		accelerate(4, 0);
		assertTrue(view.bfire);
		assertEquals(0, corner()); // the explosion's frame is clear there

		Thread.sleep(400);
		// Only after the wait and after running the tasks posted to the main looper does bfire
		// clear and the empty shell show again.
		shadowOf(Looper.getMainLooper()).idle(); // what the run loop posted
		assertFalse(view.bfire);
		assertEquals(0xFF9E9E9E, corner());
	}

	@Test
	public void touchPumpsDownAndUpThenATapFires() throws Exception {
		// The first drag comes more than a second after launch; an earlier one could be refused as
		// too soon.
		Thread.sleep(1100);
		drag();
		assertTrue(played(R.raw.pump1));
		Thread.sleep(1100);
		drag();
		assertTrue(played(R.raw.pump2));
		// After two touch pumps the status is still -2, whereas the first motion pump sets it to
		// 1.
		assertEquals(-2, Mystatus.getFireStatus());
		assertEquals(0, shots());

		tap();
		assertEquals(1, shots());
		assertEquals(250, vibrator.getMilliseconds());
		assertEquals(1, Mystatus.getFireStatus());
		assertTrue(view.bfire);
		// The second tap plays nothing, so the count stays at 1.
		tap(); // back to idle: no second shot
		assertEquals(1, shots());
	}

	@Test
	public void touchNeedsASecondBetweenDragsAndALoadedGunToFire() throws Exception {
		view.setVibrate(false);
		Thread.sleep(1100);
		// A tap on an unloaded gun fires nothing, and the second drag, coming at once, does not
		// play pump2.
		tap();
		drag();
		drag();
		assertEquals(0, shots());
		assertTrue(played(R.raw.pump1));
		assertFalse(played(R.raw.pump2));

		// After the wait one drag is enough to load, and then a tap fires; vibration was turned
		// off, so it lasts 0 ms.
		Thread.sleep(1100);
		drag();
		tap();
		assertEquals(1, shots());
		assertEquals(0, vibrator.getMilliseconds());
	}

	@Test
	public void motionPumpsDownAndUpThenASidewaysJerkFires() throws Exception {
		Thread.sleep(600);
		accelerate(0, -4);
		assertTrue(played(R.raw.pump1));
		// A motion pump sets the status to 1 at once, unlike touch.
		assertEquals(1, Mystatus.getFireStatus());
		Thread.sleep(300);
		accelerate(0, 4);
		assertTrue(played(R.raw.pump2));
		Thread.sleep(400);
		accelerate(4, 0);
		assertEquals(1, shots());
		assertEquals(250, vibrator.getMilliseconds());
		assertTrue(view.bfire);
	}

	@Test
	public void motionBelowTheSensitivityDoesNothingTiltIsTakenOffAndLeftyMirrors() throws Exception {
		view.setLefty(true);
		Thread.sleep(600);
		// -3 is below the sensitivity of 4, so it plays nothing while the device is level.
		accelerate(0, -3);
		assertFalse(played(R.raw.pump1));
		send(Sensor.TYPE_ORIENTATION, 0, 30, 0); // tilted 30°: gravity of -4.9 on y
		accelerate(0, -3);
		assertTrue(played(R.raw.pump1));
		// Level again, so the later pulses are measured with no tilt taken off.
		send(Sensor.TYPE_ORIENTATION, 0, 0, 0);

		Thread.sleep(300);
		accelerate(0, 4);
		Thread.sleep(400);
		accelerate(4, 0);
		// Because lefty is on, +4 sideways fires nothing and -4 fires.
		assertEquals(0, shots());
		accelerate(-4, 0);
		assertEquals(1, shots());
	}

	@Test
	public void afterInstructionsTheNextTapOnlyTurnsTheSensorsOn() throws Exception {
		loadByMotion();
		view.showInstructions();
		// showInstructions unregisters the sensor listeners.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		tap();
		// The first tap only registers the listeners again; it does not fire the loaded gun.
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		view.setFirstRun(true);
		// setFirstRun(true) unregisters them too, and the next tap again only turns them on.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		tap();
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(0, shots());
		tap();
		// The gun stayed loaded through both waits, so only this third tap fires.
		assertEquals(1, shots());
	}

}
