/*
 * Converts between ID3 frames and database fields in both directions. setFields is called once per
 * parsed tag and writes into a FieldMap, choosing the field by frame name or, for comments, by
 * description. A four-letter (v2.3/v2.4) frame overwrites a value already stored, while a
 * three-letter (v2.2) frame only fills a field that is still empty. setTags goes the other way:
 * for one field it finds the matching frames in a tag list, drops duplicates, builds a frame for
 * the target ID3 version and swaps it in through replaceTag, which keeps the list order. The
 * static tagmap serves both directions for plain text and URL frames, and the handler decides
 * which gain formats setTags writes.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alreto.db.Field;
import org.alreto.db.FieldMap;

/**
 * Maps tags to properties and vice versa.
 */
class TagMapper
{
   /**
    * Frame name to field, holding both the three-letter and four-letter names; several keys can
    * share one field, for example four four-letter names all map to URL, and setTags picks among
    * them by name length.
    */
   private final static Map<String, Field> tagmap = new HashMap<String, Field>();

   /**
    * Consulted only in setTags, to decide which gain formats get written.
    */
   private final MP3Handler handler;

   static
   {
      tagmap.put("TIT1", Field.Group);
      tagmap.put("TT1", Field.Group);
      tagmap.put("TPE1", Field.Artist);
      tagmap.put("TP1", Field.Artist);
      tagmap.put("TPE2", Field.AlbumArtist);
      tagmap.put("TP2", Field.AlbumArtist);
      tagmap.put("TPE3", Field.Conductor);
      tagmap.put("TP3", Field.Conductor);
      tagmap.put("TALB", Field.Album);
      tagmap.put("TAL", Field.Album);
      tagmap.put("TIT2", Field.Title);
      tagmap.put("TT2", Field.Title);
      tagmap.put("TCMP", Field.Compilation);
      tagmap.put("TCP", Field.Compilation);
      tagmap.put("TCOM", Field.Composer);
      tagmap.put("TCM", Field.Composer);
      tagmap.put("TENC", Field.Encoder);
      tagmap.put("TEN", Field.Encoder);
      tagmap.put("TSSE", Field.EncoderSettings);
      tagmap.put("TSS", Field.EncoderSettings);
      tagmap.put("TBPM", Field.BPM);
      tagmap.put("TBP", Field.BPM);
      tagmap.put("TPUB", Field.Publisher);
      tagmap.put("TPB", Field.Publisher);
      tagmap.put("TLAN", Field.Language);
      tagmap.put("TLA", Field.Language);
      tagmap.put("TMED", Field.Media);
      tagmap.put("TCOP", Field.Copyright);
      tagmap.put("TCR", Field.Copyright);
      tagmap.put("TOPE", Field.OriginalArtist);
      tagmap.put("TOA", Field.OriginalArtist);
      tagmap.put("TOAL", Field.OriginalAlbum);
      tagmap.put("TOT", Field.OriginalAlbum);
      tagmap.put("TEXT", Field.Lyricist);
      tagmap.put("TXT", Field.Lyricist);
      tagmap.put("WXXX", Field.URL);
      tagmap.put("WOAF", Field.URL);
      tagmap.put("WOAR", Field.URL);
      tagmap.put("WOAS", Field.URL);
   }

   TagMapper(MP3Handler handler)
   {
      this.handler = handler;
   }

   /**
    * True only for tagmap keys; frames that setFields handles by name alone, such as COMM, TRCK or
    * APIC, give false.
    */
   static boolean hasMap(String tag)
   {
      return tagmap.containsKey(tag);
   }

