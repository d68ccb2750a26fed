package beldetia.struc;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

/**
 * PeriodicSystem is a static class to store physical and chemical properties of elements.
 * PeriodicSystem contains neither instantiable fields nor instance methods
 */

public class PeriodicSystem {
	private static final String ELEMENT_FILE = "/beldetia/elements.zip";
	private static final String ISOTOPE_FILE = "/beldetia/isotopes.zip";
	
	private static final String[] ELEMENT_NAME;
	private static final String[] ELEMENT_SYMBOL;
	private static final double[] ELEMENT_MASS;
	
	private static double[] ISOTOPE_MASS;
	private static int[] ISOTOPE_NEUTRON;
	private static double[] ISOTOPE_ABUNDANCE;
	private static int[] ISOTOPE_COUNT;
	private static int[] ISOTOPE_POSITION;
	private static int[] MOST_FREQUENT_NATURAL_ISOTOPE;
	
	private static double [] ATOMIC_RADIUS;
	private static double [] COVALENT_RADIUS;
	private static double [] VANDERWAALS_RADIUS;
	
	private static final int[] ATOMIC_NUMBER_1;
	private static final int[] ATOMIC_NUMBER_2;
	
	private static boolean elementsInitialized = false;
	private static boolean isotopesInitialized = false;
	
