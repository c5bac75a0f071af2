/*
 * Checks pausing with the right soft key: RESUME returns to play, and after MAIN MENU, START
 * offers RESUME first, even after a look at the high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {

    @Test
    public void theRightSoftKeyPausesAndResumeContinues() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.startGame("NEW GAME");
        phone.play("play after the first lines", () -> phone.game.state == 13
                && (Integer) Phone.get(phone.game, "phase") == 1, 15000);
        // In play, state 13, the right soft key opens the pause menu in state 1.
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState(1, 1000);
        assertSame(Phone.get(phone.game, "pauseMenu"), Phone.get(phone.game, "menuItems"));
        phone.choose("RESUME");
        phone.awaitState(13, 1000);
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState(1, 1000);
        phone.choose("MAIN MENU");
        assertSame(Phone.get(phone.game, "mainMenu"), Phone.get(phone.game, "menuItems"));
        phone.choose("START");
        // Once play has been left for the main menu, the game menu opens on RESUME.
        assertEquals("RESUME", phone.item());
        phone.choose("RESUME");
        phone.awaitState(13, 1000);
        // The game stays paused through a look at the high scores.
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState(1, 1000);
        phone.choose("MAIN MENU");
        phone.choose("HIGHSCORES");
        phone.awaitPage();
        // fireUntil lets go as soon as state 1 shows, yet the press carries into the menu and
        // opens the game menu without a choose.
        phone.fireUntil(1);
        phone.await("the carried FIRE", () -> "RESUME".equals(phone.item()), 2000);
        phone.choose("RESUME");
        phone.awaitState(13, 1000);
    }
}
