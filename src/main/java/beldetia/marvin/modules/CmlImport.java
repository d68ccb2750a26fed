/*
 * Reads CML (XML) input into molecules and reactions, using the tag reader inherited from
 * XmlImport, where getTagProperty always refers to the tag most recently returned by readNextTag.
 * readMol skips ahead to the first molecule or reaction tag and then calls readMol0 or
 * readReaction, and both end up in readMol00 for each molecule body. readMol00 creates atoms as
 * soon as it reads them but only queues bonds, because a bond names its atoms by ID;
 * processBondArrays builds the queued bonds later, and after it atom parities and link-node
 * references are resolved, since both need bonds to exist. All per-molecule lookup state lives in
 * nine-entry frames on molStack, pushed on entry to readMol00 and popped in its finally block. A
 * nested superatom body gets a frame that starts with copies of its parent's atom-ID and Sgroup
 * tables.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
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
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * CML (Chemical Markup Language) file import module.
 */
public class CmlImport extends XmlImport implements MolImportIface, StereoConstants {
    /**
     * Tag names of the reaction component lists; readReaction compares the current tag with each
     * one and uses the value at the same index of REACTION_LIST_IDS as the component type for
     * addStructure, so the two arrays must keep the same length and order.
     */
    protected static final String[] REACTION_LIST_STRINGS = new String[] {
        "reactantList", "agentList", "productList",
    };
    // reaction component types for the lists above
    protected static final int[] REACTION_LIST_IDS = new int[] {
        0,
        2,
        1,
    };

    /**
     * Stack of per-molecule frames of nine entries each (five Hashtables, then four Vectors, laid
     * out in pushMolStack); the getXxx accessors index from the top, so they always address the
     * innermost molecule being read.
     */
    private Vector molStack = new Vector();
    /**
     * Highest coordinate dimension seen in the molecule currently being read (0, 2 or 3); readMol0
     * resets it, coordinate attributes and readAtom raise it, and nothing lowers it while reading.
     */
    private int dimension;
    /**
     * Set by storeLinkNodeOuters when a link-node outer atom is given as an atom ID instead of a
     * ligand index, which tells setLinkNodeOuters that it has references to resolve; readMol0
     * clears it for each new molecule.
     */
    private boolean linkNodeRefNeedsUpdating = false;

    /**
     * {@inheritDoc}
     */
    public void initMolImport(MolInputStream istream, String params)
                                        throws IOException {
        // The params string is ignored; only the stream is handed to the XML reader.
        initImport(istream);
    }

