/*
 * Runs a user JavaScript over each audio file's tags through the javax.script engine, then writes
 * the file back or renames it when the script changed something. setScript builds the engine and
 * evaluates the bundled init.js resource followed by the user script. The script's before function
 * receives the chosen function name from setScript if a name was already set, and from every
 * setFunction call made after the engine exists. process calls the script's action function once
 * per file with a Track wrapper, and close calls after. Track exposes the tag FieldMap as bean
 * getters and setters whose tag getters report missing values as "", 0 or false, and it records
 * whether any setter really altered a value, which process uses to decide whether to write.
 */
package org.alreto.tagger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.alreto.core.util.FileUtils;
import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.ff.TrackReader;
import org.alreto.ff.TrackWriter;

class Scripter implements Action {

	/**
	 * Receives all progress lines and stack traces; setScript also hands it to the script as
	 * __out, so it must be set before setScript to reach the script.
	 */
	private PrintStream out = System.out;
	/**
	 * Name passed as the first argument to the script's before, action and after functions; it may
	 * stay null.
	 */
	private String function;
	private ScriptEngine engine;
	/**
	 * Verbosity level: above 0 reports skipped files, above 1 logs every field change made through
	 * Track.
	 */
	private int debug;
	/**
	 * When set, writes and renames are reported but not performed.
	 */
	private boolean dryrun;
	private boolean caseinsensitive;
	/**
	 * When set, a rename is printed as a shell mv command instead of being carried out.
	 */
	private boolean printrename;
	
	public void setOutput(PrintStream out) {
		this.out = out;
	}
	
	public void setCaseInsensitive(boolean caseinsensitive) {
		this.caseinsensitive = caseinsensitive;
	}
	
	public void setPrintRename(boolean print) {
		this.printrename = print;
	}
	
	public void setDryRun(boolean dryrun) {
		this.dryrun = dryrun;
	}
	
	public void bumpDebug() {
		debug++;
	}
	
	/**
	 * Maps a tag value to what the script should see. The key "imagedata" yields the embedded
	 * picture bytes read from the file at ImageOffset for ImageLength bytes, or "" when either
	 * field is absent or reading fails. A Field with no value yields its type's empty default ("",
	 * false or 0), and anything else passes through unchanged.
	 */
	private Object javaToJS(Object key, FieldMap fieldmap, File file, Object o) {
		if (key.equals("imagedata")) {
			Number offset = fieldmap.get(Field.ImageOffset);
			Number length = fieldmap.get(Field.ImageLength);
			if (offset != null && length != null) {
				ByteBuffer buf = ByteBuffer.allocate(length.intValue());
				FileChannel in = null;
				try {
					in = new FileInputStream(FileUtils.getAbsoluteFile(file)).getChannel();
					in.position(offset.longValue());
					in.read(buf);
					return buf;
				} catch (IOException e) {
					// A read failure is printed to the output stream and falls through to the
					// empty-string result below.
					e.printStackTrace(out);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return "";
		} else if (key instanceof Field && o == null) {
			Class<?> type = ((Field)key).getType();
			if (type == String.class) {
				return "";
			} else if (type == Boolean.class) {
				return Boolean.FALSE;
			} else {
				return 0;
			}
		} else {
			return o;
		}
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
				// Non-numeric text makes Integer.valueOf throw NumberFormatException rather than
				// the ClassCastException below.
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
				// Boolean.valueOf yields TRUE only for "true" in any letter case; every other
				// string becomes FALSE.
				return Boolean.valueOf((String)o);
			}
		}
		// Reached for any value the branches above don't handle, such as a Boolean for a Float
		// field, and for every value when the field type is none of the five listed.
		throw new ClassCastException("Can't convert " + o.getClass().getName() + " " + o + " to " + f.getType().getName() + " for '" + f.getName().toLowerCase() + "'");
	}
	
	/**
	 * Stores the name and, if the engine already exists, calls the script's before function with
	 * it at once; otherwise setScript makes that call later.
	 */
	void setFunction(String function) throws Exception {
		this.function = function;
		if (engine != null) {
			((Invocable)engine).invokeFunction("before", function);
		}
	}
	
