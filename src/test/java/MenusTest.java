/*
 * Checks the cursor: UP from START wraps to EXIT and DOWN wraps back; with no save CONTINUE is
 * starred, so the cursor starts on NEW GAME and UP skips it to BACK; BACK brings back the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenusTest {

    @Test
    public void cursorWrapsAroundSkipsStarredEntriesAndBackReturns() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.tap(Phone.UP);
        phone.await("the cursor to wrap to EXIT", () -> "EXIT".equals(phone.item()), 2000);
        phone.tap(Phone.DOWN);
        phone.await("the cursor to wrap to START", () -> "START".equals(phone.item()), 2000);
        phone.choose("START");
        assertEquals("*CONTINUE", ((String[]) Phone.get(phone.game, "gameMenu"))[0]);
        assertEquals("NEW GAME", phone.item());
        phone.tap(Phone.UP);
        phone.await("UP to pass the starred entry and wrap to BACK", () -> "BACK".equals(phone.item()), 2000);
        phone.choose("BACK");
        assertSame(Phone.get(phone.game, "mainMenu"), Phone.get(phone.game, "menuItems"));
    }
}
