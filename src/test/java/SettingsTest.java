/*
 * Drives the game in an emulator through its settings and language menus, then restarts it to
 * check which choices were stored. The tests share one emulator and run in name order: each
 * settings test starts and ends at the main menu so the next can navigate from there. Menu steps
 * are picked by index and confirmed by waiting for label text, while game state is read through
 * field paths.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5 settings and J6 language, both kept for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        Emulator.key(Emulator.FIRE);
        Emulator.awaitScreen("MenuScreen");
    }

    /** Main menu > More > Settings. */
    private static void openSettings() throws Exception {
        // The wait uses the title from the loaded string table rather than a literal, so it passes
        // in either language.
        Emulator.choose(5);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "More");
        Emulator.choose(1);
        Emulator.await("MenuScreen.currentMenu.labels.#0", Emulator.get("StringTable.strings.#165"));
    }

    @Test
    public void j5SettingsAreCommittedByDoneAndReadAtTheNextStart() throws Exception {
        openSettings();
        Emulator.choose(1);
        Emulator.await("MenuScreen.currentMenu.items.#1.text", "Auto-level: On >");
        Emulator.choose(4);
        Emulator.await("MenuScreen.currentMenu.items.#4.text", "Sound: Off >");
        // Toggling changes only the menu text; the game value stays 0 until Done (choice 6)
        // commits it.
        assertEquals(0, Emulator.get("Turret.autoLevel"));
        Emulator.choose(6);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "More");
        assertEquals(1, Emulator.get("Turret.autoLevel"));
        assertEquals(0, Emulator.get("SettingsStore.sound"));

        // The restart reloads from storage, so these values prove the commit was kept.
        Emulator.stop();
        Emulator.start(false);
        assertEquals(1, Emulator.get("Turret.autoLevel"));
        assertEquals(0, Emulator.get("SettingsStore.sound"));
        assertEquals(1, Emulator.get("Turret.holdBoost"));
        // Returning to the main menu leaves the next test where openSettings expects to begin.
        Emulator.key(Emulator.FIRE);
        Emulator.awaitScreen("MenuScreen");
    }

    @Test
    public void j6LanguageReloadsTheStringsAndIsUsedAtTheNextStart() throws Exception {
        openSettings();
        Emulator.choose(5);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Language");
        // Choice 3 stores language 2, as the check after the restart shows.
        Emulator.choose(3);
        Emulator.await("MenuScreen.dialog.text", "语言");
        assertEquals("新游戏", Emulator.get("StringTable.strings.#56"));
        assertEquals("选择", Emulator.call("MenuScreen.fireCommand", "getLabel"));
        assertEquals("空军基地", Emulator.get("Labels.cityNames.#0"));
        assertEquals(true, Emulator.get("App.isChinese"));

        Emulator.stop();
        Emulator.start(false);
        assertEquals(2, Emulator.get("SettingsStore.language"));
        assertEquals("新游戏", Emulator.get("StringTable.strings.#56"));
        Emulator.key(Emulator.FIRE);
        Emulator.awaitScreen("MenuScreen");
    }

    @Test
    public void missingLanguageFileFallsBackToEnglish() throws Exception {
        // This runs last, after Chinese was selected, so English strings show the fallback;
        // finally restores the file even if the call throws.
        File table = new File("target/classes/lang/zh-CN.lng");
        File aside = new File("target/classes/lang/zh-CN.lng.aside");
        table.renameTo(aside);
        try {
            Emulator.call("App", "setLanguage", 2);
        } finally {
            aside.renameTo(table);
        }
        assertEquals("New Game", Emulator.get("StringTable.strings.#56"));
        assertEquals(false, Emulator.get("App.isChinese"));
        assertEquals("Select", Emulator.call("MenuScreen.fireCommand", "getLabel"));
    }
}
