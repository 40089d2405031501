package cs.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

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

   private Emulator() {
   }

   /** Starts the MIDlet once per JVM and waits until loading has finished. */
   static GameMidlet start() throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "cs.game.GameMidlet", "--propertiesjad", "target/cs-game.jad"});
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return GameMidlet.instance != null && ((Boolean)get("gameReady")).booleanValue();
         }
      }, 20000);
      return GameMidlet.instance;
   }

   static GameCanvas canvas() {
      return (GameCanvas)Display.getDisplay(GameMidlet.instance).getCurrent();
   }

   /** Presses and releases a key, then lets the game run a few frames. */
   static void press(int keyCode) throws Exception {
      GameCanvas canvas = canvas();
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      Thread.sleep(250);
   }

   static void type(String digits) throws Exception {
      for(int k = 0; k < digits.length(); ++k) {
         press(digits.charAt(k));
      }
   }

   static int state() {
      return GameMidlet.instance.getState();
   }

   static int screen() throws Exception {
      Method m = GameMidlet.class.getDeclaredMethod("currentScreenId");
      m.setAccessible(true);
      return ((Integer)m.invoke(GameMidlet.instance)).intValue();
   }

   static Object get(String name) throws Exception {
      Field f = GameMidlet.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : GameMidlet.instance);
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(Condition c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while(!c.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(50);
      }
   }

   /** Waits until the menu state shows the screen and its keys are taken (600 ms after entry). */
   static void waitScreen(final int id) throws Exception {
      waitFor(new Condition() {
         public boolean holds() throws Exception {
            return state() == -3 && screen() == id && GameMidlet.stateTime > 650;
         }
      }, 15000);
   }
}
