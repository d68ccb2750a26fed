/*
 * Manages one cell of a grid of OpenGL views: it holds the cell's graphic components, the cell's
 * place in the window, and the camera, rotation, fog and clipping state used to draw them.
 * Components are added, removed, selected and hidden through the cell, which keeps their ids in
 * step with their list positions. Each frame, draw() builds the projection with setMatrices() and
 * then rebuilds the modelview matrix per component in drawComponents(). Picking reuses the same
 * path in MODE_PICK. Antialiasing and tiled TGA dumps repeat the draw with jittered frusta and
 * offset viewports.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.MSpaceGLU;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import net.java.games.jogl.GL;

/**
* Contains graphic components. Has a
* position in the cell grid and a reference to its gl
* context.
*/

public class GraphicCell {

	protected static final int   MAX_NUMBER_OF_COMPONENTS_PER_CELL = 256;

	protected static final float DEFAULT_NEAR_CLIP =  0.1f;  // default distance from "viewer" to the nearby clipping plane
	protected static final float DEFAULT_FAR_CLIP = 300f; // default distance from "viewer" to the far clipping plane
	protected static final float DEFAULT_FOVY = 15f;  // default field of view angle
	protected static final int DEFAULT_CAMERA_Z = 30;    // default distance from the "viewer" to the drawing surface
	protected static final int DEFAULT_NEAR_EDGE = 30;   // default distance from cell edge where it responds to a border grabbing
	protected static final int MODE_NORMAL = 1;
	protected static final int MODE_PICK = 2;

	// offsets required by the function accPerspective for antialias
	protected static final double[] JITTER_OFFSETS = {0.5, 0.5, 0.3, 0.1, 0.7, 0.9, 0.9, 0.3, 0.1, 0.7};
	/**
	 * Each pass reads one (x, y) pair from JITTER_OFFSETS at indices 2*ac and 2*ac+1, so this
	 * count must stay at most half the array length; 5 passes use all 10 offsets.
	 */
	protected static final int ACCUM_NUMBER = 5; // number of sublayers in the accumulation buffer

	/**
	 * The list position of each component is kept equal to the component index in its id by
	 * correctComponentIndices(), and containsComponent() relies on that match.
	 */
	private ArrayList<GraphicComponent> components;	// container for the components in a Cell

	private boolean activeCell = false; // whether the cell is the active one
	// selection change flags
	private boolean componentBecameSelected = false;
	/**
	 * Set by the selection methods and cleared only when componentBecameSelected() or
	 * componentBecameUnselected() reads them, so each change is reported once.
	 */
	private boolean componentBecameUnselected = false;
	private int	inRow = 0;       // the position of the cell in the row
	private int	inColumn = 0;    // the position of the cell in the column
	/**
	 * A component index of -1 marks an id that names the cell itself rather than one of its
	 * components; locateObject() returns this form when nothing is hit.
	 */
	private CellOrComponentId id = new CellOrComponentId( 0, -1);
	private int	width;	          // size of the cell
	private int height;
	private int	left;	          // its position on the GlPanelHolder
	/**
	 * left and buttom are the lower-left corner in window pixels, passed straight to glViewport
	 * and glScissor.
	 */
	private int buttom;

	/**
	 * Null after the no-argument constructor until setContexts() supplies one; the drawing,
	 * picking and resetView paths need it set.
	 */
	private GL gl;

	private float 	nearClip = DEFAULT_NEAR_CLIP;      // distance from "viewer" to the nearby clipping plane
	private float 	farClip = DEFAULT_FAR_CLIP;       // distance from "viewer" to the far clipping plane
	private float	fovY = DEFAULT_FOVY;             // field of view angle
	/**
	 * Subtracted from cameraZ in computeClippingPlanes() to give the near clipping distance.
	 */
	private float clippingPlanePosition = 59.9f; // position of clipping plane in the direction z coordinate

	private int  nearEdgeTolerance = DEFAULT_NEAR_EDGE; // distance from cell edge where it is allowed to respond to a border grabbing
	private double boundingSphereRadius = 1.0; // radius of the bounding sphere

	/**
	 * Returned live by getTransformationCenter() and written in place by
	 * setTransformationCenter(componentId), so callers holding it see later changes.
	 */
	private float 	origin[] = {0.0f, 0.0f, 0.0f};  // transformations are relative
	// to this origin, which is in cell unit
	// coordinates
	private boolean movingCamera = true; // a flag shows whether the camera
	// movement or the zoom transformation
	// is applied on the cell

	private double scalingFactor = 1.0;  // the scaling of the view:  1.0 the initial scale

	private double cameraZ = DEFAULT_CAMERA_Z;  // distance from the drawing surface
	/**
	 * Filled by gluLookAt when cameraZ changes and reused on later calls until cameraZ changes
	 * again.
	 */
	private double lookAt[] = new double[16];
	/**
	 * Starts different from cameraZ so the first setModelviewMatrix() call takes the clamping and
	 * gluLookAt path.
	 */
	private double prevCameraZ = DEFAULT_CAMERA_Z - 1.0;

	/**
	 * A 16-float matrix in the order OpenGL reads with glMultMatrixf; the same array reference is
	 * handed to every component by setRotateMatrix().
	 */
	private float rotateMatrix[] = {1.0f, 0.0f, 0.0f, 0.0f,  // Rotation of the cell, which
			0.0f, 1.0f, 0.0f, 0.0f,  // may also be set through the
			0.0f, 0.0f, 1.0f, 0.0f,  // Rotate draw properties.
			0.0f, 0.0f, 0.0f, 1.0f};

	/**
	 * Replaced, not summed, by rotate(); updateRotationMatrix() folds them into rotateMatrix and
	 * then resets them to zero.
	 */
	private double rotateX = 0.0; // pending rotation angles, applied
	private double rotateY = 0.0; // to the rotateMatrix when drawing.
	private double rotateZ = 0.0;
	private double shiftx = 0.0;  // translation of molecules
	private double shifty = 0;

	private boolean fogEnabled = false;
	private float fogstart = DEFAULT_CAMERA_Z;
	private float fogend = DEFAULT_CAMERA_Z;
	/**
	 * Forces setFog() to recompute the fog range after the Fog draw property changes fogModifier.
	 */
	private boolean fogModified = false;
	private int fogModifier = 0;

