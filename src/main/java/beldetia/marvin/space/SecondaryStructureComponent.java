package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.render.Box;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;

import net.java.games.jogl.GL;

/**
 * SecondaryStructureComponent.java
 *
 * Represents the secondary structure components of the protein using one
 * of the drawing types: backbone, pipe-and-plank, ...
 */
public class SecondaryStructureComponent {
	/* backbone display list generation properties */
	protected static final double DEFAULT_BACKBONE_RADIUS            = 0.3;
	
	protected static final int DEFAULT_BB_SLICE_PRECISION            = 16;
	protected static final int DEFAULT_BB_FAST_SLICE_PRECISION       = 10;
	protected static final int DEFAULT_BB_STACK_PRECISION            = 1;
	protected static final int DEFAULT_BB_JOINT_PRECISION            = 16;
	protected static final int DEFAULT_BB_FAST_JOINT_PRECISION       = 10;
	
	/* turn display list generation properties */
	protected static final double DEFAULT_TURN_RADIUS                = 0.4;
	protected static final double DEFAULT_TURN_DENSITY               = 0.1;
	protected static final int DEFAULT_TURN_PRECISION                = 16;
	
	/* pipe display list generation properties */
	protected static final double DEFAULT_PIPE_RADIUS                = 2.0;
	protected static final int DEFAULT_PIPE_SLICE_PRECISION          = 20;
	protected static final int DEFAULT_PIPE_FAST_SLICE_PRECISION     = 10;
	protected static final int DEFAULT_PIPE_STACK_PRECISION			 = 1;
	protected static final int DEFAULT_PIPE_JOINT_PRECISION          = 20;
	protected static final int DEFAULT_PIPE_FAST_JOINT_PRECISION     = 16;
	
	/* plank display list generation properties */
	protected static final double DEFAULT_PLANK_WIDTH                = 2.0;
	protected static final double DEFAULT_PLANK_THICKNESS            = 1.0;
	
	public static final int DRAWTYPE_BACKBONE 						 = 0;
	public static final int DRAWTYPE_PIPE_AND_PLANK					 = 1;
	
	MacroMolecule.Protein protein                                    = null;
	
	MoleculeIterators.AtomIteratorInterface catoms                   = null;
	protected int alphaCount;
	
	protected GL gl                                                  = null;
	private boolean initialised											= false;
	protected boolean highQuality									= true;
	
	protected boolean visible 	                                     = false;
	/**
	 * Any value other than DRAWTYPE_BACKBONE draws the pipe-and-plank view.
	 */
	protected int drawType                                           = DRAWTYPE_PIPE_AND_PLANK;
	protected boolean backboneWireMode								= false;
	
	protected Sphere backboneJoint                                   = null;
	protected int backboneJointDlist                                 = 0;
	protected int backboneOneJointDlist                              = 0;
	protected int backboneJointPrecision   				             = DEFAULT_BB_JOINT_PRECISION;
	/**
	 * Just under the cylinder radius, so the sphere does not poke out of the cylinder wall.
	 */
	protected double backboneJointRadius                             = DEFAULT_BACKBONE_RADIUS - 0.005;
	
	protected Cylinder backboneCylinder                              = null;
	protected int backboneGlobalCylinderDlist                        = 0;
	protected int backboneOneCylinderDlist							 = 0;
	protected double backboneCylinderRadius                          = DEFAULT_BACKBONE_RADIUS;
	protected int backboneCylinderSlicePrecision                     = DEFAULT_BB_SLICE_PRECISION;
	protected int backboneCylinderStackPrecision                     = DEFAULT_BB_STACK_PRECISION;
	
	protected byte[] backboneColor                                   = Colors.yellow;
	
	protected Sphere turnSphere                                      = null;
	protected int turnDList                                          = 0;
	protected int turnOneSphereDlist                                 = 0;
	protected double turnRadius                                      = DEFAULT_TURN_RADIUS;
	protected double turnDensity                                     = DEFAULT_TURN_DENSITY;
	protected int turnSpherePrecision                                = DEFAULT_TURN_PRECISION;
	protected byte[] turnColor                                       = Colors.cyan;
	
