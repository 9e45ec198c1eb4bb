/*
 * Holds string key/value pairs in an OrderedMap. One of three constructors fills it, from a file,
 * from a stream or from command-line arguments. File and stream input is read in full, decoded as
 * UTF-8 and parsed line by line, while command-line input is parsed token by token. getString and
 * hasProperty read the pairs, setString changes or removes them, and toStringArray writes the
 * current pairs back out as "key=value" arguments in the map's key order.
 */
package org.valletia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

/**
*** A set of runtime properties: from a "key=value" file or stream ('#' comments), or from
*** command-line arguments ("-key=value", "-key:value", "-flag")
**/
public class RTProperties
{

    // ------------------------------------------------------------------------

    private OrderedMap<String,String> props = new OrderedMap<String,String>();
    private File                      file  = null;

    public RTProperties()
    {
        super();
    }

    /* properties of a "key=value" file (empty when the file cannot be read) */
    public RTProperties(File file)
    {
        this();
        this.file = file;
        // A missing path or a directory is skipped without a message: the properties stay empty,
        // but getFile still returns the path.
        if ((file != null) && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                // An IOException is logged, not thrown. Because load parses only after the whole
                // stream has been read, a failed read leaves the properties empty.
                this.load(in);
            } catch (IOException ioe) {
                Print.logError("Unable to read properties file: " + file + " [" + ioe + "]");
            }
        }
    }

    public RTProperties(InputStream in)
    {
        this();
        try {
            // The stream is not closed here, so the caller keeps ownership of it.
            this.load(in);
        } catch (IOException ioe) {
            Print.logError("Unable to read properties: " + ioe);
        }
    }

    /* command-line arguments: "-key=value", "-key:value", or "-flag" (= "true") */
    public RTProperties(String argv[])
    {
        this();
        for (int i = 0; (argv != null) && (i < argv.length); i++) {
            String a = StringTools.trim(argv[i]);
            // Tokens without a leading dash, such as positional values, are ignored.
            if (!a.startsWith("-")) {
                continue;
            }
            // All leading dashes are removed, so "--port=80" and "-port=80" both give the key
            // "port".
            a = a.replaceFirst("^-+", "");
            int e = a.indexOf('='), c = a.indexOf(':');
            int p = (e < 0)? c : ((c < 0)? e : Math.min(e, c));
            // p > 0 requires a non-empty key. A token with no separator is a flag, so "-debug"
            // stores debug=true.
            if (p > 0) {
                this.props.put(a.substring(0, p), a.substring(p + 1));
            } else if (!a.isEmpty()) {
                this.props.put(a, "true");
            }
        }
    }

    private void load(InputStream in)
        throws IOException
    {
        // The whole stream is held in memory before any line is parsed.
        String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        for (String line : StringTools.split(text, '\n')) {
            String l = line.trim();
            int p = l.indexOf('=');
            // Lines without '=' and lines that start with '=' are skipped. Only the first '='
            // splits, and both sides are trimmed, so "x = y=z" gives the key "x" and the value
            // "y=z".
            if (l.isEmpty() || l.startsWith("#") || (p <= 0)) {
                continue;
            }
            this.props.put(l.substring(0, p).trim(), l.substring(p + 1).trim());
        }
    }

    /* the file these properties were read from (null if none) */
    public File getFile()
    {
        return this.file;
    }

    // ------------------------------------------------------------------------

    public Set<String> getPropertyKeys()
    {
        return this.props.keySet();
    }

    public boolean hasProperty(String key)
    {
        return (key != null) && this.props.containsKey(key);
    }

    public boolean hasProperty(String keys[])
    {
        // Returns true if any one key is present. A null or empty array gives false.
        for (int i = 0; (keys != null) && (i < keys.length); i++) {
            if (this.hasProperty(keys[i])) { return true; }
        }
        return false;
    }

    public String getString(String key, String dft)
    {
        String v = (key != null)? this.props.get(key) : null;
        // A stored value is returned even when it is empty. 'dft' is used only when the key is
        // null or absent.
        return (v != null)? v : dft;
    }

    /* sets the value (null removes it) */
    public void setString(String key, String val)
    {
        if (key == null) {
            return;
        } else if (val == null) {
            this.props.remove(key);
        } else {
            this.props.put(key, val);
        }
    }

    /* as command-line arguments ("-key=value"; without the leading '-' when 'inclDash' is false) */
    public String[] toStringArray(boolean inclDash)
    {
        Vector<String> v = new Vector<String>();
        for (String k : this.props.keySet()) {
            // Each pair becomes one element; for example, port=80 gives "-port=80". The argv
            // constructor parses this form back.
            v.add((inclDash? "-" : "") + k + "=" + this.props.get(k));
        }
        return v.toArray(new String[v.size()]);
    }

}
