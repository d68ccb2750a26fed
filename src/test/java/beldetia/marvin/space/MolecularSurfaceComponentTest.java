/*
 * Tests molecular surfaces built from small molecules, from the polymers of a PDB macromolecule
 * and from a cube file's volumetric grid. Each surface is checked in some of these ways: it must
 * be a closed mesh, have outward normals, and have an area within a band. Other checks cover
 * drawing or hiding it in an offscreen GL cell by draw type, colouring it by atom, chain, residue
 * or electrostatic potential, and rebuilding it after the atoms move. Helpers read molecules from
 * text, build a surface with the settings the event handler uses, and find each vertex's owning
 * atom: the one whose sphere the vertex lies deepest in. That atom gives the colour the vertex
 * should have and the centre its normal must face away from.
 */
package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.PDBReader;
import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.util.ImageUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import com.jogamp.opengl.GL2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.java.games.jogl.GL;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MolecularSurfaceComponentTest {

    /** Ethanol with its hydrogens; its van der Waals spheres have an area of 81.4, grown by the
     *  1.4 probe 199.0 (sampled on the spheres). */
    static final String ETHANOL = "9\nethanol\n"
        + "C -0.748 -0.015 0.024\nC 0.558 0.420 -0.609\nO 1.622 -0.263 0.044\n"
        + "H -0.848 -1.097 -0.075\nH -0.774 0.265 1.078\nH -1.578 0.474 -0.491\n"
        + "H 0.658 1.502 -0.510\nH 0.571 0.139 -1.663\nH 2.429 0.057 -0.390\n";

    /**
     * Runs once before any test, so the static pools exist before the first surface is built.
     */
    @BeforeAll
    static void pools() {
        new GeomCalc(); // sets up the vector and matrix pools, as the scene must once
    }

    /**
     * The options string selects how the text is parsed: "xyz" for the ethanol coordinates, or the
     * cube test's own options, after which its grid is read back from a molecule property.
     */
    static Molecule read(String text, String options) throws Exception {
        return new MolImporter(new ByteArrayInputStream(text.getBytes()), options).read();
    }

    /** A surface over the parts, made as the viewer's event handler makes it. */
    static MolecularSurfaceComponent surface(String type, String quality, List<?> parts) throws Exception {
        // The parts are copied into a mutable list of Object, so immutable List.of lists and typed
        // lists such as the polymer list can be passed alike.
        MolecularSurfaceComponent msc = new MolecularSurfaceComponent(new ArrayList<Object>(parts));
        msc.setDrawProperty("Quality", quality);
        // With simplification off, the vertex counts, areas and colours the tests measure come
        // from the full mesh.
        msc.setSurfaceSimplificationEnabled(false);
        msc.setSurfaceType(type);
        return msc;
    }

    /** Index of the atom whose van der Waals sphere the point lies deepest in. */
    static int deepest(double[] p, List<double[]> atoms) {
        // The best atom is replaced only on a strictly greater depth, so ties go to the lower
        // index. Depth is the radius minus the distance, so a vertex outside every sphere still
        // goes to the atom whose sphere surface is nearest.
        int best = 0;
        for (int i = 1; i < atoms.size(); i++)
            if (depth(p, atoms.get(i)) > depth(p, atoms.get(best)))
                best = i;
        return best;
    }

    /** {x, y, z, van der Waals radius} of each atom. */
    static List<double[]> atoms(Molecule mol) {
        List<double[]> atoms = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // The fourth entry is the radius that depth reads as atom[3].
            atoms.add(new double[] {a.getX(), a.getY(), a.getZ(), PeriodicSystem.getVanDerWaalsRadius(a.getAtno())});
        }
        return atoms;
    }

    static double depth(double[] p, double[] atom) {
        // For example, a sphere of radius 3 and a point 1 from its centre give 2; a point 4 away
        // gives -1.
        return atom[3] - Math.sqrt(Meshes.dot(Meshes.sub(p, atom), Meshes.sub(p, atom)));
    }

    @Test
    void eachSurfaceKindIsAClosedMeshWithOutwardNormalsAndAPlausibleArea() throws Exception {
        Molecule mol = read(ETHANOL, "xyz");
        List<double[]> atoms = atoms(mol);
        // Each row is a surface type and the open interval its area must fall in. The bands
        // bracket the 81.4 and 199.0 given above, and Connolly's upper bound is the van der Waals
        // area itself.
        Object[][] kinds = {{"van der Waals", 65, 85}, {"Solvent-accessible", 175, 205},
                            {"Blobby", 70, 100}, {"Connolly", 55, 81.4}};
        for (Object[] kind : kinds) {
            SurfaceComponent s = surface((String) kind[0], "medium", List.of(new MoleculeComponent(mol))).getSurface();
            Meshes.assertClosed(s);
            // The first entry is the area, the second the signed volume, which must be positive;
            // the failure message reads a non-positive volume as inward winding.
            double[] av = Meshes.areaAndVolume(s);
            assertTrue(av[1] > 0, kind[0] + " is wound inwards");
            assertTrue(av[0] > ((Number) kind[1]).doubleValue() && av[0] < ((Number) kind[2]).doubleValue(),
                       kind[0] + " area " + av[0]);
            for (int i = 0; i < s.getVertexCount(); i++) {
                double[] v = Meshes.vertex(s, i);
                // Going from the owning atom's centre to the vertex leads out of the molecule
                // there, so a positive dot product means the stored normal faces out.
                double[] away = Meshes.sub(v, atoms.get(deepest(v, atoms)));
                assertTrue(Meshes.dot(Meshes.normal(s, i), away) > 0, kind[0] + " normal points in");
            }
        }
    }

    /** Draw type Off hides the surface until another type is set; a hidden surface stays hidden. */
    @Test
    void drawTypeOffHidesTheSurfaceUntilAnotherTypeIsSet() throws Exception {
        try (OffscreenGL off = new OffscreenGL(100, 100)) {
            // The GL state the scene sets up, apart from the scissor test: depth test, vertex and
            // normal arrays.
            off.gl.glEnable(GL.GL_DEPTH_TEST);
            off.gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            off.gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
            MolecularSurfaceComponent msc = surface("van der Waals", "low", List.of(new MoleculeComponent(read(ETHANOL, "xyz"))));
            GraphicCell cell = new GraphicCell();
            // The index the cell returns for the component becomes the component's id in cell 0.
            msc.setId(0, cell.addComponent(msc));
            cell.setContexts(0, 0, 0, 0, 0, off.gl);
            cell.setSize(100, 100);
            cell.resetView();
            // Each pair is a draw type and whether any non-black pixel should appear; Off
            // alternates with every other type, so each switch away from Off is checked.
            String[][] steps = {{"Off", "false"}, {"Solid", "true"}, {"Off", "false"}, {"Dot", "true"},
                                {"Off", "false"}, {"Mesh", "true"}, {"Off", "false"}, {"Transparent", "true"}};
            for (String[] step : steps) {
                msc.setDrawProperty("Surface.DrawType", step[0]);
                assertEquals(Boolean.parseBoolean(step[1]), drawsAnything(cell, off.gl), step[0]);
            }
            // Hiding first and then choosing Solid checks that a draw type change does not show
            // the surface again; only setVisible(true) brings it back, drawn as Solid.
            msc.setVisible(false);
            msc.setDrawProperty("Surface.DrawType", "Solid");
            assertFalse(drawsAnything(cell, off.gl), "hidden, then Solid");
            msc.setVisible(true);
            assertTrue(drawsAnything(cell, off.gl), "shown again");
        }
    }

    /**
     * Draws the cell, reads back its 100 x 100 pixels, and returns at the first pixel whose red,
     * green or blue is not zero; the alpha byte is masked off.
     */
    static boolean drawsAnything(GraphicCell cell, GL gl) throws Exception {
        cell.draw();
        BufferedImage image = ImageUtils.readPixels(gl, 0, 0, 100, 100);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 100; x++)
                if ((image.getRGB(x, y) & 0xffffff) != 0)
                    return true;
        return false;
    }

    /** Boron and tin are not among the elements whose spheres Connolly keeps ready. */
    @Test
    void aConnollySurfaceOfALoneAtomOfAnUnlistedElementIsItsSphere() throws Exception {
        for (String element : new String[] {"B", "Sn"}) {
            // The xyz text is a count line of 1, an empty title line, then the element at the
            // origin.
            List<MoleculeComponent> atom = List.of(new MoleculeComponent(read("1\n\n" + element + " 0 0 0\n", "xyz")));
            SurfaceComponent s = surface("Connolly", "high", atom).getSurface();
            Meshes.assertClosed(s);
            double vdw = Meshes.areaAndVolume(surface("van der Waals", "high", atom).getSurface())[0];
            // A lone atom has no neighbours for the probe to roll against, so its Connolly area
            // must stay within 30 per cent of its van der Waals area.
            assertEquals(vdw, Meshes.areaAndVolume(s)[0], 0.3 * vdw, element);
        }
    }

    /** Share of the vertices whose colour is within 1 of the expected one in each channel. */
    static double matching(SurfaceComponent s, List<byte[]> expected) throws Exception {
        // Colours hold four bytes per vertex; only the first three, red, green and blue, are
        // compared.
        ByteBuffer colors = Meshes.colors(s);
        int n = 0;
        for (int i = 0; i < s.getVertexCount(); i++) {
            boolean same = true;
            for (int k = 0; k < 3; k++)
                same &= Math.abs(colors.get(4 * i + k) - expected.get(i)[k]) <= 1;
            if (same) n++;
        }
        // For example, 170 matching vertices out of 200 give 0.85, which fails the low-quality
        // test since it needs more than that.
        return n / (double) s.getVertexCount();
    }

    @Test
    void atomTypeColoringGivesEachVertexTheColorOfItsAtom() throws Exception {
        Molecule mol = read(ETHANOL, "xyz");
        List<double[]> atoms = atoms(mol);
        // Low quality colours from the atom type grid, the others vertex by vertex.
        for (String quality : new String[] {"low", "medium"}) {
            MolecularSurfaceComponent msc = surface("van der Waals", quality, List.of(new MoleculeComponent(mol)));
            msc.setDrawProperty("Surface.ColorType", "AtomType");
            SurfaceComponent s = msc.getSurface();
            List<byte[]> cpk = new ArrayList<>();
            for (int i = 0; i < s.getVertexCount(); i++)
                cpk.add(Colors.getCPKByteColor(mol.getAtom(deepest(Meshes.vertex(s, i), atoms)).getAtno(), 0));
            assertTrue(matching(s, cpk) > (quality.equals("low") ? 0.85 : 0.8), quality);
        }
    }

    /** A PDB file read as the viewer's event handler reads it. */
    static MacroMoleculeComponent pdb(InputStream in) throws Exception {
        PDBReader r = new PDBReader();
        r.setInput(new MolInputStream(new BufferedInputStream(in)));
        r.setHydrogenize(39);
        r.setFixBondTypes(true);
        return new MacroMoleculeComponent(r.read());
    }

    @Test
    void chainAndResidueColoringFollowThePolymerAtoms() throws Exception {
        MacroMoleculeComponent mmc = pdb(getClass().getResourceAsStream("/beldetia/marvin/modules/twochains.pdb"));
        List<PolymerVisualizer> polymers = new ArrayList<>();
        List<double[]> atoms = new ArrayList<>();
        List<int[]> chainAndResidue = new ArrayList<>();
        // Only PolymerVisualizer parts are kept; their atoms, in iterator order, fill the parallel
        // lists of positions and of chain and residue numbers.
        for (Object part : mmc.getComponents())
            if (part instanceof PolymerVisualizer) {
                PolymerVisualizer p = (PolymerVisualizer) part;
                polymers.add(p);
                MacroMolecule.Polymer.AtomIterator it = (MacroMolecule.Polymer.AtomIterator) p.getAtomIterator(true);
                for (it.reset(); it.hasNext(); it.next()) {
                    // Every polymer atom gets the same radius of 2, so the owning atom is simply
                    // the nearest centre.
                    atoms.add(new double[] {it.getX(), it.getY(), it.getZ(), 2});
                    chainAndResidue.add(new int[] {p.getChainNumber(), it.getResidueType()});
                }
            }
        assertEquals(2, polymers.size());
        for (String type : new String[] {"ChainType", "ResidueType"}) {
            // A fresh surface is built for each colouring, so neither colour type is laid over the
            // other.
            MolecularSurfaceComponent msc = surface("van der Waals", "low", polymers);
            msc.setDrawProperty("Surface.ColorType", type);
            SurfaceComponent s = msc.getSurface();
            List<byte[]> expected = new ArrayList<>();
            for (int i = 0; i < s.getVertexCount(); i++) {
                int[] cr = chainAndResidue.get(deepest(Meshes.vertex(s, i), atoms));
                expected.add(type.equals("ChainType") ? Colors.getChainColor(cr[0]) : Colors.getResidueByteColor(cr[1]));
            }
            // Both colourings must match on more than 95 per cent of the vertices.
            assertTrue(matching(s, expected) > 0.95, type);
        }
    }

    /** Lys-Asp: the electrostatic potential colours the surface by the lysine's NZ in the palette's
     *  positive colour (red), by the aspartate's carboxylate in its negative one (blue). */
    @Test
    void electrostaticPotentialOfAPeptideFollowsItsCharges() throws Exception {
        String[] atoms = {"N   LYS A   1       0.000   0.000   0.000", "CA  LYS A   1       1.458   0.000   0.000",
            "C   LYS A   1       2.009   0.711  -1.231", "O   LYS A   1       1.600   0.422  -2.356",
            "CB  LYS A   1       1.994  -1.432   0.065", "CG  LYS A   1       3.511  -1.524   0.069",
            "CD  LYS A   1       3.968  -2.972   0.135", "CE  LYS A   1       5.485  -3.065   0.139",
            "NZ  LYS A   1       5.933  -4.485   0.204", "N   ASP A   2       2.936   1.637  -1.008",
            "CA  ASP A   2       3.545   2.390  -2.098", "C   ASP A   2       5.054   2.174  -2.143",
            "O   ASP A   2       5.734   2.305  -1.125", "CB  ASP A   2       3.230   3.881  -1.961",
            "CG  ASP A   2       3.839   4.721  -3.071", "OD1 ASP A   2       3.168   4.914  -4.108",
            "OD2 ASP A   2       4.987   5.186  -2.903"};
        StringBuilder pdb = new StringBuilder();
        // Each atom string is placed between a fixed record prefix and an occupancy and B-factor
        // suffix; every line carries serial 1.
        for (String a : atoms) pdb.append("ATOM      1  ").append(a).append("  1.00 20.00\n");
        // The macromolecule's parts are copied so removeIf can drop every part that is not a
        // polymer.
        List<Object> parts = new ArrayList<>(pdb(new ByteArrayInputStream((pdb + "END\n").getBytes())).getComponents());
        parts.removeIf(p -> !(p instanceof PolymerVisualizer));
        MolecularSurfaceComponent msc = surface("Connolly", "medium", parts);
        msc.setDrawProperty("Surface.ColorType", "ElectrostaticPotential");
        SurfaceComponent s = msc.getSurface();
        ByteBuffer colors = Meshes.colors(s);
        // Each site is a centre with a radius of 3, so depth > 0 picks the vertices within 3 of
        // it.
        double[][] sites = {{5.933, -4.485, 0.204, 3}, {3.839, 4.721, -3.071, 3}}; // NZ, CG of the carboxylate
        int[] redOverBlue = new int[2];
        for (int i = 0; i < s.getVertexCount(); i++)
            for (int k = 0; k < 2; k++)
                if (depth(Meshes.vertex(s, i), sites[k]) > 0)
                    redOverBlue[k] += (colors.get(4 * i) & 0xff) - (colors.get(4 * i + 2) & 0xff);
        assertTrue(redOverBlue[0] > 0, "positive by the lysine");
        assertTrue(redOverBlue[1] < 0, "negative by the aspartate");
    }

    /** A cube file of the density exp(-r*r/(2*0.7*0.7)) around one carbon atom at the origin,
     *  on 25 points a side from -3 to 3. */
    static String densityCube() {
        // After two title lines come the atom count with the grid origin, three axes of 25 points
        // at step 0.25, then atomic number 6 at the origin; 24 steps of 0.25 span -3 to 3.
        StringBuilder cube = new StringBuilder("Test density\n Gaussian around one atom\n"
            + "    1   -3.000000   -3.000000   -3.000000\n   25    0.250000    0.000000    0.000000\n"
            + "   25    0.000000    0.250000    0.000000\n   25    0.000000    0.000000    0.250000\n"
            + "    6    0.000000    0.000000    0.000000    0.000000\n");
        for (int x = 0; x < 25; x++)
            for (int y = 0; y < 25; y++)
                for (int z = 0; z < 25; z++) {
                    // Index x maps to x/4 - 3: x = 12 is the centre and x = 24 is 3. The
                    // exponent's 2 * 0.49 is 2 * 0.7 * 0.7.
                    double r2 = Math.pow(x / 4.0 - 3, 2) + Math.pow(y / 4.0 - 3, 2) + Math.pow(z / 4.0 - 3, 2);
                    // Six values go on a line, and z = 24 ends the row, so each 25 values take
                    // four lines of six and one of one.
                    cube.append(String.format(" %12.5E", Math.exp(-r2 / (2 * 0.49)))).append(z % 6 == 5 || z == 24 ? "\n" : "");
                }
        return cube.toString();
    }

    @Test
    void aCubeFilesGridGivesItsIsosurface() throws Exception {
        Molecule mol = read(densityCube(), "f3,V");
        VolumetricData data = (VolumetricData) mol.getPropertyObject("VOLUMETRIC_DATA");
        SurfaceComponent s = new MolecularSurfaceComponent(new MoleculeComponent(mol), data).getSurface();
        Meshes.assertClosed(s);
        // The isovalue 0.02 lies at r = 0.7*sqrt(2 ln 50) = 1.96 Bohr, read in Angstrom.
        double r = 0.7 * Math.sqrt(2 * Math.log(50)) * 0.52917721;
        assertEquals(4 * Math.PI * r * r, Meshes.areaAndVolume(s)[0], 0.1 * 4 * Math.PI * r * r);
        for (int i = 0; i < s.getVertexCount(); i++) {
            double[] v = Meshes.vertex(s, i);
            // Every vertex must lie within 0.15 of that radius from the origin.
            assertEquals(r, Math.sqrt(Meshes.dot(v, v)), 0.15);
        }
    }

    @Test
    void aSurfaceIsRebuiltWhenTheAtomsMove() throws Exception {
        Molecule mol = read(ETHANOL, "xyz");
        MoleculeComponent ethanol = new MoleculeComponent(mol);
        MolecularSurfaceComponent msc = surface("Solvent-accessible", "medium", List.of(ethanol));
        double[] before = Meshes.areaAndVolume(msc.getSurface());
        // Moving every atom 5 along x leaves the area and volume unchanged, which the comparison
        // checks to within 1.
        for (int i = 0; i < mol.getAtomCount(); i++)
            mol.getAtom(i).setX(mol.getAtom(i).getX() + 5);
        // The molecule is set again and the surface is notified before draw, and the mesh is read
        // after draw; the test expects that mesh at the new place.
        ethanol.setMolecule(mol);
        msc.receiveNotificationOnCoordinateChange(ethanol);
        msc.draw();
        SurfaceComponent s = msc.getSurface();
        Meshes.assertClosed(s);
        assertArrayEquals(before, Meshes.areaAndVolume(s), 1);
        double x = 0;
        for (int i = 0; i < s.getVertexCount(); i++)
            x += s.getVertexX(i) / s.getVertexCount();
        assertEquals(5.3, x, 0.3); // the atoms' centre moved from 0.3 to 5.3
    }
}
