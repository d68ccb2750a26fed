/*
 * Finds the directory this class was loaded from by asking for its own .class resource and cutting
 * the resource path off the URL path. A jar location loses its "file:" prefix and "!" separator,
 * and the jar's directory is kept. The result is URL-decoded and made canonical, or null is
 * returned when it cannot be resolved.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

public class FindCodeBase {
  private static String classfile = "/beldetia/util/FindCodeBase.class";

  private static String getEncodedAbsolutPath(String file) {
    // The Class object is loaded once and cached in findCodeBaseClass.
    URL url = (FindCodeBase.findCodeBaseClass==null?
	       (FindCodeBase.findCodeBaseClass = classForName("beldetia.util.FindCodeBase")):
	       FindCodeBase.findCodeBaseClass).
      getResource(file);
    if (url ==null) { return null;}
    return url.getPath();
  }

  public static String getCodeBaseDir() {
    String codebase;
    String encodedPath = getEncodedAbsolutPath(classfile);
    if (encodedPath == null) {
        System.err.println("The code base can not be determined.");
        return null;
    }
    codebase =
	encodedPath.substring
	(0,encodedPath.lastIndexOf(classfile));
    if (codebase.startsWith("file:")) {
      codebase = codebase.substring("file:".length());
    }
    // "file:/opt/lib/app.jar!" becomes "/opt/lib/app.jar" here and then "/opt/lib/".
    if (codebase.endsWith("!")) {
      codebase = codebase.substring(0,codebase.length()-1);
      codebase = codebase.substring(0,codebase.lastIndexOf("/")+1);
    }

    // The one-argument decode uses the platform default charset.
    codebase = URLDecoder.decode(codebase);
    File fcodebase = new File(codebase);
    try {
      codebase = fcodebase.getCanonicalPath();
    }catch (IOException ioe)
    {
      System.err.println("Incorrect code base syntax:"+codebase);
      return null;
    }
    return codebase;
  }

  static Class findCodeBaseClass;

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException ex){
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
