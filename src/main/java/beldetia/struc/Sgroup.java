package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * An advanced substructure set, that is generally used as representation of a compound class.
 */
public class Sgroup implements Serializable
{

/**
 * Sgroup writes its own stream format in writeObject/readObject, so this UID stays fixed even when
 * that format's version byte changes.
 */
private static final long serialVersionUID = -6209766549185582411L;

public static final int ST_SUPERATOM = 0;
public static final int ST_MULTIPLE = 1;
public static final int ST_SRU = 2;
public static final int ST_MONOMER = 3;
public static final int ST_MER = 4;
public static final int ST_COPOLYMER = 5;
public static final int ST_CROSSLINK = 6;
public static final int ST_MODIFICATION = 7;
public static final int ST_MIXTURE = 8;
public static final int ST_FORMULATION = 9;
public static final int ST_DATA = 10;
public static final int ST_ANY = 11;
public static final int ST_GENERIC = 12;

public static final int SST_ALTERNATING = 1;
public static final int SST_RANDOM = 2;
public static final int SST_BLOCK = 3;

public static final int SCN_EITHER_UNKNOWN = 0;
public static final int SCN_HEAD_TO_HEAD = 1;
public static final int SCN_HEAD_TO_TAIL = 2;

public static final int XSTATE_NONE = 0;
public static final int XSTATE_X = 1;
public static final int XSTATE_C = 2;
public static final int XSTATE_XC = 3;

public static final int SORT_PARENT_CHILD = 1;
public static final int SORT_CHILD_PARENT = 2;

transient private Molecule parentMolecule;
transient private Sgroup parentSgroup;
transient private Sgroup[] children;
transient protected int sgroupType;
transient private int sgroupSubType = 0;
transient private String sgroupSubscript = null;
transient protected SelectionMolecule sgroupGraph = new SelectionMolecule();
transient private int sgroupConnectivity = 0;
transient private int expandedState = XSTATE_NONE;

public Sgroup(Molecule parent, int type) {
    this(parent, type, XSTATE_X);
}

/**
 * xState is stored as given and not checked against the XSTATE_ constants; the two-argument
 * constructor passes XSTATE_X.
 */
public Sgroup(Molecule parent, int type, int xState) {
    parentMolecule = parent;
    sgroupType = type;
    expandedState = xState;
}

/* copy constructor */
protected Sgroup(Sgroup sg, Molecule par, Sgroup psg) {
    // The new S-group's atoms are looked up in par, so a parent S-group living in another molecule
    // would leave this S-group pointing at atoms from two graphs.
    if(psg != null && psg.getParentMolecule() != par) {
        throw new IllegalArgumentException("new parent molecule differs from the " +
            "new parent S-group's parent molecule");
    }
    // The structure is cloned first so every atom starts as a private copy. The loop below then
    // puts back shared atoms where the source atom belonged to the source's parent molecule or
    // parent S-group.
    sgroupGraph = sg.cloneStructure();
    sgroupType = sg.sgroupType;
    sgroupSubType = sg.sgroupSubType;
    sgroupConnectivity = sg.sgroupConnectivity;
    sgroupSubscript = sg.sgroupSubscript;
    parentMolecule = par;
    parentSgroup = psg;
    expandedState = sg.expandedState;

    for (int i = 0; i < sg.sgroupGraph.getAtomCount(); i++) {
        MolAtom sgatom = sg.sgroupGraph.getAtom(i);
        // An atom's index in the old parent molecule is reused in the new one, so par must hold
        // its atoms in the same order as sg's parent molecule.
        int idx = sg.parentMolecule != null ? sg.parentMolecule.indexOf(sgatom) : -1;
        MolAtom newatom = null;
        if(idx >= 0) {
            /* Vertex is in molecule of reference (not in S-group) */
            if(par != null) {
                newatom = par.getAtom(idx);
                sgroupGraph.setNode(i, newatom);
            } /*else newatom==null => clone*/
        } else if(sg.parentSgroup != null && (idx = sg.parentSgroup.indexOf(sgatom)) >= 0) { 
            /* Vertex is in parent S-group */
            newatom = parentSgroup.getAtom(idx);
            sgroupGraph.setNode(i, newatom);
        } else {
            /* Vertex is in S-group */
            newatom = this.getAtom(i);
            // A cloned atom can still hold edges of the source graph. Those found in the source
            // S-group graph are replaced by the clone's edge at the same index.
            for (int j = 0; j < newatom.getEdgeCount(); j++) {
                CEdge edge = newatom.getEdge(j);
                if((idx = sg.sgroupGraph.indexOf(edge)) >= 0) {
                    /* Edge is in S-group */
                    newatom.edges[j] = sgroupGraph.getEdge(idx);
                }
            }
        }

        int attach = newatom != null ? newatom.getAttach() : 0;
        // Attachment ownership moves to the copy only when the source atom was attached to sg
        // itself. Attachments held by other S-groups are left alone.
        if(attach != 0 && sgatom.getAttachParentSgroup() == sg) {
            newatom.setAttach(attach, this);
        }
    }

    // Edges that belong to the old parent molecule are swapped for the edge at the same index in
    // par. Without par they stay cloned.
    if(par != null) {
        /* Set edges referring old Molecule graph */
        for (int i = 0; i < sg.sgroupGraph.getEdgeCount(); i++) {
            CEdge edge = sg.sgroupGraph.getEdge(i);
            int idx = sg.parentMolecule != null ? sg.parentMolecule.indexOf(edge) : -1;
            if(idx >= 0) {
                /* Edge is in molecule of reference (not in S-group) */
                sgroupGraph.edges[i] = par.getEdge(idx);
            }
        }
    }

    // Children are cloned with this object as their parent, so the new tree is wired up without
    // calling addChildSgroup.
    if(sg.children == null) {
        children = null;
    } else {
        /* Clone children */
        children = new Sgroup[sg.children.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = sg.children[i].cloneSgroup(par, this);
        }
    }

}

/**
 * The graph is used as given, not copied. Every atom with a nonzero attach value is re-bound to
 * this S-group.
 */
public void setSgroupGraph(SelectionMolecule graph) {
    sgroupGraph = graph;
    for (int i = 0; i < graph.getAtomCount(); i++) {
        MolAtom atom = graph.getAtom(i);
        int attach = atom.getAttach();
        if(attach != 0) {
            atom.setAttach(attach, this);
        }
    }
}

/**
 * Returns the sgroup graph of this sgroup. This method returns a 
 * new molecule wich contains this Sgroup only. It can be used to
 * change the structural representation of this Sgroup. In this case 
 * (when the returned molecule is created by a client) the molecule
 * can be set as the representation using {@link #setSgroupGraph}.
 */
public SelectionMolecule getSgroupGraph() {
    SelectionMolecule m = new SelectionMolecule();
    m.fuse(sgroupGraph);
    return m;    
}

protected final void setParentMolecule(Molecule mol) {
    parentMolecule = mol;
}

public final Molecule getParentMolecule() {
    return parentMolecule;
}

public final int getChildSgroupCount() {
    return children != null ? children.length : 0;
}

public final Sgroup getChildSgroup(int i) {
    return children[i];
}

/**
 * An S-group has at most one parent. Adding it twice, or adding it under a second parent, throws,
 * and the children array grows by one element per call.
 */
public final void addChildSgroup(Sgroup sg) {
    if(sg.parentSgroup == null) {
	Sgroup[] tmp;
	if(children == null) {
	    (tmp = new Sgroup[1])[0] = sg;
	} else {
	    System.arraycopy(children, 0, tmp = new Sgroup[children.length+1],
			     0, tmp.length-1);
	    tmp[tmp.length-1] = sg;
	}
	children = tmp;
	sg.parentSgroup = this;
    } else if(sg.parentSgroup == this) {
        throw new IllegalArgumentException("Sgroup already added");
    } else {
        throw new IllegalArgumentException("Sgroup cannot be added " +
	    "to more than one parent");
    }
}

/**
 * Only a direct child can be removed, and its parentSgroup is cleared. When the last child goes,
 * children becomes null again rather than an empty array.
 */
final void removeChildSgroup(Sgroup sg) {
    if(sg.parentSgroup == this) {
	int idx = -1;
	if(children != null) {
	    for (int i = 0; i < children.length; i++) {
		if(children[i] == sg) {
		    idx = i;
		    break;
		}
	    }
	}
	if(idx < 0) {
	    throw new IllegalArgumentException("Sgroup cannot be found in " +
            "children list of its parent");
	}
	Sgroup[] tmp;
	if(children.length == 1) {
	    children = null;
	} else {
	    // Copy before idx and after idx. For example, removing index 1 of 4 keeps elements 0, 2
	    // and 3.
	    System.arraycopy(children, 0, tmp = new Sgroup[children.length-1],
			     0, idx);
	    System.arraycopy(children, idx+1, tmp, idx, tmp.length-idx);
	    children = tmp;
	}
	sg.parentSgroup = null;
    } else if(sg.parentSgroup == null) {
        throw new IllegalArgumentException("Sgroup already added");
    } else {
        throw new IllegalArgumentException("Sgroup cannot be removed " +
	    "from children list of non-parent group");
    }
}

/**
 * Returns the smallest Sgroup that contains the specified atom as one
 * of its members.
 */
public final Sgroup findSmallestSgroupContaining(MolAtom a) {
    // Descends only into children while the atom is in this group, so the deepest S-group on a
    // containing chain is returned. With nested children the first matching child wins.
    if(indexOf(a) < 0) {
	return null;
    }
    for (int i = 0; i < getChildSgroupCount(); i++) {
	Sgroup sg = getChildSgroup(i).findSmallestSgroupContaining(a);
	if(sg != null) {
	    return sg;
	}
    }
    return this;
}

/**
 * Returns the smallest Sgroup that contains the specified atom as an 
 * attached atom.
 */
public final Sgroup findSmallestSgroupOf(MolAtom a) {
    if(!hasAtom(a)) {
        return null;
    }
    for (int i = 0; i < getChildSgroupCount(); i++) {
        Sgroup sg = getChildSgroup(i).findSmallestSgroupOf(a);
        if(sg != null) {
            return sg;
        }
    }
    return this;
}

public final Sgroup getParentSgroup() {
    return parentSgroup;
}

public final int getXState() {
    return expandedState;
}

/**
 * Each transition is made of expand/contract calls with flags 4 or 6. Bit 2 (value 2) set gives
 * XSTATE_XC and clear gives XSTATE_X, and bit 1 is never set here. XSTATE_NONE as a source or
 * target changes nothing.
 */
public final void setXState(int xState) throws IllegalArgumentException {
    int oldXState = getXState();
    if(oldXState == xState) {
	return;
    } else if(oldXState == XSTATE_C) {
	if(xState == XSTATE_X) {
	    expand(4);
	} else if(xState == XSTATE_XC) {
	    expand(6);
	}
    } else if(oldXState == XSTATE_X) {
	if(xState == XSTATE_C) {
	    contract(4);
	} else if(xState == XSTATE_XC) {
	    contract(4);
	    expand(6);
	}
    } else if(oldXState == XSTATE_XC) {
	if(xState == XSTATE_C) {
	    contract(6);
	} else if(xState == XSTATE_X) {
	    contract(4);
	    expand(4);
	}
    }
}

protected void setXState0(int xState) {
    expandedState = xState;
}

/**
 * Set GUI contracted state of this Sgroup and its children recursively:
 * true contracts the groups in XSTATE_XC, false expands the contracted ones to XSTATE_XC.
 */
public final void setGUIStateRecursively(boolean contracted) 
    throws IllegalArgumentException {
    // When contracting, children are handled before their parent. When expanding, the parent is
    // handled before its children.
    if(contracted) {
	for (int i = 0; i < getChildSgroupCount(); i++) {
	    getChildSgroup(i).setGUIStateRecursively(contracted);
	}
	if(getXState() == XSTATE_XC) {
	    setXState(XSTATE_C);
	}
    } else {                      
	if(getXState() == XSTATE_C) {
	    setXState(XSTATE_XC);
	}
        for (int i = 0; i < getChildSgroupCount(); i++) {
            getChildSgroup(i).setGUIStateRecursively(contracted);
        }        
    }
}

/**
 * Sets the expanded state; flag bit 2 selects the expanded-contracted
 * state instead of the plain expanded state.
 */
protected boolean expand(int flags) throws IllegalArgumentException 
{
    // Flag bit 1 turns a group that is not in XSTATE_X into XSTATE_NONE. Otherwise bit 2 chooses
    // XSTATE_XC over XSTATE_X.
    if(expandedState != XSTATE_X && (flags&1) != 0) {
        expandedState = XSTATE_NONE;
    } else {
    	expandedState = (flags&2) != 0 ? XSTATE_XC : XSTATE_X;
    }
    return true;
}

protected boolean contract(int flags) throws IllegalArgumentException {
    expandedState = XSTATE_C;
    return true;
}

public String getSuperscript() {
    if(sgroupConnectivity == SCN_HEAD_TO_HEAD) {
        return "hh";
    } else if(sgroupConnectivity == SCN_HEAD_TO_TAIL) {
        return "ht";
    } else if(sgroupConnectivity == SCN_EITHER_UNKNOWN) {
        return "";
    } else {
        return "";
    }
}

/**
 * An explicit subscript always wins. Otherwise data groups get an empty subscript, random subtypes
 * get "ran", and everything else gets "n".
 */
public String getSubscript()
{                
    if(sgroupSubscript != null) {
        return sgroupSubscript;
    } else if(sgroupType == ST_DATA) {
        return "";
    } else if(sgroupSubType == SST_RANDOM) {
        return "ran";
    } else {
        return "n";
    }
}

public void setSubscript(String subscript)
{
    sgroupSubscript = subscript; 
}

public int getType() {
    return sgroupType; 
}

public int getSubType() {
    return sgroupSubType; 
}

public void setSubType(int subType) {
    this.sgroupSubType = subType; 
}

public int getConnectivity()
{ 
    return sgroupConnectivity;
}

public void setConnectivity(int connectivity)
{ 
    sgroupConnectivity = connectivity; 
}

public boolean hasBrackets() {
    return true;
}

/**
 * Creates a deep copy of the structure of this Sgroup holding the new
 * clone. The new structure is not contained by any molecule, and is not
 * marked as being in the group (i.e. none of its atoms is an Sgtype
 * attached atom of this group).
 */
public final SelectionMolecule cloneStructure() {
    // Edges are regenerated before cloning so the clone's edge list matches the current atoms.
    sgroupGraph.regenEdges();
    return (SelectionMolecule)sgroupGraph.clone();
}

/**
 * Creates a new molecule containing the subgraph of this sgroup
 * forming the representation of the group. Returned new molecule
 * contains also a copy of this group.
 */
public Molecule createMolecule() {
    Molecule mol = new Molecule();
    // The clone has no parent molecule, so its atoms stay private copies. Every atom of the new
    // molecule is then marked as belonging to that clone.
    Sgroup clone = cloneSgroup(null, null);
    mol.fuse(clone.sgroupGraph);
    for (int i = 0; i < mol.getAtomCount(); i++) {
        mol.setSgroupParent(mol.getAtom(i), clone, true);
    }
    return mol;
}


public final MolAtom[] getAtomArray() {
    return sgroupGraph.getAtomArray();
}

public final MolAtom getAtom(int idx) {
    return (MolAtom)sgroupGraph.getNode(idx); 
}

/**
 * Returns the total sum of the atoms of an Sgroup including its
 * subgroups.
 */
public final int countAllAtoms() {
    int sum = 0;
    // Each atom adds its own countAllAtoms value, so an atom that stands for a contracted group
    // contributes more than one.
    for (int i = sgroupGraph.getNodeCount()-1; i >= 0; i--) {
	sum += sgroupGraph.getAtom(i).countAllAtoms();
    }
    return sum;
}

public final boolean isEmpty() {
    return sgroupGraph.getAtomCount() == 0;
}

public Sgroup cloneSgroup(Molecule mol, Sgroup parent) {
    return new Sgroup(this, mol, parent);
}

public final int getAtomCount() {
    return sgroupGraph.getAtomCount();
}

/**
 * Returns the index of the given atom within the Sgroup's
 * atom list, or -1 if this Sgroup does not contain the atom.
 */
public int indexOf(MolAtom a) {
    return sgroupGraph.indexOf(a);
}

/**
 * Returns true if this Sgroup contains the specified atom.
 */
public boolean hasAtom(MolAtom a) {
    return indexOf(a) >=0;
}

/**
 * An empty group never counts as contained, even though it trivially would be.
 */
public boolean containsAllAtomsOf(Sgroup group){
    int atomCount = group.getAtomCount();
    if (atomCount == 0) {
        return false;
    }

    for (int i=0; i<atomCount; i++) {
        if (indexOf(group.getAtom(i)) < 0) {
            return false;
        }
    }

    return true;
}

/**
 * Adds the specified atom to this Sgroup.
 */
public void add(MolAtom a) {
    sgroupGraph.add(a);
}

/**
 * Sets a new atom to the specified position.
 *
 */
public void setAtom(int atomIdx, MolAtom newAtom) {
    sgroupGraph.setNode(atomIdx, newAtom);
}

/**
 * Removes the edges in the sgroup's structure. This
 * method should be used only if this Sgroup is not visible,
 * i.e. not in the group of a Molecule.
 */
public void removeEdges() {
    sgroupGraph.removeAllEdges();
} 

/**
 * Removes the atom and its edges from the sgroup graph.
 */
public void removeAtom(MolAtom atom) {
    // Edges are removed before the node so the graph keeps no edge that points at a removed atom.
    for (int i = 0; i < atom.getEdgeCount(); i++) {
        sgroupGraph.removeEdge(atom.getEdge(i));
    }    
    sgroupGraph.removeNode(atom);
}

/**
 * Removes the specified bond from the sgroup's structure
 * graph.
 */
protected void removeBond(MolBond bond) {
    sgroupGraph.removeEdge(bond);
}

public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
    int i = sgroupGraph.indexOf(oldAtom);
    if(i >= 0) {
        sgroupGraph.setNode(i, newAtom);
    }
    // The replacement is passed up the whole ancestor chain, because parents also hold the child's
    // atoms.
    if(parentSgroup != null) {
        parentSgroup.replaceAtom(oldAtom, newAtom);
    }
}

