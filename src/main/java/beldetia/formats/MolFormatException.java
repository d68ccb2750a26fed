/*
 * An IOException subtype, so callers catching IOException also catch these format and
 * import/export failures.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {
    public MolFormatException () {
		super();
    }

    public MolFormatException (String message) {
		super(message);
    }
}
