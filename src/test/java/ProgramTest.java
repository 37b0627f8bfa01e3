/*
 * Checks the programme screen on listings loaded from a ListingServer on port 18090 that reports
 * 0.3 as newest. That is above the app's 0.2, so each listing it sends carries the new-version
 * mark. A new server is started before each test and stopped after it, which frees the port for
 * the next one and for the test that starts its own. Screen content is read through the "programs"
 * vector, whose entries are byte rows in the app's one-byte codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The programme screen, its notices, the channel list and "Сейчас на ТВ", on loaded listings. */
public class ProgramTest {

    HttpServer server;
    long offsetMillis;

    @Before
    public void loadedPhone() throws Exception {
        server = ListingServer.start(18090, new File("stubs/listings"), "0.3");
        Phone.wipe();
        Phone.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sets the GMT offset on the Time form so that the app's clock now reads 01:30. */
    void setClockTo0130() throws Exception {
        long now = System.currentTimeMillis() / 60000 % 1440;
        // now is minutes past midnight UTC, and offset is the shift from now to 01:30 (90 min),
        // kept within -720..719. For now = 600: (90 - 600 + 2160) % 1440 - 720 = -510, and 600 -
        // 510 = 90.
        long offset = (90 - now + 1440 + 720) % 1440 - 720;
        // offsetMillis lets date() work out the app's date from the same shift.
        offsetMillis = offset * 60000;
        Phone.command("Время");
        Phone.waitFor("Время");
        TextField field = (TextField) ((Form) Phone.screen()).get(0);
        // The offset is written as a sign, then hours and minutes as four digits: -510 gives
        // -0830, and 90 gives +0130.
        field.setString((offset < 0 ? "-" : "+") + String.format("%02d%02d", Math.abs(offset) / 60, Math.abs(offset) % 60));
        ((ItemStateListener) Phone.app).itemStateChanged(field);
        Phone.command("Назад");
        Phone.waitFor("Настройки");
    }

    /** The app's date, days after the one that its listings show at 01:30 (the day before). */
    String date(int days) {
        long day = 86400000L;
        // days = 0 gives the app's current date minus one day, and days = 1 gives the app's
        // current date.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offsetMillis - day + days * day));
    }

    static String shown(int index) throws Exception {
        // Decodes entry index of the current screen's programs vector as windows-1251.
        return RulesTest.text((byte[]) ((Vector) Phone.get(Phone.screen(), "programs")).elementAt(index));
    }


    static void waitForShown(int index, String text) {
        // The size is checked first because an exception in the condition ends waitUntil at once
        // instead of waiting.
        Phone.waitUntil(() -> ((Vector) Phone.get(Phone.screen(), "programs")).size() > index && shown(index).equals(text), text);
    }

    /** Ticks more channels in the settings and saves them, loading none. */
    static void tickAndSave(int[] channels) throws Exception {
        Phone.command("Настройки");
        Phone.waitFor("Настройки");
        for (int i = 0; i < channels.length; i++) {
            ((ChoiceGroup) ((Form) Phone.screen()).get(0)).setSelectedIndex(channels[i], true);
        }
        Phone.command("Сохранить");
        Phone.waitFor("ProgramCanvas");
    }

    @Test
    public void programmeScreenShowsTheDayTurnsDaysAndScrolls() throws Exception {
        setClockTo0130();
        LoadTest.tickAndLoad(new int[] {0, 1});
        // Rows 0 to 2 are the date, the channel name and the listing's header.
        waitForShown(1, "Первый канал");
        assertEquals(date(0), shown(0));
        assertEquals("Программа передач", shown(2));
        // Keys 6 and 4 move one day forward and back; keys 8 and 2 scroll the text by one step.
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(date(1), shown(0));
        Phone.key(Canvas.KEY_NUM4);
        assertEquals(date(0), shown(0));
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, Phone.get("ProgramCanvas", "scrollY"));
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(0, Phone.get("ProgramCanvas", "scrollY"));
        // Key 0 is pressed but not yet released, so settle is used instead of key(), and zeroKey
        // is read while the key is held.
        Phone.display().keyPressed(Canvas.KEY_NUM0);
        Phone.settle();
        assertEquals(true, Phone.get(Phone.screen(), "zeroKey"));
        Phone.display().keyReleased(Canvas.KEY_NUM0);
    }

    @Test
    public void noticesForANewVersionAndAChannelNotLoaded() throws Exception {
        LoadTest.tickAndLoad(new int[] {0, 1});
        // The 0.3 server marks the app's version as old: updateNotice going false is waited for,
        // and updateAvailable is set on the programme screen.
        Phone.waitUntil(() -> !(Boolean) Phone.get("ChannelCanvas", "updateNotice"), "the new version notice");
        assertEquals(true, Phone.get("ProgramCanvas", "updateAvailable"));

        // Channel 2 is ticked and saved but not loaded.
        tickAndSave(new int[] {2});
        // 5 opens the channel list, and two downs from entry 1 reach entry 3, channel 2. Picking
        // it sets notLoad, as that channel has no listing.
        Phone.key(Canvas.KEY_NUM5);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(3, Phone.get("ProgramCanvas", "selectedChannel"));
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitUntil(() -> (Boolean) Phone.get("ProgramCanvas", "notLoad"), "Не загружено");
    }

