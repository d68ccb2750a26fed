/*
 * Packs display options into one int. Each option takes a bit field, given by an _OFF shift with a
 * _MASK, or a single _FLAG bit. The string arrays name, by index, the values a multi-valued field
 * can take. A field is read by masking and then shifting right by its offset, and written by
 * clearing its mask and or-ing in the shifted value.
 */
package beldetia.marvin.util;

public interface DispOptConstants {
	/**
	 * Bits 0-1; the value, 0 to 3, indexes IMPLICITH_STYLES.
	 */
	static final int IMPLICITH_MASK = 3;

	static final String[] IMPLICITH_STYLES = {
		"off", "hetero", "heteroterm", "all"};

	static final int EXPLICITH_FLAG = 4;

	static final String[] NAV_MODES = {
		"translate", "zoom", "rotZ", "rot3d"};

	static final int NAV_OFF = 3;

	/**
	 * Bits 3-5. For example NAV_ROTZ is 2<<3 = 16, and (16 & NAV_MASK) >> NAV_OFF = 2 selects
	 * "rotZ"; the value 0 means "translate".
	 */
	static final int NAV_MASK = 7 << NAV_OFF;

	static final int NAV_ZOOM = 1 << NAV_OFF;

	static final int NAV_ROTZ = 2 << NAV_OFF;

	static final int NAV_ROT3D = 3 << NAV_OFF;

	static final int COLORS_OFF = 6;

	static final int COLORS_MASK = 3 << COLORS_OFF;

	static final int MONO_SCHEME = 0;

	static final int CPK_SCHEME = 1;

	static final int SHAPELY_SCHEME = 2;

	static final int GROUP_SCHEME = 3;

	static final String[] COLOR_SCHEMES = {
		"mono", "cpk", "shapely", "group"};

	static final int SET_SCHEME_FLAG = 1 << 8;

	static final int GRINV_FLAG = 1 << 9;

	static final int ATSYM_FLAG = 1 << 10;

	static final int ATNUM_FLAG = 1 << 11;

	static final int ATMAP_FLAG = 1 << 12;

	static final int BONDLEN_FLAG = 1 << 13;

	static final int CHIRALITYSUPPORT_OFF = 14;

	static final int CHIRALITYSUPPORT_MASK = 3 << CHIRALITYSUPPORT_OFF;

	static final String[] CHIRALITYSUPPORT_LEVELS = {
		"off", "selected", "all"};

	static final int EZ_FLAG = 1 << 16;

	static final int STYLE_OFF = 17;

	/**
	 * Three bits (17-19) can hold eight values; RENDERING_STYLES names 0 to 4.
	 */
	static final int STYLE_MASK = 7 << STYLE_OFF;

	static final int WIREFRAME = 0;

	static final int WIREKNOBS = 1;

	static final int STICKS = 2;

	static final int BALLSTICK = 3;

	static final int SPACEFILL = 4;

	static final String[] RENDERING_STYLES = {
		"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};

	static final int DOWNWEDGE_OFF = 20;

	/**
	 * A single bit: 0 selects "mdl" and DAYLIGHT_DOWNWEDGE (1) selects "daylight" in
	 * DOWNWEDGE_MODES.
	 */
	static final int DOWNWEDGE_FLAG = 1 << DOWNWEDGE_OFF;

	static final int DAYLIGHT_DOWNWEDGE = 1;

	static final String[] DOWNWEDGE_MODES = {"mdl", "daylight"};

	static final int ANYBOND_OFF = 21;

	static final int ANYBOND_MASK = 3 << ANYBOND_OFF;

	static final int ANYBOND_AUTO = 0;

	static final int ANYBOND_DASHED = 1;

	static final int ANYBOND_SOLID = 2;

	static final String[] ANYBOND_STYLES = {
		"auto", "dashed", "solid"};

	static final int QUALITY_OFF = 23;

	static final int QUALITY_MASK = 1 << QUALITY_OFF;

	static final int LP_FLAG = 1 << 24;

}
