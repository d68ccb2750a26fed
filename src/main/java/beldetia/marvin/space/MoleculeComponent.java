/*
 * Holds one molecule's drawing settings, builds its OpenGL rendering on demand, and handles
 * selection, picking and coordinate edits for it. The constructors fill in defaults and call
 * setMolecule, which binds the atom and bond iterators and the atom property object to the
 * molecule and computes a bounding box. On the first draw or drawTransparentPart, initDraw creates
 * a VisibleMolecule, copies every setting into it through setValues, and then only its display
 * lists are called. Settings arrive through setDrawProperty, which stores each value and hands it
 * to a private setter; once the VisibleMolecule exists, the setter also pushes the value there and
 * flags the affected geometry for rebuild. Per-atom selection and visibility live in the
 * VisibleMolecule, so the selection methods that use it without a null check throw a
 * NullPointerException until initDraw has run.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.util.MSpaceGLU;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;

import net.java.games.jogl.GL;

/**
 * This class is the very base class of a molecule representation.
 * -It can store information describing the molecule's drawing
 * -It can be drawn to the screen.
 * -It can respond to mouse actions.
 */
public class MoleculeComponent extends GraphicComponent implements MoleculeIterators.MoleculeInterface,MacroMoleculeComponent.MoleculeVisualizer {

	// draw
	protected static final int DRAW_TYPE_WIRE = 2;
	/**
	 * Draw type codes are the values stored in drawType and looked up by name in drawTypes; they
	 * start at 2.
	 */
	protected static final int DRAW_TYPE_BALL = 3;
	protected static final int DRAW_TYPE_STICK = 4;
	protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
	protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
	protected static final int DRAW_TYPE_SPACEFILL = 7;
	/**
	 * Bond draw codes are a separate set, so the value 2 here does not mean the same thing as
	 * DRAW_TYPE_WIRE.
	 */
	protected static final int BOND_DRAW_TYPE_BOND = 1;
	protected static final int BOND_DRAW_TYPE_STICK = 2;
	protected static final int BOND_DRAW_TYPE_WIRE = 3;
	protected static final int LABEL_TYPE_NO = 1;
	protected static final int LABEL_TYPE_ATOM_TYPE = 2;
	// default values
	protected static final double DEFAULT_BALL_RADIUS = 0.4;
	protected static final double DEFAULT_BOND_RADIUS = 0.1;
	protected static final double DEFAULT_STICK_RADIUS = 0.3;
	protected static final double DEFAULT_LINE_WIDTH = 2.0;
	protected static final int DEFAULT_BOND_DISTANCE = 100;
	protected static final int DEFAULT_BOND_WIDTH = 50;
	protected static final boolean SMOOTH_STICKS = false;
	protected static final boolean SCALED_BALLS = false;
	protected static final boolean DISPLAY_BOND_ORDER = true;
	// rendering quality
	// high
	protected static final int DEFAULT_H_BALL_PRECISION = 26;
	protected static final int DEFAULT_H_SPACEFILL_PRECISION = 40;
	protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 10;
	protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 22;
	protected static final int DEFAULT_H_JOINT_PRECISION = 18;
	// medium
	protected static final int DEFAULT_M_BALL_PRECISION = 20;
	protected static final int DEFAULT_M_SPACEFILL_PRECISION = 30;
	protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 8;
	protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 18;
	protected static final int DEFAULT_M_JOINT_PRECISION = 14;
	// low
	protected static final int DEFAULT_L_BALL_PRECISION = 16;
	protected static final int DEFAULT_L_SPACEFILL_PRECISION = 20;
	protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 6;
	protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 14;
	protected static final int DEFAULT_L_JOINT_PRECISION = 10;
	
	/**
	 * Element type codes: getDescription, getCoordinates and isVisible test for the literal 2,
	 * which equals COMPONENT_TYPE_ATOM, while isSelected treats 1 as the whole component.
	 */
	protected static final int COMPONENT_TYPE_ATOM = 2;
	protected static final int COMPONENT_TYPE_BOND = 3;
	protected static final int COMPONENT_TYPE_MOLECULE = 4;
	
	protected static final Color DEFAULT_COLOR = new Color(255,240,80);
	
	public static final int[] elementList = {0,1,6,7,8,9,11,12,15,16,17,19,20,26,29,30,35,53 };
	public static final int LONE_PAIR_TYPE = 111;

	/**
	 * Static map shared by all instances; every constructor puts the same eight entries, so
	 * repeated construction only overwrites equal values. WireAndBall and StickAndBall are aliases
	 * of the combined types, and lookups are case sensitive.
	 */
	protected static HashMap drawTypes = new HashMap();
	
	protected Molecule mol;
	protected MacroMoleculeComponent mmc;
	protected MacroMolecule.HeteroComponent hc;
	
	// draw
	protected int drawType;
	protected boolean drawHydrogens;
	protected double ballRadius;
	protected double bondRadius;
	protected double stickRadius;
	protected double lineWidth;
	protected int bondDistance;
	protected int bondWidth;
	protected boolean smoothStickColoring;
	protected boolean scaledBalls;
	protected boolean displayBondOrder;
	protected int carbonColorStyle;
	// rendering quality
	protected int ballPrecision;
	protected int spacefillPrecision;
	protected int bondSlicePrecision;
	protected int stickSlicePrecision;
	protected int jointPrecision;
	
	protected int colorType;
	protected int labelType;

	protected boolean[] selectedAtoms;

	protected Color color;


	
	/**
	 * Null until initDraw; after that it is never cleared here, so every setter below pushes its
	 * value only once this exists.
	 */
	VisibleMolecule visibleMolecule;
	/**
	 * The plain iterators skip hydrogens and the "WithH" ones include them, following the boolean
	 * passed in setMolecule. atomsWithH has a single shared cursor, so each loop that walks it
	 * calls reset first, and two such loops must not be nested.
	 */
	MoleculeIterators.MoleculeAtomIterator atoms;
	MoleculeIterators.MoleculeAtomIterator atomsWithH;
	MoleculeIterators.MoleculeBondIterator bonds;
	MoleculeIterators.MoleculeBondIterator bondsWithH;
	AtomProperty.MoleculeAtomProperty atomProps;
	
