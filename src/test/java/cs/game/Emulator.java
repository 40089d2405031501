package cs.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import unnamed.ChoiceList;

/**
 * Starts GameMidlet in MicroEmulator without a screen, the way the README starts it, and presses
 * keys on its canvas as the phone would.
 */
final class Emulator {

   static final int SELECT = -6;
   static final int BACK = -7;
   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;

   /** Time Headless was started, for the splash timing. */
   static long startedAt;

   private Emulator() {
   }

   static GameMidlet start() throws Exception {
      return start("memory");
   }

   /** Starts the MIDlet once per JVM with the given record store and waits until loading ends. */
   static GameMidlet start(String rms) throws Exception {
      startedAt = System.currentTimeMillis();
      Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "cs.game.GameMidlet", "--propertiesjad", "target/cs-game.jad"});
      waitFor(() -> GameMidlet.instance != null && ((Boolean)get("gameReady")).booleanValue(), 20000);
      return GameMidlet.instance;
   }

   /** Walks a first run to the main menu: language 0, the intro skipped with >>, sound off. */
   static void toMenu() throws Exception {
      waitScreen(25);
      press(SELECT);
      waitState(-6);
      press(BACK);
      press(BACK);
      waitScreen(17);
      press(SELECT);
      waitScreen(9);
   }

   static GameCanvas canvas() {
      return (GameCanvas)Display.getDisplay(GameMidlet.instance).getCurrent();
   }

   /**
    * Presses and releases a key once the last state change has been drawn and a menu takes keys,
    * then lets the game run two frames.
    */
   static void press(int keyCode) throws Exception {
      waitFor(() -> !GameMidlet.frameBusy && (state() != -3 || GameMidlet.stateTime > 650), 3000);
      GameCanvas canvas = canvas();
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      settle();
   }

   /** Lets the game run and draw two frames, or waits 600 ms while it is paused. */
   static void settle() throws Exception {
      int frame = frames();
      long end = System.currentTimeMillis() + 600;
      while(frames() < frame + 2 && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
   }

   static void type(String digits) throws Exception {
      for(int k = 0; k < digits.length(); ++k) {
         press(digits.charAt(k));
      }
   }

   private static int frames() throws Exception {
      return ((Integer)get("frameCounter")).intValue();
   }

   /** Moves down the current list to the item, as a player would, and selects it. */
   static void choose(int itemId) throws Exception {
      for(int k = 0; top().getSelectedId() != itemId; ++k) {
         if(k > top().count) {
            throw new AssertionError("item " + itemId + " cannot be reached");
         }
         press(DOWN);
      }
      press(SELECT);
   }

   static int state() {
      return GameMidlet.instance.getState();
   }

   static int screen() throws Exception {
      return ((Integer)call(GameMidlet.class, "currentScreenId")).intValue();
   }

   static ChoiceList top() {
      return GameMidlet.instance.currentScreen();
   }

   static Object get(String name) throws Exception {
      return get(GameMidlet.class, name);
   }

   static Object get(Class type, String name) throws Exception {
      return field(type, name).get(target(field(type, name).getModifiers()));
   }

   static void set(Class type, String name, Object value) throws Exception {
      field(type, name).set(target(field(type, name).getModifiers()), value);
   }

   /** Calls a method by name and argument count, on the MIDlet when it is not static. */
   static Object call(Class type, String name, Object... args) throws Exception {
      for(Method m : type.getDeclaredMethods()) {
         if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(target(m.getModifiers()), args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   private static Field field(Class type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static Object target(int modifiers) {
      return Modifier.isStatic(modifiers) ? null : GameMidlet.instance;
   }

   /** Runs the code on the display thread, where the game loop runs, and waits for it. */
   static void onDisplay(final Action action) throws Exception {
      final Throwable[] failure = new Throwable[1];
      final boolean[] done = new boolean[1];
      Display.getDisplay(GameMidlet.instance).callSerially(() -> {
         try {
            action.run();
         } catch (Throwable t) {
            failure[0] = t;
         }
         done[0] = true;
      });
      waitFor(() -> done[0], 5000);
      if(failure[0] instanceof Error) {
         throw (Error)failure[0];
      } else if(failure[0] != null) {
         throw (Exception)failure[0];
      }
   }

   /** The saved game as the program reads it back, or null when there is none. */
   static byte[] save() throws Exception {
      return (byte[])call(GameMidlet.class, "readRecords", "cm2.sav", Boolean.TRUE);
   }

   static DataInputStream saved() throws Exception {
      return new DataInputStream(new ByteArrayInputStream(save()));
   }

   /** The saved game as a stream at the fields BattleScreen writes after the version byte. */
   static DataInputStream savedGame() throws Exception {
      DataInputStream in = saved();
      in.skipBytes(2);
      for(int k = 0; k < 10; ++k) {
         in.readUTF();
         in.readInt();
      }
      in.readByte();
      return in;
   }

   /** Runs the action and counts the sounds the program started meanwhile. */
   static int sounds(Action action) throws Exception {
      final Vector times = new Vector();
      final boolean[] stop = new boolean[1];
      times.addElement(get("lastMidiTime"));
      Thread sampler = new Thread(() -> {
         try {
            while(!stop[0]) {
               Object time = get("lastMidiTime");
               if(!times.contains(time)) {
                  times.addElement(time);
               }
               Thread.sleep(1);
            }
         } catch (Exception ex) {
            ;
         }
      });
      sampler.start();
      try {
         action.run();
      } finally {
         stop[0] = true;
         sampler.join();
      }
      return times.size() - 1;
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   interface Action {
      void run() throws Exception;
   }

   static void waitFor(Condition c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while(!c.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(20);
      }
   }

   /** Waits until the state is entered and drawn. */
   static void waitState(final int s) throws Exception {
      waitFor(() -> state() == s, 15000);
      settle();
   }

   /** Waits until the menu state shows the screen and its keys are taken (600 ms after entry). */
   static void waitScreen(final int id) throws Exception {
      waitFor(() -> state() == -3 && screen() == id && GameMidlet.stateTime > 650, 15000);
      settle();
   }
}
