/*
 * Wraps a sketch panel as a JavaBean-style Swing component. The constructor builds the panel,
 * stores it in the inherited molPanel field and registers this pane as its property-change
 * listener. Most getters and setters then forward to that panel, its editor or its canvas.
 * Molecules pass in and out through clone calls on the owning document or the molecule itself. An
 * int sketch-mode code packs the tool in the low byte and an atomic number or bond type above it.
 * For persistence, a leading version int selects either an older binary layout or a newer one,
 * where display settings travel as strings in the document's property container; the MRV string
 * methods reuse that property container.
 */
package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.LassoSelectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MIntegerProp;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * <p>Sketch Pane component.</p>
 * <p>The Sketch Pane component is the JavaBeans version of Marvin Sketch.
 * It can be used to construct modified Marvin Sketch components just like
 * any other Java component. Being a JavaBean component, also means that it
 * now provides support for serialization.</p>
 *
 * @see MarvinPane
 * @see MViewPane
 * @see MSketchPane
 * @see MMarvinPane
 * @see MLabelEditorPane
 * @see MTemplateEditorPane
 * @see MReactionScrollPane
 * @see MGroupEditorPane
 */
public class MSketchPane extends MarvinPane {

    /**
     * Fixed stream identifier for Java serialization; changing it makes instances serialized under
     * the old value fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 602496692422927170L;

    static {
        // Runs once, when the class is initialised, so the resource file is read before the first
        // constructor runs; the lookup is made relative to this class.
        readResources(MSketchPane.class, "MSketchPane.properties");
    }

    /**
     * Rectangle (marquee) selection tool.
     */
    public static final int SM_SELECT = 0;

    /**
     * Delete tool ('eraser' like).
     */
    public static final int SM_DELETE = 1;

    /**
     * Add/edit atoms.
     */
    public static final int SM_ATOM = 2;

    /**
     * Add/edit bonds/reaction arrows.
     */
    public static final int SM_BOND = 3;

    /**
     * Select/drag atoms with freehand circling.
     */
    public static final int SM_SELECT_LASSO = 4;

    /**
     * The part of the integer encoding operation modes, that
     * tells the mode itself. The rest of the encoding tells modifiers
     * (e.g. the atomic number of the being-drawn atom, or the bond type of
     * the being-drawn bond.
     */
    public static final int SM_MASK = 0x0FF;

    /**
     * The number of bit to be shifted for accessing the encoding modifiers.
     */
    public static final int SM_FLAGS_OFF = 8;

    /**
     * Created lazily by getCommonActions and reused afterwards; it stays null until that method is
     * first called.
     */
    private CommonActions commonActions;

    /**
     * Constructor.
     */
    public MSketchPane() {
        // No shared settings and loadtmpl true, so this pane gets its own UserSettings through the
        // two-argument constructor.
        this(null, true);
    }

    /**
     * Constructor.
     *
     * @param usersettings the user settings that are to be shared by the GUI
     *   components. This is to allow to change the settings of multiple GUI
     *   components at the same time. This can be <code>null</code>, so that
     *   each GUI component creates and maintains separate usersettings.
     */
    public MSketchPane(UserSettings usersettings) {
        this(usersettings, true);
    }

    /**
     * The panel is assigned to molPanel inside the argument expression, so the field is already
     * set when init receives the panel. The listener registration is what routes "winmode" changes
     * to propertyChange. Auto-scaling is switched off here, so a new pane starts with a fixed
     * scale unless setAutoScale(true) is called.
     */
    public MSketchPane(UserSettings usersettings, boolean loadtmpl) {
        init(molPanel = new SketchPanel(null, 2, -1, this, usersettings), loadtmpl);
        molPanel.addPropertyChangeListener(this);
        molPanel.setAutoScale(false);
    }

    /**
     * Returns the panel's drawing canvas rather than this pane, for callers that need the
     * component the molecule is actually painted on.
     */
    public JComponent getCanvasComponent() {
        return getSketchPanel().getCanvas();
    }

    //compatibility
    public void setAutoScale(boolean as) {
        // Forwards to the panel; the constructor has already set this to false, so calling it with
        // true is the only way to enable auto-scaling.
        molPanel.setAutoScale(as);
    }

    public boolean getAutoScale() {
        return molPanel.getAutoScale();
    }

    /**
     * The superclass handler always runs first. Extra work happens only when "winmode" changes to
     * Boolean.FALSE. The property name must be non-null because it is dereferenced; the new value
     * is dereferenced only after the name has matched.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);

        String name = ev.getPropertyName();
        Object value = ev.getNewValue();

        if (name.equals("winmode") && value.equals(Boolean.FALSE)) {
            // Secondary windows are closed before the enclosing top-level container is hidden and
            // disposed.
            closeWindows();

            Container p = this;
            // Walks up the parent chain and stops at the first Window or JInternalFrame. Because
            // it returns immediately, only the nearest such container is disposed: for an internal
            // frame inside a JFrame, only the internal frame is closed. If neither type is found,
            // only closeWindows has any effect.
            while ((p = p.getParent()) != null) {
                if (p instanceof Window) {
                    Window w = (Window) p;
                    w.setVisible(false);
                    w.dispose();
                    return;
                }
                if (p instanceof JInternalFrame) {
                    JInternalFrame f = (JInternalFrame) p;
                    f.setVisible(false);
                    f.dispose();
                    return;
                }
            }
        }
    }

    //compatibility
    public synchronized void addPropertyChangeListener(String propertyname, PropertyChangeListener l) {
        // The property name is ignored, so the listener receives change events for every property,
        // not just the named one.
        super.addPropertyChangeListener(l);
    }

    /**
     * When the panel's molecule belongs to a document, the document's main molecule is cloned
     * instead of the panel's molecule. Otherwise the molecule is cloned directly. The result has
     * GUI contraction switched off, which is the reverse of setMol. Returns null when the panel
     * holds no molecule.
     */
    public Molecule getMol() {
        Molecule m = getSketchPanel().getMol();

        if (m != null) {
            MDocument doc = m.getDocument();
            m = (doc != null) ? doc.cloneMainMolecule() : m.cloneMolecule();
            m.setGUIContracted(false);
        }
        return m;
    }