   /**
    * Set a field in a FieldMap using a tag from the file.
    */
   void setFields(Tag tag, FieldMap fields)
      throws IOException
   {
      String name = tag.getName();
      // Read before any branch runs; whatever the branch does, a true value still sets the Warning
      // field at the end.
      boolean invalid = tag.isInvalid();

      // Comment frames are routed by their description (getType), not by name, and both casts
      // assume the tag was parsed as a TagComment.
      if ("COMM".equals(name) || "COM".equals(name))
      {
         String type = ((TagComment)tag).getType();
         String val = ((TagComment)tag).getValue();

         if (type.equals("iTunes_CDDB_1"))
         {
            // Both CDDB descriptions write the same field, so whichever qualifying frame comes
            // last wins.
            if (!fields.containsKey(Field.CDDB) || name.length() > 3)
            {
               fields.put(Field.CDDB, val);
            }
         }
         else if (type.equals("iTunes_CDDB_IDs"))
         {
            if (!fields.containsKey(Field.CDDB) || name.length() > 3)
            {
               fields.put(Field.CDDB, val);
            }
         }
         else if (type.equals("iTunPGAP") && val.equals("1"))
         {
            // Only the value "1" sets Gapless; any other iTunPGAP value reaches badComment, which
            // rejects every "iTun" description, so it is ignored.
            if (!fields.containsKey(Field.Gapless) || name.length() > 3)
            {
               fields.put(Field.Gapless, true);
            }
         }
         else if (type.equals("iTunNORM"))
         {
            try
            {
               // Needs at least four hex words. For example, 000003E8 in all four gives 1.0, 1.0,
               // 0.4 and 0.4; the largest is 1.0, so the gain is -10 * log10(1.0) = 0 dB, and
               // 00002710 in the first word gives 10.0 and -10 dB.
               String[] com = val.trim().split(" ");
               float lval1 = Integer.parseInt(com[0], 16) / 1000.0f;
               float rval1 = Integer.parseInt(com[1], 16) / 1000.0f;
               float lval2 = Integer.parseInt(com[2], 16) / 2500.0f;
               float rval2 = Integer.parseInt(com[3], 16) / 2500.0f;

               float gain = (float)(-10 * Math.log(
                  Math.max(Math.max(lval1, lval2), Math.max(rval1, rval2)))
                     / Math.log(10));

               // Gains outside ±25 dB are dropped rather than clamped.
               if (gain >= -25.0f && gain <= 25.0f
                     && (!fields.containsKey(Field.Gain) || name.length() > 3))
               {
                  fields.put(Field.Gain, gain);
               }
            }
            catch (Exception e)
            {
               // Bad hex or fewer than four words is printed and skipped, leaving Gain as it was.
               e.printStackTrace();
            }
         }
         else if (!badComment(type, val))
         {
            // Unlike the other fields, name length gives no priority here; the first real comment
            // is kept unless the stored one is null or at most two characters long.
            String oldcomment = fields.get(Field.Comment);
            if (oldcomment == null || oldcomment.length() <= 2)
            {
               fields.put(Field.Comment, val);
            }
         }
      }
      else if ("TYER".equals(name) || "TYE".equals(name))
      {
         int val = (int)((TagNumber)tag).getValue();

         // Years below 1800 are dropped, so a zero year leaves the field unset.
         if (val >= 1800 && (!fields.containsKey(Field.Year) || name.length() > 3))
         {
            fields.put(Field.Year, val);
         }
      }
      else if ("TDRC".equals(name))
      {
         // TDRC overwrites Year unconditionally, with no 1800 check and no priority test.
         fields.put(Field.Year, ((TagTimestamp)tag).getCalendar().get(Calendar.YEAR));
      }
      else if ("TCP".equals(name) || "TCMP".equals(name))
      {
         if (!fields.containsKey(Field.Compilation) || name.length() > 3)
         {
            // A value other than "1" removes a Compilation flag set earlier, subject to the same
            // priority test.
            if (((TagText)tag).getValue().equals("1"))
            {
               fields.put(Field.Compilation, true);
            }
            else
            {
               fields.remove(Field.Compilation);
            }
         }
      }
      else if ("TSRC".equals(name))
      {
         String val = ((TagText)tag).getValue();
         // Kept only when exactly 12 characters long; other lengths are dropped silently.
         if (val.length() == 12)
            fields.put(Field.ISRC, val);
      }
      else if ("TBPM".equals(name) || "TBP".equals(name))
      {
         try
         {
            // Non-numeric text throws and is ignored, and zero or negative BPM is dropped.
            float val = Float.parseFloat(((TagText)tag).getValue());
            if (val > 0.0f && (!fields.containsKey(Field.BPM) || name.length() > 3))
            {
               fields.put(Field.BPM, val);
            }
         }
         catch (Exception e)
         {
            // Ignore
         }
      }
      else if ("TCON".equals(name) || "TCO".equals(name))
      {
         String val = ((TagGenre)tag).getValue();

         // An empty genre string never replaces or sets the field.
         if (val.length() > 0 && (!fields.containsKey(Field.Genre) || name.length() > 3))
         {
            fields.put(Field.Genre, val);
         }
      }
      else if (name.equals("TRCK") || name.equals("TRK"))
      {
         // Zero means missing. For example, "3/12" sets Track 3 and NumTracks 12, while "3" sets
         // only Track, because the range parses as 0.
         int pos = ((TagPosition)tag).getPosition();
         int max = ((TagPosition)tag).getRange();

         if (pos != 0 && (!fields.containsKey(Field.Track) || name.length() > 3))
         {
            fields.put(Field.Track, pos);
         }
         if (max != 0 && (!fields.containsKey(Field.NumTracks) || name.length() > 3))
         {
            fields.put(Field.NumTracks, max);
         }
      }
      else if (name.equals("TPOS") || name.equals("TPA"))
      {
         int pos = ((TagPosition)tag).getPosition();
         int max = ((TagPosition)tag).getRange();

         if (pos != 0 && (!fields.containsKey(Field.Disc) || name.length() > 3))
         {
            fields.put(Field.Disc, pos);
         }
         if (max != 0 && (!fields.containsKey(Field.NumDiscs) || name.length() > 3))
         {
            fields.put(Field.NumDiscs, max);
         }
      }
      else if (name.equals("APIC") || name.equals("PIC"))
      {
         int imagelen = ((TagImage)tag).getLength();
         int type = ((TagImage)tag).getType();
         String mimetype = ((TagImage)tag).getMIMEType();

         // Only images over 200 bytes, of picture type 0, 3 or 0x70, with an image/ MIME type, are
         // stored; the file offset is narrowed to int.
         if (imagelen > 200
               && (type == 0 || type == 3 || type == 0x70)
               && mimetype.startsWith("image/")
               && (!fields.containsKey(Field.ImageLength) || name.length() > 3))
         {
            long imageoff = ((TagImage)tag).getOffset();
            String description = ((TagImage)tag).getDescription();
            fields.put(Field.ImageMIMEType, mimetype);
            fields.put(Field.ImageOffset, (int)imageoff);
            fields.put(Field.ImageLength, imagelen);
            if (description.length() > 0)
            {
               fields.put(Field.ImageDescription, description);
            }
         }
      }
      else if (name.equals("MCDI"))
      {
         // Every content byte becomes two lowercase hex digits, so bytes 01 20 00 give "012000".
         ByteBuffer data = tag.getContent();
         data.rewind();
         StringBuilder s = new StringBuilder(data.capacity() * 2);
         while (data.remaining() > 0)
         {
            int b = data.get() & 0x00ff;
            if (b < 16) { s.append('0'); }
            s.append(Integer.toHexString(b));
         }
         // Strips trailing '0' characters, so "012000" is stored as "012".
         fields.put(Field.MCDI, s.toString().replaceAll("0*$", ""));
      }
      else if (name.equals("RVAD"))
      {
         ByteBuffer data = tag.getContent();
         data.rewind();
         // Layout read: a sign-flags byte, a bit count, then two 16-bit big-endian magnitudes;
         // only a bit count of 16 is handled.
         int sign = data.get() & 0x00ff;
         int bits = data.get() & 0x00ff;

         if (bits == 16)
         {
            // Flag bit 0x02 clear makes the first magnitude negative, and bit 0x01 clear makes the
            // second negative.
            int igain1 = ((data.get() & 0x00ff) << 8) + (data.get() & 0x00ff);
            if ((sign & 0x02) == 0)
            {
               igain1 = -igain1;
            }
            int igain2 = ((data.get() & 0x00ff) << 8) + (data.get() & 0x00ff);
            if ((sign & 0x01) == 0)
            {
               igain2 = -igain2;
            }

            // Clamp to the range -96 dB to +6 dB.
            float gain = (float)Math.max(-96.0,
               Math.min(6.0,
               20.0 * Math.log((Math.max(igain1, igain2) / 256.0 + 255.0) / 255.0) / Math.log(10.0)));

            // RVAD fills Gain only when it is empty, whatever the frame name length.
            if (gain >= -25.0f && gain <= 25.0f && !fields.containsKey(Field.Gain))
            {
               fields.put(Field.Gain, gain);
            }
         }
      }
      else if (name.equals("RVA2"))
      {
         ByteBuffer data = tag.getContent();
         data.rewind();
         int type = data.get() & 0x00ff;

         if (type == 0x01)
         {
            // The high byte is not masked, so it sign-extends and the result is a signed 16-bit
            // value.
            int igain = (data.get() << 8) + (data.get() & 0x00ff);
            // A signed 16-bit value, in 1/512 dB steps, so 512 gives 1 dB and -1536 gives -3 dB.
            float gain = igain / 512.0f;
            if (gain >= -25.0f && gain <= 25.0f)
            {
               // RVA2 overwrites any Gain already set, including one from iTunNORM or RVAD.
               fields.put(Field.Gain, gain);
            }
         }
      }
      else
      {
         // Fallback for plain text and URL frames; the tag is cast to TagText and its raw string
         // is stored untyped.
         Field field = tagmap.get(name);
         if (field != null && (!fields.containsKey(field) || name.length() > 3))
         {
            // High priority; overwrite existing field.
            fields.putUntyped(field, ((TagText)tag).getValue());
         }
      }

      if (invalid)
      {
         fields.put(Field.Warning, Boolean.TRUE);
      }
   }

