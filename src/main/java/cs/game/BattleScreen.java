/*
 * The bakery shop of GameMidlet's game view (state -5): an oven, a froster, a decorator and a trash
 * on the bottom row, three customer seats on the counter above, a level clock and a money goal.
 * Art is drawn as plain Graphics shapes.
 */
package cs.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.ChoiceList;

/**
 * All members are static; GameMidlet creates one instance only to mark that the game exists.
 */
public class BattleScreen
{
   /** Phase: 0 play, 2 next level (passes on to 7), 7 intro, 9 goal met, 10 missed, 11 practice. */
   public static byte gameMode = 7;
   /** Milliseconds since the phase began; phases 7, 9 and 10 ignore select before 600. */
   public static int elapsedTime;
   /** Entry k opens mode k in the mode menu; winning level k of the standard game sets it. */
   public static boolean[] unlockedFlags = new boolean[6];
   public static int[] presets = new int[]{2, 3, 4, 5};
   public static int preset;
   public static boolean hintsEnabled = true;
   public static boolean inBattle = true;
   public static boolean needsIntro = true;
   public static boolean isGameOver = true;
   public static boolean gameOver;
   public static byte[] saveBuffer;
   /** Money earned over the whole game, the score. */
   public static int bonusValue;
   public static byte difficulty = 1;
   public static Graphics bufferGraphics;
   public static ChoiceList Selector;

   private static final int[] GOAL = new int[]{60, 100, 150, 200, 260, 320};
   private static final int[] TIME = new int[]{60, 60, 75, 75, 90, 90};
   private static final int[] SPAWN = new int[]{7000, 6000, 5000, 4500, 4000, 3500};
   private static final int[] RECIPES = new int[]{1, 2, 3, 3, 3, 3};
   private static final int[] THEME = new int[]{21, 27, 19, 28, 22, 18};
   private static final int[] PATIENCE = new int[]{20000, 15000, 11000};
   /** Oven, froster, decorator and trash, then the coats of the three customers. */
   private static final int[] COLORS = new int[]{0x909090, 0xB0D8F0, 0xF0B8D8, 0x80A080, 0x3060C0,
         0x30A050, 0x9040A0};
   private static final short[] rect = new short[4];
   private static int level;
   /** The level drawn; it keeps the won level while screen 4 is shown. */
   private static int shown;
   private static boolean single;
   private static int levelStart;
   private static int earned;
   private static int clock;
   private static int spawnTime;
   /** Cursor: 0 to 3 the stations, 4 to 6 the seats. */
   private static int pos;
   /** Held cake: 0 none, 1 plain, 2 frosted, 3 decorated; orders use the same numbers. */
   private static int hand;
   /** Oven: 0 empty, 1 baking, 2 ready. */
   private static int oven;
   private static int ovenTime;
   private static int[] order = new int[3], patience = new int[3];
   private static boolean[] angry = new boolean[3];
   private static boolean backdropReady;
   private static int hudH, labelH, counterY, stationY, stationH, stationW;

   public BattleScreen() {
   }

   /** Computes the layout once the fonts and the screen size are known. */
   public static void update() {
      hudH = GameMidlet.font.getDescent() + 4;
      labelH = GameMidlet.font.getDescent() + 2;
      counterY = GameMidlet.screenH * 44 / 100;
      stationY = GameMidlet.screenH * 64 / 100;
      stationH = GameMidlet.screenH * 20 / 100;
      stationW = (GameMidlet.screenW - 4) / 4 - 3;
   }

   public static void prepare() {
      if(bufferGraphics != null) {
         drawBackdrop(bufferGraphics);
         backdropReady = true;
      }
   }

   public static void enterMenu() {
   }

   public static void newGame(boolean resume) {
      if(resume) {
         bonusValue = levelStart;
      } else {
         level = bonusValue = 0;
         single = false;
         hintsEnabled = inBattle = needsIntro = true;
      }

      isGameOver = gameOver = false;
      startLevel();
   }

   public static void selectMode(int mode) {
      single = true;
      level = preset = mode;
   }

   public static void setDifficulty(int value) {
      difficulty = (byte)(value < 0 ? 0 : value > 2 ? 2 : value);
   }

   /** Empties the shop, refills the clock and goes to phase 7. */
   public static void resetLevel() {
      for(int j = 0; j < 3; ++j) {
         order[j] = 0;
      }

      oven = hand = pos = earned = 0;
      clock = TIME[level] * 1000;
      spawnTime = 1000;
      gameOver = false;
      shown = level;
      gameMode = 7;
      elapsedTime = 0;
   }

