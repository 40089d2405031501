/*
 * Runs the whole game from one worker thread that startApp creates and starts. Each pass of run
 * drains a ring of key events queued by the canvas and advances a byte state machine by the
 * elapsed time. It then repaints through paintGame. The states cover loading (4, 7, 12), scripted
 * menu panels (-3), play handed to Director (-5), a store handled by MenuHandler (-6), a timed
 * transition (2), name entry (3), the high-score table (5), pause (11) and exit (-2, 10). Panels
 * are built from a binary script that openPanel, runActions and executeScript walk through the
 * shared scriptPos cursor, over a stack of open panel ids. Sound, the string-table index, high
 * scores and Director data persist in chunked record stores, and the loop and lifecycle calls
 * share static state under lock.
 */
package sprite.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable {
   /**
    * Phases of the name-entry screen: ENTERING moves a cursor over the letter grid, BACKSPACE and
    * SAVE are the two buttons below it, and DONE shows the empty-name dialog until select is
    * pressed again.
    */
   private static final int ENTRY_ENTERING = 0;
   private static final int ENTRY_BACKSPACE = 1;
   private static final int ENTRY_SAVE = 2;
   private static final int ENTRY_DONE = 3;

   /**
    * True only while repaintCanvas is blocked in serviceRepaints, so it marks a paint that runs
    * synchronously from the worker thread.
    */
   public boolean repainting;
   private boolean pauseSkipped;
   /**
    * Milliseconds since the last setState; run adds the clamped frame delta and setState resets it
    * to zero.
    */
   protected static int stateTimer;
   /**
    * Like stateTimer but fed the unclamped delta, so the loading states 4 and 7 can end after 2500
    * ms of wall time even when frames are slow.
    */
   private static int totalTimer;
   public static boolean entityBusy;
   public static boolean busy;
   /**
    * Counts down by each frame's delta; startApp restarts the game only while it is zero or below.
    */
   private static int cooldown;
   private static boolean firstStart = true;
   /**
    * Soft-key label ids set by setScreen; Integer.MIN_VALUE means no label on that side.
    */
   public static int currentKey = Integer.MIN_VALUE;
   public static int currentSub = Integer.MIN_VALUE;
   private static boolean showIntro = true;
   /**
    * Held by the worker loop while it handles events and updates, and by startApp, so lifecycle
    * calls never run in the middle of a frame.
    */
   protected static final Object lock = new Object();
   private Thread gameThread;
   private Display display;
   private GameCanvas canvas;
   private long lastFrameTime;
   private long lastDeltaMs;
   /**
    * Current state; -1 before startApp, which moves to 4, while run turns a leftover -1 into -4.
    */
   protected byte state = -1;
   /**
    * While true, pauseApp does not push the pause state; it starts true and is cleared once the
    * first menu or screen 16 is reached.
    */
   private boolean menuReady = true;
   public static int width;
   public static int height;
   private boolean paused;
   private boolean destroyed;
   public static GameMidlet instance;
   /**
    * Cheat codes and their values, matched by index, against the tail of typedKeys; maxCheatLength
    * is the longest code and sets how much of the buffer survives trimming.
    */
   private Vector cheatCodes;
   private Vector cheatValues;
   private int maxCheatLength;
   private StringBuffer typedKeys;
   public boolean forceRepaint;
   public long lastRepaintTime;
   private int spin;
   /**
    * Ring buffer of 20 pending events; a type of 0 marks a free slot. queueTail starts at the last
    * slot so the first enqueue lands in slot 0.
    */
   private int[] eventTypes;
   private Object[] eventArgs;
   private int queueHead;
   private int queueTail;
   private static Random random;
   /**
    * Ascending first ids of the resource packs; loadResource picks the last entry not greater than
    * the id asked for.
    */
   private static short[] resourceIds;
   private static int[] unlockIds;
   private static Image backdropImage;
   public static Font font;
   public static Font labelFont;
   public static Font titleFont;
   public static boolean toggled;
   private static boolean loaded;
   private static boolean assetsReady;
   private static boolean seen;
   private boolean errorPending;
   private boolean saveFailed;
   private int savedIndex;
   private static byte pendingAction;
   private static byte overlayIndex;
   private static byte pendingMode;
   private static byte backdropId;
   public static Director director;
   public static SpriteSheet iconSprites;
   public static SpriteSheet hudSprites;
   public static Image buffer;
   private static Graphics bufferGraphics;
   public static boolean confirmingExit;
   private static short[] bounds;
   private static int frameTick;
   /**
    * Milliseconds since the soft keys last changed, advanced per frame; paintPanelFrame uses it to
    * slide the labels, and 200 or more shows the new label.
    */
   private static int progress;
   public static int prevKey;
   public static int prevSub;
   private static String currentLabel;
   /**
    * Transition value kept between 0 and 600 ms; it counts down during play, prompts and panel 8,
    * and up everywhere else.
    */
   public static int timeLeft;
   private static int ticks;
   private static int loadStep;
   public static int barOffset;
   private static int clipX;
   private static int clipW;
   private static String[] highScoreNames;
   private static int[] highScores;
   private static int newEntryIndex;
   private static int scrollPos;
   private static byte stateBeforePause;
   /**
    * 65 characters laid out as a 13 by 5 grid, so letterIndex 0 to 64 indexes it directly and the
    * last row starts at 52.
    */
   private static char[] alphabet;
   private static String typedName;
   private static boolean entryActive;
   private static short[] panelRect;
   private static Layer entryLayer;
   /**
    * Current name-entry phase; it only takes the four ENTRY values.
    */
   private static byte entryPhase;
   private static int nameLength;
   private static int letterIndex;
   private static int gridCols;
   private static int gridRows;
   private static int lastRowStart;
   private static int lastRowCount;
   private static short[] entryRect;
   /**
    * Sprite sheets, fonts, ints and layers read from resource 11 by loadPanelData; the getters
    * index these arrays directly.
    */
   private static SpriteSheet[] sprites;
   private static Font[] fonts;
   private static int[] intTable;
   private static byte intTableSize;
   private static short layerCount;
   private static Layer[] layers;
   /**
    * String table picked by savedIndex: a 9-byte header, then a table of 2-byte big-endian
    * offsets, then zero-terminated byte strings.
    */
   private static byte[] stringData;
   private static short labelCount;
   private static boolean soundOn;
   public static final Object soundLock;
   private SoundPlayer sound;
   /**
    * Panels by id, with panelOwned marking the ones openPanel created; panelStack holds up to 12
    * open ids and stackTop is -1 when empty.
    */
   private Panel[] panels;
   private boolean[] panelOwned;
   private short[] panelStack;
   private short stackTop;
   /**
    * Menu script from resource 201; scriptPos is the read cursor shared by every script reader,
    * and scriptBase is where the entry address table starts.
    */
   private byte[] scriptData;
   private int scriptPos;
   private int scriptBase;
   private byte panelCount;
   /**
    * Condition bits tested by isConditionMet; executeScript refreshes bits 1, 4 and 16 from
    * Director before each evaluation.
    */
   private int flagBits;
   /**
    * One popup panel reused by every overlay id that has no panel of its own.
    */
   private Panel sharedPanel;
   private static byte[] emptyBytes;

   static {
      new Object();
      random = new Random(System.currentTimeMillis());
      // Pack ids in ascending order; the search in loadResource depends on this ordering.
      resourceIds = new short[]{1, 2, 3, 4, 200, 2000, 6000, 6999, 7013, 7025, 7031, 7051, 7077, 7087, 7091};
      unlockIds = new int[]{2001, 2002, 2003, 2004, 2005};
      overlayIndex = -1;
      pendingMode = -1;
      backdropId = 0;
      bounds = new short[4];
      // Starting at 200 puts the soft-key slide past its exit half, so the first label starts
      // sliding in at once.
      progress = 200;
      prevKey = Integer.MIN_VALUE;
      prevSub = Integer.MIN_VALUE;
      ticks = -1;
      loadStep = -1;
      highScoreNames = new String[10];
      highScores = new int[10];
      newEntryIndex = -1;

      alphabet = new char[]{
            'A', 'Æ', 'Â', 'À', 'Á', 'Ä', 'B', 'C', 'Ç', 'D',
            'E', 'Ê', 'È', 'É', 'Ë', 'F', 'G', 'H', 'I', 'Î', 'Ì', 'Í', 'Ï', 'J', 'K', 'L', 'M', 'N', 'Ñ', 'O', 'Ô', 'Ò', 'Ó', 'Ö', 'Œ',
            'P', 'Q', 'R', 'S', 'T', 'U', 'Û', 'Ù', 'Ú', 'Ü', 'V', 'W', 'X', 'Y', 'Z', 'ß', '-', '&', '?', '!',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
      panelRect = new short[4];
      entryRect = new short[4];
      soundLock = new Object();
      // One-byte result returned by readChunkedRecord when the stored length field does not match;
      // loadSaveData then fails on its second read and resets.
      emptyBytes = new byte[1];
   }

   /**
    * serviceRepaints blocks until the canvas has painted, so paintGame runs before this returns
    * and the repainting flag covers exactly that paint.
    */
   private void repaintCanvas(boolean serviceNow) {
      repainting = true;
      canvas.repaint();
      canvas.serviceRepaints();
      repainting = false;
   }

   /**
    * State 10 shows the exit screen, where only key 48 leaves.
    */
   public static void requestExit() {
      instance.setState((byte) 10);
   }

   /**
    * Sets up the event ring and panel stack before the canvas exists, so keys queued early already
    * have somewhere to go; any failure after that point leaves the MIDlet half built without
    * reporting it.
    */
   public GameMidlet() {
      System.currentTimeMillis();
      cheatCodes = new Vector();
      cheatValues = new Vector();
      maxCheatLength = 0;
      typedKeys = new StringBuffer(12);
      forceRepaint = true;
      eventTypes = new int[20];
      eventArgs = new Object[20];
      queueHead = 0;
      queueTail = eventTypes.length - 1;
      savedIndex = -1;
      panelStack = new short[12];
      stackTop = -1;

      try {
         instance = this;
         canvas = new GameCanvas(this);
         display = Display.getDisplay(this);
         display.setCurrent(canvas);
         loaded = false;
         // Starts with both soft keys blank so the first real labels count as a change.
         setScreen(Integer.MIN_VALUE, Integer.MIN_VALUE);
         progress = 200;
      } catch (Throwable throwable) {
         return;
      }
   }

   /**
    * Looks up a resource by id. An id that starts a pack reads that whole file; any other id reads
    * through the pack header. The header holds an int, a count byte, count short ids and count
    * pairs of int start and end offsets. Example: id 7015 selects pack 7013, finds its index among
    * the ids, jumps to that index's offset pair and allocates end minus start bytes. Any
    * exception, and an id of -1, give null.
    */
   public static byte[] loadResource(int resourceId) {
      byte[] data = null;
      if (resourceId != -1) {
         try {
            // find the pack whose first id is not above the requested one
            int idx = resourceIds.length - 1;
            short chunk;
            while (true) {
               if (idx < 0) {
                  chunk = -1;
                  break;
               }
               // Scanning down from the end means the first pack whose start is at or below the id
               // wins; for 7015 the scan passes 7091 to 7025 and stops at 7013.
               if (resourceId >= resourceIds[idx]) {
                  chunk = resourceIds[idx];
                  break;
               }
               idx--;
            }
            DataInputStream stream =
                  new DataInputStream(instance.getClass().getResourceAsStream("/" + chunk));
            if (chunk != resourceId) {
               stream.readInt();
               byte count = stream.readByte();
               int entry = -1;
               for (int index = 0; index < count; index++) {
                  if (resourceId == stream.readShort()) {
                     entry = index;
                  }
               }
               if (entry > 0) {
                  int skip = entry * 4;
                  // InputStream.skip may skip fewer bytes than asked, so this repeats until the
                  // whole offset table before this entry is passed.
                  while ((skip = (int) (skip - stream.skip(skip))) > 0) {
                  }
               }
               int dataStart = stream.readInt();
               int dataEnd =
                     stream.readInt();
               int size = dataEnd - dataStart;
               // Offsets are counted from the start of the pack. The bytes read so far are 13
               // (int, count byte, the pair read) plus 4 per skipped pair plus 2 per id, so this
               // is the gap left before the data.
               int remaining = dataStart - 13 - entry * 4 - count * 2;
               while ((remaining = (int) (remaining - stream.skip(remaining))) > 0) {
               }
               data = new byte[size];
               stream.readFully(data);
            } else {
               // A whole-pack read goes to the end of the stream, since available() and one read()
               // may give fewer bytes than the resource holds.
               ByteArrayOutputStream all = new ByteArrayOutputStream();
               byte[] piece = new byte[1024];
               for (int n; (n = stream.read(piece)) != -1; all.write(piece, 0, n)) {
               }
               data = all.toByteArray();
            }
            try {
               stream.close();
            } catch (Exception ignored) {
            }
         } catch (Exception ignored) {
            data = null;
         }
      }
      return data;
   }

   /**
    * Wraps loadResource for parsers; null stays null, so callers such as Font.load receive null
    * for a missing resource.
    */
   public static DataInputStream loadStream(int resourceId) {
      byte[] data;
      return (data = loadResource(resourceId)) != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
   }

   /**
    * Reads name~0, name~1 and so on until a store is missing, and joins the records. With the
    * 12-byte header written by writeChunkedRecord it returns the payload when the stored length
    * equals the bytes after the header, and emptyBytes when it does not. Data without that header
    * comes back raw, and null means no chunk existed at all.
    */
   private static byte[] readChunkedRecord(String recordName, boolean closeStream) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         // The pauses before and between record store calls spread the work out; every chunk read
         // waits 100 ms.
         Thread.sleep(100L);
      } catch (Exception ignored) {
      }
      int chunkIndex = 0;
      boolean exhausted = false;
      while (!exhausted) {
         byte[] chunk = readRecordStore(recordName + "~" + chunkIndex);
         try {
            Thread.sleep(100L);
         } catch (Exception ignored) {
         }
         if (chunk != null) {
            try {
               baos.write(chunk);
            } catch (Exception ignored) {
            }
            chunkIndex++;
         } else {
            exhausted = true;
         }
      }
      if (chunkIndex > 0) {
         byte[] raw = baos.toByteArray();
         try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
            // Read errors on the header fall to the catch and the joined bytes are returned as
            // they are.
            int magic = dis.readInt();
            int saltKey = dis.readInt();
            // data without the header is returned unchanged
            if (magic != 305419896 || saltKey != -2023406815) {
               return raw;
            }
            int length;
            if ((length = dis.readInt()) == raw.length - 12) {
               byte[] decoded = new byte[length];
               dis.read(decoded);
               return decoded;
            }
            return emptyBytes;
         } catch (Exception ignored) {
         }
         return raw;
      }
      return null;
   }

   /**
    * Returns record 1 of the named store, or null when the store is missing, empty or fails to
    * open; the store is closed on every path.
    */
   private static byte[] readRecordStore(String name) {
      RecordStore rs = null;
      byte[] data = null;
      try {
         rs = RecordStore.openRecordStore(name, false);
         if (rs.getNumRecords() > 0) {
            data = rs.getRecord(1);
         }
      } catch (Exception ignored) {
      } finally {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception ignored) {
            }
         }
      }
      return data;
   }

   /**
    * Finds the highest numeric suffix among stores named name~N and deletes the bare name plus
    * every chunk from 0 to that number. Example: stores cm2.sav~0 to cm2.sav~2 give maxChunk 2, so
    * three chunk deletes are tried. Suffixes that are not numbers are skipped, and deletes of
    * missing stores fail silently.
    */
   private static void deleteRecordChunks(String name) {
      String[] names = RecordStore.listRecordStores();
      if (names == null) {
         return;
      }
      int maxChunk = 0;
      for (int index = 0; index < names.length; index++) {
         if (names[index].startsWith(name + "~")) {
            try {
               int parsed;
               if ((parsed = Integer.parseInt(names[index].substring((name + "~").length()))) > maxChunk) {
                  maxChunk = parsed;
               }
            } catch (NumberFormatException ignored) {
            }
         }
      }
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception ignored) {
      }
      for (int index = 0; index <= maxChunk; index++) {
         try {
            RecordStore.deleteRecordStore(name + "~" + index);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Replaces the stored chunks with a 12-byte header (two fixed ints and the payload length)
    * followed by the payload, cut into 4096-byte records. The old chunks are deleted first, so a
    * later failure leaves only the chunks written before it and returns false. The enc, append and
    * keepFirst arguments are not read here.
    */
   private static boolean writeChunkedRecord(String baseName, byte[] payload, boolean enc, boolean append, boolean keepFirst) {
      byte[] packed;
      try {
         Thread.sleep(100L);
         deleteRecordChunks(baseName);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeInt(305419896);
         dos.writeInt(-2023406815);
         dos.writeInt(payload.length);
         dos.write(payload);
         packed = baos.toByteArray();
      } catch (Exception e) {
         return false;
      }
      // stored in record stores of at most 4096 bytes each
      int chunks = packed.length / 4096 + 1;
      for (int i = 0; i < chunks; i++) {
         RecordStore rs = null;
         try {
            rs = RecordStore.openRecordStore(baseName + "~" + i, true);
            int offset = i * 4096;
            int length = packed.length - offset;
            if (length > 4096) {
               length = 4096;
            }
            Thread.sleep(100L);
            // A store that still holds a record has record 1 overwritten, otherwise the chunk is
            // added as record 1, which is the record readRecordStore reads.
            if (rs.getNumRecords() > 0) {
               rs.setRecord(1, packed, offset, length);
            } else {
               rs.addRecord(packed, offset, length);
            }
            Thread.sleep(100L);
         } catch (Exception e) {
            return false;
         } finally {
            if (rs != null) {
               try {
                  rs.closeRecordStore();
               } catch (Exception ignored) {
               }
            }
         }
      }
      return true;
   }

   /**
    * Writes sound state, savedIndex, ten name and score pairs and then the Director data, in the
    * order loadSaveData reads them back. It does nothing until assets are loaded or after a save
    * has failed, returning true in that case and false after an attempt. An exception while
    * building or writing deletes the save; unless the game is exiting it sets the error flags so
    * runStateAction shows the error soft key and paintGame shows the dialog.
    */
   protected final boolean saveGameData() {
      if (loaded && !saveFailed) {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         try {
            dos.writeBoolean(soundOn);
            dos.writeByte(savedIndex);
            for (int index = 0; index < 10; index++) {
               dos.writeUTF(highScoreNames[index]);
               dos.writeInt(highScores[index]);
            }
            Director.save(dos);
            if (!writeChunkedRecord("cm2.sav", baos.toByteArray(), true, true, true)) {
               throw new IOException();
            }
         } catch (Exception e) {
            deleteRecordChunks("cm2.sav");
            if (state != -2) {
               saveFailed = true;
               errorPending = true;
               runStateAction();
            }
         }
         return false;
      }
      return true;
   }

   /**
    * Reads the save in the order saveGameData wrote it. Any failure deletes the chunks, resets the
    * table and sets Director.noSave. A missing save makes readChunkedRecord return null, and the
    * stream then throws on the first read. The one-byte emptyBytes result fails on the readByte,
    * so both end in the catch. setSoundOn calls stopSound, so the sound player must already exist.
    */
   private boolean loadSaveData() {
      try {
         byte[] save = readChunkedRecord("cm2.sav", true);
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(save));
         setSoundOn(dis.readBoolean(), false);
         savedIndex = dis.readByte();
         for (int index = 0; index < 10; index++) {
            highScoreNames[index] = dis.readUTF();
            highScores[index] = dis.readInt();
         }
         Director.load(dis);
      } catch (Throwable t) {
         deleteRecordChunks("cm2.sav");
         resetHighScores();
         Director.noSave = true;
      }
      return false;
   }

   /**
    * Placeholder entries have name "-" and score 0, so any positive score beats the tenth place.
    */
   private static void resetHighScores() {
      for (int index = 0; index < 10; index++) {
         highScoreNames[index] = "-";
         highScores[index] = 0;
      }
   }

   /**
    * Maps a soft-key label id to the hud sprite frame for its left-side image; the right-side
    * image is the next frame. Ids not listed give Integer.MIN_VALUE, which paintPanelFrame treats
    * as nothing to draw.
    */
   private static int mapKeyToSlot(int key) {
      switch (key) {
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
    * Draws one soft-key label sliding along the bottom edge, mirrored to the right edge when
    * leftAlign is false. Below 200 ms of progress the second key slides out from 0 to -99 percent
    * of its width. From 200 to 600 ms the first key slides in from -200 percent to 0, and it stays
    * there after that. Example: progress 500 gives xShift (100 * 100 / 200) - 100 = -50, so half
    * the frame is off screen. Nothing is drawn before startApp has run or while paused.
    */
   public final void paintPanelFrame(Graphics g, boolean leftAlign, int leftKey, int rightKey) {
      if (state == 11) {
         return;
      }
      if (!firstStart) {
         int offset = progress;
         // Two keys that share a frame would animate into themselves, so the slide is skipped and
         // the first key is drawn in place.
         if (mapKeyToSlot(leftKey) == mapKeyToSlot(rightKey)) {
            offset = 600;
         }
         int slot = leftKey;
         int xShift = (offset - 400) * 100 / 200 - 100;
         if (offset < 200) {
            slot = rightKey;
            xShift = -(offset * 100) / 200;
         }
         if (slot == Integer.MIN_VALUE || slot < 0) {
            return;
         }
         if (xShift > 0) {
            xShift = 0;
         }
         short clipId = (short) mapKeyToSlot(slot);
         int drawX = xShift * hudSprites.frameWidth(clipId) / 100;
         if (!leftAlign) {
            clipId++;
            drawX = width - drawX;
         }
         hudSprites.drawFrame(g, clipId, drawX, height - 1, 0);
      }
   }

   /**
    * Performs one loading step per call so each frame stays short. loadStep starts at -1, so steps
    * 0 and 10 do nothing and step 11 sets loaded, after which calls return at once. busy is held
    * for the step so startApp will not restart the game meanwhile. Later steps rely on earlier
    * ones: the string table needs savedIndex from the save, and panel data needs the sprite
    * sheets.
    */
   private void loadNextAsset() {
      if (loaded) {
         return;
      }
      busy = true;
      System.gc();
      // The step number only grows, so a step that fails is not retried; later steps then run
      // against whatever it left.
      switch (++loadStep) {
         case 1: {
            String code = "84832262";
            cheatCodes.addElement(code);
            cheatValues.addElement(new Integer(1));
            int len;
            // Tracking the longest code lets the key handler trim typedKeys without cutting a code
            // it might still match.
            if ((len = code.length()) > maxCheatLength) {
               maxCheatLength = len;
            }
            break;
         }
         case 2: {
            int count = unlockIds.length;
            sound = new SoundPlayer(this);
            // Sound starts off here; loadSaveData in step 3 restores the saved setting.
            setSoundOn(false, false);
            instance.sound.allocate(count);
            (Director.effectSprites = new SpriteSheet(7092, false)).load();
            break;
         }
         case 3: {
            // Director is created before loadSaveData because Director.load fills its saved state
            // from the same stream.
            director = new Director();
            loadSaveData();
            break;
         }
         case 4: {
            // Without the label font no panel can be laid out, so a failed load leaves through the
            // exit screen.
            if (!(labelFont = new Font()).load(loadStream(5))) {
               requestExit();
               break;
            }
            try {
               MenuHandler.init(width, height);
            } catch (Exception ignored) {
            }
            break;
         }
         case 5: {
            try {
               int index;
               // A negative index, which savedIndex holds before any save sets it, falls back to
               // string resource 3.
               if ((index = savedIndex) < 0) {
                  index = 0;
               }
               stringData = loadResource(index + 3);
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stringData));
               // The header fields skipped here take 4 + 1 + 2 bytes, so labelCount ends at offset
               // 9, where getString expects the offset table to start.
               dis.readInt();
               dis.readBoolean();
               dis.readShort();
               labelCount = dis.readShort();
            } catch (Exception ignored) {
            }
            break;
         }
         case 6: {
            if (!(titleFont = new Font()).load(loadStream(6))) {
               requestExit();
            }
            font = titleFont;
            break;
         }
         case 7: {
            // Director shares the offscreen image's Graphics as its drawing target.
            Director.offscreen = bufferGraphics = (buffer = Image.createImage(width, height)).getGraphics();
            hudSprites = new SpriteSheet(7026);
            iconSprites = new SpriteSheet(7038);
            break;
         }
         case 8: {
            loadPanelData(loadStream(11));
            // loadPanelData creates the sprites array, so the two sheets loaded in step 7 can only
            // be stored once it has run.
            sprites[0] = iconSprites;
            sprites[1] = hudSprites;
            break;
         }
         case 9: {
            loadLevelData(loadStream(201));
            // Flag bit 32 starts cleared, so script entries guarded by it begin disabled.
            setFlag((short) 32, false);
            break;
         }
         case 11: {
            Director.loadTables();
            Director.loadGraphics();
            Director.prepare();
            loaded = true;
            break;
         }
         default:
            break;
      }
      busy = false;
   }

   /**
    * The worker loop. Each pass handles queued events under lock, measures the frame time, updates
    * the current state, repaints and waits out the rest of a 66 ms frame. While paused it only
    * sleeps 200 ms per pass. Any Throwable inside a pass sends the game to the exit screen instead
    * of killing the thread.
    */
   public void run() {
      lastFrameTime = System.currentTimeMillis();
      while (!destroyed) {
         try {
            if (!paused) {
               synchronized (lock) {
                  Object[] evt;
                  while ((evt = dequeueEvent()) != null) {
                     switch ((Integer) evt[0]) {
                        case 1: {
                           int key = (Integer) evt[1];
                           // entityBusy is set by setState and cleared at the end of paintGame, so
                           // key presses that arrive before the new state's first paint are
                           // dropped.
                           if (!entityBusy) {
                              if (state == 11) {
                                 // only the centre key leaves the pause screen
                                 if (key == 53) {
                                    state = stateBeforePause;
                                    entityBusy = true;
                                    // The queue is flushed on resume so keys pressed while paused
                                    // do not act on the game.
                                    while (dequeueEvent() != null) {
                                    }
                                 }
                                 break;
                              }
                              // Every key is recorded, with non-digits as '-', so a code only
                              // matches when its digits were typed in a row.
                              char digit = '-';
                              switch (key) {
                                 case '0':
                                    digit = '0';
                                    break;
                                 case '1':
                                    digit = '1';
                                    break;
                                 case '2':
                                    digit = '2';
                                    break;
                                 case '3':
                                    digit = '3';
                                    break;
                                 case '4':
                                    digit = '4';
                                    break;
                                 case '5':
                                    digit = '5';
                                    break;
                                 case '6':
                                    digit = '6';
                                    break;
                                 case '7':
                                    digit = '7';
                                    break;
                                 case '8':
                                    digit = '8';
                                    break;
                                 case '9':
                                    digit = '9';
                                    break;
                                 default:
                                    break;
                              }
                              typedKeys.append(digit);
                              if (typedKeys.length() > 12) {
                                 // With maxCheatLength 8, a buffer of 13 characters loses its
                                 // first 4 and keeps 9, still long enough to hold the longest
                                 // code.
                                 typedKeys.delete(0, 12 - maxCheatLength);
                              }
                              int cheatValue = -1;
                              for (int i = 0; i < cheatCodes.size(); i++) {
                                 String cheatCode = (String) cheatCodes.elementAt(i);
                                 if (typedKeys.toString().endsWith(cheatCode)) {
                                    cheatValue = (Integer) cheatValues.elementAt(i);
                                    break;
                                 }
                              }
                              // A key that completes a cheat code skips all normal handling; its
                              // only effect is the cheat block after this switch.
                              if (cheatValue == -1) {
                                 // number keys act as directions and select
                                 switch (key) {
                                    case 50:
                                       key = 1;
                                       break;
                                    case 52:
                                       key = 2;
                                       break;
                                    case 53:
                                       key = -6;
                                       break;
                                    case 54:
                                       key = 5;
                                       break;
                                    case 56:
                                       key = 6;
                                       break;
                                    default:
                                       break;
                                 }
                                 // While the error message is up every key is swallowed, and only
                                 // select dismisses it and restores the state's soft keys.
                                 if (errorPending) {
                                    if (key == -6) {
                                       errorPending = false;
                                       runStateAction();
                                    }
                                    break;
                                 }
                                 switch (state) {
                                    case -6: {
                                       if (key == -6 && MenuHandler.confirm()) {
                                          switchToScreen(19);
                                          break;
                                       }
                                       if (key == -7) {
                                          MenuHandler.cancel();
                                       }
                                       break;
                                    }
                                    case -5: {
                                       Director.keyPressed(key);
                                       break;
                                    }
                                    case -3: {
                                       // Keys are ignored for the first 600 ms on a panel so a
                                       // press from the previous screen does not act on the new
                                       // one.
                                       if (stateTimer > 600) {
                                          switch (getCurrentPanelId()) {
                                             case 1: {
                                                if (confirmingExit && key == -7) {
                                                   confirmingExit = false;
                                                   setState((byte) -5);
                                                   break;
                                                }
                                                dispatchKey(key);
                                                break;
                                             }
                                             case 4: {
                                                if (key == -6) {
                                                   showPrompt((byte) 2, (byte) 2, (short) -1);
                                                   break;
                                                }
                                                if (key != -7) {
                                                   dispatchKey(key);
                                                }
                                                break;
                                             }
                                             case 5: {
                                                if (key == -6) {
                                                   // A new score needs to be positive and beat the
                                                   // tenth entry to go to name entry; otherwise screen
                                                   // 29 opens directly.
                                                   if (Director.score > highScores[9] && Director.score > 0) {
                                                      setState((byte) 3);
                                                      break;
                                                   }
                                                   switchToScreen(29);
                                                }
                                                break;
                                             }
                                             default: {
                                                dispatchKey(key);
                                                break;
                                             }
                                          }
                                       }
                                       break;
                                    }
                                    case 3: {
                                       // In DONE the empty-name dialog is showing, and select
                                       // returns to SAVE with the entry banner redrawn.
                                       if (entryPhase == ENTRY_DONE && key == -6) {
                                          entryPhase = ENTRY_SAVE;
                                          entryActive = true;
                                          break;
                                       }
                                       switch (key) {
                                          case -6: {
                                             switch (entryPhase) {
                                                case ENTRY_ENTERING: {
                                                   typedName
                                                         += alphabet[letterIndex];

                                                   nameLength++;
                                                   // Appending and then trimming keeps typedName no
                                                   // longer than nameLength, which can be shorter after
                                                   // backspaces.
                                                   trimTypedName();
                                                   // Six letters is the limit, so the cursor jumps to
                                                   // the save button once it is reached.
                                                   if (nameLength >= 6) {
                                                      entryPhase = ENTRY_SAVE;
                                                   }
                                                   break;
                                                }
                                                case ENTRY_BACKSPACE: {
                                                   if (nameLength > 0) {
                                                      nameLength--;
                                                      trimTypedName();
                                                   }
                                                   break;
                                                }
                                                case ENTRY_SAVE: {
                                                   if (nameLength == 0) {
                                                      entryPhase = ENTRY_DONE;
                                                   } else {
                                                      insertHighScore();
                                                   }
                                                   break;
                                                }
                                                default:
                                                   break;
                                             }
                                             break;
                                          }
                                          case 1: {
                                             // upIndex can go negative on the first row; it is
                                             // then left unused in ENTERING, and in the button
                                             // phases its remainder is negative, so it counts as
                                             // the left half.
                                             int upIndex = letterIndex - gridCols;
                                             switch (entryPhase) {
                                                case ENTRY_ENTERING: {
                                                   if (upIndex >= 0) {
                                                      letterIndex = upIndex;
                                                   }
                                                   break;
                                                }
                                                case ENTRY_BACKSPACE:
                                                case ENTRY_SAVE: {
                                                   // With six letters the buttons are the only sensible
                                                   // targets, so up from them does nothing.
                                                   if (nameLength >= 6) {
                                                      break;
                                                   }
                                                   // The column of the square above letterIndex picks
                                                   // which side to land on. Example: letterIndex 64
                                                   // gives upIndex 51 and column 12, the right half, so
                                                   // BACKSPACE moves to 52 + 13 / 4 = 55. From SAVE
                                                   // with a left-half column it moves to 52 + 39 / 4 =
                                                   // 61.
                                                   if (upIndex % gridCols < gridCols / 2) {
                                                      if (entryPhase == ENTRY_SAVE) {
                                                         letterIndex = lastRowStart + 3 * lastRowCount / 4;
                                                      }
                                                   } else if (entryPhase == ENTRY_BACKSPACE) {
                                                      letterIndex = lastRowStart + lastRowCount / 4;
                                                   }
                                                   entryPhase = ENTRY_ENTERING;
                                                   break;
                                                }
                                                default:
                                                   break;
                                             }
                                             break;
                                          }
                                          case 2: {
                                             switch (entryPhase) {
                                                case ENTRY_ENTERING: {
                                                   moveCursor(-1);
                                                   break;
                                                }
                                                case ENTRY_SAVE: {
                                                   entryPhase = ENTRY_BACKSPACE;
                                                   break;
                                                }
                                                default:
                                                   break;
                                             }
                                             break;
                                          }
                                          case 5: {
                                             switch (entryPhase) {
                                                case ENTRY_ENTERING: {
                                                   moveCursor(1);
                                                   break;
                                                }
                                                case ENTRY_BACKSPACE: {
                                                   entryPhase = ENTRY_SAVE;
                                                   break;
                                                }
                                                default:
                                                   break;
                                             }
                                             break;
                                          }
                                          case 6: {
                                             switch (entryPhase) {
                                                case ENTRY_ENTERING: {
                                                   int downIndex;
                                                   // Moving down from the last row leaves the grid:
                                                   // columns 0 to 5 go to BACKSPACE and the rest to
                                                   // SAVE. Example: letterIndex 55 gives 68, column 3,
                                                   // so BACKSPACE.
                                                   if ((downIndex = letterIndex + gridCols) >= 65) {
                                                      if (downIndex / gridCols > gridRows - 1) {
                                                         if (downIndex % gridCols < gridCols / 2) {
                                                            entryPhase = ENTRY_BACKSPACE;
                                                         } else {
                                                            entryPhase = ENTRY_SAVE;
                                                         }
                                                         break;
                                                      }

                                                      letterIndex = 64;

                                                      break;
                                                   }
                                                   letterIndex = downIndex;

                                                   break;
                                                }
                                                default:
                                                   break;
                                             }
                                             break;
                                          }
                                          default:
                                             break;
                                       }
                                       if (state == 3) {
                                          // After any key the entry screen sets its soft key
                                          // again; setScreen ignores it if the label is unchanged.
                                          setScreen(53, Integer.MIN_VALUE);
                                       }
                                       break;
                                    }
                                    case 5: {
                                       switch (key) {
                                          case -7: {
                                             // Back only leaves the table when it was opened from
                                             // the menu, not right after entering a new score.
                                             if (newEntryIndex < 0) {
                                                switchToScreen(8);
                                             }
                                             break;
                                          }
                                          case -6: {
                                             if (newEntryIndex >= 0) {
                                                // If panel 6 is open underneath, the whole stack is
                                                // dropped and the main menu opens; otherwise screen
                                                // 29 opens with both timers at 600, so it shows
                                                // fully open at once.
                                                if (isInHistory(6)) {
                                                   clearPanels();
                                                   switchToScreen(8);
                                                   break;
                                                }
                                                switchToScreen(29);
                                                timeLeft = 600;
                                                stateTimer = 600;
                                             }
                                             break;
                                          }
                                          case 1: {
                                             scrollPos--;
                                             break;
                                          }
                                          case 6: {
                                             scrollPos++;
                                             break;
                                          }
                                          default:
                                             break;
                                       }
                                       break;
                                    }
                                    case 10: {
                                       if (key == 48) {
                                          returnToMenu();
                                       }
                                       break;
                                    }
                                    default:
                                       break;
                                 }
                                 break;
                              }
                              // The cheat only acts on panel 8 of the menu state. It starts a
                              // game, switches Director to mode 2 with a 90000 bonus timer and
                              // flips toggled.
                              if (getCurrentPanelId() == 8 && state == -3 && cheatValue == 1) {
                                 playSound((short) 2001);
                                 handleCommand(1);
                                 Director.setMode((byte) 2);
                                 Director.bonusTimer = 90000;
                                 toggled = !toggled;
                              }
                           }
                           break;
                        }
                        case 2: {
                           ((Integer) evt[1]).intValue();
                           break;
                        }
                        default:
                           break;
                     }
                  }
               }
               // On the exit state one extra paint runs before the update, so the exit frame is
               // drawn before tryDestroy runs.
               if (state == -2) {
                  repaintCanvas(true);
               }
               synchronized (lock) {
                  // The delta used by the game is capped at 250 ms so a stall does not make
                  // Director jump. Example: a 5000 ms gap adds 5000 to totalTimer but only 250 to
                  // stateTimer, cooldown and the update.
                  long now = System.currentTimeMillis();
                  long delta;
                  // a clock going backwards reuses the last step
                  if ((delta = now - lastFrameTime) < 0L) {
                     if (lastDeltaMs > 0L) {
                        delta = lastDeltaMs;
                     } else {
                        delta = 250L;
                     }
                     // A backwards clock adds the last good delta, or 250 before any, and leaves
                     // lastDeltaMs as it was.
                     totalTimer += delta;
                  } else {
                     totalTimer += delta;
                     if (delta > 250L) {
                        delta = 250L;
                     }
                     lastDeltaMs = delta;
                  }
                  lastFrameTime = now;
                  stateTimer += delta;
                  cooldown -= delta;
                  int deltaInt = (int) delta;
                  update: {
                     switch (state) {
                        case -6: {
                           // The status is read before MenuHandler.update so the code sees the
                           // step where the store finishes. Its previous value picks where to go:
                           // 1 opens screen 16, 2 exits, 3 opens the main menu.
                           byte prevStatus = MenuHandler.status;
                           MenuHandler.update();
                           if (MenuHandler.status == 0) {
                              switch (prevStatus) {
                                 case 1:
                                    menuReady = false;
                                    switchToScreen(16);
                                    break;
                                 case 2:
                                    returnToMenu();
                                    break;
                                 case 3:
                                    switchToScreen(8);
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        case -5: {
                           if (!paused) {
                              if (deltaInt > 250) {
                                 deltaInt = 250;
                              }
                              Director.update(deltaInt);
                           }
                           break;
                        }
                        case -3: {
                           // Panels not drawn over the game keep timeLeft at or below 300, half of
                           // its range.
                           if (!isUnlocked(getCurrentPanelId()) && timeLeft > 300) {
                              timeLeft = 300;
                           }
                           break;
                        }
                        case -2: {
                           // ticks is reset by setState and incremented at the end of each update,
                           // so the MIDlet is destroyed on the second frame of the exit state,
                           // after one full paint.
                           if (ticks >= 1) {
                              tryDestroy();
                           }
                           break;
                        }
                        case -1: {
                           setState((byte) -4);
                           break;
                        }
                        case 2: {
                           // The prompt ends when its 600 ms countdown reaches zero. It then
                           // enters the stored state and, if one was given, sets Director's mode
                           // once.
                           if (timeLeft == 0) {
                              setState(pendingAction);
                              if (pendingMode >= 0) {
                                 Director.setMode(pendingMode);
                                 pendingMode = -1;
                              }
                              overlayIndex = -1;
                           }
                           break;
                        }
                        case 4: {
                           // assetsReady is set by paintGame once the splash has been drawn, so
                           // loading waits for the first splash frame. Until then break update
                           // also skips all the timers.
                           if (assetsReady) {
                              if (totalTimer <= 2500) {
                                 loadNextAsset();
                                 break;
                              }
                              setState((byte) 7);
                              // Resetting the frame clock keeps the time spent loading out of the
                              // next frame's delta.
                              lastFrameTime = System.currentTimeMillis();
                              break;
                           }
                           break update;
                        }
                        case 7:
                           if (totalTimer <= 2500) {
                              loadNextAsset();
                              break;
                           }
                           backdropImage = null;
                           // Assigned directly rather than through setState, so entityBusy and
                           // ticks are left as they are, and the fall-through loads one more asset
                           // in the same frame.
                           state = 12;
                           totalTimer = 0;
                           stateTimer = 0;
                           // fall through
                        case 12:
                           loadNextAsset();
                           if (loaded) {
                              // Once loading ends, the store gets the first request. If it is
                              // ready, the store state takes over; otherwise menuReady is cleared
                              // and screen 16 opens.
                              MenuHandler.choice = 0;
                              MenuHandler.request((byte) 1);
                              if (MenuHandler.status == 1) {
                                 MenuHandler.update();
                                 setState((byte) -6);
                              } else {
                                 menuReady = false;
                                 switchToScreen(16);
                              }
                           }
                           break;
                        case 11:
                           // While paused, ticks, progress and timeLeft stay frozen.
                           break update;
                        default:
                           break;
                     }
                     // Counts timeLeft down during play, prompts and panel 8, and up elsewhere,
                     // always between 0 and 600. Example: a 66 ms frame on panel 8 with timeLeft
                     // 40 sets it to 0.
                     if (state == -3 && getCurrentPanelId() == 8 || state == 2 || state == -5) {
                        if ((timeLeft -= deltaInt) < 0) {
                           timeLeft = 0;
                        }
                     } else if ((timeLeft += deltaInt) > 600) {
                        timeLeft = 600;
                     }
                     ticks++;
                     progress += deltaInt;
                  }
               }
               repaintCanvas(true);
               // Yields until 66 ms have passed since the frame started, which gives about 15
               // frames a second.
               while (System.currentTimeMillis() - lastFrameTime < 66L) {
                  Thread.yield();
               }
               continue;
            }
            try {
               Thread.sleep(200L);
            } catch (Exception ignored) {
            }
         } catch (Throwable t) {
            t.toString();
            requestExit();
         }
      }
   }

   /**
    * Sets the soft keys for the current state; a pending error replaces them with label 57 alone.
    * Play asks Director, panels use their own labels, and the score table offers 57 after a new
    * entry and 54 otherwise.
    */
   private void runStateAction() {
      if (errorPending) {
         setScreen(57, Integer.MIN_VALUE);
         return;
      }
      switch (state) {
         case -5: {
            Director.updateSoftKeys();
            break;
         }
         case -3: {
            Panel panel;
            if ((panel = getCurrentPanel()) != null) {
               setScreen(panel.leftLabel, panel.rightLabel);
            }
            return;
         }
         case 5: {
            if (newEntryIndex >= 0) {
               setScreen(57, Integer.MIN_VALUE);
               return;
            }
            setScreen(Integer.MIN_VALUE, 54);
            return;
         }
         default:
            break;
      }
   }

   /**
    * Records a soft-key change and restarts the slide by zeroing progress; asking again for the
    * labels already shown does nothing, so the animation is not restarted.
    */
   public final void setScreen(int key, int sub) {
      if (currentKey == key && currentSub == sub) {
         return;
      }
      progress = 0;
      prevKey = currentKey;
      prevSub = currentSub;
      currentKey = key;
      currentSub = sub;
   }

   public final int getState() {
      return state;
   }

   /**
    * Changes state, resets both timers and ticks, sets entityBusy and runs the new state's entry
    * work. While paused, the paused-over state stands in as the current one. Asking for that same
    * state keeps the game paused; any other state leaves the pause. Leaving play stops sound.
    * Leaving a panel stops sound unless pauseSkipped was set just before, and that flag is used
    * once.
    */
   public final void setState(byte newState) {
      boolean wasPaused;
      if (wasPaused = state == 11) {
         state = stateBeforePause;
      }
      if (newState == state) {
         if (wasPaused) {
            stateBeforePause = state;
            state = 11;
         }
         return;
      }
      byte oldState = state;
      if (oldState == -5) {
         stopSound();
      } else if (oldState == -3) {
         if (!pauseSkipped) {
            stopSound();
         }
         pauseSkipped = false;
      }
      state = newState;
      totalTimer = 0;
      stateTimer = 0;
      switch (state) {
         case -6:
            setScreen(Integer.MIN_VALUE, Integer.MIN_VALUE);
            break;
         case -5:
            paused = false;
            clearPanels();
            seen = false;
            runStateAction();
            setBackdrop((byte) 4);
            break;
         case -3:
            // Coming back from the score table keeps timeLeft, so the panel appears without its
            // opening transition again.
            if (oldState != 5) {
               timeLeft = 0;
            }
            setBackdrop((byte) 3);
            break;
         case 3:
            // Name entry starts on SAVE with an empty name. The grid takes 13 columns, so gridRows
            // is 5, lastRowStart 52 and lastRowCount 13.
            entryActive = true;
            entryPhase = ENTRY_SAVE;
            typedName = "";
            nameLength = typedName.length();
            (entryLayer = layers[21]).setBounds(0, 0, width, height);
            entryLayer.getRect(22, entryRect);
            gridCols = 13;
            lastRowStart = ((gridRows = 65 / gridCols) - 1) * gridCols;
            lastRowCount = 65 - lastRowStart;
            break;
         case 4:
            setBackdrop((byte) 1);
            break;
         case 5:
            scrollPos = 0;
            runStateAction();
            break;
         case 7:
            try {
               // The loading state shows the image in resource 2 as its splash; if it fails to
               // load, the white screen is shown alone.
               byte[] data = loadResource(2);
               backdropImage = Image.createImage(data, 0, data.length);
            } catch (Throwable ignored) {
            }
            break;
         default:
            break;
      }
      ticks = 0;
      entityBusy = true;
   }

   /**
    * Starts the worker thread on the first call and resumes on later calls. Resuming is blocked
    * during exit, prompts, panels, play outside mode 0, a running load step or an active cooldown,
    * and those calls only clear paused. On resume a mode-0 game restarts its level; otherwise the
    * screen is just repainted.
    */
   public void startApp() {
      if (state != -2 && state != 2 && state != -3 && (state != -5 || Director.mode == 0) && !busy && cooldown <= 0) {
         synchronized (lock) {
            paused = false;
            if (gameThread != null && gameThread.isAlive()) {
               if (state == -5 && Director.mode == 0 || state == 2 && pendingMode == 0) {
                  restartLevel();
               }
               repaintNow();
               return;
            }
            // Clearing firstStart lets paintPanelFrame start drawing soft keys.
            firstStart = false;
            setState((byte) 4);
            gameThread = new Thread(this);
            gameThread.start();
            return;
         }
      }
      paused = false;
   }

   /**
    * A MIDletStateChangeException from destroyApp leaves the MIDlet running; any other exception
    * still lets it be destroyed.
    */
   private boolean tryDestroy() {
      boolean result = true;
      try {
         destroyApp(true);
      } catch (MIDletStateChangeException ignored) {
         result = false;
      } catch (Exception ignored) {
      }
      if (result) {
         destroyed = true;
         notifyDestroyed();
      }
      return true;
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      MenuHandler.shutdown();
      stopSound();
      paused = false;
      destroyed = true;
   }

   /**
    * Stops sound and, once loading is over and the menu is not blocking it, swaps the current
    * state into stateBeforePause and shows the pause screen. The worker loop then sleeps until
    * startApp clears paused. The swap takes the lock, as the worker's frame does.
    */
   public void pauseApp() {
      paused = true;
      if (loaded) {
         stopSound();
      }
      synchronized (lock) {
         if (loaded && state != 11 && state != 4 && state != 7 && !menuReady) {
            stateBeforePause = state;
            state = 11;
         }
      }
   }

   /**
    * Mode 1 builds a full-screen menu panel with a frame chosen by template id: 8 has its own
    * frame, 11 to 14, 25 and 27 share the large frame, the rest the small one. Modes 2 to 4 build
    * a popup; any other mode returns an uninitialised panel.
    */
   private Panel createPanel(short templateId, byte mode) {
      Panel panel = new Panel();
      switch (mode) {
         case 1: {
            switch (templateId) {
               case 8: {
                  panel.setFrame(layers[14], (short) 23, (short) 9, (short) 9, (short) 11, (short) 10);
                  break;
               }
               case 11:
               case 12:
               case 13:
               case 14:
               case 25:
               case 27: {
                  panel.setFrame(layers[19], (short) 11, (short) 22, (short) 22, (short) 24, (short) 23);
                  panel.setDecorated(false);
                  break;
               }
               default: {
                  panel.setFrame(layers[16], (short) 19, (short) 9, (short) 9, (short) 11, (short) 10);
                  panel.setDecorated(false);
                  break;
               }
            }
            panel.init((byte) 1, labelFont, "", 3, 0, 0, width, height, 2);
            panel.menuStyle = true;
            panel.layout();
            panel.itemHeight = labelFont.getHeight();
            break;
         }
         case 2:
         case 3:
         case 4: {
            setupPopupPanel(panel, false);
            break;
         }
         default:
            break;
      }
      return panel;
   }

   /**
    * Continuing is possible unless saving is off with no saved state left.
    */
   private static boolean canContinue() {
      return !Director.noSave || Director.savedState != null;
   }

   /**
    * The id is not used: this enters the panel state and shows overlay 6 in mode 3.
    */
   public final void openScreen(short id) {
      setState((byte) -3);
      showOverlay((short) 6, (byte) 3);
   }

   /**
    * Skips playback while paused or with sound off; each call loads the clip before playing it
    * once.
    */
   public static void playSound(short soundId) {
      if (instance != null && instance.state != 11) {
         if (soundOn) {
            instance.sound.load(soundId);
            instance.sound.play(soundId, false);
         }
      }
   }

   /**
    * Routes a key to the top panel: back runs its backAction if one is set, select runs the
    * selected entry, and any other key moves inside the panel. It expects a panel on the stack.
    */
   private boolean dispatchKey(int keyState) {
      Panel panel = getCurrentPanel();
      switch (keyState) {
         case -7: {
            if (panel.backAction >= 0) {
               runActions((short) panel.backAction);
            }
            return true;
         }
         case -6: {
            runActions((short) panel.getSelectedAction());
            return true;
         }
         default: {
            panel.keyPressed(keyState);
            return true;
         }
      }
   }

   /**
    * Enters the exit state and saves; the loop destroys the MIDlet two frames later.
    */
   private void returnToMenu() {
      setState((byte) -2);
      saveGameData();
   }

   public final void markActivity() {
      lastRepaintTime = System.currentTimeMillis();
   }

   /**
    * Draws the loading box: a white box centred on screen holding a two-square spinner and, after
    * the intro, string 5. Example: text 40 px wide gives a box 16 + 43 = 59 px wide. In states 4
    * and 7 the box drops by half the splash height so it clears the image.
    */
   public final void paintLabel(Graphics g) {
      Font font = labelFont;
      spin += 30;
      String text = "";
      int textWidth = 0;
      short fontHeight = 0;
      int boxWidth = 16;
      if (font != null && state != 12 && !showIntro) {
         fontHeight = font.getHeight();
         if (labelCount > 0) {
            text = getString(5).trim() + " ";
            if ((textWidth = font.stringWidth(text)) > 0) {
               boxWidth = 16 + (textWidth + 3);
            }
         }
      }
      int labelExtra = 0;
      if ((state == 4 || state == 7) && backdropImage != null) {
         labelExtra = backdropImage.getHeight() / 2;
      }
      int boxHeight = Math.max(fontHeight, 10) + 6;
      int bx = width - boxWidth >> 1;
      int by = (height - boxHeight >> 1) + labelExtra;
      g.setColor(16777215);
      g.fillRect(bx, by, boxWidth, boxHeight);
      g.setColor(0);
      g.drawRect(bx, by, boxWidth - 1, boxHeight - 1);
      // spinner square moves a quarter turn every 90 steps
      int shiftX = 0;
      int shiftY = 0;
      // spin grows by 30 per paint, so every three paints the black and grey squares swap corners.
      // Example: spin 120 gives quadrant 1, with black at (0, 5) and grey at (5, 0) inside the
      // 10-pixel square.
      switch (spin % 360 / 90) {
         case 1: {
            shiftY = 5;
            break;
         }
         case 2: {
            shiftX = 5;
            shiftY = 5;
            break;
         }
         case 3: {
            shiftX = 5;
            break;
         }
         default:
            break;
      }
      int spriteX = bx + 3;
      int spriteY = by + 3;
      g.setColor(0);
      g.fillRect(spriteX + shiftX, spriteY + shiftY, 5, 5);
      g.setColor(11184810);
      g.fillRect(spriteX + (5 - shiftX), spriteY + (5 - shiftY), 5, 5);
      g.setColor(0);
      g.drawRect(spriteX, spriteY, 9, 9);
      if (font != null && textWidth > 0) {
         font.drawAligned(g, text, spriteX + 10 + 6, by + 3 + (10 - font.getHeight() >> 1), textWidth,
               (short) 1);
      }
   }

   public final void repaintNow() {
      forceRepaint = true;
      repaintCanvas(true);
      forceRepaint = false;
   }

   /**
    * Called from outside the worker thread; the key is queued for run to handle under lock.
    */
   protected final void queueKeyPress(int code) {
      enqueueEvent(1, new Integer(code));
   }

   protected final void queueKeyRelease(int code) {
      enqueueEvent(2, new Integer(code));
   }

   /**
    * Puts an event in the slot after queueTail, wrapping at 20. If that slot is still unread the
    * queue is full and the event is dropped. The queue has its own monitor, so input can be queued
    * while the worker holds lock.
    */
   private void enqueueEvent(int type, Object data) {
      synchronized (eventTypes) {
         int slot;
         for (slot = queueTail + 1; slot >= eventTypes.length; slot -= eventTypes.length) {
         }
         // a full queue drops the event
         if (eventTypes[slot] != 0) {
            return;
         }
         eventTypes[slot] = type;
         eventArgs[slot] = data;
         queueTail = slot;
         return;
      }
   }

   /**
    * Returns the event at queueHead as a pair of type and argument, clears the slot and advances
    * the head with wrap-around, or returns null when the head slot is empty.
    */
   private Object[] dequeueEvent() {
      synchronized (eventTypes) {
         int type = 0;
         if ((type = eventTypes[queueHead]) == 0) {
            return null;
         }
         Object[] evt = new Object[2];
         evt[0] = new Integer(type);
         evt[1] = eventArgs[queueHead];
         eventTypes[queueHead] = 0;
         eventArgs[queueHead] = null;
         queueHead++;
         while (queueHead >= eventTypes.length) {
            queueHead -= eventTypes.length;
         }
         return evt;
      }
   }

   /**
    * Only backdrop 1 has an image, resource 1; switching away from it drops the image, and other
    * ids are only recorded.
    */
   private void setBackdrop(byte id) {
      if (backdropId == id) {
         return;
      }
      if (backdropId == 1) {
         backdropImage = null;
      }
      backdropId = id;
      if (id == 1) {
         try {
            byte[] data = loadResource(1);
            backdropImage = Image.createImage(data, 0, data.length);
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Reads the panel tables: counts of sprite sheets, one skipped byte, font count, an int table,
    * then layers. All layers are read before any is initialised, so init only runs once the whole
    * table exists. A read error stops parsing and leaves later arrays partly filled.
    */
   private static void loadPanelData(DataInputStream in) {
      try {
         byte spriteCount = in.readByte();
         in.readByte();
         byte fontCount = in.readByte();
         sprites = new SpriteSheet[spriteCount];
         fonts = new Font[fontCount];
         intTable = new int[intTableSize = in.readByte()];
         for (int i = 0; i < intTableSize; i++) {
            intTable[i] = in.readInt();
         }
         layers = new Layer[layerCount = in.readShort()];
         for (int i = 0; i < layerCount; i++) {
            layers[i] = new Layer();
            layers[i].read(in);
         }
         for (int i = 0; i < layerCount; i++) {
            layers[i].init();
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Reads the panel count, one skipped byte, the script base offset, the script length and the
    * script bytes; the loop repeats read because a single call may return fewer bytes.
    */
   private void loadLevelData(DataInputStream in) {
      try {
         panelCount = in.readByte();
         in.readByte();
         panels = new Panel[panelCount];
         panelOwned = new boolean[panelCount];
         scriptBase = in.readShort();
         short scriptLen = in.readShort();
         scriptData = new byte[scriptLen];
         int read = 0;
         int n;
         while (read < scriptLen && (n = in.read(scriptData, read, scriptLen - read)) >= 0) {
            read += n;
         }
      } catch (Exception ignored) {
      }
   }

   private void setFlag(short mask, boolean enabled) {
      if (enabled) {
         flagBits |= mask;
      } else {
         flagBits &= ~mask;
      }
   }

   /**
    * Math.abs keeps this non-negative except for Integer.MIN_VALUE, which stays negative.
    */
   public static int nextRandom() { return Math.abs(random.nextInt()); }

   /**
    * An out-of-range id, or an array not yet created, gives null instead of an exception.
    */
   public static SpriteSheet getSprite(int id) {
      try {
         return sprites[id];
      } catch (Exception ignored) {
         return null;
      }
   }

   public static Font getFont(int id) {
      return fonts[id];
   }

   public static Layer getLayer(int idx) {
      return layers[idx];
   }

   public static int getIntTable(int i) {
      return intTable[i];
   }

   /**
    * Looks up a string by index: the 2-byte offset at 9 + 2 * index points to bytes read until a
    * zero. Example: index 5 reads its offset from bytes 19 and 20. Negative bytes map to chars 128
    * to 255, one char per byte. Negative indexes give an empty string and bad offsets give null.
    */
   public static String getString(int index) {
      if (index < 0) {
         return "";
      }
      try {
         // offset table after a 9 byte header, strings end with a zero byte
         int offset = 9 + index * 2;
         int addr = (stringData[offset] & 255) << 8 | stringData[offset + 1] & 255;
         StringBuffer sb = new StringBuffer();
         int pos = addr;
         byte ch;
         for (ch = stringData[pos]; ch != 0; ch = stringData[++pos]) {
            sb.append(ch < 0 ? (char) (ch + 256) : (char) ch);
         }
         String result = sb.toString();
         sb.setLength(0);
         return result;
      } catch (Exception ignored) {
         return null;
      }
   }

   /**
    * Returns null with no panel open; many callers use the result without checking.
    */
   public final Panel getCurrentPanel() {
      if (stackTop == -1) {
         return null;
      }
      return panels[panelStack[stackTop]];
   }

   /**
    * Refreshes the top panel after it is opened or uncovered: sets its soft keys, blocks keys
    * until the next paint and fills in text for some panels. Panels 0 to 3 take text from
    * resources 7 to 10, and panel 0 has $VERSION replaced by the MIDlet-Version property. Panel 11
    * joins string 265 with the rank string, and panel 16 preselects the item for the current sound
    * setting.
    */
   private void refreshPanel(boolean init) {
      Panel panel = getCurrentPanel();
      entityBusy = true;
      runStateAction();
      short panelId;
      switch (panelId = (short) getCurrentPanelId()) {
         case 0:
         case 1:
         case 2:
         case 3: {
            try {
               String text = new String(loadResource(7 + panelId));
               if (panelId == 0) {
                  String base = text;
                  int versionIndex;
                  // Only the first placeholder is replaced; the lower-case form is tried only when
                  // the upper-case one is absent.
                  if ((versionIndex = base.indexOf("$VERSION")) == -1) {
                     versionIndex = base.indexOf("$VERSION".toLowerCase());
                  }
                  String replaced;
                  if (versionIndex != -1) {
                     String before = base.substring(0, versionIndex);
                     String ver = getAppProperty("MIDlet-Version");
                     String after = base.substring(versionIndex + "$VERSION".length());
                     replaced = before + ver + after;
                  } else {
                     replaced = base;
                  }
                  text = replaced;
               }
               panel.setText(text);
            } catch (Exception ignored) {
            }
            break;
         }
         case 8: {
            // The first visit to panel 8 clears showIntro, which lets paintLabel show its text.
            if (showIntro) {
               showIntro = false;
            }
            if (!seen) {
               seen = true;
            }
            break;
         }
         case 11: {
            panel.setText(getString(265) + getString(267 + Director.rankIndex));
            break;
         }
         case 16: {
            int item = 42;
            if (soundOn) {
               item = 41;
            }
            panel.selectItem(item);
            break;
         }
         case 31: {
            panel.restart();
            break;
         }
         default:
            break;
      }
      panel.refresh();
   }

   /**
    * Enters the panel state, opens or returns to the panel, and marks it as a full menu (mode 1)
    * so the next panel stacks on top of it.
    */
   public final void switchToScreen(int id) {
      setState((byte) -3);
      openPanel((short) id, true);
      getCurrentPanel().setMode((byte) 1);
   }

   /**
    * Empties the stack and drops the panels that openPanel created, so they are rebuilt from the
    * script next time; the shared popup reference is dropped too.
    */
   private void clearPanels() {
      stackTop = -1;
      for (int i = 0; i < panelCount; i++) {
         if (panelOwned[i] && panels[i] != null) {
            panels[i] = null;
            panelOwned[i] = false;
         }
      }
      sharedPanel = null;
   }

   /**
    * Evaluates a script condition byte: -1 is always true, -2 and -3 test sound on and off, -4
    * tests canContinue, and any other value is true when it shares a bit with flagBits. Example:
    * 16 is true when Director.bonusUnlocked was set at the last refresh, and 0 is never true.
    */
   private boolean isConditionMet(int condition) {
      switch (condition) {
         case -1:
            break;
         case -2:
            if (soundOn) {
               return true;
            } else {
               return false;
            }
         case -3:
            if (soundOn) {
               return false;
            } else {
               return true;
            }
         case -4:
            return canContinue();
         default:
            if ((flagBits & condition) == 0) {
               return false;
            }
            break;
      }
      return true;
   }

   /**
    * Re-evaluates which entries of a panel are enabled. The panel's record is found through the
    * address table at panelId * 2, and its six header shorts are skipped. For each entry id, the
    * entry record at scriptBase + id * 2 gives a label short to skip and the condition byte to
    * test.
    */
   private void executeScript(int panelId, Panel panel) {
      if (director != null) {
         // The flags come from Director only after it exists; before that they keep their last
         // values.
         setFlag((short) 4, Director.mode == 0 && Director.tutorial);
         setFlag((short) 16, Director.bonusUnlocked);
         setFlag((short) 1, !canContinue());
      }
      scriptPos = seekShort(panelId << 1);
      scriptPos += 12;
      byte count = readByte();
      for (int i = 0; i < count; i++) {
         short entryId = readShort();
         // The cursor is saved because the entry lookup jumps elsewhere in the script, and the
         // next entry id must be read from the panel record.
         int savedPos = scriptPos;
         scriptPos = seekShort(scriptBase + (entryId << 1));
         readShort();
         panel.setItemEnabled(entryId, isConditionMet(readByte()));
         scriptPos = savedPos;
      }
   }

   /**
    * Resets a panel as a popup with the label font. Its height is capped at six lines, falling
    * back to the laid-out height if the line height is not positive, and it uses the large or
    * small frame.
    */
   public static void setupPopupPanel(Panel panel, boolean large) {
      panel.reset();
      panel.init((byte) 2, labelFont, "", 3, 0, 0, width, height, 2);
      int maxHeight = labelFont.getLineHeight() * 6;
      panel.layout();
      if (maxHeight > 0) {
         panel.maxHeight = maxHeight;
      } else {
         panel.maxHeight = panel.bounds[3];
      }
      if (large) {
         panel.setFrame(layers[19], (short) 11, (short) 22, (short) 22, (short) 24, (short) 23);
      } else {
         panel.setFrame(layers[16], (short) 19, (short) 9, (short) 9, (short) 11, (short) 10);
      }
      panel.setDecorated(false);
   }

   /**
    * Reads the panel header at the address from the table at panelId * 2: title and text string
    * ids, type id, back action, and left and right soft-key labels. It returns the cursor, now at
    * the entry count.
    */
   private int loadPanelCommon(Panel panel, short panelId) {
      scriptPos = seekShort(panelId << 1);
      panel.clearItems();
      panel.title = getString(readShort());
      panel.layout();
      panel.setText(getString(readShort()));
      panel.typeId = readShort();
      panel.backAction = readShort();
      panel.leftLabel = readShort();
      panel.rightLabel = readShort();
      return scriptPos;
   }

   private int getCurrentPanelId() {
      if (stackTop < 0) {
         return -1;
      }
      return panelStack[stackTop];
   }

   /**
    * Shows a panel by id. One already on the stack is returned to instead of being stacked twice.
    * The first time, the panel is built from the script, with each entry's label, enabled state
    * and command block skipped. A top panel that is not in mode 1 is replaced rather than covered.
    * Then item states are re-evaluated and the panel is refreshed.
    */
   private void openPanel(short id, boolean startTimer) {
      if (isInHistory(id)) {
         popToPanel(id);
         return;
      }
      Panel panel;
      if ((panel = panels[id]) == null) {
         panels[id] = panel = createPanel(id, (byte) 1);
         panelOwned[id] = true;
         loadPanelCommon(panel, id);
         byte count = readByte();
         for (int i = 0; i < count; i++) {
            short entryId = readShort();
            int savedPos = scriptPos;
            scriptPos = seekShort(scriptBase + (entryId << 1));
            short labelId = readShort();
            byte op = readByte();
            String label = getString(labelId);
            int slot = panel.itemCount++;
            panel.itemIds[slot] = entryId;
            panel.itemTexts[slot] = label;
            panel.itemEnabled[slot] = true;
            panel.layout();
            panel.setItemEnabled(entryId, isConditionMet(op));
            byte skipCount = readByte();
            // Each command is 3 bytes (a byte and a short), so this passes over the entry's
            // command list, although savedPos is restored right after.
            scriptPos += skipCount * 3;
            scriptPos = savedPos;
         }
         if (id == 8) {
            // drop the offer entries the menu handler has no offer for
            int i = MenuHandler.offerCount;
            while (i < 3) {
               int itemIndex = panel.indexOf(13 + i++);
               if (itemIndex != -1) {
                  for (int j = itemIndex; j < panel.itemCount - 1; j++) {
                     panel.itemIds[j] = panel.itemIds[j + 1];
                     panel.itemTexts[j] = panel.itemTexts[j + 1];
                     panel.itemEnabled[j] = panel.itemEnabled[j + 1];
                     if (panel.itemExtras != null) {
                        panel.itemExtras[j] = panel.itemExtras[j + 1];
                     }
                  }
                  panel.itemCount--;
                  if (panel.selectedIndex >= panel.itemCount) {
                     panel.fixSelection();
                  }
                  panel.layout();
               }
            }
            for (int j = 0; j < MenuHandler.offerCount; j++) {
               String offerText = MenuHandler.offers[j].texts[0];
               int itemIndex;
               if ((itemIndex = panel.indexOf(j + 13)) != -1) {
                  panel.itemTexts[itemIndex] = offerText;
                  panel.layout();
               }
            }
         }
      }
      if (stackTop > -1) {
         // Popups and overlays are not kept under the next panel; only a mode-1 panel stays on the
         // stack when another opens.
         if (panels[panelStack[stackTop]].getMode() != 1) {
            stackTop--;
         }
      }
      stackTop++;
      panelStack[stackTop] = id;
      executeScript(id, panel);
      if (startTimer) {
         panel.restart();
      }
      refreshPanel(true);
   }

   private boolean isInHistory(int panelId) {
      for (int i = 0; i <= stackTop; i++) {
         if (panelStack[i] == panelId) {
            return true;
         }
      }
      return false;
   }

   /**
    * Pops down to the given id, re-evaluates it and refreshes it. If the id is not on the stack
    * the stack ends empty and the panel is opened fresh.
    */
   private void popToPanel(int targetId) {
      boolean found = true;
      while (panelStack[stackTop] != targetId) {
         stackTop--;
         if (stackTop == -1) {
            found = false;
            break;
         }
      }
      if (!found) {
         stackTop = -1;
         openPanel((short) targetId, true);
         return;
      }
      executeScript(targetId, getCurrentPanel());
      refreshPanel(false);
   }

   /**
    * Opens a panel as an overlay in the given mode. Ids without their own panel share one popup
    * panel, so the header is reread every time to replace what another id left in it. The panel is
    * pushed without restarting its timer.
    */
   public final void showOverlay(short targetId, byte mode) {
      if (panels[targetId] == null) {
         if (sharedPanel == null) {
            sharedPanel = createPanel(targetId, (byte) 2);
         }
         panels[targetId] = sharedPanel;
      }
      Panel panel = panels[targetId];
      loadPanelCommon(panel, targetId);
      panel.setMode(mode);
      openPanel(targetId, false);
   }

   /**
    * Opens screen 22; in mode 11 both timers start at 600 so it appears fully open.
    */
   public final void restartLevel() {
      System.gc();
      switchToScreen(22);
      if (Director.mode == 11) {
         timeLeft = 600;
         stateTimer = 600;
      }
   }

   private byte readByte() {
      return scriptData[scriptPos++];
   }

   private short readShort() {
      return seekShort(scriptPos);
   }

   /**
    * Moves the cursor to pos, reads a big-endian short and leaves the cursor just after it;
    * assigning the result to scriptPos turns an address-table slot into a jump.
    */
   private short seekShort(int pos) {
      scriptPos = pos;
      return (short) ((scriptData[scriptPos++] & 255) << 8 | scriptData[scriptPos++] & 255);
   }

   /**
    * Runs a script entry. Some ids first do built-in work: 8 resumes play, 16 shows the score
    * table, 55, 81 and 83 start play through a prompt unless Director is in mode 11, 67 discards
    * the saved game, 80 retries and 82 starts mode 11. Negative ids stop there. Otherwise the
    * entry's commands run in order, 3 bytes each: a command byte and a short argument.
    */
   private void runActions(short entryId) {
      switch (entryId) {
         case 8: {
            busy = true;
            setState((byte) -5);
            Director.resume();
            busy = false;
            break;
         }
         case 16: {
            newEntryIndex = -1;
            pauseSkipped = true;
            setState((byte) 5);
            break;
         }
         case 55:
         case 81:
         case 83: {
            if (Director.mode == 11) {
               setState((byte) -5);
               break;
            }
            setState((byte) 2);
            pendingAction = -5;
            break;
         }
         case 67: {
            Director.noSave = true;
            Director.savedState = null;
            break;
         }
         case 80: {
            Director.retry();
            break;
         }
         case 82: {
            Director.reset();
            setState((byte) -5);
            Director.setMode((byte) 11);
            Director.beginMode();
            Director.introTimer = 600;
            break;
         }
         default:
            break;
      }
      if (entryId < 0) {
         return;
      }
      scriptPos = seekShort(scriptBase + (entryId << 1));
      readShort();
      readByte();
      byte count = readByte();
      // commandPos keeps the place in the command list, because commands such as openPanel move the
      // shared cursor.
      int commandPos = scriptPos;
      for (int index = 0; index < count; index++) {
         scriptPos = commandPos;
         byte cmd = readByte();
         short arg = readShort();
         commandPos = scriptPos;
         switch (cmd) {
            case 1: {
               // Command 1 closes the top panel and re-evaluates and refreshes the one below.
               stackTop--;
               executeScript(getCurrentPanelId(), getCurrentPanel());
               refreshPanel(false);
               break;
            }
            case 2: {
               popToPanel(arg);
               break;
            }
            case 3: {
               openPanel(arg, true);
               break;
            }
            case 4: {
               setState((byte) arg);
               break;
            }
            case 5: {
               // Command 5 tries store request 2; if the store does not take it, the game exits.
               MenuHandler.request((byte) 2);
               if (MenuHandler.status == 2) {
                  MenuHandler.update();
                  setState((byte) -6);
                  break;
               }
               returnToMenu();
               break;
            }
            case 6:
            case 7: {
               // Commands 6 and 7 turn sound on and off, playing a confirmation when the argument
               // is nonzero. The panel's enabled items are then recomputed, because conditions -2
               // and -3 depend on sound.
               setSoundOn(cmd == 6, arg != 0);
               executeScript(panelStack[stackTop], getCurrentPanel());
               getCurrentPanel().fixSelection();
               break;
            }
            case 8: {
               showOverlay(arg, (byte) 2);
               break;
            }
            case 9: {
               clearPanels();
               break;
            }
            case 12: {
               showOverlay(arg, (byte) 3);
               break;
            }
            case 14: {
               // Command 14 passes over one byte and a short of extra data before refreshing the
               // panel.
               scriptPos++;
               readShort();
               getCurrentPanel().refresh();
               break;
            }
            case 15: {
               handleCommand(arg);
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Handles command codes from the script and the cheat. 0 ends a game into name entry or the
    * main menu, 1, 2 and 13 start games, 3 to 5 buy an offer, 7 to 9 set difficulty 0 to 2, 10
    * clears the scores, 11 tries to exit and 12 opens the store or menu. Settings changes are
    * saved at once.
    */
   private void handleCommand(int cmd) {
      switch (cmd) {
         case 0: {
            if (Director.score > highScores[9]) {
               setState((byte) 3);
               return;
            }
            clearPanels();
            switchToScreen(8);
            return;
         }
         case 1:
         case 2:
         case 13: {
            // busy keeps startApp from restarting the level while the game is being set up.
            busy = true;
            Director.newGame = true;
            if (cmd == 2) {
               Director.tutorial = true;
               Director.tutorialPending = true;
            } else {
               Director.tutorial = false;
            }
            Director.startGame(true);
            setState((byte) -5);
            if (cmd == 13) {
               Director.introTimer = 600;
            }
            busy = false;
            break;
         }
         case 3:
         case 4:
         case 5: {
            pauseSkipped = true;
            // Offer index is cmd - 3, so commands 3 to 5 use offers 0 to 2; a completed purchase
            // opens screen 19, and a store that stays busy takes over the screen.
            if (MenuHandler.buy(MenuHandler.offers[cmd - 3])) {
               switchToScreen(19);
               return;
            }
            if (MenuHandler.status == 3) {
               setState((byte) -6);
               return;
            }
            break;
         }
         case 7:
         case 8:
         case 9: {
            Director.setDifficulty(cmd - 7);
            saveGameData();
            return;
         }
         case 10: {
            resetHighScores();
            saveGameData();
            return;
         }
         case 11: {
            // menuReady stays true while MenuHandler.tryExit runs, so pauseApp does not switch to
            // the pause state during it.
            menuReady = true;
            if (MenuHandler.tryExit()) {
               returnToMenu();
               return;
            }
            menuReady = false;
            return;
         }
         case 12: {
            if (MenuHandler.status != 0) {
               setState((byte) -6);
               return;
            }
            switchToScreen(8);
            return;
         }
         default:
            break;
      }
   }

   /**
    * Moves the letter cursor left or right, wrapping inside its row. Example: letterIndex 12 with
    * step 1 gives (12 + 1 + 13) % 13 + 0 = 0, and 64 with step 1 gives 52. Adding gridCols keeps
    * the left move from going negative.
    */
   private static void moveCursor(int step) {
      int row = letterIndex / gridCols;
      int nextLetter;
      // wraps within the current row of the letter grid
      if ((nextLetter = (letterIndex + step + gridCols) % gridCols + row * gridCols) >= 65) {
         if (step > 0) {
            nextLetter = lastRowStart;
         } else {
            nextLetter = 64;
         }
      }
      letterIndex = nextLetter;
   }

   /**
    * nameLength is the real length; typedName is cut back to match after appends and backspaces.
    */
   private static void trimTypedName() {
      if (typedName.length() > nameLength) {
         typedName = typedName.substring(0, nameLength);
      }
   }

   /**
    * Draws msg in rect 20 of layer 19, clipped to the curtain set by the last paintBackground
    * call; a null msg draws nothing.
    */
   public static void paintMessage(Graphics g, String msg) {
      if (msg == null) {
         return;
      }
      layers[19].getRect(20, bounds);
      g.setClip(clipX, bounds[1], clipW, bounds[3]);
      labelFont.drawInRect(g, msg, bounds);
   }

   /**
    * Finds the first slot with a lower score, so ties go below older entries, and shifts the rest
    * down, dropping the tenth. Example: scores 500 and 400 then lower, and a new 400, give index
    * 2. It then shows the table with the new row blinking and saves.
    */
   private void insertHighScore() {
      newEntryIndex = 0;
      while (newEntryIndex < 10 && Director.score <= highScores[newEntryIndex]) {
         newEntryIndex++;
      }
      for (int i = 9; i > newEntryIndex; i--) {
         highScores[i] = highScores[i - 1];
         highScoreNames[i] = highScoreNames[i - 1];
      }
      highScores[newEntryIndex] = Director.score;
      highScoreNames[newEntryIndex] = typedName;
      setState((byte) 5);
      saveGameData();
   }

   /**
    * Switching off stops playback first; a requested confirmation sound only plays when sound is
    * on, because playSound checks soundOn.
    */
   private void setSoundOn(boolean value, boolean playSfx) {
      soundOn = value;
      if (!soundOn) {
         stopSound();
      }
      if (playSfx) {
         playSound((short) 2004);
      }
   }

   /**
    * Needs the player created by loading step 2; before that it would fail.
    */
   public static void stopSound() { instance.sound.stop(); }

   /**
    * Tells whether a panel is drawn over the game view. Panels 1 to 3, 11 to 14 and 21 count only
    * while panel 22 is on the stack, the second group always counts, and all others never do.
    */
   private boolean isUnlocked(int panelId) {
      switch (panelId) {
         case 1:
         case 2:
         case 3:
         case 11:
         case 12:
         case 13:
         case 14:
         case 21:
            return isInHistory(22);
         case 4:
         case 5:
         case 6:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
            return true;
         default:
            return false;
      }
   }

   /**
    * Draws the curtain and the top bar. open, capped at 300, sets the curtain width as a share of
    * rect 4 of layer 14. Example: open 150 with a 200 px rect gives clipW 100, centred. slide 0
    * draws the two corner frames; otherwise the bar, capped at 300, slides down from above.
    * Example: slide 150 and height 40 give barOffset -20. Unless noClip, the clip is left on the
    * curtain for the drawing that follows.
    */
   public static void paintBackground(Graphics g, int slide, int open, boolean noClip) {
      Layer bar = layers[9];
      clipW = 0;
      clipX = 0;
      if (!noClip && open > 0) {
         if (open > 300) {
            open = 300;
         }
         Layer frame;
         (frame = layers[14]).setBounds(0, 0, width, height);
         Layer curtain = layers[10];
         frame.getRect(4, bounds);
         clipW = open * bounds[2] / 300;
         clipX = (width - clipW) / 2;
         curtain.setBounds(clipX, 0, clipW, height);
         curtain.paint(g);
         g.setClip(clipX, 0, clipW, height);
      }
      if (slide == 0) {
         hudSprites.drawFrame(g, 27, 0, 0, 0);
         hudSprites.drawFrame(g, 28, width - hudSprites.frameWidth(28), 0, 0);
      } else {
         g.setClip(0, 0, width, height);
         if (slide >= 300) {
            slide = 300;
         }
         barOffset = slide * bar.height / 300 - bar.height;
         bar.setBounds(0, barOffset, width, bar.height);
         bar.paint(g);
      }
      if (!noClip) {
         g.setClip(clipX, 0, clipW, height);
      }
   }

   /**
    * Draws the current state, then any pending error dialog, then clears entityBusy so the worker
    * accepts keys again. Panels over the game draw Director first and open their curtain from 300
    * ms into the state. Other panels draw layer 1 with the curtain fully open. Panel 8 draws its
    * panel before the bar and the selected object twice.
    */
   protected final void paintGame(Graphics g) {
      frameTick++;
      switch (state) {
         case -6:
            MenuHandler.paint(g);
            break;
         case -5:
            Director.paint(g);
            break;
         case -4:
         case 4:
         case 7:
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            if (backdropImage != null) {
               g.drawImage(backdropImage, width - backdropImage.getWidth() >> 1, height - backdropImage.getHeight() >> 1, 0);
            }
            // Setting assetsReady here lets the loading state 4 start only after the splash was
            // shown.
            assetsReady = true;
            break;
         case -3: {
            int panelId = getCurrentPanelId();
            Panel panel;
            currentLabel = (panel = getCurrentPanel()).title;
            switch (panelId) {
               case 8:
                  panel.paint(g);
                  paintBackground(g, timeLeft, 600, true);
                  g.setClip(0, 0, width, height);
                  panel.getLayer().getRect(21, bounds);
                  Director.paintObject(g, Director.selection, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, true, true, true);
                  panel.getLayer().getRect(22, bounds);
                  Director.paintObject(g, Director.selection, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2, true, true, true);
                  break;
               default:
                  if (isUnlocked(panelId)) {
                     Director.paint(g);
                     paintBackground(g, timeLeft, stateTimer - 300, false);
                     panel.paint(g);
                     break;
                  }
                  layers[1].paintIn(g, 0, 0, width, height);
                  paintBackground(g, timeLeft, 600, false);
                  panel.paint(g);
                  break;
            }
            panel.paintOverlay(g);
            break;
         }
         case 2: {
            Panel panel = getCurrentPanel();
            if (overlayIndex >= 0) {
               Director.paintBackdrop(g, overlayIndex);
            } else {
               Director.paint(g);
            }
            if (Director.mode == 11) {
               panel = null;
            }
            // The curtain closes as the prompt ages, and its panel is hidden in mode 11.
            paintBackground(g, timeLeft, 300 - stateTimer, false);
            if (panel != null) {
               panel.paint(g);
            }
            break;
         }
         case 3:
            paintNameEntry(g);
            break;
         case 5: {
            layers[1].paintIn(g, 0, 0, width, height);
            paintBackground(g, timeLeft, 600, false);
            Layer layer;
            (layer = layers[16]).getRect(19, bounds);
            Director.paintBackdrop(g, (short) 14);
            layer.getRect(9, bounds);
            short rowWidth = bounds[2];
            int x = (width - rowWidth) / 2;
            int y = bounds[1] + 2;
            int numberWidth = labelFont.stringWidth("10 ");
            int rows;
            // Example: room for 6 rows limits scrollPos to 0 to 4, and an arrow element shows on
            // each side that has more rows.
            if ((rows = bounds[3] / labelFont.getLineHeight()) > 10) {
               rows = 10;
            }
            if (scrollPos < 0) {
               scrollPos = 0;
            } else if (scrollPos + rows >= 10) {
               scrollPos = 10 - rows;
            }
            for (int n = scrollPos; n < scrollPos + rows; n++) {
               // the new entry blinks
               if (newEntryIndex != n || stateTimer % 400 >= 200) {
                  labelFont.drawString(g, "" + (n + 1) + '.', x, y);
                  labelFont.drawString(g, highScoreNames[n], x + numberWidth, y);
                  labelFont.drawAligned(g, "$" + highScores[n], x, y, rowWidth,
                        (short) 2);
               }
               y += labelFont.getHeight() + labelFont.getSpacing();
            }
            if (rows < 10) {
               if (scrollPos > 0) {
                  layer.paintElement(g, 11);
               }
               if (scrollPos < 10 - rows) {
                  layer.paintElement(g, 10);
               }
            }
            break;
         }
         case 10:
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.drawString("Press 0 to exit", 10, 10 + g.getFont().getHeight() + 2, 20);
            break;
         case 11: {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            labelFont.drawInRect(g, getString(284), new short[]{0, 0, (short) width, (short) height});
            break;
         }
         case 12:
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            paintLabel(g);
            break;
         default:
            break;
      }
      g.setClip(0, 0, width, height);
      if (errorPending && loaded) {
         Director.paintDialog(g, getString(281));
      }
      entityBusy = false;
   }

   /**
    * Draws the current title centred in the given box and returns the font's result. The hud panel
    * and a null title draw nothing. The title follows the sliding bar through barOffset, except on
    * panel 8. A null Graphics skips the clip save and restore.
    */
   public final int drawPanelTitle(Graphics g, Panel panel, int x, int y, int w, int h) {
      if (panel != Director.hudPanel && currentLabel != null) {
         int oldClipX = 0;
         int oldClipY = 0;
         int oldClipW = 0;
         int oldClipH = 0;
         if (g != null) {
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();
            g.setClip(0, 0, width, height);
         }
         int textY = y + barOffset + (h - font.textHeight(currentLabel, w)) / 2;
         if (getCurrentPanelId() == 8) {
            textY = y;
         }
         int result = font.drawAligned(g, currentLabel, x, textY, w, (short) 3);
         if (g != null) {
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         }
         return result;
      }
      return 0;
   }

   /**
    * Draws or measures one panel item. A selected item gets a cursor icon when no prompt is
    * running, its panel is fully open or not over the game, and it is not an overlay. Lines above
    * clipTop are skipped: clipTop 25 px below y with 10 px lines skips 2 lines and moves y down
    * 20. A null Graphics, or the hidden blink frame, returns the measured height.
    */
   public final int drawPanelItem(Graphics g, Panel panel, int itemId, int x, int y, int w, int clipTop, int clipHeight, boolean selected) {
      int index = panel.indexOf(itemId);
      String text = panel.itemTexts[index];
      if (g != null && selected) {
         labelFont.wrap(text, w);
         int cursorY = y + labelFont.getHeight() / 2;
         int cursorX = x;
         if (state != 2 && (!isUnlocked(getCurrentPanelId()) || timeLeft >= 600) && panel.getMode() != 3
               && panel.getMode() != 2) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(0, 0, width, height);
            try {
               iconSprites.drawFrame(g, 3, cursorX - 2, cursorY + 1, 0);
            } catch (Exception e) {
               e.printStackTrace();
            }
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
         }
      }
      boolean visible = true;
      // item 13 blinks
      if (13 == itemId && frameTick % 15L < 7L) {
         visible = false;
      }
      if (g != null && visible) {
         g.setClip(g.getClipX(), clipTop, g.getClipWidth(), clipHeight);
         int skipLines = 0;
         if (y < clipTop) {
            skipLines = (clipTop - y) / labelFont.getLineHeight();
            y += skipLines * labelFont.getLineHeight();
         }
         return labelFont.drawWrapped(g, text, x, y, w, (short) 1, clipHeight, skipLines, 32767, false);
      }
      return labelFont.textHeight(text, w);
   }

   /**
    * Starts a 600 ms transition. When run counts timeLeft down to zero it enters play and applies
    * mode as Director's mode; a non-negative labelId also replaces the title.
    */
   public final void showPrompt(byte overlay, byte mode, short labelId) {
      if (labelId >= 0) {
         currentLabel = getString(labelId);
      }
      setState((byte) 2);
      timeLeft = 600;
      overlayIndex = overlay;
      pendingAction = -5;
      pendingMode = mode;
   }

   /**
    * Draws the name entry: banner, typed name, letter grid and the back and save buttons below it,
    * with the current target highlighted. Columns are 8 px apart, and the grid is centred on its
    * widest full row, measured from the last character of each row. DONE shows string 52 in a
    * dialog on top.
    */
   private static void paintNameEntry(Graphics g) {
      if (entryActive) {
         entryLayer.setBounds(0, 0, width, height);
         entryLayer.paint(g);
         entryLayer.getRect(11, panelRect);
         String title = getString(201);
         font.drawInRect(g, title, panelRect);
      }
      entryLayer.getRect(23, panelRect);
      if (typedName != null) {
         labelFont.drawInRect(g, typedName, panelRect);
      }
      int index = 0;
      int y = entryRect[1];
      int maxWidth = 0;
      for (int row = 0; row < gridRows - 1; row++) {
         char c = alphabet[(row + 1) * gridCols - 1];
         maxWidth = Math.max(8 * (gridCols - 1) + labelFont.charWidth(c), maxWidth);
      }
      int startX = entryRect[0] + (entryRect[2] - maxWidth) / 2;
      for (int row = 0; row < gridRows; row++) {
         int x = startX;
         for (int col = 0; col < gridCols && index < 65; col++) {
            char c = alphabet[index];
            byte charWidth = labelFont.charWidth(c);
            int pad = (8 - charWidth) / 2;
            if (entryPhase == ENTRY_ENTERING && index == letterIndex) {
               // The highlight uses the width of 'W' plus 2 and is centred on the character, so
               // all highlights have the same size.
               int highlightWidth = labelFont.charWidth('W') + 2;
               g.setClip(0, 0, width, height);
               g.setColor(14916148);
               g.fillRect(x - (highlightWidth - charWidth) / 2 + pad, y, highlightWidth, labelFont.getHeight() + 1);
            }
            labelFont.drawChar(g, c, x + pad, y);
            index++;
            x += 8;
         }
         y += labelFont.getHeight() + labelFont.getSpacing();
      }
      g.setClip(0, 0, width, height);
      entryLayer.getRect(20, panelRect);
      // The buttons sit at the y just below the last grid row rather than at their layer
      // positions.
      panelRect[1] = (short) y;
      String backText = getString(49);
      if (entryPhase == ENTRY_BACKSPACE) {
         int w = labelFont.stringWidth(backText) + 2;
         g.setColor(14916148);
         g.fillRect(panelRect[0] + (panelRect[2] - w) / 2, panelRect[1], w, labelFont.getHeight() + 1);
      }
      labelFont.drawAligned(g, backText, panelRect[0], panelRect[1], panelRect[2], (short) 3);
      entryLayer.getRect(21, panelRect);
      panelRect[1] = (short) y;
      String saveText = getString(50);
      if (entryPhase == ENTRY_SAVE) {
         int w = labelFont.stringWidth(saveText) + 2;
         g.setColor(14916148);
         g.fillRect(panelRect[0] + (panelRect[2] - w) / 2, panelRect[1], w, labelFont.getHeight() + 1);
      }
      labelFont.drawAligned(g, saveText, panelRect[0], panelRect[1], panelRect[2], (short) 3);
      if (entryPhase == ENTRY_DONE) {
         Director.paintDialog(g, getString(52));
      }
   }
}
