/* 
 * ------< GlyphRecord >------
 * 
 * This class stores a single glyph (The term “glyph” refers to a visual representation of a character.)
 * 
 * ------< GlyphRecord >------
 */

public class GlyphRecord {
	
	public String name;
	public int xOffset;
	public int width;
	public int advance;
	public int flags;
	public int index;
	/**
	 * Left unset by the constructor, so both arrays stay null until other code assigns them.
	 */
	public short[] rowStarts;
	public short[] colStarts;
	
	private final MetroCanvas owner;
	
	/**
	 * The offset argument is stored as xOffset, and flags always starts at 0.
	 */
	public GlyphRecord (MetroCanvas owner, int offset, String name, int width, int advance, int index) {
		this.owner = owner;
		this.name = name;
		this.xOffset = offset;
		this.width = width;
		this.advance = advance;
		flags = 0;
		this.index = index;
	}
}
