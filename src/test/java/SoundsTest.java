/*
 * Picks OFF and then HIGH from the SOUNDS option list. It checks GameScreen.volume, that no sound
 * player is left STARTED after OFF, and the sound level kept in the low two bits of byte 0 of JDB
 * record 1: 0 for OFF and 3 for HIGH.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundsTest {

    @Test
    public void aLevelIsAppliedToThePlayersAndStoredInByteZero() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.choose("OPTIONS");
        phone.choose("SOUNDS");
        assertEquals("MEDIUM", phone.item());
        phone.choose("OFF");
        assertEquals(0, GameScreen.volume);
        for (Player sound : GameScreen.sounds) {
            assertNotEquals(Player.STARTED, sound.getState());
        }
        assertEquals(0, Phone.record("JDB", 1)[0] & 3);
        phone.choose("SOUNDS");
        phone.choose("HIGH");
        assertEquals(100, GameScreen.volume);
        assertEquals(3, Phone.record("JDB", 1)[0] & 3);
        // With the sound on, any key in a menu starts the music again.
        phone.tap(Phone.DOWN);
        phone.await("the music", () -> GameScreen.sounds[0].getState() == Player.STARTED, 2000);
    }
}
