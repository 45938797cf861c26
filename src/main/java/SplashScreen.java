/*
 * Blocking splash sequence run once from App.startApp. runSplash loops on the calling thread,
 * moves m_phase on by the time since setPhase last stamped m_timeMark, and repaints after each
 * pass. Phase 0, used only when isKongzhong is set, shows a first image. Phase 1 waits, then loads
 * the next image. Phase 2 shows that image with credit text for 3000 ms, phase 3 animates a loaded
 * m3g world for 3200 ms, and phase 4 ends the loop. Any image or world load failure returns at
 * once, leaving the canvas in its current phase.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

final class SplashScreen extends Canvas
{
    private Display m_display;
    private World m_world;
    private Graphics3D m_g3d;
    private int m_phase;
    private Image m_splashImage;
    private long m_timeMark;
    /**
     * Computed when the class initialises. If App.isKongzhong is false then, both delays are 0 and
     * phases 0 and 1 pass on the first loop.
     */
    private static final int monternetDelay = App.isKongzhong ? 1500 : 0;
    private static final int cotaDelay      = monternetDelay;
    private static final int foxDelay       = App.isKongzhong ? 1500 : 0;
    private static final int cotaEnd        = cotaDelay + foxDelay;
    private static final int foxEnd         = cotaEnd + 3000;
    private static final int worldEnd       = foxEnd + 3200;

    public SplashScreen(Display display)
    {
        setFullScreenMode(true);
        m_display = display;
        // Phase -1 makes paint draw nothing until runSplash picks a starting phase.
        setPhase(-1);
    }

    public void runSplash()
    {
        m_display.setCurrent(this);
        setFullScreenMode(true);

        // Only this branch loads a first image and starts at phase 0. Otherwise phase 1 begins
        // with no image, and a white screen shows for foxDelay.
        if(App.isKongzhong)
        {
            try
            {
                // A failed load returns early; App then goes on building the game as if the splash
                // had ended.
                m_splashImage = Image.createImage("/monternet.png");
            }
            catch(IOException e) { return; }

            setPhase(0);
        }
        else
        {
            setPhase(1);
        }
        repaint();

        while(true)
        {
            // Busy loop: yields, then compares elapsed time with the current phase's limit.
            Thread.yield();
            long curTime = System.currentTimeMillis();
            long elapsedTime = curTime - m_timeMark;
            switch(m_phase)
            {
                default:
                    break;

                case 0:
                    if(elapsedTime >= monternetDelay)
                    {
                        try
                        {
                            m_splashImage = Image.createImage("/cota.png");
                        }
                        catch(IOException e) { return; }

                        setPhase(1);
                    }
                    break;

                case 1:
                    if(elapsedTime >= foxDelay)
                    {
                        try
                        {
                            m_splashImage = Image.createImage("/fox.png");
                        }
                        catch(IOException e) { return; }

                        setPhase(2);
                    }
                    break;

                case 2:
                    // After 3000 ms the world loads; a failure ends the splash, and success moves
                    // to phase 3.
                    if(elapsedTime >= 3000L)
                    {
                        if(!loadWorld())
                            return;
                    }
                    break;

                case 3:
                    if(elapsedTime >= 3200L)
                        setPhase(4);
                    else
                        m_world.animate((int)elapsedTime);
                    break;

                // Reached on the pass after phase 4 is set, so the loading text is painted once
                // before the loop returns.
                case 4:
                    setPhase(-1);
                    return;
            }
            repaint();
            serviceRepaints();
        }
    }

    public void paint(Graphics g)
    {
        switch(m_phase)
        {
            default:
                break;

            case 0:
            case 1:
                g.setColor(0xffffff);
                // Drawing assumes a 240 by 320 screen; the image is centred at its middle.
                g.fillRect(0, 0, 240, 320);
                if(m_splashImage != null)
                    g.drawImage(m_splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if(m_splashImage != null)
                    TextRenderer.drawImageAligned(g, m_splashImage, 160, 33, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xaeaeae);
                Font font = App.plainFont;
                g.setFont(font);
                // The three credit lines are spaced one font height apart, from y 145.
                int lineHeight = font.getHeight();
                TextRenderer.drawString(g, "(TM) & (c) 2004", 160, 145, Graphics.TOP | Graphics.HCENTER);
                TextRenderer.drawString(g, "Example Studios Inc.", 160, 145 + lineHeight, Graphics.TOP | Graphics.HCENTER);
                TextRenderer.drawString(g, "All rights reserved.", 160, 145 + (lineHeight << 1), Graphics.TOP | Graphics.HCENTER);
                break;

            case 3:
                // releaseTarget sits in finally so the Graphics3D target is released even if
                // render throws.
                m_g3d.bindTarget(g);
                try
                {
                    m_g3d.render(m_world);
                }
                finally
                {
                    m_g3d.releaseTarget();
                }
                break;

            case 4:
                g.setColor(0);
                g.setFont(App.boldFont);
                TextRenderer.drawString(g, "Loading...", 160, 240, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
    }

    private void setPhase(int newPhase)
    {
        m_phase = newPhase;
        // Each phase change restarts the timer, so each delay is measured from the start of its
        // own phase.
        m_timeMark = System.currentTimeMillis();
    }

    private boolean loadWorld()
    {
        m_splashImage = null;
        try
        {
            m_world = (World)javax.microedition.m3g.Loader.load("/swerve.m3g")[0];
        }
        catch(IOException e) { return false; }
        TextRenderer.setupCamera(m_world.getActiveCamera());
        m_g3d = Graphics3D.getInstance();
        setPhase(3);
        return true;
    }
}
