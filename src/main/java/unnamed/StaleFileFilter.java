package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Picks the older copies of a picked image: kind 0 backgrounds, kind 1 profile pictures. */
public final class StaleFileFilter implements FileFilter {
    public final File keep;
    public final int kind;

    public StaleFileFilter(File keep, int kind) {
        this.keep = keep;
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        // Any kind other than 0 uses the profile prefix.
        String prefix = kind == 0 ? "keyboard_bg_" : "profile_";
        // Only names are compared, so keep may sit in another folder; it is never accepted, so the
        // newest copy stays.
        return file.getName().startsWith(prefix) && !file.getName().equals(keep.getName());
    }
}
