package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer with UTF-16 glyph support, aligned text drawing, and
 * automatic word wrapping. Loads a binary font descriptor and the
 * associated sprite sheet image.
 */
public final class BitmapFont {

	public byte charSpacing; //Spacing between character glyphs
	private byte ascent; //Font ascent in pixels
	private byte defaultAdvance; //Default space advance
	private byte descent; //Tallest glyph height in pixels
	private byte lineSpacing; //Vertical line advance
	private int measuredWidth = 0; //Width measured after wrapping
	private Image atlasImage = null; //Glyph sprite sheet
	private GlyphInfo[] latinGlyphs = new GlyphInfo[256]; //Direct-indexed array for ASCII and Latin-1
	private GlyphInfo[] unicodeGlyphs = null; //Binary-searched array for extended UTF-16
	private char[] unicodeChars = null; //Parallel character array for unicodeGlyphs
	private int lastCharIndex = -1; //Last valid index in unicodeChars

	/**
	 * Metadata for a single glyph within the font's sprite sheet.
	 * Stores atlas position and dimensions for blitting from the
	 * font image to the screen.
	 */
	public final class GlyphInfo {

		char atlasX; //X coordinate of glyph within sprite sheet
		char atlasY; //Y coordinate of glyph within sprite sheet
		byte width; //Glyph width in pixels
		byte height; //Glyph height in pixels
		byte offsetY; //Vertical offset from line top
	}

