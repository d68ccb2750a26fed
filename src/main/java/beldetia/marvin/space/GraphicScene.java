package beldetia.marvin.space;

import beldetia.marvin.calculations.ChargePlugin;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.util.ImageUtils;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.java.games.jogl.GL;

/**
* The 3D scene: a panel holding the OpenGL canvas, whose surface is divided into
* rows x columns of graphic cells. One cell is the active one; components are added
* to it, and view changes (rotate, zoom, shift) go to it, or to every cell in synchron
* mode. Menu, toolbar and mouse events are queued in the scene's event handler and
* run on the GL thread when the canvas is displayed, before the cells are drawn.
*/

public class GraphicScene extends JPanel {

	private static final int ANIMATION_DELAY = 20;        // milliseconds between two animation frames
	private static final double WEAKENING_FACTOR = 0.9;   // a weakening rotation slows down by this factor per frame
	private static final double WEAKENING_END = 0.05;     // and stops below this angle (degrees)

	private static final int ANIMATE_ROTATE = 1;
	private static final int ANIMATE_ZOOM = 2;
	private static final int ANIMATE_SHIFT = 3;

	static {
		new GeomCalc();  // sets up the vector and matrix pools every component takes its matrices from
	}

	private GLCanvas canvas;
	private GL gl = null;
	private boolean glInitialized = false;
	private MSpaceEventHandler eventHandler;

	/**
	 * Cell i sits at row i / columnCount, column i % columnCount; the list always holds rowCount *
	 * columnCount cells.
	 */
	private ArrayList<GraphicCell> cells = new ArrayList<GraphicCell>();  // row by row
	private int rowCount = 1;
	private int columnCount = 1;
	/**
	 * An index into cells; setSceneSize looks it up again because it rebuilds the list.
	 */
	private int activeCellIndex = 0;
	private int viewportWidth = 0;   // size of the GL surface
	private int viewportHeight = 0;

	private Properties drawProperties = new Properties(); // scene wide draw properties, also given to cells made later
	private Color backgroundColor = Color.black;
	private boolean antialias = false;
	private boolean synchronMode = false;
	private boolean measureFrame = false;
	private boolean verbose = false;

	private ArrayList<Runnable> glTasks = new ArrayList<Runnable>();  // work waiting for the GL thread
	private double[] lastRotation = new double[3];  // continued by a weakening rotation
	private Timer animation = null;


	/**
	* Creates a scene of one cell with its canvas and its event handler, which
	* listens to the mouse and the keyboard on the canvas.
	*/

	public GraphicScene() {
		super( new BorderLayout());
		// The fixed-function calls in init (lights, fog, client arrays, colour material) need the
		// GL2 profile.
		GLCapabilities capabilities = new GLCapabilities( GLProfile.get( GLProfile.GL2));
		capabilities.setDoubleBuffered( true);
		capabilities.setDepthBits( 24);
		// GraphicCell antialiases by accumulating jittered images
		capabilities.setAccumRedBits( 16);
		capabilities.setAccumGreenBits( 16);
		capabilities.setAccumBlueBits( 16);
		capabilities.setAccumAlphaBits( 16);
		canvas = new GLCanvas( capabilities);
		canvas.addGLEventListener( new Renderer());
		add( canvas, BorderLayout.CENTER);

		GraphicCell cell = new GraphicCell();
		cell.setActive();
		cells.add( cell);
		// Run after the first cell is in the list, so the default draw properties reach it too.
		resetSettings();

		// the handler asks for the cells on construction
		eventHandler = new MSpaceEventHandler( this);
		canvas.addMouseListener( eventHandler);
		canvas.addMouseMotionListener( eventHandler);
		canvas.addMouseWheelListener( eventHandler);
		canvas.addKeyListener( eventHandler);
	}


	public MSpaceEventHandler getEventHandler() { return eventHandler;}
	public boolean isGLInitialized() { return glInitialized;}
	public boolean isVerbose() { return verbose;}


	//---------------------------------------------------------------------------
	//							                                     Events
	//---------------------------------------------------------------------------

	/**
	* queues a scene event (a draw property, Layout, SynchronMode, CaptureImage...)
	* and displays the canvas, which runs it
	*/

