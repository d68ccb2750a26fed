/*
 * Base class for components drawn with JOGL. Each component holds a selection flag, a visibility
 * flag, draw properties, a rotation matrix and its inverse, and a bounding box, and forwards
 * selection, visibility and coordinate changes to the components associated with it. Picking runs
 * through several methods in turn: locateObject redraws through drawSelection in GL_SELECT mode,
 * touchObject walks the hit count, and pickObject stores pickedItem. getCoordinates and
 * getDescription read pickedItem and then clear it; the selection-extending methods read it and
 * leave it in place. setGL must be called before any drawing or picking, because gl starts out
 * null.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.util.MSpaceGLU;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import net.java.games.jogl.GL;
import net.java.games.jogl.util.BufferUtils;

/**
 * This is a base class of the graphic components. It maintains selection and visibility state.
 * It stores the parameters determining the orientation of the component relative to the screen
 * and the position of its origin relative to the origin of the world coordinate-system.
 */
public abstract class GraphicComponent {
	
	// 3D rendering quality
	public static final int RENDERING_QUALITY_LOW = 1;
	public static final int RENDERING_QUALITY_MEDIUM = 2;
	public static final int RENDERING_QUALITY_HIGH = 3;
	
	// COMPONENT_TYPE_ENTIRE indicates the entire component
	protected static final int COMPONENT_TYPE_ENTIRE = 1;                         // for legal values of 'type' parameter
	 
	/**
	 * Stays null until setCell is called from this package.
	 */
	protected GraphicCell graphicCell = null;            // to the cell of which this component belongs to
	protected CellOrComponentId id;                      // identifier						 

	/**
	 * associate keeps this list free of duplicates, and the notify methods walk it in insertion
	 * order. Association is one-way: associating B with A does not make A known to B.
	 */
	protected ArrayList associatedComponents = new ArrayList();        // objects that are associated with this object are notified 
	                                                     // on changes of this object
	
	protected GL gl = null;
	/**
	 * setVisible compares against this flag so that it only sends notifications on a real change.
	 */
	protected boolean visible = true;
	
	/**
	 * setRenderingQuality stores any int without checking it against the three constants.
	 */
	protected int renderingQuality = RENDERING_QUALITY_MEDIUM;

	protected int drawType;
	/**
	 * Filled by storeDrawProperty. The base setDrawProperty ignores its input, so
	 * setDrawProperties and addDrawProperties store nothing unless a subclass overrides it.
	 */
	protected Properties drawProperties = new Properties();
	
	protected boolean modifiesOrigin = true;
	protected BoundingBox boundingBox = new BoundingBox();

	/**
	 * Holds an int handle to a matrix from GeomCalc. setRotateMatrix overwrites its contents and
	 * rebuilds irm from it.
	 */
	int rm = GeomCalc.newMatrix();            //  rotation matrix of this object
	/**
	 * Until setRotateMatrix runs, this is just the fresh matrix from newMatrix, not an inverse of
	 * rm.
	 */
	int irm = GeomCalc.newMatrix();	        //  inverse of the rotation matrix, used for projecting vectors
	
	/**
	 * The selection flag. select and unSelect toggle it, and getComponentElement checks it.
	 */
	protected boolean active = false;
	/**
	 * Holds 4096 ints, which is the size locateObject passes to glSelectBuffer.
	 */
	IntBuffer selectBuf = BufferUtils.newIntBuffer(1024*4);
	/**
	 * Set by pickObject or getComponentElement. getCoordinates() and getDescription() reset it to
	 * null after reading it.
	 */
	protected ComponentElement pickedItem;
	/**
	 * locateObject records these, but nothing in this class reads them.
	 */
	protected int mousex, mousey;
	protected int motionMode = 1;

	/**
	 * Subclasses call this; id and cell are attached afterwards through the package-private
	 * setters.
	 */
	protected GraphicComponent() {
	}
	
	//---------------------------------------------------------------------------
	//							                                     Identity        
	//---------------------------------------------------------------------------
	
	public CellOrComponentId getId() {
		return id;
	}

	void setId(CellOrComponentId id) {
		this.id = id;
	}

	void setId(int cellId, int compId) {
		this.id = new CellOrComponentId(cellId, compId);
	}
	
	public GraphicCell getCell() {
		return graphicCell;
	}

	void setCell(GraphicCell graphicCell) {
		this.graphicCell = graphicCell;
	}	

