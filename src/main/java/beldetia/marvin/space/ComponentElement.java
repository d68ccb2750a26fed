/*
 * Identifies one selectable element of a GraphicComponent by its owning component, an optional
 * part id, an element type and an index, and answers coordinate, description and visibility
 * queries by passing itself back to that component. It keeps no geometry of its own, so results
 * follow the component's current state.
 */
package beldetia.marvin.space;

public class ComponentElement {    
    
    private GraphicComponent component;
    // -1: if there is no partId
    int componentPartId = -1;
    int atomicElementType;
    int atomicElementIndex;

    /**
     * Leaves componentPartId at -1, so isComponentPart returns false for elements built this way.
     */
    public ComponentElement(GraphicComponent component, int atomicElementType, int atomicElementIndex) {
	this.component = component;
	this.atomicElementType = atomicElementType;
	this.atomicElementIndex = atomicElementIndex;
    }
    
    /**
     * Unboxes idx, so a null Integer throws NullPointerException.
     */
    public ComponentElement(GraphicComponent component, int atomicElementType, Integer idx) {
	this.component = component;
	this.atomicElementType = atomicElementType;
	this.atomicElementIndex = idx.intValue();
    }

    
    public ComponentElement(GraphicComponent component, int componentPartId, int atomicElementType, int atomicElementIndex) {
	this.component = component;
	this.componentPartId = componentPartId;
	this.atomicElementType = atomicElementType;
	this.atomicElementIndex = atomicElementIndex;
    }

    public ComponentElement(GraphicComponent component, int componentPartId, int atomicElementType, Integer atomicElementIndex) {
	this.component = component;
	this.componentPartId = componentPartId;
	this.atomicElementType = atomicElementType;
	this.atomicElementIndex = atomicElementIndex.intValue();
    }

    /**
     * Copies all four fields; the new element shares the same component object.
     */
    public ComponentElement(ComponentElement ce) {
	this.component = ce.component;
	this.componentPartId = ce.componentPartId;
	this.atomicElementType = ce.atomicElementType;
	this.atomicElementIndex = ce.atomicElementIndex;
    }
    
    /**
     * Any part id of 0 or more counts as a part; the default -1 does not.
     */
    public boolean isComponentPart() {
	return componentPartId >= 0;
    }

    public int getComponentPartId() {
	return componentPartId;
    }

    public int getElementType() {
	return atomicElementType;
    }
    
    public int getElementIndex() {
	return atomicElementIndex;
    }

    /**
     * Fills the caller's coord array through the owning component rather than returning a new one.
     */
    public void getCoordinates(float[] coord) {
	component.getCoordinates(this, coord);
    }

    public String getDescription() {
	return component.getDescription (this);
    }

    public boolean isVisible() {
	return component.isVisible(this);
    }
    
    public GraphicComponent getComponent() {
	return this.component;
    }
    
    public String toString() {
	return "GraphicComponent index: " + component.getId().getComponentIndex() + 
	    " componentPartId: " + componentPartId + 
	    " atomicElementType: " + atomicElementType +
	    " atomicElementIndex: " + atomicElementIndex;
    }
} // end of class ComponentElement
