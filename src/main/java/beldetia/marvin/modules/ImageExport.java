package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Draws molecules with MolPainter, for the image formats. It parses the options they share
 * (<code>molconvert -Hg</code>): w, h, scale, atsiz, bondw, #[aa]rrggbb background, H_off,
 * H_hetero, H_heteroterm, H_all, the color schemes, the rendering styles, noantialias and the
 * a/H options of every format.
 * As the module of the "image" format it draws on a given Graphics (callback "drawMolecule",
 * Molecule.draw) and <code>convert</code> gives the picture as an Image; the format modules
 * encode that picture. The callback "getImageSize" gives the size of the picture.
 */
public class ImageExport extends MolExportModule implements CallbackIface, DispOptConstants {
    /** Image size when neither w, h nor scale is given. */
    private static final int DEFAULT_SIZE = 200;

    /**
     * Zero means not given. intValue accepts only 1 and up, so no option can produce 0.
     */
    private int width, height;
    /**
     * Zero means not given. doubleValue returns only positive values.
     */
    private double scale;
    private double atomSize;
    /**
     * NaN means not given, so prepare leaves the painter's own bond width.
     */
    private double bondWidth;
    private Color background;
    /**
     * Null means the painter's default. For rendering, prepare then picks the 2D or 3D default.
     */
    private String implicitH, colorScheme, rendering;
    private boolean antialias;

    private Molecule mol;
    private MolPainter painter;
    private Dimension size;

    public Object open(String format) throws IllegalArgumentException {
        // Every option is reset before super.open, so nothing set for an earlier format carries
        // over to this one.
        width = height = 0;
        scale = 0;
        atomSize = MolPainter.DEFAULT_ATOM_SIZE;
        bondWidth = Double.NaN;
        background = null;
        implicitH = colorScheme = rendering = null;
        antialias = true;
        return super.open(format);
    }

    /**
     * Takes one comma separated option if it is an image option, else leaves it to the options of
     * all formats.
     */
    protected int parseOption(String opts, int idx) throws IllegalArgumentException {
        // An option ends at a blank, comma, newline, carriage return or tab. An empty token is
        // left to the superclass.
        int end = idx;
        while (end < opts.length() && " ,\n\r\t".indexOf(opts.charAt(end)) < 0)
            end++;
        if (end > idx && parseImageOption(opts.substring(idx, end)))
            return end;
        return super.parseOption(opts, idx);
    }

    /**
     * Sets the image option <code>opt</code>.
     * @return false if <code>opt</code> is not an image option
     * @throws IllegalArgumentException if the value of the option is bad
     */
    protected boolean parseImageOption(String opt) throws IllegalArgumentException {
        // The order of the tests matters. A word that names a scheme or style is taken before the
        // prefix tests, and the prefix tests throw instead of falling through, so "scalex" is an
        // error, not an unknown option.
        if (opt.startsWith("H_") && indexOf(IMPLICITH_STYLES, opt.substring(2)) >= 0)
            implicitH = opt.substring(2);
        else if (indexOf(COLOR_SCHEMES, opt) >= 0 || opt.equals("atomset"))
            colorScheme = opt;
        else if (indexOf(RENDERING_STYLES, opt) >= 0)
            rendering = opt;
        else if (opt.equals("noantialias"))
            antialias = false;
        else if (opt.startsWith("scale"))
            scale = doubleValue(opt, 5);
        else if (opt.startsWith("atsiz"))
            atomSize = doubleValue(opt, 5);
        else if (opt.startsWith("bondw"))
            bondWidth = doubleValue(opt, 5);
        else if (opt.startsWith("#"))
            background = colorValue(opt);
        else if (isNumberOption(opt, 'w'))
            width = intValue(opt, 1, 1, Integer.MAX_VALUE);
        else if (isNumberOption(opt, 'h'))
            height = intValue(opt, 1, 1, Integer.MAX_VALUE);
        else
            return false;
        return true;
    }

    /** True if <code>opt</code> is the letter <code>ch</code> followed by a number. */
    protected static boolean isNumberOption(String opt, char ch) {
        // The digit check keeps words such as "wireframe" or a bare "w" from being read as a size.
        return opt.length() > 1 && opt.charAt(0) == ch && Character.isDigit(opt.charAt(1));
    }

