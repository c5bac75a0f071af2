/*
 * Checks Enemy.takeHit on its own: what each player attack phase deals and scores, guarding,
 * damage to the player, and the floor at zero health. Enemy.attackPhase is static, so each case
 * sets it before its hit, and the MIDlet is started once for the class before any enemy is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DamageRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        new Phone().atMenu();
    }

    /**
     * Builds a fresh enemy from the sprite sheet and frame size of its kind; any kind not listed
     * becomes kind 4.
     */
    private static Enemy goon(int kind) throws Exception {
        switch (kind) {
            case 0:
                return new Enemy(Image.createImage("/player.png"), 55, 71, 0);
            case 1:
                return new Enemy(Image.createImage("/gun.png"), 50, 69, 1);
            case 2:
                return new Enemy(Image.createImage("/knife.png"), 48, 74, 2);
            default:
                return new Enemy(Image.createImage("/mk.png"), 55, 76, 4);
        }
    }

    /**
     * Health left after one hit by the player's attack of the given phase, and the score it gives.
     */
    private static String hit(int kind, int attackPhase) throws Exception {
        // A fresh enemy on every call, so each case starts at full health, 50 for kinds 1, 2 and 4
        // going by the results below.
        Enemy enemy = goon(kind);
        Enemy.attackPhase = attackPhase;
        int score = GameScreen.score;
        // takeHit returns true when the hit lands; the score difference is what this one hit adds.
        assertTrue(enemy.takeHit(1));
        return enemy.health + " +" + (GameScreen.score - score);
    }

    @Test
    public void eachAttackDealsItsDamageAndTheBossTakesLess() throws Exception {
        // Against the knife man's 50, phase 1 takes 5 for 5 points, phase 3 takes 18 for 25, and
        // phases 2 and -1 take 12 for 15.
        assertEquals("45 +5", hit(2, 1));
        assertEquals("32 +25", hit(2, 3));
        assertEquals("38 +15", hit(2, 2));
        assertEquals("38 +15", hit(2, -1));
        // The back kick takes 25 more from the gun man.
        assertEquals("13 +15", hit(1, -1));
        // The boss loses only 1, 4 and 2 for the same phases, while the points stay 5, 25 and 15.
        assertEquals("49 +5", hit(4, 1));
        assertEquals("46 +25", hit(4, 3));
        assertEquals("48 +15", hit(4, 2));
    }

    @Test
    public void guardingBlocksAllButHeavyAttacks() throws Exception {
        Enemy knife = goon(2);
        knife.state = 2;
        Enemy.attackPhase = 1;
        // In state 2 the phase 1 hit is blocked, so health stays 50, but phase 3 still lands for
        // 18.
        assertFalse(knife.takeHit(1));
        assertEquals(50, knife.health);
        Enemy.attackPhase = 3;
        assertTrue(knife.takeHit(1));
        assertEquals(32, knife.health);
    }

    @Test
    public void thePlayerTakesShotsUnlessGuardingAndBlowsOnlyOutsideAnAttack() throws Exception {
        Enemy player = goon(0);
        Enemy.attackPhase = 0;
        // With attackPhase 0, a kind 2 hit takes the player to 42; the same hit is refused in
        // state 2.
        assertTrue(player.takeHit(2));
        assertEquals(42, player.health);
        player.state = 2;
        assertFalse(player.takeHit(2));
        player.state = 0;
        assertTrue(player.takeHit(1));
        assertEquals(37, player.health);
        // A kind 1 hit lands for 5 while attackPhase is 0 and is refused while it is 1.
        Enemy.attackPhase = 1;
        assertFalse(player.takeHit(1));
        assertEquals(37, player.health);
    }

    @Test
    public void healthStopsAtZeroAndTheHitOneDies() throws Exception {
        Enemy knife = goon(2);
        Enemy.attackPhase = 3;
        // Three phase 3 hits would take 54 from 50, but health stops at 0 and state becomes 5.
        knife.takeHit(1);
        knife.takeHit(1);
        knife.takeHit(1);
        assertEquals(0, knife.health);
        assertEquals(5, knife.state);
    }
}
