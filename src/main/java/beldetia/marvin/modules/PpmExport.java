/*
 * Renders the molecule through the inherited image conversion, flattens it to RGB, and returns a
 * binary PPM byte array: a text header with width, height and maximum 255, then three bytes per
 * pixel, row by row.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Writes binary PPM (portable pixmap, P6) images.
 */
public class PpmExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
        BufferedImage img = toRGB((Image) super.convert(mol));
        int w = img.getWidth(), h = img.getHeight();
        // Sized at three bytes per pixel plus header room, for example 15020 for 100 by 50.
        ByteArrayOutputStream out = new ByteArrayOutputStream(3 * w * h + 20);
        byte[] header = ("P6\n" + w + " " + h + "\n255\n").getBytes();
        out.write(header, 0, header.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                // write(int) keeps only the low eight bits, so shifts 16 and 8 give red and green.
                out.write(rgb >> 16);
                out.write(rgb >> 8);
                out.write(rgb);
            }
        }
        return out.toByteArray();
    }
}
