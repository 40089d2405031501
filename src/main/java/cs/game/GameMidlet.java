/*
 * Runs a MIDP game as a state machine driven by one loop that keeps rescheduling itself. Key
 * events go into a 20-slot ring buffer, and run() drains them on the display thread, advances the
 * timers, updates the current state, repaints and queues itself again with callSerially. At
 * startup, resources load one step per frame behind a splash. Menus come from a packed byte script
 * that describes screens, their items and the operations their commands trigger, and a stack of
 * screen ids tracks where the player is. Strings, images and other data come from packed resource
 * files, and settings, high scores and the game's own data are saved in chunked record stores. The
 * state byte decides what run() updates and what paint draws; it is mostly set through setState.
 */
package cs.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.ChoiceList;
import unnamed.DialogFlow;
import unnamed.Frame;
import unnamed.SpriteSet;

/**
 * MIDlet entry point, loop body handed to callSerially as a Runnable, and listener that stops a
 * MIDI player once its media ends or fails.
 */
public class GameMidlet extends MIDlet implements Runnable, PlayerListener
{
   public boolean repaintPending;
   private boolean keepMidi;
   /**
    * Milliseconds since the last setState, advanced by the frame delta capped at 250, so menu
    * input delays and bar animations key off it.
    */
   protected static int stateTime;
   /**
    * Milliseconds since the last setState using the uncapped delta; the splash states compare it
    * with 2500 to decide when to move on.
    */
   private static int elapsedTime;
   /**
    * Set by setState and updateScreen, cleared at the end of paint; while it is set, run() drops
    * key presses, so no key acts on a state that has not been drawn yet.
    */
   public static boolean frameBusy;
   /**
    * Raised around loading steps and game restarts; startApp only unpauses while it is set.
    */
   public static boolean inTransition;
   /**
    * Reduced by each frame's delta; startApp resumes normally only while it is zero or below.
    */
   private static int cooldown;
   private static boolean firstRun;
   /**
    * The label pair last passed to setLabels; when it changes, the old pair moves to prevLeftLabel
    * and prevRightLabel for drawOverlay's slide-out.
    */
   public static int leftLabel;
   public static int rightLabel;
   private static boolean firstMenu;
   private static boolean showIntro;
   private boolean started;
   private Display display;
   private GameCanvas canvas;
   private long startTime;
   private long lastFrameDelta;
   /**
    * Current state code: -6 hands frames to DialogFlow, -5 is the game view, -4, 4 and 7 draw the splash,
    * -3 the menu screen stack, -2 shutdown, 2 a timed transition, 3 name entry, 5 the high-score
    * table, 10 the exit prompt, 11 pause, 12 final loading.
    */
   private byte state;
   /**
    * While set, pauseApp does not switch to pause state 11; startup and the language and DialogFlow flows
    * clear it.
    */
   private boolean waiting;
   public static int screenW;
   public static int screenH;
   private boolean paused;
   private boolean destroyed;
   public static GameMidlet instance;
   private Vector cheatCodes;
   private Vector cheatActions;
   private int maxCheatLen;
   /**
    * Recent key presses as digits or '-', matched by suffix against cheatCodes.
    */
   private StringBuffer typed;
   /**
    * Ring buffer of 20 pending input events: a type of 0 marks a free slot, 1 a key press and 2 a
    * key release, with the key code as an Integer in the same slot of eventData.
    */
   private int[] eventTypes;
   private Object[] eventData;
   /**
    * readIdx is the next slot to poll; writeIdx is the slot written last, so the next event goes
    * one past it.
    */
   private int readIdx;
   private int writeIdx;
   private static Random rng;
   /**
    * Ids of the packed resource files in ascending order; readResource relies on that order to
    * find the file holding an id.
    */
   private static short[] resourceIds;
   /**
    * MIDI file names by sound index; loadStep copies the reference into midiNames for playMidi.
    */
   private static String[] resourceNames;
   private static Image bgImage;
   public static BitmapFont textFont;
   public static BitmapFont font;
   public static BitmapFont menuFont;
   public static boolean cheatUnlocked;
   private static boolean gameReady;
   private static boolean splashDrawn;
   private static boolean menuThemePlayed;
   private boolean showingError;
   private boolean saveError;
   private int language;
   /**
    * State entered when a transition ends, plus the values goTo hands over to it; -1 means nothing
    * is pending.
    */
   private static byte returnState;
   private static byte pendingSlot;
   private static byte pendingPhase;
   /**
    * Background mode chosen by setBg; only mode 1 holds a loaded image, which is dropped when the
    * mode changes.
    */
   private static byte bgId;
   public static BattleScreen gameState;
   public static SpriteSet overlaySprite;
   public static SpriteSet hudSprite;
   private static SpriteSet mainSprite;
   public static Image backBuffer;
   private static Graphics backGraphics;
   public static boolean exitPrompt;
   private static short[] scratch;
   private static int frameCounter;
   private static int screenTimer;
   public static int prevLeftLabel;
   public static int prevRightLabel;
   private static String currentTitle;
   /**
    * Animation value from 0 to 600: run() lowers it by the frame delta on screen 9, in state 2 and
    * in the game view, raises it everywhere else, and paint passes it to drawBar.
    */
   public static int barValue;
   /**
    * Frames since the last setState; shutdown state -2 destroys the MIDlet only once this reaches
    * 1.
    */
   private static int frames;
   /**
    * Step counter for loadStep; it starts at -1, so the first call matches no step and steps 1 to
    * 11 follow on later frames.
    */
   private static int initStep;
   /**
    * Vertical offset of the sliding top panel as last computed by drawBar; drawTitle shifts titles
    * by it so they move with the panel.
    */
   public static int scrollOffset;
   /**
    * Horizontal clip window computed by drawBar and reused by drawText, which keeps text inside
    * the opening.
    */
   private static int clipX;
   private static int clipW;
   private static String[] highNames;
   private static int[] highScores;
   /**
    * Row of the score just entered, or -1; the table blinks that row and it changes what the
    * confirm key does in state 5.
    */
   private static int newScoreIdx;
   /**
    * First visible row of the high-score table; paint clamps it so the visible rows stay within
    * the 10 entries.
    */
   private static int scrollPos;
   private static byte savedState;
   /**
    * The 65 characters offered in name entry, laid out as 5 rows of 13.
    */
   private static char[] alphabet;
   private static String nameEntry;
   private static boolean nameEntryActive;
   private static short[] rect;
   private static Frame bgPanel;
   /**
    * Focus in name entry: 0 the letter grid, 1 the button drawn with string 49, 2 the button drawn
    * with string 50, 3 the message shown for an empty name.
    */
   private static byte nameMode;
   private static int nameLen;
   /**
    * Index into alphabet of the highlighted letter.
    */
   private static int cursor;
   /**
    * Grid geometry set when name entry starts: 13 columns, 5 rows, and a last row starting at
    * index 52 that spans 13 cells.
    */
   private static int cols;
   private static int rows;
   private static int lastRowStart;
   private static int lastRowSpan;
   private static short[] panelRect;
   private static SpriteSet[] spriteBanks;
   private static BitmapFont[] fonts;
   public static int[] constants;
   private static byte constCount;
   private static short panelCount;
   private static Frame[] panels;
   private static byte[] stringData;
   private static boolean soundOn;
   private static Player player;
   private static String[] midiNames;
   /**
    * Time of the last accepted playMidi call; calls within 50 ms of it are ignored.
    */
   private static long lastMidiTime;
   /**
    * Screen objects indexed by screen id; screenOwned marks the ones created by pushScreen, which
    * clearScreens throws away.
    */
   private ChoiceList[] screens;
   private boolean[] screenOwned;
   /**
    * Navigation stack of screen ids, up to 12 deep; stackTop is -1 when it is empty.
    */
   private short[] screenStack;
   private short stackTop;
   /**
    * Menu script: it begins with a table of 2-byte offsets indexed by screen id, and from
    * scriptBase on holds a table of 2-byte offsets indexed by item or command id.
    */
   private byte[] script;
   /**
    * Read cursor into script; readShortAt moves it, so callers that jump to another record save
    * and restore it.
    */
   private int scriptPos;
   private int scriptBase;
   private byte screenCount;
   /**
    * Bits that checkFlag tests for item enable flags; refreshItems refreshes bits 2 to 64 from the
    * game state.
    */
   private int flags;
   /**
    * One screen object shared by every screen that openScreen opens without an object of its
    * own.
    */
   private ChoiceList sharedScreen;
   /**
    * Returned by readRecords when the stored length does not match, so loadGame runs past its
    * single byte and ends in its reset path.
    */
   private static byte[] emptyBytes;

   /**
    * Returns the bytes of resource id, or null for -1 or on any failure. An id that names a file
    * is read whole. Any other id lives inside the file of the nearest lower pack id, whose header
    * is an int, a count byte, count ids as shorts and then a table of int offsets.
    */
   public static byte[] readResource(int id) {
      byte[] data = null;
      if(id != -1) {
         try {
            // resources are packed; the pack is the largest pack id not above the wanted id
            int packIdx = resourceIds.length - 1;
            short pack;
            while(true) {
               // Running out of pack ids leaves pack at -1; opening that resource fails and the
               // catch returns null.
               if(packIdx < 0) {
                  pack = -1;
                  break;
               }

               if(id >= resourceIds[packIdx]) {
                  pack = resourceIds[packIdx];
                  break;
               }

               --packIdx;
            }

            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/" + pack));
            if(pack != id) {
               // Skips the leading int of the pack header.
               in.readInt();
               byte count = in.readByte();
               int index = -1;

               // Every id is read even after a match, which leaves the stream just past the id
               // list.
               for(int k = 0; k < count; ++k) {
                  if(id == in.readShort()) {
                     index = k;
                  }
               }

               // Skips the 4-byte offset entries before this id; for index 2 that is 8 bytes,
               // after which the id's own entry and the next one are read as start and end.
               if(index > 0) {
                  int skip = index << 2;
                  while((skip = (int)(skip - in.skip(skip))) > 0) {
                     ;
                  }
               }

               int start = in.readInt();
               int end = in.readInt();
               int length = end - start;
               // Bytes consumed so far are 4 + 1 + 2*count + 4*index + 8 = 13 + 2*count + 4*index,
               // so this skip lands on start measured from the file's beginning. Example: count 3
               // and index 1 have consumed 23 bytes, so a start of 100 skips 77.
               int skip = start - 13 - (index << 2) - (count << 1);
               while((skip = (int)(skip - in.skip(skip))) > 0) {
                  ;
               }

               data = new byte[length];
               in.readFully(data);
            } else {
               // A whole-file resource: read to the end of the stream, since available() and one
               // read() may give fewer bytes than the file holds.
               ByteArrayOutputStream all = new ByteArrayOutputStream();
               byte[] chunk = new byte[1024];
               for(int n; (n = in.read(chunk)) != -1; all.write(chunk, 0, n)) {
               }
               data = all.toByteArray();
            }

            try {
               in.close();
            } catch (Exception ex) {
               ;
            }

            return data;
         } catch (Exception ex) {
            data = null;
         }
      }

      return data;
   }

   /**
    * Wraps readResource's bytes in a stream, or returns null when the resource could not be read.
    */
   public static DataInputStream openResource(int id)
   {
      byte[] data;
      return (data = readResource(id)) != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
   }

   /**
    * Switches to state 10, which draws the exit prompt and waits for key 0 before shutting down
    * with a save.
    */
   public static void quit() {
      instance.setState((byte)10);
   }

   /**
    * Called at first start and on every resume. In states -2, 2 and -3, in the game view unless
    * BattleScreen.gameMode is 0, and during a transition or cooldown, a resume only clears paused.
    */
   public void startApp() {
      if(this.state != -2 && this.state != 2 && this.state != -3 && (this.state != -5 || BattleScreen.gameMode == 0) && !inTransition && cooldown <= 0) {
         this.paused = false;
         if(this.started) {
            // Resuming into the game view with BattleScreen.gameMode at 0, also from pause state
            // 11, opens notice screen 28 over it.
            byte resumed = this.state == 11 ? savedState : this.state;
            if(resumed == -5 && BattleScreen.gameMode == 0 || resumed == 2 && pendingPhase == 0) {
               this.showNotice();
            }

         } else {
            // First start: enters splash state 4 and runs one loop body directly; from then on
            // run() queues itself with callSerially.
            firstRun = false;
            this.setState((byte)4);
            this.startTime = System.currentTimeMillis();
            this.started = true;
            this.run();
         }
      } else {
         this.paused = false;
      }
   }

