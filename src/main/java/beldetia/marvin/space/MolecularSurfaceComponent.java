/*
 * Wraps a molecular surface as a drawable component: it builds an atom grid over one or more
 * molecules, turns it into a triangulated surface with marching cubes, and colours the vertices by
 * a chosen scheme. Data flows from the molecule list to the bounding box (setBoundingBox), then to
 * the AtomGrid (fillAtomGrid), then to the SurfaceComponent (computeSurface), and finally through
 * one of two colouring paths. The slow path samples per vertex through SurfaceColoring, and the
 * fast path (low quality only) goes through per-type colour grids. Any change to the type,
 * precision, quality or coordinates repeats that chain and then re-applies the current colour
 * type. Most public methods dereference surface, so a surface must have been computed before they
 * are called.
 */
package beldetia.marvin.space;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.grid.AtomGrid;
import beldetia.marvin.space.grid.AtomTypeColorGrid;
import beldetia.marvin.space.grid.ChainTypeColorGrid;
import beldetia.marvin.space.grid.ElectrostaticPotentialGrid;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.grid.MarchingCubes;
import beldetia.marvin.space.grid.ResidueTypeColorGrid;
import beldetia.marvin.space.grid.SecondaryStructureColorGrid;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import net.java.games.jogl.GL;

public class MolecularSurfaceComponent extends GraphicComponent {
    /**
     * Grid step table picked by getPrecision: the letter is the atom-count band (A under 500, B
     * under 5000, C under 10000, D under 20000, E the rest) and the suffix is the quality (H high,
     * M medium, L low). Larger molecules get coarser steps.
     */
    protected final static float AH = 0.25f;
    protected final static float AM = 0.35f;
    protected final static float AL = 0.5f;
    protected final static float BH = 0.55f;
    protected final static float BM = 0.7f;
    protected final static float BL = 0.85f;
    protected final static float CH = 0.7f;
    protected final static float CM = 0.8f;
    protected final static float CL = 0.9f;
    protected final static float DH = 0.75f;
    protected final static float DM = 0.85f;
    protected final static float DL = 1.0f;
    protected final static float EH = 1.0f;
    protected final static float EM = 1.2f;
    protected final static float EL = 1.25f;

    /**
     * Defaults copied into the per-instance fields below; the surface smoothness and
     * simplification values are handed to MarchingCubes in computeSurface.
     */
    protected final static int SURFACE_SMOOTHNESS = 2;
    protected final static boolean SURFACE_SIMPLIFICATION_ENABLED = false;
    protected final static boolean AUTO_RESOLUTION_ENABLED = true;
    public final static float GRID_STEP = 1.0f;

    /**
     * Codes stored in surfaceColorType; the coloring methods branch on them, and the value 7 is
     * the one mapPropertyToSurface sets.
     */
    public final static int SURFACE_COLOR_TYPE_CONSTANT = 1;
    public final static int SURFACE_COLOR_TYPE_ATOMTYPE = 2;
    public final static int SURFACE_COLOR_TYPE_RESIDUE = 3;
    public final static int SURFACE_COLOR_TYPE_CHAIN = 4;
    public final static int SURFACE_COLOR_TYPE_EP = 5;
    public final static int SURFACE_COLOR_TYPE_SS = 6;
    public final static int SURFACE_COLOR_PROPERTY_MAPPING = 7;

    /**
     * Current triangulated surface, replaced on every computeSurface; it stays null until a
     * surface is first computed.
     */
    SurfaceComponent surface;

    /**
     * Shared by surface generation and every colouring path; its step is read back as the
     * colouring resolution.
     */
    AtomGrid atomGrid;
    ArrayList molecules;
    ElectrostaticPotentialGrid epPropertyGrid;
    /**
     * Holds the most recent fast atom-type colour grid; the other fast grids, apart from the EP
     * grid, are not kept.
     */
    AtomTypeColorGrid acg;
    /**
     * Reused across colour changes until surfaceColoringInitialized is cleared, which forces a new
     * one bound to the current surface.
     */
    SurfaceColoring surfaceColoring;
    boolean surfaceColoringInitialized = false;