   /**
    * Return true if the comment should not be treated as a general comment.
    */
   private static boolean badComment(String type, String val)
   {
      // Any "iTun" description is metadata, not a general comment.
      if (type.startsWith("iTun"))
      {
         return true;
      }

      // Known type codes that are not general comments.
      if (type.equals("AudioGenie"))
      {
         return true;
      }
      if (type.equals("MusicMatch_Serial"))
      {
         return true;
      }
      if (val.startsWith("Encoded with Easy CD-DA"))
      {
         return true;
      }
      if (type.equals("ID3v1 Comment"))
      {
         if (val.startsWith(" 0000"))
         {
            return true;
         }
         // Rejects values that begin with two digits followed by '+'.
         if (val.length() > 2 && val.charAt(2) == '+'
               && Character.isDigit(val.charAt(0)) && Character.isDigit(val.charAt(1)))
         {
            return true;
         }
         if (val.startsWith(" YEAR: "))
         {
            return true;
         }
      }

      // Blank or whitespace-only values are never taken as comments.
      if (val.trim().length() == 0)
      {
         return true;
      }

      return false;
   }

   /**
    * Find tags that match the names specified in an array. Return the first
    * one with the name for the given version, and remove any others.
    *
    * @param tags  A list of tags.
    * @param version  The ID3 version.
    * @param names  An array of valid names for the tag, indexed by version
    *               (2, 3, then later versions).
    * @return The tag found, or null.
    */
   private static Tag findTag(List<Tag> tags, int version, String[] names)
   {
      Tag tag = null;
      for (int i = 0; i < tags.size(); i++)
      {
         Tag ttag = tags.get(i);
         String name = ttag.getName();
         // Note: for versions over 4 (e.g. 0x18) we still use the version 4 tags.
         for (int j = 0; j < names.length; j++)
         {
            if (name.equals(names[j]))
            {
               // The index that counts depends on the version: 2 takes names[0], 3 takes names[1],
               // and anything else takes the last. For example, for version 3 with {"TYE", "TYER",
               // "TDRC"}, the first TYER is kept, and any TYE, TDRC or later TYER is removed.
               if (tag == null && j == (version == 2 ? 0 : version == 3 ? 1 : names.length - 1))
               {
                  tag = ttag;
               }
               else
               {
                  // Stepping i back keeps the element that slides into slot i from being skipped.
                  tags.remove(i--);
               }
            }
         }
      }
      return tag;
   }

