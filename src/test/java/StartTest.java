import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        assertEquals(1, Emulator.get("SettingsStore.language"));
        assertEquals(false, Emulator.call("SaveData", "hasSavedGame"));
        assertEquals("Ace", Emulator.get("ProgressStore.records.#0.label"));
        assertNotNull(Emulator.get("App.gameCanvas.scene.group"));
        assertEquals(0, Emulator.get("App.gameCanvas.stage"));
        // the card is drawn in red-orange on black
        Thread.sleep(300);
        assertTrue(Emulator.shows(0xff2a0c));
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
