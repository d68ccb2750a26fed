/*
 * Builds the application's Swing menu bar and turns each menu choice into a call on the shared
 * GraphicScene. Most choices go through processEvent, with a fixed property key such as
 * "Ligand.DrawType" and the chosen item's action command as the value. Radio items sit in one
 * ButtonGroup per property, and each group shares one listener that supplies the key, so equal
 * commands such as "Wire" in different submenus stay apart. File items pass through this class's
 * own actionPerformed to private handlers that show a JFileChooser and queue the load on the event
 * thread, handing streams to MSpaceEventHandler. setValues works in the other direction, reading
 * the scene's draw properties back into the selections, and one setHelpMenu overload must be
 * called to give the Help items any behaviour.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.common.swing.modules.AboutJVM;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * A JMenuBar that is also the ActionListener for the six file and option items registered on it.
 * It tells those six apart by source object; every other item gets a dedicated anonymous listener
 * built in the constructor.
 */
public class JMSpaceMenuBar extends JMenuBar implements ActionListener {

    /**
     * Receives the property events, layout resets, surface and antialias calls. It is the parent
     * of the confirmation dialogs and the source of the values that setValues reads back, so it
     * must be non-null before any item fires.
     */
    private final GraphicScene graphicScene;
    /**
     * Used only by the File handlers, to read molecule and property streams. Surface computation
     * and labels-on-selection go to graphicScene.getEventHandler() instead, not to this field.
     */
    private final MSpaceEventHandler eventHandler;
    /**
     * Shown as-is by the Options item. It is passed in from outside, not built here, so it must be
     * non-null by the time that item is chosen.
     */
    private JMSpaceOptionsDialog optionsDialog;
    //
    private JMenuItem newMenuItem;
    /**
     * Items kept as fields are read after construction, either by actionPerformed's identity
     * checks or by setValues and the Help wiring. Items that need nothing after construction are
     * constructor locals instead.
     */
    private JMenuItem openMenuItem;
    private JMenuItem openPropertyMenuItem;
    private JMenuItem saveImageMenuItem;
    private JMenuItem loadSMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem exitMenuItem;
    //
    private JMenuItem contents;
    private JMenuItem aboutjvm;
    //
    private JRadioButtonMenuItem wireMenuItem;
    /**
     * Each target submenu (ligand, macromolecule, water, ion, pharmacophore points and arrows,
     * surface) has its own copies of these radio items, built and grouped separately. setValues
     * relies on them being distinct objects, because it selects them one property at a time.
     */
    private JRadioButtonMenuItem ballMenuItem;
    private JRadioButtonMenuItem stickMenuItem;
    private JRadioButtonMenuItem ballAndWireMenuItem;
    private JRadioButtonMenuItem ballAndStickMenuItem;
    private JRadioButtonMenuItem spacefillMenuItem;
    private JCheckBoxMenuItem addHys;
    private JRadioButtonMenuItem prwireMenuItem;
    private JRadioButtonMenuItem prballMenuItem;
    private JRadioButtonMenuItem prstickMenuItem;
    private JRadioButtonMenuItem prballAndWireMenuItem;
    private JRadioButtonMenuItem prballAndStickMenuItem;
    private JRadioButtonMenuItem prspacefillMenuItem;
    private JCheckBoxMenuItem praddHys;
    private JCheckBoxMenuItem labelsOnSelection;
    private JRadioButtonMenuItem secondaryOff;
    private JRadioButtonMenuItem secondaryBackbone;
    private JRadioButtonMenuItem secondaryPipeAndPlank;
    private JRadioButtonMenuItem wwireMenuItem;
    private JRadioButtonMenuItem wballMenuItem;
    private JRadioButtonMenuItem wspacefillMenuItem;
    private JRadioButtonMenuItem iwireMenuItem;
    private JRadioButtonMenuItem iballMenuItem;
    private JRadioButtonMenuItem ispacefillMenuItem;
    private JRadioButtonMenuItem phfilledMenuItem;
    private JRadioButtonMenuItem phwireMenuItem;
    private JRadioButtonMenuItem phtransparentMenuItem;
    private JRadioButtonMenuItem phafilledMenuItem;
    private JRadioButtonMenuItem phawireMenuItem;
    private JRadioButtonMenuItem phatransparentMenuItem;
    private JRadioButtonMenuItem constantMenuItem;
    private JRadioButtonMenuItem cpkMenuItem;
    private JRadioButtonMenuItem prconstantMenuItem;
    private JRadioButtonMenuItem prcpkMenuItem;
    private JRadioButtonMenuItem prresidueMenuItem;
    private JRadioButtonMenuItem prchainMenuItem;
    private JRadioButtonMenuItem iconstantMenuItem;
    private JRadioButtonMenuItem icpkMenuItem;
    private JRadioButtonMenuItem constantType;
    private JRadioButtonMenuItem atomType;
    private JRadioButtonMenuItem residueType;
    private JRadioButtonMenuItem chainType;
    private JRadioButtonMenuItem epotentialType;
    private JRadioButtonMenuItem ssType;
    private JRadioButtonMenuItem transparentMenuItem;
    private JRadioButtonMenuItem dottedMenuItem;
    private JRadioButtonMenuItem meshMenuItem;
    private JRadioButtonMenuItem filledMenuItem;
    private JCheckBoxMenuItem depthcue;
    private JCheckBoxMenuItem antialias;
    private JRadioButtonMenuItem highMenuItem;
    private JRadioButtonMenuItem mediumMenuItem;
    private JRadioButtonMenuItem lowMenuItem;
    private JMenuItem optionsMenuItem;
    //
    JFileChooser openMoleculesFC;
    /**
     * The choosers are fields, so each one keeps its current directory and selection between
     * openings. openMoleculesFC serves both the Open and the Add items, so a folder chosen for one
     * is where the other starts.
     */
    JFileChooser openPropertiesFC;
    JFileChooser saveImegeFC;

