package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Atom node of a molecule graph.
 */
public class MolAtom extends CNode implements StereoConstants
{
	private static final long serialVersionUID = 293134874065432398L;

	/**
	 * Flag to fill valence when attaching to a molecule.
	 */
	public static final int VALCHK_ATTACH = 1;

	private static final String[] STANDARD_RESIDUES =
		new String[35];
	private static final Hashtable RESIDUE_HASH = new Hashtable();

	/** Implicit H filter. Allows a lonely H atom without neighbours. */
	public static final int LONELY_H = 0x1;
	/** Implicit H filter. Allows isotope H atoms. */
	public static final int ISOTOPE_H = 0x2;
	/** Implicit H filter. Allows charged H atoms. */
	public static final int CHARGED_H = 0x4;
	/** Implicit H filter. Allows radical H atoms. */
	public static final int RADICAL_H = 0x8;
	/** Implicit H filter. Allows mapped H atoms. */
	public static final int MAPPED_H = 0x10;
	/** Implicit H filter. Allows H atoms on wedged bonds. */
	public static final int WEDGED_H = 0x20;
	/** Implicit H filter. Allows H atoms connected to another H atom. */
	public static final int HCONNECTED_H = 0x40;

	// ATOM TYPES
	/**
	 * The number of regular element atom types.
	 */
	public static final int ELEMENT_COUNT = 109;

	/**
	 * The number of atom types (elements and the special query and
	 * label types).
	 */
	public static final int ATOM_TYPE_COUNT = 118;

	/** A null atom. */
	public static final int EMPTY = 0;

	/** Atom-list atom type. */
	public static final int LIST = 110;
	/** Not-Atom-List atom type. */
	public static final int NOTLIST = 238;
	/** Lone pair atom type. */
	public static final int LP = 111;
	/** Any atom type. */
	public static final int ANY = 112;
	/** Heteroatom atom type. */
	public static final int HETERO = 113;
	/** The Rgroup atom type. */
	public static final int RGROUP = 115;
	/** The SGroup atom type. */
	public static final int SGROUP = 116;
	/** 
	 * The pseudo or alias atom type. 
	 */
	public static final int PSEUDO = 117;

	/**
	 * Internal flag: the atom has been valence checked.
	 */
	public static final int VALENCE_CHECKED = 0x00000004;

	/**
	 * Flag if charge should not be changed by valenceCheck().
	 */
	public static final int FIX_CHARGE = 0x00000008;

	/**
	 * Bit offset of the hybridization state of the atom.
	 */
	private static final int HYBRIDIZATION_OFF = 11;

	/**
	 * Three bits at offset 11 hold one of the HS_ values, 0 to 4.
	 */
	private static final int HYBRIDIZATION_MASK = 0x7 << HYBRIDIZATION_OFF;
	public static final int HS_UNKNOWN = 0x0;
	public static final int HS_S = 0x1;
	public static final int HS_SP = 0x2;
	public static final int HS_SP2 = 0x3;
	public static final int HS_SP3 = 0x4;

	/**
	 * The highest R-group number used in valid R-group values.
	 */
	public static final int RGROUP_MAX = 32;

	/** 
	 * Bit offset of the radical value in the <code>flags</code> field. 
	 */
	public static final int RAD_OFF = 14;
	/** 
	 * The bit mask to recover the radical value in the 
	 * <code>flags</code> field. 
	 */
	public static final int RAD_MASK = 0xF << RAD_OFF;
	/** 
	 * The bit mask to recover the radical electron count in the 
	 * <code>flags</code> field. 
	 */
	public static final int RAD_COUNT_MASK = 0x3 << RAD_OFF;

	/**
	 * Radical electron number: 1. 
	 */
	public static final int RAD1 = 1;
	/**
	 * Radical electron number: 2. 
	 */
	public static final int RAD2 = 2;
	/**
	 * Radical electron number: 2, singlet. 
	 */
	public static final int RAD2_SINGLET = 6;
	/**
	 * Radical electron number: 2, triplet. 
	 */
	public static final int RAD2_TRIPLET = 10;
	/**
	 * Radical electron number: 3. 
	 */
	public static final int RAD3 = 3;
	/**
	 * Radical electron number: 3, doublet. 
	 */
	public static final int RAD3_DOUBLET = 7;
	
	/**
	 * Radical electron number: 3, quartet. 
	 */
	public static final int RAD3_QUARTET = 11;

	/**
	 * The highest atom-mapping number used. 
	 */
	public static final int AAMAP_MAX = 1023;

	/** 
	 * Bit offset of the atom-atom mapping value in the <code>flags</code> 
	 * field. 
	 */
	public static final int AAMAP_OFF = 18;
	/** 
	 * The bit mask to recover the atom-atom mapping value in the 
	 * <code>flags</code> field. 
	 */
	public static final int AAMAP_MASK = MolAtom.AAMAP_MAX << MolAtom.AAMAP_OFF;

	/**
	 * The highest set sequence number supported.
	 */
	public static final int SETSEQ_MAX = 63;

	/**
	 * The highest residue-type number used.
	 */
	public static final int RESTYPE_MAX = 63;

	/** 
	 * Bit offset of the residue-type number in the <code>atomSetFlags</code> 
	 * field.
	 */
	private static final int RESTYPE_OFF = 6;
	/** 
	 * The bit mask to recover the residue-type number in the 
	 * <code>atomSetFlags</code> field. 
	 */
	private static final int RESTYPE_MASK = MolAtom.RESTYPE_MAX << MolAtom.RESTYPE_OFF;

	/**
	 * The highest residue serial-number used.
	 */
	public static final int RESSEQ_MAX = 8191;

	/** 
	 * Bit offset of the residue serial-number value in the 
	 * <code>atomSetFlags</code> field.
	 */
	private static final int RESSEQ_OFF = 12;
	/** 
	 * The bit mask to recover the residue serial-number value in the 
	 * <code>atomSetFlags</code> field. 
	 */
	private static final int RESSEQ_MASK = MolAtom.RESSEQ_MAX << MolAtom.RESSEQ_OFF;

	/**
	 * No reaction stereo information.
	 */
	public static final int RXNSTEREO_NONE = 0;
	/**
	 * Stereo inversion.
	 */
	public static final int RXNSTEREO_INVERSION = 1;
	/**
	 * Stereo retention.
	 */
	public static final int RXNSTEREO_RETENTION = 2;

	/** Aromatic atom specifier for SMARTS/SMILES. */
	public static final int AROMATIC = 0x1;
	/** Aliphatic atom specifier for SMARTS/SMILES. */
	public static final int ALIPHATIC = 0x2;
	/** Aromatic/aliphatic atom specifier for SMARTS/SMILES. */
	public static final int AROMATIC_OR_ALIPHATIC = 0x3;

	/** Attachment point atom specifier for first end of molecule fragment. */
	public static final int ATTACH1 = 0x1;
	/** Attachment point atom specifier for second end of molecule fragment. */
	public static final int ATTACH2 = 0x2;
	/** Attachment point atom specifier for both ends of molecule fragment. */
	public static final int ATTACH_BOTH = 0x3;

	/**
	 * Daylight compatible handling of H nodes in SMARTS.
	 */
	public static final int SMARTS_H_DAYLIGHT_COMP_MODE = 0x1;

	/**
	 * Marvin internal handling of H nodes in SMARTS.
	 */
	public static final int SMARTS_H_MARVIN_COMP_MODE = 0x0;

	/** Label orientation flag denoting 'right'. */
	public static final int LDIR_RIGHT = 0;

	/** Label orientation flag denoting 'left'. */
	public static final int LDIR_LEFT = 1;

	/** Label orientation flag denoting 'above'. */
	public static final int LDIR_ABOVE = 2;

	/** Label orientation flag denoting 'below'. */
	public static final int LDIR_BELOW = 3;

	/**
	 * The atom symbol should contain the surrounding square brackets.
	 */
	public static final int SYM_SQBRACKETS = 0x1;

	/**
	 * Append implicit H count to the atom symbol.
	 */
	public static final int SYM_IMPLH = 0x2;

	/**
	 * Append explicit H count to the atom symbol.
	 */
	public static final int SYM_EXPLH = 0x4;

	/**
	 * The atom symbol is neutral representation of the atom,
 	 * independently of the ionization state.
	 */
	public static final int SYM_NEUTRAL = 0x8;

	/**
	 * The symbol should be normalized to be used in SMARTS output.
	 */
	public static final int SYM_SMARTS = 0x10;

	/**
	 * The symbol should be generated for MolEx format.
	 */
	public static final int SYM_MOLEX = 0x20;

	/**
	 * Layout of countFlags: the atomic number uses 8 bits, so NOTLIST (238 = 110 | 0x80) fits as a
	 * list type with the high bit set.
	 */
	private static final int ATNO_MASK = 0xFF;

	private static final int MASSNO_OFF = 8;
	private static final int MASSNO_MASK = 0x1FF << MolAtom.MASSNO_OFF;

	private static final int CHARGE_OFF = 17;
	private static final int CHARGE_MASK = 0x7 << MolAtom.CHARGE_OFF;
	/**
	 * Charge is stored with an offset of 3, so the raw values 0 to 6 mean -3 to +3. The raw value
	 * 7 (the full mask) means the charge lives in the extra properties. For example, -1 is stored
	 * as 2.
	 */
	private static final int CHARGE0 = 3;

	private static final int HCOUNT_OFF = 20;
	/**
	 * The raw values 0 to 6 hold the implicit H count inline. The raw value 7 means the count is
	 * held in the extra properties.
	 */
	private static final int HCOUNT_MASK = 0x7 << MolAtom.HCOUNT_OFF;

	private static final int RESATOM_ID_OFF = 23;
	private static final int RESATOM_ID_MASK = 0x3F << MolAtom.RESATOM_ID_OFF;

	/**
	 * Low bits of flags: SELECTED is bit 0, VALENCE_ERROR bit 1, VALENCE_CHECKED bit 2, FIX_CHARGE
	 * bit 3. Bits 4 to 10 are miscellaneous bits, of which 0x70 also carries chirality symbols.
	 * Hybridization is at 11 to 13, radical at 14 to 17 and the atom map at 18 to 27.
	 */
	private static final int SELECTED = 0x1;
	/**
	 * Flag to indicate that this atom's valence is invalid.
	 */
	private static final int VALENCE_ERROR = 0x2;

	/**
	 * Element symbols in atomic number order. The list,
	 * Lp, Any, Q, R, SG and pseudo types are also stored.
	 */
	private static final String[] ELEM_SYMBOLS = new String[ATOM_TYPE_COUNT];

	private static final Hashtable SYMBOL_HASH = new Hashtable();

	/**
	 * Element long names.
	 */
	private static final String[] LONG_NAMES = new String[ATOM_TYPE_COUNT];

	/**
	 * Electronegativity values.
	 */
	private static final int[] ELECTRONEGS = new int[ATOM_TYPE_COUNT];

	/**
	 * Oxidation states.
	 */
	private static final int[][] OXIDATION_STATES = new int[ATOM_TYPE_COUNT][];
	
	/**
	 * Negative oxidation state of each element, or 0.
	 */
	private static final int[] NEGATIVE_OXIDATION = new int[ATOM_TYPE_COUNT];
	
	/**
	 * Lowest positive oxidation state of each element, or 0.
	 */
	private static final int[] POSITIVE_OXIDATION = new int[ATOM_TYPE_COUNT];

	private static final int[] ION_CHARGE = new int[ATOM_TYPE_COUNT];

	private static final double[][] COVALENT_RADII = new double[8][ATOM_TYPE_COUNT];

	private static final short[][] ISOTOPES = new short[110][];

	private static final boolean[] IS_NOBLE_GAS = new boolean[128];

	/**
	 * Oxidation state of the element in its hydride.
	 */
	private static final int[] OX_STATE_IN_HYDRIDE = new int[128];

	/**
	 * Whether the element behaves amine-like when charged.
	 */
	private static final int[] Q_AMINE_LIKE_BEHAVIOR = new int[128];

	private static final int[] Q_BORANE_LIKE_BEHAVIOR = new int[128];

	/**
	 * Second oxidation state in hydrides.
	 */
	private static final int[] ANOTHER_OX_STATE_IN_HYDRIDE = new int[128];

	static final boolean[][][] IS_BOND_ALLOWED = new boolean[ATOM_TYPE_COUNT][ATOM_TYPE_COUNT][4];

	protected transient double xCoordinate;
	protected transient double yCoordinate;
	protected transient double zCoordinate;

	private transient int countFlags;
	private transient int flags = 0;
	private transient int atomSetFlags;
	private transient ExtraAtomProperties extraProperties;

	private transient double[] corners = null;

	public static char RADICAL_CHAR;
	private static char NEGATIVE_CHARGE_CHAR;

