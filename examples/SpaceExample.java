import beldetia.marvin.space.gui.MSpaceApplet;
import beldetia.marvin.space.gui.MarvinSpaceHelp;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Does the applet host's part for the 3D viewer applet: gives MSpaceApplet the parameters of the
 * command line and the current directory as code base, puts it in a window, then calls init()
 * and start(). A document the applet shows (Help › Contents) opens in the viewer's help window;
 * one that is not in the code base comes from the class path, as a web server would serve it.
 *
 * java -cp "target/classes:target/lib/*" examples/SpaceExample.java NAME=VALUE...
 *
 * NAME=VALUE are the applet's parameters: molecule, cell0..cellN, rowCount, columnCount,
 * menubar, toolbar, popupmenu (true adds them) and selectionpanel (false leaves it out).
 */
@SuppressWarnings("removal")
public class SpaceExample implements AppletStub, AppletContext {

    final Map<String, String> parameters = new HashMap<>();
    final MSpaceApplet applet = new MSpaceApplet();
    URL codeBase;

    public static void main(String[] args) throws Exception {
        SpaceExample host = new SpaceExample();
        for (String arg : args) {
            // Only the first '=' splits, so a value may itself contain '='. Arguments without '=',
            // or with an empty name (eq == 0), are ignored.
            int eq = arg.indexOf('=');
            if (eq > 0)
                host.parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        // For an existing directory toURI ends in '/', so relative documents resolve inside it.
        // showDocument cuts this exact prefix off to get a class path name.
        host.codeBase = new File(".").getCanonicalFile().toURI().toURL();
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("3D viewer");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // The stub has to be set before init() and start(), which are called here as a browser
            // would call them. getParameter answers from the command-line map.
            host.applet.setStub(host);
            frame.add(host.applet);
            frame.setSize(1000, 700);
            host.applet.init();
            host.applet.start();
            frame.setVisible(true);
        });
    }

    // AppletStub
    public boolean isActive() { return true; }
    /**
     * The document base and the code base are the same directory.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * The frame sets the size; resize requests from the applet are ignored.
     */
    public void appletResize(int width, int height) { }

    // AppletContext
    public void showDocument(URL url) { showDocument(url, "_self"); }

    public void showDocument(URL url, String target) {
        // A URL whose path is no existing file is looked up on the class path under its part after
        // the code base, e.g. codeBase + "help/index.html" becomes the resource "help/index.html".
        URL page = new File(url.getPath()).isFile() ? url
            : ClassLoader.getSystemResource(url.toString().substring(codeBase.toString().length()));
        MarvinSpaceHelp help = new MarvinSpaceHelp();
        help.callback("setTitle", "Help");
        help.callback("setPPanel", applet);
        // If the class path has no such resource, the URL is shown as given.
        help.callback("showURL", page != null ? page : url);
    }

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    public Image getImage(URL url) { return applet.getToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    /**
     * The applet in this window is the only one the context reports.
     */
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
