package beldetia.formats;

import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MonitorableInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;

/**
 * Handles molecular file (or stream) input.
 *
 */
public class MolImporter {
	private MolInputStream molInputStream = null;
	private MolImportIface molImportModule = null;
	private String molImportModuleOptions = null;
	private boolean molImportModuleInitialized = false;
	private ObjectInputStream objectInputStream = null;
	private File moleculeFile = null;
	private String inputFormat = null;
	private String importOptions = null;
	private int importMetaOptions = 0;
	private boolean queryMode = false;
	private boolean grabbingEnabled = false;
	private String grabbedMoleculeString = null;
	private String molFileHeader = null;
	/**
	 * The encoding of the input molecule file as java.nio.charsets.Charset encoding
	 * tag.
	 */
	private String encoding = null;
	private String fileName = null;
	/** The GUI properties of the last document read, or null. */
	private MPropertyContainer globalProperties = null;

	// cached classes for the reflective constructor lookup
	static Class objectClass;
	static Class inputStreamClass;

	/**
	 * Creates depositary object with no input file or stream specified.
	 */
	public MolImporter() {
	}

	/**
	 * Handy method. Allows using a MolImporter object instead of a
	 * MolInputStream object when simpler calls to import a single molecule are used.
	 * @param is  input stream object to create MolImporter object from
	 */
	public MolImporter(InputStream is)
			throws IOException, MolFormatException {
		init(is, null, null, null);
	}

	public MolImporter(InputStream is, String importOptions)
			throws IOException, MolFormatException {
		this(is, importOptions, null);
	}

	public MolImporter(InputStream is, String importOptions, String encoding)
			throws IOException, MolFormatException {
		init(is, importOptions, null, encoding);
	}

	/**
	 * Opens file and sets import options from specified URL.
	 * @param fileUrl  URL of file - with ?options at the end
	 */
	public MolImporter(String fileUrl)
			throws IOException, MolFormatException {
		this(fileUrl, null, null);
	}

	/**
	 * Opens file and sets import options from specified URL.
	 * @param fileUrl  URL of file - with ?options at the end
	 */
	public MolImporter(String fileUrl, Object monitorParent, String monitorMessage)
			throws IOException, MolFormatException {
		setOptions(null);
		init(fileUrl, monitorParent, monitorMessage, null);
	}

	private void init(final String fileUrl, Object monitorParent, String monitorMessage, String encoding)
			throws IOException, MolFormatException {
		InputStream is = null;
		String[] fileAndOptions = MolLoader.splitFileAndOptions(fileUrl);

		if (fileAndOptions[0].startsWith("http:/") || fileAndOptions[0].startsWith("ftp:/")) {
			URL url = new URL(fileAndOptions[0]);
			URLConnection urlConn = url.openConnection();

			is = urlConn.getInputStream();
			is = new MonitorableInputStream(is, urlConn.getContentLength());
		} else {
			File file = new File(fileAndOptions[0]);
			is = new FileInputStream(file);
			moleculeFile = file;
		}
		this.fileName = fileAndOptions[0];
		if (monitorMessage != null)
			is = createProgressMonitorInputStream(fileAndOptions[0], monitorParent, monitorMessage, is);
		if (fileAndOptions[1] == null)
			fileAndOptions[1] = getOptions();
		init(is, fileAndOptions[1], fileAndOptions[0], encoding);
	}