    /**
     * Creates a fresh JavaScript engine with its own engine-scope bindings, so each call discards
     * any earlier script state.
     */
    void setScript(Reader reader) throws Exception {
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("JavaScript");
        engine.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
        engine.getBindings(ScriptContext.ENGINE_SCOPE).put("__out", out);
        // The debug level is copied into the bindings here, so later bumpDebug calls do not reach
        // the script.
        engine.getBindings(ScriptContext.ENGINE_SCOPE).put("debug", debug);
        
        // init.js is loaded from this class's package and evaluated first in the same engine, so
        // whatever it defines is available to the user script.
        Reader initreader = new InputStreamReader(getClass().getResourceAsStream("init.js"), "UTF-8");
        CompiledScript script = ((Compilable)engine).compile(initreader);
        initreader.close();
        script.eval();
        
        script = ((Compilable)engine).compile(reader);
        // The caller's reader is closed here once its script has been compiled.
        reader.close();
        script.eval();
        
        if (function != null) {
        	((Invocable)engine).invokeFunction("before", function);
        }
    }
	
	/**
	 * Bean-style view of one file's FieldMap that is handed to the script; as an inner class it
	 * uses the Scripter's debug level and output for change logging. Its setters go through the
	 * put overloads, which write the map only when a value really differs and then set changed.
	 */
	public class Track {
		
		private final FieldMap map;
		
		/**
		 * Picture bytes cached by getImage after the first read.
		 */
		private byte[] image;
		
		/**
		 * Set by put when a tag value differs, and never cleared; process writes the file only
		 * when this is true. A change to the File field alone never sets it.
		 */
		private boolean changed;
		
		/**
		 * Set only by setLastmodified; while it is false, process removes LastModified from the
		 * map before any write.
		 */
		private boolean touched;
		
		Track(final FieldMap map) {
			this.map = map;
		}
		
		FieldMap getMap() {
			return map;
		}
		
		boolean isChanged() {
			return changed;
		}
		
		boolean isTouched() {
			return touched;
		}
		
    	public String getTitle() {
    		return getS(Field.Title);
    	}
    	
    	public void setTitle(final String value) {
    		put(Field.Title, value);
    	}
    	
    	public String getArtist() {
    		return getS(Field.Artist);
    	}
    	
    	public void setArtist(final String value) {
    		put(Field.Artist, value);
    	}
    	
    	public String getAlbum() {
    		return getS(Field.Album);
    	}
    	
    	public void setAlbum(final String value) {
    		put(Field.Album, value);
    	}
    	
    	public String getAlbumartist() {
    		return getS(Field.AlbumArtist);
    	}
    	
    	public void setAlbumartist(final String value) {
    		put(Field.AlbumArtist, value);
    	}
    	
    	public String getGenre() {
    		return getS(Field.Genre);
    	}
    	
    	public void setGenre(final String value) {
    		put(Field.Genre, value);
    	}
    	
    	public int getTrack() {
    		return getI(Field.Track);
    	}
    	
    	public void setTrack(final int value) {
    		put(Field.Track, value);
    	}
    	
    	public int getNumtracks() {
    		return getI(Field.NumTracks);
    	}
    	
    	public void setNumtracks(final int value) {
    		put(Field.NumTracks, value);
    	}
    	
    	/**
    	 * Boxes the int from getI, so a missing disc number comes back as 0, never null.
    	 */
    	public Integer getDisc() {
    		return getI(Field.Disc);
    	}
    	
    	public void setDisc(final int value) {
    		put(Field.Disc, value);
    	}
    	
    	public Integer getNumdiscs() {
    		return getI(Field.NumDiscs);
    	}
    	
    	public void setNumdiscs(final int value) {
    		put(Field.NumDiscs, value);
    	}
    	
    	public String getComposer() {
    		return getS(Field.Composer);
    	}
    	
    	public void setComposer(final String value) {
    		put(Field.Composer, value);
    	}
    	
    	public int getYear() {
    		return getI(Field.Year);
    	}
    	
    	public void setYear(final int value) {
    		put(Field.Year, value);
    	}
    	
    	public boolean getCompilation() {
    		return getB(Field.Compilation);
    	}
    	
    	public void setCompilation(final boolean value) {
    		put(Field.Compilation, value);
    	}
    	
    	public String getComment() {
    		return getS(Field.Comment);
    	}
    	
    	public void setComment(final String value) {
    		put(Field.Comment, value);
    	}
    	
    	public String getCddb() {
    		return getS(Field.CDDB);
    	}
    	
    	public void setCddb(final String value) {
    		put(Field.CDDB, value);
    	}
    	
