/*
 * Drives an interactive chemical structure editor. It keeps the current MDocument, a parallel
 * selection document, the template piece that follows the pointer and the fragment being placed or
 * dragged (curfrag), and turns pointer, button and edit commands into changes on them. Most public
 * entry points (abEdit, command, setScreenPointerPos and the value-carrying edit overloads) first
 * write a compact record to an optional output stream and then run a private counterpart, and read
 * replays such records through those same counterparts. Successful changes call historize, which
 * stores a cloned document and view corner in a fixed-size undo buffer that undo and redo walk. A
 * new pointer position goes through setScreenPointerPos0 and initAtNewPos, which rebuild the join
 * and either move the piece or hit-test with pntAB; paint then draws the document, the selection
 * and these overlays.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Transient fields (pointer history, the scratch transform, pointed-object state, the streams) are
 * not serialized. readObject rebuilds the arrays that the pointer and atom-map code index without
 * null checks.
 */
public class MolEditor implements Serializable, StereoConstants
{

private static final long serialVersionUID = -8111998739126632097L;

/**
 * Modifier bits are tested and stored as given. Command records keep only the low byte, so bits
 * above 0xff would be lost on replay.
 */
public static final int MOD_SHIFT = 1;
public static final int MOD_CTRL =  2;
public static final int MOD_ALT =   8;

/**
 * Values of moveMode. With MOV_NONE, pntAB decides between canMovCurfrag and canRotCurfrag; the
 * other three pick the branch in moveOrRotateCurfrag and the mark that paint draws.
 */
public static final int MOV_NONE = 0;
public static final int MOV_TRANSLATE = 1;
public static final int MOV_ROTZ = 2;
public static final int MOV_ROT3D = 3;

// command indices
public static final int POINTERPOS = 0;
/**
 * Values below 10 are command indexes, recorded by command as two bytes. POINTERPOS (0) instead
 * tags a three-float pointer record, and read checks for it first.
 */
public static final int POINTERMOVE = 1;
public static final int POINTERDRAG = 2;
public static final int POINTERENTER = 3;
public static final int POINTEREXIT = 4;
public static final int BUTTONDOWN = 5;
public static final int BUTTONDOWN2 = 6;
public static final int BUTTONUP = 7;
public static final int MODKEYCHANGE = 8;

// no param
public static final int RESET0 = 10;
public static final int RESET1 = 11;
public static final int RESET = 12;
public static final int SELECTALL = 13;
public static final int UNSELECTALL = 14;
public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
public static final int HFLIP = 16;
public static final int VFLIP = 17;
public static final int DELSEL = 18;
public static final int CLEAR = 19;
public static final int SGROUP_CONTRACT_ALL = 20;
public static final int SGROUP_EXPAND_ALL = 21;
public static final int SGROUP_UNGROUP_ALL = 22;
public static final int MAPATOMS = 23;
public static final int UNMAPATOMS = 24;

// one boolean param
public static final int ENDDRAG = 10;
/**
 * These groups reuse the same numbers (ENDDRAG, RMNODE, SETATOMSIZE and SGROUP_CREATE_SUP all
 * equal RESET0). The edit overload that receives the index decides which group it belongs to.
 */
public static final int HYDROGENIZE = 11;
public static final int LP_ADD_OR_REMOVE = 12;
public static final int ABSSTEREO = 13;

// int
public static final int RMNODE = 10;
public static final int RMEDGE = 11;
public static final int RGROUP_APO = 12;
public static final int HALIGNTOBOND = 13;
public static final int VALIGNTOBOND = 14;
public static final int RXN_GROUPFRAGS = 15;
public static final int BRANCH = 16;
public static final int SGROUP_CONTRACT = 17;
public static final int SGROUP_EXPAND = 18;
public static final int SGROUP_UNGROUP = 19;
public static final int SGROUP_REMOVE = 20;
public static final int AROMATIZE = 21;
public static final int DEAROMATIZE = 22;

// double param
public static final int SETATOMSIZE = 10;
public static final int SETBONDWIDTH = 11;
public static final int SETMERGEDST = 12;
public static final int SETSTICKDST = 13;

// String
public static final int SGROUP_CREATE_SUP = 10;
public static final int SGROUP_CREATE_MUL = 11;
public static final int SGROUP_CREATE_DAT = 12;
public static final int SGROUP_EDIT_DAT = 13;

// Molecule
public static final int SETMOL = 4;

// SketchMode
public static final int SETSKETCHOBJ = 5;
public static final int SELSETSKETCHOBJ = 6;

// MObject, int
public static final int MOVEOBJECTINSTACK = 0;
public static final int REMOVEOBJECT = 1;

public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
public static final int SET_OBJECT_LINE_FLAGS = 4;

// MObject, Color
public static final int SET_OBJECT_COLOR = 0;
public static final int SET_OBJECT_LINE_COLOR = 1;
public static final int SET_OBJECT_BG = 2;

// MObject, double
public static final int SET_OBJECT_LINE_THICKNESS = 0;
public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;

// Atom, int
public static final int ATOM_MASSNO = 20;
public static final int ATOM_CHARGE = 21;
public static final int ATOM_RADICAL = 22;
public static final int ATOM_RGROUP = 23;
public static final int ATOM_STEREO = 24;
public static final int ATOM_MAP = 25;
public static final int ATOM_LINKNODE_MINREP = 26;
public static final int ATOM_LINKNODE_MAXREP = 27;

/**
 * Shares the abEdit index range although it targets a bond; theid then selects a bond index in the
 * graph union.
 */
public static final int BOND_FLAGS = 28;
public static final int ATOM_RXNSTEREO = 29;
public static final int ATOM_ENHANCEDSTEREO = 30;
	
/**
 * Filled once by the static initializer: short name to a one-bond template molecule, flags to the
 * same template, and short name to its display label.
 */
private static Hashtable bondMolNameHash, bondMolFlagsHash, bondLabelHash;

/**
 * What the pointer currently rests on. pntAB sets it; reset0 and pointer enter/exit clear it.
 */
private transient PointedObject pntObject;

/**
 * All sgroups whose screen box or label contains the pointer. findSgroupAt rebuilds and sorts it,
 * and paint highlights each entry.
 */
public transient Sgroup[] pntSgroups;

private int  moveMode = MOV_NONE;
private boolean persistentMoveMode = false;
/**
 * 0 rotates by the raw pointer angle around rotO. 1 is the damped rotation that
 * moveOrRotateCurfrag sets up itself when it takes over an undecided drag. setMoveMode always
 * resets it to 0.
 */
private int  rotMethod = 0;

/**
 * Consulted by createSM to map a non-chemical object to a sketch-mode module name, so it must be
 * set before such objects are activated.
 */
private MObjectPlugger mObjectPlugger;
private MDocument document;
private MSelectionDocument selectionDoc;

/**
 * Allowed-symbol lists of Integer codes built by readsyms. A null list makes isAllowed accept
 * everything of that kind.
 */
private Vector elements=null;
private Vector queryAtoms=null;
private Vector extraBonds=null;
private Vector atomStrings=null;
private boolean reactionSupported=true;
private int chiralitySupport=1;

private double atomSize;
private double bondWidth;
/**
 * Pointer tolerances that the code multiplies by 1.54 before comparing them with screen distances;
 * set through edit(int, double).
 */
private double stickdst;
private double mergedst;

/**
 * Together these gate the overlay drawing in paint. Pointer enter/exit sets mouseInside;
 * pointerDrag0, ENDDRAG and reset0 change dragged.
 */
boolean mouseInside;
boolean dragged;

/**
 * Last modifier mask delivered with MODKEYCHANGE.
 */
private int modifiers;

/**
 * Current and previous pointer positions in screen coordinates. Every setScreenPointerPos0 call
 * shifts the current values into the previous ones.
 */
private double ptrX, ptrY, ptrZ;
private double prevPtrX, prevPtrY, prevPtrZ;

private transient Vector pntSgroupsV;
/**
 * ptrHist holds up to 100 recent (x, y) screen pairs, newest first. ptrHistLen counts the valid
 * pairs, and ptrPhi is the motion direction derived from them.
 */
private transient int ptrHistLen;
private transient double[] ptrHist;
private transient double ptrPhi = 0;

/**
 * initTransient sizes this table at 1024, so findFreeAtomMap can hand out map numbers 1 to 1023.
 */
private transient int[] atomAtomMaps = null; //number of atoms per atom map number

/**
 * Undo buffer of cloned documents. The parallel cornerHist holds the view corner for the entry at
 * the same index.
 */
private MDocument[] molHist;
private Point[] cornerHist;

private MolPainter painter;

private CallbackIface sketchCanvas;

/**
 * molHistLen is the buffer size. molHistCur indexes the entry that matches the shown document, and
 * molHistMax the newest entry redo can reach; both are -1 before the first historize.
 */
private int molHistLen;
private int molHistCur;
private int molHistMax;
/**
 * Scratch transform reused by alignToBond, moveOrRotateCurfrag and setSketchMode. Each use
 * overwrites it, so no value survives between calls.
 */
private transient CTransform3D  transformMatrix;

/**
 * Fragment currently carried or just placed; moving it transforms its objects in place. setCurfrag
 * clears the document it replaces.
 */
private MDocument curfrag;
/**
 * Clone of the bond being drawn, whose free atom doB snaps in length and angle. endB may place
 * this copy instead of the unsnapped curfrag bond.
 */
public MoleculeGraph flyingBondMol;
/**
 * Set once moveOrRotateCurfrag has transformed curfrag; buttonDown0 resets it.
 */
boolean curfragMoved;
boolean canRotCurfrag;
boolean canMovCurfrag;
/**
 * Radius for the move and rotate marks painted around rotO, derived from the geometry that
 * calcRotGeom returns.
 */
private double  curfragR;
/**
 * Rotation centre in molecule coordinates. A translation moves it along with the fragment, so
 * later rotations use the moved centre.
 */
private DPoint3 rotO = new DPoint3();
/**
 * Accumulated angles, used only for drawing the rotation marks.
 */
private double  rotateZPhi;
private double  rotate3dPhiX, rotate3dPhiY, rotate3dPhi;

/**
 * Atom template parked while a bond is drawn from it; endB moves it to the pointer and restores it
 * as the piece.
 */
Molecule atomBranchPiece;
private Molecule piece;
private Molecule pieceOriginalObject; //the original the piece was cloned from
private SketchMode sketchMode;
/**
 * True from begB until endB, or until initAtNewPos finds that the piece can no longer draw a bond.
 */
public boolean  bondrawMode;
/**
 * Target length of the flying bond, computed by begB and used in screen space by doB.
 */
private double  thisBondlen;
private int lastBondFlags = 1; // single bond until a bond tool is chosen
/**
 * Atom that joins and z rotations pivot on. reset0 clears it, and so does pntAB when nothing can
 * rotate.
 */
MolAtom  jointAtom = null;
MolJoin  curfragJoin = null;
/**
 * When true, a bond piece that points at nothing is drawn trailing along the pointer's motion
 * direction.
 */
private boolean  bondDraggedAlong = true;

/**
 * When outputStream is set, the recording entry points write a replayable record before acting.
 */
private transient DataInputStream inputStream;
private transient DataOutputStream outputStream;

/**
 * Set once the buffer was full and the oldest entry was dropped, so hasChanged stays true even
 * back at entry 0.
 */
private boolean historyOverflow = false;
/**
 * When false, historize returns without recording anything or firing events.
 */
private boolean historizeEnabled = true;
//whether the document was edited since it was set or saved
private boolean documentEdited = false;
/**
 * Suppresses the property-change callback in historize while true.
 */
private transient boolean deserializing = false;
/**
 * Set by findSgroupAt when the hit came from a data-sgroup label rather than atom bounds; pntAB
 * copies it into the new SgroupPO.
 */
private boolean isDataSgroupLabelPointed = false;
private boolean dataSgroupLabelMoving = false;
/**
 * Data sgroup that SGROUP_EDIT_DAT and moveDataSgroupLabel work on. It must be set through
 * setDataSgroupObject before either runs.
 */
private DataSgroup dataSgroupObject = null;

// entries are label:name:flags
static {
    // Tokens are read in threes without checks, so the string must hold a multiple of three tokens
    // and every third token must parse as an integer.
    StringTokenizer st = new StringTokenizer(
	"Single:kot1:1:Double:kot2:2:Triple:kot3:3:Single/Double/Triple:kot123:1:Aromatic:kot4:4:Single Up:kotup:9:Single Down:kotdn:17:Single Up or Down:kotei:25:Double Cis or Trans:kotct:98:Double C/T or Unspec:kotctu:130:Single or Double:kot5:5:Single or Aromatic:kot6:6:Double or Aromatic:kot7:7:Any:kot0:0",
	":");
    bondMolNameHash = new Hashtable();
    bondMolFlagsHash = new Hashtable();
    bondLabelHash = new Hashtable();
    while (st.hasMoreTokens()) {
	String label = st.nextToken();
	String name = st.nextToken();
	int flags = Integer.parseInt(st.nextToken());
	Molecule bondMol = BondSM.createBondMol(flags);
	bondMolNameHash.put(name, bondMol);
	// Keys by flags can collide: "kot1" and "kot123" both use flags 1, so getBondMol(1) returns
	// the later Single/Double/Triple template while getBondMol("kot1") still gives the single one.
	bondMolFlagsHash.put(new Integer(flags), bondMol);
	bondLabelHash.put(name, label);
    }
}

/**
 * Order matters: the history arrays, the canvas and the transient state must exist before
 * edit(SETMOL). That path calls setDocument, reset0 and historize, which fills history slot 0 and
 * fires the canvas callback.
 */
public MolEditor(MolPainter painter, CallbackIface sketchCanvas) {
    ptrPhi = 0;
    molHistLen = 100;
    this.sketchCanvas = sketchCanvas;
    this.painter = painter;
    this.molHist = new MDocument[molHistLen];
    this.cornerHist = new Point[molHistLen];
    // -1 marks an empty history; the first historize moves both indexes to 0.
    molHistMax = molHistCur = -1;
    initTransient();

    edit(SETMOL, new RgMolecule());

    // curfrag is created only after the first document is set, so nothing on that setup path may
    // touch it.
    curfrag = new MSelectionDocument(new SelectionMolecule());
}

/**
 * Each of these lookups returns null for an unknown name or flags value.
 */
public static String getBondLabel(String name) {
    return (String) bondLabelHash.get(name);
}

public static Molecule getBondMol(String name) {
    return (Molecule) bondMolNameHash.get(name);
}

public static Molecule getBondMol(int flags) {
    return (Molecule) bondMolFlagsHash.get(new Integer(flags));
}

/*
 * Reads a comma separated list of symbols, "-" denotes an interval of
 * atomic numbers.
 */
 
private static Vector readsyms(String line, boolean elems, boolean atom) {
    if (line == null)
	return null;

    // The result holds Integer codes: element numbers from MolAtom.numOf or, when atom is false,
    // values from the built-in name table.
    Vector v = new Vector();
    // Delimiters come back as tokens, so a "-" can flag that the next symbol closes an interval.
    StringTokenizer st = new StringTokenizer(line, ",-", true);
    boolean interval = false;
    int prevno = 0, atno;
    while (st.hasMoreTokens()) {
	String token = st.nextToken();
	if (token.equals("-")) {
	    interval = true;
	    continue;
	} else if (token.equals(","))
	    continue;
	// When atom is false, every table entry whose name equals the token adds its value, because
	// the scan does not stop at a match. For example, "wedge" in the bond table adds both 9 and
	// 17.
	atno = 0;
	if (!atom) {
	    String querysyms = (elems ?
		"any,112,hetero,113,list,110,notlist,238,Rgroup,115,"+
		    "H,200,val,201,conn,202,rings,203,srs,204,"+
		    "arom,205,arom,206,smarts,207,alias,208,"+
		    "mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,"+
		    "imp_hs,214,exp_conn,215,pseudo,117"
		:
		"arom,4,any,0,wedge,9,wedge,17,either,25,either,98,ctu,130,"+
		    "1or2,5,aromany,6,aromany,7,topology,513,topology,1025");
	    StringTokenizer st2 = new StringTokenizer(querysyms, ",");

	    while (st2.hasMoreTokens()) {
		String tok = st2.nextToken();
		int val = Integer.parseInt(st2.nextToken());
		if (token.equals(tok)) {
		    atno = val;
		    v.addElement(new Integer(val));
		}
	    }
	}
	// A token that matches no table name is taken as an element symbol. After a "-", every number
	// above the previous code up to this one is added, so "A-B" yields numOf(A) and then
	// numOf(A)+1 through numOf(B).
	if (atno == 0) { //real atom
	    atno = MolAtom.numOf(token);
	    if (interval) {
		for (int i = prevno+1; i <= atno; ++i)
		    v.addElement(new Integer(i));
		interval = false;
	    } else
		v.addElement(new Integer(atno));
	}
	// prevno keeps the last code, even one taken from the name table, as the lower end of the next
	// interval.
	prevno = atno;
    }
    return v;
}

public final boolean isAllowed(Molecule piece) {
    // Sgroup templates are never filtered.
    if (piece.isSgroup())
	return true;
    if (piece.isAtom()) {
	MolAtom atom = piece.getAtom(0);
	int atno = atom.getAtno();
	String aliasstr = atom.getAliasstr();
	String querystr = atom.getQuerystr();
        // An atom with number 0 is mapped to one code from its query properties, tested in this
        // order so the first property present decides. The resulting code is then checked like any
        // other query-atom code below.
        if (atno == 0) {
            int arom = atom.getQueryAromaticity();
	    if (atom.getCharge() != 0)
		return true;
	    if (atom.getQProp("H") != null)
		atno = 200;
	    else if (atom.getValenceProp() >= 0)
                atno = 201;
	    else if (atom.getQProp("X") != null)
		atno = 202;
	    else if (atom.getQProp("R") != null)
		atno = 203;
	    else if (atom.getQProp("r") != null)
		atno = 204;
	    else if (atom.getQProp("u") != null)
		atno = 213;
	    else if (atom.getQProp("s") != null)
		atno = 211;
	    else if (atom.getQProp("rb") != null)
		atno = 212;
	    else if (atom.getQProp("h") != null)
		atno = 212;
	    else if (atom.getQProp("D") != null)
		atno = 212;
	    else if (arom == 2)
		atno = 205;
	    else if (arom == 1)
		atno = 206;
	    else if (aliasstr != null)
		atno = 208;
	    else if (atom.getStereoGroupType() != 0)
		return true;
	} else if ((atno == 6) && (querystr != null))
	    atno = 207;
	else if (atno == 111)
	    return true;
	// Codes 1 to 109 are checked against the element list, atoms carrying an alias or query string
	// against atomStrings, 209 and 210 always pass, and every other code is checked against
	// queryAtoms. A null list allows all.
	Integer anoobj = new Integer(atno);
	if ((atno > 0) && (atno < 110))
	    return (elements==null || elements.contains(anoobj));
	else if ((aliasstr != null) || (querystr != null))
	    return (atomStrings==null || atomStrings.contains(anoobj));
	else if (atno == 209)
	    return true;
	else if (atno == 210)
	    return true;
	else
	    return (queryAtoms==null || queryAtoms.contains(anoobj));
    } else if (piece.isBond()) {
	// A bond passes when any condition holds: the 0x40000000 bit is set with reactions enabled,
	// flags are 1 to 3, there is no extra-bond list or its flags are listed, or the flags equal
	// one of three fixed values.
	int bondType = piece.getBond(0).getFlags();
	return (((bondType & 0x40000000) != 0 && reactionSupported)
	    || (bondType>=1 && bondType<=3)
	    || extraBonds==null || extraBonds.
		    contains(new Integer(bondType))
	    || bondType==2561
	    || bondType==5121
	    || bondType==258);
    }
    // Pieces that are neither sgroup, atom nor bond are accepted.
    return true;
}

public void initAllowedSyms(String elements, String bonds, String queryAtoms,
        String smarts, String atoms) {
    // Elements are parsed with atom set to true, so only element symbols and intervals count,
    // never the name table.
    this.elements = readsyms(elements, true, true);
    extraBonds = readsyms(bonds, false, false);
    // When both lists are given, "any" and "hetero" are prepended to the parameter, so they stay
    // allowed alongside the listed query atoms.
    if (queryAtoms != null && smarts != null)
	queryAtoms = "any,hetero," + queryAtoms;
    this.queryAtoms = readsyms(queryAtoms, true, false);
    atomStrings = readsyms(atoms, true, false);
}

public Point getCorner() {
    return painter.getCorner();
}

public void setMObjectPlugger(MObjectPlugger plugger) {
    this.mObjectPlugger = plugger;
}

public MObjectPlugger getMObjectPlugger() {
    return mObjectPlugger;
}
/**
 * Also overwrites the corner stored for the current history entry, so undoing back to this entry
 * restores the new corner. Requires molHistCur to be at least 0.
 */
public void setCorner(Point c) {
    painter.setCorner(c);
    cornerHist[molHistCur] = getCorner();
}

public MolPainter getPainter() {
    return painter;
}

public void setPainter(MolPainter p) {
    painter = p;
}
/**
 * Read by isAllowed when checking bond flags that carry the 0x40000000 bit.
 */
public void setReactionSupported(boolean val) {
    reactionSupported = val;
}
public boolean isReactionSupported() {
    return reactionSupported;
}
public void setChiralitySupport(int val) {
    chiralitySupport = val;
}
public int getChiralitySupport() {
    return chiralitySupport;
}

public int getLastBondFlags() {
    return lastBondFlags;
}

public synchronized void setInput(InputStream in) {
    inputStream = new DataInputStream(in);
}

/**
 * From now on every recording entry point writes here. A write error is printed and the edit still
 * runs.
 */
public synchronized void setOutput(OutputStream out) {
    outputStream = new DataOutputStream(out);
}

/**
 * Index within the graph union, taken under the molecule's lock.
 */
public final int indexOf(MolAtom atom) {
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
        return mol.getGraphUnion().indexOf(atom);
    }
}

