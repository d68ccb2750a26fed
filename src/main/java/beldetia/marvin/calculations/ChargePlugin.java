/*
 * Computes per-atom partial charges for a molecule and exposes them as plugin results. Parameters
 * pick which charge types to report, whether implicit-hydrogen charges are appended, and whether
 * the major resonance structure is used. setInputMolecule hands the molecule to the shared Charge
 * calculator, run fills it, and the getters read from it after mapping each caller's atom number
 * through getAtomIndex, where -1 turns into NaN. getResult dispatches on the lowercased type name,
 * getResultAsString formats the value, and getResultMolecule writes the first requested type onto
 * each atom as a label.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class ChargePlugin extends MajorMicrospeciesAccessorPlugin{
	/**
	 * Accepted names for the type parameter; the aromatic ones carry a suffix that getChargeType
	 * later reads to choose the charge subtype.
	 */
	private static String[] TYPE_RANGE={"total","pi","sigma",
		"aromaticsystem","aromaticsystemtotal","aromaticsystemsigma","aromaticsystempi",
		"aromaticring","aromaticringtotal","aromaticringsigma","aromaticringpi"
	};
	private Charge charge=null;
	/**
	 * Reports total charge only when no type parameter is given.
	 */
	private Object[] types={"total"};
	private String[] result=null;
	private boolean implh=true;
	private boolean resonance=false;

	public ChargePlugin(){
		charge=new Charge();
	}	
	
	public boolean validate(String key){
		return "WQX78s1A".equals(key);
	}
	
	public void setParameters(Properties params)throws PluginException{
		super.setParameters(params);
		String typeString=params.getProperty("type");
		if(typeString!=null){
			// Example: "total, pi" gives two tokens; whitespace is stripped before each is checked
			// against TYPE_RANGE, so types keeps the caller's order.
			StringTokenizer st=new StringTokenizer(typeString,",");
			int i=0;
			types=new Object[st.countTokens()];
			while(st.hasMoreTokens()){
				String token=removeWhitespace(st.nextToken());
				checkType(token,TYPE_RANGE);
				types[i++]=token;
			}
		}
		// implh stays on unless it is explicitly "false", while resonance needs an explicit
		// "true"; any other or missing value takes the default.
		implh = !"false".equalsIgnoreCase(params.getProperty("implh"));
		resonance = "true".equalsIgnoreCase(params.getProperty("resonance"));
		setDoublePrecision(params.getProperty("precision"));
		
	}
	
	protected void setInputMolecule(Molecule mol)throws PluginException{
		charge.setMolecule(mol);
    }

	public boolean run()throws PluginException{
		checkLicense();
		if(resonance){
			charge.calcMajorResonanceCharge();
		}
		else{
			charge.calcCharges();
		}
		// Success means the calculator did not raise its critical error flag, which
		// getErrorMessage also reads.
		return !charge.getCriticalErrorFlag();
	}
	
	public String getErrorMessage(){
		if(charge.getCriticalErrorFlag()){
			return "Inconsistent molecular structure.";
		}
		return "";
	}	

	public double getTotalCharge(int atomNo){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getTotalCharge(atomNo);
	}
	
	public double getSigmaCharge(int atomNo){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getSigmaCharge(atomNo);
	}

	public double getPiCharge(int atomNo){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getPiCharge(atomNo);
	}

	public double getResultantImplicitHCharge(int atomNo){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getResultantImplicitHCharge(atomNo);
	}

	public double getAromaticSystemCharge(int atomNo){
		return getAromaticSystemCharge(atomNo,0);
	}
	
	public double getAromaticSystemCharge(int atomNo,int type){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getAromaticSystemCharge(atomNo,type);
	}

	public double getAromaticRingCharge(int atomNo){
		return getAromaticRingCharge(atomNo,0);
	}

	public double getAromaticRingCharge(int atomNo,int type){
		atomNo=getAtomIndex(atomNo);
		if(atomNo==-1){
			return Double.NaN;			
		}
		return charge.getAromaticRingCharge(atomNo,type);
	}

	public Object[] getResultTypes(){
		return types;
	}

	public int getResultDomain(Object type)
	{
		return 1;
	}
		
	public int getResultCount(Object type){
		return getAtomCount();
	}
		
	public Object getResult(Object type,int idx) throws PluginException{
   		String t=type.toString().toLowerCase();
		if(t.equals("sigma")){
			return new Double(getSigmaCharge(idx));
		}
		if(t.equals("pi")){
			return new Double(getPiCharge(idx));
		}
		if(t.equals("total")){
			return new Double(getTotalCharge(idx));
		}
		// Substring tests let one branch serve every aromatic variant, e.g. "aromaticsystemsigma"
		// reaches getAromaticSystemCharge with subtype 1.
		if(t.indexOf("aromaticsystem")!=-1){
			return new Double(getAromaticSystemCharge(idx,getChargeType(t)));
		}
		if(t.indexOf("aromaticring")!=-1){
			return new Double(getAromaticRingCharge(idx,getChargeType(t)));
		}
		if(t.equals("implh")){
			return new Double(getResultantImplicitHCharge(idx));
		}
		throw new PluginException("Unknown type: "+type);
	}

	// 1: sigma, 2: pi, 0: total charge
	private static int getChargeType(String t){
		// Sigma is tested before pi, and a name with neither, such as "aromaticringtotal", falls
		// through to 0.
		if(t.indexOf("sigma")!=-1){
			return 1;
		}
		if(t.indexOf("pi")!=-1){
			return 2;
		}
		return 0;
	}
	
	public String getResultAsString(Object type,int idx,Object result) throws PluginException{
		if(!(result instanceof Double)){
			throw new PluginException("Result is not a Double object: "+result);
		}
		double d=((Double)result).doubleValue();
   		// NaN charges print as an empty string rather than a number.
   		String s=Double.isNaN(d) ? "" : format(d);
   		String t=type.toString().toLowerCase();
   		// Only the total and sigma types get the implicit-H charge appended, so a total result
   		// becomes the formatted charge followed by a space and the formatted implicit-H charge in
   		// parentheses.
   		if(implh && !t.equals("pi") && t.indexOf("aromaticsystem")==-1 &&
			t.indexOf("aromaticring")==-1 && !t.equals("implh")){//we should show resultant implh as well
   			// d briefly holds the mapped atom index, and an unmapped atom keeps just the main
   			// value.
   			d=getAtomIndex(idx);
			if(d==-1){
				return s;
			}
			d=charge.getResultantImplicitHCharge((int)d);
			s+=(Double.isNaN(d) ? "" : (" ("+format(d)+")"));
		}
		return s;
	}
		
	public Molecule getResultMolecule() throws PluginException
	{
		Molecule mol=getDisplayMolecule();
		Object type=types[0];
		// Each atom of the display molecule is labelled with the first requested type only; later
		// entries in types are not written.
		for(int i=mol.getAtomCount()-1;i>=0;i--){
			Object result=getResult(type,i);
			String s=getResultAsString(type,i,result);
			mol.getAtom(i).setExtraLabel(s);
		}
		return mol;
	}
}
