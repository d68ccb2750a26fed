package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ErrorDisplay;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The panel of the sketch pane: it holds the canvas, and hands the pane's calls on to the
 * editor (MolEditor), the painter (MolPainter and its MolPainterCommon) and the molecule loader
 * (MolLoader). It fires "mol" (old and new molecule) when the molecule changes and
 * "sketchMode" when the tool changes.
 */
public class SketchPanel extends JPanel implements CallbackIface, DispOptConstants {
    private static final long serialVersionUID = 1L;

    /** Loader id of a piece to be put with the mouse (MSketchPane.setPiece). */
    private static final long PIECE_ID = 131072L;

    private UserSettings userSettings;
    private SketchCanvas canvas;
    private ErrorDisplay errorDisplay;
    private int cleanDim;
    private int debug;
    private boolean autoScale = true;
    private boolean closeEnabled = true;
    private boolean confirmExit = false;
    private List<String> disabledGroupTypes = new ArrayList<String>();

    /**
     * @param parent shows the panel's message windows, or null
     * @param cleanDim the dimension molecules without coordinates are cleaned in
     * @param debug the debug level of the loader (above 1 it prints the load errors)
     * @param owner the component the message windows are placed over
     * @param us the settings shared with other panes, or null for settings of its own
     */
    public SketchPanel(ParentPanelIface parent, int cleanDim, int debug, Component owner,
            UserSettings us) {
        super(new BorderLayout());
        this.cleanDim = cleanDim;
        this.debug = debug;
        // With no shared settings the panel keeps settings of its own.
        userSettings = us != null ? us : new UserSettings();
        // Created before the canvas, which reports its internal errors through it.
        errorDisplay = new ErrorDisplay(parent, owner);
        canvas = new SketchCanvas(this);
        add(canvas, BorderLayout.CENTER);

        // Reads the canvas's painter, so this must come after the canvas is made.
        MolPainterCommon common = getCommon();
        common.setBackground(userSettings.getSketchMolbg2d());
        common.setColorScheme(userSettings.getSketchColorScheme());
        common.setRendering(userSettings.getSketchRendering2d());
        common.setImplicitH(userSettings.getSketchImplicitH());
        common.setAnyBond(userSettings.getSketchAnyBond());
        common.setValenceErrorVisible(userSettings.isValenceErrorVisible());
        getEditor().setBondDraggedAlong(userSettings.isBondDraggedAlong());
    }

    public SketchCanvas getCanvas() {
        return canvas;
    }

    public MolEditor getEditor() {
        return canvas.getEditor();
    }

    private MolPainter getPainter() {
        return canvas.getPainter();
    }

