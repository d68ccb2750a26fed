/*
 * Writes the molecule picture from ImageExport as JPEG bytes; open resets the quality to 90 so
 * each export starts from that default unless a Q option, 0 to 100, sets it.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;

/**
 * Writes JPEG images. Option: Q&lt;quality&gt;, 0 to 100, default 90.
 */
public class JpegExport extends ImageExport {
    private int quality;

    public Object open(String format) throws IllegalArgumentException {
        quality = 90;
        return super.open(format);
    }

    protected boolean parseImageOption(String opt) throws IllegalArgumentException {
        if (isNumberOption(opt, 'Q')) {
            quality = intValue(opt, 1, 0, 100);
            return true;
        }
        return super.parseImageOption(opt);
    }

    public Object convert(Molecule mol) throws MolExportException {
        // JPEG has no alpha, so toRGB lays the picture on its background color first; Q75 gives
        // compression quality 0.75.
        return encode(toRGB((Image) super.convert(mol)), "jpeg", quality / 100f);
    }
}
