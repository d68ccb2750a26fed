/*
 * Builds a ChargePlugin from a SMILES string plus alternating key/value parameters, checks the
 * acetate charges at pH 7.4 in both numeric and string form, and then expects a second plugin run
 * in the same test to fail with the licence message.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Unlicensed, ChargePlugin runs once per JVM: surefire gives every test class its own JVM. */
class ChargePluginTest {

    /**
     * Parameters are read in pairs (key at i, value at i + 1), so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static ChargePlugin plugin(String smiles, String... params) throws Exception {
        ChargePlugin p = new ChargePlugin();
        Properties props = new Properties();
        for (int i = 0; i < params.length; i += 2)
            props.setProperty(params[i], params[i + 1]);
        p.setParameters(props);
        p.setMolecule(MolImporter.importMol(smiles));
        return p;
    }

    @Test
    void chargesAtpHThenLicenceErrorOnSecondRun() throws Exception {
        ChargePlugin p = plugin("CC(O)=O", "pH", "7.4", "type", "total,pi");
        assertTrue(p.run());
        // acetate at pH 7.4: both oxygens carry the same negative charge
        assertEquals(-0.483, p.getTotalCharge(2), 0.005);
        assertEquals(p.getTotalCharge(2), p.getTotalCharge(3), 1e-9);
        // The string result matches the numeric charge written to three decimals, so -0.483 from
        // the tolerance check above also appears exactly here.
        assertEquals("-0.483", p.getResultAsString("total", 2, p.getResult("total", 2)));
        // This run comes after the one above in the same JVM, so it is the one that meets the
        // licence limit.
        PluginException e = assertThrows(PluginException.class, () -> plugin("NCC(O)=O").run());
        assertTrue(e.getMessage().startsWith("No valid license key has been found for ChargePlugin."), e.getMessage());
    }
}
