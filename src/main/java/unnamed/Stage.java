/*
 * Dialog page: icon resource path, optional URL and one text line per language.
 */
package unnamed;

public class Stage
{
    public String imagePath = null;
    public String url = null;
    public String[] textLines = null;
}