	/**
	 * The static tables are filled once, when the class loads. Radical and charge glyphs fall back
	 * to ASCII or Latin-1 on old runtimes.
	 */
	static
	{
		// older Java versions cannot display the bullet and en dash characters
		String javaVersion = System.getProperty("java.version");
		if (System.getProperty("os.name").startsWith("Windows") && javaVersion.startsWith("1.3")
				|| javaVersion.startsWith("1.1")) {
			RADICAL_CHAR = '\u00b7';
			NEGATIVE_CHARGE_CHAR = '-';
		}
		else {
			RADICAL_CHAR = '\u2022';
			NEGATIVE_CHARGE_CHAR = '\u2013';
		}
		// symbol, covalent radii (hex), electronegativity, oxidation states, name
		String[] rawElements = {
		  "0 100000-00Nothing",
		      "H  1e----L2B1Hydrogen",
		      "He 5d----00Helium",
		      "Li 7b0000A11Lithium",
		      "Be 5a0000F12Beryllium",
		      "B  520000K13Boron",
		      "C  4d433cP3E42Carbon",
		      "N  463e37U4D352Nitrogen",
		      "O  4237--Z1COxygen",
		      "F  480000e1BFluorine",
		      "Ne 47----00Neon",
		      "Na 9a0000911Sodium",
		      "Mg 880000C12Magnesium",
		      "Al 760000F13Aluminium",
		      "Si 6f0000I14Silicon",
		      "P  6a0000L3D35Phosphorus",
		      "S  660000P4C246Sulfur",
		      "Cl 640000U5B1357Chlorine",
		      "Ar 62----00Argon",
		      "K  ca0000811Potassium",
		      "Ca ae0000A12Calcium",
		      "Sc 900000D13Scandium",
		      "Ti 840000F243Titanium",
		      "V  7a0000G45432Vanadium",
		      "Cr 760000G3632Chromium",
		      "Mn 750000F576423Manganese",
		      "Fe 750000I223Iron",  
		      "Co 730000I223Cobalt", 
		      "Ni 720000I223Nickel",   
		      "Cu 750000J221Copper", 
		      "Zn 7d0000G221Zinc",  
		      "Ga 7e0000G13Gallium",
		      "Ge 7a0000I14Germanium",
		      "As 780000K3D35Arsenic",   
		      "Se 730000O3C46Selenium", 
		      "Br 710000S3B15Bromine",
		      "Kr 70----00Krypton",
		      "Rb d80000811Rubidium",
		      "Sr bf0000A12Strontium",
		      "Y  a20000D13Yttrium",
		      "Zr 910000E14Zirconium", 
		      "Nb 860000G253Niobium", 
		      "Mo 820000I565432Molybdenum",
		      "Tc 7f0000J17Technetium",
		      "Ru 7d0000M523468Ruthenium",
		      "Rh 7d0000M3234Rhodium",
		      "Pd 800000M224Palladium", 
		      "Ag 860000J11Silver",  
		      "Cd 940000H12Cadmium",  
		      "In 900000H13Indium",
		      "Sn 8d0000I242Tin", 
		      "Sb 8c0000J3D35Antimony",   
		      "Te 880000L3C46Tellurium", 
		      "I  850000P4B157Iodine",
		      "Xe 83----00Xenon",  
		      "Cs eb0000711Caesium",
		      "Ba c60000912Barium",      
		      "La a90000B13Lanthanum",
		      "Ce a50000B234Cerium",  
		      "Pr a50000B234Praseodymium",
		      "Nd a40000C13Neodymium",
		      "Pm a30000013Promethium", 
		      "Sm a20000C232Samarium",
		      "Eu b900000232Europium",
		      "Gd a10000B13Gadolinium",
		      "Tb 9f0000C234Terbium", 
		      "Dy 9f0000013Dysprosium",
		      "Ho 9e0000C13Holmium",
		      "Er 9d0000C13Erbium",
		      "Tm 9c0000C232Thulium",
		      "Yb ae0000B232Ytterbium",
		      "Lu 9c----C13Lutetium",
		      "Hf 900000D14Hafnium",  
		      "Ta 860000F15Tantalum",
		      "W  820000H565432Tungsten",
		      "Re 800000J57642BRhenium",
		      "Os 7e0000M523468Osmium",   
		      "Ir 7f0000M42346Iridium",
		      "Pt 820000M224Platinum",
		      "Au 860000O231Gold",      
		      "Hg 950000J221Mercury",        
		      "Tl 940000I231Thallium",
		      "Pb 930000I242Lead",
		      "Bi 920000J235Bismuth",   
		      "Po 920000K224Polonium",
		      "At 910000M5B1357Astatine",
		      "Rn 99----00Radon",
		      "Fr 990000711Francium",
		      "Ra 990000B12Radium",     
		      "Ac 990000B13Actinium",
		      "Th a50000D14Thallium",       
		      "Pa 990000F254Protactinium",
		      "U  8e0000H46543Uranium",
		      "Np 990000D46543Neptunium",
		      "Pu 990000D3654Plutonium",
		      "Am 990000D46543Americium",
		      "Cm 990000013Curium",       
		      "Bk 9900000243Berkelium",
		      "Cf 990000013Californium",
		      "Es 990000013Einsteinium",  
		      "Fm 990000013Fermium",      
		      "Md 990000012Mendelevium",
		      "No 990000012Nobelium",     
		      "Lr 99----013Lawrencium",   
		      "Rf 990000014Rutherfordium",
		      "Db 990000015Dubnium",
		      "Sg 99000000Seaborgium",
		      "Bh 99000000Bohrium",       
		      "Hs 99000000Hessium",       
		      "Mt 99000000Meitnerium",
		 	  "L  4d433c00Atom list",
		 	  "LP 4d433c00Lonely pair",
		 	  "A  4d433c00Any atom",
		 	  "Q  4d433c00Heteroatom",
		      "*  4d433c00Any atom",
		 	  "R# 4d433c00Rgroup label",
		 	  "SG 4d433c00Sgroup label",
		      "psa4d433c00Pseudoatom",
		};
		String rawIsotopes = "1601\n"+
			  "2801\n"+
			  "1921\n"+
			  "1A4\n"+
			  "2D31\n"+
			  "1F41\n"+
			  "2F41\n"+
			  "2F411\n"+
			  "2G5\n"+
			  "2H411\n"+
			  "2I5\n"+
			  "2I411\n"+
			  "1J6\n"+
			  "1L611\n"+
			  "2N7\n"+
			  "2O6112\n"+
			  "2O72\n"+
			  "2O622\n"+
			  "2O72\n"+
			  "2O621122\n"+
			  "2O9\n"+
			  "2O81111\n"+
			  "2OA1\n"+
			  "2O8211\n"+
			  "2OB\n"+
			  "1P9211\n"+
			  "3SB\n"+
			  "2T82112\n"+
			  "2TB2\n"+
			  "2TA2112\n"+
			  "2TD2\n"+
			  "2TC2112\n"+
			  "2UF\n"+
			  "5S92112\n"+
			  "2SC2\n"+
			  "2T922112\n"+
			  "2WE2\n"+
			  "2WB211\n"+
			  "4UC\n"+
			  "2UB1122\n"+
			  "2UC\n"+
			  "2V9211112\n"+
			  "2V\n"+
			  "2W9211112\n"+
			  "2XE\n"+
			  "2XB21122\n"+
			  "3YD2\n"+
			  "2ZA2211112\n"+
			  "2bF2\n"+
			  "2cC211111122\n"+
			  "3bI2\n"+
			  "3bE2111122\n"+
			  "2bJ\n"+
			  "2cE22111122\n"+
			  "2eL\n"+
			  "2eG221111\n"+
			  "3dL1\n"+
			  "2dH222\n"+
			  "2dK\n"+
			  "5aG111122\n"+
			  "2a\n"+
			  "2aE311122\n"+
			  "2aJ2\n"+
			  "4YG211112\n"+
			  "2YL\n"+
			  "2YG221111\n"+
			  "2YN\n"+
			  "2YI22112\n"+
			  "2YN\n"+
			  "2YK211112\n"+
			  "2ZP1\n"+
			  "4VK21111\n"+
			  "2XO1\n"+
			  "2XM2112\n"+
			  "2XP2\n"+
			  "2ZM211112\n"+
			  "4XP2\n"+
			  "2YM22112\n"+
			  "4XP\n"+
			  "2YM211112\n"+
			  "3YQ2\n"+
			  "4WN211\n"+
			  "4WO\n"+
			  "5T\n"+
			  "4U\n"+
			  "4V\n"+
			  "3V\n"+
			  "3V\n"+
			  "5Q\n"+
			  "3PK\n"+
			  "3O\n"+
			  "3PG13\n"+
			  "7K\n"+
			  "3K\n"+
			  "3J\n"+
			  "2K\n"+
			  "2K\n"+
			  "2K\n"+
			  "3I\n"+
			  "2J\n"+
			  "3G\n"+
			  "4F\n"+
			  "2F\n"+
			  "2E\n"+
			  "3A\n"+
			  "29\n"+
			  "28\n"+
			  "37\n"+
			  "27\n";
		// Each table entry is a fixed-position record. Characters 0 to 2 hold the symbol, 3 to 4
		// the single-bond radius in hex hundredths, 5 to 6 the double and 7 to 8 the triple
		// radius, 9 the electronegativity digit, 10 the state count n, then n state characters,
		// and the rest is the name. Index equals atom type, so the order must not change.
		boolean[][] blEx = new boolean[ELEM_SYMBOLS.length][4];
		double[][] cr = COVALENT_RADII;
		for (int at = 0; at < ELEM_SYMBOLS.length; ++at) {
			String elem = rawElements[at];
			String sym = elem.substring(0, 3).trim();
			ELEM_SYMBOLS[at] = sym;
			SYMBOL_HASH.put(sym, new Integer(at));
			try {
				// A radius of hex 4d is 77, which gives 0.77. A missing double radius is derived
				// as (int)(0.87·77 + 0.5) = 67 and the triple as (int)(0.9·67 + 0.5) = 60. A field
				// of "--" also marks that bond order as not allowed.
				int r = Integer.parseInt(elem.substring(3, 5), 16);
				cr[1][at] = 0.01 * r;
				String doubleRadius = elem.substring(5, 7);
				String tripleRadius = elem.substring(7, 9);
				blEx[at][1] = true;
				blEx[at][2] = !doubleRadius.equals("--");
				blEx[at][3] = !tripleRadius.equals("--");

				// If no multiple bond radius is given, it is derived from
				// the previous one: r(2) = r(1) * 0.87, r(3) = r(2) * 0.90
				int r2 = doubleRadius.equals("--") ? 0 :
					Integer.parseInt(doubleRadius, 16);
				if (r2 == 0)
					r2 = (int)(0.87 * r + 0.5);
				cr[2][at] = 0.01 * r2;
				int r3 = tripleRadius.equals("--") ? 0 :
					Integer.parseInt(tripleRadius, 16);
				if (r3 == 0)
					r3 = (int)(0.9 * r2 + 0.5);
				cr[3][at] = 0.01 * r3;
			}
			catch (NumberFormatException e) {
			}
			char c = elem.charAt(9); // electronegativity
			// The value is read in base 36: '0' to '9' are 0 to 9, 'A' upward is 10 upward and 'a'
			// upward is 36 upward.
			ELECTRONEGS[at] = (c >= 'a') ? c - 'a' + 10 + 26 :
				(c >= 'A') ? c - 'A' + 10 :
					c - '0';
			int n = elem.charAt(10) - '0'; // number of oxidation states
			OXIDATION_STATES[at] = new int[n];
			if (n != 0) {
				int minOxstate1 = 10;
				NEGATIVE_OXIDATION[at] = 0;
				POSITIVE_OXIDATION[at] = 0;
				for (int i = 0; i < n; ++i) {
					char c1 = elem.charAt(11 + i);
					// letters encode negative states
					int ox = (c1 >= 'A') ? 'A' - c1 : c1 - '0';
					OXIDATION_STATES[at][i] = ox;
					if (ox < 0)
						NEGATIVE_OXIDATION[at] = ox;
					else if (ox > 0 && ox < minOxstate1)
						minOxstate1 = ox;
				}
				if (minOxstate1 > 0)
					POSITIVE_OXIDATION[at] = minOxstate1;
			}
			LONG_NAMES[at] = elem.substring(11 + n);

			IS_NOBLE_GAS[at] = (at==2 || at==10 || at==18 || 
				at==36 || at==54 || at==86);
			// Noble gases are given no single-bond permission, so no bond type is allowed for
			// them.
			if (IS_NOBLE_GAS[at])
				blEx[at][1] = false;
			
			if (NEGATIVE_OXIDATION[at] < 0) 
				OX_STATE_IN_HYDRIDE[at] = NEGATIVE_OXIDATION[at];

			Q_AMINE_LIKE_BEHAVIOR[at] = -1;
			Q_BORANE_LIKE_BEHAVIOR[at] = -1;

			ANOTHER_OX_STATE_IN_HYDRIDE[at] = -1000;
			
			// The usual ion charge is the negative state if there is one, otherwise the lowest
			// positive state.
			ION_CHARGE[at] = ((NEGATIVE_OXIDATION[at]<0) ? NEGATIVE_OXIDATION[at] : 
				POSITIVE_OXIDATION[at]); 
		}

		OX_STATE_IN_HYDRIDE[5] = 3;
		OX_STATE_IN_HYDRIDE[13] = 3;
		OX_STATE_IN_HYDRIDE[14] = 4;
		OX_STATE_IN_HYDRIDE[31] = 3;
		OX_STATE_IN_HYDRIDE[32] = 4;
		OX_STATE_IN_HYDRIDE[49] = 3;
		OX_STATE_IN_HYDRIDE[50] = 4;
		OX_STATE_IN_HYDRIDE[81] = 1;
		OX_STATE_IN_HYDRIDE[82] = 4;
		OX_STATE_IN_HYDRIDE[83] = 3;
		OX_STATE_IN_HYDRIDE[84] = 2;

		Q_AMINE_LIKE_BEHAVIOR[7] = 1;
		Q_AMINE_LIKE_BEHAVIOR[8] = 1;
		Q_AMINE_LIKE_BEHAVIOR[9] = 1;
		Q_AMINE_LIKE_BEHAVIOR[15] = 1;
		Q_AMINE_LIKE_BEHAVIOR[16] = 1;
		Q_AMINE_LIKE_BEHAVIOR[17] = 1;
		Q_AMINE_LIKE_BEHAVIOR[33] = 1;
		Q_AMINE_LIKE_BEHAVIOR[34] = 1;
		Q_AMINE_LIKE_BEHAVIOR[35] = 1;
		Q_AMINE_LIKE_BEHAVIOR[52] = 1;
		Q_AMINE_LIKE_BEHAVIOR[53] = 1;
		Q_AMINE_LIKE_BEHAVIOR[84] = 1;
		Q_AMINE_LIKE_BEHAVIOR[85] = 1;

		Q_BORANE_LIKE_BEHAVIOR[5] = 1;
		Q_BORANE_LIKE_BEHAVIOR[13] = 1;
		Q_BORANE_LIKE_BEHAVIOR[31] = 1;

		ANOTHER_OX_STATE_IN_HYDRIDE[15] = 5;
		ANOTHER_OX_STATE_IN_HYDRIDE[39] = 5;
		ANOTHER_OX_STATE_IN_HYDRIDE[51] = 5;
		ANOTHER_OX_STATE_IN_HYDRIDE[83] = 5;
		
		SYMBOL_HASH.put("D", new Integer(1));
		SYMBOL_HASH.put("T", new Integer(1));
		// Row 4 of the radius table is the mean of the single and double radii. Rows 0, 5, 6 and 7
		// copy the single radius.
		for (int at = 0; at < cr[0].length; ++at) {
			cr[4][at] = (cr[1][at] + cr[2][at]) / 2;
			cr[0][at] = cr[5][at] = cr[6][at] = cr[7][at] = cr[1][at];
		}
		for (int at1 = 0; at1 < IS_BOND_ALLOWED.length; ++at1)
			for (int at2 = 0; at2 < IS_BOND_ALLOWED.length; ++at2)
				for (int bt = 1; bt <= 3; ++bt)
					IS_BOND_ALLOWED[at1][at2][bt] = blEx[at1][bt] && blEx[at2][bt];
		// Each line is parsed as follows. The first character is added to a running base offset.
		// The second is a base-36 count of entries marked 1 from the base onward. Each further
		// character is a base-36 gap to the next entry marked 2. The newline, which is not a
		// base-36 digit, ends the line. Lines are taken in atomic number order starting at 1.
		int atno = 0;
		int p = 1;
		int ip = 0;
		String LS36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		while (ip < rawIsotopes.length()) {
			atno += (rawIsotopes.charAt(ip++) - '0');
			int lighterCount = LS36.indexOf(rawIsotopes.charAt(ip++));
			ISOTOPES[p] = new short[atno + lighterCount + 1];
			for (int i = 0; i < lighterCount; ++i)
				ISOTOPES[p][atno + i] = 1;
			int i = atno;
			int id;
			do {
				id = LS36.indexOf(rawIsotopes.charAt(ip++));
				if (id >= 0)
					ISOTOPES[p][i += id] = 2;
			} while (id >= 0);
			++p;
		}
		ISOTOPES[88][233] = 0;

		String residues = "UNK A +A C +C G +G T +T I +I U +U "+
			"Ala Arg Asn Asp Cys Gln Glu Gly His Ile Leu Lys Met "+
			"Phe Pro Ser Thr Trp Tyr Val Asx Glx";
		// Token order sets the residue type numbers, starting with UNK as 0. The array holds
		// exactly 35 tokens.
		StringTokenizer st = new StringTokenizer(residues);
		int i = 0;
		while (st.hasMoreTokens()) {
			String res = st.nextToken();
			STANDARD_RESIDUES[i] = res;
			RESIDUE_HASH.put(res.toUpperCase(),
						new Integer(i));
			i++;
		}
	}

	/**
	 * Creates a new atomic record for an atom having the given
	 * atomic number at the specified location.
	 *
	 * @param atno Atomic number.
	 * @param x X-coordinate. 
	 * @param y Y-coordinate. 
	 * @param z Z-coordinate. 
	 */
	public MolAtom(int atno, double x, double y, double z)
	{
		xCoordinate = x;
		yCoordinate = y;
		zCoordinate = z;
		// This runs before countFlags is set and only clears the query string. With no extra
		// properties yet it allocates nothing.
		setQuerystr(null);
		countFlags = (atno & ATNO_MASK) | CHARGE0 << CHARGE_OFF;
	}

	/**
	 * Creates a new atomic record for a Carbon atom at the specified 
	 * location.
	 *
	 * @param x X-coordinate. 
	 * @param y Y-coordinate. 
	 */
	public MolAtom(double x, double y)
	{
		this(6, x, y, 0.0);
	}

	/**
	 * Creates a new atomic record having the given atomic number
	 * at the origin.
	 */
	public MolAtom(int atno)
	{
		this(atno, 0.0, 0.0, 0.0);
	}

	/**
	 * Returns the number of bonds connected to this atom.
	 */
	public final int getBondCount()
	{
		return getEdgeCount();
	}

	/**
	 * Returns the bond with the given index.
	 */
	public final MolBond getBond(int tailIndex)
	{
		return (MolBond) getEdge(tailIndex);
	}

	/**
	 * Returns the number of non-lp atoms connected to this 
	 * atom.
	 */
	public final int getRealBondCount()
	{
		// Lone pair pseudo-neighbours are not counted as bonds.
		int num = 0;
		for (int i = 0; i < getBondCount(); ++i) 
		{
			if (((MolAtom)getLigand(i)).getAtno() != LP) 
			{
				++num;
			}
		}
		return num;
	}

	/**
	 * Returns the x position of the atom.
	 */
	public double getX()
	{
		return xCoordinate;
	}

	/**
	 * Sets the x position of the atom.
	 */
	public void setX(double x)
	{
		xCoordinate = x;
		resetGrinv();
	}

	/**
	 * Returns the y position of the atom.
	 */
	public double getY()
	{
		return yCoordinate;
	}

	/**
	 * Sets the y position of the atom.
	 */
	public void setY(double y)
	{
		yCoordinate = y;
		resetGrinv();
	}

	/**
	 * Returns the z position of the atom.
	 */
	public double getZ()
	{
		return zCoordinate;
	}