	//---------------------------------------------------------------------------
	//							                                     Association
	//---------------------------------------------------------------------------
	
	/**
	 * Associated components are notified on changes of this component.
	 */
	public Iterator getAssociatedComponents() {
		return associatedComponents.iterator();
	}
	
	/**
	 * contains compares with equals, so adding a component that is already present does nothing.
	 */
	public void associate(GraphicComponent comp) {
		if(!associatedComponents.contains(comp)) {
			associatedComponents.add(comp);
		}
	}
	
	public void removeAssociation(GraphicComponent comp) {
		if(associatedComponents.contains(comp)) {
			associatedComponents.remove(comp);
		}
	}
	
	/**
	 * To be overridden (empty body by default)
	 */
	public void receiveNotificationOnSelection(GraphicComponent notifier) {
	}
	
	/**
	 * To be overridden (empty body by default)
	 */
	public void receiveNotificationOnUnSelection(GraphicComponent notifier) {
	}
	
	/**
	 * To be overridden (empty body by default)
	 */
	public void receiveNotificationOnVisibility(GraphicComponent notifier) {
	}
	
	/**
	 * To be overridden (empty body by default)
	 */
	public void receiveNotificationOnUnVisibility(GraphicComponent notifier) {
	}
	
	/**
	 * To be overridden (empty body by default)
	 */
	public void receiveNotificationOnCoordinateChange(GraphicComponent notifier) {
	}
	
	/**
	 * The notify methods call each associated component synchronously. A callback that calls
	 * associate or removeAssociation on this component during the loop makes the ArrayList
	 * iterator throw ConcurrentModificationException. select() and unSelect() in this class never
	 * call this, so callers have to call it themselves.
	 */
	public void notifySelection() {		
		for(Iterator en = associatedComponents.iterator(); en.hasNext(); ) {
			GraphicComponent associatedComponent = (GraphicComponent)en.next();
			associatedComponent.receiveNotificationOnSelection(this);
		}		
	}

	public void notifyUnSelection() {		
		for(Iterator en = associatedComponents.iterator(); en.hasNext(); ) {
			GraphicComponent associatedComponent = (GraphicComponent)en.next();
			associatedComponent.receiveNotificationOnUnSelection(this);
		}
	}

	public void notifyVisibility() {		
		for(Iterator en = associatedComponents.iterator(); en.hasNext(); ) {
			GraphicComponent associatedComponent = (GraphicComponent)en.next();
			associatedComponent.receiveNotificationOnVisibility(this);
		}
	}

	public void notifyUnvisibility() {		
		for(Iterator en = associatedComponents.iterator(); en.hasNext(); ) {
			GraphicComponent associatedComponent = (GraphicComponent)en.next();
			associatedComponent.receiveNotificationOnUnVisibility(this);
		}
	}

	/**
	 * Called by whoever moves the component; translate and rotate are empty here and send nothing.
	 */
	public void notifyCoordinateChange() {		
		for(Iterator en = associatedComponents.iterator(); en.hasNext(); ) {
			GraphicComponent associatedComponent = (GraphicComponent)en.next();
			associatedComponent.receiveNotificationOnCoordinateChange(this);
		}
	}

	//---------------------------------------------------------------------------
	//							                             Rendering parameters
	//---------------------------------------------------------------------------
	
	public void setMotionMode(int mode) {
		motionMode = mode;
	}
	
	/**
	 * draw, drawCoordinateAxes, drawBoundingBox and locateObject all dereference gl, so this must
	 * come first.
	 */
	public void setGL(GL gl) {
		this.gl = gl;
	}
	
	public void setRenderingQuality(int renderingQuality) {
		this.renderingQuality = renderingQuality;
	}

	/**
	 * Writes straight into the table, skipping setDrawProperty, so subclasses can record a value
	 * they have already applied.
	 */
	protected void storeDrawProperty(String key, String value) {
		drawProperties.setProperty(key, value);
	}

	/**
	 * To be overridden (empty body by default)
	 */
	public void setDrawProperty(String key, String value) throws Exception {
	}
	
	/**
	 * Returns null for a key that was never stored.
	 */
	public String getDrawProperty(String key) {
		return drawProperties.getProperty(key);
	}
	
	/**
	 * Returns the live table rather than a copy, so edits made through it bypass setDrawProperty.
	 */
	public Properties getDrawProperties() {
		return drawProperties;		
	}

