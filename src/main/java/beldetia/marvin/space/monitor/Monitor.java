package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;

import net.java.games.jogl.GL;

/**
 * Holds up to maximumItemCount selected elements and a GeomCalc vector handle for each one's
 * coordinates.
 */
public abstract class Monitor extends GraphicComponent {
	/** array of selected Items */
	protected ComponentElement[] selectedItems;
        /** selected item coordinates */
        protected int[] selectedItemCoordinates;
	/** pointer indexes the next empty slot in the array */
	protected int selectionPointer=0;
	/** control */
	protected Control control = null;
	/** mode */
	protected int mode = GL.GL_RENDER;

	protected Monitor(){
		// create arrays
		selectedItems = new ComponentElement [ maximumItemCount() ];
                selectedItemCoordinates = new int [ maximumItemCount() ];
		clear();
		modifiesOrigin = false;
	}
	
	public void finalize(){
		// delete measurement from GeomCalc table
		for (int i=0; i<selectedItemCoordinates.length; i++){
			// Slots fill in order and 0 marks an empty slot, so the first 0 ends the used range.
			if ( selectedItemCoordinates[i] == 0 ) break;
			GeomCalc.deleteVector( selectedItemCoordinates[i] );
                }
	}
	
	/** maximum itemcount  */
	public abstract int maximumItemCount();

	/** select an item */
	public void selectItem( ComponentElement item ){
		// Selections beyond capacity are silently ignored.
		if ( selectionPointer == selectedItems.length ){
			// array is already full
			return;
		}
		selectedItems[selectionPointer] = item;
		float[] fv = new float[3];
                item.getCoordinates( fv );
                // The handle is freed in finalize.
                selectedItemCoordinates[selectionPointer] = GeomCalc.newVector( fv );
		selectionPointer++;
	}
	
	/**
	 * If the given component is one of the monitored items,
	 * the monitor updates its coordinates.
	 * 
	 * @param component the component whose coordinates changed
	 */
	public void receiveNotificationOnCoordinateChange(GraphicComponent component){
		super.receiveNotificationOnCoordinateChange(component);
		// Expects every slot to be filled.
		for(int i=0;i<maximumItemCount();i++){
			if(selectedItems[i].getComponent()==component){
				float[] fv = new float[3];
                                selectedItems[i].getCoordinates( fv );
                                GeomCalc.deleteVector( selectedItemCoordinates[i] );
                                selectedItemCoordinates[i] = GeomCalc.newVector( fv );
			}
		}
		notifyCoordinateChange();
	}	

	/** is full?  */
	public boolean isFull(){
		return selectionPointer == selectedItems.length;
	}
	
	/** has control  */
	public boolean hasControl(){
		return (control!=null);
	}

	/** clear. */
	public void clear(){
		// Empties the slots and zeroes the handles without deleting the vectors.
		selectionPointer = 0;
		for(int i=0; i< maximumItemCount(); i++) {
			selectedItems[i] = null;
                        selectedItemCoordinates[i] = 0;
                }
	}
	
	/** render monitor if measurement ControlSphere is not hidden and everything is visible
	 * @return true if the monitor and all of its items are visible
	 */
	public boolean isVisible(){
		return  visible && ! hasInvisibleItem();
	}
	
	/** has invisible Item, e.g. the monitor is hidden by other component */
	public boolean hasInvisibleItem(){
		// Expects every slot to be filled. Returns true if any item is hidden.
		for(int i=0; i< maximumItemCount(); i++){
			if(!selectedItems[i].isVisible()) return true;
		}
		return false;
	}

	/** refersTo */
	public boolean refersTo( GraphicComponent c ){
		for(int i=0; i< maximumItemCount(); i++)
			if ( selectedItems[i].getComponent() == c )
				return true;
		return false;
	}	

	/** unSelect */
	public void unSelect(){
		super.unSelect();
		pickedItem = null;
	}

	/** returns -2 */
	public double pickedIndicator(){ return -2; }
	public boolean hasTransparentPart(){return true;}
}