   /**
    * Calls destroyApp and, unless it refused with MIDletStateChangeException, marks the MIDlet
    * destroyed, so the next run() does nothing, and notifies the platform. It returns true in
    * every case.
    */
   private boolean tryDestroy() {
      boolean accepted = true;

      try {
         this.destroyApp(true);
      } catch (MIDletStateChangeException ex) {
         accepted = false;
      } catch (Exception ex) {
         ;
      }

      if(accepted) {
         this.destroyed = true;
         this.notifyDestroyed();
      }

      return true;
   }

   /**
    * Calls DialogFlow.release, stops any playing MIDI and marks the MIDlet destroyed, so the next
    * run() does nothing.
    */
   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      DialogFlow.release();
      stopMusic();
      this.paused = false;
      this.destroyed = true;
   }

   /**
    * Once loading is done, stops music and parks the current state in savedState under state 11.
    * This is skipped during splash states 4 and 7, when already paused, and while waiting is set.
    * State 11 resumes on key 5.
    */
   public void pauseApp() {
      this.paused = true;
      if(gameReady) {
         stopMusic();
      }

      if(gameReady && this.state != 11 && this.state != 4 && this.state != 7 && !this.waiting) {
         savedState = this.state;
         this.state = 11;
      }

   }

   /**
    * One frame: drains queued input, measures the time since the previous frame, advances the
    * timers, runs the update for the current state, repaints, paces the frame to at least 66 ms
    * and queues itself again on the display thread. A Throwable anywhere calls quit(), which shows
    * the fatal-error screen, and the loop is queued again so its key 0 is read.
    */
   public void run() {
      if(!this.destroyed) {
         try {
            if(!this.paused) {
               Object[] event;
               // Events are handled in arrival order before the update, each as a pair of an
               // Integer type and the key code.
               while((event = this.pollEvent()) != null) {
                  switch(((Integer)event[0]).intValue()) {
                  case 1:
                     int key = ((Integer)event[1]).intValue();
                     // Keys pressed before the latest state change has been painted are discarded.
                     if(frameBusy) {
                        continue;
                     }

                     // In pause state 11 only key 5 acts: it restores the saved state and empties
                     // the queue, so presses made while paused do not fire after resuming.
                     if(this.state == 11) {
                        if(key == Canvas.KEY_NUM5) {
                           this.state = savedState;
                           frameBusy = true;

                           while(this.pollEvent() != null) {
                              ;
                           }
                        }
                        continue;
                     }

                     // digits extend the typed cheat buffer, any other key counts as '-'
                     int typedChar;
                     switch(key) {
                     case Canvas.KEY_NUM0:
                        typedChar = '0';
                        break;
                     case Canvas.KEY_NUM1:
                        typedChar = '1';
                        break;
                     case Canvas.KEY_NUM2:
                        typedChar = '2';
                        break;
                     case Canvas.KEY_NUM3:
                        typedChar = '3';
                        break;
                     case Canvas.KEY_NUM4:
                        typedChar = '4';
                        break;
                     case Canvas.KEY_NUM5:
                        typedChar = '5';
                        break;
                     case Canvas.KEY_NUM6:
                        typedChar = '6';
                        break;
                     case Canvas.KEY_NUM7:
                        typedChar = '7';
                        break;
                     case Canvas.KEY_NUM8:
                        typedChar = '8';
                        break;
                     case Canvas.KEY_NUM9:
                        typedChar = '9';
                        break;
                     default:
                        typedChar = '-';
                     }

                     this.typed.append((char)typedChar);
                     // Past 12 characters, drops the first 12 - maxCheatLen; with the 8-digit
                     // code, 13 characters shrink to 9, which still holds any code as a suffix.
                     if(this.typed.length() > 12) {
                        this.typed.delete(0, 12 - this.maxCheatLen);
                     }

                     int cheat = -1;

                     // A cheat matches when the typed keys end with its code, so earlier presses
                     // never block a match.
                     for(int k = 0; k < this.cheatCodes.size(); ++k) {
                        String code = (String)this.cheatCodes.elementAt(k);
                        if(this.typed.toString().endsWith(code)) {
                           cheat = ((Integer)this.cheatActions.elementAt(k)).intValue();
                           break;
                        }
                     }

                     // Without a cheat match, keys 2, 4, 6 and 8 become 1, 2, 5 and 6, the MIDP
                     // Canvas UP, LEFT, RIGHT and DOWN game action codes. Key 5 becomes -6, acting
                     // like a key that already sends -6, and other codes pass through unchanged.
                     if(cheat == -1) {
                        int action = key;
                        switch(key) {
                        case Canvas.KEY_NUM2:
                           action = Canvas.UP;
                           break;
                        case Canvas.KEY_NUM4:
                           action = Canvas.LEFT;
                           break;
                        case Canvas.KEY_NUM5:
                           action = -6;
                           break;
                        case Canvas.KEY_NUM6:
                           action = Canvas.RIGHT;
                           break;
                        case Canvas.KEY_NUM8:
                           action = Canvas.DOWN;
                           break;
                        default:
                           break;
                        }

                        // While the save-error message is up, only -6 acts: it hides the message
                        // and recomputes the corner labels through refreshMenu.
                        if(this.showingError) {
                           if(action == -6) {
                              this.showingError = false;
                              this.refreshMenu();
                           }
                           continue;
                        }

                        switch(this.state) {
                        // In state -6, -6 opens screen 20 when DialogFlow.selectLink() allows it, and -7 calls
                        // DialogFlow.pressKey().
                        case -6:
                           if(action == -6 && DialogFlow.selectLink()) {
                              this.showScreen(20);
                           } else if(action == -7) {
                              DialogFlow.pressKey();
                           }
                           break;
                        case -5:
                           BattleScreen.handleKey(action);
                           break;
                        case -3:
                           // Menu keys are ignored for the first 600 ms of the state, while the
                           // bar animation runs.
                           if(stateTime > 600) {
                              switch(this.currentScreenId()) {
                              case 1:
                                 // On screen 1 with exitPrompt set, -7 clears the prompt and
                                 // returns to the game view instead of reaching the screen.
                                 if(exitPrompt && action == -7) {
                                    exitPrompt = false;
                                    this.setState((byte)-5);
                                 } else {
                                    this.handleKey(action);
                                 }
                                 break;
                              case 4:
                                 // Screen 4: -6 starts a transition through goTo, and -7 is
                                 // swallowed.
                                 if(action == -6) {
                                    this.goTo((byte)2, (byte)2, (short)-1);
                                 } else if(action != -7) {
                                    this.handleKey(action);
                                 }
                                 break;
                              case 5:
                                 if(action == -6) {
                                    // Screen 5: -6 opens name entry only for a positive score
                                    // above the tenth high score; otherwise it shows screen 35.
                                    if(BattleScreen.bonusValue > highScores[9] && BattleScreen.bonusValue > 0) {
                                       this.setState((byte)3);
                                    } else {
                                       this.showScreen(35);
                                    }
                                 }
                                 break;
                              default:
                                 this.handleKey(action);
                              }
                           }
                           break;
                        case 3:
                           // While the empty-name message is shown, -6 only dismisses it and
                           // returns focus to nameMode 2.
                           if(nameMode == 3 && action == -6) {
                              nameMode = 2;
                              nameEntryActive = true;
                              continue;
                           }

                           switch(action) {
                           case -6:
                              switch(nameMode) {
                              case 0:
                                 // Appends the highlighted letter; at 6 letters the name is full
                                 // and focus jumps to the nameMode 2 button.
                                 nameEntry = nameEntry + alphabet[cursor];
                                 ++nameLen;
                                 trimName();
                                 if(nameLen >= 6) {
                                    nameMode = 2;
                                 }
                                 break;
                              case 1:
                                 // Deletes the last letter by shortening nameLen and cutting
                                 // nameEntry to match.
                                 if(nameLen > 0) {
                                    --nameLen;
                                    trimName();
                                 }
                                 break;
                              case 2:
                                 // An empty name brings up the nameMode 3 message; any other name
                                 // is inserted into the table.
                                 if(nameLen == 0) {
                                    nameMode = 3;
                                 } else {
                                    this.recordScore();
                                 }
                                 break;
                              default:
                                 break;
                              }
                              break;
                           case Canvas.UP:
                              // Up from a button returns to the grid only while fewer than 6
                              // letters are typed. If the remembered column is below 6 and focus
                              // was on button 2, the cursor jumps to index 52 + 39/4 = 61. If the
                              // column is 6 or more and focus was on button 1, it jumps to 52 +
                              // 13/4 = 55. Otherwise the old cursor is kept.
                              int up = cursor - cols;
                              switch(nameMode) {
                              case 0:
                                 if(up >= 0) {
                                    cursor = up;
                                 }
                                 break;
                              case 1:
                              case 2:
                                 if(nameLen < 6) {
                                    if(up % cols < cols / 2) {
                                       if(nameMode == 2) {
                                          cursor = lastRowStart + 3 * lastRowSpan / 4;
                                       }
                                    } else if(nameMode == 1) {
                                       cursor = lastRowStart + lastRowSpan / 4;
                                    }

                                    nameMode = 0;
                                 }
                                 break;
                              default:
                                 break;
                              }
                              break;
                           case Canvas.LEFT:
                              switch(nameMode) {
                              case 0:
                                 moveCursor(-1);
                                 break;
                              case 2:
                                 nameMode = 1;
                                 break;
                              default:
                                 break;
                              }
                              break;
                           case Canvas.RIGHT:
                              switch(nameMode) {
                              case 0:
                                 moveCursor(1);
                                 break;
                              case 1:
                                 nameMode = 2;
                                 break;
                              default:
                                 break;
                              }
                              break;
                           case Canvas.DOWN:
                              if(nameMode == 0) {
                                 // Down from the grid: a target past index 64 moves focus to a
                                 // button, nameMode 1 for columns 0 to 5 and nameMode 2 for
                                 // columns 6 to 12. For example, cursor 55 gives 68, which is
                                 // column 3, so nameMode 1.
                                 int down = cursor + cols;
                                 if(down >= 65) {
                                    if(down / cols > rows - 1) {
                                       if(down % cols < cols / 2) {
                                          nameMode = 1;
                                       } else {
                                          nameMode = 2;
                                       }
                                    } else {
                                       cursor = 64;
                                    }
                                 } else {
                                    cursor = down;
                                 }
                              }
                              break;
                           default:
                              break;
                           }

                           // Every key in name entry sets the corner labels to 53 on the left and
                           // none on the right.
                           if(this.state == 3) {
                              this.setLabels(53, Integer.MIN_VALUE);
                           }
                           break;
                        case 5:
                           switch(action) {
                           case -7:
                              // In the high-score table, -7 opens screen 9 only when no new score
                              // was entered. After a new entry, -6 goes to screen 9 with a cleared
                              // stack if screen 6 was stacked, and otherwise to screen 35 with the
                              // bar already fully open.
                              if(newScoreIdx < 0) {
                                 this.showScreen(9);
                              }
                              break;
                           case -6:
                              if(newScoreIdx >= 0) {
                                 if(this.inStack(6)) {
                                    this.clearScreens();
                                    this.showScreen(9);
                                 } else {
                                    this.showScreen(35);
                                    barValue = 600;
                                    stateTime = 600;
                                 }
                              }
                              break;
                           case Canvas.UP:
                              --scrollPos;
                              break;
                           case Canvas.DOWN:
                              ++scrollPos;
                              break;
                           default:
                              break;
                           }
                           break;
                        case 10:
                           if(action == Canvas.KEY_NUM0) {
                              this.suspend();
                           }
                           break;
                        default:
                           break;
                        }
                        continue;
                     }

                     // The registered cheat only toggles cheatUnlocked while screen 9 is on top in
                     // the menu state, and it plays sound 1.
                     if(this.currentScreenId() == 9 && this.state == -3 && cheat == 1) {
                        playSound((short)1);
                        cheatUnlocked = !cheatUnlocked;
                     }
                     continue;
                  // Key releases are read and ignored.
                  case 2:
                     ((Integer)event[1]).intValue();
                     continue;
                  default:
                     continue;
                  }
               }

               // Shutdown state -2 repaints before the update as well as after it.
               if(this.state == -2) {
                  this.repaint();
               }

               long now = System.currentTimeMillis();
               long delta;
               // When the clock has gone backwards, the last delta is reused, or 250 ms if there
               // is none.
               if((delta = now - this.startTime) < 0L) {
                  if(this.lastFrameDelta > 0L) {
                     delta = this.lastFrameDelta;
                  } else {
                     delta = 250L;
                  }

                  elapsedTime = (int)(elapsedTime + delta);
               } else {
                  // elapsedTime gets the full delta, but the delta used for stateTime, cooldown
                  // and animation is capped at 250 ms, so a 2 s stall advances animations by only
                  // 250 ms.
                  elapsedTime = (int)(elapsedTime + delta);
                  if(delta > 250L) {
                     delta = 250L;
                  }

                  this.lastFrameDelta = delta;
               }

               this.startTime = now;
               stateTime = (int)((long)stateTime + delta);
               cooldown = (int)((long)cooldown - delta);
               int step = (int)delta;
               // Per-state update; break update skips the bar and frame counters, which happens
               // before the splash has been painted and in pause state 11.
               update: {
                  switch(this.state) {
                  case -6:
                     // Runs DialogFlow.update, and when that leaves DialogFlow.state at 0 acts on the mode it had before:
                     // 1 opens screen 17, 2 shuts down with a save, 3 opens screen 9.
                     byte oldMode = DialogFlow.state;
                     DialogFlow.update();
                     if(DialogFlow.state == 0) {
                        switch(oldMode) {
                        case 1:
                           this.showScreen(17);
                           break;
                        case 2:
                           this.suspend();
                           break;
                        case 3:
                           this.showScreen(9);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case -5:
                     if(!this.paused) {
                        if(step > 250L) {
                           step = 250;
                        }

                        BattleScreen.tick(step);
                     }
                     break;
                  case -3:
                     // Screens not drawn over the game view keep barValue at most 300.
                     if(!this.isOverGameView(this.currentScreenId()) && barValue > 300) {
                        barValue = 300;
                     }
                     break;
                  case -2:
                     // Destroys the MIDlet once at least one frame has been counted in shutdown
                     // state -2.
                     if(frames >= 1) {
                        this.tryDestroy();
                     }
                     break;
                  case -1:
                     this.setState((byte)-4);
                     break;
                  case 2:
                     // A transition ends when barValue has run down to 0: the state returns to
                     // returnState, any pendingPhase goes to BattleScreen.setState, and both pending values are
                     // cleared. Starting from goTo's 600, this takes about 600 ms of capped frame
                     // time.
                     if(barValue == 0) {
                        this.setState(returnState);
                        if(pendingPhase >= 0) {
                           BattleScreen.setState(pendingPhase);
                           pendingPhase = -1;
                        }

                        pendingSlot = -1;
                     }
                     break;
                  case 4:
                     // Loading only begins after paint has drawn the splash once.
                     if(!splashDrawn) {
                        break update;
                     }

                     // One loadStep per frame until 2500 ms have passed; then the second splash,
                     // state 7, gets its own 2500 ms.
                     if(elapsedTime <= 2500) {
                        this.loadStep();
                        break;
                     }

                     this.setState((byte)7);
                     this.startTime = System.currentTimeMillis();
                     break;
                  case 7:
                     if(elapsedTime <= 2500) {
                        this.loadStep();
                        break;
                     }

                     // Releases the splash image and assigns state 12 directly, without setState's
                     // entry work, before falling through.
                     bgImage = null;
                     this.state = 12;
                     elapsedTime = 0;
                     stateTime = 0;
                     // continues loading straight away
                  case 12:
                     this.loadStep();
                     if(gameReady) {
                        // Once loading has finished, language screen 25 comes first when no
                        // language is saved. Otherwise DialogFlow gets that language and either state -6 or
                        // screen 17 follows, depending on DialogFlow.state.
                        if(this.language == -1) {
                           this.showScreen(25);
                        } else {
                           this.waiting = false;
                           DialogFlow.languageIndex = this.language;
                           DialogFlow.setState((byte)1);
                           if(DialogFlow.state == 1) {
                              DialogFlow.update();
                              this.setState((byte)-6);
                           } else {
                              this.waiting = false;
                              this.showScreen(17);
                           }
                        }
                     }
                     break;
                  case 11:
                     break update;
                  default:
                     break;
                  }

                  // The bar closes towards 0 on screen 9, in transitions and in the game view, and
                  // opens towards 600 elsewhere; both ends clamp.
                  if(this.state == -3 && this.currentScreenId() == 9 || this.state == 2 || this.state == -5) {
                     if((barValue -= step) < 0) {
                        barValue = 0;
                     }
                  } else if((barValue += step) > 600) {
                     barValue = 600;
                  }

                  ++frames;
                  screenTimer += step;
               }

               this.repaint();

               try {
                  Thread.sleep(50L);
               } catch (Exception ex) {
                  ;
               }

               // Sleeps 50 ms, then yields until 66 ms have passed since this frame's timestamp,
               // which limits the loop to about 15 frames per second.
               while(System.currentTimeMillis() - this.startTime < 66L) {
                  Thread.yield();
               }
            } else {
               // While paused, only sleeps 200 ms and reschedules, so queued input waits and the
               // timers stand still.
               try {
                  Thread.sleep(200L);
               } catch (Exception ex) {
                  ;
               }
            }

            this.display.callSerially(this);
         } catch (Throwable t) {
            quit();
            this.display.callSerially(this);
         }
      }
   }

   private void repaint() {
      this.repaintPending = true;
      this.canvas.repaint();
   }

   /**
    * Enters the menu state and pushes the screen, or pops back to it if it is already stacked,
    * then calls setMode((byte)1) on the new top screen.
    */
   public final void showScreen(int screenId) {
      this.setState((byte)-3);
      this.pushScreen((short)screenId, true);
      this.currentScreen().setMode((byte)1);
   }

   /**
    * Ignores its argument and opens screen 6 through openScreen with type 3.
    */
   public final void openMenu(short screenId) {
      this.setState((byte)-3);
      this.openScreen((short)6, (byte)3);
   }

   /**
    * Routes a menu key. -7 runs the current screen's back command, the fourth short of its script
    * record, when that is not negative. -6 runs the command whose id getSelectedId() returns. Any
    * other key goes to the screen's handleKey.
    */
   private boolean handleKey(int key) {
      ChoiceList screen = this.currentScreen();
      switch (key) {
      case -7:
         if(screen.backCommand >= 0) {
            this.handleCommand((short)screen.backCommand);
         }
         break;
      case -6:
         this.handleCommand((short)screen.getSelectedId());
         break;
      default:
         screen.handleKey(key);
      }

      return true;
   }

   protected final void queueKeyPressed(int keyCode) {
      this.queueEvent(1, new Integer(keyCode));
   }

   protected final void queueKeyReleased(int keyCode) {
      this.queueEvent(2, new Integer(keyCode));
   }

   /**
    * Stores an event in the slot after writeIdx, wrapping at 20. If that slot still holds an
    * unread event, the new one is dropped, so at most 20 events wait. It locks eventTypes, the
    * same lock pollEvent uses.
    */
   private void queueEvent(int type, Object data) {
      synchronized(this.eventTypes) {
         int slot;
         for(slot = this.writeIdx + 1; slot >= 20; slot -= 20) {
            ;
         }

         if(this.eventTypes[slot] != 0) {
            return;
         }

         this.eventTypes[slot] = type;
         this.eventData[slot] = data;
         this.writeIdx = slot;
      }
   }

   /**
    * Takes the event at readIdx, frees its slot and advances with a wrap at 20; it returns null
    * when that slot is free, meaning the queue is empty.
    */
   private Object[] pollEvent() {
      synchronized(this.eventTypes) {
         int type;
         if((type = this.eventTypes[this.readIdx]) == 0) {
            return null;
         }

         Object[] event = new Object[2];
         event[0] = new Integer(type);
         event[1] = this.eventData[this.readIdx];
         this.eventTypes[this.readIdx] = 0;
         this.eventData[this.readIdx] = null;
         ++this.readIdx;

         while(this.readIdx >= 20) {
            this.readIdx -= 20;
         }

         return event;
      }
   }

   public static int randomInt() {
      return Math.abs(rng.nextInt());
   }

   /**
    * Sets up the input buffers and screen stack, registers the singleton and puts the canvas on the
    * display. State -1 and waiting hold until startApp starts the loop, and any failure during
    * construction is swallowed.
    */
   public GameMidlet() {
      try {
         this.started = false;
         this.state = -1;
         this.waiting = true;
         this.cheatCodes = new Vector();
         this.cheatActions = new Vector();
         this.maxCheatLen = 0;
         this.typed = new StringBuffer(12);
         this.eventTypes = new int[20];
         this.eventData = new Object[20];
         this.readIdx = 0;
         // With writeIdx at 19, the first queued event lands in slot 0, where pollEvent starts
         // reading.
         this.writeIdx = 19;
         this.language = -1;
         this.screenStack = new short[12];
         this.stackTop = -1;
         instance = this;
         this.canvas = new GameCanvas(this);
         this.display = Display.getDisplay(this);
         this.display.setCurrent(this.canvas);
         gameReady = false;
         this.setLabels(Integer.MIN_VALUE, Integer.MIN_VALUE);
         screenTimer = 200;
      } catch (Throwable t) {
         ;
      }
   }

   /**
    * Performs one startup step per call, so the splash keeps repainting between steps. initStep 1
    * registers the cheat, 2 the sound names, 3 the game state and save, 4 and 6 the fonts, 5 the
    * strings, 7 the back buffer and sprites, 8 the header data, 9 the menu script, and 11 finishes
    * and sets gameReady.
    */
   private void loadStep() {
      if(gameReady) {
         return;
      }

      inTransition = true;
      System.gc();
      switch(++initStep) {
      case 1:
         // Registers the only cheat code with action 1 and widens maxCheatLen to its length.
         String code = "84832262";
         this.cheatCodes.addElement(code);
         this.cheatActions.addElement(new Integer(1));
         int length;
         if((length = code.length()) > this.maxCheatLen) {
            this.maxCheatLen = length;
         }
         break;
      case 2:
         String[] names = resourceNames;
         instance.setSound(false, false);
         midiNames = names;
         break;
      case 3:
         gameState = new BattleScreen();
         // The save is read before the strings, so step 5 can pick the string resource of the
         // saved language.
         this.loadGame();
         break;
      case 4:
         font = new BitmapFont();
         // A font that fails to load ends in quit().
         if(!font.load(openResource(3))) {
            quit();
            break;
         }

         try {
            DialogFlow.init(screenW, screenH);
         } catch (Exception ex) {
            ;
         }
         break;
      case 5:
         try {
            int lang;
            if((lang = this.language) < 0) {
               lang = 0;
            }

            // Strings come from resource 5 + language, so language 2 reads resource 7; an unset
            // language of -1 falls back to resource 5.
            loadStrings(lang + 5);
         } catch (Exception ex) {
            ;
         }
         break;
      case 6:
         menuFont = new BitmapFont();
         if(!menuFont.load(openResource(4))) {
            quit();
         }

         textFont = menuFont;
         break;
      case 7:
         backBuffer = Image.createImage(screenW, screenH);
         // The back buffer's Graphics is shared with BattleScreen through BattleScreen.bufferGraphics.
         BattleScreen.bufferGraphics = backGraphics = backBuffer.getGraphics();
         hudSprite = new SpriteSet(7036);
         overlaySprite = new SpriteSet(7062);
         mainSprite = new SpriteSet(7046, false);
         mainSprite.loadFrame(1);
         break;
      case 8:
         loadHeader(openResource(10));
         // Bank 0 is filled later with mainSprite by setState and updateScreen.
         spriteBanks[1] = overlaySprite;
         spriteBanks[2] = hudSprite;
         fonts[0] = menuFont;
         fonts[1] = font;
         break;
      case 9:
         this.loadScreens(openResource(11));
         // Clears flag bit 128, so items gated on it start disabled.
         this.setFlag((short)128, false);
         break;
      case 11:
         BattleScreen.update();
         BattleScreen.prepare();
         gameReady = true;
         break;
      default:
         break;
      }

      inTransition = false;
   }

   /**
    * Recomputes the corner label pair: the error pair while showingError, BattleScreen.updateHud's labels in the game
    * view, the current screen's leftLabel and rightLabel in the menu state, and a pair chosen by newScoreIdx
    * in the high-score table.
    */
   private void refreshMenu() {
      if(this.showingError) {
         this.setLabels(57, Integer.MIN_VALUE);
         return;
      }

      switch (this.state) {
      case -5:
         BattleScreen.updateHud();
         break;
      case -3:
         ChoiceList screen;
         if((screen = this.currentScreen()) != null) {
            this.setLabels(screen.leftLabel, screen.rightLabel);
         }
         break;
      case 5:
         if(newScoreIdx >= 0) {
            this.setLabels(57, Integer.MIN_VALUE);
         } else {
            this.setLabels(Integer.MIN_VALUE, 54);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Only a real change resets screenTimer, which restarts drawOverlay's slide; the old pair is
    * kept for the slide-out.
    */
   public final void setLabels(int left, int right) {
      if(leftLabel != left || rightLabel != right) {
         screenTimer = 0;
         prevLeftLabel = leftLabel;
         prevRightLabel = rightLabel;
         leftLabel = left;
         rightLabel = right;
      }
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Central state switch. It steps out of pause for the comparison so the real state is used,
    * does nothing except re-pause if the target is already current, runs exit work for the old
    * state and entry work for the new one, and resets the timers and frame count. It sets
    * frameBusy, so keys wait until the new state is painted.
    */
   public final void setState(byte newState) {
      boolean wasPaused;
      if(wasPaused = this.state == 11) {
         this.state = savedState;
      }

      if(newState == this.state) {
         if(wasPaused) {
            savedState = this.state;
            this.state = 11;
         }
         return;
      }

      // Leaving the game view stops music; leaving the menu stops it unless keepMidi asks to keep
      // it for this one change.
      if(this.state == -5) {
         stopMusic();
      } else if(this.state == -3) {
         if(!this.keepMidi) {
            stopMusic();
         }

         this.keepMidi = false;
         if(mainSprite != null) {
            mainSprite.clearImage(0);
         }
      }

      byte previous = this.state;
      this.state = newState;
      elapsedTime = 0;
      stateTime = 0;
      switch (this.state) {
      case -6:
         this.setLabels(Integer.MIN_VALUE, Integer.MIN_VALUE);
         break;
      case -5:
         this.paused = false;
         this.clearScreens();
         menuThemePlayed = false;
         spriteBanks[0] = mainSprite;
         this.refreshMenu();
         this.setBg((byte)4);
         break;
      case -3:
         spriteBanks[0] = mainSprite;
         // Coming back from the high-score table keeps barValue, so the bar does not animate
         // again.
         if(previous != 5) {
            barValue = 0;
         }

         this.setBg((byte)3);
         break;
      case 3:
         // Name entry starts with an empty name, focus on the nameMode 2 button, and panel 26
         // sized to the screen.
         nameEntryActive = true;
         nameMode = 2;
         nameEntry = "";
         nameLen = "".length();
         (bgPanel = panels[26]).setBounds(0, 0, screenW, screenH);
         bgPanel.getBounds(26, panelRect);
         cols = 13;
         // 65 letters in 13 columns give 5 rows; the last row starts at 52 and spans 13 cells.
         lastRowStart = ((rows = 65 / cols) - 1) * cols;
         lastRowSpan = 65 - lastRowStart;
         break;
      case 4:
         this.setBg((byte)1);
         break;
      case 5:
         scrollPos = 0;
         this.refreshMenu();
         break;
      case 7:
         try {
            // The second splash image comes from resource 2; a failed load leaves bgImage as it
            // was.
            byte[] data = readResource(2);
            bgImage = Image.createImage(data, 0, data.length);
         } catch (Throwable t) {
            ;
         }
         break;
      default:
         break;
      }

      frames = 0;
      frameBusy = true;
   }

   /**
    * Enters shutdown state -2 before saving, so a failed save does not raise the error message,
    * which saveGame only shows outside state -2.
    */
   private void suspend() {
      this.setState((byte)-2);
      this.saveGame();
   }

   /**
    * Opens screen 28; when BattleScreen.gameMode is 11, the bar and the key delay are skipped by starting both at
    * 600.
    */
   public final void showNotice() {
      System.gc();
      this.showScreen(28);
      if(BattleScreen.gameMode == 11) {
         barValue = 600;
         stateTime = 600;
      }
   }

   /**
    * Type 1 builds a standalone screen whose panel and item set depend on its id (screen 9, a
    * group of seven ids, or the rest); types 2 to 4 are set up by the static initScreen.
    */
   private ChoiceList createScreen(short screenId, byte type) {
      ChoiceList screen = new ChoiceList();
      switch (type) {
      case 1:
         switch(screenId) {
         case 9:
            screen.setStyles(panels[6], (short)-1, (short)12, (short)12, (short)14, (short)13);
            break;
         case 12:
         case 13:
         case 14:
         case 15:
         case 22:
         case 31:
         case 33:
            screen.setStyles(panels[8], (short)19, (short)26, (short)26, (short)28, (short)27);
            screen.setOpaque(false);
            break;
         default:
            screen.setStyles(panels[7], (short)23, (short)13, (short)13, (short)15, (short)14);
            screen.setOpaque(false);
         }

         screen.init((byte)1, font, "", 3, 0, 0, screenW, screenH, 2);
         screen.centered = true;
         screen.layout();
         screen.maxHeight = (short)font.getDescent();
         break;
      case 2:
      case 3:
      case 4:
         initScreen(screen, false);
      }

      return screen;
   }

   /**
    * True when BattleScreen.isGameOver and BattleScreen.gameOver are both false, or when BattleScreen.saveBuffer is set; checkFlag -4 and flag bit 4
    * depend on it.
    */
   private static boolean canSave() {
      return !BattleScreen.isGameOver && !BattleScreen.gameOver || BattleScreen.saveBuffer != null;
   }

   /**
    * Carries out action codes sent by script operation 15 and by direct calls within this method.
    */
   private void handleAction(int action) {
      switch (action) {
      case 0:
         // Action 0: a score above the tenth entry goes to name entry; otherwise the stack is
         // cleared and screen 9 is shown.
         if(BattleScreen.bonusValue > highScores[9]) {
            this.setState((byte)3);
            return;
         }

         this.clearScreens();
         this.showScreen(9);
         return;
      case 1:
      case 2:
      case 3:
         this.keepMidi = true;
         // Actions 1 to 3 pass entry action - 1 of DialogFlow.links to DialogFlow.openLink. Success opens screen 20; otherwise
         // a DialogFlow.state of 3 switches to state -6.
         if(DialogFlow.openLink(DialogFlow.links[action - 1])) {
            this.showScreen(20);
            return;
         }

         if(DialogFlow.state == 3) {
            this.setState((byte)-6);
            return;
         }
         break;
      case 5:
      case 6:
      case 7:
         // Actions 5 to 7 pass 0 to 2 to BattleScreen.setDifficulty, then save.
         BattleScreen.setDifficulty(action - 5);
         this.saveGame();
         return;
      case 8:
         resetHighScores();
         this.saveGame();
         return;
      case 10:
         // Action 10 holds off pause handling while DialogFlow.openUrl runs; a true result shuts down with a
         // save.
         this.waiting = true;
         if(DialogFlow.openUrl()) {
            this.suspend();
            return;
         }

         this.waiting = false;
         return;
      case 11:
         if(DialogFlow.state != 0) {
            this.setState((byte)-6);
            return;
         }

         this.showScreen(9);
         return;
      case 12:
         // Action 12 sets BattleScreen.isGameOver, clears BattleScreen.saveBuffer and saves. With neither of the first two BattleScreen.unlockedFlags
         // entries set and no cheat, it goes straight to action 15; otherwise it opens screen 24.
         BattleScreen.isGameOver = true;
         BattleScreen.saveBuffer = null;
         this.saveGame();
         if(!BattleScreen.unlockedFlags[0] && !BattleScreen.unlockedFlags[1] && !cheatUnlocked) {
            this.handleAction(15);
            return;
         }

         this.pushScreen((short)24, true);
         return;
      case 13:
         BattleScreen.isGameOver = true;
         BattleScreen.saveBuffer = null;
         BattleScreen.inBattle = true;
         BattleScreen.needsIntro = true;

         // Action 13 clears all six BattleScreen.unlockedFlags entries before saving.
         for(int k = 0; k < 6; ++k) {
            BattleScreen.unlockedFlags[k] = false;
         }

         this.saveGame();
         return;
      case 14:
         // inTransition keeps startApp from resuming while BattleScreen.newGame rebuilds and the game view starts.
         inTransition = true;
         BattleScreen.newGame(true);
         this.setState((byte)-5);
         inTransition = false;
         break;
      case 15:
         inTransition = true;
         BattleScreen.newGame(false);
         BattleScreen.inBattle = true;
         BattleScreen.needsIntro = true;
         this.setState((byte)-5);
         inTransition = false;
         return;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
         // Actions 16 to 21 start like action 15, then pass 0 to 5 to BattleScreen.selectMode. Actions 18 to 21 also
         // clear three flags and take BattleScreen.preset from BattleScreen.presets entries 0 to 3.
         this.handleAction(15);
         BattleScreen.selectMode(action - 16);
         if(action >= 18) {
            BattleScreen.hintsEnabled = false;
            BattleScreen.inBattle = false;
            BattleScreen.needsIntro = false;
            BattleScreen.preset = BattleScreen.presets[action - 18];
         }

         BattleScreen.setState((byte)7);
         return;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
         // Actions 22 to 26 choose language 0 to 4 and reload its strings. If screen 9 is stacked,
         // every loaded screen is rebuilt so its texts change.
         this.language = action - 22;
         DialogFlow.languageIndex = this.language;

         try {
            loadStrings(5 + this.language);
         } catch (Throwable t) {
            quit();
         }

         if(this.inStack(9)) {
            for(short k = 0; k < this.screenCount; ++k) {
               if(this.screens[k] != null) {
                  this.loadScreen(this.screens[k], k);
               }
            }
         }

         // While showIntro is still set, the first language choice continues the way the end of
         // loading does.
         if(showIntro) {
            DialogFlow.setState((byte)1);
            if(DialogFlow.state == 1) {
               DialogFlow.update();
               this.setState((byte)-6);
            } else {
               this.showScreen(17);
            }
         }

         this.waiting = false;
         return;
      case 27:
         // Action 27 clears BattleScreen.isGameOver, resets through BattleScreen.resetLevel and BattleScreen.clearProgress, and starts a transition with slot 0
         // and flag 7.
         BattleScreen.isGameOver = false;
         BattleScreen.resetLevel();
         BattleScreen.clearProgress();
         this.goTo((byte)0, (byte)7, (short)-1);
         return;
      default:
         break;
      }
   }

   /**
    * Mode 1 loads its image from resource 1, leaving mode 1 drops the image, and repeating the
    * current mode does nothing.
    */
   private void setBg(byte mode) {
      if(bgId == mode) {
         return;
      }

      if(bgId == 1) {
         bgImage = null;
      }

      bgId = mode;
      if(mode == 1) {
         try {
            byte[] data = readResource(1);
            bgImage = Image.createImage(data, 0, data.length);
         } catch (Throwable t) {
            ;
         }
      }
   }

   private static void resetHighScores() {
      for(int i = 0; i < 10; ++i) {
         highNames[i] = "-";
         highScores[i] = 0;
      }

   }

   /**
    * Reads what saveGame writes: the sound flag, the language byte, ten name and score pairs, then
    * BattleScreen's data from the same stream. Any failure, including a short save, deletes the
    * stored save, resets the table and sets BattleScreen.isGameOver. It returns false in every case.
    */
   private boolean loadGame() {
      try {
         byte[] data = readRecords("cm2.sav", true);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         this.setSound(in.readBoolean(), false);
         this.language = in.readByte();

         for(int i = 0; i < 10; ++i) {
            highNames[i] = in.readUTF();
            highScores[i] = in.readInt();
         }

         BattleScreen.readState(in);
      } catch (Throwable t) {
         deleteRecords("cm2.sav");
         resetHighScores();
         BattleScreen.isGameOver = true;
      }

      return false;
   }

   /**
    * Writes the layout loadGame reads. It is skipped, returning true, before loading finishes or
    * after an earlier failure, and returns false otherwise. A failure deletes the save and,
    * outside shutdown, shows the error message; saveError then stops further attempts.
    */
   protected final boolean saveGame() {
      if(gameReady && !this.saveError) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeBoolean(soundOn);
            out.writeByte(this.language);

            for(int i = 0; i < 10; ++i) {
               out.writeUTF(highNames[i]);
               out.writeInt(highScores[i]);
            }

            BattleScreen.writeState(out);
            if(!writeRecords("cm2.sav", bytes.toByteArray(), true, true, true)) {
               throw new IOException();
            }
         } catch (Exception ex) {
            deleteRecords("cm2.sav");
            if(this.state != -2) {
               this.saveError = true;
               this.showingError = true;
               this.refreshMenu();
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Draws the sliding top panel and the centred opening. barProgress, capped at 300, slides
    * panels[2] down from fully above: scrollOffset = barProgress*h/300 - h, so 150 shows half of
    * it. At 0, hudSprite frames 27 and 28 are drawn in the top corners instead. When noOpening is
    * false, the clip is left on the opening, so later drawing stays inside it.
    */
   public static void drawBar(Graphics gfx, int barProgress, int openProgress, boolean noOpening) {
      Frame topPanel = panels[2];
      clipW = 0;
      clipX = 0;
      if(!noOpening && openProgress > 0) {
         if(openProgress > 300) {
            openProgress = 300;
         }

         Frame screenPanel;
         (screenPanel = panels[6]).setBounds(0, 0, screenW, screenH);
         Frame openPanel;
         (openPanel = panels[5]).setHidden(6, true);
         screenPanel.getBounds(5, scratch);
         // The opening width is openProgress/300 of the width panels[6] reports and is centred, so
         // 150 gives half. An openProgress of 0 or less leaves clipX and clipW at 0, and the final
         // clip then hides whatever is drawn after.
         clipW = openProgress * scratch[2] / 300;
         clipX = (screenW - clipW) / 2;
         openPanel.setBounds(clipX, 0, clipW, screenH);
         openPanel.paint(gfx);
         // Insets the clip by hudSprite.getFrameWidth(26) on each side before mainSprite is drawn
         // centred inside it.
         clipX += hudSprite.getFrameWidth(26);
         clipW -= 2 * hudSprite.getFrameWidth(26);
         gfx.setClip(clipX, 0, clipW, screenH);
         // mainSprite.variant is forced to 1 only for this draw and is then restored.
         byte oldVariant = mainSprite.variant;
         mainSprite.variant = 1;
         mainSprite.drawSequence(gfx, 0, (screenW - mainSprite.getFrameWidth(0)) / 2, (screenH - mainSprite.getFrameHeight(0)) / 2, 0);
         mainSprite.variant = oldVariant;
         openPanel.setHidden(6, false);
      }

      if(barProgress == 0) {
         hudSprite.drawSequence(gfx, 27, 0, 0, 0);
         hudSprite.drawSequence(gfx, 28, screenW - hudSprite.getFrameWidth(28), 0, 0);
      } else {
         gfx.setClip(0, 0, screenW, screenH);
         if(barProgress >= 300) {
            barProgress = 300;
         }

         scrollOffset = barProgress * topPanel.height / 300 - topPanel.height;
         topPanel.setBounds(0, scrollOffset, screenW, topPanel.height);
         topPanel.paint(gfx);
      }

      if(!noOpening) {
         gfx.setClip(clipX, 0, clipW, screenH);
      }

   }

   /**
    * Draws the current state, then resets the clip, overlays the save-error message when it is
    * shown, and clears frameBusy so input is accepted again.
    */
   protected final void paint(Graphics gfx) {
      ++frameCounter;
      switch (this.state) {
      case -6:
         DialogFlow.render(gfx);
         break;
      case -5:
         BattleScreen.paint(gfx);
         break;
      case -4:
      case 4:
      case 7:
         gfx.setColor(16777215);
         gfx.fillRect(0, 0, screenW, screenH);
         if(bgImage != null) {
            gfx.drawImage(bgImage, screenW - bgImage.getWidth() >> 1, screenH - bgImage.getHeight() >> 1, 0);
         }

         splashDrawn = true;
         break;
      case -3: {
         int screenId = this.currentScreenId();
         ChoiceList screen = this.currentScreen();
         currentTitle = screen.text;
         switch(screenId) {
         case 9:
            screen.paint(gfx);
            drawBar(gfx, barValue, 600, true);
            break;
         default:
            if(this.isOverGameView(screenId)) {
               BattleScreen.paint(gfx);
               // The opening stays shut until stateTime reaches 300 and is fully open by 600,
               // because drawBar receives stateTime - 300.
               drawBar(gfx, barValue, stateTime - 300, false);
               screen.paint(gfx);
            } else {
               panels[0].drawFrame(gfx, 0, 0, screenW, screenH);
               drawBar(gfx, barValue, 600, false);
               screen.paint(gfx);
            }
         }

         screen.paintArrows(gfx);
         break;
      }
      case 2: {
         ChoiceList screen = this.currentScreen();
         if(pendingSlot >= 0) {
            BattleScreen.paintPreview(gfx, pendingSlot);
         } else {
            BattleScreen.paint(gfx);
         }

         if(BattleScreen.gameMode == 11 || BattleScreen.gameMode == 7) {
            screen = null;
         }

         // In a transition the opening shrinks from full width to nothing over the first 300 ms.
         drawBar(gfx, barValue, 300 - stateTime, false);
         if(screen != null) {
            screen.paint(gfx);
         }
         break;
      }
      case 3:
         drawNameEntry(gfx);
         break;
      case 5: {
         panels[0].drawFrame(gfx, 0, 0, screenW, screenH);
         drawBar(gfx, barValue, 600, false);
         Frame panel;
         (panel = panels[7]).getBounds(23, scratch);
         BattleScreen.paintTitle(gfx, (short)14);
         panel.getBounds(13, scratch);
         short width = scratch[2];
         int left = (screenW - width) / 2;
         int top = scratch[1] + 3;
         int nameX = font.stringWidth("10 ");
         int visible;
         // Visible rows are the panel height divided by font.getLineHeight(), at most 10. The clamp
         // keeps the last page ending at row 10, so 6 visible rows allow scrollPos 0 to 4.
         if((visible = scratch[3] / font.getLineHeight()) > 10) {
            visible = 10;
         }

         if(scrollPos < 0) {
            scrollPos = 0;
         } else if(scrollPos + visible >= 10) {
            scrollPos = 10 - visible;
         }

         for(int row = scrollPos; row < scrollPos + visible; ++row) {
            // the freshly entered score blinks
            if(newScoreIdx != row || stateTime % 400 >= 200) {
               font.drawString(gfx, "" + (row + 1) + '.', left, top);
               font.drawString(gfx, highNames[row], left + nameX, top);
               font.drawString(gfx, "$" + highScores[row], left, top, width, (short)2);
            }

            top += font.getDescent() + font.getAscent();
         }

         // Scroll marks appear only when not all rows fit: frame 15 when rows are hidden above, 14
         // when rows are hidden below.
         if(visible < 10) {
            if(scrollPos > 0) {
               panel.paintUpTo(gfx, 15);
            }

            if(scrollPos < 10 - visible) {
               panel.paintUpTo(gfx, 14);
            }
         }
         break;
      }
      case 10:
         gfx.setColor(16777215);
         gfx.fillRect(0, 0, screenW, screenH);
         gfx.setColor(0);
         // The exit prompt uses the Graphics default font, not the game fonts.
         gfx.drawString("Press 0 to exit", 10, 10 + gfx.getFont().getHeight() + 2, 20);
         break;
      case 11:
         gfx.setColor(16777215);
         gfx.fillRect(0, 0, screenW, screenH);
         font.drawInRect(gfx, getString(284), new short[]{(short)0, (short)0, (short)screenW, (short)screenH});
         break;
      case 12:
         gfx.setColor(16777215);
         gfx.fillRect(0, 0, screenW, screenH);
         break;
      default:
         break;
      }

      gfx.setClip(0, 0, screenW, screenH);
      if(this.showingError && gameReady) {
         BattleScreen.showMessage(gfx, getString(281));
      }

      frameBusy = false;
   }

   /**
    * Maps a corner label id to its hudSprite frame for the left side, with the right side using
    * the next frame; unknown ids give Integer.MIN_VALUE.
    */
   private static int spriteIndex(int label) {
      switch(label) {
      case 1:
         return 18;
      case 11:
      case 53:
      case 57:
         return 16;
      case 17:
      case 18:
         return 14;
      case 54:
         return 22;
      case 56:
      case 59:
         return 12;
      case 176:
         return 10;
      default:
         return Integer.MIN_VALUE;
      }
   }

   /**
    * Slides a corner label using screenTimer. For the first 200 ms the old label moves out (offset
    * 0 to -100 percent of hudSprite.getFrameWidth of its frame), from 200 to 400 ms nothing shows
    * (offset -200 to -100), and by 600 ms the new label is in place. Labels mapping to the same
    * frame skip the slide. Right-side labels mirror the movement from screenW.
    */
   public final void drawOverlay(Graphics gfx, boolean left, int label, int oldLabel) {
      if(this.state == 11) {
         return;
      }

      if(!firstRun) {
         int timer = screenTimer;
         if(spriteIndex(label) == spriteIndex(oldLabel)) {
            timer = 600;
         }

         // the old label slides out first, then the new one slides in
         int shown = label;
         // Example: timer 500 gives 100*100/200 - 100 = -50, so half of the label is still
         // off-screen.
         int offset = (timer - 400) * 100 / 200 - 100;
         if(timer < 200) {
            shown = oldLabel;
            offset = -(timer * 100) / 200;
         }

         if(shown == Integer.MIN_VALUE || shown < 0) {
            return;
         }

         if(offset > 0) {
            offset = 0;
         }

         short frame = (short)spriteIndex(shown);
         int x = offset * hudSprite.getFrameWidth(frame) / 100;
         if(!left) {
            ++frame;
            x = screenW - x;
         }

         hudSprite.drawSequence(gfx, frame, x, screenH - 1, 0);
      }
   }

   /**
    * Prepares a screen of type 2 with font over the whole display; scrollStep becomes four times
    * font.getLineHeight(), or viewport[3] when that is not positive. alternate picks panels[8] and
    * its item set instead of panels[7].
    */
   public static void initScreen(ChoiceList screen, boolean alternate) {
      screen.clearText();
      screen.init((byte)2, font, "", 3, 0, 0, screenW, screenH, 2);
      int step = font.getLineHeight() << 2;
      screen.layout();
      if(step > 0) {
         screen.scrollStep = step;
      } else {
         screen.scrollStep = screen.viewport[3];
      }

      if(alternate) {
         screen.setStyles(panels[8], (short)19, (short)26, (short)26, (short)28, (short)27);
      } else {
         screen.setStyles(panels[7], (short)23, (short)13, (short)13, (short)15, (short)14);
      }

      screen.setOpaque(false);
   }

   /**
    * Draws the current title centred vertically in height and shifted by scrollOffset, so it moves
    * with the top panel. Nothing is drawn on screen 9, for BattleScreen.Selector or without a title. The clip is
    * widened to the full screen for the draw and then restored.
    */
   public final int drawTitle(Graphics gfx, ChoiceList screen, int x, int y, int width, int height) {
      if(this.currentScreenId() == 9 || screen == BattleScreen.Selector || currentTitle == null) {
         return 0;
      }

      int oldX = 0;
      int oldY = 0;
      int oldW = 0;
      int oldH = 0;
      if(gfx != null) {
         oldX = gfx.getClipX();
         oldY = gfx.getClipY();
         oldW = gfx.getClipWidth();
         oldH = gfx.getClipHeight();
         gfx.setClip(0, 0, screenW, screenH);
      }

      int top = y + scrollOffset + (height - textFont.measureWrappedHeight(currentTitle, width)) / 2;
      int result;
      if(this.currentScreenId() != 25 && this.currentScreenId() != 26) {
         result = textFont.drawString(gfx, currentTitle, x, top, width, (short)3);
      } else {
         // On screens 25 and 26 the title is string 36 plus the selected index, so each language
         // option shows its own name; past index 4 it falls back to the current language.
         String title = getString(36 + screen.cursor);
         if(screen.cursor > 4) {
            title = getString(36 + this.language);
         }

         result = textFont.drawString(gfx, title, x, top, width, (short)3);
      }

      if(gfx != null) {
         gfx.setClip(oldX, oldY, oldW, oldH);
      }

      return result;
   }

   public static void drawText(Graphics gfx, String text) {
      if(text == null) {
         return;
      }

      Frame panel;
      (panel = panels[8]).getBounds(24, scratch);
      gfx.setClip(clipX, scratch[1], clipW, scratch[3]);
      font.drawInRect(gfx, text, scratch);
   }

   /**
    * Draws a list screen's caption through drawText, then resets the clip to the full screen.
    */
   public final void drawChoiceCaption(Graphics gfx, ChoiceList screen, String caption, Frame panel) {
      drawText(gfx, caption);
      gfx.setClip(0, 0, screenW, screenH);
   }

   /**
    * Draws an item's label and returns font.layoutText's result. When nothing is drawn, because
    * the Graphics is null or the item is in a blink-off frame, it returns
    * font.measureWrappedHeight(label, width).
    */
   public final int drawItem(Graphics gfx, ChoiceList screen, int itemId, int x, int y, int width, int clipTop, int clipHeight, boolean selected) {
      int index = screen.indexOfId(itemId);
      String label = screen.labels[index];
      if(gfx != null && selected) {
         font.measureWrappedWidth(label, width);
         int markerY = y + font.getDescent() / 2;
         // The selection marker, overlaySprite frame 3, is skipped in transitions, while a screen
         // drawn over the game view is still opening, and for screens whose getMode() is 2 or 3.
         if(this.state != 2 && (!this.isOverGameView(this.currentScreenId()) || barValue >= 600) && screen.getMode() != 3 && screen.getMode() != 2) {
            int oldX = gfx.getClipX();
            int oldY = gfx.getClipY();
            int oldW = gfx.getClipWidth();
            int oldH = gfx.getClipHeight();
            gfx.setClip(0, 0, screenW, screenH);

            try {
               overlaySprite.drawSequence(gfx, 3, x - 2, markerY + 1, 0);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            gfx.setClip(oldX, oldY, oldW, oldH);
         }
      }

      // item 11 blinks
      boolean visible = true;
      // Item 11 is hidden on 7 of every 15 painted frames.
      if(11 == itemId && frameCounter % 15L < 7L) {
         visible = false;
      }

      if(gfx != null && visible) {
         gfx.setClip(gfx.getClipX(), clipTop, gfx.getClipWidth(), clipHeight);
         int skippedLines = 0;
         // Lines above clipTop are skipped whole: with clipTop 40, y 10 and font.getLineHeight() 12,
         // two lines are skipped and drawing starts at y 34.
         if(y < clipTop) {
            skippedLines = (clipTop - y) / font.getLineHeight();
            y += skippedLines * font.getLineHeight();
         }

         return font.layoutText(gfx, label, x, y, width, (short)1, clipHeight, skippedLines, 32767, false);
      }

      return font.measureWrappedHeight(label, width);
   }

   /**
    * Starts a transition with the bar fully open; the title becomes string titleId when it is
    * non-negative. While it runs, paint draws BattleScreen.paintPreview with slot, and when barValue reaches 0
    * run() enters the game view and passes phase to BattleScreen.setState.
    */
   public final void goTo(byte slot, byte phase, short titleId) {
      if(titleId >= 0) {
         currentTitle = getString(titleId);
      }

      this.setState((byte)2);
      barValue = 600;
      pendingSlot = slot;
      returnState = -5;
      pendingPhase = phase;
   }

   /**
    * True for the screens that paint draws over the game view; screens 1 to 3, 12 to 15 and 27
    * count only while screen 28 is on the stack.
    */
   private boolean isOverGameView(int screenId) {
      switch(screenId) {
      case 1:
      case 2:
      case 3:
      case 12:
      case 13:
      case 14:
      case 15:
      case 27:
         return this.inStack(28);
      case 4:
      case 5:
      case 6:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
         return true;
      default:
         return false;
      }
   }

   /**
    * Inserts the current score: it finds the first row the score beats, so equal scores stay above
    * it, shifts the lower rows down and drops the tenth, then shows the table and saves. Example:
    * with 900, 500, 500, 300, a new 500 lands at index 3.
    */
   private void recordScore() {
      for(newScoreIdx = 0; newScoreIdx < 10 && BattleScreen.bonusValue <= highScores[newScoreIdx]; ++newScoreIdx) {
         ;
      }

      for(int i = 9; i > newScoreIdx; --i) {
         highScores[i] = highScores[i - 1];
         highNames[i] = highNames[i - 1];
      }

      highScores[newScoreIdx] = BattleScreen.bonusValue;
      highNames[newScoreIdx] = nameEntry;
      this.setState((byte)5);
      this.saveGame();
   }

   /**
    * Draws the title, the typed name, the letter grid with its cursor box, and the two buttons.
    * Cells are 10 px wide, each letter is centred in its cell, and the grid is centred in
    * panelRect by its widest row.
    */
   private static void drawNameEntry(Graphics gfx) {
      if(nameEntryActive) {
         bgPanel.setBounds(0, 0, screenW, screenH);
         bgPanel.paint(gfx);
         bgPanel.getBounds(12, rect);
         String title = getString(201);
         textFont.drawInRect(gfx, title, rect);
      }

      bgPanel.getBounds(27, rect);
      if(nameEntry != null) {
         font.drawInRect(gfx, nameEntry, rect);
      }

      int index = 0;
      int top = panelRect[1];
      int gridWidth = 0;

      for(int row = 0; row < rows - 1; ++row) {
         char last = alphabet[(row + 1) * cols - 1];
         // A row's width is nine 10-px steps plus the width of its last letter.
         gridWidth = Math.max(10 * (cols - 1) + font.charAdvance(last), gridWidth);
      }

      int left = panelRect[0] + (panelRect[2] - gridWidth) / 2;

      for(int row = 0; row < rows; ++row) {
         int x = left;

         for(int col = 0; col < cols && index < 65; ++col) {
            char letter = alphabet[index];
            byte letterWidth = font.charAdvance(letter);
            int pad = (10 - letterWidth) / 2;
            if(nameMode == 0 && index == cursor) {
               int boxWidth = font.charAdvance('W') + 2;
               gfx.setClip(0, 0, screenW, screenH);
               gfx.setColor(14916148);
               gfx.fillRect(x - (boxWidth - letterWidth) / 2 + pad, top, boxWidth, font.getDescent() + 1);
            }

            font.drawChar(gfx, letter, x + pad, top);
            ++index;
            x += 10;
         }

         top += font.getDescent() + font.getAscent();
      }

      gfx.setClip(0, 0, screenW, screenH);
      bgPanel.getBounds(24, rect);
      // Both buttons sit on the line just below the grid.
      rect[1] = (short)top;
      String back = getString(49);
      if(nameMode == 1) {
         int boxWidth = font.stringWidth(back) + 4;
         gfx.setColor(14916148);
         gfx.fillRect(rect[0] + (rect[2] - boxWidth) / 2, rect[1], boxWidth, font.getDescent() + 2);
      }

      font.drawString(gfx, back, rect[0], rect[1], rect[2], (short)3);
      bgPanel.getBounds(25, rect);
      rect[1] = (short)top;
      String done = getString(50);
      if(nameMode == 2) {
         int boxWidth = font.stringWidth(done) + 4;
         gfx.setColor(14916148);
         gfx.fillRect(rect[0] + (rect[2] - boxWidth) / 2, rect[1], boxWidth, font.getDescent() + 2);
      }

      font.drawString(gfx, done, rect[0], rect[1], rect[2], (short)3);
      // nameMode 3 overlays message string 52 through BattleScreen.showMessage.
      if(nameMode == 3) {
         BattleScreen.showMessage(gfx, getString(52));
      }

   }

   private static void trimName() {
      if(nameEntry.length() > nameLen) {
         nameEntry = nameEntry.substring(0, nameLen);
      }

   }

   /**
    * Moves within the current row and wraps: cursor 12 with +1 gives 0, and cursor 13 with -1
    * gives 25.
    */
   private static void moveCursor(int direction) {
      int row = cursor / cols;
      int newIndex;
      if((newIndex = (cursor + direction + cols) % cols + row * cols) >= 65) {
         if(direction > 0) {
            newIndex = lastRowStart;
         } else {
            newIndex = 64;
         }
      }

      cursor = newIndex;
   }

   /**
    * Reads the header resource: the sprite bank count, one skipped byte, the font count, the
    * constant count with that many ints, then a short panel count and each panel's data. Every
    * panel is read before initBits() runs on any of them, and an error leaves the arrays partly filled.
    */
   private static void loadHeader(DataInputStream in) {
      try {
         byte spriteCount = in.readByte();
         in.readByte();
         byte fontCount = in.readByte();
         spriteBanks = new SpriteSet[spriteCount];
         fonts = new BitmapFont[fontCount];
         constants = new int[constCount = in.readByte()];

         for(int k = 0; k < constCount; ++k) {
            constants[k] = in.readInt();
         }

         panels = new Frame[panelCount = in.readShort()];

         for(int k = 0; k < panelCount; ++k) {
            panels[k] = new Frame();
            panels[k].read(in);
         }

         for(int k = 0; k < panelCount; ++k) {
            panels[k].initBits();
         }
      } catch (Exception ex) {
         ;
      }

   }

   public static void setSprite(short id, SpriteSet sprite) {
      spriteBanks[id] = sprite;
   }

   /**
    * An out-of-range index gives null instead of an exception.
    */
   public static SpriteSet getSprite(int id) {
      try {
         return spriteBanks[id];
      } catch (Exception ex) {
         return null;
      }
   }

   public static BitmapFont getFont(int id) {
      return fonts[id];
   }

   public static Frame getPanel(int id) {
      return panels[id];
   }

   public static int getConstant(int index) {
      return constants[index];
   }

   /**
    * Loads a string table and reads past its 9-byte header (an int, a boolean and two shorts),
    * which is why getString's offsets start at byte 9.
    */
   private static void loadStrings(int id) throws IOException {
      stringData = readResource(id);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(stringData));
      in.readInt();
      in.readBoolean();
      in.readShort();
      in.readShort();
   }

   /**
    * Reads the big-endian 2-byte offset of the id at 9 + 2*id, then collects bytes up to a zero
    * byte, each as a char from 0 to 255; id 3 reads its offset from bytes 15 and 16. Negative ids
    * give an empty string, and a read past the data gives null.
    */
   public static String getString(int id) {
      if(id < 0) {
         return "";
      } else {
         try {
            int entry = 9 + id * 2;
            int offset = (stringData[entry] & 255) << 8 | stringData[entry + 1] & 255;
            StringBuffer sb = new StringBuffer();

            byte c;
            for(c = stringData[offset]; c != 0; c = stringData[++offset]) {
               sb.append(c < 0?(char)(c + 256):(char)c);
            }

            String text = sb.toString();
            sb.setLength(0);
            return text;
         } catch (Exception ex) {
            return null;
         }
      }
   }

   /**
    * Replaces any playing MIDI with /<name>.mid for the sound index. It is silent with sound off,
    * a call within 50 ms of the last accepted one is dropped, and a player that fails to start is
    * stopped and released.
    */
   private static synchronized void playMidi(int soundId) {
      if(soundOn) {
         long now;
         if((now = System.currentTimeMillis()) - lastMidiTime < 50L) {
            ;
         } else {
            lastMidiTime = now;
            if(player != null) {
               stopMusic();
            }

            try {
               player = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + midiNames[soundId] + ".mid"), "audio/midi");
            } catch (Exception ex) {
               player = null;
               return;
            }

            try {
               player.realize();
               player.prefetch();
               player.addPlayerListener(instance);
               player.start();
            } catch (Exception ex) {
               stopMusic();
            }

         }
      }
   }

   public static synchronized void stopMusic() {
      if(player != null) {
         player.removePlayerListener(instance);

         try {
            player.stop();
         } catch (Exception ex) {
            ;
         }

         try {
            player.deallocate();
         } catch (Exception ex) {
            ;
         }

         player.close();
         player = null;
      }
   }

   public void playerUpdate(Player p, String event, Object data) {
      if(event.equals("endOfMedia") | event.equals("deviceUnavailable") | event.equals("error")) {
         stopMusic();
      }

   }

   /**
    * Sets sound on or off, stopping music when it is turned off; playFeedback plays sound 12.
    */
   private void setSound(boolean on, boolean playFeedback) {
      soundOn = on;
      if(!on) {
         stopMusic();
      }

      if(playFeedback) {
         playSound((short)12);
      }

   }

   /**
    * Plays nothing before the instance exists or while paused in state 11.
    */
   public static void playSound(short soundId) {
      if(instance != null && instance.state != 11) {
         playMidi(soundId);
      }

   }

   /**
    * Reads the menu script resource: the screen count, a skipped byte, scriptBase, the script
    * length, then the script bytes, looping because a read may return fewer bytes than asked.
    */
   private void loadScreens(DataInputStream in) {
      try {
         this.screenCount = in.readByte();
         in.readByte();
         this.screens = new ChoiceList[this.screenCount];
         this.screenOwned = new boolean[this.screenCount];
         this.scriptBase = in.readShort();
         short length = in.readShort();
         this.script = new byte[length];

         int read;
         for(int i = 0; i < length && (read = in.read(this.script, i, length - i)) >= 0; i += read) {
            ;
         }

      } catch (Exception ex) {
         ;
      }
   }

   private void setFlag(short flag, boolean enabled) {
      if(enabled) {
         this.flags |= flag;
      } else {
         this.flags &= ~flag;
      }

   }

   public final ChoiceList currentScreen() {
      return this.stackTop == -1?null:this.screens[this.screenStack[this.stackTop]];
   }

   /**
    * Fills a screen from the script: titles and command ids come through loadScreenText, then each
    * item adds its id, its text and checkFlag's verdict. An item record at scriptBase + 2*itemId
    * holds a text id, a flag byte and a count of 3-byte operations.
    */
   private void loadScreen(ChoiceList screen, short screenId) {
      this.screens[screenId] = screen;
      this.loadScreenText(screen, screenId);
      byte count = this.readByte();

      for(int k = 0; k < count; ++k) {
         short itemId = this.readShort();
         int back = this.scriptPos;
         this.scriptPos = this.readShortAt(this.scriptBase + (itemId << 1));
         short textId = this.readShort();
         byte flag = this.readByte();
         String text = getString(textId);
         int slot = screen.count++;
         screen.ids[slot] = itemId;
         screen.labels[slot] = text;
         screen.enabled[slot] = true;
         screen.layout();
         screen.setEnabledById(itemId, this.checkFlag(flag));
         byte extra = this.readByte();
         this.scriptPos += extra * 3;
         this.scriptPos = back;
      }

      if(screenId == 9) {
         // drop the entries of slots that do not exist
         int slot = DialogFlow.linkCount;
         while(slot < 3) {
            int index = screen.indexOfId(11 + slot++);
            if(index != -1) {
               for(int m = index; m < screen.count - 1; ++m) {
                  screen.ids[m] = screen.ids[m + 1];
                  screen.labels[m] = screen.labels[m + 1];
                  screen.enabled[m] = screen.enabled[m + 1];
                  if(screen.groupOf != null) {
                     screen.groupOf[m] = screen.groupOf[m + 1];
                  }
               }

               --screen.count;
               // When the selection index cursor is no longer below the entry count, scrollUp() is
               // called on the screen.
               if(screen.cursor >= screen.count) {
                  screen.scrollUp();
               }

               screen.layout();
            }
         }

         // Entries from 11 onward that remain are renamed from DialogFlow.links in language DialogFlow.languageIndex.
         for(int k = 0; k < DialogFlow.linkCount; ++k) {
            String name = DialogFlow.links[k].lines[DialogFlow.languageIndex];
            int index;
            if((index = screen.indexOfId(k + 11)) != -1) {
               screen.labels[index] = name;
               screen.layout();
            }
         }
      }
   }

   /**
    * Refreshes a screen after it has come to the top: the corner labels, sprite bank 0 and
    * per-screen content. For screen 9 it also calls BattleScreen.enterMenu and creates or resets mainSprite.
    */
   private void updateScreen(boolean freshEntry) {
      ChoiceList screen = this.currentScreen();
      frameBusy = true;
      this.refreshMenu();
      short screenId;
      if((screenId = (short)this.currentScreenId()) == 9) {
         BattleScreen.enterMenu();
         if(mainSprite == null) {
            mainSprite = new SpriteSet(7046, true);
         } else {
            mainSprite.loadFrame(0);
         }

         spriteBanks[0] = mainSprite;
      } else {
         spriteBanks[0] = mainSprite;
      }

      switch(screenId) {
      case 0:
      case 1:
      case 2:
      case 3:
         try {
            // Screens 0 to 3 load text resource 12 + id + 4*language, so screen 2 in language 1
            // reads resource 18; screen 0 gets $VERSION replaced by the MIDlet-Version attribute.
            String text = new String(readResource(12 + screenId + (this.language << 2)));
            if(screenId == 0) {
               int at;
               if((at = text.indexOf("$VERSION")) == -1) {
                  at = text.indexOf("$VERSION".toLowerCase());
               }

               if(at != -1) {
                  String head = text.substring(0, at);
                  String version = this.getAppProperty("MIDlet-Version");
                  String tail = text.substring(at + "$VERSION".length());
                  text = head + version + tail;
               }
            }

            screen.setCaption(text);
         } catch (Exception ex) {
            ;
         }
         break;
      case 9:
         if(firstMenu) {
            firstMenu = false;
         }

         if(!menuThemePlayed) {
            // Sound 26, main_menu_theme, plays once and then waits until setState -5 clears
            // menuThemePlayed.
            playSound((short)26);
            menuThemePlayed = true;
         }
         break;
      case 12:
         screen.setCaption(getString(265) + getString(267 + BattleScreen.difficulty));
         break;
      case 17:
         showIntro = false;
         int textId = 42;
         // Screen 17 shows text 41 with sound on and 42 with sound off.
         if(soundOn) {
            textId = 41;
         }

         screen.selectId(textId);
         break;
      case 23:
      case 37:
         screen.restoreSaved();
         break;
      case 24:
         for(int k = 0; k < 6; ++k) {
            // Screen 24 enables items 58 to 63 for each set BattleScreen.unlockedFlags entry, or all six with the
            // cheat.
            screen.setEnabledById(k + 58, BattleScreen.unlockedFlags[k] || cheatUnlocked);
         }
         break;
      default:
         break;
      }

      screen.refresh();
   }

   /**
    * Empties the stack, drops the screens that pushScreen created and forgets sharedScreen; screen
    * slots that point to the shared object keep it.
    */
   public final void clearScreens() {
      this.stackTop = -1;

      for(int k = 0; k < this.screenCount; ++k) {
         if(this.screenOwned[k] && this.screens[k] != null) {
            this.screens[k] = null;
            this.screenOwned[k] = false;
         }
      }

      this.sharedScreen = null;
      System.gc();

      try {
         Thread.yield();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * Item enable rule: -4 follows canSave, -3 needs sound off, -2 needs sound on, -1 is always on,
    * and any other value needs its bits set in flags.
    */
   private boolean checkFlag(int condition) {
      switch(condition) {
      case -4:
         return canSave();
      case -3:
         return !soundOn;
      case -2:
         return soundOn;
      case -1:
         break;
      default:
         if((this.flags & condition) == 0) {
            return false;
         }
         break;
      }

      return true;
   }

   /**
    * Refreshes the flag bits from BattleScreen and reapplies every item's enabled state without
    * reloading texts. It skips the 12 bytes of the screen record, the six shorts loadScreenText
    * reads, to reach the item count.
    */
   private void refreshItems(int screenId, ChoiceList screen) {
      if(gameState != null) {
         this.setFlag((short)8, BattleScreen.gameMode == 0 && BattleScreen.inBattle);
         this.setFlag((short)64, BattleScreen.gameOver);
         this.setFlag((short)4, !canSave());
         this.setFlag((short)16, !BattleScreen.inBattle && !BattleScreen.gameOver && (BattleScreen.gameMode == 0 || BattleScreen.gameMode == 9 || BattleScreen.gameMode == 10));
         this.setFlag((short)32, !BattleScreen.gameOver);
         this.setFlag((short)2, true);
      }

      this.scriptPos = this.readShortAt(screenId << 1);
      this.scriptPos += 12;
      byte count = this.readByte();

      for(int k = 0; k < count; ++k) {
         short itemId = this.readShort();
         int back = this.scriptPos;
         this.scriptPos = this.readShortAt(this.scriptBase + (itemId << 1));
         this.readShort();
         screen.setEnabledById(itemId, this.checkFlag(this.readByte()));
         this.scriptPos = back;
      }

   }

   /**
    * Pops back to screenId if it is already stacked. Otherwise it creates and loads the screen on
    * first use, replaces the top entry unless that screen's getMode() is 1, and pushes the id.
    * It then refreshes item states, optionally calls restoreSaved() and runs updateScreen.
    */
   private void pushScreen(short screenId, boolean restore) {
      if(this.inStack(screenId)) {
         this.popToScreen(screenId);
         return;
      }

      ChoiceList screen;
      if((screen = this.screens[screenId]) == null) {
         this.screens[screenId] = screen = this.createScreen(screenId, (byte)1);
         this.screenOwned[screenId] = true;
         this.loadScreen(screen, screenId);
      }

      if(this.stackTop > -1 && this.screens[this.screenStack[this.stackTop]].getMode() != 1) {
         --this.stackTop;
      }

      ++this.stackTop;
      this.screenStack[this.stackTop] = screenId;
      this.refreshItems(screenId, screen);
      if(restore) {
         screen.restoreSaved();
      }

      this.updateScreen(true);
   }

   private int currentScreenId() {
      return this.stackTop < 0?-1:this.screenStack[this.stackTop];
   }

   private boolean inStack(int screenId) {
      for(int i = 0; i <= this.stackTop; ++i) {
         if(this.screenStack[i] == screenId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Pops until screenId is on top; if it was not stacked at all, the stack ends empty and it is
    * pushed fresh.
    */
   private void popToScreen(int screenId) {
      boolean found = true;

      while(this.screenStack[this.stackTop] != screenId) {
         --this.stackTop;
         if(this.stackTop == -1) {
            found = false;
            break;
         }
      }

      if(!found) {
         this.stackTop = -1;
         this.pushScreen((short)screenId, true);
      } else {
         this.refreshItems(screenId, this.currentScreen());
         this.updateScreen(false);
      }
   }

   /**
    * Opens screenId as a screen of the given type, using sharedScreen when it has no object of its
    * own; the object is loaded with that screen's texts each time before it is pushed.
    */
   public final void openScreen(short screenId, byte type) {
      if(this.screens[screenId] == null) {
         if(this.sharedScreen == null) {
            this.sharedScreen = this.createScreen(screenId, (byte)2);
         }

         this.screens[screenId] = this.sharedScreen;
      }

      ChoiceList screen = this.screens[screenId];
      this.loadScreenText(screen, screenId);
      screen.setMode(type);
      this.pushScreen(screenId, false);
   }

   /**
    * Runs built-in behaviour for some command ids, then the script operations stored for the id. A
    * command record holds a short, a byte and an operation count, followed by that many
    * operations, each an op byte and a short argument.
    */
   private void handleCommand(short cmd) {
      switch (cmd) {
      case 9:
         inTransition = true;
         this.setState((byte)-5);
         BattleScreen.start();
         inTransition = false;
         break;
      case 14:
         newScoreIdx = -1;
         this.keepMidi = true;
         this.setState((byte)5);
         break;
      case 80:
      case 107:
      case 109:
         // Commands 80, 107 and 109 go straight to the game view when BattleScreen.gameMode is 11; otherwise they
         // start a transition back to it that ends when barValue runs down.
         if(BattleScreen.gameMode == 11) {
            this.setState((byte)-5);
            break;
         }

         this.setState((byte)2);
         returnState = -5;
         break;
      case 102:
         this.handleAction(27);
         break;
      case 103:
         this.showScreen(9);
         break;
      case 106:
         BattleScreen.reset();
         break;
      case 108:
         BattleScreen.resetLevel();
         this.setState((byte)-5);
         BattleScreen.setState((byte)11);
         BattleScreen.drawCurrentItem();
         BattleScreen.elapsedTime = 600;
         break;
      default:
         break;
      }

      // Negative ids have no script record.
      if(cmd < 0) {
         return;
      }

      // run the script operations attached to the command
      this.scriptPos = this.readShortAt(this.scriptBase + (cmd << 1));
      this.readShort();
      this.readByte();
      byte count = this.readByte();
      // next keeps the position after each operation, because pushes and pops move scriptPos
      // through refreshItems and loadScreen.
      int next = this.scriptPos;

      for(int k = 0; k < count; ++k) {
         this.scriptPos = next;
         byte op = this.readByte();
         short arg = this.readShort();
         next = this.scriptPos;
         switch(op) {
         case 1:
            // Op 1 pops one screen and refreshes the new top.
            --this.stackTop;
            this.refreshItems(this.currentScreenId(), this.currentScreen());
            this.updateScreen(false);
            break;
         case 2:
            this.popToScreen(arg);
            break;
         case 3:
            this.pushScreen(arg, true);
            break;
         case 4:
            this.setState((byte)arg);
            break;
         case 5:
            DialogFlow.setState((byte)2);
            if(DialogFlow.state == 2) {
               DialogFlow.update();
               this.setState((byte)-6);
               break;
            }

            this.suspend();
            break;
         case 6:
         case 7:
            // Ops 6 and 7 turn sound on or off, with a non-zero arg playing sound 12, then refresh
            // the current screen's items.
            this.setSound(op == 6, arg != 0);
            this.refreshItems(this.screenStack[this.stackTop], this.currentScreen());
            this.currentScreen().scrollUp();
            break;
         case 8:
            this.openScreen(arg, (byte)2);
            break;
         case 9:
            this.clearScreens();
            break;
         case 12:
            this.openScreen(arg, (byte)3);
            break;
         case 14:
            // Op 14 skips one more byte and a short, then calls refresh() on the top screen.
            ++this.scriptPos;
            this.readShort();
            this.currentScreen().refresh();
            break;
         case 15:
            this.handleAction(arg);
            break;
         default:
            break;
         }
      }
   }

   private byte readByte() {
      return this.script[this.scriptPos++];
   }

   private short readShort() {
      return this.readShortAt(this.scriptPos);
   }

   /**
    * Reads a big-endian short at offset and leaves scriptPos just past it; readShort does the same
    * at the current position.
    */
   private short readShortAt(int offset) {
      this.scriptPos = offset;
      return (short)((this.script[this.scriptPos++] & 255) << 8 | this.script[this.scriptPos++] & 255);
   }

   /**
    * Reads the screen record at the offset stored at 2*id: the title string id, the text string
    * id, then four shorts into savedId, backCommand, leftLabel and rightLabel. handleKey runs
    * backCommand on key -7 and refreshMenu passes the two labels to setLabels. Returns
    * the position after the record, where the item count begins.
    */
   private int loadScreenText(ChoiceList screen, short screenId) {
      this.scriptPos = this.readShortAt(screenId << 1);
      screen.reset();
      screen.text = getString(this.readShort());
      screen.layout();
      screen.setCaption(getString(this.readShort()));
      screen.savedId = this.readShort();
      screen.backCommand = this.readShort();
      screen.leftLabel = this.readShort();
      screen.rightLabel = this.readShort();
      return this.scriptPos;
   }

   /**
    * Reassembles what writeRecords stored, reading name~0, name~1 and so on until one is missing,
    * with 100 ms pauses between accesses. Data carrying the two header ints and a matching length
    * gives just the payload; data without that header comes back as is; a length mismatch gives
    * emptyBytes; and no chunks give null.
    */
   private static byte[] readRecords(String name, boolean option) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         Thread.sleep(100L);
      } catch (Exception ex) {
         ;
      }

      boolean done = false;
      int chunk = 0;

      while(!done) {
         byte[] data = readRecord(name + "~" + chunk);

         try {
            Thread.sleep(100L);
         } catch (Exception ex) {
            ;
         }

         if(data != null) {
            try {
               out.write(data);
            } catch (Exception ex) {
               ;
            }

            ++chunk;
            continue;
         }

         done = true;
      }

      if(chunk > 0) {
         byte[] all = out.toByteArray();

         try {
            // header: two magic numbers and the payload length
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
            int magic1 = in.readInt();
            int magic2 = in.readInt();
            if(magic1 != 305419896 || magic2 != -2023406815) {
               return all;
            }

            int length;
            if((length = in.readInt()) == all.length - 12) {
               byte[] payload = new byte[length];
               in.read(payload);
               return payload;
            }

            return emptyBytes;
         } catch (Exception ex) {
            return all;
         }
      }

      return null;
   }

   /**
    * Returns record 1 of an existing store, or null if the store is missing or empty; an opened
    * store is closed in every case.
    */
   private static byte[] readRecord(String name) {
      RecordStore store = null;
      byte[] data = null;

      try {
         if((store = RecordStore.openRecordStore(name, false)).getNumRecords() > 0) {
            data = store.getRecord(1);
         }
      } catch (Exception ex) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception ex) {
               ;
            }
         }

      }

      return data;
   }

   /**
    * Deletes the bare name and name~0 up to the highest numbered chunk found. Suffixes that are
    * not numbers are ignored when finding the highest, and missing stores are skipped.
    */
   private static void deleteRecords(String name) {
      String[] stores;
      if((stores = RecordStore.listRecordStores()) == null) {
         return;
      }

      int highest = 0;

      int i;
      for(i = 0; i < stores.length; ++i) {
         if(stores[i].startsWith(name + "~")) {
            try {
               int part;
               if((part = Integer.parseInt(stores[i].substring((name + "~").length()))) > highest) {
                  highest = part;
               }
            } catch (NumberFormatException ex) {
               ;
            }
         }
      }

      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception ex) {
         ;
      }

      for(i = 0; i <= highest; ++i) {
         try {
            RecordStore.deleteRecordStore(name + "~" + i);
         } catch (Exception ex) {
            ;
         }
      }
   }

   /**
    * Replaces stored data: it deletes the old chunks, prefixes a 12-byte header of two fixed ints
    * and the length, and writes the result in 4096-byte chunks to name~0, name~1 and so on. It
    * returns false on the first failure, which can leave some chunks already written.
    */
   private static boolean writeRecords(String name, byte[] data, boolean option1, boolean option2, boolean option3) {
      byte[] packed;
      try {
         Thread.sleep(100L);
         deleteRecords(name);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(305419896);
         out.writeInt(-2023406815);
         out.writeInt(data.length);
         out.write(data);
         packed = bytes.toByteArray();
      } catch (Exception ex) {
         return false;
      }

      // stored in 4096 byte chunks, one record store per chunk
      int chunks = packed.length / 4096 + 1;

      for(int k = 0; k < chunks; ++k) {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name + "~" + k, true);
            // k << 12 is k * 4096, the chunk's start in packed.
            int offset = k << 12;
            int length;
            if((length = packed.length - offset) > 4096) {
               length = 4096;
            }

            Thread.sleep(100L);
            // Overwrites record 1 when the store already has one, and adds it otherwise.
            if(store.getNumRecords() > 0) {
               store.setRecord(1, packed, offset, length);
            } else {
               store.addRecord(packed, offset, length);
            }

            Thread.sleep(100L);
         } catch (Exception ex) {
            return false;
         } finally {
            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception ex) {
                  ;
               }
            }

         }
      }

      return true;
   }

   static {
      firstRun = true;
      leftLabel = Integer.MIN_VALUE;
      rightLabel = Integer.MIN_VALUE;
      firstMenu = true;
      showIntro = true;
      rng = new Random(System.currentTimeMillis());
      resourceIds = new short[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 5000, 6000, 7000, 7001, 7002, 7003, 7004, 7005, 7006, 7007, 7008, 7009, 7010, 7011, 7012, 7013, 7014, 7015, 7016, 7017, 7018, 7019, 7020, 7021, 7022, 7023, 7024, 7025, 7026, 7027, 7028, 7029, 7030, 7031, 7032, 7033, 7034, 7035, 7036, 7037, 7042, 7043, 7044, 7045, 7046, 7047, 7048, 7049, 7050, 7051, 7060, 7061, 7062, 7063, 7064, 7065, 7066, 7067, 7068, 7069, 7070, 7071, 7072, 7073, 7074, 7075, 7076, 7077, 7078, 7079, 7080, 7081, 7082, 7083, 7084, 7085, 7086, 7087, 7088, 7089, 7090, 7091, 7092, 7093, 7094, 7095, 7096, 7097, 7098, 7099, 7100, 7101, 7102, 7103, 7104, 7105, 7106, 7107, 7108, 7109, 7110, 7111, 7112, 7113, 7114, 7115, 7116, 7117, 7118, 7119, 7120, 7121, 7122, 7123, 7124, 7125, 7126, 7127, 7128, 7129, 7130, 7131, 7132, 7133, 7134, 7135, 7136, 7137, 7138, 7139, 7140, 7141, 7142, 7143, 7144, 7145};
      resourceNames = new String[]{"baker_goal_reached", "customer_angry", "customer_arrival", "customer_leaves", "customer_leaves_happy", "decorator", "error", "froster", "level_complete", "money", "oven", "oven_ready", "pick_up", "place_down", "shop_closed", "toaster_ready", "trash", "tv", "alien_theme", "arctic_theme", "big_band_theme", "city_theme", "comic_theme", "generic_theme_1", "generic_theme_2", "generic_theme_3", "main_menu_theme", "shopping_theme", "water_theme"};
      pendingSlot = -1;
      pendingPhase = -1;
      bgId = 0;
      scratch = new short[4];
      screenTimer = 200;
      prevLeftLabel = Integer.MIN_VALUE;
      prevRightLabel = Integer.MIN_VALUE;
      // frames and initStep start at -1; loadStep's first call raises initStep to 0, which no step
      // handles.
      frames = -1;
      initStep = -1;
      highNames = new String[10];
      highScores = new int[10];
      newScoreIdx = -1;
      // Exactly 65 characters, the bound the name entry code uses for its grid.
      alphabet = new char[]{'A', 'Æ', 'Â', 'À', 'Á', 'Ä', 'B', 'C', 'Ç', 'D', 'E', 'Ê', 'È', 'É', 'Ë', 'F', 'G', 'H', 'I', 'Î', 'Ì', 'Í', 'Ï', 'J', 'K', 'L', 'M', 'N', 'Ñ', 'O', 'Ô', 'Ò', 'Ó', 'Ö', 'Œ', 'P', 'Q', 'R', 'S', 'T', 'U', 'Û', 'Ù', 'Ú', 'Ü', 'V', 'W', 'X', 'Y', 'Z', 'ß', '-', '&', '?', '!', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
      rect = new short[4];
      panelRect = new short[4];
      player = null;
      midiNames = null;
      lastMidiTime = 0L;
      emptyBytes = new byte[1];
   }
}