	public void processEvent( String key, String value) {
		eventHandler.putEventToQueue( new Event( key, value));
		// While events run on the GL thread, refresh does nothing; the loop in display picks up
		// the event just queued before drawing.
		refresh();
	}


	/**
	* queues an event for one component: the tree's user object of the component
	*/

	public void processComponentEvent( Object component, String key, String value) {
		eventHandler.putEventToQueue( new Event( component, key, value));
		refresh();
	}


	/**
	* displays the canvas now: the queued events run, then every cell is drawn.
	* On the GL thread (while the events run) there is nothing to do: the cells are
	* drawn once the queue is empty.
	*/

	public void refresh() {
		if ( !isGLThread()) canvas.display();
	}


	public void redraw() {
		refresh();
	}


	/**
	* the next frame prints its drawing time when the scene is verbose
	*/

	public void measureFrameRate() {
		measureFrame = true;
		refresh();
	}


	private boolean isGLThread() {
		GLContext context = canvas.getContext();
		// A null context means the canvas has not been realized yet; then no thread counts as the
		// GL thread.
		return context != null && GLContext.getCurrent() == context;
	}


	/**
	* runs the task with the canvas' GL context current: now on the GL thread, else
	* in a display of the canvas, or in its first display while it is not showing yet
	*/

	private void invokeGL( Runnable task) {
		if ( isGLThread()) {
			task.run();
			return;
		}
		synchronized( glTasks) { glTasks.add( task);}
		// While the canvas is not showing, the task stays in glTasks until its first display, so
		// the caller returns before it has run and any result it was to set is still null.
		canvas.display();
	}


	private void runGLTasks() {
		ArrayList<Runnable> tasks;
		synchronized( glTasks) {
			// Copied and cleared under the lock, then run outside it, so other threads can queue
			// tasks meanwhile without changing the list being walked.
			tasks = new ArrayList<Runnable>( glTasks);
			glTasks.clear();
		}
		for( Runnable task : tasks) task.run();
	}


	//---------------------------------------------------------------------------
	//							                             Draw properties
	//---------------------------------------------------------------------------

	public String getDrawProperty( String key) {
		return drawProperties.getProperty( key);
	}


	public void setDrawProperty( String key, String value) throws Exception {
		setDrawProperty( key, value, 1);
	}


	/**
	* Range 1 is the whole scene: the value is kept for the cells made later and goes to
	* every cell, which hands it on to its components. Component events (range 3) do not
	* come here: the event handler gives them to their component.
	*/

	public void setDrawProperty( String key, String value, int range) throws Exception {
		// The scene's copy is set before the cells, so cells made later get the value even if a
		// cell throws below.
		drawProperties.setProperty( key, value);
		for( GraphicCell cell : cells) cell.setDrawProperty( key, value);
	}


	/**
	* forgets the draw properties set on the scene, back to the defaults: a polymer takes its
	* first draw type from the scene, the tree popup reads its secondary structure, and a new
	* surface takes the scene's quality
	*/

	public void resetSettings() {
		// Only the scene's copy is cleared; cells keep the values already handed to them, except
		// the three set again below.
		drawProperties.clear();
		try {
			setDrawProperty( "MacroMolecule.DrawType", "Wire");
			setDrawProperty( "MacroMolecule.SecondaryStructure", "Off");
			setDrawProperty( "Quality", "Medium");
		} catch( Exception e) {
			e.printStackTrace();
		}
	}


	public void setAntialias( boolean antialias) {
		this.antialias = antialias;
		for( GraphicCell cell : cells) cell.setAntialias( antialias);
		refresh();
	}


	public boolean isAntialiasEnabled() { return antialias;}


	public Color getBackgroundColor() { return backgroundColor;}


	public void setBackgroundColor( Color color) {
		backgroundColor = color;
		refresh();
	}


	/**
	* Gives the key of the options to the licensed calculation the viewer uses (the charges
	* behind the electrostatic potential colouring): a key it accepts is kept and the options
	* become registered; one it refuses changes nothing, and the user is told so.
	*/

	public void checkLicenseKey( JMSpaceOptionsDialog.MiscOptions miscOptions) {
		ChargePlugin plugin = new ChargePlugin();
		if ( plugin.setLicense( miscOptions.getLicenseKey())) {
			plugin.saveLicense();
			miscOptions.setRegistered( true);
		} else JOptionPane.showMessageDialog( this, "The license key is not valid.", "Error", JOptionPane.ERROR_MESSAGE);
	}


