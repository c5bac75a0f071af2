/*
 * With a save at stage 3, NEW GAME flags lost progress and shows the yes/no menu; NO returns to
 * the game menu, and YES starts stage 0 with a zero score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameOverSaveTest {

    @Test
    public void newGameAsksFirstNoGoesBackYesStartsAtStageZero() throws Exception {
        Phone phone = new Phone("JDB", Phone.save(3, 900)).atMenu();
        phone.choose("START");
        phone.choose("NEW GAME");
        assertTrue((Boolean) Phone.get(phone.game, "losesProgress"));
        assertSame(Phone.get(phone.game, "yesNoMenu"), Phone.get(phone.game, "menuItems"));
        // The warning is drawn in white at the top of the menu screen.
        phone.await("the warning", () -> phone.pixel(88, 20) != 0x102040 || phone.pixel(88, 36) != 0x102040,
                1000);
        phone.choose("NO");
        assertSame(Phone.get(phone.game, "gameMenu"), Phone.get(phone.game, "menuItems"));
        phone.choose("NEW GAME");
        phone.choose("YES");
        phone.awaitState(4, 2000);
        // Both are zero though the save held stage 3 and score 900.
        assertEquals(0, GameScreen.stage);
        assertEquals(0, GameScreen.score);
    }
}