	/**
	 * This constructor leaves mol null, so draw returns at once, and methods that read mol fail
	 * until setMolecule is called.
	 */
	protected MoleculeComponent() {
		
		drawTypes.put(	"Wire",				new Integer(DRAW_TYPE_WIRE)			 );
		drawTypes.put(	"Ball",				new Integer(DRAW_TYPE_BALL)			 );
		drawTypes.put(	"Stick",			new Integer(DRAW_TYPE_STICK)		 );
		drawTypes.put(	"BallAndWire",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(	"WireAndBall",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(	"BallAndStick",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(	"StickAndBall",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(	"Spacefill",		new Integer(DRAW_TYPE_SPACEFILL)	 );
		
		mol			= null;
		mmc			= null;
		hc			= null;
		
		drawType				= DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens			= false;
		
		ballRadius				= DEFAULT_BALL_RADIUS;
		bondRadius				= DEFAULT_BOND_RADIUS;
		stickRadius				= DEFAULT_STICK_RADIUS;
		lineWidth				= DEFAULT_LINE_WIDTH;
		bondDistance			= DEFAULT_BOND_DISTANCE;
		bondWidth				= DEFAULT_BOND_WIDTH;
		
		smoothStickColoring		= SMOOTH_STICKS;
		scaledBalls				= SCALED_BALLS;
		displayBondOrder		= DISPLAY_BOND_ORDER;
		carbonColorStyle		= 0;
		
		ballPrecision			= DEFAULT_M_BALL_PRECISION;
		spacefillPrecision		= DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision		= DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision		= DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision			= DEFAULT_M_JOINT_PRECISION;	
		
		colorType				= 1; // CPK
		labelType				= LABEL_TYPE_NO; 
		selectedAtoms			= null;
		
		color = DEFAULT_COLOR;
		
		visibleMolecule			= null;
		atoms					= new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH				= new MoleculeIterators().getMoleculeAtomIterator();
		bonds					= new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH				= new MoleculeIterators().getMoleculeBondIterator();
		atomProps				= new AtomProperty().getAtomProperty();
		
	}
	
	/**
	 * The iterators must exist before setMolecule runs, because it rebinds each of them; this is
	 * why setMolecule is called last even though mol was nulled above.
	 */
	public MoleculeComponent(Molecule mol) {
		
		drawTypes.put(  "Wire",				new Integer(DRAW_TYPE_WIRE)			 );
		drawTypes.put(  "Ball",				new Integer(DRAW_TYPE_BALL)			 );
		drawTypes.put(  "Stick",			new Integer(DRAW_TYPE_STICK)		 );
		drawTypes.put(  "BallAndWire",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(  "WireAndBall",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(  "BallAndStick",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(  "StickAndBall",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(  "Spacefill",		new Integer(DRAW_TYPE_SPACEFILL)	 );
		
		this.mol	= null;
		this.mmc	= null;
		this.hc		= null;
		
		drawType				= DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens			= false;
		
		ballRadius				= DEFAULT_BALL_RADIUS;
		bondRadius				= DEFAULT_BOND_RADIUS;
		stickRadius				= DEFAULT_STICK_RADIUS;
		lineWidth				= DEFAULT_LINE_WIDTH;
		bondDistance			= DEFAULT_BOND_DISTANCE;
		bondWidth				= DEFAULT_BOND_WIDTH;
		
		smoothStickColoring		= SMOOTH_STICKS;
		scaledBalls				= SCALED_BALLS;
		displayBondOrder		= DISPLAY_BOND_ORDER;
		carbonColorStyle		= 0;
		
		ballPrecision			= DEFAULT_M_BALL_PRECISION;
		spacefillPrecision		= DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision		= DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision		= DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision			= DEFAULT_M_JOINT_PRECISION;
		
		colorType				= 1; // CPK
		labelType				= LABEL_TYPE_NO; 
		selectedAtoms			= null;	
		
		color = DEFAULT_COLOR;
		
		visibleMolecule			= null;
		atoms					= new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH				= new MoleculeIterators().getMoleculeAtomIterator();
		bonds					= new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH				= new MoleculeIterators().getMoleculeBondIterator();
		atomProps				= new AtomProperty().getAtomProperty();
		
		setMolecule(mol);
	}
	
	/**
	 * mmc and hc are assigned before setMolecule so that later label lookups go through hc; hc
	 * must not be null because its molecule is read here.
	 */
	public MoleculeComponent(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
		
		drawTypes.put(  "Wire",				new Integer(DRAW_TYPE_WIRE)			 );
		drawTypes.put(  "Ball",				new Integer(DRAW_TYPE_BALL)			 );
		drawTypes.put(  "Stick",			new Integer(DRAW_TYPE_STICK)		 );
		drawTypes.put(  "BallAndWire",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(  "WireAndBall",		new Integer(DRAW_TYPE_BALL_AND_WIRE) );
		drawTypes.put(  "BallAndStick",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(  "StickAndBall",		new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put(  "Spacefill",		new Integer(DRAW_TYPE_SPACEFILL)	 );
		
		mol			= null;
		this.mmc	= null;
		this.hc		= null;
		
		drawType				= DRAW_TYPE_BALL_AND_STICK;
		drawHydrogens			= false;
		ballRadius				= DEFAULT_BALL_RADIUS;
		bondRadius				= DEFAULT_BOND_RADIUS;
		stickRadius				= DEFAULT_STICK_RADIUS;
		lineWidth				= DEFAULT_LINE_WIDTH;
		bondDistance			= DEFAULT_BOND_DISTANCE;
		bondWidth				= DEFAULT_BOND_WIDTH;
		
		smoothStickColoring		= SMOOTH_STICKS;
		scaledBalls				= SCALED_BALLS;
		displayBondOrder		= DISPLAY_BOND_ORDER;
		carbonColorStyle		= 0;
		
		ballPrecision			= DEFAULT_M_BALL_PRECISION;
		spacefillPrecision		= DEFAULT_M_SPACEFILL_PRECISION;
		bondSlicePrecision		= DEFAULT_M_BOND_SLICE_PRECISION;
		stickSlicePrecision		= DEFAULT_M_STICK_SLICE_PRECISION;
		jointPrecision			= DEFAULT_M_JOINT_PRECISION;
		
		colorType				= 1; // CPK
		labelType				= LABEL_TYPE_NO; 
		selectedAtoms			= null;
		
		color = DEFAULT_COLOR;
		
		visibleMolecule			= null;
		atoms					= new MoleculeIterators().getMoleculeAtomIterator();
		atomsWithH				= new MoleculeIterators().getMoleculeAtomIterator();
		bonds					= new MoleculeIterators().getMoleculeBondIterator();
		bondsWithH				= new MoleculeIterators().getMoleculeBondIterator();
		atomProps				= new AtomProperty().getAtomProperty();
		
		this.mmc		= mmc;
		this.hc			= hc;
		
		setMolecule(hc.getMolecule());
	}
	

	public void setMacroMoleculeComponent(MacroMoleculeComponent mmc){ this.mmc = mmc; }
	public boolean isMacromoleculePart(){ return (this.mmc!=null); }
	public MacroMoleculeComponent getMacroMoleculeComponent(){ return this.mmc; }
	/**
	 * A null or empty molecule name falls back to "Ligand"; mol must already be set.
	 */
	public String getName() { 
		String name = mol.getName(); 
		if (name == null || name.length() == 0) {
			name = "Ligand";
		}
		return name;
	}
	
	/**
	 * VisibleMolecule receives the gl that is current when initDraw creates it, so this must be
	 * called before the first draw.
	 */
	public void setGL(GL gl){ this.gl = gl; }
	
	public Color getColor(){ return color; }
	/**
	 * Before initDraw only the field changes; afterwards the visible model is told to redo its
	 * colouring.
	 */
	public void setColor(Color color){ 
		this.color = color; 
		if (visibleMolecule != null) {
			visibleMolecule.colorTypeChanged();
		}
	}
	/**
	 * java.awt.Color's float constructor expects each component in 0..1 and throws
	 * IllegalArgumentException outside that range.
	 */
	public void setColor(float r, float g, float b){ 
		color = new Color(r,g,b);
		if (visibleMolecule != null) {
			visibleMolecule.colorTypeChanged();
		}
	}
	public BoundingBox getBoundingBox(){ return boundingBox; }
	public Molecule getMolecule(){ return mol; }
	
	/**
	 * Sets the molecule and the iterators over its atoms and bonds.
	 * @param mol Molecule to visualize.
	 */
    public void setMolecule(Molecule mol) {
		// The iterators and atomProps are rebound before setBoundingBox because it walks
		// atomsWithH and, through isAtomVisible, reads atom types from atomProps.
		this.mol = mol;
		atoms.setMolecule(mol,false);
		bonds.setMolecule(mol,false);
		atomProps.setMolecule(mol);
		atomsWithH.setMolecule(mol,true);
		bondsWithH.setMolecule(mol,true);
		setBoundingBox();
	}
	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withHydrogens){ return(withHydrogens ? atomsWithH : atoms); }
	public MoleculeIterators.AtomPropertyInterface getAtomProperty(){ return atomProps; }
	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withHydrogens){ return(withHydrogens ? bondsWithH : bonds); }
	/**
	 * Counts come straight from the iterators, e.g. 10 heavy atoms plus 8 hydrogens gives 10
	 * without and 18 with hydrogens.
	 */
	public int getAtomCount(boolean withHydrogens){ return(withHydrogens ? atomsWithH.getCount() : atoms.getCount()); }
	public int getBondCount(boolean withHydrogens){ return(withHydrogens ? bondsWithH.getCount() : bonds.getCount()); }

	public void translate(float v[]) {
		// Every atom moves, hydrogens included; for example v = {1,0,0} moves an atom at (2,3,4)
		// to (3,3,4). The box is shifted rather than recomputed, so its margin is kept.
		// visibleMolecule must exist.
		for (int i = 0; i < mol.getNodeCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			atom.setX(atom.getX() + v[0]);
			atom.setY(atom.getY() + v[1]);
			atom.setZ(atom.getZ() + v[2]);
		}
		boundingBox.translate(v);
		
		visibleMolecule.coordinatesChanged();
		
		notifyCoordinateChange();
	}
	public void rotate(float[] angles, float[] center) {
		
		// Sines and cosines are computed once outside the loop; each atom's offset from center is
		// rotated about X, then Y, then Z, and center is added back.
		double sx = Math.sin(angles[0]);
		double sy = Math.sin(angles[1]);
		double sz = Math.sin(angles[2]);
		double cx = Math.cos(angles[0]);
		double cy = Math.cos(angles[1]);
		double cz = Math.cos(angles[2]);
		// GeomCalc works with integer vector handles; both handles are released after the loop,
		// once the last atom has been written back.
		int centerVec	= GeomCalc.newVector(center);
		int vec			= GeomCalc.newVector();
		for (int i = 0; i < mol.getNodeCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			GeomCalc.setVector(vec, (float)atom.getX(), (float)atom.getY(), (float)atom.getZ());
			GeomCalc.decrease(vec, centerVec);
			GeomCalc.rotateX(vec, sx, cx);
			GeomCalc.rotateY(vec, sy, cy);
			GeomCalc.rotateZ(vec, sz, cz);
			GeomCalc.increase(vec, centerVec);
			atom.setX(GeomCalc.getX(vec));
			atom.setY(GeomCalc.getY(vec));
			atom.setZ(GeomCalc.getZ(vec));
		}
		// The box is recomputed instead of moved, because a rotation changes the extent of the
		// atoms.
		setBoundingBox();
		GeomCalc.deleteVector(vec);
		GeomCalc.deleteVector(centerVec);
		
		
		visibleMolecule.coordinatesChanged();
		
		notifyCoordinateChange();
	}

    public void torsion(double angle, float[] dir, float[] center, int[] atoms) {
        float matrix[] = new float[16];
        // OpenGL builds the rotation: the push and pop around loadIdentity and glRotated (angle in
        // degrees about dir) restore the caller's modelview matrix, and glGetFloatv reads the
        // rotation out as 16 floats.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glRotated(angle, dir[0], dir[1], dir[2]);
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix);
        gl.glPopMatrix();
        int centerVec = GeomCalc.newVector(center);
        int vec = GeomCalc.newVector();
        // Only the atoms whose indices are listed move, each rotated about center; all other atoms
        // keep their coordinates.
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = mol.getAtom(atoms[i]);
            GeomCalc.setVector(vec, (float) atom.getX(), (float) atom.getY(), (float) atom.getZ());
            GeomCalc.decrease(vec, centerVec);
            GeomCalc.multVectorWithMatrix(vec, matrix);
            GeomCalc.increase(vec, centerVec);
            atom.setX(GeomCalc.getX(vec));
            atom.setY(GeomCalc.getY(vec));
            atom.setZ(GeomCalc.getZ(vec));
        }
        GeomCalc.deleteVector(vec);
        GeomCalc.deleteVector(centerVec);
        
        setBoundingBox();
        visibleMolecule.coordinatesChanged();
        notifyCoordinateChange();
    }

    /**
     * An active component can be shifted and rotated.
     */
    public boolean isControllable(String str) {
        // An inactive component refuses every control; the name match ignores case, so "shift" and
        // "ROTATE" are accepted.
        if (!active) {
            return false;
        }
        if (str.equalsIgnoreCase("Shift")) {
            return true;
        } else if (str.equalsIgnoreCase("Rotate")) {
            return true;
        }
        return false;

    }

    
	/**
	 * Recomputes the bounding box from the visible atoms, extended by a margin.
	 */
	protected void setBoundingBox() {
		// The margin is added on every side; for example, visible atoms with x from 1 to 5 give a
		// box x range of -1 to 7.
		float margin = 2.0f;
		// An empty molecule returns before clear, so the previous box is left unchanged.
		if (mol.getNodeCount() == 0) {
			return;
		}
		boundingBox.clear();
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			// Hidden atoms, and hydrogens while drawHydrogens is off, do not widen the box.
			if (isAtomVisible(atomsWithH.current())) {
				boundingBox.setWithCondition(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ());
			}
			atomsWithH.next();
		}
		boundingBox.setMin(boundingBox.minx() - margin, boundingBox.miny() - margin, boundingBox.minz() - margin);
		boundingBox.setMax(boundingBox.maxx() + margin, boundingBox.maxy() + margin, boundingBox.maxz() + margin);
		boundingBox.ready();
	}
	
	public void initDraw() {
		// The VisibleMolecule is created only once; setValues must run before init so that the
		// first build uses the current settings.
		if (visibleMolecule == null) {
			visibleMolecule = new VisibleMolecule(gl, this);
			setValues();
			visibleMolecule.init();
			
		} 
	}
	
	protected void setValues() {
		visibleMolecule.drawHydrogens		= drawHydrogens;
		visibleMolecule.quality				= renderingQuality;
		// VisibleMolecule stores the inverse flag, so smooth coloring on means old style off.
		visibleMolecule.oldStyleStickColoring	= !smoothStickColoring;
		visibleMolecule.scaledBalls			= scaledBalls;
		visibleMolecule.displayBondOrder	= displayBondOrder;
		visibleMolecule.carbonColorStyle	= carbonColorStyle;
		visibleMolecule.colorType			= colorType;
		visibleMolecule.drawType			= drawType;
		visibleMolecule.ballRadius			= ballRadius;
		visibleMolecule.bondRadius			= bondRadius;
		visibleMolecule.stickRadius			= stickRadius;
		visibleMolecule.lineWidth			= lineWidth;
		visibleMolecule.bondDistance		= bondDistance;
		visibleMolecule.bondWidth			= bondWidth;
		// The joint is made slightly thinner than the stick, e.g. a stick radius of 0.3 gives a
		// joint of 0.295.
		visibleMolecule.jointRadius			= stickRadius - 0.005;
		visibleMolecule.ballPrecision		= ballPrecision;
		visibleMolecule.spacefillPrecision	= spacefillPrecision;
		visibleMolecule.bondSlicePrecision	= bondSlicePrecision;
		visibleMolecule.stickSlicePrecision	= stickSlicePrecision;
		visibleMolecule.jointPrecision		= jointPrecision;
	}
	
	
	public void draw() {
		// Drawing is skipped without a GL context or molecule, or when the component is hidden;
		// otherwise the first call builds the VisibleMolecule.
		if (gl == null 
			|| mol == null
			|| !visible) {
				return;
		}
		initDraw();
		// The display list is called only if OpenGL reports it as a valid list. Any pending GL
		// error is then printed to the console, where "no error" counts as none.
		if (gl.glIsList(visibleMolecule.getDisplayList()) == true) {
			gl.glCallList( visibleMolecule.getDisplayList() );
		}
		String error = MSpaceGLU.gluErrorString(gl.glGetError());
		if (error != null && !error.equals("no error")) {
			System.out.println("Draw:  >>>  " + error + "  <<<  ");
		}
	}
	
	public void drawTransparentPart() {
		if (gl == null 
				|| mol == null
				|| !visible) {
					return;
			}
		initDraw();
		// The transparent pass draws the second display list, which hasTransparentPart expects
		// only for wire-based draw types.
		if (gl.glIsList(visibleMolecule.getDisplayList2D()) == true) {
			gl.glCallList( visibleMolecule.getDisplayList2D() );
		}
		String error = MSpaceGLU.gluErrorString(gl.glGetError());
		if (error != null && !error.equals("no error")) {
			System.out.println("Draw Transparent:  >>>  " + error + "  <<<  ");
		}
	}
	
	public ComponentElement getComponentElement() {
		// When active or fully selected, the picked item becomes a whole-component element (type
		// 1, index 0); otherwise the last picked atom, or null, is returned unchanged.
		if(active || isSelected()) {
			pickedItem = new ComponentElement(this, 1, 0);
		} 
		return pickedItem;
	}

	/**
	 * Returns coordinates of an element of this component. 
	 * @param element In case of an atom its coordinates are written first.
	 * @param coords The first three values are the coordinates.
	 */
	public void getCoordinates(ComponentElement element, float[] coords) {
		getDescription(element);
		// Only atom elements (type 2) get their coordinates written here; the superclass call then
		// handles the element as well.
		switch (element.getElementType()) {
			case 2:
				MolAtom atom = mol.getAtom(element.getElementIndex());
				coords[0] =(float)atom.getX();
				coords[1] =(float)atom.getY();
				coords[2] =(float)atom.getZ();
				break;
		}
		super.getCoordinates(element, coords);
	}

	/**
	 * Returns description of an element of this component. 
	 * @param element An atom or the whole component.
	 * @return The label of the atom, or the name of the component.
	 */
	public String getDescription(ComponentElement element) {
		// Atom labels are chosen in order: the hetero component's label, then the atom's alias,
		// then the symbol plus extra label separated by a space, e.g. "N" and "1" give "N 1". Any
		// other element type gets the component name.
		if (element.getElementType() == 2) {
			if (hc!=null) {
				return hc.getAtomLabel(element.getElementIndex());
			} else {
				if(mol.getAtom(element.getElementIndex()).getAliasstr()!=null)
					return mol.getAtom(element.getElementIndex()).getAliasstr();
					
				String str = mol.getAtom(element.getElementIndex()).getSymbol();
				if (mol.getAtom(element.getElementIndex()).getExtraLabel() != null) {
					str = str + " " + mol.getAtom(element.getElementIndex()).getExtraLabel();
					
				}
				return str;
			}
		} else {
			return getName();
		}
	}


	/**
	 * Returns true if atom is selected, false otherwise.
	 * @param atom Atom index, number of the atom in the molecule.
	 * @return True if atom is selected, false otherwise.
	 */
	public boolean isSelectedAtom(int atom) {
		return visibleMolecule.isSelectedAtom(atom);
	}

	/**
	 * Selects an atom.
	 * @param atom Atom index, number of the atom in the molecule.
	 */
	public void selectAtom(int atom) {
		visibleMolecule.selectAtom(atom);
	}

	/**
	 * UnSelects an atom.
	 * @param atom Atom index, number of the atom in the molecule.
	 */
	public void unSelectAtom(int atom) {
		visibleMolecule.unSelectAtom(atom);
	}

	/**
	 * Selects all atoms in the molecule.
	 */
	public void selectAllAtoms() {
		// Atoms are selected by index over the count that includes hydrogens, whether or not they
		// are visible.
		for (int i = 0; i < getAtomCount(true); i++) {
			visibleMolecule.selectAtom(i);
		}
	}

	/**
	 * UnSelects all atoms in the molecule.
	 */
	public void unSelectAllAtoms() {
		for (int i = 0; i < getAtomCount(true); i++) {
			// The loop stops early once nothing is left selected, which saves walking the
			// remaining indices.
			if (visibleMolecule.selectedAtomCount() == 0 ) {
				return;
			}
			visibleMolecule.unSelectAtom(i);
		}
	}

	/**
	 * Sets the visibility of the component. If it was visible, every atom
	 * gets the current draw type back first.
	 * @param visibility
	 */
	public void setVisible(boolean visibility) {
		// While the component is visible, each atom first gets the component draw type back, which
		// undoes the -1 set by hideSelected or hideUnselected; this happens even when the
		// visibility itself does not change.
		if (this.visible) {
			atomsWithH.reset();
			while (atomsWithH.hasNext()) {
				visibleMolecule.setAtomDrawType(atomsWithH.current(),visibleMolecule.drawType);
				atomsWithH.next();
			}
		}
		if (this.visible == visibility) {
			return;
		}
		this.visible = visibility;
		// The parent macromolecule's box is recomputed because it depends on which parts are
		// visible.
		if (mmc != null) {
			mmc.setBoundingBox();
		}
	}
	
	/**
	 * Hide selected atoms in the molecule.
	 */
	public void hideSelected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				// A hidden atom is also deselected; draw type -1 marks it hidden for
				// VisibleMolecule, and the box is then refit to the remaining visible atoms.
				visibleMolecule.unSelectAtom(atomsWithH.current());
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}
	
	/**
	 * Hide unselected atoms in the molecule.
	 */
	public void hideUnselected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			// Selected atoms stay both selected and visible; every other atom is hidden with draw
			// type -1.
			if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}
	
	public boolean isHighlighted() {
		return visibleMolecule.isHighlighted();
	}

	public void setHighlighted(boolean set) {
		
		visibleMolecule.setHighlighted(set);
	}

	public boolean isVisible(ComponentElement element) {
		if (!visible) {
			return false;
		}
		switch (element.getElementType()) {
			case 2:
				return isAtomVisible(element.getElementIndex());
			default:
				return visible;
		}
	}

	public boolean isAtomVisible(int atom) {
		// Checks run in order: a hidden component hides all atoms, hydrogens (type 1) are hidden
		// while drawHydrogens is off, and before initDraw every other atom counts as visible.
		if (!visible) {
			return false;
		} else if (!drawHydrogens && (atomProps.getType(atom) == 1)) {
			return false;
		} else if (visibleMolecule == null) {
			return true;
		}
		return visibleMolecule.isAtomVisible(atom);
	}
	
	/**
	 * Returns visible atom count.
	 * @return Visible atom count.
	 */
	public int getVisibleAtomCount() {
		if (!visible) {
			return 0;
		}
		// Before initDraw this returns the count including hydrogens; afterwards it counts the
		// atoms that VisibleMolecule reports as visible.
		if (visibleMolecule == null) {
			return getAtomCount(true);
		}
		int count = 0;
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
				count++;
			}
			atomsWithH.next();
		}	
		return count;
	}

	public boolean hasTransparentPart() {
		if (visibleMolecule == null) {
			return false;
		} else {
			// Only the wire-based draw types draw a second, transparent display list.
			return(visibleMolecule.drawType == DRAW_TYPE_WIRE	
					|| visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE 
					);
		}
	}
	
	public void select() {
		// Whole-component selection is expressed as every atom being selected, which is what
		// isSelected() checks.
		super.select();
		selectAllAtoms();
	}

	public void unSelect() {
		super.unSelect();
		// pickedItem is cleared so that a later selection edit does not act on a stale pick.
		pickedItem = null;
		unSelectAllAtoms();
	}
	
	public void selectComponentElementsInside(BoundingBox boundingBox) {
		// Atoms are tested only by coordinates, without a visibility check; atoms inside the box
		// are added to the selection and no atom is ever removed.
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (boundingBox.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ())) {
				visibleMolecule.selectAtom(atomsWithH.current());
			}
			atomsWithH.next();
		}
	}
	
