/*
 * Drives the app in the emulator through Phone and checks its screens and the three records of the
 * "setings" store: record 1 holds five values with the GMT offset third, record 2 one flag per
 * channel in list order, and record 3 one date per channel. Each test begins with no record
 * stores, and a second start within a test finds what the first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, Settings, Time, About and Exit, each run as a user runs it. */
public class AppTest {

    @Before
    public void newPhone() {
        Phone.wipe();
    }

    @Test
    public void firstStartShowsSettingsWithTheChannels() throws Exception {
        Phone.start();
        Form settings = (Form) Phone.screen();
        assertEquals("Настройки", settings.getTitle());
        // Item 0 of the Settings form is the channel list, and record 2's flags and record 3's
        // dates follow its order.
        ChoiceGroup channels = (ChoiceGroup) settings.get(0);
        assertEquals(4, channels.size());
        assertEquals("Первый канал", channels.getString(0));
        assertEquals("Культура", channels.getString(3));
    }

    @Test
    public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
        Phone.start();
        Form settings = (Form) Phone.screen();
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        Phone.command("Сохранить");
        Phone.waitFor("ProgramCanvas");
        assertEquals("100|1|+0000|1|0", Phone.record("setings", 1));
        // Ticking choice 2 gives 0|0|1|0 in record 2, and the dates stay 0000-00-00 while nothing
        // has been loaded.
        assertEquals("0|0|1|0", Phone.record("setings", 2));
        assertEquals("0000-00-00|0000-00-00|0000-00-00|0000-00-00", Phone.record("setings", 3));

        // There is no wipe here, so this start reads the records that were saved above.
        Phone.start();
        settings = (Form) Phone.screen();
        assertTrue(((ChoiceGroup) settings.get(0)).isSelected(2));
        assertTrue(((ChoiceGroup) settings.get(1)).isSelected(0));
    }

    @Test
    public void timeFormShowsTheTimeAtTheOffsetOrNotGmt() throws Exception {
        Phone.start();
        Phone.command("Время");
        Phone.waitFor("Время");
        Form time = (Form) Phone.screen();
        TextField offset = (TextField) time.get(0);
        String[] entries = {"12", "+9960", "-0530"};
        // 19800000 ms is the 5 h 30 min of the accepted -0530. The expected time is taken both
        // before and after the edits, so a minute that turns between them still matches.
        long before = System.currentTimeMillis() - 19800000L;
        for (int i = 0; i < entries.length; i++) {
            offset.setString(entries[i]);
            ((ItemStateListener) Phone.app).itemStateChanged(offset);
            // Only the last entry, -0530, is taken as an offset; "12" and "+9960" leave the Не GMT
            // text.
            if (i < 2) {
                assertEquals("Не GMT", ((StringItem) time.get(1)).getText());
            }
        }
        long after = System.currentTimeMillis() - 19800000L;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");
        String shown = ((StringItem) time.get(1)).getText();
        assertTrue(shown, shown.equals(format.format(new Date(before))) || shown.equals(format.format(new Date(after))));

        Phone.command("Назад");
        Phone.waitFor("Настройки");
        Phone.command("Сохранить");
        Phone.waitFor("ProgramCanvas");
        // The offset typed on the Time form is saved as record 1's third value once Settings is
        // saved.
        assertEquals("100|0|-0530|1|0", Phone.record("setings", 1));
    }

    @Test
    public void aboutShowsVersionStorageAndDownloads() throws Exception {
        Phone.start();
        Phone.command("Сохранить");
        Phone.waitFor("ProgramCanvas");
        Phone.command("О программе");
        Phone.waitFor("InfoCanvas");
        Phone.settle();
        // lines holds the About screen's text rows. Nothing has been loaded in this test, and rows
        // 19 and 21 read 0byte.
        String[] data = (String[]) Phone.get(Phone.screen(), "lines");
        assertEquals("Версия: 0.2", data[0]);
        assertTrue(data[11], data[11].matches("[1-9][0-9]*byte"));
        assertTrue(data[13], data[13].matches("[1-9][0-9]*Kbyte"));
        assertTrue(data[15] + data[17], (data[15] + data[17]).matches("[0-9]+Kbyte[0-9]+Kbyte"));
        assertEquals("0byte", data[19]);
        assertEquals("0byte", data[21]);
        // One Down press scrolls the text by one step, and '#' leaves About for Settings.
        Phone.key(((Canvas) Phone.screen()).getKeyCode(Canvas.DOWN));
        assertEquals(1, Phone.get(Phone.screen(), "scrollY"));
        Phone.key('#');
        Phone.waitFor("Настройки");
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheApp() throws Exception {
        Phone.start();
        ((ChoiceGroup) ((Form) Phone.screen()).get(0)).setSelectedIndex(0, true);
        Phone.command("Выход");
        // Exit saves the ticks without Save being pressed: channel 0 ticked gives 1|0|0|0.
        assertEquals("1|0|0|0", Phone.record("setings", 2));
        // After Exit, the emulator's current MIDlet is no longer this app.
        assertNotSame(Phone.app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void olderFourValueRecordGetsTheSavedCount() throws Exception {
        Phone.start();
        // Record ids start at 1, so this four-value record becomes record 1 while the store is
        // still empty; 13 is the byte length of "100|1|+0300|1".
        RecordStore settings = RecordStore.openRecordStore("setings", true);
        settings.addRecord("100|1|+0300|1".getBytes(), 0, 13);
        settings.closeRecordStore();
        Phone.start();
        Phone.command("Выход");
        assertEquals("100|1|+0300|1|0", Phone.record("setings", 1));
        // A second start and Exit leave the five values as they are, with no further value
        // appended.
        Phone.start();
        Phone.command("Выход");
        assertEquals("100|1|+0300|1|0", Phone.record("setings", 1));
    }
}
