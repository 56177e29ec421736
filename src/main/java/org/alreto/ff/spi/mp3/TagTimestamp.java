/*
 * Reads an ID3v2 text frame as a point in time, parsing its text against a list of patterns in UTC
 * and caching the millisecond result after the first success. getCalendar and toString both go
 * through getTimestamp, so a failed parse shows up as IOException in getCalendar and as the plain
 * text form in toString.
 */
package org.alreto.ff.spi.mp3;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ID3v2 timestamp.  The date is stored as a String, which
 * typically relies on an ISO date/time format definition.
 *
 */
class TagTimestamp extends TagText {
    
    /**
     * Ordered from most to least precise: parse with a ParsePosition accepts a matching prefix, so
     * trying "yyyy" first would match every value and drop the rest.
     */
    private static final String[] formats = {
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm",
      "yyyy-MM-dd'T'HH",
      "yyyy-MM-dd",
      "yyyy-MM",
      "yyyy",
    };
    
    private long time;
    /**
     * Set only on success, so a value that fails is parsed again on every call.
     */
    private boolean read;

    long getTimestamp() throws IOException {
        if (!read) {
            String value = getValue();
            try {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                for (int i = 0 ; i < formats.length ; ++ i) {
                    SimpleDateFormat format = new SimpleDateFormat(formats[i]);
                    format.setCalendar(cal);
                    // Returns null instead of throwing when a pattern does not match; e.g. a value
                    // with date and hour only fails the first two patterns and matches
                    // "yyyy-MM-dd'T'HH".
                    Date date = format.parse(value, new ParsePosition(0));
                    if (date != null) {
                        time = date.getTime();
                        read = true;
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // Only a RuntimeException sets invalid, so isInvalid stays false when no pattern
                // matches and the plain IOException below is thrown.
                invalid = true;
                throw new IOException("Unable to parse time \""+value+"\"", e);
            }
            if (!read) {
                throw new IOException("Unable to parse time \""+value+"\"");
            }
        }
        return time;
    }

    private boolean invalid;
    
    boolean isInvalid() {
        return invalid;
    }
    
    Calendar getCalendar() throws IOException {
        long time = getTimestamp();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date(time));
        return cal;
    }
    
    public String toString() {
        try {
            long time = getTimestamp();
            DateFormat df = DateFormat.getDateTimeInstance();
            df.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            return "["+this.getName()+" time="+df.format(new Date(time))+"]";
        } catch (IOException e) {
            return super.toString();
        }
    }
    
}
