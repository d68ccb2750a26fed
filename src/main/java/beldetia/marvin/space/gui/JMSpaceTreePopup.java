/*
 * Builds the right-click popup for a tree of scene components and keeps its menu items in step
 * with whichever tree node is selected. The constructor creates the fixed Selected, Visible and
 * Close items. createMenus builds one "Properties" submenu per kind of component, plus one Quality
 * submenu that they all share. getMenu reads the tree's last selected object, copies its current
 * draw, color and quality settings into the matching radio and check items, and returns the
 * submenu for that kind. The caller passes that submenu to addMenu and later takes it out with
 * removePreviouslyAddedMenu. Every item handler sends a property name and a value to the
 * GraphicScene through processComponentEvent and then refreshes the scene, acting on whatever node
 * is selected at the moment of the click.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.IonVisualizer;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PharmacophoreArrow;
import beldetia.marvin.space.PharmacophorePoint;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.WaterVisualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;

public class JMSpaceTreePopup extends JPopupMenu implements ActionListener {
    private final GraphicScene graphicScene;
    private final JMSpaceTree tree;
    
    // components of tree popup
    static final Object[] willExpandOptions = {"Cancel", "Close Component"};
    static final String willExpandText =
    "A component is about to be closed.\n" +
    "Click \"Cancel\" to prevent it.";
    static final String willExpandTitle =
    "Component Will Close";
    
    /**
     * One Properties submenu per component kind, filled by createMenus; qualityMenu is shared and
     * is moved into whichever submenu addMenu installs.
     */
    JMenu ligandMenu, proteinMenu, waterMenu,
    ionMenu, phMenu, phaMenu, surfaceMenu, qualityMenu;
    JMenuItem closeMenuItem, selectNeighborhoodMenuItem, extendSelectionMenuItem;
    JCheckBoxMenuItem selectedMenuItem, visibleMenuItem;
    /**
     * The submenu most recently put into the popup by addMenu, kept so removePreviouslyAddedMenu
     * can take it out again; while it is null, removal does nothing.
     */
    JMenu previouslyAddedMenu = null;
    
    /**
     * Ligand draw-type radio items; their action commands become the value of "Ligand.DrawType" in
     * drawTypeActionPerformed, and setLigandValues selects one from the stored property.
     */
    private JRadioButtonMenuItem wireMenuItem;
    private JRadioButtonMenuItem ballMenuItem;
    private JRadioButtonMenuItem stickMenuItem;
    private JRadioButtonMenuItem ballAndWireMenuItem;
    private JRadioButtonMenuItem ballAndStickMenuItem;
    private JRadioButtonMenuItem spacefillMenuItem;
    
    /**
     * Ligand "Hydrogens" check item; no set*Values method updates it, so it keeps whatever state
     * the user last gave it.
     */
    private JCheckBoxMenuItem addHys;
    
    /**
     * Items with the "pr" prefix belong to the PolymerVisualizer submenu. They are separate
     * instances from the ligand items because a Swing component can sit in only one parent menu at
     * a time.
     */
    private JRadioButtonMenuItem prwireMenuItem;
    private JRadioButtonMenuItem prballMenuItem;
    private JRadioButtonMenuItem prstickMenuItem;
    private JRadioButtonMenuItem prballAndWireMenuItem;
    private JRadioButtonMenuItem prballAndStickMenuItem;
    private JRadioButtonMenuItem prspacefillMenuItem;

    private JCheckBoxMenuItem praddHys;
    
    /**
     * Secondary-structure radio items, nested inside the protein draw-type submenu and sent as
     * "MacroMolecule.SecondaryStructure".
     */
    private JRadioButtonMenuItem secondaryOff;
    private JRadioButtonMenuItem secondaryBackbone;
    private JRadioButtonMenuItem secondaryPipeAndPlank;
    
    /**
     * Water draw-type items; the water submenu has no color choices.
     */
    private JRadioButtonMenuItem wwireMenuItem;
    private JRadioButtonMenuItem wballMenuItem;
    private JRadioButtonMenuItem wspacefillMenuItem;
    
    /**
     * Ion draw-type items, sent as "Ion.DrawType".
     */
    private JRadioButtonMenuItem iwireMenuItem;
    private JRadioButtonMenuItem iballMenuItem;
    private JRadioButtonMenuItem ispacefillMenuItem;
    
    /**
     * Pharmacophore point type flags; each is an independent check item, but the listeners in
     * createMenus clear conflicting flags when one is ticked.
     */
    private JCheckBoxMenuItem phAcceptor;
    private JCheckBoxMenuItem phDonor;
    private JCheckBoxMenuItem phAromatic;
    private JCheckBoxMenuItem phHydrophobic;
    private JCheckBoxMenuItem phAnionic;
    private JCheckBoxMenuItem phCationic;
    private JCheckBoxMenuItem phExcluded;
    /**
     * Draw styles for pharmacophore points ("ph") and pharmacophore arrows ("pha"), in separate
     * button groups so each menu keeps its own selection.
     */
    private JRadioButtonMenuItem phfilledMenuItem;
    private JRadioButtonMenuItem phwireMenuItem;
    private JRadioButtonMenuItem phtransparentMenuItem;
    private JRadioButtonMenuItem phafilledMenuItem;
    private JRadioButtonMenuItem phawireMenuItem;
    private JRadioButtonMenuItem phatransparentMenuItem;
    
    /**
     * Ligand color choices; setLigandValues maps color type 2 to Constant and every other value to
     * CPK.
     */
    private JRadioButtonMenuItem constantMenuItem;
    private JRadioButtonMenuItem cpkMenuItem;
    
    /**
     * Protein color choices; setProteinValues maps codes 1, 2 and 3 to CPK, Constant and Residue,
     * and any other code to Chain.
     */
    private JRadioButtonMenuItem prconstantMenuItem;
    private JRadioButtonMenuItem prcpkMenuItem;
    private JRadioButtonMenuItem prresidueMenuItem;
    private JRadioButtonMenuItem prchainMenuItem;
    
    private JRadioButtonMenuItem iconstantMenuItem;
    private JRadioButtonMenuItem icpkMenuItem;
    
    /**
     * Surface draw-type items, handled by this class's own actionPerformed and sent as
     * "Surface.DrawType".
     */
    private JRadioButtonMenuItem dottedMenuItem;
    private JRadioButtonMenuItem meshMenuItem;
    private JRadioButtonMenuItem filledMenuItem;
    private JRadioButtonMenuItem transparentMenuItem;
    
    /**
     * Surface color items; setSurfaceValues maps codes 1 to 5 onto them in this order.
     */
    private JRadioButtonMenuItem constantType;
    private JRadioButtonMenuItem atomType;
    private JRadioButtonMenuItem residueType;
    private JRadioButtonMenuItem chainType;
    private JRadioButtonMenuItem epotential;
    
    /**
     * Quality items shared by every component kind; each set*Values method selects one of them
     * from that component's quality setting.
     */
    private JRadioButtonMenuItem highMenuItem;
    private JRadioButtonMenuItem mediumMenuItem;
    private JRadioButtonMenuItem lowMenuItem;
    
    /**
     * Builds the popup and all submenus at once. The neighborhood and extend-selection items are
     * created here but added only later, by getMenu, for matching selections.
     */
    public JMSpaceTreePopup(GraphicScene gs, JMSpaceTree tree) {
	graphicScene = gs;
	this.tree = tree;
	// Makes Swing show this popup in a heavyweight window, which lets it appear over heavyweight
	// components such as an AWT canvas; every submenu popup below gets the same setting.
	setLightWeightPopupEnabled(false);
	
	selectedMenuItem = new JCheckBoxMenuItem("Selected");
	visibleMenuItem = new JCheckBoxMenuItem("Visible");
	closeMenuItem = new JMenuItem("Close");
	closeMenuItem.setActionCommand("Close");
	selectNeighborhoodMenuItem = new JMenuItem("Select neighborhood");
	extendSelectionMenuItem = new JMenuItem("Extend selection to residues");
	
	add(selectedMenuItem);
	add(visibleMenuItem);
	add(closeMenuItem);
	
	// createMenus must run before any getMenu call, because getMenu touches qualityMenu and the
	// per-kind submenus that it creates.
	createMenus();
	// These five items are routed through this class's actionPerformed, which tells them apart by
	// event source.
	selectedMenuItem.addActionListener(this);
	visibleMenuItem.addActionListener(this);
	closeMenuItem.addActionListener(this);
	selectNeighborhoodMenuItem.addActionListener(this);
	extendSelectionMenuItem.addActionListener(this);
    }
    
    /**
     * Returns the Properties submenu for the selected node after loading its current settings into
     * the items, or null when nothing is selected. It also adds or removes the context-dependent
     * top-level items as a side effect.
     */
    public JMenu getMenu() {
	JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
	
	// Reset on every call, before the null check, because a previous call may have disabled them;
	// for example, after a surface disabled Quality, selecting a ligand must enable it again.
	closeMenuItem.setEnabled(true);
	qualityMenu.setEnabled(true);
	
	if (uo == null) {
	    return null;
	}
	
	// select-neighborhood enabled for only MoleculeComponents
	if (uo.getObject() instanceof MoleculeComponent) {
	    // Adding an item that is already in the popup moves it rather than duplicating it, and
	    // removing one that is absent does nothing, so repeated calls leave at most one copy.
	    add(selectNeighborhoodMenuItem);
	} else {
	    remove(selectNeighborhoodMenuItem);
	}

	// extend-selection-to-residues enabled for only Polymer-s
	if (uo.getObject() instanceof PolymerVisualizer) {
	    add(extendSelectionMenuItem);
	} else {
	    remove(extendSelectionMenuItem);
	}
	
	// Surfaces are tested first; they get the surface submenu with the Quality submenu disabled.
	if (uo.isSurfaceType()) {
	    setSurfaceValues(uo.getSurface());
	    qualityMenu.setEnabled(false);
	    return surfaceMenu;
	} else if (uo.isMoleculeVisualizer()) {
	    // The visualizer's runtime type picks the submenu. A visualizer matching none of the four
	    // types falls through to the empty Properties menu at the end.
	    MacroMoleculeComponent.MoleculeVisualizer mu = uo.getMoleculeVisualizer();
	    
	    // Close stays disabled for visualizers owned by a macro molecule component; the reset at
	    // the top enables it again for the next selection.
	    if (mu.getMacroMoleculeComponent() != null) {
	    	// Closing a single MoleculeVisualizer within a 
	    	// MacroMoleculeComponent is prohibited
	    	closeMenuItem.setEnabled(false);
	    }
	    
	    if (mu instanceof MoleculeComponent) {
		// Ligand
		setLigandValues((MoleculeComponent)mu);
		return ligandMenu;
	    } else if (mu instanceof WaterVisualizer) {
		// Water
		setWaterValues((WaterVisualizer)mu);
		return waterMenu;
	    } else if (mu instanceof IonVisualizer) {
		// Ion
		setIonValues((IonVisualizer)mu);
		return ionMenu;
	    } else if (mu instanceof PolymerVisualizer) {
		// Protein
		setProteinValues((PolymerVisualizer)mu);
		return proteinMenu;
	    }
	} else if (uo.isPharmacophoreType()) {
	    setPharmacophoreValues(uo.getPharmacophore());
	    return phMenu;
	} else if (uo.isPharmacophoreArrowType()) {
	    setPharmacophoreArrowValues(uo.getPharmacophoreArrow());
	    return phaMenu;
	} else if (uo.isMacroMoleculeComponent()) {
	    MacroMoleculeComponent mc = uo.getMacroMoleculeComponent();
	    selectedMenuItem.setState(mc.isSelected());
	    visibleMenuItem.setState(mc.isVisible());
	}

	// The fallback is a new, empty menu on each call; addMenu still adds the Quality submenu to
	// it.
	return new JMenu("Properties");
    }
    
    /**
     * A null argument, as getMenu returns for no selection, is ignored and leaves the remembered
     * menu unchanged.
     */
    public void addMenu(JMenu mu) {
	if (mu == null) {
	    return;
	}
	
	previouslyAddedMenu = mu;
	// Adding qualityMenu here takes it out of whichever submenu held it before, because it can
	// have only one parent.
	previouslyAddedMenu.add(qualityMenu);
	add(previouslyAddedMenu);
    }
    
    /**
     * The field is not cleared, so a second call only repeats a removal that has no effect; the
     * removed submenu keeps qualityMenu until the next addMenu moves it.
     */
    public void removePreviouslyAddedMenu() {
	if (previouslyAddedMenu != null) {
	    remove(previouslyAddedMenu);
	}
    }
    
    /**
     * Loads a ligand's Selected, Visible, draw type, color type and quality into the shared items.
     * Because the radio items are reused across selections, a missing or unknown value leaves the
     * previous component's choice showing.
     */
    private void setLigandValues(MoleculeComponent mo) {
	selectedMenuItem.setState(mo.isSelected());
	visibleMenuItem.setState(mo.isVisible());
	// The prefixed key is read first and the bare key is the fallback; for example, if only
	// "DrawType" = "Stick" is set, Stick is selected.
	String type = mo.getDrawProperty("Ligand.DrawType");
	if (type == null) {
	    type = mo.getDrawProperty("DrawType");
	}
	// A missing draw type only logs a message; matching below ignores case, so "spacefill" selects
	// Spacefill.
	if (type == null) {
	    System.out.println("DrawType is not properly set in Ligand.");
	} else if (type.equalsIgnoreCase("Wire")) {
	    wireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Ball")) {
	    ballMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("BallAndWire")) {
	    ballAndWireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("BallAndStick")) {
	    ballAndStickMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Stick")) {
	    stickMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Spacefill")) {
	    spacefillMenuItem. setSelected(true);
	} else {
	    System.out.println("Unknown drawing type in Ligand: " +type);
	}
	
	switch (mo.getColorType()) {
	case 2:
	    constantMenuItem.setSelected(true);
	    break;
	default:
	    cpkMenuItem.setSelected(true);
	}
	
	// Quality uses the same prefixed-then-bare lookup; an unrecognised value is ignored without a
	// message.
	type = mo.getDrawProperty("Ligand.Quality");
	if (type == null) {
	    type = mo.getDrawProperty("Quality");
	}
	if (type == null) {
	    System.out.println("Quality is not properly set in Ligand.");
	} else if (type.equalsIgnoreCase("High")) {
	    highMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Medium")) {
	    mediumMenuItem.setSelected(true);
	} else if (type.equalsIgnoreCase("Low")) {
	    lowMenuItem. setSelected(true);
	}
    }
    
    /**
     * Loads a polymer's settings into the "pr" items. Unlike the ligand, only the
     * "MacroMolecule."-prefixed keys are read, with no fallback to bare keys.
     */
    private void setProteinValues(PolymerVisualizer ru) {
	selectedMenuItem.setState(ru.isSelected());
	visibleMenuItem.setState(ru.isVisible());
	
	String type = ru.getDrawProperty("MacroMolecule.DrawType");
	if (type == null) {
	    System.out.println("DrawType is not properly set in MacroMolecule.");
	} else if (type.equalsIgnoreCase("Wire")) {
	    prwireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Ball")) {
	    prballMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("BallAndWire")) {
	    prballAndWireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("BallAndStick")) {
	    prballAndStickMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Stick")) {
	    prstickMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Spacefill")) {
	    prspacefillMenuItem. setSelected(true);
	} else {
	    System.out.println("Unknown drawing type in MacroMolecule: " +type);
	}
	
	// For example, a color type of 0 or 4 falls to the default branch and shows Chain.
	switch (ru.getColorType()) {
	case 1:
	    prcpkMenuItem.setSelected(true);
	    break;
	case 2:
	    prconstantMenuItem.setSelected(true);
	    break;
	case 3:
	    prresidueMenuItem.setSelected(true);
	    break;
	default:
	    prchainMenuItem.setSelected(true);
	}
	
	// A missing quality logs a message; an unknown value leaves the shared quality item unchanged.
	type = ru.getDrawProperty("MacroMolecule.Quality");
	if (type == null) {
	    System.out.println("Quality is not properly set in MacroMolecule.");
	} else if (type.equalsIgnoreCase("High")) {
	    highMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Medium")) {
	    mediumMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Low")) {
	    lowMenuItem. setSelected(true);
	}
	
	// A missing value only logs a message, and "Off" is matched case-sensitively while "BackBone" is
	// not. Anything unrecognised shows Pipe and Plank.
	type = ru.getDrawProperty("MacroMolecule.SecondaryStructure");
	if (type == null) {
	    System.out.println("SecondaryStructure is not properly set in MacroMolecule.");
	} else if (type.equals("Off")) {
	    secondaryOff.setSelected(true);
	} else if (type.equalsIgnoreCase("BackBone")) {
	    secondaryBackbone.setSelected(true);
	} else {
	    secondaryPipeAndPlank.setSelected(true);
	}
    }
    
    /**
     * Loads water settings; only draw type and quality are read, matching the water submenu, which
     * has no color choices.
     */
    private void setWaterValues(WaterVisualizer wu) {
	selectedMenuItem.setState(wu.isSelected());
	visibleMenuItem.setState(wu.isVisible());
	
	String type = wu.getDrawProperty("Water.DrawType");
	if (type == null) {
	    System.out.println("DrawType is not properly set in Water.");
	} else if (type.equalsIgnoreCase("Wire")) {
	    wwireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Ball")) {
	    wballMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Spacefill")) {
	    wspacefillMenuItem. setSelected(true);
	} else {
	    System.out.println("Unknown drawing type in Water: " +type);
	}
	
	type = wu.getDrawProperty("Water.Quality");
	if (type == null) {
	    System.out.println("Quality is not properly set in Water.");
	} else if (type.equalsIgnoreCase("High")) {
	    highMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Medium")) {
	    mediumMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Low")) {
	    lowMenuItem. setSelected(true);
	}
    }
    
    /**
     * Loads ion settings; color type 2 shows Constant and any other value shows CPK.
     */
    private void setIonValues(IonVisualizer iu) {
	selectedMenuItem.setState(iu.isSelected());
	visibleMenuItem.setState(iu.isVisible());
	
	String type = iu.getDrawProperty("Ion.DrawType");
	if (type == null) {
	    System.out.println("DrawType is not properly set in Ion.");
	} else if (type.equalsIgnoreCase("Wire")) {
	    iwireMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Ball")) {
	    iballMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Spacefill")) {
	    ispacefillMenuItem. setSelected(true);
	} else {
	    System.out.println("Unknown drawing type in Ion: " +type);
	}
	
	switch (iu.getColorType()) {
	case 2:
	    iconstantMenuItem.setSelected(true);
	    break;
	default:
	    icpkMenuItem.setSelected(true);
	}
	
	type = iu.getDrawProperty("Ion.Quality");
	if (type == null) {
	    System.out.println("Quality is not properly set in Ion.");
	} else if (type.equalsIgnoreCase("High")) {
	    highMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Medium")) {
	    mediumMenuItem. setSelected(true);
	} else if (type.equalsIgnoreCase("Low")) {
	    lowMenuItem. setSelected(true);
	}
    }
    
    /**
     * Loads a pharmacophore point's settings. The draw type is compared case-sensitively and must
     * not be null, since it is dereferenced without a check; an unmatched value leaves the
     * previous radio item selected.
     */
    private void setPharmacophoreValues(PharmacophorePoint ph) {
	selectedMenuItem.setState(ph.isSelected());
	visibleMenuItem.setState(ph.isVisible());
	
	String type = ph.getDrawType();
	if (type.equals("Solid")) {
	    phfilledMenuItem.setSelected(true);
	} else if (type.equals("Mesh")) {
	    phwireMenuItem. setSelected(true);
	} else if (type.equals("Transparent")) {
	    phtransparentMenuItem. setSelected(true);
	}
	
	// Each of the seven type flags is mirrored into its check item independently, so combinations
	// such as Acceptor and Donor can both show as checked.
	phAcceptor.setState(ph.isAcceptor());
	phDonor.setState(ph.isDonor());
	phAromatic.setState(ph.isAromatic());
	phHydrophobic.setState(ph.isHydrophobic());
	phAnionic.setState(ph.isAnionic());
	phCationic.setState(ph.isCationic());
	phExcluded.setState(ph.isExcluded());
	// Rendering quality is numeric here: 3 shows High, 2 shows Medium, and any other value,
	// including 0, shows Low.
	switch (ph.getRenderingQuality()) {
	case 3:
	    highMenuItem.setSelected(true);
	    break;
	case 2:
	    mediumMenuItem.setSelected(true);
	    break;
	default:
	    lowMenuItem.setSelected(true);
	}
    }
    
    /**
     * Same loading as for pharmacophore points, but the arrow has no type flags and uses its own
     * draw-style items.
     */
    private void setPharmacophoreArrowValues(PharmacophoreArrow phArrow) {
	selectedMenuItem.setState(phArrow.isSelected());
	visibleMenuItem.setState(phArrow.isVisible());
	
	String type = phArrow.getDrawType();
	if (type.equals("Solid")) {
	    phafilledMenuItem.setSelected(true);
	} else if (type.equals("Mesh")) {
	    phawireMenuItem. setSelected(true);
	} else if (type.equals("Transparent")) {
	    phatransparentMenuItem. setSelected(true);
	}
	
	switch (phArrow.getRenderingQuality()) {
	case 3:
	    highMenuItem.setSelected(true);
	    break;
	case 2:
	    mediumMenuItem.setSelected(true);
	    break;
	default:
	    lowMenuItem.setSelected(true);
	}
    }
    
    /**
     * Surface draw and color types are integer codes; a code outside 1 to 4 for drawing or 1 to 5
     * for color leaves the previous item selected, while quality always selects something, with
     * Low as the default.
     */
    private void setSurfaceValues(MolecularSurfaceComponent st) {
	selectedMenuItem.setState(st.isSelected());
	visibleMenuItem.setState(st.isVisible());
	
	switch (st.getDrawType()) {
	case 1:
	    dottedMenuItem.setSelected(true);
	    break;
	case 2:
	    meshMenuItem.setSelected(true);
	    break;
	case 3:
	    filledMenuItem.setSelected(true);
	    break;
	case 4:
	    transparentMenuItem.setSelected(true);
	    break;
	}
	
	switch (st.getColorType()) {
	case 1:
	    constantType.setSelected(true);
	    break;
	case 2:
	    atomType.setSelected(true);
	    break;
	case 3:
	    residueType.setSelected(true);
	    break;
	case 4:
	    chainType.setSelected(true);
	    break;
	case 5:
	    epotential.setSelected(true);
	    break;
	}
	switch (st.getRenderingQuality()) {
	case 3:
	    highMenuItem.setSelected(true);
	    break;
	case 2:
	    mediumMenuItem.setSelected(true);
	    break;
	default:
	    lowMenuItem.setSelected(true);
	}
    }

    /**
     * Creates every submenu, radio item and check item, groups the radio items, nests the submenus
     * and attaches the listeners. Each component kind gets its own item instances so that each can
     * sit in its own menu.
     */
    private void createMenus() {
	ligandMenu = new JMenu("Properties");
	ligandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	proteinMenu = new JMenu("Properties");
	proteinMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	waterMenu = new JMenu("Properties");
	waterMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	ionMenu = new JMenu("Properties");
	ionMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	phMenu = new JMenu("Properties");
	phMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	phaMenu = new JMenu("Properties");
	phaMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	surfaceMenu = new JMenu("Properties");
	surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);

	JMenu ligandDrawType = new JMenu("Draw type");
	ligandDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu proteinDrawType = new JMenu("Draw type");
	proteinDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu waterDrawType = new JMenu("Draw type");
	waterDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu ionDrawType = new JMenu("Draw type");
	ionDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu surfaceDrawType = new JMenu("Draw type");
	surfaceDrawType.getPopupMenu().setLightWeightPopupEnabled(false);

	JMenu ligandColorType = new JMenu("Color type");
	ligandColorType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu proteinColorType = new JMenu("Color type");
	proteinColorType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu ionColorType = new JMenu("Color type");
	ionColorType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu surfaceColorType = new JMenu("Color type");
	surfaceColorType.getPopupMenu().setLightWeightPopupEnabled(false);

	JMenu ligandSurface = new JMenu("Surface");
	ligandSurface.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu proteinSurface = new JMenu("Surface");
	proteinSurface.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu pharmacophoreDrawType = new JMenu("Draw type");
	pharmacophoreDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu pharmacophoreType = new JMenu("Type");
	pharmacophoreType.getPopupMenu().setLightWeightPopupEnabled(false);
	JMenu pharmacophoreArrowDrawType = new JMenu("Draw type");
	pharmacophoreArrowDrawType.getPopupMenu().setLightWeightPopupEnabled(false);
	
	wireMenuItem = new JRadioButtonMenuItem("Wire");
	wireMenuItem.setActionCommand("Wire");
	ballMenuItem = new JRadioButtonMenuItem("Ball");
	ballMenuItem.setActionCommand("Ball");
	stickMenuItem = new JRadioButtonMenuItem("Stick");
	stickMenuItem.setActionCommand("Stick");
	ballAndWireMenuItem = new JRadioButtonMenuItem("Ball and wire");
	ballAndWireMenuItem.setActionCommand("BallAndWire");
	ballAndStickMenuItem = new JRadioButtonMenuItem("Ball and stick");
	// Defaults selected before the first getMenu call loads real values: Ball and stick for
	// ligands and proteins, Wire for water, Spacefill for ions.
	ballAndStickMenuItem.setSelected(true);
	ballAndStickMenuItem.setActionCommand("BallAndStick");
	spacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
	spacefillMenuItem.setActionCommand("Spacefill");
	
	addHys = new JCheckBoxMenuItem("Hydrogens", false);

	prwireMenuItem = new JRadioButtonMenuItem("Wire");
	prwireMenuItem.setActionCommand("Wire");
	prballMenuItem = new JRadioButtonMenuItem("Ball");
	prballMenuItem.setActionCommand("Ball");
	prstickMenuItem = new JRadioButtonMenuItem("Stick");
	prstickMenuItem.setActionCommand("Stick");
	prballAndWireMenuItem = new JRadioButtonMenuItem("Ball and wire");
	prballAndWireMenuItem.setActionCommand("BallAndWire");
	prballAndStickMenuItem = new JRadioButtonMenuItem("Ball and stick");
	prballAndStickMenuItem.setSelected(true);
	prballAndStickMenuItem.setActionCommand("BallAndStick");
	prspacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
	prspacefillMenuItem.setActionCommand("Spacefill");
	
	praddHys = new JCheckBoxMenuItem("Hydrogens", false);
	
	// The secondary-structure submenu has no initial selection; setProteinValues picks one when a
	// polymer is loaded.
	JMenu secondaryStructure = new JMenu("Secondary Structure");
	secondaryStructure.getPopupMenu().setLightWeightPopupEnabled(false);
	
	secondaryOff = new JRadioButtonMenuItem("Off");
	secondaryOff.setActionCommand("Off");
	secondaryBackbone = new JRadioButtonMenuItem("Backbone");
	secondaryBackbone.setActionCommand("Backbone");
	secondaryPipeAndPlank = new JRadioButtonMenuItem("Pipe and Plank");
	// The action command "PipeAndPlank" has no spaces, unlike its label; the listener sends the
	// command, not the label.
	secondaryPipeAndPlank.setActionCommand("PipeAndPlank");
	
	wwireMenuItem = new JRadioButtonMenuItem("Wire");
	wwireMenuItem.setActionCommand("Wire");
	wwireMenuItem.setSelected(true);
	wballMenuItem = new JRadioButtonMenuItem("Ball");
	wballMenuItem.setActionCommand("Ball");
	wspacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
	wspacefillMenuItem.setActionCommand("Spacefill");
	
	iwireMenuItem = new JRadioButtonMenuItem("Wire");
	iwireMenuItem.setActionCommand("Wire");
	iballMenuItem = new JRadioButtonMenuItem("Ball");
	iballMenuItem.setActionCommand("Ball");
	ispacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
	ispacefillMenuItem.setActionCommand("Spacefill");
	ispacefillMenuItem.setSelected(true);
	
	dottedMenuItem = new JRadioButtonMenuItem("Dot");
	dottedMenuItem.setActionCommand("Dot");
	meshMenuItem = new JRadioButtonMenuItem("Mesh");
	meshMenuItem.setActionCommand("Mesh");
	// The surface "Solid" item is the initial draw choice for surfaces.
	filledMenuItem = new JRadioButtonMenuItem("Solid");
	filledMenuItem.setActionCommand("Solid");
	filledMenuItem.setSelected(true);
	transparentMenuItem = new JRadioButtonMenuItem("Transparent");
	transparentMenuItem.setActionCommand("Transparent");
	
	constantMenuItem = new JRadioButtonMenuItem("Constant");
	constantMenuItem.setActionCommand("Constant");
	cpkMenuItem = new JRadioButtonMenuItem("CPK");
	cpkMenuItem.setActionCommand("CPK");
	cpkMenuItem.setSelected(true);
	
	prconstantMenuItem = new JRadioButtonMenuItem("Constant");
	prconstantMenuItem.setActionCommand("Constant");
	prcpkMenuItem = new JRadioButtonMenuItem("CPK");
	prcpkMenuItem.setActionCommand("CPK");
	prcpkMenuItem.setSelected(true);
	prresidueMenuItem = new JRadioButtonMenuItem("Residue");
	prresidueMenuItem.setActionCommand("Residue");
	prchainMenuItem = new JRadioButtonMenuItem("Chain");
	prchainMenuItem.setActionCommand("Chain");
	
	iconstantMenuItem = new JRadioButtonMenuItem("Constant");
	iconstantMenuItem.setActionCommand("Constant");
	icpkMenuItem = new JRadioButtonMenuItem("CPK");
	icpkMenuItem.setActionCommand("CPK");
	icpkMenuItem.setSelected(true);
	
	// Constant is the initial surface color choice; the action commands "AtomType", "ResidueType",
	// "ChainType" and "ElectrostaticPotential" are the values sent as "Surface.ColorType".
	constantType = new JRadioButtonMenuItem("Constant");
	constantType.setActionCommand("Constant");
	constantType.setSelected(true);
	atomType = new JRadioButtonMenuItem("Atom type");
	atomType.setActionCommand("AtomType");
	residueType = new JRadioButtonMenuItem("Residue type");
	residueType.setActionCommand("ResidueType");
	chainType = new JRadioButtonMenuItem("Chain type");
	chainType.setActionCommand("ChainType");
	epotential = new JRadioButtonMenuItem("Electrostatic potential");
	epotential.setActionCommand("ElectrostaticPotential");
	
	// Surface computing menu items
	JMenuItem calvdW = new JMenuItem("van der Waals");
	calvdW.setActionCommand("van der Waals");
	JMenuItem calsa = new JMenuItem("Solvent accessible");
	calsa.setActionCommand("Solvent-accessible");
	JMenuItem blob = new JMenuItem("Blobby");
	blob.setActionCommand("Blobby");
	JMenuItem conn = new JMenuItem("Connolly");
	conn.setActionCommand("Connolly");
	JMenuItem calvdW2 = new JMenuItem("van der waals");
	calvdW2.setActionCommand("van der Waals");
	JMenuItem calsa2 = new JMenuItem("Solvent accessible");
	calsa2.setActionCommand("Solvent-accessible");
	JMenuItem blob2 = new JMenuItem("Blobby");
	blob2.setActionCommand("Blobby");
	JMenuItem conn2 = new JMenuItem("Connolly");
	conn2.setActionCommand("Connolly");
	
	// Menu items for the pharmacophore objects
	phAcceptor = new JCheckBoxMenuItem("Acceptor", true);
	phAcceptor.setActionCommand("Acceptor");
	phDonor = new JCheckBoxMenuItem("Donor", false);
	phDonor.setActionCommand("Donor");
	phHydrophobic = new JCheckBoxMenuItem("Hydrophobic", false);
	phHydrophobic.setActionCommand("Hydrophobic");
	phAromatic = new JCheckBoxMenuItem("Aromatic", false);
	phAromatic.setActionCommand("Aromatic");
	phAnionic = new JCheckBoxMenuItem("Anionic", false);
	phAnionic.setActionCommand("Anionic");
	phCationic = new JCheckBoxMenuItem("Cationic", false);
	phCationic.setActionCommand("Cationic");
	phExcluded = new JCheckBoxMenuItem("Excluded", false);
	phExcluded.setActionCommand("Excluded");
	
	phfilledMenuItem = new JRadioButtonMenuItem("Solid");
	phfilledMenuItem.setActionCommand("Solid");
	phwireMenuItem = new JRadioButtonMenuItem("Mesh");
	phwireMenuItem.setActionCommand("Mesh");
	phtransparentMenuItem = new JRadioButtonMenuItem("Transparent");
	phtransparentMenuItem.setActionCommand("Transparent");
	
	phafilledMenuItem = new JRadioButtonMenuItem("Solid");
	phafilledMenuItem.setActionCommand("Solid");
	phawireMenuItem = new JRadioButtonMenuItem("Mesh");
	phawireMenuItem.setActionCommand("Mesh");
	phatransparentMenuItem = new JRadioButtonMenuItem("Transparent");
	phatransparentMenuItem.setActionCommand("Transparent");
	
	// Built once and moved into the active Properties submenu by addMenu rather than being added
	// here.
	qualityMenu = new JMenu("Quality");
	qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
	
	highMenuItem = new JRadioButtonMenuItem("High");
	highMenuItem.setActionCommand("High");
	mediumMenuItem = new JRadioButtonMenuItem("Medium");
	// Medium is the initial quality choice.
	mediumMenuItem.setSelected(true);
	mediumMenuItem.setActionCommand("Medium");
	lowMenuItem = new JRadioButtonMenuItem("Low");
	lowMenuItem.setActionCommand("Low");
	
	// Each ButtonGroup keeps exactly one item in its set selected; selecting one programmatically,
	// as the set*Values methods do, deselects the others without firing action events.
	ButtonGroup drawGroup = new ButtonGroup();
	drawGroup.add(wireMenuItem);
	drawGroup.add(ballMenuItem);
	drawGroup.add(stickMenuItem);
	drawGroup.add(ballAndWireMenuItem);
	drawGroup.add(ballAndStickMenuItem);
	drawGroup.add(spacefillMenuItem);
	
	ButtonGroup drawGroup2 = new ButtonGroup();
	drawGroup2.add(prwireMenuItem);
	drawGroup2.add(prballMenuItem);
	drawGroup2.add(prstickMenuItem);
	drawGroup2.add(prballAndWireMenuItem);
	drawGroup2.add(prballAndStickMenuItem);
	drawGroup2.add(prspacefillMenuItem);
	
	ButtonGroup secondaryStructureGroup = new ButtonGroup();
	secondaryStructureGroup.add(secondaryOff);
	secondaryStructureGroup.add(secondaryBackbone);
	secondaryStructureGroup.add(secondaryPipeAndPlank);
	
	ButtonGroup drawGroup3 = new ButtonGroup();
	drawGroup3.add(wwireMenuItem);
	drawGroup3.add(wballMenuItem);
	drawGroup3.add(wspacefillMenuItem);
	
	ButtonGroup drawGroup5 = new ButtonGroup();
	drawGroup5.add(iwireMenuItem);
	drawGroup5.add(iballMenuItem);
	drawGroup5.add(ispacefillMenuItem);
	
	ButtonGroup drawGroup4 = new ButtonGroup();
	drawGroup4.add(dottedMenuItem);
	drawGroup4.add(meshMenuItem);
	drawGroup4.add(filledMenuItem);
	drawGroup4.add(transparentMenuItem);
	
	ButtonGroup colorGroup = new ButtonGroup();
	colorGroup.add(constantMenuItem);
	colorGroup.add(cpkMenuItem);
	
	ButtonGroup colorGroup2 = new ButtonGroup();
	colorGroup2.add(prconstantMenuItem);
	colorGroup2.add(prcpkMenuItem);
	colorGroup2.add(prresidueMenuItem);
	colorGroup2.add(prchainMenuItem);
	
	ButtonGroup colorGroup5 = new ButtonGroup();
	colorGroup5.add(iconstantMenuItem);
	colorGroup5.add(icpkMenuItem);
	
	ButtonGroup colorGroup4 = new ButtonGroup();
	colorGroup4.add(constantType);
	colorGroup4.add(atomType);
	colorGroup4.add(residueType);
	colorGroup4.add(chainType);
	colorGroup4.add(epotential);
	
	// Despite its name, this group holds the quality items shared by all component kinds.
	ButtonGroup surfaceQualityGroup = new ButtonGroup();
	surfaceQualityGroup.add(highMenuItem);
	surfaceQualityGroup.add(mediumMenuItem);
	surfaceQualityGroup.add(lowMenuItem);
	
	// pharmacophore
	ButtonGroup pharmacophoreDrawGroup = new ButtonGroup();
	pharmacophoreDrawGroup.add(phfilledMenuItem);
	pharmacophoreDrawGroup.add(phwireMenuItem);
	pharmacophoreDrawGroup.add(phtransparentMenuItem);
	
	ButtonGroup pharmacophoreArrowDrawGroup = new ButtonGroup();
	pharmacophoreArrowDrawGroup.add(phafilledMenuItem);
	pharmacophoreArrowDrawGroup.add(phawireMenuItem);
	pharmacophoreArrowDrawGroup.add(phatransparentMenuItem);
	
	ligandDrawType.add(wireMenuItem);
	ligandDrawType.add(ballMenuItem);
	ligandDrawType.add(stickMenuItem);
	ligandDrawType.add(ballAndWireMenuItem);
	ligandDrawType.add(ballAndStickMenuItem);
	ligandDrawType.add(spacefillMenuItem);
	ligandDrawType.add(addHys);

	proteinDrawType.add(prwireMenuItem);
	proteinDrawType.add(prballMenuItem);
	proteinDrawType.add(prstickMenuItem);
	proteinDrawType.add(prballAndWireMenuItem);
	proteinDrawType.add(prballAndStickMenuItem);
	proteinDrawType.add(prspacefillMenuItem);
	proteinDrawType.add(praddHys);
	// Secondary Structure is nested inside the protein "Draw type" submenu rather than sitting
	// directly in the protein Properties menu.
	proteinDrawType.add(secondaryStructure);
	
	secondaryStructure.add(secondaryOff);
	secondaryStructure.add(secondaryBackbone);
	secondaryStructure.add(secondaryPipeAndPlank);

	waterDrawType.add(wwireMenuItem);
	waterDrawType.add(wballMenuItem);
	waterDrawType.add(wspacefillMenuItem);

	ionDrawType.add(iwireMenuItem);
	ionDrawType.add(iballMenuItem);
	ionDrawType.add(ispacefillMenuItem);
	
	surfaceDrawType.add(dottedMenuItem);
	surfaceDrawType.add(meshMenuItem);
	surfaceDrawType.add(filledMenuItem);
	surfaceDrawType.add(transparentMenuItem);
	
	phMenu.add(pharmacophoreType);
	pharmacophoreType.add(phAcceptor);
	pharmacophoreType.add(phDonor);
	pharmacophoreType.add(phHydrophobic);
	pharmacophoreType.add(phAromatic);
	pharmacophoreType.add(phAnionic);
	pharmacophoreType.add(phCationic);
	pharmacophoreType.add(phExcluded);
	phMenu.add(pharmacophoreDrawType);
	pharmacophoreDrawType.add(phfilledMenuItem);
	pharmacophoreDrawType.add(phwireMenuItem);
	pharmacophoreDrawType.add(phtransparentMenuItem);
	
	phaMenu.add(pharmacophoreArrowDrawType);
	pharmacophoreArrowDrawType.add(phafilledMenuItem);
	pharmacophoreArrowDrawType.add(phawireMenuItem);
	pharmacophoreArrowDrawType.add(phatransparentMenuItem);
	
	ligandColorType.add(constantMenuItem);
	ligandColorType.add(cpkMenuItem);
	proteinColorType.add(prconstantMenuItem);
	proteinColorType.add(prcpkMenuItem);
	proteinColorType.add(prresidueMenuItem);
	proteinColorType.add(prchainMenuItem);
	ionColorType.add(iconstantMenuItem);
	ionColorType.add(icpkMenuItem);
	surfaceColorType.add(constantType);
	surfaceColorType.add(atomType);
	surfaceColorType.add(residueType);
	surfaceColorType.add(chainType);
	surfaceColorType.add(epotential);
	
	ligandSurface.add(conn);
	ligandSurface.add(calvdW);
	ligandSurface.add(calsa);
	// The separator splits Blobby from the other three surface methods; the protein Surface
	// submenu below has the same layout.
	ligandSurface.addSeparator();
	ligandSurface.add(blob);
	
	proteinSurface.add(conn2);
	proteinSurface.add(calvdW2);
	proteinSurface.add(calsa2);
	proteinSurface.addSeparator();
	proteinSurface.add(blob2);

	qualityMenu.add(highMenuItem);
	qualityMenu.add(mediumMenuItem);
	qualityMenu.add(lowMenuItem);
	
	// Each Properties submenu gets its Quality submenu only later, in addMenu.
	ligandMenu.add(ligandDrawType);
	ligandMenu.add(ligandColorType);
	ligandMenu.add(ligandSurface);
	
	proteinMenu.add(proteinDrawType);
	proteinMenu.add(proteinColorType);
	proteinMenu.add(proteinSurface);
	
	waterMenu.add(waterDrawType);

	ionMenu.add(ionDrawType);
	ionMenu.add(ionColorType);

	surfaceMenu.add(surfaceDrawType);
	surfaceMenu.add(surfaceColorType);
	
	// action listeners
	ActionListener proteinDrawTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			// The "MacroMolecule.DrawType" key is the same one setProteinValues reads back, so the
			// menu shows the new value on its next opening.
			graphicScene.processComponentEvent(uo, "MacroMolecule.DrawType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };
	
	ActionListener waterDrawTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Water.DrawType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };
	
	ActionListener ionDrawTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Ion.DrawType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };
	
	// Pharmacophore point and arrow draw styles go to separate property names, so the point and
	// arrow submenus cannot be swapped without changing these keys.
	ActionListener pharmacophoreDrawTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, 
				"PharmacophorePoint.DrawType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	ActionListener pharmacophoreArrowDrawTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, 
				"PharmacophoreArrow.DrawType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	// Pharmacophore type action listeners
	ActionListener acceptorActionListener = new ActionListener() {
		// Sends the new Acceptor flag, then clears Excluded and Hydrophobic through turnOff. For
		// example, on a point with Hydrophobic checked, ticking Acceptor sends Acceptor=true and
		// then Hydrophobic=false before the refresh.
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			// The check item has already toggled when the action fires, so getState() is the new
			// value; appending "" turns it into "true" or "false".
			graphicScene.processComponentEvent(uo, "Acceptor", 
				phAcceptor.getState() + "");
			turnOff(phExcluded, uo);
			turnOff(phHydrophobic, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// Same pattern as Acceptor: Donor clears Excluded and Hydrophobic.
	ActionListener donorActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Donor", 
				 phDonor.getState() + "");
			turnOff(phExcluded, uo);
			turnOff(phHydrophobic, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// From here on, the property name is the item's action command, which createMenus sets to the
	// same word as the literal names used above; renaming a command changes the property sent.
	// Hydrophobic clears Donor, Acceptor and Excluded.
	ActionListener hydrophobicActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, ev.getActionCommand(), 
				 phHydrophobic.getState() + "");
			turnOff(phDonor, uo);
			turnOff(phAcceptor, uo);
			turnOff(phExcluded, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// Aromatic clears only Excluded, so it can coexist with every other flag.
	ActionListener aromaticActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, ev.getActionCommand(), 
				 phAromatic.getState() + "");
			turnOff(phExcluded, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// Anionic and Cationic clear each other, and both clear Excluded.
	ActionListener anionicActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, ev.getActionCommand(), 
				 phAnionic.getState() + "");
			
			turnOff(phCationic, uo);
			turnOff(phExcluded, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	ActionListener cationicActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, ev.getActionCommand(), 
				 phCationic.getState() + "");
			turnOff(phAnionic, uo);
			turnOff(phExcluded, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// Excluded clears all six other flags; each turnOff sends its own "false" event, but only for
	// flags that were checked.
	ActionListener excludedActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, ev.getActionCommand(), 
				 phExcluded.getState() + "");
			turnOff(phAcceptor, uo);
			turnOff(phDonor, uo);
			turnOff(phHydrophobic, uo);
			turnOff(phAromatic, uo);
			turnOff(phAnionic, uo);
			turnOff(phCationic, uo);
			graphicScene.refresh();
			
			// Update color and name of the pharmacophore tree node
			uo.setColor(uo.getPharmacophore().getColor());
			uo.setName(uo.getPharmacophore().getDescription());
		    }
		}
	    };
	
	// Sends "Ligand.Hydrogens" as "true" or "false"; this listener is attached only to the ligand
	// Hydrogens item.
	ActionListener ligandAddHysActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Ligand.Hydrogens",
				addHys.getState() + "");
			graphicScene.refresh();
		    }
		}
	    };
	
	ActionListener proteinAddHysActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "MacroMolecule.Hydrogens", 
				praddHys.getState() + "");
			graphicScene.refresh();
		    }
		}
	    };
	
	// The value is the item's action command: "Off", "Backbone" or "PipeAndPlank".
	ActionListener secondaryStructureListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "MacroMolecule.SecondaryStructure", 
				ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	ActionListener ligandColorTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Ligand.ColorType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	// Updates the tree node's color before sending the event. The selected visualizer is cast to
	// PolymerVisualizer, so this listener relies on the protein submenu being shown only for
	// polymers.
	ActionListener proteinColorTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    
		    if (uo != null) {
		    	MacroMoleculeComponent.MoleculeVisualizer mv = uo.getMoleculeVisualizer();
			if(ev.getActionCommand().equals("Chain")) {
				// For Chain, each byte of the chain color is doubled as an int for the node color;
				// for example, a stored 64 becomes 128.
				byte color[] = Colors.getChainColor(((PolymerVisualizer)mv).getChainNumber());
				uo.setColor(color[0]*2, color[1]*2, color[2]*2);
			} else {
				uo.setColor(((PolymerVisualizer)mv).getColor());
			}
			
			graphicScene.processComponentEvent(uo, "MacroMolecule.ColorType",
					ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	// Sets the tree node color from the ion's color, then sends "Ion.ColorType" with the chosen
	// command.
	ActionListener ionColorTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
		    if (uo != null) {
		    	MacroMoleculeComponent.MoleculeVisualizer mv = uo.getMoleculeVisualizer();
		    	if(ev.getActionCommand().equals("Constant")) {
		    		uo.setColor(((IonVisualizer)mv).getColor());
		    	} else {
		    		uo.setColor(((IonVisualizer)mv).getColor());
		    	}
			graphicScene.processComponentEvent(uo, "Ion.ColorType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	ActionListener surfaceColorTypeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Surface.ColorType", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	// One generic "Quality" property name is used for every component kind, because the quality
	// items are shared.
	ActionListener qualityActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.processComponentEvent(uo, "Quality", ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };

	// Sends the selected molecule visualizer and the chosen method's action command to the scene's
	// event handler for surface computation.
	ActionListener surfaceComputingActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
		    if (uo != null) {
			graphicScene.getEventHandler().computeSurface(uo.getMoleculeVisualizer(), 
					ev.getActionCommand());
			graphicScene.refresh();
		    }
		}
	    };
	
	// Surface draw items and ligand draw items go to this class's actionPerformed, which routes
	// them by source; every other item has its own listener below.
	dottedMenuItem.addActionListener(this);
	meshMenuItem.addActionListener(this);
	filledMenuItem.addActionListener(this);
	transparentMenuItem.addActionListener(this);
	
	wireMenuItem.addActionListener(this);
	ballMenuItem.addActionListener(this);
	stickMenuItem.addActionListener(this);
	ballAndWireMenuItem.addActionListener(this);
	ballAndStickMenuItem.addActionListener(this);
	spacefillMenuItem.addActionListener(this);
	
	addHys.addActionListener(ligandAddHysActionListener);
	
	prwireMenuItem.addActionListener(proteinDrawTypeActionListener);
	prballMenuItem.addActionListener(proteinDrawTypeActionListener);
	prstickMenuItem.addActionListener(proteinDrawTypeActionListener);
	prballAndWireMenuItem.addActionListener(proteinDrawTypeActionListener);
	prballAndStickMenuItem.addActionListener(proteinDrawTypeActionListener);
	prspacefillMenuItem.addActionListener(proteinDrawTypeActionListener);
	
	praddHys.addActionListener(proteinAddHysActionListener);
	
	secondaryOff.addActionListener(secondaryStructureListener);
	secondaryBackbone.addActionListener(secondaryStructureListener);
	secondaryPipeAndPlank.addActionListener(secondaryStructureListener);
	
	wwireMenuItem.addActionListener(waterDrawTypeActionListener);
	wballMenuItem.addActionListener(waterDrawTypeActionListener);
	wspacefillMenuItem.addActionListener(waterDrawTypeActionListener);

	iwireMenuItem.addActionListener(ionDrawTypeActionListener);
	iballMenuItem.addActionListener(ionDrawTypeActionListener);
	ispacefillMenuItem.addActionListener(ionDrawTypeActionListener);

	cpkMenuItem.addActionListener(ligandColorTypeActionListener);
	constantMenuItem.addActionListener(ligandColorTypeActionListener);

	// All four protein color items share one listener, which tells them apart by action command.
	prcpkMenuItem.addActionListener(proteinColorTypeActionListener);
	prconstantMenuItem.addActionListener(proteinColorTypeActionListener);
	prresidueMenuItem.addActionListener(proteinColorTypeActionListener);
	prchainMenuItem.addActionListener(proteinColorTypeActionListener);

	icpkMenuItem.addActionListener(ionColorTypeActionListener);
	iconstantMenuItem.addActionListener(ionColorTypeActionListener);

	constantType.addActionListener(surfaceColorTypeActionListener);
	atomType.addActionListener(surfaceColorTypeActionListener);
	residueType.addActionListener(surfaceColorTypeActionListener);
	chainType.addActionListener(surfaceColorTypeActionListener);
	epotential.addActionListener(surfaceColorTypeActionListener);

	phAcceptor.addActionListener(acceptorActionListener);
	phDonor.addActionListener(donorActionListener);
	phHydrophobic.addActionListener(hydrophobicActionListener);
	phAromatic.addActionListener(aromaticActionListener);
	phAnionic.addActionListener(anionicActionListener);
	phCationic.addActionListener(cationicActionListener);
	phExcluded.addActionListener(excludedActionListener);
	
	phfilledMenuItem.addActionListener(pharmacophoreDrawTypeActionListener);
	phwireMenuItem.addActionListener(pharmacophoreDrawTypeActionListener);
	phtransparentMenuItem.addActionListener(pharmacophoreDrawTypeActionListener);
	
	phafilledMenuItem.addActionListener(pharmacophoreArrowDrawTypeActionListener);
	phawireMenuItem.addActionListener(pharmacophoreArrowDrawTypeActionListener);
	phatransparentMenuItem.addActionListener(pharmacophoreArrowDrawTypeActionListener);

	highMenuItem.addActionListener(qualityActionListener);
	mediumMenuItem.addActionListener(qualityActionListener);
	lowMenuItem.addActionListener(qualityActionListener);
	
	// Both copies of each surface-computing item share one listener, since the action command
	// alone selects the method.
	calvdW.addActionListener(surfaceComputingActionListener);
	calsa.addActionListener(surfaceComputingActionListener);
	blob.addActionListener(surfaceComputingActionListener);
	conn.addActionListener(surfaceComputingActionListener);
	calvdW2.addActionListener(surfaceComputingActionListener);
	calsa2.addActionListener(surfaceComputingActionListener);
	blob2.addActionListener(surfaceComputingActionListener);
	conn2.addActionListener(surfaceComputingActionListener);
    }
    
    /**
     * Clears a type flag and reports it to the scene only when the flag was checked, so unchecked
     * flags produce no event. setState does not fire an ActionEvent, so this does not trigger the
     * flag's own listener.
     */
    private void turnOff(JCheckBoxMenuItem item, JMSpaceTree.UserObject uo) {
	if (item.getState()) {
	    item.setState(false);
	    graphicScene.processComponentEvent(uo, item.getActionCommand(), item.getState() + "");
	}
    }

    /**
     * Dispatches by identity of the event source. The Selected, Visible and Close branches and the
     * two selection items read the selected object directly, so they rely on a node being selected
     * when the popup is used.
     */
    public void actionPerformed(ActionEvent ev) {
	Object source = ev.getSource();
	
	if (source == selectedMenuItem) {
	    if (selectedMenuItem.getState()) {
		tree.getLastSelectedObject().setSelected();
	    } else {
		tree.getLastSelectedObject().setUnSelected();
	    }
	    graphicScene.refresh();
	} else if (source == visibleMenuItem) {
	    tree.getLastSelectedObject().setVisible(visibleMenuItem.getState());
	    // For a node that has children, the whole tree is refreshed after the visibility change; a
	    // leaf only refreshes the scene.
	    if (!tree.getLastSelectedNode().isLeaf()) {
	    	tree.refreshTree();
	    }
	    graphicScene.refresh();
	} else if (source == closeMenuItem) {
	    closeActionPerformed(ev);
	} else if (source == selectNeighborhoodMenuItem) {
	    JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
	    if (uo.getObject() instanceof MoleculeComponent) {
		// Copies the molecule's bounding box into a new box, grows it with extend(2f), and selects
		// the elements that fall inside that box in the scene's active cell.
		BoundingBox bbox = new BoundingBox();
		bbox.setWithCondition(((MoleculeComponent)(uo.getObject())).getBoundingBox());
		bbox.extend(2f);
		graphicScene.getActiveCell().selectComponentElementsInside(bbox);
		graphicScene.refresh();
	    }
	} else if (source == extendSelectionMenuItem) {
	    JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
	    // The instanceof check repeats getMenu's rule, so the action is skipped if the selection
	    // is no longer a polymer.
	    if (uo.getObject() instanceof PolymerVisualizer) {
		((PolymerVisualizer)(uo.getObject())).extendSelectionToResidues();
		graphicScene.refresh();
	    }
	} else if (source == dottedMenuItem || source == filledMenuItem || source == meshMenuItem || source == transparentMenuItem) {
	    surfaceActionPerformed(ev);
	} else if (source == wireMenuItem || source == ballMenuItem || source == spacefillMenuItem
		   || source == ballAndStickMenuItem || source == stickMenuItem || source == ballAndWireMenuItem) {
	    drawTypeActionPerformed(ev);
	}
    }
    
    // event handlers
    private void selectionActionPerformed(ActionEvent ev) {
	JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
	if (uo != null) {
	    if (uo.getObject() instanceof GraphicComponent) {
		
	    }
	    graphicScene.processComponentEvent(uo, ev.getActionCommand(), ev.getActionCommand());
	    graphicScene.refresh();
	    
	    if (ev.getActionCommand().equals("Show")) {
		uo.setVisible(true);
	    } else if (ev.getActionCommand().equals("Hide")) {
		uo.setVisible(false);
	    }
	} else {
	    DefaultMutableTreeNode node = tree.getLastSelectedNode();
	    if (node == null) {
		return;
	    }
	    graphicScene.processComponentEvent(node.getUserObject(), ev.getActionCommand(), ev.getActionCommand());
	    graphicScene.refresh();
	    if (ev.getActionCommand().equals("Show")) {
		for (int i = 0; i < node.getChildCount(); i++) {
		    // Each child node must hold a UserObject, or this cast fails.
		    JMSpaceTree.UserObject suo = (JMSpaceTree.UserObject)((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
		    suo.setVisible(true);
		}
	    } else if (ev.getActionCommand().equals("Hide")) {
		for (int i = 0; i < node.getChildCount(); i++) {
		    JMSpaceTree.UserObject suo = (JMSpaceTree.UserObject)((DefaultMutableTreeNode)node.getChildAt(i)).getUserObject();
		    suo.setVisible(false);
		}
	    }
	    tree.refreshTree();
	}
    }
    
    /**
     * Only selections that wrap a GraphicComponent can be closed; anything else is ignored without
     * a dialog.
     */
    private void closeActionPerformed(ActionEvent e) {
        JMSpaceTree.UserObject uo = tree.getLastSelectedObject();
        if (uo != null) {
          if (uo.getObject() instanceof GraphicComponent) {
	    // Options are {"Cancel", "Close Component"}, so index 0 is Cancel and the default button
	    // is "Close Component". Any other result, including -1 when the dialog is dismissed
	    // without a choice, keeps the component.
	    int n = JOptionPane.showOptionDialog(tree, willExpandText, willExpandTitle, JOptionPane.YES_NO_OPTION, 
	    		JOptionPane.QUESTION_MESSAGE, null, willExpandOptions, willExpandOptions[1]);
	    // Only an explicit "Close Component" closes it. Closing the dialog window does not.
	    if(n != 1) {
	        return;
	    }
	    // The component is removed from the scene first, then its tree node, which is found
	    // through the current selection, and the scene is redrawn last.
	    graphicScene.removeComponent((GraphicComponent)uo.getObject());
	    tree.removeCurrentNode();
	    graphicScene.refresh();
          }
        }
    }
    
    /**
     * Sends the chosen surface draw command, one of "Dot", "Mesh", "Solid" or "Transparent", to
     * the selected component.
     */
    private void surfaceActionPerformed(ActionEvent ev) {
	JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
	
	if (uo != null) {
	    graphicScene.processComponentEvent(uo, "Surface.DrawType", ev.getActionCommand());
	    graphicScene.refresh();
	}
    }
    
    /**
     * Uses "Ligand.DrawType", the key setLigandValues reads first, so the chosen style shows the
     * next time the ligand menu opens.
     */
    private void drawTypeActionPerformed(ActionEvent ev) {
	JMSpaceTree.UserObject uo =	tree.getLastSelectedObject();
	
	if (uo != null) {
	    graphicScene.processComponentEvent(uo, "Ligand.DrawType", ev.getActionCommand());
	    graphicScene.refresh();
	}
    }
}
