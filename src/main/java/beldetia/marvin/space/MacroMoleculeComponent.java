package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import net.java.games.jogl.GL;

/**
 * GraphicComponent class for MacroMolecules and PDB structures.
 *
 */
public class MacroMoleculeComponent extends GraphicComponent
{
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    protected static final double DEFAULT_STICK_RADIUS = 0.15;
    protected static final double DEFAULT_LINE_WIDTH = 2.0;

    /**
     * Element type 1 is used as a literal in this class for the whole MacroMolecule, so these
     * values must stay different from it.
     */
    protected static final int COMPONENT_TYPE_ATOM = 2;
    protected static final int COMPONENT_TYPE_BOND = 3;
    protected static final int COMPONENT_TYPE_MOLECULE = 4;

    protected double ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;

    protected int colorType = 1;
    protected boolean drawHydrogens = false;
    protected boolean showLabels = false;
    protected boolean initialised = false;
    
    private MacroMolecule macroMolecule = null;
    private ArrayList components = null;

    /**
     * Default constructor.
     */
    protected MacroMoleculeComponent() {
        // This constructor leaves macroMolecule and components null. draw then does nothing, but
        // the methods that loop over components need the list to be set first.
        super();
    }

    /**
     * Constructor for a MacroMoleculeComponent from a MacroMolecule.
     * @param macroMolecule a <code>MacroMolecule</code>
     */
    public MacroMoleculeComponent(MacroMolecule macroMolecule) {
        super();
        this.macroMolecule = macroMolecule;
        // The visualizers must exist before the bounding box is computed from their atoms.
        initComponents();
        setBoundingBox();
    }

    /**
     * Implementation of the abstract method from GraphicComponent.
     * Calls the molecule visualizers draw methods of each contained MacroMolecule components.
     */
    public void draw() {
        if (gl != null && macroMolecule != null) {
            if (!initialised) {
                // initDraw is retried on every draw until all visualizers initialise without an
                // exception. After a failure, the visualizers that had succeeded are initialised
                // again on the next attempt, and drawing still goes ahead in the current frame.
                initialised = initDraw();
            }
            for (int i = 0; i < components.size(); i++) {
                ((MoleculeVisualizer)components.get(i)).draw();
            }
        }
    }

    /**
     * @return true if this GraphicComponent has a 2D part to draw
     */
    public boolean has2DPart() {
        return false;
    }

    /**
     * It's just an empty method in this class.
     */
    public void draw2DPart() {
    }

    /**
     * @return true if this GraphicComponent has a transparent part to draw
     */
    public boolean hasTransparentPart() {
        // Always true. drawTransparentPart asks each visualizer in turn, so visualizers without a
        // transparent part are skipped there.
        return true;
    }

