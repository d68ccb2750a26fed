/*
 * Reads molecules from Base64 text, optionally gzip-compressed underneath, by decoding the stream
 * and handing it to an importer for the inner format. initMolImport must run first: it splits the
 * option string, records meta options, builds the decoding stream and creates the inner importer.
 * The read and skip methods then delegate to that importer.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class Base64Import implements MDocumentImportIface {
    private MolInputStream molInputStream;
    private MolImportIface molImporter;
    private int metaOptions = 0;


    public void initMolImport(MolInputStream strm, String opts) throws IOException {
        String[] spl = MolLoader.splitFormatAndOptions(opts);
        metaOptions = MolLoader.preprocessFormatAndOptions(spl);

        String f = strm.getFormat();
        MolInputStream gzipMolStream;
        // The gzip route is taken when the options are "gzip" or start with "gzip:", or when the
        // stream format is "base64:gzip" or starts with "base64:gzip:"; any other input is decoded
        // as Base64 only.
        if ((opts==null || !(opts.equals("gzip") || opts.startsWith("gzip:"))) &&
                (f==null || !(f.equals("base64:gzip") || f.startsWith("base64:gzip:")))){
            gzipMolStream =  new MolInputStream(new Base64InputStream(strm), spl[0]);
        } else{
            // The text after "gzip:" holds the inner format and its options, as for GzipImport.
            String[] split = MolLoader.splitFormatAndOptions(spl[1]);
            // The Base64 decoder sits under the GZIP reader, so decoding happens before
            // decompression.
            gzipMolStream =  new MolInputStream(new GZIPInputStream(new Base64InputStream(strm)), split[0]);
            spl[1] = split[1];
        }

        molImporter = MolLoader.createImporter(gzipMolStream, spl[1]);
        molInputStream = gzipMolStream;
    }

    public boolean readMol(Molecule mol) throws IOException {
        // bit 1: multi-set meta option
        if ((metaOptions & 1)!=0)
            return MolLoader.readMultiSet(molImporter, mol)==mol && mol!=null;
        return molImporter.readMol(mol);
    }

    public MDocument readDocument(MDocument doc) throws IOException {
        // A document-capable inner importer reads the whole document itself.
        if (molImporter instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)molImporter).readDocument(doc);
        }
        // Otherwise, a null document is replaced by one built around a new RgMolecule, and the
        // read fills its main graph. The start and end positions are copied from the molecule, and
        // null is returned on failure.
        if (doc == null) {
            doc = new MDocument(new RgMolecule());
        }
        Molecule m = (Molecule)doc.getMainMoleculeGraph();
        if (this.readMol(m)) {
            doc.setStartPosition(m.getStartPosition());
            doc.setEndPosition(m.getEndPosition());
            return doc;
        }
        return null;
    }

    public Molecule createMol() {
        return molImporter.createMol();
    }

    public boolean skipToNext() {
        return molImporter.skipToNext();
    }

    public MolInputStream getMolInputStream() {
       if (molImporter instanceof MDocumentImportIface) {
           return ((MDocumentImportIface)molImporter).getMolInputStream();
       }
       return molInputStream;
    }
}
