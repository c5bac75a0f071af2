/*
 * Choosing ON under VIBRATIONS must record a 1000 vibration and set the 4 bit of byte 0 in JDB
 * record 1; choosing OFF must clear that bit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VibrationsTest {

    @Test
    public void onVibratesAndStoresBitTwoOffClearsIt() throws Exception {
        Phone phone = new Phone().atMenu();
        phone.choose("OPTIONS");
        phone.choose("VIBRATIONS");
        phone.choose("ON");
        assertEquals(1000, Phone.Device.vibrated);
        assertEquals(4, Phone.record("JDB", 1)[0] & 4);
        phone.choose("VIBRATIONS");
        phone.choose("OFF");
        assertEquals(0, Phone.record("JDB", 1)[0] & 4);
    }
}