    @Test
    public void noticesWhenNothingIsLoadedOrTheListingIsOld() throws Exception {
        // With the server stopped, the load fails and the programme screen shows notLoad.
        server.stop(0);
        LoadTest.tickAndLoad(new int[] {0});
        assertEquals(true, Phone.get("ProgramCanvas", "notLoad"));

        // A folder with a single listing for perviy holding one day dated 2001-01-01, served with
        // 0.2 as newest, so no new-version mark comes back.
        File old = Files.createTempDirectory("listings").toFile();
        Files.write(new File(old, "perviy").toPath(), "2001-01-01|Первый канал|Программа передач|06:00 Новости".getBytes("UTF-8"));
        server = ListingServer.start(18090, old, "0.2");
        Phone.command("Загрузить");
        Phone.waitUntil(() -> !(Boolean) Phone.get("ProgramCanvas", "notLoad"), "the old listing");
        Phone.waitFor("ProgramCanvas");
        // The listing loads, but with its only day in 2001 days stays empty. The wait for err to
        // go false is named after the notice Программа устарела.
        assertEquals(0, ((Vector) Phone.get(Phone.screen(), "days")).size());
        Phone.waitUntil(() -> !(Boolean) Phone.get(Phone.screen(), "err"), "Программа устарела");
    }

    @Test
    public void channelListLoadsAnotherChannelOrCloses() throws Exception {
        LoadTest.tickAndLoad(new int[] {0, 1, 2});
        waitForShown(1, "Первый канал");
        // 5 shows the channel list at entry 1; then 8 and 5 pick entry 2, load Россия 1 and hide
        // the list.
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(true, Phone.get("DrawUtil", "listShown"));
        assertEquals(1, Phone.get("ProgramCanvas", "selectedChannel"));
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        waitForShown(1, "Россия 1");
        assertEquals(false, Phone.get("DrawUtil", "listShown"));

        // Opening the list and picking the channel already shown hides the list without a new
        // load, so channelThread keeps the same object.
        Object loader = Phone.get(Phone.screen(), "channelThread");
        Phone.key(Canvas.KEY_NUM5);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(false, Phone.get("DrawUtil", "listShown"));
        assertSame(loader, Phone.get(Phone.screen(), "channelThread"));
    }

    @Test
    public void nowOnTvShowsEachChannelsProgrammeOnAirAfterMidnight() throws Exception {
        setClockTo0130();
        // Only Россия 1 is loaded; channels 0 and 3 are ticked and saved afterwards without
        // loading.
        LoadTest.tickAndLoad(new int[] {1});
        waitForShown(1, "Россия 1");
        tickAndSave(new int[] {0, 3});
        // Keys 5, 2, 5 open the list, move up one entry and pick it, which lists each ticked
        // channel with its row on air.
        Phone.key(Canvas.KEY_NUM5);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM5);
        // Первый канал and Культура are ticked but not loaded.
        waitForShown(5, "     не найдено");
        // At 01:30 Россия 1 shows 01:00 Кино, a row after midnight. The channels that were not
        // loaded get the not-found row, and Культура's is at index 5.
        String[] expected = {"Первый канал", "     не найдено", "Россия 1", "01:00 Кино", "Культура"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], shown(i));
        }
    }

    @Test
    public void onAirAndTodayAreFoundInTheListing() throws Exception {
        LoadTest.tickAndLoad(new int[] {0});
        Object screen = Phone.screen();
        byte[] day = "|2026-12-12|H|F|06:00 A|12:00 B|23:00 C|00:30 D|02:00 E|".getBytes();
        // onAir takes minutes past midnight. 780 (13:00) gives the 12:00 row, 1435 (23:55) the
        // 23:00 row, and 60 the 00:30 row listed after 23:00. 300 (05:00), which falls after 02:00
        // E and before 06:00 A, gives the not-found text.
        assertEquals("12:00 B", RulesTest.text((byte[]) Phone.call(screen, "onAir", day, 13 * 60)));
        assertEquals("23:00 C", RulesTest.text((byte[]) Phone.call(screen, "onAir", day, 23 * 60 + 55)));
        assertEquals("00:30 D", RulesTest.text((byte[]) Phone.call(screen, "onAir", day, 60)));
        assertEquals("     не найдено", RulesTest.text((byte[]) Phone.call(screen, "onAir", day, 5 * 60)));

        byte[] data = ("^|2026-12-11|H|F|06:00 A|^" + new String(day) + "~").getBytes();
        // findDay from offset 0 returns the matching day from its first '|' to the end of data,
        // new-version mark included, or null when no day has that date.
        assertEquals(new String(day) + "~", RulesTest.text((byte[]) Phone.call(screen, "findDay", data, "2026-12-12", 0)));
        assertNull(Phone.call(screen, "findDay", data, "2026-12-13", 0));
    }
}
