package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Base of the panes: a panel around the molecule panel. It passes the molecule panel's property
 * changes on to its own listeners, and holds the display settings, which it keeps in the
 * painter's MolPainterCommon. The defaults of a pane class are in the properties file that
 * its class reads with readResources: <code>scale</code>, <code>stickdst</code>,
 * <code>mergedst</code> and <code>undo</code>.
 */
public abstract class MarvinPane extends JPanel implements PropertyChangeListener, Externalizable {
    private static final long serialVersionUID = 1L;

    /** The properties read by readResources, by class. */
    private static Hashtable resources = new Hashtable();

    /** The molecule panel. */
    protected SketchPanel molPanel;

    /** The window the pane is in, while it is in one. */
    protected Container topLevelContainer;

    private boolean popupMenusEnabled = true;
    private String format = "mrv";

    /**
     * Reads the properties file of a pane class, found next to the class.
     */
    protected static void readResources(Class cls, String name) {
        Properties p = new Properties();
        // A missing or unreadable file fails at once with an IllegalStateException naming the
        // file.
        try (InputStream in = Environment.getResourceAsStream(cls, name)) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + name, e);
        }
        resources.put(cls, p);
    }

    /**
     * Puts the molecule panel into the pane and gives it the defaults of the pane's class.
     * @param loadtmpl load the templates; the project has no template files, so there are none
     */
    protected void init(SketchPanel p, boolean loadtmpl) {
        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
        // The lookup uses the exact runtime class, so each concrete pane class must have read its
        // own file. A class without one, or a missing key among the four, throws here.
        Properties rc = (Properties) resources.get(getClass());
        p.setScale(Double.parseDouble(rc.getProperty("scale")));
        p.setStickdst(Double.parseDouble(rc.getProperty("stickdst")));
        p.setMergedst(Double.parseDouble(rc.getProperty("mergedst")));
        p.setUndo(Integer.parseInt(rc.getProperty("undo")));
    }

    public void addNotify() {
        super.addNotify();
        // Set while the pane is in a component hierarchy and cleared in removeNotify. It is null
        // outside a window.
        topLevelContainer = getTopLevelAncestor();
    }

    public void removeNotify() {
        // Cleared before super.removeNotify, so the pane never holds a window it is being removed
        // from.
        topLevelContainer = null;
        super.removeNotify();
    }

    /**
     * Passes the molecule panel's property changes on to the pane's listeners.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        // The event is fired again with the pane as its source. firePropertyChange sends nothing
        // when the old and new values are equal and not null.
        firePropertyChange(ev.getPropertyName(), ev.getOldValue(), ev.getNewValue());
    }

    /**
     * Closes the windows the pane has opened.
     */
    public void closeWindows() {
        molPanel.getErrorDisplay().closeWindows();
    }

    /**
     * Writes the molecule with its document, as MRV.
     */
    protected void writeMol(ObjectOutput out, Molecule m) throws IOException {
        // The byte count is written before the UTF-8 bytes. readDoc reads them back in that order.
        byte[] b = m.toFormat("mrv").getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Reads a document written by writeMol.
     */
    protected MDocument readDoc(ObjectInput in) throws IOException {
        // A negative stored length throws NegativeArraySizeException before any bytes are read.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new MolImporter(new ByteArrayInputStream(b), "mrv").readDoc(null, null);
    }

    /**
     * Writes the display options and the molecule background.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Written in this order, dispopts then background, and read back in the same order by
        // readExternal.
        out.writeInt(getCommon().getDispopts());
        out.writeInt(getMolbg().getRGB());
    }

    /**
     * Reads what writeExternal wrote.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        getCommon().setDispopts(in.readInt());
        // new Color(int) takes only the RGB bits, so the background comes back opaque whatever
        // alpha getRGB wrote.
        molPanel.setMolbg(new Color(in.readInt()));
    }

    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    private MolPainter getPainter() {
        return molPanel.getCanvas().getPainter();
    }

    private MolPainterCommon getCommon() {
        return getPainter().getCommon();
    }

    private boolean isDispopt(int flag) {
        // True if any bit of flag is set.
        return (getCommon().getDispopts() & flag) != 0;
    }

    private void setDispopt(int flag, boolean b) {
        getCommon().setDispopts(b ? flag : 0, flag);
        molPanel.repaint();
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean b) {
        popupMenusEnabled = b;
    }

    public boolean isSetColoringEnabled() {
        return getCommon().isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean b) {
        setDispopt(DispOptConstants.SET_SCHEME_FLAG, b);
    }

    public boolean isAtomSymbolsVisible() {
        return getCommon().isAtomSymbolsVisible3D();
    }

    public void setAtomSymbolsVisible(boolean b) {
        setDispopt(DispOptConstants.ATSYM_FLAG, b);
    }

    public boolean isAtomNumbersVisible() {
        return getCommon().isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean b) {
        setDispopt(DispOptConstants.ATNUM_FLAG, b);
    }

    public boolean isAtomMappingVisible() {
        return getCommon().isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean b) {
        setDispopt(DispOptConstants.ATMAP_FLAG, b);
    }

    public boolean isGrinvVisible() {
        return getCommon().isGrinvVisible();
    }

    public void setGrinvVisible(boolean b) {
        setDispopt(DispOptConstants.GRINV_FLAG, b);
    }

    public boolean getExplicitH() {
        return getCommon().isExplicitHVisible();
    }

    public boolean isEzVisible() {
        return getCommon().isEzVisible();
    }

    public void setEzVisible(boolean b) {
        setDispopt(DispOptConstants.EZ_FLAG, b);
    }

    public boolean isBondLengthVisible() {
        return isDispopt(DispOptConstants.BONDLEN_FLAG);
    }

    public void setBondLengthVisible(boolean b) {
        setDispopt(DispOptConstants.BONDLEN_FLAG, b);
    }

    /** The background of the molecule. */
    public Color getMolbg() {
        return getCommon().getBackground();
    }

    /** The dimension molecules without coordinates are cleaned in. */
    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    public void setCleanDim(int d) {
        molPanel.setCleanDim(d);
    }

    /** 1 for antialiased drawing, 0 without. */
    public short getDispQuality() {
        // Cast to short: the painter's value is narrowed to the short that setDispQuality takes
        // back.
        return (short) getCommon().getDispQuality();
    }

    public void setDispQuality(short q) {
        getCommon().setDispQuality(q);
        molPanel.repaint();
    }

    /** 0: no R/S labels, 1: on the selected atoms, 2: on all atoms. */
    public int getChiralitySupport() {
        return getCommon().getChiralitySupport();
    }

    public void setChiralitySupport(int c) {
        getCommon().setChiralitySupport(c);
        molPanel.repaint();
    }

    /** Bit n set: atom set n is not drawn. */
    public long getInvisibleSets() {
        // A long, so only sets 0 to 63 can be hidden. E.g. 1L << 3 hides set 3.
        return getCommon().invisibleSets;
    }

    public void setInvisibleSets(long sets) {
        // The field is set directly, so the repaint is what makes the change show.
        getCommon().invisibleSets = sets;
        molPanel.repaint();
    }

    /** The size of the atom labels, in Angstroms. */
    public double getAtomsize() {
        return getPainter().getAtomSize();
    }

    public void setAtomsize(double s) {
        getPainter().setAtomSize(s);
        molPanel.repaint();
    }

    /** The distance of the lines of multiple bonds, in bond lengths. */
    public double getBondSpacing() {
        return getCommon().getBondWidth();
    }

    public void setBondSpacing(double s) {
        getCommon().setBondWidth(s);
        molPanel.repaint();
    }

    public double getWireThickness() {
        return getCommon().getWireThickness();
    }

    public void setWireThickness(double t) {
        getCommon().setWireThickness(t);
        molPanel.repaint();
    }

    public double getStickThickness() {
        return getCommon().getStickThickness();
    }

    public void setStickThickness(double t) {
        getCommon().setStickThickness(t);
        molPanel.repaint();
    }

    public double getBallRadius() {
        return getCommon().getBallRadius();
    }

    public void setBallRadius(double r) {
        getCommon().setBallRadius(r);
        molPanel.repaint();
    }

    /** "mdl" or "daylight". */
    public String getDownWedge() {
        return getCommon().getDownWedge();
    }

    public void setDownWedge(String mode) {
        getCommon().setDownWedge(mode);
        molPanel.repaint();
    }

    /** The format the host program saves and copies the molecule in. */
    public String getFormat() {
        // Defaults to "mrv". The pane only stores this value; writeMol always writes MRV.
        return format;
    }

    public void setFormat(String fmt) {
        format = fmt;
    }
}
