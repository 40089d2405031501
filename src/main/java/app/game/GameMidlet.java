/*
 * Runs the whole game from one MIDlet. A worker thread, started by startApp, loops about every 66
 * ms: it drains a 20-slot ring buffer of key events filled through queueKeyPress, advances timers
 * and the current state in updateFrame, and then forces a blocking repaint that ends in
 * paintScreen. A byte state selects the screen: loading splash, scripted menu stack, battle,
 * transition, name entry, high-score list, pause or error. Menus come from a script blob in which
 * stages are pushed on a stack and their commands run effects that push or pop stages, change
 * state or call drawStageAction. Event handling and frame updates both run under stateLock, and
 * resources and saves are read from packed jar files and chunked record stores.
 */
package app.game;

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

/**
 * The constructor stores the single instance in the static field instance, and static helpers such
 * as loadResource, pauseAudio and playSound reach the MIDlet through it.
 */
public class GameMidlet extends MIDlet implements Runnable {
	/**
	 * True only while repaintNow is inside repaint and serviceRepaints.
	 */
	public boolean repainting;
	/**
	 * When set, the next departure from the menu state -3 skips pausing audio; setState clears it
	 * after that one use.
	 */
	private boolean skipReload;
	/**
	 * Milliseconds since the last setState, advanced in updateFrame by the capped frame delta;
	 * menu keys are ignored until it passes 600.
	 */
	protected static int stateTimer;
	/**
	 * Milliseconds since the last state change, including the uncapped part of long frames; the
	 * splash states 4 and 7 each end once it passes 2500.
	 */
	private static int gameTime;
	/**
	 * Set by setState and cleared at the end of paintScreen, so handleKey drops keys until the new
	 * state has been drawn once.
	 */
	public static boolean stateChanged;
	/**
	 * Set while loading steps or game starts run; startApp ignores calls while it is true.
	 */
	public static boolean busy;
	/**
	 * Decreased by every frame delta; startApp ignores calls while it is positive.
	 */
	private static int cooldown;
	/**
	 * Starts true so drawSoftKey draws nothing; startApp clears it when it first starts the game
	 * thread.
	 */
	private static boolean skipIntro = true;
	/**
	 * Soft key code pair now shown; Integer.MIN_VALUE means no key. Only setCurrentCode changes
	 * it, recording the old pair for the slide animation.
	 */
	public static int currentCode = Integer.MIN_VALUE;
	public static int currentParam = Integer.MIN_VALUE;
	/**
	 * Cleared the first time stage 9 is refreshed; until then drawSelectorBox draws the box
	 * without its label.
	 */
	private static boolean firstRun = true;
	/**
	 * Cleared when stage 17 is first shown; after that, choosing a slot in drawStageAction no
	 * longer moves on to the banner or stage 17.
	 */
	private static boolean allowContinue = true;
	/**
	 * Held by the game thread around processEvents and updateFrame, and by startApp around
	 * starting or resuming the thread.
	 */
	protected static final Object stateLock = new Object();
	private Thread gameThread;
	private Display display;
	private GameCanvas canvas;
	private long lastTickMillis;
	private long lastFrameDelta;
	/**
	 * Screen selector: -6 banner, -5 battle, -3 scripted menus, -2 exiting, 2 transition, 3 name
	 * entry, 4 and 7 splash, 5 high scores, 10 error, 11 pause, 12 loading.
	 */
	protected byte state = -1;
	/**
	 * While true, pauseApp does not switch into the pause state 11; drawStageAction sets it around
	 * the banner exit check.
	 */
	private boolean loaded = true;
	public static int screenWidth;
	public static int screenHeight;
	public boolean paused;
	private boolean destroyed;
	public static GameMidlet instance;
	/**
	 * Parallel to cheatActions: entry i is a digit string whose match returns the action number at
	 * the same index.
	 */
	private Vector cheatCodes;
	private Vector cheatActions;
	/**
	 * Length of the longest cheat code; handleKey trims typedKeys so that at least this many
	 * recent keys are kept.
	 */
	private int maxCodeLength;
	private StringBuffer typedKeys;
	public boolean needsRedraw;
	public long lastActivityMillis;
	private int spinAngle;
	/**
	 * Event ring buffer: eventTypes and eventData are parallel 20-slot arrays, eventHead is the
	 * next slot to read and eventTail the last slot written.
	 */
	private int[] eventTypes;
	private Object[] eventData;
	private int eventHead;
	private int eventTail;
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Ascending ids of the packed resource files; loadResource opens the largest id not above the
	 * one requested and, if that id is not exact, looks inside it.
	 */
	private static short[] resourceIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
			29, 30, 31, 3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007,
			3008, 3009, 3010, 3011, 3012, 3013, 3014, 3015, 3016, 3017,
			3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025, 3026, 3027,
			3028, 5000, 6000, 7000, 7001, 7002, 7003, 7004, 7005, 7006,
			7007, 7008, 7009, 7010, 7011, 7012, 7013, 7014, 7015, 7016,
			7017, 7018, 7019, 7020, 7021, 7022, 7023, 7024, 7025, 7026,
			7027, 7028, 7029, 7030, 7031, 7032, 7033, 7034, 7035, 7036,
			7037, 7042, 7043, 7044, 7045, 7046, 7047, 7048, 7049, 7050,
			7051, 7060, 7061, 7062, 7063, 7064, 7065, 7066, 7067, 7068,
			7069, 7070, 7071, 7072, 7073, 7074, 7075, 7076, 7077, 7078,
			7079, 7080, 7081, 7082, 7083, 7084, 7085, 7086, 7087, 7088,
			7089, 7090, 7091, 7092, 7093, 7094, 7095, 7096, 7097, 7098,
			7099, 7100, 7101, 7102, 7103, 7104, 7105, 7106, 7107, 7108,
			7109, 7110, 7111, 7112, 7113, 7114, 7115, 7116, 7117, 7118,
			7119, 7120, 7121, 7122, 7123, 7124, 7125, 7126, 7127, 7128,
			7129, 7130, 7131, 7132, 7133, 7134, 7135, 7136, 7137, 7138,
			7139, 7140, 7141, 7142, 7143, 7144, 7145 };
	/**
	 * Only its length is used, to tell the player how many sounds to load.
	 */
	private static int[] soundIds = { 3000, 3001, 3002, 3003, 3004, 3005, 3006,
			3007, 3008, 3009, 3010, 3011, 3012, 3013, 3014, 3015, 3016,
			3017, 3018, 3019, 3020, 3021, 3022, 3023, 3024, 3025, 3026,
			3027, 3028 };
	private static Image splashImage;
	public static BitmapFont textFont;
	public static BitmapFont mainFont;
	public static BitmapFont titleFont;
	public static boolean cheatEnabled;
	private static boolean gameReady;
	private static boolean splashShown;
	private static boolean messageShown;
	private boolean fatalError;
	private boolean saveFailed;
	/**
	 * Chosen data slot, -1 until set by the save or by drawStageAction; selects game data resource
	 * 5 + slot and the stage text files.
	 */
	private int selectedSlot;
	/**
	 * Target state, option and level for the transition state 2, applied and reset when menuTimer
	 * has counted down to zero.
	 */
	private static byte nextState;
	private static byte pendingOption = -1;
	private static byte pendingLevel = -1;
	private static byte currentImageId = 0;
	public static BattleScreen stage;
	public static SpriteSheet arrowSprite;
	public static SpriteSheet iconSprite;
	private static SpriteSheet panelSprite;
	public static Image offscreenImage;
	private static Graphics offscreenGraphics;
	public static boolean backToGame;
	/**
	 * Scratch rectangle (x, y, width, height) filled by Skeleton.getBounds.
	 */
	private static short[] boxRect = new short[4];
	private static int frameCounter;
	/**
	 * Milliseconds since the soft key codes last changed; drawSoftKey turns it into the slide
	 * offset.
	 */
	private static int transitionTimer = 200;
	public static int previousCode = Integer.MIN_VALUE;
	public static int previousParam = Integer.MIN_VALUE;
	private static String pendingText;
	public static int menuTimer;
	/**
	 * Frames since the last setState. In state -2 it is 0 on the first update and 1 on the second,
	 * so tryDestroy runs one frame after the exit state was entered.
	 */
	private static int tickCount = -1;
	/**
	 * Bumped by every advanceLoading call until gameReady; steps 1 to 9 and 11 do work, 0 and 10
	 * do nothing.
	 */
	private static int initStep = -1;
	public static int scrollOffset;
	/**
	 * Horizontal clip from drawFrame, reused by drawMessageBox so message text stays inside the
	 * opened curtain.
	 */
	private static int clipLeft;
	private static int clipWidth;
	/**
	 * Ten names and scores kept in descending order by submitHighScore and stored in the save.
	 */
	private static String[] highScoreNames = new String[10];
	private static int[] highScores = new int[10];
	/**
	 * Row of the score just entered, which blinks in the list; -1 when the list was opened from a
	 * menu.
	 */
	private static int selectedRow = -1;
	/**
	 * First visible row of the high-score list, clamped in paintScreen to the rows that fit.
	 */
	private static int listOffset;
	private static byte stateBeforePause;
	/**
	 * The 65 characters offered in name entry, laid out by setState as 5 rows of 13 keys in this
	 * order.
	 */
	private static char[] charTable = { 'A', 'Æ', 'Â', 'À', 'Á', 'Ä', 'B', 'C', 'Ç',
			'D', 'E', 'Ê', 'È', 'É', 'Ë', 'F', 'G', 'H', 'I', 'Î', 'Ì',
			'Í', 'Ï', 'J', 'K', 'L', 'M', 'N', 'Ñ', 'O', 'Ô', 'Ò', 'Ó',
			'Ö', 'Œ', 'P', 'Q', 'R', 'S', 'T', 'U', 'Û', 'Ù', 'Ú', 'Ü',
			'V', 'W', 'X', 'Y', 'Z', 'ß', '-', '&', '?', '!', '0', '1',
			'2', '3', '4', '5', '6', '7', '8', '9' };
	private static String typedText;
	private static boolean keyboardActive;
	private static short[] labelRect = new short[4];
	private static Skeleton activeSkeleton;
	/**
	 * Name-entry focus: 0 letter grid, 1 delete button, 2 done button, 3 empty-name message.
	 */
	private static byte keyboardMode;
	/**
	 * Number of typed characters kept, from 0 to 6; trimTypedText cuts typedText down to it.
	 */
	private static int typedLength;
	/**
	 * Index into charTable of the highlighted key, 0 to 64.
	 */
	private static int charIndex;
	private static int keysPerRow;
	private static int keyRows;
	private static int lastRowStart;
	private static int lastRowKeys;
	/**
	 * Bounds of layout part 26, the area the key grid is centred in.
	 */
	private static short[] keyboardRects = new short[4];
	/**
	 * Sprite, font, constant and layout tables filled by loadLayouts from resource 10; loading
	 * step 8 then fills the fixed sprite and font slots.
	 */
	private static SpriteSheet[] sprites;
	private static BitmapFont[] fonts;
	public static int[] constants;
	private static byte constantCount;
	private static short layoutCount;
	private static Skeleton[] layouts;
	/**
	 * Game data for the chosen slot; getText reads the text table from it.
	 */
	private static byte[] dataBlob;
	private static short statusCount;
	private static boolean musicEnabled;
	public static final Object sharedLock = new Object();
	private MidiPlayer audio;
	/**
	 * Menus indexed by script stage id; menuUsed marks those built by pushStage, which clearMenus
	 * discards.
	 */
	private ListMenu[] menus;
	private boolean[] menuUsed;
	/**
	 * Stage ids from bottom to stackTop; -1 in stackTop means empty, and the array holds 12
	 * entries.
	 */
	private short[] stageStack;
	private short stackTop;
	/**
	 * Script bytes from resource 11: offsets indexed by stage id start at byte 0, and offsets
	 * indexed by item or command id start at scriptBase.
	 */
	private byte[] scriptData;
	private int scriptPos;
	private int scriptBase;
	private byte menuCount;
	/**
	 * Condition bits set in applyStage and tested by checkCondition.
	 */
	private int flags;
	/**
	 * One menu reused by openMenu for every stage that has no menu of its own.
	 */
	private ListMenu sharedMenu;
	/**
	 * One-byte array returned by readSaveData on a length mismatch; it is too short for loadSave
	 * to parse, so that path ends in the reset.
	 */
	private static byte[] emptyBytes = new byte[1];

	public static byte[] loadResource(int resourceId) {
		byte[] buffer = null;
		if (resourceId == -1)
			return buffer;
		try {
			// resources are packed into files named after the first id they hold
			short bestBase = -1;
			// Example: id 7040 has no file of its own, so the scan stops at 7037, the largest
			// listed id not above it, and the data is looked up inside that file.
			for (int i = resourceIds.length - 1; i >= 0; i--) {
				if (resourceId >= resourceIds[i]) {
					bestBase = resourceIds[i];
					break;
				}
			}
			int baseId = bestBase;
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/"
					+ baseId));
			// A packed file starts with an int, a count byte, count ids as shorts, then 4-byte
			// start offsets; the requested entry runs from its offset to the next one.
			if (baseId != resourceId) {
				dis.readInt();
				byte count = dis.readByte();
				int bestIndex = -1;
				for (int i = 0; i < count; i++) {
					short id = dis.readShort();
					if (resourceId == id) {
						bestIndex = i;
					}
				}
				// Skip the offsets of the entries before the wanted one, 4 bytes each.
				if (bestIndex > 0) {
					int n = bestIndex << 2;
					while ((n = (int) (n - dis.skip(n))) > 0) {
					}
				}
				int start = dis.readInt();
				int end = dis.readInt();
				int size = end - start;
				// Offsets count from file start, and 13 + 2*count + 4*index bytes are consumed so
				// far. Example: count 3, index 1, offset 40 gives 4+1+6+4+8 = 23 consumed and a
				// skip of 17.
				int skip = start - 13 - (bestIndex << 2) - (count << 1);
				while ((skip = (int) (skip - dis.skip(skip))) > 0) {
				}
				buffer = new byte[size];
				dis.readFully(buffer);
			} else {
				// The requested id is itself a file id, so the whole file is the resource. It is read
				// to the end of the stream, since available() and one read() may give fewer bytes.
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				for (int n; (n = dis.read(chunk)) != -1; all.write(chunk, 0, n)) {
				}
				buffer = all.toByteArray();
			}
			try {
				dis.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			// Any failure, including a missing file whose stream is null, makes the result null.
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Wraps a resource's bytes in a stream; returns null when loadResource fails, which the
	 * loaders then receive as their input.
	 */
	public static DataInputStream loadStream(int resourceId) {
		byte[] data;
		DataInputStream dis;
		if ((data = loadResource(resourceId)) != null) {
			dis = new DataInputStream(new ByteArrayInputStream(data));
			return dis;
		}
		return null;
	}

	/**
	 * Switches to state 10, which paints a fixed exit prompt and leaves the game when action 48
	 * arrives.
	 */
	public static void showErrorScreen() {
		instance.setState((byte) 10);
	}

	/**
	 * In exiting, menu, transition, non-zero battle modes, or while busy or cooling down, only the
	 * paused flag is cleared. Otherwise the first call starts the splash state and the thread, and
	 * later calls try to resume a battle. Once loading has finished, audio paused by pauseApp is
	 * resumed first.
	 */
	public void startApp() {
		if (gameReady) {
			resumeAudio();
		}
		if (state == -2 || state == -3 || state == 2 || (state == -5
				&& BattleScreen.gameMode != 0) || busy || cooldown > 0) {
			paused = false;
			return;
		}
		synchronized (stateLock) {
			paused = false;
			if (gameThread == null || !gameThread.isAlive()) {
				skipIntro = false;
				setState((byte) 4);
				gameThread = new Thread(this);
				gameThread.start();
			} else {
				tryResume();
			}
		}
	}

	/**
	 * notifyDestroyed runs unless destroyApp refuses with MIDletStateChangeException; other
	 * exceptions still count as destroyed. Setting destroyed ends the run loop.
	 */
	private boolean tryDestroy() {
		boolean destroyed = true;
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			destroyed = false;
		} catch (Exception e) {
		}
		if (destroyed) {
			this.destroyed = true;
			notifyDestroyed();
		}
		return true;
	}

	public void destroyApp(boolean unconditional) {
		PromoBanner.unload();
		pauseAudio();
		paused = false;
		destroyed = true;
	}

	/**
	 * Audio is touched only after loading finished: it is paused here and resumed by startApp. The
	 * game moves into pause state 11, remembering the old state, except when already paused, in
	 * splash states 4 and 7, or while loaded is true. The swap takes stateLock, as the run loop
	 * does.
	 */
	public void pauseApp() {
		paused = true;
		boolean pauseAudio = gameReady;
		if (pauseAudio) {
			pauseAudio();
		}
		synchronized (stateLock) {
			if (pauseAudio && state != 11 && state != 4
					&& state != 7 && !loaded) {
				stateBeforePause = state;
				state = 11;
			}
		}
	}

	/**
	 * Runs until destroyed; while paused it sleeps in 200 ms steps, and any Throwable from a frame
	 * switches to the error screen without leaving the loop.
	 */
	public void run() {
		lastTickMillis = System.currentTimeMillis();
		while (!destroyed) {
			try {
				if (!paused) {
					synchronized (stateLock) {
						processEvents();
					}
					// In the exiting state the screen is painted before updateFrame can call
					// tryDestroy.
					if (state == -2) {
						repaintNow(true);
					}
					// Events and the frame update take the lock separately, so startApp can get it
					// between them.
					synchronized (stateLock) {
						updateFrame();
					}
					repaintNow(true);
					// lastTickMillis was set to the start of updateFrame, so the frame is padded
					// to 66 ms. Example: update at 1000 ms and repaint done at 1030 ms, then it
					// yields until 1066 ms.
					while (System.currentTimeMillis() - lastTickMillis < 66L) {
						Thread.yield();
					}
					continue;
				}
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
			} catch (Throwable t) {
				showErrorScreen();
			}
		}
	}

	/**
	 * Drains every queued event each frame; only type 1, a key press, is acted on.
	 */
	private void processEvents() {
		Object[] event;
		while ((event = dequeueEvent()) != null) {
			switch (((Integer) event[0]).intValue()) {
			case 1:
				handleKey(((Integer) event[1]).intValue());
				break;
			default:
				// key releases are not handled
				break;
			}
		}
	}

	/**
	 * Maps a key code to an action, checks cheat codes, then routes by state. Keys are dropped
	 * until the newest state has been painted.
	 */
	private void handleKey(int keyCode) {
		if (stateChanged) {
			return;
		}
		if (state == 11) {
			// Key code 53, the character '5', leaves pause; the queue is emptied so keys pressed
			// during the pause are not replayed.
			if (keyCode == 53) {
				state = stateBeforePause;
				stateChanged = true;
				while (dequeueEvent() != null) {
				}
			}
			return;
		}
		// digits are recorded as typed, any other key as '-'
		int digit = 45;
		if (keyCode >= 48 && keyCode <= 57) {
			digit = keyCode;
		}
		typedKeys.append((char) digit);
		// Example: with an 8-digit code, the 13th key deletes the first 4 characters, leaving 9,
		// so the 8 most recent keys are still there for endsWith.
		if (typedKeys.length() > 12) {
			typedKeys.delete(0, 12 - maxCodeLength);
		}
		int cheat = -1;
		for (int i = 0; i < cheatCodes.size(); i++) {
			String code = (String) cheatCodes.elementAt(i);
			if (typedKeys.toString().endsWith(code)) {
				cheat = ((Integer) cheatActions.elementAt(i)).intValue();
				break;
			}
		}
		// A matched code consumes the key. It toggles cheatEnabled only on menu stage 9 in the
		// menu state and for action 1.
		if (cheat != -1) {
			if (currentStage() == 9 && state == -3 && cheat == 1) {
				playSound((short) 3001);
				cheatEnabled = !cheatEnabled;
			}
			return;
		}
		// Digit keys '2', '4', '5', '6' and '8' become actions 1 (up), 2 (left), 21 (select), 5
		// (right) and 6 (down); every other code passes through unchanged, so 22 and 48 arrive as
		// they were queued.
		int action = keyCode;
		switch (keyCode) {
		case 50:
			action = 1;
			break;
		case 52:
			action = 2;
			break;
		case 53:
			action = 21;
			break;
		case 54:
			action = 5;
			break;
		case 56:
			action = 6;
			break;
		}
		// While the save-failure message shows, only select clears it and restores the state's
		// soft keys.
		if (fatalError) {
			if (action == 21) {
				fatalError = false;
				onStateEnter();
			}
			return;
		}
		switch (state) {
		case -6:
			if (action == 21 && PromoBanner.confirm()) {
				enterStage(20);
				return;
			}
			if (action == 22) {
				PromoBanner.cancel();
			}
			return;
		case -5:
			BattleScreen.handleKey(action);
			return;
		case -3:
			// Menu keys wait until the menu has been shown for 600 ms.
			if (stateTimer > 600) {
				switch (currentStage()) {
				case 1:
					// In stage 1, action 22 returns straight to battle only when backToGame is
					// set.
					if (backToGame && action == 22) {
						backToGame = false;
						setState((byte) -5);
						break;
					}
					handleMenuKey(action);
					break;
				case 4:
					if (action == 21) {
						// Select in stage 4 starts a transition into battle with option 2 and
						// level 2.
						setPendingAction((byte) 2, (byte) 2, (short) -1);
						break;
					}
					if (action != 22) {
						handleMenuKey(action);
					}
					break;
				case 5:
					if (action == 21) {
						// A positive bonus above the tenth score goes to name entry; otherwise
						// select moves on to stage 35.
						if (BattleScreen.bonusValue > highScores[9] && BattleScreen.bonusValue > 0) {
							setState((byte) 3);
							break;
						}
						enterStage(35);
					}
					break;
				default:
					handleMenuKey(action);
					break;
				}
			}
			return;
		case 3:
			handleKeyboardKey(action);
			return;
		case 5:
			switch (action) {
			case 1:
				listOffset--;
				break;
			case 6:
				listOffset++;
				break;
			// Select only acts after a new entry. It returns to the main menu when stage 6 is on
			// the stack, else goes to stage 35 with both timers at 600 so it opens at once.
			case 21:
				if (selectedRow >= 0) {
					if (isStageOnStack(6)) {
						clearMenus();
						enterStage(9);
						break;
					}
					enterStage(35);
					menuTimer = 600;
					stateTimer = 600;
				}
				break;
			// Action 22 leaves the list only when it was opened from a menu.
			case 22:
				if (selectedRow < 0) {
					enterStage(9);
				}
				break;
			}
			return;
		case 10:
			if (action == 48) {
				exitGame();
			}
			return;
		default:
			return;
		}
	}

	// mode 0 moves over the letters, 1 and 2 are the two buttons below, 3 shows a message
	private void handleKeyboardKey(int action) {
		// Select on the empty-name message dismisses it and puts focus back on the done button.
		if (keyboardMode == 3 && action == 21) {
			keyboardMode = 2;
			keyboardActive = true;
			return;
		}
		switch (action) {
		case 1: {
			int above = charIndex - keysPerRow;
			switch (keyboardMode) {
			case 0:
				if (above >= 0) {
					charIndex = above;
				}
				break;
			case 1:
			case 2:
				// Leaving a button goes back to the grid only while fewer than 6 characters are
				// typed. With 13 keys per row, the cursor jumps to 52 + 13/4 = 55 for delete or 52
				// + 39/4 = 61 for done unless its column is already on that side.
				if (typedLength < 6) {
					if (above % keysPerRow < keysPerRow / 2) {
						if (keyboardMode == 2) {
							charIndex = lastRowStart + 3 * lastRowKeys / 4;
						}
					} else if (keyboardMode == 1) {
						charIndex = lastRowStart + lastRowKeys / 4;
					}
					keyboardMode = 0;
				}
				break;
			}
			break;
		}
		case 2:
			switch (keyboardMode) {
			case 0:
				moveCursor(-1);
				break;
			case 2:
				keyboardMode = 1;
				break;
			}
			break;
		case 5:
			switch (keyboardMode) {
			case 0:
				moveCursor(1);
				break;
			case 1:
				keyboardMode = 2;
				break;
			}
			break;
		case 6:
			if (keyboardMode == 0) {
				// Moving down past the last row picks delete or done by the column's half.
				// Example: from 57, below is 70; 70/13 = 5 exceeds the last row 4, and column 70 %
				// 13 = 5 is under 6, so delete gets focus.
				int below = charIndex + keysPerRow;
				if (below >= 65) {
					if (below / keysPerRow > keyRows - 1) {
						if (below % keysPerRow < keysPerRow / 2) {
							keyboardMode = 1;
						} else {
							keyboardMode = 2;
						}
					} else {
						// A row that exists but is short gets the cursor on the last key, 64.
						charIndex = 64;
					}
				} else {
					charIndex = below;
				}
			}
			break;
		case 21:
			switch (keyboardMode) {
			case 0:
				// Reaching 6 characters moves focus to done so no more letters can be added.
				typedText = typedText + charTable[charIndex];
				typedLength++;
				trimTypedText();
				if (typedLength >= 6) {
					keyboardMode = 2;
				}
				break;
			case 1:
				if (typedLength > 0) {
					// Delete drops the last character by lowering the count and trimming the text
					// to it.
					typedLength--;
					trimTypedText();
				}
				break;
			case 2:
				// An empty name cannot be submitted; it opens the message mode instead.
				if (typedLength == 0) {
					keyboardMode = 3;
					break;
				}
				submitHighScore();
				break;
			}
			break;
		}
		// Each key in name entry refreshes the soft key code to 53.
		if (state == 3) {
			setCurrentCode(53, Integer.MIN_VALUE);
		}
	}

	/**
	 * Advances timers by the time since the last frame, runs the current state's per-frame logic
	 * and moves menuTimer toward its target.
	 */
	private void updateFrame() {
		long now = System.currentTimeMillis();
		long delta = now - lastTickMillis;
		// A clock that moved backwards reuses the last delta, or 250 ms if there is none.
		if (delta < 0L) {
			if (lastFrameDelta > 0L) {
				delta = lastFrameDelta;
			} else {
				delta = 250L;
			}
			gameTime += delta;
		} else {
			gameTime += delta;
			// Long frames are capped for the timers. Example: a 900 ms stall adds 900 to gameTime
			// but only 250 to stateTimer, cooldown and the battle tick.
			if (delta > 250L) {
				delta = 250L;
			}
			lastFrameDelta = delta;
		}
		lastTickMillis = now;
		stateTimer += delta;
		cooldown -= delta;
		int step = (int) delta;
		switch (state) {
		case -6: {
			// The banner mode is read before update; when update returns the banner to mode 0, the
			// old mode picks the outcome: 1 stage 17, 2 exit, 3 main menu.
			byte mode = PromoBanner.mode;
			PromoBanner.update();
			if (PromoBanner.mode == 0) {
				switch (mode) {
				case 1:
					enterStage(17);
					break;
				case 2:
					exitGame();
					break;
				case 3:
					enterStage(9);
					break;
				}
			}
			break;
		}
		case -5:
			if (!paused) {
				if (step > 250) {
					step = 250;
				}
				BattleScreen.tick(step);
			}
			break;
		case -3:
			// Menus not drawn over the battle keep menuTimer at 300 or below.
			if (!isStageInteractive(currentStage()) && menuTimer > 300) {
				menuTimer = 300;
			}
			break;
		case -2:
			if (tickCount >= 1) {
				tryDestroy();
			}
			break;
		case -1:
			setState((byte) -4);
			break;
		case 2:
			// The transition lasts until menuTimer, counted down below, reaches zero.
			if (menuTimer == 0) {
				setState(nextState);
				if (pendingLevel >= 0) {
					BattleScreen.setState(pendingLevel);
					pendingLevel = -1;
				}
				pendingOption = -1;
			}
			break;
		case 4:
			// Loading waits until paintScreen has shown the splash once, then does one loading
			// step per frame for 2500 ms.
			if (!splashShown) {
				return;
			}
			if (gameTime <= 2500) {
				advanceLoading();
				break;
			}
			setState((byte) 7);
			lastTickMillis = System.currentTimeMillis();
			break;
		case 7:
			if (gameTime <= 2500) {
				advanceLoading();
				break;
			}
			splashImage = null;
			// Assigned directly instead of through setState, so the finished splash goes to
			// loading without the setState side effects.
			state = 12;
			gameTime = 0;
			stateTimer = 0;
			// falls through to finish loading
		case 12:
			// Loading continues one step per frame until step 11 sets gameReady. Without a saved
			// slot stage 25 follows; otherwise banner mode 1 or stage 17.
			advanceLoading();
			if (gameReady) {
				if (selectedSlot == -1) {
					enterStage(25);
				} else {
					loaded = false;
					PromoBanner.index = selectedSlot;
					PromoBanner.setMode((byte) 1);
					if (PromoBanner.mode == 1) {
						PromoBanner.update();
						setState((byte) -6);
					} else {
						loaded = false;
						enterStage(17);
					}
				}
			}
			break;
		case 11:
			return;
		}
		// menuTimer counts down toward 0 on the main menu, in transitions and in battle, and up
		// toward 600 elsewhere; drawFrame uses it as the header slide progress.
		if (state == -3 && currentStage() == 9 || state == 2 || state == -5) {
			if ((menuTimer -= step) < 0) {
				menuTimer = 0;
			}
		} else if ((menuTimer += step) > 600) {
			menuTimer = 600;
		}
		tickCount++;
		transitionTimer += step;
	}

	/**
	 * serviceRepaints blocks until the canvas has painted, so each frame is drawn on the game
	 * thread's timeline.
	 */
	private void repaintNow(boolean serviceNow) {
		repainting = true;
		canvas.repaint();
		canvas.serviceRepaints();
		repainting = false;
	}

	/**
	 * Switches to the menu state, pushes the stage and puts its menu in mode 1.
	 */
	public final void enterStage(int stageCode) {
		setState((byte) -3);
		pushStage((short) stageCode, true);
		getCurrentMenu().setMode((byte) 1);
	}

	/**
	 * Opens script stage 6 in mode 3 through openMenu.
	 */
	public final void openStage(short stageId) {
		setState((byte) -3);
		openMenu((short) 6, (byte) 3);
	}

	/**
	 * Select runs the selected item's command; action 22 runs the header's back command from
	 * offsetX when it is not negative; anything else goes to the list.
	 */
	private boolean handleMenuKey(int keyCode) {
		ListMenu menu = getCurrentMenu();
		switch (keyCode) {
		case 21:
			handleStageCommand((short) menu.getSelectedId());
			break;
		case 22:
			if (menu.offsetX >= 0) {
				handleStageCommand((short) menu.offsetX);
			}
			break;
		default:
			menu.handleKey(keyCode);
			break;
		}
		return true;
	}

	public final void touch() {
		this.lastActivityMillis = System.currentTimeMillis();
	}

	/**
	 * Draws the loading box. Each call turns spinAngle by 30 degrees, and its quarter moves a
	 * black square around the corners of a 12-pixel frame, with a gray square in the opposite
	 * corner.
	 */
	public final void drawSelectorBox(Graphics graphics) {
		BitmapFont font = mainFont;
		spinAngle += 30;
		String labelText = "";
		int labelWidth = 0;
		int boxWidth = 18;
		int textHeight = 0;
		// The label, text 5, appears only once fonts and game data are loaded and outside state
		// 12; it widens the box by its width plus 3.
		if ((font != null) && (state != 12) && (!firstRun)) {
			textHeight = font.getHeight();
			if (statusCount > 0) {
				labelText = getText(5).trim() + " ";
				if ((labelWidth = font.stringWidth(labelText)) > 0) {
					boxWidth = boxWidth + (labelWidth + 3);
				}
			}
		}
		int y = 0;
		if (((state == 4) || (state == 7)) && (splashImage != null)) {
			y = splashImage.getHeight() / 2;
		}
		int boxHeight = Math.max(textHeight, 12) + 6;
		int rotationX = 0;
		int rotationY = 0;
		int x = screenWidth - boxWidth >> 1;
		y = (screenHeight - boxHeight >> 1) + y;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
		// Example: spinAngle 120 is quarter 1, offset (0, 6): black square bottom-left, gray
		// square top-right.
		switch ((spinAngle % 360) / 90) {
		case 1:
			rotationY = 6;
			break;
		case 2:
			rotationX = 6;
			rotationY = 6;
			break;
		case 3:
			rotationX = 6;
		}
		int innerX = x + 3;
		int innerY = y + 3;
		graphics.setColor(0);
		graphics.fillRect(innerX + rotationX, innerY + rotationY, 6, 6);
		graphics.setColor(11184810);
		graphics.fillRect(innerX + (6 - rotationX), innerY + (6 - rotationY), 6, 6);
		graphics.setColor(0);
		graphics.drawRect(innerX, innerY, 11, 11);
		if ((font != null) && (labelWidth > 0)) {
			font.drawText(graphics, labelText, innerX + 12 + 6, y + 3 + (12 - font.getHeight() >> 1), labelWidth,
					(short) 1);
		}
	}

	public final void redraw() {
		needsRedraw = true;
		repaintNow(true);
		needsRedraw = false;
	}

	protected final void queueKeyPress(int keyCode) {
		enqueueEvent(1, new Integer(keyCode));
	}

	protected final void queueKeyRelease(int keyCode) {
		enqueueEvent(2, new Integer(keyCode));
	}

	// ring buffer of 20 input events; a slot holding type 0 is free
	private void enqueueEvent(int type, Object data) {
		synchronized (eventTypes) {
			int slot;
			for (slot = eventTail + 1; slot >= 20; slot -= 20) {
			}
			if (eventTypes[slot] != 0) {
				return;
			}
			eventTypes[slot] = type;
			eventData[slot] = data;
			eventTail = slot;
		}
	}

	/**
	 * Returns {type, data} from the head slot, or null when that slot is free, which means the
	 * queue is empty.
	 */
	private Object[] dequeueEvent() {
		synchronized (eventTypes) {
			int type;
			if ((type = eventTypes[eventHead]) == 0) {
				return null;
			}
			Object[] event = new Object[2];
			event[0] = new Integer(type);
			event[1] = eventData[eventHead];
			eventTypes[eventHead] = 0;
			eventData[eventHead] = null;
			eventHead++;
			while (eventHead >= 20) {
				eventHead -= 20;
			}
			return event;
		}
	}

	public static int randomInt() {
		return Math.abs(random.nextInt());
	}

	public GameMidlet() {
		cheatCodes = new Vector();
		cheatActions = new Vector();
		maxCodeLength = 0;
		typedKeys = new StringBuffer(12);
		needsRedraw = true;
		eventTypes = new int[20];
		eventData = new Object[20];
		eventHead = 0;
		// eventTail starts at 19 so the first event lands in slot 0, where eventHead starts.
		eventTail = 19;
		selectedSlot = -1;
		stageStack = new short[12];
		stackTop = -1;
		try {
			instance = this;
			canvas = new GameCanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			gameReady = false;
			setCurrentCode(Integer.MIN_VALUE, Integer.MIN_VALUE);
			transitionTimer = 200;
		} catch (Throwable ex) {
		}
	}

	/**
	 * Runs one loading step per call. The order matters: audio exists before the save is read,
	 * since that can pause audio; fonts and sprites exist before layouts are linked to them; the
	 * script is read last.
	 */
	private void advanceLoading() {
		if (gameReady) {
			return;
		}
		// busy makes startApp ignore calls during the step; memory is collected before each
		// allocation-heavy step.
		busy = true;
		System.gc();
		switch (++initStep) {
		case 1: {
			String code = "84832262";
			cheatCodes.addElement(code);
			cheatActions.addElement(new Integer(1));
			int len = code.length();
			if (len > maxCodeLength) {
				maxCodeLength = len;
			}
			break;
		}
		case 2: {
			int soundCount = soundIds.length;
			this.audio = new MidiPlayer(this);
			setMusicEnabled(false, false);
			instance.audio.load(soundCount);
			break;
		}
		case 3:
			stage = new BattleScreen();
			loadSave();
			break;
		case 4:
			mainFont = new BitmapFont();
			if (!mainFont.load(loadStream(3))) {
				showErrorScreen();
				break;
			}
			try {
				PromoBanner.load(screenWidth, screenHeight);
			} catch (Exception e) {
			}
			break;
		case 5:
			try {
				// The game data of slot 0 is loaded when no slot is saved yet.
				int slot = (selectedSlot < 0) ? 0 : selectedSlot;
				loadGameData(slot + 5);
			} catch (Exception e) {
			}
			break;
		case 6:
			titleFont = new BitmapFont();
			if (!titleFont.load(loadStream(4))) {
				showErrorScreen();
			}
			textFont = titleFont;
			break;
		case 7:
			offscreenImage = Image.createImage(screenWidth, screenHeight);
			offscreenGraphics = offscreenImage.getGraphics();
			BattleScreen.bufferGraphics = offscreenGraphics;
			iconSprite = new SpriteSheet(7036);
			arrowSprite = new SpriteSheet(7062);
			panelSprite = new SpriteSheet(7046, false);
			panelSprite.loadFrame(1);
			break;
		case 8:
			// Slot 0 of sprites is left for the panel sprite, which setState and refreshStage put
			// there.
			loadLayouts(loadStream(10));
			sprites[1] = arrowSprite;
			sprites[2] = iconSprite;
			fonts[0] = titleFont;
			fonts[1] = mainFont;
			break;
		case 9:
			loadMenuData(loadStream(11));
			setFlag((short) 128, false);
			break;
		case 11:
			BattleScreen.update();
			BattleScreen.prepare();
			gameReady = true;
			break;
		default:
			break;
		}
		busy = false;
	}

	/**
	 * Sets the soft key codes for the current state; the save-failure message overrides them with
	 * code 57.
	 */
	private void onStateEnter() {
		if (fatalError) {
			setCurrentCode(57, Integer.MIN_VALUE);
			return;
		}
		switch (state) {
		case -5:
			BattleScreen.updateHud();
			break;
		case -3: {
			ListMenu activeMenu = getCurrentMenu();
			if (activeMenu != null) {
				// In menus the codes come from the header shorts that readMenuHeader stored in
				// offsetY and viewHeight.
				setCurrentCode(activeMenu.offsetY, activeMenu.viewHeight);
			}
			return;
		}
		case 5:
			if (selectedRow >= 0) {
				setCurrentCode(57, Integer.MIN_VALUE);
				return;
			}
			setCurrentCode(Integer.MIN_VALUE, 54);
			return;
		}
	}

	/**
	 * Setting the same pair again does nothing, so the slide animation is not restarted.
	 */
	public final void setCurrentCode(int code, int param) {
		if (currentCode == code && currentParam == param) {
			return;
		}
		transitionTimer = 0;
		previousCode = currentCode;
		previousParam = currentParam;
		currentCode = code;
		currentParam = param;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Leaving a state pauses audio for battle and for menus unless skipReload is set, and unloads
	 * the panel frame after menus. Timers reset, the new state is set up and keys wait for its
	 * first paint.
	 */
	public final void setState(byte newState) {
		// In pause state 11 the comparison uses the state behind the pause; asking for that same
		// state keeps the pause.
		int stateWasPaused = state == 11 ? 1 : 0;
		if (stateWasPaused != 0) {
			state = stateBeforePause;
		}
		if (newState == state) {
			if (stateWasPaused != 0) {
				stateBeforePause = state;
				state = 11;
			}
			return;
		}
		byte prevState = state;
		if (prevState == -5) {
			pauseAudio();
		} else if (prevState == -3) {
			if (!skipReload) {
				pauseAudio();
			}
			skipReload = false;
			if (panelSprite != null) {
				panelSprite.unloadFrame(0);
			}
		}
		state = newState;
		gameTime = stateTimer = 0;
		switch (state) {
		case -6:
			setCurrentCode(Integer.MIN_VALUE, Integer.MIN_VALUE);
			break;
		case -5:
			paused = false;
			clearMenus();
			resumeAudio();
			messageShown = false;
			sprites[0] = panelSprite;
			onStateEnter();
			setImageId((byte) 4);
			break;
		case -3:
			sprites[0] = panelSprite;
			if (prevState != 5) {
				menuTimer = 0;
			}
			setImageId((byte) 3);
			break;
		case 3:
			keyboardActive = true;
			keyboardMode = 2;
			typedLength = (typedText = "").length();
			activeSkeleton = layouts[26];
			activeSkeleton.setPlacement(0, 0, screenWidth, screenHeight);
			activeSkeleton.getBounds(26, keyboardRects);
			keysPerRow = 13;
			// With 65 keys and 13 per row: keyRows = 5, lastRowStart = 52, lastRowKeys = 13.
			lastRowStart = ((keyRows = 65 / keysPerRow) - 1) * keysPerRow;
			lastRowKeys = 65 - lastRowStart;
			break;
		case 4:
			setImageId((byte) 1);
			break;
		case 5:
			listOffset = 0;
			onStateEnter();
			break;
		case 7:
			try {
				byte[] splashData = loadResource(2);
				splashImage = Image.createImage(splashData, 0, splashData.length);
			} catch (Throwable t) {}
			break;
		default:
			break;
		}
		tickCount = 0;
		stateChanged = true;
	}

	/**
	 * The exit state is set before saving; the run loop then destroys the MIDlet one frame after
	 * painting it.
	 */
	private void exitGame() {
		setState((byte) -2);
		saveGame();
	}

	public final void resumeGame() {
		System.gc();
		enterStage(28);
		// Battle mode 11 opens stage 28 without the slide and wait.
		if (BattleScreen.gameMode == 11) {
			menuTimer = 600;
			stateTimer = 600;
		}
	}

	/**
	 * Resumes only a battle in mode 0 or a transition waiting to apply level 0.
	 */
	public final void tryResume() {
		if ((state == -5 && BattleScreen.gameMode == 0) || (state == 2 && pendingLevel == 0)) {
			resumeGame();
		}
	}

	/**
	 * Type 1 builds a list menu whose layout depends on the stage id; types 2 to 4 get the generic
	 * initMenu setup.
	 */
	private ListMenu createMenu(short stageId, byte type) {
		ListMenu menu = new ListMenu();
		switch (type) {
		case 1:
			switch (stageId) {
			case 9:
				menu.bindView(layouts[6], (short) -1, (short) 12, (short) 12, (short) 14, (short) 13);
				break;
			case 31:
			case 33:
			case 22:
			case 12:
			case 13:
			case 14:
			case 15:
				menu.bindView(layouts[8], (short) 19, (short) 26, (short) 26, (short) 28, (short) 27);
				menu.hideBackground(false);
				break;
			default:
				menu.bindView(layouts[7], (short) 23, (short) 13, (short) 13, (short) 15, (short) 14);
				menu.hideBackground(false);
			}
			menu.setup((byte) 1, mainFont, "", 3, 0, 0, screenWidth, screenHeight, 2);
			menu.centered = true;
			menu.layout();
			menu.pageStep = (short) mainFont.getHeight();
			break;
		case 3:
		case 4:
		case 2:
			initMenu(menu, false);
			break;
		}
		return menu;
	}

	/**
	 * Saving is allowed while neither game-over flag is set, or when a saved battle buffer exists.
	 */
	private static boolean isSaveAllowed() {
		return ((!BattleScreen.isGameOver) && (!BattleScreen.gameOver))
				|| (BattleScreen.saveBuffer != null);
	}

	/**
	 * Runs a script effect of type 15 by its argument.
	 */
	private void drawStageAction(int actionArg) {
		switch (actionArg) {
		case 0:
			// Argument 0 goes to name entry when the score beats the tenth entry, otherwise back
			// to the main menu.
			if (BattleScreen.bonusValue > highScores[9]) {
				setState((byte) 3);
				return;
			}
			clearMenus();
			enterStage(9);
			return;
		case 1:
		case 2:
		case 3:
			skipReload = true;
			// Arguments 1 to 3 open banner choice 0 to 2; the menu stays if the banner neither
			// opens nor switches to mode 3.
			if (PromoBanner.open(PromoBanner.choices[actionArg - 1])) {
				enterStage(20);
				return;
			}
			if (PromoBanner.mode == 3) {
				setState((byte) -6);
				return;
			}
			break;
		case 5:
		case 6:
		case 7:
			// Arguments 5 to 7 set difficulty 0 to 2 and save it.
			BattleScreen.setDifficulty(actionArg - 5);
			saveGame();
			return;
		case 8:
			resetHighScores();
			saveGame();
			return;
		case 10:
			// loaded is true during the banner's exit check so pauseApp cannot switch into the
			// pause state meanwhile.
			loaded = true;
			if (PromoBanner.checkExit()) {
				exitGame();
				return;
			}
			loaded = false;
			return;
		case 11:
			if (PromoBanner.mode != 0) {
				setState((byte) -6);
				return;
			}
			enterStage(9);
			return;
		case 12:
			BattleScreen.isGameOver = true;
			BattleScreen.saveBuffer = null;
			saveGame();
			// Without unlocks or cheats a new game starts straight away; otherwise stage 24 offers
			// the unlocked modes.
			if (!BattleScreen.unlockedFlags[0] && !BattleScreen.unlockedFlags[1] && !cheatEnabled) {
				drawStageAction(15);
				return;
			}
			pushStage((short) 24, true);
			return;
		case 13:
			BattleScreen.isGameOver = true;
			BattleScreen.saveBuffer = null;
			BattleScreen.inBattle = true;
			BattleScreen.needsIntro = true;
			for (int i = 0; i < 6; i++) {
				BattleScreen.unlockedFlags[i] = false;
			}
			saveGame();
			return;
		case 14:
			busy = true;
			BattleScreen.newGame(true);
			setState((byte) -5);
			busy = false;
			break;
		case 15:
			busy = true;
			BattleScreen.newGame(false);
			BattleScreen.inBattle = true;
			BattleScreen.needsIntro = true;
			setState((byte) -5);
			busy = false;
			return;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			// Arguments 16 to 21 start a game through 15 and select mode 0 to 5; from 18 on, hints
			// and the intro are off and presets 0 to 3 are used.
			drawStageAction(15);
			BattleScreen.selectMode(actionArg - 16);
			if (actionArg >= 18) {
				BattleScreen.hintsEnabled = false;
				BattleScreen.inBattle = false;
				BattleScreen.needsIntro = false;
				BattleScreen.preset = BattleScreen.presets[actionArg - 18];
			}
			BattleScreen.setState((byte) 7);
			return;
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			// Arguments 22 to 26 pick slot 0 to 4 and load its game data. Menus are reloaded when
			// the main menu is on the stack, since their labels come from that data.
			selectedSlot = actionArg - 22;
			PromoBanner.index = selectedSlot;
			try {
				loadGameData(5 + selectedSlot);
			} catch (Throwable t) {
				showErrorScreen();
			}
			if (isStageOnStack(9)) {
				for (short i = 0; i < menuCount; i++) {
					if (menus[i] != null) {
						loadMenuItems(menus[i], i);
					}
				}
			}
			if (allowContinue) {
				PromoBanner.setMode((byte) 1);
				if (PromoBanner.mode == 1) {
					PromoBanner.update();
					setState((byte) -6);
				} else {
					enterStage(17);
				}
			}
			loaded = false;
			return;
		case 27:
			BattleScreen.isGameOver = false;
			BattleScreen.resetLevel();
			BattleScreen.clearProgress();
			// Restarts the level through a transition with option 0 and level 7.
			setPendingAction((byte) 0, (byte) 7, (short) -1);
			return;
		default:
			break;
		}
	}

	/**
	 * Only id 1 has an image, resource 1; leaving id 1 drops it.
	 */
	private void setImageId(byte imageId) {
		if (currentImageId == imageId) {
			return;
		}
		if (currentImageId == 1) {
			splashImage = null;
		}
		currentImageId = imageId;
		if (imageId == 1) {
			try {
				byte[] imageData = loadResource(1);
				splashImage = Image.createImage(imageData, 0, imageData.length);
			} catch (Throwable t) {
			}
		}
	}

	private static void resetHighScores() {
		for (int i = 0; i < 10; i++) {
			highScoreNames[i] = "-";
			highScores[i] = 0;
		}
	}

	/**
	 * Save layout: music flag, slot byte, ten pairs of UTF name and int score, then the battle
	 * state. Any failure deletes the save, resets scores and marks the game over.
	 */
	private boolean loadSave() {
		try {
			byte[] saveData = readSaveData("cm2.sav", true);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(saveData));
			setMusicEnabled(dis.readBoolean(), false);
			selectedSlot = dis.readByte();
			for (int i = 0; i < 10; i++) {
				highScoreNames[i] = dis.readUTF();
				highScores[i] = dis.readInt();
			}
			BattleScreen.readState(dis);
		} catch (Throwable t) {
			deleteSaveData("cm2.sav");
			resetHighScores();
			BattleScreen.isGameOver = true;
		}
		return false;
	}

	/**
	 * Skipped before loading ends or after a failure. A failed write deletes the save and, unless
	 * exiting, shows the failure message and blocks further saves. Returns false after an attempt
	 * and true when skipped.
	 */
	protected final boolean saveGame() {
		if ((gameReady) && (!saveFailed)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeBoolean(musicEnabled);
				dos.writeByte(selectedSlot);
				for (int i = 0; i < 10; i++) {
					dos.writeUTF(highScoreNames[i]);
					dos.writeInt(highScores[i]);
				}
				BattleScreen.writeState(dos);
				if (!writeSaveData("cm2.sav", baos.toByteArray(), true, true, true)) {
					throw new IOException();
				}
			} catch (Exception e) {
				deleteSaveData("cm2.sav");
				if (state != -2) {
					saveFailed = true;
					fatalError = true;
					onStateEnter();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Draws the opening curtain and the sliding header, both driven by progress values capped at
	 * 300, and leaves the clip on the curtain opening unless noCurtain is set.
	 */
	public static void drawFrame(Graphics g, int headerProgress, int curtainProgress, boolean noCurtain) {
		Skeleton header = layouts[2];
		clipWidth = 0;
		clipLeft = 0;
		if (!noCurtain && curtainProgress > 0) {
			if (curtainProgress > 300) {
				curtainProgress = 300;
			}
			Skeleton frame = layouts[6];
			frame.setPlacement(0, 0, screenWidth, screenHeight);
			Skeleton curtain = layouts[5];
			curtain.setVisible(6, false);
			frame.getBounds(5, boxRect);
			// The opening grows with progress. Example: progress 150 and a frame width of 200 give
			// a 100-pixel opening centred on screen, then narrowed by the border frame width on
			// each side.
			clipWidth = curtainProgress * boxRect[2] / 300;
			clipLeft = (screenWidth - clipWidth) / 2;
			curtain.setPlacement(clipLeft, 0, clipWidth, screenHeight);
			curtain.paint(g);
			clipLeft += iconSprite.frameWidth(26);
			clipWidth -= 2 * iconSprite.frameWidth(26);
			g.setClip(clipLeft, 0, clipWidth, screenHeight);
			byte drawMode = panelSprite.drawMode;
			panelSprite.drawMode = 1;
			panelSprite.paint(g, 0, (screenWidth - panelSprite.frameWidth(0)) / 2,
					(screenHeight - panelSprite.frameHeight(0)) / 2, 0);
			panelSprite.drawMode = drawMode;
			curtain.setVisible(6, true);
		}
		if (headerProgress == 0) {
			iconSprite.paint(g, 27, 0, 0, 0);
			iconSprite.paint(g, 28, screenWidth - iconSprite.frameWidth(28), 0, 0);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (headerProgress >= 300) {
				headerProgress = 300;
			}
			// Example: progress 150 and header height 40 give an offset of 150*40/300 - 40 = -20,
			// half the header visible; at 300 it is fully shown.
			scrollOffset = headerProgress * header.height / 300 - header.height;
			header.setPlacement(0, scrollOffset, screenWidth, header.height);
			header.paint(g);
		}
		if (!noCurtain) {
			g.setClip(clipLeft, 0, clipWidth, screenHeight);
		}
	}

	/**
	 * Paints the current state, then the save-failure message if set, and clears stateChanged so
	 * handleKey accepts keys again.
	 */
	protected final void paintScreen(Graphics g) {
		frameCounter++;
		switch (state) {
		case -6:
			PromoBanner.paint(g);
			break;
		case -5:
			BattleScreen.paint(g);
			break;
		case -4:
		case 4:
		case 7:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (splashImage != null) {
				g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
						screenHeight - splashImage.getHeight() >> 1, 0);
			}
			// Marks the splash as shown, which lets state 4 start loading.
			splashShown = true;
			break;
		case -3: {
			int stageId = currentStage();
			ListMenu menu = getCurrentMenu();
			pendingText = menu.title;
			switch (stageId) {
			case 9:
				menu.paint(g);
				drawFrame(g, menuTimer, 600, true);
				break;
			default:
				if (isStageInteractive(stageId)) {
					BattleScreen.paint(g);
					// Menus over the battle open their curtain 300 ms after entry as stateTimer
					// grows.
					drawFrame(g, menuTimer, stateTimer - 300, false);
					menu.paint(g);
					break;
				}
				layouts[0].paintAt(g, 0, 0, screenWidth, screenHeight);
				drawFrame(g, menuTimer, 600, false);
				menu.paint(g);
				break;
			}
			menu.paintOverlay(g);
			break;
		}
		case 2: {
			ListMenu menu = getCurrentMenu();
			if (pendingOption >= 0) {
				BattleScreen.paintPreview(g, pendingOption);
			} else {
				BattleScreen.paint(g);
			}
			if (BattleScreen.gameMode == 11 || BattleScreen.gameMode == 7) {
				menu = null;
			}
			// The transition closes the curtain as stateTimer grows toward 300.
			drawFrame(g, menuTimer, 300 - stateTimer, false);
			if (menu != null) {
				menu.paint(g);
			}
			break;
		}
		case 3:
			drawKeyboard(g);
			break;
		case 5: {
			layouts[0].paintAt(g, 0, 0, screenWidth, screenHeight);
			drawFrame(g, menuTimer, 600, false);
			Skeleton panel = layouts[7];
			panel.getBounds(23, boxRect);
			BattleScreen.paintTitle(g, (short) 14);
			panel.getBounds(13, boxRect);
			short width = boxRect[2];
			int x = (screenWidth - width) / 2;
			int y = boxRect[1] + 3;
			int nameX = mainFont.stringWidth("10 ");
			int rows;
			// Example: a 60-pixel box and 12-pixel lines show 5 rows, so listOffset is held
			// between 0 and 5.
			if ((rows = boxRect[3] / mainFont.lineHeight()) > 10) {
				rows = 10;
			}
			if (listOffset < 0) {
				listOffset = 0;
			} else if (listOffset + rows >= 10) {
				listOffset = 10 - rows;
			}
			for (int row = listOffset; row < listOffset + rows; row++) {
				// the newly entered score blinks
				if (selectedRow != row || stateTimer % 400 >= 200) {
					mainFont.drawString(g, (row + 1) + ".", x, y);
					mainFont.drawString(g, highScoreNames[row], x + nameX, y);
					mainFont.drawText(g, "$" + highScores[row], x, y, width, (short) 2);
				}
				y += mainFont.getHeight() + mainFont.lineSpacing();
			}
			// Scroll arrows, parts 15 and 14, appear only when rows are hidden above or below.
			if (rows < 10) {
				if (listOffset > 0) {
					panel.paintPart(g, 15);
				}
				if (listOffset < 10 - rows) {
					panel.paintPart(g, 14);
				}
			}
			break;
		}
		case 10:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawString("Press 0 to exit", 10, 10 + g.getFont().getHeight() + 2, 20);
			break;
		case 11:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			mainFont.drawTextInBox(g, getText(284), new short[] { 0, 0, (short) screenWidth, (short) screenHeight });
			break;
		case 12:
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawSelectorBox(g);
			break;
		default:
			break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (fatalError && gameReady) {
			BattleScreen.showMessage(g, getText(281));
		}
		stateChanged = false;
	}

	/**
	 * Maps a soft key code to the icon frame of its left version; the right version is the next
	 * frame. Unknown codes give Integer.MIN_VALUE.
	 */
	private static int softKeyFrame(int code) {
		switch (code) {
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
	 * Draws one soft key icon sliding along the bottom edge; keys with the same icon frame as the
	 * previous code do not animate.
	 */
	public final void drawSoftKey(Graphics g, boolean left, int code, int previous) {
		if (state == 11) {
			return;
		}
		if (!skipIntro) {
			int timer = transitionTimer;
			if (softKeyFrame(code) == softKeyFrame(previous)) {
				timer = 600;
			}
			int shownCode = code;
			// From 0 to 200 ms the old key slides from 0 to -100% of its width; the new one is off
			// screen until 400 ms and slides in by 600 ms. Example: at 500 ms the slide is -50%.
			int slide = (timer - 400) * 100 / 200 - 100;
			// the old key slides out before the new one slides in
			if (timer < 200) {
				shownCode = previous;
				slide = -(timer * 100) / 200;
			}
			if (shownCode == Integer.MIN_VALUE || shownCode < 0) {
				return;
			}
			if (slide > 0) {
				slide = 0;
			}
			short frame = (short) softKeyFrame(shownCode);
			int x = slide * iconSprite.frameWidth(frame) / 100;
			// The right key uses the next frame and mirrors the offset from the right edge.
			if (!left) {
				frame++;
				x = screenWidth - x;
			}
			iconSprite.paint(g, frame, x, screenHeight - 1, 0);
		}
	}

	/**
	 * Sets up a generic text menu with a visible height of four lines, or its full frame height if
	 * the font has no line height.
	 */
	public static void initMenu(ListMenu menu, boolean wide) {
		menu.clear();
		menu.setup((byte) 2, mainFont, "", 3, 0, 0, screenWidth, screenHeight, 2);
		int step = mainFont.lineHeight() << 2;
		menu.layout();
		if (step > 0) {
			menu.visibleHeight = step;
		} else {
			menu.visibleHeight = menu.frameRect[3];
		}
		if (wide) {
			menu.bindView(layouts[8], (short) 19, (short) 26, (short) 26, (short) 28, (short) 27);
		} else {
			menu.bindView(layouts[7], (short) 23, (short) 13, (short) 13, (short) 15, (short) 14);
		}
		menu.hideBackground(false);
	}

	/**
	 * Draws the menu's title text centred in height and shifted with the header; returns 0 on the
	 * main menu, for the battle selector or with no text.
	 */
	public final int drawPendingText(Graphics graphics, ListMenu menu, int x, int y, int maxWidth,
			int height) {
		if (currentStage() == 9 || menu == BattleScreen.Selector || pendingText == null) {
			return 0;
		}
		int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
		if (graphics != null) {
			clipX = graphics.getClipX();
			clipY = graphics.getClipY();
			clipW = graphics.getClipWidth();
			clipH = graphics.getClipHeight();
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		y += scrollOffset + ((height - textFont.textHeight(pendingText, maxWidth)) / 2);
		int drawn;
		// Stages 25 and 26 describe the highlighted slot with text 36 + index; past index 4, the
		// chosen slot's text is used.
		if (currentStage() == 25 || currentStage() == 26) {
			String text = getText(36 + menu.selectedIndex);
			if (menu.selectedIndex > 4) {
				text = getText(36 + selectedSlot);
			}
			drawn = textFont.drawText(graphics, text, x, y, maxWidth, (short) 3);
		} else {
			drawn = textFont.drawText(graphics, pendingText, x, y, maxWidth, (short) 3);
		}
		if (graphics != null) {
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
		return drawn;
	}

	/**
	 * Draws text in layout 8's part 24, clipped horizontally to the curtain opening from
	 * drawFrame.
	 */
	public static void drawMessageBox(Graphics g, String text) {
		if (text == null) {
			return;
		}
		Skeleton skeleton = layouts[8];
		skeleton.getBounds(24, boxRect);
		g.setClip(clipLeft, boxRect[1], clipWidth, boxRect[3]);
		mainFont.drawTextInBox(g, text, boxRect);
	}

	/**
	 * Draws one item and returns the height drawn; with no Graphics it only returns the text
	 * height.
	 */
	public final int drawMenuItem(Graphics g, ListMenu menu, int itemId, int x, int y, int width, int clipTop,
			int clipHeight, boolean selected) {
		int index = menu.indexOfId(itemId);
		String label = menu.itemLabels[index];
		if (g != null && selected) {
			mainFont.wrapText(label, width);
			int arrowY = y + mainFont.getHeight() / 2;
			int arrowX = x;
			// The selection arrow is hidden in transitions, while an over-battle menu is still
			// opening and in menu modes 2 and 3.
			if (state != 2 && (!isStageInteractive(currentStage()) || menuTimer >= 600)
					&& menu.getMode() != 3 && menu.getMode() != 2) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.setClip(0, 0, screenWidth, screenHeight);
				try {
					arrowSprite.paint(g, 3, arrowX - 2, arrowY + 1, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
		boolean visible = true;
		// item 11 blinks
		if (11 == itemId && frameCounter % 15L < 7L) {
			visible = false;
		}
		if (g != null && visible) {
			g.setClip(g.getClipX(), clipTop, g.getClipWidth(), clipHeight);
			int skipLines = 0;
			// Lines above the clip are skipped. Example: clipTop 100, y 70 and 12-pixel lines skip
			// 2 lines and start at y 94.
			if (y < clipTop) {
				skipLines = (clipTop - y) / mainFont.lineHeight();
				y += skipLines * mainFont.lineHeight();
			}
			return mainFont.drawTextLines(g, label, x, y, width, (short) 1, clipHeight, skipLines, 32767, false);
		}
		return mainFont.textHeight(label, width);
	}

	/**
	 * Starts a 600 ms transition into battle, applying option and level when it ends; a text id of
	 * -1 keeps the old text.
	 */
	public final void setPendingAction(byte option, byte level, short textId) {
		if (textId >= 0) {
			pendingText = getText(textId);
		}
		setState((byte) 2);
		menuTimer = 600;
		pendingOption = option;
		nextState = -5;
		pendingLevel = level;
	}

	/**
	 * True for stages drawn over the battle; the first group counts only when stage 28 is on the
	 * stack.
	 */
	private boolean isStageInteractive(int stageCode) {
		switch (stageCode) {
			case 1:
			case 2:
			case 3:
			case 12:
			case 13:
			case 14:
			case 15:
			case 27:
				return isStageOnStack(28);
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
		}
		return false;
	}

	/**
	 * Inserts the score at the first lower entry, so ties rank below older scores. Example: 500,
	 * 300, 100 with 300 gives row 2; lower rows move down and the tenth drops out.
	 */
	private void submitHighScore() {
		int rank = 0;
		for (rank = 0; (rank < 10); rank++) {
			if (BattleScreen.bonusValue > highScores[rank]) {
				break;
			}
		}
		selectedRow = rank;
		for (int i = 9; i > rank; i--) {
			highScores[i] = highScores[i - 1];
			highScoreNames[i] = highScoreNames[i - 1];
		}
		highScores[rank] = BattleScreen.bonusValue;
		highScoreNames[rank] = typedText;
		setState((byte) 5);
		saveGame();
	}

	private static void drawKeyboard(Graphics g) {
		if (keyboardActive) {
			activeSkeleton.setPlacement(0, 0, screenWidth, screenHeight);
			activeSkeleton.paint(g);
			activeSkeleton.getBounds(12, labelRect);
			String title = getText(201);
			textFont.drawTextInBox(g, title, labelRect);
		}
		activeSkeleton.getBounds(27, labelRect);
		if (typedText != null) {
			mainFont.drawTextInBox(g, typedText, labelRect);
		}
		int charCode = 0;
		int y = keyboardRects[1];
		int rowWidth = 0;
		for (int row = 0; row < keyRows - 1; row++) {
			char c = charTable[(row + 1) * keysPerRow - 1];
			// Each key cell is 10 pixels wide; the grid is centred on the widest full row,
			// measured as 12 cells plus its last character.
			rowWidth = Math.max(10 * (keysPerRow - 1) + mainFont.charWidth(c), rowWidth);
		}
		int startX = keyboardRects[0] + (keyboardRects[2] - rowWidth) / 2;
		for (int row = 0; row < keyRows; row++) {
			int renderX = startX;
			for (int col = 0; col < keysPerRow && charCode < 65; col++) {
				char c = charTable[charCode];
				byte charWidth = mainFont.charWidth(c);
				int offset = (10 - charWidth) / 2;
				if (keyboardMode == 0 && charCode == charIndex) {
					int highlightWidth = mainFont.charWidth('W') + 2;
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(14916148);
					g.fillRect(renderX - (highlightWidth - charWidth) / 2 + offset, y, highlightWidth,
							mainFont.getHeight() + 1);
				}
				mainFont.drawChar(g, c, renderX + offset, y);
				charCode++;
				renderX += 10;
			}
			y += mainFont.getHeight() + mainFont.lineSpacing();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		activeSkeleton.getBounds(24, labelRect);
		labelRect[1] = (short) y;
		String deleteText = getText(49);
		if (keyboardMode == 1) {
			int highlightWidth = mainFont.stringWidth(deleteText) + 4;
			g.setColor(14916148);
			g.fillRect(labelRect[0] + (labelRect[2] - highlightWidth) / 2, labelRect[1], highlightWidth,
					mainFont.getHeight() + 2);
		}
		mainFont.drawText(g, deleteText, labelRect[0], labelRect[1], labelRect[2], (short) 3);
		activeSkeleton.getBounds(25, labelRect);
		labelRect[1] = (short) y;
		String doneText = getText(50);
		if (keyboardMode == 2) {
			int highlightWidth = mainFont.stringWidth(doneText) + 4;
			g.setColor(14916148);
			g.fillRect(labelRect[0] + (labelRect[2] - highlightWidth) / 2, labelRect[1], highlightWidth,
					mainFont.getHeight() + 2);
		}
		mainFont.drawText(g, doneText, labelRect[0], labelRect[1], labelRect[2], (short) 3);
		if (keyboardMode == 3) {
			BattleScreen.showMessage(g, getText(52));
		}
	}

	private static void trimTypedText() {
		if (typedText.length() > typedLength) {
			typedText = typedText.substring(0, typedLength);
		}
	}

	// moves within the current row, wrapping around at its ends
	private static void moveCursor(int direction) {
		int currentRow = charIndex / keysPerRow;
		// Example with 13 per row: moving left from 13, the first key of row 1, gives (13 - 1 +
		// 13) % 13 + 13 = 25, the last key of that row.
		int newIndex = (charIndex + direction + keysPerRow) % keysPerRow + currentRow * keysPerRow;
		// Moving past the last key wraps to the start of the last row going right and to key 64
		// going left.
		if (newIndex >= 65) {
			if (direction > 0) {
				newIndex = lastRowStart;
			} else {
				newIndex = 64;
			}
		}
		charIndex = newIndex;
	}

	/**
	 * Reads sprite and font counts, a skipped byte, constant ints and layouts; links run only
	 * after every layout exists. Errors leave tables partly filled.
	 */
	private static void loadLayouts(DataInputStream dis) {
		try {
			byte spriteCount = dis.readByte();
			dis.readByte();
			byte fontCount = dis.readByte();
			sprites = new SpriteSheet[spriteCount];
			fonts = new BitmapFont[fontCount];
			constants = new int[constantCount = dis.readByte()];
			for (int i = 0; i < constantCount; i++) {
				constants[i] = dis.readInt();
			}
			layouts = new Skeleton[layoutCount = dis.readShort()];
			for (int i = 0; i < layoutCount; i++) {
				layouts[i] = new Skeleton();
				layouts[i].read(dis);
			}
			for (int i = 0; i < layoutCount; i++) {
				layouts[i].link();
			}
		} catch (Exception e) {
		}
	}

	public static void setSprite(short spriteId, SpriteSheet sheet) {
		sprites[spriteId] = sheet;
	}

	/**
	 * An id outside the table gives null.
	 */
	public static SpriteSheet getSprite(int spriteId) {
		try {
			return sprites[spriteId];
		} catch (Exception e) {
			return null;
		}
	}

	public static BitmapFont getFont(int fontId) {
		return fonts[fontId];
	}

	public static Skeleton getLayout(int layoutId) {
		return layouts[layoutId];
	}

	public static int getConstant(int index) {
		return constants[index];
	}

	/**
	 * The header is 9 bytes (int, boolean, two shorts), which is where getText's offset table
	 * starts.
	 */
	private static void loadGameData(int resourceId) throws IOException {
		dataBlob = loadResource(resourceId);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBlob));
		dis.readInt();
		dis.readBoolean();
		dis.readShort();
		statusCount = dis.readShort();
	}

	// texts are zero-terminated, found through a table of 16-bit offsets starting at byte 9
	public static String getText(int messageId) {
		if (messageId < 0) {
			return "";
		}
		try {
			// Example: id 3 reads the big-endian offset at bytes 15 and 16, then bytes from there
			// up to a zero, each byte 0 to 255 becoming one char.
			int entryPos = 9 + messageId * 2;
			int offset = (dataBlob[entryPos] & 0xFF) << 8 | dataBlob[(entryPos + 1)] & 0xFF;
			StringBuffer sb = new StringBuffer();
			for (byte c = dataBlob[offset]; c != 0; c = dataBlob[(++offset)]) {
				sb.append(c < 0 ? (char) (c + 256) : (char) c);
			}
			String s = sb.toString();
			sb.setLength(0);
			return s;
		} catch (Exception e) {
		}
		// A bad id or unloaded data gives null.
		return null;
	}

	public static void pauseAudio() {
		instance.audio.pause();
	}

	public static void resumeAudio() {
		instance.audio.resume();
	}

	/**
	 * Turning music off pauses audio; the feedback sound only plays when music is on, since
	 * playSound checks the flag.
	 */
	private void setMusicEnabled(boolean enabled, boolean playFeedback) {
		musicEnabled = enabled;
		if (!enabled) {
			pauseAudio();
		}
		if (playFeedback) {
			playSound((short) 3012);
		}
	}

	/**
	 * Silent without an instance, in the pause state, or while music is off.
	 */
	public static void playSound(short soundId) {
		if ((instance == null) || (instance.state == 11)) {
			return;
		}
		if (musicEnabled) {
			instance.audio.prepare(soundId);
			instance.audio.play(soundId, false);
		}
	}

	/**
	 * Reads menu count, a skipped byte, scriptBase and the script length, then reads until the
	 * script is full or the stream ends.
	 */
	private void loadMenuData(DataInputStream dis) {
		try {
			menuCount = dis.readByte();
			dis.readByte();
			menus = new ListMenu[menuCount];
			menuUsed = new boolean[menuCount];
			scriptBase = dis.readShort();
			short scriptLength = dis.readShort();
			scriptData = new byte[scriptLength];
			for (int i = 0; i < scriptLength;) {
				int read;
				if ((read = dis.read(scriptData, i, scriptLength - i)) < 0) {
					break;
				}
				i += read;
			}
		} catch (Exception e) {
		}
	}

	private void setFlag(short flag, boolean enabled) {
		if (enabled) {
			flags |= flag;
		} else {
			// XOR with all ones inverts the flag, so only its bits are cleared.
			flags &= (flag ^ 0xFFFFFFFF);
		}
	}

	public final ListMenu getCurrentMenu() {
		if (stackTop == -1) {
			return null;
		}
		return menus[stageStack[stackTop]];
	}

	/**
	 * Each item record holds a label text id, a condition byte and an effect count with 3 bytes
	 * per effect; scriptPos is restored after each record.
	 */
	private void loadMenuItems(ListMenu menu, short stageId) {
		menus[stageId] = menu;
		readMenuHeader(menu, stageId);
		byte itemCount = readScriptByte();
		for (int i = 0; i < itemCount; i++) {
			short itemId = readScriptShort();
			int previousPos = scriptPos;
			scriptPos = readShortAt(scriptBase + (itemId << 1));
			short labelId = readScriptShort();
			byte conditionId = readScriptByte();
			String rawText = getText(labelId);
			int slot = menu.itemCount;
			menu.itemCount++;
			menu.itemIds[slot] = itemId;
			menu.itemLabels[slot] = rawText;
			menu.itemEnabled[slot] = true;
			menu.layout();
			menu.setItemEnabled(itemId, checkCondition(conditionId));
			byte effectCount = readScriptByte();
			scriptPos += effectCount * 3;
			scriptPos = previousPos;
		}
		// Example: with one banner choice, items 12 and 13 are removed by shifting later items up;
		// the rest get the banner's labels for the current slot.
		if (stageId == 9) {
			// drop the choice entries the banner does not offer and relabel the rest
			for (int i = PromoBanner.choiceCount; i < 3; i++) {
				int menuIndex = menu.indexOfId(11 + i);
				if (menuIndex != -1) {
					for (int j = menuIndex; j < menu.itemCount - 1; j++) {
						menu.itemIds[j] = menu.itemIds[j + 1];
						menu.itemLabels[j] = menu.itemLabels[j + 1];
						menu.itemEnabled[j] = menu.itemEnabled[j + 1];
						if (menu.itemTags != null) {
							menu.itemTags[j] = menu.itemTags[j + 1];
						}
					}
					menu.itemCount -= 1;
					if (menu.selectedIndex >= menu.itemCount) {
						menu.movePrevious();
					}
					menu.layout();
				}
			}
			for (int i = 0; i < PromoBanner.choiceCount; i++) {
				String label = PromoBanner.choices[i].itemLabels[PromoBanner.index];
				int menuIndex = menu.indexOfId(11 + i);
				if (menuIndex != -1) {
					menu.itemLabels[menuIndex] = label;
					menu.layout();
				}
			}
		}
	}

	/**
	 * Refreshes soft keys and the current stage's contents; the main menu also reloads the panel
	 * sprite and enters the battle's menu mode.
	 */
	private void refreshStage(boolean freshEntry) {
		ListMenu menu = getCurrentMenu();
		stateChanged = true;
		onStateEnter();
		short stageId = (short) currentStage();
		if (stageId == 9) {
			BattleScreen.enterMenu();
			if (panelSprite == null) {
				panelSprite = new SpriteSheet(7046, true);
			} else {
				panelSprite.loadFrame(0);
			}
			sprites[0] = panelSprite;
		} else {
			sprites[0] = panelSprite;
		}
		switch (stageId) {
		case 0:
		case 1:
		case 2:
		case 3:
			try {
				// Stages 0 to 3 show text files 12 + stage + 4*slot. Example: slot 1, stage 2 uses
				// resource 18.
				String text = new String(loadResource(12 + stageId + (selectedSlot << 2)));
				if (stageId == 0) {
					int versionIndex;
					// A "$VERSION" placeholder, in upper or lower case, is replaced by the
					// MIDlet-Version application property.
					if ((versionIndex = text.indexOf("$VERSION")) == -1) {
						versionIndex = text.indexOf("$VERSION".toLowerCase());
					}
					if (versionIndex != -1) {
						String prefix = text.substring(0, versionIndex);
						String version = getAppProperty("MIDlet-Version");
						String suffix = text.substring(versionIndex + "$VERSION".length());
						text = prefix + version + suffix;
					}
				}
				menu.setText(text);
			} catch (Exception e) {
			}
			break;
		case 9:
			if (firstRun) {
				firstRun = false;
			}
			if (!messageShown) {
				playSound((short) 3026);
				messageShown = true;
			}
			break;
		case 12:
			menu.setText(getText(265) + getText(267 + BattleScreen.difficulty));
			break;
		case 17:
			allowContinue = false;
			int id = 42;
			// Preselects item 41 when music is on and 42 when it is off.
			if (musicEnabled) {
				id = 41;
			}
			menu.selectId(id);
			break;
		case 23:
		case 37:
			menu.applyPending();
			break;
		case 24:
			for (int i = 0; i < 6; i++) {
				// Items 58 to 63 are enabled by the six unlock flags or the cheat.
				menu.setItemEnabled(i + 58, (BattleScreen.unlockedFlags[i]) || cheatEnabled);
			}
			break;
		}
		menu.refreshAll();
	}

	/**
	 * Empties the stack and drops menus built by pushStage; menus placed by openMenu stay in the
	 * table.
	 */
	public final void clearMenus() {
		stackTop = -1;
		for (short i = 0; i < menuCount; i = (short) (i + 1)) {
			if ((menuUsed[i]) && (menus[i] != null)) {
				menus[i] = null;
				menuUsed[i] = false;
			}
		}
		sharedMenu = null;
	}

	/**
	 * Negative ids are fixed tests; others are bit masks that pass if any bit is set in flags.
	 * Example: 12 passes when flag 4 or 8 is set.
	 */
	private boolean checkCondition(int conditionId) {
		switch (conditionId) {
		case -1:
			return true;
		case -2:
			if (musicEnabled) {
				return true;
			}
			return false;
		case -3:
			if (musicEnabled) {
				return false;
			}
			return true;
		case -4:
			return isSaveAllowed();
		}
		if ((flags & conditionId) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Recomputes the condition flags from the battle state, then re-enables each command listed
	 * for the stage.
	 */
	private void applyStage(int stageCode, ListMenu menu) {
		if (stage != null) {
			setFlag((short) 8, (BattleScreen.gameMode == 0) && (BattleScreen.inBattle));
			setFlag((short) 64, (BattleScreen.gameOver));
			setFlag((short) 4, !isSaveAllowed());
			setFlag((short) 16, (!BattleScreen.inBattle) && (!BattleScreen.gameOver)
					&& ((BattleScreen.gameMode == 0) || (BattleScreen.gameMode == 9) || (BattleScreen.gameMode == 10)));
			setFlag((short) 32, !BattleScreen.gameOver);
			setFlag((short) 2, true);
		}
		scriptPos = readShortAt(stageCode << 1);
		// skip the 12-byte menu header
		scriptPos += 12;
		byte commandCount = readScriptByte();
		for (int i = 0; i < commandCount; i++) {
			short commandId = readScriptShort();
			int previousPos = scriptPos;
			scriptPos = readShortAt(scriptBase + (commandId << 1));
			readScriptShort();
			byte conditionId = readScriptByte();
			menu.setItemEnabled(commandId, checkCondition(conditionId));
			scriptPos = previousPos;
		}
	}

	/**
	 * A stage already on the stack is popped back to. A top menu not in mode 1 is replaced rather
	 * than kept below the new stage.
	 */
	private void pushStage(short stageId, boolean callOnEnter) {
		if (isStageOnStack(stageId)) {
			popToStage(stageId);
			return;
		}
		ListMenu menu;
		if ((menu = menus[stageId]) == null) {
			menus[stageId] = (menu = createMenu(stageId, (byte) 1));
			menuUsed[stageId] = true;
			loadMenuItems(menu, stageId);
		}
		if (stackTop > -1) {
			if (menus[stageStack[stackTop]].getMode() != 1) {
				stackTop -= 1;
			}
		}
		stackTop += 1;
		stageStack[stackTop] = stageId;
		applyStage(stageId, menu);
		if (callOnEnter) {
			menu.applyPending();
		}
		refreshStage(true);
	}

	private int currentStage() {
		if (stackTop < 0) {
			return -1;
		}
		return stageStack[stackTop];
	}

	private boolean isStageOnStack(int stageCode) {
		for (int i = 0; i <= stackTop; i++) {
			if (stageStack[i] == stageCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pops until the stage is on top; if the stack empties, it is pushed fresh instead.
	 */
	private void popToStage(int stageCode) {
		boolean found = true;
		while (stageStack[stackTop] != stageCode) {
			if (--stackTop != -1) {
				continue;
			}
			found = false;
			break;
		}
		if (!found) {
			stackTop = -1;
			pushStage((short) stageCode, true);
			return;
		}
		applyStage(stageCode, getCurrentMenu());
		refreshStage(false);
	}

	/**
	 * Stages without their own menu share sharedMenu; the header is read before pushing, and
	 * applyPending is not called.
	 */
	public final void openMenu(short menuId, byte mode) {
		if (menus[menuId] == null) {
			if (sharedMenu == null) {
				sharedMenu = createMenu(menuId, (byte) 2);
			}
			menus[menuId] = sharedMenu;
		}
		ListMenu menu = menus[menuId];
		readMenuHeader(menu, menuId);
		menu.setMode(mode);
		pushStage(menuId, false);
	}

	/**
	 * Fixed command ids run their built-in action first; then every command, built-in or not, runs
	 * its script effects.
	 */
	private void handleStageCommand(short commandId) {
		switch (commandId) {
		case 9:
			busy = true;
			setState((byte) -5);
			BattleScreen.start();
			busy = false;
			break;
		case 14:
			selectedRow = -1;
			skipReload = true;
			setState((byte) 5);
			break;
		case 80:
		case 107:
		case 109:
			if (BattleScreen.gameMode == 11) {
				setState((byte) -5);
			} else {
				setState((byte) 2);
				nextState = -5;
			}
			break;
		case 102:
			drawStageAction(27);
			break;
		case 103:
			enterStage(9);
			break;
		case 106:
			BattleScreen.reset();
			break;
		case 108:
			BattleScreen.resetLevel();
			setState((byte) -5);
			BattleScreen.setState((byte) 11);
			BattleScreen.drawCurrentItem();
			BattleScreen.elapsedTime = 600;
			break;
		}
		if (commandId < 0) {
			return;
		}
		scriptPos = readShortAt(scriptBase + (commandId << 1));
		readScriptShort();
		readScriptByte();
		byte effectCount = readScriptByte();
		// cursor keeps the effect position, since push, pop and open effects move scriptPos
		// through the script.
		int cursor = scriptPos;
		// each effect is a type byte followed by a 16-bit argument
		for (int i = 0; i < effectCount; i++) {
			scriptPos = cursor;
			byte actionType = readScriptByte();
			short actionArg = readScriptShort();
			cursor = scriptPos;
			switch (actionType) {
			case 1:
				// Effect 1 pops one stage and refreshes the one below.
				stackTop -= 1;
				applyStage(currentStage(), getCurrentMenu());
				refreshStage(false);
				break;
			case 2:
				popToStage(actionArg);
				break;
			case 3:
				pushStage(actionArg, true);
				break;
			case 4:
				setState((byte) actionArg);
				break;
			case 5:
				PromoBanner.setMode((byte) 2);
				if (PromoBanner.mode == 2) {
					PromoBanner.update();
					setState((byte) -6);
				} else {
					exitGame();
				}
				break;
			case 6:
			case 7:
				// Effect 6 turns music on and 7 off, with a feedback sound when the argument is
				// not zero; the flags are recomputed and the selection moves back.
				setMusicEnabled(actionType == 6, actionArg != 0);
				applyStage(stageStack[stackTop], getCurrentMenu());
				getCurrentMenu().movePrevious();
				break;
			case 8:
				openMenu(actionArg, (byte) 2);
				break;
			case 9:
				clearMenus();
				break;
			case 12:
				openMenu(actionArg, (byte) 3);
				break;
			case 14:
				++scriptPos;
				readScriptShort();
				getCurrentMenu().refreshAll();
				break;
			case 15:
				drawStageAction(actionArg);
				break;
			}
		}
	}

	private byte readScriptByte() {
		return scriptData[scriptPos++];
	}

	private short readScriptShort() {
		return readShortAt(scriptPos);
	}

	/**
	 * Reads a big-endian short at offset and leaves scriptPos two bytes after it, so later reads
	 * continue from there.
	 */
	private short readShortAt(int offset) {
		scriptPos = offset;
		return (short) ((scriptData[scriptPos++] & 0xFF) << 8 | scriptData[scriptPos++] & 0xFF);
	}

	/**
	 * The header has six shorts: title text, body text, pending index, back command and the two
	 * soft key codes.
	 */
	private int readMenuHeader(ListMenu menu, short stageId) {
		scriptPos = readShortAt(stageId << 1);
		menu.reset();
		menu.title = getText(readScriptShort());
		menu.layout();
		menu.setText(getText(readScriptShort()));
		menu.pendingIndex = readScriptShort();
		menu.offsetX = readScriptShort();
		menu.offsetY = readScriptShort();
		menu.viewHeight = readScriptShort();
		return scriptPos;
	}

	// saves are split over record stores named "<name>~<part>"
	private static byte[] readSaveData(String name, boolean closeStream) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean finished = false;
		int index = 0;
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		while (!finished) {
			String recordName = name + "~" + index;
			byte[] record = readRecord(recordName);
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			if (record != null) {
				try {
					baos.write(record);
				} catch (Exception e) {
				}
				index++;
			} else {
				finished = true;
			}
		}
		if (index > 0) {
			byte[] allData = baos.toByteArray();
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(allData));
				int magic1 = dis.readInt();
				int magic2 = dis.readInt();
				if ((magic1 != 305419896) || (magic2 != -2023406815)) {
					return allData;
				}
				int declaredLength = dis.readInt();
				if (declaredLength == allData.length - 12) {
					byte[] payload = new byte[declaredLength];
					dis.read(payload);
					return payload;
				}
				return emptyBytes;
			} catch (Exception e) {
				return allData;
			}
		}
		return null;
	}

	/**
	 * Returns record 1 of an existing store, or null if the store is missing or empty; the store
	 * is closed either way.
	 */
	private static byte[] readRecord(String name) {
		RecordStore rs = null;
		byte[] result = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() > 0) {
				result = rs.getRecord(1);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
			rs = null;
		}
		return result;
	}

	/**
	 * Finds the highest part number, deletes the bare name and parts 0 to that number, and repeats
	 * until none are listed or 40 passes ran.
	 */
	private static void deleteSaveData(String baseName) {
		String[] recordStores;
		if ((recordStores = RecordStore.listRecordStores()) == null) {
			return;
		}
		int highestPart = 0;
		for (int i = 0; i < recordStores.length; i++) {
			if (!recordStores[i].startsWith(baseName + "~")) {
				continue;
			}
			try {
				int partId;
				if ((partId = Integer.parseInt(recordStores[i].substring((baseName + "~").length()))) > highestPart) {
					highestPart = partId;
				}
			} catch (NumberFormatException e) {
			}
		}
		boolean cleared;
		int attempts = 0;
		do {
			attempts++;
			try {
				RecordStore.deleteRecordStore(baseName);
			} catch (Exception e) {
			}
			for (int i = 0; i <= highestPart; i++) {
				try {
					RecordStore.deleteRecordStore(baseName + "~" + i);
				} catch (Exception e) {
				}
			}
			try {
				cleared = true;
				if ((recordStores = RecordStore.listRecordStores()) != null) {
					for (int i = 0; i < recordStores.length; i++) {
						if ((recordStores[i].startsWith(baseName + "~")) || recordStores[i].equals(baseName)) {
							cleared = false;
						}
					}
				}
			} catch (Exception e) {
				cleared = false;
			}
		} while ((!cleared) && (attempts < 40));
	}

	/**
	 * Deletes the old save, prefixes the bytes with two marker ints and their length, and writes
	 * 65536-byte parts into one record each. Returns false on any failure.
	 */
	private static boolean writeSaveData(String baseName, byte[] bytes, boolean waitForCapability, boolean requireSave, boolean closeAfter) {
		int part = 0;
		try {
			Thread.sleep(100L);
			deleteSaveData(baseName);
			ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(wrapper);
			dos.writeInt(305419896);
			dos.writeInt(-2023406815);
			dos.writeInt(bytes.length);
			dos.write(bytes);
			bytes = wrapper.toByteArray();
		} catch (Exception e) {
			return false;
		}
		// Example: 70000 bytes with header give 70000/65536 + 1 = 2 parts, of 65536 and 4464
		// bytes.
		int partCount = bytes.length / 65536 + 1;
		for (part = 0; part < partCount; part++) {
			RecordStore rs = null;
			try {
				String recordName = baseName + "~" + part;
				rs = RecordStore.openRecordStore(recordName, true);
				int offset = part << 16;
				int writeLen = bytes.length - offset;
				if (writeLen > 65536) {
					writeLen = 65536;
				}
				Thread.sleep(100L);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, bytes, offset, writeLen);
				} else {
					rs.addRecord(bytes, offset, writeLen);
				}
				Thread.sleep(100L);
			} catch (Exception e) {
				return false;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (Exception e) {
				}
				rs = null;
			}
		}
		return true;
	}
}
