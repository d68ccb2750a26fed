/*
 * Builds and shows an "About JVM" dialog when callback receives "show" together with a parent
 * panel. It climbs from the panel to its enclosing Window, creates a JDialog owned by that Dialog
 * or Frame, and fills a text area with the program name and version, JVM, optional browser, OS and
 * memory figures. It then hands the dialog to the panel to display. The Close button and the
 * window-close event both end in windowClosing, which asks the panel to hide and unregister the
 * dialog. The panel and dialog are kept in fields for those handlers, so callback must run before
 * either handler fires.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

public class AboutJVM implements CallbackIface, WindowListener, ActionListener
{
    private ParentPanelIface mpan;
    private JDialog dialog;
    private JButton closebtn;

    /**
     * These class references are looked up lazily through loadClass the first time a ternary finds
     * them null, and are then reused on every later call.
     */
    static Class jDialogClass;   
    static Class dialogClass;
    static Class componentClass;

    public AboutJVM()
    {
    }

    public Object callback(final String s,final Object obj)
    {
        int i;

        // Any other command is ignored and returns null, and a null command throws
        // NullPointerException here.
        if (s.equals("show")) {
            
            // The cast below to Component means obj must be both a ParentPanelIface and an AWT
            // Component.
            mpan = (ParentPanelIface)obj;

            GridBagConstraints c;

            Container conpane;
           
            Component comp;
            Class[] params;
            Constructor[] cons;
            Object[] args;

            // Climbs the parent chain until it reaches a Window, and comp ends as null when the
            // panel has no window ancestor.
            for (comp = (Component)mpan; comp != null && !(comp instanceof Window); comp = comp.getParent())
            {
            }
            // For a Dialog owner, the JDialog(Dialog) constructor is found by scanning the public
            // constructors for one whose single parameter is java.awt.Dialog. The loop stops as
            // soon as dialog is set.
            if (comp instanceof Dialog) {
                try {
                    cons = (jDialogClass != null ? jDialogClass : (jDialogClass = AboutJVM.loadClass("javax.swing.JDialog"))).getConstructors();
                    for (i=0; i < cons.length && dialog == null; i++) {
                        params = cons[i].getParameterTypes();
                        if (params.length == 1 && params[0] == (dialogClass != null ? dialogClass : (dialogClass = AboutJVM.loadClass("java.awt.Dialog")))) {
                            args = new Object[1];
                            args[0] = comp;
                            dialog = (JDialog)cons[i].newInstance(args);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If reflective construction produced nothing, the climb continues from the Dialog
                // to an enclosing Frame, so the Frame branch below can build the dialog instead.
                if (dialog == null)
                {
                    for (; comp != null && !(comp instanceof Frame); comp = comp.getParent())
                    {
                    }
                }
            }
            // A Frame owner, found either directly or by the climb above, gets a dialog from the
            // ordinary JDialog(Frame) constructor.
            if (comp instanceof Frame) 
            {
                dialog = new JDialog((Frame)comp);
            }

            conpane=dialog.getContentPane();

            String progName = mpan.getProgName();

            dialog.setTitle("About JVM");
            GridBagLayout gridbag=new GridBagLayout();
            conpane.setLayout(gridbag);
            c = new GridBagConstraints();
            // The layout is one column that stretches horizontally, with the text area in row 0
            // and the Close button in the row after it.
            c.gridx=0;
            c.gridy=0;
            c.weightx=1;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.anchor=GridBagConstraints.CENTER;

            StringBuffer sb = new StringBuffer();

            String jvmVendor = System.getProperty("java.vendor");
            String jvmVersion = System.getProperty("java.version");
            String os_arch = System.getProperty("os.arch");
            String os_name = System.getProperty("os.name");
            String os_version = System.getProperty("os.version");
            String browser = null;
            String browserversion = "";
            // Reading the browser properties can raise SecurityException under a security manager.
            // In that case browser stays null and the Browser line is left out.
            try 
            {      
                browser = System.getProperty("browser");
                browserversion = " " + System.getProperty("browser.version");
            } catch (SecurityException ex) {}
            
            sb.append(progName+ " " + mpan.getVersion());
            sb.append("\nJVM: "+jvmVendor+ " Java " + jvmVersion);
            if (browser != null) 
            {
                sb.append("\nBrowser: "+browser + browserversion);
            }
            sb.append("\nOS: " + os_arch + " " + os_name + " " + os_version);
            sb.append("\n\n");

            sb.append(memoryLine());
            sb.append('\n');

            JTextArea infotext=new JTextArea(sb.toString());
            conpane.add(infotext);
            gridbag.setConstraints(infotext,c);
            c.gridy++;

            conpane.add(closebtn=new JButton("Close"));
            closebtn.setMnemonic('c');
            closebtn.addActionListener(this);            
            gridbag.setConstraints(closebtn,c);

            dialog.pack();
            
            // Centres the dialog on the panel, passed as the Component argument. If the call
            // fails, the dialog keeps its default position.
            try {
                // setLocationRelativeTo is called reflectively
                (jDialogClass != null ? jDialogClass : (jDialogClass = AboutJVM.loadClass("javax.swing.JDialog"))).getMethod("setLocationRelativeTo", new Class[] { (componentClass != null ? componentClass : (componentClass = AboutJVM.loadClass("java.awt.Component"))) } ).invoke(dialog, new Object[] { mpan });
            } catch (Exception ex) 
            {
            }

            // Registering as window listener makes a close from the title bar also reach
            // windowClosing and unregister the dialog.
            dialog.addWindowListener(this);

            mpan.showWindow(dialog);
        }
        return null;
    }

    /**
     * Builds a line such as "Memory: 1024.0M maximum, 256.0M total, 200.5M free", where each byte
     * count is divided by 1048576. For example, 268435456 total bytes gives 256.0. If maxMemory
     * cannot be invoked, the "maximum" part is left out.
     */
    private String memoryLine()
    {
        StringBuffer sb;
        sb = new StringBuffer("Memory: ");            
        Runtime environment = Runtime.getRuntime();
        DecimalFormat dec = new DecimalFormat("0.0");
        try 
        {
            Long maxMem = (Long)environment.getClass().getMethod("maxMemory", new Class[0]).invoke(environment, new Object[0]);
            sb.append(dec.format(maxMem.longValue()/(1024.0*1024.0))); sb.append("M maximum, ");
        } catch (Exception ex) {};
        long freeMem = environment.freeMemory();
        sb.append(dec.format(environment.totalMemory()/(1024.0*1024.0))); sb.append("M total, ");
        sb.append(dec.format(freeMem/(1024.0*1024.0))); sb.append("M free");
        return sb.toString();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closebtn) {
            // Passes a null event, which windowClosing never reads, so the button and the
            // title-bar close take the same path.
            windowClosing(null);
        } 
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        mpan.hideWindow(dialog);
        mpan.unregWindow(dialog);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, which is an Error, so the catch
     * (Exception) blocks in callback do not catch it.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) { 
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