	/**
	 * Gets the GUI properties (window sizes and the like) of the document
	 * last read by readDoc, as MRV stores them.
	 * @return the properties, or null if the document had none
	 */
	public MPropertyContainer getGlobalProperties() {
		return globalProperties;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Open a molecule file on the fly. Can be used to change the input file/stream
	 * used by an existing MolImporter object.
	 */
	public void setFileName(String fileUrl)
			throws IOException, MolFormatException {
		init(fileUrl, null, null, null);
		this.molImportModuleInitialized = false;
	}

	/**
	 * Opens file with the given import options. If the options do not name
	 * a format, it is taken from the file name.
	 */
	public MolImporter(File moleculeFile, String importOptions)
			throws IOException, MolFormatException {
		init(new FileInputStream(moleculeFile), importOptions, moleculeFile.getName(), null);
	}

	/**
	 * Get the File associated with the input stream.
	 * @return null if the input stream is not associated with a File.
	 */
	public File getFile() {
		return moleculeFile;
	}

	/**
	 * Returns the current molecule import options.
	 * @return string value of current molecule import options
	 */
	public String getOptions() {
		return importOptions;
	}

	/**
	 * Sets the molecule import options.
	 * @param importOptions   import options as one string
	 */
	public void setOptions(String importOptions) {
		this.importOptions = importOptions;
	}

	/**
	 * Is grabbing mode enabled?
	 * Grabbing means grabbing one molecule's file format specific part as one string.
	 * @return true if grabbing mode is enabled, false otherwise
	 */
	public boolean isGrabbingEnabled() {
		return this.grabbingEnabled;
	}

	/**
	 * Enables/disables grabbing mode.
	 * Grabbing means grabbing one molecule's file format specific part as one string.
     * @param flag     true - enables grabbing, false disables grabbing
	 */
	public void setGrabbingEnabled(boolean flag) {
		this.grabbingEnabled = flag;
	}

	/**
	 * Returns current molecule's file format specific part, if grabbing is enabled.
	 */
	public String getGrabbedMoleculeString() {
		return molFileHeader + grabbedMoleculeString;
	}

	/**
	 * Returns whether the multi set meta option is set (see MolLoader.preprocessFormatAndOptions()).
	 */
	public boolean isMultiSet() {
		return (importMetaOptions & 1) != 0;
	}
	
	private InputStream createProgressMonitorInputStream(String filename, Object parentComponent, String message, InputStream is) {
		int j = message.indexOf("%p");
		if (j >= 0)
			message = message.substring(0, j).concat(filename).concat(message.substring(j + 2));
		try {
			// new ProgressMonitorInputStream(parentComponent, message, is), created reflectively
			Class clazz = Class.forName("javax.swing.ProgressMonitorInputStream");
			Class componentClass = Class.forName("java.awt.Component");
			Constructor method = clazz.getConstructor(componentClass, objectClass == null ? objectClass = findClass("java.lang.Object") : objectClass,

			inputStreamClass == null ? inputStreamClass = findClass("java.io.InputStream") : inputStreamClass);

			is = (InputStream) method.newInstance(parentComponent, message, is);
		} catch (Exception exc) {
		}
		return is;
	}

	private void init(InputStream is, String options, String name, String encoding)
			throws IOException, MolFormatException {
		this.encoding = encoding;
		options = setEncoding(options);
		importOptions = options;
		String[] useForClass = MolLoader.splitFormatAndOptions(options);

		importMetaOptions = MolLoader.preprocessFormatAndOptions(useForClass);
		String format = useForClass[0];
		if (format == null)
			format = MolLoader.getFormatFromFileName(name);
		if (is instanceof MolInputStream)
			molInputStream = (MolInputStream) is;
		else
			molInputStream = new MolInputStream(is, format, this.encoding);
		format = molInputStream.getFormat();
		if (format.equals("beldetia.struc.Molecule")) {
			objectInputStream = new ObjectInputStream(molInputStream);
			// only the classes of serialised molecules and their numeric properties are built
			objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"beldetia.struc.**;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Double;!*"));
			molInputStream = null;
			molImportModule = null;
		} else {
			// mol, sdf, rgf, rxn and rdf formats share one import module
			String importModuleName = null;
			String f;

			int colonIndex = format.indexOf(':');

			if (colonIndex >= 0)
				f = format.substring(0, colonIndex);
			else
				f = format;
			if (f.equals("mol") || f.equals("csmol") || f.equals("sdf") || f.equals("cssdf") || f.equals("rgf") || f.equals("csrgf") || f.equals("rxn") || f.equals("csrxn") || f.equals("rdf") || f.equals("csrdf"))
				importModuleName = "MolImport";
			else if (f.equals("smarts")) {
				importModuleName = "SmilesImport";
				useForClass[1] = useForClass[1] == null ? "s" : "s".concat(useForClass[1]);
			} else if (f.equals("cxsmarts")) {
				importModuleName = "CxsmilesImport";
				useForClass[1] = useForClass[1] == null ? "s" : "s".concat(useForClass[1]);
			} else {
				char c = f.charAt(0);

				importModuleName = String.valueOf(c).toUpperCase().concat(f.substring(1)).concat("Import");
			}
			inputFormat = f;
			String moduleClassName = "beldetia.marvin.modules.".concat(importModuleName);
			// the import module class is loaded by name
			try {
				molImportModule = (MolImportIface) (Class.forName(moduleClassName).newInstance());
			} catch (ClassNotFoundException ex) {
				throw new MolFormatException("cannot import " + f + " format");
			} catch (Exception ex) {
				throw new MolFormatException("Internal error: cannot create new " + "instance for the " + f + " importer module");
			}
			molImportModuleOptions = useForClass[1];
		}
	}

	private String setEncoding(String options) {
		if (options == null) {
			return null;
		}
		String[] eAndo = MolLoader.getEncodingFromOptions(options);
		if (this.encoding == null) {
			MolLoader.testEncoding(eAndo[0]);
			this.encoding = eAndo[0];
		}
		return eAndo[1];
	}

	private void initMolImportIfNeeded()
			throws IOException {
		if (!molImportModuleInitialized) {
			String moduleOptions = molImportModuleOptions;
			String format = inputFormat;
			if ((getQueryMode()) && (format.equals("smiles") || format.equals("cxsmiles"))) {
				if (moduleOptions == null)
					moduleOptions = "s";
				else if (!moduleOptions.startsWith("s"))
					moduleOptions = "s".concat(moduleOptions);
			}
			molInputStream.startGrabLines();
			molImportModule.initMolImport(molInputStream, moduleOptions);
			molFileHeader = molInputStream.endGrabLines();
			molImportModuleInitialized = true;
		}
	}

	/**
	 * Returns smarts query mode flag.
	 * @return     true means: smiles and cxsmiles input is read as query
	 */
	public boolean getQueryMode() {
		return this.queryMode;
	}

	/**
	 * Sets smarts query mode flag.
	 * If it is on, smiles and cxsmiles input is read with the "s" (query) import option.
	 * Default: false.
	 * @param value     query mode flag
	 */
	public void setQueryMode(boolean value) {
		this.queryMode = value;
	}

	/**
	 * Reads a molecule from the input stream.
	 */
	public Molecule read()
			throws IOException {
		Molecule mol = null;

		if (objectInputStream != null)
			mol = readMolFromObjectInputStream();
		else
			mol = read(this.molInputStream, this);
		return mol;
	}

	/**
	 * Construct an empty Molecule of appropriate type.
	 * @return null if the Molecule construction is not implemented.
	 * @see #readMol(Molecule)
	 */
	public Molecule createMol()
			throws IOException {
		initMolImportIfNeeded();
		return molImportModule.createMol();
	}

	/**
	 * Helper for read.
	 * Reads a molecule from the moleculeInputStream.
	 * Initialization of the molImportModule is assumed to be appropriate.
	 */
	private static Molecule read(MolInputStream molInputStream, MolImporter parent)
			throws IOException {
		Molecule mol = null;
		Molecule mi = parent.createMol();

		if ((mi = parent.readMol(mi)) != null)
			mol = mi.getSimplifiedMolecule();
		return mol;
	}

	/**
	 * Reads a molecule from the input stream.
	 * @see #read(beldetia.struc.Molecule)
	 */
	public MDocument readDoc(MDocument mdoc, Molecule constructProto)
			throws IOException {
		MDocument mi = mdoc;
		MolImportIface fimp = molImportModule;

		if (objectInputStream != null)
			try {
				Object o = objectInputStream.readObject();
				if (o != null) {
					if (o instanceof MDocument)
						return (MDocument) o;
					else if (o instanceof MoleculeGraph)
						return new MDocument((MoleculeGraph) o);
				}
				throw new IOException("Serialized object " + o + " is not a molecule");
			} catch (EOFException e) {
				return null;
			} catch (java.lang.ClassNotFoundException e) {
				throw new IOException("Serialized object is of unknown class");
			}

		else {
			initMolImportIfNeeded();
			if (isGrabbingEnabled())
				this.molInputStream.startGrabLines();
			if (fimp instanceof MDocumentImportIface) {
				mi = ((MDocumentImportIface) fimp).readDocument(mi);
				this.grabbedMoleculeString = this.molInputStream.endGrabLines();
				globalProperties = mi != null ? mi.getGUIPropertyContainer() : null;
				return mi;
			} else {
				if (mi == null)
					mi = new MDocument(constructProto);
				else
					mi.clear();
				Molecule mmain = (Molecule) mi.getMainMoleculeGraph();
				if (isMultiSet()) {
					mmain = MolLoader.readMultiSet(fimp, mmain);
					this.grabbedMoleculeString = this.molInputStream.endGrabLines();
					return mmain != null ? mi : null;
				}
				boolean success = fimp.readMol(mmain);

				this.grabbedMoleculeString = this.molInputStream.endGrabLines();
				return success ? mi : null;
			}
		}
	}

	/**
	 * Reads a molecule from the input stream.
	 * Use this method if you want to create/read more molecules by one molecule object
	 * allocated only for the first time -> makes faster execution
	 * of repeatedly called read methods.
	 *
	 * @param mi    an input molecule object for all molecules where its contents will be replaced by the read molecule,
	 *
     * @return  the read molecule, or null if no molecule could be read
	 */
	public Molecule readMol(Molecule mi)
			throws IOException {
		if (objectInputStream != null)
			return readMolFromObjectInputStream();

		initMolImportIfNeeded();
		MolImportIface fimp = molImportModule;

		if (isGrabbingEnabled())
			this.molInputStream.startGrabLines();
		if (isMultiSet()) {
			Molecule mol = MolLoader.readMultiSet(fimp, mi);

			this.grabbedMoleculeString = this.molInputStream.endGrabLines();
			return mol;
		} else if (fimp instanceof MDocumentImportIface) {
			MDocument mdoc = mi.getDocument();
			if (mdoc == null) {
				mdoc = new MDocument(mi);
			} else {
				mdoc.clear();
			}
			mdoc = ((MDocumentImportIface) fimp).readDocument(mdoc);
			this.grabbedMoleculeString = this.molInputStream.endGrabLines();
			return mdoc != null ? (Molecule) mdoc.getMainMoleculeGraph() : null;
		}

		boolean success = fimp.readMol(mi);

		this.grabbedMoleculeString = this.molInputStream.endGrabLines();
		return success ? mi : null;
	}

	/**
	 * Reads a molecule from the input stream.
	 * Use this method if you want to create/read more molecules by one molecule object
	 * allocated only for the first time -> makes faster execution
	 * of repeatedly called read methods.
     * @param mol       input/output molecule - an input molecule into which subsequent molecules
	 *                  will be read.
	 * @return      true if a molecule was read, false otherwise
	 */
	public boolean read(Molecule mol)
			throws IOException {
		if (objectInputStream != null) {
			Molecule m = readMolFromObjectInputStream();

			if (m != null) {
				m.clonecopy(mol);
				return true;
			}
			return false;
		}

		initMolImportIfNeeded();
		MolImportIface fimp = molImportModule;
		boolean success = true;

		if (isGrabbingEnabled())
			this.molInputStream.startGrabLines();
		if (isMultiSet()) {
			Molecule mi = MolLoader.readMultiSet(fimp, mol);

			this.grabbedMoleculeString = this.molInputStream.endGrabLines();
			success = mi != null;
		} else if (fimp instanceof MDocumentImportIface) {
			MDocument mdoc = mol.getDocument();
			if (mdoc == null) {
				mdoc = new MDocument(mol);
			}
			mdoc = ((MDocumentImportIface) fimp).readDocument(mdoc);
			this.grabbedMoleculeString = this.molInputStream.endGrabLines();
			success = mdoc != null && (mdoc.getMainMoleculeGraph() == mol);
		} else {
			success = fimp.readMol(mol);
			this.grabbedMoleculeString = this.molInputStream.endGrabLines();
		}
		return success;
	}

	private Molecule readMolFromObjectInputStream()
			throws IOException {
		try {
			Object o = objectInputStream.readObject();
			if (o != null) {
				if (o instanceof MDocument)
					return (Molecule) ((MDocument) o).getMainMoleculeGraph();
				else if (o instanceof Molecule)
					return (Molecule) o;
			}
			throw new IOException("Serialized object " + o + " is not a molecule");
		} catch (EOFException e) {
			return null;
		} catch (java.lang.ClassNotFoundException e) {
			throw new IOException("Serialized object is of unknown class");
		}
	}

	/**
	 * Skips to the next molecule in the input file (stream).
	 * Can be used for instance if the previous molecule caused an error for the import module.
	 * @return     false if an error occured (e.g. end of the file is reached)
	 */
	public boolean skipToNext() {
		if (objectInputStream != null)
			try {
				objectInputStream.readObject();
				return true;
			} catch (IOException ex) {
				return false;
			} catch (java.lang.ClassNotFoundException e) {
				return false;
			}

		try {
			initMolImportIfNeeded();
		} catch (IOException ex) {
			return false;
		}
		return molImportModule.skipToNext();
	}

	/**
	 * Returns current reader offset.
	 */
	public long tell()
			throws IOException {
		return molInputStream.getFilePointer();
	}

	/**
	 * Returns current line number.
	 */
	public int getLineCount() {
		return molInputStream.getLineCount();
	}

	/**
	 * Closes input stream(s).
	 */
	public void close()
			throws IOException {
		if (objectInputStream != null)
			objectInputStream.close();
		else
			molInputStream.close();
	}

	/**
	 * Get the format of the current input stream.
	 * @return null if no valid input stream is set.
	 */
	public String getFormat() {
		if (objectInputStream != null)
			return "beldetia.struc.Molecule";
		return molInputStream != null ? molInputStream.getFormat() : null;
	}

	/**
	 * Handy method to create molecule from a byte array.
     * @see     #importMol(byte[], beldetia.struc.Molecule)
     * @see     #importMol(java.lang.String, beldetia.struc.Molecule)
     * @see     #importMol(java.lang.String)
	 * @throws MolFormatException   if could not create molecule
	 */
	public static Molecule importMol(byte[] ser)
			throws MolFormatException {

		if (ser == null)
			return null;
		MolInputStream mis = null;

		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(ser);

			mis = new MolInputStream(bIn);
			return new MolImporter(mis).read();
		} catch (MolFormatException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw toMolFormatException(e, mis != null ? mis.getLineCount() : 0);
		}
	}

	/**
	 * Handy method to read a molecule from a byte array into the given molecule.
     * @see     #importMol(byte[])
     * @see     #importMol(java.lang.String)
     * @see     #importMol(java.lang.String, beldetia.struc.Molecule)
	 * @throws MolFormatException   if could not create molecule
	 */
	public static boolean importMol(byte[] ser, Molecule mi)
			throws MolFormatException {
		if (ser == null)
			return false;
		MolImporter mimp = null;

		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(ser);

			mimp = new MolImporter(bIn);
			return mimp.read(mi);
		} catch (MolFormatException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw toMolFormatException(e, mimp != null && mimp.molInputStream != null ? mimp.molInputStream.getLineCount() : 0);
		}
	}

	private static MolFormatException toMolFormatException(Exception e, int lineNumber) {
		StringBuffer sb = new StringBuffer();

		if (lineNumber > 0) {
			sb.append("Line " + lineNumber);
			sb.append(": ");
		}
		sb.append(e.toString());
		return new MolFormatException(sb.toString());
	}

	/**
	 * Handy method to create molecule from a molecule block String.
     * @see     #importMol(byte[])
     * @see     #importMol(byte[], beldetia.struc.Molecule)
     * @see     #importMol(java.lang.String, beldetia.struc.Molecule)
	 * @throws MolFormatException
	 */
	public static Molecule importMol(String molStr)
			throws MolFormatException {
		return molStr == null ? null : importMol(molStr.getBytes());
	}

	/**
	 * Handy method to create molecule from a molecule block String.
     * @see     #importMol(byte[], beldetia.struc.Molecule)
     * @see     #importMol(java.lang.String)
     * @see     #importMol(byte[])
	 * @throws MolFormatException
	 */
	public static boolean importMol(String molStr, Molecule mi)
			throws MolFormatException {
		return molStr != null && importMol(molStr.getBytes(), mi);
	}
	
    static Class findClass(String st) {
        try {
            return Class.forName(st);
        } catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
