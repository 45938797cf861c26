/*
 * Drives the game's menu and dialog screens on one full-screen canvas: static tables of labels,
 * row types and ids describe each menu, showMenu and showDialog build a MenuView or ScrollList
 * from them, and handleMenuAction carries out numbered actions such as toggling settings, starting
 * play or switching language. Key, pointer and soft-key input goes to whichever of the menu or
 * dialog is current, and paint advances and draws it each frame. enterGameMode and resetMenu swap
 * between the in-game and out-of-game tables and between game sounds and looping menu music. The
 * platform callbacks for keys, pointer, commands and painting take the shared lock, as do the
 * screen and mode switches, so these do not interleave.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MenuScreen extends SoftKeyCanvas {

    /**
     * The single canvas, set by the constructor; setSoftKey, clearSoftKeys, showMenu and
     * showDialog dereference it, so the constructor must run before any of them.
     */
    private static MenuScreen instance;
    /**
     * Device key codes for the game directions, read once in the constructor and compared against
     * rotated key codes in handleDirectionKey.
     */
    public static int LEFT, RIGHT, UP, DOWN, FIRE;
    /**
     * Chooses between the in-game and out-of-game tables, and also decides whether menus 51 and 52
     * get their out-of-game rows and whether menu 50 resets MenuView's depth.
     */
    static boolean inGame = false;
    private static Display display = null;
    /**
     * commandAction matches these soft-key commands by reference, and resetDefaults replaces all
     * six with new objects built from the current StringTable text.
     */
    private static Command exitCommand = new Command(StringTable.strings[46], Command.EXIT, 1);
    private static Command okCommand = new Command(StringTable.strings[15], Command.BACK, 1);
    private static Command backCommand = new Command(StringTable.strings[21], Command.ITEM, 1);
    private static Command fireCommand = new Command(StringTable.strings[16], Command.ITEM, 1);
    private static Command loadCommand = new Command(StringTable.strings[48], Command.ITEM, 1);
    private static Command saveCommand = new Command(StringTable.strings[49], Command.BACK, 1);
    private static boolean paused = false;
    /**
     * The two-entry label arrays are indexed by option values 0 or 1, and difficultyLabels by
     * difficulty 0 to 2.
     */
    private static final String[] musicLabels;
    private static final String[] autoLevelLabels;
    private static final String[] holdBoostLabels;
    private static final String[] autoFireLabels;
    static final String[] difficultyLabels;
    /**
     * Indexed by SettingsStore.language, which actions 114 to 116 set to 0, 1 or 2.
     */
    private static final String[] languageLabels;
    private static App app;
    /**
     * At most one of currentMenu and dialog is set after showMenu or showDialog, since each clears
     * both before building its own; updateScreens, paintScreens and the input handlers act on
     * whichever is non-null.
     */
    private static MenuView currentMenu = null;
    private static ScrollList dialog = null;
    private static AnimatedText spareMenu = null;
    private static AnimatedText spareDialog = null;
    private static int startIndex = 1;
    private static int minIndex = 0;
    private static int maxIndex = 1;
    /**
     * Pending copies of the four settings, loaded from Turret and SettingsStore each time menu 51
     * is shown and flipped by actions 97, 98, 99 and 104; they take effect only when action 106
     * copies them back.
     */
    private static int musicOption;
    private static int autoLevelOption;
    private static int holdBoostOption;
    private static int autoFireOption;
    private static Image menuImage;
    private static Image hudImage;
    /**
     * Parallel arrays giving each row's label, type and id; they point at either the menu or the
     * game tables, so writes through currentLabels change those shared arrays. In every table
     * shown, type 65536 pairs with a menu number for showMenu, 131072 with a dialog number for
     * showDialog, 262144 with an action number for handleMenuAction, and row 0 has -1 for both.
     */
    private static String[] currentLabels;
    private static int[] currentTypes;
    private static int[] currentIds;
    /**
     * Is -1 while out of game; passed to the main MenuView and used by showMenu to choose its soft
     * keys.
     */
    private static int selectedIndex = -1;
    /**
     * Looping menu music, created by resetMenu and closed and cleared by enterGameMode; stopMusic
     * only stops it, so resumeMusic can start the same player again.
     */
    private static Player musicPlayer;
    private static final Object lock;
    /**
     * Out-of-game and in-game versions of the main menu, seven rows each; row 4 of menuLabels is
     * the difficulty row that resetMenu and action 103 rebuild.
     */
    private static String[] menuLabels;
    private static int[] menuTypes;
    private static int[] menuIds;
    private static String[] gameLabels;
    private static int[] gameTypes;
    private static int[] gameIds;
    static boolean ready;
    /**
     * Counts paint calls so full-screen mode is set again on every 20th frame.
     */
    private int frameCounter;
    /**
     * Vertical base used by drawText, which shifts text by yOffset minus 75.
     */
    private static int yOffset;
    static boolean dirty;

    /**
     * Switches to the in-game tables and gives selectedIndex a value other than -1, so the next
     * main menu also gets the OK soft key. The menu player is closed and cleared, so stopMusic and
     * resumeMusic skip it, then the game sounds are loaded.
     */
    public static void enterGameMode() {
        synchronized (lock) {
            MenuScreen.inGame = true;
            MenuScreen.currentLabels = MenuScreen.gameLabels;
            MenuScreen.currentTypes = MenuScreen.gameTypes;
            MenuScreen.currentIds = MenuScreen.gameIds;
            MenuScreen.selectedIndex = 262255;
            if (MenuScreen.musicPlayer != null) {
                MenuScreen.musicPlayer.close();
                MenuScreen.musicPlayer = null;
            }
            GameCanvas.loadSounds();
        }
    }

    /**
     * Switches back to the out-of-game tables and replaces game sounds with menu music. The table
     * switch happens before the music setup, so a missing /menu.mid or a media error, which is
     * only printed, still leaves the menu state changed; with no resource the player field keeps
     * its previous value.
     */
    public static void resetMenu() {
        synchronized (lock) {
            MenuScreen.inGame = false;
            MenuScreen.currentLabels = MenuScreen.menuLabels;
            // currentLabels is the shared menuLabels array here. Row 4 is rebuilt from the current
            // FrameState.difficulty so that the difficulty row is always current.
            MenuScreen.currentLabels[4] = new StringBuffer().append(StringTable.strings[58]).append(MenuScreen.difficultyLabels[FrameState.difficulty]).append(StringTable.strings[151]).toString();
            MenuScreen.currentTypes = MenuScreen.menuTypes;
            MenuScreen.currentIds = MenuScreen.menuIds;
            MenuScreen.selectedIndex = -1;
            App.gameCanvas.resetCommands();
            GameCanvas.closeSounds();
            try {
                final InputStream resourceAsStream = App.instance.getClass().getResourceAsStream("/menu.mid");
                if (resourceAsStream != null) {
                    MenuScreen.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
                    // SettingsStore.sound holds the music choice committed by action 106: 1 is
                    // on, 0 is off. A loop count of -1 repeats without end.
                    if (SettingsStore.sound == 1) {
                        MenuScreen.musicPlayer.setLoopCount(-1);
                        MenuScreen.musicPlayer.start();
                    }
                }
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Restarts the menu music only when music is on, a player exists and it is not already
     * STARTED; a media error is ignored and leaves it silent.
     */
    static void resumeMusic() {
        if (SettingsStore.sound == 1 && MenuScreen.musicPlayer != null && MenuScreen.musicPlayer.getState() != Player.STARTED) {
            try {
                MenuScreen.musicPlayer.setLoopCount(-1);
                MenuScreen.musicPlayer.start();
            }
            catch (MediaException ex) {}
        }
    }

    /**
     * Stops without closing, so the same player object stays available for resumeMusic.
     */
    static void stopMusic() {
        synchronized (MenuScreen.lock) {
            if (MenuScreen.musicPlayer != null) {
                try {
                    MenuScreen.musicPlayer.stop();
                }
                catch (MediaException ex) {}
            }
        }
    }

    /**
     * Drops any current menu or dialog and loads the two background images; a failed load is
     * swallowed, leaving the previous image references in place.
     */
    public static final void loadImages() {
        MenuScreen.currentMenu = null;
        MenuScreen.dialog = null;
        try {
            MenuScreen.menuImage = Image.createImage("/menu.png");
            MenuScreen.hudImage = Image.createImage("/hud.png");
        }
        catch (Exception ex) {}
    }

    /**
     * Registers as its own command listener so commandAction receives the soft-key commands, reads
     * the device codes for the five game directions, and loads the menu and scroll-list images.
     */
    public MenuScreen(final App app) {
        MenuScreen.instance = this;
        MenuScreen.app = app;
        MenuScreen.display = Display.getDisplay(app);
        this.setCommandListener(this);
        this.setFullScreenMode(true);
        MenuScreen.LEFT = getKeyCode(Canvas.LEFT);
        MenuScreen.RIGHT = getKeyCode(Canvas.RIGHT);
        MenuScreen.UP = getKeyCode(Canvas.UP);
        MenuScreen.DOWN = getKeyCode(Canvas.DOWN);
        MenuScreen.FIRE = getKeyCode(Canvas.FIRE);
        loadImages();
        ScrollList.loadImages();
    }

    /**
     * Builds menu n, 50 to 54, from the tables and makes this canvas current; b is passed to
     * MenuView unchanged. Any other n leaves currentMenu null, so the activate call at the end
     * throws NullPointerException.
     */
    public static final void showMenu(final int n, final boolean b) {
        synchronized (MenuScreen.lock) {
            MenuScreen.currentMenu = null;
            MenuScreen.dialog = null;
            // Every soft key is removed first, so each case adds exactly the keys its screen
            // needs.
            clearSoftKeys();
            MenuScreen.display.setCurrent(MenuScreen.instance);
            switch (n) {
                case 50: {
                    MenuScreen.currentMenu = new MenuView(MenuScreen.currentLabels, MenuScreen.currentTypes, MenuScreen.currentIds, n, b, MenuScreen.selectedIndex);
                    // Out of game, selectedIndex is -1 and only the fire soft key is shown; in
                    // game OK is added as well.
                    if (MenuScreen.selectedIndex == -1) {
                        setSoftKey(5);
                    }
                    else {
                        setSoftKey(5);
                        setSoftKey(0);
                    }
                    if (!MenuScreen.inGame) {
                        MenuView.resetDepth();
                        break;
                    }
                    break;
                }
                case 51: {
                    // Each type and id is written at labelList.size() before its label is added,
                    // so all three land on the same row. At most four rows exist, so the arrays of
                    // five always have room; for example, with a saved game and out of game, rows
                    // 1 to 3 get ids 210, 52 and 112 and the last slot stays 0.
                    final Vector<String> labelList = new Vector<String>();
                    final int[] types = new int[5];
                    final int[] ids = new int[5];
                    ids[0] = (types[0] = -1);
                    labelList.addElement(StringTable.strings[59]);
                    if (SaveData.hasSavedGame()) {
                        types[labelList.size()] = 131072;
                        ids[labelList.size()] = 210;
                        labelList.addElement(StringTable.strings[62]);
                    }
                    types[labelList.size()] = 65536;
                    ids[labelList.size()] = 52;
                    labelList.addElement(StringTable.strings[63]);
                    if (!MenuScreen.inGame) {
                        types[labelList.size()] = 262144;
                        ids[labelList.size()] = 112;
                        labelList.addElement(StringTable.strings[134]);
                    }
                    final String[] labels = new String[labelList.size()];
                    labelList.copyInto(labels);
                    // The last argument is the number of the menu whose table lists this one: 50
                    // here and for menu 53, 51 for menu 52, 52 for menu 54.
                    MenuScreen.currentMenu = new MenuView(labels, types, ids, n, b, 50);
                    setSoftKey(5);
                    setSoftKey(0);
                    // Snapshots the live settings, so toggles not committed by action 106 are
                    // dropped the next time this menu opens.
                    MenuScreen.autoFireOption = Turret.autoFire;
                    MenuScreen.autoLevelOption = Turret.autoLevel;
                    MenuScreen.holdBoostOption = Turret.holdBoost;
                    MenuScreen.musicOption = SettingsStore.sound;
                    break;
                }
                case 52: {
                    String[] labels;
                    int[] types;
                    int[] ids;
                    if (!MenuScreen.inGame) {
                        // Out of game, menu 52 has an extra row 5 showing
                        // languageLabels[SettingsStore.language], which opens menu 54. Rows 1 to 4
                        // are the same in both layouts, so setLabel indices 1 to 4 stay valid
                        // either way.
                        labels = new String[] { StringTable.strings[165], new StringBuffer().append(StringTable.strings[67]).append(MenuScreen.autoLevelLabels[MenuScreen.autoLevelOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[68]).append(MenuScreen.holdBoostLabels[MenuScreen.holdBoostOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[69]).append(MenuScreen.autoFireLabels[MenuScreen.autoFireOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[70]).append(MenuScreen.musicLabels[MenuScreen.musicOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[189]).append(MenuScreen.languageLabels[SettingsStore.language]).append(StringTable.strings[151]).toString(), StringTable.strings[71] };
                        types = new int[] { -1, 262144, 262144, 262144, 262144, 65536, 262144 };
                        // Ids 97 to 99 and 104 flip pending options, 54 opens the language menu
                        // and 106 commits; rows 1 to 4 must keep this order because those actions
                        // rewrite labels by index.
                        ids = new int[] { -1, 97, 98, 99, 104, 54, 106 };
                    }
                    else {
                        labels = new String[] { StringTable.strings[165], new StringBuffer().append(StringTable.strings[67]).append(MenuScreen.autoLevelLabels[MenuScreen.autoLevelOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[68]).append(MenuScreen.holdBoostLabels[MenuScreen.holdBoostOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[69]).append(MenuScreen.autoFireLabels[MenuScreen.autoFireOption]).append(StringTable.strings[151]).toString(), new StringBuffer().append(StringTable.strings[70]).append(MenuScreen.musicLabels[MenuScreen.musicOption]).append(StringTable.strings[151]).toString(), StringTable.strings[71] };
                        types = new int[] { -1, 262144, 262144, 262144, 262144, 262144 };
                        ids = new int[] { -1, 97, 98, 99, 104, 106 };
                    }
                    MenuScreen.currentMenu = new MenuView(labels, types, ids, n, b, 51);
                    setSoftKey(5);
                    setSoftKey(0);
                    break;
                }
                case 53: {
                    // Rows 213 to 215, 201 and 202 are dialog numbers, and showDialog builds each
                    // of those dialogs with 53 as its third argument.
                    MenuScreen.currentMenu = new MenuView(new String[] { StringTable.strings[64], StringTable.strings[156], StringTable.strings[157], StringTable.strings[158], StringTable.strings[65], StringTable.strings[66] }, new int[] { -1, 131072, 131072, 131072, 131072, 131072 }, new int[] { -1, 213, 214, 215, 201, 202 }, n, b, 50);
                    setSoftKey(5);
                    setSoftKey(0);
                    break;
                }
                case 54: {
                    // Rows run actions 114 to 116, which pick languages 0 to 2 in the same order
                    // as languageLabels.
                    MenuScreen.currentMenu = new MenuView(new String[] { StringTable.strings[185], StringTable.strings[186], StringTable.strings[187], StringTable.strings[188] }, new int[] { -1, 262144, 262144, 262144 }, new int[] { -1, 114, 115, 116 }, 54, b, 52);
                    setSoftKey(5);
                    setSoftKey(0);
                    break;
                }
            }
            MenuScreen.currentMenu.activate();
            flushState(true);
        }
    }

    /**
     * Builds dialog n as a ScrollList from a title, a body text and a third number, and makes this
     * canvas current. n must be one of the cases below; otherwise dialog stays null and the show
     * call throws NullPointerException.
     */
    public static final void showDialog(final int n) {
        synchronized (MenuScreen.lock) {
            MenuScreen.currentMenu = null;
            MenuScreen.dialog = null;
            clearSoftKeys();
            MenuScreen.display.setCurrent(MenuScreen.instance);
            switch (n) {
                case 200: {
                    // Body joins pilotName, the run's total score and the score of record 0.
                    MenuScreen.dialog = new ScrollList(StringTable.strings[164], new StringBuffer().append(StringTable.strings[72]).append(" ").append(Turret.pilotName).append(StringTable.strings[73]).append(FrameState.totalScore).append(StringTable.strings[74]).append(ProgressStore.records[0].score).toString(), 50);
                    setSoftKey(0);
                    break;
                }
                case 201: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[65], StringTable.strings[152], 53);
                    setSoftKey(0);
                    break;
                }
                case 202: {
                    // Body adds the MIDlet-Version application property, one extra string only
                    // when an App flag is set, and GameCanvas.titleText.
                    MenuScreen.dialog = new ScrollList(StringTable.strings[66], new StringBuffer().append(StringTable.strings[129]).append(" ").append(App.instance.getAppProperty("MIDlet-Version")).append("\n").append(StringTable.strings[153]).append(App.isKongzhong ? StringTable.strings[182] : "").append(GameCanvas.titleText).toString(), 53);
                    setSoftKey(0);
                    break;
                }
                case 203: {
                    (MenuScreen.dialog = new ScrollList(StringTable.strings[80], StringTable.strings[154], 50)).setHeldAction(262245);
                    setSoftKey(0);
                    setSoftKey(4);
                    break;
                }
                // Dialog 204 only adds the save soft key and falls through to 211, so both show
                // the same level text; the save command reopens 211, which then has only the back
                // key.
                case 204:
                    setSoftKey(7);
                case 211: {
                    (MenuScreen.dialog = new ScrollList(Labels.cityNames[FrameState.levelIndex], Labels.levelResultText, 50)).setHeldAction(262251);
                    setSoftKey(4);
                    break;
                }
                case 205: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[82], Labels.shotDownText, 262252);
                    setSoftKey(4);
                    break;
                }
                case 207: {
                    // resetMenu runs first under the same reentrant lock, so tables, sounds and
                    // music are back in out-of-game state before the dialog appears.
                    resetMenu();
                    MenuScreen.dialog = new ScrollList(StringTable.strings[83], Labels.cityFallenText, 50);
                    setSoftKey(4);
                    break;
                }
                case 208: {
                    resetMenu();
                    MenuScreen.dialog = new ScrollList(StringTable.strings[83], Labels.cityWipedOutText, 50);
                    setSoftKey(4);
                    break;
                }
                case 209: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[64], StringTable.strings[154], 50);
                    setSoftKey(0);
                    break;
                }
                case 210: {
                    // Shows SaveData's text with load and OK soft keys; the load key is handled in
                    // commandAction.
                    MenuScreen.dialog = new ScrollList(StringTable.strings[84], SaveData.dataToString(), 51);
                    setSoftKey(6);
                    setSoftKey(0);
                    break;
                }
                case 212: {
                    // Same as dialog 200 except the name comes from record 0's label and
                    // strings[78] is appended.
                    MenuScreen.dialog = new ScrollList(StringTable.strings[164], new StringBuffer().append(new StringBuffer().append(StringTable.strings[72]).append(ProgressStore.records[0].label).append(StringTable.strings[73]).append(FrameState.totalScore).append(StringTable.strings[74]).append(ProgressStore.records[0].score).toString()).append(StringTable.strings[78]).toString(), 50);
                    setSoftKey(0);
                    break;
                }
                case 213: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[161], StringTable.strings[159], 53);
                    setSoftKey(0);
                    break;
                }
                case 214: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[162], StringTable.strings[160], 53);
                    setSoftKey(0);
                    break;
                }
                case 215: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[163], StringTable.strings[154], 53);
                    setSoftKey(0);
                    break;
                }
                case 220: {
                    MenuScreen.dialog = new ScrollList(StringTable.strings[185], StringTable.strings[190], 52);
                    setSoftKey(4);
                    // Lowers MenuView's depth after a language choice; actions 114 to 116 have
                    // already saved that choice.
                    MenuView.popDepth();
                    break;
                }
            }
            MenuScreen.dialog.show();
        }
    }

    /**
     * Runs the action with id n; ids not listed do nothing.
     */
    public static final void handleMenuAction(final int n) {
        synchronized (MenuScreen.lock) {
            switch (n) {
                case 95: {
                    // Clears the run with levelIndex -1 and score 0, and resetMenu switches tables
                    // before menu 50 is built from them.
                    FrameState.levelIndex = -1;
                    FrameState.totalScore = 0;
                    resetMenu();
                    showMenu(50, true);
                    break;
                }
                case 97: {
                    // One minus the option flips 0 and 1; any other value would index outside the
                    // two-entry label arrays. Each rewritten row index matches the layout built in
                    // showMenu case 52.
                    MenuScreen.autoLevelOption = 1 - MenuScreen.autoLevelOption;
                    MenuScreen.currentMenu.setLabel(new StringBuffer().append(StringTable.strings[67]).append(MenuScreen.autoLevelLabels[MenuScreen.autoLevelOption]).append(StringTable.strings[151]).toString(), 1);
                    break;
                }
                case 98: {
                    MenuScreen.holdBoostOption = 1 - MenuScreen.holdBoostOption;
                    MenuScreen.currentMenu.setLabel(new StringBuffer().append(StringTable.strings[68]).append(MenuScreen.holdBoostLabels[MenuScreen.holdBoostOption]).append(StringTable.strings[151]).toString(), 2);
                    break;
                }
                case 99: {
                    MenuScreen.autoFireOption = 1 - MenuScreen.autoFireOption;
                    MenuScreen.currentMenu.setLabel(new StringBuffer().append(StringTable.strings[69]).append(MenuScreen.autoFireLabels[MenuScreen.autoFireOption]).append(StringTable.strings[151]).toString(), 3);
                    break;
                }
                case 101: {
                    // restartFlag chooses between a new game and startTraining(false).
                    if (GameCanvas.restartFlag) {
                        App.gameCanvas.startNewGame();
                        break;
                    }
                    App.gameCanvas.startTraining(false);
                    break;
                }
                case 102: {
                    // Play begins only when restoring succeeds; otherwise the current screen
                    // stays.
                    if (SaveData.restoreProgress()) {
                        App.gameCanvas.beginGame();
                        break;
                    }
                    break;
                }
                case 103: {
                    // Cycles 0, 1, 2, then back to 0, matching the three entries in
                    // difficultyLabels.
                    ++FrameState.difficulty;
                    if (FrameState.difficulty > 2) {
                        FrameState.difficulty = 0;
                    }
                    // Writing through currentLabels changes menuLabels itself, so the row keeps
                    // the new text when menu 50 is rebuilt.
                    MenuScreen.currentLabels[4] = new StringBuffer().append(StringTable.strings[58]).append(MenuScreen.difficultyLabels[FrameState.difficulty]).append(StringTable.strings[151]).toString();
                    MenuScreen.currentMenu.setLabel(MenuScreen.currentLabels[4], 4);
                    break;
                }
                case 104: {
                    MenuScreen.musicOption = 1 - MenuScreen.musicOption;
                    // Row 4 of menu 52 is the music row in both layouts.
                    MenuScreen.currentMenu.setLabel(new StringBuffer().append(StringTable.strings[70]).append(MenuScreen.musicLabels[MenuScreen.musicOption]).append(StringTable.strings[151]).toString(), 4);
                    break;
                }
                case 106: {
                    // Commits the pending values; turning music off stops the menu player and game
                    // sounds at once, while turning it on starts nothing here. Settings are then
                    // saved and the menu is cancelled.
                    Turret.holdBoost = MenuScreen.holdBoostOption;
                    Turret.autoLevel = MenuScreen.autoLevelOption;
                    Turret.autoFire = MenuScreen.autoFireOption;
                    SettingsStore.sound = MenuScreen.musicOption;
                    if (SettingsStore.sound == 0) {
                        stopMusic();
                        GameCanvas.stopSounds();
                    }
                    SettingsStore.saveSettings();
                    MenuScreen.currentMenu.cancel();
                    break;
                }
                case 108: {
                    App.gameCanvas.resumeGame();
                    break;
                }
                case 107: {
                    // levelIndex is compared with the last level index. For example, with 10
                    // levels, a value of 9 shows the ending. Before that, lives rises to at
                    // most 4 with a level-complete screen, and after that play goes straight on.
                    if (FrameState.levelIndex < Labels.cityNames.length - 1) {
                        if (FrameState.lives < 4) {
                            ++FrameState.lives;
                            App.gameCanvas.showLevelComplete();
                            break;
                        }
                        App.gameCanvas.beginGame();
                        break;
                    }
                    else {
                        App.gameCanvas.showEnding();
                        break;
                    }
                }
                case 110: {
                    // Same exit request as the exit soft key in commandAction.
                    MenuScreen.app.requestExit();
                    break;
                }
                case 111: {
                    App.gameCanvas.refreshDisplay();
                    break;
                }
                case 112: {
                    flushState(false);
                    // Only reachable from the out-of-game version of menu 51, the only table
                    // holding id 112.
                    App.gameCanvas.startTraining(true);
                    break;
                }
                // Actions 114 to 116 store and load the same language index 0 to 2, which must
                // stay within languageLabels. The choice is saved before dialog 220 pops the depth.
                case 114: {
                    clearSoftKeys();
                    SettingsStore.language = 0;
                    App.setLanguage(0);
                    SettingsStore.saveSettings();
                    showDialog(220);
                    break;
                }
                case 115: {
                    clearSoftKeys();
                    SettingsStore.language = 1;
                    App.setLanguage(1);
                    SettingsStore.saveSettings();
                    showDialog(220);
                    break;
                }
                case 116: {
                    clearSoftKeys();
                    SettingsStore.language = 2;
                    App.setLanguage(2);
                    SettingsStore.saveSettings();
                    showDialog(220);
                    break;
                }
            }
        }
    }

    /**
     * Advances the menu by time n, which paint passes as the millisecond clock truncated to int,
     * and forwards the same value to the dialog's onDrag.
     */
    public static final void updateScreens(final int n) {
        if (MenuScreen.currentMenu != null) {
            MenuScreen.currentMenu.tick(n);
        }
        if (MenuScreen.dialog != null) {
            MenuScreen.dialog.onDrag(n);
        }
    }

    /**
     * Clears a 240 by 320 area to black, draws the menu background image, then the menu and the
     * dialog on top.
     */
    public static final void paintScreens(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawBackground(graphics, false);
        if (MenuScreen.currentMenu != null) {
            MenuScreen.currentMenu.paint(graphics);
        }
        if (MenuScreen.dialog != null) {
            MenuScreen.dialog.paint(graphics);
        }
    }

    @Override
    protected void keyPressed(final int n) {
        synchronized (MenuScreen.lock) {
            // Key codes pass through Turret.rotateKeyCode first, so the direction comparisons
            // apply to the rotated code; the superclass gets first chance and directions run only
            // if it returns false.
            final int rotateKeyCode = Turret.rotateKeyCode(n);
            if (!super.handleGameKey(rotateKeyCode, false))
                handleDirectionKey(rotateKeyCode);
        }
    }

    @Override
    protected void keyReleased(final int n) {
        synchronized (MenuScreen.lock) {
            handleKeyRelease(Turret.rotateKeyCode(n));
        }
    }

    /**
     * UP moves the menu selection up but calls the dialog's scrollDown, and DOWN does the reverse;
     * FIRE acts only on a menu, and LEFT and RIGHT do nothing here.
     */
    public static final void handleDirectionKey(final int n) {
        if (n == MenuScreen.UP) {
            if (MenuScreen.currentMenu != null) {
                MenuScreen.currentMenu.moveUp();
            }
            if (MenuScreen.dialog != null) {
                MenuScreen.dialog.scrollDown();
            }
        }
        else if (n == MenuScreen.DOWN) {
            if (MenuScreen.currentMenu != null) {
                MenuScreen.currentMenu.moveDown();
            }
            if (MenuScreen.dialog != null) {
                MenuScreen.dialog.scrollUp();
            }
        }
        else if (n == MenuScreen.FIRE && MenuScreen.currentMenu != null) {
            MenuScreen.currentMenu.fire();
        }
    }

    /**
     * Any key release stops dialog scrolling, whatever the key.
     */
    public static final void handleKeyRelease(final int n) {
        if (MenuScreen.dialog != null) {
            MenuScreen.dialog.stopScroll();
        }
    }

    /**
     * On a menu the OK command calls cancel, not fire, and soft keys are cleared only when cancel
     * returns true; a dialog gets onPress.
     */
    public static final void confirmAction() {
        if (MenuScreen.currentMenu != null && MenuScreen.currentMenu.cancel()) {
            clearSoftKeys();
        }
        if (MenuScreen.dialog != null) {
            MenuScreen.dialog.onPress();
        }
    }

    /**
     * Same as confirmAction for a menu, but a dialog gets onRelease.
     */
    static final void cancelAction() {
        if (MenuScreen.currentMenu != null && MenuScreen.currentMenu.cancel()) {
            clearSoftKeys();
        }
        if (MenuScreen.dialog != null) {
            MenuScreen.dialog.onRelease();
        }
    }

    /**
     * Codes: 0 is OK, 1 exit, 4 back, 5 fire, 6 load, 7 save. Any other code adds nothing.
     */
    public static void setSoftKey(final int n) {
        switch (n) {
            case 0: {
                MenuScreen.instance.addSoftKey(MenuScreen.okCommand);
                break;
            }
            case 1: {
                MenuScreen.instance.addSoftKey(MenuScreen.exitCommand);
                break;
            }
            case 4: {
                MenuScreen.instance.addSoftKey(MenuScreen.backCommand);
                break;
            }
            case 5: {
                MenuScreen.instance.addSoftKey(MenuScreen.fireCommand);
                break;
            }
            case 6: {
                MenuScreen.instance.addSoftKey(MenuScreen.loadCommand);
                break;
            }
            case 7: {
                MenuScreen.instance.addSoftKey(MenuScreen.saveCommand);
                break;
            }
        }
    }

    /**
     * Removes all six commands, so a caller can then add exactly the set a screen needs.
     */
    public static void clearSoftKeys() {
        MenuScreen.instance.removeSoftKey(MenuScreen.okCommand);
        MenuScreen.instance.removeSoftKey(MenuScreen.exitCommand);
        MenuScreen.instance.removeSoftKey(MenuScreen.backCommand);
        MenuScreen.instance.removeSoftKey(MenuScreen.fireCommand);
        MenuScreen.instance.removeSoftKey(MenuScreen.loadCommand);
        MenuScreen.instance.removeSoftKey(MenuScreen.saveCommand);
    }

    /**
     * Commands are compared by reference against the current static fields. Load and save clear
     * the soft keys before acting; save stores progress, then reopens dialog 211.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        synchronized (MenuScreen.lock) {
            if (command == MenuScreen.okCommand) {
                confirmAction();
            }
            else if (command == MenuScreen.backCommand) {
                cancelAction();
            }
            else if (command == MenuScreen.exitCommand) {
                MenuScreen.app.requestExit();
            }
            else if (command == MenuScreen.loadCommand) {
                clearSoftKeys();
                if (SaveData.restoreProgress()) {
                    App.gameCanvas.beginGame();
                }
            }
            else if (command == MenuScreen.saveCommand) {
                clearSoftKeys();
                SaveData.saveProgress(false);
                showDialog(211);
            }
            else if (command == MenuScreen.fireCommand && MenuScreen.currentMenu != null) {
                MenuScreen.currentMenu.fire();
            }
        }
    }

    /**
     * Each paint advances the screen with the current time, then draws the menu or dialog and the
     * soft keys, all under the lock so input cannot change the screen mid-frame.
     */
    public void paint(final Graphics graphics) {
        synchronized (MenuScreen.lock) {
            updateScreens((int)System.currentTimeMillis());
            paintScreens(graphics);
            super.paintSoftKeys(graphics);
            // frameCounter runs 1 to 20; at 20 it resets to 0 and full-screen mode is set again,
            // once every 20 paints.
            if (++this.frameCounter == 20) {
                this.frameCounter = 0;
                this.setFullScreenMode(true);
            }
        }
    }

    /**
     * When b is false the menu image is drawn through TextRenderer.drawImageAligned, otherwise the
     * HUD image is drawn directly; both are anchored at the top-left corner.
     */
    static void drawBackground(final Graphics graphics, final boolean b) {
        synchronized (MenuScreen.lock) {
            final int n = 0;
            if (!b) {
                TextRenderer.drawImageAligned(graphics, MenuScreen.menuImage, n, 0, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(MenuScreen.hudImage, n, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static void flushState(final boolean b) {
        synchronized (MenuScreen.lock) {
        }
    }

    static void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        // With yOffset at its initial 75 the shift is 0, so y reaches TextRenderer unchanged; a
        // yOffset of 90 would move text 15 px down.
        TextRenderer.drawString(graphics, s, n, n2 + (MenuScreen.yOffset - 75), n3);
    }

    static void drawFooter(final Graphics graphics, final String s) {
        // Spacing is the large font height minus 6, unless App.isChinese is set. For example, a 20
        // px font gives 14.
        TextRenderer.drawSpacedString(graphics, s, 24, 96, App.largePlainFont.getHeight() - (App.isChinese ? 0 : 6));
    }

    @Override
    protected void pointerPressed(final int n, final int n2) {
        // Superclass handling runs first and outside the lock; then the menu gets y measured up
        // from the 320 px bottom first and x second, so a tap at (100, 300) becomes selectAt(20,
        // 100).
        super.pointerPressed(n, n2);
        synchronized (MenuScreen.lock) {
            if (MenuScreen.currentMenu != null) {
                MenuScreen.currentMenu.selectAt(320 - n2, n);
            }
        }
    }

    /**
     * Rebuilds the commands and refills every label table from StringTable. The label arrays are
     * filled element by element, not replaced, because some are final and because currentLabels
     * may point at menuLabels or gameLabels, which then show the new text without being
     * reassigned.
     */
    static void resetDefaults() {
        MenuScreen.exitCommand = new Command(StringTable.strings[46], Command.EXIT, 1);
        MenuScreen.okCommand = new Command(StringTable.strings[15], Command.BACK, 1);
        MenuScreen.backCommand = new Command(StringTable.strings[21], Command.ITEM, 1);
        MenuScreen.fireCommand = new Command(StringTable.strings[16], Command.ITEM, 1);
        MenuScreen.loadCommand = new Command(StringTable.strings[48], Command.ITEM, 1);
        MenuScreen.saveCommand = new Command(StringTable.strings[49], Command.BACK, 1);
        MenuScreen.musicLabels[0] = StringTable.strings[50];
        MenuScreen.musicLabels[1] = StringTable.strings[51];
        MenuScreen.autoLevelLabels[0] = StringTable.strings[50];
        MenuScreen.autoLevelLabels[1] = StringTable.strings[51];
        MenuScreen.holdBoostLabels[0] = StringTable.strings[50];
        MenuScreen.holdBoostLabels[1] = StringTable.strings[51];
        MenuScreen.autoFireLabels[0] = StringTable.strings[50];
        MenuScreen.autoFireLabels[1] = StringTable.strings[51];
        MenuScreen.difficultyLabels[0] = StringTable.strings[52];
        MenuScreen.difficultyLabels[1] = StringTable.strings[53];
        MenuScreen.difficultyLabels[2] = StringTable.strings[54];
        MenuScreen.languageLabels[0] = StringTable.strings[186];
        MenuScreen.languageLabels[1] = StringTable.strings[187];
        MenuScreen.languageLabels[2] = StringTable.strings[188];
        MenuScreen.menuLabels[0] = StringTable.strings[184];
        MenuScreen.menuLabels[1] = StringTable.strings[56];
        MenuScreen.menuLabels[2] = StringTable.strings[64];
        MenuScreen.menuLabels[3] = StringTable.strings[57];
        // Uses the current difficulty, the same text that resetMenu and action 103 build.
        MenuScreen.menuLabels[4] = new StringBuffer().append(StringTable.strings[58]).append(MenuScreen.difficultyLabels[FrameState.difficulty]).append(StringTable.strings[151]).toString();
        MenuScreen.menuLabels[5] = StringTable.strings[59];
        MenuScreen.menuLabels[6] = StringTable.strings[46];
        MenuScreen.gameLabels[0] = StringTable.strings[60];
        MenuScreen.gameLabels[1] = StringTable.strings[61];
        MenuScreen.gameLabels[2] = StringTable.strings[56];
        MenuScreen.gameLabels[3] = StringTable.strings[64];
        MenuScreen.gameLabels[4] = StringTable.strings[57];
        MenuScreen.gameLabels[5] = StringTable.strings[59];
        MenuScreen.gameLabels[6] = StringTable.strings[55];
    }

    static {
        // Builds the label tables once at class load; menuLabels reads FrameState.difficulty at
        // that moment for its row 4.
        musicLabels = new String[] { StringTable.strings[50], StringTable.strings[51] };
        autoLevelLabels = new String[] { StringTable.strings[50], StringTable.strings[51] };
        holdBoostLabels = new String[] { StringTable.strings[50], StringTable.strings[51] };
        autoFireLabels = new String[] { StringTable.strings[50], StringTable.strings[51] };
        difficultyLabels = new String[] { StringTable.strings[52], StringTable.strings[53], StringTable.strings[54] };
        languageLabels = new String[] { StringTable.strings[186], StringTable.strings[187], StringTable.strings[188] };
        menuLabels = new String[] { StringTable.strings[184], StringTable.strings[56], StringTable.strings[64], StringTable.strings[57], new StringBuffer().append(StringTable.strings[58]).append(difficultyLabels[FrameState.difficulty]).append(StringTable.strings[151]).toString(), StringTable.strings[59], StringTable.strings[46] };
        // Parallel with menuLabels, seven rows; for example, row 5 pairs type 65536 with id 51,
        // which showMenu builds as the menu listing the settings and load rows.
        menuTypes = new int[] { -1, 131072, 65536, 131072, 262144, 65536, 262144 };
        menuIds = new int[] { -1, 203, 53, 200, 103, 51, 110 };
        gameLabels = new String[] { StringTable.strings[60], StringTable.strings[61], StringTable.strings[56], StringTable.strings[64], StringTable.strings[57], StringTable.strings[59], StringTable.strings[55] };
        gameTypes = new int[] { -1, 262144, 131072, 65536, 131072, 65536, 262144 };
        // In game, row 1 runs action 111, which calls refreshDisplay, and row 6 runs action 95,
        // which ends the run and returns to menu 50.
        gameIds = new int[] { -1, 111, 203, 53, 200, 51, 95 };
        lock = new Object();

        MenuScreen.yOffset = 75;
    }
}
