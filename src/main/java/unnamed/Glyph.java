package unnamed;

/**
 * Metrics of one glyph and its top-left corner in the font's sheet image.
 */
final class Glyph
{
    /* Location of character in sheet */

    public char sheetX;
    public char sheetY;

    /* Glyph metrics */

    /** how many pixels wide the glyph is */
    public byte width;
    public byte height;
    public byte yOffset;
}