/**
 * Returns an array of the bonds crossing this Sgroup.
 */
public MolBond[] findCrossingBonds() {
    Vector leaving = new Vector();
    for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
        MolAtom n = sgroupGraph.getAtom(i);
        for (int j = 0; j < n.getEdgeCount(); j++) {
            MolBond b = n.getBond(j);
            MolAtom other = b.getOtherAtom(n);
            if(!sgroupGraph.contains(other)) {
                leaving.addElement(b);
            }
        }
    }
    MolBond[] lB = new MolBond[leaving.size()];
    leaving.copyInto(lB);
    return lB;
}

/**
 * Looks for the atoms that the specified crossing bonds are
 * attached to in this Sgroup.
 *
 * If the given array contains bond which does not cross
 * this group, than IllegalArgumentException is thrown.
 */
public MolAtom[] getCrossingAtoms(MolBond[] bonds) 
        throws IllegalArgumentException {
    MolAtom[] res = new MolAtom[bonds.length];
    for (int i = 0; i < res.length; i++) {
        MolBond b = bonds[i];
        MolAtom n1 = b.getAtom1();
        MolAtom n2 = b.getAtom2();
        if(sgroupGraph.contains(n1)) {
            if(sgroupGraph.contains(n2)) {
                throw new IllegalArgumentException("bond["+i+"]="+b+" is not "+
                "a crossing bond, the group contains both "+n1+" and "+n2);
            }
            res[i] = n1;
        } else if(sgroupGraph.contains(n2)) {
            res[i] = n2;
        } else {
            throw new IllegalArgumentException("bond["+i+"]="+b+" is not "+
            "a crossing bond, the group contains neither "+n1+" nor "+n2);
        }
    }
    return res;
}

