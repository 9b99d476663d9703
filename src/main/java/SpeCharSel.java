/*
 * Full-screen picker that shows one of three 32-entry character tables as a grid inside a centred
 * box and passes the chosen character to the KKJConv object it was built with. The constructor
 * sizes the grid from the font and screen, maps the direction key codes per device flag and picks
 * colours. keyPressed then moves iCursor, cycles iMode among the tables or commits a character,
 * and ends in repaint, which redraws the whole grid from iMode and iCursor. The back keys return
 * the display to kkj.edit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SpeCharSel extends Canvas {
    private KKJConv kkj;
    public int iScreenWidth, iScreenHeight;
    private Font font;
    private int iFh, iFw, iFw2, iFdiff, iCol, iRow, iBoxX, iBoxY, iBoxW, iBoxH,
    	iLeft, iRight, iUp, iDown;
    /**
     * Each of the three tables holds 32 entries; the row cap in the constructor and the cursor
     * staying valid across mode switches both depend on that length.
     */
    public static char[] cHalf = {
	0x21,
	0x22,
	0x23,
	0x24,
	0x25,
	0x26,
	0x27,
	0x28,
	0x29,
	0x2a,
	0x2b,
	0x2c,
	0x2d,
	0x2e,
	0x2f,
	0x3a,
	0x3b,
	0x3c,
	0x3d,
	0x3e,
	0x3f,
	0x40,
	0x5b,
	0x5c,
	0x5d,
	0x5e,
	0x5f,
	0x60,
	0x7b,
	0x7c,
	0x7d,
	0x7e,
    };
    public static char[] cFull = {
	0xff01,
	0x201d,
	0xff03,
	0xff04,
	0xff05,
	0xff06,
	0x2019,
	0xff08,
	0xff09,
	0xff0a,
	0xff0b,
	0xff0c,
	0xff0d,
	0xff0e,
	0xff0f,
	0xff1a,
	0xff1b,
	0xff1c,
	0xff1d,
	0xff1e,
	0xff1f,
	0xff20,
	0xff3b,
	0xff3c,
	0xff3d,
	0xff3e,
	0xff3f,
	0x2018,
	0xff5b,
	0xff5c,
	0xff5d,
	0xff5e,
    };
    public static char[] cFull2 = {
	0x300c,
	0x300d,
	0x3001,
	0x3002,
	0xffe5,
	0x30fb,
	0x25cb,
	0x00d7,
	0x2605,
	0x2606,
	  
	0x3010,
	0x3011,
	0x3231,
	0x3232,
	0x3012,
	0x2190,
	0x2191,
	0x2192,
	0x2193,
	0x3005,

	0x3327,
	0x3006,
	0x266a,
	0x300a,
	0x300b,
	0x00a7,
	0x221e,
	0x2234,
	0x2235,
	0x2121,

	0x2642,
	0x2640,
    };
    
    /**
     * Selects the table: 1 cHalf, 2 cFull, 3 cFull2; any other value gives an empty table and a
     * blank label.
     */
    public int iMode = 1;
    private int iCursor = 0, iCharLen;
    private int iSpChr, iBGColor, iBGColor2, iChrSel, iBGChrSel, iFontColor, iBorderColor;

    public SpeCharSel(KKJConv xkkj) {
    	kkj = xkkj;
	switch(kkj.bSPFont) {
	case 0:
	    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	    break;
	case 2:
	    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    break;
	default:
	    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
   	iScreenWidth = getWidth();
    	iScreenHeight = getHeight();
    	iFh = font.getHeight();
    	// iFw is measured on a wide glyph and iFw2 on an ASCII underscore; iFdiff is half their
    	// difference and shifts the narrower glyphs of table 1 to the middle of cells sized for
    	// iFw.
    	iFw = font.charWidth((char) 0xff3f);
    	iFw2 = font.charWidth('_');
    	iFdiff = (iFw - iFw2) / 2;
    	// Eight columns only when eight cells of iFw+4 fit in the width less 10, otherwise four.
    	// The first box row holds the mode label, so iRow-1 rows carry characters; the cap limits
    	// that to what 32 entries need, e.g. 8 columns give at most 5 rows, 4 columns at most 9.
    	iCol = (iScreenWidth - 10> (iFw + 4) * 8)? 8 : 4;
    	iRow = 1 + (iScreenHeight - 10)/(iFh + 4);
    	if(iRow > 32 / iCol + 1) iRow = 1 + 32 / iCol;

    	iBoxW = iCol * (iFw + 5) + 2;
    	iBoxH = iRow * (iFh + 5) + 2;
    	iBoxX = (( iScreenWidth - iBoxW) / 2);
    	iBoxY = (( iScreenHeight - iBoxH) / 2);
    	// These device flags use fixed direction codes; bBB swaps the axes so the LEFT and RIGHT
    	// game actions move up and down and UP and DOWN move left and right.
    	if(kkj.bSonyEricsson || kkj.bE7_00 || kkj.bN97mini) {
	    iLeft  = -3;
	    iRight  = -4;
	    iUp= -1;
	    iDown = -2;
    	} else if (kkj.bBB) {
    	    iUp = getKeyCode(LEFT);
    	    iDown = getKeyCode(RIGHT);
    	    iLeft = getKeyCode(UP);
    	    iRight = getKeyCode(DOWN);
    	} else {
    	    iLeft = getKeyCode(LEFT);
    	    iRight = getKeyCode(RIGHT);
    	    iUp = getKeyCode(UP);
    	    iDown = getKeyCode(DOWN);
    	}
  	iCharLen = charLen(iMode);
	setting();
    }

    private void setting() {
	iBGColor = kkj.iBGColor;
    	if (kkj.bBB) {
	    iBGColor2 = 0x333333;
	    iChrSel = 0;
	    iBGChrSel = 0xFFFFFF;
	    iFontColor = 0xFFFFFF;
	    iBorderColor = 0xC0C0C0;
	} else if (KKJConv.bCN) {
	    iBGColor2 = 0xFF0000;
	    iChrSel = 0xFF0000;
	    iBGChrSel = 0x00FFFF;
	    iFontColor = 0xFF0000;
	    iBorderColor = 0xFF0000;
    	} else {
    	    iBGColor2 = 0x336699;
	    iChrSel = 0;
	    iBGChrSel = 0xB0C4DE;
	    iFontColor = 0xFFFFFF;
	    iBorderColor = 0xC0C0C0;
    	}
    }

    private int charLen(int iMode) {
	int iLen;
    	switch(iMode) {
    	case 1:
	    iLen = cHalf.length;
	    break;
    	case 2:
	    iLen = cFull.length;
    	    break;
    	case 3:
	    iLen = cFull2.length;
    	    break;
    	default:
	    iLen = 0;
    	}
	return iLen;
    }

    /**
     * A held key repeats as a press, except code 47, so the direct-entry key does not enter its
     * character again and again.
     */
    public void keyRepeated(int iKey) {
      	if(iKey != 47) {
	  keyPressed(iKey);
   	}
  }

  public void keyPressed(int iKey) {
	char chRet;
    	switch (iKey) {
    	case KEY_NUM5:
    	case 64:
    	case -5:
    	case -42:
    	case 71:
    	case 10:
    	case 13:
    	case 103:
	    // Selection keys commit the character under the cursor with true as the second argument.
	    switch(iMode) {
            case 1:
		chRet = cHalf[iCursor];
		break;
            case 2:
		chRet = cFull[iCursor];
		break;
            case 3:
		chRet = cFull2[iCursor];
		break;
            default:
		chRet = 0x20;
   	    }
	    kkj.entSpeChar(chRet, true);
          	break;
	default:
	    	if( ( 47 == iKey && !kkj.bE61)
		    || ((105 == iKey || 97 == iKey || 122 == iKey) && kkj.bE61)) {
		      // Enters one of two characters directly, chosen by kkj.iMode being 0, 3 or 5, with
		      // false as the second argument; on bE61 devices three other codes stand in for 47.
		      chRet = (0 == kkj.iMode || 3 == kkj.iMode || 5 == kkj.iMode)? (char)0xff0f: (char)47;
		      kkj.entSpeChar(chRet, false);
	    	} else if(iKey == kkj.iSpChr || 32 == iKey || KEY_NUM0 == iKey || KEY_STAR == iKey) {
		      iMode++;
		      // Cycles 1, 2, 3, 1 and recomputes iCharLen; iCursor is not reset, which stays in
		      // range because every table has the same length.
		      if(3 < iMode) iMode = 1;
		      iCharLen = charLen(iMode);
	    	} else if (iKey == 72 || iKey == 104
		    || iKey == iRight
		    || iKey == KEY_NUM6
		    ) {
	      		iCursor++;
	      		if(iCursor >= iCharLen) iCursor = 0;
	    	} else if (iKey == 70 || iKey == 102
		    || iKey == iLeft
		    || iKey == KEY_NUM4
		    ) {
	      		iCursor--;
	      		if(iCursor < 0) iCursor = iCharLen - 1;
	   	} else if(iKey == 84 || iKey == 116
	 	    || iKey == iUp
	 	    || iKey == KEY_NUM2
	 	    || (kkj.bSonyEricsson && iKey == -38)
	 	    ) {
	      		// Vertical moves wrap to the same column at the other end: with 8 columns and 5
	      		// rows, cursor 3 goes up to 3-8+32 = 27, and 27 goes down to 27+8-32 = 3.
	      		iCursor -= iCol;
	     		if(iCursor < 0) iCursor += iCol * (iRow - 1);
	    	} else if(iKey == 66 || iKey == 98
			  || iKey == iDown
			  || iKey == KEY_NUM8
	 	      	  || (kkj.bSonyEricsson && iKey == -39)
			 ) {
	      		iCursor += iCol;
	      		if(iCursor >= iCharLen) iCursor -= iCol * (iRow - 1);
    		} else if(iKey == 8 || iKey == -8 || KEY_POUND == iKey) {
		    	kkj.disp.setCurrent(kkj.edit);
      		}
    	}
    	repaint();
  }

public void paint(Graphics g) {

    int   i, j, iSel;
  g.setFont(font);
  g.setColor(iBGColor2);
  g.fillRect(0, 0, iScreenWidth, iScreenHeight);


  g.setColor(iBGColor);
  g.fillRect(iBoxX, iBoxY, iBoxW, iBoxH);
  g.setColor(iBorderColor);
  g.drawRect(iBoxX + 1, iBoxY + 1,
	     iBoxW - 2, iBoxH - 2);
  g.drawRect(iBoxX, iBoxY, iBoxW, iBoxH);
    // Column dividers start below the label row at iBoxY+iFh+6; row dividers span the full box
    // width.
    for(int c = 1; c < iCol; c++) {
  	iSel = iBoxX + 1 + (iFw + 5) * c;
  	g.drawLine(iSel, iBoxY + iFh + 6, iSel, iBoxY + iBoxH);
    }
    for(int r = 1; r < iRow; r++) {
  	iSel = iBoxY + 1 + (iFh + 5) * r;
  	g.drawLine(iBoxX, iSel, iBoxX + iBoxW, iSel);
    }
    g.setColor(iFontColor);

    String mojiShu;
    switch(iMode) {
    case 1:
    	mojiShu = "半角";
    	break;
    case 2:
    	mojiShu = "全角";
    	break;
    case 3:
    	mojiShu = "全角2";
    	break;
    default:
    	mojiShu = "";
    	break;
    }

    g.drawString(mojiShu, iBoxX
	+ (iBoxW - font.stringWidth(mojiShu)) / 2,
	iBoxY + 4, g.LEFT | g.TOP );

  for( i = 0; i < iRow; i++) {
    for(j = 0; j < iCol; j++) {
      iSel = i * iCol + j;
      // The cursor cell is filled with iBGChrSel and its glyph drawn in iChrSel; the colour goes
      // back to iFontColor after the glyph so later cells use the normal colour.
      if( iCursor == iSel) {
	g.setColor(iBGChrSel);
	g.fillRect(iBoxX + 2 + j * (iFw + 5),
		   iBoxY + iFh + 7 + i * (iFh + 5),
		   iFw + 4, iFh + 4);
	g.setColor(iChrSel);
      }
    switch(iMode) {
    case 1:
	// Cells past the end of the table, as in the spare last row, stay empty.
	if (cHalf.length > iSel) {
	        g.drawChar(cHalf[iSel],
			   iBoxX + 4 + iFdiff +  j * (iFw + 5),
			   iBoxY + iFh + 10 + i * (iFh + 5),
			   g.LEFT | g.TOP);
	}
	break;
    case 2:
	if (cFull.length > iSel) {
	      g.drawChar(cFull[iSel],
			 iBoxX + 4 +  j * (iFw + 5),
		       iBoxY + iFh + 10 + i * (iFh + 5),
		       g.LEFT | g.TOP);
	}
    	break;
    case 3:
	if (cFull2.length > iSel) {
	        g.drawChar(cFull2[iSel],
			   iBoxX + 4 +  j * (iFw + 5),
			   iBoxY + iFh + 10 + i * (iFh + 5),
			   g.LEFT | g.TOP);
	}
    	break;
    default:
    }
	if(iCursor == iSel) {
	  g.setColor(iFontColor);
	}
    }
  }
}

}
