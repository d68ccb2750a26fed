/*
 * Signals a failed molecule export as an IOException carrying a message.
 */
package beldetia.marvin.util;

import java.io.IOException;

public class MolExportException extends IOException {

  public MolExportException(String message) {
    super(message);
  }
}