    /**
     * Creates every menu and item, groups the radio items, assembles the bar, and then attaches
     * listeners. The listeners only capture fields and locals; none of them runs until the user
     * picks an item, so the arguments are first dereferenced at that point.
     */
    public JMSpaceMenuBar(final GraphicScene gscene, final MSpaceEventHandler handler, JMSpaceOptionsDialog optionsDialog) {
        super();
        graphicScene = gscene;
        eventHandler = handler;
        this.optionsDialog = optionsDialog;
        //file
        final JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        // Heavyweight popups let the menus appear above heavyweight AWT components in the same
        // window. A lightweight popup is painted inside the window and can be covered by such a
        // component. Every popup menu below is set the same way for that reason.
        fileMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        newMenuItem = new JMenuItem("Open...", KeyEvent.VK_O);
        newMenuItem.setActionCommand("New");
        newMenuItem.setMnemonic(KeyEvent.VK_O);
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
        //
        openMenuItem = new JMenuItem("Add...", KeyEvent.VK_A);
        openMenuItem.setActionCommand("Open");
        openMenuItem.setMnemonic(KeyEvent.VK_A);
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
        //
        openPropertyMenuItem = new JMenuItem("Open property file...", KeyEvent.VK_A);
        openPropertyMenuItem.setActionCommand("MapProperty");
        openPropertyMenuItem.setMnemonic(KeyEvent.VK_M);
        openPropertyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Event.CTRL_MASK));
        //
        saveImageMenuItem = new JMenuItem("Save image as...", KeyEvent.VK_I);
        saveImageMenuItem.setActionCommand("CaptureImage");
        saveImageMenuItem.setMnemonic(KeyEvent.VK_I);
        //
        closeMenuItem = new JMenuItem("Close");
        closeMenuItem.setActionCommand("Close");
        //
        exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.setMnemonic(KeyEvent.VK_X);
        exitMenuItem.setActionCommand("Exit");
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.ALT_MASK));
        //
        loadSMenuItem = new JMenuItem("Load surface...");
        loadSMenuItem.setActionCommand("Load Surface");
        //display
        final JMenu displayMenu = new JMenu("Display");
        displayMenu.setMnemonic(KeyEvent.VK_D);
        displayMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu drawTypeMenu = new JMenu("Draw type");
        drawTypeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu ligandMenu = new JMenu("Ligand");
        ligandMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        final JMenu macroMenu = new JMenu("MacroMolecule");
        macroMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu secondaryMenu = new JMenu("Secondary Structure");
        secondaryMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu waterMenu = new JMenu("Water");
        waterMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu ionMenu = new JMenu("Ion");
        ionMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu pharmPointMenu = new JMenu("Pharmacophore point");
        pharmPointMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu pharmArrowMenu = new JMenu("Pharmacophore arrow");
        pharmArrowMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu surfaceDrawMenu = new JMenu("Surface");
        surfaceDrawMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        wireMenuItem = new JRadioButtonMenuItem("Wire");
        wireMenuItem.setActionCommand("Wire");
        //
        ballMenuItem = new JRadioButtonMenuItem("Ball");
        ballMenuItem.setActionCommand("Ball");
        //
        stickMenuItem = new JRadioButtonMenuItem("Stick");
        stickMenuItem.setActionCommand("Stick");
        //
        ballAndWireMenuItem = new JRadioButtonMenuItem("Ball and wire");
        ballAndWireMenuItem.setActionCommand("BallAndWire");
        //
        ballAndStickMenuItem = new JRadioButtonMenuItem("Ball and stick");
        // The one preselected item in each group is the initial default shown to the user.
        // ButtonGroup.add keeps it, because each group below is given at most one preselected
        // item.
        ballAndStickMenuItem.setSelected(true);
        ballAndStickMenuItem.setActionCommand("BallAndStick");
        //
        spacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
        spacefillMenuItem.setActionCommand("Spacefill");
        //
        addHys = new JCheckBoxMenuItem("Hydrogens", false);
        //
        prwireMenuItem = new JRadioButtonMenuItem("Wire");
        prwireMenuItem.setActionCommand("Wire");
        prwireMenuItem.setSelected(true);
        //
        prballMenuItem = new JRadioButtonMenuItem("Ball");
        prballMenuItem.setActionCommand("Ball");
        //
        prstickMenuItem = new JRadioButtonMenuItem("Stick");
        prstickMenuItem.setActionCommand("Stick");
        //
        prballAndWireMenuItem = new JRadioButtonMenuItem("Ball and wire");
        prballAndWireMenuItem.setActionCommand("BallAndWire");
        //
        prballAndStickMenuItem = new JRadioButtonMenuItem("Ball and stick");
        prballAndStickMenuItem.setActionCommand("BallAndStick");
        //
        prspacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
        prspacefillMenuItem.setActionCommand("Spacefill");
        //
        praddHys = new JCheckBoxMenuItem("Hydrogens", false);
        //
        secondaryOff = new JRadioButtonMenuItem("Off");
        secondaryOff.setActionCommand("Off");
        secondaryOff.setSelected(true);
        //
        secondaryBackbone = new JRadioButtonMenuItem("Backbone");
        secondaryBackbone.setActionCommand("Backbone");
        //
        secondaryPipeAndPlank = new JRadioButtonMenuItem("Pipe and Plank");
        secondaryPipeAndPlank.setActionCommand("PipeAndPlank");
        //
        wwireMenuItem = new JRadioButtonMenuItem("Wire");
        wwireMenuItem.setActionCommand("Wire");
        wwireMenuItem.setSelected(true);
        //
        wballMenuItem = new JRadioButtonMenuItem("Ball");
        wballMenuItem.setActionCommand("Ball");
        //
        wspacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
        wspacefillMenuItem.setActionCommand("Spacefill");
        //
        iwireMenuItem = new JRadioButtonMenuItem("Wire");
        iwireMenuItem.setActionCommand("Wire");
        //
        iballMenuItem = new JRadioButtonMenuItem("Ball");
        iballMenuItem.setActionCommand("Ball");
        //
        ispacefillMenuItem = new JRadioButtonMenuItem("Spacefill");
        ispacefillMenuItem.setActionCommand("Spacefill");
        ispacefillMenuItem.setSelected(true);
        //
        phfilledMenuItem = new JRadioButtonMenuItem("Solid");
        phfilledMenuItem.setActionCommand("Solid");
        //
        phwireMenuItem = new JRadioButtonMenuItem("Mesh");
        phwireMenuItem.setActionCommand("Mesh");
        //
        phtransparentMenuItem = new JRadioButtonMenuItem("Transparent");
        phtransparentMenuItem.setActionCommand("Transparent");
        phtransparentMenuItem.setSelected(true);
        //
        phafilledMenuItem = new JRadioButtonMenuItem("Solid");
        phafilledMenuItem.setActionCommand("Solid");
        phafilledMenuItem.setSelected(true);
        //
        phawireMenuItem = new JRadioButtonMenuItem("Mesh");
        phawireMenuItem.setActionCommand("Mesh");
        //
        phatransparentMenuItem = new JRadioButtonMenuItem("Transparent");
        phatransparentMenuItem.setActionCommand("Transparent");
        //
        dottedMenuItem = new JRadioButtonMenuItem("Dot");
        dottedMenuItem.setActionCommand("Dot");
        //
        meshMenuItem = new JRadioButtonMenuItem("Mesh");
        meshMenuItem.setActionCommand("Mesh");
        //
        filledMenuItem = new JRadioButtonMenuItem("Solid");
        filledMenuItem.setActionCommand("Solid");
        filledMenuItem.setSelected(true);
        //
        transparentMenuItem = new JRadioButtonMenuItem("Transparent");
        transparentMenuItem.setActionCommand("Transparent");
        //
        final JMenu colorTypeMenu = new JMenu("Color type");
        colorTypeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenu ligandColorMenu = new JMenu("Ligand");
        ligandColorMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        final JMenu macroColorMenu = new JMenu("MacroMolecule");
        macroColorMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        final JMenu ionColorMenu = new JMenu("Ion");
        ionColorMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        final JMenu surfaceColorMenu = new JMenu("Surface");
        surfaceColorMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        constantMenuItem = new JRadioButtonMenuItem("Constant");
        constantMenuItem.setActionCommand("Constant");
        //
        cpkMenuItem = new JRadioButtonMenuItem("CPK");
        cpkMenuItem.setActionCommand("CPK");
        cpkMenuItem.setSelected(true);
        //
        prconstantMenuItem = new JRadioButtonMenuItem("Constant");
        prconstantMenuItem.setActionCommand("Constant");
        //
        prcpkMenuItem = new JRadioButtonMenuItem("CPK");
        prcpkMenuItem.setActionCommand("CPK");
        prcpkMenuItem.setSelected(true);
        //
        prresidueMenuItem = new JRadioButtonMenuItem("Residue");
        prresidueMenuItem.setActionCommand("Residue");
        //
        prchainMenuItem = new JRadioButtonMenuItem("Chain");
        prchainMenuItem.setActionCommand("Chain");
        //
        iconstantMenuItem = new JRadioButtonMenuItem("Constant");
        iconstantMenuItem.setActionCommand("Constant");
        //
        icpkMenuItem = new JRadioButtonMenuItem("CPK");
        icpkMenuItem.setActionCommand("CPK");
        icpkMenuItem.setSelected(true);
        //
        constantType = new JRadioButtonMenuItem("Constant");
        constantType.setActionCommand("Constant");
        constantType.setSelected(true);
        //
        atomType = new JRadioButtonMenuItem("Atom type");
        atomType.setActionCommand("AtomType");
        //
        residueType = new JRadioButtonMenuItem("Residue type");
        residueType.setActionCommand("ResidueType");
        //
        chainType = new JRadioButtonMenuItem("Chain type");
        chainType.setActionCommand("ChainType");
        //
        epotentialType = new JRadioButtonMenuItem("Electrostatic potential");
        epotentialType.setActionCommand("ElectrostaticPotential");
        //
        ssType = new JRadioButtonMenuItem("SS");
        ssType.setActionCommand("SSType");
        //
        final JMenu labelsMenu = new JMenu("Labels");
        labelsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JRadioButtonMenuItem labelOffItem = new JRadioButtonMenuItem("Off");
        labelOffItem.setActionCommand("Off");
        labelOffItem.setSelected(true);
        //
        final JRadioButtonMenuItem labelAtomTypeItem = new JRadioButtonMenuItem("Atom Type");
        labelAtomTypeItem.setActionCommand("AtomType");
        //
        final JMenu sizeMenu = new JMenu("Size");
        sizeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JRadioButtonMenuItem sizeSmallItem = new JRadioButtonMenuItem("Small");
        sizeSmallItem.setActionCommand("Small");
        sizeSmallItem.setSelected(true);
        //
        final JRadioButtonMenuItem sizeMediumItem = new JRadioButtonMenuItem("Medium");
        sizeMediumItem.setActionCommand("Medium");
        //
        final JRadioButtonMenuItem sizeLargeItem = new JRadioButtonMenuItem("Large");
        sizeLargeItem.setActionCommand("Large");
        //
        final JMenu qualityMenu = new JMenu("Quality");
        qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        highMenuItem = new JRadioButtonMenuItem("High");
        highMenuItem.setActionCommand("High");
        //
        mediumMenuItem = new JRadioButtonMenuItem("Medium");
        mediumMenuItem.setSelected(true);
        mediumMenuItem.setActionCommand("Medium");
        //
        lowMenuItem = new JRadioButtonMenuItem("Low");
        lowMenuItem.setActionCommand("Low");
        //
        labelsOnSelection = new JCheckBoxMenuItem("Labels on selection", false);
        depthcue = new JCheckBoxMenuItem("Depth cue", false);
        depthcue.setActionCommand("Depthcue");
        antialias = new JCheckBoxMenuItem("Anti-alias", false);
        //
        optionsMenuItem = new JMenuItem("Options...");
        optionsMenuItem.setActionCommand("Options");
        optionsMenuItem.setMnemonic(KeyEvent.VK_P);
        //layout
        final JMenu layoutMenu = new JMenu("Layout");
        layoutMenu.setMnemonic(KeyEvent.VK_L);
        layoutMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        final JMenuItem addRowItem = new JMenuItem("Add row");
        addRowItem.setActionCommand("Add row");
        //
        final JMenuItem addColumnItem = new JMenuItem("Add column");
        addColumnItem.setActionCommand("Add column");
        //
        final JMenuItem deleteRowItem = new JMenuItem("Delete row");
        deleteRowItem.setActionCommand("Delete row");
        //
        final JMenuItem deleteColumnItem = new JMenuItem("Delete column");
        deleteColumnItem.setActionCommand("Delete column");
        //
        final JCheckBoxMenuItem synchron = new JCheckBoxMenuItem("Synchron mode", false);
        synchron.setActionCommand("SynchronMode");
        //
        final JMenuItem resetAllItem = new JMenuItem("Reset view in all cells");
        resetAllItem.setActionCommand("ResetAll");
        //
        //surface
        final JMenu surfaceMenu = new JMenu("Surface");
        surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        // These commands are the surface names passed to computeSurface. Note that the label
        // "Solvent accessible" is sent as "Solvent-accessible", so the command, not the label,
        // must match what the handler expects.
        final JMenuItem vdwItem = new JMenuItem("van der Waals");
        vdwItem.setActionCommand("van der Waals");
        final JMenuItem solventItem = new JMenuItem("Solvent accessible");
        solventItem.setActionCommand("Solvent-accessible");
        final JMenuItem blobbyItem = new JMenuItem("Blobby");
        blobbyItem.setActionCommand("Blobby");
        final JMenuItem connollyItem = new JMenuItem("Connolly");
        connollyItem.setActionCommand("Connolly");
        //help
        final JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        //
        contents = new JMenuItem("Contents");
        aboutjvm = new JMenuItem("About JVM");

        // One ButtonGroup per scene property makes selection exclusive within that submenu only.
        // For example, choosing Ball for ligands leaves Wire selected for water, matching the
        // separate keys sent to the scene.
        ButtonGroup ligandDrawGroup = new ButtonGroup();
        ligandDrawGroup.add(wireMenuItem);
        ligandDrawGroup.add(ballMenuItem);
        ligandDrawGroup.add(stickMenuItem);
        ligandDrawGroup.add(ballAndWireMenuItem);
        ligandDrawGroup.add(ballAndStickMenuItem);
        ligandDrawGroup.add(spacefillMenuItem);

        ButtonGroup proteinDrawGroup = new ButtonGroup();
        proteinDrawGroup.add(prwireMenuItem);
        proteinDrawGroup.add(prballMenuItem);
        proteinDrawGroup.add(prstickMenuItem);
        proteinDrawGroup.add(prballAndWireMenuItem);
        proteinDrawGroup.add(prballAndStickMenuItem);
        proteinDrawGroup.add(prspacefillMenuItem);

        ButtonGroup secondaryGroup = new ButtonGroup();
        secondaryGroup.add(secondaryOff);
        secondaryGroup.add(secondaryBackbone);
        secondaryGroup.add(secondaryPipeAndPlank);

        ButtonGroup waterGroup = new ButtonGroup();
        waterGroup.add(wwireMenuItem);
        waterGroup.add(wballMenuItem);
        waterGroup.add(wspacefillMenuItem);

        ButtonGroup ionGroup = new ButtonGroup();
        ionGroup.add(iwireMenuItem);
        ionGroup.add(iballMenuItem);
        ionGroup.add(ispacefillMenuItem);

        ButtonGroup pharmPointGroup = new ButtonGroup();
        pharmPointGroup.add(phfilledMenuItem);
        pharmPointGroup.add(phwireMenuItem);
        pharmPointGroup.add(phtransparentMenuItem);

        ButtonGroup pharmArrowGroup = new ButtonGroup();
        pharmArrowGroup.add(phafilledMenuItem);
        pharmArrowGroup.add(phawireMenuItem);
        pharmArrowGroup.add(phatransparentMenuItem);

        ButtonGroup ligandColorGroup = new ButtonGroup();
        ligandColorGroup.add(constantMenuItem);
        ligandColorGroup.add(cpkMenuItem);

        ButtonGroup proteinColorGroup = new ButtonGroup();
        proteinColorGroup.add(prconstantMenuItem);
        proteinColorGroup.add(prcpkMenuItem);
        proteinColorGroup.add(prresidueMenuItem);
        proteinColorGroup.add(prchainMenuItem);

        ButtonGroup ionColorGroup = new ButtonGroup();
        ionColorGroup.add(iconstantMenuItem);
        ionColorGroup.add(icpkMenuItem);

        ButtonGroup labelTypeGroup = new ButtonGroup();
        labelTypeGroup.add(labelOffItem);
        labelTypeGroup.add(labelAtomTypeItem);

        ButtonGroup labelSizeGroup = new ButtonGroup();
        labelSizeGroup.add(sizeSmallItem);
        labelSizeGroup.add(sizeMediumItem);
        labelSizeGroup.add(sizeLargeItem);

        ButtonGroup qualityGroup = new ButtonGroup();
        qualityGroup.add(highMenuItem);
        qualityGroup.add(mediumMenuItem);
        qualityGroup.add(lowMenuItem);


        // Surface draw and surface colour groups, matched to the "Surface.DrawType" and
        // "Surface.ColorType" listeners.
        ButtonGroup surfaceDrawGroup = new ButtonGroup();
        surfaceDrawGroup.add(dottedMenuItem);
        surfaceDrawGroup.add(meshMenuItem);
        surfaceDrawGroup.add(filledMenuItem);
        surfaceDrawGroup.add(transparentMenuItem);

        ButtonGroup surfaceColorGroup = new ButtonGroup();
        surfaceColorGroup.add(constantType);
        surfaceColorGroup.add(atomType);
        surfaceColorGroup.add(residueType);
        surfaceColorGroup.add(chainType);
        surfaceColorGroup.add(epotentialType);
        surfaceColorGroup.add(ssType);

        // The order of the add calls is the on-screen order of menus and items.
        add(fileMenu);
        fileMenu.add(newMenuItem);
        fileMenu.add(openMenuItem);
        fileMenu.add(openPropertyMenuItem);
        fileMenu.add(saveImageMenuItem);
        fileMenu.add(exitMenuItem);

        add(displayMenu);
        displayMenu.add(drawTypeMenu);
        drawTypeMenu.add(ligandMenu);
        ligandMenu.add(wireMenuItem);
        ligandMenu.add(ballMenuItem);
        ligandMenu.add(stickMenuItem);
        ligandMenu.add(ballAndWireMenuItem);
        ligandMenu.add(ballAndStickMenuItem);
        ligandMenu.add(spacefillMenuItem);
        ligandMenu.add(addHys);
        drawTypeMenu.add(macroMenu);
        macroMenu.add(prwireMenuItem);
        macroMenu.add(prballMenuItem);
        macroMenu.add(prstickMenuItem);
        macroMenu.add(prballAndWireMenuItem);
        macroMenu.add(prballAndStickMenuItem);
        macroMenu.add(prspacefillMenuItem);
        macroMenu.add(praddHys);
        macroMenu.add(secondaryMenu);
        secondaryMenu.add(secondaryOff);
        secondaryMenu.add(secondaryBackbone);
        secondaryMenu.add(secondaryPipeAndPlank);
        drawTypeMenu.add(waterMenu);
        waterMenu.add(wwireMenuItem);
        waterMenu.add(wballMenuItem);
        waterMenu.add(wspacefillMenuItem);
        drawTypeMenu.add(ionMenu);
        ionMenu.add(iwireMenuItem);
        ionMenu.add(iballMenuItem);
        ionMenu.add(ispacefillMenuItem);
        drawTypeMenu.add(pharmPointMenu);
        pharmPointMenu.add(phfilledMenuItem);
        pharmPointMenu.add(phwireMenuItem);
        pharmPointMenu.add(phtransparentMenuItem);
        drawTypeMenu.add(pharmArrowMenu);
        pharmArrowMenu.add(phafilledMenuItem);
        pharmArrowMenu.add(phawireMenuItem);
        pharmArrowMenu.add(phatransparentMenuItem);
        drawTypeMenu.add(surfaceDrawMenu);
        surfaceDrawMenu.add(dottedMenuItem);
        surfaceDrawMenu.add(meshMenuItem);
        surfaceDrawMenu.add(filledMenuItem);
        surfaceDrawMenu.add(transparentMenuItem);
        displayMenu.add(colorTypeMenu);
        colorTypeMenu.add(ligandColorMenu);
        ligandColorMenu.add(constantMenuItem);
        ligandColorMenu.add(cpkMenuItem);
        colorTypeMenu.add(macroColorMenu);
        macroColorMenu.add(prconstantMenuItem);
        macroColorMenu.add(prcpkMenuItem);
        macroColorMenu.add(prresidueMenuItem);
        macroColorMenu.add(prchainMenuItem);
        colorTypeMenu.add(ionColorMenu);
        ionColorMenu.add(iconstantMenuItem);
        ionColorMenu.add(icpkMenuItem);
        colorTypeMenu.add(surfaceColorMenu);
        surfaceColorMenu.add(constantType);
        surfaceColorMenu.add(atomType);
        surfaceColorMenu.add(residueType);
        surfaceColorMenu.add(chainType);
        surfaceColorMenu.add(epotentialType);
        // Connolly, van der Waals and solvent-accessible surfaces are listed first, with a
        // separator before Blobby.
        displayMenu.add(surfaceMenu);
        surfaceMenu.add(connollyItem);
        surfaceMenu.add(vdwItem);
        surfaceMenu.add(solventItem);
        surfaceMenu.addSeparator();
        surfaceMenu.add(blobbyItem);
        labelsMenu.add(labelOffItem);
        labelsMenu.add(labelAtomTypeItem);
        labelsMenu.add(sizeMenu);
        sizeMenu.add(sizeSmallItem);
        sizeMenu.add(sizeMediumItem);
        sizeMenu.add(sizeLargeItem);
        displayMenu.add(qualityMenu);
        qualityMenu.add(highMenuItem);
        qualityMenu.add(mediumMenuItem);
        qualityMenu.add(lowMenuItem);
        // Separators set the three check items and the Options entry apart from the submenus
        // above.
        displayMenu.addSeparator();
        displayMenu.add(labelsOnSelection);
        displayMenu.add(depthcue);
        displayMenu.add(antialias);
        displayMenu.addSeparator();
        displayMenu.add(optionsMenuItem);
        //layout
        add(layoutMenu);
        layoutMenu.add(addRowItem);
        layoutMenu.add(addColumnItem);
        layoutMenu.add(deleteRowItem);
        layoutMenu.add(deleteColumnItem);
        layoutMenu.add(resetAllItem);
        layoutMenu.addSeparator();
        layoutMenu.add(synchron);
        //help
        add(helpMenu);
        helpMenu.add(contents);
        helpMenu.add(aboutjvm);
        //listeners
        newMenuItem.addActionListener(this);
        openMenuItem.addActionListener(this);
        openPropertyMenuItem.addActionListener(this);
        saveImageMenuItem.addActionListener(this);
        loadSMenuItem.addActionListener(this);
        optionsMenuItem.addActionListener(this);
        //file choosers
        openMoleculesFC = new JFileChooser();
        // Multi-selection lets one Open or Add load several files. The loading loops then decide,
        // from the second file on, whether each goes into a new cell.
        openMoleculesFC.setMultiSelectionEnabled(true);
        openPropertiesFC = new JFileChooser();
        saveImegeFC = new JFileChooser();
        // The molecule chooser is offered mol, cube, pdb and an all-structures filter. The
        // property chooser is offered only the cube filter, reusing the same filter object.
        MolFileFilter allFilter = new MolFileFilter("ALL_STRUCTURE_FILES");
        MolFileFilter molFilter = new MolFileFilter("mol");
        MolFileFilter cubeFilter = new MolFileFilter("cube");
        MolFileFilter pdbFilter = new MolFileFilter("pdb");
        openMoleculesFC.addChoosableFileFilter(molFilter);
        openMoleculesFC.addChoosableFileFilter(cubeFilter);
        openMoleculesFC.addChoosableFileFilter(pdbFilter);
        openMoleculesFC.addChoosableFileFilter(allFilter);
        openPropertiesFC.addChoosableFileFilter(cubeFilter);
        // Limits the save chooser's listing to PNG files and folders. The chosen path is still
        // passed on exactly as typed, and no extension is added.
        saveImegeFC.setFileFilter(new PNGFilter(this));
        //
        final ActionListener closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                Runnable doResize = new Runnable() {
                    public void run() {
                        // Index 1 is "Close Components" and clears the scene. Any other result,
                        // including "Cancel" and dismissing the dialog (-1), does nothing.
                        if (JOptionPane.showOptionDialog(graphicScene,
                                closeText,
                                closeTitle,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                closeOptions,
                                closeOptions[1]) != 1) {
                        } else {
                            graphicScene.removeAllComponents();
                        }
                    }
                };
                SwingUtilities.invokeLater(doResize);
            }
        };

        // Runs directly on the event thread, with no invokeLater. On "Yes", System.exit ends the
        // whole JVM and everything running in it.
        final ActionListener exitListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Index 1 is "Yes" and ends the JVM. Any other result, including "No" and closing
                // the dialog window (-1), does nothing.
                if (JOptionPane.showOptionDialog(graphicScene,
                        exitText,
                        exitTitle,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        exitOptions,
                        exitOptions[1]) != 1) {
                } else {
                    System.exit(0);
                }
            }
        };

        // Each draw listener fixes the property key and forwards the item's action command as the
        // value. For example, picking Stick under Ligand calls processEvent("Ligand.DrawType",
        // "Stick").
        final ActionListener ligandDrawListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Ligand.DrawType", e.getActionCommand());
            }
        };

        final ActionListener macroDrawListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("MacroMolecule.DrawType", e.getActionCommand());
            }
        };

        final ActionListener waterDrawListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Water.DrawType", e.getActionCommand());
            }
        };

        final ActionListener ionDrawListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Ion.DrawType", e.getActionCommand());
            }
        };

        final ActionListener pharmPointDrawListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("PharmacophorePoint.DrawType", e.getActionCommand());
            }
        };

        final ActionListener pharmArrowDrawListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("PharmacophoreArrow.DrawType", e.getActionCommand());
            }
        };

        // Swing has already toggled the check state when the action fires, so checking Hydrogens
        // sends "true" and unchecking it sends "false". setHydrogens reads the value back with
        // Boolean.valueOf.
        final ActionListener ligandHydrogensListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Ligand.Hydrogens", "" + addHys.getState());
            }
        };

        final ActionListener macroHydrogensListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("MacroMolecule.Hydrogens", "" + praddHys.getState());
            }
        };

        final ActionListener secondaryListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("MacroMolecule.SecondaryStructure", e.getActionCommand());
            }
        };

        // Bypasses processEvent and sets the flag directly on the scene's own event handler. No
        // draw property is involved, so setValues has nothing to read back for this item.
        final ActionListener labelsOnSelectionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.getEventHandler().setShowLabelsOnSelection(labelsOnSelection.getState());
            }
        };

        // Colour listeners mirror the draw listeners. For example, Residue under MacroMolecule
        // sends processEvent("MacroMolecule.ColorType", "Residue").
        final ActionListener ligandColorListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Ligand.ColorType", e.getActionCommand());
            }
        };

        final ActionListener macroColorListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("MacroMolecule.ColorType", e.getActionCommand());
            }
        };

        final ActionListener ionColorListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Ion.ColorType", e.getActionCommand());
            }
        };

        // The label type and size keys ("LabelType", "LabelSize") carry no target prefix, so they
        // apply scene-wide as far as this menu is concerned.
        final ActionListener labelTypeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("LabelType", e.getActionCommand());
            }
        };

        final ActionListener labelSizeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("LabelSize", e.getActionCommand());
            }
        };

        final ActionListener qualityListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Quality", e.getActionCommand());
            }
        };

        // Uses the fixed key "Depthcue" and the check state; setDepthCue later reads the same key
        // back.
        final ActionListener depthcueListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Depthcue", "" + depthcue.getState());
            }
        };

        final ActionListener layoutListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Layout", e.getActionCommand());
            }
        };

        final ActionListener synchronListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("SynchronMode", "" + synchron.getState());
            }
        };

        // Defers resetAll with invokeLater, so it runs after the menu event has finished
        // processing.
        final ActionListener resetAllListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Runnable doZoom = new Runnable() {
                    public void run() {
                        graphicScene.resetAll();
                    }
                };
                SwingUtilities.invokeLater(doZoom);
            }
        };

        final ActionListener surfaceDrawListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Surface.DrawType", e.getActionCommand());
            }
        };

        // Computes the chosen surface and then refreshes the scene, in that order, so the refresh
        // sees the new surface. Both calls run synchronously on the event thread.
        final ActionListener surfaceListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.getEventHandler().computeSurface(e.getActionCommand());
                graphicScene.refresh();
            }
        };

        final ActionListener surfaceColorListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.processEvent("Surface.ColorType", e.getActionCommand());
            }
        };

        // Each item fires only the listener attached here or in the block above; an item that has
        // no listener sends nothing when chosen.
        closeMenuItem.addActionListener(closeListener);
        exitMenuItem.addActionListener(exitListener);
        wireMenuItem.addActionListener(ligandDrawListener);
        ballMenuItem.addActionListener(ligandDrawListener);
        stickMenuItem.addActionListener(ligandDrawListener);
        ballAndWireMenuItem.addActionListener(ligandDrawListener);
        ballAndStickMenuItem.addActionListener(ligandDrawListener);
        spacefillMenuItem.addActionListener(ligandDrawListener);
        addHys.addActionListener(ligandHydrogensListener);
        prwireMenuItem.addActionListener(macroDrawListener);
        prballMenuItem.addActionListener(macroDrawListener);
        prstickMenuItem.addActionListener(macroDrawListener);
        prballAndWireMenuItem.addActionListener(macroDrawListener);
        prballAndStickMenuItem.addActionListener(macroDrawListener);
        prspacefillMenuItem.addActionListener(macroDrawListener);
        praddHys.addActionListener(macroHydrogensListener);
        secondaryOff.addActionListener(secondaryListener);
        secondaryBackbone.addActionListener(secondaryListener);
        secondaryPipeAndPlank.addActionListener(secondaryListener);
        labelsOnSelection.addActionListener(labelsOnSelectionListener);
        cpkMenuItem.addActionListener(ligandColorListener);
        constantMenuItem.addActionListener(ligandColorListener);
        prcpkMenuItem.addActionListener(macroColorListener);
        prconstantMenuItem.addActionListener(macroColorListener);
        prresidueMenuItem.addActionListener(macroColorListener);
        prchainMenuItem.addActionListener(macroColorListener);
        icpkMenuItem.addActionListener(ionColorListener);
        iconstantMenuItem.addActionListener(ionColorListener);
        wwireMenuItem.addActionListener(waterDrawListener);
        wballMenuItem.addActionListener(waterDrawListener);
        wspacefillMenuItem.addActionListener(waterDrawListener);
        iwireMenuItem.addActionListener(ionDrawListener);
        iballMenuItem.addActionListener(ionDrawListener);
        ispacefillMenuItem.addActionListener(ionDrawListener);
        phfilledMenuItem.addActionListener(pharmPointDrawListener);
        phwireMenuItem.addActionListener(pharmPointDrawListener);
        phtransparentMenuItem.addActionListener(pharmPointDrawListener);
        phafilledMenuItem.addActionListener(pharmArrowDrawListener);
        phawireMenuItem.addActionListener(pharmArrowDrawListener);
        phatransparentMenuItem.addActionListener(pharmArrowDrawListener);
        labelOffItem.addActionListener(labelTypeListener);
        labelAtomTypeItem.addActionListener(labelTypeListener);
        sizeSmallItem.addActionListener(labelSizeListener);
        sizeMediumItem.addActionListener(labelSizeListener);
        sizeLargeItem.addActionListener(labelSizeListener);
        highMenuItem.addActionListener(qualityListener);
        mediumMenuItem.addActionListener(qualityListener);
        lowMenuItem.addActionListener(qualityListener);
        depthcue.addActionListener(depthcueListener);
        // Antialiasing goes straight to graphicScene.setAntialias rather than through
        // processEvent.
        antialias.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                antialiasActionPerformed(antialias.getState());
            }
        });

        addRowItem.addActionListener(layoutListener);
        addColumnItem.addActionListener(layoutListener);
        deleteRowItem.addActionListener(layoutListener);
        deleteColumnItem.addActionListener(layoutListener);
        synchron.addActionListener(synchronListener);
        resetAllItem.addActionListener(resetAllListener);
        vdwItem.addActionListener(surfaceListener);
        solventItem.addActionListener(surfaceListener);
        blobbyItem.addActionListener(surfaceListener);
        connollyItem.addActionListener(surfaceListener);
        constantType.addActionListener(surfaceColorListener);
        atomType.addActionListener(surfaceColorListener);
        residueType.addActionListener(surfaceColorListener);
        chainType.addActionListener(surfaceColorListener);
        epotentialType.addActionListener(surfaceColorListener);
        ssType.addActionListener(surfaceColorListener);
        dottedMenuItem.addActionListener(surfaceDrawListener);
        meshMenuItem.addActionListener(surfaceDrawListener);
        filledMenuItem.addActionListener(surfaceDrawListener);
        transparentMenuItem.addActionListener(surfaceDrawListener);
    }

    /**
     * Wires Help for hosting in an applet. Each call adds one more listener per Help item, so
     * calling both overloads, or one of them twice, makes a single choice run its action more than
     * once.
     */
    public void setHelpMenu(final JApplet applet) {
        contents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String urlStr = "beldetia/marvin/help/about-space.html";
                try {
                    // The help page path is resolved against the applet's code base and opened in
                    // a new browser window through the applet context. A malformed URL is caught
                    // below and only printed.
                    URL url = new URL(applet.getCodeBase(), urlStr);
                    applet.getAppletContext().showDocument(url, "_blank");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        aboutjvm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    // About JVM appears only when the applet also implements ParentPanelIface;
                    // otherwise the choice silently does nothing.
                    if (!(applet instanceof ParentPanelIface)) {
                        return;
                    }
                    (new AboutJVM()).callback("show", applet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires Help for hosting in a frame. Both items do nothing unless the frame implements
     * ParentPanelIface.
     */
    public void setHelpMenu(final JFrame frame) {
        contents.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (!(frame instanceof ParentPanelIface)) {
                    return;
                }
                try {
                    // The leading slash makes getResource search from the classpath root, even
                    // though getClass() here is the anonymous listener class. getResource returns
                    // null when the page is not on the classpath.
                    URL url = getClass().getResource("/beldetia/marvin/help/about-space.html");

                    // The help viewer is configured through string callbacks in a fixed order:
                    // title, then parent panel, then the URL to show.
                    MarvinSpaceHelp mv = new MarvinSpaceHelp();
                    mv.callback("setTitle", "MarvinSpace Help");
                    mv.callback("setPPanel", frame);
                    mv.callback("showURL", url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        aboutjvm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    if (!(frame instanceof ParentPanelIface)) {
                        return;
                    }
                    (new AboutJVM()).callback("show", frame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards the new check state to the scene; setAntialias below only changes the check mark.
     */
    private void antialiasActionPerformed(boolean antialias) {
        graphicScene.setAntialias(antialias);
    }

    /**
     * Option 1 is "Close components". Callers treat any other result, including a dismissed
     * dialog (-1), as "No".
     */
    private int showCloseConfirmDialog() {
        // Parented to the scene, so the dialog is placed relative to it; its default button is
        // "Close components".
        return JOptionPane.showOptionDialog(graphicScene,
                confirmText,
                closeTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                confirmOptions,
                confirmOptions[1]);
    }

    /**
     * Returns 0 for "No", 1 for "Yes" and -1 if the dialog is closed. Callers compare the result
     * with 0, so closing the dialog counts the same as "Yes".
     */
    private int showToEmptyDialog() {
        return JOptionPane.showOptionDialog(graphicScene,
                toEmptyCell,
                toEmptyCellTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                toEmptyCellOptions,
                toEmptyCellOptions[1]);
    }

    /**
     * Restores the default cursor before showing the modal error, so the message is not shown
     * under the wait cursor. It is parented to the chooser that picked the file.
     */
    private void showLoadingErrorDialog(JFileChooser chooser) {
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        JOptionPane.showMessageDialog(chooser,
                "Cannot load " + chooser.getSelectedFile().getAbsolutePath(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Replaces or adds to the scene. If the scene already holds components, the user may close
     * them all first. The files are then loaded in order, with a single question deciding whether
     * the second and later files get new cells, and finally every view is reset.
     */
    private void newMenuItemActionPerformed() {
        int returnVal = openMoleculesFC.showOpenDialog(this);
        // The wait cursor is set only after the modal chooser returns, whether or not the user
        // approved.
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File[] files = openMoleculesFC.getSelectedFiles();
            if (files == null) {
                return;
            }
            // Queued with invokeLater, so the dialogs and reading run in a later event after this
            // handler returns, not inside the chooser's action.
            Runnable doOpen = new Runnable() {
                public void run() {
                    try {
                        // The close offer only appears when the scene has at least one component;
                        // an empty scene goes straight to loading.
                        if (graphicScene.getGraphicComponentCount() > 0) {
                            //Creating Confirm dialog
                            if (showCloseConfirmDialog() == 1) {
                                // After clearing, the layout collapses to one 1x1 cell and cell 0
                                // becomes active, so the first file lands there.
                                graphicScene.removeAllComponents();
                                graphicScene.setSceneSize(1, 1);
                                graphicScene.setActiveCell(0);
                            }
                        }
                        boolean createNewCell = false;
                        for (int i = 0; i < files.length; i++) {
                            //Creating toEmptyCell question
                            if (i == 1) {
                                createNewCell = showToEmptyDialog() != 0;
                            }
                            if (createNewCell) {
                                graphicScene.createNewCell();
                            }
                            // Any exception stops the loop, so files after the failing one are not
                            // read, and the error dialog replaces the final resetAll.
                            eventHandler.readMolecule(MSpaceEasy.createMolInputStream(files[i].getAbsolutePath()), files[i].getAbsolutePath());
                        }
                        // Resets the view in all cells once every file has been read.
                        graphicScene.resetAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadingErrorDialog(openMoleculesFC);
                    }
                }
            };
            SwingUtilities.invokeLater(doOpen);
        }
        // This runs before the queued Runnable does, because invokeLater only schedules it, so the
        // default cursor is back while loading is still pending.
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Same flow as newMenuItemActionPerformed, but it never offers to clear the scene and does not
     * reset the views afterwards. Files join the existing content, with the same empty-cell
     * question from the second file on.
     */
    private void openMenuItemActionPerformed() {
        int returnVal = openMoleculesFC.showOpenDialog(this);
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File[] files = openMoleculesFC.getSelectedFiles();
            if (files == null) {
                return;
            }
            Runnable doOpen = new Runnable() {
                public void run() {
                    try {
                        boolean createNewCell = false;
                        for (int i = 0; i < files.length; i++) {
                            if (i == 1) {
                                createNewCell = showToEmptyDialog() != 0;
                            }
                            if (createNewCell) {
                                graphicScene.createNewCell();
                            }
                            eventHandler.readMolecule(MSpaceEasy.createMolInputStream(files[i].getAbsolutePath()), files[i].getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadingErrorDialog(openMoleculesFC);
                    }
                }
            };
            SwingUtilities.invokeLater(doOpen);
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Reads one property file (multi-selection is off for this chooser) through readProperty,
     * using the same stream factory as molecules. The load is queued on the event thread.
     */
    private void openPropertyMenuItemActionPerformed() {
        int returnVal = openPropertiesFC.showOpenDialog(this);
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File file = openPropertiesFC.getSelectedFile();
            if (file == null) {
                return;
            }
            Runnable doOpen = new Runnable() {
                public void run() {
                    try {
                        // A read failure is printed and reported in a dialog naming the selected
                        // file; the scene is left as the handler leaves it.
                        eventHandler.readProperty(MSpaceEasy.createMolInputStream(file.getAbsolutePath()), file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadingErrorDialog(openPropertiesFC);
                    }
                }
            };
            SwingUtilities.invokeLater(doOpen);
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Unlike the open handlers, the capture runs synchronously here, between the wait and default
     * cursor changes. The scene receives the "CaptureImage" command as the key and the chosen path
     * as the value.
     */
    private void saveImageMenuItemActionPerformed() {
        int returnVal = saveImegeFC.showSaveDialog(this);
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION && saveImegeFC.getSelectedFile() != null) {
            graphicScene.processEvent(saveImageMenuItem.getActionCommand(), saveImegeFC.getSelectedFile().getPath());
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void loadSurfaceMenuItemActionPerformed() {
    }

    /**
     * Opens the dialog handed to the constructor.
     */
    private void optionsMenuItemActionPerformed() {
        optionsDialog.show();
    }

    /**
     * Copies the scene's current draw properties into the menu selections. setSelected fires no
     * ActionEvent, so this never sends the values back to the scene. A null or unrecognized value
     * leaves a group's selection as it was, except for surface draw type, which falls back to
     * Transparent.
     */
    public void setValues() {
        setDrawType();
        setProteinDrawType();
        setWaterDrawType();
        setIonDrawType();
        setSurfaceDrawType();
        setColorType();
        setDepthCue();
        setHydrogens();
        setQuality();
    }

    /**
     * Changes only the check mark; the scene is not told, because setState fires no action event.
     */
    public void setDepthcue(boolean state) {
        depthcue.setState(state);
    }

    /**
     * Changes only the check mark, without calling graphicScene.setAntialias.
     */
    public void setAntialias(boolean state) {
        antialias.setState(state);
    }

    /**
     * Maps "Ligand.DrawType" onto the ligand radio items without regard to case; for example,
     * "ballandstick" selects Ball and stick. ButtonGroup deselects the previous item.
     */
    private void setDrawType() {
        String dt = graphicScene.getDrawProperty("Ligand.DrawType");
        if (dt == null) {
            return;
        }
        if (dt.equalsIgnoreCase("Wire")) {
            wireMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Ball")) {
            ballMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Stick")) {
            stickMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("BallAndWire")) {
            ballAndWireMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("BallAndStick")) {
            ballAndStickMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Spacefill")) {
            spacefillMenuItem.setSelected(true);
        }
    }

    /**
     * Same mapping as setDrawType, applied to "MacroMolecule.DrawType" and the macromolecule
     * items.
     */
    private void setProteinDrawType() {
        String dt = graphicScene.getDrawProperty("MacroMolecule.DrawType");
        if (dt == null) {
            return;
        }
        if (dt.equalsIgnoreCase("Wire")) {
            prwireMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Ball")) {
            prballMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Stick")) {
            prstickMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("BallAndWire")) {
            prballAndWireMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("BallAndStick")) {
            prballAndStickMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Spacefill")) {
            prspacefillMenuItem.setSelected(true);
        }
    }

    /**
     * Only Wire, Ball and Spacefill exist for water; any other value leaves the selection
     * unchanged.
     */
    private void setWaterDrawType() {
        String dt = graphicScene.getDrawProperty("Water.DrawType");
        if (dt == null) {
            return;
        }
        if (dt.equalsIgnoreCase("Wire")) {
            wwireMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Ball")) {
            wballMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Spacefill")) {
            wspacefillMenuItem.setSelected(true);
        }
    }

    private void setIonDrawType() {
        String dt = graphicScene.getDrawProperty("Ion.DrawType");
        if (dt == null) {
            return;
        }
        // For "Wire" the first test selects the wire item and the following chain matches nothing,
        // so the result is the same as with one chain.
        if (dt.equalsIgnoreCase("Wire")) {
            iwireMenuItem.setSelected(true);
        }
        if (dt.equalsIgnoreCase("Ball")) {
            iballMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Spacefill")) {
            ispacefillMenuItem.setSelected(true);
        }
    }

    /**
     * Any non-null value other than Dot, Mesh or Solid selects Transparent. For example, "Foo" or
     * an empty string both end up on Transparent.
     */
    private void setSurfaceDrawType() {
        String dt = graphicScene.getDrawProperty("Surface.DrawType");
        if (dt == null) {
            return;
        }
        if (dt.equalsIgnoreCase("Dot")) {
            dottedMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Mesh")) {
            meshMenuItem.setSelected(true);
        } else if (dt.equalsIgnoreCase("Solid")) {
            filledMenuItem.setSelected(true);
        } else {
            transparentMenuItem.setSelected(true);
        }
    }

    /**
     * Reads four colour keys independently; a null for one key skips only that group.
     */
    private void setColorType() {
        String dt = graphicScene.getDrawProperty("Ligand.ColorType");
        if (dt != null) {
            if (dt.equalsIgnoreCase("Constant")) {
                constantMenuItem.setSelected(true);
            } else if (dt.equalsIgnoreCase("CPK")) {
                cpkMenuItem.setSelected(true);
            }
        }
        dt = graphicScene.getDrawProperty("MacroMolecule.ColorType");
        if (dt != null) {
            if (dt.equalsIgnoreCase("Constant")) {
                prconstantMenuItem.setSelected(true);
            } else if (dt.equalsIgnoreCase("CPK")) {
                prcpkMenuItem.setSelected(true);
            } else if (dt.equalsIgnoreCase("Residue")) {
                prresidueMenuItem.setSelected(true);
            } else if (dt.equalsIgnoreCase("Chain")) {
                prchainMenuItem.setSelected(true);
            }
        }
        dt = graphicScene.getDrawProperty("Ion.ColorType");
        if (dt != null) {
            if (dt.equalsIgnoreCase("Constant")) {
                iconstantMenuItem.setSelected(true);
            } else if (dt.equalsIgnoreCase("CPK")) {
                icpkMenuItem.setSelected(true);
            }
        }

        // Surface colour values are the item commands (for example "AtomType"), not the item
        // labels.
        dt = graphicScene.getDrawProperty("Surface.ColorType");
        if (dt != null) {
            if (dt.equalsIgnoreCase("Constant")) {
                constantType.setSelected(true);
            } else if (dt.equalsIgnoreCase("AtomType")) {
                atomType.setSelected(true);
            } else if (dt.equalsIgnoreCase("ResidueType")) {
                residueType.setSelected(true);
            } else if (dt.equalsIgnoreCase("ChainType")) {
                chainType.setSelected(true);
            } else if (dt.equalsIgnoreCase("SSType")) {
                ssType.setSelected(true);
            }
        }
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so "TRUE" checks the item while
     * "yes" or "1" unchecks it.
     */
    private void setDepthCue() {
        String prop = graphicScene.getDrawProperty("Depthcue");
        if (prop == null) {
            return;
        }
        depthcue.setSelected(Boolean.valueOf(prop).booleanValue());
    }

    /**
     * Ligand and macromolecule hydrogens are read separately, with the same parsing rule as depth
     * cue.
     */
    private void setHydrogens() {
        String prop = graphicScene.getDrawProperty("Ligand.Hydrogens");
        if (prop != null) {
            addHys.setSelected(Boolean.valueOf(prop).booleanValue());
        }
        prop = graphicScene.getDrawProperty("MacroMolecule.Hydrogens");
        if (prop != null) {
            praddHys.setSelected(Boolean.valueOf(prop).booleanValue());
        }
    }

    /**
     * The quality value is matched without regard to case; any other value keeps the current
     * selection.
     */
    private void setQuality() {
        String prop = graphicScene.getDrawProperty("Quality");
        if (prop == null) {
            return;
        }
        if (prop.equalsIgnoreCase("Low")) {
            lowMenuItem.setSelected(true);
        } else if (prop.equalsIgnoreCase("Medium")) {
            mediumMenuItem.setSelected(true);
        } else if (prop.equalsIgnoreCase("High")) {
            highMenuItem.setSelected(true);
        }
    }

    // Action listeners
    public void actionPerformed(ActionEvent ev) {
        // Compares the source object against the fields registered with this listener and calls
        // the matching private handler. An event from any other source falls through and does
        // nothing.
        Object s = ev.getSource();
        if (s == openMenuItem) {
            openMenuItemActionPerformed();
        } else if (s == openPropertyMenuItem) {
            openPropertyMenuItemActionPerformed();
        } else if (s == newMenuItem) {
            newMenuItemActionPerformed();
        } else if (s == saveImageMenuItem) {
            saveImageMenuItemActionPerformed();
        } else if (s == optionsMenuItem) {
            optionsMenuItemActionPerformed();
        } else if (s == loadSMenuItem) {
            loadSurfaceMenuItemActionPerformed();
        }
    }

    /**
     * Save-chooser filter that lists folders and files whose name ends in ".png", matched without
     * regard to case.
     */
    private static class PNGFilter extends FileFilter {

        private final JMSpaceMenuBar menuBar;

        private PNGFilter(JMSpaceMenuBar menuBar) {
            this.menuBar = menuBar;
        }

        // Description to display in the JFileChooser's name field.
        @Override
        public String getDescription() {
            return "PNG Image";
        }

        // Used by JFileChooser to determine whether a particular file
        // should be displayed as an option.
        // Search for a 'png' extension
        @Override
        public boolean accept(File f) {
            // Folders are always accepted, so the user can browse into them.
            if (f.isDirectory()) {
                return true;
            }
            // A name with no usable extension yields null and is rejected.
            String ext = getExtension(f);
            if (ext != null) {
                return ext.equalsIgnoreCase("png");
            }
            return false;
        }

        // returns the extension part of the given file
        public String getExtension(File f) {
            // The extension is the text after the last dot, lowercased. For example, "scene.PNG"
            // gives "png"; ".png" and "scene." give null, because the dot must be neither first
            // nor last.
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');
            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }
    }

    /**
     * The order of these options decides the dialog result index. The listeners test for 1, so
     * "Close Components" and "Yes" must stay second. Element 1 is the default button.
     */
    static final Object closeOptions[] = {
        "Cancel", "Close Components"
    };
    /**
     * Body text for the dialog opened by the Close item.
     */
    static final String closeText = "All components are about to be closed.\n" +
            "Click \"Cancel\" to prevent it.";
    static final String exitText = "Do you really want to exit MarvinSpace?";
    /**
     * Index 1 ("Yes") is the value the exit listener tests for.
     */
    static final Object exitOptions[] = {
        "No", "Yes"
    };
    /**
     * newMenuItemActionPerformed clears the scene only when the result is 1 ("Close components").
     * "No" or closing the dialog keeps the existing components.
     */
    static final Object confirmOptions[] = {
        "No", "Close components"
    };
    static final String confirmText = "Do you really want to close all components before " +
            "opening the new one?";
    /**
     * Asked once per multi-file load, before the second file is read.
     */
    static final String toEmptyCell = "Do you want to add the selected molecule to an empty " +
            "cell?";
    /**
     * Callers test for a result different from 0, so index 0 ("No") is the only answer that keeps
     * later files in the current cell.
     */
    static final Object toEmptyCellOptions[] = {
        "No", "Yes"
    };
    static final String toEmptyCellTitle = "Add to empty cell";
    /**
     * Shared by the Close item's dialog and the close offer shown when opening files.
     */
    static final String closeTitle = "Close all components";
    static final String exitTitle = "Exit MarvinSpace";
}
