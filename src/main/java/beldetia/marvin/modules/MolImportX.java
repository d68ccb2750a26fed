/*
 * Parses reaction files, R-group files and V3000 connection tables from the stream held by a
 * MolImport into Molecule, RxnMolecule and RgMolecule objects. It also applies a few post-import
 * fixes: it moves a Molecule-valued property into the structure, spreads out overlapping reaction
 * components and derives the repeating units of multiple S-groups. V3000 parsing is cursor based:
 * readLineV3 places one logical line in mi.currentLine with currentColumn 0, and atoiV3, atofV3,
 * readWordV3 and readTypeV3 consume that line word by word by advancing currentColumn. readRxnV3,
 * readRgroupBlockV3 and readCtab2V3 all go through readCtabV3, which hands each block to its
 * reader together with the atNumbers array built from the atom block. The V2000 readers use a
 * second MolImport on the same stream and copy its current line back, so the next reader finds its
 * start only if each reader leaves the expected line current when it returns.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper routines of MolImport for reading MDL Rxnfiles, RGfiles and V3000 connection tables.
 */
class MolImportX implements StereoConstants {

    /**
     * Collects every non-null property of mol as key/value pairs and takes the first
     * Molecule-valued one, in the order getPropertyKeys yields them, as root. Without such a
     * property mol is left unchanged. An RgMolecule whose candidate is not itself an RgMolecule
     * gets it as its root; every other case calls root.clonecopy(mol). The saved pairs are then
     * written back, so each key ends with the value it had before, including the Molecule-valued
     * entry itself.
     */
    static void fixBeilsteinRDF(Molecule mol) {
        Enumeration it = mol.getPropertyKeys();
        Molecule root = null;
        // Flat list of alternating key and value; the write-back loop steps by two, so each pair
        // must stay adjacent.
        Vector props = new Vector();
        while (it.hasMoreElements()) {
            String key = (String) it.nextElement();
            Object value = mol.getPropertyObject(key);
            if (value != null) {
                if (root == null && (value instanceof Molecule)) {
                    root = (Molecule) value;
                }
                props.addElement(key);
                props.addElement(value);
            }
        }
        if (root != null) {
            if ((mol instanceof RgMolecule) && !(root instanceof RgMolecule)) {
                ((RgMolecule) mol).setRoot(root);
            } else {
                root.clonecopy(mol);
            }
            for (int i = 0; i < props.size(); i += 2) {
                mol.setPropertyObject(
                        (String) props.elementAt(i), props.elementAt(i + 1));
            }
        }
    }

