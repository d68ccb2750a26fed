package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class for representing R-group logic,
 * i.e. a molecule containing R-groups.
 */
public class RgMolecule extends Molecule {
  private static final long serialVersionUID = -939153732283455787L;

  /** mask for getting 6-bit r-group id in binary format. */
  public static final int RG_ID_MASK    = 63;

  /** offset for getting 6-bit second r-group id in binary format. */
  public static final int RG_ID2_OFF    = 6;
  
  /** mask for getting 6-bit second r-group id in binary format. */
  public static final int RG_ID2_MASK    = (RG_ID_MASK << RG_ID2_OFF);
  
  /** a bitmask for the "rest H" flag of the r-logic (bit 12 in binary format). */
  public static final int RG_RESTH	    = 4096;
  
  //flags for rgFlags 

  /** a bitmask set when the root reaction is complete. bit 0. */
  private static final int REACTION_COMPLETE = 1;

  /** a bitmask for whether the setRoot method has been called on this molecule. bit 1. */
  private static final int SETROOT_CALLED    = 2;

  /** the non-r-group part of the molecule. */
  private transient Molecule root;

  /** the ith element is the Vector of Molecule objects with the identical r-logic. */
  private transient Vector rgroups = null;

  /** the ith element is an Integer holding the binary r-logic of the r-group at the same index
   * in the <code>rgroups</code> variable: bits 0..5 contain the r-group id, bits 6..11 the
   * second r-group id, bit 12 the "rest H" flag.
   */
  private transient Vector rlogic = null;

  /** the ith element is a String object encoding the occurrence range of the r-group at the same index
   * in the <code>rgroups</code> variable, e.g. "0", ">2", "<3", "0,1", "0-1", "1-2,4".
   */
  private transient Vector rranges = null;

  /** flags of this molecule, see REACTION_COMPLETE and SETROOT_CALLED. */
  private transient int rgFlags = 0;

  /** cached class objects passed to findFrags(). */
  static Class moleculeClass;
  static Class selectionMoleculeClass;

  /**
   * creates a molecule with no atom and no R-group.
   */
  public RgMolecule() {
    root = new Molecule(this);
    root.setLocation(getLocation());
  }

  /** sets a pointer to a structure representing the non-r-group component of the molecule.
   */
  public void setRoot(Molecule rootArg) {
    // The new root is linked to this molecule and its location before its sgroups are moved over
    // from the old root.
    rootArg.superGraph = superGraph;
    rootArg.parentGraph = this;
    rootArg.setLocation(getLocation());
    resetCtab();
    removeSgroupsOf(root);
    addSgroupsOf(rootArg);
    root = rootArg;
    rgFlags |= SETROOT_CALLED;
  }

  public Molecule getRoot() {
    // The input format is pushed to the root on every call, because the root can be replaced after
    // setInputFormat() was called.
    root.setInputFormat(getInputFormat());
    return root;
  }

  /** returns the number of r-groups */
  public int getRgroupCount() {
    // Reads the field once into a local, so the null check and the size() call see the same
    // vector.
    Vector rgroups = this.rgroups;
    return rgroups != null ? rgroups.size() : 0;
  }

  /** returns the r-group id at the given index. if index is negative, it returns -1
   * otherwise the r-group index identifies an array element as seen in #getRgroupMember() etc. */
  public int getRgroupId(int index) {
    // A negative index gives -1, which lets rgroupIdOf() pass through the -1 returned by
    // rgroupIndexOf() for an unknown atom.
    if (index >= 0)
      return ((Integer)rlogic.elementAt(index)).intValue() & RG_ID_MASK;
    return -1;
  }

  /** returns the index of the r-group with the given id,
   * or -1 if the r-group having the given id does not exist. */
  public int findRgroupIndex(int id) {
    // With no r-groups the vectors are null, so the lookup must be guarded; only the low 6 id bits
    // are compared.
    if (rgroups!=null) {
      Vector rlogic = this.rlogic;
      for (int i=0; i<rlogic.size(); i++) {
        if ((((Integer)rlogic.elementAt(i)).intValue() & RG_ID_MASK)==id) {
          return i;
        }
      }
    }
    return -1;
  }

  /** returns the number of molecules attached to the r-group at the given index. */
  public int getRgroupMemberCount(int index) {
    return ((Vector)rgroups.elementAt(index)).size();
  }

  /**
   * returns the Molecule at the given index that is attached to the r-group at the given index.
   */
  public Molecule getRgroupMember(int rgroupIndex, int memberIndex) {
    return (Molecule)((Vector)rgroups.elementAt(rgroupIndex)).elementAt(memberIndex);
  }

  /**
   * adds a molecule as a member of the r-group whose id is in the given r-logic;
   * the r-group is created (in id order) if it does not exist yet.
   * @return the r-group index to which the molecule was added.
   */
  public int addRgroup(int rlogicBits, Molecule mol) {
    Vector vector = null;
    mol.superGraph = superGraph;
    mol.parentGraph = this;
    mol.setLocation(getLocation());
    // The three parallel vectors are always created together and must always have the same length.
    if (rgroups == null) {
      rgroups = new Vector();
      rlogic = new Vector();
      rranges = new Vector();
    }
    int rgroupId = rlogicBits & RG_ID_MASK;

    // The three vectors are kept sorted by r-group id. The new id is inserted before the first
    // larger id, or appended when none is larger, so that index-based lookups stay aligned across
    // rgroups, rlogic and rranges.
    int insloc = 0;
search_ri:
    for (; insloc<getRgroupCount(); insloc++) {
      int rgid = getRgroupId(insloc);
      // An existing r-group with the same id is reused, and its stored r-logic is left unchanged
      // even if rlogicBits differs.
      if (rgid == rgroupId) {
        vector = (Vector)rgroups.elementAt(insloc);
        break search_ri;
      }
      else if (rgid > rgroupId) {
        vector = new Vector();
        rgroups.insertElementAt(vector, insloc);
        rlogic.insertElementAt(new Integer(rlogicBits), insloc);
        // A newly created r-group gets the occurrence range ">0".
        rranges.insertElementAt(new String(">0"/*default value*/), insloc);
        break search_ri;
      }
    }
    // No r-group with a larger or equal id was found, so the new group goes at the end; insloc
    // then equals the old count and is the correct index to return.
    if (vector == null) {
      vector = new Vector();
      rgroups.addElement(vector);
      rlogic.addElement(new Integer(rlogicBits));
      rranges.addElement(new String(">0"));
    }
    vector.addElement(mol);
    addSgroupsOf(mol);
    return insloc;
  }

