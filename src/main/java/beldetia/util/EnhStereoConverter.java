/*
 * Assigns enhanced stereo group types to atoms that have local parity 16 or 32 but no stereo group
 * yet. Those atoms get type 3 and a new group number when the molecule already has groups, or when
 * it is neither absolute nor forced absolute by useAbsComplex. Otherwise they get type 1 with no
 * number. For an RgMolecule, the root and every R-group member are processed in turn, and the
 * highest number returned so far is passed on.
 */
package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

public class EnhStereoConverter implements StereoConstants {

    public static void convert(Molecule mol, boolean useAbsComplex) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            int grnum = 0;
            grnum = Math.max(grnum, convert(rgmol.getRoot(), useAbsComplex, grnum));
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    grnum = Math.max(grnum, convert(rgmol.getRgroupMember(i, j), useAbsComplex, grnum));
                }
            }
        } else {
            convert(mol, useAbsComplex, 0);
        }
    }

    /**
     * Returns the new group number, or -1 when no atom needed a group or type 1 was used. For
     * example, with start 0 and existing type-3 groups numbered 1 and 2, new atoms get group 3 and
     * 3 is returned.
     */
    public static int convert(Molecule mol,
                              boolean useAbsComplex,
                              int stereoGroupNumber) {

        int maxstgrnum = Math.max(stereoGroupNumber, 0);
        boolean hasparity = false;
        boolean hasStereoGroup = false;

        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            int stgr = a.getStereoGroupType();
            int parity = mol.getLocalParity(i);
            // Only type-3 groups raise the running maximum; numbers of other group types are
            // ignored.
            if (stgr != 0) {
                hasStereoGroup = true;
                int grnum = a.getStereoGroupNumber();
                if ((stgr == 3) &&
                    (maxstgrnum < grnum)) {
                    maxstgrnum = grnum;
                }
            } else if ((parity == 16) ||
                       (parity == 32)) {
                hasparity = true;
            }
        }
        if (!hasparity) {
            return -1;
        }

        int groupType;
        // Existing groups always force type 3, even when useAbsComplex is set.
        if (hasStereoGroup || !useAbsComplex && !mol.isAbsStereo()) {
            groupType = 3;
            maxstgrnum++;
        } else {
            groupType = 1;
            maxstgrnum = -1;
        }
        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            int stgr = a.getStereoGroupType();
            int parity = mol.getLocalParity(i);
            if (stgr == 0) {
                if ((parity == 16) ||
                    (parity == 32)) {
                    a.setStereoGroupType(groupType);
                    if (maxstgrnum != -1) {
                        a.setStereoGroupNumber(maxstgrnum);
                    }
                }
            }
        }
        return maxstgrnum;
    }   
}
