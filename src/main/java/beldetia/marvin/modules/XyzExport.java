package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Writes an atom count line and a name line, then per atom the symbol right-aligned in 3 columns
 * and x, y, z in 15 columns each.
 */
public class XyzExport extends MolExportModule {

    public Object convert(Molecule mol) {
        StringBuffer line = this.stringBuffer;
        // The inherited buffer is cleared, since appendRight writes into it too.
        line.setLength(0);
        mol = preconvert(mol);
        int n = mol.getNodeCount();

        line.append(String.valueOf(n));
        line.append("\n");
        line.append(mol.getName());
        line.append("\n");

        for (int i = 0; i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            String symbol = atom.getSymbol();

            // "C" gets two spaces: "  C".
            line.append("   ".substring(symbol.length()));
            line.append(symbol);

            double x = atom.getX();
            double y = atom.getY();
            double z = atom.getZ();
            appendRight(x);
            appendRight(y);
            appendRight(z);
            line.append("\n");
        }

        return line.toString();
    }

    /**
     * Sets the dimension to 3 and expands S-groups, working on a clone if the
     * superclass conversion returned the given molecule itself.
     *
     * @param mol Molecule to convert
     * @return the converted molecule
     */
    protected Molecule preconvert(Molecule mol) {
        Molecule imol = super.preconvert(mol);
        // Clones so that setDim and expandSgroups never change the caller's molecule.
        if (imol == mol) {
            imol = mol.cloneMolecule();
        }

        imol.setDim(3);

        imol.expandSgroups();
        return imol;
    }

    /**
     * Appends a number right-aligned in 15 characters to the end of the buffer,
     * with 5 decimal digits and a minus sign if it is negative.
     *
     * @param n Number to append
     */
    private void appendRight(double n) {
        boolean neg = n < 0;
        if (neg) {
            n = -n;
        }
        int intp = (int) n;
        // Rounds the magnitude to 5 decimals, and a fraction that rounds to 100000 carries:
        // 1.999996 gives "2.00000".
        int fract = (int) ((n - intp) * 100000 + 0.5);
        if (fract == 100000) {
            intp++;
        }

        String fr = "00000".concat(String.valueOf(fract));
        int l = fr.length();
        fr = fr.substring(l - 5, l);
        // The sign sits just before the digits: -2.5 gives "       -2.50000".
        StringBuffer buf = new StringBuffer((neg) ? "         -" : "          ");
        buf.append(String.valueOf(intp).concat(".").concat(fr));
        l = buf.length();
        stringBuffer.append(buf.substring(l - 15, l));
    }


}
