/*
 * Serializes a Molecule, or the whole MDocument it belongs to, into an XML text by extending the
 * CML exporter. convert writes an MDocument element with set-colour palette attributes and
 * property lists, then each document object in order: chemical structures with their R-groups,
 * molecule movies frame by frame, and any other graphics object as a generic element with
 * attributes, Field children and points. Points tied to atoms are written as "m<molecule>.a<atom>"
 * references, and getMoleculeId and countMolecules number the molecules across the document for
 * them. The superclass calls the protected hooks while it writes each molecule; they add per-atom
 * and atom-array attributes, nested Sgroup elements, reaction agents and bond query data. All
 * output is built in the inherited stringBuffer, which convert clears at the start of every call.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Exporter whose output is driven by convert; the other public and protected methods are hooks and
 * flags read by the CmlExport base class during that call.
 */
public class MrvExport extends CmlExport {
    /**
     * Runs the superclass open first, then switches on the inherited useAtomArray flag, so every
     * file opened through this exporter uses the atom-array form whatever the superclass set.
     */
    public Object open(String filename) throws IllegalArgumentException {
        Object retval = super.open(filename);
        useAtomArray = true;
        return retval;
    }

    /**
     * Returns the text for the molecule's document if it has one; otherwise mol alone is wrapped
     * in a single MChemicalStruct. With a document, the passed molecule is only used to reach the
     * document; what is written is the document's own objects.
     */
    public Object convert(Molecule mol) throws MolExportException {
        StringBuffer sb = stringBuffer;
        // The buffer is a shared field, so it must be emptied first or the previous call's output
        // would be prepended to this one.
        sb.setLength(0);
        MDocument document = mol.getDocument();
        // One key vector is reused for every generic graphics object; it is cleared before each
        // fill so keys never leak from one object to the next.
        Vector keys = new Vector();

        // Beginnings...
        beginTag(sb, "MDocument", 0);
        if (document == null) {
            sb.append(">\n");
            appendChemicalStruct(sb, mol, 1);
        } else {
            // Palette attributes belong to the MDocument start tag, so they must be written before
            // the ">" that closes it.
            writeSetPaletteAttrs(sb, document, 0);
            sb.append(">\n");
            appendPropertyList(sb, document.properties(), 1);
            // The GUI properties (window sizes) get a property list of their own.
            MPropertyContainer gui = document.getGUIPropertyContainer();
            // A null or empty GUI container writes no guiProperties element at all.
            if (gui != null && gui.size() != 0) {
                beginTag(sb, "guiProperties", 1);
                sb.append(">\n");
                appendPropertyList(sb, gui, 2);
                endTag(sb, "guiProperties", 1);
            }



            //cycle THROUGH DOCUMENT ELEMENTS
            for (int i = 0, n = document.getObjectCount(); i < n; i++) {
                MObject obj = document.getObject(i);
                if (obj instanceof MChemicalStruct) {   //CHEMICAL STRUCTURE
                    // The structure's graph is cast to Molecule so it can go through the same
                    // appendChemicalStruct path as a document-less molecule.
                    mol = (Molecule) ((MChemicalStruct) obj).getMoleculeGraph();
                    // A structure with no atoms and no properties produces no MChemicalStruct
                    // element.
                    if (!mol.isEmpty() || mol.getPropertyCount() != 0) {
                        appendChemicalStruct(sb, mol, 1);
                    }
                } else if (obj instanceof MMoleculeMovie) {  //MOLECULE MOVIE
                    appendMoleculeMovie(sb, (MMoleculeMovie) obj, 1);
                } else {
                    // Any other object is written under its class name; names in the graphics
                    // package lose that package prefix, so a class Foo there gives a Foo element,
                    // while classes elsewhere keep their fully qualified name.
                    String tagName = obj.getClass().getName();
                    if (tagName.startsWith("beldetia.struc.graphics.")) {
                        tagName = tagName.substring("beldetia.struc.graphics."
                                                    .length());
                    }
                    beginTag(sb, tagName, 1);
                    keys.removeAllElements();
                    obj.addAttributeKeys(keys);
                    // Plain attributes go onto the start tag; keys whose value is null are skipped
                    // rather than written empty.
                    for (int j = 0; j < keys.size(); j++) {
                        String key = (String) keys.elementAt(j);
						String val = obj.getAttribute(key);
						if(val != null)
                           	writeAttr(sb, key, val, 1);
                    }

                    keys.removeAllElements();
                    // CDATA-style keys are gathered separately because they become Field child
                    // elements, not attributes, and together with the points they decide whether
                    // the element needs a body.
                    obj.addCdataAttributeKeys(keys);
                    int nCdataAttrs = keys.size();
                    int nPoints = obj.getPointCount();
                    // With no Field children and no points the element is closed as an empty tag
                    // and no end tag follows.
                    if (nPoints == 0 && nCdataAttrs == 0) {
                        sb.append(" />\n");
                    } else {
                        sb.append(">\n");

                        for (int j = 0; j < nCdataAttrs; j++) {
                            String key = (String) keys.elementAt(j);
                            String val = obj.getAttribute(key);
                            beginTag(sb, "Field", 2);
                            writeAttr(sb, "name", key);
                            sb.append('>');
                            writeData(sb, val);
                            // The Field start tag, its data and this end tag are appended back to
                            // back, so the value sits on one line with its tag.
                            endTag(sb, "Field", 0);
                        }

                        for (int j = 0; j < nPoints; j++) {
                            // The document is passed along so atom-set points can find which
                            // molecule of the document each atom lives in.
                            appendPoint(sb, obj.getPoint(j), document, 2);
                        }

                        endTag(sb, tagName, 1);
                    }
                }
            }
        }
        //Ending...
        endTag(sb, "MDocument", 0);
        return sb.toString();
    }

