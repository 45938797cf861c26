/*
 * Runs one animated menu screen in which item 0 is a heading and items 1 onward are choices, each
 * an AnimatedText driven by numbered events. After activate, tick brings the items in one by one
 * and then highlights the remembered choice; key and pointer input count only from then on.
 * Choosing an item closes the menu, and on a later tick tick asks MenuScreen to open a submenu or
 * a dialog, or to run an action. cancel goes back through the action given at construction. The
 * static depth and history keep the chosen item for each menu level across instances.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuView {
	private final int firstX = 78;
	private final int firstY = 55;
	private final int itemX = 52;
	private final int itemBaseY = 83;
	private final int firstIndex = 0;
	private int mode;
	private boolean autoStart;
	/**
	 * Choice remembered per menu level, indexed by depth; a new level starts at 1, the first
	 * choice below the heading.
	 */
	private static int[] history = { 1, 1, 1, 1 };
	private String title = null;
	private String[] labels = null;
	private int[] types = null;
	/**
	 * Static like history, so nesting is tracked across successive MenuView instances; pushes stop
	 * at history.length - 1, which is 3.
	 */
	private static int depth = 0;
	private int[] params = null;
	private int count = 0;
	private AnimatedText[] items = null;
	/**
	 * Back target: bit 0x40000 selects handleMenuAction over showMenu, and the low 16 bits are the
	 * argument; -1 disables cancel.
	 */
	private int action = -1;
	private int cursor = 0;
	private int closeTick = 0;
	/**
	 * Item that closed into the heading position for a submenu or dialog; -1 while there is none.
	 */
	private int activeIndex = -1;
	private int tick;
	private boolean active = false;
	/**
	 * True until the intro ends and again once closing begins; moves, fire, cancel and taps are
	 * ignored while it is set.
	 */
	private boolean idle = true;
	private int selected = -1;
	private boolean pendingBack = false;
	private boolean exitQueued;

	public MenuView(String[] labels, int[] types, int[] params, int mode,
			boolean autoStart, int action) {
		this.labels = labels;
		this.types = types;
		this.params = params;
		this.count = this.labels.length;
		this.items = new AnimatedText[count];
		this.mode = mode;
		this.autoStart = autoStart;
		this.action = action;

		int y = App.largePlainFont.getHeight();
		for (int i = 0; i < count; i++) {
			this.items[i] = new AnimatedText(this.labels[i], firstIndex + i);
			if (i == 0) {
				this.items[i].setPosition(firstX, firstY + i * y);
				this.items[i].handleEvent(0);
			} else
			    this.items[i].setPosition(itemX, itemBaseY + i * y);
		}
		MenuScreen.flushState(true);
	}

	public void activate() {
		this.active = true;
		if (autoStart)
		    this.items[0].handleEvent(1);
		else
		    this.items[0].handleEvent(2);
		MenuScreen.flushState(true);
	}

	public void setLabel(String label, int itemIndex) {
		this.items[itemIndex].setText(label);
	}

	public void tick(int timer) {
		this.tick = timer;
		if (!this.active)
			return;
		// An item in state 2 has finished entering, so the next item is started with event 1;
		// after the last item, the choice saved for this depth is restored and highlighted with
		// event 3.
		if (this.selected == -1 && this.cursor < this.count && this.items[this.cursor].getState() == 2) {
			this.cursor++;
			if (this.cursor != this.count)
				this.items[this.cursor].handleEvent(1);
			else {
				this.selected = history[depth];
				this.items[this.selected].handleEvent(3);
				this.idle = false;
			}
		}
		for (int i = 0; i < this.count; i++)
			this.items[i].update(timer);
		// tick > closeTick holds only on a tick after the one in which closing began, which gives
		// the close animation at least one update.
		if (pendingBack && this.tick > this.closeTick + 0) {
			if ((this.action & 0x40000) != 0) { 
				// Until MenuScreen.dirty is false, pendingBack stays set and the action is retried
				// on each tick.
				if(!MenuScreen.dirty){
				    MenuScreen.handleMenuAction(this.action & 0xFFFF);
				    pendingBack=false;
				}
			} else {
				if (depth > 0)
					depth--;
				MenuScreen.showMenu(this.action & 0xFFFF, true);
				pendingBack=false;
			}
		}
		if (this.activeIndex != -1
				&& this.tick > this.closeTick + 0) {
			// activeIndex equals selected here, because setClosing sets it to the selected item; a
			// submenu saves the choice, pushes a level and starts that level at item 1.
			if (this.types[this.selected] == 65536) {
				history[depth] = this.selected;
				if (depth < history.length - 1)
					depth++;
				history[depth] = 1;
				MenuScreen.showMenu(this.params[this.activeIndex], false);
			} else if (this.types[this.selected] == 131072) {
			    history[depth] = this.selected;
			    MenuScreen.showDialog(this.params[this.selected]);
			}
		}
		if(exitQueued && !MenuScreen.dirty)
			MenuScreen.handleMenuAction(111);
        if (SettingsStore.sound == 1)
            MenuScreen.resumeMusic();
	}

	public void paint(Graphics g) {
		if (!this.active)
			return;
		for (int i = 0; i < this.count; i++)
			this.items[i].paint(g);
	}

	public void moveUp() {
		if (this.idle)
			return;
		this.items[this.selected].handleEvent(2);
		// The index wraps within 1..count-1 so the heading is skipped: with 4 items, moving up
		// from 1 goes to 3.
		if (this.selected > 1)
			this.selected--;
		else
			this.selected = this.count - 1;
		this.items[this.selected].handleEvent(3);
	}

	public void moveDown() {
		if (this.idle)
			return;
		this.items[this.selected].handleEvent(2);
		// With 4 items, moving down from 3 wraps to 1.
		if (this.selected < this.count - 1)
			this.selected++;
		else
			this.selected = 1;
		this.items[this.selected].handleEvent(3);
	}

	public boolean fire() {
		if (this.idle)
			return false;
		// Returns true when the key was used; an action item in mode 52, or any other type,
		// returns false.
		if (this.types[this.selected] == 65536
				|| this.types[this.selected] == 131072)
			setClosing(true);
		else if (this.types[this.selected] == 262144) {
			// Action 111 is not run here: flushState(false) comes first, and tick runs the action
			// once MenuScreen.dirty clears.
			if (this.params[this.selected] == 111) {
				MenuScreen.flushState(false);
				this.exitQueued=true;
			} else {
				MenuScreen.handleMenuAction(this.params[this.selected]);
			}
			if (this.mode == 52)
				return false;
		} else
			return false;
		return true;
	}

	public boolean cancel() {
		if (this.idle || this.action == -1)
			return false;
		this.pendingBack = true;
		setClosing(false);
		return true;
	}

	private void setClosing(boolean toClosedForm) {
		// A closing menu takes no more keys; the next menu or dialog replaces it.
		this.idle = true;
		this.closeTick = this.tick;
		// The chosen item either glides to the heading position or plays events 2 and 5; every
		// other item gets event 5.
		for (int i = 0; i < this.count; i++) {
			if (this.selected == i) {
				if (toClosedForm) {
					this.activeIndex = i;
					this.items[i].moveTo(firstX, firstY, 0);
				} else {
					this.items[i].handleEvent(2);
					this.items[i].handleEvent(5);
				}
			} else
				this.items[i].handleEvent(5);
		}
	}

	static void resetDepth() {
		depth = 0;
	}

	static void popDepth() {
		depth--;
	}

	void selectAt(int pointerX, int pointerY) {
		if (!this.idle) {
			// Scans from the last item down to item 1, so the first hit found wins and the heading
			// is never selected.
			for (int i=this.count;--i>0;)
				if(items[i].isHit(pointerX, pointerY)){
					this.items[this.selected].handleEvent(2);
					this.selected = i;
					this.items[i].handleEvent(3);
					fire();
					break;
				}
		}
	}
}
