package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import java.io.UnsupportedEncodingException;

/**
 * <p>The <code>MolExportModule</code> should be used to export molecules
 * into various formats.</p>
 */
public abstract class MolExportModule {
    private String format, options;
    private int optionSign = 1;
    protected StringBuffer stringBuffer = new StringBuffer();

    // Options common to all modules:
    // int 0: don't aromatize or dearomatize
    //          <0: dearomatize
    //          >0: aromatize
    private int aromatize = 0;
    private int hydrogenize = 0; // >0: add, 0: no change, <0: remove

    private String encoding = null;

    /**
     * Load an export module for the given file format,
     * specified by <code>format</code>.
     *
     * @param format the file format
     * @return the appropriate export module for that format, or null
     * @throws SecurityException
     */
    public static MolExportModule loadMarvinModule(String format)
            throws SecurityException {
        // The lower-cased copy is cut at the colon, so "SDF:-a" selects the same module as "sdf";
        // an index found in the original string is valid here because lower-casing keeps ASCII
        // lengths.
        String module = format.toLowerCase(), tmp;
        int index;

        if ((index = format.indexOf(':')) >= 0)
            module = module.substring(0, index);
        // All MDL-family formats, plain or with the "cs" prefix, share one module; only the class
        // name is derived, so "cml" becomes "CmlExport".
        if (module.equals("csmol") || module.equals("rgf")
            || module.equals("csrgf") || module.equals("sdf")
            || module.equals("cssdf") || module.equals("rxn")
            || module.equals("csrxn") || module.equals("rdf")
            || module.equals("csrdf"))
            tmp = "Mol";
        else if (module.equals("smarts"))
            tmp = "Smiles";
        else if (module.equals("cxsmarts"))
            tmp = "Cxsmiles";
        else if (module.length() != 0)
            tmp = module.substring(0, 1).toUpperCase() + module.substring(1);
        else
            return null;
        tmp += "Export";

        return ((MolExportModule) MarvinModule.load(tmp, null));
    }

    /**
     * Set the output options
     * Syntax is:<br>
     * <pre>
     * opt-string ::= format[: options]
     * options ::= option [,option...]
     * option ::= aromatization_opt | hydrogen_opt | ...(format specific options)
     * aromatization_opt ::= [+|-] a[_cx|_beldetia|_day|_daylight]
     * hydrogen_opt ::= [+|-] H
     * </pre>
     * @param format the file format
     * @return null
     * @throws IllegalArgumentException if an option is unknown
     */
    public Object open(String format) throws IllegalArgumentException {
        // Flags are reset on every open, so options from an earlier open never carry into a format
        // string that omits them.
        aromatize = 0;
        hydrogenize = 0;
        if (format != null) {
            int idx;
            if ((idx = format.indexOf(':')) >= 0) {
                this.format = format.substring(0, idx);
                this.options = format.substring(idx + 1);
                idx = 0;
                optionSign = 1;
                int newIdx;
                while (idx < this.options.length()) {
                    // A single separator is skipped before parsing; a trailing separator such as
                    // "sdf:a," is rejected rather than silently ignored.
                    if (" ,\n\r\t".indexOf(this.options.substring(idx, idx + 1)) >= 0) {
                        if (++idx >= this.options.length())
                            throw new IllegalArgumentException("No more options");
                    }
                    newIdx = parseOption(this.options, idx);
                    // parseOption returns the index unchanged when it does not recognise the
                    // character, which is how unknown options are detected; without this check the
                    // loop would never end.
                    if (newIdx == idx)
                        throw new IllegalArgumentException("Unknown option(s) \"" + this.options.substring(idx) + "\"");
                    idx = newIdx;
                }
            }
            else {
                this.format = format;
                this.options = null;
            }
        }
        else {
            this.format = null;
            this.options = null;
        }
        // to be implemented in subclasses if necessary
        return null;
    }

    /**
     * Convert the molecule according to the given options.
     *
     * @param mol
     *            the molecule to convert
     * @return the converted molecule
     * @throws MolExportException
     *             if exception occurs
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Closes this exporter.
     *
     * @return null
     * @throws MolExportException
     *             if exception occurs
     */
    public Object close() throws MolExportException {
        // to be implemented in subclasses if necessary
        return null;
    }
    
    /**
     * @return the format string given to {@link #open(String)}, but without any options
     */
    public final String getFormat() {
        return format;
    }

    /**
     * @return the options string given to {@link #open(String)}, if any, otherwise null
     */
    protected final String getOptions() {
        return options;
    }