	/**
	 * Checks whether the element is selected: the whole component
	 * or a single atom.
	 */
	public boolean isSelected(ComponentElement element) {;
		if (element.getElementType() == 1) {
			return isSelected();
		} else if (element.getElementType() == 2) {
			return visibleMolecule.isSelectedAtom(element.getElementIndex());
		} else {
	    	return false;
		}
	}
	public boolean isSelected() {
		// True only when every atom, hydrogens included, is selected; for example, 10 of 10 heavy
		// atoms with 8 hydrogens unselected gives 10 against 18, so false.
		return visibleMolecule.selectedAtomCount() == getAtomCount(true);
	}
	
	/**
	 * Returns true if this molecule has selected element (atom) otherwise false.
	 * @return True if this molecule has selected element (atom) otherwise false.
	 */
	public boolean hasSelectedElements() {
		return (visibleMolecule.selectedAtomCount() > 0);
	}
	public int selectedAtomCount() {
		return visibleMolecule.selectedAtomCount();
	}
	
	public void exclusiveSelection() {
    	// For an atom pick, all other atoms are deselected and the picked one is selected; for any
    	// other pick type, only the pick is dropped.
    	if (pickedItem == null) {
    		return;
    	}
    	if (pickedItem.getElementType() == 2) {
    		for (int i = 0; i < getAtomCount(true); i++ ){
    			if (visibleMolecule.selectedAtomCount() == 0 ) {
    				break;
    			}
    			unSelectAtom(i);
    		}
    		selectAtom(pickedItem.getElementIndex());
    		
    	} 
    	pickedItem = null;
	}