public final int indexOf(MolBond bond) {
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
        return mol.getGraphUnion().indexOf(bond);
    }
}

/**
 * Replays one command recorded by the edit, abEdit, command and setScreenPointerPos methods. The
 * leading byte picks the payload: POINTERPOS carries three floats, other values below 10 a
 * modifier byte, 10 to 19 an edit index followed by its typed values, and 20 or more an atom or
 * bond edit with two ints. Reads must stay in the same order as the writes.
 */
public void read(DataInputStream in) throws IOException
{
    byte m = in.readByte();
    if (m == POINTERPOS) {
	setScreenPointerPos0(in.readFloat(), in.readFloat(), in.readFloat());
    } else if (m < 10) {
        // Command records: the index byte followed by the modifier byte, passed straight to
        // command0.
        command0(m, in.readByte());
    } else if (m < 20) {
        // Edit records: the tag names the overload that wrote them (RESET0 for edit(int), RESET1
        // for boolean, RESET for int, SELECTALL for double, UNSELECTALL for String, 15, 17 and 18
        // for the MObject overloads), followed by the edit index byte.
        byte param = in.readByte();
        switch (m) {
        case RESET0:
            edit0(param);
            break;
        case RESET1:
            edit0(param, in.readBoolean());
            break;
        case RESET:
            edit0(param, in.readInt());
            break;
        case SELECTALL:
            edit0(param, in.readDouble());
            break;
        case UNSELECTALL:
            // String payload: its length, then that many chars, matching writeInt(length) and
            // writeChars in edit(int, String).
            int len = in.readInt();
            char[] chars = new char[len];
            for (int i = 0; i < len; ++i)
                chars[i] = in.readChar();
            edit0(param, new String(chars));
            break;
        case 15:
            // The MObject overloads address their object by its index in the document, so replay
            // needs the same object order.
            edit0(param, in.readInt(), in.readInt());
            break;
        case 17:
            int idx = in.readInt();
            // A marker byte of 0 means a null colour; otherwise the ARGB int from getRGB is read
            // back with its alpha.
            Color col = in.readByte() == 0 ? null : new Color(in.readInt(), true);
            edit0(param, idx, col);
            break;
        case 18:
            edit0(param, in.readInt(), in.readDouble());
            break;
        }
    } else {
        // Tags of 20 and up are abEdit records: an index plus two ints.
        abEdit0(m, in.readInt(), in.readInt());
    }
}

// sets an atom or bond attribute
public synchronized boolean abEdit(int index, int theid, int paramval) {
    // The record is written before the change so replay follows call order; an IOException is
    // printed and ignored.
    if (outputStream != null)
    try {
        outputStream.writeByte(index);
        outputStream.writeInt(theid);
        outputStream.writeInt(paramval);
    } catch (IOException e) {
        e.printStackTrace();
    }
    return abEdit0(index, theid, paramval);
}

/**
 * Applies one attribute change to the atom or bond with index theid in the graph union. theid -1
 * targets atom or bond 0 of the piece instead, still under the document's lock. An out-of-range
 * index leaves atom or bond null, so the case does nothing. History is recorded only when doit
 * ends up true.
 */
private boolean abEdit0(int index, int theid, int paramval) {
    Molecule mol = getMol();
    Molecule himg = mol;
    if (theid == -1) {
	himg = getPiece();
	theid = 0;
    }
    boolean doit = false;
    synchronized (mol.getLock()) {
	MoleculeGraph gu = himg.getGraphUnion();
	MolAtom atom = theid<gu.getAtomCount() ? gu.getAtom(theid) : null;
	MolBond bond = theid<gu.getBondCount() ? gu.getBond(theid) : null;

	switch (index) {
	case ATOM_MASSNO:
	    if (atom != null) {
		atom.setMassno(paramval);
		// The sgroup containing an atom is dissolved when that atom's own attributes change, here
		// and in most cases below.
		ungroupSgroupOf(atom);
		doit = true;
	    }
	    break;
	case ATOM_CHARGE:
	    if (atom != null) {
		atom.setCharge(paramval);
		// Charge and radical changes are followed by a valence recheck.
		atom.valenceCheck();
		ungroupSgroupOf(atom);
		doit = true;
	    }
	    break;
	case ATOM_RADICAL:
	    if (atom != null) {
		atom.setRadical(paramval);
		atom.valenceCheck();
		ungroupSgroupOf(atom);
		doit = true;
	    }
	    break;
	case ATOM_RGROUP:
	    if (atom != null) {
		// clear() wipes the atom, so the repetition bounds are saved and put back around it and a
		// link-node setting survives the change to an R-group atom.
		int minrep = atom.getMinRepetitions();
		int maxrep = atom.getMaxRepetitions();
		atom.clear();
		atom.setMinRepetitions(minrep);
		atom.setMaxRepetitions(maxrep);
		atom.setAtno(115);
		atom.setMassno(0);
		atom.setRgroup(paramval);
		atom.valenceCheck();
		ungroupSgroupOf(atom);
		doit = true;
	    }
	    break;
	case ATOM_STEREO:
	    if (atom != null) {
		// A value of 0 is ignored, and gu.setChirality reports whether anything changed.
		if (paramval != 0) {
		    ungroupSgroupOf(atom);
		    doit = (gu.setChirality(theid, paramval));
		}
	    }
	    break;
	case ATOM_RXNSTEREO:
	    if ((atom != null) && (atom.getReactionStereo() != paramval)) {
		ungroupSgroupOf(atom);
	        atom.setReactionStereo(paramval);
		doit = true;
	    }
	    break;
	case ATOM_ENHANCEDSTEREO:
	    if (atom != null) {
		// Encoding: the low 16 bits hold the group type and, for types 2 and 3 only, the bits from
		// 16 up hold the group number. Type 2 in group 5 is 2 | 5<<16 = 327682; other types
		// compare on the type alone.
		int currentVal = atom.getStereoGroupType() & 0xFFFF;
		if ((currentVal == 2) || (currentVal == 3)) {
		    currentVal |= atom.getStereoGroupNumber() << 16;
		}
	        if (currentVal != paramval) {
		    ungroupSgroupOf(atom);
		    int paramType = paramval & 0xFFFF;
		    atom.setStereoGroupType(paramType);
		    if ((paramType == 2) || (paramType == 3)) {
			atom.setStereoGroupNumber(paramval >> 16);
		    }
		    doit = true;
		}
	    }
	    break;
        case ATOM_MAP:
            if (atom != null && atom.getAtomMap() != paramval) {
                atom.setAtomMap(paramval);
                doit = true;
            }
            break;
	case ATOM_LINKNODE_MINREP:
	    // createLinkNode historizes by itself when something changes, so doit stays false here and
	    // no second history entry is made.
	    createLinkNode(index, theid, paramval);
	    doit = false;
	    break;
	case ATOM_LINKNODE_MAXREP:
	    createLinkNode(index, theid, paramval);
	    doit = false;
	    break;
        case BOND_FLAGS:
            if (bond != null && bond.getFlags() != paramval) {
		ungroupSgroupOf(bond);
                // setBondFlags swaps in a new bond object in the molecule and the selection, so
                // the old bond reference is stale afterwards.
                MolBond newBond = setBondFlags(bond, paramval);
                MolAtom a1 = newBond.getAtom1(), a2 = newBond.getAtom2();
                a1.valenceCheck();
                a2.valenceCheck();
                doit = true;
            }
            break;
	}
    }
    if (doit)
	historize();
    return doit;
}

/**
 * Writes tag RESET0 and the index byte, then runs edit0.
 */
public synchronized boolean edit(int experted) {
    if (outputStream != null)
    try {
        outputStream.writeByte(RESET0);
        outputStream.writeByte(experted);
    } catch (IOException e) {
        e.printStackTrace();
    }
    return edit0(experted);
}

public boolean edit0(int experted) {
    MDocument doc, mdoc = this.document;
    Molecule mol = getMol();
    boolean doit = false;
    // All cases run under the molecule's lock. The reset and selection cases return early, so they
    // never historize.
    synchronized (mol.getLock()) {
	switch (experted) {
	case RESET0:
	    // Resets only the pointer, pointed-object and move state.
	    reset0();
	    return true;
	case RESET1:
	    clearCurfrag();
	    bondrawMode = false;
	    return true;
	case RESET:
	    clearCurfrag();
	    bondrawMode = false;
	    // The nested edit0 is not recorded itself; replaying the RESET record repeats it through
	    // this same path.
	    edit0(UNSELECTALL);
	    reset0();
	    return true;
	case SELECTALL:
	    // Rebuilds the selection from scratch: every atom and bond of the graph union is fused
	    // into the selection graph. Every object except the chemical structure that holds the main
	    // molecule is then added.
	    selectionDoc.clear();
	    sketchMode.reset();

	    MoleculeGraph moldoc = selectionDoc.getMainMoleculeGraph();
	    MoleculeGraph gu = mol.getGraphUnion();
	    moldoc.fuse(gu);
	    for (int i = 0; i < document.getObjectCount(); ++i) {
		MObject obj = document.getObject(i);
		if (obj instanceof MChemicalStruct) {
		    if (((MChemicalStruct) obj).getMoleculeGraph() != mol)
			selectionDoc.addObject(obj);
		} else
		    selectionDoc.addObject(obj);
	    }
	    select();
	    return true;
	case UNSELECTALL:
	    unselect();
	    select();
	    return true;
	case UNSELECTALL_EXCEPT_SUBSELECTION:
	    // Keeps only a single selected text box and the object holding a text selection, and drops
	    // everything else from the selection.
	    MTextBox foc = getTheSelectedMTextBox();

	    selectionDoc.clear();
	    selectionDoc.setObjectContainingSelection(
		getDocument().getObjectContainingSelection());
	    if (foc != null)
		selectionDoc.addObject(foc);
	    getDocument().selectAllObjects(false);
	    selectionDoc.selectAllObjects(true);
	    rationalizeSelectionWithoutUpdateFocus();
	    return true;
	case HFLIP:
	case VFLIP:
	    // Flips the selection, or the whole document when nothing is selected.
	    doc = selectionDoc.isEmpty() ? document : selectionDoc;
	    if (!doc.isEmpty()) {
		CTransform3D itm = new CTransform3D(), tm = new CTransform3D();
		// The mirror about the centre a is built as T(a)·M·T(-a); setting m00 to -1 mirrors x and
		// setting m11 to -1 mirrors y.
		DPoint3 a = doc.calcCenter();
		itm.setTranslation(-a.x, -a.y, -a.z);
		tm = new CTransform3D();
		if (experted == HFLIP)
		    tm.m00 = -1;
		else
		    tm.m11 = -1;
		tm.setTranslation(a);
		tm.mul(itm);
		// The mirror is then combined with the painter's rotation R and its inverse, as
		// R⁻¹·(T(a)·M·T(-a)·R), and that product is applied to doc.
		CTransform3D rtm = painter.getRTransformRef();
		tm.mul(rtm);
		painter.getInvRTransform(itm);
		itm.mul(tm);
		doc.transform(itm);
		doit = true;
	    }
	    break;
	case DELSEL:
	    if (selectionDoc.isEmpty())
		break;
	    // Walks backwards because objects are removed from the selection document inside the loop.
	    for (int i = selectionDoc.getObjectCount() - 1; i >= 0; --i) {
		MObject robj = selectionDoc.getObject(i);
		if (robj instanceof MChemicalStruct) {
		    moldoc = ((MChemicalStruct) robj).getMoleculeGraph();
		    // Each selected atom is removed from the main document after its sgroup is dissolved;
		    // the selection graph itself is emptied afterwards.
		    for (int j = moldoc.getAtomCount() - 1; j >= 0; --j) {
			MolAtom atom = moldoc.getAtom(j);
			ungroupSgroupOf(atom);
			mdoc.removeAtom(atom);
		    }
		    moldoc.removeAll();
		} else { // MObject
		    mdoc.removeObject(robj);
		    selectionDoc.removeObject(robj);
		}
	    }
	    // A reaction left with one component or none turns back into a plain molecule before the
	    // reaction structures are rebuilt.
	    restoreNonReactionIfPossible();
	    rebuildReaction();
	    doit = true;
	    reset0();
	    break;
	case CLEAR:
	    mdoc.clear();
	    selectionDoc.clear();
	    restoreNonReactionIfPossible();
	    reset0();
	    doit = true;
	    break;
	case SGROUP_CONTRACT_ALL:
	    // Sgroup and mapping operations live in modules loaded by name. A missing module or a null
	    // result counts as no change.
	    doit = callBoolean("SgroupUtil.contractAll", null);
	    break;
	case SGROUP_EXPAND_ALL:
	case SGROUP_UNGROUP_ALL:
	    doit = callBoolean("SgroupUtil.expandOrUngroupAll", 
			new Integer(experted));
	    break;
	case MAPATOMS:
	case UNMAPATOMS:
	    doit = callBoolean("AtomMapper.mapAtoms", new Integer(experted));
	    break;
	}
    }
    if (doit)
	historize();
    return doit;
}

/**
 * Looks at the selected atoms, or at the whole molecule when nothing is selected, and stops at the
 * first atom with a map number above 0.
 */
public boolean hasMappedAtom() {
    boolean retval = false;
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    selGraph = selGraph != null && ! selGraph.isEmpty() ? selGraph : getMol();
    for (int i=0; ! retval && i < selGraph.getAtomCount(); ++i)
        retval = selGraph.getAtom(i).getAtomMap() > 0;
    return retval;
}

/**
 * Without a selection, the molecule's own search decides. With one, a selected sgroup atom counts
 * as expandable, and an atom inside an Expandable sgroup counts as expandable while the group is
 * collapsed and as contractable while it is expanded.
 */
public boolean hasContractableOrExpandableSgroup(boolean contractable) {
    boolean retval = false;
    Molecule mol = getMol();
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    if (mol.getSgroupCount() != 0) {
        if (selGraph.isEmpty()) {
            boolean hasExp = mol.findExpandableSgroup() != null,
                hasCon = mol.findContractableSgroup() != null;
            retval = (hasExp && !contractable) || (hasCon && contractable);
        } else {
            boolean hasExp = false, hasCon = false;
            for (int i=0; i < selGraph.getAtomCount(); ++i) {
                MolAtom atom = selGraph.getAtom(i);
                if (atom instanceof SgroupAtom)
                    hasExp = true;
                else {
                    Sgroup sg = mol.findSgroupContaining(atom);
                    if (sg != null) {
                        if (sg instanceof Expandable)
                            hasExp |= ! ((Expandable)sg).isExpanded();
                        if (sg instanceof Expandable)
                            hasCon |= ((Expandable)sg).isExpanded();
                    }
                }
            }
            retval = (hasExp && !contractable) || (hasCon && contractable);
        }
    }
    return retval;
}

/**
 * True as soon as one atom (a selected one, or any atom when nothing is selected) is an sgroup
 * atom or lies in a sgroup that is not a data sgroup.
 */
public boolean hasUngroupableSgroup() {
    Molecule mol = getMol();
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    MoleculeGraph graph = selGraph.isEmpty() ? mol.getGraphUnion() : selGraph;
    for (int i = 0; i < graph.getAtomCount(); ++i) {
        MolAtom a = graph.getAtom(i);
        if (a instanceof SgroupAtom)
            return true;
        else {
            Sgroup sg = mol.findSgroupContaining(a);
            if (sg != null && ! (sg instanceof DataSgroup)) {
                return true;
            }
        }
    }
    return false;
}

/**
 * Requires a non-empty selection whose atoms all share one parent graph, none of them an sgroup
 * atom or already in a sgroup. The loop stops at the first violation.
 */
public boolean isSgroupCreationPossible() {
    Molecule mol = getMol();
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    int atomcount = selGraph.getAtomCount();
    boolean enabled = atomcount != 0;
    CGraph cg = null;
    for (int i = 0; i < atomcount && enabled; ++i) {
	MolAtom atom = selGraph.getAtom(i);
	CGraph cgi = atom.getParent();
	if (cg == null)
	    cg = cgi;
	if ((atom instanceof SgroupAtom) ||
	    (mol.findSgroupContaining(atom) != null) ||
	    (cg != cgi)) {
	    enabled = false;
	}
    }
    return enabled;
}

/**
 * Data sgroups may cover the whole molecule, so an empty selection blocks creation only when the
 * molecule has no atoms either.
 */
public boolean isDataSgroupCreationPossible() {
    int acnt = selectionDoc.getMainMoleculeGraph().getAtomCount();
    if (acnt == 0) {
	acnt = getMol().getAtomCount();
    }
    return acnt != 0;
}

public boolean hasDataSgroup() {
    return getCurrentDataSgroup() != null;
}

/**
 * Searches in a fixed order and returns the first hit: data sgroups of selected atoms, then the
 * sgroup at the pointer, then the data sgroup reached from the pointed atom, sgroup or either end
 * of the pointed bond.
 */
public DataSgroup getCurrentDataSgroup() {
    Molecule mol = getMol();
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    MoleculeGraph graph = selGraph.isEmpty() ? mol.getGraphUnion() : selGraph;
    for (int i = 0; i < selGraph.getAtomCount(); ++i) {
        DataSgroup sgi = getDataSgroupOfAtom(selGraph.getAtom(i), mol);
        if (sgi != null) {
	    return sgi;
	}
    }

    // the data sgroup at the pointer
    DPoint3 p = getPointerPos();
    // findSgroupAt also rewrites pntSgroups and the label flag as a side effect.
    Sgroup sg = findSgroupAt(p.x, p.y);
    if (sg instanceof DataSgroup) {
	return (DataSgroup) sg;
    }

    // otherwise the data sgroup of the pointed object
    PointedObject po = getPointedObject();
    if (po instanceof AtomPO) {
	DataSgroup sgi = getDataSgroupOfAtom(((AtomPO) po).getAtom(), mol);
	if (sgi != null) {
	    return sgi;
	}
    } else if (po instanceof SgroupPO) {
	SgroupPO spo = (SgroupPO) po;
	if (spo.getSgroup() instanceof DataSgroup) {
	    return (DataSgroup) spo.getSgroup();
	}
    } else if (po instanceof BondPO) {
	BondPO bpo = (BondPO) po;
	DataSgroup sgi = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
	if (sgi != null) {
	    return sgi;
	}
	DataSgroup sgi2 = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
	if (sgi2 != null) {
	    return sgi2;
	}
    }

    return null;
}

/**
 * Returns the first data sgroup, in the molecule's sgroup order, that contains the atom; sgroup
 * atoms never match.
 */
private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol) {
    DataSgroup sgi = null;

    if (!(a instanceof SgroupAtom)) {
	for (int j = 0; j < mol.getSgroupCount(); ++j) {
	    Sgroup sgj = mol.getSgroup(j);
	    if ((sgj instanceof DataSgroup) && (sgj.indexOf(a) != -1)) {
		sgi = (DataSgroup) sgj;
		return sgi;
	    }
	}
    }
    
    return sgi;
}

/**
 * Accepts exactly one or exactly three selected atoms, all within one fragment.
 */
public boolean isLinkNodeCreationPossible() {
    Molecule mol = getMol();
    MoleculeGraph selGraph = selectionDoc.getMainMoleculeGraph();
    int acnt = selGraph.getAtomCount();
    return (acnt == 1 || acnt == 3) &&  (selGraph.getFragCount() == 1);
}