    /** The integer from <code>begin</code> on in <code>opt</code>, from min to max. */
    protected static int intValue(String opt, int begin, int min, int max) {
        try {
            // A parse error and an out-of-range value end in the same exception.
            int v = Integer.parseInt(opt.substring(begin));
            if (v >= min && v <= max)
                return v;
        } catch (NumberFormatException e) {
        }
        throw new IllegalArgumentException("Bad image option \"" + opt + "\"");
    }

    private static double doubleValue(String opt, int begin) {
        try {
            double v = Double.parseDouble(opt.substring(begin));
            // Zero, negative values and NaN are all rejected, since NaN > 0 is false.
            if (v > 0)
                return v;
        } catch (NumberFormatException e) {
        }
        throw new IllegalArgumentException("Bad image option \"" + opt + "\"");
    }

    /** "#rrggbb" is opaque, "#aarrggbb" has alpha aa. */
    private static Color colorValue(String opt) {
        // n is the number of hex digits; any count other than 6 or 8 is an error.
        int n = opt.length() - 1;
        if (n == 6 || n == 8) {
            try {
                // Parsed as a long because eight hex digits can exceed the int range. The cast
                // keeps the low 32 bits, so "#80ff0000" gives alpha 0x80 and red 0xff.
                long v = Long.parseLong(opt.substring(1), 16);
                // Six digits get alpha ff, so "#ff0000" is opaque red.
                return new Color((int) (n == 6 ? 0xff000000L | v : v), true);
            } catch (NumberFormatException e) {
            }
        }
        throw new IllegalArgumentException("Bad image option \"" + opt + "\"");
    }

    private static int indexOf(String[] words, String s) {
        for (int i = 0; i < words.length; i++)
            if (words[i].equals(s))
                return i;
        return -1;
    }

    /**
     * Sets up the painter for the molecule after the a/H options: 2D drawings default to wireframe
     * on white, 3D ones to ballstick on black. With w and/or h the molecule is fitted into that size
     * (one given means a square), with scale alone the size fits the molecule.
     * @return the image size
     */
    protected Dimension prepare(Molecule m) {
        mol = preconvert(m, false);
        boolean threeD = mol.getDim() == 3;
        MolPainterCommon common = new MolPainterCommon();
        // A background given as an option wins; otherwise 3D gets black and 2D white.
        common.setBackground(background != null ? background : (threeD ? Color.black : Color.white));
        common.setRendering(rendering != null ? rendering : (threeD ? "ballstick" : "wireframe"));
        if (colorScheme != null)
            common.setColorScheme(colorScheme);
        if (implicitH != null)
            common.setImplicitH(implicitH);
        if (!Double.isNaN(bondWidth))
            common.setBondWidth(bondWidth);
        if (!antialias)
            common.setDispQuality(0);
        painter = new MolPainter(common);
        painter.setAtomSize(atomSize);
        // The painter's bounds hold the atom centers and labels; balls need room for their radius.
        double[] b = painter.preCalcBounds(mol);
        double r = ballMargin(common);
        // The margin is added on every side, so width and height both grow by 2r.
        painter.setBounds(b[0] - r, b[1] + r, b[3] - b[0] + 2 * r, b[1] - b[4] + 2 * r);
        int w = width, h = height;
        // With scale alone, the image takes the size of the scaled bounds, at least 1 x 1.
        if (w == 0 && h == 0 && scale > 0) {
            painter.setScale(scale);
            Rectangle bounds = painter.getBounds();
            w = Math.max(bounds.width, 1);
            h = Math.max(bounds.height, 1);
        } else {
            // Examples: w300 alone gives 300 x 300, h150 alone gives 150 x 150, and neither (with
            // no scale) gives 200 x 200.
            if (w == 0)
                w = h != 0 ? h : DEFAULT_SIZE;
            if (h == 0)
                h = w;
        }
        size = new Dimension(w, h);
        painter.setScreen(size);
        // When scale and a size are both given, the scale is kept instead of fitting the molecule
        // into the size.
        painter.setScale(scale > 0 ? scale : painter.maxScale(size));
        painter.setCentralized(true);
        return size;
    }