   private static TagComment findComment(List<Tag> tags, int version, String type)
   {
      TagComment tag = null;
      for (int i = 0; i < tags.size(); i++)
      {
         Tag ttag = tags.get(i);
         try
         {
            // Unlike findTag, any name counts; only the description must match, and getType
            // failures just skip that tag.
            if (ttag instanceof TagComment && ((TagComment)ttag).getType().equals(type))
            {
               if (tag == null)
               {
                  tag = (TagComment)ttag;
               }
               else
               {
                  tags.remove(i--);
               }
            }
         }
         catch (IOException e)
         {
            // Ignore
         }
      }
      return tag;
   }

   void setTags(Field field, Object value, List<Tag> tags, int version)
   {
      Tag newtag = null;

      // Track and disc frames hold both numbers as "pos/range", so setting either half rewrites
      // the whole frame.
      if (field == Field.Track || field == Field.NumTracks
         || field == Field.Disc || field == Field.NumDiscs)
      {
         boolean istrack = (field == Field.Track || field == Field.NumTracks);
         boolean isrange = (field == Field.NumTracks || field == Field.NumDiscs);
         TagPosition oldtag = (TagPosition)findTag(tags, version,
            istrack ? new String[] { "TRK", "TRCK" } : new String[] { "TPA", "TPOS" });

         int position = 0;
         int range = 0;
         try
         {
            // The half not being set is read back from the existing frame; if reading it throws,
            // that half stays 0.
            if (isrange)
            {
               position = oldtag == null ? 0 : oldtag.getPosition();
               range = value == null ? 0 : ((Integer)value).intValue();
            }
            else
            {
               position = value == null ? 0 : ((Integer)value).intValue();
               range = oldtag == null ? 0 : oldtag.getRange();
            }
         }
         catch (IOException e)
         {
            // Ignore
         }

         // No position means no frame. For example, setting NumTracks to 12 with no existing frame
         // leaves position 0, so the frame is removed or never added.
         if (position > 0)
         {
            // Matches TagPosition's rule: setting Track 5 on "3/4" gives "5/0".
            if (range < position)
               range = 0;

            String name = istrack
                  ? (version == 2 ? "TRK" : "TRCK")
                  : (version == 2 ? "TPA" : "TPOS");
            newtag = new TagPosition(name, version, 0, position, range);
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Genre)
      {
         Tag oldtag = findTag(tags, version, new String[] { "TCO", "TCON" });

         if (value != null)
         {
            newtag = new TagGenre(version == 2 ? "TCO" : "TCON", version, 0, (String)value);
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Gapless)
      {
         Tag oldtag = findComment(tags, version, "iTunPGAP");
         if (value != null)
         {
            newtag = new TagComment(version, 0, "eng", "iTunPGAP", "1");
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Compilation)
      {
         Tag oldtag = findTag(tags, version, new String[] { "TCP", "TCMP" });

         if (value != null)
         {
            newtag = new TagText(version == 2 ? "TCP" : "TCMP", version, 0, "1");
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.CDDB)
      {
         // Remove the old iTunes_CDDB_1 frame.
         tags.remove(findComment(tags, version, "iTunes_CDDB_1"));
            
         Tag oldtag = findComment(tags, version, "iTunes_CDDB_IDs");
            
         if (value != null)
         {
            newtag = new TagComment(version, 0, "eng", "iTunes_CDDB_IDs", (String)value);
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Year)
      {
         // TDRC counts only for version 4 and later; for version 3, any TYE or TDRC frame found is
         // removed, and TYER is kept.
         Tag oldtag = findTag(tags, version, new String[] { "TYE", "TYER", "TDRC" });

         if (value != null)
         {
            newtag = new TagText(
               version == 2
                  ? "TYE"
                  : version == 3
                     ? "TYER"
                     : "TDRC"
               , version, 0, value.toString());
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Comment)
      {
         Tag oldtag = null;
         // The first general comment (one badComment accepts) is the one to replace; later general
         // comments are removed.
         for (int j = 0; j < tags.size(); j++)
         {
            Tag tag = tags.get(j);
            if (tag instanceof TagComment)
            {
               try
               {
                  String type = ((TagComment)tag).getType();
                  String oldvalue = ((TagComment)tag).getValue();

                  if (!badComment(type, oldvalue))
                  {
                     if (oldtag == null)
                     {
                        oldtag = tag;
                     }
                     else
                     {
                        // If there are more than one, remove the others.
                        tags.remove(j--);
                     }
                  }
               }
               catch (IOException e)
               {
                  // A comment whose description or value cannot be read is removed.
                  tags.remove(j--);
               }
            }
         }

         if (value != null)
         {
            // Written with an empty description and language "eng".
            newtag = new TagComment(version, 0, "eng", "", (String)value);
         }

         replaceTag(tags, oldtag, newtag);
      }
      else if (field == Field.Gain)
      {
         // The RGAD frame has the same name at every version index, so any version can find it.
         Tag oldrgad = findTag(tags, version, new String[] { "RGAD", "RGAD"  });
         // The null at index 0 means version 2 has no volume-adjustment frame to keep.
         Tag oldrva2 = findTag(tags, version, new String[] { null, "RVAD", "RVA2"  });
         TagComment oldnorm = findComment(tags, version, "iTunNORM");

         Tag newnorm = null;
         Tag newrva2 = null;
         Tag newrgad = null;

         // With a null value, all three new frames stay null, so every existing gain frame is
         // removed.
         if (value != null)
         {
            float gain = ((Number)value).floatValue();

            // Add iTunes-style gain normalization
            if (handler.getGainStorage("itunes"))
            {
               String[] norm = new String[10];
               if (oldnorm != null)
               {
                  try
                  {
                     // The words of an existing iTunNORM comment are reused so that words 4 to 9
                     // survive; only words 0 to 3 are recomputed.
                     norm = oldnorm.getValue().trim().split(" ");
                  }
                  catch (Exception e) {}
               }
               // 10^(gain / -10) scaled by 1000 and 2500, capped at 65534. For example, 0 dB gives
               // 1000 and 2500, which are hex 3E8 and 9C4, padded to 000003E8 and 000009C4.
               norm[0] = norm[1] = "00000000" + Long.toHexString(
                     Math.min(65534, Math.round(Math.pow(10.0, gain / -10.0f) * 1000)))
                     .toUpperCase();
               norm[2] = norm[3] = "00000000" + Long.toHexString(
                     Math.min(65534, Math.round(Math.pow(10.0, gain / -10.0f) * 2500)))
                     .toUpperCase();

               StringBuffer sb = new StringBuffer();
               // Always ten words, each with a leading space and reduced to its last eight
               // characters; missing words become 00000000.
               for (int i = 0; i < 10; i++)
               {
                  sb.append(" ");
                  sb.append(norm[i] == null ? "00000000" : norm[i].substring(norm[i].length() - 8));
               }
               newnorm = new TagComment(version, 0, "eng", "iTunNORM", sb.toString());
            }

            // Add replaygain-style gain normalization
            if (handler.getGainStorage("replaygain"))
            {
               // The magnitude is round(|gain - 6| * 10), capped at 0x1ff, and 0x200 is added when
               // gain - 6 is negative. For example, -2 dB gives 0x2c00 + 0x200 + 80 = 0x2E50.
               int rpgn = 0x2c00 + (gain < 6.0f ? 0x200 : 0)
                  + Math.min(0x1ff, Math.round(Math.abs(gain - 6.0f) * 10.0f));
               byte[] rpgndata = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
                  (byte)(rpgn >> 8), (byte)rpgn, 0x00, 0x00 };
               // Eight bytes: four 0xff bytes, the two bytes of rpgn big-endian, then two zero
               // bytes.
               newrgad = new Tag("RGAD", version, 0, rpgndata);
            }

            // Add RVA2 gain normalization (RVAD before version 4)
            // Format: byte 0 is the channel type, and bytes 1 and 2
            // are the volume adjustment in 1/512 dB steps.
            if (handler.getGainStorage("rva"))
            {
               // Version 4 and later get RVA2; earlier versions get RVAD, and only when the gain
               // lies within -96 to +6 dB.
               if (version >= 4)
               {
                  // For example, -3 dB gives -1536, stored big-endian as FA 00, for the master
                  // volume channel, type 1.
                  short igain = (short)(gain * 512);
                  byte[] data = { 0x01, (byte)((igain >> 8) & 0xff), (byte)(igain & 0xff),
                  0, 0 };
                  newrva2 = new Tag("RVA2", version, 0, data);
               }
               else if (gain >= -96.0f && gain <= 6.0f)
               {
                  // (10^(gain/20) * 255 - 255) * 256. For example, 0 dB gives 0, and +6 dB gives
                  // about 64976. Both channels get the same value, with zero peaks. The bytes hold
                  // the magnitude, and the first byte's flags the sign.
                  int igain = (int)((Math.pow(10.0, (gain / 20.0f)) * 255.0 - 255.0) * 256);
                  int peak = 0;
                  byte ig1 = (byte)((Math.abs(igain) >> 8) & 0xff);
                  byte ig2 = (byte)((Math.abs(igain)     ) & 0xff);
                  byte pk1 = (byte)((peak  >> 8) & 0xff);
                  byte pk2 = (byte)((peak      ) & 0xff);
                  // Layout: the sign-flags byte (0x11 when the gain is not negative), bit count
                  // 0x10 (16), the magnitude twice, then the zero peak twice.
                  byte[] data = {
                     (byte)(igain >= 0 ? 0x11 : 0x00), 0x10,
                     ig1, ig2, ig1, ig2, pk1, pk2, pk1, pk2
                  };
                  newrva2 = new Tag("RVAD", version, 0, data);
               }
            }
         }

         // These run even when a storage kind is disabled, and then the new frame is null, so the
         // existing frame of that kind is removed.
         replaceTag(tags, oldnorm, newnorm);
         replaceTag(tags, oldrva2, newrva2);
         replaceTag(tags, oldrgad, newrgad);
      }
      else
      {
         Iterator<Map.Entry<String, Field>> i = tagmap.entrySet().iterator();
         while (i.hasNext())
         {
            Map.Entry<String, Field> e = i.next();
            String name = e.getKey();
            // Only names of the version's length are written: three letters for version 2 and four
            // otherwise.
            if (e.getValue() == field && name.length() == (version == 2 ? 3 : 4))
            {
               Tag oldtag = null;
               for (int j = 0; j < tags.size(); j++)
               {
                  Tag tag = tags.get(j);
                  // Existing frames are matched under any name for the field, of either length, so
                  // a v2.2 name in a v2.3 list is also replaced.
                  if (tagmap.get(tag.getName()) == field)
                  {
                     if (oldtag == null)
                     {
                        oldtag = tag;
                     }
                     else
                     {
                        // If there are more than one, remove the others.
                        tags.remove(j--);
                     }
                  }
               }

               if (value != null)
               {
                  newtag = new TagText(name, version, 0, value.toString());
               }

               replaceTag(tags, oldtag, newtag);
            }
         }
      }
   }

   /**
    * Replace the old tag with a new tag without changing the frame structure.
    */
   private void replaceTag(List<Tag> tags, Tag oldtag, Tag newtag)
   {
      // indexOf and the check below both use equals, so an equal new tag leaves the list
      // untouched, and a replaced frame keeps its position.
      int ix = oldtag == null ? -1 : tags.indexOf(oldtag);

      if (ix >= 0)
      {
         // The old tag exists.
         if (newtag != null)
         {
            // and a new tag exists.
            if (!newtag.equals(oldtag))
            {
               // to take its place.
               tags.set(ix, newtag);
            }
         }
         else
         {
            // but no new tag exists.
            tags.remove(ix);
         }
      }
      else if (newtag != null)
      {
         // The old tag does not exist and a new tag exists.
         tags.add(newtag);
      }
   }

}