public synchronized boolean edit(int index, boolean doit) {
    if (outputStream != null)
    try {
	outputStream.writeByte(RESET1);
	outputStream.writeByte(index);
	outputStream.writeBoolean(doit);
    } catch (IOException e) {
	e.printStackTrace();
    }
    return edit0(index, doit);
}

private boolean edit0(int index, boolean doit) {
    Molecule mol = getMol();
    switch (index) {
    // The sketch mode receives doit. False cancels the drag by restoring a clone of the current
    // history entry; neither branch historizes.
    case ENDDRAG:
        sketchMode.buttonUp(0, doit);
        dragged = false;
        mouseInside = true;
        if (!doit) {
	    setDocument(molHist[molHistCur].cloneDocument(), false); // restore the last historized document
	    sketchMode.reset();
        }
        return true;
    case HYDROGENIZE:
    try {
	synchronized (mol.getLock()) {
	    MoleculeGraph g = mol;
	    // Works on the selection graph when there is one, otherwise on the whole molecule. False
	    // from hydrogenize means nothing changed and skips historize.
	    if (hasSelection())
		g = getSelectionMolecule();
	    if (!g.hydrogenize(doit))
		return false;
	}
    } catch (Throwable t) {
	// Any failure rolls the document back to the current history entry and reports the throwable
	// to the canvas.
	internalError(t);
	return false;
    }
	break;
    case LP_ADD_OR_REMOVE:
    try {
	synchronized (mol.getLock()) {
	    MoleculeGraph g = mol;
	    if (hasSelection())
		g = getSelectionMolecule();
	    // Whether lone pairs were added or removed is judged by the atom count before and after;
	    // an equal count returns false without historizing.
	    int natom = g.getAtomCount();
	    if (doit)
		g.addExplicitLonePairs();
	    else
		g.removeExplicitLonePairs();
	    if (g.getAtomCount() == natom)
		return false;
	}
    } catch (Throwable t) {
	internalError(t);
	return false;
    }
	break;
    case ABSSTEREO:
	synchronized (mol.getLock()) {
	    // Always historized, even when the flag already had this value.
	    mol.setAbsStereo(doit);
	}
	break;
    default:
	return false;
    }

    historize();
    return true;
}

/**
 * Writes tag RESET, the index byte and theid, then runs edit0.
 */
public synchronized boolean edit(int index, int theid) {
    if (outputStream != null)
    try {
	outputStream.writeByte(RESET);
	outputStream.writeByte(index);
	outputStream.writeInt(theid);
    } catch (IOException e) {
	e.printStackTrace();
    }
    return edit0(index, theid);
}

public boolean edit0(int index, int theid) {
    Molecule mol = getMol();
    MoleculeGraph gu = mol.getGraphUnion();
    Object lock = mol.getLock();
    switch (index) {
    case RMNODE:
	// theid indexes the graph union. The AtomActions module performs the removal, and a false
	// result from it skips historize.
	MolAtom atom = gu.getAtom(theid);
	ungroupSgroupOf(atom);
	if (! callBoolean("AtomActions.remove", atom))
            return false;
	break;
    case RMEDGE:
	// For an arrow, both end atoms also leave the selection and the document, not only the bond.
	synchronized (lock) {
	    MDocument doc = getDocument();
	    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
	    MolBond bond = gu.getBond(theid);
	    ungroupSgroupOf(bond);
	    selmol.removeEdge(bond);
	    mol.removeEdge(bond);
	    if (bond.isArrow()) { //handling arrows
		MolAtom a1 = bond.getAtom1();
		MolAtom a2 = bond.getAtom2();
		selmol.removeNode(a1);
		selmol.removeNode(a2);
		doc.removeAtom(a1);
		doc.removeAtom(a2);
	    }
        }
	break;
    case RGROUP_APO:
	changeAttach(theid);
	break;
    case HALIGNTOBOND:
	alignToBond(theid, false);
	break;
    case VALIGNTOBOND:
	alignToBond(theid, true);
	break;
    case RXN_GROUPFRAGS:
	rxnGroupFrags(theid);
	break;
    case BRANCH:
        // Returns before historize; the result says whether the module reported a branch.
        return branch(gu.getAtom(theid)) != 0;
    case SGROUP_CONTRACT:
    case SGROUP_EXPAND:
    case SGROUP_UNGROUP:
    case SGROUP_REMOVE:
	// The index and the target id go to the module as an int pair.
	if (! callBoolean("SgroupUtil.editSgroup", new int[] {index, theid}))
            return false;
	break;
    case AROMATIZE:
    case DEAROMATIZE:
	try {
	    synchronized (mol.getLock()) {
		MoleculeGraph g = mol;
		if (hasSelection())
		    g = getSelectionMolecule();
		// AROMATIZE passes theid to aromatize as its argument; DEAROMATIZE calls aromatize(false).
		if (index == AROMATIZE)
		    g.aromatize(theid);
		else
		    g.aromatize(false);
	    }
	} catch (Throwable t) {
	    internalError(t);
	    return false;
	}

	break;
    default:
	return false;
    }

    historize();
    return true;
}

/**
 * Moves the selected fragment into the reaction as component theid: a plain copy is added and the
 * selection graph is emptied. It works for a reaction, or for an R-group molecule whose root is a
 * reaction; otherwise nothing changes. edit0 historizes afterwards.
 */
private void rxnGroupFrags(int theid) {
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
	RxnMolecule rmol = null;
	RgMolecule rgmol = null;
	if (mol instanceof RxnMolecule) {
	    rmol = (RxnMolecule) mol;
	} else if (mol instanceof RgMolecule) {
	    rgmol = (RgMolecule) mol;
	    Molecule root = rgmol.getRoot();
	    if (root instanceof RxnMolecule) {
		rmol = (RxnMolecule) root;
	    }
	}
	if (rmol != null) {
	    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
	    Molecule m = new Molecule();
	    selmol.clonelesscopy(m);
	    rmol.addStructure(m, theid, true);
	    if (rgmol != null) {
		rgmol.setRoot(rmol);
	    }
	    selmol.removeAll();
	}
    }
}

/**
 * Cycles the attachment value of atom theid and adjusts the other atoms of its fragment. A set
 * value moves on: 1 becomes 3, anything else becomes 0. With a new 0, a partner holding 2 drops to
 * 1; with a new 3, every partner is cleared. An unset atom takes one more than the highest partner
 * value; if a partner holds 2 or 3, that partner is cleared and this atom gets 2 or 1. Example:
 * with one partner at 1, a fresh atom gets 2.
 */
private void changeAttach(int theid) {
    Molecule mol = getMol();
    MoleculeGraph gu = mol.getGraphUnion();
    int[] fragids = gu.getFragIds();
    int fragid = fragids[theid];
    MolAtom atom = gu.getAtom(theid);
    Sgroup atomParent = mol.findSgroupContaining(atom);
    int ap = atom.getAttach();
    Vector v = new Vector();
    v.addElement(atom);

    if (ap != 0) {
        int newtype = ap == 1 ? 3 : 0;
        atom.setAttach(newtype, atomParent);
        for (int i = fragids.length - 1; i >= 0; --i)
            if (fragids[i] == fragid && i != theid) {
		Sgroup atomParentI = mol.findSgroupContaining(atom);
                MolAtom atomi = gu.getAtom(i);
                int api = atomi.getAttach();
                if (api > 0) {
                    if (newtype == 0) {
                        if (api == 2)
                            api = 1;
                    } else
                        api = 0;
                    atomi.setAttach(api, atomParentI);
                    v.addElement(atomi);
                }
            }
    } else {
	int apmax = 0;
	MolAtom a = null;
        for (int i = fragids.length - 1; i >= 0; --i)
            if (fragids[i] == fragid && i != theid) {
		MolAtom atomi = gu.getAtom(i);
		int api;
		if ((api = atomi.getAttach()) > apmax) {
		    apmax = api;
		    a = atomi;
		}
	    }
        if (apmax < 2)
            atom.setAttach(apmax + 1, atomParent);
        else {
	    a.setAttach(0);
	    atom.setAttach(apmax == 2 ? 2 : 1, atomParent);
	    v.addElement(a);
	}
    }
    // Implicit hydrogens are zeroed, and every atom whose value changed rechecks its valence.
    atom.setImplicitHcount(0);
    for (int i = 0; i < v.size(); ++i)
	((MolAtom)v.elementAt(i)).valenceCheck();
}

/**
 * Rotates, in the molecule plane around the bond midpoint, the fragment containing the bond plus
 * every fragment that holds a selected atom, so that the bond lies horizontal or vertical.
 */
private void alignToBond(int theid, boolean vertical) {
    MoleculeGraph gu = getMol().getGraphUnion();
    synchronized (gu.getLock()) {
	MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();

	MolBond bond = gu.getBond(theid);
	MolAtom a1 = bond.getAtom1();
	MolAtom a2 = bond.getAtom2();
	SelectionMolecule fragmol = new SelectionMolecule();
	gu.findFrag(gu.indexOf(a1), fragmol);
	for (int i = selmol.getAtomCount() - 1; i >= 0; --i)
	    gu.findFrag(gu.indexOf(selmol.getAtom(i)), fragmol);

	bond.getLength();

	// Example for bond (0,0)→(1,1): horizontal gives dx 1, dy -1 and rz -π/4, laying the bond
	// along x; vertical gives dx 1, dy 1 and rz π/4. dx is never negative, so the turn stays
	// within ±90°.
	double x = a2.getX() - a1.getX();
	double y = a2.getY() - a1.getY();
	double dx, dy;
	if (vertical) {
	    if (y > 0.0) {
		dx = y;
		dy = x;
	    } else {
		dx = -y;
		dy = -x;
	    }
	} else {
	    if (x > 0.0) {
		dx = x;
		dy = -y;
	    } else {
		dx = -x;
		dy = y;
	    }
	}
	double rz = Math.atan2(dy, dx);
	DPoint3 ro = new DPoint3((a1.getX() + a2.getX()) / 2.0,
		(a1.getY() + a2.getY()) / 2.0, 0);
	// Uses the shared scratch transform, overwriting any earlier value.
	CTransform3D tm = transformMatrix;
	tm.setRotation(0.0, 0.0, 1.0, rz);
	tm.setRotationCenter(ro);
	fragmol.transform(tm);
    }
}

/**
 * Recorded with tag SELECTALL. The value is only stored; no history entry is made.
 */
public synchronized void edit(int index, double value) {
    if (outputStream != null)
    try {
	outputStream.writeByte(SELECTALL);
	outputStream.writeByte(index);
	outputStream.writeDouble(value);
    } catch (IOException e) {
	e.printStackTrace();
    }
    edit0(index, value);
}

/**
 * Recorded with tag UNSELECTALL. With recording on, param must be non-null because its length is
 * written first.
 */
public synchronized boolean edit(int index, String param) {
    if (outputStream != null)
    try {
        outputStream.writeByte(UNSELECTALL);
        outputStream.writeByte(index);
        outputStream.writeInt(param.length());
        outputStream.writeChars(param);
    } catch (IOException e) {
        e.printStackTrace();
    }
    return edit0(index, param);
}

private boolean edit0(int index, String param) {
    Object lock = getMol().getLock();
    switch (index) {
    // Superatom and multiple sgroups are built in the parent molecule of the first selected atom,
    // so the selection must hold at least one atom. Each selected atom joins the new sgroup, then
    // the selection is dropped and the state historized.
    case SGROUP_CREATE_SUP:
	synchronized (lock) {
	    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
	    Molecule mol = (Molecule) selmol.getAtom(0).getParent();
	    Sgroup sgr = new SuperatomSgroup(mol);
	    sgr.setSubscript(param);
	    for (int i = 0; i < selmol.getAtomCount(); ++i)
		mol.setSgroupParent(selmol.getAtom(i), sgr, true);
	    unselect();
	    historize();
	}
        return true;
    case SGROUP_CREATE_MUL:
	synchronized (lock) {
	    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
	    Molecule mol = (Molecule) selmol.getAtom(0).getParent();
	    Sgroup sgr = new MultipleSgroup(mol, false);
	    sgr.setSubscript(param);
	    for (int i = 0; i < selmol.getAtomCount(); ++i)
		mol.setSgroupParent(selmol.getAtom(i), sgr, true);
	    // Every member also becomes a repeating-unit atom of the multiple sgroup.
	    for (int i = 0; i < selmol.getAtomCount(); ++i)
		((MultipleSgroup)sgr).setRepeatingUnitAtom(selmol.getAtom(i), true);
	    unselect();
	    historize();
	}
        return true;
    case SGROUP_CREATE_DAT:
	synchronized (lock) {
	    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
	    int acnt = selmol.getAtomCount();
	    // An empty selection makes the data sgroup cover the whole molecule.
	    if (acnt == 0) {
		selmol = getMol();
	    }
	    Molecule mol = (Molecule) selmol.getAtom(0).getParent();
	    DataSgroup sgr = new DataSgroup(mol);
	    fillDataSgroupFromString(sgr, param);

	    for (int i = 0; i < selmol.getAtomCount(); ++i) {
		    mol.setSgroupParent(selmol.getAtom(i), sgr, true);
	    }
	    // A detached label is placed at the middle of the sgroup's objects, offset by +1 in x and
	    // in y.
	    if (sgr.isDataDetached()) {
		// we set a position for drawing this data sgroup
		DPoint3 meanpoint = new DPoint3();
		sgr.getObjectsMiddle(meanpoint);
		meanpoint.x = meanpoint.x 
			+ 1.0;
		meanpoint.y = meanpoint.y 
			+ 1.0;
		sgr.setAbsoluteXY(meanpoint);
	    }
	    unselect();
	    historize();
	}
	return true;
    case SGROUP_EDIT_DAT:
	boolean doit = false;
	synchronized (lock) {
	    DPoint3 labelPos = null;
	    // Edits the preset dataSgroupObject. A label that was already detached keeps its position;
	    // only a newly detached one gets the default offset.
	    DataSgroup sgroup = dataSgroupObject;
	    if (sgroup.isDataDetached()) {
		// saves the position
		labelPos = sgroup.getAbsoluteXY();
	    }

            doit = fillDataSgroupFromString(sgroup, param);
	    if (doit && sgroup.isDataDetached()) {
		// we set a position for drawing this data sgroup
		if (labelPos == null) {
		    labelPos = new DPoint3();
		    sgroup.getObjectsMiddle(labelPos);
		    labelPos.x = labelPos.x 
			    + 1.0;
		    labelPos.y = labelPos.y 
			    + 1.0;
		}
		sgroup.setAbsoluteXY(labelPos);
	    }
	    unselect();
	    // Historized only when at least one field changed.
	    if (doit) {
		historize();
	    }
	}
	return doit;
    }
    return false;
}

/**
 * Reads eleven fields in order: absolute placement, data, detached, displayed chars, displayed
 * lines, field name, query code, query operator, tag, unit displayed and units. Each field that
 * differs is written, which makes the result true. A missing token throws NoSuchElementException
 * and a bad number NumberFormatException.
 */
private boolean fillDataSgroupFromString(DataSgroup sgr, String param) {
    boolean doit = false;

    // StringTokenizer skips empty tokens between delimiters, so an empty field cannot be sent as
    // nothing. Units therefore use U+9998 as their empty marker and the query fields use the word
    // none.
    StringTokenizer st = new StringTokenizer(param, "\u9999", false);
    
    // absolute placement
    boolean absplacement = booleanValue(st.nextToken());
    if (sgr.isAbsolutePlacement() != absplacement) {
	sgr.setAbsolutePlacement(absplacement);
	doit = true;
    }
    // data
    String data = st.nextToken();
    if (sgr.getData() == null || ! sgr.getData().equals(data)) {
	sgr.setData(data);
	doit = true;
    }
    // detached
    boolean detached = booleanValue(st.nextToken());
    if (sgr.isDataDetached() != detached) {
	sgr.setDataDetached(detached);
	doit = true;
    }
    // displayed chars
    int displchars = Integer.parseInt(st.nextToken());
    if (sgr.getDisplayedChars() != displchars) {
	sgr.setDisplayedChars(displchars);
	doit = true;
    }
    // displayed lines
    int displlines = Integer.parseInt(st.nextToken());
    if (sgr.getDisplayedLines() != displlines) {
	sgr.setDisplayedLines(displlines);
	doit = true;
    }
    // fieldname
    String fieldname = st.nextToken();
    if (sgr.getFieldName() == null || ! sgr.getFieldName().equals(fieldname)) {
	sgr.setFieldName(fieldname);
	doit = true;
    }
    // querycode
    String querycode = st.nextToken();
    // "none" leaves the query code untouched.
    if (! querycode.equals("none") && (sgr.getQueryCode() == null 
	    || ! sgr.getQueryCode().equals(querycode))) {
	sgr.setQueryCode(querycode);
	doit = true;
    }
    // queryop
    String queryop = st.nextToken();
    // "none" clears the query operator instead.
    if (queryop.equals("none")) {
	queryop = null;
    }
    if (sgr.getQueryOp() == null 
	    || ! sgr.getQueryOp().equals(queryop)) {
	sgr.setQueryOp(queryop);
	doit = true;
    }
    // tag
    String tag = st.nextToken();
    // Only the first character of the tag token is used.
    if (sgr.getTag() != tag.charAt(0)) {
	sgr.setTag(tag.charAt(0));
	doit = true;
    }
    // unitdisplayed
    boolean unitdisp = booleanValue(st.nextToken());
    if (sgr.isUnitDisplayed() != unitdisp) {
	sgr.setUnitDisplayed(unitdisp);
	doit = true;
    }
    // units
    String units = st.nextToken();
    // The U+9998 marker stands for empty units.
    if (units.equals("\u9998")) {
	units = "";
    }
    if (sgr.getUnits() == null 
	    || ! sgr.getUnits().equals(units)) {
	sgr.setUnits(units);
	doit = true;
    }
    return doit;
}

/**
 * True only for "true" in any letter case; every other text gives false.
 */
private boolean booleanValue(String bstr) {
    return Boolean.valueOf(bstr).booleanValue();
}

/**
 * Unknown indexes are ignored, and no history entry is made.
 */
private void edit0(int index, double param) {
    switch (index) {
    case SETATOMSIZE:
	atomSize = param;
	break;
    case SETBONDWIDTH:
	bondWidth = param;
	break;
    case SETMERGEDST:
	mergedst = param;
	break;
    case SETSTICKDST:
	stickdst = param;
	break;
    }
}

public synchronized boolean edit(int index, Molecule mol) {
    MoleculeGraph moldoc = document == null ? null
	    : document.getMainMoleculeGraph();
    switch (index) {
    case SETMOL:
	// A null molecule becomes an empty RgMolecule.
	if (mol == null)
	    mol = new RgMolecule();
	// A molecule already inside a document brings that document along, objects included.
	if (mol.getDocument() != null) {
	    setDocument(mol.getDocument(), false);
	} else {
	    setDocument(new MDocument(mol), false);
	}
	reset0();
	// historize marks the document edited, so the flag is cleared right after and a newly set
	// molecule does not count as edited. Not written to the output stream; always returns false.
	historize();
	documentEdited = false;
	return false;
    default:
	return false;
    }
}

/**
 * SELSETSKETCHOBJ also lets the new mode act on the current selection. Not written to the output
 * stream.
 */
public synchronized boolean edit(int index, SketchMode paramsm) {
    switch (index) {
    case SETSKETCHOBJ:
	return setSketchMode(paramsm, false);
    case SELSETSKETCHOBJ:
	return setSketchMode(paramsm, true);
    default:
	return false;
    }
}

/**
 * Objects are addressed by document index, so an object not in the document is rejected before
 * anything is recorded.
 */
public synchronized boolean edit(int index, MObject obj, int val) {
    int idx = document.indexOf(obj);
    if (idx < 0)
	return false;
    if (outputStream != null)
    try {
	outputStream.writeByte(15);
	outputStream.writeByte(index);
	outputStream.writeInt(idx);
	outputStream.writeInt(val);
    } catch (IOException e) {
	e.printStackTrace();
    }
    return edit0(index, idx, val);
}

/**
 * The flag indexes require obj to be an MPolyline. Any index, even an unknown one, historizes once
 * the object exists.
 */
public synchronized boolean edit0(int index, int idx, int val) {
    MObject obj = document.getObject(idx);
    
    if (obj != null) {
	switch (index) {
	case MOVEOBJECTINSTACK:
	    document.moveObject(obj, val);
	    break;
	case REMOVEOBJECT:
	    // A removed object also leaves the selection, and pointer state is reset.
	    document.removeObject(obj);
	    selectionDoc.removeObject(obj);
	    reset0();
	    break;
	case SET_OBJECT_ARROW_HEAD_FLAGS:
	    ((MPolyline) obj).setArrowFlags(0, val);
	    break;
	case SET_OBJECT_ARROW_TAIL_FLAGS:
	    ((MPolyline) obj).setArrowFlags(1, val);
	    break;
	case SET_OBJECT_LINE_FLAGS:
	    ((MPolyline) obj).setFlags(val);
	    break;
	}
	historize();
	return true;
    }
    return false;
}

