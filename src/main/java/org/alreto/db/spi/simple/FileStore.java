/*
 * Keeps track records in one file: a header holding the track count, a revision and one byte
 * offset per track, followed by each track's serialized fields. Reads are lazy: load parses the
 * header on first use, and getRecord slices a record out of a 64 KiB window leased from a small
 * pool; get and getFields release that lease in finally. The file is written only by merge. merge
 * streams new records from another Store and copies surviving old ones into a temporary file, then
 * swaps that file in under the write lock. delete changes only in-memory state until the next
 * merge.
 */
package org.alreto.db.spi.simple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.alreto.db.Field;

class FileStore implements Store
{
  /**
   * Pool of reusable read windows, one per available processor; a thread must hold one while it
   * reads a record slice, since the slice shares that Record's buffer.
   */
  private         final Record[]        threadrecords;
  /**
   * The Record the current thread has leased, so freeRecord can release it without being handed
   * it.
   */
  private         final ThreadLocal<Record> threadlocalrecord = new ThreadLocal<Record>();
  private         final static int      BUFSIZE = 65536;
  private         File                  file;
  /**
   * Null until load succeeds and again after merge; volatile so the unsynchronized check in load
   * sees a channel only once it is fully set up.
   */
  private volatile FileChannel          channel;
  /**
   * Number of track slots in the header; tracks are numbered 0 to maxtrack-1.
   */
  private         int                   maxtrack;
  private         int                   revision;
  /**
   * File position of each track's record, 0 when absent or deleted, plus a last entry holding the
   * file length. For example, maxtrack 3 with offsets [20, 0, 50, 80] gives track 0 the bytes 20
   * to 50 and track 2 the bytes 50 to 80.
   */
  private         int[]                 offsets;
  /**
   * One bit per track whose offset is non-zero; delete clears bits in it.
   */
  private         BitSet                tracks;
  private         SimpleIndices         indices;
  /**
   * The read lock is held while loading and while reading the channel; merge takes the write lock
   * to close and replace the file, so it waits for those reads.
   */
  private         final ReadWriteLock   dblock;
  private         final int             numfields = Field.ALLFIELDS.length;

  
  FileStore()
  {
    dblock = new ReentrantReadWriteLock();
    // Readers beyond this count block in leaseRecord until another thread frees a Record.
    threadrecords = new Record[Runtime.getRuntime().availableProcessors()];
    for (int i=0; i<threadrecords.length; i++)
      threadrecords[i] = new Record(i);
  }

  
  public boolean isValid()
  {
    // Only checks that a file name was given; the file itself may not exist yet.
    return file != null;
  }

  
  public void setFile(final String filename)
  {
    if (filename == null) throw new IllegalArgumentException("No file specified");
    file = new File(filename);
    // Opening the file is deferred to load; the new indices are bound to this store and built from
    // it later.
    indices = new SimpleIndices(this);
  }

  
  public BitSet getTracks()
  {
    // Returns the live set, so callers see delete's changes, and delete clears bits in this same
    // object.
    load();
    return tracks;
  }

  
  public int[] getTracks(final String sort, final String filter)
  {
    // A merge marks the indices dirty, so they are rebuilt before any filter or sort is applied.
    if (indices.isDirty()) indices.rebuild();

    BitSet t;
    if (filter == null || filter.length() == 0) t = getTracks();
    else t = indices.getFilteredTracks(filter);
    List<Integer> list = new ArrayList<Integer>(t.size());
    // Collects set bits in ascending order, e.g. bits {1, 4} give [1, 4], which is the result when
    // no sort is asked for.
    for (int i=t.nextSetBit(0); i>=0; i=t.nextSetBit(i+1))
      list.add(i);
    
    if (sort != null)
    {
      // The comparator comes from the indices, so the order follows the named key rather than the
      // track number.
      Comparator<Integer> comparator = indices.getComparator(sort);
      Collections.sort(list, comparator);
    }

    int[] out = new int[list.size()];
    for (int i=0; i<out.length; i++)
      out[i] = list.get(i);

    return out;
  }

  
  public int getRevision()
  {
    // Loads first so the revision comes from the header; after a merge it is re-read from the new
    // file.
    load();
    return revision;
  }

  
  /**
   * Opens the file lazily, and merge sets channel back to null to force a reload. A file that
   * cannot be read yields an empty store rather than an error. Loading is synchronized, and the
   * channel is set last, so no caller sees it before the offsets and tracks are read.
   */
  private void load()
  {
    // The unsynchronized check keeps the already-loaded case lock-free; the second check inside
    // the monitor stops two threads from both loading.
    if (channel == null) synchronized (this)
    {
      if (channel != null) return;
      if (file == null) throw new IllegalStateException("FileStore filename not specified");
      try
      {
        dblock.readLock().lock();
        // If the file is unreadable, channel stays null and offsets stay unset, so every later
        // call repeats this check; maxtrack 0 keeps getRecord from touching offsets.
        if (file.canRead())
        {
          try
          {
            // The canonical form fixes the path that merge later creates its temp file beside and
            // renames onto.
            file = file.getCanonicalFile();
            FileInputStream tin = new FileInputStream(file);
            FileChannel in = tin.getChannel();

            // Read header: maxtrack,revision,[off...]
            ByteBuffer buf = ByteBuffer.allocate(8);
            // Both reads use the channel's own position, which starts at 0, so the offsets buffer
            // follows directly after these 8 bytes; ByteBuffer's default big-endian order matches
            // how merge writes them.
            in.read(buf);
            buf.flip();
            maxtrack = buf.getInt();
            offsets = new int[maxtrack+1]; // extra for redundant offset
            // The file length serves as the end of the last record, so a record's length is the
            // next non-zero offset minus its own.
            offsets[maxtrack] = (int) in.size();

            // Read header: revision, then offsets[0..maxtrack-1]
            revision = buf.getInt();
            tracks = new BitSet(maxtrack);
            buf = ByteBuffer.allocate(4 * (maxtrack));
            in.read(buf);
            buf.flip();
            for (int i=0; i<maxtrack; i++)
            {
              offsets[i] = buf.getInt();
              // A real record start can't be 0, because the header occupies the first 8 +
              // 4*maxtrack bytes.
              if (offsets[i] != 0)
                tracks.set(i);
            }
            channel = in;
          }
          catch (IOException e)
          {
            throw new IllegalStateException(e);
          }
        }
        else
        {
          tracks = new BitSet();
          maxtrack = 0;
        }

      }
      finally
      {
        dblock.readLock().unlock();
      }
      
    }
  }

  
  private ByteBuffer getRecord(final int track) 
  {
    ByteBuffer out = null;
    try
    {
      load();

      // Out-of-range tracks, and in-range ones with offset 0, yield null without taking a lease.
      if (track >= 0 && track < maxtrack)
      {
        // Get nearest non-zero offset
        int j = track;
        // Skips zero offsets to the next record start; the file-length entry at offsets[maxtrack]
        // ends the scan, as in the offsets example where track 0 ends at 50.
        while (j < maxtrack && offsets[++j] == 0)
          ;

        int recordoff = offsets[track];
        if (recordoff > 0)
        {
          int recordlen = offsets[j]-recordoff;

          // Use a Record so we're thread-safe
          Record record = leaseRecord();
          ByteBuffer recbuf = record.buf;
          // The cached window is reused only if it already covers recordoff to
          // recordoff+recordlen; after a merge offset is Integer.MAX_VALUE, so the first
          // comparison forces a fresh read.
          if (recbuf == null || recordoff < record.offset || recordoff+recordlen > record.offset+record.buf.limit())
          {
            // Allocate buffer?
            if (recbuf == null)
              recbuf = record.buf = ByteBuffer.allocate(BUFSIZE);
            
            recbuf.clear();
            try
            {
              dblock.readLock().lock(); // just for channel
              // Reads up to BUFSIZE bytes starting at the record, and the limit marks how many
              // arrived.
              recbuf.limit(channel.read(recbuf, recordoff)); // This does not alter the channel's position
            }
            catch (IOException | RuntimeException e)
            {
              // No record is returned, so the caller will not free the lease.
              freeRecord();
              throw e;
            }
            finally
            {
              dblock.readLock().unlock();
            }
  
            record.offset = recordoff;
          }
          
          int limit = recbuf.limit();
          // Positions are relative to the window start; the old limit is restored after slicing so
          // the next call's range check still sees all the cached bytes.
          recbuf.position(recordoff - record.offset);
          recbuf.limit(recbuf.position() + recordlen);
          // The slice makes position 0 the record start, which matches the record-relative field
          // offsets in its header.
          out = recbuf.slice();
          recbuf.limit(limit);
        }        
      }
      return out;
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }



  
  public Object get(final int track, final Field field)
  {
    ByteBuffer record = getRecord(track);
    if (record != null)
    {
      try
      {
        // Each field has a two-byte slot at index*2 holding its offset within the record, read
        // unsigned; 0 means the field is absent and null is returned.
        int fieldoff = record.getShort(field.getIndex()*2) & 0xffff;
        if (fieldoff > 0)
        {
          Class type = field.getType();
          // Values use the layouts createRecord writes: fixed width for numbers, one byte for
          // Boolean, and a short length before String bytes, byte arrays and int arrays.
          record.position(fieldoff);
          if (type == Integer.class)
            return record.getInt();
          else if (type == Long.class)
            return record.getLong();
          else if (type == Float.class)
            return record.getFloat();
          else if (type == Boolean.class)
            return record.get() != 0;
          else if (type == String.class)
          {
            int len = record.getShort();
            byte[] array = new byte[len];
            try
            {
              record.get(array);
              return new String(array, "UTF-8");
            }
            catch (Exception e)
            {
              throw new IllegalStateException(e);
            }
          }
          else if (type == byte[].class)
          {
            int len = record.getShort();
            byte[] array = new byte[len];
            record.get(array);
            return array;
          }
          else if (type == int[].class)
          {
            int len = record.getShort();
            int[] array = new int[len];
            for (int i=0; i<array.length; i++)
              array[i] = record.getInt();
            return array;
          }
          else throw new IllegalStateException(field+" "+type);
        }
      }
      catch (RuntimeException e)
      {
        System.out.println("track="+track+"/"+maxtrack+" off="+offsets[track]+" off+1="+offsets[track+1]+" len="+(offsets[track+1]-offsets[track])+" buflen="+record.position()+"/"+record.limit()+"/"+record.capacity());
        throw e;
      }
      finally
      {
        // Releases the lease taken in getRecord only after the value has been copied out of the
        // shared buffer.
        freeRecord();
      }
    }
    return null;
  }



  
  public boolean isDeleted(final int track)
  {
    // Tracks beyond the bit set's length read as false, so tracks that were never stored count as
    // deleted.
    return !getTracks().get(track);
  }



  
  /**
   * Changes only memory: the cleared offset makes merge skip the track, so the deletion reaches
   * the file at the next merge; tracks at or past maxtrack are ignored.
   */
  public void delete(final int track)
  {
    BitSet tracks = getTracks();
    if (tracks != null && track < maxtrack)
    {
      tracks.clear(track);
      offsets[track] = 0;
    }
  }



  
  public BitSet getFields(final int track)
  {
    ByteBuffer record = getRecord(track);
    BitSet fields = null;
    if (record != null)
    {
      try
      {
        // A bit is set for each field whose header slot is non-zero, and createRecord uses these
        // bits to pick the fields to copy.
        fields = new BitSet(numfields);
        for (int i=0; i<numfields; i++)
          if (record.getShort(i*2) != 0)
            fields.set(i);
      }
      finally
      {
        freeRecord();
      }
    }
    return fields;
  }




  
  private void freeRecord()
  {
    // Uses the same monitor as leaseRecord; notify wakes one waiting thread, since one Record has
    // become free.
    synchronized (threadrecords)
    {
      Record rec = threadlocalrecord.get();
      rec.thread = null;
      threadlocalrecord.remove();
      threadrecords.notify();
    }
  }



  
  /**
   * Scans for a Record with no holder and claims it for the current thread; when all are taken it
   * waits on the pool monitor for freeRecord, and an interrupt just returns to the scan.
   */
  private Record leaseRecord()
  {
    synchronized (threadrecords)
    {
      for (;;)
      {
        for (int i=0; i<threadrecords.length; i++)
        {
          Record r = threadrecords[i];
          if (r.thread == null)
          {
            r.thread = Thread.currentThread();
            threadlocalrecord.set(r);
            return r;
          }
        }
        try
        {
          threadrecords.wait();
        }
        catch (InterruptedException e)
        {
          // nothing
        }
      }
    }
  }


  
  public void merge(final Store store) throws IOException
  {
    // The temp file is made in the target's directory, so the final rename stays within that
    // directory.
    File temp = File.createTempFile(file.getName(), null, file.getAbsoluteFile().getParentFile());
    FileOutputStream sout = new FileOutputStream(temp);
    FileChannel out = sout.getChannel();
    // Tracks from the incoming store; a track deleted there is dropped even if this file has it.
    BitSet newtracks = store.getTracks();
    int outposition = 0;

    // Build header
    int maxtrack = Math.max(getTracks().length(), newtracks.length());
    // Two leading ints for maxtrack and revision, then one offset per track; offsets left unset
    // stay 0, marking absent tracks.
    ByteBuffer header = ByteBuffer.allocate((maxtrack+2)*4);
    header.putInt(maxtrack);
    header.putInt(++this.revision);

    // Write placeholder header
    header.rewind();
    // The placeholder reserves the header bytes; absolute putInt calls fill in offsets as records
    // are written, and the whole header is written again at position 0 at the end.
    out.write(header);
    outposition += header.limit();

    // Allocate work buffer
    ByteBuffer work = ByteBuffer.allocate(BUFSIZE);

    // Merge old/new tracks
    int delcount = 0;
    int newcount = 0;
    int oldcount = 0;
    for (int i=0; i<maxtrack; i++)
    {
      // Precedence per track: deleted in the incoming store, then new from it, then kept from this
      // file.
      if (store.isDeleted(i))
        delcount++;
      else if (newtracks.get(i)) // new 
      {
        newcount++;
        // Re-serializes the incoming record into work, flipped so its limit is the record length.
        createRecord(store, i, work);
        header.putInt(8 + i*4, outposition);
        out.write(work);
        outposition += work.limit();
      }
      else if (this.offsets != null && i < this.maxtrack && this.offsets[i] != 0) // old
      {
        oldcount++;
        int j=i;
        // As in getRecord, the end is the next non-zero offset, falling back to the file-length
        // entry.
        while (j < this.maxtrack && offsets[++j] == 0) // get next non-zero
          ;
        header.putInt(8 + i*4, outposition); // update offset

        // Blast the source to the destination
        int tlen = this.offsets[j] - this.offsets[i];
        int toff = 0;
        work.clear();
        // Copies in chunks because a channel read may return fewer bytes than asked; each chunk is
        // written before the next read.
        while (toff < tlen)
        {
          work.clear();
          work.limit(tlen-toff);
          int n = this.channel.read(work, offsets[i] + toff);
          if (n < 0) throw new IOException("Unexpected end of "+file);
          toff += n;
          work.flip();
          out.write(work);
        }
        outposition += tlen;
      }
    }

    // The old channel is still needed for the copy above, so only the swap runs under the write
    // lock, which waits for readers in getRecord and load.
    dblock.writeLock().lock();
    try
    {
      // Invalidate any cached record buffers of the old file
      for (int i=0; i<threadrecords.length; i++)
        threadrecords[i].offset = Integer.MAX_VALUE;
  
      // Write header
      header.rewind();
      out.position(0);
      out.write(header);

      // Cleanup
      out.close();
      if (channel != null)
      {
        channel.close();
        channel = null;
      }
      // tracks is dropped along with the channel, so the next getTracks rebuilds it from the new
      // header.
      tracks = null;
      if (!temp.renameTo(file))
        throw new IOException("Unable to rename "+temp+" to "+file);

      // Forces the indices to rebuild on the next sorted or filtered query.
      indices.setDirty();
    }
    finally
    {
      dblock.writeLock().unlock();
    }
  }


  
  /**
   * Example with three fields, where field 0 is an Integer and field 2 is the String "ab": six
   * header bytes, field 0 at offset 6 taking four bytes, then field 2 at offset 10 as length 2
   * followed by two bytes. That gives slots [6, 0, 10] and 14 bytes in all.
   */
  private void createRecord(final Store store, final int track, final ByteBuffer buf)
  {
    buf.clear();

    // Header is a field[numfields] of shorts which are offsets from start->data.
    BitSet fields = store.getFields(track);
    // Slots are zeroed first, so absent fields keep offset 0 and the data starts after the header.
    for (int i=0; i<numfields; i++)
      buf.putShort((short)0);
    
    for (int i=0; i<numfields; i++)
    {
      if (fields.get(i))
      {
        // The offset is the buffer position, which is record-relative because the buffer starts at
        // the record.
        buf.putShort(i*2, (short) buf.position());
        Field field = Field.ALLFIELDS[i];
        Object val = store.get(track, field);
        Type type = field.getType();
        
        if (type == Integer.class)
        {
          buf.putInt(((Integer)val).intValue());
        }
        else if (type == Long.class)
        {
          buf.putLong(((Long)val).longValue());
        }
        else if (type == Float.class)
        {
          buf.putFloat(((Float)val).floatValue());
        }
        else if (type == Boolean.class)
        {
          buf.put((byte)(((Boolean)val).booleanValue() ? 1 : 0));
        }
        else if (type == byte[].class)
        {
          byte[] array = (byte[])val;
          buf.putShort((short)array.length);
          buf.put(array);            
        }
        else if (type == int[].class)
        {
          int[] array = (int[])val;
          buf.putShort((short)array.length);
          for (int k=0; k<array.length; k++)
            buf.putInt(array[k]);
        }
        else if (type == String.class)
        {
          try
          {
            byte[] array = ((String)val).getBytes("UTF-8");
            buf.putShort((short)array.length);
            buf.put(array);            
          }
          catch (IOException e)
          {
            throw new RuntimeException(e);
          }
        }
        else
          throw new IllegalStateException();
      }
    }

    // flip sets the limit to the bytes written and the position to 0, ready for merge to write.
    buf.flip();    
  }




  /**
   * One pooled read window: buf caches file bytes starting at file position offset, and thread is
   * the current holder, or null when the Record is free.
   */
  private static class Record
  {
    final int     index;
    ByteBuffer    buf;
    int           offset;
    Thread        thread;

    
    Record(final int i)
    {
      index = i;
    }


    
    @Override
    public String toString()
    {
      return "[rec"+index+"]";
    }
  }
}
