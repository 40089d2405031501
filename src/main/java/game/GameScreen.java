/*
 * Turns touches and key presses on a full-screen MIDP canvas into the midlet's key events, and
 * draws extra screen elements on top of the midlet's own scene painting. pointerPressed walks a
 * fixed series of hit regions. Each region is chosen by the midlet state, GameState.phase, the
 * overlay mode and the skill mode. A region that matches sends a key code through simulateKey,
 * fireKey, GameState.pressKey or pressSkillKey, or moves the board cursor. Hardware keys pass
 * through getGameAction before reaching keyDown and keyUp, and a thread started in the constructor
 * wakes the midlet whenever its tick time goes stale. Shared list and layout data that paint also
 * reads is guarded by GameMidlet.paintLock, and the corner button's touch box uses a size that
 * only paint stores.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds per-screen input state: tap timestamps for double-tap detection, the most recently
 * computed soft key and corner bounds, the latched scroll arrow area, and a tile flag fixed at
 * construction.
 */
final class GameScreen extends Canvas implements Runnable {

    /**
     * Game midlet reference
     */
    private final GameMidlet midlet;

    /**
     * Area left
     */
    private int touchAreaLeft;

    /**
     * Area right
     */
    private int touchAreaRight;

    /**
     * Area top
     */
    private int touchAreaTop;

    /**
     * Area bottom
     */
    private int touchAreaBottom;

    /**
     * Whether the area bounds are latched
     */
    private boolean areaLatched;

    /**
     * Time of the last tap
     */
    private long lastTapTime;

    /**
     * Time of the last tap on the lower option
     */
    private long lastDownTime;

    /**
     * Time of the last click on the progress button
     */
    private long lastClickTime;

    /**
     * Time of the last tap on a list item
     */
    private long lastSoftTime;

    /**
     * Started flag
     */
    private boolean started;

    /**
     * Has scroll up
     */
    private boolean hasScrollUp;

    /**
     * Has scroll down
     */
    private boolean hasScrollDown;

    /**
     * Touched x
     */
    private int touchX;

    /**
     * Touched y
     */
    private int touchY;

    /**
     * Item x
     */
    private int itemX;

    /**
     * Item y
     */
    private int itemY;

    /**
     * Dialog x
     */
    private int dialogX;

    /**
     * Dialog y
     */
    private int dialogY;

    /**
     * Move dx
     */
    private int moveDx;

    /**
     * Move dy
     */
    private int moveDy;

    /**
     * Item width
     */
    private int itemWidth;

    /**
     * Item height
     */
    private int itemHeight;

    /**
     * Right key frame x
     */
    private int rightKeyX;

    /**
     * Right key advance
     */
    private int rightKeyAdvance;

    /**
     * Right key height
     */
    private int rightKeyHeight;

    /**
     * Right key left
     */
    private int rightKeyLeft;

    /**
     * Right key right
     */
    private int rightKeyRight;

    /**
     * Right key top
     */
    private int rightKeyTop;

    /**
     * Right key bottom
     */
    private int rightKeyBottom;

    /**
     * Left key frame x
     */
    private int leftKeyX;

    /**
     * Left key advance
     */
    private int leftKeyAdvance;

    /**
     * Left key height
     */
    private int leftKeyHeight;

    /**
     * Left key left
     */
    private int leftKeyLeft;

    /**
     * Left key right
     */
    private int leftKeyRight;

    /**
     * Left key top
     */
    private int leftKeyTop;

    /**
     * Left key bottom
     */
    private int leftKeyBottom;

    /**
     * Corner width
     */
    private int cornerWidth;

    /**
     * Corner height
     */
    private int cornerHeight;

    /**
     * Tile kind
     */
    private byte tileKind;

    /**
     * Whether the tile under the cursor is of kind 6 or 7
     */
    private boolean isSpecialTile;

    /**
     * Time of the last accepted soft key press
     */
    private long lastBackTime;

