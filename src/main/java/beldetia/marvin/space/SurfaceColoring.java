/*
 * Colors a SurfaceComponent from atom properties in three stages: entries is built from the
 * molecules and the surface, values is loaded from those entries, and pm maps the values onto the
 * surface. Most setters only pass settings on to values or pm. The three atom-radius setters reach
 * both entries and values and flag entries for rebuilding. doColoring() always rebuilds entries,
 * while doColoring(int) rebuilds them only when flagged. updateColors reruns just the last stage.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.grid.AtomEntries;
import beldetia.marvin.space.grid.PropertyMapper;
import beldetia.marvin.space.grid.WeightedValues;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SurfaceColoring {
    /**
     * Radius modes, passed both to entries as entry radius modes and to values as distance radius
     * modes.
     */
    public static final int RADIUS_VDW          = 1;
    public static final int RADIUS_VDW_EXTENDED = 2;
    public static final int RADIUS_CONSTANT     = 3;

    /**
     * Weight modes for values; the built-in mappings always select DISTANCE_WEIGHTED.
     */
    public static final int NEAREST_VALUE       = 0;
    public static final int SUM_OF_VALUES       = 1;
    public static final int MEAN_VALUE          = 2;
    public static final int DISTANCE_WEIGHTED   = 3;

    /**
     * Distance modes share their numbers with the radius modes, which lets setEnrtyRadiusMode hand
     * one code to both entries and values.
     */
    public static final int DISTANCE_FROM_VDW          = 1;
    public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
    public static final int DISTANCE_CONSTANT          = 3;

    /**
     * Codes for doColoring(int), also passed to values as the built-in property method.
     */
    public static final int BUILT_IN_CPK_MAPPING       = 2;
    public static final int BUILT_IN_RESIDUE_MAPPING   = 3;
    public static final int BUILT_IN_CHAIN_MAPPING     = 4;

    /**
     * Decrease modes are distinct powers of two, handed to values by setPropertyValueDecreasement.
     */
    public static final int NO_DECREASE         = 1;
    public static final int DECREASE_LINEAR     = 2;
    public static final int DECREASE_SQUARE     = 4;
    public static final int DECREASE_RECIPROCAL_SQUARE = 8;

    /**
     * Built-in color mapper codes, passed unchanged to pm.
     */
    public static final int COLOR_MAPPER_RAINBOW       = 5; 
    public static final int COLOR_MAPPER_RED_AND_BLUE  = 6; 

    private ArrayList molecules;
    private SurfaceComponent surface;
    /**
     * Any value of zero or less, including this default of -1, makes the coloring calls use the
     * setEntries variant without a step.
     */
    private float step = -1;

    AtomEntries entries;
    WeightedValues values;
    PropertyMapper pm = new PropertyMapper();

    /**
     * Starts true so the first doColoring(int) builds entries; the atom-radius setters set it
     * again and doColoring(int) clears it once it has rebuilt.
     */
    private boolean recomputeEntriesIsNecessary = true;
    private boolean propertyObjectIsSet = false;

    public SurfaceColoring(SurfaceComponent surface) {
        this.surface = surface;

        values = new WeightedValues();
    }

    public SurfaceColoring(ArrayList molecules, SurfaceComponent surface) {
        this.molecules = molecules;
        this.surface = surface;

        entries = new AtomEntries();
        values = new WeightedValues();
    }

    public SurfaceColoring(ArrayList molecules, SurfaceComponent surface, float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;

        entries = new AtomEntries();
        values = new WeightedValues();
    }

    public void reset() {
        entries.reset();
        values.reset();
        pm.reset();
    }

    public void setPropertyObject(Object obj) {
        propertyObjectIsSet = true;
        values.setPropertyObject(obj);
    }

    public void setPropertyMethod(Method method) throws Exception {
        values.setPropertyMethod(method);
    }

    /**
     * Codes other than the two color mapper constants are ignored and leave pm unchanged.
     */
    public void setBuiltInColorMapperMethod(int builtInMethodCode) throws Exception {
        switch(builtInMethodCode) {
            case COLOR_MAPPER_RAINBOW:
                pm.setBuiltInPropertyColorMapperMethod(COLOR_MAPPER_RAINBOW);
                break;
            case COLOR_MAPPER_RED_AND_BLUE:
                pm.setBuiltInPropertyColorMapperMethod(COLOR_MAPPER_RED_AND_BLUE);
                break;
        }
    }

    public void setPropertyColorMapperMethod(Method method) throws Exception {
        pm.setPropertyColorMapperMethod(method);
    }

    public void setPropertyColorObject(Object obj) {
        pm.setPropertyColorObject(obj);
    }

    public void setPropertyColorArgument(Object arg) {
        pm.setPropertyColorMapperArgument(arg);
    }

    /**
     * Rebuilds entries on every call, ignores recomputeEntriesIsNecessary and leaves it set, then
     * maps with whatever property and color methods were configured earlier.
     */
    public void doColoring() throws Exception {
        if (step > 0) {
            entries.setEntries(molecules, surface, step);
        } else {
            entries.setEntries(molecules, surface);
        }

        // values reads the freshly built entries, so this must follow setEntries, and the mapping
        // must come last.
        values.setAtomEntries(molecules, surface, entries);
        pm.doMapping(surface, values);
    }

    /**
     * Rebuilds entries only when a radius setting changed since the last call. An unknown code may
     * still rebuild entries, but it maps nothing.
     */
    public void doColoring(int builtInMappingCode) throws Exception {
        if (recomputeEntriesIsNecessary) { 
            if (step > 0) {
                entries.setEntries(molecules, surface, step);
            } else {
                entries.setEntries(molecules, surface);
            }
            recomputeEntriesIsNecessary = false;
        }

        switch (builtInMappingCode) {
            case BUILT_IN_CHAIN_MAPPING:
                values.setBuiltInPropertyMethod(builtInMappingCode);
                // Each built-in case overrides any weight mode set through setWeightMode.
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                // The color method is looked up by name on Colors; a missing method throws
                // NoSuchMethodException out of this call.
                pm.setPropertyColorMapperMethod(classForName("beldetia.marvin.space.Colors").getMethod("getChainColor", new Class[]{Integer.TYPE}));
                pm.doMapping(surface, values);
                break;
            case BUILT_IN_RESIDUE_MAPPING:
                values.setBuiltInPropertyMethod(builtInMappingCode);
                values.setWeightMode(DISTANCE_WEIGHTED);
                values.setAtomEntries(molecules, surface, entries);
                pm.setPropertyColorMapperMethod(classForName("beldetia.marvin.space.Colors").getMethod("getResidueByteColor", new Class[]{Integer.TYPE}));
                pm.doMapping(surface, values);
                break;
            case BUILT_IN_CPK_MAPPING:
                values.setBuiltInPropertyMethod(builtInMappingCode);
                values.setWeightMode(DISTANCE_WEIGHTED); 
                values.setAtomEntries(molecules, surface, entries);
                // getCPKByteColor takes a second int, supplied through the mapper argument; 0 is
                // used only when no argument was set, so a caller's argument is kept.
                pm.setPropertyColorMapperMethod(classForName("beldetia.marvin.space.Colors").getMethod("getCPKByteColor", new Class[]{Integer.TYPE, Integer.TYPE}));
                if(pm.getPropertyColorMapperArgument() == null)
                    pm.setPropertyColorMapperArgument(new Integer(0));
                pm.doMapping(surface, values);
                break;
        }
    }

    /**
     * The mode goes to entries and to values as the distance mode, and the flag makes the next
     * doColoring(int) rebuild entries.
     */
    public void setEnrtyRadiusMode(int mode) {
        entries.setEnrtyRadiusMode(mode);

        values.setDistanceRadiusMode(mode);

        recomputeEntriesIsNecessary = true;
    }

    public void setAtomRadiusExtension(float d) {
        entries.setAtomRadiusExtension(d);

        values.setDistanceRadiusExtension(d);

        recomputeEntriesIsNecessary = true;
    }

    public void setConstantAtomRadius(float d) {
        entries.setConstantAtomRadius(d);

        values.setConstantDistanceRadius(d);

        recomputeEntriesIsNecessary = true;
    }

    /**
     * Changes only values, so entries are not flagged for rebuilding.
     */
    public void setDistanceRadiusMode(int mode) {
        values.setDistanceRadiusMode(mode);
    }

    public void setDistanceRadiusExtension(float d) {
        values.setDistanceRadiusExtension(d);
    }

    public void setConstantDistanceRadius(float d) {
        values.setConstantDistanceRadius(d);
    }

    public void setPropertyValueDecreasement(int mode) {
        values.setPropertyValueDecreasement(mode);
    }

    public void setReciprocalConstant(double d) {
        values.setReciprocalConstant(d);
    }

    public void setWeightMode(int mode) {
        values.setWeightMode(mode);
    }

    public void setHomogeneousPaletteColors(byte[][] colors) {
        pm.setHomogeneousPaletteColors(colors);
    }

    public double getMinimumValue() {
        return values.getMinimumValue();
    }

    public double getMaximumValue() {
        return values.getMaximumValue();
    }

    /**
     * The cutoffs change pm's built-in palette and take effect at the next mapping, for example
     * updateColors.
     */
    public void setLowerCutoffValue(double d) {
        pm.getBuiltInPalette().setLowerCutoff(d);
    }

    public void setUpperCutoffValue(double d) {
        pm.getBuiltInPalette().setUpperCutoff(d);
    }

    /**
     * Reruns only the mapping with the current values, without rebuilding entries or values, so
     * palette and cutoff changes apply cheaply.
     */
    public void updateColors() throws Exception {
        pm.doMapping(surface, values);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so the lookups need no catch.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
