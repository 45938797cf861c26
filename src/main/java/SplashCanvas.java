/*
 * Shows a splash image and several lines of text on a full-screen canvas for just over three
 * seconds. show blocks its caller and repaints in a loop until 3000 ms have passed. paint sets
 * finished once a frame has been drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {
	private Display display;

	private Image splashImage;

	public static boolean finished = false;

	public SplashCanvas(Display display) {
		setFullScreenMode(true);
		this.display = display;
		finished = false;
	}

	public void show() {
		setFullScreenMode(true);
		try {
			splashImage = Image.createImage("/fox.png");
		} catch (IOException e) {
			// If the image cannot be loaded, the splash is skipped entirely and the canvas is
			// never made current.
			return;
		}
		long time = System.currentTimeMillis();
		display.setCurrent(this);
		while (true) {
			repaint();
			serviceRepaints();
			Thread.yield();
			if (System.currentTimeMillis() - time > 3000)
				return;
		}
	}

	public void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (splashImage != null)
			TextRenderer.drawImageAligned(graphics, splashImage, 160, 33, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(11447982);
		Font font = App.plainFont;
		graphics.setFont(font);
		// Text lines are stacked one font height apart from y 145, so the fourth line sits at 145
		// plus three heights.
		int text_pos = font.getHeight();
		TextRenderer.drawString(graphics, "Independence Day", 160, 145, Graphics.TOP | Graphics.HCENTER);
		TextRenderer.drawString(graphics, "Available on DVD and video", 160,
				145 + text_pos, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16777215);
		TextRenderer.drawString(graphics, "www.movies.example", 160,
				145 + (text_pos << 1), Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(11447982);
		TextRenderer.drawString(graphics, "(c) 2004 Example Studios", 160, 145 + text_pos
				* 3, Graphics.TOP | Graphics.HCENTER);
		finished = true;
	}
}
