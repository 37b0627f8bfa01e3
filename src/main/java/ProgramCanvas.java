import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Телепрограмма с сервера.
 */
public class ProgramCanvas extends Canvas {

//----------------------------------- переменные --------------------------------------//

  private MIDlet midlet;

  private DataFetcher store;
  private int width = getWidth();
  private int height = getHeight();

  static int scrollY = 0;  // позиция прокрутки
  static int dayIndex = 0; // индекс выбранного дня

  private long lastKeyTime; // когда была последняя прокрутка

  private Vector days = new Vector();   // таблица для телепрограмм

  private Vector programs = new Vector();   // таблица текущих телепередач

  private byte[] notFound;                  // текст «не найдено»

  static int lastDay = 0;                  // последний день

  private String[] enabledFlags; // флажки каналов
  private String[] channelIds; // адреса данных каналов
  private String[] channelNames; // названия каналов

  private byte[] data;      //   данные с сервера
  private byte[] unpacked;     // распакованные данные

  static boolean first = true; // первый запуск

  private boolean loading = false; // идет загрузка плейлиста или канала
  private boolean zeroKey = false;
  private boolean keepLoading = true;  // загрузка не прервана

  static boolean nowOnTv = false;  // режим "Сейчас на ТВ"

  static boolean notLoad = true;

  static boolean updateAvailable = false;

  static int selectedChannel = 0;
  private int currentChannel = 0;
  private int itemCount;

  private TimeClock clock;

  boolean err = false;

  boolean scrollToCurrent = true;

  private Thread channelThread;
  private Thread scheduleThread;

  //--------------------------- конструктор ------------------------------------

  public ProgramCanvas(MIDlet midlet) {
    this.midlet = midlet;

    this.clock = new TimeClock();
  }

//--------------------------------------------------------------------------

  public void load(String channel, String[] flags) {

    selectedChannel = Integer.parseInt(channel);

    currentChannel = selectedChannel;


    enabledFlags = flags;

    DrawUtil.itemCount = DrawUtil.countEnabled(flags) + 1;

    DrawUtil.channelIds = DrawUtil.selectedIds(flags);

    notFound = ResourceDecoder.encode("     не найдено");

    days.removeAllElements();
    programs.removeAllElements();

    startChannel();

  }

  public void startChannel() {
    unpackChannel(DrawUtil.channelIds[selectedChannel]);
    keepLoading = true;

    channelThread = new ChannelLoader(this);
    channelThread.start();
  }

  public void startNowOnTv() {

    this.keepLoading = true;

    scheduleThread = new ScheduleLoader(this);
    scheduleThread.start();
  }

  public void copyLists() {
    itemCount = DrawUtil.itemCount;
    channelIds = DrawUtil.channelIds;
    channelNames = DrawUtil.channelNames;
  }


  public void showDay(int day) {

    //------------------ передачи выбранного канала -------------------//

    programs = DrawUtil.splitBytes((byte[]) days.elementAt(day), '|');
  }

  //-------------------- считываем данные з каналом для каталога -------------------//
  public void unpackChannel(String id) {
    data = readStore(id);
    try {
      if (data != null) {
        notLoad = false;
        // On unpack failure the unpacked data is null while notLoad stays false.
        unpacked = lib.compress.zip.inflate.Unpacker.unpack(data);
        data = null;
      } else {
        notLoad = true;
        unpacked = null;
      }
    } catch (IOException e) {
      unpacked = null;
    }
    System.gc();
   }

public byte[] readStore(String name) {

   store = new DataFetcher(name);

   final byte[] record = store.read(1);

    store.close();

    return record;
  }

 public int getMinutes() {
   clock.updateTime(0);
   //проверяем (время)

   return clock.getMinutes();
 }
 public String getTime() {
  clock.updateTime(0);
  return clock.getTime();
}
 public String getTime(int shiftSeconds) {


   clock.updateTime(0 - shiftSeconds);

   return clock.getTime(TimeClock.YEAR, TimeClock.MONTH, TimeClock.DATE, '-');


 }

