/*
 * Drives one standard game through the emulator, from the main menu to the program's close. The
 * tests run in name order and share the single program started once in start(), so each test
 * begins on the screen and state the previous one left. The game fields are read and written by
 * name through game and setGame, and most changes to a live screen go through Emulator.onDisplay.
 * job22 ends the program, so it has to stay last in name order.
 */
package cs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChoiceList;

/**
 * A standard game from the main menu: playing, the in-game menu, a level won, game over and the
 * new high score, the modes; the fatal error at the end closes the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.toMenu();
   }

   /**
    * BattleScreen's int fields come back boxed as Integer, hence the cast. GameRulesTest reads
    * fields through this method too.
    */
   static int game(String field) throws Exception {
      return ((Integer)Emulator.get(BattleScreen.class, field)).intValue();
   }

   /**
    * Makes the write inside Emulator.onDisplay, as the tests do with other changes to live game
    * state.
    */
   static void setGame(final String field, final int value) throws Exception {
      Emulator.onDisplay(() -> Emulator.set(BattleScreen.class, field, new Integer(value)));
   }

   /** Waits out the banner of a phase, which takes select after 600 ms, and selects. */
   static void dismissBanner() throws Exception {
      // The 50 ms over the 600 ms threshold leaves a margin before select is pressed; the wait
      // gives up after 3 s.
      Emulator.waitFor(() -> BattleScreen.elapsedTime > 650, 3000);
      Emulator.press(Emulator.SELECT);
   }

   @Test
   public void job06NewGameStartsTheStandardGame() throws Exception {
      // Nothing is saved before the first game.
      assertNull(Emulator.save());
      Emulator.choose(1);
      Emulator.waitState(-5);
      // Mode 7 is the level-start banner, which dismissBanner leaves for mode 0, playing.
      assertEquals(7, BattleScreen.gameMode);
      assertEquals(0, game("level"));
      assertFalse(BattleScreen.isGameOver);
      // For a new game, the boolean after the first eight bytes of the saved game is false.
      DataInputStream saved = Emulator.savedGame();
      saved.skipBytes(8);
      assertFalse(saved.readBoolean());
   }

   @Test
   public void job07PlayBakeServeAndEarn() throws Exception {
      dismissBanner();
      assertEquals(0, BattleScreen.gameMode);
      // The baker starts at the oven, so fire starts baking. Oven state 2 is the one in which '5'
      // takes the cake out as hand 1, a plain cake.
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> game("oven") == 2, 3000);
      Emulator.press('5');
      assertEquals(1, game("hand"));
      // Level 1 orders only plain cakes, so the cake in hand matches whichever seat has an order.
      Emulator.waitFor(() -> seatWithOrder() >= 0, 8000);
      int seat = seatWithOrder();
      // '2' moves up from the oven to the first seat, position 4, and each RIGHT moves one seat
      // along, giving 4 + seat.
      Emulator.press('2');
      for(int k = 0; k < seat; ++k) {
         Emulator.press(Emulator.RIGHT);
      }
      assertEquals(4 + seat, game("pos"));
      Emulator.press(Emulator.SELECT);
      assertEquals(0, game("hand"));
      assertEquals(0, ((int[])Emulator.get(BattleScreen.class, "order"))[seat]);
      // A plain cake pays 10, and the tip for a short wait adds at most 5, so 10 to 15.
      assertTrue(game("earned") >= 10 && game("earned") <= 15);
      assertEquals(game("earned"), BattleScreen.bonusValue);
      // The clock counts down from 60000, and baking alone takes over 2000 ms.
      assertTrue(game("clock") < 60000 - 2000);
   }

   /**
    * Returns the first of the three seats with an order, or -1 if none has one.
    */
   private static int seatWithOrder() throws Exception {
      int[] order = (int[])Emulator.get(BattleScreen.class, "order");
      for(int j = 0; j < 3; ++j) {
         if(order[j] != 0) {
            return j;
         }
      }
      return -1;
   }

   @Test
   public void job08InGameMenuResumeHelpRestartAndMainMenu() throws Exception {
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(28);
      // Select on the menu's first item resumes straight to mode 0, not to the banner.
      Emulator.press(Emulator.SELECT);
      Emulator.waitState(-5);
      assertEquals(0, BattleScreen.gameMode);
      // hidden and shown again while playing, the program comes back in this menu
      Emulator.onDisplay(() -> Emulator.canvas().hideNotify());
      Emulator.onDisplay(() -> Emulator.canvas().showNotify());
      Emulator.waitScreen(28);
      // Item 15 opens screen 1, and back returns to the in-game menu.
      Emulator.choose(15);
      assertEquals(1, Emulator.screen());
      Emulator.press(Emulator.BACK);
      assertEquals(28, Emulator.screen());
      // Item 102 restarts the level at its banner, with both earnings and score reset to 0.
      Emulator.choose(102);
      Emulator.waitState(-5);
      assertEquals(7, BattleScreen.gameMode);
      assertEquals(0, game("earned"));
      assertEquals(0, BattleScreen.bonusValue);
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(28);
      // Item 5 leaves for the main menu, screen 9, where item 2 continues.
      Emulator.choose(5);
      Emulator.waitScreen(9);
      // the game is saved, so it can be continued
      Emulator.choose(2);
      Emulator.waitState(-5);
      assertEquals(7, BattleScreen.gameMode);
   }

   @Test
   public void job09LevelWonThenTheNextLevel() throws Exception {
      dismissBanner();
      // A level-1 win needs earned at 60 when the clock runs out; bonusValue is set to match so
      // the captions show $60.
      BattleScreen.bonusValue = 60;
      setGame("earned", 60);
      setGame("clock", 1);
      Emulator.waitFor(() -> BattleScreen.gameMode == 9, 2000);
      dismissBanner();
      Emulator.waitScreen(4);
      assertEquals("Level 1\n$60", Emulator.top().caption);
      assertTrue(BattleScreen.unlockedFlags[0]);
      DataInputStream saved = Emulator.savedGame();
      saved.readByte();
      // The second byte of the save becomes 1 after level 1 is won.
      assertEquals(1, saved.readByte());
      Emulator.press(Emulator.SELECT);
      // State 2 comes between select and the next level's banner.
      assertEquals(2, Emulator.state());
      Emulator.waitState(-5);
      assertEquals(7, BattleScreen.gameMode);
      assertEquals(1, game("level"));
      assertEquals(60000, game("clock"));
   }

   @Test
   public void job10GameOverThenNameEntry() throws Exception {
      dismissBanner();
      // Earned is 0 on the new level, so the clock running out gives mode 10, game over.
      setGame("clock", 1);
      Emulator.waitFor(() -> BattleScreen.gameMode == 10, 2000);
      dismissBanner();
      Emulator.waitScreen(5);
      // The final score is the 60 carried from level 1.
      assertEquals("$60", Emulator.top().caption);
      assertTrue(BattleScreen.isGameOver);
      Emulator.press(Emulator.SELECT);
      Emulator.waitState(3);
   }

   @Test
   public void job11NameEntryAddsTheScoreToTheTable() throws Exception {
      // focus starts on Done: an empty name brings up the message, select takes it away
      Emulator.press(Emulator.SELECT);
      assertEquals(new Byte((byte)3), Emulator.get("nameMode"));
      Emulator.press(Emulator.SELECT);
      assertEquals(new Byte((byte)2), Emulator.get("nameMode"));
      // Here the number keys move the cursor: '2' as up and '6' as right, and select types the
      // letter under it.
      Emulator.press(Emulator.UP);
      for(int k = 0; k < 4; ++k) {
         Emulator.press('2');
      }
      Emulator.press(Emulator.SELECT);
      Emulator.press('6');
      Emulator.press(Emulator.SELECT);
      assertEquals("DE", Emulator.get("nameEntry"));
      // Five presses of '8' go below the last row onto the buttons, and LEFT reaches Delete, which
      // removes the E.
      Emulator.press(Emulator.LEFT);
      for(int k = 0; k < 5; ++k) {
         Emulator.press('8');
      }
      Emulator.press(Emulator.LEFT);
      Emulator.press(Emulator.SELECT);
      assertEquals("D", Emulator.get("nameEntry"));
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.SELECT);
      Emulator.waitState(5);
      // 60 beats every score in the table, so it goes in first, and the saved table starts with it
      // after two bytes.
      assertEquals(new Integer(0), Emulator.get("newScoreIdx"));
      DataInputStream saved = Emulator.saved();
      saved.skipBytes(2);
      assertEquals("D", saved.readUTF());
      assertEquals(60, saved.readInt());
      // Back does nothing on the table; select goes on to screen 35.
      Emulator.press(Emulator.BACK);
      assertEquals(5, Emulator.state());
      Emulator.press(Emulator.SELECT);
      Emulator.waitScreen(35);
   }

   @Test
   public void job17WonLevelsAndTheCheatOpenTheModes() throws Exception {
      Emulator.choose(5);
      Emulator.waitScreen(9);
      // Item 2 of the main menu is disabled once the game is over.
      assertFalse(StartTest.enabled(Emulator.top(), 2));
      Emulator.choose(1);
      assertEquals(24, Emulator.screen());
      ChoiceList modes = Emulator.top();
      // Winning level 1 set unlockedFlags[0], which enables mode 58 but not 59.
      assertTrue(StartTest.enabled(modes, 58));
      assertFalse(StartTest.enabled(modes, 59));
      Emulator.press(Emulator.BACK);
      assertEquals(9, Emulator.screen());
      // Typing the code on the main menu sets cheatUnlocked, which enables mode 63.
      Emulator.type("84832262");
      assertTrue(GameMidlet.cheatUnlocked);
      Emulator.choose(1);
      assertTrue(StartTest.enabled(Emulator.top(), 63));
      Emulator.choose(60);
      Emulator.waitState(-5);
      // Mode 60 starts at level index 2, at the banner, with hints off.
      assertEquals(2, game("level"));
      assertFalse(BattleScreen.hintsEnabled);
      assertEquals(7, BattleScreen.gameMode);
   }

   @Test
   public void job20HiddenProgramPausesUntilFive() throws Exception {
      Emulator.onDisplay(() -> Emulator.canvas().hideNotify());
      // Hiding while playing puts the program in state 11, and paint then draws one glyph image
      // per character of the pause text.
      assertEquals(11, Emulator.state());
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> GameMidlet.instance.paint(g));
      assertEquals("Paused-press5".length(), g.images.size());
      Emulator.onDisplay(() -> Emulator.canvas().showNotify());
      // Select is ignored while paused; only '5' returns to playing.
      Emulator.press(Emulator.SELECT);
      assertEquals(11, Emulator.state());
      Emulator.press('5');
      assertEquals(-5, Emulator.state());
   }

   @Test
   public void job22FatalErrorEndsWithASaveOnZero() throws Exception {
      // a fault in a frame, here a key event without its key, brings up the error screen
      Emulator.call(GameMidlet.class, "queueEvent", 1, null);
      Emulator.waitState(10);
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> GameMidlet.instance.paint(g));
      assertEquals("Press 0 to exit", g.text);
      // The save file is deleted first, so the save found after the exit shows that pressing 0
      // writes it again.
      Emulator.call(GameMidlet.class, "deleteRecords", "cm2.sav");
      Emulator.press('0');
      Emulator.waitFor(() -> ((Boolean)Emulator.get("destroyed")).booleanValue(), 3000);
      assertNotNull(Emulator.save());
   }
}
