import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

  private MIDlet midlet;
  public Thread loadRun;

  private int cnt = 0;
  private final int cIt = 7; //кол-во итимов

  private int width1 = getWidth();
  private int height1 = getHeight();
  private long freemem;

   public SplashCanvas(MIDlet midlet) {

	  // totalMemory at startup decides whether the splash image and memory bar are loaded.
	  freemem = Runtime.getRuntime().totalMemory();
		this.midlet = midlet;
	}

  public void start(int ml) {

    DrawUtil.screenWidth = width1;
    DrawUtil.screenHeight = height1;

    DrawUtil.numColors = ml;

    loadRun = new Thread(this);
    loadRun.setPriority(7);
  }

  /**
   * Each loading step bumps the counter out of the 7 drawn by the progress bar and paints it at
   * once.
   */
  public synchronized void complete() {
    cnt++;

    repaint();
    serviceRepaints();
    System.gc();
  }

  protected void paint(Graphics g) {
    DrawUtil.drawProgressBar(g, 0, height1-13, width1-1, height1-1, cIt, cnt, false, null);
  }

  static void fillGradientRect(Graphics g, int x1, int y1, int x2, int y2,
                               int r1, int g1, int b1, int r2, int g2, int b2) {
    // Colour is kept scaled by 10000 so per-column steps smaller than 1 add up; rw must not be
    // zero.
    int under = 10000;
    int rw = x2 - x1;

    int r = r1 * under, gr = g1 * under, b = b1 * under;
    int dr = (r2 - r1) * under / rw, dg = (g2 - g1) * under / rw, db = (b2 - b1) * under /
        rw;
    for (int i = 0; i < rw; i++) {
      g.setColor(r / under, gr / under, b / under);
      g.drawLine(x1 + i, y1, x1 + i, y2);
      r += dr;
      gr += dg;
      b += db;
    }
  }

  public void run() {
    try {
   // The splash background is loaded only with more than 256 KB total memory.
   if (freemem > 262143) DrawUtil.backgroundImage = Image.createImage("/res/splash.png");

      complete();

      DrawUtil.arrowLeft = Image.createImage("/res/arrow.png");

      complete();

      DrawUtil.fontPlain = Image.createImage("/res/font0.png");
      DrawUtil.fontAlt = Image.createImage("/res/font1.png");

      // 16 символов в строке, 14 строк в картинке шрифта
      DrawUtil.charWidth = DrawUtil.fontPlain.getWidth() / 16;
      DrawUtil.lineHeight = DrawUtil.fontPlain.getHeight() / 14;

      complete();

      //                                              background


     DrawUtil.headerBackground = Image.createImage(width1, 14);

      Graphics g = DrawUtil.headerBackground.getGraphics();

        g.setColor(0xFFEFBD);
        g.drawLine(0, 0, width1, 0);
        g.drawLine(0, 0, 0, 13);
        g.setColor(0x846B00);
        g.drawLine(1, 13, width1, 13);
        g.drawLine(width1-1, 1, width1-1, 13);

        fillGradientRect(g, width1-55, 1, width1-1, 12, 0xFF, 0xCC, 0, 0xB3,0x8F,0x03);

      g.setColor(0xFFCC00);
      g.fillRect(1, 1, width1-54, 12);
      // The memory bar image needs more than 65535 colours and over 256 KB total memory.
      if (DrawUtil.numColors > 65535 && freemem > 262143) {

    DrawUtil.memoryBar = Image.createImage(width1/2, 12);

        Graphics k = DrawUtil.memoryBar.getGraphics();

        fillGradientRect(k, 0, 0, width1/2, 12, 0xFC, 0xAF, 0x5A, 0xE1,0xDC,0xAA);
    }

      complete();

      ((TVControl)midlet).initCommands();

      complete();

      ((TVControl)midlet).loadSettings();

      complete();

      ((TVControl)midlet).populateForms();

      complete();
   }catch(Exception e){System.out.println("ебом!");}
  }
}
