// Stand-in for the device's media manager (JSR 135, javax.microedition.media.Manager), put before
// MicroEmulator's own (which lists no content types). It lists "audio/midi" and gives a
// SilentPlayer for it: a player that keeps its state and plays nothing (no sound device here).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String[] CONTENT_TYPES = { "audio/midi" };

    private Manager() {
    }

    /** The same list for every protocol (null means all). */
    public static String[] getSupportedContentTypes(String protocol) {
        String[] types = new String[CONTENT_TYPES.length];
        System.arraycopy(CONTENT_TYPES, 0, types, 0, types.length);
        return types;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equals(type)) {
                return new SilentPlayer(type);
            }
        }
        throw new MediaException("unsupported content type: " + type);
    }
}
