/*
 * A MIDlet for typing Japanese on phone keyboards. Keys become kana through romaji rules, and a
 * kana reading can be converted to kanji through a dictionary object; the result goes into one
 * committed text with a cursor. The MIDlet builds the screens and commands, loads settings and
 * saved text from record stores, and routes every menu command. The nested canvas takes keys,
 * draws the text, and edits the MIDlet's buffers directly. Text moves from pending romaji, to
 * pending kana, to an optional candidate, then into the committed buffer, and can be exchanged
 * with a system text box. On exit the dictionary cache and both texts are stored.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import setup.KKJSetup;

/**
 * One listener serves every screen it creates; commands are told apart by identity and, for the
 * file screens, also by the screen that sent them.
 */
public class KKJConv extends MIDlet implements CommandListener, ItemCommandListener
{
  private RomaConv rconv;
  private Jisho    js;
  /**
   * Static because the static nested canvas opens this symbol panel directly; it is created after
   * the canvas in the constructor.
   */
  private static   SpeCharSel sp = null;

  /**
   * Static so entSpeChar and other callers reach the canvas; the canvas constructor reads the font
   * setting, so it is built only after loadConfig.
   */
  public static EditScreen edit;
  public TextBox   tb;

  private Command exitCommand;
  private Command insCommand;
  private Command chgCommand;
  private Command addCommand;
  private Command copyCommand;
  private Command clrCommand;
  private Command modeCommand;
  private Command speCommand;
  private Command loadCommand;
  private Command saveCommand;
  private Command smsCommand;
  private Command qsaveCommand;
  private Command qloadCommand;
  private Command tbBackCommand;
  private Command tbBack2Command;
  private Command tbCountCommand;
  private Command tbClrCommand;
  private Command tbAboutCommand;
  private Command tbCacheStatCommand;
  private Command tbCachePrintCommand;
  private Command tbCopyCommand;
  private Command spCanCommand;
  private Command foOpenCommand;
  private Command foCanCommand;
  private Command foFileCommand;
  private Command foRefreshCommand;

  /**
   * Static so the static nested canvas can switch screens without a reference to the MIDlet.
   */
  public static Display disp;
  /**
   * Committed text; paragraphs are split by cParaSepa, not by newline characters.
   */
  public StringBuffer sbKakutei;
  /**
   * Letters typed for the pending kana, with a space appended after each completed kana; rbuff
   * mirrors it and is passed to the dictionary.
   */
  private StringBuffer sbRomaji;
  private StringBuffer sbHiragana;
  private RomajiBuffer rbuff;
  /**
   * The whole reading saved when conversion starts; it is passed back with the final text when the
   * reading was converted in segments.
   */
  private String sHiraganaYomi;
  /**
   * Index of the committed character just before the cursor, -1 at the very start; every insertion
   * goes to iKakuteiPos + 1 and then advances it.
   */
  private int iKakuteiPos;
  /**
   * Index in sbHiragana of the last finished kana; characters after it are romaji letters not yet
   * turned into kana, and -1 means none are finished.
   */
  private int iHiraPos;
  /**
   * Index of the first committed character drawn; setScreenPos keeps the cursor's line inside the
   * window.
   */
  private int iScreenPos;
  /**
   * iHiraStart and iHiraEnd bound, inclusive, the segment of sbHiragana being converted.
   */
  private int iHiraStart;
  private int iHiraEnd;
  /**
   * Left and right pixel margin used by layout, cursor movement and drawing alike, so they agree
   * on line breaks.
   */
  private int iMargin = 5;
  /**
   * Input mode 0 to 6, labelled by setSMode; 2 is kanji mode, the only mode that holds kana
   * pending for conversion.
   */
  public  int iMode   = 2;
  private String sMode;
  private String sPlatform;
  /**
   * Candidate shown for the current segment; after a segment is committed it holds the rest of the
   * reading.
   */
  private String sKJKouho;
  public  boolean bE61;
  public  boolean bBB;
  public  boolean bSonyEricsson;
  public  boolean bE61old;
  public  boolean bFreedom;
  public  boolean bSonyEricssonKeyAssist;
  public  boolean bNokia;
  public  boolean bE7_00;
  public  boolean bN97mini;
  public  String sFirmVer;
/**
 * Switches the colour scheme in setting and is set at run time by dispTb.
 */
public  static boolean bCN  = false;
  public  boolean bStrictShiftMode;
  /**
   * Set by paint when committed text runs past the bottom of the canvas; drawn as a line at the
   * bottom edge.
   */
  private boolean bInputInhibit;
  /**
   * True while a kanji conversion is running; most keys then commit it first.
   */
  private boolean bKJinProc;
  /**
   * True when the segment bounds changed, so kjHenkan must give the dictionary the new segment
   * before asking for a candidate.
   */
  private boolean bNeedSetWord;
  /**
   * True when the segment is only part of the reading; kjKakutei then reports the saved reading
   * and final text instead of a candidate index.
   */
  private boolean bCombConvMode;
  private boolean bE61Num2dConv;
  /**
   * Shift state: 0 off, 1 one-shot (cleared after the next character), 2 caps lock.
   */
  private int iShift;
  /**
   * E61 number lock: 0 off, 1 one-shot, 2 locked.
   */
  private int iE61NumLock;
  /**
   * Set by the shift key and cleared by any other key; a forward mode change with it set jumps
   * back to kanji mode.
   */
  private boolean bShift;
  /**
   * Left-shift toggle on BlackBerry in kanji mode; it turns some letters into Japanese punctuation
   * in romajiConv.
   */
  private boolean bBLShift;
  /**
   * These three track held modifier keys; keyReleased clears them and commandAction resets them
   * too.
   */
  private boolean bShiftPressing = false;
  private boolean bCtrlPressing = false;
  private boolean bSymPressing = false;
  public  Font font;
  /**
   * Paragraph separator char from getParaSepa, or '\n' if decoding fails.
   */
  public  char cParaSepa;
  /**
   * Flips between 0 and 1 each time the symbol panel is opened.
   */
  private int iKigouPanel;
  /**
   * Canvas size, static for the static nested canvas; paint refreshes both on every draw.
   */
  public static int iWidth;
  public static int iHeight;
  /**
   * Shortcut key codes: defaults from setting, overridden by the KKJShortCut record on
   * non-BlackBerry devices.
   */
  public  int iSpChr;
  public  int iBGColor;
  public  int iTitleColor;
  public  int iFontColor;
  public  int iInsKey;
  public  int iAddKey;
  public  int iCopyKey;
  public  int iModeKey;
  public  int iKJModeKey;
  public  int iQuickLoadKey;
  public  int iQuickSaveKey;
  public  byte bKJFont;
  public  byte bSPFont;
  /**
   * 0 means the committed text and text box contents are restored at start and saved at exit.
   */
  public  byte bTextSave;
  /**
   * Bit flags: 1 selects the Freedom keyboard mapping, 4 the key-assist mode key, 8 strict shift
   * mode.
   */
  public  byte bOtherFlag;
  public  byte bSms;
  public  static byte bUserDict;
  public  static byte bNumUdic;
  /**
   * Menu masks: each set bit hides one command from the text box (bTbMenuItem) or the editor
   * (bKjMenuItem).
   */
  private byte bTbMenuItem;
  private byte bKjMenuItem;
  /**
   * Each set bit from 0x01 to 0x20 removes one of modes 0, 1, 3, 4, 5, 6 from the mode cycle; mode
   * 2 has no bit.
   */
  private byte bIMode;
  private byte bE61key;
  /**
   * Number of forward conversions before the candidate list opens; 0 keeps the inline candidate
   * only.
   */
  private byte bListConv;
  private boolean  bListConvMode;
  private boolean  bTenKeyMode;
  private int      iConvCount;
  /**
   * iListConvPos is the selected row, iListConvSt the first visible row, iListConvMax the widest
   * visible candidate in pixels, iListConvHeight the visible row count.
   */
  private int      iListConvPos;
  private int      iListConvMax;
  private int      iListConvSt;
  private int      iListConvHeight;
  private String[] saListConv;
  /**
   * 27-byte key table loaded by loadE61Data; null leaves e61key2 keys unchanged.
   */
  private byte[] baE61spe = null;

  /**
   * Created on first use by openFileOp.
   */
  private FileOp fo = null;
  public  String sSMSNumber, sSMSName;

  public KKJConv()
  {
    sPlatform = System.getProperty("microedition.platform");
    // Each device flag is a prefix test on the platform string, so one flag can cover several
    // models.
    bNokia  = sPlatform.startsWith("Nokia");
  	bE61    = sPlatform.startsWith("NokiaE61");
  	bBB     = sPlatform.startsWith("RIM Wireless");
    bSonyEricsson = sPlatform.startsWith("SonyEricsson");
    bE7_00  = sPlatform.startsWith("NokiaE7-00");
    bN97mini  = sPlatform.startsWith("NokiaN97-4");
    bSonyEricssonKeyAssist = (sPlatform.startsWith("SonyEricssonM600") || 
                              sPlatform.startsWith("SonyEricssonP990") || 
                              sPlatform.startsWith("SonyEricssonP1"));
    sFirmVer = getFirmVer(sPlatform);
    // Old E61 firmware is recognised by the version text after '/', which decides whether e61key
    // remaps digit keys.
    bE61old = (bE61 && sFirmVer.startsWith("0610"));
    disp = Display.getDisplay(this);
    cParaSepa = getParaSepa();
    rconv = new RomaConv();
    // Must run after the platform flags, since the E7-00 default flag depends on them, and before
    // the commands and canvas, which read bFreedom, the menu masks and the font setting.
    loadConfig();
    js   = new Jisho();

    setting();
    speCommand  = new Command("記号パネル",   Command.ITEM, 1);
    qsaveCommand= new Command("クイック保管", Command.ITEM, 2);
    qloadCommand= new Command("クイック読込み",Command.ITEM, 3);
    smsCommand  = new Command("SMS送信",     Command.ITEM, 4);
    chgCommand  = new Command("切替",       Command.ITEM, 5);
    insCommand  = new Command("挿入",       Command.ITEM, 6);
    addCommand  = new Command("追加",       Command.ITEM, 7);
    copyCommand = new Command("新規追加",   Command.ITEM, 8);
    saveCommand = new Command("ファイル保管", Command.ITEM, 9);
    loadCommand = new Command("ファイル読込み",Command.ITEM,10);
    clrCommand  = new Command("クリアー",   Command.ITEM, 11);
    exitCommand = new Command("終了",       Command.ITEM, 12);
    modeCommand = new Command("文字種",     Command.BACK, 1);
    // The second switch command exists only on Freedom keyboards; when null it can never equal a
    // delivered command.
    tbBack2Command = bFreedom ? new Command("切替", Command.ITEM, 1) : null;
    tbBackCommand  = new Command("切替",       Command.BACK, 1);
    tbAboutCommand  = new Command("About",     Command.ITEM, 2);
    tbCountCommand  = new Command("文字数",   Command.ITEM, 3);
    tbClrCommand   = new Command("クリアー",   Command.ITEM, 4);
    tbCopyCommand  = new Command("コピーto漢字入力画面", Command.ITEM, 5);
    tbCacheStatCommand  = new Command("Cache Status",     Command.ITEM, 6);
    tbCachePrintCommand = new Command("Cache Print",      Command.ITEM, 7);
    spCanCommand= new Command("キャンセル",   Command.EXIT, 1);
    foOpenCommand=new Command("オープン",     Command.ITEM, 1);
    foCanCommand= new Command("キャンセル",   Command.EXIT, 1);
    foFileCommand=new Command("ファイル選択",  Command.ITEM, 2);
    foRefreshCommand=new Command("再読込み",   Command.ITEM, 3);
    // Text box for copy and paste, up to 0xffff (65535) characters.
    tb     = new TextBox("コピペ画面", null, 0xffff, TextField.ANY);
    tb.setCommandListener(this);
    tb.addCommand(tbBackCommand);
    if (bFreedom) tb.addCommand(tbBack2Command);
		tb.addCommand(tbAboutCommand);
    // Each clear bit of bTbMenuItem adds one command: bit 5 copy, 4 SMS, 0 count, 1 clear, 2 cache
    // status, 3 cache print.
    if (0 == (bTbMenuItem & (1 << 5))) tb.addCommand(tbCopyCommand);
		if (0 == (bTbMenuItem & (1 << 4))) tb.addCommand(smsCommand);
		if (0 == (bTbMenuItem & (1 << 0))) tb.addCommand(tbCountCommand);
    if (0 == (bTbMenuItem & (1 << 1))) tb.addCommand(tbClrCommand);
    if (0 == (bTbMenuItem & (1 << 2))) tb.addCommand(tbCacheStatCommand);
    if (0 == (bTbMenuItem & (1 << 3))) tb.addCommand(tbCachePrintCommand);
    tb.addCommand(exitCommand);
    edit = new EditScreen(this);
    edit.setCommandListener(this);
    addEditCommands();
    // The editor is made current before udicError, so a dictionary error alert is shown over it
    // and then returns to it.
    disp.setCurrent(edit);
    sp = new SpeCharSel(this);
    sp.setCommandListener(this);
    sp.addCommand(spCanCommand);
    sKJKouho="";
    sSMSNumber = sSMSName = "";
    // The committed text starts as the dictionary's error text; loadData restores saved text only
    // when that text is empty.
    sbKakutei = new StringBuffer(js.sError);
    loadData();
    if (bE61) loadE61Data();
    // Puts the cursor after the last committed character, or at -1 when the text is empty.
    iKakuteiPos   = sbKakutei.length() - 1;
    iScreenPos = 0;
    sbHiragana = new StringBuffer();
    iHiraPos      = -1;
    sbRomaji = new StringBuffer();
    rbuff = new RomajiBuffer();
    // Starts in kanji mode whatever mode was last used.
    iMode   = 2;
    bKJinProc = false;
    bInputInhibit=false;
    bListConvMode=false;
    iE61NumLock = 0;
    iShift=0;
    bTenKeyMode=false;
    bShift=false;
    bBLShift=false;
    bE61Num2dConv=false;
    iKigouPanel = 0;
    setSMode();
    udicError();
    edit.repaint();
  }