	protected Cylinder pipeCylinder                                  = null;
	protected int pipeGlobalCylinderDlist                            = 0;
	protected int pipeOneCylinderDlist							 	 = 0;
	
	protected Disk pipeUpperDisk                                     = null;
	protected Disk pipeLowerDisk                                     = null;
	protected int pipeUpperDiskDlist                                 = 0;
	protected int pipeLowerDiskDlist                                 = 0;
	
	protected Sphere pipeJoint                                       = null;
	protected int pipeJointDlist                                     = 0;
	protected int pipeOneJointDlist 								 = 0;
	protected double pipeRadius                                      = DEFAULT_PIPE_RADIUS;
	protected int pipeSlicePrecision                                 = DEFAULT_PIPE_SLICE_PRECISION;
	protected int pipeStackPrecision 								 = DEFAULT_PIPE_STACK_PRECISION;
	protected int pipeJointPrecision                                 = DEFAULT_PIPE_JOINT_PRECISION;
	protected byte[] pipeColor                                       = Colors.red;
	
	protected Box plankBox                                           = null;
	protected int plankOneBoxDlist                                   = 0;
	protected int plankDlist                                         = 0;
	protected double plankWidth                                      = DEFAULT_PLANK_WIDTH;
	protected double plankThickness                                  = DEFAULT_PLANK_THICKNESS;
	protected byte[] plankColor                                      = Colors.green;
	
	/**
     * Creates a new <code>SecondaryStructureComponent</code> instance.
     *
     * @param protein a <code>MacroMolecule.Protein</code> value
     */
	public SecondaryStructureComponent (MacroMolecule.Protein protein) {
		this.protein = protein;
		// The C-alpha count is read once here and is not refreshed if the protein changes.
		this.catoms = this.protein.getCAlphaAtomIterator();
		this.alphaCount = catoms.getCount();
	}
	
	/**
     * Sets the OpenGL object of this component.
     *
     * @param gl a <code>GL</code> value
     */
	public void setGL (GL gl) {
		this.gl = gl;
	}
	
	/**
     * Performs OpenGL rendering calls.
     */
	public void draw () {
		// Nothing is drawn until a GL is set and the component is visible, since compiling lists
		// needs a live context.
		if (gl == null || !visible) {
			return;
		}
		
		// Display lists are built once on the first visible draw; later changes to geometry or
		// colors are not shown until they are rebuilt.
		if (!initialised) {
			initDraw();
		}
		
		if (drawType == DRAWTYPE_BACKBONE) {
			drawBackbone();
		}
		else {
			drawBackbone();
			drawHelix();
			drawSheet();
		}
	}
	
	/**
     * Sets the secondary structure drawing mode to use.
     *
     * @param drawType a <code>int</code> value
     */
	public void setDrawType (int drawType) {
		this.drawType = drawType;
	}
	
	/* draws the backbone with the given subtype */
	/**
     * Draws only the backbone.
     *
     */
	private void drawBackbone() {
		if (backboneWireMode) {
			drawBackboneWire();
		} else {
			gl.glCallList(backboneGlobalCylinderDlist);
			gl.glCallList(backboneJointDlist);
		}
	}
	
	/* draws the turn elements */
	/**
     * Draws the loop elements.
     *
     */
	private void drawTurn() {
		gl.glCallList(turnDList);
	}
	
	/* draws the helix elements */
	/**
     * Draws the helical elements.
     *
     */
	private void drawHelix() {
		gl.glCallList(pipeGlobalCylinderDlist);
		gl.glCallList(pipeJointDlist);
	}
	
	/* draws the sheet elements */
	/**
     * Draws the sheet elements.
     */
	private void drawSheet() {
		gl.glCallList(plankDlist);
	}
	
