package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics;
import java.util.Vector;

/**
 * Joins a fragment (a placed piece, a dragged selection or a drawn bond) into the molecule.
 * Distances are measured in the rotated (screen) frame, in the x-y plane.
 * The closest fragment atom that lies within the stick distance of a molecule atom makes the
 * first contact; the fragment is aligned to it, and then every other fragment atom within the
 * merge distance of a molecule atom (the stick distance for the free ends of the fragment) makes
 * a further contact. While the fragment is pinned at a joint atom, nothing sticks and only the
 * merge distance counts.
 * The contacts are kept as pairs: document atom at even, fragment atom at odd indices.
 */
public class MolJoin {

    /**
     * primary holds contacts as pairs, document atom at the even index. offset runs in model
     * coordinates from the first-contact fragment atom to its document atom, or is null.
     */
    private Molecule mol;
    private double stickdst;
    private double mergedst;
    private MolAtom jointAtom;
    private CTransform3D rtm;

    private MolAtom[] primary;
    private MolBond[] corrupt;
    private DPoint3 offset;

    /**
     * @param mol the molecule the fragment is joined to
     * @param frag the fragment; its atoms may already be atoms of mol
     * @param stickdst distance within which a fragment atom sticks to an atom
     * @param mergedst distance within which two atoms merge
     * @param jointAtom the atom the fragment is pinned at, or null
     * @param rtm the rotation of the view
     */
    public MolJoin(Molecule mol, MoleculeGraph frag, double stickdst,
            double mergedst, MolAtom jointAtom, CTransform3D rtm) {
        this.mol = mol;
        this.stickdst = stickdst;
        this.mergedst = mergedst;
        this.jointAtom = jointAtom;
        this.rtm = rtm;
        findContacts(frag);
    }

    /**
     * Returns the contacts as document atom, fragment atom pairs, or null if there is none.
     */
    public MolAtom[] getPrimary() {
        return primary;
    }

    /**
     * Returns the fragment bonds the join would lose, or null: bonds whose both ends go to
     * atoms that are already bound.
     */
    public MolBond[] getCorrupt() {
        return corrupt;
    }

    /**
     * Called again by join, so the contacts always match the fragment's current position; all
     * three results are reset first.
     */
    private void findContacts(MoleculeGraph g) {
        primary = null;
        corrupt = null;
        offset = null;
        MoleculeGraph fgu = g.getGraphUnion();
        MolAtom[] fatoms = fgu.getAtomArray();
        Vector docv = new Vector();
        MoleculeGraph gu = mol.getGraphUnion();
        for (int i = 0; i < gu.getAtomCount(); ++i) {
            MolAtom a = gu.getAtom(i);
            // The joint atom and atoms already in the fragment are never targets, so a fragment
            // cannot join itself.
            if (a != jointAtom && !fgu.contains(a)) {
                docv.addElement(a);
            }
        }
        MolAtom[] docs = new MolAtom[docv.size()];
        docv.copyInto(docs);
        // With no target or no fragment atom, primary, corrupt and offset all stay null.
        if (docs.length == 0 || fatoms.length == 0) {
            return;
        }
        DPoint3[] dp = new DPoint3[docs.length];
        for (int i = 0; i < docs.length; ++i) {
            // screenPos rotates its argument in place and returns it.
            dp[i] = screenPos(docs[i].getLocation());
        }
        boolean[] used = new boolean[docs.length];
        Vector pairs = new Vector();

        // first contact: the closest pair within the stick distance
        DPoint3 shift = new DPoint3();
        if (jointAtom == null) {
            // Starting at stickdst admits only pairs strictly closer than it; on a tie the first
            // pair found wins.
            double dmin = stickdst;
            int fi = -1, di = -1;
            for (int i = 0; i < fatoms.length; ++i) {
                DPoint3 p = screenPos(fatoms[i].getLocation());
                for (int j = 0; j < docs.length; ++j) {
                    double d = dist2D(p, dp[j]);
                    if (d < dmin) {
                        dmin = d;
                        fi = i;
                        di = j;
                    }
                }
            }
            if (fi >= 0) {
                used[di] = true;
                pairs.addElement(docs[di]);
                pairs.addElement(fatoms[fi]);
                DPoint3 o = docs[di].getLocation();
                DPoint3 f = fatoms[fi].getLocation();
                // Model coordinates, so adding offset puts the fragment atom exactly on the
                // document atom: document (1, 2, 0) and fragment (0.8, 2.1, 0) give (0.2, -0.1,
                // 0).
                offset = new DPoint3(o.x - f.x, o.y - f.y, o.z - f.z);
                // shift stays zero when the fragment is pinned or nothing is close enough.
                shift.set(offset);
            }
        }

        // further contacts of the aligned fragment, closest first
        while (true) {
            // Greedy: each pass adds the single closest remaining pair. used keeps each document
            // atom in at most one contact, and the pairs test does the same for fragment atoms.
            double dmin = Double.MAX_VALUE;
            int fi = -1, di = -1;
            for (int i = 0; i < fatoms.length; ++i) {
                MolAtom fa = fatoms[i];
                if (fa == jointAtom || pairs.contains(fa)) {
                    continue;
                }
                DPoint3 p = fa.getLocation();
                p.x += shift.x;
                p.y += shift.y;
                p.z += shift.z;
                p = screenPos(p);
                // The joint atom is skipped above, and while pinned every atom uses only the merge
                // distance.
                double lim = freeEnd(fa, fgu) && jointAtom == null ? stickdst : mergedst;
                for (int j = 0; j < docs.length; ++j) {
                    double d = dist2D(p, dp[j]);
                    if (!used[j] && d < lim && d < dmin) {
                        dmin = d;
                        fi = i;
                        di = j;
                    }
                }
            }
            if (fi < 0) {
                break;
            }
            used[di] = true;
            pairs.addElement(docs[di]);
            pairs.addElement(fatoms[fi]);
        }
        if (pairs.isEmpty()) {
            return;
        }
        primary = new MolAtom[pairs.size()];
        pairs.copyInto(primary);

        // A fragment bond whose two ends go to document atoms that are already bonded would
        // duplicate that bond.
        Vector cv = new Vector();
        for (int i = 0; i < fgu.getBondCount(); ++i) {
            MolBond b = fgu.getBond(i);
            MolAtom t1 = target(b.getAtom1());
            MolAtom t2 = target(b.getAtom2());
            if (t1 != null && t2 != null && t1.isBoundTo(t2)) {
                cv.addElement(b);
            }
        }
        if (!cv.isEmpty()) {
            corrupt = new MolBond[cv.size()];
            cv.copyInto(corrupt);
        }
    }

