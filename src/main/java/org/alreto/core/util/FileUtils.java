package org.alreto.core.util;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
	Utility class for file name conversion.
 */
public class FileUtils {
	private FileUtils() { }

	public static void setRoot(File r) throws IOException {
		// Only a canonical directory is accepted, and the canonical form is stored so relative
		// lookups and comparisons use a resolved path.
		if (!r.getCanonicalFile().isDirectory())
			throw new IOException("\"" + r + "\" is not a directory");
		root.set(r.getCanonicalFile());
	}
	
	public static File getRoot() {
		return root.get();
	}
	
	/** Get the absolute version of a file. If a relative file path is provided, the root is used to resolve the file. */ 
	public static File getAbsoluteFile(File file) throws IOException {
		return file.isAbsolute() ? file.getCanonicalFile() : new File(root.get(), file.getPath()).getCanonicalFile();
	}
	
  /** Create a file relative to the root from an absolute one. */
  public static File getRelativeFile(File file) throws IOException {
  	// Both paths are canonicalised before splitting so that symbolic links and ".." segments do
  	// not break the common-prefix match.
  	List<String> l1 = new ArrayList<String>(Arrays.asList(split(root.get().getCanonicalPath(), File.separatorChar)));
  	List<String> l2 = new ArrayList<String>(Arrays.asList(split(file.getCanonicalPath(), File.separatorChar)));

	  // remove equal heading
	  int off = 0;
	  while (off < l1.size() && off < l2.size() && (l1.get(off)).equals(l2.get(off))) off++;

	  StringBuilder sb = new StringBuilder();
	  // One ".." per root component past the shared prefix; with root /a/b and file /a/c/d the
	  // result is ../c/d.
	  for (int i1 = off; i1 < l1.size(); i1++) {
	    sb.append("..");
	    sb.append(File.separatorChar);
	  }
	  for (int i2 = off; i2 < l2.size(); i2++) {
	    sb.append(l2.get(i2));
	    if (i2 + 1 < l2.size())
		    sb.append(File.separatorChar);
	  }

	  // A file equal to the root yields an empty path, so "." is returned instead.
	  if (sb.length() == 0)
	    sb.append('.');

	  return new File(sb.toString());
  }
  
  public static boolean equals(File file1, File file2) throws IOException {
  	File f1 = getAbsoluteFile(file1);
  	File f2 = getAbsoluteFile(file2);
  	String p1 = f1.getPath();
  	String p2 = f2.getPath();
  	// On Mac OS X, paths are NFC-normalised before comparing, so that precomposed and decomposed
  	// forms of the same name compare equal.
  	if (System.getProperty("os.name").equals("Mac OS X")) {
  		p1 = Normalizer.normalize(p1, Normalizer.Form.NFC);
  		p2 = Normalizer.normalize(p2, Normalizer.Form.NFC);
  	}
  	return p1.equals(p2);
  }

	private static String[] split(String str, char sep) {
		// The array holds one more element than the number of separators; "/a/b" splits into "",
		// "a", "b", with an empty first element for the leading separator.
		int num = 1;
		for (int i = 0; i < str.length(); i++) if (str.charAt(i) == sep)
			num++;
	  String[] result = new String[num];
	  for (int ptr1 = 0, i = 0, ptr2 = 0; ptr2 <= str.length(); ptr2++) {
	    if (ptr2 == str.length() || str.charAt(ptr2) == sep) {
	      result[i++] = str.substring(ptr1, ptr2);
	      ptr1 = ptr2 + 1;
	    }
    }
    return result;
	}
	
	/**
	 * Inheritable, so a root set on one thread carries into threads it creates; it defaults to the
	 * canonical working directory.
	 */
	private static InheritableThreadLocal<File> root;
	static {
		root = new InheritableThreadLocal<File>() {
			@Override
			protected File initialValue() {
				try {
					return new File(".").getCanonicalFile();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