    /**
     * {@inheritDoc}
     */
    public boolean readMol(Molecule mol) throws IOException {
        // The target is cleared before scanning, so on a false return it is left empty apart from
        // the start and end positions.
        mol.clearForImport("cml");

        String tagName = null;
        // Scans forward to the first molecule or reaction tag; other opening tags go to skipTag
        // and other closing tags are just read past.
        while ((tagName = readNextTag()) != null) {
            if (tagName.equals("molecule") || tagName.equals("reaction")) {
                // A non-self-closing closing tag means the reader is already past the last
                // structure, so there is nothing to read and false is returned; a self-closing
                // <molecule/> counts as found.
                if (isTagClosing() && !isTagSingle()) {
                    return false;
                }
                break;
            }
            else {
                if (!isTagClosing()) {
                    skipTag(tagName);
                }
            }
        }

        boolean success = false;
        if (tagName != null && tagName.equals("molecule")) {
            readMol0(mol);
            success = true;
        }
        else if (tagName != null && tagName.equals("reaction")) {
            // A reaction is read into a RxnMolecule passed directly or into the root of an
            // RgMolecule; a non-reaction root is replaced by a new RxnMolecule, and any other
            // target type gets an IOException.
            RxnMolecule rmol = null;
            if (mol instanceof RxnMolecule) {
                rmol = (RxnMolecule)mol;
            }
            else if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule)mol;
                Molecule m = rgmol.getRoot();
                if (m instanceof RxnMolecule) {
                    rmol = (RxnMolecule)m;
                }
                else {
                    rgmol.setRoot(rmol = new RxnMolecule());
                }
            }
            if (rmol == null)  {
                throw new IOException("cannot read reaction into non-reaction molecule object");
            }
            readReaction(rmol);
            success = true;
        }
        else {
            // Nothing was found (end of input), so start and end both mark the reader's current
            // position, giving an empty span.
            mol.setStartPosition(getCurrentTagFilePos());
            mol.setEndPosition(getCurrentTagFilePos());
        }
        if (success) {
            // Runs only after a molecule or reaction was actually read.
            mol.setGUIContracted(false);
        }
        return success;
    }

    /**
     * The reaction tag must be current when this is called, because title, arrowType and absStereo
     * are read from it before readNextTag moves on. The method returns at </reaction>, hands
     * propertyList to the reaction's properties, reads every molecule inside a component list as a
     * separate structure, and skips everything else.
     */
    protected final void readReaction(RxnMolecule rmol) throws IOException {
        // Taken before the first readNextTag; afterwards the current position belongs to a later
        // tag.
        rmol.setStartPosition(getCurrentTagFilePos());

        String title = getTagProperty("title");
        if (title != null) {
            rmol.setName(title);
        }
        String arrowType = getTagProperty("arrowType");
        if (arrowType != null) {
            rmol.setReactionArrowType(arrowType);
        }
        readAbsStereo(rmol);

        String tagName;
        while ((tagName = readNextTag()) != null) {
            if (tagName.equals("reaction")) {
                if (isTagClosing()) {
                    rmol.setEndPosition(getCurrentTagFilePos());
                    return;
                }
                else {
                    // Only a closing reaction tag can end the loop; a second opening one is
                    // rejected.
                    throw new IOException("<reaction> cannot be nested");
                }
            }
            else if (tagName.equals("propertyList")) {
                readPropertyList(rmol.properties());
                continue;
            }

            // The inner loop consumes the list up to and including its closing tag. For example,
            // <productList><molecule>...</molecule><molecule>...</molecule></productList> adds two
            // molecules, each with the type stored at index 2 of REACTION_LIST_IDS.
            boolean readList = false;
            for (int i=0; i<REACTION_LIST_IDS.length; ++i) {
                String listName = REACTION_LIST_STRINGS[i];
                if (tagName.equals(listName)) {
                    int listType = REACTION_LIST_IDS[i];
                    while ((tagName = readNextTag()) != null) {
                        if (tagName.equals("molecule")) {
                            // Each component gets a fresh Molecule, and readMol0 gives it its own
                            // molStack frame and dimension.
                            Molecule mol = new Molecule();
                            mol.setInputFormat("cml");
                            readMol0(mol);
                            rmol.addStructure(mol, listType);
                        }
                        else if (tagName.equals(listName)) {
                            if (!isTagClosing()) {
                                throw new IOException("<" + listName + "> cannot be nested");
                            }
                            break;
                        }
                        else if (!isTagClosing()) {
                            skipTag(tagName);
                        }
                    }
                    readList = true;
                }
            }
            // Tags that are not component lists are skipped when they open and ignored when they
            // close.
            if (!readList && !isTagClosing()) {
                skipTag(tagName);
            }
        }
        // Reached only if the input runs out before </reaction>.
        throw new IOException("unexpected end of file");
    }

    /**
     * Reads one molecule body whose opening tag is current. Title and absStereo come from that tag
     * before readMol00 advances the reader, and the start and end positions bracket everything
     * readMol00 consumes.
     */
    protected final void readMol0(Molecule mol) throws IOException {
        linkNodeRefNeedsUpdating = false;
        mol.setStartPosition(getCurrentTagFilePos());

        String title = getTagProperty("title");
        if (title != null) {
            mol.setName(title);
        }
        readAbsStereo(mol);

        // reset dimension to 0, and we'll check for changes while reading the atoms
        dimension = 0;
        // The molecule's dimension stays 0 while reading and is then set to the highest dimension
        // that the coordinates raised the field to; for example, a molecule with only z3 values of
        // 0.0 and nonzero x2 values ends as 2.
        mol.setDim(0);
        readMol00(mol, null);
        mol.setDim(dimension);

        mol.setEndPosition(getCurrentTagFilePos());
    }

    /**
     * Only the exact value "true" sets absolute stereo; any other value present sets false, and a
     * missing attribute leaves the molecule's current setting alone.
     */
    private void readAbsStereo(Molecule mol) {
        String absStereo = getTagProperty("absStereo");
        if (absStereo != null) {
            mol.setAbsStereo(absStereo.equals("true"));
        }
    }

    /**
     * {@inheritDoc}
     */
    public Molecule createMol() {
        // An RgMolecule is returned so that readMol can also take a reaction, by putting a
        // RxnMolecule in as its root.
        return new RgMolecule();
    }

    /**
     * {@inheritDoc}
     */
    public boolean skipToNext() {
        // Works line by line on the raw input stream rather than through the tag reader. It
        // returns true just after a line containing </molecule>, and false at end of input or on
        // an IOException, which is swallowed.
        String line;
        try {
            while ((line = inputStream.readLine()) != null) {
                line = line.trim();
                if (line.indexOf("</molecule>") >= 0) {
                    return true;
                }
            }
        }
        catch (IOException ex) {
        }
        return false;
    }

    /**
     * Reads tags until a non-self-closing </molecule> or end of input. The three depth counters
     * decide how atomArray, bondArray and property tags are treated. A non-null sed marks the body
     * of a superatom Sgroup, whose frame starts with the parent's atom-ID and Sgroup tables.
     */
    private void readMol00(Molecule mol, Sgroup sed)
                                throws IOException {
        pushMolStack(sed != null);
        try {
            boolean bondsSpecified = false;

            // Number of atoms created for this molecule, later passed to endReuse; the atomArray
            // path overwrites it with the count of IDs in the array.
            int lastAtom = 0;
            int propertyListDepth = 0;
            int atomArrayDepth = 0;
            int bondArrayDepth = 0;

            String tagName;
            // A closing molecule tag ends the loop; an opening one is a nested sub-molecule and is
            // handled inside the loop by readSubMolecule.
            while ((tagName = readNextTag()) != null && (!tagName.equals("molecule") ||
                                            !isTagClosing() || isTagSingle())) {
                // Depth is only tracked outside atom and bond arrays, and continue keeps
                // propertyList tags away from the array nesting checks below.
                if (tagName.equals("propertyList")) {
                    if (atomArrayDepth == 0 && bondArrayDepth == 0) {
                        if (isTagClosing()) propertyListDepth--;
                        else propertyListDepth++;
                    }
                    continue;
                }
                // In the self-closing array form, all atom data sits in attributes. The opening
                // form also reads its attributes and then raises the depth, and a closing tag
                // lowers it. Array tags inside a propertyList or bondArray are ignored.
                if (tagName.equals("atomArray")) {
                    if (propertyListDepth == 0 && bondArrayDepth == 0) {
                        if (isTagSingle()) {
                            lastAtom = initUsingAtomArrayAttributes(mol, sed);
                        }
                        else {
                            if (isTagClosing()) atomArrayDepth--;
                            else {
                                lastAtom = initUsingAtomArrayAttributes(mol, sed);
                                atomArrayDepth++;
                            }
                        }
                    }
                }
                else if (tagName.equals("bondArray")) {
                    // bondsSpecified becomes true only when bonds have already been built ahead of
                    // a nested molecule; a later bondArray is then an error.
                    if (bondsSpecified) {
                        throw new IOException("bonds already specified");
                    }
                    if (propertyListDepth == 0 && atomArrayDepth == 0) {
                        // A self-closing bondArray must carry all three attributes; an opening one
                        // may leave some to its children.
                        if (isTagSingle()) {
                            initUsingBondArrayAttributes(true);
                        }
                        else {
                            if (isTagClosing()) bondArrayDepth--;
                            else {
                                initUsingBondArrayAttributes(false);
                                bondArrayDepth++;
                            }
                        }
                    }
                }
                else if (tagName.equals("molecule")) {
                    // Queued bonds are built into mol before the nested molecule is read; if any
                    // were built, later bond or bondArray tags in this molecule throw.
                    bondsSpecified |= processBondArrays(mol);
                    readSubMolecule(tagName, mol, sed);
                    continue;
                }
                else if (tagName.equals("property")) {
                    // Property tags directly in the molecule, or in its top-level propertyList, go
                    // into the molecule's properties; other property tags fall through to the
                    // nesting checks without being skipped.
                    if ((propertyListDepth == 0 || propertyListDepth == 1) && !isTagClosing()) {
                        readProperty(tagName, mol.properties());
                        continue;
                    }
                }
                else if (tagName.equals("atom")) {
                    // An opening <atom> with a body is read by readAtom through its </atom>, so
                    // closing atom tags don't normally reach this loop; continue bypasses the
                    // array checks below.
                    readAtom(mol, !isTagClosing(), sed);
                    lastAtom++;
                    continue;
                }
                else if (tagName.equals("bond")) {
                    if (bondsSpecified) {
                        throw new IOException("bonds already specified");
                    }
                    // Bonds are only queued here; processBondArrays turns them into MolBond
                    // objects once all atoms are known.
                    readBond(!isTagClosing());
                    continue;
                }
                else {
                    // Unknown opening tags are skipped only outside arrays; inside an array their
                    // children are read as ordinary tags.
                    if (!isTagClosing() && atomArrayDepth == 0 && bondArrayDepth == 0) {
                        skipTag(tagName);
                    }
                }
                // A depth of 2 means two unclosed array tags, and a depth of -1 means a close
                // without an open; both stop the import.
                if (atomArrayDepth > 1) {
                    throw new IOException("<atomArray> cannot be nested");
                }
                if (atomArrayDepth < 0) {
                    throw new IOException("</atomArray> closing without opening");
                }
                if (bondArrayDepth > 1) {
                    throw new IOException("<bondArray> cannot be nested");
                }
                if (bondArrayDepth < 0) {
                    throw new IOException("</bondArray> closing without opening");
                }
                if (atomArrayDepth == 1) {
                    if (tagName.equals("atom")) {
                        readAtom(mol, !isTagClosing(), sed);
                        lastAtom++;
                    }
                }
                else if (bondArrayDepth == 1) {
                    if (tagName.equals("bond")) {
                        if (bondsSpecified) {
                            throw new IOException("bonds already specified");
                        }
                        readBond(!isTagClosing());
                    }
                }
            }

            // Builds any bonds still queued. setAtomParities and setLinkNodeOuters both convert
            // atoms to ligand indexes, so they must run after the bonds exist.
            processBondArrays(mol);
            mol.endReuse(lastAtom);
            setAtomParities(mol);
            setLinkNodeOuters(mol);

            // Runs once per molecule body, after atoms, bonds and parities are set.
            mol.valenceCheck();

        }
        finally {
            // Popping in finally puts the parent frame back on top even when a nested body throws,
            // so the accessors keep matching the caller's molecule.
            popMolStack();
        }
    }

    /**
     * Replaces the atom IDs that storeLinkNodeOuters stored as temporary query properties with
     * ligand indexes, then clears the properties. The second reference is looked at only when the
     * first exists, which matches storeLinkNodeOuters, since it stores references only for the
     * comma form.
     */
    private void setLinkNodeOuters(Molecule mol) {
        if (linkNodeRefNeedsUpdating) {
            Hashtable idTable = null;
            for (int i=0, n=mol.getAtomCount(); i<n; ++i) {
                MolAtom atom = mol.getAtom(i);
                Object ref = atom.getQProp("LINKNODE_OUTER0");
                if (ref != null) {
                    if (idTable == null) {
                        // Fetched lazily, only once an atom actually holds a reference.
                        idTable = getIdAtomHash();
                    }
                    MolAtom targetAtom = (MolAtom)idTable.get(ref);
                    atom.setLinkNodeOuterAtom(0, atom.getLigandIndex(targetAtom));
                    atom.setQProp("LINKNODE_OUTER0", null);

                    ref = atom.getQProp("LINKNODE_OUTER1");
                    if (ref != null) {
                        targetAtom = (MolAtom)idTable.get(ref);
                        atom.setLinkNodeOuterAtom(1, atom.getLigandIndex(targetAtom));
                        atom.setQProp("LINKNODE_OUTER1", null);
                    }
                }
            }
        }
    }

    /**
     * Splits the whitespace-separated attribute lists into the frame's four queued-bond vectors.
     * Each order token also adds a one-slot array holding null, meaning no query properties, so
     * that the vectors grow together as processBondArrays requires. For example, atomRefs1="a1
     * a2", atomRefs2="a2 a3" and order="1 2" queue bonds a1-a2 with flags 1 and a2-a3 with flags
     * 2.
     */
    private void initUsingBondArrayAttributes(boolean expectValues)
                            throws IOException {
        String refs1, refs2;
        if ((refs1 = getTagProperty("atomRefs1")) != null) {
            StringTokenizer st = new StringTokenizer(refs1);
            Vector refs1Vector = getBondAtomRefs1Array();
            while (st.hasMoreTokens()) {
                refs1Vector.addElement(st.nextToken());
            }
        }
        else if (expectValues) {
            throw new IOException("Empty <bondArray> tag must have an atomRefs1 attribute");
        }

        if ((refs2 = getTagProperty("atomRefs2")) != null) {
            StringTokenizer st = new StringTokenizer(refs2);
            Vector refs2Vector = getBondAtomRefs2Array();
            while (st.hasMoreTokens()) {
                refs2Vector.addElement(st.nextToken());
            }
        }
        else if (expectValues) {
            throw new IOException("Empty <bondArray> tag must have an atomRefs2 attribute");
        }

        String orderStr;
        if ((orderStr = getTagProperty("order")) != null) {
            StringTokenizer st = new StringTokenizer(orderStr);
            Vector orderVector = getBondFlagsArray();
            Vector xPropsVector = getBondXPropsArray();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Each token starts from zero flags, so only the order bits are set: "S" gives 1,
                // "D" gives 2 and "5" gives 5.
                orderVector.addElement(new Integer(readBondOrder(token, 0)));
                xPropsVector.addElement(new Object[1]);
            }
        }
        else if (expectValues) {
            throw new IOException("Empty <bondArray> tag must have an order attribute");
        }
    }

    /**
     * Stores each property tag into pc and returns at </propertyList>; other opening tags are
     * skipped, and at end of input it returns without an error.
     */
    protected void readPropertyList(MPropertyContainer pc)
                        throws IOException {
        String tagName;
        while ((tagName = readNextTag()) != null) {
            if (tagName.equals("property")) {
                if (!isTagClosing()) {
                    readProperty(tagName, pc);
                }
            }
            else if (tagName.equals("propertyList") && isTagClosing()) {
                return;
            }
            else {
                if (!isTagClosing()) {
                    skipTag(tagName);
                }
            }
        }
    }

    /**
     * Fills smol with the atoms named in the current tag's atomRefs list, resolved through the
     * current frame's ID table; an unknown ID throws. The molecule body is then skipped, so the
     * caller must not read it again.
     */
    private void readSelectionMol(SelectionMolecule smol) throws IOException {
        Hashtable idAtomMap = getIdAtomHash();
        smol.removeAll();
        
        String list = getTagProperty("atomRefs");
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list);
            while (st.hasMoreTokens()) {
                Object id = st.nextToken();
                Object a = idAtomMap.get(id);
                if (a == null) {
                    throw new IOException("unknown atom ID \"" + id + "\"");
                }
                smol.add((MolAtom)a);
            }
        }
        if (!isTagSingle()) {
            skipTag("molecule");
        }
    }

    /**
     * Positional array form: atomID decides how many atoms there are, and the i-th token of every
     * other attribute list applies to atom i. Without atomID nothing is read and 0 is returned.
     * Tokens that fail to parse as numbers are ignored for isotope, charge, hydrogen count,
     * valence, map and coordinates, but the index still moves on so later tokens stay aligned.
     */
    private int initUsingAtomArrayAttributes(Molecule mol, Sgroup sed)throws IOException {
        int atomCount = 0;
        String list;
        if ((list = getTagProperty("atomID")) != null) {
            StringTokenizer st = new StringTokenizer(list);
            atomCount = 0;
            Hashtable idAtomMap = getIdAtomHash();
            Hashtable atomIdMap = getAtomIdHash();
            while (st.hasMoreTokens()) {
                String id = st.nextToken();
                // Asks reuseAtom for the atom at this index, passing 6 as the element number, and
                // registers it in both ID tables so bonds and parities can find it by ID.
                MolAtom a = mol.reuseAtom(6, atomCount);
                idAtomMap.put(id, a);
                atomIdMap.put(a, id);
                atomCount += 1;
            }

            // Element types apply to atoms 0, 1, 2 and so on, in the order of the atomID list.
            if ((list = getTagProperty("elementType")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String type = st2.nextToken();
                    MolAtom atom = mol.getAtom(i);
                    setElementType(atom, type);
                    i++;
                }
            }

            boolean[] rgroupFlags = null;
            // Records which atoms got a positive R-group reference, so that the sgroupRef pass
            // below does not turn those atoms into superatoms.
            if ((list = getTagProperty("rgroupRef")) != null) {
                rgroupFlags = new boolean[mol.getAtomCount()];
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String ref = st2.nextToken();
                    MolAtom atom = mol.getAtom(i);
                    rgroupFlags[i] = setAtomRgroupRef(atom, ref);
                    i++;
                }
            }

            // setAtomSgroupRef may swap the node at index i for a superatom; the later passes call
            // getAtom(i) again, so their values apply to the node that replaced it.
            if ((list = getTagProperty("sgroupRef")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String ref = st2.nextToken();
                    setAtomSgroupRef(mol, i, ref, sed,
                            rgroupFlags != null && rgroupFlags[i]);
                    i++;
                }
            }

            if ((list = getTagProperty("attachmentPoint")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String ref = st2.nextToken();
                    setAtomAttach(mol.getAtom(i), ref, mol);
                    i++;
                }
            }

            if ((list = getTagProperty("isotope")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String isoStr = st2.nextToken();
                    try {
                        int iso = Integer.parseInt(isoStr);
                        mol.getAtom(i).setMassno(iso);
                    }
                    catch (NumberFormatException e) {
                    }
                    i++;
                }
            }

            if ((list = getTagProperty("formalCharge")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String chargeStr = st2.nextToken();
                    try {
                        // A leading plus sign is stripped before parsing, so "+2" becomes 2 and
                        // "-1" stays -1.
                        if (chargeStr.startsWith("+")) {
                            chargeStr = chargeStr.substring(1);
                        }
                        int charge = Integer.parseInt(chargeStr);
                        mol.getAtom(i).setCharge(charge);
                    }
                    catch (NumberFormatException e) {
                    }
                    i++;
                }
            }
            else {
                // Without a formalCharge list, every atom's charge is set to 0, including atoms
                // reused from earlier content.
                for(int i = 0; i < mol.getAtomCount(); i++) {
                    mol.getAtom(i).setCharge(0);
                }
            }

            if ((list = getTagProperty("hydrogenCount")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String hcountStr = st2.nextToken();
                    try {
                        int hcount = Integer.parseInt(hcountStr);
                        MolAtom aa = mol.getAtom(i);
                        // hydrogenCount is a total, so the explicit count is subtracted. No bonds
                        // exist yet at this point, so the full total goes in as implicit, and
                        // processBondArrays later takes one off for each bond to a hydrogen.
                        aa.setImplicitHcount(hcount - aa.getExplicitHcount());
                    }
                    catch (NumberFormatException e) {
                    }
                    i++;
                }
            }

            if ((list = getTagProperty("mrvValence")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String valStr = st2.nextToken();
                    // "-" holds the place of an atom that has no valence value.
                    if (!valStr.equals("-")) {
                        try {
                            int val = Integer.parseInt(valStr);
                            mol.getAtom(i).setValenceProp(val);
                        }
                        catch (NumberFormatException e) {
                        }
                    }
                    i++;
                }
            }

            if ((list = getTagProperty("residueType")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String type = st2.nextToken();
                    setResidueType(mol.getAtom(i), type);
                    i++;
                }
            }
            if ((list = getTagProperty("residueId")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                // The residue table belongs to the current frame, so sequence numbers restart for
                // each molecule body.
                Hashtable resid = getAtomResidueIdHash();
                while (st2.hasMoreTokens()) {
                    String id = st2.nextToken();
                    setResidueSeq(mol.getAtom(i), id, resid);
                    i++;
                }
            }
            if ((list = getTagProperty("residueAtomName")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String name = st2.nextToken();
                    setResidueAtomId(mol.getAtom(i), name);
                    i++;
                }
            }

            if ((list = getTagProperty("mrvMap")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String indexStr = st2.nextToken();
                    try {
                        int index = Integer.parseInt(indexStr);
                        mol.getAtom(i).setAtomMap(index);
                    }
                    catch (NumberFormatException ex) {
                    }
                    i++;
                }
            }

            if ((list = getTagProperty("reactionStereo")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String rs = st2.nextToken();
                    setAtomRxnStereo(mol.getAtom(i), rs);
                    i++;
                }
            }

            if ((list = getTagProperty("mrvStereoGroup")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String sg = st2.nextToken();
                    setAtomStereoGroup(mol.getAtom(i), sg);
                    i++;
                }
            }

            if ((list = getTagProperty("radical")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setAtomRadical(mol.getAtom(i), token);
                    i++;
                }
            }

            if ((list = getTagProperty("mrvQueryProps")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setAtomQueryProps(mol.getAtom(i), token);
                    i++;
                }
            }

            if ((list = getTagPropertyEscaped("mrvAlias")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setAtomAlias(mol.getAtom(i), token);
                    i++;
                }
            }

            if ((list = getTagPropertyEscaped("mrvExtraLabel")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setAtomExtraLabel(mol.getAtom(i), token);
                    i++;
                }
            }

            if ((list = getTagPropertyEscaped("mrvPseudo")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setPseudoAtomName(mol.getAtom(i), token);
                    i++;
                }
            }

            if ((list = getTagPropertyEscaped("mrvSetSeq")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    // Unlike the numeric lists above, a token that is not an integer here throws
                    // NumberFormatException out of the import.
                    mol.getAtom(i).setSetSeq(Integer.parseInt(token));
                    i++;
                }
            }

            if ((list = getTagPropertyEscaped("mrvLinkNodeRep")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    setLinkNodeRep(mol.getAtom(i), token);
                    i++;
                }
            }
            // Atom-ID references in these tokens are only stored here and are resolved in
            // setLinkNodeOuters after the bonds exist.
            if ((list = getTagPropertyEscaped("mrvLinkNodeOut")) != null) {
                StringTokenizer st2 = new StringTokenizer(list);
                int i = 0;
                while (st2.hasMoreTokens()) {
                    String token = st2.nextToken();
                    storeLinkNodeOuters(mol.getAtom(i), token);
                    i++;
                }
            }


            // coordinate attributes x2, y2, z2, x3, y3, z3
            for (int level = 2; level <= 3; ++level) {
                // The attribute name is the axis letter plus the level: i=0 gives x, 1 gives y and
                // 2 gives z, so "y2" or "z3". Any level-2 list raises the dimension to at least 2
                // and any level-3 list sets it to 3. Level 3 is read after level 2, so 3D values
                // overwrite 2D ones when both are present.
                for (int i=0; i<3; ++i) {
                    char axis = (char)('x' + i);
                    if ((list = getTagProperty(axis + String.valueOf(level))) != null) {
                        if ((level == 2) && (dimension < 2)) dimension = 2;
                        if (level == 3) dimension = 3;

                        StringTokenizer st2 = new StringTokenizer(list);
                        int aIndex = 0;    
                        while (st2.hasMoreTokens()) {
                            String coordStr = st2.nextToken();
                            MolAtom atom = mol.getAtom(aIndex);
                            try {
                                double coord = java.lang.Double.valueOf(coordStr).doubleValue();
                                if (i == 0) atom.setX(coord);
                                else if (i == 1) atom.setY(coord);
                                else atom.setZ(coord);
                            }
                            catch (NumberFormatException e) {
                            }
                            aIndex += 1;
                        }
                    }
                }
            }
        }

        return atomCount;
    }

    /**
     * Reads "p,q", "p" or "-". Numeric parts are ligand indexes; parts starting with "a" are atom
     * IDs, which are stored as query properties and flagged for setLinkNodeOuters. Examples: "1,3"
     * gives outers 1 and 3; "a5,a7" first sets both to -1 and stores the IDs for later; "-" gives
     * -1 and -1.
     */
    private void storeLinkNodeOuters(MolAtom atom, String list) {
        int index = list.indexOf(',');
        int outer0 = -1, outer1 = -1;
        if (index > 0) {
            String ref = list.substring(0,index);
            if (ref.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER0", ref);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                outer0 = Integer.parseInt(ref);
            }
            ref = list.substring(index+1);
            if (ref.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER1", ref);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                outer1 = Integer.parseInt(ref);
            }
        }
        else if (!list.equals("-")) {
            outer0 = Integer.parseInt(list);
        }
        atom.setLinkNodeOuterAtom(0, outer0);
        atom.setLinkNodeOuterAtom(1, outer1);
    }

    /**
     * Builds a bond for each queued entry of the current frame and clears the queues, so a second
     * call does not add the same bonds again. It returns false and does nothing when the queue is
     * empty, and throws if the four vectors differ in length or an ID is unknown.
     */
    private boolean processBondArrays(Molecule mol) throws IOException {
        Vector refs1Vector = getBondAtomRefs1Array();
        Vector refs2Vector = getBondAtomRefs2Array();
        Vector orderVector = getBondFlagsArray();
        Vector xPropsVector = getBondXPropsArray();

        int count = refs1Vector.size();
        if (count == 0) {
            return false;
        }
        else if ((refs2Vector.size() != count) || 
                    (orderVector.size() != count) ||
                    (xPropsVector.size() != count)) {
            throw new IOException("Bond arrays must have equal size");
        }

        Hashtable idAtomMap = getIdAtomHash();
        for (int i = 0; i < count; i++) {
            String refs1ID = (String)refs1Vector.elementAt(i);
            String refs2ID = (String)refs2Vector.elementAt(i);
            MolAtom a1 = (MolAtom)idAtomMap.get(refs1ID);
            MolAtom a2 = (MolAtom)idAtomMap.get(refs2ID);
            if (a1 == null || a2 == null) {
                throw new IOException("Atom " 
                            + (a1 == null? refs1ID: refs2ID)
                            + " does not exist in bond definition "
                            + refs1ID + "-" + refs2ID);
            }

            int order = 0;
            if (orderVector.size() != 0) {
                order = ((Integer)orderVector.elementAt(i)).intValue();
            }
            // Entries queued by readBond hold the mrvQueryProps string, which may be null; entries
            // queued from bondArray attributes always hold null.
            String queryProps = (String)(((Object[])xPropsVector.elementAt(i))[0]);

            MolBond b;
            if (queryProps != null) {
                // Query properties take priority; otherwise the whole flags word, including
                // stereo, topology and set bits, is passed to the MolBond constructor.
                b = createQueryBond(a1, a2, queryProps);
            }
            else {
                b = new MolBond(a1, a2, order);
            }
            // a bond to an explicit hydrogen replaces one implicit hydrogen
            if (a1.getAtno() == 1) {
                // Example: an oxygen with hydrogenCount 2 has implicit count 2; a queued bond O-H
                // lowers it to 1. The count never goes below 0.
                int hc = a2.getNonQueryImplicitHcount();
                if (hc > 0) {
                    a2.setNonQueryImplicitHcount(hc -1);
                }
            }
            if (a2.getAtno() == 1) {
                int hc = a1.getNonQueryImplicitHcount();
                if (hc > 0) {
                    a1.setNonQueryImplicitHcount(hc - 1);
                }
            }
            mol.add(b);
        }
        // Clearing happens only after every bond was added; if an exception is thrown earlier, the
        // queues keep their entries.
        refs1Vector.removeAllElements();
        refs2Vector.removeAllElements();
        orderVector.removeAllElements();
        xPropsVector.removeAllElements();
        return true;
    }

    /**
     * Handles a nested molecule tag. Only one with an id or molID and one of the four Sgroup roles
     * is interpreted, and only if that ID is already in the Sgroup table (entries are created by
     * sgroupRef attributes); otherwise its body is skipped. The table entry may be replaced by the
     * new MultipleSgroup or DataSgroup, so later references reach the new object.
     */
    private void readSubMolecule(String name, Molecule mol, Sgroup parentSgroup) throws IOException {
        Hashtable molIdMap = getAtomSgroupRefHash();
        String role = getTagProperty("role");
        String id = getMolID();
        if (id != null) {
            // <molecule molID="...">: definition of a sub-molecule with the ID molID
            if (role != null && (role.equals("Sgroup") || role.equals("SuperatomSgroup") 
                    || role.equals("MultipleSgroup") || role.equals("DataSgroup"))) {

                // A role whose ID was never named by any sgroupRef has no Sgroup to describe, so
                // its body is skipped.
                Sgroup sd = (Sgroup)molIdMap.get(id);
                if (sd == null) {
                    if (!isTagSingle())
                        skipTag(name);
                    return;
                }

                if (parentSgroup != null) {
                    parentSgroup.addChildSgroup(sd);
                }
                String title = getTagProperty("title");
                if (title != null) {
                    sd.setSubscript(title);
                }
                // The SuperatomSgroup that collected the atoms is turned into a MultipleSgroup:
                // every atom is passed to setSgroupParent with sd and false, then with msd and
                // true. The atomRefs of the tag are the repeating unit. If they cover all the
                // atoms, the subscript is kept; otherwise the multiplier is the ratio, for example
                // 6 atoms with 2 in the unit gives 3.
                if (role.equals("MultipleSgroup")) {
                    SelectionMolecule smol = new SelectionMolecule();
                    readSelectionMol(smol);

                    MolAtom[] atoms = sd.getAtomArray();
                    MolAtom[] mu_atoms = smol.getAtomArray();
                    boolean is_mu = false;
                    if (mu_atoms.length == atoms.length) {
                        is_mu = true;
                    }

                    for (int i=0; i<atoms.length; ++i)
                        mol.setSgroupParent(atoms[i], sd, false);

                    MultipleSgroup msd = new MultipleSgroup(mol, !is_mu);
                    if (is_mu) {
                        msd.setSubscript(sd.getSubscript());
                    }
                    else {
                        msd.setMultiplier(atoms.length / mu_atoms.length);
                    }

                    for (int i=0; i<atoms.length; ++i)
                        mol.setSgroupParent(atoms[i], msd, true);
                    for (int i=0; i<mu_atoms.length; ++i)
                        msd.setRepeatingUnitAtom(mu_atoms[i], true);

                    molIdMap.put(id, msd);
                    // readSelectionMol has already skipped the body, so this returns before the
                    // skip at the end.
                    return;
                }
                else if (role.equals("SuperatomSgroup")) {
                    // The body is read with its own frame, which starts with this frame's ID and
                    // Sgroup tables. Its atoms, plus the visible atoms of the child Sgroups, are
                    // fused into the Sgroup graph.
                    if (!isTagSingle()) {
                        Molecule smol = new Molecule();
                        readMol00(smol, sd);
                        SelectionMolecule sgraph = sd.getSgroupGraph();
                        sgraph.fuse(smol);

                        // add the atoms of the child Sgroups to the Sgroup graph
                        for (int i=0; i<sd.getChildSgroupCount(); ++i) {
                            addAtomsRecursively(sgraph, sd.getChildSgroup(i));
                        }
                        sd.setSgroupGraph(sgraph);
                    }
                }
                else if (role.equals("DataSgroup")) {
                    // Moves the Sgroup's atoms to a new DataSgroup the same way as the multiple
                    // case and copies the display and query attributes. dataDetached is true
                    // unless it is "false" in any case, placement is absolute unless it is
                    // "Relative", and only the exact value "Unit displayed" shows units.
                    DataSgroup dsd = new DataSgroup(mol);
                    MolAtom[] atoms = sd.getAtomArray();
                    for (int i=0; i<atoms.length; ++i)
                        mol.setSgroupParent(atoms[i], sd, false);
                    for (int i=0; i<atoms.length; ++i)
                        mol.setSgroupParent(atoms[i], dsd, true);

                    dsd.setFieldName(getTagProperty("fieldName"));
                    dsd.setFieldType(getTagProperty("fieldType"));
                    dsd.setUnits(getTagProperty("units"));
                    dsd.setX(Double.valueOf(getTagProperty("x")));
                    dsd.setY(Double.valueOf(getTagProperty("y")));
                    dsd.setDataDetached(!"false".equalsIgnoreCase(getTagProperty("dataDetached")));
                    dsd.setAbsolutePlacement(!"Relative".equals(getTagProperty("placement"))); 
                    dsd.setUnitDisplayed("Unit displayed".equals(getTagProperty("unitsDisplayed")));
                    Integer dispChars = getTagPropertyAsInteger("displayedChars"); 
                    if (dispChars != null) {
                        dsd.setDisplayedChars(dispChars);
                    }
                    Integer dispLines = getTagPropertyAsInteger("displayedLines");
                    if (dispLines != null) {
                        dsd.setDisplayedLines(dispLines);
                    }
                    String tagStr = getTagProperty("tag");
                    if (tagStr != null) {
                        // Only the first character of the tag attribute is kept.
                        dsd.setTag(tagStr.charAt(0));
                    }
                    Integer pos = getTagPropertyAsInteger("pos");
                    if (pos != null) {
                        dsd.setPos(pos);
                    }
                    dsd.setQueryCode(getTagProperty("queryType"));
                    dsd.setQueryOp(getTagProperty("queryOp"));
                    // Data lines come from "fieldData", then "fieldData1", "fieldData2" and so on,
                    // stopping at the first one missing; fieldData="a" and fieldData1="b" give two
                    // lines.
                    int c=0;
                    String suffix = (c == 0)? "" : Integer.toString(c);
                    String fds = getTagProperty("fieldData" + suffix);
                    while (fds != null) {
                        dsd.addDataLine(fds);
                        fds = getTagProperty("fieldData" + (++c == 0? "" : Integer.toString(c)));
                    }
                    molIdMap.put(id, dsd);
                }
            }
        }
        // After the superatom branch, readMol00 has consumed the body through </molecule>, so the
        // current tag is closing and nothing more is skipped.
        if (!isTagSingle() && !isTagClosing()) {
            skipTag(name);
        }
    }

    /**
     * "id" is preferred, and "molID" is read only when "id" is missing.
     */
    protected String getMolID() {
        String id;
        if ((id = getTagProperty("id")) == null) {
            id = getTagProperty("molID");
        }
        return id;
    }

    /**
     * Adds the atoms of sd that can be seen to smol: all member atoms of an expanded Expandable,
     * the super atom of a contracted superatom, or the repeating-unit atoms of a contracted
     * multiple group. A non-Expandable Sgroup adds none itself, and children are searched in every
     * case.
     */
    private static void addAtomsRecursively(SelectionMolecule smol, Sgroup sd) {
        if (sd instanceof Expandable) {
            if (((Expandable)sd).isExpanded()) {
                for (int j=0; j<sd.getAtomCount(); ++j) {
                    MolAtom a = sd.getAtom(j);
                    smol.add(sd.getAtom(j));
                }
            }
            else if (sd instanceof SuperatomSgroup) {
                smol.add(((SuperatomSgroup)sd).getSuperAtom());
            }
            else if (sd instanceof MultipleSgroup) {
                MultipleSgroup msd = (MultipleSgroup)sd;
                for (int i=0; i<msd.getRepeatingUnitAtomCount(); ++i)
                    smol.add(msd.getRepeatingUnitAtom(i));
            }
        }
        for (int i=0; i<sd.getChildSgroupCount(); ++i) {
            addAtomsRecursively(smol, sd.getChildSgroup(i));
        }
    }

    /**
     * The key comes from dictRef, or from title when dictRef is missing, and is read before
     * readNextTag changes the current tag. Only text in a first-level scalar is stored; scalars
     * nested inside it are ignored. Nested property tags are counted so the method returns at the
     * matching close. Without a key the text is read and dropped.
     */
    private void readProperty(String name, MPropertyContainer pc) throws IOException {
        String dictRef = getTagProperty("dictRef");
        if (dictRef == null) {
            dictRef = getTagProperty("title");
        }

        int depth = 1;
        int scalarDepth = 0;
        String tagName; 
        while ((tagName = readNextTag()) != null) {
            if (tagName.equals("property")) {
                if (isTagClosing()) {
                    if (--depth == 0) return;
                }
                else {
                    depth++;
                }
            }
            else if (tagName.equals("scalar")) {
                if (isTagClosing()) {
                    scalarDepth--;
                }
                else if (++scalarDepth == 1) {
                    String str = readData();
                    if (dictRef != null) {
                        pc.setString(dictRef, str);
                    }
                }
            }
        }
    }

    /**
     * An atom already registered under this ID (by an atomArray atomID list or inherited from the
     * parent frame) is updated; otherwise a new one is taken at index size-of-ID-table. In a
     * superatom frame that size counts the inherited IDs too: with 2 IDs known, the new atom gets
     * index 2. All attributes are read first, because readAtomInternalTags moves the reader off
     * this tag.
     */
    private void readAtom(Molecule mol, boolean externalTag, Sgroup sed) throws IOException {
        String id = getTagProperty("id");
        Hashtable idAtomMap = getIdAtomHash();
        Hashtable atomIdMap = getAtomIdHash();

        MolAtom a = (MolAtom)idAtomMap.get(id);
        if (a == null) {
            a = mol.reuseAtom(6, idAtomMap.size());
            idAtomMap.put(id, a);
            atomIdMap.put(a, id);
        }
        String elementType   = getTagProperty("elementType");
        Integer formalCharge  = getTagPropertyAsInteger("formalCharge");
        Integer hydrogenCount= getTagPropertyAsInteger("hydrogenCount");
        Integer mrvValence  = getTagPropertyAsInteger("mrvValence");
        Integer isotope      = getTagPropertyAsInteger("isotope");
        String residueType  = getTagProperty("residueType");
        String residueId    = getTagProperty("residueId");
        String residueAtomName = getTagProperty("residueAtomName");

	String x2Str = getTagProperty("x2");
	String y2Str = getTagProperty("y2");
	String x3Str = getTagProperty("x3");
	String y3Str = getTagProperty("y3");
	String z3Str = getTagProperty("z3");
        // Coordinates start from the atom's current values, so attributes that are missing keep
        // earlier ones.
        double x = a.getX(), y = a.getY(), z = a.getZ();

        Integer mrvMap      = getTagPropertyAsInteger("mrvMap");
        String reactionStereo = getTagProperty("reactionStereo");
        String stereoGroup  = getTagProperty("mrvStereoGroup");
        String radical      = getTagProperty("radical");
        String rgroupRef    = getTagProperty("rgroupRef");
        String sgroupRef    = getTagProperty("sgroupRef");
        String attach       = getTagProperty("attachmentPoint");
        String mrvQuery     = getTagProperty("mrvQueryProps");
        String mrvAlias     = getTagPropertyEscaped("mrvAlias");
        String mrvExtraLabel= getTagPropertyEscaped("mrvExtraLabel");
        String mrvPseudo    = getTagPropertyEscaped("mrvPseudo");
        String mrvSetSeq    = getTagPropertyEscaped("mrvSetSeq");
        String mrvLinkNodeRep = getTagPropertyEscaped("mrvLinkNodeRep");
        String mrvLinkNodeOut = getTagPropertyEscaped("mrvLinkNodeOut");

        // Here a coordinate that is not a number stops the import, while the array form ignores
        // such tokens. The 3D values are applied after the 2D ones and so win.
        try {
            if (x2Str != null) x = java.lang.Double.valueOf(x2Str).doubleValue();
            if (y2Str != null) y = java.lang.Double.valueOf(y2Str).doubleValue();
            if (x3Str != null) x = java.lang.Double.valueOf(x3Str).doubleValue();
            if (y3Str != null) y = java.lang.Double.valueOf(y3Str).doubleValue();
            if (z3Str != null) z = java.lang.Double.valueOf(z3Str).doubleValue();
        }
        catch (NumberFormatException e) {
            throw new IOException("invalid property value");
        }

        if (externalTag) {
            readAtomInternalTags(a);
        }
        if (elementType != null) {
            setElementType(a, elementType);
        }
        boolean hasRgroup = false;
        if (rgroupRef != null) {
            hasRgroup = setAtomRgroupRef(a, rgroupRef);
        }
        if (sgroupRef != null) {
            // sgroupRef may swap the atom for a superatom node, so every later setter applies to
            // the node it returns.
            a = setAtomSgroupRef(mol, mol.indexOf(a), sgroupRef, sed, hasRgroup);
        }
        if (attach != null) {
            setAtomAttach(a, attach, mol);
        }
        if (formalCharge != null) {
            a.setCharge(formalCharge.intValue());
        }
        if (hydrogenCount != null) {
            int exhCount = a.getExplicitHcount();
            // Same subtraction as in the array form; for example, hydrogenCount 3 with one
            // explicit hydrogen gives 2 implicit.
            a.setImplicitHcount(hydrogenCount.intValue() - exhCount);
        }
        if (mrvValence != null) {
            a.setValenceProp(mrvValence.intValue());
        }
        if (isotope != null) {
            a.setMassno(isotope.intValue());
        }
        if (residueType != null) {
            setResidueType(a, residueType);
        }
        if (residueId != null) {
            setResidueSeq(a, residueId, getAtomResidueIdHash());
        }
        if (residueAtomName != null) {
            setResidueAtomId(a, residueAtomName);
        }

        if (mrvMap != null) {
            a.setAtomMap(mrvMap.intValue());
        }
        if (reactionStereo != null) {
            setAtomRxnStereo(a, reactionStereo);
        }
        if (stereoGroup != null) {
            setAtomStereoGroup(a, stereoGroup);
	}
        if (radical != null) {
            setAtomRadical(a, radical);
        }
        if (mrvQuery != null) {
            setAtomQueryProps(a, mrvQuery);
        }
        if (mrvAlias != null) {
            setAtomAlias(a, mrvAlias);
        }
        if (mrvExtraLabel != null) {
            setAtomExtraLabel(a, mrvExtraLabel);
        }
        if (mrvPseudo != null) {
            setPseudoAtomName(a, mrvPseudo);
        }
        if (mrvSetSeq != null) {
            a.setSetSeq(Integer.parseInt(mrvSetSeq));
        }
        if (mrvLinkNodeRep != null) {
            setLinkNodeRep(a, mrvLinkNodeRep);
        }
        if (mrvLinkNodeOut != null) {
            storeLinkNodeOuters(a, mrvLinkNodeOut);
        }

        // Any nonzero x or y raises the dimension to at least 2 and any nonzero z sets it to 3; an
        // atom exactly at the origin changes nothing, so x2="0" y2="0" leaves it at 0.
        if ((x != 0.0 || y != 0.0) && (dimension < 2)) {
            dimension = 2;
        }
        if (z != 0.0) {
            dimension = 3;
        }
        mol.setDim(dimension);
        a.setXYZ(x, y, z);
    }

    /**
     * Reads the child tags of an atom until </atom>; only atomParity is interpreted, and end of
     * input just returns.
     */
    private void readAtomInternalTags(MolAtom a)
                        throws IOException {
        String tagName;
        while ((tagName = readNextTag()) != null) {
            if (tagName.equals("atom") && isTagClosing()) {
                return;
            }
            else if (tagName.equals("atomParity")) {
                readAtomParity(a);
            }
        }
    }

    /**
     * Stores, for the atom, an array of the atomRefs4 IDs followed by the element's text (the
     * parity) as its last slot; setAtomParities resolves it once bonds exist. The tag after the
     * text must be atomParity, taken as its close.
     */
    private void readAtomParity(MolAtom a) throws IOException {
        String list = getTagProperty("atomRefs4");
        if (list == null) {
            throw new IOException("atomParity: atomRefs4 attribute missing");
        }
        StringTokenizer st = new StringTokenizer(list);
        int nRefs = st.countTokens();
        String [] refs = new String[nRefs+1];
        for (int i=0; i<nRefs; ++i) {
            refs[i] = st.nextToken();
        }

        String token = nextToken();
        if (token == null) {
            throw new IOException("unexpected end of file");
        }
        refs[refs.length-1] = token;

        Hashtable parityTab = getAtomParityHash();
        parityTab.put(a, refs);

        String p;
        if (((p = readNextTag()) == null) || !p.equals("atomParity")) {
            throw new IOException("</atomParity> expected");
        }
    }

    /**
     * For each stored parity, the referenced IDs become ligand indexes, and the text "1" or "-1"
     * is multiplied by paritySign of that ligand order; three references pass Integer.MAX_VALUE as
     * the fourth. Example: refs a2 a3 a4 a5 with text "1" and a sign of -1 give -1, so the value
     * stored is 16. A result of 1 stores 32, and anything else, including text other than "1" or
     * "-1", stores 0.
     */
    private void setAtomParities(MoleculeGraph mol) {
        Hashtable parityTab = getAtomParityHash();
        Hashtable idAtomTab = getIdAtomHash();
        for (Enumeration e = parityTab.keys(); e.hasMoreElements(); ) {
            MolAtom a = (MolAtom)e.nextElement();
            Object[] vals = (Object[])parityTab.get(a);
            int[] ligands = new int[vals.length - 1];
            for (int i=0; i<ligands.length; ++i) {
                ligands[i] = a.getLigandIndex((MolAtom)idAtomTab.get(vals[i]));
            }

            Object v = vals[ligands.length];
            int parity = 0;
            if (v.equals("1")) parity = 1;
            else if (v.equals("-1")) parity = -1;

            int parity_sign = 0;
            if (ligands.length == 3) {
                parity_sign = MolAtom.paritySign(ligands[0], ligands[1], ligands[2], Integer.MAX_VALUE);
            }
            else if (ligands.length == 4) {
                parity_sign = MolAtom.paritySign(ligands[0], ligands[1], ligands[2], ligands[3]);
            }
            parity *= parity_sign;
            mol.setParity(mol.indexOf(a), (parity == 1 ? 32 : (parity == -1 ? 16 : 0)));
        }
    }

    /**
     * Queues one bond. Its flags are built from the attributes, and for an opening tag also from
     * bondStereo children. Order is applied before queryType and both replace the low three bits,
     * so queryType wins. mrvSetSeq fills bits 11 to 16; for example, "3" ORs in 3<<11 = 0x1800. If
     * atomRefs2 is missing, the body is still read before the IOException is thrown.
     */
    private void readBond(boolean extended) throws IOException {
        String a1=null, a2=null;

        String order = getTagProperty("order");
        String queryType = getTagProperty("queryType");
        String mrvQueryProps = getTagProperty("mrvQueryProps");
        int flags = 0;

        String atomRefs2 = getTagProperty("atomRefs2");
        String topology = getTagProperty("topology");
        String mrvSetSeq = getTagProperty("mrvSetSeq");

        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            a1 = st.nextToken();
            a2 = st.nextToken();
        }
        if (order != null) {
            flags = readBondOrder(order, flags);
        }
        if (topology != null) {
            flags = readBondTopology(topology, flags);
        }
        if (queryType != null) {
            flags = readBondQueryType(queryType, flags);
        }
        if (mrvSetSeq != null) {
            flags = flags & ~0x1f800 | (Integer.parseInt(mrvSetSeq) << 11);
        }

        if (extended) {
            String tagName;
            while ((tagName = readNextTag()) != null) {
                if (tagName.equals("bond") && isTagClosing()) {
                    break;
                }
                else if (tagName.equals("bondStereo")) {
                    // With a convention attribute, the stereo comes only from the attributes and
                    // the element body is not read, so continue goes to the next tag.
                    String convention = getTagProperty("convention");
                    if (convention != null) {
                        String conventionValue = getTagProperty("conventionValue");
                        if (conventionValue == null) {
                            throw new IOException("no conventionValue specified");
                        }
                        if (convention.toLowerCase().equals("mdl")) {
                            try {
                                int mdlStereo = convertMDLStereoToFlags(Integer.parseInt(conventionValue));
                                // A converted value inside mask 0x18 replaces those bits, and one
                                // inside 0xe0 replaces those. Example: conventionValue "6"
                                // converts to 16, which fits 0x18, so that field becomes 16. An
                                // unknown number converts to 0, which also passes the first test
                                // and so clears the 0x18 bits.
                                if (mdlStereo == (mdlStereo & 0x18)) {
                                    flags = flags & ~0x18;
                                    flags |= mdlStereo;
                                }
                                else if (mdlStereo == (mdlStereo & 0xe0)) {
                                    flags = flags & ~0xe0;
                                    flags |= mdlStereo;
                                }
                            }
                            catch (NumberFormatException e) {
                            }
                        }
                        else if (convention.equals("BeldeTia")) {
                            // Replaces the whole 0x1f8 field with the bits that
                            // convertBeldetiaStereo2ToFlags builds from the comma list.
                            flags = flags & ~0x1f8 |
                                        convertBeldetiaStereo2ToFlags(conventionValue);
                        }
                        continue;
                    }

                    // non-standard compact format
                    String token = nextToken();
                    if (token == null) {
                        throw new IOException("unexpected end of file");
                    }
                    if (token.equals("W")) {
                        flags = flags & ~0x18 |
                                8;
                    }
                    else if (token.equals("H")) {
                        flags = flags & ~0x18 |
                                0x10;
                    }
                    else if (token.equals("C")) {
                        flags = flags & ~0x20 |
                                0x40;
                    }
                    else if (token.equals("T")) {
                        flags = flags & ~0x40 |
                                0x20;
                    }
                    if (!(((token = readNextTag()) != null) && 
                                token.equals("bondStereo"))) {
                        throw new IOException("</bondStereo> expected");
                    }
                }
            }
        }
        // The four queues grow together; processBondArrays depends on their lengths matching.
        if (a1 != null && a2 != null) {
            getBondAtomRefs1Array().addElement(a1);
            getBondAtomRefs2Array().addElement(a2);
            getBondFlagsArray().addElement(new Integer(flags));
            getBondXPropsArray().addElement(new Object[] { mrvQueryProps });
        }
        else {
            throw new IOException("Less than two atomRefs defined");
        }
    }

    /**
     * Clears the low three bits and sets S to 1, D to 2, T to 3 and A to 4; any other text must be
     * an integer, which is ORed in, so "2" gives 2 and "X" throws.
     */
    private static int readBondOrder(String orderStr, int flags)
                            throws IOException {
        flags &= ~7;
        if (orderStr.equals("S")) {
            flags |= 1;
        }
        else if (orderStr.equals("D")) {
            flags |= 2;
        }
        else if (orderStr.equals("T")) {
            flags |= 3;
        }
        else if (orderStr.equals("A")) {
            flags |= 4;
        }
        else {
            try {
                int order = Integer.parseInt(orderStr);
                flags |= order;
            }
            catch (NumberFormatException e) {
                throw new IOException("order must be S, D, T, A or an integer");
            }
        }
        return flags;
    }

    /**
     * Clears the same low three bits as readBondOrder: SD sets 5, SA 6, DA 7, and Any leaves them
     * 0; an integer is ORed in, and other text throws.
     */
    private static int readBondQueryType(String queryTypeStr, int flags)
                            throws IOException {
        flags &= ~7;
        if (queryTypeStr.equals("SD")) {
            flags |= 5;
        }
        else if (queryTypeStr.equals("SA")) {
            flags |= 6;
        }
        else if (queryTypeStr.equals("DA")) {
            flags |= 7;
        }
        else if (queryTypeStr.equals("Any")) {
            flags |= 0;
        }
        else {
            try {
                flags |= Integer.parseInt(queryTypeStr);
            }
            catch (NumberFormatException e) {
                throw new IOException("unknown query type \"" + queryTypeStr + 
                            "\", must be SD, SA, DA, Any or an integer");
            }
        }
        return flags;
    }

    /**
     * Replaces the 0x600 field: ring gives 0x200, chain gives 0x400, and anything else throws.
     */
    private static int readBondTopology(String topologyStr, int flags)
                            throws IOException {
        flags &= ~0x600;
        if (topologyStr.equals("ring")) {
            flags |= 0x200;
        }
        else if (topologyStr.equals("chain")) {
            flags |= 0x400;
        }
        else {
            throw new IOException("unknown topology \"" + topologyStr + 
                        "\", must be \"ring\" or \"chain\"");
        }
        return flags;
    }

    /**
     * "R" sets atom number 115; any other symbol goes through MolAtom.numOf.
     */
    private static void setElementType(MolAtom a, String type) {
        if (type.equals("R")) {
            a.setAtno(115);
        }
        else {
            a.setAtno(MolAtom.numOf(type));
        }
    }

    /**
     * When residueTypeOf returns 0, "UNK" followed by digits gives those digits, so "UNK42" gives
     * 42. Plain "UNK" is excluded by the length check, and "UNKx" fails to parse and stays 0.
     */
    private static void setResidueType(MolAtom a, String type) {
        int residueType = Molecule.residueTypeOf(type);
        if (residueType == 0 && type.startsWith("UNK") && type.length() != 3) {
            try {
                residueType = Integer.parseInt(type.substring(3));
            }
            catch (NumberFormatException ex) {
            }
        }
        a.setResidueType(residueType);
    }

    /**
     * A name that ResidueInfo does not know for the atom's residue type may be a plain integer;
     * otherwise the ID is 0. setResidueType therefore has to run first, as both callers do.
     */
    private static void setResidueAtomId(MolAtom a, String id) {
        int atomId = ResidueInfo.getAtomId(a.getResidueType(), id);
        if (atomId == 0) {
            try {
                atomId = Integer.parseInt(id);
            }
            catch (NumberFormatException ex) {
            }
        }
        a.setResidueAtomId(atomId);
    }

    /**
     * Residue IDs get sequence numbers in first-seen order starting at 1 within the frame, while
     * "0" always means 0; the IDs "A5", "A7", "A5" give 1, 2, 1.
     */
    private static void setResidueSeq(MolAtom a, String id, Hashtable resid) {
        if (id.equals("0")) {
            a.setResidueSeq(0);
        }
        else {
            Integer seq = (Integer)resid.get(id);
            if (seq == null) {
                resid.put(id, seq = new Integer(resid.size() + 1));
            }
            a.setResidueSeq(seq);
        }
    }

    /**
     * "Inv" gives 1, "Ret" gives 2, and anything else gives 0.
     */
    private static void setAtomRxnStereo(MolAtom a, String str) {
        int rs = 0;
        if (str.equals("Inv")) {
            rs = 1;
        }
        else if (str.equals("Ret")) {
            rs = 2;
        }
        a.setReactionStereo(rs);
    }

    /**
     * "abs" gives type 1. "and2" gives type 3, group 2, and "or1" gives type 2, group 1. A suffix
     * that is not a number sets the type but leaves the group number as it was. Anything else
     * gives type 0.
     */
    private static void setAtomStereoGroup(MolAtom a, String str) {
        if (str.equals("abs")) {
            a.setStereoGroupType(1);
        }
        else if (str.startsWith("and")) {
            a.setStereoGroupType(3);
            try {
                a.setStereoGroupNumber(Integer.parseInt(str.substring(3)));
            }
            catch (NumberFormatException e) {
            }
        }
        else if (str.startsWith("or")) {
            a.setStereoGroupType(2);
            try {
                a.setStereoGroupNumber(Integer.parseInt(str.substring(2)));
            }
            catch (NumberFormatException e) {
	    }
        }
        else {
            a.setStereoGroupType(0);
        }
    }

    /**
     * Names are mapped to codes, with "divalent3" and "triplet" both giving 10; any other text is
     * parsed as an integer and becomes 0 when that fails.
     */
    private static void setAtomRadical(MolAtom a, String radical) {
        if (radical.equals("monovalent")) {
            a.setRadical(1);
        }
        else if (radical.equals("divalent")) {
            a.setRadical(2);
        }
        else if (radical.equals("divalent1")) {
            a.setRadical(6);
        }
        else if (radical.equals("divalent3")) {
            a.setRadical(10);
        }
        else if (radical.equals("triplet")) {
            a.setRadical(10);
        }
        else if (radical.equals("trivalent")) {
            a.setRadical(3);
        }
        else if (radical.equals("trivalent2")) {
            a.setRadical(7);
        }
        else if (radical.equals("trivalent4")) {
            a.setRadical(11);
        }
        else {
            int rad = 0;
            try {
                rad = Integer.parseInt(radical);
            }
            catch (NumberFormatException e) {
            }
            a.setRadical(rad);
        }
    }

    /**
     * A positive value sets the R-group and returns true. 0 sets nothing and returns false. A
     * negative value or non-integer text throws.
     */
    private static boolean setAtomRgroupRef(MolAtom a, String ref)
                                    throws IOException {
        int rgroupNumber = 0;
        try {
            rgroupNumber = Integer.parseInt(ref);
        }
        catch (NumberFormatException e) {
            throw new IOException("invalid rgroupRef");
        }
        if (rgroupNumber > 0) {
            a.setRgroup(rgroupNumber);
            return true;
        }
        if (rgroupNumber < 0) {
            throw new IOException("negative rgroupRef values are not allowed");
        }
        return false;
    }

    /**
     * "0" means no Sgroup. The SuperatomSgroup for the ID is created on first use, in the molecule
     * that sed belongs to when reading a superatom body. An atom with number 115 and no R-group
     * reference is replaced in mol by that Sgroup's super atom, and both ID tables are pointed at
     * the replacement; any other atom becomes a member. The node now at index is returned.
     */
    private MolAtom setAtomSgroupRef(MoleculeGraph mol, int index, String sgroupRef, Sgroup sed,
                                        boolean checkForSuperatom) {
        if (sgroupRef.equals("0")) {
            return mol.getAtom(index);
        }
        MolAtom a = mol.getAtom(index);

        // do not convert atoms into super atom if Rgroup reference is also present
        // or if it is not a super-atom (define first atom of a superatom with sgroup
        // but leaving rgroupRef empty)
        boolean convert2Superatom = !checkForSuperatom && a.getAtno() == 115;

        Hashtable molIdMap = getAtomSgroupRefHash();
        SuperatomSgroup ssd = (SuperatomSgroup)molIdMap.get(sgroupRef);
        Molecule molgraph;
        if (sed != null) {
            molgraph = sed.getParentMolecule();
        }
        else if (mol instanceof Molecule) {
            molgraph = (Molecule)mol;
        }
        else {
            molgraph = null;
        }
        if (ssd == null) {
            molIdMap.put(sgroupRef, ssd = new SuperatomSgroup(molgraph, !convert2Superatom));
        }
        // The ID is moved to the super atom, so later bonds, parities and atom tags that name this
        // ID reach the replacement.
        if (convert2Superatom) {
            SgroupAtom supAtom = ssd.getSuperAtom();

            Hashtable atomIdMap = getAtomIdHash();
            Hashtable idAtomMap = getIdAtomHash();
            Object id = atomIdMap.get(mol.getAtom(index));
            atomIdMap.remove(mol.getAtom(index));

            mol.setNode(index, supAtom);
            atomIdMap.put(supAtom, id);
            idAtomMap.put(id, supAtom);
            return supAtom;
        }
        else {
            molgraph.setSgroupParent(a, ssd, true);
        }
        return a;
    }

    /**
     * "both" gives value 3; an integer from 0 to 2 is used as given, with no Sgroup for 0. The
     * Sgroup is the smallest one containing the atom, or null when mol is not a Molecule, and
     * other values throw.
     */
    private static void setAtomAttach(MolAtom a, String attach, MoleculeGraph mol)
                        throws IOException {
        if (attach.equals("both")) {
            a.setAttach(3, getSgroup(a, mol));
        }
        else {
            int value = 0;
            try {
                value = Integer.parseInt(attach);
            }
            catch (NumberFormatException e) {
                throw new IOException("invalid attachmentPoint value");
            }
            if (value < 0 || value > 2) {
                throw new IOException("invalid attachmentPoint value " + value);
            }
            a.setAttach(value, value > 0 ? getSgroup(a, mol) : null);
        }
    }

    private static Sgroup getSgroup(MolAtom a, MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return ((Molecule)mol).findSmallestSgroupContaining(a);
        }
        return null;
    }

    /**
     * "0" means no query properties. An optional prefix comes first: "L!" or "L," with an element
     * list up to ':', or "A:" or "Q:", which set atom number 112 or 113. A "str:" part is split
     * off as the query string, and the rest is a ';' list of a name followed by a value. Example:
     * "L,C,N:H2;X3" gives a list of C and N, then H=2 and X=3.
     */
    private static void setAtomQueryProps(MolAtom a, String props)
                        throws IOException {
        if (!props.equals("0")) {
            int smartsClosing = 0;
            if (props.startsWith("L!") || props.startsWith("L,")) {
                smartsClosing = props.indexOf(':');
                if (smartsClosing < 0) smartsClosing = props.length();
                readAtomList(a, props.charAt(1), props.substring(2, smartsClosing));
            }
            else if (props.startsWith("A:")) {
                smartsClosing = 1;
                a.setAtno(112);
            }
            else if (props.startsWith("Q:")) {
                smartsClosing = 1;
                a.setAtno(113);
            }

            int structNUmber;
            if ((structNUmber = props.indexOf("str:")) >= 0) {
                a.setQuerystr(props.substring(structNUmber + 4));
                props = props.substring(0, structNUmber);
            }

            // The prefix used up the whole string, for example "L,C,N" with no ':', so there are
            // no properties left.
            if (smartsClosing == props.length()) {
                return;
            }
            else if (smartsClosing > 0) {
                props = props.substring(smartsClosing + 1);
            }
            StringTokenizer st = new StringTokenizer(props, ";");
            String queryPropsChars = "HXvRraushD";

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Tokens whose first letter is not in this set are ignored; the name runs up to
                // the first digit, sign or '*'.
                int ix = queryPropsChars.indexOf(token.charAt(0));
                if (ix < 0) continue;
                int nc = 0;
                while (nc < token.length()) {
                    char c = token.charAt(nc);
                    if (c == '*' || c == '-' || c == '+' || (c >= '0' && c <= '9')) break;
                    ++nc;
                }
                String propName = token.substring(0, nc);
                int value;
                // For "s-1" the name is "s" and the value 0, and for "rb*" the name is "rb" and
                // the value -2; all other tokens must end in an integer, so "H2" gives 2 and "Hx"
                // throws.
                if (token.equals("s-1") || token.equals("rb-1")) {
                    value = 0;
                }
                else if (token.equals("s*") || token.equals("rb*")) {
                    value = -2;
                }
                else {
                    try {
                        value = Integer.parseInt(token.substring(nc));
                    }
                    catch (NumberFormatException e) {
                        throw new IOException("SMARTS or MDL property does not have an integer argument");
                    }
                }
                if (propName.equals("v")) {
                    a.setValenceProp(value);
                }
                else {
                    a.setQProp(propName, value);
                }
            }
        }
    }

    /**
     * Only "str:" is accepted, and the rest becomes the QueryBond's query string; anything else
     * throws.
     */
    private static MolBond createQueryBond(MolAtom a1, MolAtom a2,
                                        String props)
                        throws IOException {
        if (props.startsWith("str:")) {
            return new QueryBond(a1, a2, props.substring(4));
        }
        else {
            throw new IOException("invalid mrvQueryProps \"" + props + "\"");
        }
    }

    /**
     * A value of "0" gives null, and the alias is then left unchanged.
     */
    private static void setAtomAlias(MolAtom a, String alias) {
        String aliasStr = getUnescapedProperty(a, alias);
        if (aliasStr != null) {
            a.setAliasstr(aliasStr);
        }
    }

    private static void setAtomExtraLabel(MolAtom a, String label) {
        String labelStr = getUnescapedProperty(a, label);
        if (labelStr != null) {
            a.setExtraLabel(labelStr);
        }
    }

    /**
     * "0" gives null. On an atom with number 112, a value quoted in single quotes and longer than
     * two characters loses the quotes, so 'R1' becomes R1. Otherwise "." gives the empty string
     * and anything else is unescaped a second time.
     */
    private static String getUnescapedProperty(MolAtom a, String val) {
        String res = null;
        if (!val.equals("0")) {
            String unesc = unescapeString(val);
            if (a.getAtno() == 112 &&
                    unesc.length() > 2 &&
                    unesc.startsWith("'") && unesc.endsWith("'")) {
                res = unesc.substring(1, unesc.length() - 1);
            }
            else {
                res = unesc.equals(".") ? "" : unescapeString(unesc);
            }
        }
        return res;
    }

    /**
     * Any value other than "0" sets atom number 117 and stores the name as the alias, with "."
     * giving the empty string.
     */
    private static void setPseudoAtomName(MolAtom a, String name) {
        if (!name.equals("0")) {
            a.setAtno(117);
            a.setAliasstr(name.equals(".") ? "" : unescapeString(name));
        }
    }

    /**
     * The list is split on the prefix character itself: ',' sets atom number 110 and '!' sets 238.
     * Every symbol must map to an element number from 1 to 109, or an IOException is thrown.
     */
    private static void readAtomList(MolAtom a, char symbol, String list)
                        throws IOException {
        StringTokenizer st = new StringTokenizer(list, String.valueOf(symbol));
        a.setAtno(symbol == ',' ? 110 : 238);
        Vector v = new Vector();
        while (st.hasMoreElements()) {
            String elemSym = st.nextToken();
            int elNo = MolAtom.numOf(elemSym);
            if (elNo < 1 || elNo > 109) {
                throw new IOException("unknown element in list");
            }
            v.addElement(new Integer(elNo));
        }
        int[] vals = new int[v.size()];
        for (int i=0; i<vals.length; ++i)
            vals[i] = ((Integer)v.elementAt(i)).intValue();
        a.setList(vals);
    }

    /**
     * Maps the MDL value to bond flags: 1 gives 8, 6 gives 16, 4 gives 24, 3 gives 96, and
     * everything else gives 0.
     */
    private static int convertMDLStereoToFlags(int st) {
        if (st == 1) return 8;
        if (st == 6) return 16;
        if (st == 4) return 24;
        if (st == 3) return 96;
        return 0;

    }

    /**
     * Each known token ORs in its bit and unknown tokens are ignored; "C,CARE" gives 0x140.
     */
    private static int convertBeldetiaStereo2ToFlags(String str) {
        int res = 0;
        StringTokenizer st = new StringTokenizer(str, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("C")) {
                res |= 0x40;
            }
            else if (token.equals("T")) {
                res |= 0x20;
            }
            else if (token.equals("CTUnspec")) {
                res |= 0x80;
            }
            else if (token.equals("CARE")) {
                res |= 0x100;
            }
        }
        return res;
    }

    /**
     * "min-max" sets both limits, and a single number sets the maximum with the minimum left at 1;
     * "2-4" gives 2 and 4, and "3" gives 1 and 3.
     */
    private static void setLinkNodeRep(MolAtom a, String str) {
        String minRep, maxRep;
        int l = 1;
        int h = 1;
        int ix = str.indexOf('-');
        if (ix > 0) {
            minRep = str.substring(0, ix);
            maxRep = str.substring(ix+1);
            l = Integer.parseInt(minRep);
            h = Integer.parseInt(maxRep);
        }
        else {
            h = Integer.parseInt(str);
        }
        a.setMinRepetitions(l);
        a.setMaxRepetitions(h);
    }
   
    /**
     * Appends a frame of nine empty collections. For a superatom body, the parent's ID table and
     * Sgroup table are captured before the push, because the accessors always index from the top.
     * Their entries are then copied into the new frame in both directions (ID to atom and back),
     * so references in the body can name parent atoms and Sgroups. Changes made in the child frame
     * are not written back to the parent.
     */
    private void pushMolStack(boolean firstIsRoot) {
        Hashtable atomIdMap0 = null;
        Hashtable molIdMap0 = null;

        if (firstIsRoot) {
            atomIdMap0 = getIdAtomHash();
            molIdMap0 = getAtomSgroupRefHash();
        }

        // 0: Hashtable atom ID -> MolAtom
        molStack.addElement(new Hashtable());
        // 1: Hashtable reverse mapping
        molStack.addElement(new Hashtable());
        // 2: Hashtable residue ID -> residue sequence number
        molStack.addElement(new Hashtable());
        // 3: Hashtable Sgroup ID -> Sgroup object
        molStack.addElement(new Hashtable());
        // 4: Hashtable MolAtom -> String[] { atomRefs4 IDs..., parity }
        molStack.addElement(new Hashtable());
        // 5: Vector bond atomRefs1
        molStack.addElement(new Vector());
        // 6: Vector bond atomRefs2
        molStack.addElement(new Vector());
        // 7: Vector bond flags
        molStack.addElement(new Vector());
        // 8: Vector bond query properties
        molStack.addElement(new Vector());

        if (firstIsRoot) {
            // copy the atom IDs and Sgroup references of the enclosing molecule
            Hashtable idAtomMap = getIdAtomHash();
            Hashtable atomIdMap = getAtomIdHash();
            for (Enumeration e = atomIdMap0.keys(); e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                Object a = atomIdMap0.get(id);
                idAtomMap.put(id, a);
                atomIdMap.put(a, id);
            }
            Hashtable molIdMap = getAtomSgroupRefHash();
            for (Enumeration e = molIdMap0.keys(); e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                molIdMap.put(id, molIdMap0.get(id));
            }
        }
    }

    private void popMolStack() {
        // Removes exactly the nine entries that pushMolStack added, putting the enclosing
        // molecule's frame back on top.
        molStack.setSize(molStack.size() - 9);
    }

    /**
     * Offsets count from the top: size-9 is entry 0 of the innermost frame and size-1 is entry 8,
     * so each accessor must match the order used in pushMolStack.
     */
    private Hashtable getIdAtomHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 9);
    }
    private Hashtable getAtomIdHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 8);
    }
    private Hashtable getAtomResidueIdHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 7);
    }
    private Hashtable getAtomSgroupRefHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 6);
    }
    private Hashtable getAtomParityHash() {
        return (Hashtable)molStack.elementAt(molStack.size() - 5);
    }
    private Vector getBondAtomRefs1Array() {
        return (Vector)molStack.elementAt(molStack.size() - 4);
    }
    private Vector getBondAtomRefs2Array() {
        return (Vector)molStack.elementAt(molStack.size() - 3);
    }
    private Vector getBondFlagsArray() {
        return (Vector)molStack.elementAt(molStack.size() - 2);
    }
    private Vector getBondXPropsArray() {
        return (Vector)molStack.elementAt(molStack.size() - 1);
    }
}
