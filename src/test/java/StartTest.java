import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Stack;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J1 start: the splash, the loads and the intro, which reaches the main menu by itself. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
    }

    @Test
    public void j01aStartLoadsEverythingAndShowsTheFirstIntroCard() throws Exception {
        assertEquals(1, Emulator.get("App.gameCanvas.gameState"));
        assertEquals("Without warning,\nan alien fleet\nhas reached Earth.", Emulator.get("StringTable.strings.#130"));
        assertEquals(1, Emulator.get("SettingsStore.sound"));
        assertEquals(false, Emulator.call("SaveData", "hasSavedGame"));
        assertEquals("Ace", Emulator.get("ProgressStore.records.#0.label"));
        assertNotNull(Emulator.get("App.gameCanvas.scene.group"));
        assertEquals(0, Emulator.get("App.gameCanvas.stage"));
        // each pooled spawner and player effect is listed as free once
        assertEquals(((Object[]) Emulator.get("Spawner.items")).length, ((Stack<?>) Emulator.get("Spawner.freeList")).size());
        assertEquals(((Object[]) Emulator.get("PlayerPool.slots")).length, ((Stack<?>) Emulator.get("PlayerPool.freePool")).size());
        // the card is drawn in red-orange on black
        Thread.sleep(300);
        assertTrue(Emulator.shows(0xff2a0c));
    }

    /** Draws a string through the text cache and returns the drawn width. */
    private static int draw(Graphics g, String text) throws Exception {
        text.getChars(0, text.length(), (char[]) Emulator.get("TextRenderer.g_char_buffer"), 0);
        return (Integer) Emulator.call("TextRenderer", "drawCharBuffer", g, text.length(), 0, 0, 20, -1);
    }

    /**
     * A cache slot that held a longer string and takes a shorter one no longer matches the longer.
     * The string is longer than any the game draws, so its slot gets an array of its own length.
     */
    @Test
    public void j01cTheTextCacheDrawsTheStringItIsAskedFor() throws Exception {
        final String text = "The text cache keeps the strings it draws, long or short: 100";
        int[] widths = (int[]) Emulator.host(new Callable<Object>() {
            public Object call() throws Exception {
                // the menu paints strings too, under this lock
                synchronized (Emulator.get("MenuScreen.lock")) {
                    Graphics g = Image.createImage(240, 320).getGraphics();
                    int width = draw(g, text);
                    for (int i = 0; i < 15; i++)
                        draw(g, "cache " + i);
                    draw(g, text.substring(0, text.length() - 1));
                    return new int[] { width, draw(g, text) };
                }
            }
        });
        assertEquals(widths[0], widths[1]);
    }

    /** The intro's stages run on the placeholder scene: a building sinks, and the menu follows. */
    @Test
    public void j01bTheIntroRunsItsStagesToTheMainMenuWithNoKey() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.await("App.gameCanvas.stage", 11, 20);
        assertEquals(true, Emulator.get("Unit.active.#8.moveNode.node.renderingEnabled"));
        Emulator.awaitScreen("MenuScreen");
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Main Menu");
        assertEquals(8, Emulator.get("App.gameCanvas.stage"));
        Thread.sleep(1000);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(true, Emulator.get("App.initializing"));
    }
}
