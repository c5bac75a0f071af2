/*
 * Stands in for the phone's media API (JSR-135): the part of VolumeControl that the game calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    /**
     * Sets the loudness from 0 (silent) to 100 (full) and returns the level set.
     */
    int setLevel(int level);
}
