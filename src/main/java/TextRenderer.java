/*
 * Draws text and digits on a screen used rotated by 270 degrees, passing Sprite.TRANS_ROT270 and
 * mapping logical y to device y 320 - y. Strings are rasterized once into transparent images kept
 * in a 16-slot cache keyed by characters and color. Digits are cut from one strip image per size.
 * Callers fill g_char_buffer before drawCharBuffer, as drawString does, and wrapText splits text
 * into lines for a pixel width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Camera;

class TextRenderer
{
	// colors and fonts for each text size
	private static final int colors[] = { 0x00ffffff, 0x0000ff00, 0x0000ff00 };
	private static final Font fonts[] = { App.largeBoldFont, App.smallBoldFont, App.largeBoldFont };
	
	// images and sizes for fast numeric characters
	private static final Image number_images[] = new Image[3];
	/**
	 * For each size, the width of each digit and its x start within the strip, filled on first
	 * use.
	 */
	private static final int number_widths[][] = new int[3][10];
	private static final int number_pos[][] = new int[3][10];
	private static final char numbers[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
	
	// reusable image and its buffer. used only for rasterizing text.
	private static Image scratch_image;
	private static int scratch_rgb[];
	
	// scratch buffer for string drawing
	final static char g_char_buffer[] = new char[64];
	
	// image cache
	private static final char cached_strings[][] = new char[16][];
	private static final Image cached_strings_images[] = new Image[16];
	private static final int cached_strings_color[] = new int[16];
	private static int cache_pos;
	
	static private int FixAlignment( int alignment )
	{
		// Remaps anchor bits for the rotation: LEFT becomes BOTTOM, RIGHT TOP, TOP LEFT, BOTTOM
		// RIGHT, and the center bits swap; TOP|LEFT, 20, gives 32 + 4 = 36, BOTTOM|LEFT.
		return ( alignment & 0x4 ) << 3 | ( alignment & 0x9 ) << 1 | ( alignment & 0x2 ) >> 1 | ( alignment & 0x30 ) >> 2;
	}
	
	/**
	 * Returns a w by h image of the text with the fill color made transparent; the scratch image
	 * only grows, so it may be larger than the text.
	 */
	private static Image RenderString( char str[], int n, Font font, int color )
	{
		int h = font.getHeight();
		int w = font.charsWidth( str, 0, n );
		
		int w_h = w * h;
		
		// scratch image is used to draw text into, so that a transparent image can be built from it
		if ( scratch_image == null )
		{
			scratch_image = Image.createImage( w, h );
			scratch_rgb = new int[w_h];
		}
		else
		{
			int s_w_h = scratch_image.getHeight();
			int s_w_w = scratch_image.getWidth();
			
			// ensure the scratch image is big enough
			if ( ( h > s_w_h ) || ( w > s_w_w ) )
			{
				if ( h > s_w_h ) s_w_h = h;
				if ( w > s_w_w ) s_w_w = w;
				scratch_image = Image.createImage( s_w_w, s_w_h );
				scratch_rgb = new int[s_w_w * s_w_h];
			}
		}
		
		Graphics g = scratch_image.getGraphics();
		
		// set alpha color
		g.setColor( 0x00ff00ff );
		g.fillRect( 0, 0, w, h );
		
		// Matching against the pixel as stored, not the literal, keeps the comparison exact
		// however the image holds the color.
		scratch_image.getRGB( scratch_rgb, 0, 1, 0, 0, 1, 1 );
		
		int alpha_color = scratch_rgb[0];
		
		g.setFont( font );
		g.setColor( color );
		g.drawChars( str, 0, n, 0, 0, Graphics.TOP | Graphics.LEFT );
		
		// map the alpha color to alpha transparency
		int n_pix = w * h;
		
		scratch_image.getRGB( scratch_rgb, 0, w, 0, 0, w, h );
		
		for ( int i = 0; i < n_pix; ++i )
		{
			if ( scratch_rgb[i] == alpha_color )
				scratch_rgb[i] = 0x00000000;
		}
		
		return Image.createRGBImage( scratch_rgb, w, h, true );
	}
	
	static void setupCamera( Camera camera )
	{
		// The user object marks a camera as already converted, so repeated calls leave it
		// unchanged.
		if ( camera.getUserObject() != null )
			return;
		
		// convert the field-of-view to an aspect of 0.75
		
		float argv[] = new float[4];
		
		camera.getProjection( argv );
		
		// The new vertical fov is 2*atan(tan(fov/2)*aspect/0.75) in degrees, which keeps the
		// horizontal extent while the aspect becomes 0.75.
		float fov = ( FixedMath.atan( (float)Math.tan( argv[0] * 0.017453292f / 2 ) * argv[1] / 0.75f ) * 2 ) * 57.29578f;
		
		camera.setPerspective( fov, 0.75f, argv[2], argv[3] );
		
		camera.setOrientation( 90, 0, 0, -1 );
		camera.setUserObject( camera );
	}
	
	static void drawOutline( Graphics g, int offset, int x, int h, int w )
	{
		// Offset 10 and h 20 give a rectangle from device y 290 to 310.
		g.drawRect( x, 320 - offset - h, w, h );
	}
	
	static void fillBar( Graphics g, int offset, int x, int h, int w )
	{
		g.fillRect( x, 320 - offset - h, w, h );
	}
	
	static void drawImageAligned( Graphics g, Image image, int y, int x, int alignment )
	{
		// The y argument becomes device y 320 - y, so y 267 lands at device y 53.
		g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, x, 320 - y, FixAlignment( alignment ) );
	}
	
	static int drawCharBuffer( Graphics g, final int n, int y, int x, int alignment, int size )
	{
		// An n of zero or less draws nothing and returns 0; size -1 selects the cached string
		// path, and 0 to 2 select the digit strips.
		if ( n > 0 )
		{
			// handle strings specially:
			if ( size == -1 )
			{
				// for strings, check if string has already been rendered (and cached)
				
				int check_pos = 0;
				int i = 0;
				
				for ( ; i < 16; ++i )
				{
					// The search starts at cache_pos and wraps over all 16 slots; a hit needs the
					// same length, characters and current color.
					check_pos = ( cache_pos + i ) & 0xf;
					
					char cached_str[] = cached_strings[check_pos];
					
					// check if strings match and return cached image if they do
					if ( ( cached_str != null ) && ( cached_str.length == n ) )
					{
						int c = 0;
						
						while ( ( c < n ) && ( g_char_buffer[c] == cached_str[c] ) )
							++c;
						
						if ( c == n )
						{
							if ( cached_strings_color[check_pos] == g.getColor() )
								break;
						}
					}
				}
				
				// On a miss check_pos is left at (cache_pos + 15) & 0xf, the slot just behind the
				// start, which is overwritten and becomes cache_pos; starting from 0, misses fill
				// slot 15, then 14.
				if ( i == 16 )
				{
					// no string found - cache the new one
					int pos = check_pos;
					
					cache_pos = pos;
					
					
					if ( ( cached_strings[pos] == null ) || ( cached_strings[pos].length != n ) )
						cached_strings[pos] = new char[n];
					
					char dst_string[] = cached_strings[pos];
					
					System.arraycopy( g_char_buffer, 0, dst_string, 0, n );
					cached_strings_color[pos] = g.getColor();
					cached_strings_images[pos] = RenderString( g_char_buffer, n, g.getFont(), g.getColor() );
				}
				
				g.drawRegion( cached_strings_images[check_pos], 0, 0, cached_strings_images[check_pos].getWidth(), cached_strings_images[check_pos].getHeight(), Sprite.TRANS_ROT270, x, 320 - y, FixAlignment( alignment ) );
				return cached_strings_images[check_pos].getWidth();
			}
			
			if ( number_images[size] == null )
			{
				// generate number images now
				number_images[size] = RenderString( numbers, 10, fonts[size], colors[size] );
				for ( int i = 0; i < 10; ++i )
				{
					number_widths[size][i] = fonts[size].charWidth( numbers[i] );
					// Starts are running sums of widths: widths 7, 5 and 6 give starts 0, 7 and
					// 12.
					number_pos[size][i] = ( i > 0 ) ? ( number_pos[size][i - 1] + number_widths[size][i - 1] ) : 0;
				}
			}
			
			int width = fonts[size].charsWidth( g_char_buffer, 0, n );
			
			// Device y decreases as the digits move right, so RIGHT and HCENTER shift the start
			// and become LEFT; RIGHT at 100 with width 30 runs from device y 250 to 220.
			y = 320 - y;
			
			// NOTE: digits are drawn one by one from the left, so right and center alignment shift the start
			if ( ( alignment & Graphics.RIGHT ) != 0 )
			{
				y += width;
				alignment = ( alignment & ~Graphics.RIGHT ) | Graphics.LEFT;
			}
			else if ( ( alignment & Graphics.HCENTER ) != 0 )
			{
				y += width >> 1;
				alignment = ( alignment & ~Graphics.HCENTER ) | Graphics.LEFT;
			}
			
			alignment = FixAlignment( alignment );
			
			for ( int i = 0; i < n; ++i )
			{
				// Each buffered char must be '0' to '9', because sub indexes the 10-entry tables.
				int sub = g_char_buffer[i] - '0';
				
				g.drawRegion( number_images[size], number_pos[size][sub], 0, number_widths[size][sub], number_images[size].getHeight(), Sprite.TRANS_ROT270, x, y, alignment );
				
				y -= number_widths[size][sub];
			}
			
			return width;
		}
		
		return 0;
	}
	
	static void drawString( Graphics g, String str, int y, int x, int align )
	{
		// The string is drawn in the current color, which is part of the cache key, and must fit
		// the 64-char buffer.
		final int n = str.length();
		
		if ( n > 0 )
		{
			// copy string to buffer
			str.getChars( 0, n, g_char_buffer, 0 );
			
			drawCharBuffer( g, n, y, x, align, -1 );
		}
	}
	
	static void drawSpacedString( Graphics g, String str, int y, int x, int spacing )
	{
		int n = str.length();
		
		for ( int i = 0; i < n; ++i )
			drawString( g, str.substring( i, i + 1 ), y, x + i * spacing, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Greedy wrap using font.substringWidth; an empty src yields an empty array.
	 */
	static String[] wrapText( String src, Font font, int width )
	{
		Vector lines = new Vector();
		
		int src_length = src.length();
		
		for ( int line_start = 0; line_start != src_length; )
		{
			boolean skipping = false;
			boolean still_word = false;
			boolean break_word = false;
			
			int backup = line_start;
			int new_word_start = line_start;
			int pix_length = 0;
			
			int i = line_start;
			
			while ( i != src_length )
			{
				char c = src.charAt( i );
				
				// A \r or \n ends the line and also swallows a different break char right after
				// it, as in \r\n, while \n\n gives an empty line.
				if ( c == '\r' || c == '\n' )
				{
					if ( !skipping )
						new_word_start = i;
					
					i++;
					
					if ( i < src_length )
					{
						char tc = src.charAt(i);
						if ( ( tc == '\r' || tc == '\n' ) && tc != c )
						{
							++i;
						}
					}
					
					break;
				}
				
				// NOTE: all control chars are handled as spaces
				if ( ( c & 0xffff ) <= 0x20 )
				{
					if ( still_word )
						break_word = true;
					
					if ( !skipping || !break_word )
						new_word_start = i;
					
					skipping = true;
				}
				else
				{
					if ( skipping )
						backup = i;
					
					if ( !break_word )
						new_word_start = i;
					
					pix_length = font.substringWidth( src, line_start, i - line_start + 1 );
					
					// Past width after a space, i rewinds to backup, the start of the last word,
					// and the line ends at the spaces before it: "ab cd" gives "ab", then "cd".
					// Without a space, the word is cut at the char that overflowed.
					if ( pix_length > width )
					{
						if ( break_word )
							i = backup;
						
						break;
					}
					
					skipping = false;
					still_word = true;
				}
				
				i++;
			}
			
			// Trailing spaces at the end of the text are dropped.
			if ( ( i == src_length ) && !skipping )
				new_word_start = i;
			
			// add line
			lines.addElement( src.substring( line_start, new_word_start ) );
			line_start = i;
		}
		
		//copy vector into array
		String strings[] = new String[lines.size()];
		lines.copyInto( strings );
		return strings;
	}
};