	/**
	 * Loads the font descriptor and sprite sheet from an input stream.
	 * The descriptor contains two sections: Latin/ASCII glyphs stored
	 * in a direct-indexed array, and Unicode glyphs sorted for binary
	 * search. The sprite sheet image data follows.
	 *
	 * @param s the input stream containing the font data
	 * @return true if the font loaded successfully, false on error
	 */
	public final boolean load(InputStream s) {
		int atlasRowWidth; //Current x position within the sprite sheet row
		int atlasYPos = atlasRowWidth = 0;

		byte rowHeight = 0;
		GlyphInfo glyphInfo = null;
		try {
			charSpacing = (byte) (s.read() & 0xFF);
			ascent      = (byte) (s.read() & 0xFF);
			defaultAdvance = (byte) (s.read() & 0xFF);
			this.lineSpacing   = ascent;
			descent     = 0;

			// Glyphs are placed on the sheet left to right in file order, and a new row starts
			// when width plus row position reaches this limit. For example, with a limit of 64, a
			// row at 60 and a 5-pixel glyph, 65 >= 64, so the glyph moves to a new row. The sprite
			// sheet must be laid out by the same rule or glyphs will blit from the wrong place.
			char maxAtlasWidth = BitmapFont.readShortChar(s);
			int latinCount = s.read() & 0xFF;
			while (latinCount-- > 0) {
				glyphInfo = new GlyphInfo();
				char codePoint = BitmapFont.readGlyphHeader(s, glyphInfo, true);

				// The code is one unsigned byte, so the index is always in range 0..255.
				latinGlyphs[codePoint] = glyphInfo;

				//Mirror uppercase/lowercase pairs so basic case lookup is free; a partner the file
				//defines itself keeps its own glyph
				if (codePoint >= 'A' && codePoint <= 'Z' && latinGlyphs['a' + (codePoint - 'A')] == null) {
					latinGlyphs['a' + (codePoint - 'A')] = glyphInfo;
				} else if (codePoint >= 'a' && codePoint <= 'z' && latinGlyphs['A' + (codePoint - 'a')] == null) {
					latinGlyphs['A' + (codePoint - 'a')] = glyphInfo;
				} else if (codePoint >= 192 && codePoint <= 222 && latinGlyphs[224 + (codePoint - 192)] == null) {
					latinGlyphs[224 + (codePoint - 192)] = glyphInfo;
				} else if (codePoint >= 224 && codePoint <= 254 && latinGlyphs[192 + (codePoint - 224)] == null) {
					latinGlyphs[192 + (codePoint - 224)] = glyphInfo;
				}

				//Wrap to next sprite sheet row when width exceeds limit
				if (glyphInfo.width + atlasRowWidth >= maxAtlasWidth) {
					atlasYPos += rowHeight;
					rowHeight = 0;
					atlasRowWidth = 0;
				}

				if (rowHeight < glyphInfo.height) {
					rowHeight = glyphInfo.height;
					// descent ends up as the tallest glyph height over both sections, not a true
					// descent.
					if (descent < rowHeight) {
						descent = rowHeight;
					}
				}
				glyphInfo.atlasX = (char) atlasRowWidth;
				glyphInfo.atlasY = (char) atlasYPos;
				atlasRowWidth += glyphInfo.width;
			}

			unicodeChars  = new char[BitmapFont.readShortChar(s)];
			unicodeGlyphs = new GlyphInfo[unicodeChars.length];
			lastCharIndex = unicodeChars.length - 1;

			for (int u = 0; u < unicodeChars.length; u++) {
				glyphInfo     = new GlyphInfo();
				unicodeChars[u] = BitmapFont.readGlyphHeader(s, glyphInfo, false);
				unicodeGlyphs[u] = glyphInfo;

				// Unicode glyphs continue on the same sheet rows after the Latin ones, so the
				// running position is shared.
				if (glyphInfo.width + atlasRowWidth >= maxAtlasWidth) {
					atlasYPos += rowHeight;
					rowHeight = 0;
					atlasRowWidth = 0;
				}

				if (rowHeight < glyphInfo.height) {
					rowHeight = glyphInfo.height;
					if (descent < rowHeight) {
						descent = rowHeight;
					}
				}
				glyphInfo.atlasX = (char) atlasRowWidth;
				glyphInfo.atlasY = (char) atlasYPos;
				atlasRowWidth += glyphInfo.width;
			}

			// lineSpacing = ascent + tallest glyph height. For example, an ascent of 10 and a
			// tallest height of 12 give 22.
			this.lineSpacing += descent;

			//Load the sprite sheet image
			byte[] buffer = new byte[BitmapFont.readShortChar(s)];
			new DataInputStream(s).readFully(buffer);
			s.close();
			atlasImage = Image.createImage(buffer, 0, buffer.length);

			//Map '^' to the copyright glyph and char 3 to the first Unicode-section glyph
			latinGlyphs['^']  = latinGlyphs['©'];
			// Needs at least one glyph in the Unicode section. With an empty section this throws,
			// and the catch makes load return false after the glyphs are already built.
			latinGlyphs[0x3]  = unicodeGlyphs[0];
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Draws a single character glyph at the specified screen coordinates.
	 * The glyph is only drawn if it lies within the caller's clip, which is
	 * restored afterwards.
	 *
	 * @param g the Graphics context to draw into
	 * @param c the character to draw
	 * @param x the screen x coordinate
	 * @param y the screen y coordinate
	 * @return the horizontal advance width of the drawn character
	 */
	public final byte drawChar(Graphics g, char c, int x, int y) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		byte advance = drawGlyph(g, c, x, y, clipX, clipY, clipX + clipW, clipY + clipH);
		g.setClip(clipX, clipY, clipW, clipH);
		return advance;
	}

	/**
	 * Core glyph rendering method. Looks up the glyph in either the
	 * Latin array (O(1)) or Unicode sorted array (O(log n) binary
	 * search), then blits the corresponding sprite sheet region.
	 *
	 * @param g the Graphics context
	 * @param c the character to draw
	 * @param x destination x coordinate
	 * @param y destination y coordinate
	 * @param clipLeft left clip boundary
	 * @param clipTop top clip boundary
	 * @param clipRight right clip boundary
	 * @param clipBottom bottom clip boundary
	 * @return the horizontal advance width
	 */
	private byte drawGlyph(Graphics g, char c, int x, int y,
	                       int clipLeft, int clipTop, int clipRight, int clipBottom) {
		GlyphInfo glyphInfo = null;
		int glyphIndex;

		//Latin/ASCII range uses direct array lookup for speed
		if (c < 256) {
			glyphInfo = latinGlyphs[c];
			if (glyphInfo == null) {
				return defaultAdvance;
			}

		//Extended Unicode uses binary search on the sorted character array
		} else if ((glyphIndex = binarySearch(unicodeChars, 0, lastCharIndex, c)) >= 0) {
			glyphInfo = unicodeGlyphs[glyphIndex];
		} else {
			return defaultAdvance;
		}

		// offsetY may be negative and moves the glyph above y.
		y += glyphInfo.offsetY;

		//Only draw if the glyph fits entirely within the clip rectangle
		if (x < clipLeft || y < clipTop
		                 || x + glyphInfo.width > clipRight
		                 || y + glyphInfo.height > clipBottom) {
			return glyphInfo.width;
		}

		// The clip limits drawing to the glyph's cell. The whole sheet is then drawn shifted so
		// that cell lands at (x, y). The clip stays changed afterwards.
		g.setClip(x, y, glyphInfo.width, glyphInfo.height);
		g.drawImage(atlasImage, x
		                      - glyphInfo.atlasX, y
		                      - glyphInfo.atlasY, Graphics.TOP | Graphics.LEFT);
		return glyphInfo.width;
	}

	/**
	 * Returns the horizontal advance width of a character without
	 * drawing it. Useful for layout calculations.
	 *
	 * @param c the character to measure
	 * @return advance width in pixels
	 */
	public final byte charAdvance(char c) {
		int glyphIndex;

		if (c < 256) {
			GlyphInfo glyphInfo;
			if ((glyphInfo = latinGlyphs[c]) != null) {
				return glyphInfo.width;
			}
			return defaultAdvance;
		}

		// Before load, lastCharIndex is -1, so the search ends at once without touching the null
		// array.
		if ((glyphIndex = binarySearch(unicodeChars, 0, lastCharIndex, c)) < 0) {
			return defaultAdvance;
		}

		return unicodeGlyphs[glyphIndex].width;
	}

	/**
	 * Reads a single byte from the stream and returns it as a char.
	 *
	 * @param s the input stream
	 * @return the byte value as a char (0-255)
	 * @throws IOException if the stream read fails
	 */
	public static final char readByteChar(InputStream s) throws IOException {
		// At end of stream read() returns -1, which masks to 255 rather than throwing.
		return (char) ((s.read() & 0xFF) << 0);
	}

	/**
	 * Reads a 16-bit unsigned value from the stream in little-endian
	 * byte order as a char.
	 *
	 * @param s the input stream
	 * @return the 16-bit value as a char
	 * @throws IOException if the stream read fails
	 */
	public static final char readShortChar(InputStream s) throws IOException {
			// Little-endian: bytes 0x34, 0x12 give 0x1234. At end of stream each byte reads as
			// 0xFF, so no exception is raised.
			return (char) ((s.read() & 0xFF) | ((s.read() & 0xFF) << 8));
	}

	/**
	 * Reads a glyph header from the font data stream. The header
	 * contains the character code (8 or 16 bits) followed by a packed
	 * 16-bit field encoding width, height, and vertical offset.
	 *
	 * @param s the input stream
	 * @param g the GlyphInfo object to populate
	 * @param shortCharCode true to read an 8-bit character code,
	 *                      false for a 16-bit character code
	 * @return the Unicode character code read from the header
	 * @throws IOException if the stream read fails
	 */
	private static final char readGlyphHeader(InputStream s, GlyphInfo g, boolean shortCharCode)
	                                            throws IOException {
		char code = shortCharCode ? BitmapFont.readByteChar(s) : BitmapFont.readShortChar(s);
		char packed  = BitmapFont.readShortChar(s);

		//Unpack: bits 11-15 = width, bits 6-10 = height,
		//bits 1-5 = vertical offset magnitude, bit 0 = sign
		g.width   = (byte) ((packed & 0xF800) >> 11);
		g.height  = (byte) ((packed & 1984) >> 6);
		g.offsetY = (byte) (((packed & 62) >> 1) * ((packed & 1) == 1 ? -1 : 1));

		return code;
	}

	/**
	 * Binary search for a character in a sorted char array.
	 *
	 * @param a the sorted array to search
	 * @param start first index to consider
	 * @param limit last index to consider
	 * @param key the character to find
	 * @return the index of the key if found, or (-(insertion point) - 1) if not
	 */
	private static final int binarySearch(char[] a, int start, int limit, char key) {
		// limit is inclusive and a must be sorted ascending, so the Unicode section must be stored
		// in ascending code order.
		while (start <= limit) {
			int mid = (start + limit) >>> 1;
			char midVal = a[mid];

			if (midVal < key) {
				start = mid + 1;
			} else if (midVal > key) {
				limit = mid - 1;
			} else {
				return mid;
			}
		}

		// A negative result means not found. Callers only test the sign.
		return -(start + 1);
	}

	/**
	 * Returns the font ascent.
	 *
	 * @return ascent in pixels
	 */
	public final short getAscent() {
		return ascent;
	}

	/**
	 * Returns the height of the tallest glyph.
	 *
	 * @return descent in pixels
	 */
	public final short getDescent() {
		return descent;
	}

	/**
	 * Returns the line height (ascent + descent), the vertical distance
	 * between consecutive text lines.
	 *
	 * @return line height in pixels
	 */
	public final short getLineHeight() {
		return (short) (descent + ascent);
	}

	/**
	 * Calculates the total pixel width of a string (including inter-character
	 * spacing) without drawing. Newlines reset the running width.
	 *
	 * @param s the string to measure
	 * @return the widest line segment in pixels
	 */
	public final int stringWidth(String s) {
		int maxWidth      = 0;
		int currentWidth    = 0;

		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				if (currentWidth > maxWidth) {
					maxWidth = currentWidth;
				}
				currentWidth = 0;
				continue;
			}
			// charSpacing is added after every glyph, including the last, which the return subtracts
			// once.
			currentWidth += charAdvance(s.charAt(i)) + charSpacing;
		}

