/*
 * Walks a fresh program through its first run on one emulator session: splash screens, the
 * language screen, the intro stages, the sound prompt, the main menu and the screens it opens. The
 * tests run in name order and each starts where the one before stopped, so none can run alone;
 * job15 switches to English, and the later tests rely on that. What is drawn is checked by
 * painting into a Recorder and counting its images, which the tests equate with label lengths, one
 * per glyph. The last test ends the program.
 */
package cs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import unnamed.ChoiceList;
import unnamed.DialogFlow;

/**
 * A first run, German chosen first, through the menus; opening the link at the end closes the
 * program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

   @BeforeClass
   public static void start() throws Exception {
      // Unlike the other classes, this one starts the emulator without naming a record store.
      Emulator.start();
   }

   @Test
   public void job01SplashesWhileLoadingThenTheLanguageScreen() throws Exception {
      // loading has run to its end behind the first splash
      assertEquals(4, Emulator.state());
      // The first splash is told from the second only by the top-left pixel of bgImage.
      assertEquals(0xE39C34, colour());
      Emulator.waitFor(() -> Emulator.state() == 7 && colour() == 0x6B8E23, 5000);
      long second = System.currentTimeMillis();
      // The second splash may not come before 2500 ms have passed since the start.
      assertTrue(second - Emulator.startedAt >= 2500);
      Emulator.waitFor(() -> Emulator.state() == -3, 5000);
      long shown = System.currentTimeMillis() - second;
      // The bounds give the 2300 to 4500 ms window some room for timing jitter.
      assertTrue("second splash " + shown, shown > 2300 && shown < 4500);
      assertEquals(25, Emulator.screen());
   }

   private static int colour() throws Exception {
      int[] pixel = new int[1];
      ((Image)Emulator.get("bgImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
      // getRGB returns ARGB, so the mask drops alpha to compare with 0xRRGGBB constants.
      return pixel[0] & 0xFFFFFF;
   }

   @Test
   public void job02LanguageLoadsItsStringsThenTheIntro() throws Exception {
      Emulator.waitScreen(25);
      Emulator.press(Emulator.DOWN);
      // One DOWN from the first entry selects the German entry, id 7.
      assertEquals(7, Emulator.top().getSelectedId());
      Emulator.press(Emulator.SELECT);
      Emulator.waitState(-6);
      // String 100 coming back in German shows that the language's string table has been loaded.
      assertEquals("Neues Spiel", GameMidlet.getString(100));
      assertEquals(1, DialogFlow.languageIndex);
   }

   @Test
   public void job03IntroShowsItsStagesThenTheSoundPrompt() throws Exception {
      // stage 0: its image, its German line and >>; no OK without a link, so OK does nothing
      assertEquals(1 + "Willkommen!".length() + 2, rendered());
      Emulator.press(Emulator.SELECT);
      assertSame(DialogFlow.stages[0], DialogFlow.currentStage);
      Emulator.press(Emulator.BACK);
      long shown = System.currentTimeMillis();
      // stage 1 has a link, so OK shows beside >>; it is timed and hands over to the prompt
      assertSame(DialogFlow.stages[1], DialogFlow.currentStage);
      // The count is 1 image plus 16 glyphs plus 2 for >> plus 2 for OK, which makes 21; stage 0
      // had 1 + 11 + 2 = 14.
      assertEquals(1 + "MehrSpieleonline".length() + 2 + 2, rendered());
      Emulator.waitFor(() -> Emulator.state() == -3, 6000);
      shown = System.currentTimeMillis() - shown;
      assertTrue("timed stage " + shown, shown > 2500 && shown < 4500);
      assertEquals(17, Emulator.screen());
   }

   /**
    * Draws the current intro stage into a Recorder on the display thread and returns how many
    * images it drew.
    */
   private static int rendered() throws Exception {
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> DialogFlow.render(g));
      return g.images.size();
   }

   @Test
   public void job04SoundOnGoesToTheMenuWithItsTheme() throws Exception {
      Emulator.waitScreen(17);
      assertEquals("Ton?", Emulator.top().text);
      assertEquals(42, Emulator.top().getSelectedId());
      // The prompt opens on entry 42, and UP moves to the entry that turns sound on.
      Emulator.press(Emulator.UP);
      // the click for sound on, then the menu theme (dropped if it comes within 50 ms)
      assertTrue(Emulator.sounds(() -> {
         // The assertion asks for at least one sound, because the theme can be dropped when it
         // comes within 50 ms of the click.
         Emulator.press(Emulator.SELECT);
         Emulator.waitScreen(9);
      }) >= 1);
      assertEquals(Boolean.TRUE, Emulator.get("soundOn"));
      assertEquals(Boolean.TRUE, Emulator.get("menuThemePlayed"));
   }

   @Test
   public void job05MainMenuMovesSelectsAndGoesBack() throws Exception {
      ChoiceList menu = Emulator.top();
      // Entry 2 is disabled because a first run has no saved game to continue.
      assertFalse(enabled(menu, 2));
      assertEquals(1, menu.getSelectedId());
      Emulator.press(Emulator.DOWN);
      assertEquals(10, menu.getSelectedId());
      // The list wraps: from 10, one UP gives 1 and a second UP gives 3, the last entry.
      Emulator.press(Emulator.UP);
      Emulator.press(Emulator.UP);
      assertEquals(3, menu.getSelectedId());
      // BACK on the main menu keeps screen 9.
      Emulator.press(Emulator.BACK);
      assertEquals(9, Emulator.screen());
      Emulator.choose(10);
      assertEquals(10, Emulator.screen());
      assertEquals("Optionen", Emulator.top().text);
      assertTrue(enabled(Emulator.top(), 18));
      // With sound on, the sound-on entry 19 is disabled and the sound-off entry 18 is enabled.
      assertFalse(enabled(Emulator.top(), 19));
      // the right corner label 54 comes in from the edge between 400 and 600 ms
      assertEquals(0, rightLabel(100).size());
      // At 500 ms the label is still sliding in, so its x lies right of its resting place; at 600
      // ms it rests at 128 - 20 = 108.
      int x = ((Integer)rightLabel(500).elementAt(0)).intValue();
      assertEquals(128 - 20, ((Integer)rightLabel(600).elementAt(0)).intValue());
      assertTrue(x > 128 - 20);
      Emulator.press(Emulator.BACK);
      assertEquals(9, Emulator.screen());
   }

   /**
    * Maps an entry id to its index, then reads that index's flag; RestartTest uses it as well.
    */
   static boolean enabled(ChoiceList list, int id) {
      return list.enabled[list.indexOfId(id)];
   }

   /**
    * Forces the overlay timer to the given time and draws the overlay once; the first recorded
    * element is read as the label's x.
    */
   private static Vector rightLabel(final int time) throws Exception {
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> {
         Emulator.set(GameMidlet.class, "screenTimer", new Integer(time));
         GameMidlet.instance.drawOverlay(g, false, GameMidlet.rightLabel, GameMidlet.prevRightLabel);
      });
      return g.images;
   }

   @Test
   public void job12HighScoresOpenAndGoBack() throws Exception {
      // Entry 14 opens the high-score table, which runs as state 5 and shows the right label 54.
      Emulator.choose(14);
      Emulator.waitState(5);
      assertEquals(54, GameMidlet.rightLabel);
      // all ten rows fit, so the table does not scroll, and select does nothing
      Emulator.press(Emulator.DOWN);
      // A DOWN leaves scrollPos at 0 because the table has nothing to scroll.
      assertEquals(new Integer(0), Emulator.get("scrollPos"));
      Emulator.press(Emulator.SELECT);
      assertEquals(5, Emulator.state());
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(9);
   }

   @Test
   public void job14DifficultyShowsAndSavesTheChoice() throws Exception {
      Emulator.choose(10);
      Emulator.choose(20);
      assertEquals("Schwierigkeit: Normal", Emulator.top().caption);
      // Choosing 28 opens screen 12 with the new caption and writes 2 as the first byte of the
      // saved game.
      Emulator.choose(28);
      assertEquals(12, Emulator.screen());
      assertEquals("Schwierigkeit: Schwer", Emulator.top().caption);
      assertEquals(2, Emulator.savedGame().readByte());
      Emulator.press(Emulator.BACK);
      assertEquals(10, Emulator.screen());
   }

   @Test
   public void job15OptionsSoundLanguageAndResets() throws Exception {
      // Turning sound off also moves the selection onto the entry that turns it back on.
      Emulator.choose(18);
      assertEquals(Boolean.FALSE, Emulator.get("soundOn"));
      assertEquals(19, Emulator.top().getSelectedId());
      Emulator.choose(21);
      // Choosing 24 switches to English, so even screen 9, which is not shown, gets its new labels
      // at once.
      Emulator.choose(24);
      assertEquals(10, Emulator.screen());
      assertEquals("Options", Emulator.top().text);
      assertEquals("New game", ((ChoiceList[])Emulator.get("screens"))[9].labels[0]);
      BattleScreen.unlockedFlags[0] = true;
      Emulator.choose(22);
      // Choosing 37 clears the flag set just above and saves a false after the first two bytes of
      // the saved game.
      Emulator.choose(37);
      assertFalse(BattleScreen.unlockedFlags[0]);
      DataInputStream saved = Emulator.savedGame();
      saved.skipBytes(2);
      assertFalse(saved.readBoolean());
      ((int[])Emulator.get("highScores"))[0] = 500;
      Emulator.choose(23);
      // Choosing 39 zeroes the table, and the record then holds "-" and 0 after its first two
      // bytes.
      Emulator.choose(39);
      assertEquals(10, Emulator.screen());
      assertEquals(0, ((int[])Emulator.get("highScores"))[0]);
      saved = Emulator.saved();
      saved.skipBytes(2);
      assertEquals("-", saved.readUTF());
      assertEquals(0, saved.readInt());
   }

   @Test
   public void job16HelpPagesAndAboutWithTheVersion() throws Exception {
      Emulator.press(Emulator.BACK);
      // Entry 15 opens help on screen 1; the list fetched here is the same one used for each page,
      // since its labels change with the page.
      Emulator.choose(15);
      ChoiceList page = Emulator.top();
      assertEquals(1, Emulator.screen());
      assertTrue(page.labels[0].startsWith("CONTROLS"));
      Emulator.press(Emulator.DOWN);
      // DOWN scrolls within a page; SELECT turns to the next page, and SELECT on the third page
      // returns to the menu.
      assertTrue(page.scrollOffset > 0);
      Emulator.press(Emulator.SELECT);
      assertEquals(2, Emulator.screen());
      assertTrue(page.labels[0].startsWith("CUSTOMERS"));
      Emulator.press(Emulator.SELECT);
      assertTrue(page.labels[0].startsWith("GOALS"));
      Emulator.press(Emulator.SELECT);
      assertEquals(9, Emulator.screen());
      Emulator.choose(16);
      assertEquals(0, Emulator.screen());
      // The text must not start with the version line, so its index has to be above 0.
      assertTrue(Emulator.top().labels[0].indexOf("Version 1.0.0\n") > 0);
      Emulator.press(Emulator.BACK);
      assertEquals(9, Emulator.screen());
   }

   @Test
   public void job18MoreGamesLinksThenTheUrlClosesTheProgram() throws Exception {
      ChoiceList menu = Emulator.top();
      assertEquals("More games", menu.labels[menu.indexOfId(11)]);
      assertEquals("Visit us", menu.labels[menu.indexOfId(13)]);
      // item 11 blinks: its glyphs are left out on 7 of every 15 frames (once the bar has closed)
      Emulator.waitFor(() -> GameMidlet.barValue == 0, 3000);
      // On frame 14 the blinking item's glyphs are left out and on frame 21 they are drawn, so the
      // counts differ by the 9 glyphs of "Moregames".
      assertEquals("Moregames".length(), menuImages(21) - menuImages(14));
      Emulator.choose(11);
      assertEquals(20, Emulator.screen());
      Emulator.press(Emulator.BACK);
      assertEquals(9, Emulator.screen());
      // Entry 12 replays the intro from stage 0, and BACK returns to the menu.
      Emulator.choose(12);
      Emulator.waitState(-6);
      assertSame(DialogFlow.stages[0], DialogFlow.currentStage);
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(9);
      Emulator.choose(13);
      Emulator.waitState(-6);
      Emulator.press(Emulator.SELECT);
      assertEquals(20, Emulator.screen());
      final Vector messages = new Vector();
      // Opening the link shows up as an emulator message, and its text is collected here.
      Message.addListener((level, title, text, error) -> messages.addElement(text));
      // The store is deleted first, so the non-null save at the end shows the exit wrote it again.
      Emulator.call(GameMidlet.class, "deleteRecords", "cm2.sav");
      Emulator.choose(8);
      Emulator.waitFor(() -> ((Boolean)Emulator.get("destroyed")).booleanValue() && messages.size() > 0, 5000);
      assertTrue(messages.elementAt(0).toString().endsWith(" URL: http://localhost/"));
      assertNotNull(Emulator.save());
   }

   /**
    * Sets the frame counter and paints the whole screen once; the result depends on the frame
    * chosen.
    */
   private static int menuImages(final int frame) throws Exception {
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> {
         Emulator.set(GameMidlet.class, "frameCounter", new Integer(frame));
         GameMidlet.instance.paint(g);
      });
      return g.images.size();
   }
}
