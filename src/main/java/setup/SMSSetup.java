/*
 * Runs a settings screen that decides whether sent SMS files go to a folder, and which folder. The
 * constructor builds a form with a NO/YES choice, a path field and a browse button, then fills
 * them from the "KKJSMS" record store. Browsing opens a KFileDialogClass list whose commands come
 * back to commandAction(Command, Displayable), where saving copies a folder path into the field.
 * The form's exit command reads the choice and calls checkFolder. For YES, checkFolder creates and
 * checks the folder on a worker thread before storeConfig rewrites the record and the home screen
 * returns.
 */
package setup;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SMSSetup implements CommandListener,ItemCommandListener {

    private Form mainForm;
    private Displayable homeScreen;
    private Display disp;
    private ChoiceGroup cgSentFolder;
    private TextField tfSentFolder;
    private StringItem siSentFolder;

    /**
     * Null until the browse button is first pressed; commandAction checks for null before
     * comparing screens with its list.
     */
    private KFileDialogClass kfd;

    private final Command exitCommand = new Command("保管",Command.EXIT,1);
    /**
     * Shares its label with exitCommand but is only added to the file list, where it copies the
     * chosen path instead of saving the settings.
     */
    private final Command saveCommand = new Command("保管",Command.ITEM,1);
    private final Command canCommand  = new Command("戻る",Command.BACK,1);
    private final Command folderCommand=new Command("フォルダーの選択",Command.ITEM,1);

    private Alert alert = null;

    /**
     * Index of the choice group (0 = NO, 1 = YES); it is also the leading digit of the stored
     * record.
     */
    private int iSMSSent;
    /**
     * Taken from the text field in checkFolder; makeDirectories may replace it with a version
     * ending in a delimiter, and storeConfig saves whatever it holds.
     */
    private String sSentFolder;
    private final String defPath;

    public SMSSetup(MIDlet pm,Displayable ps,Alert alt,boolean bSonyEricsson) {
        defPath = bSonyEricsson ? "E:/Document/KKJConv/Sent/" : "E:/KKJConv/Sent/";
        homeScreen = ps;
        disp = Display.getDisplay(pm);
        mainForm = new Form("SMS送信フォルダーの設定");
        String[] sa={"NO","YES"};
        Image[] ia=null;
        cgSentFolder = new ChoiceGroup("SMS送信フォルダーを使用しますか？",
                                       ChoiceGroup.EXCLUSIVE, sa, ia);
        mainForm.append(cgSentFolder);

        tfSentFolder = new TextField("SMS送信フォルダー","",255,TextField.ANY);
        mainForm.append(tfSentFolder);

        siSentFolder = new StringItem("SMS送信フォルダー参照ボタン",
                                      "送信フォルダーの場所を指定します",
                                      Item.BUTTON);
        siSentFolder.setDefaultCommand(folderCommand);
        siSentFolder.setItemCommandListener(this);
        mainForm.append(siSentFolder);

        mainForm.addCommand(exitCommand);
        mainForm.addCommand(canCommand);
        mainForm.setCommandListener(this);

        // loadConfig has to run after the choice group and text field exist, because it writes
        // into both.
        alert = alt;
        loadConfig();
    }

    private void loadConfig() {
        RecordStore rsc = null;
        String sPath = null;
        try {
            // Opened with create set to false, so a missing store throws, is swallowed, and leaves
            // sPath null.
            rsc = RecordStore.openRecordStore("KKJSMS",false);
            byte[] ba = rsc.getRecord(1);
            sPath = new String(ba, "UTF-8");
        } catch (Exception e) {
        } finally {
            try {
                if (null != rsc) {
                    rsc.closeRecordStore(); //最後にクローズ
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // With no readable record, the default path is shown and the choice falls back to NO.
        if (null == sPath) {
            tfSentFolder.setString(defPath);
            iSMSSent = 0;
        } else {
            // Only a leading "1" selects YES, and substring(1) drops that flag, e.g.
            // "1E:/KKJConv/Sent/" gives YES and "E:/KKJConv/Sent/".
            iSMSSent = (sPath.startsWith("1") ? 1 : 0);
            tfSentFolder.setString(sPath.substring(1));
        }
        cgSentFolder.setSelectedIndex(iSMSSent,true);
    }

    private void storeConfig() {
        RecordStore rsc = null;
        try {
            try {
                // Deleting and recreating the store makes the single added record the first one,
                // with ID 1, which is the ID loadConfig reads; a missing store is ignored.
                RecordStore.deleteRecordStore("KKJSMS");
            } catch (RecordStoreNotFoundException e) {
            }
            rsc = RecordStore.openRecordStore("KKJSMS",true);
            // The int is written as "0" or "1" ahead of the path, e.g. 1 and "E:/KKJConv/Sent/" give
            // "1E:/KKJConv/Sent/".
            String sPath = iSMSSent + sSentFolder;
            byte[] ba = sPath.getBytes("UTF-8");
            rsc.addRecord(ba, 0, ba.length);
            rsc.closeRecordStore(); //最後にクローズ
        } catch (Exception e) {
            // A failure only prints the trace and closes the store; the screen is not changed
            // here.
            e.printStackTrace();
            try {
                if (null != rsc) {
                    rsc.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    private void checkFolder() {
        sSentFolder = tfSentFolder.getString();
        // NO stores the path right away without checking it; YES checks it on a thread because
        // file access can block.
        if (1 == iSMSSent) {
            Thread th = new Thread(new Runnable() {
                    public void run() {
                        boolean error = false;
                        FileConnection fc = null;
                        //フォルダーが存在しなければ作る
                        makeDirectories(sSentFolder);
	                    try {
	                        fc = (FileConnection)Connector.open("file:///"+sSentFolder,Connector.READ);
	                        if (fc.exists()) {
	                            if (fc.canWrite()) {
	                                //ファイルは存在して、しかも書き込み可能である事のチェック
	                            } else {
	                                throw new IOException("フォルダーが書き込み可能ではありません。");
	                            }
	                        } else {
	                            throw new IOException("フォルダーが見つかりません。");
	                        }
	                    } catch (IOException e) {
	                        error = true;
	                        Alert smsInfo = new Alert("SMS送信フォルダー");
	                        smsInfo.setTimeout(5000);
	                        smsInfo.setType(AlertType.ERROR);
	                        smsInfo.setString(e + " フォルダーの設定を再度行ってください。");
	                        // The error alert falls back to the form after 5 seconds so the path
	                        // can be fixed; nothing is stored.
	                        disp.setCurrent(smsInfo,mainForm);
	                    } finally {
	                        try {
	                            if (null != fc) {
	                                fc.close();
	                            }
	                        } catch (IOException e2) {
	                        }
	                    }
	                    if (!error) {
	                        storeConfig();
	                        disp.setCurrent(homeScreen);
	                    }
                    }
                });
            // This waiting alert never times out, so the worker thread has to replace it with
            // either the error alert or the home screen; it is shown before the worker starts.
            Alert smsInfo = new Alert("SMS送信フォルダー");
            smsInfo.setTimeout(Alert.FOREVER);
            smsInfo.setType(AlertType.INFO);
            smsInfo.setString("構成を確認中です。");
            disp.setCurrent(smsInfo);
            th.start();
        } else {
            storeConfig();
            disp.setCurrent(homeScreen);
        }
    }

    /*
      ディレクトリを作成する。
     */
    public boolean makeDirectories(String path) {
        boolean rc = true;
        char delimitar = '\\';
        int p;

        //区切り文字（\または/）を判定する
        if (0 > (p = path.indexOf(delimitar))) {
            delimitar = '/';
            if (0 > (p = path.indexOf(delimitar))) {
                delimitar = 0;
            }
        }
        String pa = path;
        if (!pa.endsWith("" + delimitar)) {
            pa = pa + delimitar;
        }
        // Each prefix up to the delimiters after the first one is opened and created if absent,
        // e.g. "E:/KKJConv/Sent" becomes "E:/KKJConv/Sent/" and yields "E:/KKJConv" (p=10) and
        // "E:/KKJConv/Sent" (p=15), while "E:" is skipped.
        while (0 < (p = pa.indexOf(delimitar, p + 1))) {
            String f = pa.substring(0, p);
            try {
                FileConnection fc = (FileConnection)Connector.open("file:///"+f);
                if (!fc.exists()) {
                    System.out.println("makdir");
                    fc.mkdir();
                }
                fc.close();
            } catch (Exception e) {
                // The first failure stops the loop, so deeper levels are not tried and sSentFolder
                // keeps its old value.
                rc = false;
                break;
            }
        }
        if (rc) {
            sSentFolder = pa;
        }
        return rc;
    }

    public void disp() {
        if (null != alert) {
            // The alert given to the constructor is shown first, then the form.
            disp.setCurrent(alert, mainForm);
        } else {
            disp.setCurrent(mainForm);
        }
    }

    public void commandAction(Command c, Displayable s) {
        // Events from the file list are told apart from form events by the screen they arrive on.
        if ((null != kfd) && (s.equals(kfd.fileList))) {
            if (List.SELECT_COMMAND == c) {
                //フォルダー/ファイルの選択
                //別スレッドで行う
                new Thread(new Runnable() {
                        public void run() {
                            kfd.openNext();
                        }
                    }).start();
            } else if (c==saveCommand) {
                String path = kfd.getPathName();
                // Only folder paths ending in "/" are taken; otherwise the list stays on screen.
                if (path.endsWith("/")) {
                    tfSentFolder.setString(path);
                    disp.setCurrent(mainForm);
                }
            } else {
                disp.setCurrent(mainForm);
            }
        } else if (c==exitCommand) {
            iSMSSent = cgSentFolder.getSelectedIndex();
            checkFolder();
        } else {
            disp.setCurrent(homeScreen);
        }
    }

    public void commandAction(Command c, Item item) {
        if (c == folderCommand) {
            // A new dialog is made on each press; its list reports to this object, so its commands
            // reach the other commandAction.
            kfd = new KFileDialogClass("SMS送信フォルダーを選択し保管してください。");
            kfd.fileList.addCommand(saveCommand);
            kfd.fileList.addCommand(canCommand);
            kfd.fileList.setCommandListener(this);
            kfd.dummyAccess();
            //別スレッドで行う
            new Thread(new Runnable() {
                    public void run() {
                        kfd.openRoot();
                    }
                }).start();
            // The list is shown at once while openRoot fills it on its own thread.
            disp.setCurrent(kfd.fileList);
        }
    }
}