    	public String getMcdi() {
    		return getS(Field.MCDI);
    	}
    	
    	public void setMcdi(final String value) {
    		put(Field.MCDI, value);
    	}
    	
    	public String getEncoder() {
    		return getS(Field.Encoder);
    	}
    	
    	public void setEncoder(final String value) {
    		put(Field.Encoder, value);
    	}
    	
    	public String getEncodersettings() {
    		return getS(Field.EncoderSettings);
    	}
    	
    	public void setEncodersettings(final String value) {
    		put(Field.EncoderSettings, value);
    	}
    	
    	public String getGroup() {
    		return getS(Field.Group);
    	}
    	
    	public void setGroup(final String value) {
    		put(Field.Group, value);
    	}
    	
    	public String getLanguage() {
    		return getS(Field.Language);
    	}
    	
    	public void setLanguage(final String value) {
    		put(Field.Language, value);
    	}
    	
    	public String getPublisher() {
    		return getS(Field.Publisher);
    	}
    	
    	public void setPublisher(final String value) {
    		put(Field.Publisher, value);
    	}
    	
    	public String getUrl() {
    		return getS(Field.URL);
    	}
    	
    	public void setUrl(final String value) {
    		put(Field.URL, value);
    	}
    	 
    	public float getBpm() {
    		return getF(Field.BPM);
    	}
    	
    	public void setBpm(final Float value) {
    		put(Field.BPM, value);
    	}
    	
    	public String getUserinfo() {
    		return getS(Field.UserInfo);
    	}
    	
    	public void setUserinfo(final String value) {
    		put(Field.UserInfo, value);
    	}
    	
    	public String getIsrc() {
    		return getS(Field.ISRC);
    	}
    	
    	public void setIsrc(final String value) {
    		put(Field.ISRC, value);
    	}
    	
    	public String getMedia() {
    		return getS(Field.Media);
    	}
    	
    	public void setMedia(final String value) {
    		put(Field.Media, value);
    	}
    	
    	public String getCopyright() {
    		return getS(Field.Copyright);
    	}
    	
    	public void setCopyright(final String value) {
    		put(Field.Copyright, value);
    	}
    	
    	public String getOriginalartist() {
    		return getS(Field.OriginalArtist);
    	}
    	
    	public void setOriginalartist(final String value) {
    		put(Field.OriginalArtist, value);
    	}
    	
    	public String getOriginalalbum() {
    		return getS(Field.OriginalAlbum);
    	}
    	
    	public void setOriginalalbum(final String value) {
    		put(Field.OriginalAlbum, value);
    	}
    	
    	public String getConductor() {
    		return getS(Field.Conductor);
    	}
    	
    	public void setConductor(final String value) {
    		put(Field.Conductor, value);
    	}
    	
    	public String getLyricist() {
    		return getS(Field.Lyricist);
    	}
    	
    	public void setLyricist(final String value) {
    		put(Field.Lyricist, value);
    	}
    	
    	public String getType() {
    		return getS(Field.Type);
    	}
    	
    	public String getFile() {
    		return getS(Field.File);
    	}
    	
    	/**
    	 * A new file name doesn't mark the track changed; after the script returns, process
    	 * compares this value with the real path and renames the file.
    	 */
    	public void setFile(final String value) {
    		put(Field.File, value);
    	}
    	
    	public int getBitrate() {
    		return getI(Field.BitRate);
    	}
    	
    	public int getSamplerate() {
    		return getI(Field.SampleRate);
    	}
    	
    	public boolean getMono() {
    		return getB(Field.Mono);
    	}
    	
    	public boolean getVbr() {
    		return getB(Field.VBR);
    	}
    	
    	public int getDuration() {
    		return getI(Field.Duration);
    	}
    	
    	public int getFilesize() {
    		return getI(Field.FileSize);
    	}
    	
    	public int getLastmodified() {
    		return getI(Field.LastModified);
    	}
    	
    	/**
    	 * Marks the track as touched so that process keeps the new LastModified value instead of
    	 * removing it.
    	 */
    	public void setLastmodified(final int value) {
    		put(Field.LastModified, value);
    		touched = true;
    	}
    	
    	public float getGain() {
    		return getF(Field.Gain);
    	}
    	
    	public void setGain(final float value) {
    		put(Field.Gain, value);
    	}
    	
    	public boolean getGapless() {
    		return getB(Field.Gapless);
    	}
    	
