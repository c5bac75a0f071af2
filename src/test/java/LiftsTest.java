import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiftsTest {

    @Test
    public void theLeftSoftKeyAtALiftDoorRidesToTheNextFloor() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.startGame("NEW GAME");
        Enemy player = phone.player();
        phone.play("the lift door of the bottom floor", () -> phone.game.state == 13 && player.getX() > 1140,
                60000);
        Thread.sleep(200);
        phone.tap(Phone.LEFT_SOFT);
        phone.awaitState(11, 3000);
        phone.awaitState(13, 15000);
        // Doors go 0, 1, 2 and round again, so the bottom floor's lift comes out on the top floor.
        assertEquals(0, Phone.get(phone.game, "doorIndex"));
        phone.await("the player on the top floor", () -> player.getY() + player.frameHeight == 249, 3000);
    }
}
