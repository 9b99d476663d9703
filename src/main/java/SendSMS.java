import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import setup.SMSSetup;

/** SMS クラスです。
 */

public class SendSMS implements CommandListener {
    /**
     * Each Command is compared by identity in commandAction, so these instances must be the ones
     * added to the form and lists.
     */
    private final Command CMD_BACK    = new Command("戻る",Command.BACK,1);
    private final Command CMD_NAME    = new Command("名前の確認",Command.SCREEN,1);
    private final Command CMD_CONTACT = new Command("電話帳",Command.SCREEN,2);
    private final Command CMD_RECENT =  new Command("良く使うあて先",Command.SCREEN,3);
    private final Command CMD_SEND    = new Command("送る",Command.SCREEN,4);
    private final Command CMD_SENT      = new Command("送信済みSMS",Command.SCREEN,5);
	private Display     disp;
    private Displayable homeScreen;
    private Form        smsForm;        // MIDP form
    private TextField   tfPhoneNumber;  // MIDP telephone item
    private StringItem  siFormattedName;// MIDP name item
    private KKJConv     kkj;            // parent
    private String      sPhoneNumber = "";// MIDP phone number string
    private String      sFormattedName = "";// MIDP formatted name
    private String      sTempPhoneNumber;
    /**
     * Parallel arrays of iNumberOfPhoneCache entries: index 0 is the most recently used number,
     * and saFormattedName[i] is the name for saPhoneNumber[i].
     */
    private String      []saPhoneNumber;
    private String      []saFormattedName;
    private static final String enc = "UTF-8";
    private final int   iNumberOfPhoneCache = 10;
    private List        contactsList;   // phone book
	private List        recentList;
    private boolean     bAutoName;      // true: auto search name
    private boolean     bConfirm;       // true: confirm send result
    // 送信済みSMSの保存フォルダ
    private String      sSentFolder;
    private int         iSMSSent;       // 0: no save, 1: save to folder, 2: not configured

    /**
     * Loads the recipient cache before the form is built, so setPhoneNumber can show entry 0 on
     * the first disp; loadConfig then sets iSMSSent and sSentFolder.
     */
    public SendSMS(Display display,Displayable home,KKJConv kkjConv) {
		disp = display;
		homeScreen = home;
        kkj = kkjConv;
        saPhoneNumber = new String[iNumberOfPhoneCache];
        saFormattedName = new String[iNumberOfPhoneCache];
        loadPhoneNumberCache();
        smsForm = new Form("SMS送信");
        tfPhoneNumber = new TextField("あて先電話番号","",30,TextField.PHONENUMBER);
        smsForm.append(tfPhoneNumber);    // input item
        siFormattedName = new StringItem("あて先の名前","");
        smsForm.append(siFormattedName);
        smsForm.addCommand(CMD_BACK);
        smsForm.addCommand(CMD_SEND);
        smsForm.addCommand(CMD_NAME);
        smsForm.addCommand(CMD_RECENT);
        smsForm.addCommand(CMD_SENT);
        // bit 4: no phone book
        if (0 == (4 & kkj.bSms)) {
            smsForm.addCommand(CMD_CONTACT);
        }
        smsForm.setCommandListener(this);
        // bit 1: no auto name, bit 2: no confirmation
        bAutoName = (0 == (1 & kkj.bSms));
        bConfirm  = (0 == (2 & kkj.bSms));
        // 送信済みSMSの設定
        loadConfig();
    }  // SendSMS

    /**
     * Fills the fields first, then either shows the form or, when no save setting exists (iSMSSent
     * 2), passes smsForm and an error alert to SMSSetup and calls its disp instead.
     */
    public void disp() {
        setPhoneNumber();
        if (2==iSMSSent) {
            Alert smsInfo = new Alert("SMS送信済みフォルダー");
            smsInfo.setTimeout(5*1000);
            smsInfo.setType(AlertType.ERROR);
            smsInfo.setString("SMS送信に先立ちフォルダーの設定を行ってください。KKJSetupで設定を変更することもできます。");
            SMSSetup smssetup = new SMSSetup(kkj,smsForm,smsInfo,kkj.bSonyEricsson);
            smssetup.disp();
        } else {
            disp.setCurrent(smsForm);
        }
    }

