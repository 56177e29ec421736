/*
 * Keeps track fields in memory as one map per track number, with a BitSet of the numbers that
 * currently hold data. set() grows the list with null slots as needed and creates a map on the
 * first write; delete() puts the shared DEL marker in the slot and clears the bit, after which
 * set() on that track throws. Each set() and delete() increments the revision, and sorted lookup
 * and merging are not supported.
 */
package org.alreto.db.spi.simple;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alreto.db.Field;

class MemoryStore implements Store
{
    private List<Map<Field,Object>> fields=new ArrayList<Map<Field,Object>>();
    private BitSet indices=new BitSet();
    private int revision;

    public MemoryStore()
    {
    }

    public boolean isValid()
    {
        return true;
    }

    public void setFile(String key)
    {
    }

    public BitSet getTracks()
    {
        // Returns the live BitSet rather than a copy, so callers see later changes.
        return indices;
    }

    public int[] getTracks(String sort,String filter)
    {
        throw new UnsupportedOperationException();
    }

    public void set(int track,Field field,Object data)
    {
        while(track>=fields.size())
        {
            fields.add(null);
        }
        Map<Field,Object> map=fields.get(track);
        if (map==DEL)
        {
            throw new IllegalStateException("Track "+track+" has been deleted");
        }
        if (map==null)
        {
            map=new HashMap<Field,Object>();
            fields.set(track,map);
            indices.set(track);
        }
        revision++;
        map.put(field,data);
    }

    public Object get(int track,Field field)
    {
        Map map=null;
        if (track<fields.size())
        {
            map=fields.get(track);
        }
        if (map!=null)
        {
            return map.get(field);
        }
        return null;
    }

    /**
     * Compared by identity, so only this instance marks a deleted slot; being empty, it makes
     * get() return null and getFields() an empty set for deleted tracks.
     */
    public static final Map<Field,Object> DEL=Collections.unmodifiableMap(new HashMap<Field,Object>());

    public boolean isDeleted(int track)
    {
        return fields.size()>track && fields.get(track)==DEL;
    }

    public void delete(int track)
    {
        revision++;
        while(track>=fields.size())
        {
            fields.add(null);
        }
        indices.clear(track);
        fields.set(track,DEL);
    }

    public BitSet getFields(int track)
    {
        Map map=null;
        if (track<fields.size())
        {
            map=fields.get(track);
        }
        BitSet s=new BitSet();
        if (map!=null)
        {
            for(int i=0;i<Field.ALLFIELDS.length;i++)
            {
                // Bit i stands for Field.ALLFIELDS[i]; a key mapped to null still counts as
                // present.
                if (map.containsKey(Field.ALLFIELDS[i])) s.set(i);
            }
        }
        return s;
    }

    public int getRevision()
    {
        return revision;
    }

    public void merge(Store store)
    {
        throw new UnsupportedOperationException();
    }
}
