import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the MIDlet, skips the intro with a key, and has each test begin at the main menu. */
abstract class FromMainMenu {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        Emulator.key(Emulator.FIRE);
    }

    @Before
    public void mainMenu() throws Exception {
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Main Menu");
    }
}
