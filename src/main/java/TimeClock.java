import java.util.Calendar;
import java.util.Date;

/**
 * Временные функции.
 */
public class TimeClock {

  private Calendar calendar = Calendar.getInstance();

  private Date TIME = new Date();

  private String[] temp = new String[5];

  public final static int YEAR = 0, MONTH = 1, DATE = 2;

  private long time;

  static long timeDiff;

  public void updatetime(long samol) {
      // timeDiff and samol are in seconds and added on top of the device clock in milliseconds.
      time = System.currentTimeMillis() + (timeDiff + samol) * 1000;
      TIME.setTime(time);

      calendar.setTime(TIME);
  }

/**
 * q1..q3 choose parts by YEAR, MONTH, DATE; month is 1-based and month and day are zero-padded,
 * e.g. 2024-03-07.
 */
public String getTime(int q1, int q2, int q3, char separator) {

      temp[0] = String.valueOf(calendar.get(Calendar.YEAR));
      temp[1] = String.valueOf(calendar.get(Calendar.MONTH) + 1);
      temp[2] = String.valueOf(calendar.get(Calendar.DATE));

      if (temp[1].length() < 2) {
        temp[1] = "0" + temp[1];
      }
      if (temp[2].length() < 2) {
        temp[2] = "0" + temp[2];
      }

      // дата по частям

      return temp[q1] + separator + temp[q2] + separator + temp[q3];
    }

  public int getYear() {
    return calendar.get(Calendar.YEAR);
  }

    public int getMonth() {
         return calendar.get(Calendar.MONTH);
    }

  public int getDay() {
    return calendar.get(Calendar.DATE);
  }


    public String getTime() {
      String hours = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
      String minutes = String.valueOf(calendar.get(Calendar.MINUTE));

      if (hours.length() < 2) {
        hours = "0" + hours;
      }
      if (minutes.length() < 2) {
        minutes = "0" + minutes;
      }
      return hours + ":" + minutes;
    }

 public int getMin() {
   // Minutes since midnight of the epoch day, in UTC, not local Calendar time; 3,723,000 ms gives
   // 62.
   return (int)(((time/1000) % (24*3600))/60);
 }


  public TimeClock() {
  }
}
