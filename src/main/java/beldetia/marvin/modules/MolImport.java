/*
 * Reads MDL-style chemical records (V2000 and V3000 molfiles, SDfiles and RDfiles) from a
 * MolInputStream into Molecule objects, one record per readMol call. initMolImport must run first:
 * it stores the stream and parses the options. readMol then picks a reader from the first line of
 * each record, and some of those readers are in MolImportX, which receives this object. Low-level
 * parsing shares a cursor made of currentLine and currentColumn, advanced by readLine, atoiV2,
 * atofV2 and readString, plus an isCompressed mode that changes how numbers are decoded. After a
 * record is read, readMol settles the dimension and coordinate scale, contracts and re-expands
 * S-groups according to the options, and turns implicit-hydrogen data S-groups into atom counts.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps parse state between calls, so one instance serves one stream at a time; readMol and
 * skipToNext both consume lines from the stream set by initMolImport.
 */
public class MolImport implements MolImportIface, StereoConstants {

    /**
     * Maps the three-letter type after "M  STY" to the integer passed to createSgroup; a code not
     * listed here makes the properties parser throw.
     */
    static final Hashtable SGROUP_TYPES = new Hashtable();
    /**
     * Subtype codes read after "M  SST"; the value goes to setSubType, and a code not listed here
     * raises an IOException.
     */
    private static final Hashtable SGROUP_SUBTYPES = new Hashtable();
    /* flags for the FORMATS index */
    static final int FMT_COMPRESSED = 1;
    static final int FMT_SDF = 2;
    static final int FMT_V3 = 4;
    static final String NOSCALEOPT = "b1.54";
    /**
     * Format names indexed by an OR of the FMT_ flags and filled in the static block; for example
     * index 5 (compressed plus V3) is "csmol:V3" and index 2 is "sdf".
     */
    static final String[] FORMATS = new String[8];

    /**
     * Line being parsed; atoiV2, atofV2 and readString take fixed-width fields from it starting at
     * currentColumn and move that column forward.
     */
    String currentLine;
    /**
     * Zero-based read position in currentLine, reset to 0 by readLine and set directly by parsers
     * that jump to a known column.
     */
    int currentColumn;

    /**
     * Set for each atom or bond line from its length; while true, atoiV2 decodes base-64 digits
     * and atofV2 reads packed four-character coordinates instead of decimal text.
     */
    private boolean isCompressed;
    /**
     * Multiplier applied to coordinates of V2 structures, taken from the "b" option or computed
     * from bond length in rescaleIfRequired.
     */
    private double xyzScale;
    /**
     * True only once a "b" option has parsed to a number; rescaleIfRequired then uses xyzScale as
     * given instead of measuring bonds.
     */
    private boolean xyzScaleSet;

    MolInputStream molInputStream;
    /**
     * S-groups of the current properties block indexed by molfile number minus one; slots not
     * declared by "M  STY" stay null, and the array can be longer than sgroupCount.
     */
    private Sgroup[] sgroups = null;
    /**
     * One more than the highest S-group index declared so far.
     */
    private int sgroupCount;
    /**
     * Set by readCtab from readPropertiesBlockV2; rescaleIfRequired does nothing when it is 3.
     */
    int molfileVersion; /* 2 or 3 */

    /**
     * Set by the "Xsg" option; readMol then passes zero flags to both contract and expand.
     */
    private boolean expandAllSgroups = false;
    /**
     * Set by "Usg"; readMol then also ungroups every S-group after the contract and expand passes.
     */
    private boolean ungroupAllSgroups = false;
    /**
     * Filled by "M  SDS EXP" lines; readMol neither contracts nor expands the S-groups found here.
     */
    Hashtable expandedSgroups = null; // key is S-group, value is Boolean.TRUE
    /**
     * Whether the last data line came from "M  SED", which closes it; the next SCD or SED line
     * then starts a new data line instead of appending.
     */
    private boolean isLastSED = false;

    static {
        SGROUP_TYPES.put("SUP", new Integer(0));
        SGROUP_TYPES.put("MUL", new Integer(1));
        SGROUP_TYPES.put("SRU", new Integer(2));
        SGROUP_TYPES.put("MON", new Integer(3));
        SGROUP_TYPES.put("MER", new Integer(4));
        SGROUP_TYPES.put("COP", new Integer(5));
        SGROUP_TYPES.put("CRO", new Integer(6));
        SGROUP_TYPES.put("MOD", new Integer(7));
        SGROUP_TYPES.put("MIX", new Integer(8));
        SGROUP_TYPES.put("FOR", new Integer(9));
        SGROUP_TYPES.put("DAT", new Integer(10));
        SGROUP_TYPES.put("ANY", new Integer(11));
        SGROUP_TYPES.put("GEN", new Integer(12));

        SGROUP_SUBTYPES.put("ALT", new Integer(1));
        SGROUP_SUBTYPES.put("RAN", new Integer(2));
        SGROUP_SUBTYPES.put("BLO", new Integer(3));

        // Builds each name from its index bits: bit 1 prefixes "cs", bit 2 picks "sdf" over "mol",
        // bit 4 appends ":V3"; index 7 thus becomes "cssdf:V3".
        for (int i = 0; i < FORMATS.length; i++) {
            StringBuffer buf = new StringBuffer((i & FMT_COMPRESSED) != 0 ? "cs" : "");
            buf.append((i & FMT_SDF) != 0 ? "sdf" : "mol");
            if ((i & FMT_V3) != 0) {
                buf.append(":V3");
            }
            FORMATS[i] = buf.toString();
        }
    }

    // ---------------------------------
    // Initialization
    // ---------------------------------

    public void initMolImport(MolInputStream stream, String options) throws IOException {
        // Options are parsed before any line is read, so an unknown option fails without consuming
        // input.
        initMolImport0(stream, options);
        // The first line is only inspected: an RDfile header is consumed together with its $DATM
        // line, and any other line is returned to the stream so readMol starts with it.
        String line = stream.readLine();
        if (line != null) {
            if (line.startsWith("$RDFILE ")) {
                String verstr = line.substring(8);
                // The text after "$RDFILE " must start with "1"; "$RDFILE 1" passes and "$RDFILE
                // 2" throws.
                if (!verstr.startsWith("1")) {
                    throw new IOException("Only version 1 RDfiles can be imported");
                }
                // skip metadata directive $DATM
                line = stream.readLine();
                if (line == null) {
                    throw new IOException("Missing \"$DATM\" line in RDfile");
                }
                if (!line.startsWith("$DATM")) {
                    throw new IOException("Bad RDfile line, \"$DATM\" expected");
                }
            } else {
                stream.putBackLine(); 
            }
        }
    }

