/*
 * Writes a Molecule, reaction or R-group structure as connection-table text in the V2000 or V3000
 * layout, wrapped as a molfile, SDfile record, RDfile record, reaction file or Rgfile depending on
 * the format string. open resets the options and, for rdf formats, returns the RDfile file header;
 * parseOption reads the b, V, V3e, P and * options. convert then picks the table version,
 * dispatches to the header, connection-table, reaction or R-group writers, and finally appends SD
 * or RD properties. Every writer appends to the inherited stringBuffer and shares per-call fields:
 * base64Mode switches the number helpers to the compact 64-character encoding used by the cs
 * formats, lineStartIndex marks where the current V3000 line began for wrapping, and xyzScale
 * scales every coordinate. The option fields set during open stay in effect for each later
 * convert.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.util.EnhStereoConverter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements StereoConstants only to inherit its constants; all output goes through the
 * stringBuffer owned by MolExportModule, which convert clears at the start of each call.
 */
public class MolExport extends MolExportModule implements StereoConstants {

    /**
     * Indexed directly by Sgroup.getType(), so the 13 names filled in the static block cover type
     * codes 0 to 12; a code outside that range fails with ArrayIndexOutOfBoundsException in both
     * the STY lines and the V3000 S-group lines.
     */
    private static final String[] SGROUP_TYPES = new String[13];

    /**
     * Index 0 stays null on purpose: both writers look up a subtype name only when getSubType() is
     * non-zero.
     */
    private static final String[] SGROUP_SUBTYPES = new String[4];

    /**
     * Index 0 is filled too, although both writers emit a connectivity only when getConnectivity()
     * is non-zero.
     */
    private static final String[] SGROUP_CONNECTIVITIES = new String[4];
    
    /**
     * Alphabet of the compact cs encoding, built in the static block: 0-9 map to '0'-'9', 10-35 to
     * 'A'-'Z', 36-61 to 'a'-'z', 62 to '+' and 63 to '-'. For example value 37 becomes 'a' + 1 =
     * 'b'.
     */
    private static final char[] CHARS64 = new char[64];

    /**
     * Set by the '*' option; when true, isAPOwritten writes attachment points even for atoms
     * inside an S-group.
     */
    private boolean neverSkipAttach = false;
    /**
     * Set by the 'P' option; makes appendCoordV3 write the full Double.toString value instead of
     * at most four decimals.
     */
    private boolean useMaxPrecision = false;

    /**
     * The structure passed to convert, stored before preconvert replaces the local variable;
     * isAPOwritten queries this field rather than the table being written, including for reaction
     * components and R-group members.
     */
    private Molecule molecule = null;
    /**
     * When true, appendRight(int, int) and appendRight(double) emit base-64 characters instead of
     * padded decimals. appendCtabV2 sets it per atom and per bond line and clears it after the
     * bond block; appendDate also clears it so header numbers stay decimal.
     */
    private boolean base64Mode;
    /**
     * Scratch buffer shared by appendRight(double), appendCoordV3 and the format4digitPos helpers;
     * callers clear it and may seed a sign prefix, and the format helpers append to it and return
     * its whole contents.
     */
    private StringBuffer tmpsbuf = new StringBuffer();
    /**
     * Taken once per exporter instance, so every header written by the same instance carries the
     * same timestamp.
     */
    private java.util.Date date;

    static {
        // Fills CHARS64 from three contiguous character ranges, choosing the range by the index
        // value.
        for(int i = 0; i < 64; ++i) {
            final int c;
            if (i >= 36) {
                c = 'a' + (i - 36);
            } else if (i >= 10) {
                c = 'A' + (i - 10);
            } else {
                c = '0' + i;
            }
            final int chr;
            // The range formula would run past 'z' for 62 and 63, so those two slots get '+' and
            // '-' instead.
            switch(i) {
                case 62: chr = '+'; break;
                case 63: chr = '-'; break;
                default: chr = c;
            }
            CHARS64[i] = (char)chr;
        }

        SGROUP_TYPES[0] = "SUP";
        SGROUP_TYPES[1] = "MUL";
        SGROUP_TYPES[2] = "SRU";
        SGROUP_TYPES[3] = "MON";
        SGROUP_TYPES[4] = "MER";
        SGROUP_TYPES[5] = "COP";
        SGROUP_TYPES[6] = "CRO";
        SGROUP_TYPES[7] = "MOD";
        SGROUP_TYPES[8] = "MIX";
        SGROUP_TYPES[9] = "FOR";
        SGROUP_TYPES[10] = "DAT";
        SGROUP_TYPES[11] = "ANY";
        SGROUP_TYPES[12] = "GEN";

        SGROUP_SUBTYPES[1] = "ALT";
        SGROUP_SUBTYPES[2] = "RAN";
        SGROUP_SUBTYPES[3] = "BLO";

        SGROUP_CONNECTIVITIES[1] = "HH";
        SGROUP_CONNECTIVITIES[2] = "HT";
        SGROUP_CONNECTIVITIES[3] = "EU";
        // Lets index 0 of the connectivity table hold a value like the other slots.
        SGROUP_CONNECTIVITIES[0] = "EU";
    }

    /**
     * Records the creation time; open and every header writer format this same Date.
     */
    public MolExport() {
        date = new java.util.Date();
        date.setTime(System.currentTimeMillis());
    }

    /**
     * Resets every option to its default before super.open reads the option string, so flags from
     * a previous open do not carry over.
     */
    public Object open(String str) throws IllegalArgumentException {
        xyzScale = 1;
        xyzScaleSet = false;
        versionSet = false;
        version3 = false;
        neverSkipAttach = false;
        useMaxPrecision = false;
        convertToEnhStereo = false;
        absStereo = false;

        super.open(str);
        
        // Only RDfile output has a file-level header; it is returned here rather than from
        // convert, which clears stringBuffer first. getMonth is zero-based, hence the +1, and
        // getYear counts from 1900, so % 100 leaves two digits; a month index of 2 is written as
        // "03".
        String format = getFormat();
        if (format != null && (format.equals("rdf") || format.equals("csrdf"))) {
            // Builds the header in the shared stringBuffer; it is safe to reuse because convert
            // clears the buffer before writing.
            StringBuffer sb = stringBuffer;
            sb.setLength(0);
            sb.append("$RDFILE 1\n");
            sb.append("$DATM    ");
            appendRight(date.getMonth() + 1, 2, '0');
            sb.append('/');
            appendRight(date.getDate(), 2, '0');
            sb.append('/');
            appendRight(date.getYear() % 100, 2, '0');
            sb.append(' ');
            appendRight(date.getHours(), 2, '0');
            sb.append(':');
            appendRight(date.getMinutes(), 2, '0');
            sb.append('\n');
            return sb.toString();
        }
        // Other formats have no file header, so nothing is emitted at open time.
        return null;
    }
    
    /**
     * Gives the superclass the first chance at the option; if it consumed characters, the index
     * has moved and is returned unchanged. Otherwise the character at i selects one of the options
     * handled here, and any other character leaves i where it was.
     */
    protected int parseOption(String str, int i) throws IllegalArgumentException {
        int oldi = i;
        i = super.parseOption(str, i);
        if (i != oldi) {
            return i;
        }
        char option = str.charAt(i);
        switch (option) {
            // Bond-length option: digits and dots after 'b' are read and divided by 1.54 to get
            // the coordinate scale. "b1.54" gives scale 1 and "b0" falls back to 1. An empty or
            // unparsable value such as "b1.2.3" throws NumberFormatException, which is swallowed,
            // so the scale stays unchanged, yet i still moves past the scanned characters.
            case 'b':
                double val;
                int j = i+1;
                while (j < str.length()) {
                    char c = str.charAt(j);
                    if ((c >= '0' && c <= '9') || c == '.') {
                        j++;
                    } else {
                        break;
                    }
                }
                String bl = str.substring(i+1, j);
                try {
                    val = Double.valueOf(bl);
                    xyzScale = (val == 0 ? 1 : val / 1.54);
                    xyzScaleSet = true;
                } catch (NumberFormatException e) {
                }
                i = j;
                break;
            // Table version option: exactly one character, '2' or '3', must follow 'V'. Any other
            // character throws, and so does a 'V' at the end of the string. "V3" alone consumes
            // two characters.
            case 'V':
                if (i >= str.length() - 1) {
                    throw new IllegalArgumentException("export option v requires an argument");
                }
                char ver = str.charAt(i+1);
                if (ver != '2' && ver != '3') {
                    throw new IllegalArgumentException("illegal connection table version specified \"V" + ver + "\" specified," +
                                                       " must be V2 or V3");
                }
                versionSet = true;
                version3 = (ver == '3');
                i += 2;
                //Enhanced stereo conversion only applies to V3 export
                if (version3 && i < str.length() && str.charAt(i) == 'e') {
                    if (i >= str.length() - 1) {
                        throw new IllegalArgumentException("export option V3e requires an argument");
                    }
                    char conv = str.charAt(i+1);
                    if (conv != 'a' && conv != 'c') {
                        throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" + conv + ", must be V3ec or V3ea.");
                    }
                    convertToEnhStereo = true;
                    absStereo = (conv == 'a');
                    i += 2;
                }
                break;
            // 'P' and '*' are plain flags that take one character each.
            case 'P':
                useMaxPrecision = true;
                ++i;
                break;
            case '*':
                neverSkipAttach = true;
                ++i;
                break;
        }
        return i;
    }
    