    /**
     * Lays out a reaction along the x axis when its components seem to overlap. The test compares
     * the outer-rectangle centres of two components: the first reactant and the first product,
     * else the first two reactants, else the first two products. When none of these pairs exists,
     * both centres stay at the origin and compare equal, so a reaction with a single component is
     * always laid out. Agents are never moved, and nothing happens when getReaction yields null.
     */
    static void reCalcRxn(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            DPoint3 centr0 = new DPoint3(0, 0, 0);
            DPoint3 centr1 = new DPoint3(0, 0, 0);
            int nr = rxn.getReactantCount();
            int np = rxn.getProductCount();
            if (nr > 0 && np > 0) {
                rxn.getReactant(0).calcOutRectCenter(centr0);
                rxn.getProduct(0).calcOutRectCenter(centr1);
            } else if (nr > 1) {
                rxn.getReactant(0).calcOutRectCenter(centr0);
                rxn.getReactant(1).calcOutRectCenter(centr1);
            } else if (np > 1) {
                rxn.getProduct(0).calcOutRectCenter(centr0);
                rxn.getProduct(1).calcOutRectCenter(centr1);
            }
            // Reactants go leftward starting from the last one, and products go rightward from x =
            // PLUSDX, with a PLUSDX gap between neighbours. Example with one reactant and one
            // product, each 4 wide, taking cx as the centre: sx = -4, so the reactant's cx = -6
            // and it spans -8..-4. The product's cx = 2 + 2 = 4, so it spans 2..6, and sx moves on
            // to 8 for any second product.
            if (centr0.equals(centr1) && (nr > 0 || np > 0)) {
                double sx;
                double PLUSDX = 2.0;
                if (nr > 0) {
                    // The last reactant's right edge lands at minus its own width, so the space
                    // between the reactant side and the first product is that width plus PLUSDX.
                    sx = -rxn.getReactant(nr - 1).calcWidth();
                    for (int i = nr - 1; i
                            >= 0; i--) {
                        double cx = sx - rxn.getReactant(i).calcWidth() / 2.0;
                        rxn.getReactant(i).moveTo(new DPoint3(cx, 0, 0));
                        // Steps past the left half of the reactant just placed plus the gap, so sx
                        // becomes the right edge of the next reactant to the left.
                        sx = cx - (rxn.getReactant(i).calcWidth() / 2.0 + PLUSDX);                    }
                }
                sx = PLUSDX;
                for (int i = 0; i < np;
                        i++) {
                    double cx = sx + rxn.getProduct(i).calcWidth() / 2.0;
                    rxn.getProduct(i).moveTo(new DPoint3(cx, 0, 0));
                    sx = cx + (rxn.getProduct(i).calcWidth() / 2.0 + PLUSDX);
                }
            }
        }
    }

    /**
     * Reads a V2000 Rxnfile into mol, which must be a RxnMolecule or an RgMolecule. For an
     * RgMolecule, an existing reaction root is refilled or a new RxnMolecule is created, and it is
     * set as root at the end. Returns -1 when the header does not start with $RXN; otherwise
     * returns the OR of the format bits that readCtab reported for all components. Components are
     * read by a second importer, mi0, on the same stream, and mi.currentLine is synchronised from
     * it after each one.
     */
    static int readRxnV2(MolImport mi, Molecule mol) throws IOException {
        RxnMolecule rxn = null;
        RgMolecule rgf = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
            rxn.setInputFormat("rxn");
        } else if (mol instanceof RgMolecule) {
            rgf = (RgMolecule) mol;
            rgf.clearForImport("rxn");
            Molecule root = rgf.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            } else {
                rxn = new RxnMolecule();
            }
            rxn.setInputFormat("rxn");
        }
        if (rxn == null) {
            throw new IOException("Cannot read Rxnfile, argument is not a RxnMolecule");
        }
        final MolInputStream molInputStream = mi.molInputStream;
        // The three header lines are read straight from the stream, bypassing mi, so a rejected
        // header leaves mi.currentLine untouched; the lines stay consumed when -1 is returned.
        String lines[] = new String[3];
        for (int i = 0; i < 3; i++) {
            String s = molInputStream.readLine();
            if ((lines[i] = s) == null) {
                return -1;
            }
        }
        if (!lines[0].startsWith("$RXN")) {
            return -1;
        }
        // The fourth line becomes the comment of the reaction and, for an RGfile root, of the
        // RgMolecule as well.
        mi.readLine();
        String s = mi.currentLine;
        rxn.setComment(s);
        if (rgf != null) {
            rgf.setComment(s);
        }
        // Counts line in fixed 3-character columns: reactants, products, agents. A negative agent
        // count is treated as zero.
        mi.readLine();
        mi.currentColumn = 0;
        int nr = mi.atoiV2(3);
        int np = mi.atoiV2(3);
        int na = mi.atoiV2(3);
        if (na < 0) {
            na = 0;
        }
        // Turns the counts into cumulative bounds so one loop index selects the role. Example: 2
        // reactants, 1 product and 1 agent give nr=2, np=3, na=4; i=0..1 get role 0, i=2 gets role
        // 1 and i=3 gets role 2.
        np += nr;
        na += np;
        int fmt = 0;
        MolImport mi0 = new MolImport();
        mi0.initMolImport0(molInputStream, "b1.54");
        for (int i = 0; i < na; i++) {
            Molecule m;
            // A $MOL line may already be current, left by the previous component's ctab read, so a
            // new line is read only when it is not.
            if (!((s = mi.currentLine) != null && s.startsWith("$MOL"))
                    && (s = molInputStream.readLine()) == null) {
                throw new IOException("Unexpected end of Rxnfile before "
                        + (i < nr ? "reactant " + (i + 1) : "product " + (i - nr + 1)));
            }
            if (!s.startsWith("$MOL")) {
                throw new IOException("Unexpected line in Rxnfile ($MOL expected)");
            }
            Object[] header = mi.readHeader();
            if (header == null) {
                throw new IOException("Unexpected end of Rxnfile");
            }
            m = new Molecule();
            try {
                // mi0 is reinitialised before every component so that no parse state carries over
                // from the previous one.
                mi0.initMolImport0(molInputStream, "b1.54");
                int ctabFmt = mi0.readCtab(m, header, null, null, null);
                // Hands the line after this ctab back to mi so the next iteration's $MOL check
                // sees it.
                mi.currentLine = mi0.currentLine;
                mi.currentColumn = 0;
                if (ctabFmt < 0) {
                    throw new IOException("Reactant or product in bad format");
                }
                // fmt accumulates bits over the components, so the format name given to each
                // component reflects that component and every earlier one.
                fmt |= ctabFmt;
                m.setInputFormat(MolImport.FORMATS[fmt]);
                if (i < nr) {
                    rxn.addStructure(m, 0);
                } else if (i < np) {
                    rxn.addStructure(m, 1);
                } else {
                    rxn.addStructure(m, 2);
                }
            } catch (NumberFormatException ne) {
                throw new IOException("Cannot read Rxnfile, molecule is not in MDL mol format");
            }
        }
        // Bit 1 from any component switches the whole reaction, and an enclosing RgMolecule, to
        // the csrxn and csrgf format names.
        if ((fmt & 1) != 0) {
            rxn.setInputFormat("csrxn");
            if (rgf != null) {
                rgf.setInputFormat("csrgf");
            }
        }
        rxn.valenceCheck();
        if (rgf != null) {
            rgf.setRoot(rxn);
        }
        mi.molfileVersion = 2;
        return fmt;
    }

    /**
     * Reads a V3000 reaction into the same kinds of target as readRxnV2. Returns -1 when the first
     * line does not start with "$RXN V3000", otherwise returns 4. After the COUNTS line, REACTANT,
     * PRODUCT and AGENT blocks must come in that order, each holding its count of CTAB blocks. A
     * block whose count is zero may be left out. A missing agent count also allows the agent block
     * to be left out, while missing reactant or product counts are an error. Trailing RGROUP
     * blocks are accepted only when mol is an RgMolecule.
     */
    static int readRxnV3(MolImport mi, Molecule mol) throws IOException {
        RxnMolecule rxn = null;
        RgMolecule rgf = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgf = (RgMolecule) mol;
            rgf.clearForImport("rxn:V3");
            Molecule root = rgf.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            } else {
                rxn = new RxnMolecule();
            }
        }
        if (rxn == null) {
            throw new IOException("Cannot read extended reaction file, argument is not a RxnMolecule");
        }
        rxn.setInputFormat("rxn:V3");
        MolInputStream molInputStream = mi.molInputStream;
        String lines[] = new String[3];        for (int i = 0; i
                < 3; // read the first 3 header lines
                i++) {
            String s = molInputStream.readLine();
            if ((lines[i] = s) == null) {
                return -1;
            }
        }
        if (!lines[0].startsWith("$RXN V3000")) {
            return -1; // not extended RXN file
        }
        mi.readLine();
        String s = mi.currentLine;
        rxn.setComment(s);
        if (rgf != null) {
            rgf.setComment(s);
        }
        s = readLineV3(mi);
        if (s == null || !s.startsWith("COUNTS ")) {
            throw new IOException("COUNTS line expected");
        }
        // Column 7 is just past "COUNTS ". atoiV3 yields -1 for an absent number; the next check
        // rejects that for reactants and products but allows it for agents.
        mi.currentColumn = 7;
        int nr = atoiV3(mi);
        int np = atoiV3(mi);
        int na = atoiV3(mi);
        if (nr < 0 || np < 0) {
            throw new IOException("Numbers in COUNTS line are missing or negative");
        }
        s = readLineV3(mi);
        // Parallel arrays giving block i's name and its expected number of CTABs; i also serves as
        // the role index passed to addStructure.
        String blocks[] = new String[]{"REACTANT", "PRODUCT", "AGENT"};
        int natoms[] = new int[]{nr, np, na};
        for (int i = 0; i < blocks.length; i++) {
            if (s != null && s.startsWith("BEGIN " + blocks[i])) {
                for (int j = 0; j < natoms[i]; j++) {
                    s = readLineV3(mi);
                    if (!s.startsWith("BEGIN CTAB")) {
                        throw new IOException("BEGIN CTAB expected");
                    }
                    Molecule m = new Molecule();
                    readCtabV3(mi, m);
                    m.setInputFormat("rxn:V3");
                    rxn.addStructure(m, i == 0 ? 0 : i == 1 ? 1 : 2);
                }
                // After the member CTABs the END line must follow. One more line is then read, so
                // s holds the next block's BEGIN line or whatever follows the reaction blocks.
                if ((s = readLineV3(mi)) == null || !s.startsWith("END " + blocks[i])) {
                    throw new IOException("END " + blocks[i] + " expected");
                }
                s = readLineV3(mi);
            } else if (natoms[i] > 0) {
                throw new IOException(blocks[i] + " block expected");
            }
        }
        if (s == null) {
            throw new IOException("Unexpected end of file");
        }
        // readRgroupBlockV3 leaves currentLine on the line after END RGROUP, so re-reading
        // currentLine here drives the loop without an extra read.
        while (s != null && s.startsWith("BEGIN RGROUP ")) {
            if (rgf == null) {
                throw new IOException("Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
            }
            readRgroupBlockV3(mi, rgf);
            s = mi.currentLine;
        }
        mi.checkEnd();
        // If the current line starts a new $RXN record, it is pushed back onto the stream so the
        // next read starts there.
        if ((s = mi.currentLine) != null && s.startsWith("$RXN")) {
            molInputStream.putBackLine();
        }
        rxn.valenceCheck();
        if (rgf != null) {
            rgf.setRoot(rxn);
        }
        mi.molfileVersion = 3;
        return 4;
    }

    /**
     * Reads a V2000 RGfile into an RgMolecule and returns false when fewer than three lines remain
     * or the first line lacks the expected tag. The expected order is a header block, then the
     * root structure (a molecule, or a reaction starting with $RXN), then any number of $RGP
     * blocks. Each $RGP block is an integer id followed by member ctabs. R-logic gathered with the
     * root is applied only after all R-groups have been added.
     */
    static boolean readRgfV2(MolImport mi, Molecule mol, boolean readSDProps) throws IOException {
        if (!(mol instanceof RgMolecule)) {
            throw new IOException("Cannot read RGfile, argument is not RgMolecule");
        }
        RgMolecule rgf = (RgMolecule) mol;
        final MolInputStream molInputStream = mi.molInputStream;
        String lines[] = new String[3];
        for (int i = 0; i < 3; i++) {
            String s = molInputStream.readLine();
            if ((lines[i] = s) == null) {
                return false;
            }
        }
        if (!lines[0].startsWith("$MDL ")) {
            return false;
        }
        if (!lines[1].equals("$MOL") || !lines[2].equals("$HDR")) {
            throw new IOException("Not in MDL RGfile format");
        }
        // A separate importer parses the header and every ctab; mi itself only reads the line
        // after $END MOL.
        MolImport mi0 = new MolImport();
        mi0.initMolImport0(molInputStream, "b1.54");
        Object[] header = mi0.readHeader();
        for (int i = 0; i < 2; i++) {
            String s = molInputStream.readLine();
            if ((lines[i] = s) == null) {
                throw new IOException("Unexpected end of RGfile");
            }
        }
        if (!lines[0].equals("$END HDR") || !lines[1].equals("$CTAB")) {
            throw new IOException("Bad RGfile");
        }
        // rlogic is a reused two-slot buffer filled by readRlogicLine: slot 0 holds the packed
        // Integer and slot 1 the range string. Each logic line's pair is copied into rlogicV and
        // rangeV at matching positions.
        Object rlogic[] = new Object[2];
        Vector rlogicV = new Vector();
        Vector rangeV = new Vector();
        // Peeks at the first root line and pushes it back so the root reader sees it again.
        String s = molInputStream.readLine();
        molInputStream.putBackLine();
        int fmt;
        if (s.equals("$RXN")) {
            // reaction
            fmt = readRxnV2(mi0, rgf);
            // After a reaction root, logic lines follow directly; each one is parsed and collected
            // until some other line is current.
            while ((s = mi0.currentLine) != null && s.startsWith("M  LOG")) {
                readRlogicLine(mi0, 0, false, rlogic);
                rlogicV.addElement(rlogic[0]);
                rangeV.addElement(rlogic[1]);
                mi0.readLine();
            }
            if (s == null) {
                throw new IOException("Unexpected end of RGfile after the root structure (a reaction)");
            }
        } else {
            // For a molecule root, readCtab is given the logic buffer and vectors to collect into.
            fmt = mi0.readCtab(rgf, header, rlogic, rlogicV, rangeV);
            if (fmt < 0) {
                throw new IOException("Root structure in bad format");
            }
        }
        rgf.setInputFormat((fmt & 1) != 0 ? "csrgf" : "rgf");
        if ((s = mi0.currentLine) == null) {
            throw new IOException("Unexpected end of RGfile after the root structure");
        }
        if (!s.equals("$END CTAB")) {
            throw new IOException("Bad RGfile");
        }
        s = molInputStream.readLine();
        // Each $RGP block is an id line (surrounding blanks allowed), then zero or more $CTAB ...
        // $END CTAB members added under that id, then $END RGP.
        while (s != null && s.equals("$RGP")) {
            s = molInputStream.readLine();
            if (s == null) {
                throw new IOException("Unexpected end of RGfile");
            }
            int lbl = 0;
            try {
                lbl = Integer.parseInt(s.trim());
            } catch (NumberFormatException ne) {
                throw new IOException("Rgroup id is not an integer");
            }
            s = molInputStream.readLine();
            while (s != null && s.equals("$CTAB")) {
                Molecule m = new Molecule();
                mi0.initMolImport(molInputStream, "b1.54");
                if (mi0.readCtab(m, header, null, null, null) < 0) {
                    throw new IOException("Rgroup in bad format");
                }
                rgf.addRgroup(lbl, m);
                s = mi0.currentLine;
                if (s != null && !s.equals("$END CTAB")) {
                    throw new IOException("Bad RGfile");
                }
                s = molInputStream.readLine();
            }
            if (s == null) {
                throw new IOException("Unexpected end of RGfile");
            }
            if (!s.equals("$END RGP")) {
                throw new IOException("Bad RGfile");
            }
            s = molInputStream.readLine();
        }
        // rl & 63 recovers the R-group id from the packing done in readRlogicLine, where bits 0-5
        // hold the id, bits 6-11 the label and 4096 the if-then flag. Logic is applied only when
        // findRgroupIndex gives a non-negative index; otherwise the line is dropped.
        for (int i = 0; i < rlogicV.size(); i++) {
            int rl = ((Integer) rlogicV.elementAt(i)).intValue();
            int rg = rl & 63;
            int rNum = rgf.findRgroupIndex(rg);
            if (rNum >= 0) {
                String range = (String) rangeV.elementAt(i);
                try {
                    rgf.setRlogic(rNum, rl);
                    rgf.setRlogicRange(rNum, range);
                } catch (IllegalArgumentException ex) {
                    throw new IOException(ex.getMessage());
                }
            }
        }
        rgf.valenceCheck();
        // Only when the record closes with $END MOL does mi advance and, if requested, read SD
        // properties; true is returned either way.
        if (s != null && s.equals("$END MOL")) {
            mi.readLine();
            if (readSDProps) {
                mi.tryReadingSDFProps(rgf, fmt);
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Reads one CTAB and then the line after END CTAB, so the caller's current line is past the
     * block.
     */
    static void readCtab2V3(MolImport mi, Molecule mol) throws IOException {
        readCtabV3(mi, mol);
        readLineV3(mi);
    }

    /**
     * Expects the BEGIN CTAB line to be current. Reads COUNTS, the atom block, an optional bond
     * block and then any LINKNODE, SGROUP, OBJ3D and COLLECTION entries until END CTAB, which
     * stays as currentLine on return. All blocks share the atNumbers array from the atom block to
     * turn file atom numbers into positions. Unknown BEGIN blocks are skipped up to their matching
     * END line.
     */
    private static void readCtabV3(MolImport mi, Molecule mol) throws IOException {
        String s = readLineV3(mi);
        if (!s.startsWith("COUNTS ")) {
            throw new IOException("COUNTS line missing from V30 CTAB");
        }
        mi.currentColumn = 7;
        int na = atoiV3(mi);
        int nb = atoiV3(mi);
        int nsg = atoiV3(mi);
        int nobj = atoiV3(mi);
        int chiral = atoiV3(mi);
        // atoiV3 gives -1 for a missing or non-numeric field, so this rejects a COUNTS line with
        // fewer than five numbers.
        if (na < 0 || nb < 0 || nsg < 0 || nobj < 0 || chiral < 0) {
            throw new IOException("Bad COUNTS: less than 5 nonnegative numbers specified");
        }
        mol.setAbsStereo(chiral != 0);
        atoiV3(mi); // skip the next count field
        s = readLineV3(mi);
        // An empty molecule may omit the atom block; the line just read is then taken as the end
        // of the ctab without checking that it is END CTAB.
        if (!s.startsWith("BEGIN ATOM") && na == 0) {
            mol.endReuse(na);
            return;
        }
        int atNumbers[] = readAtomBlockV3(mi, mol, na);
        s = readLineV3(mi);
        if (s != null && s.startsWith("BEGIN BOND")) {
            readBondBlockV3(mi, mol, nb, atNumbers);
            s = readLineV3(mi);
        }
        // Each handler consumes its own lines, so one more read at the bottom moves to the next
        // entry.
        while (s != null && !s.startsWith("END CTAB")) {
            if (s.startsWith("LINKNODE")) {
                // Moves past the 8 characters of "LINKNODE".
                mi.currentColumn += 8;
                readLinkNodeV3(mi, mol, atNumbers);
            } else if (s.startsWith("BEGIN SGROUP")) {
                readSgroupBlockV3(mi, mol, nsg, atNumbers);
            } else if (s.startsWith("BEGIN OBJ3D")) {
                read3DBlockV3(mi, nobj);
            } else if (s.startsWith("BEGIN COLLECTION")) {
                readCollectionBlockV3(mi, mol, atNumbers);
            } else if (s.startsWith("BEGIN ")) {
                // skip unknown blocks
                String blk = s.substring(6).trim();
                String endText = "END " + blk;
                while (s != null && !s.startsWith(endText)) {
                    s = readLineV3(mi);
                }
                if (s == null) {
                    break;
                }
            } else {
                throw new IOException("Unexpected line in CTAB");
            }
            s = readLineV3(mi);
        }
        if (s == null) {
            throw new IOException("Premature end of file");
        }
        // endReuse gets the declared atom count, the same number of reuseAtom calls that
        // readAtomBlockV3 makes.
        mol.endReuse(na);
    }

    /**
     * Adds to rsung, as direct children, only those S-groups of v whose atoms are not all
     * contained in another S-group of v; v is modified in place. Whenever containsAllAtomsOf
     * holds, the contained S-group must have strictly fewer atoms, otherwise an IOException is
     * thrown. Example: A with 5 atoms contains B with 2. At j=0, k=1, B is removed, and only A is
     * added to rsung.
     */
    static void setSgroupParentSgroups(Sgroup rsung, Vector v) throws IOException {
        for (int j = 0; j < v.size(); j++) {
            Sgroup sgi = (Sgroup) v.elementAt(j);
            int ai = sgi.getAtomCount();
            for (int k = v.size() - 1; k >= 0; k--) {
                if (j == k) {
                    continue;
                }
                Sgroup sgk = (Sgroup) v.elementAt(k);
                int ak = sgk.getAtomCount();
                if (sgi.containsAllAtomsOf(sgk)) {
                    if (ak >= ai) {
                        throw new IOException("a parent S-group does not have greater number of atoms than its child");
                    }
                    v.removeElementAt(k);
                    // Removing an element before j shifts the current one down by one;
                    // decrementing j keeps sgi at index j.
                    if (k < j) {
                        j--;
                    }

                }
            }
        }
        for (int j = 0; j < v.size(); j++) {
            Sgroup sgroup = (Sgroup) v.elementAt(j);
            rsung.addChildSgroup(sgroup);
        }
    }
    /**
     * Class object loaded by name on first use in correctMUL and reused by later calls.
     */
    static Class selectionMoleculeClass;

    /**
     * When a multiple S-group has no repeating-unit atoms, derives them from its graph. The graph
     * is split into fragments, frag[0] is always kept, and a later fragment is kept only if no
     * kept fragment isSimilarTo it. Every atom of the kept fragments is then marked. Example:
     * three alike copies of a unit leave only frag[0], so only its atoms are marked.
     */
    static void correctMUL(MultipleSgroup msg) {
        if (msg.getRepeatingUnitAtomCount() == 0) {
            CGraph g = msg.getSgroupGraph();
            CGraph frag[] = g.findFrags(
                    selectionMoleculeClass == null
                    ? (selectionMoleculeClass =
                    loadClass("beldetia.struc.SelectionMolecule"))
                    : selectionMoleculeClass);
            Vector v = new Vector();
            v.addElement(frag[0]);
            for (int i = 1; i < frag.length; i++) {
                int j = 0;
                for (; j < v.size(); j++) {
                    if (((CGraph) v.elementAt(j)).isSimilarTo(frag[i])) {
                        break;
                    }
                }
                if (j == v.size()) {
                    v.addElement(frag[i]);
                }
            }
            for (int i = 0; i < v.size(); i++) {
                CGraph f = (CGraph) v.elementAt(i);
                for (int j = 0; j < f.getNodeCount(); j++) {
                    msg.setRepeatingUnitAtom((MolAtom) f.getNode(j), true);
                }
            }
        }
    }

    /**
     * Parses one logic line into rlogic[0] and rlogic[1]. rlogic[0] is an Integer packing id |
     * label << 6, plus 4096 when the if-then marker is nonzero; rlogic[1] is the range text. In
     * extended form the line starts with RLOGIC, also six characters, and rgId comes from the
     * argument. In fixed-column form rgId is read from the line. Example: id 1, label 2 and a
     * nonzero marker give 1 | 128 | 4096 = 4225. With a null rlogic nothing is parsed.
     */
    static void readRlogicLine(MolImport mi, int rgId, boolean extended, Object rlogic[]) throws IOException {
        mi.currentColumn = 6; // skip "M  LOG"
        if (rlogic != null) {
            int lbl;
            int ifthen;
            String rrange;
            if (extended) {
                lbl = atoiV3(mi);
                ifthen = atoiV3(mi);
                String s = mi.currentLine;
                int cc = mi.currentColumn;
                // The range is the rest of the line after one separator character; a line that
                // ends at the current column gives the default >0.
                rrange = s.length() >= cc + 1 ? s.substring(cc + 1).trim() : ">0";
            } else {
                mi.atoiV2(3); // we ignore this
                rgId = mi.atoiV2(4); // rgroup id
                lbl = mi.atoiV2(4); // rgroup logic label
                ifthen = mi.atoiV2(4); // if-then-else marker

                // now the range
                String s = mi.currentLine;
                // In fixed form the range starts at column 24; a shorter line uses >0.
                rrange = s.length() > 24 ? s.substring(24).trim() : ">0";
            }
            // A range in quotes loses its enclosing quotes, so a quoted 1-3 becomes 1-3. A lone
            // quote is an error, and an opening quote without a closing one is kept.
            if (rrange.startsWith("\"")) {
                if (rrange.length() == 1) {
                    throw new IOException("Invalid R-logic range " + rrange);
                }
                if (rrange.endsWith("\"")) {
                    rrange = rrange.substring(1, rrange.length() - 1);
                }
            }
            // Masking to 6 bits keeps id and label in 0..63 so they cannot overlap in the packed
            // value.
            rgId &= 63;
            lbl &= 63;
            if (ifthen != 0) {
                ifthen = 4096; // if-then flag
            }
            // An empty range, or a pair of empty quotes, means >0.
            if (rrange.length() == 0 || rrange.equals("\"\"")) {
                rrange = ">0";
            }
            rlogic[0] = new Integer(rgId | lbl << 6 | ifthen);
            rlogic[1] = rrange;
        }
    }

    /**
     * Reads na atom lines and returns, for each file atom number minus one, the atom's position. Bonds
     * and other atom references are mapped through this array because file numbers need not equal
     * positions. The array grows when a number exceeds its length, so the atom-number checks in
     * readBondBlockV3 use the grown length.
     */
    static int[] readAtomBlockV3(MolImport mi, Molecule mol, int na) throws IOException, NumberFormatException {
        int atNumbers[] = new int[na];
        int planar = 1;
        for (int i = 0; i < na; i++) {
            readLineV3(mi);
            int atno = atoiV3(mi);
            // Example: na = 3 with atom numbers 1, 2 and 5. At 5 the array grows to 6 entries and
            // atNumbers[4] = 2. Entries for numbers never defined stay 0.
            if (atno > atNumbers.length) {
                int na0[] = new int[atno + 1];
                System.arraycopy(atNumbers, 0, na0, 0, atNumbers.length);
                atNumbers = na0;
            }
            atNumbers[atno - 1] = i; // offset atno by 1 because atno is 1-based

            // type
            MolAtom a = mol.reuseAtom(0, i);
            readTypeV3(mi, a);
            // x y z
            double x = atofV3(mi);
            double y = atofV3(mi);
            double z = atofV3(mi);
            a.setXYZ(x, y, z);
            // Charge is reset here and set again only by a CHG word.
            a.setCharge(0);
            // planar stays 1 only while every atom lies within 5e-5 of the origin in x, y and z.
            // One nonzero z switches the molecule to 3D.
            int pl = x > -5.0E-5 && x < 5.0E-5 && y > -5.0E-5 && y < 5.0E-5 ? 1 : 0;
            if (z < -5.0E-5 || z > 5.0E-5) {
                mol.setDim(3);
                pl = 0;
            }
            planar &= pl;

            // mapno
            a.setAtomMap(atoiV3(mi));

            // optional words
            String word;
            while ((word = readWordV3(mi)) != null) {
                if (word.startsWith("CHG=")) {
                    // A leading + is skipped, so CHG=+2 and CHG=2 both give 2.
                    int ci = word.charAt(4) == '+' ? 5 : 4;
                    a.setCharge(Integer.parseInt(word.substring(ci)));
                } else if (word.startsWith("RAD=")) {
                    MolImport.setRadical(a, Integer.parseInt(word.substring(4)));
                } else if (word.startsWith("MASS=")) {
                    a.setMassno(Integer.parseInt(word.substring(5)));
                } else if (word.startsWith("VAL=")) {
                    int val = Integer.parseInt(word.substring(4));
                    // File values -1 and 0 swap meanings: -1 becomes 0 and 0 becomes -1; other
                    // values pass through unchanged.
                    switch (val) {
                        case -1:
                            val = 0;
                            break;
                        case 0:
                            val = -1;
                            break;                        }
                    a.setValenceProp(val);
                } else if (word.startsWith("HCOUNT=")) {
                    int h = Integer.parseInt(word.substring(7));
                    // Same swap as VAL. Afterwards only a positive count is stored, so file values
                    // -1 and 0 leave the implicit H count unset.
                    switch (h) {
                        case -1:
                            h = 0;
                            break;
                        case 0:
                            h = -1;
                            break;
                    }
                    if (h > 0) {
                        a.setImplicitHcount(h);
                    }
                } else if (word.startsWith("ATTCHPT=")) {
                    int ai = Integer.parseInt(word.substring(8));
                    // A file value of -1 is stored as 3.
                    a.setAttach(ai == -1 ? 3 : ai);
                } else if (word.startsWith("RGROUPS=")) {
                    // Only the word after the count is parsed, so a single R-group id is taken.
                    // For example, RGROUPS=(1 5) sets 5.
                    word = readWordV3(mi); // skip count
                    if (word.endsWith(")")) {
                        word = word.substring(0, word.length() - 1);
                    }
                    a.setRgroup(
                            Integer.parseInt(word));
                } else if (word.startsWith("INVRET=")) {
                    a.setReactionStereo(Integer.parseInt(word.substring(7)));
                } else if (word.startsWith("SUBST=")) {
                    int sub = Integer.parseInt(word.substring(6));
                    // SUBST: 0 leaves the property unset and -1 is stored as 0. RBCNT below
                    // follows the same rule, while UNSAT only skips 0. Words that match no prefix
                    // are ignored.
                    if (sub == 0) {
                        continue;
                    }
                    if (sub == -1) {
                        sub = 0;
                    }
                    a.setQProp("s", sub);
                } else if (word.startsWith("UNSAT=")) {
                    int sub = Integer.parseInt(word.substring(6));
                    if (sub == 0) {
                        continue;
                    }
                    a.setQProp("u", sub);
                } else if (word.startsWith("RBCNT=")) {
                    int sub = Integer.parseInt(word.substring(6));
                    if (sub == 0) {
                        continue;
                    }
                    if (sub == -1) {
                        sub = 0;
                    }
                    a.setQProp("rb", sub);
                }
            }
        }
        // If every atom is at the origin, the dimension is 0. Otherwise it is at least 2, and a 3
        // set above is kept.
        if (planar != 0) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }

        readLineV3(mi); // should be "END ATOM"
        if (!mi.currentLine.startsWith("END ATOM")) {
            throw new IOException("Atom block does not end with `END ATOM'");
        }
        return atNumbers;
    }

    /**
     * Reads nb bond lines and adds one MolBond per distinct atom pair; a second bond between an
     * already bonded pair is skipped. Flags are ORed onto the type held in the low bits: CFG 1/2/3
     * adds 0x08/0x18/0x10, TOPO 1/2 adds 0x200/0x400 and STBOX=1 adds 0x100. Example: type 2 with
     * CFG=3 and TOPO=1 gives 2 | 0x10 | 0x200 = 0x212.
     */
    static void readBondBlockV3(MolImport mi, Molecule mol, int nb, int atNumbers[]) throws IOException, NumberFormatException {
        for (int i = 0; i < nb; i++) {
            readLineV3(mi);
            atoiV3(mi); // skip bond index
            int type = atoiV3(mi); // type
            // Types 1 to 7 are kept as they are, and anything outside 1 to 8 is rejected.
            if (type == 8) {
                type = 0; // "any" bond
            } else if (type < 1 || type > 8) {
                throw new IOException("Bad bond type " + type);
            }
            int bt = type;
            // atoms
            int atno1 = atoiV3(mi);
            int atno2 = atoiV3(mi);
            // Atom numbers are checked against the possibly grown atNumbers length and then mapped
            // to atom positions.
            if (atno1 < 1 || atno1 > atNumbers.length || atno2 < 1 || atno2 > atNumbers.length || atno1 == atno2) {
                throw new IOException("Invalid atom indices in bond definition (" + atno1 + ", " + atno2 + ")");
            }
            atno1 = atNumbers[atno1 - 1];
            atno2 = atNumbers[atno2 - 1];

            // optional properties
            String word;
            while ((word = readWordV3(mi)) != null) {
                if (word.startsWith("CFG=")) {
                    switch (word.charAt(4)) {
                        case '1':
                            bt |= 0x08; // up
                            break;
                        case '2':
                            bt |= 0x18; // either
                            break;
                        case '3':
                            bt |= 0x10; // down
                            break;
                    }
                } else if (word.startsWith("TOPO=")) {
                    switch (word.charAt(5)) {
                        case '1':
                            bt |= 0x200; // ring
                            break;
                        case '2':
                            bt |= 0x400; // chain
                            break;
                    }
                } else if (word.startsWith("STBOX=")) {
                    if (word.charAt(6) == '1') {
                        bt |= 0x100;
                    }
                }
            }

            MolAtom atom1 = mol.getAtom(atno1);
            MolAtom atom2 = mol.getAtom(atno2);
            if (!atom1.isBoundTo(atom2)) {
                mol.add(new MolBond(atom1, atom2, bt));
            }
        }
        readLineV3(mi); // should be "END BOND"
        if (!mi.currentLine.startsWith("END BOND")) {
            throw new IOException("Bond block does not end with `END BOND'");
        }
    }

    /**
     * Reads, after LINKNODE, the minimum and maximum repetition counts and the number of atom
     * pairs, then that many pairs of file atom numbers. The first atom of each pair gets the
     * repetition range. The second atom, if nonzero, is converted to its ligand index on the first
     * atom and stored in slot i; a 0 stores -1.
     */
    private static void readLinkNodeV3(MolImport mi, Molecule mol, int atNumbers[]) throws NumberFormatException {
        MolAtom a1, a2;
        int minus = atoiV3(mi), plus = atoiV3(mi), na = atoiV3(mi);
        for (int i = 0; i < na; i++) {
            int atno1 = atoiV3(mi);
            int atno2 = atoiV3(mi);
            a1 = mol.getAtom(atNumbers[atno1 - 1]);
            a1.setMinRepetitions(minus);
            a1.setMaxRepetitions(plus);
            CNode a2p = atno2 == 0 ? null : mol.getNode(atNumbers[atno2 - 1]);
            a1.setLinkNodeOuterAtom(i, atno2 == 0 ? -1 : a1.getLigandIndex(a2p));
        }
    }

    /**
     * Reads nsg S-group lines, creating each S-group from its type word through SGROUP_TYPES and
     * applying its attribute words. PARENT references are queued in vv as (child, zero-based
     * parent index) pairs and resolved only after every S-group exists, since a parent may be
     * listed after its child. Top-level S-groups then get consecutive residue numbers, and
     * correctSgroup runs on every S-group in mol. Expects BEGIN SGROUP to be current and ends on
     * END SGROUP.
     */
    private static void readSgroupBlockV3(MolImport mi, Molecule mol, int nsg, int atNumbers[]) throws IOException, NumberFormatException {
        Vector vv = new Vector();
        // Counts S-groups in file order; each member atom is tagged with the index of its S-group.
        int residue = 0;
        for (int i = 0; i < nsg; i++) {
            readLineV3(mi);
            atoiV3(mi); // skip index

            // type
            String content = readWordV3(mi);
            // An unknown type word aborts the read.
            Integer type = (Integer) MolImport.SGROUP_TYPES.get(content);
            if (type == null) {
                throw new IOException("Unknown S-group type \"" + content + "\"");
            }
            Sgroup sgroup = mi.createSgroup(mol, type);

            // read attributes
            while ((content = readWordV3(mi)) != null) {
                if (content.startsWith("ATOMS=(")) {
                    MolAtom atoms[] = readAtomsV3(mi, mol, content, atNumbers);
                    for (int j = 0; j < atoms.length; j++) {
                        mol.setSgroupParent(atoms[j], sgroup, true);
                        atoms[j].setResidueSeq(residue);
                    }
                } else if (content.startsWith("PATOMS=(")) {
                    // PATOMS and MULT are valid only on a MultipleSgroup; on another type the cast
                    // throws ClassCastException. The DATA attributes below likewise need a
                    // DataSgroup.
                    MultipleSgroup ms = (MultipleSgroup) sgroup;
                    String s = content.substring(8); // skip "PATOMS=("
                    // The count may be glued to the parenthesis or come as the next word, as in
                    // readAtomsV3.
                    if (s.length() == 0) {
                        s = readWordV3(mi); // count
                        if (s.endsWith(")")) {
                            s = s.substring(0, s.length() - 1);
                        }
                    }
                    int ai = Integer.parseInt(s);
                    for (int j = 0; j < ai; j++) {
                        s = readWordV3(mi);
                        if (j == ai - 1 && s.endsWith(")")) {
                            s = s.substring(0, s.length() - 1);
                        }
                        MolAtom a = mol.getAtom(atNumbers[Integer.parseInt(s) - 1]);
                        mol.setSgroupParent(a, sgroup, true);
                        ms.setRepeatingUnitAtom(a, true);
                        a.setResidueSeq(residue);
                    }
                } else if (content.startsWith("LABEL=")) {
                    sgroup.setSubscript(content.substring(6));
                } else if (content.startsWith("MULT=")) {
                    int mult = Integer.parseInt(content.substring(5));
                    ((MultipleSgroup) sgroup).setMultiplier(mult);
                } else if (content.startsWith("CONNECT=")) {
                    sgroup.setConnectivity(
                            MolImport.readSgroupConnectivity(content.substring(8)));
                } else if (content.startsWith("PARENT=")) {
                    // File parent numbers are 1-based; the stored index is later looked up as a
                    // position in mol's S-group list.
                    int par = Integer.parseInt(content.substring(7));
                    vv.addElement(sgroup);
                    vv.addElement(new Integer(par - 1));
                } else if (content.startsWith("ESTATE=")) {
                    // Only the value E records the S-group, in a table created on first need.
                    if (content.substring(7).equals("E")) {
                        if (mi.expandedSgroups == null) {
                            mi.expandedSgroups = new Hashtable();
                        }
                        mi.expandedSgroups.put(sgroup, Boolean.TRUE);
                    }
                } else if (content.startsWith("CBONDS=")) {
                    // ignored
                } else if (content.startsWith("FIELDNAME=")) {
                    content = content.substring(10);
                    DataSgroup ds = (DataSgroup) sgroup;
                    ds.setFieldName(content);
                } else if (content.startsWith("FIELDINFO=")) {
                    content = content.substring(10);
                    DataSgroup sd = (DataSgroup) sgroup;
                    String type2 = null, units = null;
                    // The first two characters are the field type and the rest are the units.
                    // Example: FIELDINFO="N kg" gives type "N " and units kg. A value of two
                    // characters or fewer becomes the units, with a blank type.
                    if (content.length() > 2) {
                        type2 = content.substring(0, 2);
                        units = content.substring(2);
                    } else {
                        type2 = "  ";
                        units = content;
                    }
                    sd.setFieldType(type2);
                    // Empty units are not stored.
                    if (units != null && !units.equals("")) {
                        sd.setUnits(units);
                    }
                } else if (content.startsWith("FIELDDISP=")) {
                    content = content.substring(10);
                    mi.readSDDValue((DataSgroup) sgroup, content);
                } else if (content.startsWith("QUERYTYPE=")) {
                    content = content.substring(10);
                    ((DataSgroup) sgroup).setQueryCode(content);
                } else if (content.startsWith("QUERYOP=")) {
                    content = content.substring(8);
                    ((DataSgroup) sgroup).setQueryOp(content);
                } else if (content.startsWith("FIELDDATA=")) {
                    content = content.substring(10);
                    ((DataSgroup) sgroup).addDataLine(content);
                }
            }
            residue++;
        }
        // Parent links are resolved now that every S-group of the block exists.
        for (int i = 0; i < vv.size(); i += 2) {
            Sgroup child = (Sgroup) vv.elementAt(i);
            Sgroup par = mol.getSgroup(((Integer) vv.elementAt(i + 1)).intValue());
            par.addChildSgroup(child);
        }
        residue = 0;
        // Residues are renumbered from 0 over top-level S-groups only, in list order, and
        // setResidues receives each one with its number.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getParentSgroup() == null) {
                MolImport.setResidues(sgroup, residue++);
            }
            mi.correctSgroup(sgroup);
        }

        readLineV3(mi); // should be "END SGROUP"
        if (!mi.currentLine.startsWith("END SGROUP")) {
            throw new IOException("S-group block does not end with `END SGROUP'");
        }
    }

    /**
     * Called with currentLine on "BEGIN RGROUP n". Reads RLOGIC and CTAB members up to END RGROUP,
     * then one more line, so currentLine is what follows the block; readRxnV3 relies on this for
     * its loop. Without an RLOGIC line the R-group keeps the default logic that addRgroup gave it.
     */
    static void readRgroupBlockV3(MolImport mi, RgMolecule rgf) throws IOException {
        Object rlogic[] = new Object[2];
        mi.currentColumn = 12; // skip "BEGIN RGROUP"
        int lbl = atoiV3(mi);
        String s = readLineV3(mi);
        // Several RLOGIC lines write into the same buffer, so the last one wins.
        while (!s.startsWith("END RGROUP")) {
            if (s.startsWith("RLOGIC")) {
                readRlogicLine(mi, lbl, true, rlogic);
            } else if (s.startsWith("BEGIN CTAB")) {
                Molecule m = new Molecule();
                readCtabV3(mi, m);
                m.setInputFormat("mol:V3");
                rgf.addRgroup(lbl, m);
            } else {
                throw new IOException("RLOGIC or BEGIN CTAB expected");
            }
            s = readLineV3(mi);
        }
        // Logic is applied after the members are added so findRgroupIndex can locate the R-group;
        // a negative index drops the logic.
        int rNum = rgf.findRgroupIndex(lbl);
        if (rNum >= 0 && rlogic[0] != null) {
            String range = (String) rlogic[1];
            try {
                rgf.setRlogic(rNum, ((Integer) rlogic[0]).intValue());
                rgf.setRlogicRange(rNum, range);
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        readLineV3(mi);
    }

    /**
     * The nobj object lines are consumed without being parsed; only the closing line is checked.
     */
    private static void read3DBlockV3(MolImport mi, int nobj) throws IOException, NumberFormatException {
        for (int i = 0; i < nobj; i++) {
            readLineV3(mi);
        }
        readLineV3(mi); // should be "END OBJ3D"
        if (!mi.currentLine.startsWith("END OBJ3D")) {
            throw new IOException("3D block does not end with `END OBJ3D'");
        }
    }

    /**
     * Reads collection lines until END COLLECTION. Stereo group lines set a group type of 1, 2 or
     * 3 and a group number on the listed atoms. Absolute groups always get number 1, while
     * relative and racemic groups need a positive number. Highlight lines set sequence 1 on the
     * listed atoms and bonds. Other lines are ignored.
     */
    private static void readCollectionBlockV3(MolImport mi, Molecule mol, int atNumbers[]) throws IOException, NumberFormatException {
        String s;
        for (s = readLineV3(mi); s != null && !s.startsWith("END COLLECTION"); s = readLineV3(mi)) {
            if (s.startsWith("MDLV30/STE")) {
                int status, num = 1;
                // The absolute tag is recognised only with its trailing space; without it the line
                // fails as an invalid stereo group specification.
                if (s.startsWith("MDLV30/STEABS ")) {
                    status = 1; // absolute
                    mi.currentColumn = 14; //skip "MDLV30/STEABS "
                } else if (s.startsWith("MDLV30/STEREL")) {
                    status = 2; // relative
                    mi.currentColumn = 13; //skip "MDLV30/STEREL"
                    num = atoiV3(mi);
                } else if (s.startsWith("MDLV30/STERAC")) {
                    status = 3; // racemic
                    mi.currentColumn = 13; //skip "MDLV30/STERAC"
                    num = atoiV3(mi);
                } else {
                    throw new IOException("Invalid stereo group specification");
                }
                if ((status == 2 || status == 3) && num <= 0) {
                    throw new IOException("Invalid stereo group number");
                }
                // On a stereo line any word other than an ATOMS list is an error, whereas the
                // highlight branch ignores unknown words.
                while ((s = readWordV3(mi)) != null) {
                    if (s.startsWith("ATOMS=(")) {
                        MolAtom atms[] = readAtomsV3(mi, mol, s, atNumbers);
                        for (int k = 0; k < atms.length; k++) {
                            atms[k].setStereoGroupType(status);
                            atms[k].setStereoGroupNumber(num);
                        }
                    } else {
                        throw new IOException("Unexpected token " + s);
                    }
                }
            } else if (s.startsWith("MDLV30/HILITE ")) {
                mi.currentColumn = 13; //skip "MDLV30/HILITE"
                while ((s = readWordV3(mi)) != null) {
                    if (s.startsWith("ATOMS=(")) {
                        MolAtom atms[] = readAtomsV3(mi, mol, s, atNumbers);
                        for (int k = 0; k < atms.length; k++) {
                            atms[k].setSetSeq(1);
                        }
                    } else if (s.startsWith("BONDS=(")) {
                        MolBond bonds[] = readBondsV3(mi, mol, s);
                        for (int k = 0; k < bonds.length; k++) {
                            bonds[k].setSetSeq(1);
                        }
                    }
                }
            }
        }
        // s is null only when the stream ended before END COLLECTION.
        if (s == null) {
            throw new IOException("Premature end of file");
        }
    }

    /**
     * Parses "ATOMS=(n i1 ... in)". The count may be glued to "(" or follow as a separate word.
     * Indexes are the file's 1-based atom numbers, mapped to positions through atNumbers.
     */
    private static MolAtom[] readAtomsV3(MolImport mi, MoleculeGraph gr, String s, int atNumbers[]) throws IOException {
        int cnt;
        s = s.substring(7); // skip "ATOMS=("
        // Example: ATOMS=(2 4 7) leaves "2" here. The words 4 and 7) follow, the last one loses
        // its parenthesis, and the atoms at atNumbers[3] and atNumbers[6] are returned. For
        // ATOMS=( 2 4 7) the remainder is empty, so the count is read as the next word.
        if (s.length() == 0) {
            s = readWordV3(mi); // count
            if (s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        cnt = Integer.parseInt(s);
        MolAtom m[] = new MolAtom[cnt];
        for (int k = 0; k < cnt; k++) {
            s = readWordV3(mi);
            if (k == cnt - 1 && s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
            m[k] = gr.getAtom(atNumbers[Integer.parseInt(s) - 1]);
        }
        return m;
    }

    /**
     * Same list syntax as readAtomsV3 for BONDS=(n b1 ... bn), but the 1-based bond numbers are
     * used directly as positions in gr, with no mapping array.
     */
    private static MolBond[] readBondsV3(MolImport mi, MoleculeGraph gr, String s) throws IOException {
        int cnt;
        s = s.substring(7); // skip "BONDS=("
        if (s.length() == 0) {
            s = readWordV3(mi); // count
            if (s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        cnt = Integer.parseInt(s);
        MolBond b[] = new MolBond[cnt];
        for (int k = 0; k < cnt; k++) {
            s = readWordV3(mi);
            if (k == cnt - 1 && s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }
            b[k] = gr.getBond(Integer.parseInt(s) - 1);
        }
        return b;
    }

    /** move current column to start of the next word (skip whitespace) */
    private static boolean goToWordStartV3(MolImport mi) {
        String s = mi.currentLine;
        int cc = mi.currentColumn;
        if (cc >= s.length()) {
            return false;
        }
        char c = s.charAt(cc);
        // The scan stops at the last character even if it is whitespace. A line with only trailing
        // blanks therefore returns true with the column on a blank; readWordV3 then finds an empty
        // word and returns null, atoiV3 returns -1 and atofV3 returns 0.0.
        while ((c == ' ' || c == '\t')
                && cc < s.length() - 1) { // ignore whitespace
            c = s.charAt(++cc);
        }
        mi.currentColumn = cc;
        return cc < s.length();
    }

    /** moves cc to the first character after the end of the word */
    private static int findWordEndV3(MolImport mi) throws IOException {
        // Example: for the text ab"c d"e f from column 0, the quoted part is skipped as a whole
        // and the scan stops at the blank before f, returning 8. A doubled quote inside quotes
        // does not close them. Returns the line length when the word runs to the end.
        String s = mi.currentLine;
        int cc = mi.currentColumn;
        char c = s.charAt(cc);
        while (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
            // stop at whitespace
            if (c == '"') {
                while (true) {
                    cc = s.indexOf('"', cc + 1);
                    if (cc == -1) {
                        throw new IOException("Unclosed quotation mark.");
                    }
                    // does another '"' follow immediately?
                    if (cc + 1 < s.length() && s.charAt(cc + 1) == '"') {
                        ++cc;
                    } else {
                        break;
                    }
                }
            }
            if (++cc >= s.length()) {
                return cc;
            }
            c = s.charAt(cc);
        }
        return cc;
    }

    /** returns -1 if digit is not found. Moves current position to the first character after the number */
    private static int atoiV3(MolImport mi) {
        // Only unsigned digit runs are read. A word starting with '-' or a letter gives -1 and
        // leaves the column on it, so the next call sees the same word. Example: from "  12 x" the
        // value 12 is returned with the column on the blank after it.
        if (!goToWordStartV3(mi)) {
            return -1;
        }
        String s = mi.currentLine;
        int cc = mi.currentColumn;
        char c = s.charAt(cc);
        if (c >= '0' && c <= '9') {
            int k = 0;
            while (c >= '0' && c <= '9') {
                k = k * 10 + (c - '0');
                if (++cc >= s.length()) {
                    break;
                }
                c = s.charAt(cc);
            }
            mi.currentColumn = cc;
            return k;
        } else {
            return -1;
        }

    }

    /*
     * moves current column to the first character
     * after the float number
     */
    private static double atofV3(MolImport mi) {
        // A missing value yields 0.0. A leading + is skipped, and the following run of digits,
        // '.', '-', 'e' and 'E' is parsed by Double.valueOf, so a malformed run such as 1.2.3
        // throws NumberFormatException. Example: " -1.5e2 0" gives -150.0 with the column on the
        // following blank.
        if (!goToWordStartV3(mi)) {
            return 0.0;
        }
        String s = mi.currentLine;
        int cc = mi.currentColumn;
        char c = s.charAt(cc);
        if (c == '+') {
            mi.currentColumn = ++cc;
            if (cc >= s.length()) {
                return 0.0;
            }
            c = s.charAt(cc);
        }
        if (c >= '0' && c <= '9' || c == '.' || c == '-') {
            int ei = cc;
            while (c >= '0' && c <= '9' || c == '.' || c == '-' || c == 'e' || c == 'E') {
                if (++ei >= s.length()) {
                    break;
                }
                c = s.charAt(ei);
            }
            mi.currentColumn = ei;
            return Double.valueOf(s.substring(cc, ei)).doubleValue();
        } else {
            return 0.0;
        }
    }

    /**
     * returns null if no word is found.
     * Moves current position to
     * the first character after the word
     */
    private static String readWordV3(MolImport mi) throws IOException {
        if (!goToWordStartV3(mi)) {
            return null;
        }
        // Quotes are handled in two steps: findWordEndV3 keeps quoted blanks inside the word, and
        // dequotify then removes the quote marks.
        String s = mi.currentLine;
        int cc = mi.currentColumn;
        int ce = findWordEndV3(mi);
        mi.currentColumn = ce; // cc points to the first character of the word
        String content = (ce > cc) ? dequotify(s.substring(cc, ce)) : null;
        return content;
    }

    /**
     * Removes every double quote, except that each doubled pair leaves one quote. Example: the six
     * characters "a""b" become a"b. The first quote is removed; the pair keeps its second quote
     * because the search resumes after it; the last quote is removed.
     */
    private static String dequotify(String s) {
        int c = 0;
        while ((c = s.indexOf("\"", c)) != -1) {
            int q = c;
            if (q + 1 < s.length() && s.charAt(q + 1) == '"') {
                c = q + 1; // doubled quote: keep the second one
            }
            s = s.substring(0, q) + s.substring(q + 1);
        }
        return s;
    }

    /**
     * Reads the atom type word, which may be quoted with ' or " to contain blanks. An unquoted
     * type ends at the first blank, so a NOT list that contains a blank must be quoted. A
     * bracketed list, optionally prefixed by NOT, stores the element numbers of its
     * comma-separated entries and rejects any entry with a negative numOf; for example [C,N,O]
     * gives three entries. A single symbol for which numOf returns 0 becomes an alias with the
     * symbol as its text.
     */
    private static void readTypeV3(MolImport mi, MolAtom atom) throws IOException {
        if (!goToWordStartV3(mi)) {
            throw new IOException("Cannot read atom type");
        }
        String s = mi.currentLine;
        int start = mi.currentColumn;
        char c = s.charAt(start);
        int ei = start;
        if (c == '\'' || c == '"') {
            char quote = c;
            start++;
            ei++;
            if (ei >= s.length()) {
                throw new IOException("Cannot read atom type");
            }
            c = s.charAt(ei);
            while (c != quote && ei < s.length()) {
                ++ei;
                if (ei < s.length()) {
                    c = s.charAt(ei);
                }
            }
        } else {
            c = s.charAt(ei);
            while (c != ' ' && ei < s.length()) {
                ++ei;
                if (ei < s.length()) {
                    c = s.charAt(ei);
                }
            }
        }
        // ei + 1 steps over the closing quote or the terminating blank.
        mi.currentColumn = ei + 1;
        String sym = s.substring(start, ei);
        if (sym.startsWith("NOT") || sym.startsWith("[")) { // atom list
            int atno = sym.startsWith("NOT") ? 238 : 110; // NOT list : list
            int s1 = sym.indexOf('[');
            int s2 = sym.indexOf(']');
            if (s1 < 0 || s2 < 0 || s1 > s2) {
                throw new IOException("atom list with unmatched square bracket");
            }
            sym = sym.substring(s1 + 1, s2);
            StringTokenizer st = new StringTokenizer(sym, ",");
            int alen = st.countTokens();
            int alist[] = new int[alen];
            for (int j = 0; j < alist.length; j++) {
                sym = st.nextToken().trim();
                alist[j] = MolAtom.numOf(sym);
                if (alist[j] < 0) {
                    throw new IOException("unknown atom type \"" + sym + "\"");
                }
            }
            atom.setAtno(atno);
            atom.setList(alist);
        } else { // single atom
            int ano = MolAtom.numOf(sym);
            if (ano == 0) {
                ano = 117; // alias
            }
            atom.setAtno(ano);
            atom.setMassnoIfKnown(sym);
            if (ano == 117) {
                atom.setAliasstr(sym);
            }
        }
    }

    /**
     * Builds one logical line. Each physical line loses its first 7 characters, any trailing
     * backslash with its line separator, and a final '-' that joins it to the next line. Example:
     * BEGIN ATO- followed by M, each after the prefix, gives BEGIN ATOM. A null line, or one
     * shorter than 7 characters, is returned unchanged. The result becomes mi.currentLine with
     * column 0, the state the word readers start from.
     */
    private static String readLineV3(MolImport mi) throws IOException {
        StringBuffer sb = new StringBuffer();
        String s;
        do {
            s = mi.molInputStream.readLine();
            if (s == null || s.length() < 7) {
                mi.currentLine = s;
                mi.currentColumn = 0;
                return s;
            }
            s = s.substring(7); // skip "M  V30 "

            // remove trailing backslash and line separators if any
            if (s.endsWith("\\\r\n")) {
                s = s.substring(0, s.length() - 3);
            } else if (s.endsWith("\\\r") || s.endsWith("\\\n")) {
                s = s.substring(0, s.length() - 2);
            } else if (s.endsWith("\\")) {
                s = s.substring(0, s.length() - 1);
            }
            // a trailing '-' continues the line
            if (s.endsWith("-")) {
                sb.append(s.substring(0, s.length() - 1));
            } else {
                sb.append(s);
            }
        } while (s.endsWith("-"));
        mi.currentLine = sb.toString();
        mi.currentColumn = 0;
        return mi.currentLine;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers such as
     * correctMUL need not handle ClassNotFoundException.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