		if (currentWidth > maxWidth) {
			maxWidth = currentWidth;
		}
		// For an empty string this returns -charSpacing.
		return maxWidth - charSpacing;
	}

	/**
	 * Measures the width of the widest line after word-wrapping text
	 * to the given maximum column width.
	 *
	 * @param s the text to measure
	 * @param columns the maximum line width in pixels
	 * @return the width of the widest wrapped line
	 */
	public final int measureWrappedWidth(String s, int columns) {
		// measuredWidth is overwritten by every layoutText call, so it is read straight after this
		// one.
		layoutText(null, s, 0, 0, columns, ALIGN_LEFT, 10000, 0, Short.MAX_VALUE, true);
		return measuredWidth;
	}

	/**
	 * Measures the total height of the text after word-wrapping to
	 * the given maximum column width.
	 *
	 * @param s the text to measure
	 * @param columns the maximum line width in pixels
	 * @return the total height in pixels
	 */
	public final int measureWrappedHeight(String s, int columns) {
		return layoutText(null, s, 0, 0, columns, ALIGN_LEFT, 10000, 0, Short.MAX_VALUE, true);
	}

	/**
	 * Draws a string at the specified position using default width,
	 * left alignment, and full clip bounds.
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @return accumulated height of all drawn lines
	 */
	public final int drawString(Graphics g, String s, int x, int y) {
		return layoutText(g, s, x, y, 1024, ALIGN_LEFT, 10000, 0, Short.MAX_VALUE, false);
	}

	/**
	 * Draws a string with specified column width and default left
	 * alignment.
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @param columns maximum line width for word wrapping
	 * @return accumulated height of all drawn lines
	 */
	public final int drawString(Graphics g, String s, int x, int y, int columns) {
		return layoutText(g, s, x, y, columns, ALIGN_LEFT, 10000, 0, Short.MAX_VALUE, false);
	}

	/**
	 * Draws a string with specified column width and alignment mode.
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @param columns maximum line width for word wrapping
	 * @param alignment one of ALIGN_LEFT, ALIGN_CENTER, or ALIGN_RIGHT
	 * @return accumulated height of all drawn lines
	 */
	public final int drawString(Graphics g, String s, int x, int y, int columns, short alignment) {
		return layoutText(g, s, x, y, columns, alignment, 10000, 0, Short.MAX_VALUE, false);
	}

	/**
	 * Draws a string with specified column width and alignment mode, stopping at a maximum
	 * total height.
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @param columns maximum line width for word wrapping
	 * @param alignment one of ALIGN_LEFT, ALIGN_CENTER, or ALIGN_RIGHT
	 * @param maxHeight maximum total height
	 * @return accumulated height of all drawn lines
	 */
	public final int drawStringLines(Graphics g, String s, int x, int y, int columns, short alignment, int maxHeight) {
		return layoutText(g, s, x, y, columns, alignment, maxHeight, 0, Short.MAX_VALUE, false);
	}

	/**
	 * Draws an aligned string within a bounding box. Supports horizontal
	 * alignment (left/center/right), vertical alignment (top/middle/bottom),
	 * and optional word wrapping. The alignment parameter packs horizontal
	 * alignment in the low 2 bits (0=left, 2=center, 3=right), vertical
	 * alignment in bits 2-3 (0=top, 8=middle, 12=bottom), and a wrap flag
	 * in bit 4 (16).
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param x left edge of the bounding box
	 * @param y top edge of the bounding box
	 * @param width bounding box width
	 * @param height bounding box height
	 * @param alignment packed alignment + wrap flags
	 * @return accumulated height of all drawn lines
	 */
	public final int drawAligned(Graphics g, String s, int x, int y, int width, int height, byte alignment) {
		byte vertAlign;
		int wrapWidth    = width;
		// Unwrapped height is used when the wrap flag (16) is clear.
		int textHeight = measureWrappedHeight(s, Integer.MAX_VALUE);
		byte horzAlign = (byte) (alignment & 3);

		vertAlign = (byte) (alignment & 12);
		if ((alignment & 16) != 0) {
			textHeight = measureWrappedHeight(s, wrapWidth);
		} else {
			// Without wrapping, the alignment offsets below are computed from the text's own
			// width.
			wrapWidth = stringWidth(s);
		}
		byte textAlign = ALIGN_LEFT;

		// Packed codes differ from the layout codes: packed 2 is center and maps to ALIGN_CENTER
		// (3), packed 3 maps to ALIGN_RIGHT (2).
		switch (horzAlign) {
			case 2:
				textAlign = ALIGN_CENTER;
				x += (width - wrapWidth) / 2;
				break;
			case 3:
				textAlign = ALIGN_RIGHT;
				x += width - wrapWidth;
		}

		switch (vertAlign) {
			case 8:
				y += (height - textHeight) / 2;
				break;
			case 12:
				y += height - textHeight;
		}

		return drawString(g, s, x, y, wrapWidth, textAlign);
	}

	/**
	 * Draws a string vertically centered within a rectangle.
	 * The string is centered horizontally.
	 *
	 * @param g the Graphics context
	 * @param s the text to draw
	 * @param rect array of [x, y, width, height] describing the area
	 * @return accumulated height of all drawn lines
	 */
	public final int drawInRect(Graphics g, String s, short[] rect) {
		return drawString(g, s, rect[0], rect[1] + (rect[3]
		                            - measureWrappedHeight(s, rect[2])) / 2, rect[2], ALIGN_CENTER);
	}

	/** The shared text layout engine. Performs word-wrapping and line breaking
	 * based on maximum width, then either draws or measures the result.
	 * Newline characters force line breaks; leading spaces are trimmed.
	 *
	 * @param g the Graphics context (null for measurement-only)
	 * @param s the text to layout
	 * @param x starting x coordinate
	 * @param y starting y coordinate
	 * @param maxWidth maximum line width for wrapping
	 * @param alignment text alignment (ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT)
	 * @param maxHeight maximum total height (for clipping)
	 * @param skipLines number of initial lines to skip (scroll offset)
	 * @param maxChars maximum number of characters to draw
	 * @param measureOnly true to measure without drawing
	 * @return accumulated height of all drawn/measured lines
	 */
	public final int layoutText(Graphics g, String s, int x, int y,
	                            int maxWidth, short alignment, int maxHeight,
	                            int skipLines, int maxChars, boolean measureOnly) {
		int totalHeight = 0;
		int charIndex   = 0;
		int lineStart   = 0;
		int startX      = x;
		int lineWidth   = 0;
		int currentWidth = 0;
		int strLength   = s.length();
		int clipLeft = 0, clipTop = 0, clipRight = 0, clipBottom = 0;

		if (g == null) {
			measureOnly = true;
		} else {
			// drawGlyph draws a glyph only when its cell lies inside these bounds, edges included.
			clipLeft   = g.getClipX();
			clipTop    = g.getClipY();
			clipRight  = clipLeft + g.getClipWidth();
			clipBottom = clipTop + g.getClipHeight();
		}

		// Reserves room for the tallest glyph so the last line is not started past maxHeight.
		maxHeight -= descent;
		measuredWidth   = 0;

		while (charIndex < strLength && totalHeight <= maxHeight && maxChars != 0) {
			//Trim leading spaces on this line
			while (lineStart < charIndex && s.charAt(lineStart) == ' ') {
				lineStart++;
				// Trimmed spaces were counted in currentWidth on the previous pass, so their width
				// is removed here.
				currentWidth -= defaultAdvance;
			}

			//Skip a leading newline
			if (lineStart < charIndex && s.charAt(lineStart) == '\n') {
				lineStart++;
			}

			//If no progress was made, skip leading spaces for the next pass
			if (charIndex == lineStart) {
				while (charIndex < strLength && s.charAt(charIndex) == ' ') {
					charIndex++;
				}
				currentWidth = 0;
				lineStart    = charIndex;
			}

			int wrapPoint  = -1;

			while (charIndex < strLength && currentWidth < maxWidth) {
				char c = s.charAt(charIndex);

				if (c == ' ') {
					wrapPoint  = charIndex;
					lineWidth = currentWidth;

					// A space that would overflow ends the line at the space itself.
					if (currentWidth + defaultAdvance > maxWidth) {
						break;
					}
					currentWidth += defaultAdvance;
				} else {
					if (c == '\n') {
						wrapPoint  = charIndex++;
						lineWidth = currentWidth;
						break;
					}

					byte advance = charAdvance(c);
					if (currentWidth + advance > maxWidth) {
						break;
					}

					// Letters add charSpacing as gap, spaces do not.
					currentWidth += advance + charSpacing;
				}
				charIndex++;
			}

			//If no wrap point was found, break at current position
			if (wrapPoint == -1 || charIndex == strLength) {
				wrapPoint  = charIndex;
				lineWidth = currentWidth;
			}

			if (measuredWidth < lineWidth) {
				measuredWidth = lineWidth;
			}

			// Skipped lines are neither drawn nor counted in the returned height.
			if (skipLines > 0) {
				skipLines--;
			} else {
				if (!measureOnly) {
					//Calculate starting x based on alignment
					int drawX;
					switch (alignment) {
						case 2: //Right
							// Case 2 is ALIGN_RIGHT and case 3 is ALIGN_CENTER. These must match
							// the constants below.
							drawX = startX + (maxWidth - lineWidth);
							break;
						case 3: //Center
							// Example: maxWidth 100 and lineWidth 40 give (59 >> 1) = 29.
							drawX = startX + (maxWidth - lineWidth - 1 >> 1);
							break;
						default: //Left
							drawX = startX;
					}

					// maxChars counts characters drawn, across all lines. It only drops when
					// drawing, so measuring ignores it. When it reaches 0 the outer loop stops.
					while (lineStart < wrapPoint && maxChars != 0) {
						maxChars--;
						char c = s.charAt(lineStart++);
						drawX += (c == ' ') ? defaultAdvance : charSpacing + drawGlyph(g, c, drawX, y,
						        clipLeft, clipTop, clipRight, clipBottom);
					}

					y += lineSpacing;
				}
				totalHeight += lineSpacing;
			}

			// Keeps the width of text after the wrap point, such as the word that did not fit, so
			// it counts toward the next line.
			currentWidth -= lineWidth;
			lineStart       = wrapPoint;
		}

		if (!measureOnly) {
			// Restores the caller's clip, which drawGlyph changed.
			g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		}

		if (totalHeight != 0) {
			// Removes one ascent from the total. For example, 3 lines at spacing 22 with ascent 10
			// give 66 - 10 = 56.
			totalHeight -= ascent;
		}

		return totalHeight;
	}

	//Alignment constants

	/** Horizontal alignment: left-justify text. */
	public static final byte ALIGN_LEFT = 1;
	/** Horizontal alignment: right-justify text. */
	public static final byte ALIGN_RIGHT = 2;
	/** Horizontal alignment: center text horizontally. */
	public static final byte ALIGN_CENTER = 3;
}
