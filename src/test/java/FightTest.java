/*
 * Plays stage 2 from a save until chapter IV, noting on each poll a hit on a goon, damage to the
 * player and a health pickup, and collecting the dialogue lines shown. It then checks the save
 * written at the stage's end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FightTest {

    @Test
    public void hitsPickupsAndTheEndOfStageTwo() throws Exception {
        Phone phone = new Phone("JDB", Phone.save(2, 100)).atMenu();
        phone.startGame("CONTINUE");
        Enemy player = phone.player();
        Enemy[] goons = phone.enemies();
        Set<Integer> lines = new HashSet<Integer>();
        boolean[] seen = new boolean[3];
        // last keeps the previous poll's player health, score and summed goon health, so each poll
        // compares against the one before.
        int[] last = {player.health, GameScreen.score, 150};
        phone.play("chapter IV", () -> {
            int goonHealth = goons[0].health + goons[1].health + goons[2].health;
            // A goon hit raises the score and lowers the goon's health; only a pickup heals.
            seen[0] |= GameScreen.score > last[1] && goonHealth < last[2];
            seen[1] |= player.health < last[0];
            seen[2] |= player.health > last[0] && phone.game.state == 13;
            last[0] = player.health;
            last[1] = GameScreen.score;
            last[2] = goonHealth;
            // Each poll in state 12 records the line on screen, while play taps FIRE to move on.
            if (phone.game.state == 12) {
                lines.add((Integer) Phone.get(phone.game, "dialogueIndex"));
            }
            return phone.game.state == 4;
        }, 200000);
        assertTrue("a goon hit", seen[0]);
        assertTrue("the player hurt", seen[1]);
        assertTrue("a health pickup taken", seen[2]);
        // The cutscene with the third goon shows lines 25 to 28, then chapter IV.
        assertTrue(lines.containsAll(Arrays.asList(25, 26, 27, 28)));
        assertEquals("Chapter IV", phone.lines()[0]);
        int score = GameScreen.score;
        // The record is byte 6, then stage 3, then the score as three little-endian bytes, as
        // Phone.save(3, score) builds it.
        assertArrayEquals(new byte[]{6, 3, (byte) score, (byte) (score >> 8), (byte) (score >> 16)},
                Phone.record("JDB", 1));
    }
}
