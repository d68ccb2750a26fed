package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;

/**
 * Writes Windows bitmap (BMP) images of 24 bits per pixel.
 */
public class MsbmpExport extends ImageExport {
    public Object convert(Molecule mol) throws MolExportException {
        // The image is turned to RGB first, since the bitmap written holds 24 bits per pixel.
        return encode(toRGB((Image) super.convert(mol)), "bmp", -1);
    }
}
