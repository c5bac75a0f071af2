import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeachEndTest {

    @Test
    public void theRightEndOfStageThreeSavesAndLeadsToTheBossStage() throws Exception {
        Phone phone = new Phone("JDB", Phone.save(3, 100)).atMenu();
        phone.startGame("CONTINUE");
        phone.awaitState(8, 2000);
        long timers = timerThreads();
        phone.play("chapter V", () -> phone.game.state == 4, 200000);
        assertEquals(4, Phone.record("JDB", 1)[1]);
        assertEquals("Chapter V", phone.lines()[0]);
        phone.awaitPage();
        phone.hold(Phone.FIRE);
        // The boss stage opens with a pan to the boss and its first line.
        phone.await("the boss's line", () -> phone.game.state == 12
                && (Integer) Phone.get(phone.game, "dialogueIndex") == 29, 10000);
        assertEquals(4, phone.enemies()[0].kind);
        // The stage's new timer takes the place of the last one.
        phone.await("the last timer to end", () -> timerThreads() == timers, 1000);
    }

    /**
     * The live threads of java.util.Timer, which names them Timer-0, Timer-1 and so on.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
