/*
 * Checks KBTools helpers under Robolectric: the user agent string, copying, reading, writing and
 * deleting files in the app's files directory, ellipsizing, screen density and tablet detection,
 * stored properties, and camera picture resizing. Every test works on the application context held
 * in the context field.
 */
package biz.solvalor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real pixel data, so the JPEG compressed in the resize test decodes
 * back to true widths and heights.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KBToolsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void userAgentNamesTheModuleVersionAndDevice() {
		assertEquals("DratenixSocial 1.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")", KBTools.buildUserAgent(context));
	}

	@Test
	public void filesAreCopiedFromAssetsWrittenReadAndDeleted() throws Exception {
		assertTrue(KBTools.copyFile(context, "sample.txt"));
		String copy = new File(context.getFilesDir(), "sample.txt").getPath();
		assertEquals("Dratenix\n", KBTools.readFileToString(copy));
		assertFalse(KBTools.copyFile(context, "missing.txt"));

		KBTools.writeToFile(context, "données", "note.txt");
		String note = new File(context.getFilesDir(), "note.txt").getPath();
		assertEquals("données", KBTools.readFileToString(note));
		assertArrayEquals("données".getBytes("UTF-8"), KBTools.readFileToByteArray(note));
		KBTools.deleteFileAtPath(note);
		assertFalse(new File(note).exists());
	}

	@Test
	public void ellipsizeCutsFromTheMaximumAndRefusesLessThanThree() {
		// A text no longer than the maximum comes back unchanged; a longer one keeps maximum minus
		// three characters and adds "...", so "abcdefgh" with 5 gives "ab" plus "...", and with 3
		// nothing is kept.
		assertEquals("abcd", KBTools.ellipsize("abcd", 5));
		assertEquals("abcde", KBTools.ellipsize("abcde", 5));
		assertEquals("ab...", KBTools.ellipsize("abcdefgh", 5));
		assertEquals("...", KBTools.ellipsize("abcd", 3));
		assertNull(KBTools.ellipsize(null, 5));
		try {
			KBTools.ellipsize("abc", 2);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void densityAndTabletFollowTheScreen() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// 160 dpi is the default screen density Robolectric reports.
		assertEquals(160, KBTools.getScreenDensityInDpi(activity));
		assertFalse(KBTools.isTablet(context));
		// The sw600dp qualifier sets the smallest screen width to 600dp, which isTablet must
		// report as a tablet.
		RuntimeEnvironment.setQualifiers("sw600dp");
		assertTrue(KBTools.isTablet(context));
	}

	@Test
	public void propertiesAreReadAfterWriteAndGoneAfterRemove() {
		assertNull(KBTools.readProperty(context, "key"));
		KBTools.writeProperty(context, "key", "value");
		assertEquals("value", KBTools.readProperty(context, "key"));
		KBTools.removeProperty(context, "key");
		assertNull(KBTools.readProperty(context, "key"));
	}

	@Test
	public void cameraPictureIsHalvedWhileBothSidesStayAbove350AndRotated() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(1500, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		// Halving 1500x800 once gives 750x400, with both sides above 350; a second halving would
		// give 375x200, so it stops at one. With the flag set, the same picture comes back with
		// width and height swapped.
		byte[] resized = KBTools.resizeCameraPicture(jpeg.toByteArray(), false);
		Bitmap plain = BitmapFactory.decodeByteArray(resized, 0, resized.length);
		assertEquals(750, plain.getWidth());
		assertEquals(400, plain.getHeight());
		byte[] rotated = KBTools.resizeCameraPicture(jpeg.toByteArray(), true);
		Bitmap turned = BitmapFactory.decodeByteArray(rotated, 0, rotated.length);
		assertEquals(400, turned.getWidth());
		assertEquals(750, turned.getHeight());
	}
}
