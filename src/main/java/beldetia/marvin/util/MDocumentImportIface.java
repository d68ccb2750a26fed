package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Interface for any object that is capable of reading in an MDocument.
 */
public interface MDocumentImportIface extends MolImportIface {
  /**
   * Reads in an MDocument.
   *
   * @param doc the MDocument to read into
   * @return the MDocument read
   * @throws java.io.IOException if reading fails
   */
  public MDocument readDocument(MDocument doc) throws IOException;

  /**
   * Returns the stream for reading.
   * @return the stream for reading
   */
  public MolInputStream getMolInputStream();

}
