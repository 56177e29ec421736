/*
 * Holds an ID3 text frame whose content is a whole number. It is built from an int by writing an
 * encoding byte and the decimal text, and it is read lazily: the first getValue decodes the frame
 * content and caches the result. A failed parse leaves the tag unread and marks it invalid, so
 * every later getValue throws again.
 */
package org.alreto.ff.spi.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TagNumber extends Tag
{
   /**
    * Set only after a successful parse; after that, parse does nothing.
    */
   private boolean read;
   /**
    * Set when the text is not a valid long; buffer underflow does not set it.
    */
   private boolean invalid;
   private long value;

   TagNumber()
   {
      super();
   }

   TagNumber(String name, int version, int flags, int value)
   {
      super(name, version, flags, encode(version, value));
   }

   /**
    * One encoding byte 0 (ISO 8859), then the decimal text, so 42 is encoded as 0 followed by
    * "42".
    */
   private static byte[] encode(int version, int value)
   {
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(0); // Encoding: ISO 8859
         writeString(0, Integer.toString(value), out);
         return out.toByteArray();
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   private synchronized void parse()
      throws IOException
   {
      if (!read)
      {
         // Decoding assumes that the content's first byte names the string encoding used by the
         // rest.
         try
         {
            ByteBuffer data = getContent();
            data.rewind();
            byte encoding = data.get();
            String s = readEncodedString(data, encoding);

            try
            {
               value = Long.parseLong(s);
            }
            catch (NumberFormatException e)
            {
               invalid = true;
               // read stays false, so every later call parses again and throws again.
               throw new IOException("Invalid number \"" + s + "\"");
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

   long getValue() throws IOException
   {
      parse();
      return value;
   }

   @Override
   public String toString()
   {
      try
      {
         return "[" + getName() + " value=" + getValue() + "]";
      }
      catch (IOException e)
      {
         return super.toString();
      }
   }

   @Override
   boolean isInvalid()
   {
      return invalid;
   }

}
