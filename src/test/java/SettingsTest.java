/*
 * KKJSetup entries are opened with Phone.select and their options set on the form. Each 保管 closes
 * one level, and the last one writes the shared record stores. KKJConv is then restarted and its
 * fields, commands and screens are checked. One test reads a record store directly to see what was
 * written.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** KKJSetup writes the shared record stores and KKJConv honours them at its next start. */
public class SettingsTest {
    /**
     * Sets one option of the choice group at position item on the current form.
     */
    private static void choose(int item, int index, boolean on) {
        ((ChoiceGroup) ((Form) Phone.current()).get(item)).setSelectedIndex(index, on);
    }

    @Test
    public void settingsReachTheEditor() throws Exception {
        Phone.fresh("setup.KKJSetup");
        Phone.select(0);
        choose(0, 2, true);
        Phone.menu("保管");
        Phone.select(4);
        choose(0, 1, false);
        Phone.menu("保管");
        Phone.select(5);
        choose(0, 2, false);
        Phone.menu("保管");
        Phone.select(6);
        Form keys = (Form) Phone.current();
        Phone.press(keys.get(0));
        Phone.keys('q');
        Phone.menu("保管");
        // The first 保管 keeps the key form open. Two more close the settings.
        assertSame(keys, Phone.current());
        Phone.menu("保管");
        Phone.menu("保管");

        MIDlet kkj = Phone.start("KKJConv");
        assertEquals(Font.SIZE_SMALL, ((Font) Phone.get(kkj, "font")).getSize());
        // With these settings, the SMS送信 command is not offered at all.
        assertNull(Phone.command(Phone.current(), "SMS送信"));
        Phone.menu("文字種");
        assertEquals("半カナ", Phone.get(kkj, "sMode"));
        Phone.keys('q');
        // 'q', assigned above, now opens the screen held in sp.
        assertSame(Phone.field(null, kkj.getClass(), "sp"), Phone.current());
    }

    @Test
    public void defaultsRestoreKeysAndCancelWritesNothing() throws Exception {
        Phone.fresh("setup.KKJSetup");
        Phone.select(6);
        Form keys = (Form) Phone.current();
        Phone.press(keys.get(0));
        Phone.keys('q');
        Phone.menu("保管");
        // Item 8 restores the default keys. Record 1 then holds 47, the code of '/', in place of
        // the assigned q.
        Phone.press(keys.get(8));
        Phone.menu("保管");
        Phone.menu("保管");
        RecordStore rs = RecordStore.openRecordStore("KKJShortCut", false);
        assertEquals(47, rs.getRecord(1)[0]);
        rs.closeRecordStore();

        Phone.start("setup.KKJSetup");
        Phone.select(0);
        choose(0, 2, true);
        Phone.menu("保管");
        // キャンセル drops the saved font choice, so the font stays medium.
        Phone.menu("キャンセル");
        MIDlet kkj = Phone.start("KKJConv");
        assertEquals(Font.SIZE_MEDIUM, ((Font) Phone.get(kkj, "font")).getSize());
    }

    @Test
    public void learnedCandidateComesFirstAfterRestart() throws Exception {
        Phone.fresh("setup.KKJSetup");
        Phone.select(3);
        choose(0, 4, true);
        choose(0, 5, true);
        Phone.menu("保管");
        Phone.menu("保管");

        MIDlet kkj = Phone.start("KKJConv");
        Phone.type("kanji");
        // Two Spaces reach 感じ, and ENTER commits it, which the learning options record.
        Phone.keys(' ', ' ', 10);
        assertEquals("感じ", Phone.text(kkj));
        Phone.menu("終了");
        kkj = Phone.start("KKJConv");
        Phone.type("kanji");
        Phone.keys(' ');
        // After the restart, the learned word comes first.
        assertEquals("感じ", Phone.get(kkj, "sKJKouho"));
        Phone.menu("切替");
        Phone.menu("Cache Status");
        TextBox tb = (TextBox) Phone.get(kkj, "tb");
        // Cache Status and Cache Print write their reports into tb.
        assertTrue(tb.getString(), tb.getString().contains("Number of cache entries = 1"));
        Phone.menu("Cache Print");
        assertTrue(tb.getString(), tb.getString().contains("かんじ, 感じ"));
    }

    @Test
    public void userDictionaryEntriesComeFirst() throws Exception {
        Phone.fresh("setup.KKJSetup");
        String folder = "a-folder-with-a-rather-long-name";
        java.io.File dic = new java.io.File(Phone.E, "KKJConv/" + folder + "/KKJUser.dic");
        Phone.write(dic, "; mine\nかん 缶\n", "UTF-8");
        Phone.select(2);
        choose(0, 0, true);
        Form form = (Form) Phone.current();
        // The path field starts with the default path.
        assertEquals("E:/KKJConv/KKJUser.dic", ((TextField) form.get(2)).getString());
        Phone.press(form.get(1));
        Phone.pick("E:/");
        Phone.pick("KKJConv/");
        Phone.pick(folder + "/");
        Phone.pick("KKJUser.dic");
        Phone.menu("保管");
        // Picking from the directory list replaces that path with the long one, and 保管 stays on
        // the form.
        assertSame(form, Phone.current());
        assertEquals("E:/KKJConv/" + folder + "/KKJUser.dic", ((TextField) form.get(2)).getString());
        Phone.menu("保管");
        Phone.menu("保管");

        MIDlet kkj = Phone.start("KKJConv");
        Phone.type("kanji");
        Phone.keys(' ');
        // The user entry かん→缶 is tried first and leaves じ as kana. The next Space goes on to the
        // built-in 漢字.
        assertEquals("缶じ", Phone.get(kkj, "sKJKouho"));
        Phone.keys(' ');
        assertEquals("漢字", Phone.get(kkj, "sKJKouho"));

        dic.delete();
        Phone.start("KKJConv");
        // Once the dictionary file is gone, the next start shows an error alert with a message.
        Alert error = (Alert) Phone.await("User Dictionary Error");
        assertNotNull(error.getString());
    }
}
