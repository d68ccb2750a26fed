/*
 * Shows an error or warning message in its own window, with an Ok button and, when a detailed
 * message is given, a Details button that toggles a scrollable text area below the message. The
 * constructor stores its arguments, builds the layout in initGUI, fixes the width to breite,
 * records the result as normal_size, then centers and shows the window. setShowDetails grows the
 * height by erweiterung from normal_size, or shrinks it back. Ok and the window's close control
 * both go through exitDialog, which also ends the JVM when exitonhide is set.
 */
package beldetia.marvin.space.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ErrorDialog extends JFrame {

    JScrollPane scrollPane = new JScrollPane();
    JPanel detailsPanel = new JPanel();
    JTextArea textArea = new JTextArea();
    JOptionPane optionPane = null;
    
    String title;
    String errorMessage;
    String detailedErrorMessage;
    /**
     * Becomes true only for a non-null detailed message; it decides whether the Details button is
     * offered at all.
     */
    boolean detailsAvailable = false;
    boolean detailsShown = false;
    Object[] options;
    JButton closeButton = new JButton("Ok");
    JButton detailsButton = new JButton("Details");
    boolean exitonhide = false;
    Dimension normal_size;
    /**
     * Extra height in pixels added while the details panel is shown; the constructor sets it to 0
     * when there is no detailed message.
     */
    int erweiterung = 200;
    int breite = 600;

    public ErrorDialog(JFrame parent, String title, String errorString, String errorStringDetailed, boolean exitonhide) {
        super(title);
        this.detailedErrorMessage = errorStringDetailed;
        this.exitonhide = exitonhide;
        this.title = title;
        this.errorMessage = errorString;
        if (detailedErrorMessage!=null) {
            detailsAvailable = true;
        }
        
        
        else {erweiterung = 0;}
        
        initGUI();
        pack();
        // pack() gives the height the content needs; the width is then replaced by the fixed
        // breite.
        setSize(breite, getSize().height);
        // Must be captured after the resize, because setShowDetails sizes the window relative to
        // this value.
        normal_size = getSize();
        
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centered as if the details were already shown, clamped to the screen. For
        // example, on a 1920x1080 screen a 600x150 window with erweiterung 200 gives d2 = 600x350
        // and location (660, 365).
        Dimension d2 = new Dimension(getSize().width, getSize().height + erweiterung);
        if (d2.height > d.height) {
            d2.height = d.height;
        }
        if (d2.width > d.width) {
            d2.width = d.width;
        }
        setLocation((d.width - d2.width) / 2, (d.height - d2.height) / 2);

        setVisible(true);
        toFront();
    }

    private void initGUI() {
        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                exitDialog();
            }
        });
        
        detailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                detailsButton_actionPerformed(e);
            }
        });
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitDialog();
            }
        });
        
        int messageType;

        // Passing the button objects as options makes the option pane show these exact buttons,
        // whose listeners are attached above.
        if (detailsAvailable) {
            options = new Object[]{closeButton, detailsButton};
        } else {
            options = new Object[]{closeButton};
        }
        
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(false);
        textArea.setText(detailedErrorMessage);
        
        scrollPane = new JScrollPane(textArea);
        detailsPanel.setLayout(new BorderLayout());
        detailsPanel.add(scrollPane, BorderLayout.CENTER); // detailshozza
        
        // A dialog that terminates the program on close gets the error icon; otherwise it gets the
        // warning icon.
        if (exitonhide) {messageType = JOptionPane.ERROR_MESSAGE;}
        else {messageType = JOptionPane.WARNING_MESSAGE;}
       
        optionPane = new JOptionPane(errorMessage, messageType, JOptionPane.YES_NO_OPTION, null, options);
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(optionPane, BorderLayout.NORTH);
    }

    /**
     * Hides and releases the window; when exitonhide is true it then exits the whole JVM with
     * status 0.
     */
    final void exitDialog() {
        this.setVisible(false);
        this.dispose();
        if (exitonhide)
        System.exit(0);
    }

    public void setShowDetails(boolean how) {
        if (how) {
            getContentPane().add(detailsPanel, BorderLayout.CENTER);
            detailsShown = true;
            this.setSize(normal_size.width, normal_size.height+erweiterung);
        }
        else {
            getContentPane().remove(detailsPanel);
            detailsShown = false;
            this.setSize(normal_size);
        }
        pack();
    }

    /**
     * Toggles on the detailsShown flag, so consecutive clicks alternate between showing and hiding
     * the panel.
     */
    void detailsButton_actionPerformed(ActionEvent actionEvent) {
            if (detailsShown) {
                setShowDetails(false);
            } else {
                setShowDetails(true);
            }
    }

    

    
}
