/*
 * Starts the app as a launcher would and follows the screens it opens. Each activity gets looper
 * time in turn before the next started intent is checked. Native graphics mode lets the last
 * screen's decor view be drawn into a real bitmap and saved.
 */
package me.ixvera.shanyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test): Robolectric creates the manifest's Application, this starts the
 * launcher activity as Android would, runs the main looper for a few seconds, follows the screens
 * the app opens, then saves the screen as start-app.png in the build folder and prints which
 * activity is showing. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// An implicit MAIN/LAUNCHER intent limited to this package resolves to the manifest's
		// launcher activity. setClassName makes the intent explicit so start can load that class
		// by name.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity showing = start(launch);
		// At most five screen hops are followed. Each gets 30 x 100 ms = 3 s of looper time,
		// longer than the 2 s fade.
		for (int screens = 0; screens < 5; screens++) {
			// The splash fades in over 2 s before the guide pages show.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			Intent next = shadowOf(showing).getNextStartedActivity();
			// Following stops when the current screen opened nothing, or opened an intent without
			// a component, whose class could not be loaded.
			if (next == null || next.getComponent() == null) {
				break;
			}
			System.out.println("StartApp: " + showing.getClass().getName() + " opened " + next.getComponent().getClassName());
			showing = start(next);
		}
		File png = new File(buildFolder(), "start-app.png");
		View decor = showing.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size and ARGB_8888, so drawing the view
		// captures the whole window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("StartApp: showing " + showing.getClass().getName() + "; screenshot " + png);
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// The component's class name is loaded and checked to be an Activity, so an intent aimed
		// at a non-activity class fails here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The folder Maven builds into: test-classes lies in it. */
	private static File buildFolder() throws Exception {
		// robolectric.properties is copied into test-classes. The first parent is therefore
		// test-classes and the second is the folder that holds it.
		return new File(StartApp.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile();
	}
}
