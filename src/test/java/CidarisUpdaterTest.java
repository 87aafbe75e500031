/*
 * Drives the updater end to end as a separate process and checks what it leaves on disk: exit
 * code, replaced and backed-up files, config and registry version, the update log, and rollback
 * after a failed start. Before each test, setUp builds a fresh app folder holding an old jar, a
 * version 1.0 config and the stub executable. Each test then calls update or run, which build the
 * argument list and wait for the child JVM. The read, backup and log helpers resolve paths against
 * the app folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startet den echten Updater in einer eigenen JVM, mit einem temporaeren
 * Arbeitsverzeichnis, unter dem C:/Cidaris liegt, und stubs/ vorne im PATH.
 */
class CidarisUpdaterTest {
    /**
     * Relative path under the temp directory; after a successful update the test expects its
     * DisplayVersion file to hold the new version.
     */
    private static final String REG_KEY =
            "registry/HKLM/Software/Microsoft/Windows/CurrentVersion/Uninstall/{92ADB326-8697-4673-BB0C-21124AE68F24}_is1";

    @TempDir
    Path dir;
    private Path app;
    private Path newJar;

    @BeforeEach
    void setUp() throws IOException {
        // On a POSIX file system "C:" is an ordinary directory name, so the app folder sits at
        // dir/C:/Cidaris.
        app = dir.resolve("C:").resolve("Cidaris");
        Files.createDirectories(app.resolve("config"));
        Files.writeString(app.resolve("Cidaris.jar"), "alt");
        Files.writeString(app.resolve("config/config.properties"), "app.version=1.0\n");
        // COPY_ATTRIBUTES keeps the stub's permission bits, including execute, which the
        // failed-start tests later remove on purpose.
        Files.copy(Path.of("stubs/Cidaris.exe"), app.resolve("Cidaris.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        newJar = dir.resolve("neu/Cidaris.jar");
        Files.createDirectories(newJar.getParent());
        Files.writeString(newJar, "neu");
    }

    @Test
    void tooFewParametersFail() throws Exception {
        assertEquals(1, run("a", "b"));
        assertTrue(log().contains("Ungueltige Parameter"));
    }

    @Test
    void missingSourceFailsBeforeBackup() throws Exception {
        assertEquals(1, update(dir.resolve("neu/fehlt.jar")));
        assertEquals("alt", read("Cidaris.jar"));
        // No backups folder proves the source check runs before any backup is made.
        assertFalse(Files.exists(app.resolve("backups")));
        assertTrue(log().contains("Quelldatei nicht gefunden"));
    }

    @Test
    void jarUpdateReplacesJarAndSetsVersion() throws Exception {
        assertEquals(0, update(newJar));
        assertEquals("neu", read("Cidaris.jar"));
        assertEquals("alt", backup("Cidaris.jar"));
        Properties config = new Properties();
        try (InputStream is = Files.newInputStream(app.resolve("config/config.properties"))) {
            config.load(is);
        }
        assertEquals("2.0", config.getProperty("app.version"));
        assertEquals("1.0", config.getProperty("app.lastVersion"));
        assertEquals("2.0", Files.readString(dir.resolve(REG_KEY).resolve("DisplayVersion")));
        assertTrue(log().contains("Registry-Version erfolgreich aktualisiert"));
        // The test treats this file as proof that the app executable was launched after the
        // update.
        assertTrue(Files.exists(app.resolve("cidaris-started.log")));
    }

    @Test
    void zipUpdateUnpacksIntoAppFolderOnly() throws Exception {
        assertEquals(0, update(zip("Cidaris.jar", "lib/extra.jar", "../outside.txt")));
        assertEquals("neu:Cidaris.jar", read("Cidaris.jar"));
        assertEquals("neu:lib/extra.jar", read("lib/extra.jar"));
        assertFalse(Files.exists(app.resolveSibling("outside.txt")));
    }

    @Test
    void manifestCopiesValidLinesOnly() throws Exception {
        Files.createDirectories(app.resolve("plugins"));
        Files.writeString(app.resolve("plugins/a.txt"), "alt");
        Path a = Files.writeString(dir.resolve("neu/a.txt"), "a");
        Path b = Files.writeString(dir.resolve("neu/b.txt"), "b");
        // Each line is "source|relative target"; the last two lines have no separator or climb out
        // of the app folder and must be skipped.
        Path manifest = Files.write(dir.resolve("neu/manifest.txt"), List.of(
                a + "|plugins/a.txt",
                b + "|docs/b.txt",
                "ohne-trenner",
                b + "|../b.txt"));
        // The extra arguments are appended after the four standard ones built by update.
        assertEquals(0, update(newJar, System.getProperty("java.home"), manifest.toString()));
        assertEquals("a", read("plugins/a.txt"));
        assertEquals("b", read("docs/b.txt"));
        assertEquals("alt", backup("plugins/a.txt"));
        assertFalse(Files.exists(app.resolveSibling("b.txt")));
        // The updater is expected to delete the manifest after processing it.
        assertFalse(Files.exists(manifest));
        assertTrue(log().contains("Ungueltige Manifest-Zeile (uebersprungen): ohne-trenner"));
    }

    @Test
    void failedStartRollsBack() throws Exception {
        // Without the execute bit the stub executable cannot be started, which forces the updater
        // into its rollback path.
        Files.setPosixFilePermissions(app.resolve("Cidaris.exe"), PosixFilePermissions.fromString("rw-r--r--"));
        assertEquals(1, update(newJar));
        assertEquals("alt", read("Cidaris.jar"));
        assertEquals("app.version=1.0\n", read("config/config.properties"));
        assertTrue(log().contains("Rollback abgeschlossen"));
    }

    @Test
    void failedZipUpdateRestoresEveryOverwrittenFile() throws Exception {
        Files.createDirectories(app.resolve("lib"));
        Files.writeString(app.resolve("lib/extra.jar"), "alt");
        Files.setPosixFilePermissions(app.resolve("Cidaris.exe"), PosixFilePermissions.fromString("rw-r--r--"));
        // The archive also overwrites the config file, so rollback must restore all three files,
        // not just the jar.
        assertEquals(1, update(zip("Cidaris.jar", "lib/extra.jar", "config/config.properties")));
        assertEquals("alt", read("Cidaris.jar"));
        assertEquals("alt", read("lib/extra.jar"));
        assertEquals("app.version=1.0\n", read("config/config.properties"));
    }

    private Path zip(String... names) throws IOException {
        Path zip = dir.resolve("neu/Cidaris.zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : names) {
                zos.putNextEntry(new ZipEntry(name));
                // Each entry's content is "neu:" plus its name, e.g. "neu:lib/extra.jar", so an
                // assertion can tell which entry ended up where.
                zos.write(("neu:" + name).getBytes());
            }
        }
        return zip;
    }

    /**
     * Builds the four fixed arguments: source, target jar, executable and new version "2.0".
     */
    private int update(Path source, String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of(source.toString(),
                app.resolve("Cidaris.jar").toString(), app.resolve("Cidaris.exe").toString(), "2.0"));
        args.addAll(List.of(more));
        return run(args.toArray(new String[0]));
    }

    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "CidarisUpdater"));
        command.addAll(List.of(args));
        // Stdout and stderr go together into updater.out in the temp directory, keeping the child
        // from blocking on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(command)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("updater.out").toFile());
        // The stubs path is made absolute here because the child's working directory is the temp
        // directory, where a relative "stubs" would not resolve.
        pb.environment().put("PATH", Path.of("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process process = pb.start();
        // Failing here stops the test before exitValue, which would throw on a process that is
        // still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "Updater beendet sich nicht");
        return process.exitValue();
    }

    private String read(String relative) throws IOException {
        return Files.readString(app.resolve(relative));
    }

    private String backup(String relative) throws IOException {
        // Each test runs the updater at most once, so a single timestamped or otherwise named
        // backup folder is expected and the first listed entry is taken.
        try (Stream<Path> dirs = Files.list(app.resolve("backups"))) {
            return Files.readString(dirs.findFirst().orElseThrow().resolve(relative));
        }
    }

    private String log() throws IOException {
        return read("logs/update.log");
    }
}