	/**
	* In synchron mode rotation, zoom and shift go to every cell. Turning it on gives
	* every cell the rotation and the camera distance of the active cell.
	*/

	public void setSynchronMode( boolean synchronMode) {
		this.synchronMode = synchronMode;
		if ( synchronMode) {
			GraphicCell active = getActiveCell();
			for( GraphicCell cell : cells) {
				// Copies 16 entries, a 4x4 matrix; for the active cell itself the copy changes
				// nothing.
				System.arraycopy( active.getRotateMatrix(), 0, cell.getRotateMatrix(), 0, 16);
				// Zooms by the difference so each camera ends at the active cell's distance, e.g.
				// active at 40, cell at 25: zoom(15); the active cell zooms by 0.
				cell.zoom( active.getCameraZ() - cell.getCameraZ());
			}
		}
		refresh();
	}


	/**
	* 1 is passive, 2 is motion (while the mouse drags)
	*/

	public void setMotionMode( int mode) {
		for( GraphicCell cell : cells) cell.setMotionMode( mode);
	}


	//---------------------------------------------------------------------------
	//							                                     Cells
	//---------------------------------------------------------------------------

	public int getCellCount() { return cells.size();}
	public GraphicCell getCell( int index) { return cells.get( index);}
	public GraphicCell getActiveCell() { return cells.get( activeCellIndex);}
	public boolean isActiveCell( int index) { return getCell( index).isActive();}
	public int getRowCount() { return rowCount;}
	public int getColumnCount() { return columnCount;}


	public void setActiveCell( int index) {
		// The old cell is unmarked before the index moves, so only one cell is marked active;
		// passing the same index unmarks and marks it again.
		getActiveCell().setInactive();
		activeCellIndex = index;
		getActiveCell().setActive();
	}


	/**
	* the active cell keeps taking the components, but is not marked as active any more
	*/

	public void deactivateActiveCell() {
		getActiveCell().setInactive();
	}


	public void activateContainerCell( GraphicComponent component) {
		int index = cells.indexOf( component.getCell());
		// A component found in no cell (index -1) leaves the active cell as it is.
		if ( index >= 0) setActiveCell( index);
	}


	/**
	* Makes an empty cell the active one: the first empty cell, or else a new column
	* (or, when there are more columns than rows, a new row) of cells.
	*/

	public void createNewCell() throws Exception {
		if ( firstEmptyCell() < 0) {
			// Columns grow first until they outnumber the rows: 1x1, 1x2, 2x2, 2x3, 3x3.
			if ( columnCount <= rowCount) setSceneSize( rowCount, columnCount + 1);
			else setSceneSize( rowCount + 1, columnCount);
		}
		setActiveCell( firstEmptyCell());
	}


	private int firstEmptyCell() {
		for ( int i = 0; i < cells.size(); i++) {
			if ( getCell( i).getComponentCount() == 0) return i;
		}
		return -1;
	}


	/**
	* Lays the cells out in rows x columns. A cell keeps its row and column and its
	* components while they stay inside the grid; cells outside are dropped.
	*/

	public void setSceneSize( int rows, int columns) throws Exception {
		// Sizes below 1 are ignored, so the grid never has zero rows or columns, which layoutCells
		// and locateCell divide by.
		if ( rows < 1 || columns < 1) return;
		GraphicCell active = getActiveCell();
		ArrayList<GraphicCell> newCells = new ArrayList<GraphicCell>();
		for ( int row = 0; row < rows; row++) {
			for ( int column = 0; column < columns; column++) {
				// An old cell is found by its old index, which uses the old column count. E.g. 2x3
				// to 3x2: the cell at row 1, column 1 moves from index 4 to index 3, and the cells
				// of column 2 are dropped.
				if ( row < rowCount && column < columnCount) newCells.add( cells.get( row * columnCount + column));
				else {
					GraphicCell cell = new GraphicCell();
					// New cells take the scene's antialias and draw properties, not those of the
					// active cell.
					cell.setAntialias( antialias);
					cell.setCellDrawProperties( drawProperties);
					newCells.add( cell);
				}
			}
		}
		// The counts are set before layoutCells, which reads them.
		cells = newCells;
		rowCount = rows;
		columnCount = columns;
		layoutCells();
		// A surviving active cell keeps its place and its mark; if it was dropped, cell 0 becomes
		// active.
		activeCellIndex = cells.indexOf( active);
		if ( activeCellIndex < 0) {
			activeCellIndex = 0;
			getActiveCell().setActive();
		}
		// The handler is told only after the counts and the active index are final.
		eventHandler.sceneSizeChanged();
		eventHandler.updateSelectionBar();
		refresh();
	}


