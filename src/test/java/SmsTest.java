/*
 * Sends the edit text as an SMS. A contacts file supplies the phone book, and each send appends
 * one line to the outbox file. Each test opens the form through smsForm, which also answers the
 * first-use folder questions. Because name lookup, listing and sending finish asynchronously, the
 * helpers poll the form, the list or the outbox file before asserting. With keepSent on, the sent
 * texts are also stored under KKJConv/Sent, one file per year numbered from 000.
 */
import java.io.File;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SMS送信 with the phone-book and SMS-network stand-ins, and the sent-SMS folder. */
public class SmsTest {
    /**
     * Date.toString ends with the four-digit year, which the sent file names contain.
     */
    private static final String YEAR = new Date().toString().trim().substring(new Date().toString().trim().length() - 4);
    private static final File SENT = new File(Phone.E, "KKJConv/Sent");

    /** A new KKJConv with "あ¶い" typed and the SMS form open; the first-use folder setup is answered. */
    private static MIDlet smsForm(boolean keepSent) throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        // Tab-separated contacts. The second one has an empty first field and two numbers, which
        // are expected to list as 鈴木 一郎 once per number.
        Phone.write(Phone.CONTACTS, "山田 花子\t山田\t花子\t0901111\n\t鈴木\t一郎\t0902222\t0903333\n", "UTF-8");
        Phone.type("a");
        Phone.keys(10, 10);
        Phone.type("i");
        Phone.keys(10);
        Phone.menu("SMS送信");
        Phone.await("SMS送信済みフォルダー");
        Phone.menu("OK");
        Form setup = (Form) Phone.await("SMS送信フォルダーの設定");
        ((ChoiceGroup) setup.get(0)).setSelectedIndex(keepSent ? 1 : 0, true);
        Phone.menu("保管");
        Phone.await("SMS送信");
        return kkj;
    }

    private static Form form() {
        return (Form) Phone.current();
    }

    private static void number(String n) {
        ((TextField) form().get(0)).setString(n);
    }

    /** Waits for the name item to show a name. */
    private static void assertName(String expected, Form f) {
        // The name item fills in asynchronously, so this polls for up to five seconds.
        for (int i = 0; i < 100 && !expected.equals(((StringItem) f.get(1)).getText()); i++) {
            Phone.pause(50);
        }
        assertEquals(expected, ((StringItem) f.get(1)).getText());
    }

    private static String outbox() throws Exception {
        // The outbox appears only after the send, so this polls for up to five seconds before
        // reading it.
        for (int i = 0; i < 100 && !Phone.OUTBOX.exists(); i++) {
            Phone.pause(50);
        }
        return Phone.read(Phone.OUTBOX, "UTF-8");
    }

    /** Waits for the current list to show an entry at an index. */
    private static void listed(int index, String entry) {
        List list = (List) Phone.current();
        for (int i = 0; i < 200 && !(list.size() > index && entry.equals(list.getString(index))); i++) {
            Phone.pause(50);
        }
        assertEquals(entry, list.getString(index));
    }

    @Test
    public void sendToAPhoneBookContact() throws Exception {
        smsForm(false);
        Form sms = form();
        Phone.menu("電話帳");
        listed(2, "鈴木 一郎,0903333");
        Phone.select(2);
        assertEquals("0903333", ((TextField) sms.get(0)).getString());
        number("0901111");
        Phone.menu("名前の確認");
        assertName("山田 花子", sms);
        number("0902222");
        Phone.menu("名前の確認");
        assertName("鈴木 一郎", sms);
        Phone.menu("送る");
        Phone.await("SMS送信完了");
        assertEquals("sms://0902222\tあ\r\nい\n", outbox());

        Phone.menu("OK");
        Phone.menu("SMS送信");
        Phone.await("SMS送信");
        assertEquals("0902222", ((TextField) form().get(0)).getString());
        Phone.menu("良く使うあて先");
        listed(0, "鈴木 一郎, 0902222");
        Phone.select(0);
        assertEquals("SMS送信", Phone.current().getTitle());

        Phone.menu("戻る");
        Phone.menu("切替");
        ((javax.microedition.lcdui.TextBox) Phone.current()).setString("x\ny");
        Phone.menu("SMS送信");
        Phone.menu("送る");
        Phone.await("SMS送信完了");
        assertEquals("sms://0902222\tあ\r\nい\nsms://0902222\tx\r\ny\n", outbox());
    }

    @Test
    public void emptyOrBadNumbersAndAFailedSend() throws Exception {
        smsForm(false);
        Form sms = form();
        number("");
        // With an empty number, 送る does not send. A number with '-' also finds no name.
        Phone.menu("送る");
        number("09-1111");
        Phone.menu("名前の確認");
        Phone.pause(300);
        assertEquals("", ((StringItem) sms.get(1)).getText());
        assertEquals("SMS送信", sms.getTitle());
        assertFalse(Phone.OUTBOX.exists());

        // Pointing the outbox property at a directory makes the write fail, which shows SMS Error.
        System.setProperty("kkj.outbox", Phone.DIR.getPath());
        try {
            number("0901111");
            Phone.menu("送る");
            Phone.await("SMS Error");
            Phone.menu("OK");
            number("0902*22");
            Phone.menu("送る");
            Phone.await("SMS Error");
        } finally {
            System.setProperty("kkj.outbox", Phone.OUTBOX.getPath());
        }
        // a failed send still remembers a number, but only one that checkPhoneNumber passes
        Phone.menu("OK");
        Phone.menu("良く使うあて先");
        // Only 0901111 passes the number check, so it is the one remembered.
        listed(0, "山田 花子, 0901111");
        Phone.select(0);
        assertEquals("0901111", ((TextField) sms.get(0)).getString());
    }

    @Test
    public void sentTextsAreKeptAndCopiedBack() throws Exception {
        MIDlet kkj = smsForm(true);
        assertTrue(SENT.isDirectory());
        number("0901111");
        Phone.menu("送る");
        Phone.await("SMS送信完了");
        Phone.menu("OK");
        Phone.menu("クリアー");
        Phone.type("u");
        Phone.keys(10);
        Phone.menu("SMS送信");
        number("0902222");
        Phone.menu("送る");
        Phone.await("SMS送信完了");
        Phone.menu("OK");
        // Each line holds the time, the number, the name and the text, with SEP kept as it is.
        String saved = Phone.read(new File(SENT, "KKJSMS." + YEAR + ".000"), "UTF-8");
        assertTrue(saved, saved.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\t0901111\t山田 花子\tあ\u2029い\n"
                + "\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\t0902222\t鈴木 一郎\tう\n"));

        Phone.menu("SMS送信");
        Phone.menu("送信済みSMS");
        List box = (List) Phone.await("送信済みSMSリスト");
        listed(2, "次のデータを読む");
        // The newest message is listed first, and the next-data entry comes after the two
        // messages.
        assertTrue(box.getString(0), box.getString(0).endsWith(" [鈴木 一郎] う"));
        Phone.select(1);
        Phone.menu("コピー(漢字入力画面)");
        assertEquals("あ" + Phone.SEP + "い", Phone.text(kkj));
        Phone.menu("SMS送信");
        // The number of the message copied back fills the form.
        assertEquals("0901111", ((TextField) form().get(0)).getString());
    }

    @Test
    public void fullSentFileRollsOverAndOlderFilesListLater() throws Exception {
        smsForm(true);
        StringBuffer old = new StringBuffer("01/01 10:00:00\t0903333\t\told text\n");
        // Padding the old file past 31000 characters makes the next send start file 001.
        while (old.length() <= 31000) {
            old.append("x");
        }
        Phone.write(new File(SENT, "KKJSMS." + YEAR + ".000"), old.append('\n').toString(), "UTF-8");
        number("0901111");
        Phone.menu("送る");
        Phone.await("SMS送信完了");
        Phone.menu("OK");
        assertTrue(Phone.read(new File(SENT, "KKJSMS." + YEAR + ".001"), "UTF-8").endsWith("\tあ\u2029い\n"));

        Phone.menu("SMS送信");
        Phone.menu("送信済みSMS");
        List box = (List) Phone.await("送信済みSMSリスト");
        listed(1, "次のデータを読む");
        Phone.select(1);
        listed(2, "次のデータを読む");
        // The newest file is listed first. Selecting the next-data entry adds the entries of the
        // older file after it.
        assertTrue(box.getString(1), box.getString(1).startsWith("01/01 [0903333] old text"));
    }
}
