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
     * The soft keys (-6 left, -7 right), 48 to 57 (the MIDP digit keys), 35 (pound) and 42 (star)
     * are returned unchanged; any other key gives its Canvas game action, with FIRE acting as the
     * left soft key.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
                final int action = super.getGameAction(keyCode);
                return action == FIRE ? -6 : action;
        }
    }
}
