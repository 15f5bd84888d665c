/*
 * Starts the app's launcher activity under Robolectric and shows its screen. startLauncherActivity
 * resolves and builds the activity, and the other tests reuse it. start prints the visible view
 * tree, then draws the whole window into a PNG under the native graphics mode, so the pixels are
 * real.
 */
package evnetro.yoganidrafree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android starts it, with Robolectric as the Android host. It asks the
 * package manager for the launcher intent, starts that activity, prints what its screen shows and
 * writes a picture of it to target/screen.png. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Starts the activity that the launcher intent names, as the home screen does. */
	static Activity startLauncherActivity() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// The package manager resolves the launcher entry of this app's manifest. If the manifest
		// had none, this would be null and the next line would throw.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named by the intent is loaded by name, so the tests follow whatever activity
		// the manifest marks as launcher.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume, so the views are laid out and sized before anything
		// reads or draws them.
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = startLauncherActivity();
		System.out.println(activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		// Uses the laid-out size of the decor view, which covers the whole window including its
		// title.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png");
	}

	private static void print(View view, String indent) {
		// A view that isn't visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			// CompoundButton extends TextView, so checkboxes and toggles print their text plus an
			// [on] or [off] state.
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"" + state);
		} else if (!(view instanceof ViewGroup)) {
			System.out.println(indent + view.getClass().getSimpleName());
		}
		// Groups print no line of their own. Their children are printed two spaces deeper.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
