/*
 * Resolves the home folder to an absolute path and derives etc, data and logs beneath it. The
 * constructor creates any of these that are missing, copies the bundled logback.xml into etc when
 * no file of that name exists, and then loads etc/system.yaml into a SysConfig. Construction
 * therefore touches the file system and throws IllegalStateException when a folder or the logger
 * file cannot be created. The getters afterwards only return paths fixed at that point.
 */
package org.jalrenor.access.server.home;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The home folder: etc/ (configuration, the logback file), data/ (the version file, stored state)
 * and logs/. Missing folders and the default logback file are created on start.
 */
public class AccessHome {
    private static final String LOGBACK_FILE = "logback.xml";

    private final File homeDir;
    private final File etcDir;
    private final File dataDir;
    private final File logsDir;
    private final SysConfig sysConf;

    public AccessHome(File homeDir) {
        // Resolved once against the working directory of that moment, so every derived path stays
        // fixed afterwards.
        this.homeDir = homeDir.getAbsoluteFile();
        this.etcDir = new File(this.homeDir, "etc");
        this.dataDir = new File(this.homeDir, "data");
        this.logsDir = new File(this.homeDir, "logs");
        for (File dir : new File[]{etcDir, dataDir, logsDir}) {
            // isDirectory is tested first because mkdirs returns false for a folder that already
            // exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Could not create home folder " + dir);
            }
        }
        // Must run after the folder loop, since the copy target lives in etc.
        createDefaultLoggerConfig();
        this.sysConf = new SysConfig(new File(etcDir, "system.yaml"));
    }

    private void createDefaultLoggerConfig() {
        File loggerConfigFile = getLoggerConfigFile();
        if (loggerConfigFile.exists()) {
            return;
        }
        // A relative resource name, so the file is looked up in AccessHome's own package on the
        // classpath.
        try (InputStream in = AccessHome.class.getResourceAsStream(LOGBACK_FILE)) {
            Files.copy(in, loggerConfigFile.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Could not create " + loggerConfigFile, e);
        }
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return etcDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getLogsDir() {
        return logsDir;
    }

    public File getLoggerConfigFile() {
        return new File(etcDir, LOGBACK_FILE);
    }

    public File getVersionFile() {
        return new File(dataDir, "access.version.properties");
    }

    public File getAccessVersionFile() {
        // Another name for getVersionFile, giving the same path.
        return getVersionFile();
    }

    public SysConfig getSysConf() {
        return sysConf;
    }
}
