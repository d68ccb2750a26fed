/*
 * A molecule graph that, beyond the atoms and bonds it inherits, carries record metadata (file
 * start and end positions, name, comment, input format, a property container) and a flat list of
 * S-groups in which child S-groups sit next to their parents. Node and edge edits (replace,
 * remove, merge, add) go through overrides that update S-group membership and then call the base
 * graph, and S-group additions and removals are repeated in the parent graph whenever that is also
 * a Molecule. Operations needing the full structure, such as clean and aromatize, switch
 * GUI-contracted S-groups to expanded and switch them back in a finally block, while display-state
 * changes save and restore the change counters of the whole parent chain. Export runs a format
 * module through open, one convert per molecule, then close, joining string or byte output, and
 * custom serialization writes the transient metadata and S-groups behind a version byte.
 */
package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every field below is transient, so the graph's default serialization skips them and writeObject
 * and readObject carry them explicitly in a fixed order.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 7275486436840296305L;

    /**
     * A fresh container is created by the constructors and readObject and cloned by
     * clonecopyWithoutSgroups, but clonelesscopy hands the same object to the copy, so property
     * edits then show through both molecules.
     */
    private transient MPropertyContainer propertyContainer;

    /**
     * Cached selection built by getGraphUnionAsSelection; it is reused only while
     * unifiedStructureCC equals both this graph's grinvCC and the cache's own grinvCC, and
     * setGUIContracted drops it so the next call rebuilds it.
     */
    private transient SelectionMolecule unifiedStructure = null;
    private transient long unifiedStructureCC = 0L;

    private transient Molecule expandedMolecule = null;
    private transient long expandedMoleculeCC = 0L;

    /**
     * Holds this molecule's S-groups together with their descendants in one list; it is null until
     * an S-group is added, and several removal paths set it back to null once it is empty, so
     * reads go through getSgroupCount or a null check.
     */
    private transient Vector sgroupVector = null;

    private transient long fileStartPosition = 0L;
    private transient long fileEndPosition = 0L;
    private transient String moleculeName = "";
    private transient String moleculeComment = "";
    private transient String inputFormat = null;


    /**
     * The two counts are handed to the base constructor unchanged; the input format is inherited
     * from the parent only when the parent has one, and the property container always starts empty
     * whatever the parent holds.
     */
    public Molecule(Molecule parent, int numAtoms, int numBonds) {
        super(parent, numAtoms, numBonds);
        if (parent != null) {
            String input = parent.getInputFormat();
            if (input != null) {
                inputFormat = input;
            }
        }
        propertyContainer = new MPropertyContainer();
    }

    public Molecule(Molecule parent, MolAtom ma) {
        this(parent, 1, 0);
        add(ma);
    }

    public Molecule(Molecule parent, MolBond mb) {
        this(parent, 0, 1);
        add(mb);
    }

    /**
     * Passes 32 for both the atom and the bond count to the main constructor.
     */
    public Molecule(Molecule parent) {
        this(parent, 32, 32);
    }

    public Molecule() {
        this((Molecule)null);
    }

    /**
     * Besides the graph's own dimension, writes the low two bits of dim into each S-group graph's
     * flags: dim 2 gives 2, dim 3 gives 3, while dim 4 gives 0; addSgroup applies the same mask to
     * S-groups added later.
     */
    public void setDim(int dim) {
        super.setDim(dim);
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            sg.sgroupGraph.flags = (dim & 3);
        }
    }

    /**
     * Only the start position is reset here; end position, name, comment, properties and S-groups
     * are left to the base clear or to clearForImport.
     */
    public void clear() {
        super.clear();
        fileStartPosition = 0L;
    }

    /**
     * Readies the object for a new input record: the format is stored, the base graph is cleared
     * for that format, then end position, S-groups, name, comment and properties are dropped. The
     * start position is kept, and the cached union selection is emptied in place rather than
     * discarded.
     */
    public void clearForImport(String impFormat) {
        setInputFormat(impFormat);
        super.clearForImport(impFormat);

        fileEndPosition = 0L;

        sgroupVector = null;
        moleculeName = "";
        moleculeComment = "";
        clearProperties();

        if (unifiedStructure != null) {
            unifiedStructure.removeAll();
        }
        expandedMolecule = null;
    }

    public long getStartPosition() {
        return fileStartPosition;
    }

    public void setStartPosition(long pos) {
        fileStartPosition = pos;
    }

    public long getEndPosition() {
        return fileEndPosition;
    }

    public void setEndPosition(long pos) {
        fileEndPosition = pos;
    }

    public String getName() {
        return moleculeName;
    }

    public void setName(String name) {
        // A null name is stored as the empty string, so a name set through this method is never
        // null.
        moleculeName = name != null ? name : "";
    }

    public final String getComment() {
        return moleculeComment;
    }

    public final void setComment(String comment) {
        // Same null-to-empty rule as setName.
        moleculeComment = comment != null ? comment : "";
    }

    public final String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String format) {
        // Unlike name and comment, null is stored as given, and getInputFormat then returns null.
        inputFormat = format;
    }

    public MPropertyContainer properties() {
        // Returns the live container rather than a copy; writes through it change this molecule
        // directly.
        return propertyContainer;
    }

    public void clearProperties() {
        propertyContainer.clear();
    }

    public int getPropertyCount() {
        return propertyContainer.size();
    }

    public Enumeration getPropertyKeys() {
        return propertyContainer.getKeys();
    }

    public String getPropertyKey(int i) {
        return propertyContainer.getKey(i);
    }

    public String getProperty(String key) {
        return propertyContainer.getString(key);
    }

    public Object getPropertyObject(String key) {
        return propertyContainer.getObject(key);
    }

    public void setProperty(String key, String value) {
        propertyContainer.setString(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        propertyContainer.setObject(key, value);
    }

    //////////////////////////////
    // Residue handling

    public static int residueTypeOf(String resSymbol) {
        return MolAtom.residueTypeOf(resSymbol);
    }

    public static String residueSymbolOf(int resType) {
        return MolAtom.residueSymbolOf(resType);
    }

    //////////////////////////////
    // Graph changements (S-group consistency, ...)

    protected void setNode0(int i, CNode n) {
        // The old atom must be read before the base call overwrites slot i, since every later step
        // compares against it.
        MolAtom oma = getAtom(i);
        super.setNode0(i, n);

        // S-group consistency
        if (n instanceof SgroupAtom) {
            SgroupAtom ma = (SgroupAtom)n;
            SuperatomSgroup sgroup = ma.getSgroup();
            if (indexOf(sgroup) < 0) {
                addSgroup(sgroup, sgroup.getSuperAtom() == ma);
            }
        }
        if (oma != null && sgroupVector != null) {
            boolean superAtomNode = false;
            int superAtomNodePos = -1;
            // Scanning downward leaves superAtomNodePos at the lowest matching index: if entries 4
            // and 1 both have the old atom as superatom, the swap or removal happens at index 1.
            for (int k = sgroupVector.size()-1; k >= 0; k--) {
                Sgroup sgroup = (Sgroup)sgroupVector.elementAt(k);
                if (sgroup instanceof SuperatomSgroup) {
                    SgroupAtom sa = ((SuperatomSgroup)sgroup).getSuperAtom();
                    if (sa == n) {
                        superAtomNode = true;
                    } else if (sa == oma) {
                        superAtomNodePos = k;
                    }
                    // Member replacement happens only for superatom S-groups, and the new atom
                    // keeps the old atom's index inside the S-group.
                    int isi = sgroup.indexOf(oma);
                    if (isi >= 0) {
                        sgroup.setAtom(isi, (MolAtom)n);
                    }
                }
            }
            // When the new node is already the superatom of a listed S-group, the old atom's
            // S-group is neither swapped nor removed.
            if (!superAtomNode && superAtomNodePos >= 0) {
                if (n instanceof SgroupAtom) {
                    setSgroupAt(((SgroupAtom)n).getSgroup(), superAtomNodePos);
                } else {
                    removeSgroupAt(superAtomNodePos);
                }
            }
        }
    }

    public void removeNode(CNode n, int mode) {
        int i = indexOf(n);
        if (i >= 0) {
            removeNode0(i, mode);
        }
    }

    public void removeNode(int i, int mode) {
        removeNode0(i, mode);
    }

    /**
     * When S-groups exist and bit 1 of mode is set, the atom is detached from them before the base
     * removal: an S-group atom takes its whole S-group with it, the atom then leaves every
     * remaining S-group, and any S-group left empty is dropped. Without that bit the S-group list
     * is not touched.
     */
    private void removeNode0(int i, int mode) {
        MolAtom ma = getAtom(i);

        // Rearrange S-groups
        if (sgroupVector != null && (mode & 1) != 0) {
            if (ma instanceof SgroupAtom) {
                SgroupAtom sa = (SgroupAtom)ma;
                int sii = sgroupVector.indexOf(sa.getSgroup());
                removeSgroupAt(sii); // also remove children
            }

            // Remove ma from the S-groups
            for (int k = getSgroupCount() - 1; k >= 0; k--) {
                Sgroup sgroup = getSgroup(k);
                sgroup.removeAtom(ma);
                if (sgroup.isEmpty()) {
                    removeSgroupAt(k);
                }
            }
            // Returns the list to null once the last S-group is gone, matching the convention used
            // by getSgroupCount.
            if (sgroupVector.size() == 0) {
                sgroupVector = null;
            }
        }
        super.removeNode(i, mode);
    }

    /**
     * Finds the edge by identity among the first edgeCount entries; an edge that is not found is
     * ignored without error.
     */
    protected void removeEdge(CEdge e, int mode) {
        for (int i = 0, ec = edgeCount; i < ec; i++) {
            if (edges[i] == e) {
                removeEdge0(i, mode);
                return;
            }
        }
    }

    protected void removeEdge(int i, int mode) {
        removeEdge0(i, mode);
    }

    /**
     * With S-groups present and bit 1 of mode set, a bond touching an S-group atom is removed from
     * that atom's S-group before the base removal; a bond joining two such atoms is removed from
     * both S-groups.
     */
    private void removeEdge0(int i, int mode) {
        // Rearrange S-groups
        if (sgroupVector != null && (mode & 1) != 0) {
            MolBond b = (MolBond)edges[i];
            MolAtom a1 = b.getAtom1();
            if (a1 instanceof SgroupAtom) {
                ((SgroupAtom)a1).getSgroup().removeBond(b);
            }
            MolAtom a2 = b.getAtom2();
            if (a2 instanceof SgroupAtom) {
                ((SgroupAtom)a2).getSgroup().removeBond(b);
            }
        }
        super.removeEdge(i, mode);
    }

    /**
     * Each S-group's edges are cleared first, then the base removes the graph's own edges.
     */
    public void removeAllEdges() {
        if (sgroupVector != null) {
            for (int i = 0; i < sgroupVector.size(); i++) {
                ((Sgroup)sgroupVector.elementAt(i)).removeEdges();
            }
        }
        super.removeAllEdges();
    }

    /**
     * Drops the S-group list outright, without detaching atoms or repeating the removal in a
     * parent molecule, then clears the base graph.
     */
    public void removeAll() {
        sgroupVector = null;
        super.removeAll();
    }

    // The operations below run with the S-groups temporarily expanded

    public boolean clean(int dim, String strategy, ProgressObserver po) {
        boolean guiContracted = isGUIContracted();
        if (guiContracted) {
            setGUIContracted(false);
        }
        try {
            boolean changed = super.clean(dim, strategy, po);
            if (changed) {
                // update the actual state of the folded S-groups
                for (int i = 0; i < getSgroupCount(); i++) {
                    Sgroup sgroup = getSgroup(i);
                    if (sgroup instanceof SuperatomSgroup) {
                        SuperatomSgroup ssgroup = (SuperatomSgroup)sgroup;
                        if (ssgroup.getXState() == 3) {
                            ssgroup.contract(0);
                        }
                    }
                }
            }
            return changed;
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
    }

        /**
         * Same expand, run, restore-in-finally pattern as clean, around the base aromatization.
         */
        public void aromatize(int mode) {
            boolean guiContracted = isGUIContracted();
            if (guiContracted) {
                setGUIContracted(false);
            }

            try {
            super.aromatize(mode);
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
        }

    /**
     * Same pattern as clean and aromatize: contracted S-groups are expanded for the base call and
     * contracted again afterwards, even on an exception.
     */
    public void dearomatize() {
        boolean guiContracted = isGUIContracted();
        if (guiContracted) {
            setGUIContracted(false);
        }

        try {
            super.dearomatize();
        } finally {
            if (guiContracted) {
                setGUIContracted(true);
            }
        }
    }

    /**
     * For a Molecule target, the graph and metadata are copied before the S-groups are cloned into
     * dst; any other graph type receives only the base copy, with no metadata or S-groups.
     */
    public void clonecopy(CGraph dstmol) {
        if (dstmol instanceof Molecule) {
            Molecule dst = (Molecule)dstmol;
            clonecopyWithoutSgroups(dst);
            clonecopySgroups(dst);
        } else {
            super.clonecopy(dstmol);
        }
    }

    ////////////////////////////////
    // S-group cloning

    // Only correct for top level molecules
    private void addChildSgroupClonesRecursively(Sgroup osg, Sgroup sg) {
        int n = sg.getChildSgroupCount();
        Molecule om = osg.getParentMolecule();
        for (int i = 0; i < n; i++) {
            Sgroup osgk = osg.getChildSgroup(i);
            int ik = om.indexOf(osgk);
            Sgroup sgk = sg.getChildSgroup(i);
            sgk.setParentMolecule(sg.getParentMolecule());
            if (sgroupVector.elementAt(ik) != sgk) {
                sgroupVector.setElementAt(sgk, ik);
            }
        }

        for (int i = 0; i < n; i++) {
            addChildSgroupClonesRecursively(osg.getChildSgroup(i),
                                            sg.getChildSgroup(i));
        }
    }

    /**
     * Fills this molecule's list from a cloned root: each S-group of omol is located in oroot, and
     * the S-group at that same index in croot is stored at omol's position. Example: if omol's
     * second S-group is oroot's fifth, croot's fifth goes into slot 1. Slots whose S-group is not
     * found in oroot keep their old value, or null when setSize added them.
     */
    protected final void addSgroupClones(Molecule omol,
                                         Molecule oroot,
                                         Molecule croot) {
        int nsg = omol.getSgroupCount();
        if (nsg == 0) {
            return;
        }
        if (sgroupVector == null) {
            sgroupVector = new Vector();
        }
        if (sgroupVector.size() != nsg) {
            sgroupVector.setSize(nsg);
        }
        for (int i = 0; i < nsg; i++) {
            int ik = oroot.indexOf(omol.getSgroup(i));
            if (ik >= 0) {
                sgroupVector.setElementAt(croot.getSgroup(ik), i);
            }
        }
    }

    /**
     * The property container is obtained from clone() instead of sharing the source's reference,
     * which is the difference from clonelesscopy.
     */
    protected void clonecopyWithoutSgroups(Molecule dst) {
        super.clonecopy(dst);
        dst.fileStartPosition = fileStartPosition;
        dst.fileEndPosition = fileEndPosition;
        dst.moleculeName = moleculeName;
        dst.moleculeComment = moleculeComment;
        dst.inputFormat = inputFormat;
        dst.propertyContainer = (MPropertyContainer)propertyContainer.clone();
    }

    /**
     * Sizes dst's list to the source count and nulls any old entries, then clones only top-level
     * S-groups (those with no parent S-group); their descendants are placed at the original
     * indexes by addChildSgroupClonesRecursively. A source S-group owned by another molecule, or
     * any slot still null at the end, raises a RuntimeException.
     */
    private void clonecopySgroups(Molecule dst) {
        if (sgroupVector != null) {
            if (dst.sgroupVector == null) {
                dst.sgroupVector = new Vector();
                dst.sgroupVector.setSize(sgroupVector.size());
            } else {
                dst.sgroupVector.setSize(sgroupVector.size());
                for (int i = 0; i < sgroupVector.size(); i++) {
                    dst.sgroupVector.setElementAt(null, i);
                }
            }
            // A hierarchic S-group (superatom) has all the corresponding
            // child S-groups under it
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup msg = (Sgroup)sgroupVector.elementAt(i);
                // The list must contain only S-groups whose parent molecule is this one; any other
                // is refused rather than cloned.
                if (msg.getParentMolecule() != this) {
                    throw new RuntimeException(""+this+" is not a parent of "+
                                               "child S-group "+msg);
                }
                if (msg.getParentSgroup() != null) {
                    continue;
                }
                Sgroup clsg = msg.cloneSgroup(dst, null);
                dst.sgroupVector.setElementAt(clsg, i);
                dst.addChildSgroupClonesRecursively(msg, clsg);
            }

            for (int i = 0; i < getSgroupCount(); i++) {
                if (dst.getSgroup(i) == null) {
                    throw new RuntimeException("sgroups[" + i +
                        "] == null in clonecopy");
                }
            }
        }
    }

    /**
     * Metadata is copied by reference, including the very same property container object, while
     * the S-groups are still cloned into dst through clonecopySgroups.
     */
    public void clonelesscopy(CGraph dstmol) {
        super.clonelesscopy(dstmol);
        if (dstmol instanceof Molecule) {
            Molecule dst = (Molecule)dstmol;
            dst.fileStartPosition = fileStartPosition;
            dst.fileEndPosition = fileEndPosition;
            dst.moleculeName = moleculeName;
            dst.moleculeComment = moleculeComment;
            dst.inputFormat = inputFormat;
            dst.propertyContainer = propertyContainer;
            clonecopySgroups(dst);
        }
    }

    /**
     * Builds a parentless molecule with the current node and edge counts and fills it through
     * clonecopy; clone delegates here, so it always yields a Molecule.
     */
    public Molecule cloneMolecule() {
        Molecule clmol = new Molecule(null, nodeCount, edgeCount);
        clonecopy(clmol);
        return clmol;
    }

    public final Object clone() {
        return cloneMolecule();
    }

    //////////////////////////////
    // Molecule export

    public MolImageSize getImageSize(String expfmt) {
        CallbackIface mclb = (CallbackIface)MolExportModule.loadMarvinModule(expfmt);
        return (MolImageSize)mclb.callback("getImageSize", new Object[] {this, expfmt});
    }

    /**
     * The checked MolExportException is rethrown as IllegalArgumentException carrying only its
     * message.
     */
    public final String toFormat(String expfmt) {
        try {
            return exportToFormat(expfmt);
        } catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * @exception MolExportException if exporter fails
     */
    public final String exportToFormat(String expfmt) throws MolExportException {
        Object res = exportToObject(expfmt);
        if (res != null && res instanceof String) {
            String exportStr = (String)res;
            int len = exportStr.length();
            if (len > 0 && exportStr.indexOf('\n') == len - 1) {
                return exportStr.substring(0, len - 1);
            }
            return exportStr;
        }
        return null;
    }

    public final byte[] toBinFormat(String expfmt) {
        try {
            return exportToBinFormat(expfmt);
        } catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * @exception MolExportException if exporter fails
     */
    public final byte[] exportToBinFormat(String expfmt) throws MolExportException {
        Object res = exportToObject(expfmt);
        if (res != null) {
            if (res instanceof String) {
                String exportStr = (String)res;
                int len = exportStr.length();
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) {
                    data[i] = (byte)exportStr.charAt(i);
                }
                return data;
            }
            if (res instanceof byte[]) {
                return (byte[])res;
            }
        }
        return null;
    }

    public Object toObject(String expfmt) {
        try {
            return exportToObject(expfmt);
        } catch (MolExportException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * @exception MolExportException if exporter fails
     */
    public Object exportToObject(String expfmt) throws MolExportException {
        MolExportModule mclb = MolExportModule.loadMarvinModule(expfmt);
        if (mclb == null) {
            throw new MolExportException("Cannot export in unknown format \""+
                                         expfmt + "\"");
        }
        return exportToObject(new Molecule[] {this}, expfmt, mclb);
    }

    /**
     * Drives the module protocol: open may return a header, convert is called once per molecule in
     * array order, and close may return a trailer. String pieces are joined in a StringBuffer and
     * byte-array pieces in a byte stream; if any String piece appeared, the joined string is
     * returned and the bytes are discarded. If no piece was a String or byte array, the last value
     * from open or convert comes back unchanged.
     */
    static Object exportToObject(Molecule[] mols, String expfmt,
                                 MolExportModule mclb)
        throws MolExportException {
        Object res = mclb.open(expfmt);
        StringBuffer expbufStr = null;
        ByteArrayOutputStream expbufBin = null;
        if (res != null) {
            if (res instanceof String) {
                expbufStr = new StringBuffer((String)res);
            } else if (res instanceof byte[]) {
                expbufBin = new ByteArrayOutputStream();
                try {
                    expbufBin.write((byte[])res);
                } catch (IOException ex) {
                    throw new MolExportException("Cannot write byte array " +
                                                 "output stream");
                }
            }
        }
        for (int i = 0; i < mols.length; i++) {
            res = mclb.convert(mols[i]);
            // A null from convert aborts the whole batch with an exception, and close is not
            // called in that case.
            if (res == null) {
                throw new MolExportException(""+mclb+".convert returns null");
            }
            if (res instanceof String) {
                if (expbufStr != null) {
                    expbufStr.append((String)res);
                } else {
                    expbufStr = new StringBuffer((String)res);
                }
            } else if (res instanceof byte[]) {
                if (expbufBin == null) {
                    expbufBin = new ByteArrayOutputStream();
                }
                try {
                    expbufBin.write((byte[])res);
                } catch (IOException ex) {
                    throw new MolExportException("Cannot write byte array " +
                                                 "output stream");
                }
            }
        }
        // close runs once, only after every molecule has converted without error.
        Object closeRes = mclb.close();
        if (closeRes != null) {
            if (closeRes instanceof String) {
                if (expbufStr == null) {
                    expbufStr = new StringBuffer();
                }
                expbufStr.append((String)closeRes);
            } else if (closeRes instanceof byte[]) {
                if (expbufBin == null) {
                    expbufBin = new ByteArrayOutputStream();
                }
                try {
                    expbufBin.write((byte[])closeRes);
                } catch (IOException ex) {
                    throw new MolExportException("Cannot write byte array " +
                                                 "output stream");
                }
            }
        }
        // String output takes precedence, so a module mixing both kinds of pieces yields only the
        // joined text.
        if (expbufStr != null) {
            res = expbufStr.toString();
        } else if (expbufBin != null) {
            res = expbufBin.toByteArray();
        }
        return res;
    }

    /**
     * The image format name is prefixed with "image:", a missing module makes the call do nothing,
     * and otherwise the module is opened and asked through a callback to draw this molecule onto
     * g; close is not called here.
     */
    public void draw(Graphics g, String imgFormat) {
        MolExportModule merc;
        String expfmt = "image:" + imgFormat;
        merc = MolExportModule.loadMarvinModule(expfmt);
        if (merc == null) {
            return;
        }
        merc.open(expfmt);
        CallbackIface mclb = (CallbackIface)merc;
        mclb.callback("drawMolecule", new Object[] {this, expfmt, g});

    }

    //////////////////////////////
    // Recycling atoms

    public MolAtom reuseAtom(int atype, int i) {
        MolAtom ma;
        CNode[] nodes = this.nodes;
        if (nodeCount <= i) {
            if (atype == 116) { // S-group atom type
                ma = new SgroupAtom(null);
            } else {
                ma = new MolAtom(atype);
            }
            addNode0(ma);
        } else {
            ma = (MolAtom)nodes[i];
            if (atype == 116) { // S-group atom type
                nodes[i] = ma = new SgroupAtom(null);
            } else if (ma.getClass() == ((molAtomClass != null) ?
                                         molAtomClass :
                                         (molAtomClass = classForName("beldetia.struc.MolAtom")))) {

                ma.parentGraph = this;
                ma.index = i;
                ma.clear(atype);
            } else {
                nodes[i] = ma = new MolAtom(atype);
            }
        }
        return ma;
    }

    /**
     * Sets the atom count to ni, dropping slots at or above ni that were not reused, then resets
     * the connection table; example: a 10-atom molecule refilled with 6 atoms needs endReuse(6).
     */
    public void endReuse(int ni) {
        nodeCount = ni;
        resetCtab();
    }

    /**
     * Returns an empty, parentless Molecule carrying this one's input format plus whatever the
     * base makeItSimilar copies.
     */
    public CGraph newInstance() {
        Molecule parent = new Molecule();
        makeItSimilar(parent);
        return parent;
    }

    protected void makeItSimilar(CGraph dst) {
        super.makeItSimilar(dst);
        if (dst instanceof Molecule) {
            ((Molecule)dst).inputFormat = inputFormat;
        }
    }

    public Molecule getSimplifiedMolecule() {
        return this;
    }

    public boolean isReaction() {
        return false;
    }


    ////////////////////////////////
    // S-group queries

    public boolean isSgroup() {
        if (getSgroupCount() != 1) {
            return false;
        }

        Sgroup sg = getSgroup(0);
        int nsu = 0;
        MoleculeGraph gu = getGraphUnion();
        if (gu.getNodeCount() == 1 && gu.getAtom(0) instanceof SgroupAtom) {
            return true;
        }

        for (int i = 0; i < gu.getAtomCount(); i++) {
            MolAtom ma = gu.getAtom(i);
            if (sg.indexOf(ma) < 0) {
                if (!(sg instanceof SuperatomSgroup)) {
                    return false;
                } else if (!((SuperatomSgroup)sg).isLegalAttachment(ma)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Needs exactly one S-group, otherwise null. Collects the union-graph atoms that belong to no
     * S-group; each must have exactly one bond, and that bond must lead to an atom in an S-group,
     * or the whole result is null. If the S-group covers every atom, an empty array is returned.
     */
    public MolAtom[] getSgroupLigands() {
        if (getSgroupCount() != 1) {
            return null;
        }
        MoleculeGraph gu = getGraphUnion();
        Vector lv = new Vector();
        for (int i = 0; i < gu.getAtomCount(); i++) {
            MolAtom ma = gu.getAtom(i);
            if (findSgroupOf(ma) == null) {
                if (ma.getEdgeCount() != 1) {
                    return null;
                }
                if (findSgroupOf((MolAtom)ma.getLigand(0)) == null) {
                    return null;
                }
                lv.addElement(ma);
            }
        }
        MolAtom[] lt = new MolAtom[lv.size()];
        lv.copyInto(lt);
        return lt;
    }

    /**
     * Searches from the end and returns the last-listed S-group that is Expandable and not yet
     * expanded; null when none qualifies or the list is null.
     */
    public final Sgroup findExpandableSgroup() {
        if (sgroupVector != null) {
            for (int i = sgroupVector.size()-1; i >= 0; i--) {
                Sgroup sg = (Sgroup)sgroupVector.elementAt(i);
                if (sg instanceof Expandable && !((Expandable)sg).isExpanded()) {
                    return sg;
                }
            }
        }
        return null;
    }

    /**
     * Mirror of findExpandableSgroup: the last-listed Expandable S-group that is currently
     * expanded, or null.
     */
    public final Sgroup findContractableSgroup() {
        if (sgroupVector != null) {
            for (int i = sgroupVector.size()-1; i >= 0; i--) {
                Sgroup sg = (Sgroup)sgroupVector.elementAt(i);
                if (sg instanceof Expandable && ((Expandable)sg).isExpanded()) {
                    return sg;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new array, empty rather than null when there are no S-groups, so callers may
     * change it freely.
     */
    public final Sgroup[] getSgroupArray() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        }
        Sgroup[] sgroups = new Sgroup[sgroupVector.size()];
        sgroupVector.copyInto(sgroups);
        return sgroups;
    }

    public final int getSgroupCount() {
        return sgroupVector == null ? 0 : sgroupVector.size();
    }

    /**
     * No null check: with no S-groups the list is null and this throws NullPointerException, so
     * callers in this class bound i by getSgroupCount first.
     */
    public final Sgroup getSgroup(int i) {
        return (Sgroup)sgroupVector.elementAt(i);
    }

    /**
     * Returns a copy sorted by Sgroup.sort with argument 1; the order of the internal list is not
     * changed.
     */
    public final Sgroup[] getSortedSgroups() {
        if (sgroupVector == null) {
            return new Sgroup[0];
        }
        Sgroup[] sgroups = new Sgroup[sgroupVector.size()];
        sgroupVector.copyInto(sgroups);
        Sgroup.sort(sgroups, 1);
        return sgroups;
    }

    public final int indexOf(Sgroup sgroup) {
        return sgroupVector != null ? sgroupVector.indexOf(sgroup) : -1;
    }

    /**
     * Searches S-groups from the last one and returns the first non-null result of
     * findSmallestSgroupOf, or null.
     */
    public final Sgroup findSgroupOf(MolAtom ma) {
        for (int i = getSgroupCount()-1; i >= 0; i--) {
            Sgroup sg = getSgroup(i).findSmallestSgroupOf(ma);
            if (sg != null) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Takes the last-listed S-group that holds the atom, then climbs parent S-groups as long as
     * they also hold it, returning the outermost S-group on that chain.
     */
    public final Sgroup findSgroupContaining(MolAtom ma) {
        for (int i = getSgroupCount()-1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.indexOf(ma) >= 0) {
                for (Sgroup psg = sg.getParentSgroup();
                     psg != null && psg.indexOf(ma) >= 0;
                     psg = psg.getParentSgroup()) {
                    sg = psg;
                }
                return sg;
            }
        }
        return null;
    }

    /**
     * Same search order as findSgroupOf, but delegating to findSmallestSgroupContaining on each
     * S-group.
     */
    public final Sgroup findSmallestSgroupContaining(MolAtom ma) {
        for (int i = getSgroupCount()-1; i >= 0; i--) {
            Sgroup sg = getSgroup(i).findSmallestSgroupContaining(ma);
            if (sg != null) {
                return sg;
            }
        }
        return null;
    }

    // Note: ma is assumed to be contained in the molecule
    public void setSgroupParent(MolAtom ma, Sgroup sgroup, boolean add) {
        if (indexOf(ma) < 0) {
            throw new IllegalArgumentException("Molecule does not contain " +
                                               "atom " + ma);
        }
        if (add) {
            addSgroup(sgroup, true);
            if (sgroup.indexOf(ma) < 0) {
                sgroup.add(ma);
                for (int i = 0; i < ma.getEdgeCount(); i++) {
                    MolBond mb = ma.getBond(i);
                    MolAtom mai = mb.getOtherAtom(ma);
                    if (sgroup.sgroupGraph.contains(mai) &&
                        !sgroup.sgroupGraph.contains(mb)) {
                            sgroup.sgroupGraph.add(mb);
                    }
                }
            }
        } else {
            for (int i = ma.getEdgeCount()-1; i >= 0; i--) {
                sgroup.removeBond(ma.getBond(i));
            }
            sgroup.removeAtom(ma);
            if (sgroup.isEmpty()) {
                int isi = sgroupVector.indexOf(sgroup);
                if (isi >= 0) {
                    removeSgroupAt(isi); // also remove children
                    if (sgroupVector.size() == 0) {
                        sgroupVector = null;
                    }
                }
            }
        }
        int mv = ma.getAttach();
        if (mv != 0) {
            ma.setAttach(mv, add ? sgroup : null);
        }
    }

    /**
     * For each atom of mol, the smallest S-group holding it here is registered in mol with mol as
     * parent molecule; an S-group found for several atoms is listed once because addSgroup0 skips
     * duplicates.
     */
    protected final void reparentSgroups(Molecule mol) {
        // Does not clone the S-groups !
        for (int i = 0; i < mol.getAtomCount(); i++) {
            Sgroup sg = findSgroupOf(mol.getAtom(i));
            if (sg != null) {
                mol.addSgroup(sg, true);
            }
        }
    }

    /**
     * The S-group is looked up before the base merge because nodeToRemove is gone afterwards; the
     * kept atom takes the removed atom's place in it and is then passed to setSgroupParent, which
     * also adds its bonds to other members.
     */
    public void mergeNodes(CNode nodeToKeep, CNode nodeToRemove) {
        Sgroup sg = findSmallestSgroupContaining((MolAtom)nodeToRemove);
        if (sg != null) {
            sg.replaceAtom((MolAtom)nodeToRemove, (MolAtom)nodeToKeep);
        }
        super.mergeNodes(nodeToKeep, nodeToRemove);
        if (sg != null) {
            setSgroupParent((MolAtom)nodeToKeep, sg, true);
        }
    }

    /**
     * S-groups are registered before the base add. For an S-group atom, its S-group is listed here
     * and parented here only when the atom is its superatom. For an ordinary atom whose parent
     * graph, read before the base call, is a Molecule, the outermost S-group holding it there is
     * listed and reparented here.
     */
    protected void addNode0(CNode n) {
        if (n instanceof SgroupAtom) {
            // Reparent and re-import the S-group at the same time
            SgroupAtom sa = (SgroupAtom)n;
            SuperatomSgroup sg = sa.getSgroup();
            addSgroup(sg, sg.getSuperAtom() == sa);
        } else {
            // Reparent atoms according to the parent molecule
            CGraph p = n.getParent();
            if (p != null && p instanceof Molecule) {
                Molecule m = (Molecule)p;
                Sgroup sg = m.findSgroupContaining((MolAtom)n);
                if (sg != null) {
                    addSgroup(sg, true);
                }
            }
        }
        super.addNode0(n);
    }

    public final boolean contractSgroups() {
        return contractSgroups(0);
    }

    /**
     * Contracts each top-level Expandable S-group, children being reached through their parent.
     * With bit 2 of mode, the change counters of this graph and its ancestors are saved before and
     * restored after, and restoreCache(0) runs even when there are no S-groups. Writing
     * contract(mode) before || changed makes every S-group's contract run even after an earlier
     * one reported a change.
     */
    private final boolean contractSgroups(int mode) {
        boolean changed = false;
        if (sgroupVector != null) {
            long saved[] = null;
            if ((mode & 2) != 0) {
                saved = saveGrinvCC();
            }
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup)sgroupVector.elementAt(i);
                if (sg instanceof Expandable && sg.getParentSgroup() == null) {
                    changed = ((Expandable)sg).contract(mode) || changed;
                }
            }
            if ((mode & 2) != 0) {
                restoreGrinvCC(saved);
            }
        }
        if ((mode & 2) != 0) {
            restoreCache(0);
        }
        return changed;
    }

    public final boolean expandSgroups() {
        return expandSgroups(0);
    }

    /**
     * Mirror of contractSgroups: with bit 2 of mode, saveCache(0) runs first, and its matching
     * restoreCache(0) is in contractSgroups. The GUI state is set to contracted before expanding,
     * and the counters of the parent chain are saved and restored around the loop under the same
     * bit.
     */
    public final boolean expandSgroups(int mode) {
        boolean changed = false;
        if ((mode & 2) != 0) {
            saveCache(0);
        }
        if (sgroupVector != null) {
            long saved[] = null;
            if ((mode & 2) != 0) {
                saved = saveGrinvCC();
            }
            setGUIContracted(true);
            for (int i = 0; i < sgroupVector.size(); i++) {
                Sgroup sg = (Sgroup)sgroupVector.elementAt(i);
                if (sg instanceof Expandable && sg.getParentSgroup() == null) {
                    changed = ((Expandable)sg).expand(mode) || changed;
                }
            }
            if ((mode & 2) != 0) {
                restoreGrinvCC(saved);
            }
        }
        return changed;
    }

    /**
     * True when some Expandable S-group is not expanded, or when one has xstate 3 while bit 2 of
     * mode is clear.
     */
    public final boolean isExpandable(int mode) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable) {
                if (!((Expandable)sg).isExpanded()) {
                    return true;
                }
                if (sg.getXState() == 3 &&
                    (mode & 2) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the GUI state recursively to each top-level S-group, walking from the end when
     * contracting and from the start when expanding. Counters of this graph and its ancestors are
     * saved before the first change and restored at the end, so they read the same afterwards; the
     * cached union selection is dropped.
     */
    public final void setGUIContracted(boolean contracted) {
        long[] saved = null;
        int n = getSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup sg = getSgroup(contracted ? n-i-1 : i);
            if (sg.getParentSgroup() == null) {
                if (saved == null) {
                    saved = saveGrinvCC();
                }
                sg.setGUIStateRecursively(contracted);
                unifiedStructure = null;
            }
        }
        if (saved != null) {
            restoreGrinvCC(saved);
        }
    }

    /**
     * True as soon as any S-group has xstate 2.
     */
    public final boolean isGUIContracted() {
        for (int i = 0; i < getSgroupCount(); i++) {
            if ((getSgroup(i)).getXState() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the S-group is not listed here; when it is listed here but owned by
     * another molecule, that molecule performs the ungrouping.
     */
    public final boolean ungroupSgroup(Sgroup sgroup) {
        int i = sgroupVector != null ? sgroupVector.indexOf(sgroup) : -1;
        if (i >= 0) {
            Molecule mol = sgroup.getParentMolecule();
            if (mol == this) {
                return ungroupSgroup(i);
            }
            return mol.ungroupSgroup(sgroup);
        }
        return false;
    }

    /**
     * Expands the S-group, ungroups its child S-groups from the end, clears nonzero attach values
     * on its atoms with a valence check, and removes it. Removing children can shift its position,
     * so in that case its index is looked up again instead of using i.
     */
    public final boolean ungroupSgroup(int i) {
        if (sgroupVector != null) {
            Sgroup sgroup = (Sgroup)sgroupVector.elementAt(i);
            if (sgroup instanceof Expandable) {
                ((Expandable)sgroup).expand(0);
            }

            boolean changed = false;
            for (int k = sgroupVector.size()-1; k >= 0; k--) {
                Sgroup csgroup = (Sgroup)sgroupVector.elementAt(k);
                if (csgroup.getParentSgroup() == sgroup) {
                    ungroupSgroup(k);
                    changed = true;
                }
            }
            for (int k = 0; k < sgroup.getAtomCount(); k++) {
                // Remove the attachment flag in order to have a more
                // explicit molecule WYSIWYS
                MolAtom ma = sgroup.getAtom(k);
                if (ma.getAttach() != 0) {
                    ma.setAttach(0);
                    ma.valenceCheck();
                }
            }
            if (changed) {
                // Remove children
                removeSgroupAt(indexOf(sgroup));
            } else {
                removeSgroupAt(i);
            }
            return true;
        }
        return false;
    }

    /**
     * Records getGrinvCC of this graph and each ancestor, nearest first. Example: a molecule whose
     * parent has no parent gives level 2, with saved[0] from this graph and saved[1] from the
     * parent. restoreGrinvCC writes back in the same order, so the array must come from the same
     * graph with unchanged ancestry.
     */
    private long[] saveGrinvCC() {
        CGraph cg = this;
        int level = 1;
        while ((cg = cg.getParent()) != null) {
            level++;
        }
        long[] saved = new long[level];
        cg = this;
        for (int i = 0; i < saved.length; i++) {
            saved[i] = cg.getGrinvCC();
            cg = cg.getParent();
        }
        return saved;
    }

    private void restoreGrinvCC(long[] saved) {
        CGraph cg = this;
        for (int i = 0; i < saved.length; i++) {
            cg.setGrinvCC(saved[i]);
            cg = cg.getParent();
        }
    }

    /**
     * Expands all S-groups, then for every union-graph atom removes it from its smallest S-group
     * and each enclosing one, so S-groups empty out and are dropped along the way; atoms that were
     * in an S-group lose their attach value. The count is taken after expansion, and a change is
     * reported when expansion changed anything or the count differs.
     */
    public final boolean ungroupSgroups() {
        boolean changed = expandSgroups();
        MoleculeGraph gu = getGraphUnion();
        int sgroupNumber = getSgroupCount();
        for (int i = 0; i < gu.getAtomCount(); i++) {
            MolAtom ma = gu.getAtom(i);
            Sgroup sgroup = findSmallestSgroupContaining(ma);
            boolean wasAtomInSgroup = (sgroup != null);
            while (sgroup != null) {
                setSgroupParent(ma, sgroup, false);
                sgroup = sgroup.getParentSgroup();
            }
            if (wasAtomInSgroup && ma.getAttach() != 0) {
                ma.setAttach(0);
                ma.valenceCheck();
            }
        }
        return changed || getSgroupCount() != sgroupNumber;
    }

    /**
     * mol's S-groups are added by reference, keeping their current parent molecule, and are also
     * passed on to this graph's parent when that is a Molecule.
     */
    protected final void addSgroupsOf(Molecule mol) {
        Vector omsgv = mol.sgroupVector;
        if (omsgv == null) {
            return;
        }
        // Note : children are added as well
        for (int i = 0; i < omsgv.size(); i++) {
            addSgroup0((Sgroup)omsgv.elementAt(i));
        }
    }

    /**
     * Removes, from the end, each of mol's S-groups that is listed here, and stops once this list
     * has become null.
     */
    protected final void removeSgroupsOf(Molecule mol) {
        Vector omsgv = mol.sgroupVector;
        if (omsgv == null) {
            return;
        }
        for (int i = omsgv.size()-1; i >= 0 && sgroupVector != null; i--) {
            Sgroup sg = (Sgroup)omsgv.elementAt(i);
            int isi = sgroupVector.indexOf(sg);
            if (isi >= 0) {
                removeSgroupAt(isi);
            }
        }
    }

    protected void removeAllSgroups() {
        sgroupVector = null;
    }

    /**
     * Masks the dimension to its low two bits for the S-group graph flags, as setDim does, before
     * listing the S-group.
     */
    private void addSgroup(Sgroup sgroup, boolean setParent) {
        if (setParent) {
            sgroup.setParentMolecule(this);
        }
        sgroup.sgroupGraph.flags = getDim() & 3;
        addSgroup0(sgroup);
    }

    /**
     * Appends the S-group once, skipping duplicates, then its descendants; when the parent graph
     * is a Molecule the same happens there, which recurses up the chain so each enclosing molecule
     * also lists it.
     */
    private void addSgroup0(Sgroup sgroup) {
        if (sgroupVector == null) {
            sgroupVector = new Vector();
        }
        if (!sgroupVector.contains(sgroup)) {
            sgroupVector.addElement(sgroup);
        }
        addChildSgroupsRecursively(sgroup);

        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule superParent = (Molecule)parentGraph;
            superParent.addSgroup0(sgroup);
            superParent.addChildSgroupsRecursively(sgroup);
        }
    }

    // Only correct for top level molecules
    private void addChildSgroupsRecursively(Sgroup sg) {
        int n = sg.getChildSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup sgk = sg.getChildSgroup(i);
            sgk.setParentMolecule(sg.getParentMolecule());

            if (!sgroupVector.contains(sgk)) {
                sgroupVector.addElement(sgk);
            }
        }
        for (int i = 0; i < n; i++) {
            addChildSgroupsRecursively(sg.getChildSgroup(i));
        }
    }

    /**
     * Replaces entry i, drops the old S-group's descendants from the list and adds the new one's;
     * a parent Molecule gets the same replacement at the index where it lists the old S-group.
     */
    private void setSgroupAt(Sgroup sgroup, int i) {
        Sgroup osg = (Sgroup)sgroupVector.elementAt(i);
        sgroupVector.setElementAt(sgroup, i);
        removeChildSgroupsRecursively(osg); // child S-groups of osg
        addChildSgroupsRecursively(sgroup);

        if (parentGraph != null && parentGraph instanceof Molecule) {
            Molecule superParent = (Molecule)parentGraph;
            int isi = superParent.sgroupVector.indexOf(osg);
            superParent.setSgroupAt(sgroup, isi);
        }
    }

    /**
     * The S-group is read before removal since index i no longer refers to it afterwards; after it
     * and its descendants leave this list and the enclosing ones, it is also detached from its
     * parent S-group.
     */
    private void removeSgroupAt(int i) {
        Sgroup sg = getSgroup(i);
        removeSgroupRecursivelyAt(i);
        Sgroup psg = sg.getParentSgroup();
        if (psg != null) {
            psg.removeChildSgroup(sg);
        }
    }

    /**
     * Removes entry i and its descendants, then repeats the removal in a parent Molecule at the
     * index where that parent lists the S-group, which in turn continues up the chain.
     */
    private void removeSgroupRecursivelyAt(int i) {
        if (sgroupVector != null) {
            Sgroup osg = (Sgroup)sgroupVector.elementAt(i);
            sgroupVector.removeElementAt(i);
            removeChildSgroupsRecursively(osg);

            if (parentGraph != null && parentGraph instanceof Molecule) {
                Molecule superParent = (Molecule)parentGraph;
                int isi = superParent.sgroupVector.indexOf(osg);
                superParent.removeSgroupAt(isi);
                superParent.removeChildSgroupsRecursively(osg);
            }
        }
    }

    /**
     * Depth-first: each child's own descendants leave the list before the child itself.
     */
    private void removeChildSgroupsRecursively(Sgroup sg) {
        for (int i = sg.getChildSgroupCount()-1; i >= 0; i--) {
            Sgroup sgk = sg.getChildSgroup(i);
            removeChildSgroupsRecursively(sgk);
            sgroupVector.removeElement(sgk);
        }
    }

    /**
     * Rebuilds the cached selection when it is missing or a counter disagrees: if grinvCC is 6
     * while the cache was stamped 5, a fresh SelectionMolecule is filled and both counters are
     * stamped 6. Flags and location are copied on every call, cached or not.
     */
    protected final SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule structure = unifiedStructure;
        if (structure == null ||
            grinvCC != unifiedStructureCC ||
            structure.getGrinvCC() != unifiedStructureCC) {
            unifiedStructure = structure = new SelectionMolecule();
            fillSelectionMolecule(structure);
            unifiedStructureCC = grinvCC;
            structure.grinvCC = unifiedStructureCC;
        }
        structure.flags = flags;
        structure.setLocation(getLocation());

        return structure;
    }

    /**
     * Measures the union graph when that is a different object, and falls back to the base
     * computation when the union is this molecule itself.
     */
    public double bondlength() {
        MoleculeGraph gu = getGraphUnion();
        return gu == this ? super.bondlength() : gu.bondlength();
    }


    ///////////////////////////////
    // Mappings

    public final CGraph[] findFrags(Class cl) {
        CGraph[] mols = super.findFrags(cl);
        if (mols == null || mols.length != 0 && !(mols[0] instanceof Molecule)) {
            return mols;
        }
        for (int i = 0; i < mols.length; i++) {
            Molecule mi = (Molecule)mols[i];
            for (int k = mi.getSgroupCount()-1; k >= 0; k--) {
                // S-groups shared by several fragments are removed from all of them
                Sgroup sgk = mi.getSgroup(k);
                boolean referred = false;
                for (int j = i+1; j < mols.length; j++) {
                    Molecule mj = (Molecule)mols[j];
                    int sgkj = mj.indexOf(sgk);
                    if (sgkj >= 0) {
                        mj.removeSgroupAt(sgkj);
                        referred = true;
                    }
                }
                if (referred) {
                    mi.removeSgroupAt(k);
                }
            }
        }
        return mols;
    }

    /**
     * Switches S-groups to GUI-expanded before splitting and leaves them in that state, then casts
     * each fragment to Molecule; the class object is resolved once and cached.
     */
    public final Molecule[] convertToFrags() {
        setGUIContracted(false);
        CGraph[] frags = findFrags(moleculeClass != null ?
                                   moleculeClass :
                                   (moleculeClass =
                                    classForName("beldetia.struc.Molecule")));
        if (frags == null) {
            return null;
        }
        Molecule[] mols = new Molecule[frags.length];
        for (int i = 0; i < frags.length; i++) {
            mols[i] = (Molecule)frags[i];
        }
        return mols;
    }

    /**
     * Same as convertToFrags but with SelectionMolecule fragments and without changing the GUI
     * state.
     */
    public final SelectionMolecule[] findFrags() {
        CGraph[] frags = findFrags(selectionMoleculeClass != null ?
                                   selectionMoleculeClass :
                                   (selectionMoleculeClass =
                                    classForName("beldetia.struc.SelectionMolecule")));
        if (frags == null) {
            return null;
        }
        SelectionMolecule[] mols = new SelectionMolecule[frags.length];
        for (int i = 0; i < frags.length; i++) {
            mols[i] = (SelectionMolecule)frags[i];
        }
        return mols;
    }

    /**
     * Copies the flags, then adds every atom and bond in index order as the same objects, not
     * copies.
     */
    protected void fillSelectionMolecule(SelectionMolecule selab) {
        selab.flags = flags;
        for (int i = 0; i < getAtomCount(); i++) {
            selab.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            selab.add(getBond(i));
        }
    }

    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); i++) {
            (getAtom(i)).clearExtraLabel();
        }
    }

    /**
     * An S-group atom reports its own coordinates. An ordinary atom inside a type 0 S-group whose
     * xstate is 3, 2 or 0 reports the coordinates of that S-group's superatom, found through a
     * recursive call; the first such S-group in list order wins, and otherwise the atom's own
     * coordinates are returned.
     */
    public double[] getVisibleCoords(MolAtom ma) {
        if (ma instanceof SgroupAtom) {
            return new double[] {ma.getX(), ma.getY(), ma.getZ()};
        }
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 0) { // superatom S-group
                int xstate = sg.getXState();
                if ((xstate == 3 ||
                     xstate == 2 ||
                     xstate == 0) && sg.hasAtom(ma)) {
                    return getVisibleCoords(((SuperatomSgroup)sg).getSuperAtom());
                }
            }
        }
        return new double[] {ma.getX(), ma.getY(), ma.getZ()};
    }

    /**
     * After the base transform, only S-groups owned by this molecule transform themselves; those
     * owned by another molecule are left to it.
     */
    public void transform(CTransform3D tv, boolean setCoord) {
        super.transform(tv, setCoord);
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sgroup = (Sgroup) sgroupVector.elementAt(i);
            if (sgroup.getParentMolecule() == this) {
                sgroup.transformByParent(tv, setCoord);
            }
        }
    }


    ///////////////////////////////
    // Serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        byte version = 0;
        out.writeByte(version);

        out.writeLong(getStartPosition());
        out.writeLong(getEndPosition());
        out.writeObject(getInputFormat());
        out.writeObject(getName());
        out.writeObject(getComment());
        propertyContainer.writeExternal(out);

        int n = getSgroupCount();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeObject(getSgroup(i));
        }
        out.writeByte(0);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        // Any version above 0 is rejected with an IOException before other fields are read.
        byte version = in.readByte(); // Only supported version yet
        if (version > 0) {
            throw new IOException("Cannot deserialize molecule with future" +
                                  " version (" + version + ")");
        }
        fileStartPosition = in.readLong();
        fileEndPosition = in.readLong();
        inputFormat = (String)in.readObject();
        moleculeName = (String)in.readObject();
        moleculeComment = (String)in.readObject();
        propertyContainer = new MPropertyContainer();
        propertyContainer.readExternal(in);

        int n = in.readInt();
        // The list is created only for a nonzero count, so a molecule without S-groups keeps a
        // null list after reading.
        if (n != 0) {
            sgroupVector = new Vector();
        }
        for (int i = 0; i < n; i++) {
            Sgroup sgroup = (Sgroup)in.readObject();
            sgroupVector.addElement(sgroup);

            // Important: if there exists a parent, only this molecule
            // regenerates the edges
            MoleculeGraph smg = sgroup.sgroupGraph;
            // An S-group graph that already has edges after reading is kept as read.
            if (sgroup.getParentMolecule() == this && smg.getEdgeCount() == 0) {
                smg.regenEdges();
            }
        }

        // The reserved byte is read and ignored, keeping the stream aligned with writeObject.
        in.readByte(); // Future reserved
    }


    static Class molAtomClass;
    static Class moleculeClass;
    static Class selectionMoleculeClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the same message, so the lazy
     * static class caches above can be filled inline in expressions without checked handling.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
