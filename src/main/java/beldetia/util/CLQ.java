/*
 * Looks up command-line options. It scans args for option keys, wraps each matched run of tokens
 * in a Parameter, and can copy the values into a Properties object. When an option is absent, its
 * value can come from that Properties object instead. The used array, shared by every lookup and
 * by notUsed, marks consumed tokens so later calls skip them, which makes results depend on call
 * order.
 */
package beldetia.util;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

public class CLQ {

    /**
     * data[0] is the option name and the values follow it; with set true the values are joined by
     * single spaces and stored under property, so {"-n","3","4"} stores "3 4".
     */
    public static class Parameter {
        String[] data = null;

        protected Parameter(String[] data, Properties prop, String property, boolean set) {
            this.data = data;
            String tmp = "";

            if (set) {
                for (int i=1; i<data.length; i++)
                    tmp = tmp + data[i] + ((i<(data.length-1)) ? " " : "");
                prop.setProperty(property, tmp);
            }
        }

        /**
         * Counts values only, without the name slot.
         */
        public int size() { return data.length-1; }
        public String name() { return data[0]; }

        public int getInt() throws ArgumentException { return getInt(0); }
        public double getDouble() throws ArgumentException { return getDouble(0); }
        public String getString() throws ArgumentException { return getString(0); }

        /**
         * pos is zero-based over the values, so getInt(0) reads data[1]; a missing index or a
         * parse error becomes an ArgumentException naming the option.
         */
        public int getInt(int pos) throws ArgumentException {
            int ret = 0;
            try { ret = Integer.parseInt(data[pos+1]); }
            catch (Exception ex) { throw new ArgumentException("Error parsing "+name()); }
            return ret;
        }

        public double getDouble(int pos) throws ArgumentException {
            double ret = 0;
            try { ret = Double.parseDouble(data[pos+1]); }
            catch (Exception ex) { throw new ArgumentException("Error parsing "+name()); }
            return ret;
        }

        public String getString(int pos) throws ArgumentException {
            String ret = "";
            try { ret = data[pos+1]; }
            catch (Exception ex) { throw new ArgumentException("Error parsing "+name()); }
            return ret;
        }

    }

    boolean[] used = null;
    String[] args = null;
    Properties prop = null;

    public CLQ(String[] args, Properties prop) {
        this.args = args;
        this.prop = prop;
        used = new boolean[args.length];
        for (int i=0; i<used.length; i++) {
            used[i] = false;
        }
    }


    /**
     * Tries the key, then the alternate name, then the property, but the property only when
     * obligatory; the inner lookups pass obligatory false and so return null rather than throwing
     * when nothing matches.
     */
    public Parameter lookup(String key, String name, String property, int size, boolean obligatory, boolean overwrite) throws ArgumentException {
        Parameter ret = null;

        try {

            ret = lookup(key, property, size, false, overwrite);

        } catch (Exception ex) {   throw new ArgumentException("Parameter "+name+" missing."); }


        try {
            if (ret == null)
                ret = lookup(name, property, size, false, overwrite);
        } catch (Exception ex) { throw new ArgumentException("Parameter "+name+" missing."); }

        try {
           if (ret == null && obligatory) ret = readProperty(property, size);
        } catch (Exception ex) { throw new ArgumentException("Parameter "+name+" missing."); }

        return ret;
    }

    /**
     * size counts the key plus its values; the first occurrence that passes check is taken, its
     * size tokens are marked used, and name serves as the property key.
     */
    public Parameter lookup(String key, String name, int size, boolean obligatory, boolean overwrite_prop) throws ArgumentException  {
        int found = -1;

        for (int i=0; i<args.length; i++)
                        if (key.equals(args[i]) && check(args, i, size)) {
                                found = i;
                                break;
                        }

        if (found != -1) {
            for (int i=0; i<size; i++)
                used[found+i] = true;
            return new Parameter(copy(args, found, size), prop, name, overwrite_prop);
        }
        else {
            if (obligatory) throw new ArgumentException("Error reading "+key+".");
            return null;
        }
    }

        /**
         * Reads size tokens from a fixed position; if they fail check, the stored property is
         * returned when one exists, and used is neither read for marking nor changed here.
         */
        public Parameter lookup(int pos, int size, String name, boolean obligatory, boolean overwrite_prop) throws ArgumentException {
                if (check(args, pos, size)) {
                    return new Parameter(copy(args, pos, size), prop, name, overwrite_prop);
                }
                else {
                        if (prop.getProperty(name)!=null) {
                                return readProperty(name, size);
                        }
                        if (obligatory) throw new ArgumentException("Error reading parameter "+pos);
                        return null;
                }
        }