  /**
   * trivial algorithm performing replacement by 1) removing the atoms specified in the
   * argument from this molecule, 2) breaking the selected atom group into fragments,
   * 3) adding each fragment into this RgMolecule as a new r-group member with the binary r-logic
   * value specified in the 2nd argument.
   * @param argLogic the binary r-logic of the new r-group
   */
  public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int argLogic) {
    // The selection is copied before its atoms are removed, so that the copy keeps the atoms and
    // bonds that removeNode() detaches from this molecule.
    Molecule selc = new Molecule();
    selc.fuse((CGraph)sel.clone());
    for (int i=sel.getAtomCount()-1; i>=0; i--) {
      removeNode(sel.getAtom(i));
    }
    // let the graphics objects of the document refer to the copied atoms
    MDocument doc = getDocument();
    if (doc!=null) {
      for (int i=sel.getAtomCount()-1; i>=0; i--) {
        doc.replaceAtomInGraphicsObjects(sel.getAtom(i), selc.getAtom(i));
      }
    }
    
    // Afterwards the selection is refilled with the new fragments, so the caller's selection
    // follows the moved atoms.
    sel.removeAll();
    // The class object is loaded once and then cached in a static field.
    CGraph[] frags = selc.findFrags(moleculeClass == null ? (moleculeClass = loadClass("beldetia.struc.Molecule")) : moleculeClass);
    for (int i=0; i<frags.length; i++) {
      addRgroup(argLogic, (Molecule)frags[i]);
      sel.fuse(frags[i]);
    }
  }

  /**
   * returns the binary r-logic value.
   */
  public int getRlogic(int index) {
    return ((Integer)rlogic.elementAt(index)).intValue();
  }

  /** sets the binary r-logic value. */
  public void setRlogic(int index, int val) {
    rlogic.setElementAt(new Integer(val), index);
  }

  /**
   * returns the String representation of the occurrence range of the r-group element at the given index.
   * e.g. "0", ">0", "<1", "0-1", "1-2,4" etc.
   */
  public String getRlogicRange(int index) {
    return (String)rranges.elementAt(index);
  }

  /** sets an occurrence range element for an r-group after checking it with checkRlogicRange().
   * @param strRange a comma separated list of ranges; each character must be one of
   * the characters <code>&lt; &gt; - 0 1 2 3 4 5 6 7 8 9 ,</code>
   * @throws IllegalArgumentException if the range is invalid.
   */
  public void setRlogicRange(int index, String strRange) throws IllegalArgumentException {
    // The stored value is the cleaned range: empty comma-separated items are dropped, so "1,,2" is
    // stored as "1,2".
    String processedRange = checkRlogicRange(index, strRange);
    //at this point, checkRlogicRange should have already thrown an exception if something was not correct.
    rranges.setElementAt(processedRange, index);
  }

  /** checks the syntax of an occurrence range and returns it without empty comma separated items.
   * @throws IllegalArgumentException if the range is invalid.
   */
  public String checkRlogicRange(int index, String strRange) throws IllegalArgumentException {
    boolean first = true;
    StringBuffer rangeSb = new StringBuffer();
    // StringTokenizer skips empty tokens by itself; the length check below is a second guard. For
    // input that holds only commas, the result is an empty string.
    StringTokenizer st = new StringTokenizer(strRange, ",");
    while (st.hasMoreTokens()) {
      String ntext = st.nextToken();
      if (ntext.length()==0)
        continue;
      if (!first)
        rangeSb.append(',');
      else
        first = false;
      for (int j=0; j<ntext.length(); j++) {
        char ch = ntext.charAt(j);
        if ("<>-0123456789".indexOf(ch)<0) {
          throw new IllegalArgumentException("Bad occurence range \""+strRange+"\","
                    +" character \""+String.valueOf(ch)+"\" is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,");
        }
      }
      // A leading or trailing dash is rejected; other dash placements such as "1--2" are not
      // checked here.
      if (ntext.startsWith("-") || ntext.endsWith("-")) {
        throw new IllegalArgumentException("Bad occurence range \""+strRange+"\","
                  +" \"-\" can only appear between"
                  +" two positive integers");
      }
      else if (ntext.startsWith(">") || ntext.startsWith("<")) {
        int ov = -1;
        try {
          ov = Integer.parseInt(ntext.substring(1));
        } catch (NumberFormatException nfe) {
          ov = -1;
        }
        if (ov<0) {
          throw new IllegalArgumentException("Bad occurence range \""+strRange+"\","
                    +" positive integer expected"
                    +" after "+ntext.substring(0, 1));
        }
      }
      
      rangeSb.append(ntext);
    }
    
    return rangeSb.toString();
  }

  public void clearForImport(String inputFormat) {
    super.clearForImport(inputFormat);
    // After setRoot() the root may be a caller-supplied object, so a fresh root owned by this
    // molecule replaces it instead of clearing the caller's object.
    if ((rgFlags & SETROOT_CALLED) != 0) {
      root = new Molecule(this);
    }
    root.clearForImport(inputFormat);
    root.removeAll();
    // Empty or missing r-group vectors are normalised to null, while non-empty ones are emptied in
    // place, keeping the three vectors in step.
    if (rgroups == null || rgroups.size() == 0) { 
      rgroups = null;
      rlogic = null;
      rranges = null;
    }
    else {
      rgroups.removeAllElements();
      rlogic.removeAllElements();
      rranges.removeAllElements();
    }
    // Both REACTION_COMPLETE and SETROOT_CALLED are cleared.
    rgFlags = 0;
  }

  /** sets the name of the root.
   * @param name the new name of the root
   */
  public void setName(String name) {
    root.setName(name);
  }

  /** returns the name of the root. */
  public String getName() {
    return root.getName();
  }

  public MPropertyContainer properties() {
    return root.properties();
  }

  public void setInputFormat(String format) {
    super.setInputFormat(format);
    root.setInputFormat(format);
  }

  public void clearProperties() {
    root.clearProperties();
  }

  public int getPropertyCount() {
    return root.getPropertyCount();
  }

  public Enumeration getPropertyKeys() {
    return root.getPropertyKeys();
  }

  public String getPropertyKey(int i) {
    return root.getPropertyKey(i);
  }

  public String getProperty(String key) {
    return root.getProperty(key);
  }

  public Object getPropertyObject(String key) {
    return root.getPropertyObject(key);
  }

  public void setProperty(String key, String val) {
    root.setProperty(key, val);
  }

  public void setPropertyObject(String key, Object val) {
    root.setPropertyObject(key, val);
  }

  public MolAtom reuseAtom(int index, int ligandCount) {
    return root.reuseAtom(index, ligandCount);
  }

  public void endReuse(int ligandCount) {
    root.endReuse(ligandCount);
  }

  public int[][] getCtab() {
    return root.getCtab();
  }

  public int[][] getBtab() {
    return root.getBtab();
  }

  public int getGrinv(int[] gri) {
    return root.getGrinv(gri);
  }

  protected int[] getGrinv() {
    return root.getGrinv();
  }

  public int getGrinv(int[] gri, int len) {
    return root.getGrinv(gri, len);
  }

  /** returns the id of the r-group to which the given atom belongs.
   * or -1 if the r-group (to which that atom belongs) does not exist or
   * it is not an atom at all of this RgMolecule.
   */
  public int rgroupIdOf(CNode atom) {
    return getRgroupId(rgroupIndexOf(atom));
  }

  public int rgroupIndexOf(CNode atom) {
    Vector rgroups = this.rgroups;
    if (rgroups!=null) {
      for (int i=rgroups.size()-1; i>=0; i--) {
        Vector rgroup = (Vector)rgroups.elementAt(i);
        for (int j=rgroup.size()-1; j>=0; j--) {
          if (((CGraph)rgroup.elementAt(j)).contains(atom)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /** overridden simply for setting the dim of r-groups.*/
  public void setDim(int dim) {
    // The low two bits of flags hold the dimension, and the other bits are kept; the value is then
    // propagated to the root and to every member.
    flags = (flags & ~3) | (dim & 3);
    root.setDim(dim);
    for (int i=0; i<getRgroupCount(); i++) {
      for (int j=0; j<getRgroupMemberCount(i); j++) {
        getRgroupMember(i, j).setDim(dim);
      }
    }
  }

  /** overridden simply for setting the absolute stereo flag of r-groups.
   */
  public void setAbsStereo(boolean abs) {
    super.setAbsStereo(abs);
    root.setAbsStereo(abs);
    for (int i=0; i<getRgroupCount(); i++) {
      for (int j=0; j<getRgroupMemberCount(i); j++) {
        getRgroupMember(i, j).setAbsStereo(abs);
      }
    }
  }

  /** returns the node count of the root */
  public int getNodeCount() {
    return root.getNodeCount();
  }

  public CNode getNode(int indexArg) {
    return root.getNode(indexArg);
  }

  public void setNode(int indexArg, CNode n) {
    root.setNode(indexArg, n);
  }

  public void add(CNode n) {
    root.add(n);
  }

  protected void insertNullNodes(int indexArg, int count) {
    root.insertNullNodes(indexArg, count);
  }

  protected void insertNullEdges(int indexArg, int count) {
    root.insertNullEdges(indexArg, count);
  }

  public int getEdgeCount() {
    return root.getEdgeCount();
  }

  public CEdge getEdge(int index) {
    return root.getEdge(index);
  }

  public void setEdge(int index, CEdge e) {
    root.setEdge(index, e);
  }

  public void add(CEdge e) {
    root.add(e);
  }

  public int indexOf(CNode n) {
    return root.indexOf(n);
  }

  public int indexOf(CEdge e) {
    return root.indexOf(e);
  }

  public boolean contains(Object member) {
    if (root.contains(member))
      return true;
    for (int i=0; i<getRgroupCount(); i++) {
      for (int j=0; j<getRgroupMemberCount(i); j++) {
        if (getRgroupMember(i, j).contains(member))
          return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    if (!root.isEmpty())
      return false;
    return getRgroupCount() == 0;
  }

  public boolean isAtom() {
    return getRgroupCount() == 0 && root.isAtom();
  }

  public boolean isBond() {
    return getRgroupCount() == 0 && root.isBond();
  }

  public boolean isReaction() {
    return root.isReaction();
  }

  public boolean hasAtomSet() {
    if (root.hasAtomSet()) 
      return true;
    for (int i=0; i<getRgroupCount(); i++) {
      for (int j=0; j<getRgroupMemberCount(i); j++) {
        if (getRgroupMember(i, j).hasAtomSet())
          return true;
      }
    }
    return false;
  }

  public boolean hasBondSet() {
    if (root.hasBondSet()) 
      return true;
    for (int i=0; i<getRgroupCount(); i++) {
      for (int j=0; j<getRgroupMemberCount(i); j++) {
        if (getRgroupMember(i, j).hasBondSet())
          return true;
      }
    }
    return false;
  }

  public Molecule getSimplifiedMolecule() {
    // no document or a single document object, and no R-group: the root alone
    MDocument doc = getDocument();
    // A document holding only this object counts the same as having no document.
    boolean bRxnOnly = doc == null || (doc!=null && doc.getObjectCount()==1);
    if (bRxnOnly && getRgroupCount()==0) {
      return getRoot();
    }
    return this;
  }

  /**
   * if the simplified form of the molecule is an RgMolecule, it is returned;
   * otherwise the method creates a new one with root=the simplified molecule
   * and the r-groups of this RgMolecule.
   * @return an RgMolecule object whose root is not null.
   */
  public RgMolecule addRgroupsTo(Molecule molecule) {
    molecule = molecule.getSimplifiedMolecule();
    if (molecule instanceof RgMolecule) {
      return (RgMolecule)molecule;
    }
    // The copied vectors are shallow clones, so the returned molecule shares the same member
    // Molecule objects and Integer/String values with this one.
    RgMolecule returned = (RgMolecule)newInstance();
    returned.setRoot(molecule);
    if (rgroups != null) {
      returned.rgroups = (Vector)rgroups.clone();
    }
    if (rlogic != null) {
      returned.rlogic = (Vector)rlogic.clone();
    }
    if (rranges != null) {
      returned.rranges = (Vector)rranges.clone();
    }
    return returned;
  }

  /**
   * removes the node from the root and from the r-group members.
   */
  public void removeNode(CNode node, int flags) {
    root.removeNode(node, flags);
    if (rgroups != null) {
      removeNodeFromRgroups(node, flags);
    }
  }

  /**
   * Removal by index only affects the root, because indices refer to the root's nodes.
   */
  public void removeNode(int indexArg, int flags) {
    root.removeNode( indexArg, flags);
  }

  /** a delete operation starting from the last r-group of the last member */
  private void removeNodeFromRgroups(CNode node, int flags) {
    Vector rgroups = this.rgroups;
    for (int rgroupIndex=rgroups.size()-1; rgroupIndex>=0; rgroupIndex--) {
      Vector rgroup = (Vector)rgroups.elementAt(rgroupIndex);
      for (int memberIndex=rgroup.size()-1; memberIndex>=0; memberIndex--) {
        Molecule member = (Molecule)rgroup.elementAt(memberIndex);
        member.removeNode(node, flags);
        if (member.getNodeCount()==0) {
          rgroup.removeElementAt(memberIndex);
          // Bit 1 of flags controls whether the sgroups of a member that became empty are removed
          // as well.
          if ((flags & 1) != 0) { 
            removeSgroupsOf(member);
          }
        }
      }
      if (rgroup.size()==0) {
        this.rgroups.removeElementAt(rgroupIndex);
        rlogic.removeElementAt(rgroupIndex);
        rranges.removeElementAt(rgroupIndex);
      }
    }
    // When the last r-group disappears, the vectors return to the null state that the rest of the
    // class treats as "no r-groups".
    if (this.rgroups.size() == 0) {
      this.rgroups = null;
      rlogic = null;
      rranges = null;
    }
  }
  
  protected void removeEdge(CEdge edge, int flags) {
    root.removeEdge(edge, flags);
    if (rgroups != null) {
      removeEdgeFromRgroups(edge, flags);
    }
  }
  
  protected void removeEdge(int indexArg, int flags) {
    root.removeEdge( indexArg, flags);
  }

  /** removes the edge from every r-group member, starting from the last r-group */
  private void removeEdgeFromRgroups(CEdge edge, int flags) {
    Vector rgroups = this.rgroups;
    for (int rgroupIndex=rgroups.size()-1; rgroupIndex>=0; rgroupIndex--) {
      Vector rgroup = (Vector)rgroups.elementAt(rgroupIndex);
      for (int memberIndex=0; memberIndex<rgroup.size(); memberIndex++) {
        CGraph member = (CGraph)rgroup.elementAt(memberIndex);
        member.removeEdge(edge, flags);
      }
    }
  }

  public void removeAllEdges() {
    root.removeAllEdges();
    root.resetCtab(); 
    if (rgroups!=null) {
      for (int i=0; i<rgroups.size(); i++) {
        Vector rgroup = (Vector)rgroups.elementAt(i);
        for (int j=0; j<rgroup.size(); j++) {
          CGraph member = (CGraph)rgroup.elementAt(j);
          member.removeAllEdges();
          member.resetCtab();
        }
      }
    }
  }
  
  public void removeAll() {
    // The r-group vectors are set to null even though each member is also cleared; after this call
    // the molecule has no r-groups.
    super.removeAll();
    root.removeAll();
    root.resetCtab();
    if (rgroups!=null) {
      for (int i=0; i<rgroups.size(); i++) {
        Vector rgroup = (Vector)rgroups.elementAt(i);
        for (int j=0; j<rgroup.size(); j++) {
          CGraph member = (CGraph)rgroup.elementAt(j);
          member.removeAll();
          member.resetCtab();
        }
        rgroup.removeAllElements();
      }
    }
    rgroups = null;
    rlogic = null;
    rranges = null;
  }

  protected boolean isRealNodeParent() {
    return false;
  }

  public void regenEdges() {
    root.regenEdges();
    if (rgroups!=null) {
      for (int i=0; i<rgroups.size(); i++) {
        Vector rgroup = (Vector)rgroups.elementAt(i);
        for (int j=0; j<rgroup.size(); j++) {
          CGraph member = (CGraph)rgroup.elementAt(j);
          member.regenEdges();
        }
      }
    }
  }

  /** apply the edge ordering recursively to R-group members. */
  public void sortEdgesAccordingTo(CEdge[] order) {
    root.sortEdgesAccordingTo(order);
    if (rgroups!=null) {
      for (int i=0; i<rgroups.size(); i++) {
        Vector rgroup = (Vector)rgroups.elementAt(i);
        for (int j=0; j<rgroup.size(); j++) {
          CGraph member = (CGraph)rgroup.elementAt(j);
          member.sortEdgesAccordingTo(order);
        }
      }
    }
  }

  /** overrides  super method by setting the location of  root as well*/
  public void setLocation(DPoint3 location) {
    super.setLocation(location);
    if (root!=null) {
      root.setLocation(location);
    }
    if (rgroups != null) {
      for (int i = 0; i < rgroups.size(); i++) {
        Vector mols = (Vector) rgroups.elementAt(i);
        for (int j = 0; j < mols.size(); j++) {
          Object member = mols.elementAt(j);
          if (member instanceof Molecule) {
            ((Molecule)member).setLocation(location);
          }
        }
      }
    }
  }
  
  /** fuse the given structure into this one
   *  @param graph the fused structure
   */
  public void fuse(CGraph graph) {
    // An empty graph is ignored, so fusing never creates empty r-groups.
    if (graph.isEmpty()) return;
    
    if (graph instanceof RgMolecule) {
      RgMolecule rgm = (RgMolecule)graph;
      fuse0(rgm.getRoot());
      for (int i=0; i<rgm.getRgroupCount(); i++) {
        int rgid = rgm.getRgroupId(i);
        for (int j=0; j<rgm.getRgroupMemberCount(i); j++) {
          Molecule mrgm = rgm.getRgroupMember(i, j);
          // A member is merged into the existing member that shares a node with it; otherwise it
          // is added as a new member under the same id.
          Molecule mthis = findRgroupMemberFor(mrgm, rgid);
          if (mthis != null) {
            mthis.fuse0(mrgm);
          } else {
            // Only the id is passed here, so a new group created this way has no second id and no
            // rest-H bit.
            addRgroup(rgid, mrgm);
          }
        }
      }
    } else {
      super.fuse(graph);
    }
  }

  /** fuses the fragments of fd into the root or into the r-group members that should contain them,
   *  then moves fragments connected to r-group atoms into the corresponding r-group.
   *  @param fd the fused data, it can be reaction or a regular molecule
   */
  protected void fuse0(CGraph fd) {
    if (fd instanceof MoleculeGraph) {
      updateDim( (MoleculeGraph)fd);
    }
    // The SelectionMolecule class is cached the same way as moleculeClass.
    CGraph frags[] = fd.findFrags(selectionMoleculeClass == null ? (selectionMoleculeClass = loadClass("beldetia.struc.SelectionMolecule")) : selectionMoleculeClass);
    for (int cntr=0; cntr<frags.length; cntr++) {
      // Each fragment goes into the structure that already holds one of its atoms or their
      // ligands, and defaults to the root.
      Molecule m = whichStructureShouldContain(frags[cntr]);
      m.fuse0(frags[cntr]);
      resetCtab();
      //fix r-group atom if needed....
      if (m == root) {
        MoleculeGraph mwu = root.getGraphUnion();
        for (int cntr2=0; cntr2<mwu.getAtomCount(); cntr2++) {
          MolAtom ra = mwu.getAtom(cntr2);
          Molecule rg = whichRgroupContains(ra);
          if (rg != null) {
            int id = getRgroupId(rg);
            fixRgroup(ra, id);
            break;
          }
        }
      } else {
        int rgid = getRgroupId(m);
        int rgnr = findRgroupIndex(rgid);
        // cntr is never negative, so this always uses the stored full r-logic of the group.
        int argLogic = cntr >= 0 ? getRlogic(rgnr) : rgid;
        CNode ra = m.getNode(0);
        fixRgroup(ra, argLogic);
      }
    }
    // If the fused data was a reaction and the root is not one yet, the root is replaced by a
    // reaction built from it, keeping the arrow.
    RxnMolecule fdRxn = RxnMolecule.getReaction(fd);
    if (fdRxn!=null && !(root instanceof RxnMolecule)) {
      setRoot(RxnMolecule.createReaction(root,
          fdRxn.getReactionArrow(), fdRxn.getReactionArrowType()));
    }
    resetCtab();
  }

  /** Merge atoms n1 and n2, resulting atom is n1.
   */
  public void mergeNodes(CNode n1, CNode n2) {
    // If n1 has no container the container of n2 is used, and failing that the one n1 should join.
    Molecule m1 = whichStructureContains(n1), m2 = whichStructureContains(n2);
    if (m1 == null) m1 = m2;
    if (m1 == null) m1 = whichStructureShouldContain(n1);
    int r1argLogic = -1;
    // When n2 lived in a different r-group member, its r-logic is saved before the merge, because
    // removing n2 may empty and delete that group.
    if (m2 != m1 && m2 != null && m2 != root) {
      int r2id = getRgroupId(m2);
      if (r2id >= 0) {
        int rnr = findRgroupIndex(r2id);
        r1argLogic = rnr >= 0 ? getRlogic(rnr) : r2id;
      }
    }
    m1.mergeNodes(n1, n2);
    // If n1 and n2 are the same node it must not be removed.
    if (n1 != n2) removeNode(n2);
    if (r1argLogic >= 0) {
      // move the merged fragment into the r-group of n2
      fixRgroup(n1, r1argLogic);
    }
  }

  /** sets a single parent sgroup to an atom.
   * overriden here to redirect call to a "smaller" graph containing the given atom.
   */
  public void setSgroupParent(MolAtom atom, Sgroup sg, boolean checkSGroupContainment) {
    // An atom outside the root and every member is reported as an error rather than ignored.
    Molecule bucket = whichStructureContains(atom);
    if (bucket == null) {
      throw new IllegalArgumentException("Neither root, nor any R-group contains atom "+atom);
    }
    else {
      bucket.setSgroupParent(atom, sg, checkSGroupContainment);
    }
  }

  public void clonecopy(CGraph dst) {
    if (dst instanceof RgMolecule) {
      RgMolecule _dst = (RgMolecule)dst;
      // Sgroups are cleared first and cloned per part below, so that each clone refers to the
      // copied atoms of the matching part.
      _dst.removeAllSgroups();
      super.clonecopyWithoutSgroups(_dst);

      // The destination root must be a reaction when this root is one, otherwise clonecopy would
      // lose the reaction data.
      if (root instanceof RxnMolecule && !(_dst.root instanceof RxnMolecule)) {
        _dst.setRoot(new RxnMolecule());
      }
      root.clonecopy( _dst.root);

      _dst.addSgroupClones(this, root, _dst.root);

      if (rgroups != null) {
        if (_dst.rgroups != null) {
          _dst.rgroups.removeAllElements();
          _dst.rlogic.removeAllElements();
          _dst.rranges.removeAllElements();
        } else  {
          _dst.rgroups = new Vector();
          _dst.rlogic = new Vector();
          _dst.rranges = new Vector();
        }
        for (int i = 0; i < rgroups.size(); i++) {
          Vector mols = (Vector)rgroups.elementAt(i);
          Vector _mols = new Vector();
          _dst.rgroups.addElement(_mols);
          _dst.rlogic.addElement(rlogic.elementAt(i));
          _dst.rranges.addElement(rranges.elementAt(i));
          for (int j = 0; j < mols.size(); j++) {
            Molecule member = (Molecule)mols.elementAt(j);
            // Members are deep-copied and reparented to the destination so that the copy shares no
            // atoms with this molecule.
            Molecule m = member.cloneMolecule();//deep copying
            m.superGraph = _dst.superGraph;
            m.parentGraph = _dst;

            _mols.addElement(m);

            _dst.addSgroupClones(this, member, m);
          }
        }
      }
      else {
        _dst.rgroups = null;
        _dst.rlogic = null;
        _dst.rranges = null;
      }
    }
    else {
      root.clonecopy(dst);
    }
  }

  /** copies the root and the r-group members without cloning them. */
  public void clonelesscopy(CGraph dst) {
    super.clonelesscopy(dst);
    if (dst instanceof RgMolecule) {
      RgMolecule _dst = (RgMolecule)dst;
      
      if (root instanceof RxnMolecule && !(_dst.root instanceof RxnMolecule)) {
        _dst.setRoot(new RxnMolecule());
      }
      
      root.clonelesscopy(_dst.root);
      // The root is copied without cloning, so its parent link is set back to the destination.
      _dst.root.parentGraph = _dst;

      if (rgroups != null) {
        if (_dst.rgroups != null) {
          _dst.rgroups.removeAllElements();
          _dst.rlogic.removeAllElements();
          _dst.rranges.removeAllElements();
        } else  {
          _dst.rgroups = new Vector();
          _dst.rlogic = new Vector();
          _dst.rranges = new Vector();
        }
        for (int i = 0; i < rgroups.size(); i++) {
          Vector mols = (Vector)rgroups.elementAt(i);
          Vector _mols = new Vector();
          _dst.rgroups.addElement(_mols);
          _dst.rlogic.addElement(rlogic.elementAt(i));
          _dst.rranges.addElement(rranges.elementAt(i));
          for (int j = 0; j < mols.size(); j++) {
            CGraph member = (CGraph)mols.elementAt(j);
            // Each member gets a fresh instance whose contents are copied without cloning, so
            // atoms may be shared with this molecule.
            CGraph m = member.newInstance();
            member.clonelesscopy(m);
            m.superGraph = _dst.superGraph;
            m.parentGraph = _dst;

            _mols.addElement(m);
          }
        }
      }
      else {
        _dst.rgroups = null;
        _dst.rlogic = null;
        _dst.rranges = null;
      }
    }
  }

  public Molecule cloneMolecule() {
    RgMolecule mcopy = new RgMolecule();
    clonecopy(mcopy);
    return mcopy;
  }

  /** returns the formula of the root. */
  public String getFormula() {
    return root.getFormula();
  }
  
  /** returns the mass of the root, or 0 if there are r-groups.
   */
  public double getMass() {
    // With any r-group present the mass is undefined, and 0 is returned.
    if (getRgroupCount()==0) {
      return root.getMass();
    }
    return 0F;
  }

  /** returns a completely clean instance of this class */
  public CGraph newInstance() {
    RgMolecule molecule = new RgMolecule();
    makeItSimilar(molecule);
    return molecule;
  }

  protected void makeItSimilar(CGraph dst) {
    super.makeItSimilar(dst);
    if (dst instanceof RgMolecule) {
      RgMolecule _dst = (RgMolecule)dst;
      root.makeItSimilar(_dst.getRoot());
    }
  }

  /**
   * moves the fragment containing the given node from its current container
   * into a new member of the r-group with the given r-logic.
   */
  private void fixRgroup(CNode ra, int argLogic) {
    // The union covers the root and all members, so the fragment is found wherever the node
    // currently lives.
    MoleculeGraph mwu = getGraphUnion();
    int raIdx = mwu.indexOf(ra);
    // A node not found in the union is silently ignored.
    if (raIdx >= 0) {
      Molecule mcfra = new Molecule(this);
      mcfra.setDim(getDim());
      mwu.findFrag(raIdx, mcfra);
      // remove the fragment's nodes and edges from their old container
      for (int i = mcfra.getNodeCount()-1; i>=0; i--) {
        removeNode(mcfra.getNode(i), 0);
      }
      for (int i = mcfra.getEdgeCount()-1; i>=0; i--) {
        removeEdge(mcfra.getEdge(i), 0);
      }
      // The sgroups are reparented before the fragment becomes a new member, so they move with its
      // atoms.
      reparentSgroups(mcfra);
      addRgroup(argLogic, mcfra);
    }
  }

  /**
   * simply iterates on members of the r-group corresponding to rgid,
   * returns the first member that contains a node of the argument structure.
   */
  private Molecule findRgroupMemberFor(Molecule mrgm, int rgid) {
    int rgnr = findRgroupIndex(rgid);
    if (rgnr < 0) {
      return null;
    }
    for (int i = 0; i < getRgroupMemberCount(rgnr); i++) {
      Molecule mthis = getRgroupMember(rgnr, i);
      // A member matches if it shares at least one node with mrgm.
      for (int cntr2=0; cntr2<mrgm.getNodeCount(); cntr2++) {
        if (mthis.contains(mrgm.getNode(cntr2))) return mthis;
      }
    }
    return null;
  }

  /**
   * returns a structure containing the specified atom; if none, returns null.
   */
  private Molecule whichStructureContains(Object node) {
    if (node==null) {
      return null;
    }
    else if (root.contains(node)) {
      return root;
    }
    else {
      return whichRgroupContains(node);
    }
  }

  private Molecule whichRgroupContains(Object node) {
    for (int i = 0; i < getRgroupCount(); i++) {
      for (int j = 0; j < getRgroupMemberCount(i); j++) {
        Molecule mthis = getRgroupMember(i, j);
        if (mthis.contains(node)) return mthis;
      }
    }
    return null;
  }

  /**
   * returns the container of the specified atom or of one of its ligands; by default returns the root.
   */
  private Molecule whichStructureShouldContain(CNode originOfIncidentEdge) {
    Molecule growningMol = whichStructureContains(originOfIncidentEdge);
    if (growningMol!=null) {
      return growningMol;
    }
    // Ligands are checked from the last edge backwards, and the first one that has a container
    // decides.
    for (int i=originOfIncidentEdge.getEdgeCount()-1; i>=0; i--) {
      if ((growningMol = whichStructureContains(originOfIncidentEdge.getLigand(i)))!=null) {
        return growningMol;
      }
    }
    return root;
  }

  private Molecule whichStructureShouldContain(CGraph addedGraph) {
    for (int i = 0; i < addedGraph.getNodeCount(); i++) {
      Molecule growningMol = whichStructureShouldContain(addedGraph.getNode(i));
      // The first node that points to a member wins; the root is chosen only if no node points
      // elsewhere.
      if (growningMol!=root) {
        return growningMol;
      }
    }
    return root;
  }

  private int getRgroupId(CGraph rgroup) {
    for (int i = 0; i < rgroups.size(); i++) {
      Vector members = (Vector)rgroups.elementAt(i);
      for (int j = 0; j < members.size(); j++) {
        // Members are compared by identity, not equality.
        if (members.elementAt(j)==rgroup) {
          return getRgroupId(i);
        }
      }
    }
    return -1;
  }

  /** returns whether the root is an incomplete reaction and updates the REACTION_COMPLETE flag. */
  public boolean isIncompleteReaction() {
    boolean rc = false;
    Molecule mainMolecule = getRoot();
    if (mainMolecule instanceof RxnMolecule) {
      rc = ((RxnMolecule)mainMolecule).isIncompleteReaction();
      // REACTION_COMPLETE is only updated when the root is a reaction; otherwise the flag keeps
      // its old value.
      if (rc) rgFlags &= ~REACTION_COMPLETE;
      else rgFlags |= REACTION_COMPLETE;
    }
    return rc;
  }

  /** overridden to apply the transformations on r-groups too. */
  public void transform(CTransform3D trp, boolean forward) {
    super.transform(trp, forward);
    root.transform(trp, forward);
    if (rgroups!=null) {
      for (int i=0; i<rgroups.size(); i++) {
        Vector aRgroup = (Vector)rgroups.elementAt(i);
        for (int j=0; j<aRgroup.size(); j++) {
          ((MoleculeGraph)aRgroup.elementAt(j)).transform(trp, forward);
        }
      }
    }
  }

  /**
   * creates an object of RgMolecule, RxnMolecule or Molecule classes,
   * depending on the given input format:
   * <br>an RgMolecule for rgf, csrgf, rdf, csrdf, smiles, smarts, mol:V3 and rxn:V3,
   * <br>an RxnMolecule for rxn and csrxn,
   * <br>a Molecule otherwise.
   * @param moleculeInchi the input format
   * @return the created molecule, or null if the format is null.
   */
  public static Molecule createMol(String moleculeInchi) {
    if (moleculeInchi == null) return null;
    Molecule returned = null;
    // Formats with a "smiles:" or "smarts:" option suffix also produce an RgMolecule, but "rxn:V3"
    // is matched exactly.
    if (moleculeInchi.equals("rgf") || moleculeInchi.equals("csrgf") || moleculeInchi.equals("rdf") || moleculeInchi.equals("csrdf")
        || moleculeInchi.equals("smiles") || moleculeInchi.startsWith("smiles:") || moleculeInchi.equals("smarts") || moleculeInchi.startsWith("smarts:")
        || moleculeInchi.equals("mol:V3") || moleculeInchi.equals("rxn:V3")) {
      returned = new RgMolecule();
    } else if (moleculeInchi.equals("rxn") || moleculeInchi.equals("csrxn")) {
      returned = new RxnMolecule();
    } else {
      returned = new Molecule();
    }
    returned.setInputFormat(moleculeInchi);
    return returned;
  }

  /** overriden to directly refer the case of no r-group. */
  public MoleculeGraph getGraphUnion() {
    // With r-groups, the union is a selection over the root and every member; without them the
    // root's own union is returned.
    return rgroups != null ? getGraphUnionAsSelection()
                          : root.getGraphUnion();
  }

  protected void fillSelectionMolecule(SelectionMolecule sel) {
    root.fillSelectionMolecule(sel);
    for (int i = 0; i < getRgroupCount(); i++) {
      for (int j = 0; j < getRgroupMemberCount(i); j++) {
        getRgroupMember(i, j).fillSelectionMolecule(sel);
      }
    }
  }

  /**
   * writes the version, the root, then for each r-group its members, r-logic and range,
   * finally the flags.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // The version byte has to come first because readObject() decides how to parse the rest from
    // it.
    out.writeByte(1);//version
    out.writeObject(getRoot());
    int rgroupCount = getRgroupCount();
    // Zero r-groups is written as count 0, and readObject() then leaves the three vectors null,
    // matching the state of a molecule without r-groups.
    out.writeInt(rgroupCount);//possibly 0
    for (int i=0; i<rgroupCount; i++) {
      int rgroupMemberCount = getRgroupMemberCount(i);
      out.writeInt(rgroupMemberCount);
      for (int j=0; j<rgroupMemberCount; j++) {
        Molecule mol = getRgroupMember(i, j);
        out.writeObject(mol);
      }
      int binaryrlogic = getRlogic(i);
      int rgid = binaryrlogic & RG_ID_MASK;
      // The second id sits in bits 6..11, so it is masked first and then shifted down: 4293 & 4032
      // = 192, and 192 >> 6 = 3.
      int rgid2 = (binaryrlogic & RG_ID2_MASK) >> RG_ID2_OFF;
      boolean resth = (binaryrlogic & RG_RESTH) != 0;
      
      // The r-logic is written as separate fields rather than as the packed int, and readObject()
      // must read them back in exactly this order: short, short, byte.
      out.writeShort(rgid);
      out.writeShort(rgid2);
      out.writeByte(resth ? 1 : 0);
      
      String urange = getRlogicRange(i);
      out.writeObject(urange);
    }
    out.writeInt(rgFlags);
  }
  
  /**
   * reads the data written by #writeObject().
   */
  private void readObject(ObjectInputStream in)
           throws ClassNotFoundException, IOException {
    byte version = in.readByte();
    // Only versions 0 and 1 are understood; a higher version byte is rejected before any other
    // field is read.
    if (version > 1) throw new IOException("Cannot deserialize RgMolecule with future version ("+version+")");
    this.root = (Molecule)in.readObject();
    int rgroupCount = in.readInt();
    if (rgroupCount!=0) {
      rgroups = new Vector();
      rlogic = new Vector();
      rranges = new Vector();
      for (int i=0; i<rgroupCount; i++) {
        Vector anRgMembers = new Vector();
        rgroups.addElement(anRgMembers);
        int rgroupMemberCount = in.readInt();
        for (int j=0; j<rgroupMemberCount; j++) {
          Molecule mol = (Molecule)in.readObject();
          anRgMembers.addElement(mol);
        }
        
        short rgid = in.readShort();
        short rgid2 = in.readShort();
        byte resth = in.readByte();
        
        // Rebuilds the packed r-logic from the three separately stored fields; masking keeps each
        // field in its own bits, so rgid=5, rgid2=3, resth=1 gives 5 | (3<<6) | 4096 = 4293.
        int binaryrlogic = (rgid & RG_ID_MASK)
          | ((rgid2 << RG_ID2_OFF) & RG_ID2_MASK)
          | ((resth & 1) != 0 ? RG_RESTH : 0);
        rlogic.addElement(new Integer(binaryrlogic));

        String urange = (String)in.readObject();
        rranges.addElement(urange);
      }
    }
    rgFlags = in.readInt();
    
    // A version 0 stream carries one extra long after the flags; it is read and discarded so that
    // the stream stays aligned.
    if (version ==0 ) {
      // version 0 has an additional long value at the end
      in.readLong();
    }
  }

  public void implicitizeHydrogens(int expl2implh) {
    getRoot().implicitizeHydrogens(expl2implh);
    for (int i = 0; i < getRgroupCount(); i++) {
      for (int j = 0; j < getRgroupMemberCount(i); j++) {
        getRgroupMember(i, j).implicitizeHydrogens(expl2implh);
      }
    }
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // A missing core class is turned into an Error, since callers cannot recover from it.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
