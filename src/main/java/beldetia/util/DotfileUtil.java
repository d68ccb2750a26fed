/*
 * Resolves, opens and creates files in a per-user settings directory under the user's home. Where
 * the file separator is "/", the directory name gets a leading dot. Slash-separated relative names
 * become nested path segments. create makes missing parent directories before opening the file for
 * writing.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;


public class DotfileUtil {
    private static String dotDirName = "beldetia";

    public static File getDotDir() {
	String sep = System.getProperty("file.separator");
	String home = System.getProperty("user.home");
	String dotd = dotDirName;

	if (sep.equals("/")) {
	    dotd = "."+dotd;
	}

	return getFile(new File(home),dotd);
    }

    public static File getDotFile(String fname) {
	return getFile(getDotDir(),fname);
    }

    /**
     * FileOutputStream replaces any existing content of the file.
     */
    public static OutputStream create(String fname)
	throws IOException {
	File file = new File(getDotDir(),fname);

	ensureParentExists(file);

	return new FileOutputStream(file);
    }

    public static InputStream open(String fname)
	throws IOException {

	File file = new File(getDotDir(),fname);

	return new FileInputStream(file);
    }

    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    public static long lastModified(String fname) {
	File file = new File(getDotDir(),fname);

	return file.lastModified();
    }

    public static String getDotDirName() {
	return dotDirName;
    }
    /**
     * The name is read on every call, so a change affects later lookups.
     */
    public static void setDotDirName(String _dotDirName) {
	dotDirName = _dotDirName;
    }

    /**
     * Splits on "/" only and appends each segment, so empty segments disappear; "a//b" resolves to
     * cur/a/b.
     */
    private static File getFile(File cur, String fname) {
	StringTokenizer st = new StringTokenizer(fname,"/");
	while (st.hasMoreTokens()) {
	    cur = new File(cur,st.nextToken());
	}
	return cur;
    }

    /**
     * If a direct mkdir fails, the method recurses to build the missing ancestors first and then
     * retries once. A SecurityException is printed and treated as a failed mkdir.
     */
    private static void ensureParentExists(File file)
	throws IOException {

	String par = file.getParent();
	if (par == null) {
	    throw new IOException("Cannot create parent directory");
	}
	File parf = new File(par);
	boolean ok = false;
	try {
	    if (parf.isDirectory()) {
		return;
	    }
	    if (parf.exists()) {
		throw new IOException("Parent is not a directory");
	    }
	    ok = parf.mkdir();
	}
	catch (SecurityException ex) {
	    ex.printStackTrace();
	}

	if (!ok) {
	    ensureParentExists(parf);
	    if (!parf.mkdir()) {
		throw new IOException("Cannot create parent directory");
	    }
	    
	}
    }
}