	static {
		String symbol = "H HeLiBeB C N O F NeNaMgAlSiP S ClArK CaScTiV CrMnFeCoNiCuZnGaGeAsSeBrKr" + 
		                "RbSrY ZrNbMoTcRuRhPdAgCdInSnSbTeI XeCsBaLaCePrNdPmSmEuGdTbDyHoEr" + 
		                "TmYbLuHfTaW ReOsIrPtAuHgTlPbBiPoAtRnFrRaAcThPaU NpPuAmCmBkCfEsFm" + 
		                "MdNoLrRfDbSgBhHsMt";
		// Each symbol takes exactly two characters in the string above, one-letter symbols padded
		// with a space, so element i sits at 2*i..2*i+2; trim drops the pad. The length 109 sets
		// getElementCount and sizes every per-element array.
		ELEMENT_SYMBOL = new String[109];
		for (int i = 0; i < ELEMENT_SYMBOL.length; i++)
			ELEMENT_SYMBOL[i] = symbol.substring(2*i,2*i+2).trim();
		symbol=null;
		
		
		StringTokenizer st = new StringTokenizer(
		"Hydrogen Helium Lithium Beryllium Boron Carbon " +
		"Nitrogen Oxygen Fluorine Neon Sodium " +
		"Magnesium Aluminium Silicon Phosphorus Sulfur " +
		"Chlorine Argon Potassium Calcium Scandium " +
		"Titanium Vanadium Chromium Manganese Iron " +
		"Cobalt Nickel Copper Zinc Gallium " +
		"Germanium Arsenic Selenium Bromine Krypton " +
		"Rubidium Strontium Yttrium Zirconium Niobium " +
		"Molybdenum Technetium Ruthenium Rhodium Palladium " +
		"Silver Cadmium Indium Tin Antimony " +
		"Tellurium Iodine Xenon Caesium Barium " +
		"Lanthanum Cerium Praseodymium Neodymium Promethium " +
		"Samarium Europium Gadolinium Terbium Dysprosium " +
		"Holmium Erbium Thulium Ytterbium Lutetium " +
		"Hafnium Tantalum Tungsten Rhenium Osmium " +
		"Iridium Platinum Gold Mercury Thallium " +
		"Lead Bismuth Polonium Astatine Radon " +
		"Francium Radium Actinium Thorium Protactinium " +
		"Uranium Neptunium Plutonium Americium Curium " +
		"Berkelium Californium Einsteinium Fermium Mendelevium " +
		"Nobelium Lawrencium Rutherfordium Dubnium Seaborgium " +
		"Bohrium Hassium Meitnerium");
		ELEMENT_NAME = new String[ELEMENT_SYMBOL.length];
		// Names are taken in order with no bounds check; one token more than 109 would throw from
		// the static initializer and make the class unusable.
		for(int i = 0; st.hasMoreTokens(); i++)
			ELEMENT_NAME[i] = st.nextToken();
		st =null;
		
		st = new StringTokenizer(
		"1.00794 4.002602 6.941 9.012182 10.811 " + "12.0107 14.00674 15.9994 18.9984032 20.1797 " + "22.98977 24.305 26.981538 28.0855 30.973761 " + "32.066 35.4527 39.948 39.0983 40.078 " + "44.955910 47.867 50.9415 51.9961 54.938049 " + "55.845 58.93320 58.6934 63.546 65.39 " + "69.723 72.61 74.9216 78.96 79.904 " + "83.80 85.4678 87.62 88.90585 91.224 " + "92.90638 95.94 98 101.07 102.90550 " + "106.42 107.8682 112.411 114.818 118.710 " + "121.760 127.60 126.90447 131.29 132.90545 " + "137.327 138.9055 140.116 140.90765 144.24 " + "145 150.36 151.964 157.25 158.92534 " + "162.50 164.93032 167.26 168.93421 173.04 " + "174.967 178.49 180.9479 183.84 186.207 " + "190.23 192.217 195.078 196.96655 200.59 " + "204.3833 207.2 208.98038 209 210 " + "222 223 226 227 232.0381 " + "231.03588 238.0289 237 244 243 " + "247 247 251 252 257 " + "258 259 262 261 262 " + "263 264 265 268");
		ELEMENT_MASS = new double[ELEMENT_SYMBOL.length];
		try{
			// A malformed token is only printed; later elements keep mass 0.0 and the class still
			// loads.
			for(int i=0; st.hasMoreTokens(); i++)
				ELEMENT_MASS[i] = new Double(st.nextToken()).doubleValue();
		} catch(Exception e) { e.printStackTrace(); }
		
		// Symbols are indexed by letter: one-letter symbols by their capital, two-letter ones by
		// capital*26 + lowercase, so "Cl" lands at 2*26+11 = 63. Entries hold atomic number, and 0
		// means no element.
		ATOMIC_NUMBER_1 = new int[26];
		ATOMIC_NUMBER_2 = new int[26*26];
		try{
			for(int i=0; i<ELEMENT_SYMBOL.length; i++) {
				int Aa = ELEMENT_SYMBOL[i].charAt(0) - 'A';
				if(ELEMENT_SYMBOL[i].length() == 1)
					ATOMIC_NUMBER_1[Aa] = i+1;
				if(ELEMENT_SYMBOL[i].length() == 2)
					ATOMIC_NUMBER_2[Aa * 26 + ELEMENT_SYMBOL[i].charAt(1) - 'a'] = i+1;
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	private static void readElements(){
		ZipInputStream zip;
		BufferedReader r; 
		String line;
		StringTokenizer st;
		// The class object is looked up once by name and cached in periodicSystemClass for later
		// loads.
		InputStream in = Environment.getResourceAsStream(periodicSystemClass == null ? (periodicSystemClass = classForName("beldetia.struc.PeriodicSystem")) : periodicSystemClass, ELEMENT_FILE);
		try {
			zip = new ZipInputStream(in);
			// Only the first entry of the archive is read.
			zip.getNextEntry();
			r = new BufferedReader(new InputStreamReader(zip));
			int size;
			if ((line = r.readLine()) != null) {
			   size = Integer.parseInt(line);
			} else
				throw new FileNotFoundException();
			// The second line is skipped; data rows start on the third line.
			r.readLine();
			
			ATOMIC_RADIUS = new double[size];
			COVALENT_RADIUS = new double[size];
			VANDERWAALS_RADIUS = new double[size];
			// The first line gives the row count, but each row's own first column (1-based atomic
			// number) picks the slot; a number above the row count throws and ends reading with
			// the rest left 0.0.
			for(int i=0, num; i<size; i++){
				if ((line = r.readLine()) != null)
					st = new StringTokenizer(line, "\t");
				else
					throw new EOFException();

				num = Integer.parseInt(st.nextToken()) - 1;

				// The second column is skipped.
				st.nextToken();
				ATOMIC_RADIUS[num] = (Double.valueOf(st.nextToken())).doubleValue();
				COVALENT_RADIUS[num] = (Double.valueOf(st.nextToken())).doubleValue();
				VANDERWAALS_RADIUS[num] = (Double.valueOf(st.nextToken())).doubleValue();
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		elementsInitialized = true;
	}
	
	private static void readIsotopes(){
		ZipInputStream zip;
		BufferedReader r;
		String line;
		StringTokenizer st;
		
		// Per-element arrays are sized by the built-in element count, not by the file.
		int size = getElementCount();
		InputStream in = Environment.getResourceAsStream(periodicSystemClass == null ? (periodicSystemClass = classForName("beldetia.struc.PeriodicSystem")) : periodicSystemClass, ISOTOPE_FILE);
		
		try {
			zip = new ZipInputStream(in);
			zip.getNextEntry();
			r = new BufferedReader(new InputStreamReader(zip));
			int isotopeSize;
			if ((line = r.readLine()) != null)
				isotopeSize = Integer.parseInt(line);
			else
				throw new FileNotFoundException();
			
			ISOTOPE_MASS = new double[isotopeSize];
			ISOTOPE_NEUTRON = new int[isotopeSize];
			ISOTOPE_ABUNDANCE = new double[isotopeSize];
			ISOTOPE_COUNT = new int[size];
			ISOTOPE_POSITION = new int[size];
			MOST_FREQUENT_NATURAL_ISOTOPE = new int[size];
			// The header line after the count is skipped.
			r.readLine();
			
			for(int i=0, atomicNumber; i<isotopeSize; i++){
				if ((line = r.readLine()) != null)
					st = new StringTokenizer(line, "\t");
				else
					throw new EOFException();
				
				atomicNumber = Integer.parseInt(st.nextToken()) - 1;
				// Rows of one element must be contiguous: the first row seen fixes its start
				// position and later rows only raise the count.
				if (ISOTOPE_COUNT[atomicNumber] == 0){
					ISOTOPE_POSITION[atomicNumber]=i;
				}
				ISOTOPE_COUNT[atomicNumber]++;
				ISOTOPE_NEUTRON[i] = Integer.parseInt(st.nextToken());
				ISOTOPE_MASS[i] = (Double.valueOf(st.nextToken())).doubleValue();
				ISOTOPE_ABUNDANCE[i] = (Double.valueOf(st.nextToken())).doubleValue();
				// Only an abundance of exactly 100.0 marks the most frequent isotope; elements
				// without such a row keep index 0, the first isotope in the file.
				if (ISOTOPE_ABUNDANCE[i]==100.0){
					MOST_FREQUENT_NATURAL_ISOTOPE[atomicNumber] = i;
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		isotopesInitialized = true;
	}
	
	/**
	 * Returns the global row of the isotope with mass number ix (atomic number plus neutrons), or
	 * -1. For carbon-13: 6 + 7 = 13.
	 */
	private static int indexOfIsotope(int atomicNum, int ix){
		if(!isotopesInitialized)
			readIsotopes();
		if (atomicNum > 0 && atomicNum<=getElementCount()){
			for(int i=0; i<ISOTOPE_COUNT[atomicNum-1];i++){
				if ((atomicNum+ISOTOPE_NEUTRON[ISOTOPE_POSITION[atomicNum-1]+i]) == ix){
					return (ISOTOPE_POSITION[atomicNum-1]+i);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the number of chemical elements.
	 * @return the number of chemical elements
	 */
	public static int getElementCount() {
		return ELEMENT_SYMBOL.length;
    }
	
	/**
	 * Returns the number of all isotopes of all elements.
	 * @return the number of all isotopes of all elements
	 */
	public static int getIsotopeCount() {
		if(!isotopesInitialized)
			readIsotopes();
		return ISOTOPE_NEUTRON.length;
	}
	
	/**
	 * Returs the number of isotopes of an element.
	 * @param atomicNum atomic number of the element
	 * @return the number of isotopes of the element of atomicNum atomic number
	 */
	public static int getIsotopeCount(int atomicNum) {
		if(!isotopesInitialized)
			readIsotopes();
		if (atomicNum > 0 && atomicNum<=getElementCount())
			return (ISOTOPE_COUNT[atomicNum-1]);
		return 0;
	}
	/**
	 * Returns the mass number of an i-th isotope of an element.
	 * @param atomicNum atomic number of the element
	 * @param i number of isotope of element of atomicNum atomic number
	 * @return the mass number of the isotope
	 */
	public static int getIsotope(int atomicNum, int i){
		if(!isotopesInitialized)
			readIsotopes();
		// Isotopes 0..count-1 of the element are reachable; any other i returns 0.
		if (atomicNum > 0 && atomicNum<=getElementCount() && i>=0 && i < getIsotopeCount(atomicNum))
			return (atomicNum+ISOTOPE_NEUTRON[ISOTOPE_POSITION[atomicNum-1]+i]);
		return 0;
	}
	
	/**
	 * Returns the name of an element.
	 * @param atomicNum atomic number of the element
	 * @return the name of the element of atomicNum atomic number or an empty string,
	 * if this is not possible on the basis of the given atomic number
	 */
	public static String getName(int atomicNum) {
		if (atomicNum > 0 && atomicNum <= getElementCount())
			return ELEMENT_NAME[atomicNum-1];
		return "";
	}
	
	/** 
     * Returns the symbol of an element.
	 * @param atomicNum atomic number of the element
	 * @return the symbol of the given element or an empty string, 
	 * if this is not possible on the basis of the given atomic number
	 */
	public static String getSymbol(int atomicNum) {
		if (atomicNum > 0 && atomicNum <= getElementCount())
			return ELEMENT_SYMBOL[atomicNum-1];
        return "";
	}
	
	/**
	 * Returns the (mean) mass of an element. The returned value is the weighted
	 * average mass of the element.
	 * @param atomicNum atomic number of the element
	 * @return the (mean) mass of the element
	 */
	public static double getMass(int atomicNum) {
		return getMass(atomicNum, 0);
    }

	/**
	 * Returns the mass of an isotope of an element.
	 * @param atomicNum atomic number of the element
	 * @param isotopeNum mass number of the isotope (e.g. 3 in the case of 3H for the hydrogen element)
	 * @return the mass of the given isotope of the given element
	 */
	public static double getMass(int atomicNum, int isotopeNum) {
		if (atomicNum > 0 && atomicNum <= getElementCount())
			if(isotopeNum == 0)
				return ELEMENT_MASS[atomicNum-1];
			else
				return indexOfIsotope(atomicNum, isotopeNum) != -1 ? ISOTOPE_MASS[indexOfIsotope(atomicNum, isotopeNum)] : 0;
		return 0;
    }

	/** 
	 * Returns the abundance of an isotope of an element.
	 * @param atomicNum atomic number of the element
	 * @param isotopeNum mass number of the isotope (e.g. 3 in the case of 3H for the hydrogen element)
	 * @return percentage abundance of the isotope
	 */
	public static double getAbundance(int atomicNum, int isotopeNum) {
		int i = indexOfIsotope(atomicNum, isotopeNum);
		// Unknown isotopes and invalid atomic numbers give an abundance of 0.
		return (i != -1) ? ISOTOPE_ABUNDANCE[i] : 0;
	}
	
	
	/**
	 * Returns the mass number of the most frequent natural isotope of an element.
	 * @param atomicNum atomic number of the element
	 * @return the mass number of the most frequent natural isotope of an element or 0, if the atomic number is invalid
	 */
	public static int getMostFrequentNaturalIsotope(int atomicNum){
		if(!isotopesInitialized)
			readIsotopes();
		int isotopeIndex = -1;
		if (atomicNum > 0 && atomicNum <= getElementCount())
			isotopeIndex = MOST_FREQUENT_NATURAL_ISOTOPE[atomicNum-1];
		// The stored index is never -1 for a valid atomic number, so that check only covers
		// invalid ones.
		return (isotopeIndex != -1 ? atomicNum + ISOTOPE_NEUTRON[isotopeIndex] : 0);
	}
	
	/**
	 * Returns the atomic number of an element.
	 * @param symbol chemical symbol of the element (e.g. Cl in the case of chlorine)
	 * @return the atomic number of the given element, 0 if there is no such element,
	 * or -1 if the symbol is not one or two letters long
	 */
	public static int getAtomicNumber(String symbol) {
		// A null symbol throws here rather than returning -1.
		if (symbol.length() < 1 || symbol.length() > 2)
			return -1;
		
		// Case is ignored for both letters, so "cl", "CL" and "Cl" all give 17.
		char Aa = symbol.charAt(0);
		if(Aa > 'A' - 1 && Aa < 'Z' + 1)
			Aa -= 'A';
		else if(Aa > 'a' - 1 && Aa < 'z' + 1)
			Aa -= 'a';
		else
			return -1;
		
		if(symbol.length() == 1)
			return ATOMIC_NUMBER_1[(int) Aa];
		
		char aa = symbol.charAt(1);
		if(aa > 'A' - 1 && aa < 'Z' + 1)
			aa -= 'A';
		else if(aa > 'a' - 1 && aa < 'z' + 1)
			aa -= 'a';
		else
			return -1;
		
		return ATOMIC_NUMBER_2[Aa * 26 + aa];
	}
	
	/**
	 * Returns the atomic radius of the given element. 
	 * @param atomicNum atomic number of the element
	 * @return the atomic radius of the given element
	 * or 1.5 as default, if the radius of the given element is not in the data table
	 */
	public static double getAtomicRadius(int atomicNum){
		double r = 0.0;
		if(!elementsInitialized)
			readElements();
		if (atomicNum > 0 && atomicNum <= getElementCount())
			r = ATOMIC_RADIUS[atomicNum-1];
		// A missing or zero radius reads as 0.0, so the default is returned instead.
		return r != 0.0 ? r :1.5;
	}
	
	/**
	 * Returns the covalent radius of the given element. 
	 * @param atomicNum atomic number of the element
	 * @return the covalent radius of the given element
	 * or 1.5 as default, if the radius of the given element is not in the data table
	 */
	public static double getCovalentRadius(int atomicNum){
		double r = 0.0;
		if(!elementsInitialized)
			readElements();
		if (atomicNum > 0 && atomicNum <= getElementCount())
			r = COVALENT_RADIUS[atomicNum-1];
		return r != 0.0 ? r : 1.5;
	}
	
	/**
	 * Returns the Van der Waals radius of the given element. 
	 * @param atomicNum atomic number of the element
	 * @return the Van der Waals radius of the given element
	 * or 2.0 as default, if the radius of the given element is not in the data table
	 */
	public static double getVanDerWaalsRadius(int atomicNum){
		double r = 0.0;
		if(!elementsInitialized)
			readElements();
		if (atomicNum > 0 && atomicNum <= getElementCount())
			r = VANDERWAALS_RADIUS[atomicNum-1];
		return r != 0.0 ? r : 2.0;
	}
    static java.lang.Class periodicSystemClass;

    /**
     * A missing class is rethrown as an error rather than a checked exception.
     */
    static java.lang.Class classForName(java.lang.String p1) {
        try {
            return java.lang.Class.forName(p1);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