  public void scrolling() {

  int k = 0;
  while (k < currentChannel) {
    // Moves the list cursor down currentChannel times so the loaded channel is shown selected;
    // when the cursor is at the last visible row, the window shifts instead.
    if (DrawUtil.selectedIndex >= DrawUtil.visibleCount-1) {
      DrawUtil.scrollOffset++;
    }
    else DrawUtil.selectedIndex++;


    k++;
    repaint(DrawUtil.listX, DrawUtil.listY+9, DrawUtil.labelWidth, DrawUtil.listHeight+10);
  }
  }


  public void paint(Graphics g) {

    if (loading) {
      DrawUtil.drawDialog(g, " ", 90, 16, "Обработка...");
      currentChannel = selectedChannel;

    } else if (DrawUtil.listShown) {
        DrawUtil.drawChannelList(g, enabledFlags);
        if (scrollToCurrent) scrolling();
        scrollToCurrent = false;

    } else if (!DrawUtil.listShown && !notLoad && !nowOnTv && !err) drawChannel(g);
     else if (nowOnTv && !notLoad) showTV(g);

        // Shown once: both flags are cleared after drawing.
        if (updateAvailable && ChannelCanvas.updateNotice || err) {
         String msg = err ? "Программа устарела" : "Вышла новая версия";

         DrawUtil.drawDialog(g, "Внимание", 90, 16, msg);

         ChannelCanvas.updateNotice = false;
         err = false;
       }

    if (notLoad) DrawUtil.drawDialog(g, " ", 90, 16, "Не загружено");

       if (zeroKey) DrawUtil.drawDialog(g, "Время", 90, 16, getTime());


    // Copies the shared DrawUtil lists each repaint so a later ScheduleLoader sees them.
    copyLists();
  }

  //----------------------------- категории -------------------------------------//

  void drawChannel(Graphics g) {

    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);

   DrawUtil.rowOffset = 0;

   // первые два элемента - заголовок и текущая передача
   int count = programs.size() - 2;
   int i = scrollY;
   int j = 0;

   while (i < count) {
        DrawUtil.drawRow(g, (byte[]) programs.elementAt(i + 2), j, 5);//  рисуем меню
                 i++;
               j++;

           }

