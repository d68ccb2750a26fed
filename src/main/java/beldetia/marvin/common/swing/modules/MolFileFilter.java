/*
 * Serves as a Swing file-chooser filter for one molecule file format, chosen by a format string.
 * The constructor maps known format names to a description, a primary extension and extra
 * alternative suffixes. It then appends every accepted pattern to the displayed description.
 * accept lets directories through and matches lower-cased file names against the suffix list. An
 * unknown format name becomes its own extension and its own description.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.MolLoader;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class MolFileFilter extends FileFilter 
{
	 /**
	  * Holds dotted suffixes with the primary extension first; a "*" entry would let accept match
	  * any file.
	  */
	 private Vector exts = new Vector();
	 private String desc;
	 private String format;
	 private String extension;
     
     public MolFileFilter(String form) 
   	{
   		 format = form;
   		 
   		 String type = null;
   		 int delimIndex = form.indexOf(':');
   		 if (delimIndex != -1) {
   			 type = form.substring(0, delimIndex);
   		 }
   		 // Matching is by exact string. "mol:V3" and "rxn:V3" share the extension of the plain
   		 // forms and differ only in description.
   		 if (form.equals("mrv")) {
   			 desc = "BeldeTia Marvin Documents";
   			 extension = "mrv";
   		 } else if (form.equals("cssdf")) {
   			 desc = "BeldeTia Compressed SDfiles";
   			 extension = "cssdf";
   		 } else if (form.equals("csrdf")) {
   			 desc = "BeldeTia Compressed RDfiles";
   			 extension = "csrdf";
   		 } else if (form.equals("csmol")) {
   			 desc = "BeldeTia Compressed Molfiles";
   			 extension = "csmol";
   		 } else if (form.equals("csrxn")) {
   			 desc = "BeldeTia Compressed Rxnfiles";
   			 extension = "csrxn";
   		 } else if (form.equals("cxsmiles")) {
   	   		 desc = "BeldeTia Extended SMILES files";
   	   		 exts.addElement(".cxsmi");
   	   		 extension = "cxsmiles";
   	   	 } else if (form.equals("cxsmarts")) {
   	   		 desc = "BeldeTia Extended SMARTS files";
   	   		 exts.addElement(".cxsma");
   	   		 extension = "cxsmarts";
   	   	 } else if (form.equals("cml")) {
   			 desc = "CML files";
   			 extension = "cml";
   		 } else if (form.equals("gzip")) {
   			 desc = "GZIPped files";
   			 extension = "gz";
   		 } else if (form.equals("mol")) {
   			 desc = "MDL Molfiles";
   			 extension = "mol";
   		 } else if (form.equals("mol:V3")) {
   			 desc = "MDL Extended Molfiles";
   			 extension = "mol";
   		 } else if (form.equals("rxn")) {
   			 desc = "MDL Rxnfiles";
   			 extension = "rxn";
   		 } else if (form.equals("rxn:V3")) {
   			 desc = "MDL Extended Rxnfiles";
   			 extension = "rxn";
   		 } else if (form.equals("pdb")) {
   			 desc = "PDB files";
   			 extension = "pdb";
   		 } else if (form.equals("pov")) {
   			 desc = "POVRay files";
   			 extension = "pov";
   		 } else if (form.equals("sdf")) {
   			 desc = "MDL SDfiles";
   			 exts.addElement(".sd");
   			 extension = "sdf";
   		 } else if (form.equals("rdf")) {
   			 desc = "MDL RDfiles";
   			 exts.addElement(".rd");
   			 extension = "rdf";
   		 } else if (form.equals("smiles")) {
   			 desc = "SMILES files";
   			 exts.addElement(".smi");
   			 extension = "smiles";
   		 } else if (form.equals("smarts")) {
   	   		 desc = "Query SMARTS files";
   	   		 exts.addElement(".sma");
   	   		 extension = "smarts";
   		 } else if (form.equals("abbrevgroup")) {
   			 desc = "SMILES Abbreviated Groups";
   			 extension = "abbrevgroup";
   	   	 } else if (form.equals("sybyl")) {
    		 // Sybyl ends with [".mol", ".syb"], because the primary ".mol" is inserted ahead of
    		 // ".syb" below.
    		 exts.addElement(".syb");
   			 desc = "Sybyl Molfiles";
    		 extension = "mol";
		 } else if (form.equals("xyz")) {
			 desc = "XYZ files";
			 extension = "xyz";
		 } else if (form.equals("cube")) {
			 desc = "Gaussian Cube files";
			 exts.addElement(".cub");
			 extension = "cube";
		 } else if (form.equals("inchi")) {
			 desc = "IUPAC InChI files";
			 extension = "inchi";
   		 } else if (form.equals("ALL_STRUCTURE_FILES")) {
			 desc = "All structure files";
   			 MolLoader.addMolfileDotExts(exts);
			 extension = "";
   		 } else {
   			 // An unknown form such as "foo" gives extension "foo", suffixes [".foo"] and the
   			 // description "foo (*.foo)".
   			 extension = form;
   		 }   		
   		 // For example, "sdf" yields suffixes [".sdf", ".sd"] and the final description "MDL
   		 // SDfiles (*.sdf *.sd)".
   		 if (extension.length() != 0) {
   			 exts.insertElementAt("."+extension, 0);
   		 }
   		 

   		 // With an unknown form desc is null, so the form itself is used as the description.
   		 StringBuffer buf = new StringBuffer(desc != null ? desc : form);
   		 // The all-structure-files description is shown without a pattern list.
   		 if (!form.equals("ALL_STRUCTURE_FILES")) {
   			 buf.append(" (");
     		 	for (int i = 0; i < exts.size(); ++i) {
     		 		buf.append('*');
     		 		buf.append((String)exts.elementAt(i));
     		 		if (i < exts.size()-1) {
     		 			buf.append(' ');
     		 		}
     		 	}
     		 	buf.append(')');
     		 }
     		 desc = buf.toString();
   	 }
     
     public boolean accept(final File f) 
   	{
   		if (f != null) {
   			if (f.isDirectory()) {
   				return true;
   			}
   			// Only the file name is lower-cased, so "DATA.SDF" matches ".sdf", but a suffix stored
   			// with capitals would never match.
   			String filename = f.getName().toLowerCase();
   			
   			String ext;
         	for (int i=0; i < exts.size(); ++i) {
         		ext = (String)exts.elementAt(i);
         		if (filename.endsWith(ext) || ext.equals("*")) {
         			return true;
         		}
         	}
   		}
   		return false;
     }
     
     public String getDescription()
   	{
   		 return desc;
     }
     
     public String getFormat()
   	{
     	 return format;
     }
     
     /**
      * Returns the extension without its dot, and an empty string for ALL_STRUCTURE_FILES.
      */
     public String getExtension()
   	{
     	 return extension;
     }
}
