/*
 * Shows an information page with the version, contact lines and live storage, memory and download
 * figures, or a blank screen when given a real message. setMessage decides which: a null message
 * turns on the info page and flags a refresh, so the next drawInfo recomputes the figures once.
 * paint clears to white and delegates to drawInfo or drawEmpty. drawInfo draws the body below a
 * 14-pixel header strip, then the header background, centred app name and icon. Key presses scroll
 * the info page or, on the blank screen, return through the midlet's onBack.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/* 
 * Information Canvas. Версия и авторы.
 */
public class InfoCanvas extends Canvas {

  private MIDlet midlet;
  /**
   * Screen size is read once when the canvas is built and is not updated later.
   */
  private int w = getWidth();
  private int h = getHeight();

  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int lineHeight = font.getHeight();

  static Image icon;

  private boolean showsInfo, firstPaint = true, err = false, refresh = false;
  private Runtime runtime = Runtime.getRuntime();

  private long lastKeyTime;
  static String ver = "0.2";

  public InfoCanvas(MIDlet midlet) {
    this.midlet = midlet;
    try {
      icon = Image.createImage("/res/icon.png");
    } catch (Exception e) {
    }
  }

  //------------------------------------------------------------------
  private String message = "";
  private int scrollY = 0;
  private String title;
  private String appName = "TV Control";

  private String[] lines = {"Версия: ", "Авторы:",
      "(C) Alpha Dev", "alpha.example", "(C) Beta Dev", "beta.example",
      "Инструкция:", "tv.beta.example", "E-Mail:",
      "tv@beta.example",
      "Занято в хранилище", "",
      "Всего в хранилище", "",
      "Всего памяти:",
      String.valueOf(runtime.totalMemory() / 1024) + "Kbyte",
      "Свободно:", "",
      "Скачано за сессию:", "",
      "Скачано всего:", ""};

  public void setMessage(String message, boolean isError) {
    refresh = true;
    scrollY = 0;
    this.message = message;
    // A null message turns on the info page; a real message leaves showsInfo false and only
    // drawEmpty runs.
    showsInfo = this.message == null;
    err = isError;

    title = !showsInfo && err ? "Ошибка!" : "Информация";
  }



  void drawInfo(Graphics g) {
    g.setClip(0, 14, w, h);

    g.setColor(255);
    g.setFont(font);

    // The version goes onto the first line only on the first call, so later paints do not repeat
    // it.
    if (firstPaint) lines[0] += ver;  firstPaint = false;
    if (refresh) {


    // Storage, memory and download figures are refreshed only when setMessage() was called since
    // the last draw.
    int used = DrawUtil.totalRecordSize();
    int total = DrawUtil.storageTotal();

    // Sizes over 1024 are shown in whole kilobytes, so 3000 gives "2Kbyte" and exactly 1024 gives
    // "1024byte".
    lines[11] = used > 1024 ? String.valueOf (used/1024) + "Kbyte" : String.valueOf (used) + "byte";
    lines[13] = total > 1024 ? String.valueOf (total/1024) + "Kbyte" : String.valueOf (total) + "byte";

    lines[17] = String.valueOf (runtime.freeMemory()/1024) + "Kbyte";

 lines[19] = ChannelCanvas.totalBytes > 1024 ? String.valueOf ( ChannelCanvas.totalBytes /1024) + "Kbyte" : String.valueOf ( ChannelCanvas.totalBytes ) + "byte";
 // The all-time figure adds savedCount to this session's totalBytes, so 800 plus 600 gives 1400
 // and shows "1Kbyte".
 lines[21] = ChannelCanvas.savedCount + ChannelCanvas.totalBytes > 1024 ? String.valueOf ( (ChannelCanvas.totalBytes + ChannelCanvas.savedCount) /1024) + "Kbyte" : String.valueOf ( ChannelCanvas.totalBytes + ChannelCanvas.savedCount ) + "byte";
 //общиее данные хранки

    }
    refresh = false;

     // spare is the height left after all 22 lines. With h 320 and lineHeight 12 it is 56.
     int spare = h - lineHeight * lines.length;

     // top centres the block below a 24-pixel margin. With spare 56 it is 24 + (56-16)/2 = 44.
     // When spare is under 16, top stays at 24.
     int top = (spare-8-8) < 0 ? 8 + 16 : 8 + 16 + (spare-8-8)/2;

     // Each line is placed scrollY rows higher. Because of the clip set above, rows that scroll
     // above y 14 are cut off instead of covering the header.
     for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], w / 2, top + lineHeight * (i-scrollY),  Graphics.BASELINE | Graphics.HCENTER); //выводим текст


    // The header is drawn after the body and has its own clip, so the scrolled text never paints
    // over it.
    g.setClip(0, 0, w, 14);
    g.drawImage(DrawUtil.headerBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

    byte[] name = ResourceDecoder.encode(appName);

    DrawUtil.drawWrapped(g, name, w/2 - DrawUtil.textWidth(name)/2, 4, 0);

    // The icon is drawn one pixel high and clipped to 16x12 at (3,1), so only that part appears.
    g.setClip(3, 1, 16, 12);
    g.drawImage(icon, 3, -1, Graphics.LEFT | Graphics.TOP);

  }

  void drawEmpty(Graphics g) {
  }

  //------------------------------------------------------------------
  protected void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);

    if (showsInfo)
      drawInfo(g);
    else
      drawEmpty(g);
  }

  protected void keyRepeated(int keyCode) {
    // A held key steps again only once 100 ms have passed since the last scroll, which sets
    // lastKeyTime.
    if (System.currentTimeMillis() - lastKeyTime > 100) handleKey(keyCode);
  }

  protected void keyPressed(int keyCode) {
    handleKey(keyCode);
  }

  void handleKey(int keyCode) {
    if (showsInfo) scroll(keyCode);
      else {
        if (keyCode != 0) ((TVControl)midlet).onBack();
      }
  }

  void scroll(int keyCode) {

    // UP stops at scrollY 0 and repaints only the body area below the header.
    if (keyCode == getKeyCode(UP)) {
      if (scrollY != 0) {
        lastKeyTime = System.currentTimeMillis();
        scrollY--;
        repaint(0, 14, w, h);
      }
      }

    if (keyCode == getKeyCode(DOWN)) {
      // Downward scroll is capped at lineHeight+6 lines and only allowed if 22 lines do not fit on
      // screen.
      if (scrollY < lineHeight+6) {
        // With lineHeight 12 the cap is 18 steps, and scrolling is only possible when h is under
        // 264.
        if (h < (lineHeight*22)) {
          lastKeyTime = System.currentTimeMillis();
          scrollY++;

          repaint(0, 14, w, h);
        }
      }
    }

    // -12 or '#' goes back.
    if (keyCode == -12 || keyCode == KEY_POUND) {
      ( (TVControl) midlet).onBack();
    }
  }

}