    /**
     * Constructor
     *
     * @param midlet game midlet reference
     */
    public GameScreen(GameMidlet midlet) {
        this.midlet = midlet;
        this.touchAreaLeft = 0;
        this.touchAreaRight = 0;
        this.touchAreaTop = 0;
        this.touchAreaBottom = 0;
        this.areaLatched = false;
        // The four tap timestamps start at construction time and are reset again on the first
        // touch, through the started flag in pointerPressed.
        this.lastTapTime = System.currentTimeMillis();
        this.lastDownTime = System.currentTimeMillis();
        this.lastClickTime = System.currentTimeMillis();
        this.lastSoftTime = System.currentTimeMillis();
        this.started = false;
        this.hasScrollUp = false;
        this.hasScrollDown = false;
        this.touchX = 0;
        this.touchY = 0;
        this.itemX = 0;
        this.itemY = 0;
        this.dialogX = 0;
        this.dialogY = 0;
        // Both are overwritten on each board tap before they are read.
        this.moveDx = -1;
        this.moveDy = -1;
        this.itemWidth = 0;
        this.itemHeight = 0;
        this.rightKeyX = 0;
        this.rightKeyAdvance = 0;
        this.rightKeyHeight = 0;
        this.rightKeyLeft = 0;
        this.rightKeyRight = 0;
        this.rightKeyTop = 0;
        this.rightKeyBottom = 0;
        this.leftKeyX = 0;
        this.leftKeyAdvance = 0;
        this.leftKeyHeight = 0;
        this.leftKeyLeft = 0;
        this.leftKeyRight = 0;
        this.leftKeyTop = 0;
        this.leftKeyBottom = 0;
        this.cornerWidth = 0;
        this.cornerHeight = 0;
        // Reads the tile under the board cursor, so GameState.tiles and the cursor must be set up
        // before this screen is built. This read sits outside the try below, so a failure here
        // aborts the constructor. Nothing in this class changes tileKind or isSpecialTile
        // afterwards.
        this.tileKind = GameState.tiles[GameState.cursorRow][GameState.cursorCol];
        this.isSpecialTile = this.tileKind == 6 || this.tileKind == 7;
        // With 0, the first -6 key press passes the 300 ms check in getGameAction, since the clock
        // reading is far beyond 300.
        this.lastBackTime = 0;

        // Start the watchdog thread and switch to full screen
        try {
            // Any Throwable from starting the thread, switching to full screen or reading the size
            // is swallowed. A failure therefore leaves GameMidlet.screenWidth and screenHeight at
            // whatever they held before.
            Thread t = new Thread(this);
            t.start();
            super.setFullScreenMode(true);
            // The size is read after setFullScreenMode, so the cached width and height describe
            // the full-screen canvas. Every hit test below uses these cached values.
            GameMidlet.screenWidth = super.getWidth();
            GameMidlet.screenHeight = super.getHeight();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Pointer pressed event
     * @param x screen x
     * @param y screen y
     */
    protected final void pointerPressed(int x, int y) {
        // Ignore touches in states 4 and 7 while the overlay is set
        if ((this.midlet.state == 4 || this.midlet.state == 7) &&
                GameMidlet.overlay != null) {
            // Touches are dropped entirely in midlet states 4 and 7 while GameMidlet.overlay is
            // set.
            return;
        }

        // The first touch resets all four tap timestamps to now, before any double-tap comparison
        // runs. The rest of the method is a chain of region checks in fixed order. A check that
        // claims the touch returns, while one that misses, or that matches without setting its
        // handled flag, lets the touch fall through to the next. Reordering blocks therefore
        // changes which region wins.
        if (!this.started) {
            this.lastTapTime = System.currentTimeMillis();
            this.lastDownTime = System.currentTimeMillis();
            this.lastClickTime = System.currentTimeMillis();
            this.lastSoftTime = System.currentTimeMillis();
            System.currentTimeMillis();
            this.started = true;
        }
        // The touch point is kept in fields, and the later checks mix these fields with the raw x
        // and y; both hold the same values for this call.
        this.touchX = x;
        this.touchY = y;

        // Any tap inside the screen in state 11
        if (this.midlet.state == 11) {
            // Bounds are strict, so a tap on row 0 or column 0 does not count. 53 is the '5' key
            // code listed in getGameAction.
            if (x > 0 && x < GameMidlet.screenWidth &&
                    y > 0 && y < GameMidlet.screenHeight) {
                this.midlet.simulateKey(53);
                return;
            }
        }

        // In case dialog box
        if (this.midlet.state == -6) {
            // Whether the '>>' key is available. It always is in mode 3; otherwise it comes from
            // the per-index next flag of the queue in mode 1, or of the phrase table in other
            // modes, at DialogBox.index.
            boolean hasRight = false;
            if (DialogBox.mode == 3) {
                hasRight = true;
            } else if (DialogBox.mode == 1) {
                hasRight = DialogBox.queueHasNext[DialogBox.index];
            } else {
                hasRight = DialogBox.phraseHasNext[DialogBox.index];
            }
            // The OK key counts only outside mode 3, and only when the current text is non-null
            // and non-empty.
            boolean hasOk = DialogBox.mode != 3 && DialogBox.current.text != null &&
                    !DialogBox.current.text.equals("");

            // The OK box runs from x = 2 to 2 plus the width of "OK", and spans the soft key band
            // from softKeyTop down by softKeyHeight. Example: with an "OK" width of 20, softKeyTop
            // 300 and a height of 20, a tap at (10, 310) sends -6.
            boolean isDialogOk = hasOk &&
                    this.touchX >= 2 && this.touchX <= 2 + GameMidlet.textRenderer.textWidth("OK", GameMidlet.screenWidth) &&
                    this.touchY >= DialogBox.softKeyTop &&
                    this.touchY <= DialogBox.softKeyTop + DialogBox.softKeyHeight;
            if (isDialogOk) {
                this.midlet.simulateKey(-6);
            }

            // Check enabled
            boolean isDialogRight = hasRight &&
                    this.touchX >= GameMidlet.screenWidth - GameMidlet.textRenderer.textWidth(">>", GameMidlet.screenWidth) - 2 &&
                    this.touchX <= GameMidlet.screenWidth &&
                    this.touchY >= DialogBox.softKeyTop &&
                    this.touchY <= DialogBox.softKeyTop + DialogBox.softKeyHeight;
            // The '>>' box is right-aligned: it starts at screenWidth minus the text width minus 2
            // and ends at screenWidth. Both boxes are tested independently, so where they overlap
            // on a narrow screen one tap sends both -6 and -7.
            if (isDialogRight) {
                this.midlet.simulateKey(-7);
            }

            // A dialog tap that misses both keys is not consumed and continues to the checks
            // below.
            if (isDialogOk || isDialogRight) {
                return;
            }
        }

        // Touch select
        if (this.midlet.state == -3 || this.midlet.state == 2) {
            // isInside is set only by a confirming double tap. A tap that just moves the selection
            // leaves it false, and that touch continues to the later checks.
            boolean isInside = false;
            /* synchronized for paint handle */
            synchronized (GameMidlet.paintLock) {
                // Holding paintLock keeps paint, which takes the same lock, from drawing the list
                // while its selection changes. Only lists whose selectionMode() is 1 take part.
                ScrollList scrollList = GameMidlet.menuManager.currentList();
                if (scrollList != null &&
                        scrollList.selectionMode() == 1) {
                    // viewRect is read as left, top, width and height. The header strip is cut off
                    // the top, so touches on it never match an item.
                    int scrollListViewLeft = scrollList.viewRect[0]; // left
                    int scrollListViewTop = scrollList.viewRect[1] + scrollList.headerHeight; // top - no header
                    int scrollListViewWidth = scrollList.viewRect[2]; // width
                    int scrollListViewBottom = scrollListViewTop + scrollList.viewRect[3] -
                            scrollList.headerHeight;

                    // Find the visible item under the touch point
                    int itemIndex;
                    // Only items from firstVisible to lastVisible are scanned. If none matches,
                    // itemIndex ends at lastVisible + 1 and the selection is left alone.
                    for (itemIndex = scrollList.firstVisible; itemIndex <= scrollList.lastVisible; itemIndex++) {
                        // Check item location in view
                        int itemViewY1 = scrollList.itemTops[itemIndex] - scrollList.scrollOffset;
                        int itemViewY2 = scrollList.itemBottom(itemIndex) - scrollList.scrollOffset;
                        // Items whose bottom lies above the view top are skipped.
                        if (itemViewY2 < 0) {
                            continue; // out of view
                        }
                        // check item inside view
                        int visibleTopY = Math.max(scrollListViewTop, itemViewY1 + scrollListViewTop);
                        int visibleBottomY = Math.min(scrollListViewBottom, itemViewY2 + scrollListViewTop);

                        // The hit band starts at the item's screen top and is only as tall as the
                        // part of the item clipped to the view, as measured by visibleTopY and
                        // visibleBottomY.
                        int itemScreenY1 = itemViewY1 + scrollListViewTop; // always <= visibleTopY

                        if (this.touchX >= scrollListViewLeft &&
                                this.touchX <= scrollListViewLeft + scrollListViewWidth &&
                                this.touchY >= itemScreenY1 &&
                                this.touchY <= itemScreenY1 + (visibleBottomY - visibleTopY)) {
                            break;
                        }
                    }

                    // Move the selection to the touched item, or confirm it on a double tap
                    if (itemIndex <= scrollList.lastVisible) {
                        // Hidden items between the old and new selection are not counted, so the
                        // step passed to moveSelection is the number of visible items crossed.
                        // Example: selectedIndex 2, a tap on item 6, and items 3 and 5 hidden.
                        // That gives scrollIndex 4; the loop visits 3, 4 and 5, invisibleCount is
                        // 2, and the step is +2.
                        int scrollIndex = (itemIndex - scrollList.selectedIndex);
                        if (scrollIndex != 0) {
                            // Hidden items are skipped by the move
                            int invisibleCount = 0;
                            int dirScroll = scrollIndex < 0 ? -1 : 1;
                            // The loop stops before itemIndex, so the tapped item itself is never
                            // counted as hidden.
                            for (int i = scrollList.selectedIndex + dirScroll; i != itemIndex; i += dirScroll) {
                                if (!scrollList.itemVisible[i]) {
                                    invisibleCount++;
                                }
                            }
                            int scrollTo = dirScroll * (Math.abs(scrollIndex) - invisibleCount);
                            scrollList.selectedIndex = scrollList.moveSelection(scrollList.selectedIndex,
                                    scrollTo, false);
                        } else {
                            // Tapping the already selected item twice within
                            // progressBar.tapInterval milliseconds confirms it through
                            // fireKey(-6). Example: an interval of 400 with taps at 1000 and 1300
                            // gives 300 < 400. lastSoftTime is refreshed on every tap of the
                            // selected item, whether it confirmed or not.
                            if (System.currentTimeMillis() - this.lastSoftTime <
                                    this.midlet.progressBar.tapInterval) {
                                this.midlet.fireKey(-6);
                                isInside = true;
                            }
                            this.lastSoftTime = System.currentTimeMillis();
                        }
                    }
                }
            }
            if (isInside) {
                return;
            }
        }

        // Scroll list
        if (this.midlet.state == -3) {
            // Scroll arrows are checked only in state -3, and only when a current list exists.
            ScrollList scrollList = GameMidlet.menuManager.currentList();
            if (scrollList != null) {
                int viewHeight = scrollList.viewRect[3];
                // hasScrollUp is true while content still extends below the view's bottom edge;
                // hasScrollDown is true while the list is scrolled away from its top. Example:
                // offset 0, view height 200 and content height 500 give hasScrollUp true and
                // hasScrollDown false.
                this.hasScrollUp = (scrollList.scrollOffset + viewHeight < scrollList.contentHeight);
                this.hasScrollDown = (scrollList.scrollOffset > 0);
                if (this.hasScrollUp && this.hasScrollDown) {
                    // With both flags set, the primary area is tried first and the secondary area
                    // only if the primary one missed. A hit on either returns.
                    int isPrimaryArea = handlePrimaryArea(x, y);
                    if (isPrimaryArea == 0 && handleSecondaryArea(x, y) == 1) {
                        return;
                    }
                    if (isPrimaryArea == 1) {
                        return;
                    }
                } else if (this.hasScrollUp) {
                    if (handlePrimaryArea(x, y) == 1) {
                        return;
                    }
                } else if (this.hasScrollDown) {
                    if (handleSecondaryArea(x, y) == 1) {
                        return;
                    }
                }
            }
        }

        // Enter on tap in phases 9 to 12
        if (((GameState.phase == 11) || (GameState.phase == 9) ||
                (GameState.phase == 10) || (GameState.phase == 12)) &&
                this.midlet.state != 3) {
            // Outside midlet state 3, phases 9 to 12 use frame 31 of sprite 24 as a button. Its
            // hit box reaches down to the bottom of the screen rather than to the frame's own
            // bottom. The key goes straight to GameState.pressKey instead of through the midlet.
            boolean handled = false;
            GameMidlet.sprite(24).frameRect(31, GameMidlet.rectBuffer);
            if (this.touchX >= GameMidlet.rectBuffer[0] &&
                    this.touchX <= GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] &&
                    this.touchY >= GameMidlet.rectBuffer[1] &&
                    this.touchY <= GameMidlet.screenHeight) {

                handled = true;
                GameState.pressKey(-6); // Enter
            }
            if (handled) {
                return;
            }
        }

        // Button centered on the focused key
        if (GameState.phase == 7) {
            boolean handled = false;

            SpriteFrame keyboard_normal = GameMidlet.sprite(18);
            SpriteFrame keyboard_focus = GameMidlet.sprite(7);
            SpriteFrame submit_word = GameMidlet.sprite(13);
            // rectBuffer receives the normal keyboard frame for the key at keyboardIndex, which
            // anchors the submit button.
            keyboard_normal.frameRect(GameState.keyboardFrames[GameState.keyboardIndex],
                    GameMidlet.rectBuffer);
            // The submit button is centered inside that key: its left edge is the key's x plus
            // half the width difference between the focus and submit sprites. Example: key x 50,
            // focus width 40 and submit width 30 give a box from 55 to 85. The same applies
            // vertically with heights.
            if (this.touchX >= GameMidlet.rectBuffer[0] + ((keyboard_focus.width -
                            submit_word.width) / 2) &&
                    this.touchX <= GameMidlet.rectBuffer[0] + ((keyboard_focus.width -
                            submit_word.width) / 2) + submit_word.width &&
                    this.touchY >= GameMidlet.rectBuffer[1] + ((keyboard_focus.height -
                            submit_word.height) / 2) &&
                    this.touchY <= GameMidlet.rectBuffer[1] + ((keyboard_focus.height -
                            submit_word.height) / 2) + submit_word.height) {

                handled = true;
                this.midlet.simulateKey(-6); // Enter
            }
            if (handled) {
                return;
            }
        }
        if (GameState.phase == 4 || GameState.phase == 3 || GameState.phase == 6) {
            // Phases 3, 4 and 6 share one button, frame 9 of the panel sprite, with its full
            // rectangle as the hit box.
            GameState.panelSprite.frameRect(9, GameMidlet.rectBuffer);
            if (x >= GameMidlet.rectBuffer[0] && x <= GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] &&
                    y >= GameMidlet.rectBuffer[1] && y <= GameMidlet.rectBuffer[1] + GameMidlet.rectBuffer[3]) {
                this.midlet.simulateKey(-6); // Enter
                return;
            }
        }

        // Top and bottom options
        if (GameState.phase == 5) {
            boolean handled = false;

            // Starts from the panel frame 9 rectangle and narrows it to the rows of a three-line
            // text block centered vertically in the frame. The top moves down by half the spare
            // height, the height becomes one line, and one more line is skipped, so rectBuffer[1]
            // becomes the top option's row.
            GameState.panelSprite.frameRect(9, GameMidlet.rectBuffer);

            // Example: frame y 100, height 90, lineHeight 20 and baseline 16. The block height is
            // 3 * 20 - 16 = 44, the top moves to 100 + 23 = 123 and then to 143. The top option
            // then covers 143 to 163 and the bottom option 163 to 183.
            GameMidlet.rectBuffer[1] += (GameMidlet.rectBuffer[3] - (3 * GameMidlet.font.lineHeight() -
                    GameMidlet.font.baseline())) / 2;
            GameMidlet.rectBuffer[3] = GameMidlet.font.lineHeight();
            GameMidlet.rectBuffer[1] += GameMidlet.font.lineHeight();

            String topMessage = GameMidlet.text(GameState.optionTable[GameState.topOption][6]);
            String bottomMessage = GameMidlet.text(GameState.optionTable[GameState.bottomOption][6]);

            // Both hit boxes start at the smaller of the two centered x values, the left edge of
            // the wider message, and each extends by its own message's width. Example: screen 240
            // with widths 100 and 60 gives 70 and 90. startX is then 70, and the boxes run 70 to
            // 170 and 70 to 130.
            int topStartX = (GameMidlet.screenWidth - GameMidlet.font.textWidth(topMessage)) / 2;
            int bottomStartX = (GameMidlet.screenWidth - GameMidlet.font.textWidth(bottomMessage)) / 2;
            int startX;
            if ((topStartX < bottomStartX)) {
                startX = topStartX;
            } else {
                startX = bottomStartX;
            }

            if (this.touchX >= startX &&
                    this.touchX <= startX + GameMidlet.font.textWidth(topMessage) &&
                    this.touchY >= GameMidlet.rectBuffer[1] &&
                    this.touchY <= GameMidlet.rectBuffer[1] + GameMidlet.font.lineHeight()) {

                // A tap on the unfocused option sends key 1 and is consumed. A tap on the focused
                // option counts toward a double tap through lastTapTime; even when it sends -6, it
                // is not marked handled and falls through to the later checks.
                if (!GameState.topFocused) {
                    handled = true;
                    this.midlet.simulateKey(1);
                } else {
                    if (System.currentTimeMillis() - this.lastTapTime <
                            this.midlet.progressBar.tapInterval) {
                        this.midlet.simulateKey(-6); // Enter
                    }
                    this.lastTapTime = System.currentTimeMillis();
                }

            } else if (this.touchX >= startX &&
                    this.touchX <= startX + GameMidlet.font.textWidth(bottomMessage) &&
                    this.touchY >= GameMidlet.rectBuffer[1] + GameMidlet.font.lineHeight() &&
                    this.touchY <= GameMidlet.rectBuffer[1] + GameMidlet.font.lineHeight() + GameMidlet.font.lineHeight()) {

                // Mirrors the top option with key 6. A tap on the shared edge row that also lies
                // inside the top box goes to the top option because of the else.
                if (GameState.topFocused) {
                    handled = true;
                    this.midlet.simulateKey(6);
                } else {
                    if (System.currentTimeMillis() - this.lastTapTime <
                            this.midlet.progressBar.tapInterval) {
                        this.midlet.simulateKey(-6); // Enter
                    }
                    this.lastTapTime = System.currentTimeMillis();
                }

            }
            if (handled) {
                return;
            }
        }

        // Right softkey
        short rightIndex = (short) GameMidlet.softKeyFrame(GameMidlet.secondaryCommand);
        // The right soft key uses frame rightIndex + 1 of the soft key sprite, and its frameX is
        // taken as a distance from the right edge. Example: screen 240, frameX 50 and width 40
        // give a box from 190 to 230 that reaches the screen bottom.
        this.rightKeyX = GameMidlet.softKeySprite.frameX((short) (rightIndex + 1));
        this.rightKeyAdvance = GameMidlet.softKeySprite.frameWidth((short) (rightIndex + 1));
        this.rightKeyHeight = GameMidlet.softKeySprite.frameHeight((short) (rightIndex + 1));

        this.rightKeyLeft = GameMidlet.screenWidth - this.rightKeyX;
        this.rightKeyTop = GameMidlet.screenHeight - this.rightKeyHeight;
        this.rightKeyRight = this.rightKeyLeft + this.rightKeyAdvance;
        this.rightKeyBottom = GameMidlet.screenHeight;
        if (this.touchX >= this.rightKeyLeft && this.touchX <= this.rightKeyRight &&
                this.touchY >= this.rightKeyTop && this.touchY <= this.rightKeyBottom) {
            // In display mode 4, progressBar.rangeEnd is copied from tapInterval before -7 is
            // sent.
            if ((short) this.midlet.displayMode() == 4) {
                this.midlet.progressBar.rangeEnd = this.midlet.progressBar.tapInterval;
            }

            this.midlet.simulateKey(-7);
            return;
        }

        // Left softkey
        /* synchronized for paint handle */
        synchronized (GameMidlet.paintLock) {
            // The left soft key uses frame leftIndex itself, with frameX as a distance from the
            // left edge. The bounds are computed and tested while paintLock is held.
            int leftIndex = (short) GameMidlet.softKeyFrame(GameMidlet.secondaryCommand);

            this.leftKeyX = GameMidlet.softKeySprite.frameX((short) (leftIndex));
            this.leftKeyAdvance = GameMidlet.softKeySprite.frameWidth((short) (leftIndex));
            this.leftKeyHeight = GameMidlet.softKeySprite.frameHeight((short) (leftIndex));
            this.leftKeyLeft = this.leftKeyX;
            this.leftKeyTop = GameMidlet.screenHeight - this.leftKeyHeight;
            this.leftKeyRight = this.leftKeyLeft + this.leftKeyAdvance;
            this.leftKeyBottom = GameMidlet.screenHeight;
            if (this.touchX >= this.leftKeyLeft && this.touchX <= this.leftKeyRight &&
                    this.touchY >= this.leftKeyTop && this.touchY <= this.leftKeyBottom) {
                // In display mode 4, tapInterval is copied from rangeEnd before -6 is sent.
                if ((short) this.midlet.displayMode() == 4) {
                    this.midlet.progressBar.tapInterval =
                            this.midlet.progressBar.rangeEnd;
                }

                this.midlet.simulateKey(-6); // Center
                return;
            }
        }

        // Corner button in the top right
        if (GameMidlet.menuManager.focusIndex() == -5 &&
                GameState.skillMode == 0x0 && GameState.phase != 2 &&
                !GameState.popupShown && GameState.phase != 11 &&
                GameState.phase != 9 && GameState.phase != 10 &&
                GameState.phase != 12 && GameState.overlayMode != 3 &&
                GameState.overlayMode != 1 && GameState.overlayMode != 2 &&
                GameState.phase != 7 && GameState.phase != 4 &&
                GameState.phase != 3 && GameState.phase != 6 &&
                GameState.phase != 5) {
            // cornerWidth and cornerHeight are stored by paint when it draws the corner button
            // under the same conditions, so the two condition lists must stay identical. Before
            // the first such paint both are 0, and the box shrinks to the point (screenWidth, 0).
            if (this.touchX >= GameMidlet.screenWidth - this.cornerWidth &&
                    this.touchX <= GameMidlet.screenWidth &&
                    this.touchY >= 0 &&
                    this.touchY <= this.cornerHeight) {

                // 48 is the '0' key code listed in getGameAction.
                this.midlet.simulateKey(48);
                return;
            }
        }

        // Popup in the middle of the board
        if (GameState.popupShown) {
            boolean handled = false;

            SpriteFrame defenseAtt = GameMidlet.sprite(37);
            // The popup button reacts only when popupActive is set, or when isSpecialTile was set
            // at construction. It is centered in the board area using sprite 37's width and
            // cellHeight. Example: a 240 by 200 board with width 160 and cellHeight 60 gives x 40
            // to 200 and y 70 to 130.
            if (GameState.popupActive || this.isSpecialTile) {
                this.dialogX = (GameState.boardWidth - defenseAtt.width) / 2;
                this.dialogY = (GameState.boardHeight - defenseAtt.cellHeight) / 2;
                if (this.touchX >= this.dialogX &&
                        this.touchX <= this.dialogX + defenseAtt.width &&
                        this.touchY >= this.dialogY &&
                        this.touchY <= this.dialogY + defenseAtt.cellHeight) {
                    handled = true;
                    GameState.pressSkillKey(-6);
                }
            }
            if (handled) {
                return;
            }
        }

        if ((short) this.midlet.displayMode() == 5 &&
                GameState.phase == 2 && this.midlet.state == -3) {
            boolean handled = false;

            // Uses the same button rectangle as phases 9 to 12, again reaching the screen bottom,
            // but the key is routed through simulateKey.
            GameMidlet.sprite(24).frameRect(31, GameMidlet.rectBuffer);
            if (this.touchX >= GameMidlet.rectBuffer[0] && this.touchX <= GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] &&
                    this.touchY >= GameMidlet.rectBuffer[1] && this.touchY <= GameMidlet.screenHeight) {
                handled = true;
                this.midlet.simulateKey(-6);
            }
            if (handled) {
                return;
            }
        }

