/*
 * Stands in for the phone's media API (JSR-135): makes players for WAV sound, which Java Sound
 * plays.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    /**
     * MIME types are compared ignoring case, so "audio/X-wav" is WAV too.
     */
    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (!"audio/x-wav".equalsIgnoreCase(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        return new ClipPlayer(stream);
    }
}