	/**
	* gives every cell its place on the GL surface (row 0 on top), its index and the GL
	*/

	private void layoutCells() {
		// Integer division: the leftover pixels stay unused on the right and at the bottom. E.g. a
		// width of 1001 over 2 columns gives cells 500 wide, at x 0 and x 500.
		int width = viewportWidth / columnCount;
		int height = viewportHeight / rowCount;
		for ( int i = 0; i < cells.size(); i++) {
			int row = i / columnCount;
			int column = i % columnCount;
			GraphicCell cell = getCell( i);
			// GL y grows upwards, so row 0 starts highest: with a height of 600 and 2 rows, row 0
			// starts at y 300 and row 1 at y 0.
			cell.setContexts( row, column, i, column * width, viewportHeight - ( row + 1) * height, gl);
			cell.setSize( width, height);
		}
	}


	/**
	* the index of the cell under the point (x, y) of the canvas (AWT coordinates)
	*/

	public int locateCell( int x, int y) {
		// The same integer division as layoutCells, so a point maps to the cell drawn there.
		int width = viewportWidth / columnCount;
		int height = viewportHeight / rowCount;
		// Before the first reshape the sizes are 0, and the active cell stands in.
		if ( width == 0 || height == 0) return activeCellIndex;
		// Clamped so points in the leftover pixels, or outside the canvas, still name a cell.
		int column = Math.max( 0, Math.min( x / width, columnCount - 1));
		int row = Math.max( 0, Math.min( y / height, rowCount - 1));
		// AWT y grows downwards, so y / height counts rows from the top, matching row 0 on top.
		return row * columnCount + column;
	}


	// geometry of the active cell in GL coordinates (origin at the bottom left)
	public int getCellLeft() { return getActiveCell().getLeft();}
	public int getCellTop() { return getActiveCell().getTop();}
	public int getCellButtom() { return getActiveCell().getButtom();}
	public int getCellWidth() { return getActiveCell().getWidth();}
	public int getCellHeight() { return getActiveCell().getHeight();}
	public int getViewportHeight() { return viewportHeight;}


	//---------------------------------------------------------------------------
	//							                                 Components
	//---------------------------------------------------------------------------

	/**
	* adds the component to the active cell
	*/

	public void addComponent( GraphicComponent component) throws Exception {
		GraphicCell cell = getActiveCell();
		component.setId( cell.getIndex(), cell.addComponent( component));
		// gl is null until init has run, so a component added before the canvas first shows gets
		// null.
		component.setGL( gl);
	}


	public void removeComponent( GraphicComponent component) {
		// Looked up by the id's cell index only when some cell holds the component; otherwise only
		// the selection bar updates and the canvas redraws.
		if ( containsComponent( component)) getCell( component.getId().getCellIndex()).removeComponent( component);
		eventHandler.updateSelectionBar();
		refresh();
	}


	public void removeAllComponents() {
		for( GraphicCell cell : cells) cell.removeAllComponents();
		eventHandler.updateSelectionBar();
		refresh();
	}


	public boolean containsComponent( GraphicComponent component) {
		for( GraphicCell cell : cells) {
			if ( cell.containsComponent( component)) return true;
		}
		return false;
	}


	public GraphicComponent getGraphicComponent( CellOrComponentId id) {
		return getCell( id.getCellIndex()).getComponent( id.getComponentIndex());
	}


	public int getGraphicComponentCount() {
		int count = 0;
		for( GraphicCell cell : cells) count += cell.getComponentCount();
		return count;
	}


	public GraphicComponent getControllableObject( String controlObject) {
		return getActiveCell().getControllableObject( controlObject);
	}


