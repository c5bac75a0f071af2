/*
 * Starts a new game with no save and follows it from the part-one page to state 8, the companion's
 * first line and play in phase 1, then checks a floor pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void chapterOneLoadsTheMallAndTheCompanionSpeaks() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.choose("START");
        phone.choose("NEW GAME");
        phone.awaitState(4, 2000);
        assertEquals(0, GameScreen.stage);
        assertEquals("- PART ONE -", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        phone.awaitState(8, 1000);
        // By state 8 every slot of the layers array must hold a built layer.
        for (Object layer : (Object[]) Phone.get(phone.game, "layers")) {
            assertNotNull(layer);
        }
        phone.await("the companion's first line", () -> phone.game.state == 12
                && (Integer) Phone.get(phone.game, "dialogueIndex") == 0, 5000);
        // play taps FIRE through the opening dialogue until play, state 13, is in phase 1.
        phone.play("play after the first lines", () -> phone.game.state == 13
                && (Integer) Phone.get(phone.game, "phase") == 1, 10000);
        // The view follows the player on the bottom floor, whose tiles show along its bottom.
        phone.await("the floor", () -> phone.pixel(5, 204) == 0xa06030, 1000);
    }
}
