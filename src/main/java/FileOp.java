/*
 * Builds a form for picking a text file path and a character encoding, then either saves the
 * editor's committed text to that file or loads the file back into it through the file connection
 * API. The constructor first probes which encodings the platform supports and only then fills the
 * encoding choice group. setMode fixes whether open writes or reads, and setPath or setOpenPath
 * copy the dialog's chosen path into the text field that open later reads. quickSave and quickLoad
 * skip the form and use a fixed path and encoding. Errors are kept as text in sError for the
 * caller to show.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import setup.KFileDialogClass;

/**
 * テキストファイル読み書き関連
 */
public class FileOp {
    // 画面関連
    public StringItem siOpen, siFile;
    public TextField tfFile;
    public Form mainForm;
    public KFileDialogClass kfd;
    /**
     * True for saving and false for loading; set by setMode and read by setPath, setOpenPath and
     * open.
     */
    public boolean write;
    /**
     * Holds the text of the last exception from saveFile or readFile. Each of them resets it to
     * null at the start, so it stays null after a run that succeeded.
     */
    public String sError;
    public ChoiceGroup cgEnc;
    /**
     * Candidate encodings; bEnc holds, at the same index, whether the platform accepted each one.
     */
    private String[] sEnc = { "UTF-8", "UTF-16BE", "UTF-16LE", "Shift_JIS", "ISO-2022-JP", "US-ASCII" };
    private boolean[] bEnc = new boolean[sEnc.length];
    /**
     * Encoding name and scheme-less path used by saveFile and readFile; open and the quick methods
     * set both before calling them.
     */
    private String enc, fn;
    // 内部データ
    private KKJConv kkj;

    /**
     * コンストラクタ
     */
    public FileOp() {
        // Must run before addEnc below, which lists only the encodings this marks as usable.
        encTest();
        kfd = new KFileDialogClass();
        // ファイル参照・設定のためのフォームとフィールド作成
        mainForm = new Form("ファイルダイアログ");
        siFile = new StringItem("ファイル参照ボタン", "ファイルもしくはフォルダーの選択",
                Item.BUTTON);
        // Holds the path chosen through the dialog, up to 255 characters, and can also be edited
        // by hand; open trims it and uses it.
        tfFile = new TextField("ファイル", "", 255, TextField.ANY);
        cgEnc = new ChoiceGroup("エンコード", Choice.EXCLUSIVE);
        addEnc();
        // 作成したフォームにフィールドを追加
        mainForm.append(siFile);
        mainForm.append(tfFile);
        // 文字コードを追加
        mainForm.append(cgEnc);
        // エラーメッセージ
        sError = null;
    }

    // 保存か読込かモード変更
    public void setMode(boolean w) {
        write = w;
        if (w) {
            siFile.setText("保管ファイルもしくはフォルダーの選択");
        } else {
            siFile.setText("読込みファイルの選択");
        }
    }

    /**
     * ファイルパス取得
     */
    public boolean setPath() {
        // Rejects a parent-directory entry in any mode, and a directory (ending in '/') when
        // loading, since reading needs a file. In save mode a directory is accepted as the target
        // path.
        String path = kfd.getPathName();
        if (path.endsWith("..")) {
            return false;
        } else if (!write && path.endsWith("/")) {
            return false;
        }
        tfFile.setString(path);
        return true;
    }

