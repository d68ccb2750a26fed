/*
 * Docks one ligand against the pose of a reference ligand in the first cell of a scene, using a
 * PairwiseComparison supplied by the caller. dock takes the reference from a selected component,
 * else from a selected or ligand-flagged member of a macromolecule. It takes the molecule to dock
 * from the highlighted component, else from the first other molecule. Both become
 * AlignmentMolecule objects, with progress shown on the scene's progress bar. The comparison then
 * produces an aligned target, which replaces the old target component in the scene. The reference
 * and target fields are reset at the start of each dock call.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

class DockingForMSpace {

    private GraphicScene graphicScene;
    private PairwiseComparison dock;
    /**
     * Reference and target molecules, held with the scene components they came from. The
     * components are needed to write results back and to exclude the reference when picking a
     * default target.
     */
    private Molecule ligandToDock = null;
    private Molecule ligandOrig = null;
    private MoleculeComponent ligandToDockComp = null;
    private MoleculeComponent ligandOrigComp = null;

    /**
     * The query (reference) is forced rigid and the target is not, for every later dock call on
     * this instance.
     */
    DockingForMSpace(GraphicScene graphicScene, PairwiseComparison p) {
        this.graphicScene = graphicScene;
        dock = p;
        dock.setQueryRigidForced(true);
        dock.setTargetRigidForced(false);
    }

    /**
     * Searches macromolecule components of the first cell in order and returns the first member
     * flagged as ligand, or null when there is none.
     */
    private MoleculeComponent getDefaultLigand() {
        GraphicCell cell = graphicScene.getCell(0);
        for (int i = 0; i < cell.getComponentCount(); i++) {
            if (cell.getComponent(i) instanceof MacroMoleculeComponent) {
                MacroMoleculeComponent mc = (MacroMoleculeComponent) cell.getComponent(i);
                for (MacroMoleculeComponent.MoleculeVisualizer mcc : mc.getComponents()) {
                    if (mcc instanceof MoleculeComponent) {
                        MoleculeComponent mcMacro = (MoleculeComponent) mcc;

                        if (mcMacro.isLigand()) {
                            return mcMacro;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first plain molecule component in the first cell other than the one chosen as
     * reference.
     */
    private MoleculeComponent getDefaultToDock() {
        GraphicCell cell = graphicScene.getCell(0);
        for (int i = 0; i < cell.getComponentCount(); i++) {
            // The identity check keeps the reference from being docked onto itself.
            if (cell.getComponent(i) instanceof MoleculeComponent && cell.getComponent(i) != ligandOrigComp) {
                MoleculeComponent mc = (MoleculeComponent) cell.getComponent(i);
                return mc;
            }
        }
        return null;
    }

    public void dock() {
        try {
            dock.removeAllMolecules();
            GraphicCell cell = graphicScene.getCell(0);
            // Resets these fields so that values from an earlier call cannot leak into this one.
            ligandToDock = null;
            ligandOrig = null;
            ligandToDockComp = null;
            ligandOrigComp = null;
            // the selected molecule is the reference ligand, the highlighted one is docked onto it
            for (int i = 0; i < cell.getComponentCount(); i++) {
                if (cell.getComponent(i) instanceof MoleculeComponent) {
                    MoleculeComponent mc = (MoleculeComponent) cell.getComponent(i);
                    // A later selected or highlighted component overrides an earlier one, so the
                    // last match in component order wins. In this loop a selected component is
                    // never taken as the target.
                    if (mc.isSelected()) {
                        ligandOrigComp = mc;
                        ligandOrig = mc.getMolecule().cloneMolecule();
                    } else if (mc.isHighlighted()) {
                        ligandToDockComp = mc;
                        ligandToDock = ligandToDockComp.getMolecule().cloneMolecule();
                    }
                } else if (cell.getComponent(i) instanceof MacroMoleculeComponent) {
                    // Selected macromolecule members become the reference when no plain molecule
                    // was selected earlier in order; if none is selected, the default ligand
                    // lookup applies.
                    if (ligandOrig == null) {
                        MacroMoleculeComponent mc = (MacroMoleculeComponent) cell.getComponent(i);
                        for (MacroMoleculeComponent.MoleculeVisualizer mcc : mc.getComponents()) {
                            // Within one macromolecule, the last selected member molecule wins.
                            if (mcc.isSelected()) {
                                if (mcc instanceof MoleculeComponent) {
                                    MoleculeComponent mcMacro = (MoleculeComponent) mcc;
                                    ligandOrig = mcMacro.getMolecule().cloneMolecule();
                                    ligandOrigComp = mcMacro;
                                }
                            }
                        }
                    }
                }
            }
            if (ligandOrig == null) {
                ligandOrigComp = getDefaultLigand();
                if (ligandOrigComp != null) {
                    ligandOrig = ligandOrigComp.getMolecule().cloneMolecule();
                }
            }
            // Reached only when there is no selected plain or macromolecule member and no
            // ligand-flagged member either.
            if (ligandOrig == null) {
                graphicScene.getEventHandler().handleMyErrors("Select natural docked ligand.", "Alignment error", 0);
                return;
            }

            if (ligandToDock == null) {
                ligandToDockComp = getDefaultToDock();
                if (ligandToDockComp == null) {
                    graphicScene.getEventHandler().handleMyErrors("Highlight new ligand to dock.", "Alignment error", 0);
                    return;
                }

                ligandToDock = ligandToDockComp.getMolecule().cloneMolecule();
            }
            if (ligandToDock == null) {
                graphicScene.getEventHandler().handleMyErrors("Highlight new ligand to dock.", "Alignment error", 0);
                return;
            }
            ligandToDock.setDim(3);
            ligandOrig.setDim(3);
            MolGeom.removeAlias(ligandOrig);
            MolGeom.removeAlias(ligandToDock);
            JMSpaceProgressBar bar = graphicScene.getEventHandler().getProgressBar();
            bar.setMessage("Calculate min/max distance ranges");
            MyProgressBar mp = new MyProgressBar(bar);
            dock.setProgressBar(mp);
            AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
            // Distance ranges are generated only for PairwiseSimilarity3D comparisons.
            amf.setGenerateDistanceRanges(dock instanceof PairwiseSimilarity3D);
            amf.setProgressBar(mp);
            // Index 0 builds the query from the reference and index 1 builds the target from the
            // ligand to dock.
            AlignmentMolecule q = amf.generate(0, ligandOrig, false, false);
            AlignmentMolecule t = amf.generate(1, ligandToDock, true, true);

            dock.setQuery(q);
            dock.similarity(t);

            // The reference component is given the query's stored molecule, so the displayed
            // reference matches the query used.
            ligandOrigComp.setMolecule(q.getMoleculeOrig());

            // The old target component is removed and the selection bar is told. Then the aligned
            // target is added and its new component is kept in ligandToDockComp.
            graphicScene.removeComponent(ligandToDockComp);
            graphicScene.getEventHandler().updateSelectionBar(ligandToDockComp);
            Molecule result = dock.getAlignedTarget();
            result.setName("docked ligand");

            ligandToDockComp = graphicScene.getEventHandler().setMoleculeWithoutChange(result, false);

            graphicScene.refresh();

        } catch (Exception ex) {
            graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error", 0);
            ex.printStackTrace();
        }
    }

    /**
     * Adapts the scene's JMSpaceProgressBar to the factory's progress interface by forwarding each
     * call unchanged. The same adapter is given to both the comparison and the factory.
     */
    private static class MyProgressBar implements AlignmentMoleculeFactory.ProgressBarInterface {

        private JMSpaceProgressBar bar;

        MyProgressBar(JMSpaceProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void start() {
            bar.start();
        }

        @Override
        public void stop() {
            bar.stop();
        }

        @Override
        public void setProgress(int progress) {
            bar.setProgress(progress);
        }

        @Override
        public void setMessage(String text) {
            bar.setMessage(text);
        }

        @Override
        public void setMinimum(int min) {
            bar.setMinimum(min);
        }

        @Override
        public void setMaximum(int max) {
            bar.setMaximum(max);
        }
    }
}
