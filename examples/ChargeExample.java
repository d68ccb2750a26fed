import beldetia.calculations.Ionizer;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Properties;

/**
 * Does the host program's part for the charge plug-in and the pKa library: reads a molecule,
 * prints the ChargePlugin charges of its major microspecies at a pH and the Ionizer pKa values.
 *
 * java -cp "target/classes:target/lib/*" examples/ChargeExample.java MOLECULE [pH] [resonance]
 *
 * MOLECULE is a molecule file or a SMILES string; pH defaults to 7.4; "resonance" averages the
 * charges over the major resonance structures.
 */
public class ChargeExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: ChargeExample MOLECULE [pH] [resonance]");
            System.exit(2);
        }
        // A path that names an existing file is read from that file. Any other argument is taken
        // as the molecule itself, e.g. a SMILES string.
        Molecule mol = new File(args[0]).isFile()
            ? new MolImporter(new File(args[0]), null).read() : MolImporter.importMol(args[0]);

        ChargePlugin plugin = new ChargePlugin();
        Properties params = new Properties();
        params.setProperty("pH", args.length > 1 ? args[1] : "7.4");
        params.setProperty("type", "total,sigma,pi");
        params.setProperty("resonance", String.valueOf(args.length > 2 && args[2].equals("resonance")));
        plugin.setParameters(params);
        // The charges are reported for the returned major microspecies, not for mol, so the atom
        // symbols in the table come from ms.
        Molecule ms = plugin.setMolecule(mol, true, false);
        System.out.println("Major microspecies at pH " + plugin.getpH() + ": " + ms.toFormat("smiles"));
        if (plugin.getIonizerErrorMessage().length() > 0)
            System.out.println(plugin.getIonizerErrorMessage());
        if (!plugin.run()) {
            System.err.println(plugin.getErrorMessage());
            System.exit(1);
        }
        Object[] types = plugin.getResultTypes();
        System.out.println("Charges (of the implicit H in brackets):");
        System.out.print(String.format("%15s", "atom"));
        for (Object type : types)
            System.out.print(String.format("%16s", type));
        System.out.println();
        // The rows follow the result count of the first type. The other types are read with the
        // same atom indices.
        for (int i = 0; i < plugin.getResultCount(types[0]); i++) {
            System.out.print(String.format("%15s", ms.getAtom(i).getSymbol() + (i + 1)));
            for (Object type : types)
                System.out.print(String.format("%16s", plugin.getResultAsString(type, i, plugin.getResult(type, i))));
            System.out.println();
        }

        // standardize works on the clone, so the pKa values belong to the standardized form while
        // mol keeps its own state.
        Molecule neutral = (Molecule) mol.clone();
        plugin.standardize(neutral);
        Ionizer ionizer = new Ionizer();
        ionizer.setMolecule(neutral);
        ionizer.calculatepKa();
        System.out.println("pKa:");
        for (int i = 0; i < neutral.getAtomCount(); i++) {
            int type = ionizer.getpKaType(i);
            // Atoms of type UNKNOWN have no pKa and are left out. Every other type that is not
            // ACIDIC is printed as basic.
            if (type != Ionizer.UNKNOWN)
                System.out.println(String.format("%15s  %-6s %6.2f", neutral.getAtom(i).getSymbol() + (i + 1),
                    type == Ionizer.ACIDIC ? "acidic" : "basic", ionizer.getpKa(i)));
        }
    }
}
