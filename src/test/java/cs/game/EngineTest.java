package cs.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.ChoiceList;
import unnamed.DialogFlow;
import unnamed.Frame;
import unnamed.SpriteSet;
import unnamed.Stage;

/**
 * The rules of the readers, the record store, the font, the panels, the lists and the dialog,
 * with the program loaded.
 */
public class EngineTest {

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
   }

   @Test
   public void readResourceReadsWholeFilesAndPackEntries() throws Exception {
      assertEquals(new File("target/classes/11").length(), GameMidlet.readResource(11).length);
      assertNull(GameMidlet.readResource(-1));
      // below the first pack id there is no file
      assertNull(GameMidlet.readResource(0));
      // ids 5001 to 5999 live in pack 5000: an int, a count, the ids 5001, 5003 and 5007, then
      // the offsets of their data and of its end
      File pack = new File(new File(EngineTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "5000");
      Files.write(pack.toPath(), bytes(0, 0, 0, 0, 3, 0x13, 0x89, 0x13, 0x8B, 0x13, 0x8F, 0, 0, 0, 27, 0, 0, 0, 28, 0, 0, 0, 31,
            0, 0, 0, 33, 1, 2, 3, 4, 5, 6));
      try {
         assertArrayEquals(new byte[]{1}, GameMidlet.readResource(5001));
         assertArrayEquals(new byte[]{2, 3, 4}, GameMidlet.readResource(5003));
         assertArrayEquals(new byte[]{5, 6}, GameMidlet.openResource(5007).readAllBytes());
      } finally {
         pack.delete();
      }
      // a file whose stream comes in parts, as a pipe's does, is read to its end
      final File pipe = new File(pack.getParentFile(), "30");
      new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
      Thread writer = new Thread(() -> {
         try(FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(new byte[]{1, 2});
            out.flush();
            Thread.sleep(300);
            out.write(3);
         } catch(Exception e) {
         }
      });
      writer.start();
      try {
         assertArrayEquals(new byte[]{1, 2, 3}, GameMidlet.readResource(30));
      } finally {
         writer.join();
         pipe.delete();
      }
   }

   @Test
   public void recordsAreChunkedAndTheirLengthIsChecked() throws Exception {
      byte[] data = new byte[9000];
      for(int k = 0; k < data.length; ++k) {
         data[k] = (byte)k;
      }
      Emulator.call(GameMidlet.class, "writeRecords", "t", data, true, true, true);
      // 12 header bytes and the data in chunks of 4096
      assertEquals(4096, record("t~0").length);
      assertEquals(4096, record("t~1").length);
      assertEquals(820, record("t~2").length);
      assertArrayEquals(data, read("t"));
      // a shorter save drops the chunks it no longer needs
      Emulator.call(GameMidlet.class, "writeRecords", "t", new byte[]{7}, true, true, true);
      assertEquals(1, RecordStore.listRecordStores().length);
      assertArrayEquals(new byte[]{7}, read("t"));
      // a stored length that does not match the data gives one empty byte
      byte[] bad = record("t~0");
      bad[11] = 2;
      put("t~0", bad);
      assertArrayEquals(new byte[1], read("t"));
      // data without the header comes back as it is, chunks read up to the first missing one
      put("t~0", new byte[8]);
      put("t~1", new byte[]{1, 2});
      assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 2}, read("t"));
      Emulator.call(GameMidlet.class, "deleteRecords", "t");
      assertNull(read("t"));
      // loading drops a save of the wrong length and starts afresh
      put("cm2.sav~0", bad);
      ((int[])Emulator.get("highScores"))[0] = 5;
      Emulator.onDisplay(() -> Emulator.call(GameMidlet.class, "loadGame"));
      assertEquals(0, ((int[])Emulator.get("highScores"))[0]);
      assertNull(RecordStore.listRecordStores());
   }

   private static byte[] record(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   private static void put(String name, byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if(store.getNumRecords() > 0) {
         store.setRecord(1, data, 0, data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
   }

   private static byte[] read(String name) throws Exception {
      return (byte[])Emulator.call(GameMidlet.class, "readRecords", name, Boolean.TRUE);
   }

   @Test
   public void fontWidthsCountGlyphsSpacingAndLines() {
      BitmapFont font = GameMidlet.font;
      // lower case draws the capital, char 3 the first Unicode glyph, '^' the copyright sign
      assertEquals(font.charAdvance('A'), font.charAdvance('a'));
      assertEquals(6, font.charAdvance('\u0152'));
      assertEquals(6, font.charAdvance((char)3));
      assertEquals(5, font.charAdvance('^'));
      // a char without a glyph takes the space advance
      assertEquals(3, font.charAdvance('\u0400'));
      assertEquals(4 + 1 + 4, font.stringWidth("AB"));
      assertEquals(5 + 1 + 5, font.stringWidth("A\nMM"));
      assertEquals(2 + 8, font.getLineHeight());
      // a file with both cases of a letter keeps a glyph for each, and its image may arrive in
      // parts: glyphs A (3 wide), a (5) and B (4), one Unicode glyph, then the image
      byte[] png = GameMidlet.readResource(1);
      byte[] head = bytes(1, 2, 3, 64, 0, 3, 'A', 0, 3 << 3, 'a', 0, 5 << 3, 'B', 0, 4 << 3, 1, 0, 0x52, 1, 0, 6 << 3,
            png.length & 255, png.length >> 8);
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      file.write(head, 0, head.length);
      file.write(png, 0, png.length);
      BitmapFont cased = new BitmapFont();
      assertTrue(cased.load(new FilterInputStream(new ByteArrayInputStream(file.toByteArray())) {
         public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 16));
         }
      }));
      assertEquals(3, cased.charAdvance('A'));
      assertEquals(5, cased.charAdvance('a'));
      assertEquals(4, cased.charAdvance('b'));
   }

   @Test
   public void fontWrapsAtSpacesNewlinesAndLongWordsAndAligns() {
      BitmapFont font = GameMidlet.font;
      // n lines measure n line heights less one gap
      assertEquals(8, font.measureWrappedHeight("AB CD", 100));
      assertEquals(18, font.measureWrappedHeight("AB CD", 15));
      assertEquals(10, font.measureWrappedWidth("AB CD", 15));
      assertEquals(18, font.measureWrappedHeight("ABCDEFGH", 20));
      assertEquals(28, font.measureWrappedHeight("AB\n\nCD", 100));
      assertEquals(10, font.measureWrappedWidth("  AB", 100));
      int left = firstGlyph(BitmapFont.ALIGN_LEFT);
      assertEquals(100 - 10, firstGlyph(BitmapFont.ALIGN_RIGHT) - left);
      assertEquals((100 - 10 - 1) / 2, firstGlyph(BitmapFont.ALIGN_CENTER) - left);
      // a character limit that runs out within a line ends the drawing
      Recorder g = new Recorder();
      font.layoutText(g, "AB CD", 0, 0, 15, BitmapFont.ALIGN_LEFT, 100, 0, 1, false);
      assertEquals(1, g.images.size());
   }

   private static int firstGlyph(short alignment) {
      Recorder g = new Recorder();
      GameMidlet.font.drawString(g, "AB", 0, 20, 100, alignment);
      return ((Integer)g.images.elementAt(0)).intValue();
   }

   @Test
   public void frameBoundsScaleWithTheFrameAndNumberGroupsDepthFirst() throws Exception {
      Frame[] panels = (Frame[])Emulator.get("panels");
      Frame spare = panels[20];
      // numbers: 1 a box, 2 a group of panel 20 whose boxes are 3 and 4, then 5 a box
      panels[20] = frame(40, 40, new int[][]{{0, 0, 10, 10, 0, 0, 0, 0, 0}, {5, 5, 40, 40, 0, 0, 4096, 4096, 0}});
      Frame parent = frame(100, 100, new int[][]{{0, 0, 10, 10, 0, 0, 0, 0, 0}, {20, 20, 60, 60, 0, 0, 4096, 0, 7}, {70, 70, 90, 90, 4096, 0, 4096, 4096, 0}});
      try {
         assertEquals(6, parent.getSize());
         parent.setBounds(0, 0, 200, 100);
         short[][] expected = {{0, 0, 200, 100}, {0, 0, 10, 10}, {20, 20, 140, 40}, {20, 20, 10, 10}, {25, 25, 135, 35}, {170, 70, 20, 20}, {0, 0, 0, 0}};
         for(int k = 0; k < expected.length; ++k) {
            short[] bounds = new short[4];
            parent.getBounds(k, bounds);
            assertArrayEquals("element " + k, expected[k], bounds);
         }
      } finally {
         panels[20] = spare;
      }
      // resizing for an element size divides by the element's share of the frame's growth
      Frame half = frame(100, 100, new int[][]{{0, 0, 10, 10, 0, 0, 2048, 0, 0}});
      half.resizeTo(1, 60, -1);
      assertEquals(200, half.width);
      // painted with its bits, a box shows unless flag 32 or setHidden hides it
      Frame boxes = frame(4, 4, new int[][]{{0, 0, 2, 4, 0, 0, 0, 0, 2}, {2, 0, 4, 4, 0, 0, 0, 0, 2 | 32}});
      boxes.initBits();
      assertEquals("#.", painted(boxes));
      boxes.setHidden(1, true);
      boxes.setHidden(2, false);
      assertEquals(".#", painted(boxes));
   }

   /** The left and right columns of a 4x4 frame: '#' where it painted colour 0. */
   private static String painted(Frame frame) {
      int color = GameMidlet.getConstant(0) & 0xFFFFFF;
      Image image = Image.createImage(4, 4);
      Graphics g = image.getGraphics();
      g.setColor(color ^ 0xFFFFFF);
      g.fillRect(0, 0, 4, 4);
      frame.paint(g);
      int[] rgb = new int[16];
      image.getRGB(rgb, 0, 4, 0, 0, 4, 4);
      return ((rgb[0] & 0xFFFFFF) == color ? "#" : ".") + ((rgb[3] & 0xFFFFFF) == color ? "#" : ".");
   }

   /**
    * Elements are x1, y1, x2, y2, their four scales and a type; a group refers to panel 20, a box
    * takes colour 0.
    */
   private static Frame frame(int w, int h, int[][] elements) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(w);
      out.writeShort(h);
      out.writeShort(elements.length);
      for(int[] e : elements) {
         for(int k = 0; k < 8; ++k) {
            out.writeShort(e[k]);
         }
         out.writeByte(e[8]);
         if(e[8] == 7) {
            out.writeByte(20);
         } else if((e[8] & 15) == 2) {
            out.writeByte(0);
         } else {
            out.writeShort(0);
         }
      }
      Frame frame = new Frame();
      frame.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      return frame;
   }

   @Test
   public void spriteDataReadsOneAndTwoByteFields() throws Exception {
      SpriteSet set = new SpriteSet(7036, false);
      // one-byte fields with frame sizes, part flags and sequence offsets; cell 0 is 1x1
      set.readData(bytes(0xE0, 0, 2, 0, 0, 1, 1, 1, 0, 8, 4, 1, 20, 10, 0xFD, 2, 2, 0, 0, 200, 5, 1, 1, 1, 1,
            1, 3, 0, 2, 1, 10, 0, 0, 5, 1, 255, 1, 0, 9, 0xFF, 3, 0, 1, 1, 0), 0);
      assertEquals(20, set.getFrameWidth(0));
      assertEquals(-3, set.frameOffsetX[0]);
      assertEquals(200, set.partX[0][0]);
      assertEquals(1, set.partFlags[0][1]);
      assertEquals(1, set.partIds[0][1]);
      // a part on the 1x1 cell is an anchor, kept relative to the frame offset
      assertEquals(203, set.anchorX[0][0]);
      assertEquals(3, set.anchorY[0][0]);
      // sequence offsets become steps from the previous entry; a delay of 255 is 0
      assertArrayEquals(new short[]{2, 3, 4}, set.sequenceOffsetX[0]);
      assertArrayEquals(new short[]{1, 0, -2}, set.sequenceOffsetY[0]);
      assertArrayEquals(new short[]{10, 0, 3}, set.sequenceDelays[0]);
      assertEquals(1, set.sequenceFlags[0][1]);
      assertArrayEquals(new short[]{1, 0}, set.stateTable[1]);
      // two-byte little-endian fields, signed where they are offsets and positions
      set.readData(bytes(0x9F, 0xFF, 1, 0, 0, 0, 0, 0, 0x2C, 1, 2, 0, 1, 0, 0x90, 1, 5, 0, 0, 0xFF, 16, 0, 1,
            0, 0, 0x2C, 1, 0xFE, 0xFF, 0, 0, 0), 0);
      assertEquals(300, set.getCellWidth(0));
      assertEquals(400, set.getFrameWidth(0));
      assertEquals(-256, set.frameOffsetX[0]);
      assertEquals(300, set.partX[0][0]);
      assertEquals(-2, set.partY[0][0]);
      assertNull(set.anchorX[0]);
   }

   private static byte[] bytes(int... values) {
      byte[] b = new byte[values.length];
      for(int k = 0; k < b.length; ++k) {
         b[k] = (byte)values[k];
      }
      return b;
   }

   @Test
   public void listMovesOverDisabledItemsWrapsAndScrollsToTheCursor() throws Exception {
      Emulator.onDisplay(() -> {
         ChoiceList list = (ChoiceList)Emulator.call(GameMidlet.class, "createScreen", (short)30, (byte)1);
         for(int id = 0; id < 12; ++id) {
            list.addItem(id, "Item");
         }
         list.setEnabledById(1, false);
         // eleven rows of 10 px overflow the 102 px list, which then shows whole rows only
         assertEquals(98, list.viewport[3]);
         list.handleKey(6);
         assertEquals(2, list.cursor);
         list.handleKey(1);
         list.handleKey(1);
         assertEquals(11, list.cursor);
         assertEquals(10, list.scrollOffset);
         assertTrue(list.canScrollUp);
         assertFalse(list.canScrollDown);
         list.handleKey(6);
         assertEquals(0, list.cursor);
         assertEquals(0, list.scrollOffset);
         // disabling the selected item moves the cursor on
         list.setEnabledById(0, false);
         assertEquals(2, list.cursor);
         // in pages, a first item taller than the view makes page 1 by itself
         ChoiceList pages = (ChoiceList)Emulator.call(GameMidlet.class, "createScreen", (short)30, (byte)1);
         pages.addItem(0, "A\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA");
         pages.addItem(1, "Item");
         pages.grouped = true;
         pages.refresh();
         assertTrue(pages.isEnabled(0));
         assertFalse(pages.isEnabled(1));
         pages.handleKey(5);
         assertTrue(pages.isEnabled(1));
      });
   }

   @Test
   public void textScrollsByItsStepUntilTheEnd() throws Exception {
      Emulator.onDisplay(() -> {
         ChoiceList text = new ChoiceList();
         GameMidlet.initScreen(text, false);
         text.setCaption("A\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA\nA");
         // 30 lines of 10 px, four lines a step, in a view of 102 px
         assertEquals(40, text.scrollStep);
         for(int k = 0; k < 6; ++k) {
            text.handleKey(6);
         }
         assertEquals(200, text.scrollOffset);
         assertFalse(text.canScrollDown);
         text.handleKey(1);
         assertEquals(160, text.scrollOffset);
      });
   }

   @Test
   public void dialogTimesStagesByTheirTextAndRefusesWhatItCannotShow() throws Exception {
      Emulator.onDisplay(() -> {
         // the exit stage has an image only and shows 2 s, the second intro stage has text: 3 s
         assertTrue(DialogFlow.setState((byte)2));
         DialogFlow.update();
         assertSame(DialogFlow.stages[2], DialogFlow.currentStage);
         assertEquals(2000, DialogFlow.timeoutMillis);
         assertTrue(DialogFlow.setState((byte)1));
         DialogFlow.update();
         DialogFlow.update();
         assertSame(DialogFlow.stages[0], DialogFlow.currentStage);
         DialogFlow.pressKey();
         DialogFlow.update();
         assertSame(DialogFlow.stages[1], DialogFlow.currentStage);
         assertEquals(3000, DialogFlow.timeoutMillis);
         // a stage whose image is missing is not shown, and a dialog without stages is refused
         GameMidletLink broken = new GameMidletLink();
         broken.stage = new Stage();
         broken.stage.imagePath = "missing.png";
         assertFalse(DialogFlow.openLink(broken));
         assertEquals(0, DialogFlow.state);
         DialogFlow.checkCount2 = 0;
         assertFalse(DialogFlow.setState((byte)2));
         DialogFlow.checkCount2 = 1;
         assertEquals(0, DialogFlow.state);
      });
   }
}
