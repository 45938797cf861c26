import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J9 new game, J10 training and J15 pause, on the placeholder scene. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest extends FromMainMenu {

    @Test
    public void j09FirstNewGameTrainsThenTheNextStartsLevelOneWithFourLives() throws Exception {
        Emulator.newGame();
        assertEquals(3, Emulator.get("App.gameCanvas.gameState"));
        assertEquals(0, Emulator.get("App.gameCanvas.introStep"));
        assertEquals("Skip", Emulator.call("App.gameCanvas.softKeys.#1", "getLabel"));
        Emulator.key(Emulator.GAME_A);
        mainMenu();

        Emulator.newGame();
        assertEquals(4, Emulator.get("App.gameCanvas.gameState"));
        assertEquals(0, Emulator.get("FrameState.levelIndex"));
        assertEquals(4, Emulator.get("FrameState.lives"));
        assertEquals(true, Emulator.get("App.gameCanvas.camera.active"));
        // the city of the first layout stands
        assertEquals(32, ((Object[]) Emulator.get("Unit.active")).length);
        assertEquals(32, Emulator.get("FrameState.buildingsLeft"));
        Emulator.quit();
    }

    /** More > Training, keys through the text steps to the run of step 4. */
    private static void training() throws Exception {
        Emulator.choose(5);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "More");
        Emulator.choose("Training");
        Emulator.awaitScreen("GameCanvas");
        Emulator.await("App.gameCanvas.introStep", 0);
        for (int step = 1; step <= 4; step++) {
            Emulator.key(53);
            Emulator.await("App.gameCanvas.introStep", step);
        }
    }

    /**
     * With the afterburner held the jet flies through every gate and its four pickups (three
     * missiles each) to the last gate, which ends the run in step 9.
     */
    @Test
    public void j10TrainingFliesTheGatesWithTheAfterburnerHeldToTheLastOne() throws Exception {
        training();
        assertEquals(10, Emulator.get("App.gameCanvas.player.shotCount"));
        assertEquals(true, Emulator.get("App.gameCanvas.player.active"));
        assertNull(Emulator.get("App.gameCanvas.softKeys.#0"));
        boolean arrows = false;
        for (long end = System.currentTimeMillis() + 90000; Integer.valueOf(4).equals(Emulator.get("App.gameCanvas.introStep"))
                && System.currentTimeMillis() < end;) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.GAME_B);
            arrows |= (Boolean) Emulator.get("App.gameCanvas.hitLeft");
            Thread.sleep(300);
        }
        assertEquals(9, Emulator.get("App.gameCanvas.introStep"));
        // the training label is queued again only once the bar has shown it
        assertTrue(((java.util.Vector<?>) Emulator.get("App.gameCanvas.messages")).size() <= 1);
        assertEquals(24, Emulator.get("App.gameCanvas.targetIndex"));
        assertEquals(22, Emulator.get("App.gameCanvas.player.shotCount"));
        // the gates stand a little above the line of flight, and the arrow says so
        assertTrue(arrows);
        Emulator.key(Emulator.GAME_B);
        mainMenu();
        assertEquals(true, Emulator.get("GameCanvas.restartFlag"));
    }

    /** GAME_D leaves the run; the first gate allows 20 s before the run ends in step 5. */
    @Test
    public void trainingEndsOnGameDOrWhenTheFirstGateTakesOver20Seconds() throws Exception {
        training();
        Emulator.key(Emulator.GAME_D);
        mainMenu();

        training();
        int now = (Integer) Emulator.get("App.gameCanvas.startTime");
        Emulator.set("App.gameCanvas.lastHitTime", (long) now - 19000);
        Thread.sleep(300);
        assertEquals(4, Emulator.get("App.gameCanvas.introStep"));
        Emulator.set("App.gameCanvas.lastHitTime", (long) now - 21000);
        Emulator.await("App.gameCanvas.introStep", 5);
        Emulator.key(Emulator.GAME_B);
        mainMenu();
    }

    /** The host pauses the MIDlet; the result is the state of the menu music, if any, just after. */
    private static final Callable<Object> PAUSE = new Callable<Object>() {
        public Object call() throws Exception {
            MIDletBridge.getMIDletAccess().pauseApp();
            return musicState();
        }
    };

    private static final Callable<Object> RESUME = new Callable<Object>() {
        public Object call() throws Exception {
            MIDletBridge.getMIDletAccess().startApp();
            return musicState();
        }
    };

    private static Object musicState() throws Exception {
        return Emulator.get("MenuScreen.musicPlayer") == null ? null : Emulator.call("MenuScreen.musicPlayer", "getState");
    }

    @Test
    public void j15HostPauseOpensTheInGameMenuAndResumeRestartsTheMusic() throws Exception {
        assertEquals(300, Emulator.host(PAUSE));
        assertEquals(400, Emulator.host(RESUME));

        Emulator.play();
        Thread.sleep(300);
        Emulator.host(PAUSE);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Paused");
        Emulator.host(RESUME);
        assertEquals(false, Emulator.get("App.paused"));
        Emulator.choose(1);
        Emulator.awaitScreen("GameCanvas");
        Emulator.quit();
    }
}
