package com.alrotra.butterflytap;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void firstRun() {
		MainActivity.level = 1;
		MainActivity.exp = 0;
		MainActivity.totalGold = 10000;
	}

	@After
	public void stop() {
		MainActivity.running = false;
	}

	@Test
	public void launchShowsDefaultsAndHidesOverlay() {
		MainActivity activity = GameLauncher.launch();

		assertEquals("Lv.1", MainActivity.levelText.getText().toString());
		assertEquals("10,000", MainActivity.totalGoldText.getText().toString());
		assertEquals("(+0/sec)", MainActivity.goldPerSecondText.getText().toString());
		assertEquals("0.00 %", MainActivity.goalText.getText().toString());
		assertEquals(View.INVISIBLE, MainActivity.loadingLayout.getVisibility());
		assertEquals(10, activity.selectionGrid.getAdapter().getCount());
	}
}
