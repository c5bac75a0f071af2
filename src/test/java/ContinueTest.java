/*
 * Starts from a hand-made save record and checks that its settings are read when the menu shows
 * and that CONTINUE resumes at its stage and score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void playResumesAtTheSavedStageWithTheSavedScore() throws Exception {
        // Sound HIGH is stored as 3 and reads back as 99; vibration off; stage 2; score 70000.
        Phone phone = new Phone("JDB", new byte[]{3, 2, 0x70, 0x11, 0x01}).atMenu();
        assertEquals(99, GameScreen.volume);
        assertEquals(false, Phone.get(phone.game, "vibrationOn"));
        phone.choose("START");
        assertEquals("CONTINUE", phone.item());
        phone.choose("CONTINUE");
        phone.awaitState(4, 2000);
        assertEquals("Chapter III", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        phone.awaitState(13, 3000);
        assertEquals(2, GameScreen.stage);
        // The score bytes are little-endian: 0x70 + 0x11 << 8 + 0x01 << 16 = 112 + 4352 + 65536 =
        // 70000.
        assertEquals(70000, GameScreen.score);
    }
}