    	public void setGapless(final boolean value) {
    		put(Field.Gapless, value);
    	}
    	
    	public boolean getId3v1() {
    		return getB(Field.ID3v1);
    	}
    	
    	public void setId3v1(final boolean value) {
    		put(Field.ID3v1, value);
    	}
    	
    	public boolean getId3v22() {
    		return getB(Field.ID3v22);
    	}
    	
    	public void setId3v22(final boolean value) {
    		put(Field.ID3v22, value);
    	}
    	
    	public boolean getId3v23() {
    		return getB(Field.ID3v23);
    	}
    	
    	public void setId3v23(final boolean value) {
    		put(Field.ID3v23, value);
    	}
    	
    	public boolean getId3v24() {
    		return getB(Field.ID3v24);
    	}
    	
    	public void setId3v24(final boolean value) {
    		put(Field.ID3v24, value);
    	}
    	
    	public boolean getWarning() {
    		return getB(Field.Warning);
    	}
    	
    	public String getImagedescription() {
    		return getS(Field.ImageDescription);
    	}
    	
    	public void setImagedescription(final String value) {
    		put(Field.ImageDescription, value);
    	}

    	public String getImagemimetype() {
    		return getS(Field.ImageMIMEType);
    	}
    	
    	public void setImagemimetype(final String value) {
    		put(Field.ImageMIMEType, value);
    	}
    	
    	/**
    	 * Lazily reads the embedded picture from the track's file, ImageLength bytes starting at
    	 * ImageOffset, and caches it. It returns null when either position field is missing, and
    	 * unlike javaToJS it lets I/O errors reach the caller.
    	 */
    	public byte[] getImage() throws IOException {
    		if (image == null) {
    			Number off = map.get(Field.ImageOffset);
    			Number len = map.get(Field.ImageLength);
    			if (off != null && len != null) {
    				// The path comes from the File field, so calling this after the script has set
    				// a new file name reads from that new name.
    				File file = FileUtils.getAbsoluteFile(new File(map.get(Field.File)));
    				FileChannel in = null;
    				try {
    					in = new FileInputStream(file).getChannel();
    					ByteBuffer buf = ByteBuffer.allocate(len.intValue());
    					in.position(off.longValue());
    					in.read(buf);
    					image = buf.array();
    				} finally {
    					if (in != null) {
    						in.close();
    					}
    				}
    			}
    		}
    		return image;
    	}
    	
        /**
         * Missing values read as the type's empty default, so the script never sees null: "" here,
         * 0 in getI and getF, false in getB.
         */
        private String getS(Field<String> field) {
        	String s = map.get(field);
        	return s == null ? "" : s;
        }
        
        private int getI(Field<Integer> field) {
        	Integer s = map.get(field);
        	return s == null ? 0 : s;
        }
        
        private float getF(Field<Float> field) {
        	Float s = map.get(field);
        	return s == null ? 0 : s;
        }
        
        private boolean getB(Field<Boolean> field) {
        	Boolean s = map.get(field);
        	// Only a stored TRUE counts; a missing or FALSE entry reads as false.
        	return s == Boolean.TRUE ? true : false;
        }
        
        /**
         * Stores only true values, and false removes the entry, so a flag is present in the map
         * only while set. For example, clearing Compilation when it reads true removes it and sets
         * changed, while clearing it when absent does nothing.
         */
        private void put(Field<Boolean> field, boolean value) {
        	if (value != getB(field)) {
        		if (value) {
        			map.put(field, value);
        		} else {
        			if (debug > 1) {
        				out.println("## Removed " + field.getName() + " value \"" + value + "\"");
        			}
        			map.remove(field);
        		}
    			changed = true;
        	}
        }
        
