/*
 * Checks how saveHighScore ranks a score into the five JScoresDB records and how saveProgress
 * packs JDB record 1, calling the game's methods through Phone after setting GameScreen's static
 * fields. The high score table is seeded with three named entries and two zero-filled records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone("JScoresDB", HighScoresTest.entry("AAA   ", 900), HighScoresTest.entry("BBB   ", 500),
                HighScoresTest.entry("CCC   ", 300), new byte[14], new byte[14]).atMenu();
    }

    private static String table() throws Exception {
        StringBuilder table = new StringBuilder();
        for (int id = 1; id <= 5; id++) {
            byte[] record = Phone.record("JScoresDB", id);
            // Bytes 6 to 8 hold the score little-endian: 900 is stored as 0x84, 0x03, 0x00.
            int score = record[6] & 0xff | (record[7] & 0xff) << 8 | (record[8] & 0xff) << 16;
            table.append(new String(record, 0, 6).trim()).append(score).append(' ');
        }
        return table.toString();
    }

    private static void finish(int score) throws Exception {
        GameScreen.score = score;
        phone.call("saveHighScore");
    }

    @Test
    public void aScoreRanksBelowItsTieShiftsTheRestDownAndDropsTheLast() throws Exception {
        finish(500);
        assertEquals("AAA900 BBB500 500 CCC300 0 ", table());
        finish(1000);
        assertEquals("1000 AAA900 BBB500 500 CCC300 ", table());
        finish(100);
        finish(0);
        assertEquals("1000 AAA900 BBB500 500 CCC300 ", table());
    }

    @Test
    public void progressIsFiveBytesAndReadsBack() throws Exception {
        GameScreen.stage = 3;
        GameScreen.score = 70000;
        phone.call("saveProgress");
        // Byte 0 holds flags, byte 1 the stage and bytes 2 to 4 the score little-endian: 70000 is
        // 0x011170, stored as 0x70, 0x11, 0x01.
        assertArrayEquals(new byte[]{2 | 4, 3, 0x70, 0x11, 0x01}, Phone.record("JDB", 1));
        GameScreen.volume = 100;
        phone.call("saveProgress");
        phone.call("loadSettings");
        // A saved 100 loads back as 99, so the volume does not survive a save and load exactly.
        assertEquals(99, GameScreen.volume);
        assertEquals("CONTINUE", ((String[]) Phone.get(phone.game, "gameMenu"))[0]);
        GameScreen.stage = 5;
        phone.call("saveProgress");
        phone.call("loadSettings");
        assertEquals("*CONTINUE", ((String[]) Phone.get(phone.game, "gameMenu"))[0]);
    }
}
