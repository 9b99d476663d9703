/*
 * Captures a single key code for a shortcut setting on a canvas that shows the last code with its
 * name and a running record of codes pressed. keyPressed stores the code and repaints; paint
 * redraws the title, explanation, name band, record and note. A command from this screen returns
 * to kks.sc.scForm, and only exitCommand first stores key through kks.sc.setValue.
 */
package setup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KKeyEdit
  extends Canvas
  implements CommandListener
{
  private int iWidth, iHeight, ix, iy, ifh;
  private int iMargin = 5;
  private String title, explain, note, skey2;
  private Font font, sfont;
  public int key=0;
  private StringBuffer sbKey;
  private KKJSetup kks;
  /**
   * Set by key code -53 and cleared when that key is released; while set, letters are turned into
   * control codes.
   */
  private boolean bCtrl = false;
  
  public void commandAction(Command command, Displayable screen) {
    if (screen.equals(this)) {
      if (command == kks.exitCommand) {
	kks.sc.setValue(key);
      }
      kks.disp.setCurrent(kks.sc.scForm);
    }
  }
  public KKeyEdit(String name, KKJSetup kkjSetup) {
    kks = kkjSetup;
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    sfont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    ifh = font.getHeight();
    sbKey = new StringBuffer();
    skey2 = "";
    title = "キー設定 : " + name;
    explain = "ショートカットとして設定したいキーもしくはCtrlと英字キーの組み合わせを押してください。";
    note = "注意) 設定できるのは一つのキーコードのみです。複数のキーコードを出力するキーもしくはコンビネーションは使えません。";
  }

  public void keyPressed(int keyCode) {
    key = keyCode;
    if(bCtrl) {
      // Ctrl with a letter maps to 1-26: 'c' (0x63) or 'C' (0x43) becomes 3, which keyName shows
      // as "03 (3), Ctrl+C (ETX)".
      if(0x61 <= key && key <= 0x7a) {
	key -=0x60;
      } else if (0x41 <= key && key <= 0x5a) {
	key -=0x40;
      }
    }
    if(-53 == key) bCtrl = true;
    // Negative codes come out as eight hex digits, e.g. -53 as FFFFFFCB.
    String x = Integer.toHexString(key).toUpperCase();
    if (1 == x.length()) x = "0" + x;
    // When the next code would reach the width less four margins, the current line moves to skey2,
    // the second display line, and the record starts over; only two lines are ever kept.
    if(font.stringWidth(sbKey.toString() + x) >= iWidth - iMargin * 4) {
      skey2 = sbKey.toString();
      sbKey.delete(0, sbKey.length());
    }
    sbKey.append(x + " ");
    repaint();
  }
  public void keyReleased(int keyCode) {
    if(-53 == keyCode) bCtrl = false; 
  }

  public void paint(Graphics g) {
    // Width and height are read on every paint, and ix and iy restart at the top-left margin,
    // because drawText and drawTextLn advance them as they draw.
    iWidth = getWidth();
    iHeight = getHeight();
    ix = iMargin;
    iy = 0;
    g.setColor(0xEEEEEE);
    g.fillRect(0, 0, iWidth, iHeight);
    g.setFont(font);
    g.setColor(0x000000);
    drawTextLn(g, font, title);
    drawTextLn(g, sfont, explain);
    g.setFont(font);
    g.setColor(0x000080);
    g.fillRect(iMargin, iy, iWidth - iMargin * 2, ifh);
    if(0 != key) {
      String keydata = keyName(key);
      int kw = font.stringWidth(keydata);
      // The name is centred in the band when it fits and starts at the margin when it does not.
      int km = (kw < iWidth - iMargin * 2)? (iWidth - iMargin * 2 - kw) / 2: 0;
      g.setColor(0xFFFF00);
      g.drawString(keydata, iMargin + km, iy, Graphics.TOP | Graphics.LEFT);
    }
    iy += ifh + 2;
    g.setColor(0x000080);
    g.fillRect(iMargin, iy, iWidth - iMargin * 2, ifh * 2);
    g.setColor(0xFFFFFF);
    g.drawString(sbKey.toString(), iMargin * 2, iy, Graphics.TOP | Graphics.LEFT);
    g.drawString(skey2, iMargin * 2, iy + ifh, Graphics.TOP | Graphics.LEFT);
    iy += ifh * 2;
    g.setColor(0x000000);
    drawText(g, sfont, note);
  }

  private void drawTextLn(Graphics g, Font f, String txt) {
    int ifh = f.getHeight();
    drawText(g, f, txt);
    ix = iMargin;
    iy += ifh;
  }
  
  /**
   * Wraps per character: a glyph that would pass the right margin moves to the next line first; ix
   * and iy are left after the last glyph for the caller.
   */
  private void drawText(Graphics g, Font f, String txt) {

    int i, ifw, ifh;
    char c;
    ifh = f.getHeight();
    g.setFont(f);
    for(i = 0; i < txt.length(); i++) {
      c = txt.charAt(i);
      ifw = f.charWidth(c);
      if(ix + ifw > iWidth - iMargin) {
        ix = iMargin;
        iy += ifh;
      }
      g.drawChar(c, ix, iy,
             Graphics.TOP | Graphics.LEFT);
      ix += ifw;
    }
  }

  public static String keyName(int key) {
    String chr = "";
      String x = Integer.toHexString(key).toUpperCase();
      if (1 == x.length()) x = "0" + x;
    // Printable ASCII codes 0x21 to 0x7E show as their own character, built from one byte; control
    // codes, space, DEL and the two negative codes listed get a label, anything else an empty
    // name.
    if(0x20 < key && key < 0x7f) {
		      byte[] ba = new byte[1];
		      ba[0] = (byte) key;
          chr = new String(ba);
    } else {
      switch (key) {
      case  0: chr="NUL";break;
      case  1: chr="Ctrl+A (SOH)";break;
      case  2: chr="Ctrl+B (STX)";break;
      case  3: chr="Ctrl+C (ETX)";break;
      case  4: chr="Ctrl+D (EOT)";break;
      case  5: chr="Ctrl+E (ENQ)";break;
      case  6: chr="Ctrl+F (ACK)";break;
      case  7: chr="Ctrl+G (BEL)";break;
      case  8: chr="Ctrl+H (BS)";break;
      case  9: chr="Ctrl+I (TAB)";break;
      case 10: chr="Ctrl+J (LF)";break;
      case 11: chr="Ctrl+K (VT)";break;
      case 12: chr="Ctrl+L (F)";break;
      case 13: chr="Ctrl+M (CR)";break;
      case 14: chr="Ctrl+N (SO)";break;
      case 15: chr="Ctrl+O (SI)";break;
      case 16: chr="Ctrl+P (DLE)";break;
      case 17: chr="Ctrl+Q (DC1)";break;
      case 18: chr="Ctrl+R (DC2)";break;
      case 19: chr="Ctrl+S (DC3)";break;
      case 20: chr="Ctrl+T (DC4)";break;
      case 21: chr="Ctrl+U (NAK)";break;
      case 22: chr="Ctrl+V (SYN)";break;
      case 23: chr="Ctrl+W (ETB)";break;
      case 24: chr="Ctrl+X (CAN)";break;
      case 25: chr="Ctrl+Y (EM)";break;
      case 26: chr="Ctrl+Z (SUB)";break;
      case 27: chr="(ESC)";break;
      case 28: chr="(FS)";break;
      case 29: chr="(GS)";break;
      case 30: chr="(RS)";break;
      case 31: chr="(US)";break;
      case 32: chr="(SPACE)";break;
      case 127: chr="(DEL)";break;
      case -53: chr="(Ctrl)";break;
      case -54: chr="(Sym)";break;
      default: chr="";
      }
    }
    // Example: 0x41 gives "41 (65), A".
    return x + " (" + Integer.toString(key) + "), " + chr;
  }

}
