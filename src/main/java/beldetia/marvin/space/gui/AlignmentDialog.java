/*
 * Builds a modeless Swing dialog where the user picks one of four alignment schemes and then, on
 * Align, runs an alignment of the molecules in the given scene. The dialog only collects the
 * choice. The Align handler maps the selected radio button to an AlignmentProperties constant and
 * hands it to a fresh AlignmentForMSpace in SELECTED_FLEX mode. It then runs the alignment and
 * closes the dialog. Cancel and the window close button both just dispose the dialog, so no state
 * carries over between openings.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicScene;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class AlignmentDialog extends JDialog {

    /**
     * Scene whose molecules are aligned; its enclosing Frame also becomes the owner of the dialog.
     */
    private final GraphicScene graphicScene;
    /**
     * Assigned on each Align click to a new instance, so nothing from an earlier run is reused.
     */
    private AlignmentForMSpace align;
    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JRadioButton jRadioButton3;
    private JRadioButton jRadioButton4;

    /** Creates new form AlignmentDialog
     * @param graphicScene */
    public AlignmentDialog(GraphicScene graphicScene) {
        // The owner is the Frame that contains the scene, or null when the scene is not inside
        // one. The final false makes the dialog modeless, so the scene stays usable while it is
        // open.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, graphicScene), 
                "Detailed alignment settings", false);
        this.graphicScene = graphicScene;
        initComponents();
    }

    /**
     * Stacks three panels vertically in mainPanel: the method choice, fixed text explaining that
     * selection controls flexibility, and the button row. Each panel gets alignment X 0 so that
     * BoxLayout lines them up on the left edge instead of centering them.
     */
    private void initComponents() {

        final JPanel mainPanel = new JPanel();
        final BoxLayout layout = new BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS);
        mainPanel.setLayout(layout);

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();

        jPanel1.setAlignmentX(0.0F);
        jPanel2.setAlignmentX(0.0F);
        jPanel3.setAlignmentX(0.0F);

        buttonGroup1 = new ButtonGroup();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jRadioButton3 = new JRadioButton();
        jRadioButton4 = new JRadioButton();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        jPanel1.setBorder(BorderFactory.createTitledBorder("Alignment options"));
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        jPanel1.add(new JLabel("Aligment by:"));

        // All four buttons share buttonGroup1 and the first starts selected, so exactly one method
        // is chosen at a time; clicking the chosen button again does not clear it.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("Extended atom types");
        jRadioButton1.setToolTipText("Align only the same atomtypes onto each other.");
        jPanel1.add(jRadioButton1);

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("2D Maximum Common Substructure ");
        jRadioButton2.setToolTipText("Assign atompairs by MCS. Non-MCS atoms are aligned with Extended atomtypes.");
        jPanel1.add(jRadioButton2);

        buttonGroup1.add(jRadioButton3);
        jRadioButton3.setText("Pharmacophore types");
        jRadioButton3.setToolTipText("H-bond donor, acceptor, aromatic, hydrophobic features are aligned ");
        jPanel1.add(jRadioButton3);

        buttonGroup1.add(jRadioButton4);
        jRadioButton4.setText("Shape only");
        jRadioButton4.setToolTipText("Shape only. ");
        jPanel1.add(jRadioButton4);

        mainPanel.add(jPanel1);

        getContentPane().add(mainPanel);
        // These hint texts describe the SELECTED_FLEX mode that the Align handler below always
        // uses.
        jPanel2.setBorder(BorderFactory.createTitledBorder("Rigid/Flexible alignment hint"));
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        jLabel1.setText("Selected molecules are kept conformationally flexible.");
        jPanel2.add(jLabel1);

        jLabel2.setText("Input conformation is preserved for unselected molecules.");
        jPanel2.add(jLabel2);

        jLabel3.setText("Use tree view to select molecules.");
        jPanel2.add(jLabel3);

        mainPanel.add(jPanel2);

        jPanel3.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));

        jButton1.setText("Align");
        jButton1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel3.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jPanel3.add(jButton2);

        mainPanel.add(jPanel3);

        // Sizes the dialog to its content; because it is not resizable, this size stays fixed.
        pack();
    }

    /**
     * Uses independent ifs, but the button group keeps exactly one button selected, so exactly one
     * assignment runs. For example, choosing Pharmacophore types yields GAUSS_FAST_PHARMACOPHORE.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        AlignmentProperties at = null;
        if (jRadioButton1.isSelected()) {
            at = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        }
        if (jRadioButton2.isSelected()) {
            at = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
        }
        if (jRadioButton3.isSelected()) {
            at = AlignmentProperties.GAUSS_FAST_PHARMACOPHORE;
        }
        if (jRadioButton4.isSelected()) {
            at = AlignmentProperties.GAUSS_FAST_SHAPE_ONLY;
        }

        // The alignment runs on the event thread before the dialog closes. Because
        // AlignmentForMSpace.align reports its own errors instead of throwing, dispose is reached
        // even when alignment fails.
        align = new AlignmentForMSpace(graphicScene);
        align.setAlignmentProperties(at, AlignmentForMSpace.AlignmentFlexMode.SELECTED_FLEX);
        align.align();
        dispose();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        dispose();
    }
}
