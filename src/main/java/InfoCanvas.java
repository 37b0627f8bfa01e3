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
  private int w = getWidth();
  private int h = getHeight();

  private Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int h2 = f.getHeight();

  static Image icon;

  private boolean scroll, firstPaint = true, err = false, pop = false;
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
  private String string = "";
  private int scrollY = 0;
  private String title;
  private String appName = "TV Control";

  private String[] Data = {"Версия: ", "Авторы:",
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

  public void sms(String message, boolean isError) {
    pop = true;
    scrollY = 0;
    string = message;
    // A null message turns on the info page; a real message leaves scroll false and only drawEmpty
    // runs.
    scroll = string == null;
    err = isError;

    title = !scroll && err ? "Ошибка!" : "Информация";
  }



  void drawInfo(Graphics g) {
    g.setClip(0, 14, w, h);

    g.setColor(255);
    g.setFont(f);

    // Only the first statement depends on the if; firstPaint is always cleared, so the version is
    // appended on the first draw only.
    if (firstPaint) Data[0] += ver;  firstPaint = false;
    if (pop) {


    // Storage, memory and download figures are refreshed only when sms() was called since the last
    // draw.
    int a = DrawUtil.totalRecordSize();
    int q = DrawUtil.storageTotal();

    Data[11] = a > 1024 ? String.valueOf (a/1024) + "Kbyte" : String.valueOf (a) + "byte";
    Data[13] = q > 1024 ? String.valueOf (q/1024) + "Kbyte" : String.valueOf (q) + "byte";

    Data[17] = String.valueOf (runtime.freeMemory()/1024) + "Kbyte";

 Data[19] = ChannelCanvas.totalBytes > 1024 ? String.valueOf ( ChannelCanvas.totalBytes /1024) + "Kbyte" : String.valueOf ( ChannelCanvas.totalBytes ) + "byte";
 Data[21] = ChannelCanvas.savedCount + ChannelCanvas.totalBytes > 1024 ? String.valueOf ( (ChannelCanvas.totalBytes + ChannelCanvas.savedCount) /1024) + "Kbyte" : String.valueOf ( ChannelCanvas.totalBytes + ChannelCanvas.savedCount ) + "byte";
 //общиее данные хранки

    }
    pop = false;

     int a1 = h - h2 * Data.length;

     // Text is centred vertically when it fits, else starts 24 px from the top under the 14 px
     // title bar.
     int sh = (a1-8-8) < 0 ? 8 + 16 : 8 + 16 + (a1-8-8)/2;

     for (int i = 0; i < Data.length; i++)
      g.drawString(Data[i], w / 2, sh + h2 * (i-scrollY),  Graphics.BASELINE | Graphics.HCENTER); //выводим текст


    g.setClip(0, 0, w, 14);
    g.drawImage(DrawUtil.headerBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

    byte[] selected = ResourceDecoder.decode(appName);

    DrawUtil.drawWrapped(g, selected, w/2 - DrawUtil.textWidth(selected)/2, 4, 0);

    g.setClip(3, 1, 16, 12);
    g.drawImage(icon, 3, -1, Graphics.LEFT | Graphics.TOP);

  }

  void drawEmpty(Graphics g) {
  }

  //------------------------------------------------------------------
  protected void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);

    if (scroll)
      drawInfo(g);
    else
      drawEmpty(g);
  }

  protected void keyRepeated(int keyCode) {
    if (System.currentTimeMillis() - lastKeyTime > 100) keyforalel(keyCode);
  }

  protected void keyPressed(int keyCode) {
    keyforalel(keyCode);
  }

  void keyforalel(int keyCode) {
    if (scroll) scroll(keyCode);
      else {
        // Any nonzero key closes a message page.
        if (keyCode != 0) ((TVControl)midlet).onBack();
      }
  }

  void scroll(int keyCode) {

    if (keyCode == getKeyCode(UP)) {
      if (scrollY != 0) {
        lastKeyTime = System.currentTimeMillis();
        scrollY--;
        repaint(0, 14, w, h);
      }
      }

    if (keyCode == getKeyCode(DOWN)) {
      // Downward scroll is capped at h2+6 lines and only allowed if 22 lines do not fit on screen.
      if (scrollY < h2+6) {
        if (h < (h2*22)) {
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
