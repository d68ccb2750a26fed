package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Vector;

/**
 * Energy gradient and helper geometry for 2D cleaning. Atoms are addressed by graph index, and the
 * temporary hydrogens added here are always appended after the original atoms.
 */
public class Clean2D extends MarvinModule implements StereoConstants {
    private double distLimit;
    private boolean calcRings = false;
    MoleculeGraph molfrag;
    double[][] intang;
    double[][] intangorig;
    int[] atomFlags;
    Vector doneBonds;
    MolAtom[][] rings;
    boolean[] ringForOpt;
    Vector ringForOptNu;
    double[] centersX;
    double[] centersY;
    double[] idealR;
    int[][] atomInRing;
    int addedHforCOS;
    int addedHforTC;
    int[][] neighBours;
    boolean[] donerings;
    int[][] ctab;
    int[][] btab;
    int[][] commAt;
    int[] eP1;
    int[] eP2;

    /**
     * Adds this layout's energy gradient into the given array and returns it. Atom i sits at
     * args[2i], args[2i+1]. Terms are added to what is already in gradient, so the caller must
     * clear it first.
     */
    double[] df(double[] args, double[] gradient) {
        MoleculeGraph moleculeGraph = this.molfrag;
        double constant = 100.0d;
        // Bond i is taken as getBond(i), so eP1 and eP2 must list bond end atoms in the graph's
        // bond order.
        int length = this.eP1.length;
        // bond stretching terms
        for (int i = 0; i < length; i++) {
            double dx = args[this.eP1[i] * 2] - args[this.eP2[i] * 2];
            double dx2 = dx * dx;
            double dy = args[(this.eP1[i] * 2) + 1] - args[(this.eP2[i] * 2) + 1];
            double sqrt = Math.sqrt(dx2 + (dy * dy));
            // Gradient of 50*(r - r0)^2. For example, r = 1.2 and r0 = 1.0 give a factor of 100 *
            // 0.2 / 1.2 ≈ 16.7 per unit of dx.
            double constant2 = constant * (sqrt - moleculeGraph.getDesiredLength(moleculeGraph.getBond(i))) * (1.0d / sqrt);
            double forceX = constant2 * dx;
            double forceY = constant2 * dy;
            gradient[this.eP1[i] * 2] = gradient[this.eP1[i] * 2] + forceX;
            int y1Index = (this.eP1[i] * 2) + 1;
            gradient[y1Index] = gradient[y1Index] + forceY;
            gradient[this.eP2[i] * 2] = gradient[this.eP2[i] * 2] - forceX;
            int y2Index = (this.eP2[i] * 2) + 1;
            gradient[y2Index] = gradient[y2Index] - forceY;
        }
        // args holds the original atoms first, then the addHforCOS hydrogens, then the cis/trans
        // hydrogens. These counts split it at heavyCount and cosEnd, so both add methods must run
        // in that order.
        int heavyCount = (args.length / 2) - this.addedHforCOS - this.addedHforTC;
        int cosEnd = (args.length / 2) - this.addedHforTC;
        int a = 0;
        double repulsion = -6.0d;
        // repulsion between non-bonded original atoms
        while (a < heavyCount) {
            for (int b = a + 1; b < heavyCount; b++) {
                // Only pairs with a negative btab entry take part, and only when sameRing does not
                // exclude them.
                if (this.btab[a][b] < 0 && !sameRing(a, b)) {
                    double dx = args[a * 2] - args[b * 2];
                    double dy = args[(a * 2) + 1] - args[(b * 2) + 1];
                    double distSq = (dx * dx) + (dy * dy);
                    // distSq is a squared length, so distLimit is compared as a squared distance
                    // too.
                    if (distSq < this.distLimit) {
                        // -6/r^4 times (dx, dy) is the gradient of 3/r^2, which pushes the two
                        // atoms apart.
                        double factor = repulsion / (distSq * distSq);
                        double forceX = factor * dx;
                        double forceY = factor * dy;
                        gradient[a * 2] = gradient[a * 2] + forceX;
                        int ayIndex = (a * 2) + 1;
                        gradient[ayIndex] = gradient[ayIndex] + forceY;
                        gradient[b * 2] = gradient[b * 2] - forceX;
                        int byIndex = (b * 2) + 1;
                        gradient[byIndex] = gradient[byIndex] - forceY;
                    }
                }
            }
            a++;
        }
        // The ring term pulls each ring atom toward distance idealR from a ring centre. The centre
        // is held fixed and is not taken from args.
        if (this.calcRings) {
            int ringIndex = 0;
            int ringCount = this.rings.length;
            for (int r = 0; r < ringCount; r++) {
                // Example: a six-membered ring marked in ringForOpt gets 400 * 5/6 ≈ 333.3. An
                // unmarked one gets 100 * 5/6 ≈ 83.3.
                double weight = this.ringForOpt[r] ? 400.0d : 100.0d;
                MolAtom[] ringAtoms = this.rings[r];
                int ringSize = ringAtoms.length;
                // ringIndex always equals r here. The index array for the ring must have at least
                // as many entries as the ring has atoms.
                int[] atomIndexes = (int[]) this.ringForOptNu.elementAt(ringIndex);
                double scaled = (weight * (this.rings[r].length - 1)) / this.rings[r].length;
                for (int k = 0; k < ringSize; k++) {
                    int atomIndex = atomIndexes[k];
                    double dx = args[atomIndex * 2] - this.centersX[ringIndex];
                    double dy = args[(atomIndex * 2) + 1] - this.centersY[ringIndex];
                    double radius = Math.sqrt((dx * dx) + (dy * dy));
                    double factor = (scaled * (radius - this.idealR[ringIndex])) / radius;
                    gradient[atomIndex * 2] = gradient[atomIndex * 2] + (factor * dx);
                    int yIndex = (atomIndex * 2) + 1;
                    gradient[yIndex] = gradient[yIndex] + (factor * dy);
                }
                ringIndex++;
            }
        }
        double cosRepulsion = -20.0d;
        int h = heavyCount;
        // repulsion of hydrogens added by addHforCOS
        while (h < cosEnd) {
            // Each added hydrogen repels only the atoms in its neighBours row, not every atom.
            for (int k = 0; k < this.neighBours[h - heavyCount].length; k++) {
                int other = this.neighBours[h - heavyCount][k];
                double dx = args[h * 2] - args[other * 2];
                double dy = args[(h * 2) + 1] - args[(other * 2) + 1];
                double distSq = (dx * dx) + (dy * dy);
                if (distSq < this.distLimit) {
                    double factor = cosRepulsion / (distSq * distSq);
                    double forceX = factor * dx;
                    double forceY = factor * dy;
                    gradient[h * 2] = gradient[h * 2] + forceX;
                    int hyIndex = (h * 2) + 1;
                    gradient[hyIndex] = gradient[hyIndex] + forceY;
                    gradient[other * 2] = gradient[other * 2] - forceX;
                    int oyIndex = (other * 2) + 1;
                    gradient[oyIndex] = gradient[oyIndex] - forceY;
                }
            }
            h++;
        }
        double tcRepulsion = -20.0d;
        // repulsion of hydrogens added for cis/trans bonds
        for (int t = cosEnd; t < args.length / 2; t++) {
            for (int k = 0; k < this.neighBours[t - cosEnd].length; k++) {
                int other = this.neighBours[t - cosEnd][k];
                double dx = args[t * 2] - args[other * 2];
                double dy = args[(t * 2) + 1] - args[(other * 2) + 1];
                double distSq = (dx * dx) + (dy * dy);
                if (distSq < this.distLimit) {
                    double factor = tcRepulsion / (distSq * distSq);
                    double forceX = factor * dx;
                    double forceY = factor * dy;
                    gradient[t * 2] = gradient[t * 2] + forceX;
                    int tyIndex = (t * 2) + 1;
                    gradient[tyIndex] = gradient[tyIndex] + forceY;
                    gradient[other * 2] = gradient[other * 2] - forceX;
                    int oyIndex = (other * 2) + 1;
                    gradient[oyIndex] = gradient[oyIndex] - forceY;
                }
            }
        }
        return gradient;
    }