    private MolPainterCommon getCommon() {
        return canvas.getPainter().getCommon();
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public Molecule getMol() {
        return getEditor().getMol();
    }

    /**
     * Loads a molecule (a file name, URL or the molecule itself as text).
     * @param fmt the format with its options, or null to find it out
     */
    public void setMol(String s, String fmt) {
        // MOL_ID replaces the sketch.
        startLoader(s, fmt, MolLoader.MOL_ID, false);
    }

    public void setMol(File f, String fmt) {
        startLoader(f.getPath(), fmt, MolLoader.MOL_ID, false);
    }

    /**
     * Loads with MolLoader, in this thread, so the molecule is there when this returns;
     * molLoaded gets the result.
     * @param what a file name, URL or the molecule as text
     * @param fmt the format with its options, or null to find it out
     * @param id the load's id: <code>131072</code> makes the molecule the piece to be put with
     *        the mouse, any other replaces the sketch
     * @param isScript load a script instead of a molecule
     */
    public void startLoader(String what, String fmt, long id, boolean isScript) {
        try {
            // run() is called directly, so loading is done in this thread; a MalformedURLException
            // is reported here.
            new MolLoader(null, what, id, this, fmt, isScript).run();
        } catch (MalformedURLException e) {
            errorDisplay.error("Cannot load " + what, e);
        }
    }

    /**
     * The loader's questions and result: "getDebug", "getFromMolCache" (there is no cache),
     * "error" and "MolLoaderFinished".
     */
    public Object callback(String name, Object arg) {
        if (name.equals("getDebug")) {
            return Integer.valueOf(debug);
        } else if (name.equals("error")) {
            errorDisplay.error("Loading failed", (Throwable) arg);
        } else if (name.equals("MolLoaderFinished")) {
            MolLoader loader = (MolLoader) arg;
            Molecule[] mols = loader.getMols();
            // An empty result leaves the sketch as it was and names the path when the loader has
            // one.
            if (mols == null || mols.length == 0) {
                errorDisplay.error("No molecule could be read"
                        + (loader.getPath() != null ? " from " + loader.getPath() : ""), null);
            } else {
                molLoaded(mols, loader.getId());
            }
        }
        // Every other question, getFromMolCache included, is answered null.
        return null;
    }

    /**
     * Shows the first molecule: as the piece to be put with the mouse if id is
     * <code>131072</code>, else as the new sketch. Molecules without coordinates are cleaned
     * first. The sketch is centred, and with autoscale made small enough to fit.
     */
    public void molLoaded(Molecule[] mols, long id) {
        Molecule m = mols[0];
        // Only a non-empty molecule without coordinates is cleaned, in the dimension given to the
        // constructor.
        if (m != null && m.getDim() == 0 && !m.isEmpty()) {
            m.clean(cleanDim, null);
        }
        MolEditor editor = getEditor();
        if (id == PIECE_ID) {
            // A piece becomes the tool; the sketch is untouched, the typed keys are cleared and
            // "sketchMode" fires.
            setSketchMode(editor.createSM(m, false, null), false, false, false, true);
            return;
        }
        editor.edit(MolEditor.SETMOL, m);
        MolPainter painter = getPainter();
        // Bounds are taken from the new document before the scale is chosen from them.
        painter.setBoundsFor(editor.getDocument());
        // Autoscale shrinks a molecule that does not fit, and leaves a smaller one as it is.
        if (autoScale && !editor.isEmpty() && canvas.getWidth() > 0) {
            painter.setScale(Math.min(painter.maxScale(canvas.getSize()), painter.getScale()));
        }
        painter.setCentralized(true);
        canvas.repaint();
    }

    /**
     * Tells the listeners that the molecule changed (the editor's "fireMolPropertyChange").
     */
    void molChanged(Molecule[] oldnew) {
        // oldnew holds the old molecule, then the new; no event is fired when they are equal and
        // non-null.
        firePropertyChange("mol", oldnew[0], oldnew[1]);
    }

    public Object getObjectAtPointer() {
        return getEditor().getObjectAtPointer();
    }

    public Molecule getPiece() {
        return getEditor().getPiece();
    }

    /**
     * Sets the tool.
     * @param makeSelection apply the tool to the selection (the eraser deletes it, an atom or
     *        bond tool changes the selected atoms or bonds)
     * @param typed the tool was typed, so the typed keys are kept
     * @param quiet no "sketchMode" property change
     * @param repaint repaint the canvas
     */
    public void setSketchMode(SketchMode sm, boolean makeSelection, boolean typed,
            boolean quiet, boolean repaint) {
        MolEditor editor = getEditor();
        SketchMode old = editor.getSketchMode();
        editor.setSketchMode(sm, makeSelection);
        // A tool chosen any way but typing clears the typed keys, so typing starts afresh.
        if (!typed) {
            canvas.clearKeys();
        }
        if (!quiet) {
            // No event is fired when the old and new tool are equal and non-null.
            firePropertyChange("sketchMode", old, sm);
        }
        if (repaint) {
            canvas.repaint();
        }
    }

    /** Pixels per Angstrom. */
    public double getScale() {
        return getPainter().getScale();
    }

    public void setScale(double scale) {
        // The centre is not recomputed; centralizeMoleculeDisplay does that.
        getPainter().setScale(scale);
        canvas.repaint();
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean as) {
        // Takes effect at the next load only.
        autoScale = as;
    }

    /**
     * Centres the molecule in the canvas at the current scale.
     */
    public void centralizeMoleculeDisplay() {
        MolPainter painter = getPainter();
        // Bounds are recomputed, so edits since the last load count.
        painter.setBoundsFor(getEditor().getDocument());
        painter.setCentralized(true);
        canvas.repaint();
    }

    /** In bond lengths. */
    public double getStickdst() {
        return getEditor().getStickdst();
    }

    public void setStickdst(double sd) {
        getEditor().edit(MolEditor.SETSTICKDST, sd);
    }

    /** In bond lengths. */
    public double getMergedst() {
        return getEditor().getMergedst();
    }

    public void setMergedst(double md) {
        getEditor().edit(MolEditor.SETMERGEDST, md);
    }

    /** The length of the undo history. */
    public int getUndo() {
        return getEditor().getUndo();
    }

    /** Sets the length of the undo history; the history so far is dropped. */
    public void setUndo(int u) {
        getEditor().setUndo(u);
    }

    public void undo() {
        getEditor().undo();
        canvas.repaint();
    }

    public void redo() {
        getEditor().redo();
        canvas.repaint();
    }

    public void clearHistory() {
        getEditor().clearHistory();
    }

    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean rs) {
        getEditor().setReactionSupported(rs);
    }

