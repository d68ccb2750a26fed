package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.MoleculeIterators.AtomIteratorInterface;
import beldetia.marvin.modules.MoleculeIterators.BondIteratorInterface;
import beldetia.marvin.space.GeomCalc.GeomTransformations;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.MSpaceGLU;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;

import net.java.games.jogl.GL;

public class VisibleMolecule
{
    /**
     * Stored in atomDrawTypes to hide an atom: the global ball, spacefill and joint lists skip it,
     * and the bond, stick and wire lists skip any bond that touches it. It is the only per-atom
     * value the code here tests for.
     */
    protected static final int HIDDEN = -1;
    /**
     * Whole-molecule styles kept in drawType. draw and generateDisplayList switch on them, and any
     * other value draws only the selection list.
     */
    protected static final int DRAW_TYPE_WIRE = 2;
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL = 7;

    /**
     * Passed as bondOrder to drawBondLike and drawOldStyleBondLike. Only BOND_DRAW_TYPE_BOND gets
     * double-bond splitting and bondWidth thinning; the stick value always draws one plain
     * cylinder per bond or half-bond.
     */
    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;

    /**
     * the style atoms will be drawn
     */
    protected int drawType = DRAW_TYPE_WIRE;

    /**
     * coloring type
     */
    protected int colorType = 1;

    /**
     * Not read by the methods here; qualityChanged rebuilds the templates from the precision
     * fields below.
     */
    protected int quality = 2;

    /** all around dimensions in Ang */
    double ballRadius;
    /**
     * Radius of the bond cylinder template. It is also the unit for double-bond spacing: each line
     * is shifted by bondRadius*bondDistance/100, so 0.2 Å with bondDistance 150 gives an offset of
     * 0.3 Å each way.
     */
    double bondRadius;
    /**
     * Radius of the stick template used in stick mode, passed to Renderer.cylinders when the stick
     * template is built.
     */
    double stickRadius;
    /** the width of lines for wire drawing mode expressed in pixels */
    double lineWidth;
    /**
     * Radius of the sphere template that generateJointDlist places at every visible atom in stick
     * mode, and that the selection list uses for type-1 atoms in that mode.
     */
    double jointRadius;

    /**
     * Slice and sphere precision values passed to the Renderer caches in generateOne*Dlist.
     * Changed values reach the screen only after qualityChanged flags the templates for
     * rebuilding.
     */
    int ballPrecision;
    int spacefillPrecision;
    int bondSlicePrecision;
    int stickSlicePrecision;
    int jointPrecision;

    /**
     * Chooses the bond path. When true, bonds use half-bond matrices and the one*Dlist templates
     * through drawOldStyleBondLike and drawOldStyleWire; when false, drawBondLike and drawWire are
     * used. It must be set before init, because the half-bond matrix arrays are allocated only
     * when it is true.
     */
    boolean oldStyleStickColoring = true ;

    /**
     * When true, drawBall scales each ball by PeriodicSystem's atomic radius for its atom type.
     * When false, only atom types 1 and 111 are shrunk, to half size.
     */
    boolean scaledBalls;

    /**
     * multiple bond display options
     * bondDistance - the distance between the center lines of a two
     * displayed lines as percent of bond radius
     */
    boolean displayBondOrder;
    /**
     * Both are percentages. bondDistance sets the offset of each double-bond line as a share of
     * bondRadius; bondWidth sets each of those lines' radius as a share of the template radius, so
     * 50 draws them at half thickness.
     */
    int bondDistance;
    int bondWidth;

    /**
     * Passed unchanged to Colors.getCPKByteColor when colorType is 1.
     */
    int carbonColorStyle = 0;

    // === renderers==========================================================

    /** cylinder and sphere generators */
    protected Sphere joint = null;
    /**
     * Filled from the Renderer caches by generateOne*Dlist. drawBondLike draws the bond and stick
     * Cylinder objects directly, so those two must exist before any bond or stick list is compiled
     * on the non-old-style path.
     */
    protected Sphere ball = null;
    protected Sphere spacefill = null;
    protected Cylinder bond = null;
    protected Cylinder stick = null;

    // === display lists =====================================================

    /**
     display list containing lines for wire mode
     */
    protected int wireDlist = -1;

    /**
     * display list containing all joints
     */
    protected int jointDlist = -1;

    /**
     * one joint
     */
    protected int oneJointDlist = -1;

    /**
     * display list containing all balls
     */
    protected int globalBallDlist =  -1;

    /**
     * one solid ball
     */
    protected int oneBallDlist = -1;

    /** every atom has a display list containing solid balls */
    protected int[] ballDlists = null;

    /**
     * display list containing all spacefill balls
     */
    protected int globalSpacefillDlist =  -1;

    /**
     * one solid ball
     */
    protected int oneSpacefillDlist = -1;

    /** every atom has a display list containing solid balls */
    protected int[] spacefillDlists = null;

    /** display list containing all bonds */
    protected int globalBondDlist = -1;

    /** one solid bond */
    protected int oneBondDlist = -1;

    /** every bond has a display list containing a solid tube */
    protected int[] bondDlists = null;

    /** display list containing all sticks */
    protected int globalStickDlist = -1;

    /** one solid stick */
    protected int oneStickDlist = -1;

    /** every bond has a display list containing a solid tube */
    protected int[] stickDlists = null;

    /**
     display list containing the solid objects and the selected atoms
     */
    protected int displayList = -1;

    /**
     display list containing for 2D image
     */
    protected int displayList2D = -1;

    /** the select dlist */
    protected int selectedAtomsDlist = -1;

    /**
     * show hydrogen atoms in molecule
     */
    protected boolean drawHydrogens = true;

    // === display list recreating flags =====================================

    protected boolean needRecreateDisplayList = true;
    /**
     * Each flag guards one list or group of lists in generateNecessaryDisplayLists or
     * generateRendererDlists. Most start true, so the first draw compiles everything the current
     * style needs; the *Changed methods set them back to true.
     */
    protected boolean needRecreateDisplayList2D = true;
    protected boolean needRecreateWire = true;
    protected boolean needRecreateGlobalBalls = true;
    protected boolean needRecreateGlobalBonds = true;
    protected boolean needRecreateGlobalSticks = true;
    protected boolean needRecreateGlobalSpacefills = true;
    protected boolean needRecreateJoints = true;
    protected boolean needRecreateBalls = true;
    protected boolean needRecreateBonds = true;
    protected boolean needRecreateSticks = true;
    protected boolean needRecreateSpacefills = true;
    protected boolean needRecreateOneJoint = true;
    protected boolean needRecreateOneBall = true;
    protected boolean needRecreateOneBond = true;
    protected boolean needRecreateOneStick = true;
    protected boolean needRecreateOneSpacefill = true;
    protected boolean needRecreateDLists = false;
    protected boolean needRecreateCoordinateDependentLists = false;

    /**
     * Starts false because nothing is selected yet. draw still calls selectedAtomsDlist, and
     * OpenGL ignores a call to a list name that has never been compiled.
     */
    protected boolean needRecreateSelectionDlist = false;

    // === geometry calculation stuff ========================================

    /**
     * the matrix transforming a cylinder one piece part place between the
     * bonds
     */
    protected int[] inOnePieceMatrices = null;

    /**
     * the matrix transforming a cylinder to the first half of the bond
     * for colored display
     */
    protected int[] firstHalfMatrices = null;

    /**
     * the matrix transforming a cylinder second half place between the bonds
     */
    protected int[] secondHalfMatrices = null;

    // === mics ==============================================================

    /**
     * contains the selection information about every atom
     */
    protected boolean[] selectedAtoms = null;

    /**
     * atom atomDrawTypes
     */
    protected int[] atomDrawTypes = null;

    /**
     * the actual number of selected atoms in the molecule
     */
    protected int selectedAtomCount = 0;


    /**
     * Set at the end of init. draw and both getDisplayList methods call init when this is false,
     * so a current GL context is needed on first use.
     */
    protected boolean initialized = false;

    /**
     * When set, draw and displayList add a yellow ambient and white specular material around the
     * molecule, and the wire list draws lines one pixel wider.
     */
    protected boolean highlighted = false;

	/**
	 * Source of all atom and bond iterators. Molecule-wide colors cast it to MoleculeVisualizer,
	 * and chain coloring casts it to PolymerVisualizer.
	 */
	MoleculeIterators.MoleculeInterface molecule;
	/**
	 * Context used to allocate and compile every list. draw issues its own calls through its
	 * parameter instead.
	 */
	GL gl;