    public String getMol(String fmt) {
        try {
            // Requires a loaded molecule, because getMol() would return null here. Only a
            // SecurityException is handled: it is reported through the panel's error display and
            // the method returns null.
            return getMol().toFormat(fmt);
        } catch (SecurityException sex) {
            molPanel.getErrorDisplay().firewallError(sex, null);
            return null;
        }
    }

    public void setMol(Molecule m) {
        setMol(m, true);
    }

    /**
     * Mirrors getMol: the document's main molecule (or the molecule itself) is cloned, and the
     * copy has GUI contraction switched on before it is handed over. A null argument is passed on
     * as a one-element array holding null.
     */
    public void setMol(Molecule m, boolean init) {
        if (m != null) {
            MDocument doc = m.getDocument();
            m = (doc != null) ? doc.cloneMainMolecule() : m.cloneMolecule();
            m.setGUIContracted(true);
        }
        // The panel receives a one-element array with index 0L; other load paths go through the
        // panel's setMol or its loader instead.
        getSketchPanel().molLoaded(new Molecule[] {m}, 0L);
    }

    public void setMol(String mol) {
        // A null format is passed on, so the panel's setMol decides how to interpret the string.
        setMol(mol, null);
    }

    public void setMol(String s, String fmt) {
        getSketchPanel().setMol(s, fmt);
    }

    public void setMol(File f, String fmt) {
        getSketchPanel().setMol(f, fmt);
    }

    /**
     * Unlike getMol, this returns the document of the panel's live molecule, not a copy, so
     * changes to it affect what the editor shows. Returns null when there is no molecule, or when
     * the molecule has no document.
     */
    public MDocument getDocument() {
        Molecule m = getSketchPanel().getMol();
        MDocument doc = (m != null) ? m.getDocument() : null;

        return doc;
    }

    /**
     * Loads only the document's main molecule graph, through setMol(Molecule), so it is cloned and
     * contracted like any other molecule. A null document loads null.
     */
    public void setDocument(MDocument doc) {
        Molecule m = null;

        if (doc != null) {
            // The cast throws a ClassCastException if the main graph is not a Molecule.
            m = (Molecule) doc.getMainMoleculeGraph();
        }
        setMol(m);
    }

    //compatibility
    public Molecule getSelection() {
        // Returns whatever the editor builds for the current selection; it goes straight to the
        // editor and skips the cloning that getMol applies.
        return getSketchPanel().getEditor().getMolSelection();
    }

    /**
     * Returns the item under the pointer, this item can be an atom, a bond,
     * a graphical object.
     * note: the properties associated to an atom or a bond could be revealed
     * this way, and the 2D-coords could be read this way.
     */
    public Object getObjectAtPointer() {
        return getSketchPanel().getObjectAtPointer();
    }

    /**
     * gets the piece to be pasted next.
     * note: this must be refactored to the clipping mechanism.
     */
    public String getPiece(String fmt) {
        // Same error handling as getMol(String): a SecurityException is reported through the
        // panel's error display and turned into a null return.
        try {
            return getSketchPanel().getPiece().toFormat(fmt);
        } catch (SecurityException sex) {
            molPanel.getErrorDisplay().firewallError(sex, null);
            return null;
        }
    }

    public void setPiece(String what) {
        // The source string goes to the panel's loader with a null format argument and the loader
        // flags given here, rather than through setMol.
        molPanel.startLoader(what, null, 131072L, false);
    }

    /**
     * creates a scaled image of the currently shown molecule.
     *
     * @param scale the scale between the real image's dimensions and
     * the shown molecule's dimensions.
     */
    public Image getImage(double scale) {
        return getSketchPanel().getCanvas().getImage(scale);
    }

    /**
     * creates an image of the currently shown molecule using given dimensions.
     * Since this is a trivial task, users can read the dimensions of the
     * currently shown molecule and specify their own value. The image generated
     * will always correspond by it proportion to the specified size.
     *
     * @param size the size of the image to be create.
     */
    public Image getImage(Dimension size) {
        return getSketchPanel().getCanvas().getImage(size);
    }

    public double[] getBoundRectSize() {
        return getSketchPanel().getCanvas().getBoundRectSize();
    }

    /**
     * A fixed constant, independent of any instance; getScale reports the scale actually in use.
     */
    public static double getDefaultScale() {
        return 28.0;
    }