	private boolean perspectiveProjection = true;
	private boolean projectionChanged = false;
	private boolean projectionMatrixNeedsRefresh = true;

	private boolean antialias = false;

	private boolean drawSphere = false;

	private Properties cellDrawProperties = new Properties();
	/**
	 * Only locateObject() switches this to MODE_PICK, and it switches back to MODE_NORMAL before
	 * returning.
	 */
	private int mode = MODE_NORMAL;
	private int motionmode = MODE_NORMAL;

	private boolean doDumpToFile = false;

	/**
	 * The last pick position, read by setMatrices() to centre the pick matrix.
	 */
	private int mousex, mousey;

	private int verboseLevel = 0;


	/**
	* constructor without gl interface
	*/

	public GraphicCell() {
		components = new ArrayList<GraphicComponent>();
	}


	/**
	* constructor requiring gl interface
	*/

	public GraphicCell( GL gl) {
		components = new ArrayList<GraphicComponent>();
		this.gl = gl;
	}


	public boolean isVerbose() { return verboseLevel != 0;}
	public int getVerboseLevel() { return verboseLevel;}
	public void setVerbose( boolean verbose) { verboseLevel = verbose ? 1 : 0;}
	public void setVerbose( int verboseLevel) { this.verboseLevel = verboseLevel;}


	public int getIndex() { return id.getCellIndex();}
	public CellOrComponentId getId() { return id;}


	/**
	* sets index to arg int
	*/

	public void setIndex( int index) {
		id.setCellIndex( index);
		// Components carry the cell index in their own ids, so it is rewritten here;
		// removeComponent() and containsComponent() compare against it.
		for( GraphicComponent component : components) component.getId().setCellIndex( index);
	}


	/**
	* set the component to which it belongs to
	* this cell and add its index to the component
	*/

	public int addComponent( GraphicComponent component) throws Exception {
		// The returned index is the new list position, size minus one; for example, adding to a
		// cell with three components returns 3.
		components.add( component);
		component.setCell( this);
		// Gives the new component every draw property already set on the cell, so it matches
		// components added earlier.
		component.addDrawProperties( cellDrawProperties);
		component.setRotateMatrix( rotateMatrix);
		// Only components that modify the origin affect the bounding box, so only they trigger
		// recomputing the radius and camera distance; passing false keeps the current
		// transformation center.
		if ( component.modifiesOrigin) setCameraZ( false);
		return components.size() - 1;
	}

	public void removeSelectedComponents() {
		// One removal may also remove associated components and renumber the rest, so after each
		// removal the scan restarts from index 0 (i = -1 becomes 0 after i++).
		for ( int i = 0; i < components.size(); i++) {
			GraphicComponent component = components.get( i);
			if ( component.isSelected()) {
				removeComponent( component);
				i = -1;
			}
		}
	}


	public void removeUnselectedComponents() {
		for ( int i = 0; i < components.size(); i++) {
			GraphicComponent component = components.get( i);
			if ( !component.isSelected()) {
				removeComponent( component);
				i = -1;
			}
		}
	}


	/**
	* removes the component if it belongs to this cell,
	* together with its associated components
	*/

	public boolean removeComponent( GraphicComponent component) {
		// Only a component whose id carries this cell's index is removed; otherwise a message goes
		// to standard error and false is returned.
		if (component.getId().getCellIndex() == id.getCellIndex()) {
			components.remove( component);
			// Other components drop their association with the removed one before its own
			// associated components are removed recursively through this same method.
			for( GraphicComponent componentTemp : components) componentTemp.removeAssociation( component);
			removeAssociatedComponents( component);
			// Renumbering runs last, after the whole cascade of removals, so every surviving id
			// matches its list position.
			correctComponentIndices();
			return true;
		}
		else {
			System.err.println( "Cell does not contain removable component.");
			return false;
		}
	}


	public void removeComponent( int index) {
		removeComponent( getComponent( index));
	}


	public void removeAllComponents() {

		Iterator mit = components.iterator();
		while( mit.hasNext()) {
			GraphicComponent component = (GraphicComponent)mit.next();
			mit.remove();
			components.remove( component);
		}
	}


	private void correctComponentIndices() {

		for( GraphicComponent component : components) {
			// indexOf makes this scan quadratic in the number of components; it only writes ids
			// that differ from their position.
			if ( component.getId().getComponentIndex() != components.indexOf( component)) {
				component.getId().setComponentIndex( components.indexOf( component));
			}
		}
	}


	private void removeAssociatedComponents( GraphicComponent component) {

		Iterator mit = component.getAssociatedComponents();
		while( mit.hasNext()) {
			removeComponent( (GraphicComponent)mit.next());
		}
	}


	public int getComponentCount() { return components.size();}


	public boolean hasSelectedComponent() {
		for( GraphicComponent component : components) {
			if ( component.isSelected()) {
				return true;
			}
		}
		return false;
	}


	public boolean hasSelectedComponentElement() {
		for( GraphicComponent component : components) {
			if (component.hasSelectedElements()) return true;
		}
		return false;
	}


	public boolean containsComponent( GraphicComponent component) {
		// True only when the id names this cell, its index lies inside the list and the object at
		// that index is this very instance, not merely an equal one.
		if ( component.getId() == null) return false;
		return ( component.getId().getCellIndex() == id.getCellIndex()
			&&  component.getId().getComponentIndex() < components.size()
			&& getComponent( component.getId().getComponentIndex()) == component);
	}


	public GraphicComponent getComponent( int component) { return components.get( component);}


	public Iterator getComponentIterator() { return components.iterator();}


	public boolean isSelectedComponent( int component) { return getComponent( component).isSelected();}


	public boolean isActive() {return activeCell;}
	public void setActive() { activeCell = true;}
	public void setInactive() { activeCell = false;}


	public void hideSelectedComponents() {
		for( GraphicComponent component : components) {
			component.hideSelected();
		}
	}


	public void hideUnselectedComponents() {
		for( GraphicComponent component : components) {
			component.hideUnselected();
		}
	}


	public void showAllComponents() {
		for( GraphicComponent component : components) {
			component.setVisible( true);
		}
	}


