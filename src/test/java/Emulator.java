import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in this JVM the way the README starts it, on MicroEmulator's Headless host with
 * file record stores under user.home, and reads the running game's state. The emulator defines
 * the game's classes again in its own MIDlet class loader, so they are reached through it.
 */
final class Emulator {
    private static MIDlet midlet;

    /** Starts the MIDlet and waits for the game canvas; fresh drops the record stores first. */
    static void start(boolean fresh) throws Exception {
        if (fresh)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        final MIDlet previous = midlet;
        final String[] args = { "--rms", "file", "--logCallLocation", "false", "--resizableDevice", "240", "320",
                "App", "--propertiesjad", new File("src/main/resources/game.jad").getAbsolutePath() };
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        for (long end = System.currentTimeMillis() + 30000; (midlet = MIDletBridge.getCurrentMIDlet()) == previous
                || midlet == null || !"GameCanvas".equals(screen());)
            pause(end);
    }

    /** Ends the running MIDlet through its own exit path and waits until it is destroyed. */
    static void stop() throws Exception {
        call("App.instance", "endStartup");
        for (long end = System.currentTimeMillis() + 30000; "GameCanvas".equals(screen()) || "SplashCanvas".equals(screen());)
            pause(end);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    private static void pause(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
        Thread.sleep(20);
    }

    static String screen() {
        if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null)
            return null;
        Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        return current == null ? null : current.getClass().getName();
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** Reads a path of fields from a static one, e.g. "MenuScreen.currentMenu.selected"; "#2" indexes an array. */
    static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Class<?> c = type(parts[0]);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("#")) {
                value = Array.get(value, Integer.parseInt(parts[i].substring(1)));
            } else {
                value = field(c, parts[i]).get(value);
            }
            if (value == null)
                return null;
            c = value.getClass();
        }
        return value;
    }

    /** Calls a static method of the game, or one of the object a path names. */
    static Object call(String path, String method, Object... args) throws Exception {
        Object owner = path.indexOf('.') < 0 ? null : get(path);
        for (Class<?> c = owner == null ? type(path) : owner.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until the path reads as expected, then returns; fails after 15 s. */
    static void await(String path, Object expected) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !String.valueOf(expected).equals(String.valueOf(get(path)));)
            pause(end);
    }

    static void awaitScreen(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !name.equals(screen());)
            pause(end);
    }
}
