/*
 * Holds one mutable value per shared display setting, each behind a getter that returns the field
 * and a setter that stores its argument without any check or conversion, so a null colour or
 * string passed in is kept and handed back as is. Sketch and view keep separate fields even where
 * their defaults agree, so changing one leaves the other untouched.
 */
package beldetia.marvin.common;

import java.awt.Color;

/**
 * Settings of the user that the sketch and view panes share: each pane takes its defaults from
 * here, and a pane's setter of a shared setting writes it here, so panes made with one
 * UserSettings object start alike. Colour schemes, renderings, navigation modes, implicit H and
 * any-bond styles are the names MolPainterCommon takes.
 */
public class UserSettings {
    private boolean bondDraggedAlong = true;
    /**
     * The two valence-error flags are independent: the sketch flag starts on and the view flag
     * starts off, and setting one never changes the other.
     */
    private boolean valenceErrorVisible = true;
    private boolean valenceErrorVisibleInView = false;
    /**
     * Backgrounds are split by pane and by dimension, with white for 2D and black for 3D in both
     * panes.
     */
    private Color sketchMolbg2d = Color.white;
    private Color sketchMolbg3d = Color.black;
    private Color viewMolbg2d = Color.white;
    private Color viewMolbg3d = Color.black;
    /**
     * The arrow sizes start at 0.8 and 0.5 for the head and 0 for the tail; no range is enforced
     * here, so a negative value set through a setter is stored unchanged.
     */
    private double sketchArrowHeadLength = 0.8;
    private double sketchArrowHeadWidth = 0.5;
    private double sketchArrowTailLength = 0;
    private double sketchArrowTailWidth = 0;
    /**
     * Schemes, renderings, navigation modes, implicit H and any-bond styles are free strings;
     * nothing in this class checks them against the names MolPainterCommon takes, so a misspelt
     * name is stored as given.
     */
    private String sketchColorScheme = "cpk";
    private String viewColorScheme = "cpk";
    private String sketchRendering2d = "wireframe";
    private String sketchRendering3d = "ballstick";
    private String viewRendering2d = "wireframe";
    private String viewRendering3d = "ballstick";
    /**
     * Navigation modes exist only for the view pane; the sketch settings have no counterpart.
     */
    private String viewNavmode2d = "rotZ";
    private String viewNavmode3d = "rot3d";
    private String sketchImplicitH = "heteroterm";
    private String viewImplicitH = "heteroterm";
    private String sketchAnyBond = "auto";
    private String viewAnyBond = "auto";
    /**
     * The clean option strings are not split by pane, so every pane reading from one object gets
     * the same 2D and 3D options.
     */
    private String clean2dOpts = "";
    private String clean3dOpts = "";

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    /**
     * Setters fire no change event, so only code that calls the getter after the change sees the
     * new value.
     */
    public void setBondDraggedAlong(boolean value) {
        bondDraggedAlong = value;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean value) {
        valenceErrorVisible = value;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean value) {
        valenceErrorVisibleInView = value;
    }

    public Color getSketchMolbg2d() {
        return sketchMolbg2d;
    }

    public void setSketchMolbg2d(Color value) {
        sketchMolbg2d = value;
    }

    public Color getSketchMolbg3d() {
        return sketchMolbg3d;
    }

    public void setSketchMolbg3d(Color value) {
        sketchMolbg3d = value;
    }

    public Color getViewMolbg2d() {
        return viewMolbg2d;
    }

    public void setViewMolbg2d(Color value) {
        viewMolbg2d = value;
    }

    public Color getViewMolbg3d() {
        return viewMolbg3d;
    }

    public void setViewMolbg3d(Color value) {
        viewMolbg3d = value;
    }

    public double getSketchArrowHeadLength() {
        return sketchArrowHeadLength;
    }

    public void setSketchArrowHeadLength(double value) {
        sketchArrowHeadLength = value;
    }

    public double getSketchArrowHeadWidth() {
        return sketchArrowHeadWidth;
    }

    public void setSketchArrowHeadWidth(double value) {
        sketchArrowHeadWidth = value;
    }

    public double getSketchArrowTailLength() {
        return sketchArrowTailLength;
    }

    public void setSketchArrowTailLength(double value) {
        sketchArrowTailLength = value;
    }

    public double getSketchArrowTailWidth() {
        return sketchArrowTailWidth;
    }

    public void setSketchArrowTailWidth(double value) {
        sketchArrowTailWidth = value;
    }

    public String getSketchColorScheme() {
        return sketchColorScheme;
    }

    public void setSketchColorScheme(String value) {
        sketchColorScheme = value;
    }

    public String getViewColorScheme() {
        return viewColorScheme;
    }

    public void setViewColorScheme(String value) {
        viewColorScheme = value;
    }

    public String getSketchRendering2d() {
        return sketchRendering2d;
    }

    public void setSketchRendering2d(String value) {
        sketchRendering2d = value;
    }

    public String getSketchRendering3d() {
        return sketchRendering3d;
    }

    public void setSketchRendering3d(String value) {
        sketchRendering3d = value;
    }

    public String getViewRendering2d() {
        return viewRendering2d;
    }

    public void setViewRendering2d(String value) {
        viewRendering2d = value;
    }

    public String getViewRendering3d() {
        return viewRendering3d;
    }

    public void setViewRendering3d(String value) {
        viewRendering3d = value;
    }

    public String getViewNavmode2d() {
        return viewNavmode2d;
    }

    public void setViewNavmode2d(String value) {
        viewNavmode2d = value;
    }

    public String getViewNavmode3d() {
        return viewNavmode3d;
    }

    public void setViewNavmode3d(String value) {
        viewNavmode3d = value;
    }

    public String getSketchImplicitH() {
        return sketchImplicitH;
    }

    public void setSketchImplicitH(String value) {
        sketchImplicitH = value;
    }

    public String getViewImplicitH() {
        return viewImplicitH;
    }

    public void setViewImplicitH(String value) {
        viewImplicitH = value;
    }

    public String getSketchAnyBond() {
        return sketchAnyBond;
    }

    public void setSketchAnyBond(String value) {
        sketchAnyBond = value;
    }

    public String getViewAnyBond() {
        return viewAnyBond;
    }

    public void setViewAnyBond(String value) {
        viewAnyBond = value;
    }

    public String getClean2dOpts() {
        return clean2dOpts;
    }

    public void setClean2dOpts(String value) {
        clean2dOpts = value;
    }

    public String getClean3dOpts() {
        return clean3dOpts;
    }

    public void setClean3dOpts(String value) {
        clean3dOpts = value;
    }
}
