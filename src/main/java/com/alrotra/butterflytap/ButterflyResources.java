package com.alrotra.butterflytap;

/**
 * Drawables of the ten butterfly kinds, in grid order.
 */
public class ButterflyResources {
	/** The images shown in the selection grid and the dialogs, and flapping on the play field. */
	static final int[] imageIds = {
		R.drawable.butterfly_00, R.drawable.butterfly_01, R.drawable.butterfly_02, R.drawable.butterfly_03,
		R.drawable.butterfly_04, R.drawable.butterfly_05, R.drawable.butterfly_06, R.drawable.butterfly_07,
		R.drawable.butterfly_08, R.drawable.butterfly_09 };
}
