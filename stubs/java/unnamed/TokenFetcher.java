package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the messaging token fetch: answers the installation id kept in the data file, and
 * makes and keeps a new one when there is none.
 */
public final class TokenFetcher {
    public final InstallationsImpl installations;

    public TokenFetcher(InstallationsImpl installations) {
        this.installations = installations;
    }

    public TaskHandle fetchToken() {
        File file = installations.persistence.getDataFile();
        try {
            if (!file.exists()) Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(TextCharsets.DEFAULT));
            return new TaskHandle(true, new String(Files.readAllBytes(file.toPath()), TextCharsets.DEFAULT), null);
        } catch (IOException e) {
            return new TaskHandle(false, null, e);
        }
    }
}
