/*
 * Holds one block's payload as raw bytes that convert to and from UTF-8 text. read fills the bytes
 * from a stream, length and writeContent expose them for output, and dump prints them either as
 * four integers for the canp code or as a quoted string.
 */
package org.alreto.daap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

class StringBlock
  extends Block
{
  private byte[] value;

  void set(String value) 
  {
    try
    {
      this.value = value.getBytes("UTF-8");
    }
    catch (IOException x) 
    {
      // Cannot happen as UTF-8 is required by JVM.
    }
  }

  void set(byte[] value)
  {
    this.value = value;
  }

  String get()
  {
    try
    {
      return new String(value, "UTF-8");
    }
    catch (IOException x)
    {
      throw new Error(); 
    }
  }

  @Override
  int length()
  {
    return value.length;
  }
  
  @Override
  void read(InputStream in, int length) 
    throws IOException
  {
    int rem = length;
    // The buffer is at most 8192 bytes. A length of zero or less reads nothing and stores an empty
    // array, and an early end of stream stores fewer bytes than asked for.
    int chunk = Math.min(Math.max(rem, 0), 8192);
    ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int v;
    while ((rem>0) && (v=in.read(buf, 0, Math.min(rem, buf.length)))>=0)
    {
      bout.write(buf, 0, v);
      rem-=v;
    }
    set(bout.toByteArray());
  }
  
  @Override
  void writeContent(OutputStream out) 
    throws IOException
  {
    out.write(value);
  }
  
  @Override
  void dump(Appendable sb, String prefix)
    throws IOException
  {
    sb.append(getName());
    if (getCode()==Blocks.canp.getCode())
    {
      // The first 16 bytes are read as four big-endian 32-bit integers; a shorter value makes get
      // throw BufferUnderflowException.
      IntBuffer buf = ByteBuffer.wrap(value).asIntBuffer();
      sb.append("="+buf.get()+","+buf.get()+","+buf.get()+","+buf.get());
    }
    else
    {
      sb.append("=\""+get()+"\"");
    }
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    try 
    { 
      dump(sb, null); 
    } 
    catch (IOException x) 
    {
    }
    return sb.toString();
  }

}
