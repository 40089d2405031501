package cs.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {

    private final GameMidlet midlet;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;

        try {
            super.setFullScreenMode(true);

            // Fixed 128x149 screen size
            GameMidlet.screenW = 128;
            GameMidlet.screenH = 149;
        } catch (Throwable ignored) {
        }
    }

    protected final void showNotify() {
        midlet.startApp();
    }

    protected final void hideNotify() {
        midlet.pauseApp();
    }

    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
            midlet.paint(g);

            // Integer.MIN_VALUE marks a corner label as unset, so that label is skipped.
            if (GameMidlet.leftLabel != Integer.MIN_VALUE) {
                midlet.drawOverlay(g, true, GameMidlet.leftLabel, GameMidlet.prevLeftLabel);
            }

            if (GameMidlet.rightLabel != Integer.MIN_VALUE) {
                midlet.drawOverlay(g, false, GameMidlet.rightLabel, GameMidlet.prevRightLabel);
            }

        } catch (Throwable t) {
            GameMidlet.quit();
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        midlet.queueKeyPressed(getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        midlet.queueKeyReleased(getGameAction(keyCode));
    }

    /**
     * The soft keys (-6 left, -7 right), the digit keys, pound and star are returned unchanged;
     * any other key gives its Canvas game action, with FIRE acting as the left soft key.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
            default:
                final int action = super.getGameAction(keyCode);
                return action == FIRE ? -6 : action;
        }
    }
}
