package beldetia.marvin.space;

import beldetia.formats.MolInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The scene in a window (needs a display: Xvfb), driven through its event handler as the viewer drives it. */
class GraphicSceneTest {

    static final String ETHANOL = "ethanol\n  test    3D\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    9.2520    4.9850    0.0240 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   10.5580    5.4200   -0.6050 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   11.5780    4.6750    0.0380 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    JFrame frame;
    GraphicScene scene;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * A 400 x 400 scene in a window, with the molecules of the file read into it and the view
     * reset before the window shows (as an applet's init does): the reset waits for the GL.
     */
    GraphicScene open(Path file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            scene = new GraphicScene();
            frame.add(scene);
            frame.setUndecorated(true);
            frame.setSize(400, 400);
            try {
                scene.getEventHandler().setMultiCellMode(true);
                scene.getEventHandler().readMolecule(new MolInputStream(new FileInputStream(file.toFile())), file.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            scene.resetAll();
            frame.setVisible(true);
        });
        for (int i = 0; i < 100 && !scene.isGLInitialized(); i++) Thread.sleep(50);
        return scene;
    }

    /** Pixels of the region that are not the (black) background. */
    static int painted(BufferedImage image, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                if ((image.getRGB(x, y) & 0xffffff) != 0) n++;
        return n;
    }

    /** Sends a mouse event to the canvas, as AWT does. */
    void mouse(int id, int modifiers, int x, int y) throws Exception {
        Component canvas = scene.getComponent(0);
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
            new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false)));
    }

    /** File › Save image as: the CaptureImage event writes the scene to a PNG with the molecule in it. */
    @Test
    void moleculeFromFileDrawsAndIsSavedAsPng(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("ethanol.mol"), ETHANOL));
        assertEquals(1, scene.getGraphicComponentCount());
        Path png = dir.resolve("scene.png");
        scene.processEvent("CaptureImage", png.toString());

        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(400, image.getWidth());
        assertTrue(painted(image, 100, 100, 200, 200) > 2000, "the molecule is in the middle");
        assertEquals(0, painted(image, 0, 0, 40, 40), "the background is around it");
    }

    /** The secondary structure of a protein whose turn has two residues is drawn as pipes and planks. */
    @Test
    void secondaryStructureWithATwoResidueTurnIsDrawn(@TempDir Path dir) throws Exception {
        String pdb = new String(getClass().getResourceAsStream("/beldetia/marvin/modules/twochains.pdb").readAllBytes())
            .replace("TURN     1 T1  GLY B   4  ALA B   6", "TURN     1 T1  GLY B   4  ALA B   5");
        open(Files.writeString(dir.resolve("shortturn.pdb"), pdb));
        int atoms = painted(scene.getBufferedImage(), 0, 0, 400, 400);
        scene.processEvent("MacroMolecule.SecondaryStructure", "PipeAndPlank");
        assertTrue(painted(scene.getBufferedImage(), 0, 0, 400, 400) > atoms, "the secondary structure is drawn");
    }

    /** One molecule per cell: four molecules grow the scene to 2 x 2; deleting a column keeps the left cells. */
    @Test
    void fourMoleculesFillTwoByTwoCells(@TempDir Path dir) throws Exception {
        String sdf = (ETHANOL + "$$$$\n").repeat(4);
        open(Files.writeString(dir.resolve("four.sdf"), sdf));
        assertEquals(2, scene.getRowCount());
        assertEquals(2, scene.getColumnCount());

        BufferedImage image = scene.getBufferedImage();
        for (int row = 0; row < 2; row++)
            for (int column = 0; column < 2; column++) {
                assertEquals(1, scene.getCell(row * 2 + column).getComponentCount());
                assertTrue(painted(image, column * 200 + 50, row * 200 + 50, 100, 100) > 500, "cell " + row + "," + column);
            }

        GraphicComponent lowerLeft = scene.getCell(2).getComponent(0);
        scene.processEvent("Layout", "Delete column");
        assertEquals(2, scene.getCellCount());
        assertSame(lowerLeft, scene.getCell(1).getComponent(0));
        assertEquals(1, lowerLeft.getId().getCellIndex());
    }

    /** A click on the oxygen (the red atom) selects it alone and shows it in the selection colour (ball and
     *  stick); a click beside the molecule clears the selection. */
    @Test
    void clickOnAtomSelectsIt(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("ethanol.mol"), ETHANOL));
        BufferedImage image = scene.getBufferedImage();
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 0xff) > 150 && ((rgb >> 8) & 0xff) < 60) { sx += x; sy += y; n++; }
            }
        assertTrue(n > 100, "the oxygen is drawn");
        MoleculeComponent ethanol = (MoleculeComponent) scene.getCell(0).getComponent(0);

        mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, (int) (sx / n), (int) (sy / n));
        assertTrue(ethanol.isSelectedAtom(2));
        assertEquals(1, ethanol.selectedAtomCount());
        image = scene.getBufferedImage();
        int pink = 0;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 0xff) > 150 && ((rgb >> 8) & 0xff) < 100 && (rgb & 0xff) > 100) pink++;
            }
        assertTrue(pink > 100, "the selected oxygen is pink");

        mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 10, 10);
        assertEquals(0, ethanol.selectedAtomCount());
    }

    /** Centre of the pixels whose red, green and blue pass the test. */
    static int[] centre(BufferedImage image, java.util.function.IntPredicate rgb) {
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (rgb.test(image.getRGB(x, y))) { sx += x; sy += y; n++; }
        assertTrue(n > 100, "the atom is drawn");
        return new int[] {(int) (sx / n), (int) (sy / n)};
    }

    /** A measurement left after one atom, then another: a distance, then the angle of the nitrogen, carbon and
     *  oxygen; an angle, then the distance of the nitrogen and oxygen. */
    @Test
    void angleAfterAnUnfinishedDistance(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("aminomethanol.mol"), "aminomethanol\n  test              3D\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "   -1.2000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n"));
        BufferedImage image = scene.getBufferedImage();
        int[] o = centre(image, rgb -> ((rgb >> 16) & 0xff) > 150 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60);
        int[] n = centre(image, rgb -> (rgb & 0xff) > 150 && ((rgb >> 16) & 0xff) < 100);
        int[] c = {(o[0] + n[0]) / 2, (o[1] + n[1]) / 2 - (n[0] - o[0]) * 7 / 24};

        scene.getEventHandler().measure("Distance", true);
        mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, o[0], o[1]);
        scene.getEventHandler().measure("Angle", true);
        for (int[] atom : new int[][] {n, c, o})
            mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, atom[0], atom[1]);
        beldetia.marvin.space.monitor.AngleMonitor angle = (beldetia.marvin.space.monitor.AngleMonitor) scene.getCell(0).getComponent(1);
        assertEquals(2 * Math.toDegrees(Math.atan2(1.2, 0.7)), angle.measurement(), 0.01);

        scene.getEventHandler().measure("Angle", true);
        mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, c[0], c[1]);
        scene.getEventHandler().measure("Distance", true);
        for (int[] atom : new int[][] {n, o})
            mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, atom[0], atom[1]);
        assertEquals(2.4, ((beldetia.marvin.space.monitor.DistanceMonitor) scene.getCell(0).getComponent(3)).measurement(), 0.01);
    }

    /** Dragging with the left button rotates the molecule, with the middle button it zooms out. */
    @Test
    void dragsRotateAndZoom(@TempDir Path dir) throws Exception {
        open(Files.writeString(dir.resolve("ethanol.mol"), ETHANOL));
        BufferedImage before = scene.getBufferedImage();

        mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 200, 200);
        mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, 200, 260);
        mouse(MouseEvent.MOUSE_RELEASED, 0, 200, 260);
        BufferedImage rotated = scene.getBufferedImage();
        int changed = 0;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (before.getRGB(x, y) != rotated.getRGB(x, y)) changed++;
        assertTrue(changed > 1000, "rotated");

        mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON2_DOWN_MASK, 200, 200);
        mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON2_DOWN_MASK, 200, 230);
        mouse(MouseEvent.MOUSE_RELEASED, 0, 200, 230);
        BufferedImage zoomed = scene.getBufferedImage();
        assertTrue(painted(zoomed, 0, 0, 400, 400) < painted(rotated, 0, 0, 400, 400) / 2, "zoomed out");
    }
}
