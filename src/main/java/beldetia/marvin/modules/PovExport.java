/*
 * Writes a POV-Ray scene for a molecule as text: a fixed camera, two white lights and one blob
 * with a sphere per atom. Each sphere is placed at the atom's coordinates minus the molecule's
 * center, so the model sits around the origin the camera looks at. Radii come from the atsizes
 * table by atomic number, scaled by the molecule's bond length, and colors come from
 * MolPainterCommon.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.StringTokenizer;

public class PovExport extends MolExportModule
{
    /**
     * Indexed by atomic number; the 36 values fill entries 1 to 36, and entry 0 stays 0.
     */
    private static double atsizes[] = new double[37];
    static {
	StringTokenizer st = new StringTokenizer("0.03 0.1 0.152 0.112 0.088 0.077 "
	+ "0.070 0.066 0.064 0.1 0.186 0.160 0.143 0.117 0.110 0.104 0.099 0.1 "
	+ "0.231 0.197 0.162 0.1 0.1 0.1 0.1 0.1 0.1 0.1 0.128 0.133 0.122 "
	+ "0.122 0.121 0.117 0.114 0.1 ");
	int c = 1;
	while(st.hasMoreTokens()) {
	    String tok = st.nextToken();
	    atsizes[c++] = Double.valueOf(tok);
	}
    }

    public Object convert(Molecule source)
    {
    	double len = source.bondlength();
    	StringBuffer buf = this.stringBuffer;
    	buf.setLength(0);

    	buf.append("camera { location <0,0,10> look_at <0,0,0> angle 90 }\n");
    	buf.append("light_source { <500,500,2000> rgb <1,1,1> }\n");
    	buf.append("light_source { <-1000,-1000,0> rgb <1,1,1> }\n");
    	buf.append("blob {\n");
    	buf.append("\tthreshold 0.4\n");
    	int natoms = source.getNodeCount();
    	DPoint3 center = source.calcCenter();
    	for(int i = 0;i < natoms; ++i)
    	{
    	    MolAtom atom = source.getAtom(i);
		    int an = atom.getAtno();
		    atom.getSymbol();
	    	buf.append("\tsphere { <");
	    	appendRight(atom.getX()-center.x);
	    	buf.append(",");
	    	appendRight(atom.getY()-center.y);
	    	buf.append(",");
	    	appendRight(atom.getZ()-center.z);
	    	buf.append(">, ");
	    	double radius = 1.0;
	    	// Atomic numbers beyond the table use radius 1.0 before scaling.
	    	if(an < atsizes.length) radius = atsizes[an];
		    appendRight(radius*(len*12.5));
		    Color color = MolPainterCommon.getColor(an,true);
		    buf.append(", 1 pigment { rgb <");
		    // Color components are divided by 255 to give the 0 to 1 range POV-Ray's rgb takes.
		    appendRight(color.getRed() / 255.0);
		    buf.append(",");
		    appendRight(color.getGreen() / 255.0);
		    buf.append(",");
		    appendRight(color.getBlue() / 255.0);
		    buf.append("> } }\n");
    	}
    	buf.append("\tfinish { phong 1 }\n");
    	buf.append("}\n");

    	return buf.toString();
    }

    /**
     * Writes d with four decimals and no padding; -0.123456 gives si 1235 and "-0.1235", and
     * 2.99996 rounds to 10000, which raises the integer part and gives "3.0000".
     */
    private void appendRight(double d) {
	double sgn = Math.abs(d);
	int integer = (int)sgn;
	double dec = sgn - Math.floor(sgn);
	int si = (int)(dec*10000+0.5);
	if(si == 10000) integer++;
	String s = "0000"+si;
	s = s.substring(s.length()-4);
	if(d < 0.) stringBuffer.append("-");
	stringBuffer.append(integer);
	stringBuffer.append(".");
	stringBuffer.append(s);
    }
}
