/*
 * A view that simulates a pump-action shotgun, driven by accelerometer motion or by touch. A state
 * machine moves from idle to half pumped to loaded, and firing returns it to idle. The sensor
 * listener and the touch handler both advance it, and both use mLastTime to enforce a minimum gap
 * between steps. Orientation readings update mGravity, which is added to later accelerometer
 * readings. A worker thread posts a message to the UI handler every 20 ms; the handler clears the
 * fire flag after a shot and redraws. pause and resume stop and restart that thread and the
 * listener.
 */
package priravo.priravo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Vector;

public class GraphView extends View implements Runnable {
	private Paint mPaint = new Paint();
	private Canvas mCanvas = new Canvas();
	private Bitmap mBitmap;
	private boolean mTouched = false;
	private MediaPlayer mMP = new MediaPlayer();
	private float mHeight;
	private int mWidth, mPump1, mPump2, mShot;
	private SensorManager mSensorManager = null;
	private boolean mLefty = true;
	private Thread mThread = null;
	/**
	 * Volatile because the worker loop in run reads it while the UI thread writes it in pause,
	 * resume and onStop.
	 */
	private volatile boolean mPaused = false;
	private int mMusicPosition = 0;
	private PowerManager.WakeLock mWakeLock = null;
	private boolean mKeepScreenOn = true;
	private boolean mLoopStrings = true;
	private int mSenseOffset = 4; // Motion sensitiviy. Higher is less sensitive.
	/**
	 * Translation applied to the gun bitmap in drawScene; this class never changes it from 0.
	 */
	private int mGunX = 0;
	private int mGunY = 0;
	private int mPumpOffset = 0;
	/**
	 * Always one of the three STATE_ constants. Each shot sets it back to STATE_IDLE.
	 */
	private int mState = STATE_IDLE;
	private boolean mFirstRun = true;
	private boolean mVibrate = true;
	private boolean mShowBG = true;
	private boolean mShowInstructions = false;
	private SoundPool mSoundPool;
	Context mContext;
	private Vibrator mVibrator;
	/**
	 * X and y gravity components derived from the latest orientation event, added to each
	 * accelerometer reading before the thresholds are tested.
	 */
	private float[] mGravity = { 0, 0 };
	/**
	 * Time of the last state change. Both the touch and sensor paths measure their minimum gaps
	 * from it.
	 */
	private long mLastTime = System.currentTimeMillis();
	/**
	 * Sliding window of the most recent y readings, holding at most NUM_SAMPLES entries.
	 */
	private Vector<Float> mAccelerations = new Vector<Float>();
	public static final int STATE_IDLE = 0;
	public static final int STATE_PUMP1 = 1;
	public static final int STATE_PUMP2 = 2;
	public static final int NUM_SAMPLES = 2;
	public static final float PI_OVER_180 = (float) Math.PI / 180;
	public static final String APP_NAME = "ShotGun";
	/**
	 * Stays true from a shot until the handler clears it 300 ms later, or StopAnim clears it at
	 * 2000 ms. While it is true, drawScene draws no gun, so only the explosion background shows.
	 */
	public boolean bfire = false;
	private long fireTime;
	private long fireidleTime;
	private AnimationDrawable mAnimationDrawable = null;
	/**
	 * A single shared instance, so removeCallbacks can cancel the pending one before each new shot
	 * reposts it.
	 */
	private final StopAnim mStopAnim = new StopAnim();

