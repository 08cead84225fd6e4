/*
 * Serializable record of one owned butterfly, with price and yield tables indexed by its type.
 */
package com.alrotra.butterflytap;

import java.io.Serializable;

/**
 * One owned butterfly on the play field: its kind (type), its level (count) and where and how it
 * flies. Saved with the butterfly list.
 */
public class ButterflyLevel implements Serializable {
	/**
	 * A fixed serial version keeps saved lists readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** Cost to buy, and to level up, each kind. */
	static final int[] costs = { 100, 500, 1000, 5000, 10000, 50000, 100000, 500000, 1000000, 5000000 };
	/** Base production of each kind; a butterfly pays this times its level. */
	static final int[] productions = { 1, 3, 5, 15, 25, 100, 180, 800, 1500, 6000 };

	int type;
	/**
	 * Starts at 1, so a newly bought butterfly is level 1.
	 */
	int count = 1;
	float x, y;
	int steps, vSteps;
	int showTimer, textTimer;
	float frame, progress;
	boolean movingLeft, movingUp;
}
