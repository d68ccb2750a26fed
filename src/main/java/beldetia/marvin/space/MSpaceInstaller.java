package beldetia.marvin.space;

import com.jogamp.opengl.GLProfile;

import java.net.URL;

/**
 * Gets the OpenGL native libraries ready before the first canvas is made. JOGL takes them from
 * its natives jars on the class path, so the code base is not needed to find them.
 */
public class MSpaceInstaller {

    /**
     * Loads the native libraries and finds the OpenGL profiles of the display.
     *
     * @param codeBase the code base of the applet
     * @param verbose  prints the OpenGL profiles found
     */
    public static void load(URL codeBase, boolean verbose) {
        // Must run before the first canvas is made: JOGL loads its natives and probes the
        // display's OpenGL profiles here.
        GLProfile.initSingleton();
        if (verbose) {
            System.out.println(GLProfile.glAvailabilityToString());
        }
    }
}