        /**
         * null is treated as "", and an empty string removes the field. For File, equality is
         * decided by FileUtils.equals instead of by text, and changed is left alone because
         * process handles renames separately.
         */
        private void put(Field<String> field, String value) {
        	boolean equals = false;
        	String old = getS(field);
        	if (value == null) {
        		value = "";
        	}
        	if (field == Field.File) {
        		// An empty file name counts as no change, so the File entry is never removed.
        		equals = value.length() == 0;
        		if (value.length() != 0 && !value.equals(getS(field))) {
        			try {
        				File oldfile = new File(getS(field));
        				File newfile = new File(value);
        				// Two spellings that FileUtils.equals treats as the same file count as
        				// equal, so the map keeps the old name.
        				equals = FileUtils.equals(oldfile, newfile);
        			} catch (IOException e) {
        				throw new IllegalStateException(e);
        			}
        		}
        	} else {
        		equals = old.equals(value);
        		// One altered field is enough to mark the whole track as changed.
        		changed |= !equals;
        	}
        	if (!equals) {
        		if (value.length() == 0) {
        			if (debug > 1) {
        				out.println("## Removed " + field.getName() + " was \"" + old + "\"");
        			}
        			map.remove(field);
        		} else if (old.length() == 0) {
        			if (debug > 1) {
        				out.println("## Added " + field.getName() + " now \"" + value + "\"");
        			}
        			map.put(field, value);
        		} else {
        			if (debug > 1) {
        				out.println("## Changed " + field.getName() + " from \"" + old + "\" to \"" + value + "\"");
        			}
        			map.put(field, value);
        		}
        	}
        }
        
        /**
         * Compares against getI, so storing 0 into a missing field is a no-op, and 0 is stored
         * rather than removed otherwise. For example, setTrack(0) on a track without a number
         * changes nothing, while setTrack(3) stores 3 and sets changed.
         */
        private void put(Field<Integer> field, int value) {
        	if (getI(field) != value) {
    			if (debug > 1) {
    				out.println("## Changed " + field.getName() + " from \"" + getI(field) + "\" to \"" + value + "\"");
    			}
        		map.put(field, value);
    			changed = true;
        	}
        }
        
        /**
         * Follows the same rule as the int version, using exact float comparison against getF's
         * default of 0.
         */
        private void put(Field<Float> field, float value) {
        	if (getF(field) != value) {
    			if (debug > 1) {
    				out.println("## Changed " + field.getName() + " from \"" + getF(field) + "\" to \"" + value + "\"");
    			}
        		map.put(field, value);
    			changed = true;
        	}
        }
	}
    
    /**
     * Reads the file's tags and silently skips formats that have no writer; otherwise it runs the
     * script's action function on a Track, then writes and renames as needed.
     */
    public void process(File file) throws Exception {
		TrackReader reader = TrackReader.getTrackReader(file);
		if (reader instanceof TrackWriter) {
			Track track = new Track(reader.read(file));
	        ((Invocable)engine).invokeFunction("action", function, track);
	        if (file != null) {
	        	boolean changed = track.isChanged();
	        	FieldMap map = track.getMap();
	        	// Unless the script called setLastmodified, LastModified is dropped from the map
	        	// before writing.
	        	if (!track.isTouched()) {
	        		map.remove(Field.LastModified);
	        	}
				// In a dry run the write is skipped but still reported. A failed write leaves
				// changed false, so the file is reported as skipped unless it is also renamed.
				if (changed && (dryrun || ((TrackWriter)reader).write(file, map))) {
					out.println("# Updated \"" + file + "\"");
				} else {
					changed = false;
				}
	        	// A script that changed the name through setFile produces a different path here;
	        	// FileUtils.equals decides whether it still names the same file.
	        	File newfile = new File(track.getFile());
	        	if (!FileUtils.equals(newfile, file)) {
	        		if (printrename) {
	        			out.println("mv \"" + file + "\" \"" + newfile + "\"");
	        		} else {
						File absfile = FileUtils.getAbsoluteFile(file);
	        			File absnewfile = FileUtils.getAbsoluteFile(newfile);
						// Missing parent directories are created first; a failed mkdirs or a false
						// result from renameTo is reported as a failure rather than thrown.
						if (dryrun || ((absnewfile.getParentFile().exists() || absnewfile.getParentFile().mkdirs()) && absfile.renameTo(absnewfile))) {
		        			out.println("# Renamed \"" + file + "\" to \"" + newfile + "\"");
		        		} else {
		        			out.println("# Failed renaming \"" + absfile + "\" to \"" + absnewfile + "\"");
		        		}
	        		}
	        		// Any rename attempt, even a printed or failed one, suppresses the Skipped
	        		// line.
	        		changed = true;
	        	}
	        	if (!changed && debug > 0) {
	        		out.println("# Skipped \"" + file + "\"");
	        	}
	        }
		}
    }

	/**
	 * Calls the script's after function with the same name; setScript must have run first, because
	 * the engine is created there.
	 */
	public void close() throws Exception {
        ((Invocable)engine).invokeFunction("after", function);
	}
}
