/*
 * Static dialog engine that plays sequences of icon-and-text pages and can hand a URL to the
 * platform. init must run first: it reads the "/gmg2" resource into stages, up to three links and
 * two entry tables, computes layout, and only then sets ready, which gates update and render.
 * setState picks a sequence (START walks stageTable, EXIT walks checkTable, LINK shows one stage),
 * and each update call loads the page for stageIndex through startStage, then advances on a
 * permitted key press or an expired timer. render draws that page, moves the scrolling text and
 * draws the OK and ">>" bar, while selectLink or openLink store pendingUrl for openUrl.
 */
package unnamed;

import cs.game.GameMidlet;
import cs.game.GameMidletLink;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogFlow
{
    /**
     * The flag lasts one frame, since update clears it after acting on it.
     */
    public static final void pressKey()
    {
        pressed = true;
    }

    /** 打开待处理的链接 */

    public static final boolean openUrl()
    {
        // pendingUrl is not cleared here; only reset clears it.
        if (pendingUrl != null)
        {
            try
            {
                // Any exception from platformRequest is reported as false.
                GameMidlet.instance.platformRequest(pendingUrl);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Forgets the key press.
     */

    public static final void clearKey()
    {
        pressed = false;
    }

    /**
     * Resets the current stage state.
     */

    public static final void reset()
    {
        // stageIndex and state are kept, so with currentStage null the next update loads the page
        // at the same table position.
        currentStage = null;
        icon = null;
        pendingUrl = null;
        pressed = false;
    }

    /**
     * Stores the current stage's URL as the pending URL.
     */

    public static final boolean selectLink()
    {
        if (currentStage != null)
        {

            // An empty URL counts the same as null.
            if (currentStage.url != null && !currentStage.url.equals(""))
            {
                pendingUrl = currentStage.url;
                return true;
            }
        }

        return false;
    }
    /**
     * Follows a link: shows its stage, or stores its URL as the pending URL.
     */
    public static final boolean openLink(GameMidletLink link)
    {
        // A stage takes precedence over the URL; the stage is shown with no timer flags, so only a
        // key press closes it.
        if (link.stage != null)
        {
            setState(STATE_LINK);
            if (!startStage(link.stage, null))
            {
                setState(STATE_NONE);
                return false;
            }
        }
        else if (link.url != null && !link.url.equals(""))
        {
            pendingUrl = link.url;
            return true;
        }

        return false;
    }
    /**
     * Sets the dialog state.
     */

    public static final boolean setState(byte newState)
    {
        // Whatever the outcome, the sequence restarts at entry 0 and its page loads on the next
        // update.
        stageIndex = 0;

        reset();

        // START needs at least one entry in table 1 and EXIT at least one in table 2; NONE and
        // LINK pass whenever ready. Example: checkCount2 = 0 makes setState(STATE_EXIT) return
        // false with state NONE.
        if ((ready && !(newState == STATE_START && checkCount1 < 1)) && (newState != STATE_EXIT || checkCount2 >= 1))
        {
            state = newState;
            return true;
        }

        state = STATE_NONE;
        return false;
    }

    public static final boolean startStage
    (Stage stage, boolean[] timerFlags)
    {
        // Set before loading so that reset can clear it again if the image fails.
        currentStage = stage;

        try
        {
            icon = Image.createImage("/" + currentStage.imagePath);
        }
        catch (IOException e)
        {
            reset();
            return false;
        }

        // Only stages flagged in timerFlags get a timer: 3000 ms when the current page has text,
        // 2000 ms otherwise.
        if (timerFlags != null && timerFlags[stageIndex])
        {
            timeoutMillis = (currentStage.textLines == null || currentStage.textLines[languageIndex].length() <= 0) ? 2000 : 3000;
        }
        // 判断当前阶段（页）是否有文本，且文本宽度是否超过屏幕可显示区域
        if (currentStage.textLines != null && (textWidth = GameMidlet.font.measureWrappedWidth(currentStage.textLines[languageIndex], 10000)) > screenWidth)
        {
            // 超宽：进入滚动状态（先向左滚动 -> 再向右滚动）
            textState = 1;
            // Pause 17 frames (16 down to -1) before the first move.
            scrollDelay = 16;
            scrollX = 0;
            // A timer cannot end this page until the text has scrolled to its far end and paused
            // there.
            textDone = false;
        }
        else
        {
            // 未超宽：静态显示，无需滚动
            textState = 0;
            // Text that fits counts as fully shown at once, so only the timer decides.
            textDone = true;
        }

        return true;
    }

    public static final boolean checkTimeout(byte count)
    {
        // After a gap of 1000 ms or more between ticks, nothing is subtracted and true is
        // returned, so update skips this frame's key handling; the next tick resumes the
        // countdown.
        if (System.currentTimeMillis() - lastTickMillis >= 1000)
        {
            // 一秒钟未处理（按帧距离）
            return true;
        }
        else
        {
            // 倒计时
            timeoutMillis -= System.currentTimeMillis() - lastTickMillis;
        }
        // Example: 3000 ms with ticks 50 ms apart expires after 60 frames, and only once textDone
        // is set.
        if (timeoutMillis < 1 && textDone)
        {
            if ((++stageIndex) >= count)
            {
                setState(STATE_NONE);
                return true;
            }
            reset();
        }
        return false;
    }
    /** 前进到下一阶段，全部完成时关闭对话 */
    public static final boolean advanceCounter(byte count)
    {
        // Example: count 3 with stageIndex 2 becomes 3, closes the dialog and returns true;
        // otherwise reset makes the next update load the next page.
        if ((++stageIndex) >= count)
        {
            setState(STATE_NONE);
            return true;
        }

        reset();
        return false;
    }
    public static final boolean update()
    {
        // Returns without clearing the key or recording a tick.
        if (!ready)
        {
            return false;
        }

        switch (state)
        {
            case STATE_NONE:

                break;

            case STATE_START:
                // Order per frame: the timer, then a key press (only where stageFlags allows it),
                // then nothing while a page is loaded. If no page is loaded, the page at
                // stageTable[stageIndex] is loaded with stageChecks as timer flags.
                if (currentStage != null && stageChecks[stageIndex] && checkTimeout(checkCount1))
                {
                    break;
                }
                else if (currentStage != null && pressed && stageFlags[stageIndex] && advanceCounter(checkCount1))
                {
                    break;
                }
                else if (currentStage != null)
                {
                    break;
                }
                else if (!startStage
                         (stages[stageTable[stageIndex]],
                          stageChecks))
                {
                    // Key and tick stay unchanged, and currentStage is null, so the next update
                    // retries the load.
                    return false;
                }

                break;

            case STATE_EXIT:
                // Same steps as START, using table 2 and checkCount2.
                if (currentStage != null && checkDone[stageIndex] && checkTimeout(checkCount2))
                {
                    break;
                }
                else if (currentStage != null && pressed && checkFlags[stageIndex] && advanceCounter(checkCount2))
                {
                    break;
                }
                else if (currentStage != null)
                {
                    break;
                }
                else if (!startStage
                         (stages[checkTable[stageIndex]],
                          checkDone))
                {
                    return false;
                }

                break;

            case STATE_LINK:

                // Any key press closes a link page.
                if (pressed)
                {
                    setState(STATE_NONE);
                }

                break;

            default:
                break;
        }

        clearKey();
        // checkTimeout measures elapsed time from this stamp.
        lastTickMillis = System.currentTimeMillis();
        return true;
    }
    public static final void render(Graphics g)
    {
        int iconY;
        boolean showOk;
        boolean showNext;

        // Nothing is drawn, not even the background.
        if (!ready || state == STATE_NONE)
        {
            return;
        }

        /* Clear the screen */

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (state != STATE_NONE && currentStage != null)
        {
            boolean hasText;

            // The same per-entry flag that lets a key press advance in update; link pages always
            // show it.
            showNext = state == STATE_LINK
                           ? true : (state == STATE_START ? stageFlags : checkFlags)[stageIndex];

            // OK appears only for a page with a non-empty URL, never on a link page.
            showOk =
                state == STATE_LINK ? false
                : (currentStage.url == null || currentStage.url.equals("")) ? false : true;

            hasText = currentStage.textLines != null;

            /* Draw icon */

            if (icon != null)
            {
                // With text, the icon sits at the higher promptY to leave room below it; without
                // text it uses footerY.
                iconY = hasText ? promptY : footerY;

                g.drawImage
                (icon, imageX, iconY, Graphics.TOP | Graphics.HCENTER);
            }

            if (hasText)
            {
                // 文本需要滚动：按 scrollX 偏移绘制
                if (textState != 0)
                {
                    GameMidlet.font.drawStringLines
                    (g,
                     currentStage.textLines[languageIndex],
                     scrollX,
                     textY,
                     textWidth << 1,
                     (short)1,
                     GameMidlet.font.getDescent());
                    // 向左滚动到尽头并停顿结束后，标记文本已完整显示
                    if (!textDone && scrollDelay == 0 && textState == 2)
                    {
                        // This happens during the pause after the left pass has ended.
                        textDone = true;
                    }
                    // Scroll speed is tied to render calls: 3 pixels per call, with a 17-call
                    // pause at each end.
                    if (scrollDelay >= 0)
                    {
                        scrollDelay--;
                    }
                    else if (textState == 1)
                    {
                        // Example: screenWidth 176 and textWidth 300 stop at scrollX -126 after 42
                        // steps; the way back reaches 0 after 42 more steps.
                        if ((scrollX -= 3) + textWidth <= screenWidth)
                        {
                            textState = 2;
                            scrollDelay = 16;
                        }
                    }
                    else if ((scrollX += 3) >= 0)
                    {
                        textState = 1;
                        scrollDelay = 16;
                    }
                }
                else
                {
                    GameMidlet.font.drawStringLines
                    (g,
                     currentStage.textLines[languageIndex],
                     0,
                     textY,
                     screenWidth,
                     (short)3,
                     GameMidlet.font.getDescent());
                }
            }

            /* Draw the bar */

            if (showOk || showNext)
            {
                // The bar fills the bottom strip of height separatorHeight.
                g.setColor(0xDAC00C);
                g.fillRect(0, separatorY, screenWidth, separatorHeight);

                if (showOk)
                {
                    GameMidlet.font.drawStringLines
                    (g,
                     "OK",
                     2,
                     okY,
                     screenWidth,
                     (short)1,
                     GameMidlet.font.getDescent());
                }

                if (showNext)
                {
                    GameMidlet.font.drawStringLines
                    (g,
                     ">>",
                     0,
                     okY,
                     arrowX,
                     (short)2,
                     GameMidlet.font.getDescent());
                }
            }
        }
    }
    public static final void init(int screenW, int screenH)
        throws
        IOException
    {
        DataInputStream fs;
        int i;

        // Repeated calls do nothing until release clears ready.
        if (ready)
        {
            return;
        }

        /* Load data */

        fs = new DataInputStream
        (GameMidlet.instance.getClass()
         .getResourceAsStream("/gmg2"));

        // These header fields are discarded apart from hudGap, but each must still be read to keep
        // the stream aligned.
        fs.readByte();
        fs.readUTF();
        fs.readByte();
        fs.readBoolean();
        fs.readShort();
        hudGap = fs.readShort();
        fs.readInt();

        languageCount = fs.readByte();
        stageCount = fs.readByte();
        mainStageCount = fs.readByte();

        /* Read the stages */

        stages = new Stage[stageCount];

        // Main stages are stored first, then extra stages after them; mainStageCount +
        // extraStageCount must not exceed stageCount.
        for (i = 0; i < mainStageCount; i++)
        {
            Stage stage = new Stage();

            stage.imagePath = fs.readUTF();

            stage.url = fs.readUTF();

            // Each main stage carries languageCount text lines, and languageIndex selects one of them.
            stage.textLines = new String[languageCount];

            for (int j = 0; j < languageCount; j++)
            {
                stage.textLines[j] = fs.readUTF();
            }

            stages[i] = stage;
        }

        extraStageCount = fs.readByte();

        // Extra stages carry only an image, so url and textLines stay null: render shows just the
        // icon at footerY, with no OK.
        for (i = 0; i < extraStageCount; i++)
        {
            Stage stage = new Stage();

            stage.imagePath = fs.readUTF();

            stages[mainStageCount + i] = stage;
        }

        /* Read results */

        {
            GameMidletLink[] linkPool = new GameMidletLink[3];

            linkCount = 0;

            i = 0;

            // A boolean comes before each link, and false ends the list. The count test runs
            // first, so after three links no boolean is read. Example: true, true, false gives two
            // links.
            while ((i++ < 3) &&
                    fs.readBoolean())
            {
                GameMidletLink r = new GameMidletLink();

                r.url = fs.readUTF();

                // Only an empty URL is followed by a byte that indexes into stages.
                if (r.url == null || r.url.equals(""))
                {
                    r.stage =
                        stages[fs.readByte()];
                }

                r.lines =
                    new String[languageCount];

                for (int j = 0; j < languageCount; j++)
                {
                    r.lines[j] = fs.readUTF();
                }

                linkPool[linkCount] = r;
                linkCount++;
            }

            // The links are copied into an array of exactly linkCount entries.
            links = new GameMidletLink[linkCount];

            for (i = 0; i < linkCount; i++)
            {
                links[i] = linkPool[i];
            }
        }

        /* Read the stage tables */

        checkCount1 = fs.readByte();

        // Each entry in the stream is a stage index, a key-advance flag and a timer flag, in that
        // order.
        stageTable = new byte[checkCount1];
        stageFlags = new boolean[checkCount1];
        stageChecks = new boolean[checkCount1];

        for (i = 0; i < checkCount1; i++)
        {
            stageTable[i] = fs.readByte();
            stageFlags[i] = fs.readBoolean();
            stageChecks[i] = fs.readBoolean();
        }

        checkCount2 = fs.readByte();

        // Same layout as table 1.
        checkTable = new byte[checkCount2];
        checkFlags = new boolean[checkCount2];
        checkDone = new boolean[checkCount2];

        for (i = 0; i < checkCount2; i++)
        {
            checkTable[i] = fs.readByte();
            checkFlags[i] = fs.readBoolean();
            checkDone[i] = fs.readBoolean();
        }

        fs.close();

        /* Set dimensions */

        screenWidth = screenW;
        screenHeight = screenH;

        // Used with an HCENTER anchor, so the icon is centred.
        imageX = screenW >> 1;

        separatorHeight = GameMidlet.font.getDescent() + 4;
        boxHeight = separatorHeight << 1;

        // Example: screenH 208, descent 10 and hudGap 20 give separatorHeight 14, boxHeight 28,
        // promptY 73, footerY 87, textY 173, separatorY 194 and okY 196.
        promptY =
            (screenH - separatorHeight - boxHeight - hudGap) >> 1;

        footerY =
            (screenH - separatorHeight - hudGap) >> 1;

        textY =
            screenH - (separatorHeight << 1) - (separatorHeight >> 1);

        separatorY = screenH - separatorHeight;

        arrowX = screenW - 2 - 1;

        okY = separatorY + 2;

        // Set last so that update and render stay inert until every layout field is filled.
        ready = true;
    }

    /**
     * Releases memory for all structures.
     */

    public static final void release()
    {
        // Must follow a successful init, since stages and links are dereferenced.
        int i;

        /* Stages */

        for (i = 0; i < stages.length; i++)
        {
            stages[i] = null;
        }

        stages = null;

        /* Links */

        for (i = 0; i < links.length; i++)
        {
            links[i] = null;
        }

        links = null;

        /* Stage tables */

        stageTable = null;
        stageChecks = null;

        checkTable = null;
        checkDone = null;

        // Clearing ready lets init load the data again.
        ready = false;
    }

    /* Data */

    /**
     * Number of text lines stored for each stage and link.
     */

    public static byte languageCount;

    /** Total # pages */
    public static byte stageCount;

    /**
     * Stages that carry a URL and text; they fill the first indices of stages.
     */
    public static byte mainStageCount;
    /**
     * Stages that carry only an image; they follow the main stages.
     */
    public static byte extraStageCount;

    /**
     * Indexed by table bytes and link stage bytes, not by stageIndex directly.
     */
    public static Stage[] stages = null;

    /** Link table entries */
    public static GameMidletLink[] links = null;
    /** # of entries in link table */
    public static byte linkCount;

    /** Icon */

    public static Image icon = null;

    /**
     * Current stage
     **/
    public static Stage currentStage = null;

    /**
     * Dialog states.
     **/
    private static final byte
        STATE_NONE = 0,
        STATE_START = 1,
        STATE_EXIT = 2,
        STATE_LINK = 3;

    /** 当前对话状态 */
    public static byte state = 0;

    /** State 1 table size */
    public static byte checkCount1;

    /** State 1 stage indexes */
    public static byte[] stageTable = null;

    /** State 1 per-stage flags */
    public static boolean[] stageFlags = null;
    /**
     * Per entry of table 1, whether a timer can end the page; passed to startStage and tested in
     * update.
     */
    public static boolean[] stageChecks = null;

    /** State 2 table size, stage indexes and per-stage flags */
    public static byte checkCount2;
    /**
     * Holds indexes into stages.
     */
    public static byte[] checkTable = null;
    /**
     * Per-entry key-advance flags, also used for ">>".
     */
    public static boolean[] checkFlags = null;
    /**
     * Per-entry timer flags for table 2.
     */
    public static boolean[] checkDone = null;

    /** 当前要打开的链接URL（由 openUrl 打开） */
    public static String pendingUrl = null;
    /**
     * Set by startStage and counted down by checkTimeout.
     */
    public static long timeoutMillis = 0;
    /**
     * Updated only at the end of a successful update.
     */
    public static long lastTickMillis = 0;

    /* Text scroll state */
    // 文本滚动状态：0=无需滚动 1=向左滚动 2=向右滚动
    public static byte textState = 0;
    /**
     * -1 means the text is moving.
     */
    public static byte scrollDelay = 16; // 到达尽头后停顿的帧数
    public static int scrollX = 0; // 当前滚动的 X 偏移
    /** 文本已完整绘制并达到静止点（结束时置 true） */
    public static boolean textDone = false;
    /** 当前页文本的像素宽度（仅在需要水平滚动时有意义） */
    public static int textWidth;

    /**
     * Whether the dialog engine is ready to display.
     */
    public static boolean ready = false;

    /**
     * Whether a key is pressed.
     */
    public static boolean pressed = false;

    /**
     * Read from the header and subtracted as reserved height when centring the icon.
     */
    public static int hudGap;
    public static int promptY;
    public static int footerY;
    public static int boxHeight;
    public static int textY;

    /** 分隔条顶部Y坐标 */
    public static int separatorY;
    /**
     * Font descent plus 4.
     */
    public static int separatorHeight;
    /**
     * ">>" is drawn within this width.
     */
    public static int arrowX;
    /**
     * Two pixels below the top of the bar.
     */
    public static int okY;

    /** Display width */
    public static int screenWidth;
    /**
     * Used for clipping and for the background fill.
     */
    public static int screenHeight;

    /** Icon X position. */
    public static int imageX;

    /** 当前显示的文本行下标 */
    public static int languageIndex = 0;

    /** Stage index */
    public static byte stageIndex = 0;
}
