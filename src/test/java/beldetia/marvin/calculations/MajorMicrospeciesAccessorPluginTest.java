/*
 * Gives ChargePlugin a peptide that has more ionizable atoms than the Ionizer enumerates, and
 * counts the charged nitrogens and oxygens in the structure that setMolecule returns at pH 7.4.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class MajorMicrospeciesAccessorPluginTest {

    /** Lys-Asp-Lys-Asp-Lys-Asp-Glu: 9 sites ionized at pH 7.4 (4 amines, 5 acids),
     * 15 ionizable in all (with the amide NHs). */
    static final String PEPTIDE = "NC(CCCCN)C(=O)NC(CC(=O)O)C(=O)NC(CCCCN)C(=O)NC(CC(=O)O)C(=O)"
        + "NC(CCCCN)C(=O)NC(CC(=O)O)C(=O)NC(CCC(=O)O)C(=O)O";

    @Test
    void peptideWithMoreThanEightSitesGivesItsMajorMicrospecies() throws Exception {
        ChargePlugin p = new ChargePlugin();
        Properties props = new Properties();
        props.setProperty("pH", "7.4");
        p.setParameters(props);
        // The returned molecule is the one that is inspected, not the imported one, so its charges
        // come from the plugin's protonation at the set pH.
        Molecule ms = p.setMolecule(MolImporter.importMol(PEPTIDE), true, false);
        // The error reports the 15 ionizable atoms, yet setMolecule still returns a structure.
        assertTrue(p.getIonizerErrorMessage().startsWith("The number of ionizable atoms (15)"));
        int plus = 0, minus = 0;
        for (int i = 0; i < ms.getAtomCount(); i++) {
            int c = ms.getAtom(i).getCharge();
            // Only +1 nitrogens (atno 7) and -1 oxygens (atno 8) are counted; charges on any other
            // atoms do not affect either total.
            plus += c == 1 && ms.getAtom(i).getAtno() == 7 ? 1 : 0;
            minus += c == -1 && ms.getAtom(i).getAtno() == 8 ? 1 : 0;
        }
        // more ionized sites than the 8 the Ionizer enumerates
        assertEquals(4, plus);
        assertEquals(5, minus);
    }
}