	public void extendSelection() {
		if (pickedItem == null) {
    		return;
    	}
		// An already selected pick returns early and leaves pickedItem set.
		if (isSelected(pickedItem)) {
			return;
		}
    	if (pickedItem.getElementType() == 2) {
    		selectAtom(pickedItem.getElementIndex());
		} 
		pickedItem = null;
	}

	public void invertSelection() {
		if (pickedItem == null) {
    		return;
    	}
		// The picked element's index is taken as an atom index whatever the element's type, and
		// the pick is cleared before the toggle.
		int position = pickedItem.getElementIndex();
		pickedItem = null;
    	if (visibleMolecule.isSelectedAtom(position)) {
    		unSelectAtom(position);
    	} else {
     		selectAtom(position);
		} 
	}

	protected void drawSelection(int mode) {
		// In GL_SELECT mode, name 1 is pushed beneath the per-atom names, so each hit record
		// carries 1 followed by the atom index.
		if (mode == GL.GL_SELECT) {
			gl.glPushName(1);
		}
		drawAtomSelection(mode);
		if (mode == GL.GL_SELECT) {
			gl.glPopName();
		}
		String error = MSpaceGLU.gluErrorString(gl.glGetError());
		if (error != null && !error.equals("no error")) {
			System.out.println("DrawSelection:  >>>  " + error + "  <<<  ");
		}
	}
	
	
	public void drawAtomSelection(int mode) {
			double sel_radius;
			// Each marker is a flat octagon: sel_diag = r·√2/2 places the diagonal points on the
			// circle at 45°. For a ball radius of 0.4 this gives 0.2828, with a hydrogen radius of
			// 0.2 and a hydrogen diagonal of 0.1414.
			double sel_sqrt = Math.sqrt(2.0) / 2.0;
			double sel_diag;
			double sel_m1_2;
			
			// hydrogens get a smaller marker in the ball based draw types
			double hydrogenCheat = 1;
			switch (drawType) {
				case DRAW_TYPE_STICK:
					sel_radius = stickRadius;
					break;
				case DRAW_TYPE_SPACEFILL:
					// This is only a starting value; in spacefill mode the radius and diagonal are
					// replaced per atom inside the loop.
					sel_radius = PeriodicSystem.getVanDerWaalsRadius(6);
					break;
				default:
					sel_radius = ballRadius;
					hydrogenCheat = sel_radius/2.0;
			}
			sel_diag = sel_sqrt * sel_radius;
			sel_m1_2 = sel_diag / 2.0;
			
			// Hydrogens get markers only while they are drawn; atoms that VisibleMolecule reports
			// as hidden are skipped.
			MoleculeIterators.AtomIteratorInterface atomIterator = getAtomIterator(drawHydrogens);
			atomIterator.reset();
			while (atomIterator.hasNext()) { 
				if (visibleMolecule.isAtomVisible( atomIterator.current())) {
					if (drawType == DRAW_TYPE_SPACEFILL) {
						sel_radius = PeriodicSystem.getVanDerWaalsRadius(atomIterator.getAtomType());
						sel_diag = sel_sqrt * sel_radius;
					} 
					if (mode == GL.GL_SELECT) {
						// The atom index is pushed as the pick name, which pickObject later reads
						// back from selectBuf.
						gl.glPushName(atomIterator.current());
					}
					double x = atomIterator.getX();
					double y = atomIterator.getY();
					double z = atomIterator.getZ();
					gl.glPushMatrix();
					// The marker is built about the atom's position: translate there, multiply by
					// the matrix from mmc.irm (or this component's irm), then translate back.
					gl.glTranslated(x,y,z);
					if (mmc != null) {
						gl.glMultMatrixf( GeomCalc.getMatrix(mmc.irm) );
					} else {
						gl.glMultMatrixf( GeomCalc.getMatrix(irm) );
					}
					gl.glTranslated(-x,-y,-z);
					// The first branch (stick, spacefill, non-hydrogen atoms) uses the full
					// marker; hydrogens in ball-based types get one half that size. Each fan has a
					// centre plus nine rim vertices, the last repeating the first, which closes
					// eight triangles.
					if (drawType == DRAW_TYPE_STICK || drawType == DRAW_TYPE_SPACEFILL || atomIterator.getAtomType() != 1) {
						
						gl.glBegin(GL.GL_TRIANGLE_FAN);
						gl.glVertex3d(x, y, z);
						gl.glVertex3d(x - sel_radius, y, z);
						gl.glVertex3d(x - sel_diag, y - sel_diag, z);
						gl.glVertex3d(x, y - sel_radius, z);
						gl.glVertex3d(x + sel_diag, y - sel_diag, z);
						gl.glVertex3d(x + sel_radius, y, z);
						gl.glVertex3d(x + sel_diag, y + sel_diag, z);
						gl.glVertex3d(x, y + sel_radius, z);
						gl.glVertex3d(x - sel_diag, y + sel_diag, z);
						gl.glVertex3d(x - sel_radius, y, z);
						gl.glEnd();
					} else {
						gl.glBegin(GL.GL_TRIANGLE_FAN);
						gl.glVertex3d(x, y, z);
						gl.glVertex3d(x - hydrogenCheat, y, z);
						gl.glVertex3d(x - sel_m1_2, y - sel_m1_2, z);
						gl.glVertex3d(x, y - hydrogenCheat, z);
						gl.glVertex3d(x + sel_m1_2, y - sel_m1_2, z);
						gl.glVertex3d(x + hydrogenCheat, y, z);
						gl.glVertex3d(x + sel_m1_2, y + sel_m1_2, z);
						gl.glVertex3d(x, y + hydrogenCheat, z);
						gl.glVertex3d(x - sel_m1_2, y + sel_m1_2, z);
						gl.glVertex3d(x - hydrogenCheat, y, z);
						gl.glEnd();
					}
					gl.glPopMatrix();
					if (mode == GL.GL_SELECT ) {
						gl.glPopName();
					}
				} 
				atomIterator.next();
			}
	}
	