   public static void clearProgress() {
      bonusValue = levelStart;
   }

   private static void startLevel() {
      levelStart = bonusValue;
      resetLevel();
      GameMidlet.instance.saveGame();
   }

   public static void setState(byte phase) {
      gameMode = phase;
      elapsedTime = 0;
      if(phase == 2 || phase == 7) {
         startLevel();
      } else if(phase == 0) {
         needsIntro = false;
         GameMidlet.playSound((short)THEME[level]);
      } else if(phase == 9 || phase == 10) {
         GameMidlet.playSound(phase == 9 ? (short)8 : (short)14);
      }

      updateHud();
   }

   public static void start() {
      if(gameMode == 7) {
         setState((byte)0);
      } else {
         updateHud();
      }
   }

   /** Practice opens with one customer waiting for a plain cake. */
   public static void drawCurrentItem() {
      seat(1, 1);
      spawnTime = 1500;
   }

   /** Plays the level again from its start. */
   public static void reset() {
      isGameOver = false;
      clearProgress();
      setState((byte)7);
   }

   public static void updateHud() {
      boolean waiting = gameMode == 7 || gameMode == 9 || gameMode == 10;
      GameMidlet.instance.setLabels(waiting ? 57 : Integer.MIN_VALUE, 54);
   }

   /** Up and down switch between stations and seats, left and right move along the row. */
   public static void handleKey(int key) {
      if(key == -7) {
         GameMidlet.instance.showNotice();
      } else if(gameMode == 7 || gameMode == 9 || gameMode == 10) {
         if(key == -6 && elapsedTime >= 600) {
            if(gameMode == 7) {
               start();
            } else if(gameMode == 9) {
               win();
            } else {
               endGame();
            }
         }
      } else if(gameMode == 0 || gameMode == 11) {
         if(key == Canvas.UP || key == Canvas.DOWN) {
            pos = pos < 4 ? 4 + (pos * 3 + 1) / 4 : ((pos - 4) * 4 + 1) / 3;
         } else if(key == Canvas.LEFT || key == Canvas.RIGHT) {
            int next = key == Canvas.LEFT ? pos - 1 : pos + 1;
            if(next >= 0 && next <= 6 && (next < 4) == (pos < 4)) {
               pos = next;
            }
         } else if(key == -6) {
            act();
         }
      }
   }

   private static void act() {
      if(pos >= 4) {
         int j = pos - 4;
         if(hand != 0 && order[j] == hand) {
            // The price grows with the recipe, and up to 5 more is tipped for a short wait.
            int amount = 10 * hand + 5 * patience[j] / PATIENCE[difficulty];
            order[j] = hand = 0;
            earned += amount;
            if(gameMode == 0) {
               bonusValue += amount;
               if(earned >= GOAL[level] && earned - amount < GOAL[level]) {
                  GameMidlet.playSound((short)0);
                  return;
               }
            }

            GameMidlet.playSound((short)9);
            return;
         }
      } else if(pos == 0 && hand == 0 && oven != 1) {
         GameMidlet.playSound(oven == 0 ? (short)10 : (short)12);
         hand = oven == 0 ? 0 : 1;
         oven = oven == 0 ? 1 : 0;
         ovenTime = 2000;
         return;
      } else if(pos == 3 && hand != 0) {
         hand = 0;
         GameMidlet.playSound((short)16);
         return;
      } else if(pos != 0 && pos != 3 && hand == pos) {
         ++hand;
         GameMidlet.playSound(pos == 1 ? (short)7 : (short)5);
         return;
      }

      GameMidlet.playSound((short)6);
   }

   private static void seat(int j, int recipe) {
      order[j] = recipe;
      patience[j] = PATIENCE[difficulty];
      angry[j] = false;
      GameMidlet.playSound((short)2);
   }

