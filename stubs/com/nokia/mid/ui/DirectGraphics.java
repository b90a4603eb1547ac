/*
 * Stand-in for the phone maker's UI extension, which no registry serves: only what the game calls,
 * drawing through the MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image, mirrored when manipulation has FLIP_HORIZONTAL. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        } else {
            graphics.drawImage(image, x, y, anchor);
        }
    }
}
