/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It holds only what PriveNor uses: a Canvas that fills the whole screen, so the soft keys reach
 * keyPressed, and the key codes that its callers (TextScreen, DrawScreen) handle.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_SEND = -10;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