/**
 * Removes an atom from the specified Sgroup and makes it not
 * being contained by any Sgroup.
 */
protected static void removeGroupedAtom(MoleculeGraph mg, MolAtom a, MolBond[] crossingBonds) {
    // The atom keeps only the edges not in crossingBonds. Null means every edge is dropped.
    mg.removeNode(a, 0);
    if(crossingBonds == null) {
        a.removeAllEdges();
    } else {
        for (int i = 0; i < crossingBonds.length; i++) {
            a.removeEdge(crossingBonds[i]);
        }
    }
}

/**
 * Returns true if the atoms of the children S-groups are visible, 
 * i.e. the atoms of all the children S-groups are in the parent molecule. 
 */
public boolean areChildSgroupsVisible() {
    Sgroup parent = getParentSgroup();
    if(parent == null) {
        return true;
    } else if(parent != null) {
        return parent.areChildSgroupsVisible();
    } else {
        return false;
    }
}

public final boolean isVisible() {
    Sgroup parent = getParentSgroup();
    if(parent == null) {
        return true;
    } else if(parent != null) {
        return parent.areChildSgroupsVisible();
    } else {
        return false;
    }
}

public boolean isBracketVisible() {
    return sgroupType != ST_DATA;
}

protected void transformByParent(CTransform3D tr, boolean keep3d) { 
    
}

