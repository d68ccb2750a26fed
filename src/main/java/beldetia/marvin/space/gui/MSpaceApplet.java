/*
 * Sets up a molecular viewer from applet parameters. init passes the code base to
 * MSpaceInstaller.load, builds one MSpaceEasy, and attaches either a bare canvas or a selection
 * panel plus any optional menu bar, toolbar and popup menu. It then applies a grid layout and
 * loads molecules into cells. The public methods act on that same instance after init and do
 * nothing while it is null. showSurface caches the surface it computes in msc, and
 * openThisMolecule clears that cache.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpaceInstaller;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JApplet;

public class MSpaceApplet extends JApplet implements ParentPanelIface {

    MSpaceEasy mspace;
    MolecularSurfaceComponent msc = null;
    ArrayList molecules = new ArrayList();

    private static boolean verbose = false;

    public MSpaceApplet() { 
	System.setProperty("jogl.verbose", "true");
		
    }

    public void init() {
	MSpaceInstaller.load(getCodeBase(), verbose);
	try {
	    mspace = new MSpaceEasy();
	    // selection panel
	    if (getParameter("selectionpanel") != null &&
		getParameter("selectionpanel").equals("false")) {
		// Only the exact value "false" drops the selection panel; a missing or any other value
		// shows it.
		mspace.addCanvas(this);
	    } else {
		mspace.addSelectionPanel(this);
	    }

	    // menubar
	    if (getParameter("menubar") != null &&
		getParameter("menubar").equals("true")) {
		// Unlike the selection panel, the menu bar, toolbar and popup menu are opt-in and need the
		// exact value "true".
		mspace.addMenuBar(this);
	    }
	    // toolbar
	    if (getParameter("toolbar") != null &&
		getParameter("toolbar").equals("true")) {
		mspace.addToolBar(this);
	    }
	    // popupmenu
	    if (getParameter("popupmenu") != null &&
		getParameter("popupmenu").equals("true")) {
		mspace.addPopupMenu();
	    }

	    setVisible(true);

	    // layout
	    String rowCountText = getParameter("rowCount");
	    String columnCountText = getParameter("columnCount");
	    // A missing count defaults to 1. A non-numeric value throws NumberFormatException, caught
	    // below, so no layout is set and no molecules are loaded.
	    int rowCount = (rowCountText == null) ? 1 : 
		Integer.parseInt(rowCountText);
	    int columnCount = (columnCountText == null) ? 1 : 
		Integer.parseInt(columnCountText);
	    // For example, rowCount=2 and columnCount=3 give a 2x3 grid of six cells; 1x1 keeps the
	    // default layout.
	    if (rowCount > 1 || columnCount > 1) {
		mspace.setLayout(rowCount, columnCount);
	    }
	    // molecules
	    String moleculeName = getParameter("molecule");
	    if (moleculeName != null) {
		moleculeName = getAbsoluteFileName(moleculeName);
		mspace.addMolecule(moleculeName);
	    }
	    // Reads cell0, cell1, … up to rowCount*columnCount-1 and stops at the first missing one.
	    // With a 2x2 grid and only cell0, cell1 and cell3 set, cell3 is never read. Cell text is
	    // passed as is, without getAbsoluteFileName.
	    for (int i=0; i<rowCount*columnCount; i++) {
		String cellText = getParameter("cell"+i);
		if (cellText != null) {
		    mspace.addMoleculeToEmptyCell(cellText);
		} else break;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private String getAbsoluteFileName(String fileName) {
	if (!(new File(fileName)).exists()) {
	    if (fileName.startsWith("http:/") || fileName.startsWith("ftp:/")) {
		try {
		    URL url = new URL(fileName);
		    url.openConnection();
		} catch (Exception e) {
		    fileName = getCodeBase() + 
			(fileName.charAt(0) == '/' ? fileName.substring(1) : 
			 fileName);
		}
	    } else {
		fileName = getCodeBase() + 
		    (fileName.charAt(0) == '/' ? fileName.substring(1) : 
		     fileName);
	    }
	}
	return fileName;
    }

    public void setProperty(String key, String value) {
	mspace.setProperty(key, value);
    }

    public void openMolecule(String file) throws Exception {
	if (mspace != null) { 
	    file = getAbsoluteFileName(file);
	    mspace.addMolecule(file); 
	}
    }

    public void openThisMolecule(String file) throws Exception {
	if (mspace != null) {
	    file = getAbsoluteFileName(file);
	    // Clearing msc makes the next showSurface(true) compute a surface for the newly opened
	    // molecule.
	    molecules.clear();
	    msc = null;
	    molecules.addAll(mspace.openMolecule(file)); 
	}
    }

    public void showLigand(int index, boolean b) {
    }

    /**
     * With a cached surface, only its visibility is toggled. Without one, true computes a
     * "Connolly" surface and caches it, while false just refreshes.
     */
    public void showSurface (boolean b) {
	if (mspace != null) {
	    if (msc != null) {
		msc.setVisible(b);
	    } else {
		if (b) {
		    msc = mspace.computeSurface("Connolly");
		}
	    }
	    mspace.refresh();
	}
    }

    /**
     * Callbacks through which child windows, such as the help window, are shown, hidden and
     * disposed.
     */
    public void showWindow(Window w) { w.setVisible(true); }

    public void hideWindow(Window w) { w.setVisible(false); }

    public void unregWindow(Window w) { w.dispose(); }

    public String getProgName() { return "MarvinSpace"; }

    public String getVersion() { return "1.2"; }

}
