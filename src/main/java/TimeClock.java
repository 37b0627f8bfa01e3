import java.util.Calendar;
import java.util.Date;

/**
 * Временные функции.
 */
public class TimeClock {

  private Calendar calendar = Calendar.getInstance();

  private Date date = new Date();

  private String[] parts = new String[5];

  public final static int YEAR = 0, MONTH = 1, DATE = 2;

  private long time;

  static long timeDiff;

  public void updateTime(long seconds) {
      // timeDiff and seconds are both seconds and added on top of the device clock in milliseconds.
      time = System.currentTimeMillis() + (timeDiff + seconds) * 1000;
      date.setTime(time);

      calendar.setTime(date);
  }

/**
 * first, second and third choose parts by YEAR, MONTH, DATE; month is 1-based and month and day
 * are zero-padded, e.g. 2024-03-07.
 */
public String getTime(int first, int second, int third, char separator) {

      parts[0] = String.valueOf(calendar.get(Calendar.YEAR));
      parts[1] = String.valueOf(calendar.get(Calendar.MONTH) + 1);
      parts[2] = String.valueOf(calendar.get(Calendar.DATE));

      if (parts[1].length() < 2) {
        parts[1] = "0" + parts[1];
      }
      if (parts[2].length() < 2) {
        parts[2] = "0" + parts[2];
      }

      // дата по частям

      return parts[first] + separator + parts[second] + separator + parts[third];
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

 public int getMinutes() {
   // Minutes since midnight of the epoch day, in UTC, not local Calendar time; 3,723,000 ms gives
   // 62.
   return (int)(((time/1000) % (24*3600))/60);
 }


  public TimeClock() {
  }
}
