/*
 * Stand-in for Android's GIF movie decoder (android.graphics.Movie), which Robolectric does not
 * provide: a Robolectric shadow that decodes the GIF with the JDK's own reader (javax.imageio).
 * Only the members that the wallpaper calls are here.
 */
package com.lanlara.eidwallpaper.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(Movie.class)
public class ShadowMovie {

	/** One GIF frame, placed at (left, top) on the logical screen, shown until end ms. */
	private record Frame(Bitmap bitmap, int left, int top, int end) {
	}

	private int width, height, time;
	private final List<Frame> frames = new ArrayList<>();

	@Implementation
	protected static Movie decodeStream(InputStream is) {
		try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			Movie movie = ReflectionHelpers.callConstructor(Movie.class,
					ClassParameter.from(long.class, 0L));
			ShadowMovie shadow = Shadow.extract(movie);
			IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree(
					"javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			shadow.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
			shadow.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
			int count = reader.getNumImages(true), end = 0;
			for (int i = 0; i < count; i++) {
				IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i)
						.getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode control = node(tree, "GraphicControlExtension");
				IIOMetadataNode place = node(tree, "ImageDescriptor");
				end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
				BufferedImage image = reader.read(i);
				int w = image.getWidth(), h = image.getHeight();
				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
				shadowOf(bitmap).setDescription("firework frame " + (i + 1) + " of " + count);
				shadow.frames.add(new Frame(bitmap, Integer.parseInt(place.getAttribute("imageLeftPosition")),
						Integer.parseInt(place.getAttribute("imageTopPosition")), end));
			}
			return movie;
		} catch (IOException e) {
			return null; // like Android, a stream that is no movie gives null
		}
	}

	@Implementation
	protected void __constructor__(long nativeMovie) {
		// the frames are kept here, not in a native movie
	}

	private static IIOMetadataNode node(org.w3c.dom.Node tree, String name) {
		return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
	}

	@Implementation
	protected int width() {
		return width;
	}

	@Implementation
	protected int height() {
		return height;
	}

	@Implementation
	protected int duration() {
		return frames.get(frames.size() - 1).end;
	}

	@Implementation
	protected boolean setTime(int relativeMilliseconds) {
		time = relativeMilliseconds;
		// Returns true on every call, where Android's Movie reports through this value whether the
		// shown frame changed.
		return true;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		int i = 0;
		// Android's Movie draws the whole picture composed from earlier frames by their GIF
		// disposal methods; this stub draws only the single frame whose time has come, at its
		// offset, over whatever the canvas already holds.
		while (i < frames.size() - 1 && time >= frames.get(i).end) {
			i++;
		}
		Frame frame = frames.get(i);
		canvas.drawBitmap(frame.bitmap, x + frame.left, y + frame.top, null);
	}
}
