/*
 * Converts molecules read from one or more inputs (streams, File objects or path strings) into one
 * output format, one input document per convert() call. A caller builds an instance either through
 * a constructor or through createMolConverter, which parses molconvert-style arguments and then
 * sets the cleaning, filtering and verbosity fields directly on the new instance. convert() walks
 * the inputs in order, opening a MolInputStream and MolImporter for each one, and hands every read
 * to convert0. convert0 filters the molecule, keeps the largest fragment, removes hydrogens,
 * cleans coordinates and passes the main molecule to the shared MolExporter. convert() closes the
 * exporter when it returns false, so callers loop until then; main drives that loop with progress
 * output, and exit either stops the VM or throws, depending on a static flag.
 */
package beldetia.formats;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MolConverter {

    /**
     * Buffer molecule reused for every read: its document is passed to readDoc together with the
     * molecule itself.
     */
    private RgMolecule molBuf = new RgMolecule();
    /**
     * Stream for the current input; it is replaced each time a new input is opened and closed once
     * that input yields no more documents.
     */
    private MolInputStream molInputStream = null;
    private MolImporter molimp = null;
    /**
     * Created once in init and shared by all inputs, so every input ends up in the same output.
     */
    private MolExporter exporter = null;

    /**
     * Set only by the constructors that take an output file name; otell and close refuse to work
     * when it is null.
     */
    private RandomAccessFile oraf = null;

    /**
     * forceCleaning cleans every molecule; otherwise only SMILES-family input bound for other
     * formats is cleaned.
     */
    private boolean forceCleaning = false;
    /**
     * 0 means no dimension was chosen, and convert0 then switches to 2 for the first molecule
     * without coordinates; -1 (from -0) turns cleaning off; 2 or 3 is passed to clean.
     */
    private int cleanDim = 0;
    private String cleanOpts = null;

    /**
     * inFiles may hold InputStream, File or String path entries; inOptions runs in parallel, and
     * the same index holds that input's import option string (possibly empty).
     */
    private Vector inFiles, inOptions;
    /**
     * -1 before the first input is opened; convert increments it before reading each input.
     */
    private int inFileIndex;  // current file index
    private int inMolIndex;   // current molecule index in current file
    /**
     * Sum of file-pointer advances over all reads; main divides it by the total input size to get
     * a percentage.
     */
    private long inBytesRead; // input bytes read from all the input files
    private int verbose = 0;
    private boolean removeSmallFrags = false, removeH = false;
    /**
     * True while the current input may still hold documents; false makes convert move on to the
     * next input.
     */
    private boolean hasMoreMols;

    /**
     * Parallel arrays filled by parseSDFConditions: property name, operator code and comparison
     * value at the same index. A null condNames turns filtering off.
     */
    private String[] condNames = null;
    /**
     * Operator codes; the sign gives the direction and the magnitude tells strict from non-strict,
     * which checkCond switches on.
     */
    private static final int LESS             = -2;
    private static final int LESS_OR_EQUAL    = -1;
    private static final int EQUAL            = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int GREATER          = 2;
    private int[] condOPs = null;
    private String condValues[] = null;

    /**
     * inputEncoding is the default for inputs whose own options give none; outputEncoding goes to
     * the exporter in init. Only the constructor that takes an encodings string sets them before
     * init.
     */
    private String inputEncoding = null, outputEncoding = null;

    /**
     * Main usage text, printed for -h or when no arguments are given.
     */
    private static String strhelp =
"Molecule File Converter, version 4.0.5, (C) 1999-2006 Example Chemistry Inc.\n" +
"Usage: molconvert [options] outformat[:export-opts] [files...]\n" +
"Converts the specified files to another format.\n" +
"Output molecule formats: mol, rgf, sdf, rdf, csmol, csrgf, cssdf, csrdf, cml,\n" +
"  smiles, sybyl, pdb, xyz. Graphics formats: jpeg, msbmp, png, ppm, pov.\n" +
"  Other formats: gzip, base64. (See -Ho)\n" +
"Options:\n" +
"-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options\n" +
"               -H3D   3D coordinate calculation options help\n" +
"-v  verbose    -vv  very verbose, stack trace on error\n" +
"-o < file>       write output to file   -s <SMILES>  read SMILES string\n" +
"-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output\n" +
"       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern\n" +
"       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese).\n" +
"-Y  remove explicit H's                -F  remove small fragments, keep largest\n" +
"-T <f1>:<f2>... print SDfile fields in case of SMILES export\n" +
"-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields\n" +
"   in the case of SDF import. <OP> may be: =,<,>,<=,>=\n" +
"-0  skip coordinate calculation for SMILES input\n" +
"-2[:opts]  2D coordinate calculation (useful if the input is SMILES)\n" +
" 2D opts:  O0  no optimization               e  make cis/trans either bonds\n" +
"           O1  optimize if needed (default)\n" +
"           O2  optimize\n" +
"-3[:opts]  3D coordinate calculation\n" +
" 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact\n" +
"           S{fast}     Fast clean, if failed, perform fine clean,\n" +
"                       accept any generated structure (default)\n" +
"           S{nofaulty} Same as S{fast}, but leave failed fragments intact.\n" +
"Examples:\n" +
"  molconvert -2:O2e mol foo.smiles -o foo.mol   (SMILES to Molfile)\n" +
"  molconvert smiles:a bar.mol -o bar.smiles     (Molfile to aromatized SMILES)\n" +
"  molconvert cml:A foo.mol -o foo.cml           (Molfile to CML with arrays)\n" +
"  molconvert sdf *.mol - -o molecules.sdf       (Molfiles + STDIN to SDfile)\n" +
"  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100\n" +
"                          JPEG image on yellow background, with 95% quality)";

    /**
     * Printed by -Ho.
     */
    private static String molfmthelp =
"Output molecule file formats:\n" +
"  mol   MDL Mol, RG or Rxnfile (.mol)  csmol   Compressed Molfile (.csmol)\n" +
"  rgf   MDL RGfile (.mol)              csrgf   Compressed RGfile (.csmol)\n" +
"  sdf   MDL SDfile (.sdf)              cssdf   Compressed SDfile (.cssdf)\n" +
"  rdf   MDL RDfile (.rdf)              csrdf   Compressed RDfile (.csrdf)\n" +
"  cml   CML                            smiles  SMILES (.smiles)\n" +
"  pdb   Protein Data Bank              sybyl   Sybyl molfile (.mol)\n" +
"                                       xyz     MSC XYZ (.xyz)\n" +
"Miscellaneous formats:\n" +
"  gzip  GZIP compressed file           base64  Base64 encoding\n" +
"Export options for various formats:\n" +
"  XXX:a or XXX:+a                aromatize (level 1),\n" +
"  XXX:a_day or XXX:a_daylight    Daylight compatible (level 2) aromatization\n" +
"  XXX:-a  dearomatize\n" +
"  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)\n" +
"  MDL:b#  scale molecule in such a way that C-C bond lengths will be\n" +
"          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)\n" +
"  pdb:-c     do not store connections\n" +
"  cml:A      use arrays in CML\n" +
"  smiles:0   do not write stereo information in SMILES\n" +
"  smiles:q   check atom equivalences using graph invariants at double bonds\n" +
"               Note: Use this option if you want unique SMILES export\n" +
"  smiles:s   write query smarts (don't write explicit H in bracket) \n" +
"  gzip:X:Y   convert to format X with options Y, then GZIP it\n" +
"  base64:X:Y convert to format X with options Y, then base64-encode it";

    /**
     * Printed by -Hg.
     */
    private static String grfmthelp =
"Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas.\n" +
"  Common options:\n" +
"    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)\n" +
"    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)\n" +
"    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)\n" +
"    #<[aa]rrggbb>,                          (background color)\n" +
"    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)\n" +
"    mono, cpk, shapely, group, atomset,     (color scheme)\n" +
"    wireframe, wireknobs, ballstick, spacefill   (rendering style)\n" +
"    noantialias                             (antialiasing off)\n" +
"  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk\n" +
"        2D: #ffffffff,wireframe      3D: #ff000000,ballstick\n" +
"2D vector graphics formats:                 3D graphics formats:\n" +
"  svg    Scalable Vector Graphics             pov    POV-Ray input file\n" +
"         (needs the Apache Batik library)\n" +
"Export options for various formats:\n" +
"  jpeg:Q... JPEG quality (0-100),  default: 90\n" +
"  png:b...  Bits/pixel (24 or 32), default: 24\n" +
"  png:Z...  PNG compression (0-9), default: 9";

    /**
     * Printed by -Hi.
     */
    private static String importhelp =
"Import options can be specified between braces, in one of the following forms:\n" +
"  filename{options}, filename{MULTISET,options},\n" +
"  filename{format:}                 - to skip automatic format recognition\n" +
"  filename{format:options}, filename{format:MULTISET,options}\n" +
"MULTISET is a global option to merge many imported molecules into one that\n" +
"  contains sets.\n" +
"Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):\n" +
"    Xsg  expands all S-groups          Usg  ungroups all S-groups\n" +
"Import options for XYZ and PDB (without CONECT records):\n" +
"    f#   set bond length cut-off (default: #=1.12)\n" +
"    b    try to guess bond orders\n" +
"    C#   maximum number of connections for element C is #\n" +
"Import options for SMILES :\n" +
"    f<field>  import field after smiles string\n" +
"Examples:\n" +
"  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"\n" +
"     - imports the XYZ file with bond-length cut-off = 1.4, max. number\n" +
"       of Carbon connections = 4 and max. Chlorine connections = 1\n" +
"  molconvert smiles \"foo.xyz{xyz:}\"\n" +
"     - imports file as XYZ, do not try to recognize the file format\n" +
"  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"\n" +
"     - imports file as Gzipped XYZ, with the specified options\n" +
"  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"\n" +
"     - merge molecules into one multi-set molecule and export in mol format\n" +
"  molconvert sdf \"foo.smi{fname,fID}\"\n" +
"     - imports smiles file with name and ID";

    /**
     * Printed when a class from the Batik SVG package cannot be loaded, in createMolConverter or
     * during conversion in main.
     */
    private static String batikHelp =
"No SVG export: Apache Batik library is missing from CLASSPATH\n" +
"It can be downloaded from http://xml.apache.org/batik/";

    /**
     * When true, exit() calls System.exit; mainWithoutExit sets it to false so that exit() throws
     * instead. Being static, the setting holds for every later call in the same VM.
     */
    private static boolean isExitAllowed = true;

    /**
     * read from a single input, write to specified output
     */
    public MolConverter(InputStream  in,      OutputStream out,
                        String       oformat, boolean      molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // The single stream becomes a one-element input list with an empty option string, so
        // convert treats it like any other input.
        inFiles = new Vector();
        inFiles.addElement(in);
        inOptions = new Vector();
        inOptions.addElement("");
        init(out, oformat, molnames, null);
    }

    public MolConverter(Vector files,            Vector options,
                        OutputStream out,        String oformat,
                        boolean      molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // The vectors are used as given and must have equal lengths, because convert reads the
        // option at the same index as each input.
        inFiles   = files;
        inOptions = options;
        init(out, oformat, molnames, null);
    }

    public MolConverter(Vector files,            Vector options,
                        OutputStream out,        String oformat,
                        boolean      molnames,   String[] fields)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        inFiles   = files;
        inOptions = options;
        init(out, oformat, molnames, fields);
    }

    public MolConverter(Vector files,            Vector options,
                        OutputStream out,        String oformat,
                        boolean      molnames,   String[] fields,
                        String encodings)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        inFiles   = files;
        inOptions = options;
        // Encodings are parsed before init because init passes outputEncoding to the exporter. An
        // unsupported name raises IllegalArgumentException here.
        String tmpenc[] = parseEncodings(encodings);
        inputEncoding  = tmpenc[0];
        outputEncoding = tmpenc[1];
        init(out, oformat, molnames, fields);
    }

    /**
     * read from a multiple input, write to specified output
     */
    public MolConverter(Vector files, OutputStream out, String oformat, boolean molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        inFiles = files;
        inOptions = new Vector();
        // One empty option per input keeps the two vectors index-aligned.
        for (int i = 0; i < inFiles.size(); i++) {
            inOptions.addElement("");
        }
        init(out, oformat, molnames, null);
    }

    /**
     * read from a single input, create an output file
     */
    public MolConverter(InputStream in, String outfname, String oformat, boolean molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // The file is opened through RandomAccessFile so that otell() can report the write
        // position. The file is opened "rw" and then truncated, so an existing longer file
        // keeps none of its old trailing bytes.
        oraf = new RandomAccessFile(outfname, "rw");
        oraf.setLength(0);
        // This stream writes through the same file descriptor as oraf, so oraf's file pointer
        // follows what the exporter writes and otell can report it.
        FileOutputStream out = new FileOutputStream(oraf.getFD());
        inFiles = new Vector();
        inFiles.addElement(in);
        inOptions = new Vector();
        inOptions.addElement("");
        init(out, oformat, molnames, null);
    }

    /**
     * read from a multiple input, create an output file
     */
    public MolConverter(Vector files, String outfname, String oformat, boolean molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // Same output-file setup as the single-input file constructor: open read-write, truncate,
        // write through the shared descriptor.
        oraf = new RandomAccessFile(outfname, "rw");
        oraf.setLength(0);
        FileOutputStream out = new FileOutputStream(oraf.getFD());
        inFiles = files;
        inOptions = new Vector();
        for (int i = 0; i < inFiles.size(); i++) {
            inOptions.addElement("");
        }
        init(out, oformat, molnames, null);
    }

    /**
     * read from a multiple input, create an output file
     */
    public MolConverter(Vector files, Vector options, String outfname, String oformat, boolean molnames)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // Same output-file setup; the caller's options vector is used unchanged and must match
        // files in length.
        oraf = new RandomAccessFile(outfname, "rw");
        oraf.setLength(0);
        FileOutputStream out = new FileOutputStream(oraf.getFD());
        inFiles = files;
        inOptions = options;
        init(out, oformat, molnames, null);
    }

    private void init(OutputStream out, String oformat, boolean molnames, String[] fields)
        throws MolFormatException, IOException, IllegalArgumentException
    {
        // Both indexes start at -1 so that the first increments in convert land on 0. hasMoreMols
        // false makes the first convert call go straight to opening the first input.
        inFileIndex = -1;
        inMolIndex = -1;
        inBytesRead = 0;
        hasMoreMols = false;
        // A bad output format or options are raised from here, and so from the constructor, before
        // any input is opened.
        exporter = new MolExporter(out, oformat, molnames, fields, outputEncoding);
    }

    /**
     * Label for verbose messages. An out-of-range index gives an empty string, and stream entries
     * are numbered from 1, so the stream at index 2 reads "file 3".
     */
    private String currentFileName() {
        if (inFileIndex < 0 || inFileIndex >= inFiles.size()) {
            return "";
        }
        Object ob = inFiles.elementAt(inFileIndex);
        if (ob instanceof String) {
            return (String) ob;
        } else if (ob instanceof File) {
            return ((File) ob).getPath();
        }
        return "file " + (inFileIndex + 1);
    }

    /**
     * convert the next molecule to the output
     * @return true if a molecule was converted, false if there is no more molecule
     */
    public synchronized boolean convert() throws IOException {
        // Continues the current input first. If convert0 reports the end, inMolIndex equals the
        // number of documents read: after documents 0, 1 and 2, the failing read bumps it to 3 and
        // the message says 3.
        if (hasMoreMols) {
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0 && inFileIndex >= 0) {
                    if (verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted " + inMolIndex + " molecule(s)"
                                       + " from " + currentFileName());
                }
                inMolIndex = -1;
                // The input is closed as soon as it is exhausted, before the next one is opened.
                molInputStream.close();
            }
        }
        // Keeps opening inputs until one yields a document or none are left. An input with no
        // documents is reported and skipped within this same call.
        while (!hasMoreMols && inFileIndex < inFiles.size() - 1) {
            inFileIndex++;
            Object ob = inFiles.elementAt(inFileIndex);
            String opt = (String) inOptions.elementAt(inFileIndex);
            // Element 0 is the format named in the options, null when none was given; element 1
            // holds the remaining options.
            String[] formatAndOptions = MolLoader.splitFormatAndOptions(opt);
            InputStream in;
            String filename = "";
            File file = null;
            if (ob instanceof InputStream) {
                in = (InputStream) ob;
            } else if (ob instanceof File) {
                file = (File) ob;
                // Only when the options name no format is it guessed from the file name.
                if (formatAndOptions[0] == null) {
                    formatAndOptions[0] = MolLoader.getFormatFromFileName(file.getName());
                }
                in = new FileInputStream(file);
                // The ": path" form is only used in the verbose "Reading file" message.
                filename = ": " + file.getPath();
            } else if (ob instanceof String) {
                filename = (String) ob;
                if (formatAndOptions[0] == null) {
                    formatAndOptions[0] = MolLoader.getFormatFromFileName(filename);
                }
                in = new FileInputStream(filename);
                filename = ": " + filename;
            } else {
                // Any other entry type stops the conversion with an IOException naming the class.
                throw new IOException("internal error:bad object type in files vector: " 
                                      + ob.getClass().getName());
            }
            // Encodings from this input's options override the instance default for input. These
            // locals shadow the fields, and the output encoding here comes only from the options
            // and goes to MolImporter.
            String[] encodings = MolLoader.getEncodingFromOptions(opt);
            String inputEncoding = encodings[0];
            if (inputEncoding == null) inputEncoding = this.inputEncoding;
            String outputEncoding = encodings[1];
            // A stream that is already a MolInputStream is used as it is, keeping its own format
            // setting.
            if (in instanceof MolInputStream) {
                molInputStream = (MolInputStream) in;
            } else {
                molInputStream = new MolInputStream(in, formatAndOptions[0], inputEncoding);
            }
            if (verbose > 1) {
                System.err.println("Reading file " + (inFileIndex + 1) + filename
                                   + " (" + molInputStream.getFormat() + " format) ... ");
            }
            // build a molimporter for the new input file
            String origFormat = molInputStream.getFormat();
            // Reset first so that a tolerated failure below leaves it null, and convert0 then
            // treats this input as empty.
            molimp = null;
            try {
                molimp = new MolImporter(molInputStream, outputEncoding, inputEncoding);
            } catch (IOException e) {
                // A format error is swallowed only when the output format equals the detected
                // input format; the input then yields no documents. Any other IOException ends the
                // call.
                if (e instanceof MolFormatException
                    && exporter.getFormat().equals(origFormat)) {
                    // ignore this
                    // the exporter will raise an exception later on
                } else {
                    throw e;
                }
            }
            // Goes from -1 to 0 for the first document of the newly opened input.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted " + inMolIndex + " molecule(s)"
                                       + " from " + currentFileName());
                }
                inMolIndex = -1;
                molInputStream.close();
            }
        }
        // Whenever convert returns false it also closes the exporter, including on repeated calls
        // after the end.
        if (!hasMoreMols) {
            exporter.close();
        }
        return hasMoreMols;
    }

    /**
     * Picks the fragment with the most nodes; on a tie the earlier fragment wins because the
     * comparison is strict. For node counts 5, 12, 12 the fragment at index 1 is returned.
     */
    private Molecule findLargestFragment(Molecule mol) {
        CGraph[] frags = mol.findFrags(mol.getClass());
        int max = -1;
        // A molecule with no fragments comes back unchanged, without copying any properties.
        if (frags.length == 0) return mol;
        Molecule ret = null;
        for (int i = 0; i < frags.length; i++) {
            int nNodes = frags[i].getNodeCount();
            if (nNodes > max) {
                max = nNodes;
                ret = (Molecule) frags[i];
            }
        }
        // Properties, name and comment of the whole molecule are copied onto the chosen fragment,
        // so the exported record keeps them.
        Enumeration keys = mol.getPropertyKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ret.setProperty(key, mol.getProperty(key));
        }
        ret.setName(mol.getName());
        ret.setComment(mol.getComment());
        return ret;
    }

    /**
     * Convert the next molecule to the output. This method is called by
     * convert(). It handles the chemical structures of the read document.
     */
    private synchronized boolean convert0() throws IOException {
        // A null importer means the input failed to open in the tolerated way, so it yields no
        // documents.
        if (molimp == null) {
            return false;
        }
        // Bytes consumed by this read come from the file-pointer difference and are added to
        // inBytesRead for main's progress line.
        long pos = molInputStream.getFilePointer();
        MDocument doc = molimp.readDoc(molBuf.getDocument(), molBuf);
        inBytesRead += molInputStream.getFilePointer() - pos;
        // A null document marks the end of the current input.
        if (doc == null) {
            return false;
        }
        Molecule mainMol = null;
        // Every chemical structure in the document is filtered and transformed, but only the one
        // whose original graph is the document's main molecule graph is written.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                Molecule m = (Molecule) ((MChemicalStruct) o).getMoleculeGraph();
                // keep the original molecule
                Molecule origMol = m;
                String inputFormat = m.getInputFormat();
                // cut off suffix
                int suffInd = inputFormat != null ? inputFormat.indexOf(':') : -1;
                if (inputFormat != null && suffInd >= 0) {
                    inputFormat = inputFormat.substring(0, suffInd);
                }
                // calculate 2D coords for a molecule without coordinates
                if (m.getDim() == 0 && cleanDim == 0) {
                    cleanDim = 2;
                    forceCleaning = true;
                }
                // check if we need cleaning
                String outputFormat = exporter.getFormat();
                // SMILES-family input going to a format other than SMILES, SMARTS, mrv or cml is
                // cleaned whenever cleanDim is positive. For example, smiles to mol with the
                // command-line default runs clean(2, "O1"), while smiles to cml is cleaned only
                // under forceCleaning.
                boolean doCleanForSmiles = (cleanDim > 0)
                    && (   inputFormat != null
                        && (   inputFormat.equals("smiles")
                            || inputFormat.equals("smarts")
                            || inputFormat.equals("cxsmiles")
                            || inputFormat.equals("cxsmarts"))
                        && !(   outputFormat.equals("smiles")
                             || outputFormat.equals("smarts")
                             || outputFormat.equals("cxsmiles")
                             || outputFormat.equals("cxsmarts")
                             || outputFormat.equals("mrv")
                             || outputFormat.equals("cml")));
                // A molecule that fails the conditions is left out. mainMol stays null, so nothing
                // is written, yet the method still returns true and reading goes on.
                if (condNames != null && !condOK(m)) {
                } else {
                    if (removeSmallFrags) {
                        m = findLargestFragment(m);
                    }
                    if (removeH) {
                        // Applied for -Y; this runs after fragment selection, so only the kept
                        // fragment is changed.
                        m.implicitizeHydrogens(33);
                    }
                    // Cleaning runs last, so coordinates are computed for the structure that is
                    // actually exported.
                    if (forceCleaning || doCleanForSmiles) {
                        m.clean(cleanDim, cleanOpts);
                    }
                    if (origMol == doc.getMainMoleculeGraph()) {
                        mainMol = m;
                    }
                }
            }
        }
        if (mainMol != null) {
            exporter.write(mainMol);
        }
        // Returns true whenever a document was read, even if nothing was written. Filtered
        // documents therefore count as converted in convert and main.
        return true;
    }

    /**
     * tells the output file position (valid only if this instance opened the file)
    */
    public long otell() throws IOException {
        // Valid only while oraf is open; it reports the byte offset written so far through the
        // shared descriptor.
        if (oraf == null) {
            throw new IOException("MolConverter cannot determine output file position");
        }
        return oraf.getFilePointer();
    }

    /**
     * closes the output file (only if 'this' opened it)
    */
    public void close() throws IOException {
        if (oraf == null) {
            throw new IOException("MolConverter cannot close file opened by someone else");
        }
        // Closes the output file only; the exporter is closed by convert when it returns false.
        oraf.close();
    }

    /**
     * Builds messages such as "path:line: cannot convert molecule 5 to sdf: message". A molecule
     * number appears only when inMolIndex is above 0, shown as inMolIndex + 1, so errors in the
     * first document carry no number. With verbose above 1, a stack trace replaces the message.
     */
    private void printError(Throwable e, int verbose) {
        Object ob = inFiles.elementAt(inFileIndex);
        String msg = "";
        if (ob instanceof String) {
            // Only path entries add a name prefix; stream entries start with the line count.
            msg += (String) ob + ":";
        } else if (ob instanceof File) {
            msg += ((File) ob).getPath() + ":";
        }
        if (molInputStream != null) {
            msg += molInputStream.getLineCount();
            String s;
            if (e instanceof MolExportException) {
                s = msg + ": cannot convert molecule";
                if (inMolIndex > 0) {
                    s += " " + (inMolIndex + 1);
                }
                s += " to " + exporter.getFormat();
            } else {
                s = msg + ": error in molecule";
                if (inMolIndex > 0) {
                    s += " " + (inMolIndex + 1);
                }
            }
            msg = s + ":";
        }
        if (verbose > 1) {
            System.err.println(msg);
            e.printStackTrace();
        } else {
            if (msg.length() != 0) {
                msg += " ";
            }
            msg += e.getMessage();
            System.err.println(msg);
        }
    }

    /**
     * All conditions must hold. The property is looked up under the lower-cased name, and a
     * missing property fails the molecule.
     */
    private boolean condOK(Molecule m) {
        for (int i = 0; i < condNames.length; i++) {
            String val = m.getProperty(condNames[i].toLowerCase());
            if (   val == null
                || !checkCond(val, condOPs[i], condValues[i])) return false;
        }
        return true;
    }

    /**
     * Compares as floats when both strings parse, and otherwise as strings with compareTo. For
     * example "10" > "9" is true numerically, but "10" against "9a" falls back to strings and
     * compares as less. An unknown operator code returns false.
     */
    private boolean checkCond(String val, int op, String condVal) {
        float v1, v2;
        try {
            v1 = Float.parseFloat(val);
            v2 = Float.parseFloat(condVal);
            switch (op) {
            case LESS :
                return (v1 < v2);
            case LESS_OR_EQUAL :
                return (v1 <= v2);
            case EQUAL :
                return (v1 == v2);
            case GREATER_OR_EQUAL :
                return (v1 >= v2);
            case GREATER :
                return (v1 > v2);
            }
        } catch (Throwable e) {
            // Reached when either value fails to parse, so one non-numeric side is enough for a
            // plain string comparison.
            int comp = val.compareTo(condVal);
            switch (op) {
            case LESS :
                return (comp < 0);
            case LESS_OR_EQUAL :
                return (comp <= 0);
            case EQUAL :
                return (comp == 0);
            case GREATER_OR_EQUAL :
                return (comp >= 0);
            case GREATER :
                return (comp > 0);
            }
        }
        return false;
    }

    private static void readSMILESFromCommandLine(String opt, Vector inFiles, Vector inOptions) {
        // Splits "SMILES{options}" into the text and the brace contents; the text is turned into
        // bytes in the platform default charset and read as an in-memory stream.
        String[] foo = MolLoader.splitFileAndOptions(opt);
        byte[] smiles = foo[0].getBytes();
        InputStream in = new ByteArrayInputStream(smiles);
        inFiles.addElement(in);
        // With no options the input is read as cxsmiles, which skips format detection. "CCO" gets
        // "cxsmiles:", "CCO{f1}" gets "cxsmiles:f1", and an explicit "{smiles:}" is kept as given.
        if (foo[1] == null) {
            foo[1] = "cxsmiles:";
        } else {
            String[] bar = MolLoader.splitFormatAndOptions(foo[1]);
            // Puts the cxsmiles format before the options only when no format was given.
            if (bar[0] == null) {
                foo[1] = "cxsmiles:" + bar[1];
            }
        }
        inOptions.addElement(foo[1]);
    }

    private static void writeHelpTo(OutputStream out, String message)
        throws IOException
    {
        // Console streams get println; any other stream gets the raw bytes in the default charset,
        // with no trailing newline.
        if (out == System.out || out == System.err) {
            ((PrintStream) out).println(message);
        } else {
            out.write(message.getBytes());
        }
    }

    /**
     * A charset counts as supported when encoding a short test string with it does not throw; null
     * is never supported.
     */
    public static boolean isSupportedEncoding(String enc) {
        if (enc == null) return false;
        String testString = "TEST";
        try {
            testString.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return true;
    }

    /**
     * sum input file lengths (useful for showing progress)
     * @return the size of all files, or -1 if it could not be calculated
     */
    private long sumInputFileLengths() {
        long ret = 0;
        for (int i = 0; i < inFiles.size(); i++) {
            File file = null;
            Object ob = inFiles.elementAt(i);
            if (ob instanceof String) {
                file = new File((String) ob);
            }
            if (file == null) {
                return -1;
            }
            ret += file.length();
        }
        return ret;
    }

    /**
     * Creates a molconvert instance specified with the parameters. Creation failures
     * are noticed not only by null return value but exceptions.
     * @param iBr the input stream, or null for the default System.in
     * @param oBr the output stream, or null for the default System.out
     * @param args command line arguments, to be used for specifying the format,
     *             options, etc.
     * @param outs[0] the output stream is stored here (oBr, the file given
     *                with -o, or System.out)
     * @param verb[0] verbosity is stored here
     * @return a molconvert instance
     */
    public static MolConverter createMolConverter(
        InputStream iBr, OutputStream oBr, String[] args, OutputStream[] outs, int[] verb)
        throws IOException
    {
        // Defaults are the console streams. A caller-supplied oBr takes both output and error/help
        // text, and then the -o, -s, '-' and file arguments are rejected because the caller fixes
        // the I/O.
        InputStream  iBr0 = System.in;
        OutputStream oBr0 = System.out, err = System.err;
        if (iBr != null) {
            iBr0 = iBr;
        }
        if (oBr != null) {
            oBr0 = oBr;
            err = oBr;
        }
        int verbose = 0;
        boolean removeSmallFrags = false, removeH = false;
        OutputStream out = null;
        String fmt = null;
        boolean forceCleaning = false;
        // Defaults to 2D with O1. A later -0 sets cleanDim to -1, which turns off automatic 2D for
        // SMILES input (0 is the constructors' default, which cleans molecules without
        // coordinates).
        int cleanDim = 2;
        String cleanOpts = "O1";
        Vector inFiles = new Vector();
        Vector inOptions = new Vector();

        String[] condNames = null;
        int[] condOPs = null;
        String[] condValues = null;

        String[] fields = null;
        String encodings = null;

        // With no arguments at all, only the usage text is printed and null is returned.
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // "-" reads standard input. "-(opts)" does the same with import options, so
                // "-(smiles:)" adds the option "smiles:".
                if (arg.equals("-")) {
                    if (iBr != null) {
                        throw new IllegalArgumentException("Invalid option: '-'");
                    }
                    inFiles.addElement(System.in);
                    inOptions.addElement("");
                } else if (arg.startsWith("-(") && arg.endsWith(")")) {
                    if (iBr != null) {
                        throw new IllegalArgumentException(
                            "Invalid option: '-(...)' [" + arg + "]");
                    }
                    inFiles.addElement(System.in);
                    inOptions.addElement(arg.substring(2, arg.length() - 1));
                } else if (arg.charAt(0) == '-') {
                    for (int j = 1; j < arg.length(); j++) {
                        char ch = arg.charAt(j);
                        switch (ch) {
                            case '0': {
                                cleanDim = -1;
                                forceCleaning = false;
                            } break;
                            case '2' : {
                                cleanDim = 2;
                                forceCleaning = true;
                                // A colon or equals sign followed by at least one character gives
                                // the clean options. "-2:O2e" sets cleanOpts to "O2e", and j jumps
                                // to the end so those letters are not read as flags.
                                if (j < arg.length() - 2
                                    && (arg.charAt(j + 1) == ':' || arg.charAt(j + 1) == '=')) {
                                    cleanOpts = arg.substring(j + 2);
                                    j = arg.length() - 1;
                                }
                            } break;
                            case '3' : {
                                cleanDim = 3;
                                forceCleaning = true;
                                if (j < arg.length() - 2
                                    && (arg.charAt(j + 1) == ':' || arg.charAt(j + 1) == '=')) {
                                    cleanOpts = arg.substring(j + 2);
                                    j = arg.length() - 1;
                                }
                            } break;
                            case 'F' : {
                                removeSmallFrags = true;
                            } break;
                            // The letter after H picks the topic, and every branch ends by
                            // returning null, so a help request never builds a converter. An
                            // unknown topic also exits when the console streams are in use.
                            case 'H' : {
                                j++;
                                char ch2 = j < arg.length() ? arg.charAt(j) : 0;
                                if (ch2 == 'o') {
                                    writeHelpTo(oBr0, molfmthelp);
                                } else if (ch2 == 'g') {
                                    writeHelpTo(oBr0, grfmthelp);
                                } else if (ch2 == 'i') {
                                    writeHelpTo(oBr0, importhelp);
                                } else if (ch2 == '3' && arg.length() > j + 1 && arg.charAt(j + 1) == 'D') {
                                    CallbackIface cif = null;
                                    j++;
                                    try {
                                        // The 3D help text comes from the loaded Clean3D module. A
                                        // SecurityException propagates; any other load failure
                                        // prints its trace and no help.
                                        cif = (CallbackIface) MarvinModule.load("Clean3D", null);
                                    } catch (SecurityException se) {
                                        throw se;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // the Clean3D plug-in might be missing, only a warning
                                        // message will appear
                                    }
                                    if (cif != null) {
                                        writeHelpTo(err, cif.callback("gethelpstring", null).toString());
                                    }
                                } else {
                                    writeHelpTo(err, "No such help topic");
                                    if (oBr == null) {
                                        exit(1);
                                    }
                                }
                                return null;
                            }
                            case 'Y': {
                                removeH = true;
                            } break;
                            // Consumes the next argument as a colon-separated field list for
                            // SMILES export.
                            case 'T': {
                                i++;
                                fields = parseFields(args[i]);
                            } break;
                            // Checked right away so a bad charset fails during parsing; the raw
                            // string is parsed again by the constructor.
                            case 'e' : {
                                encodings = args[++i];
                                // validates the encodings
                                parseEncodings(encodings);
                            } break;
                            case 'c' : {
                                // Conditions are separated by '&', and the three arrays are sized
                                // to the number of tokens before parseSDFConditions fills them.
                                StringTokenizer st = new StringTokenizer(args[++i], "&");
                                int nTokens = st.countTokens();
                                condNames = new String[nTokens];
                                condOPs   = new int[nTokens];
                                condValues  = new String[nTokens];
                                parseSDFConditions(st, condNames, condOPs, condValues);
                            } break;
                            case 'h' : {
                                writeHelpTo(oBr0, strhelp);
                                return null;
                            }
                            case 'o' : {
                                if (oBr != null) {
                                    throw new IllegalArgumentException("Invalid option: '-o'");
                                }
                                // The next argument is the file name; i is then advanced past it
                                // so it is not taken as the format or an input.
                                out = parseOutFile(args, i + 1, out);
                                i++;
                            } break;
                            case 's': {
                                if (iBr != null) {
                                    throw new IllegalArgumentException("Invalid option: '-s'");
                                }
                                readSMILESFromCommandLine(args[++i], inFiles, inOptions);
                            } break;
                            // One v gives progress and summary lines; two or more also give
                            // per-input messages and stack traces.
                            case 'v' : {
                                verbose++;
                            } break;
                            // Without a caller stream this exits; with one, parsing simply goes on
                            // to the next character.
                            default: {
                                writeHelpTo(err, "Unknown option: -" + ch);
                                writeHelpTo(err, "Use -h for help.");
                                if (oBr == null) {
                                    exit(1);
                                }
                            } break;
                        }
                    }
                } else if (fmt == null) {
                    fmt = arg;
                } else {
                    // input file
                    if (oBr != null) {
                        throw new IllegalArgumentException("Not allowed: " + arg);
                    }
                    // Splits "file{opts}". The file is opened and closed at once, so a missing or
                    // unreadable input stops the program before any conversion starts.
                    String[] foo = MolLoader.splitFileAndOptions(arg);
                    inFiles.addElement(foo[0]);
                    inOptions.addElement(foo[1] == null ? "" : foo[1]);
                    try {
                        FileInputStream br = new FileInputStream(foo[0]);
                        br.close();
                    } catch (FileNotFoundException e) {
                        System.err.println(foo[0] + ": not found");
                        exit(1);
                    } catch (IOException e) {
                        System.err.println(foo[0] + ": cannot open");
                        exit(1);
                    }
                }
            }
            // With no inputs named, iBr0 is read, which is standard input unless the caller gave a
            // stream.
            if (inFiles.size() == 0) {
                inFiles.addElement(iBr0);
                inOptions.addElement("");
            }
            if (out == null) {
                out = oBr0;
            }
            MolConverter mc = null;
            try {
                // Settings the constructor does not take are assigned straight to the fields
                // afterwards, which replaces the cleanDim default of 0 with the parsed value, 2
                // unless -0 or -3 changed it.
                mc = new MolConverter(inFiles, inOptions, out, fmt, true, fields, encodings);
                mc.forceCleaning = forceCleaning;
                mc.cleanDim = cleanDim;
                mc.cleanOpts = cleanOpts;
                mc.verbose = verbose;
                mc.removeSmallFrags = removeSmallFrags;
                mc.removeH = removeH;
                mc.condNames = condNames;
                mc.condOPs   = condOPs;
                mc.condValues  = condValues;
            } catch (NoClassDefFoundError e) {
                // The message prefix identifies a missing Batik SVG class, which gets the
                // dedicated help text instead of a trace.
                if (e.getMessage().startsWith("org/apache/batik/")) {
                    System.err.println(batikHelp);
                } else {
                    e.printStackTrace();
                }
                if (oBr == null) {
                    exit(1);
                } else {
                    throw e;
                }
                return null;
            } catch (Exception e) {
                if (verbose > 1) {
                    e.printStackTrace();
                } else {
                    System.err.println(e.getMessage());
                }
                if (oBr == null) {
                    exit(1);
                } else {
                    throw new RuntimeException(e.getMessage());
                }
                return null;
            }
            // outs and verb are one-element out-parameters; either may be null when the caller
            // does not need it.
            if (outs != null) {
                outs[0] = out;
            }
            if (verb != null) {
                verb[0] = verbose;
            }
            return mc;
        } else {
            writeHelpTo(oBr0, strhelp);
            return null;
        }
    }

    public static void main(String args[]) throws IOException {
        // One-element arrays receive the chosen output stream and the verbosity from
        // createMolConverter.
        OutputStream[] outs = new OutputStream[1];
        int[]   verb = new int[1];
        MolConverter mc = createMolConverter(null, null, args, outs, verb);
        if (mc == null) return;

        // Computed once before converting; -1 or 0 turns off the percentage display.
        long inFileSize = mc.sumInputFileLengths();
        int count = 0;
        long millis = System.currentTimeMillis();
        try {
            while (mc.convert()) {
                count++;
                if (verb[0] > 0) {
                    long newmillis = System.currentTimeMillis();
                    // Progress is printed at most once a second and overwritten in place with a
                    // carriage return. For example, 2500 of 10000 bytes after 17 documents prints
                    // " 25% 17", and values under 10 get two leading spaces.
                    if (newmillis - millis >= 1000) {
                        if (inFileSize > 0) {
                            int perc = (int) (mc.inBytesRead * 100 / inFileSize);
                            String mys = perc < 10 ? "  " + perc : " " + perc;
                            System.err.print(mys + "% " + count + "\r");
                        } else {
                            System.err.print("" + count + "\r");
                        }
                        // The timer moves forward by whole seconds only: 2700 ms elapsed adds
                        // 2000, so the leftover 700 ms counts toward the next tick.
                        millis += 1000*((newmillis - millis) / 1000);
                    }
                }
            }
            // Closes the -o file or caller stream; System.out is left open.
            if (outs[0] != System.out) outs[0].close();
        } catch (NoClassDefFoundError e) {
            if (e.getMessage().startsWith("org/apache/batik/")) {
                System.err.println(batikHelp);
            } else {
                e.printStackTrace();
            }
            exit(1);
        } catch (IOException e) {
            // I/O errors get the file, line and molecule location; any other Throwable gets the
            // same message plus a stack trace.
            mc.printError(e, verb[0]);
            exit(1);
        } catch (Throwable e) {
            mc.printError(e, verb[0]);
            e.printStackTrace();
            exit(1);
        }
        // The count includes documents skipped by -c filtering, because convert reports them as
        // read. Output reads "1 molecule converted" or "3 molecules converted".
        if (verb[0] > 0) {
            if (count == 0) {
                System.err.println("no structures found");
            } else {
                System.err.print(count + " molecule");
                if (count > 1) System.err.print("s");
                System.err.println(" converted");
            }
        }
        // Under mainWithoutExit this throws RuntimeException "molconvert exit:0" even on success.
        exit(0);
    }

    /**
     * With exits disabled, the code is carried in the RuntimeException message so that embedding
     * callers can read it.
     */
    private static void exit(int code) {
        if (isExitAllowed) {
            System.exit(code);
        } else {
            throw new RuntimeException("molconvert exit:" + code);
        }
    }

    public static void mainWithoutExit(String[] args) throws IOException {
        // The flag is never set back, so later exits in this VM throw as well.
        isExitAllowed = false;
        main(args);
    }

    private static OutputStream parseOutFile(String[] args, int i, OutputStream out) {
        // Only one -o is accepted; a second one, or a file that cannot be opened, prints a message
        // and exits.
        if (out == null) {
            String fn = args[i];
            try {
                return (new FileOutputStream(fn));
            } catch (IOException e) {
                System.err.println(fn + ": cannot open for writing");
                exit(1);
            }
        } else {
            System.err.println("error: more than one output file specified");
            exit(1);
        }
        return null; // this line never runs
    }

    private static void parseSDFConditions(StringTokenizer st, String[] condNames,
                                               int[] condOPs, String[] condValues) {
        int i = 0;
        int pos;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String op = null;
            // Two-character operators are tested before their one-character prefixes, so "logP>=2"
            // is read as >= and not as =. Because of the "> 0" test the operator must come after a
            // non-empty name: "=5" is reported as an unknown operator.
            if (token.indexOf(">=") > 0) {
                condOPs[i] = GREATER_OR_EQUAL;
                op = ">=";
            } else if (token.indexOf("<=") > 0) {
                condOPs[i] = LESS_OR_EQUAL;
                op = "<=";
            } else if (token.indexOf("=") > 0) {
                condOPs[i] = EQUAL;
                op = "=";
            } else if (token.indexOf(">") > 0) {
                condOPs[i] = GREATER;
                op = ">";
            } else if (token.indexOf("<") > 0) {
                condOPs[i] = LESS;
                op = "<";
            } else {
                System.err.println("Unknown operator in " + token);
                exit(1);
            }
            try {
                // "mw<=500" yields the name "mw", LESS_OR_EQUAL and the value "500"; the name is
                // lower-cased later, at lookup time in condOK.
                pos = token.indexOf(op);
                condNames[i]   = token.substring(0, pos);
                condValues[i]  = token.substring(pos + op.length());
            } catch (Throwable e) {
                System.err.println("Error in condition: " + token);
            }
            i++;
        }
    }

    private static String []parseFields(String str) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(str, ",");
        StringBuffer sb = new StringBuffer();
        // Splits on ':' and treats a backslash as an escape for the next character. "a\:b:c" gives
        // ["a:b", "c"], and a trailing lone backslash is kept as it is.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '\\') {
                if (++i < str.length()) { ch = str.charAt(i); }
                sb.append(ch);
            } else if (ch == ':') {
                v.addElement(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        // The last piece is always added, so an empty string gives one empty field and "a:" gives
        // ["a", ""].
        v.addElement(sb.toString());
        String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    }

    /**
     * Parses the -e option.
     */
    private static String[] parseEncodings(String encodings) {
        String[] encs = new String[2];
        // "ASCII..UTF-8" splits into input "ASCII" and output "UTF-8"; without "..", the whole
        // string is the input encoding and the output stays null. A null argument gives two nulls.
        int    pos = encodings != null ? encodings.indexOf("..") : -1;
        if (pos >= 0) {
            encs[0] = encodings.substring(0, pos);
            encs[1] = encodings.substring(pos + 2);
        } else {
            encs[0] = encodings;
        }
        for (int i = 0; i < encs.length; i++) {
            String enc = encs[i];
            if (enc != null && enc.length() == 0) { // "-eISO.."
                enc = encs[i] = null;
            }
            // Empty halves have already become null, so "..UTF-8" sets only the output. Every
            // non-null name must pass isSupportedEncoding, or parsing fails with
            // IllegalArgumentException.
            if (enc != null && !isSupportedEncoding(enc)) {
                throw new IllegalArgumentException(
                    "Encoding \"" + enc + "\" is not supported");
            }
        }
        return encs;
    }
}