    DrawUtil.drawHeader(g, dayIndex, dayIndex - 1, lastDay, (byte[]) programs.elementAt(1));
     DrawUtil.drawFooter(g, (byte[]) programs.elementAt(0));

     }

  void showTV(Graphics g) {

    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);

    DrawUtil.rowOffset = 0;

    int size = programs.size();
    int i = scrollY;
    int j = 0;

    int sepOffset;

    while (i < size) {

      sepOffset = i % 2 == 0 ? 0 : 5;

     DrawUtil.drawRow(g, (byte[]) programs.elementAt(i), j, sepOffset);

      i++;
      j++;
    }

    byte[] header = ResourceDecoder.encode("Сейчас на ТВ");
    byte[] footer = ResourceDecoder.encode("");

    DrawUtil.drawHeader(g, 0,0,0, header);
     DrawUtil.drawFooter(g, footer);

     }


  protected void keyPressed(int keyCode) {

    if (keyCode == KEY_NUM0) {
      zeroKey = true;
      repaint();
    }

    handleKey(keyCode);
  }

  protected void keyRepeated(int keyCode) {

    // Held keys repeat at most once per 100 ms since the last scroll step.
    if (System.currentTimeMillis() - lastKeyTime > 100) handleKey(keyCode);

  }

  void handleKey(int key) {

  if (!DrawUtil.listShown) {
    if ((key == getKeyCode(UP) || key == KEY_NUM2) && scrollY != 0) {
      lastKeyTime = System.currentTimeMillis();
      scrollY--;
      repaint();
    }


    // Scrolls down only while the last drawn row (posy) plus two rows runs past the screen bottom.
    if ((key == getKeyCode(DOWN) || key == KEY_NUM8) && DrawUtil.rowY +((DrawUtil.lineHeight+1)*2) > height) {
      lastKeyTime = System.currentTimeMillis();
      scrollY++;
      repaint();
    }
  }
    else {
    if ((key == getKeyCode(UP) || key == KEY_NUM2) && selectedChannel > 0) {
      if (DrawUtil.selectedIndex <= 0)   DrawUtil.scrollOffset--;
            else DrawUtil.selectedIndex--;

           repaint(DrawUtil.listX,DrawUtil.listY+9, DrawUtil.labelWidth, DrawUtil.listHeight+10);
         }

    if ((key == getKeyCode(DOWN) ||  key == KEY_NUM8) && selectedChannel+1 < DrawUtil.itemCount) {
      if (DrawUtil.selectedIndex >= DrawUtil.visibleCount-1)  DrawUtil.scrollOffset++;
            else DrawUtil.selectedIndex++;

      repaint(DrawUtil.listX,DrawUtil.listY+9, DrawUtil.labelWidth, DrawUtil.listHeight+10);

        }
    }

    if ((key == getKeyCode(LEFT) || key == KEY_NUM4) && dayIndex != 0) {
      lastKeyTime = System.currentTimeMillis();
      dayIndex--;
      showDay(dayIndex);
      scrollY = 0;

      repaint();
    }

    if ((key == getKeyCode(RIGHT) || key == KEY_NUM6)&& dayIndex < lastDay) {
      lastKeyTime = System.currentTimeMillis();
      dayIndex++;
      showDay(dayIndex);
      scrollY = 0;
      repaint();
    }


    if ((key == KEY_NUM5 || key == getKeyCode(FIRE)) && DrawUtil.countEnabled(enabledFlags) > 0) {

if (!DrawUtil.listShown)  {
  DrawUtil.listShown = true;


  repaint();

        } else {

          // Pressing select on the already loaded channel only closes the list, with no new
          // download.
          if (currentChannel != selectedChannel) {

            loading = true;

            DrawUtil.listShown = false;

            repaint();
            serviceRepaints();

            keepLoading = false;

            try {
              // Waits for the old channel and schedule threads, which see keepLoading false, before
              // a new load starts, so two loaders never fill the lists at once.
              channelThread.join();
              if (scheduleThread != null) scheduleThread.join();
            } catch (InterruptedException ex) {}

            // Entry 0 of the list is the "Now on TV" mode; any other entry loads that channel.
            if (selectedChannel == 0) startNowOnTv();
            else startChannel();

          }
          else {
            loading = false;

            DrawUtil.listShown = false;
            repaint();
  }

}
}

    // '#' leaves the program.
    if (key == KEY_POUND) ( (TVControl) midlet).exitApp();
  }

  protected void keyReleased(int keyCode) {
    if(keyCode == KEY_NUM0) {
      zeroKey = false;
      repaint();
    }
  }

  public void onLoaded() {
    if (first) ((TVControl) midlet).showMain();
    else repaint();

    first = false;
  }

  //------------------- поиск данных за нужную дату -----------------------//

  public byte[] findDay(byte[] bs, String dat, int minutes) {
    byte[] result = null;
    // A channel with no stored listing has no days.
    int count = bs == null ? 0 : DrawUtil.countSeparators(bs, '^');
    for (int i = 0; i < count; i++) {
      if (new String(DrawUtil.readDate(bs, i, '^')).equals(dat)) {
        result = DrawUtil.extractField(bs, i, '^');
        break;
      }
    }
    return result;
  }

  //------------------- передача, идущая в данную минуту -----------------------//

  public byte[] onAir(byte[] bs, int minutes) {
    int prevTime = 0;
    byte[] last = new byte[1];
    byte[] result = this.notFound;
    int[] digits = new int[5];
    // With no day for the date there are no items.
    int count = bs == null ? 0 : DrawUtil.countSeparators(bs, '|');
    // Items 0 to 2 of the channel's day are skipped; each later item begins with "HH:MM" at bytes
    // 0-4, digits read as ASCII minus 48 ('0' is 48). What follows the day's last '|' is no item.
    for (int i = 3; i < count - 1; i++) {
      byte[] item = DrawUtil.extractField(bs, i, '|');
      for (int k = 0; k < 5; k++) {
        digits[k] = item[k] - 48;
      }
      // время начала "ЧЧ:ММ" в минутах
      int time = (digits[0] * 10 + digits[1]) * 60 + digits[3] * 10 + digits[4];
      // Before 6:00 (360 minutes) only an item that also starts before 6:00 and after now ends the
      // search; from 6:00 on, a later start or a drop in start time (past midnight) ends it, and
      // the item before it is returned.
      if (minutes < 360 ? time < 360 && time > minutes : time > minutes || prevTime > time) {
        // If the first checked item already qualifies, "last" is still the one-byte placeholder,
        // not a real item.
        result = last;
        break;
      }
      last = item;
      prevTime = time;
    }
    // If no item qualifies, the "не найдено" text set in load() is returned.
    return result;
  }