	/**
	 * The clear happens first. Passing the object from getDrawProperties() therefore empties it
	 * and re-adds nothing. If setDrawProperty throws halfway, only the keys before the failing one
	 * are applied.
	 */
	public void setDrawProperties(Properties drawProperties) throws Exception {
		this.drawProperties.clear();
		addDrawProperties(drawProperties);
	}

	/**
	 * propertyNames also lists keys from the argument's defaults. Each key goes through
	 * setDrawProperty, so an override can reject a value by throwing.
	 */
	public void addDrawProperties(Properties drawProperties) throws Exception {
		for(Enumeration en = drawProperties.propertyNames(); en.hasMoreElements(); ) {
			String key = (String)en.nextElement();
			String value = drawProperties.getProperty(key);
			setDrawProperty(key, value);
		}
	}

	/**
	 * The old irm handle is deleted before invertMatrix allocates the new one, so each call leaves
	 * exactly one inverse allocated.
	 */
	public void setRotateMatrix(float[] rotateMatrix) {
		GeomCalc.setMatrix(rm, rotateMatrix);
		GeomCalc.deleteMatrix(irm);
		irm = GeomCalc.invertMatrix(rm);
	}

    /**
     * Transforms vect in place by the inverse rotation, using a temporary GeomCalc vector that is
     * freed at the end. vect needs at least three entries.
     */
    public void projectVector(float[] vect) {
		int v = GeomCalc.newVector(vect);
		GeomCalc.multVectorWithMatrix(v, irm);
		vect[0] = GeomCalc.getX(v);;
		vect[1] = GeomCalc.getY(v);;
		vect[2] = GeomCalc.getZ(v);;
		GeomCalc.deleteVector(v);
    }

    //---------------------------------------
    //							      Drawing
    //---------------------------------------

    public void draw() {
		// Draws three white 20-unit lines from the local origin along z, y and x. Unlike
		// drawCoordinateAxes, it leaves lighting as it is.
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		gl.glColor3d(1., 1., 1.);
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3d(0., 0., 0.);
		gl.glVertex3d(0., 0., 20.);
		gl.glVertex3d(0., 0., 0.);
		gl.glVertex3d(0., 20., 0.);
		gl.glVertex3d(0., 0., 0.);
		gl.glVertex3d(20., 0., 0.);
		gl.glEnd();
    }

