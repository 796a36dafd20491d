import java.text.ParseException;
import java.util.Date;

/**
 * Parses the time strings of the launcher and the knowledge base.
 * 
 * Both "yyyy-MM-dd HH:mm:ss" (HkbLauncher.dateFormat, as TimePicker.getTimeString and the config
 * file give it) and the ISO form "yyyy-MM-ddTHH:mm:ss" of VOEvent times are read in the default
 * time zone, the one TimePicker shows, with fractional seconds and a trailing "Z" ignored.
 */
public class TimeParser {
    /**
     * @return The parsed Date, or `null' when the string can't be parsed.
     */
    public static Date parseTimeString(String timeStr) {
        if (timeStr == null) {
            return (null);
        }
        String s = timeStr.trim().replace('T', ' ').replaceFirst("(\\.\\d*)?Z?$", "");
        try {
            return HkbLauncher.dateFormat.parse(s);
        } catch (ParseException e) {
            System.err.println("Unable to parse time string '" + timeStr + "'");
            return (null);
        }
    } // end of TimeParser.parseTimeString()
} // end of TimeParser
