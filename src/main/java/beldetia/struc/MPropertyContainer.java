/*
 * Stores named values with case-insensitive lookup while keeping each key's first spelling and
 * insertion order. A Vector holds the keys as given, and a Hashtable maps each lower-cased key to
 * its value. Both start null and are built lazily by setObject, which keeps the two in step.
 * writeExternal walks the keys through size and getKey to write a count followed by key/value
 * pairs, and readExternal reads them back in that order.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An object to keep properties `(key,value)'.
 */
public class MPropertyContainer implements Cloneable, Serializable {
    private static final long serialVersionUID = -2575268570438177098L;

    /**
     * Keys in the order first added, spelled as in that first call; null until a property is set.
     */
    private transient Vector      propertyKeys;
    /**
     * Maps lower-cased keys to values; set back to null when its last entry is removed.
     */
    private transient Hashtable   properties;

    public MPropertyContainer() {
        propertyKeys = null;
        properties = null;
    }

    MPropertyContainer(MPropertyContainer source) {
        Vector srcKeys = source.propertyKeys;
        Hashtable srcProps = source.properties;
        // Vector and Hashtable clones are shallow, so the copy gets its own key list and table but
        // shares the value objects with the source.
        propertyKeys = srcKeys == null ? null : (Vector)srcKeys.clone();
        properties = srcProps == null ? null : (Hashtable)srcProps.clone();
    }

    public void clear() {
        if (propertyKeys != null) {
            propertyKeys.removeAllElements();
            propertyKeys = null;
        }
        properties = null;
    }

    public int size() {
        int retval = 0;
        if (propertyKeys != null) {
            retval = propertyKeys.size();
        }
        return retval;
    }

    public Enumeration getKeys() {
        Vector v = propertyKeys;
        if (v == null) {
            v = new Vector();
        }
        return v.elements();
    }

    public String getKey(int ix) {
        if (propertyKeys != null) {
            return (String)propertyKeys.elementAt(ix);
        }
        return null;
    }

    public String getString(String key) {
        if (properties != null) {
            // Lower-casing the key makes lookup case-insensitive; a missing key or an empty
            // container yields null.
            Object obj = properties.get(key.toLowerCase());
            if (obj != null) {
                return obj.toString();
            }
        }
        return null;
    }

    public Object getObject(String key) {
        if (properties != null) {
            return properties.get(key.toLowerCase());
        }
        return null;
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    /**
     * Sets a typed property such as <code>MIntegerProp</code>; getString gives its text.
     */
    public void set(String key, Object value) {
        setObject(key, value);
    }

    public void setObject(String key, Object value) {
        String keyLc = key.toLowerCase();
        if (value == null) {
            if (properties != null) {
                // A change in table size shows the key existed, so the key list is touched only on
                // a real removal; findKey ignores case, so removing "NAME" drops a key stored as
                // "Name".
                int cnt0 = properties.size();
                properties.remove(keyLc);
                if (properties.size() != cnt0) {
                    // It was removed.
                    int ix = findKey(key);
                    if (ix >= 0 && propertyKeys != null) {
                        propertyKeys.removeElementAt(ix);
                    }
                }
                if (properties.size() == 0) {
                    properties = null; // Release property table.
                }
            }
        } else {
            if (properties == null) {
                properties = new Hashtable();
            }
            int cnt0 = properties.size();
            properties.put(keyLc, value);
            // The size grows only for a new key, and replacing a value keeps the first spelling:
            // setObject("Name","a") then setObject("NAME","b") leaves the key "Name" mapping to
            // "b".
            if (properties.size() != cnt0) {
                // There were changes.
                int ix = findKey(key);
                if (ix < 0) {
                    if (propertyKeys == null) {
                        propertyKeys = new Vector();
                    }
                    propertyKeys.addElement(key);
                }
            }
        }
    }

    public Object clone() {
        return new MPropertyContainer(this);
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        // Expects the layout writeExternal produces: an int count, then that many key and value
        // objects.
        int cnt = in.readInt();
        if (cnt != 0) {
            propertyKeys = new Vector();
            properties = new Hashtable();
        }
        for (; cnt > 0; --cnt) {
            String key = (String)in.readObject();
            Object value = in.readObject();
            propertyKeys.addElement(key);
            properties.put(key.toLowerCase(), value);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        int cnt = size();
        out.writeInt(cnt);
        for (int ix = 0; ix < cnt; ++ix) {
            String key = getKey(ix);
            Object value = getObject(key);
            out.writeObject(key);
            out.writeObject(value);
        }
    }

    /**
     * Searches from the end, ignoring case, and returns -1 when the key is absent.
     */
    private int findKey(String key) {
        if (propertyKeys != null) {
            for (int ix = propertyKeys.size()-1; ix >= 0; --ix) {
                if (((String)propertyKeys.elementAt(ix))
                            .equalsIgnoreCase(key)) {
                    return ix;
                }
            }
        }
        return -1;
    }

}
