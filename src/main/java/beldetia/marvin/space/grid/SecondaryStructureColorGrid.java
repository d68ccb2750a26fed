package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * SecondaryStructureColorGrid is a Grid containing the proper color of 
 * secondary structures.
 */
public class SecondaryStructureColorGrid extends AtomTypeColorGrid
{
    private float[][][] ssSpheres=null;

    /**
     * Constructor. Takes its geometry from the given AtomGrid.
     * @param mcs               MacroMolecule on which to set secondary structure color
     * @param grid              the AtomGrid object
     * @param surfaceTypeName   Van der Waals, Connolly, etc.
     */
    public SecondaryStructureColorGrid(ArrayList mcs, AtomGrid grid, String surfaceTypeName)
    {
        super(grid, surfaceTypeName);

        // make spheres
        ssSpheres=new float[4][][];
        // Index 0 is turns, 1 is helices, 2 is sheets. Index 3 (yellow) is created but never
        // placed here.
        ssSpheres[0] = createSphere(2.0+sas, Colors.cyanF);
        ssSpheres[1] = createSphere(2.0+sas, Colors.redF);
        ssSpheres[2] = createSphere(2.0+sas, Colors.greenF);
        ssSpheres[3] = createSphere(2.0+sas, Colors.yellowF);
        
        Iterator iter=mcs.iterator();
        while(iter.hasNext())
          {
            mc = (MoleculeIterators.MoleculeInterface)iter.next();
            placeSpheres();
          }
    }

    /**
     * Overridden with an empty body so no inherited finalization runs.
     */
    public void finalize() {}

    private void placeSpheres() {

        // Molecules that are not PolymerVisualizer instances have no secondary structure, so they
        // are skipped.
        if (! (mc instanceof PolymerVisualizer) ) return;
        
        MacroMolecule.Protein.CAlphaAtomIterator caaIter;
        
        // find and set turn atoms
        MacroMolecule.Protein.TurnIterator tIter = ((PolymerVisualizer)mc).getTurnIterator();
        // Turns, helices and sheets are placed in that order. Where spheres overlap, placeSphere
        // decides which color remains, so changing the order can change the colors of overlapping
        // regions.
        while (tIter.hasNext()) {
            caaIter = tIter.next().getCAlphaAtomIterator();
            // The iterator is reset before walking, so it always starts from the first C-alpha
            // atom of the segment.
            caaIter.reset(); 
            while (caaIter.hasNext()) {
                placeSphere(caaIter.getX(), caaIter.getY(), caaIter.getZ(), ssSpheres[0], 2.0+sas);
                caaIter.next();
            }
        }
        
        // find and set helix atoms
        MacroMolecule.Protein.HelixIterator hIter = ((PolymerVisualizer)mc).getHelixIterator();
        while (hIter.hasNext()) {
            caaIter = hIter.next().getCAlphaAtomIterator();
            caaIter.reset(); 
            while (caaIter.hasNext()) {
                placeSphere(caaIter.getX(), caaIter.getY(), caaIter.getZ(), ssSpheres[1], 2.0+sas);
                caaIter.next();
            }
        }
        
        // find and set sheet atoms
        MacroMolecule.Protein.SheetIterator sIter = ((PolymerVisualizer)mc).getSheetIterator();
        while (sIter.hasNext()) {
            caaIter = sIter.next().getCAlphaAtomIterator();
            caaIter.reset(); 
            while (caaIter.hasNext()) {
                placeSphere(caaIter.getX(), caaIter.getY(), caaIter.getZ(), ssSpheres[2], 2.0+sas);
                caaIter.next();
            }
        }
    }
}
