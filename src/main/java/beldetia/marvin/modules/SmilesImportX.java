/*
 * Reads the reaction and data-field parts of a SMILES-style string for a SmilesImport instance,
 * then spreads up/down ("/" and "\") query bond marks across double bonds. readReac splits the
 * input at three reaction indexes already stored on the importer and parses each component through
 * the importer. It then sets fieldBeginIndex, the position where field reading should start, and
 * readFieldsAndExtStereo reads fields from such a position. setupQueryStringsForCT works on an
 * already built graph. It relies on the private scanners locateCTBondBefore, locateCTBondAfter and
 * findMatching, which walk the string while honouring bracket and parenthesis nesting.
 */
package beldetia.marvin.modules;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

public class SmilesImportX {

    /**
     * Fills a reaction from input using the importer's reactionIndex1..3, which must be increasing
     * positions within input for the substrings to exist. The target is mol itself when it is a
     * RxnMolecule, or else the root of an RgMolecule. A new RxnMolecule becomes that root when the
     * old root is not a reaction. Any other molecule type gives false with nothing parsed;
     * otherwise false means at least one component failed to read.
     */
    static boolean readReac(beldetia.marvin.modules.SmilesImport si, String input, Molecule mol) throws IOException {
        RxnMolecule r = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            r = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            Molecule root_mol = rgmol.getRoot();
            if (root_mol instanceof RxnMolecule) {
                r = (RxnMolecule)root_mol;
            } else {
                rgmol.setRoot(r = new RxnMolecule());
            }
            rgmol.setDim(0);
            rgmol.setInputFormat(mol.getInputFormat());
        }
        if (r == null) {
            return false;
        }
        r.setDim(0);
        // The text before the first index goes to slot 0, the text after the second index to slot
        // 1, and the text between them to slot 2, since the loop index i is the slot passed to
        // addStructure.
        String[] reac = new String[3];
        int in1 = si.reactionIndex1;
        int in2 = si.reactionIndex2;
        int in3 = si.reactionIndex3;
        reac[0] = input.substring(0, in1);
        reac[1] = input.substring(in2 + 1, in3);
        reac[2] = input.substring(in1 + 1, in2);
        boolean ok = true;
        for (int i = 0; i < reac.length; i++) {
            int tmp2 = 0;
            // Each pass reads one component, and tmp2 marks the character that ended it, so the
            // next pass starts one past it; a -1 from indexOf ends the section.
            for (int length = 0; (tmp2 >= 0) && (length < reac[i].length()); length = tmp2 + 1) {
                String buff2 = null;
                // A parenthesized group is read as one structure without its outer parentheses:
                // for "(A.B).C" the scan stops with pos at 5, buff2 becomes "A.B", and the next
                // pass starts at 6 with "C".
                if (reac[i].charAt(length) == '(') { // parenthesized component group
                    int bracket = 1;
                    int count = reac[i].length();
                    int pos = length + 1;
                    do {
                        switch (reac[i].charAt(pos)) {
                        case ')':
                            bracket--;
                            break;
                        case '(':
                            bracket++;
                            break;
                        default:
                        }
                    } while ((++pos < count) && (bracket != 0));
                    // The depth only returns to zero at the matching ')', so reaching the end with
                    // a nonzero depth means the group was never closed.
                    if (bracket != 0) {
                        throw new IOException("Unmatched closing" +
                            " branch bracket in SMILES string at" +
                            " character " + pos);
                    }
                    tmp2 = pos;
                    buff2 = reac[i].substring(length + 1,
                        pos - 1);
                } else { // take the next structure part in the input
                    tmp2 = reac[i].indexOf('.', length);
                    if (tmp2 >= 0) {
                        buff2 = reac[i].substring(length, tmp2);
                    } else {
                        buff2 = reac[i].substring(length);
                    }
                }
                Molecule mol2 = new Molecule();
                si.initStereo(buff2);
                // The non-short-circuit & still reads every later component after a failure, so
                // the reaction receives all structures while the result reports the failure.
                ok = ok & si.readMol0(buff2, mol2);
                // Absolute stereo on any one component marks the whole reaction.
                if (mol2.isAbsStereo()) {
                    r.setAbsStereo(true);
                }
                mol2.setInputFormat(r.getInputFormat());
                r.addStructure(mol2, i);
            }
        }
        // Fields begin right after the third index; when the input ends at or before it, 0 is
        // stored.
        si.fieldBeginIndex = (input.length() > in3 ? (in3 + 1) : 0);
        // Under an RgMolecule the reaction is set as root again and its absolute stereo flag is
        // copied up.
        if (rgmol != null) {
            rgmol.setRoot(r);
            if (r.isAbsStereo()) {
                rgmol.setAbsStereo(true);
            }
        }
        return ok;
    }

    /**
     * Collects the fields that follow a structure, starting at pos, into fields (cleared first)
     * and returns them as an array, empty when none are found. A null fields gets a local Vector,
     * so the caller then sees the result only through the return value. A '|' met before any field
     * is passed to the importer's readExtendedFeatures with defmol, and reading resumes at the
     * index it returns.
     */
    static String[] readFieldsAndExtStereo(beldetia.marvin.modules.SmilesImport si,
            int pos, String buff, Vector fields, Molecule defmol) throws IOException {
        if (fields != null) {
            fields.removeAllElements();
        }
        for (int i = pos; i < buff.length(); i++) {
            char c = buff.charAt(i);
            switch (c) {
            case ' ':
            case '\t':
                break;

            case '"':
                // quoted field, a backslash escapes '\\' and '"'
                i++;
                for (int j = i; j < buff.length(); j++) {
                    char c1 = buff.charAt(j);
                    if ((c1 == '\\') && (j + 1 < buff.length())) {
                        char c2 = buff.charAt(j + 1);
                        if ((c2 == '\\') || (c2 == '"')) {
                            // Removing the backslash moves the escaped character to j, and the
                            // loop's j++ steps over it, so an escaped quote never ends the field:
                            // "x\"y" yields x"y.
                            buff = buff.substring(0, j) + buff.substring(j + 1);
                        }
                    } else if (c1 == '"') {
                        if (fields == null) {
                            fields = new Vector();
                        }
                        fields.addElement(buff.substring(i, j));
                        // i is left on the closing quote, so the outer loop's i++ continues after
                        // it.
                        i = j;

                        break;
                    }
                }

                break; // switch

            case '|':
                // before any field, '|' opens the extended features,
                // otherwise it is read as field text
                if ((fields == null) || (fields.size() == 0)) {
                    i = si.readExtendedFeatures(i + 1, buff, defmol);

                    break;
                }

            // Unquoted text, including a '|' once a field exists, runs to the next tab, CR, LF or
            // the end of buff, and spaces stay inside the field; position buff.length() reads as 0
            // so the end also terminates.
            default:
                int j;
                for (j = i + 1; j <= buff.length(); j++) {
                    char c1 = (j == buff.length() ? 0 : buff.charAt(j));
                    if ((c1 == '\t') || (c1 == '\r') ||
                            (c1 == '\n') || (c1 == 0)) {
                        if (fields == null) {
                            fields = new Vector();
                        }
                        fields.addElement(buff.substring(i, j));
                        // i points at the last field character, so the outer i++ lands on the
                        // terminator.
                        i = j - 1;

                        break;
                    }
                }

                break; // switch
            }

        }
        if (fields == null) {
            return new String[0];
        } else {
            String[] fld = new String[fields.size()];
            fields.copyInto(fld);
            return fld;
        }
    }

    /**
     * Copies each up/down query mark to the bond on the far side of a neighbouring double bond, so
     * both sides carry a direction. atomToString maps a position in smilesString to the bond index
     * passed to getBond for that position. Each up/down query string is expected to occur in
     * smilesString, because its position is found by text search.
     */
    static void setupQueryStringsForCT(MoleculeGraph mgraph,
                                        String smilesString,
                                        int[] atomToString) {

        /* go through the up & down ( "/", "\" ) query bonds and save the matching
         * up & down type into the bonds on the other side of the neighbouring double bonds.
         */

        /* prepare queryBond array, only 'up/down'-type, i.e. containing the "/" or "\" char */
        int numberOfUpDownBonds = 0;

        // The first pass only counts, so the second can fill an array of exact size.
        for (int i = 0; i < mgraph.getBondCount(); i++) {
            if (SmilesImport.checkUpDownBondInQueryString(mgraph.getBond(i).getQuerystr()) != -1) {
                numberOfUpDownBonds++;
            }
        }

        int[] aUpDownQueryBonds = new int[numberOfUpDownBonds];
        int k = 0;
        for (int i = 0; i < mgraph.getBondCount(); i++) {
            if (SmilesImport.checkUpDownBondInQueryString(mgraph.getBond(i).getQuerystr()) != -1) {
                aUpDownQueryBonds[k++] = i;
            }
        }

        /* handle ups and downs */
        int startingIdx, endingIdx;
        int affectedBondIdx;
        BitSet bsUpDownOccursBefore = new BitSet(smilesString.length());
        int bondPosition;
        String sCurrentBond;
        QueryBond currentBond;


        for (int i = 0; i < aUpDownQueryBonds.length; i++) {

            affectedBondIdx = aUpDownQueryBonds[i];
            currentBond = ((QueryBond) mgraph.getBond(affectedBondIdx));
            sCurrentBond = currentBond.getQuerystr(); // like "/" or "\"

            /* find position of this bond in the string, skipping those bonds that are already assigned to a qbond */
            bondPosition = smilesString.indexOf(sCurrentBond);
            // The BitSet holds positions already paired with an earlier bond, so equal marks are
            // matched to their occurrences left to right in bond order.
            while (bsUpDownOccursBefore.get(bondPosition)) {
                bondPosition = smilesString.indexOf(sCurrentBond, bondPosition + 1);
            }
            bsUpDownOccursBefore.set(bondPosition); // to denote that it is assigned


            /* check for a preceding bond */
            startingIdx = -1;
            // A double bond before the mark is sought two or three characters back, or before a
            // bracket atom next to the mark; in "F/C=C/F" the "/" at 5 finds '=' at 3.
            if ((bondPosition - 2) >= 0) {
                if (smilesString.charAt(bondPosition - 2) == '=') {
                    startingIdx = bondPosition - 2;
                }
            }
            if ((startingIdx == -1) && ((bondPosition - 3) >= 0)) {
                if ((smilesString.charAt(bondPosition - 3)) == '=') {
                    startingIdx = bondPosition - 3;
                }
            }
            if ((startingIdx == -1) &&
                    ((bondPosition - 1) >= 0) &&
                    (smilesString.charAt(bondPosition - 1) == ']')) {
                int en = findMatching(smilesString, bondPosition - 2, '[', ']', -1);
                if (((en - 1) >= 0) && (smilesString.charAt(en - 1)) == '=') {
                    startingIdx = en - 1;
                }
            }
            if ((startingIdx == -1) &&
                    ((bondPosition - 3) >= 0) && (smilesString.charAt(bondPosition - 3) == ']')) {
                int en = findMatching(smilesString, bondPosition - 2, '[', ']', -1);
                if ((en - 1) >= 0) {
                    if ((smilesString.charAt(en - 1)) == '=') {
                        startingIdx = en - 1;
                    }
                }
            }
            if (startingIdx != -1) {
                // The nearest up/down mark left of that double bond gets this direction.
                locateCTBondBefore(mgraph, smilesString, startingIdx, atomToString);
            }

            /* check up/down bonds on the right */
            endingIdx = -1;
            /* first, look for left branches */
            if ((bondPosition - 1 >= 0) && (smilesString.charAt(bondPosition - 1) == '(')) {
                int en = findMatching(smilesString, bondPosition, ')', '(', 1);
                if ((en != -1) && ((en + 1) < (smilesString.length()))) {
                    if (smilesString.charAt(en + 1) == '=') {
                        endingIdx = en + 1;
                        /* flip bond here */
                        currentBond.setQuerystr(flipBondInString(sCurrentBond));

                    }
                }
            }
            /* look for a bond after */
            if (endingIdx == -1) {
                // Otherwise '=' is expected right after a one-character atom following the mark:
                // for the "/" at 1 in "F/C=C/F", 1 + 1 - 1 + 2 gives 3.
                if (bondPosition + sCurrentBond.length() - 1 + 2 < (smilesString.length())) {
                    if (smilesString.charAt(bondPosition + sCurrentBond.length() - 1 + 2) == '=') {
                        endingIdx = bondPosition + sCurrentBond.length() - 1 + 2;
                    }
                }
            }
            /* look for a double bond after a bracket atom */
            if (endingIdx == -1) {
                if (bondPosition + sCurrentBond.length() - 1 + 1 < (smilesString.length())) {
                    if (smilesString.charAt(bondPosition + sCurrentBond.length() - 1 + 1) == '[') {
                        // The scan for ']' starts inside the bracket atom that directly follows
                        // the mark.
                        int en = findMatching(smilesString,
                            bondPosition + sCurrentBond.length() - 1 + 2, ']', '[', 1);
                        if ((en != -1) && ((en + 1) < (smilesString.length()))) {
                            if (smilesString.charAt(en + 1) == '=') {
                                endingIdx = en + 1;
                            }
                        }
                    }
                }
            }
            if (endingIdx != -1) {
                locateCTBondAfter(mgraph, smilesString, endingIdx, atomToString);
            }
        }
    }

    /**
     * Walks left from just before the double bond to the nearest '/' or '\'. It skips bracket
     * atoms whole, and skips a closed branch together with the character before its '('. For
     * "F/C(Cl)=C" with '=' at 7, the ')' at 6 leads to '(' at 3, then on to 1, where "/" is found.
     * Only that first mark is touched, and only when its bond has no query string; reaching the
     * start changes nothing.
     */
    private static void locateCTBondBefore(MoleculeGraph mgraph,
                                            String smilesString,
                                            int startingIdx,
                                            int[] atomToString) {
        QueryBond bondToChange;
        char cBondOnTheRight;
        int currPos;
        int len = smilesString.length();

        currPos = startingIdx - 1;
        while (currPos >= 0) {
            cBondOnTheRight = smilesString.charAt(currPos);
            switch (cBondOnTheRight) {
            case '\\':
            case '/':
                // found, set its query string unless it already has one
                bondToChange = ((QueryBond) mgraph.getBond(atomToString[currPos]));
                if (bondToChange.getQuerystr() == null) {
                    bondToChange.setQuerystr(String.valueOf(cBondOnTheRight));
                }
                return;
            case ']':
                currPos = findMatching(smilesString, currPos - 1, '[', ']', -1);
                break;
            case ')':
                currPos = findMatching(smilesString, currPos - 1, '(', ')', -1);
                currPos -= 1;
            default:
            }
            currPos--;
        }
    }

    /**
     * Walks right from just after the double bond to the nearest '/' or '\', skipping bracket
     * atoms whole, and gives that first mark's bond the direction character when it has no query
     * string yet.
     */
    private static void locateCTBondAfter(MoleculeGraph mgraph,
                                           String smilesString,
                                           int startingIdx,
                                           int[] atomToString) {
        QueryBond bondToChange;
        char cBondOnTheRight;
        int currPos;
        int bondPos;
        int len = smilesString.length();

        currPos = startingIdx + 1;
        while (currPos < len) {
            cBondOnTheRight = smilesString.charAt(currPos);
            switch (cBondOnTheRight) {
            case '\\':
            case '/':
                // found, set its query string unless it already has one
                bondPos = atomToString[currPos];
                bondToChange = ((QueryBond) mgraph.getBond(bondPos));
                // Read before setQuerystr so the check sees the bond as it was on entry.
                boolean alreadyFlipped = bondToChange.getType() == 1; // single
                if (bondToChange.getQuerystr() == null) {
                    bondToChange.setQuerystr(String.valueOf(cBondOnTheRight));
                }
                if (alreadyFlipped) { // restore to single bond
                    bondToChange.setFlags(1, 7);
                }
                return;
            case '[':
                currPos = findMatching(smilesString, currPos + 1, ']', '[', 1);
                break;
            default:
            }
            currPos++;
        }
    }

    /**
     * Scans from pos in steps of dir and returns the first closing character not balanced by an
     * opening one met on the way, or -1 on leaving the string: in "[C[H]]" scanning right from 1,
     * the '[' at 2 raises the level, the ']' at 4 lowers it, and 5 is returned.
     */
    private static int findMatching(String str, int pos, char closing,
            char opening, int dir) {
        int level = 0;
        int p = pos;
        while ((p >= 0) && (p < str.length())) {
            if (str.charAt(p) == closing) {
                if (level == 0) {
                    return p;
                } else {
                    level--;
                }
            } else if (str.charAt(p) == opening) {
                level++;
            }
            p += dir;
        }
        return -1;
    }

    /* swap '/' --> '\\' and '\\' --> '/' */
    private static String flipBondInString(String buff) {
        char[] newBond = buff.toCharArray();
        // Other characters are kept, so longer query strings keep their remaining text.
        for (int i = 0; i < newBond.length; i++) {
            if (newBond[i] == '/') {
                newBond[i] = '\\';
            } else if (newBond[i] == '\\') {
                newBond[i] = '/';
            }
        }
        return new String(newBond);
    }

}
