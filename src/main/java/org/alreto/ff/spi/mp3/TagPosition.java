/*
 * Holds a track or disc position frame with text of the form "pos" or "pos/range". The constructor
 * writes both numbers through TagText.encode, and getPosition and getRange parse the content once
 * on first use and cache both. A range below the position is read back as 0, and unparsable text
 * marks the tag invalid and keeps throwing on each call.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TagPosition extends Tag
{
   private boolean read;
   private boolean invalid;
   private int pos;
   private int range;

   TagPosition()
   {
      super();
   }

   /**
    * Always writes both parts, so position 5 with range 0 is encoded as "5/0" and reads back as
    * range 0.
    */
   TagPosition(String tag, int version, int flags, int position, int range)
   {
      super(tag, version, flags, TagText.encode(version, position + "/" + range));
   }

   private synchronized void parse()
      throws IOException
   {
      if (!read)
      {
         try
         {
            ByteBuffer data = getContent();
            data.rewind();
            byte encoding = data.get();
            String s = readEncodedString(data, encoding);

            // For example, "3/12" gives 3 and 12, "5/2" gives 5 and range 0, and "7" gives 7 with
            // the range left at its default of 0.
            int off = s.indexOf('/');

            try
            {
               if (off < 0)
               {
                  pos = Integer.parseInt(s);
               }
               else
               {
                  pos = Integer.parseInt(s.substring(0, off));
                  range = Integer.parseInt(s.substring(off + 1));

                  // A range below the position is treated as unknown.
                  if (range < pos)
                  {
                     range = 0;
                  }
               }
            }
            catch (Exception e)
            {
               // Non-numeric text on either side of the slash, such as "x/3", sets the invalid
               // flag and leaves read false.
               invalid = true;
               throw new IOException("Invalid position \"" + s + "\"");
            }
            read = true;
         }
         catch (BufferUnderflowException e)
         {
            // This variable has not been read, but recreate the exception.
            throw new IOException(e);
         }
      }
   }

   @Override
   boolean isInvalid()
   {
      return invalid;
   }

   int getPosition() throws IOException
   {
      parse();
      return pos;
   }

   int getRange() throws IOException
   {
      parse();
      return range;
   }

   @Override
   public String toString()
   {
      try
      {
         return "[" + getName() + " value=" + getPosition() + "/" + getRange() + "]";
      }
      catch (IOException e)
      {
         return super.toString();
      }
   }
}
