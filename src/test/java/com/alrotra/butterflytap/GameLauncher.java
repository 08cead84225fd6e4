/*
 * Brings the game up under Robolectric for MainActivityTest. launch brings the game to a loaded,
 * drawing state, runUntil pumps the main looper while polling a condition, screenshot composes the
 * window, and stop ends the game's threads. launch must come first: it records the threads alive
 * beforehand and sets the static controller that later lifecycle calls use. Game threads are told
 * apart from host ones only by that snapshot and the default "Thread-" name prefix. Every wait has
 * a 30 second deadline and fails the test rather than hanging.
 */
package com.alrotra.butterflytap;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the game under Robolectric, Android's host here, and does the host's part: it supplies
 * the media behind MediaPlayer, builds MainActivity, hands the laid-out surface to the play field
 * and runs the main looper until the game has loaded and drawn. Then it writes target/screen.png
 * and prints the stats. Run: mvn -q test -Dtest=GameLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

	private static final Set<Thread> hostThreads = new HashSet<>();
	/** Drives the last launched activity through its lifecycle. */
	static ActivityController<MainActivity> controller;

	/** Launches MainActivity as Android would and waits until the play field has drawn frames. */
	static MainActivity launch() {
		// Snapshot of the threads alive before the game starts, so stop interrupts only threads
		// created after it; the set only grows across launches.
		hostThreads.addAll(Thread.getAllStackTraces().keySet());
		// Each data source is reported as 100 ms of media with no preparation delay. Without a
		// provider, Robolectric's MediaPlayer rejects a data source it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// setup() takes the activity through create, start, resume and making it visible, so the
		// layout exists and the views have sizes.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		MainSurfaceView view = activity.surfaceView;
		SurfaceHolder holder = view.getHolder();
		// Robolectric never creates a surface, so the holder's callbacks are called by hand.
		// "Created" comes before "changed", as Android orders them, and the view's laid-out size
		// is passed as the surface size.
		for (SurfaceHolder.Callback callback : holder(activity).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		// Baseline frame count. Requiring more than 3 frames past it ensures that frames drawn
		// after loading finished are seen, not ones already in flight.
		int frames = holder(activity).frames;
		runUntil(() -> MainActivity.loadingLayout.getVisibility() != View.VISIBLE
				&& holder(activity).frames > frames + 3);
		return activity;
	}

	/**
	 * The cast holds only because the shadow replaces every SurfaceView's holder; without it this
	 * throws ClassCastException.
	 */
	static ShadowBitmapSurfaceView.BitmapHolder holder(MainActivity activity) {
		return (ShadowBitmapSurfaceView.BitmapHolder) activity.surfaceView.getHolder();
	}

	/** Runs the main looper, as the app's UI thread would, until the condition holds. */
	static void runUntil(BooleanSupplier condition) {
		// 30 s deadline; the condition is checked before the first sleep, so an already true
		// condition returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The sleep lets the game's own threads advance, and idle then runs what they
				// posted to the main looper, such as text updates.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The window as the screen shows it: the play field's frame under the views. */
	static Bitmap screenshot(MainActivity activity) {
		View decor = activity.getWindow().getDecorView();
		// Sized to the whole window, so the status area and the views around the play field are
		// included.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		View view = activity.surfaceView;
		int[] at = new int[2];
		// The surface frame is placed at the view's offset in the window and scaled to its size; a
		// null source rect means the whole bitmap.
		view.getLocationInWindow(at);
		canvas.drawBitmap(holder(activity).frame(), null,
				new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
		// The views are drawn after the frame, so texts and overlays land on top, as on a device.
		activity.findViewById(android.R.id.content).draw(canvas);
		return screen;
	}

	/**
	 * Ends the game's threads as the end of the app's process would: running is cleared and their
	 * sleeps are cut short, so none lives on into the next launch in this JVM.
	 */
	static void stop() throws InterruptedException {
		// running is cleared before the interrupts, so a loop woken from its sleep sees it false
		// and ends.
		MainActivity.running = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Each matching thread is interrupted and joined for at most 5 s; one still alive
			// after that is left running.
			if (!hostThreads.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.interrupt();
				thread.join(5000);
			}
		}
	}

	@After
	public void end() {
		// Only clears the flag; tests that need their threads ended call stop() as well.
		MainActivity.running = false;
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		// Relative to the working directory, which is the project root under Maven.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the level, total gold, gold per second and goal texts as shown after loading.
		System.out.println(MainActivity.levelText.getText());
		System.out.println(MainActivity.totalGoldText.getText());
		System.out.println(MainActivity.goldPerSecondText.getText());
		System.out.println(MainActivity.goalText.getText());
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