        // Progress bar
        if ((short) this.midlet.displayMode() == 4) {
            // A tap on the bar passes the touch point to progressBar.touch. Neither this check nor
            // the button below returns, so a progress bar tap still goes through the later checks.
            if (x >= this.midlet.progressBar.barX && x <= this.midlet.progressBar.barX +
                    this.midlet.progressBar.barWidth &&
                    y >= this.midlet.progressBar.barY && y <= this.midlet.progressBar.barY + this.midlet.progressBar.barHeight) {
                this.midlet.progressBar.touch(this.touchX, this.touchY);

            }
            if (x >= this.midlet.progressBar.buttonX &&
                    x <= this.midlet.progressBar.buttonX + this.midlet.progressBar.buttonWidth &&
                    y >= this.midlet.progressBar.buttonY &&
                    y <= this.midlet.progressBar.buttonY + this.midlet.progressBar.buttonHeight) {

                // The button needs two taps. The first arms it and stamps lastClickTime; a second
                // tap within rangeEnd milliseconds confirms it, disarms it and forwards the point
                // to touch. A slower second tap only refreshes the stamp and leaves the button
                // armed. Example: rangeEnd 500 with taps at 1000 and 1400 gives 400 <= 500, so the
                // button is confirmed.
                if (this.midlet.progressBar.armed) {

                    if (System.currentTimeMillis() -
                            this.lastClickTime <=
                            this.midlet.progressBar.rangeEnd) {
                        this.midlet.progressBar.confirmed = true;
                        this.midlet.progressBar.armed = false;

                        this.midlet.progressBar.touch(this.touchX, this.touchY);
                    }
                    this.lastClickTime = System.currentTimeMillis();
                } else {
                    this.midlet.progressBar.armed = true;
                    this.lastClickTime = System.currentTimeMillis();
                }
            }
        }

