/*
 * Decompresses a gzip input stream and hands it to the importer that MolLoader creates for the
 * format named in the options. initMolImport must run first, and the other methods then delegate
 * to that importer. When the importer cannot read documents, readDocument falls back to reading
 * one molecule into the document's main graph.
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

public class GzipImport implements MDocumentImportIface {
	private MolInputStream molInputStream;
	private MolImportIface molImporter;
	private int metaOptions = 0;

	public void initMolImport(MolInputStream in, String opt) throws IOException {
		String[] molcom = MolLoader.splitFormatAndOptions(opt);
		metaOptions = MolLoader.preprocessFormatAndOptions(molcom);
		MolInputStream mis = new MolInputStream(new GZIPInputStream(in), molcom[0]);
		molImporter = MolLoader.createImporter(mis, molcom[1]);
		molInputStream = mis;
	}

	public boolean readMol(Molecule mol) throws IOException {
		// multiset meta option
		if ((metaOptions & 1) != 0) {
			// True only when a molecule was read into this same object.
			return MolLoader.readMultiSet(molImporter, mol) == mol && mol != null;
		} else {
			return molImporter.readMol(mol);
		}
	}

	public MDocument readDocument(MDocument doc) throws IOException {
		if (molImporter instanceof MDocumentImportIface){
			return ((MDocumentImportIface)molImporter).readDocument(doc);
		} else{
			if (doc == null) {
				doc = new MDocument(new RgMolecule());
			}
			// The main graph must be a Molecule. Its stream positions are copied to the document,
			// and the result is null when readMol reports false.
			Molecule mol = (Molecule)doc.getMainMoleculeGraph();
			if (readMol(mol)) {
				doc.setStartPosition(mol.getStartPosition());
				doc.setEndPosition(mol.getEndPosition());
			} else {
				doc = null;
			}
			return doc;
		}
	}

	public Molecule createMol() {
		return molImporter.createMol();
	}

	public boolean skipToNext() {
		return molImporter.skipToNext();
	}

	public MolInputStream getMolInputStream() {
		// Document-capable importers report their own stream; otherwise this is the decompressing
		// stream opened in initMolImport.
		if (molImporter instanceof MDocumentImportIface){
			return ((MDocumentImportIface)molImporter).getMolInputStream();
		} else{
			return molInputStream;
		}
	}
}