    /**
     * The run starts at the first unused token equal to key or name, or at the first unused token
     * at all when key or name is empty. It extends to the next used token or the end of args.
     */
    public Parameter lookup(String key, String name, String property, boolean obligatory, boolean overwrite) throws ArgumentException
    {
                int found = -1, advance = 0;

        for (int i=0; i<args.length; i++){
                        if (found == -1 && !used[i] && (key!=null&&key.equals(args[i]) || name!=null&&name.equals(args[i]) || (key!=null&&key.equals("")||name!=null&&name.equals("")))) found = i;
                        if (found != -1) {
                                if (used[i]) break;
                                advance++;
            }
                }

        if (found != -1) {
                        if (check(args, found, advance)) {
                                for (int i=found; i<found+advance; i++)
                            used[i] = true;
                                String[] sargs= null;
                                // When the run does not start with the key or name, which happens
                                // only in the empty-key case, a blank name slot is prepended so
                                // the values still start at index 1.
                                if (args[found].equals(key) || args[found].equals(name)) sargs = copy(args, found, advance);
                                else { sargs = new String[advance+1]; sargs[0] = ""; System.arraycopy(args, found, sargs, 1, advance); }
                                return new Parameter(sargs, prop, property, overwrite);
                        } else {
                                // advance counts every token of the run, name slot included, which
                                // matches readProperty's size convention.
                                if (prop.getProperty(property)!=null)
                                        return readProperty(property, advance);
                                if (obligatory) throw new ArgumentException("Error reading parameter "+found);
                                return null;
            }
        }
        else {
            if (obligatory) throw new ArgumentException("Parameter "+name+" missing.");
            return null;
        }
    }


    /**
     * Passes null as the key, so only the given key is matched, in the name role, and name becomes
     * the property key.
     */
    public Parameter lookup(String key, String name, boolean obligatory, boolean overwrite) throws ArgumentException {
        return lookup(null, key, name, obligatory, overwrite);
    }


    /**
     * size counts the name slot: size 2 takes the whole property value as one string, while larger
     * sizes split it on whitespace and leave unfilled slots null. The result never writes back to
     * prop.
     */
    public Parameter readProperty(String name, int size) throws ArgumentException {
        if (prop.getProperty(name) == null)
                throw new ArgumentException("Error reading "+name+" from property file.");
                String[] sarg = new String[size]; sarg[0] = name;
                if (size == 2) sarg[1] = prop.getProperty(name);
                else if (size>2) {
                        StringTokenizer st = new StringTokenizer(prop.getProperty(name));
                        for (int i=1; i<sarg.length; i++)
                                if (st.hasMoreTokens()) sarg[i] = st.nextToken();
                }
        return new Parameter(sarg, prop, name, false);
    }


    /**
     * Same as copy, but also nulls the taken range in source.
     */
    protected static String[] cut(String[] source, int begin, int size) {
                String[] ret = new String[size];
                System.arraycopy(source, begin, ret, 0, size);
                Arrays.fill(source, begin, begin+size, null);
                return ret;
    }

    protected static String[] copy(String[] source, int begin, int size) {
                String[] ret = new String[size];
                System.arraycopy(source, begin, ret, 0, size);
                return ret;
    }

    /**
     * A run passes when it fits in args, no token after the first looks like an option and its
     * last token is unused. An option here is "-" alone or "-" followed by a letter, so "-3"
     * passes. Inside the run, tokens may not switch from unused to used.
     */
    protected boolean check(String[] args, int pos, int size) {
        boolean ok = true;

                if (pos+size>args.length) return false;

                try {
            for (int i=pos; i<pos+size && ok; i++) {
                                // An empty token makes charAt throw; the catch below then rejects
                                // the run.
                                if (i>pos && args[i].charAt(0)=='-') if (args[i].length()==1 || Character.isLetter(args[i].charAt(1))) return false;
                                ok = (i==pos || used[i-1]==used[i] || (used[i-1] && !used[i]));
            }
                } catch (Exception ex) { ex.printStackTrace(); return false; }
        return ok && !used[pos+size-1];
    }

    /**
     * Returns the next unconsumed token and marks it used, so repeated calls walk the leftovers;
     * returns null once everything is used.
     */
    public String notUsed() {
        for (int i=0; i<used.length; i++)
            if (!used[i]) { used[i] = true; return args[i]; }
        return null;
    }


}