	/**
	 * Sets the z position of the atom.
	 */
	public void setZ(double z)
	{
		zCoordinate = z;
		resetGrinv();
	}

	/**
	 * Sets the x and y position of the atom.
	 */
	public void setXY(double x, double y)
	{
		xCoordinate = x;
		yCoordinate = y;
		resetGrinv();
	}

	/**
	 * Sets the x, y, z position of the atom
	 */
	public void setXYZ(double x, double y, double z)
	{
		xCoordinate = x;
		yCoordinate = y;
		zCoordinate = z;
		resetGrinv();
	}

	/**
	 * Returns this atom's location.
	 */
	public final DPoint3 getLocation()
	{
		DPoint3 loc = new DPoint3();
		getLocation(loc);
		return loc;
	}

	/**
	 * Copies this atom's location into the given point.
	 */
	public final void getLocation(DPoint3 fillLoc)
	{
		fillLoc.x = xCoordinate;
		fillLoc.y = yCoordinate;
		fillLoc.z = zCoordinate;
	}

	/**
	 * Sets this atom's location from the given point.
	 */
	public void setLocation(DPoint3 loc)
	{
		xCoordinate = loc.x;
		yCoordinate = loc.y;
		zCoordinate = loc.z;
		resetGrinv();
	}

	/**
	 * Applies the given transformation to this node's coordinates. 
	 *
	 * @param ct the coordinate transform.
	 * @param doGrinv Whether or not the graphics invalidation flag
	 *                should be reset.
	 */
	public void transform(CTransform3D ct, boolean doGrinv)
	{
		DPoint3 p = getLocation();
		ct.transform(p);
		xCoordinate = p.x;
		yCoordinate = p.y;
		zCoordinate = p.z;
		if (doGrinv) 
			resetGrinv(); 
	}

	/**
	 * Returns the symbol for the atom.
	 * If it is a pseudo-atom, its alias-string is returned.
	 */
	public String getSymbol()
	{
		int atno = countFlags & ATNO_MASK;
		if (atno == PSEUDO) 
			return getAliasstr(); 
		return symbolOf(atno);
	}

	/**
	 * Returns the element number for the atom.
	 */
	public final int getAtno()
	{
		return countFlags & ATNO_MASK;
	}

	/**
	 * Sets the element number for the atom. Note that all
	 * associated query data are cleared with this call.
	 */
	public void setAtno(int atno)
	{
		// The atomic number is masked to 8 bits, so values above 255 wrap.
		int newCountFlags = (countFlags & ~ATNO_MASK) | (atno & ATNO_MASK);
		// Query properties and the extended H count belong to the old atom type and are discarded.
		if (extraProperties != null)
		{
			extraProperties.qprops = null;
			extraProperties.setImplicitHcount(0);
		}
		// R-group atoms carry no inline implicit H count.
		if (atno == RGROUP) 
		{
			newCountFlags &= ~HCOUNT_MASK;
		}
		if (newCountFlags != countFlags) 
		{
			countFlags = newCountFlags;
			resetGrinv();
		}
	}

	/**
	 * Returns the mass number for the atom. A stored value of zero
	 * indicates the default mass.
	 */
	public int getMassno()
	{
		return (countFlags & MASSNO_MASK) >> MASSNO_OFF;
	}

	/**
	 * Sets the mass number for the atom. A value of zero
	 * indicates the default mass.
	 */
	public void setMassno(int mno)
	{
		// The mass number is masked to 9 bits, 0 to 511. For example, 512 would be stored as 0,
		// which means the default mass.
		int newCountFlags = (countFlags & ~MASSNO_MASK) |
			(mno << MASSNO_OFF) & MASSNO_MASK;
		if (newCountFlags != countFlags)
		{
			countFlags = newCountFlags;
			resetGrinv();
		}
	}
	

	/**
	 * Sets the mass number if the alias is a known isotope symbol.
	 * @param alias alias for the atom
	 */
	public void setMassnoIfKnown(String alias)
	{
		if(alias == null)
			return;
		
		alias = alias.trim();
		int mno = 0;
		
		if(alias.equals("D"))
			mno = 2;
		else if(alias.equals("T"))
			mno = 3;
	
		if(mno != 0)
			setMassno(mno);
	}

	/**
	 * Returns the mass value for the atom.
	 */
	public double getMass()
	{
		return PeriodicSystem.getMass(getAtno(), getMassno());
	}

	/**
	 * Returns true if the atom is a noble gas.
	 */
	public boolean isNobleGas()
	{
		int atno = countFlags & ATNO_MASK;
		return (atno>=0 && atno < IS_NOBLE_GAS.length && IS_NOBLE_GAS[atno]);
	}

	/**
	 * Returns whether the atom can be mapped.
	 */
	public boolean isMappable()
	{
		int atno = getAtno();
		return atno != LP && atno != RGROUP && atno != SGROUP;
	}

	/**
	 * Computes an indication of the relative electronegativity of this
	 * atom.
	 * @return 0 where the electronegativity is mixed
	 *         &lt;0 the atom is more electronegative than some neighbors only
	 *         &gt;0 the atom is less electronegative than some neighbors only
	 */
	public int getRelativeNegativity()
	{
		int atno = countFlags & ATNO_MASK;
		boolean less = false;
		boolean more = false;
		int sneg = electronegOf(atno);
		MolAtom nei;
		// Neighbours that are null, query or special types are skipped. Only real elements take
		// part in the comparison.
		for (int i = nedges - 1; i >= 0; --i) 
		{
			nei = (MolAtom) edges[i].getOtherNode(this);
			if (nei == null) 
			{
				continue;
			}
			atno = nei.getAtno();
			if (atno < 1 || atno > ELEMENT_COUNT) 
			{
				continue;
			}
			int ineg = electronegOf(atno);
			if (ineg < sneg) 
			{ 
				less = true;
			}
			else if (ineg > sneg) 
			{
				more = true;
			}
		}
		if ((less && more) || (!less && !more)) 
		{
			return 0;
		}
		else if (less) 
		{
			return -1;
		}
		return 1;
	}

	/**
	 * Returns the implicit H count for the atom, taking the query
	 * properties "h" and "H" into account.
	 */
	public int getImplicitHcount()
	{
		int sHcount = getNonQueryImplicitHcount();
		Hashtable qprops;
		if (extraProperties != null
				&& (qprops = extraProperties.qprops) != null)
		{
			Object p;
			// The "h" (implicit H) query takes precedence over "H" (total H). "H" has the explicit
			// H neighbours subtracted. For example, H=3 with one explicit H gives 2.
			if ((p = qprops.get("h")) != null){
				sHcount = ((Integer)p).intValue();
			}
			else if ((p = qprops.get("H")) != null){
				sHcount = ((Integer)p).intValue() - getExplicitHcount();
			}
		}
		return sHcount;
	}

	/**
	 * Sets the H count for the atom. This method clears previous H value 
	 * which may have been set with qprop 'H'.
	 */
	public void setImplicitHcount(int hcount)
	{		
		// The "H" query property is removed only when the count actually changes.
		if (hcount != getNonQueryImplicitHcount())
		{
			setNonQueryImplicitHcount(hcount);
			setQProp("H", null);
		}
	}

	/**
	 * Returns the stored implicit H count for the atom. 
	 */
	public int getNonQueryImplicitHcount()
	{
		// A raw value equal to the full mask means the count exceeded 6 and is stored in the extra
		// properties, which exist in that case.
		int res = countFlags & HCOUNT_MASK;
		if (res == HCOUNT_MASK)
			return extraProperties.getImplicitHcount();
		return res >> HCOUNT_OFF;
	}

	/**
	 * Sets the stored implicit H count for the atom. 
	 */
	public void setNonQueryImplicitHcount(int h)
	{
		if (h < 0)
			throw new IllegalArgumentException("Illegal value "+h+
					" specified for the number of implicit hydrogens.");

		// The limit is 7: counts 0 to 6 are stored inline, and 7 itself would collide with the
		// escape value.
		if (h < HCOUNT_MASK >> HCOUNT_OFF)
		{
			int flags = (countFlags & ~HCOUNT_MASK) |
				(h << HCOUNT_OFF) & HCOUNT_MASK;
			if (flags != countFlags)
			{
				countFlags = flags;
				// A stale large count in the extra properties is overwritten so the two stores
				// agree.
				if (extraProperties != null)
					extraProperties.setNonQueryImplicitHcount(h);
				resetGrinv();
			}
		}
		else // too large for the packed field, use extra properties
		{
			countFlags |= HCOUNT_MASK;
			getExtraProperties().setNonQueryImplicitHcount(h);
			resetGrinv();
		}
	}

	/**
	 * Returns the charge of the atom.
	 */
	public int getCharge()
	{
		// A raw value of CHARGE_MASK is the escape for charges outside -3 to +3. Only then are the
		// extra properties read, and setCharge creates them in that case.
		int res = countFlags & CHARGE_MASK;
		if (res == CHARGE_MASK)
			return extraProperties.getCharge();
		return (res >> CHARGE_OFF) - CHARGE0;
	}

	/**
	 * Sets the charge for this atom.
	 */
	public void setCharge(int c)
	{
		// Any explicit charge assignment fixes the charge against automatic change by
		// valenceCheck. The local variable declared on the next line is a different value from
		// this field.
		flags |= FIX_CHARGE;
		int flags = countFlags & ~CHARGE_MASK;
		ExtraAtomProperties p = extraProperties;

		// Charges beyond ±3 do not fit in the 3-bit field. The field is set to the escape value
		// and the real charge is stored in the extra properties. For example, +5 gives raw 7.
		if (c < -CHARGE0 || c > CHARGE0)
		{
			countFlags = flags | CHARGE_MASK;
			getExtraProperties().setCharge(c);
		}
		else {
			countFlags = flags | ((CHARGE0 + c) << CHARGE_OFF) &
				CHARGE_MASK;
			// If extra properties already exist, their charge copy is kept in step with the inline
			// value.
			if (p != null)
				p.setCharge(c);
		}
		resetGrinv();
	}

	/**
	 * Returns the value which describes the radical electron for this atom.
	 * @see #RAD1
	 */
	public int getRadical()
	{
		// The radical field is 4 bits. The low two bits give the electron count and the upper two
		// bits the multiplicity. For example, RAD2_TRIPLET (10) has count 2 and RAD3_DOUBLET (7)
		// has count 3.
		return (flags & RAD_MASK) >> RAD_OFF;
	}

	/**
	 * Sets the value which describes the radical electron for this atom.
	 */
	public void setRadical(int rad)
	{
		flags = (flags & ~RAD_MASK) | ((rad << RAD_OFF) & RAD_MASK);
		resetGrinv();
	}

	/**
	 * Returns the number of radical electrons for this atom. 
	 */
	public int getRadicalCount()
	{
		// An unsigned shift is used because the count mask lies well below the sign bit.
		return (flags & RAD_COUNT_MASK) >>> RAD_OFF;
	}

	/** Returns the predefined valence for this atom.
	 * @return the predefined valence for this atom. If none, -1.
	 */
	public int getValenceProp()
	{
		if (extraProperties != null)
		{
			// valence1 stores the valence plus one, so the default 0 reads back as -1 (none).
			return extraProperties.valence1 - 1;
		}
		return -1;
	}

	/** Sets the predefined valence for this atom.
	 * @param val the predefined valence for this atom.
	 */
	public void setValenceProp(int val)
	{
		ExtraAtomProperties p = extraProperties;
		// A negative value never allocates extra properties, since -1 is the "none" default.
		if (p == null && val >= 0)
			p = getExtraProperties();
		if (p != null)
			p.valence1 = (short)(val + 1);
	}

	/**
	 * Returns the valence of this atom: the predefined valence if it
	 * is set, otherwise the sum of bond orders plus the implicit H count.
	 */
	public int getValence()
	{
		int val = getValenceProp();
		if (val != -1)
			return val;

		int valence = getImplicitHcount();

		int bondsum = twicesumbonds(true, false);

		// The half-order sum is halved. For example, an aromatic carbon with ts 6 and one H has
		// valence 3 + 1 = 4.
		return bondsum / 2 + valence;
	}

	/**
	 * Returns the explicit H count for the atom.
	 */
	public int getExplicitHcount()
	{
		int nh = 0;
		int atno = 0;
		for (int i = nedges - 1; i >= 0; --i)
		{
			// Edges are assumed to lead to MolAtom nodes.
			atno = ((MolAtom)edges[i].getOtherNode(this)).getAtno();
			if (atno == 1)
				++nh;
		}
		return nh;
	}

	/** Returns whether the atom has query properties.
	 * @return true if the atom has any query properties given.
	 */
	public boolean hasQProps()
	{
		return getQProps() != null;
	}

	public Object getQProp(String key)
	{
		return extraProperties != null ? extraProperties.getQProp(key) : null;
	}

 	public int getQPropAsInt(String key)
	{
		return extraProperties != null ? extraProperties.getQPropAsInt(key) : -1;
	}

