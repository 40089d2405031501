package cs.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    private final GameMidlet midlet;

    /**
     * Polls five times a second and never exits; the midlet is updated only when more than a
     * second has passed since its last update.
     */
    public final void run() {
        while (true) {
            final long systemTime = System.currentTimeMillis();
            final long updateDelay = systemTime - midlet.lastUpdate;
            // With the 200 ms sleep, an update can come up to about 1.2 s after lastUpdate, e.g.
            // 1000 ms plus one full sleep.
            if (updateDelay > 1000L) {
                midlet.update();
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;

        try {
            // The thread is started before the full-screen mode and screen size are set, so run
            // can execute before those are in place.
            final Thread thread = new Thread(this);
            thread.start();
            super.setFullScreenMode(true);

            // Fixed 128x149 screen size
            GameMidlet.screenWidth = 128;
            GameMidlet.screenHeight = 149;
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
            if (!midlet.running) return;

            if (!midlet.needsRedraw) {
                // Scene drawing, the redraw flag and afterDraw happen together under frameLock.
                synchronized (GameMidlet.frameLock) {
                    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    midlet.drawScene(g);
                    midlet.needsRedraw = false;
                    midlet.afterDraw();
                }

                Graphics target = g;
                GameCanvas canvas = this;

                // Integer.MIN_VALUE marks an overlay position as unset, so that overlay is
                // skipped.
                if (GameMidlet.overlayAX != Integer.MIN_VALUE) {
                    canvas.midlet.drawOverlay(target, true, GameMidlet.overlayAX, GameMidlet.overlayAY);
                }

                if (GameMidlet.overlayBX != Integer.MIN_VALUE) {
                    canvas.midlet.drawOverlay(target, false, GameMidlet.overlayBX, GameMidlet.overlayBY);
                }
            }

            if (midlet.state == 0x0c && midlet.needsRedraw) {
                midlet.drawState(g);
                midlet.needsRedraw = false;
                midlet.afterDraw();
            }

        } catch (Throwable t) {
            t.toString();
            GameMidlet.handleError();
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        // Negative key codes are folded to positive values before mapping.
        final int action = getGameAction(Math.abs(keyCode));
        // Action 20 is treated as action 21
        if (action == 20) {
            midlet.keyDown(21);
        } else {
            midlet.keyDown(action);
        }
    }

    protected final void keyReleased(int keyCode) {
        final int action = getGameAction(Math.abs(keyCode));
        midlet.keyUp(action);
    }

    /**
     * Every code is returned unchanged, so actions equal raw key codes; 48 to 57 are the MIDP
     * digit keys, 35 is pound and 42 is star.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case 20:
            case 21:
            case 22:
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
                return keyCode;
        }
    }
}