	// the popup menu's operations on the active cell

	public void removeSelectedComponents() {
		getActiveCell().removeSelectedComponents();
		eventHandler.updateSelectionBar();
		refresh();
	}


	public void removeUnselectedComponents() {
		getActiveCell().removeUnselectedComponents();
		eventHandler.updateSelectionBar();
		refresh();
	}


	public void hideSelectedComponents() {
		getActiveCell().hideSelectedComponents();
		refresh();
	}


	public void hideUnselectedComponents() {
		getActiveCell().hideUnselectedComponents();
		refresh();
	}


	public void showAllComponents() {
		getActiveCell().showAllComponents();
		refresh();
	}


	public void hideAllMonitors() {
		getActiveCell().hideAllMonitors();
		refresh();
	}


	public void showAllMonitors() {
		getActiveCell().showAllMonitors();
		refresh();
	}


	//---------------------------------------------------------------------------
	//							                       Picking and selection
	//---------------------------------------------------------------------------

	/**
	* The id of the component under the point (x, y) of the canvas (AWT coordinates,
	* y downwards), or the id of the cell there when no component is. The cell picks
	* in GL window coordinates (y upwards), with the GL context current.
	*/

	public CellOrComponentId locateObject( final int x, final int y) {
		return locateObject( x, y, null);
	}


	/**
	* as above, looking at the components of the given class only
	*/

	public CellOrComponentId locateObject( final int x, final int y, final Class className) {
		// A one-element array lets the anonymous Runnable hand its result back.
		final CellOrComponentId[] id = new CellOrComponentId[1];
		invokeGL( new Runnable() {
			public void run() {
				GraphicCell cell = getCell( locateCell( x, y));
				// viewportHeight - y turns the AWT y into the GL window y.
				if ( className == null) id[0] = cell.locateObject( x, viewportHeight - y);
				else id[0] = cell.locateObject( x, viewportHeight - y, className);
			}
		});
		return id[0];
	}


	public void clearSelection( int cellIndex) {
		getCell( cellIndex).clearSelections();
	}


	public void exclusiveSelection( CellOrComponentId id) {
		getCell( id.getCellIndex()).exclusiveSelection( id.getComponentIndex());
	}


	public void extendSelection( CellOrComponentId id) {
		getCell( id.getCellIndex()).extendSelection( id.getComponentIndex());
	}


	public void invertSelection( CellOrComponentId id) {
		getCell( id.getCellIndex()).invertSelection( id.getComponentIndex());
	}


	public boolean componentBecameSelected( int cellIndex) {
		return getCell( cellIndex).componentBecameSelected();
	}


	public boolean hasSelectedComponentElement() {
		return getActiveCell().hasSelectedComponentElement();
	}


	public void setTransformationCenter( CellOrComponentId id) {
		getCell( id.getCellIndex()).setTransformationCenter( id);
	}


	public float[] getTransformationCenter() {
		return getActiveCell().getTransformationCenter();
	}


	//---------------------------------------------------------------------------
	//							                                     View
	//---------------------------------------------------------------------------

	/**
	* the cells a view change goes to
	*/

	private List<GraphicCell> viewCells() {
		if ( synchronMode) return cells;
		// Without synchron mode, a view change reaches only the active cell.
		return Collections.singletonList( getActiveCell());
	}


	/**
	* rotates by the angles (degrees) about the x, y and z axes of the screen, and
	* stops any running animation
	*/

	public void rotate( double x, double y, double z) {
		stopAnimation();
		// Only calls to this method are recorded here; animation frames call cell.rotate directly
		// and leave it as it is.
		lastRotation = new double[] {x, y, z};
		for( GraphicCell cell : viewCells()) cell.rotate( x, y, z);
		refresh();
	}


	/**
	* moves the camera by d along z
	*/

	public void zoom( double d) {
		for( GraphicCell cell : viewCells()) cell.zoom( d);
		refresh();
	}


	/**
	* shifts the scene by (dx, dy) pixels
	*/

	public void shift( double dx, double dy) {
		for( GraphicCell cell : viewCells()) shiftCell( cell, dx, dy);
		refresh();
	}


	/**
	* the cell shifts in scene units: a pixel is the height of the view at the
	* transformation center, which is cameraZ away, over the height of the cell
	*/

