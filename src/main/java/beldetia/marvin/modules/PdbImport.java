package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads PDB input through PDBReader and turns each MacroMolecule into a Molecule.
 */
public class PdbImport implements MolImportIface {
    private PDBReader pdbReader = null;
	
	/**	Constructor */
	public PdbImport(){
		pdbReader = new PDBReader();
	}

	/**	Initializes the import */
	public void	initMolImport(MolInputStream conv,String	options) throws	IOException{
		pdbReader.setInput(conv);
		processOptions(options);
	}

	/**	Process	the fields of	options	 parameter; "b" turns on bond type fixing	*/
	private	void processOptions(String options){
		if(options != null){
			StringTokenizer	st = new StringTokenizer(options,",");
			while(st.hasMoreTokens()){
				// Tokens must match "b" exactly; any other token is ignored.
				if(st.nextToken().equals("b"))
					pdbReader.setFixBondTypes(true);
			}
		}
	}
	
	/**	Read the next Molecule */
	public boolean readMol(Molecule	target)	throws IOException{

		// The target is cleared before reading, so it never keeps atoms from an earlier call.
		target.clearForImport("pdb");

		// Start and end file positions mark where this molecule lies in the input; the end is only
		// set after a successful read.
		target.setStartPosition(pdbReader.getFilePointer());

		try	{
			MacroMolecule m	= read();
			// A null result means end of input; the target is then left cleared and false is
			// returned.
			if(m ==	null) return false;
			convert(m,target);
		}	catch(MacroMolecule.BadMoleculeException e)	{
			// Structure errors are passed on as IOException to fit the import interface.
			throw new IOException(e.getMessage());
		}
		target.setEndPosition(pdbReader.getFilePointer());
		return true;
	}

	public Molecule	createMol(){
		return new Molecule();
	}
	
	public boolean skipToNext(){
		return pdbReader.skipToNext();
	}

	/**	Read the next	molecule */
	public MacroMolecule read()	throws IOException,	MacroMolecule.BadMoleculeException{
		return pdbReader.read();
	}

	/**	Convert	a	<CODE>MacroMolecule</CODE> into a <CODE>Molecule</CODE> */
	public void	convert(MacroMolecule m,Molecule molecule){
		pdbReader.convert(m,molecule);
	}

	/**	Read the next	molecule from specified	file and return a	new	MacroMolecule object */
	public static	MacroMolecule read(String filename)	throws IOException,	MacroMolecule.BadMoleculeException{
		PDBReader reader = new PDBReader();
		MolInputStream m = new	MolInputStream(new BufferedInputStream(new FileInputStream(filename)));
		reader.setInput(m);
		return reader.read();
	}

}
