/*
 * Startup housekeeping that runs before the agent begins work. handleStarterPreCheckAction picks
 * the Windows or Linux pre-check and restarts the agent if either step reports a change. It then
 * deletes the files named in the unwanted-files list, plus launcher scripts meant for the other
 * OS. Next it merges the conf cacerts keystore into the zcert copy and copies that over the JRE
 * truststore. Finally it adds certificate files found under the zcert folder to that same
 * truststore, which works only because the zcert copy has already replaced it.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StarterPreCheckAction {

    private static final Logger LOGGER = Logger.getLogger(StarterPreCheckAction.class.getName());

    /**
     * Each line of the list file is a path with commas in place of separators. A missing list file
     * skips this part, but the script cleanup below still runs.
     */
    private static void deleteUnwantedFiles() {
        File file = new File(AgentConstants.AGENT_UNWANTED_FILES);
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                LOGGER.log(Level.INFO, "Deleting the unwanted files.");
                String line;
                while ((line = br.readLine()) != null) {
                    String fileSeparator = File.separator;
                    // replaceAll treats a backslash in the replacement as an escape, so on Windows
                    // it is doubled. "lib,old.jar" becomes lib\old.jar there and lib/old.jar
                    // elsewhere; relative results resolve against the working directory.
                    fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;
                    line = line.replaceAll(",", fileSeparator);
                    File tFile = new File(line);
                    if (tFile.exists()) {
                        FileUtil.deleteFileIfExists(tFile);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while deleting the unwanted files", ex);
            }
        }
        // Windows drops .sh scripts, and other systems drop .bat and .vbs, each from both the
        // agent home and its bin folder. Only the direct entries of those two folders are scanned.
        if (AgentUtils.isWindows()) {
            Arrays.stream(new File(AgentConstants.AGENT_HOME).listFiles())
                    .filter(childFile -> childFile != null && childFile.getAbsolutePath().endsWith(".sh"))
                    .forEach(FileUtil::deleteFileIfExists);

            Arrays.stream(new File(AgentConstants.AGENT_BIN).listFiles())
                    .filter(childFile -> childFile != null && childFile.getAbsolutePath().endsWith(".sh"))
                    .forEach(FileUtil::deleteFileIfExists);

        } else {

            Arrays.stream(new File(AgentConstants.AGENT_HOME).listFiles())
                    .filter(childFile -> childFile != null && (childFile.getAbsolutePath().endsWith(".bat") || childFile.getAbsolutePath().endsWith(".vbs")))
                    .forEach(FileUtil::deleteFileIfExists);

            Arrays.stream(new File(AgentConstants.AGENT_BIN).listFiles())
                    .filter(childFile -> childFile != null && (childFile.getAbsolutePath().endsWith(".bat") || childFile.getAbsolutePath().endsWith(".vbs")))
                    .forEach(FileUtil::deleteFileIfExists);
        }
    }

    /**
     * Opens the conf cacerts first. If it cannot be opened, the merge is skipped but the final
     * copy to the JRE truststore still runs.
     */
    private void updateCacertsSSLCertificates() {
        File agentZcert = new File(AgentConstants.AGENT_ZCERT);
        File agentZcertCacerts = new File(AgentConstants.AGENT_ZCERT_CACERTS_FILE);
        File agentJreCacerts = new File(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH);
        try (FileInputStream sourCacerts = new FileInputStream(AgentConstants.AGENT_CONF_CACERTS_FILE)) {
            boolean updateRequired = true;
            // A missing zcert folder or zcert cacerts is seeded by copying the conf cacerts there,
            // and no merge is needed on that run.
            if (!agentZcert.exists() || !agentZcertCacerts.exists()) {
                File agentConfCacerts = new File(AgentConstants.AGENT_CONF_CACERTS_FILE);
                moveCacertsFile(agentConfCacerts, agentZcertCacerts, agentZcert);
                updateRequired = false;
            }

            if (updateRequired) {
                try (FileInputStream destCacerts = new FileInputStream(AgentConstants.AGENT_ZCERT_CACERTS_FILE)) {
                    KeyStore sourTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    sourTrustStore.load(sourCacerts, AgentConstants.AGENT_CACERTS_PSWD);
                    KeyStore destTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    destTrustStore.load(destCacerts, AgentConstants.AGENT_CACERTS_PSWD);

                    // Certificates are matched by subject DN alone, so a source certificate whose
                    // subject is already present is skipped even if its content differs.
                    for (Enumeration<String> sourCertAliases = sourTrustStore.aliases(); sourCertAliases.hasMoreElements(); ) {
                        boolean certExists = false;
                        X509Certificate sourAliasCert = (X509Certificate) sourTrustStore.getCertificate(sourCertAliases.nextElement());
                        for (Enumeration<String> destCertAliases = destTrustStore.aliases(); destCertAliases.hasMoreElements(); ) {
                            X509Certificate destAliasCert = (X509Certificate) destTrustStore.getCertificate(destCertAliases.nextElement());
                            if (destAliasCert.getSubjectDN().equals(sourAliasCert.getSubjectDN())) {
                                certExists = true;
                                break;
                            }
                        }

                        if (!certExists) {
                            // Each added certificate is stored under its lower-cased subject DN as
                            // alias, and the whole zcert cacerts file is rewritten from the
                            // in-memory store.
                            try (FileOutputStream fout = new FileOutputStream(AgentConstants.AGENT_ZCERT_CACERTS_FILE)) {
                                LOGGER.log(Level.INFO, "Updating cacerts ssl certificates");
                                destTrustStore.setCertificateEntry(sourAliasCert.getSubjectDN().toString().toLowerCase(), sourAliasCert);
                                destTrustStore.store(fout, AgentConstants.AGENT_CACERTS_PSWD);
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception in updating cacerts ssl certificate ", ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error occured while updating cacerts ", ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occured with zcert folder ", ex);
        }
        // Runs on every path, replacing the JRE truststore at jre.home plus TRUSTSTORE_PATH with
        // the zcert cacerts copy.
        moveCacertsFile(agentZcertCacerts, agentJreCacerts, agentZcert);
    }

    /**
     * Copies rather than moves: the source is kept and an existing target is replaced. The zcert
     * folder is created first because it may be the target's parent. Failures are logged without
     * the exception.
     */
    private void moveCacertsFile(File sourceCacerts, File destCacerts, File agentZcert) {
        try {
            if (!agentZcert.exists()) {
                agentZcert.mkdir();
                LOGGER.log(Level.INFO, "Creating the zcert folder");
            }
            Files.copy(sourceCacerts.toPath(), destCacerts.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "Moved the cacerts file");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while moving the cacerts file");
        }
    }

    /**
     * Starts from the direct entries of the zcert folder; subfolders are handled by the recursion.
     */
    private void addSSLCertificates() {
        File[] children = new File(AgentConstants.AGENT_ZCERT).listFiles();
        checkAndAddSSLCertFile(children);
    }

    private void checkAndAddSSLCertFile(File[] certFiles) {
        // Walks folders depth first. A file counts only when its name has a dot after the first
        // character and its extension is one of the six listed, compared case-sensitively, so
        // "ca.PEM" and ".pem" are skipped.
        for (File certFile : certFiles) {
            if (certFile.isDirectory()) {
                checkAndAddSSLCertFile(certFile.listFiles());
            } else {
                if (certFile.getName().lastIndexOf('.') > 0) {
                    String fileType = certFile.getName().substring(certFile.getName().lastIndexOf('.') + 1);
                    if (fileType.equals("pem") || fileType.equals("der") || fileType.equals("crt") || fileType.equals("cer") || fileType.equals("pfx") || fileType.equals("p12")) {
                        try (FileInputStream fin1 = new FileInputStream(certFile);
                             FileInputStream fin2 = new FileInputStream(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH)) {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            // Only the first certificate in the file is read. An expired or
                            // not-yet-valid one throws at checkValidity, and the file is skipped
                            // after logging.
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(fin1);
                            cert.checkValidity(new Date());

                            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            // The JRE truststore is reloaded from disk for every file, so
                            // certificates added for earlier files are seen when later ones are
                            // checked.
                            trustStore.load(fin2, AgentConstants.AGENT_CACERTS_PSWD);
                            boolean certExists = false;
                            for (Enumeration<String> certAliases = trustStore.aliases(); certAliases.hasMoreElements(); ) {
                                X509Certificate alaisCert = (X509Certificate) trustStore.getCertificate(certAliases.nextElement());
                                if (cert.getSubjectDN().equals(alaisCert.getSubjectDN())) {
                                    certExists = true;
                                    break;
                                }
                            }
                            // Adds the certificate under its lower-cased subject DN and rewrites
                            // the whole truststore file.
                            if (!certExists) {
                                try (FileOutputStream fout = new FileOutputStream(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH);) {
                                    LOGGER.log(Level.INFO, "Adding the ssl certificates");
                                    trustStore.setCertificateEntry(cert.getSubjectDN().toString().toLowerCase(), cert);
                                    trustStore.store(fout, AgentConstants.AGENT_CACERTS_PSWD);
                                } catch (Exception ex) {
                                    LOGGER.log(Level.SEVERE, "Exception in adding the ssl certificates ", ex);
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Error occured while adding the ssl certificates ", ex);
                        }

                    }
                }
            }
        }
    }

    public void handleStarterPreCheckAction() {
        StarterPreCheck starterPreCheck = AgentUtils.isWindows() ? new WindowsPreCheck() : new LinuxPreCheck();
        boolean isHeapMemoryUpdated = starterPreCheck.updateHeapMemory();
        boolean isConfFilesMoved = starterPreCheck.moveConfFiles();
        // Both steps run before either result is checked, and a restart is requested if either
        // reports a change.
        if (isHeapMemoryUpdated || isConfFilesMoved) {
            AgentUtils.restartAgent(Boolean.FALSE);
        }

        deleteUnwantedFiles();

        // Must come before addSSLCertificates, since it overwrites the JRE truststore that the
        // next step adds to.
        updateCacertsSSLCertificates();

        addSSLCertificates();
    }

}
