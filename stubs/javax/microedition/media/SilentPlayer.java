// Stand-in for a device media player (JSR 135 Player), made by the Manager stand-in. It keeps the
// player's life cycle (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), media time, loop count
// and listeners, and plays nothing: there is no sound device here. Once started it stays STARTED
// until stopped, deallocated or closed.
package javax.microedition.media;

import java.util.Vector;

/**
 * Each call moves the life cycle forward, and start goes through prefetch and realize first;
 * unlike a JSR 135 player it never reaches the end of the media, so END_OF_MEDIA is never posted.
 */
public final class SilentPlayer implements Player {
    private final String contentType;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long mediaTime;

    SilentPlayer(String contentType) {
        this.contentType = contentType;
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
        }
    }

    public void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        checkRealized();
        mediaTime = now < 0 ? 0 : now;
        return mediaTime;
    }

    /**
     * Media time changes only through setMediaTime; it does not advance while STARTED, as a
     * playing JSR 135 player's does.
     */
    public long getMediaTime() {
        checkNotClosed();
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    /**
     * Always TIME_UNKNOWN, where a JSR 135 player gives the media's length when it knows it.
     */
    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkRealized();
        return contentType;
    }

    /** Kept only: nothing plays, so nothing repeats. */
    public void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    /** No controls (no volume or tone control without a sound device). */
    public Control[] getControls() {
        checkRealized();
        return new Control[0];
    }

    public Control getControl(String controlType) {
        checkRealized();
        if (controlType == null) {
            throw new IllegalArgumentException("null control type");
        }
        return null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
