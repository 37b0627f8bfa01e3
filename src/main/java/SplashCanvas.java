/*
 * Shows a loading bar while a background thread prepares shared drawing resources and sets up the
 * midlet. start stores the screen size and colour count in DrawUtil and creates the loader thread,
 * which the caller must start. run loads the images, builds the header background and optional
 * memory bar, then calls the midlet's setup steps. After each of its seven steps run calls
 * complete, which advances the bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {

  private MIDlet midlet;
  public Thread loaderThread;

  private int step = 0;
  private final int stepCount = 7; //кол-во шагов

  private int width = getWidth();
  private int height = getHeight();
  private long totalMemory;

   public SplashCanvas(MIDlet midlet) {

	  totalMemory = Runtime.getRuntime().totalMemory();
		this.midlet = midlet;
	}

  /**
   * Only creates the thread at priority 7; loaderThread.start() must be called separately.
   */
  public void start(int numColors) {

    DrawUtil.screenWidth = width;
    DrawUtil.screenHeight = height;

    DrawUtil.numColors = numColors;

    loaderThread = new Thread(this);
    loaderThread.setPriority(7);
  }

  /**
   * serviceRepaints forces the bar to draw before the loader moves on to its next step.
   */
  public synchronized void complete() {
    step++;

    repaint();
    serviceRepaints();
    System.gc();
  }

  protected void paint(Graphics g) {
    DrawUtil.drawProgressBar(g, 0, height-13, width-1, height-1, stepCount, step, false, null);
  }

  /**
   * Colour is kept in fixed point scaled by 10000 and stepped once per column. For red 0xFF to
   * 0xB3 over 54 columns, dr is -760000/54 = -14074. Columns x1 to x2-1 are drawn.
   */
  static void fillGradientRect(Graphics g, int x1, int y1, int x2, int y2,
                               int r1, int g1, int b1, int r2, int g2, int b2) {
    int scale = 10000;
    int rw = x2 - x1;

    int r = r1 * scale, gr = g1 * scale, b = b1 * scale;
    int dr = (r2 - r1) * scale / rw, dg = (g2 - g1) * scale / rw, db = (b2 - b1) * scale /
        rw;
    for (int i = 0; i < rw; i++) {
      g.setColor(r / scale, gr / scale, b / scale);
      g.drawLine(x1 + i, y1, x1 + i, y2);
      r += dr;
      gr += dg;
      b += db;
    }
  }

  public void run() {
    try {
   // The large splash image is loaded only when total memory is above 262143 bytes.
   if (totalMemory > 262143) DrawUtil.backgroundImage = Image.createImage("/res/splash.png");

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


     DrawUtil.headerBackground = Image.createImage(width, 14);

      // The 14-pixel header is painted once into this offscreen image and reused by every canvas.
      Graphics g = DrawUtil.headerBackground.getGraphics();

        // Light top and left edges plus dark bottom and right edges give the header a raised
        // border.
        g.setColor(0xFFEFBD);
        g.drawLine(0, 0, width, 0);
        g.drawLine(0, 0, 0, 13);
        g.setColor(0x846B00);
        g.drawLine(1, 13, width, 13);
        g.drawLine(width-1, 1, width-1, 13);

        // The right 55 pixels get a gradient, and the fill below covers the plain part to its
        // left.
        fillGradientRect(g, width-55, 1, width-1, 12, 0xFF, 0xCC, 0, 0xB3,0x8F,0x03);

      g.setColor(0xFFCC00);
      g.fillRect(1, 1, width-54, 12);
      // The memory bar image needs more than 65535 colours and over 256 KB total memory.
      if (DrawUtil.numColors > 65535 && totalMemory > 262143) {

    DrawUtil.memoryBar = Image.createImage(width/2, 12);

        Graphics barGraphics = DrawUtil.memoryBar.getGraphics();

        fillGradientRect(barGraphics, 0, 0, width/2, 12, 0xFC, 0xAF, 0x5A, 0xE1,0xDC,0xAA);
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