	private static void shiftCell( GraphicCell cell, double dx, double dy) {
		// A cell of height 0 (before the first reshape) does not shift, avoiding a division by
		// zero.
		if ( cell.getHeight() == 0) return;
		// E.g. cameraZ 50, fovY 45 and a height of 500: 2 * 50 * tan(22.5°) = 41.42, over 500
		// gives 0.083 scene units per pixel.
		double unit = 2.0 * cell.getCameraZ() * Math.tan( Math.toRadians( cell.getFovY() / 2.0)) / cell.getHeight();
		cell.shift( dx * unit, dy * unit);
	}


	public void resetView() {
		// Off the GL thread this runs after the events already queued for the same display.
		invokeGL( new Runnable() {
			public void run() {
				getActiveCell().resetView();
			}
		});
		refresh();
	}


	public void resetAll() {
		invokeGL( new Runnable() {
			public void run() {
				for( GraphicCell cell : cells) cell.resetView();
			}
		});
		refresh();
	}


	/**
	* after a drag: the last rotation goes on, slowing down until it stops
	*/

	public void rotateWeakening() {
		// With factor 0.9 a last rotation of 2 degrees slows to 1.8, 1.62 and so on, stopping
		// after 36 frames, about 0.72 s. If no rotation was ever made, it stops after one frame of
		// 0.
		animate( ANIMATE_ROTATE, lastRotation[0], lastRotation[1], lastRotation[2], 0, WEAKENING_FACTOR);
	}


	public void rotateAnimated( double x, double y, double z, int steps) {
		// steps must be at least 1, since 0 selects the endless weakening mode in animate. E.g. 90
		// degrees over 30 steps turns 3 degrees per frame, 0.6 s in all.
		animate( ANIMATE_ROTATE, x / steps, y / steps, z / steps, steps, 1.0);
	}


	public void zoomAnimated( double d, int steps) {
		animate( ANIMATE_ZOOM, d / steps, 0.0, 0.0, steps, 1.0);
	}


	public void shiftAnimated( double dx, double dy, int steps) {
		animate( ANIMATE_SHIFT, dx / steps, dy / steps, 0.0, steps, 1.0);
	}


	/**
	* Draws a frame every ANIMATION_DELAY milliseconds, each a step (a, b, c) of the
	* given kind, for the given number of steps. With steps 0 it goes on, the step
	* shrinking by factor per frame, until the step is below WEAKENING_END.
	*/

	private void animate( final int kind, final double a, final double b, final double c, final int steps, final double factor) {
		// Only one animation runs; starting one ends the one running.
		stopAnimation();
		// A Swing Timer fires on the event dispatch thread, so refresh there displays the canvas.
		animation = new Timer( ANIMATION_DELAY, new ActionListener() {
			private double[] step = {a, b, c};
			private int done = 0;
			public void actionPerformed( ActionEvent e) {
				// viewCells is read for every frame, so switching synchron mode takes effect
				// during an animation.
				for( GraphicCell cell : viewCells()) {
					if ( kind == ANIMATE_ROTATE) cell.rotate( step[0], step[1], step[2]);
					else if ( kind == ANIMATE_ZOOM) cell.zoom( step[0]);
					else shiftCell( cell, step[0], step[1]);
				}
				refresh();
				done++;
				// Factor 1.0 keeps the step constant for a counted animation.
				for ( int i = 0; i < 3; i++) step[i] *= factor;
				double largest = Math.max( Math.abs( step[0]), Math.max( Math.abs( step[1]), Math.abs( step[2])));
				// With steps above 0 the count ends it; the size test applies only to steps 0.
				// animation still holds the stopped timer, and stopAnimation stopping it again has
				// no effect.
				if ( done == steps || ( steps == 0 && largest < WEAKENING_END)) ((Timer)e.getSource()).stop();
			}
		});
		animation.start();
	}


	private void stopAnimation() {
		if ( animation != null) animation.stop();
		animation = null;
	}


	//---------------------------------------------------------------------------
	//							                                  Drawing
	//---------------------------------------------------------------------------

	/**
	* the picture of the cells (without their borders), or null while the canvas is not showing
	*/

