package unnamed;

import cs.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a SpriteSet frame into a panel element's box. The two side flags anchor the frame at the
 * box's left and top edges when true, at its right and bottom edges when false.
 */
final class SpriteRenderer {

 public static void drawSprite(Graphics g, SpriteSet sprite, int frame, int x, int y, int w, int h, boolean left, boolean top) {
  int flags = 0;
  if (!left) {
   x += w - 1;
   flags |= 32;
  }
  if (!top) {
   y += h;
   flags |= 64;
  }
  sprite.drawSequence(g, frame, x, y, flags);
 }

 /**
  * Draws the frame centred in the box, optionally clipped to it; the clip is then reset to the
  * full screen.
  */
 public static void drawSpriteAlt(Graphics g, SpriteSet sprite, int frame, int x, int y, int w, int h, boolean left, boolean top, boolean clip) {
  if (clip) {
   g.setClip(x, y, w, h);
  }
  sprite.drawSequence(g, frame, x + w / 2, y + h / 2, 8 | 16);
  if (clip) {
   g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
  }
 }
}
