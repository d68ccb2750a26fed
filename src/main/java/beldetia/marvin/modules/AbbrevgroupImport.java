/*
 * Reads abbreviated groups one per line: a name, a tab, SMILES, then up to two 1-based atom
 * numbers for the attachment points. Each line becomes a molecule wrapped in a SuperatomSgroup
 * named by the abbreviation. Attachment points come from the listed numbers or, when those leave
 * points free, from radical atoms. initMolImport shares the stream with the inner SmilesImport and
 * must be called before readMol. readMol records the line's start and end file positions on the
 * molecule.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.StringTokenizer;

public class AbbrevgroupImport implements MolImportIface {
    private MolInputStream istream;
    private SmilesImport smilesImport = new SmilesImport();

    public AbbrevgroupImport() {
    }

    public void initMolImport(final MolInputStream mis,final String importer)
        throws IOException {
        istream = mis;
        smilesImport.initMolImport(mis, null);
    }

    public boolean skipToNext() {
        return false;
    }

    public boolean readMol(final Molecule mol)
        throws IOException {
        mol.clearForImport("abbrevgroup");
        // The position is taken before reading so it can later be stored as the molecule's start
        // position.
        long pos = istream.getFilePointer();

        String line;
        line = istream.readLine();
        if (line == null) {
            return false;
        }
        // StringTokenizer merges consecutive tabs, so empty fields are skipped rather than
        // counted.
        StringTokenizer st = new StringTokenizer(line, "\t");
        // A line without a tab is rejected with an IOException.
        if (st.countTokens() < 2) {
            throw new IOException("Missing tab-separated name and SMILES");
        }
        String name = st.nextToken();
        String smiles = st.nextToken();
        // A SMILES parse failure returns false, the same result as end of input.
        if (!smilesImport.readMol(smiles, mol)) {
            return false;
        }
        mol.setInputFormat("abbrevgroup");
        mol.setName(name);
        mol.setProperty("abbreviation", name); // for AbbrevgroupExport
        Sgroup sgroup = new SuperatomSgroup(mol);
        sgroup.setSubscript(name);

        // attachment point bitmasks
        int mask1 = 0;
        int mask2 = 0;
        // mark atoms connected to attachment points
        for (int i = 1; i <= 2; i++) {
            if (!st.hasMoreTokens()) {
                break;
            }
            String s = st.nextToken();
            int n = -1;
            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new IOException("Attachment point number \"" + s + "\" is not an integer");
            }
            if (n < 1 || n > mol.getAtomCount()) {
                throw new IOException("Invalid attachment point number " + n);
            }
            MolAtom atom = mol.getAtom(n-1);
            atom.setImplicitHcount(0);
            // The first listed number gets attach 1 and the second gets 2. If the same atom is
            // listed twice, it ends with 3, meaning both. For example, "Me\tC\t1\t1" gives atom 1
            // attach 3 and sets both masks.
            int mask1_2 = (atom.getAttach() == 0) ? i : 3;
            atom.setAttach(mask1_2);

            // mask1 and mask2 record whether points 1 and 2 are already taken, so radicals below
            // cannot reuse them.
            mask1 |= ((mask1_2 & 1) != 0) ? 1 : 0;
            mask2 |= ((mask1_2 & 2) != 0) ? 1 : 0;
        }
        if (st.hasMoreTokens()) {
            throw new IOException("More than two attachment points defined");
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAttach() == 0) {
                // set up automatic attachment points for every undefined radical
                int valence = atom.getRadical();
                if (valence != 0) {
                    if (valence == 1) {
                        if (mask1 == 0) {
                            atom.setAttach(1);
                        } else if (mask2 == 0) {
                            atom.setAttach(2);
                        } else {
                            throw new IOException("Cannot associate attachment point to radical.");
                        }
                    } else if (valence == 2 || valence ==6 || valence == 10) {
                        if (mask1 == 0 && mask2 == 0) {
                            atom.setAttach(3);
                        } else {
                            throw new IOException("Cannot associate attachment point to radical.");
                        }
                    } else {
                        throw new IOException("Cannot associate attachment point to radical.");
                    }
                }
            }
            // Updating the masks here lets a later radical atom see the points this atom took.
            if (atom.getAttach() != 0) {
                mask1 |= atom.getAttach() & 1;
                mask2 |= (atom.getAttach() >> 1) & 1;
                atom.setRadical(0);
                atom.setValenceProp(-1);
            }
            // Every atom joins the superatom Sgroup, not only the attachment atoms.
            mol.setSgroupParent(atom, sgroup, true);
        }
        mol.setStartPosition(pos);
        mol.setEndPosition(istream.getFilePointer());
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }
}
