package beldetia.formats;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes molecules to one stream, either through a format export module as text or bytes, or as
 * serialized Java objects when the format is "beldetia.struc.Molecule".
 */
public class MolExporter {
	private OutputStream outputStream;
	private OutputStreamWriter printWriter;
	private MolExportModule exportModule;
	private ObjectOutputStream objectOutputStream;
	private String format;
	/**
	 * Counts only molecules written through an export module; serialized writes do not increment
	 * it.
	 */
	private long writeCount;
	private boolean useSystemLineSeparator;

	/**
	 * Constructor for exporter that writes all molecules to the specified output stream.
	 * @param os   OutputStream where the molecule are written to
	 * @param format  export format
	 * @exception MolFormatException   exporter module for the specific file type does not exist
	 * @exception IOException   I/O error occured during the method call
	 */
	public MolExporter(OutputStream os, String format)
			throws MolFormatException, IOException, IllegalArgumentException {
		// No property names and no explicit encoding, so the module's default encoding applies
		// unless the format options set one.
		init(os, format,false, null, null);
	}

	/**
	 * Constructor for exporter that writes all molecules to the specified output stream.
	 * @param os   OutputStream where the molecule are written to
	 * @param format  export format
	 * @param useSystemLineSeparator   If it is true, strings are written line by line,
	 *                                 if it is false they are written at once.
     * @param  propertyNames  property names to export
	 * @exception MolFormatException   exporter module for the specific file type does not exist
	 * @exception IOException   I/O error occured during the method call
	 */
	public MolExporter(OutputStream os, String format, boolean useSystemLineSeparator, String[] propertyNames)
			throws MolFormatException ,IOException, IllegalArgumentException {
		init(os, format, useSystemLineSeparator, propertyNames, null);
	}

	/**
	 * Constructor for exporter that writes all molecules to the specified output stream.
	 * @param os   OutputStream where the molecule are written to
	 * @param format  export format
	 * @param encoding  encoding to use
	 * @exception MolFormatException   exporter module for the specific file type does not exist
	 * @exception IOException   I/O error occured during the method call
	 */
	public MolExporter(OutputStream os, String format, String encoding)
			throws MolFormatException, IOException, IllegalArgumentException {
		init(os, format, false, null, encoding);
	}

	/**
	 * Constructor for exporter that writes all molecules to the specified output stream.
	 * @param os   OutputStream where the molecule are written to
	 * @param format  export format
	 * @param propertyNames  property names to export
	 * @param useSystemLineSeparator   If it is true, strings are written line by line,
	 *                                 if it is false they are written at once.
	 * @param encoding  encoding to use
	 * @exception MolFormatException   exporter module for the specific file type does not exist
 	 * @exception IOException   I/O error occured during the method call
	 */
	public MolExporter(OutputStream os, String format, boolean useSystemLineSeparator, String[] propertyNames, String encoding)
			throws MolFormatException, IOException, IllegalArgumentException {
		init(os, format, useSystemLineSeparator, propertyNames, encoding);
	}

