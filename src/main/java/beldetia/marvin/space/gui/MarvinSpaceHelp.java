/*
 * Shows help pages in a window owned by a parent panel, driven through string-named callbacks.
 * setTitle stores the title, and setPPanel builds a JFrame or JDialog from the panel's ancestors;
 * both must run before showURL, which reads the title, window and panel. showURL lays out a
 * back/forward/find bar above an HTML pane. Links on the first page's host load in the pane and
 * are recorded in a history list walked by back and forward. Links to other hosts open in an
 * external browser. findNext searches the pane text case-insensitively, resuming after the
 * previous match.
 */
package beldetia.marvin.space.gui;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class MarvinSpaceHelp 
    implements CallbackIface, WindowListener, HyperlinkListener,
	       ActionListener
{

    /**
     * Stays null if the parent panel has no Frame or Dialog ancestor.
     */
    private Window window = null;
    private String title = "";
    private JEditorPane htmlPane;
    /**
     * Host of the page given to showURL; it decides which links stay in the pane.
     */
    private URL url;

    private ParentPanelIface ppan;
    private Object[] runArgs = null;

    /**
     * Pages loaded in the pane; historyPos indexes the current one and is -1 before any load.
     */
    private Vector history = new Vector();
    private int historyPos = -1;

    // search panel
    private JPanel searchPanel;
    private JButton searchButton, backButton, fwdButton;
    private JTextField search;
    /**
     * Document offset just past the last match, where the next find of the same text starts.
     */
    private int lastIndex = 0;
    private String lastSearch = null;

    public MarvinSpaceHelp() {

    }

    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        if (s.equals("find")) 
	    findNext();
	else if (s.equals("forward"))
	    forward();
	else if (s.equals("back"))
	    back();
    }

    /**
     * Unknown names are ignored, and null is returned for every name.
     */
    public Object callback(String name, Object arg) {
	if (name.equals("setTitle")) {
	    title = (String) arg;
	} else if (name.equals("setPPanel")) {
	    setPPanel(arg);
	} else if (name.equals("showURL")) {
	    showURL(arg);
	}
	return null;
    }

    private void setPPanel(Object arg) {
	    ppan = (ParentPanelIface) arg;
	    Component c = (Component) ppan;
	    Frame ff = null;
	    Dialog dd = null;
	    // Walks up from the panel itself; the first Frame or Dialog found ends the loop.
	    while (c != null && ff == null && dd == null) {
		if (c instanceof Frame) {
		    ff = (Frame) c;
		} else if (c instanceof Dialog) {
		    dd = (Dialog) c;
		}
		c = c.getParent();
	    }
	    // A Frame ancestor gives an unowned JFrame, and a Dialog ancestor gives a JDialog owned by
	    // it. The title is read now, so a later setTitle does not retitle this window.
	    window =  ff != null ? new JFrame(title) :
		(dd != null ? new JDialog(dd, title) : null);
    }

    private void showURL(Object arg) {
	url = (URL) arg;
	// Each call makes a new pane but keeps the history, so the page is appended after the current
	// position.
	htmlPane = new JEditorPane();
	
	// Only a page that loaded without IOException enters the history.
	if (setPage(htmlPane, url)) {
	    addHistory(url);
	}
	htmlPane.setEditable(false);
	htmlPane.addHyperlinkListener(this);
	
	JScrollPane pane = new JScrollPane(htmlPane);
	pane.setPreferredSize(new Dimension(600,450));
	GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
	
	createSearchPanel(gbl, gbc);

	Container cont = 
	    (window instanceof JFrame) ? 
	    ((JFrame) window).getContentPane() :
	    ((JDialog) window).getContentPane();
	gbl = new GridBagLayout();
	// Clearing the content pane lets a repeated showURL replace the earlier page instead of
	// stacking a second one.
	cont.removeAll();
	cont.setLayout(gbl);
        gbc = new GridBagConstraints();
	
	gbc.gridx = 0;
	gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;		
 	gbl.setConstraints(searchPanel, gbc);

	cont.add(searchPanel);
	
	gbc.gridy = 1;

	gbc.weightx = 1;
	gbc.weighty = 1;

	gbc.anchor = GridBagConstraints.CENTER;		
	// A fill of 1 is GridBagConstraints.BOTH; with both weights at 1, the scroll pane takes all
	// extra space.
	gbc.fill = 1; 
	gbl.setConstraints(pane, gbc);

	cont.add(pane);
	
	window.pack();
	// Removing first keeps repeated showURL calls from registering this listener twice.
	window.removeWindowListener(this);
	window.addWindowListener(this);
	ppan.showWindow(window);
    }

    private void createSearchPanel(GridBagLayout gbl, 
				   GridBagConstraints gbc) {
	
	searchPanel = new JPanel();
	searchPanel.setLayout(gbl);
	search = new JTextField(25);
	gbc.fill = 1;
	
	searchButton = new JButton("Find");
	searchButton.setActionCommand("find");
	searchButton.addActionListener(this);
	
	backButton = new JButton("Back");
	backButton.setActionCommand("back");
	backButton.addActionListener(this);
	// Both buttons start disabled; hyperlinkUpdate, forward and back enable them as history grows.
	backButton.setEnabled(false);
	
	fwdButton = new JButton("Forward");
	fwdButton.setActionCommand("forward");
	fwdButton.addActionListener(this);
	fwdButton.setEnabled(false);
	
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.anchor = GridBagConstraints.WEST;		
	gbc.insets = new Insets(1, 1, 1, 3);
	gbl.setConstraints(backButton, gbc);
	searchPanel.add(backButton);
	
	gbc.gridx = 1;
	gbc.insets = new Insets(1, 1, 1, 5);
	gbl.setConstraints(fwdButton, gbc);
	searchPanel.add(fwdButton);
	
	gbc.gridx = 2;
	// Only the search field has horizontal weight, so it absorbs any spare width in the bar.
	gbc.weightx = 0.5;
	gbc.insets = new Insets(1, 1, 5, 3);
	gbl.setConstraints(search, gbc);
	searchPanel.add(search);
	
	gbc.gridx = 3;
	gbc.weightx = 0.0;
	gbc.insets = new Insets(1, 1, 1, 1);
	gbl.setConstraints(searchButton, gbc);
	searchPanel.add(searchButton);

	Dimension pd = new Dimension(400, 50);
	searchPanel.setPreferredSize(pd);
	searchPanel.setMinimumSize(pd);
	searchPanel.setMaximumSize(pd);
    }

    private boolean setPage(JEditorPane editPane, URL url) {
	String s = url.toString();
	// Other suffixes leave the content type to JEditorPane.setPage.
	if (s.endsWith(".txt")) {
	    editPane.setContentType("text/plain");
	} else if (s.endsWith(".html")) {
	    editPane.setContentType("text/html");
	}
	editPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	try {
	    editPane.setPage(url);
	    return true;
	} catch (IOException ex) {
	    // On failure, the pane shows a red error naming the URL, and false keeps the caller from
	    // recording it in history.
	    StringBuffer sb = new StringBuffer();
	    sb.append("<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
	    sb.append(url.toString());
	    sb.append("</font></body></html>");
	    editPane.setContentType("text/html");
	    editPane.setText(sb.toString());
	    return false;
	}
    }

    public void windowOpened(WindowEvent e) { }
    public void windowClosing(WindowEvent e) { 
	if (window != null) {
	    ppan.hideWindow(window);
	    ppan.unregWindow(window);
	}
    }
    public void windowClosed(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }

    public void hyperlinkUpdate(HyperlinkEvent e) {
	JEditorPane editPane = (JEditorPane) e.getSource();
	HyperlinkEvent.EventType type = e.getEventType();
	if (type == HyperlinkEvent.EventType.ACTIVATED) {
	    // Frame-targeted links are handed to the HTML document rather than loaded as a new page.
	    if (e instanceof HTMLFrameHyperlinkEvent) {
		((HTMLDocument) editPane.getDocument()).
		    processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
	    } else {
		URL url = e.getURL();
		if (url.getHost().equals(this.url.getHost())) {
		    if (setPage(editPane, url)) {
			addHistory(url);
			backButton.setEnabled(true);
			// Following a link discards later entries, so there is nothing to go forward to.
			fwdButton.setEnabled(false);
		    }
		} else {
		    try {
			BrowserLauncher.openURL(url.toString());
		    } catch (IOException ex) {
			ex.printStackTrace();
		    }
		}
	    }
	} else if (type == HyperlinkEvent.EventType.ENTERED) {
	    editPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	} else if (type == HyperlinkEvent.EventType.EXITED) {
	    editPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    }

    public void addHistory(URL url) {
	// Truncates to the entries up to the new position, then appends. From [A,B,C] at position 0, a
	// link to D gives position 1 and [A,D].
	history.setSize(++historyPos);
	history.addElement(url);
    }

    public void forward() {
	// From [A,B] at position 0, this shows B at position 1, and Forward is disabled since 1 ==
	// size-1.
	historyPos++;
	setPage(htmlPane, (URL) history.elementAt(historyPos));
	backButton.setEnabled(true);
	if (historyPos == history.size()-1) fwdButton.setEnabled(false);
    }

    public void back() {
	// At position 0 the page stays, and Back is disabled.
	if (historyPos > 0) {
	    historyPos--;
	    setPage(htmlPane, (URL) history.elementAt(historyPos));
	}
	fwdButton.setEnabled(true);
	if (historyPos == 0) backButton.setEnabled(false);	
    }

    public void findNext() {
	String txt = search.getText();
	// New text restarts at the document start; repeating the same text continues after the last
	// match.
	if (!txt.equals(lastSearch)) {
	    lastIndex = 0;
	}
	lastSearch = txt;
	String doc = null;
	try {
	    doc = htmlPane.getDocument().getText(0, htmlPane.getDocument().getLength());
	} catch (BadLocationException e) {
	}
	// Both sides are lowercased. With text "Atom and atom" and search "ATOM": n=0 sets lastIndex
	// 4, then n=9 sets 13, then -1 shows the message and resets to 0.
	String s = txt.toLowerCase();

	int n = doc.toLowerCase().indexOf(s, lastIndex);
	if (n >= 0) {
	    lastIndex = n + s.length();
	    htmlPane.select(n, lastIndex);
	    htmlPane.getCaret().setSelectionVisible(true);
	} else if (n == -1){
	    lastIndex = 0;
	    JOptionPane.showMessageDialog(window, 
					  "No more occurences found.\nClick Find again to restart search at the beginning of the document.", 
					  "Message", JOptionPane.INFORMATION_MESSAGE);
	    htmlPane.getCaret().setSelectionVisible(false);
	}
    }
}
