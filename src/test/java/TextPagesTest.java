/*
 * Opens HELP and expects state 7 with CONTROLS: as the first line, holds DOWN until scrollOffset
 * rises, and presses FIRE until state 1. It then opens ABOUT, expects state 6, and holds FIRE
 * until state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextPagesTest {

    @Test
    public void helpAndAboutOpenScrollAndFireReturnsToTheMenu() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.choose("HELP");
        assertEquals(7, phone.game.state);
        assertEquals("CONTROLS:", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.DOWN);
        phone.await("the page to scroll", () -> (Integer) Phone.get(phone.game, "scrollOffset") > 0, 2000);
        phone.fireUntil(1);
        // The emulator reports a key down at one poll again at the next, so the menu picks START.
        phone.await("the carried FIRE", () -> "NEW GAME".equals(phone.item()), 2000);
        // BACK leaves the list that opened with NEW GAME, so ABOUT can be picked.
        phone.choose("BACK");
        phone.choose("ABOUT");
        assertEquals(6, phone.game.state);
        assertEquals(" [ABOUT]", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        phone.awaitState(1, 2000);
    }
}
