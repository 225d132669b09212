/*
 * Builds the launcher screen once, gives its window focus, prints each non-empty visible text in
 * the view tree and saves a drawing of the decor view as target/start.png.
 */
package app.wakeup2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: builds the launcher, gives it focus, prints the texts on
 * screen and saves a picture of the window to target/start.png. Run with
 * {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ActivityController<WakeupActivity> controller = Robolectric.buildActivity(WakeupActivity.class).setup();
		// Window focus is delivered apart from setup, so anything waiting for focus runs before
		// the texts and picture are taken.
		controller.windowFocusChanged(true);
		View root = controller.get().getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's size from the layout done in setup; NATIVE graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs creates target when it is missing, so opening the output file does not fail in a
		// fresh working directory.
		new java.io.File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
	}

	static void printTexts(View view) {
		// An invisible or gone view stops the walk for its whole subtree, so hidden texts are
		// never printed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