    /**
     * Clears the shared buffer, normalises the format, then decides the version and structure kind
     * before writing the body and, for sdf and rdf formats, the properties. The returned String
     * holds the whole record.
     */
    public Object convert(Molecule molecule) throws MolExportException {
        this.molecule = molecule;
        
        stringBuffer.setLength(0);
        String format = getFormat();
        if (format == null) {
            format = "mol";
        }
        RgMolecule rgroup = null;
        RxnMolecule reaction = null;
        boolean isRgroupFormat = false;

        getOptions();
        
        // Everything below works on the result of preconvert; the molecule field still refers to
        // the original argument.
        molecule = preconvert(molecule, true, 1, true);
        // Enhanced stereo conversion runs only when the V3ea or V3ec option was given.
        if (convertToEnhStereo) {
            EnhStereoConverter.convert(molecule, absStereo);
        }
        
        // The requested version is the default. A structure that prefers V3000 switches to it only
        // when no version was requested; with an explicit V2 it stays V2000 unless the V2000
        // counts cannot hold it. For example 1200 atoms with "V2" throws, while the same structure
        // with no V option is written as V3000.
        version3this = version3;
        if (isV3recommended(molecule) && ! version3) {
            if (versionSet) {
                if (isV3required(molecule)) {
                    throw new MolExportException("molecule cannot be represented in V2 format");
                }
            } else {
                version3this = true;
            }
        }
        
        // An "rgf" or "csrgf" format string forces Rgfile output, but an RgMolecule that holds at
        // least one R-group definition also goes out as an Rgfile below, whatever the format.
        isRgroupFormat = format.equals("rgf") || format.equals("csrgf");
        if (molecule instanceof RxnMolecule) {
            reaction = (RxnMolecule)molecule;
        } else if (molecule instanceof RgMolecule) {
            rgroup = (RgMolecule)molecule;
            Molecule root = rgroup.getRoot();
            if (root instanceof RxnMolecule) {
                reaction = (RxnMolecule)root;
            }
            // An RgMolecule with no R-group definitions, exported under a non-Rgfile format, drops
            // the rgroup reference and is written as a plain molecule or reaction.
            isRgroupFormat |= rgroup.getRgroupCount() != 0;
            if (isRgroupFormat) {
                // R-group reactions are written in V3 format unless a version was requested
                if (reaction != null) {
                    if (! versionSet) {
                        version3this = true;
                    }
                }
            } else {
                rgroup = null;
            }
        } else if (isRgroupFormat) {
            RgMolecule mol = new RgMolecule();
            molecule.clonelesscopy(mol);
            rgroup = mol;
        }
        
        // In RDfile output a record either starts with a registry line or with $MFMT/$RFMT
        // followed by the structure.
        boolean isRdFormat = format.equals("rdf") || format.equals("csrdf");
        boolean normalProps = true;
        if (isRdFormat) {
            StringBuffer sb = stringBuffer;
            // A registry line is used only when $REGNO is set and some property value is the
            // molecule itself or its root. The first two characters of $REGNO choose the tag and
            // the rest is the number, so "MI123" becomes "$MIREG 123". Any other prefix falls back
            // to the normal record with the full structure.
            String regno = molecule.getProperty("$REGNO");
            if (regno != null) {
                // check whether a property refers to the molecule itself
                Molecule root = (molecule instanceof RgMolecule) ? ((RgMolecule)molecule).getRoot() : null;
                for (int i = 0; i < molecule.getPropertyCount() && normalProps; i++) {
                    String key = molecule.getPropertyKey(i);
                    Object val = molecule.getPropertyObject(key);
                    if (val == molecule || val == root) {
                        normalProps = false;
                    }
                }
                
                // When a registry line is written, normalProps stays false and no connection table
                // follows; only the properties are appended.
                if (!normalProps) {
                    if (regno.startsWith("MI")) {
                        sb.append("$MIREG ");
                    } else if (regno.startsWith("ME")) {
                        sb.append("$MEREG ");
                    } else if (regno.startsWith("RI")) {
                        sb.append("$RIREG ");
                    } else if (regno.startsWith("RE")) {
                        sb.append("$REREG ");
                    } else {
                        normalProps = true;
                    }
                }
                if (!normalProps) {
                    sb.append(regno.substring(2)).append('\n');
                }
            }
            if (normalProps) {
                stringBuffer.append((reaction == null)?"$MFMT\n":"$RFMT\n");
            }
        }
        // Dispatch: reactions use the V3000 reaction writer (which also carries any R-groups), the
        // Rgfile wrapper, or the V2000 reaction writer. R-group structures in V2000 use the Rgfile
        // wrapper, and everything else gets a header and a table; a V3000 R-group block is added
        // inside appendCtab.
        if (normalProps) {
            if (reaction != null) {
                if (getMolfileVersion() == 3) {
                    appendRxnV3(reaction, xyzScale, rgroup);
                } else {
                    if (isRgroupFormat) {
                        appendRgf(rgroup, format);
                    } else {
                        appendRxnV2(reaction, format);
                    }
                }
            } else if (rgroup != null && getMolfileVersion() < 3) {
                appendRgf(rgroup, format);
            } else {
                appendHeader(molecule);
                appendCtab(molecule, format);
            }
        }
        
        // Properties and the $$$$ terminator are written only for SD and RD formats, after the
        // structure.
        if (isRdFormat || format.equals("sdf") || format.equals("cssdf")) {
            appendRDForSDFProps(molecule);
        }

        return stringBuffer.toString();
    }
    
    /**
     * The version chosen for the current convert call; getMolfileVersion reads it, while version3
     * keeps the requested value.
     */
    private boolean version3this;

    /**
     * Returns 3 or 2 from the per-call decision made in convert, not from the raw option.
     */
    protected int getMolfileVersion() {
        return version3this ? 3 : 2;
    }
    
