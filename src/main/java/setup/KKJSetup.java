/*
 * Runs a phone settings screen for a text-input application: a main list opens one form per group
 * of settings, and on exit from the main list the settings are written to record stores. At
 * construction the code builds every form, then loadConfig and loadShortCut fill the outer class's
 * byte and int fields from the "KKJConfig", "KKJUdic" and "KKJShortCut" stores. Each inner form
 * class reads those shared fields in refresh() and writes them back in saveConfig(). A form's "保管"
 * command only copies its widgets into the fields. Nothing reaches storage until "保管" on the main
 * list calls storeConfig and storeShortCut; "キャンセル" there exits without writing.
 */
package setup;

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

/**
 * Acts as the MIDlet and as the listener for both screen commands and item (button) commands; the
 * ShortCut form is the one screen whose commands go to its own listener instead.
 */
public class KKJSetup extends MIDlet implements
  CommandListener, ItemCommandListener
{
  /**
   * Labelled "保管" with type EXIT: on the main list it saves to storage and quits, on a sub-form it
   * copies the widgets into the fields and returns.
   */
  public Command exitCommand;
  public Command canCommand;
  public Command udicCommand;
  public Command scCommand;
  public Command scDefCommand;
  public Command smsCommand;
  /**
   * Carries the same label as exitCommand but is an ITEM command; only the file dialog list uses
   * it, to accept the chosen path.
   */
  public Command saveCommand; 
  public Display disp;
  private List mainList;
  private FontSel fsel;
  private TextSave ts;
  private OtherSel osel;
  private UserDict udic;
  private KFileDialogClass kfd;
  private TbMenu tbmenu;
  private KjMenu kjmenu;
  private IModeMenu imode;
  private E61KeyTop e61key;
  /**
   * Public so that code outside this class, such as the key editor that receives this MIDlet, can
   * reach the shortcut form.
   */
  public ShortCut sc;
  private KKeyEdit kke;
  private SmsSetting sms;
  /**
   * Device flags computed once from the platform property; bE61 adds the tenth main-list entry,
   * the extra character-type options and the key-layout form, and bSonyEricsson picks the default
   * dictionary path.
   */
  public boolean bE61;
  public boolean bSonyEricsson;
  public boolean bE7_00;
  /**
   * Setting bytes shared by all forms and written by storeConfig in this order: KJFont, SPFont,
   * TextSave, OtherFlag, UserDict, TbMenuItem, KjMenuItem, IMode, E61key, ListConv, NumUdic, Sms.
   */
  public byte bKJFont;
  public byte bSPFont;
  public byte bTextSave;
  public byte bOtherFlag;
  public byte bUserDict;
  /**
   * Holds the dictionary entry count 1 to 255 in one signed byte; 128 to 255 are kept as 127 minus
   * the count, so 200 is stored as -73.
   */
  public byte bNumUdic;
  public byte bTbMenuItem;
  public byte bKjMenuItem;
  public byte bIMode;
  public byte bE61key;
  public byte bListConv;
  public byte bSms;
  /**
   * Stored separately in "KKJUdic" as UTF-8, since a path does not fit the fixed byte layout of
   * "KKJConfig".
   */
  public String sUserDictPath;
  /**
   * Shortcut key codes kept in storage; ShortCut edits copies of them (k0 to k7) and only its
   * saveConfig writes them back here.
   */
  public int  iSpChr;     // 記号パネル切替
  public int  iInsKey;    // 挿入タイプ切替
  public int  iAddKey;    // 文節追加
  public int  iCopyKey;   // 新規画面にコピー
  public int  iModeKey;   // 文字種切替
  public int  iKJModeKey; // 漢字モード切替
  public int  iQuickLoadKey; //クイック読込
  public int  iQuickSaveKey; //文章の部分保存
  /**
   * Set after the first "保管設定" press so the SMS folder alert is built and shown only once per run.
   */
  private boolean bSMSInfo = false; // SMS送信フォルダー警告

  public KKJSetup() {
    // Each flag is a simple prefix test on the platform string, so at most one of the model
    // prefixes matches.
    String sPlatform = System.getProperty( "microedition.platform" );
    bE61 = sPlatform.startsWith("NokiaE61");
    bSonyEricsson = sPlatform.startsWith( "SonyEricsson" );
    bE7_00 = sPlatform.startsWith("NokiaE7-00");  //E7フラグ
    
    disp = Display.getDisplay( this );
    String[] stringArray;
  
    // The index order here must match the switch in commandAction(Command, Displayable); the tenth
    // entry, index 9, exists only when bE61 is set.
    if ( bE61 ) {
      stringArray = new String[] {
        "フォント",          	// 0 - Font
        "テキスト保管",        	// 1 - Text
        "ユーザー辞書",        	// 2 - UserDict
        "コピペ画面メニュー",     // 3 - TbMenu
        "漢字入力画面メニュー",   // 4 - KjMenu
        "文字種",          	// 5 - IMode
        "ショートカット", 	// 6 - Shortcut
        "その他の設定",        	// 7 - Other
        "SMS設定",          // 8 - Sms
        "E61キーレイアウト" 	// 9 - E61Key
      };
    } else {
      stringArray = new String[] {
        "フォント",          	// 0 - Font
        "テキスト保管",        	// 1 - Text
        "ユーザー辞書",        	// 2 - UserDict
        "コピペ画面メニュー",     // 3 - TbMenu
        "漢字入力画面メニュー",   // 4 - KjMenu
        "文字種",          	// 5 - IMode
        "ショートカット", 	// 6 - Shortcut
        "その他の設定",        	// 7 - Other
        "SMS設定"          // 8 - Sms
      };
    }

    // A null image array gives the List text-only entries.
    Image[] imageArray = null;
    mainList = new List( "KKJConv設定", List.IMPLICIT,
                         stringArray, imageArray );
    // Every sub-form shares these two command objects, so commandAction tells them apart by the
    // screen and then by identity (==).
    exitCommand  = new Command( "保管", Command.EXIT, 1 );
    saveCommand  = new Command( "保管", Command.ITEM, 1 );
    canCommand   = new Command( "キャンセル", Command.CANCEL, 1 );
    mainList.addCommand( exitCommand );
    mainList.addCommand( canCommand );
    mainList.setCommandListener( this );
    
    fsel = new FontSel();
    fsel.fontForm.addCommand( exitCommand );
    fsel.fontForm.addCommand( canCommand );
    fsel.fontForm.setCommandListener( this );

    ts = new TextSave();
    ts.textForm.addCommand( exitCommand );
    ts.textForm.addCommand( canCommand );
    ts.textForm.setCommandListener( this );

    udic = new UserDict();
    udicCommand  = new Command( "ファイル選択", Command.ITEM, 1 );
    udic.udicForm.addCommand( exitCommand );
    udic.udicForm.addCommand( canCommand );
    // Making the file-select command the button's default lets a press on the path button fire
    // commandAction(Command, Item) directly.
    udic.siUdicPath.setDefaultCommand( udicCommand );
    udic.siUdicPath.setItemCommandListener( this );
    udic.udicForm.setCommandListener( this );

    osel = new OtherSel();
    osel.otherForm.addCommand( exitCommand );
    osel.otherForm.addCommand( canCommand );
    osel.otherForm.setCommandListener( this );

    tbmenu = new TbMenu();
    tbmenu.tbForm.addCommand( exitCommand );
    tbmenu.tbForm.addCommand( canCommand );
    tbmenu.tbForm.setCommandListener( this );

    kjmenu = new KjMenu();
    kjmenu.kjForm.addCommand( exitCommand );
    kjmenu.kjForm.addCommand( canCommand );
    kjmenu.kjForm.setCommandListener( this );

    imode = new IModeMenu();
    imode.imForm.addCommand( exitCommand );
    imode.imForm.addCommand( canCommand );
    imode.imForm.setCommandListener( this );

    sms = new SmsSetting();
    sms.smsForm.addCommand( exitCommand );
    sms.smsForm.addCommand( canCommand );
    sms.smsForm.setCommandListener( this );
    // The "SMS送信済みフォルダー" button opens SMSSetup through this command; that screen saves its own
    // data apart from this class's store.
    smsCommand = new Command( "保管設定", Command.ITEM, 1 );
    sms.siSMSsent.setDefaultCommand( smsCommand ); 
    sms.siSMSsent.setItemCommandListener( this );      
      

    // The key-layout form is built only on bE61 devices, and only there can the main list reach
    // index 9.
    if ( bE61 ) {
      e61key = new E61KeyTop();
      e61key.e61Form.addCommand( exitCommand );
      e61key.e61Form.addCommand( canCommand );
      e61key.e61Form.setCommandListener( this );
    } else {
      e61key = null;
    }

    sc = new ShortCut();
    scCommand  = new Command( "キー選択", Command.ITEM, 1 );
    scDefCommand  = new Command( "規定値", Command.ITEM, 2 );
    sc.scForm.addCommand( exitCommand );
    sc.scForm.addCommand( canCommand );
    // Unlike the other forms, the shortcut form listens to itself, so ShortCut.commandAction
    // handles its save and cancel and returns to mainList.
    sc.scForm.setCommandListener( sc );
    // Every key button shares one scCommand; commandAction(Command, Item) works out which shortcut
    // is meant by comparing the item.
    sc.siSpChr.setDefaultCommand( scCommand ); 
    sc.siSpChr.setItemCommandListener(this);
    sc.siKanji.setDefaultCommand( scCommand ); 
    sc.siKanji.setItemCommandListener( this );      
    sc.siMode.setDefaultCommand( scCommand ); 
    sc.siMode.setItemCommandListener(this);
    sc.siIns.setDefaultCommand( scCommand ); 
    sc.siIns.setItemCommandListener(this);
    sc.siAdd.setDefaultCommand( scCommand ); 
    sc.siAdd.setItemCommandListener(this);
    sc.siCopy.setDefaultCommand( scCommand ); 
    sc.siCopy.setItemCommandListener(this);
    sc.siQuickLoad.setDefaultCommand( scCommand ); 
    sc.siQuickLoad.setItemCommandListener(this);
    sc.siQuickSave.setDefaultCommand( scCommand );
    sc.siQuickSave.setItemCommandListener(this);
    sc.siDefault.setDefaultCommand( scDefCommand );
    sc.siDefault.setItemCommandListener(this);

    // Loading runs after all forms are built; forms other than the shortcut form show the loaded
    // values only once refresh() is called when they are opened from the main list.
    loadConfig();
    loadShortCut();
    disp.setCurrent( mainList );
  }

  //ショートカットキーの設定を読み込む
  private void loadShortCut() {
    // Reads the key codes saved by storeShortCut; a missing store or record falls back to the
    // built-in defaults.
    byte[] ba;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("KKJShortCut", false);
      ba = rs.getRecord(1);
      // Defaults go in first, so any key not present in the record, such as the two quick keys in
      // the 24-byte form, keeps its default.
      sc.setDefaultValue();
      // 24 bytes is six 4-byte values without the quick-load and quick-save keys; a length other
      // than 24 or 32 leaves all defaults in place.
      if (24 == ba.length) { // 旧形式
        iSpChr     = ba2int(ba, 0);
        iKJModeKey = ba2int(ba, 1);
        iModeKey   = ba2int(ba, 2);
        iInsKey    = ba2int(ba, 3);
        iAddKey    = ba2int(ba, 4);
        iCopyKey   = ba2int(ba, 5);
      } else if (32 == ba.length) { //部分保存対応
        iSpChr     = ba2int(ba, 0);
        iKJModeKey = ba2int(ba, 1);
        iModeKey   = ba2int(ba, 2);
        iInsKey    = ba2int(ba, 3);
        iAddKey    = ba2int(ba, 4);
        iCopyKey   = ba2int(ba, 5);
        iQuickLoadKey = ba2int(ba, 6);
        iQuickSaveKey = ba2int(ba, 7);
      }
      // Copies the loaded values into the form's working slots k0 to k7 and the button labels.
      sc.refresh();
    } catch (Exception ex) {
      // Any failure, including a store that has never been created, ends with the defaults shown.
      sc.setDefaultValue();
      sc.refresh();
    } finally {
      try {
        if (null != rs) {
          rs.closeRecordStore();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Decodes the 4-byte slot number pos written by int2ba: base 128, least significant byte first;
   * for bytes {44, 2, 0, 0} the loop gives ((0*128+0)*128+2)*128+44 = 300.
   */
  private int ba2int(byte[] ba, int pos) {
    int iWork = 0;
    int i;
    int offset = pos * 4;
    // Runs from the high byte down so that each step shifts the running total by one base-128
    // digit.
    for (i = offset + 3; i >= offset; i--) {
      iWork *= 128;
      iWork += ba[i];
    }
    return iWork;
  }

  /**
   * Sets every field to its default, then overwrites as many as the stored record holds, so older
   * shorter records still load.
   */
  private void loadConfig() {
    byte[] ba;
    RecordStore rsc = null, rsUdicPath = null;

    bE61key     = 1;
    bSPFont     = 1;
    bKJFont     = 1;
    // The default sets only bit 8 (strict shift) on a bE7_00 device and no bits otherwise.
    bOtherFlag  = (byte)(bE7_00 ? 8 : 0);// 厳格シフトキー入力，E7は0x08
    bSms        = 0;
    bUserDict   = 0;
    bTextSave   = 0;
    // Both menu defaults come from static fields further down, in which a set bit means that menu
    // item is turned off.
    bKjMenuItem = bKjMenuDefault;
    bTbMenuItem = bTbMenuDefault;
    bListConv   = 3;
    bNumUdic    = 100;
    // A stored path in "KKJUdic" replaces this default; otherwise it depends only on
    // bSonyEricsson.
    sUserDictPath = bSonyEricsson ? 
      "E:/Document/KKJConv/KKJUser.dic" : "E:/KKJConv/KKJUser.dic";

    // If "KKJConfig" is missing, the exception skips the path read too, so every default stays.
    try {
      rsc = RecordStore.openRecordStore("KKJConfig", false);
      ba = rsc.getRecord(1);
      //以下、古いバージョンの設定も読込む
      switch (ba.length) {
      case 12 :
        bSms        = ba[11];
      case 11 :
        bNumUdic    = ba[10];
      case 10 :
        bListConv   = ba[9];
      case 9 :
        bE61key     = ba[8];
      case 8 :
        bIMode      = ba[7];
      case 7 :
        bKjMenuItem = ba[6];
      case 6 :
        bTbMenuItem = ba[5];
      case 5 :
        bUserDict   = ba[4];
      case 4 :
        bOtherFlag  = ba[3];
      case 3 :
        bTextSave   = ba[2];
      case 2 :
        bSPFont     = ba[1];
      case 1 :
        bKJFont     = ba[0];
        break;
      // A record longer than 12 bytes, or an empty one, loads nothing and leaves all defaults.
      default :
        break;
      }
      // Read last, so a missing "KKJUdic" store keeps the byte settings already loaded and only
      // the path stays at its default.
      rsUdicPath = RecordStore.openRecordStore("KKJUdic", false);
      ba = rsUdicPath.getRecord(1);
      sUserDictPath = new String(ba, "UTF-8");
    } catch (Exception ex) {
    } finally {
      // Both stores are closed here whether the reads succeed or fail.
      try {
        if (null != rsc) {
          rsc.closeRecordStore();
        }
        if (null != rsUdicPath) {
          rsUdicPath.closeRecordStore();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // ショートカットキーを保存
  private void storeShortCut() {
    // Always written as the 32-byte form, eight 4-byte slots, which loadShortCut reads through its
    // 32-byte branch.
    byte[] ba = new byte[32];
    int2ba(ba, 0, iSpChr    );
    int2ba(ba, 1, iKJModeKey);
    int2ba(ba, 2, iModeKey  );
    int2ba(ba, 3, iInsKey   );
    int2ba(ba, 4, iAddKey   );
    int2ba(ba, 5, iCopyKey  );
    int2ba(ba, 6, iQuickLoadKey);
    int2ba(ba, 7, iQuickSaveKey);

    try {
      // The store is deleted and made again so the new record is the only one and gets record ID
      // 1, which loadShortCut reads.
      try {
	RecordStore.deleteRecordStore("KKJShortCut");
      } catch (RecordStoreNotFoundException e) {
      }
      RecordStore rsc =
	RecordStore.openRecordStore("KKJShortCut", true);
      rsc.addRecord(ba, 0, ba.length);
      rsc.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Encodes val in base 128 into four bytes from slot pos*4, lowest digit first; 300 becomes {44,
   * 2, 0, 0}, and values 0 to 128^4-1 decode back the same.
   */
  private void int2ba(byte[] ba, int pos, int val) {
    int iWork = val;
    int i;
    int offset = pos * 4;
    // Each byte gets a value below 128, so a non-negative input never sets the sign bit of the
    // stored byte.
    for (i = offset; i < offset + 4; i++) {
      ba[i] = (byte)(iWork % 128);
      iWork /= 128;
    }
  }

  // 変換パラメータを保存
  private void storeConfig() {
    // The byte order must match the case indices in loadConfig's switch, so a new setting has to
    // go at the end, as index 12.
    byte[] ba = {bKJFont, bSPFont, bTextSave, bOtherFlag, bUserDict,
		 bTbMenuItem, bKjMenuItem, bIMode, bE61key,
		 bListConv, bNumUdic, bSms };
    try {
      // Deleting first keeps exactly one record, which loadConfig reads as record 1.
      try {
	RecordStore.deleteRecordStore("KKJConfig");
      } catch (RecordStoreNotFoundException e) {
      }
      RecordStore rsc =
	RecordStore.openRecordStore("KKJConfig", true);
      rsc.addRecord(ba, 0, ba.length);
      rsc.closeRecordStore();
      // Same delete-and-recreate step for the dictionary path store.
      try {
	RecordStore.deleteRecordStore("KKJUdic");
      } catch (RecordStoreNotFoundException e) {
      }
      rsc = RecordStore.openRecordStore("KKJUdic", true);
      // Encoded as UTF-8 to match the decoding in loadConfig.
      ba = sUserDictPath.getBytes("UTF-8");
      rsc.addRecord(ba, 0, ba.length);
      rsc.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * All setup work is done in the constructor, which also sets the first screen, so the lifecycle
   * callbacks have nothing to do.
   */
  protected void startApp() {
  }
  protected void destroyApp( boolean unconditional ) {
  }
  protected void pauseApp() {
  }

  // 項目ボタンの処理
  public void commandAction( Command command, Item item ) {
    // Handles button presses: the dictionary-path button, the shortcut buttons, the shortcut reset
    // button and the SMS folder button.
    if ( item.equals( udic.siUdicPath ) ) {
      if ( command == udicCommand ) {
        // A new dialog is made on every press; kfd stays in the field because
        // UserDict.commandAction reads it later.
        kfd = new KFileDialogClass("KKJUser.dic等を選択し保管してください。");
        kfd.fileList.addCommand(saveCommand);
        kfd.fileList.addCommand(canCommand); 
        // List events from the dialog go to the UserDict instance, which handles descending,
        // accepting and cancelling.
        kfd.fileList.setCommandListener(udic);
        kfd.dummyAccess();
        // openRoot runs on its own thread so that file access does not block the UI event thread
        // while the list is shown.
        new Thread(new Runnable() {
				     public void run() {
                     kfd.openRoot();
					 }} ).start();
	disp.setCurrent(kfd.fileList);
      }
    }

    // ショートカットキーのデフォルトに戻す
    else if ( command == scDefCommand ) {
      // Changes only the on-screen working values k0 to k7; the stored fields change only when the
      // shortcut form is saved.
      sc.setDefault();
    }

    // ショートカットキーを選択する
    else if ( command == scCommand ) {
      // pos records which shortcut slot is being edited, so that ShortCut.setValue later writes
      // the chosen code to the right slot and button.
      if ( item.equals( sc.siSpChr ) ) {
	sc.pos = 0;
	kke = new KKeyEdit( "記号パネル", this );
      } else if ( item.equals( sc.siKanji ) ) {
	sc.pos = 1;
	kke = new KKeyEdit( "漢字モード", this );
      } else if ( item.equals( sc.siMode ) ) {
	sc.pos = 2;
	kke = new KKeyEdit( "文字種", this );
      } else if ( item.equals( sc.siIns ) ) {
	sc.pos = 3;
	kke = new KKeyEdit( "挿入", this );
      } else if ( item.equals( sc.siAdd ) ) {
	sc.pos = 4;
	kke = new KKeyEdit( "追加", this );
      } else if ( item.equals( sc.siCopy ) ) {
	sc.pos = 5;
	kke = new KKeyEdit( "新規追加", this );
      } else if ( item.equals( sc.siQuickLoad ) ) {
	sc.pos = 6;
	kke = new KKeyEdit( "クイック読込", this );
      } else if ( item.equals( sc.siQuickSave ) ) {
	sc.pos = 7;
	kke = new KKeyEdit( "クイック保管", this );
      }
      // The key editor gets the shared exit and cancel commands but handles them itself.
      kke.addCommand( exitCommand );
      kke.addCommand( canCommand );
      kke.setCommandListener( kke );
      disp.setCurrent( kke );
    }

    // SMS送信フォルダーの設定 
    else if (command == smsCommand) {
      Alert smsInfo = null;
      // After the first time smsInfo stays null, and SMSSetup is given no alert.
      if (!bSMSInfo) {
        smsInfo = new Alert("SMS送信フォルダー");
        smsInfo.setTimeout(5000);
        smsInfo.setType(AlertType.ERROR);
        smsInfo.setString("SMS送信フォルダー設定内の「保管」はKKJSetupの「保管」とは関係なく単独で設定が保管されます。");
        bSMSInfo = true;
      }
      SMSSetup smssetup = new SMSSetup(this, sms.smsForm, smsInfo, bSonyEricsson);
      smssetup.disp();
    }
  }

  public void commandAction( Command command, Displayable screen ) {
    // On the main list, selecting an entry opens that form after refresh() loads the current field
    // values into its widgets.
    if ( screen.equals( mainList ) ) {
      if ( List.SELECT_COMMAND == command ) {
        switch ( ((List)screen).getSelectedIndex() ) {
        case 0:
          fsel.refresh();
          disp.setCurrent( fsel.fontForm );
          break;
        case 1:
	  ts.refresh();
          disp.setCurrent( ts.textForm );
          break;
        case 2:
	  udic.refresh();
          disp.setCurrent( udic.udicForm );
          break;
        case 3:
	  tbmenu.refresh();
          disp.setCurrent( tbmenu.tbForm );
          break;
        case 4:
	  kjmenu.refresh();
          disp.setCurrent( kjmenu.kjForm );
          break;
        case 5:
	  imode.refresh();
          disp.setCurrent( imode.imForm );
          break;
        case 6:
	  sc.refresh();
          disp.setCurrent( sc.scForm );
          break;
        case 7:
	  osel.refresh();
          disp.setCurrent( osel.otherForm );
          break;
        case 8:
	  sms.refresh();
          disp.setCurrent( sms.smsForm );
          break;
        // Index 9 exists in the list only when bE61 is set, and only then is e61key built.
        case 9:
	  e61key.refresh();
          disp.setCurrent( e61key.e61Form );
          break;
        }
      }
      // Only here are settings written to storage: the config bytes and path first, then the
      // shortcut keys, after which the MIDlet ends.
      if ( command == exitCommand ) {
	storeConfig();
	storeShortCut();
	destroyApp( false );
	notifyDestroyed();
      } else if ( command == canCommand ) {
        destroyApp( false );
        notifyDestroyed();
      }
    } else if ( screen.equals( fsel.fontForm ) ) {
      // For each sub-form, "保管" copies the widgets into the shared fields and cancel drops the
      // edits; both return to the main list.
      if ( command == exitCommand ) {
	fsel.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( ts.textForm ) ) {
      if ( command == exitCommand ) {
	ts.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( udic.udicForm ) ) {
      if ( command == exitCommand ) {
	udic.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( tbmenu.tbForm ) ) {
      if ( command == exitCommand ) {
	tbmenu.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( kjmenu.kjForm ) ) {
      if ( command == exitCommand ) {
	kjmenu.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( imode.imForm ) ) {
      if ( command == exitCommand ) {
	imode.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( osel.otherForm ) ) {
      if ( command == exitCommand ) {
	osel.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( sms.smsForm ) ) {
      if ( command == exitCommand ) {
        sms.saveConfig();
      }
      disp.setCurrent( mainList );
    } else if ( screen.equals( e61key.e61Form ) ) {
      if ( command == exitCommand ) {
	e61key.saveConfig();
      }
      disp.setCurrent( mainList );
    }
  }

//-- フォント選択フォーム

  protected class FontSel {
    /**
     * Font form; bKJFont and bSPFont are indices 0 to 2 into the choices 大, 中, 小.
     */
    public Form fontForm;
    private ChoiceGroup cgKj;
    private ChoiceGroup cgSp;
    public FontSel() {
      // The range check runs when the form is built, which happens in the outer constructor before
      // loadConfig.
      if ( bKJFont < 0 || bKJFont > 2 ) {
        bKJFont = 0;
      }
      if ( bSPFont < 0 || bSPFont > 2 ) {
        bSPFont = 0;
      }
      fontForm = new Form( "フォントの選択" );
      String[] sa = new String[] { "大", "中", "小" };
      Image[] ia = null;
      cgKj = new ChoiceGroup( "漢字入力画面",
                              ChoiceGroup.EXCLUSIVE, sa, ia );
      cgSp = new ChoiceGroup( "記号入力パネル",
                              ChoiceGroup.EXCLUSIVE, sa, ia );
      fontForm.append( cgKj );
      fontForm.append( cgSp );
      refresh();
    }
    public void refresh() {
      cgKj.setSelectedIndex( bKJFont, true );
      cgSp.setSelectedIndex( bSPFont, true );
    }
    public void saveConfig() {
      bKJFont = (byte)cgKj.getSelectedIndex();
      bSPFont = (byte)cgSp.getSelectedIndex();
    }
  } // Font選択フォーム

// -- ユーザ辞書利用選択フォーム

  protected class UserDict implements CommandListener {
    /**
     * Dictionary form: on/off choice, a path field that the file dialog can fill, and an entry
     * count.
     */
    public Form udicForm = new Form( "ユーザー辞書" );
    public StringItem siUdicPath;
    private ChoiceGroup cgUdic;
    private TextField tfUdicPath;
    private TextField tfNumUdic;
    /**
     * iUdic is the choice index, where 0 is YES and 1 is NO; iNumUdic is the count decoded from
     * the signed byte.
     */
    int iUdic;
    int iNumUdic;

    public UserDict() {
      String[] sa = new String[] { "YES", "NO" };
      Image[] ia = null;
      cgUdic = new ChoiceGroup( "ユーザー辞書を使用しますか？",
                                ChoiceGroup.EXCLUSIVE, sa, ia );
      tfUdicPath = new TextField( "ユーザー辞書の場所", "",
                               255, TextField.ANY );
      siUdicPath = new StringItem( "ユーザー辞書参照ボタン",
        "KKJUser.dic等の場所を指定します", Item.BUTTON );
      tfNumUdic = new TextField( "ユーザー辞書のエントリー数(1-255)", "",
                                 5, TextField.DECIMAL );
      udicForm.append( cgUdic );
      udicForm.append( siUdicPath );
      udicForm.append( tfUdicPath );
      udicForm.append( tfNumUdic );
    }

    /**
     * Called from the file dialog handler to put the chosen path in the field without saving it.
     */
    public void setPathName(String name) {
      tfUdicPath.setString(name);
    }

    public void refresh() {
      // Any nonzero bUserDict counts as "use", index 0 (YES); only 0 picks NO.
      iUdic = (0 == bUserDict) ? 1 : 0;
      cgUdic.setSelectedIndex( iUdic, true );
      tfUdicPath.setString( sUserDictPath );
      // Undoes the signed-byte storage: -73 gives 127 - (-73) = 200, and 100 stays 100.
      iNumUdic = (bNumUdic < 0) ? 127 - bNumUdic : bNumUdic;
      tfNumUdic.setString(Integer.toString(iNumUdic));
    }
    public void saveConfig() {
      // Saves 1 for YES and 0 for NO, the inverse of refresh.
      bUserDict = (byte)(0 == cgUdic.getSelectedIndex() ? 1 : 0);
      sUserDictPath = tfUdicPath.getString();
      // Input that fails to parse, or is outside 1 to 255, leaves bNumUdic unchanged.
      try {
        iNumUdic = Integer.parseInt(tfNumUdic.getString());
        if (0 < iNumUdic && iNumUdic < 256) {
          // Counts 128 to 255 map to -1 to -128: 128 becomes -1 and 255 becomes -128, so the byte
          // cast keeps them.
          if (iNumUdic > 127) { //128-255は-128～-1で保管
            iNumUdic = 127 - iNumUdic;
          }
          bNumUdic = (byte)iNumUdic;
        }
      } catch (NumberFormatException ne) {
      }
    }

    /**
     * Handles the file dialog list: select descends into the chosen entry, save accepts a file
     * path, any other command goes back without change.
     */
    public void commandAction( Command command, Displayable screen ) {
      if ( screen.equals( kfd.fileList ) ) {
        if ( List.SELECT_COMMAND == command ) {
          // openNext runs on a separate thread for the same reason as openRoot.
          new Thread(new Runnable() {
  				       public void run() {
                       kfd.openNext();
                     }} ).start();
        } else if (command == saveCommand) { //選択
          String path = kfd.getPathName();
          // Paths ending in "/" or ".." are not files, so the save command is ignored for them and
          // the dialog stays open.
          if (!path.endsWith("/") && !path.endsWith("..")) {
            udic.setPathName(path);
            disp.setCurrent(udic.udicForm);
          }
        } else { //キャンセル
          disp.setCurrent(udic.udicForm);
        }
      }
    }
  } // ユーザー辞書選択フォーム

  // テキスト保管の選択フォーム

  protected class TextSave {
    /**
     * Auto-save form; bTextSave is the choice index, 0 for YES and 1 for NO.
     */
    public Form textForm;
    private ChoiceGroup cgTxt;
    public TextSave() {
      // Values other than 0 and 1 are reset to 0 before the form is used.
      if ( bTextSave < 0 || bTextSave > 1 ) {
        bTextSave = 0;
      }
      textForm = new Form( "テキスト保管" );
      String[] sa = new String[] { "YES", "NO" };
      Image[] ia = null;
      cgTxt = new ChoiceGroup( "KKJConv終了時にテキストの自動保管を行いますか?",
                               ChoiceGroup.EXCLUSIVE, sa, ia );
      textForm.append( cgTxt );
      refresh();
    }
    public void refresh() {
      cgTxt.setSelectedIndex( bTextSave, true );
    }
    public void saveConfig() {
      bTextSave = (byte)cgTxt.getSelectedIndex();
    }
  }

  /**
   * Form for miscellaneous switches packed into bListConv and the bit flags of bOtherFlag.
   */
  protected class OtherSel {
    public Form otherForm = new Form( "その他の設定" );
    private ChoiceGroup cgFreedom;
    private ChoiceGroup cgListConv;
    private ChoiceGroup cgForceSEKeyAssist;
    private ChoiceGroup cgStrictShiftMode;
    private int iFreedom;
    private int iListConv;
    private int iForceSEKeyAssist;
    private int iStrictShiftMode;

    /**
     * Index 0 is "off" (切) or "auto" (自動) and index 1 is "on" (入), so each index is the value of
     * its bit.
     */
    public OtherSel() {
      String[] sa = new String[] { "切", "入" };
      String[] saAssist = new String[] { "自動", "入" };
      Image[] ia = null;
      cgListConv = new ChoiceGroup( "変換候補のリスト表示",
				    ChoiceGroup.EXCLUSIVE, sa, ia );
      otherForm.append( cgListConv );
      cgFreedom = new ChoiceGroup(
              "Freedom Mini + Nokia Driver 用キーコード変換",
              ChoiceGroup.EXCLUSIVE, sa, ia );
      otherForm.append( cgFreedom );
      cgForceSEKeyAssist = new ChoiceGroup(
              "SonyEricsson キーボードサポート",
              ChoiceGroup.EXCLUSIVE, saAssist, ia );
      otherForm.append( cgForceSEKeyAssist );

      cgStrictShiftMode = new ChoiceGroup("厳格なシフトモード",
					   ChoiceGroup.EXCLUSIVE, sa, ia );
      otherForm.append( cgStrictShiftMode );
      refresh();
    }
    public void refresh() {
      // Any nonzero bListConv shows as "on"; saveConfig writes 3 for "on".
      iListConv = ( 0 == bListConv ) ? 0 : 1;
      cgListConv.setSelectedIndex( iListConv, true );
      // bOtherFlag bits: 1 for the key-code option, 4 for the keyboard-assist option, 8 for the
      // strict shift mode.
      iFreedom = ( 0 == ( 1 & bOtherFlag ) ) ? 0 : 1;
      cgFreedom.setSelectedIndex( iFreedom, true );
      iForceSEKeyAssist = ( 0 == ( 4 & bOtherFlag ) ) ? 0 : 1;
      cgForceSEKeyAssist.setSelectedIndex( iForceSEKeyAssist, true );
      iStrictShiftMode = ( 0 == ( 8 & bOtherFlag ) ) ? 0 : 1;
      cgStrictShiftMode.setSelectedIndex( iStrictShiftMode, true );
    }
    /**
     * bOtherFlag is rebuilt from zero, so after a save only bits 1, 4 and 8 can be set.
     */
    public void saveConfig() {
      bListConv = (byte)( ( 0 == cgListConv.getSelectedIndex() ) ? 0 : 3 );
      bOtherFlag = 0;
      bOtherFlag |= (byte)cgFreedom.getSelectedIndex();
      // Multiplying the 0 or 1 index by the bit value sets that bit only when "on" is chosen.
      bOtherFlag |= (byte)( cgForceSEKeyAssist.getSelectedIndex() * 4 );
      bOtherFlag |= (byte)( cgStrictShiftMode.getSelectedIndex() * 8 );
    }
  }

  /**
   * A set bit in the copy/paste menu byte hides that item; 12 = 8 + 4 hides indices 5 and 4, the
   * two cache entries, and shows the rest.
   */
  public static byte bTbMenuDefault = 12;

  /**
   * Multiple-choice form in which a checked item means its bit is clear in bTbMenuItem.
   */
  protected class TbMenu
  {
    public Form tbForm = new Form( "コピペ画面メニュー" );
    public ChoiceGroup cgTb;
    public TbMenu() {
      String[] sa = new String[] {
	"SMS送信", "文字数", "クリアー", "コピーto漢字入力画面",
	"Cache Status", "Cache Print" };
      Image[] ia = null;
      cgTb = new ChoiceGroup( "コピペ画面メニュー選択",
                             ChoiceGroup.MULTIPLE, sa, ia );
      tbForm.append( cgTb );
      refresh();
    }
    /**
     * Bits do not follow the list order: index 0 uses 16, 1 uses 1, 2 uses 2, 3 uses 32, 4 uses 4
     * and 5 uses 8; saveConfig must use the same map.
     */
    public void refresh() {
      cgTb.setSelectedIndex( 0, 0 == ( 16 & bTbMenuItem ) );
      cgTb.setSelectedIndex( 1, 0 == ( 1 & bTbMenuItem ) );
      cgTb.setSelectedIndex( 2, 0 == ( 2 & bTbMenuItem ) );
      cgTb.setSelectedIndex( 3, 0 == ( 32 & bTbMenuItem ) );
      cgTb.setSelectedIndex( 4, 0 == ( 4 & bTbMenuItem ) );
      cgTb.setSelectedIndex( 5, 0 == ( 8 & bTbMenuItem ) );
    }
    public void saveConfig() {
      // Starts from zero and sets the bit of each unchecked item, the inverse of refresh.
      bTbMenuItem = 0;
      if ( !cgTb.isSelected( 0 ) ) {
        bTbMenuItem |= 16;
      }
      if ( !cgTb.isSelected( 1 ) ) {
        bTbMenuItem |= 1;
      }
      if ( !cgTb.isSelected( 2 ) ) {
        bTbMenuItem |= 2;
      }
      if ( !cgTb.isSelected( 3 ) ) {
        bTbMenuItem |= 32;
      }
      if ( !cgTb.isSelected( 4 ) ) {
        bTbMenuItem |= 4;
      }
      if ( !cgTb.isSelected( 5 ) ) {
        bTbMenuItem |= 8;
      }
    }
  } // コピペ画面 SMS送信/文字数 メニュー選択フォーム 

  /**
   * A set bit hides an item in the kanji-input menu; 76 = 64 + 8 + 4 hides indices 7, 4 and 3 and
   * shows the other five.
   */
  public static byte bKjMenuDefault = 76;

  /**
   * Same scheme as TbMenu but over eight items, using all eight bits of bKjMenuItem.
   */
  protected class KjMenu {
    public Form kjForm = new Form( "漢字入力メニュー" );
    public ChoiceGroup cgKj;
    public KjMenu() {
      String[] sa = new String[] {
	"記号パネル", "SMS送信", "切替", "挿入", "追加", "新規追加", "ファイル",
	"クイックファイル" };
      Image[] ia = null;
      cgKj = new ChoiceGroup( "漢字入力メニュー選択",
                              ChoiceGroup.MULTIPLE, sa, ia );
      kjForm.append( cgKj );
      refresh();
    }
    public void refresh() {
      cgKj.setSelectedIndex( 0, 0 == ( 1 & bKjMenuItem ) );
      // Index 1 uses bit 128, the sign bit of the byte; the byte widens to an int with that bit
      // still set, so the test holds for negative values.
      cgKj.setSelectedIndex( 1, 0 == ( 128 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 2, 0 == ( 2 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 3, 0 == ( 4 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 4, 0 == ( 8 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 5, 0 == ( 16 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 6, 0 == ( 32 & bKjMenuItem ) );
      cgKj.setSelectedIndex( 7, 0 == ( 64 & bKjMenuItem ) );
    }
    /**
     * Unchecking index 1 sets bit 128 and leaves bKjMenuItem negative, which is still stored as
     * one byte.
     */
    public void saveConfig() {
      bKjMenuItem = 0;
      if ( !cgKj.isSelected( 0 ) ) {
        bKjMenuItem |= 1;
      }
      if ( !cgKj.isSelected( 1 ) ) {
        bKjMenuItem |= 128;
      }
      if ( !cgKj.isSelected( 2 ) ) {
        bKjMenuItem |= 2;
      }
      if ( !cgKj.isSelected( 3 ) ) {
        bKjMenuItem |= 4;
      }
      if ( !cgKj.isSelected( 4 ) ) {
        bKjMenuItem |= 8;
      }
      if ( !cgKj.isSelected( 5 ) ) {
        bKjMenuItem |= 16;
      }
      if ( !cgKj.isSelected( 6 ) ) {
        bKjMenuItem |= 32;
      }
      if ( !cgKj.isSelected( 7 ) ) {
        bKjMenuItem |= 64;
      }
    }
  } // 漢字入力メニュー選択フォーム 

  /**
   * Character-type form; bits 1, 2, 4 and 8 cover the four common types and bits 16 and 32 the two
   * extra types shown only when bE61 is set.
   */
  protected class IModeMenu {
    public Form imForm = new Form( "文字種" );
    public ChoiceGroup cgIm;
    public IModeMenu() {
      String[] sa;
      // The list length depends on bE61, and refresh and saveConfig touch indices 4 and 5 only
      // under the same test.
      if (bE61) {
        sa = new String[] {"全英", "半英", "全カナ", "半カナ",
                           "全数記", "半数記"};
      } else {
        sa = new String[] {"全英", "半英", "全カナ", "半カナ"};
      }
      Image[] ia = null;
      cgIm = new ChoiceGroup( "文字種選択",
                              ChoiceGroup.MULTIPLE, sa, ia );
      imForm.append( cgIm );
      refresh();
    }
    public void refresh() {
      cgIm.setSelectedIndex( 0, 0 == ( 1 & bIMode ) );
      cgIm.setSelectedIndex( 1, 0 == ( 2 & bIMode ) );
      cgIm.setSelectedIndex( 2, 0 == ( 4 & bIMode ) );
      cgIm.setSelectedIndex( 3, 0 == ( 8 & bIMode ) );
      if (bE61) {
        cgIm.setSelectedIndex( 4, 0 == ( 16 & bIMode) );
        cgIm.setSelectedIndex( 5, 0 == ( 32 & bIMode) );
      }
    }
    public void saveConfig() {
      // Off a bE61 device bits 16 and 32 always save as clear.
      bIMode = 0;
      if ( !cgIm.isSelected( 0 ) ) {
        bIMode |= 1;
      }
      if ( !cgIm.isSelected( 1 ) ) {
        bIMode |= 2;
      }
      if ( !cgIm.isSelected( 2 ) ) {
        bIMode |= 4;
      }
      if ( !cgIm.isSelected( 3 ) ) {
        bIMode |= 8;
      }
      if (bE61) {
        if ( !cgIm.isSelected( 4 ) ) {
          bIMode |= 16;
        }
        if ( !cgIm.isSelected( 5 ) ) {
          bIMode |= 32;
        }
      }
    }
  } // 文字種メニュー選択フォーム 

  /**
   * Shortcut form with one button per key; pressing a button opens a key editor, and the chosen
   * code comes back through setValue.
   */
  protected class ShortCut
    implements CommandListener
  {
    public Form scForm = new Form( "ショートカット定義" );
    public StringItem siKanji;
    public StringItem siCopy;
    public StringItem siSpChr  = new StringItem( "記号パネル　", "", StringItem.BUTTON );
    public StringItem siIns;
    public StringItem siAdd;
    public StringItem siMode;
    public StringItem siDefault;
    public StringItem siQuickLoad;
    public StringItem siQuickSave;
    /**
     * Slot being edited, from 0 (symbol panel) to 7 (quick save); it is set in the outer
     * commandAction before the editor opens.
     */
    public int pos;
    /**
     * k0 to k7 are the values on screen, in slot order; they reach the outer i* fields only
     * through saveConfig.
     */
    public int k0;
    public int k1;
    public int k2;
    public int k3;
    public int k4;
    public int k5;
    public int k6;
    public int k7;

    /**
     * Only siSpChr is made at field setup; the others get a newline-before layout so each key sits
     * on its own row.
     */
    public ShortCut() {

      siKanji = new StringItem( "漢字モード　", "", StringItem.BUTTON );
      siKanji.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siMode  = new StringItem( "文字種　　　", "", StringItem.BUTTON );
      siMode.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siIns   = new StringItem( "挿入　　　　", "", StringItem.BUTTON );
      siIns.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siAdd   = new StringItem( "追加　　　　", "", StringItem.BUTTON );
      siAdd.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siCopy  = new StringItem( "新規追加　　", "", StringItem.BUTTON );
      siCopy.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siQuickLoad = new StringItem( "クイック読込", "", StringItem.BUTTON );
      siQuickLoad.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siQuickSave = new StringItem( "クイック保管", "", StringItem.BUTTON );
      siQuickSave.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
      siDefault = new StringItem( "Default", "規定値に戻す", StringItem.BUTTON );
      siDefault.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

      scForm.append( siSpChr );
      scForm.append( siKanji );
      scForm.append( siMode );
      scForm.append( siIns );
      scForm.append( siAdd );
      scForm.append( siCopy );
      scForm.append( siQuickLoad );
      scForm.append( siQuickSave );
      scForm.append( siDefault );
      refresh();
    }

    //初期値を画面に設定
    public void setDefault() {
      // Resets the screen copies and labels to the built-in codes, which setDefaultValue also
      // applies to the stored fields; the two lists must stay equal.
      k0 = 47;
      siSpChr.setText( KKeyEdit.keyName( k0 ) );
      k1 = 11;
      siKanji.setText( KKeyEdit.keyName( k1 ) );
      k2 = 24;
      siMode.setText( KKeyEdit.keyName( k2 ));
      k3 = 9;
      siIns.setText( KKeyEdit.keyName( k3 ));
      k4 = 1;
      siAdd.setText( KKeyEdit.keyName( k4 ));
      k5 = 3;
      siCopy.setText( KKeyEdit.keyName( k5 ));
      k6 = 12;
      siQuickLoad.setText( KKeyEdit.keyName( k6 ));
      k7 = 19;
      siQuickSave.setText( KKeyEdit.keyName( k7 ));
    }

    //Defaultの設定
    public void setDefaultValue() {
      // Changes only the outer stored fields and not the screen; loadShortCut calls refresh
      // afterwards to show them.
      iSpChr     = 47;
      iKJModeKey = 11;
      iModeKey   = 24;
      iInsKey    = 9;
      iAddKey    = 1;
      iCopyKey   = 3;
      iQuickLoadKey = 12;
      iQuickSaveKey = 19;
    }

    //設定値を画面に表示
    public void refresh() {
      // Each assignment inside the call copies a stored value into its working slot while the
      // label is set from it.
      siSpChr.setText( KKeyEdit.keyName( k0 = iSpChr ) );
      siKanji.setText( KKeyEdit.keyName( k1 = iKJModeKey ) );
      siMode.setText( KKeyEdit.keyName( k2 = iModeKey   ));
      siIns.setText( KKeyEdit.keyName( k3 = iInsKey    ));
      siAdd.setText( KKeyEdit.keyName( k4 = iAddKey    ));
      siCopy.setText( KKeyEdit.keyName( k5 = iCopyKey   ));
      siQuickLoad.setText( KKeyEdit.keyName( k6 = iQuickLoadKey ));
      siQuickSave.setText( KKeyEdit.keyName( k7 = iQuickSaveKey ));
    }

    /**
     * Writes k into the slot chosen by pos and updates that button; a pos outside 0 to 7 changes
     * nothing.
     */
    public void setValue( int k ) {
      switch ( pos ) {
      case 0:
	siSpChr.setText( KKeyEdit.keyName( k0 = k ) );
	break;
      case 1:
	siKanji.setText( KKeyEdit.keyName( k1 = k ) );
	break;
      case 2:
	siMode.setText( KKeyEdit.keyName( k2 = k ) );
	break;
      case 3:
	siIns.setText( KKeyEdit.keyName( k3 = k ) );
	break;
      case 4:
	siAdd.setText( KKeyEdit.keyName( k4 = k ) );
	break;
      case 5:
	siCopy.setText( KKeyEdit.keyName( k5 = k ) );
	break;
      case 6:
	siQuickLoad.setText( KKeyEdit.keyName( k6 = k ) );
	break;
      case 7:
	siQuickSave.setText( KKeyEdit.keyName( k7 = k ) );
	break;
      }
    }

    //画面の値を設定に書込
    public void saveConfig() {
      // Copies the screen slots into the fields that storeShortCut writes when the main list
      // exits.
      iSpChr     = k0;
      iKJModeKey = k1;
      iModeKey   = k2;
      iInsKey    = k3;
      iAddKey    = k4;
      iCopyKey   = k5;
      iQuickLoadKey = k6;
      iQuickSaveKey = k7;
    }

    /**
     * Receives this form's commands because the outer constructor made ShortCut its listener;
     * cancel returns without copying the slots.
     */
    public void commandAction( Command command, Displayable screen ) {
        if ( screen.equals( scForm ) ) {
            if ( command == exitCommand ) {
                saveConfig();
            }
            disp.setCurrent( mainList );
        }
    }

  }

  /**
   * Key-layout form, built only when bE61 is set; bE61key is stored 1-based, 1 to 5, against the
   * five choices.
   */
  protected class E61KeyTop {
    public Form e61Form = new Form( "E61キーレイアウト" );
    private ChoiceGroup cgE61;
    private int iE61key;

    public E61KeyTop() {
      // The five strings are the choice labels in order; choice i is saved as bE61key = i + 1.
      String[] sa = new String[] {
        "　[!][&][-][1][2][3][*][/][=][?]",
        "　[!][\"][&][1][2][3][*][-][+][=]",
        "中[!][\"][&][1][2][3][*][-][+][=]",
        "　[!][\"][-][1][2][3][*][+][=][?]",
        "台[ ][ ][ ][1][2][3][*][ ][ ][ ]" };
      Image[] ia = null;
      cgE61 = new ChoiceGroup( "E61記号キーの選択",
			       ChoiceGroup.EXCLUSIVE, sa, ia);
      e61Form.append( cgE61 );
      refresh();
    }

    public void refresh() {
      // Turns the 1-based stored value into an index; anything outside 1 to 5, such as 0, shows
      // the first layout.
      iE61key = bE61key - 1;
      if ( 0 > iE61key || iE61key > 4 ) {
        iE61key = 0;
      }
      cgE61.setSelectedIndex( iE61key, true );
    }

    public void saveConfig() { 
      bE61key = (byte)(cgE61.getSelectedIndex() + 1);
    }
  }

  /**
   * SMS form packing three on/off choices into bits 1, 2 and 4 of bSms, plus a button that opens
   * the separate folder setup.
   */
  protected class SmsSetting {
    public Form smsForm = new Form( "SMSの設定" );
    private ChoiceGroup cgAutoName;
    private ChoiceGroup cgConfirm;
    private ChoiceGroup cgContacts;
    private int iAutoName;
    private int iConfirm;
    private int iContacts;
    public  StringItem siSMSsent;

    public SmsSetting() {
      // Index 0 is "on" (入), so a clear bit means "on"; the default bSms of 0 shows all three as
      // on.
      String[] sa = new String[] { "入", "切" };
      Image[] ia = null;
      siSMSsent = new StringItem( "SMS送信済みフォルダー", "SMS保管設定", StringItem.BUTTON );
      siSMSsent.setLayout( Item.LAYOUT_NEWLINE_BEFORE );
      smsForm.append( siSMSsent );
      cgAutoName = new ChoiceGroup( "SMS発信時の自動名前検索",
                                    ChoiceGroup.EXCLUSIVE, sa, ia );
      smsForm.append(cgAutoName);
      cgConfirm = new ChoiceGroup( "SMS発信完了メッセージ",
                                   ChoiceGroup.EXCLUSIVE, sa, ia );
      smsForm.append(cgConfirm);
      cgContacts = new ChoiceGroup( "オリジナル電話帳",
                                   ChoiceGroup.EXCLUSIVE, sa, ia );
      smsForm.append(cgContacts);
      refresh();
    }
    public void refresh() {
      // A set bit selects index 1, "off"; for example bSms = 5 shows auto name search and the
      // contacts option as off and the confirmation message as on.
      iAutoName = ( 0 == ( 1 & bSms ) ) ? 0 : 1;
      cgAutoName.setSelectedIndex( iAutoName, true );
      iConfirm = ( 0 == ( 2 & bSms ) ) ? 0 : 1;
      cgConfirm.setSelectedIndex( iConfirm, true );
      iContacts = ( 0 == ( 4 & bSms ) ) ? 0 : 1;
      cgContacts.setSelectedIndex( iContacts, true );
    }
    /**
     * Rebuilt from zero so that the bits follow the chosen indices: index 1 (off) sets the bit.
     */
    public void saveConfig() {
      bSms = 0;
      bSms |= (byte)cgAutoName.getSelectedIndex();
      bSms |= (byte)(cgConfirm.getSelectedIndex() * 2);
      bSms |= (byte)(cgContacts.getSelectedIndex() * 4);
    }
  } // SMS選択フォーム
}
