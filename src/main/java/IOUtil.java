import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Input/output helpers.
 */
public class IOUtil {
    /**
     * Read the whole text at a URL (http, https or file).
     * 
     * @throws IOException
     *             when the URL is malformed or can't be read.
     */
    public static String readUrl(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    } // end of IOUtil.readUrl()
} // end of IOUtil