/**
 * Sorts the array of Sgroups in the specified order.
 */
public static void sort(Sgroup[] groups, int order) {
    // For each position i, the loop follows parent links (or child links, depending on order)
    // among the later elements until none is left, then swaps that element into i. With child C,
    // parent P and SORT_PARENT_CHILD, {C, P} becomes {P, C}.
    for (int i = 0; i < groups.length; i++) {
	int idx = i;
	Sgroup greater = groups[i];
	boolean changed = true;
	while(changed) {
	    changed = false;
	    for (int j = i+1; j < groups.length; j++) {
		Sgroup sg = groups[j];
		if((order == SORT_PARENT_CHILD &&
		    greater.getParentSgroup() == sg) ||
		   (order == SORT_CHILD_PARENT &&
		    sg.getParentSgroup() == greater)) {
		    changed = true;
		    idx = j;
		    greater = sg;
		}
	    }
	}
	groups[idx] = groups[i];
	groups[i] = greater;
    }
}

public String toString() {
    String str = super.toString();
    // Drops the package prefix, so for example "beldetia.struc.Sgroup@1a2b" becomes "Sgroup@1a2b".
    int i = str.lastIndexOf('.');
    return i>=0 ? str.substring(i+1) : str;
}

private static boolean hasNullEdge(MoleculeGraph mg) {
    for (int i = 0; i < mg.getNodeCount(); i++) {
        CNode node = mg.getNode(i);
        for (int j = 0; j < node.getEdgeCount(); j++) {
            if(node.getEdge(j) == null) {
                return true;
            }
        }
    }
    return false;
}

