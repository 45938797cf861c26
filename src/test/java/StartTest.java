import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start and J2 skipping the intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
    }

    @Test
    public void j1StartLoadsEverythingAndShowsTheFirstIntroCard() throws Exception {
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

    @Test
    public void j2AnyKeySkipsTheIntroToTheMainMenu() throws Exception {
        Emulator.key(53);
        Emulator.awaitScreen("MenuScreen");
        Emulator.await("MenuScreen.currentMenu.idle", false);
        assertArrayEquals(new Object[] { "Main Menu", "New Game", "Help", "High Score", "Difficulty: Easy >", "More",
                "Exit" }, (Object[]) Emulator.get("MenuScreen.currentMenu.labels"));
        assertEquals(1, Emulator.get("MenuScreen.currentMenu.selected"));
        assertEquals(3, Emulator.get("MenuScreen.currentMenu.items.#1.state"));
    }
}