    /**
     * Calls getCoordinates(), so a pending pickedItem is consumed here. If there is no pick and no
     * bounding box, origin stays at 0,0,0.
     */
    protected void drawCoordinateAxes() {
    	float[] origin = new float[3];    	
    	getCoordinates(origin);    	 
		// Lighting is switched off so the lines come out flat white. It is switched back on
		// afterwards whatever its earlier state was.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor3d(1., 1., 1.);
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3f(origin[0], origin[1], origin[2]);
		gl.glVertex3f(origin[0], origin[1], origin[2] + 20);
		gl.glVertex3f(origin[0], origin[1], origin[2]);
		gl.glVertex3f(origin[0], origin[1] + 20, origin[2]);
		gl.glVertex3f(origin[0], origin[1], origin[2]);
		gl.glVertex3f(origin[0] + 20, origin[1], origin[2]);
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * For display the bounding-box of this component.
     */
    protected void drawBoundingBox() {
    	boundingBox.draw(gl);
    }
    
    /**
     * A name is pushed only in select mode, so every hit record carries one name. The opaque,
     * transparent and 2D parts all report under that same name.
     */
    protected void drawSelection(int renderMode) {
		if(renderMode == GL.GL_SELECT) {
			gl.glPushName(1);
		}
		draw();
		drawTransparentPart();
		draw2DPart();		
		if(renderMode == GL.GL_SELECT) {
			gl.glPopName();
		}
    }
    
    public boolean isVisible() {
    	return visible;
    }
    
    /**
     * The base class has no per-element visibility and answers for the whole component.
     */
    public boolean isVisible(ComponentElement componentElement) {
    	return isVisible();
    }
    
    /**
     * Returning early here keeps repeated calls with the same value from sending duplicate
     * notifications.
     */
    public void setVisible(boolean visible) {
    	if(this.visible == visible) {
    		return;
    	}
		this.visible = visible;
    	if(visible) {
    		notifyVisibility();
    	}
    	else {
    		notifyUnvisibility();
    	}
    }

    /**
     * unSelect only clears the flag, so associated components hear about the hiding but not the
     * deselection.
     */
    public void hideSelected() {
    	if(isSelected()) {
    		unSelect();
    		setVisible(false);
    	}
    }
    
    public void hideUnselected() {
    	if(!isSelected()) {
    		setVisible(false);
    	}
    }
    
    public boolean hasTransparentPart() {
    	// to be overridden
    	return false;
    }
    
	/**
	 * To be overridden (empty body by default)
	 */
    public void drawTransparentPart() {
    	// to be overridden
    }


    public boolean has2DPart() {
    	// to be overridden
    	return false;
    }
    
	/**
	 * To be overridden (empty body by default)
	 */
    public void draw2DPart() {
    	// to be overridden
    }

    //---------------------------------------------------------------------------
    //							                                      Translation
    //---------------------------------------------------------------------------

	public void translate(float[] translateVector) {		
	}

    //---------------------------------------------------------------------------
    //							                                         Rotation
    //---------------------------------------------------------------------------	

	public void rotate(float[] rotateVector, float[] axisPoint) {    
		// to be overridden
	}

	//---------------------------------------------------------------------------
    //							                                    Scale/Resize
    //---------------------------------------------------------------------------	
	
	public void resize(double red, double increment, double delta) {
		// to be overridden
	}
	
    //---------------------------------------------------------------------------
    //							                                     Control
    //---------------------------------------------------------------------------	

	public boolean isControllable(String pattern) {
		// to be overridden
		return false;
	}

    //---------------------------------------------------------------------------
    //							                       Geometry / Bounding-box
    //---------------------------------------------------------------------------	

	public BoundingBox getBoundingBox() { 
		return boundingBox;
	}

	public double getBoundingSphereRadius() { 
		return boundingBox.getBoundingRadius();
	}
	
	public int getRenderingQuality() {
		return renderingQuality;		
	}

	//---------------------------------------------------------------------------
	//                                                          Object's position
	//---------------------------------------------------------------------------
	
	public void getCoordinates(float[] coordinates) {
		// For a whole-component pick, the center is written and then the per-element overload
		// runs, which in the base writes the same center again; a subclass override can refine it.
		// pickedItem is cleared, so the next call without a new pick falls back to the box center.
		// With no pick and no box, coordinates is left untouched.
		if(pickedItem != null) {
			if(pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE && boundingBox != null) {
				float[] bbcenter = boundingBox.getBoundingCenter();
				coordinates[0] = bbcenter[0];
				coordinates[1] = bbcenter[1];
				coordinates[2] = bbcenter[2];				
			}
			getCoordinates(pickedItem, coordinates);
			pickedItem = null;
		}
		else if(boundingBox != null) {
			float[] bbcenter = boundingBox.getBoundingCenter();
			coordinates[0] = bbcenter[0];
			coordinates[1] = bbcenter[1];
			coordinates[2] = bbcenter[2];				
		}
	}

	/**
	 * If the component-element is the entire component then the coordinates of the
	 * center of the bounding-box is returned.
	 */
	public void getCoordinates(ComponentElement componentElement, float[] coordinates) {		
		// For any other element type, the base leaves coordinates unchanged.
		if(componentElement.getElementType() == COMPONENT_TYPE_ENTIRE && boundingBox != null) {
			float[] bbcenter = boundingBox.getBoundingCenter();
			coordinates[0] = bbcenter[0];
			coordinates[1] = bbcenter[1];
			coordinates[2] = bbcenter[2];				
		}
	}
	
	//---------------------------------------------------------------------------
	//								                                    Description
	//---------------------------------------------------------------------------
	
	public String getDescription() {
		// Consumes the pick the same way getCoordinates() does; without a pick it returns the
		// class name.
		if(pickedItem != null) {
			String ret = getDescription(pickedItem);
			pickedItem = null;
			return ret;
		}
		return getClass().getName();
	}
	
	public String getDescription(ComponentElement componentElement) {
		return getClass().getName();
	}

	//---------------------------------------------------------------------------
	//								                            Object location
	//---------------------------------------------------------------------------
	
	public ComponentElement getComponentElement() {
		// While selected, each call replaces pickedItem with a new whole-component element.
		// Otherwise it returns whatever the last pick left, which may be null.
		if(active) {
			pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0);
		}
		return pickedItem;
	}
	