/**
 * Stream layout: version byte, parent molecule, flags byte (bit 1 means a parent S-group follows,
 * bit 2 means a child count and children follow), type and subtype as bytes, subscript,
 * connectivity as a short, node count and nodes, then the x/c state as an int.
 */
private void writeObject(ObjectOutputStream out) throws IOException {
    final int version = 2;
    out.writeByte(version);
    out.writeObject(parentMolecule);
    byte flags = 0;
    if(parentSgroup != null) flags |= 1;
    if(children != null) flags |= 2;
    out.writeByte(flags);
    if((flags&1) != 0) {
        out.writeObject(parentSgroup);
    }
    if((flags&2) != 0) {
        out.writeInt(children.length);
        for (int i = 0; i < children.length; i++) {
            out.writeObject(children[i]);
        }
    }
    // Type and subtype are written as bytes, so they must stay within -128..127.
    out.writeByte(getType());
    out.writeByte(getSubType());
    out.writeObject(sgroupSubscript);
    out.writeShort(getConnectivity());
    int nodeCount = sgroupGraph.getNodeCount();
    out.writeInt(nodeCount);
    for (int i = 0; i < nodeCount; i++) {
        out.writeObject(sgroupGraph.getNode(i));
    }
    /* version 2 writes out the x/c state */
    out.writeInt(expandedState);    
}

