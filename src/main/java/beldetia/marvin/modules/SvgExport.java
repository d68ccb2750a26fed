package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * Writes SVG documents with the SVG generator of Apache Batik.
 */
public class SvgExport extends ImageExport {
    /**
     * @return the SVG document as text
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Batik is used only from here on (in Svg), so that without it this module still loads
        // and the NoClassDefFoundError tells molconvert that Batik is missing.
        return Svg.draw(this, prepare(mol));
    }

    /**
     * A nested class is loaded only when draw first runs, which keeps Batik classes out of
     * SvgExport itself.
     */
    private static class Svg {
        static String draw(SvgExport exporter, Dimension size) throws MolExportException {
            Document doc;
            try {
                // An empty DOM document serves only as the factory for the SVG elements Batik
                // generates.
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                throw new MolExportException(e.getMessage());
            }
            SVGGraphics2D g = new SVGGraphics2D(doc);
            // The canvas size becomes the width and height of the SVG root element.
            g.setSVGCanvasSize(size);
            exporter.paint(g, true);
            StringWriter out = new StringWriter();
            try {
                // true makes Batik write styles as CSS style attributes.
                g.stream(out, true);
            } catch (IOException e) {
                // Checked exceptions are passed on as MolExportException carrying their message
                // only.
                throw new MolExportException(e.getMessage());
            }
            return out.toString();
        }
    }
}