    /*-----------------------------------------------------------------------*/
    public VisibleMolecule(GL gl, MoleculeIterators.MoleculeInterface mol)
    /*-----------------------------------------------------------------------*/
    {
		// Only stores references; no GL work or allocation happens until init.
		this.gl = gl;
        molecule = mol;
    }

    /*-----------------------------------------------------------------------*/
    public void finalize()
    /*-----------------------------------------------------------------------*/
    {
        // Releases the GeomCalc matrix handles that init allocated, one to three per bond.
        if(inOnePieceMatrices != null)
            for(int i = 0; i < inOnePieceMatrices.length; i++)
                GeomCalc.deleteMatrix(inOnePieceMatrices[i]);
        if(firstHalfMatrices != null)
            for(int i = 0; i < inOnePieceMatrices.length; i++)
            {
                GeomCalc.deleteMatrix(firstHalfMatrices[i]);
                GeomCalc.deleteMatrix(secondHalfMatrices[i]);
        }

    }

    /*-----------------------------------------------------------------------*/
    public void init()
    /*-----------------------------------------------------------------------*/
    {
        // allocate arrays
        AtomIteratorInterface aii = molecule.getAtomIterator(true);
        // The true argument presumably includes hydrogens. Every per-bond array is sized from this
        // iterator, and the same ordering gives bondIndex in all later rebuilds.
        BondIteratorInterface bii = molecule.getBondIterator(true);
        aii.getCount();
        int bondCount = bii.getCount();
        // Atom arrays get maxIndex+1 slots so they can be indexed directly by ai.current(). If
        // indices have gaps, for example 10 atoms with maxIndex 12, the arrays still get 13 slots.
        int maxIndex = aii.getMaxIndex();
        selectedAtoms = new boolean[maxIndex + 1];
        atomDrawTypes = new int[maxIndex + 1];
        // One matrix handle per bond; the loop below allocates them and setBondMatrices fills
        // them.
        inOnePieceMatrices = new int[bondCount];
        if(oldStyleStickColoring)
        {
            firstHalfMatrices = new int[bondCount];
            secondHalfMatrices = new int[bondCount];
        }

        // Counts bond positions only; the bond data is read later in setBondMatrices.
        int bondIndex = 0;
        bii.reset();
        while(bii.hasNext())
        {
            inOnePieceMatrices[bondIndex] = GeomCalc.newMatrix();
            if(oldStyleStickColoring)
            {
                firstHalfMatrices[bondIndex] = GeomCalc.newMatrix();
                secondHalfMatrices[bondIndex] = GeomCalc.newMatrix();
            }
            bii.next();
            bondIndex++;
        }

        // Allocates every list name before anything is compiled, because the generate* methods
        // compile into these names.
        setListIndices(maxIndex + 1, bondCount);

        // setBondMatrices resets bii before walking it, so this iterator, already exhausted by the
        // loop above, can be reused.
        setBondMatrices(bii);

        // generate global display lists
        generateOneBallDlist();
        needRecreateOneBall = false;
        generateOneSpacefillDlist();
        needRecreateOneSpacefill = false;
        generateBallLists();
        needRecreateBalls = false;
        generateSpacefillLists();
        needRecreateSpacefills = false;

        initialized = true;
    }

