package cs.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The program on a file record store that cannot be written: its home is a plain file.
 */
public class SaveErrorTest {

   @Test
   public void job21FailedSaveShowsTheMessageUntilSelect() throws Exception {
      File home = File.createTempFile("home", "", new File("target"));
      System.setProperty("user.home", home.getPath());
      Emulator.start("file");
      Emulator.toMenu();
      // a new game saves at once
      Emulator.choose(1);
      Emulator.waitState(-5);
      assertNull(Emulator.save());
      assertTrue(((Boolean)Emulator.get("showingError")).booleanValue());
      // the message has the ok label only
      assertEquals(Integer.MIN_VALUE, GameMidlet.rightLabel);
      int shown = images();
      Emulator.press(Emulator.SELECT);
      assertFalse(((Boolean)Emulator.get("showingError")).booleanValue());
      assertEquals("Savefailed".length(), shown - images());
      assertEquals(54, GameMidlet.rightLabel);
      // the select only took the message away
      assertEquals(7, BattleScreen.gameMode);
   }

   private static int images() throws Exception {
      final Recorder g = new Recorder();
      Emulator.onDisplay(() -> GameMidlet.instance.paint(g));
      return g.images.size();
   }
}
