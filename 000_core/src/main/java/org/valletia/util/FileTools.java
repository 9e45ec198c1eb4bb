/*
 * Small file helpers: existence checks, canonical paths, extension-filtered listings, and
 * whole-file reads and writes. There is also line reading from standard input. Read failures give
 * null, or an empty array for listings, rather than exceptions, except where a method declares
 * IOException. The stdin reader is created once and shared by every call.
 */
package org.valletia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

/**
*** File tools
**/
public class FileTools
{

    // ------------------------------------------------------------------------

    private static BufferedReader stdin = null;

    public static boolean isFile(String path)
    {
        return (path != null) && new File(path).isFile();
    }

    /* the canonical file (the file as given if that fails) */
    public static File getRealFile(File file)
    {
        try {
            return (file != null)? file.getCanonicalFile() : null;
        } catch (IOException ioe) {
            return file;
        }
    }

    /* the files in 'dir' with one of the extensions (all files when null), sorted; 'recurse' into folders */
    public static File[] getFiles(File dir, String ext[], boolean recurse)
    {
        // listFiles gives null for a non-directory or an I/O error, and that gives an empty array.
        File list[] = (dir != null)? dir.listFiles() : null;
        if (list == null) {
            return new File[0];
        }
        // Entries are sorted by path, so a subfolder's files appear at that folder's place in the
        // result.
        Arrays.sort(list);
        File files[] = new File[0];
        for (File f : list) {
            if (f.isDirectory()) {
                if (recurse) {
                    for (File sf : FileTools.getFiles(f, ext, true)) { files = ListTools.add(files, sf); }
                }
                continue;
            }
            boolean match = (ext == null);
            // Extensions match case-insensitively with a dot added: "jpg" matches "A.JPG" but not
            // "ajpg". An empty array matches nothing.
            for (int i = 0; !match && (i < ext.length); i++) {
                match = StringTools.endsWithIgnoreCase(f.getName(), "." + ext[i]);
            }
            if (match) {
                files = ListTools.add(files, f);
            }
        }
        return files;
    }

    // ------------------------------------------------------------------------

    /* the file's bytes, null if it cannot be read */
    public static byte[] readFile(File file)
    {
        try {
            // Returns null without logging for a null path or a non-file, and logs only on
            // IOException.
            return ((file != null) && file.isFile())? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException ioe) {
            Print.logError("Unable to read file: " + file + " [" + ioe + "]");
            return null;
        }
    }

    public static byte[] readStream(InputStream in)
        throws IOException
    {
        // Reads to end of stream and leaves in open.
        return in.readAllBytes();
    }

    /* one line typed on stdin (IOException at its end) */
    public static String readLine_stdin()
        throws IOException
    {
        // One reader is kept because a BufferedReader reads ahead, and a new one per call could
        // lose input already buffered.
        if (FileTools.stdin == null) {
            FileTools.stdin = new BufferedReader(new InputStreamReader(System.in));
        }
        String line = FileTools.stdin.readLine();
        if (line == null) {
            throw new IOException("End of input");
        }
        return line;
    }

    public static void writeFile(byte data[], File file)
        throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // null data writes an empty file, and an existing file is truncated.
            out.write((data != null)? data : new byte[0]);
        }
    }

    /* the file 'name' in the folder 'dir' */
    public static File toFile(String dir, String name)
    {
        return new File(dir, name);
    }

}
