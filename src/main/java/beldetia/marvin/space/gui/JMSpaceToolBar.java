/*
 * Builds a Swing toolbar for a molecular scene: toggle buttons for measurement, pharmacophore
 * placement and ligand manipulation modes, a depth-cue slider with check box, a near clipping
 * slider, and a color palette range editor. Button clicks go through three shared action listeners
 * that keep their button groups mutually exclusive and then call the scene's event handler. The
 * sliders and the check box send named events with string values through processEvent, then
 * refresh the scene. The nested palette chooser turns its sliders and number fields into palette
 * bounds and passes them to the event handler through the toolbar's scene reference. measureOff,
 * controlOff and setDepthCue change only the toolbar's own controls and send nothing to the scene.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JMSpaceToolBar extends JToolBar {
    public JMSpaceToolBar(final GraphicScene scene) {
        super();
        this.graphicScene = scene;

        // Each mode button's action command is the string the listeners below pass on, so measure
        // receives Distance, Angle or Dihedral and control receives Shift, Rotate or Resize.
        noMonitor = makeNavigationButton("images/normal.png",
                                                 "Off",
                                                 "Standard mode",
                                                 "Off");
        distanceMonitor = makeNavigationButton("images/distance.png",
                                                 "Distance",
                                                 "Measure distance of two atoms",
                                                 "Distance");
        angleMonitor = makeNavigationButton("images/angle.png",
                                                 "Angle",
                                                 "Measure angle of three atoms",
                                                 "Angle");
        dihedralMonitor = makeNavigationButton("images/dihedral.png",
                                                 "Dihedral",
                                                 "Measure dihedral of four atoms",
                                                 "Dihedral");
        pharmacophorePoint = makeNavigationButton("images/php.png",
                                                 "Point",
                                                 "Place pharmacophore point on a selected atom",
                                                 "Place PHP");
        pharmacophoreArrow = makeNavigationButton("images/pha.png",
                                                 "Arrow",
                                                 "Place pharmacophore arrow on a selected atom",
                                                 "Place PHA");

        noControl = makeNavigationButton("images/normal.png",
                                         "Off",
                                         "Standard mode",
                                         "Off");
        trControl = makeNavigationButton("images/move.png",
                                         "Shift",
                                         "Translate a ligand in the space",
                                         "Shift");
        rotControl = makeNavigationButton("images/rotate.png",
                                          "Rotate",
                                          "Rotate a ligand in the space",
                                          "Rotate");
        resizeControl = makeNavigationButton("images/resize.png",
                                             "Resize",
                                             "Resize a resizable object (pharmacophore sphere, arrow)",
                                             "Resize");

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        noMonitor.setSelected(true);
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        noControl.setSelected(true);
        JPanel php = new JPanel();
        php.setLayout(new BoxLayout(php, BoxLayout.X_AXIS));
        // One 100x42 size is shared by the depth-cue and clipping panels, so they line up in the
        // toolbar.
        Dimension dim = new Dimension(100,42);
        JPanel depthCue = new JPanel();
        TitledBorder b = BorderFactory.createTitledBorder("Depth cue");
        b.setTitleFont(b.getTitleFont().deriveFont(FONTSIZE));
        depthCue.setBorder(b);
        depthCue.setLayout(new BoxLayout(depthCue, BoxLayout.X_AXIS));
        // The check box has no text; the titled border labels it. Its state is read by the slider
        // listener and sent as the Depthcue event.
        dcCheckBox = new JCheckBoxMenuItem("", false);
        dcCheckBox.setActionCommand("Depthcue");
        // Declared final because the anonymous change listener below reads its range and value.
        final JSlider depthCueSlider = new JSlider();
        depthCueSlider.setMaximumSize(new Dimension(90,200));
        depthCueSlider.setPreferredSize(new Dimension(90,200));
        // Range 0..40 with start value 20, the midpoint, which the listener maps to a fog value of
        // 0.
        depthCueSlider.setMaximum(40);
        depthCueSlider.setValue(20);
        depthCue.setPreferredSize(dim);
        depthCue.setMaximumSize(dim);
        JPanel clipping = new JPanel();
        b = BorderFactory.createTitledBorder("Clipping plane");
        b.setTitleFont(b.getTitleFont().deriveFont(FONTSIZE));
        clipping.setBorder(b);
        clipping.setLayout(new BoxLayout(clipping, BoxLayout.X_AXIS));
            // Range -50..100 starting at 0; the raw value is sent as the Clipping event.
            nearClipSlider = new JSlider();
        nearClipSlider.setMaximumSize(new Dimension(100,200));
        nearClipSlider.setMaximum(100);
            nearClipSlider.setMinimum(-50);
            nearClipSlider.setValue(0);
        farClipSlider =  new JSlider();
        farClipSlider.setMaximumSize(new Dimension(50,200));
        farClipSlider.setMaximum(-50);
        farClipSlider.setMinimum(100);
        farClipSlider.setValue(50);
        clipping.setPreferredSize(dim);
        clipping.setMaximumSize(dim);

        // The toolbar reads left to right: measurement buttons, control buttons, pharmacophore
        // buttons, depth cue, clipping, then the palette editor, with separators between groups.
        panel.add(distanceMonitor);
        panel.add(angleMonitor);
        panel.add(dihedralMonitor);
        add(panel);
        addSeparator();
        controlPanel.add(trControl);
        controlPanel.add(rotControl);
        controlPanel.add(resizeControl);
        add(controlPanel);
        addSeparator();
        php.add(pharmacophorePoint);
        php.add(pharmacophoreArrow);
        add(php);
        addSeparator();

        depthCue.add(dcCheckBox);
        depthCue.add(depthCueSlider);
        depthCue.setSize(depthCue.getWidth(),panel.getHeight());
        add(depthCue);
        clipping.add(nearClipSlider);
        clipping.setSize(clipping.getWidth(),panel.getHeight());
        add(clipping);
        addSeparator();
        // The chooser keeps this toolbar so it can reach graphicScene and its event handler.
        paletteChooser = new PaletteColorChooser(this);

        add(paletteChooser);
        // Exclusive toggle: each monitor button ends up selected only if it is the clicked one and
        // the click left it selected. With distance on, clicking angle gives angle true and
        // distance false; clicking a selected button again turns every monitor off. The
        // pharmacophore buttons are always cleared, so the monitors and pharmacophore buttons act
        // as one group of five.
        ActionListener monitorListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JToggleButton buttonSelected = (JToggleButton) e.getSource();
                angleMonitor.setSelected(buttonSelected == angleMonitor & buttonSelected.isSelected());
                distanceMonitor.setSelected(buttonSelected == distanceMonitor & buttonSelected.isSelected());
                dihedralMonitor.setSelected(buttonSelected == dihedralMonitor & buttonSelected.isSelected());
                pharmacophorePoint.setSelected(false);
                pharmacophoreArrow.setSelected(false);
                // The handler gets the clicked button's command and its new state, so deselecting
                // sends the same command with false.
                scene.getEventHandler().measure(buttonSelected.getActionCommand(),buttonSelected.isSelected());
            }
        };
        // Mirror of the monitor listener: it clears the three monitors and applies the same
        // exclusive rule to point and arrow. It then tells the handler which placement mode
        // changed.
        ActionListener pharmacophoreListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JToggleButton buttonSelected = (JToggleButton) e.getSource();
                distanceMonitor.setSelected(false);
                angleMonitor.setSelected(false);
                dihedralMonitor.setSelected(false);
                pharmacophorePoint.setSelected(buttonSelected == pharmacophorePoint & buttonSelected.isSelected());
                pharmacophoreArrow.setSelected(buttonSelected == pharmacophoreArrow & buttonSelected.isSelected());

                if (buttonSelected == pharmacophorePoint)
                    scene.getEventHandler().placePharmacophorePoint(buttonSelected.isSelected());
                else if(buttonSelected == pharmacophoreArrow)
                    scene.getEventHandler().placePharmacophoreArrow(buttonSelected.isSelected());
            }
        };
        ActionListener controlListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JToggleButton buttonSelected = (JToggleButton) e.getSource();
                boolean selected = buttonSelected.isSelected();
                // The handler turns every control button off when it drops the previous control,
                // so the buttons are set after it. Same exclusive-toggle rule as the monitors. The
                // command sent is Shift, Rotate or Resize.
                scene.getEventHandler().control(buttonSelected.getActionCommand(),selected);
                trControl.setSelected(buttonSelected == trControl & selected);
                rotControl.setSelected(buttonSelected == rotControl & selected);
                resizeControl.setSelected(buttonSelected == resizeControl & selected);
                // Repaints so the new control mode shows at once.
                scene.refresh();
            }
        };
        distanceMonitor.addActionListener(monitorListener);
        angleMonitor.addActionListener(monitorListener);
        dihedralMonitor.addActionListener(monitorListener);

        pharmacophorePoint.addActionListener(pharmacophoreListener);
        pharmacophoreArrow.addActionListener(pharmacophoreListener);

        trControl.addActionListener(controlListener);
        rotControl.addActionListener(controlListener);
        resizeControl.addActionListener(controlListener);

        depthCueSlider.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e)
                {
                    // Centers the slider on zero. With range 0..40 the offset is 20, so value 30
                    // sends "10" and value 0 sends "-20".
                    int offset = (depthCueSlider.getMaximum()-depthCueSlider.getMinimum())/2;
                    // Moving the slider switches depth cue on in the check box so its state
                    // matches fog being in use. Only the Fog event is sent from here.
                    if (!dcCheckBox.getState())
                        dcCheckBox.setState(true);
                    scene.processEvent("Fog",""+(depthCueSlider.getValue()-offset));
                    scene.refresh();
                }
            });
        dcCheckBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    // Sends the check box state as the text "true" or "false".
                    scene.processEvent("Depthcue",""+dcCheckBox.getState());
                    scene.refresh();
                }
            });
        nearClipSlider.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e)
                {
                    scene.processEvent("Clipping",""+nearClipSlider.getValue());
                    scene.refresh();
                }
            });
    }
    /**
     * Clears all five measurement and pharmacophore buttons without calling the event handler, so
     * the toolbar can be brought in line with a mode the handler has already dropped.
     */
    public void measureOff(){
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);

        pharmacophorePoint.setSelected(false);
        pharmacophoreArrow.setSelected(false);
    }
    /**
     * Clears the three control buttons only. Like measureOff, it sends nothing to the scene.
     */
    public void controlOff(){
        trControl.setSelected(false);
        rotControl.setSelected(false);
        resizeControl.setSelected(false);
    }
    /**
     * Updates the check box only. No Depthcue event is sent, so this is for syncing the toolbar
     * with a state set elsewhere.
     */
    public void setDepthCue(boolean state){
        dcCheckBox.setState(state);
    }

    /**
     * The image path is resolved by Class.getResource relative to GraphicScene's package. When the
     * image is missing, the button shows the title text instead of an icon, so it still works
     * without the resource.
     */
    protected JToggleButton makeNavigationButton(String imageName,
                                           String actionCommand,
                                           String toolTipText,
                                           String title) {
        //Look for the image.
        URL imageURL = GraphicScene.class.getResource(imageName);
        //Create and initialize the button.
        JToggleButton button = new JToggleButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);

        // The one-pixel margin applies only to icon buttons; text buttons keep the default margin.
        if (imageURL != null) {                      //image found
            button.setIcon(new ImageIcon(imageURL));
            button.setMargin(new Insets(1,1,1,1));
        } else { //no image found
            button.setText(title);
        }

        return button;
    }

    private JToggleButton noMonitor;
    private JToggleButton distanceMonitor;
    private JToggleButton angleMonitor;
    private JToggleButton dihedralMonitor;
    private JToggleButton noControl;
    private JToggleButton trControl;
    private JToggleButton rotControl;
    private JToggleButton resizeControl;
    private JToggleButton pharmacophorePoint;
    private JToggleButton pharmacophoreArrow;
    private JCheckBoxMenuItem dcCheckBox;
    public JSlider nearClipSlider;
    public JSlider farClipSlider;
    public PaletteColorChooser paletteChooser;
    /**
     * Also read by the nested PaletteColorChooser through its toolBar field.
     */
    private GraphicScene graphicScene;
    /**
     * Point size for the border titles here and for the palette editor's labels.
     */
    public static final float FONTSIZE = 10f;

    /**
     * Edits four palette bounds. Min and max are typed into fields. Low and high come from
     * sliders: the low slider maps 0..50 onto minimum..0 and the high slider maps 0..50 onto
     * 0..maximum. Each change is sent to the event handler under a Palette.* key. The low and high
     * fields have no listeners; they only display the slider results.
     */
    public static class PaletteColorChooser extends JPanel implements ChangeListener, PropertyChangeListener {
        private JSlider lowSlider;
        private JSlider highSlider;
        private JFormattedTextField min;
        private JFormattedTextField max;
        private JFormattedTextField low;
        private JFormattedTextField high;
        private JLabel palette;
        private JLabel minlabel;
        private JLabel maxlabel;
        private JLabel lowlabel;
        private JLabel highlabel;
        private final JMSpaceToolBar toolBar;
        private double minimum, maximum;
        private double lowv, highv;
        private boolean initialized;
        private boolean enabled;
        public PaletteColorChooser(JMSpaceToolBar toolBar){
            minimum = -0.5;
            maximum = 0.5;
            lowv = 0;
            highv = 0;
            initialized = false;
            enabled = true;
            this.toolBar = toolBar;
            create();
        }
        /**
         * Same as the one-argument constructor, but the given bounds replace the -0.5 and 0.5
         * defaults before the fields are built from them.
         */
        public PaletteColorChooser(JMSpaceToolBar toolBar, double min, double max){
            minimum = -0.5;
            maximum = 0.5;
            lowv = 0;
            highv = 0;
            initialized = false;
            enabled = true;
            this.toolBar = toolBar;
            minimum = min;
            maximum = max;
            create();
        }
        /**
         * Must run after minimum, maximum, lowv and highv are set, because the fields are filled
         * from them.
         */
        private void create(){
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            Dimension dim = new Dimension(48,20);
            // The low slider starts at 50, which maps to 0, and the high slider starts at 0, which
            // also maps to 0. Both therefore agree with lowv and highv being 0.
            lowSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 50);
            lowSlider.setMaximumSize(dim);
            lowSlider.setPreferredSize(dim);
            lowSlider.setMinimumSize(dim);
            highSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 0);
            highSlider.setMaximumSize(dim);
            highSlider.setPreferredSize(dim);
            highSlider.setMinimumSize(dim);
            dim = new Dimension(50,42);
            dim = new Dimension(50,21);
            JPanel minp = new JPanel();
            minp.setLayout(new BoxLayout(minp, BoxLayout.Y_AXIS));
            min = new JFormattedTextField();
            min.setValue(new Double(minimum));
            min.setHorizontalAlignment(SwingConstants.RIGHT);
            minlabel = new JLabel("Min");
            minlabel.setFont(minlabel.getFont().deriveFont(FONTSIZE));
            minp.add(minlabel);
            minp.add(min);
            JPanel maxp = new JPanel();
            maxp.setLayout(new BoxLayout(maxp, BoxLayout.Y_AXIS));
            max = new JFormattedTextField();
            max.setValue(new Double(maximum));
            max.setHorizontalAlignment(SwingConstants.RIGHT);
            maxlabel = new JLabel("Max");
            maxlabel.setFont(maxlabel.getFont().deriveFont(FONTSIZE));
            maxp.add(maxlabel);
            maxp.add(max);
            JPanel lowp = new JPanel();
            lowp.setLayout(new BoxLayout(lowp, BoxLayout.Y_AXIS));
            low = new JFormattedTextField();
            low.setValue(new Double(lowv));
            low.setHorizontalAlignment(SwingConstants.RIGHT);
            lowlabel = new JLabel("Low");
            lowlabel.setFont(lowlabel.getFont().deriveFont(FONTSIZE));
            lowp.add(lowlabel);
            lowp.add(low);
            JPanel highp = new JPanel();
            highp.setLayout(new BoxLayout(highp, BoxLayout.Y_AXIS));
            high = new JFormattedTextField();
            high.setValue(new Double(highv));
            high.setHorizontalAlignment(SwingConstants.RIGHT);
            highlabel = new JLabel("High");
            highlabel.setFont(highlabel.getFont().deriveFont(FONTSIZE));
            highp.add(highlabel);
            highp.add(high);
            dim = new Dimension(93,5);
            palette = new JLabel();
            palette.setIcon(drawPalette());
            palette.setForeground(Color.BLUE);
            palette.setMinimumSize(dim);
            palette.setMaximumSize(dim);
            palette.setPreferredSize(dim);
            JPanel paletteFrame = new JPanel();
            paletteFrame.setLayout(new BoxLayout(paletteFrame, BoxLayout.X_AXIS));
            paletteFrame.add(palette);
            Border line = BorderFactory.createLineBorder(Color.BLACK);
            paletteFrame.setBorder(line);
            JPanel slidePanel = new JPanel();
            slidePanel.setLayout(new BoxLayout(slidePanel, BoxLayout.X_AXIS));
            slidePanel.add(lowSlider);
            slidePanel.add(highSlider);
            slidePanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

            // The middle column holds a 5-pixel gap, the color strip, then the two sliders pushed
            // to the bottom by the glue.
            JPanel pr = new JPanel();
            pr.setLayout(new BoxLayout(pr,BoxLayout.Y_AXIS));

            pr.add(Box.createRigidArea(new Dimension(0,5)));
            pr.add(paletteFrame);
            pr.add(Box.createVerticalGlue());
            pr.add(slidePanel);


            /*
             * Listeners for value changes.
             */
            lowSlider.addChangeListener(this);
            highSlider.addChangeListener(this);
            min.addPropertyChangeListener(this);
            max.addPropertyChangeListener(this);

            // Controls run left to right as Min, Low, color strip with sliders, High, Max.
            JPanel uppreme = new JPanel();
            uppreme.setLayout(new BoxLayout(uppreme, BoxLayout.X_AXIS));
            uppreme.add(minp);
            uppreme.add(lowp);
            uppreme.add(pr);
            uppreme.add(highp);
            uppreme.add(maxp);


            add(uppreme);

            Dimension d = new Dimension(300,35);
            this.setPreferredSize(d);
            this.setMaximumSize(d);
            this.setMaximumSize(d);
            Border border = BorderFactory.createCompoundBorder(
                                                               BorderFactory.createLineBorder(Color.BLACK),
                                                               BorderFactory.createEmptyBorder(1,1,1,1));
            this.setBorder(border);
            // enabled starts true, so this call is not skipped by the early return, and the
            // chooser starts disabled.
            this.setEnabled(false);
            initialized = true;
        }
        /**
         * Replaces JComponent's enable logic with the enabled flag and enables or disables each
         * child control. It returns early when the state is unchanged, which keeps repeated calls
         * cheap.
         */
        public void setEnabled(boolean f){
            if (enabled == f)
                return;
            enabled = f;
            lowSlider.setEnabled(f);
            highSlider.setEnabled(f);
            min.setEnabled(f);
            max.setEnabled(f);
            low.setEnabled(f);
            high.setEnabled(f);
            minlabel.setEnabled(f);
            maxlabel.setEnabled(f);
            lowlabel.setEnabled(f);
            highlabel.setEnabled(f);
            palette.setEnabled(f);
        }
        public boolean isEnabled(){
            return enabled;
        }
        /**
         * Setting the field's value changes its value property, which reaches propertyChange and
         * sends Palette.Minimum.
         */
        public void setMinimum(double m){
            minimum = m;
            min.setValue(new Double(minimum));
        }
        public void setMaximum(double m){
            maximum = m;
            max.setValue(new Double(maximum));
        }
        /**
         * Both slider mappings depend on the current bounds. With minimum -0.5, the step d is
         * 0.01, so low value 25 gives -0.25 and 50 gives 0. With maximum 0.5, high value 20 gives
         * 0.2 and 50 gives 0.5.
         */
        public void stateChanged(ChangeEvent e){
            Object o = e.getSource();
            if (o == lowSlider){
                double d = (-minimum/50.);
                lowv = minimum+d*lowSlider.getValue();
                low.setValue(new Double(lowv));
                toolBar.graphicScene.getEventHandler().setPaletteValue("Palette.Lower",lowv);
            }else if (o == highSlider){
                highv = (maximum/50.)*highSlider.getValue();
                high.setValue(new Double(highv));
                toolBar.graphicScene.getEventHandler().setPaletteValue("Palette.Upper",highv);
            }
            if(!initialized)
                return;
        }
        /**
         * Runs for any property change on min or max, not only value, and re-reads the field each
         * time. The low or high field is clamped into the new bound. For example, setting minimum
         * to -0.2 while low shows -0.3 makes low show -0.2. Only the field is changed; lowv, highv
         * and the sliders are not.
         */
        public void propertyChange(PropertyChangeEvent e){
            Object o = e.getSource();
            if (o == min) {
                minimum = ((Number)min.getValue()).doubleValue();
                if (((Number)low.getValue()).doubleValue() < minimum)
                    low.setValue(new Double(minimum));
                toolBar.graphicScene.getEventHandler().setPaletteValue("Palette.Minimum",minimum);
            } else if (o == max) {
                maximum = ((Number)max.getValue()).doubleValue();
                if (((Number)high.getValue()).doubleValue() > maximum)
                    high.setValue(new Double(maximum));
                toolBar.graphicScene.getEventHandler().setPaletteValue("Palette.Maximum",maximum);
            }
            if(!initialized)
                return;
        }
        /**
         * Paints 31 vertical stripes, each 3 pixels wide, to fill the 93-pixel width. The first 15
         * run from pure blue (0,0,255) toward grey (i=14 gives 182,182,185). Stripe 15 is grey
         * (195,195,195). The rest mirror this toward red, so i=30 gives (255,0,0).
         */
        private ImageIcon drawPalette(){
            ImageIcon icon = new ImageIcon();
            int width=93,height=10;

            BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2= img.createGraphics();
            g2.setBackground(new Color(0,0,0,0));
            Color c = Color.WHITE;
            for (int i=0;i<31;i++){
                if (i<15)
                    c = new Color(i*13,i*13,255-i*5);
                else if (i==15)
                    c = new Color(i*13,i*13,i*13);
                else
                    c = new Color(255-(30-i)*5,(30-i)*13,(30-i)*13);
                g2.setColor(c);
                g2.fillRect(i*3,0,3,10);
            }
            icon.setImage(img);
            return icon;
        }
    }
}
