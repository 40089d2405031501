/*
 * Link entry: a URL to open, or a stage to show, plus per-language lines.
 */
package cs.game;

import unnamed.Stage;

public class GameMidletLink
{
    public String url = null;
    public Stage stage = null;
    public String[] lines = null;
}