    /**
     * Scans the options one character at a time: "X" or "U" must be followed by "sg", "b" is
     * followed by a number, and every other character is passed over.
     */
    void initMolImport0(MolInputStream stream, String options) throws IOException {
        molInputStream = stream;

        // These three are reset on every call, while xyzScale and xyzScaleSet change only when a
        // "b" option parses.
        expandAllSgroups = false;
        ungroupAllSgroups = false;
        expandedSgroups = null;
        if (options != null) {
            int nchr = options.length();
            for (int i = 0; i < nchr; i++) {
                char c = options.charAt(i);
                if (c == 'X' || c == 'U') {
                    // Needs two more characters; "Xs" at the end of the string or "Xab" both
                    // throw, with the rest of the string in the message.
                    if (i + 2 < nchr && options.substring(i + 1, i + 3).equals("sg")) {
                        if (c == 'X') {
                            expandAllSgroups = true;
                        } else {
                            ungroupAllSgroups = true;
                        }
                        // Steps over "sg" so the loop resumes after it.
                        i += 2;
                    } else {
                        throw new IOException("Unknown import option(s) " + options.substring(i));
                    }
                } else if (c == 'b') {
                    // Collects the digits and dots after "b"; the inner loop stops at the first
                    // other character or at the end of the string, leaving i there.
                    int i0 = i + 1;
                    do {
                        i++;
                        if (i >= nchr) {
                            break;
                        }
                        c = options.charAt(i);
                        if (c < '0' || c > '9') {
                            if (c != '.') {
                                break;
                            }
                        }
                    } while (true);
                    String sval = options.substring(i0, i);
                    try {
                        // Example: "b0.77" gives d = 0.77 and a scale of 1.54 / 0.77 = 2.0; "b0"
                        // gives a scale of 1.0; "b" alone yields an empty string, which
                        // Double.valueOf rejects, so nothing is set.
                        double d = Double.valueOf(sval);
                        xyzScale = d == 0.0 ? 1.0 : 1.54 / d;
                        xyzScaleSet = true;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    }

    // ---------------------------------
    // Extracting molecules
    // ---------------------------------

    public boolean readMol(Molecule mol) throws IOException {
        boolean reaction = false, ret = false;
        MolInputStream stream = molInputStream;

        // Position before the record's first line; it becomes the start position, and
        // setEndPosition later stores the position after the record.
        long pos = stream.getFilePointer();
        String line = stream.readLine();
        // At end of stream the result is false and mol is left untouched.
        if (line == null) {
            return false;
        }
        mol.setStartPosition(pos);

        // RDfile record with a structure: the next line is peeked and returned, a reader is chosen
        // from it, and the $DTYPE/$DATUM properties that follow are read afterwards.
        if (line.startsWith("$MFMT") || line.startsWith("$RFMT")) {
            stream.getFilePointer();
            line = stream.readLine();
            stream.putBackLine();
            if (line.startsWith("$RXN")) {
                ret = (line.startsWith("$RXN V3000") ? readRxnV3(mol) : readRxnV2(mol)) != -1;
            } else if (line.startsWith("$MDL ")) {
                ret = readRgfV2(mol, false);
            } else {
                ret = readMol0(mol, false);
            }
            tryReadingRDFProps(mol, ret);
            String fmt2 = mol.getInputFormat();
            // The format becomes "csrdf" when the embedded structure was compressed, otherwise
            // "rdf".
            mol.setInputFormat(fmt2 != null && fmt2.startsWith("cs") ? "csrdf" : "rdf");
        } else if (line.startsWith("$MIREG") || line.startsWith("$MEREG") ||
                   line.startsWith("$RIREG") || line.startsWith("$REREG")) {
            // Record with only a registration number: the next line is loaded into currentLine so
            // that tryReadingRDFProps starts from it.
            readLine();
            mol.clearForImport("rdf");
            // Joins two letters of the tag with the number text, so "$MIREG 12345" stores
            // "MI12345".
            mol.setProperty("$REGNO", line.substring(1, 3) + line.substring(6).trim());
            ret = tryReadingRDFProps(mol, true);
            String fmt2 = mol.getInputFormat();
            mol.setInputFormat(fmt2 != null && fmt2.startsWith("cs") ? "csrdf" : "rdf");
        } else if (line.startsWith("$RXN")) {
            stream.putBackLine();
            ret = (line.startsWith("$RXN V3000") ? readRxnV3(mol) : readRxnV2(mol)) != -1;
            // Only this branch sets reaction, so reCalcRxn and setReactionArrow run for reactions
            // read outside an RDfile.
            reaction = true; // fix reaction arrow for MDL molfiles only
        } else if (line.startsWith("$MDL ")) {
            stream.putBackLine();
            ret = readRgfV2(mol, true);
        } else if (line.startsWith(">  <")) {
            mol.clear();
            mol.setInputFormat("sdf");
            currentLine = line;
            ret = tryReadingSDFProps(mol, FMT_SDF);
        } else {
            // Any other line is taken as the name line of a plain molfile, so it is returned for
            // readHeader.
            stream.putBackLine();
            ret = readMol0(mol, true);
        }

        if (ret) {
            // The dimension is derived first so rescaleIfRequired can use it; if rescaling found
            // zero-length bonds, coordinates were zeroed and the dimension is derived again.
            initDim(mol);
            if (!rescaleIfRequired(mol)) {
                initDim(mol);
            }
            if (mol.getSgroupCount() != 0) {
                // Without "Xsg" or "Usg", contraction uses flag 4 and expansion 4 | 2 = 6; with
                // either option both passes use 0.
                int contract_flags = 0;
                if (!expandAllSgroups && !ungroupAllSgroups) {
                    contract_flags |= 4;
                }
                Sgroup[] sgroups = mol.getSortedSgroups();
                // Contraction walks the sorted list backwards and expansion walks it forwards, so
                // the two passes visit S-groups in opposite order.
                for (int i = sgroups.length - 1; i >= 0; i--) {
                    Sgroup sgroup = sgroups[i];
                    if (sgroup instanceof Expandable) {
                        Expandable exp = (Expandable)sgroup;
                        // do not contract S-groups to be expanded
                        if (expandedSgroups == null || expandedSgroups.get(exp) == null) {
                            exp.contract(contract_flags);
                        }
                    }
                }

                int expand_flags = 0;
                if (!expandAllSgroups && !ungroupAllSgroups) {
                    expand_flags = contract_flags | 2;
                }
                for (int i = 0; i < sgroups.length; i++) {
                    Sgroup sgroup = sgroups[i];
                    if (sgroup instanceof Expandable) {
                        Expandable exp = (Expandable)sgroup;
                        // skip S-groups marked as expanded
                        if (expandedSgroups == null || expandedSgroups.get(exp) == null) {
                            exp.expand(expand_flags);
                        }
                    }
                }
                // Ungrouping happens only after both passes, on the expanded structure.
                if (ungroupAllSgroups) {
                    mol.ungroupSgroups();
                }
            }
            mol.setEndPosition(stream.getFilePointer());
            if (reaction) {
                reCalcRxn(mol);
                setReactionArrow(mol);
            }
            if (mol.isEmpty() && mol.getProperty("$REGNO") != null) { // Beilstein registration number
                fixBeilsteinRDF(mol);
            }
            // Runs for every successful read, including reactions and R-group structures, which
            // the method walks into.
            convertSpecialDataToIH(mol);
        }
        return ret;
    }

    /**
     * In Marvin the implicit Hs are treated a special way: data Sgroups
     * with field names "MRV_IMPLICIT_H"
     *
     * This method converts IMPL_H data Sgroups to implicit Hcount of atoms.
     */
    private void convertSpecialDataToIH(Molecule mol) {
        // For container types only their parts are processed: the R-group root and every member,
        // or each reactant, agent and product.
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            convertSpecialDataToIH(rgmol.getRoot());
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    convertSpecialDataToIH(rgmol.getRgroupMember(i, j));
                }
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol; 
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                convertSpecialDataToIH(rxn.getReactant(i));                
            }            
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                convertSpecialDataToIH(rxn.getAgent(i));                
            }            
            for (int i = 0; i < rxn.getProductCount(); i++) {
                convertSpecialDataToIH(rxn.getProduct(i));                
            }            
        } else {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup) {
                    DataSgroup dsgroup = (DataSgroup) sgroup;
                    String data = dsgroup.getData();
                    // Only a data S-group whose field name is MRV_IMPLICIT_H and whose data is
                    // "IMPL_H" (any case) followed by at least one more character is converted;
                    // all others stay as they are.
                    if (
                        !"MRV_IMPLICIT_H".equalsIgnoreCase(dsgroup.getFieldName()) ||
                        data == null ||
                        data.length() <=  6 ||
                        !"IMPL_H".equalsIgnoreCase(data.substring(0, 6))
                        ) {
                        continue;
                    }
                    String text = dsgroup.getData().substring(6);
                    int implicitH;
                    try {
                        // A count that is not an integer, such as "IMPL_Hx", leaves the S-group in
                        // place.
                        implicitH = Integer.parseInt(text);
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    // the stored count includes explicit Hs, which are subtracted
                    for (int j = 0; j < dsgroup.getAtomCount(); j++) {
                        MolAtom atom = dsgroup.getAtom(j);
                        // Example: data "IMPL_H3" on an atom with one explicit H sets its implicit
                        // count to 2.
                        int impl_h = implicitH - atom.getExplicitHcount();
                        atom.setImplicitHcount(impl_h);
                    }
                    // Once its value is applied the S-group is ungrouped, and i is decremented so
                    // the same index is checked again on the next pass.
                    mol.ungroupSgroup(i);
                    i--;
                }
            }
        }
    }

    /**
     * Chooses the container from the stream's format name: R-group, RDfile and V3 formats get an
     * RgMolecule, "rxn" and "csrxn" a RxnMolecule, and all others a plain Molecule.
     */
    public Molecule createMol() {
        String format = molInputStream.getFormat();
        if (format.equals("rgf") || format.equals("csrgf") ||
            format.equals("rdf") || format.equals("csrdf") ||
            format.equals("mol:V3") || format.equals("rxn:V3")) {
            return new RgMolecule();
        }
        if (!format.equals("rxn") && !format.equals("csrxn")) {
            return new Molecule();
        }
        return new RxnMolecule();
    }

    /**
     * Skips one record without building it, reading up to "M  END", then past a V3 "$END
     * CTAB"/"$END MOL" and any SDF property block; false comes when the stream ends before "M
     * END" or inside a property block, or on an IOException.
     */
    public boolean skipToNext() {
        MolInputStream stream = molInputStream;
        String line;
        try {
            while (true) {
                // skip Molfile
                line = stream.readLine();
                if (line == null) {
                    return false;
                }
                if (line.equals("M  END")) {
                    break;
                }
                // "$$$$" before "M  END" ends the record early.
                if (line.equals("$$$$")) {
                    return true; // end of SDfile
                }
            }
            line = stream.readLine();
            if (line == null) {
                return true; // end of Molfile
            }
            if (line.equals("$END CTAB")) {
                line = stream.readLine();
                if (line == null) {
                    return true;
                }
                if (!line.startsWith(">")) {
                    if (line.equals("$END MOL")) { // V3 Molfile ends here...
                        return true;
                    }
                    // A line that is neither a property header nor "$END MOL" belongs to the next
                    // record and is returned to the stream.
                    stream.putBackLine();
                    return true;
                }
                return skipToNextInSDF();
            }
            if (line.startsWith(">")) {
                return skipToNextInSDF();
            }
            // A following line other than "$$$$" starts the next record and is returned; "$$$$"
            // itself is consumed.
            if (!line.equals("$$$$")) {
                stream.putBackLine();
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    protected int getMolfileVersion() {
        return molfileVersion;
    }

    /**
     * Reads up to and including "$$$$"; false if the stream ends first.
     */
    private boolean skipToNextInSDF() throws IOException { // skip property block
        MolInputStream stream = molInputStream;
        while (true) {
            String line = stream.readLine();
            if (line == null) {
                return false;
            } else if (line.equals("$$$$")) {
                return true;
            }
        }
    }

    /**
     * Reads header and connection table; for V3 it also reads the R-group blocks and the closing
     * line, for SDF input the property block, and it then runs a valence check.
     */
    private boolean readMol0(Molecule mol, boolean isSDF) throws IOException {
        Object[] header = readHeader();
        if (header == null) {
            return false;
        }
        try {
            int fmt = readCtab(mol, header, null, null, null);
            // readCtab gives -1 when the counts line is missing.
            if (fmt < 0) {
                return false;
            }

            if ((fmt & FMT_V3) != 0) {
                // Each "BEGIN RGROUP " block is read into mol as an RgMolecule, and the loop
                // repeats while the current line starts another one.
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupBlockV3((RgMolecule)mol);
                }
                checkEnd();
            }
            // The format is recorded before the SDF step, which may then replace it with the SDF
            // variant.
            mol.setInputFormat(FORMATS[fmt]);
            if (isSDF) {
                tryReadingSDFProps(mol, fmt);
            }
        } catch (NumberFormatException nfe) {
            // A number parse error anywhere in the connection table becomes this single
            // IOException.
            throw new IOException("Neither in MDL mol nor in SDfile format.");           
        }
        mol.valenceCheck();
        return true;
    }

    // ---------------------------------
    // Helper functions
    // ---------------------------------

        // only for MDL molfile or reaction
    private void setReactionArrow(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            rxn.setReactionArrow();
        }
    }

    /**
     * Returns {name line, Integer dimension, comment line}, or null when any of the three lines is
     * missing.
     */
    Object[] readHeader() throws IOException {
        Object[] header = new Object[3];
        int dim = -1;
        for (int i = 0; i < 3; i++) {
            String line = molInputStream.readLine();
            if (line == null) {
                return null;
            }
            if (i == 0 || i == 2) {
                header[i] = line;
            } else if (i == 1 && line.length() >= 22 && line.charAt(21) == 'D') {
                dim = line.charAt(20) - '0';
                if (dim > 3) {
                    dim = -1;
                }
            }
        }
        // readCtab turns -1 into dimension 0.
        header[1] = new Integer(dim);
        return header;
    }

    /**
     * Reads $DTYPE/$DATUM pairs starting at currentLine; the loop ends at end of stream or at a
     * line not starting "$DTYPE ", which is returned to the stream.
     */
    private boolean tryReadingRDFProps(Molecule mol, boolean ret) throws IOException {
        MolInputStream stream = molInputStream;
        String line = currentLine;
        Vector ver = null;

        while (line != null) {
            if (!line.startsWith("$DTYPE ")) {
                stream.putBackLine();
                line = null;
                break;
            }
            // The field name is the text after "$DTYPE ", trimmed.
            String dtype = line.substring(7).trim();


            String datum = readLine();
            currentColumn = 0;
            if (datum == null || !datum.startsWith("$DATUM ")) {
                throw new IOException("Bad RDfile, $DATUM line expected");
            }
            datum = datum.substring(7).trim();

            // A datum that is just "$MFMT" or "$RFMT", or one of these followed by a registration
            // tag, announces a structure on the next lines, which is stored as a property object
            // instead of text.
            if (datum.equals("$MFMT") || datum.equals("$RFMT") ||
                datum.startsWith("$MFMT $MIREG ") ||
                datum.startsWith("$RFMT $RIREG ")) {
                Molecule pmol;
                line = stream.readLine();
                if (line == null) {
                    throw new IOException("Bad RDfile, molfile missing");
                }
                stream.putBackLine();

                boolean pret;
                if (line.startsWith("$RXN")) {
                    if (line.startsWith("$RXN V3000")) {
                        Molecule buf = new RgMolecule();
                        pret = readRxnV3(buf) != -1;
                        // V3 reactions and R-group files are read into an RgMolecule buffer, and
                        // the simplified form is stored.
                        pmol = buf.getSimplifiedMolecule();
                    } else {
                        pmol = new RxnMolecule();
                        pret = readRxnV2(pmol) != -1;
                    }
                } else if (line.startsWith("$MDL ")) {
                    Molecule buf = new RgMolecule();
                    pret = readRgfV2(buf, false);
                    pmol = buf.getSimplifiedMolecule();
                } else {
                    pmol = new Molecule();
                    pret = readMol0(pmol, false);
                }
                if (pret) {
                    // Embedded structures are rescaled here; readMol's rescaling reaches only the
                    // outer molecule.
                    rescaleIfRequired(pmol);
                    mol.setPropertyObject(dtype, pmol);
                }
                line = currentLine; /* may be "$DTYPE " or null */
            } else {
                // Text values are the datum text plus continuation lines joined with '\n',
                // stopping at the next $DTYPE or record start line, which stays in line for the
                // next pass of the outer loop.
                StringBuffer buf = new StringBuffer(datum);
                for (line = readLine(); line != null; line = readLine()) {
                    if (line.startsWith("$DTYPE ") ||
                        line.startsWith("$MFMT") || line.startsWith("$RFMT") ||
                        line.startsWith("$MIREG") ||
                        line.startsWith("$MEREG") ||
                        line.startsWith("$RIREG") ||
                        line.startsWith("$REREG")) {
                        break;
                    }
                    // Line terminators left on a line are removed; for example "abc\r\n" becomes
                    // "abc".
                    if (line.endsWith("\r\n") || line.endsWith("\n\r")) {
                        line = line.substring(0, line.length() - 2);
                    } else if (line.endsWith("\r") || line.endsWith("\n")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    buf.append('\n');
                    buf.append(line);
                }

                String value = buf.toString();
                // When the record's structure failed to read, values are buffered and set only
                // after the loop.
                if (ret) {
                    mol.setProperty(dtype, value);
                } else {
                    if (ver == null) {
                        ver = new Vector();
                    }
                    ver.addElement(dtype);
                    ver.addElement(value);
                }
            }
        }
        
        // ver holds tag and value alternately, so it is read two entries at a time.
        if (ver != null) {
            for (int i = 0; i < ver.size(); i += 2) {
                mol.setProperty((String)ver.elementAt(i), (String)ver.elementAt(i + 1));
            }
        }
        return ret;
    }

    /**
     * Reads lines up to and including one starting "M  END"; reaching end of stream first throws.
     */
    private void skipMolfile() throws IOException {
        String line;
        do {
            line = readLine();
        } while (line != null && !line.startsWith("M  END"));
        if (line == null) {
            throw new IOException("Premature end of molfile");
        }
    }

    /**
     * Parses an SDF data block beginning at currentLine; returns true when a block or a bare
     * "$$$$" was found, and in that case records the format with FMT_SDF added.
     */
    boolean tryReadingSDFProps(Molecule mol, int fmt) throws IOException {
        boolean found = false;
        MolInputStream stream = molInputStream;
        String line = currentLine;
        if (line == null) return found;

        // An empty line means no property block follows; it is returned to the stream.
        if (line.length() == 0) {
            stream.putBackLine(); // no property block
        } else if (isSDFHeader(line)) {
            String tag = null;
            StringBuffer buf = new StringBuffer();
            int lineCount = 0;
            // Header lines open a new field and store the previous one; other lines are value
            // lines joined with '\n'; the loop also consumes the closing "$$$$".
            while (line != null && !line.startsWith("$$$$")) {
                if (isSDFHeader(line)) {
                    if (tag != null) {
                        int len = buf.length();
                        if (len > 0 && buf.charAt(len - 1) == '\n') {
                            buf.setLength(len - 1);
                        }
                        mol.setProperty(tag, buf.toString());
                        tag = null;
                    }
                    lineCount = 0;
                    buf.setLength(0);
                    // The tag is the text between the first '<' and the next '>', so "> <MW>"
                    // gives "MW".
                    if (line.indexOf('<') != -1) {
                        int s = line.indexOf('<') + 1;
                        if (s > 0) {
                            int e = line.indexOf('>', s);
                            if (e > s) {
                                tag = line.substring(s, e);
                            }
                        }
                    } else {
                        // A header without angle brackets takes the word that starts at "DT", so
                        // "> DT12 x" gives "DT12"; "DT" must not be at position 0.
                        int p = line.indexOf("DT");
                        if (p > 0) {
                            int e = line.indexOf(' ', p);
                            if (e < 0) {
                                e = line.length();
                            }
                            if (e > p) {
                                tag = line.substring(p, e);
                            }
                        }
                    }
                } else {
                    if (lineCount > 0) {
                        buf.append('\n');
                    }
                    buf.append(line);
                    lineCount++;
                }
                line = stream.readLine();
            }
            if (tag != null) {
                int len = buf.length();
                if (len > 0 && buf.charAt(len - 1) == '\n') {
                    buf.setLength(len - 1);
                }
            }
            mol.setProperty(tag, buf.toString());
            found = true;
        } else if (line.startsWith("$$$$")) {
            found = true;
        } else {
            // Any other line is returned to the stream, and no properties are set.
            stream.putBackLine();
        }
        if (found) {
            fmt |= FMT_SDF;
        }
        mol.setInputFormat(FORMATS[fmt]);
        return found;
    }

    /**
     * Reads the V2000 counts line and the atom, bond, atom-list and properties blocks into mol,
     * handing over to the V3000 reader when the properties block opens a V3 connection table;
     * returns the FORMATS index bits, or -1 when the counts line is missing.
     */
    int readCtab(Molecule mol, Object[] header, Object[] rlogic, Vector ctns, Vector rlstrs) throws IOException, NumberFormatException {
        String name = (String)header[0];
        int dim = ((Integer)header[1]).intValue();
        String comment = (String)header[2];

        int fmt = 0;
        if (readLine() == null) {
            return -1;
        }
        // Counts line: atoms in columns 1-3, bonds in 4-6 and atom lists in 7-9; the chiral flag
        // is read from columns 13-15.
        int natoms = atoiV2(3);
        int nbonds = atoiV2(3);
        int nlists = atoiV2(3);
        currentColumn = 12;
        int abs = atoiV2(3);

        // clearForImport runs before any atom is placed, because atoms are then reused by index
        // through reuseAtom; endReuse with the atom count follows only on the V2 path.
        mol.clearForImport(FORMATS[0]);
        mol.setName(name);
        mol.setComment(comment);
        mol.setAbsStereo(abs != 0);
        // A dimension of -1 from readHeader becomes 0 here, and the atom reader may raise it.
        mol.setDim(dim >= 0 ? dim : 0);

        if (natoms > 0) {
            // bettein marks atoms whose line has '1' in column 48; the bond reader checks it for
            // double bonds.
            boolean[] bettein = new boolean[natoms];
            fmt |= readAtomBlockV2(mol, bettein);
            fmt |= readBondBlockV2(mol, bettein, nbonds);
        } else if (nbonds != 0) {
            throw new IOException("Molfile contains bonds but no atoms");
        }
        // read atom list block
        readAtomListBlockV2(mol, nlists);
        // read properties block
        molfileVersion = readPropertiesBlockV2(mol, rlogic, ctns, rlstrs);
        // A V3 connection table found after the counts line is parsed by readCtab2V3, and the
        // format gets the V3 bit.
        if (molfileVersion == 3) {
            fmt |= FMT_V3;
            readCtab2V3(mol);
        } else {
            mol.endReuse(natoms);
        }
        mol.setInputFormat(FORMATS[fmt]);
        return fmt;
    }

    /**
     * Only MultipleSgroup instances are changed; other types stay as read.
     */
    void correctSgroup(Sgroup sgroup) {
        if (sgroup instanceof MultipleSgroup) {
            correctMUL((MultipleSgroup)sgroup);
        }
    }

    /**
     * A null current line is accepted; otherwise the structure must end with "M  END" or "$MOL",
     * and that line is consumed.
     */
    void checkEnd() throws IOException {
        String line = currentLine;
        if (line == null) {
            return;
        }
        if (!line.startsWith("M  END") && !line.startsWith("$MOL")) {
            throw new IOException("Molfile does not end with M  END");
        }
        readLine();
    }

    /**
     * Each atom line is either compressed (exactly 10 or 14 characters: packed x, y, optional z
     * and a 2-digit atomic number) or standard, with at least 32 characters; returns
     * FMT_COMPRESSED if any compressed line was seen.
     */
    private int readAtomBlockV2(Molecule mol, boolean[] bettein) throws IOException, NumberFormatException {
        int fmt = 0;
        int natoms = bettein.length;
        boolean onPlane = true;
        for (int i = 0; i < natoms; i++) {
            readLine();
            int length = currentLine.length();
            if (length == 10 || length == 14) {
                isCompressed = true;
            } else {
                isCompressed = false;
                if (length < 32) {
                    throw new IOException("Line too short in atom block.");
                }
            }
            double x = atofV2();
            double y = atofV2();
            double z = (length == 14 || !isCompressed) ? atofV2() : 0;
            // An atom counts as flat only at the origin, within ±0.00005 in x and y; any z outside
            // that range makes the molecule 3D.
            boolean flat = x > -0.00005 && x < 0.00005 && y > -0.00005 && y < 0.00005;
            if (z < -0.00005 || z > 0.00005) {
                flat = false;
                mol.setDim(3);
            }
            onPlane &= flat;

            MolAtom atom;
            int chrg = 0;
            if (isCompressed) {
                // Compressed atoms carry only the atomic number, taken from its low 7 bits.
                atom = mol.reuseAtom(atoiV2(2) & 127, i);
                atom.setXYZ(x, y, z);
                fmt |= FMT_COMPRESSED;
            } else {
                // The symbol is columns 32-34, shorter if the line ends earlier.
                String sym = currentLine.substring(31, length < 34 ? length : 34);
                int atno = decodeSymbol(sym);
                // A symbol that cannot be decoded gives atomic number 117 and is kept as the alias
                // text.
                if (atno == 0) {
                    atno = 117;
                }
                atom = mol.reuseAtom(atno, i);
                if (atno == 117) {
                    atom.setAliasstr(sym);
                }
	        atom.setMassnoIfKnown(sym);
                atom.setXYZ(x, y, z);
                currentColumn = 34;
                int niso = atoiV2(2);
                if (niso != 0) {
                    // The mass difference adds to the most frequent natural isotope; a difference
                    // of 1 on an element whose most frequent isotope is 12 gives mass 13.
                    atom.setMassno(PeriodicSystem.getMostFrequentNaturalIsotope(atno) + niso);
                }
                chrg = atoiV2(3);
                int rad = 0;
                // The three columns after the charge: 1 and 2 give bits 16 and 32, passed with
                // mask 112; other values pass 0.
                switch (atoiV2(3)) {
                    case 1: rad = 16; break;
                    case 2: rad = 32; break;
                }
                atom.setFlags(rad, 112);
                int nimpl = atoiV2(3);
                if (nimpl > 0) {
                    // The hydrogen field stores count plus one, so 3 means 2 implicit Hs; 0 leaves
                    // the count unset.
                    atom.setImplicitHcount(nimpl - 1);
                }
                bettein[i] = length > 47 && currentLine.charAt(47) == '1';
                currentColumn = 48;
                int valence = atoiV2(3);
                // Valence field: 0 becomes -1, 15 becomes 0, and other values are kept.
                switch (valence) {
                    case 0: valence = -1; break;
                    case 15: valence = 0; break;
                }
                atom.setValenceProp(valence);
                
                int chrgmod = 4;
                // Charge codes count down from 4: code 3 gives +1, 1 gives +3, 5 gives -1 and 7
                // gives -3; 0 and 4 give charge 0.
                if (chrg != 0 && chrg != chrgmod) {
                    chrg = chrgmod - chrg;
                } else {
                    chrg = 0;
                }
                // Columns 61-63 hold the atom map number and the next three the reaction stereo
                // value; a map of -1 is stored as 0.
                currentColumn = 60;
                int mapno = atoiV2(3);
                if (mapno == -1) {
                    mapno = 0;
                }
                atom.setAtomMap(mapno);
                atom.setReactionStereo(atoiV2(3));
            }
            // Compressed atoms get charge 0 here; "M  CHG" lines in the properties block may set
            // it later.
            atom.setCharge(chrg);
        }
        // If every atom is at the origin the dimension is 0; otherwise a dimension below 2 is
        // raised to 2, and 3 stays.
        if (onPlane) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }
        return fmt;
    }

    /**
     * Each bond line is either compressed (exactly 5 characters: two 2-digit atom numbers and one
     * digit packing order and stereo) or standard, with at least 9 characters; returns
     * FMT_COMPRESSED if any compressed line was seen.
     */
    private int readBondBlockV2(Molecule mol, boolean[] bettein, int nbonds) throws IOException, NumberFormatException {
        int fmt = 0;
        int natoms = bettein.length;
        for (int i = 0; i < nbonds; i++) {
            readLine();
            int flags = 0;
            int length = currentLine.length();
            if (length == 5) {
                isCompressed = true;
            } else {
                isCompressed = false;
                if (length < 9) {
                    throw new IOException("Line too short in bond block.");
                }
            }
            int atombits = isCompressed ? 2 : 3;
            // Atom numbers are 1-based and masked to 10 bits; numbers out of range or a bond from
            // an atom to itself throw.
            int a1no = atoiV2(atombits) & 1023;
            int a2no = atoiV2(atombits) & 1023;
            if (a1no < 1 || a1no > natoms || a2no < 1 || a2no > natoms || a1no == a2no) {
                throw new IOException("Invalid atom indices in bond definition (" + a1no + ", " + a2no + ")");
            }
            --a1no;
            --a2no;
            if (isCompressed) {
                int stereo = atoiV2(1);
                // The low 3 bits of the packed digit are the order and the bits above are the
                // stereo code: a digit worth 11 gives order 3 and stereo 1.
                flags = stereo & 7 | convertMolStereoToFlags(stereo >> 3);
                fmt |= FMT_COMPRESSED;
            } else {
                int order = atoiV2(3);
                // Bond type 8 is stored as order 0; types outside 1-8 throw.
                if (order == 8) {
                    order = 0;
                } else if (order < 1 || order > 8) {
                    throw new IOException("Bad bond type " + order);
                }
                flags = convertMolStereoToFlags(atoiV2(3));
				int ctFlag = 0;
				// On lines of 18 characters or more, three columns are skipped and the next field
				// maps 1 to 512 and 2 to 1024, anything else to 0.
				if (currentLine.length() >= 18) {
					currentColumn += 3;
					ctFlag = atoiV2(3);
					if(ctFlag == 1) {
						ctFlag = 512;
					} else if(ctFlag == 2) {
						ctFlag = 1024;
					} else {
						ctFlag = 0;
					}
				} 
                flags |= order | ctFlag;
                // A double bond between two atoms marked in the atom block gets bit 0x100.
                if (bettein[a1no] && bettein[a2no] && order == 2) {
                    flags |= 0x100;
                }
            }
            MolAtom a1 = mol.getAtom(a1no);
            MolAtom a2 = mol.getAtom(a2no);
            // A second bond between the same two atoms is dropped.
            if (!a1.isBoundTo(a2)) {
                mol.add(new MolBond(a1, a2, flags));
            }
        }
        return fmt;
    }

    /**
     * Reads up to nlists atom-list lines; a line whose first field is not a positive number ends
     * the block early and is returned to the stream.
     */
    private void readAtomListBlockV2(Molecule mol, int nlists) throws IOException, NumberFormatException {
        MolInputStream stream = molInputStream;
        int natoms = mol.getAtomCount();
        for (int i = 0; i < nlists; i++) {
            if (readLine() == null) {
                return;
            }
            // These fields are plain decimal, so compressed decoding is switched off and the
            // previous mode restored afterwards.
            boolean isComp = isCompressed;
            isCompressed = false;
            int atno;
            try {
                atno = atoiV2(3);
            } catch (NumberFormatException e) {
                stream.putBackLine();
                return;
            }
            isCompressed = isComp;
            if (atno < 1) {
                stream.putBackLine();
                return;
            }
            if (atno > natoms) {
                throw new IOException("atom index too in atom list block too large, " + atno + " > " + natoms);
            }
            MolAtom atom = mol.getAtom(atno - 1);
            // Column 5 must be T or F; T sets the atom's number to 238.
            char presence = currentLine.charAt(4);
            if (presence == 'T') {
                atom.setAtno(238);
            } else if (presence != 'F') {
                throw new IOException("T or F expected in column 5 of atom list block");
            }
            // Column 10 holds a one-digit entry count, followed by 4-column atomic numbers from
            // column 11.
            int nalses = currentLine.charAt(9) - '0';
            int[] arr = new int[nalses];
            currentColumn = 10;
            isCompressed = false;
            for (int j = 0; j < nalses; j++) {
                arr[j] = atoiV2(4);
                if (arr[j] < 0) {
                    isCompressed = isComp;
                    throw new IOException("Invalid atomic number " + arr[j] + " in atom list block");
                }
            }
            isCompressed = isComp;
            atom.setList(arr);
        }
    }

    /**
     * Returns 3 at once when the first line opens a V3 connection table; otherwise consumes
     * property lines up to and including "M  END", or up to a line starting an SDF field, "$$$$",
     * "$MOL" or "$DTYPE ", and returns 2.
     */
    private int readPropertiesBlockV2(Molecule mol, Object[] rlogic, Vector ctns, Vector rlstrs) throws IOException, NumberFormatException {
        MolInputStream stream = molInputStream;
        isCompressed = false;

        currentColumn = 0;
        if (readLine() == null) {
            return 2;
        }
        // "$$$$" right away ends an empty properties block with version 2.
        if (currentLine.equals("$$$$")) {
            return 2;
        }

        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            return 3;
        }

        // S-group state belongs to one structure and is reset here, on the V2 path only.
        sgroupCount = 0;
        sgroups = null;
        boolean hadSPL = false;

        while (true) {
            if (currentLine.startsWith("$MOL") || currentLine.startsWith("$DTYPE ")) {
                break;
            }
            // Lines shorter than 6 characters are skipped.
            if (currentLine.length() < 6) {
                if (readLine() == null) {
                    break;
                }
                continue;
            }
            String key = currentLine.substring(0, 6);
            if (key.startsWith(">") || key.startsWith("$$$$")) {
                break;
            }
            if (key.equals("M  END")) {
                // After "M  END" the next line is read into currentLine for the SDF or RDF reader;
                // a "$RXN" line is returned to the stream for the reaction reader.
                String line = readLine();
                if (line != null && line.startsWith("$RXN")) {
                    stream.putBackLine(); // for reaction V2
                }
                break;
            }
            currentColumn = 6;

            int i;
            if (key.startsWith("A  ")) {
                // "A  aaa": the alias text is the whole following line; a quoted alias on an atom
                // numbered 112 loses its quotes and the atom becomes 117.
                currentColumn = 3;
                MolAtom atom = atomAt(mol, atoiV2(3));
                String alias = stream.readLine();
                if (alias.startsWith("'") && alias.endsWith("'") && alias.length() > 2 &&
                        atom.getAtno() == 112) {
                    alias = alias.substring(1, alias.length() - 1);
                    atom.setAtno(117);
                }
                atom.setAliasstr(alias);
            } else if (key.startsWith("V  ")) {
                currentColumn = 3;
                MolAtom atom = atomAt(mol, atoiV2(3));
                // "V  aaa": the text after the atom number becomes the atom's extra label.
                atom.setExtraLabel(currentLine.substring(currentColumn + 1));
            } else if (key.equals("M  CHG")) {
                // Count-prefixed list: "M  CHG  2   1  -1   3   1" sets charge -1 on atom 1 and +1
                // on atom 3.
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    atom.setCharge(atoiV2(4));
                }
            } else if (key.equals("M  RAD")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int aidx = atoiV2(4);
                    int rval = atoiV2(4);
                    MolAtom atom = atomAt(mol, aidx);
                    // The radical value is converted by setRadical.
                    setRadical(atom, rval);
                }
            } else if (key.equals("M  ISO")) {
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    atom.setMassno(atoiV2(4));
                }
            } else if (key.equals("M  LOG")) {
                // Logic lines are delegated; rlogic receives two values, which are appended to
                // ctns and rlstrs.
                readRlogicLine(0, false, rlogic);
                ctns.addElement(rlogic[0]);
                rlstrs.addElement(rlogic[1]);
            } else if (key.equals("M  RGP")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int aidx = atoiV2(4);
                    int rgno = atoiV2(4);
                    MolAtom atom = atomAt(mol, aidx);
                    atom.setRgroup(rgno);
                }
            } else if (key.equals("M  APO")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int aidx = atoiV2(4);
                    int atval = atoiV2(4);
                    MolAtom atom = atomAt(mol, aidx);
                    atom.setAttach(atval);
                }
            } else if (key.equals("M  ALS")) {
                // "M  ALS": atom in columns 7-10, count in 11-13, T or F in column 15, then
                // 4-character symbols from column 17.
                MolAtom atom = atomAt(mol, atoiV2(4));
                int no = atoiV2(3);
                int[] arr = new int[no];
                char p = currentLine.charAt(14);
                if (p == 'T') {
                    atom.setAtno(238);
                } else if (p != 'F') {
                    throw new IOException("Error at \"M  ALS\"");
                }
                for (int j = 0; j < no; j++) {
                    int k = 16 + (j << 2);
                    String sym = currentLine.substring(k, k + 4);
                    arr[j] = decodeSymbol(sym);
                }
                atom.setList(arr);
            } else if (key.equals("M  LIN")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int aidx = atoiV2(4);
                    int no = atoiV2(4);
                    MolAtom atom = atomAt(mol, aidx);
                    atom.setMaxRepetitions(no);
                    int i1 = atoiV2(4) - 1;
                    // Outer atoms are given as atom numbers and stored as ligand indexes of the
                    // link atom; 0 stores -1.
                    atom.setLinkNodeOuterAtom(0, i1 == -1 ? -1 : atom.getLigandIndex(atomAt(mol, i1 + 1)));
                    int i2 = atoiV2(4) - 1;
                    atom.setLinkNodeOuterAtom(1, i2 == -1 ? -1 : atom.getLigandIndex(atomAt(mol, i2 + 1)));
                }
            } else if (key.equals("M  SUB")) {
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    int val = atoiV2(4);
                    // 0 sets nothing, and -1 is stored as 0.
                    if (val != 0) {
                        if (val == -1) {
                            val = 0;
                        }
                        atom.setQProp("s", val);
                    }
                }
            } else if (key.equals("M  RBC")) {
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    int val = atoiV2(4);
                    if (val != 0) {
                        if (val == -1) {
                            val = 0;
                        }
                        atom.setQProp("rb", val);
                    }
                }
            } else if (key.equals("M  UNS")) {
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    int val = atoiV2(4);
                    if (val != 0) {
                        atom.setQProp("u", val);
                    }
                }
            } else if (key.equals("M  STY")) {
                Sgroup sgroup;
                // S-group numbers are 1-based and may be sparse; the array grows as needed.
                for (i = atoiV2(3); i > 0; i--) {
                    int sno = atoiV2(4);
                    if (sno < 1) {
                        throw new IOException("Bad S-group number " + sno);
                    }
                    --sno;
                    if (sgroups == null) {
                        // Example: a first number of 5 gives index 4, an array of 20 and count 5;
                        // a later 30 gives index 29, so the array grows to 60 and the count to 30.
                        sgroups = new Sgroup[sno + 16]; // buffer a little...
                        sgroupCount = sno + 1;
                    } else if (sno >= sgroups.length) {
                        Sgroup[] arr = new Sgroup[2 * (sno + 1)];
                        System.arraycopy(sgroups, 0, arr, 0, sgroups.length);
                        sgroups = arr;
                        sgroupCount = sno + 1;
                    } else if (sno >= sgroupCount) {
                        sgroupCount = sno + 1;
                    }
                    // The type code is the 3 characters after one blank.
                    int j1 = currentColumn + 1;
                    int j2 = j1 + 3;
                    String stype = currentLine.substring(j1, j2);
                    currentColumn = j2;
                    Integer isgtyp = (Integer)SGROUP_TYPES.get(stype);
                    if (isgtyp == null) {
                        throw new IOException("Unknown S-group type \"" + stype + "\"");
                    }
                    sgroup = createSgroup(mol, isgtyp.intValue());
                    sgroups[sno] = sgroup;
                }
            } else if (key.equals("M  SPL")) {
                // Explicit parent links turn off the containment-based parent search after the
                // loop.
                hadSPL = true;
                for (i = atoiV2(3); i > 0; i--) {
                    int cldno = readSgroupNumberV2();
                    int prtno = readSgroupNumberV2();
                    // Both S-groups must have been declared by "M  STY" earlier, or
                    // readSgroupNumberV2 throws.
                    Sgroup cld = sgroups[cldno];
                    sgroups[prtno].addChildSgroup(cld);
                }
            } else if (key.equals("M  SST")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int sno = readSgroupNumberV2();
                    Sgroup sgroup = sgroups[sno];
                    int j1 = currentColumn + 1;
                    int j2 = j1 + 3;
                    String stype = currentLine.substring(j1, j2);
                    currentColumn = j2;
                    Integer isgtyp = (Integer)SGROUP_SUBTYPES.get(stype);
                    if (isgtyp == null) {
                        throw new IOException("Unknown S-group subtype \"" + stype + "\"");
                    }
                    sgroup.setSubType(isgtyp);
                }
            } else if (key.equals("M  SMT")) {
                int sno = readSgroupNumberV2();
                // The subscript is the rest of the line after the S-group number and one blank.
                sgroups[sno].setSubscript(currentLine.substring(currentColumn + 1));
            } else if (key.equals("M  SCN")) {
                for (i = atoiV2(3); i > 0; i--) {
                    int sno = readSgroupNumberV2();
                    Sgroup sgroup = sgroups[sno];
                    int j1 = currentColumn + 1;
                    int j2 = j1 + 3;
                    // The code may be cut short by the line end; "HH", "HT" and "EU" map to 1, 2
                    // and 0, and any other text throws.
                    if (j2 > currentLine.length()) {
                        j2 = currentLine.length();
                    }
                    String stype = currentLine.substring(j1, j2).trim();
                    currentColumn = j2;
                    sgroup.setConnectivity(readSgroupConnectivity(stype));
                }
            } else if (key.equals("M  SDS")) {
                if (currentLine.startsWith("M  SDS EXP")) {
                    // "M  SDS EXP" is 10 characters, so the count starts in column 11.
                    currentColumn = 10;
                    for (i = atoiV2(3); i > 0; i--) {
                        int sno = readSgroupNumberV2();
                        Sgroup sgroup = sgroups[sno];
                        if (expandedSgroups == null) {
                            expandedSgroups = new Hashtable();
                        }
                        expandedSgroups.put(sgroup, Boolean.TRUE);
                    }
                }
            } else if (key.equals("M  SAL")) {
                int sno = readSgroupNumberV2();
                Sgroup parent = sgroups[sno];
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    // Each listed atom becomes a member of that S-group.
                    mol.setSgroupParent(atom, parent, true);
                }
            } else if (key.equals("M  SPA")) {
                int sno = readSgroupNumberV2();
                // Listed atoms join the multiple group and are marked as atoms of its repeating
                // unit.
                MultipleSgroup mul = (MultipleSgroup)sgroups[sno];
                for (i = atoiV2(3); i > 0; i--) {
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    mol.setSgroupParent(atom, mul, true);
                    mul.setRepeatingUnitAtom(atom, true);
                }
            } else if (key.equals("M  SDT")) {
                int sno = readSgroupNumberV2();
                DataSgroup dsgroup = (DataSgroup)sgroups[sno];
                // Skips the blank before the field name; fields are 30, 2, 20 and 2 columns wide,
                // the query operator takes the rest, and empty units, query code or operator are
                // not set.
                currentColumn++;
                dsgroup.setFieldName(readString(30));
                dsgroup.setFieldType(readString(2));
                String s = readString(20);
                if (s != null && !s.equals("")) {
                    dsgroup.setUnits(s);
                }
                s = readString(2);
                if (s != null && !s.equals("")) {
                    dsgroup.setQueryCode(s);
                }
                s = readString(-1);
                if (s != null && !s.equals("")) {
                    dsgroup.setQueryOp(s);
                }
            } else if (key.equals("M  SDD")) {
                int sno = readSgroupNumberV2();
                DataSgroup dsgroup = (DataSgroup)sgroups[sno];
                currentColumn++;
                // Display settings come from the same line; the next SCD or SED appends to the
                // current data line.
                readSDDValue(dsgroup, null);
                isLastSED = false;
            } else if (key.equals("M  SCD")) {
                int sno = readSgroupNumberV2();
                DataSgroup dsgroup = (DataSgroup)sgroups[sno];
                currentColumn++;
                String line = readString(-1);
                // SCD text is appended to the last data line unless there is none or the previous
                // line was SED; for example SCD "ab", SED "cd", SED "ef" yield the lines "abcd"
                // and "ef".
                int lastIdx = dsgroup.getDataLineCount() - 1;
                if (isLastSED || lastIdx == -1) {
                    dsgroup.addDataLine(line);
                } else {
                    dsgroup.setDataLine(lastIdx, dsgroup.getDataLine(lastIdx) + line);
                }
                isLastSED = false;
            } else if (key.equals("M  SED")) {
                int sno = readSgroupNumberV2();
                DataSgroup dsgroup = (DataSgroup)sgroups[sno];
                currentColumn++;
                String line = readString(-1);
                int lastIdx = dsgroup.getDataLineCount() - 1;
                if (isLastSED || lastIdx == -1) {
                    dsgroup.addDataLine(line);
                } else {
                    dsgroup.setDataLine(lastIdx, dsgroup.getDataLine(lastIdx) + line);
                }
                isLastSED = true;
            } else if (key.equals("M  MRV")) {
                // Columns 7-10 select the extension: " SMA" stores the line from column 16 on as
                // the atom's SMARTS, and " CTU" sets bit 128 under mask 224 on each listed bond.
                String field = currentLine.substring(6, 10);
				int flags = 0;
                if(field.equals(" SMA")) {
					currentColumn = 10;
                    MolAtom atom = atomAt(mol, atoiV2(4));
                    atom.setSMARTS(currentLine.substring(15));
				} else if(field.equals(" CTU")) {
					flags |= 128;
				}
				if(flags != 0) {
					currentColumn = 10;
					for(i = atoiV2(3); i > 0; i--) {
						// Bond numbers are 1-based and checked against the bond count.
						int bidx = atoiV2(4)-1;
						if (bidx < 0 || bidx >= mol.getEdgeCount()) {
							throw new IOException("Invalid bond index " + (bidx + 1) + " in properties block");
						}
						mol.getBond(bidx).setFlags(flags, 224);
					}
				}
            }

            // End of stream also ends the block.
            if (readLine() == null) {
                break;
            }
        }

        // Without "M  SPL", parents are inferred from atom containment.
        if (!hadSPL) {
            setSgroupParentSgroups(mol);
        }

        // Each top-level S-group gets its own residue sequence number, counted from 0 in S-group
        // number order, and its children share it.
        int resSeqNo = 0;
        if (sgroups != null) {
            for (int i = 0; i < sgroups.length; i++) {
                Sgroup sgroup = sgroups[i];
                if (sgroup != null) {
                    if (sgroup.getParentSgroup() == null) {
                        setResidues(sgroup, resSeqNo);
                        resSeqNo++;
                    }
                    correctSgroup(sgroup);
                }
            }
        }
        return 2;
    }

    /**
     * Tries the symbol as given, then with the first letter uppercased and the rest lowercased, so
     * "CL" is retried as "Cl"; 0 means neither matched.
     */
    private int decodeSymbol(String sym) {
        int atno = MolAtom.numOf(sym);
        if (atno == 0) { // fallback to case-insensitive
          atno = MolAtom.numOf(sym.substring(0, 1).toUpperCase() + sym.substring(1).toLowerCase());
        }
        return atno;
    }

    /**
     * Reads the display fields of an "M  SDD" line at the cursor, or from column 0 of line when it
     * is given, restoring the cursor afterwards even if parsing throws.
     */
    void readSDDValue(DataSgroup dsgroup, String line) {
        String oldline = null;
        int oldcol = 0;
        if (line != null) {
            oldline = currentLine;
            oldcol = currentColumn;
            currentLine = line;
            currentColumn = 0;
        }
        try {
            String val;
            // Coordinates are two 10-column numbers, then one-column flags D, A and U; "ALL"
            // displayed characters is stored as 0.
            dsgroup.setX(atofV2());
            dsgroup.setY(atofV2());
            currentColumn += 4;
            dsgroup.setDataDetached(readString(1).equals("D"));
            dsgroup.setAbsolutePlacement(readString(1).equals("A"));
            dsgroup.setUnitDisplayed(readString(1).equals("U"));
            currentColumn += 3;
            val = readString(3);
            if (val.equals("ALL")) {
                dsgroup.setDisplayedChars(0);
            } else {
                dsgroup.setDisplayedChars(Integer.parseInt(val.trim()));
            }
            dsgroup.setDisplayedLines(Integer.parseInt(readString(3).trim()));
            currentColumn += 4;
            // Tag and position are optional; an empty field leaves them unset.
            val = readString(1);
            if (!val.equals("")) {
                dsgroup.setTag(val.charAt(0));
            }
            currentColumn += 2;
            val = readString(1);
            if (!val.equals("")) {
                dsgroup.setPos(Integer.parseInt(val.trim()));
            }
        } finally {
            if (line != null) {
                currentLine = oldline;
                currentColumn = oldcol;
            }
        }
    }

    /**
     * Reads len columns with trailing blanks and tabs dropped, advancing the cursor by len even
     * past a shorter line end; "AB  " with len 4 gives "AB", and len of 0 or less returns the rest
     * of the line. An index outside the line gives null, with the cursor moved to the end.
     */
    private String readString(int len) {
        int oldcol = currentColumn;
        try {
            if (len <= 0) {
                currentColumn = currentLine.length();
                return currentLine.substring(oldcol);
            }
            int n = Math.min(len, currentLine.length() - currentColumn);
            char c = currentLine.charAt(oldcol + n - 1);
            while (n > 0 && (' ' == c || '\t' == c)) {
                --n;
                c = currentLine.charAt(currentColumn + n - 1);
            }
            currentColumn += len;
            return currentLine.substring(oldcol, oldcol + n);
        } catch (IndexOutOfBoundsException e) {
        }
        currentColumn = currentLine.length();
        return null;
    }

    /**
     * Returns 0 without moving the cursor when the field runs past the line end; a blank field
     * gives 0 and advances.
     */
    int atoiV2(int nchr) {
        int col = currentColumn;
        if (currentLine.length() < col + nchr) {
            return 0; // no NumberFormatException throw
        }
        if (isCompressed) {
            int iVal = 0;
            // Compressed digits are base 64, least significant first: '0'-'9' are 0-9, 'A'-'Z'
            // 10-35, 'a'-'z' 36-61, '+' 62 and '-' 63; "B0" gives 11 and "0B" gives 11 * 64 = 704.
            String group = currentLine.substring(col, currentColumn = col + nchr);
            for (int i = 0; i < nchr; i++) {
                char c = group.charAt(i);
                int ival = c == '+' ? 62 : c == '-' ? 63 : c >= 'a' ? (c - 'a' + 36) : c >= 'A' ? (c - 'A' + 10) : (c - '0');
                iVal |= ival << (i * 6);
            }
            return iVal;
        }
        boolean onlySpace = true;
        for (int i = 0; i < nchr && onlySpace; i++) {
            if (currentLine.charAt(col + i) != ' ') {
                onlySpace = false;
            }
        }
        if (onlySpace) {
            currentColumn = col + nchr;
            return 0;
        }
        String intString = currentLine;
        currentColumn = col + nchr;
        // Decimal fields are trimmed before parsing, so " -1" gives -1 and text such as "ab"
        // throws NumberFormatException.
        return Integer.parseInt(intString.substring(col, col + nchr).trim());
    }

    private double atofV2() {
        int col = currentColumn;
        if (isCompressed) {
            // Compressed coordinates are 24-bit values offset by 2^23 in units of 0.0001: 2^23
            // decodes to 0.0 and 2^23 + 15400 to 1.54.
            return 0.0001 * (atoiV2(4) - (1 << 23));
        }
        currentColumn += 10;
        // Standard coordinates are 10-column decimal fields.
        return Double.valueOf(currentLine.substring(col, col + 10));
    }

    /**
     * Types 0, 1 and 10 (SUP, MUL and DAT in SGROUP_TYPES) get their own classes; any other type
     * gets a generic Sgroup of that type.
     */
    Sgroup createSgroup(Molecule mol, int type) throws IOException {
        if (type == 0) {
            return new SuperatomSgroup(mol);
        } else if (type == 1) {
            return new MultipleSgroup(mol, true);
        } else if (type == 10) {
            return new DataSgroup(mol);
        }
        return new Sgroup(mol, type);
    }

    /**
     * Converts a 1-based number from a 4-column field to an index and requires an S-group to be
     * declared there.
     */
    private int readSgroupNumberV2() throws IOException {
        int sno = atoiV2(4);
        if (sgroups == null || sno < 1 || sno > sgroups.length || sgroups[sno - 1] == null) {
            throw new IOException("Bad S-group number " + sno);
        }
        return sno - 1;
    }

    /**
     * Atom numbers in property lines are 1-based; 0 or a number above the atom count throws.
     */
    private static MolAtom atomAt(Molecule mol, int ano) throws IOException {
        if (ano < 1 || ano > mol.getAtomCount()) {
            throw new IOException("Invalid atom index " + ano + " in properties block");
        }
        return mol.getAtom(ano - 1);
    }

    /**
     * Accepts lines starting with '>' whose text from the first '<' reaches a '>' before another
     * '<', so "> <MW> (1)" passes and "> <a<b>" fails; without '<', a "DT" anywhere is enough.
     */
    private static boolean isSDFHeader(String line) {
        if (line.startsWith(">")) {
            if (line.indexOf('<') != -1) {
                String trimmed = line.substring(line.indexOf('<')).trim();
                if (trimmed.length() == 0 || trimmed.charAt(0) != '<') {
                    return false;
                }
                for (int i = 1; i < trimmed.length(); i++) {
                    char c = trimmed.charAt(i);
                    if (c == '<') {
                        return false;
                    } else if (c == '>') {
                        return true;
                    }
                }
                return false;
            } else if (line.indexOf("DT") != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Every line read through the parser passes here, so currentLine is null at end of stream and
     * the column restarts at 0.
     */
    String readLine() throws IOException {
        currentColumn = 0;
        return currentLine = molInputStream.readLine();
    }

    // maps molfile bond stereo values to bond flags
    private static int convertMolStereoToFlags(int stereo) {
        // Molfile bond stereo codes 1, 6, 4 and 3 give 8, 16, 24 and 96; any other code, including
        // 0, gives 0.
        if (stereo == 1) {
            return 8;
        }
        if (stereo == 6) {
            return 16;
        }
        if (stereo == 4) {
            return 24;
        }
        if (stereo == 3) {
            return 96;
        }
        return 0;
    }

    /**
     * Reads the connectivity codes of "M  SCN" lines.
     */
    static int readSgroupConnectivity(String val) throws IOException {
        if (val.equals("HH")) {
            return 1;
        } else if (val.equals("HT")) {
            return 2;
        } else if (val.equals("EU")) {
            return 0;
        } else {
            throw new IOException("Unknown S-group connectivity \"" + val + "\"");
        }
    }

    /**
     * V2 structures are scaled uniformly when they are 2D or when "b" was given; without the
     * option the factor is 1.54 divided by the average bond length, or by 0.825 when there are no
     * bonds or the length is within 0.00005 of 0.825, so bonds of 1.0 give a factor of 1.54.
     */
    private boolean rescaleIfRequired(Molecule mol) {
        if (molfileVersion < 3 && (mol.getDim() == 2 || xyzScaleSet)) {
            double xyzscale = xyzScale;
            if (!xyzScaleSet) {
                double a = 0.825;
                if (mol.getEdgeCount() > 0) {
                    double b = mol.bondlength();
                    // Zero bond length: every coordinate of the graph union is set to 0, the
                    // dimension to 0, and false tells readMol to derive the dimension again.
                    if (b == 0) {
                        MoleculeGraph unionmol = mol.getGraphUnion();
                        for (int i = 0; i < unionmol.getAtomCount(); i++) {
                            unionmol.getAtom(i).setXYZ(0, 0, 0);
                        }
                        mol.setDim(0);
                        return false;
                    } else if (b < 0.82495 || b > 0.82505) {
                        a = b;
                    }
                }
                xyzscale = 1.54 / (a);
                // The computed factor is stored, but xyzScaleSet stays false, so the next
                // structure is measured again.
                xyzScale = xyzscale;
            }
            CTransform3D mx = new CTransform3D();
            mx.m00 = xyzscale;
            mx.m11 = xyzscale;
            mx.m22 = xyzscale;
            mx.m33 = xyzscale;
            mol.transform(mx);
        }
        return true;
    }

    /**
     * Returns the largest dimension among the structures of one component group, starting from
     * dim.
     */
    private static int initRxnDim(RxnMolecule rxn, int compsId, int dim) {
        for (int i = 0; i < rxn.getStructureCount(compsId); i++) {
            int dim0 = rxn.getStructure(compsId, i).getDim();
            if (dim0 > dim) {
                dim = dim0;
            }
        }
        return dim;
    }

    private static void initRxnDim(RxnMolecule rxn) {
        // A reaction's dimension is the maximum over component groups 0, 1 and 2.
        rxn.setDim(initRxnDim(rxn, 2, initRxnDim(rxn, 1, initRxnDim(rxn, 0, 0))));
    }

    /**
     * An RgMolecule takes the highest dimension among its root and every R-group member, a
     * reaction the highest among its components, and a plain molecule is left as it is.
     */
    private static void initDim(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule qnmol = (RgMolecule)mol;
            Molecule root = qnmol.getRoot();
            if (root instanceof RxnMolecule) {
                initRxnDim((RxnMolecule)root);
            }
            int dim = root.getDim();
            for (int k = 0; k < qnmol.getRgroupCount(); k++) {
                for (int i = 0; i < qnmol.getRgroupMemberCount(k); i++) {
                    Molecule prt = qnmol.getRgroupMember(k, i);
                    int dim0 = prt.getDim();
                    if (dim0 > dim) {
                        dim = dim0;
                    }
                }
            }
            mol.setDim(dim);
        } else if (mol instanceof RxnMolecule) {
            initRxnDim((RxnMolecule)mol);
        }
    }

    static void setResidues(Sgroup sgroup, int resSeqNo) {
        // The residue type comes from the S-group's subscript.
        setResiduesRecursively(sgroup, resSeqNo, Molecule.residueTypeOf(sgroup.getSubscript()));
    }

    /**
     * Sets sequence number and type on the S-group's atoms and then, depth first, on all of its
     * descendants.
     */
    private static void setResiduesRecursively(Sgroup sgroup, int resSeqNo, int resType) {
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            MolAtom atom = sgroup.getAtom(i);
            atom.setResidueSeq(resSeqNo);
            atom.setResidueType(resType);
        }
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            setResiduesRecursively(sgroup.getChildSgroup(i), resSeqNo, resType);
        }
    }

    /**
     * For each non-data S-group, gathers every other S-group whose atoms it fully contains and
     * passes them on as its children; containing an S-group of equal or larger size throws.
     */
    private void setSgroupParentSgroups(Molecule mol) throws IOException {
        Vector buffer = new Vector();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup parent = mol.getSgroup(i);
            // Type 10 is DAT in SGROUP_TYPES; data S-groups are never parents here, though they
            // can still be children.
            if (parent.getType() == 10) {
                continue;
            }
            int acntParent = parent.getAtomCount();
            buffer.removeAllElements();
            for (int j = 0; j < mol.getSgroupCount(); j++) {
                if (j == i) {
                    continue;
                }
                Sgroup child = mol.getSgroup(j);
                int acntChild = child.getAtomCount();
                if (parent.containsAllAtomsOf(child)) {
                    if (acntChild >= acntParent) {
                        throw new IOException("a parent S-group does not have larger number of atoms than its child");
                    }
                    buffer.addElement(child);
                }
            }
            if (buffer.size() != 0) {
                setSgroupParentSgroups(parent, buffer);
            }
        }
    }

    private static void fixBeilsteinRDF(Molecule mol) {
        MolImportX.fixBeilsteinRDF(mol);
    }

    private void reCalcRxn(Molecule mol) {
        MolImportX.reCalcRxn(mol);
    }

    /**
     * The reaction, R-group and V3 readers are in MolImportX; those that read input receive this
     * importer, so they can use its stream and parsing cursor.
     */
    private int readRxnV2(Molecule rxn) throws IOException {
        return MolImportX.readRxnV2(this, rxn);
    }

    private int readRxnV3(Molecule rxn) throws IOException {
        return MolImportX.readRxnV3(this, rxn);
    }

    private boolean readRgfV2(Molecule mol, boolean isRgf) throws IOException {
        return MolImportX.readRgfV2(this, mol, isRgf);
    }

    private void readCtab2V3(Molecule mol) throws IOException {
        MolImportX.readCtab2V3(this, mol);
    }

    private void setSgroupParentSgroups(Sgroup prt, Vector buffer) throws IOException {
        MolImportX.setSgroupParentSgroups(prt, buffer);
    }

    private void correctMUL(MultipleSgroup mul) {
        MolImportX.correctMUL(mul);
    }

    private void readRlogicLine(int i, boolean bool, Object[] arr) throws IOException {
        MolImportX.readRlogicLine(this, i, bool, arr);
    }

    private int[] readAtomBlockV3(Molecule mol, int natm) throws IOException, NumberFormatException {
        return MolImportX.readAtomBlockV3(this, mol, natm);
    }

    private void readBondBlockV3(Molecule mol, int nbnd, int[] map) throws IOException, NumberFormatException {
        MolImportX.readBondBlockV3(this, mol, nbnd, map);
    }

    private void readRgroupBlockV3(RgMolecule qnmol) throws IOException {
        MolImportX.readRgroupBlockV3(this, qnmol);
    }

    /**
     * Radical values 1, 2 and 3 map to the codes 6, 1 and 10; any other value is shifted left 14
     * bits, so 4 becomes 65536 and 0 stays 0.
     */
    static void setRadical(MolAtom atom, int i) {
        int rad = 0;
        switch (i) {
            case 1: rad = 6; break;
            case 2: rad = 1; break;
            case 3: rad = 10; break;
            default: rad = i << 14;
        }
        atom.setRadical(rad);
    }
}
