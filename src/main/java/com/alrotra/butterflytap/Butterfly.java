/*
 * Plain record of one coin's position, velocity, value and whether its slot is free.
 */
package com.alrotra.butterflytap;

/**
 * One coin flying up from a tap on the play field; a free slot draws nothing.
 */
public class Butterfly {
	float x, y, dx, dy;
	int value;
	boolean free;
}