public synchronized boolean edit(int index, MObject obj, Color col) {
    int idx = document.indexOf(obj);
    if (idx < 0)
	return false;
    if (outputStream != null)
    try {
	outputStream.writeByte(17);
	outputStream.writeByte(index);
	outputStream.writeInt(idx);
	// Byte marker 0 records a null colour.
	if (col == null) {
	    outputStream.writeByte(0);
	} else {
	    outputStream.writeByte(1);
	    outputStream.writeInt(col.getRGB());
	}
    } catch (IOException e) {
	e.printStackTrace();
    }
    return edit0(index, idx, col);
}

private synchronized boolean edit0(int index, int idx, Color col) {
    MObject obj = document.getObject(idx);
    if (obj != null) {
	switch (index) {
	case SET_OBJECT_COLOR:
	    obj.setColor(col);
	    break;
	case SET_OBJECT_LINE_COLOR:
	    obj.setLineColor(col);
	    break;
	case SET_OBJECT_BG:
	    obj.setBackground(col);
	    break;
	}
	historize();
	return true;
    }
    return false;
}

public synchronized boolean edit(int index, MObject obj, double val) {
    int idx = document.indexOf(obj);
    if (idx < 0)
	return false;
    if (outputStream != null)
    try {
	outputStream.writeByte(18);
	outputStream.writeByte(index);
	outputStream.writeInt(idx);
	outputStream.writeDouble(val);
    } catch (IOException e) {
	e.printStackTrace();
    }
    return edit0(index, idx, val);
}

private synchronized boolean edit0(int index, int idx, double val) {
    MObject obj = document.getObject(idx);
    if (obj != null) {
	switch (index) {
	case SET_OBJECT_LINE_THICKNESS:
	    ((MPolyline) obj).setThickness(val);
	    break;
	// Arc angle applies only to polylines with exactly two points; other objects are left as they
	// are but still historized.
	case SET_OBJECT_LINE_ARC_ANGLE:
	    if ((obj instanceof MPolyline) && (((MPolyline) obj).getPointCount() == 2)) {
		((MPolyline) obj).setArcAngle(val);
	    }
	    break;
	// Head and tail share code through an offset from the first constant: TAIL_SKIP gives 0 and
	// HEAD_SKIP 1, while for arrow length and width the HEAD constant gives 0 and the TAIL
	// constant 1.
	case SET_OBJECT_LINE_TAIL_SKIP:
	case SET_OBJECT_LINE_HEAD_SKIP:
	    ((MPolyline) obj).setSkip(index - SET_OBJECT_LINE_TAIL_SKIP, val);
	    break;
	case SET_OBJECT_ARROW_HEAD_LENGTH:
	case SET_OBJECT_ARROW_TAIL_LENGTH:
	    ((MPolyline) obj).setArrowLength(index - SET_OBJECT_ARROW_HEAD_LENGTH, val);
	    break;
	case SET_OBJECT_ARROW_HEAD_WIDTH:
	case SET_OBJECT_ARROW_TAIL_WIDTH:
	    ((MPolyline) obj).setArrowWidth(index - SET_OBJECT_ARROW_HEAD_WIDTH, val);
	    break;
	}
	historize();
	return true;
    }
    return false;
}

/**
 * Turns selection-document membership into per-object flags: every document object off, every
 * selection object on, then arrows and focus are rationalized.
 */
void select() {
    Object lock = getMol().getLock();
    synchronized (lock) {
	document.selectAllObjects(false);
	selectionDoc.selectAllObjects(true);

	rationalizeSelection();
    }
}

/**
 * A selected text box that holds the focus loses it first, which lets setFocus remove it if empty
 * or historize its text change.
 */
public void unselect() {
    Object lock = getMol().getLock();
    synchronized (lock) {
	MTextBox foc = getTheSelectedMTextBox();
	if (foc != null && foc == document.getFocus())
	    setFocus(null);
	selectionDoc.selectAllObjects(false);
	selectionDoc.clear();
	document.setObjectContainingSelection(null);
    }
}

public void updateFocus() {
    setFocus(getTheSelectedMTextBox());
}

/**
 * An empty text box that loses the focus is deleted from the document and the selection. The
 * object holding a text selection is set only for a focused text box that has its own selection.
 */
public void setFocus(MObject obj) {
    MDocument doc = document;
    MObject oldobj = doc.getFocus();
    if (oldobj != null && oldobj != obj && oldobj instanceof MTextBox) {
	if (oldobj.isEmpty()) {
	    doc.removeObject(oldobj);
	    selectionDoc.removeObject(oldobj);
	    oldobj = null;
	}
    }
    doc.setFocus(obj);

    MTextBox foc = obj != null && obj instanceof MTextBox ? (MTextBox) obj : null;
    doc.setObjectContainingSelection(foc != null && foc.hasSelection() ? foc : null);

    // A text box that lost the focus is historized when its text differs from the box at the same
    // index in the previous history entry, or when that entry has no text box there.
    if (oldobj != null && oldobj != obj && oldobj instanceof MTextBox) {
	String oldtext = ((MTextBox) oldobj).getText();
	int oid = doc.indexOf(oldobj);
	MDocument bakdoc = molHistCur > 0 ? molHist[molHistCur-1] : null;
	if (bakdoc != null && oid < bakdoc.getObjectCount() &&
		bakdoc.getObject(oid) instanceof MTextBox) {
	    String origtext = ((MTextBox) bakdoc.getObject(oid)).getText();
	    if (! origtext.equals(oldtext))
		historize();
	} else {
	    historize();
	}
    }
}

private MTextBox getTheSelectedMTextBox() {
    MObject m = getTheSelectedMObject();
    return (m != null && m instanceof MTextBox) ? (MTextBox) m : null;
}

/**
 * Returns the single non-chemical selected object, tolerating at most one empty chemical structure
 * beside it. A non-empty structure, a second non-chemical object or two empty structures give
 * null.
 */
MObject getTheSelectedMObject() {
    int nchem = 0;
    MObject inst = null;
    MObject obj;
    int n = selectionDoc.getObjectCount();
    for (int i = 0; i < n; ++i) {
	obj = selectionDoc.getObject(i);
	if (obj instanceof MChemicalStruct) {
	    if (obj.isEmpty()) {
		++nchem;
	    } else {
		return null;
	    }
	} else if (inst != null) {
	    return null;
	} else {
	    inst = obj;
	}
    }
    return nchem < 2 ? inst : null;
}

public MObject[] getSelectedMObjects() {
    Vector v = new Vector();
    int n = selectionDoc.getObjectCount();
    for (int i = 0; i < n; ++i) {
	MObject obj = selectionDoc.getObject(i);
	// Chemical structures and internally selectable objects are left out.
	if (obj instanceof MChemicalStruct || obj.isInternalSelectable()) {
	    continue; //skip
	} else {
	    v.addElement(obj);
	}
    }
    MObject[] selobjs = new MObject[v.size()];
    v.copyInto(selobjs);
    
    return selobjs;
}

public int getSelectedPointCount() {
    int result = 0;
	MDocument selDoc = getSelectionDocument();
    int n = selDoc.getObjectCount();
    for (int i=0; i<n; i++) {
        MObject obj = selDoc.getObject(i);
        result += obj.getPointCount();
    }
    return result;
}

/**
 * Merges fragDoc's chemical graph into the document through the join. Returns a new selection
 * document holding the joined graph plus fragDoc's other objects, or null when nothing joined and
 * fragDoc holds only its structure.
 */
public MDocument join(MolJoin join, MDocument fragDoc, 
	boolean jointsonly, boolean draggedatom) {
    MoleculeGraph frag = fragDoc == null ? null
	    : fragDoc.getMainMoleculeGraph();
    SelectionMolecule g = join == null ? null : join.join(frag, jointsonly, draggedatom);
     
    // With no chemical result but extra objects, an empty selection graph still carries those
    // objects.
    if (g == null && fragDoc.getObjectCount() > 1) {
	// put the molecule to the selection document
        g = new SelectionMolecule();
    }
    if (g != null) {
	MDocument newdoc = new MSelectionDocument(g);
	for (int i = 0; i < fragDoc.getObjectCount(); ++i) {
	    MObject obj = fragDoc.getObject(i);
	    if (obj instanceof MChemicalStruct || obj.isInternalSelectable()) {
		continue; //skip
	    } else {
		newdoc.addObject(obj);
	    }
	}
	MoleculeGraph selgraph = selectionDoc.getMainMoleculeGraph();
	MoleculeGraph mol = getMol();
	// Selected atoms merged away by the join are no longer in the molecule, so they are dropped
	// from the selection, walking backwards so removals keep the remaining indexes valid.
	for (int i = selgraph.getAtomCount() - 1; i >= 0; --i) {
	    MolAtom atom = selgraph.getAtom(i);
	    if (! mol.contains(atom)) {
		selgraph.removeNode(i);
	    }
	}
        return newdoc;
    } 
    return null;
}

/**
 * A selection of several objects, or of any atoms, cannot also hold a text selection inside one
 * object, so that marker is cleared in both documents before the focus follows the selection.
 */
void rationalizeSelection() {
    rationalizeSelectionWithoutUpdateFocus();
    MDocument doc = selectionDoc;
    MoleculeGraph selmol = doc.getMainMoleculeGraph();
    if (doc.getObjectCount() > 1 ||
	    ! selmol.isEmpty()) {
	getDocument().setObjectContainingSelection(null);
	selectionDoc.setObjectContainingSelection(null);
    }
    updateFocus();
}

/**
 * An arrow whose two end atoms have no other bonds is kept all-or-nothing: if only one end is
 * selected, that end is unselected.
 */
private void rationalizeSelectionWithoutUpdateFocus() {
    Molecule mol = getMol();
    MoleculeGraph selmol = selectionDoc.getMainMoleculeGraph();
    MoleculeGraph gu = mol.getGraphUnion();
    //handling arrows
    for (int i = gu.getBondCount() - 1; i >= 0; --i) {
        MolBond b = gu.getBond(i);
        if (b.isArrow()) {
            MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();
            if (a1.getBondCount() == 1 && a2.getBondCount() == 1) {
                boolean s1 = a1.isSelected();
                boolean s2 = a2.isSelected();
                if (s1 && !s2) {
                    a1.setSelected(false);
                    selmol.removeNode(a1);
                } else if (!s1 && s2) {
                    a2.setSelected(false);
                    selmol.removeNode(a2);
                }
            }
        }
    }
}

//adds a node and the edges connecting it with already selected nodes
//of the graph
static void selectNode(CNode node, CGraph graph) {
    if (! graph.contains(node))
	graph.add(node);
    for (int j = 0; j < node.getEdgeCount(); ++j) {
	CEdge edge = node.getEdge(j);
	if (graph.contains(edge.getOtherNode(node))) {
	    if (! graph.contains(edge))
		graph.add(edge);
	}
    }
}

void unselectAtom(MolAtom a) {
    selectionDoc.removeNodeFromGraphs(a);
    a.setSelected(false);
    updateFocus();
}

public DPoint3 getO() {
    return document.getMainMoleculeGraph().getLocation();
}

public Object getObjectAtPointer() {
    PointedObject po = pntObject;
    return po != null ?
	po.getContainedObject() : null;
}

/**
 * Returns the pointed object's point when it has one. Otherwise it returns the pointer position,
 * or null when forMObject is true.
 */
public MPoint getMPointerPos(boolean forMObject) {
    PointedObject po = pntObject;
    MPoint mp = po != null ? po.getContainedObjectMPointerPos() : null;
    return mp != null || forMObject ? mp : new MPoint(getPointerPos());
}

/**
 * -1 when the molecule is not an RgMolecule or atom is null.
 */
public int rgroupIdOf(MolAtom atom) {
    Molecule mol = getMol();
    if ((mol instanceof RgMolecule) && (atom != null)) {
	RgMolecule rgmol = (RgMolecule) mol;
	synchronized (mol.getLock()) {
	    return rgmol.rgroupIdOf(atom);
	}
    } else {
	return -1;
    }
}

public Molecule getMol() {
    return (Molecule) document.getMainMoleculeGraph();
}

public MDocument getDocument() {
    return document;
}

/**
 * The view transform and scratch matrix are reset for a new document, and for an empty document
 * restored by undo; other undo and redo steps keep the current view. A replaced document gets a
 * fresh selection document built from the atoms flagged selected, and the old selection is
 * cleared.
 */
private void setDocument(MDocument doc, boolean forUndo) {
    if (! forUndo || doc.isEmpty()) {
	getPainter().setIdentityTransform();
	transformMatrix.setIdentity();
    }
    MDocument oldDocument = document;
    if (oldDocument != doc) {
	MDocument oldSelectionDoc = selectionDoc;
	this.document = doc;
	this.selectionDoc = createSelectionDoc(doc);
	if (oldSelectionDoc != null) {
	    oldSelectionDoc.clear();
	}
    }
}

/**
 * Builds a clone holding only the selected atoms, with their flags cleared; an empty selection
 * gives a new empty molecule.
 */
public Molecule getMolSelection() {
    if (selectionDoc.isEmpty()) {
	return new Molecule();
    }
    Molecule mol = getMol();
    Molecule selmol = mol.cloneMolecule();
    mol.getGraphUnion();
    MoleculeGraph selgu = selmol.getGraphUnion();
    for (int i = selgu.getAtomCount()-1; i>=0; --i) {
	MolAtom a = selgu.getAtom(i);
	if (a.isSelected()) {
	    a.setSelected(false);	
	} else {
	    selmol.removeNode(a);
	}
    }
    RgMolecule selrgmol = null;
    RxnMolecule selrmol = null;
    if (selmol instanceof RgMolecule) {
	selrgmol = (RgMolecule) selmol;
	Molecule root = selrgmol.getRoot();
	if (root instanceof RxnMolecule) {
	    selrmol = (RxnMolecule) root;
	}
    } else if (selmol instanceof RxnMolecule) {
	selrmol = (RxnMolecule) selmol;
    }
    // A reaction cut down to a single component becomes a plain molecule, placed in the R-group
    // root when there is one.
    if (selrmol != null) {
	int reactantCount = selrmol.getReactantCount();
	int productCount = selrmol.getProductCount();
	int agentCount = selrmol.getAgentCount();
	int bigCount = reactantCount + productCount + agentCount;
	if (bigCount == 1) {
	    Molecule m = new Molecule();
	    selrmol.simplifyIncompleteReactionToMolecule().
		    clonelesscopy(m);
	    if (selrgmol != null) {
		selrgmol.setRoot(m);
	    } else {
		selmol = m;
	    }
	}
    }
    
    MDocument selectiondoc = new MDocument(selectionDoc);
    selectiondoc.setMainMoleculeGraph(selmol);
    for (int i = 0; i < selectiondoc.getObjectCount(); ++i) {
	MObject obj = selectiondoc.getObject(i);
	obj.setSelected(false);
    }
    
    return selmol;
}

public MSelectionDocument getSelectionDocument() {
    return selectionDoc;
}

/**
 * Compares counts only: equal object counts and equal graph-union atom counts.
 */
public boolean isAllSelected() {
    MDocument doc = document;
    MDocument selDoc = selectionDoc;
    if (doc.getObjectCount() == selDoc.getObjectCount()) {
	MoleculeGraph gu = doc.getMainMoleculeGraph().getGraphUnion();
	MoleculeGraph selGu = selDoc.getMainMoleculeGraph().getGraphUnion();
	return gu.getAtomCount() == selGu.getAtomCount();
    }
    return false;
}

/**
 * The replaced document is cleared, so callers must not keep using its contents.
 */
public void setCurfrag(MDocument doc) {
    MDocument olddoc = curfrag;
    if (olddoc != doc) {
	curfrag = doc;
	olddoc.clear();
    }
}

public MDocument getCurfrag() {
    return curfrag;
}

public MolJoin getCurfragJoin() {
    return curfragJoin;
}

public void setCurfragJoin(MolJoin join) {
    curfragJoin = join;
}

public int getMoveMode() {
    return moveMode;
}

/**
 * Any mode change restarts the rotation method at 0.
 */
public void setMoveMode(int mode, boolean persistent) {
    moveMode = mode;
    persistentMoveMode = persistent;
    rotMethod = 0;
}

public boolean isMoveModePersistent() {
    return persistentMoveMode;
}

public SelectionMolecule getSelectionMolecule() {
    return (SelectionMolecule) selectionDoc.getMainMoleculeGraph();
}

/**
@return x1,y1,z1,x2,y2,z2 min. and max. coordinates of the primary molecule,
or null if it has no atoms
*/
public double[] calcMolBoundsInMolCoords() {
    Molecule mol = getDocument().getPrimaryMolecule();
    synchronized (mol.getLock()) {
	if (mol.getGraphUnion().getAtomCount() == 0) return null;
	double[] mbounds = painter.preCalcBounds(mol);
	return mbounds;
    }
}


/*
 * @return the bounding rectangle of the molecule in screen coordinates
 */ 
public Rectangle calcMolBoundingRectangle() {
    // Converts both bounding corners with calcGP and shifts them by the view corner; width and
    // height are the rounded differences. A molecule without atoms gives an all-zero rectangle.
    double[] mbounds = calcMolBoundsInMolCoords();
    if (mbounds == null)
	return new Rectangle(0,0,0,0);
    Point corner = getCorner();
    DPoint3 dpoint1 = new DPoint3(mbounds[0], mbounds[1], mbounds[2]),
	dpoint2 = new DPoint3(mbounds[3], mbounds[4], mbounds[5]);
    painter.calcGP(dpoint1);
    painter.calcGP(dpoint2);
    int x = (int) Math.round(dpoint1.x + corner.x),
	w = (int) Math.round(dpoint2.x - dpoint1.x),
	y = (int) Math.round(dpoint1.y + corner.y),
	h = (int) Math.round(dpoint2.y - dpoint1.y);
    return new Rectangle(x, y, w, h);
}

/**
Returns the rotation center and the rms distance of the points of the frag
doc from it. The center is the endpoint atom if there is exactly one,
otherwise the center point. Returns null if there are no points at all in
the doc.
@param frag the subgraph
@return a 1 or 2 element object array consisting of the rot. center (DPoint3
	or MolAtom) and the rot. geometry parameter (Double, omitted if
	there is only one point)
*/
private Object[] calcRotGeom(MDocument frag) {
    double ox = 0, oy = 0, oz = 0;
    MolAtom endpointa = null;
    int endpointcnt = 0;
    int pntcnt = 0;
    MObject obj;
    // first pass to calculate the center point
    for (int i = 0; i < frag.getObjectCount(); ++i) {
	obj = frag.getObject(i);
	if (obj instanceof MChemicalStruct) {
	    MoleculeGraph moldoc = ((MChemicalStruct) obj)
		.getMoleculeGraph();
	    MoleculeGraph selmol = moldoc.getGraphUnion();

	    for (int j = 0; j < selmol.getAtomCount(); ++j) {
		MolAtom atom = selmol.getAtom(j);
		ox += atom.getX();
		oy += atom.getY();
		oz += atom.getZ();
		// An atom counts as an endpoint when at least one neighbour lies outside the fragment;
		// setting k to 0 ends its loop, so each atom is counted once.
		for (int k = atom.getBondCount() - 1; k >= 0; --k) {
		    if (! selmol.contains(atom.getLigand(k))) {
			endpointa = atom;
			++endpointcnt;
			k = 0;
		    }
		}
		++pntcnt;
	    }
	} else {
	    for (int j = 0; j < obj.getPointCount(); ++j) {
		MPoint p = obj.getPoint(j);
		ox += p.getX();
		oy += p.getY();
		oz += p.getZ();
		++pntcnt;
	    }
	}
    }
    if (pntcnt == 0) {
	return null;
    }
    ox /= pntcnt;
    oy /= pntcnt;
    oz /= pntcnt;

    Object[] labelgeom = 
	    new Object[pntcnt == 1? 1 : 2];

    // A single endpoint atom replaces the average as the centre.
    if (endpointcnt == 1) {
	ox = endpointa.getX();
	oy = endpointa.getY();
	oz = endpointa.getZ();
	labelgeom[0] = endpointa;
    } else {
	labelgeom[0] = new DPoint3(ox, oy, oz);
    }

    // Example: points (0,0) and (2,0) with no single endpoint give centre (1,0) and rms
    // sqrt((1+1)/2) = 1. With the first point as the only endpoint, the rms is sqrt((0+4)/2) ≈
    // 1.41.
    double dx = 0, dy = 0, dz = 0;
    // second pass to iterate throughout objects
    for (int i = 0; i < frag.getObjectCount(); ++i) {
	obj = frag.getObject(i);
	for (int j = 0; j < obj.getPointCount(); ++j) {
	    MPoint p = obj.getPoint(j);
	    double tdx = p.getX() - ox;
	    double tdy = p.getY() - oy;
	    double tdz = p.getZ() - oz;
	    dx += tdx * tdx;
	    dy += tdy * tdy;
	    dz += tdz * tdz;
	}
    }
    if (pntcnt != 1) {
	labelgeom[1] = 
		new Double(Math.sqrt((dx + dy + dz) / pntcnt));
    }
    return labelgeom;
}

