/*
 * Stands in for the phone's media API (JSR-135): the part of Controllable that the game calls.
 */
package javax.microedition.media;

public interface Controllable {

    Control getControl(String controlType);
}