    /**
     * The radius of the largest ball drawn (as the painter does) in ballstick and spacefill,
     * else 0.
     */
    private double ballMargin(MolPainterCommon common) {
        int style = common.getRenderingStyle();
        double r = 0;
        // Any other rendering style, or an empty molecule, gives 0.
        if (style == BALLSTICK || style == SPACEFILL) {
            // The largest covalent radius of any atom sets the margin; ballstick then scales it by
            // the ball radius factor.
            for (int i = 0; i < mol.getAtomCount(); i++)
                r = Math.max(r, MolAtom.covalentRadiusOf(mol.getAtom(i).getAtno(), 1));
            if (style == BALLSTICK)
                r *= common.getBallRadius();
        }
        return r;
    }

    /**
     * Paints the prepared molecule.
     * @param clear paint the background first
     */
    protected void paint(Graphics g, boolean clear) {
        // convert passes false because its image is already created with the background color.
        if (clear)
            painter.getCommon().clearRect(g, 0, 0, size.width, size.height);
        MDocument doc = mol.getDocument();
        // A molecule that belongs to a document is painted as the whole document.
        if (doc != null)
            painter.paintDocument(g, doc, null);
        else
            painter.paintMolecule(g, mol);
    }

    /**
     * A translucent background is drawn with images from CreateImage, also behind labels.
     */
    private CreateImage setTransparentMode() {
        CreateImage creator = new CreateImage();
        MolPainterCommon common = painter.getCommon();
        Color bg = common.getBackground();
        // An opaque background leaves the painter in its normal mode. The creator is returned
        // either way.
        if (bg.getAlpha() != 255)
            common.setTransparentMode(bg, creator);
        return creator;
    }

    /**
     * @return the picture of the molecule as a <code>BufferedImage</code> of ARGB pixels
     */
    public Object convert(Molecule m) throws MolExportException {
        Dimension d = prepare(m);
        CreateImage creator = setTransparentMode();
        // The creator callback gets the size and the ARGB background of the image to make.
        Image img = (Image) creator.callback(null, new Object[] {
                d, new Integer(painter.getCommon().getBackground().getRGB())});
        Graphics g = img.getGraphics();
        paint(g, false);
        g.dispose();
        return img;
    }

    /**
     * "getImageSize" with {Molecule, format}: the MolImageSize the format's options give.
     * "drawMolecule" with {Molecule, format, Graphics}: draws the molecule from (0, 0) after
     * <code>open(format)</code>.
     */
    public Object callback(String name, Object arg) {
        // Both callbacks call open with the format first, so that format's options replace any set
        // before.
        Object[] args = (Object[]) arg;
        if ("getImageSize".equals(name)) {
            open((String) args[1]);
            prepare((Molecule) args[0]);
            // getImageSize only prepares; nothing is painted.
            return painter.getImageSize();
        } else if ("drawMolecule".equals(name)) {
            open((String) args[1]);
            prepare((Molecule) args[0]);
            setTransparentMode();
            paint((Graphics) args[2], true);
        }
        return null;
    }

    /**
     * The image without alpha, laid on its background color.
     */
    protected BufferedImage toRGB(Image img) {
        BufferedImage rgb = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = rgb.getGraphics();
        // The mask drops the alpha byte so the fill is opaque. Translucent parts of img are then
        // blended onto this color.
        g.setColor(new Color(painter.getCommon().getBackground().getRGB() & 0xffffff));
        g.fillRect(0, 0, size.width, size.height);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return rgb;
    }

    /**
     * Encodes the image with the ImageIO writer of the format.
     * @param quality compression quality from 0 to 1, or negative for the writer's default
     */
    protected static byte[] encode(RenderedImage img, String type, float quality)
            throws MolExportException {
        // If ImageIO has no writer for the type, next() throws NoSuchElementException, not
        // MolExportException.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(type).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (quality >= 0) {
            // setCompressionQuality requires MODE_EXPLICIT, so the mode has to be set first.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, and the writer is disposed whether or not
        // writing succeeded.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            throw new MolExportException("Cannot write " + type + " image: " + e.getMessage());
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
