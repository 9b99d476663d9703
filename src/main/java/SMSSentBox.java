/*
 * Shows a list of sent SMS records read from text files named KKJSMS.<year>.<number> in a given
 * folder, starting with the highest-named file of the current year, and lets the user open one and
 * copy it into the kanji editor. disp works out today's year and month/day, shows the list and
 * starts dispSMS on a worker thread. Each later selection of the trailing "read next" entry loads
 * the file before the last one read, which getPrev finds. Records are kept in vData in the same
 * order as the list rows, so a row index selects its record directly. SMSDisp shows one record on
 * its own form, whose commands come back to commandAction.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * SMS Sent box.
 */
public class SMSSentBox implements CommandListener {
    // 画面
    private final Command exitCommand = new Command("戻る", Command.EXIT, 1);
    private final Command copyCommand = new Command("コピー(漢字入力画面)", Command.ITEM, 1);
    private String dir;
    private List mainList;
    private KKJConv kkj;
    private Displayable home;
    private Display disp;
    /**
     * yyyy and mmdd describe today and decide whether a row shows a time or a date; sFname is the
     * file read most recently and is the base for getPrev.
     */
    private String yyyy, mmdd, sFname;
    private static final String enc = "UTF-8";
    /**
     * Each element is one record line prefixed with its file's year and a slash: year/date, tab,
     * tel, tab, name, tab, text.
     */
    private Vector vData; // sent message array = KKJSMS
    // SMSDisp
    private SMSDisp smsdisp = null;

