/*
 * Checks the quit prompt: NO puts the main menu back, and YES ends the MIDlet, so the emulator
 * moves on and the game's running flag is false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.choose("EXIT");
        assertTrue((Boolean) Phone.get(phone.game, "quitPending"));
        phone.choose("NO");
        assertSame(Phone.get(phone.game, "mainMenu"), Phone.get(phone.game, "menuItems"));
        phone.choose("EXIT");
        // One DOWN from where the prompt opens must land on YES; waiting for that lets the menu
        // take the tap before FIRE.
        phone.tap(Phone.DOWN);
        phone.await("YES", () -> "YES".equals(phone.item()), 2000);
        phone.tap(Phone.FIRE);
        // The emulator shows its launcher in the MIDlet's place.
        phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 2000);
        assertFalse((Boolean) Phone.get(phone.game, "running"));
    }
}
