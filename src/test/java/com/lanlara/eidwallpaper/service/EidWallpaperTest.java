/*
 * Robolectric tests that create the EidWallpaper service, attach its engine to a 1080x1920 surface
 * through WallpaperHost and check, line by line, the bitmaps each frame draws. Every test calls
 * show() first, because it sets the engine and canvas fields that the other helpers read. drawn()
 * empties the canvas history, so each call sees only what was drawn since the previous call.
 * nextFrame() first moves the main looper's clock on by 60 ms, the frame period. Tests of the
 * title set the default time zone before showing, and firework tests time their checks by
 * wall-clock sleeps around the touch.
 */
package com.lanlara.eidwallpaper.service;

import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.lanlara.eidwallpaper.stubs.WallpaperHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EidWallpaperTest {

	private static final String RES = "Bitmap for resource:com.lanlara.eidwallpaper:drawable/";
	/**
	 * Matches a star line such as ".../s3 at (104,476)", capturing the image name and the top-left
	 * corner of the drawn image.
	 */
	private static final Pattern AT = Pattern.compile(".*/(s\\d+) at \\((\\d+),(\\d+)\\)");

	private WallpaperService.Engine engine;
	private Canvas canvas;

	private void show() {
		engine = Robolectric.setupService(EidWallpaper.class).onCreateEngine();
		canvas = WallpaperHost.show(engine, 1080, 1920);
	}

	private List<String> drawn() {
		String drawn = WallpaperHost.drawn(canvas);
		// Splitting an empty string would give one empty element, so an idle canvas is turned into
		// an empty list and compares equal to List.of().
		return drawn.isEmpty() ? List.of() : Arrays.asList(drawn.split("\n"));
	}

	private List<String> nextFrame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		return drawn();
	}

	private static long count(List<String> frame, String start) {
		return frame.stream().filter(line -> line.startsWith(start)).count();
	}

	/** The places of the firework copies in a frame. */
	private static List<String> fireworks(List<String> frame) {
		return frame.stream().filter(line -> line.startsWith("firework frame"))
				.map(line -> line.substring(line.indexOf(" at ") + 4)).collect(Collectors.toList());
	}

	/** Checks s3 at eight of the ten star places and s4 at the other two; returns those two. */
	private static Set<String> twinklingPlaces(List<String> frame) {
		Set<String> still = new HashSet<>(), twinkling = new HashSet<>();
		for (String line : frame) {
			Matcher m = AT.matcher(line);
			if (m.matches()) {
				boolean isStill = m.group(1).equals("s3");
				// Adding half the size turns the top-left corner into the centre, so s3 at
				// (104,476) and s4 at (102,474) both give "108,480" and the set check holds
				// whichever places twinkle.
				int half = isStill ? 4 : 6; // half of the star image's size
				(isStill ? still : twinkling).add((Integer.parseInt(m.group(2)) + half) + ","
						+ (Integer.parseInt(m.group(3)) + half));
			}
		}
		assertEquals(8, count(frame, RES + "s3 at"));
		assertEquals(2, count(frame, RES + "s4 at"));
		// Merging must give exactly ten centres; a place drawn twice or missed would change the
		// set.
		still.addAll(twinkling);
		assertEquals(Set.of("108,480", "226,499", "162,710", "432,432", "669,460", "972,384",
				"648,710", "950,672", "864,432", "864,288"), still);
		return twinkling;
	}

	private static void sleepUntil(long time) throws InterruptedException {
		// Math.max keeps the delay at zero or above, since Thread.sleep throws
		// IllegalArgumentException on a negative time.
		Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
	}

	@Test
	public void showingDrawsBackgroundStarsAndTitleEverySixtyMs() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		show();
		// Clears the earlier frames so the next checks see only the timed loop.
		drawn(); // the frames of onSurfaceChanged and onVisibilityChanged
		// At 59 ms nothing is drawn yet, and the 60 ms frame follows, so the period is exactly 60
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59));
		assertEquals(List.of(), drawn());
		List<String> frame = nextFrame();
		// One background, ten stars and the title.
		assertEquals(12, frame.size());
		assertEquals(RES + "bg scaled to 1080 x 1920", frame.get(0));
		Set<String> twinkling = twinklingPlaces(frame);
		assertEquals(RES + "eideng at (420,96)", frame.get(11));

		// the third frame drew s4; each star image then shows for three frames
		for (int step = 5; step <= 13; step++) {
			for (int i = 0; i < 3; i++) {
				// Each of images s5 to s13 must be at both twinkling places for three frames in a
				// row, 27 frames in all.
				assertEquals("s" + step, 2, count(nextFrame(), RES + "s" + step + " at"));
			}
		}
		// after ten steps s4 comes back at two newly picked places, the other eight keep s3
		Set<String> picked = twinkling;
		// Ten steps of three frames make a 30-frame cycle, so reading one frame and skipping 29
		// lands each read on the frame where s4 returns; up to five cycles are tried because a new
		// pick can repeat the old pair by chance.
		for (int cycle = 0; cycle < 5 && picked.equals(twinkling); cycle++) {
			picked = twinklingPlaces(nextFrame());
			for (int i = 0; i < 29; i++) {
				nextFrame();
			}
		}
		assertNotEquals(twinkling, picked);
	}

	@Test
	public void titleIsBanglaInBangladeshTimeAndChangesOnTheNextVisibilityChange() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		show();
		assertTrue(drawn().contains(RES + "eideng at (420,96)"));
		// The three zone IDs that the test treats as Bangladesh time.
		for (String zone : new String[] { "Asia/Dhaka", "Asia/Dacca", "Etc/GMT-6" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			// Changing the zone alone leaves the English title on the next frame; only the
			// visibility change below switches it.
			assertEquals(zone, 1, count(nextFrame(), RES + "eideng"));
			engine.onVisibilityChanged(true);
			assertEquals(zone, 1, count(drawn(), RES + "eidbng"));
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
			engine.onVisibilityChanged(true);
			assertEquals(zone, 1, count(drawn(), RES + "eideng"));
		}
	}

	@Test
	public void touchShowsOneFireworkThenThreeUntilTheTotalShowTimeAtLowDensity() throws Exception {
		show();
		// the engine takes the touch time between these two
		long before = System.currentTimeMillis();
		WallpaperHost.touch(engine, 540, 600);
		long after = System.currentTimeMillis();
		// The copy is placed 24 px left of and above the touch point (540,600).
		assertEquals(List.of("(516,576)"), fireworks(drawn()));
		sleepUntil(before + 1800);
		assertEquals(List.of("(516,576)"), fireworks(nextFrame()));
		sleepUntil(after + 2050);
		// The three copies sit 24 px left of, above and right of the first copy's place.
		assertEquals(List.of("(492,576)", "(516,552)", "(540,576)"), fireworks(nextFrame()));
		// By this time the firework show has ended, and the second frame after it must draw no
		// copy.
		sleepUntil(after + 3950);
		nextFrame();
		assertEquals(List.of(), fireworks(nextFrame()));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void higherDensityShowsThreeFireworksSoonerAndLonger() throws Exception {
		show();
		long before = System.currentTimeMillis();
		WallpaperHost.touch(engine, 540, 600);
		long after = System.currentTimeMillis();
		drawn();
		sleepUntil(after + 1800);
		assertEquals(3, fireworks(nextFrame()).size());
		sleepUntil(before + 3950);
		nextFrame();
		assertEquals(3, fireworks(nextFrame()).size());
		sleepUntil(after + 5150);
		nextFrame();
		assertEquals(List.of(), fireworks(nextFrame()));
	}

	@Test
	public void touchInTheLowerThirdShowsNoFirework() {
		show();
		// y 1280 is two thirds of the 1920 px height, so the lower third counts from that boundary
		// on.
		WallpaperHost.touch(engine, 540, 1280);
		assertEquals(List.of(), fireworks(drawn()));
		assertEquals(List.of(), fireworks(nextFrame()));
	}

	@Test
	public void hidingCancelsTheFireworkAndStopsTheLoopUntilShownAgain() {
		show();
		WallpaperHost.touch(engine, 540, 600);
		engine.onVisibilityChanged(false);
		drawn();
		// 600 ms of looper time (ten frame periods) drawing nothing shows the loop has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(), drawn());

		engine.onVisibilityChanged(true);
		assertEquals(List.of(), fireworks(drawn()));
		// Showing again restarts the full twelve-line frames without the cancelled firework.
		assertEquals(12, nextFrame().size());

		// Destroying the surface also stops the loop, checked by the same 600 ms of silence.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(List.of(), drawn());
	}
}
