/*
 * Registers plugin folders and commands in parallel Vectors, where one index ties a command to its
 * module name, folder, localized label, icon and the class whose properties bundle supplied the
 * label, and likewise ties a folder to its label and class. Callers set the default locales with
 * init before adding anything, because addFolder and addCommand look the label up at once through
 * getResourceBundle. A command's folder must be added before the command. The getters read the
 * Vectors by index or by name, and custom writeObject and readObject persist each Vector since all
 * of them are transient.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.util.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommandPlugger implements Serializable {

    private static final long serialVersionUID = 2693596825215818164L;
    /**
     * True when the running version string starts with "1.1"; getResourceBundle then reads the
     * properties file directly and skips locale selection.
     */
    private static final boolean JAVA11 = System.getProperty("java.version").startsWith("1.1");
    /**
     * Comma-separated locale list handed to getResourceBundle; null until init is called, and
     * written to the stream only when set.
     */
    private transient String defaultLocales;
    /**
     * The following six Vectors are parallel: element i of each describes command i, so every
     * addition must append to all of them together.
     */
    private transient Vector commands;
    private transient Vector commandModNames;
    private transient Vector commandFolders;
    private transient Vector commandLabels;
    private transient Vector commandIcons;
    private transient Vector commandPluggerClasses;
    /**
     * Parallel folder Vectors: element i of each describes folder i, stored as its full path such
     * as "/a/b".
     */
    private transient Vector folders;
    private transient Vector folderLabels;
    private transient Vector folderPluggerClasses;
    /**
     * Class of this type, loaded lazily by getResourceBundle through loadClass and used as the
     * anchor for Environment.getResourceAsStream.
     */
    static Class commandPluggerClass;

    /**
     * Starts with empty Vectors so add and get calls work before init; defaultLocales stays null
     * until init.
     */
    public CommandPlugger() {
        this.clear();
    }

    public void init(String defaultLocales) {
        this.defaultLocales = defaultLocales;
    }

    /**
     * Replaces all nine Vectors with new empty ones, dropping every folder and command at once so
     * the parallel indexes stay aligned.
     */
    protected final void clear() {
        this.folders = new Vector();
        this.folderLabels = new Vector();
        this.folderPluggerClasses = new Vector();
        this.commands = new Vector();
        this.commandModNames = new Vector();
        this.commandFolders = new Vector();
        this.commandLabels = new Vector();
        this.commandIcons = new Vector();
        this.commandPluggerClasses = new Vector();
    }

    /**
     * A duplicate command name is rejected before any Vector is touched. The label comes from the
     * bundle of pluggerClass under the key equal to the command name. A null icon is stored as
     * Boolean.FALSE, which getCommandIcon turns back into null.
     */
    protected final void addCommand(String command, String moduleName, Object icon, String folder, Class pluggerClass) {
        if (this.commands.contains(command)) {
            throw new IllegalArgumentException(new StringBuffer().append("Command \"").append(command).append("\" already added").toString());
        } else {
            // A folder of zero or one characters means the root and is stored as ""; a longer one
            // must match a folder already added, e.g. "/a" after addFolder("/a", ...).
            if (folder.length() > 1) {
                if (!this.folders.contains(folder)) {
                    throw new IllegalArgumentException(new StringBuffer().append("Cannot add command to unknown folder \"").append(folder).append("\"").toString());
                }

                this.commandFolders.addElement(folder);
            } else {
                this.commandFolders.addElement("");
            }

            this.commands.addElement(command);
            this.commandModNames.addElement(moduleName);
            // The label key is the command string itself, read from the properties of pluggerClass
            // in the locale getResourceBundle picks.
            ResourceBundle bundle = getResourceBundle(pluggerClass.getName(), this.defaultLocales);
            this.commandLabels.addElement(bundle.getString(command));
            this.commandIcons.addElement(icon != null ? icon : Boolean.FALSE);
            this.commandPluggerClasses.addElement(pluggerClass);
        }
    }

    /**
     * For "/a/b" the loop reaches the separator at i = 2 and requires "/a" to be registered; the
     * separator at index 0 is never checked. Adding a folder that already exists changes nothing.
     * The folder string must be non-empty for charAt(0).
     */
    protected final void addFolder(String folder, Class pluggerClass) throws IllegalArgumentException {
        // the first character is the path separator; every parent folder must already exist
        char separator = folder.charAt(0);

        for (int i = 1; i < folder.length(); ++i) {
            if (folder.charAt(i) == separator) {
                String parent = folder.substring(0, i);
                if (!this.folders.contains(parent)) {
                    throw new IllegalArgumentException(new StringBuffer().append("Cannot add unnamed folder \"").append(folder).append("\"").toString());
                }
            }
        }

        // Only new paths grow the three folder Vectors, so they stay the same length; the label
        // key is the full path.
        if (!this.folders.contains(folder)) {
            this.folders.addElement(folder);
            ResourceBundle bundle = getResourceBundle(pluggerClass.getName(), this.defaultLocales);
            this.folderLabels.addElement(bundle.getString(folder));
            this.folderPluggerClasses.addElement(pluggerClass);
        }

    }

    public final int getCommandCount() {
        return this.commands.size();
    }

    public final String getCommand(int index) {
        return (String) this.commands.elementAt(index);
    }

    public final String getCommandLabel(int index) {
        return (String) this.commandLabels.elementAt(index);
    }

    /**
     * Boolean entries are the placeholders addCommand stores for a missing icon, so they come back
     * as null.
     */
    public final Object getCommandIcon(int index) {
        Object icon = this.commandIcons.elementAt(index);
        return icon instanceof Boolean ? null : icon;
    }

    /**
     * Lookups by name return null for an unknown command instead of throwing, unlike the index
     * getters, which fail on an out-of-range index.
     */
    public final String getCommandFolder(String command) {
        int index = this.commands.indexOf(command);
        return index >= 0 ? (String) this.commandFolders.elementAt(index) : null;
    }

    public final Class getCommandPluggerClass(int index) {
        return (Class) this.commandPluggerClasses.elementAt(index);
    }

    public final int getFolderCount() {
        return this.folders.size();
    }

    public final String getFolderName(int index) {
        return (String) this.folders.elementAt(index);
    }

    public final String getFolderLabel(int index) {
        return (String) this.folderLabels.elementAt(index);
    }

    /**
     * Same null-for-unknown rule as getCommandFolder, looked up by the folder's full path.
     */
    public final String getFolderLabel(String folder) {
        int index = this.folders.indexOf(folder);
        return index >= 0 ? this.getFolderLabel(index) : null;
    }

    public final Class getFolderPluggerClass(int index) {
        return (Class) this.folderPluggerClasses.elementAt(index);
    }

    /**
     * Reloads the bundle on each call from the folder's plugger class name and the default
     * locales; nothing is cached here.
     */
    public final ResourceBundle getFolderPluggerRC(int index) {
        return getResourceBundle(this.getFolderPluggerClass(index).getName(), this.defaultLocales);
    }

    public final ResourceBundle getFolderPluggerRC(String folder) {
        int index = this.folders.indexOf(folder);
        return index >= 0 ? this.getFolderPluggerRC(index) : null;
    }

    public final ResourceBundle getCommandPluggerRC(int index) {
        return getResourceBundle(this.getCommandPluggerClass(index).getName(), this.defaultLocales);
    }

    public final String getModuleName(String command) {
        int index = this.commands.indexOf(command);
        return index >= 0 ? (String) this.commandModNames.elementAt(index) : null;
    }

    /**
     * Loads the properties bundle called name and, outside the "1.1" runtime, may reload it for a
     * locale picked from a comma-separated list. A missing file prints a message and ends the
     * process with System.exit(1) instead of throwing.
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        ResourceBundle bundle = null;
        if (JAVA11) {
            try {
                // Turns the class name into a resource path, e.g. "a.b.C" becomes
                // "/a/b/C.properties", read relative to this class.
                String path = new StringBuffer().append("/").append(name.replace('.', '/')).append(".properties").toString();
                InputStream stream = Environment.getResourceAsStream(commandPluggerClass == null?(commandPluggerClass = loadClass("beldetia.marvin.plugin.CommandPlugger")):commandPluggerClass, path);
                if (stream == null) {
                    throw new IOException();
                }

                return new PropertyResourceBundle(stream);
            } catch (IOException e) {
                System.err.println(new StringBuffer().append(name).append(".properties cannot be loaded").toString());
                System.exit(1);
            }
        } else {
            try {
                // The base bundle is loaded with an empty locale first so its optional LOCALES
                // entry can be read.
                bundle = ResourceBundle.getBundle(name, new Locale("", ""));
            } catch (MissingResourceException e) {
                System.err.println(new StringBuffer().append(name).append(".properties not found").toString());
                System.exit(1);
            }
        }

        try {
            // A LOCALES entry in the base bundle overrides the locales argument.
            locales = bundle.getString("LOCALES");
        } catch (MissingResourceException e) {
            // no LOCALES entry: keep the given locales
        }

        // Picks the first list entry whose underscore-separated parts equal the default locale's
        // language, country and variant in order, then fills the unmatched parts with "". Example:
        // default en_US with list "de,en" skips "de", matches "en" with i = 1, and loads name for
        // Locale("en", "", ""). With no match the base bundle is returned.
        if (locales != null && !JAVA11) {
            String[] localeParts = new String[3];
            Locale defaultLocale = Locale.getDefault();
            localeParts[0] = defaultLocale.getLanguage();
            localeParts[1] = defaultLocale.getCountry();
            localeParts[2] = defaultLocale.getVariant();
            StringTokenizer localeTokenizer = new StringTokenizer(locales, ",");

            while (localeTokenizer.hasMoreTokens()) {
                String locale = localeTokenizer.nextToken();
                StringTokenizer partTokenizer = new StringTokenizer(locale, "_");
                boolean matches = true;

                int i;
                for (i = 0; partTokenizer.hasMoreTokens(); ++i) {
                    // Every part is compared even after a mismatch; matches stays false once any
                    // part differs.
                    matches &= partTokenizer.nextToken().equals(localeParts[i]);
                }

                if (matches) {
                    while (i < 3) {
                        localeParts[i++] = "";
                    }

                    return ResourceBundle.getBundle(name, new Locale(localeParts[0], localeParts[1], localeParts[2]));
                }
            }
        }

        return bundle;
    }

    /**
     * Writes the size first and then each element, so deserializeVec knows how many objects to
     * read back.
     */
    private static void serializeVec(Vector vector, ObjectOutputStream stream) throws IOException {
        stream.writeInt(vector.size());

        for (int i = 0; i < vector.size(); ++i) {
            stream.writeObject(vector.elementAt(i));
        }

    }

    private static Vector deserializeVec(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int size = stream.readInt();
        Vector vector = new Vector();

        for (int i = 0; i < size; ++i) {
            vector.addElement(stream.readObject());
        }

        return vector;
    }

    /**
     * Stream layout: version byte 0, an int whose lowest bit says defaultLocales follows, then the
     * nine Vectors in a fixed order that readObject must mirror exactly.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        byte version = 0;
        stream.writeByte(version);
        int flags = this.defaultLocales != null ? 1 : 0;
        stream.writeInt(flags);
        if ((flags & 1) != 0) {
            stream.writeObject(this.defaultLocales);
        }

        serializeVec(this.folders, stream);
        serializeVec(this.folderLabels, stream);
        serializeVec(this.folderPluggerClasses, stream);
        serializeVec(this.commands, stream);
        serializeVec(this.commandLabels, stream);
        serializeVec(this.commandIcons, stream);
        serializeVec(this.commandPluggerClasses, stream);
        serializeVec(this.commandFolders, stream);
        serializeVec(this.commandModNames, stream);
    }

    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        // Versions above 0 are refused with an IOException; version 0 reads fields in the same
        // order writeObject wrote them.
        byte version = stream.readByte();
        if (version > 0) {
            throw new IOException(new StringBuffer().append("Cannot deserialize plugger with future version (").append(version).append(")").toString());
        } else {
            int flags = stream.readInt();
            // Without the flag, defaultLocales keeps its default null.
            if ((flags & 1) != 0) {
                this.defaultLocales = (String) stream.readObject();
            }

            this.folders = deserializeVec(stream);
            this.folderLabels = deserializeVec(stream);
            this.folderPluggerClasses = deserializeVec(stream);
            this.commands = deserializeVec(stream);
            this.commandLabels = deserializeVec(stream);
            this.commandIcons = deserializeVec(stream);
            this.commandPluggerClasses = deserializeVec(stream);
            this.commandFolders = deserializeVec(stream);
            this.commandModNames = deserializeVec(stream);
        }
    }

    /**
     * Used by getResourceBundle to load this class by name; a ClassNotFoundException surfaces as a
     * NoClassDefFoundError carrying its message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