	/**
     * Called from constructors
     * */
	private void init(OutputStream os, String format, boolean useSystemLineSeparator, String[] propertyNames, String encoding)
          throws MolFormatException , IOException, IllegalArgumentException {

		// Kept so that byte[] output from the module can bypass the writer.
		outputStream = os;
		this.useSystemLineSeparator = useSystemLineSeparator;

		// Only the part before the first colon selects the module, e.g. "smiles:u" selects
		// "smiles"; the full string with options still goes to setEncoding below.
		int colonPos = format.indexOf(':');
        this.format = format.substring(0,
                colonPos >= 0 ? colonPos : format.length());
        // Serialized mode writes the Java stream header to os at once; no module and no writer are
        // created.
        if (this.format.equals("beldetia.struc.Molecule")) {
            objectOutputStream = new ObjectOutputStream(os);
            exportModule = null;
        } else if ((exportModule = MolExportModule.loadMarvinModule(this.format)) == null)
            throw new MolFormatException("Cannot export in \"" + this.format + "\" format.");
        if (exportModule != null) {
            String exportFormat,moduleEncoding;
            StringBuffer pNameOptions;
            // The module strips or applies an encoding option and returns the format string to
            // open with; an encoding found in the options overrides the one passed in.
            exportFormat = exportModule.setEncoding(format,encoding);
            if ((moduleEncoding = exportModule.getEncoding()) != null)
                encoding = moduleEncoding;
            if (propertyNames != null && (exportFormat.startsWith("smiles") || exportFormat.startsWith("smarts")
		    || exportFormat.startsWith("cxsmiles") || exportFormat.startsWith("cxsmarts"))) {
                pNameOptions = new StringBuffer();
                // Property names are added as a "T" option: "smiles" with names A and B becomes
                // "smiles:T:A:B", and "smiles:u" becomes "smiles:u,T:A:B".
                pNameOptions.append(exportFormat.indexOf(':') >= 0 ? ",T" : ":T");
                for (int i = 0; i < propertyNames.length; i++) {
                    pNameOptions.append(":");
                    pNameOptions.append(propertyNames[i]);
                }
                exportFormat = exportFormat + pNameOptions.toString();
            }
			if (encoding == null)
				printWriter = new OutputStreamWriter(os);
			else
				printWriter = new OutputStreamWriter(os,encoding);
			// The header goes out before open(), so the column titles come first. Only smiles and
			// smarts get a leading title; every property name follows a tab.
			if (propertyNames != null) {
				if (this.format.equals("smiles"))
					printWriter.write("SMILES", 0, "SMILES".length());
				else if (this.format.equals("smarts"))
					printWriter.write("SMARTS", 0, "SMARTS".length());
				for (int i = 0; i < propertyNames.length; i++)
					printWriter.write("\t" + propertyNames[i], 0, propertyNames[i].length() + 1);
				// The header always ends with '\n'; only the at-once mode flushes it right away.
				if (this.useSystemLineSeparator)
					printWriter.write('\n');
				else {
					printWriter.write('\n');
					printWriter.flush();
				}
			}
			// Text or bytes the module emits when opening come after the header.
			writeObject(exportModule.open(exportFormat));
		}
		writeCount = 0;
	}

	/**
	 * get the format of export
	 * @return format of export
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Write a molecule into the output stream
	 * @param mol  molecule to write
     * @throws  IOException
	 */
	public void write(Molecule mol) throws IOException {
        // Module output goes through writeObject, which flushes after every molecule.
        if (exportModule != null) {
            writeObject(exportModule.convert(mol));
            writeCount++;
		} else if (objectOutputStream != null)
            objectOutputStream.writeObject(mol.clone());
        else
            throw new IOException("MolExporter cannot write into closed file");
	}


	/**
	 * Closes the output stream
	 * @exception IOException   I/O error occured during the method call
	 */
	public void close() throws IOException {
        // Writes the module's trailing output. In the module path, neither the writer nor the
        // underlying stream is closed here, so the caller still owns os.
        if (exportModule != null) {
			writeObject(exportModule.close());
			// Clearing the fields makes a second close() do nothing and makes write() throw.
			exportModule = null;
        } else if (objectOutputStream != null) {
            objectOutputStream.close();
            objectOutputStream = null;
        }
	}

	/**
	 * Finalizer calls close() method if not yet called
	 * @exception IOException   I/O error occured during the method call
	 */
	protected void finalize() throws IOException {
		// Skipped when close() already ran, so trailing output is not written twice.
		if (exportModule != null || objectOutputStream != null)
			close();
	}

	/**
	 * Writes String or byte array into the output stream.
	 * Strings are written line by line if useSystemLineSeparator is set,
	 * otherwise at once, followed by a '\n' if they do not end with one.
	 */
	private void writeObject(Object obj) throws IOException {
		// A null from the module means there is nothing to write.
		if (obj == null)
			return;
		if (obj instanceof String) {
			String s = (String)obj;

			// With s = "a\nb", this writes "a\n" and then "b". No '\n' is added at the end in this
			// mode. An empty string writes nothing.
			if (useSystemLineSeparator) {
				int lastPos = 0;

				do {
					int beg = s.indexOf('\n', lastPos);
					if (beg == -1)
						beg = s.length();
					printWriter.write(s, lastPos, Math.min(beg + 1, s.length()) - lastPos);
					lastPos = beg + 1;
				} while (lastPos < s.length());
				// Strings are flushed every time, so later byte[] writes that go straight to
				// outputStream do not overtake buffered text.
				printWriter.flush();
			} else {
				printWriter.write(s, 0, s.length());
				if ( ! s.endsWith("\n"))
					printWriter.write('\n');
				printWriter.flush();
			}
		} else if (obj instanceof byte[]) {
			final byte[] buf = (byte[])obj;

			outputStream.write(buf);
			outputStream.flush();
		}
	}
}
