/*
 * Turns molecules, reactions and R-group roots into CML-style XML text. open returns the XML
 * declaration and resets the molecule counter. convert clears the shared stringBuffer, expands
 * Sgroups on a clone and passes the result to appendMolecule, which picks the reaction, R-group or
 * plain molecule writer. Each molecule becomes a propertyList, an atomArray and a bondArray, and
 * getAtomId hands out atom ids from one Hashtable per molecule so atoms, bonds and parity
 * references agree. Protected hooks that do nothing let subclasses add output at fixed points;
 * beginTag sets attrExtraIndent, which the wrapping writeAttr reads later, so their call order
 * matters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.util.Hashtable;

/**
 * Writes into the inherited stringBuffer and keeps per-stream state (molecule counter, option
 * flag, attribute indent), so one instance should serve one output at a time.
 */
public class CmlExport extends MolExportModule implements StereoConstants {

    /**
     * Flags for wrarr: LEFT and RIGHT are the two values inside the ALIGNMENT mask (3 = 1|2), and
     * SIGNED is a separate bit that can be combined with either.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = 3;
    public static final int SIGNED = 4;

    /**
     * Entry i is the tag name for the list whose id is REACTION_LIST_IDS[i], so the two arrays
     * must keep the same length and pairing.
     */
    protected static String[] REACTION_LIST_STRINGS = {
            "reactantList", "agentList", "productList"
    };

    /**
     * Lookup by char code for writeData: true means the char forces the value into a CDATA
     * section.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];

    static {
        // Marks every code from 0 to 255 that is not an ASCII letter, digit or one of the listed
        // punctuation marks, so space, quotes, '<', '&', '@' and all codes above 127 are true.
        for (int i=0; i<256; ++i) {
            if ((i < 'a' || i > 'z') && (i < 'A' || i > 'Z') && (i < '0' || i > '9') &&
                    "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(i) < 0) {
                NEEDS_CDATA[i] = true;
            }
        }
    }

    // structure list ids in the order of REACTION_LIST_STRINGS
    protected static int[] REACTION_LIST_IDS = {
            0, 2, 1
    };

    /**
     * Chooses the compact atomArray form with one attribute per property; parseOption sets it from
     * the 'A' option, and open clears it first.
     */
    protected boolean useAtomArray = false;
    /**
     * Width of "<tag " from the latest beginTag, e.g. "atomParity" gives 10+2 = 12, used to line
     * up wrapped attributes under the first one.
     */
    private int attrExtraIndent = 0;
    /**
     * Numbers molecules for their "m" ids across everything written since open, reaction
     * components included, so ids stay unique within one document.
     */
    protected int currentMoleculeCount = 0;

