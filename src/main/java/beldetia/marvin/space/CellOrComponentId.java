/*
 * Identifies either a cell alone or a component within a cell, with a component index of -1
 * marking the cell-only case.
 */
package beldetia.marvin.space;

/**
 * This class encapsulates an id for a component or a cell.
 */
public class CellOrComponentId{

    private int cellIndex;
    private int componentIndex;

    public CellOrComponentId(int cellIndex){
        this.cellIndex = cellIndex;
        this.componentIndex = -1;
    }

    public CellOrComponentId(int cellIndex, int componentIndex){
        this.cellIndex = cellIndex;
        this.componentIndex = componentIndex;
    }

    /**
     * Passing -1 to the two-argument constructor or to setComponentIndex also yields a cell id.
     */
    public boolean isCell(){
        return componentIndex == -1;
    }

    public boolean isComponent(){
        return !isCell();
    }

    public int getCellIndex(){
        return cellIndex;
    }

    public int getComponentIndex(){
        return componentIndex;
    }

    public void setCellIndex(int index){
        cellIndex = index;
    }

    public void setComponentIndex(int index){
        componentIndex = index;
    }

    /**
     * A cell id prints -1 as its component index.
     */
    public String toString(){
        return "CellOrComponentId: " + cellIndex + ", " + componentIndex;
    }

}
