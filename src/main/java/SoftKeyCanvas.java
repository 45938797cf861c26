/*
 * Gives a Canvas two soft-key slots. Commands added fill slot 0 and slot 1, are drawn as labels
 * along the right edge of a 320 by 240 area, and are fired through commandAction from game keys or
 * from taps in two strips along the top. The slot methods synchronize on the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class SoftKeyCanvas extends Canvas implements
		CommandListener {
	private final Command[] softKeys;

	SoftKeyCanvas() {
		softKeys = new Command[2];
	}

	protected synchronized void paintSoftKeys(Graphics graphics) {
		graphics.setColor(12303291);
		Font font = App.plainFont;
		graphics.setFont(font);
		
		int textPad = 1;
		int margin = 8;
		// x sits one pixel plus the width of a 'W' inside 320.
		int x = 320 - font.charWidth('W') - textPad;
		int fontHeight = App.smallBoldFont.getHeight();
		if (softKeys[1] != null)
			TextRenderer.drawSpacedString(graphics, softKeys[1].getLabel(), x, margin,
					fontHeight);
		if (softKeys[0] != null) {
			String label = softKeys[0].getLabel();
			// The bottom label's extent is its length times fontHeight: "Back" with fontHeight 15
			// starts at 240 - 60 - 8 = 172.
			TextRenderer.drawSpacedString(graphics, label, x, 240
					- label.length() * fontHeight - margin, fontHeight);
		}
	}

	protected synchronized boolean handleGameKey(int keyCode, boolean repeat) {
		int gameAction = this.getGameAction(keyCode);
		// With repeat set, only GAME_D acts. Otherwise GAME_B uses slot 0, GAME_A uses slot 1, and
		// FIRE prefers slot 0 and falls back to slot 1.
		if (repeat) {
			if (gameAction == GAME_D && softKeys[0] != null) {
				commandAction(softKeys[0], this);
				return true;
			}
		} else {
			if (gameAction == GAME_B && softKeys[0] != null) {
				commandAction(softKeys[0], this);
				return true;
			}
			if (gameAction == GAME_A && softKeys[1] != null) {
				commandAction(softKeys[1], this);
				return true;
			}
			if (gameAction == FIRE) {
				if (softKeys[0] != null) {
					commandAction(softKeys[0], this);
					return true;
				}
				if (softKeys[1] != null) {
					commandAction(softKeys[1], this);
					return true;
				}
			}
		}
		return false;
	}

	protected synchronized void addSoftKey(Command command) {
		// A Command.BACK never takes slot 0. A command arriving when both slots are
		// taken is dropped.
		if (softKeys[0] == null && command.getCommandType() != Command.BACK)
			softKeys[0] = command;
		else if (softKeys[1] == null)
			softKeys[1] = command;
	}

	protected synchronized void removeSoftKey(Command command) {
		if (softKeys[0] == command)
			softKeys[0] = null;
		else if (softKeys[1] == command)
			softKeys[1] = null;
	}

	protected void pointerPressed(int x, int y) {
		int areaW = 110;
		int areaH = 20;
		// (v & 0xFFFF) < w tests 0 <= v < w, because a negative v masks to a large value; taps at
		// x 0..109 or 130..239 with y 0..19 become key presses.
		if ((x - 0 & 0xFFFF) < areaW && (y - 0 & 0xFFFF) < areaH)
			keyPressed(getKeyCode(Canvas.GAME_A));
		else if ((x - 130 & 0xFFFF) < areaW && (y - 0 & 0xFFFF) < areaH)
			keyPressed(getKeyCode(Canvas.GAME_B));
	}

    public abstract void commandAction(Command command, Displayable displayable);
}
