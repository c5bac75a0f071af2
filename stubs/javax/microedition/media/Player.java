/*
 * Stands in for the phone's media API (JSR-135): the part of Player that the game calls.
 */
package javax.microedition.media;

public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int STARTED = 400;

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    /**
     * -1 repeats until stopped; n plays n times.
     */
    void setLoopCount(int count);

    int getState();
}
