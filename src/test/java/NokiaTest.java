/*
 * Runs KKJConv and KKJSetup on another device descriptor. The tests cover the quick save and load
 * commands and typing digits and symbols with the letter keys.
 */
import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** KKJConv on the Nokia E61 device stand-in. */
public class NokiaTest {
    private static final String E61 = "org/microemu/device/default/nokia-e61.xml";

    @Test
    public void quickSaveAndLoad() throws Exception {
        // Phone passes the descriptor only when it boots the emulator, that is, on the first fresh
        // call in the JVM.
        Phone.fresh("setup.KKJSetup", E61);
        Phone.select(4);
        ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(7, true);
        Phone.menu("保管");
        Phone.menu("保管");
        MIDlet kkj = Phone.start("KKJConv");
        Phone.type("a");
        Phone.keys(10, 10);
        Phone.menu("クイック保管");
        // Quick save writes to a fixed path in UTF-16LE, with SEP written as CRLF.
        assertEquals("あ\r\n", Phone.read(new File(Phone.E, "Documents/ptsNotesQuick.txt"), "UTF-16LE"));
        Phone.menu("クリアー");
        Phone.menu("クイック読込み");
        assertEquals("あ" + Phone.SEP, Phone.text(kkj));
        Phone.menu("クリアー");
        Phone.keys(12);
        assertEquals("あ" + Phone.SEP, Phone.text(kkj));
    }

    @Test
    public void letterKeysTypeTheirSymbols() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv", E61);
        for (int i = 0; i < 4; i++) {
            Phone.menu("文字種");
        }
        assertEquals("半数記", Phone.get(kkj, "sMode"));
        // In this mode each letter key is expected to give its digit or symbol.
        Phone.type("rtyuq");
        assertEquals("123*!", Phone.text(kkj));
    }
}
