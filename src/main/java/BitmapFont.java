/*
 * Draws text from one bitmap image that holds every glyph, without sprites. Each character is
 * mapped to a glyph index, which is split into a row (index / 20) and a column (index % 20) of the
 * glyphOffset table. drawText clips to one glyph cell at a time and shifts the whole image so that
 * only that glyph shows. measureWidth sums the same table widths, and drawWrappedText uses it to
 * size a boxed one- or two-line label before calling drawText. All methods overwrite the shared
 * public scratch fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 
 * ------< BitmapFont >------
 * 
 * This class allows to implement bitmap fonts without the use of Sprites. 
 * 
 * A bitmap-font image is a single image (font_e_r.png) that contains all 
 * characters we need and which can be drawn on a LCDUI canvas with each character drawn in a specific font space.
 * 
 * The class uses lookup tables which store the bounds for each glyph so that the char height is 12 
 * and its width equals glyphOffset[row][column + 1] - glyphOffset[row][column]. Finally it uses setClip 
 * to draw the right character from the bitmap-font image. 
 * 
 * ------< BitmapFont >------
 */

public class BitmapFont 
{
	
	/**
	 * Remains null if the resource cannot be read.
	 */
	public Image fontImage;
	public short clipWidth, clipHeight;
	public int glyph_width = 0, glyph_index = 0,  x_offset = 0, offset_column=0,offset_row=0, code = 0; 
	public int char_width = 0, txt_width=0,char_pos=0, padding=0, offset_x_column=0,offset_x_row=0;
	
