import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: one headless MicroEmulator a test class (Surefire forks a JVM each), with the
 * suite's classes from target/classes, record stores in memory, the JSR-75 file system rooted at
 * target/phone/filesystem (its root E: as on the phone) and the SMS stand-in. Keys and commands go
 * through the emulator's display, on its event thread, as a user's would.
 */
public class Phone {
    /**
     * Arrow and select codes as these tests send them. BACKSPACE is the ASCII backspace code.
     */
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, BACKSPACE = 8;
    public static final File DIR = new File("target/phone").getAbsoluteFile();
    public static final File FS = new File(DIR, "filesystem"), E = new File(FS, "E:");
    public static final File OUTBOX = new File(DIR, "outbox.txt"), CONTACTS = new File(DIR, "contacts.txt");
    /**
     * U+2029 is how the edit text holds a line break.
     */
    public static final char SEP = '\u2029';
    /**
     * Built once per JVM. Only the first fresh call boots it, so its device argument wins for the
     * whole class.
     */
    private static Common emulator;

    /** Starts a MIDlet on the default device with empty record stores and file system. */
    public static MIDlet fresh(String midlet) throws Exception {
        return fresh(midlet, null);
    }

    /** The same on another device descriptor. */
    public static MIDlet fresh(String midlet, String device) throws Exception {
        if (null == emulator) {
            boot(device);
        }
        MIDletContext running = MIDletBridge.getMIDletContext();
        // The running MIDlet is destroyed before the wipe, so the new start begins with nothing
        // stored.
        if (null != running && null != running.getMIDletAccess()) {
            running.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(running);
        }
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        delete(FS);
        delete(OUTBOX);
        delete(CONTACTS);
        // delete(FS) removed E: as well, so it is made again.
        E.mkdirs();
        return start(midlet);
    }

    /** Starts a MIDlet of the suite; a running one is closed first, as the phone closes it. */
    public static MIDlet start(String midlet) {
        emulator.initParams(new ArrayList(Arrays.asList("--appclasspath", "target/classes", midlet)), null, J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet throws here instead of failing the assertion.
        assertTrue("started " + midlet, m.getClass().getName().equals(midlet));
        // Waits until the first screen has been set.
        sync();
        return m;
    }

    private static void boot(String device) {
        // Set before the emulator exists. SmsTest changes kkj.outbox for a while and sets it back.
        System.setProperty("kkj.outbox", OUTBOX.getPath());
        System.setProperty("kkj.contacts", CONTACTS.getPath());
        E.mkdirs();
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, so they follow --appclasspath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Platform requests are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        });
        ArrayList params = new ArrayList(Arrays.asList("--quiet", "--rms", "memory", "--impl", "sms.SmsNetwork"));
        if (null != device) {
            params.add("--device");
            params.add(device);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        Map fs = new HashMap();
        fs.put("fsRoot", FS.getPath());
        // fsRoot maps the file API's roots to subdirectories of FS, so E: is FS/E:.
        emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
    }

    /**
     * Depth first, since a directory must be empty to be deleted. listFiles gives null for plain
     * or absent files, and failed deletes are ignored.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; null != in && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    public static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Waits until the event thread has handled everything queued before, and what that queued in
     * turn (a new screen is shown through the queue too). Returns early when the MIDlet exits.
     */
    public static void sync() {
        // A queued task may queue more, and showing a screen goes through the queue too. Three
        // rounds cover that depth.
        for (int round = 0; round < 3; round++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(m).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                // 400 × 25 ms allows 10 s per round. It stops early when the current MIDlet
                // changes, because the old display's queue may never run.
                for (int i = 0; i < 400 && !done.await(25, TimeUnit.MILLISECONDS); i++) {
                    if (m != MIDletBridge.getCurrentMIDlet()) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            assertTrue("event thread stuck", done.getCount() == 0);
        }
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases keys on the current screen. */
    public static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            // Press and release, then sync, so each key sees the screen the previous key left.
            access().keyPressed(codes[i]);
            access().keyReleased(codes[i]);
            sync();
        }
    }

    /** Types the characters as key presses. */
    public static void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Each char is widened to its code and sent as one key.
            keys(s.charAt(i));
        }
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** The command with this label on the displayable, as its menu shows it. */
    public static Command command(Displayable d, String label) {
        Vector cmds = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        // Null when no command has that label. menu turns this into a failed assertion.
        return null;
    }

    /** Picks a menu command of the current screen. */
    public static void menu(String label) {
        final Displayable d = current();
        final Command c = command(d, label);
        assertTrue("no command " + label + " on " + d.getTitle(), null != c);
        // Run on the event thread, so the handler sees the same order as a real menu pick.
        display().callSerially(new Runnable() {
            public void run() {
                access().commandAction(c, d);
            }
        });
        sync();
    }

    /** Picks an entry of the current list, as the select key does. */
    public static void select(int index) {
        final List list = (List) current();
        // The selection is set first, because SELECT_COMMAND acts on the selected entry.
        list.setSelectedIndex(index, true);
        display().callSerially(new Runnable() {
            public void run() {
                access().commandAction(List.SELECT_COMMAND, list);
            }
        });
        sync();
    }

    /** Waits for the file dialog's list to show an entry, and picks it. */
    public static void pick(String entry) {
        List list = (List) current();
        // The directory listing fills in later. This waits 200 × 50 ms, 10 s, before failing.
        for (int i = 0; i < 200; i++) {
            for (int j = 0; j < list.size(); j++) {
                if (entry.equals(list.getString(j))) {
                    select(j);
                    return;
                }
            }
            pause(50);
        }
        throw new AssertionError(entry + " not listed");
    }

    /** Presses an item's button (its default command). */
    public static void press(final Item item) {
        // Both are read from Item's own fields by reflection. A renamed field makes this throw.
        final Command c = (Command) field(item, Item.class, "defaultCommand");
        final ItemCommandListener l = (ItemCommandListener) field(item, Item.class, "commandListener");
        display().callSerially(new Runnable() {
            public void run() {
                l.commandAction(c, item);
            }
        });
        sync();
    }

    /** Waits up to ten seconds for the current screen to have this title. */
    public static Displayable await(String title) {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (null != d && title.equals(d.getTitle())) {
                return d;
            }
            pause(50);
        }
        // If no screen is current, building this message throws instead.
        throw new AssertionError("screen " + title + " not shown; current: " + current().getTitle());
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object o, String name) {
        // Only fields declared on the object's own class are found, not inherited ones.
        return field(o, o.getClass(), name);
    }

    /** The committed text of the edit screen, read from the running KKJConv. */
    public static String text(MIDlet kkj) {
        return get(kkj, "sbKakutei").toString();
    }

    public static Object field(Object o, Class c, String name) {
        try {
            // Looks only in c itself, and setAccessible opens private fields.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object o, Class c, String name) {
        try {
            // Only methods without parameters can be called.
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(File f, String text, String enc) throws IOException {
        // Parent directories are made, so a test can write into a folder that doesn't exist yet.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(enc));
        out.close();
    }

    public static String read(File f, String enc) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end, which ends the loop.
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        in.close();
        // Decoded once at the end, so a character split across two reads still decodes.
        return b.toString(enc);
    }
}
