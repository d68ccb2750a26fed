package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ChargePlugin;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IonizerTest {

    /** The molecule as the plugins standardize it (aromatized, N+-O- as N=O). */
    static Molecule standardized(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Standardizes the molecule in place, so the atom indexes in these tests refer to the
        // standardized molecule.
        new ChargePlugin().standardize(m);
        return m;
    }

    static Ionizer pKa(String smiles) throws Exception {
        Ionizer ion = new Ionizer();
        ion.setMolecule(standardized(smiles));
        ion.calculatepKa();
        return ion;
    }

    @Test
    void glycineHasAnAcidicAndABasicpKa() throws Exception {
        // Atoms in SMILES order: N 0, C 1, C 2, hydroxyl O 3, carbonyl O 4. The carbonyl O has no
        // pKa type and C 1 has no pKa value.
        Ionizer ion = pKa("NCC(O)=O");
        assertEquals(Ionizer.BASIC, ion.getpKaType(0));
        assertEquals(9.24, ion.getpKa(0), 0.01);
        assertEquals(Ionizer.ACIDIC, ion.getpKaType(3));
        assertEquals(2.31, ion.getpKa(3), 0.01);
        assertEquals(Ionizer.UNKNOWN, ion.getpKaType(4));
        assertTrue(Double.isNaN(ion.getpKa(1)));
    }

    @Test
    void anIonizerReusedAfterASymmetricAcidGivesTheNextDistribution() throws Exception {
        // the two carboxyls of succinic acid have equal pKa values
        Ionizer ion = new Ionizer();
        // The result of this call is discarded; it only leaves state behind in the Ionizer. The
        // expected value below is what glycine on its own gives at pH 7.4.
        ion.getMajorMicroSpecies(7.4, standardized("OC(=O)CCC(O)=O"));
        ion.getMajorMicroSpecies(7.4, standardized("NCC(O)=O"));
        assertEquals(98.6, ion.getMspH(7.4)[3], 0.1);
    }

    @Test
    void aGuanidineOfALargeMoleculeTakesOneProton() throws Exception {
        // GKDEKYRH has more ionizable atoms than the Ionizer enumerates; the plugins then hand its
        // microspecies on to ProteinIonization
        Ionizer ion = new Ionizer();
        Molecule ms = ion.getMajorMicroSpecies(2, standardized("NCC(=O)NC(CCCCN)C(=O)NC(CC(O)=O)C(=O)NC(CCC(O)=O)"
                + "C(=O)NC(CCCCN)C(=O)NC(Cc1ccc(O)cc1)C(=O)NC(CCCNC(N)=N)C(=O)NC(Cc1c[nH]cn1)C(O)=O"));
        // True when the molecule has more ionizable atoms than the Ionizer enumerates.
        assertTrue(ion.getIonOverflowStatus());
        ms = new ProteinIonization().getMajorMicroSpecies(2, ms);
        int charge = 0;
        for (int i = 0; i < ms.getAtomCount(); i++) {
            charge += ms.getAtom(i).getCharge();
        }
        // At pH 2 the five basic sites each carry +1: the N-terminal amine, the two lysine amines,
        // the guanidine and the imidazole. The carboxyls stay neutral.
        assertEquals(5, charge);
        assertEquals(1, ms.getAtom(59).getCharge(), "the guanidine =N");
    }

    @Test
    void aChargeRunLeavesLaterpKaValuesAlone() throws Exception {
        // the phenol O next to the ring has its pi parameters replaced during the charge run
        Charge c = new Charge();
        c.setMolecule(standardized("Oc1ccccc1"));
        // The charge run is made on a different molecule, and later pKa values must come out the
        // same as in the glycine test.
        c.calcCharges();
        assertEquals(2.31, pKa("NCC(O)=O").getpKa(3), 0.01);
    }

    static Charge charges(String smiles) throws Exception {
        Charge c = new Charge();
        c.setMolecule(standardized(smiles));
        c.calcCharges();
        return c;
    }

    @Test
    void aCarbanionIsSpreadOverItsOwnIslandWhenAnAlkoxideFollows() throws Exception {
        // the enolate O takes the same share of the carbanion's charge as without the alkoxide
        assertEquals(charges("CC(=O)[CH2-]").getTotalCharge(2), charges("[CH2-]C(=O)CCCC[O-]").getTotalCharge(2), 0.005);
    }

    @Test
    void anSp3CarbonOutsideTheCationsIslandHasNoPiCharge() throws Exception {
        // the benzylic CH2 of the ether is not conjugated with the allyl cation
        assertEquals(0, charges("[CH2+]C=CCCOCc1ccccc1").getPiCharge(6), 1e-9);
    }
}