	protected void pickObject(int currentPicked, double[] minZ, float[] m) {
		// The selectBuf entry holds an atom index; that atom's position is transformed by m so its
		// z can be compared with earlier hits.
		int v = GeomCalc.newVector(
						atomProps.getX(selectBuf.get(currentPicked)),
						atomProps.getY(selectBuf.get(currentPicked)),
						atomProps.getZ(selectBuf.get(currentPicked)));
		GeomCalc.multVectorWithMatrix(v,m);
	    // A minZ of -1 means no candidate yet; after that, a hit replaces pickedItem only when its
	    // transformed z is larger.
	    if (minZ[0] == -1) {
	    	pickedItem = new ComponentElement(this, 2, selectBuf.get(currentPicked));
	    	// pickedItem is replaced even for a hidden atom, but minZ is updated only for visible
	    	// ones, so later hits are compared against the last visible z.
	    	if (isVisible(pickedItem)) {
	    		minZ[0] = GeomCalc.getZ(v);
	    	}
	    } else if (GeomCalc.getZ(v) > minZ[0]) {
	    	pickedItem = new ComponentElement(this, 2, selectBuf.get(currentPicked));
	    	if (isVisible(pickedItem)) {
	    		minZ[0] = GeomCalc.getZ(v);
	    	}
	    } 
	    GeomCalc.deleteVector(v);
	   
	}
	
	