   /** Practice has no clock and no impatience, and customers come only to an empty counter. */
   public static void tick(int ms) {
      elapsedTime += ms;
      boolean practice = gameMode == 11;
      if(gameMode != 0 && !practice) {
         return;
      }

      if(oven == 1 && (ovenTime -= ms) <= 0) {
         oven = 2;
         GameMidlet.playSound((short)11);
      }

      if((spawnTime -= ms) <= 0) {
         // randomInt can return Integer.MIN_VALUE, so only its low bits are used.
         int first = (GameMidlet.randomInt() & 255) % 3;
         int free = -1;
         for(int k = 0; k < 3; ++k) {
            int j = (first + k) % 3;
            if(order[j] == 0 && free < 0) {
               free = j;
            } else if(order[j] != 0 && practice) {
               // Practice waits for an empty counter.
               free = 3;
            }
         }

         spawnTime = 500;
         if(free >= 0 && free < 3) {
            seat(free, 1 + (GameMidlet.randomInt() & 255) % (practice ? 3 : RECIPES[level]));
            spawnTime = practice ? 1500 : SPAWN[level];
         }
      }

      for(int j = 0; j < 3 && !practice; ++j) {
         if(order[j] != 0 && (patience[j] -= ms) <= 0) {
            order[j] = 0;
            GameMidlet.playSound((short)3);
         } else if(order[j] != 0 && !angry[j] && patience[j] * 3 <= PATIENCE[difficulty]) {
            angry[j] = true;
            GameMidlet.playSound((short)1);
         }
      }

      if(!practice && (clock -= ms) <= 0) {
         clock = 0;
         setState(earned >= GOAL[level] ? (byte)9 : (byte)10);
      }
   }

   /** The standard game unlocks the won level's mode and goes on through screen 4 to the next. */
   private static void win() {
      if(!single) {
         unlockedFlags[level] = true;
         inBattle = false;
         if(level + 1 < GOAL.length) {
            ++level;
            levelStart = bonusValue;
            GameMidlet.instance.saveGame();
            GameMidlet.instance.showScreen(4);
            caption(label(90) + " " + (shown + 1) + "\n$" + bonusValue);
            return;
         }
      }

      endGame();
   }

   private static void endGame() {
      gameOver = isGameOver = true;
      GameMidlet.instance.saveGame();
      GameMidlet.instance.showScreen(5);
      caption("$" + bonusValue);
   }

   private static void caption(String text) {
      ChoiceList screen = GameMidlet.instance.currentScreen();
      if(screen != null) {
         screen.setCaption(text);
      }
   }

   private static String label(int id) {
      String text = GameMidlet.getString(id);
      return text == null ? "" : text;
   }

   public static void writeState(DataOutputStream out) throws IOException {
      out.writeByte(1);
      out.writeByte(difficulty);
      out.writeByte(level);
      for(int k = 0; k < 6; ++k) {
         out.writeBoolean(unlockedFlags[k]);
      }

      out.writeBoolean(isGameOver);
      out.writeBoolean(gameOver);
      out.writeBoolean(inBattle);
      out.writeBoolean(needsIntro);
      out.writeBoolean(hintsEnabled);
      out.writeBoolean(single);
      out.writeInt(bonusValue);
      out.writeInt(levelStart);
   }

   /** Reads what writeState wrote; a bad version, difficulty or level throws before any change. */
   public static void readState(DataInputStream in) throws IOException {
      byte version = in.readByte();
      byte diff = in.readByte();
      byte lvl = in.readByte();
      if(version != 1 || diff < 0 || diff > 2 || lvl < 0 || lvl >= GOAL.length) {
         throw new IOException();
      }

      difficulty = diff;
      level = shown = lvl;
      for(int k = 0; k < 6; ++k) {
         unlockedFlags[k] = in.readBoolean();
      }

      isGameOver = in.readBoolean();
      gameOver = in.readBoolean();
      inBattle = in.readBoolean();
      needsIntro = in.readBoolean();
      hintsEnabled = in.readBoolean();
      single = in.readBoolean();
      bonusValue = in.readInt();
      levelStart = in.readInt();
   }