    /**
     * The document atom a fragment atom is joined to, or null.
     */
    private MolAtom target(MolAtom fa) {
        // Odd indices hold fragment atoms; the document atom is the one just before.
        for (int i = 1; i < primary.length; i += 2) {
            if (primary[i] == fa) {
                return primary[i - 1];
            }
        }
        return null;
    }

    /**
     * An atom with at most one bond inside the fragment.
     */
    private static boolean freeEnd(MolAtom a, MoleculeGraph fgu) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            if (fgu.contains(a.getBond(i))) {
                ++n;
            }
        }
        // An atom with no fragment bond counts as a free end too.
        return n <= 1;
    }

    private DPoint3 screenPos(DPoint3 p) {
        rtm.transform(p);
        return p;
    }

    private static double dist2D(DPoint3 p, DPoint3 q) {
        double dx = p.x - q.x;
        double dy = p.y - q.y;
        // Only x and y count; screen depth is ignored.
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Joins the fragment into the molecule: adds its new atoms and bonds, aligns it to the first
     * contact (unless it is the dragged end of a bond) and merges the atoms of every contact.
     * The document atom is kept, except that a single atom of its own element replaces the atom
     * it is put on. A fragment atom of atomic number 0 only brings its charge or stereo group,
     * an atom-map atom (209, 210) only its map number.
     *
     * @param frag the fragment
     * @param jointsOnly whether only the contacts are merged; this join merges nothing else,
     *        every fragment atom lying on an atom being a contact already
     * @param draggedAtom whether the fragment is a bond drawn by dragging, whose end joins an atom
     *        where it is dropped
     * @return the joined atoms and their bonds, or null if the fragment is empty
     */
    public SelectionMolecule join(MoleculeGraph frag, boolean jointsOnly, boolean draggedAtom) {
        if (frag == null || frag.isEmpty()) {
            return null;
        }
        // The constructor's contacts are replaced by ones for the fragment as it is now.
        findContacts(frag);
        MoleculeGraph fgu = frag.getGraphUnion();
        MolAtom[] fatoms = fgu.getAtomArray();
        MolBond[] fbonds = fgu.getBondArray();

        // A dragged bond end is not moved; its contact merges it where it was dropped.
        if (offset != null && !draggedAtom) {
            for (int i = 0; i < fatoms.length; ++i) {
                MolAtom a = fatoms[i];
                // Every fragment atom moves, including those already in the molecule, such as a
                // dragged selection.
                a.setXYZ(a.getX() + offset.x, a.getY() + offset.y, a.getZ() + offset.z);
            }
        }

        // the atoms and bonds not yet in the molecule
        MoleculeGraph gu = mol.getGraphUnion();
        SelectionMolecule add = new SelectionMolecule();
        for (int i = 0; i < fatoms.length; ++i) {
            if (!gu.contains(fatoms[i])) {
                add.add(fatoms[i]);
            }
        }
        for (int i = 0; i < fbonds.length; ++i) {
            if (!gu.contains(fbonds[i])) {
                add.add(fbonds[i]);
            }
        }
        if (!add.isEmpty()) {
            mol.fuse(add);
        }

        boolean single = fatoms.length == 1;
        // One slot per fragment atom, later pointed at the atom that survives its merge.
        MolAtom[] result = fatoms.clone();
        for (int i = 0; primary != null && i < primary.length; i += 2) {
            MolAtom m = primary[i];
            MolAtom f = primary[i + 1];
            int atno = f.getAtno();
            MolAtom keep = m;
            // A fragment atom of atomic number 0 only passes on its charge and stereo group; the
            // document atom stays.
            if (atno == 0) {
                if (f.getCharge() != 0) {
                    m.setCharge(f.getCharge());
                }
                if (f.getStereoGroupType() != 0) {
                    m.setStereoGroupType(f.getStereoGroupType());
                    m.setStereoGroupNumber(f.getStereoGroupNumber());
                }
            } else if (atno == 209 || atno == 210) {
                m.setAtomMap(f.getAtomMap());
            } else if (single && !draggedAtom && !(m instanceof SgroupAtom)
                    && !(atno == 115 && mol instanceof RgMolecule
                         && ((RgMolecule) mol).rgroupIdOf(m) == f.getRgroup())) {
                keep = f;
            }
            if (keep == f) {
                // The replacing atom first takes the old position so the structure keeps its
                // place. The first argument of mergeNodes is the atom that stays.
                f.setLocation(m.getLocation());
                mol.mergeNodes(f, m);
            } else {
                mol.mergeNodes(m, f);
            }
            // Slots of the merged-away fragment atom now point at the survivor.
            for (int j = 0; j < result.length; ++j) {
                if (result[j] == f) {
                    result[j] = keep;
                }
            }
        }

        SelectionMolecule joined = new SelectionMolecule();
        for (int i = 0; i < result.length; ++i) {
            // Drops atoms no longer in the molecule and skips duplicates when two slots point at
            // the same survivor; each atom gets one valence check.
            if (mol.getGraphUnion().contains(result[i]) && !joined.contains(result[i])) {
                joined.add(result[i]);
                result[i].valenceCheck();
            }
        }
        // Builds the bonds of the selection from its atoms.
        joined.regenEdges();
        return joined;
    }

    /**
     * Highlights the atoms the fragment would be joined to.
     *
     * @param painter the painter
     * @param mol the molecule
     * @param frag the fragment
     * @param d the radius of the highlight
     * @param g the graphics to draw on
     */
    public void hilitJoins(MolPainter painter, MoleculeGraph mol, MoleculeGraph frag,
            double d, Graphics g) {
        // Only the document atoms, at even indices, are highlighted.
        for (int i = 0; primary != null && i < primary.length; i += 2) {
            painter.hilitAtom(primary[i], d, g);
        }
    }

    /**
     * Tells whether a new bond may be drawn to the atom: a contracted S-group takes one only
     * at a free attachment atom.
     */
    public static boolean canBeBound(MolAtom atom) {
        // Plain atoms can always be bound; a contracted S-group needs at least one free legal
        // attachment atom.
        return !(atom instanceof SgroupAtom)
            || ((SgroupAtom) atom).getSgroup().getFreeLegalAttachAtoms().length != 0;
    }

    /**
     * Finds the atom nearest to (x, y) in the rotated frame, within distance d.
     *
     * @param atoms the atoms to search
     * @param x the x coordinate in the rotated frame
     * @param y the y coordinate in the rotated frame
     * @param d the largest distance
     * @param inLabel whether an atom whose label holds the point also counts
     * @param rtm the rotation of the view
     * @return the atom, or null
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double d,
            boolean inLabel, CTransform3D rtm) {
        MolAtom found = null;
        // dmin starts at the maximum, so an atom hit only through its label, farther than d, still
        // competes by distance.
        double dmin = Double.MAX_VALUE;
        DPoint3 p = new DPoint3();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            a.getLocation(p);
            rtm.transform(p);
            double dx = p.x - x;
            double dy = p.y - y;
            double di = Math.sqrt(dx * dx + dy * dy);
            if ((di < d || inLabel && a.insideLabel(x, y)) && di < dmin) {
                dmin = di;
                found = a;
            }
        }
        return found;
    }

    /**
     * Finds the bond nearest to (x, y) in the rotated frame, within distance d of the segment.
     */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double d,
            CTransform3D rtm) {
        MolBond found = null;
        // Starting at d admits only bonds strictly within it; on a tie the first bond wins.
        double dmin = d;
        for (int i = 0; i < bonds.length; ++i) {
            MolBond b = bonds[i];
            double di = segmentDistance(b.getAtom1(), b.getAtom2(), x, y, rtm)[0];
            if (di < dmin) {
                dmin = di;
                found = b;
            }
        }
        return found;
    }

    /**
     * Finds the atom pair nearest to (x, y) in the rotated frame: the point must lie within
     * distance d of the line of the pair and, measured from the middle of the pair in units of
     * half its length, within the square root of minRatio2.
     */
    public static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double d,
            double minRatio2, CTransform3D rtm) {
        MolAtom[] found = null;
        double dmin = d;
        for (int i = 0; i < pairs.length; ++i) {
            double[] sd = segmentDistance(pairs[i][0], pairs[i][1], x, y, rtm);
            // With minRatio2 = 1 the point must lie inside the circle drawn on the pair as its
            // diameter. A pair 2 long with the point 0.5 from its middle gives r2 = 0.25.
            if (sd[0] < dmin && sd[1] < minRatio2) {
                dmin = sd[0];
                found = pairs[i];
            }
        }
        return found;
    }

    /**
     * Distance of (x, y) from the segment of two atoms in the rotated frame, and the squared
     * distance from its middle in units of half its length.
     */
    private static double[] segmentDistance(MolAtom a1, MolAtom a2, double x, double y,
            CTransform3D rtm) {
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        rtm.transform(p1);
        rtm.transform(p2);
        double vx = p2.x - p1.x, vy = p2.y - p1.y;
        double l2 = vx * vx + vy * vy;
        // t is the projection clamped to [0, 1], so the distance is to the segment, and for a
        // zero-length pair to the atom.
        double t = l2 == 0 ? 0 : ((x - p1.x) * vx + (y - p1.y) * vy) / l2;
        t = Math.max(0, Math.min(1, t));
        double dx = x - (p1.x + t * vx), dy = y - (p1.y + t * vy);
        double mx = x - (p1.x + p2.x) / 2, my = y - (p1.y + p2.y) / 2;
        // A zero-length pair gets the largest ratio and never passes the minRatio2 test.
        double r2 = l2 == 0 ? Double.MAX_VALUE : (mx * mx + my * my) / (l2 / 4);
        return new double[] {Math.sqrt(dx * dx + dy * dy), r2};
    }

    /**
     * Ungroups the expandable S-groups (superatoms, multiple groups) of an atom of the molecule,
     * because the atom is edited. A contracted S-group atom stays.
     */
    public static void ungroupSgroupOf(MolAtom a, Molecule mol) {
        // Nothing happens for null, a contracted S-group atom or an atom outside the molecule.
        if (a == null || a instanceof SgroupAtom || !mol.getGraphUnion().contains(a)) {
            return;
        }
        // The array is fetched once, so the loop runs over the groups as they were before any
        // ungrouping.
        Sgroup[] sgroups = mol.getSgroupArray();
        for (int i = 0; i < sgroups.length; ++i) {
            if (sgroups[i] instanceof Expandable && sgroups[i].indexOf(a) >= 0) {
                mol.ungroupSgroup(sgroups[i]);
            }
        }
    }

    /**
     * Ungroups the expandable S-groups of both ends of a bond.
     */
    public static void ungroupSgroupOf(MolBond b, Molecule mol) {
        ungroupSgroupOf(b.getAtom1(), mol);
        ungroupSgroupOf(b.getAtom2(), mol);
    }
}
