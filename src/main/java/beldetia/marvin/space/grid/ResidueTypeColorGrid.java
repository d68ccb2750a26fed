package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.Colors;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ResidueTypeColorGrid is a Grid containing the color of different 
 * atom types (residue types).
 */
public class ResidueTypeColorGrid extends AtomTypeColorGrid
{
    private float[][][] residueSpheres=null;

    /**
     * Constructor. Takes its geometry from the given AtomGrid.
     * @param mcs               MacroMolecules on which to set color
     * @param grid              the AtomGrid object
     * @param surfaceTypeName   Van der Waals, Connolly, etc.
     */
    public ResidueTypeColorGrid(ArrayList mcs, AtomGrid grid, String surfaceTypeName)
    {
        super(grid, surfaceTypeName);

        // make spheres
        residueSpheres=new float[29][][];
        // There is one sphere per residue type, 29 in all. getResidueType() must return 0..28, or
        // the lookup below throws.
        for (int i=0; i<29; i++)
            residueSpheres[i]=createSphere(2.0+sas, Colors.getResidueColor(i));
        
        Iterator iter=mcs.iterator();
        while (iter.hasNext()) {
            mc=(MoleculeIterators.MoleculeInterface)iter.next();
            placeSpheres();
         }
    }

    /**
     * Overridden with an empty body so no inherited finalization runs.
     */
    public void finalize() {}

    private void placeSpheres() {

        MoleculeIterators.AtomIteratorInterface iter = mc.getAtomIterator(true);
        // Only polymer molecules have residue types. Other molecules are skipped and contribute no
        // color.
        if (! (iter instanceof MacroMolecule.Polymer.AtomIterator)) return;
        MacroMolecule.Polymer.AtomIterator polymerIter = (MacroMolecule.Polymer.AtomIterator)iter;

        polymerIter.reset(); 
        while (polymerIter.hasNext()) {
            int residueTypeID = polymerIter.getResidueType();
            // The sphere radius must match the one used in createSphere.
            placeSphere(polymerIter.getX(), polymerIter.getY(), polymerIter.getZ(), 
                    residueSpheres[residueTypeID], 2.0+sas);
            polymerIter.next();
        }
    }

}