    public synchronized double getScale() {
        return getSketchPanel().getScale();
    }

    public synchronized void setScale(double sc) {
        getSketchPanel().setScale(sc);
    }

    public double getStickdst() {
        return getSketchPanel().getStickdst();
    }

    public void setStickdst(double sd) {
        getSketchPanel().setStickdst(sd);
    }

    public double getMergedst() {
        return getSketchPanel().getMergedst();
    }

    public void setMergedst(double md) {
        getSketchPanel().setMergedst(md);
    }

    public int getUndo() {
        return getSketchPanel().getUndo();
    }

    public void setUndo(int u) {
        getSketchPanel().setUndo(u);
    }

    public boolean getReactionSupport() {
        return getSketchPanel().getReactionSupport();
    }

    public void setReactionSupport(boolean rs) {
        getSketchPanel().setReactionSupport(rs);
    }

    @Deprecated
    public boolean isReactionErrorVisible() {
        return false;
    }

    /**
     * Intentionally empty; the argument has no effect.
     */
    @Deprecated
    public synchronized void setReactionErrorVisible(boolean rev) {
    }

    /**
     * Tells whether valence errors are visible on the canvas.
     */
    public boolean isValenceErrorVisible() {
        // Reads from the UserSettings object, which may be shared, so the result can reflect a
        // change made through another component that uses the same settings.
        return getSketchPanel().getUserSettings().isValenceErrorVisible();
    }

    /**
     * Sets whether valence errors are visible on the canvas.
     */
    public synchronized void setValenceErrorVisible(boolean vev) {
        // be careful with sketch and view !!!
        getSketchPanel().setValenceErrorVisible(vev);
    }

    /**
     * Read from UserSettings, while the setter below goes through the panel; getSimpView and
     * setSimpView build on this pair.
     */
    public boolean isBondDraggedAlong() {
        return getSketchPanel().getUserSettings().isBondDraggedAlong();
    }

    public void setBondDraggedAlong(boolean bda) {
        // be careful with sketch and view !!!
        getSketchPanel().setBondDraggedAlong(bda);
    }

    /**
     * Sets the mouse mode of the component.
     * See <code>getSketchMode()</code>.
     *
     * @see #getSketchMode()
     */
    public void setSketchMode(int mode) {
        // Decodes a packed mode. Example: SM_ATOM | (6 << 8) = 0x602 = 1538 gives flags 6 and tool
        // 2, which creates an AtomSM around new MolAtom(6). SM_BOND | (2 << 8) = 515 gives a
        // BondSM with type 2. The select, lasso and delete tools ignore the flags. An unknown low
        // byte throws an IllegalArgumentException that reports the masked value.
        SketchPanel sp = getSketchPanel();
        MolEditor ed = sp.getEditor();
        SketchMode sm = null;

        // in the current implementation, the modifiers reside on the higher part
        // of bytes.
        int flags = mode >> SM_FLAGS_OFF;

        // The flags are taken before masking. The shift is arithmetic, so a negative mode yields
        // negative flags.
        mode &= SM_MASK;
        if (mode == MSketchPane.SM_SELECT) {
            sm = new RectangleSelectSM(ed);
        } else if (mode == MSketchPane.SM_SELECT_LASSO) {
            sm = new LassoSelectSM(ed);
        } else if (mode == MSketchPane.SM_DELETE) {
            sm = new RubberSM(ed);
        } else if (mode == MSketchPane.SM_ATOM) {
            sm = new AtomSM(ed, new MolAtom(flags));
        } else if (mode == MSketchPane.SM_BOND) {
            sm = new BondSM(ed, flags);
        } else {
            throw new IllegalArgumentException("invalid sketch mode " + mode);
        }
        sp.setSketchMode(sm, false, false, false, true);
    }

    /**
     * Returns the current mouse mode of the component.
     * Among the valid values, there are:
     * <p>
     *
     * <dl>
     *  <dt><code>SM_SELECT</code>
     *  <dd>the arrow tool
     *
     *  <dt><code>SM_DELETE</code>
     *  <dd>eraser tool
     *
     *  <dt><code>SM_ATOM</code>
     *  <dd>add/edit atoms
     *
     *  <dt><code>SM_BOND</code>
     *  <dd>add/edit bonds
     *
     *  <dt><code>SM_SELECT_LASSO</code>
     *  <dd>the lasso selection tool
     * </dl>
     *
     * Valid modifiers:
     * <dl>
     *  <dt><code>SM_ATOM</code> specific
     *  <dd>the atomic number
     *
     *  <dt><code>SM_BOND</code> specific
     *  <dd>the bond order or <code>MolBond.ARROW</code>
     * </dl>
     *
     * @see #setSketchMode(int)
     */
    public int getSketchMode() {
        // Reverse of setSketchMode. The LassoSelectSM test must stay before the AbstractSelectSM
        // test; a mode that passes both would otherwise be reported as SM_SELECT. Example: an
        // AtomSM whose atom has atomic number 8 returns 2 | (8 << 8) = 2050. Returns -1 when no
        // mode is set or the mode matches none of these types.
        SketchMode sm = getSketchPanel().getEditor().getSketchMode();

        if (sm != null) {
            if (sm instanceof LassoSelectSM) {
                return SM_SELECT_LASSO;
            } else if (sm instanceof AbstractSelectSM) {
                return SM_SELECT;
            } else if (sm instanceof RubberSM) {
                return SM_DELETE;
            } else if (sm instanceof AtomSM) {
                MolAtom a = ((AtomSM) sm).getAtom();
                return SM_ATOM | (a.getAtno() << SM_FLAGS_OFF);
            } else if (sm instanceof BondSM) {
                int f = ((BondSM) sm).getType();
                return SM_BOND | (f << SM_FLAGS_OFF);
            }
        }
        return -1;
    }