	/** listen command when sms button is selected
	 */
    public void commandAction(Command c,Displayable d) {
        // Dispatches on the command: BACK goes from the form to homeScreen and from a list back to
        // the form; the list and send actions update sPhoneNumber, sFormattedName and the two form
        // items.
        String item;
        int i;
		if (c==CMD_BACK) {
			if (d==smsForm) {
				disp.setCurrent(homeScreen);
			} else {
				disp.setCurrent(smsForm);
			}
        } else if (c==CMD_NAME) {
            // The name lookup reads the PIM phone book, so it runs on its own thread and the
            // handler returns at once; an invalid number does nothing.
            sPhoneNumber = tfPhoneNumber.getString().trim();
            if (checkPhoneNumber(sPhoneNumber)) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        sFormattedName = getFormattedName(sPhoneNumber);
                        siFormattedName.setText(sFormattedName);
                    }
                });
                t.start();
            }
        } else if (c==CMD_SENT) {
            // display sent SMS list
            if (2==iSMSSent) {
                // The setting may have been created since construction, so it is read again before
                // deciding whether a sent box can be shown.
                loadConfig();
            }
            if (1 == iSMSSent) {
                SMSSentBox sbox = new SMSSentBox(kkj,smsForm,sSentFolder);
                sbox.disp();
            }
        } else if (c==CMD_RECENT) {
            // The recent list is created once and refilled on every open, so it reflects the cache
            // after the latest send.
            if (null==recentList) {
                recentList = new List("良く使うあて先",List.IMPLICIT);
                recentList.addCommand(CMD_BACK);
                recentList.setCommandListener(this);
            }
            recentList.deleteAll();
            // Valid entries form a leading run of the cache, so each insert index equals the
            // current list size and list position i matches cache index i.
            for (i=0; i<iNumberOfPhoneCache; i++) {
                if (checkPhoneNumber(saPhoneNumber[i])) {
                    recentList.insert(i,saFormattedName[i] + ", " + saPhoneNumber[i],null);
                }
            }
            for (i=0; i<recentList.size(); i++) {
                recentList.setFont(i,kkj.font);
            }
            disp.setCurrent(recentList);
        } else if (c==List.SELECT_COMMAND) {
            if (d==recentList) {
                // The recent list is matched by position rather than by parsing its text, because
                // its rows join name and number with ", ".
                setPhoneNumber(((List)d).getSelectedIndex());
            } else {
                // Phone book rows are "name,number"; splitting at the last comma keeps a name that
                // contains commas whole, e.g. "A,B,123" gives name "A,B" and number "123".
                item = ((List)d).getString(((List)d).getSelectedIndex());
                i = item.lastIndexOf(',');
                if (checkPhoneNumber(item.substring(i+1))) {
                    sPhoneNumber = item.substring(i+1);
                    tfPhoneNumber.setString(sPhoneNumber);
                    sFormattedName = item.substring(0,i);
                    siFormattedName.setText(sFormattedName);
                } 
            }
            disp.setCurrent(smsForm);
        } else if (c==CMD_CONTACT) {
            // The phone book is read only when contactsList is null, i.e. the first time or after
            // a read error cleared it; later opens show the list already built.
            if (null==contactsList) {
            contactsList = new List("電話帳",List.IMPLICIT);
            contactsList.addCommand(CMD_BACK);
            contactsList.setCommandListener(this);
            // 電話帳への登録を別スレッドにする
            Thread t = new Thread(new Runnable() {
                public void run() {
                    addContactsList();
                }
            });
            t.start();
            }
            disp.setCurrent(contactsList);
        } else if (c==CMD_SEND) {
            // Keeping the previous number lets the send thread skip the name lookup: if "123" was
            // sent before and "123" is sent again, the shown name is kept.
            sTempPhoneNumber = sPhoneNumber;  // もし電話番号を変更した場合は名前を自動取得する
            sPhoneNumber = tfPhoneNumber.getString().trim();
            // An empty field ends here without a send, so the title is not changed and no thread
            // starts.
            if (null==sPhoneNumber || 0==sPhoneNumber.length()) {
                return;
            }
            smsForm.setTitle("送信中");
			Thread t = new Thread(new Runnable() {
			public void run() {
                MessageConnection conn = null;
                try {
                    if (0 != sPhoneNumber.compareTo(sTempPhoneNumber)) {
                        // 電話番号が異なる場合のみ自動検索をする
                        sFormattedName = ((bAutoName) ? getFormattedName(sPhoneNumber) : "");
                        siFormattedName.setText(sFormattedName);
                    }
                    // The cache is updated and stored before the connection opens, so a number is
                    // remembered even when sending fails. Only a number that checkPhoneNumber
                    // passes goes in, so the cache stays a run of valid numbers with no gaps.
                    if (checkPhoneNumber(sPhoneNumber)) {
                        putPhoneNumberToCache();
                    }
                    // The cache is written after every send attempt, even when the number was not
                    // valid and the arrays did not change.
                    storePhoneNumberCache();
		            String addr = "sms://" + sPhoneNumber;
                    conn = (MessageConnection)Connector.open(addr);
			        TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    // 設定された段落区切り文字を\r\nに変換する
                    StringBuffer msgBody = new StringBuffer();
                    char c;
                    // The body comes from kkj.sbKakutei when home is KKJConv.edit, otherwise from
                    // kkj.getTbText(); saveSMSText applies the same choice.
                    String msgBodyText = ((homeScreen == KKJConv.edit) ? kkj.sbKakutei.toString() : kkj.getTbText());
                    // Each character equal to kkj.cParaSepa becomes CR LF, so a body of "a",
                    // separator, "b" is sent as "a\r\nb"; all other characters are copied
                    // unchanged.
                    for (int i=0; i<msgBodyText.length(); i++) {
                        c = msgBodyText.charAt(i);
                        if (kkj.cParaSepa == c) {
                            msgBody.append('\r');
                            msgBody.append('\n');
                        } else {
                            msgBody.append(c);
                        }
                    }
                    msg.setPayloadText(msgBody.toString());
                    conn.send(msg);
                    conn.close();
                    // 送信テキストを保存する
                    saveSMSText();
                    disp.setCurrent(homeScreen);
					if (bConfirm) {
                        smsForm.setTitle("送信完了");
                        Alert smsComp = new Alert("SMS送信完了");
                        smsComp.setTimeout(5*1000);  //5 seconds
                        smsComp.setType(AlertType.INFO);
                        smsComp.setString(sFormattedName + ", " + sPhoneNumber + "へSMS送信完了しました。");
                        disp.setCurrent(smsComp);
                    }
				} catch (Exception e) {
                    // Any failure, including an invalid number rejected by Connector.open, closes
                    // the connection if it was opened, restores the form title and shows the
                    // exception text for five seconds.
                    try {
                        if (null != conn) {
                            conn.close();
                        }
                    } catch (IOException e2) {
                    }
                    smsForm.setTitle("SMS送信");
                    Alert smsErr = new Alert("SMS Error");
                    smsErr.setTimeout(5*1000);
                    smsErr.setType(AlertType.ERROR);
                    smsErr.setString("" + e);
                    disp.setCurrent(smsErr);
				}

            }});

			t.start();
        }
    } // commandAction

    // 送信テキストを保存する
    private synchronized void saveSMSText() {
        // Synchronized on this, so two send threads cannot append to the same file at once.
        if (2 == iSMSSent) {
            loadConfig();
        }
        if (1 != iSMSSent) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // create file name, save date
        String temp = new Date().toString().trim();
        String yyyy = temp.substring(temp.length()-4);
        String mon  = SMSSentBox.getMonth(temp.substring(4,7));
        String daytime = temp.substring(8,19);
        // The file name is taken from SMSSentBox.getCurrent for this folder and year; when that
        // file has grown past the limit, the next number is used.
        String fname = SMSSentBox.getCurrent(sSentFolder,yyyy);
        FileConnection fc = null;
        OutputStream os = null;
        try {
            fc = (FileConnection)Connector.open("file:///" + sSentFolder + fname,Connector.READ_WRITE);
            if (!fname.endsWith("999")) {  // 年ファイルの最大数は999である
                if (fc.fileSize()>31*1000L) {   // 31000 バイト
                    // Characters from index 12 on are the three-digit sequence in
                    // "KKJSMS.yyyy.nnn": "KKJSMS.yyyy.007" gives 8, padded "0008", and the last
                    // three digits give "KKJSMS.yyyy.008".
                    int num = Integer.parseInt(fname.substring(12))+1;
                    temp = "000" + num;
                    fname = "KKJSMS." + yyyy + "." + temp.substring(temp.length()-3);
                    fc.close();
                    fc = (FileConnection)Connector.open("file:///" + sSentFolder + fname,Connector.READ_WRITE);
                }
            }
            if (!fc.exists()) {
                fc.create();
            }
            // Opening the stream at the current file size appends to the file rather than
            // overwriting it.
            os = fc.openOutputStream(fc.fileSize());
            OutputStreamWriter osw = new OutputStreamWriter(os,"UTF-8");
	        // One line per message: month/day and time, number, name and the raw text, separated
	        // by tabs; the text keeps its paragraph separators here, unlike the sent message.
	        sb.append(mon + "/" + daytime + "\t" + sPhoneNumber + "\t" + sFormattedName + "\t");
            sb.append((homeScreen == KKJConv.edit) ? kkj.sbKakutei.toString() : kkj.getTbText());
            sb.append("\n");
            osw.write(sb.toString(),0,sb.length());
            osw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null!=os) {
                    os.close();
                }
                if (null!=fc) {
                    fc.close();
                }
            } catch (IOException e) {
    
            }
        }
    }
    /** 設定のロード
     */
    private void loadConfig() {
        // Record 1 of KKJSMS holds a flag character followed by the folder path: "1" plus a path
        // sets iSMSSent to 1, any other first character sets 0, and a missing store or record sets
        // 2.
        RecordStore rsc = null;
        String sPath = null;
        iSMSSent = 0;
        try {
            rsc=RecordStore.openRecordStore("KKJSMS",false);
            byte[] ba = rsc.getRecord(1);
		    sPath = new String(ba,"UTF-8");
		} catch (Exception e) {
            iSMSSent = 2;
        } finally {
            try {
                if (null!=rsc) {
                    rsc.closeRecordStore();
                }
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
        }
        if (2!=iSMSSent) {
            if (null==sPath) {
                iSMSSent = 2;
            } else {
                iSMSSent = ((sPath.startsWith("1")) ? 1 : 0);
                // sSentFolder is set even when saving is off; it is read only when iSMSSent is 1.
                sSentFolder = sPath.substring(1);
            }
        }
    }

    /** 電話番号のチェック
    */
    private boolean checkPhoneNumber(String num) {
        // Accepts an optional leading '+' followed by digits: "+123" and "123" pass, "12-34" and
        // "" fail, and a lone "+" passes because the digit loop never runs.
        int i = 0;
        if (null==num || 0==num.length()) {
            return false;
        }
        if (num.startsWith("+")) {
            i = 1;
        }
        for (; i<num.length(); i++) {
            if (!Character.isDigit(num.charAt(i))) {
                return false;
            }
        }
        return true;
    } // checkPhoneNumber

    /** 電話帳のリスト
     */
    private void addContactsList() {
        // Runs on the thread started by CMD_CONTACT and reads only the first contact list PIM
        // reports; each non-empty TEL value becomes its own row, so a contact with two numbers
        // gives two rows.
        int iList = 0;
        String[] lists =  PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
        if (lists.length <= 0) return;
        PIMList list = null;
        try {
            list =  PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[0]);
            if (list.isSupportedField(Contact.TEL)) {
                Enumeration items = list.items();
                while (items.hasMoreElements()) {
                    PIMItem pitem = (PIMItem)items.nextElement();
                    String sFName = getFormattedName(list,pitem);
                    for (int i=0; i<pitem.countValues(Contact.TEL); i++) {
                        String sVal = pitem.getString(Contact.TEL, i);
                        if (null == sVal || sVal.length() == 0)
                            continue;
                        // iList counts only inserted rows, so the insert index always equals the
                        // list size and skipped empty values leave no gaps.
                        contactsList.insert(iList,sFName + "," + sVal,null);
                        contactsList.setFont(iList,kkj.font);
                        iList++;
                    }
                }
            }
            list.close();
        } catch (PIMException e) {
            // The error shows in the list's title, and the next 電話帳 reads the phone book again.
            contactsList.setTitle("" + e);
            contactsList = null;
            try {
                if (null != list) {
                    list.close();
                }
            } catch (PIMException e2) { }
        }
    }
    
    /** 番号からformatted nameを取得する
     */
    private String getFormattedName(String tel) {
		// Returns null when the device has no contact list, "" when no TEL value equals tel
		// exactly, and otherwise the name of the first match.
		String sFName = "";
        String[] lists =  PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
        if (lists.length <= 0) return(null);
        PIMList list = null;
        try {
            list =  PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[0]);
            if (list.isSupportedField(Contact.TEL)) {
                // items(tel) narrows the candidates by the PIM matching rules, so each TEL value
                // is still compared exactly before its name is taken.
                Enumeration items = list.items(tel);
                l1:
                while (items.hasMoreElements()) {
                    PIMItem pitem = (PIMItem)items.nextElement();
                    for (int i=0; i<pitem.countValues(Contact.TEL); i++) {
                        String sVal = pitem.getString(Contact.TEL, i);
                        if (sVal==null || 0==sVal.length()) {
                            continue;
                        }
                        if (0==sVal.compareTo(tel)) {
                            sFName = getFormattedName(list,pitem);
                            break l1;
                        }
                    }
                }
            }
            list.close();
        } catch (PIMException e) {
            try {
                if (null != list) {
                    list.close();
                }
            } catch (PIMException e2) { }
        }
		return sFName;
    } // getFormattedName(String)
    
    /**
     * Prefers a non-blank FORMATTED_NAME; otherwise joins the NAME family and given parts with a
     * space, so family "A" and given "B" give "A B", and a single part gives just that part.
     */
    private String getFormattedName(PIMList list,PIMItem item) {
        String name = "";
        if (list.isSupportedField(Contact.FORMATTED_NAME)
            && item.countValues(Contact.FORMATTED_NAME)!=0) {
            name = item.getString(Contact.FORMATTED_NAME,0).trim();
            if (name.length()>0) {
                return name;
            }
        }
        if (list.isSupportedField(Contact.NAME)
            && item.countValues(Contact.NAME)!=0) {
            String[] parts = item.getStringArray(Contact.NAME,0);
            if (parts!=null) {
                StringBuffer sb = new StringBuffer();
                if (parts[Contact.NAME_FAMILY]!=null) {
                    sb.append(parts[Contact.NAME_FAMILY]);
                }
                if (parts[Contact.NAME_GIVEN]!=null) {
                    if (sb.length()>0) {
                        sb.append(" ");
                    }
                    sb.append(parts[Contact.NAME_GIVEN]);
                }
                name = sb.toString().trim();
            }
        }
        return name;
    }

    /** TextFieldへセットする
     */
    private void setPhoneNumber() {
        // A number preset in kkj.sSMSNumber, with its name from kkj.sSMSName, takes priority; when
        // it is empty, cache entry 0, the most recent recipient, is shown.
        if (0==kkj.sSMSNumber.compareTo("")) {
            setPhoneNumber(0);
        } else {
            sPhoneNumber = kkj.sSMSNumber;
            tfPhoneNumber.setString(sPhoneNumber);
            sFormattedName = kkj.sSMSName;
            siFormattedName.setText(sFormattedName);
        }
    }
    private void setPhoneNumber(int i) {
        // Out-of-range indexes and invalid cache entries leave both fields unchanged.
        if (0<=i && i<iNumberOfPhoneCache && checkPhoneNumber(saPhoneNumber[i])) {
            sPhoneNumber = saPhoneNumber[i];
            tfPhoneNumber.setString(sPhoneNumber);
            sFormattedName = saFormattedName[i];
            siFormattedName.setText(sFormattedName);
        }
    }
    /**
     * Moves sPhoneNumber to the front. The search stops at its index k, or at 10 if it is absent;
     * entries 0 to k-1 then shift down one place. With "C" at 2 in [A,B,C,D], the result is
     * [C,A,B,D]. An absent number shifts entries 0 to 8 and drops entry 9.
     */
    private synchronized void putPhoneNumberToCache() {
        // find the entry equal to sPhoneNumber
        int i=0;
        while ((i<iNumberOfPhoneCache) && (null==saPhoneNumber[i] || 0!=sPhoneNumber.compareTo(saPhoneNumber[i]))) {
            i++;
        }
        i--;
        // shift
		for (; i >= 0; i--) {
            if (i+1<iNumberOfPhoneCache) {
                saPhoneNumber[i+1] = saPhoneNumber[i];
                saFormattedName[i+1] = saFormattedName[i];
            }
        }
        saPhoneNumber[0] = sPhoneNumber;
        saFormattedName[0] = sFormattedName;
    }
    /**
     * Reads the newline-separated text written by storePhoneNumberCache. Equal counters mean the
     * next line is a number, and otherwise a name. Reading stops after ten names or at the last
     * newline. Any error leaves the entries not yet read as null.
     */
    private void loadPhoneNumberCache() {
        int i = 0;
        int iPos = 0;
        int iName = 0;
        int iPhone = 0;
        RecordStore rsw = null;
        try {
            rsw=RecordStore.openRecordStore("smsPhoneNumber",false);
            byte[] ba = rsw.getRecord(1);
		    String s = new String(ba,enc);
            // lines alternate: phone number, name
            do {
                i = s.indexOf("\n", iPos);
                if (i<0) {
                    break;
                }
                if (iPhone == iName) {
                    saPhoneNumber[iPhone] = s.substring(iPos,i);
                    iPhone++;
                } else {
                    saFormattedName[iName] = s.substring(iPos,i);
                    iName++;
                    if (iName>=iNumberOfPhoneCache) {
                        break;
                    }
                }
                iPos = i+1;
            } while (iPos < s.length());
        } catch (Exception e) {
    
        } finally {
            try {
                if (null!=rsw) {
                    rsw.closeRecordStore();
                }
            } catch (Exception e) {      
            }
        }
    }

    private synchronized void storePhoneNumberCache() {
        int i;
        StringBuffer sb = new StringBuffer();
        // Writes only the leading run of valid numbers, as a number line followed by a name line,
        // with an empty line for a null name; an entry after the first invalid one is never saved.
        for (i=0; i<iNumberOfPhoneCache && checkPhoneNumber(saPhoneNumber[i]); i++) { //checkPhoneNumber tests empty
            sb.append(saPhoneNumber[i].trim() + "\n");
            if (null==saFormattedName[i]) {
                sb.append("\n");
            } else {
                sb.append(saFormattedName[i].trim() + "\n");
            }
        }
        // An empty cache writes nothing and leaves the stored record as it was.
        if (sb.length() > 0) {
            try {
                try {
                    // Deleting and recreating the store keeps the text in record 1, where
                    // loadPhoneNumberCache reads it; addRecord on the old store would give it a
                    // new record ID.
                    RecordStore.deleteRecordStore("smsPhoneNumber");
                } catch (RecordStoreNotFoundException e) { }
                RecordStore rsw = RecordStore.openRecordStore("smsPhoneNumber", true);
                byte[] ba = sb.toString().getBytes(enc);
                rsw.addRecord(ba,0,ba.length);
                rsw.closeRecordStore();
            } catch (Exception e) { }
        }
    }
}
