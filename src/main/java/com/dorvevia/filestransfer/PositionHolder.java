/*
 * Keeps one static int position shared through static getter and setter.
 */
package com.dorvevia.filestransfer;

public class PositionHolder
{
	static int position;

	public static int getPosition() {
		return position;
	}

	public static void setPosition(int position) {
		PositionHolder.position = position;
	}
}