  /**
   * Drops pending romaji, kana and any running conversion and puts the cursor at the start; the
   * committed text is left alone, so callers clear it first when needed.
   */
  public void buffClear() {
    iKakuteiPos   = -1;
    sbHiragana.delete(0, sbHiragana.length());
    iHiraPos      = -1;
    sbRomaji.delete(0, sbRomaji.length());
    rbuff.deleteAll();
    bInputInhibit = false;
    bKJinProc     = false;
    bListConvMode = false;
  }

/**
 * Reads shortcut codes as 4-byte groups: a record of at least 24 bytes gives the first six keys,
 * exactly 32 bytes also the two quick-file keys. A missing store or record leaves the defaults
 * from setting.
 */
private void loadShortCut(){
  RecordStore rs = null;
  try {
    rs = RecordStore.openRecordStore("KKJShortCut", false);
    byte [] ba = rs.getRecord(1);
    if(24 <= ba.length) {
      iSpChr     = ba2int(ba,0);
      iKJModeKey  = ba2int(ba,1);
      iModeKey   = ba2int(ba,2);
      iInsKey    = ba2int(ba,3);
      iAddKey    = ba2int(ba,4);
      iCopyKey   = ba2int(ba,5);
    }
    if (32 == ba.length) {
      iQuickLoadKey = ba2int(ba, 6);
      iQuickSaveKey = ba2int(ba, 7);
    }
  } catch (Exception e) {
  } finally{
    try { if (null != rs) { rs.closeRecordStore(); } }
    catch (Exception e) { e.printStackTrace(); }
  }
}
/**
 * Builds an int from four bytes at pos*4, least significant first, in base 128. Example: bytes
 * 47,0,0,0 give 47; bytes 1,1,0,0 give 1*128+1 = 129.
 */
private int ba2int(byte[] ba, int pos) {
  int iWork = 0;
  int offset = pos * 4;
  for(int i = offset+3; i >= offset; i --){
    iWork*=128;
    iWork += ba[i];
  }
  return iWork;
}
private void loadE61Data() {
  // Reads up to 27 bytes, one per entry used by e61key2; the resource name carries the configured
  // layout number.
  baE61spe = new byte[27];
  InputStream in = this.getClass().getResourceAsStream("E61Spe"+bE61key+".map");
  try{
  if (null == in) throw new IOException("E61 Keymap not found, ID = "+bE61key);
	  in.read(baE61spe);
	  in.close();
  }catch (IOException e) {
    // On failure the table is dropped so keys pass through unchanged, and the message is stored as
    // the dictionary error.
    baE61spe = null;
    js.sError = "loadE61Data "+e;
    e.printStackTrace();
  }
}

/**
 * Shows the user dictionary error, if the dictionary set one, as a 5-second error alert.
 */
private void udicError(){
  if (js.sUdicErr != null){
    Alert udicErr = new Alert("User Dictionary Error");
    udicErr.setTimeout(5000);
    udicErr.setType(AlertType.ERROR);
    udicErr.setString(""+js.sUdicErr);
    disp.setCurrent(udicErr);
  }
}

/**
 * Returns the text after the first '/' of the platform string, or "" when there is none or it is
 * the last character. Example: "Model/12" gives "12".
 */
private String getFirmVer(String platform) {
  int i = platform.indexOf('/');
  return (0 <= i && i < platform.length()-1) ? platform.substring(i+1) : "";
}

/**
 * Sets defaults, then overwrites them from the KKJConfig record; the flag fields are derived at
 * the end from bOtherFlag either way.
 */
private void loadConfig(){
  RecordStore rsc = null;
  bE61key    = 1;
  bSPFont    = 1;
  bKJFont    = 1;
  bSms       = 0;
  bUserDict  = 0;
  bTextSave  = 0;
 bIMode      = 0;
 bKjMenuItem = KKJSetup.bKjMenuDefault;
 bTbMenuItem = KKJSetup.bTbMenuDefault;
  bListConv  = 3;
  bNumUdic  = 100;
  // E7-00 defaults to strict shift mode (bit 8).
  bOtherFlag = (byte)(bE7_00 ? 8 : 0);
  try {
    rsc = RecordStore.openRecordStore("KKJConfig", false);
    byte [] ba = rsc.getRecord(1);
    // The cases fall through, so a record of length n sets the fields stored in bytes n-1 down to
    // 0. Example: a 5-byte record sets bUserDict, bOtherFlag, bTextSave, bSPFont and bKJFont;
    // other lengths keep every default.
    switch(ba.length){
      case 12:
      bSms	   =	ba[11];
      case 11:
      bNumUdic = ba[10];
      case 10:
      bListConv=	ba[9];
      case 9:
      bE61key  = ba[8];
      case 8:
      bIMode    = ba[7];
      case 7:
      bKjMenuItem = ba[6];
      case 6:
      bTbMenuItem = ba[5];
      case 5:
      bUserDict  = ba[4];
      case 4:
      bOtherFlag = ba[3];
      case 3:
      bTextSave  = ba[2];
      case 2:
      bSPFont    = ba[1];
      case 1:
      bKJFont  = ba[0];
      break;
      default: 
      break;
    }
  } catch (Exception e) {
  } finally{
    try { if (null != rsc) { rsc.closeRecordStore(); } }
    catch (Exception e) { e.printStackTrace(); }
  }
  bFreedom = (1 == (bOtherFlag & 1));
  // Key assist stays on for the models detected in the constructor and can be turned on for others
  // by bit 4.
  bSonyEricssonKeyAssist |= (4 == (bOtherFlag & 4));
  bStrictShiftMode       = (8 == (bOtherFlag & 8));
}

/**
 * Picks colours by platform and the default shortcut keys; on BlackBerry three keys are set to 0
 * and the stored shortcuts are not read.
 */
private void setting() {
  if (bBB) {
    iFontColor   = 0xffffff;
    iBGColor     = 0x000000;
    iTitleColor  = 0xb0c4de;
	} else if (bCN) {
    iFontColor   = 0xff0000;
    iBGColor     = 0xffff00;
    iTitleColor  = 0x0000ff;
  } else {
    iFontColor   = 0xffffff;
    iBGColor     = 0x000080;
    iTitleColor  = 0xffff00;
  }

  if (bBB) {
  	iSpChr       =  0x80;
    iKJModeKey   =  0;
    iModeKey     =  0;
    iInsKey      =  0;
    iAddKey      =  0x83;
    iCopyKey     =  0x84;
  } else {
  	iSpChr       =  47;
    iInsKey      =  9;
    iAddKey      =  1;
    iCopyKey     =  3;
  	iModeKey     =  24;
    iKJModeKey   =  11;
    iQuickLoadKey=  12;
    iQuickSaveKey=  19;
    loadShortCut();
  }
}

  /**
   * Inserts a symbol from the panel. A running conversion is committed first, every segment of
   * it, so the symbol follows the whole reading. In the non-kanji modes, pending kana plus the
   * symbol go straight into the committed text; in kanji mode the symbol is kept with the reading
   * so it becomes part of the conversion.
   */
  public void entSpeChar(char ch, boolean b){
    int iHiraLen=sbHiragana.length();
    if(bKJinProc){
      while (bKJinProc) edit.kjKakutei();
      sbKakutei.insert(iKakuteiPos+1, ch);
      iKakuteiPos+=1;
    } else if(0 < iHiraLen){
      sbHiragana.append(ch);
      if(2 != iMode){
        sbKakutei.insert(iKakuteiPos+1, sbHiragana.toString());
        // The pending kana plus the appended symbol are committed, so the cursor moves by iHiraLen
        // + 1.
        iKakuteiPos += iHiraLen+1;
        sbHiragana.delete(0, iHiraLen+1);
        iHiraPos     = -1;
        sbRomaji.delete(0, sbRomaji.length());
        rbuff.deleteAll();
      }
    } else {
      sbKakutei.insert(iKakuteiPos+1, ch);
      iKakuteiPos+=1;
    }
    disp.setCurrent(edit);
  }

  public void clearTextBox(){
    if(0 < tb.size()){
    	tb.delete(0, tb.size());
    }
  }

  public void startApp() {}
  public void pauseApp() {}

  /**
   * Saves the dictionary cache and, when enabled, the committed and text box contents.
   */
  public void destroyApp(boolean unconditional) {
    js.storeCache();
    storeData();
  }

  /**
   * Choosing a file starts listing the root on its own thread and shows the file list at once.
   */
  public void commandAction(Command command, Item item){
    if(command == foFileCommand) {
      new Thread(new Runnable(){public void run(){
        fo.kfd.openRoot2();
      }}).start();
      disp.setCurrent(fo.kfd.fileList);
    }
  }