	public GraphView(Context context, SensorManager sensorManager,
			boolean firstRun) {
		super(context);
		mContext = context;
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setFilterBitmap(true);
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SchotGun");
		// Saves the caller's keep-screen-on setting before the next lines force it on, so pause
		// and onStop can restore it.
		mKeepScreenOn = getKeepScreenOn();
		mSensorManager = sensorManager;
		// Allows up to 5 simultaneous streams on the music stream, the stream the activity's
		// volume keys adjust.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		setKeepScreenOn(true); // Keep the screen on while the view is active
		mFirstRun = firstRun; // See if we should display instructions on
								// screen
		if (!mFirstRun) {
			mSensorManager.registerListener(mListener,
					SensorManager.SENSOR_ACCELEROMETER
							| SensorManager.SENSOR_ORIENTATION,
					SensorManager.SENSOR_DELAY_FASTEST);
		}

		// The ImageView exists only to inflate the explosion AnimationDrawable, which then becomes
		// this view's own background.
		ImageView imageView = new ImageView(mContext);
		imageView.setBackgroundResource(R.anim.explosion);
		this.mAnimationDrawable = (AnimationDrawable) imageView.getBackground();
		this.setBackgroundDrawable(this.mAnimationDrawable);
		this.mAnimationDrawable.setVisible(true, false);

		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Recreated on every size change. onDraw skips drawing until this has run once. initSounds
		// also reloads here, so the sound IDs are replaced on each size change.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mCanvas.setBitmap(mBitmap);
		mCanvas.drawColor(Color.TRANSPARENT);
		mWidth = w;
		mHeight = h;
		initSounds();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			if (mBitmap != null) {
				drawScene(canvas);
			}
		}
	}

	/**
	 * Releases the sound pool and media player, then stops the worker loop by setting mPaused.
	 */
	public void onStop() {
		mSensorManager.unregisterListener(mListener);
		mSoundPool.release();
		mMP.release();

		mPaused = true;
		setKeepScreenOn(mKeepScreenOn); // Put the keep screen on flag back to
										// what it was
	}

	@Override
	public void run() {
		while (!mPaused) {
			handler.sendEmptyMessage(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		long updateDelta = System.currentTimeMillis() - mLastTime;

		if (action == MotionEvent.ACTION_MOVE) {
			// Each step needs at least 1000 ms since the last change. For example, a drag event at
			// 600 ms is ignored, so a continuous drag advances the pump one step per second.
			if (updateDelta >= 1000 && mState == STATE_IDLE) { // Pump the
																// shotgun
				mPumpOffset = 70; // Pump down
				mSoundPool.play(mPump1, 1f, 1f, 0, 0, 1);
				mState = STATE_PUMP1;
				invalidate();
				mLastTime = System.currentTimeMillis();
			} else if (updateDelta >= 1000 && mState == STATE_PUMP1) { 
				mPumpOffset = 0; // Pump up
				mSoundPool.play(mPump2, 1f, 1f, 0, 0, 1);
				mState = STATE_PUMP2;
				invalidate();
				mLastTime = System.currentTimeMillis();
			}

		} else if (action == MotionEvent.ACTION_DOWN) {
			if (mFirstRun || mShowInstructions) { // Motion started. If we're in
													// the
													// first run, register
													// sensor listener
				mFirstRun = false;
				mShowInstructions = false;
				// This path registers at SENSOR_DELAY_GAME, while the constructor registers at
				// SENSOR_DELAY_FASTEST.
				mSensorManager.registerListener(mListener,
						SensorManager.SENSOR_ACCELEROMETER
								| SensorManager.SENSOR_ORIENTATION,
						SensorManager.SENSOR_DELAY_GAME);
				invalidate();
			} else if (mState == STATE_PUMP2) { // Shoot
				// Unlike the sensor path, a touch shot does not update mLastTime.
				bfire = true;
				Mystatus.setFireStatus(1);
				fireTime = System.currentTimeMillis();
				mAnimationDrawable.setVisible(true, false);
				mAnimationDrawable.start();
				// After 2000 ms, StopAnim hides the explosion and clears bfire on the UI thread.
				// An earlier shot's pending StopAnim is dropped. The handler may already have
				// cleared bfire after 300 ms.
				handler.removeCallbacks(mStopAnim);
				handler.postDelayed(mStopAnim, 2000);
				mSoundPool.play(mShot, 1f, 1f, 0, 0, 1);
				if (mVibrate) {
					mVibrator.vibrate(250);
				}
				mState = STATE_IDLE;
				invalidate();
			}

		}

		return true;
	}

	/**
	 * Decodes the state's bitmap from resources on every draw, which can be every 20 ms. Nothing
	 * is drawn while bfire is set.
	 */
	private void drawScene(Canvas canvas) {
		Bitmap gun = null;

		if (!bfire) {
			Matrix m = new Matrix();
			m.reset();
			if (mState == STATE_PUMP2) { // In ready state
				gun = BitmapFactory.decodeResource(getResources(),
						R.drawable.shell_loaded);
			} else {
				if (mState == STATE_PUMP1) { // Half pumped
					gun = BitmapFactory.decodeResource(getResources(),
							R.drawable.shell_cocked);
				} else { // Empty
					gun = BitmapFactory.decodeResource(getResources(),
							R.drawable.shell_empty);
				}
			}
			m.reset();
			m.postTranslate(mGunX, mGunY);
			canvas.drawBitmap(gun, m, mPaint);
			m.reset();
		}
	}

	/**
	 * Posted 2000 ms after a shot on the handler, so it runs on the UI thread. It hides the
	 * explosion and clears bfire.
	 */
	class StopAnim implements Runnable {

		@Override
		public void run() {
			mAnimationDrawable.setVisible(false, true);
			bfire = false;
		}

	}

	public void setLefty(boolean lefty) {
		mLefty = lefty;
		invalidate();
	}

	public boolean getLefty() {
		return mLefty;
	}

	public void setLoopStrings(boolean loop) {
		mLoopStrings = loop;
	}

	public boolean getLoopStrings() {
		return mLoopStrings;
	}

	/**
	 * Clamps the offset to 2..12. For example, 1 becomes 2 and 15 becomes 12.
	 */
	public void setSenseOffset(int offset) {
		if (offset < 2)
			offset = 2;
		else if (offset > 12)
			offset = 12;
		mSenseOffset = offset;
	}

	public int getSenseOffset() {
		return mSenseOffset;
	}

	/**
	 * mPaused is set first so the loop exits, and the interrupt wakes it from its sleep. A
	 * finished Thread cannot be restarted, which is why resume creates a new one.
	 */
	public void pause() {
		mPaused = true;
		setKeepScreenOn(mKeepScreenOn); // Put the keep screen on flag back to
										// what
										// it was
		mSensorManager.unregisterListener(mListener);
		mThread.interrupt();
	}

	public void resume() {
		mPaused = false;
		mThread = new Thread(this);
		mThread.start();
		setKeepScreenOn(true);
		mSensorManager.registerListener(mListener,
				SensorManager.SENSOR_ACCELEROMETER
						| SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void initSounds() {
		mPump1 = mSoundPool.load(getContext(), R.raw.pump1, 0);
		mPump2 = mSoundPool.load(getContext(), R.raw.pump2, 0);
		mShot = mSoundPool.load(getContext(), R.raw.shot, 0);
	}

	/**
	 * Setting it to true unregisters the listener; the next ACTION_DOWN re-registers it.
	 */
	public void setFirstRun(boolean firstRun) {
		mFirstRun = firstRun;
		if (mFirstRun) {
			mSensorManager.unregisterListener(mListener);
			mPumpOffset = 0;
			invalidate();
		}
	}

	public boolean getFirstRun() {
		return mFirstRun;
	}

	/**
	 * Like a first run, this waits for the next ACTION_DOWN, which clears the flag and
	 * re-registers the listener.
	 */
	public void showInstructions() {
		mSensorManager.unregisterListener(mListener);
		mPumpOffset = 0;
		mShowInstructions = true;
		invalidate();
	}

	public boolean getVibrate() {
		return mVibrate;
	}

	public void setVibrate(boolean vibrate) {
		mVibrate = vibrate;
	}

	public boolean getShowBG() {
		return mShowBG;
	}

	public void setShowBG(boolean showBG) {
		mShowBG = showBG;
		invalidate();
	}

	/**
	 * Accelerometer events arriving less than 200 ms after the last state change are dropped
	 * entirely. Orientation events are handled every time and only refresh mGravity.
	 */
	private final SensorListener mListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values) {
			long updateDelta = System.currentTimeMillis() - mLastTime;
			if (updateDelta >= 200
					&& sensor == SensorManager.SENSOR_ACCELEROMETER) {
				values[0] += mGravity[0];
				values[1] += mGravity[1];
				// Mirrors x, so the firing motion goes the opposite way for lefty.
				if (mLefty)
					values[0] = -values[0];

				// Adds the compensated y reading to the sample window; the returned average is not
				// used.
				updateAccelReadings(values[1]);
				// Pump down
				if (updateDelta >= 500 && values[1] <= -mSenseOffset
						&& mState == STATE_IDLE) {
					// Reached from idle when at least 500 ms have passed and y ≤ -mSenseOffset.
					// For example, with offset 4, a y of -5.2 at 600 ms pumps down.
					mPumpOffset = 70;
					mSoundPool.play(mPump1, 1f, 1f, 0, 0, 1);
					mState = STATE_PUMP1;
					Mystatus.setFireStatus(1);
					invalidate();
					mLastTime = System.currentTimeMillis();
				}
				// Pump up
				if (updateDelta >= 200 && values[1] >= mSenseOffset
						&& mState == STATE_PUMP1) {
					// Needs y ≥ mSenseOffset. The 200 ms condition always holds here because of
					// the outer check.
					mPumpOffset = 0;
					mSoundPool.play(mPump2, 1f, 1f, 0, 0, 1);
					mState = STATE_PUMP2;
					invalidate();
					mLastTime = System.currentTimeMillis();
				}
				// Shoot
				if (updateDelta >= 300 && values[0] >= mSenseOffset
						&& mState == STATE_PUMP2) {

					// Fires from the loaded state when mirrored x ≥ mSenseOffset and at least 300
					// ms have passed since the pump up.
					bfire = true;
					Mystatus.setFireStatus(1);
					mAnimationDrawable.setVisible(true, false);
					mAnimationDrawable.start();
					handler.removeCallbacks(mStopAnim);
					handler.postDelayed(mStopAnim, 2000);

					fireTime = System.currentTimeMillis();
					mSoundPool.play(mShot, 1f, 1f, 0, 0, 1);
					if (mVibrate) {
						mVibrator.vibrate(250);
					}
					mState = STATE_IDLE;
					invalidate();
					mLastTime = System.currentTimeMillis();
				}
			} else if (sensor == SensorManager.SENSOR_ORIENTATION) {
				// Legacy orientation values are in degrees, with [1] pitch and [2] roll. For
				// example, a roll of 30 degrees gives sin 0.5, so mGravity[0] = -9.81 × 0.5 ≈
				// -4.9.
				float xRadians = values[2] * PI_OVER_180;
				float zRadians = values[1] * PI_OVER_180;
				mGravity[0] = -(float) (SensorManager.GRAVITY_EARTH * Math.sin(xRadians));
				mGravity[1] = -(float) (SensorManager.GRAVITY_EARTH * Math.sin(zRadians));
			}

		}

		public void onAccuracyChanged(int sensor, int accuracy) {
			// Do nothing
		}

	};

	/**
	 * Drops the oldest sample once the window holds NUM_SAMPLES, then appends. It returns 0 until
	 * two samples exist; after that it divides the sum by NUM_SAMPLES + 1. For example, readings 3
	 * and 6 give 9 / 3 = 3.
	 */
	private float updateAccelReadings(float value) {
		if (mAccelerations.size() == NUM_SAMPLES)
			mAccelerations.removeElementAt(0);
		mAccelerations.add(mAccelerations.size(), value);
		float avg = 0;

		if (mAccelerations.size() >= NUM_SAMPLES) {
			for (int i = 0; i < mAccelerations.size(); i++) {
				avg += mAccelerations.get(i);
			}
			avg = avg / (NUM_SAMPLES + 1);
		}

		return avg;
	}

	/**
	 * Created on the thread that builds the view, so messages and StopAnim run there. A message
	 * arriving more than 300 ms after fireTime clears bfire, for example one at fireTime + 320.
	 * Every message triggers a redraw.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (bfire) {
				fireidleTime = System.currentTimeMillis();
				if (fireidleTime - fireTime > 300) {
					bfire = false;
				}
			}

			invalidate();
		}
	};

}