    /**
     * Returns only the XML declaration; the encoding attribute is added only when getEncoding is
     * non-null, e.g. encoding "UTF-8" gives <?xml version="1.0" encoding="UTF-8" ?> followed by a
     * newline.
     */
    public Object open(String extraOption) throws IllegalArgumentException {
        useAtomArray = false;
        super.open(extraOption);
        currentMoleculeCount = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\"");
        String encoding = getEncoding();
        if (encoding != null) {
            buffer.append(" encoding=\"");
            buffer.append(encoding);
            buffer.append("\"");
        }
        buffer.append(" ?>\n");
        return buffer.toString();
    }

    /**
     * The buffer is cleared on every call and its contents are copied into the returned String, so
     * output from earlier calls is not carried over.
     */
    public Object convert(Molecule mol) throws MolExportException {
        StringBuffer buffer = stringBuffer;
        buffer.setLength(0);
        appendMolecule(buffer, mol == null ? mol : expandBeforeWrite(mol), 0);
        return buffer.toString();
    }

    /**
     * Expands Sgroups on a clone so the caller's molecule keeps its Sgroup state.
     */
    protected Molecule expandBeforeWrite(Molecule m) {
        Molecule m0 = (Molecule)m.clone();
        m0.expandSgroups();
        return m0;
    }

    /**
     * Reactions go to appendReaction, R-group molecules write only their root, and anything else
     * is written as a single molecule with its own properties.
     */
    protected void appendMolecule(StringBuffer out, Molecule mol, int indentLevel) throws MolExportException {
        if (mol instanceof RxnMolecule) {
            appendReaction(out, (RxnMolecule)mol, indentLevel);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(out, (RgMolecule)mol, indentLevel);
        } else {
            appendMolecule0(out, mol, mol.properties(), indentLevel);
        }
    }

    /**
     * If the root is itself a reaction, the reaction's own properties are written and those of the
     * RgMolecule are dropped; otherwise the RgMolecule's properties go with its root.
     */
    private void appendRgMolecule(StringBuffer out, RgMolecule rg, int indentLevel) throws MolExportException {
        Molecule mol = rg.getRoot();
        if (mol instanceof RxnMolecule) {
            appendReaction(out, (RxnMolecule)mol, indentLevel);
        } else {
            appendMolecule0(out, mol, rg.properties(), indentLevel);
        }
    }

    /**
     * Writes a reaction element holding its properties and then the structure lists. Each
     * component molecule is written at two levels deeper and takes the next "m" id.
     */
    private void appendReaction(StringBuffer out, RxnMolecule rxn, int indentLevel) throws MolExportException {
        beginTag(out, "reaction", indentLevel);
        String title = rxn.getName();
        // An empty name gives no title attribute rather than title="".
        if (title.length() != 0) {
            writeAttr(out, "title", title);
        }
        // Runs after the title and before '>', so a subclass can only add attributes here.
        extendReactionTag(out, rxn);
        out.append('>');
        out.append('\n');
        appendPropertyList(out, rxn.properties(), indentLevel+1);
        // Walks ids in the order 0, 2, 1. Example with 2 reactants, 0 agents and 1 product: id 0
        // writes reactantList with two molecules, id 2 is skipped because its count is 0, and id 1
        // writes productList with one molecule.
        for (int i=0; i<REACTION_LIST_IDS.length; ++i) {
            int idx = REACTION_LIST_IDS[i];
            int c = rxn.getStructureCount(idx);
            // Lists 0 and 1 are written even when empty, giving empty reactantList and productList
            // elements; list 2 is written only when it has structures, and then only through the
            // hook.
            if (c != 0 || idx == 0 || idx == 1) {
                if (idx == 2) {
                    reactionListExtension(out, rxn, indentLevel, c);
                } else {
                    beginTag(out, REACTION_LIST_STRINGS[i], indentLevel+1);
                    out.append('>');
                    out.append('\n');
                    for (int j=0; j<c; ++j) {
                        Molecule m = rxn.getStructure(idx, j);
                        appendMolecule0(out, m, m.properties(), indentLevel+2);
                    }
                    endTag(out, REACTION_LIST_STRINGS[i], indentLevel+1);
                }
            }
        }
        endTag(out, "reaction", indentLevel);
    }

    protected void extendReactionTag(StringBuffer out, RxnMolecule rxn) {
        // nothing
    }

    /**
     * Called with indentLevel at the reaction's level and with tmp set to the structure count of
     * list 2, which is never 0 here; by default nothing is written for that list.
     */
    protected void reactionListExtension(StringBuffer out, RxnMolecule rxn, int indentLevel, int tmp) throws MolExportException {
        // nothing
    }

    /**
     * preconvert may return the input itself. When the molecule has Sgroups, the code makes sure
     * it is working on a copy before contracting them for the GUI, so the caller's molecule is
     * never changed.
     */
    protected void appendMolecule0(StringBuffer out, Molecule mol, MPropertyContainer properties, int indentLevel) throws MolExportException {
        Molecule m = preconvert(mol, false);
        if (mol.getSgroupCount() != 0) {
            if (m == mol) {
                m = (Molecule)mol.clone(); // do not modify the input molecule
            }
            m.setGUIContracted(true); // contract expanded sgroups
        }
        mol = m;

        // Every molecule gets a fresh atom2Id map, so atom ids restart at a1 in each molecule
        // element.
        beginTag(out, "molecule", indentLevel);
        String title = mol.getName();
        if (title.length() != 0) {
            writeAttr(out, "title", title);
        }
        // Incremented before use, so the first molecule after open is "m1".
        ++currentMoleculeCount;
        writeAttr(out, getMolIDString(),
                  "m" + String.valueOf(currentMoleculeCount));
        // Runs before '>' so a subclass can append attributes only.
        extendMoleculeTag(out, mol);
        out.append('>');
        out.append('\n');
        appendPropertyList(out, properties, indentLevel+1);
        Hashtable atom2Id = new Hashtable();
        appendMoleculeGraph(out, mol, null, atom2Id, indentLevel+1);
        // Receives the map already filled by the graph writer, so Sgroup output can reuse the same
        // atom ids.
        sgroupExtension(out, mol, atom2Id, indentLevel);
        endTag(out, "molecule", indentLevel);
    }

    /**
     * Attribute name for the molecule id; subclasses may override it.
     */
    protected String getMolIDString() {
        return "id";
    }

    protected void extendMoleculeTag(StringBuffer out, Molecule mol) {
        // nothing
    }

    protected void sgroupExtension(StringBuffer out, Molecule mol, Hashtable atom2Id, int indentLevel) throws MolExportException {
        // nothing
    }

    /**
     * Writes nothing when the container is empty. Each key is written as both dictRef and title,
     * and its value is read through getString and placed in a scalar child.
     */
    protected void appendPropertyList(StringBuffer out, MPropertyContainer properties, int indentLevel) {
        int c = properties.size();
        if (c != 0) {
            beginTag(out, "propertyList", indentLevel);
            out.append('>');
            out.append('\n');
            for (int i=0; i<c; ++i) {
                String name = properties.getKey(i);
                String value = properties.getString(name);
                beginTag(out, "property", indentLevel+1);
                writeAttr(out, "dictRef", name);
                writeAttr(out, "title", name);
                out.append('>');
                out.append('\n');
                beginTag(out, "scalar", indentLevel+2);
                out.append('>');
                writeData(out, value);
                // Indent 0 keeps the closing tag on the value's line, giving
                // <scalar>value</scalar>.
                endTag(out, "scalar", 0);
                endTag(out, "property", indentLevel+1);
            }
            endTag(out, "propertyList", indentLevel);
        }
    }

    /**
     * Atoms are written either as a compact atomArray with list attributes or as separate atom
     * elements. Bonds are always written as separate bond elements, one for each index up to
     * getEdgeCount.
     */
    protected void appendMoleculeGraph(StringBuffer out, MoleculeGraph g, Sgroup sg, Hashtable atom2Id, int ilevel) {
        beginTag(out, "atomArray", ilevel);
        // The compact form is used only when parities will not be needed, because its self-closing
        // atomArray has no room for atomParity children.
        if (useAtomArray && !areAtomParitiesWritten(g)) {
            out.append('\n');
            writeAtomArrayAttributes(out, g, sg, atom2Id, ilevel+2);
            appendIndentSpaces(out, ilevel+2);
            out.append("/>\n");
        } else {
            int c = g.getAtomCount();
            out.append('>');
            out.append('\n');
            for (int i=0; i<c; ++i) {
                writeAtom(out, g, sg, i, atom2Id, ilevel+1);
            }
            endTag(out, "atomArray", ilevel);
        }

        beginTag(out, "bondArray", ilevel);
        out.append('>');
        out.append('\n');
        int c = g.getBondCount();
        int d = g.getEdgeCount();
        for (int i=0; i<d; ++i) {
            writeBond(out, g, i, atom2Id, ilevel+1);
        }
        endTag(out, "bondArray", ilevel);
    }

    /**
     * Returns false for 3D graphs; otherwise returns true if any atom's parity is neither 0 nor
     * 48, the two values writeAtom also treats as no parity.
     */
    private static boolean areAtomParitiesWritten(MoleculeGraph g) {
        if (g.getDim() == 3) {
            return false;
        }
        for (int i=0; i<g.getAtomCount(); ++i) {
            int p = g.getParity(i);
            if (p != 0 && p != 48) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each attribute is a space-separated list in atom index order, on its own line at ilevel.
     * Example: atoms C, O, N with charges 0, -1, 0 give formalCharge="0 -1 0" and no isotope
     * attribute.
     */
    private void writeAtomArrayAttributes(StringBuffer out, MoleculeGraph g, Sgroup sg, Hashtable atom2Id, int ilevel) {
        int c = g.getAtomCount();
        int dim = g.getDim();
        boolean hexp = false;
        boolean hq = false, hiso = false;

        appendIndentSpaces(out, ilevel);
        out.append("atomID=\"");
        for (int i=0; i<c; ++i) {
            MolAtom a = g.getAtom(i);
            if (i > 0) {
                out.append(' ');
            }
            out.append(getAtomId(a, atom2Id));
        }
        out.append('"');

        out.append('\n');
        appendIndentSpaces(out, ilevel);
        out.append("elementType=\"");
        for (int i=0; i<c; ++i) {
            MolAtom a = g.getAtom(i);
            String elemt = getElementType(a);
            if (i > 0) {
                out.append(' ');
            }
            out.append(elemt);
        }
        out.append('"');

        // One pass decides which optional lists to write, so a list is omitted only when no atom
        // needs it.
        for (int i=0; i<c; ++i) {
            MolAtom a = g.getAtom(i);
            hiso |= a.getMassno() != 0;
            hq |= a.getCharge() != 0;
            hexp |= isImplicitHcountImportant(a);
        }
        if (hiso) {
            out.append('\n');
            appendIndentSpaces(out, ilevel);
            out.append("isotope=\"");
            for (int i=0; i<c; ++i) {
                int iso = g.getAtom(i).getMassno();
                if (i > 0) {
                    out.append(' ');
                }
                out.append(iso);
            }
            out.append('"');
        }
        if (hq) {
            out.append('\n');
            appendIndentSpaces(out, ilevel);
            out.append("formalCharge=\"");
            for (int i=0; i<c; ++i) {
                int z = g.getAtom(i).getCharge();
                if (i > 0) {
                    out.append(' ');
                }
                out.append(z);
            }
            out.append('"');
        }
        if (hexp) {
            out.append('\n');
            appendIndentSpaces(out, ilevel);
            out.append("hydrogenCount=\"");
            for (int i=0; i<c; ++i) {
                MolAtom a = g.getAtom(i);
                // The count written is implicit plus explicit hydrogens.
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                if (i > 0) {
                    out.append(' ');
                }
                out.append(h);
            }
            out.append('"');
        }
        // Subclass attributes come after the hydrogen counts and before the coordinates.
        extendAtomArrayAttributes(g, out, ilevel, sg, atom2Id);

        // Coordinates are written only for dimension 2 or 3, giving x2 y2 or x3 y3 z3; other
        // dimensions write none.
        if (dim == 2 || dim == 3) {
            for (int axis=0; axis<dim; ++axis) {
                out.append('\n');
                appendIndentSpaces(out, ilevel);
                // 'x' + axis yields 'x', 'y', 'z' because those chars are consecutive.
                out.append((char)('x' + axis));
                out.append(String.valueOf(dim));
                out.append("=\"");
                for (int i=0; i<c; ++i) {
                    MolAtom a = g.getAtom(i);
                    double u = axis == 0 ? a.getX() :
                            axis == 1 ? a.getY() :
                            a.getZ();
                    if (i > 0) {
                        out.append(' ');
                    }
                    out.append(u);
                }
                out.append('"');
            }
        }
        // Ends the last attribute line so the caller can indent and close with "/>".
        out.append('\n');
    }

    protected void extendAtomArrayAttributes(MoleculeGraph g, StringBuffer out, int ilevel, Sgroup sg, Hashtable atom2Id) {
        // nothing
    }

    /**
     * Writes one atom element. isotope and formalCharge appear only when nonzero, and the
     * coordinates go on a continuation line after six spaces plus the indent.
     */
    private void writeAtom(StringBuffer out, MoleculeGraph g, Sgroup sg, int ridx, Hashtable atom2Id, int ilevel) {
        MolAtom a = g.getAtom(ridx);
        int dim = g.getDim();
        String elemt = getElementType(a);
        int charge = a.getCharge();
        int iso = a.getMassno();
        double x = a.getX(), y = a.getY(), z = a.getZ();

        beginTag(out, "atom", ilevel);
        writeAttr(out, "id", getAtomId(a, atom2Id));
        writeAttr(out, "elementType", elemt);
        if (iso != 0) {
            writeAttr(out, "isotope", String.valueOf(iso));
        }
        if (charge != 0) {
            writeAttr(out, "formalCharge", String.valueOf(charge));
        }
        // Subclass attributes come before the coordinates and before the tag is closed.
        writeAtomExtensions(g, out, ilevel, sg, ridx, atom2Id);
        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                out.append("\n      ");
                appendIndentSpaces(out, ilevel);
                writeAttr(out, "x2", String.valueOf(x));
                writeAttr(out, "y2", String.valueOf(y));
            } else if (dim == 3) {
                out.append("\n      ");
                appendIndentSpaces(out, ilevel);
                writeAttr(out, "x3", String.valueOf(x));
                writeAttr(out, "y3", String.valueOf(y));
                writeAttr(out, "z3", String.valueOf(z));
            }
        }
        // Parity is written only for graphs of dimension 0 and only for atoms with 3 or 4 bonds. A
        // parity of 48 is treated like 0, and the atom then self-closes.
        if (g.getDim() == 0) {
            int deg = a.getBondCount();
            int parity = deg == 3 || deg == 4 ? g.getParity(ridx) : 0;
            if (parity == 48) {
                parity = 0;
            }
            if (parity != 0) {
                out.append('>');
                out.append('\n');
                writeAtomParity(out, g, ridx, atom2Id, parity, ilevel+1);
                endTag(out, "atom", ilevel);
            } else {
                out.append(' ');
                out.append('/');
                out.append('>');
                out.append('\n');
            }
        } else {
            out.append(' ');
            out.append('/');
            out.append('>');
            out.append('\n');
        }
    }

    protected void writeAtomExtensions(MoleculeGraph g, StringBuffer out, int ilevel, Sgroup sg, int ridx, Hashtable atom2Id) {
        // nothing
    }

    /**
     * Parity 16 is written as "-1" and any other nonzero parity as "1". The closing tag uses
     * indent 0 so it stays on the value's line.
     */
    private void writeAtomParity(StringBuffer out, MoleculeGraph g, int ridx, Hashtable atom2Id, int atomParity, int indentLevel) {
        MolAtom a = g.getAtom(ridx);
        beginTag(out, "atomParity", indentLevel);
        // Uses the wrapping writeAttr, which may break the line and align the attribute under the
        // first one using attrExtraIndent.
        writeAttr(out, "atomRefs4", getAtomParityAtomRefs(a, atom2Id), indentLevel);
        out.append('>');
        out.append(atomParity == 16 ? "-1" : "1");
        endTag(out, "atomParity", 0);
    }

    /**
     * Returns the space separated ids of the neighbors of the atom; for three
     * neighbors the atom itself is listed first.
     */
    private String getAtomParityAtomRefs(MolAtom a, Hashtable atom2Id) {
        StringBuffer buffer = new StringBuffer();
        int vdeg = a.getBondCount();
        // With three neighbors the atom itself fills the fourth slot, e.g. atom a2 bonded to a1,
        // a3 and a5 gives "a2 a1 a3 a5".
        if (vdeg == 3) {
            buffer.append(getAtomId(a, atom2Id)).append(' ');
        }
        for (int i=0; i<vdeg; ++i) {
            if (i != 0) {
                buffer.append(' ');
            }
            MolAtom b = (MolAtom)a.getLigand(i);
            // A neighbor that has not yet been written gets its id here, so ids follow the order
            // of first reference rather than atom index.
            buffer.append(getAtomId(b, atom2Id));
        }
        return buffer.toString();
    }

    /**
     * Appends the bond in CML format.
     */
    private void writeBond(StringBuffer out, MoleculeGraph g, int bidx, Hashtable atom2Id, int ilevel) {
        MolBond b = g.getBond(bidx);
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        String atom1 = getAtomId(a1, atom2Id);
        String atom2 = getAtomId(a2, atom2Id);

        beginTag(out, "bond", ilevel);
        writeAttr(out, "atomRefs2", new StringBuffer().append(atom1).append(" ").append(atom2).toString());
        int diff;
        int flags = b.getFlags();
        int type = b.getType();

        // Orders 1 to 3 are written as digits and 4 as "A".
        if (type >= 1 && type <= 3 || type == 4) {
            writeAttr(out, "order", type == 4 ? "A" : String.valueOf(type));
        } else {
            String s1, s2;
            // Other types map to a base order plus a name passed to writeBondExtension0, e.g. type
            // 5 gives order "1" and "SD", and an unknown type gives "1" and "Any".
            switch(type) {
            case 5: s1 = "1"; s2 = "SD"; break;
            case 6: s1 = "1"; s2 = "SA"; break;
            case 7:  s1 = "2"; s2 = "DA"; break;
            default: s1 = "1"; s2 = "Any"; break;
            }
            writeAttr(out, "order", s1, ilevel);
            writeBondExtension0(out, ilevel, b, s2);
        }
        writeBondExtension1(out, b);
        diff = flags & 0x18; // wedge stereo bits
        int diff1 = flags & 0x1e0; // double bond stereo bits
        // A bond with any stereo bits gets child bondStereo elements and an explicit end tag;
        // otherwise it self-closes.
        boolean children = diff != 0 || diff1 != 0;
        if (children) {
            out.append('>');
            out.append('\n');
        } else {
            out.append(' ');
            out.append('/');
            out.append('>');
            out.append('\n');
        }
        // 8 is written as W and 16 as H; both bits together (24) are written as a convention
        // attribute pair with value "4".
        if (diff != 0) {
            if (diff == 8) {
                beginTag(out, "bondStereo", ilevel+1);
                out.append('>');
                out.append('W');
                endTag(out, "bondStereo", 0);
            } else if (diff == 16) {
                beginTag(out, "bondStereo", ilevel+1);
                out.append('>');
                out.append('H');
                endTag(out, "bondStereo", 0);
            } else if (diff == 24) {
                beginTag(out, "bondStereo", ilevel+1);
                writeAttr(out, "convention", "MDL");
                writeAttr(out, "conventionValue", "4");
                out.append(' ');
                out.append('/');
                out.append('>');
                out.append('\n');
            }
        }
        if (diff1 != 0) {
            // The 0x100 bit takes precedence: once it is set, the whole flag set goes out in the
            // BeldeTia convention and the cis/trans branches below are skipped.
            if ((diff1 & 0x100) != 0) {
                beginTag(out, "bondStereo", ilevel+1);
                writeAttr(out, "convention", "BeldeTia");
                writeAttr(out, "conventionValue", getStereo2InBeldetiaConvention(diff1));
                out.append(' ');
                out.append('/');
                out.append('>');
                out.append('\n');
            } else if ((diff1 & 0x60) == 64) {
                beginTag(out, "bondStereo", ilevel+1);
                out.append('>');
                out.append('C');
                endTag(out, "bondStereo", 0);
            } else if ((diff1 & 0x60) == 32) {
                beginTag(out, "bondStereo", ilevel+1);
                out.append('>');
                out.append('T');
                endTag(out, "bondStereo", 0);
            } else if (diff1 == 96) {
                beginTag(out, "bondStereo", ilevel+1);
                writeAttr(out, "convention", "MDL");
                writeAttr(out, "conventionValue", "3");
                out.append(' ');
                out.append('/');
                out.append('>');
                out.append('\n');
            } else if ((diff1 & 0x80) != 0) {
                beginTag(out, "bondStereo", ilevel+1);
                writeAttr(out, "convention", "BeldeTia");
                writeAttr(out, "conventionValue", getStereo2InBeldetiaConvention(diff1));
                out.append(' ');
                out.append('/');
                out.append('>');
                out.append('\n');
            }
        }
        // Closes only what was opened; a self-closed bond needs no end tag.
        if (children) {
            endTag(out, "bond", ilevel);
        }
    }

    /**
     * Gets the query name for non-standard orders and is called before the tag is closed, so it
     * can add attributes.
     */
    protected void writeBondExtension0(StringBuffer out, int ilevel, MolBond b, String queryOrderName) {
        // nothing
    }

    /**
     * Called for every bond after its order attribute, before the tag is closed.
     */
    protected void writeBondExtension1(StringBuffer out, MolBond b) {
        // nothing
    }

    /**
     * The superclass parser runs first, and any characters it consumes take priority. Otherwise
     * 'A' consumes one char and turns on useAtomArray, and any other char leaves p unchanged.
     */
    protected int parseOption(String s, int p) throws IllegalArgumentException {
        int p0 = super.parseOption(s, p);
        if (p0 != p) {
            return p0;
        } else if (s.charAt(p0) == 'A') {
            useAtomArray = true;
            ++p;
        }
        return p;
    }


    //-----------------------------------------------------------------------
    // Utility method:
    //-----------------------------------------------------------------------

    protected static void beginArrayBuiltin(StringBuffer out, String tag, String builtin, int indentLevel) {
        // Unlike beginTag, this writes a complete opening tag with its newline and does not change
        // attrExtraIndent.
        appendIndentSpaces(out, indentLevel);
        out.append('<');
        out.append(tag);
        out.append(" builtin=\"");
        out.append(builtin);
        out.append('"');
        out.append('>');
        out.append('\n');
    }

    /**
     * Leaves the tag open for attributes, so the caller must append '>' or " />". Example: "bond"
     * sets attrExtraIndent to 6.
     */
    protected void beginTag(StringBuffer out, String tag, int indentLevel) {
        appendIndentSpaces(out, indentLevel);
        out.append('<');
        out.append(tag);
        attrExtraIndent = tag.length() + 2;
    }

    /**
     * Indent 0 is used after inline content so the end tag stays on the same line.
     */
    protected static void endTag(StringBuffer out, String tag, int indentLevel) {
        appendIndentSpaces(out, indentLevel);
        out.append('<');
        out.append('/');
        out.append(tag);
        out.append('>');
        out.append('\n');
    }

    protected static void appendIndentSpaces(StringBuffer out, int indentLevel) {
        for (int i=0; i<indentLevel; ++i) {
            out.append("  "); // 2 spaces per indent level
        }
    }

    /**
     * Right-aligns a number to 15 chars with nine fraction digits. Example: -1.5 gives fr =
     * 500000000, then "    -1.500000000" (16 chars) is cut to its last 15, "   -1.500000000".
     */
    private static String fmt(double u) {
        double au = Math.abs(u);
        int fr = (int)(1E09 * (au - Math.floor(au)) + 0.5);
        String rvalue = "000000000" + String.valueOf(fr);
        int len = rvalue.length();
        rvalue = (u < 0 ? "    -" : "     ") + String.valueOf((int)au) + "." +
                rvalue.substring(len - 9, len);
        len = rvalue.length();
        return rvalue.substring(len - 15, len);
    }

    /**
     * A few atomic number codes are written as "R" or "C". For code 110 the first entry of the
     * atom's list is used, or "C" when the list is null or empty.
     */
    private static String getElementType(MolAtom a) {
        int atno = a.getAtno();
        if (atno == 115 || atno == 116) {
            return "R";
        } else if (atno == 112 || atno == 113 || atno == 238 || atno == 117) {
            return "C";
        } else if (atno == 110) {
            int[] list = a.getList();
            if (list == null || list.length == 0) {
                return "C";
            } else {
                return MolAtom.symbolOf(list[0]);
            }
        } else {
            return MolAtom.symbolOf(atno);
        }
    }

    /**
     * Builds a comma-separated token list. The 0x80 token is added only when both 0x60 bits are
     * clear, and CARE is appended last, e.g. 0x160 gives "C,T,CARE".
     */
    private static String getStereo2InBeldetiaConvention(int ff) {
        StringBuffer b = new StringBuffer();
        if ((ff & 0x60) == 64) {
            b.append("C");
        } else if ((ff & 0x60) == 32) {
            b.append("T");
        } else if ((ff & 0x60) == 96) {
            b.append("C,T");
        } else if ((ff & 0x80) != 0) {
            b.append("CTUnspec");
        }
        if ((ff & 0x100) != 0) {
            if (b.length() != 0) {
                b.append(',');
            }
            b.append("CARE");
        }
        return b.toString();
    }

    /**
     * Escapes with keepSpace false, so spaces stay literal. This form never wraps, and the name
     * itself is not escaped.
     */
    protected static void writeAttr(StringBuffer out, String name, String value) {
        writeAttrName(out, name);
        appendEscapedString(out, value, false);
        out.append('"');
    }

    /**
     * The value is appended as is, so the caller must already have escaped it.
     */
    protected static void writeEscapedAttr(StringBuffer out, String name, String value) {
        writeAttrName(out, name);
        out.append(value);
        out.append('"');
    }

    /**
     * Reads the last char, so out must not be empty. A space is added only when one is missing, so
     * no space is doubled after indentation.
     */
    private static void writeAttrName(StringBuffer out, String name) {
        if (out.charAt(out.length()-1) != ' ') {
            out.append(' ');
        }
        out.append(name);
        out.append('='); out.append('"');
    }

    /**
     * Escapes into a temporary buffer first, so the wrap decision uses the escaped length.
     */
    protected void writeAttr(StringBuffer out, String name, String value, int ilevel) {
        StringBuffer buffer = new StringBuffer();
        appendEscapedString(buffer, value, false);
        writeEscapedAttr(out, name, buffer.toString(), ilevel);
    }

    protected void writeEscapedAttr(StringBuffer out, String name, String value, int ilevel) {
        // The 3 covers '=' and the two quotes, and one more is added when a separating space is
        // needed.
        int len = name.length() + value.length() + 3;
        boolean hspace = out.charAt(out.length()-1) != ' ';
        if (hspace) {
            ++len;
        }
        int lastline_len = 0;
        // Measures the current line by scanning back to the last newline, or to the start of the
        // buffer.
        for (int i=out.length()-1; i>=0 && out.charAt(i) != '\n'; --i) {
            ++lastline_len;
        }
        // Wraps when the line would reach 76 columns. Example: a 60-char line plus atomRefs4="a1
        // a2 a3 a4" (9+11+3+1 = 24) makes 84, so it breaks and indents 2*ilevel + attrExtraIndent
        // spaces.
        if (lastline_len + len >= 76) {
            out.append('\n');
            appendIndentSpaces(out, ilevel);
            for (int i=0; i<attrExtraIndent; ++i) {
                out.append(' ');
            }
        } else if (hspace) {
            out.append(' ');
        }
        out.append(name);
        out.append('='); out.append('"');
        out.append(value);
        out.append('"');
    }

    /**
     * Escapes the four XML special characters by name and writes every other char outside the
     * listed set as a numeric reference. With keepSpace true, a space becomes "&#32;" as well.
     */
    private static void appendEscapedChar(StringBuffer buf, char ch, boolean keepSpace) {
        if (ch == '>') {
            buf.append("&gt;");
        } else if (ch == '<') {
            buf.append("&lt;");
        } else if (ch == '"') {
            buf.append("&quot;");
        } else if (ch == '&') {
            buf.append("&amp;");
        } else if ((ch >= 'a' && ch <= 'z') ||
                ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ||
                 "!@#$%()[]{}.,:/\\?|-+*^~=".indexOf(ch) >= 0 ||
                 ch == ' ' && !keepSpace)) {
            buf.append(ch);
        } else {
            buf.append("&#");
            buf.append(Integer.toString(ch));
            buf.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer buf, String s, boolean keepSpace) {
        for (int i=0; i<s.length(); ++i) {
            char ch = s.charAt(i);
            appendEscapedChar(buf, ch, keepSpace);
        }
    }

    /**
     * Writes items to the shared stringBuffer in rows of gn, padding each to gw. Example: {1, -2,
     * 3} with gw 3, gn 2 and RIGHT|SIGNED gives " +1  -2\n +3\n".
     */
    private void wrarr(Object a, int gw, int gn, int aln) {
        String[] sa = null;
        int[] na = null;
        int cnt = 0;
        if (a instanceof String[]) {
            sa = (String[])a;
            cnt = sa.length;
        } else if (a instanceof int[]) {
            na = (int[])a;
            cnt = na.length;
        }
        // A new row starts after every gn items; inside a row one space separates items, including
        // null String entries, which still take their padding.
        for (int i=0; i<cnt; ++i) {
            if (i % gn == 0) {
                if (i != 0) {
                    stringBuffer.append("\n");
                }
            } else {
                stringBuffer.append(' ');
            }
            String s = null;
            if (sa != null) {
                s = sa[i];
            } else if (a instanceof int[]) {
                s = String.valueOf(na[i]);
                if ((aln & SIGNED) != 0 && na[i] > 0) {
                    s = "+" + s;
                }
            }
            if (s != null) {
                // LEFT writes the text before its padding and RIGHT after it; with neither bit
                // set, only the padding is written.
                if ((aln & ALIGNMENT) == LEFT) {
                    stringBuffer.append(s);
                }
                if (s.length() < gw) {
                    stringBuffer.append("          ".substring(0, gw - s.length()));
                }
                if ((aln & ALIGNMENT) == RIGHT) {
                    stringBuffer.append(s);
                }
            }
        }
        stringBuffer.append('\n');
    }

    /**
     * Short values made only of letters, digits and the listed punctuation are written raw;
     * anything else, any char outside 0..255, or any value of 64 chars or more goes into CDATA. A
     * "]]>" inside the data cannot appear inside a CDATA section, so the text is split there and
     * the sequence is written as "]]&gt;" between sections.
     */
    protected void writeData(StringBuffer out, String data) {
        boolean hquot = false;
        // The length and character checks below apply to the escaped text, not to the raw
        // argument.
        data = EncodingUtil.escape(data);

        if (data.length() < 64) {
            // Stops at the first char that needs CDATA, since one such char decides for the whole
            // value.
            for (int i=0; i<data.length() && !hquot; ++i) {
                char c = data.charAt(i);
                hquot = !(c >= 0 && c < NEEDS_CDATA.length) || NEEDS_CDATA[c];
            }
        } else {
            hquot = true;
        }
        if (hquot) {
            int i0 = 0;
            while (i0 < data.length()) {
                // Example: "a]]>b" writes <![CDATA[a]]> then ]]&gt; then <![CDATA[b]]>, continuing
                // from just past the three matched chars.
                int i1 = data.indexOf("]]>", i0);
                if (i1 >= 0) {
                    writeCdata(out, data.substring(i0, i1));
                    out.append("]]&gt;");
                    i0 = i1 + 3;
                } else {
                    // Uses the whole string when there was no split, avoiding a substring copy.
                    writeCdata(out, i0 > 0 ? data.substring(i0) : data);
                    i0 = data.length();
                }
            }
        } else {
            out.append(data);
        }
    }

    /**
     * Empty pieces are skipped, so data that starts or ends with "]]>" gives no empty CDATA
     * section.
     */
    private static void writeCdata(StringBuffer out, String data) {
        if (data.length() != 0) {
            out.append("<![CDATA[");
            out.append(data);
            out.append("]]>");
        }
    }

    /**
     * Ids are handed out in order of first request, a1, a2, and so on. size()+1 stays unique
     * because entries are only ever added to the map within one molecule.
     */
    protected static String getAtomId(MolAtom a, Hashtable atom2Id) {
        String id = (String)atom2Id.get(a);
        if (id == null) {
            id = "a" + (atom2Id.size() + 1);
            atom2Id.put(a, id);
        }
        return id;
    }

}