  public void commandAction(Command command, Displayable screen) {
    if (command == exitCommand){
      // Storing happens before notifyDestroyed so the texts are written when the user exits from
      // the menu.
      destroyApp(false);
      notifyDestroyed();
    } else if (command == smsCommand) {
      SendSMS sms = new SendSMS(disp, screen, this);
      sms.disp();
    } else if (command == chgCommand) {
      dispTb(0);
    } else if (command == insCommand) {
      dispTb(1);
    } else if (command == addCommand) {
      dispTb(2);
    } else if (command == copyCommand) {
      dispTb(3);
    } else if (command == clrCommand) {
      // Clears the committed text, then buffClear resets the cursor and pending input.
      sbKakutei.delete(0, sbKakutei.length());
      buffClear();
      edit.repaint();
    } else if (command == modeCommand){
      changeMode(true);
      edit.repaint();
    } else if (command == speCommand) {
      disp.setCurrent(sp);
    } else if (command == saveCommand || command == loadCommand) {
      openFileOp();
      fo.setMode(command == saveCommand);
      disp.setCurrent(fo.mainForm);
    } else if (command == qsaveCommand || command == qloadCommand) {
      quickFile(command == qsaveCommand);
    } else if (command == tbBackCommand || command == tbBack2Command){
      disp.setCurrent(edit);
    } else if (command == tbCopyCommand){
      // Replaces the committed text with the text box contents; getTbText turns line breaks into
      // paragraph separators.
      sbKakutei.delete(0, sbKakutei.length());
	    buffClear();
      sbKakutei.append(getTbText());
      disp.setCurrent(edit);
    } else if (command == tbCountCommand){
    	// Mode 0 only refreshes the character count in the title and shows the text box.
    	dispTb(0);
    } else if (command == tbClrCommand){
    	clearTextBox();
    } else if (command == tbAboutCommand){
    	dispAbout(10000);
    } else if (command == tbCacheStatCommand){
      clearTextBox();
      tb.insert(js.cacheStatusReport(cParaSepa), 0);
    } else if (command == tbCachePrintCommand){
      clearTextBox(); 
      tb.insert(js.printCache(cParaSepa), 0);
    } else if (command == spCanCommand){
      disp.setCurrent(edit);
    } else if (command == foCanCommand){
      // Cancel in the file list goes back to the file form; cancel in the form goes back to the
      // editor.
      if (screen == fo.kfd.fileList){
        disp.setCurrent(fo.mainForm);
      }else{
    	  disp.setCurrent(edit);
      }
    } else if (screen == fo.kfd.fileList){
      if ( command == foOpenCommand || command == List.SELECT_COMMAND ){
        // True is passed when the row was chosen with the list's select action rather than the
        // open command.
        if (fo.setOpenPath(command == List.SELECT_COMMAND)){
          disp.setCurrent(fo.mainForm);
        }
      } else if ( command == foRefreshCommand ){
        new Thread(new Runnable(){public void run(){
          fo.kfd.open("");
        }}).start();
      }
    } else if (screen == fo.mainForm) {
      // rc stays true for every form command other than open, so they all return to the editor; a
      // failed open shows an alert if there is a message and otherwise stays on the form.
      boolean rc = true;
      if (command == foOpenCommand){
        if (!(rc = fo.open(this)) && (null != fo.sError)){
          Alert foError = new Alert("File Open Error!");
          foError.setTimeout(5000);
          foError.setType(AlertType.ERROR);
          foError.setString(""+fo.sError);
          disp.setCurrent(foError);
        }
      }
      if (rc) disp.setCurrent(edit);
    }
    // Each command clears the one-shot shift and the Sym and Ctrl flags, so a modifier pressed
    // before the menu does not change the next key.
    bShift=false;
    bSymPressing = false;
    bCtrlPressing = false;
  }

  /**
   * Builds the file screens once and wires their commands only when the form was created.
   */
  private void openFileOp(){
  	if (null == fo){
  	  fo = new FileOp();
  	  fo.kfd.dummyAccess();
  	  if(null != fo.mainForm){
        fo.mainForm.addCommand(foOpenCommand);
        fo.mainForm.addCommand(foCanCommand);
        fo.mainForm.setCommandListener(this);
        fo.siFile.setDefaultCommand(foFileCommand);
        fo.siFile.setItemCommandListener(this);
        fo.kfd.fileList.addCommand(foOpenCommand);
        fo.kfd.fileList.addCommand(foCanCommand);
        fo.kfd.fileList.addCommand(foRefreshCommand);
        fo.kfd.fileList.setCommandListener(this);
  	  }
  	}
  }

  /**
   * Quick save or load through the file object; a failure with a message is shown as a 5-second
   * error alert.
   */
  public void quickFile(boolean bSave){
    openFileOp();
    boolean rc = true;
    if (bSave){
      rc = fo.quickSave(this);
    }else{
      rc = fo.quickLoad(this);
    }
    if (!rc && (null != fo.sError)){
      Alert foError = new Alert("File Open Error!");
      foError.setTimeout(5000);
      foError.setType(AlertType.ERROR);
      foError.setString(""+fo.sError);
      disp.setCurrent(foError);
    }
  }

  private void dispAbout(int wait) {
    Alert about = new Alert("About KKJConv");
    about.setTimeout(wait);
    about.setType(AlertType.INFO);
    about.setString("Hanako's KanJi Converter v1.16, このプログラムは無料で配布しています。"+
                    " Copyright (C) 2006-2012 by Hanako Sample http://www.hanako-sample.example/blog/"+
                    " platform="+sPlatform);
    disp.setCurrent(about);
  }
  
  // U+2029 (paragraph separator) decoded from its UTF-8 bytes
  private char getParaSepa() {
  	byte ps[] = new byte[3];
  	ps[0] = (byte)0xe2; ps[1] = (byte)0x80; ps[2] = (byte)0xa9;
    try {
      String sP = new String(ps, "UTF-8");
      return sP.charAt(0);
    } catch (Exception e) {
      e.printStackTrace();
      return '\n';
    }
  }

  /**
   * Each clear bit of bKjMenuItem adds commands: 1 symbols, 0x40 quick save/load (Nokia only),
   * 0x80 SMS, 2 switch, 4 insert, 8 add, 0x10 copy, 0x20 file save/load. Clear, exit and mode are
   * always added.
   */
  private void addEditCommands(){
    if ((1 & bKjMenuItem) == 0)  edit.addCommand(speCommand);
    if (bNokia && (0x40 & bKjMenuItem) == 0){  
      edit.addCommand(qsaveCommand);
      edit.addCommand(qloadCommand);
    }
 		if ((0x80 & bKjMenuItem) == 0) edit.addCommand(smsCommand);
    if ((2 & bKjMenuItem) == 0)  edit.addCommand(chgCommand);
    if ((4 & bKjMenuItem) == 0)  edit.addCommand(insCommand);
    if ((8 & bKjMenuItem) == 0)  edit.addCommand(addCommand);
    if ((0x10 & bKjMenuItem) == 0)  edit.addCommand(copyCommand);
    if ((0x20 & bKjMenuItem) == 0){
      edit.addCommand(saveCommand);
      edit.addCommand(loadCommand);
    }
    edit.addCommand(clrCommand);
    edit.addCommand(exitCommand);
    edit.addCommand(modeCommand);
  }

  /**
   * Shows the text box after an action: 1 inserts the committed text at the caret, 2 appends it, 3
   * replaces the box contents, and any other value only shows the box.
   */
  private void dispTb(int cmd) {
    // When the committed text is exactly four characters matching this fixed pattern, bCN is set
    // in both this class and the dictionary and the dictionary index is stored; the check is
    // skipped once bCN is set.
    if((!bCN) && (4 == sbKakutei.length())) { 
      if(('し' == sbKakutei.charAt(0)) &&
         ('し' == sbKakutei.charAt(2)) &&
         ('ね' == sbKakutei.charAt(1)) &&
         ('ね' == sbKakutei.charAt(3))){
     		bCN = js.bCN = true;
         	js.storeIndex();
      }
    }
    switch (cmd) {
      case 1:
      tb.insert(sbKakutei.toString(), tb.getCaretPosition());
      break;
      case 2:
      tb.insert(sbKakutei.toString(), tb.size());
      break;
      case 3:
      clearTextBox();
      tb.insert(sbKakutei.toString(), 0);
      break;
    }
    // The title shows the current character count of the box.
    tb.setTitle("コピペ画面 "+tb.getString().length());
    disp.setCurrent(tb);
    bSymPressing = false;
    bCtrlPressing = false;
  }

