/*
 * Loads oid mappings from a properties file under an install directory into a static map shared by
 * the whole process. getOidMappings returns entries only after initialize has run. A missing file
 * leaves the map empty and is logged only at FINE level. The returned map is the live static
 * instance, and repeated initialize calls add to it, overwriting equal keys.
 */
package common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a set of oid mappings from an external properties file
 */
public class OidReader {

    private static final String FILEPATH = "/etc/oidmappings.properties";
    private static final Logger LOG = Logger.getLogger(OidReader.class.getName());
    private static final HashMap<String, String> mappings = new HashMap<>();
    private static PropertyResourceBundle m_bundle;

    /**
     * Initialize the mappings in the cache, by reading them from the oidmappings.properties file.
     */
    public static void initialize(String installDir) {

        String fileName = null;

        try {

            // Plain concatenation: "/opt/app" gives "/opt/app/etc/oidmappings.properties", and a
            // trailing slash on installDir produces a doubled separator.
            StringBuilder fullFilePath = new StringBuilder(installDir);
            fullFilePath.append(FILEPATH);
            fileName = fullFilePath.toString();

            try (FileInputStream fis = new FileInputStream(fileName)) {
                LOG.log(Level.FINER, "Loading oid mappings from {0}.", fileName);
                // The stream can close right after this, because PropertyResourceBundle reads all
                // entries in its constructor.
                OidReader.m_bundle = new PropertyResourceBundle(fis);
            }

            for (String key : OidReader.m_bundle.keySet()) {
                mappings.put(key, m_bundle.getString(key));
            }

            LOG.log(Level.FINER, "Successfully loaded {0} oid mappings.", mappings.size());
        } catch (FileNotFoundException fne) {
            LOG.log(Level.FINE, "Oid mappings file not found: {0}", fileName);
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Unable to read oid mappings file: {0}.", ioe);
        }
    }

    public static Map<String, String> getOidMappings() {
        return mappings;
    }
}
