/*
 * Seeds the high-score store with two entries and three empty records, opens the list from the
 * main menu, and checks the loaded names and scores and which screen rows hold text; FIRE then
 * leaves for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HighScoresTest {

    /**
     * A 14-byte record with the name in bytes 0 to 5, padded by the caller, and the score
     * little-endian in bytes 6 to 8; 70000 gives 0x70, 0x11, 0x01.
     */
    static byte[] entry(String name, int score) {
        byte[] record = new byte[14];
        System.arraycopy(name.getBytes(), 0, record, 0, name.length());
        record[6] = (byte) score;
        record[7] = (byte) (score >> 8);
        record[8] = (byte) (score >> 16);
        return record;
    }

    @Test
    public void storedNamesAndScoresAreListedAndEmptySlotsAreNot() throws Exception {
        Phone phone = new Phone("JScoresDB", entry("ALICE ", 70000), entry("BOB   ", 500), new byte[14],
                new byte[14], new byte[14]).atMenu();
        phone.choose("HIGHSCORES");
        assertEquals(2, phone.game.state);
        phone.awaitPage();
        // Gives the page time to draw its rows before the screen is read.
        Thread.sleep(200);
        assertEquals("ALICE ", ((String[]) Phone.get(phone.game, "highScoreNames"))[0]);
        assertEquals(70000, ((int[]) Phone.get(phone.game, "highScores"))[0]);
        // Rows are 16 px apart from y 60; a listed row has text in it, an empty one is all black.
        int[] screen = phone.screen();
        for (int row = 0; row < 5; row++) {
            int lit = 0;
            for (int y = 60 + row * 16; y < 72 + row * 16; y++) {
                for (int x = 25; x < 160; x++) {
                    // Any non-black pixel in the 12 px band from x 25 to 159 sets bits in lit; the
                    // mask drops alpha.
                    lit |= screen[y * GameScreen.screenWidth + x] & 0xffffff;
                }
            }
            if (row < 2) {
                assertNotEquals("row " + row, 0, lit);
            } else {
                assertEquals("row " + row, 0, lit);
            }
        }
        phone.hold(Phone.FIRE);
        phone.awaitState(1, 2000);
    }
}
