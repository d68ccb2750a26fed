/*
 * Holds one painter's display settings for molecule drawing: a packed int of display options, six
 * fonts, colors that depend on the background, and palettes for elements, residue types, residue
 * sequence numbers and atom and bond sets. A static initializer builds each shared palette in two
 * variants, index 0 for dark backgrounds and 1 for light ones, from a table of 4-bit RGB colors.
 * setBackground picks the variant and the matching foreground, highlight and selection colors, and
 * drops the shade cache. An atom's color comes from its set color if set coloring is on, otherwise
 * from the scheme bits of dispopts, and getShades caches shade ramps per color. Spacefill and
 * z-sorting go through modules loaded on demand, and clearRect paints either the background color
 * or a transparent-mode image.
 */
package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainterCommon implements DispOptConstants, Serializable {
	private static final long serialVersionUID = 9050050555856708244L;

	public static final Font DEFAULT_BASE_FONT;

	private static final Font DEFAULT_BASE_BOLD_FONT;

	private static final Font DEFAULT_BASE_ITALIC_FONT;

	private static final Font DEFAULT_BASE_SMALL_FONT;

	private static final Font DEFAULT_BASE_LABEL_FONT;

	private static final Font DEFAULT_BASE_BIG_BOLD_FONT;

	public static final int BASE_FONT_SIZE = 12;

	static final int BASE_SMALL_FONT_SIZE = 10;

	static final int BASE_LABEL_FONT_SIZE = 10;

	public static final int BASE_BIG_FONT_SIZE = 18;

	public static final double DEFAULT_WIRE_THICKNESS = 0.064;

	public static final double DEFAULT_STICK_THICKNESS = 0.1;

	public static final double DEFAULT_BALL_RADIUS = 0.5;

	public static final int DEFAULT_COLOR_SCHEME_INDEX = 1;

	/**
	 * Shared palettes. Row 0 is used on dark backgrounds and row 1 on light ones; painters point
	 * at these arrays until a set color is customized.
	 */
	private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];

	private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];

	/**
	 * Indexed by atomic number; lookups at or past the length fall back to entry 0.
	 */
	private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];

	/**
	 * Entry 0 of both set palettes is left null because their fill loops start at 1.
	 */
	private static final Color[][] ALL_ATOMSET_COLORS = new Color[2][64];

	private static final Color[][] ALL_BONDSET_COLORS = new Color[2][64];

	private Font baseFont;

	private Font baseBoldFont;

	private Font baseItalicFont;

	private Font baseSmallFont;

	private Font baseLabelFont;

	private Font baseBigBoldFont;

	/**
	 * Starts null so the constructor's setBackground(Color.white) never takes the early return and
	 * always initializes the derived colors and elemColors.
	 */
	private Color bgColor = null;

	private Color fgColor;

	private Color corruptedColor;

	private Color highlightColor;

	private Color atomHighlightColor;

	private Color selectionColor;

	/**
	 * Either a Component or a CallbackIface (see clearRect). It is transient, so after
	 * deserialization it is null and clearRect falls back to a plain background fill.
	 */
	private transient Object transImgCreator = null;

	private Color transBgColor = null;

	private boolean errorVisible = false;

	private boolean valenceErrorVisible = true;

	private boolean reactionErrorVisible = true;

	private Color[] elemColors;

	/**
	 * Maps a base Color to its Shades. Shades are built against bgColor, so setBackground discards
	 * the table; it is transient and rebuilt lazily after deserialization.
	 */
	private transient Hashtable shadeColorHash = null;

	private Color[] residueTypeColors;

	private Color[] residueSeqColors;

	/**
	 * Either one of the shared ALL_ATOMSET_COLORS rows or a private copy made by setAtomSetColor;
	 * setBackground swaps only the shared rows, so customized copies survive background changes.
	 */
	private Color[] atomSetColors;

	private Color[] bondSetColors;

	private transient MarvinModule spacefiller = null;

	private transient MarvinModule threedim = null;

	private double bondWidth = 0.18;

	private double ballRadius = DEFAULT_BALL_RADIUS;

	private double wireThickness = DEFAULT_WIRE_THICKNESS;

	private double stickThickness = DEFAULT_STICK_THICKNESS;

	private boolean attachmentPointsVisible = true;

	private boolean onButton = false;

	Vector tmpAttachpts = new Vector();

	Vector tmpVisited = new Vector();

	/**
	 * Scratch objects allocated once; the constructor fills every slot of tmpPoints, so none is
	 * null after construction.
	 */
	DPoint3[] tmpPoints = new DPoint3[5];

	double[] tmpRingCoords = new double[4];

	double[] tmpBondWeights = new double[3];

	StringBuffer tmpStringBuffer = new StringBuffer();

	/**
	 * Packed display options. Bits 0-1 are the implicit-H style, bit 2 shows explicit H, bits 6-7
	 * the color scheme, 0x100 set coloring, 0x200 grinv, 0x400 3D atom symbols, 0x800 atom
	 * numbers, 0x1000 mapping, bits 14-15 chirality, 0x10000 E/Z, bits 17-19 rendering, bit 20
	 * downwedge, bits 21-22 any-bond style, bit 23 quality and 0x1000000 lone pairs.
	 */
	private int dispopts = 8388950;

	/**
	 * Bitfield of invisible sets: a set bit marks the corresponding set as
	 * invisible.
	 */
	public long invisibleSets = 0L;

	static {
		String str;
		int b1;
		int i;

		// base palette: 78 colors, each encoded as three hex digits (RGB 4-4-4)
		str = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
		Color[] baseColors = new Color[78];
		int rgb444;
		int r, g, b;
		for (i = 0; i < baseColors.length; i++) {
			rgb444 = Integer.parseInt(str.substring(3 * i, 3 * i + 3), 16);
			r = (rgb444 & 0xf00) >> 8;
			g = (rgb444 & 0x0f0) >> 4;
			b = rgb444 & 0x00f;
			// For example, digits a, 3 and 0 give r=0xa, g=0x3, b=0x0, which expand to 0xaa3300.
			baseColors[i] = new Color(r << 20 | r << 16 | g << 12 | g << 8 | b
					<< 4 | b);
		}

		// Each character is a base-36 digit d (0-9, then a-z). The element takes the pair
		// baseColors[2d] for dark backgrounds and baseColors[2d+1] for light ones; the string's
		// length sets how many elements get a color.
		str = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
		for (i = 0; i < str.length(); i++) {
			b1 = str.charAt(i);
			b1 = 2 * (b1 >= 'a' ? b1 - 'a' + 10 : b1 - '0');
			ALL_ELEM_COLORS[0][i] = baseColors[b1];
			ALL_ELEM_COLORS[1][i] = baseColors[b1 + 1];
		}

		for (i = 0; i < ALL_RESSEQ_COLORS[0].length; i++) {
			// 2*i modulo 78 is always even and at most 76, so b1+1 stays in range. For example,
			// i=40 gives 80 mod 78 = 2.
			b1 = (2 * i) % baseColors.length;
			ALL_RESSEQ_COLORS[0][i] = baseColors[b1];
			ALL_RESSEQ_COLORS[1][i] = baseColors[b1 + 1];
		}

		for (i = 1; i < ALL_ATOMSET_COLORS[0].length; i++) {
			b1 = (2 * i) % baseColors.length;
			ALL_ATOMSET_COLORS[0][i] = baseColors[b1];
			ALL_ATOMSET_COLORS[1][i] = baseColors[b1 + 1];
		}

		for (i = 1; i < ALL_BONDSET_COLORS[0].length; i++) {
			b1 = (2 * i) % baseColors.length;
			ALL_BONDSET_COLORS[0][i] = baseColors[b1];
			ALL_BONDSET_COLORS[1][i] = baseColors[b1 + 1];
		}

		// Same pairing as the element table, but with digits 0-9, then a-z as 10-35, then A-Z as
		// 36 upward.
		str = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
		for (i = 0; i < str.length(); i++) {
			b1 = str.charAt(i);
			b1 = b1 >= 'a' && b1 <= 'z' ? (b1 - 'a' + 10)
					: (b1 >= 'A' && b1 <= 'Z' ? (b1 - 'A' + 36) : b1 - '0');
			b1 *= 2;
			ALL_RESTYPE_COLORS[0][i] = baseColors[b1];
			ALL_RESTYPE_COLORS[1][i] = baseColors[b1 + 1];
		}

		final String defaultFamily;
		String javaVersion = System.getProperty("java.version");
		// Java versions starting with "1.0", and exactly "1.1.2", get the Helvetica family; all
		// others use the logical SansSerif family.
		if (!javaVersion.startsWith("1.0") && !javaVersion.equals("1.1.2")) {
			defaultFamily = Font.SANS_SERIF;
		} else {
			defaultFamily = "Helvetica";
		}
		DEFAULT_BASE_FONT = new Font(defaultFamily, Font.PLAIN, BASE_FONT_SIZE);
		DEFAULT_BASE_BOLD_FONT = new Font(defaultFamily, Font.BOLD,
				BASE_FONT_SIZE);
		DEFAULT_BASE_ITALIC_FONT = new Font(defaultFamily, Font.ITALIC,
				BASE_FONT_SIZE);
		DEFAULT_BASE_SMALL_FONT = new Font(defaultFamily, Font.PLAIN,
				BASE_SMALL_FONT_SIZE);
		DEFAULT_BASE_LABEL_FONT = new Font(defaultFamily, Font.PLAIN,
				BASE_LABEL_FONT_SIZE);
		DEFAULT_BASE_BIG_BOLD_FONT = new Font(defaultFamily, Font.BOLD,
				BASE_BIG_FONT_SIZE);
	}

	public MolPainterCommon() {
		super();
		baseFont = DEFAULT_BASE_FONT;
		baseBoldFont = DEFAULT_BASE_BOLD_FONT;
		baseItalicFont = DEFAULT_BASE_ITALIC_FONT;
		baseSmallFont = DEFAULT_BASE_SMALL_FONT;
		baseLabelFont = DEFAULT_BASE_LABEL_FONT;
		baseBigBoldFont = DEFAULT_BASE_BIG_BOLD_FONT;
		atomSetColors = ALL_ATOMSET_COLORS[0];
		bondSetColors = ALL_BONDSET_COLORS[0];
		residueTypeColors = ALL_RESTYPE_COLORS[0];
		residueSeqColors = ALL_RESSEQ_COLORS[0];
		// This call also sets elemColors, fgColor and the highlight colors, which nothing else in
		// the constructor does. Because white is light, it switches the palettes assigned above to
		// their row 1 variants.
		setBackground(Color.white);
		for (int i = 0; i < tmpPoints.length; tmpPoints[i++] = new DPoint3())
			;
	}

	public Color getBackground() {
		return bgColor;
	}

	public Color getForeground() {
		return fgColor;
	}

	public synchronized void setBackground(Color color) {

		Color bgColor = this.bgColor;
		if (bgColor == color) {
			return;
		}
		// For equal colors this returns early when both class names, or neither, contain
		// "ThemeBrush", since (-1)*(-1) is also positive. Only a pair with exactly one ThemeBrush
		// class falls through and reassigns the colors.
		if (bgColor != null && bgColor.equals(color)
				&& color.getClass().toString().indexOf("ThemeBrush")
						* bgColor.getClass().toString().indexOf("ThemeBrush") > 0) {
			return; // equal theme brush colors: keep the current background
		}

		this.bgColor = color;

		Color[] _atomSetColors;
		Color[] _bondSetColors;

		// The palette row follows the new background's brightness: row 1 is taken when
		// isLight(color) is true and row 0 otherwise.
		if (isLight(color)) {
			fgColor = Color.black;
			highlightColor = Color.magenta;
			atomHighlightColor = Color.blue;
			corruptedColor = Color.yellow;
			selectionColor = Color.green;
			elemColors = ALL_ELEM_COLORS[1];
			_atomSetColors = ALL_ATOMSET_COLORS[1];
			_bondSetColors = ALL_BONDSET_COLORS[1];
			residueTypeColors = ALL_RESTYPE_COLORS[1];
			residueSeqColors = ALL_RESSEQ_COLORS[1];
		} else {
			fgColor = Color.white;
			highlightColor = Color.orange;
			atomHighlightColor = Color.blue;
			corruptedColor = Color.darkGray;
			selectionColor = Color.blue;
			elemColors = ALL_ELEM_COLORS[0];
			_atomSetColors = ALL_ATOMSET_COLORS[0];
			_bondSetColors = ALL_BONDSET_COLORS[0];
			residueTypeColors = ALL_RESTYPE_COLORS[0];
			residueSeqColors = ALL_RESSEQ_COLORS[0];
		}

		shadeColorHash = null;

		// Only the shared rows are replaced; a private array made by setAtomSetColor or
		// setBondSetColor is kept as is.
		if (atomSetColors == ALL_ATOMSET_COLORS[0]
				|| atomSetColors == ALL_ATOMSET_COLORS[1])
			atomSetColors = _atomSetColors;
		if (bondSetColors == ALL_BONDSET_COLORS[0]
				|| bondSetColors == ALL_BONDSET_COLORS[1])
			bondSetColors = _bondSetColors;

	}

	public Color getCorruptedColor() {
		return corruptedColor;
	}

	public Color getHighlightColor() {
		return highlightColor;
	}

	Color getSelectionColor() {
		return selectionColor;
	}

	public Color getAtomHighlightColor() {
		return atomHighlightColor;
	}

	/**
	 * isBlack picks row 0, the dark-background row. Atomic numbers past the table length return
	 * entry 0.
	 */
	public static Color getColor(final int element, final boolean isBlack) {
		Color[] profile = ALL_ELEM_COLORS[isBlack ? 0 : 1];
		return profile[element < profile.length ? element : 0];
	}

	public Color getColor(final MolAtom atom, final MDocument doc) {
		if (atom == null)
			return elemColors[0];

		Color ret;

		// When set coloring is on, a set color takes priority. The lookup returns null only when
		// the document has no color and the palette entry is null (set 0 with the default
		// palette), and then the scheme below decides.
		if (isSetColoringEnabled()) {
			ret = getAtomSetColor(atom.getSetSeq(), doc);
			if (ret != null)
				return ret;
		}

		// Bits 6-7 choose the scheme: 1 is by element, 2 by residue type, 3 by residue sequence
		// modulo the palette length (for example residue 70 of 64 colors gives 6), and 0 gives
		// entry 0 of the element palette.
		switch ((dispopts & 0xc0) >> 6) {

		case 1:
			int atno = atom.getAtno();
			return elemColors[atno < elemColors.length ? atno : 0];
		case 2:
			int isAA = atom.getResidueType();
			return residueTypeColors[isAA < residueTypeColors.length ? isAA
					: 0];
		case 3:
			int resSeq = atom.getResidueSeq();
			return residueSeqColors[resSeq % residueSeqColors.length];
		}
		return elemColors[0];

	}

	/**
	 * A color stored in the document wins; otherwise the painter's palette is used with setSeq
	 * wrapped modulo its length.
	 */
	public Color getAtomSetColor(final int setSeq, final MDocument doc) {
		Color ret = null;

		if (doc != null)
			ret = doc.getAtomSetColor(setSeq);

		return ret != null ? ret : atomSetColors[setSeq % atomSetColors.length];

	}

	/**
	 * Copy-on-write: the first custom color clones the shared row, so other painters are
	 * unaffected. setSeq indexes the array directly and must lie within its length.
	 */
	public synchronized void setAtomSetColor(final int setSeq, final Color color) {

		Color[] newSchemes = atomSetColors;

		if (newSchemes == ALL_ATOMSET_COLORS[0]
				|| newSchemes == ALL_ATOMSET_COLORS[1]) {
			Color[] prevScheme = newSchemes;
			newSchemes = new Color[newSchemes.length];
			System.arraycopy(prevScheme, 0, newSchemes, 0, newSchemes.length);
			atomSetColors = newSchemes;
		}

		newSchemes[setSeq] = color;
	}

	public Color getBondSetColor(final int setSeq, final MDocument doc) {
		Color ret = null;

		if (doc != null)
			ret = doc.getBondSetColor(setSeq);

		return ret != null ? ret : bondSetColors[setSeq % bondSetColors.length];
	}

	/**
	 * Same copy-on-write scheme as setAtomSetColor, applied to the bond palette.
	 */
	public synchronized void setBondSetColor(final int setSeq, final Color color) {
		Color[] newSchemes = bondSetColors;

		if (newSchemes == ALL_BONDSET_COLORS[0]
				|| newSchemes == ALL_BONDSET_COLORS[1]) {
			Color[] prevScheme = newSchemes;
			newSchemes = new Color[newSchemes.length];
			System.arraycopy(prevScheme, 0, newSchemes, 0, newSchemes.length);
			bondSetColors = newSchemes;
		}

		newSchemes[setSeq] = color;
	}

	/**
	 * Each distinct base color gets one Shades of 64 steps toward bgColor, created on first use
	 * and reused until the background changes.
	 */
	private Shades getShades(final Color baseColor) {

		if (shadeColorHash == null)
			shadeColorHash = new Hashtable();

		Shades ret = (Shades) shadeColorHash.get(baseColor);
		if (ret == null) {
			ret = new Shades(baseColor, bgColor, 64);
			shadeColorHash.put(baseColor, ret);
		}

		return ret;

	}

	public Shades getShades(final MolAtom atom, final MDocument doc) {
		return getShades(getColor(atom, doc));
	}

	/**
	 * Returns the shades of RGB color of the specified <code>MolBond</code>.
	 * If set coloring is not used, calls <code>getShades(atom, doc)</code> for
	 * the first atom of the bond.
	 * 
	 * @param bond
	 *            the <code>MolBond</code>
	 * @param doc
	 *            the <code>MDocument</code> that contains bondSet colors used
	 *            to draw <code>bond</code>
	 * @return The Shades of RGB colors
	 * @see #getShades(beldetia.struc.MolAtom, beldetia.struc.MDocument)
	 */
	public Shades getShades(final MolBond bond, final MDocument doc) {
		// The bond's set color is used when set coloring is on and a color is found; otherwise the
		// bond takes the shades of its first atom.
		if (isSetColoringEnabled()) {
			Color bRet = getBondSetColor(bond.getSetSeq(), doc);
			if (bRet != null)
				return getShades(bRet);
		}
		return bond == null ? getShades(elemColors[0]) : getShades(bond
				.getAtom1(), doc);
	}

	public int getRenderingStyle() {
		// Bits 17-19, giving values 0 to 7.
		return (dispopts & 0xe0000) >> 17;
	}

	public boolean isErrorVisible() {
		return errorVisible;
	}

	public void setErrorVisible(final boolean errorVisible) {
		this.errorVisible = errorVisible;
	}

	public void setOnButton(final boolean onButton) {
		this.onButton = onButton;
	}

	public boolean isOnButton() {
		return onButton;
	}

	/**
	 * Gets bond width. Default value is <code>0.18</code>.
	 * 
	 * @return The bond width for display.
	 * 
	 */
	public double getBondWidth() {
		return bondWidth;
	}

	/**
	 * Sets the base font. The base/bold/itallic/small fonts will base on a font
	 * with the same family. The base font will have 'PLAIN' style and size of
	 * BASE_FONT_SIZE (12). The bold font will have BOLD style with the same
	 * size. The italic font will have ITALIC style with the same size. The
	 * small font will have plain style and size BASE_SMALL_FONT_SIZE (10).
	 * 
	 * @param font
	 *            the font whose family is used
	 */
	public void setBaseFont(final Font font) {
		// Only the family of the given font is kept; sizes and styles are reset to the class
		// constants.
		String fontFamily = GraphicsUtil.getFontFamily(font);
		baseFont = new Font(fontFamily, Font.PLAIN, BASE_FONT_SIZE);
		baseBoldFont = new Font(fontFamily, Font.BOLD, BASE_FONT_SIZE);
		baseItalicFont = new Font(fontFamily, Font.ITALIC, BASE_FONT_SIZE);
		baseSmallFont = new Font(fontFamily, Font.PLAIN, BASE_SMALL_FONT_SIZE);
		baseLabelFont = new Font(fontFamily, Font.PLAIN, BASE_LABEL_FONT_SIZE);
		baseBigBoldFont = new Font(fontFamily, Font.BOLD, BASE_BIG_FONT_SIZE);
	}

	/**
	 * Gets the base font for rendering. Default value is a plain SansSerif
	 * (Helvetica on old JVMs) font with size 12.
	 * 
	 * @return The base font.
	 */
	public Font getBaseFont() {
		return baseFont;
	}

	public Font getBaseBoldFont() {
		return baseBoldFont;
	}

	public Font getBaseItalicFont() {
		return baseItalicFont;
	}

	public Font getBaseSmallFont() {
		return baseSmallFont;
	}

	public Font getBaseLabelFont() {
		return baseLabelFont;
	}

	public Font getBaseBigBoldFont() {
		return baseBigBoldFont;
	}

	public void setBondWidth(final double bondWidth) {
		this.bondWidth = bondWidth;
	}

	public double getWireThickness() {
		return wireThickness;
	}

	public void setWireThickness(final double wireThickness) {
		this.wireThickness = wireThickness;
	}

	public double getStickThickness() {
		return stickThickness;
	}

	public void setStickThickness(final double stickThickness) {
		this.stickThickness = stickThickness;
	}

	public double getBallRadius() {
		return ballRadius;
	}

	public void setBallRadius(final double ballRadius) {
		this.ballRadius = ballRadius;
	}

	public int getDispopts() {
		return dispopts;
	}

	public void setDispopts(final int dispopts) {
		this.dispopts = dispopts;
	}

	public synchronized void setDispopts(final int co, final int mask) {
		// Replaces only the bits in mask. For example, dispopts 0x0F with co 0x30 and mask 0xF0
		// becomes 0x3F.
		setDispopts((dispopts & (~mask) | (co & mask)));
	}

	public boolean isAtomSymbolsVisible3D() {
		return (dispopts & 0x400) != 0;
	}

	public boolean isImplicitHEnabled() {
		// Implicit hydrogens apply only to rendering styles 0 to 2.
		return ((dispopts & 0xe0000) >> 17) <= 2;
	}

	// returns true if explicit hydrogens are visible
	public boolean isExplicitHVisible() {
		return (dispopts & 4) == 4;
	}

	// if explicit hydrogens are visible, always returns true
	public boolean isAtomVisible(final MolAtom atom) {
		// Hydrogen atoms (atno 1) are hidden unless bit 2 is set; every other atom counts as
		// visible.
		return !(atom.getAtno() == 1 && (dispopts & 4) == 0);
	}

	public boolean isBondVisible(final MolBond bond) {
		MolAtom a1 = bond.getAtom1();
		MolAtom a2 = bond.getAtom2();
		return isAtomVisible(bond.getAtom1())
				&& isAtomVisible(bond.getAtom2());
	}

	public String getImplicitH() {
		// The two low bits index IMPLICITH_STYLES directly, matching getImplicitHFlagsOf.
		return IMPLICITH_STYLES[dispopts & 3];
	}

	public void setImplicitH(final String implicitH) {
		int iStyle = getImplicitHFlagsOf(implicitH);
		synchronized (this) {
			dispopts = dispopts & (~3) | iStyle;
		}
	}

	/**
	 * Transparent mode is active only while both arguments are non-null; see clearRect.
	 */
	public void setTransparentMode(final Color transBgColor,
			final Object transImgCreator) {
		this.transImgCreator = transImgCreator;
		this.transBgColor = transBgColor;
	}

	public String getColorScheme() {
		return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
	}

	public void setColorScheme(final String scheme) {
		// A match stores its index in bits 6-7, so index 2 becomes 0x80.
		for (int i = COLOR_SCHEMES.length - 1; i >= 0; i--) {
			if (scheme.equals(COLOR_SCHEMES[i])) {
				synchronized (this) {
					dispopts = dispopts & (~0xc0) | i << 6;
				}
				return;
			}
		}
		// "atomset" clears the scheme bits to 0 and turns on set coloring, so atoms without a set
		// color fall back to entry 0 of the element palette.
		if (scheme.equals("atomset")) {
			dispopts = (dispopts & ~0xc0) | 0x100;
			return;
		}

		// Any other name, including a case variant of a listed one, is rejected with an exception.
		throw new IllegalArgumentException("setColorScheme(\"" + scheme
				+ "\"): bad argument");
	}

	public boolean isSetColoringEnabled() {
		return (dispopts & 0x100) != 0;
	}

	public synchronized void setSetColoringEnabled(final boolean doEnable) {
		if (doEnable)
			dispopts |= 0x100;
		else
			dispopts &= ~0x100;
	}

	public String getRendering() {
		return RENDERING_STYLES[(dispopts & 0xe0000) >> 17];
	}

	public void setRendering(final String style) {
		int rStyle = getRenderingFlagsOf(style);
		synchronized (this) {
			dispopts = (dispopts & (~0xe0000)) | rStyle;
		}
	}

	public int getDispQuality() {
		return (dispopts & 0x800000) >> 23;
	}

	public synchronized void setDispQuality(final int dispQuality) {
		// The value is shifted into bit 23 without masking, so only 0 and 1 keep the other options
		// intact.
		dispopts = (dispopts & (~0x800000)) | dispQuality << 23;
	}

	/** downwedge drawing mode */
	public synchronized String getDownWedge() {
		return DOWNWEDGE_MODES[(dispopts & 0x100000) >> 20];
	}

	public void setDownWedge(final String mode) {
		int i = DOWNWEDGE_MODES.length - 1;
		// A name that matches nothing leaves i at 0, so the first mode is the fallback.
		while (i > 0 && !mode.equals(DOWNWEDGE_MODES[i]))
			i--;
		synchronized (this) {
			dispopts = (dispopts & ~0x100000) | i << 20;
		}

	}

	public boolean isReactionErrorVisible() {
		return reactionErrorVisible;
	}

	public void setReactionErrorVisible(final boolean phyChem) {
		reactionErrorVisible = phyChem;
	}

	public boolean isValenceErrorVisible() {
		return valenceErrorVisible;
	}

	public void setValenceErrorVisible(final boolean valenceErrorVisible) {
		this.valenceErrorVisible = valenceErrorVisible;
	}

	public boolean isAtomNumbersVisible() {
		return (dispopts & 0x800) != 0;
	}

	public synchronized void setAtomNumbersVisible(final boolean b) {
		dispopts = b ? dispopts | 0x800 : dispopts & ~0x800;
	}

	public boolean isAtomMappingVisible() {
		return (dispopts & 0x1000) != 0;
	}

	public synchronized void setAtomMappingVisible(final boolean b) {
		dispopts = b ? dispopts | 0x1000 : dispopts & ~0x1000;
	}

	public boolean areLonePairsVisible() {
		return (dispopts & 0x1000000) != 0;
	}

	public synchronized void setLonePairsVisible(final boolean b) {
		dispopts = b ? dispopts | 0x1000000 : dispopts & ~0x1000000;
	}

	public boolean isGrinvVisible() {
		return (dispopts & 0x200) != 0;
	}

	public synchronized void setGrinvVisible(final boolean b) {
		dispopts = b ? dispopts | 0x200 : dispopts
				& ~0x200;
	}

	public String getAnyBond() {
		return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
	}

	public void setAnyBond(final String style) {
		int rStyle = getAnyBondFlagsOf(style);
		synchronized (this) {
			dispopts = (dispopts & (~0x600000)) | rStyle;
		}
	}

	public boolean isSetVisible(final int setNo) {
		// Bit setNo of the long is tested. Java uses only the low six bits of a long shift count,
		// so setNo 64 tests the same bit as 0.
		return (invisibleSets & (1L << setNo)) == 0;
	}

	public int getChiralitySupport() {
		return (dispopts & 0xc000) >> 14;
	}

	public synchronized void setChiralitySupport(final int option) {
		dispopts = (dispopts & (~0xc000)) | (option << 14);
	}

	public boolean isEzVisible() {
		return (dispopts & 0x10000) != 0;
	}

	public boolean areAttachmentPointsVisible() {
		return attachmentPointsVisible;
	}

	public void setAttachmentPointsVisible(final boolean visible) {
		attachmentPointsVisible = visible;
	}

	/**
	 * The module is loaded again on every call. In rendering style 3 the passed scale is
	 * ballRadius times scaleFactor, for example 0.5*20 = 10.0; otherwise scaleFactor is passed
	 * unchanged.
	 */
	synchronized void spacefill(final double scaleFactor) {
		final int renderingStyle = getRenderingStyle();
		spacefiller = (MarvinModule) MarvinModule.load("Spacefill", null);
		final Object[] modparams = new Object[4];
		modparams[0] = bgColor;
		modparams[1] = fgColor;
		modparams[2] = this;
		modparams[3] = new Double(renderingStyle == 3
				? ballRadius * scaleFactor
				: scaleFactor);
		spacefiller.modfunc(modparams);
	}

	// on JRE 1.4.1_01 under Windows the spacefill module is reloaded first
	Image getBallImage(final MolAtom atom, final MoleculeGraph molGraph,
			final double scaleFactor) {
		if (System.getProperty("java.version").equals("1.4.1_01")
				&& System.getProperty("os.name").indexOf("Windows") != -1) {
			spacefill(scaleFactor);
		}

		// Returns null until spacefill has loaded the module at least once.
		if (spacefiller != null) {
			final Object[] params = new Object[2];
			params[0] = atom;
			params[1] = molGraph;

			return (Image) spacefiller.getSomething(params);
		}

		return null;
	}

	synchronized void zsort(final MoleculeGraph molGraph,
			final DPoint3[] coords, final int dim, Object[] data) {
		// The 3D module is loaded on the first call and then reused.
		if (threedim == null) {
			threedim = (MarvinModule) MarvinModule.load("Threedim", null);
		}
		final Object[] modparams = new Object[4];
		modparams[0] = molGraph;
		modparams[1] = coords;
		modparams[2] = new Integer(dim);
		modparams[3] = data;
		threedim.modfunc(modparams);
	}

	/*
	 * Clears a rectangular rect in the graphics context
	 */

	public void clearRect(final Graphics gc, final int x, final int y,
			final int width, final int height) {

		// paint background

		if (transImgCreator != null && transBgColor != null) {

			Image transImg;
			// A Component creates an off-screen image filled with transBgColor. Any other object
			// must be a CallbackIface, which receives the size and the packed RGB value and
			// returns the Image.
			if (transImgCreator instanceof Component) {
				transImg = ((Component) transImgCreator).createImage(width,
						height);
				Graphics graph = transImg.getGraphics();
				graph.setColor(transBgColor);
				graph.fillRect(0, 0, width, height);
			} else {
				CallbackIface transImgProducer = (CallbackIface) transImgCreator;
				Object[] params = new Object[2];
				params[0] = new Dimension(width, height);
				params[1] = new Integer(transBgColor.getRGB());
				transImg = (Image) transImgProducer
						.callback(null, params);
			}

			gc.drawImage(transImg, x, y, width, height, null);

		} else {
			// fill rect region with the background color

			gc.setColor(getBackground());
			gc.fillRect(x, y, width, height);
		}

	}

	/*
	 * Set up graphics to antialias if possible
	 */

	public void setAntialiasing(final Graphics g, final boolean antialias) {
		// The relational test binds tighter than &, so antialiasing is on only when the caller
		// asks for it and the quality bit 23 is 1.
		GraphicsUtil.setAntialias(g, antialias
				& ((dispopts & 0x800000) >> 23) > 0);
	}

	//
	// Static methods -----------------------------------------------------------
	//

	/* true if bg color is bright, dark if false */
	public static boolean isLight(final Color color) {
		// Light means a channel sum of at least 384. For example, gray 128,128,128 sums to exactly
		// 384 and counts as light.
		return color.getRed() + color.getGreen() + color.getBlue() >= 256 * 3 / 2;
	}

	/*
	 * Binary code for <option> String
	 */

	public static int getImplicitHFlagsOf(final String option)
			throws IllegalArgumentException {
		String[] styles = IMPLICITH_STYLES;
		for (int i = 0; i < styles.length; i++) {
			// The matched index is returned unshifted because implicit-H occupies bits 0-1.
			if (styles[i].equals(option)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Illegal implicitH argument \""
				+ option + "\"");
	}

	/*
	 * Binary value for <anybond>
	 */
	public static int getAnyBondFlagsOf(final String anyBond)
			throws IllegalArgumentException {
		String[] styles = ANYBOND_STYLES;
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].equals(anyBond))
				return i << 21;
		}
		throw new IllegalArgumentException("Illegal anyBond style \"" + anyBond
				+ "\"");
	}

	/*
	 * Gives the dispopts bits where <rendering>.
	 */

	public static int getRenderingFlagsOf(final String rendering)
			throws IllegalArgumentException {
		// Searches from the end, so the highest matching index wins; the result is already shifted
		// into bits 17-19.
		for (int i = RENDERING_STYLES.length - 1; i >= 0; i--) {
			if (rendering.equals(RENDERING_STYLES[i])) {
				return i << 17;
			}
		}
		throw new IllegalArgumentException("Illegal rendering mode \""
				+ rendering + "\"");
	}

	/** returns modeopt wrapped in dispopt bitfield */
	public static int getDownWedgeOption(final Object modeOpt) {
		for (int i = 0; i < DOWNWEDGE_MODES.length; i++) {
			if (DOWNWEDGE_MODES[i].equals(modeOpt))
				return i << 20 & 0x100000;
		}
		return 0;
	}

	/**
	 * Fills the unset atom set and bond set colors in the document with
	 * MolPainter colors. If the molecule has no document but has atom set or
	 * bond set information, a new document is created for it.
	 */

	public void fillUnsetSetPaletteInDoc(final Molecule mol) {
		MDocument doc = mol.getDocument();
		if (doc == null) {
			if (!mol.hasAtomSet() && !mol.hasBondSet())
				return; // no point in owning the molecule
			doc = new MDocument(mol); // document is created on the fly
		}
		// Only document entries still at -1 (unset) are filled; null palette slots, such as set 0
		// by default, are skipped. The mask drops the alpha byte and stores plain 24-bit RGB.
		for (int i = 0; i < atomSetColors.length; i++) {
			Color c = atomSetColors[i];
			if (c != null && doc.getAtomSetRGB(i) == -1) {
				doc.setAtomSetRGB(i, c.getRGB() & 0xFFFFFF);
			}
		}
		for (int i = 0; i < bondSetColors.length; i++) {
			Color c = bondSetColors[i];
			if (c != null && doc.getBondSetRGB(i) == -1) {
				doc.setBondSetRGB(i, c.getRGB() & 0xFFFFFF);
			}
		}
	}
}
