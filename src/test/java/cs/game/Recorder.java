/*
 * Stands in for the screen when tests call paint, keeping what was drawn for checks: the x of each
 * image, one per bitmap-font glyph, and the text of each string. Every other drawing call does
 * nothing. The clip is tracked so that painting code that reads or narrows it gets consistent
 * values.
 */
package cs.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that draws nothing but keeps the clip, the x of every image drawn (a bitmap font
 * draws one image per glyph) and the text of every system-font string.
 */
final class Recorder extends Graphics {

   final Vector images = new Vector();
   /**
    * Strings are joined with no separator, so g.text reads as one line of everything drawn.
    */
   String text = "";
   private int clipX;
   private int clipY;
   /**
    * The clip starts as 1000 by 1000 from the origin.
    */
   private int clipW = 1000;
   private int clipH = 1000;

   public void drawImage(Image image, int x, int y, int anchor) {
      images.addElement(new Integer(x));
   }

   public void drawString(String s, int x, int y, int anchor) {
      text += s;
   }

   public void setClip(int x, int y, int w, int h) {
      clipX = x;
      clipY = y;
      clipW = w;
      clipH = h;
   }

   public void clipRect(int x, int y, int w, int h) {
      // Intersects the new rectangle with the current clip: from (0,0,1000,1000),
      // clipRect(10,20,30,40) leaves (10,20,30,40).
      int right = Math.min(clipX + clipW, x + w);
      int bottom = Math.min(clipY + clipH, y + h);
      setClip(Math.max(clipX, x), Math.max(clipY, y), right - Math.max(clipX, x), bottom - Math.max(clipY, y));
   }

   public int getClipX() {
      return clipX;
   }

   public int getClipY() {
      return clipY;
   }

   public int getClipWidth() {
      return clipW;
   }

   public int getClipHeight() {
      return clipH;
   }

   public void setColor(int rgb) {
   }

   public void fillRect(int x, int y, int w, int h) {
   }

   public void drawRect(int x, int y, int w, int h) {
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
   }

   public void fillArc(int x, int y, int w, int h, int start, int arc) {
   }

   public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
   }

   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
   }

   /**
    * Returns the platform's default font, so code that measures text gets real sizes.
    */
   public Font getFont() {
      return Font.getDefaultFont();
   }
}