    /**
     * constructer.
     */
    public SMSSentBox(KKJConv k, Displayable h, String d) {
        kkj = k;
        disp = Display.getDisplay(kkj); // 後ほど、出力するために表示機能
        home = h;
        dir = d;
        vData = new Vector();
        mainList = new List("送信済みSMSリスト", Choice.IMPLICIT);
        mainList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);
    }

    /**
     * Disp
     */
    public void disp() {
        // Date.toString has the form EEE MMM dd HH:mm:ss zzz yyyy. The last four characters are
        // the year and characters 4..7 are the month name. Characters 8..11 are the day plus the
        // following space, so mmdd is six characters: month, slash, day, space.
        String temp = new Date().toString().trim();
        yyyy = temp.substring(temp.length() - 4);
        String mon = getMonth(temp.substring(4, 7)), day = temp.substring(8,
                11);
        mmdd = mon + "/" + day;

        disp.setCurrent(mainList);
        // data read
        dispSMS(true);
    }

    /**
     * Commandイベント処理.
     *
     * @param command
     *            実行イベント
     * @param screen
     *            現在表示中のスクリーン
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == exitCommand) {
            // Exit from the list returns to the caller's screen; exit from the detail form returns
            // to the list.
            if (screen == mainList) {
                disp.setCurrent(home);
            } else {
                disp.setCurrent(mainList);
            }
        } else if (command == copyCommand) {
            if (null != smsdisp) {
                // Replaces the editor's text with the shown message and carries its number and
                // name over, then switches to the editor.
                kkj.sbKakutei.delete(0, kkj.sbKakutei.length());
                kkj.buffClear();
                kkj.sbKakutei.append(smsdisp.text);
                kkj.sSMSNumber = smsdisp.tel;
                kkj.sSMSName = smsdisp.name;
                disp.setCurrent(KKJConv.edit);
            }
        } else if (command == List.SELECT_COMMAND) {
            int size = vData.size();
            int sel = mainList.getSelectedIndex();
            // Indexes below vData.size() are records. The next index is the trailing entry: either
            // "read next", or "no data" at 0 when there are no records at all, which is ignored.
            if (sel < size) {
                if (null == smsdisp) {
                    smsdisp = new SMSDisp();
                }
                smsdisp.disp((String) vData.elementAt(sel));
                smsdisp.mainForm.addCommand(exitCommand);
                smsdisp.mainForm.addCommand(copyCommand);
                smsdisp.mainForm.setCommandListener(this);
            } else if (0 != sel) { // 次のデータを読む
                dispSMS(false);
            }
        }
    }

    /**
     * リスト表示.
     */
    private void dispSMS(final boolean first) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                FileConnection fc = null;
                InputStream is = null;
                StringBuffer line = new StringBuffer();
                int idat, pos = 0;
                char cdat;
                // The first load starts at the highest-named file for the current year; later
                // loads step to the file just before the last one read.
                sFname = first ? SMSSentBox.getCurrent(dir, yyyy) : getPrev(sFname);
                if (!first) {
                    //"次のデータを読む"削除
                    mainList.delete(mainList.size() - 1);
                }
                // When no earlier file exists, sFname is null and nothing is added, so the "read
                // next" entry stays removed.
                if (null != sFname) {
                    try {
                        fc = (FileConnection) Connector.open("file:///" + dir + sFname, Connector.READ);
                        // If the file is missing, one step back to the previous file is tried
                        // before giving up.
                        if (!fc.exists()) {
                            fc.close();
                            fc = null;
                            sFname = getPrev(sFname);
                            if (null != sFname) {
                                fc = (FileConnection) Connector.open("file:///" + dir + sFname,
                                        Connector.READ);
                            }
                        }
                        if (null != fc) {
                            is = fc.openInputStream();
                            InputStreamReader isr = new InputStreamReader(is,
                                    enc);

                            // substring(7, 11) is the year in KKJSMS.yyyy.nnn; it prefixes each
                            // record so the record can be compared with yyyy later.
                            line.append(sFname.substring(7, 11) + "/");
                            pos = vData.size();
                            // i counts the tabs on the current line. A line is kept only when it
                            // has exactly three tabs and, with the prefix, more than 16
                            // characters.
                            for (int i = 0; -1 != (idat = isr.read());) {
                                cdat = (char) idat;
                                switch (cdat) {
                                case 0x09:
                                    i++;
                                    break;
                                case 0x0A:
                                    if (line.length() > 16 && 3 == i) {
                                        // Inserting at the fixed pos puts each later line in
                                        // front, so a file's records appear last line first.
                                        vData.insertElementAt(line.toString(), pos);
                                    }
                                    line.delete(0, line.length());
                                    line.append(sFname.substring(7, 11) + "/");
                                    i = 0;
                                    continue;
                                }
                                line.append(cdat);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (null != is) {
                                is.close();
                            }
                            if (null != fc) {
                                fc.close();
                            }
                        } catch (IOException e) {
                        }
                    }

                    String s1, date, name, tel, text;
                    int size = vData.size();
                    for (int i = pos; i < size; i++) {
                        s1 = (String) vData.elementAt(i);
                        // date is the 11 characters after the year prefix. A record from today
                        // shows its characters 6..11; any other record shows its first five.
                        date = s1.substring(5, 16);
                        pos = s1.indexOf("\t");
                        int pos2 = s1.indexOf("\t", pos + 1);
                        // Fields are split on the first three tabs; a missing tab leaves that
                        // field empty.
                        tel = pos >= 0 && pos2 >= 0 ? s1.substring(pos + 1, pos2) : "";
                        pos = s1.indexOf("\t", pos2 + 1);
                        name = pos >= 0 && pos2 >= 0 ? s1.substring(pos2 + 1, pos) : "";
                        text = 0 <= pos ? s1.substring(pos + 1) : "";
                        line.delete(0, line.length());
                        if (s1.startsWith(yyyy) && date.startsWith(mmdd)) {
                            line.append(date.substring(6, 11));
                        } else {
                            line.append(date.substring(0, 5));
                        }
                        // 名前が無いときは、電話番号表示.
                        if (0 == name.compareTo("")) {
                            line.append(" [" + tel + "] ");
                        } else {
                            line.append(" [" + name + "] ");
                        }
                        line.append(text);
                        // Row i of the list matches element i of vData, which commandAction relies
                        // on.
                        mainList.insert(i, line.toString(), null);
                        mainList.setFont(i, kkj.font);
                    }

                    // set message
                    if (size > 0) {
                        mainList.append("次のデータを読む", null);
                    } else {
                        mainList.insert(0, "データがありません", null);
                    }
                    mainList.setFont(mainList.size() - 1, kkj.font);
                }
            }
        });
        t.start();
    }

    /**
     * 月の変換.
     */
    public static String getMonth(String mon) {
        // Maps a three-letter English month abbreviation to two digits; anything else gives "er".
        if (0 == mon.compareTo("Jan")) {
            return "01";
        }
        if (0 == mon.compareTo("Feb")) {
            return "02";
        }
        if (0 == mon.compareTo("Mar")) {
            return "03";
        }
        if (0 == mon.compareTo("Apr")) {
            return "04";
        }
        if (0 == mon.compareTo("May")) {
            return "05";
        }
        if (0 == mon.compareTo("Jun")) {
            return "06";
        }
        if (0 == mon.compareTo("Jul")) {
            return "07";
        }
        if (0 == mon.compareTo("Aug")) {
            return "08";
        }
        if (0 == mon.compareTo("Sep")) {
            return "09";
        }
        if (0 == mon.compareTo("Oct")) {
            return "10";
        }
        if (0 == mon.compareTo("Nov")) {
            return "11";
        }
        if (0 == mon.compareTo("Dec")) {
            return "12";
        }
        return "er";
    }

    /**
     * listDirectory.
     */
    private static Enumeration readDir(String dir) {
        // Lists the names matching KKJSMS* in dir, hidden ones included; returns null when the
        // folder cannot be opened.
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + dir,
                                                 Connector.READ);
            return fc.list("KKJSMS*", true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fc) {
                    fc.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get current file name in the directory.
     */
    public static String getCurrent(String dir, String yyyy) {
        // Directory内を検索
        Enumeration en = null;
        String fname;
        // Suffixes are compared as text, so the largest in dictionary order wins; this agrees with
        // numeric order only while all suffixes have the same length.
        String maxNum = "0"; // 最大のKKJSMS.2006.XXX
        // get directory list and search for max name.
        en = readDir(dir);
        if (null != en) { // read directory
            while (en.hasMoreElements()) {
                fname = (String) en.nextElement();
                if (fname.startsWith("KKJSMS." + yyyy)) {
                    String temp = fname.substring(fname.lastIndexOf('.') + 1);
                    if (0 < temp.compareTo(maxNum)) {
                        maxNum = temp;
                    }
                }
            }
        }
        // ファイル名の作成
        if (0 == maxNum.compareTo("0")) {
            fname = "KKJSMS." + yyyy + ".000";
        } else {
            fname = "KKJSMS." + yyyy + "." + maxNum;
        }
        return fname;
    }

    /**
     * Get previous file name in the directory.
     */
    private String getPrev(String curr) {
        if (null != curr) {
            // Directory内を検索
            Enumeration en = readDir(dir);
            // Lower bound; only names above it and below curr count, so the result is the largest
            // name before curr in dictionary order, across years as well.
            String temp = "KKJSMS.0000.000"; // 最先のKKJSMS.2006.XXX
            boolean swap = false;
            // get directory list and search for the largest name before curr.
            if (null != en) { // read directory
                String fname;
                while (en.hasMoreElements()) {
                    fname = (String) en.nextElement();
                    if (fname.startsWith("KKJSMS.") && 0 > fname.compareTo(curr)
                            && 0 < fname.compareTo(temp)) {
                        temp = fname;
                        swap = true;
                    }
                }
            }
            // null is returned when curr is null or no earlier file exists.
            if (swap) {
                return temp;
            }
        }
        return null;
    }

    // SMS display form
    class SMSDisp {
        public Form mainForm;
        public String text, tel, name;
        private TextField tfTel, tfName;

        public SMSDisp() {
            mainForm = new Form("");
        }

        /**
         * SMS data display.
         */
        public void disp(String s) {
            // The title is the first 19 characters: the year prefix, the date and what follows it.
            mainForm.setTitle(s.substring(0, 19));
            mainForm.deleteAll();
            int pos, pos2;
            // tel
            pos = s.indexOf("\t");
            pos2 = s.indexOf("\t", pos + 1);
            tel = pos >= 0 && pos2 >= 0 ? s.substring(pos + 1, pos2) : "";
            // name
            pos = s.indexOf("\t", pos2 + 1);
            // The name is empty when the field between the second and third tab is empty or a tab
            // is missing.
            name = pos2 + 1 < pos && pos >= 0 && pos2 >= 0 ? s.substring(
                    pos2 + 1, pos) : "";
            // message
            text = 0 <= pos ? s.substring(pos + 1) : "";

            // Set
            tfTel = new TextField("", tel, tel.length() + 1,
                    TextField.UNEDITABLE);
            // The number, the name and the text are appended as plain strings, each on its own
            // line, with a dashed rule before the text.
            mainForm.append(tel + "\n");
            tfName = new TextField("", name, name.length() + 1,
                    TextField.UNEDITABLE);
            tfName.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            mainForm.append(name + "\n----\n");
            mainForm.append(text);
            // Shows the form at once; the caller adds the commands after this returns.
            disp.setCurrent(mainForm);
        }
    }
}