    /**
     * Calls the drawTransparentPart methods of each containing
     * MoleculeVisualizers that has a transparent part to draw.
     * @see draw
     */
    public void drawTransparentPart() {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer component =
                (MoleculeVisualizer)components.get(i);
            if (component.hasTransparentPart()) {
                component.drawTransparentPart();
            }
        }
    }

    /**
     * Iterates through the MacroMolecule components, and creates
     * visualizers controlling them.
     */
    private void initComponents() {
        components = new ArrayList();
        
        MacroMolecule.ComponentIterator mi = macroMolecule.getIterator();
        int chain_ind = 0;
        // The list follows the iterator order, and each position is the component part id used by
        // picking and by ComponentElement. Hetero components that are neither ligand, water nor
        // ion get no visualizer and no index.
        while (mi.hasNext()) {
            MacroMolecule.Component component = mi.next();
            if (component instanceof MacroMolecule.Polymer) {
                // A polymer visualizer for polymer chains
                PolymerVisualizer visualizer =
                    new PolymerVisualizer((MacroMolecule.Polymer) component, this);
                // Chain numbers count polymers only, starting from 0 in iterator order. Ligands,
                // waters and ions do not advance them.
                visualizer.setChainNumber(chain_ind++);
                components.add(visualizer);
            } else if (component instanceof MacroMolecule.HeteroComponent) {
                MacroMolecule.HeteroComponent hetero =
                    (MacroMolecule.HeteroComponent) component;
                if (hetero.isLigand()) {
                    // MoleculeComponent will control ligands
                    components.add(new MoleculeComponent(hetero, this));
                } else if (hetero.isWater()) {
                    // A water visualizer for waters
                    components.add(new WaterVisualizer(hetero, this));
                } else if (hetero.isIon()) {
                    // Ion visualizer for ions
                    components.add(new IonVisualizer(hetero, this));
                }
            }
        }
        
        // Initialising draw properties
        Enumeration propertyNames = this.drawProperties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            // Stored properties are replayed to every visualizer without the prefix routing of
            // setDrawProperty, so a "Water." key also reaches polymers and ligands here.
            setVisualizerProperty(key, drawProperties.getProperty(key));
        }
    }

    /**
     * @return a <code>String</code> name if available. if not, writes "Unknown" as a name.
     */
    public String getName() {
        String value = macroMolecule.getName();
        if (value == null || value.length() == 0) {
            value = "Unknown";
        }
        return value;
    }

    /**
     * Returns an iterator over all MacroMolecule components controlled by this GraphicComponent
     * wrapped by a visualizer.
     * @return an <code>Iterator</code> object.
     */
    public Iterator getComponentIterator() {
        return components.iterator();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the indexes used for
     * drawing and picking.
     */
    public ArrayList getComponents() {
        return components;
    }

    public MoleculeVisualizer getComponent(int index) {
        return (MoleculeVisualizer) components.get(index);
    }

    /**
     * Sets the OpenGL context for this component and it's visualizers.
     * @param gl the GL object.
     */
    public void setGL(GL gl) {
        this.gl = gl;
        // Each visualizer keeps its own GL reference, so each must be given the new context too.
        for (int i = 0; i < components.size(); i++) {
            ((MoleculeVisualizer)components.get(i)).setGL(gl);
        }
    }

    /**
     * Sets the bounding box of this component.
     */
    void setBoundingBox() {
        // Adds 2 units on every side. For example, visible atoms spanning x from 0 to 10 give a
        // box from -2 to 12.
        float margin = 2;
        boundingBox.clear();
        
        for (int i = 0; i < components.size(); i++) {
            // Only visible visualizers that expose atoms contribute, and within them only visible
            // atoms.
            if (((MoleculeVisualizer)components.get(i)).isVisible() &&
                components.get(i) instanceof MoleculeIterators.MoleculeInterface) {
                setBoundingBox((MoleculeVisualizer)components.get(i),
                               (MoleculeIterators.MoleculeInterface)components.get(i));
            }
        }

        boundingBox.setMin(boundingBox.minx() - margin,
                boundingBox.miny() - margin,
                boundingBox.minz() - margin);
        boundingBox.setMax(boundingBox.maxx() + margin,
                boundingBox.maxy() + margin,
                boundingBox.maxz() + margin);

        boundingBox.ready();
    }

    /**
     * Adds the list of visible atoms to the bounding box
     */
    private void setBoundingBox(MoleculeVisualizer spco, MoleculeIterators.MoleculeInterface mi) {
        // drawHydrogens decides whether hydrogens are iterated at all, so it also affects the box
        // extent.
        MoleculeIterators.AtomIteratorInterface ati = mi.getAtomIterator(drawHydrogens);
        for (ati.reset(); ati.hasNext(); ati.next()) {
            if (spco.isAtomVisible(ati.current())) {
                boundingBox.setWithCondition(
                        ati.getX(), ati.getY(), ati.getZ());
            }
        }
    }

    /**
     * Implementation of the initialise method. Performs initialisations before
     * the draw method can be called.
     *
     * @return true if the initialisation succeeded
     */
    private boolean initDraw() {
        try {
            for (int i = 0; i < components.size(); i++) {
                ((MoleculeVisualizer)components.get(i)).initDraw();
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Draws the atoms of the visible visualizers in the given render mode.
     */
    protected void drawSelection(int mode) {
        drawAtomSelection(mode);
    }

    private void drawAtomSelection(int mode) {
        // Selection is drawn flat white with lighting and face culling off. Both are switched back
        // on afterwards, whatever their earlier state was.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glColor3d(1., 1., 1.);

        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer cmp =
            (MoleculeVisualizer)components.get(i);
            if (cmp.isVisible()) {
                if (mode == GL.GL_SELECT) {
                    // The list index is pushed as the name, so the hit record carries the index
                    // that processAtomHit passes to components.get. The list must not be reordered
                    // between drawing for selection and reading the hits.
                    gl.glPushName(i);
                }
                cmp.drawAtomSelection(mode);
                if (mode == GL.GL_SELECT) {
                    gl.glPopName();
                }
            }
        }
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Returns the coordinates of a particular ComponentElement.
     * @param element is an element of this graphic component
     * @param coordinates a float array that receives the coordinates of the element
     */
    public void getCoordinates(ComponentElement element, float[] coordinates) {
        // Element type 1 stands for the whole MacroMolecule. It is checked before the list lookup
        // because its component part id is not a visualizer index. The coordinates array must hold
        // at least three values, and it is left unchanged for element types not handled below.
        if (element.getElementType() == 1 &&
                boundingBox != null) {
            float[] center =
                boundingBox.getBoundingCenter();
            coordinates[0] = center[0];
            coordinates[1] = center[1];
            coordinates[2] = center[2];
            return;
        }
        MoleculeVisualizer spco =
            (MoleculeVisualizer) components.get(element.getComponentPartId());

        if (element.getElementType() == COMPONENT_TYPE_MOLECULE) {
            float[] center =
                spco.getBoundingBox().getBoundingCenter();
            coordinates[0] = center[0];
            coordinates[1] = center[1];
            coordinates[2] = center[2];
        } else if (element.getElementType() == COMPONENT_TYPE_ATOM &&
                   spco instanceof MoleculeIterators.MoleculeInterface) {
            coordinates[0] =
                    ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getX(element.getElementIndex());
            coordinates[1] =
                    ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getY(element.getElementIndex());
            coordinates[2] =
                    ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getZ(element.getElementIndex());
        } 
    }

    /**
     * Implementation of the abstract method in GraphicComponent class.
     */
    public ComponentElement getComponentElement() {
        // When this component is not active, the first selected visualizer becomes the picked item
        // as a whole molecule. If none is selected, the previous pickedItem is returned unchanged.
        if (!active) {
            for (int i=0;i<components.size();i++) {
                if (((MoleculeVisualizer)components.get(i)).isSelected()) {
                    pickedItem = new ComponentElement(this, i,
                            COMPONENT_TYPE_MOLECULE, 0);
                    break;
                }
            }
        } else {
            pickedItem = new ComponentElement(this, 1, 0);
        }
        return pickedItem;
    }       
 
    /**
     * Returns a short description about a certain element.
     * @param element the component element
     * @return the description string
     */
    public String getDescription(ComponentElement element) {
        if (element.getElementType() == 1) {
            return getName();
        }
        return ((MoleculeVisualizer)components.get(
                element.getComponentPartId())).getDescription(element);
    }

    /**
     * @return true if at least one contained visualizer is visible.
     */
    public boolean isVisible() {
        // With no visualizers this returns false, even if this component's own visible flag is
        // set.
        for (int i=0; i < components.size(); i++) {
            if (((MoleculeVisualizer)components.get(i)).isVisible()) {
                return true;
            }
        }
        return false;
    }
 
    /**
     * Implementation of the abstract method in GraphicComponent class.
     */
    public boolean isVisible(ComponentElement element) {
        // A component part answers with its visualizer's visibility. Otherwise the answer is this
        // component's own flag, kept by setVisible.
        if (element.isComponentPart()) {
            return getComponent(element.getComponentPartId()).isVisible();
        } else {
            return visible;
        }
    }

    /**
     * Calls the contained visualizers setVisible method.
     */
    public void setVisible(boolean visible) {
        // Sets this component's own flag as well, so isVisible(element) for the whole component
        // agrees with the visualizers.
        super.setVisible(visible);
        for (int i=0; i < components.size(); i++) {
            ((MoleculeVisualizer)components.get(i)).setVisible(visible);
        }
    }
 
    /**
     * @see MoleculeVisualizer
     */
    public void hideSelected() {
        for (int i=0; i < components.size(); i++) {
            ((MoleculeVisualizer)components.get(i)).hideSelected();
        }
        // Hiding changes which atoms are visible, so the bounding box is rebuilt from the atoms
        // that remain.
        setBoundingBox();
    }
      
    /**
     * @see MoleculeVisualizer
     */
    public void hideUnselected() {
        for (int i=0; i < components.size(); i++) {
            ((MoleculeVisualizer)components.get(i)).hideUnselected();
        }
        setBoundingBox();
    }

    /**
     * Clears the current selection and selects the picked atom only.
     */
    public void exclusiveSelection() {
        if (pickedItem == null) {
            return;
        }
        // The whole selection is cleared even when the pick is not an atom. pickedItem is reset
        // afterwards, so a second call without a new pick does nothing.
        unSelect();
        
        MoleculeVisualizer spco;
        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            spco = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                spco.selectAtom(pickedItem.getElementIndex());
            }
        }
        pickedItem = null;
    }     
 
    /**
     * Extends the current selection with the picked item
     * (see exclusiveSelection).
     */
    public void extendSelection() {
        if (pickedItem == null) {
            return;
        }
        
        // A pick that is already selected returns early without resetting pickedItem.
        if (isSelected(pickedItem)) {
            return;
        }

        MoleculeVisualizer spco;
        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            spco = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                spco.selectAtom(pickedItem.getElementIndex());
            }
        }
        pickedItem = null;
    }

    /**
     * Inverts the current selection with the picked item.
     * If the picked item was selected in the last picking event, it
     * will be deselected, else it will be selected.
     * (see exclusiveSelection).
     */
    public void invertSelection() {
        if (pickedItem == null) {
            return;
        }

        MoleculeVisualizer spco;
        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            spco = (MoleculeVisualizer)components.get(pickedItem.getComponentPartId());
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                int index = pickedItem.getElementIndex();
                // Toggles only the picked atom. Picks in visualizers that do not expose atoms are
                // left alone.
                if (spco.isSelectedAtom(index)) {
                    spco.unSelectAtom(index);
                } else {
                    spco.selectAtom(index);
                }
            }
        }
        pickedItem = null;
    }     

    /**
     * Selects the whole MacroMolecule.
     */
    public void select() {
        super.select();
        // Also, need to select all components
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco = (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                spco.select();
            }
            }
        }

    /**
     * Unselects the whole MacroMolecule.
     */
    public void unSelect() {
        super.unSelect();
	// Also, need to unselect all components
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco = (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                spco.unSelect();
                }
            }
        }

    /**
     * Calls MoleculeVisualizers selectComponentElementsInside method.
     * @see MoleculeVisualizer
     */
    public void selectComponentElementsInside(BoundingBox boundingBox) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco = (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                spco.selectComponentElementsInside(boundingBox);
                }
            }
        }

    /**
     * Returns true if there is any selected atom.
     * @return true if there is any selection in this component.
     */
    public boolean hasSelectedElements() {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco = (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeIterators.MoleculeInterface) {
                // Only atom selections count, so a visualizer that reports itself selected but has
                // no selected atoms does not make this true.
                if (spco.selectedAtomCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines the picked element for the last picking event.
     * @param hits picking hits
     * @return the depth of the picked item
     */
    protected double touchObject(int hits) {
        int buf_ind = 0;
        pickedItem = null;

        float []viewMatrix = new float[16];
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, viewMatrix);

        // A one-element array lets processAtomHit update the depth seen by this method, and -1
        // marks that no atom has been accepted yet. With zero hits this returns -1 and pickedItem
        // stays null.
        double []maxDepth = new double[1];
        maxDepth[0] = -1;

        for (int i = 0; i < hits; i++) {
            int atom_count = selectBuf.get(buf_ind++);
            float zmin = selectBuf.get(buf_ind++) / (float) 0x7fffffff;
            float zmax = selectBuf.get(buf_ind++) / (float) 0x7fffffff;
            int component_ind = selectBuf.get(buf_ind++);
            
            // Each hit record is read as exactly five ints: name count, minimum depth, maximum
            // depth, the component index pushed in drawAtomSelection, and the atom index. The
            // post-increment passes the atom index position and then steps past it, so the next
            // record starts right after.
            processAtomHit(component_ind, buf_ind++, maxDepth, viewMatrix);
        }

        if (pickedItem != null) {
        }
        return maxDepth[0];
    }

    /**
     * Private method for processing atom hits after picking.
     * @param subcomponent_ind index of the component
     * @param atom_ind atom index
     * @param maxDepth the depth of the picked item
     * @param viewMatrix the current view matrix
     */
    private void processAtomHit(int subcomponent_ind, int atom_ind,
            double[] maxDepth, float[] viewMatrix) {

        MoleculeVisualizer spco =
            (MoleculeVisualizer) components.get(subcomponent_ind);
        
        if (!(spco instanceof MoleculeIterators.MoleculeInterface)) {
            return;
        }

        // Calculate depth for atoms
        int x = GeomCalc.newVector(
        ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getX(selectBuf.get(atom_ind)),
        ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getY(selectBuf.get(atom_ind)),
        ((MoleculeIterators.MoleculeInterface)spco).getAtomProperty().getZ(selectBuf.get(atom_ind)));
        // The modelview matrix read in touchObject turns model coordinates into eye coordinates.
        // For example, a pure translation of -10 along z moves an atom at z = 0 to z = -10.
        GeomCalc.multVectorWithMatrix(x, viewMatrix);
        if (maxDepth[0] == -1) {
            maxDepth[0] = GeomCalc.getZ(x);
            pickedItem = new ComponentElement(this, subcomponent_ind,
                    COMPONENT_TYPE_ATOM, selectBuf.get(atom_ind));
        } else {
            // In eye space the view looks down the negative z axis, so a larger z after the
            // modelview transform means the atom is closer to the viewer. The strict comparison
            // keeps the first of several hits with equal depth.
            if (GeomCalc.getZ(x) > maxDepth[0]) {
                maxDepth[0] = GeomCalc.getZ(x);
                pickedItem = new ComponentElement(this, subcomponent_ind,
                        COMPONENT_TYPE_ATOM, selectBuf.get(atom_ind));
            }
        }
        // The vector is addressed by an int handle from GeomCalc.newVector and is released here,
        // after its z has been read.
        GeomCalc.deleteVector(x);
    }

    /**
     * Returns true if this graphic component (or a part of it) can be
     * transformed with the given operation. Iterates through
     * the contained MoleculeVisualizers, and calls their isControllable method.
     * @param transformationType the type of the transformation
     * @return true if the transformation can be applied
     */
    public boolean isControllable(String transformationType) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco =
                (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeComponent) {
                if (((MoleculeComponent)spco).isControllable(transformationType)) {
                    // Besides answering, this sets pickedItem to the first controllable ligand.
                    // Only MoleculeComponent visualizers are asked, so polymers, waters and ions
                    // never make this return true.
                    pickedItem = new ComponentElement(this, i,
					COMPONENT_TYPE_MOLECULE, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Translates the selected MoleculeVisualizer with the given translation vector.
     * @param trVector a vector that describes the translation
     */
    public void translate(float[] trVector) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco =
                (MoleculeVisualizer)components.get(i);
            // Only the first selected ligand is moved, because the loop returns after it. Other
            // selected ligands stay in place.
            if (spco instanceof MoleculeComponent && spco.isSelected()) {
                ((MoleculeComponent)spco).translate(trVector);
                notifyCoordinateChange();
                return;
            }
        }
    }

    /**
     * Rotates the selected MoleculeVisualizer with the given angle parameters.
     * @param center the center of the rotation
     */
    public void rotate(float[] center, float[] anchor_projected) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer spco =
                (MoleculeVisualizer)components.get(i);
            if (spco instanceof MoleculeComponent && spco.isSelected()) {
                ((MoleculeComponent)spco).rotate(center, anchor_projected);
                notifyCoordinateChange();
                return;
            }
        }
    }


    /**
     * Sets a draw property globally for this MacroMolecule component.
     * Iterates through the all contained MoleculeVisualizers and sets
     * thier draw property. Property changes that are specific to a certain
     * components (polymer, ligand, etc.) given with a previous prefix like
     * "MacroMolecule" in this case. Other properties will be globally set for
     * the whole MacroMolecule.
     * @see PolymerVisualizer
     */
    private void setVisualizerProperty (String key, String value) {
        for (int i = 0; i < components.size(); i++) {
            ((MoleculeVisualizer) components.get(i)).setDrawProperty(key, value);
        }
    }

    /**
     * Sets a draw property for a specific part of this MacroMolecule.
     */
    private void setVisualizerProperty (String key, String value, Class c) {
        for (int i = 0; i < components.size(); i++) {
            // This is an exact class comparison, so an instance of a subclass of c does not
            // receive the property.
            if (components.get(i).getClass() == c) {
                ((MoleculeVisualizer) components.get(i)).setDrawProperty(key, value);
            }
        }
    }

    private void setVisualizerProperty (String key, String value,
            MoleculeVisualizer v) {
        v.setDrawProperty(key, value);
    }

    /**
     * Forwarding property changes to the specific MoleculeComponents.
     */
    public void setDrawProperty(String key, String value) {
        // The value is stored first, whether or not a branch below forwards it. Keys that match
        // none of the branches reach no visualizer.
        storeDrawProperty(key, value);
        // using an order from the most specific to the most general contexts
        if (key.equals("DrawType")) {
            setVisualizerProperty(key, value);
        } else if (key.equals("ColorType")) {
            setVisualizerProperty(key, value);
        } else if (key.equals("Quality")) {
            setVisualizerProperty(key, value);
        } else if (key.equals("CarbonColorStyle")) {
            setVisualizerProperty(key, value);
        } else if (key.startsWith("MacroMolecule.")) {
            // Prefixed keys are passed on with the prefix intact, and only to visualizers of
            // exactly the given class.
            setVisualizerProperty(key, value, PolymerVisualizer.class);
        } else if (key.startsWith("Ligand.")) {
            setVisualizerProperty(key, value, MoleculeComponent.class);
        } else if (key.startsWith("Water.")) {
            setVisualizerProperty(key, value, WaterVisualizer.class);
        } else if (key.startsWith("Ion.")) {
            setVisualizerProperty(key, value, IonVisualizer.class);
        }
    }

    /**
     * Forwards a property change to a specific MoleculeVisualizer.
     * @see MoleculeVisualizer
     */
    public void setDrawProperty(String key, String value, MoleculeVisualizer v) {
        // endsWith lets prefixed keys such as "Ligand.DrawType" through, while Quality must match
        // exactly. Any other key is ignored here and, unlike in the two-argument setDrawProperty,
        // it is not stored.
        if (key.endsWith("DrawType")) {
            setVisualizerProperty(key, value, v);
        } else if (key.endsWith("ColorType")) {
            setVisualizerProperty(key, value, v);
        } else if (key.equals("Quality")) {
            setVisualizerProperty(key, value, v);
        }
    }

/**
 * Common interface of the visualized components in a MacroMoleculeComponent:
 * PolymerVisualizer, MoleculeComponent (for ligands),
 * IonVisualizer, WaterVisualizer.
 */
public interface MoleculeVisualizer {
    MacroMoleculeComponent getMacroMoleculeComponent();

    String getName();

    void initDraw();

    boolean hasTransparentPart();

    void drawTransparentPart();

    void draw();

    void selectAtom(int atomIndex);

    void unSelectAtom(int atomIndex);

    boolean isSelectedAtom(int atomIndex);

    int selectedAtomCount();

    String getDescription(ComponentElement element);

    boolean isSelected();

    void select();

    void unSelect();

    void selectComponentElementsInside(BoundingBox box);

    void drawAtomSelection(int mode);

    void setGL(GL gl);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isAtomVisible(int atomIndex);

    int getVisibleAtomCount();

    void hideSelected();

    void hideUnselected();

    boolean isHighlighted();

    void setHighlighted(boolean highlighted);

    Color getColor();

    int getColorType();

    BoundingBox getBoundingBox();

    /**
     * Get draw properties with needed prefix.
     */
    String getDrawProperty(String key);
 
    /**
     * Set exact given draw property <b>without</b> any prefix.
     */
    void setDrawProperty(String key, String value);
}
}
