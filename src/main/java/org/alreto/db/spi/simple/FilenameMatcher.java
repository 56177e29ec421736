/*
 * Derives a match key from the File field of a FieldMap or a Track as its canonical path, so
 * different spellings of the same file compare equal.
 */
package org.alreto.db.spi.simple;

import java.io.File;
import java.io.IOException;

import org.alreto.db.Field;
import org.alreto.db.FieldMap;
import org.alreto.db.Matcher;
import org.alreto.db.Track;

public class FilenameMatcher implements Matcher
{
  
  public Object getKey(final FieldMap map)
  {
    try
    {
      String filename = map.get(Field.File);
      // The canonical path resolves relative paths and . or .. segments; an IOException is
      // rethrown unchecked.
      return new File(filename).getCanonicalPath();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }



  
  public Object getKey(final Track track)
  {
    try
    {
      String filename = track.get(Field.File);
      return new File(filename).getCanonicalPath();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

}
