/*
 * Tests the KKJConv editor by pressing keys and picking menu commands through Phone, which then
 * waits for the event thread to handle them. Each test reads its results back by reflection: the
 * committed text from sbKakutei, the current candidate from sKJKouho, and other fields by name.
 * Phone.fresh starts from empty record stores and files. Phone.start restarts KKJConv on the same
 * stores, which lets a test check what was kept.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The kanji input screen of KKJConv: typing, conversion, editing, symbols, copy/paste, saved text. */
public class EditorTest {
    /**
     * Plain character codes for Space, line feed and DEL. Phone.keys sends each code as one press
     * and one release.
     */
    private static final int SPACE = ' ', ENTER = 10, DELETE = 127;

    @Test
    public void romajiBecomesKana() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("kitte");
        // Typed kana stay pending until ENTER, so nothing is committed yet.
        assertEquals("", Phone.text(kkj));
        Phone.keys(ENTER);
        // After the mode switch, the katakana is expected in the committed text without an ENTER
        // of its own.
        Phone.menu("文字種");
        Phone.type("terebi");
        assertEquals("きってテレビ", Phone.text(kkj));
    }

    @Test
    public void kanaConvertsToKanji() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("kanji");
        Phone.keys(SPACE);
        assertEquals("漢字", Phone.get(kkj, "sKJKouho"));
        Phone.keys(Phone.UP);
        assertEquals("かんじ", Phone.get(kkj, "sKJKouho"));
        // Starting from the bare kana, three more Spaces step on through the candidates. The third
        // is expected to set bListConvMode and land on 幹事.
        Phone.keys(SPACE, SPACE, SPACE);
        assertTrue("third Space opens the list", (Boolean) Phone.get(kkj, "bListConvMode"));
        assertEquals("幹事", Phone.get(kkj, "sKJKouho"));
        Phone.keys(ENTER);
        Phone.type("kaku");
        Phone.keys(SPACE, ENTER);
        assertEquals("幹事書く", Phone.text(kkj));
    }

    @Test
    public void okuriganaAndSegmentConversion() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("kakimasu");
        Phone.keys(SPACE);
        assertEquals("書きます", Phone.get(kkj, "sKJKouho"));
        Phone.keys(ENTER);
        Phone.type("kanjihenkan");
        Phone.keys(SPACE);
        assertEquals("漢字へんかん", Phone.get(kkj, "sKJKouho"));
        // This sequence of arrows reshapes the first segment and is expected to end on 漢字 again.
        Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.LEFT);
        assertEquals("漢字", Phone.get(kkj, "sKJKouho"));
        Phone.keys(ENTER, SPACE);
        assertEquals("変換", Phone.get(kkj, "sKJKouho"));
        Phone.keys(ENTER);
        assertEquals("書きます漢字変換", Phone.text(kkj));
        Phone.type("kanjihenkan");
        // Once the split conversion has been committed, the same reading is expected to convert as
        // a whole to 漢字変換.
        Phone.keys(SPACE);
        assertEquals("漢字変換", Phone.get(kkj, "sKJKouho"));
    }

    @Test
    public void cursorAndDeletion() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("aiueo");
        // Trace: BACKSPACE drops the pending お and ENTER commits あいうえ. Two LEFTs put the cursor
        // after い, then BACKSPACE deletes い and DELETE deletes the う after the cursor.
        Phone.keys(Phone.BACKSPACE, ENTER, Phone.LEFT, Phone.LEFT, Phone.BACKSPACE, DELETE);
        assertEquals("あえ", Phone.text(kkj));
        // With nothing pending, ENTER inserts SEP at the cursor, which splits あ|え into two lines.
        Phone.keys(ENTER);
        Phone.type("ka");
        Phone.keys(ENTER, Phone.UP);
        Phone.type("ki");
        Phone.keys(ENTER);
        assertEquals("あき" + Phone.SEP + "かえ", Phone.text(kkj));
        // UP kept column 1, so き went after あ. Here DOWN goes to column 2 of the second line and
        // LEFT to column 1, so く lands between か and え.
        Phone.keys(Phone.DOWN, Phone.LEFT);
        Phone.type("ku");
        Phone.keys(ENTER, Phone.RIGHT);
        Phone.type("ke");
        Phone.keys(ENTER);
        assertEquals("あき" + Phone.SEP + "かくえけ", Phone.text(kkj));
    }

    @Test
    public void longTextScrolls() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        // Each round commits one あ and adds a line break, which gives 30 lines.
        for (int i = 0; i < 30; i++) {
            Phone.type("a");
            Phone.keys(ENTER, ENTER);
        }
        Object edit = Phone.get(kkj, "edit");
        // Phone.call finds setScreenPos declared on the edit object's own class, and the view
        // position is recomputed before iScreenPos is read.
        Phone.call(edit, edit.getClass(), "setScreenPos");
        assertTrue((Integer) Phone.get(kkj, "iScreenPos") > 0);

        // pending kana longer than the screen, with no text and with the cursor on the first line
        Phone.menu("クリアー");
        pendingPastTheBottom(kkj, (Canvas) edit);
        Phone.keys(ENTER);
        Phone.menu("クリアー");
        Phone.type("a");
        Phone.keys(ENTER, ENTER);
        Phone.type("i");
        // The text is now あ, SEP, い. The two LEFTs leave the cursor after あ, at the end of the
        // first line.
        Phone.keys(ENTER, Phone.LEFT, Phone.LEFT);
        pendingPastTheBottom(kkj, (Canvas) edit);
        Phone.keys(ENTER);
        // The 200 kana are committed at index 1, after the first あ, so SEP moves from index 1 to
        // index 201.
        assertEquals(201, Phone.text(kkj).indexOf(Phone.SEP));
    }

    /** Types 200 kana and draws the edit screen: the view can't move, and drawing stops. */
    private static void pendingPastTheBottom(MIDlet kkj, Canvas edit) throws Exception {
        for (int i = 0; i < 200; i++) {
            Phone.type("a");
        }
        // An off-screen image of the canvas's size supplies a Graphics, so paint runs without the
        // emulator's display.
        Graphics g = Image.createImage(edit.getWidth(), edit.getHeight()).getGraphics();
        edit.getClass().getMethod("paint", Graphics.class).invoke(edit, g);
        // iScreenPos stays 0: the view keeps to the top even though the pending text runs past the
        // bottom.
        assertEquals(0, Phone.get(kkj, "iScreenPos"));
    }

    @Test
    public void symbolPanelInsertsAtCursor() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("a");
        // LEFT puts the cursor before あ. '/' is expected to show the screen held in KKJConv's
        // static field sp.
        Phone.keys(ENTER, Phone.LEFT, '/');
        assertSame(Phone.field(null, kkj.getClass(), "sp"), Phone.current());
        Phone.keys(SPACE, Phone.LEFT, Phone.SELECT);
        assertSame(Phone.get(kkj, "edit"), Phone.current());
        assertEquals("～あ", Phone.text(kkj));
        Phone.menu("記号パネル");
        Object sp = Phone.current();
        Phone.keys(SPACE, Phone.DOWN, ENTER);
        // down from the last cell (31) wraps to the top row, same column
        char top = ((char[]) Phone.get(sp, "cFull2"))[(Integer) Phone.get(sp, "iCol") - 1];
        assertEquals("～" + top + "あ", Phone.text(kkj));
        // BACKSPACE leaves the panel without inserting anything.
        Phone.keys('/', Phone.BACKSPACE);
        assertSame(Phone.get(kkj, "edit"), Phone.current());
        assertEquals("～" + top + "あ", Phone.text(kkj));

        // a symbol ends a conversion of two segments after both
        Phone.type("kanjihenkan");
        Phone.keys(SPACE, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.LEFT);
        // SELECT with no moves picks the same symbol as last time, so the panel keeps its position
        // between openings. 漢字 and the unconverted へんかん are committed ahead of it.
        Phone.keys('/', Phone.SELECT);
        assertEquals("～" + top + "漢字へんかん" + top + "あ", Phone.text(kkj));

        // a smaller screen still has four rows of symbols
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle screen = display.getDisplayPaintable();
        // Only the next start sees the 120-pixel height. The finally block restores the full
        // screen even if the start fails.
        display.setDisplayPaintable(new Rectangle(screen.x, screen.y, screen.width, 120));
        try {
            kkj = Phone.start("KKJConv");
        } finally {
            display.setDisplayPaintable(screen);
        }
        Phone.keys('/', Phone.LEFT, Phone.DOWN, Phone.SELECT);
        // start keeps the earlier text, so only the last character, where this insert ends up, is
        // checked.
        assertEquals('(', Phone.text(kkj).charAt(Phone.text(kkj).length() - 1));
    }

    @Test
    public void copyPasteScreen() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        TextBox tb = (TextBox) Phone.get(kkj, "tb");
        Phone.type("a");
        Phone.keys(ENTER);
        Phone.menu("新規追加");
        assertSame(tb, Phone.current());
        assertEquals("あ", tb.getString());
        Phone.menu("切替");
        // Key code 1 on the edit screen is expected to add the committed あ to tb again.
        Phone.keys(1);
        assertEquals("ああ", tb.getString());
        // The caret is saved so that the expected string below holds wherever tb left it.
        int caret = tb.getCaretPosition();
        Phone.menu("切替");
        Phone.menu("クリアー");
        Phone.type("i");
        // Key code 9 is expected to insert the committed い at that caret instead of appending it.
        Phone.keys(ENTER, 9);
        assertEquals("ああ".substring(0, caret) + "い" + "ああ".substring(caret), tb.getString());
        Phone.menu("文字数");
        assertEquals("コピペ画面 3", tb.getTitle());
        // A CRLF and a bare LF each become one SEP when the text is copied to the edit screen.
        tb.setString("x\r\ny\nz");
        Phone.menu("コピーto漢字入力画面");
        assertEquals("x" + Phone.SEP + "y" + Phone.SEP + "z", Phone.text(kkj));
        Phone.menu("切替");
        Phone.menu("クリアー");
        assertEquals("", tb.getString());
        Phone.menu("About");
        Phone.await("About KKJConv");
    }

    @Test
    public void textIsKeptUntilNextStart() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        Phone.type("a");
        Phone.keys(ENTER);
        Phone.menu("新規追加");
        // 終了 exits KKJConv, and start then runs it again on the same record stores.
        Phone.menu("終了");
        kkj = Phone.start("KKJConv");
        assertEquals("あ", Phone.text(kkj));
        assertEquals("あ", ((TextBox) Phone.get(kkj, "tb")).getString());
        // Clearing is kept too, so the text is still empty after the next start.
        Phone.menu("クリアー");
        assertEquals("", Phone.text(kkj));
        kkj = Phone.start("KKJConv");
        assertEquals("", Phone.text(kkj));
    }
}
