package beldetia.formats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static beldetia.formats.MolConverterTest.ETHANOL;
import static beldetia.formats.MolConverterTest.molconvert;
import static org.junit.jupiter.api.Assertions.*;

class MolImporterTest {

    @Test
    void readsASerialisedMoleculeFromAFileName(@TempDir Path dir) throws Exception {
        Path mol = Files.writeString(dir.resolve("e.mol"), ETHANOL);
        Path ser = dir.resolve("e.ser");
        molconvert("beldetia.struc.Molecule", mol.toString(), "-o", ser.toString());
        assertEquals("CCO", new MolImporter(ser.toString()).read().toFormat("smiles").trim());
    }

    @Test
    void readsASerialisedMoleculeFromBytes() throws Exception {
        ByteArrayOutputStream ser = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(ser)) {
            out.writeObject(MolImporter.importMol("CCO"));
        }
        assertEquals("CCO", MolImporter.importMol(ser.toByteArray()).toFormat("smiles").trim());
    }

    @Test
    void takesTheFormatFromTheFileNameWithoutItsOptions(@TempDir Path dir) throws Exception {
        Path sma = Files.writeString(dir.resolve("q.smarts"), "CC\n");
        MolImporter mi = new MolImporter(sma + "{d}");
        assertEquals("cxsmarts", mi.getFormat());
        assertTrue(mi.read().toFormat("mol").contains("M  MRV SMA"));
    }
}
