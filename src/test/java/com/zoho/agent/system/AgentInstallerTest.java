package com.zoho.agent.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The installer's steps as their own programs (main), run on Linux in an agent home made from the template agent/conf. */
@Timeout(60)
class AgentInstallerTest {

    @TempDir
    Path home;

    @Test
    void postInstallationWithoutInstallTxtExitsWith1AndLeavesTheConf() throws Exception {
        Path config = copyTemplate().resolve("serveragent.config");
        String before = Files.readString(config);
        Process p = java(home, "-Dagent.home=" + home, "com.zoho.agent.utils.PostInstallationAction");
        assertEquals(1, p.exitValue());
        assertEquals(before, Files.readString(config));
        assertTrue(Files.isDirectory(home.resolve("logs")));
    }

    @Test
    void serviceInstallerOnLinuxOnlyReadsTheWrapperConf() throws Exception {
        Path conf = copyTemplate();
        Path wrapper = Files.writeString(conf.resolve("wrapper.conf"), "wrapper.ntservice.name=DCAGENT\nwrapper.ntservice.displayname=Zoho Analytics Agent\n");
        List<Path> before = list();
        Process p = java(home, "com.zoho.agent.system.installer.ServiceInstaller");
        assertEquals(0, p.exitValue());
        assertEquals("wrapper.ntservice.name=DCAGENT\nwrapper.ntservice.displayname=Zoho Analytics Agent\n", Files.readString(wrapper));
        assertEquals(before, list());
    }

    private Path copyTemplate() throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(Paths.get("agent/conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, conf.resolve(file.getFileName()));
            }
        }
        return conf;
    }

    private List<Path> list() throws Exception {
        try (var files = Files.walk(home)) {
            return files.sorted().toList();
        }
    }

    /** A main class of the agent in a JVM of its own, in the given folder; waits for its end. */
    private static Process java(Path workDir, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(50, TimeUnit.SECONDS), "still running");
        return p;
    }
}