        // Two options in overlay mode 1
        if (GameState.overlayMode == 1) {
            boolean handled = false;

            // In overlay mode 1 the top option box is hintX, hintY, hintWidth, hintHeight, and the
            // bottom box is the same size directly beneath it. A y equal to hintY + hintHeight
            // lies in both boxes and is tested by both.
            GameState.hintSprite.frameRect(15,
                    GameState.hintRect);
            if (this.touchX >= GameState.hintX &&
                    this.touchX <= GameState.hintX + GameState.hintWidth &&
                    this.touchY >= GameState.hintY &&
                    this.touchY <= GameState.hintY + GameState.hintHeight) {
                // TOP
                if (!GameState.hintTopFocused) {
                    handled = true;
                    this.midlet.simulateKey(1);
                }

                // The top option's double tap uses lastTapTime, shared with phase 5 and board
                // taps, while the bottom option keeps its own lastDownTime.
                if (GameState.hintTopFocused) {
                    if (System.currentTimeMillis() - this.lastTapTime <
                            this.midlet.progressBar.tapInterval) {
                        handled = true;
                        this.midlet.simulateKey(-6); // Enter
                    }
                    this.lastTapTime = System.currentTimeMillis();
                }
            }
            if (this.touchX >= GameState.hintX &&
                    this.touchX <= GameState.hintX + GameState.hintWidth &&
                    this.touchY >= GameState.hintY + GameState.hintHeight &&
                    this.touchY <= GameState.hintY + GameState.hintHeight + GameState.hintHeight) {
                // BOTTOM
                if (GameState.hintTopFocused) {
                    handled = true;
                    this.midlet.simulateKey(6);
                }

                if (!GameState.hintTopFocused) {
                    if (System.currentTimeMillis() - this.lastDownTime < this.midlet.progressBar.tapInterval) {
                        this.midlet.simulateKey(-6); // Enter
                        this.lastDownTime = System.currentTimeMillis();
                        handled = true;
                    }
                    // lastDownTime is stamped on every tap of the focused bottom option, confirmed
                    // or not.
                    this.lastDownTime = System.currentTimeMillis();
                }
            }
            if (handled) {
                return;
            }
        }