/**
 * Transforms the argument in place and returns it, so the caller's point is overwritten with
 * screen coordinates.
 */
DPoint3 getScreenFromMolPos(DPoint3 o) {
    CTransform3D tm = painter.getRTransformRef();
    tm.transform(o);
    return o;
}

public boolean isEmpty() {
    return document.isEmpty();
}

public boolean hasSelection() {
    return ! selectionDoc.isEmpty();
}

public double getAtomSize() {
    return atomSize;
}

public double getBondWidth() {
    return bondWidth;
}

public double getMergedst() {
    return mergedst;
}

public double getStickdst() {
    return stickdst;
}

/**
 * Maps the screen pointer through the inverse view transform into molecule coordinates.
 */
public DPoint3 getPointerPos() {
    DPoint3 pntp = getScreenPointerPos();
    CTransform3D itm = painter.getInvRTransformRef();
    itm.transform(pntp);
    return pntp;
}

public DPoint3 getScreenPointerPos() {
    return new DPoint3(ptrX, ptrY, ptrZ);
}

public DPoint3 getPrevPointerPos() {
    DPoint3 pntp = getPrevScreenPointerPos();
    CTransform3D itm = painter.getInvRTransformRef();
    itm.transform(pntp);
    return pntp;
}

private DPoint3 getPrevScreenPointerPos() {
    return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
}

public DPoint3 getPointerPosDiff() {
    DPoint3 curp = getPointerPos();
    DPoint3 prevp = getPrevPointerPos();
    return new DPoint3(curp.x - prevp.x, curp.y - prevp.y, curp.z - prevp.z);
}

/**
 * Angle swept by the pointer around rotO on screen. With rotO at (0,0), previous pointer (1,0) and
 * current (0,1), the result is π/2. The difference is not wrapped, so crossing the negative x axis
 * gives values near ±2π.
 */
public double getPointerAngleDiff() {
    DPoint3 o = new DPoint3(rotO);
    CTransform3D rtm = painter.getRTransformRef();
    rtm.transform(o);
    return Math.atan2(ptrY - o.y, ptrX - o.x) -
	Math.atan2(prevPtrY - o.y, prevPtrX - o.x);
}

/**
 * p is overwritten with its screen position.
 */
public boolean setPointerPos(DPoint3 p) {
    DPoint3 ps = getScreenFromMolPos(p);
    return setScreenPointerPos((float) ps.x, (float) ps.y, (float) ps.z);
}

/**
 * Writes tag POINTERPOS and the three floats, then applies the position.
 */
public synchronized boolean setScreenPointerPos(float x, float y, float z) {
    if (outputStream != null)
    try {
	outputStream.writeByte(POINTERPOS);
	outputStream.writeFloat(x);
	outputStream.writeFloat(y);
	outputStream.writeFloat(z);
    } catch (IOException e) {
	e.printStackTrace();
    }
    return setScreenPointerPos0(x, y, z);
}

public boolean setScreenPointerPos0(float x, float y, float z) {
    // Shifts the history by one pair so index 0 holds the newest sample; at most 100 pairs are
    // kept.
    System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
    if (ptrHistLen < ptrHist.length/2) {
	++ptrHistLen;
    }
    ptrHist[0] = x;
    ptrHist[1] = y;

    prevPtrX = ptrX;
    prevPtrY = ptrY;
    prevPtrZ = ptrZ;
    ptrX = x;
    ptrY = y;
    ptrZ = z;

    int i;
    // ptrPhi becomes the direction from the newest older sample lying more than one unit away
    // toward the current pointer.
    for (i = 1; i < ptrHistLen; i++) {
	double xx = ptrX - ptrHist[2*i];
	double yy = ptrY - ptrHist[2*i+1];
	if (xx*xx + yy*yy > 1) {
	    ptrPhi = Math.atan2(yy, xx);
	    break;
	}
    }
    // When every sample lies within one unit, the direction from the pointer toward the oldest
    // sample is used, but only when both offsets are non-zero; otherwise ptrPhi keeps its previous
    // value.
    if (i == ptrHistLen && ptrHistLen > 1) {
	double xx = ptrHist[2*ptrHistLen-2] - ptrX;
	double yy = ptrHist[2*ptrHistLen-1] - ptrY;
	if (xx != 0 && yy != 0) {
	    ptrPhi = Math.atan2(yy, xx);
	}
    }
    boolean doit;
    MoleculeGraph mol = document.getMainMoleculeGraph();
    synchronized (mol.getLock()) {
	// The result says whether the new position needs a repaint.
	doit = initAtNewPos();
    }

    return doit;
}

public boolean setPointerPos0(DPoint3 p) {
    DPoint3 ps = getScreenFromMolPos(p);
    return setScreenPointerPos0((float) ps.x, (float) ps.y, (float) ps.z);
}

/**
 * Recomputes curfragJoin for the carried fragment at each position. Without a piece it refreshes
 * the pointed object; with one it moves the piece under the pointer. While drawing a bond, it ends
 * bond mode when the piece can no longer draw one, and otherwise copies the piece's bond type into
 * both flying-bond copies, returning true so the change is repainted.
 */
private boolean initAtNewPos() {
    Molecule mol = getMol();
    MoleculeGraph g2m = curfrag.getMainMoleculeGraph();
    CTransform3D rtm = painter.getRTransformRef();

    curfragJoin = curfrag.isEmpty() ? null :
	new MolJoin(mol, g2m, stickdst * 1.54, mergedst * 1.54, jointAtom, rtm);

    if (piece == null) {
	return pntAB(true);
    }
    MoleculeSM.moveTo(getPointerPos(), piece);

    canMovCurfrag = false;
    canRotCurfrag = false;

    if (bondrawMode) {
	if (piece == null || (! piece.isBond() &&
		! (atomBranchPiece != null && atomBranchPiece.isAtom()))) {
	    clearCurfrag();
	    bondrawMode = false;
	} else {
	    int type = piece.getBond(0).getType();
	    MolBond bond0 = curfrag.getMainMoleculeGraph().getBond(0);
	    if (bond0.getType() != type) {
		flyingBondMol.getBond(0).setType(type);
		bond0.setType(type);
		return true;
	    }
	}
    }
    return false;
}

// returns an id of gui action
public synchronized int command(int index, int modifiers) {
    // Only the low byte of modifiers is recorded.
    if (outputStream != null) try {
	outputStream.writeByte(index);
	outputStream.writeByte((byte) (modifiers & 0xff));
    } catch (IOException e) {
	e.printStackTrace();
    }
    return command0(index, modifiers);
}

// returns an id of gui action
private int command0(int index, int modifiers) {
    int btnid = -1;
    switch (index) {
    case POINTERMOVE:
	return pointerMove0(modifiers);
    case POINTERDRAG:
	return pointerDrag0(modifiers);
    case POINTERENTER:
	return pointerEnterExit0(true);
    case POINTEREXIT:
	return pointerEnterExit0(false);
    case BUTTONDOWN:
	return buttonDown0(false, modifiers);
    case BUTTONDOWN2:
	return buttonDown0(true, modifiers);
    case BUTTONUP:
	// BUTTONUP ends the gesture as accepted.
	return sketchMode.buttonUp(modifiers, true);
    case MODKEYCHANGE:
	// The sketch mode sees the change before the stored mask is updated.
	btnid = sketchMode.modkeyChange(modifiers);
	this.modifiers = modifiers;
	return btnid;
    }
    return btnid;
}

private int pointerMove0(int modifiers) {
    synchronized (document.getMainMoleculeGraph().getLock()) {
	return sketchMode.pointerMove(modifiers) ? 1 : 0;
    }
}

boolean moveOrRotateCurfrag(boolean withinfragjoin) {
    if (!curfrag.isEmpty()) {
	DPoint3 p = getPointerPosDiff();
	if (p.x != 0 || p.y != 0) {
	    CTransform3D tm = transformMatrix;
	    tm.setIdentity();
	    // Screen-plane rotation: the z rotation by the swept angle is applied as R⁻¹·Rz·R around
	    // rotO, so it turns about the viewing axis whatever the view orientation.
	    if (moveMode == MOV_ROTZ && rotMethod == 0) {
		double phi = getPointerAngleDiff();
		tm.setRotation(0, 0, 1, phi);
		CTransform3D itm, rtm;
		itm = painter.getInvRTransform();
		itm.mul(tm);
		rtm = painter.getRTransformRef();
		itm.mul(rtm);
		itm.setRotationCenter(rotO);
		tm = itm;
		rotateZPhi += phi;
	    } else if (moveMode == MOV_ROT3D) {
		// Trackball rotation: the axis lies perpendicular to the pointer motion (x from the
		// vertical move, y from the horizontal move, each halved), and the amount is the length of
		// that vector. The smoothed components only feed the 3D rotation mark in paint.
		double scale = painter.getScale();
		double x = (ptrY - prevPtrY)/2;
		double y = (ptrX - prevPtrX)/2;
		double dist = Math.sqrt(x*x + y*y);
		tm.setRotation(x, -y, 0, dist);
		CTransform3D itm, rtm;
		itm = painter.getInvRTransform();
		itm.mul(tm);
		rtm = painter.getRTransformRef();
		itm.mul(rtm);
		itm.setRotationCenter(rotO);
		tm = itm;
		rotate3dPhiX = .95*rotate3dPhiX + .05*x; // smooth out rotation
		rotate3dPhiY = .95*rotate3dPhiY + .05*y; // smooth out rotation
		rotate3dPhi += dist;
	    } else if (moveMode == MOV_TRANSLATE || !withinfragjoin) {
		// Plain translation by the molecule-space pointer delta; rotO moves along with the
		// fragment.
		tm.setTranslation(p);
		rotO.x += p.x;
		rotO.y += p.y;
		rotO.z += p.z;
	    } else {
		// Otherwise the drag becomes a method-1 z rotation: the first call fixes the centre and a
		// radius of 1.5 times the rms from calcRotGeom. The angle is damped by the product of both
		// pointer distances from the centre (each divided by 1.54), capped at 1; with both at 0.5,
		// a 0.4 rad sweep turns 0.1 rad. Steps of 20° or more are dropped.
		moveMode = MOV_ROTZ;
		if (rotMethod != 1) {
		    rotMethod = 1;
		    Object[] geom = calcRotGeom(curfrag);
		    rotO = (DPoint3) geom[0];
		    curfragR = 1.5 * ((Double) geom[1]).doubleValue();
		}
		double d1 = rotO.distance(getPointerPos()) / 1.54;
		double d2 = rotO.distance(getPrevPointerPos()) / 1.54;
		double phi = getPointerAngleDiff() * Math.min(d1 * d2, 1.0);
		if (Math.abs(phi) < Math.PI / 9.0) //within 20 deg
		{
		    tm.setRotation(0, 0, 1, phi);
		    tm.setRotationCenter(rotO);
		    rotateZPhi += phi;
		}
	    }
	    int options = 0;
	    // Option bit 1 is passed when the fragment is one object beside an empty chemical
	    // structure.
	    if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty()) {
		options |= 1;
	    }
	    curfrag.transform(tm, options);
	    curfragMoved = true;
	    return true;
	}
    }
    return false;
}

private int pointerDrag0(int modifiers) {
    MoleculeGraph g = document.getMainMoleculeGraph();
    synchronized (g.getLock()) {
        boolean doit = sketchMode.pointerDrag(modifiers); 
        // dragged is set only after the sketch mode has handled the drag, so the mode still sees
        // the value from before this event.
        dragged = true;
        return doit ? 1 : 0;
    }
}

/**
 * Entering or leaving clears all pointed state. A bond piece then re-runs hit testing without
 * selection geometry. Always asks for a repaint.
 */
private int pointerEnterExit0(boolean enter) {
    MoleculeGraph g = document.getMainMoleculeGraph();
    synchronized (g.getLock()) {
	mouseInside = enter;
	setPointedObject(null);
	setPntbond(null);

	pntSgroups = new Sgroup[0];

	if (piece != null && piece.isBond()) {
	    pntAB(false);
        }
    }
    return 1;
}

private int buttonDown0(boolean sm, int modifiers) {
    curfragMoved = false;
    return sketchMode.buttonDown(sm, modifiers);
}

void rebuildReaction() {
    RxnMolecule rxn = RxnMolecule.getReaction(getMol());
    if (rxn != null)
	rxn.rebuildStructures();
}

/**
 * A superatom can take another bond only while its sgroup has free legal attachment atoms; other
 * atoms always can.
 */
public boolean canHaveMoreBonds(MolAtom atom) {
    if (atom instanceof SgroupAtom) {
	return ((SgroupAtom) atom).getSgroup().
	    getFreeLegalAttachAtoms().length != 0;
    } else
	return true;
}

/**
 * Delegates to the AtomActions module; 0 when the module or its result is missing.
 */
int branch(MolAtom atom) {
    CallbackIface br = loadModule("AtomActions", null);
    if (br != null) {
	Integer retval = (Integer) br.callback("branch", atom);
	if (retval != null)
	    return retval.intValue();
    }
    return 0;
}

/**
 * Sgroup atoms follow canHaveMoreBonds. Otherwise branching is refused while an arrow is the
 * piece, when the atom has no implicit hydrogens, or when a neighbour or a neighbour's neighbour
 * lies within 0.01·1.54 of the atom.
 */
public boolean isBranchable(MolAtom atom) {
    boolean isArrow = (piece != null)
	    && (piece.isBond())
	    && (piece.getBond(0).isArrow());
    if (atom instanceof SgroupAtom) {
	return canHaveMoreBonds(atom);
    }
    if (isArrow ||
	    atom.getImplicitHcount() == 0) {
	return false;
    }
    double x1 = atom.getX();
    double y1 = atom.getY();
    double z1 = atom.getZ();
    double BOND_DST = 0.01*1.54;
    double BOND_DST2 = BOND_DST*BOND_DST;
    for (int j = 0; j < atom.getBondCount(); ++j) {
        MolAtom a = (MolAtom) atom.getLigand(j);
        double x = a.getX();
	double y = a.getY();
	double z = a.getZ();
        if (((x - x1) * (x - x1) + (y - y1) * (y - y1)
		+ (z - z1)* (z - z1)) < BOND_DST2) {
			return false;//suppose full valency
	} else { 
	    for (int k = 0; k < a.getBondCount(); ++k) {
		MolAtom an = (MolAtom) a.getLigand(k);
		if (an != atom) {
		    x = an.getX();
		    y = an.getY();
		    z = an.getZ();
		    if (((x - x1) * (x - x1) + (y - y1) * (y - y1)
			    + (z - z1)* (z - z1)) < BOND_DST2)
			    return false;//suppose full valency
		}
	     }
	}
    }
    return true;
}

public Molecule getPiece() {
	return piece;
}

/**
 * Describes the selection for a context menu. With one object selected it gives an atom, a bond
 * (at most two atoms and one bond) or the single sgroup the selected atoms share. With two objects
 * and an empty chemical graph it gives the non-chemical one. Anything else gives null.
 */
public PointedObject getObjectForMenu() {
    MDocument seldoc = selectionDoc;
    if (seldoc.isEmpty())
	return null;
    if (seldoc.getObjectCount() == 1) {
	MoleculeGraph obxg = seldoc.getMainMoleculeGraph();
	if (obxg.isAtom())
	    return new AtomPO(obxg.getAtom(0));
	else if (obxg.getAtomCount() <= 2 && obxg.getBondCount() == 1) {
	    return new BondPO(obxg.getBond(0));
	} else {
	    Sgroup obsg = null;
	    Molecule mol = getMol();
	    for (int i = 0; i < obxg.getAtomCount(); ++i) {
		Sgroup sg = mol.findSgroupOf(obxg.getAtom(i));
		if (obsg == null)
		    obsg = sg;
		else if (obsg != sg)
		    return null;
	    }
	    if (obsg != null)
		return new SgroupPO(obsg);
	}
    } else if (seldoc.getObjectCount() == 2 && 
            seldoc.getMainMoleculeGraph().isEmpty()) {
	for (int i = 0; i < 2; ++i) {
	    MObject obj = seldoc.getObject(i);
	    if (obj instanceof MChemicalStruct)
		continue;
	    return createMObjectPO(obj);
	}
    }
    return null;
}

/**
 * Falls back to the pointed object only when nothing is selected.
 */
public PointedObject getObjectForPopup() {
    PointedObject po = getObjectForMenu();
    return po != null ? po : (selectionDoc.isEmpty() ? pntObject : null);
}

public synchronized void paint(Graphics g, Dimension dim, int dispopts, boolean shiftDown,
        boolean transparentBg, double scale, Color fgClr, Component cmpnt) {
    MolPainterCommon common = painter.getCommon();
    
    // A zero or negative size skips painting entirely.
    if (dim.width <= 0 || dim.height <= 0) return;

    synchronized (this) {
        Color oldBg = common.getBackground();
        Point oldCorner = getCorner();
        double oldScale = painter.getScale();

        // Transparent painting temporarily multiplies the painter scale and corner by scale
        // (corner (10, 20) at scale 2 becomes (20, 40)); both are restored at the end.
        if (transparentBg) {
            painter.setScale(oldScale * scale);
            painter.setCorner(new Point(
                    (int)(oldCorner.x * scale + 0.5), 
                    (int)(oldCorner.y * scale + 0.5)));
            common.setTransparentMode(fgClr, cmpnt);
        } else {
            g.setColor(common.getBackground());
            g.fillRect(0, 0, dim.width, dim.height);
            common.setTransparentMode(null, null);
        }

        Molecule mol = getMol();
        Molecule    thispiece;
        MDocument   thiscurfrag;
        double      thisstickdst;
        double      thismergedst;
        double      thisptrX, thisptrY;
        double      thisptrPhi;
        boolean     thismouseInside, thisdragged;

        // The overlay code below reads these copies; the stick and merge distances are scaled by
        // 1.54 here.
        thispiece = this.piece;
        thiscurfrag = this.curfrag;
        thisstickdst = this.stickdst * 1.54;
        thismergedst = this.mergedst * 1.54;
        thisptrX = ptrX;
        thisptrY = ptrY;
        thisptrPhi = ptrPhi;

        thismouseInside = mouseInside;
        thisdragged = dragged;

        sketchMode.prepareMolPaint();
        
        int oldDispopts = common.getDispopts();
        common.setDispopts(dispopts);

        MDocument doc = mol.getDocument();
        if (doc != null) {
            painter.paintDocument(g, doc, selectionDoc);
        } else {
            painter.paintMolecule(g, mol);
        }

        // Overlays (piece, joins, highlights) are drawn only while the pointer is inside or
        // dragging, not in transparent mode, and only when the display options have none of the
        // 0x38 bits set.
        if ((thismouseInside || thisdragged) && !transparentBg && 
                (dispopts & 0x38) == 0) {
            common.setErrorVisible(false);
            MoleculeGraph g2m = !thiscurfrag.isEmpty() ? thiscurfrag.
                getMainMoleculeGraph() : (thispiece != null ? thispiece : null);
            MolJoin join = null;

            // A fresh join is computed for highlighting after the carried atoms' corners are
            // reset. The pivot atom is passed only in z rotation or when rotation is possible.
            if (g2m != null && sketchMode.isCurrentJoinHighlighted() && 
                    (thispiece == null || !thispiece.isBond() || 
                    thiscurfrag.getMainMoleculeGraph().isBond())) {
                CTransform3D rtm;
                MolAtom atom = moveMode == MOV_ROTZ || canRotCurfrag ? jointAtom : null;
                for (int j=0; j<g2m.getAtomCount(); j++)
                    g2m.getAtom(j).setCorners(0,0,0,0);
                rtm = painter.getRTransformRef();
                join = new MolJoin(mol, g2m, thisstickdst, thismergedst,
                    atom, rtm);
            }
            // Three cases: nothing carried (pointed objects and the piece preview), a bond being
            // drawn or an atom branch, or otherwise plain join highlighting unless shift is held.
            if (thiscurfrag.isEmpty()) {
                paintAnythingOverSomethingElse(g, g2m, join, shiftDown);
            } else if (thispiece != null && ((thispiece.isBond() && 
                    thiscurfrag.getMainMoleculeGraph().isBond()) 
                    || atomBranchPiece != null)) {
                paintBondWhileDrawing(g, g2m, join, shiftDown);
            } else if (join != null && !shiftDown) { 
                //if there is nothing special to draw, hilight atoms/bonds
                sketchMode.hilitJoins(join, painter, mol, g2m, thisstickdst, g);
            }
            common.setErrorVisible(true);
            if (sketchMode.isTemporaryObjectPaintingNeeded()) {
                sketchMode.paintTemporaryObject(g);
            }
        }

        if ((thismouseInside || thisdragged) && !transparentBg && 
                (dispopts & 0x38) == 0) {
            MObject omobj = null;
            if ((pntObject != null) && (pntObject instanceof MObjectPO)) {
                omobj = ((MObjectPO) pntObject).getMObject();
            }
            //if the focused textbox is pointed, don't paint the move/rotate marks
            if ((omobj == null) || ((omobj != document.getFocus()) && ! omobj.isInternalSelectable())) {
                if (moveMode == MOV_ROTZ || (moveMode == MOV_NONE && canRotCurfrag)) {
                    painter.rot2dPic(rotO, curfragR, rotateZPhi, g);
                } else if (moveMode == MOV_ROT3D) {
                    painter.rot3dPic(rotO, curfragR, rotate3dPhiX,
                            rotate3dPhiY, rotate3dPhi, g);
                } else if (moveMode == MOV_TRANSLATE ||
                        (moveMode == MOV_NONE && canMovCurfrag)) {
                    painter.movPic(rotO, curfragR, g);
                }
            }
            sketchMode.paintTemps1(g);
        }

        // Display options, background and, in transparent mode, scale and corner are put back, so
        // painting leaves the painter as it was.
        common.setDispopts(oldDispopts);

        common.setBackground(oldBg);
        if (transparentBg) {
            painter.setScale(oldScale);
            painter.setCorner(oldCorner);
            common.setTransparentMode(null, null);
        }
    }
}


