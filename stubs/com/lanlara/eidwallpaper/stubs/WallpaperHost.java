/*
 * Stand-in for the Android wallpaper host, the system part that shows a live wallpaper: a JUnit 4
 * class run by Robolectric that creates the service, asks it for an engine and plays the host's
 * part on it in the host's order, printing what each frame draws. The README's start command runs
 * it; the settings are system properties: size (WIDTHxHEIGHT), zone, dpi (a Robolectric qualifier
 * such as xhdpi), touches ("x,y x,y", one a second) and seconds.
 */
package com.lanlara.eidwallpaper.stubs;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.lanlara.eidwallpaper.service.EidWallpaper;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	private long start;
	private Canvas canvas;

	@Test
	public void run() throws InterruptedException {
		String[] size = System.getProperty("size", "1080x1920").split("x");
		String[] touches = System.getProperty("touches", "").trim().split("\\s+");
		long seconds = Long.getLong("seconds", 6);
		if (System.getProperty("zone") != null) {
			TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("zone")));
		}
		if (System.getProperty("dpi") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("dpi"));
		}

		WallpaperService.Engine engine = Robolectric.setupService(EidWallpaper.class).onCreateEngine();
		canvas = show(engine, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		start = System.currentTimeMillis();
		print("surface set and shown, " + size[0] + "x" + size[1] + ", " + TimeZone.getDefault().getID());

		int touched = 0;
		for (int frame = 1; frame * 60 <= seconds * 1000; frame++) {
			Thread.sleep(Math.max(0, start + frame * 60 - System.currentTimeMillis()));
			if (touched < touches.length && !touches[touched].isEmpty()
					&& frame * 60 >= (touched + 1) * 1000) {
				String[] xy = touches[touched++].split(",");
				touch(engine, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				print("touch at " + xy[0] + "," + xy[1]);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			print("frame " + frame);
		}

		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		print("hidden, then 600 ms");
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	private void print(String what) {
		System.out.printf("%6.3f s, %s:%n%s%n", (System.currentTimeMillis() - start) / 1000.0, what,
				drawn(canvas));
	}

	/** Attaches the engine to a surface of the given size and shows it; returns its canvas. */
	public static Canvas show(WallpaperService.Engine engine, int width, int height) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		// the real host allows drawing when it lays the wallpaper window out
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		return canvas;
	}

	/** Passes a finger going down at (x, y) to the engine. */
	public static void touch(WallpaperService.Engine engine, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only the finger going down is sent, with no up event; a real host delivers the whole
		// gesture, so an engine that waits for the up or move events sees less here.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	/** What the canvas drew since the last call, a line a bitmap; empties that list. */
	public static String drawn(Canvas canvas) {
		String drawn = ShadowCanvas.visualize(canvas);
		shadowOf(canvas).resetCanvasHistory();
		return drawn;
	}
}
