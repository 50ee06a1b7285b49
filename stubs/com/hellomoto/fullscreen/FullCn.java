// Stand-in for the phone maker's full-screen canvas, which the phone's runtime supplies. The
// game's canvases use only members of javax.microedition.lcdui.Canvas, so this is a plain canvas;
// it stays out of full-screen mode so the commands that steer the game stay visible.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
