/*
 * Runs a multi-molecule alignment over the molecules shown in a scene and adds the aligned result
 * back as one new component. A caller creates it for a scene, may call setAlignmentProperties to
 * choose the scheme and flexibility mode, and then calls align. align gathers the molecule
 * components of every cell except earlier results, prepares copies and feeds them to an Alignment,
 * and checks size and count limits. On success it names and places the combined result. Each
 * failure is reported through the scene's event handler rather than thrown.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import java.util.Collection;

public class AlignmentForMSpace {

    /**
     * Decides, per molecule, whether align lets it flex; SELECTED_FLEX makes only selected
     * components flexible and keeps the rest rigid.
     */
    public static enum AlignmentFlexMode {

        ALL_RIGID,
        ALL_FLEX,
        SELECTED_FLEX
    }

    /**
     * Marks a component as alignment output, so later align calls skip it instead of realigning a
     * result. It also keeps the aligned molecules and the coloring scheme used.
     */
    public class AlignmentResultMoleculeComponent extends MoleculeComponent {

        private Collection<AlignmentMolecule> molecules;
        private AlignmentProperties.ColoringScheme coloringScheme;

        AlignmentResultMoleculeComponent(Molecule m, Collection<AlignmentMolecule> molecules, AlignmentProperties.ColoringScheme cs) {
            super(m);
            this.molecules = molecules;
            this.coloringScheme = cs;
        }

        /**
         * @return the molecules
         */
        public Collection<AlignmentMolecule> getMolecules() {
            return molecules;
        }

        /**
         * @param modif
         */
        public void setModifiesOrigin(boolean modif) {
            // Writes the modifiesOrigin field inherited from MoleculeComponent.
            this.modifiesOrigin = modif;
        }

        public AlignmentProperties.ColoringScheme getColoringScheme() {
            return coloringScheme;
        }
    }
    private GraphicScene graphicScene;
    private Alignment al;
    /**
     * Stays ALL_RIGID unless setAlignmentProperties is called.
     */
    private AlignmentFlexMode afm = AlignmentFlexMode.ALL_RIGID;

    public AlignmentForMSpace(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
        al = new Alignment();
    }

    public void setAlignmentProperties(AlignmentProperties at, AlignmentFlexMode afm) {
        // Replaces the Alignment built in the constructor, so it must be called before align for
        // the chosen scheme to apply.
        al = new Alignment(at);
        this.afm = afm;
    }

    public void align() {
        try {
            System.err.println(afm);
            // Clears what a previous run on the same instance left behind, including molecules
            // added before an earlier run stopped early.
            al.removeAllConstraints();
            al.removeAllMolecules();
            int molCount = 0;
            boolean first = true;
            for (int c = 0; c < graphicScene.getCellCount(); c++) {
                GraphicCell cell = graphicScene.getCell(c);
                for (int i = 0; i < cell.getComponentCount(); i++) {
                    if (cell.getComponent(i) instanceof MoleculeComponent &&
                        !(cell.getComponent(i) instanceof AlignmentResultMoleculeComponent)) {

                        MoleculeComponent mc = (MoleculeComponent) cell.getComponent(i);
                        Molecule m = mc.getMolecule().cloneMolecule();
                        m.hydrogenize(false);
                        m.aromatize(1);
                        // A single molecule over 70 atoms stops the whole run with an error and no
                        // result is added: 71 atoms fails, while 70 passes.
                        if (m.getAtomCount() > 70) {
                            graphicScene.getEventHandler().handleMyErrors("The current alignment protocol is  developped for drug sized molecules only. Proteins and other bigger molecules are not accepted.", "Alignment error", 0);
                            return;
                        }
                        boolean rigid = true;
                        if (afm == AlignmentFlexMode.ALL_RIGID) {
                            rigid = true;
                        } else
                            if (afm == AlignmentFlexMode.ALL_FLEX) {
                                rigid = false;
                            } else
                                if (afm == AlignmentFlexMode.SELECTED_FLEX && mc.isSelected()) {
                                    rigid = false;
                                }

                        // The last argument is false only for the first molecule added; the second
                        // is true when the molecule may flex.
                        al.addMolecule(m, !rigid, !first);
                        first = false;
                        molCount++;
                    }
                }
            }
            // Only 2 to 6 molecules inclusive are accepted; for example, 1 or 7 molecules report
            // an error and skip the alignment.
            if (molCount < 2 || molCount > 6) {
                graphicScene.getEventHandler().handleMyErrors("Molecule count should be between 2 and 6 to align.", "Alignment error", 0);
                return;
            }
            al.align();
            // The result name records the method and mode; for example, with SELECTED_FLEX it ends
            // in " Selected is flexible.".
            String s = "Align by " + al.getNodeColor().getLabel();
            if (al.getOrientationType() == AlignmentProperties.OrientationType.MCS) {
                s += " MCS";
            }

            if (afm == AlignmentFlexMode.ALL_RIGID) {
                s += " All rigid.";
            } else if (afm == AlignmentFlexMode.ALL_FLEX) {
                s += " All flexible.";
            } else if (afm == AlignmentFlexMode.SELECTED_FLEX) {
                s += " Selected is flexible.";
            }

            Molecule result = al.getAlignedMoleculesAsFragments();
            result.setName(s);
            AlignmentResultMoleculeComponent mc = new AlignmentResultMoleculeComponent(result, al.getMolecules(), al.getNodeColor().getScheme());

            // With a single cell, the existing components are hidden and the result is shown in
            // their place; with more cells, a new cell is created for it.
            if (graphicScene.getCellCount() == 1) {
                GraphicCell cell = graphicScene.getCell(0);
                for (int i = 0; i < cell.getComponentCount(); i++) {
                    cell.getComponent(i).setVisible(false);
                }
            } else {
                graphicScene.createNewCell();
            }
            graphicScene.getEventHandler().addComponent(mc, true, (GraphicComponent) null, true);

            graphicScene.getEventHandler().resetView();

            graphicScene.refresh();
            graphicScene.getEventHandler().finishOperation();

        } catch (Exception ex) {
            ex.printStackTrace();
            graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error", 0);
        }
    }
}
