/*
 * Colors a surface's vertices from per-atom property values by calling, through reflection, a
 * method that turns a value into an RGB byte triple. The caller either supplies its own object and
 * method through setPropertyColorObject and setPropertyColorMapperMethod, or picks a built-in
 * Palette through setHomogeneousPaletteColors or setBuiltInPropertyColorMapperMethod. The built-in
 * setters clear colorObject and bind Palette.getByteColor(double). doMapping then stretches a
 * built-in palette over the values' range and colors each vertex, blending weighted entries when
 * several atoms contribute. reset clears all of this state.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;

import java.lang.reflect.Method;

/**
 * PropertyMapper is a helper class containing common methods used in setting atom/residue/turn color mapping. 
 */
public class PropertyMapper {
    
    /**
     * Codes accepted by setBuiltInPropertyColorMapperMethod; only RAINBOW and RED_AND_BLUE have a
     * case there, so HOMOGENEOUS_PALETTE reaches the default branch.
     */
    public static final int COLOR_MAPPER_HOMOGENEOUS_PALETTE = 0x4;
    public static final int COLOR_MAPPER_RAINBOW             = 0x5;
    public static final int COLOR_MAPPER_RED_AND_BLUE        = 0x6;
    
    /**
     * Mapper state read by invoke: when colorObject is null the method is called on palette
     * instead, with argument appended when argument is not null.
     */
    Method colorMapperMethod=null;
    Object colorObject=null;
    Object argument=null;
    Palette palette=null;
    
    /**
     * Tells doMapping to set the palette's min and max to those of the mapped values before
     * coloring.
     */
    private boolean builtInPaletteInUse = false;

    public void reset() {
        colorMapperMethod = null;
        colorObject       = null;
        argument          = null;
        palette           = null;
        builtInPaletteInUse = false;
    }
    
    
    public void setPropertyColorMapperMethod(Method colorMapperMethod) throws Exception {
        this.colorMapperMethod = colorMapperMethod;
    }
    
    
    public void setPropertyColorObject(Object colorObject) {
        this.colorObject = colorObject;
    }

    public void setPropertyColorMapperArgument(Object argument) {
        this.argument = argument;
    }
    
    /**
     * Palette's Class, looked up by loadClass on first use and reused by later lookups of
     * getByteColor.
     */
    static Class paletteClass;

