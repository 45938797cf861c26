import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in this JVM the way the README starts it, on MicroEmulator's Headless host with
 * file record stores under user.home, and reads the running game's state. The emulator defines
 * the game's classes again in its own MIDlet class loader, so they are reached through it.
 */
final class Emulator {
    private static MIDlet midlet;

    /** Starts the MIDlet and waits for the intro; fresh drops the record stores first. */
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
        await("App.gameCanvas.gameState", 1);
    }

    /** Ends the running MIDlet through its own exit path and waits until it is destroyed. */
    static void stop() throws Exception {
        call("App.instance", "requestExit");
        for (long end = System.currentTimeMillis() + 30000; MIDletBridge.getCurrentMIDlet() == midlet;)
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

    /** Runs a host call between two events of the display, as a phone does, and returns its result. */
    static Object host(final Callable<?> call) throws Exception {
        final Object[] result = new Object[1];
        synchronized (result) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (result) {
                        try {
                            result[0] = call.call();
                        } catch (Exception e) {
                            result[0] = e;
                        }
                        result.notify();
                    }
                }
            });
            result.wait(10000);
        }
        if (result[0] instanceof Exception)
            throw (Exception) result[0];
        return result[0];
    }

    /** True when some pixel of the emulator's screen has this 0xRRGGBB colour. */
    static boolean shows(int rgb) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++)
                if ((screen.getRGB(x, y) & 0xffffff) == rgb)
                    return true;
        return false;
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    /** Holds a key across a few updates of the game, as a flight key must be. */
    static void hold(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Puts the jet, heading +Y, at an offset (in units) from a node, between two updates of the game. */
    static void placeJet(String node, double dx, double dy, double dz) throws Exception {
        synchronized (get("App.gameCanvas")) {
            call("App.gameCanvas.player.root", "copyOrientationFrom", new Object[] { null });
            Object at = type("Vector3D").getDeclaredConstructor(int.class, int.class, int.class).newInstance(
                    (Integer) get(node + ".coordX") + (int) (dx * 65536), (Integer) get(node + ".coordY") + (int) (dy * 65536),
                    (Integer) get(node + ".coordZ") + (int) (dz * 65536));
            call("App.gameCanvas.player", "setPosition", at);
        }
    }

    static final int LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49, GAME_B = 51, GAME_D = 57;

    /** Highlights a row of the current menu (RIGHT moves down) and selects it with GAME_B. */
    static void choose(int row) throws Exception {
        await("MenuScreen.currentMenu.idle", false);
        for (int i = 0; i < 8 && !Integer.valueOf(row).equals(get("MenuScreen.currentMenu.selected")); i++)
            key(RIGHT);
        key(GAME_B);
    }

    /** Selects the row of the current menu that reads label. */
    static void choose(String label) throws Exception {
        choose(java.util.Arrays.asList((Object[]) get("MenuScreen.currentMenu.labels")).indexOf(label));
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

    /** Sets the field a path names, e.g. "FrameState.totalScore". */
    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        field(target == null ? type(owner) : target.getClass(), path.substring(dot + 1)).set(target, value);
    }

    /** Calls a static method of the game, or one of the object a path names. */
    static Object call(String path, String method, Object... args) throws Exception {
        Object owner = path.indexOf('.') < 0 ? null : get(path);
        for (Class<?> c = path.indexOf('.') < 0 ? type(path) : owner.getClass(); c != null; c = c.getSuperclass())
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
        await(path, expected, 15);
    }

    static void await(String path, Object expected, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000; !String.valueOf(expected).equals(String.valueOf(get(path)));)
            pause(end);
    }

    /** Waits for the dialog with this title to be shown and updated once, so that it takes keys. */
    static void awaitDialog(String title) throws Exception {
        await("MenuScreen.dialog.text", title);
        for (long end = System.currentTimeMillis() + 15000; Integer.valueOf(0).equals(get("MenuScreen.dialog.touchY"));)
            pause(end);
    }

    /** New Game, then OK in the Get Ready dialog. */
    static void newGame() throws Exception {
        choose(1);
        awaitDialog("Get Ready");
        key(GAME_B);
        awaitScreen("GameCanvas");
    }

    /** A new game once training has been seen: level 1. */
    static void play() throws Exception {
        set("GameCanvas.restartFlag", true);
        newGame();
    }

    /** The in-game menu's Quit Game. */
    static void quit() throws Exception {
        key(GAME_D);
        await("MenuScreen.currentMenu.labels.#0", "Paused");
        choose(6);
    }

    static void awaitScreen(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !name.equals(screen());)
            pause(end);
    }
}
