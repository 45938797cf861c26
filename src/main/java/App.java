/*
 * Runs the MIDlet lifecycle and keeps the shared fonts, display and game canvas in static fields
 * that the rest of the program reads. The first startApp does the setup: it loads settings, picks
 * the language, runs the splash, builds the game canvas and menu, and starts the game thread once
 * resources load. Later startApp calls only clear paused and resume music. setLanguage loads a
 * string table and then rebuilds what depends on it, so it needs instance to be set first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet
{
    static final Font boldFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static final Font plainFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font smallBoldFont  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font largeBoldFont  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static final Font largePlainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Set on the first startApp; setLanguage reads app properties through it.
     */
    static App instance;
    private MenuScreen menuScreen;

    static Display display;
    static GameCanvas gameCanvas;
    static int frameCounter;
    static String currentLanguage;
    static boolean isChinese;
    static boolean isKongzhong;
    static boolean initializing;
    static boolean paused;

    /**
     * Only clears initializing; no other lifecycle call happens here.
     */
    final void requestExit()
    {
        initializing = false;
    }

    public final void destroyApp(boolean flag)
    {
    }

    public final void pauseApp()
    {
        // A game in progress is sent to the menu, so resuming does not drop the player straight
        // back into play.
        paused = true;
        MenuScreen.stopMusic();
        
        if(gameCanvas.isPlaying())
            MenuScreen.showMenu(50, false);
    }

    public final void startApp()
    {
        // Guards the one-time setup, so a resume after pauseApp goes straight to clearing paused.
        if(instance == null)
        {
            initializing = true;
            instance = this;
            display = Display.getDisplay(this);
            SettingsStore.loadSettings();
            setLanguage(SettingsStore.language);

            String s;
            // Set before the splash is built because SplashScreen's static delays read isKongzhong
            // when that class first loads.
            if((s = getAppProperty("Distributor")) != null && s.equals("kongzhong"))
                isKongzhong = true;
            (new SplashScreen(display)).runSplash();
            gameCanvas = new GameCanvas();
            menuScreen = new MenuScreen(this);
            
            // If resources fail to load, the canvas is never shown and its thread never starts.
            if(gameCanvas.loadResources())
            {
                display.setCurrent(gameCanvas);
                gameCanvas.startThread();
            }
        }
        paused = false;
        MenuScreen.resumeMusic();
    }

    /**
     * Version 0 chooses automatically, 1 forces English and 2 Chinese; any other value falls back
     * to English.
     */
    static void setLanguage(int version)
    {
        String langCode = null;
        switch(version)
        {
        case 0:
            String s;
            // intern lets == compare by content, since string literals are interned. The
            // Default-Language property wins over the device locale: "sc" gives zh-CN whatever the
            // locale is.
            if((s = instance.getAppProperty("Default-Language")) != null && s.intern() == "en")
            {
                langCode = "en";
                break;
            }
            if(s != null && s.intern() == "sc")
            {
                langCode = "zh-CN";
                break;
            }
            if((s = System.getProperty("microedition.locale")) != null && s.intern() == "zh-CN")
            {
                langCode = "zh-CN";
                break;
            }
            langCode = "en";
            break;

        case 1:
            langCode = "en";
            break;

        case 2:
            langCode = "zh-CN";
            break;
        }
        
        if(langCode == null)
            langCode = "en";
        
        // Follows the code actually loaded; the English fallback below sets it back to false.
        isChinese = langCode.startsWith("zh");
        
        try
        {
            StringTable.load("/lang/" + langCode + ".lng");
        }
        catch(IOException e)
        {
            // If the English table also fails, the earlier table stays loaded and isChinese keeps
            // the value set above.
            try
            {
                StringTable.load("/lang/en.lng");
                isChinese = false;
            }
            catch(IOException e2) { }
        }
        
        // These run after every language change, even when both loads failed.
        GameCanvas.initCommands();
        ProgressStore.createCommands();
        MenuScreen.resetDefaults();
        Labels.initStrings();
        Turret.resetPilotName();
    }
}
