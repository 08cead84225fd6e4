/*
 * Checks MainActivity end to end through GameLauncher: buying and levelling butterflies through
 * the grid dialogs, tap income and level-ups, payouts, drawn frames, saving and restoring, the
 * back dialog, pause and resume, and the ad banner. MainActivity keeps its game state in static
 * fields, so every test resets them before it runs and ends the game's threads after. Helpers find
 * views by their exact text, click grid cells and dialog buttons, tap the field's centre and
 * sample pixel colours of posted frames. Where gold is checked exactly, the surface view is paused
 * first so no payout lands between the action and the assertion.
 */
package com.alrotra.butterflytap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by each test from GameLauncher.launch; the helpers read it.
	 */
	MainActivity activity;

	@Before
	public void firstRun() {
		// The statics survive from test to test in one JVM. The saved-game test calls this again
		// before relaunching, to show that the values it checks come from the save.
		MainActivity.level = 1;
		MainActivity.exp = 0;
		MainActivity.totalGold = 10000;
	}

	@After
	public void stop() throws InterruptedException {
		// Interrupts and joins the game's threads so none keep changing statics during the next
		// test.
		GameLauncher.stop();
	}

	/** The first view under root showing this text, or null. */
	static TextView find(View root, String text) {
		// Depth-first search in child order, matching the whole text exactly; the first match
		// wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the grid cell of this kind and returns the dialog it opens. */
	Dialog clickCell(int position) {
		// The grid's child index equals the adapter position only while the grid shows its first
		// cell at the top. The row id passed is the position.
		activity.selectionGrid.performItemClick(activity.selectionGrid.getChildAt(position), position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void click(Dialog dialog, String button) {
		// A missing button makes find return null, so this throws NullPointerException. Each
		// button is expected to dismiss its dialog.
		find(dialog.getWindow().getDecorView(), button).performClick();
		assertFalse(dialog.isShowing());
	}

	LinearLayout cell(int position) {
		// Runs the grid refresh posted after a purchase before the cell is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (LinearLayout) activity.selectionGrid.getChildAt(position);
	}

	@Test
	public void launchShowsDefaultsAndHidesOverlay() {
		activity = GameLauncher.launch();

		// Defaults after firstRun: 10,000 gold shown with a grouping comma and no progress towards
		// the goal.
		assertEquals("Lv.1", MainActivity.levelText.getText().toString());
		assertEquals("10,000", MainActivity.totalGoldText.getText().toString());
		assertEquals("(+0/sec)", MainActivity.goldPerSecondText.getText().toString());
		assertEquals("0.00 %", MainActivity.goalText.getText().toString());
		assertEquals(View.INVISIBLE, MainActivity.loadingLayout.getVisibility());
		// One cell per butterfly kind.
		assertEquals(10, activity.selectionGrid.getAdapter().getCount());
	}

	@Test
	public void summonBuysTheButterflyAndTurnsItsCellGold() {
		activity = GameLauncher.launch();

		// Close dismisses the offer without spending gold or adding a butterfly.
		click(clickCell(2), "Close");
		assertEquals(10000, MainActivity.totalGold);
		assertTrue(MainActivity.butterflyList.isEmpty());

		Dialog dialog = clickCell(2);
		// Kind 2: costs[2] is 1000 and productions[2] is 5.
		assertNotNull(find(dialog.getWindow().getDecorView(), "Cost 1,000"));
		assertNotNull(find(dialog.getWindow().getDecorView(), "Production 5"));
		click(dialog, "Summon");

		// 10,000 − 1,000 = 9,000, and the gold text is updated at once.
		assertEquals(9000, MainActivity.totalGold);
		assertEquals("9,000", MainActivity.totalGoldText.getText().toString());
		assertEquals(1, MainActivity.butterflyList.size());
		assertEquals(2, MainActivity.butterflyList.get(0).type);
		assertEquals(1, MainActivity.butterflyList.get(0).count);
		LinearLayout cell = cell(2);
		// Child 0 of a cell is its level text; child 1 takes the gold colour once the kind is
		// owned.
		assertEquals("Lv.1", ((TextView) cell.getChildAt(0)).getText().toString());
		assertEquals(activity.getColor(R.color.gold), ((ColorDrawable) cell.getChildAt(1).getBackground()).getColor());
	}

	@Test
	public void levelUpRaisesAnOwnedButterfly() {
		activity = GameLauncher.launch();
		click(clickCell(2), "Summon");
		// No payout while the gold is checked.
		activity.surfaceView.paused = true;

		Dialog dialog = clickCell(2);
		// Production is shown as base times level: 5 × 1 → 5 × 2 = 10.
		assertNotNull(find(dialog.getWindow().getDecorView(), "Lv.1 → Lv.2"));
		assertNotNull(find(dialog.getWindow().getDecorView(), "Production 5 → 10"));
		click(dialog, "Level up");

		// Levelling up costs the kind's price again: 9,000 − 1,000 = 8,000.
		assertEquals(8000, MainActivity.totalGold);
		assertEquals(2, MainActivity.butterflyList.get(0).count);
		assertEquals("Lv.2", ((TextView) cell(2).getChildAt(0)).getText().toString());
	}

	@Test
	public void notEnoughGoldOnlyBelowTheCost() {
		activity = GameLauncher.launch();

		// Kind 5 costs 50,000, which is more than the 10,000 held, so only the refusal dialog
		// opens.
		Dialog dialog = clickCell(5);
		assertNotNull(find(dialog.getWindow().getDecorView(), "Not enough gold."));
		click(dialog, "OK");
		assertEquals(10000, MainActivity.totalGold);
		assertTrue(MainActivity.butterflyList.isEmpty());

		// Kind 4 costs exactly 10,000, so equal gold is enough to buy, and it leaves 0.
		click(clickCell(4), "Summon");
		assertEquals(0, MainActivity.totalGold);
	}

	void tap() {
		View view = activity.surfaceView;
		// A single ACTION_DOWN at the field's centre, with no matching UP, dispatched through the
		// activity so it reaches whatever view is under that point.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** The play field's frame drawn after the game has run a few more frames. */
	Bitmap nextFrame() {
		// At least two more frames, so the returned frame was begun after the change under test.
		int frames = GameLauncher.holder(activity).frames;
		GameLauncher.runUntil(() -> GameLauncher.holder(activity).frames > frames + 1);
		return GameLauncher.holder(activity).frame();
	}

	/** Within a step of RGB_565, in which the background is kept. */
	static boolean near(int colour, int expected) {
		// 5-bit red and blue move in steps of 8 and 6-bit green in steps of 4, so a difference
		// under 10 per channel absorbs the rounding.
		return Math.abs(Color.red(colour) - Color.red(expected)) < 10 && Math.abs(Color.green(colour) - Color.green(expected)) < 10
				&& Math.abs(Color.blue(colour) - Color.blue(expected)) < 10;
	}

	static int count(Bitmap frame, Predicate<Integer> colour) {
		// Walks every pixel of the frame, so its cost grows with frame size.
		int n = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += colour.test(frame.getPixel(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	int colourOf(int drawable) {
		// The drawable's centre pixel serves as its signature colour when the frame is searched.
		Bitmap b = BitmapFactory.decodeResource(activity.getResources(), drawable);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void tapsEarnGoldAndTheTenthGrowsTheNextFlower() {
		activity = GameLauncher.launch();
		MainSurfaceView view = activity.surfaceView;

		tap();
		// A tap adds 1 gold and 1 exp. At level 1 the goal is 10 exp, so 1 exp shows as 10.00 %
		// and progress 1.
		assertEquals(10001, MainActivity.totalGold);
		assertEquals("10,001", MainActivity.totalGoldText.getText().toString());
		assertEquals("10.00 %", MainActivity.goalText.getText().toString());
		assertEquals(1, MainActivity.goalProgressBar.getProgress());
		// The first tap takes the first coin slot.
		assertFalse(view.coins[0].free);

		for (int i = 0; i < 9; i++) {
			tap();
		}
		// The tenth tap reaches the goal of 10: level 2, exp back to 0, and a goal of 20.
		assertEquals("Lv.2", MainActivity.levelText.getText().toString());
		assertEquals(0, MainActivity.exp);
		assertEquals("0.00 %", MainActivity.goalText.getText().toString());
		assertEquals(20, MainActivity.goalProgressBar.getMax());
		assertTrue(view.growingTimer > 0);
		Bitmap flower = view.currentFlower;
		// At level 2 the current flower is flower_01, compared by its centre pixel.
		assertEquals(colourOf(R.drawable.flower_01), flower.getPixel(flower.getWidth() / 2, flower.getHeight() / 2));
	}

	@Test
	public void ownedButterflyPaysItsProductionTimesLevel() throws Exception {
		activity = GameLauncher.launch();
		click(clickCell(2), "Summon");
		// Kind 2 at level 2 pays 5 × 2 = 10 per payout, starting from 8,000 gold.
		click(clickCell(2), "Level up");

		// Waits for the first payout to show in the rate text, then freezes payouts. The 50 ms
		// sleep lets an in-flight payout finish, and idle applies the text update it posted.
		GameLauncher.runUntil(() -> !MainActivity.goldPerSecondText.getText().toString().equals("(+0/sec)"));
		activity.surfaceView.paused = true;
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();

		int earned = MainActivity.totalGold - 8000;
		// With no taps, all income comes from the one butterfly, so it is a positive multiple of
		// 10.
		assertTrue(earned > 0 && earned % 10 == 0);
		assertEquals(String.format("%,d", MainActivity.totalGold), MainActivity.totalGoldText.getText().toString());
		// The rate is a whole multiple of 10, written without grouping.
		assertTrue(MainActivity.goldPerSecondText.getText().toString().matches("\\(\\+[1-9][0-9]*0/sec\\)"));
	}

	@Test
	public void frameShowsFieldFlowerCoinsButterfliesAndChat() {
		activity = GameLauncher.launch();
		MainSurfaceView view = activity.surfaceView;

		Bitmap frame = nextFrame();
		int background = colourOf(R.drawable.background);
		// After loading, the frame shows the background and the level 1 flower but no coin, since
		// nothing has been tapped.
		assertTrue(count(frame, c -> near(c, background)) > 0);
		int flower = colourOf(R.drawable.flower_00);
		assertTrue(count(frame, c -> near(c, flower)) > 0);
		int coin = colourOf(R.drawable.coin);
		assertEquals(0, count(frame, c -> near(c, coin)));

		tap();
		// A tap launches a coin that is drawn in the following frames.
		assertTrue(count(nextFrame(), c -> near(c, coin)) > 0);

		// Kind 0 costs 100, well within the 10,000 held.
		click(clickCell(0), "Summon");
		int butterfly = colourOf(R.drawable.butterfly_00);
		assertTrue(count(nextFrame(), c -> near(c, butterfly)) > 0);

		// The chat shows in the second 10 s after loading; its small white text may have no pixel
		// above 230, while the art stays below 80 in its palest channel.
		Predicate<Integer> white = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
		// The white count must go from zero to positive once view.phase reads 0.
		assertEquals(0, count(nextFrame(), white));
		GameLauncher.runUntil(() -> view.phase == 0);
		assertTrue(count(nextFrame(), white) > 0);
	}

	@Test
	public void savedGameIsRestoredOnTheNextLaunch() throws Exception {
		activity = GameLauncher.launch();
		// Three taps give 10,003 gold and 3 exp; buying kind 2 for 1,000 leaves 9,003.
		for (int i = 0; i < 3; i++) {
			tap();
		}
		click(clickCell(2), "Summon");
		// The butterfly earns nothing before the save, so the saved gold is 9,003.
		activity.surfaceView.paused = true;
		// Waits until the game's own saving has written the butterfly list with the one purchase,
		// then ends its threads before relaunching.
		GameLauncher.runUntil(() -> {
			Object saved = SaveStore.load(activity, "butterflyList.dat");
			return saved != null && ((List<?>) saved).size() == 1;
		});
		GameLauncher.stop();

		firstRun();
		activity = GameLauncher.launch();

		assertEquals(3, MainActivity.exp);
		// Restored exp 3 of the level 1 goal of 10 shows as 30.00 %.
		assertEquals("30.00 %", MainActivity.goalText.getText().toString());
		int earned = MainActivity.totalGold - 9003;
		// Any payout after the relaunch comes from one level 1 kind 2 butterfly, so it is a
		// multiple of 5.
		assertTrue(earned >= 0 && earned % 5 == 0);
		assertEquals(2, MainActivity.butterflyList.get(0).type);
		assertEquals("Lv.1", ((TextView) cell(2).getChildAt(0)).getText().toString());
	}

	@Test
	public void unreadableButterflyListStartsEmptyWithAMillionGold() throws Exception {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("butterflyList.dat", 0)) {
			// Bytes that are not a serialized object, so SaveStore.load returns null for this
			// file.
			out.write("not a list".getBytes());
		}
		activity = GameLauncher.launch();

		assertTrue(MainActivity.butterflyList.isEmpty());
		// The shown total is the 10,000 set in firstRun plus a million.
		assertEquals("1,010,000", MainActivity.totalGoldText.getText().toString());
	}

	@Test
	public void backAsksToQuitAndYesStopsTheGame() {
		activity = GameLauncher.launch();

		// Back opens the quit dialog. Share starts a chooser wrapping a plain-text SEND with the
		// store link, and leaves the dialog open.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(find(dialog.getWindow().getDecorView(), "Quit the game?"));
		find(dialog.getWindow().getDecorView(), "Share").performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://play.google.com/store/apps/details?id=com.alrotra.butterflytap", send.getStringExtra(Intent.EXTRA_TEXT));
		// No dismisses the dialog and leaves the game running.
		click(dialog, "No");
		assertTrue(MainActivity.running);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		click(ShadowDialog.getLatestDialog(), "Yes");
		assertFalse(MainActivity.running);
		// END is the state a ShadowMediaPlayer reaches after release(), so both players have been
		// released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.surfaceView.backgroundPlayer).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.surfaceView.levelUpPlayer).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsThePlayFieldAndMusicAndResumeStartsThem() throws Exception {
		activity = GameLauncher.launch();
		MainSurfaceView view = activity.surfaceView;

		// Pausing the activity must pause the play field and stop the music.
		GameLauncher.controller.pause();
		assertTrue(view.paused);
		assertFalse(view.backgroundPlayer.isPlaying());
		// A frame begun before the pause may still be posted.
		Thread.sleep(50);
		// Frame count after the settle; it must not move over the next 100 ms.
		int frames = GameLauncher.holder(activity).frames;
		Thread.sleep(100);
		assertEquals(frames, GameLauncher.holder(activity).frames);

		GameLauncher.controller.resume();
		assertFalse(view.paused);
		assertTrue(view.backgroundPlayer.isPlaying());
		// Times out after 30 s unless drawing has started again.
		nextFrame();
	}

	@Test
	public void adBannerShowsOnlyWithANetwork() throws Exception {
		activity = GameLauncher.launch();
		// Robolectric reports an active network by default, so the banner shows.
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		// Ends the first game's threads before the second launch.
		GameLauncher.stop();

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the relaunched game hides the banner entirely.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity = GameLauncher.launch();
		assertEquals(View.GONE, activity.adView.getVisibility());
	}
}