private void paintAnythingOverSomethingElse(Graphics g, MoleculeGraph g2m,
        MolJoin join, boolean noSelection) {
    Molecule mol = getMol();
    PointedObject po = pntObject;
    if (po != null) {
        // The pointed object highlights itself and may hand back a different join to highlight.
        join = po.highlightMe(g, sketchMode, join, piece, this);
    }
    if (pntSgroups != null) {
        for (int i = pntSgroups.length - 1; i >= 0; --i) {
            painter.hilitSgroup(mol, pntSgroups[i], g);
        }
    }
    // The piece preview follows the pointer only when nothing is pointed and shift is not held. A
    // bond piece dragged along is first laid out opposite to the motion direction (ptrPhi + π),
    // 1.54 screen units long.
    if (piece != null && po == null && !noSelection) {
        MolBond bond1 = piece.isBond() ? piece.getBond(0) : null;
        if (bond1 != null && bondDraggedAlong) {
            regularize(piece.getAtom(0), piece.getAtom(1),
                    1.54, ptrPhi + Math.PI);
        }
        MolPainterCommon common = painter.getCommon();
        int od = common.getDispopts();
        int dispopts = od;
        if (piece.isAtom() || piece.isBond()) {
            // Atom and bond previews are drawn with the 0x2a00 option bits cleared; the options
            // are restored right after.
            dispopts &= ~0x2a00;
        }
        if (!sketchMode.isTemporaryObjectPaintingNeeded() && 
                (bond1 == null || (bond1 != null && bondDraggedAlong))) {
            common.setDispopts(dispopts);
            MDocument doc = piece.getDocument();
            if (doc != null) {
                painter.paintDocument(g, doc, null);
            } else {
                // Lone pairs are hidden for a bare piece, and the setting is restored afterwards.
                boolean od1 = common.areLonePairsVisible();
                common.setLonePairsVisible(false);
                painter.paintMolecule(g, piece);
                common.setLonePairsVisible(od1);
            }
            common.setDispopts(od);
        }
    }
    if (join != null && !noSelection) { //hilit join
        double d1 = stickdst * 1.54;
        sketchMode.hilitJoins(join, painter, mol, g2m, d1, g);
    }
}


private void paintBondWhileDrawing(Graphics g, MoleculeGraph g2m, MolJoin join,
        boolean noSelection) {
    Molecule mol = getMol();
    //if pointing on an atom of the flying bond, use join with the reversed
    //flying bond, to correctly highlight the possible atom directions
    double d1 = stickdst * 1.54;
    double d2 = mergedst * 1.54;
    boolean canFlip = sketchMode.isCurrentJoinHighlighted() && flyingBondMol != null;
    // When the join has no primary, or its second primary is the drawn bond's first atom, the
    // reversed flying bond and its own join are used instead.
    if (canFlip) {
        MolJoin join1 = new MolJoin(mol, flyingBondMol, d1, d2, jointAtom,
            painter.getRTransformRef());
        MolAtom[] primary = join.getPrimary();
        MolAtom[] primary1 = join1.getPrimary();
        if (primary == null || primary != null &&
            primary.length == 2 && primary[1] == g2m.getAtom(0)) {
            g2m = flyingBondMol;
            join = join1;
        }
    }
    MolAtom at1 = g2m.getAtom(0);
    DPoint3 piv = at1.getLocation();
    CTransform3D rtm = painter.getRTransformRef();
    rtm.transform(piv);

    // Squared screen distance from the pointer to the bond's first atom. Inside the stick
    // distance, and unless the bond carries the 0x40000000 bit, only that atom is highlighted and
    // join highlighting is dropped.
    double d = (ptrX - piv.x) * (ptrX - piv.x) + (ptrY - piv.y) * (ptrY - piv.y);

    boolean isBondABridge = false;
    if (piece != null && piece.isBond()) {
        isBondABridge = (piece.getBond(0).getFlags() & 0x40000000) != 0;
    }
    //pointer near the first atom: highlight it instead of painting the bond
    if (d < d1 * d1 && !isBondABridge) { 
        painter.hilitAtom(at1, d1, g);
        join = null;
    } else {
        MolPainterCommon common = painter.getCommon();
        int od = common.getDispopts();
        // The bond is drawn with option bits 0xa00 cleared.
        int dispopts = od & ~0xa00;
        common.setDispopts(dispopts);
        painter.paintMolecule(g, g2m);
        common.setDispopts(od);
    }
    if (join != null && !noSelection) {
        sketchMode.hilitJoins(join, painter, mol, g2m, d1, g);
    }
}


/**
Number of dimensions of the molecule.
@return number of dimensions of the molecule, at least 2
*/
public int getMolDim() {
    // Dimensions below 2 are reported as 2.
    int molDim = getMol().getDim();
    return molDim >= 2 ? molDim : 2;
}

public int getUndo() {
    return molHistLen;
}

/**
 * Replaces the buffer, losing every entry, then stores the current document as entry 0.
 */
public void setUndo(int undofreq) {
    this.molHist = new MDocument[undofreq];
    this.molHistLen = undofreq;
    molHistMax = molHistCur = -1;
    cornerHist = new Point[undofreq];
    historize();
}

/**
 * Keeps only the current entry, moved to slot 0; there must be one (molHistCur at least 0).
 */
public void clearHistory() {
    molHist[0] = molHist[molHistCur];
    cornerHist[0] = cornerHist[molHistCur];
    molHistMax = molHistCur = 0;
}

/**
 * Counts as changed once the cursor has left entry 0 or older entries were dropped on overflow.
 */
public boolean hasChanged() {
    return molHistCur > 0 || historyOverflow;
}

public boolean hasChangedByEditing() {
    return documentEdited;
}

/**
 * Whether the document was edited since it was set or saved, as hasChangedByEditing.
 */
public boolean isDocumentEdited() {
    return hasChangedByEditing();
}

public boolean isUndoEnabled() {
    return molHistCur > 0;
}

public synchronized boolean isRedoEnabled() {
    return molHistCur < molHistMax;
}

public synchronized boolean undo() {
    MObject focus = document.getFocus();
    // A focused, non-empty text box is historized first, so its pending text becomes an undoable
    // step.
    if (focus != null && focus instanceof MTextBox &&
	    ! focus.isEmpty()) {
	historize();
    }
    if (molHistCur > 0) {
	Molecule[] mols = new Molecule[2];
	mols[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].
		getMainMoleculeGraph() : null;
	boolean doadd = document.isEmpty();
	// A clone is restored, so later edits never alter history entries.
	MDocument bakdoc = molHist[--molHistCur]
		.cloneDocument();
	MoleculeGraph moldoc = bakdoc.getMainMoleculeGraph();

	painter.setCorner(cornerHist[molHistCur]);
	// forUndo keeps the current view unless the restored document is empty.
	setDocument(bakdoc, true);

	// Goes through the recording edit, so a RESET0 record is written when recording is on.
	edit(RESET0);
	// When the document being left was empty, redo entries past the new cursor are dropped.
	if (doadd) { //marks the beginning of the undo list
	    molHistMax = molHistCur;
	}
	mols[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
	// Listeners receive the previous and the restored molecule.
	sketchCanvas.callback("fireMolPropertyChange", mols);
	return true;
    }
    return false;
}

public synchronized boolean redo() {
    if (molHistCur < molHistMax) {
	Molecule[] mols = new Molecule[2];
	mols[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].
		getMainMoleculeGraph() : null;

	MDocument bakdoc = molHist[++molHistCur].cloneDocument();
	MoleculeGraph moldoc = bakdoc.getMainMoleculeGraph();
	painter.setCorner(cornerHist[molHistCur]);
	setDocument(bakdoc, true);
	mols[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
	sketchCanvas.callback("fireMolPropertyChange", mols);
	return true;
    }
    return false;
}

/**
 * Rolls the document back to the current history entry, then passes the throwable to the canvas.
 */
public void internalError(Throwable t) {
    setDocument(molHist[molHistCur].cloneDocument(), true);
    sketchCanvas.callback("internalError", t);
}

public void setHistorizeEnabled(boolean method) {
	this.historizeEnabled = method;
}

public void historize() {
	if (! historizeEnabled) {
		return;
	}
    Molecule[] oldnew = new Molecule[2];
    oldnew[0] = molHistCur >= 0 ? (Molecule) molHist[molHistCur].
            getMainMoleculeGraph() : null;
    MDocument doc = document;
    synchronized (doc.getMainMoleculeGraph().getLock()) {
	// An empty current entry past the first is overwritten rather than kept: with entries [A,
	// empty] and the cursor at 1, the cursor steps to 0 and the new state lands at 1.
	if (molHistCur > 0 && molHist[molHistCur].isEmpty()) {
		--molHistCur;
       }
	// While there is room, the clone goes after the cursor. When the buffer is full, all entries
	// shift down by one, dropping the oldest, and the new one takes the last slot.
	if (molHistCur < molHist.length - 1) {
	    molHist[++molHistCur] = doc.cloneDocument();
	    cornerHist[molHistCur] = painter.getCorner();
	} else {
	    System.arraycopy(molHist, 1, molHist, 0, molHist.length - 1);
	    molHist[molHist.length - 1] = doc.cloneDocument();
	    System.arraycopy(cornerHist, 1, cornerHist, 0, cornerHist.length - 1);
	    cornerHist[molHist.length - 1] = painter.getCorner();
	    historyOverflow = true;
	}
	// Redo entries beyond the new cursor are discarded.
	molHistMax = molHistCur;
    
	oldnew[1] = (Molecule) molHist[molHistCur].getMainMoleculeGraph();
    }
	if (! deserializing) {
		sketchCanvas.callback("fireMolPropertyChange", oldnew);
	}
	// Every recorded step marks the document edited; savePerformed and SETMOL clear the flag.
	documentEdited = true;
}

public void savePerformed() {
	documentEdited = false;
}

public boolean isBondDraggedAlong() {
    return bondDraggedAlong;
}

public void setBondDraggedAlong(boolean isDraggedAlong) {
    bondDraggedAlong = isDraggedAlong;
}

public void setDragged(boolean dragged) {
    this.dragged = dragged;
}

public boolean isDragged() {
    return dragged;
}

public int getModifiers() {
    return modifiers;
}

/**
 * True when the gesture can only translate: explicit translate mode, or no mode with the pointer
 * in the move zone, and never while rotation is possible.
 */
public boolean maybeDnDDrag() {
    return (moveMode == MOV_TRANSLATE || canMovCurfrag && moveMode == MOV_NONE)
	&& ! canRotCurfrag;
}

public SketchMode createSM(Molecule mol, boolean directActivation,
        CallbackIface rv) {
    SketchMode sm;
    MDocument doc = mol.getDocument();
    boolean singleact = doc == null || doc.getObjectCount() == 1;
    if (mol.isAtom() && singleact) {
	// An sgroup template is cloned and contracted, so the caller's molecule keeps its state.
	if (mol.isSgroup()) {
	    mol = mol.cloneMolecule();
	    mol.contractSgroups();
	}
	sm = new AtomSM(this, mol.getAtom(0));
    } else if (mol.isBond() && singleact) {
	sm = new BondSM(this, mol.getBond(0));
    } else if (mol.isEmpty() && doc != null && 
            ! directActivation) {
        MObject mobj = null;
        for (int i=0; i<doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (! o.isEmpty()) {
                mobj = o;
                break;
            }
        }
        if (mobj != null) {
            MObjectSM mobjsm;
            String command = mObjectPlugger.getCommand(mobj);
            String modname = mObjectPlugger.getModuleName(command);
            mobjsm = (MObjectSM) loadSM(modname, rv);
            mobjsm.initMObject(mobj);
            sm = mobjsm;
        } else {
            sm = new MoleculeSM(this, mol);
        }
    } else {
	sm = new MoleculeSM(this, mol);
    }
    return sm;
}

/**
 * Loads the module named "sketch." plus localname and binds it to this editor; null when loading
 * fails.
 */
public SketchMode loadSM(String localname, CallbackIface sketchModePlugger) {
    SketchMode sm = (SketchMode) MarvinModule.load(
            "sketch." + localname, sketchModePlugger);
    if (sm != null) {
        sm.initSketchMode(this);
    }
    
    return sm;
}

public MObjectSM loadSM(String localname, MObject mo, 
        CallbackIface sketchModePlugger) {
    MObjectSM mosm = (MObjectSM) loadSM(localname, sketchModePlugger);
    if (mosm != null) {
        mosm.initMObject(mo);
    }
    return mosm;
}

/**
 * Each module receives an "init" callback with this editor before use.
 */
private CallbackIface loadModule(String localname, 
	CallbackIface callback) {
    CallbackIface module = (CallbackIface) MarvinModule.load(
	    "sketch." + localname, callback);
    if (module != null)
	module.callback("init", this);
    return module;
}

/**
 * Splits at the last dot: "SgroupUtil.contractAll" loads module SgroupUtil and calls contractAll
 * with param. Returns null when the module is missing.
 */
private Object callMethod(String methodPath, Object param) {
    int imethod = methodPath.lastIndexOf('.');
    CallbackIface module = loadModule(methodPath.substring(0, imethod), null);
    if (module != null) {
        return module.callback(methodPath.substring(imethod + 1), param);
    }
    return null;
}

/**
 * A missing module or a null result reads as false.
 */
public boolean callBoolean(String methodPath, Object param) {
    Boolean result = (Boolean) callMethod(methodPath, param);
    return result != null && result.booleanValue();
}

/**
 * A missing module or a null result reads as 0.
 */
public int callInteger(String methodPath, Object param) {
    Integer result = (Integer) callMethod(methodPath, param);
    return result != null ? result.intValue() : 0;
}

public SketchMode getSketchMode() {
    return sketchMode;
}

public boolean setSketchMode(SketchMode sketchMode, boolean makeSelection) {
    boolean doit = false;
    this.sketchMode = sketchMode;

    Molecule pieceMol = sketchMode != null ? sketchMode.getMol() : null;
    MDocument pmoldoc = pieceMol != null ? pieceMol.getDocument() : null;
    boolean empty = pmoldoc != null ? pmoldoc.isEmpty() :
        (pieceMol == null || pieceMol.isEmpty());

    clearCurfrag();
    bondrawMode = false;
    atomBranchPiece = null;

    // Tools without a piece drop any carried piece. With overlays on, a rubber tool with
    // makeSelection deletes the selection (edit0 has already historized, hence the early return),
    // and other tools clear the selection.
    if ((pieceMol == null || pieceMol.isEmpty()) &&
	    !(sketchMode instanceof MoleculeSM)) {
	setPiece0(null, null);
        if ((painter.getCommon().getDispopts() & 0x38) == 0) {
	    if (sketchMode.isRubber()) {
		if (makeSelection && ! selectionDoc.isEmpty()) {
		    bondrawMode = false;
		    clearCurfrag();
		    edit0(DELSEL);
		    doit = true;
		    return doit;
		}
	    } else {
		unselect();
	    }
	}
	document.unhighlightAll();
        setFocus(null);
    } else {
	// Tools with a piece: a clone becomes the piece, and the original is kept so putPiece can
	// reclone it.
	MDocument pmdoc = pieceMol.getDocument();
	setPiece0(MoleculeSM.cloneMol(pieceMol), pieceMol);
	if (pmdoc == null || pmdoc.getObjectCount() == 1) {
	    Molecule piece = this.piece;
	    if (piece.isAtom() || piece.isBond()) {
		// A bond template is laid out horizontally from its location with its atoms 1.54 apart.
		// lastBondFlags follows it unless its flags are exactly 0x40000000.
		if (piece.isBond()) {
		    MolAtom a1 = this.piece.getAtom(0),
			a2 = this.piece.getAtom(1);
		    DPoint3 op = this.piece.getLocation();
		    a1.setXY(op.x, op.y);
		    a2.setXY(op.x + 1.54, op.y);
		    int newflags = piece.getBond(0).getFlags();
		    if (newflags != 0x40000000) {
			lastBondFlags = newflags;
		    }
		}
		// With makeSelection and a selection present, the ChangeSelection module applies the piece
		// to the selected items.
		if (makeSelection && hasSelection()) {
		    doit = callBoolean("ChangeSelection.changeSelection", piece);
		}
	    } else {
		// Larger templates are scaled so their bond length becomes 1.54; a template with bond
		// length 1 is scaled by 1.54.
		CTransform3D tm = transformMatrix;
		tm.setIdentity();
		tm.setScale(1.54 / piece.bondlength());
		piece.transform(tm);
	    }
	}
    }
    // Puts the new piece under the pointer and refreshes the join state.
    initAtNewPos();
    if (doit)
	historize();
    return doit;
}

/**
 * The piece is mapped in place through the inverse view transform, so the view transform applied
 * when painting cancels out and the piece is drawn in its template orientation.
 */
void setPiece0(Molecule piece, Molecule pieceOriginalObject) {
    if (piece != null) {
	piece.transform(painter.getInvRTransformRef());
    }
    this.piece = piece;
    this.pieceOriginalObject = pieceOriginalObject;
}

/**
 * Keeps the current BondPO when it already points at this bond. A null bond clears only a pointed
 * bond, not other pointed objects.
 */
public void setPntbond(MolBond bond) {
    PointedObject po = pntObject;
    BondPO bpo = po instanceof BondPO ? (BondPO) po : null;
    if (bond == null && bpo != null) {
        setPointedObject(null);
    } else if (bond != null && (bpo == null || bpo.getBond() != bond)) {
        setPointedObject(new BondPO(bond));
    }
}

public PointedObject getPointedObject() {
    return pntObject;
}

public void setPointedObject(PointedObject po) {
    this.pntObject = po;
}

/**
 * Clears pointer-related state and move modes; the document and the selection are left alone.
 */
private void reset0() {
    setPointedObject(null);
    setPntbond(null);

    pntSgroups = new Sgroup[0];

    if (sketchMode != null) {
        sketchMode.reset();
    }
    canMovCurfrag = false;
    canRotCurfrag = false;
    setMoveMode(MOV_NONE, false);

    jointAtom = null;
    dragged = false;
}

public void clearCurfrag() {
    curfrag.clear();
    flyingBondMol = null;
}

void putPiece() {
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
	// Nothing is placed without a piece.
	if (piece == null)
	    return;
	if (! piece.isEmpty()) {
	    document.moveMainMoleculeGraphToFront();
	}
	MoleculeGraph frag, g2m;
	MDocument doc;
        // Templates with sgroup ligands are recloned from the original and moved to the pointer,
        // so each placement starts from a fresh copy.
        if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
	    //create a new clone from the original
	    piece = MoleculeSM.cloneMol(pieceOriginalObject);
	    MoleculeSM.moveTo(getPointerPos(), piece);
	}
	g2m = frag = MoleculeSM.cloneMol(piece);

	// Unless its sgroupState property says expand, an sgroup template is placed contracted.
	String sgroupState = ((Molecule) g2m).getProperty("sgroupState");
        if (piece.isSgroup() && (sgroupState == null || !sgroupState.equals("expand"))) {
            ((Molecule) g2m).contractSgroups();
        } else if (piece.isSgroup()) {
            ((Molecule) g2m).expandSgroups();
        }
	doc = g2m.getDocument();
	if (doc == null) {
	    doc = new MDocument(g2m);
	}
	setCurfrag(doc);
	//no attachment points outside R-group and S-group definitions
	removeSuperfluousAttachmentPoints(g2m);
	MolJoin join = new MolJoin(mol, g2m, stickdst * 1.54, mergedst * 1.54, 
		jointAtom, painter.getRTransformRef());
	curfragJoin = join;
	MolAtom[] primary = join != null ? join.getPrimary() : null;
	boolean isAtom = piece.isAtom();

	boolean isBondless = false;
	if (isAtom) {
	    int atno = piece.getAtom(0).getAtno();
	    // Atoms with these numbers are placed only onto an existing atom. Without a primary join
	    // atom, the drop is abandoned and the drawing state cleared.
	    if (atno == 0 || atno == 209 || atno == 210) {
		isBondless = true;
		if (primary == null) {
		    bondrawMode = false;
		    clearCurfrag();
		    curfragJoin = null;
		    return;
		}
	    }
	}

	MolAtom aa1 = null, aa2 = null;
	if (g2m != null && isAtom) {
	    // aa1 and aa2 are the first two primaries of the join, or the template atom twice when
	    // there is no join.
	    aa1 = primary != null ? primary[0] : g2m.getAtom(0);
	    aa2 = primary != null ? primary[1] : g2m.getAtom(0);
	}

	// The parts that join placed become the new curfrag, so they can still be moved or rotated.
	MDocument newdoc = join(join, curfrag, true, false);
	if (newdoc != null) {
	    g2m = newdoc.getMainMoleculeGraph();
	    setCurfrag(newdoc);
	    restoreNonReactionIfPossible();

	    // joined to an R-group atom of the R-group the atom belongs to
	    if (aa2 != null && aa2.getAtno() == 115 && rgroupIdOf(aa1) == aa2.getRgroup()) {
		changeAttach(mol.getGraphUnion().indexOf(aa1));
	    }
	} else if (aa1 != null)
	    aa1.valenceCheck();

	// entryAtom is whichever of aa1 and aa2 is now in the document; when it has exactly one bond,
	// that bond's length is corrected.
	if (isAtom) {
	    MolAtom entryAtom = document.getMainMoleculeGraph().
		contains(aa1) ? aa1 : aa2;
	    if (entryAtom != null && isBondless == false) {
		int bondCount = entryAtom.getEdgeCount();
		if (bondCount == 1) {
		    correctBondlen1(entryAtom);
		} else if (bondCount == 2) {
		    correctBondlen2(entryAtom);
		}
	    }
	    //if there was preselected atom and it got overlapped,
	    //use the joint atom instead of it as a preselected
	    PointedObject po = getPointedObject();
	    if ((po != null) && (po instanceof AtomPO)) {
		    MolAtom pntatom = ((AtomPO) po).getAtom();
		    if ((pntatom != entryAtom) && (pntatom.getLocation().equals(entryAtom.getLocation()))) {
				    setPointedObject(new AtomPO(entryAtom));
		    }
	    }
	}
	setMoveMode(MOV_NONE, false);

	// A multi-atom template joined through exactly two primaries goes into z rotation about
	// primary[1]; with more primaries it translates. The centre and radius come from calcRotGeom
	// on the joined fragment.
	if (primary != null && !g2m.isAtom()) {
	    Object[] geom = calcRotGeom(curfrag); //might be changed by join
	    setMoveMode(primary.length == 2 ? MOV_ROTZ : MOV_TRANSLATE, false);
	    if (moveMode == MOV_ROTZ) {
		rotMethod = 0;
		MolAtom atom2 = primary[1];
		rotO.x = atom2.getX();
		rotO.y = atom2.getY();
		rotO.z = atom2.getZ();

		rotateZPhi = 0;
		jointAtom = atom2;
	    } else if (geom[0] instanceof DPoint3) {
		DPoint3 o = (DPoint3) geom[0];
		rotO.x = o.x;
		rotO.y = o.y;
		rotO.z = o.z;
	    } else if (geom[0] instanceof MolAtom) {
		MolAtom a = (MolAtom) geom[0];
		rotO.x = a.getX();
		rotO.y = a.getY();
		rotO.z = a.getZ();
	    }
	    curfragR = ((Double) geom[1]).doubleValue();
	}
    }
}

