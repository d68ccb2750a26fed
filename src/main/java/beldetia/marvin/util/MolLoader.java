/*
 * Resolves a source given as a stream, file path, URL or inline molecule text, then on its own
 * thread either parses molecules with a format-specific importer or hands the stream to a script
 * module, and reports back through CallbackIface. A constructor fixes the source (init picks file,
 * URL or inline contents), startThread runs run(), and run opens the stream, reads, closes it and
 * sends "MolLoaderFinished" unless die() was called. The iamDead flag is shared between the caller
 * and the loader thread and is rechecked after each step, so a discarded loader stops without
 * calling back. Static helpers parse format prefixes, options, encodings and file extensions and
 * build importers by class name.
 */
package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *   Loads molecules or scripts from a file, URL, stream or string
 *   in a thread of its own.
 */
public class MolLoader implements Runnable {

    /**
     * Bit returned by preprocessFormatAndOptions when the options start with "MULTISET"; loadMol
     * then fuses all read molecules into one.
     */
    public static final int MULTISET = 0x1;

    public static final long MOL_ID = -1L;
    public static final long ADD_ID = -2L;
    public static final int TMPL_MIN = 1 << 16;
    public static final int USRTMPL_MIN_INDEX = 128;
    public static final int USRTMPL_MAX_INDEX = 255;
    /**
     * Equals 65536 + 256 = 65792; loadMol treats ids from TMPL_MIN (65536) up to this value as the
     * range that gives MDL importers the "Xsg" option.
     */
    public static final int TMPL_X = (1 << 16) + (1 << 8);
    public static final int TMPL_MAX = TMPL_X;
    /**
     * Equals 65793, one above TMPL_X.
     */
    public static final int ABBREVGROUPS = (1 << 16) + (1 << 8) + 1;

    private static final String[] MDL_FORMATS;
    private static final String[] MOLFILE_EXTS;
    private static final String[] IN_FORMATS;

    /**
     * Incremented by each constructor and decremented in finalize, so it counts loaders not yet
     * finalized rather than running threads.
     */
    private static int numberOfInstances = 0;

    static {
        // Each name below goes into MOLFILE_EXTS twice: at index i as is and at index i + n with
        // ".gz" appended, so the first half holds plain extensions and the second half gzipped
        // ones.
        String s = "mrv abbrevgroup csmol csrdf csrxn cssdf t cxsmiles cxsmarts "
                + "cxsmi cxsma jtf mol rd rdf rxn sd sdf cml "
                + "mol2 syb pdb smi smiles sma smarts xyz cub cube inchi";
        StringTokenizer stok = new StringTokenizer(s);
        int n = stok.countTokens();
        MOLFILE_EXTS = new String[2 * n];

        for (int i = 0; i < n; i++) {
            String name = stok.nextToken();

            MOLFILE_EXTS[i] = name;
            MOLFILE_EXTS[i + n] = name.concat(".gz");
        }

        // Format names that share the MDL importer; isMDLFormat compares against them after
        // stripping options.
        stok = new StringTokenizer("mol csmol sdf cssdf rgf csrgf rxn csrxn rdf csrdf");
        MDL_FORMATS = new String[stok.countTokens()];

        for (int i = 0; stok.hasMoreTokens(); i++) {
            MDL_FORMATS[i] = stok.nextToken();
        }

        // Bare format names that splitFormatAndOptions accepts without a trailing colon.
        stok = new StringTokenizer("mrv abbrevgroup csmol csrdf csrxn cssdf "
                + "cxsmiles cxsmarts mol rdf rgf rxn sdf cml "
                + "sybyl pdb smiles smarts xyz cube inchi");
        n = stok.countTokens();
        IN_FORMATS = new String[n];

        for (int i = 0; i < n; i++) {
            IN_FORMATS[i] = stok.nextToken();
        }
    }