    /**
     * True when some ring index listed for the first atom is also listed for the second.
     */
    boolean sameRing(MolAtom molAtom, MolAtom molAtom2) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int indexOf = moleculeGraph.indexOf(molAtom);
        int indexOf2 = moleculeGraph.indexOf(molAtom2);
        int length = this.atomInRing[indexOf].length;
        for (int i = 0; i < length; i++) {
            if (contains(this.atomInRing[indexOf2], this.atomInRing[indexOf][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs can only be excluded when ring terms are off and the first atom has more than six
     * entries in atomInRing. Otherwise this is always false.
     */
    boolean sameRing(int i, int i2) {
        if (!this.calcRings) {
            if (this.atomInRing[i].length <= 6) {
                return false;
            }
            int length = this.atomInRing[i].length;
            for (int k = 0; k < length; k++) {
                if (contains(this.atomInRing[i2], this.atomInRing[i][k])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives one explicit hydrogen to each two-connected O, S or implicitly hydrogenated atom whose
     * flag bit 1 is clear. Returns the number added, which is the count removeH later needs.
     */
    int addHforCOS() {
        MoleculeGraph moleculeGraph = this.molfrag;
        int added = 0;
        int atomCount = moleculeGraph.getAtomCount();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = moleculeGraph.getAtom(atomIndex);
            // The parenthesised O/S/implicit-H test is combined with both the edge count and the
            // flag test.
            if (((atom.getAtno() == 8 || atom.getAtno() == 16) || atom.getImplicitHcount() > 0) && atom.getEdgeCount() == 2 && (this.atomFlags[atomIndex] & 1) == 0) {
                hydr2d(moleculeGraph, atom, 1, 1.0d);
                atom.setImplicitHcount(0);
                atom.valenceCheck();
                added++;
            }
        }
        int[][] newNeighbours = neighBours == null ? new int[added][] : new int[added + neighBours.length][];
        if (neighBours != null) {
            System.arraycopy(neighBours, 0, newNeighbours, 0, neighBours.length);
        }
        int atomCount2 = moleculeGraph.getAtomCount();
        // The new hydrogens occupy indices atomCount to atomCount2 - 1. Each one takes its
        // parent's ctab row without itself as its neighbour list.
        for (int hIndex = atomCount; hIndex < atomCount2; hIndex++) {
            MolAtom hydrogen = moleculeGraph.getAtom(hIndex);
            MolAtom parent = (MolAtom) ((MolBond) hydrogen.getEdge(0)).getOtherNode(hydrogen);
            int indexOf = moleculeGraph.indexOf(parent);
            int[] neighbours = new int[this.ctab[indexOf].length];
            int count = 0;
            for (int k = 0; k < neighbours.length; k++) {
                int neighbour = this.ctab[indexOf][k];
                if (hIndex != neighbour) {
                    int slot = count;
                    count++;
                    neighbours[slot] = neighbour;
                }
            }
            System.arraycopy(neighbours, 0, neighbours, 0, count);
            newNeighbours[hIndex - atomCount] = neighbours;
        }
        this.neighBours = newNeighbours;
        return added;
    }

    /**
     * Entries of both vectors are {bond index, ring index}. The first vector gets trans hydrogens
     * and the second gets cis. The ring of each entry is taken out of the 400-weight ring term.
     */
    int addH(Vector vector, Vector vector2) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int added = 0;
        int atomCount = moleculeGraph.getAtomCount();
        int size = vector.size();
        for (int k = 0; k < size; k++) {
            int[] entry = (int[]) vector.elementAt(k);
            this.ringForOpt[entry[1]] = false;
            added += addTransH(moleculeGraph.getBond(entry[0]));
        }
        int size2 = vector2.size();
        for (int k = 0; k < size2; k++) {
            int[] entry = (int[]) vector2.elementAt(k);
            this.ringForOpt[entry[1]] = false;
            added += addCisH(moleculeGraph.getBond(entry[0]));
        }
        int[][] newNeighbours = this.neighBours == null ? new int[added][] : new int[added + this.neighBours.length][];
        if (this.neighBours != null) {
            System.arraycopy(this.neighBours, 0, newNeighbours, 0, this.neighBours.length);
        }
        int atomCount2 = moleculeGraph.getAtomCount();
        for (int hIndex = atomCount; hIndex < atomCount2; hIndex++) {
            MolAtom hydrogen = moleculeGraph.getAtom(hIndex);
            MolAtom parent = (MolAtom) ((MolBond) hydrogen.getEdge(0)).getOtherNode(hydrogen);
            int indexOf = moleculeGraph.indexOf(parent);
            int[] neighbours = new int[this.ctab[indexOf].length];
            int count = 0;
            for (int k = 0; k < neighbours.length; k++) {
                int neighbour = this.ctab[indexOf][k];
                if (hIndex != neighbour) {
                    int slot = count;
                    count++;
                    neighbours[slot] = neighbour;
                }
            }
            System.arraycopy(neighbours, 0, neighbours, 0, count);
            newNeighbours[hIndex - atomCount] = neighbours;
        }
        this.neighBours = newNeighbours;
        return added;
    }

    /**
     * Both atoms two-connected: each gets a hydrogen a third of the bond inward and a third of it
     * sideways, on the same side. Example: atoms at (0,0) and (3,0) give hydrogens at (1,-1) and
     * (2,-1).
     */
    int addCisH(MolBond molBond) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int divisor = 3 * 1;
        MolAtom atom1 = molBond.getAtom1();
        MolAtom atom2 = molBond.getAtom2();
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double x = (atom1.getX() - atom2.getX()) / divisor;
            double y = (atom1.getY() - atom2.getY()) / divisor;
            double x2 = (atom1.getX() - x) - y;
            double y2 = (atom1.getY() - y) + x;
            MolAtom molAtom = new MolAtom(1, x2, y2, 0.0d);
            moleculeGraph.add(molAtom);
            moleculeGraph.add(new MolBond(atom1, molAtom, 1));
            double x3 = (atom2.getX() + x) - y;
            double y3 = (atom2.getY() + y) + x;
            MolAtom molAtom2 = new MolAtom(1, x3, y3, 0.0d);
            moleculeGraph.add(molAtom2);
            moleculeGraph.add(new MolBond(atom2, molAtom2, 1));
            return 2;
        }
        // Returns 0 when neither end is two-connected, since both ends already have other
        // substituents.
        if (atom1.getEdgeCount() != 2 && atom2.getEdgeCount() != 2) {
            return 0;
        }
        MolAtom atom = atom1.getEdgeCount() == 2 ? atom1 : atom2;
        MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
        MolAtom ligand = (MolAtom) atom.getLigand(atom.getLigand(0) == atom3 ? 1 : 0);
        MolAtom otherLigand = null;
        int bondCount = atom3.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            otherLigand = (MolAtom) atom3.getLigand(k);
            // Picks the first ligand of atom3 that shares no ring with the other ligand. Setting k
            // to the edge count ends the loop. If none qualifies, the last ligand is used.
            if (!sameRing(ligand, otherLigand)) {
                k = atom3.getEdgeCount();
            }
        }
        double x4 = (otherLigand.getX() - ligand.getX()) / divisor;
        double y4 = (otherLigand.getY() - ligand.getY()) / divisor;
        // The sideways offset is |otherLigand - ligand| / 9, perpendicular to that vector. A
        // ligand distance of 3 gives an offset of 1/3.
        double d = x4 / 3.0d;
        double d2 = y4 / 3.0d;
        double x5 = otherLigand.getX() - atom3.getX();
        double y5 = otherLigand.getY() - atom3.getY();
        double x6 = atom.getX() - atom3.getX();
        // The cross-product sign tells which side of atom3 to otherLigand the atom lies on.
        // addTransH uses the opposite sign choice.
        double x7 = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getX() - d2 : atom.getX() + d2;
        double y6 = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getY() + d : atom.getY() - d;
        MolAtom molAtom4 = new MolAtom(1, x7, y6, 0.0d);
        moleculeGraph.add(molAtom4);
        moleculeGraph.add(new MolBond(atom, molAtom4, 1));
        return 1;
    }

    /**
     * Like addCisH, but the two hydrogens go to opposite sides. Example: atoms at (0,0) and (3,0)
     * give hydrogens at (1,1) and (2,-1).
     */
    int addTransH(MolBond molBond) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int divisor = 3 * 1;
        MolAtom atom1 = molBond.getAtom1();
        MolAtom atom2 = molBond.getAtom2();
        if (atom1.getEdgeCount() == 2 && atom2.getEdgeCount() == 2) {
            double x = (atom1.getX() - atom2.getX()) / divisor;
            double y = (atom1.getY() - atom2.getY()) / divisor;
            double x2 = (atom1.getX() - x) + y;
            double y2 = (atom1.getY() - y) - x;
            MolAtom molAtom = new MolAtom(1, x2, y2, 0.0d);
            moleculeGraph.add(molAtom);
            moleculeGraph.add(new MolBond(atom1, molAtom, 1));
            double x3 = (atom2.getX() + x) - y;
            double y3 = (atom2.getY() + y) + x;
            MolAtom molAtom2 = new MolAtom(1, x3, y3, 0.0d);
            moleculeGraph.add(molAtom2);
            moleculeGraph.add(new MolBond(atom2, molAtom2, 1));
            return 2;
        }
        if (atom1.getEdgeCount() != 2 && atom2.getEdgeCount() != 2) {
            return 0;
        }
        MolAtom atom = atom1.getEdgeCount() == 2 ? atom1 : atom2;
        MolAtom atom3 = atom1.getEdgeCount() == 2 ? atom2 : atom1;
        MolAtom ligand = (MolAtom) atom.getLigand(atom.getLigand(0) == atom3 ? 1 : 0);
        MolAtom otherLigand = null;
        int bondCount = atom3.getBondCount();
        for (int k = 0; k < bondCount; k++) {
            otherLigand = (MolAtom) atom3.getLigand(k);
            if (!sameRing(ligand, otherLigand)) {
                k = atom3.getEdgeCount();
            }
        }
        double x4 = (otherLigand.getX() - ligand.getX()) / divisor;
        double y4 = (otherLigand.getY() - ligand.getY()) / divisor;
        double d = x4 / 3.0d;
        double d2 = y4 / 3.0d;
        double x5 = otherLigand.getX() - atom3.getX();
        double y5 = otherLigand.getY() - atom3.getY();
        double x6 = atom.getX() - atom3.getX();
        double x7 = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getX() + d2 : atom.getX() - d2;
        double y6 = x5 * (atom.getY() - atom3.getY()) > x6 * y5 ? atom.getY() - d : atom.getY() + d;
        MolAtom molAtom4 = new MolAtom(1, x7, y6, 0.0d);
        moleculeGraph.add(molAtom4);
        moleculeGraph.add(new MolBond(atom, molAtom4, 1));
        return 1;
    }

    static boolean tripleBond(MolAtom molAtom) {
        int bondCount = molAtom.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            if (((MolBond) molAtom.getEdge(i)).getType() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for exactly two edges that are both double bonds.
     */
    static boolean hasTwoDoubleBond(MolAtom molAtom) {
        if (molAtom.getEdgeCount() == 2) {
            MolBond edge = (MolBond) molAtom.getEdge(0);
            MolBond edge2 = (MolBond) molAtom.getEdge(1);
            if (edge.getType() == 2 && edge2.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the last i atoms, which must be the hydrogens appended by the add methods, so i
     * should be their returned count. It works from the top index down so that lower indices stay
     * valid.
     */
    void removeH(int i) {
        MoleculeGraph moleculeGraph = this.molfrag;
        int atomCount = moleculeGraph.getAtomCount();
        for (int k = atomCount - 1; k > (atomCount - 1) - i; k--) {
            MolAtom ligand = (MolAtom) moleculeGraph.getAtom(k).getLigand(0);
            moleculeGraph.removeNode(k);
            ligand.valenceCheck();
        }
    }

    /**
     * Places count hydrogens at distance bondLength in the widest free angular gap around the
     * atom. They take the atom's Z value.
     */
    private static void hydr2d(MoleculeGraph moleculeGraph, MolAtom molAtom, int count, double bondLength) {
        double startAngle = 0.0d;
        double step;
        int edgeCount = molAtom.getEdgeCount();
        if (edgeCount == 0) {
            // No neighbours: hydrogens sit at multiples of 2π/count starting from angle 2π/count.
            step = 6.283185307179586d / count;
        } else {
            MolBond edge = (MolBond) molAtom.getEdge(0);
            MolAtom neighbour = (MolAtom) edge.getOtherNode(molAtom);
            double firstAngle = 0.0d;
            // For bonds shorter than 5e-5 the direction is not computed and angle 0 is used.
            if (edge.getLength() >= 5.0E-5d) {
                firstAngle = Math.atan2(neighbour.getY() - molAtom.getY(), neighbour.getX() - molAtom.getX());
            }
            if (edgeCount == 1) {
                startAngle = firstAngle;
                // One neighbour: the hydrogens and the neighbour split the circle evenly, so a
                // single hydrogen lands opposite it.
                step = 6.283185307179586d / (count + 1);
            } else {
                // angles relative to the first bond, kept sorted ascending
                double[] relAngles = new double[edgeCount - 1];
                double[] absAngles = new double[edgeCount - 1];
                for (int e = 1; e < edgeCount; e++) {
                    MolBond edge2 = (MolBond) molAtom.getEdge(e);
                    MolAtom other = (MolAtom) edge2.getOtherNode(molAtom);
                    double angle = 0.0d;
                    if (edge2.getLength() >= 5.0E-5d) {
                        angle = Math.atan2(other.getY() - molAtom.getY(), other.getX() - molAtom.getX());
                    }
                    double rel = angle - firstAngle;
                    if (rel < 0.0d) {
                        rel += 6.283185307179586d;
                    }
                    if (e == 1) {
                        absAngles[0] = angle;
                        relAngles[0] = rel;
                    } else {
                        if (rel < relAngles[0]) {
                            // This is an insertion sort. A new angle equal to existing ones goes
                            // after them.
                            System.arraycopy(absAngles, 0, absAngles, 1, e - 1);
                            System.arraycopy(relAngles, 0, relAngles, 1, e - 1);
                            absAngles[0] = angle;
                            relAngles[0] = rel;
                        } else {
                            for (int p = 1; p < e; p++) {
                                if (rel >= relAngles[p - 1] && (p == e - 1 || rel < relAngles[p])) {
                                    System.arraycopy(absAngles, p, absAngles, p + 1, (e - p) - 1);
                                    System.arraycopy(relAngles, p, relAngles, p + 1, (e - p) - 1);
                                    absAngles[p] = angle;
                                    relAngles[p] = rel;
                                    break;
                                }
                            }
                        }
                    }
                }
                // place the hydrogens into the largest angular gap
                double largestGap = relAngles[0];
                startAngle = firstAngle;
                step = largestGap / (count + 1);
                for (int k = 1; k < relAngles.length; k++) {
                    double gap = relAngles[k] - relAngles[k - 1];
                    if (gap > largestGap) {
                        startAngle = absAngles[k - 1];
                        step = gap / (count + 1);
                        largestGap = gap;
                    }
                }
                double lastGap = 6.283185307179586d - relAngles[absAngles.length - 1];
                if (lastGap > largestGap) {
                    startAngle = absAngles[absAngles.length - 1];
                    step = lastGap / (count + 1);
                }
            }
        }
        for (int n = 1; n <= count; n++) {
            MolAtom hydrogen = new MolAtom(1, molAtom.getX() + (bondLength * Math.cos(startAngle + (n * step))), molAtom.getY() + (bondLength * Math.sin(startAngle + (n * step))), molAtom.getZ());
            moleculeGraph.add(hydrogen);
            moleculeGraph.add(new MolBond(molAtom, hydrogen, 1));
        }
    }

    /**
     * Sets every Z to 0. This clears values such as the 2.0 that correctdoneBonds tests for.
     */
    static void setbackZ(MoleculeGraph moleculeGraph) {
        int atomCount = moleculeGraph.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            moleculeGraph.getAtom(i).setZ(0.0d);
        }
    }

    /**
     * Saves intang into intangorig. The row length is taken from intang.length, so both must be
     * square and the same size.
     */
    void putIntAng() {
        int length = this.intang.length;
        for (int i = 0; i < length; i++) {
            System.arraycopy(this.intang[i], 0, this.intangorig[i], 0, this.intang.length);
        }
    }

    void regenIntAng() {
        int length = this.intang.length;
        for (int i = 0; i < length; i++) {
            System.arraycopy(this.intangorig[i], 0, this.intang[i], 0, this.intang.length);
        }
    }

    /**
     * Records every bond whose two atoms both have Z exactly 2.0, skipping bonds already listed.
     */
    void correctdoneBonds() {
        MoleculeGraph moleculeGraph = this.molfrag;
        int bondCount = moleculeGraph.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = moleculeGraph.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (atom1.getZ() == 2.0d && atom2.getZ() == 2.0d && !this.doneBonds.contains(bond)) {
                this.doneBonds.addElement(bond);
            }
        }
    }

    /**
     * For the given ring indices: if none is marked for optimisation, the first one is marked.
     * Then among marked rings whose commAt entry exceeds 2, only the largest stays marked, and
     * ties keep the earlier ring.
     */
    void setOneRing(Vector vector) {
        boolean noneSelected = true;
        int size = vector.size();
        if (size > 0) {
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                if (this.ringForOpt[((Integer) vector.elementAt(i)).intValue()]) {
                    noneSelected = false;
                    break;
                }
                i++;
            }
            if (noneSelected) {
                this.ringForOpt[((Integer) vector.elementAt(0)).intValue()] = true;
            }
            for (int k = 0; k < size; k++) {
                int ringIndex = ((Integer) vector.elementAt(k)).intValue();
                if (this.ringForOpt[ringIndex]) {
                    boolean alone = true;
                    int largestSize = this.rings[ringIndex].length;
                    int largestRing = ringIndex;
                    int commonCount = this.commAt[ringIndex].length;
                    for (int other = 0; other < commonCount; other++) {
                        // commAt is indexed by ring on both axes, so 'other' is a ring index.
                        if (this.commAt[ringIndex][other] > 2 && this.ringForOpt[other]) {
                            alone = false;
                            int otherSize = this.rings[other].length;
                            if (largestSize < otherSize) {
                                largestSize = otherSize;
                                largestRing = other;
                            }
                        }
                    }
                    if (!alone) {
                        if (ringIndex != largestRing) {
                            this.ringForOpt[ringIndex] = false;
                        }
                        // This pass runs after the size search. Marks changed here are seen by
                        // later iterations of the outer loop.
                        for (int other = 0; other < commonCount; other++) {
                            if (this.commAt[ringIndex][other] > 2) {
                                if (other == largestRing) {
                                    this.ringForOpt[other] = true;
                                } else {
                                    this.ringForOpt[other] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the atom lies inside some already placed ring other than ring i, as tested by
     * inpoly.
     */
    boolean ringOverlapRing(MolAtom molAtom, int i) {
        int length = this.rings.length;
        for (int k = 0; k < length; k++) {
            if (k != i && this.donerings[k] && inpoly(this.rings[k], molAtom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as ringOverlapRing, but only over the listed rings and with no ring excluded.
     */
    boolean atomOverlapRing(MolAtom molAtom, int[] ringIndexes) {
        for (int i : ringIndexes) {
            if (this.donerings[i] && inpoly(this.rings[i], molAtom)) {
                return true;
            }
        }
        return false;
    }
}