    /*-----------------------------------------------------------------------*/
    public void draw(GL gl)
    /*-----------------------------------------------------------------------*/
    {
        // Lazy setup on first draw; later calls reuse the compiled lists.
        if(!initialized) init();

        generateNecessaryDisplayLists();

        // Highlight material is set around the calls. It is set here and also compiled into
        // displayList, because this method calls the style lists directly rather than displayList.
        if(highlighted)
        {
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.yellowF);
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.whiteF);
            gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS,30.0f);
        }
        // Unlike displayList, this switch includes wireDlist for wire and ball-and-wire. Stick
        // mode draws the stick cylinders and then the joint spheres.
        switch(drawType)
        {
        case DRAW_TYPE_WIRE:
             gl.glCallList(wireDlist);
        break;
        case DRAW_TYPE_BALL:
             gl.glCallList(globalBallDlist);
        break;
        case DRAW_TYPE_STICK:
            gl.glCallList(globalStickDlist);
            gl.glCallList(jointDlist);
        break;
        case DRAW_TYPE_BALL_AND_WIRE:
            gl.glCallList(wireDlist);
            gl.glCallList(globalBallDlist);
        break;
        case DRAW_TYPE_BALL_AND_STICK:
            gl.glCallList(globalBondDlist);
            gl.glCallList(globalBallDlist);
        break;
        case DRAW_TYPE_SPACEFILL:
            gl.glCallList(globalSpacefillDlist);
        break;
        default:
        }
        // The selection list is drawn in every style, after the style geometry, so selected atoms
        // are drawn again over their normal shape.
        gl.glCallList(selectedAtomsDlist);
        // Restores fixed gray ambient and specular values and shininess 100, not whatever material
        // was set before the highlight.
        if(highlighted)
        {
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF);
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF);
            gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS,100.0f);
        }
    }

    /*-----------------------------------------------------------------------*/
    public int getDisplayList()
    /*-----------------------------------------------------------------------*/
    {
        // Brings the lists up to date before returning the name, so the caller gets a list whose
        // referenced lists are current.
        if(!initialized) init();

        generateNecessaryDisplayLists();
        return displayList;
    }

    /*-----------------------------------------------------------------------*/
    public int getDisplayList2D()
    /*-----------------------------------------------------------------------*/
    {
        if(!initialized) init();

        generateNecessaryDisplayLists();
        return displayList2D;
    }

    /*-----------------------------------------------------------------------*/
    protected void generateDisplayList()
    /*-----------------------------------------------------------------------*/
    {
        // displayList only calls other lists by name, and calls are recorded by name, so
        // rebuilding a global list changes what displayList draws without recompiling it. Only
        // drawTypeChanged and setHighlighted flag it, because they change the calls or the inlined
        // material.
        gl.glNewList(displayList, GL.GL_COMPILE);

        if(highlighted)
        {
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.yellowF);
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.whiteF);
            gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS,30.0f);
        }

        // Wire geometry is left out of this list; ball-and-wire contributes only its balls here,
        // and its lines are in displayList2D.
        switch(drawType)
        {
        case DRAW_TYPE_BALL:
            gl.glCallList(globalBallDlist);
        break;
        case DRAW_TYPE_STICK:
            gl.glCallList(globalStickDlist);
            gl.glCallList(jointDlist);
        break;
        case DRAW_TYPE_BALL_AND_WIRE:
            gl.glCallList(globalBallDlist);
        break;
        case DRAW_TYPE_BALL_AND_STICK:
            gl.glCallList(globalBondDlist);
            gl.glCallList(globalBallDlist);
         break;
        case DRAW_TYPE_SPACEFILL:
            gl.glCallList(globalSpacefillDlist);
        break;
        default:
        }
        gl.glCallList(selectedAtomsDlist);
        if(highlighted)
        {
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF);
            gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF);
            gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS,100.0f);
        }
        gl.glEndList();

        checkErrors("generateDisplayList");
    }


    /*-----------------------------------------------------------------------*/
    protected void generateDisplayList2D()
    /*-----------------------------------------------------------------------*/
    {
        // The 2D list only wraps wireDlist, so it follows wire rebuilds without being recompiled.
        gl.glNewList(displayList2D, GL.GL_COMPILE);
            gl.glCallList(wireDlist);
        gl.glEndList();
    }

    /*-----------------------------------------------------------------------*/
    protected void generateSelectionDlist()
    /*-----------------------------------------------------------------------*/
    {
        // Pink is set once before the selected atoms; each atom's shape comes from its per-atom
        // list or the joint template.
        gl.glNewList(selectedAtomsDlist, GL.GL_COMPILE);
            gl.glColor3bv(Colors.pink);

            // The loop ends as soon as selectedAtomCount selected atoms have been drawn. With two
            // atoms selected near the start, the rest are never visited. This depends on
            // selectAtom and unSelectAtom keeping the count in step with the array.
            int selectedAtomsFound = 0;
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext() && selectedAtomsFound != selectedAtomCount)
            {
                // When drawHydrogens is off, type-1 atoms are neither drawn nor counted. If a
                // selected atom is skipped this way, the count is never reached and the loop runs
                // to the end.
                if((drawHydrogens || ai.getAtomType() != 1) &&
                    selectedAtoms[ai.current()])
                {
                    // A selected atom is drawn with the shape its style uses: the spacefill list
                    // in spacefill mode, the joint sphere for type-1 atoms in stick mode, and its
                    // ball list otherwise.
                    if(drawType == DRAW_TYPE_SPACEFILL)
                    {
                        gl.glCallList(spacefillDlists[ai.current()]);
                    }
                    else if(drawType==DRAW_TYPE_STICK &&
                        ai.getAtomType()==1)
                    {
                        // The joint template is centered at the origin, so it is moved to the
                        // atom. The translation is compiled into the list with the coordinates it
                        // has now.
                        gl.glPushMatrix();
                        gl.glTranslated(ai.getX(), ai.getY(),ai.getZ());
                        gl.glCallList(oneJointDlist);
                        gl.glPopMatrix();
                    }
                    else
                    {
                        gl.glCallList(ballDlists[ai.current()]);
                    }
                    selectedAtomsFound++;
                }
                ai.next();
            }
        gl.glEndList();

        checkErrors("generateSelectionDlist");

    }

    /*-----------------------------------------------------------------------*/
    protected void generateNecessaryDisplayLists()
    /*-----------------------------------------------------------------------*/
    {
        // Templates come first. drawBondLike uses the bond and stick Cylinder fields set by
        // generateOneBondDlist and generateOneStickDlist, so they must exist before
        // generateBondLists or generateStickLists runs below.
        generateRendererDlists();

        // Selection, display and 2D lists call the other lists by name, so compiling them before
        // those lists are rebuilt still gives the rebuilt geometry when they run.
        if(needRecreateSelectionDlist)
        {
            generateSelectionDlist();
            needRecreateSelectionDlist = false;
        }

        if(needRecreateDisplayList)
        {
            generateDisplayList();
            needRecreateDisplayList = false;
        }

        if(needRecreateDisplayList2D)
        {
            generateDisplayList2D();
            needRecreateDisplayList2D = false;
        }

        // Style-specific lists are compiled only for the current style. Others keep their flags
        // set and are built the first time their style is drawn.
        if(drawType != DRAW_TYPE_SPACEFILL)
        {
            // Ball lists are rebuilt in every non-spacefill style, including wire and stick,
            // because the selection list uses ballDlists in those styles.
            if(needRecreateBalls)
            {
                generateBallLists();
                needRecreateBalls = false;
            }
            // The wire list is needed only by the two wire styles; displayList2D calls it by name
            // in any style.
            if(drawType == DRAW_TYPE_WIRE || drawType == DRAW_TYPE_BALL_AND_WIRE)
            {
                if(needRecreateWire)
                {
                    generateDListOfWire();
                    needRecreateWire = false;
                }
            }
            if(drawType == DRAW_TYPE_BALL ||
                drawType == DRAW_TYPE_BALL_AND_STICK ||
                drawType == DRAW_TYPE_BALL_AND_WIRE)
                {
                if(needRecreateGlobalBalls)
                {
                    generateGlobalBallDlist();
                    needRecreateGlobalBalls = false;
                }
            }

            // Only ball-and-stick uses bond cylinders, so per-bond and global bond lists are
            // compiled only then.
            if(drawType == DRAW_TYPE_BALL_AND_STICK)
            {
                if(needRecreateBonds)
                {
                    generateBondLists();
                    needRecreateBonds = false;
                }
                if(needRecreateGlobalBonds)
                {
                    generateGlobalBondDlist();
                    needRecreateGlobalBonds = false;
                }
            }
        }
        else    // DRAW_TYPE_SPACEFILL
        {
            // In spacefill mode, ball lists are not rebuilt. Their flags stay set, so the balls
            // are rebuilt when another style is next drawn.
            if(needRecreateSpacefills)
            {
                generateSpacefillLists();
                needRecreateSpacefills = false;
            }
            if(needRecreateGlobalSpacefills)
            {
                generateGlobalSpacefillDlist();
                needRecreateGlobalSpacefills = false;
            }
        }

        // Stick mode is a non-spacefill style, so this runs after the ball block. Sticks, their
        // global list and the joints are compiled here.
        if(drawType == DRAW_TYPE_STICK)
        {
            if(needRecreateSticks)
            {
                generateStickLists();
                needRecreateSticks = false;
            }

            if(needRecreateGlobalSticks)
            {
                generateGlobalStickDlist();
                needRecreateGlobalSticks = false;
            }

            if(needRecreateJoints)
            {
                generateJointDlist();
                needRecreateJoints = false;
            }
        }
    }

    /*-----------------------------------------------------------------------*/
    protected void needRecreateGlobalDLists()
    /*-----------------------------------------------------------------------*/
    {
        // Lists that compile visibility, hydrogen filtering or colors inline. Per-atom ball and
        // spacefill lists hold only geometry, so they are not flagged. Wire and joints are
        // included because they also compile coordinates and colors directly.
        needRecreateGlobalBalls = true;
        needRecreateGlobalBonds = true;
        needRecreateGlobalSpacefills = true;
        needRecreateGlobalSticks = true;
        needRecreateWire = true;
        needRecreateJoints = true;
    }
    /*-----------------------------------------------------------------------*/
    protected void needRecreateDLists()
    /*-----------------------------------------------------------------------*/
    {
        // Per-object lists plus wire and joints, which compile coordinates inline. Global ball,
        // bond, stick and spacefill lists are not flagged because they call the per-object lists
        // by name.
        needRecreateBalls = true;
        needRecreateBonds = true;
        needRecreateSpacefills = true;
        needRecreateSticks = true;
        needRecreateJoints = true;
        needRecreateWire = true;
    }

    /*-----------------------------------------------------------------------*/
    protected void needRecreateOneRendererDLists()
    /*-----------------------------------------------------------------------*/
    {
        // Rebuilds all five templates from the current precision and radius fields on the next
        // generateRendererDlists.
        needRecreateOneJoint = true;
        needRecreateOneBall = true;
        needRecreateOneSpacefill = true;
        needRecreateOneBond = true;
        needRecreateOneStick = true;
    }

    /*-----------------------------------------------------------------------*/
    protected void setListIndices(int numberOfAtoms, int numberOfBonds)
    /*-----------------------------------------------------------------------*/
    {
        // Per-atom arrays are indexed by atom index and per-bond arrays by bond position. Each
        // list name is requested separately, so the names need not be contiguous. With 11 atom
        // slots and 10 bonds, 14 + 2*11 + 2*10 = 56 names are allocated.
        ballDlists = new int[numberOfAtoms];
        spacefillDlists = new int[numberOfAtoms];
        bondDlists = new int[numberOfBonds];
        stickDlists = new int[numberOfBonds];

        displayList = gl.glGenLists(1);
        displayList2D = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
        jointDlist = gl.glGenLists(1);
        globalBallDlist = gl.glGenLists(1);
        globalSpacefillDlist = gl.glGenLists(1);
        globalBondDlist = gl.glGenLists(1);
        globalStickDlist = gl.glGenLists(1);
        for(int i = 0; i < numberOfAtoms; i++)
        {
            ballDlists[i] = gl.glGenLists(1);
            spacefillDlists[i] = gl.glGenLists(1);
        }
        for(int i = 0; i < numberOfBonds; i++)
        {
            bondDlists[i] = gl.glGenLists(1);
            stickDlists[i] = gl.glGenLists(1);
        }
        oneJointDlist = gl.glGenLists(1);
        oneBallDlist = gl.glGenLists(1);
        oneSpacefillDlist = gl.glGenLists(1);
        oneBondDlist = gl.glGenLists(1);
        oneStickDlist = gl.glGenLists(1);

        selectedAtomsDlist = gl.glGenLists(1);

        checkErrors("setListIndices");
    }

   /*-----------------------------------------------------------------------*/
    protected void setBondMatrices(BondIteratorInterface bii)
    /*-----------------------------------------------------------------------*/
    {
        // Scratch space for the 16 floats glGetFloatv writes for the modelview matrix, copied into
        // each bond's GeomCalc matrix.
        float[] matrix = new float[16];

        // Loading identity inside a push means the captured matrix holds only the bond transform,
        // not the camera; the outer pop restores the caller's matrix. The result is read from
        // GL_MODELVIEW_MATRIX, so the modelview stack must be the current matrix mode.
        gl.glPushMatrix();
        gl.glLoadIdentity();

        int bondIndex = 0;
        int bondVec = GeomCalc.newVector();
        int bondCenter = GeomCalc.newVector();
        bii.reset();
        while(bii.hasNext())
        {
            // Despite its name, bondVec holds atom 1 and bondCenter holds atom 2; the real
            // midpoint is center, computed below.
            GeomCalc.setVector(bondVec, bii.getX(1), bii.getY(1), bii.getZ(1));
            GeomCalc.setVector(bondCenter, bii.getX(2), bii.getY(2), bii.getZ(2));

            // axe is a new unit vector handle from atom 1 toward atom 2; sub and half allocate
            // handles that are deleted at the end of each pass.
            double length = GeomCalc.distance(bondVec, bondCenter);
            int axe = GeomCalc.sub(bondCenter, bondVec);
            GeomCalc.normalize(axe);
            // Rotating by acos(axe.z) degrees about (-axe.y, axe.x, 0), which is z × axe, turns +z
            // onto the bond axis. For a bond along +x, angle is 90 and the rotation axis is (0, 1,
            // 0), which maps z onto x.
            double angle = Math.acos(GeomCalc.getZ(axe))*180.0/Math.PI;
            int center = GeomCalc.half(bondVec, bondCenter);

            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(bondVec), GeomCalc.getY(bondVec), GeomCalc.getZ(bondVec));
            gl.glRotated(angle, -GeomCalc.getY(axe), GeomCalc.getX(axe), 0.D);
            // Only z is scaled, by the bond length, so a template of length 1 along +z from the
            // origin reaches from atom 1 to atom 2 at its own radius; the templates are requested
            // with length 1.
            gl.glScaled(1.D, 1.D, length);
            gl.glGetFloatv(gl.GL_MODELVIEW_MATRIX, matrix);
            GeomCalc.setMatrix(inOnePieceMatrices[bondIndex], matrix);
            gl.glPopMatrix();

            if(oldStyleStickColoring)
            {
                // Each half gets half the length. The first half starts at atom 1 and the second
                // at the midpoint, so a 1.5 Å bond gives two 0.75 Å pieces that meet in the
                // middle.
                length/=2.;
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(bondVec), GeomCalc.getY(bondVec), GeomCalc.getZ(bondVec));
                gl.glRotated(angle, -GeomCalc.getY(axe), GeomCalc.getX(axe), 0.D);
                gl.glScaled(1.D, 1.D, length);
                gl.glGetFloatv(gl.GL_MODELVIEW_MATRIX, matrix);
                GeomCalc.setMatrix(firstHalfMatrices[bondIndex], matrix);
                gl.glPopMatrix();

                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(center), GeomCalc.getY(center), GeomCalc.getZ(center));
                gl.glRotated(angle, -GeomCalc.getY(axe), GeomCalc.getX(axe), 0.D);
                gl.glScaled(1.D, 1.D, length);
                gl.glGetFloatv(gl.GL_MODELVIEW_MATRIX, matrix);
                GeomCalc.setMatrix(secondHalfMatrices[bondIndex], matrix);
                gl.glPopMatrix();
            }

            // Per-bond temporaries are freed every pass; the two reused vectors are freed after
            // the loop.
            GeomCalc.deleteVector(axe);
            GeomCalc.deleteVector(center);

            bii.next();
            bondIndex++;
        }

        gl.glPopMatrix();
        GeomCalc.deleteVector(bondVec);
        GeomCalc.deleteVector(bondCenter);

        checkErrors("setBondMatrices");
    }

    // returns a direction perpendicular to the bond, used to shift the two
    // lines of a double drawn bond
    private int getBondShiftingDirection(int atom1, int atom2, int atom0)
    {
        // With a -1 handle the shift uses the x axis. Otherwise GeomTransformations gives a line
        // perpendicular to bond 1–2 in the plane of atoms 1, 2 and 0. A new handle is returned in
        // both cases, and each caller deletes it.
        int direction;
        if(atom0 == -1)
            direction = GeomCalc.newVector(1.F, 0.F, 0.F);
        else
            direction = GeomTransformations.linePerpendicularToLineInPlane(atom1, atom2,atom0);
        return direction;
    }

    private boolean drawBondOnePiece(BondIteratorInterface bi)
    {
        // Decides whether a bond is drawn as one piece in one color. For CPK (1) it is one piece
        // when both atom types match, for residue coloring (3) when both residue types match; for
        // any other colorType it is always one piece.
        if(colorType == 1)
            return bi.getAtomType(1) == bi.getAtomType(2);
        if(colorType == 3)
            return bi.getResidueType(1) == bi.getResidueType(2);
        return true;
    }

    /*-----------------------------------------------------------------------*/
    protected void drawWire()
    /*-----------------------------------------------------------------------*/
    {
        // Lines are drawn unlit with blending on; both settings and the line width are compiled
        // into the wire list and reset to fixed values at the end.
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        if(highlighted)
            gl.glLineWidth((float)lineWidth+1);
        else
            gl.glLineWidth((float)lineWidth);
        // colorType values used here: 1 colors by atom type (CPK), 2 uses one molecule color, 3
        // colors by residue, 4 by chain. For 2 the color is set once here, because setColor does
        // nothing for that value.
        if(colorType == 2)
        {
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f((float)color.getRed() / 255.0F, (float)color.getGreen() / 255.0F, (float)color.getBlue() / 255.0F);
        }

        int cpAtom1 = GeomCalc.newVector();
        int cpAtom2 = GeomCalc.newVector();
        int cpAtom0 = GeomCalc.newVector();

         // The iterator itself leaves out hydrogen bonds when drawHydrogens is off. No per-bond
         // matrices are read here, so no bondIndex is kept.
         MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(drawHydrogens);
        bi.reset();
        while(bi.hasNext())
        {
            // Bonds to a hidden atom are skipped. Other bonds are drawn from live coordinates, so
            // the wire list must be recompiled after coordinates change.
            if(atomDrawTypes[bi.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN)
            {
                GeomCalc.setVector(cpAtom1, bi.getX(1), bi.getY(1), bi.getZ(1));
                GeomCalc.setVector(cpAtom2, bi.getX(2), bi.getY(2), bi.getZ(2));
                GeomCalc.setVector(cpAtom0, bi.getX(0), bi.getY(0), bi.getZ(0));

                // Bond type 2 is drawn as two parallel lines when bond orders are shown; all other
                // bonds are one line.
                if(displayBondOrder && bi.getBondType() == 2)
                {
                    int line = getBondShiftingDirection(cpAtom1, cpAtom2, cpAtom0);
                    // The shift direction is scaled to bondRadius*bondDistance/100, the same
                    // offset the cylinder paths use.
                    GeomCalc.scale(line, (float)((bondRadius * (double)bondDistance)/100.D));
                    gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(line), GeomCalc.getY(line), GeomCalc.getZ(line));

                    gl.glBegin(gl.GL_LINES);
                    // Each end gets its own atom's color, so with smooth shading the line blends
                    // from one color to the other.
                    setColor(bi,1);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom1));
                    setColor(bi,2);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom2));
                    gl.glEnd();

                    // Moving by -2 times the offset from the +offset position puts the second line
                    // the same distance on the other side of the bond.
                    gl.glTranslated(-2.F * GeomCalc.getX(line), -2.F * GeomCalc.getY(line), -2.F * GeomCalc.getZ(line));
                    gl.glBegin(gl.GL_LINES);
                    setColor(bi,1);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom1));
                    setColor(bi,2);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom2));
                    gl.glEnd();
                    gl.glPopMatrix();
                    GeomCalc.deleteVector(line);
                }
                else
                {
                    gl.glBegin(gl.GL_LINES);
                    setColor(bi,1);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom1));
                    setColor(bi,2);
                    gl.glVertex3fv(GeomCalc.getVector(cpAtom2));
                    gl.glEnd();
                }

            }

            bi.next();

        }

        GeomCalc.deleteVector(cpAtom1);
        GeomCalc.deleteVector(cpAtom2);
        GeomCalc.deleteVector(cpAtom0);

        gl.glDisable(gl.GL_BLEND);
        gl.glEnable(gl.GL_LIGHTING);
        // Restores lighting on, blending off and line width 1 as fixed values, not the earlier
        // state.
        gl.glLineWidth(1);
    }

    /*-----------------------------------------------------------------------*/
    protected void drawBondLike(int bondOrder, BondIteratorInterface bi,
        int bondIndex, Cylinder cylinder)
    /*-----------------------------------------------------------------------*/
    {
         // These vectors only feed the shift direction for double bonds; they are freed on both
         // paths.
         int cp_atom1 = GeomCalc.newVector(bi.getX(1), bi.getY(1), bi.getZ(1));
        int cp_atom2 = GeomCalc.newVector(bi.getX(2), bi.getY(2), bi.getZ(2));
        int cp_atom0 = GeomCalc.newVector(bi.getX(0), bi.getY(0), bi.getZ(0));

        // Only bond-mode double bonds are split in two; sticks and all other bonds take the
        // single-cylinder branch.
        if(displayBondOrder && bondOrder == BOND_DRAW_TYPE_BOND &&
            bi.getBondType() == 2)
        {
            int line = getBondShiftingDirection(cp_atom1, cp_atom2, cp_atom0);
            GeomCalc.scale(line, (float)((bondRadius * (double)bondDistance)/100.D));
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(line), GeomCalc.getY(line), GeomCalc.getZ(line));
            // The offset is applied before the bond matrix, so it is in model coordinates and does
            // not depend on the bond's rotation.
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));
            if(bondOrder == BOND_DRAW_TYPE_BOND)
                gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
            byte[] colorFrom = getColor(bi,1);
            byte[] colorTo = getColor(bi,2);
            // The colors of both end atoms are passed to the Cylinder, which does the drawing; the
            // geometry goes straight into the list being compiled.
            cylinder.draw(gl, colorFrom, colorTo);
            gl.glPopMatrix();
            gl.glPushMatrix();
            gl.glTranslated(-GeomCalc.getX(line), -GeomCalc.getY(line), -GeomCalc.getZ(line));
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));
            if(bondOrder == BOND_DRAW_TYPE_BOND)
                gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
            colorFrom = getColor(bi,1);
            colorTo = getColor(bi,2);
            cylinder.draw(gl, colorFrom, colorTo);
            gl.glPopMatrix();
            GeomCalc.deleteVector(line);
        }
        else
        {
            // Single bonds and all sticks: one cylinder on the full-bond matrix, with both end
            // colors.
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));

            byte[] colorFrom = getColor(bi,1);
            byte[] colorTo = getColor(bi,2);
            cylinder.draw(gl, colorFrom, colorTo);
            gl.glPopMatrix();
        }
        GeomCalc.deleteVector(cp_atom1);
        GeomCalc.deleteVector(cp_atom2);
        GeomCalc.deleteVector(cp_atom0);
    }

    /** generate the display list of the lines representing the bonds
     */
    /*-----------------------------------------------------------------------*/
   protected void generateDListOfWire()
    /*-----------------------------------------------------------------------*/
    {
        // The wire list is compiled from whichever wire path oldStyleStickColoring selects, so
        // changing that flag needs stickStyleChanged to rebuild it.
        gl.glNewList(wireDlist, GL.GL_COMPILE);
        if(oldStyleStickColoring)
            drawOldStyleWire();
        else
            drawWire();
        gl.glEndList();

        checkErrors("generateWire");
    }

    /*-----------------------------------------------------------------------*/
    protected void generateGlobalBallDlist()
    /*-----------------------------------------------------------------------*/
    {
        // The molecule color is set first as a base; setColor overrides it per atom for colorTypes
        // 1, 3 and 4 and leaves it for 2.
        gl.glNewList(globalBallDlist, GL.GL_COMPILE);
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f((float)color.getRed()/255.F, (float)color.getGreen()/255.F, (float)color.getBlue()/255.F);
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext())
            {
                // Hydrogens and hidden atoms are filtered here, not in the per-atom lists, so
                // toggling either needs only this list recompiled.
                if(!drawHydrogens && ai.getAtomType() == 1)
                {
                    ai.next();
                    continue;
                }
                if(atomDrawTypes[ai.current()] == HIDDEN)
                {
                    ai.next();
                    continue;
                }
                setColor(ai);
                // Ball lists hold geometry only, and color comes from the call just before, so a
                // color change recompiles only this global list.
                gl.glCallList(ballDlists[ai.current()]);

                ai.next();
            }
        gl.glEndList();

        checkErrors("GenerateGlobalBalls");
    }

    /*-----------------------------------------------------------------------*/
    protected void generateGlobalSpacefillDlist()
    /*-----------------------------------------------------------------------*/
    {
        // Same filtering and coloring as the global ball list, but calling the per-atom spacefill
        // lists.
        gl.glNewList(globalSpacefillDlist, GL.GL_COMPILE);
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f((float)color.getRed()/255.F, (float)color.getGreen()/255.F, (float)color.getBlue()/255.F);
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext())
            {
                if(!drawHydrogens && ai.getAtomType() == 1)
                {
                    ai.next();
                    continue;
                }
                if(atomDrawTypes[ai.current()] == HIDDEN)
                {
                    ai.next();
                    continue;
                }
                setColor(ai);
                gl.glCallList(spacefillDlists[ai.current()]);

                ai.next();
            }
        gl.glEndList();

        checkErrors("generate globalSpacefill");
    }


    /*-----------------------------------------------------------------------*/
    protected void generateJointDlist()
    /*-----------------------------------------------------------------------*/
    {
        // Joint positions are compiled in as translations, so joints must be rebuilt after
        // coordinates change; coordinatesChanged flags them.
        gl.glNewList(jointDlist, gl.GL_COMPILE);
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f((float)color.getRed()/255.F,
                (float)color.getGreen()/255.F,
                (float)color.getBlue()/255.F);
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext())
            {
                if(!drawHydrogens && ai.getAtomType() == 1)
                {
                    ai.next(); continue;
                }
                if(atomDrawTypes[ai.current()] == HIDDEN)
                {
                    ai.next();
                    continue;
                }

                setColor(ai);
                gl.glPushMatrix();
                    gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                    gl.glCallList(oneJointDlist);
                gl.glPopMatrix();
                ai.next();
            }
        gl.glEndList();

        checkErrors("generate joints");
    }
    /*-----------------------------------------------------------------------*/
    protected void generateGlobalBondDlist()
    /*-----------------------------------------------------------------------*/
    {
        gl.glNewList(globalBondDlist, gl.GL_COMPILE);
            // bondIndex advances on skipped bonds too, so it stays aligned with bondDlists, which
            // generateBondLists builds from the same full iterator order.
            int bondIndex = 0;
            BondIteratorInterface bi = molecule.getBondIterator(true);
            bi.reset();
            while(bi.hasNext())
            {
                // A bond is skipped when hydrogens are hidden and either end is type 1, or when
                // either end is hidden.
                if(!drawHydrogens &&
                    (bi.getAtomType(1) == 1 ||
                    bi.getAtomType(2) == 1))
                {
                    bi.next();
                    bondIndex++;
                    continue;
                }
                if(atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN ||
                    atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN)
                {
                    bi.next();
                    bondIndex++;
                    continue;
                }
                // Per-bond lists already hold their colors, so no color is set here.
                gl.glCallList(bondDlists[bondIndex]);
                bi.next();
                bondIndex++;
            }
        gl.glEndList();

        checkErrors("generate global bond");
    }

    /*-----------------------------------------------------------------------*/
    protected void generateGlobalStickDlist()
    /*-----------------------------------------------------------------------*/
    {
        gl.glNewList(globalStickDlist, gl.GL_COMPILE);
            // Same walk and filtering as the global bond list, but calling the stick lists.
            int bondIndex = 0;
            BondIteratorInterface bi = molecule.getBondIterator(true);
            bi.reset();
            while(bi.hasNext())
            {
                if(!drawHydrogens &&
                    (bi.getAtomType(1) == 1 ||
                     bi.getAtomType(2) == 1))
                {
                    bi.next();
                    bondIndex++;
                    continue;
                }

                if(atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN ||
                   atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN )
                {
                    bi.next();
                    bondIndex++;
                    continue;
                }

                gl.glCallList(stickDlists[bondIndex]);
                bi.next();
                bondIndex++;
            }
        gl.glEndList();

        checkErrors("generate global stick");
    }


    /*-----------------------------------------------------------------------*/
    protected void generateBallLists()
    /*-----------------------------------------------------------------------*/
    {
            // A list is compiled for every atom, including hidden ones and hydrogens, so hiding or
            // showing atoms never rebuilds these.
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext())
            {
                gl.glNewList(ballDlists[ai.current()], gl.GL_COMPILE);
                drawBall(ai);
                gl.glEndList();

                ai.next();
            }

        checkErrors("generate ball");
    }

    /*-----------------------------------------------------------------------*/
    protected void drawBall(AtomIteratorInterface ai)
    /*-----------------------------------------------------------------------*/
    {
        // Each ball list gets its own translation and scale around the shared template, so moving
        // an atom means recompiling its list.
        gl.glPushMatrix();
            gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
            if(scaledBalls)
            {
                // The scale factor multiplies the template radius ballRadius, so ballRadius 0.3
                // with a factor of 0.5 gives a 0.15 Å ball.
                double scale = PeriodicSystem.getAtomicRadius(ai.getAtomType());
                // Atom type 111 gets a fixed scale of 0.5, overriding the table lookup.
                if(ai.getAtomType()==111) scale = 0.5;
                gl.glScaled(scale, scale, scale);
            }
            else
            {
                // Without scaledBalls, types 1 and 111 are half size and all others use ballRadius
                // unchanged.
                if(ai.getAtomType()==1 ||
                    ai.getAtomType()==111)
                {
                    gl.glScaled(0.5,0.5,0.5);
                }
            }
            gl.glCallList(oneBallDlist);
        gl.glPopMatrix();
    }

    /*-----------------------------------------------------------------------*/
    protected void generateSpacefillLists()
    /*-----------------------------------------------------------------------*/
    {
            // Like generateBallLists, this builds one list for every atom regardless of
            // visibility.
            AtomIteratorInterface ai = molecule.getAtomIterator(true);
            ai.reset();
            while(ai.hasNext())
            {
                gl.glNewList(spacefillDlists[ai.current()], gl.GL_COMPILE);
                drawSpacefill(ai);
                gl.glEndList();

                ai.next();
            }

        checkErrors("generate spacefill");
    }

    /*-----------------------------------------------------------------------*/
    protected void drawSpacefill(AtomIteratorInterface ai)
    /*-----------------------------------------------------------------------*/
    {
        gl.glPushMatrix();
            gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());

            // The spacefill template has radius 1.0, so scaling by the van der Waals radius gives
            // that radius directly; a value of 1.7 gives a 1.7 Å sphere.
            double radius = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
            // Type 111 takes the radius of type 1.
            if(ai.getAtomType()==111)
                radius = PeriodicSystem.getVanDerWaalsRadius(1);

            gl.glScaled(radius, radius, radius);
            gl.glCallList(oneSpacefillDlist);
        gl.glPopMatrix();
    }

    /*-----------------------------------------------------------------------*/
    protected void generateBondLists()
    /*-----------------------------------------------------------------------*/
    {
            int bondIndex = 0;
            BondIteratorInterface bi = molecule.getBondIterator(true);
            bi.reset();
            while(bi.hasNext())
            {
                // Per-bond lists are filled by position in the full bond iterator, the same order
                // setBondMatrices used for the matrices.
                gl.glNewList(bondDlists[bondIndex], gl.GL_COMPILE);

            // The old-style path calls the bond template by name, so a quality change reaches it
            // through the template. The other path inlines Cylinder geometry, so it needs
            // recompiling.
            if(oldStyleStickColoring)
                drawOldStyleBondLike(BOND_DRAW_TYPE_BOND, bi, bondIndex, oneBondDlist);
            else
                drawBondLike(BOND_DRAW_TYPE_BOND, bi, bondIndex, bond);

                gl.glEndList();
                bi.next();
                bondIndex++;
            }

        checkErrors("generate bond");
    }

    /*-----------------------------------------------------------------------*/
    protected void generateStickLists()
    /*-----------------------------------------------------------------------*/
    {
            int bondIndex = 0;
            BondIteratorInterface bi = molecule.getBondIterator(true);
            bi.reset();
            while(bi.hasNext())
            {
                // Same as the bond lists, but with the stick template and no double-bond
                // splitting.
                gl.glNewList(stickDlists[bondIndex], gl.GL_COMPILE);

                if(oldStyleStickColoring)
                    drawOldStyleBondLike(BOND_DRAW_TYPE_STICK, bi, bondIndex, oneStickDlist);
                else
                    drawBondLike(BOND_DRAW_TYPE_STICK, bi, bondIndex, stick);

                gl.glEndList();
                bi.next();
                bondIndex++;
            }

        checkErrors("generate stick");
    }

    /**
     * Rebuilds flagged templates. They do not depend on each other, but later bond and stick
     * compilation depends on the Cylinder fields set here.
     */
    protected void generateRendererDlists()
    {
        if(needRecreateOneJoint)
        {
            generateOneJointDlist();
            needRecreateOneJoint = false;
        }

        if(needRecreateOneBall)
        {
            generateOneBallDlist();
            needRecreateOneBall = false;
        }
        if(needRecreateOneSpacefill)
        {
            generateOneSpacefillDlist();
            needRecreateOneSpacefill = false;
        }

        if(needRecreateOneBond)
        {
            generateOneBondDlist();
            needRecreateOneBond = false;
        }

        if(needRecreateOneStick)
        {
            generateOneStickDlist();
            needRecreateOneStick = false;
        }
    }
    /*-----------------------------------------------------------------------*/
    protected void generateOneJointDlist()
    /*-----------------------------------------------------------------------*/
    {
        // The sphere comes from Renderer's cache for this precision and radius, and its geometry
        // is compiled into the fixed template name, so lists that call that name pick up the new
        // geometry.
        joint = Renderer.spheres.getSphere(jointPrecision, jointRadius);
        joint.generateRendererDisplayList(oneJointDlist, gl);
    }

    /*-----------------------------------------------------------------------*/
    protected void generateOneBallDlist()
    /*-----------------------------------------------------------------------*/
    {
        ball = Renderer.spheres.getSphere(ballPrecision, ballRadius);
        ball.generateRendererDisplayList(oneBallDlist, gl);
    }

    /*-----------------------------------------------------------------------*/
    protected void generateOneSpacefillDlist()
    /*-----------------------------------------------------------------------*/
    {
        // The spacefill template always has unit radius; drawSpacefill scales it per atom.
        spacefill = Renderer.spheres.getSphere(spacefillPrecision, 1.0);
        spacefill.generateRendererDisplayList(oneSpacefillDlist, gl);
    }

    /*-----------------------------------------------------------------------*/
    protected void generateOneBondDlist()
    /*-----------------------------------------------------------------------*/
    {
        // Length 1 matches the z scale in the bond matrices, so one template fits every bond
        // length.
        bond = Renderer.cylinders.getCylinder(bondSlicePrecision, 1, bondRadius);
        bond.generateRendererDisplayList(oneBondDlist, gl);
    }

    /*-----------------------------------------------------------------------*/
    protected void generateOneStickDlist()
    /*-----------------------------------------------------------------------*/
    {
        stick = Renderer.cylinders.getCylinder(stickSlicePrecision, 1, stickRadius);
        stick.generateRendererDisplayList(oneStickDlist, gl);
    }

    public void location(int index){}

    public void orientation(int index, double[] theta){}

    /**
     * Emits a GL color for the iterator's current atom. For colorType 2, or any value not listed,
     * it does nothing, and the color set earlier by the caller remains.
     */
    public void setColor(AtomIteratorInterface atoms)
    {

        if(colorType == 1)
        {
            gl.glColor3bv(Colors.getCPKByteColor(atoms.getAtomType(),carbonColorStyle));
        }
        else if(colorType == 3)
        {
            // In residue mode, an iterator without residue data falls back to the single molecule
            // color.
            if(!(atoms instanceof MacroMolecule.Polymer.AtomIterator))
            {
            Color color = (
                    (MacroMoleculeComponent.MoleculeVisualizer)
                    molecule).getColor();
                gl.glColor3f(
                    color.getRed()/255.F,
                    color.getGreen()/255.F,
                    color.getBlue()/255.F);
                return;
            }
            MacroMolecule.Polymer.AtomIterator ai =
                (MacroMolecule.Polymer.AtomIterator)atoms;
            gl.glColor3fv(Colors.getResidueColor(
                ai.getResidueType()));
        }
        else if(colorType == 4)
        {
            // Chain coloring gives every atom the same color, chosen from the molecule's chain
            // number.
            int chainNumber = ((PolymerVisualizer)molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(chainNumber));
        }
    }

    /**
     * Bond version: atomIndex 1 or 2 picks which end's atom or residue type decides the color.
     */
    public void setColor(BondIteratorInterface bond, int atomIndex)
    {

        if(colorType == 1)
        {
            gl.glColor3bv(Colors.getCPKByteColor(
                bond.getAtomType(atomIndex),carbonColorStyle));
        }
        else if(colorType == 3)
        {
            if(!(bond instanceof MacroMolecule.Polymer.BondIterator))
            {
            Color color = (
                    (MacroMoleculeComponent.MoleculeVisualizer)
                    molecule).getColor();
                gl.glColor3f(
                    color.getRed()/255.F,
                    color.getGreen()/255.F,
                    color.getBlue()/255.F);
                return;
            }
            MacroMolecule.Polymer.BondIterator bi =
                (MacroMolecule.Polymer.BondIterator)bond;
            gl.glColor3fv(Colors.getResidueColor(
                bi.getResidueType(atomIndex)));
        }
        else if(colorType == 4)
        {
            int chainNumber = ((PolymerVisualizer)molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(chainNumber));
        }
    }

    /**
     * Gives byte colors for the Cylinder path. The molecule-color cases halve each component, so
     * Color(200, 100, 40) becomes 100, 50, 20; since 255/2 is 127, every value fits a signed byte.
     * Any colorType not handled gets silver.
     */
    public byte[] getColor(BondIteratorInterface bond, int atomIndex)
    {

        if(colorType == 2)
        {
            Color color = ( (MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
        byte[] ret = new byte[3];
        ret[0] = (byte)(color.getRed()/2);
        ret[1] = (byte)(color.getGreen()/2);
        ret[2] = (byte)(color.getBlue()/2);
        return ret;
        }
        else if(colorType == 1)
        {
            return Colors.getCPKByteColor(bond.getAtomType(atomIndex),
                carbonColorStyle);
        }
        else if(colorType == 3)
        {

            if(!(bond instanceof MacroMolecule.Polymer.BondIterator))
            {
                Color color = (
                        (MacroMoleculeComponent.MoleculeVisualizer)
                        molecule).getColor();
                byte[] ret = new byte[3];
                ret[0] = (byte)(color.getRed()/2);
                ret[1] = (byte)(color.getGreen()/2);
                ret[2] = (byte)(color.getBlue()/2);
                return ret;
            }
            MacroMolecule.Polymer.BondIterator bi =(MacroMolecule.Polymer.BondIterator)bond;
            // Residue colors come from the byte table here, unlike setColor, which uses
            // Colors.getResidueColor through glColor3fv.
            return Colors.getResidueByteColor(bi.getResidueType(atomIndex));
        }
        else if(colorType == 4)
        {
                int chainNumber = ((PolymerVisualizer)molecule).getChainNumber();
            return Colors.getChainColor(chainNumber);
        }
        return Colors.silver;
    }

    /** gets called when the quality changed */
    public void qualityChanged()
    {
        // Templates are rebuilt on the next draw. Bond and stick lists are flagged because the
        // non-old-style path inlines cylinder geometry; ball and spacefill lists call their
        // templates by name.
        needRecreateOneRendererDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
    }

    public void showHydrogensChanged()
    {
        // Hydrogen filtering is done in the global, wire, joint and selection lists, so those are
        // flagged; per-object lists cover every atom already.
        needRecreateGlobalDLists();
        needRecreateSelectionDlist = true;
    }

    public void colorTypeChanged()
    {
        // Colors are compiled into the global lists and into each bond and stick list, so all of
        // these are flagged.
        needRecreateGlobalDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
    }
    /*-----------------------------------------------------------------------*/
    public void drawTypeChanged()
    /*-----------------------------------------------------------------------*/
    {
        // Only the wrapper and selection lists change directly; lists the new style needs still
        // have their flags set and are compiled on the next draw.
        needRecreateDisplayList = true;
        needRecreateSelectionDlist = true;
    }

    /*-----------------------------------------------------------------------*/
    public void stickStyleChanged()
    /*-----------------------------------------------------------------------*/
    {
        if(oldStyleStickColoring && firstHalfMatrices == null)
        {
        }
        // Rebuilds bond, stick and wire lists under the current oldStyleStickColoring. The
        // half-bond matrix arrays must already exist when the flag is true.
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateWire = true;
    }


    public void coordinatesChanged()
    {
        // Unlike the other change methods, this calls GL immediately to recompute the bond
        // matrices, so it needs a current context. Global lists are not flagged because they call
        // the per-object lists by name.
        setBondMatrices(molecule.getBondIterator(true));
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateBalls = true;
        needRecreateSpacefills = true;
        needRecreateWire = true;
        needRecreateJoints = true;
    }

    public boolean isAtomVisible(int atomIndex)
    {
        // atomIndex must be below the maxIndex+1 slots allocated in init; before init the arrays
        // are null.
        return atomDrawTypes[atomIndex] != HIDDEN;
    }

    public int getAtomDrawType(int atomIndex)
    {
        return atomDrawTypes[atomIndex];
    }

    public void setAtomDrawType(int atomIndex, int atomType)
    {
        // Any value is stored. Global lists are flagged so a change to or from HIDDEN takes
        // effect; per-atom lists are unaffected.
        atomDrawTypes[atomIndex] = atomType;
        needRecreateGlobalDLists();
    }

    public void selectAtom(int atomIndex)
    {
        // The guard keeps selectedAtomCount equal to the number of true entries, which
        // generateSelectionDlist relies on to stop early; selecting an atom twice changes nothing.
        if(!selectedAtoms[atomIndex])
        {
            selectedAtoms[atomIndex] = true;
            selectedAtomCount++;
            needRecreateSelectionDlist = true;
        }
    }

    public void unSelectAtom(int atomIndex)
    {
        // Like selectAtom, this changes the count only when the state actually changes, so the
        // count cannot go negative.
        if(selectedAtoms[atomIndex])
        {
            selectedAtoms[atomIndex] = false;
            selectedAtomCount--;
            needRecreateSelectionDlist = true;
        }
    }

    public int selectedAtomCount()
    {
        return selectedAtomCount;
    }

    public boolean isSelectedAtom(int atomIndex)
    {
        return selectedAtoms[atomIndex];
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    /*-----------------------------------------------------------------------*/
    public void setHighlighted(boolean b)
    /*-----------------------------------------------------------------------*/
    {
        // Returns early when unchanged. Otherwise it flags displayList, which compiles the
        // highlight material, and the wire list, which compiles the line width.
        if(highlighted == b) return;
        highlighted = b;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    /*-----------------------------------------------------------------------*/
    private void checkErrors(String context)
    /*-----------------------------------------------------------------------*/
    {
        // Reads and clears one GL error flag and prints it with the context label unless the
        // string reads "no error"; a null string is ignored.
        String err = MSpaceGLU.gluErrorString(gl.glGetError());
        if(err != null)
        {
            if(!err.equals("no error"))
            System.out.println("  >>>  "+context+": "+err+"  <<<  ");
        }
    }

    //------------------sticks stick mode---------------

    protected void drawOldStyleBondLike(int bondOrder, BondIteratorInterface bi,
        int bondIndex, int dlist)
    {
        // For colorType 2 the molecule color is set once here, because setColor does nothing for
        // that value and the colors compiled below come from this call.
        if(colorType == 2)
        {
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f(
                (float)color.getRed()/255.F,
                (float)color.getGreen()/255.F,
                (float)color.getBlue()/255.F);
        }

        int atom1 = GeomCalc.newVector(bi.getX(1), bi.getY(1), bi.getZ(1));
        int atom2 = GeomCalc.newVector(bi.getX(2), bi.getY(2), bi.getZ(2));
        int atom0 = GeomCalc.newVector(bi.getX(0), bi.getY(0), bi.getZ(0));
        if(displayBondOrder && bondOrder == BOND_DRAW_TYPE_BOND &&
            bi.getBondType() == 2)
        {
            // The direction handle is scaled to the same offset as the wire path and freed after
            // the branch.
            int displacement = getBondShiftingDirection(atom1, atom2, atom0);

            GeomCalc.scale(displacement, (float)((bondRadius * (double)bondDistance)/100.D));
            // One-piece double bond: two full-length cylinders at plus and minus the offset, both
            // in atom 1's color. The second uses a fresh push, so it is offset from the bond, not
            // from the first line.
            if(drawBondOnePiece(bi))
            {
                gl.glPushMatrix();

                gl.glTranslated(GeomCalc.getX(displacement), GeomCalc.getY(displacement), GeomCalc.getZ(displacement));
                gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));

                if(bondOrder == BOND_DRAW_TYPE_BOND)
                    gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);

                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();

                gl.glPushMatrix();
                gl.glTranslated(-GeomCalc.getX(displacement), -GeomCalc.getY(displacement), -GeomCalc.getZ(displacement));
                gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));
                if(bondOrder == BOND_DRAW_TYPE_BOND)
                    gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
            }
            else
            {
                // Two-color double bond: four cylinders. Each half-bond matrix is drawn at both
                // offsets, with atom 1's color on the first half and atom 2's on the second.
                gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(displacement), GeomCalc.getY(displacement), GeomCalc.getZ(displacement));
                    gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[bondIndex]));
                    if(bondOrder == BOND_DRAW_TYPE_BOND)
                        gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
                    setColor(bi, 1);
                    gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
                gl.glPushMatrix();
                        gl.glTranslated(-GeomCalc.getX(displacement), -GeomCalc.getY(displacement), -GeomCalc.getZ(displacement));
                    gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[bondIndex]));
                                if(bondOrder == BOND_DRAW_TYPE_BOND)
                        gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
                    setColor(bi, 1);
                    gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
                gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(displacement), GeomCalc.getY(displacement), GeomCalc.getZ(displacement));
                    gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[bondIndex]));
                                if(bondOrder == BOND_DRAW_TYPE_BOND)
                        gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
                    setColor(bi, 2);
                    gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
                gl.glPushMatrix();
                    gl.glTranslated(-GeomCalc.getX(displacement), -GeomCalc.getY(displacement), -GeomCalc.getZ(displacement));
                                 gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[bondIndex]));
                                if(bondOrder == BOND_DRAW_TYPE_BOND)
                        gl.glScaled((double)bondWidth / 100., (double)bondWidth / 100., 1.D);
                    setColor(bi, 2);
                    gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
            }
            GeomCalc.deleteVector(displacement);
        }
        else
        {
            // Sticks and single bonds: the passed template is drawn whole, or as two half-pieces
            // that meet at the bond's midpoint.
            if(drawBondOnePiece(bi))
            {
            //if we are here we want to draw the bond in one piece
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]));

            setColor(bi, 1);
            gl.glCallList(dlist);
            gl.glPopMatrix();
            }
            else
            {
                //if we are here we want to draw the bond in two pieces
                //with different colors
                gl.glPushMatrix();
                    gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[bondIndex]));
                    setColor(bi, 1);
                    gl.glCallList(dlist);
                gl.glPopMatrix();
                gl.glPushMatrix();
                    gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[bondIndex]));
                    setColor(bi, 2);
                    gl.glCallList(dlist);
                gl.glPopMatrix();
            }
        }
        GeomCalc.deleteVector(atom1);
        GeomCalc.deleteVector(atom2);
        GeomCalc.deleteVector(atom0);
    }

    protected void drawOldStyleWire()
    {
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        if(highlighted)
            gl.glLineWidth((float)lineWidth+1);
        else
            gl.glLineWidth((float)lineWidth);
        if(colorType == 2)
        {
            Color color = ((MoleculeVisualizer)molecule).getColor();
            gl.glColor3f((float)color.getRed() / 255.0F, (float)color.getGreen() / 255.0F, (float)color.getBlue() / 255.0F);
        }

        int cpAtom1 = GeomCalc.newVector();
        int cpAtom2 = GeomCalc.newVector();
        int cpAtom0 = GeomCalc.newVector();
        // Midpoint handle made fresh for each visible bond by half() and freed at the end of that
        // pass.
        int cpMidAtom = 0;

         MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(drawHydrogens);
        bi.reset();
        while(bi.hasNext())
        {
            if(atomDrawTypes[bi.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN)
            {
                GeomCalc.setVector(cpAtom1, bi.getX(1), bi.getY(1), bi.getZ(1));
                GeomCalc.setVector(cpAtom2, bi.getX(2), bi.getY(2), bi.getZ(2));
                GeomCalc.setVector(cpAtom0, bi.getX(0), bi.getY(0), bi.getZ(0));
                cpMidAtom = GeomCalc.half(cpAtom1,cpAtom2);

                // Double bonds get two shifted lines, each drawn whole or split at the midpoint by
                // drawBondOnePiece.
                if(displayBondOrder && bi.getBondType() == 2)
                {
                    int displacement = getBondShiftingDirection(cpAtom1, cpAtom2, cpAtom0);
                    GeomCalc.scale(displacement, (float)((bondRadius * (double)bondDistance)/100.D));
                    if(drawBondOnePiece(bi))
                    {
                        gl.glPushMatrix();

                        gl.glTranslated(GeomCalc.getX(displacement), GeomCalc.getY(displacement), GeomCalc.getZ(displacement));
                        setColor(bi,1);
                        drawLine(cpAtom1, cpAtom2);
                        // Moving by -2 times the offset from the +offset position puts the second
                        // line the same distance on the opposite side.
                        gl.glTranslated(-2.F * GeomCalc.getX(displacement), - 2.F * GeomCalc.getY(displacement), - 2.F * GeomCalc.getZ(displacement));
                        drawLine(cpAtom1, cpAtom2);
                        gl.glPopMatrix();
                    }
                    else
                    {
                        gl.glPushMatrix();

                        gl.glTranslated(GeomCalc.getX(displacement), GeomCalc.getY(displacement), GeomCalc.getZ(displacement));
                        setColor(bi,1);
                        drawLine(cpAtom1, cpMidAtom);
                        setColor(bi,2);
                        drawLine(cpMidAtom, cpAtom2);
                        gl.glTranslated(-2.F * GeomCalc.getX(displacement), - 2.F * GeomCalc.getY(displacement), - 2.F * GeomCalc.getZ(displacement));
                        setColor(bi,1);
                        drawLine(cpAtom1, cpMidAtom);
                        setColor(bi,2);
                        drawLine(cpMidAtom, cpAtom2);
                        gl.glPopMatrix();
                    }
                    GeomCalc.deleteVector(displacement);
                }
                else
                {
                    // Bond type 4 is drawn with a fixed stipple pattern while bond orders are
                    // shown; stippling is turned off right after, so other bonds stay solid.
                    if(displayBondOrder && bi.getBondType() == 4)
                    {
                        gl.glEnable(gl.GL_LINE_STIPPLE);
                        gl.glLineStipple(1, (short) 0xF0F0);
                    }
                    // A one-piece line uses atom 1's color; otherwise the two halves meet at the
                    // midpoint, each in its own atom's color.
                    if(drawBondOnePiece(bi))
                    {
                        setColor(bi,1);
                        drawLine(cpAtom1, cpAtom2);
                    }
                    else
                    {
                        //else draw bond with two different colored halfparts
                        setColor(bi,1);
                        drawLine(cpAtom1, cpMidAtom);
                        setColor(bi,2);
                        drawLine(cpMidAtom, cpAtom2);
                    }
                    if(displayBondOrder && bi.getBondType() == 4)
                    {
                        gl.glDisable(gl.GL_LINE_STIPPLE);
                    }
                }
                GeomCalc.deleteVector(cpMidAtom);
            }
            bi.next();
        }
        GeomCalc.deleteVector(cpAtom1);
        GeomCalc.deleteVector(cpAtom2);
        GeomCalc.deleteVector(cpAtom0);

        gl.glDisable(gl.GL_BLEND);
        gl.glEnable(gl.GL_LIGHTING);
        gl.glLineWidth(1);
    }

    /**
     * Draws a straight line between two GeomCalc vector handles, using whatever color and line
     * settings are current; it allocates and frees nothing.
     */
    private void drawLine(int a, int b)
    {
    gl.glBegin(gl.GL_LINES);
    gl.glVertex3fv(GeomCalc.getVector(a));
    gl.glVertex3fv(GeomCalc.getVector(b));
    gl.glEnd();
    }


}