    protected float surfaceGridPrecision = GRID_STEP;
    protected int surfaceSmoothnessFactor = SURFACE_SMOOTHNESS;
    protected boolean surfaceSimplificationEnabled = SURFACE_SIMPLIFICATION_ENABLED;
    protected boolean automaticSettingOfGridSize = AUTO_RESOLUTION_ENABLED;
    /**
     * Zero means not yet counted; fillAtomGrid counts only while it is zero, so the automatic step
     * is picked once.
     */
    protected int atomCount;
    protected String surfaceType = null;
    protected int surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;

    private double probeRadius = 1.4;
    private int carbonColorStyle = 0;
    private double epMin;
    private double epMax;
    /**
     * Set by the coordinate-change callback and consumed by draw, which rebuilds lazily instead of
     * on every notification.
     */
    private boolean coordinatesChanged = false;


    public MolecularSurfaceComponent() {
    }

    /**
     * Builds the grid straight from volumetric data instead of from atoms, so fillAtomGrid is not
     * called and the surface type is fixed to "Gaussian Cube".
     */
    public MolecularSurfaceComponent(MoleculeIterators.MoleculeInterface mi, VolumetricData data)
                throws Exception {
        surfaceType = "Gaussian Cube";
        atomGrid = new AtomGrid(data);
        modifiesOrigin = false;
        molecules = new ArrayList();
        molecules.add(mi);
        setBoundingBox();
        computeSurface();
    }

    /**
     * Computes no grid or surface; setSurfaceType or setSurfacePrecision(String) must run before
     * draw, setVisible or setGL, which dereference surface.
     */
    public MolecularSurfaceComponent(ArrayList molecules) {
        this.molecules = molecules;
        modifiesOrigin = false;
        setBoundingBox();
    }

    public MolecularSurfaceComponent(ArrayList molecules, String surfaceType)
                throws Exception {
        this.molecules = molecules;
        this.surfaceType = surfaceType;
        modifiesOrigin = false;
        setBoundingBox();
        fillAtomGrid();
        computeSurface();
    }

    /**
     * Only flags the change; the surface is rebuilt on the next qualifying draw call.
     */
    public void receiveNotificationOnCoordinateChange(
                GraphicComponent component) {
        coordinatesChanged = true;
    }

    /**
     * An inactive component reports no controls; an active one accepts only "Resize" and "Shift",
     * matched case-insensitively.
     */
    public boolean isControllable(String name) {
        if (!active) {
            return false;
        }
        if (name.equalsIgnoreCase("Resize")) {
            return true;
        }
        if (name.equalsIgnoreCase("Shift")) {
            return true;
        }
        return false;
    }

    /**
     * Moves only the surface's own box, which acts as the clipping region, not this component's
     * bounding box.
     */
    public void translate(float a[]) {
        surface.boundingBox.translate(a);
    }

    /**
     * Input is scaled down tenfold and applied to both sides of each axis: a = 5 moves minX down
     * by 0.5 and maxX up by 0.5, widening X by 1.0. The surface is clipped to this component's box
     * first if it was not clipped yet.
     */
    public void resize(double a, double b, double c) {
        a /= 10.0;
        b /= 10.0;
        c /= 10.0;
        if (!surface.isClipped()) {
            surface.clipSurface(boundingBox);
        }
        surface.boundingBox.setMinX(surface.boundingBox.minx() - (float) a);
        surface.boundingBox.setMaxX(surface.boundingBox.maxx() + (float) a);

        surface.boundingBox.setMinY(surface.boundingBox.miny() - (float) b);
        surface.boundingBox.setMaxY(surface.boundingBox.maxy() + (float) b);

        surface.boundingBox.setMinZ(surface.boundingBox.minz() - (float) c);
        surface.boundingBox.setMaxZ(surface.boundingBox.maxz() + (float) c);
    }

