/*
 * Starts both MIDlets of the suite in turn: KKJConv must show its edit screen and turn typed
 * "kanji" into hiragana, then setup.KKJSetup must show its settings list.
 */
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest {
    @Test
    public void bothMidletsStartFromTheSuite() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        assertSame(Phone.get(kkj, "edit"), Phone.current());
        Phone.type("kanji");
        assertEquals("かんじ", Phone.get(kkj, "sbHiragana").toString());

        Phone.start("setup.KKJSetup");
        List settings = (List) Phone.current();
        assertEquals("KKJConv設定", settings.getTitle());
        // List indexes count from zero, so index 8 is the ninth entry of the settings list.
        assertEquals("SMS設定", settings.getString(8));
    }
}