	public void hideAllMonitors() {
		for( GraphicComponent component : components) {
			// Monitors are unselected as well as hidden, so a hidden monitor cannot stay in a
			// selection.
			if (component instanceof Monitor) {
				component.unSelect();
				component.setVisible( false);
			}
		}
	}


	public void showAllMonitors() {
		for( GraphicComponent component : components) {
			if (component instanceof Monitor) {
				component.setVisible( true);
			}
		}
	}


	/**
	* sets the x and y coordinates of the cell origin to argument ints
	*/

	public void setOrigin( int left, int buttom) {
		this.left = left;
		this.buttom = buttom;
	}


	/**
	* sets the x and y size of the cell to argument ints
	*/

	public void setSize( int width, int height) {
		this.width = width;
		this.height = height;
		// The field of view depends only on the height, so every resize overwrites any value set
		// through setFovY().
		computeFovY();
	}


	/**
	* sets the row and colum indexes of the cell to argument ints
	*/

	public void setIndices( int row, int column) {
		inRow = row;
		inColumn = column;
	}


	public void setNearEdgeTolerance( int tolerance) { nearEdgeTolerance = tolerance;}


	/**
	 * Rebinds the cell to a new place and GL context in one call; the new context is passed on to
	 * every component, and setIndex() also renumbers the components' cell indices.
	 */
	public void setContexts( int row, int column, int index, int left, int buttom, GL gl) {
		inRow = row;
		inColumn = column;
		this.left = left;
		this.buttom = buttom;
		setIndex( index);
		this.gl = gl;
		for( GraphicComponent component : components) {
			component.setGL( gl);
		}
	}

	public String getCellDrawProperty( String property) {
		// Returns null when the property has never been set.
		return (String)cellDrawProperties.get( property);
	}

	public void setCellDrawProperties( Properties props) throws Exception {

		String key;
		// propertyNames() also yields keys found only in the defaults of props, so those are
		// applied too.
		Enumeration propNames = props.propertyNames();
		while( propNames.hasMoreElements()) {
			key = (String)propNames.nextElement();
			setDrawProperty( key, props.getProperty( key));
		}
	}