	private void setDrawType(String str) {
		try {
			// An unknown name makes the map return null, and the cast then throws; the exception
			// is caught, a message is printed and drawType keeps its old value.
			drawType = ((Integer) drawTypes.get(str)).intValue();
		} catch (Exception e) {
			System.out.println("Unexpected type of draw: " + str);
		}
		
		// VisibleMolecule is notified even when the lookup failed, in which case it receives the
		// unchanged type.
		if (visibleMolecule != null) {
			visibleMolecule.drawType = drawType;
			visibleMolecule.drawTypeChanged();
		}
	}
	
	public int getColorType() {
		return colorType;
	}

	private void setColorType(String str) {
		// The comparison is exact: "CPK" selects type 1 and any other string, including "cpk",
		// selects type 2.
		if (str.equals("CPK")) {
			colorType = 1;
		} else {
			colorType = 2;
		}
		if (visibleMolecule != null) {
			visibleMolecule.colorType = colorType;
			visibleMolecule.colorTypeChanged();
		}
	}
	

	/**
	 * @param q 1 - low, 2 - medium, 3 - high quality
	 */
	private void setQuality(int q) {
		// Repeating the current level does nothing. A value other than 1 to 3 is stored, but the
		// precisions stay as they were.
		if (renderingQuality == q) {
			return;
		}
		renderingQuality = q;
		if (renderingQuality == 2) {
			ballPrecision = DEFAULT_M_BALL_PRECISION;
			spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_M_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		} else if (renderingQuality == 3) {
			ballPrecision = DEFAULT_H_BALL_PRECISION;
			spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_H_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION ;
		} else if (renderingQuality == 1) {
			ballPrecision = DEFAULT_L_BALL_PRECISION;
			spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_L_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION ;
		}
		if (visibleMolecule != null) {
			// setValues pushes every setting again, not just the precisions, before
			// VisibleMolecule rebuilds for the new quality.
			setValues();
			visibleMolecule.qualityChanged();
		}
	}
	
