/* 
 * ------< GlyphRecord >------
 * 
 * This class stores a single metro line as MetroCanvas loads it from met_m_path.dat: its name,
 * type, colour, the index of its first station and its station count, the station selected on it,
 * and the points of its polyline on the map.
 * 
 * ------< GlyphRecord >------
 */

public class GlyphRecord {
	
	public String name;
	public int type;
	public int firstStation;
	public int stationCount;
	public int selectedIndex;
	public int color;
	/**
	 * Left unset by the constructor, so both arrays stay null until loadData assigns them.
	 */
	public short[] xs;
	public short[] ys;
	
	private final MetroCanvas owner;
	
	/**
	 * The type argument is stored as type, and selectedIndex always starts at 0, the line's first
	 * station.
	 */
	public GlyphRecord (MetroCanvas owner, int type, String name, int firstStation, int stationCount, int color) {
		this.owner = owner;
		this.name = name;
		this.type = type;
		this.firstStation = firstStation;
		this.stationCount = stationCount;
		selectedIndex = 0;
		this.color = color;
	}
}
