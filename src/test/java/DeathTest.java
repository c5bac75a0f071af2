import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DeathTest {

    @Test
    public void aTypedNameStoresTheScoreRankedAndTheHighScoresFollow() throws Exception {
        Phone phone = new Phone("JDB", Phone.save(2, 1234)).atMenu();
        phone.startGame("CONTINUE");
        phone.awaitState(13, 3000);
        // Walking into the goons without fighting back.
        phone.press(Phone.RIGHT);
        phone.awaitState(5, 60000);
        phone.release(Phone.RIGHT);
        String[] tip = phone.lines();
        assertTrue(Arrays.asList(tip).contains("Enter Your name:"));
        // 7 four times is S, 2 is A, 9 is W and the delete key takes it back, 6 is M.
        for (int key : new int[]{'7', '7', '7', '7', '2', '9', Phone.DELETE, '6', Phone.FIRE}) {
            phone.tap(key);
        }
        phone.awaitState(2, 3000);
        byte[] first = Phone.record("JScoresDB", 1);
        assertEquals("SAM   ", new String(first, 0, 6));
        assertEquals(1234, first[6] & 0xff | (first[7] & 0xff) << 8 | (first[8] & 0xff) << 16);
        assertEquals("CONTINUE", ((String[]) Phone.get(phone.game, "gameMenu"))[0]);
    }
}
