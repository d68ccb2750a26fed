/*
 * Draws acetone and two small 3D XYZ molecules through the molconvert command line,
 * Molecule.toBinFormat, Molecule.draw and MolPainter. The output is decoded with ImageIO, by raw
 * PPM bytes, or as an SVG DOM, and the tests check image size, background colour, alpha,
 * compression size, colours and left-right symmetry. The ink and hasRed helpers measure drawn
 * content by comparing pixels against the corner colour or a red threshold. Within a test, each
 * molconvert call writes the same output path, so its bytes are read at once.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolConverter;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.painter.AtomLabeller;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class ImageExportTest {

    /** Acetone: C1 and C4 are equivalent. */
    static final String ACETONE = "acetone\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "   -0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    0.8250    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\nM  END\n";

    /** An O atom straight in front of an N atom. */
    static final String FRONT_O = "2\nO in front of N\nO 0.0 0.0 1.0\nN 0.0 0.0 -1.0\n";

    /** Linear carbon dioxide along x, symmetric about its centre. */
    static final String CO2 = "3\nCO2\nO -1.16 0.0 0.0\nC 0.0 0.0 0.0\nO 1.16 0.0 0.0\n";

    /** Writes the input, runs molconvert with -o and returns the output file's bytes. */
    static byte[] molconvert(Path dir, String input, String name, String format) throws Exception {
        // The same out file is reused, so each conversion overwrites the previous one.
        Path in = Files.writeString(dir.resolve(name), input);
        Path out = dir.resolve("out");
        try {
            // mainWithoutExit reports its exit status through a RuntimeException with message
            // "molconvert exit:N".
            MolConverter.mainWithoutExit(new String[] {format, in.toString(), "-o", out.toString()});
        } catch (RuntimeException e) {
            // Only status 0 is ignored; any other status is rethrown, which badOptionsAreRejected
            // relies on to see "exit:1".
            if (!"molconvert exit:0".equals(e.getMessage()))
                throw e;
        }
        return Files.readAllBytes(out);
    }

    static Molecule mol(String text) throws Exception {
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII))).read();
    }

    static BufferedImage image(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Number of pixels that differ from the one at (0, 0). */
    static int ink(BufferedImage img) {
        // The top-left pixel is taken as the background, so every check using ink assumes the
        // drawing leaves that corner empty.
        int bg = img.getRGB(0, 0), n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (img.getRGB(x, y) != bg)
                    n++;
        return n;
    }

    /** True if some pixel is clearly red (the O atom of the drawing). */
    static boolean hasRed(BufferedImage img) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y));
                // A pixel counts as red when red is above 200 and both green and blue are below
                // 80.
                if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80)
                    return true;
            }
        return false;
    }

    @Test
    void pngOfTheGivenSizeAndBackground(@TempDir Path dir) throws Exception {
        BufferedImage img = image(molconvert(dir, ACETONE, "a.mol", "png:w300,h200,#ffffff00"));
        assertEquals(300, img.getWidth());
        assertEquals(200, img.getHeight());
        // An eight-digit colour is read as alpha then RGB, so #ffffff00 gives opaque yellow,
        // 0xffffff00.
        assertEquals(0xffffff00, img.getRGB(0, 0));
        assertTrue(ink(img) > 300);
        assertTrue(hasRed(img));
    }

    @Test
    void pngBitsAndCompression(@TempDir Path dir) throws Exception {
        BufferedImage img = image(molconvert(dir, ACETONE, "a.mol", "png:b32,#00ffffff"));
        // With no w option, the image is 200 pixels wide.
        assertEquals(200, img.getWidth());
        // #00ffffff has alpha 00, so the top byte of the background pixel is 0.
        assertEquals(0, img.getRGB(0, 0) >>> 24);
        // Without b32, the PNG has no alpha channel.
        assertTrue(image(molconvert(dir, ACETONE, "a.mol", "png:w50")).getColorModel().hasAlpha() == false);
        int z0 = molconvert(dir, ACETONE, "a.mol", "png:Z0").length;
        int z9 = molconvert(dir, ACETONE, "a.mol", "png:Z9").length;
        // The uncompressed Z0 file must be more than twice the size of the Z9 file.
        assertTrue(z0 > 2 * z9, z0 + " " + z9);
    }

    @Test
    void jpegQuality(@TempDir Path dir) throws Exception {
        byte[] q95 = molconvert(dir, ACETONE, "a.mol", "jpeg:w300,h200,Q95");
        byte[] q10 = molconvert(dir, ACETONE, "a.mol", "jpeg:w300,h200,Q10");
        assertEquals(300, image(q95).getWidth());
        assertTrue(q95.length > q10.length);
        assertTrue(hasRed(image(q95)));
    }

    @Test
    void msbmpAndPpm(@TempDir Path dir) throws Exception {
        BufferedImage bmp = image(molconvert(dir, ACETONE, "a.mol", "msbmp:w120,h90,#0000ff"));
        assertEquals(120, bmp.getWidth());
        // A six-digit colour gives an opaque background: #0000ff reads back as 0xff0000ff.
        assertEquals(0xff0000ff, bmp.getRGB(0, 0));
        assertTrue(ink(bmp) > 100);

        byte[] ppm = molconvert(dir, ACETONE, "a.mol", "ppm:w120,h90,#0000ff");
        String header = "P6\n120 90\n255\n";
        assertEquals(header, new String(ppm, 0, header.length(), StandardCharsets.US_ASCII));
        // A P6 file holds three bytes per pixel after its header: 3 × 120 × 90 = 32400 bytes.
        assertEquals(header.length() + 3 * 120 * 90, ppm.length);
        // The first pixel holds the blue background as the bytes 0, 0, 255.
        assertArrayEquals(new byte[] {0, 0, (byte) 255}, java.util.Arrays.copyOfRange(ppm, header.length(), header.length() + 3));
    }

    @Test
    void svgDocument(@TempDir Path dir) throws Exception {
        byte[] svg = molconvert(dir, ACETONE, "a.mol", "svg:w300,h200");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // This Xerces feature stops the parser loading the external DTD named in the SVG, so
        // parsing needs no network.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        org.w3c.dom.Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement();
        assertEquals("svg", root.getTagName());
        assertEquals("300", root.getAttribute("width"));
        assertEquals("200", root.getAttribute("height"));
        assertTrue(root.getElementsByTagName("text").getLength() > 0);
        // Acetone has three bonds, so at least three path or line elements are expected.
        assertTrue(root.getElementsByTagName("path").getLength() + root.getElementsByTagName("line").getLength() >= 3);
    }

    @Test
    void badOptionsAreRejected(@TempDir Path dir) throws Exception {
        // Through molconvert, a zero width becomes exit status 1 instead of an exception.
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> molconvert(dir, ACETONE, "a.mol", "png:w0"));
        assertEquals("molconvert exit:1", e.getMessage());
        Molecule m = mol(ACETONE);
        // toBinFormat rejects each malformed option string directly with IllegalArgumentException,
        // including a scale with no number.
        for (String f : new String[] {"png:foo", "png:b16", "jpeg:Q101", "png:#12345", "png:scale"})
            assertThrows(IllegalArgumentException.class, () -> m.toBinFormat(f), f);
    }

    @Test
    void scaleAloneSizesTheImage() throws Exception {
        Molecule m = mol(ACETONE);
        // getImageSize works out the size that toBinFormat will draw; with only a scale given, the
        // width and height follow from the molecule's extent.
        MolImageSize s = m.getImageSize("png:scale30");
        MolImageSize big = m.getImageSize("png:scale60");
        BufferedImage img = image(m.toBinFormat("png:scale30"));
        assertEquals(s.width, img.getWidth());
        assertEquals(s.height, img.getHeight());
        assertEquals(30, s.scale, 1e-9);
        // Doubling the scale must give more than 1.8 times the width, while scale 30 stays under
        // the 200-pixel default.
        assertTrue(big.width > 1.8 * s.width && s.width < 200, s + " " + big);
        // With only a width given, the height comes out equal to it.
        assertEquals(100, m.getImageSize("png:w100").height);
    }

    @Test
    void drawOnGraphics() throws Exception {
        BufferedImage img = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // draw fills the caller's Graphics with the background colour as well as drawing the
        // molecule.
        mol(ACETONE).draw(g, "w120,h100,#00ff00");
        g.dispose();
        assertEquals(0xff00ff00, img.getRGB(0, 0));
        assertTrue(hasRed(img));
    }

    @Test
    void threeDimensionalBallstickAndSpacefill(@TempDir Path dir) throws Exception {
        for (String style : new String[] {"ballstick", "spacefill"}) {
            // The O at z = +1 is in front of the N, so the centre pixel shows the red oxygen on a
            // black background.
            BufferedImage img = image(molconvert(dir, FRONT_O, "o.xyz", "png:w100,h100," + style));
            assertEquals(0xff000000, img.getRGB(0, 0), style);
            Color c = new Color(img.getRGB(50, 50));
            assertTrue(c.getRed() > 2 * c.getBlue(), style + " " + c);
        }
    }

    @Test
    void threeDimensionalDrawingIsCentred(@TempDir Path dir) throws Exception {
        for (String style : new String[] {"ballstick", "wireframe"}) {
            BufferedImage img = image(molconvert(dir, CO2, "c.xyz", "png:w200,h100," + style));
            // Starting left at the width and right at -1 means the first drawn pixel sets both
            // bounds.
            int bg = img.getRGB(0, 0), left = img.getWidth(), right = -1;
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++)
                    if (img.getRGB(x, y) != bg) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            // The margins on the two sides must agree within 3 pixels; for example, with a width
            // of 200 and left = 40, right must be about 159.
            assertEquals(left, img.getWidth() - 1 - right, 3, style);
        }
    }

    @Test
    void atomNumbersAndGraphInvariants() throws Exception {
        Molecule m = mol(ACETONE);
        MolPainterCommon common = new MolPainterCommon();
        common.setAtomNumbersVisible(true);
        common.setGrinvVisible(true);
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.setMol(m);
        // Labels begin "_{", then the 1-based atom number, then a comma; substring(4) drops that
        // prefix, which holds for one-digit numbers.
        String l1 = labeller.getLabels(m.getAtom(0), 0), l2 = labeller.getLabels(m.getAtom(1), 0);
        String l4 = labeller.getLabels(m.getAtom(3), 0);
        assertTrue(l1.startsWith("_{1,") && l4.startsWith("_{4,"), l1 + " " + l4);
        // The two end carbons are equivalent, so the rest of their labels match, while the central
        // carbon's differs.
        assertEquals(l1.substring(4), l4.substring(4));
        assertNotEquals(l1.substring(4), l2.substring(4));

        // Turning atom numbers on must add more than 20 drawn pixels.
        assertTrue(paintInk(m, true) > paintInk(m, false) + 20);
    }

    /**
     * The canvas, scale, centring and bounds are fixed, so the only difference between the two
     * paintings is whether numbers are shown.
     */
    static int paintInk(Molecule m, boolean numbers) {
        MolPainterCommon common = new MolPainterCommon();
        common.setAtomNumbersVisible(numbers);
        MolPainter painter = new MolPainter(common);
        painter.setBoundsFor(m, false);
        Dimension d = new Dimension(200, 150);
        painter.setScreen(d);
        painter.setScale(30);
        painter.setCentralized(true);
        BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, d.width, d.height);
        painter.paintMolecule(g, m);
        g.dispose();
        return ink(img);
    }
}
