package beldetia.marvin.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Environment class provides access to some environment dependent informations
 * and functionalities: codebase, checking security context etc...
 */
public class Environment {

  /** Determines whether the operating system is MacOS. */
  public static final boolean MACOS;

  /** Determines whether the operating system is Windows. */
  public static final boolean MSWINDOWS;

  /**
   * Determines whether the security context may be dangerous.
   * It is <CODE>true</CODE> if called in a dangerous context,
   * <CODE>false</CODE> otherwise.
   */
  public static final boolean UNTRUSTED;

  /** Determines whether the imagecopy is enabled. */
  public static final boolean IMAGECOPY_ENABLED;

  /**
   * Stays null until setCodeBase is called; getResourceAsStream skips the URL fallback while it is
   * null.
   */
  private static URL codeBase = null;

  /** Determines whether skin is enabled. */
  private static boolean isSkinEnabled = false;

  /**
   * The static initializer.
   */
  static {
    // Reads the system property with no null check, so a missing "os.name" throws here and fails
    // class initialization.
    final String strOsName = System.getProperty("os.name");
    MACOS = strOsName.startsWith("Mac OS");
    MSWINDOWS = strOsName.startsWith("Windows");

    boolean bUntrusted;
    bUntrusted = false;
    try {
      // Probing read access to "user.home" tells whether a security manager restricts this code;
      // any throwable from the probe marks it untrusted.
      final SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPropertyAccess("user.home");
      }
    } catch (final Throwable e) {
      bUntrusted = true;
    }
    UNTRUSTED = bUntrusted;

    final String strJavaVersion = System.getProperty("java.version");
    // Enabled for every version string not starting with 1.0 to 1.3.
    IMAGECOPY_ENABLED = !strJavaVersion.startsWith("1.3") &&
      !strJavaVersion.startsWith("1.2") &&
      !strJavaVersion.startsWith("1.1") &&
      !strJavaVersion.startsWith("1.0");
  }

  /**
   * Sets whether the skin is enabled
   * @param enabled <CODE>true</CODE>, if the skin will be enabled.
   */
  public static void setSkinEnabled(final boolean enabled) {
    isSkinEnabled = enabled;
  }


  /**
   * Checks whether the skin is enabled or not.
   * @return <CODE>true</CODE>, if the skin will be enabled.
   */
  public static boolean isSkinEnabled() {
    return isSkinEnabled;
  }

  /**
   * Returns the code base for the application.
   * @return The URL.
   */
  public static URL getCodeBase() {
    return codeBase;
  }

  /**
   * Sets the code base for the application.
   * @param value The URL to set the base to.
   */
  public static void setCodeBase(final URL value) {
    codeBase = value;
  }

  /**
   * Opens an InputStream to the possible resource
   * @param cls The class context whose classloader is used.
   * @param strResource The name of the resource which will be opened.
   * @return <CODE>null</CODE> if there was an error, or the InputStream if it
   * was successful.
   */
  public static InputStream getResourceAsStream(final Class cls,
      final String strResource) {
    InputStream inStream;
    try {
      // The class loader is tried first; the code base is consulted only when this yields null or
      // throws.
      inStream = cls.getResourceAsStream(strResource);
    } catch (final Exception e) {
      inStream = null;
    }
    if (inStream == null && codeBase != null) {
      try {
        // A leading slash is dropped so the name resolves relative to the code base rather than
        // the host root; an empty name throws here and yields null.
        inStream =
          (new URL(codeBase,
                   strResource.charAt(0) != '/' ?
                     strResource : strResource.substring(1))).openStream();
      } catch (final Exception e) {
        inStream = null;
      }
    }
    return inStream;
  }
}