    /**
     * Each row lists the left edges of 20 glyphs plus a closing edge, so a glyph's width is the
     * next entry minus its own; for example 'A' is index 10, row 0, column 10, so it is 70 - 64 =
     * 6 pixels wide.
     */
    public short[][] glyphOffset = { 
    	{0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 64, 70, 76, 82, 88, 94, 100, 106, 108, 114},
    	{0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 66, 72, 79, 86, 92, 98, 103, 108, 113, 118},
    	{0, 5, 9, 14, 19, 21, 24, 29, 31, 39, 44, 49, 54, 59, 63, 68, 72, 77, 83, 90, 96},
    	{0, 5, 10, 16, 22, 28, 34, 41, 47, 55, 61, 67, 73, 79, 85, 91, 97, 103, 109, 115, 121},
    	{0, 6, 12, 20, 26, 33, 39, 47, 56, 63, 71, 77, 83, 91, 97, 102, 107, 112, 117, 123, 128},
    	{0, 6, 11, 16, 21, 26, 31, 37, 42, 47, 52, 57, 62, 68, 73, 79, 84, 90, 95, 101, 108},
    	{0, 6, 12, 17, 22, 28, 33, 38, 43, 46, 51, 56, 62, 69, 78, 82, 85, 88, 92, 96, 98},
    	{0, 4, 10, 16, 22, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };
	
	/* 
	 * ------< BitmapFont >------
	 * 
	 * The BitmapFont constructor loads the font image; a failed load is ignored
	 * 
     * ------< BitmapFont >------
     */
	
	public BitmapFont () {
		try {	
			fontImage = Image.createImage("/font_e_r.png");	
		} catch (IOException ex) { }
	}
	
	/* 
     * ------< drawText >------
     * 
     * This function is used to draw a text - a string at location x, y
     *
     * @param	g		a reference to the Graphics object
     * @param	str 	the string to draw
     * @param	x, y	the coordinates 
     * @param	center	whether or not to center the text
     * 
     * ------< drawText >------
     */
	
	public void drawText (Graphics g, String str, int x, int y, boolean center) 
	{
		// The clip size is saved because the loop below replaces the clip for every glyph.
		clipWidth = (short)g.getClipWidth();
		clipHeight = (short)g.getClipHeight();
		
		// For "AB" (6 + 6 pixels) the text starts 6 pixels left of x.
		if (center) x -= (measureWidth(str, str.length()) / 2);
		
		x_offset = 0;
		
		for (int i = 0; i < str.length(); i++)
		{
			glyph_index = charToIndex(str.charAt(i));
			offset_column = glyph_index % 20 ;
			offset_row = glyph_index / 20;
			glyph_width = glyphOffset[offset_row][offset_column + 1] - glyphOffset[offset_row][offset_column];
						
			g.setClip(x + x_offset, y+1, glyph_width, 12);
			// Moving the image left by the glyph's edge and up by 11 pixels per row puts that
			// glyph's cell inside the clip set above.
			g.drawImage(fontImage , x + x_offset - glyphOffset[offset_row][offset_column]  ,y+1 -11 * offset_row,  Graphics.LEFT | Graphics.TOP);
			x_offset += glyph_width;				
		}
		// Resets the clip to the saved size from the origin, not to the saved clip's position.
		g.setClip(0, 0, clipWidth, clipHeight);	
	}
	
	/* 
     * ------< measureWidth >------
     * 
     * This function is used to calculate the width of a string
     * 
     * @param	str 	a string
     * @param	len 	the number of leading characters to measure
     * @return	the string width
     *
     * ------< measureWidth >------
     */
	
	public int measureWidth (String str, int len) {
		// len must not exceed str.length(), and an empty range gives 0.
		txt_width = 0;
        code = char_width = char_pos= 0;
		
        while (char_pos < len) {	 
			code = charToIndex(str.charAt(char_pos)) ;
	        offset_x_column =  code % 20;
	        offset_x_row = code / 20 ;
			// For example 'a' is index 36, row 1, column 16, so it is 103 - 98 = 5 pixels wide.
			char_width =  glyphOffset[offset_x_row][offset_x_column+1] - glyphOffset[offset_x_row][offset_x_column];
	        txt_width += char_width;
            char_pos++;
        }
		return txt_width;
	}
		
	/* 
     * ------< drawWrappedText >------
     * 
     * This function is used to draw a text on a white box with a black border -
     * if necessary split the text into two lines
     * 
     * @param	g		a reference to the Graphics object
     * @param	str 	the string to draw
     * @param	x, y	the coordinates 
     * @param	hcenter	whether or not to center the text 
     * @param	border	not used
     * @param	shift_up	whether to move the box up by one line when the text is split
     * 
     * ------< drawWrappedText >------
     */
	
	public void drawWrappedText (Graphics g, String str, int x, int y, boolean hcenter, int border, boolean shift_up) 
	{
		int txtX = x, txtY = y, txt_width = 0,width_store = 0, border_height = 12; 
		int pos = 0;
		
		// The full width is kept in width_store because txt_width may be replaced by a shorter
		// measure after a split.
		txt_width = measureWidth(str, str.length());
		width_store = txt_width;		
		
		clipWidth = (short)g.getClipWidth();
		clipHeight = (short)g.getClipHeight();
		
		if (hcenter) txtX = x - txt_width/2;
		// The text is split only when its right end would reach the clip width.
		if ((txtX + txt_width) >= clipWidth)
        {
            // The search for a space or hyphen starts a third of the way in, so a 30-character
            // string is scanned from index 10.
            int i = str.length() / 3;
            while(i < str.length())
            {
                if(str.charAt(i) == ' ' || str.charAt(i) == '-')
                {
					// pos points just past the separator, so the separator stays at the end of the
					// first line; if none is found, pos stays 0 and the first line is empty.
					if (i > 0) pos = i+1;  
                    
					// The box width becomes the width of the first max(length - i, i) characters.
					if (str.length()-i > i) txt_width = measureWidth(str, str.length() - i);
					else txt_width = measureWidth(str, i);
					
                    break;
                }
                i++;
			}
			
			// Grows the box to two 12-pixel lines, even when no separator was found.
			border_height += 12;
			if (shift_up) txtY -= 12;		
		}

		g.setColor(0x0FFFFFF);
		// The box is always centred on x, three pixels to the left of the text, whether or not
		// hcenter is set.
		g.fillRect(x - txt_width / 2 - 3, txtY , txt_width + 4, border_height);
		g.setColor(0x000000);
		g.drawRect(x - txt_width / 2 - 3, txtY ,txt_width + 4, border_height);
		
		// When split, both lines are centred on x; otherwise the text is drawn at the original y,
		// not at the shifted txtY.
		if (x - txt_width / 2 + width_store >= clipWidth)
		{
			drawText(g, str.substring(0, pos),x , (txtY), true);
			drawText(g, str.substring(pos),x , (txtY+12), true);
		} else drawText(g, str, x , y, hcenter);		
	}
	
	/* 
     * ------< charToIndex >------
     * 
     * This function is used to convert from char to index
     * 
     * @param	c 		a char
     * @return	its index; unknown characters map to the space glyph
     *
     * ------< charToIndex >------
     */
	
	public int charToIndex (char c) 
	{
		int i = 0;	
		// Digits map to 0–9, capitals to 10–35, lowercase letters to 36–61, and the Cyrillic
		// letters from 0x0410 to 0x044F to 62–125.
		if (c >= '0' && c <= '9') i = c - '0'; else
		if (c >= 'A' && c <= 'Z') i = c - 'A' + 10; else
		if (c >= 'a' && c <= 'z') i = c - 'a' + 36; else
		if (c >= 0x0410 && c <= 0x044F) i = c - 0x0410 + 62; else
		
		switch(c) { 
			case '.' : i = 126; break;
			case ',' : i = 127; break;
			case '!' : i = 128; break;
			case '?' : i = 129; break;
			case '-' : i = 130; break;
			case '+' : i = 131; break;
			case '@' : i = 132; break;
			case '\u00b9' : i = 133; break; //superscript one
			case '"' : i = 134; break;
			case '(' : i = 135; break;
			case ')' : i = 136; break;
			case '/' : i = 137; break;
			case '\\' : i = 138; break;
			case 0x27 : i = 139; break; //apostrophe
			case 0x60 : i = 139; break; //grave accent, same glyph as apostrophe
			case ' ': i = 140; break; //space
			case '%': i = 141; break; //“%”
			case '&': i = 142; break; //“&”
			case '$': i = 143; break; //“$”       
			case ':': i = 144; break; //“:” 
			// Any other character takes the space glyph, index 140, in row 7 at column 0, which is
			// 4 pixels wide.
			default : i = 140;
		}
		return i;
	}	
}
