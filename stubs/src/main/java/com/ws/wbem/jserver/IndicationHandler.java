/*
 * Stand-in for the WBEM server (host program): the CIM-XML indication handler. Instead of posting
 * to a listener, it appends each indication to a file.
 */
package com.ws.wbem.jserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;

import javax.cim.CIMInstance;

/**
 * Appends each indication as one line of text (its toString with line breaks replaced by spaces)
 * to the file named by the listener destination's Destination property; a relative name is taken
 * from the server directory, and a leading "file:" is dropped.
 */
public class IndicationHandler
{
    public synchronized void deliverEvent(CIMInstance indication, CIMInstance listenerDestination,
            CIMInstance indicationSubscription)
    {
        Object dest = listenerDestination.getPropertyValue("Destination");
        if (null == dest) {
            StartJWBEMServer.mLogger.warning("Listener destination without Destination: " + listenerDestination.getObjectPath());
            return;
        }
        String name = dest.toString().replaceFirst("^file:(//)?", "");
        File f = JServerProperties.getServerDirectory().toPath().resolve(name).toFile();
        try (Writer w = new FileWriter(f, true)) {
            w.write(indication.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ") + System.lineSeparator());
        } catch (IOException e) {
            StartJWBEMServer.mLogger.log(Level.WARNING, "Cannot deliver indication to " + f, e);
        }
    }
}