	public void setDrawProperty( String drawProperty, String value) throws Exception {

		// The raw string is stored first, so a value that then fails to parse is still recorded
		// before the NumberFormatException is thrown.
		cellDrawProperties.setProperty( drawProperty, value);
		// A key RotateRC writes row R, column C of the upper 3x3 block at index 4*R + C; for
		// example, Rotate12 goes to index 6. Because components share the array, they see the
		// change.
		if ( drawProperty.equals( "Rotate00")) rotateMatrix[0] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate01")) rotateMatrix[1] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate02")) rotateMatrix[2] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate10")) rotateMatrix[4] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate11")) rotateMatrix[5] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate12")) rotateMatrix[6] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate20")) rotateMatrix[8] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate21")) rotateMatrix[9] = Float.parseFloat( value);
		else if ( drawProperty.equals( "Rotate22")) rotateMatrix[10] = Float.parseFloat( value);
		else if ( drawProperty.equals( "CenterX")) setTransformationCenterX( Float.parseFloat( value));
		else if ( drawProperty.equals( "CenterY")) setTransformationCenterY( Float.parseFloat( value));
		else if ( drawProperty.equals( "CenterZ")) setTransformationCenterZ( Float.parseFloat( value));
		else if ( drawProperty.equals( "Zoom")) cameraZ = Double.parseDouble( value);
		else if ( drawProperty.equals( "Depthcue")) {
			// Depthcue, Fog and Clipping return early and are not forwarded to the components;
			// every other key, including the rotation and center keys, is passed on below.
			enableFog( Boolean.valueOf( value).booleanValue());
			return;
		}
		else if ( drawProperty.equals( "DrawSphere")) setDrawSphere( Boolean.valueOf( value).booleanValue());
		else if ( drawProperty.equals( "Fog")) {
			setFogModifier( Integer.parseInt( value));
			return;
		}
		else if ( drawProperty.equals( "Clipping")) {
			setClippingPlane( Float.parseFloat( value));
			return;
		}
		for( GraphicComponent component : components) {
			component.setDrawProperty( drawProperty, value);
		}
	}


	public void setAntialias( boolean antialias) { this.antialias = antialias;}


	public void setMotionMode( int motionMode) {

		this.motionmode = motionMode;
		for( GraphicComponent component : components) {
			component.setMotionMode( motionmode);
		}
	}


	/**
	* gets the id of a component that is located at
	* coordinates mousex and mousey
	*/

	public CellOrComponentId locateObject( int mousex, int mousey) {

		// Pick mode makes setMatrices() put a 5x5-pixel pick matrix around the mouse in front of
		// the projection.
		mode = MODE_PICK;
		this.mousex = mousex;
		this.mousey = mousey;

		// The scissor keeps the clear inside this cell's rectangle, leaving neighbouring cells
		// untouched.
		gl.glScissor( left, buttom, width, height);
		gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		setMatrices();   // this handles mode correctly

		double farthest = -1.0;
		CellOrComponentId component = new CellOrComponentId( id.getCellIndex(), -1);
		int objectid = 0;
		for( GraphicComponent componentTemp : components) {
			if ( componentTemp.isVisible()) {
				gl.glPushMatrix();
				setModelviewMatrix();
				// Each visible component is tested under the same modelview matrix used for
				// drawing; only results below -1.0 count as hits.
				double z = componentTemp.locateObject( mousex, mousey);
				// Among the hits, the largest z wins; for example, hits at -5.0 and -3.0 select
				// the component that returned -3.0.
				if ( z < -1.0 && ( component.getComponentIndex() == -1 || z > farthest)) {
					farthest = z;
					component.setComponentIndex( componentTemp.getId().getComponentIndex());
				}
				gl.glPopMatrix();
			}
			objectid++;
		}

		// Restored so the next draw() renders normally; setMatrices() has already marked the
		// projection for refresh.
		mode = MODE_NORMAL;
		return component;
	}


	// this is identical with the previous one, except that it checks the class of the
	// object before the distance of bounding boxes is measured.  This makes possible, that
	// it does not matter if a monitor is inside an atom

	public CellOrComponentId locateObject( int mousex, int mousey, Class className) {

		mode = MODE_PICK;
		this.mousex = mousex;
		this.mousey = mousey;

		gl.glScissor( left, buttom, width, height);
		gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		setMatrices();   // this handles mode correctly

		double furthest = -1.0;
		CellOrComponentId component = new CellOrComponentId( id.getCellIndex(), -1);
		int objectid = 0;
		for( GraphicComponent componentTemp : components) {
			// The class must match exactly, so instances of subclasses of className are skipped.
			if ( componentTemp.isVisible() && componentTemp.getClass() == className) {
				gl.glPushMatrix();
				setModelviewMatrix();
				double z = componentTemp.locateObject( mousex, mousey);
				if ( z < -1.0 && ( component.getComponentIndex() == -1 || z > furthest)) {
					furthest = z;
					component.setComponentIndex( componentTemp.getId().getComponentIndex());
				}
				gl.glPopMatrix();
			}
			objectid++;
		}

		mode = MODE_NORMAL;
		return component;
	}


	/**
	* checks if the mouse coordinates are within the cell frame
	* and  within a corridor of nearEdgeTolerance from its
	* buttom or top edge
	*/

	public boolean locationNearEdgeX( int x, int y) {

		// The band is computed from the grid row times the cell height, not from buttom; for
		// example, with height 200, row 1 and tolerance 30, y from 370 to 400 or from 200 to 230
		// is near an edge. x is not used.
		int myTop = inRow * height;
		int myButtom = ( inRow + 1) * height;
		return ( ( myButtom - y <= nearEdgeTolerance) && ( y <= myButtom)) ||
			( ( y <= myTop + nearEdgeTolerance) && ( y >= myTop));
	}


	/**
	* checks if the mouse coordinates are within the cell frame
	* and  within a corridor of nearEdgeTolerance from its
	* left or right edge
	*/

	public boolean locationNearEdgeY( int x, int y) {
		// For example, with width 300, column 0 and tolerance 30, x from 0 up to 29 or from 271 up
		// to 299 is near the left or right edge.
		int myLeft = inColumn * width;
		int myRight = ( inColumn + 1) * width;
		return ( ( x - myLeft < nearEdgeTolerance) && ( x - myLeft >= 0)) ||
			( ( myRight - x < nearEdgeTolerance) && ( myRight - x > 0));
	}


	public int  getWidth() {return width;}
	public int  getHeight() {return height;}
	public int  getTop() {return buttom + height;}
	public int  getButtom() {return buttom;}
	public int  getLeft() {return left;}
	public int  getRight() {return left + width;}


	public void clearSelections() {

		for( GraphicComponent component : components) {
			// The flag is raised when any component was selected before the clear, whether or not
			// its selection really changed.
			if ( component.isSelected()) componentBecameUnselected = true;
			component.unSelect();
		}
	}


	public void selectComponentElementsInside( BoundingBox box) {

		for( GraphicComponent component : components) {
			boolean componentWasSelected = component.isSelected();
			component.selectComponentElementsInside( box);
			// Only a change from unselected to selected is recorded here; selecting more elements
			// of an already selected component leaves the flag alone.
			if ( !componentWasSelected && component.isSelected()) componentBecameSelected = true;
		}
	}


	public void exclusiveSelection( int index) {

		// The chosen component gets an exclusive selection and every other component is
		// unselected; both flags are raised whenever any selected state flips.
		for ( int i = 0; i < components.size(); i++) {
			if ( i == index) {
				boolean componentWasSelected = getComponent( index).isSelected();
				getComponent( index).exclusiveSelection();
				if ( componentWasSelected && !getComponent( index).isSelected()) componentBecameUnselected = true;
				if ( !componentWasSelected && getComponent( index).isSelected()) componentBecameSelected = true;
			}
			else {
				boolean componentWasSelected = getComponent( i).isSelected();
				getComponent( i).unSelect();
				if ( componentWasSelected && !getComponent( i).isSelected()) componentBecameUnselected = true;
			}
		}
	}


	public void extendSelection( int index) {

		boolean componentWasSelected = getComponent( index).isSelected();
		getComponent( index).extendSelection();
		if ( !componentWasSelected && getComponent( index).isSelected()) componentBecameSelected = true;
	}


	public void invertSelection( int index) {

		boolean componentWasSelected = getComponent( index).isSelected();
		getComponent( index).invertSelection();
		if ( !componentWasSelected && getComponent( index).isSelected()) componentBecameSelected = true;
		if ( componentWasSelected && !getComponent( index).isSelected()) componentBecameUnselected = true;
	}


	public boolean componentBecameSelected() {
		boolean componentBecameSelected = this.componentBecameSelected;
		this.componentBecameSelected = false;
		return componentBecameSelected;
	}


	public boolean componentBecameUnselected() {
		boolean componentBecameUnselected = this.componentBecameUnselected;
		this.componentBecameUnselected = false;
		return componentBecameUnselected;
	}


	public void setTransformationCenterX( float x) { origin[0] = x;}
	public void setTransformationCenterY( float y) { origin[1] = y;}
	public void setTransformationCenterZ( float z) { origin[2] = z;}
	public float[] getTransformationCenter() { return origin;}


	public void setTransformationCenter( CellOrComponentId componentId) {
		// The component writes its coordinates straight into the shared origin array, and the
		// accumulated shift is reset so the new center is not offset.
		getComponent( componentId.getComponentIndex()).getCoordinates( origin);
		shiftx = 0.0;
		shifty = 0.0;
		projectionMatrixNeedsRefresh = true;
	}


	public void setTransformationCenter( float x, float y, float z) {

		shiftx = 0.0;
		shifty = 0.0;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		projectionMatrixNeedsRefresh = true;
	}


	public GraphicComponent getControllableObject( String controlObject) {

		for( GraphicComponent component : components) {
			if (component.isControllable( controlObject)) return component;
		}
		return null;
	}


	public void setMatrices() {

		// The clipping distances depend on cameraZ and the bounding radius, so they are recomputed
		// before every projection is built.
		computeClippingPlanes();
		gl.glViewport( left, buttom, width, height);
		gl.glMatrixMode( GL.GL_PROJECTION);
		gl.glLoadIdentity();
		if ( mode == MODE_PICK) {
			int vptmp[] = new int[4];
			gl.glGetIntegerv( GL.GL_VIEWPORT, vptmp);
			// The pick matrix must be loaded before the perspective so that it narrows the view
			// volume to the pixels around the mouse.
			MSpaceGLU.gluPickMatrix( mousex, mousey, 5, 5, vptmp, gl);
		}
		if ( perspectiveProjection) MSpaceGLU.gluPerspective( fovY, (float)width / (float)height, nearClip, farClip, gl);
		else {
			// The orthographic branch passes the midpoint of the near and far distances as both
			// bounds with opposite signs; for example, near 0.1 and far 300 give ±150.05.
			double clipDistance = (nearClip + farClip) / 2.0d;
			glOrtho(fovY, (float)width / (float)height, clipDistance, -clipDistance);
		}
		gl.glMatrixMode( GL.GL_MODELVIEW);
		gl.glLoadIdentity();

		// After a pick, the projection still holds the pick matrix, so it is marked for
		// rebuilding.
		if ( mode == MODE_PICK) projectionMatrixNeedsRefresh = true;
		else projectionMatrixNeedsRefresh = false;
	}


	/**
	* A method to provide special action in setting matrices
	* to preserve scene for antialias accum.
	*/

	private void setAccMatrices( int drawIter) {

		computeClippingPlanes();
		gl.glViewport( left, buttom, width, height);
		gl.glMatrixMode( GL.GL_PROJECTION);
		gl.glLoadIdentity();
		// drawIter picks the jitter pair, so it must lie in 0 to ACCUM_NUMBER - 1; accPerspective
		// reads the viewport set just above.
		accPerspective( fovY, (float)width / (float)height, nearClip, farClip,
			JITTER_OFFSETS[drawIter * 2], JITTER_OFFSETS[drawIter * 2 + 1], 0.0d, 0.0d, 1.0d);

		gl.glMatrixMode( GL.GL_MODELVIEW);
		gl.glLoadIdentity();
	}


	/**
	* sets the camera position, shift, scaling and rotation
	* on the modelview matrix
	*/

	private void setModelviewMatrix() {

		// Clamping to [1, 800] and rebuilding lookAt happen only when cameraZ has changed since
		// the last call; for example, a Zoom property of 1000 becomes 800 here.
		if ( cameraZ != prevCameraZ ) {
			int minCameraZ = getMinCameraZ();
			int maxCameraZ = getMaxCameraZ();
			if ( cameraZ <= minCameraZ) {
				cameraZ = minCameraZ;
			} else if ( cameraZ >= maxCameraZ) {
				cameraZ = maxCameraZ;
			}

			MSpaceGLU.gluLookAt( 0.0d, 0.0d, cameraZ,
				0.0d, 0.0d, 0.0d, 0.0d, 1.0d, 0.0d, gl, lookAt);
			prevCameraZ = cameraZ;
		}
		else {
			gl.glMultMatrixd( lookAt);
			gl.glTranslated( 0.0d, 0.0d, -cameraZ);
		}

		// OpenGL applies these in reverse order to vertices: they are first moved so the origin
		// sits at zero, then rotated, then scaled in zoom mode, then shifted on screen.
		if ( shiftx != 0.0 || shifty != 0) gl.glTranslated( shiftx, shifty, 0.0d);
		if ( !movingCamera) gl.glScaled( scalingFactor, scalingFactor, scalingFactor);
		// Pending rotations are folded in before the matrix is applied, so the current frame
		// already shows them.
		if ( rotateX != 0.0 || rotateY != 0.0 || rotateZ != 0.0) updateRotationMatrix();
		gl.glMultMatrixf( rotateMatrix);
		gl.glTranslated( -origin[0], -origin[1], -origin[2]);
	}


	private void glOrtho( double fovy, double aspect, double zNear, double zFar) {

		double fw,fh;
		// fh is zNear times the tangent of half the vertical field of view; with fovy 15 it is
		// about zNear * 0.1317.
		fh = zNear * Math.tan(fovy * Math.PI / 360.0d);
		fw = fh * aspect;
		gl.glOrtho( -fw, fw, -fh, fh, zNear, zFar);
	}


	/**
	* sets a projection frustum shifted by a subpixel jitter
	* and an eye offset, for accumulation buffer antialiasing
	*/

	private void accFrustum( double xMin, double xMax, double yMin, double yMax, double zNear, double zFar,
			double pixdx, double pixdy, double eyedx, double eyedy, double focus) {

		int viewport[] = new int[4];
		// Reads the current viewport, so glViewport must be set before this call.
		gl.glGetIntegerv( GL.GL_VIEWPORT, viewport);
		double xwsize = xMax - xMin;
		double ywsize = yMax - yMin;
		// The jitter in pixels is scaled to frustum units by the frustum width over the viewport
		// width; for example, pixdx 0.5, a width of 0.02 and 500 pixels give a shift of -0.00002.
		double dx = -( pixdx * xwsize / viewport[2] + eyedx * zNear / focus);
		double dy = -( pixdy * ywsize / viewport[3] + eyedy * zNear / focus);
		gl.glMatrixMode( GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum( xMin + dx, xMax + dx, yMin + dy, yMax + dy, zNear, zFar);
		gl.glMatrixMode( GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The modelview is reset here, and the eye offset shifts the scene the other way; with
		// zero eye offsets this leaves identity.
		gl.glTranslated( -eyedx, -eyedy, 0.0d);
	}


	private void accPerspective( double fovy, double aspect, double zNear, double zFar,
			double pixdx, double pixdy, double eyedx, double eyedy, double focus) {

		double fov2 = fovy * Math.PI / 180.0d / 2.0d;
		// Dividing by cos/sin is multiplying by the tangent, so top is zNear * tan(fovy / 2); fovy
		// 15 and zNear 0.1 give about 0.01317.
		double top = zNear / ( Math.cos( fov2) / Math.sin( fov2));
		double bottom = -top;
		double right = top * aspect;
		accFrustum( -right, right, bottom, top, zNear, zFar, pixdx, pixdy, eyedx, eyedy, focus);
	}


	public void setDoDump() {
		doDumpToFile = true;
	}


	private void windowDump( int time, int now) {

		String name = "/home/example/Temp/test" + time + now + ".tga";
		screenshot( new File( name));
	}


	private static final int TARGA_HEADER_SIZE = 18;

	/**
	* dumps the image to a tga format picture.
	*/

	private void screenshot( File file) {

		try {
			RandomAccessFile f = new RandomAccessFile( file, "rw");
			FileChannel channel = f.getChannel();
			// 18 header bytes plus 3 bytes per pixel; for example, a 200x100 cell gives 60018
			// bytes.
			int size = 18 + width * height * 3;
			f.setLength( size);

			MappedByteBuffer buf =
				channel.map( FileChannel.MapMode.READ_WRITE,
				0, size);

			// Image type 2 is uncompressed true-color; width and height are stored little-endian
			// in bytes 12 to 15.
			buf.put( 0, (byte)0).put( 1, (byte)0); // id len, cmap type
			buf.put( 2, (byte)2);// pixel type
			buf.put( 12, (byte)( width & 0xff));
			buf.put( 13, (byte)( width >> 8));
			buf.put( 14, (byte)( height & 0xff));
			buf.put( 15, (byte)( height >> 8));

			buf.put( 16, (byte)24); // bpp
			buf.position( 18);
			ByteBuffer imageData = buf.slice();

			// Alignment 1 packs rows without padding, so the pixel data fills exactly width *
			// height * 3 bytes; BGR matches the byte order TGA expects.
			gl.glPixelStorei( GL.GL_PACK_ALIGNMENT, 1);

			// Reads from the window's lower-left corner, not from this cell's left and buttom,
			// which is why the tiled dumps offset the viewport.
			gl.glReadPixels( 0, 0, width, height, GL.GL_BGR, GL.GL_UNSIGNED_BYTE, imageData);

			channel.close();
		} catch( Exception e)
		{
			// Any failure is printed and swallowed; drawing continues.
			e.printStackTrace();
		}
	}


	private void drawComponents() {

		int i;
		// Three passes over all components: opaque geometry first, then transparent parts over all
		// of it, then 2D parts last on top.
		for( i = 0 ; i < components.size(); i++) {
			gl.glPushMatrix();
			// Fog runs before setModelviewMatrix(), while prevCameraZ still differs from a changed
			// cameraZ, which lets setFog() detect the change.
			setFog();
			setModelviewMatrix();
			components.get( i).draw();
			gl.glPopMatrix();
		}
		for( i = 0 ; i < components.size(); i++) {
			gl.glPushMatrix();
			setFog();
			setModelviewMatrix();
			GraphicComponent componentTemp = components.get( i);
			if ( componentTemp.hasTransparentPart()) {
				componentTemp.drawTransparentPart();
			}
			gl.glPopMatrix();
		}
		for( i = 0 ; i < components.size(); i++) {
			gl.glPushMatrix();
			setFog();
			setModelviewMatrix();
			GraphicComponent componentTemp = components.get( i);
			if ( componentTemp.has2DPart()) {
				componentTemp.draw2DPart();
			}
			gl.glPopMatrix();
		}
	}


	public void draw() {

		// The scissor confines every clear in this draw to the cell's rectangle.
		gl.glScissor( left, buttom, width, height);
		if ( antialias) {
			if ( doDumpToFile) {
				drawAntialisedDump();
			}
			else {
				drawAntiAliased();
			}
			return;
		}

		// In the tiled dump the projection is built without a pick matrix and with a viewport four
		// times the cell size; each tile's modelview is rebuilt in drawComponents().
		if ( doDumpToFile) {// dump the scene as 4x4 tiles into TGA files
			computeClippingPlanes();
			gl.glMatrixMode( GL.GL_PROJECTION);
			gl.glLoadIdentity();
			MSpaceGLU.gluPerspective( fovY, (float)width / (float)height, nearClip, farClip, gl);

			// The scene is rendered into 4x4 tiles by offsetting a viewport four times the cell
			// size. Note that width / height here is floating point division.
			for ( int i = 0; i < 4; i += 1) {
				for ( int j = 0; j < 4; j += 1) {
					System.out.println( "Frame " + i + ", " + j);
					gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
					// Shifting the enlarged viewport by whole cell sizes puts one tile at the
					// window origin; for example, i = 1 and j = 2 place column 1, row 2 of the 4x4
					// image there for screenshot() to read.
					gl.glViewport( -i * width, -j * height, 4 * width, 4 * height);

					gl.glMatrixMode( GL.GL_MODELVIEW);
					gl.glDrawBuffer( GL.GL_BACK);
					gl.glLoadIdentity();
					drawComponents();
					windowDump( i, j);
				}
			}
			// The dump runs once per setDoDump() request.
			doDumpToFile = false;
			return;
		}

		gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		if ( projectionChanged ) {
			projectionChanged = false;
		}
		// Both leave the projection in the state setMatrices() builds, so the error check after it
		// reports problems from building that state.
		setMatrices();

		String err = MSpaceGLU.gluErrorString( gl.glGetError());
		if ( err != null && !err.equals( "no error") ) {
			System.out.println( "Initialize draw, setting projection matrices:  >>>  " + err + "  <<<  ");
		}

		// In pick mode this call only sets up the matrices and draws nothing.
		if ( mode == MODE_NORMAL ) {
			drawComponents();


			if ( drawSphere ) drawSphere();
		}
	}


	public void setDrawSphere( boolean value) { drawSphere = value;}


	private void drawAntialisedDump() {

		for ( int i = 0; i < 4; i += 1) {
			for ( int j = 0; j < 4; j += 1) {
				System.out.println( "Frame " + i + ", " + j);
				gl.glClear( GL.GL_ACCUM_BUFFER_BIT);                    // this is out of the accumulation loop, preparing for accumulation
				// Each tile accumulates ACCUM_NUMBER jittered renderings, each weighted
				// 1/ACCUM_NUMBER, and GL_RETURN writes the average back before the tile is dumped.
				for( int ac = 0; ac < ACCUM_NUMBER; ac++) {
					gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

					computeClippingPlanes();
					gl.glViewport( -i * width, -j * height, 4 * width, 4 * height);
					gl.glMatrixMode( GL.GL_PROJECTION);
					gl.glLoadIdentity();
					accPerspective( fovY, (float)width / (float)height, nearClip, farClip,
						JITTER_OFFSETS[ac * 2], JITTER_OFFSETS[ac * 2 + 1], 0d, 0d, 1d);
					gl.glMatrixMode( GL.GL_MODELVIEW);
					gl.glLoadIdentity();
					drawComponents();
					gl.glAccum( GL.GL_ACCUM, 1.0f / ACCUM_NUMBER);
				}
				gl.glAccum( GL.GL_RETURN, 1.0f);
				windowDump( i, j);
			}
		}
		doDumpToFile = false;
	}


	private void drawAntiAliased() {

		// The accumulation buffer is cleared once, outside the loop, so all ACCUM_NUMBER passes
		// add into the same average.
		gl.glClear( GL.GL_ACCUM_BUFFER_BIT);
		for( int ac = 0; ac < ACCUM_NUMBER; ac++) {
			gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			setAccMatrices( ac);
			drawComponents();
			gl.glAccum( GL.GL_ACCUM, 1.0f / ACCUM_NUMBER);
		}
		gl.glAccum( GL.GL_RETURN, 1.0f);
	}


	private void drawBoundingSphere() {

		Sphere sphere = new Sphere( 30);
		sphere.setRadius( boundingSphereRadius);
		sphere.setCenter( origin);
		sphere.create();
		gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_LINE);
		gl.glDisable( GL.GL_CULL_FACE);
		gl.glDisable( GL.GL_LIGHTING);
		gl.glEnable( GL.GL_BLEND);

		sphere.getNormals().rewind();
		sphere.getVertices().rewind();

		gl.glColor3bv( Colors.gray);
		gl.glBegin( GL.GL_TRIANGLE_STRIP);
		for( int i = 0; i < sphere.getVertexCount(); i++) {
			gl.glNormal3d( sphere.getNormals().get(),
				sphere.getNormals().get(), sphere.getNormals().get());
			gl.glVertex3d( sphere.getVertices().get(),
				sphere.getVertices().get(), sphere.getVertices().get());
		}
		gl.glEnd();

		gl.glEnable( GL.GL_LIGHTING);
		gl.glEnable( GL.GL_CULL_FACE);
		gl.glDisable( GL.GL_BLEND);
		gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL);
	}


	public void drawBorders() {

		gl.glScissor( left, buttom, width, height);
		gl.glViewport( left, buttom, width, height);
		gl.glDisable( GL.GL_LIGHTING);
		// The current matrix is saved and reset before switching to the projection, which then
		// maps one unit to one pixel of the cell.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode( GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho( 0.0d, width, 0.0d, height, -1.0d, 1.0d);
		gl.glPolygonMode( GL.GL_FRONT, GL.GL_LINE);
		// The active cell gets a red frame, the others light gray; the rectangle is inset one
		// pixel so all four sides stay inside the scissor.
		if ( activeCell) gl.glColor3bv( Colors.red);
		else gl.glColor3bv( Colors.lightgray);
		gl.glBegin( GL.GL_LINE_STRIP);
		gl.glVertex3d( 1.0d, 1.0d, 1.0d);
		gl.glVertex3d( width-1.0d, 1.0d, 1.0d);
		gl.glVertex3d( width-1.0d, height-1.0d, 1.0d);
		gl.glVertex3d( 1.0d, height-1.0d, 1.0d);
		gl.glVertex3d( 1.0d, 1.0d, 1.0d);
		gl.glEnd();
		gl.glPopMatrix();
		gl.glMatrixMode( GL.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		gl.glEnable( GL.GL_LIGHTING);
	}


	public void drawSphere() {

		// The circle's radius is 40 percent of the cell height; for example, a height of 500 gives
		// a radius of 200, centered at (width / 2, height / 2) with integer halves.
		double radius = height * 0.8 / 2.0;
		gl.glScissor( left, buttom, width, height);
		gl.glViewport( left, buttom, width, height);
		gl.glDisable( GL.GL_LIGHTING);
		gl.glEnable( GL.GL_BLEND);
		gl.glMatrixMode( GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrtho( 0.0d, width, 0.0d, height, -1.0d, 1.0d);
		gl.glPolygonMode( GL.GL_FRONT, GL.GL_LINE);
		gl.glColor3bv( Colors.lightgray);
		double degree = 0.0f;
		gl.glBegin( GL.GL_LINE_LOOP);
		for( int i = 0; i < 100; i++) {
			degree = 2 * Math.PI * ( (double)i) / 100.0d;

			gl.glVertex2d( width / 2 + radius * Math.cos( degree),
				height / 2 + radius * Math.sin( degree));
		}
		gl.glEnd();
		gl.glPopMatrix();
		gl.glMatrixMode( GL.GL_MODELVIEW);
		gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		gl.glDisable( GL.GL_BLEND);
		gl.glEnable( GL.GL_LIGHTING);
	}


	public void zoom( double dlx) {

		// In camera mode the distance changes freely here and is clamped later in
		// setModelviewMatrix(); in scale mode the factor is clamped at once to [0.5, 10], so dlx
		// 20 takes 1.0 to 0.8.
		if ( movingCamera ) {
			cameraZ += dlx;
		}
		else {
			scalingFactor -= 0.01 * dlx;
			if ( scalingFactor < 0.5 ) scalingFactor = 0.5;
			if ( scalingFactor > 10.0 ) scalingFactor = 10.0;
		}
		projectionMatrixNeedsRefresh = true;
	}


	public void rotate( double dlx, double dly, double dlz) {
		// The angles replace any pending ones rather than adding to them, and they take effect on
		// the next setModelviewMatrix().
		rotateX = dlx;
		rotateY = dly;
		rotateZ = dlz;
	}


	public void shift( double dx, double dy) {
		// Shifts add up until resetView() or setTransformationCenter() sets them back to zero.
		shiftx += dx;
		shifty += dy;
	}


	public void resetView() {

		if ( gl == null) {
			System.out.println( "gl is null in "+ inRow + ", " + inColumn + ", GraphicCell.resetView, will not be executed.");
			return;
		}

		GeomCalc.setIdentity( rotateMatrix);
		// Reloads the identity rotation into the components; any angles still pending are applied
		// to the identity and cleared.
		updateRotationMatrix();
		// Passing true also moves the transformation center to the middle of the bounding box of
		// the visible origin-modifying components.
		setCameraZ( true);
		shiftx = 0.0d;
		shifty = 0.0d;
		setAntialias( false);
		setMatrices();
		projectionMatrixNeedsRefresh = true;
	}


	private void updateRotationMatrix() {

		// The modelview stack serves as a matrix calculator: the result is Rx * Ry * Rz * old
		// matrix, read back into rotateMatrix, and the pop leaves the stack as it was. The matrix
		// mode must be MODELVIEW at this point.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glRotated( rotateX, 1.0, 0.0, 0.0);
		gl.glRotated( rotateY, 0.0, 1.0, 0.0);
		gl.glRotated( rotateZ, 0.0, 0.0, 1.0);
		gl.glMultMatrixf( rotateMatrix);

		gl.glGetFloatv( GL.GL_MODELVIEW_MATRIX, rotateMatrix);

		for( GraphicComponent component : components) {
			component.setRotateMatrix( rotateMatrix);
		}
		gl.glPopMatrix();
		rotateX = 0.0d;
		rotateY = 0.0d;
		rotateZ = 0.0d;
	}


	private void mapGlobalVector( int vector4) {

		int globalMatrix = GeomCalc.newMatrix( rotateMatrix);
		int cellMatrix = GeomCalc.invertMatrix( globalMatrix);
		GeomCalc.multVectorWithMatrix( vector4, cellMatrix);

		GeomCalc.deleteMatrix( cellMatrix);
		GeomCalc.deleteMatrix( globalMatrix);
	}


	public float getNearClip() { return nearClip;}


	public float getFarClip() { return farClip;}


	public float getFovY() { return fovY;}


	public void setFovY( float y) { fovY = y;}


	/**
	 * The angle is in degrees and depends only on the height; width does not enter.
	 */
	private void computeFovY() { fovY = (float)(180.0F * Math.atan2( 25.0d * ((double)height) / 1537.6d, 40.0d) / Math.PI);}


	public float[] getRotateMatrix() { return rotateMatrix;}


	public double getCameraZ() { return cameraZ;}


	/**
	* computes the camera distance from the bounding sphere
	* radius and the size of the cell
	*/

	private void setCameraZ( boolean doTransformationCenter) {

		setBoundingSphereRadius( doTransformationCenter);

		// An empty cell uses the default distance of 30, and the bounding radius keeps its
		// previous value.
		if ( components.isEmpty() ) {
			cameraZ = DEFAULT_CAMERA_Z;
			return;
		}

		float minSpan = width < height ? width : height;
		float factor;
		// The factor depends on the smaller side of the cell; for example, a 400x600 cell gives
		// factor 8 and a cameraZ of 8 times the radius, while a 50-pixel side gives factor 17.
		if ( minSpan >= 100.0f ) factor = 12.0f - minSpan / 100.0f;
		else factor = 12.0f + minSpan / 10.0f;
		cameraZ = factor * boundingSphereRadius;
	}


	public int getMinCameraZ() { return 1;}


	public int getMaxCameraZ() { return 800;}


	public void setClippingPlane( float pos) {

		// For example, pos 0 with cameraZ 80 puts the near plane at 80 - 59.9 = 20.1.
		this.clippingPlanePosition = 59.9f - pos;
		projectionMatrixNeedsRefresh = true;
	}


	public void enableFog( boolean fogEnabled) {
		this.fogEnabled = fogEnabled;
	}


	private void setFogModifier( int value) {
		fogModifier = value;
		fogModified = true;
	}


	void setFog() {

		if ( fogEnabled ) {
			gl.glEnable( GL.GL_FOG);
			// The range is recomputed when the Fog property changed, when the camera has moved
			// since the last modelview build, or while start equals end, which is true at first
			// since both begin at 30.
			if ( fogModified || cameraZ != prevCameraZ || fogstart == fogend) {
				// For example, cameraZ 40, radius 4 and modifier 0 give a fog start of 38 and an
				// end of 44; the start is kept between 1 and 800 minus half the radius before the
				// modifier is added.
				fogstart = (float)( cameraZ - 0.5 * boundingSphereRadius);
				float max = (float)( getMaxCameraZ() - 0.5 * boundingSphereRadius);
				float min = (float)( getMinCameraZ() - 0.5 * boundingSphereRadius);
				if ( fogstart > max ) fogstart = max;
				if ( fogstart < min ) fogstart = min;
				fogstart += fogModifier;
				fogend = fogstart + 1.5f * (float)boundingSphereRadius;
					fogend += fogModifier;
				fogModified = false;
			}
			gl.glFogf( GL.GL_FOG_START, fogstart);
			gl.glFogf( GL.GL_FOG_END, fogend);
		}
		else {
			gl.glDisable( GL.GL_FOG);
		}
	}


	private void setBoundingSphereRadius( boolean doTransformationCenter) {

		BoundingBox boundingBox = new BoundingBox();
		if ( components.isEmpty() ) {
			return;
		}

		for( int i = 0; i < components.size(); i++) {
			GraphicComponent component = components.get( i);
			// Only visible components that modify the origin enlarge the box, so hidden or
			// non-modifying components do not affect centering, camera distance or fog.
			if ( component.modifiesOrigin && component.isVisible() ) boundingBox.setWithCondition( component.boundingBox);
		}
		boundingBox.ready();
		if ( doTransformationCenter) {
			setTransformationCenterX( boundingBox.centerx());
			setTransformationCenterY( boundingBox.centery());
			setTransformationCenterZ( boundingBox.centerz());
		}

       boundingSphereRadius = boundingBox.getBoundingRadius();
	}


	private void computeClippingPlanes() {

		// The near plane is kept at least DEFAULT_NEAR_CLIP and never beyond the far plane; for
		// example, cameraZ 80, origin z 0 and radius 5 give a near plane of 20.1 and a far plane
		// of 855.
		nearClip = (float)cameraZ - clippingPlanePosition;
		nearClip = nearClip < DEFAULT_NEAR_CLIP ? DEFAULT_NEAR_CLIP : nearClip;

		farClip = (float)( getMaxCameraZ() - origin[2] + boundingSphereRadius + 50.0);
		nearClip = nearClip > farClip ? farClip : nearClip;
	}
}
