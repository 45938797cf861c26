import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * J9 new game, J10 training, J11 play, J12 level end, J13 lives and J15 pause, on the blank scene.
 * Training indexes the children of its model bank, which the blank scene lacks, so this test data
 * gives it 25 blank ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(true);
        Object3D scene = (Object3D) Emulator.get("App.gameCanvas.scene.group");
        ((Group) scene.find(469911144)).getChild(24);
        Emulator.key(Emulator.FIRE);
    }

    @Before
    public void mainMenu() throws Exception {
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Main Menu");
    }

    /** New Game, then OK in the Get Ready dialog. */
    private static void newGame() throws Exception {
        Emulator.choose(1);
        Emulator.awaitDialog("Get Ready");
        Emulator.key(Emulator.GAME_B);
        Emulator.awaitScreen("GameCanvas");
    }

    /** A new game once training has been seen. */
    private static void play() throws Exception {
        Emulator.set("GameCanvas.restartFlag", true);
        newGame();
    }

    /** The in-game menu's Quit Game. */
    private static void quit() throws Exception {
        Emulator.key(Emulator.GAME_D);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Paused");
        Emulator.choose(6);
    }

    private static String dialogLines() throws Exception {
        return Arrays.toString((Object[]) Emulator.get("MenuScreen.dialog.lines"));
    }

    @Test
    public void j09FirstNewGameTrainsThenTheNextStartsLevelOneWithFourLives() throws Exception {
        newGame();
        assertEquals(3, Emulator.get("App.gameCanvas.gameState"));
        assertEquals(0, Emulator.get("App.gameCanvas.introStep"));
        assertEquals("Skip", Emulator.call("App.gameCanvas.softKeys.#1", "getLabel"));
        Emulator.key(Emulator.GAME_A);
        mainMenu();

        newGame();
        assertEquals(4, Emulator.get("App.gameCanvas.gameState"));
        assertEquals(0, Emulator.get("FrameState.frameCounter"));
        assertEquals(4, Emulator.get("FrameState.stepSize"));
        assertEquals(true, Emulator.get("App.gameCanvas.camera.active"));
        quit();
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

    @Test
    public void j10TrainingStepsHandOverTheJetAndEndInTheMenu() throws Exception {
        training();
        assertEquals(10, Emulator.get("App.gameCanvas.player.shotCount"));
        assertEquals(true, Emulator.get("App.gameCanvas.player.active"));
        assertNull(Emulator.get("App.gameCanvas.softKeys.#0"));

        // the first gate allows 20 s
        int now = (Integer) Emulator.get("App.gameCanvas.startTime");
        Emulator.set("App.gameCanvas.lastHitTime", (long) now - 19000);
        Thread.sleep(300);
        assertEquals(4, Emulator.get("App.gameCanvas.introStep"));
        Emulator.set("App.gameCanvas.lastHitTime", (long) now - 21000);
        Emulator.await("App.gameCanvas.introStep", 5);
        Emulator.key(Emulator.GAME_B);
        mainMenu();
        assertEquals(true, Emulator.get("GameCanvas.restartFlag"));
    }

    /** Each training pickup flown through gives three missiles, the 12 that the last gate asks for. */
    @Test
    public void trainingPickupsGiveThreeMissilesEach() throws Exception {
        training();
        // on the blank scene the four pickups share one point
        Emulator.call("App.gameCanvas.player", "setPosition", Emulator.get("Hud.pickups.#0"));
        Emulator.await("App.gameCanvas.player.shotCount", 22);
        assertEquals(0, Emulator.get("Hud.count"));
        Emulator.key(Emulator.GAME_D);
        mainMenu();
    }

    @Test
    public void j11PlayFliesShootsDrawsTheHudAndOpensTheInGameMenu() throws Exception {
        play();
        Thread.sleep(500);
        assertTrue("health bar", Emulator.shows(0x0000ff));
        assertTrue("mothership bar", Emulator.shows(0x026784));
        assertTrue("fighters out", (Boolean) Emulator.get("Level.allTurrets.#5.active"));

        float[] before = new float[4];
        float[] after = new float[4];
        ((javax.microedition.m3g.Transformable) Emulator.get("App.gameCanvas.player.root.node")).getOrientation(before);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('6');
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('1');
        Thread.sleep(400);
        assertEquals(1, Emulator.get("App.gameCanvas.player.turnInput"));
        assertEquals(1, Emulator.get("App.gameCanvas.player.fireInput"));
        assertEquals(1, Emulator.get("App.gameCanvas.player.moveInput"));
        for (char key : "615".toCharArray())
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        ((javax.microedition.m3g.Transformable) Emulator.get("App.gameCanvas.player.root.node")).getOrientation(after);
        assertNotEquals(before[0], after[0], 0.1f);

        Emulator.key(Emulator.GAME_D);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Paused");
        Emulator.choose(1);
        Emulator.awaitScreen("GameCanvas");
        assertEquals(4, Emulator.get("App.gameCanvas.gameState"));
        quit();
    }

    /**
     * The blank scene has no buildings, so the tally that follows the mothership's fall has nothing
     * to fly over (and stops in showScoreScreen); the test starts where the tally ends.
     */
    @Test
    public void j12LevelEndShowsResultsSavesAndGoesOnOrEnds() throws Exception {
        play();
        Emulator.set("FrameState.stepSize", 3);
        Emulator.call("App.gameCanvas", "showResults");
        Emulator.awaitDialog("Airbase");
        assertEquals("[Buildings left: 0, City bonus: 0, Combat: 0, Lives: 3, Total: 0]", dialogLines());

        Emulator.key(Emulator.GAME_A);
        // dialog 211 has no Save key
        Emulator.await("MenuScreen.instance.softKeys.#1", null);
        Emulator.awaitDialog("Airbase");
        Emulator.call("SaveData", "init");
        assertEquals(true, Emulator.call("SaveData", "hasSavedGame"));

        Emulator.key(Emulator.GAME_B);
        Emulator.await("App.gameCanvas.gameState", 6);
        assertEquals(4, Emulator.get("FrameState.stepSize"));
        Emulator.key(53);
        Emulator.await("App.gameCanvas.gameState", 4);
        assertEquals(1, Emulator.get("FrameState.frameCounter"));

        Emulator.set("FrameState.frameCounter", 6);
        Emulator.set("Turret.frameCounter", 700);
        Emulator.call("App.gameCanvas", "showResults");
        Emulator.awaitDialog("Homeland");
        Emulator.key(Emulator.GAME_B);
        Emulator.awaitDialog("Scores");
        // the tour over nine camera frames gave 10,000 each
        assertEquals(90700, Emulator.get("App.gameCanvas.bonusPoints"));
        assertEquals("[Pilot: Ace, Last score: 90700, Best score: 90700]", dialogLines());
        Emulator.key(Emulator.GAME_A);
    }

    @Test
    public void j13ShotDownShowsLivesAndResumesAndGameOverLeadsToTheMenu() throws Exception {
        play();
        Emulator.call("App.gameCanvas.player", "onInput", 300, 2);
        Emulator.awaitDialog("Shot Down");
        assertEquals("[Score: 0, Lives left: 3, ]", dialogLines());
        Emulator.key(Emulator.GAME_B);
        Emulator.awaitScreen("GameCanvas");
        Emulator.await("App.gameCanvas.gameState", 4);
        assertEquals(true, Emulator.get("App.gameCanvas.player.active"));

        // the mothership's last attack ends in event 10
        Emulator.call("App.gameCanvas.camera", "onEvent", 10);
        Emulator.awaitDialog("Game Over");
        Emulator.key(Emulator.GAME_B);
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

        play();
        Thread.sleep(300);
        Emulator.host(PAUSE);
        Emulator.await("MenuScreen.currentMenu.labels.#0", "Paused");
        Emulator.host(RESUME);
        assertEquals(false, Emulator.get("App.paused"));
        Emulator.choose(1);
        Emulator.awaitScreen("GameCanvas");
        quit();
    }
}
