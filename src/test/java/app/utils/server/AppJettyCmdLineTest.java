/*
 * Checks how AppJetty's command-line entry point feeds its options into the shared AppConfig,
 * ServerConfig and Log4j state, how it stops on help, unknown options and missing files, and how
 * login credentials are filled in. The configuration is static and shared across the JVM, so tests
 * reset what they change, such as the banner property and the config location, so that later tests
 * are not affected.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppJettyCmdLineTest {

    @Test
    void commandLineOptionsReachConfigurationInOrder(@TempDir Path dir) throws Exception {
        // main.properties sets port 1 and greeting=file, so the assertions can show the
        // command-line values (port 12345 and greeting=hello) winning over the values in the file.
        Path main = Files.writeString(dir.resolve("main.properties"), "server.port=1\ngreeting=file\nsource=main\nname=main\n");
        // Only source is set here. The test expects it to replace main's source while main's name
        // stays, so the additional location is layered over the main one rather than replacing it.
        Path extra = Files.writeString(dir.resolve("extra.properties"), "source=extra\n");
        Path logging = Files.writeString(dir.resolve("log4j2.xml"),
                "<Configuration name=\"from-cmd-line\"><Loggers><Root/></Loggers></Configuration>");

        AppJetty.parseCmdLineAndPrintBanner(new String[]{"--config_location", main.toString(),
                "--config_additional_location", extra.toString(), "--server_port", "12345",
                "--context_param", "greeting=hello", "--context_param", "other=world", "--logging_config", logging.toString()});

        assertEquals(12345, ServerConfig.getPort());
        assertEquals("hello", AppConfig.getString("greeting"));
        assertEquals("world", AppConfig.getString("other"));
        assertEquals("extra", AppConfig.getString("source"));
        assertEquals("main", AppConfig.getString("name"));
        // The Configuration name in the logging file acts as a marker: reading it back from the
        // current LoggerContext shows that Log4j was reconfigured from --logging_config.
        assertEquals("from-cmd-line", ((LoggerContext) LogManager.getContext(false)).getConfiguration().getName());
    }

    @Test
    void helpUnknownOptionsAndMissingFilesStop() {
        // --help is expected to end in a RuntimeException with the message "Exit", not a JVM exit,
        // so the test run continues.
        assertEquals("Exit", assertThrows(RuntimeException.class,
                () -> AppJetty.parseCmdLineAndPrintBanner(new String[]{"--help"})).getMessage());
        // An unknown option is expected to surface as a RuntimeException that wraps the
        // commons-cli ParseException.
        assertInstanceOf(ParseException.class, assertThrows(RuntimeException.class,
                () -> AppJetty.parseCmdLineAndPrintBanner(new String[]{"--no_such_option"})).getCause());
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> AppJetty.parseCmdLineAndPrintBanner(new String[]{"--config_location", "missing.properties"}))
                .getMessage().contains("missing.properties"));
        // This is called with no arguments after the missing-file case, because the AppConfig
        // state is shared with the other tests in the JVM.
        AppConfig.setConfigFileLocation();
    }

    @Test
    void classpathBannerIsPrintedFromClassDirectoryAndMissingOneSkipped() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced by a buffer to capture the banner. The finally block puts it back
        // even if parsing throws.
        System.setOut(new PrintStream(printed));
        try {
            AppJetty.parseCmdLineAndPrintBanner(new String[]{"--banner", "classpath:/config/banner.txt"});
            // A classpath banner that does not exist is expected to be skipped without an
            // exception, so the checked text can only come from the first banner.
            AppJetty.parseCmdLineAndPrintBanner(new String[]{"--banner", "classpath:/config/missing.txt"});
        } finally {
            System.setOut(out);
            // Clears banner.location so that the banner chosen here does not carry over into other
            // tests.
            System.clearProperty("banner.location");
        }
        assertTrue(printed.toString().contains("AppJetty"));
    }

    @Test
    void missingCredentialsAreGeneratedAndGivenOnesKept() {
        // With no credentials configured, the expected defaults are the user name "user" and a
        // generated, non-empty password.
        AppJetty.generateUserNameAndPassword();
        assertEquals("user", AppConfig.getString("security.user.name"));
        assertNotEquals("", AppConfig.getString("security.user.password"));

        System.setProperty("security.user.name", "admin");
        System.setProperty("security.user.password", "secret");
        // reload makes AppConfig read the system properties just set, so
        // generateUserNameAndPassword sees given credentials and must keep them.
        AppConfig.reload();
        AppJetty.generateUserNameAndPassword();
        assertEquals("admin", AppConfig.getString("security.user.name"));
        assertEquals("secret", AppConfig.getString("security.user.password"));
    }
}