    /**
     * Returns 0 if bonds are dragged along, 1 otherwise.
     */
    public int getSimpView() {
        // Example: with bonds dragged along this returns 0; setSimpView(0) switches dragging on,
        // and any other value switches it off.
        return isBondDraggedAlong() ? 0 : 1;
    }

    /**
     * See getSimpView().
     */
    public void setSimpView(int sv) {
        setBondDraggedAlong(sv == 0);
    }

    /**
     * Alias of getScale, kept alongside setMag.
     */
    public double getMag() {
        return getScale();
    }

    /**
     * sets the scale of the molecule display, same as <code>setScale</code>.
     */
    public synchronized void setMag(double sc) {
        setScale(sc);
    }

    /**
     * Returns the inherited molPanel field; the constructor fills it with the SketchPanel.
     */
    private SketchPanel getSketchPanel() {
        return molPanel;
    }

    /**
     * Always writes the version-2 layout, so readExternal sends anything written here to
     * mrvDeserialize.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        mrvSerialize(out);
    }

    /**
     * The leading int selects the layout. Versions 0 and 1 use the older field-by-field format;
     * version 2 uses the property-based format. Anything above 2 is rejected in mrvDeserialize
     * with an IOException.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        if (version < 2) {
            readExternal0(in, version);
        } else {
            mrvDeserialize(in, version);
        }
    }

    /**
     * The fields must be read in exactly the order the old format stored them: superclass data,
     * scale, stick distance, merge distance, a flags int (bit 0 = reaction support), the document,
     * and for version 1 a rotation transform.
     */
    private void readExternal0(ObjectInput in, int version) throws IOException, ClassNotFoundException {
        if (version > 1) {
            throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
        }

        // The superclass state comes first in the stream; skipping this call would misalign every
        // later read.
        super.readExternal(in);

        setScale(in.readDouble());
        setStickdst(in.readDouble());
        setMergedst(in.readDouble());

        int flags = in.readInt();

        // Only bit 0 of the old flags is meaningful here; all other bits are ignored.
        setReactionSupport((flags & 0x01) != 0);

        // the document is read after the display settings have been applied
        setDocument(readDoc(in));

        // Version-0 streams end after the document, so the painter keeps its current rotation
        // transform.
        if (version > 0) {
            MolPainter p = getSketchPanel().getCanvas().getPainter();
            CTransform3D t = new CTransform3D();

            t.readExternal(in);
            p.setRTransform(t);
        }
    }

    /**
     * Serialises a clone of the molecule, with the display settings first written into that
     * clone's document properties, so the settings travel inside the molecule data. Requires a
     * loaded molecule whose clone has a document; otherwise the call throws a
     * NullPointerException.
     */
    private void mrvSerialize(ObjectOutput out) throws IOException {
        Molecule m = getMol();
        writeProperties(m.getDocument().properties());
        // The version int must be written before the molecule, because readExternal reads it first
        // to choose the layout.
        out.writeInt(2);
        writeMol(out, m);
    }

    /**
     * The document is installed before its properties are applied, so the scale and other settings
     * read from it take effect after the load. readDoc must return a document, since
     * doc.properties() is dereferenced.
     */
    private void mrvDeserialize(ObjectInput in, int version) throws IOException {
        if (version > 2) {
            throw new IOException("Cannot deserialize MSketchPane with future version (" + version + ")");
        }
        MDocument doc = readDoc(in);

        setDocument(doc);
        readProperties(doc.properties());
    }

    /**
     * Every value is stored as a string under a fixed key so that readProperties can parse it
     * back. The rotation transform is stored as its toString text, which readProperties expects as
     * newline-separated rows, each holding a bracketed, comma-separated list of four numbers.
     */
    void writeProperties(MPropertyContainer ppc) {
        ppc.setString("beldetia.double.scale", Double.toString(getScale()));
        ppc.setString("beldetia.double.stickdst", Double.toString(getStickdst()));
        ppc.setString("beldetia.double.mergedst", Double.toString(getMergedst()));

        // Only bit 0x01 (reaction support) is used in this int.
        int flags = 0;

        if (getReactionSupport()) {
            flags |= 0x01;
        }
        ppc.setString("beldetia.int.reactionsupport", Integer.toString(flags));
        writeCommonProperties(ppc);

        MolPainter p = getSketchPanel().getCanvas().getPainter();
        CTransform3D t = p.getRTransformRef();

        ppc.setString("beldetia.string.ctransform3d", t.toString());
    }

