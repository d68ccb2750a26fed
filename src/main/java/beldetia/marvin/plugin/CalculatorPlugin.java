/*
 * Base class for molecule calculators, found by class name on the class path or in a JAR under
 * /xjars. create resolves the class, taking its name from the JAR manifest when none is given,
 * instantiates it, and keeps the URLClassLoader so loadClass can later find related classes. A
 * caller passes a molecule to setMolecule. By default it works on a clone: it keeps the largest
 * fragment, aromatizes, neutralizes charge-separated N-O and S-O pairs, and records where each
 * original atom ended up. The caller then calls run and reads output through the getResult family,
 * whose short forms use the first result type. License checks go through one shared
 * LicenseManager, and number output uses a per-instance DecimalFormat.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public abstract class CalculatorPlugin {
    private static final int ACC_ABSTRACT = 1024;
    public static final String PLUGIN_DIR = "/xjars";
    public static final String PLUGIN_CLASS_KEY = "Plugin-Class";
    private static final String LICENSE_CODE = "&Io-xDq@g>;]YdfbbChH^w#zXS";
    private static final String[] OLD_LICENSE_KEYS;
    private static final String[] NEW_LICENSE_KEYS;
    protected static final String CRITICAL_ERROR_MSG = "Inconsistent molecular structure.";
    protected static final String INCORRECT_AROMATIC_NITROGEN_REMARK = "Aromatic nitrogen is not specified correctly.";
    protected static final String INSTABLE_TAUTOMERIC_FORM_REMARK = "Instable tautomeric form.";
    protected static final String COVALENT_HYDRATION_ERROR_REMARK = "Covalent hydration occurred.";
    protected static final int MAX_CALL_COUNT = 1;
    protected static LicenseManager LM;
    public static final int RED = 16711680;
    public static final int BLUE = 255;
    protected static final int CALCRGB_OFF = 32;
    public static final int ATOM = 1;
    public static final int MOLECULE = 2;
    protected static final Double NAN;
    public static final double EPSILON = 0.1;
    private ClassLoader classLoader;
    private Molecule origmol;
    /**
     * True when the caller's own molecule is kept as origmol; when false, origmol is the
     * standardized copy, which getDisplayMolecule dearomatizes.
     */
    private boolean om = true;
    private boolean valid;
    /**
     * -2 means not yet checked and -1 means the license key was accepted; any other value is the
     * index returned by LM.register.
     */
    private int lmIndex = -2;
    private DecimalFormat df = new DecimalFormat();
    private FieldPosition fp = new FieldPosition(0);
    private int precision = 2;
    /**
     * Entry i is the index of original atom i in the standardized molecule; null means indices are
     * unchanged, as getAtomIndex assumes.
     */
    private int[] atomIndexMap;
    private int atomCount;
    
    public static URL getPluginResource(final String jarName) {
        // Looks up the JAR relative to the class path root; the result is null when no such
        // resource exists.
        return CalculatorPlugin.class.getResource("/xjars/" + jarName);
    }
    
    public static String readAttribute(final String attrName, final String jarName) throws PluginException {
        try {
            final String fileName = getPluginResource(jarName).getFile();
            final JarFile jar = new JarFile(fileName);
            final Manifest manifest = jar.getManifest();
            // Returns null when the manifest lacks the attribute; for "Plugin-Class" create then
            // reports that no class name was given.
            return manifest.getMainAttributes().getValue(attrName);
        }
        catch (IOException ioe) {
            throw new PluginException(ioe);
        }
    }
    
    public static CalculatorPlugin create(String className, final String jarName) throws PluginException {
        if (className == null) {
            if (jarName == null) {
                throw new PluginException("No plugin class name and no plugin JAR specified.");
            }
            className = readAttribute("Plugin-Class", jarName);
            if (className == null) {
                throw new PluginException("No plugin class name specified.");
            }
        }
        Class pluginClass = null;
        ClassLoader classLoader = null;
        try {
            // The system class path is tried first; the plugin JAR is searched only if that fails.
            pluginClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            if (jarName != null) {
                final URL url = getPluginResource(jarName);
                if (url != null) {
                    classLoader = new URLClassLoader(new URL[] { url });
                    try {
                        pluginClass = classLoader.loadClass(className);
                    }
                    catch (ClassNotFoundException ex) {}
                }
            }
        }
        if (pluginClass == null) {
            throw new PluginException("Plugin class not found: " + className);
        }
        CalculatorPlugin plugin = null;
        try {
            // Needs an accessible no-argument constructor; a class that does not extend
            // CalculatorPlugin fails the cast, and that error is wrapped as a PluginException.
            plugin = (CalculatorPlugin)pluginClass.newInstance();
        }
        catch (InstantiationException e2) {
            throw new PluginException(e2);
        }
        catch (IllegalAccessException e3) {
            throw new PluginException(e3);
        }
        catch (SecurityException e4) {
            throw new PluginException(e4);
        }
        catch (ClassCastException e5) {
            throw new PluginException(e5);
        }
        // Stays null when the class came from the class path, so loadClass then tries only
        // Class.forName.
        plugin.classLoader = classLoader;
        return plugin;
    }
    
    public final Class loadClass(final String name) throws PluginException {
        // Returns null, without throwing, when neither the class path nor the plugin's loader has
        // the class.
        Class resultClass = null;
        try {
            resultClass = Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            if (this.classLoader != null) {
                try {
                    resultClass = this.classLoader.loadClass(name);
                }
                catch (ClassNotFoundException ex) {
                    resultClass = null;
                }
            }
        }
        return resultClass;
    }
    
    protected static boolean isRgrouped(final Molecule mol) {
        if (mol instanceof RgMolecule) {
            final RgMolecule rm = (RgMolecule)mol;
            if (rm.getRgroupCount() > 0) {
                return true;
            }
            // Atoms are scanned from last to first; any atom whose getAtno() is 115 also makes the
            // molecule count as R-grouped.
            for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                if (rm.getAtom(i).getAtno() == 115) {
                    return true;
                }
            }
        }
        return false;
    }
    
    protected static void dehydrogenize(final Molecule mol) {
        mol.implicitizeHydrogens(63);
    }
    
    protected static String removeWhitespace(final String text) {
        final StringBuffer ret = new StringBuffer();
        // Drops every character for which Character.isWhitespace is true, so " a b\t" becomes
        // "ab".
        for (int len = text.length(), i = 0; i < len; ++i) {
            final char ch = text.charAt(i);
            if (!Character.isWhitespace(ch)) {
                ret.append(ch);
            }
        }
        return new String(ret);
    }
    
    public boolean validate(final String key) {
        // Accepts any key; subclasses override it to check their own license format.
        return true;
    }
    
    public final boolean isLicenseKeySet() throws PluginException {
        // A key was already accepted by setLicense or an earlier check on this instance, so the
        // class walk is skipped.
        if (this.lmIndex == -1) {
            return true;
        }
        // every non-abstract subclass that declares its own validate() must accept its stored license
        for (Class cls = this.getClass(); !CalculatorPlugin.class.equals(cls); cls = cls.getSuperclass()) {
            // 0x400 is the abstract modifier bit; abstract classes are skipped because they cannot
            // be instantiated to validate.
            if ((cls.getModifiers() & 0x400) == 0x0) {
                try {
                    // Throws NoSuchMethodException when the class only inherits validate; that is
                    // caught below, and the class is then not checked.
                    cls.getDeclaredMethod("validate", String.class);
                    try {
                        // An ancestor class is checked through a fresh instance of its own, so its
                        // validate judges that class's stored license; this needs a no-argument
                        // constructor.
                        final CalculatorPlugin cp = this.getClass().equals(cls) ? this : ((CalculatorPlugin)cls.newInstance());
                        if (!cp.validate(CalculatorPlugin.LM.getUserLicense(cls))) {
                            return false;
                        }
                    }
                    catch (Exception e) {
                        throw new PluginException(e);
                    }
                }
                catch (NoSuchMethodException ex) {}
            }
        }
        return true;
    }
    
    public final boolean setLicense(final String key) {
        // A null or empty key is rejected before validate is called, and the stored license is not
        // touched.
        if (key == null || key.length() == 0) {
            return false;
        }
        if (this.validate(key)) {
            CalculatorPlugin.LM.setLicense(this.getClass(), key);
            // Marks the key as accepted, so later checkLicense calls skip registration.
            this.lmIndex = -1;
            return true;
        }
        return false;
    }
    
    public final void saveLicense() {
        CalculatorPlugin.LM.save();
    }
    
    protected final void checkLicense() throws PluginException {
        if (this.lmIndex != -1) {
            // On the first call every stored key is checked; if one fails, the class is registered
            // with LM using a count of 1 and the index is kept for LM.call.
            this.lmIndex = (this.isLicenseKeySet() ? -1 : CalculatorPlugin.LM.register(this.getClass(), 1));
        }
        try {
            CalculatorPlugin.LM.call(this.lmIndex);
        }
        catch (LicenseException e) {
            // A LicenseException from LM.call is rethrown as a PluginException with code 10.
            throw new PluginException(e, 10);
        }
    }
    
    protected void checkType(final String type, final String[] validTypes) throws PluginException {
        for (int i = 0; i < validTypes.length; ++i) {
            // Matching ignores case, so "PKA" matches "pKa"; an empty validTypes array always
            // throws.
            if (type.equalsIgnoreCase(validTypes[i])) {
                return;
            }
        }
        throw new PluginException("Invalid type: " + type);
    }
    
    public final int getDoublePrecision() {
        return this.precision;
    }
    
    protected final void setDoublePrecision(final String val) {
        this.df.setGroupingUsed(false);
        if (val != null) {
            try {
                // "inf" means up to 10 optional decimals; any other text must be an integer and
                // gives that many fixed decimals.
                if (!val.equals("inf")) {
                    this.setDoublePrecision(Integer.parseInt(val));
                }
                else {
                    this.setDoublePrecision(10, false);
                }
            }
            catch (NumberFormatException e) {
                // An unparsable value is only printed, and the precision and pattern stay as they
                // were.
                System.err.println(e);
                e.printStackTrace();
            }
        }
    }
    
    public final void setDoublePrecision(final int prec) {
        this.setDoublePrecision(prec, true);
    }
    
    public final void setDoublePrecision(final int prec, final boolean fixed) {
        this.df.setGroupingUsed(false);
        // The precision is stored even when it is zero or negative. For example, prec 3 with fixed
        // gives "###0.000", so 1.5 prints "1.500"; without fixed it gives "###0.###", which prints
        // "1.5"; prec 0 gives "###0", rounding to an integer.
        if ((this.precision = prec) > 0) {
            final StringBuffer ret = new StringBuffer("###0.");
            final int f = fixed ? 48 : 35;
            for (int i = 0; i < prec; ++i) {
                ret.append((char)f);
            }
            this.df.applyPattern(new String(ret));
        }
        else {
            this.df.applyPattern("###0");
        }
    }
    
    public final String format(final double val) {
        // NaN is printed as an empty string, not as the DecimalFormat NaN symbol.
        return Double.isNaN(val) ? "" : this.df.format(val);
    }
    
    public final String format(final double val, final int len) {
        final String x = this.format(val);
        final int p = x.indexOf(".");
        final StringBuffer ret = new StringBuffer();
        // Left-pads so the decimal point lands at column len. For example, "12.50" with len 4 has
        // the point at 2 and gets two spaces; text without a point is padded by its length;
        // nothing is cut when the text already passes len.
        for (int i = (p != -1) ? p : x.length(); i < len; ++i) {
            ret.append(' ');
        }
        ret.append(x);
        return new String(ret);
    }
    
    public final StringBuffer format(final double val, final StringBuffer ret) {
        // NaN appends nothing and returns ret as it was.
        return Double.isNaN(val) ? ret : this.df.format(val, ret, this.fp);
    }
    
    public final String format(final double[][] x, final int len) {
        final StringBuffer ret = new StringBuffer();
        // x must have two rows, with the length taken from x[0]; each output line holds x[0][i]
        // and x[1][i] separated by a tab.
        final int n = x[0].length;
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                ret.append("\n");
            }
            ret.append(this.format(x[0][i], len) + "\t" + this.format(x[1][i], len));
        }
        return new String(ret);
    }
    
    public void setProgressObserver(final ProgressObserver po) {
    }
    
    public final Molecule setMolecule(final Molecule mol) throws PluginException {
        return this.setMolecule(mol, true);
    }
    
    public Molecule setMolecule(final Molecule mol, final boolean standardize) throws PluginException {
        return this.setMolecule(mol, standardize, true);
    }
    
    public Molecule setMolecule(final Molecule molecule, final boolean standardize, final boolean om) throws PluginException {
        Molecule mol = molecule;
        if (standardize) {
            // Properties, extra labels and atom and bond set sequences are cleared on the
            // standardized copy only.
            mol = this.createStandardizedMolecule(molecule, om);
            mol.clearProperties();
            mol.clearExtraLabels();
            mol.setAtomSetSeqs(0);
            mol.setBondSetSeqs(0);
        }
        else {
            // Without standardization there is no index map, and the atom count is the input's
            // own.
            this.atomIndexMap = null;
            this.atomCount = molecule.getAtomCount();
        }
        this.setInputMolecule(mol);
        this.om = om;
        // Returns, and stores as origmol, either the caller's molecule or the standardized one, as
        // om selects.
        return this.origmol = (om ? molecule : mol);
    }
    
    protected Molecule createStandardizedMolecule(final Molecule mol, final boolean store) throws PluginException {
        // All changes below are made to the object returned by mol.clone().
        Molecule ret = (Molecule)mol.clone();
        final int atomCount = ret.getAtomCount();
        Vector nodes = null;
        if (store) {
            // The atom objects are recorded before a fragment is chosen, so their new indices can
            // be looked up after standardization.
            nodes = new Vector(atomCount);
            for (int i = 0; i < atomCount; ++i) {
                nodes.addElement(ret.getAtom(i));
            }
        }
        if (!this.handlesMultiFragmentMolecules() && ret.getFragCount() > 1) {
            final CGraph[] frags = ret.findFrags(ret.getClass());
            CGraph largestFrag = frags[0];
            // Keeps the fragment with the most nodes; on a tie the earlier fragment wins, because
            // the test is strictly greater.
            for (int numberAtoms = largestFrag.getNodeCount(), i = 1; i < frags.length; ++i) {
                if (frags[i].getNodeCount() > numberAtoms) {
                    largestFrag = frags[i];
                    numberAtoms = largestFrag.getNodeCount();
                }
            }
            // findFrags is given the molecule's own class, and the chosen fragment is then used as
            // the molecule.
            ret = (Molecule)largestFrag;
        }
        this.standardize(ret);
        if (store) {
            this.atomCount = atomCount;
            this.atomIndexMap = new int[atomCount];
            for (int j = 0; j < atomCount; ++j) {
                final MolAtom atom = (MolAtom)nodes.elementAt(j);
                // Each entry is the index that ret.indexOf reports for the same atom object in the
                // standardized molecule.
                this.atomIndexMap[j] = ret.indexOf(atom);
            }
        }
        // The index map is built before this hook runs, so it refers to the molecule as
        // standardize left it; the default hook returns its argument.
        ret = this.getMainMolecule(ret);
        if (!store) {
            // Without a map, the atom count is that of the final molecule, so it may be smaller
            // than the input's.
            this.atomCount = ret.getAtomCount();
            this.atomIndexMap = null;
        }
        return ret;
    }
    
    protected Molecule getMainMolecule(final Molecule mol) throws PluginException {
        return mol;
    }
    
    protected Molecule getDisplayMolecule() {
        final Molecule ret = (Molecule)this.origmol.clone();
        if (!this.om) {
            ret.dearomatize();
        }
        return ret;
    }
    
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }
    
    protected boolean isMsCalc() {
        return false;
    }
    
    public void setParameters(final Properties params) throws PluginException {
    }
    
    public double getpH() {
        return Double.NaN;
    }
    
    public void checkMolecule(final Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException("Calculation result is not defined for query molecules.");
        }
    }
    
    protected abstract void setInputMolecule(final Molecule p0) throws PluginException;
    
    public abstract boolean run() throws PluginException;
    
    public boolean isOK() {
        // True only when both messages are empty; with the default messages this is always true.
        return this.getErrorMessage().length() == 0 && this.getWarningMessage().length() == 0;
    }
    
    public String getErrorMessage() {
        return "";
    }
    
    public String getWarningMessage() {
        return "";
    }
    
    public String getRemark() {
        return null;
    }
    
    public Object[] getResultTypes() {
        return null;
    }
    
    public String getTypeString(final Object resultType) {
        return resultType.toString();
    }
    
    public int getResultDomain(final Object resultType) {
        // The default domain is 2, the MOLECULE constant, rather than ATOM.
        return 2;
    }
    
    public int getResultCount(final Object resultType) {
        return 1;
    }
    
    public Object getResult(final Object resultType, final int index) throws PluginException {
        return null;
    }
    
    public String getResultAsString(final Object resultType, final int index, final Object calcRGB) throws PluginException {
        return null;
    }
    
    public String getResultsAsString(final Object resultType, final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsString(resultType, index, calcRGB);
    }
    
    public int getResultAsRGB(final Object resultType, final int index, final Object calcRGB) throws PluginException {
        return 0;
    }
    
    public long getResultsAsRGB(final Object resultType, final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsRGB(resultType, index, calcRGB);
    }
    
    public boolean isNegligibleResult(final Object resultType, final int index, final Object calcRGB) throws PluginException {
        return false;
    }
    
    public Object getResult(final Object resultType, final String type) throws PluginException {
        // The type string is parsed as an integer index, and null means index 0; non-numeric text
        // throws NumberFormatException.
        return this.getResult(resultType, (type != null) ? Integer.parseInt(type) : 0);
    }
    
    public Molecule getResultMolecule() throws PluginException {
        return null;
    }
    
    public int getResultDomain() {
        // These one-argument forms need getResultTypes to return at least one type, and they
        // always use element 0.
        return this.getResultDomain(this.getResultTypes()[0]);
    }
    
    public int getResultCount() {
        return this.getResultCount(this.getResultTypes()[0]);
    }
    
    public Object getResult(final int index) throws PluginException {
        return this.getResult(this.getResultTypes()[0], index);
    }
    
    public Object getResult(final String type) throws PluginException {
        return this.getResult(this.getResultTypes()[0], type);
    }
    
    public String getResultAsString(final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsString(this.getResultTypes()[0], index, calcRGB);
    }
    
    public String getResultsAsString(final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsString(index, calcRGB);
    }
    
    public int getResultAsRGB(final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsRGB(this.getResultTypes()[0], index, calcRGB);
    }
    
    public long getResultsAsRGB(final int index, final Object calcRGB) throws PluginException {
        return this.getResultAsRGB(index, calcRGB);
    }
    
    public final int getAtomCount() {
        return this.atomCount;
    }
    
    public final int getAtomIndex(final int index) {
        // Maps an original atom index to its index in the molecule used for calculation; with no
        // map, the index is returned as it is.
        return (this.atomIndexMap == null) ? index : this.atomIndexMap[index];
    }
    
    public void standardize(final Molecule mol) {
        // Aromatization runs before the group fixes, so standardizeGroups sees the aromatized
        // bonds.
        mol.aromatize(0);
        standardizeGroups(mol);
    }
    
    protected static void standardizeGroups(final Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            final MolAtom atom = mol.getAtom(i);
            MolAtom ligand = null;
            MolBond edge = null;
            // A nitrogen (7) with charge +1 bonded by a type-1 bond to an oxygen (8) with charge
            // -1 is neutralized; only the first such oxygen found is changed.
            if (atom.getAtno() == 7 && atom.getCharge() == 1) {
                for (int j = atom.getEdgeCount() - 1; j >= 0; --j) {
                    ligand = (MolAtom)atom.getLigand(j);
                    if (ligand.getAtno() == 8) {
                        edge = (MolBond)atom.getEdge(j);
                        if (edge.getType() == 1 && ligand.getCharge() == -1) {
                            transformPlusMinus(atom, ligand, edge);
                            break;
                        }
                    }
                }
            }
            else if (atom.getAtno() == 16 && atom.getCharge() == 1) {
                MolAtom oa = null;
                MolBond ob = null;
                int numberCarbons = 0;
                for (int j = atom.getEdgeCount() - 1; j >= 0; --j) {
                    ligand = (MolAtom)atom.getLigand(j);
                    if (ligand.getAtno() == 8) {
                        edge = (MolBond)atom.getEdge(j);
                        if (edge.getType() == 1 && ligand.getCharge() == -1) {
                            ob = edge;
                            oa = ligand;
                        }
                    }
                    else if (ligand.getAtno() == 6 && ((MolBond)atom.getEdge(j)).getType() == 1 && ligand.getCharge() == 0) {
                        ++numberCarbons;
                    }
                }
                if (ob != null && numberCarbons >= 2) {
                    transformPlusMinus(atom, oa, ob);
                }
            }
        }
    }
    
    private static void transformPlusMinus(final MolAtom atom, final MolAtom oa, final MolBond edge) {
        // Turns the type-1 bond into type 2, sets both charges to 0, and then has both atoms
        // recompute their valence.
        edge.setType(2);
        atom.setCharge(0);
        oa.setCharge(0);
        atom.valenceCheck();
        oa.valenceCheck();
    }
    
    static {
        OLD_LICENSE_KEYS = new String[] { "Tr68I9W3", "U9t6s44o", "8UaWG5h8" };
        NEW_LICENSE_KEYS = new String[] { "wwA7Vy15", "WQX78s1A", "WQX78s1A" };
        // One LicenseManager is shared by all plugin instances and classes.
        CalculatorPlugin.LM = LicenseManager.get();
        NAN = new Double(Double.NaN);
    }
}
