/*
 * Loads listings for ticked channels from a ListingServer on port 18090, started once for the
 * class from stubs/listings with 0.2 as its newest version. That is the version the About screen
 * shows, so no new-version mark comes back. Each test begins on the Settings form of a phone with
 * no record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Load, through the listings stand-in on this machine. */
public class LoadTest {

    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ListingServer.start(18090, new File("stubs/listings"), "0.2");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void newPhone() {
        Phone.wipe();
        Phone.start();
    }

    /**
     * Expects the Settings form to be current and ticks the given indexes of its channel list.
     */
    static void tickAndLoad(int[] channels) throws Exception {
        Form settings = (Form) Phone.screen();
        for (int i = 0; i < channels.length; i++) {
            ((ChoiceGroup) settings.get(0)).setSelectedIndex(channels[i], true);
        }
        Phone.command("Загрузить");
        Phone.waitFor("ProgramCanvas");
    }

    @Test
    public void loadKeepsEachChannelAndOpensTheFirst() throws Exception {
        ((ChoiceGroup) ((Form) Phone.screen()).get(1)).setSelectedIndex(0, true);
        tickAndLoad(new int[] {0, 2});
        // loadScreen is the progress screen; its status counts the channels loaded out of those
        // ticked.
        Object progress = Phone.get(Phone.app, "loadScreen");
        assertEquals("закачано 2 из 2", Phone.get(progress, "statusText"));
        assertTrue(Phone.record("perviy", 1).length() > 30);
        assertTrue(Phone.record("ntv", 1).length() > 30);
        String newest = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        // lastDates keeps one date per channel in list order, and channels that were not loaded
        // keep 0000-00-00.
        String[] dates = (String[]) Phone.get("ChannelCanvas", "lastDates");
        assertEquals(newest + "|0000-00-00|" + newest + "|0000-00-00", dates[0] + "|" + dates[1] + "|" + dates[2] + "|" + dates[3]);
        int downloaded = ((Integer) Phone.get("ChannelCanvas", "totalBytes")).intValue();
        assertTrue(downloaded > 60);
        // selectedChannel counts from 1, so the first loaded channel is the one open.
        assertEquals(1, Phone.get("ProgramCanvas", "selectedChannel"));

        // the next Load sends the newest date: nothing new comes, the listings stay
        String listing = Phone.record("perviy", 1);
        Phone.command("Загрузить");
        // The screen is already ProgramCanvas before this Load, so waitFor would return at once.
        // The wait therefore also needs the loader thread gone and no start pending.
        Phone.waitUntil(() -> !(Boolean) Phone.get(progress, "needsStart") && Phone.get(progress, "loaderThread") == null
                && Phone.screenName().equals("ProgramCanvas"), "the second Load");
        // ListingServer answers with an empty body when the date sent is not older than its newest
        // day, so neither the byte count nor the record changes.
        assertEquals(downloaded, Phone.get("ChannelCanvas", "totalBytes"));
        assertEquals(listing, Phone.record("perviy", 1));

        // Exit saves the channel and the dates; the next start opens the channel's listing
        Phone.command("Выход");
        assertEquals(newest + "|0000-00-00|" + newest + "|0000-00-00", Phone.record("setings", 3));
        Phone.start();
        Phone.waitFor("ProgramCanvas");
        // notLoad false means the saved channel's listing opened from its record store.
        assertEquals(false, Phone.get("ProgramCanvas", "notLoad"));
    }

    @Test
    public void loadWithNoChannelTickedDoesNothing() throws Exception {
        Phone.command("Загрузить");
        // settle lets the command's events run, so the check is not made before a screen change
        // could show.
        Phone.settle();
        assertEquals("Настройки", Phone.screenName());
    }
}
