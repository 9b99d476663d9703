/*
 * Start helper for start.sh: opens MicroEmulator's phone window on the suite (the arguments are
 * MicroEmulator's, the suite JAR last). Given a JAR, MicroEmulator 2.0.4 re-reads it whenever its
 * launcher starts a MIDlet, which builds a new launcher list and so always starts the suite's
 * first MIDlet; forgetting the JAR's URL once the suite is loaded lets the launcher start the
 * MIDlet that is picked.
 */
import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Main;

public class OpenSuite {
    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field url = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        url.setAccessible(true);
        // instance is static, so get(null) reads it; the URL is cleared only after Main.main has
        // loaded the suite.
        url.set(instance.get(null), null);
    }
}
