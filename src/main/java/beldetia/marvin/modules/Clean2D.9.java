package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {
    private boolean Debug = false;

    // variables for coordinates calculating
    MoleculeGraph ORIG, molecule;

    /**
     * ctab[a] lists the neighbour atom indices of atom a.
     */
    int[][] ctab;

    // Last selected stereo information
    private int selStereoInfo = -1;

    int[][] commAt;
    /**
     * horizontalize reads rings, commAt, ringBitset and centersX/centersY. They must describe the
     * molecule passed in, using its atom order.
     */
    MolAtom[][] rings;
    BitSet[] ringBitset ;
    double[] centersX, centersY ;
    /**
     * Filled lazily the first time a fragment search needs it.
     */
    static Class class$beldetia$struc$SelectionMolecule;

    
    static boolean inpoly(MolAtom[] coords, MolAtom p) {
        // Returns TRUE if point p is inside poly.
        // coords -> An array of MolAtoms
        // p -> MolAtom that is checked if it is inside the coords.
        boolean inpoly = false;
        int npts = coords.length;
        int j, i = npts - 1;
        for (j = 0; j < npts; j++) {
            // Crossing-number test on the edge from vertex i to vertex j. The half-open y
            // comparisons keep a ray through a shared vertex from being counted twice. They also
            // guarantee the two y values differ, so the division never divides by zero. An empty
            // array returns false.
            if ((((coords[j].getY() <= p.getY()) &&
                  (p.getY() < coords[i].getY())) ||
                 ((coords[i].getY() <= p.getY()) &&
                  (p.getY() < coords[j].getY()))) &&
                (p.getX() <
                 (coords[i].getX() - coords[j].getX()) *
                 (p.getY() - coords[j].getY()) /
                 (coords[i].getY() - coords[j].getY()) + coords[j].getX())) {
                inpoly = !inpoly;
            }
            i = j;
        }
        return inpoly;
    }

    static boolean structureCheck(MoleculeGraph molecule) {
        // This module check the structure of molecule for coordinates.
        // molecule -> The molecule that is checked for coordinates.
        // return true if at least two atoms are positioned on (0,0) or a coordinate is NaN
        double x, y;
        int nAtoms = molecule.getAtomCount();
        int wrongCoords = 0;
        for (int i = 0; i < nAtoms; i++) {
            x = molecule.getAtom(i).getX();
            y = molecule.getAtom(i).getY();
            // One atom at the origin is allowed; the second one found returns true. An empty
            // molecule returns false.
            if (x == 0 && y == 0)
                wrongCoords++;
            if (wrongCoords > 1 || Double.isNaN(x) || Double.isNaN(y)) {
                // There are at least 2 atoms on (0,0)
                return true;
            }
        }
        return false;
    }

    void horizontalize(MoleculeGraph molecule) {
        int numAtoms = molecule.getAtomCount();

        // Molecules with fewer than three atoms are left untouched, including their position.
        if (numAtoms < 3) {
            return; // -> no horizantalize
        }

        // Any positive selStereoInfo leaves the molecule unmoved.
        if (selStereoInfo > 0) {
            return; // -> Stereo information do not permit horizantalize
        }

        MolAtom longestRingAtom = null;
        double longestRingRadius = 0;

        if (rings.length == 1) {
            MolAtom ringAtom[] = rings[0];
            double angle, ringDx = 0, ringDy = 0;
            CTransform3D transform;
            double centerX, centerY;
            // Rings of six or more atoms, and rings with no atoms outside them, are not rotated.
            if (ringAtom.length < 6 && numAtoms > ringAtom.length) {
                if (centersX != null && centersY != null) {
                    // Index 0 is used because there is exactly one ring here.
                    centerX = centersX[0];
                    centerY = centersY[0];
                } else {
                    int nRingAtoms = ringAtom.length;
                    centerX = 0;
                    centerY = 0;
                    for (int i = 0; i < nRingAtoms; i++) {
                        centerX += ringAtom[i].getX();
                        centerY += ringAtom[i].getY();
                    }
                    centerX /= (double) ringAtom.length;
                    centerY /= (double) ringAtom.length;
                }
                longestRingAtom = ringAtom[0];
                longestRingRadius = 0;
                MolAtom refAtom = null;
                // Scans all atoms, not just ring atoms. The loop is reached only when at least one
                // atom lies outside the ring.
                for (int i = 0; i < numAtoms; i++) {
                    refAtom = molecule.getAtom(i);
                    double x = refAtom.getX(), y = refAtom.getY();
                    double distance = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));
                    if (distance > longestRingRadius) {
                        longestRingRadius = distance;
                        longestRingAtom = refAtom;
                    }
                }


                DPoint3 center = new DPoint3();
                molecule.calcCenter(center);
                ringDx = centerX - longestRingAtom.getX();
                ringDy = centerY - longestRingAtom.getY();
                // acos with a sign flip from ringDy yields the full direction in (-pi, pi].
                // Rotating by -angle puts the farthest atom on the same horizontal line as the
                // ring centre, to its left.
                angle = Math.acos(ringDx / Math.sqrt(ringDx * ringDx + ringDy * ringDy));
                angle = ringDy < 0 ? -angle : angle;

                transform = new CTransform3D();
                transform.setIdentity();
                transform.setRotation(0, 0, 1, -angle);
                transform.setRotationCenter(center);
                molecule.transform(transform);
            }
        }

        else if (rings.length > 1) {
            int i, j;
            int numRings = rings.length;
            int indGoodRing1 = -1, indGoodRing2 = -1;

            for (i = 0; i < numRings; i++) {
                for (j = 0; j < numRings; j++) {
                    if (commAt[i][j] == 2) {
                        indGoodRing1 = i;
                        indGoodRing2 = j;
                        // Forcing both counters to numRings ends both loops at the first pair
                        // whose commAt entry is 2.
                        i = numRings;
                        j = numRings;
                    }
                }
            }
            if (indGoodRing1 >= 0 && indGoodRing2 >= 0) {
                // The first two set bits of the intersection are the atoms the two rings share.
                // Bit positions are used directly as molecule atom indices, so ringBitset must be
                // indexed like the molecule.
                BitSet common1 = (BitSet) ringBitset[indGoodRing1].clone();
                BitSet common2 = ringBitset[indGoodRing2];
                common1.and(common2);
                int len = common1.size();
                boolean first = true;
                int indAtom1 = 0;
                int indAtom2 = 0;

                for (i = 0; i < len; i++) {
                    if (common1.get(i)) {
                        if (first) {
                            indAtom1 = i;
                            first = false;
                        } else {
                            indAtom2 = i;
                            i = len;
                        }
                    }
                }
                double dx = molecule.getAtom(indAtom1).getX() - molecule.getAtom(indAtom2).getX();
                double dy = molecule.getAtom(indAtom1).getY() - molecule.getAtom(indAtom2).getY();
                // The angle is measured from the y axis and signed by dx. Rotating by it turns the
                // shared bond parallel to the y axis, so the two rings sit side by side.
                double angle = Math.acos(dy / Math.sqrt(dx * dx + dy * dy));
                angle = dx < 0 ? -angle : angle;

                CTransform3D transform = new CTransform3D();
                transform.setIdentity();
                DPoint3 center = new DPoint3((molecule.getAtom(indAtom1).getX() + molecule.getAtom(indAtom2).getX()) / 2,
                        (molecule.getAtom(indAtom1).getY() + molecule.getAtom(indAtom2).getY()) / 2, 0);
                transform.setRotation(0, 0, 1, angle);
                transform.setRotationCenter(center);

                molecule.transform(transform);
            }
        }

            // chain atoms
        else {
            MolAtom chainAtom1 = null, chainAtom2 = null, refAtom = null;
            DPoint3 center = new DPoint3();
            molecule.calcCenter(center);
            // Keeps the four terminal atoms farthest from the centre, sorted by descending
            // distance. The start value -1 lets any distance, including zero, be accepted.
            double refDistances[] = {-1, -1, -1, -1};
            double distance;
            MolAtom refAtoms[] = {null, null, null, null};

            for (int i = 0; i < numAtoms; i++) {
                refAtom = molecule.getAtom(i);
                if (refAtom.getEdgeCount() == 1) {
                    double x = refAtom.getX();
                    double y = refAtom.getY();
                    distance = Math.sqrt((x - center.x) * (x - center.x) + (y - center.y) * (y - center.y));
                    if (distance > refDistances[0]) {
                        System.arraycopy(refDistances, 0, refDistances, 1, refDistances.length - 1);
                        System.arraycopy(refAtoms, 0, refAtoms, 1, refAtoms.length - 1);
                        refDistances[0] = distance;
                        refAtoms[0] = refAtom;
                    } else if (distance > refDistances[1]) {
                        System.arraycopy(refDistances, 1, refDistances, 2, refDistances.length - 2);
                        System.arraycopy(refAtoms, 1, refAtoms, 2, refAtoms.length - 2);
                        refDistances[1] = distance;
                        refAtoms[1] = refAtom;
                    } else if (distance > refDistances[2]) {
                        System.arraycopy(refDistances, 2, refDistances, 3, refDistances.length - 3);
                        System.arraycopy(refAtoms, 2, refAtoms, 3, refAtoms.length - 3);
                        refDistances[2] = distance;
                        refAtoms[2] = refAtom;
                    } else if (distance > refDistances[3]) {
                        refDistances[3] = distance;
                        refAtoms[3] = refAtom;
                    }
                }
            }
            chainAtom1 = refAtoms[0];

            double angle = Math.PI / 4; // pi/4 = 45 degrees

            int i = 1;
            double vx, vy, wx, wy;
            vx = chainAtom1.getX() - center.x;
            vy = chainAtom1.getY() - center.y;
            double vLengthSQR = vx * vx + vy * vy;
            double wLengthSQR;
            double cosa;
            while (refAtoms[i] != null) {
                wx = refAtoms[i].getX() - center.x;
                wy = refAtoms[i].getY() - center.y;
                wLengthSQR = wx * wx + wy * wy;
                cosa = (vx * wx + vy * wy) / Math.sqrt(vLengthSQR * wLengthSQR);
                // Clamps rounding error below -1 so that acos does not return NaN.
                if (cosa < -1.0) {
                    cosa = -1.0;
                }
                angle = Math.acos(cosa);
                angle = Math.abs(angle);
                // The second end must point away from the first by more than 45 degrees as seen
                // from the centre. Otherwise no end is chosen and the molecule is left unrotated
                // and not recentred.
                if (angle > Math.PI / 4) {
                    // We have a good other end
                    chainAtom2 = refAtoms[i];
                    break;
                }
                i++;
                // refAtoms holds four entries, so the search stops before indexing past it.
                if (i >= 4) {
                    // We could not find "good" other end (bidi)
                    break;
                }
            }

            if (chainAtom2 == null) {
                if (Debug) {
                    System.err.println("Couldn't find the other end of the \n");
                    System.err.println("molecule in the horizontalize function. \n");
                }
                return;
            }

            chainAtom2 = molecule.getAtom(correctOddConnectingAtoms(ctab, molecule.indexOf(chainAtom1), molecule.indexOf(chainAtom2), -1, 1));
            double dx = chainAtom1.getX() - chainAtom2.getX();
            double dy = chainAtom1.getY() - chainAtom2.getY();

            // Rotating by -angle turns the vector from chainAtom2 to chainAtom1 toward +x.
            angle = Math.acos(dx / Math.sqrt(dx * dx + dy * dy));
            angle = dy < 0 ? -angle : angle;

            CTransform3D transform = new CTransform3D();
            transform.setIdentity();
            transform.setRotation(0, 0, 1, -angle);
            transform.setRotationCenter(center);
            molecule.transform(transform);
        }

        // Runs after all three branches, including when no rotation happened. Only the early
        // returns skip this recentring at the origin.
        DPoint3 position = molecule.calcCenter();
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(-position.x, -position.y, 0);
        molecule.transform(transform);
    }

    // Walks the chain from atom 'from' towards atom 'to' and returns 'from' or 'to'
    // depending on the parity of the path length
    static int correctOddConnectingAtoms(int[][] ctab, int from, int to, int last, int levelCount) {
        levelCount++;
        int nNeighbours = ctab[from].length;
        for (int i = 0; i < nNeighbours; i++) {
            int neighbour = ctab[from][i];
            if (neighbour == to) {
                return levelCount % 2 == 0 ? from : to;

            } else if (neighbour != last) {
                return correctOddConnectingAtoms(ctab, neighbour, to, from, levelCount);
            }
        }
        return last;
    }

    void rotateToHorizontal(CGraph fragment[], MoleculeGraph molecule, boolean objectHorizontal, DPoint3 centerPoint) {
        CTransform3D transform = new CTransform3D();

        //Horizontalize
        if (objectHorizontal) {
            if (fragment.length == 1) {
                // calculate the center point of molecule
                DPoint3 position = molecule.calcCenter();
                // Move the center of the molecule to centerPoint
                transform.setIdentity();
                // horizontalize moves the centre to the origin again unless it returns early, so
                // this placement at centerPoint lasts only in those cases.
                transform.setTranslation(centerPoint.x - position.x, centerPoint.y - position.y, 0);
                molecule.transform(transform);
                horizontalize(molecule);
            } else {
                horizontalize(molecule);
            }
        } else {
            horizontalize(molecule);
        }
    }

    /**
     * Arrange molecules for coordinates.
     * Arrange the fragments of ORIG molecule.
     * Arrange ReactioMolecule components.
     */
    void arrangeMolecules(CGraph fragment[]) {
        if (ORIG instanceof RgMolecule) {
            RgMolecule temp_mol = (RgMolecule) ORIG;
            Molecule root = temp_mol.getRoot();
            int rgroupCount = temp_mol.getRgroupCount();
            double translateX, translateY;

            if (rgroupCount == 0) {
                if (root instanceof RxnMolecule) {
                    RxnMoleculeArrangement((RxnMolecule) root);
                } else {
                    moleculeArrangement(fragment, 2, -1);
                }
            } else {
                double bounds[];
                if (root instanceof RxnMolecule) {
                    RxnMolecule reacmol = (RxnMolecule) root;
                    RxnMoleculeArrangement(reacmol);
                    Molecule[] temp = null;
                    // Products come first, then reactants, then agents, so the R-groups line up
                    // beside the first non-empty side.
                    if (reacmol.getProductCount() > 0) {
                        temp = new Molecule[reacmol.getProductCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getProduct(i);
                        }
                    } else if (reacmol.getReactantCount() > 0) {
                        temp = new Molecule[reacmol.getReactantCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getReactant(i);
                        }
                    } else if (reacmol.getAgentCount() > 0) {
                        temp = new Molecule[reacmol.getAgentCount()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = reacmol.getAgent(i);
                        }
                    }
                    bounds = XYminmax(temp);
                } else {
                    MoleculeGraph mol = (MoleculeGraph) root;
                    Class clazz;
                    if (class$beldetia$struc$SelectionMolecule == null) {
                        class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule");
                    }
                    clazz = class$beldetia$struc$SelectionMolecule;
                    moleculeArrangement(mol.findFrags(clazz), 2, -1);
                    bounds = XYminmax(mol);
                }
                // Bounds are read as min X, max X, min Y, max Y.
                translateX = bounds[1];
                translateY = (bounds[2] + bounds[3]) / 2.0;
                CTransform3D transform = new CTransform3D();
                Molecule[][] rcomps = new Molecule[rgroupCount][];
                for (int i = 0, len = rcomps.length; i < len; i++) {
                    rcomps[i] = new Molecule[temp_mol.getRgroupMemberCount(i)];
                    for (int j = 0, len2 = temp_mol.getRgroupMemberCount(i); j < len2; j++) {
                        rcomps[i][j] = temp_mol.getRgroupMember(i, j);
                    }
                    moleculeArrangement(rcomps[i], 1, -1);
                    bounds = XYminmax(rcomps[i]);

                    // Each R-group's top goes 4.62 below the previous position, which is three
                    // times the 1.54 spacing unit. The first group is placed below the root's
                    // vertical middle.
                    translateY -= bounds[3];
                    translateY -= 4.62;

                    // Moves each R-group's left edge 4.62 to the right of the root's right edge.
                    transform.setTranslation(translateX - bounds[0] + 4.62, translateY, 0);

                    for (int j = 0, len2 = temp_mol.getRgroupMemberCount(i); j < len2; j++) {
                        temp_mol.getRgroupMember(i, j).transform(transform);
                    }

                    // translateY now holds this group's bottom edge. setIdentity clears the shared
                    // transform for the next group.
                    translateY += bounds[2];
                    transform.setIdentity();
                }
            }
        } else if (ORIG instanceof RxnMolecule) {
            RxnMoleculeArrangement((RxnMolecule) ORIG);
        }

        else {
            moleculeArrangement(fragment, 2, -1);
        }
    }

    /**
     * Arrange subcomponents of reaction  molecule
     */
    static void RxnMoleculeArrangement(RxnMolecule reacmol) {
        CGraph roots[] = null;
        double reactantMinX = 0, reactantMaxX = 0, reactantMinY = 0, reactantMaxY = 0;
        double[] reactionArrowMin = new double[]{0, 0};
        double reactionArrowHeight = 0;
        double totalWidth;

        // Count the number of agents in reaction.
        int nAgentCount = reacmol.getAgentCount();
        int arraySize;


        // The minimal X coordinate of agent molecules
        double maxAgentLengthX = 0;

        MoleculeGraph[] placedMol = null;

        // If the reaction have agents place it first
        if (nAgentCount > 0) {
            placedMol = new MoleculeGraph[nAgentCount];
            // Place agents to new array
            int i = 0;
            for (int j = 0; j < nAgentCount; ++j) {
                if (reacmol.getAgent(j).getFragCount() == 1) {
                    placedMol[i++] = reacmol.getAgent(j);
                } else {
                    roots = reacmol.getAgent(j).findFrags(
                            class$beldetia$struc$SelectionMolecule == null ? 
                                    (class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule"))
                                    : class$beldetia$struc$SelectionMolecule);
                    arraySize = roots.length;
                    // The component's single slot is replaced by its fragments, so the array grows
                    // by fragments - 1. Only the i entries already filled are copied.
                    MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                    System.arraycopy(placedMol, 0, store, 0, i);
                    placedMol = store;

                    for (int k = 0; k < arraySize; ++k) {
                        placedMol[i++] = (MoleculeGraph) roots[k];
                    }
                }

            }
            // Arrange the new array.
            moleculeArrangement(placedMol, 2, placedMol.length);

            double lengthX;
            double[] distances = XYminmax(placedMol);

            maxAgentLengthX = distances[0];
            lengthX = distances[1] - maxAgentLengthX;

            reactionArrowMin[0] = distances[2];
            reactionArrowHeight = lengthX;

        }

        //Calculate the minimal and maximal X coordinates and Y coordinates of the arrow
        concealarrow :
        {
            double arrowGap = 1.54;
            // The arrow is the agent row's width plus 1.54 long, so it is 1.54 when there are no
            // agents.
            totalWidth = reactionArrowHeight + arrowGap;

            DPoint3[] reactionArrowCoords = new DPoint3[2];
            reactionArrowCoords[0] = new DPoint3(0, 0, 0);
            reactionArrowCoords[1] = new DPoint3(totalWidth, 0, 0);

            reacmol.setReactionArrow(reactionArrowCoords);

            double reactionArrowLenghtX = reactionArrowCoords[1].x - reactionArrowCoords[0].x;
            // A third of the arrow length, but never below 3.08. With no agents, 1.54 / 3 is about
            // 0.51, so 3.08 is used.
            double space = reactionArrowLenghtX / 3.0;

            if (space < 3.08) {
                space = 3.08;
            }

            CTransform3D transform = new CTransform3D();

            // Move the agents over the arrow
            if (nAgentCount > 0) {
                transform.setIdentity();
                // Centres the agent row over the arrow midpoint in x and lifts the agents' lowest
                // point to space / 2 above the arrow line.
                transform.setTranslation(new DPoint3(reactionArrowCoords[0].x +
                        (reactionArrowCoords[1].x - reactionArrowCoords[0].x) / 2 -
                        (maxAgentLengthX + reactionArrowHeight / 2),
                        (reactionArrowCoords[1].y - reactionArrowCoords[0].y) / 2 - reactionArrowMin[0] + space / 2, 0));
                for (int i = 0, len = placedMol.length; i < len; i++) {
                    placedMol[i].transform(transform);
                }
            }

            // Keep the number of reactants.
            int reactCount = reacmol.getReactantCount();

            if (reactCount > 0) {
                placedMol = new MoleculeGraph[reactCount];
                // Place the new molecule array.
                int i = 0;
                for (int j = 0; j < reactCount; ++j) {
                    if (reacmol.getReactant(j).getFragCount() == 1) {
                        placedMol[i++] = reacmol.getReactant(j);
                    } else {
                        roots = reacmol.getReactant(j).findFrags(
                                class$beldetia$struc$SelectionMolecule == null ?
                                        (class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule")) :
                                        class$beldetia$struc$SelectionMolecule);
                        arraySize = roots.length;
                        MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                        System.arraycopy(placedMol, 0, store, 0, i);
                        placedMol = store;

                        for (int k = 0; k < arraySize; ++k) {
                            placedMol[i++] = (MoleculeGraph) roots[k];
                        }
                    }
                }

                moleculeArrangement(placedMol, 2, placedMol.length);
                double[] distances = XYminmax(placedMol);

                reactantMaxX = distances[1];
                reactantMinY = distances[2];
                reactantMaxY = distances[3];

                // Puts the reactants' right edge space to the left of the arrow start, centred
                // vertically on the arrow.
                DPoint3 minimalXY = new DPoint3(reactionArrowCoords[0].x - reactantMaxX - space, reactionArrowCoords[0].y -
                        (reactantMinY + reactantMaxY) / 2, 0);

                transform.setIdentity();
                transform.setTranslation(minimalXY);
                for (int k = 0, len = placedMol.length; k < len; k++) {
                    placedMol[k].transform(transform);
                }
            }

            // Keep the product count
            int prodCount = reacmol.getProductCount();
            if (prodCount > 0) {
                placedMol = new MoleculeGraph[prodCount];
                // Place the new array
                int i = 0;
                for (int j = 0; j < prodCount; ++j) {
                    if (reacmol.getProduct(j).getFragCount() == 1) {
                        placedMol[i++] = reacmol.getProduct(j);
                    } else {
                        roots = reacmol.getProduct(j).findFrags(
                                class$beldetia$struc$SelectionMolecule == null ?
                                        (class$beldetia$struc$SelectionMolecule = class$("beldetia.struc.SelectionMolecule"))
                                        : class$beldetia$struc$SelectionMolecule);
                        arraySize = roots.length;
                        MoleculeGraph[] store = new MoleculeGraph[arraySize + placedMol.length - 1];
                        System.arraycopy(placedMol, 0, store, 0, i);
                        placedMol = store;

                        for (int k = 0; k < arraySize; ++k) {
                            placedMol[i++] = (MoleculeGraph) roots[k];
                        }
                    }
                }

                moleculeArrangement(placedMol, 2, placedMol.length);
                double[] distances = XYminmax(placedMol);

                reactantMinX = distances[0];
                reactantMinY = distances[2];
                reactantMaxY = distances[3];

                // Puts the products' left edge space to the right of the arrow end, centred
                // vertically on the arrow. The reactant extent variables are reused for the
                // products.
                DPoint3 minimalXY = new DPoint3(reactionArrowCoords[1].x - reactantMinX + space, reactionArrowCoords[1].y -
                        (reactantMinY + reactantMaxY) / 2, 0);

                transform.setIdentity();
                transform.setTranslation(minimalXY);
                for (int k = 0, len = placedMol.length; k < len; k++) {
                    placedMol[k].transform(transform);
                }
            }
        }
    }

    /**
     * Arrange all molecular fragments.
     *
     * @param fraglist  The array of fragments which geometry and translation stored.
     * @param space     Indicates the size of the empty space between two fragments.
     * @param maxfrags  For optimal placement, indicates the number of fragment in one row.
     *                  It can be -1 if size is arbitrary.
     */
    static void moleculeArrangement(CGraph fraglist[], int space, int maxfrags) {
        CTransform3D transform = new CTransform3D();
        double maxCalculX = 0, maxCalculY = 0;
        int colNum = 0, counter = 0;

        // Extents are taken once, before any fragment moves. Each translation adds to the original
        // coordinates, so an edge after placement is the offset plus the stored extent.
        double[] lengthMx = new double[fraglist.length];
        double[] lengthXp = new double[fraglist.length];
        double[] lengthYm = new double[fraglist.length];
        double[] lengthYp = new double[fraglist.length];


        // Determine the closest square root of fraglist.length
        int i, colLen = (int) Math.round(Math.sqrt(fraglist.length + 1));
        // If maxfrags<0 then arbitrary size.
        colLen = maxfrags < 0 ? colLen : maxfrags;
        // Get the position and size values of each fragment.
        for (i = 0; i < fraglist.length; ++i) {
            MoleculeGraph temp = (MoleculeGraph) fraglist[i];
            double coords[] = XYminmax(temp);
            lengthMx[i] = coords[0];
            lengthXp[i] = coords[1];
            lengthYm[i] = coords[2];
            lengthYp[i] = coords[3];
        }

        // Fill the newly constructing moleculers in a row with gaps.
        while (counter < fraglist.length) {
            colNum = 0;
            double max2M = Double.MAX_VALUE;

            while (colNum < colLen && counter < fraglist.length) {
                MoleculeGraph mol = (MoleculeGraph) fraglist[counter];

                if (colNum > 0) {
                    // The next offset is the previous right edge minus this fragment's min X plus
                    // the gap. That leaves 1.54 * space between bounding boxes, which is 3.08 for
                    // space 2.
                    maxCalculX = maxCalculX - lengthMx[counter] + 1.54 * space;
                }

                transform.setIdentity();
                transform.setTranslation(maxCalculX, maxCalculY, 0);
                mol.transform(transform);

                max2M = max2M > lengthYm[counter] ? lengthYm[counter] : max2M;
                maxCalculX += lengthXp[counter];
                ++colNum;
                ++counter;
            }

            // Calculate the next row current position
            maxCalculX = 0;
            // Subtract the mimimum so next row don't overhang the previous.
            maxCalculY = maxCalculY + max2M - 1.54 * space;


            int tempCount = counter;
            colNum = 0;
            double max2P = Double.MIN_VALUE;
            while (colNum < colLen && tempCount < fraglist.length) {
                max2P = max2P < lengthYp[tempCount] ? lengthYp[tempCount] : max2P;
                ++tempCount;
                ++colNum;
            }
            max2M = max2P;
            maxCalculY -= max2M;

        }
    }

    /**
     * Writes the calculated coordinates and bond stereo flags back to the molecule.
     *
     * @param temp        containes information of molecule.
     * @param bondTab     the bonds belonging to temp.
     * @param molecule    conatins resulted coordinates of molecule.
     */
    static void writeCoordsandBonds(MolAtom[] temp, MolBond[] bondTab, MoleculeGraph molecule) {
        MolBond bond;
        MolAtom atom;

        // Set the molecule coordinates.
        for (int i = 0, len = temp.length; i < len; i++) {
            atom = temp[i];
            // Atom i of temp maps to atom i of molecule, and bond i of bondTab to bond i of
            // molecule. molecule needs at least as many atoms and bonds as these arrays.
            molecule.getAtom(i).setLocation(atom.getLocation());
        }
        // Double bond orientation
        int flags;
        for (int i = 0, len = bondTab.length; i < len; i++) {
            bond = bondTab[i];
            // Mask 24 equals 3 << 3, so bits 3 and 4 of every bond are copied.
            flags = bond.getFlags() & (3 << 3);

            // Swaps the molecule bond when its end order differs from bondTab's. This way the
            // copied flags refer to the same first atom.
            if (indexOf(temp, bond.getNode1()) != molecule.indexOf(molecule.getBond(i).getNode1())) {
                molecule.getBond(i).swap();
            }

            molecule.getBond(i).setFlags(flags, 24);
            if (bond.getType() == 2)
            {
                // For bonds of type 2, bits 5 to 7 (mask 224) are also copied.
                molecule.getBond(i).setFlags(bond.getFlags(), 224);
            }

        }
        molecule.setDim(2);
    }

    static int indexOf(MolAtom[] array, MolAtom atom) {
        for (int i = 0, j = array.length; i < j; i++) {
            // Compares by reference, not by equality. Returns -1 when the atom is absent.
            if (array[i] == atom) {
                return i;
            }
        }
        return -1;
    }
}
