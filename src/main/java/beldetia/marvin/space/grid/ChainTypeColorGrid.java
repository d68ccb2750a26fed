package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.PolymerVisualizer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ChainTypeColorGrid is a Grid containing the colors of the chains.
 */
public class ChainTypeColorGrid extends AtomTypeColorGrid
{
    /**
     * Constructor. Takes its geometry from the given AtomGrid.
     * @param mcs               molecules on which to set color
     * @param grid              the AtomGrid object
     * @param surfaceTypeName   Van der Waals, Connolly, etc.
     */
    public ChainTypeColorGrid(ArrayList mcs, AtomGrid grid, String surfaceTypeName)
    {
        super(grid, surfaceTypeName);

        Iterator iter=mcs.iterator();
        while (iter.hasNext()) {
            mc=(MoleculeIterators.MoleculeInterface)iter.next();
            // Calls this class's own private placeSpheres. The superclass's private one is not
            // overridden and is not called.
            placeSpheres();
        }
    }

    private void placeSpheres() {
        // A molecule that is not a polymer counts as chain 0, as in the per-vertex chain coloring.
        int chain=(mc instanceof PolymerVisualizer) ? ((PolymerVisualizer)mc).getChainNumber() : 0;
        byte[] c=Colors.getChainColor(chain);
        // Byte colors use 127 as full intensity.
        float[][] sphere=createSphere(2.0+sas, new float[] {c[0]/127f, c[1]/127f, c[2]/127f});

        MoleculeIterators.AtomIteratorInterface iter=mc.getAtomIterator(true);
        iter.reset();
        while (iter.hasNext()) {
            // The radius must equal the one createSphere got, or placeSphere's indices go wrong.
            placeSphere(iter.getX(), iter.getY(), iter.getZ(), sphere, 2.0+sas);
            iter.next();
        }
    }
}
