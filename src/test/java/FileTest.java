/*
 * Saves and loads the edit text as files under Phone.E, which the dialog names E:/. It sets the
 * path field and the encoding choice of the file dialog form directly and then picks オープン. The
 * written file is checked by reading it from disk, and the loaded text is checked through
 * sbKakutei.
 */
import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** ファイル保管 / ファイル読込み through the file dialog, on the emulator's E: root. */
public class FileTest {
    /**
     * Selects the encoding choice whose label equals name. If no label matches, the selection is
     * left as it was.
     */
    private static void encoding(Form f, String name) {
        ChoiceGroup enc = (ChoiceGroup) f.get(2);
        for (int i = 0; i < enc.size(); i++) {
            if (name.equals(enc.getString(i))) {
                enc.setSelectedIndex(i, true);
            }
        }
    }

    @Test
    public void saveAndLoadThroughTheDialog() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("a");
        Phone.keys(10, 10);
        Phone.type("i");
        Phone.keys(10);
        Phone.menu("ファイル保管");
        Form form = (Form) Phone.await("ファイルダイアログ");
        ((TextField) form.get(1)).setString("E:/notes/memo.txt");
        encoding(form, "UTF-16LE");
        Phone.menu("オープン");
        // On disk, each SEP is written as CRLF in the chosen encoding.
        assertEquals("あ\r\nい", Phone.read(new File(Phone.E, "notes/memo.txt"), "UTF-16LE"));

        Phone.menu("クリアー");
        Phone.menu("ファイル読込み");
        ((TextField) form.get(1)).setString("");
        // The button's default command opens a directory list. pick waits for each entry to appear
        // and selects it, which fills in the path field.
        Phone.press(form.get(0));
        Phone.pick("E:/");
        Phone.pick("notes/");
        Phone.pick("memo.txt");
        assertEquals("E:/notes/memo.txt", ((TextField) form.get(1)).getString());
        encoding(form, "UTF-16LE");
        Phone.menu("オープン");
        assertEquals("あ" + Phone.SEP + "い", Phone.text(kkj));
    }

    @Test
    public void loadFoldLineEndsAndStopsAt8000Characters() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        // CRLF, a lone CR and a lone LF, then padding up to 9000 characters.
        StringBuffer big = new StringBuffer("a\r\nb\rc\nd");
        while (big.length() < 9000) {
            big.append('x');
        }
        Phone.write(new File(Phone.E, "big.txt"), big.toString(), "UTF-8");
        Phone.menu("ファイル読込み");
        Form form = (Form) Phone.await("ファイルダイアログ");
        ((TextField) form.get(1)).setString("E:/big.txt");
        encoding(form, "UTF-8");
        Phone.menu("オープン");
        String text = Phone.text(kkj);
        // Each of the three line ends becomes one SEP: a, SEP, b, SEP, c, SEP, d and three x make
        // up the first ten characters.
        assertEquals("a" + Phone.SEP + "b" + Phone.SEP + "c" + Phone.SEP + "dxxx", text.substring(0, 10));
        // The loaded text is cut off at 8000 characters.
        assertEquals(8000, text.length());
    }

    @Test
    public void missingFileShowsTheError() throws Exception {
        Phone.fresh("KKJConv");
        Phone.menu("ファイル読込み");
        Form form = (Form) Phone.await("ファイルダイアログ");
        ((TextField) form.get(1)).setString("E:/none.txt");
        Phone.menu("オープン");
        Phone.await("File Open Error!");
    }
}