/**
 * Clears the attachment value of every atom that is neither in an R-group definition nor in an
 * sgroup, and rechecks its valence.
 */
private void removeSuperfluousAttachmentPoints(
        MoleculeGraph g2m) {
    MoleculeGraph gu2m = g2m.getGraphUnion();
    Molecule mol2 = g2m instanceof Molecule ? (Molecule) g2m : null;    
    RgMolecule rgmol2 = g2m instanceof RgMolecule ? 
            (RgMolecule) g2m : null;
    for (int j = 0; j < gu2m.getAtomCount(); ++j) {
        MolAtom a = gu2m.getAtom(j);
        if (a.getAttach() != 0) {
            boolean rGroupDefinition = rgmol2 != null && 
                    rgmol2.rgroupIndexOf(a) >= 0;
            boolean sGroupDefinition = mol2 != null && 
                    mol2.findSgroupContaining(a) != null;
            if (! rGroupDefinition && ! sGroupDefinition) {
                a.setAttach(0);
                a.valenceCheck();
            }
        }
    }
}

/**
 * Scales the bond vector from the neighbour by the desired length over the actual length: desired
 * 1.54 with actual 0.77 doubles the atom's distance along the same direction.
 */
private void correctBondlen1(MolAtom a) {
    MolBond b = a.getBond(0);
    MolAtom a1 = b.getOtherAtom(a);
    if (a1 != null) {
        double bl = getMol().getDesiredLength(b) 
                / b.getLength();
        a.setXYZ(
                a1.getX() + (a.getX() - a1.getX()) * bl,
                a1.getY() + (a.getY() - a1.getY()) * bl,
                a1.getZ() + (a.getZ() - a1.getZ()) * bl);
    }
}

private void correctBondlen2(MolAtom entryAtom) {
}

void begB(MolAtom atom1, MolAtom atom2) {
    begB(atom1, atom2, null);
}

void begB(Molecule flyingBond) {
    begB(flyingBond.getAtom(0), flyingBond.getAtom(1), flyingBond);
}

/**
 * Starts bond drawing from atom1 toward atom2. The second atom's number picks the desired length,
 * with 0 treated as 6; a pointed atom gives the first end its location and number. Arrows get
 * twice the length. curfrag then carries the bond, and flyingBondMol holds a clone that doB snaps.
 */
private void begB(MolAtom atom1, MolAtom atom2, Molecule flyingBond) {
    Molecule mol = getMol();
    MolBond bond = piece.getBond(0);

    int type = atom2.getAtno();
    if (type == 0) {
	type = 6;
    }
    PointedObject po = getPointedObject();
    if ((po != null) && (po instanceof AtomPO)) {
	MolAtom pntatom = ((AtomPO) po).getAtom();
	atom1.setLocation(pntatom.getLocation());
	thisBondlen = mol.getDesiredLength(pntatom.getAtno(), type, bond.getType());
    } else
	thisBondlen = mol.getDesiredLength(6, type, bond.getType());

    // arrows are twice as long
    if (bond.isArrow()) {
	thisBondlen *= 2;
    }

    if (flyingBond == null) {
        flyingBond = BondSM.createBondMol(bond.getFlags(), atom1, atom2);
    }
    setCurfrag(new MDocument(flyingBond));

    this.flyingBondMol = flyingBond.cloneMolecule();
    bondrawMode = true;

    doB();
}

boolean doB() {
    MolAtom atom2i2 = curfrag.getMainMoleculeGraph().getAtom(1);
    // The carried bond's free atom follows the pointer exactly.
    atom2i2.setLocation(getPointerPos());

    // The snapped copy is placed in π/12 steps: a pointer at 40° from the first atom rounds to 3
    // steps, giving 45°.
    double destBondDir = Math.PI / 12.0;
    MolAtom a1i2 = flyingBondMol.getAtom(0), a2i2 = flyingBondMol.getAtom(1);
    DPoint3 p1 = atom2i2.getLocation(), op = a1i2.getLocation();
    CTransform3D rtm = painter.getRTransformRef();
    rtm.transform(p1);
    rtm.transform(op);
    double dx = p1.x - op.x;
    double dy = p1.y - op.y;
    double destBondAngle = dx == 0 && dy == 0 ? 0 : Math.atan2(dy, dx);
    boolean isArrow = curfrag.getMainMoleculeGraph().getBond(0).isArrow();
    double bondlen = thisBondlen;
    // Arrows snap their length to multiples of 0.77 screen units, at least one step: a distance of
    // 2.0 rounds 2.60 to 3 steps, giving 2.31.
    if (isArrow) {
	double dist = Math.sqrt(dx * dx + dy * dy);
	double stepDist = 0.77;
	int numSteps = (int) (dist / stepDist + 0.5);
	if (numSteps == 0) {
	    numSteps = 1;
	}
	bondlen = numSteps * stepDist;
    }
    regularize(a1i2, flyingBondMol.getAtom(1), bondlen, Math.round(destBondAngle / destBondDir) * destBondDir);
    // A repaint is needed when the pointer moved.
    return (ptrX != prevPtrX) || (ptrY != prevPtrY);
}

public boolean endB() {
    boolean doit = false;
    double d1 = stickdst * 1.54;
    double d2 = mergedst * 1.54;
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
	MoleculeGraph g2m = curfrag.getMainMoleculeGraph();
	CTransform3D rtm = painter.getRTransformRef();
	MolJoin join = new MolJoin(mol, g2m, d1, d2, jointAtom, rtm);
	MolJoin join2 = new MolJoin(mol, flyingBondMol, d1, d2, jointAtom, rtm);
	MolAtom[] primary, primary2;
	primary = join.getPrimary();
	primary2 = join2.getPrimary();

	MolAtom atom1 = g2m.getAtom(0), atom2 = g2m.getAtom(1);
	// The snapped copy replaces the carried bond when the carried one has no join or would bind
	// through its first atom.
	if (primary == null || (primary != null && primary.length == 2 && primary[1] == atom1)) {
	    // only if reversing is preferable
	    setCurfrag(new MDocument(flyingBondMol));
	    g2m = flyingBondMol;
	    join = join2;
	    primary = primary2;
	}
	// A third primary that cannot be bound returns false at once, before the cleanup below runs.
	if (primary != null && primary.length > 2 &&
	    !MolJoin.canBeBound(primary[2])) {
	    return false;
	}
	MolBond bond = g2m.getBond(0);
	MolAtom a1 = bond.getAtom1();
	MolAtom a2 = bond.getAtom2();

	DPoint3 p1 = a1.getLocation();
	DPoint3 p2 = a2.getLocation();
	rtm.transform(p1);
	rtm.transform(p2);

	double bondlen = p1.distance(p2);

	double ax = ptrX - p2.x;
	double ay = ptrY - p2.y;
	double bx = ptrX - p1.x;
	double by = ptrY - p1.y;
	// Squared screen distance from the pointer to the bond's first atom.
	double bp1distsq = bx * bx + by * by;

	boolean isBondWithPrimary = false;
	int primaryCount = primary != null ? primary.length / 2 : 0;
	if (primaryCount != 0 && (primary[1] == a2 || primaryCount == 2 && primary[3] == a2)) {
	    isBondWithPrimary = true;
	}

	// Arrows finish in endArrowDrawing. Other bonds are made only when that squared distance
	// exceeds a quarter of the screen bond length, or on a click without drag.
	boolean isArrow = bond.isArrow();
	if (isArrow) {
	    doit = endArrowDrawing(mol, bond, primaryCount, primary);
	} else if (bp1distsq > 0.25 * bondlen || !dragged) {
	    if (primaryCount == 0) {
		// Without a join, unset atom numbers become 6.
		if (a1.getAtno() == 0) {
		    a1.setAtno(6);
		}
		if (a2.getAtno() == 0) {
		    a2.setAtno(6);
		    PointedObject po = getPointedObject();
		    boolean isFreeDrawing = (bp1distsq < d1 * d1) && !isArrow
			&& (po == null || !(po instanceof AtomPO));
		    // Free drawing: with the pointer still near the first atom and no atom pointed, the
		    // second atom is set at a fixed 30° offset on screen. p2.x drops by bondlen·(1−cos30°)
		    // and p2.y rises by bondlen·sin30°, so a 40-unit bond moves it by −5.36 and +20.
		    if (isFreeDrawing) {
			p2.x -= bondlen - Math.cos(Math.PI / 6) * bondlen;
			p2.y += Math.sin(Math.PI / 6) * bondlen;
			CTransform3D invRtm = painter.getInvRTransformRef();
			invRtm.transform(p2);
			a2.setLocation(p2);
		    }
		}
	    } else {
		// With a join, unset atoms that do not take part in it become 6.
		if (primary[1] != a1 && (primaryCount == 1 || primary[3] != a1) && a1.getAtno() == 0) {
		    a1.setAtno(6);
		}
		if (!isBondWithPrimary && a2.getAtno() == 0) {
		    a2.setAtno(6);
		}

		//release the parts bound previously:
		for (int i = 0; i < primary.length; ++i) {
		    // Joined atoms other than the bond's own lose attachment value 1 or 2, and value 3
		    // becomes 1.
		    MolAtom primai = primary[i];
		    if (primai != a1 && primai != a2) {
			int ap = primai.getAttach();
			if (ap == 1 || ap == 2) {
			    primai.setAttach(0);
			} else if (ap == 3) {
			    primai.setAttach(1);
			}
		    }
		}
	    }
	    // The bond is added only when the join does not list it as corrupt and it is longer than
	    // the stick distance.
	    MolBond[] labilebonds = join.getCorrupt();
	    boolean corruption = false;
	    if (labilebonds != null) {
		for (int i = 0; i < labilebonds.length; ++i) {
		    if (labilebonds[i] == bond) {
			corruption = true;
			break;
		    }
		}
	    }
	    if (!corruption && bondlen > d1) {
		MDocument newdoc = join(join, curfrag, true, true);
		if (newdoc != null) {
		    setCurfrag(newdoc);
		}
		restoreNonReactionIfPossible();
		a1.valenceCheck();
		a2.valenceCheck();
		ungroupSgroupOf(bond);
		doit = true;
	    }
	}
    }
    if (doit) {
	historize();
    }
    // Cleanup runs whether or not a bond was made: hit test, clear the carried fragment, and
    // restore a parked atom template at the pointer.
    pntAB(false);
    clearCurfrag();
    curfragJoin = null;
    setPntbond(null);
    bondrawMode = false;
    if (atomBranchPiece != null) {
	atomBranchPiece.moveTo(getPointerPos());
	setPiece0(atomBranchPiece, null);
	atomBranchPiece = null;
    }
    return doit;
}

/**
 * An arrow joined at two primary pairs gives both mapped atoms one map number, reusing the first
 * atom's map or a free one. An arrow touching nothing creates or rebuilds a reaction, using the
 * arrow's end points and type as the guide; in an R-group molecule this happens on its root. Other
 * join counts change nothing.
 */
private boolean endArrowDrawing(Molecule mol, MolBond bond, int primaryCount, MolAtom[] primary) {
    boolean doit = false;
    if (primaryCount == 2) {
	//generate atom mapping
	int amap = primary[0].getAtomMap();
	if (amap == 0) {
	    amap = findFreeAtomMap();
	}
	primary[0].setAtomMap(amap);
	primary[2].setAtomMap(amap);
	doit = true;
    } else if (primaryCount == 0) {
	Object lock = null;
	DPoint3[] guide = new DPoint3[2];
	guide[0] = bond.getAtom1().getLocation();
	guide[1] = bond.getAtom2().getLocation();
	int arrowdir = bond.getType();
	if (mol instanceof RgMolecule) {
	    RgMolecule rgmol = (RgMolecule) mol;
	    Molecule root = rgmol.getRoot();
	    if (root instanceof RxnMolecule) {
		((RxnMolecule) root).rebuildStructures(guide, arrowdir);
	    } else {
		RxnMolecule rmol = RxnMolecule.createReaction(root, guide,
			arrowdir);
		rgmol.setRoot(rmol);
	    }
	    doit = true;
	} else {
	    if (mol instanceof RxnMolecule) {
		RxnMolecule orxn = (RxnMolecule) mol;
		orxn.rebuildStructures(guide, arrowdir);
	    } else {
		RxnMolecule rmol = RxnMolecule.createReaction(mol, guide,
			arrowdir);
		document.setMainMoleculeGraph(rmol);
	    }
	    doit = true;
	}
    }
    return doit;
}

boolean pntAB(boolean sminited) {
    Molecule mol = getMol();
    boolean doit = false;
    double d0 = stickdst * 1.54;
    MolAtom atomi = null, atom1 = null;
    MolBond bond = null;
    MObject object = null;
    MolAtom[] pair1 = null;
    Sgroup sgr = null;

    synchronized (mol.getLock()) {
	// The old values are kept, so a repaint is requested only when something visible changed.
	boolean oldCurfragRot = canRotCurfrag;
	boolean oldCurfragTra = canMovCurfrag;
        double oldAngle = rotateZPhi;
        double oldCurfragR = curfragR;
        double oldRotX = rotO.x;
        double oldRotY = rotO.y;
        double oldRotZ = rotO.z;
	PointedObject oldPO = pntObject;
        int oldFragCnt = pntSgroups.length;
        setPointedObject(null);
	document.unhighlightAll();

	canMovCurfrag = false;
	canRotCurfrag = false;

	MolBond pieceb = piece != null && piece.isBond() ? piece.getBond(0) : null;
	boolean isArrow = pieceb != null && pieceb.isArrow();
	SelectUtil selUtil = sketchMode.getSelectUtil();

	// Hit testing runs only with no move mode and no rubber-band selection in progress.
	if (moveMode == MOV_NONE && (selUtil == null || !selUtil.isSelecting())) {
	    CTransform3D rtm = painter.getRTransformRef();

	    // atom to point
	    if (sketchMode.canPointToAtom()) {
		MolAtom[] pointableAtoms = sketchMode.getPointableAtoms(mol);
		// atom1 becomes the pointed atom; a hit in the second search (atomi) blocks the bond, pair
		// and geometry searches.
		atom1 = MolJoin.findNearAtom(pointableAtoms, ptrX, ptrY, d0, true, rtm);
		atomi = MolJoin.findNearAtom(pointableAtoms, ptrX, ptrY, d0, false, rtm);
	    }
	    if (atomi == null && !isArrow) {
		// bond to point
		if (atom1 == null && sketchMode.canPointToBond()) {
		    MolBond[] pointableBonds = sketchMode.getPointableBonds(mol);
		    bond = MolJoin.findNearBond(pointableBonds, ptrX, ptrY, d0, rtm);
		}
		// atom pair to point
		if (bond == null && sketchMode.canPointToAtomPair()) {
		    MolAtom[][] pointableAtomPairs =
			sketchMode.getPointableAtomPairs(mol);
		    double atompairMinDstCenterRatio2 =
			sketchMode.getPointedAtomPairMinDstRatio2();
		    MolAtom[] pair = MolJoin.findNearAtomPair(pointableAtomPairs, ptrX,
			    ptrY, d0, atompairMinDstCenterRatio2, rtm);
		    // A pair that is found wins over a pointed atom; with no atom, the pair is taken even
		    // when null.
		    if (atom1 == null || atom1 != null && pair != null) {
			atom1 = null;
			pair1 = pair;
		    }
		}
		// selection geometry to rotate or move
		if (atom1 == null && sminited && !dragged) {
		    // Selection geometry: within half of the returned radius value of rotO the selection
		    // can be moved, between half and the full value it can be rotated; a value of 40 gives
		    // move within 20 and rotate within 40. The painted radius is its square root. Either
		    // zone hides bond and pair hits.
		    Object[] geom = calcRotGeom(selectionDoc);
		    if (geom != null && geom.length == 2) {
			rotateZPhi = 0;
			if (geom[0] instanceof DPoint3) {
			    DPoint3 o = (DPoint3) geom[0];
			    rotO.x = o.x;
			    rotO.y = o.y;
			    rotO.z = o.z;
			    jointAtom = null;
			} else if (geom[0] instanceof MolAtom) {
			    MolAtom a = (MolAtom) geom[0];
			    rotO.x = a.getX();
			    rotO.y = a.getY();
			    rotO.z = a.getZ();
			    jointAtom = a;
			}
			double dx = ptrX - rotO.x;
			double dy = ptrY - rotO.y;
			double distToO = Math.sqrt(dx * dx + dy * dy);
			double r2 = ((Double) geom[1]).doubleValue();
			curfragR = Math.sqrt(r2);
			canMovCurfrag = distToO < 0.5 * r2;
			canRotCurfrag = distToO < r2 && !canMovCurfrag;

			if (canRotCurfrag || canMovCurfrag) {
			    bond = null;
			    pair1 = null;
			}
		    }
		}
	    }
	    // object to point
	    MObject focusedObject = document.getFocus();
	    // Objects are hit only when nothing is focused or the focused object is selected. A hit at
	    // non-zero distance may narrow to one of the object's points.
	    if (sketchMode.canPointToMObject() &&
		(focusedObject == null || focusedObject.isSelected())) {
		double[] mdist = new double[1];
		object = findObjectAt(ptrX, ptrY, mdist);
		if (object != null && mdist[0] != 0) {
		    // MPoint is object substruct
		    MPoint mp = findPointAt(object, ptrX, ptrY);
		    if (mp != null) {
			object = mp;
		    }
		    doit = true;
		}
	    }
	    // Rgroup/Mgroup/Sgroup to point (not if the pointer is inside a group geometry
            // where a group could be rotated or moved)
	    if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag) {
		sgr = findSgroupAt(ptrX, ptrY);
	    }
	}
	if (!canRotCurfrag && moveMode != MOV_ROTZ) {
	    jointAtom = null;
	}
	// Priority: pointed atom, then bond, atom pair, object (also highlighted), and finally sgroup.
	PointedObject newPO = null;
	if (atom1 != null) {
	    newPO = new AtomPO(atom1);
	} else if (bond != null) {
	    newPO = new BondPO(bond);
	} else if (pair1 != null) {
	    newPO = new AtomPairPO(pair1);
	} else if (object != null) {
	    newPO = createMObjectPO(object);
	    document.highlight(object);
	} else if (sgr != null) {
	    newPO = new SgroupPO(sgr);
	    if (isDataSgroupLabelPointed) {
		((SgroupPO)newPO).isDataLabelPointed = true;
	    }
	}
	// Any change of pointed object, sgroup hits or move and rotate geometry asks for a repaint.
	if (oldPO == null && newPO != null ||
	    oldPO != null && (newPO == null ||
		oldPO.getContainedObject() != newPO.getContainedObject()) ||
		oldFragCnt != pntSgroups.length ||
		oldCurfragRot != canRotCurfrag ||
		oldCurfragTra != canMovCurfrag ||
		oldAngle != rotateZPhi ||
		oldRotX != rotO.x ||
		oldRotY != rotO.y ||
		oldRotZ != rotO.z ||
	    oldCurfragR != curfragR) {
	    doit = true;
	}
	setPointedObject(newPO);
	setPntbond((newPO != null && (newPO instanceof BondPO)) ? bond : null);
    }
    return doit;
}