    /**
     * Always true: convert itself walks the whole document rather than a single molecule.
     */
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Writes one point as an empty element. For an atom-set point, each atom becomes
     * "m<molecule>.a<atom>", both 1-based, joined by spaces in atomRefs. Example: a plain
     * structure followed by an R-group structure whose root is not a reaction; an atom at index 4
     * of the first R-group member gives molBase 1, getMoleculeId 1, so molID 2 and the reference
     * "m3.a5".
     */
    private void appendPoint(StringBuffer sb, MPoint point, MDocument doc,
                             int indentLevel) throws MolExportException {
        if (point instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint) point).getAtoms();
            beginTag(sb, "MAtomSetPoint", indentLevel);
            StringBuffer refList = new StringBuffer();
            for (int i = 0; i < atoms.length; i++) {
                MolAtom atom = atoms[i];
                // The atom's parent is taken as its molecule graph; an atom with no parent cannot
                // be located, so the export fails with a MolExportException.
                MoleculeGraph mol = (MoleculeGraph) atom.getParent();
                if (mol == null) {
                    throw new MolExportException("atom without parent: " +
                                                 atom);
                }
				// The atom number is its index inside its own parent graph, not inside the
				// document structure that holds it.
				int ai = mol.indexOf(atom);
                int molID = -1;
                int molBase = 0;
                
                // scan through molecules in document to find atom and molecule
                for (int j = 0, m = doc.getObjectCount(); j < m; j++) {
                    MObject obj = doc.getObject(j);
                    if (obj instanceof MChemicalStruct) {
                        MChemicalStruct mstruc = (MChemicalStruct) obj;
                        MoleculeGraph m1 = mstruc.getMoleculeGraph();
                        // Structures that do not hold the atom still add their molecule count to
                        // molBase, keeping the numbering in step with getMoleculeId's order.
                        if (!mstruc.containsAtom(atom)) {
                            molBase += countMolecules(m1);
                            continue;
                        }
                        // getMoleculeId looks for the parent graph among this structure's
                        // components; a negative result means it is not one of them, so counting
                        // goes on with the next object.
                        int id = getMoleculeId(m1,mol);
                        if (id >= 0) {
							molID = molBase + id;
                            break;
                        }
                        molBase += countMolecules(m1);
                    } else if (obj instanceof MMoleculeMovie) {
						MMoleculeMovie movie = (MMoleculeMovie) obj;
						if( !movie.containsAtom( atom ) ) {
							continue;
						}
						// Each movie frame is checked in turn; frames passed over add their own
						// molecule count to molBase.
						for( int k=0; k<movie.getMoleculeCount(); k++ ) {
							Molecule mz = movie.getMolecule(k);
	                        int id = getMoleculeId( mz, mol );
							if( id >= 0 ) {
								molID = molBase + id;
								break;
							}
							molBase+= countMolecules( mz );
						}
					}
                }
                
                // Both the atom index and the molecule number must be found; otherwise the export
                // fails, naming the atom and its position in the point's atom array.
                if (ai >= 0 && molID >= 0) {
                    // Separators go before every reference except the first, so the list has no
                    // leading or trailing space.
                    if (i > 0) {
                        refList.append(' ');
                    }
					refList.append('m');
                    refList.append(molID+1);
                    refList.append(".a");
                    refList.append(ai+1);
                } else {
                    throw new MolExportException(
                        "document does not contain " + atoms[i] + " (" + i +
                        ") in MAtomSetPoint");
                }
            }
            writeAttr(sb, "atomRefs", refList.toString());
        } else {
            beginTag(sb, "MPoint", indentLevel);
            writeAttr(sb, "x", String.valueOf(point.getX()));
            writeAttr(sb, "y", String.valueOf(point.getY()));
            // The z coordinate is written only when non-zero, so planar points carry just x and y.
            if (point.getZ() != 0.0) {
                writeAttr(sb, "z", String.valueOf(point.getZ()));
            }
        }
        // Both kinds of point end as a self-closing element with no children.
        sb.append(" />\n");
    }

	/**
	 * Each frame molecule is written as its own MChemicalStruct child in frame order, so a movie
	 * of n frames yields n structure elements.
	 */
	private void appendMoleculeMovie(StringBuffer sb, MMoleculeMovie movie, int indentLevel)
			throws MolExportException {
		beginTag(sb, "MMoleculeMovie", indentLevel);
		sb.append(">\n");
		for(int k=0; k< movie.getMoleculeCount(); k++ ) {
			Molecule mm = movie.getMolecule(k); 
			appendChemicalStruct(sb, mm, indentLevel+1);
		}
		endTag(sb, "MMoleculeMovie", indentLevel);
	}
	
    /**
     * Writes the molecule through the superclass appendMolecule and, for an R-group molecule, adds
     * one Rgroup element per R-group holding its member molecules, all inside the same
     * MChemicalStruct.
     */
    private void appendChemicalStruct(StringBuffer sb, Molecule mol, int indentLevel)
            throws MolExportException {
        beginTag(sb, "MChemicalStruct", indentLevel);
        sb.append(">\n");
		appendMolecule(sb, mol, indentLevel+1 );

        if (mol instanceof RgMolecule) {
			RgMolecule rgroups = (RgMolecule)mol;
			for( int i=0; i<rgroups.getRgroupCount(); i++ ) {
				int gid = rgroups.getRgroupId( i );
            	beginTag(sb, "Rgroup", indentLevel+1);
            	writeAttr(sb, "rgroupID", String.valueOf(gid) );
				// The R-logic word packs several flags; only the "then" R-group bits and the
				// 0x1000 bit are read here. Example: rl = 0x1000 + (5 << 6) = 4416 gives thenR =
				// 69 & 0x3f = 5 and restH="on".
				int rl = rgroups.getRlogic(i);
				// bits 6-11 of the R-logic hold the "then" R-group
				int thenR = (rl>>6) & 0x3f;
				if( thenR!=0 ) writeAttr( sb, "thenR", String.valueOf(thenR), indentLevel+1 );
				if( (rl&0x1000)!=0) writeAttr( sb, "restH", "on", indentLevel+1 );
				String rlr = rgroups.getRlogicRange(i);
				// An empty range and ">0" are both left out, so only explicit ranges are written.
				if( !rlr.equals("")&&!rlr.equals(">0")) {
					writeAttr( sb, "rlogicRange", rlr, indentLevel+1 );
				}
				sb.append(">\n");
				// Members are written one level deeper than the Rgroup tag and in member order.
				for( int k=0, n=rgroups.getRgroupMemberCount(i); k<n; k++ ) {
					Molecule member = rgroups.getRgroupMember( i, k );
					appendMolecule(sb, member, indentLevel+2);
				}
				endTag( sb, "Rgroup", indentLevel+1 );
			}
		}
        endTag(sb, "MChemicalStruct", indentLevel);
    }

    /**
     * Finds which atom and bond set numbers any structure or movie frame uses, then writes their
     * colours as comma-separated "index:#rrggbb" lists. The arrays stay null until some set number
     * is found, so a document that uses no sets gets neither attribute.
     */
    private void writeSetPaletteAttrs(StringBuffer sb, MDocument document,
                                      int indentLevel) {
        boolean[] atomSets = null;
        boolean[] bondSets = null;
        for (int i = 0, n = document.getObjectCount(); i < n; i++) {
            MObject o = document.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph mol = ((MChemicalStruct) o).getMoleculeGraph();
                if (mol.hasAtomSet() || mol.hasBondSet()) {
                    // The arrays are passed back in and the results stored again, so each
                    // structure adds its set numbers to the same two arrays.
                    boolean[][] s = findAtomAndBondSets(mol, atomSets, bondSets);
                    atomSets = s[0];
                    bondSets = s[1];
                }
            }
            else if (o instanceof MMoleculeMovie) {
				MMoleculeMovie movie = (MMoleculeMovie) o;
				for( int k=0; k<movie.getMoleculeCount(); k++ ) {
					Molecule mol = movie.getMolecule( k );
                	if (mol.hasAtomSet() || mol.hasBondSet()) {
                    	boolean[][] s = findAtomAndBondSets(mol, atomSets, bondSets);
                    	atomSets = s[0];
                    	bondSets = s[1];
                	}
				}
            }
        }

        if (atomSets != null) {
            StringBuffer sb2 = new StringBuffer();
            boolean first = true;
            for (int i = 0; i < atomSets.length; i++) {
                // Atom set 0 is always offered once any atom set exists, while bond sets start at
                // 1, so only the atom palette can list set 0.
                if (i == 0 || atomSets[i]) {
                    int rgb = document.getAtomSetRGB(i);
                    // Sets for which the document returns -1 are left out of the list.
                    if (rgb != -1) {
                        if (!first) {
                            sb2.append(',');
                        }
                        sb2.append(makeColorString(i, rgb));
                        first = false;
                    }
                }
            }
            // The attribute is written even if every colour was skipped, giving an empty value.
            writeAttr(sb, "atomSetRGB", sb2.toString(), indentLevel);
        }
        if (bondSets != null) {
            StringBuffer sb2 = new StringBuffer();
            boolean first = true;
            for (int i = 1; i < bondSets.length; i++) {
                if (bondSets[i]) {
                    int rgb = document.getBondSetRGB(i);
                    if (rgb != -1) {
                        if (!first) {
                            sb2.append(',');
                        }
                        sb2.append(makeColorString(i, rgb));
                        first = false;
                    }
                }
            }
            writeAttr(sb, "bondSetRGB", sb2.toString(), indentLevel);
        }
    }

    /**
     * Marks each non-zero set number found on atoms and bonds of the graph union. Set numbers
     * index directly into 64-entry arrays, so they must lie between 0 and 63.
     */
    private static boolean[][] findAtomAndBondSets(MoleculeGraph mol,
            boolean[] atomSets, boolean[] bondSets) {
        mol = mol.getGraphUnion();
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            int seq = mol.getAtom(i).getSetSeq();
            if (seq != 0) {
                if (atomSets == null) {
                    atomSets = new boolean[64];
                }
                atomSets[seq] = true;
            }
        }
        for (int i = 0, n = mol.getBondCount(); i < n; i++) {
            int seq = mol.getBond(i).getSetSeq();
            if (seq != 0) {
                if (bondSets == null) {
                    bondSets = new boolean[64];
                }
                bondSets[seq] = true;
            }
        }
        // Returns both arrays in one pair; each is either the array passed in, a newly made one,
        // or null when nothing was found.
        return new boolean[][] {
               atomSets, bondSets};
    }

    /**
     * Pads the hex form with zeros and keeps the last six digits. Example: i = 2, rgb = 0xff00
     * gives "000000ff00", then "00ff00", so "2:#00ff00"; for 0x1abcdef the leading digit is
     * dropped, leaving "abcdef".
     */
    private static String makeColorString(int i, int rgb) {
        String hex = "000000" + Integer.toString(rgb, 16);
        return String.valueOf(i) + ":#" +
                hex.substring(hex.length() - 6, hex.length());
    }

    /**
     * Adds the arrow type only when it is not 0, then the absolute-stereo flag, to the reaction's
     * start tag.
     */
    protected void extendReactionTag(StringBuffer sb, RxnMolecule mol){
        if (mol.getReactionArrowType() != 0) {
            writeAttr(sb, "arrowType", mol.getReactionArrowTypeName());
        }
        writeAbsStereo(sb, mol);
    }

    /**
     * Only a true flag is written; false leaves the attribute out.
     */
    private void writeAbsStereo(StringBuffer sb, Molecule mol) {
        if (mol.isAbsStereo()) {
            writeAttr(sb, "absStereo", "true");
        }
    }

    /**
     * Writes an agentList element holding nAgents molecules taken from reaction list 2, each with
     * its own property container; the element is written even when nAgents is 0.
     */
    protected void reactionListExtension(StringBuffer sb, RxnMolecule mol,
                                         int indentLevel, int nAgents) throws
            MolExportException {
        beginTag(sb, "agentList", indentLevel + 1);
        sb.append(">\n");
        for (int j = 0; j < nAgents; j++) {
            Molecule agent = mol.getStructure(2, j);
            appendMolecule0(sb, agent, agent.properties(), indentLevel + 2);
        }
        endTag(sb, "agentList", indentLevel + 1);
    }

    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
        writeAbsStereo(sb, mol);
    }

    protected void sgroupExtension(StringBuffer sb, Molecule mol,
                                   Hashtable atomIDs,
                                   int indentLevel) throws MolExportException {
        // Only Sgroups without a parent start a branch here; appendSgroup writes the children
        // recursively, so every Sgroup appears once, nested under its parent.
        for (int j = 0; j < mol.getSgroupCount(); j++) {
            Sgroup sg = mol.getSgroup(j);
            if (sg.getParentSgroup() == null) {
                appendSgroup(sb, sg, atomIDs, indentLevel + 1);
            }
        }
    }

    /**
     * Writes one Sgroup as a nested molecule element with id, role, optional title and a fresh
     * molID, then a body that depends on its type. The start tag is closed, and the end tag
     * written, according to whether child Sgroups follow.
     */
    private void appendSgroup(StringBuffer sb, Sgroup sg, Hashtable atomIDs,
                              int indentLevel) throws MolExportException {
        Molecule mol = sg.getParentMolecule();
        SelectionMolecule molSg = sg.getSgroupGraph();

        beginTag(sb, "molecule", indentLevel);

        // The id is the Sgroup's 1-based index in its parent molecule, e.g. the third Sgroup gets
        // "sg3", the same form getAtomSgroupRef gives atoms that point to it.
        int sgIndex = mol.indexOf(sg);
        writeAttr(sb, "id", "sg" + (sgIndex + 1));

        String role = "Sgroup";
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        }
        writeAttr(sb, "role", role, indentLevel);

        String title = sg.getSubscript();
        // Data Sgroups never get a title attribute, and an empty subscript gives no title either.
        if (title.length() != 0 && !(sg instanceof DataSgroup)) {
            writeAttr(sb, "title", title, indentLevel);
        }

        // The inherited molecule counter is advanced before use, so this Sgroup takes the next
        // free "m<n>" number.
        currentMoleculeCount++;
        writeAttr(sb, "molID", "m" + currentMoleculeCount);

        int nChildSgroups = sg.getChildSgroupCount();

        // A collapsed superatom writes its atoms and bonds inside the element; when it has
        // children its end tag is left to the child loop below.
        if (sg instanceof SuperatomSgroup &&
            !((Expandable) sg).isExpanded()) {
            //collapsed superatom
            sb.append(">\n");
            appendMoleculeGraph(sb, molSg, sg, atomIDs, indentLevel + 1);
            if (nChildSgroups == 0) {
                endTag(sb, "molecule", indentLevel);
            }
        } else if (sg instanceof MultipleSgroup) {
            //multiple group
            MultipleSgroup mgroup = (MultipleSgroup) sg;
            // The repeating-unit atoms are written by hand into atomRefs as 1-based indices in the
            // parent molecule, e.g. indices 0 and 3 give "a1 a4"; an atom not found there aborts
            // the export.
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel + 1);
            sb.append("atomRefs=\"");
            for (int i = 0; i < mgroup.getRepeatingUnitAtomCount(); i++) {
                MolAtom atom = mgroup.getRepeatingUnitAtom(i);
                int ai = mol.indexOf(atom);
                String id = "a" + (ai + 1);
                if (ai < 0) {
                    throw new MolExportException("invalid Sgroup atom");
                }
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }

            // Without children the attribute value and the element are closed on a new line as an
            // empty element; with children only the start tag is closed.
            if (nChildSgroups == 0) {
                sb.append("\"\n");
                appendIndentSpaces(sb, indentLevel + 1);
                sb.append("/>\n");
            } else {
                sb.append("\">");
            }
        } else if (sg instanceof DataSgroup) {
            DataSgroup dsg = (DataSgroup) sg;
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel + 1);
            writeAttr(sb, "fieldName", dsg.getFieldName());
            String fieldType = "";
            // Field types 1, 2 and 3 map to F, N and T; any other value writes no fieldType.
            if (dsg.getFieldType() == 1) {
                fieldType = "F";
            } else if (dsg.getFieldType() == 2) {
                fieldType = "N";
            } else if (dsg.getFieldType() == 3) {
                fieldType = "T";
            }
            if (fieldType.length() > 0) { //F, N or T types
                writeAttr(sb, "fieldType", fieldType);
            }
            String val = dsg.getUnits();
            if (val != null && val.length() > 0) {
                writeAttr(sb, "units", val);
            }
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel + 1);
            writeAttr(sb, "x", Double.toString(dsg.getX()));
            writeAttr(sb, "y", Double.toString(dsg.getY()));

            // Both flags are written only in their non-default state: data attached to the group,
            // or relative placement.
            if (!dsg.isDataDetached()) {
                writeAttr(sb, "dataDetached", "false");
            }

            if (!dsg.isAbsolutePlacement()) {
                writeAttr(sb, "placement", "Relative");
            }

            if (dsg.isUnitDisplayed()) {
                writeAttr(sb, "unitsDisplayed", "Unit displayed");
            }

            int charnum = dsg.getDisplayedChars();
            if (charnum > 0) {
                writeAttr(sb, "displayedChars", Integer.toString(charnum));
            }

            // Any non-zero line count is written, while displayedChars needs a positive value.
            if (dsg.getDisplayedLines() != 0) {
                writeAttr(sb, "displayedLines",
                          Integer.toString(dsg.getDisplayedLines()));
            }

            // A space tag means no tag and is not written.
            if (dsg.getTag() != ' ') {
                writeAttr(sb, "tag", new Character(dsg.getTag()).toString());
            }

            if (dsg.getPos() != 0) {
                writeAttr(sb, "pos", Integer.toString(dsg.getPos()));
            }

            if (dsg.getQueryCode() != null) {
                writeAttr(sb, "queryType", dsg.getQueryCode());
            }

            if (dsg.getQueryOp() != null) {
                writeAttr(sb, "queryOp", dsg.getQueryOp());
            }

            sb.append('\n');
            appendIndentSpaces(sb, indentLevel + 1);

            // The first data line is fieldData and later lines are numbered from 1, so three lines
            // give fieldData, fieldData1 and fieldData2.
            for (int i = 0; i < dsg.getDataLineCount(); i++) {
                String suffix = (i == 0) ? "" : Integer.toString(i);
                writeAttr(sb, "fieldData" + suffix, dsg.getDataLine(i));
            }

            if (nChildSgroups == 0) {
                sb.append("\n");
                appendIndentSpaces(sb, indentLevel + 1);
                sb.append("/>\n");
            } else {
                sb.append(">");
            }
        } else {
            // Other Sgroup kinds have no body: an empty element without children, otherwise just a
            // closed start tag.
            String delims = (nChildSgroups == 0) ? " />\n" : ">\n";
            sb.append(delims);
        }

        // Children are written one level deeper and this Sgroup's end tag follows them, so the
        // nesting mirrors the Sgroup tree.
        if (nChildSgroups != 0) {
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                appendSgroup(sb, sg.getChildSgroup(i), atomIDs, indentLevel + 1);
            }
            endTag(sb, "molecule", indentLevel);
        }
    }

    protected void writeAtomExtensions(MoleculeGraph mol, StringBuffer sb,
                                       int indentLevel, Sgroup sgroup,
                                       int i, Hashtable atomIDs) {
        // Writes one atom's extra attributes on its own element; each is written only when the
        // atom's value differs from its default, e.g. no map, no radical or single repetition.
        MolAtom atom = mol.getAtom(i);
        int valenceProp = atom.getValenceProp();
        int residueType = atom.getResidueType();
        int residueSeq = atom.getResidueSeq();
        int residueAtomId = atom.getResidueAtomId();

        int atomMap = atom.getAtomMap();
        int rxnStereo = atom.getReactionStereo();
        int stereoGroupType = atom.getStereoGroupType();
        String s;

        // The written count is implicit plus explicit hydrogens, e.g. 2 implicit and 1 explicit
        // give hydrogenCount="3".
        if(isImplicitHcountImportant(atom)) {
			writeAttr(sb, "hydrogenCount", String.valueOf(atom.getNonQueryImplicitHcount()+atom.getExplicitHcount()));
		}
        // -1 is the "no valence set" value; any other value is written as is.
        if (valenceProp != -1) {
            writeAttr(sb, "mrvValence", String.valueOf(valenceProp),
                      indentLevel);
        }
        // A residue type with no known symbol is written as "UNK" plus its number, e.g. "UNK42",
        // and the residue sequence as "r" plus the number.
        if (residueType != 0 || residueSeq != 0 || residueAtomId != 0) {
            s = MolAtom.residueSymbolOf(residueType);
            if (s == null) {
                s = "UNK" + residueType;
            }
            writeAttr(sb, "residueType", s, indentLevel);
            s = ("r" + residueSeq);
            writeAttr(sb, "residueId", s, indentLevel);
            if (residueAtomId != 0) {
                s = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (s == null) {
                    s = String.valueOf(residueAtomId);
                }
                writeAttr(sb, "residueAtomName", s, indentLevel);
            }
        }
        // Sgroup membership is looked up in the Sgroup's parent molecule when an Sgroup graph is
        // being written, otherwise in mol itself if it is a Molecule; the reference is written
        // only for an Sgroup other than the one being written.
        Molecule parent = ( sgroup!=null ? sgroup.getParentMolecule() :
            ( mol instanceof Molecule ? (Molecule)mol : null ) );
        Sgroup asc = ( parent!=null ? parent.findSgroupOf(atom) : null );
        if (asc!=null && asc!=sgroup) {
            writeAttr( sb, "sgroupRef", getAtomSgroupRef(asc,parent), indentLevel );
        }

        if (atomMap != 0) {
            writeAttr(sb, "mrvMap", String.valueOf(atomMap), indentLevel);
        }
        if (rxnStereo != 0) {
            writeAttr(sb, "reactionStereo", getAtomRxnStereo(rxnStereo),
                      indentLevel);
        }
        if (stereoGroupType != 0) {
            writeAttr(sb, "mrvStereoGroup", getAtomStereoGroup(atom),
                      indentLevel);
        }

		if( atom.getRadical()!=0 ) {
			writeAttr( sb, "radical", getAtomRadical(atom), indentLevel );
		}

		// atomic number 115: R-group atom
		if( atom.getAtno() == 115 ) {
			writeAttr( sb, "rgroupRef", getAtomRgroupRef( atom ), indentLevel );
		}

		if( atom.getAttach()!=0 ) {
			writeAttr( sb, "attachmentPoint", getAtomAttachmentPoint(atom), indentLevel );
		}

		if( atom.isQuery() ) {
			writeAttr( sb, "mrvQueryProps", getAtomQueryProps( atom ), indentLevel );
		}

		// atomic number 117: pseudo atom
		if( atom.getAtno()!=117 && atom.getAliasstr()!=null ) {
			writeEscapedAttr( sb, "mrvAlias", getAtomAlias(atom,false), indentLevel );
		}

		if( atom.getAtno()!=117 && atom.getExtraLabel()!=null ) {
			writeEscapedAttr( sb, "mrvExtraLabel", getAtomExtraLabel(atom,false), indentLevel );
		}

		if( atom.getAtno() == 117 ) {
			writeEscapedAttr( sb, "mrvPseudo", getPseudoAtomName(atom,false), indentLevel );
		}

		if( atom.getSetSeq()!=0 ) {
			writeEscapedAttr( sb, "mrvSetSeq", String.valueOf(atom.getSetSeq()),indentLevel );
		}

		// Link-node repetitions and out atoms are written together whenever either bound differs
		// from 1.
		if( atom.getMinRepetitions()!=1 || atom.getMaxRepetitions()!=1 ) {
			writeAttr( sb, "mrvLinkNodeRep", getRepetitions(atom), indentLevel );
			writeAttr( sb, "mrvLinkNodeOut", getLinkNodeOutAtoms(atom,atomIDs), indentLevel );
		}
    }

    /**
     * Writes each needed attribute as a space-separated list with one token per atom, in atom
     * order, so the token position gives the atom index. A first pass decides which lists are
     * needed; atoms without a value get a placeholder, mostly "0", or "-" for valence.
     */
    protected void extendAtomArrayAttributes(MoleculeGraph mol, StringBuffer sb,
                                             int indentLevel, Sgroup sgroup,
                                             Hashtable atomIDs) {
        boolean hasValence = false;
		boolean hasResidue = false;
        boolean hasMap = false;
        boolean hasRxnStereo = false;
        boolean hasStereoGroup = false;
        boolean hasRadical = false;
		boolean hasRgroupRef = false;
		boolean hasSgroupRef = false;
		boolean hasAttachmentPoint = false;
        boolean hasQueryProps = false;
        boolean hasAlias = false;
        boolean hasExtraLabel = false;
        boolean hasPseudo = false;
        boolean hasSetSeq = false;
        boolean hasNonTrivialRepetitions = false;
        int nAtoms = mol.getAtomCount();
        for (int i = 0; i < nAtoms; i++) {
            MolAtom atom = mol.getAtom(i);
            boolean pseudo = ( atom.getAtno()==117 );
            hasValence |= atom.getValenceProp() >= 0;
            hasResidue |= ((atom.getResidueType())!=0 || (atom.getResidueSeq())!=0);
            hasMap |= atom.getAtomMap() != 0;
            hasRxnStereo |= atom.getReactionStereo() != 0;
            hasStereoGroup |= atom.getStereoGroupType() != 0;
            hasRadical |= atom.getRadical() != 0;
            hasRgroupRef |= atom.getAtno() == 115;
            hasAttachmentPoint |= atom.getAttach()!=0;
			hasQueryProps |= atom.isQuery();
			hasAlias |= !pseudo && atom.getAliasstr()!=null;
			hasExtraLabel |= !pseudo && atom.getExtraLabel()!=null;
			hasPseudo |= pseudo;
			hasSetSeq |= atom.getSetSeq()!=0;
			hasNonTrivialRepetitions |= atom.getMinRepetitions()!=1||atom.getMaxRepetitions()!=1;
        }
	    // Inside an Sgroup graph, references are needed only if that Sgroup has children; for a
	    // plain Molecule, if any atom belongs to an Sgroup. Otherwise the flag stays false, so the
	    // later cast to Molecule is reached only for a Molecule.
	    hasSgroupRef = sgroup!=null && sgroup.getChildSgroupCount()!=0;
		if( sgroup==null && mol instanceof Molecule ) {
			Molecule molecule = (Molecule)mol;
			for( int i=0; i<nAtoms; i++ ) {
				hasSgroupRef |= molecule.findSgroupOf(molecule.getAtom(i))!=null;
			}
		}
		
        if (hasValence) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("mrvValence=\"");
            for (int i = 0; i < nAtoms; i++) {
                int valenceProp = mol.getAtom(i).getValenceProp();
                if (i > 0) {
                    sb.append(' ');
                }
                // Negative valences become "-", so valences -1, 3, -1 give mrvValence="- 3 -".
                if (valenceProp < 0) {
                    sb.append('-');
                } else {
                    sb.append(valenceProp);
                }
            }
            sb.append('\"');
        }

		// Residue data is written as three parallel lists: type symbols, "r"-prefixed sequence
		// numbers, and atom names where an atom without a residue atom id gives "0".
		if( hasResidue ) {
			sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("residueType=\"");
            for (int i = 0; i < nAtoms; i++) {
                int rtype = mol.getAtom(i).getResidueType();
				String name = Molecule.residueSymbolOf(rtype);
                if (name == null) {
                    name = "UNK" + rtype;
                }
                if (i > 0) {
                    sb.append(' ');
                }
				sb.append(name);
			}

           sb.append("\"\n");
           appendIndentSpaces(sb, indentLevel);
           sb.append("residueId=\"");
           for (int i = 0; i < nAtoms; i++) {
               int rid = mol.getAtom(i).getResidueSeq();
               if (i > 0) {
				   sb.append(' ');
               }
			   sb.append('r');
			   sb.append(rid);
			}

            sb.append("\"\n");
            appendIndentSpaces(sb, indentLevel);
            sb.append("residueAtomName=\"");
            for (int i = 0; i < nAtoms; i++) {
				MolAtom atom = mol.getAtom(i);
                int ratomid = atom.getResidueAtomId();
                if (i > 0) {
					sb.append(' ');
				}
				if( ratomid!=0 ) {
                	String name = ResidueInfo.getAtomName(atom.getResidueType(),ratomid);
                	if (name == null) {
                    	name = String.valueOf(ratomid);
                	}
					sb.append(name);
				} else {
					sb.append('0');
				}
			}

            sb.append('"');
		}

        // Map numbers are written raw, so unmapped atoms give 0.
        if (hasMap) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("mrvMap=\"");
            for (int i = 0; i < nAtoms; i++) {
                int map = mol.getAtom(i).getAtomMap();
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            sb.append('"');
        }
        if (hasRxnStereo) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("reactionStereo=\"");
            for (int i = 0; i < nAtoms; i++) {
                int rstereo = mol.getAtom(i).getReactionStereo();
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(rstereo));
            }
            sb.append('"');
        }
        if (hasStereoGroup) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("mrvStereoGroup=\"");
            for (int i = 0; i < nAtoms; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(mol.getAtom(i)));
            }
            sb.append('"');
        }
        if (hasRadical) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("radical=\"");
            for (int i = 0; i < nAtoms; i++) {
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(getAtomRadical(mol.getAtom(i)));
			}
            sb.append('"');
		}

		if( hasRgroupRef ) {
			sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("rgroupRef=\"");
            for (int i = 0; i < nAtoms; i++) {
				if( i>0 ) sb.append(' ');
				sb.append(getAtomRgroupRef(mol.getAtom(i)));
			}
			sb.append('"');
		}

		// Inside an Sgroup graph, atoms that belong to no Sgroup or to the one being written get
		// "0"; others get "sg<n>" for the Sgroup that holds them.
		if( hasSgroupRef ) {
            Molecule parent = ( sgroup!=null ? sgroup.getParentMolecule() : (Molecule)mol );
			sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("sgroupRef=\"");
			for( int i=0; i<nAtoms; i++ ) {
				MolAtom atom = mol.getAtom(i);
				if( i>0 ) sb.append(' ');
				if( sgroup==null ) {
            		sb.append(getAtomSgroupRef(parent.findSgroupOf(atom),parent));
				} else {
					Sgroup asg = sgroup.getParentMolecule().findSgroupOf(atom);
					if( asg==null || asg==sgroup ) {
						sb.append('0');
					} else {
            			sb.append(getAtomSgroupRef(asg,parent));
					}
				}
			}
			sb.append('"');
		}

		if( hasAttachmentPoint ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("attachmentPoint=\"");
			for( int i=0; i<nAtoms; i++ ) {
				if( i>0 ) sb.append(' ');
				sb.append(getAtomAttachmentPoint(mol.getAtom(i)));
			}
			sb.append('"');
		}

        if (hasQueryProps) {
            sb.append('\n');
            appendIndentSpaces(sb, indentLevel);
            sb.append("mrvQueryProps=\"");
            for (int i = 0; i < nAtoms; i++) {
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(getAtomQueryProps(mol.getAtom(i)));
			}
            sb.append('"');
        }
		if( hasAlias ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvAlias=\"");
			for( int i=0; i<nAtoms; i++ ) {
				if( i>0 ) sb.append(' ');
				// In the list form, strict escaping is used, and an absent alias becomes "0" while
				// an empty one becomes ".", so every atom keeps exactly one token.
				sb.append(getAtomAlias(mol.getAtom(i),true));
			}
			sb.append('\"');
		}
		if( hasExtraLabel ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvExtraLabel=\"");
			for( int i=0; i<nAtoms; i++ ) {
				if( i>0 ) sb.append(' ');
				sb.append(getAtomExtraLabel(mol.getAtom(i),true));
			}
			sb.append('\"');
		}

		if( hasPseudo ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvPseudo=\"");
			for( int i=0; i<nAtoms; i++ ) {
				if( i>0 ) sb.append(' ');
				sb.append(getPseudoAtomName(mol.getAtom(i),true));
			}
			sb.append('\"');
		}

		if( hasSetSeq ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvSetSeq=\"");
			for( int i=0; i<nAtoms; i++ ) {
				if( i>0 ) sb.append(' ');
				sb.append(mol.getAtom(i).getSetSeq());
			}
			sb.append('\"');
		}

		// Repetitions and out atoms are always written as a pair of lists, even for atoms whose
		// repetitions are trivial.
		if( hasNonTrivialRepetitions ) {
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvLinkNodeRep=\"");
			for( int i=0; i<nAtoms; i++ ) {
				MolAtom atom = mol.getAtom(i);
				if( i>0 ) sb.append(' ');
				sb.append(getRepetitions(atom));
			}
			sb.append('\"');
			sb.append('\n');
			appendIndentSpaces( sb, indentLevel );
			sb.append("mrvLinkNodeOut=\"");
			for( int i=0; i<nAtoms; i++ ) {
				MolAtom atom = mol.getAtom(i);
				if( i>0 ) sb.append(' ');
				sb.append(getLinkNodeOutAtoms(atom,atomIDs));
			}
			sb.append('\"');
		}
	}

    /**
     * Checks both outer-atom slots; a slot counts only if it is not -1 and is below the atom's
     * bond count. The ids of the matching ligands are joined by commas, and "-" is returned when
     * neither slot is valid, so one slot out of range gives one id.
     */
    private static String getLinkNodeOutAtoms(MolAtom atom,
                                              Hashtable atomIDs) {
        StringBuffer sb = new StringBuffer();
		int nOut = 0;
        for (int i = 0; i < 2; i++) {
            int branchAtom = atom.getLinkNodeOuterAtom(i);
            if (branchAtom != -1 && branchAtom < atom.getBondCount()) {
                MolAtom ligand = (MolAtom) atom.getLigand(branchAtom);
                String id = getAtomId(ligand, atomIDs);
                if( nOut>0 ) sb.append(",");
                sb.append(id);
				nOut++;
            }
        }
		if( nOut==0 ) {
			sb.append("-");
		}
        return sb.toString();
    }

    /**
     * Codes 1 and 2 map to "Inv" and "Ret"; any other value, including 0, is written as "0".
     */
    private static String getAtomRxnStereo(int rxnStereo) {
        return rxnStereo == 1 ? "Inv" :
                rxnStereo == 2 ? "Ret" : "0";
    }

    /**
     * Type 1 is "abs", type 3 is "and" and type 2 is "or" plus the group number, e.g. type 3 in
     * group 2 gives "and2"; other types give "0".
     */
    private static String getAtomStereoGroup(MolAtom atom) {
        int type = atom.getStereoGroupType();
        return (type == 1) ? "abs"
                : (type == 3) ?
                      "and" + atom.getStereoGroupNumber()
                      : (type == 2) ?
                        "or" + atom.getStereoGroupNumber()
                        : "0";
    }

	/**
	 * Known radical codes map to names; any other value, including 0 for no radical, is written as
	 * its number.
	 */
	private static String getAtomRadical(MolAtom atom) {
		int r = atom.getRadical();
		return ( r==1 ) ? "monovalent"
			:( r==2 ? "divalent"
			:( r==6 ? "divalent1"
			:( r==10 ? "divalent3"
			:( r==3 ? "trivalent"
			:( r==7 ? "trivalent2"
			:( r==11 ? "trivalent4"
			:String.valueOf(r) ))))));
	}

	/**
	 * R-group atoms give their R-group number, all others "0".
	 */
	private static String getAtomRgroupRef( MolAtom atom ) {
		return ( atom.getAtno()==115 ? String.valueOf(atom.getRgroup()) : "0" );
	}

	/**
	 * Gives "sg" plus the Sgroup's 1-based index in parent, or "0" when there is no Sgroup.
	 */
	private static String getAtomSgroupRef(Sgroup sgroup, Molecule parent) {
		if( sgroup!=null ) {
			int sgIndex = parent.indexOf(sgroup);
			return "sg"+(sgIndex+1);
		} else {
			return "0";
		}
	}

	/**
	 * Code 3 is written as "both", every other code as its number.
	 */
	private static String getAtomAttachmentPoint(MolAtom atom) {
		int attach = atom.getAttach();
		return ( attach==3 ? "both" : String.valueOf(attach) );
	}

    /**
     * Builds a semicolon-separated query text. Atom lists start with "L", then each element
     * prefixed by "," for a list or "!" for a "not" list, then ":". Example: a Q atom with H = 1
     * and rb = -2 gives "Q:H1;rb*". The flag named first records whether anything was written; if
     * not, the result is "0".
     */
    private static String getAtomQueryProps(MolAtom atom) {
		if (atom.isQuery()) {
            StringBuffer sb = new StringBuffer();
	    	boolean first = false;
    	    int atno = atom.getAtno();
			// 110: atom list, 238: "not" list, 113: Q atom, 112: A atom
			if( atno==110 || atno==238 ) {
       	    	sb.append("L");
           		int[] list = atom.getList();
    	   		if( list!=null ) {
                	for( int i=0; i<list.length; i++ ) {
	                	sb.append(atno==110 ? ',' : '!');
    	            	sb.append(MolAtom.symbolOf(list[i]));
					}
            	}
	            sb.append(':');
    	        first = true;
			} else if( atno==113 ) {
				sb.append("Q:");
				first = true;
			} else if( atno==112 ) {
				sb.append("A:");
				first = true;
        	} 

			// Each letter is a one-letter property key looked up in this order, which fixes the
			// order of the output.
			String props = "HXvRrasuhD";
			boolean added = false;
	    	for( int i=0; i<props.length(); i++ ) {
    	    	String key = props.substring(i,i+1);
				Integer val = (Integer)atom.getQProp(key);
				if( val!=null ) {
					if( added ) sb.append(';');
					int v = val.intValue();
					sb.append(key);
					// For "s", the value -2 is written as "*" instead of the number, as it is for
					// "rb".
					if( key.equals("s") && v==-2 ) sb.append('*');
					else sb.append(v);

					first = added = true;
				}
			}
		
			// "rb" is a two-letter key and so is looked up outside the one-letter loop, after all
			// one-letter keys.
			Integer val = (Integer)atom.getQProp("rb");
			if( val!=null ) {
				if( added ) sb.append(';');
					int v = val.intValue();
					sb.append("rb");
				if( v==-2 ) sb.append('*');
				else sb.append(v);
				first=added=true;
			}

			String str = atom.getQuerystr();
			if( str!=null ) {
				// A query string comes last and is written as "str:" plus the text.
				if( added ) sb.append(';');
				sb.append("str:");
				sb.append(str);
				first = true;
			}

			if( first ) return sb.toString();
		}

		return "0";
    }

	private static String getAtomAlias(MolAtom atom, boolean strict) {
		// The strict flag is passed through: the array form uses strict escaping, the single-atom
		// form does not.
		return getEscapedProperty(atom.getAliasstr(), strict);
	}

	private static String getAtomExtraLabel(MolAtom atom, boolean strict) {
		return getEscapedProperty(atom.getExtraLabel(), strict);
	}
	
	/**
	 * Maps null to "0" and the empty string to "."; a literal "0" or "." becomes a character
	 * reference, so stored values never look like these placeholders.
	 */
	private static String getEscapedProperty(String prop, boolean strict) {
		if( prop==null ) return "0";
		if( prop.equals("0") ) return "&#48;";
		if( prop.equals("") ) return ".";
		if( prop.equals(".") ) return "&#46;";
		StringBuffer sb = new StringBuffer();
		appendEscapedString(sb,prop, strict);
		return sb.toString();
	}

	private static String getPseudoAtomName(MolAtom atom, boolean strict) {
		// Uses the same placeholder scheme as getEscapedProperty for the pseudo-atom symbol;
		// non-pseudo atoms always give "0".
		String symbol = ( atom.getAtno() == 117 ? atom.getSymbol() : null );
		if( symbol==null ) return "0";
		if( symbol.equals("0") ) return "&#48;";
		if( symbol.equals("") ) return ".";
		if( symbol.equals(".") ) return "&#46;";
		StringBuffer sb = new StringBuffer();
		appendEscapedString(sb, symbol, strict);
		return sb.toString();
	}

	/**
	 * Gives just the maximum when the minimum is 1, else "min-max": min 1 and max 3 give "3", min
	 * 2 and max 4 give "2-4".
	 */
	private static String getRepetitions( MolAtom atom ) {
		StringBuffer sb = new StringBuffer();
		int min = atom.getMinRepetitions();
		if( min!=1 ) {
			sb.append( min );
			sb.append( '-' );
		}
		sb.append( atom.getMaxRepetitions() );
		return sb.toString();
	}

	/**
	 * The query type is always written; mrvQueryProps is added only for QueryBond instances.
	 */
	protected void writeBondExtension0( StringBuffer sb, int indentLevel, MolBond bond, String queryType ) {
		writeAttr( sb, "queryType", queryType, indentLevel );
		if( bond instanceof QueryBond ) {
			writeAttr( sb, "mrvQueryProps", getBondQueryProps(bond), indentLevel );
		}
	}

	/**
	 * Returns "str:" plus the bond's query string, or "0" when it has none.
	 */
	private static String getBondQueryProps( MolBond bond ) {
		String str = bond.getQuerystr();
		if( str!=null ) {
			StringBuffer sb = new StringBuffer();
			sb.append("str:");
			sb.append(str);
			return sb.toString();
		}

		return "0";
	}

    protected void writeBondExtension1( StringBuffer sb, MolBond bond ) {
		// Topology and set number are both packed into the bond flags.
		int flags = bond.getFlags();

		// ring/chain topology bits
		int topo = 0x600 & flags;
		if( topo!=0 ) {
			// Bits 9 and 10 hold the topology: 512 alone means ring, 1024 or both bits give chain.
			writeAttr( sb, "topology", (topo==512?"ring":"chain") );
		}
	
		// Bits 11 to 16 hold the set number, 0 to 63. Example: flags 512 + (7 << 11) = 14848 gives
		// topology ring and mrvSetSeq 7.
		int setSeq = (flags>>>11) & 0x3f;
		if( setSeq!=0 ) {
			writeAttr( sb, "mrvSetSeq", String.valueOf(setSeq) );
		}	
	}
	
	/**
	 * Returns target's 0-based position among the components of mol, compared by reference, or -1
	 * if it is not one of them. A reaction counts its structures list by list in REACTION_LIST_IDS
	 * order; an R-group molecule counts its root, or the root reaction's structures, then every
	 * R-group member in order; any other graph is component 0. countMolecules counts in the same
	 * order, so callers can add up offsets.
	 */
	protected static int getMoleculeId( MoleculeGraph mol, MoleculeGraph target ) {
		int molID = 0;
		if( mol instanceof RxnMolecule ) {
			RxnMolecule react = (RxnMolecule) mol;
			for( int i=0; i<REACTION_LIST_IDS.length; i++ ) {
				int id = REACTION_LIST_IDS[i];
				for( int j=0, nn = react.getStructureCount(id); j<nn; j++, molID++ ) {
					if( react.getStructure(id,j)==target) return molID;
				}
			}
		} else if( mol instanceof RgMolecule ) {
			RgMolecule rgroup = (RgMolecule) mol;
			Molecule root = rgroup.getRoot();
			if( root==target ) return molID;
			if( root instanceof RxnMolecule ) {
				RxnMolecule react = (RxnMolecule)root;
				// A reaction root is searched recursively; if the target is not inside, all of its
				// structures are skipped before the R-group members.
				int rid = getMoleculeId( root, target );
				if( rid>=0 ) return molID+rid;
				molID += countMolecules(react);
			} else {
				molID++;
			}
			
			for( int i=0; i<rgroup.getRgroupCount(); i++ ) {
				for( int j=0, nn = rgroup.getRgroupMemberCount(i); j<nn; j++, molID++ ) {
					if( rgroup.getRgroupMember(i,j)==target ) return molID;
				}
			}
		} else {
			if( mol==target ) return molID; 
		}
		return -1;	
	}

	/**
	 * Counts the components getMoleculeId would number inside mol: a plain molecule counts one, and
	 * so does the non-reaction root of an R-group molecule.
	 */
	protected static int countMolecules( MoleculeGraph mol ) {
		// Example: an R-group molecule with a plain root and two R-groups of 2 and 3 members
		// counts 1 + 2 + 3 = 6.
		int count = 0;
		if( mol instanceof RxnMolecule ) {
			RxnMolecule react = (RxnMolecule) mol;
			for( int i=0; i<REACTION_LIST_IDS.length; i++ ) {
				count += react.getStructureCount(REACTION_LIST_IDS[i]);
			}
		} else if( mol instanceof RgMolecule ) {
			RgMolecule rgroup = (RgMolecule) mol;
			Molecule root = rgroup.getRoot();
			if (root instanceof RxnMolecule) {
				count += countMolecules( root );
			} else {
				count++;
			}

			for( int i=0; i<rgroup.getRgroupCount(); i++ ) {
				count += rgroup.getRgroupMemberCount(i);
			}
		} else {
			count++;
		}
		
		return count;	
	}
	
	protected Molecule expandBeforeWrite( Molecule mol ) {
		// Returns null for every molecule passed in.
		return null;
	}

	protected String getMolIDString() {
		// The superclass reads this attribute name for molecule ids, the same "molID" written on
		// Sgroup elements.
		return "molID";
	}
}