	public void setQProp(String key, Object val)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && val != null)
			p = getExtraProperties();
		if (p != null)
			p.setQProp(key, val);
		resetGrinv();
	}

 	public void setQProp(String key, int val)
	{
		// The value -1 removes the property, because a null value is stored.
		setQProp(key, val == -1 ? null : new Integer(val));
	}

	public void clearQProps()
	{
		if (extraProperties != null) {
			extraProperties.qprops = null;
			extraProperties.querystr = null;
		}
	}

	/**
	 * Returns the Hashtable containing the query properties.
	 */
	private Hashtable getQProps()
	{
		return extraProperties != null ? extraProperties.qprops : null;
	}

	/**
	 * Returns the query aromaticity type (aromatic / aliphatic)
	 * for this atom.
	 * @return query aromaticity (0: no query, 1: aromatic, 2: aliphatic 3:any)
	 */
	public int getQueryAromaticity()
	{
		int ia = getQPropAsInt("a");
		// In the "a" query property, 0 means aliphatic, 1 aromatic and any other value either. A
		// missing property (-1) means no aromaticity query.
		return (ia < 0) ? 0 : // no "a" query
			(ia == 0) ? ALIPHATIC :
				(ia == 1) ? AROMATIC : AROMATIC_OR_ALIPHATIC;
	}

	/**
	 * Sets the query aromaticity type (aromatic / aliphatic)
	 * for this atom.
	 */
	public void setQueryAromaticity(int aromaticity)
	{
		// This is the inverse of getQueryAromaticity. The value 0 maps to -1, which removes the
		// "a" property.
		int value = (aromaticity == 0) ? -1 :
			(aromaticity == 1) ? 1 :
					(aromaticity == 2) ? 0 : 2;
		setQProp("a", value);
	}

	/**
	 * Returns the Rgroup number for this atom, 1 by default.
	 */
	public int getRgroup()
	{
		return extraProperties != null
				? extraProperties.getRgroup()
				: 1;
	}

	/**
	 * Sets the Rgroup number for this atom.
	 */
	public void setRgroup(int val)
	{
		if (val >= 1 && val <= RGROUP_MAX)
		{
			ExtraAtomProperties p = extraProperties;
			// Extra properties are created only when the value differs from the default 1. An
			// RGROUP atom always gets them.
			if (p == null && (val != 1 || getAtno() == RGROUP))
				p = getExtraProperties();
			if (p != null)
				p.setRgroup(val);
		}
		else
			throw new IllegalArgumentException("R-group value "+val+
							" is not in range [1, "+RGROUP_MAX+"]");
		resetGrinv();
	}

	/**
	 * Returns the atom's attachment specifier for a molecule fragment.
	 */
	public int getAttach()
	{
		return extraProperties != null 
				? extraProperties.getAttach()
				: 0;
	}

	/**
	 * Sets the atom's attachment specifier for a molecule fragment.
	 * <P>The attached Sgroup is kept.</P>
	 */
	public void setAttach(int attach)
	{
		setAttach(attach, getAttachParentSgroup());
	}

	/**
	 * Sets the atom's attachment specifier for a molecule fragment.
	 */
	public void setAttach(int attach, Sgroup parentSgroup)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && attach != 0)
			p = getExtraProperties();
		if (p != null)
		{
			// The parent Sgroup is kept only while the atom is an attachment point.
			p.attachParentSgroup = attach != 0 ? parentSgroup : null;
			p.setAttach(attach);
		}
		resetGrinv();
	}
	
	Sgroup getAttachParentSgroup()
	{
		return extraProperties != null 
			? extraProperties.attachParentSgroup
			: null;
	}

	/**
	 * Sums the bond orders of the bonds leading out of the attachment
	 * parent Sgroup.
	 */
	private int getAttachSumBondOrders()
	{
		int attachAvailableBonds = 0;
		Sgroup parentSgroup = getAttachParentSgroup();
		if (parentSgroup != null)
		{
			for (int i = 0; i < getBondCount(); i++)
			{
				MolBond bond = getBond(i);
				if (!parentSgroup.hasAtom(bond.getOtherAtom(this)))
				{
					int type = bond.getType();
					// Query or aromatic bond types count as order 1 here.
					attachAvailableBonds += (type > 0 && type <= 3) ? type : 1;
				}
			}
		}
		return attachAvailableBonds;
	}
	
	/**
	 * Returns the value which describes the hybridization state for this atom.
	 */
	public int getHybridizationState()
	{
		return (flags & HYBRIDIZATION_MASK) >> HYBRIDIZATION_OFF;
	}

	/**
	 * Sets the value which describes the hybridization state for this atom.
	 */
	public void setHybridizationState(int val)
	{
		flags = (flags & ~HYBRIDIZATION_MASK) | ((val << HYBRIDIZATION_OFF)
				& HYBRIDIZATION_MASK);
	}

	/**
	 * Returns the atom-atom mapping number for this atom.
	 */
	public int getAtomMap()
	{
		return (flags & AAMAP_MASK) >> AAMAP_OFF;
	}

	/**
	 * Sets the atom-atom mapping number for this atom.
	 */
	public void setAtomMap(int val)
	{
		// Mapping numbers 0 to 1023 fit the 10-bit field at offset 18. 0 means unmapped.
		if (val >= 0 && val <= AAMAP_MAX)
		{
			flags = (flags & ~AAMAP_MASK) | (val << AAMAP_OFF);
			resetGrinv();
		}
		else
			throw new IllegalArgumentException("atom-atom mapping number "+val+
							" is not in range [0, "+AAMAP_MAX+"]");
	}

	/**
	 * Returns the set sequence id for this atom.
	 */
	public int getSetSeq()
	{
		return atomSetFlags & 0x3F;
	}

	/**
	 * Sets the set sequence id for this atom.
	 */
	public void setSetSeq(int val)
	{
		// The set sequence uses the low 6 bits of atomSetFlags, 0 to 63. Residue type follows at
		// bits 6 to 11 and residue sequence at 12 to 24.
		atomSetFlags = (atomSetFlags & ~0x3F)
				| (val & 0x3F);
	}

	/**
	 * Returns the residue type number for the given residue symbol.
	 * @see #setResidueType
	 * @see #residueSymbolOf
	 */
	public static int residueTypeOf(String tagSymbol)
	{
		// The lookup ignores case, and unknown symbols map to type 0, which is "UNK".
		Object x = RESIDUE_HASH.get(tagSymbol.toUpperCase());
		return x != null ? ((Integer)x).intValue() : 0;
	}

	/**
	 * Returns the residue symbol for the given residue type number.
	 * @param x the residue type number
	 * @return the residue symbol
	 * @see #residueTypeOf
	 */
	public static String residueSymbolOf(int x)
	{
		return x < STANDARD_RESIDUES.length ? STANDARD_RESIDUES[x] : null;
	}

	/**
	 * Returns the residue type for this atom.
	 */
	public int getResidueType()
	{
		return (atomSetFlags & RESTYPE_MASK) >> RESTYPE_OFF;
	}

	/**
	 * Sets the residue type for this atom.
	 */
	public void setResidueType(int val)
	{
		atomSetFlags = (atomSetFlags & ~RESTYPE_MASK)
				| ((val << RESTYPE_OFF) & RESTYPE_MASK);
	}

	/**
	 * Returns the serial number of the residue where this atom 
	 * belongs to.
	 */
	public int getResidueSeq()
	{
		return (atomSetFlags & RESSEQ_MASK) >> RESSEQ_OFF;
	}

	/**
	 * Sets the serial number of the residue where this atom 
	 * belongs to.
	 */
	public void setResidueSeq(int val)
	{
		atomSetFlags = (atomSetFlags & ~RESSEQ_MASK)
				| ((val << RESSEQ_OFF) & RESSEQ_MASK);
	}

	/**
	 * Returns the identifying number of this atom within its residue. 
	 */
	public int getResidueAtomId()
	{
		return (countFlags & RESATOM_ID_MASK) >> RESATOM_ID_OFF;
	}

	/**
	 * Sets the identifying number of this atom within its residue. 
	 */
	public void setResidueAtomId(int val)
	{
		countFlags = (countFlags & ~RESATOM_ID_MASK)
				| ((val << RESATOM_ID_OFF) & RESATOM_ID_MASK);
	}

	/**
	 * Returns the minimum allowed number of repetitions of a link node.
	 * @return min num of repetitions. 1 if min is not specified
	 */
	public int getMinRepetitions()
	{
		ExtraAtomProperties p;
		return (p = extraProperties) != null ? p.getMinRepetitions() : 1;
	}

	public void setMinRepetitions(int n)
	{
		ExtraAtomProperties p = extraProperties;
		if (p != null)
			p.setMinRepetitions(n);
		else
		if (n != 1)
			getExtraProperties().setMinRepetitions(n);
	}

	/**
	 * Returns the maximum allowed number of repetitions of a link node.
	 * @return max num of repetitions. 1 if max is not specified
	 */
	public int getMaxRepetitions()
	{
		ExtraAtomProperties p;
		return (p = extraProperties) != null 
			? p.getMaxRepetitions() 
			: 1;
	}

	public void setMaxRepetitions(int n)
	{
		ExtraAtomProperties p = extraProperties;
		if (p != null)
			p.setMaxRepetitions(n);
		else
		if (n != 1)
			getExtraProperties().setMaxRepetitions(n);
	}
	
	/**
	 * Returns the index of the outer bond used by this link node.
	 * @param bi 0 or 1
	 * @return the bond index, or -1 if undefined
	 */
	public int getLinkNodeOuterAtom(int bi)
	{
		ExtraAtomProperties p;
		return (p = extraProperties) != null 
				? p.getLinkNodeOuterBondIdx(bi) 
				: -1;
	}

	public void setLinkNodeOuterAtom(int bi, int oai)
	{
		ExtraAtomProperties p = extraProperties;
		if (p != null)
			p.setLinkNodeOuterBondIdx(bi, oai);
		else 
		if (oai != -1)
			getExtraProperties().setLinkNodeOuterBondIdx(bi, oai);
	}
	
	/**
	 * Whether the atom is a link node.
	 */
	public boolean isLinkNode()
	{
		// A link node needs repetitions above 1 and at least one outer bond index.
		if (getMaxRepetitions() == 1
				|| (getLinkNodeOuterAtom(0) == -1 && getLinkNodeOuterAtom(1) == -1))
			return false; // this is not a link node
		return true;
	}

	public final boolean isArrowEnd()
	{
		// Only an atom with no flags other than selection, and with at least one bond that is an
		// arrow, counts as an arrow end.
		if ((flags & ~SELECTED) != 0)
			return false;
		for (int i = 0; i < nedges; ++i)
			if (!((MolBond)edges[i]).isArrow())
				return false;
		return nedges > 0;
	}

	private double getBondPhi(int bondIndex, CTransform3D lt)
	{
		DPoint3 p = getLocation();
		lt.transform(p);
		MolBond bond = (MolBond)edges[bondIndex];
		DPoint3 q = new DPoint3();
		bond.getOtherAtom(this).getLocation(q);
		lt.transform(q);
		return p.angle2D(q.x, q.y);
	}

	/**
	 * Computes the normalized sum of the bond vectors.
	 */
	public void bondweights(double[] bw, CTransform3D lt)
	{
		bondweights0(bw, lt, true);
	}

	private void bondweights0(double[] bw, CTransform3D lt, boolean incH)
	{
		// Each neighbour vector is divided by the bond count and bond length, giving a mean unit
		// direction. For example, one bond of length 1.5 pointing along +x gives bw = (1, 0, 0).
		int n = incH ? nedges : (nedges - getExplicitHcount());

		bw[0] = bw[1] = bw[2] = 0.0;
		DPoint3 p = getLocation();
		lt.transform(p);
		DPoint3 q = new DPoint3();
		for (int i = 0; i < nedges; ++i)
		{
			MolBond bond = (MolBond)edges[i];
			MolAtom nei = bond.getOtherAtom(this);
			if (nei.getAtno() == 1 && !incH)
				continue;
			nei.getLocation(q);
			lt.transform(q);
			// A zero bond length would produce infinities here.
			double bondlen = n * bond.getLength();
			bw[0] += (q.x - p.x) / bondlen;
			bw[1] += (q.y - p.y) / bondlen;
			bw[2] += (q.z - p.z) / bondlen;
		}
	}

	/**
	 * Returns extra properties instance, creating one if necessary.
	 */
	private ExtraAtomProperties getExtraProperties()
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null)
			extraProperties = p = new ExtraAtomProperties();
		return p;
	}

	private static boolean appendQProp(StringBuffer sb, char ch, int qval)
	{
		// Negative values mean the property is absent. 256 writes the key alone, 257 writes "+"
		// and 255 writes "-".
		if (qval >= 0)
		{
			sb.append(ch);
			if (qval != 256)
				sb.append(qval == 257 ? "+" :
					qval == 255 ? "-" :
					String.valueOf(qval));
			return true;
		}
		return false;
	}

	private static boolean appendQProp(StringBuffer sb, String ch, int qval)
	{
		if (qval >= 0)
		{
			sb.append(ch);
			if (qval != 256)
				sb.append(qval == 257 ? "+" :
					qval == 255 ? "-" :
					String.valueOf(qval));
			return true;
		}
		return false;
	}
	
	/**
	 * Appends the query property with the given key; the value is omitted
	 * for "u".
	 */
	private boolean appendQProp(StringBuffer sb, String ch)
	{
		int qval = getQPropAsInt(ch);
		// -2 is written as "*". "u" is written without a value.
		if (qval != -1)
		{
			sb.append(ch);
			if (ch.equals("u")) {
				return true;
			}
			else
				sb.append(qval == -2 ? "*" : String.valueOf(qval));
			return true;
		}
		return false;
	}

	private static void appendQueryAromaticity(StringBuffer sb, int qa)
	{
		if (qa == 2) { // aliphatic only
			sb.append("A");
		}
		else if (qa == 1) { // aromatic only
			sb.append("a");
		}
		else if (qa == 3) { // aromatic or aliphatic atoms
			sb.append("A,a");
		}
	}

	/**
	 * Produces the symbol string for this atom.
	 * @param fmt render flags given in the constants beginning with 'SYM_'
	 * @param orderCount flags to use, or -1 for the atom's own flags
	 * @param span if not null, receives the position and length of the
	 *   symbol and the vertical H label direction
	 * @param area transformation used for label placement
	 */
	public String getAtomSymbol(int fmt, int orderCount, int[] span,
		CTransform3D area)
	{
		// Outside SMARTS brackets, an alias replaces the symbol, except on pseudo atoms, whose
		// symbol already is the alias.
		if ((fmt & SYM_SQBRACKETS) == 0 && getAtno() != PSEUDO && 
			getAliasstr() != null && !getAliasstr().equals("")) 
		{
			return getAliasstr();
		}
		StringBuffer sb = new StringBuffer();
		boolean isaromatic;

		if (span != null) 
		{
			span[0] = -1;
		}

		isaromatic = false;
		// In bracket output, any aromatic bond makes the symbol lower case, except in MolEx
		// output.
		if ((fmt & SYM_SQBRACKETS)!=0 && 
			(fmt & SYM_MOLEX)==0) 
		{
			for (int i = nedges - 1; i >= 0; --i) 
			{
				if (((MolBond)edges[i]).getType() == 4) 
				{
					isaromatic = true;
					break;
				}
			}
		}
		// -1 means the atom's own flags. Callers may pass other flags to vary chirality and
		// mapping output.
		if (orderCount == -1) 
		{
			orderCount = flags;
		}
		
		if ((fmt & SYM_SQBRACKETS) != 0) 
		{
			toStringSqBrackets(sb, fmt, orderCount, span, isaromatic);
		}
		else 
		{
			toStringNormal(sb, fmt, orderCount, span, isaromatic, area);
		}
		return sb.toString();
	}

	private void appendImplH(StringBuffer sb, int hcount)
	{
		sb.append('H');
		if (hcount > 1) 
		{
			sb.append("_{");
			sb.append(hcount);
			sb.append('}');
		}
	}

	/** Produces a query label for this atom.
	 */
	public String getQueryLabel()
	{
		String inLabel = getQuerystr();
		if (inLabel == null) 
		{
			inLabel = "";
		}
		if (!isQuery() && getValenceProp() < 0) 
		{
			return inLabel;
		}
		StringBuffer sb = new StringBuffer();
		int atno = countFlags & ATNO_MASK;
		// Masking with 0x7F maps NOTLIST (238) to LIST (110), so both list kinds are caught. For
		// example, 238 & 127 = 110.
		boolean isList = ((atno & 0x7F) == LIST);
		boolean isAny = (atno == 0);

		if (isList) 
		{
			boolean isNotList = (atno == NOTLIST);
			int[] list = getList();
			if (isNotList) 
			{
				sb.append('!');
			}
			sb.append('[');
			for (int j = 0; j < list.length; ++j) 
			{
				sb.append(symbolOf(list[j]));
				if (j != list.length - 1) 
				{
					sb.append (',');
				}
			}
			sb.append(']');
		}
		if (sb.length() > 0) 
		{
			sb.append(",");
		}
		sb.append("(");
		if (!isAny) 
		{
			boolean th = addChiSyms(sb,
				getEdgeCount(), flags);
			int h = getQPropAsInt("H");
			int val = getValenceProp();
			boolean tmp = false;
			if (h != -1 && !th) 
			{
				tmp = appendQProp(sb, 'H', h);
			}
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'h', getQPropAsInt("h"));
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'v', val);
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'X', getQPropAsInt("X"));
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'D', getQPropAsInt("D"));
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'R', getQPropAsInt("R"));
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, 'r', getQPropAsInt("r"));
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, "rb");
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, "s");
			if (tmp) 
			{
				sb.append(',');
			}
			tmp = appendQProp(sb, "u");
			if (tmp) 
			{
				sb.append(',');
			}
			int qa = getQueryAromaticity();
			if (qa != 0) 
			{
				appendQueryAromaticity(sb, qa);
				sb.append(",");
			}
		}
		// A buffer holding only "(" means nothing was added. A trailing ",(" after a list is
		// dropped, and a trailing comma is replaced by the closing parenthesis.
		int sstrLen = sb.length();
		String outLabel = sb.toString();
		if (sstrLen == 1) 
		{
			outLabel = ""; // no query
		}
		else 
		{
			if (outLabel.substring(sstrLen - 2, sstrLen).equals(",(")) 
			{
				outLabel = outLabel.substring(0, sstrLen - 2);
			}
			else if (outLabel.charAt(sstrLen - 1) == ',') 
			{
				outLabel = outLabel.substring(0, sstrLen - 1) + ")";
			}
		}
		// The comma separator is added only when both parts are longer than one character.
		inLabel = outLabel + ((outLabel.length() > 1 && inLabel.length() > 
			1 ? "," : "")) + inLabel;
		return inLabel;
	}

	private void toStringSqBrackets(StringBuffer sym, int fmt,	int orderCount,	 int[] span, boolean isaromatic)
	{
		sym.append('[');
		int atno = countFlags & ATNO_MASK;
		boolean isList = ((atno & 0x7F) == LIST);
		boolean isNotList = (atno == NOTLIST);
		String nstr = getQuerystr();
		boolean isqstr = nstr != null;
		boolean symbolAdded = false;
		int qarom = getQueryAromaticity();
		String symb;
		boolean valadded = false;
		ExtraAtomProperties p = extraProperties;
		boolean th = false;
		{
			// A nonzero mass number is written as a SMILES isotope prefix, except in MolEx output.
			int ia = (countFlags & MASSNO_MASK) >> MASSNO_OFF;
			if (ia != 0 && (fmt & SYM_MOLEX) == 0) 
			{
				sym.append (ia);
			}
		}
		boolean isAny = (atno == 0);
		if (isList)
		{
			int[] list = getList();
			for (int j = 0; j < list.length; ++j) 
			{
				if (isNotList) 
				{
					sym.append ('!');
				}
				symb = symbolOf(list[j]);
				if (qarom == AROMATIC && 
					!isNotList) 
				{
					symb = symb.toLowerCase();
				}
				else if (qarom == AROMATIC_OR_ALIPHATIC || isNotList) 
				{
					// Aromatic-or-aliphatic lists and NOT lists use #n atomic numbers, so
					// aromaticity is not implied by case.
					symb = '#'+String.valueOf(list[j]);
				}
				// In SMARTS, a plain H would mean an H count. Hydrogen as an atom is written #1,
				// with A or a for aromaticity.
				if ((fmt & SYM_SMARTS) != 0 && (symb.equals("H") || 
					symb.equals("h"))) 
				{
					if (isNotList) 
					{
						symb = "#1";
					}
					else if (symb.equals("H")) 
					{
						symb = "#1A";
					}
					else if (symb.equals("h")) 
					{
						symb = "#1a";
					}
				}
				if (span != null) 
				{
					span[0] = sym.length();
					span[1] = symb.length();
				}
				sym.append(symb);
				if (j != list.length - 1 && !isNotList) 
				{
					sym.append (',');
				}
			}
			symbolAdded = true;
		}
		else if (!isAny || ((orderCount & 0x70) != 0))
		{
			if (atno == ANY) 
			{
				symb = "";
				if (!isqstr || qarom == ALIPHATIC ||
					qarom == AROMATIC) 
				{
					if (qarom != ALIPHATIC && qarom != 
						AROMATIC || (fmt & SYM_MOLEX) != 0)
					{
						symb = "*";
						symbolAdded = true;
					}
					if (qarom == ALIPHATIC)
					{
						symb = "A";
						symbolAdded = true;
					}
					else if (qarom == AROMATIC)
					{
						symb = "a";
						symbolAdded = true;
					}
				}
			}
			else if (atno == HETERO) 
			{
				symb = "!#1!#6";
				symbolAdded = true;
			}
			else if (atno == RGROUP) 
			{
				symb = "R"+getRgroup();
				symbolAdded = true;
			}
			else
			{
				symb = symbolOf(atno);
				if (qarom == AROMATIC || isaromatic) 
				{
					symb = symb.toLowerCase();
				}
				else if (qarom == AROMATIC_OR_ALIPHATIC || (qarom > 0 && 
					(fmt & SYM_SMARTS) == 0)) 
				{
					symb = '#'+String.valueOf(atno);
				}
				if ((fmt & SYM_SMARTS) != 0) 
				{
					if (symb.equals("H") && (p != 
						null && p.isQuery() || p != null)) 
					{
						symb = "#1A";
					}
					else if (symb.equals("h")) 
					{
						symb = "#1a";
					}
				}
				symbolAdded = true;
			}
			if (span != null) 
			{
				span[0] = sym.length();
				span[1] = symb.length();
			}
			sym.append(symb);
		}
		th = addChiSyms(sym, getEdgeCount(), orderCount);
		int cg = getCharge();
		int ih = getNonQueryImplicitHcount();
		int h = getQPropAsInt ("H");

		// A ';' starts a low-precedence AND before query primitives. It is needed for lists and
		// heteroatoms, and for charged or hydrogenated atoms that have other SMARTS properties.
		if (symbolAdded && p != null && !isAny && (fmt & (SYM_SMARTS | SYM_MOLEX)) != 0
			&& (getValenceProp() != -1 || p.isQuery())) 
		{
			if ((!isList && !isNotList && atno != HETERO || ih <= 0 && cg == 0)
				&& !hasSMARTSPropsExcluding("Ha")) 
			{
				if (h != -1 && (isList || isNotList || atno == HETERO)) 
				{
					sym.append (';');
				}
			}
			else 
			{
				sym.append (';');
			}
		}
		if (h != -1) 
		{
			if (!th) 
			{
				valadded |= appendQProp(sym, 'H', h);
			}
		}
		else if (ih > 0 && (fmt & (SYM_SMARTS | SYM_MOLEX)) == 0) 
		{
			if (!th)
			{
				sym.append('H');
			}
			if (ih > 1)
			{
				sym.append(ih);
			}
		}
		valadded |= appendQProp(sym, 'h', getQPropAsInt (
			"h"));
		if ((fmt & (SYM_SMARTS | SYM_MOLEX)) != 0) 
		{
			valadded |= appendQProp(sym, 'v', getValenceProp());
		}
		valadded |= appendQProp(sym, 'X', getQPropAsInt (
			"X"));
		valadded |= appendQProp(sym, 'D', getQPropAsInt (
			"D"));
		valadded |= appendQProp(sym, 'R', getQPropAsInt (
			"R"));
		valadded |= appendQProp(sym, 'r', getQPropAsInt (
			"r"));

		if (((fmt & SYM_MOLEX) != 0 || 
			isNotList || (atno == HETERO)) && 
			(qarom != 0)) 
		{
			sym.append(";");
			appendQueryAromaticity(sym, qarom);
		}

		if (cg != 0) 
		{
			if(cg>0)
				sym.append('+');
			if(cg==2)
				sym.append('+');
			else if(cg==-2)
				sym.append("--");
			else if(cg==-1)
				sym.append('-');
			else if(cg!=1)
				sym.append(cg);
			valadded = true;
		}

		if (isqstr) 
		{
			if (valadded || symbolAdded) 
			{
				sym.append(";");
			}
			// The query string is stored with its brackets, and the outer pair is stripped before
			// it is embedded.
			sym.append(nstr.substring(1, nstr.length() - 1));
		}

		// The atom map is taken from orderCount, so a caller can override the mapping that is
		// written.
		int atomidx = (orderCount & AAMAP_MASK) >> AAMAP_OFF;
		if (atomidx != 0) 
		{
			sym.append(':');
			sym.append(String.valueOf(atomidx));
		}
		sym.append(']');
	}

	/** Produces a standard text label for this atom.
	 * @param sym        to contain the symbol
	 * @param fmt        render flags given in the constants beginning with 'SYM_'
	 * @param orderCount flags related to this atom
	 * @param span       span values
	 * @param isaromatic atom in aromatic form
	 * @param area       transformation used for label placement
	 */
	private void toStringNormal(StringBuffer sym, int fmt, int orderCount,
		int[] span, boolean isaromatic, CTransform3D area)
	{
		int atom = countFlags & ATNO_MASK;

		int atomidx = atom;

		String isot = "";
		int mass = (countFlags & MASSNO_MASK) >> MASSNO_OFF;

		// The mass number is written as a superscript in the label markup.
		if (mass != 0) isot = "^{"+mass+"}";

		boolean implh = (fmt & (SYM_IMPLH | SYM_EXPLH)) != 0 && !isQuery();
		int mnhi = 0;

		String symb = (atom == ANY) ? "A" : (atom == RGROUP) ? "R"+getRgroup() 
		: getSymbol();
		if (atomidx == 0)
		{
			appendQProp(sym, 'v', getValenceProp());
			appendQProp(sym, 'X', getQPropAsInt ("X"));
			appendQProp(sym, 'D', getQPropAsInt ("D"));
			appendQProp(sym, 'R', getQPropAsInt ("R"));
			appendQProp(sym, 'r', getQPropAsInt ("r"));
			appendQProp(sym, 'H', getQPropAsInt ("H"));
			appendQProp(sym, 'h', getQPropAsInt ("h"));

			appendQProp(sym, "u");
			appendQProp(sym, "rb", getQPropAsInt ("rb"));
			appendQProp(sym, 's', getQPropAsInt ("s"));
			int qa = getQueryAromaticity();
			if (qa != 0) 
			{
				appendQueryAromaticity (sym, qa);
			}
		}
		int cg = (fmt & SYM_NEUTRAL) == 0 ? getCharge() : 0;
		mnhi = getNonQueryImplicitHcount();
		boolean no = true;
		int hi = mnhi;
		if ((fmt & SYM_EXPLH) != 0) 
		{
			hi += getExplicitHcount();
			no = false;
		}
		int lmode = getPreferredLabelDir0(area, hi, no);
		// A charge and several H would collide above the symbol, so the H is moved below.
		if (lmode == LDIR_ABOVE && cg != 0 && mnhi > 1) 
		{
			lmode = LDIR_BELOW;
		}
		// Atom type 0 produces only its query properties and charge, with no symbol.
		if (atomidx != 0)
		{
			if (lmode != LDIR_LEFT)
			{
				if (implh && hi != 0 && lmode == LDIR_ABOVE) 
				{
					// Tab and newline separate the H line from the symbol line for stacked labels.
					sym.append('\t');
					appendImplH(sym, hi);
					sym.append('\n');
				}
				sym.append(isot);
				if (span != null) 
				{
					span[0] = sym.length();
					span[1] = symb.length();
				}
				sym.append(symb);

				if (implh && hi != 0 && lmode == LDIR_RIGHT) 
				{
					appendImplH(sym, hi);
				}

				if (cg != 0) 
				{
					appendCharge(sym, cg);
				}

				if (implh && hi != 0 && lmode == LDIR_BELOW) 
				{
					sym.append('\n');
					sym.append('\t');
					appendImplH(sym, hi);
				}
			}
			else 
			{
				if (cg != 0) 
				{
					appendCharge(sym, cg);
				}
				if (implh && hi !=0) 
				{
					appendImplH(sym, hi);
				}
				sym.append(isot);
				if (span != null) 
				{
					span[0] = sym.length();
					span[1] = symb.length();
				}
				sym.append(symb);
			}
		}
		else if (cg != 0) 
		{
			appendCharge (sym, cg);
		}

		if (span != null) 
		{
			if (implh && hi != 0 && (lmode == LDIR_ABOVE || lmode == LDIR_BELOW)) 
			{
				// span[2] is 1 when H is above, -1 when below and 0 otherwise.
				span[2] = (lmode == LDIR_ABOVE) ? 1 : -1;
			}
			else 
			{
				span[2] = 0;
			}
		}
	}

	private boolean hasNorthSouthEdge(CTransform3D lt, boolean north, boolean incH)
	{
		int n = incH ? nedges : nedges - getExplicitHcount();
		int factor = north ? 1 : -1;
		double dx, dy;

		dx = dy = 0.0;

		DPoint3 p = getLocation();
		lt.transform(p);
		DPoint3 q = new DPoint3();
		for (int i = 0; i < n; ++i)
		{
			MolBond bond = (MolBond)edges[i];
			MolAtom nei = bond.getOtherAtom(this);
			if (nei.getAtno() == 0 && !incH)
				continue;
			nei.getLocation(q);
			lt.transform(q);
			double bondlen = bond.getLength();
			dx = (q.x - p.x) / bondlen;
			dy = (q.y - p.y) / bondlen;
			// A neighbour within 0.125 horizontally of the atom, on the requested vertical side,
			// blocks a vertically placed label.
			if (Math.abs(dx) < 0.5*0.25) // clash
				if (factor * dy > 0.0)
					return true;
		}
		return false;
	}

	public int getPreferredLabelDir(CTransform3D lt, int hc)
	{
		return getPreferredLabelDir0(lt, hc, true);
	}

	private int getPreferredLabelDir0(CTransform3D lt, int hc, boolean incH)
	{
		int vpos = LDIR_RIGHT;
		// A bare hydride with H written to the left is used for halogens, and for chalcogens with
		// two or more H, as in H2O.
		if (hc > 0 && nedges == 0)
		{
			int atno = getAtno();
			if (atno == 9 
				|| atno == 17
				|| atno == 35 
				|| atno == 53
				|| (atno == 8 
				|| atno == 16
				|| atno == 34
				|| atno == 52
				|| atno == 84) && hc > 1)
				vpos = LDIR_LEFT;
			else
				vpos = LDIR_RIGHT;
		}
		else
		if (nedges != 0)
		{
			double[] w = new double[3];
			if (lt != null)
				bondweights0(w, lt, incH);
			// The 0.125 threshold is on the mean unit direction. A bond leaning right pushes the
			// label to the left.
			if (w[0] > 0.5*0.25) // there is a bond on the right
				vpos = LDIR_LEFT;
			if (Math.abs(w[0]) < Math.abs(w[1]))
			{
				if (nedges > 1)
				{
					if (w[1] < -0.5*0.25) // a bond below
					{
						if (nedges > 2 && !hasNorthSouthEdge(lt, true, incH)) // avoid collision
							vpos = LDIR_ABOVE;
					}
					else if (w[1] > 0.5*0.25) // a bond on top
						if (nedges > 2 && !hasNorthSouthEdge(lt, false, incH)) // avoid collision
							vpos = LDIR_BELOW;
				}
				if (hc == 0 && nedges == 1)
					vpos = (w[1] > 0) ? LDIR_BELOW : LDIR_ABOVE;
			}

			// With two bonds, one pointing roughly left (below -3π/4) and one roughly right, the H
			// goes to the open side above or below, depending on the angle between the bonds.
			if ((vpos == LDIR_RIGHT) && nedges == 2)
			{
				double deg0 = getBondPhi(0, lt);
				double deg1 = getBondPhi(1, lt);
				if (deg0 > deg1)
				{
					double t = deg0;
					deg0 = deg1;
					deg1 = t;
				}
				final double PI = Math.PI;
				if (deg0 < -3 * PI / 4 && deg1 < PI / 4 && deg1 > -PI / 4)
					vpos = (deg1 - deg0 > PI) ? LDIR_BELOW : LDIR_ABOVE;
				else if (deg0 > -PI / 4 && deg0 < PI / 4 && deg1 > 3 * PI / 4)
					vpos = (deg1 - deg0 > PI) ? LDIR_ABOVE : LDIR_BELOW;
			}
		}
		return vpos;
	}

	/**
	 * Appends the charge in superscript.
	 * The sign char for -1 is platform dependent.
	 */
	private static void appendCharge(StringBuffer s, int charge)
	{
		boolean positive = (charge > 0);
		// Only -1 uses the platform-dependent dash. Other negative charges use an ASCII minus, for
		// example "^{2-}".
		char sign = positive ? '+' : ((charge == -1) ? MolAtom.NEGATIVE_CHARGE_CHAR : '-');
		int value = positive ? charge : -charge;
		s.append("^{");
		if (value <= 1)
			s.append(sign);
		else
			s.append(value).append(sign);
		s.append('}');
	}

	public final boolean isQuery()
	{
		int atno = countFlags & ATNO_MASK;

		// Types 112 to 114 (ANY, HETERO and the following type) are query types, as are both list
		// kinds.
		return ((extraProperties != null && extraProperties.isQuery())
			|| (atno >= ANY && atno <= 114) 
			|| ((atno & 0x7F) == LIST));
	}

	public boolean isQProp()
	{
		return isQuery()
			? (countFlags & ATNO_MASK) == EMPTY
			: false;
	}

	/**
	 * Determines whether this H atom can be converted to an implicit H.
	 * @param ignoreProp filter flags, see the constants ending with '_H'
	 */
	public boolean isImplicitizableH(int ignoreProp)
	{
		if (getAtno() == 1)
		{
			int nbrs = getEdgeCount();
			// An H bonded only to another H is kept explicit unless HCONNECTED_H is set.
			if (nbrs == 1
				&& (ignoreProp & HCONNECTED_H) == 0
				&& ((MolAtom)getLigand(0)).getAtno() == 1)
				return false;
			return (nbrs == 1
				   || nbrs == 0 && (ignoreProp & LONELY_H) != 0)
				&&
				(getMassno() == 0 // no isotope
				|| (ignoreProp & ISOTOPE_H) != 0)
				&&
				(getCharge() == 0 // no charge
				   || (ignoreProp & CHARGED_H) != 0)
				&&
				(getRadical() == 0 // no radical
				   || (ignoreProp & RADICAL_H) != 0)
				&&
				(getAtomMap() == 0 // no mapping
				   || (ignoreProp & MAPPED_H) != 0)
				&&
				(!hasWedgedBond() || // no wedged
				 (ignoreProp & WEDGED_H) != 0);
		}
		return false;
	}

	public boolean isPseudo()
	{
		return getAtno() == PSEUDO;
	}

	/**
	 * Tests whether any of the incident bonds are wedged bonds.
	 */
	public final boolean hasWedgedBond()
	{
		for (int i = 0; i < (nedges); ++i)
			if (((MolBond)edges[i]).getStereo1(this) != 0)
				return true;
		return false;
	}

	/**
	 * Tests whether any of the incident bonds are aromatic bonds.
	 */
	public final boolean hasAromaticBond()
	{
		for (int i = 0; i < (nedges); ++i)
			if (((MolBond)edges[i]).getType() == 4)
				return true;
		return false;
	}

	/**
	 * Tests whether any of the incident bonds are not normal bonds.
	 * @return true iff any incident bond is of other than
	 *   single, double, triple or aromatic type.
	 */
	public final boolean hasQueryBonds()
	{
		for (int i = 0; i < nedges; ++i)
		{
			int type = ( (MolBond)edges[i]).getType();
			if (type < 1
				|| type > 4)
				return true;
		}
		return false;
	}

	/**
	 * Tests whether SMARTS-related properties are given for this atom.
	 */
	public final boolean hasSMARTSProps()
	{
		return hasSMARTSPropsExcluding("");
	}

	/**
	 * Tests whether SMARTS-related properties other than the listed ones
	 * are given for this atom.
	 * @param which the property keys to ignore
	 */
	public final boolean hasSMARTSPropsExcluding(String which)
	{
		// Keys listed in "which" are ignored. For example, "Ha" ignores H counts and aromaticity.
		if (getValenceProp() >= 0 && which.indexOf('v') < 0)
			return true;

		String keys = "HXDRrah";
		String c;
		for (int i = 0; i < keys.length(); ++i)
			if (getQProp(c = keys.substring(i, i + 1)) != null
					&& which.indexOf(c.charAt(0)) < 0)
				return true;
		return false;
	}

	/** Attaches an atomic query to this atom.
	 * @param smarts the SMARTS query string for the atomic query
	 * @throws SecurityException if the SMILES import module cannot be loaded due to permission settings.
	 */
	public void setSMARTS(String smarts)
		throws SecurityException
	{
		if (smarts != null)
		{
			smarts = smarts.trim();
			// The input is wrapped in brackets because the SMARTS reader parses a bracket atom.
			if (!smarts.startsWith("["))
				smarts = "[" + smarts;
			if (!smarts.endsWith("]"))
				smarts += "]";
			try
			{
				CallbackIface smi = (CallbackIface)
					MarvinModule.load("SmilesImport", null);
				MolAtom sa = (MolAtom)smi.callback(
					"readSmartsAtom", smarts);
				if (sa != null)
				{
					ExtraAtomProperties oldp = extraProperties;
					// The parsed atom overwrites this atom completely. The previous extra
					// properties are merged back into the new ones so that aliases and similar
					// data survive.
					sa.copy(this);
					if (extraProperties != oldp)
						extraProperties.merge(oldp);
					return;
				}
			}
			catch (SecurityException see)
			{
				throw see;
			}
			catch (Exception e)
			{
				// If the module cannot be loaded, the string is kept as an unparsed query string
				// instead.
				System.err.println("Cannot load SmilesImport module\n");
			}
		}
		setQuerystr(smarts);
	}

	public String getQuerystr()
	{
		return extraProperties != null ? extraProperties.querystr : null;
	}

	public void setQuerystr(String smarts)
	{
		setQuerystr(smarts, SMARTS_H_MARVIN_COMP_MODE);
	}
	public void setQuerystr(String smarts, int Hcompmode)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && smarts != null)
			p = getExtraProperties();
		if (p != null)
		{
			String resmarts = null;
			// Null, empty and "[]" are stored without parsing. The empty forms end up as null.
			if (smarts == null || "[]".equals(smarts) || "".equals(smarts))
				resmarts = smarts;
			else
			{
				CallbackIface sqr = null;
				CallbackIface arg = null;
				try
				{
					sqr = (CallbackIface)
						MarvinModule.load("SmartsAtomQuerifier",
							arg);
				}
				catch (SecurityException see)
				{
					throw see;
				}
				catch (Exception e)
				{
					System.err.println("Cannot load SmartsAtomQuerifier module\n");
				}
				// Daylight mode turns off Marvin-specific H handling in the querifier before
				// parsing.
				if (sqr != null && Hcompmode == SMARTS_H_DAYLIGHT_COMP_MODE)
					sqr.callback("setMarvinCompMode", new Boolean(false));

				Object ret1 = sqr != null ? sqr.callback(smarts, this) : smarts;
				if (ret1 instanceof String)
					resmarts = (String)ret1;
				else if (ret1 instanceof IllegalArgumentException)
					throw (IllegalArgumentException)ret1;
			}
			p.querystr = resmarts == null || resmarts.length() == 0
				? null : resmarts;
		}
	}

	public void setAliasstr(String alias)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && alias != null)
			p = getExtraProperties();
		if (p != null)
			p.aliasstr = alias;
	}

	public String getAliasstr()
	{
		return extraProperties != null 
				 ? extraProperties.aliasstr 
				 : null;
	}

	public void setExtraLabel(String extraLabel)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && extraLabel != null)
			p = getExtraProperties();
		if (p != null)
			p.extrastr = extraLabel;
	}

	public void setExtraLabelColor(long rgb)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && rgb != 0)
			p = getExtraProperties();
		if (p != null)
			p.extrargbs = rgb;
	}

	public String getExtraLabel()
	{
		return extraProperties != null ? extraProperties.extrastr : null;
	}

 	public long getExtraLabelColor()
	{
		return extraProperties != null 
				? extraProperties.extrargbs
				: 0;
	}

 	public int getExtraLabelColor(int id)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null)
			return 0;
		long rgbs = p.extrargbs;
		// The long packs two colours: id 0 reads the low 32 bits, and any other id reads the high
		// 32 bits.
		return (id == 0) ? (int)(rgbs & 0xffffffff) 
				: (int)(rgbs >> 32);
	}

	public void clearExtraLabel()
	{
		ExtraAtomProperties p;
		if ((p = extraProperties) != null)
		{
			p.extrastr = null;
			p.extrargbs = 0;
		}
	}

	public int[] getList()
	{
		return extraProperties != null ? extraProperties.getList() : null;
	}

	public void setList(int[] atoms, int listtype)
	{
		ExtraAtomProperties p = extraProperties;
		// A list is created only for a positive list type with a non-null array.
		if (atoms != null && listtype > 0 && p == null)
			p = getExtraProperties();
		if (p != null)
			p.setList(atoms, listtype);
		
		resetGrinv();
	}

 	public void setList(int[] atoms)
	{
		setList(atoms, (atoms != null ? atoms.length : 0));
	}

	/**
	 * Returns the reaction stereo value of this atom.
	 */
	public int getReactionStereo()
	{
		return extraProperties != null 
				? extraProperties.getReactionStereo() 
				: RXNSTEREO_NONE;
	}

	public void setReactionStereo(int reactionStereo)
	{
		ExtraAtomProperties p = extraProperties;
		if (p == null && reactionStereo != 0)
			p = getExtraProperties();
		if (p != null)
			p.setReactionStereo(reactionStereo);
	}

	/**
	 * Erases everything about the atom except its coordinates, atom type,
	 * mass number and selection.
	 */
	public void clear()
	{
		// The charge field is reset to the encoding of 0 rather than to raw 0, which would mean
		// -3.
		countFlags &= ~ (HCOUNT_MASK | CHARGE_MASK);
		countFlags |= (CHARGE0 << CHARGE_OFF) & CHARGE_MASK;
		flags &= SELECTED; // keep selection only
		atomSetFlags = 0;
		extraProperties = null;
		resetGrinv();
	}

	/**
	 * Resets the atom: erases the coordinates and bonds and sets the
	 * atom type.
	 */
	void clear(int np)
	{
		xCoordinate = 0.0;
		yCoordinate = 0.0;
		zCoordinate = 0.0;
		nedges = 0;
		clear();
		// clear() is called before the atom type is set, so this countFlags assignment also drops
		// the mass number and residue atom id.
		countFlags = (np & ATNO_MASK) | (CHARGE0 << CHARGE_OFF);
	}

	/**
	 * Creates a clone of this atom by calling <code>copy</code>.
	 * @see #copy
	 */
	public Object clone()
	{
		// The clone is created with atom type 0. copy() then overwrites countFlags, the flags and
		// the extra properties.
		MolAtom v = new MolAtom(0, xCoordinate, yCoordinate, 
			zCoordinate);
		copy(v);
		return v;
	}

	/**
	 * Returns a string representation of this atom with the symbol
	 * inserted within a []-pair.
	 */
	public String toString()
	{
		StringBuffer mem = new StringBuffer(super.toString());
		mem.append ('[');
		mem.append(getSymbol());
		mem.append (']');
		return mem.toString();
	}

	/** Whether a point is inside the rectangular label area.
	* @param x X coord of point.
	* @param y Y coord of point.
	* @return true when the point is in the label, false when not
	*/
	public boolean insideLabel(double x, double y)
	{
		if (corners != null)
			return (x > corners[0] && x < corners[2] && y < corners[1] && y > corners[3]);
		return false;
	}

	/**
	 * Returns the atomic number associated with the given symbol. 
	 *
	 * @param s chemical symbol.
	 * @return the corresponding atomic number or 0 if no match is found.
	 */
	public static int numOf(String s)
	{
		// Symbols are trimmed before lookup, and D and T map to hydrogen. An "R" followed by a
		// positive number is an R-group, while R0 and non-numeric suffixes give 0.
		s = s.trim();
		Object i = SYMBOL_HASH.get(s);
		if (i != null)
			return ((Integer)i).intValue();
		if (s.equals("~L"))
			return MolAtom.NOTLIST;
		if (s.startsWith("R")) 
		{
			if (s.length() == 1) 
			{
				return MolAtom.RGROUP;
			}
			try 
			{
				if (Integer.parseInt(s.substring(1)) <= 0) 
				{
					return 0;
				}
				return MolAtom.RGROUP;
			}
			catch (java.lang.NumberFormatException e) 
			{
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Returns the symbol text for the element,
	 * given the atomic number.
	 */
	public static String symbolOf(int atno)
	{
		// Masking with 0x7F makes NOTLIST share the LIST symbol.
		return ELEM_SYMBOLS[atno & 0x7F];
	}

	/**
	 * Returns the long name of the element,
	 * given the atomic number.
	 */
	public static String nameOf(int atno)
	{
		return LONG_NAMES[atno & 0x7F];
	}

	/**
	 * Returns a measure of the electronegativity of the element
	 * for the given atomic number.
	 */
	public static int electronegOf(int atno)
	{
		return ELECTRONEGS[atno];
	}

	/**
	 * Returns number of oxidation states.
	 */
	public static int numoxstatesOf(int atno)
	{
		return OXIDATION_STATES[atno].length;
	}

	/**
	 * Returns the i-th oxidation state of the element,
	 * given the atomic number.
	 */
	public static int oxstateOf(int atno, int i)
	{
		return OXIDATION_STATES[atno][i];
	}

	/**
	 * Returns the maximum absolute oxidation state of the element,
	 * given the atomic number.
	 */
	public static int maxAbsOxStateOf(int atno)
	{
		// Oxygen is special-cased to 3 rather than using its table entries.
		if (atno == 8)
			return 3;
		int maxosit = OXIDATION_STATES[atno].length;
		int os = 0;
		int maxos = 0;
		for (int i = 0; i < maxosit; ++i)
			maxos = maxos < (os = Math.abs(OXIDATION_STATES[atno][i])) ? os : maxos;
		return maxos;
	}

	/**
	 * Returns the negative oxidation state of the element,
	 * given the atomic number. 
	 */
	public static int negOxOf(int atno)
	{
		return atno < NEGATIVE_OXIDATION.length ? NEGATIVE_OXIDATION[atno] : 0;
	}

	/**
	 * Returns the lowest positive oxidation state of the element,
	 * given the atomic number. 
	 */
	public static int posOxOf(int atno)
	{
		return atno < POSITIVE_OXIDATION.length ? POSITIVE_OXIDATION[atno] : 0;
	}
	
	/**
	 * Returns the usual ion charge of the element,
	 * given the atomic number.
	 */
	public static int ionChargeOf(int atno)
	{
		return atno < ION_CHARGE.length ? ION_CHARGE[atno] : 0;
	}

	/**
	 * Returns the covalent radius of the element for the given
	 * bond order index.
	 */
	public static double covalentRadiusOf(int atno, int bondorder)
	{
		// Beyond the table the radius defaults to 0.5. bondorder must be 0 to 7.
		return atno < COVALENT_RADII[bondorder].length ? COVALENT_RADII[bondorder][atno] : 0.5;
	}

	/**
	 * Returns the natural weight of the element,
	 * given the atomic number.
	 * @see #getMass
	 */
	public static double naturalWeightOf(int atno)
	{
		return PeriodicSystem.getMass(atno);
	}

	/**
	 * Returns the isotope type of the given mass number of an element.
	 * @return 0 if unknown
	 */
	public static int isotopeType(int atno, int massno)
	{
		short mt = 0;

		// Unknown elements and out-of-range mass numbers give 0.
		if (atno < ISOTOPES.length)
		{
			if (ISOTOPES[atno] != null && massno < ISOTOPES[atno].length)
				mt = ISOTOPES[atno][massno];
		}
		return mt;
	}

	/**
	 * Computes two times the sum of bond orders around the atom.
	 * 
	 * @param chkH true means include H neighbours, false means exclude them
	 * @param chkLigand true means count each ligand once, false means
	 * 		use bond orders
	 */
	public int twicesumbonds(boolean chkH, boolean chkLigand)
	{
		// Two kinds of counting are done here. With chkLigand, each non-lone-pair neighbour counts
		// 2, whatever the bond order. Otherwise MolBond.NUMELECTRONS gives the per-bond
		// contribution, and an aromatic correction is applied afterwards.
		int bondsum = 0;
		if (chkLigand)
		{
			for (int i = nedges - 1; i >= 0; --i)
			{
				MolAtom nei = (MolAtom)edges[i].getOtherNode(this);
				// H neighbours are skipped unless chkH is true. countFlags is read directly, so an
				// H with query data is still recognised by its atomic number.
				if (nei.getAtno() != LP && ((nei.countFlags & ATNO_MASK) != 1 || chkH))
					bondsum += 2;
			}
		}
		else
		{
			// counts of bonds of each type, 4 bits per bond type
			int typeCounts = 0;
			for (int i = nedges - 1; i >= 0; --i)
			{
				MolBond bond = (MolBond)edges[i];
				MolAtom nei = bond.getOtherAtom(this);
				if (nei.getAtno() != LP && ((nei.countFlags & ATNO_MASK) != 1 || chkH))
				{
					int type = bond.getType();
					bondsum += MolBond.NUMELECTRONS[type];
					// typeCounts packs one 4-bit counter per bond type, with type t at bits 4t to
					// 4t+3. For example, two aromatic bonds (type 4) and one single bond give
					// 0x20010. A type with more than 15 bonds would overflow into the next
					// counter.
					int shift = type << 2;
					typeCounts = typeCounts & ~(15 << shift) | ((typeCounts >> shift & 0xf) + 1) << shift;
				}
			}
			// Bits 16 to 19 are the aromatic counter. A neutral carbon with exactly two aromatic
			// bonds and no double bond needs no correction.
			int aromCount = typeCounts >> 16 & 0xf;
			int atno = countFlags & ATNO_MASK;
			int charge = getCharge();
			if (aromCount == 0 || aromCount == 2 && atno == 6 && charge == 0 && (typeCounts >> 8 & 0xf) == 0)
				return bondsum;
			int ih = getNonQueryImplicitHcount();
			// With three aromatic bonds the sum drops by one half-order, or by three for neutral N
			// and P.
			if (aromCount == 3)
			{
				if (atno != 7 && atno != 15 || charge != 0)
					bondsum--;
				else
					bondsum -= 3;
			}
			else if (aromCount == 2)
			{
				// With two aromatic bonds, an additional double bond, or heteroatoms that are
				// pyrrole-like or charged, lose one full order (2 half-orders). The value ih +
				// singles - charge == 1 picks out N and P carrying a single H or substituent.
				int singleCount = typeCounts >> 4 & 0xf;
				if ((typeCounts >> 8 & 0xf) == 1)
					bondsum -= 2;
				else if ((atno == 7 || atno == 15) && ih + singleCount - charge == 1
						|| atno == 6 && charge != 0
						|| (atno == 8 || atno == 16 || atno == 34 || atno == 52) && charge == 0)
					bondsum -= 2;
			}
		}
		return bondsum;
	}

	/**
	 * Checks the query properties against the bonds of the atom and sets
	 * the valence error flag accordingly.
	 */
	public void qpropCheck()
	{
		// The flag is set first and cleared only when no violation returns early, so the flag is
		// left set on every failure path.
		flags |= VALENCE_ERROR;
		if (hasQProps())
		{
			int h = getQPropAsInt ("H");
			int hq = getQPropAsInt ("X");
			// mints is the number of heavy neighbours (ligands, excluding H and lone pairs). maxh
			// adds the required H count from the "H" property.
			int mints = twicesumbonds(false, true) / 2;
			int maxh = (h > 0 ? mints + h : mints);
			int valprop = getValenceProp();
			int val = twicesumbonds(true, false) / 2;
			int valH = twicesumbonds(false, false) / 2 + h;
			int ring = getQPropAsInt ("r");
			// A violation is any of these: more heavy and H neighbours than the "X" connectivity,
			// or X above 4; more than 4 in total; bond orders above the valence property; or a
			// ring size query (below 256) smaller than 3 or larger than the smallest ring.
			if (hq >= 0 && (maxh > hq || hq > 4) || maxh > 4
				|| (h >= 0 && valH > valprop || val > valprop) && valprop >= 0
				|| ring >= 0 && ring < 256 && (ring < 3 || sringsize() < ring))
			{
				return;
			}
		}
		else
		{
			int valprop = getValenceProp();
			if (valprop >= 0 && twicesumbonds(true, false) / 2 > valprop)
			{
				return;
			}
		}
		flags &= ~VALENCE_ERROR;
	}

	/**
	 * Checks possible valences for this atom and sets atom's
	 * implicit H count and charge to appropriate values.
	 */
	public void valenceCheck()
	{
		valenceCheck(0);
	}

	/**
	 * Derives the implicit H count (nta) and charge (dta) from bonds, radicals, attachment points
	 * and the valence property, and sets the valence error flag along the way. Every return path
	 * goes through the finally block, which writes nta and dta back to the atom. So a branch that
	 * returns early without setting nta leaves the implicit H count at 0.
	 */
	public void valenceCheck(int callerId)
	{
		// Marks the atom so that later add() and removeEdge() calls re-run this check
		// automatically.
		flags |= VALENCE_CHECKED;

		int nas = getNonQueryImplicitHcount();
		int nta = 0; // the new implicit H count
		boolean fixCharge = (flags & FIX_CHARGE) != 0;
		int charge = getCharge();
		// With a fixed charge the current charge is kept as the target. Otherwise the target
		// starts neutral and branches below may raise it, for example to +1 for N or P.
		int dta = fixCharge ? charge : 0;
		int atom = countFlags & ATNO_MASK;
		int lneis = nedges;
		// ts is twice the bond order sum, so aromatic bonds can contribute odd half-orders. For
		// example, three single bonds give ts = 6.
		int ts = twicesumbonds(true, false);
		int aroma = 0;
		int neis = 0;

		// An attachment point counts as extra virtual bonds. The value 3 (both ends) allows 2 and
		// the others allow 1, minus the orders already leaving the parent Sgroup. For example,
		// ATTACH_BOTH with one single bond out of the Sgroup gives 2 - 1 = 1 extra neighbour and
		// +2 on ts.
		int attachAvailable = getAttach();
		if (attachAvailable != 0)
		{
			int orders = getAttachSumBondOrders();
			attachAvailable = (attachAvailable == 3 ? 2 : 1) - orders;
			neis += attachAvailable;
			ts += attachAvailable * 2;
		}

		// Lone pair pseudo-neighbours take no part in the neighbour count or the aromatic bond
		// count.
		for (int i = 0; i < lneis; ++i)
		{
			MolBond ei = (MolBond)edges[i];
			if (ei.getOtherAtom(this).getAtno() != LP)
			{
				++neis;
				if (ei.getType() == 4)
					++aroma;
			}
		}
		int relNeg = 0;
		if (atom == 7 || atom == 15) 
		{
			relNeg = getRelativeNegativity();
		}
		int rawValProp = getValenceProp();
		// A valence property of 4 on N or P can only be reached as a cation, so +1 is assumed
		// unless the charge is fixed.
		if (rawValProp == 4 && (atom == 7 || atom == 15) && !fixCharge) 
		{
			dta = 1;
		}
		try
		{
			// Query property violations end the check at once, and the error flag set by
			// qpropCheck stays.
			ExtraAtomProperties p = extraProperties;
			if (p != null)
			{
				qpropCheck();
				if ((flags & VALENCE_ERROR) != 0) 
				{
					return;
				}
			}
			// The error flag is set pessimistically here. Each successful branch clears it before
			// returning.
			flags |= VALENCE_ERROR;
			// ss is twice the electron count used by bonds and radicals. For example, a carbon
			// with two single bonds and one radical electron gives 4 + 2 = 6.
			int ss = ts + 2 * getRadicalCount();

			// Noble gases and atoms with valence property 0 are valid only when bare, neutral and
			// radical-free. C, N and H are excluded so they fall through to their own rules.
			if (atom != 6 && atom != 7 && atom != 1 && (isNobleGas() || rawValProp == 0))
			{
				if (neis == 0 && dta == 0 && ss == 0)
					flags &= ~VALENCE_ERROR;
				return;
			}
			if (rawValProp == 0 && neis == 0 && dta == 0 && ss == 0)
			{
				flags &= ~VALENCE_ERROR;
				return;
			}
			// A bonded H must be neutral with exactly one single bond (ss 2). A lone H is valid
			// only as H+ or H-, and +1 is assumed unless the charge is fixed.
			if (atom == 1)
			{
				if (!fixCharge)
					dta = neis == 0 ? 1 : 0;
				if (dta == 0 && neis == 1 && ss == 2
						|| (dta == 1 || dta == -1) && neis == 0 && ss == 0)
					flags &= ~VALENCE_ERROR;
				return;
			}
			// Query atoms, query bonds and non-element types (atno 0 or 110 and above) are not
			// checked. They keep their charge and count as valid.
			if (p != null && rawValProp == -1 && p.isQuery() || hasQueryBonds()
					|| atom >= 110 || atom < 1)
			{
				dta = charge;
				flags &= ~VALENCE_ERROR;
				return;
			}
			// This handles aromatic N, P or B with two aromatic bonds (or the same for a
			// carbanion). The implicit H that is already present, 0 or 1, is kept rather than
			// recomputed from the aromatic bond orders.
			if (((atom == 7 || atom == 15 || atom == 5) && dta == 0 || atom == 6 && dta == -1)
					&& (nas == 1 && ss == 4 || nas == 0 && ss == 6) && aroma == 2
					&& (rawValProp == -1 || rawValProp == 3))
			{
				if (nas == 1)
					nta = 1;
				flags &= ~VALENCE_ERROR;
				return;
			}
			// This is the pentavalent state of P, Y, Sb and Bi. When H count, charge and bonds add
			// up to 5 (10 half-orders), the existing H count is kept.
			if ((atom == 15 || atom == 39 || atom == 51 || atom == 83) && aroma == 0
					&& nas * 2 + dta * 2 + ss == 10 && (rawValProp == -1 || rawValProp == 5))
			{
				nta = nas;
				flags &= ~VALENCE_ERROR;
				return;
			}
			// Second-period atoms cannot have more than 4 neighbours, and carbon cannot exceed 4
			// bonds. Both are left flagged as errors.
			if (neis > 4 && atom <= 9 || ss > 8 && atom == 6) 
			{
				return;
			}
			// Each listed oxidation state is tried in table order, and the first one that fits
			// decides the H count. A valence property limits the candidates to states of matching
			// absolute value after the charge is removed.
			int[] oxStates = OXIDATION_STATES[atom];
			for (int pi = 0; pi < oxStates.length; ++pi)
			{
				int poss = oxStates[pi];
				if (rawValProp < 0 || rawValProp - dta == poss || 
					rawValProp - dta == -poss)
				{
					if (poss < 0)
					{
						// A negative state is an exact fit when the bonds alone use up its
						// magnitude. For example, N at -3 with three single bonds gives -2·-3 = 6
						// = ss, so no H is added.
						if (-2 * poss == ss - 2 * dta)
						{
							flags &= ~VALENCE_ERROR;
							return;
						}
						// The remaining half-orders become implicit H. For cations,
						// Q_AMINE_LIKE_BEHAVIOR adds an H (+2) for amine-like elements and removes
						// one (-2, its default -1) otherwise. For example, N+ with ss 6 gives 6 -
						// 6 + 2 = 2, so 1 H, as in R3NH+.
						int sugg = -2 * poss - ss + (dta == 1
							? Q_AMINE_LIKE_BEHAVIOR[atom] * 2 * dta
							: 2 * (dta > 0 ? -dta : dta));
						if (sugg > 0) 
						{
							nta = sugg / 2;
							flags &= ~VALENCE_ERROR;
							return;
						}
						// N or P with one bond more than the negative state allows becomes a
						// cation, but only when it is not bonded to more electronegative
						// neighbours and is not aromatic.
						if ((atom == 7 || atom == 15) && ss + 2 * poss == 2
							&& !fixCharge && relNeg <= 0 && aroma == 0)
						{
							dta = 1;
							flags &= ~VALENCE_ERROR;
							return;
						}
					}
					else
					{
						// Positive states match exactly only for non-aromatic atoms, apart from
						// S(IV) with two aromatic bonds.
						if (2 * poss == ss + 2 * dta && (aroma == 0
							|| atom == 16 && poss == 4 && aroma == 2))
						{
							flags &= ~VALENCE_ERROR;
							return;
						}
						// A positive state that differs from the hydride state is not filled up
						// with H unless the atom already has H. The exception is the elements with
						// a second hydride state (ANOTHER_OX_STATE_IN_HYDRIDE, for example 5 for
						// P), which may still be filled.
						if (poss != OX_STATE_IN_HYDRIDE[atom] && nas <= 0)
						{
							if (poss == ANOTHER_OX_STATE_IN_HYDRIDE[atom] && dta == 0) 
							{
								int sugg = 2 * poss - ss;
								if (sugg >= 0) 
								{
									nta = sugg / 2;
									flags &= ~VALENCE_ERROR;
									return;
								}
							}
						}
						else
						{
							int sugg;
							// The charge shifts the H count by one. Borane-like elements gain an H
							// as anions, amine-like elements gain one as cations, and elements not
							// listed in those tables lose one (table value -1).
							switch (dta)
							{
								case -1:
									sugg = 2 * poss - ss + Q_BORANE_LIKE_BEHAVIOR[atom] * 2;
									break;
								case 1:
									sugg = 2 * poss - ss + Q_AMINE_LIKE_BEHAVIOR[atom] * 2;
									break;
								default:
									sugg = 2 * poss - ss + 2 * (dta > 0 ? -dta : dta);
									break;
							}
							if (sugg >= 0) 
							{
								nta = sugg / 2;
								flags &= ~VALENCE_ERROR;
								return;
							}
						}
					}
				}
			}
			// This is a fallback for aromatic chalcogens, N, P and carbanions. It accepts them
			// when the first listed state exactly matches the bonds.
			if (aroma == 2 && (atom == 8 || atom == 16 || atom == 34
				|| atom == 7 || atom == 15 || atom == 6 && dta == -1)) 
			{
				int ox = oxStates[0];
				if (-2 * ox == ss - 2 * dta) 
				{
					nta = (-2 * ox - ss + 2 * dta) / 2;
					if (nta < 0) 
					{
						nta = 0;
					}
					flags &= ~VALENCE_ERROR;
					return;
				}
			}
			// With no fitting state and no positive valence property, the atom stays flagged with
			// no implicit H.
			if (rawValProp <= 0)
				return;
			// The valence property fills the remaining half-orders with H, never fewer than 0. For
			// example, valence 3 with ss 4 gives 1 H.
			nta = (2 * rawValProp - ss) / 2;
			nta = nta < 0 ? 0 : nta;
		}
		finally  
		{
			// A neutral N with four neighbours is always an error, even when a branch above
			// cleared the flag.
			if (atom == 7 && neis == 4 && dta == 0)
				flags |= VALENCE_ERROR;
			if (nta != nas) 
			{
				setImplicitHcount(nta);
			}
			// setCharge sets FIX_CHARGE as a side effect. The flag is cleared again so that an
			// automatically derived charge can still change on the next check.
			if (dta != charge) 
			{
				setCharge(dta);
				if (!fixCharge) 
				{
					flags &= ~FIX_CHARGE;
				}
			}
		}
	}

	/**
	 * Stores corner coordinates of the label rectangle of the atom.
	 */
	public void setCorners(double ulx, double uly, double brx, 
		double bry)
	{
		if (corners == null) 
		{
			corners = new double[4];
		}
		corners[0] = ulx;
		corners[1] = uly;
		corners[2] = brx;
		corners[3] = bry;
	} 

		/**
		 * Returns the atom's miscellaneous flags. 
		 */
		public int getFlags()
		{
			return flags;
		}
		
		/**
		 * Sets the atom's miscellaneous flags. 
		 */
		public void setFlags(int flags)
		{
			this.flags = flags;
			resetGrinv();
		}
		
		/**
		 * Sets a subset of the atom's miscellaneous flags. 
		 */
		public void setFlags(int value, int mask)
		{
			flags = (flags & ~mask) | (value & mask);
			resetGrinv();
		}
	
		/**
		 * Returns whether this atom is selected.
		 */
		public boolean isSelected()
		{
			return (flags & SELECTED) != 0;
		}
	
	
		/**
		 * Sets this atom's selection state.
		 */
		public void setSelected(boolean s)
		{
			if (s) 
			{
				flags |= SELECTED;
			}
			else 
			{
				flags &= ~SELECTED;
			}
		}

		/**
		 * Returns whether this atom has invalid valence.
		 */
		public boolean hasValenceError()
		{
			return (flags & VALENCE_ERROR) != 0;
		}
		
		/**
		 * Sets the valence error flag on this atom.
		 */
		public void setValenceError(boolean ve)
		{
			if (ve) 
			{
				flags |= VALENCE_ERROR;
			}
			else 
			{
				flags &= ~VALENCE_ERROR;
			}
		}

	/**
	 * Returns whether any incident bond has the stereo care flag.
	 */
	public boolean getStereoCare()
	{
		for (int i = 0; i < nedges; ++i)
			if ((((MolBond)edges[i]).getFlags() & 0x100) != 0)
				return true;
		return false;
	}

	public int getStereoGroupType()
	{
		ExtraAtomProperties p = extraProperties;
		return p == null ? 0 : p.getStereoGroupType();
	}

	public void setStereoGroupType(int type)
	{
		ExtraAtomProperties p = extraProperties;
		if (p != null)
			p.setStereoGroupType(type);
		else
		if (type != 0)
			getExtraProperties().setStereoGroupType(type);
	}

	public int getStereoGroupNumber()
	{
		ExtraAtomProperties p = extraProperties;
		return p == null ? 1 : p.getStereoGroupNumber();
	}

	public void setStereoGroupNumber(int number)
	{
		ExtraAtomProperties p = extraProperties;
		if (p != null)
			p.setStereoGroupNumber(number);
		else
		if (number != 1)
			getExtraProperties().setStereoGroupNumber(number);
	}

	/**
	 * Appends the chirality symbols of the given stereo flags.
	 * @return true if an H was appended too
	 */
	private static final boolean addChiSyms(StringBuffer sym, int neis, 
											int odc)
	{
		boolean added = false;
		// Bits 0x70 of the order flags carry chirality. Any set bit writes "@", 0x20 without 0x10
		// writes "@@", and 0x40 adds "?". With three neighbours the implicit H is written as "H"
		// and reported back.
		int flags = odc & 0x70;
		if (flags > 0x0)
		{
			sym.append("@");
			if ((flags & 0x30) == 0x20)
				sym.append("@");
			if ((flags & 0x40) == 0x40)
				sym.append ("?");
			if (neis == 3)
			{
				sym.append ("H");
				added = true;
			}
		}
		return added;
	}

	protected void copy(CNode n)
	{
		MolAtom tm = (MolAtom)n;
		// Coordinates are not copied here. The extra properties are cloned so the copies do not
		// share query data.
		tm.countFlags = countFlags;
		tm.flags = flags;
		tm.atomSetFlags = atomSetFlags;
		ExtraAtomProperties p = extraProperties;
		tm.extraProperties = (p != null) 
						? (ExtraAtomProperties)p.clone() 
						: null;
		if (corners != null)
		{
			tm.corners = new double[4];
			tm.corners[0] = corners[0];
			tm.corners[1] = corners[1];
			tm.corners[2] = corners[2];
			tm.corners[3] = corners[3];
		}
		else
			tm.corners = null;
	}

	protected void add(CEdge e)
	{
		super.add(e);
		// An atom that has been valence checked is checked again after each bond change.
		if ((flags & VALENCE_CHECKED) != 0)
			valenceCheck();
	}

	protected void removeEdge(int etor)
	{
		super.removeEdge(etor);
		if ((flags & VALENCE_CHECKED) != 0)
		{
			int atno = getAtno();
			// A checked N or P that loses a bond while keeping two or more aromatic bonds gains an
			// implicit H first, so that the following check sees the pyrrole-like form.
			if (atno == 7 || atno == 15)
			{
				int hnum = 0;
				for (int i = getBondCount() - 1; i >= 0; --i)
					if (getBond(i).getType() == 4)
						++hnum;
				if (hnum >= 2)
					setImplicitHcount(getImplicitHcount() + 1);
			}
			// The full check runs only while the atom belongs to a parent.
			if (getParent() != null)
				valenceCheck();
		}

		if (isLinkNode())
		{
			ExtraAtomProperties eap = extraProperties;
			int outbi0 = eap.getLinkNodeOuterBondIdx(0);
			int outbi1 = eap.getLinkNodeOuterBondIdx(1);
			// Losing an outer bond turns the link node back into a plain atom.
			if (outbi0 == etor || outbi1 == etor)
			{ // the outer bond was removed, this is no longer a link node
				setMaxRepetitions(1);
				setMinRepetitions(1);
			}
			else
			{
				// Outer bond indices after the removed edge shift down by one to follow the edge
				// array. For example, index 3 becomes 2 when edge 1 is removed.
				if (outbi0 > etor) 
					eap.setLinkNodeOuterBondIdx(0, outbi0-1);
				if (outbi1 > etor) 
					eap.setLinkNodeOuterBondIdx(1, outbi1-1);
			}
		}
	}

	/**
	 * Returns the sign of the permutation sorting the four values,
	 * or 0 if two of them are equal.
	 */
	public static int paritySign(int w, int x, int y, int z)
	{
		// A fixed six-step compare-and-swap network sorts the four values, and each swap flips the
		// sign. For example, (2,1,3,4) needs one swap and gives -1. Any tie gives 0.
		int sign;
		int t;
		int a, b, c, d;
		
		a = w;
		b = x;
		c = y;
		d = z;
		sign = 1;
		if (a > b)
		{
			t = a;
			a = b;
			b = t;
			sign = -sign;
		}
		if (a > c)
		{
			t = a;
			a = c;
			c = t;
			sign = -sign;
		}
		if (a > d)
		{
			t = a;
			a = d;
			d = t;
			sign = -sign;
		}
		if (b > c) 
		{
			t = b;
			b = c;
			c = t;
			sign = -sign;
		}
		if (b > d)
		{
			t = b;
			b = d;
			d = t;
			sign = -sign;
		}
		if (c > d)
		{
			t = c;
			c = d;
			d = t;
			sign = -sign;
		}
		if (a == b || b == c || c == d) 
		{
			sign = 0;
		}
		return sign;
	}
	/**
	 * Determines whether two permutations are in the same parity class.
	 * @return whether the parity classes of (a,b,c,d) and (e,f,g,h) perms are identical.
	 */
	public static boolean isSameParityClass(int a, int b, int c, int d, int e,
		int f, int g, int h)
	{
		return paritySign(a, b, c, d) == paritySign(e, f, g, 
			h);
	}
	
	/**
	 * Whether this atom is terminal (H atoms not counted).
	 */
	public boolean isTerminalAtom()
	{
		// H neighbours are excluded, so a CH3 carbon with one heavy neighbour is terminal.
		return getEdgeCount() - getExplicitHcount() <= 1;
	}

	public boolean haveEqualProperties(CNode other)
	{
		if (!(other instanceof MolAtom) || !super.haveEqualProperties(other))
			return false;
		MolAtom otherAtom = (MolAtom)other;
		if (this == otherAtom)
			return true;
		else if (((flags & ~SELECTED) != (otherAtom.flags & ~SELECTED))
			|| ((countFlags & ~HCOUNT_MASK) != (otherAtom.countFlags & ~HCOUNT_MASK))
			|| atomSetFlags != otherAtom.atomSetFlags)
			return false;

		if ((extraProperties == null) && (otherAtom.extraProperties == null))
			return true;
		else if ((extraProperties != null)
			&& (otherAtom.extraProperties != null))
			return extraProperties.equals(otherAtom.extraProperties);
		return false;
	}
	
	protected int countAllAtoms()
	{
		return 1;
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// Format version 1 writes a presence bit mask as an int. Version 0 wrote it as a short.
		// Each optional field follows in bit order, and readObject must consume them in exactly
		// the same order.
		stream.writeByte(1); // serialization version
		// Bits:
		// 0: has coords, 1: has coords z, 2: has mass number,
		// 3: has charge, 4: has radical, 5: has implHcount,
		// 6: has set seq, 7: has atomMap index,
		// 8: has residue info, 9: has stereo group type/number, 10: has attach/rgroup,
		// 11: has flag bits and reaction stereo, 12: has list, query, alias or qprops, 
		// 13: has hybridizationState, 14: has extra label or color, 15: has repetitions, 
		// 16: has valence prop, 17: has attach parent Sgroup, 18: has link node outer bonds
		int flgs = 0;
		if (getX() != 0.0 || getY() != 0.0)
			flgs |= 0x1;
		if (getZ() != 0.0)
			flgs |= 0x2;
		if (getMassno() != 0)
			flgs |= 0x4;
		if (getCharge() != 0)
			flgs |= 0x8;
		if (getRadical() != 0)
			flgs |= 0x10;
		if (getNonQueryImplicitHcount() != 0)
			flgs |= 0x20;
		if (getSetSeq() != 0)
			flgs |= 0x40;
		if (getAtomMap() != 0)
			flgs |= 0x80;
		if ((getResidueSeq() != 0)
			|| (getResidueType() != 0)
			|| (getResidueAtomId() != 0))
			flgs |= 0x100;
		if ((getStereoGroupType() != 0)
			|| (getStereoGroupNumber() != 0))
			flgs |= 0x200;
		if (getRgroup() != 1 || getAttach() != 0)
			flgs |= 0x400;
		// The miscellaneous flag bits 0x10 to 0x400 are packed into bits 0 to 6. Reaction stereo
		// is packed into bit 0x80 (inversion) or 0x100 (retention).
		short bits = 0;
		int objFlgs = getFlags();
		if ((objFlgs & 0x10) != 0)
			bits |= 0x1;
		if ((objFlgs & 0x20) != 0)
			bits |= 0x2;
		if ((objFlgs & 0x40) != 0)
			bits |= 0x4;
		if ((objFlgs & 0x80) != 0)
			bits |= 0x8;
		if ((objFlgs & 0x100) != 0)
			bits |= 0x10;
		if ((objFlgs & 0x200) != 0)
			bits |= 0x20;
		if ((objFlgs & 0x400) != 0)
			bits |= 0x40;
		int rxnStereo = getReactionStereo();
		if (rxnStereo != 0)
		{
			if (rxnStereo == RXNSTEREO_INVERSION)
				bits |= 0x80;
			else
				bits |= 0x100;
		}
		if (bits != 0)
			flgs |= 0x800;
		if (getList() != null || getQuerystr() != null || 
			getAliasstr() != null || getQProps() != null)
			flgs |= 0x1000;

		if (getHybridizationState() != 0)
			flgs |= 0x2000;

		if (getExtraLabel() != null || getExtraLabelColor() != 0)
			flgs |= 0x4000; 

		if (getMinRepetitions() != 1 || getMaxRepetitions() != 1)
			flgs |= 0x8000;

		if (getValenceProp() >= 0)
			flgs |= 0x10000;

		Sgroup p;
		if ((p = getAttachParentSgroup()) != null)
			flgs |= 0x20000;

		if (getLinkNodeOuterAtom(0) != -1 || getLinkNodeOuterAtom(1) != -1)
			flgs |= 0x40000;

		stream.writeInt(flgs);

		if ((flgs & 0x1) != 0)
		{
			stream.writeDouble(getX());
			stream.writeDouble(getY());
		}
		if ((flgs & 0x2) != 0)
			stream.writeDouble(getZ());
		stream.writeShort(getAtno()); // obligatory
		if ((flgs & 0x4) != 0)
			stream.writeShort(getMassno());
		if ((flgs & 0x8) != 0)
			stream.writeShort(getCharge());
		if ((flgs & 0x10) != 0)
			stream.writeByte(getRadical());
		if ((flgs & 0x20) != 0)
			stream.writeShort(getNonQueryImplicitHcount());
		if ((flgs & 0x40) != 0)
			stream.writeInt(getSetSeq());
		if ((flgs & 0x80) != 0)
			stream.writeInt(getAtomMap());
		if ((flgs & 0x100) != 0)
		{
			stream.writeInt(getResidueSeq());
			stream.writeShort(getResidueType());
			stream.writeShort(getResidueAtomId());
		}
		if ((flgs & 0x200) != 0)
		{
			stream.writeByte(getStereoGroupType());
			stream.writeInt(getStereoGroupNumber());
		}
		if ((flgs & 0x400) != 0)
		{
			stream.writeShort(getRgroup());
			stream.writeByte(getAttach());
		}
		if ((flgs & 0x800) != 0)
			stream.writeShort(bits);
		if ((flgs & 0x1000) != 0)
		{
			// list length and list
			int[] list = getList();
			if (list != null)
			{
				stream.writeShort(list.length);
				for (int i = 0; i < list.length; ++i)
				stream.writeShort((short)list[i]);
			}
			else
				stream.writeShort (0);
			stream.writeObject(getQuerystr());
			stream.writeObject(getAliasstr());
			
			Hashtable qprops = getQProps();
			if (qprops != null)
			{
	 	    	Enumeration e = qprops.keys();
				Vector v = new Vector();
				while (e.hasMoreElements())
					v.addElement(e.nextElement());
				stream.writeShort(v.size());
				for (int i = 0; i < v.size(); ++i)
				{
					String qkey = (String)(v.elementAt(i));
					stream.writeObject(qkey);
					stream.writeObject(qprops.get(qkey));
				}
			}
			else
				stream.writeShort (0);
		}

		if ((flgs & 0x2000) != 0)
			stream.writeByte(getHybridizationState());

		if ((flgs & 0x4000) != 0)
		{
			stream.writeObject(getExtraLabel());
			stream.writeLong(getExtraLabelColor());
		}

		if ((flgs & 0x8000) != 0)
		{
			stream.writeInt(getMinRepetitions());
			stream.writeInt(getMaxRepetitions());
		}

		if ((flgs & 0x10000) != 0)
			stream.writeShort((short)getValenceProp());

		if ((flgs & 0x20000) != 0)
			stream.writeObject(p);
		
		if ((flgs & 0x40000) != 0)
		{
			stream.writeInt(getLinkNodeOuterAtom(0));
			stream.writeInt(getLinkNodeOuterAtom(1));
		}

		// The state byte holds selection, valence error, checked and fix-charge in their flag
		// positions. Bit 0x10 means corner coordinates follow.
		byte of = (byte)(isSelected() ? SELECTED : 0);
		if (hasValenceError())
			of |= VALENCE_ERROR;
		if ((objFlgs & VALENCE_CHECKED) != 0)
			of |= 0x4;
		if ((objFlgs & FIX_CHARGE) != 0)
			of |= 0x8;
		if (corners != null)
			of |= 0x10;
		stream.writeByte(of);
		if ((of & 0x10) != 0)
		{
			stream.writeByte((byte)corners.length);
			for (int i = 0; i < corners.length; ++i)
			stream.writeDouble( corners[i]);
		}

	}

	private void readObject(ObjectInputStream stream) throws 
	ClassNotFoundException, IOException
	{
		int incVersion = stream.readByte();
		// Only format versions 0 and 1 can be read.
		if (incVersion > 1) 
		{
			throw new IOException(
				"Cannot deserialize atom with future version ("+
				incVersion+")");
		}
		// version 0 stored the flags in a short
		int flgs = (incVersion == 0) ? (int)stream.readShort() : 
			stream.readInt();
		setXYZ(((flgs & 0x1) != 0) ? stream.readDouble() : 0.0,
			   ((flgs & 0x1) != 0) ? stream.readDouble() : 0.0,
			   ((flgs & 0x2) != 0) ? stream.readDouble() : 0.0);
		// The atom type is set before the values that depend on it, because setAtno clears query
		// data and H count.
		setAtno(stream.readShort());
		setMassno(((flgs & 0x4) != 0) ? stream.readShort() : 
			0);
		setCharge(((flgs & 0x8) != 0) ? stream.readShort() : 
			0);
		setRadical(((flgs & 0x10) != 0) ? stream.readByte() : 
			0);
		setImplicitHcount(((flgs & 0x20) != 0) ? 
			stream.readShort() : 0);
		setSetSeq(((flgs & 0x40) != 0) ? stream.readInt(): 0);
		setAtomMap(((flgs & 0x80) != 0) ? stream.readInt() 
			: 0);
		setResidueSeq(((flgs & 0x100) != 0) ? 
			stream.readInt(): 0);
		setResidueType(((flgs & 0x100) != 0) ? stream.readShort(): 0);
		setResidueAtomId(((flgs & 0x100) != 0) ? 
			stream.readShort() : 0);
		setStereoGroupType(((flgs & 0x200) != 0) ? 
			stream.readByte(): 0);
		setStereoGroupNumber(((flgs & 0x200) != 0) ? 
			stream.readInt() : 0);
		setRgroup(((flgs & 0x400) != 0) ? stream.readShort(): 1);
		setAttach(((flgs & 0x400) != 0) ? stream.readByte(): 0);
		short bits = (flgs & 0x800) != 0 ? stream.readShort(): 
			(short)0;
		if ((flgs & 0x1000) != 0)
		{
			short n = stream.readShort();
			int[] list = new int[n];
			for (int i = 0; i < n; ++i)
				list[i] = stream.readShort();
			setList(list);
			String val = (String)stream.readObject();
			if (val != null)
				getExtraProperties().querystr = val; // stored as is, without parsing
			setAliasstr((String)stream.readObject());
			
		 	n = stream.readShort();
			for (int i = 0; i < n; ++i)
				setQProp((String)stream.readObject(), 
					 stream.readObject());
		}
		setHybridizationState(((flgs & 0x2000) != 0) ? 
			stream.readByte(): 0);
		setExtraLabel(((flgs & 0x4000) != 0) ? 
			(String)stream.readObject() : null);
		setExtraLabelColor(((flgs & 0x4000) != 0) ? 
			stream.readLong() : 0);

		if ((flgs & 0x8000) != 0)
		{
			setMinRepetitions(stream.readInt());
			setMaxRepetitions(stream.readInt());
		}

		setValenceProp(((flgs & 0x10000) != 0) 
			? (int)stream.readShort() 
			: -1);

		if ((flgs & 0x20000) != 0)
		{
			ExtraAtomProperties p = getExtraProperties();
			p.attachParentSgroup = (Sgroup)stream.readObject();
		}

		if ((flgs & 0x40000) != 0)
		{
			setLinkNodeOuterAtom(0, stream.readInt()); 
			setLinkNodeOuterAtom(1, stream.readInt()); 
		}
		else
		if ((flgs & 0x8000) != 0)
			setLinkNodeDefaultOuters();

		byte of = stream.readByte();
		setSelected((of & SELECTED)!= 0);
		setValenceError((of & VALENCE_ERROR)!= 0);

		int nflags =0;
		if ((of & 0x4)!= 0) 
		{
			nflags |= VALENCE_CHECKED;
		}
			
		if ((of & 0x8)!= 0) 
		{
			nflags |= FIX_CHARGE;
		}
		if ((flgs & 0x800) != 0)
		{
			if ((bits & 0x1) != 0)
				nflags |= 0x10;
			if ((bits & 0x2) != 0)
				nflags |= 0x20;
			if ((bits & 0x4) != 0)
				nflags |= 0x40;
			if ((bits & 0x8) != 0)
				nflags |= 0x80;
			if ((bits & 0x10) != 0)
				nflags |= 0x100;
			if ((bits & 0x20) != 0)
				nflags |= 0x200;
			if ((bits & 0x40) != 0)
				nflags |= 0x400;
			int rxnBits = bits & 0x180;
			setReactionStereo(rxnBits == 0x80 ? RXNSTEREO_INVERSION
				: rxnBits == 0x100 ? RXNSTEREO_RETENTION
					: RXNSTEREO_NONE);
		}
		// Only bits 2 to 10 are replaced, so the selection and valence error bits restored above
		// are kept.
		setFlags(nflags, 0x7FC);

		if ((of & 0x10) != 0)
		{
			of = stream.readByte();
			corners = new double[of];
			for (int i = 0; i < corners.length; ++i)
			corners[i] = stream.readDouble();
		}
	}

	public void setLinkNodeDefaultOuters()
	{
		int bi;
		// The first two bonds become the outer bonds when none are set. Indices for which no bond
		// exists are cleared to -1.
		for (bi = 0; bi < Math.min(2, getBondCount()); ++bi)
			if (getLinkNodeOuterAtom(bi) == -1)
				setLinkNodeOuterAtom(bi, bi);
		for (; bi < 2; ++bi)
			setLinkNodeOuterAtom(bi, -1);
	}
}
