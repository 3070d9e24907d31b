/*
 * Launcher main that defaults agent.home to "." and makes sure its logs folder exists. It reads
 * the COMMUNICATION class name from conf/modules.conf, creates that class as a Starter and calls
 * startServer. It then reports success, or the error, on standard output.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServerStarter {

    private static final Logger LOGGER = Logger.getLogger(ServerStarter.class.getName()); // NO I18N

    public static void main(String[] args) {

        // Wraps standard output in a 128-byte buffer that autoflushes on println; the stream is
        // closed in finally.
        PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 128), true);

        try {

            out.println("\n[ Running - Pre Starter action ]");
            Properties prop = System.getProperties();
            if (!prop.containsKey("agent.home")) { // NO I18N
                prop.put("agent.home", "."); // NO I18N
            }
            System.setProperties(prop);

            File logsDir = new File(System.getProperty("agent.home") + File.separator + "logs"); // NO I18N
            if (!logsDir.exists()) {
                logsDir.mkdir();
            }

            Properties starterClassProp = AgentUtils.readPropertyFile(System.getProperty("agent.home") + File.separator + "conf" + File.separator + "modules.conf"); // NO I18N
            // A null property set fails at requireNonNull, and the named class needs a public
            // no-argument constructor. Both failures land in the catch below.
            Class<?> cls = Class.forName(Objects.requireNonNull(starterClassProp).getProperty("COMMUNICATION")); // NO I18N
            ((Starter) cls.newInstance()).startServer();
            // Waits one second after startServer returns before printing the success line.
            Thread.sleep(1000);

            out.println("[ Data Collection Tool ][ Agent Started Successfully ]");

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while starting the agent", ex); // NO I18N
            out.println("[ Error occurred while starting the agent ]");
            ex.printStackTrace(out);
        } finally {
            out.close();
        }

    }
}
