/*
 * Starts the app as its launcher does, lets it run about two seconds, then draws the window into a
 * PNG at target/start.png and prints which fragment it reached. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.taltevia.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start: backend stand-in, then the app as its launcher starts it; saves a picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		startApp();
		// 100 rounds of idling with a 20 ms sleep give the splash and network work about 2 s of
		// wall time.
		for (int i = 0; i < 100; i++) {
			idle();
			Thread.sleep(20);
		}
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which setup has already laid out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached " + MainActivity.getCurrentFragment() + "; picture in target/start.png");
	}
}
