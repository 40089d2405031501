/*
 * Loads a resizable layout of elements from a stream and paints it with MIDP Graphics. read fills
 * per-element arrays of offsets, 12-bit scale factors, type bytes and two params. An element's
 * edges are its offsets plus its scales times the gap between the current and base frame size.
 * Type 7 elements embed another Frame fetched by id from GameMidlet, so all elements share one
 * depth-first index space where 0 is the frame itself. initBits, paint, getBounds, setHidden and
 * resizeTo all use that numbering, and initBits must follow read.
 */
package unnamed;

import cs.game.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Frame {
 public short baseWidth;
 public short baseHeight;
 private short count;
 public byte[] types;
 /**
  * Four values per element: the x1, y1, x2, y2 edges relative to the frame origin at base size.
  */
 public short[] bounds;
 /**
  * Four 12-bit fixed-point factors per element, one per edge, applied to the width or height
  * beyond base. Example: edge 10, scale 2048, frame 20 wider than base gives 10 + (2048*20 >> 12)
  * = 20.
  */
 public short[] scales;
 /**
  * Two values per element, read by getParam and setParam at index * 2 + paramIndex.
  */
 public short[] params;
 public int x;
 public int y;
 public int width;
 public int height;
 /**
  * Visibility bit per flat index, with a set bit meaning shown; null until initBits runs.
  */
 public byte[] bits;
 /**
  * Shared by every Frame; only resizeTo uses it, and it reads the results before the next
  * getBounds call.
  */
 private static short[] scratch = new short[4];

 public final void initBits() {
  // Example: a size of 6 needs one byte and 6 / 8 + 1 gives 1; a size of 8 gives 2, covering index
  // 7.
  bits = new byte[getSize() / 8 + 1];
  markBits(bits, 1);
 }

 /**
  * Sets the bit of each element whose type lacks flag 32, recursing into nested frames. A nested
  * frame's own number is the group's number, so its elements start at index + 1.
  */
 private void markBits(byte[] bs, int index) {
  for (int i = 0; i < count; i++) {
   if ((types[i] & 32) == 0) {
    setBit(bs, index, true);
   }
   switch (types[i] & 15) {
    case 7 -> GameMidlet.getPanel(getParam(i, (byte) 0)).markBits(bs, index + 1);
   }
   index += getSpan(i);
  }
 }

 /**
  * Must run before initBits, getSize or any painting, since those walk types, bounds and params.
  * The param count read depends on the type's low four bits; other type values read none.
  */
 public final void read(DataInputStream din) throws IOException {
  baseWidth = din.readShort();
  baseHeight = din.readShort();
  width = baseWidth;
  height = baseHeight;
  count = din.readShort();
  types = new byte[count];
  bounds = new short[count * 4];
  params = new short[count * 2];
  scales = new short[count * 4];
  for (int i = 0; i < count; i++) {
   int offset = i * 4;
   for (int j = 0; j < 4; j++) {
    bounds[offset + j] = din.readShort();
   }
   for (int j = 0; j < 4; j++) {
    scales[offset + j] = din.readShort();
   }
   types[i] = din.readByte();
   switch (types[i] & 15) {
    case 0 -> setParam(i, (byte) 0, din.readShort());
    case 1 -> {
     setParam(i, (byte) 0, din.readShort());
     setParam(i, (byte) 1, din.readShort());
    }
    case 3, 4, 5, 2 -> setParam(i, (byte) 0, din.readByte());
    case 7 -> setParam(i, (byte) 0, din.readByte());
    case 8 -> {
     // first param packs a high byte and a low byte, second param is a short
     byte high = din.readByte();
     short second = din.readShort();
     setParam(i, (byte) 0, (high << 8) | din.readByte());
     setParam(i, (byte) 1, second);
    }
   }
  }
 }

 /**
  * Measures element index at frame sizes 100 and 1000, then picks the frame size whose element
  * size would be the requested one. -1 keeps the current size. The result is never below the base
  * size.
  */
 public final void resizeTo(int index, int width, int height) {
  int origWidth = this.width;
  int origHeight = this.height;
  short[] b = scratch;
  this.width = 100;
  this.height = 100;
  // Only the size entries of the bounds are used, so the frame's x and y do not affect the result.
  getBounds(index, b);
  short x1 = b[2];
  short y1 = b[3];
  this.width = 1000;
  this.height = 1000;
  getBounds(index, b);
  short x2 = b[2];
  short y2 = b[3];
  // interpolate linearly between the sizes measured at 100 and 1000 (12-bit fixed point)
  if (width != -1) {
   // Example: the element is 40 wide at 100 and 220 wide at 1000, so the slope is 180/900 = 0.2.
   // Requesting 60 gives 100 + 20 / 0.2 = 200.
   this.width = 100 + ((width - x1) << 12) / (((x2 - x1) << 12) / 900);
  } else {
   // Width -1 keeps the size from before the measuring calls, which overwrote this.width.
   this.width = origWidth;
  }
  if (height != -1) {
   // Same as the width branch. For index 0 the sizes are 100 and 1000 themselves, so the slope is
   // 4096 and the result equals the requested height.
   this.height = 100 + ((height - y1) << 12) / (((y2 - y1) << 12) / 900);
  } else {
   this.height = origHeight;
  }
  if (this.width < baseWidth) {
   this.width = baseWidth;
  }
  if (this.height < baseHeight) {
   this.height = baseHeight;
  }
 }

 /**
  * Clears b first, so if no element matches the index it holds zeros.
  */
 public final void getBounds(int index, short[] b) {
  b[0] = 0;
  b[1] = 0;
  b[2] = 0;
  b[3] = 0;
  fillBounds(index, x, y, width, height, b);
 }

 /**
  * Returns -1 when the element was found and written to b. Otherwise it returns how many numbers
  * this frame used up, so the caller can subtract them and go on. Example: a group whose child has
  * two leaves is number 1 and the next leaf is number 4. The child gets 3, uses all 3 and returns
  * 3, and the parent's index reaches 0 at that leaf.
  */
 private int fillBounds(int index, int x, int y, int w, int h, short[] b) {
  int startIndex = index;
  if (index == 0) {
   b[0] = (short) x;
   b[1] = (short) y;
   b[2] = (short) w;
   b[3] = (short) h;
   return -1;
  } else {
   index--;
   w -= baseWidth;
   h -= baseHeight;
   for (int i = 0; i < count; i++) {
    boolean isGroup = (types[i] & 15) == 7;
    // Groups always take the else branch, even when index is not 0, so their children are counted
    // inside the recursion.
    if (index != 0 && !isGroup) {
     index--;
    } else {
     int offset = i * 4;
     int x1 = x + bounds[offset + 0] + ((scales[offset + 0] * w) >> 12);
     int y1 = y + bounds[offset + 1] + ((scales[offset + 1] * h) >> 12);
     int x2 = x + bounds[offset + 2] + ((scales[offset + 2] * w) >> 12);
     int y2 = y + bounds[offset + 3] + ((scales[offset + 3] * h) >> 12);
     int ww = x2 - x1;
     int hh = y2 - y1;
     if (!isGroup) {
      b[0] = (short) x1;
      b[1] = (short) y1;
      b[2] = (short) ww;
      b[3] = (short) hh;
      return -1;
     } else {
      Frame child = GameMidlet.getPanel(getParam(i, (byte) 0));
      int n = child.fillBounds(index, x1, y1, ww, hh, b);
      index -= n;
      if (n == -1) {
       return -1;
      }
     }
    }
   }
   return startIndex - index;
  }
 }

 public final void setBounds(int x, int y, int w, int h) {
  this.x = x;
  this.y = y;
  width = w;
  height = h;
 }

 public final void paint(Graphics graphics) {
  drawFrame(graphics, x, y, width, height);
 }

 public final void paintAt(Graphics graphics, int x, int y) {
  drawFrame(graphics, x, y, width, height);
 }

 public final void drawFrame(Graphics graphics, int x, int y, int w, int h) {
  paintElements(graphics, x, y, w, h, bits, 1, -1);
 }

 public final void paintUpTo(Graphics graphics, int index) {
  paintElements(graphics, x, y, width, height, null, 1, index);
 }

 /**
  * index is the flat number of this frame's first element. With bits null, only the element
  * numbered lastIndex is painted, along with the groups its search passes through.
  */
 private void paintElements(Graphics graphics, int x, int y, int w, int h, byte[] bits, int index, int lastIndex) {
  int dw = w - baseWidth;
  int dh = h - baseHeight;
  for (int i = 0; i < count; i++) {
   int startIndex = index;
   index += getSpan(i);
   boolean hidden = false;
   boolean drillDown = false;
   if (bits == null) {
    hidden = true;
    if ((types[i] & 15) == 7) {
     // A group whose own number is lastIndex is painted whole from its own bits, and this method
     // returns after it.
     if (startIndex == lastIndex) {
      hidden = false;
      drillDown = true;
     } else if (lastIndex > startIndex && lastIndex <= index) {
      hidden = false;
     }
    } else {
     if (startIndex == lastIndex) {
      hidden = false;
     }
    }
   } else {
    // In bit mode, a set bit means the element is shown, as markBits and setHidden set it.
    hidden = !isBitSet(bits, startIndex);
   }
   if (!hidden) {
    int offset = i * 4;
    int x1 = x + bounds[offset + 0] + ((scales[offset + 0] * dw) >> 12);
    int y1 = y + bounds[offset + 1] + ((scales[offset + 1] * dh) >> 12);
    int x2 = x + bounds[offset + 2] + ((scales[offset + 2] * dw) >> 12);
    int y2 = y + bounds[offset + 3] + ((scales[offset + 3] * dh) >> 12);
    int ww = x2 - x1;
    int hh = y2 - y1;
    boolean flipHorizontal = (types[i] & 256) != 0;
    boolean flipVertical = (types[i] & 128) != 0;
    switch (types[i] & 15) {
     case 1 -> {
      try {
       SpriteSet sprite = GameMidlet.getSprite(getParam(i, (byte) 0));
       short frameIndex;
       // Negative frame indexes choose drawSpriteAlt, stored as -frameIndex - 1: -1 gives 0, -3
       // gives 2.
       if ((frameIndex = getParam(i, (byte) 1)) > -1) {
        if (sprite != null) {
         SpriteRenderer.drawSprite(graphics, sprite, frameIndex, x1, y1, ww, hh, !flipHorizontal, !flipVertical);
        }
       } else {
        if (sprite != null) {
         frameIndex = (short) (-frameIndex - 1);
         SpriteRenderer.drawSpriteAlt(graphics, sprite, frameIndex, x1, y1, ww, hh, !flipHorizontal, !flipVertical, true);
        }
       }
      } catch (Exception exe) {
      }
     }
     case 2, 3, 4 -> {
      applyColor(i, graphics);
      graphics.fillRect(x1, y1, ww, hh);
     }
     case 5 -> {
      applyColor(i, graphics);
      // Graphics.drawRect covers width + 1 pixels, so the minus one keeps the outline within ww by
      // hh.
      graphics.drawRect(x1, y1, ww - 1, hh - 1);
     }
     case 8 -> {
      short packed;
      // High byte is the font index, low byte the alignment, packed as in read().
      byte fontIndex = (byte) ((packed = getParam(i, (byte) 0)) >> 8);
      byte alignment = (byte) (packed & 255);
      short id = getParam(i, (byte) 1);
      GameMidlet.getFont(fontIndex).drawAligned(graphics, GameMidlet.getString(id), x1, y1, ww, hh, alignment);
     }
     case 7 -> {
      Frame child = GameMidlet.getPanel(getParam(i, (byte) 0));
      int _startIndex = startIndex;
      byte[] _bits = bits;
      // Switches to the child's own bits and numbering, whose elements start at 1.
      if (drillDown) {
       _bits = child.bits;
       _startIndex = 0;
      }
      boolean clipped = (types[i] & 64) != 0;
      if (clipped) {
       // tile the child frame over the element's area
       graphics.setClip(x1, y1, ww, hh);
       boolean stepRight = !flipVertical;
       boolean stepDown = !flipHorizontal;
       int cellWidth = child.baseWidth;
       int cellheight = child.baseHeight;
       int dcx = stepRight ? cellWidth : -cellWidth;
       int dcy = stepDown ? cellheight : -cellheight;
       int sx = stepRight ? x1 : x1 + ww - cellWidth;
       int sy = stepDown ? y1 : y1 + hh - cellheight;
       // Example: ww 50 with cells 20 wide gives columns at x1, x1 + 20 and x1 + 40, and the clip
       // cuts the last one.
       for (int cx = sx, remainingWidth = ww; remainingWidth > 0; cx += dcx, remainingWidth -= cellWidth) {
        for (int cy = sy, remainingHeight = hh; remainingHeight > 0; cy += dcy, remainingHeight -= cellheight) {
         child.paintElements(graphics, cx, cy, cellWidth, cellheight, _bits, _startIndex + 1, lastIndex);
        }
       }
       // Resets the clip to the whole screen rather than to whatever clip was set before.
       graphics.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
      } else {
       child.paintElements(graphics, x1, y1, ww, hh, _bits, _startIndex + 1, lastIndex);
      }
      if (drillDown) {
       return;
      }
     }
    }
   }
  }
 }

 /**
  * Indexes use the flat numbering; initBits must have run. Hiding a group hides its whole subtree
  * when painting.
  */
 public final void setHidden(int index, boolean hidden) {
  setBit(bits, index, !hidden);
 }

 /**
  * The 1 counts the frame itself. Example: a leaf plus a group whose child has two leaves gives 1
  * + 1 + 3 = 5.
  */
 public final int getSize() {
  int n = 1;
  for (int i = 0; i < count; i++) {
   n += getSpan(i);
  }
  return n;
 }

 public final void setParam(int index, byte paramIndex, int value) {
  params[index * 2 + paramIndex] = (short) value;
 }

 private short getParam(int index, byte paramIndex) {
  return params[index * 2 + paramIndex];
 }

 private void applyColor(int index, Graphics graphics) {
  graphics.setColor(GameMidlet.getConstant(getParam(index, (byte) 0)));
 }

 private static final boolean isBitSet(byte[] bits, int index) {
  return ((bits[index / 8] >> (index % 8)) & 1) == 1;
 }

 private static final void setBit(byte[] bits, int index, boolean yes) {
  int i = index / 8;
  int j = index % 8;
  if (yes) {
   bits[i] |= (1 << j);
  } else {
   bits[i] &= ~(1 << j);
  }
 }

 /**
  * A group takes as many numbers as the nested frame's getSize, which counts the group itself as
  * that frame's index 0.
  */
 private final int getSpan(int index) {
  if ((types[index] & 15) == 7) {
   return GameMidlet.getPanel(getParam(index, (byte) 0)).getSize();
  }
  return 1;
 }
}
