/*
 * A runner rather than a test: it resolves the app's launcher activity through the package
 * manager, starts it under Robolectric with native graphics, prints its title and every shown text
 * depth first, and draws the window into target/start.png.
 */
package com.zenvinex.pushall.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): runs the launcher activity under Robolectric, prints its texts and saves target/start.png. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		// The class name comes from the manifest's launcher intent, so the runner follows whatever
		// activity is declared there.
		Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

		View window = activity.getWindow().getDecorView();
		System.out.println(activity.getTitle());
		printTexts(window);
		// setup has laid out the decor view, so it has a size; NATIVE graphics mode makes draw
		// produce real pixels, and a zero width or height would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// FileOutputStream throws if the target directory does not exist.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	private static void printTexts(View view) {
		// Only shown TextViews print; a hidden one is skipped, and a TextView is never searched as
		// a group.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
