/*
 * Builds the text of a PDB file for one molecule in the inherited stringBuffer and returns it.
 * After preconvert, convert writes in fixed order a HEADER line, the title-type records, a new
 * REVDAT line, one ATOM or HETATM line per atom, optional CONECT lines and a closing MASTER and
 * END. Column widths come from the inherited appendLeft and appendRight helpers and the local
 * appendRight(double). The storeConnections flag is reset by open and may be changed by
 * parseOption, and convert reads it.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Date;
import java.util.StringTokenizer;

public class PdbExport extends MolExportModule
{
    /**
     * Scratch buffer reused by each appendRight(double) call, so its content is only valid within
     * one call.
     */
    private StringBuffer tmpsbuf = new StringBuffer();

    /**
     * When true, convert writes CONECT records.
     */
    private boolean storeConnections;

    public Object open(String fields) throws IllegalArgumentException {
	// Set before super.open so every open starts with CONECT output on, unless a 'c' option
	// changes it.
	storeConnections = true;
	return super.open(fields);
    }

    protected int parseOption(String options,int i) throws IllegalArgumentException {
	int newi = super.parseOption(options,i);
	// The superclass consumes a sign and stops at the 'c' after it.
	if(newi < options.length() && options.charAt(newi) == 'c') {
	    // A positive option sign turns CONECT output on, any other sign turns it off.
	    storeConnections = (getOptionSign() > 0);
	    newi++;
	}
	return newi;
    }

    public Object convert(Molecule source)
    {
	source = preconvert(source);
	// buf is the same object that stringBuffer and the append helpers write to, so all of their
	// appends go into one output.
	StringBuffer buf = stringBuffer;
	buf.setLength(0);

	//1 HEADER
	buf.append("HEADER    ");
	String s = source.getProperty("pdb.classfication");
	if(s == null || s.length() == 0) s = "PROTEIN";
	appendLeft(s,40);

	Date now = new Date();
	now.setTime(System.currentTimeMillis());
	int date = now.getDate();
	StringBuffer timeBuf = new StringBuffer(date < 10 ? "0"+date : String.valueOf(date));
	timeBuf.append('-');
	StringTokenizer monthST = new StringTokenizer("JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC");
	// getMonth is zero-based, so the loop skips that many tokens; for a value of 2 it skips JAN
	// and FEB and then appends MAR.
	for(int month = now.getMonth();month > 0;month--) monthST.nextToken();
	timeBuf.append(monthST.nextToken());
	timeBuf.append('-');
	// Pads the two-digit year, so a remainder of 7 is written as 07.
	if((now.getYear()%100) < 10) timeBuf.append('0');
	timeBuf.append(now.getYear()%100);
	String timeStr = timeBuf.toString();
	appendLeft(timeStr,12);

	s = source.getProperty("pdb.idcode");
	if(s == null || s.length() == 0) s = "NONE";
	appendLeft(s,4);

	buf.append('\n');

	//2.
	s = "title compnd source keywds expdta author";
	StringTokenizer st = new StringTokenizer(s);
	while(st.hasMoreTokens()) {
	    String key = st.nextToken();
	    s = source.getProperty("pdb."+key);
	    if(s == null || s.length() == 0) {
		if(key.equals("compnd")) {
		    String molName = source.getName();
		    if(molName != null && molName.length() != 0)	s = "MOLECULE: " + molName;
		} else if(key.equals("author"))	s = "Marvin";
		else s = null;
	    }
	    // Keys with no property and no fallback are still written, with the text NULL.
	    if(s == null) s = "NULL";
	    StringTokenizer st1 = new StringTokenizer(s,"\n");
	    // Each line of a multi-line value gets its own record; from the second line on, a two-wide
	    // continuation number follows the key, so the second line carries 1.
	    for(int c = 0;st1.hasMoreElements();c++) {
		appendLeft(key.toUpperCase(),8);
		if(c > 0) {
		    appendRight(c,2,' ');
		    buf.append(' ');
		} else buf.append("  ");
		appendLeft(st1.nextToken(),60);
		buf.append('\n');
	    }
	}

	//3.
	s = source.getProperty("pdb.revdat");
	int c = 0;
	if(s != null && s.length() >= 4) {
	    try {
		// Reads the revision number from characters 1 to 3 of the stored property; for " 12 ..."
		// this gives 12, and the new line is numbered 13.
		c = Integer.parseInt(s.substring(1,4).trim());
	    } catch(NumberFormatException nfe) {}
	}
	c++;
	buf.append("REVDAT ");
	appendRight(c,3,' ');
	buf.append("   ");
	buf.append(timeStr);
	buf.append("         ");
	// Writes 3 when an earlier revision number was found and 0 otherwise.
	buf.append(c > 1 ? '3' : '0');
	appendChars(34,' ');
	buf.append('\n');
	if(s != null) {
	    StringTokenizer st1 = new StringTokenizer(s,"\n");
	    while(st1.hasMoreTokens()) {
		buf.append("REVDAT ");
		appendLeft(st1.nextToken(),67);
		buf.append('\n');
	    }
	}

	// 4.
	for(int i = 0; i < source.getNodeCount(); i++) {
	    MolAtom atom = source.getAtom(i);

	    // ATOM
	    int resType = atom.getResidueType();
	    // Only positive residue types count as ATOM; zero and negative types are written as
	    // HETATM.
	    buf.append(resType > 0 ? "ATOM  " : "HETATM");
	    appendRight(i+1,5,' ');

	    s = atom.getSymbol();
	    String name = ResidueInfo.getAtomName(resType,atom.getResidueAtomId());
	    if(name == null) name = s;
	    // One-letter symbols get two leading spaces and a three-wide name, longer symbols get one
	    // space and a four-wide name.
	    if(s.length() == 1) {
		stringBuffer.append("  ");
		appendLeft(name,3);
	    } else{
		stringBuffer.append(' ');
		appendLeft(name,4);
	    }
	    stringBuffer.append(' ');

	    String res = null;
	    int resSeq = 0;
	    if(resType != 0) {
		//atom is biopolimer
		res = Molecule.residueSymbolOf(resType);
		if(res != null) res = res.toUpperCase();
		resSeq = atom.getResidueSeq();
	    } else {
		Sgroup sgroup = source.findSgroupContaining(atom);
		if(sgroup != null) {
		    res = sgroup.getSubscript();
		    resSeq = source.indexOf(sgroup)+1;
		}
	    }
	    if(res == null) res = "UNK";
	    appendRight(res,3,' ');
	    stringBuffer.append("  ");
	    appendRight(resSeq,4,' ');
	    stringBuffer.append("    ");

	    appendRight(atom.getX());
	    appendRight(atom.getY());
	    appendRight(atom.getZ());

	    stringBuffer.append("  0.00  0.00          ");
	    appendRight(atom.getSymbol(),2,' ');
	    // the charge is digit then sign ("2+", "1-"), blank if none
	    int charge = atom.getCharge();
	    if(charge != 0) buf.append(Math.abs(charge)).append(charge > 0 ? '+' : '-');
	    else buf.append("  ");
	    buf.append('\n');
	}

	int conectCount = 0;
	if(storeConnections) {
	    //CONECT
	    for(int atno1 = 0; atno1 < source.getNodeCount(); atno1++) {
		MolAtom atom = source.getAtom(atno1);
		int k = 0;
		// Each bond is visited from both of its atoms, so it is written and counted twice.
		for(int i = 0; i < atom.getEdgeCount(); i++) {
		    MolAtom lig = (MolAtom)atom.getLigand(i);
		    // bonds inside the same residue are not written
		    if (atom.getResidueSeq() == lig.getResidueSeq() && atom.getResidueType() == lig.getResidueType() && atom.getResidueType() > 0) continue;
		    int atno2 = source.indexOf(lig);
		    if(atno2 < 0) continue;
		    // Starts a new CONECT line after every four partners; the padding uses the running
		    // count, so after the fourth partner 65-4*5 = 45 spaces are written.
		    if(k%4 == 0) {
			if(k > 0) {
			    appendChars(65-k*5,' ');
			    buf.append('\n');
			}
			buf.append("CONECT");
			appendRight(atno1+1,5,' ');
		    }
		    appendRight(atno2+1,5,' ');
		    k++;
		    conectCount++;
		}
		if(k > 0) {
		    appendChars(65-k*5,' ');
		    buf.append('\n');
		}
	    }
	}

	//MASTER
	buf.append("MASTER        0    0    0    0    0    0    0    0");
	appendRight(source.getNodeCount(),5,' ');
	buf.append("    0");
	appendRight(conectCount,5,' ');
	buf.append("    0\nEND\n");

	return buf.toString();
    }

    /**
     * Writes d with three decimals, right-aligned by keeping the last eight characters; -3.14159
     * gives si 142 and "  -3.142", and 0.9996 rounds to si 1000, which carries into the integer
     * part to give "   1.000".
     */
    private void appendRight(double d) {
	double sgn = Math.abs(d);
	int integer = (int)sgn;
	double dec = sgn - integer;
	int si = (int)(dec*1000+0.5);
	if(si == 1000) integer++;
	String s = "000"+si;
	int len = s.length();
	tmpsbuf.setLength(0);
	tmpsbuf.append((d < 0.) ? "  -" : "   ");
	tmpsbuf.append(integer);
	tmpsbuf.append('.');
	tmpsbuf.append(s.substring(len-3,len));
	s = tmpsbuf.toString();
	len = s.length();
	stringBuffer.append(s.substring(len-8,len));
    }
}