    private Thread myThread = null;
    /**
     * Set by initSecondRun; run then only sends the finished callback with the results already
     * held.
     */
    private boolean secondRun = false;
    private URL baseURL = null;
    private InputStream inputStream = null;
    private File molfileFile = null;
    private URL molfileURL = null;
    /**
     * Inline data to parse; set by init when the path is neither an existing file nor, for
     * molecules, a URL.
     */
    private String molfileContents = null;
    private String molfilePath = null;
    /**
     * Set only by the stream constructor; loadMol falls back to it when the options carry no
     * format prefix.
     */
    private String molfileFormat = null;
    private Molecule[] loadedMolecules = null;
    /**
     * Non-null exactly when the loader reads a script; run uses its nullness to choose between
     * loadMol and loadScript.
     */
    private Vector scriptCode;
    private CallbackIface molPanel;
    private long myIdentifier;
    private String errframe;
    private String importOptions;
    /**
     * Set by die; the loader thread checks it after each blocking step and returns silently once
     * it is true.
     */
    private boolean iamDead = false;
    private boolean isScript;
    private int debug = 0;


    /**
     *  Creates a loader that reads from the given input stream.
     */
    public MolLoader(InputStream is, String molecularFormat,
                     long id, CallbackIface molPanel,
                     boolean isScript) {

        this.myIdentifier = id;
        this.molPanel = molPanel;
        // The panel must answer "getDebug" with an Integer; values above 1 make failures print
        // stack traces.
        this.debug = ((Integer)molPanel.callback("getDebug", null)).intValue();
        // Only the format part is kept here; importOptions keeps the whole string, which loadMol
        // splits again.
        molfileFormat = splitFormatAndOptions(molecularFormat)[0];
        this.importOptions = molecularFormat;
        scriptCode = isScript ? new Vector() : null;
        this.inputStream = is;
        numberOfInstances++;
    }


    /**
     *  Creates a loader for a file, URL or molecular data.
     *
     *  @param baseURL       base URL for relative locations, may be null
     *  @param molfilePath   URL, filename or molecular data
     *  @param id            an unique identifier of the molecule that
     *                       will help to show the molecule
     */
    public MolLoader(URL baseURL, String molfilePath,
                     long id, CallbackIface molPanel,
                     String molecularFormat, boolean isScript)
        throws MalformedURLException {

        this.myIdentifier = id;
        this.molPanel = molPanel;
        this.debug = ((Integer)molPanel.callback("getDebug", null)).intValue();
        // For an empty path init calls back "MolLoaderFinished" synchronously, before the instance
        // count is incremented.
        init(baseURL, molfilePath, molecularFormat, isScript);
        numberOfInstances++;
    }


    /**
     *  Start the loader thread.
     */
    public synchronized void startThread() {
        // Starts at most one thread while myThread is set; die clears it.
        if (myThread == null) {
            Thread t = new Thread(this, "MRV-MolLoader("
                                  + myIdentifier + ")");
            myThread = t;
            t.start();
        }
    }

    public boolean isAlive() {
        Thread t = myThread;
        return (t != null) && t.isAlive();
    }

