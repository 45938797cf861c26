import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable panel of word-wrapped text with a title.
 *
 * <p>The text is wrapped to 228 pixels with {@link App#largePlainFont}. Lines
 * between 83 and 220 are drawn, those near the edges in the edge color, and a
 * scroll bar is shown while the text does not fit. A press fades the colors
 * over 500 time units and then triggers the tap or held action.</p>
 *
 * @see MenuScreen
 */
public final class ScrollList
{

	// -------------------------------------------------------------------------
	// Actions
	// -------------------------------------------------------------------------

	// action triggered by onPress
	private int actionCode;
	// action triggered by onRelease, -1 if none
	private int heldActionCode = -1;

	// -------------------------------------------------------------------------
	// Rendered content
	// -------------------------------------------------------------------------

	private String[] lines; // word-wrapped lines
	private int lineCount; // number of lines
	private int contentHeight; // total pixel height of all lines

	// -------------------------------------------------------------------------
	// Layout
	// -------------------------------------------------------------------------

	private final int top = 78;
	private final int bottom = 55;
	private int lineHeight = App.largePlainFont.getHeight();
	private int scrollSpeed;

	// -------------------------------------------------------------------------
	// Scrolling state
	// -------------------------------------------------------------------------

	private int scrollOffset; // current y-offset of the text
	private int scrollDirection = 0; // 0=stopped, 1=down, -1=up
	private boolean returning = false; // true while scrolling in after show()
	private int pressTime = 0; // time of the press
	private int pressProgress = 0; // press fade progress

	// -------------------------------------------------------------------------
	// Pressed state
	// -------------------------------------------------------------------------

	private String text = null; // title text
	private int prevTouchY;
	private int touchY;
	private boolean holding = false;
	private boolean pressed = false;
	private boolean initialized = false;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Creates a scroll list.
	 *
	 * @param text      title text
	 * @param msg       text to wrap into lines
	 * @param tapAction action triggered by {@link #onPress()}
	 */
	public ScrollList( final String text, final String msg, int tapAction )
	{
		// The text is wrapped once here, so changing it needs a new list.
		this.text = text;
		wrapText( msg );
		this.actionCode = tapAction;
		MenuScreen.flushState( true );
	}

	// -------------------------------------------------------------------------
	// Color tables, one per component (red, green, blue), slots 0–8:
	// [0]=title [1]=inner lines [2]=scroll bar
	// [3]=pressed target [4]=edge lines
	// [5]..[8]=slots 0, 1, 2 and 4 faded toward [3] while pressed
	// -------------------------------------------------------------------------

	private static int hoverPalette[] = { 0x00ff, 50, 0x00ff, 37, 43, 0, 0, 0, 0 };
	private static int focusPalette[] = { 0x00ff, 0xff, 0xff, 75, 165, 0, 0, 0, 0 };
	private static int pressPalette[] = { 0x00ff, 50, 0x0000, 36, 43, 0, 0, 0, 0 };
	private static int idlePalette[] = { 0x00ff, 0xff, 95, 48, 128, 0, 0, 0, 0 };
	private static int activePalette[] = { 0x00ff, 0xff, 143, 48, 128, 0, 0, 0, 0 };
	private static int selectPalette[] = { 0x00ff, 0xff, 210, 48, 128, 0, 0, 0, 0 };
	/**
	 * redLevels is the same array as idlePalette, greenLevels as activePalette and blueLevels as
	 * selectPalette. Slots 5 to 8 are written through them, and because they are static every
	 * ScrollList shares them.
	 */
	private static int redLevels[] = idlePalette;
	private static int greenLevels[] = activePalette;
	private static int blueLevels[] = selectPalette;

	// -------------------------------------------------------------------------
	// Scroll bar images
	// -------------------------------------------------------------------------

	private static Image scrollBarImage;
	private static Image scrollThumbImage;

	void setHeldAction( int actionCode )
	{
		heldActionCode = actionCode;
	}

	static void loadImages()
	{
		try
		{
			// An exception leaves the images unset, and paint then throws once the scroll bar is
			// needed. Call this before painting a list.
			scrollBarImage = Image.createImage( "/scroll_bar.png" );
			scrollThumbImage = Image.createImage( "/scroll_thumb.png" );
		}
		catch ( Exception e )
		{
		}
	}

	// -------------------------------------------------------------------------
	// Word-wraps the text into lines and precomputes the total pixel height.
	// -------------------------------------------------------------------------

	private void wrapText( String msg )
	{
		// contentHeight is lineCount times lineHeight, so 12 lines of 20 pixels give 240.
		lines = TextRenderer.wrapText( msg, App.largePlainFont, 228 );
		lineCount = lines.length;
		contentHeight = lineCount * lineHeight;
	}

	// -------------------------------------------------------------------------
	// Makes the list visible and scrolls the text in from the bottom.
	// -------------------------------------------------------------------------

	public void show()
	{
		initialized = true;
		// Starts at 220, the bottom of the visible band, and moves up by scrollSpeed each paint
		// until the first line reaches 83 + lineHeight. scrollUp, scrollDown and stopScroll are
		// ignored until then.
		scrollOffset = 220;
		scrollDirection = -1;
		returning = true;
		MenuScreen.flushState( true );
	}

	public void scrollDown()
	{
		if ( !returning )
			scrollDirection = 1;
	}

	public void onDrag( final int newY )
	{
		// The position is recorded before the initialized check, so drags before open still update
		// it. A previous value of 0 counts as no sample and leaves scrollSpeed unchanged.
		prevTouchY = touchY;
		touchY = newY;
		if ( !initialized )
			return;
		if ( prevTouchY != 0 )
			scrollSpeed = FixedMath.mul( 3300, touchY - prevTouchY );
		if ( pressed )
		{
			// newY also serves as the clock of the press fade: the action fires once it exceeds
			// the value stored at the press by more than 500.
			if ( touchY > ( pressTime + 500 ) )
			{
				int buttonAction = holding ? heldActionCode : actionCode;
				// Actions with bit 0x40000 go to handleMenuAction with their low 16 bits. While
				// MenuScreen.dirty is set the press stays active and is retried on the next call.
				// Other actions open the menu given by their low 16 bits.
				if ( ( buttonAction & 0x40000 ) != 0 )
				{
					if ( !MenuScreen.dirty )
					{
						MenuScreen.handleMenuAction( buttonAction & 0xffff );
						holding = false;
						pressed = false;
					}
				}
				else
				{
					MenuScreen.showMenu( buttonAction & 0xffff, true );
					holding = false;
					pressed = false;
				}
			}
			else
			{
				// Fade fraction with 65536 as full. 250 after the press gives 32768, an even mix
				// of each slot and slot 3.
				pressProgress = FixedMath.div( touchY - pressTime, 500 );
				redLevels[5] = FixedMath.mul( redLevels[0], ( 65536 - pressProgress ) ) + FixedMath.mul( redLevels[3], pressProgress );
				greenLevels[5] = FixedMath.mul( greenLevels[0], ( 65536 - pressProgress ) ) + FixedMath.mul( greenLevels[3], pressProgress );
				blueLevels[5] = FixedMath.mul( blueLevels[0], ( 65536 - pressProgress ) ) + FixedMath.mul( blueLevels[3], pressProgress );
				redLevels[6] = FixedMath.mul( redLevels[1], ( 65536 - pressProgress ) ) + FixedMath.mul( redLevels[3], pressProgress );
				greenLevels[6] = FixedMath.mul( greenLevels[1], ( 65536 - pressProgress ) ) + FixedMath.mul( greenLevels[3], pressProgress );
				blueLevels[6] = FixedMath.mul( blueLevels[1], ( 65536 - pressProgress ) ) + FixedMath.mul( blueLevels[3], pressProgress );
				redLevels[7] = FixedMath.mul( redLevels[2], ( 65536 - pressProgress ) ) + FixedMath.mul( redLevels[3], pressProgress );
				greenLevels[7] = FixedMath.mul( greenLevels[2], ( 65536 - pressProgress ) ) + FixedMath.mul( greenLevels[3], pressProgress );
				blueLevels[7] = FixedMath.mul( blueLevels[2], ( 65536 - pressProgress ) ) + FixedMath.mul( blueLevels[3], pressProgress );
				redLevels[8] = FixedMath.mul( redLevels[4], ( 65536 - pressProgress ) ) + FixedMath.mul( redLevels[3], pressProgress );
				greenLevels[8] = FixedMath.mul( greenLevels[4], ( 65536 - pressProgress ) ) + FixedMath.mul( greenLevels[3], pressProgress );
				blueLevels[8] = FixedMath.mul( blueLevels[4], ( 65536 - pressProgress ) ) + FixedMath.mul( blueLevels[3], pressProgress );
			}
			return;
		}
		return;
	}

	// -------------------------------------------------------------------------
	// Draws the title, the scroll bar while the text does not fit, and each
	// visible line in the inner or edge color.
	// -------------------------------------------------------------------------

	public void paint( Graphics g )
	{
		if ( !initialized )
			return;
		if ( pressed )
			g.setColor( redLevels[5], greenLevels[5], blueLevels[5] );
		else
			g.setColor( redLevels[0], greenLevels[0], blueLevels[0] );
		g.setFont( App.largePlainFont );
		MenuScreen.drawFooter( g, text );
		// Moves by the speed of the last drag on every paint, not only while dragging.
		scrollOffset += ( scrollDirection * scrollSpeed );
		boolean atTop = false, atBottom = false;
		if ( returning )
		{
			// Stops the entry scroll with the first line one lineHeight below 83.
			if ( scrollOffset <= ( 83 + lineHeight ) )
			{
				scrollOffset = 83 + lineHeight;
				scrollDirection = 0;
				returning = false;
			}
		}
		else
		{
			// The clamps keep the last line ending lineHeight above 220 and the first line
			// starting lineHeight below 83. Text shorter than that band hits both clamps, the top
			// clamp wins, and the bar is hidden.
			if ( ( scrollOffset + contentHeight ) <= ( 220 - lineHeight ) )
			{
				scrollOffset = 220 - lineHeight - contentHeight;
				atBottom = true;
			}
			if ( scrollOffset >= ( 83 + lineHeight ) )
			{
				scrollOffset = 83 + lineHeight;
				atTop = true;
			}
			if ( pressed )
				g.setColor( redLevels[7], greenLevels[7], blueLevels[7] );
			else
				g.setColor( redLevels[2], greenLevels[2], blueLevels[2] );
			if ( ( atBottom == false ) || ( atTop == false ) )
			{
				TextRenderer.drawImageAligned( g, scrollBarImage, 267, 98, Graphics.LEFT | Graphics.TOP );
				int barHeight = scrollBarImage.getHeight() - scrollThumbImage.getHeight();
				// A local copy shadowing the field, clamped so the thumb never passes the bottom
				// of the bar.
				int scrollOffset = 101 - this.scrollOffset;
				int contentSpan = contentHeight - barHeight + 1;
				if ( scrollOffset > contentSpan )
					scrollOffset = contentSpan;
				TextRenderer.drawImageAligned( g, scrollThumbImage, 268, 98 + ( ( barHeight * scrollOffset ) / contentSpan ), Graphics.LEFT | Graphics.TOP );
			}
		}
		for ( int i = 0; i < lineCount; ++i )
		{
			int lineY = scrollOffset + i * lineHeight;
			// Lines not fully inside 83 to 220 are skipped. Lines within 10 pixels of either edge
			// use the edge color.
			if ( ( lineY < 83 ) || ( ( lineY + lineHeight ) > 220 ) )
				continue;
			if ( ( lineY < 93 ) || ( ( lineY + lineHeight ) > 210 ) )
			{
				if ( pressed )
					g.setColor( redLevels[8], greenLevels[8], blueLevels[8] );
				else
					g.setColor( redLevels[4], greenLevels[4], blueLevels[4] );
			}
			else
			{
				if ( pressed )
					g.setColor( redLevels[6], greenLevels[6], blueLevels[6] );
				else
					g.setColor( redLevels[1], greenLevels[1], blueLevels[1] );
			}
			MenuScreen.drawText( g, lines[i], 50, lineY, Graphics.TOP | Graphics.LEFT );
		}
	}

	public void scrollUp()
	{
		if ( !returning )
			scrollDirection = -1;
	}

	public void stopScroll()
	{
		if ( !returning )
			scrollDirection = 0;
	}

	// -------------------------------------------------------------------------
	// Starts the press fade for the tap action.
	// -------------------------------------------------------------------------

	public void onPress()
	{
		pressed = true;
		// Stores the fade start on the same scale as the onDrag positions.
		pressTime = touchY;
		if ( ( actionCode & 0x40000 ) != 0 )
		{
			MenuScreen.flushState( false );
		}
	}

	// -------------------------------------------------------------------------
	// Starts the press fade for the held action, or for the tap action if
	// there is none.
	// -------------------------------------------------------------------------

	public void onRelease()
	{
		// -1 means there is no held action, so the tap action runs instead.
		if ( heldActionCode == -1 )
		{
			onPress();
		}
		else
		{
			holding = true;
			pressed = true;
			pressTime = touchY;
			if ( ( heldActionCode & 0x40000 ) != 0 )
			{
				MenuScreen.flushState( false );
			}
		}
	}
}