	public BufferedImage getBufferedImage() {
		final BufferedImage[] image = new BufferedImage[1];
		invokeGL( new Runnable() {
			public void run() {
				// Drawn without borders so they stay out of the picture, and read in the same task
				// right after drawing. The display that runs this task draws again with borders
				// afterwards.
				drawCells( false);
				image[0] = ImageUtils.readPixels( gl, 0, 0, viewportWidth, viewportHeight);
			}
		});
		return image[0];
	}


	/**
	* clears the surface to the background colour (which depth cue fades to) and draws
	* every cell
	*/

	private void drawCells( boolean borders) {
		GL2 gl2 = canvas.getGL().getGL2();
		float[] background = backgroundColor.getRGBComponents( null);
		// The colour's own alpha is ignored; the surface is cleared opaque.
		gl2.glClearColor( background[0], background[1], background[2], 1f);
		// Fog fades towards the background colour, so distant atoms blend into it.
		gl2.glFogfv( GL2.GL_FOG_COLOR, background, 0);
		// The scissor box is widened to the whole surface first, as glClear clears only inside it
		// and the cells narrow it to their own rectangles.
		gl.glScissor( 0, 0, viewportWidth, viewportHeight);
		gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		for( GraphicCell cell : cells) cell.draw();
		if ( borders) {
			for( GraphicCell cell : cells) cell.drawBorders();
		}
	}


	/**
	* The canvas' listener: sets the GL state up, lays the cells out on the surface,
	* and on display runs the queued events, then draws.
	*/

	private class Renderer implements GLEventListener {

		public void init( GLAutoDrawable drawable) {
			GL2 gl2 = drawable.getGL().getGL2();
			// The GL the cells and components use; until this runs it is null.
			gl = new GL( gl2);
			// the cells draw into their own rectangles, the spheres from vertex and normal arrays
			gl.glEnable( GL.GL_DEPTH_TEST);
			gl2.glDepthFunc( GL2.GL_LEQUAL); // the selection redraws its atoms at equal depth
			gl.glEnable( GL2.GL_SCISSOR_TEST);
			gl.glEnableClientState( GL2.GL_VERTEX_ARRAY);
			gl.glEnableClientState( GL2.GL_NORMAL_ARRAY);
			gl.glEnable( GL2.GL_NORMALIZE);

			// one light shining from the viewer
			gl2.glLightfv( GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {0f, 0f, 1f, 0f}, 0);
			gl.glEnable( GL2.GL_LIGHT0);
			gl.glEnable( GL.GL_LIGHTING);

			// glColor gives the diffuse colour; the components set ambient, specular and
			// shininess for selection and restore the defaults set here
			gl2.glColorMaterial( GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
			gl.glEnable( GL2.GL_COLOR_MATERIAL);
			gl.glMaterialfv( GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.getDefaultAmbient());
			gl.glMaterialfv( GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, Colors.getOpenGLDefaultDiffuse());
			gl.glMaterialfv( GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.getDefaultSpecular());
			gl.glMaterialfv( GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, Colors.getOpenGLDefaultEmission());
			gl.glMaterialf( GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, Colors.getDefaultShininess());

			// depth cue: the cells set the start and the end of a linear fog
			gl2.glFogi( GL2.GL_FOG_MODE, GL2.GL_LINEAR);
			// Set last, so it is true only once the state above is in place.
			glInitialized = true;
		}


		public void reshape( GLAutoDrawable drawable, int x, int y, int width, int height) {
			viewportWidth = width;
			viewportHeight = height;
			// init runs before the first reshape, so the cells receive a GL that is not null here;
			// they get their rectangles only from here.
			layoutCells();
			eventHandler.sceneSizeChanged();
		}


		public void display( GLAutoDrawable drawable) {
			while ( !eventHandler.isReady()) eventHandler.processNextEvent();
			// Tasks run after the events, so they see the state the events set, e.g. a view reset
			// after a layout change.
			runGLTasks();
			long start = System.currentTimeMillis();
			drawCells( true);
			if ( measureFrame) {
				// The request is used up even when not verbose, so only the next frame is timed.
				measureFrame = false;
				if ( verbose) System.out.println( "Frame drawn in " + ( System.currentTimeMillis() - start) + " ms");
			}
		}


		public void dispose( GLAutoDrawable drawable) {
			glInitialized = false;
		}
	}
}
