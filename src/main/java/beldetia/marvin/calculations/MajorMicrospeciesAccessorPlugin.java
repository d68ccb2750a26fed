/*
 * Base for calculator plugins that can first convert the input molecule to its major microspecies
 * at a given pH. pH comes from the parameters or from setpH, and it stays NaN when conversion is
 * off. getMainMolecule converts only while the valid flag is raised by createStandardizedMolecule.
 * It falls back to protein ionization when the ionizer reports an ion overflow.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin{
	/**
	 * validate accepts any one of these keys.
	 */
	private static final String[] LICENSE_KEYS={
		"H3Xd8u1B","WQX78s1A","Am67I5we","a1R28g56","U9t6s44o", "i9R4dslX"
	};
	
	private double pH=Double.NaN;
	protected Ionizer ionizer=null;
	private ProteinIonization proteinIonization=null;
	private boolean valid=false;
	
	public MajorMicrospeciesAccessorPlugin(){
		ionizer=new Ionizer();
	}
	
	public boolean validate(String key){
		for(int i=0;i<LICENSE_KEYS.length;i++){
			if(LICENSE_KEYS[i].equals(key)){
				return true;
			}
		}
		return false;
	}
	
	public void setParameters(Properties params) throws PluginException{
		// pH is cleared first, so a call without a pH, or with microspecies set to "false", turns
		// conversion off; a non-numeric pH makes Double.valueOf throw NumberFormatException.
		pH=Double.NaN;
		boolean major=!"false".equalsIgnoreCase(params.getProperty("microspecies"));
		if(major){//convert to major microspecies?
			String s=params.getProperty("pH");
			if(s!=null && s.length()>0){
				pH=Double.valueOf(s).doubleValue();
			}
		}
	}
	
	public void setpH(double v){
		pH=v;
	}
	
	public double getpH(){
		return pH;
	}
	
	protected Molecule createStandardizedMolecule(Molecule mol,boolean clone) throws PluginException{
		// The earlier flag is saved and restored, so conversion is enabled only for the span of
		// the superclass call.
		boolean v=valid;
		valid=true;
		mol=super.createStandardizedMolecule(mol,clone);
		valid=v;
		return mol;
	}
	
	protected final Molecule getMainMolecule(Molecule mol) throws PluginException{
		if(valid && !Double.isNaN(pH)){
			mol=ionizer.getMajorMicroSpecies(pH,mol);
			if(ionizer.getCriticalErrorFlag()){
				throw new PluginException(getErrorMessage());
			}
			if (ionizer.getIonOverflowStatus()){
				// The protein ionizer is created on the first overflow and reused afterwards; it
				// works on the molecule the ionizer returned.
				if(proteinIonization==null){
					proteinIonization=new ProteinIonization();
				}
				mol=proteinIonization.getMajorMicroSpecies(pH,mol);
			}
		}
		return mol;
	}
	
	public String getErrorMessage(){
		return ionizer.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
	}
	
	/** Returns last error (if any)
	 */
	public String getIonizerErrorMessage(){
		String msg="";
		if(ionizer.getIonOverflowStatus()){
			msg+="The number of ionizable atoms ("+ionizer.getMaxIonsCounter()+
					") exceeds the specified limit ("+ionizer.getMaxIons()+").";
		}
		if(ionizer.getCriticalErrorFlag()){
			if(msg.length()>0)msg+="\n";
			msg+="Inconsistent molecular structure.";
		}
		return msg;
	}

	//-------- overrides --------

	public void checkMolecule(Molecule mol) throws PluginException{
		super.checkMolecule(mol);
		if(isRgrouped(mol)){
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

	public void standardize(Molecule mol){
		// Explicit hydrogens are removed before the superclass standardization only when a pH is
		// set.
		if(!Double.isNaN(pH)){
			dehydrogenize(mol);
		}
		super.standardize(mol);
	}
}