    /**
     * Returns true if a listed visualizer has no owning macromolecule component and is itself the
     * argument, or if its owning component is the argument.
     */
    public boolean surfaceOf(GraphicComponent component) {
        MacroMoleculeComponent.MoleculeVisualizer mv;
        for (Iterator itr = molecules.iterator(); itr.hasNext();) {
            mv = (MacroMoleculeComponent.MoleculeVisualizer) itr.next();
            if ((mv.getMacroMoleculeComponent() == null) &&
                        (mv == component)) {
                return true;
            }
            if (mv.getMacroMoleculeComponent() == component) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recomputes only the box; the grid and surface stay as they are until a later fill and
     * compute.
     */
    public void setMolecules(ArrayList molecules) {
        this.molecules = molecules;
        setBoundingBox();
    }

    /**
     * Rebuilds only when the component is visible, the coordinates changed and motionMode equals
     * 1, so the work is skipped while that mode is not 1. A failed compute is printed and the
     * previous or partial surface is still drawn.
     */
    public void draw() {
        if (visible && coordinatesChanged &&
                    (motionMode == 1)) {
            boundingBox.clear();
            setBoundingBox();
            fillAtomGrid();
            try {
                computeSurface();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The current type is stashed and reset to constant because the colouring method
            // returns early when asked for the type it already holds; clearing the initialized
            // flag binds a new SurfaceColoring to the new surface.
            if (surfaceColorType != SURFACE_COLOR_TYPE_CONSTANT) {
                try {
                    int tmp = surfaceColorType;
                    surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
                    surfaceColoringInitialized = false;
                    coloringMolecularSurface(tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            coordinatesChanged = false;
        }
        surface.draw();
    }

    /**
     * The surface's box outline is drawn in the transparent pass whenever the component is active,
     * which is why hasTransparentPart reports true while active.
     */
    public void drawTransparentPart() {
        if (active) {
            surface.getBoundingBox().draw(gl);
        }
        if (surface.hasTransparentPart()) {
            surface.drawTransparentPart();
        }
    }

    public Color getColor() {
        return surface.getColor();
    }

    /**
    * Returns the surface.
    * @return SurfaceComponent
    */
    public SurfaceComponent getSurface() {
        return surface;
    }

    /**
    * Returns the surfaceType.
    * @return String
    */
    public String getSurfaceType() {
        return surfaceType;
    }

    /**
    * Sets the surfaceType.
    * @param surfaceType The surfaceType to set
    */
    public void setSurfaceType(String surfaceType)
                throws Exception {
        this.surfaceType = surfaceType;
        // Solvent-based types widen the box by the probe radius so the enlarged atom spheres fit
        // inside the grid; the box is not reset first.
        if (this.surfaceType.startsWith("Solvent")) {
            boundingBox.extend((float) probeRadius);
        }
        fillAtomGrid();
        computeSurface();
    }

    /**
    * Returns the surfaceSmoothnessFactor.
    * @return int
    */
    public int getSurfaceSmoothnessFactor() {
        return surfaceSmoothnessFactor;
    }

    /**
    * Sets the surfaceSimplificationEnabled.
    * @param surfaceSimplificationEnabled The surfaceSimplificationEnabled to set
    */
    public void setSurfaceSimplificationEnabled(
                boolean surfaceSimplificationEnabled) {
        this.surfaceSimplificationEnabled = surfaceSimplificationEnabled;
    }

    /**
    * Returns the surfaceSimplificationEnabled.
    * @return boolean
    */
    public boolean getSurfaceSimplificationEnabled() {
        return surfaceSimplificationEnabled;
    }

    /**
    * Returns the surfaceThreshold.
    * @return double
    */
    public double getSurfaceThreshold() {
        return atomGrid.surfaceThreshold;
    }

    /**
    * Returns the probeRadius.
    * @return double
    */
    public double getProbeRadius() {
        return probeRadius;
    }

    /**
    * Sets the probeRadius.
    * @param probeRadius The probeRadius to set
    */
    public void setProbeRadius(double probeRadius) {
        this.probeRadius = probeRadius;
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        surface.setVisible(visible);
    }

    /**
    * Returns the surfaceGridPrecision.
    * @return double
    */
    public double getSurfacePrecision() {
        return surfaceGridPrecision;
    }

    /**
     * Unrecognised names leave renderingQuality unchanged but still rebuild. The grid is dropped
     * when its X step differs from the new precision, because fillAtomGrid otherwise keeps the old
     * step. The colour type is then re-applied through the slow path.
     */
    public void setSurfacePrecision(String precisionName)
                throws Exception {
        if (precisionName.equalsIgnoreCase("high")) {
            renderingQuality = 3;
        } else if (precisionName.equalsIgnoreCase("medium")) {
            renderingQuality = 2;
        } else if (precisionName.equalsIgnoreCase("low")) {
            renderingQuality = 1;
        }
        surfaceGridPrecision = getPrecision();
        if (atomGrid != null && atomGrid.getStepX() != surfaceGridPrecision) {
            atomGrid = null;
        }
        fillAtomGrid();
        computeSurface();
        int tmp = surfaceColorType;
        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
        surfaceColoringInitialized = false;
        coloringMolecularSurface(tmp);
    }

    /**
     * Fixing a size turns automatic sizing off, so later getPrecision calls return this value;
     * nothing is rebuilt here.
     */
    public void setSurfacePrecision(float size) {
        automaticSettingOfGridSize = false;
        surfaceGridPrecision = size;
    }

    public void setSurfacePrecision() {
        automaticSettingOfGridSize = true;
        surfaceGridPrecision = getPrecision();
    }

    /**
     * Example: atomCount 1200 with renderingQuality 2 falls in the under-5000 band and returns BM,
     * 0.7; exactly 500 atoms already counts as band B. Any quality other than 2 or 3 takes the L
     * column.
     */
    private float getPrecision() {
        if (!automaticSettingOfGridSize) {
            return surfaceGridPrecision;
        }
        if (atomCount < 500) {
            return (renderingQuality == 3) ? AH
                        : ((renderingQuality == 2) ? AM : AL);
        } else if (atomCount < 5000) {
            return (renderingQuality == 3) ? BH
                        : ((renderingQuality == 2) ? BM : BL);
        } else if (atomCount < 10000) {
            return (renderingQuality == 3) ? CH
                        : ((renderingQuality == 2) ? CM : CL);
        } else if (atomCount < 20000) {
            return (renderingQuality == 3) ? DH
                        : ((renderingQuality == 2) ? DM : DL);
        } else {
            return (renderingQuality == 3) ? EH
                        : ((renderingQuality == 2) ? EM : EL);
        }
    }

    /**
     * An unchanged style returns at once; otherwise colouring is redone so the carbon style takes
     * effect.
     */
    public void setCarbonColorStyle(int carbonColorStyle)
                throws Exception {
        if (carbonColorStyle == this.carbonColorStyle) {
            return;
        }
        this.carbonColorStyle = carbonColorStyle;
        refreshColoring();
    }

    /**
     * Unknown names return before storeDrawProperty, so only handled properties are recorded for
     * re-application in computeSurface. A bad CarbonColorStyle number throws from Integer.parseInt
     * before anything is stored.
     */
    public void setDrawProperty(String name, String value)
                throws Exception {
        if (name.equals("Quality") || name.equals("Surface.Quality")) {
            if (value.equalsIgnoreCase("low")) {
                renderingQuality = 1;
            } else if (value.equalsIgnoreCase("high")) {
                renderingQuality = 3;
            } else if (value.equalsIgnoreCase("medium")) {
                renderingQuality = 2;
            }
            // Without a surface only the step is updated; with one, the quality change takes
            // effect through re-colouring alone, and the grid is not rebuilt.
            if (surface == null) {
                surfaceGridPrecision = getPrecision();
            }
            refreshColoring();
        } else if (name.equals("Surface.ColorType")) {
            coloringMolecularSurface(value);
        } else if (name.equals("Surface.DrawType")) {
            // This branch and the Surface.Color branch need an existing surface.
            surface.setDrawType(value);
        } else if (name.equals("Surface.Color")) {
            // Color.decode accepts forms such as "#FF0000" or "0xFF0000"; the colouring is then
            // redone so per-vertex colours are recomputed.
            surface.setColor(Color.decode(value));
            refreshColoring();
        } else if (name.equals("CarbonColorStyle")) {
            setCarbonColorStyle(Integer.parseInt(value));
        } else {
            return;
        }
        storeDrawProperty(name, value);
    }

    /**
     * The type is reset to constant first so the chosen colouring method does not skip a type it
     * already holds; low quality uses the grid path, other qualities the per-vertex path.
     */
    private void refreshColoring()
                throws Exception {
        int tmp = surfaceColorType;
        surfaceColorType = SURFACE_COLOR_TYPE_CONSTANT;
        if (fastColoring()) {
            fastButRoughColoringMoloecularSurface(tmp);
        } else {
            coloringMolecularSurface(tmp);
        }
    }

    public int getDrawType() {
        return surface.getDrawType();
    }

    public boolean hasTransparentPart() {
        return active ||
                    surface.hasTransparentPart();
    }

    public int getColorType() {
        return surfaceColorType;
    }

    /**
     * Applies only in electrostatic mode: the fast path pushes the cutoff into the EP grid and
     * re-colours from it, the slow path sets the lower cutoff on SurfaceColoring and updates
     * colours, printing any failure.
     */
    public void setNegativeCriterium(double negativeCriterium) {
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP) {
            return;
        }
        if (fastColoring()) {
            epPropertyGrid.setNegativeCriterium(negativeCriterium);
            epPropertyGrid.coloringSurface(surface);
        } else {
            surfaceColoring.setLowerCutoffValue(negativeCriterium);
            try {
                surfaceColoring.updateColors();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of setNegativeCriterium for the upper cutoff.
     */
    public void setPositiveCriterium(double positiveCriterium) {
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP) {
            return;
        }
        if (fastColoring()) {
            epPropertyGrid.setPositiveCriterium(positiveCriterium);
            epPropertyGrid.coloringSurface(surface);
        } else {
            surfaceColoring.setUpperCutoffValue(positiveCriterium);
            try {
                surfaceColoring.updateColors();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the fast EP path has a palette here; in the slow path, or before an EP grid exists, the
     * call does nothing.
     */
    public void setPaletteMinimum(double value) {
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP) {
            return;
        }
        if (fastColoring()) {
            if (epPropertyGrid == null) {
                return;
            }
            epPropertyGrid.pal.setMin(value);
            epPropertyGrid.coloringSurface(surface);
        }
    }

    public void setPaletteMaximum(double value) {
        if (surfaceColorType != SURFACE_COLOR_TYPE_EP) {
            return;
        }
        if (fastColoring()) {
            if (epPropertyGrid == null) {
                return;
            }
            epPropertyGrid.pal.setMax(value);
            epPropertyGrid.coloringSurface(surface);
        }
    }

    /**
     * Range found by the last EP colouring, from SurfaceColoring in the slow path or from sampling
     * vertices in setEpValues in the fast path; both are 0 before any EP colouring.
     */
    public double getMinimumElectrostaticPotential() {
        return epMin;
    }

    public double getMaximumElectrostaticPotential() {
        return epMax;
    }

    /**
     * The type becomes 7 before the work starts, so it reads 7 even if colouring fails. The
     * volumetric data is sampled through Grid.getLinearWeighted(x, y, z), looked up by reflection,
     * with its own SurfaceColoring that does not replace the cached one.
     */
    public void mapPropertyToSurface(VolumetricData data) {
        try {
            surfaceColorType = 7;
            SurfaceColoring surfColoring = new SurfaceColoring(molecules,
                        surface, atomGrid.getStepX());
            Grid grid = new Grid(data);
            surfColoring.setPropertyObject(grid);
            Method m = Grid.class.getMethod("getLinearWeighted",
                        new Class[] { float.class, float.class, float.class });
            surfColoring.setPropertyMethod(m);
            surfColoring.setBuiltInColorMapperMethod(5);
            surfColoring.doColoring();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list leaves the box untouched. Otherwise the box is cleared, fitted around each
     * visualizer's box, then padded by 0.5 on every side before being finalized with ready().
     */
    private void setBoundingBox() {
        if (molecules == null) {
            return;
        }
        boundingBox.clear();
        for (Iterator itr = molecules.iterator(); itr.hasNext();) {
            boundingBox.setWithCondition(((MacroMoleculeComponent.MoleculeVisualizer) itr.next()).getBoundingBox());
        }
        boundingBox.extend(0.5f);
        boundingBox.ready();
    }

    /**
     * The count and the automatic step are computed only on the first fill, while atomCount is
     * still zero.
     */
    private void fillAtomGrid() {
        if (atomCount == 0) {
            for (Iterator itr = molecules.iterator(); itr.hasNext();) {
                atomCount = ((MacroMoleculeComponent.MoleculeVisualizer) itr.next())
                            .getVisibleAtomCount();
            }
            surfaceGridPrecision = getPrecision();
        }
        // The grid step is fixed when the grid is first made; later fills only realloc to the new
        // box, so setSurfacePrecision drops a grid whose step no longer fits.
        if (atomGrid == null) {
            atomGrid = new AtomGrid(boundingBox, surfaceGridPrecision,
                        surfaceGridPrecision, surfaceGridPrecision,
                        (float) probeRadius);
        } else {
            atomGrid.realloc(boundingBox);
        }
        // Each molecule is written into the same grid in turn, so all molecules share one surface.
        for (Iterator itr = molecules.iterator(); itr.hasNext();) {
            atomGrid.setMoleculeInterface((MoleculeIterators.MoleculeInterface) itr.next());
            atomGrid.createGrid(surfaceType);
        }
    }

    /**
     * Requires a filled atomGrid. The iso-level comes from the grid's own surfaceThreshold, and
     * the new surface is clipped to the current bounding box.
     */
    private void computeSurface()
                throws Exception {
        MarchingCubes marchingCubes = new MarchingCubes(atomGrid,
                    atomGrid.surfaceThreshold);
        marchingCubes.setSimplification(surfaceSimplificationEnabled);
        marchingCubes.setSmoothnessFactor(surfaceSmoothnessFactor);
        // Stored draw properties are re-applied only when a surface already existed, so a rebuilt
        // surface keeps its draw type and colour; the very first surface gets none.
        boolean storedDrawProperties = surface == null ? false : true;
        surface = marchingCubes.generate();
        if (storedDrawProperties) {
            addDrawProperties(drawProperties);
        }
        // A freshly generated surface has no GL context until one is set, so the existing one is
        // passed on if available.
        if (gl != null) {
            surface.setGL(gl);
        }
        surface.clipSurface(boundingBox);
    }

    public void setGL(GL gl) {
        super.setGL(gl);
        surface.setGL(gl);
    }

    protected void drawSelection(int mode) {
        if (surface != null) {
            surface.drawSelection(mode);
        }
    }

    /**
     * Returns early when the type is unchanged or no surface exists. The SurfaceColoring is
     * created lazily with the grid's step. For solvent-accessible and Gaussian Cube surfaces the
     * atom entry radius is enlarged by the probe radius so atoms still reach vertices that lie
     * probe-radius away.
     */
    private void coloringMolecularSurface(int colorType)
                throws Exception {
        if (surfaceColorType == colorType) {
            return;
        }
        if (surface == null) {
            return;
        }
        if (!surfaceColoringInitialized) {
            surfaceColoring = new SurfaceColoring(molecules, surface,
                        atomGrid.getStepX());
            surfaceColoringInitialized = true;
        }
        // Constant switches per-vertex colouring off and keeps the surface's single colour.
        if (colorType == SURFACE_COLOR_TYPE_CONSTANT) {
            surface.coloring(false);
            surfaceColorType = colorType;
            return;
        }
        if (colorType == SURFACE_COLOR_TYPE_ATOMTYPE) {
            surfaceColoring.reset();
            if (surfaceType.equals("Solvent-accessible")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
            }
            if (surfaceType.equals("Gaussian Cube")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                surfaceColoring.setDistanceRadiusMode(1);
            }
            surfaceColoring.setPropertyColorArgument(new Integer(
                        carbonColorStyle));
            surfaceColoring.doColoring(2);
        } else if (colorType == SURFACE_COLOR_TYPE_RESIDUE) {
            surfaceColoring.reset();
            if (surfaceType.equals("Solvent-accessible")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
            }
            if (surfaceType.equals("Gaussian Cube")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                surfaceColoring.setDistanceRadiusMode(1);
            }
            surfaceColoring.doColoring(3);
        } else if (colorType == SURFACE_COLOR_TYPE_CHAIN) {
            surfaceColoring.reset();
            if (surfaceType.equals("Solvent-accessible")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
            }
            if (surfaceType.equals("Gaussian Cube")) {
                surfaceColoring.setEnrtyRadiusMode(2);
                surfaceColoring.setAtomRadiusExtension((float) probeRadius);
                surfaceColoring.setDistanceRadiusMode(1);
            }
            surfaceColoring.doColoring(4);
        } else if (colorType == SURFACE_COLOR_TYPE_EP) {
            surfaceColoring.reset();
            surfaceColoring.setEnrtyRadiusMode(2);
            if (surfaceType.equals("Solvent-accessible") ||
                        surfaceType.equals("Gaussian Cube")) {
                surfaceColoring.setAtomRadiusExtension((float) probeRadius +
                            1.0f);
            } else {
                surfaceColoring.setAtomRadiusExtension(1.0f);
            }
            surfaceColoring.setPropertyValueDecreasement(8);
            surfaceColoring.setReciprocalConstant(8.854);
            surfaceColoring.setWeightMode(1);
            surfaceColoring.setBuiltInColorMapperMethod(6);
            Method m = MoleculeIterators.AtomPropertyInterface.class.getMethod(
                        "getPartialAtomCharge", new Class[] { int.class });
            surfaceColoring.setPropertyMethod(m);
            surfaceColoring.doColoring();
            epMin = surfaceColoring.getMinimumValue();
            epMax = surfaceColoring.getMaximumValue();
            surfaceColorType = colorType;
        }
        surfaceColorType = colorType;
    }

    /**
     * Grid-based counterpart used at low quality: each colour type builds a colour grid over the
     * shared atom grid and paints the surface from it. The same early returns as the per-vertex
     * path apply.
     */
    private void fastButRoughColoringMoloecularSurface(int colorType)
                throws Exception {
        if (surfaceColorType == colorType) {
            return;
        }
        if (surface == null) {
            return;
        }
        if (colorType == SURFACE_COLOR_TYPE_CONSTANT) {
            surface.coloring(false);
            surfaceColorType = colorType;
            return;
        }
        if (colorType == SURFACE_COLOR_TYPE_ATOMTYPE) {
            acg = new AtomTypeColorGrid(molecules, atomGrid, surfaceType,
                        carbonColorStyle);
            acg.coloringSurface(surface);
        } else if (colorType == SURFACE_COLOR_TYPE_RESIDUE) {
            ResidueTypeColorGrid rcg = new ResidueTypeColorGrid(molecules,
                        atomGrid, surfaceType);
            rcg.coloringSurface(surface);
        } else if (colorType == SURFACE_COLOR_TYPE_CHAIN) {
            new ChainTypeColorGrid(molecules, atomGrid,
                        surfaceType).coloringSurface(surface);
        } else if (colorType == SURFACE_COLOR_TYPE_EP) {
            // The EP grid is filled from every molecule before setEpValues samples it at the
            // vertices to fit the palette range.
            epPropertyGrid = new ElectrostaticPotentialGrid(atomGrid);
            for (Iterator itr = molecules.iterator(); itr.hasNext();) {
                epPropertyGrid.setMolecule((MoleculeIterators.MoleculeInterface) itr.next());
            }
            setEpValues();
            epPropertyGrid.coloringSurface(surface);
        } else if (colorType == SURFACE_COLOR_TYPE_SS) {
            new SecondaryStructureColorGrid(molecules, atomGrid,
                        surfaceType).coloringSurface(surface);
            surfaceColorType = colorType;
        }
        surfaceColorType = colorType;
    }

    /**
     * Maps colour-type names onto codes; unknown names do nothing. Failures are printed rather
     * than thrown, so the caller's storeDrawProperty still runs.
     */
    private void coloringMolecularSurface(String type)
                throws Exception {
        // In fast mode Constant still takes the per-vertex path. Names are matched
        // case-insensitively except Constant and AtomType.
        if (fastColoring()) {
            try {
                if (type.equals("Constant")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_CONSTANT);
                } else if (type.equals("AtomType")) {
                    fastButRoughColoringMoloecularSurface(SURFACE_COLOR_TYPE_ATOMTYPE);
                } else if (type.equalsIgnoreCase("ResidueType")) {
                    fastButRoughColoringMoloecularSurface(SURFACE_COLOR_TYPE_RESIDUE);
                } else if (type.equalsIgnoreCase("ChainType")) {
                    fastButRoughColoringMoloecularSurface(SURFACE_COLOR_TYPE_CHAIN);
                } else if (type.equalsIgnoreCase("ElectrostaticPotential")) {
                    fastButRoughColoringMoloecularSurface(SURFACE_COLOR_TYPE_EP);
                } else if (type.equalsIgnoreCase("SSType")) {
                    fastButRoughColoringMoloecularSurface(SURFACE_COLOR_TYPE_SS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (type.equals("Constant")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_CONSTANT);
                } else if (type.equals("AtomType")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_ATOMTYPE);
                } else if (type.equalsIgnoreCase("ResidueType")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_RESIDUE);
                } else if (type.equalsIgnoreCase("ChainType")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_CHAIN);
                } else if (type.equalsIgnoreCase("ElectrostaticPotential")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_EP);
                } else if (type.equalsIgnoreCase("SSType")) {
                    coloringMolecularSurface(SURFACE_COLOR_TYPE_SS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Samples the EP grid at every vertex to find the range: values 3, -2 and 5 give min -2 and
     * max 5, which then bound the palette. With no vertices, the previous epMin and epMax are
     * written to the palette unchanged.
     */
    private void setEpValues() {
        float x;
        float y;
        float z;
        double value;
        for (int i = 0; i < surface.getVertexCount(); ++i) {
            x = surface.getVertexX(i);
            y = surface.getVertexY(i);
            z = surface.getVertexZ(i);
            value = epPropertyGrid.get(x, y, z);
            if (i == 0) {
                epMax = epMin = value;
            } else {
                if (epMin > value) {
                    epMin = value;
                }
                if (epMax < value) {
                    epMax = value;
                }
            }
        }
        epPropertyGrid.pal.setMin(epMin);
        epPropertyGrid.pal.setMax(epMax);
    }

    /**
     * Low quality (1) selects the grid-based colouring; medium and high use per-vertex
     * SurfaceColoring.
     */
    private boolean fastColoring() {
        return renderingQuality == 1;
    }

}
