/*
 * Monitor of one item's position that carries a Control for moving or turning that item on screen.
 * Selecting an item copies its coordinates into position. setControl must come after the
 * selection, because it hands the control this position as its center and the selected component
 * as its target. draw2DPart, locateObject and both control methods delegate to the control, and
 * draw2DPart does nothing while no control is set. A LocalLocationControl calls refresh after each
 * move, which re-reads the item's coordinates into position.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;

import net.java.games.jogl.GL;

	public class PositionMonitor extends Monitor {

	  /** count of monitored objects */
	  private static final int ITEM_COUNT = 1;
	  /** position */
	  protected float[] position = { 0f,0f,0f };

	  public PositionMonitor(){
	  }

	  /** select an item */
	  public void selectItem( ComponentElement item ){
	    super.selectItem( item );
	    item.getCoordinates( position );
	  }

	  public void selectItem(GraphicComponent component){
	    selectItem(component.getComponentElement());
	  }

	  public GraphicComponent getComponent(){
	    return selectedItems[0].getComponent();
	  }


	  /** refresh internal data on request (ex. after a component moved) */
	  public void refresh(){
	    // Requires a selected item.
	    selectedItems[0].getCoordinates(position);
	  }

	  /** getCoordinates */
	  public void getCoordinates( float[] coordinates ){
	    coordinates[0]=position[0];
	    coordinates[1]=position[1];
	    coordinates[2]=position[2];
	  }
	  
	  public void getCoordinates(ComponentElement componentElement, float[] coordinates ){
	    coordinates[0]=position[0];
	    coordinates[1]=position[1];
	    coordinates[2]=position[2];
	  }

	  /** maximumItemCount */
	  public int maximumItemCount(){
	    return ITEM_COUNT;
	  }


	  public int getPosition(){
	    // Each call allocates a new GeomCalc vector from the current position; setPosition(int)
	    // shows the pairing by deleting a handle after reading it.
	    return GeomCalc.newVector( position );
	  }

	  /**
	   * Consumes the handle: it is deleted after copying, and the control center is updated only
	   * if a control exists.
	   */
	  void setPosition(int v){
	    position[0] = GeomCalc.getX(v);
	    position[1] = GeomCalc.getY(v);
	    position[2] = GeomCalc.getZ(v);
	    if ( control != null )
	    		control.setCenter(position);
	    GeomCalc.deleteVector(v);
	  }

	  public void setPosition( float x, float y, float z ){
	    position[0]=x;
	    position[1]=y;
	    position[2]=z;
	    // Unlike the handle overload, this setter and the array one assume a control has been set.
	    control.setCenter( position );
	  }
	  
	  public void setPosition( float[] p){
		  position[0]=p[0];
		  position[1]=p[1];
		  position[2]=p[2];
		  control.setCenter( position);
	  }


	  public boolean isVisible( ComponentElement componentElement ){
		  // Every element counts as visible; draw2DPart checks the item's visibility through
		  // hasInvisibleItem instead.
		  return true;
	  }

	  /** implements drawing */
	  public void draw(){
	  }

	  /** has 2D part ? */
	  public boolean has2DPart(){return true;}
	  /** implements 2D drawing */
	  public void draw2DPart(){
	    if (hasInvisibleItem()) return;

	    if ( control == null )
	      return;
	    gl.glDisable( GL.GL_LIGHTING );

	    // Draws the control twice, first with wide black lines and large points, then with
	    // narrower lines in the control's color on top, so the colored shape gets a dark border.
	    gl.glColor3bv( Colors.black );
	    gl.glLineWidth( 3f );
	    gl.glPointSize( 10f );
	    gl.glEnable( GL.GL_BLEND );
	    gl.glBlendFunc( GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA );
	    control.draw(gl);

	    gl.glColor3bv( control.getColor() );
	    gl.glLineWidth( 1.5f );
	    gl.glPointSize( 8f );
	    control.draw(gl);
	    // The axes are drawn once, after both passes.
	    control.drawAxes(gl);


	    gl.glDisable( GL.GL_BLEND );
	    gl.glEnable( GL.GL_LIGHTING );
	  }

	  public Control getControl(){
	    return control;
	  }
	  
	  /** setControll */
	  public void setControl( Control control ){
	    this.control = control;
	    // getComponent reads selectedItems[0], so an item must be selected before a control is
	    // set.
	    this.control.setCenter( position );
	    this.control.setComponent( getComponent() );
	  }

	  /** control */
	  public void control( int dx, int dy ){
	    control.control( dx, dy );
	  }

	  /** control */
	  public void control( int dy ){
	    control.control( dy );
	  }
	  
	  public double locateObject(int mouse2Dx, int mouse2Dy){
	    // The control's pick decides the hit; a hit returns -2 from pickedIndicator and a miss
	    // returns -1.
	    return control.pick(mouse2Dx, mouse2Dy)? pickedIndicator():-1.;
	  }

	}
