/*
 * A live wallpaper that draws a scaled background, static and twinkling stars, a pulsing greeting
 * title, and a firework animation where the user taps. The engine's drawFrame paints these layers
 * in order, then reposts itself every 60 ms while the wallpaper is visible. Visibility, surface,
 * offset and touch callbacks also trigger redraws. The firework timings live in the outer service
 * and are chosen in onCreateEngine. All images and star positions depend on the surface size, so
 * onSurfaceChanged loads them before it draws.
 */
package com.lanlara.eidwallpaper.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.lanlara.eidwallpaper.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class EidWallpaper extends WallpaperService {

	private float mTouchX = -1;
	private float mTouchY = -1;
	/**
	 * mTotalShowTime is how many milliseconds after a tap the firework keeps drawing, and
	 * mFirstShowTime is how long the single centred burst lasts before three bursts replace it.
	 */
	private long mTotalShowTime;
	private long mFirstShowTime;
	private double density;

	// default display of the device
	private Display display;

	private int mMovieDuration;
	private Movie movie;
	private long mStart;
	/**
	 * Playback position within the firework movie in milliseconds; -1 tells tick to restart the
	 * clock.
	 */
	private int mWhen;
	private Bitmap bitmapBackGround;
	private Bitmap bitmapTitle;
	private Bitmap bitmapStar;

	/**
	 * Picks the timing pair from the screen density: a density of 1.0 gives 3900/2000 ms, and a
	 * density of 1.5 gives 5100/1700 ms.
	 */
	@Override
	public Engine onCreateEngine() {
		// get the display device property(width, height, dpi) by using a
		// windowManager object
		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		// using this window object to get the default display of the device
		display = window.getDefaultDisplay();
		// the screen density decides how long the firework is shown
		density = getApplicationContext().getResources().getDisplayMetrics().density;
		// low density
		if (density <= 1) {
			mTotalShowTime = 3900;
			mFirstShowTime = 2000;
		}
		// higher density
		else if (density > 1) {
			mTotalShowTime = 5100;
			mFirstShowTime = 1700;
		}

		return new SMCustomEngine();
	}

	class SMCustomEngine extends WallpaperService.Engine {

		/**
		 * Runs drawFrame on the thread that created the engine, which lets drawFrame schedule its
		 * own next frame.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mDrawRunner = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		private int mGifWidth, mGifHeight;
		private boolean mVisible;
		private int screenWidth;
		private int screenHeight;
		/**
		 * mArrayPos indexes the current star image in mCacheBitmap, and count says how many frames
		 * that image has been shown.
		 */
		private int mArrayPos = 0, count = 0;
		private float mStarX1, mStarX2, mStarY1, mStarY2;
		private long mCurrentTime, mTouchedTime;
		/**
		 * The title alpha swings between about 160 and 255 to make the title pulse.
		 */
		private int mTitleAlpha = 160;
		private Boolean isIncreaseAlpha = true;
		private AtomicBoolean isTouched = new AtomicBoolean(false);// firework touch

		//to generate random number
		Random randomGenerator = new Random();
		//for star image
		ArrayList<Bitmap> mCacheBitmap = new ArrayList<Bitmap>();
		//for star's(x,y) position
		ArrayList<Float> mStarXpos = new ArrayList<Float>();
		ArrayList<Float> mStarYpos = new ArrayList<Float>();
		//for storing star random positions
		ArrayList<Point> mStarXYpos = new ArrayList<Point>();
		//class object for random star
		Point mPickedPosition;
		
		SMCustomEngine() {
			// Decoding the movie here sets mMovieDuration before the first tick divides by it.
			initFireWork();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent never receives the taps that start fireworks.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawRunner);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Choosing the title again on every visibility change means a time zone change shows
			// up the next time the wallpaper appears.
			initEidTitle();
			if (visible) {
				drawFrame();
			} else {
				// Hiding the wallpaper cancels a running firework, so it does not resume partway
				// through.
				isTouched.set(false);
				mHandler.removeCallbacks(mDrawRunner);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			screenHeight = height;
			screenWidth = width;
			// All four init calls depend on screenWidth and screenHeight, so they must come after
			// the two assignments above.
			initBackground();
			initEidTitle();
			initStars();
			initStarXYpos();
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With mVisible false, drawFrame stops reposting once the surface is gone.
			mVisible = false;
			mHandler.removeCallbacks(mDrawRunner);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
				int xPixels, int yPixels) {
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Only taps in the upper two thirds start a firework, and the bound uses integer
				// arithmetic: a height of 1920 accepts y below 1280.
				if (event.getY() < screenHeight * 2 / 3) {
					// Reloading sets mWhen back to -1, so each tap plays the firework from its
					// start.
					initFireWork();
					isTouched.set(true);
					mTouchX = event.getX();
					mTouchY = event.getY();
					// drawFireWork compares this wall-clock time against both show durations.
					mTouchedTime = System.currentTimeMillis();
					drawFrame();
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * initialize fireWork
		 */
		public void initFireWork() {
			InputStream stream = getResources().openRawResource(R.drawable.firework);
			movie = Movie.decodeStream(stream);
			try {
				stream.close();
			} catch (IOException e) {
				// the movie is already decoded
			}
			// tick uses this duration as the modulus that loops the movie.
			mMovieDuration = movie.duration();
			mGifHeight = movie.height();
			mGifWidth = movie.width();
			mWhen = -1;
		}

		/**
		 * initialize background image
		 */
		public void initBackground() {
			bitmapBackGround = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
			// The background is stretched to the exact surface size without keeping its aspect
			// ratio.
			bitmapBackGround = Bitmap.createScaledBitmap(bitmapBackGround, screenWidth,
					screenHeight, false);
			bitmapStar = BitmapFactory.decodeResource(getResources(),R.drawable.s3);
		}
		/**
		 * choose the eid title according to the time zone
		 */
		public void initEidTitle() {
			TimeZone timeZone = TimeZone.getDefault();
			String shortName = TimeZone.getTimeZone(timeZone.getID()).getDisplayName(
					false, TimeZone.SHORT);
			String longName = TimeZone.getTimeZone(timeZone.getID()).getDisplayName(false,
					TimeZone.LONG);
			String timeZoneId = timeZone.getID();

			// Check Bangladesh time zone or not
			if (timeZoneId.equalsIgnoreCase("Asia/Dhaka")
					|| timeZoneId.equalsIgnoreCase("Asia/Dacca")) {
				bitmapTitle = BitmapFactory.decodeResource(getResources(),
						R.drawable.eidbng);
			} // checking if current time zone is GMT+06:00 or BDT
			else if (shortName.equalsIgnoreCase("GMT+06:00")
					|| shortName.equalsIgnoreCase("BDT")) {
				bitmapTitle = BitmapFactory.decodeResource(getResources(),
						R.drawable.eidbng);
			} else if (longName.equalsIgnoreCase("Bangladesh Time")) {
				bitmapTitle = BitmapFactory.decodeResource(getResources(),
						R.drawable.eidbng);
			} else {
				bitmapTitle = BitmapFactory.decodeResource(getResources(),
						R.drawable.eideng);

			}
		}

		/**
		 * initialize and adding 11 star image to bitmap arraylist
		 */
		public void initStars() {
			// Clearing first stops the list from growing each time the surface changes.
			mCacheBitmap.clear();
			int[] mStarId = { R.drawable.s4, R.drawable.s5, R.drawable.s6, R.drawable.s7,
					R.drawable.s8, R.drawable.s9, R.drawable.s10, R.drawable.s11, R.drawable.s12,
					R.drawable.s13, R.drawable.s14 };
			for (int id : mStarId) {
				mCacheBitmap.add(BitmapFactory.decodeResource(getResources(), id));
			}
		}
		/**
		 * adding 10 star's (x,y) position to array_list_xypoints
		 * get 2 random star_(x,y) points
		 */
		public void initStarXYpos(){
			// The ten positions are fractions of the screen; on a 1080x1920 surface the first one
			// is (108, 480).
			mStarXYpos.clear();
			mStarXYpos.add(new Point((float)(screenWidth*0.1),(float)(screenHeight*0.25)));
			mStarXYpos.add(new Point((float)(screenWidth*0.21),(float)(screenHeight*0.26)));
			mStarXYpos.add(new Point((float)(screenWidth*0.15),(float)(screenHeight*0.37)));
			mStarXYpos.add(new Point((float)(screenWidth*0.40),(float)(screenHeight*0.225)));
			mStarXYpos.add(new Point((float)(screenWidth*0.62),(float)(screenHeight*0.24)));
			mStarXYpos.add(new Point((float)(screenWidth*0.9),(float)(screenHeight*0.2)));
			mStarXYpos.add(new Point((float)(screenWidth*0.6),(float)(screenHeight*0.37)));
			mStarXYpos.add(new Point((float)(screenWidth*0.88),(float)(screenHeight*0.35)));
			mStarXYpos.add(new Point((float)(screenWidth*0.8),(float)(screenHeight*0.225)));
			mStarXYpos.add(new Point((float)(screenWidth*0.8),(float)(screenHeight*0.15)));
			/**
			 * get 2 random points
			 */
			Collections.shuffle(mStarXYpos);
			// Two of the ten positions get the animated stars. Each pick is removed, so the two
			// differ and drawBackground draws static stars only at the other eight.
			mPickedPosition = mStarXYpos.get(randomGenerator.nextInt(mStarXYpos.size()));
			mStarX1 = mPickedPosition.xPoint;
			mStarY1= mPickedPosition.yPoint;
			mStarXYpos.remove(mPickedPosition);
			
			mPickedPosition = mStarXYpos.get(randomGenerator.nextInt(mStarXYpos.size()));
			mStarX2 = mPickedPosition.xPoint ;
			mStarY2 = mPickedPosition.yPoint ;
			mStarXYpos.remove(mPickedPosition);
		}

		// drawing current tick
		void drawFrame() {
			// The movie time advances first, and the layers are then painted from back to front.
			// The finally block releases the canvas even if a draw throws. Removing callbacks
			// before posting keeps at most one frame pending, even when a callback calls drawFrame
			// directly.
			tick();
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
					drawStars(c);
					drawTitle(c);
					drawFireWork(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			mHandler.removeCallbacks(mDrawRunner);
			if (mVisible) {
				mHandler.postDelayed(mDrawRunner, 60);
			}
		}

		/**
		 * The first call after initFireWork records the start time. Later calls wrap the elapsed
		 * time by the duration: with a 1000 ms movie and 2350 ms elapsed, mWhen becomes 350.
		 */
		void tick() {
			if (mWhen == -1) {
				mWhen = 0;
				mStart = SystemClock.uptimeMillis();
			} else {
				long diff = SystemClock.uptimeMillis() - mStart;
				mWhen = (int) (diff % mMovieDuration);
			}
		}

		/**
		 * draw background image
		 * draw the static stars at the remaining star positions
		 */
		void drawBackground(Canvas c) {
			c.drawBitmap(bitmapBackGround, 0, 0, new Paint());
			for(Point obj: mStarXYpos)
			{
				// Subtracting half the bitmap size centres each star on its point.
				c.drawBitmap(bitmapStar, obj.xPoint - bitmapStar.getWidth() / 2,
						obj.yPoint - bitmapStar.getHeight() / 2, new Paint());
			}
			
		}

		/**
		 * draw the current star image at both random star positions,
		 * stepping through the star images to animate them
		 */
		void drawStars(Canvas c) {
			// Both animated positions show the same frame image at the same time.
			c.drawBitmap(mCacheBitmap.get(mArrayPos), mStarX1 - mCacheBitmap.get(mArrayPos).getWidth() / 2,
					mStarY1 - mCacheBitmap.get(mArrayPos).getHeight() / 2, new Paint());
			c.drawBitmap(mCacheBitmap.get(mArrayPos), mStarX2 - mCacheBitmap.get(mArrayPos).getWidth() / 2,
					mStarY2 - mCacheBitmap.get(mArrayPos).getHeight() / 2, new Paint());
			count++;
			// Each image stays on screen for three frames, about 180 ms at the 60 ms repost
			// interval.
			if (count == 3) {
				count = 0;
				mArrayPos++;
			}
			// After ten image steps, about 30 frames, the animation restarts at two newly picked
			// positions.
			if (mArrayPos == 10) {
				mArrayPos = 0;
				initStarXYpos();
			}
		}
		/**
		 * draw eid greetings title
		 */
		void drawTitle(Canvas c) {
			Paint paintTitle = new Paint();
			paintTitle.setAlpha(mTitleAlpha);
			// The title is centred horizontally, with its top at one twentieth of the screen
			// height.
			int xPos = (screenWidth / 2) - (bitmapTitle.getWidth() / 2);
			int yPos = screenHeight / 20;
			c.drawBitmap(bitmapTitle, xPos, yPos, paintTitle);
			// The new alpha takes effect on the next frame. Rising from 160 it reaches 252, then
			// 256 is clamped to 255 and the direction flips. Falling from 255 it reaches 163, then
			// 159 drops below 160 and it rises again.
			if (isIncreaseAlpha) {
				mTitleAlpha = mTitleAlpha + 4;
				if (mTitleAlpha > 252) {
					mTitleAlpha = 255;
					isIncreaseAlpha = false;
				}
			} else {
				mTitleAlpha = mTitleAlpha - 4;
				if (mTitleAlpha < 160) {
					isIncreaseAlpha = true;
				}
			}
		}

		/**
		 * draw firework when screen touch event 
		 */
		void drawFireWork(Canvas c) {
			if (isTouched.get()) {
				movie.setTime(mWhen);
				mCurrentTime = System.currentTimeMillis();
				
				// A high-density tap at time t shows one burst centred on the tap until t+1700,
				// then bursts to the left of, above and to the right of the tap until t+5100.
				if (mCurrentTime < mTouchedTime + mFirstShowTime) {
					movie.draw(c, mTouchX - mGifWidth / 2, mTouchY - mGifHeight / 2);
				} else {
					movie.draw(c, mTouchX - mGifWidth, mTouchY - mGifHeight / 2);
					movie.draw(c, mTouchX - mGifWidth / 2, mTouchY - mGifHeight);
					movie.draw(c, mTouchX, mTouchY - mGifHeight / 2);
				}
				// The flag is cleared only after this frame has drawn, so the last frame still
				// shows the firework.
				if (mCurrentTime > mTouchedTime + mTotalShowTime) {
					isTouched.set(false);
				}
			}
		}
		
		//class to set the star (x,y) points
		public class Point{
			float xPoint;
			float yPoint;
			
			public Point(float x, float y) {
				xPoint = x;
				yPoint = y;
			}
		}

	}

}
