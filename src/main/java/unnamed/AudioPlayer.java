package unnamed;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/** Meeting playback, shared by every router: the player, the list of paths and the current index. */
public final class AudioPlayer {
    public static MediaPlayer player;
    public static List<?> paths = EmptyHolder.INSTANCE;
    /**
     * index must be non-null and inside paths before load; otherwise unboxing or get throws, and
     * load does not catch that.
     */
    public static Integer index;

    private AudioPlayer() {
    }

    /** Plays paths[index]; when it ends, the next path plays. */
    public static void load() {
        MediaPlayer loaded = new MediaPlayer();
        // player is set before prepare, so the completion check below can tell this player from a
        // later one.
        player = loaded;
        try {
            loaded.setDataSource((String) paths.get(index));
            loaded.setOnCompletionListener(done -> {
                // Only the current player advances; one replaced by a later load does not. After
                // the last path the player is kept, not released.
                if (player == done && index + 1 < paths.size()) {
                    done.release();
                    index = index + 1;
                    load();
                }
            });
            loaded.prepare();
            loaded.start();
        } catch (IOException e) {
            Log.e("AudioPlayer", "load failed", e);
            loaded.release();
            player = null;
        }
    }
}