	private void setQuality(String str) {
		// Names match without regard to case; an unknown name is ignored.
		if (str.equalsIgnoreCase("medium") && renderingQuality != 2) {
			setQuality(2);
		} else if (str.equalsIgnoreCase("high") && renderingQuality != 3) {
			setQuality(3);
		} else if (str.equalsIgnoreCase("low") && renderingQuality != 1) {
			setQuality(1);
		}
	}
	
	private void setLineWidth(double width) {
		lineWidth = width;
		if (visibleMolecule != null) {
			visibleMolecule.lineWidth = lineWidth;
			// Only the field is set and a rebuild flag raised here; VisibleMolecule does the
			// rebuilding.
			visibleMolecule.needRecreateWire = true;
		}
	}
	
	private void setBallRadius(double radius) {
		ballRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.ballRadius = ballRadius;
			visibleMolecule.needRecreateOneBall = true;
		}
	}
	
	private void setBondRadius(double radius) {
		bondRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.bondRadius = bondRadius;
			visibleMolecule.needRecreateOneBond = true;
			// With smooth stick coloring on, the whole bond and stick geometry is flagged as well,
			// not just the single template shape.
			if (smoothStickColoring) {
				visibleMolecule.needRecreateBonds = true;
				visibleMolecule.needRecreateSticks = true;
			}
		}
	}
	
	private void setStickRadius(double radius) {
		stickRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.stickRadius = stickRadius;
			// The joint radius follows the stick radius with the same 0.005 offset that setValues
			// uses.
			visibleMolecule.jointRadius = stickRadius - 0.005;
			visibleMolecule.needRecreateOneStick = true;
			visibleMolecule.needRecreateOneJoint = true;
			if (smoothStickColoring) {
				visibleMolecule.needRecreateBonds = true;
				visibleMolecule.needRecreateSticks = true;
			}
		}
	}
	
	private void setBondDistance(int distance) {
		bondDistance = distance;
		if (visibleMolecule != null) {
			visibleMolecule.bondDistance = distance;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}
	
	private void setBondWidth(int size) {
		bondWidth = size;
		if (visibleMolecule != null) {
			visibleMolecule.bondWidth = size;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}

	private void showHydrogens(boolean hydrogens) {
		if (drawHydrogens == hydrogens) {
			return;
		}
		drawHydrogens = hydrogens;
		if (visibleMolecule != null) {
			// If every heavy atom was selected, turning hydrogens on selects them too, so
			// isSelected(), which counts hydrogens, stays true; for example, 10 selected out of 10
			// heavy atoms also selects the 8 hydrogens, giving 18.
			if (drawHydrogens && visibleMolecule.selectedAtomCount() == getAtomCount(false)) {
				selectAllAtoms();
			}
			visibleMolecule.drawHydrogens = this.drawHydrogens;
			visibleMolecule.showHydrogensChanged();
		}
	}
	
	private void setSmoothStickStyle(boolean smooth) {
		smoothStickColoring = smooth;
		if (visibleMolecule != null) {
			visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
			visibleMolecule.stickStyleChanged();
		}
	}

	private void setScaledBalls(boolean scaled) {
		scaledBalls = scaled;
		if (visibleMolecule != null) {
			visibleMolecule.scaledBalls = scaledBalls;
			visibleMolecule.needRecreateBalls = true;
		}
	}
		
	private void setDisplayBondOrder(boolean displayBond) {
		displayBondOrder = displayBond;
		if (visibleMolecule != null) {
			visibleMolecule.displayBondOrder = displayBondOrder;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
		}
	}

	private void setCarbonColorStyle(int style) {
		carbonColorStyle = style;
		if (visibleMolecule != null) {
			// The field is always stored, but recoloring is skipped when the visible model already
			// uses this style.
			if (carbonColorStyle == visibleMolecule.carbonColorStyle) {
				return;
			}
			visibleMolecule.carbonColorStyle = carbonColorStyle;
			visibleMolecule.colorTypeChanged();
		}
	}
	/**
	 * Sets a draw property and stores it.
	 * 
	 * @param name Name of a draw property eg.: DrawType, Ligand.DrawType
	 * @param value Value of the draw property eg.: BallAndStick.
	 */
	public void setDrawProperty(String name, String value) {
		// A value is stored before it is applied, so a bad number stores the property and then
		// throws NumberFormatException from its parse. Plain names other than the four listed are
		// neither stored nor applied.
		if (name.equals("Quality")) {
			storeDrawProperty(name, value);
			setQuality(value);
		} else if (name.equals("DrawType")) {
			storeDrawProperty(name, value);
			setDrawType(value);
		} else if (name.equals("ColorType")) {
			storeDrawProperty(name, value);
			setColorType(value);
		} else if (name.equals("CarbonColorStyle")) {
			storeDrawProperty(name, value);
			setCarbonColorStyle(Integer.parseInt(value));
		} else if(name.startsWith("Ligand")) {
			
			// Every name starting with "Ligand" is stored, even one with an unknown suffix that no
			// branch below applies.
			storeDrawProperty(name, value);
			if(name.equals("Ligand.DrawType")){
				setDrawType(value);
			}else if(name.equals("Ligand.Hydrogens")){
				// Boolean.valueOf yields true only for "true", ignoring case; any other string
				// turns the option off.
				showHydrogens(Boolean.valueOf(value).booleanValue());
			}else if(name.equals("Ligand.ColorType")){	
				setColorType(value);
			}else if(name.equals("Ligand.Quality")){	
				setQuality(value);
			}else if(name.equals("Ligand.BallRadius")){
				setBallRadius(Double.parseDouble(value));
			}else if(name.equals("Ligand.BondRadius")){
				setBondRadius(Double.parseDouble(value));
			}else if(name.equals("Ligand.StickRadius")){
				setStickRadius(Double.parseDouble(value));
			}else if(name.equals("Ligand.LineWidth")){
				setLineWidth(Double.parseDouble(value));
			}else if(name.equals("Ligand.BondDistance")){
				setBondDistance(Integer.parseInt(value));
			}else if(name.equals("Ligand.BondWidth")){
				setBondWidth(Integer.parseInt(value));
			}else if(name.equals("Ligand.SmoothStickStyle")){
				setSmoothStickStyle(Boolean.valueOf(value).booleanValue());
			}else if(name.equals("Ligand.ScaledBalls")){
				setScaledBalls(Boolean.valueOf(value).booleanValue());
			}else if(name.equals("Ligand.DisplayBondOrder")){
				setDisplayBondOrder(Boolean.valueOf(value).booleanValue());
			}else if(name.equals("Ligand.Color")){
				// Color.decode accepts strings such as "#FF0000" or "0xFF0000" and throws
				// NumberFormatException on others.
				setColor(Color.decode(value));
			}
		}
	}
}