    private void init(URL baseURL, String molfilePath,
                      String molecularFormat, boolean isScript)
        throws MalformedURLException {

        importOptions = molecularFormat;
        this.baseURL = baseURL;
        scriptCode = isScript ? new Vector() : null;

        // An empty source finishes at once: the loader is marked dead so run does nothing, and a
        // molecule load yields one empty RgMolecule.
        if ((molfilePath == null) || molfilePath.equals("")) {
            iamDead = true;
            if (!isScript) {
                loadedMolecules = new Molecule[1];
                loadedMolecules[0] = new RgMolecule();
            }
            // synchronous callback
            molPanel.callback("MolLoaderFinished", this);
            return;
        }

        // A local file is tried only without a base URL; a missing file or any exception falls
        // through to the URL and inline checks.
        if ((baseURL == null)) {
            try {
                File f = new File(molfilePath);

                if (f.exists()) {
                    molfileFile = f;
                    this.molfilePath = molfilePath;
                    return;
                }
            } catch (Exception e) {
            }
        }

        // Scripts never take the URL path: any script source that is not an existing file is
        // treated as inline text.
        if (!isScript) {
            if (isURL(molfilePath)) {
                molfileURL = ((baseURL == null) ? new URL(molfilePath)
                              : new URL(baseURL, molfilePath));
                this.molfilePath = molfilePath;
                return;
            }

            // single-line molfile data: backslashes stand for line breaks
            boolean insertNL = (molfilePath.indexOf('\r') == -1) &&
                (molfilePath.indexOf('\n') == -1);
            int index = molfilePath.indexOf("M  END");
            // A backslash within the three characters before "M  END" marks single-line molfile
            // text; e.g. "a\b\M  END" becomes "a\nb\nM  END" when the text has no line breaks.
            if ((index > 2) && (
                         (molfilePath.charAt(index - 1) == '\\') ||
                         (molfilePath.charAt(index - 2) == '\\') ||
                         (molfilePath.charAt(index - 3) == '\\')))
            {
                StringBuffer options = new StringBuffer();

                for (int i = 0; i < molfilePath.length(); i++) {
                    char c = molfilePath.charAt(i);
                    if (c != '\\') {
                        options.append(c);
                    } else if (insertNL) {
                        options.append('\n');
                    }

                }

                molfilePath = options.toString();
            }
        }

        // Reached for inline molecule text and for any script source that is not an existing file.
        this.molfileContents = molfilePath;
    }


    /**
     *  Finds out whether this instance is run for the second time.
     */
    public boolean isSecondRun() {
        return secondRun;
    }


    /**
     *  Set the observer for this loader thread for second time run
     *
     *  @see startThread
     */
    public void initSecondRun(CallbackIface molPanel) {
        // The new observer replaces the one run cleared, since run nulls the field before working.
        this.secondRun = true;
        this.molPanel = molPanel;
    }


    public boolean contentsSpecified() {
        return molfileContents != null;
    }


    public void setExtra(String errframe) {
        this.errframe = errframe;
    }


