package unnamed;

import java.io.File;

/** Stand-in for the installations client: where it keeps the installation's data. */
public final class InstallationsImpl {
    public final Persistence persistence;

    public InstallationsImpl(File dataFile) {
        this.persistence = new Persistence(dataFile);
    }

    public static final class Persistence {
        private final File dataFile;

        Persistence(File dataFile) {
            this.dataFile = dataFile;
        }

        public File getDataFile() {
            return dataFile;
        }
    }
}
