/*
 * Adapts JSONSerializer for control replies by replacing sessions, playlists, tracks, files,
 * services, classes and exceptions with plain maps, strings, numbers or lists. Bit sets become
 * either an array of set indices or, when the "bitsetmap" feature is on, a one-key map holding a
 * hex string. getCustomRead turns that map back into a BitSet, so reading and writing agree only
 * when both sides use the same feature list.
 */
package org.alreto.auth.control;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alreto.core.Service;
import org.alreto.core.Session;
import org.alreto.core.util.JSONSerializer;
import org.alreto.db.Playlist;
import org.alreto.db.SmartPlaylist;
import org.alreto.db.Track;

public class ControlJSONSerializer extends JSONSerializer
{
	private Collection features;
	
	public ControlJSONSerializer()
	{
		this.features = Collections.EMPTY_SET;
	}
	
	public ControlJSONSerializer(String[] features)
	{
		this.features = Arrays.asList(features);
	}
	
	public Object getCustomWrite(Object value)
	{
		if (value instanceof BitSet)
		{
			BitSet bitset = (BitSet)value;
			if (features.contains("bitsetmap"))
			{
				Map<String,String> m = new HashMap<String,String>();
				StringBuffer sb = new StringBuffer();
				// Hex digits are written from the highest nibble down, starting at the length
				// rounded down to a multiple of 4: bits {0,5} give length 6, a start of 4, and the
				// string "21". An empty set still writes "0".
				int bit = bitset.length() & ~3;
				
				do
				{
					int v = 0;
					if (bitset.get(bit+3)) v += 8;
					if (bitset.get(bit+2)) v += 4;
					if (bitset.get(bit+1)) v += 2;
					if (bitset.get(bit+0)) v += 1;
					sb.append(Integer.toString(v, 16));
					bit -= 4;
				} while (bit >= 0);
				
				m.put("bitset", sb.toString());
				return m;
			}
			else
			{
				// Without the feature, the set becomes its set indices in ascending order, so
				// {0,5} gives [0, 5].
				int[] values = new int[bitset.cardinality()];
				int j = 0;
				for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i+1))
					values[j++] = i;

				return values;
			}
		}
		else if (value instanceof Session)
		{
			// The LinkedHashMap keeps the keys id, allowances and props in that order in the
			// output.
			Map<String,Object> m = new LinkedHashMap<String,Object>();
			m.put("id", ((Session)value).getId());
			m.put("allowances", new ArrayList<String>(((Session)value).getAllowances()));
			m.put("props", ((Session)value).getProperties());
			return m;
		}
		else if (value instanceof InetSocketAddress)
			return value.toString();
		else if (value instanceof SmartPlaylist)
			return ((SmartPlaylist)value).getQuery();
		else if (value instanceof Playlist)
			return ((Playlist)value).getTracks();
		else if (value instanceof Track)
			return ((Track)value).getIndex();
		else if (value instanceof File)
		{
			try
			{
				return ((File)value).getCanonicalPath();
			}
			catch (IOException e)
			{
				// Falls back to the absolute path when canonical resolution throws.
				return ((File)value).getAbsolutePath();
			}
		}
		else if (value instanceof Service)
			return ((Service)value).getContext().getServiceName();
		else if (value instanceof Class)
			return ((Class)value).getName();
		else if (value instanceof Throwable)
		{
			Throwable t = (Throwable)value;
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("type", t.getClass().getName());
			if (t.getMessage() != null && t.getMessage().length() > 0)
				e.put("message", t.getMessage());
			StackTraceElement[] elt = t.getStackTrace();
			List<String> outelt = new ArrayList<String>();
			for (int i = 0; i < elt.length; i++)
			{
				// Each frame is written as Class.method(File:line), leaving out the file part when
				// it is unknown and the line when it is negative.
				StringBuffer s = new StringBuffer();
				s.append(elt[i].getClassName()+"." + elt[i].getMethodName());
				String file = elt[i].getFileName();
				if (file != null)
				{
					s.append("("+file);
					if (elt[i].getLineNumber() >= 0)
						s.append(":"+elt[i].getLineNumber());
					s.append(")");
				}
				outelt.add(s.toString());
			}
			e.put("trace", outelt);
			// Causes are written recursively and nested under "cause".
			if (t.getCause() != null)
				e.put("cause", getCustomWrite(t.getCause()));
			return e;
		}
		else
		{
			System.out.println(value.getClass());
			return super.getCustomWrite(value);
		}
	}
	
	/**
	 * Only decodes a map whose single key is "bitset", and only when the feature is on; every
	 * other map goes to the base reader.
	 */
	public Object getCustomRead(Map map)
	{
		if (features.contains("bitsetmap") && (map.size() == 1) && map.containsKey("bitset"))
		{
			String s = (String)map.get("bitset");
			// The first character holds the highest nibble, so decoding starts at bit (length-1)*4
			// and moves down by 4; "21" sets bits 5 and 0, which reverses the writer.
			int bit = (s.length()-1)*4;
			BitSet bitset = new BitSet(bit + 4);
			
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				
				if (c >= '0' && c <= '9')
				{
					c = (char)(c - '0');
				}
				else if (c >= 'A' && c <= 'F')
				{
					// 'A'..'F' minus 55 gives 10..15; any other character is treated as 'a'..'f'
					// and has 87 subtracted.
					c = (char)(c - 55);
				}
				else
				{
					c = (char)(c - 87);
				}
				
				if ((c & 8) != 0)
					bitset.set(bit+3);
				if ((c & 4) != 0)
					bitset.set(bit+2);
				if ((c & 2) != 0)
					bitset.set(bit+1);
				if ((c & 1) != 0)
					bitset.set(bit+0);
				
				bit -= 4;
			}
			
			return bitset;
		}
		
		return super.getCustomRead(map);
	}
}
