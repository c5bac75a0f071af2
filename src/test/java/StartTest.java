/*
 * After the splash the main menu highlights START, and sound player 0 must reach STARTED within
 * two seconds.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashEndsInTheMainMenuWithTheMusicStarted() throws Exception {
        Phone phone = new Phone().atMenu();
        assertEquals("START", phone.item());
        phone.await("the music", () -> GameScreen.sounds[0].getState() == Player.STARTED, 2000);
    }
}
