import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * TV Control in headless MicroEmulator, driven as a user drives it. Each start loads the app
 * anew in the emulator's own class loader, as a phone starts it; the record stores are files
 * under user.home (set for the tests in pom.xml), so they outlive a start until wipe().
 */
class Phone {

    static MIDlet app;

    static void wipe() {
        // The emulator keeps its record store files in this folder; deleting it leaves a phone
        // that was never started.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts the app; returns once startApp has shown the first screen. */
    static void start() {
        // "--rms file" keeps the record stores as files, so they outlive this start.
        Headless.main(new String[] {"--rms", "file", "TVControl"});
        app = MIDletBridge.getCurrentMIDlet();
        // Up to 100 polls of 100 ms, i.e. 10 s, for the splash screen to go.
        for (int i = 0; i < 100 && screenName().equals("SplashCanvas"); i++) {
            sleep(100);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    /** The current screen's title, or a canvas's class name. */
    static String screenName() {
        String title = screen().getTitle();
        // Canvases have no title, so waitFor("ProgramCanvas") matches the class name.
        return title != null ? title : screen().getClass().getName();
    }

    /** Picks the current screen's command (soft key or menu entry) with this label. */
    static void command(String label) throws Exception {
        Displayable screen = screen();
        // Found among Displayable's declared methods by reflection, whatever its access.
        Vector commands = (Vector) call(Displayable.class, screen, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Presses and releases a key; returns once the app has handled it and repainted. */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /**
     * Waits for the events queued so far, then for the repaints that they asked for, and for those
     * that these repaints asked for (the channel list moves its cursor as it is first drawn).
     */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // MIDP runs a callSerially task only after pending repaints are serviced, so each
            // round also waits for those repaints.
            display().getDisplay().callSerially(done::countDown);
            try {
                // A round that does not end within 10 s is passed over without failing.
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to 10 s for this screen (see screenName) to be shown. */
    static void waitFor(String screenName) {
        waitUntil(() -> screenName().equals(screenName), "screen " + screenName);
    }

    static void waitUntil(Condition condition, String what) {
        try {
            // A condition that throws ends the wait at once; it is not retried.
            for (int i = 0; i < 100 && !condition.holds(); i++) {
                sleep(100);
            }
            if (!condition.holds()) {
                throw new AssertionError("waited for " + what + "; screen " + screenName());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static String record(String store, int id) throws Exception {
        // With false, a store that does not exist throws instead of being created.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            // Read as Windows-1251, the app's one-byte codes.
            return new String(records.getRecord(id), "windows-1251");
        } finally {
            records.closeRecordStore();
        }
    }

    /** A static field of one of the running app's classes. */
    static Object get(String className, String name) throws Exception {
        // Each start loads the app in its own class loader; the class as loaded by the test's
        // loader would be another copy with other static fields.
        return get(app.getClass().getClassLoader().loadClass(className), null, name);
    }

    /** A field of one of the running app's objects. */
    static Object get(Object owner, String name) throws Exception {
        return get(owner.getClass(), owner, name);
    }

    private static Object get(Class type, Object owner, String name) throws Exception {
        // Only fields declared by this class itself; inherited ones are not found.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Calls a method of one of the running app's objects. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        return call(owner.getClass(), owner, name, args);
    }

    private static Object call(Class type, Object owner, String name, Object... args) throws Exception {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first method with this name and argument count wins; overloads with the same
            // count are not told apart.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(owner, args);
            }
        }
        throw new AssertionError("no method " + name);
    }
}
