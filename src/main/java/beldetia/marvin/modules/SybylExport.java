/*
 * Turns a molecule into fixed-width text: a header with the atom count and name, then one line per
 * atom, then the bond count and one line per bond, then a closing line. Each atom line holds its
 * 1-based index, a number looked up in the static table by the name that AtomTypeAssign gives that
 * atom, its coordinates and its symbol. All output goes into the inherited stringBuffer, which is
 * cleared at the start of each call.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class SybylExport extends MolExportModule{

    /**
     * Filled once, when the class loads, and only read afterwards.
     */
    private static Hashtable atomtypes;

    static{
        atomtypes = new Hashtable();
        // The tokens alternate between a type name and its number, split on whitespace; if a name
        // were repeated, the later pair would replace the earlier one.
        StringTokenizer st = new StringTokenizer(" X 26 Mn 26 Fe 26 Li 26 Du 26 C3 1 C2 2 C1 4 Cac 2 Cbl 2 C- 1 N3+ 31 N3 5 N2 19 Npl 19 Naz 6 N1 7 Nox 6 Ntr 6 Ng+ 31 O3 8 Oes 8 O2 9 O- 9 S3 10 S 10 S3+ 10 S2 18 Sac 29 So2 30 Sox 30 Bac 26 Box 26 B 26 P3 12 Pac 12 Pox 12 P3+ 12 P 12 HC 13 H- 13 H 13 DC 13 D 13 F 16 Cl 15 Br 14 I 17 Ge 26 Sn 26 Pb 26 Se 26 Te 26 O 8 Lp 20 C. 2 NC 6 N2+ 6 Z0 26 HO 13 H+ 13 HN 13 Cx 1 W 26 Car 3 Nar 11 Nam 28 Na 21 K 22 Ca 23 Al 25 Si 27 OCO2 32 C+ 33 Pd 26 Pt 26 Ni 26 Cu 26 N4 31 C 1 V 0 Zn 0 Cany 33 Nany 33 Oany 33 Sany 33 Rar 33 R 33 Nr 33 Oco2 9 So 30");
        while(st.hasMoreTokens()){
            String atomType = st.nextToken();
            Integer number = Integer.valueOf(st.nextToken());
            atomtypes.put(atomType,number);
        }
    }

    public Object convert(Molecule mol){
        mol = preconvert(mol);
        
        StringBuffer sb = stringBuffer;
        sb.setLength(0);

        AtomTypeAssign ata = new AtomTypeAssign(mol);

        int atoms = mol.getAtomCount();
        appendRight(atoms,4,' ');
        sb.append(" MOL");
        appendRight(mol.getName(),20,' ');
        appendRight("0",12,' ');
        sb.append("\n");

        for(int i=0;i<atoms;i++){
            MolAtom atom = mol.getAtom(i);
            appendRight(i+1,4,' ');
            // A type name missing from the table is written as 0.
            Integer number = (Integer)atomtypes.get(ata.getType(i));
            appendRight(number==null ? 0 : number.intValue(),4,' ');
            appendRight(atom.getX());
            appendRight(atom.getY());
            appendRight(atom.getZ());

            sb.append(atom.getSymbol());
            sb.append("\n");
        }

        int bonds = mol.getBondCount();
        appendRight(bonds,4,' ');
        sb.append(" MOL\n");
        for(int i=0;i<bonds;i++){
            MolBond bond = mol.getBond(i);
            CNode left = bond.getNode1();
            CNode right = bond.getNode2();
            // indexOf is zero-based, so the bond lines below add 1 to match the atom numbering.
            int index1 = mol.indexOf(left);
            int index2 = mol.indexOf(right);
            appendRight(i+1,4,' ');
            appendRight(index1+1,4,' ');
            appendRight(index2+1,4,' ');
            sb.append("         ");
            int type = bond.getType();
            if(type==4) //aromatic
                type=5;
            appendRight(type,4,' ');
            sb.append("\n");
        }

        sb.append("   0 MOL\n");

        return sb.toString();
    }

    /**
     * Rounds to four decimals and keeps the last nine characters; for -2.99996, imod rounds to
     * 10000, which carries into i, giving "  -3.0000".
     */
    private void appendRight(double d){
        double abs = Math.abs(d);
        int i = (int)abs;
        int imod = (int)(10000*(abs-i)+.5);
        if(imod==10000)
            ++i;
        String str = "0000"+String.valueOf(imod);
        int len = str.length();
        str = (d<0 ? "    -" : "     ")+String.valueOf(i)+"."+str.substring(len-4,len);
        len = str.length();
        stringBuffer.append(str.substring(len-9,len));
    }
}
