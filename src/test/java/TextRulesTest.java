/*
 * Drives the name entry and the text wrapper directly through reflective calls on one shared game.
 * handleNameKey gets keys one at a time, and the test reads nameChars after each key. wrapText
 * fills the lines that phone.lines() returns and gives back how many it used.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone().atMenu();
    }

    private static String type(int... keys) throws Exception {
        // Clears the name first, so each call starts empty and the checks don't depend on one
        // another.
        while ((Integer) Phone.get(phone.game, "nameLength") > 0) {
            phone.call("handleNameKey", Phone.DELETE);
        }
        StringBuilder seen = new StringBuilder();
        for (int key : keys) {
            phone.call("handleNameKey", key);
            seen.append(new String((char[]) Phone.get(phone.game, "nameChars")).trim()).append(',');
        }
        return seen.toString();
    }

    @Test
    public void multiTapCyclesTheLettersThenTheDigit() throws Exception {
        assertEquals("A,B,C,2,A,", type('2', '2', '2', '2', '2'));
        assertEquals("P,Q,R,S,7,P,", type('7', '7', '7', '7', '7', '7'));
        assertEquals("T,U,V,8,T,", type('8', '8', '8', '8', '8'));
        assertEquals("W,X,Y,Z,9,W,", type('9', '9', '9', '9', '9', '9'));
        // Another key, or RIGHT, starts a new char; DELETE takes one back; 1 types nothing.
        assertEquals("D,DG,DG,DGD,DG,", type('3', '4', Phone.RIGHT, '3', Phone.DELETE));
        assertEquals(",", type('1'));
        // Six chars fill the name: the seventh key leaves ADADAD unchanged.
        assertEquals("A,AD,ADA,ADAD,ADADA,ADADAD,ADADAD,", type('2', '3', '2', '3', '2', '3', '2'));
    }

    private static String[] wrap(String text, int width) throws Exception {
        int lines = (Integer) phone.call("wrapText", text, width, 0);
        return Arrays.copyOf(phone.lines(), lines);
    }

    @Test
    public void wrapTextBreaksAtTildesAndBreakCharsOrCutsTheWord() throws Exception {
        // Mode 0 counts 10 px a char, so a width of 60 holds five.
        assertArrayEquals(new String[]{"AB", "CD"}, wrap("AB~CD", 60));
        // Two tildes in a row give one break, not an empty line, while a space between them makes
        // a line of its own.
        assertArrayEquals(new String[]{"AB", "CD"}, wrap("AB~~CD", 60));
        assertArrayEquals(new String[]{"AB", " ", "CD"}, wrap("AB~ ~CD", 60));
        // The space stays at the end of the first line.
        assertArrayEquals(new String[]{"HELLO ", "WORLD"}, wrap("HELLO WORLD", 60));
        assertArrayEquals(new String[]{"ABCDE", "FGH"}, wrap("ABCDEFGH", 60));
    }
}
