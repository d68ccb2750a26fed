package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

    boolean DOOPTIMIZE = true;       //True default, false for debug
    int OPT_TO_USE = 48;
    SelectionMolecule molfrag;
    debugPrintout debug = new debugPrintout();
    static Class class$beldetia$struc$SelectionMolecule;

    double[][] optim3d(double xyz[][], double rij[], double nbRij[][], BitSet neigh[], int selectedAtoms[]) {
        // Runs only when coordinates have more than three components; otherwise xyz is returned
        // unchanged.
        if (xyz[0].length > 3) {
            debug.incLevel(" OPTIMIZATION - Clean3D.optim3d() invoked");
            int origCoordDim = xyz[0].length;
            int counter = 0;
            int selected[] = new int[selectedAtoms.length];
            for (int i = 0; i < selectedAtoms.length; i++) {
                // Only the value 1 marks an atom as selected.
                if (selectedAtoms[i] == 1) {
                    selected[counter] = i;
                    counter++;
                }
            }
            int optimizeableAtoms[] = new int[counter];
            System.arraycopy(selected, 0, optimizeableAtoms, 0, counter);
            BitSet newNeighBitSet[] = new BitSet[counter];
            double xyzus[][] = new double[counter][];
            for (int i = 0; i < optimizeableAtoms.length; i++) {
                xyzus[i] = xyz[optimizeableAtoms[i]];
                newNeighBitSet[i] = new BitSet(counter);
                for (int j = 0; j < optimizeableAtoms.length; j++) {
                    if (neigh[i].get(optimizeableAtoms[j])) {
                        newNeighBitSet[i].set(optimizeableAtoms[j]);
                    }
                }
            }
            SelectionMolecule justSelectedAreLeftMol = (SelectionMolecule) molfrag.clone();
            // Removes nodes from the highest index down, so the indices still to be removed keep
            // pointing at the same atoms.
            for (int i = selectedAtoms.length - 1; i >= 0; i--) {
                if (selectedAtoms[i] != 1) {
                    debug.println(i + " leszedem " + justSelectedAreLeftMol.getNodeCount());
                    justSelectedAreLeftMol.removeNode(i);
                }
            }
            // Several fragments are only logged here; optimization still runs.
            if (justSelectedAreLeftMol.findFrags(class$beldetia$struc$SelectionMolecule == null
                    ? (class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule"))
                    : class$beldetia$struc$SelectionMolecule).length > 1) {
                debug.println("ERROR more than 1 fragment");
            }
            int fixedCoordinates[] = new int[origCoordDim];
            Opt3D op = new Opt3D(justSelectedAreLeftMol, nbRij, nbRij, neigh, fixedCoordinates, origCoordDim, rij, 3, debug);
            // flatten the selected coordinates into one vector for the optimizer
            double xyzus2[] = new double[xyzus.length * origCoordDim];
            for (int i = 0; i < xyzus.length; i++) {
                // Atom i occupies slots i*origCoordDim up to (i+1)*origCoordDim-1. With 4
                // components, atom 2 starts at slot 8.
                System.arraycopy(xyzus[i], 0, xyzus2, i * origCoordDim, origCoordDim);
            }
            xyzus = op.gradMin(OPT_TO_USE, xyzus2, 0.0005, System.currentTimeMillis());
            // Rows of unselected atoms stay as zero-filled three-element arrays.
            double xyz2[][] = new double[xyz.length][3];
            for (int i = 0; i < optimizeableAtoms.length; i++) {
                xyz2[selected[i]] = xyzus[i];
            }
            xyz = xyz2;
            debug.decLevel();
        }
        return xyz;
    }

    void partialOptimizatioToRedD(
            SelectionMolecule molFraq,
            double xyz[][],
            double addmatr[][],
            double origCoordinates[][],
            double rij[][],
            BitSet neighBitSetArrary[],
            int lineOfised[],
            int resultCoordinateDimension,
            int origCoordDim) {

        SelectionMolecule justSelectedAreLeftMol = molFraq;
        // With several fragments, this returns before xyz or addmatr are changed.
        if (justSelectedAreLeftMol.findFrags(class$beldetia$struc$SelectionMolecule == null
                ? (class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule"))
                : class$beldetia$struc$SelectionMolecule).length > 1) {
            debug.println("ERROR more than 1 fragment");
            return;
        }
        double xyz2[][];
        if (DOOPTIMIZE) {
            Opt3D op = new Opt3D(justSelectedAreLeftMol, origCoordinates, rij, neighBitSetArrary, lineOfised, resultCoordinateDimension, addmatr[0], origCoordDim, debug);
            double xyzus[] = new double[xyz.length * resultCoordinateDimension];
            for (int i = 0; i < xyz.length; i++) {
                System.arraycopy(xyz[i], 0, xyzus, i * resultCoordinateDimension, resultCoordinateDimension);
            }

            debug.printVector(xyzus);

            xyz2 = op.gradMin(OPT_TO_USE, xyzus, 0.01, System.currentTimeMillis());
        } else {
            // Without optimization, each result row keeps only the first origCoordDim components
            // of xyz.
            xyz2 = new double[xyz.length][];
            for (int i = 0; i < xyz.length; i++) {
                xyz2[i] = new double[origCoordDim];
                System.arraycopy(xyz[i], 0, xyz2[i], 0, origCoordDim);
            }
        }

        // The parity handling below reads x, y and z, so it needs at least three components.
        if (xyz[0].length >= 3) {
            for (int i = 0; i < xyz.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                // Atoms whose lineOfised entry is -1 keep their current coordinates.
                if (lineOfised[i] != -1) {
                    ma.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
                }
            }

            // Optimized rows are written into the caller's xyz array, so the caller sees them.
            for (int i = 0; i < xyz2.length; i++) {
                xyz[i] = xyz2[i];
            }

            // From here on, changes to xyz2 and to xyz affect the same rows.
            xyz2 = xyz;
            debug.printHR();
            int zeroElements = 0;
            int[][] ctab = molFraq.getCtab();
            for (int i = 0; i < xyz2.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                // Atoms with zero parity, and atoms without a position, are skipped.
                if (getParity(ma) == 0 || lineOfised[i] == -1) {
                    continue;
                }
                double suma[] = new double[3];
                int oszt = 0;
                int missing = -1;
                for (int k = 0; k < ctab[i].length; k++) {
                    if (lineOfised[ctab[i][k]] != -1) {
                        oszt++;
                        suma[0] += xyz2[ctab[i][k]][0];
                        suma[1] += xyz2[ctab[i][k]][1];
                        suma[2] += xyz2[ctab[i][k]][2];
                    } else {
                        missing = ctab[i][k];
                    }
                }
                if (oszt == 3 && ctab[i].length == 4) {
                    MolAtom ma2 = molFraq.getAtom(missing);
                    // Places the one neighbour without a position opposite the mean of the three
                    // placed ones, mirrored through the centre: 2*centre - mean. Centre (0,0,0)
                    // with neighbour mean (1,0,0) puts it at (-1,0,0).
                    ma2.setXYZ(2 * xyz2[i][0] - suma[0] / oszt, 2 * xyz2[i][1] - suma[1] / oszt, 2 * xyz2[i][2] - suma[2] / oszt); //push on the other side of the world :)
                    oszt++;
                }
                // Parity is compared only when every neighbour has coordinates, counting a
                // neighbour placed just above, and there are at least three.
                if (oszt < 3 || ctab[i].length != oszt) {
                    continue;
                }


                // zeroElements ends up as mismatches minus matches.
                if (getParity(ma) != molfrag.getParity(i)) {
                    zeroElements++;
                    debug.println(" Parity mismatch found at atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                } else {
                    debug.println(" Parity is fine for atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                    zeroElements--;
                }
            }
            // more mismatches than matches: mirror the structure through the xy plane
            if (zeroElements > 0) {
                for (int i = 0; i < xyz.length; i++) {
                    MolAtom ma;
                    ma = molfrag.getAtom(i);
                    if (lineOfised[i] != -1) {
                        // Negating z mirrors every placed centre at once, so all of their parities
                        // flip together.
                        ma.setXYZ(ma.getX(), ma.getY(), -ma.getZ());
                        xyz[i][2] *= -1;
                    }
                }
            }

            // Repeats the parity pass on the mirrored coordinates, since xyz2 aliases xyz.
            // zeroElements is not reset, so the count continues from the first pass.
            for (int i = 0; i < xyz2.length; i++) {
                MolAtom ma;
                ma = molFraq.getAtom(i);
                if (getParity(ma) == 0 || lineOfised[i] == -1) {
                    continue;
                }
                double suma[] = new double[3];
                int oszt = 0;
                int missing = -1;
                for (int k = 0; k < ctab[i].length; k++) {
                    if (lineOfised[ctab[i][k]] != -1) {
                        oszt++;
                        suma[0] += xyz2[ctab[i][k]][0];
                        suma[1] += xyz2[ctab[i][k]][1];
                        suma[2] += xyz2[ctab[i][k]][2];
                    } else {
                        missing = ctab[i][k];
                    }
                }
                if (oszt == 3 && ctab[i].length == 4) {
                    MolAtom ma2 = molFraq.getAtom(missing);
                    ma2.setXYZ(2 * xyz2[i][0] - suma[0] / oszt, 2 * xyz2[i][1] - suma[1] / oszt, 2 * xyz2[i][2] - suma[2] / oszt); //push on the other side of the world :)
                    oszt++;
                }
                if (oszt < 3 || ctab[i].length != oszt) {
                    continue;
                }


                if (getParity(ma) != molfrag.getParity(i)) {
                    zeroElements++;
                    debug.println(" Parity mismatch found at atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                } else {
                    debug.println(" Parity is fine for atom No. " + i + " " + getParity(ma) + "!=" + molfrag.getParity(i));
                    zeroElements--;
                }
            }
            debug.printHR();

        }
        // addmatr[0] is reset to all ones, e.g. {1,1,1,1} for four components. The early return
        // skips this reset.
        addmatr[0] = new double[origCoordDim];
        for (int i = 0; i < origCoordDim; i++) {
            addmatr[0][i] = 1;
        }
    }

}
