/*
 * Animates one line of menu text through a small state machine. handleEvent changes the state,
 * update advances it from a clock value each frame, and paint draws whatever update last computed.
 * State 1 types the text out behind an underscore cursor, state 3 adds a leading ">" marker, state
 * 5 fades the colour and state 6 draws nothing. moveTo also sets state 2 and slides the position
 * over a duration, alongside the state logic.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedText {

	private int mode;
	private boolean selected = false;

	private String text = null;
	private int textLength = 0;

	private int visibleChars = 0;

	private int frameDelta = 0;

	private int accumulator = 0;

	private int fadeStartTime = 0;
	private int fadeProgress = 0;

	private int x;
	private int y;

	private int moveStartTime = 0;
	private int moveDuration = 0;

	private int startX;
	private int startY;

	private int targetX;
	private int targetY;

	private boolean moving = false;

	private int state = 6;

	private int currentTime = 0;

	/**
	 * Each colour table is indexed by state. Entry 0 is used when selected, entries 1 to 3 by
	 * those states, entry 4 is the fade target, and entry 5 holds the colour computed during a
	 * fade.
	 */
	private static int[] highlightColors = new int[] { 255, 50, 50, 255, 37, 0 };

	private static int[] whiteColors = new int[] { 255, 255, 255, 255, 75, 0 };

	private static int[] dimColors = new int[] { 255, 50, 50, 0, 36, 0 };

	private static int[] greenColors = new int[] { 255, 95, 255, 95, 48, 0 };

	private static int[] lightGreenColors = new int[] { 255, 143, 255, 143, 48,
			0 };

	private static int[] paleGreenColors = new int[] { 255, 210, 255, 210, 48,
			0 };

	/**
	 * These alias the static arrays instead of copying them, so a fade writes entry 5 into storage
	 * shared by every instance.
	 */
	private static int[] redChannel = greenColors;

	private static int[] greenChannel = lightGreenColors;

	private static int[] blueChannel = paleGreenColors;

	public AnimatedText(String str, int length) {
		text = str;
		mode = length;
		textLength = text.length();
	}

	/**
	 * Event 1 works only from 6 and restarts typing at zero characters. Event 2 works from 3 or 6,
	 * event 3 from 2, and event 5 from 2, where it starts the fade. Event 0 sets selected for
	 * good, and other codes are ignored.
	 */
	public void handleEvent(int i) {
		switch (i) {
		case 1:
			if (state == 6) {
				state = 1;
				visibleChars = 0;
			}
			break;

		case 0:
			selected = true;
			break;

		case 2:
			if (state == 3 || state == 6)
				state = 2;
			break;

		case 3:
			if (state == 2)
				state = 3;
			break;

		case 5:
			if (state == 2) {
				state = 5;
				fadeStartTime = currentTime;
			}
			break;
		}
	}

	public int getState() {
		return state;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void moveTo(int x, int y, int duration) {
		startX = this.x;
		startY = this.y;
		this.targetX = x;
		this.targetY = y;
		moveDuration = duration;
		moveStartTime = currentTime;
		moving = true;
		state = 2;
	}

	public void update(int time) {
		// On the first call currentTime is still 0, so this seeds the clock and the first delta is
		// 0 rather than the whole clock value.
		if (currentTime == 0)
			currentTime = time;
		int i = time - currentTime;
		frameDelta = i;
		currentTime = time;
		if (state == 1) {
			accumulator += i;
			// For example, deltas of 20 then 40 give an accumulator of 60. That reveals 60 / 25 =
			// 2 characters, and the remaining 10 are lost on reset.
			if (accumulator > 25) {
				visibleChars += accumulator / 25;
				accumulator = 0;
				if (visibleChars > textLength) {
					visibleChars = textLength;
					state = 2;
				}
			}
		}
		if (state == 5)
			if (currentTime < fadeStartTime + 500) {
				fadeProgress = FixedMath.div(currentTime - fadeStartTime, 500);
				// A selected item fades from entry 0 and any other from entry 2, blending toward
				// entry 4 as fadeProgress grows toward the full 65536. After 500 units the item
				// becomes hidden.
				int j = selected ? 0 : 2;
				redChannel[5] = FixedMath.mul(redChannel[j],
						65536 - fadeProgress)
						+ FixedMath.mul(redChannel[4], fadeProgress);
				greenChannel[5] = FixedMath.mul(greenChannel[j],
						65536 - fadeProgress)
						+ FixedMath.mul(greenChannel[4], fadeProgress);
				blueChannel[5] = FixedMath.mul(blueChannel[j],
						65536 - fadeProgress)
						+ FixedMath.mul(blueChannel[4], fadeProgress);
			} else {
				state = 6;
			}
		if (moving) {
			int fraction = FixedMath.div(currentTime - moveStartTime,
					moveDuration);
			if (fraction < 65536) {
				int dx = targetX - startX;
				int dy = targetY - startY;
				x = startX + FixedMath.mul(dx, fraction);
				y = startY + FixedMath.mul(dy, fraction);
			} else {
				moving = false;
				x = targetX;
				y = targetY;
			}
		}

	}

	public void paint(Graphics g) {
		g.setFont(App.largePlainFont);
		switch (state) {
		default:
			if (selected)
				g.setColor(redChannel[0], greenChannel[0], blueChannel[0]);
			else
				g.setColor(redChannel[state], greenChannel[state],
						blueChannel[state]);
			if (selected)
				MenuScreen.drawFooter(g, text);
			else
				MenuScreen.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 1:
			if (selected)
				g.setColor(redChannel[0], greenChannel[0], blueChannel[0]);
			else
				g.setColor(redChannel[1], greenChannel[1], blueChannel[1]);
			MenuScreen.drawText(g, new StringBuffer().append(
					text.substring(0, visibleChars)).append("_").toString(), x,
					y, Graphics.TOP | Graphics.LEFT);
			break;

		case 3:
			g.setColor(redChannel[3], greenChannel[3], blueChannel[3]);
			MenuScreen.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
			MenuScreen.drawText(g, ">", x - 10, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 5:
			g.setColor(redChannel[state], greenChannel[state],
					blueChannel[state]);
			MenuScreen.drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 6:
			break;
		}
	}

	boolean isHit(int x, int y) {
		int textHeight = App.largePlainFont.getHeight();
		// The subtraction is masked to 16 bits, so negative offsets become large values. Only
		// offsets 0 to 67 across and below the font height pass; a point one pixel left of x gives
		// 65535 and fails.
		return (x - this.x & 0xffff) < 68 && (y - this.y & 0xffff) < textHeight;
	}
}
