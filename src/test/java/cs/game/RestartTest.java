/*
 * Checks that a saved game survives a restart by running the program twice against one home
 * directory. The class setup runs main in a separate headless JVM that wins level 1 and exits,
 * which writes the file store. It then starts this JVM's emulator on the same directory. The tests
 * share that session in name order, so job19 begins in the game that job13 left open.
 */
package cs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogFlow;

/**
 * The program run again on a file record store that a first run, in a JVM of its own, left with a
 * saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {

   /** The first run: wins level 1 of a new game, then leaves it and exits from the main menu. */
   public static void main(String[] args) throws Exception {
      // Runs only in the child JVM, whose file store lies under the user.home that start() passed
      // on its command line.
      Emulator.start("file");
      Emulator.toMenu();
      Emulator.choose(1);
      Emulator.waitState(-5);
      GameTest.dismissBanner();
      // These are the values job13 expects back after the restart: a bonusValue of 60 on level 1.
      BattleScreen.bonusValue = 60;
      GameTest.setGame("earned", 60);
      GameTest.setGame("clock", 1);
      Emulator.waitFor(() -> BattleScreen.gameMode == 9, 2000);
      GameTest.dismissBanner();
      Emulator.waitScreen(4);
      Emulator.press(Emulator.SELECT);
      Emulator.waitState(-5);
      toMainMenu();
      Emulator.choose(3);
      // Waiting for destroyed lets the exit finish its saving before System.exit(0) gives start()
      // the status 0 it asserts.
      Emulator.waitFor(() -> ((Boolean)Emulator.get("destroyed")).booleanValue(), 10000);
      System.exit(0);
   }

   /**
    * Leaves the running game (state -5) by way of screen 28 and comes back to the main menu,
    * screen 9.
    */
   private static void toMainMenu() throws Exception {
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(28);
      Emulator.choose(5);
      Emulator.waitScreen(9);
   }

   @BeforeClass
   public static void start() throws Exception {
      // A new directory on each run means the first run never finds an older store.
      File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
      File log = new File(home, "first-run.log");
      // The child reuses this JVM's java binary and class path, and all its output goes to the log
      // named in the failure message.
      Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), RestartTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
      assertTrue("first run, see " + log, first.waitFor(90, TimeUnit.SECONDS) && first.exitValue() == 0);
      // Set only after the child has ended, so this emulator's file store reads what the first run
      // saved.
      System.setProperty("user.home", home.getPath());
      Emulator.start("file");
   }

   @Test
   public void job13ContinueResumesTheSavedGameAfterARestart() throws Exception {
      // the saved language skips the language screen
      Emulator.waitState(-6);
      Emulator.press(Emulator.BACK);
      Emulator.press(Emulator.BACK);
      Emulator.waitScreen(17);
      Emulator.press(Emulator.SELECT);
      Emulator.waitScreen(9);
      // Entry 2 is enabled only because a game was saved; on a first run StartTest finds it
      // disabled.
      assertTrue(StartTest.enabled(Emulator.top(), 2));
      Emulator.choose(2);
      Emulator.waitState(-5);
      assertEquals(1, GameTest.game("level"));
      assertEquals(60, BattleScreen.bonusValue);
      assertTrue(BattleScreen.unlockedFlags[0]);
   }

   @Test
   public void job19ExitShowsTheExitDialogThenSavesAndEnds() throws Exception {
      toMainMenu();
      // sound on is saved only by the exit
      Emulator.choose(10);
      // Entry 19 is the sound-on entry that StartTest finds disabled while sound is on.
      Emulator.choose(19);
      Emulator.press(Emulator.BACK);
      Emulator.choose(3);
      assertEquals(-6, Emulator.state());
      assertSame(DialogFlow.stages[2], DialogFlow.currentStage);
      Emulator.waitFor(() -> Emulator.state() == -2, 4000);
      Emulator.waitFor(() -> ((Boolean)Emulator.get("destroyed")).booleanValue(), 3000);
      assertFalse(DialogFlow.ready);
      // The first boolean of the saved record is the sound setting turned on just before the exit.
      assertTrue(Emulator.saved().readBoolean());
   }
}
