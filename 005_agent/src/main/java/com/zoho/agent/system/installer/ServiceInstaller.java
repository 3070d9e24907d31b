/*
 * Runs a bundled services.vbs script through cscript to list the machine's services. On Windows,
 * main uses that listing to pick a service name not already taken by an earlier agent install. It
 * then rewrites wrapper.conf, StartService.vbs and shutdownforce.vbs so each refers to that name.
 * main loads the wrapper properties and calls executeCommands, which calls execute once per
 * command key; the three files are then rewritten in turn. The static errorMessage field is shared
 * state: execute and executeCommands overwrite it on failure, and executeCommands reports it under
 * the ErrorMsg key. Every path is relative to the working directory, so the program must be
 * started from the agent home.
 */
package com.zoho.agent.system.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceInstaller {

    private static final Logger LOGGER = Logger.getLogger(ServiceInstaller.class.getName());
    /**
     * Last error text seen, either the exception string from execute or the first output line
     * containing "Error #" from executeCommands; it stays null until something fails and then
     * persists across calls.
     */
    public static String errorMessage = null;
    /**
     * Relative to the working directory; main both reads it as properties and rewrites it line by
     * line.
     */
    public static String wrapperPath = "." + File.separator + "conf" + File.separator + "wrapper.conf";

    /**
     * execute Commands in Windows.
     */
    public static Hashtable executeCommands(String hostName, String userName, String passWord, Hashtable commands, Vector args) {

        // With no commands nothing runs, and the result holds only the ErrorMsg entry carrying the
        // current errorMessage.
        if (commands == null || commands.size() == 0) {
            Hashtable<String, String> err = new Hashtable<>();
            err.put("ErrorMsg", errorMessage);
            return err;
        }
        
        int errCount = 0;
        Hashtable commandsHash = new Hashtable<>();
        try {
            Enumeration<String> e = commands.keys();
            while (e.hasMoreElements()) {
                String command = e.nextElement().toString();
                // The script is run with the same host, user, password and args for every key; the
                // key only names the entry in the result.
                String outputOfCommand = execute(hostName, userName, passWord, args);

                // A null result means the script could not be started or read, so the command
                // still gets an entry, mapped to an empty Vector.
                if (outputOfCommand == null) {
                    commandsHash.put(command, new Vector());
                } else {
                    // Output is split into lines, and blank lines drop out because StringTokenizer
                    // yields no empty tokens between consecutive delimiters.
                    StringTokenizer st = new StringTokenizer(outputOfCommand, "\n");
                    Vector outputVector = new Vector();
                    while (st.hasMoreTokens()) {
                        String lineFromOutput = st.nextToken();
                        // The first line containing "Error #" throws away the lines collected so
                        // far, records that line in errorMessage and stops reading. For example,
                        // output "A\nError #5\nB" maps the command to an empty Vector and sets
                        // errorMessage to "Error #5".
                        if (lineFromOutput.contains("Error #")) {
                            errorMessage = lineFromOutput;
                            outputVector = new Vector();
                            errCount++;
                            break;
                        } else {
                            outputVector.add(lineFromOutput);
                        }
                    }
                    commandsHash.put(command, outputVector);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "*******Error occurred while executing the commands ******", e);
        }
        // ErrorMsg is added only when every command hit an "Error #" line; a null output from
        // execute does not count toward errCount.
        if (errCount == commands.size()) {
            commandsHash.put("ErrorMsg", errorMessage);
            return commandsHash;
        }
        return commandsHash;
    }

    /**
     * This method execute commands.
     */
    private static String execute(String host, String username, String password, Vector args) {
        // A single-element array lets the lambda below append to it; it starts empty, so a script
        // that prints nothing yields an empty string rather than null.
        String[] commandOutput = {""};
        String commandName = new File(".") + File.separator + "bin" + File.separator + "services.vbs";
        try {
            // The command line is the script, host, user and password followed by each arg, all
            // space separated; Runtime.exec splits it on whitespace, so a value containing spaces
            // becomes several arguments.
            StringBuilder scriptExecute = new StringBuilder("cscript " + commandName + " " + host + " " + username + " " + password);
            for (int i = 0; i < args.size(); i++) {
                scriptExecute.append(" ").append(args.elementAt(i));
            }
            Process p = Runtime.getRuntime().exec(scriptExecute.toString());

            // Standard output is read to its end before waitFor, each line re-terminated with a
            // newline; standard error is not read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                reader.lines().forEach(s -> commandOutput[0] += (s + "\n"));
            }
            p.waitFor();
        } catch (Exception ex) {
            // Any failure leaves its text in errorMessage and returns null, which executeCommands
            // turns into an empty Vector.
            errorMessage = ex.toString();
            LOGGER.log(Level.SEVERE, "*******Error occurred while execute the service ******", ex);
            return null;
        }
        return commandOutput[0];
    }

    public static void main(String[] args) {

        // If wrapper.conf cannot be loaded the properties stay empty and the defaults below are
        // used.
        Properties props = new Properties();
        try {
            try (FileInputStream fis = new FileInputStream(wrapperPath)) {
                props.load(fis);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "*******Error occurred while loading the wrapper file ******", ex);
            }

            String displayName = (props.getProperty("wrapper.ntservice.displayname") != null) ? props.getProperty("wrapper.ntservice.displayname") : "Zoho Analytics Agent";
            String originalServiceName;
            // originalServiceName keeps the base name for matching existing services and lines in
            // shutdownforce.vbs, while serviceName may gain a numeric suffix.
            String serviceName = originalServiceName = (props.getProperty("wrapper.ntservice.name") != null) ? props.getProperty("wrapper.ntservice.name") : "DCAGENT";
            String InsRoot = "";
            // Set to false when a matching service with the same path is found; the three files
            // are then left untouched.
            boolean change = true;
            if (System.getProperty("os.name").startsWith("Windows")) {
                Hashtable<String, String> command = new Hashtable<>();
                command.put("Service", "Service");
                // Asks services.vbs on localhost, with empty credentials, for the service listing;
                // only the Service key is requested.
                Hashtable outputHash = executeCommands("localhost", "", "", command, new Vector());
                Vector output = (Vector) outputHash.get("Service");
                int prof = 0;
                // Indexing starts at 2, so the first two output lines are skipped. Each remaining
                // line must hold at least four tab-separated fields: the service name first and
                // its path fourth.
                if (output.size() > 0) {
                    for (int i = 2; i < output.size(); i++) {
                        StringTokenizer tok = new StringTokenizer((String) output.elementAt(i), "\t");
                        String serName = tok.nextToken();
                        tok.nextToken();
                        tok.nextToken();
                        // contains rather than equals, so DCAGENT also matches DCAGENT2, DCAGENT3
                        // and so on.
                        if (serName.contains(originalServiceName)) {
                            String path = tok.nextToken();
                            path = path.replaceAll("\"", "");
                            if (path.trim().equals(InsRoot.trim())) {
                                LOGGER.log(Level.INFO, "Installing the Same Zoho Analytics Agent as service two times is not possible\n");
                                change = false;
                            }
                            try {
                                // The last character of a matching name is read as its instance
                                // number, and prof ends as the highest one seen, or 1 if only
                                // unnumbered matches exist. With DCAGENT and DCAGENT2 installed,
                                // prof is 2 and the new name is DCAGENT3; with only DCAGENT, prof
                                // is 1 and the new name is DCAGENT2.
                                int profNo = Integer.parseInt(serName.substring(serName.length() - 1));
                                if (profNo > prof) {
                                    prof = profNo;
                                }
                            } catch (NumberFormatException ne) {
                                if (prof == 0) {
                                    prof++;
                                }
                            }
                        }
                    }
                    // With no match prof is 0 and both names stay unchanged; otherwise both get
                    // prof + 1 appended.
                    serviceName += (prof == 0) ? "" : "" + (prof + 1);
                    displayName += (prof == 0) ? "" : "" + (prof + 1);
                }
                if (change) {
                    boolean readOk = true;
                    StringBuilder buffer = new StringBuilder();
                    // Every line mentioning either key, commented lines included, becomes a plain
                    // key=value line. The whole file is buffered first and written back only if
                    // reading succeeded, so a read failure never truncates it.
                    try (BufferedReader wrapperReader = new BufferedReader(new FileReader(wrapperPath))) {
                        String line;
                        while ((line = wrapperReader.readLine()) != null) {
                            if (line.contains("wrapper.ntservice.name")) {
                                line = ("wrapper.ntservice.name=" + serviceName);
                            }
                            if (line.contains("wrapper.ntservice.displayname")) {
                                line = ("wrapper.ntservice.displayname=" + displayName);
                            }
                            buffer.append(line).append("\n");
                        }
                    } catch (Exception ex) {
                        readOk = false;
                        LOGGER.log(Level.SEVERE, "*******Error in Reading the Wrapper.conf File******", ex);
                    }
                    if (readOk) {
                        try (FileOutputStream fos = new FileOutputStream(wrapperPath)) {
                            // getBytes uses the platform default charset.
                            fos.write(buffer.toString().getBytes());
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "*******Error in Writing to Wrapper.conf File******", e);
                        }
                    }
                    readOk = true;
                    StringBuilder vbsBuffer = new StringBuilder();
                    // Each line containing the literal DCAGENT is replaced by a WMI query for the
                    // new service name; the first such line assigns ServiceSet1 and every later
                    // one ServiceSet2.
                    try (BufferedReader vbsReader = new BufferedReader(new FileReader(new File(".") + File.separator + "bin" + File.separator + "StartService.vbs"))) {
                        String serviceSet = "ServiceSet1";
                        String line;
                        while ((line = vbsReader.readLine()) != null) {
                            if (line.contains("DCAGENT")) {
                                line = "Set " + serviceSet + " = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='" + serviceName + "'\")";
                                serviceSet = "ServiceSet2";
                            }
                            vbsBuffer.append(line).append("\n");
                        }
                    } catch (Exception e) {
                        readOk = false;
                        LOGGER.log(Level.SEVERE, "*******Error in reading the  StartService.vbs File******", e);
                    }
                    if (readOk) {
                        try (FileOutputStream fos = new FileOutputStream(new File(".") + File.separator + "bin" + File.separator + "StartService.vbs")) {
                            fos.write(vbsBuffer.toString().getBytes());
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "*******Error in Writing to StartService.vbs File******", e);
                        }
                    }
                    readOk = true;
                    StringBuilder shutdownBuffer = new StringBuilder();
                    // Here lines are matched on originalServiceName instead, and each match is
                    // replaced by the same query assigned to ServiceSet.
                    try (BufferedReader inReader = new BufferedReader(new FileReader(new File(".") + File.separator + "bin" + File.separator + "shutdownforce.vbs"))) {
                        String line;
                        while ((line = inReader.readLine()) != null) {
                            if (line.contains(originalServiceName)) {
                                line = "Set ServiceSet = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='" + serviceName + "'\")";
                            }
                            shutdownBuffer.append(line).append("\n");
                        }
                    } catch (Exception e) {
                        readOk = false;
                        LOGGER.log(Level.SEVERE, "*******Error in reading the  StopService.vbs File******", e);
                    }
                    if (readOk) {
                        try (FileOutputStream fos = new FileOutputStream(new File(".") + File.separator + "bin" + File.separator + "shutdownforce.vbs")) {
                            fos.write(shutdownBuffer.toString().getBytes());
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "*******Error in Writing to StartService.vbs File******", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "*******Error occurred while installing the service ******", e);
        }
    }
}