	/**
	 * The hit count comes from switching back to GL_RENDER; a negative count, returned when the
	 * buffer overflows, is treated as no hit. The result is the depth from touchObject, which is
	 * -1 when nothing was hit.
	 */
	public double locateObject(int mousex0, int mousey0) {
		mousex = mousex0;
		mousey = mousey0;
		selectBuf.clear();
		gl.glSelectBuffer(4096, selectBuf);
		gl.glRenderMode(GL.GL_SELECT);
		gl.glInitNames();  
		drawSelection(GL.GL_SELECT);
		int hits = gl.glRenderMode(GL.GL_RENDER);
		return touchObject(hits);
	}
	
	/**
	 * pos is advanced four times before each pickObject call and once after, so successive hits
	 * receive 4, 9, 14 and so on. The base pickObject ignores pos. The model-view matrix is read
	 * once and shared by all hits.
	 */
	protected double touchObject(int hits) {
		pickedItem = null;
		double retDepth = -1;
		if(hits > 0) {
			int pos = 0;
			float currentMatrix[] = new float[16];
			gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, currentMatrix);
			
			double depth[] = new double[1];
			// The starting value of -1 survives only if pickObject never writes it; the base
			// version always sets -200.
			depth[0] = -1.;
			for(int i=0; i<hits; i++) {
				pos++;
				pos++;  // minShort
				pos++;  // maxShort	
				pos++;  // some name
				pickObject(pos, depth, currentMatrix);
				pos++;					
			}
			retDepth = depth[0];		
			// GL errors are printed but do not change the returned depth.
			String errorStr = MSpaceGLU.gluErrorString(gl.glGetError());
			if(errorStr != null && !errorStr.equals("no error")) {
				System.out.println("Locate object:  >>>  " + errorStr + "  <<<  ");			
			}
		}
		return retDepth;
	}
	
	/**
	 * Marks the whole component as picked at a fixed depth of -200 and ignores pos and the matrix.
	 * touchObject returns whatever depth the last hit left behind.
	 */
	protected void pickObject(int pos, double depth[], float[] currentMatrix) {
		pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE, 0);
		depth[0] = -200;		
	}
	
	//---------------------------------------------------------------------------
	//						                                                Selection
	//---------------------------------------------------------------------------
	
	public boolean isSelected() {
		return active;
	}
	
	public boolean isSelected(ComponentElement componentElement) {
		return isSelected();
	}

	/**
	 * Without separate elements, having selected elements is the same as being selected.
	 */
	public boolean hasSelectedElements() {
		return active;
	}

	/**
	 * Only sets the flag and sends no notification.
	 */
	public void select() {
		if(active) {
			return;
		}
        active = true;
    }

    public void select(ComponentElement componentElement) {
		select();
    }

    /**
     * Both corners must lie inside cornerBbox on every axis; partial overlap does not select. A
     * component outside the box is never unselected here.
     */
    public void selectComponentElementsInside(BoundingBox cornerBbox) {
		// select if the min corner of this component's bounding-box is inside 'cornerBbox' and
		// the max corner of this component's bounding-box is inside 'cornerBbox'
    	if(     boundingBox.minx() >= cornerBbox.minx() && boundingBox.miny() >= cornerBbox.miny() && boundingBox.minz() >= cornerBbox.minz()
    		 && boundingBox.maxx() <= cornerBbox.maxx() && boundingBox.maxy() <= cornerBbox.maxy() && boundingBox.maxz() <= cornerBbox.maxz()) {
    		select();
    	}
    }

    public void unSelect() {
		if(!active) {
			return;
		}
        active = false;
    }

    public void unSelect(ComponentElement componentElement) {
		unSelect();
    }
    
    /**
     * Toggles selection according to the last pick, does nothing without one, and leaves
     * pickedItem in place.
     */
    public void invertSelection() {
		if(pickedItem == null) {
			return;
		}
		if(isSelected(pickedItem)) {
			unSelect(pickedItem);
		}
		else {
			select(pickedItem);
		}	    
    }

    public void invertSelection(ComponentElement componentElement) {
		invertSelection();
    }

    /**
     * Selects only when a pick exists. Like exclusiveSelection, it does not unselect anything else
     * here.
     */
    public void extendSelection() {
		if(pickedItem == null) {
			return;
		}
		select();
    }

    /**
     * The element is ignored, and unlike the no-argument form it selects even without a pick.
     */
    public void extendSelection(ComponentElement componentElement) {
		select();
    }

    public void exclusiveSelection() {
		if(pickedItem == null) {
			return;
		}
		select();
    }

    public void exclusiveSelection(ComponentElement componentElement) {
		select();
    }

}
