package beldetia.marvin.space.monitor;

import beldetia.formats.MolImporter;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.MoleculeComponent;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class DihedralMonitorTest {

    /** The H-O-C-C dihedral of ethanol drawn in a plane, its atoms picked one by one as the event handler picks them. */
    @Test
    void planarDihedralIs180Degrees() throws Exception {
        new GeomCalc(); // sets up the vector and matrix pools, as the scene must once
        // All z are 0, and H and the second C lie on opposite sides of the O–C line, so the
        // dihedral is trans.
        String xyz = "4\nH-O-C-C of ethanol\nH 1.95 0.3 0\nO 1.2 -0.3 0\nC 0 0.5 0\nC -1.2 -0.4 0\n";
        MoleculeComponent ethanol = new MoleculeComponent(new MolImporter(new ByteArrayInputStream(xyz.getBytes()), "xyz").read());
        DihedralMonitor monitor = new DihedralMonitor();
        for (int i = 0; i < 4; i++)
            monitor.selectItem(new ComponentElement(ethanol, 2, i));
        // A trans dihedral may come out as 180 or −180, hence the absolute value.
        assertEquals(180, Math.abs(monitor.measurement()), 1e-6);
        assertTrue(monitor.getDescription().endsWith("180°"), monitor.getDescription());
    }
}
