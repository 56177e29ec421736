/*
 * Applies a fixed set of tag edits to every file passed to process. setTag resolves each name to a
 * Field, converts the text to the field's type and stores it in changes, where null means removal.
 * process reads each file, applies every entry and writes the file back only when something
 * differed or the reader reported a Warning.
 */
package org.alreto.tagger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.alreto.db.AbstractField;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.ff.TrackReader;
import org.alreto.ff.TrackWriter;

class Tagger implements Action {

	private PrintStream out = System.out;
	/**
	 * Pending edits keyed by field; a null value marks that field for removal from each file.
	 */
	private FieldMap changes = new FieldMap();
	private int debug;
	private boolean dryrun;
	
	public void setOutput(PrintStream out) {
		this.out = out;
	}
	
	public void setDryRun(boolean dryrun) {
		this.dryrun = dryrun;
	}
	
	public void bumpDebug() {
		debug++;
	}
	
	@SuppressWarnings( "unchecked" )
	private static Object cast(Field f, Object o) {
		if (o == null) {
			return o;
		} else if (f.getType() == String.class) {
			return o.toString();
		} else if (f.getType() == Integer.class) {
			if (o instanceof Boolean) {
				return o == Boolean.TRUE ? 1 : 0;
			} else if (o instanceof Integer) {
				return o;
			} else if (o instanceof Number) {
				return ((Number)o).intValue();
			} else if (o instanceof String) {
				return Integer.valueOf((String)o);
			}
		} else if (f.getType() == Float.class) {
			if (o instanceof Float) {
				return o;
			} else if (o instanceof Number) {
				return ((Number)o).floatValue();
			} else if (o instanceof String) {
				return Float.valueOf((String)o);
			}
		} else if (f.getType() == Long.class) {
			if (o instanceof Number) {
				return ((Number)o).longValue();
			} else if (o instanceof String) {
				return Long.valueOf((String)o);
			}
		} else if (f.getType() == Boolean.class) {
			if (o instanceof Boolean) {
				return o;
			} else if (o instanceof Number) {
				int v = ((Number)o).intValue();
				return v == 0 ? Boolean.FALSE : Boolean.TRUE;
			} else if (o instanceof String) {
				return Boolean.valueOf((String)o);
			}
		}
		throw new ClassCastException("Can't convert " + o.getClass().getName() + " " + o + " to " + f.getType().getName() + " for '" + f.getName().toLowerCase() + "'");
	}
    
    @SuppressWarnings( "unchecked" )
	void setTag(String key, String value) {
    	AbstractField field = Field.getByName(key);
    	if (field instanceof Field) {
    		if (value == null || value.length() == 0) {
    			changes.putUntyped((Field)field, null);
    		} else {
        		changes.putUntyped((Field)field, cast((Field)field, value));
    		}
    	} else {
			throw new IllegalArgumentException("Unknown field \"" + key + "\"");
    	}
    }
	
    public void process(File file) throws IOException {
    	TrackReader reader = TrackReader.getTrackReader(file);
		if (reader instanceof TrackWriter) {
			FieldMap map = reader.read(file);
			// A Warning from the reader forces a rewrite even when no edit differs.
			boolean changed = (map.get(Field.Warning) != null);
			for (Iterator<Map.Entry<Field<?>, Object>> i = changes.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<Field<?>, Object> e = i.next();
				Field field = e.getKey();
				Object value = e.getValue();
				if (value == null) {
					// A removal only counts as a change when the file actually had the field.
					if ((value = map.remove(field)) != null) {
						changed = true;
						if (debug > 1) {
							out.println("## Removed " + field.getName() + " value \"" + value + "\"");
						}
					}
				} else {
					@SuppressWarnings("unchecked")
					Object oldvalue = map.putUntyped(field, value);
					// Setting a field to the value the file already holds triggers no write; an
					// absent previous value counts as a change.
					if (!value.equals(oldvalue)) {
						changed = true;
						if (debug > 1) {
							out.println("## Changed " + field.getName() + " from \"" + oldvalue + "\" to \"" + value + "\"");
						}
					}
				}
			}
			// With dryrun the update is reported but not written; a failed write falls through to
			// the Processed line at debug above 0.
			if (changed && (dryrun || ((TrackWriter)reader).write(file, map))) {
				out.println("# Updated \"" + file + "\"");
			} else if (debug > 0) {
				out.println("# Processed \"" + file + "\"");
			}
		} else {
			out.println("# WARNING: No writer for \"" + file + "\"");
		}
    }

	public void close() {
	}
}