    /**
     * Packs boolean display options into one bitmask: 0x01 popup menus, 0x02 set colouring, 0x04
     * atom symbols, 0x08 atom numbers, 0x10 atom mapping, 0x20 grinv, 0x40 explicit H, 0x100 E/Z,
     * 0x200 bond length, 0x400 bond dragged along, 0x800 valence errors, 0x2000 valence errors in
     * view. Example: popup menus, atom symbols and bond length give 0x01 | 0x04 | 0x200 = 0x205 =
     * 517.
     */
    private void writeCommonProperties(MPropertyContainer ppc) {
        int flags = 0;
        UserSettings us = molPanel.getUserSettings();

        if (arePopupMenusEnabled()) {
            flags |= 0x01;
        }
        if (isSetColoringEnabled()) {
            flags |= 0x02;
        }
        if (isAtomSymbolsVisible()) {
            flags |= 0x04;
        }
        if (isAtomNumbersVisible()) {
            flags |= 0x08;
        }
        if (isAtomMappingVisible()) {
            flags |= 0x10;
        }
        if (isGrinvVisible()) {
            flags |= 0x20;
        }
        if (getExplicitH()) {
            flags |= 0x40;
        }
        if (isEzVisible()) {
            flags |= 0x100;
        }
        if (isBondLengthVisible()) {
            flags |= 0x200;
        }
        if (us.isBondDraggedAlong()) {
            flags |= 0x400;
        }
        if (us.isValenceErrorVisible()) {
            flags |= 0x800;
        }
        if (us.isValenceErrorVisibleInView()) {
            flags |= 0x2000;
        }
        ppc.setString("beldetia.int.flags", Integer.toString(flags));

        // Colours are stored as getRGB ints, which carry alpha in the top byte, so opaque colours
        // are negative (opaque white is 0xFFFFFFFF = -1). The reader rebuilds them with new
        // Color(int), which keeps only the RGB bits and yields an opaque colour.
        ppc.setString("beldetia.int.background",
                      Integer.toString(getBackground().getRGB()));
        ppc.setString("beldetia.int.molbg", Integer.toString(getMolbg().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg2d",
                      Integer.toString(us.getSketchMolbg2d().getRGB()));
        ppc.setString("beldetia.int.sketchMolbg3d",
                      Integer.toString(us.getSketchMolbg3d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg2d",
                      Integer.toString(us.getViewMolbg2d().getRGB()));
        ppc.setString("beldetia.int.viewMolbg3d",
                      Integer.toString(us.getViewMolbg3d().getRGB()));

        ppc.setString("beldetia.int.cleanDim", Integer.toString(getCleanDim()));
        ppc.setString("beldetia.short.dispQuality", Integer.toString(getDispQuality()));
        int chir = getChiralitySupport();
        // Only 1 and 2 are stored as themselves; every other chirality value is written as 0. For
        // example, 5 is saved as 0.
        ppc.setString("beldetia.short.chiralitySupport", Integer.toString((chir == 1) ? 1
                                                                : ((chir == 2)
                                                                     ? 2
                                                                     : 0)));
        ppc.setString("beldetia.long.invisibleSets", Long.toString(getInvisibleSets()));
        ppc.setString("beldetia.double.atomsize", Double.toString(getAtomsize()));
        ppc.setString("beldetia.double.bondSpacing", Double.toString(getBondSpacing()));
        ppc.setString("beldetia.double.wireThickness", Double.toString(getWireThickness()));
        ppc.setString("beldetia.double.stickThickness", Double.toString(getStickThickness()));
        ppc.setString("beldetia.double.ballRadius", Double.toString(getBallRadius()));
        ppc.setString("beldetia.double.sketchArrowHeadLength",
                      Double.toString(us.getSketchArrowHeadLength()));
        ppc.setString("beldetia.double.sketchArrowHeadWidth",
                      Double.toString(us.getSketchArrowHeadWidth()));
        ppc.setString("beldetia.double.sketchArrowTailLength",
                      Double.toString(us.getSketchArrowTailLength()));
        ppc.setString("beldetia.double.sketchArrowTailWidth",
                      Double.toString(us.getSketchArrowTailWidth()));
        ppc.setString("beldetia.string.colorScheme", molPanel.getColorScheme());
        ppc.setString("beldetia.string.sketchColorScheme", us.getSketchColorScheme());
        ppc.setString("beldetia.string.viewColorScheme", us.getViewColorScheme());
        ppc.setString("beldetia.string.rendering", molPanel.getRendering());
        ppc.setString("beldetia.string.sketchRendering2d", us.getSketchRendering2d());
        ppc.setString("beldetia.string.sketchRendering3d", us.getSketchRendering3d());
        ppc.setString("beldetia.string.viewRendering2d", us.getViewRendering2d());
        ppc.setString("beldetia.string.viewRendering3d", us.getViewRendering3d());
        ppc.setString("beldetia.string.navmode", molPanel.getNavmode());
        ppc.setString("beldetia.string.viewNavmode2d", us.getViewNavmode2d());
        ppc.setString("beldetia.string.viewNavmode3d", us.getViewNavmode3d());
        ppc.setString("beldetia.string.downWedge", getDownWedge());
        ppc.setString("beldetia.string.implicitH", molPanel.getImplicitH());
        ppc.setString("beldetia.string.sketchImplicitH", us.getSketchImplicitH());
        ppc.setString("beldetia.string.viewImplicitH", us.getViewImplicitH());
        ppc.setString("beldetia.string.anyBond", molPanel.getAnyBond());
        ppc.setString("beldetia.string.sketchAnyBond", us.getSketchAnyBond());
        ppc.setString("beldetia.string.viewAnyBond", us.getViewAnyBond());
        ppc.setString("beldetia.string.format", getFormat());
        ppc.setString("beldetia.string.clean2dOpts", us.getClean2dOpts());
        ppc.setString("beldetia.string.clean3dOpts", us.getClean3dOpts());
    }

    /**
     * Each key is optional: a missing key leaves the current setting unchanged. A malformed number
     * throws a NumberFormatException out of this method, and settings applied before that point
     * stay applied.
     */
    void readProperties(MPropertyContainer ppc) {
        String value = null;

        // An empty container returns before the painter transform is touched, so the current
        // rotation survives.
        if (ppc.size() == 0) {
            return;
        }

        if ((value = ppc.getString("beldetia.double.scale")) != null) {
            setScale(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.stickdst")) != null) {
            setStickdst(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.mergedst")) != null) {
            setMergedst(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.int.reactionsupport")) != null) {
            setReactionSupport((Integer.parseInt(value) & 0x01) != 0);
        }

        readCommonProperties(ppc);

        // When the transform key is absent, this freshly constructed CTransform3D is still applied
        // at the end, replacing the painter's current transform.
        CTransform3D t = new CTransform3D();
        double[][] matrix = new double[4][4];

        String arraystr = ppc.getString("beldetia.string.ctransform3d");

        if (arraystr != null) {
            // Each newline-separated token is one matrix row. Example: "[1.0, 0.0, 0.0, 0.0]"
            // fills four columns of the current row. More than four rows or columns throws an
            // ArrayIndexOutOfBoundsException; missing entries stay 0.0.
            StringTokenizer rowstkn = new StringTokenizer(arraystr, "\n");
            String token;
            int rowi = 0;

            while (rowstkn.hasMoreTokens()) {
                token = rowstkn.nextToken();
                // lastIndexOf('[') skips an outer opening bracket in front of the first row, and
                // indexOf(']') stops at the first closing bracket, so an outer trailing ']' on the
                // last row is ignored.
                String row = token.substring(token.lastIndexOf('[') + 1,
                                             token.indexOf(']'));
                StringTokenizer elemtkn = new StringTokenizer(row, ", ");
                int coli = 0;

                while (elemtkn.hasMoreTokens()) {
                    matrix[rowi][coli] =
                        Double.parseDouble(elemtkn.nextToken());
                    coli++;
                }
                rowi++;
            }
            // The parsed values are copied into the transform fields row by row; any cell not
            // present in the text stays 0.0.
            t.m00 = matrix[0][0];
            t.m01 = matrix[0][1];
            t.m02 = matrix[0][2];
            t.m03 = matrix[0][3];
            t.m10 = matrix[1][0];
            t.m11 = matrix[1][1];
            t.m12 = matrix[1][2];
            t.m13 = matrix[1][3];
            t.m20 = matrix[2][0];
            t.m21 = matrix[2][1];
            t.m22 = matrix[2][2];
            t.m23 = matrix[2][3];
            t.m30 = matrix[3][0];
            t.m31 = matrix[3][1];
            t.m32 = matrix[3][2];
            t.m33 = matrix[3][3];
        }
        MolPainter p = getSketchPanel().getCanvas().getPainter();
        p.setRTransform(t);
    }

    /**
     * Reads the display settings shared with the other panes.
     */
    private void readCommonProperties(MPropertyContainer ppc) {
        String value = null;
        UserSettings us = getUserSettings();

        // Bits are decoded from the same string that writeCommonProperties produced; bit values
        // must match that writer exactly, or options will be swapped.
        if ((value = ppc.getString("beldetia.int.flags")) != null) {
            setPopupMenusEnabled((Integer.parseInt(value) & 0x01) != 0);
            setSetColoringEnabled((Integer.parseInt(value) & 0x02) != 0);
            setAtomSymbolsVisible((Integer.parseInt(value) & 0x04) != 0);
            setAtomNumbersVisible((Integer.parseInt(value) & 0x08) != 0);
            setAtomMappingVisible((Integer.parseInt(value) & 0x10) != 0);
            setGrinvVisible((Integer.parseInt(value) & 0x20) != 0);
            setEzVisible((Integer.parseInt(value) & 0x100) != 0);
            setBondLengthVisible((Integer.parseInt(value) & 0x200) != 0);
            // Bond dragging and the two valence-error options are set on molPanel directly rather
            // than through this pane's setters.
            molPanel.setBondDraggedAlong((Integer.parseInt(value) & 0x400) != 0);
            molPanel.setValenceErrorVisible((Integer.parseInt(value) & 0x800) != 0);
            molPanel.setValenceErrorVisibleInView((Integer.parseInt(value) & 0x2000) != 0);
        }

        if ((value = ppc.getString("beldetia.int.molbg")) != null) {
            molPanel.setMolbg(new Color(Integer.parseInt(value)));
        }
        if ((value = ppc.getString("beldetia.int.sketchMolbg2d")) != null) {
            us.setSketchMolbg2d(new Color(Integer.parseInt(value)));
        }
        if ((value = ppc.getString("beldetia.int.sketchMolbg3d")) != null) {
            us.setSketchMolbg3d(new Color(Integer.parseInt(value)));
        }
        if ((value = ppc.getString("beldetia.int.viewMolbg2d")) != null) {
            us.setViewMolbg2d(new Color(Integer.parseInt(value)));
        }
        if ((value = ppc.getString("beldetia.int.viewMolbg3d")) != null) {
            us.setViewMolbg3d(new Color(Integer.parseInt(value)));
        }
        if ((value = ppc.getString("beldetia.int.cleanDim")) != null) {
            setCleanDim(Integer.parseInt(value));
        }
        if ((value = ppc.getString("beldetia.short.dispQuality")) != null) {
            setDispQuality(Short.parseShort(value));
        }
        if ((value = ppc.getString("beldetia.short.chiralitySupport")) != null) {
            // The stored short is used as an index, so only 0, 1 and 2 are accepted. Those map to
            // themselves, and any other value throws an ArrayIndexOutOfBoundsException.
            int chirsupsi = Short.parseShort(value);
            int[] chirsups = new int[3];

            chirsups[0] = 0;
            chirsups[1] = 1;
            chirsups[2] = 2;

            setChiralitySupport(chirsups[chirsupsi]);
        }
        if ((value = ppc.getString("beldetia.long.invisibleSets")) != null) {
            setInvisibleSets(Long.parseLong(value));
        }
        if ((value = ppc.getString("beldetia.double.atomsize")) != null) {
            setAtomsize(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.bondSpacing")) != null) {
            setBondSpacing(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.wireThickness")) != null) {
            setWireThickness(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.stickThickness")) != null) {
            setStickThickness(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.ballRadius")) != null) {
            setBallRadius(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.sketchArrowHeadLength")) != null) {
            us.setSketchArrowHeadLength(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.sketchArrowHeadWidth")) != null) {
            us.setSketchArrowHeadWidth(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.sketchArrowTailLength")) != null) {
            us.setSketchArrowTailLength(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.double.sketchArrowTailWidth")) != null) {
            us.setSketchArrowTailWidth(Double.parseDouble(value));
        }
        if ((value = ppc.getString("beldetia.string.colorScheme")) != null) {
            molPanel.setColorScheme(value);
        }
        if ((value = ppc.getString("beldetia.string.sketchColorScheme")) != null) {
            us.setSketchColorScheme(value);
        }
        if ((value = ppc.getString("beldetia.string.viewColorScheme")) != null) {
            us.setViewColorScheme(value);
        }
        if ((value = ppc.getString("beldetia.string.rendering")) != null) {
            molPanel.setRendering(value);
        }
        if ((value = ppc.getString("beldetia.string.sketchRendering2d")) != null) {
            us.setSketchRendering2d(value);
        }
        if ((value = ppc.getString("beldetia.string.sketchRendering3d")) != null) {
            us.setSketchRendering3d(value);
        }
        if ((value = ppc.getString("beldetia.string.viewRendering2d")) != null) {
            us.setViewRendering2d(value);
        }
        if ((value = ppc.getString("beldetia.string.viewRendering3d")) != null) {
            us.setViewRendering3d(value);
        }
        if ((value = ppc.getString("beldetia.string.navmode")) != null) {
            molPanel.setNavmode(value);
        }
        if ((value = ppc.getString("beldetia.string.viewNavmode2d")) != null) {
            us.setViewNavmode2d(value);
        }
        if ((value = ppc.getString("beldetia.string.viewNavmode3d")) != null) {
            us.setViewNavmode3d(value);
        }
        if ((value = ppc.getString("beldetia.string.downWedge")) != null) {
            setDownWedge(value);
        }
        if ((value = ppc.getString("beldetia.string.implicitH")) != null) {
            molPanel.setImplicitH(value);
        }
        if ((value = ppc.getString("beldetia.string.sketchImplicitH")) != null) {
            us.setSketchImplicitH(value);
        }
        if ((value = ppc.getString("beldetia.string.viewImplicitH")) != null) {
            us.setViewImplicitH(value);
        }
        if ((value = ppc.getString("beldetia.string.anyBond")) != null) {
            molPanel.setAnyBond(value);
        }
        if ((value = ppc.getString("beldetia.string.sketchAnyBond")) != null) {
            us.setSketchAnyBond(value);
        }
        if ((value = ppc.getString("beldetia.string.viewAnyBond")) != null) {
            us.setViewAnyBond(value);
        }
        if ((value = ppc.getString("beldetia.string.format")) != null) {
            setFormat(value);
        }
        if ((value = ppc.getString("beldetia.string.clean2dOpts")) != null) {
            us.setClean2dOpts(value);
        }
        if ((value = ppc.getString("beldetia.string.clean3dOpts")) != null) {
            us.setClean3dOpts(value);
        }
    }

    /**
     * Returns the current document in MRV format together with the display
     * settings and the GUI properties.
     */
    public String getMrvWithSettings() {
        // Writes the settings into the live document returned by getDocument, not a copy, so they
        // remain in the editor's document afterwards. Requires a loaded document and a non-null
        // topLevelContainer, both of which are dereferenced. Only the main molecule is converted
        // to "mrv".
        MDocument d = getDocument();
        writeProperties(d.properties());

        MPropertyContainer guiProperties = getGUIProperties();
        d.setGUIPropertyContainer(guiProperties);

        Molecule m = (Molecule) d.getMainMoleculeGraph();

        return m.toFormat("mrv");
    }

    /**
     * Loads a document from MRV source together with the display settings
     * and the GUI properties stored in it.
     */
    public void setMrvWithSettings(String mrvsource) {
        // A null source is ignored. The string is turned into bytes with the platform default
        // charset before parsing.
        MPropertyContainer gProperties = null;

        if (mrvsource == null)
            return;
        try {
            ByteArrayInputStream datain = new ByteArrayInputStream(mrvsource.getBytes());

            MolImporter mi = new MolImporter(datain, "mrv");
            MDocument doc = mi.readDoc(null, null);

            gProperties = mi.getGlobalProperties();

            // The GUI properties are applied first, then the document is loaded, and only then are
            // its display properties applied, so they override anything reset by the load.
            setGUIProperties(gProperties); // save also the windowwidth, windowheight
            setDocument(doc);
            readProperties(doc.properties());
        } catch (IOException ioe) {
            // Only an IOException is caught; it is reported on standard error, and whatever was
            // applied before the failure stays in effect.
            System.err.println("MRV import is failed.");
        }
    }

    public boolean isCloseEnabled() {
        SketchPanel p = molPanel;

        return p.isCloseEnabled();
    }

    public void setCloseEnabled(boolean b) {
        SketchPanel p = molPanel;

        p.setCloseEnabled(b);
    }

    /**
     * Returns the current dialog properties like width, height of the dialogs.
     * This properties to help to fill applet GUI.
     */
    private MPropertyContainer getGUIProperties() {
        // Records the top-level container's current size, truncated to ints, under windowwidth and
        // windowheight; setGUIProperties reads these same keys back.
        MPropertyContainer guiProperties = new MPropertyContainer();

        Rectangle bRect = topLevelContainer.getBounds();
        MIntegerProp width = new MIntegerProp((int) bRect.getWidth());
        MIntegerProp height = new MIntegerProp((int) bRect.getHeight());

        guiProperties.set("windowwidth", width);
        guiProperties.set("windowheight", height);

        return guiProperties;
    }

    /**
     * @param gp the properties of the GUI like windowwidth, windowheight.
     * Please note the width, height property will load from the gp parameter
     * and the possible user modification on a dialog will lost.
     */
    private void setGUIProperties(MPropertyContainer gp) {

        // The defaults come from this pane's own bounds, not from the top-level container.
        // Example: stored windowwidth "800", no height, and a 400x300 pane give 800x300. The
        // result is applied only when topLevelContainer is non-null, and it is followed by
        // validate so the layout is redone.
        if (gp != null && gp.size() > 0) {
            String value;
            Rectangle bRect = getBounds();
            
            int width = (int) bRect.getWidth();
            int height = (int) bRect.getHeight();

            if ((value = gp.getString("windowwidth")) != null) {
                width = Integer.parseInt(value);
            }
            if ((value = gp.getString("windowheight")) != null) {
                height = Integer.parseInt(value);
            }

            Dimension d = new Dimension(width, height);

            if (topLevelContainer != null) {
                topLevelContainer.setSize(d);
                topLevelContainer.validate();
            }
        }
    }

    /**
     * Performs the 'undo' operation. Equals to the <code>Undo</code> action
     * in the Edit menu.
     */
    public void undo() {
        molPanel.undo();
    }

    /**
     * Performs the 'redo' operation. Equals to the <code>Redo</code> action
     * in the Edit menu.
     */
    public void redo() {
        molPanel.redo();
    }

    public void setConfirmExit(boolean b) {
        molPanel.setConfirmExit(b);
    }

    public boolean isConfirmExit() {
        return molPanel.isConfirmExit();
    }

    /**
     * Checks whether the currently loaded molecule was modified.
     */
    public boolean isLoadedMolModified() {
        // Both conditions are required: an edited but now empty editor counts as unmodified.
        return getSketchPanel().getEditor().isDocumentEdited() && !getSketchPanel().getEditor().isEmpty();
    }

    public void doPaste() {
        molPanel.doPaste();
    }

    public void clearHistory() {
        molPanel.clearHistory();
    }

    public CommonActions getCommonActions() {
        // The actions are built on first use with an empty int array and a null argument; later
        // calls return the same instance.
        if (commonActions == null) {
            commonActions = new CommonActions(molPanel, new int[] {}, null);
        }
        return commonActions;
    }

    /**
     * Centralize molecule display according to the whole canvas.
     */
    public void centralizeMoleculeDisplay() {
        // Delegates to the panel, which re-centres the view over the whole canvas.
        molPanel.centralizeMoleculeDisplay();
    }

    /**
     * Sets the disabled group types (from <code>ABBREVS.dat</code>)
     */
    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
        // The list is handed straight to the panel, and the getter below returns the panel's list.
        molPanel.setDisabledGroupTypes(disabledGroupTypes);
    }
    
    /**
     * Gets the disabled group types (from <code>ABBREVS.dat</code>)
     */
    public List<String> getDisabledGroupTypes() {
        // Returns whatever list the panel currently holds.
        return molPanel.getDisabledGroupTypes();
    }
}
