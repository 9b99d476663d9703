import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The two slips of the first commit: both gave wrong results in use. */
public class SlipsTest {
    @Test
    public void backspaceBeforeCapitalWKeepsItPending() throws Exception {
        MIDlet kkj = Phone.fresh("KKJConv");
        // Backspace removes the last kana. The capital W must stay pending, so the following 'a'
        // gives わ.
        Phone.type("kaWka");
        Phone.keys(Phone.BACKSPACE);
        Phone.type("a");
        assertEquals("かわ", Phone.get(kkj, "sbHiragana").toString());
    }

    @Test
    public void fullLearningCacheComesBackWhole() throws Exception {
        Phone.fresh("KKJConv");
        // a full cache as storeCache writes it: 128 reading/word pairs, NUL after each, in 2560 bytes
        byte[] rec = new byte[2560];
        int n = 0;
        // Pairs take 6 bytes for i < 10, 8 up to 99, and 10 after. That makes 60 + 720 + 280 =
        // 1060 bytes, with zeros after.
        for (int i = 0; i < 128; i++) {
            byte[] pair = ("r" + i + "\0c" + i + "\0").getBytes("UTF-8");
            System.arraycopy(pair, 0, rec, n, pair.length);
            n += pair.length;
        }
        // Starting KKJSetup closes KKJConv, so the store is replaced while it isn't running.
        Phone.start("setup.KKJSetup");
        RecordStore.deleteRecordStore("kjCache");
        RecordStore rs = RecordStore.openRecordStore("kjCache", true);
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();

        MIDlet kkj = Phone.start("KKJConv");
        // All 128 pairs are read back, so the position is the last index, 127.
        assertEquals(127, Phone.get(Phone.get(kkj, "js"), "iCachePos"));
    }
}
