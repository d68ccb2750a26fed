/*
 * Callbacks for a parent panel: show, hide and unregister windows, and report program name and
 * version.
 */
package beldetia.marvin.util;

import java.awt.Window;

public interface ParentPanelIface {
    public void showWindow(Window window);

    public void hideWindow(Window window);

    public void unregWindow(Window window);

    public String getProgName();

    public String getVersion();
}
