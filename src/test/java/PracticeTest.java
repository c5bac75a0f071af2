/*
 * Plays a practice round through the Phone driver: picks START then PRACTICE, holds RIGHT for 500
 * ms, checks the player moved, waits for its state to reach 0 and taps the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void keysMoveThePlayerAndTheLeftSoftKeyReturns() throws Exception {
        Phone phone = new Phone().atMenu();
        Enemy player = phone.player();
        int x = player.getX();
        int y = player.getY();
        phone.choose("START");
        phone.choose("PRACTICE");
        assertEquals(9, phone.game.state);
        phone.awaitPage();
        int start = player.getX();
        phone.press(Phone.RIGHT);
        Thread.sleep(500);
        phone.release(Phone.RIGHT);
        assertNotEquals(start, player.getX());
        phone.await("the player to stop", () -> player.state == 0, 2000);
        phone.tap(Phone.LEFT_SOFT);
        phone.awaitState(1, 2000);
        assertEquals(6, Phone.get(phone.game, "menuId"));
        // The left soft key puts the player back where it stood before START was chosen.
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
    }
}