    /**
     * Prefers V3000 when V2000 cannot hold the structure, when any atom of the graph union has a
     * non-zero stereo group type (V2000 has no place for those groups), or when an R-group root is
     * a reaction with at least one R-group.
     */
    private static boolean isV3recommended(Molecule mol) {
        if (isV3required(mol)) {
            return true;
        }
        MoleculeGraph gr = mol.getGraphUnion();
        for (int i = 0; i < gr.getAtomCount(); i++) {
            if (gr.getAtom(i).getStereoGroupType() != 0) {
                return true;
            }
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)mol;
            if (rg.getRoot() instanceof RxnMolecule) {
                return rg.getRgroupCount() != 0; // rgfile to appear in V3
            }
        }
        return false;
    }
    
    /**
     * The V2000 counts line writes atom and bond counts in three-character fields, so 999 is the
     * largest count it can hold.
     */
    private static boolean isV3required(Molecule mol) {
        return mol.getAtomCount() > 999 || mol.getBondCount() > 999;
    }

    /**
     * Writes the three header lines: the name, a line with program tag, timestamp, dimension and
     * optional energy, and the comment. The dimension digit is '0' + dim, so a 2D structure gives
     * "2D".
     */
    private void appendHeader(Molecule molecule) {
        StringBuffer sb = stringBuffer;
        sb.append(molecule.getName());

        final int dim = molecule.getDim();
        sb.append("\n  Marvin  ");
        // Ten digits MMDDYYHHmm, written in decimal because appendDate clears base64Mode.
        appendDate(100, 2);
        sb.append((char)('0' + dim));
        sb.append("D");
        sb.append("          ");
        appendEnergy(molecule);
        sb.append('\n');
        appendComment(molecule.getComment());
    }
     
    /**
     * Appends the "conformerinfoenergy" property, which must be a Double, as a fixed field: the
     * integer part right-aligned in six characters, then the fraction cut (not rounded) or
     * zero-padded to five digits. For example 12.5 gives "    12.50000" and 3.1415926 gives "
     * 3.14159". Values whose integer part reaches 1,000,000 are left out, and with no such
     * property nothing is written.
     */
    private void appendEnergy(Molecule molecule) {
        StringBuffer sb = stringBuffer;
        final Double energy = (Double)molecule.getPropertyObject("conformerinfoenergy");
        if (energy != null) {
            final String energyString = energy.toString();
            int idx = energyString.indexOf('.');
            String intPart = energyString.substring(0, idx);        
            if (Integer.parseInt(intPart) < 1000000) {
                for (int i = 0; i < 6 - intPart.length(); i++) {
                    sb.append(' ');
                }   
                sb.append(intPart);               
                sb.append('.');
                // len counts the digits after the point in Double.toString's output; at least five
                // digits are cut to five, fewer are written and then padded with zeros up to five.
                int len = energyString.length() - idx - 1;                
                int endIndex;
                int subLen = 0;
                if (len >= 5) {
                    endIndex = idx+6;
                } else {
                    endIndex = energyString.length();
                    subLen = 5 - len;
                }                
                sb.append(energyString.substring(idx+1, endIndex));                
                for (int i = 0; i < subLen; i++) {
                    sb.append('0');
                }
            }
        }
    }
    
    /**
     * Writes month, day, year, hour and minute, each zero-padded. getYear counts years from 1900,
     * and yshift and ylen choose how much of that count is kept: (100, 2) gives two digits,
     * (10000, 4) a four-character field.
     */
    private void appendDate(int yshift, int ylen) {
        base64Mode = false;
        final java.util.Date date = this.date;
        appendRight(date.getMonth() + 1, 2, '0');
        appendRight(date.getDate(), 2, '0');
        appendRight(date.getYear() % yshift, ylen, '0');
        appendRight(date.getHours(), 2, '0');
        appendRight(date.getMinutes(), 2, '0');
    }

    /**
     * csFormat selects the compact base-64 lines in the V2000 atom and bond blocks; every cs
     * format string is listed here, so any other format writes plain decimal lines.
     */
    private void appendCtab(Molecule molecule, String format) throws MolExportException {
        final boolean csFormat = format.equals("csmol") || format.equals("cssdf") || format.equals("csrdf") || format.equals("csrgf") || format.equals("csrxn");
        int natoms = molecule.getAtomCount();
        int nbonds = molecule.getBondCount();
        // Without a 'b' option, 2D coordinates in V2000 are scaled by 15/28 (about 0.5357) and
        // every other case by 1. The value stays in xyzScale, so data S-group positions and V3000
        // bracket coordinates use the same factor later.
        if (!xyzScaleSet) {
            xyzScale = (getMolfileVersion() < 3 && molecule.getDim() == 2) ? 15.0 / 28 : 1.0;
        }
        // The V3000 layout keeps a nominal V2000 counts line ending in V3000; the real counts
        // follow inside the CTAB block.
        if (getMolfileVersion() == 3) {
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");
            appendCtabV3(molecule, natoms, nbonds, xyzScale);
            if (molecule instanceof RgMolecule) {
                appendRgroupBlockV3((RgMolecule)molecule, xyzScale);
            }
        } else {
            appendCtabV2(molecule, natoms, nbonds, xyzScale, csFormat);
        }
        appendMEnd(molecule);
    }
    
    /**
     * Writes the V2000 counts line, atom and bond blocks, then the property lines. A first pass
     * counts atoms per property so that exact-size index arrays can be allocated; the second pass,
     * interleaved with the atom lines, fills them. The conditions in both passes must stay
     * identical, or the fill step overruns or leaves gaps in these arrays.
     */
    private void appendCtabV2(Molecule molecule, int natoms, int nbonds, double scale, boolean csFormat) {
        StringBuffer sb = stringBuffer;
        // counting atom block odd details
        int nitrogens = 0, nchargeds = 0, nradicals = 0, nisotopes = 0, nsmartsOnly = 0;
        int nrgroupAtoms = 0, napo = 0, nlinkNodes = 0, nsub = 0, nrb = 0, nUns = 0;
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            int atno = atom.getAtno();
            // Masking with 0x7f matches atno 110 and also 238, since 238 & 0x7f is 110; both are
            // counted for the atom-list block, the ALS lines and the counts line.
            if ((atno & 0x7f) == 110) {
                nitrogens++;
            }
            if (atom.getCharge() != 0) {
                nchargeds++;
            }
            if (atom.getRadical() != 0) {
                nradicals++;
            }
            if (atom.getMassno() != 0) {
                nisotopes++;
            }
            if (hasSMARTSOnlyProps(atom)) {
                nsmartsOnly++;
            }
            if (atno == 115) {
                nrgroupAtoms++;
            }
            // Attachment points are counted only when isAPOwritten agrees, matching the filter
            // used when apoAtoms is filled.
            if (atom.getAttach() != 0 && isAPOwritten(atom)) {
                napo++;
            }
            if (isLinkNode(atom, molecule)) {
                nlinkNodes++;
            }
            if (atom.getQPropAsInt("s") != -1) {
                nsub++;
            }
            if (atom.getQPropAsInt("rb") != -1) {
                nrb++;
            }
            if (atom.getQPropAsInt("u") != -1) {
                nUns++;
            }
        }
        
        int nbondSpecials = 0;
        for (int i = 0; i < nbonds; i++) {
            // Masking with 0xe0 and then 0x80 tests bit 0x80 alone; bonds with that bit are listed
            // in the CTU line at the end.
            if ((molecule.getBond(i).getFlags() & 0xe0 & 0x80) != 0) {
                nbondSpecials++;
            }
        }
        
        int[] chargeds = new int[nchargeds];
        int[] radicals = new int[nradicals];
        int[] isotopes = new int[nisotopes];
        int[] rgroupAtoms = new int[nrgroupAtoms];
        int[] rgroupNos = new int[nrgroupAtoms];
        int[] subAtoms = new int[nsub];
        int[] rbAtoms = new int[nrb];
        int[] unsAtoms = new int[nUns];
        // These four arrays stay null when their count is zero; their fill steps are reached only
        // for atoms or bonds the count included, so the null array is not touched.
        int[] linkNodes = (nlinkNodes != 0) ? new int[nlinkNodes] : null;
        int[] smartsOnly = (nsmartsOnly != 0) ? new int[nsmartsOnly] : null;
        int[] bondSpecials = (nbondSpecials != 0) ? new int[nbondSpecials] : null;
        int[] apoAtoms = (napo != 0) ? new int[napo] : null;
        int ncharged = 0, nradical = 0;
        
        // The counts line: atoms, bonds and list-atom count in three-character fields, then the
        // chiral flag from isAbsStereo.
        appendRight(natoms, 3);
        appendRight(nbonds, 3);
        appendRight(nitrogens, 3);
        sb.append("  0  ");
        sb.append(molecule.isAbsStereo() ? '1' : '0');
        sb.append("  0            999 V2000\n");
        
        int nUns2 = 0, nsub2 = 0, nrb2 = 0, nlinkNodes2 = 0, napo2 = 0;
        int nsmartsOnly2 = 0, nrgroupAtoms2 = 0, natiso = 0;
        // rnumberMax collects the largest R-group number so that negative numbers can be remapped
        // above it in the RGP lines.
        int rnumber, rnumberMax = 0;
        
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            int charge = atom.getCharge();
            int valence = atom.getValenceProp();
            int atomMap = atom.getAtomMap();
            int stereoFlags = atom.getReactionStereo();
            int massno = atom.getMassno(); // 0 if no specific mass is set
            int atno = atom.getAtno();
            boolean stereoCare = atom.getStereoCare(); // exported in the atom block
            boolean ihct = isImplicitHcountImportant(atom);
            // A compact atom line is used only in cs formats and only when the atom has none of
            // the fields the compact line lacks: no valence, no important implicit H count, no
            // stereo care, no map, no reaction stereo, and atno other than 117.
            base64Mode = csFormat &&  valence == -1 && !ihct && !stereoCare && atomMap == 0 && stereoFlags == 0 && atno != 117;
            double atomZ = atom.getZ();
            if (charge != 0) {
                chargeds[ncharged++] = i;
            }
            if (atom.getRadical() != 0) {
                radicals[nradical++] = i;
            }
            if (massno != 0) {
                isotopes[natiso++] = i;
            }
            if (hasSMARTSOnlyProps(atom)) {
                smartsOnly[nsmartsOnly2++] = i;
            }
            if (atno == 115) {
                rgroupAtoms[nrgroupAtoms2] = i;
                rnumber = atom.getRgroup();
                if (rnumber > rnumberMax) {
                    rnumberMax = rnumber;
                }
                rgroupNos[nrgroupAtoms2++] = rnumber;
            }
            if (atom.getAttach() != 0 && isAPOwritten(atom)) {
                apoAtoms[napo2++] = i;
            }
            if (isLinkNode(atom, molecule)) {
                linkNodes[nlinkNodes2++] = i;
            }
            if (atom.getQPropAsInt("s") != -1) {
                subAtoms[nsub2++] = i;
            }
            if (atom.getQPropAsInt("rb") != -1) {
                rbAtoms[nrb2++] = i;
            }
            if (atom.getQPropAsInt("u") != -1) {
                unsAtoms[nUns2++] = i;
            }
            // X and Y are written in both layouts; in compact mode each is four base-64
            // characters.
            appendRight(scale * atom.getX());
            appendRight(scale * atom.getY());
            // Compact atom line: Z appears only when the scaled value is outside ±0.00005,
            // followed by atno in two base-64 characters, low six bits first. For atno 6 that is
            // "60": 6 & 63 gives '6' and the remaining 0 gives '0'.
            if (base64Mode) {
                atomZ *= scale;
                if (atomZ < -0.00005 || atomZ > 0.00005) {
                    appendRight(atomZ);
                }
                appendRight(atno, 2);
                sb.append('\n');
            } else {
                // Full atom line: scaled Z, symbol left-aligned in three characters, a zero mass
                // difference, charge code, parity, H count code, stereo care, valence, three zero
                // fields, map, reaction stereo and a final zero.
                appendRight(scale * atomZ);
                sb.append(' ');              
                appendLeft(symbolOf(atom), 3);
                sb.append(" 0"); // no mass diff at all
                // Only charges from -3 to +3 fit the atom-block code; the exact charge of every
                // charged atom also goes into the CHG lines.
                appendRight(getV1charge(charge), 3);
                sb.append("  ");
                final int stereoParity = molecule.getLocalParity(i);
                // Parity 0, 16 and 32 become 0, 1 and 2; any other non-zero parity becomes 3.
                sb.append((stereoParity == 0) ? 0 : (stereoParity == 16) ? 1 : (stereoParity == 32) ? 2 : 3);
                final int hct = atom.getQPropAsInt("H");
                sb.append("  ");
                // The "H" query property is written plus one, so an unset -1 gives 0, 0 gives 1
                // and 2 gives 3; values of 9 or more are written as 0.
                sb.append((hct < 9) ? (hct+1) : 0);
                sb.append("  ");
                sb.append(stereoCare ? '1' : '0');            
                // Valence 0 is written as 15, positive values as they are, and the unset -1 as 0.
                appendRight((valence == 0) ? 15 : ((valence > 0) ? valence : 0), 3);
                sb.append("  0  0  0");
                appendRight(atomMap, 3);
                appendRight(stereoFlags, 3);
                sb.append("  0\n");
            }
        }
        // bargc fills bondSpecials in the same order the count loop used.
        int bargc = 0;
        for (int i = 0; i < nbonds; i++) {
            MolBond bond = molecule.getBond(i);
            int flags = bond.getFlags();
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int atomno1 = molecule.indexOf(atom1);
            int atomno2 = molecule.indexOf(atom2);
            // The flag word holds the bond type in bits 0-2, a wedge field in bits 3-4, the 0xe0
            // field tested above and the topology in bits 9-10.
            int topology = flags & 0x600; 
            int type = flags & 7;
            int dsc = flags & 0x18;
            int vsd = flags & 0xe0;
            if ((vsd & 0x80) != 0) {
                bondSpecials[bargc++] = i;
            }
            // For double bonds only both bits of 0x60 set gives code 3; for other types wedge
            // value 8 gives 1, 16 gives 6 and 24 gives 4, and anything else stays 0.
            int v1dsc = 0;
            if (type == 2) {
                if ((vsd & 0x60) == 0x60) {
                    v1dsc = 3;
                }
            } else {
                if (dsc == 8) {
                    v1dsc = 1;
                } else if (dsc == 16) {
                    v1dsc = 6;
                } else if (dsc == 24){
                    v1dsc = 4;
                }
            }
            // Only bonds without topology use the compact line; there each atom number takes two
            // base-64 characters and type and code share one. For example type 1 with code 6 gives
            // 1 | 48 = 49, written as 'n'.
            base64Mode = (topology == 0) ? csFormat : false;
            int wb = base64Mode ? 2 : 3; // field width used
            appendRight(atomno1 + 1, wb);            
            appendRight(atomno2 + 1, wb);
            if (base64Mode) {
                appendRight(type | v1dsc << 3, 1);
                sb.append('\n');
            } else {
                sb.append("  ");
                // Bond type 0 is written as 8; types 1-7 are written as their digit.
                sb.append((char)((type == 0) ? '8' : ('0' + type))); // type 0 is written as 8
                sb.append("  ");
                sb.append((char)('0' + v1dsc));
                sb.append("  0  ");
                // Topology 512 is written as 1; any other non-zero topology as 2.
                sb.append((topology == 0) ? '0' : ((topology == 512) ? '1' : '2'));            
                sb.append("  0\n");
            }
        }
        // The property lines below must be decimal, so compact mode is switched off before them.
        base64Mode = false;

        // printing atom-list block lines
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            int atno = atom.getAtno();
            int[] list;
            int smartsCount = 0;
            // Atom-list block: only list atoms (low seven bits 110), with at most five list
            // entries written; 110 gets flag F and 238 gets T.
            if ((list = atom.getList()) != null) {
                smartsCount = list.length;
            }
            if (smartsCount != 0 && (atno & 0x7f) == 110) {
                if (smartsCount > 5) {
                    smartsCount = 5;
                }
                appendRight(i + 1, 3);
                sb.append((atno == 110) ? " F" : " T");
                appendRight(smartsCount, 5);
                for (int p = 0; p < smartsCount; p++) {
                    appendRight(list[p], 4);
                }
                sb.append('\n');
            }
        }
        
        // printing alias lines
        int idx = -1;
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            String str = atom.getAliasstr();
            if (str == null || str.length() == 0) {
                continue;
            }
            // Atoms with atno 117 skip aliases of up to three characters and quote longer ones in
            // single quotes; other atoms write any non-empty alias as it is.
            boolean subst = atom.getAtno() == 117;

            // constructing the line
            if (subst && str.length() <= 3) continue;
            sb.append("A  ");
            appendRight(i + 1, 3);
            sb.append('\n');
            if (subst) sb.append('\'');
            sb.append(str);
            if (subst) sb.append('\'');
            sb.append('\n');
        }

        //append v atom labels block lines
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            String str = atom.getExtraLabel();
            if ((str != null) && (str.length() != 0) && (str.length() > 0)) {
                sb.append("V  ");
                appendRight(i + 1, 3);
                sb.append(" ");
                sb.append(str); 
                sb.append('\n');
            }     
        }
        
        // ALS lines
        for (int i = 0; i < nitrogens; i++) {
            int atno;
            for (idx++; true; idx++) {
                MolAtom atom = molecule.getAtom(idx);
                atno = atom.getAtno();
                if ((atno & 0x7f) == 110) {
                    break;
                }
            }
            sb.append("M  ALS ");
            appendRight(idx + 1, 3);
            int list[] = molecule.getAtom(idx).getList();
            final int size = list != null ? list.length : 0;
            appendRight(size, 3);
            // List symbols are left-aligned in four-character fields; a list atom without a list
            // writes a count of 0.
            sb.append((atno == 110) ? " F " : " T ");
            for (int j = 0; j < size; j++) {
                appendLeft(MolAtom.symbolOf(list[j]), 4);
            }
            sb.append('\n');
        }
        
        // CHG lines
        if (nchargeds != 0) {
            int k = 0;
            while (k < nchargeds) {
                int n = nchargeds - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  CHG");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(chargeds[k] + 1, 4);
                    appendRight(molecule.getAtom(chargeds[k]).getCharge(), 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // RAD lines
        if (nradicals != 0) {
            int k = 0;
            while (k < nradicals) {
                int n = nradicals - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  RAD");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(radicals[k] + 1, 4);
                    // Radical codes are mapped through convertRadical before writing.
                    appendRight(convertRadical(molecule.getAtom(radicals[k]).getRadical()), 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // ISO lines
        if (nisotopes != 0) {
            int k = 0;
            while (k < nisotopes) {
                int n = nisotopes - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  ISO");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(isotopes[k] + 1, 4);
                    appendRight(molecule.getAtom(isotopes[k]).getMassno(), 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // Writes LOG lines only when this table is the root of an RgMolecule, so they sit before
        // the RGP lines.
        appendRlogicLines(molecule);

        if (nrgroupAtoms != 0) {
            int k = 0;
            while (k < nrgroupAtoms) {
                int n = nrgroupAtoms - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  RGP");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(rgroupAtoms[k] + 1, 4);
                    rnumber = rgroupNos[k];
                    // Negative R-group numbers are moved above the largest positive one: with a
                    // maximum of 3, -1 becomes 4 and -2 becomes 5.
                    if (rnumber < 0) {
                        rnumber = rnumberMax - rnumber;
                    }
                    appendRight(rnumber, 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // APO lines
        if (napo != 0) {
            // All attachment points go on a single APO line without chunking.
            sb.append("M  APO");
            appendRight(napo, 3);
            for (int k = 0; k < napo; k++) {
                int i = apoAtoms[k];
                appendRight(i + 1, 4);
                appendRight(((MolAtom)molecule.getNode(i)).getAttach(), 4);
            }
            sb.append('\n');
        }

        // LIN lines
        if (nlinkNodes != 0) {
            // LIN lines hold at most four entries: link atom, maximum repetitions and the two
            // outer neighbours as 1-based numbers in ascending order. A missing neighbour stays -1
            // and is written as 0.
            int k = 0;
            int n;
            while (k < nlinkNodes) {
                n = nlinkNodes - k;
                if (n > 4) {
                    n = 4;
                }
                sb.append("M  LIN");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(linkNodes[k] + 1, 4);
                    MolAtom atom = molecule.getAtom(linkNodes[k]);
                    appendRight(atom.getMaxRepetitions(), 4);
                    int atomno1 = atom.getLinkNodeOuterAtom(0);
                    int atomno2 = atom.getLinkNodeOuterAtom(1);
                    int a1 = -1, a2 = -1;
                    if (atomno1 != -1 && atomno1 < atom.getBondCount()) {
                        a1 = molecule.indexOf(atom.getLigand(atomno1));
                    }
                    if (atomno2 != -1 && atomno2 < atom.getBondCount()) {
                        a2 = molecule.indexOf(atom.getLigand(atomno2));
                    }
                    if (a1 > a2) {
                        int tmp = a1;
                        a1 = a2;
                        a2 = tmp;
                    }
                    appendRight(a1 + 1, 4);
                    appendRight(a2 + 1, 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // SUB lines
        if (nsub != 0) {
            int k = 0;
            while (k < nsub) {
                int n = nsub - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  SUB");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(subAtoms[k] + 1, 4);
                    int s = molecule.getAtom(subAtoms[k]).getQPropAsInt("s");
                    // A query value of 0 is written as -1; atoms without the property (-1) are not
                    // in the list at all. RBC lines below do the same.
                    if (s == 0) {
                        s = -1;
                    }
                    appendRight(s, 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // RBC lines
        if (nrb != 0) {
            int k = 0;
            while (k < nrb) {
                int n = nrb - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  RBC");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(rbAtoms[k] + 1, 4);
                    int rb = molecule.getAtom(rbAtoms[k]).getQPropAsInt("rb");
                    if (rb == 0) {
                        rb = -1;
                    }
                    appendRight(rb, 4);
                    k++;
                }
                sb.append('\n');
            }
        }

        // UNS lines
        if (nUns != 0) {
            int k = 0;
            while (k < nUns) {
                int n = nUns - k;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  UNS");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    appendRight(unsAtoms[k] + 1, 4);
                    appendRight(molecule.getAtom(unsAtoms[k]).getQPropAsInt("u"), 4);
                    k++;
                }
                sb.append('\n');
            }
        }
        
        // pairs of (sgroup index, parent sgroup index)
        Vector<Integer> splA = null;
        // STY lines name each S-group's type by its 1-based position. Child-parent pairs are
        // collected on the way as 0-based indices, two Vector entries per child, for the SPL
        // lines.
        int nsgroups = molecule.getSgroupCount();
        
        if (nsgroups != 0) {
            int i = 0;
            while (i < nsgroups) {
                int n = nsgroups - i;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  STY");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    Sgroup sg = molecule.getSgroup(i);
                    appendRight(i + 1, 4);
                    sb.append(' ');
                    int type = sg.getType();
                    sb.append(SGROUP_TYPES[type]);
                    Sgroup parent = sg.getParentSgroup();
                    if (parent != null) {
                        if (splA == null) {
                            splA = new Vector<>();
                        }
                        splA.addElement(i);
                        splA.addElement(molecule.indexOf(parent));
                    }
                    i++;
                }
                sb.append('\n');
            }
        }
        
        // SPL lines
        if (splA != null) {
            // Half the Vector size is the number of (child, parent) pairs; both are written
            // 1-based.
            int nsharedAtoms = splA.size() / 2;
            int i = 0;
            while (i < nsharedAtoms) {
                int n = nsharedAtoms - i;
                if (n > 8) {
                    n = 8;
                }
                sb.append("M  SPL");
                appendRight(n, 3);
                for (int j = 0; j < n; j++) {
                    int si = splA.elementAt(2*i);
                    int parent = splA.elementAt(2*i+1);
                    appendRight(si + 1, 4);
                    appendRight(parent + 1, 4);
                    i++;
                }
                sb.append('\n');
            }
        }

        // i is the 1-based S-group number used on every line written for that group.
        for (int i = 1; i <= molecule.getSgroupCount(); i++) {
            Sgroup sg = molecule.getSgroup(i - 1);
            int type = sg.getType();
            
            // SST line (v2 only)
            int subtype = sg.getSubType();
            if (subtype != 0) {
                sb.append("M  SST  1");
                appendRight(i, 4);
                sb.append(' ');
                sb.append(SGROUP_SUBTYPES[subtype]);
                sb.append('\n');
            }
            
            // SCN line
            int connectivity = sg.getConnectivity();
            if (connectivity != 0) {
                sb.append("M  SCN  1");
                appendRight(i, 4);
                sb.append(' ');
                sb.append(SGROUP_CONNECTIVITIES[connectivity]);
                sb.append(" \n");
            }
            
            // SAL line
            int na = sg.getAtomCount();

            // SAL lines hold at most 15 atom numbers: 32 atoms give lines of 15, 15 and 2. An
            // S-group without atoms writes no SAL line. SPA and SBL lines chunk the same way.
            int ni = 0;
            final int ULIMIT = 15;
            while (ni < na) {
                int n;
                n = ((ni < na - ULIMIT) ? ULIMIT : (na - ni)); 
                sb.append("M  SAL");
                appendRight(i, 4);
                appendRight(n, 3);
                for (int k = ni + n; ni < k; ni++) {
                    appendRight(molecule.indexOf(sg.getAtom(ni)) + 1, 4);
                }
                sb.append('\n');
            }
            
            // SPA line
            if (sg instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup)sg;
                final int rnaa = msg.getRepeatingUnitAtomCount();
                for (ni = 0; ni < rnaa; ) {
                    int n;
                    n = ((ni < rnaa - ULIMIT) ? ULIMIT : (rnaa - ni)); 
                    sb.append("M  SPA");
                    appendRight(i, 4);
                    appendRight(n, 3);
                    for (int k = ni + n; ni < k; ni++) {
                        appendRight(molecule.indexOf(msg.getRepeatingUnitAtom(ni)) + 1, 4);
                    }
                    sb.append('\n');
                }
            }
            
            // SDI line
            if (type != 0 && type != 10) {
                double mat[][] = getBracketCoords(sg);
                for (int j = 0; j < 2; j++) {
                    sb.append("M  SDI");
                    appendRight(i, 4);
                    appendRight(4, 3);
                    for (int k = 0; k < 6; k++) {
                        if (k % 3 != 2) {
                            appendRight(scale * mat[1-j][k]);
                        }
                    }
                    sb.append('\n');
                }
            }
            
            // SBL line
            if (type == 0 || type == 1) {
                MolBond[] xbsArray = sg.findCrossingBonds();
                for (ni = 0; ni < xbsArray.length; ) {
                    int n;
                    n = ((ni < xbsArray.length - ULIMIT) ? ULIMIT : (xbsArray.length - ni)); 
                    sb.append("M  SBL");
                    appendRight(i, 4);
                    appendRight(n, 3);
                    for (int k = ni + n; ni < k; ni++) {
                        appendRight(molecule.indexOf(xbsArray[ni]) + 1, 4);
                    }
                    sb.append('\n');
                }
            }

            // Type 0 writes its subscript in an SMT line only when it is non-empty; type 1 writes
            // its multiplier there instead.
            if (type == 0) {
                String subscript = sg.getSubscript();
                if (subscript.length() != 0) {
                    sb.append("M  SMT");
                    appendRight(i, 4);
                    sb.append(' ');
                    sb.append(subscript);
                    sb.append('\n');
                }
            }
            
            if (type == 1) {
                sb.append("M  SMT");
                appendRight(i, 4);
                sb.append(' ');
                sb.append(((MultipleSgroup)sg).getMultiplier());
                sb.append('\n');
            }
            
            // Type 10 groups are written as data S-groups, which requires them to be DataSgroup
            // instances.
            if (type == 10) {
                appendDataSgroupV2(sg, i);
            }
            
            // Only expandable groups with x-state 1 that are currently expanded get the SDS EXP
            // marker.
            if (sg.getXState() == 1 && sg instanceof Expandable) {
                if (((Expandable)sg).isExpanded()) {
                    sb.append("M  SDS EXP  1");
                    appendRight(i, 4);
                    sb.append('\n');
                }
            }
        }
        
        // SMA lines
        for (int i = 0; i < nsmartsOnly; i++) {
            sb.append("M  MRV SMA");
            int atomno = smartsOnly[i];
            appendRight(atomno + 1, 4);
            sb.append(' ');
            sb.append(molecule.getAtom(atomno).getAtomSymbol(33, -1, null, null));
            sb.append('\n');
        }

        // CTU line (marvin special)
        if (nbondSpecials != 0) {
            sb.append("M  MRV CTU");
            appendRight(nbondSpecials, 3);
            for (int j = 0; j < nbondSpecials; j++) {
                appendRight(bondSpecials[j] + 1, 4);
            }
            sb.append('\n');
        }
    }


    /**
     * Writes the SDT line with the field name padded to 30, a two-character type (F, N, T or
     * blanks), units padded to 20, query code padded to 2 and the operator, then the SDD display
     * line and the data lines.
     */
    private void appendDataSgroupV2(Sgroup sg, int sgroupId) {
        DataSgroup dsg = (DataSgroup)sg;
        StringBuffer sb = stringBuffer;

        sb.append("M  SDT");
        appendRight(sgroupId, 4);
        sb.append(' ');
        appendLeft(dsg.getFieldName(), 30);
        String type = "  ";
        
        if (dsg.getFieldType() == 1) {
            type = "F ";
        } else if (dsg.getFieldType() == 2) {
            type = "N ";
        } else if (dsg.getFieldType() == 3) {
            type = "T ";
        }
        appendLeft(type, 2);
        appendLeft(dsg.getUnits(), 20);
        appendLeft(dsg.getQueryCode(), 2);
        String op = dsg.getQueryOp();
        sb.append((op == null) ? "" : op);
        sb.append("\n");
        
        sb.append("M  SDD");
        appendRight(sgroupId, 4);
        sb.append(' ');
        sb.append(getSDDData(dsg));
        sb.append("  \n");
        for (int j = 0; j < dsg.getDataLineCount(); j++) {
            String dataLine = dsg.getDataLine(j);
            appendDataSgroupLineV2(dataLine, sb, sgroupId);
        }
    }
    
    /**
     * Data text is split into 69-character pieces: each full piece goes on an SCD line and the
     * remainder on a closing SED line. 150 characters give SCD 69, SCD 69 and SED 12; text of
     * exactly 69 characters, or empty text, gives a single SED line.
     */
    private void appendDataSgroupLineV2(String text, StringBuffer sb, int sgroupId) {
        final int DATALEN = 69;
        while(text.length() > DATALEN) {
            sb.append("M  SCD");
            appendRight(sgroupId, 4);
            sb.append(' ');
            sb.append(text.substring(0, DATALEN));
            sb.append('\n');
            text = text.substring(DATALEN);
        }
        sb.append("M  SED");
        appendRight(sgroupId, 4);
        sb.append(' ');
        sb.append(text);
        sb.append('\n');
    }
            
    /**
     * Maps a charge c from -3 to +3 to 4 - c, so +1 gives 3 and -1 gives 5; zero and larger
     * charges give 0.
     */
    private int getV1charge(int charge) {
        if (charge == 0) {
            return 0;
        } else if (charge >= -3 && charge <= 3) {
            return 4-charge;
        } else {
            return 0;
        }
    }
    
    /**
     * Appends a V3000 connection table. Lines that would grow too long
     * are continued with a trailing '-'.
     */
    private void appendCtabV3(Molecule molecule, int natoms, int nbonds, double scale) {
        // sbat is a scratch buffer handed to appendV3field and appendV3list, which build each
        // field in it before wrapping it onto the line. The COUNTS line holds atoms, bonds,
        // S-groups, a zero and the chiral flag.
        StringBuffer sb = stringBuffer;
        StringBuffer sbat = new StringBuffer();

        // counting line
        sb.append("M  V30 BEGIN CTAB\nM  V30 COUNTS ").append(natoms).append(' ');
        sb.append(nbonds).append(' ').append(molecule.getSgroupCount()).append(" 0 ");
        sb.append(molecule.isAbsStereo() ? '1' : '0');
        sb.append("\nM  V30 BEGIN ATOM\n");
        
        // atoms
        Vector linkNodes = null;
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            int charge = atom.getCharge();
            int valence = atom.getValenceProp();
            int atomMap = atom.getAtomMap();
            atom.getImplicitHcount();

            int atno = atom.getAtno();
            // Each atom line records where it starts so appendV3String can measure the line length
            // and wrap fields at the width limit.
            lineStartIndex = sb.length();
            sb.append("M  V30 ");
            sb.append(i + 1).append(' ');
            // List atoms write their element list in brackets; atno 238 wraps it as a quoted NOT
            // list because it contains a space.
            if (atno == 110 || atno == 238) {
                sb.append((atno == 238) ? "\"NOT [" : "[");
                int[] list = atom.getList();
                for (int j = 0; j < list.length; j++) {
                    if (j > 0) {
                        sb.append(',');
                    }
                    sb.append(MolAtom.symbolOf(list[j]));
                }
                sb.append((atno == 238) ? "]\"" : "]");
            } else {
                sb.append(atom.getSymbol());
            }
            sb.append(' ');
            appendCoordV3(scale * atom.getX());
            sb.append(' ');
            appendCoordV3(scale * atom.getY());
            sb.append(' ');
            appendCoordV3(scale * atom.getZ());
            // The map number is a positional field written for every atom, 0 included; the fields
            // after it are written only when set.
            sb.append(' ').append(atomMap);
            if (charge != 0) {
                appendV3field("CHG", charge, sbat);
            }
            final int radical = atom.getRadical();
            if (radical != 0) {
                appendV3field("RAD", convertRadical(radical), sbat);
            }
            final int stereoParity = molecule.getLocalParity(i);
            if (stereoParity != 0) {
                appendV3field("CFG", (stereoParity == 0) ? 0 : (stereoParity == 16) ? 1 : (stereoParity == 32) ? 2 : 3, sbat);
            }
            final int massno = atom.getMassno();
            if (massno != 0) {
                appendV3field("MASS", massno, sbat);
            }
            
            // V30-specific
            valence = atom.getValenceProp();
            if (valence != -1) {
                appendV3field("VAL", valence == 0 ? -1 : valence, sbat);
            }
            // An H count of 0 is written as -1, and SUBST and RBCNT below treat 0 the same way; -1
            // means unset and is omitted.
            final int hydporphcount = atom.getQPropAsInt("H");
            if (hydporphcount != -1) {
                appendV3field("HCOUNT", hydporphcount == 0 ? -1 : hydporphcount, sbat);
            }
            if (atom.getStereoCare()) {
                appendV3field("STBOX", 1, sbat);
            }
            final int inv = atom.getReactionStereo();
            if (inv != 0) {
                appendV3field("INVRET", inv, sbat);
            }
            int substcount = atom.getQPropAsInt("s");
            if (substcount == 0) {
                appendV3field("SUBST", -1, sbat);
            } else if (substcount != -1) {
                appendV3field("SUBST", substcount, sbat);
            }
            int unsaturation = atom.getQPropAsInt("u");
            if (unsaturation != -1) {
                appendV3field("UNSAT", unsaturation, sbat);
            }
            int rbcount = atom.getQPropAsInt("rb");
            if (rbcount == 0) {
                appendV3field("RBCNT", -1, sbat);
            } else if (rbcount != -1) {
                appendV3field("RBCNT", rbcount, sbat);
            }
            // Attachment code 3 is written as -1; other non-zero codes are written as they are.
            final int attachmentPointCode = atom.getAttach();
            if (attachmentPointCode != 0) {
                appendV3field("ATTCHPT", attachmentPointCode == 3 ? -1 : attachmentPointCode, sbat);
            }
            if (atom.getAtno() == 115) {
                appendV3list("RGROUPS", new int[] {atom.getRgroup()}, sbat);
            }
            // Link nodes are collected here and written in a LINKNODE section after the bond
            // block.
            if (isLinkNode(atom, molecule)) {
                if (linkNodes == null) {
                    linkNodes = new Vector();
                }
                linkNodes.addElement(atom);
            }
            sb.append('\n');
        }
        sb.append("M  V30 END ATOM\n");

        // bonds
        if (nbonds != 0) {
            sb.append("M  V30 BEGIN BOND\n");
            for (int i = 0; i < nbonds; i++) {
                lineStartIndex = sb.length();
                sb.append("M  V30 ");
                sb.append(i + 1).append(' ');
                MolBond bond = molecule.getBond(i);
                int flags = bond.getFlags();
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int atomno1 = molecule.indexOf(atom1);
                int atomno2 = molecule.indexOf(atom2);
                final int type = flags & 7;
                sb.append((char)(type == 0 ? '8' : ('0' + type)));
                sb.append(' ').append(atomno1 + 1).append(' ').append(atomno2 + 1);
                // Wedge value 8 becomes CFG 1, 16 becomes 3 and 24 becomes 2.
                final int stereoDisplay = flags & 0x18;
                if (stereoDisplay != 0) {
                    appendV3field("CFG", stereoDisplay == 8 ? 1 : (stereoDisplay == 16) ? 3 : 2, sbat);
                }
                // Topology 512 gives TOPO 1 and any other non-zero topology gives 2; bit 0x100
                // adds STBOX.
                final int topology = flags & 0x600;
                if (topology != 0) {
                    appendV3field("TOPO", (topology == 512) ? 1 : 2, sbat);
                }
                if ((flags & 0x100) != 0) {
                    appendV3field("STBOX", 1, sbat);
                }
                sb.append('\n');
            }
            sb.append("M  V30 END BOND\n");
        }

        // link nodes
        if (linkNodes != null) {
            // The order inside CTAB is atoms, bonds, link nodes, S-groups, then the stereo
            // collection.
            appendV3LinkNodes(molecule, linkNodes);
        }

        // Sgroup block
        appendV3Sgroup(molecule, sbat);

        appendV3Collection(molecule, natoms, sbat);

        sb.append("M  V30 END CTAB\n");
    }
    
    /**
     * Writes one LINKNODE line per link atom: minimum and maximum repetitions, the number of valid
     * outer neighbours, then (link atom, neighbour) pairs with the neighbours ascending. Atom 5
     * with neighbours 7 and 3 and repetitions 1..4 gives "M  V30 LINKNODE 1 4 2 5 3 5 7".
     */
    private void appendV3LinkNodes(Molecule molecule, Vector linkNodes) {
        StringBuffer sb = stringBuffer;
        for (int k = 0; k < linkNodes.size(); k++) {
            MolAtom atom = (MolAtom)linkNodes.elementAt(k);
            int atomno = molecule.indexOf(atom);
            sb.append("M  V30 LINKNODE ");
            sb.append(atom.getMinRepetitions()).append(' ').append(atom.getMaxRepetitions()).append(' ');
            int atomno1 = atom.getLinkNodeOuterAtom(0);
            int atomno2 = atom.getLinkNodeOuterAtom(1);
            int a1 = -1, a2 = -1;
            if (atomno1 != -1 && atomno1 < atom.getBondCount()) {
                a1 = molecule.indexOf(atom.getLigand(atomno1));
            }
            if (atomno2 != -1 && atomno2 < atom.getBondCount()) {
                a2 = molecule.indexOf(atom.getLigand(atomno2));
            }
            sb.append((a1 == -1?0:1) + (a2 == -1?0:1));
            if (a1 > a2) {
                int tmp = a1;
                a1 = a2;
                a2 = tmp;
            }
            if (a1 != -1) {
                sb.append(' ').append(atomno + 1).append(' ').append(a1 + 1);
            }
            if (a2 != -1) {
                sb.append(' ').append(atomno + 1).append(' ').append(a2 + 1);
            }
            sb.append('\n');
        }
    }

    /**
     * Writes one logical line per S-group, starting with its 1-based number, type and a zero,
     * followed by keyword fields that appendV3field and appendV3list wrap. ATOMS is written even
     * when empty, as "ATOMS=(0)".
     */
    private void appendV3Sgroup(Molecule molecule, StringBuffer sbat) {
        final int nsgroups = molecule.getSgroupCount();
        if (nsgroups != 0) {
            StringBuffer sb = stringBuffer;
            sb.append("M  V30 BEGIN SGROUP\n");
            for (int i = 1; i <= nsgroups; i++) {
                Sgroup sg = molecule.getSgroup(i - 1);
                final int type = sg.getType();
                lineStartIndex = sb.length();
                sb.append("M  V30 ").append(i).append(' ').append(SGROUP_TYPES[type]).append(" 0");
                // atoms
                final int[] atomnos = new int[sg.getAtomCount()];
                for (int j = 0; j < atomnos.length; j++) {
                    atomnos[j] = molecule.indexOf(sg.getAtom(j)) + 1;
                }
                appendV3list("ATOMS", atomnos, sbat);
                // crossing bonds
                if (type == 0 || type == 1) {
                    MolBond[] xbsArray = sg.findCrossingBonds();
                    if (xbsArray.length != 0) {
                        final int[] xbonds = new int[xbsArray.length];
                        for (int j = 0; j < xbonds.length; j++) {
                            xbonds[j] = molecule.indexOf(xbsArray[j]) + 1;
                        }
                        appendV3list("XBONDS", xbonds, sbat);
                    }
                }
                // bracket coordinates
                if (type != 0 && type != 10) {
                    // getBracketCoords returns a fresh array, so scaling it in place is local.
                    // Each bracket writes all nine values of its row, and row 0 comes first here,
                    // the opposite of the V2000 SDI order.
                    double[][] bbox = getBracketCoords(sg);
                    for (int j = 0; j < 2; j++) {
                        for (int c = 0; c < bbox[j].length; c++) {
                            bbox[j][c] = bbox[j][c] * xyzScale;
                        }
                        appendV3list("BRKXYZ", bbox[j], sbat);
                    }                
                }
                // repeating units
                if (sg instanceof MultipleSgroup) {
                    MultipleSgroup msg = (MultipleSgroup)sg;
                    final int rnaa = msg.getRepeatingUnitAtomCount();
                    if (rnaa != 0) {
                        final int[] patoms = new int[rnaa];
                        for (int j = 0; j < patoms.length; j++) {
                            patoms[j] = molecule.indexOf(msg.getRepeatingUnitAtom(j)) + 1;
                        }
                        appendV3list("PATOMS", patoms, sbat);
                    }
                }
                
                final int subtype = sg.getSubType();
                if (subtype != 0) {
                    appendV3field("SUBTYPE", SGROUP_SUBTYPES[subtype], sbat);
                }                
                final int connectivity = sg.getConnectivity();
                if (connectivity != 0) {
                    appendV3field("CONNECT", SGROUP_CONNECTIVITIES[connectivity], sbat);
                }
                Sgroup parent = sg.getParentSgroup();
                if (parent != null) {
                    appendV3field("PARENT", molecule.indexOf(parent) + 1, sbat);
                }
                if (type == 0) {
                    String subscript = sg.getSubscript();
                    if (subscript.length() != 0) {
                        appendV3field("LABEL", subscript, sbat);
                    }
                } else if (type == 1) {
                    appendV3field("MULT", ((MultipleSgroup)sg).getMultiplier(), sbat);
                } else if (type == 10) {
                    appendDataSgroupV3((DataSgroup)sg, sbat);
                }
                if (sg.getXState() == 1 && sg instanceof Expandable) {
                    if (((Expandable)sg).isExpanded()) {
                        appendV3field("ESTATE", "E", sbat);
                    }
                }
                sb.append('\n');
            }
            sb.append("M  V30 END SGROUP\n");
        }
    }
    
    /**
     * FIELDINFO joins type and units and is left out when both are empty. FIELDDISP reuses the
     * V2000 display text, and each data line becomes its own FIELDDATA field.
     */
    private void appendDataSgroupV3(DataSgroup dsg, StringBuffer sbat) {
        appendV3field("FIELDNAME", dsg.getFieldName(), sbat);
        String type = "";
        if (dsg.getFieldType() == 1) {
            type = "F ";
        } else if (dsg.getFieldType() == 2) {
            type = "N ";
        } else if (dsg.getFieldType() == 3) {
            type = "T ";
        }     
        String unit = dsg.getUnits();
        if (unit == null) {
            unit = "";
        }
        if (type.length() + unit.length() > 0) {
            appendV3field("FIELDINFO", type + unit, sbat);
        }
        appendV3field("FIELDDISP", getSDDData(dsg), sbat);
        if (dsg.getQueryCode() != null) {
            appendV3field("QUERYTYPE", dsg.getQueryCode(), sbat);
        }
        if (dsg.getQueryOp() != null) {
            appendV3field("QUERYOP", dsg.getQueryOp(), sbat);
        }
        for (int i = 0; i < dsg.getDataLineCount(); i++) {
            appendV3field("FIELDDATA", dsg.getDataLine(i), sbat);
        }
    }

    /**
     * The helpers write to stringBuffer, so it is swapped for a local buffer while the display
     * text is built; the finally block restores it even if a getter throws. Layout: X and Y in ten
     * characters each, 4 spaces, D/A, A/R, U or blank, 3 spaces, displayed chars (0 as "ALL"),
     * lines, 4 spaces, tag, 2 spaces, position.
     */
    private String getSDDData(DataSgroup dsg) {
        StringBuffer sb = new StringBuffer(80);
        StringBuffer sbTmp = stringBuffer;
        stringBuffer = sb;
        try {
            appendRight(xyzScale * dsg.getX());
            appendRight(xyzScale * dsg.getY());
            appendChars(4, ' ');
            sb.append(dsg.isDataDetached() ? 'D' : 'A');
            sb.append(dsg.isAbsolutePlacement() ? 'A' : 'R');
            sb.append(dsg.isUnitDisplayed() ? 'U' : ' ');
            appendChars(3, ' ');
            int dc = dsg.getDisplayedChars();
            if (dc == 0) {
                sb.append("ALL");
            } else {
                appendRight(dc, 3);
            }
            appendRight(dsg.getDisplayedLines(), 3);
            appendChars(4, ' ');
            sb.append(dsg.getTag());
            sb.append("  ");
            appendRight(dsg.getPos(), 1);
        } finally {
            stringBuffer = sbTmp;
        }
        return sb.toString();
    }

    /**
     * Counts atoms per stereo group type (1 absolute, 2 and 3 the two grouped kinds) and tracks
     * the highest group number over all grouped atoms. That number sizes per-group counters
     * indexed directly by group number, so group numbers must not be negative. No COLLECTION block
     * is written when no atom is grouped.
     */
    private void appendV3Collection(Molecule molecule, int natoms, StringBuffer sbat) {
        int napos = 0;
        int neithers1 = 0;
        int neithers2 = 0;
        int neithersMax = 0;
        // count atoms in stereo groups by types
        for(int i = 0; i < natoms; i++) {
            MolAtom atom = molecule.getAtom(i);
            int stereoGroupType = atom.getStereoGroupType();
            if(stereoGroupType != 0) {
                if(stereoGroupType == 1) {
                    napos++;
                } else if(stereoGroupType == 2) {
                    neithers1++;
                } else if(stereoGroupType == 3) {
                    neithers2++;
                }
                int groupNo = atom.getStereoGroupNumber();
                if (groupNo > neithersMax) {
                    neithersMax = groupNo;
                }
            }
        }
        // process collection if any
        if (napos != 0 || neithers1 != 0 || neithers2 != 0) {
            StringBuffer sb = stringBuffer;
            sb.append("M  V30 BEGIN COLLECTION\n");
            int[] aposAtoms = new int[napos];
            int[] ors = new int[neithersMax + 1];
            int[] ands = new int[neithersMax + 1];
            int ipos = 0;
            for(int i = 0; i < natoms; i++) {
                MolAtom atom = molecule.getAtom(i);
                int stereoGroupType = atom.getStereoGroupType();
                if(stereoGroupType == 1) {
                    aposAtoms[ipos++] = i + 1;
                } else if(stereoGroupType == 2) {
                    ors[atom.getStereoGroupNumber()]++;
                } else if(stereoGroupType == 3) {
                    ands[atom.getStereoGroupNumber()]++;
                }
            }
            // All type-1 atoms go into one STEABS list.
            if (napos > 0) {
                lineStartIndex = sb.length();
                sb.append("M  V30 MDLV30/STEABS");
                appendV3list("ATOMS", aposAtoms, sbat);
                sb.append('\n');
            }
            if (neithers1 > 0) {
                appendV3StereoGroups(2, ors, molecule, sbat);
            }
            if (neithers2 > 0) {
                appendV3StereoGroups(3, ands, molecule, sbat);
            }
            sb.append("M  V30 END COLLECTION\n");
        }
    }

    /**
     * For each group number with a non-zero count, rescans every atom to collect the members as
     * 1-based numbers; type 2 writes STEREL and type 3 writes STERAC, each followed by the group
     * number. Counts [0, 2, 1] give STEREL1 with two atoms and STEREL2 with one.
     */
    private void appendV3StereoGroups(int type, int[] stereoGroupSizes, Molecule molecule, StringBuffer sbat) {
        StringBuffer sb = stringBuffer;
        for (int n = 0; n < stereoGroupSizes.length; n++) {
            if (stereoGroupSizes[n] != 0) {
                int[] atoms = new int[stereoGroupSizes[n]];
                int i = 0;
                for (int j = 0; j < molecule.getAtomCount(); j++) {
                    MolAtom atom = molecule.getAtom(j);
                    if(atom.getStereoGroupType() == type && atom.getStereoGroupNumber() == n) {
                        atoms[i++] = j + 1;
                    }
                }
                lineStartIndex = sb.length();
                sb.append("M  V30 MDLV30/STER").append((type == 2) ? "EL" : "AC").append(n);
                appendV3list("ATOMS", atoms, sbat);
                sb.append('\n');
            }
        }
    }

    /**
     * Each R-group becomes a $RGP block with its id in four characters and one $CTAB block per
     * member; the members go through appendCtab, so they use the current version and format.
     */
    private void appendRgroupBlockV2(RgMolecule rgroup, String format) throws MolExportException {
        StringBuffer sb = stringBuffer;
        for (int i = 0; i < rgroup.getRgroupCount(); i++) {
            sb.append("$RGP\n");
            appendRight(rgroup.getRgroupId(i), 4);
            sb.append("\n");
            final int nm = rgroup.getRgroupMemberCount(i);
            for (int j = 0; j < nm; j++) {
                Molecule m = rgroup.getRgroupMember(i, j);
                sb.append("$CTAB\n");
                appendCtab(m, format);
                sb.append("$END CTAB\n");
            }            
            sb.append("$END RGP\n");
        }
    }

    /**
     * RLOGIC holds bits 6-11 of the logic word, the 0x1000 flag as 1 or 0, and the range, with an
     * empty range written as a literal "". The group id is on the BEGIN line, so bits 0-5 are not
     * repeated. Each member follows as a full CTAB block.
     */
    private void appendRgroupBlockV3(RgMolecule molecule, double scale) {
        StringBuffer sb = stringBuffer;

        for (int i = 0; i < molecule.getRgroupCount(); i++) {
            sb.append("M  V30 BEGIN RGROUP " + molecule.getRgroupId(i) + "\n");
            sb.append("M  V30 RLOGIC ");
            int log = molecule.getRlogic(i);
            sb.append((log >> 6) & 0x3f);
            sb.append((log & 0x1000) != 0 ? " 1 " : " 0 ");
            final String range = molecule.getRlogicRange(i);
            sb.append(range.equals("") ? "\"\"" : range);            
            sb.append('\n');
            
            for (int j = 0, nm = molecule.getRgroupMemberCount(i); j < nm; j++) {
                Molecule m = molecule.getRgroupMember(i, j);
                appendCtabV3(m, m.getAtomCount(), m.getBondCount(), scale);
            }

            sb.append("M  V30 END RGROUP\n");
        }
    }

    /**
     * Only a structure that is the root of its RgMolecule parent gets LOG lines, one per R-group:
     * bits 0-5, bits 6-11, the 0x1000 flag, then the range. A logic word of 4225 (0x1000 + 2<<6 +
     * 1) gives "M  LOG  1   1   2   1   " followed by the range.
     */
    private void appendRlogicLines(Molecule molecule) {
        StringBuffer sb = stringBuffer;
        
        CGraph cg = molecule.getParent();
        if (cg == null || !(cg instanceof RgMolecule)) {
            return;
        }
        RgMolecule rg = (RgMolecule)cg;
        if (rg.getRoot() != molecule) {
            return;
        }
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            sb.append("M  LOG  1");
            int log = rg.getRlogic(i);
            appendRight(log & 0x3f, 4);
            appendRight((log >> 6) & 0x3f, 4);
            sb.append((log & 0x1000) != 0 ? "   1   " : "   0   ");
            sb.append(rg.getRlogicRange(i));
            sb.append('\n');
        }
    }

    // attachment points of atoms inside an S-group are skipped unless neverSkipAttach is set
    private boolean isAPOwritten(MolAtom atom) {
        // The S-group test runs on the structure passed to convert, and only when that structure
        // is not itself an S-group.
        Molecule mol = molecule;
        if(!neverSkipAttach && mol.findSgroupContaining(atom) != null && !mol.isSgroup()) {
            return false;
        } else
            return true;
    }

    /**
     * Appends every property except $REGNO. Non-empty strings become ">  <key>" blocks in SD
     * output or $DTYPE/$DATUM pairs in RD output. In SD output a value not ending in a newline
     * gets a blank line after it, so "abc" yields ">  <k>\nabc\n\n". Values of other types are
     * skipped.
     */
    private void appendRDForSDFProps(Molecule molecule) {
        StringBuffer sb = stringBuffer;
        Enumeration e = molecule.getPropertyKeys();
        String format = getFormat();
        boolean isrxd = format.equals("rdf") || format.equals("csrdf");
        
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.equals("$REGNO")) {
                continue;
            }
            Object value = molecule.getPropertyObject(key);
            if (value != null) {
                if (value instanceof String) {
                    String strvalue = (String)value;
                    if (strvalue.length() > 0) {
                        sb.append(isrxd ? "$DTYPE " : ">  <");
                        sb.append(key);
                        sb.append(isrxd ? "\n$DATUM " : ">\n");
                        sb.append(strvalue);
                        if (!isrxd) {
                            sb.append('\n');
                        }
                        if (!strvalue.endsWith("\n")) {
                            sb.append('\n');
                        }
                    }
                } else if (value instanceof Molecule) {
                    // Molecule-valued properties are written only in RD output, embedded via
                    // toFormat as a mol or rxn record. They use the cs variant when the outer
                    // format is csrdf, and V3000 when V3 was explicitly requested or the value
                    // prefers it.
                    Molecule mol = (Molecule)value;
                    if (!isrxd) {
                        continue;
                    }
                    boolean soft = format.equals("csrdf");
                    sb.append("$DTYPE ");
                    sb.append(key);
                    sb.append("\n$DATUM ");
                    String molformat;
                    if (mol.isReaction()) {
                        sb.append("$RFMT\n");
                        molformat = soft ? "csrxn" : "rxn";
                    } else {
                        sb.append("$MFMT\n");
                        molformat = soft ? "csmol" : "mol";
                    }
                    if ((versionSet && version3) || isV3recommended(mol)) {
                        molformat += ":V3";
                    }
                    sb.append(mol.toFormat(molformat));
                }
            }
        }
        // SD records end with $$$$; RD records have no terminator.
        if (!isrxd) {
            sb.append("$$$$\n");
        }
    }

    /**
     * Line breaks in the comment become spaces so it stays on the single header line.
     */
    private void appendComment(String comment) {
        StringBuffer sb = stringBuffer;
        for (int i = 0, len = comment.length(); i < len; i++) {
            char chr = comment.charAt(i);
            if (chr == '\r' || chr == '\n') {
                chr = ' ';
            }
            sb.append(chr);
        }
        sb.append('\n');
    }
    
    /**
     * Writes the reaction header with a four-character year field, the comment and a counts line
     * where the agent count appears only when non-zero. Then each component follows as a $MOL
     * block with its own header and table: with 2 reactants, 1 product and 1 agent, i = 0 and 1
     * are reactants, i = 2 is product 0 and i = 3 is agent 0.
     */
    private void appendRxnV2(RxnMolecule molecule, String format) throws MolExportException {
        StringBuffer sb = stringBuffer;
        
        sb.append("$RXN\n\n  Marvin       ");
        appendDate(10000, 4);
        sb.append('\n');
        appendComment(molecule.getComment());
        
        int nreactants = molecule.getReactantCount();
        int nproducts = molecule.getProductCount();
        int nagents = molecule.getAgentCount();
        appendRight(nreactants, 3);
        appendRight(nproducts, 3);
        if (nagents > 0) {
            appendRight(nagents, 3);
        }
        sb.append("\n");
        
        int sum = nreactants + nproducts;
        int count = sum + nagents;
        for (int i = 0; i < count; i++) {
            sb.append("$MOL\n");
            Molecule mol;
            if (i < nreactants) {
                mol = molecule.getReactant(i);
            } else if (i < sum) {
                mol = molecule.getProduct(i - nreactants);
            } else {
                mol = molecule.getAgent(i - sum);
            }
            appendHeader(mol);
            appendCtab(mol, format);
        }
        // Adds LOG lines when the reaction itself is the root of an R-group structure.
        appendRlogicLines(molecule);
    }
    
    /**
     * Same header as the V2000 reaction, but the counts go on a V30 COUNTS line and each component
     * is a CTAB block inside REACTANT, PRODUCT and, only when there are agents, AGENT sections.
     * R-group definitions follow, and a single M END closes the whole file.
     */
    private void appendRxnV3(RxnMolecule molecule, double scale, RgMolecule rgroup) {
        StringBuffer sb = stringBuffer;
        
        sb.append("$RXN V3000\n\n  Marvin       ");
        appendDate(10000, 4);
        sb.append('\n');
        appendComment(molecule.getComment());
        
        int nreactants = molecule.getReactantCount();
        int nproducts = molecule.getProductCount();
        int nagents = molecule.getAgentCount();
        sb.append("M  V30 COUNTS ").append(nreactants).append(' ').append(nproducts);
        if (nagents > 0) {
            sb.append(' ').append(nagents);
        }
        sb.append("\n");
        
        sb.append("M  V30 BEGIN REACTANT\n");
        for (int i = 0; i < nreactants; i++) {
            Molecule mol = molecule.getReactant(i);
            appendCtabV3(mol, mol.getAtomCount(), mol.getBondCount(), scale);
        }
        sb.append("M  V30 END REACTANT\n");
        sb.append("M  V30 BEGIN PRODUCT\n");
        for (int i = 0; i < nproducts; i++) {
            Molecule mol = molecule.getProduct(i);
            appendCtabV3(mol, mol.getAtomCount(), mol.getBondCount(), scale);
        }
        sb.append("M  V30 END PRODUCT\n");
        if (nagents > 0) {
            sb.append("M  V30 BEGIN AGENT\n");
            for (int i = 0; i < nagents; i++) {
                Molecule mol = molecule.getAgent(i);
                appendCtabV3(mol, mol.getAtomCount(), mol.getBondCount(), scale);
            }
            sb.append("M  V30 END AGENT\n");
        }
        if (rgroup != null) {
            appendRgroupBlockV3(rgroup, scale);
        }
        appendMEnd((rgroup != null) ? rgroup : molecule);
    }
    
    /**
     * Wraps an R-group structure in the Rgfile layout: file header with timestamp, $MOL, a $HDR
     * section with the header lines, the root in $CTAB (as a V2000 reaction when the root is a
     * reaction), the $RGP blocks, and $END MOL.
     */
    private void appendRgf(RgMolecule rgroup, String format) throws MolExportException {
        StringBuffer sb = stringBuffer;
        
        sb.append("$MDL  REV  1 ");
        appendDate(100, 2);
        sb.append("\n$MOL\n$HDR\n");
        appendHeader(rgroup);
        sb.append("$END HDR\n$CTAB\n");
        String molformat;
        // sdf and cssdf are mapped to mol and csmol so the nested tables keep the compact choice;
        // any other format string is passed through and tested again in appendCtab.
        if (format.equals("sdf")) {
            molformat = "mol";
        } else if (format.equals("cssdf")) {
            molformat = "csmol";
        } else {
            molformat = format;
        }
        Molecule rg = rgroup.getRoot();
        if (rg instanceof RxnMolecule) {
            appendRxnV2((RxnMolecule)rg, molformat);
        } else {
            appendCtab(rg, molformat);
        }
        sb.append("$END CTAB\n");
        appendRgroupBlockV2(rgroup, molformat);
        sb.append("$END MOL\n");
    }

    /**
     * Protected so subclasses can change the terminator; here the argument is not used and a
     * single M END line is written.
     */
    protected void appendMEnd(Molecule molecule) {
        stringBuffer.append("M  END\n");
    }
    
    /**
     * The V2000 symbol field is three characters wide; atoms with atno 117 and a longer symbol are
     * written as "A", and longer symbols of other atoms are returned unchanged.
     */
    private static String symbolOf(MolAtom atom) {
        String symbol = atom.getSymbol();
        if (symbol.length() > 3 && atom.getAtno() == 117) {
            symbol = "A";
        }
        return symbol;
    }

    /**
     * In compact mode writes exactly len base-64 characters, low six bits first, so 70 with len 2
     * gives "61": 70 & 63 is 6, and 70 >> 6 is 1. Otherwise the superclass pads the decimal number
     * with spaces.
     */
    private void appendRight(int i, int len) {
        if (base64Mode) {
            final StringBuffer sb = stringBuffer;
            final int shift = 6;
            final char[] map = CHARS64;
            for(int j = 0; j < len; ++j) {
                sb.append(map[i & 63]);
                i >>= shift;
            }
        } else {
            appendRight(i, len, ' ');
        }
    }

    /**
     * Compact mode stores the value in units of 1/10000, offset by 2^23 so negative coordinates
     * stay positive, in four six-bit characters, low bits first. For example 0.0 gives 8388608 =
     * 2^23, written as "000W". Decimal mode seeds tmpsbuf with a five-character prefix carrying
     * the sign, lets format4digitPosV2 append the digits, and keeps the last ten characters: -1.5
     * gives "   -1.5000".
     */
    private void appendRight(double d) {
        if (base64Mode) {
            final int i = (int)(10000 * d + (1 << 23) + 0.5);
            final StringBuffer sb = stringBuffer;
            final char[] map = CHARS64;
            sb.append(map[i & 63]);
            sb.append(map[(i >> 6) & 63]);
            sb.append(map[(i >> 12) & 63]);
            sb.append(map[(i >> 18) & 63]);
        } else {
            final StringBuffer sb = tmpsbuf;
            sb.setLength(0);
            sb.append((d<0) ? "    -" : "     ");
            final String str = format4digitPosV2(Math.abs(d));
            final int len = str.length();
            stringBuffer.append(str.substring(len - 10, len));
        }
    }
    
    /**
     * The sign is placed in tmpsbuf before format4digitPosV3 appends the digits, so the returned
     * string includes it; -2.50 gives "-2.5".
     */
    private void appendCoordV3(double d) {
        if (useMaxPrecision) {
            stringBuffer.append(d);
        } else {
            tmpsbuf.setLength(0);
            if (d < 0) {
                tmpsbuf.append('-');
            }
            final String str = format4digitPosV3(Math.abs(d));
            stringBuffer.append(str);
        }
    }

    /**
     * Splits the value into integer part and a fraction rounded to four digits, carrying into the
     * integer when the fraction rounds to 10000 (1.99996 gives "2.0000"). Prefixing "0000" and
     * keeping the last four characters zero-pads the fraction, so 2.05 gives "2.0500". It appends
     * to tmpsbuf without clearing, so the caller's prefix stays in front.
     */
    private String format4digitPosV2(double pd) {
        final StringBuffer sb = tmpsbuf;
        int i = (int)pd;
        int j = (int)(10000*(pd - i) + 0.5);
        if (j == 10000) {
            sb.append(i+1);
            sb.append(".0000");
        } else {
            final String str = "0000" + j;
            final int len = str.length();
            sb.append(i);
            sb.append('.');
            sb.append(str.substring(len - 4, len));
        }
        return sb.toString();
    }

    /**
     * Like the V2000 version but without padding: whole numbers have no point, and trailing zeros
     * are cut by scanning from the end for the last non-zero digit. 2.05 gives "2.05", 3.00004
     * gives "3" and 1.99996 gives "2".
     */
    private String format4digitPosV3(double pd) {
        final StringBuffer sb = tmpsbuf;
        final int i = (int)pd;
        final int j = (int)(10000*(pd - i) + 0.5);
        if (j == 10000) {
            sb.append(i+1);
        } else if (j == 0) {
            sb.append(i);
        } else {
            final String str = "0000" + j;
            final int len = str.length();
            sb.append(i);
            sb.append('.');
            for(int k = len - 1; k >= len - 4; --k) {
                if (str.charAt(k) != '0') {
                    sb.append(str.substring(len - 4, k + 1));
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Maps radical codes for output: 1 to 2, 2 and 6 to 1, 10 to 3, and anything else to 0.
     */
    private static int convertRadical(int molRadical) {
        switch (molRadical) {
            case 1: return 2;
            case 2:
            case 6: return 1;
            case 10: return 3;
            default: return 0;
        }
    }
    
    /**
     * Buffer offset where the current V3000 physical line begins; set at each atom, bond, S-group
     * and collection line and moved by appendV3String whenever it wraps.
     */
    private int lineStartIndex;
    /**
     * versionSet and version3 hold the V option as given; convert derives version3this from them.
     */
    private boolean versionSet;
    private boolean version3;
    /**
     * Coordinate scale set by the 'b' option, or by appendCtab when that option was not given.
     */
    private double xyzScale;
    private boolean xyzScaleSet;
    
    private void appendV3field(String name, int value, StringBuffer sbat) {
        appendV3field(name, String.valueOf(value), sbat);
    }

    /**
     * Values containing a quote or a space are quoted. The field is built as " NAME=value" in sbat
     * and handed to appendV3String with the current line length, so the whole field moves to a new
     * line when it does not fit.
     */
    private void appendV3field(String name, String value, StringBuffer sbat) {
        final StringBuffer sb = stringBuffer;
        if (value.indexOf('\"') > -1 || value.indexOf(' ') > -1) {
            value = quotify(value);
        }
        final int cl = sb.length() - lineStartIndex;
        sbat.setLength(0);
        sbat.append(' ').append(name).append('=').append(value);
        appendV3String(cl, sbat);
    }
    
    /**
     * Doubles every quote and wraps the result in quotes, so a "b" becomes "a ""b""". The search
     * resumes two past the insertion point to step over the pair just created.
     */
    private String quotify(String s) {
        final StringBuffer sb = new StringBuffer(s);
        int j = indexOf(sb, '"', 0);
        while (j != -1) {// replace '"' with '""'
            sb.insert(j, '"');
            j = indexOf(sb, '"', j + 2);
        }
        sb.insert(0, '"');
        sb.append('"');
        s = sb.toString();
        return s;
    }
    
    /**
     * Linear scan for a character in a StringBuffer from start; returns -1 when absent.
     */
    private int indexOf(StringBuffer sb, char search, int start) {
        for(int i = start; i < sb.length(); i++) {
            if(sb.charAt(i) == search) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Writes " NAME=(n" and then each value as its own piece, with ")" after the last one, so
     * wrapping falls only between items. [3, 7] gives " ATOMS=(2 3 7)"; an empty array closes at
     * once as "NAME=(0)".
     */
    private void appendV3list(String name, int[] ia, StringBuffer sbat) {
        final StringBuffer sb = stringBuffer;
        int cl = sb.length() - lineStartIndex;
        appendV3listHead(name, sbat);
        sbat.append(ia.length);
        if (ia.length == 0) {
            sbat.append(')');
        }
        appendV3String(cl, sbat);
        for (int j = 0; j < ia.length; j++) {
            cl = sb.length() - lineStartIndex;
            sbat.setLength(0);
            sbat.append(' ').append(ia[j]);
            if (j == ia.length - 1) {
                sbat.append(')');
            }
            appendV3String(cl, sbat);
        }
    }
    
    /**
     * Same layout as the int version, with each value in Double.toString form.
     */
    private void appendV3list(String name, double[] da, StringBuffer sbat) {
        final StringBuffer sb = stringBuffer;
        int cl = sb.length() - lineStartIndex;
        appendV3listHead(name, sbat);
        sbat.append(da.length);
        if (da.length == 0) {
            sbat.append(')');
        }
        appendV3String(cl, sbat);
        for (int j = 0; j < da.length; j++) {
            cl = sb.length() - lineStartIndex;
            sbat.setLength(0);
            sbat.append(' ').append(da[j]);
            if (j == da.length - 1) {
                sbat.append(')');
            }
            appendV3String(cl, sbat);
        }
    }
    
    /**
     * Resets sbat to the opening of a list field.
     */
    private void appendV3listHead(String token, StringBuffer sbat) {
        sbat.setLength(0);
        sbat.append(' ').append(token).append("=(");
    }
    
    /**
     * If the piece would push the line past 77 characters, the line ends with " -" and a new "M
     * V30" line begins. A piece longer than 73 characters is cut: 73 characters and "-" are
     * written, and the rest continues after "M  V30 ". The 73rd character position is reused as
     * that space, so a 100-character piece ends up as 73 characters then the remaining 27.
     */
    private void appendV3String(int cl, StringBuffer sbat) {
        final StringBuffer sb = stringBuffer;
        if (cl + sbat.length() > 77) {
            sb.append(" -\n");
            lineStartIndex = sb.length();
            sb.append("M  V30");
        }
        while (sbat.length() > 73) {
            char[] chars = new char[73];
            sbat.getChars(0, 73, chars, 0);
            sb.append(chars);
            sb.append("-\n");
            lineStartIndex = sb.length();
            sb.append("M  V30");
            int j = sbat.length() - 72;
            for (int k = 0; k < j; k++) {
                sbat.setCharAt(k, sbat.charAt(k + 72));
            }
            sbat.setCharAt(0, ' ');
            sbat.setLength(j);
        }
        sb.append(sbat.toString());
    }
    
    /**
     * An atom counts as query-only when it has any SMARTS property besides "v", any query string,
     * or a valence property above 14.
     */
    private static boolean hasSMARTSOnlyProps(MolAtom atom) {
        boolean ret = atom.hasSMARTSPropsExcluding("v");
        if (ret ) {
            return ret;
        }
        String q = atom.getQuerystr();
        if (q != null) {
            return true;
        }
        return atom.getValenceProp() > 14;
    }

    /**
     * Takes the bounding box of the S-group atoms' X and Y, unscaled, and widens it by a fixed
     * offset on every side. Row 1 is the left bracket from bottom to top and row 0 the right
     * bracket from top to bottom, with zero Z. Only the first six of the nine slots per row are
     * set; the rest stay 0.
     */
    private double[][] getBracketCoords(Sgroup sg) {
        MolAtom[] atoms = sg.getAtomArray();
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        double bottom = Double.MAX_VALUE;
        double top = -Double.MAX_VALUE;

        for (int j = 0; j < atoms.length; j++) {
            double x = atoms[j].getX();
            if (x > right) {
                right = x;
            }
            if (x < left) {
                left = x;
            }
            double y = atoms[j].getY();
            if (y > top) {
                top = y;
            }
            if (y < bottom) {
                bottom = y;
            }
        }
        // With atoms spanning x 0..2 and y 0..1, the left bracket runs from (-0.784, -0.784) to
        // (-0.784, 1.784) and the right one from (2.784, 1.784) to (2.784, -0.784).
        final double bracketOffset = 0.7840000000000001;
        double mat[][] = new double[2][9];
        mat[1][0] = left - bracketOffset;
        mat[1][1] = bottom - bracketOffset;
        mat[1][2] = 0;
        mat[1][3] = left - bracketOffset;
        mat[1][4] = top + bracketOffset;
        mat[1][5] = 0;
        mat[0][0] = right + bracketOffset;
        mat[0][1] = top + bracketOffset;
        mat[0][2] = 0;
        mat[0][3] = right + bracketOffset;
        mat[0][4] = bottom - bracketOffset;
        mat[0][5] = 0;
        return mat;
    }

    /**
     * Both are set by the V3ea or V3ec option and reset in open; absStereo is passed to the
     * enhanced stereo conversion.
     */
    private boolean convertToEnhStereo = false;
    private boolean absStereo = false;

    /**
     * By operator precedence, the result is true when the atom is a link node with a first outer
     * atom, or whenever its second outer atom is set, whatever isLinkNode returns; both V2000
     * passes and the V3000 writer use this same test.
     */
    private static boolean isLinkNode(MolAtom atom, Molecule molecule) {
        atom.getBondCount();
        return (atom.isLinkNode() && atom.getLinkNodeOuterAtom(0) != -1)
                || (atom.getLinkNodeOuterAtom(1) != -1);
    }

}
