/*
 * Keeps one shared record of license keys and product groups, and counts calls made without a
 * valid key. The constructor loads group mappings from a bundled resource. It then loads keys from
 * the bundled key file and from the user's dotfile of the same name, and uses the older file name
 * only if no keys were found. checkLicense accepts a key that matches either the class entry or
 * its group entry. register hands out an index into the call counters, or -1 for licensed classes,
 * and call uses that index to count uses until the limit is passed.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/***************************************************************
** LicenseManager
**
** DESCRIPTION:
** Properties handler for licenses and property/license
** sharing.
***************************************************************/

public class LicenseManager {
    
    private static final String LICENSE_KEY_FILE = "licenses.dat";
    private static final String LICENSE_KEY_FILE_OLD = "licenses.txt";
    private static final String LICENSE_GROUP_FILE = "g.dat";
    
	private static LicenseManager theLicenseManager = null;
	private Vector callCounters = new Vector();
    private Properties licenseKeys = new Properties();
    private Properties licenseGroups = new Properties();
    private boolean changed = false;
	
    /**
     * Strings with the six-character marker and at least 32 characters are transformed, and any
     * other string is returned unchanged. Characters 6 to 25 form the key and the rest, minus the
     * last six, is the payload. Each payload byte has the matching key byte (cycled) subtracted
     * inside a 96-value range starting at 32. For example, payload 40 and key 50 give 40-32-50 =
     * -42, which becomes 54 and then 86. It returns null if ASCII is unsupported.
     */
    private String megfejt(String s) {
        if (s.startsWith("$CxCr$") && s.startsWith("$CxCr$") && s.length() >= 32) {
            String ret = null;
            try {
                byte[] km = s.substring(6, 26).getBytes("ASCII");
                byte[] k = s.substring(26, s.length() - 6).getBytes("ASCII");
                
                for (int i = 0; i < k.length; i++) {
                    int c = k[i] - 32 - km[i % km.length];
                    while (c < 0) {
                        c += 96;
                    }
                    c += 32;
                    k[i] = (byte)c;
                }
                ret = new String(k, "ASCII");
            } catch (UnsupportedEncodingException e) {
            }
            return ret;
        } else {
            return s;
        }
    }
    
	/**
	 * Lazily creates the single shared instance; the lock keeps two threads from each building
	 * one.
	 */
	public static synchronized LicenseManager get() {
		if (theLicenseManager == null) {
			theLicenseManager = new LicenseManager();
		}
		return theLicenseManager;
	}

    private LicenseManager() {
        loadGroups();
        loadKeys(LICENSE_KEY_FILE);
        if (licenseKeys.isEmpty()) {
            loadKeys(LICENSE_KEY_FILE_OLD);
        }
    }
	