   public static void paint(Graphics g) {
      int w = GameMidlet.screenW;
      drawShop(g);
      if(oven == 1) {
         g.setColor(0xFF8020);
         g.fillRect(stationX(0) + 3, stationY + 3, (stationW - 6) * (2000 - ovenTime) / 2000, 4);
      } else if(oven == 2) {
         drawCake(g, 1, stationX(0) + stationW / 2, stationY + stationH - labelH - 2);
      }

      for(int j = 0; j < 3; ++j) {
         int x = seatX(j);
         int top = counterY - 44;
         if(order[j] != 0) {
            g.setColor(COLORS[4 + j]);
            g.fillRect(x - 7, counterY - 14, 14, 14);
            g.setColor(angry[j] ? 0xE06050 : 0xF0C8A0);
            g.fillArc(x - 5, counterY - 24, 10, 10, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(x - 10, top, 20, 14, 6, 6);
            drawCake(g, order[j], x, top + 12);
            g.setColor(angry[j] ? 0xE02020 : 0x20B020);
            g.fillRect(x - 10, top + 16, 20 * patience[j] / PATIENCE[difficulty], 2);
         }
      }

      if(gameMode == 0 || gameMode == 11) {
         // The hint blinks a green frame on the place for the next step.
         if(hintsEnabled && (inBattle || gameMode == 11) && elapsedTime % 600 < 300) {
            frame(g, hintTarget(), 0x20C020);
         }

         frame(g, pos, 0xFFD800);
      }

      // The baker stands below the cursor and holds the cake on the side facing the middle.
      int x = pos < 4 ? stationX(pos) + stationW / 2 : seatX(pos - 4);
      int top = counterY + 9;
      g.setColor(0xFFFFFF);
      g.fillRect(x - 3, top, 7, 3);
      g.setColor(0xF0C8A0);
      g.fillArc(x - 3, top + 2, 7, 7, 0, 360);
      g.setColor(0xF8F8F8);
      g.fillRect(x - 5, top + 9, 11, Math.max(3, stationY - top - 11));
      drawCake(g, hand, x > w / 2 ? x - 12 : x + 12, stationY - 3);
      drawHud(g, shown, gameMode == 11 ? -1 : clock, earned);
      if(gameMode == 7) {
         banner(g, label(90) + " " + (shown + 1), label(91) + " $" + GOAL[shown], 0x8B5A2B,
               needsIntro ? RECIPES[shown] : 0);
      } else if(gameMode == 9) {
         banner(g, label(90) + " " + (shown + 1), "$" + earned, 0x20A020, 0);
      } else if(gameMode == 10) {
         banner(g, label(96), "$" + earned + "/" + GOAL[shown], 0xC02020, 0);
      }

      if(GameMidlet.instance != null && GameMidlet.instance.getState() == -5) {
         GameMidlet.drawBar(g, GameMidlet.barValue, 0, true);
      }

      g.setClip(0, 0, w, GameMidlet.screenH);
   }

   /** The empty shop of the level about to start, under a transition's curtain. */
   public static void paintPreview(Graphics g, byte slot) {
      drawShop(g);
      drawHud(g, level, TIME[level] * 1000, 0);
   }

   /** Draws string id centred in part 23 of panel 7, moving with the top panel like a title. */
   public static void paintTitle(Graphics g, short id) {
      String text = GameMidlet.getString(id);
      if(text != null) {
         int oldX = g.getClipX();
         int oldY = g.getClipY();
         int oldW = g.getClipWidth();
         int oldH = g.getClipHeight();
         BitmapFont f = GameMidlet.textFont;
         GameMidlet.getPanel(7).getBounds(23, rect);
         g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
         int top = rect[1] + GameMidlet.scrollOffset + (rect[3] - f.measureWrappedHeight(text, rect[2])) / 2;
         f.drawString(g, text, rect[0], top, rect[2], (short)3);
         g.setClip(oldX, oldY, oldW, oldH);
      }
   }

   /** A framed white box in the middle of the screen holding the text; null draws nothing. */
   public static void showMessage(Graphics g, String text) {
      BitmapFont f = GameMidlet.font;
      if(text != null && f != null) {
         int w = GameMidlet.screenW - 16;
         int h = f.measureWrappedHeight(text, w - 8) + 8;
         int y = (GameMidlet.screenH - h) / 2;
         g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
         g.setColor(0xFFFFFF);
         g.fillRect(8, y, w, h);
         g.setColor(0);
         g.drawRect(8, y, w - 1, h - 1);
         rect[0] = 12;
         rect[1] = (short)(y + 4);
         rect[2] = (short)(w - 8);
         rect[3] = (short)(h - 8);
         f.drawInRect(g, text, rect);
      }
   }

   private static int stationX(int i) {
      return 2 + i * (GameMidlet.screenW - 4) / 4;
   }

   private static int seatX(int j) {
      return GameMidlet.screenW * (2 * j + 1) / 6;
   }

   /** Where the next step happens; -1 while the oven bakes with empty hands. */
   private static int hintTarget() {
      int target = hand == 0 ? (oven == 1 ? -1 : 0) : 3;
      for(int j = 0; j < 3 && hand != 0; ++j) {
         if(order[j] == hand) {
            return 4 + j;
         } else if(order[j] > hand) {
            target = hand;
         }
      }

      return target;
   }

   private static void frame(Graphics g, int p, int color) {
      g.setColor(color);
      if(p >= 0 && p < 4) {
         g.drawRect(stationX(p) - 1, stationY - 1, stationW + 1, stationH + 1);
         g.drawRect(stationX(p) - 2, stationY - 2, stationW + 3, stationH + 3);
      } else if(p >= 4) {
         g.drawRect(seatX(p - 4) - 14, counterY - 47, 27, 46);
         g.drawRect(seatX(p - 4) - 13, counterY - 46, 25, 44);
      }
   }

   /** A brown sponge; a frosted cake adds a pink layer and a decorated one a cherry. */
   private static void drawCake(Graphics g, int type, int x, int bottom) {
      if(type > 0) {
         g.setColor(0x9B5B2B);
         g.fillRect(x - 6, bottom - 5, 12, 5);
      }

      if(type > 1) {
         g.setColor(0xF8A8D0);
         g.fillRect(x - 6, bottom - 8, 12, 3);
      }

      if(type > 2) {
         g.setColor(0xE01830);
         g.fillArc(x - 2, bottom - 12, 5, 5, 0, 360);
      }
   }

   /** Wall, floor, counter and the four station boxes with their label plates. */
   private static void drawBackdrop(Graphics g) {
      int w = GameMidlet.screenW;
      g.setColor(0xF3E2C0);
      g.fillRect(0, 0, w, counterY);
      g.setColor(0xCFAE7E);
      g.fillRect(0, counterY, w, GameMidlet.screenH - counterY);
      g.setColor(0x8B5A2B);
      g.fillRect(0, counterY, w, 8);
      for(int i = 0; i < 4; ++i) {
         g.setColor(COLORS[i]);
         g.fillRect(stationX(i), stationY, stationW, stationH);
         g.setColor(0xFFFFFF);
         g.fillRect(stationX(i) + 1, stationY + stationH - labelH - 1, stationW - 2, labelH);
         g.setColor(0x404040);
         g.drawRect(stationX(i), stationY, stationW - 1, stationH - 1);
      }
   }

   /** The backdrop, from the back buffer once prepare has drawn it, and the station names. */
   private static void drawShop(Graphics g) {
      g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
      if(backdropReady && GameMidlet.backBuffer != null) {
         g.drawImage(GameMidlet.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
         drawBackdrop(g);
      }

      for(int i = 0; i < 4; ++i) {
         g.setClip(stationX(i), stationY, stationW, stationH);
         int x = stationX(i);
         GameMidlet.font.drawString(g, label(92 + i), x, stationY + stationH - labelH, stationW, (short)3);
      }

      g.setClip(0, 0, GameMidlet.screenW, GameMidlet.screenH);
   }

   /** Top strip: the seconds left, or the practice label for a negative time, and the money. */
   private static void drawHud(Graphics g, int lvl, int time, int money) {
      int w = GameMidlet.screenW;
      BitmapFont f = GameMidlet.font;
      g.setColor(0xFFF4DC);
      g.fillRect(0, 0, w, hudH);
      g.setColor(0x8B5A2B);
      g.drawLine(0, hudH - 1, w, hudH - 1);
      f.drawString(g, time < 0 ? label(97) : "" + (time + 999) / 1000, 8, 2);
      f.drawString(g, "$" + money + (time < 0 ? "" : "/" + GOAL[lvl]), 0, 2, w - 8, (short)2);
   }

   /** A framed box with two centred lines and, for recipes above 0, the level's cakes in a row. */
   private static void banner(Graphics g, String first, String second, int border, int recipes) {
      BitmapFont f = GameMidlet.font;
      int line = f.getLineHeight();
      int w = GameMidlet.screenW - 24;
      int h = 2 * line + 8 + (recipes > 0 ? 16 : 0);
      int y = (GameMidlet.screenH - h) / 2 - 8;
      g.setColor(0xFFFFFF);
      g.fillRect(12, y, w, h);
      g.setColor(border);
      g.drawRect(12, y, w - 1, h - 1);
      g.drawRect(13, y + 1, w - 3, h - 3);
      f.drawString(g, first, 12, y + 4, w, (short)3);
      f.drawString(g, second, 12, y + 4 + line, w, (short)3);
      for(int k = 1; k <= recipes; ++k) {
         drawCake(g, k, 12 + w * (2 * k - 1) / (2 * recipes), y + h - 4);
         if(k > 1) {
            int mid = 12 + w * (k - 1) / recipes;
            g.setColor(border);
            g.fillTriangle(mid - 2, y + h - 11, mid - 2, y + h - 5, mid + 2, y + h - 8);
         }
      }
   }
}
