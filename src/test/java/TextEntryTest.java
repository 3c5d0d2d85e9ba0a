/*
 * Key 50 cycles A and B and key 49 holds only 1, so two presses of 49 after A must write two 1s,
 * not one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextEntryTest {
    @Test
    public void aOneLetterKeyPressedTwiceAfterAKeyOfSeveralLettersWritesItTwice() {
        TextEntry entry = new TextEntry(new char[][] { { 'A', 'B' }, { '1' } }, new int[] { 50, 49 }, 1000, 8);
        entry.pressKey(50);
        entry.pressKey(49);
        entry.pressKey(49);
        assertEquals("A11", entry.getText());
    }
}