	/**
     * initialise the objects and display lists used in rendering.
     */
	private void initDraw() {
		int[] coordinates = null;
		
		// List names must be reserved first; the one-element lists must be compiled before the
		// global lists that call them.
		setListIndices();
		generateOneBackboneCylinderDlist();
		generateOneBackboneJointDlist();
		generateBackboneGlobalCylinderDlist();
		generateBackboneJointDlist();
		generateOneTurnSphereDlist();
		generateTurnDlist();
		generatePipeDiskLists();
		generateOnePipeCylinderDlist();
		generateOnePipeJointDlist();
		// coordinates is always null here and is not read by these methods.
		generatePipeGlobalCylinderDlist(coordinates);
		generatePipeJointDlist(coordinates);
		generateOnePlankBoxDlist();
		generatePlankDlist();
			
		initialised = true;
	}
	
	/**
	  * Returns an array containing the points that form the
	  * axis of a pipe, by connecting the middle points of the axis
	  * calculation segments.
	  * @param atomIterator An iterator that iterates on the alpha carbon-atoms of the secondary structure.
	  * @return Point indices that form the pipe axis.
	  */
	private int[] getPipeCoordinates (MoleculeIterators.AtomIteratorInterface atomIterator) {
		int count = atomIterator.getCount();
		
		// Fewer than three atoms gives no axis; callers check for null and draw nothing.
		if (count < 3) {
			return null;
		}
		
		int i = -1;
		
		// Three atoms: the axis is the two bond midpoints, atom0-atom1 and atom1-atom2.
		if (count==3) {
			int n = 0;
			int points[] = new int[2];
			int va = GeomCalc.newVector();
			int vb = GeomCalc.newVector();
			atomIterator.reset();
			
			while (atomIterator.hasNext()) {
				if (n == 0) {
					GeomCalc.setVector(va, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
				}
				if (n == 1) {
					GeomCalc.setVector(vb, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
					points[0] = GeomCalc.half (va, vb);
					GeomCalc.setVector(va, vb);
				}
				if (n == 2) {
					GeomCalc.setVector(vb, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
					points[1] = GeomCalc.half (va, vb);
				}
				atomIterator.next();
				n++;
			}
			
			GeomCalc.deleteVector(va);
			GeomCalc.deleteVector(vb);
			return points;
		} else if (count == 5 || count == 4) {
			int points[] = new int[2];
			int va = GeomCalc.newVector();
			int vb = GeomCalc.newVector();
			atomIterator.reset();
			
			while (atomIterator.hasNext()) {
				if (i == -1) {
					GeomCalc.setVector(va,atomIterator.getX(),atomIterator.getY(),atomIterator.getZ());
				} else if (i == 2) {
					break;
				} else {
					GeomCalc.setVector(vb,atomIterator.getX(),atomIterator.getY(),atomIterator.getZ());
					points[i] = GeomCalc.half (va, vb);
					GeomCalc.setVector(va, vb);
				}
				atomIterator.next();
				i++;
			}
			
			GeomCalc.deleteVector(va);
			GeomCalc.deleteVector(vb);
			return points;
			
		} else {
			
			// Seven or more atoms: a midpoint of each even-numbered consecutive pair, then
			// midpoints of those, so 8 atoms give 4 first points and 3 axis points.
			int points[] = new int[count / 2];
			int va = GeomCalc.newVector();
			int vb = GeomCalc.newVector();
			atomIterator.reset();
			
			while (atomIterator.hasNext()) {
				if (i == -1) {
					GeomCalc.setVector(va, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
				} else if (i == 2 * (i / 2)) {
					GeomCalc.setVector(vb, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
					points[i / 2] = GeomCalc.half(va, vb);
					GeomCalc.setVector(va, vb);
				}
				atomIterator.next();
				i++;
			}
			
			// Second smoothing pass; each first-pass point except the last is freed as soon as its
			// midpoint exists.
			int secondCoordinates[] = new int[points.length - 1];
			
			for (i = 0; i < points.length - 1; i++) {
				secondCoordinates[i] = GeomCalc.half(points[i], points[i + 1]);
				GeomCalc.deleteVector(points[i]);
			}
			
			// After the loop i equals points.length - 1, so this frees the last first-pass point
			// that the loop did not reach.
			GeomCalc.deleteVector(points[i]);
			GeomCalc.deleteVector(va);
			GeomCalc.deleteVector(vb);
			return secondCoordinates;
		}
	}
	
	/**
     * Returns the directrix (curve, whose string is wrapped by the loop tube) at the loops.
     *
     * @param atomIterator An iterator that iterates on the alpha carbon-atoms of the secondary structure.
     * @return An integer array containing the indices of the points that form the directrix.
     */
	private int[] getDirectrix(MoleculeIterators.AtomIteratorInterface atomIterator) {
		int i = -1;
		int length = atomIterator.getCount();
		if (length < 3) {
			return null;
		}
		// One midpoint per bond, so a loop of n atoms needs n - 1 slots; fewer than three atoms
		// leaves too few midpoints for the second pass below.
		int[] points = new int[length - 1];
		
		int va = GeomCalc.newVector();
		int vb = GeomCalc.newVector();
		atomIterator.reset();
		
		while (atomIterator.hasNext()) {
			if (i == -1) {
				GeomCalc.setVector(va, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
			} else {
				GeomCalc.setVector(vb, atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
				points[i] = GeomCalc.half(va, vb);
				GeomCalc.setVector(va, vb);
			}
			atomIterator.next();
			i++;
		}
		
		// Midpoints of the midpoints: n atoms give n - 2 directrix points, and the first-pass
		// points are freed.
		int secondPoints[] = new int[points.length - 1];
		
		for (i = 0; i < points.length - 1; i++) {
			secondPoints[i] = GeomCalc.half(points[i],points[i + 1]);
			GeomCalc.deleteVector(points[i]);
		}
		
		// i is points.length - 1 here, so this frees the last first-pass point.
		GeomCalc.deleteVector(points[i]);
		GeomCalc.deleteVector(va);
		GeomCalc.deleteVector(vb);
		return secondPoints;
	}
	
	/**
     * Creates a new array of point-coordinates, inserting the middle point between each pair of neighbouring original point-coordinates.
     *
     * @param points An integer array containing the indices of the original points.
     * @return A new array containing the original points and new points in between the original points.
     */
	private int[] increasePointNumber(int[] points) {
		int preLength = points.length;
		// Each gap gets one midpoint: 4 points become 7; the original vectors are reused, not
		// copied.
		int[] newPoints = new int[2 * preLength - 1];
		newPoints[0]    = points[0];
		
		for(int i=1; i<preLength; i++) {
			newPoints[2*i - 1] = GeomCalc.half(points[i - 1], points[i]);
			newPoints[2*i]     = points[i];
		}
		return newPoints;
	}
	
	/**
     * Replaces the inner points by the middle points of the neighbouring point pairs,
     * keeping the first and the last point. The replaced inner points are deleted.
     *
     * @param points An integer array containing the point-coordinate indices
     * @return A new array containing the first point, the middle points and the last point.
     */
	private int[] increaseCurvePointNumber(int[] points){
		int preLength = points.length;
		// The result is one longer: 3 points become first, two midpoints, last, which is 4.
		int[] newPoints = new int[preLength + 1];
		newPoints[0] = points[0];
		for(int i = 0; i < preLength - 1; i++) {
			newPoints[i + 1] = GeomCalc.half(points[i], points[i + 1]);
			// The first and last points move into the new array, so only inner points are freed.
			if (i > 0) {
				GeomCalc.deleteVector(points[i]);
			}
		}
		newPoints[preLength] = points[preLength - 1];
		return newPoints;
	}
	
	/**
     * Initialises the display list indices.
     */
	protected void setListIndices() {
		backboneGlobalCylinderDlist = gl.glGenLists(1);
		backboneOneCylinderDlist    = gl.glGenLists(1);
		backboneOneJointDlist       = gl.glGenLists(1);
		backboneJointDlist          = gl.glGenLists(1);
		
		turnDList                   = gl.glGenLists(1);
		turnOneSphereDlist          = gl.glGenLists(1);

		pipeGlobalCylinderDlist     = gl.glGenLists(1);
		pipeOneCylinderDlist        = gl.glGenLists(1);
		pipeUpperDiskDlist          = gl.glGenLists(1);
		pipeLowerDiskDlist          = gl.glGenLists(1);
		pipeJointDlist              = gl.glGenLists(1);
		pipeOneJointDlist           = gl.glGenLists(1);

		plankDlist                  = gl.glGenLists(1);
		plankOneBoxDlist            = gl.glGenLists(1);
	}
	
	/**
	 * Draws the backbone of the protein in wireframe mode.
	 *
	 */
	private void drawBackboneWire() {
		// Lines are drawn without lighting, in a flat color; lighting is turned back on
		// afterwards.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor3bv(backboneColor);
		gl.glBegin(GL.GL_LINE_STRIP);

		catoms.reset();
		while (catoms.hasNext()) {
			gl.glVertex3d(catoms.getX(),catoms.getY(),catoms.getZ());
			catoms.next();
		}
		
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	/**
	 * Generates the display list for the cylinders between the alpha
	 * carbons (if closer than 4 Angstroems).
	 *
	 */
	private void generateBackboneGlobalCylinderDlist() {
		gl.glNewList(backboneGlobalCylinderDlist, GL.GL_COMPILE);
		gl.glColor3bv(backboneColor);
		
		int i = -1;
		// Holds the previous C-alpha so each cylinder joins consecutive atoms.
		float x = 0, y = 0, z = 0;
		
		catoms.reset();

		while (catoms.hasNext()) {
			if (i == -1) {
				x = catoms.getX();
				y = catoms.getY();
				z = catoms.getZ();
			} else {
				double d = Math.sqrt(Math.pow(z - catoms.getZ(),2) + Math.pow(y - catoms.getY(),2) + Math.pow(x - catoms.getX(),2));
				// Neighbours 4 or more apart are not joined, so chain breaks show as gaps and are
				// not drawn as long rods.
				if (d < 4) {
					drawCylinder(x, y, z, catoms.getX(), catoms.getY(), catoms.getZ(), backboneOneCylinderDlist);
				}
				x = catoms.getX();
				y = catoms.getY();
				z = catoms.getZ();
			}
			catoms.next();
			i++;
		}
		
		gl.glEndList();
	}
	
	/**
	 * Generates the display list for the rounded corners at the alpha carbon-atoms
	 * of the backbone.
	 *
	 */
	private void generateBackboneJointDlist() {
		gl.glNewList(backboneJointDlist, GL.GL_COMPILE);
		gl.glColor3bv(backboneColor);
		catoms.reset();

		while (catoms.hasNext()) {
			gl.glPushMatrix();
			gl.glTranslated(catoms.getX(), catoms.getY(), catoms.getZ());
			gl.glCallList(backboneOneJointDlist);
			gl.glPopMatrix();
			catoms.next();
		}
		
		gl.glEndList();
	}
	
	/**
	 * Draws a cylinder with the given vertex coordinates and
	 * the given display list (which defines the properties of the
	 * cylinder: radius, height, color, ...). Uses the glTransformYEToV
	 * method.
	 *
	 * @param x1 A float containing the first vertex's X coordinate.
	 * @param y1 A float containing the first vertex's Y coordinate.
	 * @param z1 A float containing the first vertex's Z coordinate.
	 * @param x2 A float containing the second vertex's X coordinate.
	 * @param y2 A float containing the second vertex's Y coordinate.
	 * @param z2 A float containing the second vertex's Z coordinate.
	 * @param displayList An integer defining which display list to use when drawing the cylinder
	 */
	private void drawCylinder(float x1, float y1, float z1, float x2, float y2, float z2, int displayList) {
		int a = GeomCalc.newVector(x1, y1, z1);
		int b = GeomCalc.newVector(x2, y2, z2);
		
		gl.glPushMatrix();
		glTransformYEToV(a, b);
		gl.glCallList(displayList);
		gl.glPopMatrix();
		
		GeomCalc.deleteVector(a);
		GeomCalc.deleteVector(b);
	}
	
	/**
     * Transforms OpenGL coordinates so the Z axis becomes the vector from v1 to v2 (scaled to its length) and the origin becomes v1.
     *
     * @param v1 A int as a vector index (from the GeomCalc class)
     * @param v2 A int as a vector index (from the GeomCalc class)
     */
	public void glTransformYEToV(int v1, int v2) {
		double dist = GeomCalc.distance(v1,v2);
		int v3 = GeomCalc.sub(v2, v1);
		GeomCalc.normalize(v3);
		// Angle between +Z and the unit direction, in degrees as glRotated takes.
		double rotY = Math.acos(GeomCalc.getZ(v3)) * 180 / Math.PI;
		gl.glTranslated (GeomCalc.getX(v1), GeomCalc.getY(v1), GeomCalc.getZ(v1));
		// Rotating about (-y, x, 0), the cross product of +Z with the direction, turns the unit Z
		// axis onto the direction.
		gl.glRotated (rotY, -GeomCalc.getY(v3), GeomCalc.getX(v3), 0);
		// Only Z is scaled, so a unit-height cylinder stretches from v1 to v2 and its radius stays
		// as is.
		gl.glScaled (1,1,dist);
		GeomCalc.deleteVector(v3);
	}
	
	/**
	 * Generates the display list containing the round corner between backbone cylinders.
	 *
	 */
	protected void generateOneBackboneJointDlist() {
		backboneJoint = Renderer.spheres.getSphere(backboneJointPrecision, backboneJointRadius);
		backboneJoint.generateRendererDisplayList(backboneOneJointDlist, gl);
	}
	
	/**
	 * Generates the display list containing the cylinder between backbone joints.
	 *
	 */
	protected void generateOneBackboneCylinderDlist() {
		backboneCylinder = Renderer.cylinders.getCylinder(backboneCylinderSlicePrecision, backboneCylinderStackPrecision, backboneCylinderRadius);
		backboneCylinder.generateRendererDisplayList(backboneOneCylinderDlist, gl);
	}
	
	/**
	 * Generates the display list containing the loop drawing elements.
	 *
	 */
	private void generateTurnDlist() {
		gl.glNewList(turnDList, GL.GL_COMPILE);
		gl.glColor3bv(turnColor);
		
		int i = 0;
		MacroMolecule.Protein.TurnIterator ti = protein.getTurnIterator();
		
		while (ti.hasNext()) {
			// Vectors created here and by the passes below are not freed after the spheres are
			// compiled.
			int points[] = getDirectrix(ti.next().getCAlphaAtomIterator());
			if (points == null) {
				continue;
			}

			// Three curve passes grow 3 directrix points to 6; four doubling passes then grow 6 to
			// 81 spheres spaced close enough to read as a tube.
			for (i = 0; i < 3; i++) {
			points = increaseCurvePointNumber(points);
			}
			

			for (i = 0; i < 4; i++) {
			points = increasePointNumber(points);
			}
			
			for (i = 0; i < points.length; i++) {
			gl.glPushMatrix();
			gl.glTranslated(GeomCalc.getX(points[i]), GeomCalc.getY(points[i]), GeomCalc.getZ(points[i]));
			gl.glCallList(turnOneSphereDlist);
			gl.glPopMatrix();
			}
		}
		gl.glEndList();
	}
	
	/**
	 * Generates the display list of loop drawing element.
	 *
	 */
	private void generateOneTurnSphereDlist() {
		turnSphere = Renderer.spheres.getSphere(turnSpherePrecision, turnRadius);
		turnSphere.generateRendererDisplayList(turnOneSphereDlist, gl);
	}
	
	/**
	 * Creates the global display list of pipes (cylinders + up-down disks).
	 *
	 * @param coordinates (not used)
	 */
	private void generatePipeGlobalCylinderDlist(int[] coordinates) {
		gl.glNewList(pipeGlobalCylinderDlist, GL.GL_COMPILE);
		gl.glColor3bv(pipeColor);
		
		MacroMolecule.Protein.HelixIterator hi = protein.getHelixIterator();
		
		int i = 0;
		while (hi.hasNext()) {
			int points[] = getPipeCoordinates(hi.next().getCAlphaAtomIterator());
			
			// A length of at least two is needed, as both caps read two neighbouring points.
			if (points != null && points.length >= 2) {
				for (i = 0; i < points.length - 1; i++) {
					int va = points[i];
					int vb = points[i + 1];
					drawCylinder(GeomCalc.getX(va), GeomCalc.getY(va), GeomCalc.getZ(va), GeomCalc.getX(vb), GeomCalc.getY(vb), GeomCalc.getZ(vb), pipeOneCylinderDlist);
				}
				// The lower disk caps the start, placed at points[0] and facing along the first
				// segment; the upper disk caps the end.
				drawPipeDisk(points[0], points[1], true);
				drawPipeDisk(points[points.length - 2], points[points.length - 1], false);
				
				for (i = 0; i < points.length; i++) {
					GeomCalc.deleteVector(points[i]);
				}
			}
		}
		gl.glEndList();
	}

	/**
	 * Generates the display list for the pipe joins, which are smooth because they are
	 * not creases between the elements.
	 *
	 * @param coordinates (not used)
	 */
	private void generatePipeJointDlist(int[] coordinates) {
		gl.glNewList(pipeJointDlist, GL.GL_COMPILE);
		gl.glColor3bv(pipeColor);
		
		int i = 0;
		MacroMolecule.Protein.HelixIterator hi = protein.getHelixIterator();
		
		while (hi.hasNext()) {
			int points[] = getPipeCoordinates(hi.next().getCAlphaAtomIterator());
			
			if (points != null) {
				// Joints go at inner points only; the pipe ends are capped by disks instead.
				for (i = 1; i < points.length - 1; i++) {
					gl.glPushMatrix();
					int v = points[i];
					gl.glTranslated(GeomCalc.getX(v),GeomCalc.getY(v),GeomCalc.getZ(v));
					gl.glCallList(pipeOneJointDlist);
					gl.glPopMatrix();
				}
				
				for (i = 0; i < points.length; i++) {
					GeomCalc.deleteVector(points[i]);
				}
			}
		}
		gl.glEndList();
	}

	/**
	 * Generates the display list of a pipe joint (used by generatePipeJointDlist).
	 *
	 */
	protected void generateOnePipeJointDlist() {
		// The joint is 0.005 smaller than the pipe radius so it stays inside the cylinder surface.
		pipeJoint = Renderer.spheres.getSphere(pipeJointPrecision, pipeRadius - 0.005);
		pipeJoint.generateRendererDisplayList(pipeOneJointDlist, gl);
	}

	/**
	 * Generates the display list of a pipe's cylinder (used by generatePipeGlobalCylinderDlist).
	 *
	 */
	protected void generateOnePipeCylinderDlist() {
		pipeCylinder = Renderer.cylinders.getCylinder(pipeSlicePrecision, pipeStackPrecision, pipeRadius);
		pipeCylinder.generateRendererDisplayList(pipeOneCylinderDlist, gl);
	}

	/**
	 * Draws a pipe's up or down disk when needed (used by generatePipeGlobalCylinderDlist).
	 *
	 * @param i1, i2 The index of two neigbour coordinates needed to calculate the disk's position
	 * @param isLower A boolean identifying whether it is an upper or a lower disc
	 */
	private void drawPipeDisk(int i1, int i2, boolean isLower) {
		int v = GeomCalc.sub(i2, i1);
		GeomCalc.normalize(v);
		double rotY = Math.acos(GeomCalc.getZ(v)) * 180 / Math.PI;
		
		if (isLower) {
			gl.glPushMatrix();
			gl.glTranslated(GeomCalc.getX(i1), GeomCalc.getY(i1), GeomCalc.getZ(i1));
			gl.glRotated(rotY, -GeomCalc.getY(v), GeomCalc.getX(v), 0);
			gl.glCallList(pipeLowerDiskDlist);
			gl.glPopMatrix();
		} else {
			// The upper disk sits at the far end facing the other way, so the front-face winding
			// flips for it and is set back to counter-clockwise at once, keeping later drawing
			// unchanged.
			gl.glFrontFace(GL.GL_CW);
			gl.glPushMatrix();
			gl.glTranslated(GeomCalc.getX(i2), GeomCalc.getY(i2), GeomCalc.getZ(i2));
			gl.glRotated(rotY, -GeomCalc.getY(v), GeomCalc.getX(v), 0);
			gl.glCallList(pipeUpperDiskDlist);
			gl.glPopMatrix();
			gl.glFrontFace(GL.GL_CCW);
		}
		GeomCalc.deleteVector(v);
	}

	/**
	 * Generate the display list that is used in drawPipeDisk.
	 *
	 */
	private void generatePipeDiskLists() {
		pipeUpperDisk = new Disk(pipeRadius,  pipeSlicePrecision, true);
		pipeUpperDisk.create();
		pipeLowerDisk = new Disk(pipeRadius,  pipeSlicePrecision, false);
		pipeLowerDisk.create();
		pipeUpperDisk.generateRendererDisplayList(pipeUpperDiskDlist, gl);
		pipeLowerDisk.generateRendererDisplayList(pipeLowerDiskDlist, gl);
	}

	/**
	 * Generates the display list of a plank's box.
	 *
	 */
	private void generateOnePlankBoxDlist() {
		// Length 1 along Z, so the scaling applied by glTransformYEToV gives the real plank
		// length.
		plankBox = new Box((float)plankWidth, (float)plankThickness, 1f);
		plankBox.create();
		
		gl.glNewList(plankOneBoxDlist, GL.GL_COMPILE);
		// Compiled as vertex arrays; the vertex and normal array client states must be on when
		// compiled.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, plankBox.getVertices());
		gl.glNormalPointer(GL.GL_FLOAT, 0, plankBox.getNormals());
		gl.glDrawArrays(GL.GL_TRIANGLES, 0, plankBox.getVertexCount());
		gl.glEndList();
	}

	/**
	 * Generates the display list of the planks.
	 *
	 */
	private void generatePlankDlist() {
		gl.glNewList(plankDlist, GL.GL_COMPILE);
		gl.glColor3bv(plankColor);

		MacroMolecule.Protein.SheetIterator si = protein.getSheetIterator();
		
		int i = 0;
		
		while (si.hasNext()) {
			i = 0;
			int va = -1, vb = -1;
			
			MacroMolecule.Protein.CAlphaAtomIterator catomi = si.next().getCAlphaAtomIterator();
			int count = catomi.getCount();
			catomi.reset();
			
			while (catomi.hasNext()) {
				if (i==0) {
					va = GeomCalc.newVector(catomi.getX(),catomi.getY(), catomi.getZ());
				}
				// Only the first and last C-alpha are kept, so each sheet is one straight plank
				// from end to end; a one-atom sheet makes the same vector both ends.
				if (i==(count-1)) {
					vb = GeomCalc.newVector(catomi.getX(),catomi.getY(), catomi.getZ());
				}
				catomi.next();
				i++;
			}
			
			gl.glPushMatrix();
			glTransformYEToV(va, vb);
			// Centres the box's width and thickness on the axis, so the plank runs along Z from
			// the first to the last atom.
			gl.glTranslated(-plankWidth / 2, -plankThickness / 2, 0);
			gl.glCallList(plankOneBoxDlist);
			gl.glPopMatrix();

			GeomCalc.deleteVector(va);
			GeomCalc.deleteVector(vb);
		}
		gl.glEndList();
	}
	
	/**
	 * Output: A boolean (whether visible or not)
	 *
	 * @return a boolean
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets whether we would like to see the object or not.
	 *
	 * @param visible a boolean (whether visible or not)
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Output: the RGB color code for turns.
	 *
	 * @return a byte array containing the turn color
	 */
	public byte[] getTurnColor() {
		return turnColor;
	}
	
	/**
	 * Output: the RGB color code for helices.
	 *
	 * @return a byte array containing the helix color
	 */
	public byte[] getHelixColor() {
		return pipeColor;
	}
	
	/**
	 * Output: the RGB color code for sheets.
	 *
	 * @return a byte array containing the sheet color
	 */
	public byte[] getSheetColor() {
		return plankColor;
	}
	
	/**
	 * Output: the RGB color code for loops.
	 *
	 * @return a byte array containing the loop color
	 */
	public byte[] getLoopColor() {
		return backboneColor;
	}
}
