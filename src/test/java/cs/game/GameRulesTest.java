package cs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the shop, the level end, the high-score table and name entry, on the loaded
 * program waiting on its language screen.
 */
public class GameRulesTest {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.waitScreen(25);
   }

   /** A new standard game at level 1, playing. */
   private static void play() {
      BattleScreen.setDifficulty(1);
      BattleScreen.newGame(false);
      BattleScreen.setState((byte)0);
   }

   private static void put(String field, int value) throws Exception {
      Emulator.set(BattleScreen.class, field, new Integer(value));
   }

   private static int[] array(String field) throws Exception {
      return (int[])Emulator.get(BattleScreen.class, field);
   }

   private static void is(int value, String field) throws Exception {
      assertEquals(field, value, GameTest.game(field));
   }

   /** Puts the baker at a place with a cake in hand and presses select. */
   private static void act(int pos, int hand) throws Exception {
      put("pos", pos);
      put("hand", hand);
      BattleScreen.handleKey(-6);
   }

   @Test
   public void servingPaysTheOrderedCakeWithATipForAShortWait() throws Exception {
      Emulator.onDisplay(() -> {
         play();
         int[] order = array("order");
         int[] patience = array("patience");
         order[0] = 2;
         patience[0] = 15000;
         act(4, 1);
         is(1, "hand");
         assertEquals(2, order[0]);
         act(4, 2);
         assertEquals(0, order[0]);
         is(20 + 5, "earned");
         order[1] = 1;
         patience[1] = 7500;
         act(5, 1);
         assertEquals(25 + 10 + 2, BattleScreen.bonusValue);
         // practice earns, but does not score
         BattleScreen.setState((byte)11);
         order[2] = 3;
         patience[2] = 15000;
         act(6, 3);
         is(37 + 35, "earned");
         assertEquals(37, BattleScreen.bonusValue);
      });
   }

   @Test
   public void stationsBakeFrostDecorateAndThrowAway() throws Exception {
      Emulator.onDisplay(() -> {
         play();
         act(0, 0);
         act(0, 0);
         is(1, "oven");
         BattleScreen.tick(2000);
         act(0, 0);
         is(1, "hand");
         is(0, "oven");
         act(2, 1);
         is(1, "hand");
         act(1, 1);
         is(2, "hand");
         act(2, 2);
         is(3, "hand");
         // full hands cannot use the oven
         act(0, 3);
         is(3, "hand");
         is(0, "oven");
         act(3, 3);
         is(0, "hand");
      });
   }

   @Test
   public void upAndDownSwitchRowsAndSidewaysStopsAtTheRowEnds() throws Exception {
      Emulator.onDisplay(() -> {
         play();
         int[] across = {4, 5, 5, 6, 0, 1, 3};
         for(int pos = 0; pos < 7; ++pos) {
            put("pos", pos);
            BattleScreen.handleKey(pos < 4 ? 1 : 6);
            is(across[pos], "pos");
         }
         // from, key, to
         int[][] sideways = {{0, 2, 0}, {1, 5, 2}, {3, 5, 3}, {4, 2, 4}, {6, 5, 6}};
         for(int[] move : sideways) {
            put("pos", move[0]);
            BattleScreen.handleKey(move[1]);
            is(move[2], "pos");
         }
      });
   }

   @Test
   public void customersComeAndLeaveWhenKeptWaitingExceptInPractice() throws Exception {
      Emulator.onDisplay(() -> {
         play();
         int[] order = array("order");
         int[] patience = array("patience");
         put("spawnTime", 1);
         BattleScreen.tick(1);
         int seat = order[0] != 0 ? 0 : order[1] != 0 ? 1 : 2;
         // level 1 orders plain cakes only, and the next customer comes 7 s later
         assertEquals(1, order[seat]);
         assertEquals(15000 - 1, patience[seat]);
         is(7000, "spawnTime");
         patience[seat] = 5000;
         BattleScreen.tick(1);
         assertTrue(((boolean[])Emulator.get(BattleScreen.class, "angry"))[seat]);
         patience[seat] = 1;
         BattleScreen.tick(1);
         assertEquals(0, order[seat]);
         BattleScreen.setState((byte)11);
         order[0] = 1;
         patience[0] = 100;
         put("spawnTime", 1);
         BattleScreen.tick(1000);
         assertEquals(100, patience[0]);
         assertEquals(0, order[1] + order[2]);
      });
   }

   @Test
   public void theClockEndsTheLevelAndTheLastLevelWonEndsTheGame() throws Exception {
      Emulator.onDisplay(() -> {
         play();
         put("earned", 59);
         put("clock", 1);
         BattleScreen.tick(1);
         assertEquals(10, BattleScreen.gameMode);
         play();
         put("earned", 60);
         put("clock", 1);
         BattleScreen.tick(1);
         assertEquals(9, BattleScreen.gameMode);
         // the banner takes select only after 600 ms
         BattleScreen.handleKey(-6);
         assertEquals(9, BattleScreen.gameMode);
         // the last level, or the one level of a mode, ends the game when won
         put("level", 5);
         BattleScreen.setState((byte)9);
         BattleScreen.elapsedTime = 600;
         BattleScreen.handleKey(-6);
         assertEquals(5, Emulator.screen());
         assertTrue(BattleScreen.isGameOver);
         play();
         BattleScreen.selectMode(3);
         BattleScreen.setState((byte)9);
         BattleScreen.elapsedTime = 600;
         BattleScreen.handleKey(-6);
         assertTrue(BattleScreen.isGameOver);
         assertFalse(BattleScreen.unlockedFlags[3]);
      });
   }

   @Test
   public void gameOverWithAScoreThatTiesTheTenthSkipsNameEntry() throws Exception {
      ((int[])Emulator.get("highScores"))[9] = 60;
      BattleScreen.bonusValue = 60;
      Emulator.onDisplay(() -> GameMidlet.instance.showScreen(5));
      Emulator.press(Emulator.SELECT);
      assertEquals(35, Emulator.screen());
   }

   @Test
   public void aNewScoreGoesBelowEqualScoresAndPushesOutTheTenth() throws Exception {
      int[] scores = (int[])Emulator.get("highScores");
      String[] names = (String[])Emulator.get("highNames");
      for(int k = 0; k < 10; ++k) {
         scores[k] = k < 9 ? 900 - 100 * k : 50;
         names[k] = "R" + k;
      }
      BattleScreen.bonusValue = 500;
      Emulator.set(GameMidlet.class, "nameEntry", "NEW");
      Emulator.onDisplay(() -> Emulator.call(GameMidlet.class, "recordScore"));
      assertEquals(new Integer(5), Emulator.get("newScoreIdx"));
      assertEquals("R4", names[4]);
      assertEquals("NEW", names[5]);
      assertEquals(500, scores[5]);
      assertEquals("R5", names[6]);
      assertEquals(100, scores[9]);
   }

   @Test
   public void nameEntryCursorWrapsInItsRowAndMovesBetweenGridAndButtons() throws Exception {
      Emulator.onDisplay(() -> GameMidlet.instance.setState((byte)3));
      Emulator.press(Emulator.UP);
      check(12, Emulator.RIGHT, 0, 0);
      check(13, Emulator.LEFT, 25, 0);
      check(42, Emulator.DOWN, 55, 0);
      // below the last row: Delete under columns 0 to 5, Done under the others
      check(55, Emulator.DOWN, 55, 1);
      // up from Delete keeps a column on its side
      check(55, Emulator.UP, 55, 0);
      check(60, Emulator.DOWN, 60, 2);
      check(60, Emulator.LEFT, 60, 1);
      // a column on the other side gives way to the one above the button
      check(60, Emulator.UP, 55, 0);
      check(55, Emulator.DOWN, 55, 1);
      check(55, Emulator.RIGHT, 55, 2);
      check(55, Emulator.UP, 61, 0);
      // six letters fill the name and move to Done, where up waits for a delete
      for(int k = 0; k < 6; ++k) {
         Emulator.press(Emulator.SELECT);
      }
      check(61, Emulator.UP, 61, 2);
      Emulator.press(Emulator.LEFT);
      Emulator.press(Emulator.SELECT);
      assertEquals("66666", Emulator.get("nameEntry"));
      check(61, Emulator.UP, 55, 0);
   }

   /** Sets the cursor, presses the key and checks the cursor and the focus. */
   private static void check(final int cursor, int key, int to, int mode) throws Exception {
      Emulator.onDisplay(() -> Emulator.set(GameMidlet.class, "cursor", new Integer(cursor)));
      Emulator.press(key);
      assertEquals(new Integer(to), Emulator.get("cursor"));
      assertEquals(new Byte((byte)mode), Emulator.get("nameMode"));
   }
}
