/*
 * Reads MRV or CML markup from the input stream into an MDocument. readDocument skips ahead to the
 * first molecule, reaction or MDocument tag, clears or creates the document, and fills it with a
 * plain molecule, a reaction or, through readDocument0, a whole document of structures, movies and
 * graphics objects. Inside a document, the first structure becomes the main molecule graph and the
 * first movie becomes the document movie; the rest are added as ordinary objects. Atom set points
 * are collected with their raw atomRefs text while graphics are read, and are resolved only after
 * all objects are in place, because a reference such as m2.a5 counts molecules across every
 * chemical struct via findMol.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  <code>MrvImport</code> imports <code>MDocument</code>-s
 *  from MRV.
 */
public class MrvImport extends CmlImport implements MDocumentImportIface {
    /**
     * Set once an MDocument tag has been read and not cleared by the code here; skipToNext uses it
     * to choose between its own line scan for the closing MDocument tag and the inherited skip.
     */
    private boolean isDocument = false;
    /**
     * Reused by every graphics object: cleared, filled with the start-tag attributes, then
     * extended by Field children, and finally copied onto the object.
     */
    private Properties attrHash = new Properties();


    // pairs of MAtomSetPoint and its atom reference string
    private Vector atomSetPointVector;



    /**
     *  Reads one molecule and all the graphics objects
     *  from the input into
     *  <code>MDocument</code>. The <code>MDocument</code>
     *  will be cleared before reading.
     *
     *  If there is no more data in the stream then
     *  <tt>null</tt> is returned.
     *
     *  <p>For method reference see {@link MDocumentImportIface}.
     */
    public MDocument readDocument(MDocument mdoc) throws IOException {
        String tag = null;
        // Leading tags that are not one of the three document-level tags are passed over: closing
        // ones are ignored, opening ones have their whole content skipped.
        while ((tag = readNextTag()) != null) {
            if (tag.equals("molecule") ||
                tag.equals("reaction") ||
                tag.equals("MDocument")) {
                // A closing (not self-closing) molecule, reaction or MDocument tag here means
                // there is no further record, so null is returned before the caller's document is
                // touched.
                if (isTagClosing() && !isTagSingle()) {
                    return null;
                }
                break;
            }
            if (!isTagClosing()) {
                skipTag(tag);
            }
        }
        // Past this point a given document is cleared even when the stream turns out to be
        // exhausted.
        if (mdoc == null) {
            mdoc = new MDocument(new Molecule());
        } else {
            mdoc.clear();
        }

        // The colour sets are attributes of the MDocument start tag, so they must be read now,
        // before readDocument0 moves the reader on; readSetRGB returns parallel rows, indices in
        // set[0] and values in set[1].
        if (tag != null && tag.equals("MDocument")) {
            int[][] set;
            if ((set = readSetRGB("atomSetRGB")) != null) {
                for (int i = 0; i < set[0].length; i++) {
                    mdoc.setAtomSetRGB(set[0][i], set[1][i]);
                }
            }
            if ((set = readSetRGB("bondSetRGB")) != null) {
                for (int i = 0; i < set[0].length; i++) {
                    mdoc.setBondSetRGB(set[0][i], set[1][i]);
                }
            }
        }

        // The main graph is cast to Molecule; a reaction or R-group molecule is also a Molecule,
        // which the branches below rely on.
        Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
        // Position of the tag just found, recorded as the start position of whatever is read next.
        long tagpos = getCurrentTagFilePos();

        if (tag != null && tag.equals("molecule")) {
            // A reaction-typed main graph cannot hold a single molecule, so it is replaced by a
            // fresh Molecule.
            if (mol instanceof RxnMolecule) {
                mol = new Molecule();
                mdoc.setMainMoleculeGraph(mol);
            }
            mol.clearForImport("cml");
            mdoc.setInputFormat("cml");
            mdoc.setStartPosition(tagpos);
            readMol0(mol);
            mdoc.setEndPosition(getCurrentTagFilePos());
        } else if (tag != null && tag.equals("reaction")) {
            RxnMolecule rxn = null;
            // A reaction is read into an existing reaction when possible: the main graph itself,
            // or the root of an R-group molecule, which gets a new reaction root if its current
            // root is not one.
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule)mol;
            } else if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule)mol;
                Molecule root = rg.getRoot();
                if (root instanceof RxnMolecule) {
                    rxn = (RxnMolecule)root;
                } else {
                    rg.setRoot(rxn = new RxnMolecule());
                }
            }
            if (rxn == null) {
                mdoc.setMainMoleculeGraph(rxn = new RxnMolecule());
            }
            rxn.clearForImport("cml");
            mdoc.setInputFormat("cml");
            mdoc.setStartPosition(tagpos);
            readReaction(rxn);
            mdoc.setEndPosition(getCurrentTagFilePos());
        } else if (tag != null && tag.equals("MDocument")) {
            isDocument = true;
            mdoc.setInputFormat("mrv");
            mdoc.setStartPosition(tagpos);
            readDocument0(mdoc);
            mdoc.setEndPosition(getCurrentTagFilePos());
        } else {
            mol.clearForImport("cml");
            mol.setStartPosition(tagpos);
            mol.setEndPosition(tagpos);
            mdoc.setInputFormat("cml");
            mdoc.setStartPosition(tagpos);
            mdoc.setEndPosition(tagpos);
            return null;
        }
        ((Molecule)mdoc.getMainMoleculeGraph()).setGUIContracted(false);
        return mdoc;
    }

    private void readDocument0(MDocument mdoc) throws IOException {
        int mainucount = 0;
        int moviecount = 0;
        atomSetPointVector = null;
        int structcount = 0;
        String tag;
        while ((tag = readNextTag()) != null) {
            MObject o = null;
            Molecule m = null;
            MMoleculeMovie mm = null;
            // The closing tag resolves pending atom set points and ends the document; another
            // opening MDocument tag inside a document raises an IOException.
            if (tag.equals("MDocument")) {
                if (isTagClosing()) {
                    if (atomSetPointVector != null) {
                        setAtomSetPoints(mdoc);
                    }
                    return;
                }
                throw new IOException("unexpected end of file");
            } else if (tag.equals("propertyList")) {
                readPropertyList(mdoc.properties());
            } else if (tag.equals("guiProperties")) {
                // The closing tag comes round here again and is passed over.
                if (!isTagClosing() && "propertyList".equals(readNextTag())) {
                    MPropertyContainer gui = new MPropertyContainer();
                    readPropertyList(gui);
                    mdoc.setGUIPropertyContainer(gui);
                }
            } else if (tag.equals("MChemicalStruct")) {
                // Only the first MChemicalStruct may reuse the existing main graph so it is filled
                // in place; later structs, or a main graph that is not a Molecule, get a null
                // target and thus new molecule objects.
                MoleculeGraph m0 = ((structcount == 0) ?
                                    mdoc.getMainMoleculeGraph() :
                                    null);
                if (!(m0 instanceof Molecule)) {
                    m0 = null;
                }
                structcount++;
                o = readChemicalStruct((Molecule)m0);
                if (o != null) {
                    m = (Molecule)((MChemicalStruct)o).getMoleculeGraph();
                }
            } else if (tag.equals("MMoleculeMovie")) {
                o = mm = readMoleculeMovie();
            } else if (tag.equals("MPolyline")) {
                o = new MPolyline();
                initGraphicsObject(o, tag);
            } else if (tag.equals("MEFlow")) {
                o = new MEFlow();
                initGraphicsObject(o, tag);
            } else if (tag.equals("MRectangle")) {
                o = new MRectangle();
                initGraphicsObject(o, tag);
            } else if (tag.equals("MTextBox")) {
                o = new MTextBox();
                initGraphicsObject(o, tag);
            } else if (!isTagClosing()) {
                skipTag(tag);
            }
            // The first struct that yields a molecule graph becomes the main graph and the first
            // movie becomes the document movie, both moved to the front; every later struct, movie
            // and all graphics objects are appended in reading order.
            if (o != null) {
                if (m != null && mainucount == 0) {
                    mdoc.setMainMoleculeGraph(m);
                    mdoc.moveMainMoleculeGraphToFront();
                    mainucount++;
                } else if (mm != null && moviecount == 0) {
                    mdoc.setMoleculeMovie(mm);
                    mdoc.moveMoleculeMovieToFront();
                    moviecount++;
                } else {
                    mdoc.addObject(o);
                }
            }
        }
        // If the stream ends without a closing MDocument tag, the pending atom set points are
        // still resolved before returning normally.
        if (atomSetPointVector != null) {
            setAtomSetPoints(mdoc);
        }
    }


    /**
     * Entries come in pairs, the point at an even index and its atomRefs text at the next index;
     * for example "m1.a3 m2.a1" gives a two-atom set, the third atom of molecule 1 and the first
     * of molecule 2, and each part is split at the dot.
     */
    private void setAtomSetPoints(MDocument mdoc) throws IOException {
        for (int i = 0; i < atomSetPointVector.size(); i += 2) {
            MAtomSetPoint point =
                (MAtomSetPoint)atomSetPointVector.elementAt(i);
            String atomrefs = (String)atomSetPointVector.elementAt(i+1);
            StringTokenizer st = new StringTokenizer(atomrefs);
            int n = st.countTokens();
            MolAtom[] aset = new MolAtom[n];
            for (int j = 0; j < n; j++) {
                String ref = st.nextToken();
                StringTokenizer st0 = new StringTokenizer(ref, ".");
                // A token without a dot makes the second nextToken throw NoSuchElementException,
                // while a reference that resolves to no atom raises an IOException naming the
                // token.
                if ((aset[j] = findAtom(mdoc, st0.nextToken(), st0.nextToken()))
                    == null) {
                    throw new IOException("cannot find atom \"" +
                                          ref + "\"");
                }
            }
            point.setAtoms(aset);
        }
    }


    /**
     * Both references are one-based with a fixed letter prefix; "m2" and "a5" become findMol index
     * 1 and atom index 4, and a non-numeric suffix makes parseInt throw NumberFormatException.
     */
    private MolAtom findAtom(MDocument mdoc, String mref,
                             String aref) throws IOException {
        if (!mref.startsWith("m")) {
            throw new IOException("molecule reference " + mref +
                                  " does not start with character `m'");
        }
        if (!aref.startsWith("a")) {
            throw new IOException("atom reference " + aref +
                                  " does not start with character `a'");
        }
        int m = Integer.parseInt(mref.substring(1));
        int a = Integer.parseInt(aref.substring(1));
        if (m < 1 || a < 1) {
            throw new IOException("molecule or atom number less than 1");
        }
        return findMol(mdoc, m - 1).getAtom(a - 1);
    }



    /**
     * The target m decides where the first molecule or reaction is read; once a structure has been
     * read, further molecule or reaction tags are not parsed into it.
     */
    private MChemicalStruct readChemicalStruct(Molecule m) throws IOException {
        String tag;
        MChemicalStruct cs = null;
        Molecule mol = null;
        while ((tag = readNextTag()) != null) {
            if (tag.equals("MChemicalStruct") && isTagClosing()) {
                return cs;
            } else if (tag.equals("molecule")) {
                if (mol == null) {
                    // A plain or R-group molecule target is filled in place; no target, or a
                    // reaction target, gets a new Molecule for a molecule tag.
                    if (m == null || m instanceof RxnMolecule) {
                        mol = new Molecule();
                    } else {
                        mol = m;
                    }
                    mol.clearForImport("mrv");
                    readMol0(mol);
                    cs = new MChemicalStruct(mol);
                }
            } else if (tag.equals("reaction")) {
                // For an R-group target the reaction is read into its root (replaced by a new
                // reaction if needed), but the returned struct wraps the reaction itself, not the
                // R-group molecule.
                if (mol == null) {
                    RxnMolecule rxn;
                    if (m == null) {
                        (rxn = new RxnMolecule()).clearForImport("mrv");
                    } else if (m instanceof RxnMolecule) {
                        rxn = (RxnMolecule)m;
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RgMolecule) {
                        RgMolecule rg = (RgMolecule)m;
                        if (rg.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule)rg.getRoot();
                        } else {
                            rg.setRoot(rxn = new RxnMolecule());
                        }
                        rg.clearForImport("mrv");
                    } else {
                        (rxn = new RxnMolecule()).clearForImport("mrv");
                    }
                    readReaction(rxn);
                    mol = rxn;
                    cs = new MChemicalStruct(mol);
                }
            } else if (tag.equals("Rgroup")) {
                // readRgroup may wrap the structure in a new R-group molecule and struct, so both
                // cs and mol are taken from its return value.
                if (cs == null) {
                    throw new IOException("<molecule> or <reaction> " +
                                          "tag must precede <Rgroup>");
                }
                cs = readRgroup(cs);
                mol = (Molecule)cs.getMoleculeGraph();
            } else if (!isTagClosing()) {
                skipTag(tag);
            }
        }
        // Reaching end of stream before the closing MChemicalStruct tag is an error.
        throw new IOException("unexpected end of file");
    }



    /**
     * Frames are collected in document order; each MChemicalStruct is read with no target, so
     * every frame is a newly created graph.
     */
    private MMoleculeMovie readMoleculeMovie() throws IOException {
        String tag;
        Vector structs = new Vector();
        while ((tag = readNextTag()) != null) {
            if (tag.equals("MMoleculeMovie") && isTagClosing()) {
                Molecule[] frames = new Molecule[structs.size()];
                structs.copyInto(frames);
                return new MMoleculeMovie(frames);
            } else if (tag.equals("MChemicalStruct")) {
                MChemicalStruct cs = readChemicalStruct(null);
                structs.addElement(cs.getMoleculeGraph());
            } else if (!isTagClosing()) {
                skipTag(tag);
            }
        }
        throw new IOException("unexpected end of file");
    }



    private MChemicalStruct readRgroup(MChemicalStruct mcs) throws IOException {
        String tag;
        Molecule m0 = (Molecule)mcs.getMoleculeGraph();
        RgMolecule rg;
        // A second Rgroup in the same struct finds an R-group molecule already and adds to it;
        // otherwise the structure becomes the root of a new R-group molecule, wrapped in a new
        // struct that the caller must use.
        if (m0 instanceof RgMolecule) {
            rg = (RgMolecule)m0;
        } else {
            rg = new RgMolecule();
            rg.clearForImport("mrv");
            rg.setRoot(m0);
            mcs = new MChemicalStruct(rg);
        }
        // The attributes belong to the Rgroup start tag and must be read before readNextTag
        // advances; a missing rgroupID reaches parseInt as null and is reported as not an integer.
        String rgrp = getTagProperty("rgroupID");
        int rgroupid = 0;
        try {
            rgroupid = Integer.parseInt(rgrp);
        } catch (NumberFormatException ex) {
            throw new IOException("Rgroup ID \"" + rgrp +
                                  "\" is not an integer");
        }
        String thenr = getTagProperty("thenR");
        String resth = getTagProperty("restH");
        String rrange = getTagProperty("rlogicRange");
        // Each molecule child is added as a member of the same group, and the R-logic is set again
        // after each with the same attribute values.
        while ((tag = readNextTag()) != null) {
            if (tag.equals("Rgroup") && isTagClosing()) {
                return mcs;
            } else if (tag.equals("molecule")) {
                Molecule mol = new Molecule();
                mol.clearForImport("cml");
                readMol0(mol);
                rg.addRgroup(rgroupid, mol);
                setRlogic(rg, rgroupid, thenr, resth, rrange);
            } else if (!isTagClosing()) {
                skipTag(tag);
            }
        }
        throw new IOException("unexpected end of file");
    }



    private static void setRlogic(RgMolecule rg, int rgroupid,
                                  String thenr, String resth,
                                  String rrange)
        throws IOException {
        // Only the low six bits of the id and of thenR are kept, so an id of 65 is stored as 1.
        int n = rgroupid & 0x3f;
        int th = 0;
        if (thenr != null) {
            try {
                th = Integer.parseInt(thenr);
            } catch (NumberFormatException ex) {
                throw new IOException("invalid thenR value");
            }
        }
        th &= 0x3f;
        int rh = 0;
        // restH is on only for the exact strings on, 1 or true; any other value, or none, leaves
        // it off.
        if (resth != null && (resth.equals("on") ||
                              resth.equals("1") ||
                              resth.equals("true"))) {
            rh = 0x1000;
        }
        // bits 0-5: R-group id, bits 6-11: thenR, bit 12: restH
        int rlogic = n | (th << 6) | rh;
        // Worked example: id 3, thenR "2" and restH "true" give 3 | (2 << 6) | 0x1000 = 3 + 128 +
        // 4096 = 4227; the group index is looked up with the masked id.
        int index = rg.findRgroupIndex(n);
        rg.setRlogic(index, rlogic);
        if (rrange != null) {
            rg.setRlogicRange(index, rrange);
        }
    }



    private void initGraphicsObject(MObject o,
                                    String tag) throws IOException {
        // Start-tag attributes are copied before readGraphicsObject moves the reader, and Field
        // values read afterwards overwrite attributes of the same name.
        attrHash.clear();
        addTagProperties(attrHash);
        MPoint[] pts = readGraphicsObject(tag);
        for (Enumeration e = attrHash.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            try {
                // An invalid attribute is reported as an IOException carrying the setter's
                // message.
                o.setAttribute(key, attrHash.getProperty(key));
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        // The collected points are applied only when o is an MPolyline; for other objects they are
        // read and dropped.
        if (o instanceof MPolyline) {
            ((MPolyline)o).setPoints(pts);
        }
    }


    /**
     * Reads the object body up to its own closing tag, returning the points in order and adding
     * Field name/value pairs to attrHash as a side effect.
     */
    private MPoint[] readGraphicsObject(String tag) throws IOException {
        String ntag;
        Vector points = new Vector();
        while ((ntag = readNextTag()) != null) {
            if (ntag.equals("MAtomSetPoint")) {
                // The set point is created without atoms and recorded with its atomRefs text;
                // setAtomSetPoints fills in the atoms once the whole document is read.
                String atomrefs = getTagProperty("atomRefs");
                MAtomSetPoint asp = new MAtomSetPoint();
                points.addElement(asp);
                if (atomSetPointVector == null) {
                    atomSetPointVector = new Vector();
                }
                atomSetPointVector.addElement(asp);
                atomSetPointVector.addElement(atomrefs);
            } else if (ntag.equals("MPoint")) {
                String sx = getTagProperty("x");
                String sy = getTagProperty("y");
                String sz = getTagProperty("z");
                double x = 0.0;
                double y = 0.0;
                double z = 0.0;
                // Parsing stops at the first malformed coordinate, so it and the later ones stay
                // 0; x="1.5" y="abc" z="2" gives the point (1.5, 0, 0), and missing coordinates
                // are also 0.
                try {
                    if (sx != null) {
                        x = Double.valueOf(sx).doubleValue();
                    }
                    if (sy != null) {
                        y = Double.valueOf(sy).doubleValue();
                    }
                    if (sz != null) {
                        z = Double.valueOf(sz).doubleValue();
                    }
                } catch (NumberFormatException ex) {
                }
                points.addElement(new MPoint(x, y, z));
            } else if (ntag.equals("Field")) {
                String name = getTagProperty("name");
                // The Field body is its text content, and the very next tag must be its closing
                // tag, or an IOException is raised.
                String value = readData();
                attrHash.put(name, value);
                String stag = readNextTag();
                if (stag == null || !stag.equals("Field") || !isTagClosing()) {
                    throw new IOException("</Field> expected, " +
                                          stag + " found");
                }
            } else if (ntag.equals(tag)) {
                // Other tag names are ignored without skipping; a second opening tag of the
                // object's own type is rejected.
                if (isTagClosing()) {
                    MPoint[] pp = new MPoint[points.size()];
                    points.copyInto(pp);
                    return pp;
                }
                throw new IOException("nesting is not allowed");
            }
        }
        throw new IOException("unexpected end of file");
    }



    /**
     *  Searches for the next occurence of the string <tt>\</MDocument\></tt>
     *  (case insensitive) in the stream and skips to its end.
     *  If it does not find it, it reads until the end of the stream.
     *
     *  @see #readDocument
     */
    public boolean skipToNext() {
        // Inside a document the stream is scanned line by line for the closing tag in any letter
        // case; a read error is swallowed and gives false.
        if (isDocument) {
            try {
                String line = null;
                while ((line = inputStream.readLine()) != null) {
                    if (line.trim().toLowerCase().indexOf("</mdocument>") >= 0) {
                        return true;
                    }
                }
            } catch (IOException ex) {}
        } else {
            return super.skipToNext();
        }
        return false;
    }



    public MolInputStream getMolInputStream() {
        // The cast assumes the inherited input stream is a MolInputStream.
        return (MolInputStream)inputStream;
    }



    /**
     * Tokens are separated by commas or whitespace and have the form index:#hex; for example
     * "1:#10, 3:#a0" gives rgb[0] = {1, 3} and rgb[1] = {16, 160}, and a missing attribute gives
     * null.
     */
    private int[][] readSetRGB(String name) throws IOException {
        String text = getTagProperty(name);
        if (text == null) {
            return (int[][])null;
        }
        StringTokenizer st = new StringTokenizer(text, ", \t\n\r");
        int n = st.countTokens();
        int[][] rgb = new int[2][n];
        for (int i = 0; i < n; i++) {
            String tok = st.nextToken();
            int ind = tok.indexOf(':');
            if (ind < 0) {
                throw new IOException("MDocument property " +
                                      "\"" + name + "\" is in bad format");
            }
            rgb[0][i] = Integer.parseInt(tok.substring(0, ind));
            if (tok.charAt(ind + 1) != '#') {
                throw new IOException("MDocument property " +
                                      "\"" + name + "\" is in bad format, " +
                                      "hexadecimal number expected");
            }
            rgb[1][i] = Integer.parseInt(tok.substring(ind + 2), 16);
        }
        return rgb;
    }



    /**
     * Molecules get one flat zero-based index across all chemical structs in object order, with a
     * counting those already passed: a reaction adds its components list by list, an R-group
     * molecule adds its root (or its reaction components) and then its members group by group, and
     * any other graph adds one.
     */
    protected static MoleculeGraph findMol(MDocument mdoc, int ind) {
        int a, n;
        for (int i = a = 0; i < mdoc.getObjectCount(); i++) {
            MObject o = mdoc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
                if (m instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule)m;
                    Molecule mol = findInRxn(a, rxn, ind);
                    if (mol != null) {
                        return mol;
                    }
                    a += countSubMolecules(rxn);
                } else if (m instanceof RgMolecule) {
                    RgMolecule rg = (RgMolecule)m;
                    Molecule root = rg.getRoot();
                    if (root instanceof RxnMolecule) {
                        RxnMolecule rxn = (RxnMolecule)root;
                        Molecule mol = findInRxn(a, rxn, ind);
                        if (mol != null) {
                            return mol;
                        }
                        a += countSubMolecules(rxn);
                    } else if (a == ind) {
                        return root;
                    } else {
                        a++;
                    }
                    for (n = 0; n < rg.getRgroupCount(); n++) {
                        for (int j = 0; j < rg.getRgroupMemberCount(n); j++) {
                            if (a == ind) {
                                return rg.getRgroupMember(n, j);
                            }
                            a++;
                        }
                    }
                } else {
                    if (a == ind) {
                        return m;
                    }
                    a++;
                }
            }
        }
        // An index past the last counted molecule yields null.
        return (Molecule)null;
    }


    /**
     * n0 is the number of molecules counted before this reaction; with n0 = 1, list sizes 2 and 1
     * and ind = 3, the first list reaches 3, not past 3, so n0 becomes 3, and the second reaches
     * 4, giving entry 0 of the second list.
     */
    private static Molecule findInRxn(int n0, RxnMolecule rxn, int ind) {
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int listid = REACTION_LIST_IDS[i];
            int n = rxn.getStructureCount(listid);
            if (n0 + n > ind) {
                return rxn.getStructure(listid, ind - n0);
            }
            n0 += n;
        }
        return (Molecule)null;
    }


    /**
     * Counts the same lists in the same order as findInRxn, so that findMol's running index stays
     * in step when a reaction does not hold the wanted molecule.
     */
    private static int countSubMolecules(RxnMolecule rxn) {
        int n = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            n += rxn.getStructureCount(REACTION_LIST_IDS[i]);
        }
        return n;
    }


    /**
     * The molecule id is the id attribute of the tag currently being read.
     */
    protected String getMolID() {
        return getTagProperty("id");
    }
}
