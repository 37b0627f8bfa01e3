/*
 * Checks the DrawUtil helpers that split the '|'-separated settings and cut days and fields out of
 * listing bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The rules that settings and listings are read by. */
public class RulesTest {

    static String text(byte[] bytes) throws Exception {
        // Reads bytes in the one-byte codes that the app and ListingServer use.
        return new String(bytes, "windows-1251");
    }

    @Test
    public void pipesSplitKeepingEmptyFieldsAndJoinBack() {
        String[] parts = DrawUtil.splitPipes("100||+0300");
        assertArrayEquals(new String[] {"100", "", "+0300"}, parts);
        assertEquals("100||+0300", DrawUtil.joinStrings(parts, '|'));
        assertEquals(2, DrawUtil.countPipes("100||+0300"));
    }

    @Test
    public void listingFieldsAndDaysAreCutOut() throws Exception {
        byte[] data = "^|2026-12-11|H|06:00 A|^|2026-12-12|H|07:00 B|~".getBytes();
        // Field n is the text after separator n+1, up to the next one. Day 1 follows the second
        // '^'; within the day, "H" follows the second '|' and "~" follows the fourth.
        assertEquals(2, DrawUtil.countSeparators(data, '^'));
        assertEquals("2026-12-12", text(DrawUtil.readDate(data, 1, '^')));
        byte[] day = DrawUtil.extractField(data, 1, '^');
        assertEquals("|2026-12-12|H|07:00 B|~", text(day));
        assertEquals("H", text(DrawUtil.extractField(day, 1, '|')));
        assertEquals("~", text(DrawUtil.extractField(day, 3, '|')));
        // the text after the day's last '|' (here the new-version mark) is no field
        Vector fields = DrawUtil.splitBytes(day, '|');
        // Only text enclosed by '|' on both sides counts here: 2026-12-12, H and 07:00 B, with
        // nothing before the leading '|'.
        assertEquals(3, fields.size());
        assertEquals("07:00 B", text((byte[]) fields.elementAt(2)));
    }
}
