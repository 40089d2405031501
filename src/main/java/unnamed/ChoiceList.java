/*
 * A scrollable choice list for a MIDP canvas. It holds up to 96 entries in parallel arrays of ids,
 * labels and enabled flags, or, for any type other than 1, a single text entry at index 0. layout
 * finds the span of enabled entries and measures each one through GameMidlet's drawItem with a
 * null Graphics. When the content is too tall it switches to the alternative frame style, then
 * fixes the viewport. paintFrame draws the visible entries at their offsets minus scrollOffset.
 * Key input moves the cursor or scrolls, and adjustScroll keeps the cursor in view and toggles the
 * arrow parts. Optional grouping splits entries into page-sized groups and leaves only the
 * selected group enabled.
 */
package unnamed;

import cs.game.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList {

    public int selectedGroup;
    public boolean grouped;
    public int indent;
    public int cursor;
    public int savedId;
    public int lastIndex;
    public int firstIndex;
    public int count;
    /**
     * Top y of each entry inside the content, filled by layoutItems; a disabled entry gets the
     * same offset as the next enabled one because y does not advance for it.
     */
    public int[] offsets;
    public int[] ids;
    public String[] labels;
    public boolean[] enabled;
    /**
     * Row height used to trim the scrolled viewport to whole rows; -1 means no trimming.
     */
    public short maxHeight;
    public int scrollOffset;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public int upArrowId;
    public int downArrowId;
    public String text;
    public int iconIndex;
    public int normalStyle;
    public int selectedStyle;
    public int verticalOffset;
    public boolean usingAltStyle;
    public boolean updating;
    public int contentWidth;
    public int contentHeight;
    /**
     * Scratch x, y, width, height filled by renderer.getBounds and reused by layout and
     * paintFrame.
     */
    public short bounds[];
    /**
     * Visible list area as x, y, width, height; its height is the page size for scrolling and
     * grouping.
     */
    public short viewport[];
    public int originX;
    public int originY;
    public boolean wrap;
    public int limit;
    public int spacing;
    public byte type;
    public Frame renderer;
    public boolean centered;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int totalHeight;
    public String caption;
    public int blinkPeriod;
    public int blinkTime;
    public int counter;
    public int scrollStep;
    public int margin;
    /**
     * Group number of each entry from assignGroups, or -1 for entries that were disabled when
     * groups were assigned.
     */
    public short groupOf[];
    public int groupCount;
    public int currentStyle;
    public int backCommand;
    public int leftLabel;
    public int rightLabel;
    public boolean opaque;
    
    /**
     * type is set to 1 before reset, so reset empties the list, and layout returns at once because
     * renderer is still null.
     */
    public ChoiceList() {
        text = "";
        blinkTime = 0;
        blinkPeriod = 0;
        bounds = new short[4];
        viewport = new short[4];
        maxHeight = -1;
        savedId = -1;
        enabled = new boolean[96];
        labels = new String[96];
        ids = new int[96];
        offsets = new int[97];
        type = 1;
        reset();
        scrollStep = 1;
        wrap = true;
        opaque = true;
    }

    /**
     * For type 1 the existing entries are kept; any other type is reset to the single empty text
     * entry.
     */
    public final void init(byte type, BitmapFont font, String text, int unused, int areaX, int areaY, int areaWidth, int areaHeight, int spacing) {
        this.type = type;
        if(type != 1) {
            reset();
        }
        this.spacing = spacing;
        this.text = text;
        setArea(areaX, areaY, areaWidth, areaHeight);
    }

    public final void setMode(byte type) {
        this.type = type;
    }

    public final byte getMode() {
        return type;
    }

    public final void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public final void enableCentering() {
        centered = true;
    }

    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = (short)maxHeight;
    }

    public final void setStyles(Frame renderer, short iconIndex, short normalStyle, short selectedStyle, short upArrowId, short downArrowId) {
        this.renderer = renderer;
        this.iconIndex = iconIndex;
        this.normalStyle = normalStyle;
        this.selectedStyle = selectedStyle;
        this.upArrowId = upArrowId;
        this.downArrowId = downArrowId;
    }

    public final int drawText(Graphics g, int x, int y, int width, int height) {
        return GameMidlet.instance.drawTitle(g, this, x, y, width, height);
    }

    /**
     * Re-enabling every grouped entry first lets assignGroups measure the full list again rather
     * than only the current group.
     */
    public final void refresh() {
        enableAll();
        assignGroups();
    }

    public final void enableAll() {
        // updating makes each layout call inside setEnabledById return early, so the list is laid
        // out once at the end.
        updating = true;
        if(groupOf != null) {
            for(int i = 0; i < count; i++) {
                if(groupOf[i] >= 0) {
                    setEnabledById(idAt(i), true);
                }
            }
        }
        updating = false;
        layout();
    }

    public final void assignGroups() {
        if(!grouped) {
            return;
        }
        // Groups are recomputed from the offsets of the last layout. Example with viewport height
        // 100 and entries at offsets 0, 40, 80, 120, each 30 tall: entry 0 starts group 1 with
        // limit 100; entry 40 ends at 70, so it stays in group 1; entry 80 ends at 110, which
        // reaches the limit, so it starts group 2 with limit 180; entry 120 joins group 2.
        groupOf = new short[96];
        groupCount = 0;
        int currentTop = 0;
        for(int i = 0; i < count; i++) {
            if(isEnabled(i)) {
                // A new group starts with the first enabled entry and when an enabled entry's
                // bottom reaches the current page limit. The next limit is then this entry's
                // offset plus one viewport height, so each group holds what fits on one page.
                if(offsets[i] + measure(getId(i), viewport[2]) >= currentTop) {
                    currentTop = offsets[i] + viewport[3];
                    groupCount++;
                }
                groupOf[i] = (short)groupCount;
                continue;
            }
            groupOf[i] = -1;
        }

        selectGroup(1);
    }

    public final void selectGroup(int group) {
        // Group numbers wrap, so 0 becomes groupCount and groupCount + 1 becomes 1.
        if(group < 1) {
            group = groupCount;
        } else if(group > groupCount) {
            group = 1;
        }
        GameMidlet.frameBusy = true;
        selectedGroup = group;
        updating = true;
        // Only the chosen group's entries stay enabled. Layout is deferred until the loop ends,
        // and then the cursor is put on the first entry of the group.
        for(int i = 0; i < count; i++) {
            if(selectedGroup == groupOf[i]) {
                setEnabledById(idAt(i), true);
            } else {
                setEnabledById(idAt(i), false);
            }
        }
        updating = false;
        layout();
        selectId(idAt(firstIndex));
    }

    public final void nextGroup() {
        selectGroup(selectedGroup + 1);
    }

    public final void previousGroup() {
        selectGroup(selectedGroup - 1);
    }

    public final int getId(int i) {
        return ids[i];
    }

    public final String getLabel(int i) {
        return labels[i];
    }

    public final boolean isEnabled(int i) {
        return enabled[i];
    }

    public final void setId(int i, int id) {
        ids[i] = id;
    }

    public final void setLabel(int i, String s) {
        labels[i] = s;
    }

    public final void setEnabled(int i, boolean e) {
        enabled[i] = e;
    }

    /**
     * For non-list types, entry 0 with id -1 is the text buffer that appendText and clearText
     * edit.
     */
    public final void reset() {
        if(type == 1) {
            count = 0;
            layout();
        } else {
            count = 1;
            ids[0] = -1;
            labels[0] = "";
            enabled[0] = true;
        }
    }

    public final void restoreSaved() {
        if(savedId != -1) {
            selectId(savedId);
        }
    }

    public final int idAt(int i) {
        return getId(i);
    }

    /**
     * Linear search returning the first match, so with duplicate ids only the first is found; -1
     * when absent.
     */
    public final int indexOfId(int id) {
        for(int i = 0; i < count; i++) {
            if(getId(i) == id) {
                return i;
            }
        }

        return -1;
    }

    // Moves by the given number of enabled entries, wrapping or clamping at the ends.
    public final int advance(int index, int steps, boolean wrap) {
        // Disabled entries are passed over because steps only counts down on enabled ones.
        // Example: firstIndex 2, lastIndex 5, index 5, steps 1: i becomes 6 and wraps to 2; if
        // entry 2 is enabled, 2 is returned. Without wrap, lastIndex 5 is returned.
        int i = index;
        int s;
        if(steps > 0) {
            s = 1;
        } else if(steps < 0) {
            s = -1;
        } else {
            return index;
        }
        while(steps != 0) {
            i += s;
            if(i < firstIndex) {
                if(!wrap) {
                    return firstIndex;
                }
                i = lastIndex;
            } else if(i > lastIndex) {
                if(!wrap) {
                    return lastIndex;
                }
                i = firstIndex;
            }
            if(isEnabled(i)) {
                steps -= s;
            }
        }

        return i;
    }

    public final int getSelectedId() {
        // Type 1 is a selectable list that returns the id under the cursor. Other types hold one
        // text entry and return savedId.
        if(type == 1) {
            return idAt(cursor);
        }
        return savedId;
    }

    public final void setArea(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
    }

    /**
     * Example with heights 20 and 30 and spacing 4: offsets become 0 and 24, y ends at 58, and
     * totalHeight is 54. With no entries, totalHeight is -spacing.
     */
    public final int layoutItems(int textWidth) {
        int y = 0;
        for(int i = 0; i < count; i++) {
            int h = measure(getId(i), textWidth);
            offsets[i] = y;
            if(isEnabled(i)) {
                y += h + spacing;
            }
        }

        totalHeight = y - spacing;
        return totalHeight;
    }

    public final void layout() {
        // Nothing can be measured without a renderer, and during batched enable changes layout
        // waits for the final call.
        if(renderer == null || updating) {
            return;
        }
        firstIndex = 0;
        lastIndex = count - 1;
        boolean found = false;
        for(int i = 0; i < count; i++) {
            if(isEnabled(i)) {
                if(!found) {
                    firstIndex = i;
                    found = true;
                }
                lastIndex = i;
            }
        }

        // With no enabled entry, firstIndex and lastIndex stay 0 and count - 1, and the viewport
        // keeps its old values.
        if(!found) {
            return;
        }
        renderer.height = areaHeight;
        renderer.width = areaWidth;
        // When the title text measured at the icon box's width is taller than that box, its bottom
        // edge is recorded so the list area can be pushed below it.
        int iconBottomEdge = -1;
        if(iconIndex != -1) {
            renderer.getBounds(iconIndex, bounds);
            int iconH;
            if((iconH = drawText(null, 0, 0, bounds[2], 0)) > bounds[3]) {
                iconBottomEdge = bounds[1] + iconH;
            }
        }
        renderer.getBounds(normalStyle, bounds);
        bounds[0] += indent;
        bounds[2] -= indent;
        int totalH = layoutItems(bounds[2]);
        currentStyle = normalStyle;
        usingAltStyle = false;
        int contentY = bounds[1];
        int contentH = bounds[3];
        // Example: contentY 50 and iconBottomEdge 60 give adj 11, so the list starts at 61 and
        // loses 11 pixels of height.
        if(iconBottomEdge >= contentY) {
            int adj = (iconBottomEdge - contentY) + 1;
            contentY += adj;
            contentH -= adj;
        }
        // Content taller than the area switches to the alternative style; usingAltStyle is what
        // later enables scrolling in adjustScroll.
        if(totalH > contentH) {
            currentStyle = selectedStyle;
            usingAltStyle = true;
            renderer.getBounds(currentStyle, bounds);
            bounds[0] += indent;
            bounds[2] -= indent;
            contentY = bounds[1];
            contentH = bounds[3];
            if(iconBottomEdge >= contentY) {
                int adj = (iconBottomEdge - contentY) + 1;
                contentY += adj;
                contentH -= adj;
            }
            if(maxHeight != -1) {
                // Largest multiple of the row step that still fits.
                int limit2;
                int step2;
                // Example with maxHeight 20, spacing 4 and contentH 100: limit2 grows 20, 44, 68,
                // 92, and stops because 116 would not fit, so the height becomes 92.
                for(limit2 = maxHeight, step2 = maxHeight + spacing; limit2 + step2 <= contentH; limit2 += step2) {
                    ;
                }

                contentH = Math.min(contentH, limit2);
            }
        }
        contentWidth = renderer.width;
        contentHeight = renderer.height;
        // The frame is centered in the area by halving the size difference on each axis.
        originX = areaX + (areaWidth - contentWidth) / 2;
        originY = areaY + (areaHeight - contentHeight) / 2;
        renderer.setBounds(originX, originY, contentWidth, contentHeight);
        // x and width come from the chosen style, less the indent; y and height come from the
        // icon-adjusted values computed above.
        renderer.getBounds(currentStyle, viewport);
        viewport[0] += indent;
        viewport[1] = (short)contentY;
        viewport[2] -= indent;
        viewport[3] = (short)contentH;
        verticalOffset = 0;
        // Vertical centering is applied only when all entries fit without scrolling.
        if(!usingAltStyle && centered) {
            verticalOffset = (viewport[3] - totalH) / 2;
        }
        adjustScroll(false);
        // adjustScroll returns early for non-list types, so their scroll flags are set here
        // instead.
        if(type != 1) {
            updateScrollFlags();
        }
    }

    public final void appendText(String text) {
        // Appending restarts the text view at its top; the id is forced back to -1 for the text
        // entry.
        scrollOffset = 0;
        setLabel(0, getLabel(0) + text);
        ids[0] = -1;
        layout();
        measure(idAt(0), viewport[2]);
    }

    public final boolean addItem(int id, String label) {
        // The entry is appended enabled at the end, and layout runs at once.
        int i = count++;
        setId(i, id);
        setLabel(i, label);
        setEnabled(i, true);
        layout();
        return true;
    }

    public final void onChanged(BitmapFont ignore) {
        layout();
    }

    public final void setText(String text) {
        this.text = text;
        layout();
    }

    /**
     * An unknown id is ignored. When an entry is disabled, the cursor may now sit on it, so
     * selectId moves it forward to an enabled entry.
     */
    public final void setEnabledById(int id, boolean enabled) {
        int index;
        if((index = indexOfId(id)) == -1) {
            return;
        }
        setEnabled(index, enabled);
        layout();
        if(!enabled) {
            selectId(getSelectedId());
        }
    }

    public final void clearText() {
        scrollOffset = 0;
        setLabel(0, "");
        layout();
    }

    public final void removeId(int id) {
        removeAt(indexOfId(id));
    }
    
    public final void removeAt(int index) {
        if(index == -1) {
            return;
        }
        // Entries after the removed one shift down by one, group numbers included; an index of -1
        // from a failed lookup does nothing.
        for(int i = index; i < count - 1; i++) {
            ids[i] = ids[i + 1];
            labels[i] = labels[i + 1];
            enabled[i] = enabled[i + 1];
            if(groupOf != null) {
                groupOf[i] = groupOf[i + 1];
            }
        }

        count--;
        // When the cursor is past the new end, scrollUp pulls it back to an enabled entry for type
        // 1.
        if(cursor >= count) {
            scrollUp();
        }
        layout();
    }

    public final void setCaption(String caption) {
        // A list keeps the caption to draw separately; other types replace their text with it.
        if(type == 1) {
            this.caption = caption;
            layout();
        } else {
            clearText();
            appendText(caption);
        }
    }

    public final int measure(int id, int textWidth) {
        // Passing a null Graphics asks drawItem only for the entry's height at the given width.
        return drawItemText(null, id, 0, 0, textWidth, 0, 0, false);
    }

    public final void paint(Graphics g) {
        paintFrame(g, !opaque);
    }

    public final void paintFrame(Graphics g, boolean transparent) {
        updateArrows();
        if(!transparent) {
            g.setColor(0xFADE61);
            g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
            g.fillRect(0, 0, GameMidlet.screenW, GameMidlet.screenH);
        }
        if(iconIndex != -1) {
            renderer.getBounds(iconIndex, bounds);
            drawText(g, bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        int x = viewport[0];
        int y = viewport[1] + verticalOffset;
        int width = viewport[2];
        // height is the viewport's bottom edge, viewport[1] + viewport[3], because verticalOffset
        // cancels out; paintItem receives it as the bottom limit.
        int height = y + viewport[3] - verticalOffset;
        // While blinking, the selected entry is hidden on every other phase.
        boolean drawSelected = blinkTime > 0 && (blinkTime / blinkPeriod & 1) == 0;
        g.clipRect(x, y, width, height);
        for(int i = firstIndex; i <= lastIndex; i++) {
            if(isEnabled(i) && (!drawSelected || getSelectedId() != getId(i))) {
                paintItem(g, i, x, y, width, height);
            }
        }
        // The full-screen clip is restored so the caption is not cut by the list clip.
        g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
        GameMidlet.instance.drawChoiceCaption(g, this, caption, renderer);
    }

    public final void paintItem(Graphics g, int index, int x, int y, int width, int bottom) {
        int top;
        // Entries starting below the viewport height, or ending above 0 after scrolling, are
        // skipped.
        if((top = offsets[index] - scrollOffset) > viewport[3]) {
            return;
        }
        int end;
        if((end = itemEnd(index) - scrollOffset) >= 0) {
            // The clip is the visible part of the entry. Example: y 50, bottom 150, offset 90 and
            // end 120 with no scroll give top 140, clipY 140, clipBottom 150, so a 10-pixel strip
            // is drawn.
            int clipY = Math.max(y, top + y);
            int clipBottom = Math.min(bottom, end + y);
            drawItemText(g, getId(index), x, top + y, width, clipY, clipBottom - clipY, index == cursor);
        }
    }
    
    public final int drawItemText(Graphics g, int id, int x, int y, int maxWidth, int clipY, int clipHeight, boolean selected) {
        return GameMidlet.instance.drawItem(g, this, id, x, y, maxWidth, clipY, clipHeight, selected);
    }

    public final int itemEnd(int index) {
        // advance without wrap returns the same index only at lastIndex, so the last enabled entry
        // ends at totalHeight and any other ends one spacing above the next enabled entry.
        int nextIndex;
        if((nextIndex = advance(index, 1, false)) == index) {
            return totalHeight;
        }
        return offsets[nextIndex] - spacing;
    }

    public final void setScrollStep(int step) {
        // layout runs first so viewport[3] is current; a step of zero or less scrolls a whole
        // page.
        layout();
        if(step > 0) {
            scrollStep = step;
        } else {
            scrollStep = viewport[3];
        }
    }

    public final void adjustScroll(boolean wrap) {
        if(type != 1) {
            return;
        }
        // An empty enabled range leaves the cursor and scroll unchanged.
        if(lastIndex < firstIndex) {
            return;
        }
        if(cursor < firstIndex) {
            if(wrap) {
                cursor = lastIndex;
            } else {
                cursor = firstIndex;
            }
        } else if(cursor > lastIndex) {
            if(wrap) {
                cursor = firstIndex;
            } else {
                cursor = lastIndex;
            }
        }
        if(!usingAltStyle) {
            scrollOffset = 0;
            canScrollDown = false;
            canScrollUp = false;
        } else {
            // Scrolling happens only when the cursor entry is out of view. If its bottom is below
            // the view, its bottom is aligned with the view's bottom, or its top with the view's
            // top when it is taller than the view. If its top is above, its top is aligned.
            int relY1 = offsets[cursor] - scrollOffset;
            int relY2 = itemEnd(cursor) - scrollOffset;
            int height = relY2 - relY1;
            int h = viewport[3];
            int newScrollOffset = 0;
            boolean adjusted = false;
            if(relY2 > h) {
                if(height > h) {
                    newScrollOffset = 0;
                } else {
                    newScrollOffset = -(h - height);
                }

                adjusted = true;
            } else if(relY1 < 0) {
                newScrollOffset = 0;
                adjusted = true;
            }
            if(adjusted) {
                // Example with view height 100, entry 150 to 180 and scroll 0: newScrollOffset is
                // -70, so scrollOffset is 80. With scrollStep 30, 80 is rounded up to 90, and the
                // entry shows at 60 to 90.
                scrollOffset = offsets[cursor] + newScrollOffset;
                if(scrollOffset % scrollStep != 0) {
                    scrollOffset += scrollStep - (scrollOffset % scrollStep);
                }
            }
            canScrollUp = scrollOffset > 0;
            canScrollDown = scrollOffset + h < totalHeight;
        }
        updateArrows();
    }

    public final void paintArrows(Graphics g) {
        if(canScrollDown) {
            renderer.paintUpTo(g, downArrowId);
        }
        if(canScrollUp) {
            renderer.paintUpTo(g, upArrowId);
        }
    }

    public final void updateArrows() {
        if(renderer != null) {
            if(downArrowId != -1) {
                // An arrow is hidden when its direction cannot scroll.
                renderer.setHidden(downArrowId, !canScrollDown);
            }
            if(upArrowId != -1) {
                renderer.setHidden(upArrowId, !canScrollUp);
            }
        }
    }

    public final void scrollUp() {
        if(type == 1) {
            cursor = advance(cursor, -1, wrap);
            adjustScroll(wrap);
        } else {
            // Text scrolling stops at the top rather than wrapping.
            scrollOffset -= scrollStep;
            if(scrollOffset < 0) {
                scrollOffset = 0;
            }

            updateScrollFlags();
        }
    }

    public final void scrollDown() {
        if(type == 1) {
            cursor = advance(cursor, 1, wrap);
            adjustScroll(wrap);
        } else {
            // Text that fits the viewport does not scroll.
            if(totalHeight <= viewport[3]) {
                return;
            }
            scrollOffset += scrollStep;
            // Example: totalHeight 250, view 100, step 40: from 120 the next offset is 160, which
            // is clamped to 150 and then rounded up to 160.
            if(scrollOffset + viewport[3] > totalHeight) {
                scrollOffset = totalHeight - viewport[3];
                if(scrollOffset % scrollStep != 0) {
                    scrollOffset += scrollStep - (scrollOffset % scrollStep);
                }
            }
            if(scrollOffset < 0) {
                scrollOffset = 0;
            }
            updateScrollFlags();
        }
    }

    public final void selectId(int id) {
        int i;
        // An unknown id keeps the current cursor; a disabled cursor entry moves forward to the
        // next enabled one without wrapping.
        if((i = indexOfId(id)) != -1) {
            cursor = i;
        }
        if(cursor >= 0 && !isEnabled(cursor)) {
            cursor = advance(cursor, 1, false); 
        }
        adjustScroll(false);
    }

    public final boolean handleKey(int key) {
        // key is matched against Canvas game-action values. All four directions count as handled
        // even when left and right do nothing because the list is not grouped; other keys return
        // false so the caller can handle them.
        switch(key) {
        case Canvas.UP:
            scrollUp();
            return true;
        case Canvas.DOWN:
            scrollDown();
            return true;
        case Canvas.LEFT:
            if(grouped) {
                previousGroup();
            }
            return true;
        case Canvas.RIGHT:
            if(grouped) {
                nextGroup();
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Same flag rule as adjustScroll, for non-list types, which move by scrollOffset alone.
     */
    private final void updateScrollFlags() {
        if(viewport != null) {
            canScrollDown = scrollOffset + viewport[3] < totalHeight;
            canScrollUp = scrollOffset > 0;
        }
        updateArrows();
    }
}