    /**
     * @return true only if the export module handles {@link MDocument}.
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * Checks whether the implicit hydrogen count of the atom must be kept explicitly.
     * 
     * This method is used internally in  {@link #preconvert(MoleculeGraph, boolean, int, boolean)}
     * 
     *@param ma atom to be checked
     *@return true if the atom is N, P, or As, having exactly two bonds of type 4,
     *		 and has at least one implicit hydrogen.
     */
    public static boolean isImplicitHcountImportant(MolAtom ma) {
    	int atno = ma.getAtno();
    	// Only nitrogen (7), phosphorus (15) and arsenic (33) are considered.
    	if (atno != 7 && atno != 15 && atno != 33) {
    		return false;
    	}
    	
    	int dbCount = 0;
    	for (int j = 0; j < ma.getBondCount(); j++) {
    		// Bond type 4 is counted; an atom needs exactly two such bonds and a positive implicit
    		// hydrogen count to qualify.
    		if (ma.getBond(j).getType() == 4) {
    			dbCount++;
    		}
    	}
    	
    	if (dbCount != 2 || ma.getNonQueryImplicitHcount() <= 0) {
    		return false;
    	}
    	return true;
    }
    
    
    /**
     * @see #isImplicitHcountImportant(MolAtom)
     * @param mol the graph to check
     * @return true if any atom of the graph is such an atom
     */
    public boolean isImplicitHcountImportant(MoleculeGraph mol) {
    	for (int i = 0; i < mol.getAtomCount(); i++) {
    		if (isImplicitHcountImportant(mol.getAtom(i))) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Set this MolExportModule's encoding. The given <code>encoding</code> can be modified by options present in
     * the <code>options</code> string.
     *
     * @param options  a string 
     * @param encoding an encoding name string
     * @return the options string without encoding info
     */
    public String setEncoding(String options, String encoding) {
        // The result is a pair: index 0 is the encoding found in the options or null, index 1 is
        // the options with that encoding removed.
        String[] ret = MolLoader.getEncodingFromOptions(options);
        if (ret[0] == null)
            ret[0] = encoding;
        else
            encoding = ret[0];
        // The encoding is tested before it is stored, so a rejected name never replaces the
        // previous one.
        MolLoader.testEncoding(encoding);
        this.encoding = encoding;
        return ret[1];
    }

    /**
     * Get the encoding string set for this module.
     *
     * @return the encoding name string
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Simply try to write a known string to a byte array.
     *
     * @param encoding to check
     * @return  true if the encoding is supported
     */
    public static boolean isSupportedEncoding(String encoding) {
        if (encoding == null)
            return false;
        String test = "TEST";
        try {
            test.getBytes(encoding);
            return true;
        }
        catch (java.io.UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     *
     * @param opts   option string 
     * @param idx    option index in the string
     * @return new index in the string
     * @throws IllegalArgumentException
     */
    protected int parseOption(String opts, int idx)
            throws IllegalArgumentException {
        char ch;
        // The sign applies only to the next letter and is reset on each call, so "-a,H" gives
        // dearomatize but add hydrogens.
        optionSign = 1;
        while (idx < opts.length()) {
            switch ((ch = opts.charAt(idx))) {
            case '+':
                optionSign = 1;
                idx++;
                break;
            case '-':
                optionSign = -1;
                idx++;
                break;
            case 'a':
                // Only a positive sign looks for a suffix; "-a_day" sets dearomatize and leaves
                // "_day" to be parsed as an unknown option.
                if ((aromatize = optionSign) == 1) {
                    if (opts.length() > idx + 1) {
                        if (opts.charAt(idx + 1) == '_') {
                            String cmp = opts.substring(idx + 2);
                            if (cmp.startsWith("daylight")) {
                                aromatize = 2;
                                // Skips "a_daylight", 10 characters; a_day is 5, a_beldetia 10,
                                // a_cx 4. Values: 1 for the BeldeTia model, 2 for Daylight, passed
                                // on as aromatize - 1.
                                return idx + 10;
                            }
                            else if (cmp.startsWith("day")) {
                                aromatize = 2;
                                return idx + 5;
                            }
                            else if (cmp.startsWith("beldetia")) {
                                aromatize = 1;
                                return idx + 10;
                            }
                            else if (cmp.startsWith("cx")) {
                                aromatize = 1;
                                return idx + 4;
                            }
                            else
                                throw new IllegalArgumentException("Unknown aromatization option \"" +
                                        opts.substring(idx) + "\"");
                        }
                        else
                            aromatize = 1;
                    }
                    else
                        aromatize = 1;
                }
                return (idx + 1);
            case 'H':
                hydrogenize = optionSign;
                return (idx + 1);
            case ' ':
            case ',':
            case '\n':
            case '\t':
                optionSign = 1;
                idx++;
                break;
            // Any other character is left for the subclass version of this method to parse.
            default:
                return idx;
            }
        }
        return idx;
    }

    /**
     * @return the option sign (1 or -1)
     */
    protected final int getOptionSign() {
        return optionSign;
    }

    /**
     * Preconverts the molecule according to the options given to {@link #open(String)}.
     * Creates a clone of the molecule, if necessary.
     * Calls {@link #preconvert(Molecule, boolean, int, boolean)} with second argument <code>true</code>.
     * @param mol molecule to preconvert 
     * @return the preconverted molecule
     * @see #preconvert(Molecule, boolean, int, boolean)
     */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true, 0, false);
    }

    /***
     * Preconverts the molecule according to the options given to {@link #open(String)}.
     * Creates a clone of the molecule, if necessary.
     * Calls {@link #preconvert(Molecule, boolean, int, boolean)} with third argument <code>0</code>.
     * @param mol molecule to preconvert 
     * @param expand if the groups needs to be expanded
     * @return the preconverted molecule
     * @see #preconvert(Molecule, boolean, int, boolean)
     */
    protected final Molecule preconvert(Molecule mol, boolean expand) {
        return preconvert(mol, expand, 0, false);
    }

    /**
     * Preconverts the molecule according to the options given to {@link #open(String)}.
     * Creates a clone of the molecule, if necessary.
     *
     * @param mol    the molecule could represent an unattached Sgroup
     *                 structure
     * @param expand if the groups needs to be expanded
     * @param field  integer mask of expansion flags, otherwise 0
     * @param convertIh - if the parameter is true, and implicit hydrogens are important
     *        they are converted to data fields for molecule exports
     * @return the preconverted molecule
     */
    protected final Molecule preconvert(Molecule mol, boolean expand, int field, boolean convertIh) {
        return (Molecule) preconvert((MoleculeGraph) mol, expand, field, convertIh);
    }
    
    /**
     * Preconverts the molecule according to the options given to {@link #open(String)}.
     * Creates a clone of the molecule, if necessary.
     *
     * @param mol    the molecule could represent an unattached Sgroup
     *                 structure
     * @param expand if the groups needs to be expanded
     * @param field  integer mask of expansion flags, otherwise 0
     * @param convertIh - if the parameter is true, and implicit hydrogens are important
     *        they are converted to data fields for molecule exports
     * @return the preconverted molecule
     */
    protected final MoleculeGraph preconvert(MoleculeGraph mol, boolean expand, int field, boolean convertIh) {
        boolean hasMultiple = false;
        boolean collapsedGUI = false;
        if (expand) {
            if (mol instanceof Molecule) {
                Molecule m = (Molecule)mol;
                int sgroupCount = m.getSgroupCount();
                if (sgroupCount != 0) {
                    // Expansion is kept only if an expandable Sgroup exists; flag bit 1 also asks
                    // for multiple groups that are not yet expanded.
                    expand = m.findExpandableSgroup() != null;
                    if ((field & 1) != 0) {
                        for (int i = 0; !expand && i < sgroupCount; ++i) {
                            Sgroup sg = m.getSgroup(i);
                            if (sg instanceof MultipleSgroup) {
                                if (!((MultipleSgroup) sg).isExpanded())
                                    expand = true;
                                hasMultiple = true;
                            } else if (sg.getXState() == 3) // collapsed
                                collapsedGUI = true;
                        }
                    }
                }
            } else {
                // Plain graphs have no Sgroups, so there is nothing to expand.
                expand = false;
            }
        }
        // The input is cloned only when something will change it, so callers must not assume the
        // returned object is a copy.
        if (aromatize != 0 || hydrogenize != 0 || expand || hasMultiple || collapsedGUI || convertIh) {
            MDocument doc = mol.getDocument();
            // With a document the main graph is cloned through it, which keeps the whole
            // structure; otherwise the graph alone is cloned.
            mol = doc != null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            if (hydrogenize != 0)
                mol.hydrogenize(hydrogenize > 0);
            if (aromatize > 0) {
                mol.aromatize(aromatize - 1);
            } else if (aromatize < 0) {
                mol.dearomatize();
            }
            if (expand) {
                ((Molecule)mol).expandSgroups(field);
            } else if (hasMultiple || collapsedGUI) {
                Molecule m = (Molecule)mol;
                if (collapsedGUI)
                    m.setGUIContracted(true);
                Sgroup[] sgs = m.getSortedSgroups();
                for (int i = 0; i < sgs.length; ++i) {
                    Sgroup sg = sgs[i];
                    if (!(sg instanceof Expandable))
                        continue;
                    Expandable es = (Expandable) sg;
                    if (sg instanceof MultipleSgroup) {
                        if (es.isExpanded())
                            es.expand(field);
                    } else {
                        // expanded group: expand with flag 4, then mark as collapsed
                        if (sg.getXState() == 2) {
                            // Flag 4 is added when expanding a group that was expanded, after
                            // which it is marked collapsed so the output records its GUI state.
                            es.expand(field | 4);
                            sg.setXState(3);
                        }
                    }
                }
            }
            // Runs last, after hydrogenize and aromatize have settled the hydrogen counts being
            // recorded.
            if (convertIh && isImplicitHcountImportant(mol) && mol instanceof Molecule) {
                convertIHToData((Molecule)mol);
            }
        }
        return mol;
    }
    
    
    /**
     * Stores the hydrogen count of each atom with important implicit hydrogens
     * in a data Sgroup, also in the R-group members.
     * @param mol the molecule to process
     */
    private void convertIHToData(Molecule mol) {
    	for (int i = 0; i < mol.getAtomCount(); i++) {
    		MolAtom ma = mol.getAtom(i);
    		if (isImplicitHcountImportant(ma)) {
    			// Explicit hydrogens are added, so an atom with 1 implicit and 1 explicit H is
    			// stored as "IMPL_H2".
    			int hcount = ma.getNonQueryImplicitHcount() + ma.getExplicitHcount();
        		addData(mol, ma, "MRV_IMPLICIT_H", "IMPL_H" + hcount);
    		}
    	}
    	
    	// R-group members are separate molecules and are handled by recursion.
    	if (mol instanceof RgMolecule) {
    		RgMolecule mrg = (RgMolecule)mol;
    		for (int i = 0; i < mrg.getRgroupCount(); i++) {
    			for (int j = 0; j < mrg.getRgroupMemberCount(i); j++) {
    				Molecule member = mrg.getRgroupMember(i, j);
    				convertIHToData(member);
    			}
    		}
    	}
    }
    
    
    /**
     * Adds a single-atom DataSgroup to the Molecule, that is attached to the given MolAtom;
     * @param mol the molecule
     * @param a the atom
     * @param fieldName the data field name
     * @param value the data value
     */
	private void addData(Molecule mol, MolAtom a, String fieldName, String value) {
		DataSgroup g = new DataSgroup(mol);
        g.setFieldName(fieldName);
        g.setData(value);
        // The data is detached with relative placement at offset 0,0, so it sits at the atom it
        // belongs to.
        g.setDataDetached(true);
        g.setAbsolutePlacement(false);
        g.setX(0.0);
        g.setY(0.0);
        mol.setSgroupParent(a, g, true);
	}
    
    
    /**
     * Append the given char to the internal string buffer the given number of times.
     *
     * @param quantity the number of chars to append
     * @param  ch       the char to append
     */
    protected final void appendChars(int quantity, char ch) {
        // A zero or negative quantity appends nothing, so too-long strings get no padding.
        for (int i = quantity - 1; i >= 0; i--)
            stringBuffer.append(ch);
    }

    /**
     * Appends <code>str</code> truncated to <code>length</code> characters,
     * padded with spaces on the right up to <code>length</code>.
     * A <code>null</code> string is treated as empty.
     *
     * @param str    the source string
     * @param length the final string length or
     *                          the maximum character count appended to the buffer.
     */
    protected final void appendLeft(String str, int length) {
        StringBuffer stringRet = stringBuffer;
        if (str == null)
            str = "";
        if (str.length() > length)
            str = str.substring(0, length);
        stringRet.append(str);
        // Pads to exactly length; "ab" with length 5 gives "ab   ".
        appendChars(length - str.length(), ' ');
    }

    /**
     * Appends <code>str</code> padded on the left with <code>fillChar</code>
     * up to <code>length</code> characters.
     * @param str    the source string
     * @param length the final string length
     * @param fillChar the padding character
     */
    protected final void appendRight(String str, int length, char fillChar) {
        // The string is never truncated: "12345" with length 3 is written whole, and a null string
        // is not accepted here.
        appendChars(length - str.length(), fillChar);
        stringBuffer.append(str);
    }

    /**
     * Right-aligns a number: 42 with length 4 and '0' gives "0042".
     */
    protected final void appendRight(int num, int length, char ch) {
        appendRight(String.valueOf(num), length, ch);
    }
}