  /**
   * Copies the box text, turning CR, LF and CR LF each into one paragraph separator. Example:
   * "a\r\nb" gives a, separator, b.
   */
  public String getTbText() {
    StringBuffer sb = new StringBuffer();
    char[] cb = new char[tb.size()];
    tb.getChars(cb);
    boolean flg = false;
    for (int i=0; i<cb.length; i++) {
      switch (cb[i]) {
      case 0x0a :
        // An LF right after a CR is skipped; a lone LF falls through to the CR case and becomes a
        // separator.
        if (flg) {
          flg = false;
          break;
        }
      case 0x0d :
        sb.append(cParaSepa);
        if (0x0d == cb[i]) flg = true;
        break;
      default :
        flg = false;
        sb.append(cb[i]);
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Steps the mode forward or back, skipping modes disabled in bIMode, wrapping within 0..6 on E61
   * or in ten-key mode and within 0..4 elsewhere, then commits any running conversion.
   */
  private void changeMode(boolean bFwd) {
    if (bFwd) {
			if(bShift) {
				iMode = 2;
      	iShift = 0;
			} else {
      	iMode++;
			}
      // Disabled modes 3 to 6 are skipped before the wrap, disabled modes 0 and 1 after it.
      // Example with bIMode 0x01 on a non-E61: 4 goes to 5, wraps to 0, then skips to 1.
      if (3 == iMode && 0 != (bIMode & 0x04)) iMode++;
      if (4 == iMode && 0 != (bIMode & 0x08)) iMode++;
      if (5 == iMode && 0 != (bIMode & 0x10)) iMode++;
      if (6 == iMode && 0 != (bIMode & 0x20)) iMode++;
      if (bE61 || bTenKeyMode) {
        if (iMode < 0) iMode = 6;
        if (6 < iMode) iMode = 0;
      } else {
        if (iMode < 0) iMode = 4;
        if (4 < iMode) iMode = 0;
      }
      if (0 == iMode && 0 != (bIMode & 0x01)) iMode++;
      if (1 == iMode && 0 != (bIMode & 0x02)) iMode++;
    } else {
      iMode--;
      if (1 == iMode && 0 != (bIMode & 0x02)) iMode--;
      if (0 == iMode && 0 != (bIMode & 0x01)) iMode--;
      if (bE61 || bTenKeyMode) {
        if (iMode < 0) iMode = 6;
        if (6 < iMode) iMode = 0;
      } else {
        if (iMode < 0) iMode = 4;
        if (4 < iMode) iMode = 0;
      }
      if (6 == iMode && 0 != (bIMode & 0x20)) iMode--;
      if (5 == iMode && 0 != (bIMode & 0x10)) iMode--;
      if (4 == iMode && 0 != (bIMode & 0x08)) iMode--;
      if (3 == iMode && 0 != (bIMode & 0x04)) iMode--;
    }

    // Only the current segment is committed here; later segments stay in conversion.
    if (bKJinProc) edit.kjKakutei();
    setSMode();
  }

	private void setSMode() {
	  switch(iMode) {
	  case 0:
	    sMode = "全英";
	    break;
	  case 1:
	    sMode = "半英";
	    break;
	  case 2:
	    sMode = "漢字";
	    break;
	  case 3:
	    sMode = "全カナ";
	    break;
	  case 4:
	    sMode = "半カナ";
	    break;
	  case 5:
	    sMode = bE61 ? "全数記" :"全数";
	    break;
	  case 6:
	    sMode = bE61 ? "半数記" :"半数";
	    break;
	  }
	}

  /**
   * Restores the committed text and the text box from two record stores, only when saving is on
   * and the committed text is still empty.
   */
  private void loadData() {
    RecordStore rsw = null;
    RecordStore rsx = null;
    if ((0 == bTextSave) && (0 == sbKakutei.length())){
      try {
        rsw = RecordStore.openRecordStore("kjKData", false);
		byte [] ba = rsw.getRecord(1);
        if (null != ba) sbKakutei.append(new String(ba, "UTF-8"));
        rsx = RecordStore.openRecordStore("kjCData", false);
		ba = rsx.getRecord(1);
        if (null != ba) tb.insert(new String(ba, "UTF-8"), 0);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
	    try { if (null != rsw) { rsw.closeRecordStore(); }
              if (null != rsx) { rsx.closeRecordStore(); }
        } catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  /**
   * Replaces both stores each time. The committed text is capped by characters, and the text box
   * gets a character budget of (1500 - committed bytes) / 3. Example: 300 committed bytes allow
   * 400 box characters.
   */
  private void storeData() {
    if (0 == bTextSave){
      try {
        try {
          RecordStore.deleteRecordStore("kjKData");
          RecordStore.deleteRecordStore("kjCData");
        } catch (RecordStoreNotFoundException e) {}
        byte [] ba = null;
        RecordStore rsw = RecordStore.openRecordStore("kjKData", true);
        if (sbKakutei.toString().length() > 500) {
          ba = sbKakutei.toString().substring(0, 499).getBytes("UTF-8");
        } else {
          ba = sbKakutei.toString().getBytes("UTF-8");
        }
        rsw.addRecord(ba, 0, ba.length);
        rsw.closeRecordStore();
        rsw = RecordStore.openRecordStore("kjCData", true);
        int len = ((1500-ba.length)/3);
        if((1498 > len) && (len > 0)) {
          if (tb.getString().length() > len) {
            ba = tb.getString().substring(0, len).getBytes("UTF-8");
          } else {
            ba = tb.getString().getBytes("UTF-8");
          }
          rsw.addRecord(ba, 0, ba.length);
        }
        rsw.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Canvas that turns key presses into edits of the MIDlet's buffers and draws the committed text,
   * the pending kana, the candidate and the candidate list.
   */
  public static class EditScreen extends Canvas {
    /**
     * ifh is the line height; ifw holds the width of the character last measured.
     */
    private int ifh,ifw,ifw2,ifw3;
    /**
     * iCx, iCy mark the drawn cursor; iIx, iIy the point where pending kana are drawn; iKakuteiLen
     * the committed length at the last layout.
     */
    private int iX,iY,iCx,iCy,iIx,iIy,iKakuteiLen;
    private int iLeft,iRight,iUp,iDown,iLeftBt,iRightBt,iUpBt,iDownBt;
    private char cMoji;
    private boolean bInit;
    /**
     * bRepeat marks a key press delivered by keyRepeated, so toggle keys act only on real presses.
     */
    private boolean bRepeat;
	private boolean bRepeatProcess;
    private byte[] bAr;
    private String sShiftIndicator;
    private String sTenKeyMode;
    /**
     * The last repeated key and how many repeats it has had in a row.
     */
    private int iRepeatedKey;
    private int iRepeatedKeyCount;
    private final KKJConv outer;

    public EditScreen(KKJConv conv){
      super();
      outer=conv;
      bInit = true;
      bRepeat = false;
      bRepeatProcess = false;
      sShiftIndicator = "";
      sTenKeyMode = "F";
      iRepeatedKey = 0;
      iRepeatedKeyCount = 0;
      // Font size setting: 0 large, 2 small, anything else medium.
      switch(outer.bKJFont){
        case 2:
        outer.font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        break;
        case 0:
        outer.font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        break;
        default:
        outer.font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        break;
      }
      iWidth = getWidth();
      iHeight= getHeight();
      ifh    = outer.font.getHeight();
      ifw    = outer.font.charWidth('0');
      ifw2   = outer.font.charWidth('_');
      ifw3   = outer.font.charWidth('＿');
      bAr    = new byte[1];
      // These models get fixed negative arrow codes; other devices ask the canvas for its arrow
      // key codes.
      if(outer.bSonyEricsson || outer.bE7_00 || outer.bN97mini){
        iLeft = -3;
        iRight = -4;
        iUp = -1;
        iDown = -2;
      }else{
        iLeft = getKeyCode(Canvas.LEFT);
        iRight = getKeyCode(Canvas.RIGHT);
        iUp = getKeyCode(Canvas.UP);
        iDown = getKeyCode(Canvas.DOWN);
      }
      // Fixed alternate arrow codes checked alongside the device codes.
      iLeftBt = 63495;
      iRightBt= 63496;
      iUpBt   = 63497;
      iDownBt = 63498;
    }

	/**
	 * Once a key has repeated more than 10 times, the key-assist mode key does its long-press
	 * action once per hold: one mode step back, then replace the text box with the text. '#'
	 * is never auto-repeated.
	 */
	public void keyRepeated(int keyCode){
		if (keyCode == iRepeatedKey) {
			++iRepeatedKeyCount;
			if (10<iRepeatedKeyCount && !bRepeatProcess) {
				bRepeatProcess = true;
				if(outer.bSonyEricssonKeyAssist && (-10 == keyCode || 63562 == keyCode)) {
					outer.changeMode(false);
					outer.dispTb(3);
				}
			}
		}
		if (KEY_POUND != keyCode) {
		 	bRepeat = true;
			keyPressed(keyCode);
		}
		// Stored after the check, so the count grows only while the same key keeps repeating.
		iRepeatedKey = keyCode;
	}
	/**
	 * Resets the long-press counter and clears whichever held modifier was released.
	 */
	public void keyReleased(int keyCode){
		iRepeatedKeyCount = 0;
		bRepeatProcess = false;
    if(-50 == keyCode || 137 == keyCode) {
			outer.bShiftPressing  = false;
    } else if (-53 == keyCode) {
    	outer.bCtrlPressing = false;
    } else if (-54 == keyCode) {
    	outer.bSymPressing = false;
    }
	}

  /**
   * Ten-key layout: digits insert only in modes 5 and 6, backspace deletes the committed character
   * before the cursor, '#' steps the mode, '*' opens the symbol panel and arrows move the cursor
   * or the segment end.
   */
  public void keyPressedTen(int keyCode){
    if((KEY_NUM0 <= keyCode  && keyCode <= KEY_NUM9)) {
      switch (outer.iMode) {
        case 5:
          zenkaku(keyCode);
          break;
        case 6:
          bAr[0] = (byte)keyCode;
          insKakutei(new String(bAr));
          break;
        default:
      }
    } else if(8 == keyCode || -8 == keyCode){
      if (0 <= outer.iKakuteiPos) {
        outer.sbKakutei.deleteCharAt(outer.iKakuteiPos);
        outer.iKakuteiPos -= 1;
      }
    } else if(KEY_POUND == keyCode) {
      outer.changeMode(true);
    } else if(KEY_STAR == keyCode) {
      outer.iKigouPanel+=1;
      if (outer.iKigouPanel>1) outer.iKigouPanel=0;
      disp.setCurrent(sp);
    } else if(!outer.bKJinProc && (keyCode == iLeft || keyCode == iLeftBt)
         && (0 == outer.sbHiragana.length())) {
      if (outer.iKakuteiPos >= 0) outer.iKakuteiPos -= 1;
    } else if(!outer.bKJinProc && (keyCode == iRight || keyCode == iRightBt)
         && (0 == outer.sbHiragana.length())) {
      if (outer.iKakuteiPos < outer.sbKakutei.length()-1)
        outer.iKakuteiPos += 1;
    } else if(!outer.bKJinProc && (keyCode == iUp || keyCode == iUpBt || (outer.bSonyEricsson && -38 == keyCode))
         && (0 == outer.sbHiragana.length())) {
      cursMove(true);
    } else if(!outer.bKJinProc && (keyCode == iDown || keyCode == iDownBt || (outer.bSonyEricsson && -39 == keyCode))
         && (0 == outer.sbHiragana.length())) {
      cursMove(false);
    } else if (outer.bKJinProc && (keyCode == iLeft || keyCode == iLeftBt)
            && (0 < outer.sbHiragana.length())) {
      // Left shrinks the segment end and wraps to the end of the reading once the segment is one
      // character long.
      if (outer.iHiraStart < outer.iHiraEnd) {
        outer.iHiraEnd -= 1;
      } else {
        outer.iHiraEnd = outer.sbHiragana.length() - 1;
      }
      outer.bNeedSetWord = true;
      kjHenkan(true);
    } else if (outer.bKJinProc && (keyCode == iRight || keyCode == iRightBt)
            && (0 < outer.sbHiragana.length())) {
      if (outer.iHiraEnd < outer.sbHiragana.length()-1) {
        outer.iHiraEnd += 1;
      } else {
        outer.iHiraEnd = outer.iHiraStart;
      }
      outer.bNeedSetWord = true;
      kjHenkan(true);
    }
  }
  
    /**
     * Rewrites the key code for held modifiers and device layouts, then picks exactly one action
     * by the first matching branch; the branch order decides what a key means.
     */
    public void keyPressed(int key) {
      int keyCode = key;   
      if(outer.bTenKeyMode) {
        keyPressedTen(keyCode);
        bRepeat = false;
        repaint();
        return;
      }
      if (outer.bCtrlPressing) {
        // With Ctrl held, letters become control codes 1 to 26. Example: 'h' (104) becomes 8 and
        // acts as backspace.
        if (97 <= keyCode && keyCode <= 122) {
          keyCode = keyCode - 96;
        } else if (65 <= keyCode && keyCode <= 90) {
          keyCode = keyCode - 64;
        }
      }
      if(outer.bSymPressing) {
        // With Sym held, b, f, h and t become down, left, right and up, and g becomes -5, which
        // acts as Enter.
        switch(keyCode){
          case 66:
          case 98:
            keyCode = iDown;
            break;
          case 70:
          case 102:
            keyCode = iLeft;
            break;
          case 71:
          case 103:
            keyCode = -5;
            break;
          case 72:
          case 104:
            keyCode = iRight;
            break;
          case 84:
          case 116:
            keyCode = iUp;
            break;
        }
      }
      outer.bShift=false;
      // Plain backspace (8 without shift) or -8 first cancels a running conversion, then removes
      // the last pending character, then the committed character before the cursor.
      if((!outer.bShiftPressing && 1 != outer.iShift && 8 == keyCode) || -8 == keyCode) {
        if(outer.bKJinProc){
          outer.bListConvMode = outer.bKJinProc = false;
        } else {
          if(0 < outer.sbRomaji.length()) {
            outer.sbRomaji.deleteCharAt(outer.sbRomaji.length() - 1);
            // Small kana count as part of the previous kana's romaji, so rbuff removes differently
            // for them.
            switch (outer.sbHiragana.charAt(outer.sbHiragana.length()-1)){
              case 'ぁ':
              case 'ぃ':
              case 'ぅ':
              case 'ぇ':
              case 'ぉ':
              case 'ゃ':
              case 'ゅ':
              case 'ょ':
              outer.rbuff.deleteLast(true);
              break;
              default:
              outer.rbuff.deleteLast(false);
            }
          }
          if(0 < outer.sbHiragana.length()) {
            outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
            // When the last finished kana was removed, iHiraPos moves to the new last character
            // and steps back once more if that is a pending romaji letter. Example: "k、" with
            // iHiraPos 1 becomes "k" with iHiraPos -1.
            if(outer.iHiraPos >= outer.sbHiragana.length()){
              outer.iHiraPos = outer.sbHiragana.length() - 1;
              if(outer.iHiraPos >= 0) {
                switch (outer.sbHiragana.charAt(outer.iHiraPos)){
                  case 'B':
                  case 'D':
                  case 'F':
                  case 'G':
                  case 'H':
                  case 'J':
                  case 'K':
                  case 'L':
                  case 'M':
                  case 'N':
                  case 'P':
                  case 'R':
                  case 'S':
                  case 'T':
                  case 'V':
                  case 'W':
                  case 'X':
                  case 'Y':
                  case 'Z':
                  case 'b':
                  case 'd':
                  case 'f':
                  case 'g':
                  case 'h':
                  case 'j':
                  case 'k':
                  case 'l':
                  case 'm':
                  case 'n':
                  case 'p':
                  case 'r':
                  case 's':
                  case 't':
                  case 'v':
                  case 'w':
                  case 'x':
                  case 'y':
                  case 'z':
                    outer.iHiraPos -=1;
                    break;
                }
              }
            }
            // With no kana left, romaji buffers are emptied so they cannot drift from sbHiragana.
            if (0 == outer.sbHiragana.length()) {
              outer.sbRomaji.delete(0, outer.sbRomaji.length());
              outer.rbuff.deleteAll();
            }
          } else if(0 <= outer.iKakuteiPos) {
            outer.sbKakutei.deleteCharAt(outer.iKakuteiPos);
            outer.iKakuteiPos -= 1;
          }
        }
      } else if(-53 == keyCode) {
        outer.bCtrlPressing = true;
      } else if(-54 == keyCode) {
        outer.bSymPressing = true;
      } else if(-50 == keyCode || 137 == keyCode) {
        outer.bShift=true;
        outer.bShiftPressing = true;
        // Only real presses of -50 cycle the shift state 0, 1, 2, 0; key 137 only sets the held
        // flag.
        if(!bRepeat && -50 == keyCode) {
          outer.iShift+=1;
          if(2 < outer.iShift){
            outer.iShift = 0;
          }
        }
        if(!bRepeat && outer.bBB && 2 == outer.iMode) outer.bBLShift = !outer.bBLShift;
      } else if(outer.bE61 && 5 > outer.iMode && -10 == keyCode){
        // E61 number lock cycles 0, 1, 2 in modes below 5.
        if(!bRepeat) outer.iE61NumLock++;
        if(2 < outer.iE61NumLock) outer.iE61NumLock = 0;
      } else if((!bRepeat && (-11 == keyCode || (outer.bSonyEricssonKeyAssist && 
                               (-10 == keyCode || 63562 == keyCode))))) {
        outer.changeMode(true);
      }else if(!bRepeat && keyCode == outer.iInsKey) {
        outer.dispTb(1);
      }else if(!bRepeat && keyCode == outer.iAddKey) {
        outer.dispTb(2);
      }else if(!bRepeat && keyCode == outer.iCopyKey) {
        outer.dispTb(3);
      }else if(!bRepeat && keyCode == outer.iModeKey) {
        outer.changeMode(true);
      }else if(!bRepeat && keyCode == outer.iKJModeKey) {
        outer.iMode = 2;
        if (outer.bKJinProc) kjKakutei();
        outer.setSMode();
      }else if(!bRepeat && keyCode == outer.iQuickLoadKey) {
        outer.quickFile(false);
      }else if(!bRepeat && keyCode == outer.iQuickSaveKey) {
        outer.quickFile(true);
      }else if(!outer.bKJinProc && (
                (!outer.bBB && keyCode == iLeft) || keyCode == iLeftBt ||
                (outer.bBB && keyCode == iUp)
               ) && (0 == outer.sbHiragana.length())) {
        if (outer.iKakuteiPos >= 0) outer.iKakuteiPos -= 1;
      }else if(!outer.bKJinProc && (
                (!outer.bBB && keyCode == iRight) || keyCode == iRightBt ||
                (outer.bBB && keyCode == iDown)
               ) && (0 == outer.sbHiragana.length())) {
        if (outer.iKakuteiPos < outer.sbKakutei.length()-1) outer.iKakuteiPos += 1;
      }else if(!outer.bKJinProc && (
                (!outer.bBB && keyCode == iUp) || keyCode == iUpBt || 
                ((outer.bBB && keyCode == iLeft) || 
                 (outer.bSonyEricsson && -38 == keyCode))
               ) && (0 == outer.sbHiragana.length())) {
        cursMove(true);
      }else if(!outer.bKJinProc && (
                (!outer.bBB && keyCode == iDown) || keyCode == iDownBt ||
                ((outer.bBB && keyCode == iRight) || 
                 (outer.bSonyEricsson && -39 == keyCode))
               ) && (0 == outer.sbHiragana.length())) {
        cursMove(false);
      }else if( !outer.bKJinProc && 
                (keyCode == 127 || ((outer.bShiftPressing || 1 == outer.iShift) && 8 == keyCode))
                  && (0 == outer.sbHiragana.length())) {
        if(outer.sbKakutei.length()> outer.iKakuteiPos+1){
          outer.sbKakutei.deleteCharAt(outer.iKakuteiPos + 1);
        }
        if(1 == outer.iShift) outer.iShift = 0;
        outer.bBLShift = false;
        outer.bInputInhibit=false;
      } else if (outer.bKJinProc && (
                  (!outer.bBB && keyCode == iLeft) || keyCode == iLeftBt ||
                  (outer.bBB && keyCode == iUp)
                 ) && (0 < outer.sbHiragana.length())) {
        if (outer.iHiraStart < outer.iHiraEnd) {
          outer.iHiraEnd -= 1;
        } else {
          outer.iHiraEnd = outer.sbHiragana.length() - 1;
        }
        outer.bNeedSetWord = true;
        kjHenkan(true);
      } else if (outer.bKJinProc && (
                  (!outer.bBB && keyCode == iRight) || keyCode == iRightBt ||
                  (outer.bBB && keyCode == iDown)
                 ) && (0 < outer.sbHiragana.length())) {
        if (outer.iHiraEnd < outer.sbHiragana.length()-1) {
          outer.iHiraEnd += 1;
        } else {
          outer.iHiraEnd = outer.iHiraStart;
        }
        outer.bNeedSetWord = true;
        kjHenkan(true);
      }else{
        // Ideographic comma and full stop become ',' and '.', and full-width ASCII 65281..65374
        // becomes 33..126. Example: 65313 becomes 65 ('A').
        if(12289 == keyCode) { keyCode = 44;
        } else if(12290 == keyCode) { keyCode = 46;
        } else if(65280 < keyCode && keyCode < 65375){
          keyCode = keyCode - 65248;
        }
        if(outer.bE61){
          if(5 > outer.iMode && 0 >= outer.iE61NumLock) {
            if(outer.bE61old) keyCode = e61key(keyCode);
          } else {
            keyCode = e61key2(keyCode);
          }
        } else if(outer.bFreedom){
          keyCode = freedomMini(keyCode);
        }
        // Key -10 becomes '-' except in E61 letter modes or with key assist, where it has other
        // roles above.
        if((!(outer.bE61) || 5 <= outer.iMode) && !outer.bSonyEricssonKeyAssist 
             && -10 == keyCode) keyCode=45;
        // In E61 number lock, space becomes '-' and is marked so romajiConv still treats it as a
        // long vowel mark.
        if( 0 < outer.iE61NumLock && 32 == keyCode){
          outer.bE61Num2dConv=true;
            keyCode = 45;
        } else {
          outer.bE61Num2dConv=false;
        }
        // In modes 0 to 2, strict shift mode lowers capitals typed without shift, and shift or
        // caps raises lower case letters. Example: 'a' (97) & 0xdf gives 65.
        if((outer.iMode < 3) && (65 <= keyCode)) {
          if(keyCode<=90) {
            if(outer.bStrictShiftMode && 0 == outer.iShift) {
              keyCode |= 0x20;
            }
          } else if(97 <= keyCode && keyCode <= 122) {
            if(outer.iShift > 0 && outer.iShift < 3) {
              keyCode &= 0xdf;
            }
          }
        }
        if(10 == keyCode || 13 == keyCode || 
			    -5 == keyCode || -42 == keyCode ||
           (outer.bN97mini || outer.bE7_00) && keyCode == 64
		        ){
          // In kana and kanji modes Enter commits the conversion, or commits pending kana, or
          // inserts a paragraph separator when nothing is pending; other modes always insert a
          // separator.
          if ((2 <= outer.iMode && outer.iMode <= 4)) {
            if (outer.bKJinProc) {
              kjKakutei();
            } else {
              if (0 == outer.sbHiragana.length()) {
                outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.cParaSepa);
              } else {
                outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString());
                int iTemp = outer.sbHiragana.length();
                // The pending text is inserted, so the cursor moves by its length, split as len-1
                // here and 1 below.
                outer.iKakuteiPos += iTemp-1;
                outer.sbHiragana.delete(0, iTemp);
                outer.iHiraPos     = -1;
                outer.sbRomaji.delete(0, outer.sbRomaji.length());
                outer.rbuff.deleteAll();
              }
              outer.iKakuteiPos += 1;
            }
          } else {
            outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.cParaSepa);
            outer.iKakuteiPos+=1;
          }
        } else if (null != sp && (outer.iSpChr == keyCode || 47 == keyCode ) && outer.iMode < 5) {
            outer.iKigouPanel+=1;
            if (outer.iKigouPanel>1) outer.iKigouPanel=0;
            disp.setCurrent(sp);
        } else if(32 <= keyCode && keyCode <= 255){
          if(1 < outer.iMode && outer.iMode < 5) {
            // In kanji mode space converts pending kana, backward when one-shot shift is on; with
            // nothing pending it inserts a full-width space with shift, a plain space otherwise.
            if (2 == outer.iMode && 32 == keyCode) {
              if(0 < outer.sbHiragana.length()) {
                kjHenkan(1 != outer.iShift);
              } else {
                if ((!outer.bBB && (1 == outer.iShift || outer.bShiftPressing)) 
                     || (outer.bBB && outer.bBLShift)) {
                  outer.sbKakutei.insert(outer.iKakuteiPos + 1, "　");
				        } else {
                  outer.sbKakutei.insert(outer.iKakuteiPos + 1, " ");
                }
                outer.iKakuteiPos += 1;
              }
            } else {
              // Typing a new character commits a running conversion before the key is added as
              // romaji.
              if(outer.bKJinProc){
                kjKakutei();
              }
              romajiConv(keyCode);
            }
          } else {
            if (0 == outer.iMode || 5 == outer.iMode) {
              zenkaku(keyCode);
            } else {
              bAr[0] = (byte)keyCode;
              insKakutei(new String(bAr));
            }
          }
        } else {
          // Codes outside 32..255 in kanji mode: up shows the previous candidate, down the next.
          if((2 == outer.iMode) &&
             (iUp == keyCode || iUpBt == keyCode || 
             (outer.bSonyEricsson && -38 == keyCode))) {
            kjHenkan(false);
          } else if((2 == outer.iMode) && (iDown == keyCode || iDownBt == keyCode ||
                    (outer.bSonyEricsson && -39 == keyCode))) {
            kjHenkan(true);
          }
        }
        // One-shot shift, one-shot number lock and the left-shift toggle end after any character
        // key.
        if(1 == outer.iShift) outer.iShift = 0;
        if(1 == outer.iE61NumLock) outer.iE61NumLock = 0;
        outer.bBLShift = false;
      }
      bRepeat = false;
      repaint();
    }

    /**
     * Commits pending kana followed by r; the cursor moves by the pending length plus one, so r is
     * one character.
     */
    public void insKakutei(String r){
      outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString() + r);
      int iTemp = outer.sbHiragana.length();
      outer.iKakuteiPos += iTemp + 1;
      outer.iHiraPos     = -1;
      outer.sbHiragana.delete(0, iTemp);
    }

    /**
     * Replaces the current segment with the candidate and moves the segment start past it; the
     * rest of the reading becomes the next segment. Example: "かんじへんかん" with segment 0..2 and
     * candidate "漢字" becomes "漢字へんかん" with segment 2..5 holding "へんかん".
     */
    public void kjKakutei(){
      outer.sbHiragana.delete(outer.iHiraStart, outer.iHiraEnd + 1);
      outer.sbHiragana.insert(outer.iHiraStart, outer.sKJKouho);
      outer.iHiraStart += outer.sKJKouho.length();
      outer.iHiraEnd    = outer.sbHiragana.length() - 1;
      outer.sKJKouho    = outer.sbHiragana.toString().substring(outer.iHiraStart, outer.iHiraEnd + 1);
      // Past the end means every segment is done: the whole text is committed, the dictionary
      // learns the choice in the form that matches how it was made, and all pending state is
      // cleared.
      if (outer.iHiraStart > outer.iHiraEnd) {
        outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana);
        outer.iKakuteiPos   += outer.sbHiragana.length();
        if(outer.bCombConvMode) {
          outer.js.kakutei(outer.sHiraganaYomi, outer.sbHiragana.toString());
        } else if(outer.bListConvMode) {
          outer.js.kakutei(outer.iListConvPos);
        } else {
          outer.js.kakutei();
        }
        outer.sbHiragana.delete(0, outer.sbHiragana.length());
        outer.iHiraPos     = -1;
        outer.sbRomaji.delete(0, outer.sbRomaji.length());
        outer.rbuff.deleteAll();
        outer.bListConvMode = outer.bKJinProc   = false;
      } else{
        outer.bNeedSetWord = true;
          outer.bListConvMode = false;
      }
    }

    /**
     * Starts or continues a conversion and moves to the next or previous candidate; with no
     * pending kana it does nothing.
     */
    public void kjHenkan(boolean next){
      if(0 < outer.sbHiragana.length()){
        if(!outer.bKJinProc){
          // A trailing 'n' or 'N' (lowered with 0x20 to 110) becomes ん before the reading is
          // saved.
          if((outer.sbHiragana.charAt(outer.sbHiragana.length() - 1) | 0x20) ==  110) {
            outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
            outer.sbHiragana.append("ん");
          }
          outer.sHiraganaYomi = outer.sbHiragana.toString();
          outer.iHiraStart    = 0;
          outer.iHiraEnd      = outer.sbHiragana.length() - 1;
          outer.bNeedSetWord  = true;
          outer.bKJinProc     = true;
        }
        if(outer.bNeedSetWord){
          // The whole reading is sent with its romaji; a partial segment is sent alone with empty
          // romaji and marks combined mode.
          if ((0 == outer.iHiraStart) && (outer.iHiraEnd == outer.sbHiragana.length() - 1)) {
            outer.js.setWord(outer.sbHiragana.toString(), outer.rbuff.toString());
            outer.bCombConvMode = false;
          } else{
            outer.js.setWord(outer.sbHiragana.toString().substring(outer.iHiraStart, outer.iHiraEnd + 1), "");
            outer.bCombConvMode = true;
          }
          outer.iConvCount   = 0;
          outer.bNeedSetWord = outer.bListConvMode   = false;
        }
        if(next) {
          if(outer.bListConvMode){
            outer.iListConvPos++;
            if(outer.iListConvPos >= outer.saListConv.length) outer.iListConvPos = 0;
          } else {
            outer.sKJKouho = outer.js.getNext();
            outer.iConvCount++;
            // After bListConv forward steps the list opens. Example: with 3, the first two presses
            // show candidates inline and the third loads every candidate into saListConv.
            if ( 0 != outer.bListConv && outer.iConvCount >= outer.bListConv){
              outer.bListConvMode = true;
              outer.iListConvPos = outer.js.getCurrentSeq();
              outer.saListConv   = new String[outer.js.getAll()];
              outer.saListConv[0] = outer.js.getFirst();
              for(int k=1; k<outer.saListConv.length; k++){
                outer.saListConv[k] = outer.js.getNext();
              }
              // The list window starts one row above the current candidate, clamped at 0.
              outer.iListConvSt = outer.iListConvPos - 1;
              if (outer.iListConvSt < 0) outer.iListConvSt = 0;
            }
          }
        } else {
          // In list mode backward moves wrap from the first row to the last, as forward moves wrap
          // from the last to the first.
          if(outer.bListConvMode){
            outer.iListConvPos--;
            if(outer.iListConvPos < 0) outer.iListConvPos = outer.saListConv.length - 1;
          } else {
            outer.sKJKouho = outer.js.getPrev();
          }
        }
        if(outer.bListConvMode){
          outer.sKJKouho = outer.saListConv[outer.iListConvPos];
        }
      }
    }

    /**
     * On E61 in number modes or number lock, each lower case letter is replaced by its entry in
     * the loaded table; other codes pass unchanged.
     */
    public int e61key2(int keyCode){
      int newKeyCode = keyCode;
      if(null != outer.baE61spe){
        switch(keyCode){
          case 97:  newKeyCode = outer.baE61spe[ 10];  break;
          case 98:  newKeyCode = outer.baE61spe[ 23];  break;
          case 99:  newKeyCode = outer.baE61spe[ 21];  break;
          case 100: newKeyCode = outer.baE61spe[ 12];  break;
          case 101: newKeyCode = outer.baE61spe[  2];  break;
          case 102: newKeyCode = outer.baE61spe[ 13];  break;
          case 103: newKeyCode = outer.baE61spe[ 14];  break;
          case 104: newKeyCode = outer.baE61spe[ 15];  break;
          case 105: newKeyCode = outer.baE61spe[  7];  break;
          case 106: newKeyCode = outer.baE61spe[ 16];  break;
          case 107: newKeyCode = outer.baE61spe[ 17];  break;
          case 108: newKeyCode = outer.baE61spe[ 18];  break;
          case 109: newKeyCode = outer.baE61spe[ 25];  break;
          case 110: newKeyCode = outer.baE61spe[ 24];  break;
          case 111: newKeyCode = outer.baE61spe[  8];  break;
          case 112: newKeyCode = outer.baE61spe[  9];  break;
          case 113: newKeyCode = outer.baE61spe[  0];  break;
          case 114: newKeyCode = outer.baE61spe[  3];  break;
          case 115: newKeyCode = outer.baE61spe[ 11];  break;
          case 116: newKeyCode = outer.baE61spe[  4];  break;
          case 117: newKeyCode = outer.baE61spe[  6];  break;
          case 118: newKeyCode = outer.baE61spe[ 22];  break;
          case 119: newKeyCode = outer.baE61spe[  1];  break;
          case 120: newKeyCode = outer.baE61spe[ 20];  break;
          case 121: newKeyCode = outer.baE61spe[  5];  break;
          case 122: newKeyCode = outer.baE61spe[ 19];  break;
        }
      }
			return(newKeyCode);
    }

    /**
     * On old E61 firmware in modes 0 to 4, digit and some symbol keys are replaced by fixed letter
     * codes. Example: 48 ('0') becomes 109 ('m').
     */
    public int e61key(int keyCode){
      int newKeyCode = keyCode;
			if(0 <= outer.iMode && outer.iMode <= 4) {
	      switch(keyCode){   
	        case 48: newKeyCode = 109; break;
	        case 49: newKeyCode = 114; break;
	        case 50: newKeyCode = 116; break;
	        case 51: newKeyCode = 121; break;
	        case 52: newKeyCode = 102; break;
	        case 53: newKeyCode = 103; break;
	        case 54: newKeyCode = 104; break;
	        case 55: newKeyCode = 118; break;
	        case 56: newKeyCode =  98; break;
	        case 57: newKeyCode = 110; break;
	        case 8364:newKeyCode=  71; break;
	        case 35: newKeyCode = 106; break;
	        case 42: newKeyCode = 117; break;
	      }
			}
      return(newKeyCode);
    }


    /**
     * Freedom keyboard fixes: '@' and '"' swap, 163 becomes '#', 233 becomes '$', '#' becomes
     * '\\'.
     */
    public int freedomMini(int keyCode){
      int newKeyCode = keyCode;
      switch(keyCode){
        case 64:  newKeyCode = 34; break;
        case 34:  newKeyCode = 64; break;
        case 163: newKeyCode = 35; break;
        case 233: newKeyCode = 36; break;
        case 35:  newKeyCode = 92; break;
      }
      return(newKeyCode);
    }

    /**
     * In modes 0, 3 and 5 maps ASCII punctuation and digits to full-width forms; anything else,
     * and every other mode, gives the single byte as a string.
     */
    public String zenkaku2(int keyCode){
      bAr[0] = (byte)keyCode;
      String r;
      if (0 == outer.iMode || 3 == outer.iMode || 5 == outer.iMode) {
        switch(keyCode) {
          case 33 : r = "！"; break;
          case 34 : r = "”"; break;
          case 35 : r = "＃"; break;
          case 36 : r = "＄"; break;
          case 37 : r = "％"; break;
          case 38 : r = "＆"; break;
          case 39 : r = "’"; break;
          case 40 : r = "（"; break;
          case 41 : r = "）"; break;
          case 42 : r = "＊"; break;
          case 43 : r = "＋"; break;
          case 44 : r = "，"; break;
          case 45 : r = "－"; break;
          case 46 : r = "．"; break;
          case 47 : r = "／"; break;
          case 48 : r = "０"; break;
          case 49 : r = "１"; break;
          case 50 : r = "２"; break;
          case 51 : r = "３"; break;
          case 52 : r = "４"; break;
          case 53 : r = "５"; break;
          case 54 : r = "６"; break;
          case 55 : r = "７"; break;
          case 56 : r = "８"; break;
          case 57 : r = "９"; break;
          case 58 : r = "："; break;
          case 59 : r = "；"; break;
          case 60 : r = "＜"; break;
          case 61 : r = "＝"; break;
          case 62 : r = "＞"; break;
          case 63 : r = "？"; break;
          case 64 : r = "＠"; break;
          case 91 : r = "［"; break;
          case 92 : r = "￥"; break;
          case 93 : r = "］"; break;
          case 94 : r = "＾"; break;
          case 95 : r = "＿"; break;
          case 96 : r = "‘"; break;
          case 123: r = "｛"; break;
          case 124: r = "｜"; break;
          case 125: r = "｝"; break;
          case 126: r = "～"; break;
          default: r = new String(bAr);break;
        }
      } else {
        r = new String(bAr);
      }
      return r;
    }

    /**
     * Full-width output for modes 0 and 5: letters map here, space depends on shift, and other
     * codes go through zenkaku2 before being committed by insKakutei.
     */
    public void zenkaku(int keyCode){
      String r;
		  switch(keyCode){
		    case 65:  r = "Ａ";  break;
		    case 66:  r = "Ｂ";  break;
		    case 67:  r = "Ｃ";  break;
		    case 68:  r = "Ｄ";  break;
		    case 69:  r = "Ｅ";  break;
		    case 70:  r = "Ｆ";  break;
		    case 71:  r = "Ｇ";  break;
		    case 72:  r = "Ｈ";  break;
		    case 73:  r = "Ｉ";  break;
		    case 74:  r = "Ｊ";  break;
		    case 75:  r = "Ｋ";  break;
		    case 76:  r = "Ｌ";  break;
		    case 77:  r = "Ｍ";  break;
		    case 78:  r = "Ｎ";  break;
		    case 79:  r = "Ｏ";  break;
   		  case 80:  r = "Ｐ";  break;
		    case 81:  r = "Ｑ";  break;
		    case 82:  r = "Ｒ";  break;
		    case 83:  r = "Ｓ";  break;
		    case 84:  r = "Ｔ";  break;
		    case 85:  r = "Ｕ";  break;
		    case 86:  r = "Ｖ";  break;
		    case 87:  r = "Ｗ";  break;
		    case 88:  r = "Ｘ";  break;
		    case 89:  r = "Ｙ";  break;
		    case 90:  r = "Ｚ";  break;
		    case 97:  r = "ａ";  break;
		    case 98:  r = "ｂ";  break;
	  	  case 99:  r = "ｃ";  break;
	      case 100: r = "ｄ";  break;
	      case 101: r = "ｅ";  break;
	      case 102: r = "ｆ";  break;
	      case 103: r = "ｇ";  break;
	      case 104: r = "ｈ";  break;
	  	  case 105: r = "ｉ";  break;
	      case 106: r = "ｊ";  break;
	      case 107: r = "ｋ";  break;
	      case 108: r = "ｌ";  break;
	      case 109: r = "ｍ";  break;
	      case 110: r = "ｎ";  break;
		    case 111: r = "ｏ";  break;
		    case 112: r = "ｐ";  break;
		    case 113: r = "ｑ";  break;
		    case 114: r = "ｒ";  break;
		    case 115: r = "ｓ";  break;
		    case 116: r = "ｔ";  break;
		    case 117: r = "ｕ";  break;
		    case 118: r = "ｖ";  break;
		    case 119: r = "ｗ";  break;
		    case 120: r = "ｘ";  break;
		    case 121: r = "ｙ";  break;
		    case 122: r = "ｚ";  break;
		    case 32:
          r = (outer.bShiftPressing || 1 == outer.iShift) ? "　" : " ";
		      break;
		    default: r = zenkaku2(keyCode); break;
		  }
		  
		  insKakutei(r);
		}

    /**
     * Adds one key to the pending reading. Consonants and symbols are appended, and a vowel turns
     * the unfinished letters into kana through the romaji converter. Outside kanji mode, finished
     * kana are committed at once.
     */
    public void romajiConv(int keyCode) {
      boolean bNewChar=true;
      bAr[0] = (byte)keyCode;
      String sMikakutei, sNewChar;
      // key2 is the lower case form, so capital vowels count as vowels too.
      int key2 = keyCode | 0x20;
      sNewChar  = new String(bAr);
      outer.sbRomaji.append(sNewChar);
      outer.rbuff.append(sNewChar);
      // sMikakutei holds the letters after the last finished kana.
      sMikakutei = outer.sbHiragana.toString().substring(outer.iHiraPos + 1);
      if ( ('a' != key2) && 
           ('i' != key2)  && 
           ('u' != key2) && 
           ('e' != key2) && 
           ('o' != key2) ) {
        if(' ' == keyCode) {
          // Space appends a half-width space in mode 4 or without shift, a full-width space
          // otherwise; each punctuation branch below uses the half-width form in mode 4.
          if (4 == outer.iMode || (!outer.bShiftPressing && 1 != outer.iShift)) {
            outer.sbHiragana.append(" ");
          } else {
            outer.sbHiragana.append("　");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(',' == keyCode && !outer.bBB) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("､");
          } else {
            outer.sbHiragana.append("、");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if('-' == keyCode && !outer.bBB && ((0 == outer.iE61NumLock) || 
                   (outer.bE61Num2dConv && 0 < outer.iE61NumLock))) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("ｰ");
          } else {
            outer.sbHiragana.append("ー");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if('.' == keyCode && !outer.bBB) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｡");
          } else {
            outer.sbHiragana.append("。");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if('[' == keyCode && !outer.bBB) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｢");
          } else {
            outer.sbHiragana.append("「");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(']' == keyCode && !outer.bBB) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｣");
          } else {
            outer.sbHiragana.append("」");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if('<' == keyCode && outer.bE61old) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("<");
          } else {
            outer.sbHiragana.append("「");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if('>' == keyCode && outer.bE61old) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append(">");
          } else {
            outer.sbHiragana.append("」");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(outer.bBB && outer.bBLShift && 'm' == keyCode) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｡");
          } else {
            outer.sbHiragana.append("。");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(outer.bBB && outer.bBLShift && 'n' == keyCode) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("､");
          } else {
            outer.sbHiragana.append("、");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(outer.bBB && outer.bBLShift && 't' == keyCode) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｢");
          } else {
            outer.sbHiragana.append("「");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(outer.bBB && outer.bBLShift && 'y' == keyCode) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｣");
          } else {
            outer.sbHiragana.append("」");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(231 == keyCode && outer.bE61 && !outer.bE61old) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｢");
          } else {
            outer.sbHiragana.append("「");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else if(61441 == keyCode && outer.bE61 && !outer.bE61old) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("｣");
          } else {
            outer.sbHiragana.append("」");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        } else {
          sNewChar = zenkaku2(keyCode);
          if(0 < sMikakutei.length()) {
            // A pending 'n' followed by a consonant other than 'y' becomes ん (ン or ﾝ by mode); a
            // second 'n' is absorbed. Example: "n" then "k" gives "んk", "n" then "n" gives "ん".
            if (( 'y' != key2 ) && (sMikakutei.substring(sMikakutei.length() - 1).toLowerCase().equals("n"))) {
              outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
              if (4 == outer.iMode) {
                outer.sbHiragana.append("ﾝ");
              } else if (3 == outer.iMode) {
                outer.sbHiragana.append("ン");
              } else {
                outer.sbHiragana.append("ん");
              }
              outer.iHiraPos = outer.sbHiragana.length() - 1;
              if ('n' != key2) outer.sbHiragana.append(sNewChar);
            } else if (0 == sNewChar.compareTo(sMikakutei.substring(sMikakutei.length() - 1))) {
              outer.sbHiragana.deleteCharAt(outer.sbHiragana.length() - 1);
              if (4 == outer.iMode) {
                outer.sbHiragana.append("ｯ" + sNewChar);
              } else if (3 == outer.iMode) {
                outer.sbHiragana.append("ッ" + sNewChar);
              } else {
                outer.sbHiragana.append("っ" + sNewChar);
              }
              outer.iHiraPos = outer.sbHiragana.length() - 2;
            } else  {
              outer.sbHiragana.append(sNewChar);
              bNewChar=false;
            }
          } else {
            outer.sbHiragana.append(sNewChar);
            bNewChar=false;
            // A non-letter typed with nothing pending counts as finished at once.
            if(('a' > key2) || (key2 > 'z')) outer.iHiraPos=outer.sbHiragana.length()-1;
          }
        }
      } else {
        if(outer.bBB && outer.bBLShift && 'u' == key2) {
          if (4 == outer.iMode) {
            outer.sbHiragana.append("ｰ");
          } else {
            outer.sbHiragana.append("ー");
          }
          outer.iHiraPos=outer.sbHiragana.length()-1;
        }else{
          // The converter gets the mode offset (0 kanji, 1 full katakana, 2 half katakana) and the
          // letters plus the vowel; its result replaces the unfinished letters.
          String result = outer.rconv.getMoji(outer.iMode - 2, sMikakutei + sNewChar);
          outer.sbHiragana.delete(outer.iHiraPos + 1, outer.sbHiragana.length());
          outer.sbHiragana.append(result);
          outer.iHiraPos=outer.sbHiragana.length()-1;
        }
      }
      // A space in the romaji buffers marks where a completed kana ends; branches that only append
      // a letter skip it.
      if (bNewChar) {
        outer.sbRomaji.append(' ');
        outer.rbuff.append(' ');
      }
      // In non-kanji modes, once no letters are unfinished, the pending kana are committed.
      if((2 != outer.iMode) && (outer.iHiraPos == outer.sbHiragana.length()-1)) {
        outer.sbKakutei.insert(outer.iKakuteiPos + 1, outer.sbHiragana.toString());
        int iTemp = outer.sbHiragana.length();
        outer.iKakuteiPos += iTemp;
        outer.sbHiragana.delete(0, iTemp);
        outer.iHiraPos     = -1;
        outer.sbRomaji.delete(0, outer.sbRomaji.length());
        outer.rbuff.deleteAll();
      }
      outer.bBLShift = false;
    }

    /**
     * Moves the cursor one visual line up or down, to the first character whose right edge reaches
     * the cursor's x. It lays characters out like paint. If the position does not change, it jumps
     * to the start or the end of the text.
     */
    protected void cursMove(boolean up){
      int iPos = 0, iPos2 = 0;
      boolean bFlg = false, bFlg2 = false, bFlg3 = false;
      iCx      = 0;
      int initialKakuteiPos = outer.iKakuteiPos;
      // Up with the cursor at the start and the view at the top has nowhere to go.
      if(up && 0 > outer.iKakuteiPos && 0 == outer.iScreenPos) return;
      int i = up ? 0 : outer.iScreenPos;
      iKakuteiLen = outer.sbKakutei.length();
      iX = outer.iMargin;
      while(i <= iKakuteiLen) {
        if(i == outer.iKakuteiPos+1) {
          iCx=iX;
          if(up) {
            // Going up, the scan restarts at the start of the previous line; from the left margin
            // it starts one character earlier.
            i = (iX == outer.iMargin) ? iPos -1 : iPos;
            if(0 > i) i = 0;
            iX = outer.iMargin;
            bFlg2 = true;
          }
          bFlg = true;
        }
        if (i < iKakuteiLen) {
          cMoji = outer.sbKakutei.charAt(i);
          if(outer.cParaSepa == cMoji) {
            System.out.print("if cParaSepa== ");
            iX = outer.iMargin;
            // On each line break bFlg3 and bFlg2 shift along, so the scan can tell it has reached
            // the target line and then passed its end.
            bFlg3 = bFlg2;
            bFlg2 = bFlg;
            iPos = iPos2;
            iPos2 = i + 1;
          } else {
            ifw = outer.font.charWidth(cMoji);
            if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
              System.out.print("if iWidth ");
              iX = outer.iMargin;
              bFlg3 = bFlg2;
              bFlg2 = bFlg;
              iPos = iPos2;
              iPos2 = i;
            }
            iX += ifw;
          }
          if(bFlg2) {
      	    if(iCx <= iX) {
              outer.iKakuteiPos = i;
              break;
            } else if(bFlg3) {
              outer.iKakuteiPos = i-1;
              break;
            }
          }
        } else {
          if(bFlg2) outer.iKakuteiPos = i-1;
          break;
        }
        i ++;
      }
      if(initialKakuteiPos == outer.iKakuteiPos){
        outer.iKakuteiPos = up ? -1 : iKakuteiLen-1;
      }
    }

    /**
     * Keeps iScreenPos so the cursor's line is visible, using the same wrapping as paint; it
     * relies on iKakuteiLen set by paint just before.
     */
    public void setScreenPos(){
      iX = outer.iMargin;
      // When the cursor is above the view, the view restarts at the line that holds the cursor,
      // found by laying out from the first character.
      if (outer.iScreenPos > outer.iKakuteiPos) {
        outer.iScreenPos = 0;
          for(int i=0; iKakuteiLen > i && outer.iKakuteiPos >= i; i++) {
            cMoji = outer.sbKakutei.charAt(i);
            if(outer.cParaSepa == cMoji) {
              outer.iScreenPos = i+1;
              iX = outer.iMargin;
            } else {
              ifw = outer.font.charWidth(cMoji);
              if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
                outer.iScreenPos = i;
                iX = outer.iMargin;
              }
              iX += ifw;
            }
          }
        return;
      }
      int i, iPos;
      // iY starts one line down because the top line is the title.
      iY = ifh;
      boolean bFlg = true;
      iPos = i = outer.iScreenPos;
      while(iKakuteiLen > i && outer.iKakuteiPos >= i) {
        cMoji = outer.sbKakutei.charAt(i);
        if(outer.cParaSepa == cMoji) {
          iX = outer.iMargin;
          if(bFlg) {
            bFlg = false;
            iPos = i+1;
          }
          iY += ifh;
          // When the next line would fall off the bottom, the view moves to the start of its
          // second line and the walk restarts there.
          if(KKJConv.iHeight < iY + ifh) {
            i = iPos;
            outer.iScreenPos = i;
            iY = ifh;
            bFlg = true;
            continue;
          }
        } else {
          ifw = outer.font.charWidth(cMoji);
          if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
            iX = outer.iMargin;
            if(bFlg) {
              bFlg = false;
              iPos = i;
            }
            iY += ifh;
            if(KKJConv.iHeight < iY + ifh) {
              i = iPos;
              outer.iScreenPos = i;
              iY = ifh;
              bFlg = true;
              continue;
            }
          }
          iX += ifw;
        }
        i++;
      }
    }

    /**
     * Draws the title, mode and shift indicator, the committed text from iScreenPos, the cursor
     * bar, the pending kana inverted with the candidate underlined, and the candidate list when
     * open.
     */
    public void paint(Graphics g){
      boolean bRepaint = false;
      iWidth = getWidth();
      iHeight= getHeight();
      iKakuteiLen = outer.sbKakutei.length();
      setScreenPos();
      g.setFont(outer.font);
      g.setColor(outer.iBGColor);
      g.fillRect(0,0, iWidth, iHeight);
      g.setColor(outer.iFontColor);
      // A line under the title shows that text lies above the view.
      if (outer.iScreenPos > 0) g.fillRect(outer.iMargin, ifh-1, iWidth - outer.iMargin - outer.iMargin, 1);
      g.setColor(outer.iTitleColor);
      g.drawString("漢字入力画面 "+iKakuteiLen, outer.iMargin, 0, Graphics.TOP | Graphics.LEFT);
      g.drawString(""+outer.sMode+sTenKeyMode, iWidth - outer.font.stringWidth(""+outer.sMode+sTenKeyMode) - outer.iMargin, 0, Graphics.TOP | Graphics.LEFT);
      sShiftIndicator = "";
      if (outer.bBB && 2 == outer.iMode && outer.bBLShift) {
        sShiftIndicator = "LeftShift";
      } else if (1 == outer.iShift && 0 == outer.iE61NumLock) {
        sShiftIndicator = "shift";
      } else if (2 == outer.iShift && 0 == outer.iE61NumLock) {
        sShiftIndicator = "CAPS";
      } else if (1 == outer.iE61NumLock) {
        sShiftIndicator = "Num";
      } else if (2 == outer.iE61NumLock) {
        sShiftIndicator = "NumLk";
      }
      g.drawString(sShiftIndicator, iWidth - outer.font.stringWidth(sShiftIndicator+" "+outer.sMode+sTenKeyMode) - outer.iMargin
      , 0, Graphics.TOP | Graphics.LEFT);

      g.setColor(outer.iFontColor);
      iX = iCx = iIx = outer.iMargin;
      iY = iCy = iIy = ifh;
      // iSaveScreenPos records where the second visible line starts, the new view start if pending
      // kana overflow.
      int iSaveScreenPos = 0;
      outer.bInputInhibit=false;
      for(int i=outer.iScreenPos; i<= iKakuteiLen; i++) {
        // The pending kana are drawn where the character after the cursor would start.
        if(i == outer.iKakuteiPos+1) {
          iIx=iX;
          iIy=iY;
        }
        if(iKakuteiLen <= i) break;
        cMoji = outer.sbKakutei.charAt(i);
        if(outer.cParaSepa == cMoji) {
          iX = outer.iMargin;
          iY += ifh;
          if (0 == iSaveScreenPos) iSaveScreenPos=i+1;
          if(KKJConv.iHeight < iY + ifh) {
            outer.bInputInhibit=true;
            break;
          }
        } else {
          ifw = outer.font.charWidth(cMoji);
          if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
            iX = outer.iMargin;
            iY += ifh;
            if (0 == iSaveScreenPos) iSaveScreenPos=i;
            if(KKJConv.iHeight < iY + ifh) {
              outer.bInputInhibit=true;
              break;
            }
          }
          g.setColor(outer.iBGColor);
          g.fillRect(iX, iY, ifw, ifh);
          g.setColor(outer.iFontColor);
          g.drawChar(cMoji, iX, iY, Graphics.TOP | Graphics.LEFT);
          iX += ifw;
        }
        if(i == outer.iKakuteiPos) {
          iCx=iX;
          iCy=iY;
        }
      }
      g.fillRect(iCx, iCy, 2, ifh);
      int i = 0, j = 0, iKouhoLen = outer.sKJKouho.length();
      int iHiraLen = outer.sbHiragana.length();
      iX = iIx;
      iY = iIy;
      boolean bUL;
      boolean bSetXY = true;
      while(true){
        bUL=false;
        if(outer.bKJinProc){
          // During conversion the candidate is drawn in place of the segment, then the kana after
          // iHiraEnd follow.
          if(i >= outer.iHiraStart && j < iKouhoLen) {
            cMoji = outer.sKJKouho.charAt(j);
            bUL=true;
            if(0 == j) bSetXY = true;
            j++;
            if(j >= iKouhoLen) i=outer.iHiraEnd+1;
          } else {
            if(i >= iHiraLen) break;
            cMoji = outer.sbHiragana.charAt(i);
            i++;
          }
        } else {
          if(i >= iHiraLen) break;
          cMoji = outer.sbHiragana.charAt(i);
          i++;
        }
        ifw = outer.font.charWidth(cMoji);
        if(KKJConv.iWidth < iX + ifw + outer.iMargin) {
          iX = outer.iMargin;
          iY += ifh;
          // When pending kana run off the bottom, the view moves down one line and the whole
          // screen is drawn again, unless that line would take the cursor's line off the top
          // (setScreenPos would move the view back): then the rest is not drawn.
          if(KKJConv.iHeight < iY + ifh) {
            if (0 < iSaveScreenPos && (iSaveScreenPos <= outer.iKakuteiPos
                || (iSaveScreenPos == outer.iKakuteiPos + 1
                    && outer.cParaSepa == outer.sbKakutei.charAt(outer.iKakuteiPos)))) {
              outer.iScreenPos = iSaveScreenPos;
              bRepaint = true;
            }
            break;
          }
        }
        if(bSetXY){
          iIx=iX;
          iIy=iY;
          bSetXY=false;
        }
        g.setColor(outer.iFontColor);
        g.fillRect(iX, iY, ifw, ifh);
        g.setColor(outer.iBGColor);
        g.drawChar(cMoji, iX, iY, Graphics.TOP | Graphics.LEFT);
        if(bUL){
          g.fillRect(iX, iY+ifh-2, ifw, 2);
        }
        iX += ifw;
      }
      if(outer.bListConvMode) {
        int        iY2, iY3;
        iY3=iIy < (iHeight / 2) ? (iHeight - iIy - ifh) : iIy;
        outer.iListConvHeight=(iY3 - 7) / ifh;
        if(outer.iListConvHeight > 5) outer.iListConvHeight = 5;
        iY2=iIy < (iHeight / 2) ? iIy+ifh + 1: iIy - (ifh * outer.iListConvHeight) - 8;
        // The window scrolls just enough to keep the selected row visible.
        if(outer.iListConvSt > outer.iListConvPos) {
          outer.iListConvSt = outer.iListConvPos;
        } else if(outer.iListConvSt + outer.iListConvHeight <= outer.iListConvPos) {
          outer.iListConvSt = outer.iListConvPos-outer.iListConvHeight+1;
        }
        outer.iListConvMax = 0;
        for(i=0; i<outer.iListConvHeight; i++){
          iY = i+outer.iListConvSt;
          if(iY < outer.saListConv.length &&
             outer.iListConvMax < outer.font.stringWidth(outer.saListConv[iY])){
            outer.iListConvMax = outer.font.stringWidth(outer.saListConv[iY]);
          }
        }
        // The box is shifted left when it would pass the right margin.
        iX=(iWidth - outer.iListConvMax - outer.iMargin - 10 < iIx) ?
             (iWidth - outer.iListConvMax - outer.iMargin - 10) : iIx;

        g.setColor(0xc0c0c0);
        g.fillRect(iX, iY2, outer.iListConvMax+10, (ifh * outer.iListConvHeight)+6);

        g.setColor(0xffffff);
        g.fillRect(iX+1, iY2+1, outer.iListConvMax+8, (ifh * outer.iListConvHeight)+4);
        g.setColor(0x696969);
        g.drawLine(iX + outer.iListConvMax + 8, iY2 + 1,
                   iX + outer.iListConvMax + 8,
                   iY2 + (ifh * outer.iListConvHeight) + 4);
        g.drawLine(iX + 1, iY2 + (ifh * outer.iListConvHeight) + 4,
                   iX + outer.iListConvMax + 8,
                   iY2 + (ifh * outer.iListConvHeight) + 4);

        g.setColor(0xf0f8ff);
        g.fillRect(iX+2,iY2+2, outer.iListConvMax+6, (ifh * outer.iListConvHeight)+2);

        g.setColor(0x000000);
        g.drawLine(iX + outer.iListConvMax + 9, iY2,
                   iX + outer.iListConvMax + 9,
                   iY2 + (ifh * outer.iListConvHeight) + 5);
        g.drawLine(iX, iY2 + (ifh * outer.iListConvHeight) + 5,
                   iX + outer.iListConvMax + 9,
                   iY2 + (ifh * outer.iListConvHeight) + 5);

        g.setColor(0x696969);
        g.drawLine(iX + outer.iListConvMax + 5, iY2 + 2,
                   iX + outer.iListConvMax + 5,
                   iY2 + (ifh * outer.iListConvHeight) + 2);
        g.drawRect(iX + outer.iListConvMax + 4,
                   iY2 + 2 + (ifh * outer.iListConvHeight * outer.iListConvSt / outer.saListConv.length), 2,
                   ifh * outer.iListConvHeight * outer.iListConvHeight / outer.saListConv.length);

        for(i=0; i<outer.iListConvHeight; i++){
          iY = i+outer.iListConvSt;
          if(iY < outer.saListConv.length){
            if(iY == outer.iListConvPos){
              g.setColor(0x000000);
              g.fillRect(iX+3, iY2 + (i * ifh) + 3, outer.iListConvMax, ifh);
              g.setColor(0xffffff);
            } else {
              g.setColor(0x000000);
            }
            g.drawString(outer.saListConv[iY], iX+3, iY2 + (i * ifh) + 3, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      if(outer.bInputInhibit){
        g.fillRect(outer.iMargin, iHeight - 1, iWidth - outer.iMargin - outer.iMargin, 1);
      }
      // A second pass draws the screen with the view moved down by paint's overflow handling.
      if(bRepaint){
        paint(g);
      }
    }
  }
}