    /**
     * ファイルパス取得
     */
    public boolean setOpenPath(final boolean list) {
        String path = kfd.getPathName();
        if (path.endsWith("..") || path.endsWith("/")) {
            // In save mode with list false, a chosen directory is accepted as the target instead
            // of being entered.
            if (!list && write && path.endsWith("/")) {
                return setPath();
            } else {
                // new path.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        kfd.openNext();
                    }
                });
                t.start();
                return false;
            }
        } else {
            return setPath();
        }
    }

    /**
     * ファイル名等を取得して、読込でも保存でもおこなう.
     */
    public boolean open(KKJConv k) {
        // The selected label is the encoding name itself, because addEnc appends the names from
        // sEnc.
        enc = cgEnc.getString(cgEnc.getSelectedIndex());
        fn = tfFile.getString().trim();
        kkj = k;
        boolean rc = true;
        // An empty or all-blank field does nothing, returns false and leaves sError untouched.
        if (0 == fn.compareTo("")) {
            return false;
        }
        if (write) {
            rc = saveFile();
        } else {
            rc = readFile();
        }
        return rc;
    }

    /**
     * Quick Save for Nokia.
     */
    public boolean quickSave(KKJConv k) {
        kkj = k;
        boolean rc = true;
        // On other devices nothing is saved and true is returned.
        if (kkj.bNokia) {
            fn = "E:/Documents/ptsNotesQuick.txt";
            enc = "UTF-16LE";
            rc = saveFile();
        }
        return rc;
    }

    /**
     * 保存.
     */
    private boolean saveFile() {
        boolean rc = true;
        FileConnection fc = null;
        OutputStream os = null;
        // エラーメッセージ
        sError = null;
        // 先に、ディレクトリがない時は、作る.
        makeDirectories(fn);
        try {
            //スキームをつける
            fc = (FileConnection) Connector.open("file:///" + fn,
                                                 Connector.WRITE);
            try {
                // Removes an existing file so create starts empty; the exception raised when no
                // file exists is ignored.
                fc.delete();
            } catch (Exception e) {}
            fc.create();
            //Output streamに
            os = fc.openOutputStream();
            //ファイルに入れる
            OutputStreamWriter osw = new OutputStreamWriter(os, enc);
            // Each paragraph separator character in the editor buffer is written as CR LF; every
            // other character is written as is.
            for (int i = 0; i < kkj.sbKakutei.length(); i++) {
                char cData = kkj.sbKakutei.charAt(i);
                if (kkj.cParaSepa == cData) {
                    osw.write(0x0D);
                    osw.write(0x0A);
                } else {
                    osw.write(cData);
                }
            }
            osw.flush();
        } catch (Exception e) {
            // Any failure from opening, creating, building the writer or writing ends here; its
            // text becomes sError and false is returned.
            sError = "" + e;
            e.printStackTrace();
            rc = false;
        } finally {
            try {
                if (null != os) {
                    // The writer was flushed above, so closing the OutputStream keeps all the text.
                    os.close();
                }
                if (null != fc) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
        return rc;
    }

    /**
     * Quick Load for Nokia.
     */
    public boolean quickLoad(KKJConv k) {
        kkj = k;
        boolean rc = true;
        if (kkj.bNokia) {
            fn = "E:/Documents/ptsNotesQuick.txt";
            enc = "UTF-16LE";
            rc = readFile();
        }
        return rc;
    }

    /**
     * 読込.
     */
    private boolean readFile() {
        boolean rc = true;
        int idat; //取り出すデータ
        char cdat;
        // Set after a CR so that an LF directly behind it is dropped instead of producing a second
        // separator.
        boolean flg = false; //Cr flg
        int count = 0; // 読込文字数
        FileConnection fc = null;
        InputStream is = null;
        // エラーメッセージ
        sError = null;
        try {
            //スキームをつける
            fc = (FileConnection) Connector.open("file:///" + fn,
                                                 Connector.READ);
            // A missing file is turned into an IOException so its message reaches sError.
            if (!fc.exists()) {
                throw new IOException("File not found. fn=" + fn);
            }
            //Input streamに
            is = fc.openInputStream();
            //ファイルのデータを読む
            InputStreamReader isr = new InputStreamReader(is, enc);
            // The editor buffer is emptied before reading, so after a failure part-way through it
            // holds only what was read up to that point.
            this.kkj.sbKakutei.delete(0, this.kkj.sbKakutei.length());
            while (-1 != (idat = isr.read())) {
                cdat = (char) idat;
                // CR LF, a lone CR and a lone LF each become one cParaSepa. For example, a CR LF b
                // gives a, separator, b, while a LF LF b gives a, two separators, b.
                switch (cdat) { //パラグラフセパレータを両対応にする。
                case 0x0A:
                    if (flg) {
                        flg = false;
                        continue; // CR直後のLFは読み飛ばす
                    } else {
                        cdat = kkj.cParaSepa;
                    } // 単独のLFはパラグラフセパレータにする
                    break;
                case 0x0D:
                    cdat = kkj.cParaSepa;
                    flg = true;
                    break;
                default:
                    flg = false;
                }
                // StringBufferに書き込む。
                this.kkj.sbKakutei.append(cdat);
                // At most 8000 characters are kept and the rest of the file is ignored.
                if (++count >= 8000) { // 読込は8000文字まで
                    break;
                }
            }
        } catch (Exception e) {
            sError = "" + e;
            e.printStackTrace();
            rc = false;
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
        // Runs after success or failure, so the editor redraws with whatever the buffer now holds.
        this.kkj.buffClear();
        KKJConv.edit.repaint();
        return rc;
    }

    /**
     * ディレクトリ作成.
     */
    public boolean makeDirectories(String path) {
        boolean rc = true;
        int p = 0;
        char delimitar = 0;
        // A backslash is chosen if one appears anywhere, otherwise a slash. With neither, the
        // delimiter is the zero char and p is -1, so the loop below normally finds nothing.
        if (0 > (p = path.indexOf(delimitar = '\\'))) {
            if (0 > (p = path.indexOf(delimitar = '/'))) {
                delimitar = 0;
            }
        }
        System.out.println("p = " + p + ": " + delimitar);
        // The search starts after the first delimiter, so the first segment is never created, and
        // the text after the last delimiter (the file name) is never created either. For
        // E:/Documents/ptsNotesQuick.txt, p starts at 2 and the next '/' is at 12, so only
        // E:/Documents is checked and made.
        while (0 < (p = path.indexOf(delimitar, p + 1))) {
            String f = path.substring(0, p);
            System.out.println(path + " " + f + " - " + p);
            FileConnection fc;
            try {
                fc = (FileConnection) Connector.open("file:///" + f);
                if (!fc.exists()) {
                    System.out.println("makdir");
                    fc.mkdir();
                }
                fc.close();
            } catch (Exception e) {
                // Stops at the first folder that cannot be opened or made, and reports false.
                rc = false;
                break;
            }
        }
        return rc;
    }

    /**
     * ChoiceGroup add.
     */
    private void addEnc() {
        Image im = null;
        for (int i = 0; i < sEnc.length; i++) {
            if (bEnc[i]) {
                cgEnc.append(sEnc[i], im);
            }
        }
    }

    /**
     * Encording test.
     */
    private void encTest() {
        // Decoding a single byte is enough to learn whether the platform knows the charset name.
        byte[] b = { 0x0A };
        for (int i = 0; i < sEnc.length; i++) {
            try {
                new String(b, sEnc[i]);
                bEnc[i] = true;
            } catch (UnsupportedEncodingException e) {
                bEnc[i] = false;
            }
        }
    }
}
