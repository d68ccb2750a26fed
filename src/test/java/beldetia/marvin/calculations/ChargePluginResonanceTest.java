package beldetia.marvin.calculations;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChargePluginResonanceTest {

    @Test
    void resonanceAveragesTheAmidiniumNitrogens() throws Exception {
        // acetamidine is protonated at pH 7.4; its two resonance structures swap the N+ and the NH2
        ChargePlugin p = ChargePluginTest.plugin("CC(N)=N", "pH", "7.4", "resonance", "true");
        assertTrue(p.run());
        // Atoms 2 and 3 are the two nitrogens, so resonance must give them the same charge.
        assertEquals(p.getTotalCharge(2), p.getTotalCharge(3), 1e-9);
        assertEquals(0.023, p.getTotalCharge(2), 0.005);
    }
}
