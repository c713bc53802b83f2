/*
 * Stand-in for the array maker's management-tools environment: loads the environment's settings
 * file, sn2.properties in the directory named by the system property sn2.home (default: the
 * working directory), into the system properties, where SJcEnvUty reads them.
 */
package lanvivan.sn2.base.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class SJbaseSystemPropertiesManager
{
    /** Loads the settings; mode is not used by this stand-in. A missing file sets nothing. */
    public void initialize(int mode)
    {
        File file = new File(System.getProperty("sn2.home", "."), "sn2.properties");
        if (!file.isFile())
        {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            settings.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        settings.stringPropertyNames().forEach(k -> System.setProperty(k, settings.getProperty(k)));
    }
}