private MObjectPO createMObjectPO(MObject obj) {
    return new MObjectPO(obj);
}

/**
 * Gives the piece, its original and the atom sketch mode's atom one new free map number; the
 * sketch mode must be an AtomSM.
 */
public void setFreePieceMap() {
    int amap = findFreeAtomMap();
    piece.getAtom(0).setAtomMap(amap);
    pieceOriginalObject.getAtom(0).setAtomMap(amap);
    ((AtomSM) sketchMode).getAtom().setAtomMap(amap);	
}

/**
 * Counts atoms per map number in the 1024-slot table and returns the smallest unused number from
 * 1, or 0 when 1 to 1023 are all taken. Maps {1, 2, 4} give 3.
 */
public int findFreeAtomMap() {
    MoleculeGraph gu = getMol().getGraphUnion();
        
    for (int i = 0; i < atomAtomMaps.length; i++) atomAtomMaps[i] = 0;

    for (int i = 0; i < gu.getAtomCount(); ++i) {
        MolAtom atom = gu.getAtom(i);
	atomAtomMaps[atom.getAtomMap()]++;
    }

    for (int i = 1; i < atomAtomMaps.length; i++) {
	if (atomAtomMaps[i] == 0) return i;
    }

    return 0;
}

public MTextBox getFocusedMTextBox() {
    MObject m = document.getFocus();
    return (m != null && m instanceof MTextBox) ? (MTextBox) m : null;
}

/**
 * Finds the nearest object within the stick distance, scanning from the last object. While an
 * object is dragged, the nearest other object that does not contain the dragged one is preferred.
 * mdist receives the nearest distance, which is Double.MAX_VALUE when nothing is near.
 */
MObject findObjectAt(double x, double y, double[] mdist) {
    MDocument doc = getDocument();
    MObject draggedTextBox = doc.getDraggedObject();
    MObject textBoxMarked = null;
    MObject popupObject = null;
    double d = Double.MAX_VALUE;
    double td = Double.MAX_VALUE;
    CTransform3D rtm = painter.getRTransformRef();

    for (int i = doc.getObjectCount()-1; i >= 0; --i) {
        MObject obj = doc.getObject(i);
        double dist = obj.distanceFrom(x, y, rtm);
        if (dist < d && dist < stickdst * 1.54) {
            d = dist;
            popupObject = obj;
            if (doc.getDraggedObject() != obj) {
                textBoxMarked = obj;
            }
        }
        if (draggedTextBox != null && obj != draggedTextBox && 
		! draggedTextBox.isChildOf(obj)) {
            if (dist < td && dist < stickdst * 1.54) {
                td = dist;
                textBoxMarked = obj;
            }
        }
    }
    if (mdist != null) {
        mdist[0] = d;
    }
    return textBoxMarked != null ? textBoxMarked : popupObject;
}
    
public void ungroupSgroupOf(MolAtom a) {
    MolJoin.ungroupSgroupOf(a, getMol());
}

public void ungroupSgroupOf(MolBond b) {
    MolJoin.ungroupSgroupOf(b, getMol());
}

/**
 * Returns the nearest of the object's points within the stick distance on screen, comparing
 * squared distances; null when none is that close.
 */
MPoint findPointAt(MObject obj, double x, double y) {
    double stickDstSquare = stickdst * 1.54;
    stickDstSquare *= stickDstSquare;
    MPoint mp = null;
    CTransform3D rtm = painter.getRTransformRef();

    for (int i = 0; i < obj.getPointRefCount(); ++i) {
	MPoint pnt = obj.getPointRef(i);
	DPoint3 pntp = pnt.getLocation();
	rtm.transform(pntp);
	double dx = pntp.x - x;
	double dy = pntp.y - y;
	double dquare = dx*dx + dy*dy;
	if (dquare < stickDstSquare) {
	    mp = pnt;
	    stickDstSquare = dquare;
	}
    }
    return mp;
}

/**
 * Hit-tests visible sgroups at screen point (x, y), skipping superatom sgroups whose superatom is
 * in the molecule. A data-label hit counts as distance 0. Otherwise a sgroup is hit inside its
 * atoms' screen box padded by the stick distance, and the smallest box area wins. Every hit goes
 * into pntSgroups, which is sorted afterwards.
 */
private Sgroup findSgroupAt(double x, double y) {
    isDataSgroupLabelPointed = false;
    Molecule mol = getMol();
    synchronized (mol.getLock()) {
	DPoint3 dp = new DPoint3();

        double d = Double.MAX_VALUE, minDistance2 = Double.MAX_VALUE;
	Sgroup fmol = null;
        
	pntSgroupsV.removeAllElements();

        CTransform3D rtm = painter.getRTransformRef();
	double minx;

	for (int j = 0; j < mol.getSgroupCount(); ++j) {
            Sgroup sgr = mol.getSgroup(j);
            if (sgr.isVisible() && ! (sgr instanceof SuperatomSgroup &&
                    mol.contains(((SuperatomSgroup) sgr).getSuperAtom()))) {
				if (sgr instanceof DataSgroup){ 
						if(isInDataSgroupLabel((DataSgroup)sgr, x, y)){
							minDistance2 = 0;
							fmol = sgr;
							pntSgroupsV.addElement(fmol);
							isDataSgroupLabelPointed = true;
						}
				}
                minx = Double.MAX_VALUE;
				double miny = Double.MAX_VALUE;
				double maxx = -Double.MAX_VALUE;
				double maxy = -Double.MAX_VALUE;
				for (int k = 0; k < sgr.getAtomCount(); ++k) {
					MolAtom a = sgr.getAtom(k);
					a.getLocation(dp);
					rtm.transform(dp);
					if (dp.x < minx)
						minx = dp.x;
					if (dp.y < miny)
						miny = dp.y;
					if (dp.x > maxx)
						maxx = dp.x;
					if (dp.y > maxy)
						maxy = dp.y;
                }
                double d1 = 1.54 * stickdst;
				minx -= d1;
				miny -= d1;
				maxx += d1;
				maxy += d1;                
				if (x > minx && x < maxx && y > miny && y < maxy) {
					pntSgroupsV.addElement(sgr);
					d = (maxx - minx) * (maxy - miny);
					if (d < minDistance2) {
						minDistance2 = d;
						fmol = sgr;
					}
				}
            }
        }
        pntSgroupsV.copyInto(this.pntSgroups = new Sgroup[pntSgroupsV.size()]);
	Sgroup.sort(this.pntSgroups, 2);
	return fmol;
    }
}
//checks whether the point (x, y) is in the label of a data sgroup.
public boolean isInDataSgroupLabel(DataSgroup dataSgroup, double x, double y){

	// A detached label is tested at its absolute position, and an attached one at each member
	// atom's location.
	DPoint3 dp = new DPoint3();
	boolean retVal = false;
	Rectangle labelRect = painter.getDataLabelBounds(dataSgroup);

	if (dataSgroup.isDataDetached()) {
		DPoint3 point = dataSgroup.getAbsoluteXY();
		if (isInThisDataSgroupLabel(point, labelRect, x, y)) {
			retVal = true;
		}
	} else {
		for (int j = 0; j < dataSgroup.getAtomCount(); j++) {
			MolAtom a = dataSgroup.getAtom(j);
			a.getLocation(dp);
			if (isInThisDataSgroupLabel(dp, labelRect, x, y)) {
				retVal = true;
			}
		}
	}
		
		
	return retVal;
}

// checks if the arrived coordinates are in a drawn sgroup label.
private boolean isInThisDataSgroupLabel(DPoint3 datalabelpnt, Rectangle labelRect,
		double x, double y) {

	// The anchor is turned into screen coordinates in place, and the label bounds are divided by
	// scale/1.54. With scale 30.8 (sc 20) and bounds x 10, y 20, width 40, height 10, the box
	// spans x from anchor+0.5 to anchor+2.5 and y from anchor−1.5 to anchor−1.
	CTransform3D rtm = painter.getRTransformRef();
	rtm.transform(datalabelpnt);

	double sc = painter.getScale() / 1.54;

	DPoint3 leftTop = new DPoint3(datalabelpnt.x + labelRect.x
			/ (sc), datalabelpnt.y - labelRect.y / (sc), 0);
	DPoint3 rightBottom = new DPoint3(datalabelpnt.x + (labelRect.x + labelRect.width)
			/ (sc), datalabelpnt.y - (labelRect.y + labelRect.height)
			/ (sc), 0);
	
	return (leftTop.x < x && x < rightBottom.x &&  rightBottom.y < y && y < leftTop.y) ? true : false;	

}

/**
 * Replaces the bond with a new bond object on the same atoms carrying bondFlags, at the same index
 * in the molecule and, if present, in the selection. Callers must use the returned bond.
 */
public MolBond setBondFlags(MolBond bond, int bondFlags) {
    MolBond toModifyBond = new MolBond(bond.getAtom1(), bond.getAtom2(), bondFlags);
    Molecule mol = getMol();
    SelectionMolecule selmol = getSelectionMolecule();
    int index1 = mol.indexOf(bond);
    int index2 = selmol.indexOf(bond);
    mol.setEdge(index1, toModifyBond);
    if (index2 >= 0) {
	selmol.setEdge(index2, toModifyBond);
    }
    return toModifyBond;
}

/**
 * Puts a2 at desiredLength from a1 in direction angle, measured on screen, then maps it back to
 * molecule coordinates: length 40 at angle 0 lands 40 screen units to the right of a1.
 */
private void regularize(MolAtom a1, MolAtom a2, double desiredLength, double angle) {
    DPoint3 p1 = a1.getLocation();        
    CTransform3D rtm = painter.getRTransformRef();        
    rtm.transform(p1);
    
	//angle is atan2(y,x)
	p1.x += desiredLength * Math.cos(angle);
    p1.y += desiredLength * Math.sin(angle);
    CTransform3D rtm2 = painter.getInvRTransformRef();        
    rtm2.transform(p1);
    a2.setLocation(p1);
}


/**
 * A reaction with exactly one reactant, product or agent and nothing else becomes a clone of that
 * component, and one with no components becomes an empty molecule. Inside an R-group molecule the
 * root is replaced; otherwise the document's main graph is.
 */
public void restoreNonReactionIfPossible() {
    Molecule mol = getMol();
    RxnMolecule rmol = null;
    RgMolecule rgmol = null;
    if (mol instanceof RxnMolecule) {
	rmol = (RxnMolecule) mol;
    } else if (mol instanceof RgMolecule) {
	rgmol = (RgMolecule) mol;
	Molecule root = rgmol.getRoot();
	if (root instanceof RxnMolecule) {
	    rmol = (RxnMolecule) root;
	}
    }
    if (rmol != null) {
	int reactantCount = rmol.getReactantCount();
	int productCount = rmol.getProductCount();
	int agentCount = rmol.getAgentCount();
	Molecule selmol = null;
	if (reactantCount == 0 && productCount == 1 && agentCount == 0) {
	    selmol = rmol.getProduct(0);
	} else if (reactantCount == 1 && productCount == 0 && agentCount == 0) {
	    selmol = rmol.getReactant(0);
	} else if (reactantCount == 0 && productCount == 0 && agentCount == 1) {
	    selmol = rmol.getAgent(0);
	} else if (reactantCount == 0 && productCount == 0 && agentCount == 0) {
	    selmol = new Molecule();
	}
	if (selmol != null) {
	    Molecule newMol = selmol.cloneMolecule();
	    if (rgmol != null) {
		rgmol.setRoot(newMol);
	    } else {
		document.setMainMoleculeGraph(newMol);
	    }
	}
    }
}

/**
 * Builds a selection graph from the atoms flagged selected in the graph union, including every
 * bond between two of them.
 */
static SelectionMolecule createSelectionMol(MoleculeGraph moldoc)
{
    if (moldoc instanceof Molecule) {
        moldoc = ((Molecule) moldoc).getGraphUnion();
    }
    SelectionMolecule selectionmol = new SelectionMolecule();
    for (int i = moldoc.getAtomCount()-1; i >= 0; --i) {
        MolAtom a = moldoc.getAtom(i);
        if (a.isSelected()) 
	    selectNode(a, selectionmol);
    }
    return selectionmol;
}

static MSelectionDocument createSelectionDoc(MDocument doc) {
    SelectionMolecule sm = createSelectionMol(doc.getMainMoleculeGraph());
    return new MSelectionDocument(sm);
}

/**
 * Recreates state that serialization does not keep: a 100-point pointer history, the atom-map
 * count table, the scratch transform and empty sgroup hit lists.
 */
private void initTransient() {
	ptrHistLen = 0;
	ptrHist = new double[200];
	atomAtomMaps = new int[1024];
	transformMatrix = new CTransform3D();
	pntSgroups = new Sgroup[0];
	pntSgroupsV = new Vector();
}

private void readObject(ObjectInputStream inputStream) throws 
	ClassNotFoundException, IOException {
    inputStream.defaultReadObject();
    // deserializing suppresses property-change events from historize while transient state is
    // rebuilt.
    deserializing = true;
    initTransient();
    deserializing = false;
}

/**
 * With nodenum -1, the middle atom is the selected atom bonded to all others, and up to two outer
 * atoms are given by their ligand indexes on it. Otherwise the atom at nodenum is used and, with
 * two or more bonds, gets default outer atoms. An invalid configuration throws
 * IllegalArgumentException. History is recorded only on a change.
 */
public void createLinkNode(int index, int nodenum, int paramval) {
	MoleculeGraph mgu = getMol().getGraphUnion();
	int midi = nodenum;
	int[] outerinig = new int[] {-1, -1};
	boolean selmode = false;
	MolAtom midatom1;
	int min = 1, max = 1;
	if (nodenum == -1) {
		SelectionMolecule selmol = getSelectionMolecule();
		midatom1 = getMiddleSelectionAtom();
		midi = mgu.indexOf(midatom1);
		//ligand indices of the outer atoms
		int nout = 0;
		for (int i=0; i<selmol.getAtomCount() && nout<2; ++i) {
			MolAtom outatom = selmol.getAtom(i);
			if (outatom!=midatom1) {
				outerinig[nout] = midatom1.getLigandIndex(outatom);
				nout++;
			}
		}
	} else {
		selmode = true;
		midatom1 = mgu.getAtom(nodenum);
	}
	// MINREP keeps the current maximum and MAXREP keeps the current minimum.
	switch (index) {
		case ATOM_LINKNODE_MINREP:
			max = midatom1.getMaxRepetitions();
			min = paramval;
			break;
		case ATOM_LINKNODE_MAXREP:
			max = paramval;
			min = midatom1.getMinRepetitions();
			break;
	}
	boolean newVal = false;
	if (midatom1 != null && selmode && midatom1.getBondCount()>=2) {
		mgu.setLinkNodeDefaultOuters(midatom1);
		newVal = true;
	} else {
		if (!mgu.isValidLinkNode(midi, outerinig[0], outerinig[1])) {
			throw (new IllegalArgumentException("Link node cannot be " +
				"created from the specified configuration!"));
		}
		if (midatom1!=null && midatom1.getLinkNodeOuterAtom(0) != outerinig[0]) {
			midatom1.setLinkNodeOuterAtom(0, outerinig[0]);
			newVal = true;
		}
		if (midatom1!=null && midatom1.getLinkNodeOuterAtom(1) != outerinig[1]) {
			midatom1.setLinkNodeOuterAtom(1, outerinig[1]);
			newVal = true;
		}
	}
	if (midatom1 != null && midatom1.getMaxRepetitions() != paramval) {
        midatom1.setMaxRepetitions(max);
		newVal = true;
	}
	if (midatom1 != null && midatom1.getMinRepetitions() != paramval) {
        midatom1.setMinRepetitions(min);
		newVal = true;
	}
	if (newVal)
		historize();
}

/**
 * Returns the first selected atom bonded to every other selected atom, or null; for a selected
 * chain a–b–c that atom is b.
 */
public MolAtom getMiddleSelectionAtom() {
	SelectionMolecule selmol = getSelectionMolecule();
	for (int i=0; i<selmol.getAtomCount(); ++i) {
		MolAtom mid = selmol.getAtom(i);
		boolean hasall = true;
		for (int j=0; j<selmol.getAtomCount(); ++j) {
			MolAtom other = selmol.getAtom(j);
			if (other == mid)
				continue;
			if (! other.isBoundTo(mid)) {
				hasall = false;
				break;
			}
		}
		if (hasall) {
			return mid;
		}
	}
	return null;
}

public void setDataSgroupLabelMoving(boolean isDataSgroupLabelMoving){
	dataSgroupLabelMoving = isDataSgroupLabelMoving;
}

public boolean isDataSgroupLabelMoving(){
	return dataSgroupLabelMoving;
}

/**
 * Moves the label of dataSgroupObject by the pointer's molecule-space change. Returns false when
 * the pointer did not move in x or y.
 */
public boolean moveDataSgroupLabel(){

	DPoint3 p = getPointerPosDiff();
	if ((p.x == 0) && (p.y == 0)) {
		return false;
	}
	DPoint3 currentLabelPos = dataSgroupObject.getAbsoluteXY();
	currentLabelPos.x += p.x; // we add the move
	currentLabelPos.y += p.y; // to the current position
	currentLabelPos.z += p.z;
	
	dataSgroupObject.setAbsoluteXY(currentLabelPos);
	
	return true;
}

public DataSgroup getDataSgroupObject(){
	return dataSgroupObject;
}

public void setDataSgroupObject(DataSgroup dsg){
	dataSgroupObject = dsg;
}

}
