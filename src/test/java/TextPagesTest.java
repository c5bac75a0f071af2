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
        phone.hold(Phone.FIRE);
        phone.awaitState(1, 2000);
        // The emulator still reports a FIRE held over a poll at its next poll, which picks START.
        Thread.sleep(700);
        if ("NEW GAME".equals(phone.item())) {
            phone.choose("BACK");
        }
        phone.choose("ABOUT");
        assertEquals(6, phone.game.state);
        assertEquals(" [ABOUT]", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        phone.awaitState(1, 2000);
    }
}
