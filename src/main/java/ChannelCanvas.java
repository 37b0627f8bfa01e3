/*
 * Downloads each selected channel's schedule over HTTP on a background thread while the canvas
 * paints a progress bar with status text. setChannels supplies parallel vectors of ids, paths and
 * dates and sets needsStart, so the next paint starts the loader. run reads each response byte by
 * byte, records its date in lastDates and waits for a CacheSaver thread to write the bytes to a
 * record store. loaderThread also serves as a cancellation token: run and closeQuietly act only
 * while it still names the running thread. When run ends, needsExit is set and the following paint
 * calls onLoaded.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import lib.compress.zip.inflate.Unpacker;

public class ChannelCanvas extends Canvas implements Runnable {

    private MIDlet midlet;
    public Thread loaderThread;
    int pendingCount = 0;
    int progressMax;
    /**
     * Fill value measured against progressMax; run sets it from 2 upward per channel, then to
     * progressMax when a channel finishes.
     */
    int progressStep = 1;
    String statusText = "подготовка";
    DataFetcher channelStore;
    int canvasWidth = this.getWidth();
    int canvasHeight = this.getHeight();
    /**
     * Paint clears this before starting the thread, so one request starts only one loader.
     */
    boolean needsStart = true;
    boolean needsExit = false;
    static boolean loaded = false;
    static int totalBytes = 0;
    static int savedCount = 0;
    static boolean updateNotice = true;

    Vector channelIndexes = new Vector();
    Vector channelPaths = new Vector();
    Vector channelDates = new Vector();

    ByteArrayOutputStream buffer;
    String baseUrl = "http://tv.guide.example/mob2/";
    String nowUrl = "http://tv.guide.example/mob/now/";

    byte[] data;

    String channelPath;

    static String[] lastDates = new String[1];

    public ChannelCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The vectors are read by position in run, so element i of each must describe the same
     * channel; maxProgress is the value the bar shows as full.
     */
    public void setChannels(Vector indexes, Vector paths, Vector dates, int maxProgress) {
        needsStart = true;
        channelIndexes = indexes;
        this.channelPaths = paths;
        this.channelDates = dates;
        this.progressMax = maxProgress;
    }

    /**
     * Called from the loader thread; serviceRepaints blocks until the pending paint has run, so
     * each status is drawn before downloading continues.
     */
    public void setStatus(String status, int progress) {
        this.statusText = status;
        this.progressStep = progress;
        this.repaint();
        this.serviceRepaints();
    }

    protected void paint(Graphics g) {
        // Starting the loader from paint means it begins only once the canvas is actually painted.
        if (needsStart) {
            needsStart = false;
            loaderThread = new Thread(this);
            loaderThread.start();
        }
        // run only sets needsExit and repaints, so onLoaded is called here on the painting thread.
        if (needsExit) {
            needsExit = false;
            ((TVControl) midlet).onLoaded();
            System.gc();
            loaderThread = null;
        }
        DrawUtil.drawProgressBar(g, 0, canvasHeight - 13, canvasWidth - 1, canvasHeight - 1, progressMax, progressStep, true, statusText);
    }

    /**
     * Returns the 10 date bytes of the unpacked payload, or a fixed zero date when unpacking
     * throws IOException.
     */
    public String extractDate(byte[] data) {
        byte[] dateBytes = new byte[10];
        try {
            byte[] decoded = Unpacker.unpack(data);
            if (decoded[decoded.length - 1] == 126) {
                ProgramCanvas.updateAvailable = true;
            }
            // The 10-byte date follows the last-but-one '^' separator
            int sepCount = DrawUtil.countSeparators(decoded, '^');
            // readDate counts separators from zero, so sepCount - 1 selects the final '^'; copying
            // starts two bytes past it.
            dateBytes = DrawUtil.readDate(decoded, sepCount - 1, '^');
        }
        catch (IOException e) {
            return "0000-00-00";
        }
        return new String(dateBytes);
    }

    public void storeDate(int index) {
        // Reads the shared data field, so run assigns data before calling this.
        String date = extractDate(data);
        int id = Integer.parseInt((String) channelIndexes.elementAt(index));
        // The parsed id is the channel's index; populateForms sizes lastDates to the channel count.
        lastDates[id] = date;
    }

    /**
     * An IOException from either close is reported only when called from the current loader, so a
     * superseded thread fails silently.
     */
    void closeQuietly(HttpConnection conn, InputStream stream) {
        Thread current = Thread.currentThread();
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (IOException e) {
            if (current == loaderThread) {
                reportError(e);
            }
        }
        try {
            if (conn != null) {
                conn.close();
            }
        }
        catch (IOException e) {
            if (current == loaderThread) {
                reportError(e);
            }
        }
    }

    void reportError(Throwable e) {
        ((TVControl) midlet).onError(e);
    }

    public void run() {
        setStatus("подготовка", 2);
        Thread current = Thread.currentThread();
        HttpConnection conn = null;
        InputStream stream = null;
        int count = channelPaths.size();

        try {
            buffer = new ByteArrayOutputStream();
            int progress = 0;

            for (int i = 0; i < count; ++i) {
                String path = (String) channelPaths.elementAt(i);
                String date = (String) channelDates.elementAt(i);

                // For path p and date d this is baseUrl, then InfoCanvas.ver, then /d/p.htm.
                String url = baseUrl + InfoCanvas.ver + "/" + date + "/" + path + ".htm";
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod(HttpConnection.GET);

                // Checked after each blocking step; once loaderThread no longer names this thread,
                // run stops. The return still passes through finally, so needsExit is set.
                if (current != loaderThread) {
                    return;
                }

                String status = (i == 0) ? "соединение" : "закачано " + i + " из " + count;
                setStatus(status, 3);

                if (conn != null) {
                    stream = conn.openInputStream();
                }
                if (current != loaderThread) {
                    return;
                }

                status = (i == 0) ? "установлено" : "закачано " + i + " из " + count;
                setStatus(status, 4);

                if (current != loaderThread) {
                    return;
                }

                int bytesRead = 0;
                int chunkCount = 0;
                // Restarts at 5 for each channel and rises by one every 25 bytes: a 100-byte
                // response ends at 9 before the jump to progressMax.
                progress = 5;
                setStatus("закачано " + i + " из " + count, progress);

                int b;
                while ((b = stream.read()) != -1) {
                    ++chunkCount;
                    if (chunkCount == 25) {
                        ++progress;
                        setStatus("закачано " + i + " из " + count, progress);
                        chunkCount = 0;
                    }
                    buffer.write(b);
                    ++bytesRead;
                }

                setStatus("закачано " + (i + 1) + " из " + count, progressMax);

                if (current != loaderThread) {
                    return;
                }

                // Responses of 30 bytes or fewer are added to totalBytes but neither dated nor
                // cached.
                if (bytesRead > 30) {
                    channelPath = path;
                    data = buffer.toByteArray();
                    storeDate(i);
                    // The save is waited for: data and channelPath are shared fields that the
                    // next channel overwrites, and the first channel is read once all are loaded.
                    new CacheSaver(this).join();
                }

                buffer.reset();
                totalBytes += bytesRead;
                closeQuietly(conn, stream);
            }
        }
        catch (OutOfMemoryError e) {
            // Discards the partial response before reporting; a superseded loader does not report.
            buffer.reset();
            e.printStackTrace();
            if (current == loaderThread) {
                reportError(e);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        finally {
            // Closes whatever the loop left open when it stopped early.
            closeQuietly(conn, stream);
            needsExit = true;
            this.repaint();
        }
    }

    /**
     * Starts itself in its constructor; run joins it right away, so saves happen one at a time.
     */
    private static class CacheSaver extends Thread {
        private final ChannelCanvas owner;

        public CacheSaver(ChannelCanvas owner) {
            this.owner = owner;
            this.start();
        }

        public void run() {
            loaded = true;
            owner.channelStore = new DataFetcher(owner.channelPath);
            // Writes the whole payload as record 1 of a store named after the channel path; a
            // failure is only logged.
            boolean saved = owner.channelStore.storeData(1, owner.data);
            if (!saved) {
                System.out.println("Косяк");
            }
            owner.channelStore.close();
            // Clearing the shared fields lets the payload be collected before the next download.
            owner.data = null;
            owner.channelPath = null;
        }
    }
}
