package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Common interface for import libraries that can read {@link Molecule}s from an {@link beldetia.formats.MolInputStream}.
 */
public interface MolImportIface {

	/**
	 * Initialize the importer with an input stream
	 * @param inputStream the source of the structure
	 * @param encoding the encoding of the stream
	 * @throws IOException  if an I/O error occurs
	 */
	void initMolImport(MolInputStream inputStream, String encoding)
			throws IOException;

	/**
	 * Read a molecule from the input stream
	 * @param mol the molecule to be loaded
	 * @return  true if the molecule is loaded, otherwise false
	 * @throws IOException if an I/O error occurs
	 */
	boolean readMol(Molecule mol) throws IOException;

	/**
	 * @return  true if an other molecule is available from the input stream
	 */
	boolean skipToNext();
	
	/**
	 * initialize the molecule to be loaded
	 * @return the new molecule
	 */
	Molecule createMol();

}