    /**
     *  Does the specified string represent a URL?
     */
    public static boolean isURL(String name) {
        // Multi-line text is data, not a location.
        if ((name.indexOf('\r') >= 0)
            || (name.indexOf('\n') >= 0)) {
            return false;
        }

        int index = name.indexOf("M  END");
        // Same single-line molfile marker as in init.
        if ((index > 2) && (
                     (name.charAt(index - 1) == '\\') ||
                     (name.charAt(index - 2) == '\\') ||
                     (name.charAt(index - 3) == '\\')))
        {
            return false;
        }

        // A known extension, molecular or not, decides for URL before any content test.
        if (getKnownExtension(name) != null) {
            return true;
        }

        // Query URLs count when the part before '?' ends in a dot followed only by letters (after
        // lowercasing); e.g. "get.cgi?id=3" passes, while "x.v2?y" stops at '2' and falls through
        // to the tests below.
        int qmi = name.indexOf('?');
        if (qmi > 1) {
            String s = name.substring(0, qmi).toLowerCase();
            int i = s.lastIndexOf('.');

            if (i != -1) {
                while (++i < qmi) {
                    char c = s.charAt(i);
                    if ((c < 'a') || (c > 'z')) {
                        break;
                    }
                }
                if (i == qmi) {
                    return true;
                }
            }
        }

        // Brackets and parentheses, as in SMILES or SMARTS, rule out a location.
        for (int i = 0; i < name.length(); i++) {
            if ("()[]".indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }

        if (MolInputStream.canBeSMARTS(name)) {
            return false;
        }

        if (MolInputStream.canBeAbbrevgroup(name)) {
            return false;
        }

        if (MolInputStream.canBeChime(name)) {
            return false;
        }
        // Anything that survived every content test is taken as a location.
        return true;
    }


    /**
     * Separate filename and the options.
     */
    public static String[] splitFileAndOptions(String fileName) {
        String fName = fileName;
        String options = null;
        final String[] ret = new String[2];
        int j = -1;

        // Because && binds tighter than ||, a trailing '}' always triggers the search, while a
        // trailing ')' does so only if the whole name cannot be SMARTS.
        if (fName.endsWith("}") || fName.endsWith(")")
            && !MolInputStream.canBeSMARTS(fName)) {
            j = findOpeningBracket(fName);
        }
        // E.g. "a.mol{x}" gives j = 5, so the result is {"a.mol", "x"}; without a matching opener
        // the options stay null.
        if (j >= 0) {
            options = fName.substring(j + 1, fName.length() - 1);
            fName = fName.substring(0, j);
        }

        ret[0] = fName;
        ret[1] = options;

        return ret;
    }

    /**
     * Walks back from the last character, counting the closing bracket up and its opener down, and
     * returns the index where the count reaches zero, the opener matching the final bracket, or -1
     * if unbalanced. The first step always counts the final character itself, so the count starts
     * at one.
     */
    private static int findOpeningBracket(String options) {
        char kez = options.charAt(options.length() - 1);
        char zar = (kez == '}') ? '{' : ((kez == ')') ? '(' : (char) 0);
        int balance = 0;
        for (int i = options.length() - 1; i >= 0; --i) {
            final char c = options.charAt(i);
            if (c == kez) {
                ++balance;
            } else if (c == zar) {
                --balance;
            }
            if (balance == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits "format:options" when the prefix is non-empty and only lowercase letters and digits;
     * e.g. "mol:H" gives {"mol", "H"}, ":H" gives {null, "H"}, "Mol:H" gives {null, "Mol:H"}, bare
     * "sdf" gives {"sdf", ""}, and an unknown bare word or null leaves the format null and the
     * input as options.
     */
    public static String[] splitFormatAndOptions(String fileName) {
        String fName = fileName;
        final String[] ret = new String[2];

        ret[1] = fName;

        if (fName != null) {
            int i = fName.indexOf(':');
            if (i == 0) {
                ret[1] = fName.substring(1);
            } else if (i > 0) {
                for (int j = 0; j < i; ++j) {
                    final char chr = fName.charAt(j);
                    if (!((chr >= 'a') && (chr <= 'z'))
                        && !((chr >= '0') && (chr <= '9'))) {
                        return ret;
                    }
                }
                ret[0] = fName.substring(0, i);
                ret[1] = fName.substring(i + 1);
            } else {
                for (int j = 0; j < IN_FORMATS.length; ++j) {
                    if (IN_FORMATS[j].equals(fName)) {
                        ret[0] = fName;
                        ret[1] = "";
                        return ret;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Strips a leading "MULTISET" and then any leading spaces, control characters, commas and
     * semicolons from the options slot in place; e.g. "MULTISET,H" becomes "H" and returns
     * MULTISET, while ", H" becomes "H" and returns 0.
     */
    public static int preprocessFormatAndOptions(String[] fileFormatAndOptions) {
        String options = fileFormatAndOptions[1];
        int multiset = 0;
        if (options != null) {
            int i = 0;
            if (options.startsWith("MULTISET")) {
                multiset |= MULTISET;
                i = 8;
            }
            for (; i < options.length(); ++i) {
                final char chr = options.charAt(i);
                if (chr > ' ' && chr != ',' && chr != ';') {
                    break;
                }
            }
            options = options.substring(i);
            fileFormatAndOptions[1] = options;
        }
        return multiset;
    }

    /**
     * Removes the first "enc{...}" group; e.g. "H enc{UTF-8}x" gives {"UTF-8", "H x"}. Without a
     * complete group the encoding is null and the options come back unchanged; null options give
     * null.
     */
    public static String[] getEncodingFromOptions(String options) {
        if (options == null) {
            return null;
        }
        final StringBuffer buff = new StringBuffer();
        final int start = options.indexOf("enc{");
        if (start >= 0) {
            final int stop = options.indexOf("}", start + 1);
            if (stop >= 0) {
                final String enc = options.substring(start + "enc{".length(), stop);
                buff.append(options.substring(0, start));
                buff.append(options.substring(stop + 1));
                return new String[] {enc, buff.toString()};
            }
        }
        return new String[] {null, options};
    }

    /**
     * Probes the encoding by converting a short string; null passes and means the default
     * encoding.
     */
    public static void testEncoding(String encoding)
        throws IllegalArgumentException
    {
        if (encoding == null) {
            return;
        }
        try {
            "TEST".getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(
                        "Encoding \""+encoding+"\" is not supported");
        }
        return;
    }


    /**
     *  Add extensions of molecule file name.
     */
    public static void addMolfileDotExts(Vector ret) {
        // Adds both the plain and the ".gz" extensions, each with a leading dot.
        for (int i = 0; i < MOLFILE_EXTS.length; ++i) {
            ret.addElement(("." + MOLFILE_EXTS[i]));
        }
    }


    /**
     *  Number of existing MolLoader instances
     */
    public static int getNumInstances() {
        return numberOfInstances;
    }

    /**
     * Only SMILES and SMARTS extensions map to a format, case-insensitively, e.g. ".smi" gives
     * "cxsmiles" and ".sma" gives "cxsmarts"; anything else, including null, gives null.
     */
    public static String getFormatFromFileName(String name) {
        if (name != null) {
            name = name.toLowerCase();
            if (name.endsWith(".smiles")) {
                return "cxsmiles";
            } else if (name.endsWith(".smarts")) {
                return "cxsmarts";
            } else if (name.endsWith(".smi")) {
                return "cxsmiles";
            } else if (name.endsWith(".sma")) {
                return "cxsmarts";
            } else if (name.endsWith(".cxsmiles")) {
                return "cxsmiles";
            } else if (name.endsWith(".cxsmarts")) {
                return "cxsmarts";
            } else if (name.endsWith(".cxsmi")) {
                return "cxsmiles";
            } else if (name.endsWith(".cxsma")) {
                return "cxsmarts";
            }
        }
        return null;
    }

    /**
     *  Does the specified string have a known molecular extension?
     */
    public static String getKnownExtension(String name) {
        // Molecular extensions are returned without the dot and the non-molecular ones below with
        // it; isURL treats both as known.
        name = name.toLowerCase();

        for (int i = 0; i < MOLFILE_EXTS.length; ++i) {
            String ext = MOLFILE_EXTS[i];
            if (name.endsWith("." + ext)) {
                return ext;
            }
        }

        StringTokenizer stk = new StringTokenizer("xml txt html htm cgi gif "
                + "jpg jpeg msbmp png ppm svg svgz pov");
        while (stk.hasMoreTokens()) {
            String ext = "." + stk.nextToken();

            if (name.endsWith(ext)) {
                return ext;
            }
        }
        return null;
    }

    public static MolImportIface createImporter(MolInputStream mis,
                                                String inputFormat)
        throws IOException, SecurityException
    {
        // Uses debug level 0 and no Xsg option.
        return createImporter(mis, inputFormat, 0, false);
    }

    public static MolImportIface createImporter(MolInputStream mis,
                                                String inputFormat,
                                                int debug)
        throws IOException, SecurityException
    {
        return createImporter(mis, inputFormat, debug, false);
    }

    private static MolImportIface createImporter(MolInputStream mis,
                                                 String inputFormat,
                                                 int debug,
                                                 boolean isXsg)
        throws IOException, SecurityException
    {
        // The format reported by the stream, with any ":options" suffix dropped; e.g. "mol:x"
        // becomes "mol".
        String fileFormat = mis.getFormat();
        try {
            int i = fileFormat.indexOf(':');
            if (i >= 0) {
                fileFormat = fileFormat.substring(0, i);
            }
            if (fileFormat.equals("gzip")) {
                String ver = System.getProperty("java.version");
                if (ver != null && ver.startsWith("1.0")) {
                    throw new IOException(
                        "Gzipped files can only be imported in Java 1.1 and later JVMs");
                }
            }
            String subformat;
            // All MDL formats share one importer class. SMARTS reuses the SMILES importers with an
            // "s" option prefix. Any other format names its own class, e.g. "mrv" loads
            // beldetia.marvin.modules.MrvImport.
            if (! (fileFormat.equals("mol")
                   || fileFormat.equals("csmol")
                   || fileFormat.equals("sdf")
                   || fileFormat.equals("cssdf")
                   || fileFormat.equals("rgf")
                   || fileFormat.equals("csrgf")
                   || fileFormat.equals("rxn")
                   || fileFormat.equals("csrxn")
                   || fileFormat.equals("rdf")
                   || fileFormat.equals("csrdf"))) {
                if (fileFormat.equals("smarts")) {
                    subformat = "Smiles";
                    if (inputFormat == null) {
                        inputFormat = "s";
                    } else {
                        // E.g. SMARTS options "H" become "sH" for the SMILES importer.
                        inputFormat = "s" + inputFormat;
                    }
                } else if (fileFormat.equals("cxsmarts")) {
                    subformat = "Cxsmiles";
                    if (inputFormat == null) {
                        inputFormat = "s";
                    } else {
                        inputFormat = "s" + inputFormat;
                    }
                } else {
                    // E.g. "pdb" becomes "Pdb", naming PdbImport.
                    subformat = String.valueOf(fileFormat.charAt(0)).toUpperCase()
                        + fileFormat.substring(1);
                }
            } else {
                subformat = "Mol";
                // MDL formats get "Xsg" as the first option when loadMol passes isXsg, e.g.
                // options "H" become "Xsg,H".
                if (isXsg) {
                    if (inputFormat == null) {
                        inputFormat = "Xsg";
                    } else {
                        inputFormat = "Xsg," + inputFormat;
                    }
                }
            }

            String cName = "beldetia.marvin.modules." + subformat + "Import";
            MolImportIface loader1 =
                (MolImportIface) Class.forName(cName).newInstance();
            loader1.initMolImport(mis, inputFormat);
            return loader1;
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable e) {
            if (debug > 1) {
                System.err.println(
                    "Could not create importer module: " + e);
                e.printStackTrace();
            }
            if (e instanceof IncompatibleClassChangeError) {
                throw (IncompatibleClassChangeError) e;
            } else if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(
                    "Cannot import file in format " + fileFormat);
             }
        }
    }

    /**
     *  Loads the molecules or the script in the loader thread.
     */
    public void run() {

        // The observer is taken into a local and the field cleared, so die or initSecondRun can
        // change the field without affecting this run.
        CallbackIface molPanel = this.molPanel;
        this.molPanel = null;

        // A second run reports the results of the first without reading again.
        if (secondRun) {
            // synchronous callback
            molPanel.callback("MolLoaderFinished", this);
            return;
        } else if (iamDead) {
            return;
        }

        // Only molecule loads with a path consult the panel's cache; a hit skips reading entirely.
        if ((scriptCode == null) && (molfilePath != null)) {
            loadedMolecules =
               (Molecule[]) molPanel.callback("getFromMolCache", molfilePath);

            if (loadedMolecules != null) {
                // synchronous callback
                molPanel.callback("MolLoaderFinished", this);
                return;
            }
        }

        try {
            // A stream given to the constructor is used as is; otherwise the source is opened in
            // the order file, URL, inline text.
            if (inputStream == null) {
                if (molfileFile != null) {
                    inputStream = new FileInputStream(molfileFile);
                } else if (molfileURL != null) {
                    try {
                        URLConnection urlcon = molfileURL.openConnection();
                        inputStream = urlcon.getInputStream();
                    } catch (SecurityException e) {
                        molPanel.callback("error", e);
                    }
                } else if (molfileContents != null) {
                    inputStream = new StringBufferInputStream(molfileContents);

                } else {
                    throw new IOException(
                        "argument is not recognized as a URL"
                                + " or a string of molfile contents");
                }
            }

            // die may have run while the stream was being opened.
            if (iamDead) {
                return;
            }

            if (inputStream != null) {
                if (scriptCode == null) {
                    loadMol();
                } else {
                    loadScript(molPanel);
                }
            }

        } catch (Throwable e) {
            if (debug > 1) {
                System.err.println("Could not run molecule loader: " + e);
                e.printStackTrace();
            }
            if (iamDead) {
                return;
            }

            // Class-compatibility errors go straight to the panel instead of the error window.
            if (e instanceof IncompatibleClassChangeError) {
                molPanel.callback("error", e);
                return;
            }

            CallbackIface f = null;
            try {
                // The error window module is named by setExtra; it receives the message, the
                // exception and the panel to show over.
                f = (CallbackIface) MarvinModule.load(errframe, this.molPanel);
            } catch (SecurityException e1) {
                if (iamDead) {
                    return;
                }
                molPanel.callback("error", e1);
            }

            if (f != null) {
                StringBuffer msg = new StringBuffer();
                // E.g. for id 31 and a missing URL the message ends "Molfile not found.\n\n#1f = "
                // followed by the URL.
                msg.append((scriptCode == null) ? "Molfile" : "Script");

                if (e instanceof FileNotFoundException) {
                    msg.append(" not found.\n");
                } else {
                    msg.append(" cannot be loaded because an error occured:\n");
                    msg.append(e.toString());
                    msg.append('\n');
                }
                msg.append("\n#");
                msg.append(Long.toHexString(myIdentifier));

                if (molfileURL != null) {
                    msg.append(" = ");
                    msg.append(molfileURL.toString());
                }

                f.callback("setMessage", msg.toString());
                f.callback("setException", e);
                f.callback("show", molPanel);
            }
        } finally {
            // The stream is closed on every path, including a stream passed to the constructor;
            // close errors are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {}
            }
        }

        // Success and handled errors both end with the finished callback unless the loader was
        // killed.
        if (iamDead) {
            return;
        }
        // synchronous callback
        molPanel.callback("MolLoaderFinished", this);
    }


    /**
     * Reads the first molecule into ret, then fuses each following one into it, numbering their
     * atom sets 1, 2, 3 in read order and moving the end position along; returns null if not even
     * one molecule could be read.
     */
    public static Molecule readMultiSet(MolImportIface imp, Molecule ret)
        throws IOException {
        Molecule mol = (Molecule)ret.newInstance();        
        if (!imp.readMol(ret)) { return null; }
        int n = 1;
        while (imp.readMol(mol)) {
            mol.setAtomSetSeqs(n++);
            ret.fuse(mol);
            ret.setEndPosition(mol.getEndPosition());
            mol = (Molecule)ret.newInstance();
        }
        return ret;
    }

    /**
     * Marks the loader dead and drops the source and observer; results and script stay available
     * until clear.
     */
    public void die() {
        iamDead = true;
        baseURL = null;
        inputStream = null;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        importOptions = null;
        molPanel = null;
        myThread = null;
    }

    public void clear() {
        die();
        loadedMolecules = null;
        scriptCode = null;
        errframe = null;
    }

    public long getId() {
        return myIdentifier;
    }

    public Molecule[] getMols() {
        return loadedMolecules;
    }

    public Vector getScript() {
        return scriptCode;
    }

    public File getFile() {
        return molfileFile;
    }

    public String getPath() {
        return molfilePath;
    }

    /**
     * Only a multi-molecule result whose first molecule came from "xyz" counts as animated; a null
     * result array throws.
     */
    public boolean isAnimated() {
        Molecule[] ms = loadedMolecules;
        if (ms.length > 1) {
            if (ms[0] != null) {
                String fileFormat = ms[0].getInputFormat();
                return (fileFormat == null)
                    ? false : (fileFormat.equals("xyz"));
            }
        }
        return false;
    }


    /**
     *  Reads the molecules from the input stream, either one by one or
     *  fused into a single multiset molecule.
     */
    private void loadMol() throws Exception {
        // Format resolution order: a prefix in the options, then the stream constructor's format,
        // then the file name, which only recognizes SMILES and SMARTS extensions; a null result is
        // passed on to MolInputStream.
        String[] fileFormatAndOptions = splitFormatAndOptions(importOptions);
        int multiset = preprocessFormatAndOptions(fileFormatAndOptions);
        String fileFormat = fileFormatAndOptions[0];
        if (fileFormat == null) {
            if (molfileFormat != null) {
                fileFormat = molfileFormat;
            } else if (molfilePath != null) {
                fileFormat = getFormatFromFileName(molfilePath);
            }
        }
        MolInputStream mis = new MolInputStream(inputStream, fileFormat);
        // Ids from TMPL_MIN to TMPL_X inclusive, 65536 to 65792, make MDL importers get the "Xsg"
        // option.
        boolean isXsg = (getId() >= TMPL_MIN) && (getId() <= TMPL_X);
        MolImportIface loader = createImporter(
                                            mis, fileFormatAndOptions[1],
                                            debug, isXsg);

        boolean SINGLE_IMPORT = (multiset & MULTISET) == 0;
        Vector vmol = SINGLE_IMPORT ? new Vector() : null;

        // In multiset mode this first molecule receives the first read and becomes the one the
        // others are fused into.
        Molecule molecule = new RgMolecule();
        Molecule current = molecule;
        if (iamDead) {
            return;
        }

        MDocument mdoc = null;
        for (int n = 0; (mdoc = readMol(loader, mdoc, current)) != null;
             ++n) {
            Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();

            // Each molecule is kept separately, and a fresh molecule and document are prepared for
            // the next read.
            if (SINGLE_IMPORT) {
                vmol.addElement(mol);
                current = new RgMolecule();
                mdoc = new MDocument(current);
            } else if (mol == molecule) {
                current = new RgMolecule();
            } else {
                // Later reads get atom-set numbers from the loop index, starting with 1 for the
                // second molecule.
                mol.setAtomSetSeqs(n);
                molecule.fuse(mol);
                molecule.setEndPosition(mol.getEndPosition());
                current = new RgMolecule();
            }

            // Yielding between molecules lets other threads run and call die, which the next check
            // honours.
            Thread.yield();

            if (iamDead) {
                return;
            }
        }

        if (SINGLE_IMPORT) {
            loadedMolecules = new Molecule[vmol.size()];
            vmol.copyInto(loadedMolecules);
        } else {
            new MDocument(molecule);
            loadedMolecules = new Molecule[1];
            loadedMolecules[0] = molecule;
        }
    }

    /**
     * Document importers read into the given document; plain importers fill mol, which is wrapped
     * in a new document. Null means no more input.
     */
    private static MDocument readMol(MolImportIface imp,
                                     MDocument doc,
                                     Molecule mol)
        throws IOException
    {
        if (imp instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)imp).readDocument(doc);
        }
        if (imp.readMol(mol)) {
            return new MDocument(mol);
        }
        return null;
    }

    /**
     * Strips ":options" and tests membership in MDL_FORMATS, e.g. "sdf:x" counts as MDL.
     */
    private static boolean isMDLFormat(String fileFormat) {
        int k = fileFormat.indexOf(':');
        if (k >= 0) {
            fileFormat = fileFormat.substring(0, k);
        }
        for (int i = 0; i < MDL_FORMATS.length; ++i) {
            if (MDL_FORMATS[i].equals(fileFormat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the base URL, the script vector and finally the stream to the script module; an
     * Exception returned by the last call is rethrown so run reports it, and any other result
     * counts as success.
     */
    private void loadScript(CallbackIface cb) throws Exception {
        MarvinModule mm = null;
        try {
            mm = (MarvinModule) MarvinModule.load("view.RasMolScripter", molPanel);
        } catch (SecurityException e) {
            if (iamDead) {
                return;
            }
            cb.callback("error", e);
            return;
        }

        mm.modfunc(baseURL);
        mm.modfunc(scriptCode);
        Object obj = mm.modfunc(inputStream);
        if ((obj == null) || !(obj instanceof Exception)) {
            return;
        }
        throw (Exception) obj;
    }


    /**
     * Keeps numberOfInstances in step with the constructors' increments.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        --numberOfInstances;
    }
}