//----------------------------- Тред Передачи --------------------------------//

private static class ScheduleLoader extends Thread {

        private final ProgramCanvas canvas;

   public  ScheduleLoader (ProgramCanvas canvas) {
     this.canvas = canvas;
   }


   public void run() {
     ProgramCanvas.dayIndex = 0;
     ProgramCanvas.scrollY = 0;
     ProgramCanvas.lastDay = 0;
     canvas.loading = false;
     ProgramCanvas.nowOnTv = true;

     int minutes = canvas.getMinutes();

     int shiftSeconds = 0;

    // до 6:00 берем данные за предыдущий день
    if (canvas.getMinutes() < 360) shiftSeconds = 21600;

    String dat = canvas.getTime(shiftSeconds);

    //----------------------- список передачь -----------------------------//
    canvas.programs.removeAllElements();

    // Index 0 of the channel lists is skipped; each pass checks keepLoading so a key press that
    // clears it stops the loop between downloads.
    for (int i2 = 1; i2 < canvas.itemCount && canvas.keepLoading; i2++) { // цикл (каналы)

        canvas.unpackChannel(canvas.channelIds[i2]);

      if (!canvas.keepLoading) break;

      notLoad = false;

      byte[] day = canvas.findDay(canvas.unpacked, dat, minutes);

      if (!canvas.keepLoading) break;

      canvas.unpacked = null;

  byte[] item = canvas.onAir(day, minutes);

  if (!canvas.keepLoading) break;

  day = null;

  // Entries go in pairs, channel name then current item, which showTV() relies on for its
  // alternating indent.
  canvas.programs.addElement(ResourceDecoder.encode(canvas.channelNames[i2]));
  canvas.programs.addElement(item);

  canvas.repaint();

}

 }

}

private static class ChannelLoader extends Thread {

        private final ProgramCanvas canvas;

   public  ChannelLoader (ProgramCanvas canvas) {
     this.canvas = canvas;
   }


public void run() {
     boolean refresh = true;
     boolean init = true;
     boolean found = false;
     ProgramCanvas.dayIndex = 0;
      ProgramCanvas.scrollY = 0;

      canvas.loading = false;
      ProgramCanvas.nowOnTv = false;

      int shiftSeconds = 0;

      // до 6:00 берем данные за предыдущий день
      if (canvas.getMinutes() < 360) shiftSeconds = 21600;

      String dat = canvas.getTime(shiftSeconds);


   canvas.days.removeAllElements();

   // With no stored listing there are no days to look at.
   int count = notLoad ? 0 : DrawUtil.countSeparators(canvas.unpacked, '^');

    for (int i = 0; i < count && canvas.keepLoading; i++) { // цикл (канал по дате)

      String dayDate = new String(
        DrawUtil.readDate(canvas.unpacked, i, '^'));

       // Once the current date's block is found, every later block is kept too, so day index 0
       // is today.
       if (canvas.keepLoading && (found || dayDate.equals(dat))) { // все начиная с текущей даты
          found = true;
          canvas.days.addElement(DrawUtil.extractField(canvas.unpacked, i, '^'));

          lastDay = canvas.days.size() -1;

    // Only the first blocks trigger a redraw: refresh turns off once i is over 1, and only the
    // first kept block fills the view.
    if (refresh) {
      if (i > 1) refresh = false;

      if (init) canvas.showDay(0);

      init = false;

      canvas.onLoaded();
    }

        }}

   // An empty list means the date was not found, so the "out of date" notice is shown instead.
   if (canvas.days.size() < 1) {
     canvas.err = true;
     canvas.onLoaded();
   }
  }}

}
