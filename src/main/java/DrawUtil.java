/*
 * Static helpers for drawing on a MIDP Graphics: a bevelled progress bar, dialog boxes with title
 * bars, a header and footer strip, a scrolling channel list, and text drawn glyph by glyph from
 * bitmap font images. Alongside them are byte and string parsers that cut fields out of data by
 * delimiter. All state lives in shared static fields: screen size, glyph metrics and images must
 * be set before any drawing call, and drawRow and drawWrapped keep running totals in linesWrapped
 * and rowOffset. drawChannelList computes its layout once and keeps it until needsLayout is set
 * again.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DrawUtil {

   static int screenWidth;
   static int screenHeight;
   /**
    * Set to 1 once the screen is taller than 100 pixels, lifting the progress label by 2 pixels;
    * nothing here sets it back to 0.
    */
   static int compact = 0;

   static Image arrowLeft;
   static Image headerBackground;
   static Image memoryBar;

   static Image fontAlt;
   static Image fontPlain;

   static String[] channelIds;
   static String[] channelNames;

   static int charWidth;
   static int lineHeight;

   /**
    * Dark-to-light colours of the three one-pixel lines drawn just past the filled part of the
    * progress bar.
    */
   static int[] shadeColors = new int[]{0x202020, 0x606060, 0xA4A4A4};

   static int linesWrapped = 0;
   /**
    * Accumulates linesWrapped across drawRow calls so later rows move down; it is not reset here.
    */
   static int rowOffset = 0;
   static int rowY = 0;

   static int selectedIndex = 0;
   static int scrollOffset = 0;

   static int labelWidth;
   static int listHeight;
   static int listX;
   static int listY;
   static int listTop = 0;
   static int visibleCount = 0;
   static int spare = 0;
   static int itemCount = 0;

   static boolean listShown = false;
   /**
    * While true, drawChannelList recomputes its layout; each call clears it.
    */
   static boolean needsLayout = true;

   static int numColors;
   static Image backgroundImage;

   /**
    * Paints the whole screen first, covering earlier drawing; maxValue must be non-zero because
    * both the fill and the percentage divide by it.
    */
   static void drawProgressBar(Graphics g, int x1, int y1, int x2, int y2, int maxValue, int value, boolean textOnly, String text) {
      g.setColor(0xE09F02);
      g.fillRect(0, 0, screenWidth, screenHeight);

      if (backgroundImage != null) {
         g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (screenHeight > 100) {
         compact = 1;
      }

      // The right end of the fill, as an absolute x. For example, x1=0, x2=100, value=3,
      // maxValue=4 gives 75.
      int progressWidth = x1 + ((x2 - x1) * value) / maxValue;
      g.setColor(0xAA0000);
      g.fillRect(x1 + 2, y1 + 2, progressWidth - x1 - 3, y2 - y1 - 3);
      g.setColor(0xFA0000);
      g.drawLine(x1, y1, progressWidth, y1);
      g.drawLine(x1, y1, x1, y2);
      g.setColor(0xc80000);
      g.drawLine(x1 + 1, y1 + 1, progressWidth - 1, y1 + 1);
      g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
      g.setColor(0x8c0000);
      g.drawLine(x1 + 2, y2 - 1, progressWidth - 1, y2 - 1);
      g.drawLine(progressWidth - 1, y1 + 2, progressWidth - 1, y2 - 1);
      g.setColor(0x5A0000);
      g.drawLine(x1 + 1, y2, progressWidth, y2);
      g.drawLine(progressWidth, y1 + 1, progressWidth, y2);

      // The unfilled part gets a three-line shade against the fill's right edge and a grey fill up
      // to x2.
      if (progressWidth < x2) {
         for (int i = 0; i < 3; ++i) {
            g.setColor(shadeColors[i]);
            g.drawLine(progressWidth + i + 1, y1, progressWidth + i + 1, y2);
         }
         g.setColor(0xc4c4c4);
         g.fillRect(progressWidth + 4, y1, x2 - progressWidth - 3, y2 - y1 + 1);
      }

      g.setColor(0xBEBE00);
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);
      String label;
      if (textOnly) {
         label = text;
      } else {
         // Integer percent, truncated: value 2 of maxValue 3 shows 66%.
         int percent = (value * 100) / maxValue;
         label = Integer.toString(percent).concat("%");
      }
      g.drawString(label, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2 - 4 - compact * 2, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Returns the bytes between the delimiter at zero-based position index and the next one: for
    * "a^b^c", index 0 gives "b". With no following delimiter the field runs to the end; with too
    * few delimiters the start stays 0.
    */
   static byte[] extractField(byte[] data, int index, char delimiter) {
      int start = 0, end = data.length;
      int pos = 0;
      int len = data.length;
      for (int i = 0; i < len; ++i) {
         if (data[i] == delimiter) {
            if (pos == index) {
               start = i + 1;
            }
            else if (pos == index + 1) {
               end = i;
               break;
            }
            ++pos;
         }
      }
      byte[] out = new byte[end - start];
      System.arraycopy(data, start, out, 0, end - start);
      return out;
   }

   /**
    * Copies exactly 10 bytes starting two bytes after the delimiter at position index, skipping
    * the delimiter and one more byte; with no such delimiter it starts at 0. At least 10 bytes
    * must follow the start, or arraycopy throws.
    */
   static byte[] readDate(byte[] data, int index, char delimiter) {
      int pos = 0;
      int start = 0;
      int len = data.length;
      for (int i = 0; i < len; ++i) {
         if (data[i] == delimiter) {
            if (pos == index) {
               start = i + 2;
               break;
            }
            ++pos;
         }
      }
      byte[] out = new byte[10];
      System.arraycopy(data, start, out, 0, 10);
      return out;
   }

   /**
    * Scanning starts at index 1, so the first byte never joins a segment; a segment is added only
    * when a delimiter ends it, so "^ab^cd" yields only "ab".
    */
   static Vector splitBytes(byte[] data, char delimiter) {
      int len = data.length;
      Vector result = new Vector();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      buffer.reset();
      for (int i = 1; i < len; ++i) {
         if (data[i] == delimiter) {
            result.addElement(buffer.toByteArray());
            buffer.reset();
         }
         if (data[i] != delimiter) {
            buffer.write(data[i]);
         }
      }
      try {
         buffer.close();
      }
      catch (Exception e) {
      }
      return result;
   }

   static int countSeparators(byte[] data, char delimiter) {
      int count = 0;
      for (int i = 0; i < data.length; ++i) {
         if (data[i] == delimiter) {
            ++count;
         }
      }
      return count;
   }

   static int countEnabled(String[] flags) {
      int count = 0;
      for (int i = 0; i < flags.length; ++i) {
         if (flags[i].equals("1")) {
            ++count;
         }
      }
      return count;
   }

   /**
    * Relies on itemCount already holding the enabled count plus one, as drawChannelList sets it:
    * slot 0 is "0", slots 1 to itemCount - 1 hold enabled ids in flag order, and the last two stay
    * null.
    */
   static String[] selectedIds(String[] flags) {
      String[] result = new String[itemCount + 2];
      int idx = 1;
      for (int i = 0; i < flags.length; ++i) {
         if (flags[i].equals("1")) {
            result[idx] = UiStrings.channelIds[i];
            ++idx;
         }
      }
      result[0] = "0";
      return result;
   }

   /**
    * Built the same way as selectedIds, so index i in both arrays refers to the same entry.
    */
   static String[] selectedNames(String[] flags) {
      String[] result = new String[itemCount + 2];
      int idx = 1;
      for (int i = 0; i < flags.length; ++i) {
         if (flags[i].equals("1")) {
            result[idx] = UiStrings.channelNames[i];
            ++idx;
         }
      }
      result[0] = "Сейчас на ТВ";
      return result;
   }

   /**
    * channels is the flag array; its "1" entries choose which ids and names follow the fixed first
    * entry.
    */
   static void drawChannelList(Graphics g, String[] channels) {
      if (needsLayout) {
         itemCount = countEnabled(channels);
         ++itemCount;
         channelIds = selectedIds(channels);
         channelNames = selectedNames(channels);
         // Rows that fit on screen, less four. Height 160 and lineHeight 9 give 150 / 10 - 4 = 11;
         // with 5 items the list is 50 pixels and visibleCount becomes 5.
         visibleCount = (screenHeight - 10) / (lineHeight + 1) - 4;
         labelWidth = charWidth * 12;
         listHeight = itemCount < visibleCount ? itemCount : visibleCount;
         listHeight *= lineHeight + 1;
         listX = screenWidth / 2 - labelWidth / 2;
         listY = screenHeight / 2 - listHeight / 2;
         visibleCount = listHeight / (lineHeight + 1);
         // listX and listY use drawDialog's own centring, so the dialog drawn below with height
         // listHeight has its content area starting exactly at listTop.
         listTop = listY + 10;
      }
      needsLayout = false;
      drawDialog(g, "Каналы", labelWidth, listHeight, null);
      g.setColor(0xFFA5A5);
      // selectedIndex counts from the first visible row; the highlight extends one pixel above and
      // below the text line.
      g.setClip(listX, listTop - 1 + selectedIndex * (lineHeight + 1), labelWidth, lineHeight + 2);
      g.fillRect(listX, listTop - 1 + selectedIndex * (lineHeight + 1), labelWidth, lineHeight + 2);
      // Reduces to absolute index times listHeight over itemCount: index 10 of 20 items in a
      // 110-pixel list puts the thumb at 55.
      int thumbY = (scrollOffset + selectedIndex) * (lineHeight + 1) * listHeight / (itemCount * (lineHeight + 1));
      g.setColor(0xFF);
      g.setClip(listX + labelWidth - 1, listTop - 1, 1, listHeight + 1);
      g.fillRect(listX + labelWidth - 1, listTop - 1 + thumbY, 1, lineHeight + 1);
      for (int i = 0; i < itemCount; ++i) {
         // Only items from scrollOffset to scrollOffset + visibleCount - 1 are drawn, each on the
         // row matching its distance from scrollOffset.
         if (i < visibleCount + scrollOffset && i - scrollOffset >= 0) {
            byte[] label = ResourceDecoder.encode(channelNames[i]);
            int x = screenWidth / 2 - textWidth(label) / 2;
            int y = listTop + (lineHeight + 1) * (i - scrollOffset);
            drawWrapped(g, label, x, y, 0);
         }
      }
      ProgramCanvas.selectedChannel = scrollOffset + selectedIndex;
   }

   /**
    * The content area starts 10 pixels below the centred position, leaving room for the title bar
    * above it; the result is always true.
    */
   static boolean drawDialog(Graphics g, String title, int width, int height, String subtitle) {
      int shadow = 1;
      int x = screenWidth / 2 - width / 2;
      int y = screenHeight / 2 - height / 2 + 10;

      // Shadow
      g.setColor(0x3c);
      g.setClip(x + shadow, y - 10 + shadow, width + shadow, 10 + shadow);
      g.fillRoundRect(x + shadow, y - 10 + shadow, width + shadow, 10 + shadow, 4, 4);
      g.fillRect(x + shadow, y - 5 + shadow, width + shadow, 5 + shadow);

      // Title bar
      g.setColor(0x1885FF);
      g.setClip(x, y - 10, width, 10);
      // The rounded rectangle rounds every corner; the plain rectangle over its lower half squares
      // the bottom corners where the bar meets the content.
      g.fillRoundRect(x, y - 10, width, 10, 4, 4);
      g.fillRect(x, y - 5, width, 5);

      // Content area shadow
      g.setColor(0x3c);
      g.setClip(x + shadow, y + shadow, width + shadow, height + shadow);
      g.fillRect(x + shadow, y + shadow, width + shadow, height + shadow);

      // Content area
      g.setColor(0xB5D3FF);
      g.setClip(x, y, width, height);
      g.fillRect(x, y, width, height);

      byte[] titleBytes = ResourceDecoder.encode(title);
      int titleX = screenWidth / 2 - textWidth(titleBytes) / 2;
      int titleY = y + 2 - 10;
      drawWrapped(g, titleBytes, titleX, titleY, 0);

      if (subtitle != null) {
         byte[] subtitleBytes = ResourceDecoder.encode(subtitle);
         int subX = screenWidth / 2 - textWidth(subtitleBytes) / 2;
         int subY = y + 3;
         drawWrapped(g, subtitleBytes, subX, subY, 0);
      }

      return true;
   }

   static void drawHeader(Graphics g, int currentPage, int lastOnPage, int totalDays, byte[] dateText) {
      g.setClip(0, 0, screenWidth, 14);
      g.drawImage(headerBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

      int dateX = screenWidth / 2 - textWidth(dateText) / 2;
      drawWrapped(g, dateText, dateX, 5, 0);

      // Left arrow
      g.setClip(3, 3, 5, 8);
      // The 5x8 clip shows one slice of the arrow image: the slice at image x 0 on the first page,
      // at x 10 otherwise.
      g.drawImage(arrowLeft, currentPage == 0 ? 3 : -7, 3, 0);

      // Right arrow
      g.setClip(screenWidth - 8, 3, 5, 8);
      // The right clip shows the slice at image x 5 when the last day is on this page, at x 15
      // otherwise.
      int rightArrowX = totalDays - 1 <= lastOnPage ? screenWidth - 13 : screenWidth - 23;
      g.drawImage(arrowLeft, rightArrowX, 3, 0);
   }

   static void drawFooter(Graphics g, byte[] text) {
      g.setClip(0, 14, screenWidth, 12);
      g.setColor(225, 220, 170);
      g.fillRect(0, 14, screenWidth, 12);

      // The memory bar image is shown only on displays with more than 65535 colours.
      if (numColors > 65535) {
         g.drawImage(memoryBar, 0, 14, Graphics.TOP | Graphics.LEFT);
      }

      int footerX = screenWidth / 2 - textWidth(text) / 2;
      drawWrapped(g, text, footerX, 17, 0);
   }

   static int storageTotal() {
      int count = 0;
      DataFetcher fetcher = new DataFetcher("setings");
      count = fetcher.countRecords(true);
      fetcher.close();
      return count;
   }

   /**
    * Sums countRecords(false) over every record store; any exception ends the loop and the total
    * so far is returned.
    */
   static int totalRecordSize() {
      String[] stores = RecordStore.listRecordStores();
      int len = stores.length;
      int total = 0;
      try {
         for (int i = 0; i < len; ++i) {
            DataFetcher fetcher = new DataFetcher(stores[i]);
            total += fetcher.countRecords(false);
            fetcher.close();
         }
      }
      catch (Exception e) {
      }
      return total;
   }

   static void drawRow(Graphics g, byte[] data, int lineIndex, int sepOffset) {
      linesWrapped = 0;
      // Rows start below the header and footer strips, counting both earlier row indexes and
      // wrapped lines held in rowOffset.
      rowY = 27 + (lineHeight + 1) * (lineIndex + rowOffset);
      // A row that would not fit is skipped; the fill runs to the screen bottom, and the next row
      // paints over the part it uses.
      if (screenHeight > rowY + lineHeight + 1) {
         if (lineIndex % 2 == 0) {
            g.setColor(0xFDD7AE);
         }
         else {
            g.setColor(0xFFCA64);
         }
         g.setClip(0, rowY, screenWidth, screenHeight);
         g.fillRect(0, rowY, screenWidth, screenHeight);
         drawWrapped(g, data, 1, rowY, sepOffset);
         rowOffset += linesWrapped;
      }
   }

   /**
    * Each byte is one glyph, moving to a new line at the screen edge; wrapped lines restart at cx
    * 0, which drawGlyph offsets by x. Bytes before sepOffset use fontPlain, the rest fontAlt.
    */
   static void drawWrapped(Graphics g, byte[] data, int x, int y, int sepOffset) {
      int len = data.length;
      int cx = 0;
      int cy = y;
      for (int i = 0; i < len; ++i) {
         if (cx + charWidth > screenWidth - 1) {
            cx = 0;
            cy += lineHeight + 1;
            ++linesWrapped;
         }
         int b = data[i];
         int ch = b >= 0 ? b : b + 256;
         // In row text (x == 1), a space starting a wrapped line moves cx back by its own width,
         // charWidth - 3, so after the advance below it takes no room.
         if (i > 0 && x == 1 && ch == 32 && cx == 0) {
            cx -= charWidth - 3;
         }
         int fontSel;
         if (i < sepOffset) {
            fontSel = 0;
         }
         else {
            fontSel = 1;
         }
         // Codes 32 and below advance without drawing; glyphs are drawn only while the line fits
         // above the bottom edge, and the loop stops once it passes it.
         if (ch > 32 && cy + lineHeight + 1 < screenHeight) {
            drawGlyph(g, ch, cx, x, cy, fontSel);
         }
         if (cy + lineHeight + 1 > screenHeight) {
            break;
         }
         cx += glyphWidth(ch);
      }
   }

   static void drawGlyph(Graphics g, int ch, int x, int baseX, int baseY, int fontId) {
      // The font image holds 16 glyphs per row, starting at code 32
      ch -= 32;
      int col = ch % 16;
      int row = ch / 16;
      g.setClip(x + baseX, baseY, charWidth, lineHeight);
      // The whole sheet is shifted so the wanted glyph lands in the clip: 'A' (65) becomes 33,
      // column 1, row 2, moving the sheet left one charWidth and up two lineHeights.
      g.drawImage(fontId == 1 ? fontAlt : fontPlain, x - col * charWidth + baseX - 1, 0 - row * lineHeight + baseY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Advance widths: narrow punctuation and thin letters take charWidth - 3, three codes charWidth
    * - 2, the listed wide codes the full charWidth, all others charWidth - 1.
    */
   static int glyphWidth(int ch) {
      switch (ch) {
         case 96: //`
         case 33: //!
         case 40: //(
         case 41: //)
         case 58: //:
         case 59: //;
         case 39: //'
         case 46: //.
         case 44: //,
         case 105: //i
         case 108: //l
         case 32: //(space)
         case 91: //[
         case 93: //]
         case 124:
            return charWidth - 3;
         case 210:
         case 242:
         case 227:
            return charWidth - 2;
         case 214:
         case 216:
         case 217:
         case 212:
         case 219:
         case 196:
         case 198:
         case 204:
         case 222:
         case 246:
         case 248:
         case 249:
         case 244:
         case 251:
         case 228:
         case 230:
         case 236:
         case 254:
            return charWidth;
      }
      return charWidth - 1;
   }

   /**
    * Masks each byte to 0..255 as drawWrapped does, so the sum equals the advance of unwrapped
    * text; callers use it to centre labels.
    */
   static int textWidth(byte[] data) {
      int width = 0;
      for (int i = 0; i < data.length; ++i) {
         width += glyphWidth(data[i] & 0xFF);
      }
      return width;
   }

   static int countPipes(String s) {
      char[] chars = s.toCharArray();
      int count = 0;
      for (int i = 0; i < chars.length; ++i) {
         if (chars[i] == '|') {
            ++count;
         }
      }
      return count;
   }

   /**
    * Returns one more part than there are '|' characters, keeping empty ones: "a||b" gives "a",
    * "", "b". A part is set only when a character is visited while it is current, so an empty
    * string or a trailing '|' leaves the last part null.
    */
   static String[] splitPipes(String s) {
      char[] chars = s.toCharArray();
      int idx = 0;
      int count = 0;
      for (int i = 0; i < chars.length; ++i) {
         if (chars[i] == '|') {
            ++count;
         }
      }
      String[] parts = new String[count + 1];
      for (int i = 0; i < chars.length; ++i) {
         if (parts[idx] == null) {
            parts[idx] = "";
         }
         if (chars[i] == '|') {
            ++idx;
         }
         else {
            parts[idx] = parts[idx] + chars[i];
         }
      }
      return parts;
   }

   /**
    * Puts sep between parts, not after the last; joining splitPipes output with '|' restores the
    * input when no part is null.
    */
   static String joinStrings(String[] parts, char sep) {
      String result = "";
      for (int i = 0; parts.length != i; ++i) {
         if (i != 0) {
            result = result + sep;
         }
         result = result + parts[i];
      }
      return result;
   }
}
