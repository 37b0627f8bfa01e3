/**
 * Text to and from the one-byte codes that the bitmap fonts and the .ini files use: ASCII as is,
 * Cyrillic letters by their Windows-1251 codes (А-я from 0xC0, Ё 0xA8, ё 0xB8).
 */
public class ResourceDecoder {

    static byte[] encode(String text) {
        byte[] out = new byte[text.length()];
        for (int i = 0; i < out.length; ++i) {
            char c = text.charAt(i);
            if (c >= '\u0410' && c <= '\u044F') {
                // 'А' U+0410 becomes 0xC0 and 'я' U+044F becomes 0xFF.
                c = (char) (c - 0x0410 + 0xC0);
            } else if (c == '\u0401') {
                c = 0xA8;
            } else if (c == '\u0451') {
                c = 0xB8;
            }
            // Any other char keeps only its low eight bits, so one above U+00FF decodes back as a
            // different char.
            out[i] = (byte) c;
        }
        return out;
    }

    String decode(byte[] data) {
        StringBuffer out = new StringBuffer(data.length);
        for (int i = 0; i < data.length; ++i) {
            int ch = data[i] & 0xFF;
            // Every byte from 0xC0 up is read as a Cyrillic letter, never as Latin-1.
            if (ch >= 0xC0) {
                ch = ch - 0xC0 + 0x0410;
            } else if (ch == 0xA8) {
                ch = 0x0401;
            } else if (ch == 0xB8) {
                ch = 0x0451;
            }
            out.append((char) ch);
        }
        return out.toString();
    }
}
