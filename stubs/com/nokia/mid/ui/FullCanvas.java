// Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves: only what
// GameCanvas needs, a Canvas to extend. GameCanvas turns on full-screen mode itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
