/*
 * Stand-in for the outside decompression library that the app was built with: it unpacks the
 * listings server's gzip bodies through java.util.zip.
 */
package lib.compress.zip.inflate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Unpacker {

    public static byte[] unpack(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }
}
