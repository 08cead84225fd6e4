/*
 * One shared Typeface, Android's default until something reassigns it.
 */
package com.alrotra.butterflytap;

import android.graphics.Typeface;

/**
 * Holds the font that every screen of the game sets on its texts and paints.
 */
public class RateActivity {
	static Typeface typeface = Typeface.DEFAULT;
}
