import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void beatingTheBossAndReachingTheCornerEndsTheGame() throws Exception {
        Phone phone = new Phone("JDB", Phone.save(4, 100)).atMenu();
        phone.startGame("CONTINUE");
        phone.awaitState(8, 2000);
        Enemy boss = phone.enemies()[0];
        // The boss object is read once before play, so the loop watches that object; health under
        // 50 marks the first hit.
        phone.play("a hit on the boss", () -> boss.health < 50, 30000);
        // A hit on the boss adds to the score, so it must pass the saved 100.
        assertTrue(GameScreen.score > 100);
        phone.play("the last line", () -> phone.game.state == 12
                && (Integer) Phone.get(phone.game, "dialogueIndex") == 33, 120000);
        assertTrue(boss.health <= 0);
        phone.play("the closing page", () -> phone.game.state == 5, 30000);
        assertEquals("CONGRATULATIONS!!!", phone.lines()[0]);
        assertTrue((Boolean) Phone.get(phone.game, "nameEntry"));
        // A new game after the boss stage has the three goons again.
        phone.tap('2');
        phone.tap(Phone.FIRE);
        phone.awaitState(2, 3000);
        phone.awaitPage();
        // The FIRE that leaves the high scores carries into the menu, which opens the game menu by
        // itself.
        phone.fireUntil(1);
        phone.await("the carried FIRE", () -> "CONTINUE".equals(phone.item()), 2000);
        phone.choose("NEW GAME");
        phone.choose("YES");
        phone.awaitState(4, 2000);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        phone.awaitState(8, 1000);
        assertEquals(3, phone.enemies().length);
    }
}
