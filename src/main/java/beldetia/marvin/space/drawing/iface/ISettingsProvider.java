/*
 * Declares the settings that drawing code queries: radii, line and bond widths, per-shape
 * precisions, volume-data parameters, flags for hydrogens and lone pairs, and colors as byte
 * arrays for bonds, atoms, molecules and selected objects. Only signatures are given here, so
 * every value and color rule is decided by the implementing class.
 */
package beldetia.marvin.space.drawing.iface;

import beldetia.marvin.modules.MoleculeIterators;

public interface ISettingsProvider {   
	
	float GetBondRadius();
	float GetDoubleBondRadius();
	float GetStickRadius();
	float GetLineWidth();
	float GetSelectedLineWidth();
	
	int GetBondDistance();
	
	float GetIsoPropForVolData();
	float GetVolDataScale();
	float GetVolDataMargin();
	float GetVolDataBin();
	
	boolean SmoothStickColoring();

	/**
	 * Takes a line's index within a bond, the bond's line count and an overall line count, and
	 * returns the shift as a float array.
	 */
	float[] GetBondShifting(int lineId, int lineCount, int allLineCount);

	int GetBondWidth();
        int GetColorType();
        
	float GetBallRadius();
	float GetJointRadius();
	
	int GetBallPrecision();
        int GetSpacefillPrecision();
	int GetBondSlicePrecision();
        int GetStickSlicePrecision();
	int GetJointPrecision();

	float GetDefaultInset();
	float GetARingInset();
	float GetARingR1();
	float GetARingDefaultR2();
	
	boolean GetDrawHydrogens();
	boolean GetDrawLonePairs();
	
	boolean GetScaledBalls();

	boolean OrthogonalBonds();
        boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bond);

         //constant color
        byte[] getConstantColor ();
        
        //molecule color
        byte [] getConstantColor (MoleculeIterators.MoleculeInterface molIt);
        
        //single color
        byte [] getColor (MoleculeIterators.BondIteratorInterface bond, int atomIndex);
        byte [] getColor (MoleculeIterators.MoleculeInterface molIterator, MoleculeIterators.BondIteratorInterface dl, int atomIndex);
        // color for sticks
        byte [] setGetColor (MoleculeIterators.BondIteratorInterface dl, int atomIndex, MoleculeIterators.MoleculeInterface molIterator);
   		// cpk color 
    	byte [] getColor (MoleculeIterators.AtomIteratorInterface ai, MoleculeIterators.MoleculeInterface mol1);
    
		// return color array for selected objects
		byte [] getSelectedColor ();
		
	// return true if the atom with this number is selected
		boolean isSelectedAtom (int atomnumber);
		int getDrawType ();
}