    public void setHomogeneousPaletteColors(byte[][] colors) {
        builtInPaletteInUse = true;
        colorObject = null;
        // The 0 to 1 range is provisional, since doMapping replaces min and max with the values'
        // range; the given colors are added in array order after clear.
        palette = new Palette(0.0, 1.0); 
        palette.clear();
        for (int i=0; i<colors.length; i++)
            palette.putColor(colors[i]);
        try {
            setPropertyColorMapperMethod( ( (paletteClass==null) ? 
                  ( paletteClass = loadClass("beldetia.marvin.space.util.Palette") ) : paletteClass 
              ).getMethod("getByteColor", new Class[]{ double.class }));
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    
	public void setBuiltInPropertyColorMapperMethod(int method) {
	    try {
	    	switch(method) {
	    	// Five colors, red through blue, are added in this order to a cleared palette.
	    	case PropertyMapper.COLOR_MAPPER_RAINBOW:
	            builtInPaletteInUse = true;
	            colorObject = null;
	            palette = new Palette(0.0, 1.0); 
	            palette.clear();
	            palette.putColor(Colors.red);
	            palette.putColor(Colors.yellow);
	            palette.putColor(Colors.green);
	            palette.putColor(Colors.cyan);
	            palette.putColor(Colors.blue);
                setPropertyColorMapperMethod( ( ( paletteClass==null ) ?
                      ( paletteClass = loadClass("beldetia.marvin.space.util.Palette") ) : paletteClass
                      ).getMethod("getByteColor", new Class[]{ double.class }));
                break;
	    	case PropertyMapper.COLOR_MAPPER_RED_AND_BLUE:
	            builtInPaletteInUse = true;
	            colorObject = null;
	            // Colors are added in the order blue, light gray, red; the range given here is
	            // replaced by the values' range in doMapping.
	            palette = new Palette(-0.5, 0.5, 0.0); 
	            palette.clear();
	            palette.putColor(Colors.blueF);
	            palette.putColor(Colors.lightgrayF);
	            palette.putColor(Colors.redF);
	            setPropertyColorMapperMethod( ( ( paletteClass==null ) ?
	                  ( paletteClass = loadClass("beldetia.marvin.space.util.Palette") ) : paletteClass
	                  ).getMethod("getByteColor", new Class[]{ double.class }));
	            break;
	    	default:
	    		System.out.println("Error: Unknown property color mapper method setting.");
	    	}
	    } catch( Exception e ) {
	        // If getMethod fails, the palette and flag assigned above stay set while
	        // colorMapperMethod keeps its earlier value.
	        e.printStackTrace();
	    }
	}
    
	/**
	 * Colors a surface based on a given atoms-> property mapping and
	 * the currently set built-in palette (if applicable).
	 * @param sc
	 * @param values
	 * @throws Exception 
	 */
    public void doMapping(SurfaceComponent sc, WeightedValues values) throws Exception  {
        sc.coloring(true);
        int i, j;
        byte[] color;

        if (builtInPaletteInUse) {
            palette.setMin(values.getMinimumValue());
            palette.setMax(values.getMaximumValue());
        }
        
        for (i=0; i<sc.getVertexCount(); i++)  {
            // Starts at zero so the weighted blend accumulates from black; for a single entry it
            // is replaced by the mapper's array.
            color = new byte[3];
            if (values.singleAtomEntries()) {
                color = invoke( values.sValues[i] );
            } else {
                // Holds alternating value and Float weight; for example, components 100 and 60
                // with weights 0.5 each give 0+50=50, then 50+30=80.
                Object [] layeredReference = values.mValues[i];
                if ( layeredReference==null ) {
                    sc.putColor(sc.getColor3());
                    continue;
                }
                
                // entries are stored as (value, weight) pairs
                for (j=0; j<layeredReference.length/2; j++) {
                    byte [] currentColor = invoke( layeredReference[j*2] );
                    float weight = ((Float)layeredReference[j*2+1]).floatValue();
                    
                    // Each step truncates toward zero and narrows to a signed byte, so rounding
                    // happens per entry rather than once at the end.
                    color[0] = (byte)(int)(color[0] + currentColor[0]*weight);
                    color[1] = (byte)(int)(color[1] + currentColor[1]*weight);
                    color[2] = (byte)(int)(color[2] + currentColor[2]*weight);
                }
            }
            
            // An all-zero result, from the mapper or from an empty blend, counts as no color and
            // falls back to the surface's getColor3.
            if ( (color[0]==0) && (color[1]==0) && (color[2]==0) ) {
                sc.putColor(sc.getColor3());
            } else 
                sc.putColor(color);
        }
    }
    
    public Palette getBuiltInPalette() { return palette; }

    public Object getPropertyColorMapperArgument() { return argument; }
    
    /**
     * The result must be a byte array, or the cast throws ClassCastException; reflection errors
     * propagate to doMapping's caller.
     */
    private byte[] invoke(Object o) throws Exception {
        if (colorObject!=null) {
            return (byte[])(colorMapperMethod.invoke(colorObject, new Object[] { o }));
        } else {
            if (argument!=null) {
                return (byte[])(colorMapperMethod.invoke(palette, new Object[] { o,argument }));
            } else {
                return (byte[])(colorMapperMethod.invoke(palette, new Object[] { o }));
            }
        }
    }
    
    /**
     * Rethrows a missing class as NoClassDefFoundError, an Error that the callers' catch
     * (Exception) blocks do not catch.
     */
    static Class loadClass(String s) {
    	try {
    		return Class.forName(s);
    	} catch( ClassNotFoundException e ) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
}