private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    final int maxVersion = 2;
    byte version = in.readByte();
    if(version > maxVersion) {
        throw new IOException("Cannot deserialize Sgroup with future " +
            "version ("+version+")");
    }
    parentMolecule = (Molecule)in.readObject();
    // Version 0 streams have no flags byte, parent S-group or children, but they carry one extra
    // object after the connectivity, which is read and discarded.
    if(version != 0) {
        byte flags = in.readByte();
        if((flags&1) != 0) {
            parentSgroup = (Sgroup)in.readObject();
        }
        if((flags&2) != 0) {
            int cnt = in.readInt();
            children = new Sgroup[cnt];
            for (int i = 0; i < children.length; i++) {
                children[i] = (Sgroup)in.readObject();
            }
        }    
    }
    sgroupType = in.readByte();
    sgroupSubType = in.readByte();
    sgroupSubscript = (String)in.readObject();
    sgroupConnectivity = in.readShort();
    if(version == 0) {
        in.readObject();
    }
    int nodeCount = in.readInt();
    // Nodes are added one by one into a fresh graph. Edges are regenerated only when no node holds
    // a null edge slot.
    sgroupGraph = new SelectionMolecule();
    for (int i = 0; i < nodeCount; i++) {
        CNode node = (CNode)in.readObject();
        sgroupGraph.add(node);
    }                
    if(!hasNullEdge(sgroupGraph)) {
        sgroupGraph.regenEdges();
    }
    // Streams older than version 2 carry no x/c state, and the field keeps the default 0, which is
    // XSTATE_NONE.
    if(version > 1) {
        expandedState = in.readInt();        
    }
}

}
