package com.dratenix.social;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import biz.solvalor.utils.KBTools;

import com.dratenix.social.models.Program;
import com.dratenix.utils.DratenixTools.DratenixGlobal;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: brings up the stand-ins, launches SocialActivity as the launcher
 * does, prints what the list shows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		// The native runtime sets its JNI references up on first use; AQuery's threads doing that at once can abort the JVM.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(16));
		SocialActivity activity = startApp();
		ListView list = activity.findViewById(R.id.programsList);
		waitFor("the pictures", () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (((ImageView) list.getChildAt(i).findViewById(R.id.bestShowImage)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		System.out.println("Backend calls: " + backend.actions());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Program program = (Program) list.getAdapter().getItem(i);
			System.out.println("Row " + (i + 1) + ": " + program.getTitle() + " | picture "
					+ DratenixGlobal.getProgramThumbUrlAccordingToScreenDensity(program, KBTools.getScreenDensityInDpi(activity)));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to target/screen.png");
	}
}
