/*
 * Stand-in for the browser launcher library that the viewer's help window uses for links to
 * other hosts; its copy under this package is served by no registry. It hands the address on to
 * java.awt.Desktop and holds only the member the viewer calls.
 */
package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens an address in the system's web browser.
 */
public class BrowserLauncher
{
    /**
     * @throws IOException when the system has no browser to open it, or the address is not valid
     */
    public static void openURL(String url) throws IOException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No web browser to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
    }
}
