/*
 * Shows a non-modal, tabbed Swing dialog for editing how a molecular scene is drawn, colored,
 * controlled with the mouse and surfaced, and holds those settings in nested option classes. The
 * constructor has the event handler fill one MSpaceOptions tree, then builds every tab from the
 * values in that tree. The dialog listens to its own editors, so each edit goes through
 * propertyChange (number fields) or actionPerformed (buttons, check boxes, combo boxes, license
 * field) straight into the shared option objects. Each setter raises a per-setting changed flag,
 * and the matching getter returns the value and usually clears that flag. Ok and Apply only call
 * eventHandler.setOptions, and Cancel closes the dialog without undoing values already stored in
 * the tree.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;

/**
 * The dialog is both listener types for its own editors; each handler picks its branch by
 * comparing the event source by reference with the editor fields below, so an editor must be
 * stored in its field before it is registered, and a new editor needs its own branch in the
 * matching handler.
 */
public class JMSpaceOptionsDialog extends JDialog implements PropertyChangeListener, ActionListener {
     
    /**
     * Holds the six tabs added by createTabbedPane; package-private, so code in the same package
     * can reach it directly.
     */
    JTabbedPane tabbedPane = new JTabbedPane();
  
    /**
     * Used only as the parent component of the color chooser dialogs opened from actionPerformed.
     */
    private final GraphicScene graphicScene;
    /**
     * Receives the options tree once in the constructor through initOptions and is told to read it
     * again on every Ok or Apply click.
     */
    private final MSpaceEventHandler eventHandler;
    /**
     * The single options tree for the dialog's lifetime; getOptions hands out this same instance,
     * so the handler and the dialog see each other's writes.
     */
    private MSpaceOptions options = new MSpaceOptions();
    /**
     * These aliases are taken when the fields are initialized, before the constructor body and
     * before initOptions runs, so they point at the sub-objects the tree was created with; they
     * stay in step only while nothing reassigns the public fields of MSpaceOptions.
     */
    private MoleculeOptions ligandOptions = options.ligandOptions;
    private MoleculeOptions proteinOptions = options.proteinOptions;
    private ColorOptions colorOptions = options.colorOptions;
    private ControlOptions controlOptions = options.controlOptions;
    private SurfaceOptions surfaceOptions = options.surfaceOptions;
    private MiscOptions miscOptions = options.miscOptions;
    /**
     * Preview icons for the carbon color styles; the slot index is the style code, the same number
     * the colorStyle combo uses as its item value and selected index. All four slots are filled in
     * the constructor before the combo and its renderer are built.
     */
    private ImageIcon[] colorStyleImages = new ImageIcon[4];
    
    /**
     * Numeric editors on the Ligand tab; the first four hold Double values and the double bond
     * distance and width fields hold Integer values, which propertyChange reads back with the
     * matching conversion.
     */
    JFormattedTextField brtextField;
    JFormattedTextField bortextField;
    JFormattedTextField srtextField;
    JFormattedTextField lwtextField;
    JFormattedTextField bdtextField;
    JFormattedTextField bwtextField;
    /**
     * Ligand check boxes, seeded from ligandOptions and routed through actionPerformed.
     */
    JCheckBox dbo;
    JCheckBox scs;
    JCheckBox vdwBalls;
       
    /**
     * Protein counterparts of the ligand editors, with the same value types, written to
     * proteinOptions instead.
     */
    JFormattedTextField pbrtextField;
    JFormattedTextField pbortextField;
    JFormattedTextField psrtextField;
    JFormattedTextField plwtextField;
    JFormattedTextField pbdtextField;
    JFormattedTextField pbwtextField;
    JCheckBox pdbo;
    JCheckBox pscs;
    JCheckBox pvdwBalls;

    /**
     * Toggle buttons that work as push buttons: each opens a color chooser and actionPerformed
     * unselects it again, while its icon shows the current color.
     */
    JToggleButton bgcolor;
    JToggleButton ligandColor;
    JToggleButton proteinColor;
    JToggleButton waterColor;
    JToggleButton ionColor;
    JToggleButton surfaceColor;
    /**
     * Combo box whose Integer items 0 to 3 are carbon color style codes, drawn by
     * ComboBoxRenderer.
     */
    JComboBox colorStyle;
    
    /**
     * Mouse control editors on the Controls tab; the four combo boxes are enabled only while the
     * custom style radio button is chosen.
     */
    JComboBox rotation;
    JComboBox zoom;
    JComboBox popup;
    JComboBox translate;
    JComboBox controls;
    JRadioButton defaultStyle; 
    JRadioButton pymolStyle;   
    JRadioButton customStyle;   
    JCheckBox invertZoom;
    JCheckBox drawSphere;
    JCheckBox weakeningRotation;
    
    /**
     * Surface tab editors plus the license key field from the Others tab; license stays null until
     * createMiscPanel runs.
     */
    JCheckBox autoResolution;
    JCheckBox manResolution;
    JCheckBox simplification;
    JFormattedTextField probeRadius;
    JFormattedTextField gridStep;
    JFormattedTextField license;