        // Centered button in overlay mode 2
        if (GameState.overlayMode == 2) {
            SpriteFrame defenseAtt = GameMidlet.sprite(37);
            defenseAtt.frameRect(14, GameMidlet.rectBuffer);
            // The hit box is centered on the whole screen using sprite 37's width and cellHeight.
            // Example: a 240 by 320 screen with width 160 and cellHeight 80 gives x 40 to 200 and
            // y 120 to 200.
            if (x >= (GameMidlet.screenWidth - defenseAtt.width) / 2 &&
                    x <= (GameMidlet.screenWidth - defenseAtt.width) / 2 + defenseAtt.width &&
                    y >= (GameMidlet.screenHeight - defenseAtt.cellHeight) / 2 &&
                    y <= (GameMidlet.screenHeight - defenseAtt.cellHeight) / 2 + defenseAtt.cellHeight) {
                this.midlet.simulateKey(-6); // Center
                return;
            }
        }

        // Board cells: move the cursor, or confirm on a double tap
        if (GameMidlet.menuManager.focusIndex() == -5 &&
                GameState.skillMode == 0x0 && GameState.phase != 11 &&
                GameState.phase != 9 && GameState.phase != 10 &&
                GameState.phase != 12) {
            // Board touches are swallowed without effect while an active popup or overlay mode 1,
            // 2 or 3 is up.
            if ((GameState.popupShown && GameState.popupActive) ||
                    GameState.overlayMode == 3 || GameState.overlayMode == 1 ||
                    GameState.overlayMode == 2) {
                return;
            }
            // The board block always returns. The skill block below therefore runs only when this
            // block's condition fails, for example in phases 9 to 12 or with a non-zero skill
            // mode.
            int targetCol = GameState.cursorCol;
            int targetRow = GameState.cursorRow;
            boolean isTouchArea = false;
            // A 5 by 5 grid in which the first index of cellPositions is the row and the second
            // the column.
            for (short row = 0; row < 5; row++) {
                for (short col = 0; col < 5;
                     col++) {
                    // Check touch point with cell bounds
                    if (this.touchX >=
                            GameState.cellPositions[row][col][0] &&
                            this.touchX <=
                                    GameState.cellPositions[row][col][0] + GameState.cellWidth &&
                            this.touchY >=
                                    GameState.cellPositions[row][col][1] &&
                            this.touchY <=
                                    GameState.cellPositions[row][col][1] + GameState.cellHeight) {

                        // break leaves only the column loop while the row loop keeps scanning.
                        // Where cells touch on a shared edge, a later row's match replaces the
                        // earlier one.
                        targetRow = row;
                        targetCol = col;
                        isTouchArea = true;
                        break;
                    }
                }
            }
            // A touch outside every cell leaves targetCol and targetRow at the cursor, so
            // moveCursor is called with 0, 0.
            this.moveDx = targetCol - GameState.cursorCol;
            this.moveDy = targetRow - GameState.cursorRow;
            // Tapping the cursor's own cell twice within tapInterval sends -6 to GameState; any
            // other tapped cell moves the cursor by the row and column difference. Example: cursor
            // at row 2, column 1 and a tap on row 3, column 4 give moveCursor(3, 1).
            if (this.moveDx == 0 && this.moveDy == 0 &&
                    isTouchArea) {
                if (System.currentTimeMillis() -
                        this.lastTapTime <
                        this.midlet.progressBar.tapInterval) {
                    GameState.pressKey(-6); // Center
                }
                this.lastTapTime = System.currentTimeMillis();
            } else {
                GameState.moveCursor(this.moveDx, this.moveDy);
            }
            return;
        }