    /**
     * Keys from the bundled resource load first and the user's dotfile second, so a dotfile entry
     * replaces a bundled entry with the same class name. Untrusted environments skip the file, and
     * a missing dotfile is ignored.
     */
    private void loadKeys(String fname) {
        InputStream in = Environment.getResourceAsStream(
            LicenseManager.class, "/beldetia/" + fname
        );
        if (in != null) {
            load(in);
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (!Environment.UNTRUSTED) {
            InputStream personal = null;
                try {
                File f = DotfileUtil.getDotFile(fname);
                personal = new FileInputStream(f);
                load(personal);
                try {
                    personal.close();
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e) {
            }
        
        }
    }

    private void loadGroups() {
        InputStream in = Environment.getResourceAsStream(
            LicenseManager.class, "/beldetia/" + LICENSE_GROUP_FILE
        );
        if (in != null) {
            int read = 0;
            byte[] e = new byte[50];
            StringBuffer sb = new StringBuffer();

            try {
                // Reads in 50-byte chunks until end of stream, then transforms the whole text and
                // splits it into comma-separated name=group pairs.
                while ((read = in.read(e)) != -1) {
                    sb.append(new String(e, 0, read, "ASCII"));
                }
                in.close();
            } catch (IOException ee) {
                System.err.println("Could not load license groups.");
                return;
            }
            String s = megfejt(new String(sb));

            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                int eq = t.indexOf("=");
                String k = t.substring(0, eq);
                String v = t.substring(eq + 1);
                licenseGroups.put(k, v);
            }
        }
    }
    
    public final void load(InputStream in) {
        try {
            licenseKeys.load(new BufferedInputStream(in));
            in.close();
        } catch (IOException e) {
            System.err.println(
                "Could not load license key file: " +
                DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath()
            );
            System.err.println(e);
        }
    }

	/**
	 * Writes to the user's dotfile only when keys changed since the last save and the environment
	 * is not untrusted. A write failure is rethrown as LicenseException.
	 */
	public final synchronized void save() {
	    if (!Environment.UNTRUSTED && changed) {
            try {
        		OutputStream out = DotfileUtil.create(LICENSE_KEY_FILE);
        		licenseKeys.store(out, "license keys");
        		out.close();
                changed = false;
            } catch (IOException e) {
                throw new LicenseException(
                    "Could not save license key file: " + 
                    DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath()
                );
            }
        }
    }
    
    public final void setLicense(Class cl, String key) {
        setLicense(cl.getName(), key);
    }
    
    public final synchronized void setLicense(String className, String key) {
        licenseKeys.put(className, key);
        changed = true;
    }
    
    public boolean isEmpty() {
        return licenseKeys.isEmpty();
    }
    
    public final String getUserLicense(Class cl) {
        return getUserLicense(cl.getName());
    }
    
    /**
     * A key stored under the class's group name takes precedence over one stored under the class
     * name.
     */
    public final synchronized String getUserLicense(String className) {
        String result = null;
        String group = licenseGroups.getProperty(className);
        if (group != null) {
            result = licenseKeys.getProperty(group);
        }
        if (result == null) {
            result = licenseKeys.getProperty(className);
        }
        return result;
    }
    
	public final boolean checkLicense(Class cl, String key) {
        return checkLicense(cl.getName(), key);
	}

	public final synchronized boolean checkLicense(String className, String key) {
		// A null key counts as licensed, and an empty key never does.
		if (key == null) {
			return true;
		} else if (key.length() == 0) {
            return false;
        }
        if (key.equals(licenseKeys.getProperty(className))) {
            return true;
        }
        String groupName = licenseGroups.getProperty(className);
        if (groupName != null) {
            if (key.equals(licenseKeys.getProperty(groupName))) {
                return true;
            }
        }
		return false;
	}

	public final int register(Class cl, int maxCalls) {
		return register(cl, "", maxCalls);
	}

	/**
	 * The default product name is the class name after its last dot, so a.b.Foo becomes Foo.
	 */
	public final int register(Class cl, String key, int maxCalls) {
		String name = cl.getName();
        name = name.substring(name.lastIndexOf(".") + 1);
		return register(cl, key, maxCalls, name);
	}

	/**
	 * Returns -1 for a licensed class so that call does nothing. An already registered class gets
	 * its existing counter index back, and maxCalls from the later call is ignored. Otherwise a
	 * new counter is appended and its index returned.
	 */
	public final synchronized int register(Class cl, String key, int maxCalls, String prodName) {
	    if (checkLicense(cl, key)) {
			return -1;
        }
		for (int i = callCounters.size() - 1; i >= 0; i--) {
			if (((CallCounter)callCounters.elementAt(i)).cl.equals(cl)) {
				return i;
			}
		}
		callCounters.addElement(new CallCounter(cl, prodName, maxCalls));
		return callCounters.size() - 1;
	}

	public final void call(int callID) throws LicenseException {
		if (callID != -1) {
			((CallCounter)callCounters.elementAt(callID)).call();
		}
	}

	public final void call(int callID, int step) throws LicenseException {
		if (callID != -1) {
			((CallCounter)callCounters.elementAt(callID)).call(step);
		}
	}
	
	class CallCounter {
		private Class cl = null;
		private String appName = null;
		private int maxCount = 0;
		private int counter = 0;

		public CallCounter(Class cl, String appName, int maxCount) {
			this.cl = cl;
			this.appName = appName;
			this.maxCount = maxCount;
		}

		private String getExceptionMessage(){
			String s1 = "No valid license key has been found for " + appName + ".";
			String s2 = "The maximal number of calls (" + maxCount + ") without a license key has been reached.";
			String s3 = "Please contact sales@vendor.example to obtain a license key.";
			String s4 = "Students and academic researchers can obtain license keys for free";
			String s5 = "through our Academic Package, for more information";
			String s6 = "please visit: http://www.vendor.example.";
			return (s1 + "\n" + s2 + "\n\n" + s3 + "\n" + s4 + "\n" + s5 + "\n" + s6);
		}

		public void call() throws LicenseException {
			call(1);
		}

		/**
		 * The count grows only while it is at or below the limit, and the exception is thrown once
		 * it is over. With a limit of 3 and steps of 1, calls one to three pass and the fourth
		 * throws, as does every later call.
		 */
		public synchronized void call(int step) throws LicenseException {
			if (counter <= maxCount) counter += step;
			if (counter > maxCount) {
				throw new LicenseException(getExceptionMessage());
			}
		}
	}

}