    /**
     * Builds the whole dialog in one pass: fill the options, draw the style icons, build the tabs,
     * wrap them with margins and add the button row. The steps depend on this order, because each
     * later step reads what an earlier one produced.
     */
    public JMSpaceOptionsDialog(Frame owner, GraphicScene scene, MSpaceEventHandler handler) {
        super(owner, "Options");
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        graphicScene = scene;
        eventHandler = handler;
        // Must run before createTabbedPane, because the panel builders copy the current option
        // values into their editors; values set after this point do not appear in the editors.
        handler.initOptions(options);
        // Filled before the combo box exists, since ComboBoxRenderer indexes this array for every
        // cell it paints and shows only a fallback text where a slot is null.
        colorStyleImages[0] = createColorStyleImage(Color.LIGHT_GRAY);
        colorStyleImages[1] = createColorStyleImage(Color.DARK_GRAY);
        colorStyleImages[2] = createColorStyleImage(Color.GREEN);
        colorStyleImages[3] = createColorStyleImage(Color.CYAN);
        createTabbedPane();
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
        // Seven-pixel rigid areas give a fixed margin left and right of the tabs and above and
        // below the button row.
        wrapper.add(Box.createRigidArea(new Dimension(7, 0)));
        wrapper.add(tabbedPane);
        wrapper.add(Box.createRigidArea(new Dimension(7, 0)));
        getContentPane().add(wrapper);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
        getContentPane().add(createButtonPane());
        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
        // Sizes the dialog to its components' preferred sizes; passing null to
        // setLocationRelativeTo centers it on the screen.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Returns the live tree, not a copy, so the caller sees every edit the dialog has already
     * stored.
     */
    public MSpaceOptions getOptions() {
        return options;
    }

    /**
     * Builds the centered Ok, Cancel and Apply row; glue on both ends keeps the three buttons in
     * the middle with 20-pixel gaps between them.
     */
    protected JPanel createButtonPane() {
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            // Cancel only hides and disposes the dialog; edits the listeners already wrote into
            // the options stay there and keep their changed flags for the next reader.
            public void actionPerformed(ActionEvent evt) {
                 setVisible(false);
                 dispose();             
            }
        });
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                // Ok hands the edits to the handler first and closes afterwards, so the handler
                // can still read the option objects while the dialog exists.
                eventHandler.setOptions();
                setVisible(false);
                dispose();                 
            }
        });
        okButton.setActionCommand("Ok");
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener(){
            // Apply keeps the dialog open; because setters raise flags only on real changes,
            // pressing it again without edits gives the handler no new changed flags.
            public void actionPerformed(ActionEvent evt) {
                eventHandler.setOptions();
            }
        });        
        // Makes Ok the root pane's default button, so Enter activates it unless the focused
        // component handles Enter itself.
        getRootPane().setDefaultButton(okButton);
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
        pane.add(Box.createHorizontalGlue());
        pane.add(okButton);
        pane.add(Box.createRigidArea(new Dimension(20, 0)));
        pane.add(cancelButton);
        pane.add(Box.createRigidArea(new Dimension(20, 0)));
        pane.add(applyButton);
        pane.add(Box.createHorizontalGlue());
        return pane;
    }

    /**
     * Adds the tabs in the order Ligand, Protein, Surface, Colors, Controls, Others; each builder
     * also assigns the editor fields the listeners compare against, so all builders must run
     * before the dialog is shown.
     */
    protected void createTabbedPane() {
        JComponent panel1 = createLigandPanel();
        tabbedPane.addTab("Ligand", panel1);
        JComponent panel2 = createProteinPanel();
        tabbedPane.addTab("Protein", panel2);
        JComponent panel5 = createSurfacePanel();
        tabbedPane.addTab("Surface", panel5);
        JComponent panel3 = createColorPanel();
        tabbedPane.addTab("Colors", panel3);        
        JComponent panel4 = createControlPanel();
        tabbedPane.addTab("Controls", panel4);        
        JComponent panel6 = createMiscPanel();
        tabbedPane.addTab("Others", panel6);
    }

    /**
     * Handles commits of the formatted number fields. It does not check the property name, so any
     * property event from one of these fields whose old and new values are both non-null re-reads
     * the field's current value; the setters ignore unchanged values, so such repeats raise no
     * flags.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Skips events with a missing old or new value. The value listeners are added after each
        // field's first setValue, so seeding the fields never reaches the options this way.
        if (e.getOldValue() == null || e.getNewValue() == null) { return; }        
        Object source = e.getSource();
        if (source == brtextField) {
             // The casts rely on the builders having stored Double or Integer values, so each
             // field's formatter yields a Number; double settings use doubleValue and the percent
             // settings use intValue.
             ligandOptions.setBallRadius((((Number) brtextField.getValue()).doubleValue()));
        } else if (source == bortextField) {
             ligandOptions.setBondRadius((((Number) bortextField.getValue()).doubleValue()));
        } else if (source == srtextField) {
             ligandOptions.setStickRadius((((Number) srtextField.getValue()).doubleValue()));
        } else if (source == lwtextField) {
             ligandOptions.setLineWidth((((Number) lwtextField.getValue()).doubleValue()));
        } else if (source == bdtextField) {
             ligandOptions.setBondDistance((((Number) bdtextField.getValue()).intValue()));
        } else if (source == bwtextField) {
             ligandOptions.setBondWidth((((Number) bwtextField.getValue()).intValue()));
        } else if (source == pbrtextField) {
             proteinOptions.setBallRadius((((Number)pbrtextField.getValue()).doubleValue()));
        } else if (source == pbortextField) {
             proteinOptions.setBondRadius((((Number)pbortextField.getValue()).doubleValue()));
        } else if (source == psrtextField) {
             proteinOptions.setStickRadius((((Number)psrtextField.getValue()).doubleValue()));
        } else if (source == plwtextField) {
             proteinOptions.setLineWidth((((Number) plwtextField.getValue()).doubleValue()));
        } else if (source == pbdtextField) {
             proteinOptions.setBondDistance((((Number) pbdtextField.getValue()).intValue()));
        } else if (source == pbwtextField) {
             proteinOptions.setBondWidth((((Number) pbwtextField.getValue()).intValue()));
        } else if (source == probeRadius) {
             surfaceOptions.setProbeRadius(((Number) probeRadius.getValue()).doubleValue());
        } else if (source == gridStep) {
             // gridStep was seeded with the float grid size widened to Double, so floatValue
             // narrows it back to the type SurfaceOptions stores.
             surfaceOptions.setGridSize(((Number) gridStep.getValue()).floatValue());
        }   
    }
    
    /**
     * Routes button, check box, combo box and license events to the matching setter; branches are
     * tested in order and only the first source match runs.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The license field fires an action when Enter is pressed in it; the null check keeps
        // setLicenseKey, which calls equals on its argument, from receiving null.
        if (source == this.license && license.getText() != null) {
           miscOptions.setLicenseKey(license.getText());
        } else if (source == scs) {
           ligandOptions.setSmoothSticks(scs.isSelected());
        } else if (source == vdwBalls) {
            ligandOptions.setScaledBalls(vdwBalls.isSelected());
        } else if (source == dbo) {
            ligandOptions.setDisplayBondOrder(dbo.isSelected()); 
        } else if (source == pscs) {
            proteinOptions.setSmoothSticks(pscs.isSelected());
        } else if (source == pvdwBalls) {
            proteinOptions.setScaledBalls(pvdwBalls.isSelected());
        } else if (source == pdbo) {
            proteinOptions.setDisplayBondOrder(pdbo.isSelected());    
        } else if (source == bgcolor) {
            // The chooser is modal and starts at the current color; it returns null on cancel, in
            // which case nothing is stored. The getter used for the start color also clears
            // backgroundChanged before any new color is set.
            Color newColor = JColorChooser.showDialog(
                graphicScene,
                "Choose Background Color",
                colorOptions.getBackgroudColor());
            // Shows this dialog again after the modal chooser closes, bringing it back to the
            // front.
            this.show();
            if (newColor != null) {
               colorOptions.setBackgroundColor(newColor);
               bgcolor.setIcon(getColorIcon(newColor));
            }
            // Unselects the toggle so the button looks released after every click, whether a color
            // was chosen or not.
            bgcolor.setSelected(false);
        } else if (source == ligandColor) {
            Color newColor = JColorChooser.showDialog(
               graphicScene,
               "Choose Ligand Color",
               colorOptions.getLigandColor());
            this.show();
            if (newColor != null) {
               colorOptions.setLigandColor(newColor);
               ligandColor.setIcon(getColorIcon(newColor));
            }
            ligandColor.setSelected(false);
        } else if (source == proteinColor) {
            Color newColor = JColorChooser.showDialog(
                graphicScene,
                "Choose Protein Color",
                colorOptions.getProteinColor());
            this.show();
            if (newColor != null) {
               colorOptions.setProteinColor(newColor);
               proteinColor.setIcon(getColorIcon(newColor));
            }
            proteinColor.setSelected(false);
        } else if (source == waterColor) {
            Color newColor = JColorChooser.showDialog(
                graphicScene,
                "Choose Water Color",
                colorOptions.getWaterColor());
            this.show();
            if (newColor != null) {
               colorOptions.setWaterColor(newColor);
               waterColor.setIcon(getColorIcon(newColor));
            }
            waterColor.setSelected(false);
        } else if (source == ionColor) {
            Color newColor = JColorChooser.showDialog(
                graphicScene,
                "Choose Ion Color",
                colorOptions.getIonColor());
            this.show();
            if (newColor != null) {
               colorOptions.setIonColor(newColor);
               ionColor.setIcon(getColorIcon(newColor));
            }
            ionColor.setSelected(false);
        } else if (source == surfaceColor) {
            Color newColor = JColorChooser.showDialog(
                graphicScene,
                "Choose Surface Color",
                colorOptions.getSurfaceColor());
            this.show();
            if (newColor != null) {
               colorOptions.setSurfaceColor(newColor);
               surfaceColor.setIcon(getColorIcon(newColor));
            }
            surfaceColor.setSelected(false);    
        } else if (source == colorStyle) {
            // The combo's items are Integers 0 to 3 in order, so the selected index equals the
            // selected item and is stored as the carbon color style code.
            colorOptions.setCarbonColorStyle(colorStyle.getSelectedIndex());
        } else if (source == customStyle) {
            // Choosing custom style only enables the four combo boxes; the stored control codes
            // change later, when one of the combos fires.
            setCustomStyleEnabled(true);
        } else if (source == defaultStyle) {
            // The default preset writes its four codes: rotation 0 (left), zoom 1 (middle), popup
            // 2 and translation 4, and disables the custom combos.
            setCustomStyleEnabled(false);
            controlOptions.setRotationControl(controlOptions.DEFAULT_ROTATION);
            controlOptions.setZoomControl(controlOptions.DEFAULT_ZOOM);
            controlOptions.setPopupControl(controlOptions.DEFAULT_POPUP);
            controlOptions.setTranslationControl(controlOptions.DEFAULT_TRANSLATION);
        } else if (source == pymolStyle) {
            setCustomStyleEnabled(false);
            // The PyMol preset writes rotation 0, zoom 2 (right), popup 3 and translation 1
            // (middle).
            controlOptions.setRotationControl(controlOptions.PYMOL_ROTATION);
            controlOptions.setZoomControl(controlOptions.PYMOL_ZOOM);
            controlOptions.setPopupControl(controlOptions.PYMOL_POPUP);
            controlOptions.setTranslationControl(controlOptions.PYMOL_TRANSLATION); 
        } else if (source == rotation) {
            // Rotation and zoom combos list left, middle and right button at indices 0 to 2, which
            // equal LEFT_BUTTON, MIDDLE_BUTTON and RIGHT_BUTTON, so the index is stored as the
            // code.
            controlOptions.setRotationControl(rotation.getSelectedIndex());
        } else if (source == zoom) {
            controlOptions.setZoomControl(zoom.getSelectedIndex());
        } else if (source == popup) {
            // The popup combo has two entries: index 0 stores DEFAULT_POPUP (2) and index 1 stores
            // PYMOL_POPUP (3).
            if (popup.getSelectedIndex() == 0) {
                controlOptions.setPopupControl(controlOptions.DEFAULT_POPUP);
            } else {
                controlOptions.setPopupControl(controlOptions.PYMOL_POPUP);
            }
        } else if (source == translate) {
            // Maps the five translate entries to codes: indices 0 to 2 give 0 to 2, index 3 gives
            // DEFAULT_TRANSLATION, which is 4 like SHIFT_LEFT_BUTTON, and index 4 gives
            // CTRL_LEFT_BUTTON (5). For example, choosing "ctrl+left button" stores 5.
            if (translate.getSelectedIndex() == 0) {
                controlOptions.setTranslationControl(controlOptions.LEFT_BUTTON);
            }
            if (translate.getSelectedIndex() == 1) {
                controlOptions.setTranslationControl(controlOptions.MIDDLE_BUTTON);
            }
            if (translate.getSelectedIndex() == 2) {
                controlOptions.setTranslationControl(controlOptions.RIGHT_BUTTON);
            }
            if (translate.getSelectedIndex() == 3) {
                controlOptions.setTranslationControl(controlOptions.DEFAULT_TRANSLATION);
            }
            if (translate.getSelectedIndex() == 4) {
                controlOptions.setTranslationControl(controlOptions.CTRL_LEFT_BUTTON);
            } 
        } else if (source == invertZoom) {
            controlOptions.setInvertZoom(invertZoom.isSelected());
        } else if (source == drawSphere) {
            controlOptions.setDrawSphere(drawSphere.isSelected());
        } else if (source == weakeningRotation) {
            controlOptions.setWeakeningRotation(weakeningRotation.isSelected());
        } else if (source == simplification) {
            surfaceOptions.setSimplificationEnabled(simplification.isSelected());
        } else if (source == autoResolution) {
            surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
            if (autoResolution.isSelected()) { gridStep.setEnabled(false); }
        } else if (source == manResolution) {
            // By the time the manual box fires, the group has already unselected the automatic
            // box, so this stores false and enables the grid step field.
            surfaceOptions.setAutoResolutionEnabled(autoResolution.isSelected());
            if (manResolution.isSelected()) { gridStep.setEnabled(true); }
        } 
    }

    /**
     * Builds the Ligand tab: six label-and-field rows and three check boxes in one left column.
     * Editors are seeded by reading ligandOptions' private fields directly, which leaves their
     * changed flags untouched, unlike calling the getters.
     */
    protected JComponent createLigandPanel() {
        JComponent panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // One size object serves as both preferred and maximum size, so BoxLayout keeps every
        // number field at 40 by 20 pixels instead of stretching it.
        final Dimension textBoxDim = new Dimension(40, 20);
        JLabel ballRadius = new JLabel("Ball radius");
        brtextField = new JFormattedTextField();
        brtextField.setValue(new Double(ligandOptions.ballRadius));
        brtextField.setHorizontalAlignment(JTextField.RIGHT);
        brtextField.setMaximumSize(textBoxDim);
        brtextField.setPreferredSize(textBoxDim);
        // The listener is registered after setValue, so the seeding value never passes through
        // propertyChange.
        brtextField.addPropertyChangeListener(this);     
        JPanel brpanel = new JPanel();
        brpanel.setLayout(new BoxLayout(brpanel, BoxLayout.X_AXIS));
        brpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        brpanel.add(ballRadius);
        // Glue between label and field pushes the field to the row's right edge, which lines the
        // fields up in a column.
        brpanel.add(Box.createHorizontalGlue());
        brpanel.add(brtextField);    
        JLabel bondRadius = new JLabel("Ball&Stick mode: bond radius");
        bortextField = new JFormattedTextField();
        bortextField.setValue(new Double(ligandOptions.bondRadius));
        bortextField.setHorizontalAlignment(JTextField.RIGHT);
        bortextField.setMaximumSize(textBoxDim);
        bortextField.setPreferredSize(textBoxDim);
        bortextField.addPropertyChangeListener(this);
        JPanel borpanel = new JPanel();
        borpanel.setLayout(new BoxLayout(borpanel, BoxLayout.X_AXIS));
        borpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        borpanel.add(bondRadius);
        borpanel.add(Box.createHorizontalGlue());
        borpanel.add(bortextField);       
        JLabel stickRadius = new JLabel("Stick mode: bond radius");
        srtextField = new JFormattedTextField();
        srtextField.setValue(new Double(ligandOptions.stickRadius));
        srtextField.setHorizontalAlignment(JTextField.RIGHT);
        srtextField.setMaximumSize(textBoxDim);
        srtextField.setPreferredSize(textBoxDim);
        srtextField.addPropertyChangeListener(this);
        JPanel srpanel = new JPanel();
        srpanel.setLayout(new BoxLayout(srpanel, BoxLayout.X_AXIS));
        srpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        srpanel.add(stickRadius);
        srpanel.add(Box.createHorizontalGlue());
        srpanel.add(srtextField);       
        JLabel lineWidth = new JLabel("Line width");
        lwtextField = new JFormattedTextField();
        lwtextField.setValue(new Double(ligandOptions.lineWidth));
        lwtextField.setHorizontalAlignment(JTextField.RIGHT);
        lwtextField.setMaximumSize(textBoxDim);
        lwtextField.setPreferredSize(textBoxDim);
        lwtextField.addPropertyChangeListener(this);
        JPanel lwpanel = new JPanel();
        lwpanel.setLayout(new BoxLayout(lwpanel, BoxLayout.X_AXIS));
        lwpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        lwpanel.add(lineWidth);
        lwpanel.add(Box.createHorizontalGlue());
        lwpanel.add(lwtextField);       
        JLabel bondDist = new JLabel("Double bond distance (%)");
        bdtextField = new JFormattedTextField();
        bdtextField.setValue(new Integer(ligandOptions.bondDistance));
        bdtextField.setHorizontalAlignment(JTextField.RIGHT);
        bdtextField.setMaximumSize(textBoxDim);
        bdtextField.setPreferredSize(textBoxDim);
        bdtextField.addPropertyChangeListener(this);
        JPanel bdpanel = new JPanel();
        bdpanel.setLayout(new BoxLayout(bdpanel, BoxLayout.X_AXIS));
        bdpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        bdpanel.add(bondDist);
        bdpanel.add(Box.createHorizontalGlue());
        bdpanel.add(bdtextField);     
        JLabel bondWidth = new JLabel("Double bond width (%)");
        bwtextField = new JFormattedTextField();
        bwtextField.setValue(new Integer(ligandOptions.bondWidth));
        bwtextField.setHorizontalAlignment(JTextField.RIGHT);
        bwtextField.setMaximumSize(textBoxDim);
        bwtextField.setPreferredSize(textBoxDim);
        bwtextField.addPropertyChangeListener(this);
        JPanel bwpanel = new JPanel();
        bwpanel.setLayout(new BoxLayout(bwpanel, BoxLayout.X_AXIS));
        bwpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        bwpanel.add(bondWidth);
        bwpanel.add(Box.createHorizontalGlue());
        bwpanel.add(bwtextField);   
        
        // Check boxes start in the stored state and report clicks through actionPerformed, which
        // reads isSelected after the toggle.
        dbo = new JCheckBox("Display bond order", ligandOptions.displayBondOrder);
        dbo.addActionListener(this);
        JPanel dboPanel = new JPanel();
        dboPanel.setLayout(new BoxLayout(dboPanel, BoxLayout.X_AXIS));
        dboPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        dboPanel.add(dbo);
        dboPanel.add(Box.createHorizontalGlue()); 
        
        vdwBalls = new JCheckBox("VdW scaled balls", ligandOptions.scaledBalls);
        vdwBalls.addActionListener(this);
        JPanel vdwBallsPanel = new JPanel();
        vdwBallsPanel.setLayout(new BoxLayout(vdwBallsPanel, BoxLayout.X_AXIS));
        vdwBallsPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        vdwBallsPanel.add(vdwBalls);
        vdwBallsPanel.add(Box.createHorizontalGlue());        
      
        scs = new JCheckBox("Smooth colored sticks", ligandOptions.smoothSticks);
        scs.addActionListener(this);
        JPanel csPanel = new JPanel();
        csPanel.setLayout(new BoxLayout(csPanel, BoxLayout.X_AXIS));
        csPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        csPanel.add(scs);
        csPanel.add(Box.createHorizontalGlue()); 
        
        // Rows are separated by 3-pixel gaps with 5-pixel gaps at the top and before the check
        // boxes; the column sits between a 20-pixel left margin and a 100-pixel right margin.
        JPanel left = new JPanel(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(Box.createRigidArea(new Dimension(0, 5)));
        left.add(brpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(borpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(srpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(lwpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(bdpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(bwpanel);
        left.add(Box.createRigidArea(new Dimension(0, 5)));
        left.add(dboPanel);
        left.add(vdwBallsPanel);
        left.add(csPanel);
        panel.add(Box.createRigidArea(new Dimension(20, 0)));
        panel.add(left);
        panel.add(Box.createRigidArea(new Dimension(100, 0)));
        return panel;
    }  
    
    /**
     * Builds the Protein tab with the same rows, sizes and spacing as the Ligand tab but seeded
     * from proteinOptions and stored in the p-prefixed fields. A row added to one tab needs its
     * own field and its own branch in propertyChange or actionPerformed.
     */
    protected JComponent createProteinPanel() {
        JComponent panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        final Dimension textBoxDim = new Dimension(40, 20);
        JLabel ballRadius = new JLabel("Ball radius");
        pbrtextField = new JFormattedTextField();
        pbrtextField.setValue(new Double(proteinOptions.ballRadius));
        pbrtextField.setHorizontalAlignment(JTextField.RIGHT);
        pbrtextField.setMaximumSize(textBoxDim);
        pbrtextField.setPreferredSize(textBoxDim);
        pbrtextField.addPropertyChangeListener(this);     
        JPanel brpanel = new JPanel();
        brpanel.setLayout(new BoxLayout(brpanel, BoxLayout.X_AXIS));
        brpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        brpanel.add(ballRadius);
        brpanel.add(Box.createHorizontalGlue());
        brpanel.add(pbrtextField);    
        JLabel bondRadius = new JLabel("Ball&Stick mode: bond radius");
        pbortextField = new JFormattedTextField();
        pbortextField.setValue(new Double(proteinOptions.bondRadius));
        pbortextField.setHorizontalAlignment(JTextField.RIGHT);
        pbortextField.setMaximumSize(textBoxDim);
        pbortextField.setPreferredSize(textBoxDim);
        pbortextField.addPropertyChangeListener(this);
        JPanel borpanel = new JPanel();
        borpanel.setLayout(new BoxLayout(borpanel, BoxLayout.X_AXIS));
        borpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        borpanel.add(bondRadius);
        borpanel.add(Box.createHorizontalGlue());
        borpanel.add(pbortextField);       
        JLabel stickRadius = new JLabel("Stick mode: bond radius");
        psrtextField = new JFormattedTextField();
        psrtextField.setValue(new Double(proteinOptions.stickRadius));
        psrtextField.setHorizontalAlignment(JTextField.RIGHT);
        psrtextField.setMaximumSize(textBoxDim);
        psrtextField.setPreferredSize(textBoxDim);
        psrtextField.addPropertyChangeListener(this);
        JPanel srpanel = new JPanel();
        srpanel.setLayout(new BoxLayout(srpanel, BoxLayout.X_AXIS));
        srpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        srpanel.add(stickRadius);
        srpanel.add(Box.createHorizontalGlue());
        srpanel.add(psrtextField);       
        JLabel lineWidth = new JLabel("Line width");
        plwtextField = new JFormattedTextField();
        plwtextField.setValue(new Double(proteinOptions.lineWidth));
        plwtextField.setHorizontalAlignment(JTextField.RIGHT);
        plwtextField.setMaximumSize(textBoxDim);
        plwtextField.setPreferredSize(textBoxDim);
        plwtextField.addPropertyChangeListener(this);
        JPanel lwpanel = new JPanel();
        lwpanel.setLayout(new BoxLayout(lwpanel, BoxLayout.X_AXIS));
        lwpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        lwpanel.add(lineWidth);
        lwpanel.add(Box.createHorizontalGlue());
        lwpanel.add(plwtextField);       
        JLabel bondDist = new JLabel("Double bond distance (%)");
        pbdtextField = new JFormattedTextField();
        pbdtextField.setValue(new Integer(proteinOptions.bondDistance));
        pbdtextField.setHorizontalAlignment(JTextField.RIGHT);
        pbdtextField.setMaximumSize(textBoxDim);
        pbdtextField.setPreferredSize(textBoxDim);
        pbdtextField.addPropertyChangeListener(this);
        JPanel bdpanel = new JPanel();
        bdpanel.setLayout(new BoxLayout(bdpanel, BoxLayout.X_AXIS));
        bdpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        bdpanel.add(bondDist);
        bdpanel.add(Box.createHorizontalGlue());
        bdpanel.add(pbdtextField);     
        JLabel bondWidth = new JLabel("Double bond width (%)");
        pbwtextField = new JFormattedTextField();
        pbwtextField.setValue(new Integer(proteinOptions.bondWidth));
        pbwtextField.setHorizontalAlignment(JTextField.RIGHT);
        pbwtextField.setMaximumSize(textBoxDim);
        pbwtextField.setPreferredSize(textBoxDim);
        pbwtextField.addPropertyChangeListener(this);
        JPanel bwpanel = new JPanel();
        bwpanel.setLayout(new BoxLayout(bwpanel, BoxLayout.X_AXIS));
        bwpanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        bwpanel.add(bondWidth);
        bwpanel.add(Box.createHorizontalGlue());
        bwpanel.add(pbwtextField);   
        
        pdbo = new JCheckBox("Display bond order", proteinOptions.displayBondOrder);
        pdbo.addActionListener(this);
        JPanel dboPanel = new JPanel();
        dboPanel.setLayout(new BoxLayout(dboPanel, BoxLayout.X_AXIS));
        dboPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        dboPanel.add(pdbo);
        dboPanel.add(Box.createHorizontalGlue()); 
        
        pvdwBalls = new JCheckBox("VdW scaled balls", proteinOptions.scaledBalls);
        pvdwBalls.addActionListener(this);
        JPanel vdwBallsPanel = new JPanel();
        vdwBallsPanel.setLayout(new BoxLayout(vdwBallsPanel, BoxLayout.X_AXIS));
        vdwBallsPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        vdwBallsPanel.add(pvdwBalls);
        vdwBallsPanel.add(Box.createHorizontalGlue());        
      
        pscs = new JCheckBox("Smooth colored sticks", proteinOptions.smoothSticks);
        pscs.addActionListener(this);
        JPanel csPanel = new JPanel();
        csPanel.setLayout(new BoxLayout(csPanel, BoxLayout.X_AXIS));
        csPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        csPanel.add(pscs);
        csPanel.add(Box.createHorizontalGlue()); 
        
        JPanel left = new JPanel(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(Box.createRigidArea(new Dimension(0, 5))); 
        left.add(brpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(borpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(srpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(lwpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(bdpanel);
        left.add(Box.createRigidArea(new Dimension(0, 3)));
        left.add(bwpanel);
        left.add(Box.createRigidArea(new Dimension(0, 5)));
        left.add(dboPanel);
        left.add(vdwBallsPanel);
        left.add(csPanel);
        panel.add(Box.createRigidArea(new Dimension(20, 0)));
        panel.add(left);
        panel.add(Box.createRigidArea(new Dimension(100, 0)));
        return panel;
    } 
    
    /**
     * Builds the Surface tab: probe radius, the automatic or manual resolution choice, the grid
     * step field indented under it, and the triangle reduction check box.
     */
    protected JComponent createSurfacePanel() {
        JComponent panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        final Dimension textBoxDim = new Dimension(40, 20);
        // This local label shadows the probeRadius field, which is why the editor is always
        // reached as this.probeRadius below.
        JLabel probeRadius = new JLabel("Probe radius");
        this.probeRadius = new JFormattedTextField();
        this.probeRadius.setValue(new Double(surfaceOptions.probeRadius));
        this.probeRadius.setHorizontalAlignment(JTextField.RIGHT);
        this.probeRadius.setMaximumSize(textBoxDim);
        this.probeRadius.setPreferredSize(textBoxDim);
        this.probeRadius.addPropertyChangeListener(this);     
        JPanel prpanel = new JPanel();
        prpanel.setLayout(new BoxLayout(prpanel, BoxLayout.X_AXIS));
        prpanel.add(probeRadius);
        prpanel.add(Box.createHorizontalGlue());
        prpanel.add(this.probeRadius);           
        // The resolution boxes start with automatic selected no matter what surfaceOptions holds,
        // and the grid step field is disabled to match that start state.
        autoResolution = new JCheckBox("Automatic surface resolution", true);
        manResolution = new JCheckBox("Manual surface resolution", false);
        ButtonGroup rButtonGroup = new ButtonGroup();
        rButtonGroup.add(autoResolution);
        rButtonGroup.add(manResolution);
        autoResolution.addActionListener(this);
        manResolution.addActionListener(this);
        JPanel rlpanel = new JPanel();
        rlpanel.setLayout(new BoxLayout(rlpanel, BoxLayout.Y_AXIS));
        rlpanel.add(autoResolution);
        rlpanel.add(manResolution);
        JPanel resPanel = new JPanel();
        resPanel.setLayout(new BoxLayout(resPanel, BoxLayout.X_AXIS));
        resPanel.add(rlpanel);
        resPanel.add(Box.createHorizontalGlue());
        JLabel gridSize = new JLabel("Surface precision (Å)");
        this.gridStep = new JFormattedTextField();
        // The float grid size is widened to Double here, and propertyChange narrows it back with
        // floatValue.
        this.gridStep.setValue(new Double(surfaceOptions.gridSize));
        this.gridStep.setHorizontalAlignment(JTextField.RIGHT);
        this.gridStep.setMaximumSize(textBoxDim);
        this.gridStep.setPreferredSize(textBoxDim);
        this.gridStep.addPropertyChangeListener(this);
        JPanel gridPanel = new JPanel();
        gridPanel.setLayout(new BoxLayout(gridPanel, BoxLayout.X_AXIS));
        // The 60-pixel rigid area indents the precision row under the resolution choices.
        gridPanel.add(Box.createRigidArea(new Dimension(60, 0)));
        gridPanel.add(gridSize);
        gridPanel.add(Box.createHorizontalGlue());
        gridPanel.add(this.gridStep);
        gridStep.setEnabled(false);
        JPanel redPanel = new JPanel();
        redPanel.setLayout(new BoxLayout(redPanel, BoxLayout.Y_AXIS));
        // Seeding through getSimplificationEnabled clears simplificationChanged as a side effect.
        simplification = new JCheckBox("Surface triangle count reduction", surfaceOptions.getSimplificationEnabled());
        simplification.addActionListener(this);
        redPanel.add(simplification);
        JPanel simPanel = new JPanel();
        simPanel.setLayout(new BoxLayout(simPanel, BoxLayout.X_AXIS));
        simPanel.add(redPanel);
        simPanel.add(Box.createHorizontalGlue());
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(Box.createRigidArea(new Dimension(0, 30)));
        left.add(prpanel);
        left.add(Box.createRigidArea(new Dimension(0, 10)));
        left.add(resPanel);
        left.add(gridPanel);
        left.add(Box.createRigidArea(new Dimension(0, 10)));
        left.add(simPanel);
        // Vertical glue at the bottom keeps the rows at the top of the tab.
        left.add(Box.createVerticalGlue());
        panel.add(Box.createRigidArea(new Dimension(20, 0)));
        panel.add(left);
        panel.add(Box.createRigidArea(new Dimension(50, 0)));  
        return panel;
    } 

    /**
     * Builds the Others tab, a single centered row with the license key field.
     */
    protected JComponent createMiscPanel() {  
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        Dimension textBoxDim = new Dimension(100, 20);
        JLabel l1 = new JLabel("Enter license key and press ENTER: ");
        license = new JFormattedTextField();
        license.setHorizontalAlignment(JTextField.RIGHT);
        license.setMaximumSize(textBoxDim);
        license.setPreferredSize(textBoxDim);
        // The field reports through actionPerformed when Enter is pressed; typing alone stores
        // nothing.
        license.addActionListener(this);
        // The field is disabled once the options report a registration; setRegistered(true) also
        // disables it later if the panel already exists.
        license.setEnabled(!miscOptions.isRegistered());
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        mainPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        mainPanel.add(l1);
        mainPanel.add(Box.createHorizontalGlue());
        mainPanel.add(license);
        mainPanel.add(Box.createRigidArea(new Dimension(40, 0)));
        panel.add(Box.createVerticalGlue());
        panel.add(mainPanel);
        panel.add(Box.createVerticalGlue());
        return panel;   
    }

    /**
     * Builds the four combo boxes of the custom style. Each is selected from the stored code
     * before its listener is added, so seeding fires no action events, and all four are labeled
     * and indented 50 pixels.
     */
    private JPanel createCustomStyleControlPanel() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        // Shared by the rotation and zoom combos; index 0, 1 and 2 equal the left, middle and
        // right button codes. A stored code outside 0 to 2 makes setSelectedIndex throw
        // IllegalArgumentException.
        String[] button = { "left button", "middle button", "right button" };
        JLabel rotationLabel = new JLabel("Rotation");
        Dimension comboBoxDim = new Dimension(150, 20);
        rotation = new JComboBox(button);
        rotation.setSelectedIndex(controlOptions.rotation);
        rotation.addActionListener(this);
        rotation.setMaximumSize(comboBoxDim);
        rotation.setPreferredSize(comboBoxDim);
        JPanel rotationPanel = new JPanel();
        rotationPanel.setLayout(new BoxLayout(rotationPanel, BoxLayout.X_AXIS));
        rotationPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        rotationPanel.add(rotationLabel);
        rotationPanel.add(Box.createHorizontalGlue());
        rotationPanel.add(rotation);
        JLabel zoomLabel = new JLabel("Zoom");
        zoom = new JComboBox(button);
        zoom.setSelectedIndex(controlOptions.zoom);
        zoom.addActionListener(this);
        zoom.setMaximumSize(comboBoxDim);
        zoom.setPreferredSize(comboBoxDim);
        JPanel zoomPanel = new JPanel();
        zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.X_AXIS));
        zoomPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        zoomPanel.add(zoomLabel);
        zoomPanel.add(Box.createHorizontalGlue());
        zoomPanel.add(zoom);
        JLabel popupLabel = new JLabel("Popup");
        String[] buttons = {"right button", "double left button"};
        popup = new JComboBox(buttons);
        // Any popup code other than DEFAULT_POPUP selects the second entry, "double left button".
        if (controlOptions.popup == controlOptions.DEFAULT_POPUP) {
            popup.setSelectedIndex(0);
        } else {
            popup.setSelectedIndex(1);
        }
        popup.addActionListener(this);
        popup.setMaximumSize(comboBoxDim);
        popup.setPreferredSize(comboBoxDim);
        JPanel popupPanel = new JPanel();
        popupPanel.setLayout(new BoxLayout(popupPanel, BoxLayout.X_AXIS));
        popupPanel.add(Box.createRigidArea(new Dimension(50, 0)));
        popupPanel.add(popupLabel);
        popupPanel.add(Box.createHorizontalGlue());
        popupPanel.add(popup);
        JLabel translateLabel = new JLabel("Translate");
        String[] translateButtons = { "left button", "middle button", "right button", "shift+left button", "ctrl+left button" };
        translate = new JComboBox(translateButtons);
        // Reverse of the translate mapping in actionPerformed: 0, 1, 2 and DEFAULT_TRANSLATION (4)
        // pick indices 0 to 3, and any other code, such as CTRL_LEFT_BUTTON (5) or
        // DOUBLE_LEFT_BUTTON (3), picks index 4.
        if (controlOptions.translation == controlOptions.LEFT_BUTTON) { 
            translate.setSelectedIndex(0); 
        } else if (controlOptions.translation == controlOptions.MIDDLE_BUTTON) {
            translate.setSelectedIndex(1); 
        } else if (controlOptions.translation == controlOptions.RIGHT_BUTTON) {
            translate.setSelectedIndex(2); 
        } else if (controlOptions.translation == controlOptions.DEFAULT_TRANSLATION) {
            translate.setSelectedIndex(3);
        } else { translate.setSelectedIndex(4); }
        translate.addActionListener(this);
        translate.setMaximumSize(comboBoxDim);
        translate.setPreferredSize(comboBoxDim);
        JPanel translatePanel = new JPanel();
        translatePanel.setLayout(new BoxLayout(translatePanel, BoxLayout.X_AXIS));
        translatePanel.add(Box.createRigidArea(new Dimension(50, 0)));
        translatePanel.add(translateLabel);
        translatePanel.add(Box.createHorizontalGlue());
        translatePanel.add(translate);
        // Rows are added as rotation, zoom, translate, popup, an order that differs from the order
        // the combos are built.
        controlPanel.add(rotationPanel);
        controlPanel.add(zoomPanel);
        controlPanel.add(translatePanel);   
        controlPanel.add(popupPanel);
        return controlPanel;
    }
    
    /**
     * Builds the Colors tab: constant color buttons on the left, background color and color style
     * on the right, and below them a panel of residue labels in their colors. The residue and
     * nucleotide labels only show colors and cannot be edited.
     */
    protected JComponent createColorPanel() {
        JComponent panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel backgroundColorPanel = new JPanel();
        backgroundColorPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Background color"), 
                BorderFactory.createEmptyBorder(10,10,10,10)));
        backgroundColorPanel.setLayout(new BoxLayout(backgroundColorPanel, BoxLayout.X_AXIS));
        // Seeding the icon through getBackgroudColor clears backgroundChanged; the constant color
        // buttons below clear their flags the same way.
        bgcolor = new JToggleButton(getColorIcon(colorOptions.getBackgroudColor()));
        bgcolor.addActionListener(this);
        backgroundColorPanel.add(Box.createHorizontalGlue());
        backgroundColorPanel.add(bgcolor);
        backgroundColorPanel.add(Box.createHorizontalGlue());
        JPanel styleColorPanel = new JPanel();
        styleColorPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Color style"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        styleColorPanel.setLayout(new BoxLayout(styleColorPanel, BoxLayout.X_AXIS));
        // The combo starts on its first item, style 0, whatever carbonColorStyle holds; its
        // listener is added after it is built, so that first selection stores nothing.
        createColorStyleComboBox();
        styleColorPanel.add(colorStyle);
        colorStyle.addActionListener(this);
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.add(backgroundColorPanel);
        leftPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        leftPanel.add(styleColorPanel);
        leftPanel.add(Box.createVerticalGlue()); 
        // Five label and button rows, for ligand, protein, water, ion and surface, separated by
        // 5-pixel gaps.
        JPanel constantColorPanel = new JPanel();
        constantColorPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Constant colors"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        constantColorPanel.setLayout(new BoxLayout(constantColorPanel, BoxLayout.Y_AXIS));
        JLabel ligandType = new JLabel("Ligand");
        ligandColor = new JToggleButton(getColorIcon(colorOptions.getLigandColor()));
        ligandColor.addActionListener(this);
        JPanel typePanel = new JPanel();
        typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
        typePanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        typePanel.add(ligandType);
        typePanel.add(Box.createHorizontalGlue());
        typePanel.add(ligandColor);  
        JLabel proteinType = new JLabel("Protein");
        proteinColor = new JToggleButton(getColorIcon(colorOptions.getProteinColor()));
        proteinColor.addActionListener(this);
        JPanel typePanel1 = new JPanel();
        typePanel1.setLayout(new BoxLayout(typePanel1, BoxLayout.X_AXIS));
        typePanel1.setAlignmentY(JPanel.TOP_ALIGNMENT);
        typePanel1.add(proteinType);
        typePanel1.add(Box.createHorizontalGlue());
        typePanel1.add(proteinColor);  
        JLabel waterType = new JLabel("Water");
        waterColor = new JToggleButton(getColorIcon(colorOptions.getWaterColor()));
        waterColor.addActionListener(this);
        JPanel typePanel2 = new JPanel();
        typePanel2.setLayout(new BoxLayout(typePanel2, BoxLayout.X_AXIS));
        typePanel2.setAlignmentY(JPanel.TOP_ALIGNMENT);
        typePanel2.add(waterType);
        typePanel2.add(Box.createHorizontalGlue());
        typePanel2.add(waterColor);    
        JLabel ionType = new JLabel("Ion");
        ionColor = new JToggleButton(getColorIcon(colorOptions.getIonColor()));
        ionColor.addActionListener(this);
        JPanel typePanel3 = new JPanel();
        typePanel3.setLayout(new BoxLayout(typePanel3, BoxLayout.X_AXIS));
        typePanel3.setAlignmentY(JPanel.TOP_ALIGNMENT);
        typePanel3.add(ionType);
        typePanel3.add(Box.createHorizontalGlue());
        typePanel3.add(ionColor);   
        JLabel surfaceType = new JLabel("Surface");
        surfaceColor = new JToggleButton(getColorIcon(colorOptions.getSurfaceColor()));
        surfaceColor.addActionListener(this);
        JPanel typePanel4 = new JPanel();
        typePanel4.setLayout(new BoxLayout(typePanel4, BoxLayout.X_AXIS));
        typePanel4.setAlignmentY(JPanel.TOP_ALIGNMENT);
        typePanel4.add(surfaceType);
        typePanel4.add(Box.createHorizontalGlue());
        typePanel4.add(surfaceColor);         
        constantColorPanel.add(typePanel);
        constantColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        constantColorPanel.add(typePanel1);
        constantColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        constantColorPanel.add(typePanel2);
        constantColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        constantColorPanel.add(typePanel3);
        constantColorPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        constantColorPanel.add(typePanel4);     
        JPanel colorsCombo = new JPanel(false);
        colorsCombo.setLayout(new BoxLayout(colorsCombo, BoxLayout.Y_AXIS));
        colorsCombo.add(constantColorPanel);
        colorsCombo.add(Box.createVerticalGlue());
        JPanel backgroundc = new JPanel(false);
        backgroundc.setLayout(new BoxLayout(backgroundc, BoxLayout.X_AXIS));
        backgroundc.add(Box.createRigidArea(new Dimension(5, 0)));
        backgroundc.add(colorsCombo);
        backgroundc.add(Box.createRigidArea(new Dimension(5, 0)));
        backgroundc.add(leftPanel);
        backgroundc.add(Box.createRigidArea(new Dimension(5, 0))); 
        // Two rows of three-letter residue codes, each label colored from Colors.getResidueColor.
        JPanel residueColorPanel = new JPanel();
        residueColorPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Residue colors"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        residueColorPanel.setLayout(new BoxLayout(residueColorPanel, BoxLayout.Y_AXIS));
        JPanel column1 = new JPanel();
        column1.setLayout(new BoxLayout(column1, BoxLayout.X_AXIS));
        column1.add(getResidueLabel("ALA"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("ARG"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("ASN"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("ASP"));     
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("ASX")); 
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("CYS"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("GLN"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("GLU"));
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("GLX"));    
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("GLY"));   
        column1.add(Box.createHorizontalGlue());
        column1.add(getResidueLabel("HIS"));   
        residueColorPanel.add(column1);
        JPanel column2 = new JPanel();
        column2.setLayout(new BoxLayout(column2, BoxLayout.X_AXIS));
        column2.add(getResidueLabel("ILE"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("LEU"));
        column2.add(Box.createHorizontalGlue());            
        column2.add(getResidueLabel("LYS"));
        column2.add(Box.createHorizontalGlue());            
        column2.add(getResidueLabel("MET"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("PHE"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("PRO"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("SER"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("THR"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("TRP"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("TYR"));
        column2.add(Box.createHorizontalGlue());
        column2.add(getResidueLabel("VAL"));  
        residueColorPanel.add(column2);   
        JPanel column3 = new JPanel();
        column3.setLayout(new BoxLayout(column3, BoxLayout.X_AXIS));
        column3.add(Box.createHorizontalGlue());
        // Short codes with a second name, colored by the short code; rigid areas keep 5 pixels
        // between the labels and glue centers the row.
        column3.add(getAminoLabel("A", "+A"));
        column3.add(Box.createRigidArea(new Dimension(5, 0)));
        column3.add(getAminoLabel("C", "+C"));
        column3.add(Box.createRigidArea(new Dimension(5, 0)));
        column3.add(getAminoLabel("G", "+G"));
        column3.add(Box.createRigidArea(new Dimension(5, 0)));
        column3.add(getAminoLabel("T", "+T"));
        column3.add(Box.createRigidArea(new Dimension(5, 0)));
        column3.add(getAminoLabel("I", "+I"));
        column3.add(Box.createRigidArea(new Dimension(5, 0)));
        column3.add(getAminoLabel("U", "+U"));
        column3.add(Box.createHorizontalGlue());
        residueColorPanel.add(column3);    
        panel.add(backgroundc);
        panel.add(residueColorPanel);
        return panel;
    }

    /**
     * Builds the Controls tab: the style radio buttons with the custom combos under them, then the
     * zoom, sphere and rotation check boxes.
     */
    protected JComponent createControlPanel() {
        JComponent panel = new JPanel(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        defaultStyle = new JRadioButton("Default style");
        defaultStyle.addActionListener(this);
        pymolStyle = new JRadioButton("PyMol style");
        pymolStyle.addActionListener(this);
        customStyle = new JRadioButton("Custom style");
        customStyle.addActionListener(this);
        // The group keeps one style radio button selected at a time, so actionPerformed sees only
        // the newly chosen one.
        ButtonGroup group = new ButtonGroup();
        group.add(defaultStyle);
        group.add(pymolStyle);
        group.add(customStyle);
        JPanel tmpPanel1 = new JPanel(false);
        tmpPanel1.setLayout(new BoxLayout(tmpPanel1, BoxLayout.Y_AXIS));
        tmpPanel1.add(defaultStyle);
        tmpPanel1.add(pymolStyle);
        tmpPanel1.add(customStyle);
        JPanel tmpPanel2 = new JPanel();
        tmpPanel2.setLayout(new BoxLayout(tmpPanel2, BoxLayout.X_AXIS));
        tmpPanel2.add(tmpPanel1);
        tmpPanel2.add(Box.createHorizontalGlue());
        JPanel panel1 = new JPanel(false);
        panel1.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Control style"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
        panel1.add(tmpPanel2);
        // The custom panel must be built before the switch below, because setCustomStyleEnabled
        // dereferences the four combo fields it creates.
        panel1.add(createCustomStyleControlPanel());
        invertZoom = new JCheckBox("Invert zoom", controlOptions.invertZoom);
        invertZoom.addActionListener(this);
        drawSphere = new JCheckBox("Draw rotation sphere", controlOptions.drawSphere);
        drawSphere.addActionListener(this);
        weakeningRotation = new JCheckBox("Animated rotation", controlOptions.weakeningRotation);
        weakeningRotation.addActionListener(this);
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
        panel2.add(Box.createRigidArea(new Dimension(0, 5)));
        panel2.add(invertZoom);
        panel2.add(drawSphere);
        panel2.add(weakeningRotation);
        panel2.add(Box.createVerticalGlue());  
        JPanel panel3 = new JPanel();
        panel3.setLayout(new BoxLayout(panel3, BoxLayout.X_AXIS));
        panel3.add(panel2);
        panel3.add(Box.createHorizontalGlue()); 
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
        wrapper.add(panel1);
        wrapper.add(Box.createVerticalGlue());
        // Selects the radio button for style codes 1 to 3 and sets the combos to match.
        // setSelected does not fire action events, so this changes no options; for any other code
        // no radio button is chosen and the combos stay enabled.
        switch (controlOptions.controlStyle) {
           case 1: defaultStyle.setSelected(true); 
                   setCustomStyleEnabled(false);
                   break;
           case 2: pymolStyle.setSelected(true); 
                   setCustomStyleEnabled(false);
                   break;
           case 3: customStyle.setSelected(true); 
                   setCustomStyleEnabled(true); 
                   break;
        }
        panel.add(wrapper);
        panel.add(panel3);
        return panel;
    }

    /**
     * Colors the label from the float triple returned for the residue name; the components must
     * lie between 0 and 1 or the Color constructor throws. For example, {1.0, 0.5, 0.0} gives
     * orange text and the tooltip "Red: 1.0 Green: 0.5 Blue: 0.0".
     */
    private JLabel getResidueLabel(String residueName) {
        JLabel label = new JLabel(residueName);
        float[] colors = Colors.getResidueColor(residueName);
        label.setForeground(new Color(colors[0], colors[1], colors[2]));
        label.setToolTipText(
            new StringBuffer().append("Red: ").append(colors[0]).append(" Green: ").append(colors[1]).append(" Blue: ").append(colors[2]).toString());
        label.setMinimumSize(new Dimension(30, 20));
        label.setPreferredSize(new Dimension(30, 20));
        return label;
    }    
    
    /**
     * Shows desc and name joined by a space, as in "A +A", and takes the color from desc alone;
     * labels are 35 pixels wide versus 30 for residue labels to fit the longer text.
     */
    private JLabel getAminoLabel(String desc, String name) {
        JLabel label = new JLabel(
            new StringBuffer().append(desc).append(" ").append(name).toString());
        float[] colors = Colors.getResidueColor(desc);
        label.setForeground(new Color(colors[0], colors[1], colors[2]));
        label.setToolTipText(
           new StringBuffer().append("Red: ").append(colors[0]).append(" Green: ").append(colors[1]).append(" Blue: ").append(colors[2]).toString());
        label.setMinimumSize(new Dimension(35, 20));
        label.setPreferredSize(new Dimension(35, 20));
        return label;
    }     
    
    /**
     * The items are the style codes 0 to 3 in order, so the selected index equals the item value;
     * the renderer turns each item into its preview icon.
     */
    private void createColorStyleComboBox() {
        Integer[] colorStyles = { new Integer(0), new Integer(1), new Integer(2), new Integer(3) };
        colorStyle = new JComboBox(colorStyles);
        colorStyle.setMaximumSize(new Dimension(500, 30));
        colorStyle.setRenderer(new ComboBoxRenderer(this));
    }
    
    /**
     * Draws H, C, N, O and S at 10-pixel steps on the baseline y=15 of a 55 by 20 image, and only
     * the C takes the given color. A new ARGB image starts fully transparent; setBackground only
     * affects later clearRect calls.
     */
    private ImageIcon createColorStyleImage(Color color) {
        ImageIcon icon = new ImageIcon();
        BufferedImage buffImage = new BufferedImage(55, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = buffImage.createGraphics();
        g2.setBackground(new Color(0, 0, 0, 0));
        g2.setColor(Color.WHITE);
        g2.drawString("H", 3, 15);
        g2.setColor(color);
        g2.drawString("C", 13, 15);
        g2.setColor(Color.BLUE);
        g2.drawString("N", 23, 15);
        g2.setColor(Color.RED);
        g2.drawString("O", 33, 15);
        g2.setColor(Color.YELLOW);
        g2.drawString("S", 43, 15);
        icon.setImage(buffImage);
        return icon;
    }
    
    /**
     * Fills a 20 by 12 image with a raised 3D rectangle in the given color, used as the swatch on
     * each color button.
     */
    protected ImageIcon getColorIcon(Color color) {
        ImageIcon icon = new ImageIcon();
        BufferedImage buffImage = new BufferedImage(20, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = buffImage.createGraphics();
        g2.setColor(color);
        g2.fill3DRect(0, 0, 20, 12, true);
        icon.setImage(buffImage);
        return icon;
    }
    
    /**
     * The four combo fields must already exist; createControlPanel and the radio branches of
     * actionPerformed call this only after createCustomStyleControlPanel has run.
     */
    private void setCustomStyleEnabled(boolean value) {
        rotation.setEnabled(value);
        zoom.setEnabled(value);
        popup.setEnabled(value);
        translate.setEnabled(value);
    }

    /**
     * A one-cell GridLayout makes the label fill the panel, and center alignment puts its text in
     * the middle.
     */
    protected JComponent makeTextPanel(String text) {
        JPanel panel = new JPanel(false);
        JLabel filler = new JLabel(text);
        filler.setHorizontalAlignment(JLabel.CENTER);
        panel.setLayout(new GridLayout(1, 1));
        panel.add(filler);
        return panel;
    }

    /**
     * Groups the six option objects the handler and the dialog share. It is an inner class, so it
     * needs an enclosing dialog, and the dialog creates its one instance in a field initializer.
     */
    public class MSpaceOptions {
        public MoleculeOptions ligandOptions = new MoleculeOptions();
        public MoleculeOptions proteinOptions = new MoleculeOptions();
        public ColorOptions colorOptions = new ColorOptions();
        public ControlOptions controlOptions = new ControlOptions();
        public SurfaceOptions surfaceOptions = new SurfaceOptions();
        public MiscOptions miscOptions = new MiscOptions();
    } 
    
    /**
     * Drawing settings for one molecule class, with a changed flag per setting: a setter stores
     * and flags only a value that differs, a reader can test the flag with the X-Changed method,
     * and getters such as getBallRadius clear it while returning the value.
     */
    public class MoleculeOptions {
        private double ballRadius;
        private double bondRadius;
        private double stickRadius;
        private double lineWidth;
        private int bondDistance;
        private int bondWidth;
        private boolean displayBondOrder;
        private boolean scaledBalls;
        private boolean smoothSticks;
        private boolean ballRadiusChanged = false;
        private boolean bondRadiusChanged = false;
        private boolean stickRadiusChanged = false;
        private boolean lineWidthChanged = false;
        private boolean bondDistanceChanged = false;
        private boolean bondWidthChanged = false;
        private boolean smoothSticksChanged = false;
        private boolean scaledBallsChanged = false;
        private boolean displayBondOrderChanged = false;
        
        /**
         * Stores all values without raising any changed flag, so an initial fill does not read as
         * a pending edit.
         */
        public void init(double ballRadius, double bondRadius, double stickRadius, double lineWidth, int bondDistance, int bondWidth, boolean displayBondOrder, boolean scaledBalls, boolean smoothSticks) {
            this.ballRadius = ballRadius;
            this.bondRadius = bondRadius;
            this.stickRadius = stickRadius;
            this.lineWidth = lineWidth;
            this.bondDistance = bondDistance;
            this.bondWidth = bondWidth;
            this.displayBondOrder = displayBondOrder;
            this.scaledBalls = scaledBalls;
            this.smoothSticks = smoothSticks;
        }

        public boolean ballRadiusChanged() { return ballRadiusChanged; }
        public double getBallRadius() { ballRadiusChanged = false; return ballRadius; }     
        public void setBallRadius(double ballRadius) {
            // Doubles are compared with ==, so only a value exactly equal to the stored one is
            // ignored; retyping 0.3 when 0.3 is stored raises no flag, but any other value does.
            if (ballRadius == this.ballRadius) { return; }
            this.ballRadius = ballRadius;
            ballRadiusChanged = true;
        }
        public boolean bondRadiusChanged() { return bondRadiusChanged; }
        public double getBondRadius() { bondRadiusChanged = false; return bondRadius; }    
        public void setBondRadius(double bondRadius) {
            if (bondRadius == this.bondRadius) { return; }
            this.bondRadius = bondRadius;
            bondRadiusChanged = true;
        }
        public boolean stickRadiusChanged() { return stickRadiusChanged; }
        public double getStickRadius() { stickRadiusChanged = false; return stickRadius; } 
        public void setStickRadius(double stickRadius) {
            if (stickRadius == this.stickRadius) { return; }
            this.stickRadius = stickRadius;
            stickRadiusChanged = true;
        }  
        public boolean lineWidthChanged() { return lineWidthChanged; }
        public double getLineWidth() { lineWidthChanged = false; return lineWidth; } 
        public void setLineWidth(double lineWidth) {
            if (lineWidth == this.lineWidth) { return; }
            this.lineWidth = lineWidth;
            lineWidthChanged = true;
        }
        public boolean bondDistanceChanged() { return bondDistanceChanged; }
        public int getBondDistance() { bondDistanceChanged = false; return bondDistance; } 
        public void setBondDistance(int bondDistance) {
            if (bondDistance == this.bondDistance) { return; }
            this.bondDistance = bondDistance;
            bondDistanceChanged = true;
        }
        public boolean bondWidthChanged() { return bondWidthChanged; }
        public int getBondWidth() { bondWidthChanged = false; return bondWidth; } 
        public void setBondWidth(int bondWidth) {
            if (bondWidth == this.bondWidth) { return; }
            this.bondWidth = bondWidth;
            bondWidthChanged = true;
        }
        
        public boolean displayBondOrderChanged() { return displayBondOrderChanged; }
        public boolean getDisplayBondOrder() { displayBondOrderChanged = true; return displayBondOrder; } 
        public void setDisplayBondOrder(boolean dbo) {
            if (dbo == this.displayBondOrder) { return; }
            this.displayBondOrder = dbo;
            displayBondOrderChanged = true;
        }
        public boolean scaledBallsChanged() { return scaledBallsChanged; }
        public boolean getScaledBalls() { scaledBallsChanged = false; return scaledBalls; } 
        public void setScaledBalls(boolean vdwRadius) {
            if (this.scaledBalls == vdwRadius) { return; }
            this.scaledBalls = vdwRadius;
            scaledBallsChanged = true;
        }     

        public boolean smoothSticksChanged() { return smoothSticksChanged; }
        public boolean getSmoothSticks() { smoothSticksChanged = false; return smoothSticks; } 
        public void setSmoothSticks(boolean sticks) {
            if (sticks == this.smoothSticks) { return; }
            this.smoothSticks = sticks;
            smoothSticksChanged = true;
        }   
    }  
    
    /**
     * Surface settings with the same flag pattern as MoleculeOptions: setters flag real changes
     * and the getters clear the flag they belong to.
     */
    public class SurfaceOptions {
        private boolean autoResolution;
        private boolean simplification;
        private double probeRadius;
        private float gridSize;
        private boolean autoResolutionChanged;
        private boolean simplificationChanged;
        private boolean probeRadiusChanged;
        private boolean gridSizeChanged;
        
        /**
         * Like the other init methods, fills values without touching the changed flags.
         */
        public void init(boolean autoResolution, boolean simplification, double probeRadius, float gridSize) {
            this.autoResolution = autoResolution;
            this.simplification = simplification;
            this.probeRadius = probeRadius;
            this.gridSize = gridSize;
        }

        public boolean autoResolutionChanged() { return autoResolutionChanged; }
        public boolean simplificationChanged() { return simplificationChanged; }
        public boolean getAutoResolutionEnabled() { autoResolutionChanged = false; return autoResolution; } 
        public boolean getSimplificationEnabled() { simplificationChanged = false; return simplification; } 
        public void setAutoResolutionEnabled(boolean bool) {
            if (bool == this.autoResolution) { return; }
            this.autoResolution = bool;
            autoResolutionChanged = true;
        }    
        public void setSimplificationEnabled(boolean bool) {
            if (bool == this.simplification) { return; }
            this.simplification = bool;
            simplificationChanged = true;
        } 
        
        public boolean probeRadiusChanged() { return probeRadiusChanged; }
        public double getProbeRadius() { probeRadiusChanged = false; return probeRadius; } 
        public void setProbeRadius(double probeRadius) {
            if (probeRadius == this.probeRadius) { return; }
            this.probeRadius = probeRadius;
            probeRadiusChanged = true;
        } 
        public boolean gridSizeChanged() { return gridSizeChanged; }
        public float getGridSize() { gridSizeChanged = false; return gridSize; } 
        public void setGridSize(float gridSize) {
            if (gridSize == this.gridSize) { return; }
            this.gridSize = gridSize;
            gridSizeChanged = true;
        }         
    }       
    
    /**
     * Scene colors and the carbon color style code, with a changed flag each; the color getters
     * clear their flags, so building the Colors tab clears them.
     */
    public class ColorOptions {
        private Color background;
        private Color ligand;
        private Color protein;
        private Color water;
        private Color ion;
        private Color surface;
        private int carbonColorStyle;
        private boolean backgroundChanged = false;
        private boolean ligandChanged = false;
        private boolean proteinChanged = false;
        private boolean waterChanged = false;
        private boolean ionChanged = false;
        private boolean surfaceChanged = false;
        private boolean carbonColorStyleChanged = false;

        public void init(Color background, Color ligand, Color protein, Color water, Color ion, Color surface, int carbonColorStyle) {
            this.background = background;
            this.ligand = ligand;
            this.protein = protein;
            this.water = water;
            this.ion = ion;
            this.surface = surface;
            this.carbonColorStyle = carbonColorStyle;
        }

        public boolean backgroundColorChanged() { return backgroundChanged; }
        public Color getBackgroudColor() { backgroundChanged = false; return background; }
        public void setBackgroundColor(Color background) {
            // Colors are compared by reference, so a new Color object from the chooser is flagged
            // even when its RGB value equals the stored one; only passing the same object back is
            // ignored.
            if (this.background == background) { return; }
            this.background = background;
            backgroundChanged = true;
        }

        public boolean ligandColorChanged() { return ligandChanged; }
        public Color getLigandColor() { ligandChanged = false; return ligand; }
        public void setLigandColor(Color ligand) {
            if (this.ligand == ligand) { return; }
            this.ligand = ligand;
            ligandChanged = true;
        }
        
        public boolean proteinColorChanged() { return proteinChanged; }
        public Color getProteinColor() { proteinChanged = false; return protein; }
        public void setProteinColor(Color protein) {
            if (this.protein == protein) { return; }
            this.protein = protein;
            proteinChanged = true;
        }
        
        public boolean waterColorChanged() { return waterChanged; }
        public Color getWaterColor() { waterChanged = false; return water; }
        public void setWaterColor(Color water) {
            if (this.water == water) { return; }
            this.water = water;
            waterChanged = true;
        } 
        
        public boolean ionColorChanged() { return ionChanged; }
        public Color getIonColor() { ionChanged = false; return ion; }
        public void setIonColor(Color ion) {
            if (this.ion == ion) { return; }
            this.ion = ion;
            ionChanged = true;
        }
        
        public boolean surfaceColorChanged() { return surfaceChanged; }
        public Color getSurfaceColor() { surfaceChanged = false; return surface; }
        public void setSurfaceColor(Color surface) {
            if (this.surface == surface) { return; }
            this.surface = surface;
            surfaceChanged = true;
        }     

        public boolean carbonColorStyleChanged() { return carbonColorStyleChanged; }
        public int getCarbonColorStyle() { carbonColorStyleChanged = false; return carbonColorStyle; } 
        public void setCarbonColorStyle(int value) {
            if (this.carbonColorStyle == value) { return; }
            this.carbonColorStyle = value;
            carbonColorStyleChanged = true;
        }    
    } 
 
    /**
     * Mouse control settings. The button codes 0 to 5 are the values stored for rotation, zoom,
     * popup and translation, and the DEFAULT_ and PYMOL_ presets are button codes too:
     * DEFAULT_ZOOM 1 is the middle button, DEFAULT_POPUP 2 the right button, DEFAULT_TRANSLATION 4
     * shift with left, and PYMOL_POPUP 3 the double left button.
     */
    public class ControlOptions {
        /**
         * Style codes 1 to 3 are the values the switch in createControlPanel uses to pick a radio
         * button.
         */
        public static final int DEFAULT_STYLE = 1;
        public static final int PYMOL_STYLE = 2;
        public static final int CUSTOM_STYLE = 3;    
        public static final int LEFT_BUTTON = 0;
        public static final int MIDDLE_BUTTON = 1;
        public static final int RIGHT_BUTTON = 2;
        public static final int DOUBLE_LEFT_BUTTON = 3;
        public static final int SHIFT_LEFT_BUTTON = 4;
        public static final int CTRL_LEFT_BUTTON = 5; 
        public static final int DEFAULT_ROTATION = 0;
        public static final int DEFAULT_ZOOM = 1;
        public static final int DEFAULT_POPUP = 2;
        public static final int DEFAULT_TRANSLATION = 4;
        public static final int PYMOL_ROTATION = 0; 
        public static final int PYMOL_ZOOM = 2;
        public static final int PYMOL_POPUP = 3;
        public static final int PYMOL_TRANSLATION = 1;
        /**
         * Until init or a setter runs, the codes hold the default preset and the style is
         * DEFAULT_STYLE.
         */
        private boolean invertZoom;
        private boolean drawSphere;
        private boolean weakeningRotation;
        private int controlStyle = DEFAULT_STYLE;
        private int rotation = DEFAULT_ROTATION;
        private int zoom = DEFAULT_ZOOM;
        private int popup = DEFAULT_POPUP;
        private int translation = DEFAULT_TRANSLATION;
        private boolean invertzoomChanged = false;
        private boolean drawSphereChanged = false;
        private boolean weakeningRotationChanged = false;
        private boolean controlStyleChanged = false;
        private boolean rotationChanged = false;
        private boolean zoomChanged = false;
        private boolean popupChanged = false;
        private boolean translationChanged = false;

        /**
         * Loads the preset codes for the default and PyMol styles; for any other style code, the
         * current rotation, zoom, popup and translation codes are kept. No changed flag is raised.
         */
        public void init(int controlStyle, boolean invertZoom, boolean drawSphere, boolean weakeningRotation) {
            this.controlStyle = controlStyle;
            if (controlStyle == DEFAULT_STYLE) {
               rotation = DEFAULT_ROTATION;
               zoom = DEFAULT_ZOOM;
               popup = DEFAULT_POPUP;
               translation = DEFAULT_TRANSLATION;
            } else if (controlStyle == PYMOL_STYLE) {
                rotation = PYMOL_ROTATION;
                zoom = PYMOL_ZOOM;
                popup = PYMOL_POPUP;
                translation = PYMOL_TRANSLATION;
            } 
            this.invertZoom = invertZoom;
            this.drawSphere = drawSphere;
            this.weakeningRotation = weakeningRotation;
        } 

        /**
         * Maps the option codes 0, 1 and 2 to the AWT button masks of getModifiersEx(), which the
         * rotation, zoom and translation models test. Every other code, including
         * DOUBLE_LEFT_BUTTON, SHIFT_LEFT_BUTTON and CTRL_LEFT_BUTTON, falls through to
         * BUTTON3_DOWN_MASK. For example, 0 gives BUTTON1_DOWN_MASK and 5 gives BUTTON3_DOWN_MASK.
         */
        public int transformToAwtMouseEvent(int button) {
            switch (button) {
                case LEFT_BUTTON: return InputEvent.BUTTON1_DOWN_MASK;
                case MIDDLE_BUTTON: return InputEvent.BUTTON2_DOWN_MASK;
                default: return InputEvent.BUTTON3_DOWN_MASK;
            }
        }

        public boolean controlStyleChanged() { return controlStyleChanged; }
        public int getControlStyle() { controlStyleChanged = false; return controlStyle; } 
        public void setControlStyle(int value) {
            if (value == controlStyle) { return; }
            controlStyle = value;
            controlStyleChanged = true;
        }   
        public boolean rotationControlChanged() { return rotationChanged; }
        /**
         * Returns the AWT button mask rather than the stored code; for example, the default zoom
         * code 1 gives BUTTON2_DOWN_MASK.
         */
        public int getRotationControl() { rotationChanged = false; return transformToAwtMouseEvent(rotation); } 
        public void setRotationControl(int value) {
            if (value == rotation) { return; }
            rotation = value;
            rotationChanged = true;
        }  
        public boolean zoomControlChanged() { return zoomChanged; }
        public int getZoomControl() { zoomChanged = false; return transformToAwtMouseEvent(zoom); } 
        public void setZoomControl(int value) {
            if (value == zoom) { return; }
            zoom = value;
            zoomChanged = true;
        }  
        public boolean popupControlChanged() { return popupChanged; }
        /**
         * Unlike rotation and zoom, popup and translation getters return the raw code, such as 3
         * or 5, which callers must interpret themselves.
         */
        public int getPopupControl() { popupChanged = false; return popup; } 
        public void setPopupControl(int value) {
            if (value == popup) { return; }
            popup = value;
            popupChanged = true;
        }          
        public boolean translationControlChanged() { return translationChanged; }
        public int getTranslationControl() { translationChanged = false; return translation; } 
        public void setTranslationControl(int value) {
            if (value == translation) { return; }
            translation = value;
            translationChanged = true;
        }          
        public boolean invertZoomChanged() { return invertzoomChanged; }
        public boolean getInvertZoom() { invertzoomChanged = false; return invertZoom; } 
        public void setInvertZoom(boolean bool) {
            if ((bool == invertZoom)) { return; }
            invertZoom = bool;
            invertzoomChanged = true;
        }     
        public boolean drawSphereChanged() { return drawSphereChanged; }
        public boolean getDrawSphere() { drawSphereChanged = false; return drawSphere; } 
        public void setDrawSphere(boolean bool) {
            if (bool == drawSphere) { return; }
            drawSphere = bool;
            drawSphereChanged = true;
        }        
        public boolean weakeningRotationChanged() { return weakeningRotationChanged; }
        public boolean getWeakeningRotation() { weakeningRotationChanged = false; return weakeningRotation; } 
        public void setWeakeningRotation(boolean bool) {
            if (bool == this.weakeningRotation) { return; }
            weakeningRotation = bool;
            weakeningRotationChanged = true;
        } 
    }      

    /**
     * Draws the color style combo cells. It is a static nested class, so it keeps an explicit
     * reference to the dialog to reach colorStyleImages, and it reuses this one label for every
     * cell it paints.
     */
    private static class ComboBoxRenderer extends JLabel implements ListCellRenderer {
    
        private final JMSpaceOptionsDialog dialog;

        public ComboBoxRenderer(JMSpaceOptionsDialog dialog) {
            super();
            this.dialog = dialog;
            setOpaque(true);
        } 

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The cast assumes the combo's items are Integers, as createColorStyleComboBox builds
            // them; the value is the index into the icon array, so a value outside 0 to 3 would
            // throw ArrayIndexOutOfBoundsException.
            int selectedIndex = ((Integer) value).intValue();
            // Takes the list's selection or normal colors so the opaque label matches the
            // highlighting of the surrounding list.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            // Shows the preview icon with empty text; a null slot shows "<" instead.
            ImageIcon icon = dialog.colorStyleImages[selectedIndex];
            if (icon != null) {
                setIcon(icon);
                setText("");
                setFont(list.getFont());
            } else {
                setText("<");
                setFont(list.getFont());
            }
            return this;
        }
    }
    
    /**
     * Holds the license key and registration state. It reaches the dialog's license field through
     * the enclosing instance, so it can update the field directly.
     */
    public class MiscOptions {
        
        private boolean registered;
        private String licenseKey = "";
        private boolean licenseKeyChanged;
        
        public boolean licenseKeyChanged() { return licenseKeyChanged; }
        public String getLicenseKey() { licenseKeyChanged = false; return licenseKey; }
        /**
         * lKey must be non-null because equals is called on it; the caller in actionPerformed
         * checks getText first. The flag is raised only for a key that differs from the stored
         * one, which starts as the empty string.
         */
        public void setLicenseKey(String lKey) {
            if (lKey.equals(licenseKey)) { return; }
            licenseKeyChanged = true;
            licenseKey = lKey;
        }
        
        public boolean isRegistered() { return registered; }
        /**
         * Registration can only be switched on; passing false changes nothing. The null check is
         * needed because license is built by createMiscPanel, which the constructor runs after
         * initOptions, so a call during initOptions finds no field yet.
         */
        public void setRegistered(boolean registered) {
            if (registered) {
               this.registered = registered; 
               if (license != null) {
                   license.setText("");
                   license.setEnabled(false);   
               }
            }
        }
    }
}