        // In case of SKILL block
        if (GameState.skillMode != 0x0) {
            // Each of the five rows maps to a skill item through skillOrder. Its box is placed
            // relative to the board center shifted 30 pixels right, or relative to the panel when
            // dialogType is 9, plus the item's first-frame offsets. It is sized from that first
            // frame.
            int row;
            for (row = 0; row <= 4; row++) {
                int item = GameState.skillOrder[row];
                int frame = GameState.skillSprite.frames[item][0];
                int itemOffsetX = GameState.skillSprite.offsetX[item][0];
                int itemOffsetY = GameState.skillSprite.offsetY[item][0];
                // Example: board width 240 and offsetX -10 give itemX 240 / 2 + 30 - 10 = 140.
                this.itemX = GameState.boardWidth / 2 + 30 + itemOffsetX;
                this.itemY = GameState.boardHeight / 2 + itemOffsetY;

                if (GameState.dialogType == 9) {
                    this.itemX =
                            GameState.panelX + GameState.panelOffsetX + itemOffsetX;
                    this.itemY =
                            GameState.panelY + GameState.panelOffsetY + itemOffsetY;
                }
                this.itemWidth = GameState.skillSprite.frameWidth(frame);
                this.itemHeight = GameState.skillSprite.frameHeight(frame);

                // Check item bounds for touch point
                if (this.touchX >= this.itemX &&
                        this.touchX <= (this.itemX + this.itemWidth) &&
                        this.touchY >= this.itemY &&
                        this.touchY <= (this.itemY + this.itemHeight)) {
                    break;
                }
            }

            // No item hit leaves row at 5
            switch (row) {
                // Rows 0 to 4 send 2, 1, 5, 6 and -6 to pressSkillKey, and every case returns.
                case 0x0:
                    GameState.pressSkillKey(2);
                    return;

                case 0x1:
                    GameState.pressSkillKey(1);
                    return;

                case 0x2:
                    GameState.pressSkillKey(5);
                    return;

                case 0x3:
                    GameState.pressSkillKey(6);
                    return;

                case 0x4:
                    GameState.pressSkillKey(-6);
                    return;

                default:
                    return;
            }
        }
    }

    /**
     * Handle primary area
     * @param x screen x
     * @param y screen y
     * @return 1 if the touch was handled, else 0
     */
    private int handlePrimaryArea(int x, int y) {
        // The arrow box is copied from SpriteFrame's arrow fields only until the first hit. After
        // that, areaLatched keeps the copied bounds and nothing in this class clears it, so later
        // changes to the arrow fields no longer move this box. A hit sends key 6.
        boolean shouldScroll = false;
        if (!this.areaLatched) {
            this.touchAreaLeft = SpriteFrame.arrowX;
            this.touchAreaRight = SpriteFrame.arrowX + SpriteFrame.arrowWidth;
            this.touchAreaTop = SpriteFrame.arrowY;
            this.touchAreaBottom = SpriteFrame.arrowY + SpriteFrame.arrowHeight;
        }
        if (x >= this.touchAreaLeft && x <= this.touchAreaRight && y >= this.touchAreaTop && y <= this.touchAreaBottom) {
            this.areaLatched = true;
            shouldScroll = true;
            this.midlet.simulateKey(6);
        }
        return shouldScroll ? 1 : 0;
    }

    /**
     * Handle secondary area
     * @param x screen x
     * @param y screen y
     * @return 1 if the touch was handled, else 0
     */
    private int handleSecondaryArea(int x, int y) {
        // Tests SpriteFrame's current arrow fields on every call, without latching, and sends key
        // 1 on a hit.
        boolean shouldScroll = false;
        if (x >= SpriteFrame.arrowX && x <= SpriteFrame.arrowX +
                SpriteFrame.arrowWidth &&
                y >= SpriteFrame.arrowY &&
                y <= SpriteFrame.arrowY + SpriteFrame.arrowHeight) {
            shouldScroll = true;
            this.midlet.simulateKey(1);
        }
        return shouldScroll ? 1 : 0;
    }

    /**
     * Start app
     */
    protected final void showNotify() {
        // Called when the canvas becomes visible; it calls the midlet's startApp directly.
        this.midlet.startApp();
    }

    /**
     * Pause app
     */
    protected final void hideNotify() {
        // Called when the canvas is hidden; it calls the midlet's pauseApp directly.
        this.midlet.pauseApp();
    }

    /**
     * Paints the frame
     *
     * @param g graphics
     */
    public final void paint(final Graphics g) {
        // Any Throwable while painting is caught at the end and logged, so a failure ends the
        // frame early rather than leaving paint with an exception.
        try {
            // Already stopped app
            if (!this.midlet.running) {
                // Nothing is drawn once the midlet has stopped running.
                return;
            }

            // When dialogDirty is clear, the whole scene is repainted under paintLock with the
            // clip reset to the full screen, followed by the command labels. When it is set, this
            // block is skipped and only the dialog drawing below runs.
            if (!this.midlet.dialogDirty) {
                synchronized (GameMidlet.paintLock) {
                    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    this.midlet.paintScene(g);
                    this.midlet.dialogDirty = false;
                    this.midlet.afterPaint();
                }

                // Soft key commands
                if (GameMidlet.primaryCommand != Integer.MIN_VALUE) {
                    // Integer.MIN_VALUE means there is no command for that side. The primary
                    // command is drawn with true and the secondary with false.
                    this.midlet.paintCommand(g, true, GameMidlet.primaryCommand, GameMidlet.primaryCommandLabel);
                }
                if (GameMidlet.secondaryCommand != Integer.MIN_VALUE) {
                    this.midlet.paintCommand(g, false, GameMidlet.secondaryCommand, GameMidlet.secondaryCommandLabel);
                }
            }

            // Dialog drawing is skipped in midlet states 4, 7 and 11. After drawing, dialogDirty
            // is cleared so the next paint repaints the scene.
            if (this.midlet.state != 4 && this.midlet.state != 7 && this.midlet.state != 11) {
                if (this.midlet.dialogDirty) {
                    // Output dialog box
                    this.midlet.paintDialog(g);
                    this.midlet.dialogDirty = false;
                    this.midlet.afterPaint();
                }
            }

            // Draw progress bar
            if ((short) this.midlet.displayMode() == 4) {
                ProgressBar progressBar = this.midlet.progressBar;

                // Setup progress bar
                if (!progressBar.laidOut) {
                    // Layout is computed once from frame 31 of sprite 24 and cached on the
                    // progress bar, where the touch code reads it. Example: frame x 0, y 200,
                    // width 240 and screen height 320 give barX 26, barWidth 192, barHeight 12,
                    // barY 212 and labelWidth 80, plus a 120 by 120 button at x 60, y 248.
                    progressBar.laidOut = true;

                    GameMidlet.sprite(24).frameRect(31,
                            GameMidlet.rectBuffer);

                    progressBar.barX = GameMidlet.rectBuffer[0] +
                            GameMidlet.rectBuffer[2] / 10 + 2;
                    progressBar.barWidth = (4 * GameMidlet.rectBuffer[2]) / 5;
                    progressBar.barHeight = (GameMidlet.screenHeight - GameMidlet.rectBuffer[1]) / 10;
                    progressBar.barY = GameMidlet.rectBuffer[1] + progressBar.barHeight;

                    progressBar.labelWidth = GameMidlet.rectBuffer[2] / 3;

                    progressBar.buttonWidth = (2 * GameMidlet.rectBuffer[2]) / 4;
                    progressBar.buttonHeight = (2 * GameMidlet.rectBuffer[2]) / 4;
                    progressBar.buttonX = GameMidlet.rectBuffer[0] +
                            GameMidlet.rectBuffer[2] / 4;
                    progressBar.buttonY = GameMidlet.rectBuffer[1] + 4 * progressBar.barHeight;
                }

                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.setColor(0x000000);

                // Bounds of frame 31 of sprite 24
                GameMidlet.sprite(24).frameRect(31,
                        GameMidlet.rectBuffer);

                // Fill length in 8.8 fixed point
                long percentDelta = (progressBar.barWidth << 8) / 100;
                // The span from rangeStart to rangeEnd, divided by 10, is treated as a percentage
                // of barWidth, and percentDelta holds barWidth / 100 scaled by 256. Example:
                // barWidth 192 gives 49152 / 100 = 491, and a span of 500 gives 50, so (50 * 491)
                // >> 8 = 95 pixels of fill. A span above 1000 gives more than 100 and a fill wider
                // than the bar.
                int maxProgress = (progressBar.rangeEnd - progressBar.rangeStart) / 10;
                int valueProgress = (int) (((maxProgress * percentDelta) >> 8));

                // Drawing text
                GameMidlet.textRenderer.drawText(g, GameMidlet.text(290),
                        GameMidlet.rectBuffer[0],
                        GameMidlet.rectBuffer[1], progressBar.labelWidth, (short) 1);
                // The three labels sit side by side at the frame's top, each labelWidth wide,
                // starting at offsets 0, labelWidth and 2 * labelWidth.
                GameMidlet.textRenderer.drawText(g, GameMidlet.text(291),
                        GameMidlet.rectBuffer[0] + progressBar.labelWidth,
                        GameMidlet.rectBuffer[1], progressBar.labelWidth, (short) 3);
                GameMidlet.textRenderer.drawText(g, GameMidlet.text(289),
                        GameMidlet.rectBuffer[0] + 2 * progressBar.labelWidth,
                        GameMidlet.rectBuffer[1], progressBar.labelWidth, (short) 2);

                // Drawing progress bar
                g.drawRect(progressBar.barX - 2,
                        progressBar.barY, progressBar.barWidth,
                        progressBar.barHeight);

                // The background fill starts 2 pixels left of barX, while the progress fill starts
                // at barX itself.
                g.setColor(0xFF8000);
                g.fillRect(progressBar.barX - 2,
                        progressBar.barY, progressBar.barWidth,
                        progressBar.barHeight);
                g.setColor(0x32348D);
                g.fillRect(progressBar.barX,
                        progressBar.barY, valueProgress,
                        progressBar.barHeight);

                // Progress bar end
                g.setColor(0x800000);
                // Two end markers, each 2 pixels wide, are drawn: one at the frame's x plus a
                // tenth of its width, the other at that point plus barWidth. Each starts three
                // quarters of barHeight below the frame top and is 5/4 of barHeight plus 1 tall.
                // Example: barHeight 12 gives a top offset of 9 and a height of 16.
                g.drawRect(GameMidlet.rectBuffer[0] +
                                GameMidlet.rectBuffer[2] / 10,
                        GameMidlet.rectBuffer[1] + progressBar.barHeight / 2 + progressBar.barHeight / 4, 2,
                        (5 * progressBar.barHeight) / 4 + 1);
                g.fillRect(GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] / 10,
                        GameMidlet.rectBuffer[1] + progressBar.barHeight / 2 + progressBar.barHeight / 4, 2,
                        (5 * progressBar.barHeight) / 4 + 1);
                // Progress bar end
                g.drawRect(GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] / 10 + progressBar.barWidth, GameMidlet.rectBuffer[1] + progressBar.barHeight / 2 + progressBar.barHeight / 4, 2, (5 * progressBar.barHeight) / 4 + 1);
                g.fillRect(GameMidlet.rectBuffer[0] + GameMidlet.rectBuffer[2] / 10 + progressBar.barWidth, GameMidlet.rectBuffer[1] + progressBar.barHeight / 2 + progressBar.barHeight / 4, 2, (5 * progressBar.barHeight) / 4 + 1);
                // Button
                g.setColor(0x000000);
                g.drawRect(progressBar.buttonX, progressBar.buttonY, progressBar.buttonWidth, progressBar.buttonHeight);
                // Set color
                if (!progressBar.confirmed) {
                    g.setColor(0x800000);
                } else {
                    g.setColor(0x0080C0);
                }
                // The fill is inset one pixel from the outline's top-left corner, and its color
                // shows whether the button has been confirmed.
                g.fillRect(progressBar.buttonX + 1, progressBar.buttonY + 1, progressBar.buttonWidth - 1, progressBar.buttonHeight - 1);
            }

            // Corner button
            if (GameMidlet.menuManager.focusIndex() == -5 &&
                    GameState.skillMode == 0x0 && GameState.phase != 2 &&
                    !GameState.popupShown && GameState.phase != 11 &&
                    GameState.phase != 9 && GameState.phase != 10 &&
                    GameState.phase != 12 && GameState.overlayMode != 3 &&
                    GameState.overlayMode != 1 && GameState.overlayMode != 2 &&
                    GameState.phase != 7 && GameState.phase != 4 &&
                    GameState.phase != 3 && GameState.phase != 6 && GameState.phase != 5) {
                // The corner frame's size is stored here for the touch test in pointerPressed,
                // which repeats this exact condition. It is refreshed on every paint that draws
                // the corner.
                this.cornerWidth = GameMidlet.softKeySprite.frameWidth(29);
                this.cornerHeight = GameMidlet.softKeySprite.frameHeight(29);
                GameMidlet.softKeySprite.drawFrame(g, 29, GameMidlet.screenWidth,
                        0, 0);
            }
        } catch (final Throwable t) {
            // On failure, a location marker of 11 and the text of System.err.toString() are
            // appended to GameState.errorLog, and the exception text goes to GameMidlet.log.
            GameState.errorLog =
                    GameState.errorLog + "Location: " + (11) + "\n";
            GameState.errorLog = GameState.errorLog + System.err.toString() +
                    "\n";
            GameMidlet.log(t.toString());
        }
    }

    /**
     * Key repeated
     * @param keyCode key code
     */
    protected final void keyRepeated(int keyCode) {
        // Repeats go through the same path as presses, so a held -6 key is also subject to the 300
        // ms throttle.
        this.keyPressed(keyCode);
    }

    /**
     * Key pressed
     * @param keyCode key code
     */
    protected final void keyPressed(int keyCode) {
        // A -5 from getGameAction is folded into -6 and Integer.MAX_VALUE into -7, so keyDown sees
        // only -6 and -7 for these keys.
        int gameCode = getGameAction(keyCode);
        if (gameCode == -5) {
            gameCode = -6;
        }
        if (gameCode == 0x7FFFFFFF) {
            gameCode = -7;
        }

        this.midlet.keyDown(gameCode);
    }

    /**
     * Key release
     * @param keyCode key code
     */
    protected final void keyReleased(int keyCode) {
        // Releases are not folded, so keyUp can receive -5 or Integer.MAX_VALUE. getGameAction
        // also applies the -6 throttle here and may update lastBackTime. Example: a press at 1000
        // is accepted, and a release at 1100, only 100 ms later, gets the platform's mapping for
        // -6 instead of -6 itself.
        int gameCode = getGameAction(keyCode);

        this.midlet.keyUp(gameCode);
    }

    /**
     * Convert to fast key
     * @param rawKeyCode raw key code
     * @return int
     */
    public final int getGameAction(int rawKeyCode) {
        // -7, -5 and the listed digit, star and hash codes are returned unchanged. -6 is returned
        // only if at least 300 ms have passed since the last accepted -6; otherwise it drops
        // through to the platform mapping at the end. Example: -6 at 1000 with lastBackTime 0 is
        // accepted and stores 1000, while another at 1200 comes only 200 ms later and goes to
        // super.getGameAction.
        switch (rawKeyCode) {
            case -7:
                return rawKeyCode;

            case -6:
            case -5:
            case 35: // #
            case 42: // *
            case 48: // 0
            case 49: // 1
            case 50: // 2
            case 51: // 3
            case 52: // 4
            case 53: // 5
            case 54: // 6
            case 55: // 7
            case 56: // 8
            case 57: // 9
                if (rawKeyCode == -6) {
                    // Accept the soft key at most once every 300 ms
                    if (System.currentTimeMillis() - this.lastBackTime >= 300) {
                        this.lastBackTime = System.currentTimeMillis();
                        return rawKeyCode;
                    }
                    break;
                }
                return rawKeyCode;

            default:
                break;
        }

        // Integer.MAX_VALUE passes through unchanged so keyPressed can turn it into -7; every
        // other remaining code uses the platform's mapping.
        if (rawKeyCode == Integer.MAX_VALUE) {
            return rawKeyCode;
        }

        // Default convert system
        return super.getGameAction(rawKeyCode);
    }

    /**
     * Watchdog loop
     */
    public final void run() {
        // Loops forever with no exit. Every 200 ms it compares the midlet's lastTickTime with the
        // clock and calls wakeUp when more than 1000 ms have passed. Example: lastTickTime 5000
        // and now 6200 give 1200, so wakeUp is called, and again on each later pass until
        // lastTickTime moves forward.
        long deltaTime = 0;

        // Wake the midlet when its last tick is older than a second
        while (true) {
            deltaTime = System.currentTimeMillis() -
                    this.midlet.lastTickTime;
            if (deltaTime > 1000) {
                this.midlet.wakeUp();
            }

            try {
                // An interrupt only cuts a sleep short; the loop then continues.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
