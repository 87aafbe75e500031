/*
 * Replaces an installed application with a new JAR or ZIP, copies any extra files listed in a
 * manifest, records the new version in config.properties and the Windows uninstall registry key,
 * and then restarts the application's executable. main runs the steps in a fixed order: check the
 * arguments and paths, wait for the old program to exit, create a timestamped backup folder, and
 * replace the files. Every file that is about to be overwritten is first copied by createBackup
 * into currentBackupDir, keeping its path relative to the application folder. If a later step
 * throws, rollbackFromBackupDir copies those backups back before an error dialog is shown. log
 * writes each step to the console and to a fixed log file.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CidarisUpdater {
    /**
     * All three base folders are fixed Windows paths under C:\Cidaris and do not depend on where
     * the application is installed.
     */
    private static final Path LOG_DIR =
            Paths.get("C:", "Cidaris", "logs");
    private static final Path CONFIG_DIR =
            Paths.get("C:", "Cidaris", "config");
    private static final Path BACKUP_BASE_DIR =
            Paths.get("C:", "Cidaris", "backups");
    /**
     * Subkey name that updateRegistryVersion appends to the Windows uninstall registry path.
     */
    private static final String APP_ID = "{92ADB326-8697-4673-BB0C-21124AE68F24}_is1";
    
    /**
     * Only read or written inside invokeLater tasks, so it is touched on the Swing event thread
     * alone.
     */
    private static JDialog loadingDialog;
    /**
     * Set in main before the first createBackup call. createBackup needs it to be non-null, and
     * rollbackFromBackupDir treats null as "nothing to restore".
     */
    private static Path currentBackupDir;

    public static void main(String[] args) {
        System.out.println("=== CIDARIS UPDATER ===");
        System.out.println("Starte Update-Prozess...");
        System.out.flush();
        log("CidarisUpdater gestartet");
        log("Erhaltene Parameter: " + args.length);
        for (int i = 0; i < args.length; i++) {
            log("Parameter " + i + ": " + args[i]);
        }
        
        // Four positional arguments are required. A fifth (JRE path) and a sixth (manifest file)
        // are optional and are read by position, so a manifest can only be passed if a JRE path is
        // passed as well.
        if (args.length < 4) {
            log("Ungueltige Parameter. Erwartet: <quelle> <zielDatei> <exe> <version> [jrePath] [manifestDatei]");
            JOptionPane.showMessageDialog(null, 
                "Fehler: Ung\u00fcltige Parameter\n\nBitte \u00fcberpr\u00fcfen Sie den Aufruf.",
                "Cidaris Updater", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        String sourceArg  = args[0];
        String targetArg  = args[1];
        String exeArg     = args[2];
        String version    = args[3];
        // Without a fifth argument, the running JVM's own java.home is used and then only checked
        // for existence in validatePaths.
        String jrePath    = args.length > 4 ? args[4] : System.getProperty("java.home");
        String manifestArg = args.length > 5 ? args[5] : null;
        
        log("JRE-Pfad: " + jrePath);
        if (manifestArg != null) {
            log("Manifest-Datei: " + manifestArg);
        }

        // The dialog is built later on the event thread, so this returns at once and the update
        // work continues on the main thread.
        showLoadingDialog();

        try {
            Path sourcePath = Paths.get(sourceArg);
            Path targetPath = Paths.get(targetArg);
            Path exePath    = Paths.get(exeArg);
            Path jrePathObj = Paths.get(jrePath);

            validatePaths(sourcePath, targetPath, exePath, jrePathObj);

            log("Warte auf Programm-Schliessung...");
            // A fixed three-second pause gives the calling program time to exit and release its
            // files. An interrupt here goes to the outer catch and aborts the update.
            Thread.sleep(3000);
            
            // Erstelle zentrales Backup-Verzeichnis mit Timestamp
            String timestamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // A start at 14:05:09 gives a folder such as backups/<yyyyMMdd>_140509. Two runs
            // within the same second would share one folder.
            currentBackupDir = BACKUP_BASE_DIR.resolve(timestamp);
            Files.createDirectories(currentBackupDir);
            log("Zentrales Backup-Verzeichnis: " + currentBackupDir);

            log("Erstelle Backup...");
            // The target file is backed up relative to the executable's folder, and this must
            // happen before any copy, because rollback can only restore what sits in
            // currentBackupDir.
            createBackup(targetPath, exePath.getParent());
            log("Backup erstellt");

            try {
                // --- Hauptprogramm aktualisieren ---
                if (!sourceArg.endsWith(".zip")) {
                    // Direkte JAR-Datei - mehrere Versuche bei gesperrter Datei
                    log("Kopiere neue JAR...");
                    // Up to ten attempts with a 2-second sleep between them, so about 18 seconds
                    // of waiting before giving up. The success flag ends the loop after the first
                    // copy that works.
                    int maxRetries = 10;
                    boolean success = false;
                    
                    for (int i = 0; i < maxRetries && !success; i++) {
                        try {
                            log("Versuch " + (i + 1) + " von " + maxRetries + ": Kopiere Datei...");
                            // The ".zip" test above is case-sensitive, so a source named
                            // UPDATE.ZIP takes this plain-copy path.
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            success = true;
                            log("JAR-Datei erfolgreich ersetzt (Versuch " + (i + 1) + ")");
                        } catch (IOException e) {
                            log("Versuch " + (i + 1) + ": Fehler beim Kopieren: " + e.getMessage());
                            if (i < maxRetries - 1) {
                                log("Warte 2 Sekunden vor naechstem Versuch...");
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ie) {
                                    // Ignoriere
                                }
                            } else {
                                log("Alle " + maxRetries + " Versuche fehlgeschlagen");
                                // Thrown only after the tenth failure. It reaches the catch below,
                                // which triggers the rollback.
                                throw new IOException("Die Datei ist nach " + maxRetries + " Versuchen weiterhin gesperrt. Bitte Cidaris vollstaendig schliessen und Update erneut starten.", e);
                            }
                        }
                    }
                } else {
                    log("Entpacke ZIP...");
                    // ZIP entries are unpacked next to the target file. Their backups are still
                    // placed relative to the executable's folder.
                    unzip(sourcePath, targetPath.getParent(), exePath.getParent());
                }

                // --- Zusaetzliche Dateien aus Manifest verarbeiten ---
                if (manifestArg != null) {
                    // Manifest problems are only logged inside processAdditionalFiles and never
                    // throw, so they cannot trigger a rollback.
                    processAdditionalFiles(manifestArg, exePath.getParent());
                }

                // --- Konfiguration und Registry aktualisieren ---
                updateConfigVersion(version, exePath);
                // A failed config update throws a RuntimeException and rolls back. Registry
                // failures are only logged, so a missing admin right does not undo the update.
                updateRegistryVersion(version);

                log("Starte Cidaris...");
                // Started with its own folder as the working directory. The new process is not
                // waited for.
                ProcessBuilder pb =
                        new ProcessBuilder(exePath.toAbsolutePath().normalize().toString());
                pb.directory(exePath.getParent().toFile());
                Process process = pb.start();
                log("Cidaris-Prozess gestartet mit PID: " + process.pid());

                log("Update abgeschlossen");
                closeLoadingDialog();
                
                Thread.sleep(2000);
                // halt ends the JVM at once without shutdown hooks, so the modal dialog's event
                // thread cannot keep the updater alive. The 2-second sleep before it gives the
                // dispose task time to run.
                Runtime.getRuntime().halt(0);

            } catch (Exception e) {
                // Automatischer Rollback bei Fehler
                log("Fehler waehrend des Updates: " + e.getMessage());
                closeLoadingDialog();
                // Restores every file that was backed up so far, including files from steps that
                // completed before the failure.
                rollbackFromBackupDir(exePath.getParent());
                // Rethrown so that the outer handler shows the error dialog and exits with code 1.
                throw e;
            }

        } catch (Exception e) {
            // On the rollback path this is a second call. The queued task then finds loadingDialog
            // null and does nothing.
            closeLoadingDialog();
            log("Fehler beim Update: " + e.getMessage());
            JOptionPane.showMessageDialog(null, 
                "Fehler beim Update:\n" + e.getMessage() + 
                "\n\nBitte starten Sie Cidaris manuell neu.",
                "Cidaris Update", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Each check logs its message and then throws, so only the first problem found is reported.
     * The target file itself may be missing; only its parent folder must be writable.
     */
    private static void validatePaths(Path sourcePath, Path targetPath, Path exePath, Path jrePath) throws IOException {
        log("Validiere Pfade...");
        
        if (!Files.exists(sourcePath)) {
            String msg = "Quelldatei nicht gefunden: " + sourcePath;
            log(msg);
            throw new IOException(msg);
        }
        log("Quelldatei gefunden: " + sourcePath);
        
        if (!Files.exists(exePath)) {
            String msg = "Hauptprogramm nicht gefunden: " + exePath;
            log(msg);
            throw new IOException(msg);
        }
        log("Hauptprogramm gefunden: " + exePath);
        
        if (!Files.exists(jrePath)) {
            String msg = "JRE nicht gefunden: " + jrePath;
            log(msg);
            throw new IOException(msg);
        }
        log("JRE gefunden: " + jrePath);
        
        // Needs targetPath to have a parent. A bare file name would give null here.
        if (!Files.isWritable(targetPath.getParent())) {
            String msg = "Keine Schreibrechte im Zielverzeichnis: " + targetPath.getParent();
            log(msg);
            throw new IOException(msg);
        }
        log("Schreibrechte im Zielverzeichnis OK: " + targetPath.getParent());
        
        log("Alle Pfade validiert");
    }

    /**
     * Erstellt ein Backup in das zentrale Backup-Verzeichnis.
     * Verwendet die Verzeichnisstruktur relativ zum Basis-Verzeichnis.
     */
    private static Path createBackup(Path file, Path baseDir) throws IOException {
        // A missing file is not an error: for example, a ZIP entry that is new in this version has
        // nothing to back up, and null is returned.
        if (!Files.exists(file)) {
            log("Keine Datei zum Backup vorhanden: " + file);
            return null;
        }
        
        // Relativer Pfad vom Basis-Verzeichnis aus
        Path absoluteFile = file.toAbsolutePath().normalize();
        // relativize needs baseDir to be absolute as well, because mixing an absolute and a
        // relative path throws IllegalArgumentException. Example: base C:\App with file
        // C:\App\lib\a.jar gives lib\a.jar, which is stored as <backup>\lib\a.jar.
        Path relativePath = baseDir.relativize(absoluteFile);
        
        // Backup-Pfad im zentralen Backup-Verzeichnis: backups/JJJJMMDD_HHMMSS/...
        Path backupPath = currentBackupDir.resolve(relativePath);
        // Bereits gesichert: das erste Backup haelt den Originalzustand
        if (Files.exists(backupPath)) {
            // If the same file is backed up twice (the target in main, then again in unzip), the
            // first copy wins, so the backup keeps the state from before the update.
            return backupPath;
        }
        
        // Backup-Unterverzeichnis erstellen
        Files.createDirectories(backupPath.getParent());
        
        log("Backup: " + file.getFileName() + " -> " + currentBackupDir.getFileName() + "/" + relativePath);
        Files.copy(file, backupPath, StandardCopyOption.REPLACE_EXISTING);
        log("Backup erstellt: " + backupPath);
        return backupPath;
    }

    /**
     * Stellt alle gesicherten Dateien aus dem Backup-Verzeichnis wieder her.
     */
    private static void rollbackFromBackupDir(Path appDir) {
        // If main failed before the backup folder was created, there is nothing to restore and the
        // method returns quietly.
        if (currentBackupDir == null || !Files.exists(currentBackupDir)) {
            log("Kein Backup-Verzeichnis fuer Rollback vorhanden");
            return;
        }
        
        log("Fuehre Rollback aus " + currentBackupDir + " durch...");
        try {
            Files.walk(currentBackupDir)
                 .filter(Files::isRegularFile)
                 .forEach(backupFile -> {
                     try {
                         // Relativer Pfad vom Backup-Verzeichnis
                         Path relativePath = currentBackupDir.relativize(backupFile);
                         // Mirrors createBackup: <backup>\lib\a.jar goes back to
                         // <appDir>\lib\a.jar. Files added by the update that had no original are
                         // left in place.
                         Path originalPath = appDir.resolve(relativePath);
                         
                         // Verzeichnis erstellen falls notwendig
                         Files.createDirectories(originalPath.getParent());
                         Files.copy(backupFile, originalPath, StandardCopyOption.REPLACE_EXISTING);
                         log("Rollback: " + relativePath + " wiederhergestellt");
                     } catch (IOException e) {
                         // A failure on one file is logged and the walk goes on, so the remaining
                         // files are still restored and the method never throws.
                         log("Fehler beim Rollback von " + backupFile.getFileName() + ": " + e.getMessage());
                     }
                 });
            log("Rollback abgeschlossen");
        } catch (IOException e) {
            log("Fehler beim Rollback: " + e.getMessage());
        }
    }

    /**
     * Entries are processed in the order they appear in the archive, and each file is backed up
     * just before it is overwritten.
     */
    private static void unzip(Path zipPath, Path destDir, Path appDir) throws IOException {
        Path normalizedDest = destDir.normalize();
        try (ZipInputStream zis =
                     new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // After normalize, an entry named ../x.dll resolves to the parent of destDir,
                // fails the startsWith check below, and is skipped instead of being written
                // outside the folder.
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // Eintraege ausserhalb des Zielverzeichnisses ueberspringen
                if (!newPath.startsWith(normalizedDest)) {
                    log("ZIP-Eintrag ausserhalb des Zielverzeichnisses blockiert: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    Files.createDirectories(newPath.getParent());
                    // The backup is taken after the parent folders exist but before the copy, so
                    // an existing file is saved in its old state.
                    createBackup(newPath, appDir);
                    // Copies only the current entry, because ZipInputStream reports end-of-stream
                    // at the entry's end. The stream stays open for getNextEntry.
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Verarbeitet eine Manifest-Datei mit zusaetzlichen Dateien.
     * Format pro Zeile: QUELLPFAD|ZIELPFAD_RELATIV_ZUM_APPDIR
     */
    private static void processAdditionalFiles(String manifestArg, Path appDir) {
        // Each non-blank line is "source|target", where target is relative to appDir. Bad lines
        // and failed copies are logged and skipped, and the manifest is deleted afterwards
        // whatever the outcome.
        Path manifestPath = Paths.get(manifestArg);
        if (!Files.exists(manifestPath)) {
            log("Manifest-Datei nicht gefunden: " + manifestArg);
            return;
        }
        
        log("Verarbeite zusaetzliche Dateien aus Manifest...");
        try {
            List<String> entries = Files.readAllLines(manifestPath);
            int count = 0;
            for (String entry : entries) {
                entry = entry.trim();
                if (entry.isEmpty()) continue;
                
                // The limit of 2 splits only at the first '|', so any later '|' stays part of the
                // target text.
                String[] parts = entry.split("\\|", 2);
                if (parts.length < 2) {
                    log("Ungueltige Manifest-Zeile (uebersprungen): " + entry);
                    continue;
                }
                
                Path sourcePath = Paths.get(parts[0].trim());
                // The text check below rejects any ".." (even inside a name such as "a..b") and
                // any leading slash or backslash. Drive-letter paths pass it and are caught by the
                // startsWith check.
                String targetRelative = parts[1].trim();
                
                // Sicherheitscheck: Keine Verzeichniswechsel nach oben und keine absoluten Pfade erlauben
                if (targetRelative.contains("..") || targetRelative.startsWith("/") || targetRelative.startsWith("\\")) {
                    log("Gefaehrlicher Zielpfad blockiert: " + targetRelative);
                    continue;
                }
                
                // Zielpfad innerhalb des App-Verzeichnisses
                Path targetPath = appDir.resolve(targetRelative).normalize();
                // Example: a target of D:\x resolves to D:\x itself, which is not under appDir, so
                // the line is skipped. appDir is compared as given, without normalizing.
                if (!targetPath.startsWith(appDir)) {
                    log("Zielpfad ausserhalb des App-Verzeichnisses blockiert: " + targetPath);
                    continue;
                }
                
                if (!Files.exists(sourcePath)) {
                    log("Quelldatei nicht gefunden (uebersprungen): " + sourcePath);
                    continue;
                }
                
                try {
                    // Verzeichnis erstellen
                    Files.createDirectories(targetPath.getParent());
                    
                    // Backup erstellen
                    createBackup(targetPath, appDir);
                    
                    // Mehrere Versuche beim Kopieren
                    boolean success = false;
                    // Five attempts with a one-second pause after each of the first four failures.
                    // After a final failure the line is only logged as not copied.
                    for (int i = 0; i < 5 && !success; i++) {
                        try {
                            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            success = true;
                        } catch (IOException e) {
                            log("Versuch " + (i + 1) + ": Fehler beim Kopieren von " + targetRelative + ": " + e.getMessage());
                            if (i < 4) {
                                try { Thread.sleep(1000); } catch (InterruptedException ie) {}
                            }
                        }
                    }
                    
                    if (success) {
                        log("Zusatzdatei kopiert: " + targetRelative);
                        count++;
                    } else {
                        log("FEHLER: Zusatzdatei konnte nicht kopiert werden: " + targetRelative);
                    }
                    
                } catch (IOException e) {
                    log("Fehler bei Zusatzdatei " + targetRelative + ": " + e.getMessage());
                }
            }
            // The denominator counts all lines read, including blank and skipped ones. For
            // example, 3 copied files out of 4 lines with one blank line logs 3/4.
            log("Zusaetzliche Dateien verarbeitet: " + count + "/" + entries.size() + " erfolgreich");
            
            // Manifest-Datei loeschen
            try { Files.deleteIfExists(manifestPath); } catch (IOException e) {}
            
        } catch (IOException e) {
            log("Fehler beim Lesen der Manifest-Datei: " + e.getMessage());
        }
    }

    /**
     * Moves the previous app.version into app.lastVersion and writes the new version. Any
     * IOException becomes a RuntimeException, which makes main roll back.
     */
    private static void updateConfigVersion(String version, Path exePath) {
        try {
            Path configPath = CONFIG_DIR.resolve("config.properties");
            log("config.properties Pfad: " + configPath.toAbsolutePath());

            if (!Files.exists(configPath)) {
                log("config.properties nicht gefunden: " + configPath);
                return;
            }

            // Backup der Konfigurationsdatei erstellen
            createBackup(configPath, exePath.getParent());

            // Properties.store rewrites the whole file with its own header and timestamp, so
            // comments and key order from the old file are not kept.
            Properties props = new Properties();
            try (InputStream is = Files.newInputStream(configPath)) {
                props.load(is);
            }
            
            String oldVersion = props.getProperty("app.version");
            props.setProperty("app.version", version);
            // If no version was stored before, app.lastVersion is left unchanged instead of being
            // set to null.
            if (oldVersion != null) {
                props.setProperty("app.lastVersion", oldVersion);
            }
            
            try (OutputStream os = Files.newOutputStream(configPath)) {
                props.store(os, "Updated by CidarisUpdater");
            }

            log("config.properties aktualisiert: " + oldVersion + " -> " + version);
        } catch (IOException e) {
            log("Fehler beim Schreiben der config.properties: " + e.getMessage());
            // The config backup has already been taken above, so the rollback can restore the old
            // file.
            throw new RuntimeException("Konfiguration konnte nicht aktualisiert werden", e);
        }
    }

    /**
     * Uses the external reg tool and checks only its exit codes. Writing under HKLM normally needs
     * administrator rights, and every failure here is only logged.
     */
    private static void updateRegistryVersion(String version) {
        try {
            String regPath = "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + APP_ID;
            log("Aktualisiere Registry-Version: " + regPath);
            
            // Pruefe ob der Registry-Key existiert
            int queryResult = new ProcessBuilder("reg", "query", regPath).start().waitFor();
            // reg query exits with 0 only if the key exists. Any other code leads to creating the
            // key with /f before the value is set.
            if (queryResult != 0) {
                // Registry-Key existiert nicht, erstelle ihn neu
                log("Registry-Key existiert nicht, erstelle Key...");
                int addResult = new ProcessBuilder("reg", "add", regPath, "/f").start().waitFor();
                if (addResult != 0) {
                    log("Warnung: Registry-Key konnte nicht erstellt werden (Exit-Code: " + addResult + "). Moeglicherweise fehlen Admin-Rechte.");
                    return;
                }
                log("Registry-Key erfolgreich erstellt");
            }
            
            // Aktualisiere DisplayVersion
            int result = new ProcessBuilder("reg", "add", regPath,
                    "/v", "DisplayVersion", "/t", "REG_SZ",
                    "/d", version, "/f").start().waitFor();
            
            // /f overwrites an existing DisplayVersion without asking, so the value always matches
            // the version argument.
            if (result == 0) {
                log("Registry-Version erfolgreich aktualisiert: " + version);
            } else {
                log("Warnung: Registry-Update fehlgeschlagen (Exit-Code: " + result + "). Moeglicherweise fehlen Admin-Rechte.");
            }
        } catch (Exception e) {
            log("Fehler beim Aktualisieren der Registry-Version: " + e.getMessage());
            // Nicht kritisch - versuche trotzdem weiterzumachen
        }
    }

    /**
     * The dialog is modal, so setVisible blocks inside the event-thread task while it runs a
     * nested event loop. That loop still runs the dispose task queued by closeLoadingDialog.
     */
    private static void showLoadingDialog() {
        SwingUtilities.invokeLater(() -> {
            // No owner frame, no decorations and a do-nothing close action, so the user cannot
            // close the dialog while files are being replaced.
            loadingDialog = new JDialog((Frame)null, "Cidaris Update", true);
            loadingDialog.setUndecorated(true);
            loadingDialog.setLayout(new BorderLayout());
            
            JPanel panel = new JPanel(new BorderLayout(20, 20));
            panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
            panel.setBackground(new Color(245, 245, 245));
            
            JLabel label = new JLabel("Cidaris Update wird durchgef\u00fchrt...", JLabel.CENTER);
            label.setFont(new Font("SansSerif", Font.PLAIN, 14));
            panel.add(label, BorderLayout.NORTH);
            
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            progressBar.setPreferredSize(new Dimension(200, 20));
            panel.add(progressBar, BorderLayout.CENTER);
            
            loadingDialog.add(panel);
            loadingDialog.pack();
            loadingDialog.setLocationRelativeTo(null);
            loadingDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            loadingDialog.setVisible(true);
        });
    }

    /**
     * Safe to call more than once, because the null check and reset make any later call do
     * nothing.
     */
    private static void closeLoadingDialog() {
        SwingUtilities.invokeLater(() -> {
            if (loadingDialog != null) {
                loadingDialog.dispose();
                loadingDialog = null;
            }
        });
    }

    /**
     * Every line goes to standard output and is appended to update.log. A failed file write is
     * reported on standard error and never stops the update.
     */
    private static void log(String message) {
        String timestamp = LocalDateTime.now()
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        String logLine =
                String.format("[%s] [UPDATER] %s", timestamp, message);
        System.out.println(logLine);
        System.out.flush();

        try {
            // The folder is created on each call, so logging works even before the first backup
            // and on a fresh machine.
            Files.createDirectories(LOG_DIR);
            Files.writeString(LOG_DIR.resolve("update.log"),
                    logLine + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Fehler beim Schreiben des Logs: " + e.getMessage());
        }
    }
}
