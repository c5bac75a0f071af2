/*
 * Stands in for the phone's media API (JSR-135): a Player for WAV sound that hands the playing on
 * to a Java Sound Clip.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

final class ClipPlayer implements Player, VolumeControl {

    private final InputStream stream;
    private Clip clip;
    private int loopCount = 1;
    private int level = 100;
    /**
     * When the last loop ends, in ms; the player reports STARTED until then. Stop sets it to 0.
     */
    private long endTime;

    ClipPlayer(InputStream stream) {
        this.stream = stream;
    }

    public void realize() throws MediaException {
        if (clip != null) {
            return;
        }
        try {
            Clip opened = AudioSystem.getClip();
            opened.open(AudioSystem.getAudioInputStream(new BufferedInputStream(stream)));
            clip = opened;
        } catch (Exception ex) {
            throw new MediaException(ex.toString());
        }
        setLevel(level);
    }

    /**
     * Plays from the start, loopCount times.
     */
    public void start() throws MediaException {
        realize();
        clip.stop();
        // Each start rewinds, unlike JSR-135, where start after stop resumes where it stopped.
        clip.setFramePosition(0);
        if (loopCount < 0) {
            clip.loop(Clip.LOOP_CONTINUOUSLY);
            endTime = Long.MAX_VALUE;
        } else {
            clip.loop(loopCount - 1);
            endTime = System.currentTimeMillis() + clip.getMicrosecondLength() * loopCount / 1000;
        }
    }

    public void stop() {
        if (clip != null) {
            clip.stop();
        }
        endTime = 0;
    }

    public void setLoopCount(int count) {
        // JSR-135 rejects 0 with IllegalArgumentException; this stub takes any count.
        loopCount = count;
    }

    public int getState() {
        if (System.currentTimeMillis() < endTime) {
            return STARTED;
        }
        return clip == null ? UNREALIZED : REALIZED;
    }

    public Control getControl(String controlType) {
        // JSR-135 also accepts the fully qualified name; this stub matches only the short one.
        return "VolumeControl".equals(controlType) ? this : null;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float decibels = this.level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(this.level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), decibels));
        }
        return this.level;
    }
}
