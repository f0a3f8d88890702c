// Stand-in for the phone maker's full-screen canvas (com.nokia.mid.ui.FullCanvas): a MIDP 2.0
// Canvas that takes the whole screen. Only what the game uses: GameCanvas extends it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