    public void setBondDraggedAlong(boolean bda) {
        getEditor().setBondDraggedAlong(bda);
        // The editor and the settings are both changed; the settings may be shared with other
        // panes.
        userSettings.setBondDraggedAlong(bda);
    }

    public void setValenceErrorVisible(boolean vev) {
        getCommon().setValenceErrorVisible(vev);
        userSettings.setValenceErrorVisible(vev);
        canvas.repaint();
    }

    /** The view panes' setting; kept in the user settings. */
    public void setValenceErrorVisibleInView(boolean vev) {
        // Only stored; this pane's display does not change.
        userSettings.setValenceErrorVisibleInView(vev);
    }

    public void setMolbg(Color c) {
        getCommon().setBackground(c);
        canvas.repaint();
    }

    public String getColorScheme() {
        return getCommon().getColorScheme();
    }

    public void setColorScheme(String s) {
        getCommon().setColorScheme(s);
        canvas.repaint();
    }

    public String getRendering() {
        return getCommon().getRendering();
    }

    public void setRendering(String s) {
        getCommon().setRendering(s);
        canvas.repaint();
    }

    /**
     * The navigation mode, one of <code>NAV_MODES</code>; anything but "translate" turns the
     * editing off.
     */
    public String getNavmode() {
        // The bits under NAV_MASK, shifted down by NAV_OFF, index NAV_MODES.
        return NAV_MODES[(getCommon().getDispopts() & NAV_MASK) >> NAV_OFF];
    }

    public void setNavmode(String s) {
        for (int i = 0; i < NAV_MODES.length; i++) {
            if (NAV_MODES[i].equals(s)) {
                // Only the bits under NAV_MASK change; the other display options stay.
                getCommon().setDispopts(i << NAV_OFF, NAV_MASK);
                canvas.repaint();
                return;
            }
        }
        // An unknown name changes nothing.
        throw new IllegalArgumentException("Illegal navigation mode \"" + s + "\"");
    }

    public String getImplicitH() {
        return getCommon().getImplicitH();
    }

    public void setImplicitH(String s) {
        getCommon().setImplicitH(s);
        canvas.repaint();
    }

    public String getAnyBond() {
        return getCommon().getAnyBond();
    }

    public void setAnyBond(String s) {
        getCommon().setAnyBond(s);
        canvas.repaint();
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int d) {
        // Used for molecules loaded after this call.
        cleanDim = d;
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    public void setCloseEnabled(boolean b) {
        closeEnabled = b;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public List<String> getDisabledGroupTypes() {
        // The list itself is returned, so changes to it are seen by the panel.
        return disabledGroupTypes;
    }

    public void setDisabledGroupTypes(List<String> types) {
        disabledGroupTypes = types;
    }

    /**
     * Makes the text on the system clipboard (a molecule in any format) the piece to be put
     * with the mouse.
     */
    public void doPaste() {
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            // Only text is pasted; anything else on the clipboard is ignored silently.
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // PIECE_ID makes the pasted molecule the piece instead of replacing the sketch.
                startLoader((String) t.getTransferData(DataFlavor.stringFlavor), null, PIECE_ID,
                        false);
            }
        } catch (SecurityException e) {
            errorDisplay.firewallError(e, "Pasting");
        } catch (Exception e) {
            errorDisplay.error("Cannot paste", e);
        }
    }
}
