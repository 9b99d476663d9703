/**
 * Converts the romaji syllable at the end of a string into hiragana, full-width katakana or
 * half-width katakana, and keeps the letters before it as typed. The constructor fills parallel
 * lookup tables, grouped by final vowel and by key length. getMoji picks a group from the last
 * letter, then tries keys from the longest down: four letters for the u group, three for the
 * others, then two, then one. It splices the first matching output in place of the matched
 * letters. getMoji only reads the tables, so the constructor must have filled them first. Input
 * ending in a consonant, or whose match has no output in the chosen mode, is returned unchanged.
 */
public class RomaConv {
	/**
	 * Each table name gives three things: the final vowel (a, i, u, e, o), the kind (Roma holds
	 * the lowercase romaji key, Hira hiragana, Kata full-width katakana, Half half-width katakana)
	 * and a digit for the key length. The empty initializers are replaced in the constructor.
	 */
	private String[] aRoma3={},aRoma2={},aRoma1={};
	private String[] aHira3={},aHira2={},aHira1={};
	private String[] aKata3={},aKata2={},aKata1={};
	/**
	 * A Half entry may be the empty string where no half-width form is given, and getMoji then
	 * returns the input unconverted.
	 */
	private String[] aHalf3={},aHalf2={},aHalf1={};
	private String[] iRoma3={},iRoma2={},iRoma1={};
	private String[] iHira3={},iHira2={},iHira1={};
	private String[] iKata3={},iKata2={},iKata1={};
	private String[] iHalf3={},iHalf2={},iHalf1={};
	/**
	 * Only the u group has a length-4 level, which holds the four-letter keys ltsu and xtsu.
	 */
	private String[] uRoma4={},uRoma3={},uRoma2={},uRoma1={};
	private String[] uHira4={},uHira3={},uHira2={},uHira1={};
	private String[] uKata4={},uKata3={},uKata2={},uKata1={};
	private String[] uHalf4={},uHalf3={},uHalf2={},uHalf1={};
	private String[] eRoma3={},eRoma2={},eRoma1={};
	private String[] eHira3={},eHira2={},eHira1={};
	private String[] eKata3={},eKata2={},eKata1={};
	private String[] eHalf3={},eHalf2={},eHalf1={};
	private String[] oRoma3={},oRoma2={},oRoma1={};
	private String[] oHira3={},oHira2={},oHira1={};
	private String[] oKata3={},oKata2={},oKata1={};
	private String[] oHalf3={},oHalf2={},oHalf1={};
	
	/**
	 * Index k in a Roma array and index k in its Hira, Kata and Half arrays describe one syllable.
	 * getMoji finds k in the Roma array and reads the output arrays at that same k. A new row
	 * therefore goes into all four arrays at the same index, and the array sizes must match the
	 * rows: a slot left null would throw NullPointerException when getMoji calls compareTo on it.
	 */
	public RomaConv() {
		aRoma3=new String[28];
		aHira3=new String[28];
		aKata3=new String[28];
		aHalf3=new String[28];
		aRoma3[0]="kya";	aHira3[0]="きゃ";	aKata3[0]="キャ";	aHalf3[0]="ｷｬ";
		aRoma3[1]="kwa";	aHira3[1]="くぁ";	aKata3[1]="クァ";	aHalf3[1]="ｸｧ";
		aRoma3[2]="sya";	aHira3[2]="しゃ";	aKata3[2]="シャ";	aHalf3[2]="ｼｬ";
		// sha and sya are two spellings with identical outputs, as are tya, cya and cha.
		aRoma3[3]="sha";	aHira3[3]="しゃ";	aKata3[3]="シャ";	aHalf3[3]="ｼｬ";
		aRoma3[4]="tya";	aHira3[4]="ちゃ";	aKata3[4]="チャ";	aHalf3[4]="ﾁｬ";
		aRoma3[5]="cya";	aHira3[5]="ちゃ";	aKata3[5]="チャ";	aHalf3[5]="ﾁｬ";
		aRoma3[6]="cha";	aHira3[6]="ちゃ";	aKata3[6]="チャ";	aHalf3[6]="ﾁｬ";
		aRoma3[7]="tsa";	aHira3[7]="つぁ";	aKata3[7]="ツァ";	aHalf3[7]="ﾂｧ";
		aRoma3[8]="tha";	aHira3[8]="てゃ";	aKata3[8]="テャ";	aHalf3[8]="ﾃｬ";
		aRoma3[9]="nya";	aHira3[9]="にゃ";	aKata3[9]="ニャ";	aHalf3[9]="ﾆｬ";
		aRoma3[10]="hya";	aHira3[10]="ひゃ";	aKata3[10]="ヒャ";	aHalf3[10]="ﾋｬ";
		aRoma3[11]="fya";	aHira3[11]="ふゃ";	aKata3[11]="フャ";	aHalf3[11]="ﾌｬ";
		aRoma3[12]="mya";	aHira3[12]="みゃ";	aKata3[12]="ミャ";	aHalf3[12]="ﾐｬ";
		// Keys starting with l or x yield a small kana alone, with no leading consonant kana.
		aRoma3[13]="lya";	aHira3[13]="ゃ";	aKata3[13]="ャ";	aHalf3[13]="ｬ";
		aRoma3[14]="xya";	aHira3[14]="ゃ";	aKata3[14]="ャ";	aHalf3[14]="ｬ";
		aRoma3[15]="rya";	aHira3[15]="りゃ";	aKata3[15]="リャ";	aHalf3[15]="ﾘｬ";
		// The half-width output is empty here. In mode 2, getMoji returns the input unchanged and
		// does not go on to try the shorter key wa.
		aRoma3[16]="lwa";	aHira3[16]="ゎ";	aKata3[16]="ヮ";	aHalf3[16]="";
		aRoma3[17]="xwa";	aHira3[17]="ゎ";	aKata3[17]="ヮ";	aHalf3[17]="";
		aRoma3[18]="gya";	aHira3[18]="ぎゃ";	aKata3[18]="ギャ";	aHalf3[18]="ｷﾞｬ";
		aRoma3[19]="gwa";	aHira3[19]="ぐぁ";	aKata3[19]="グァ";	aHalf3[19]="ｸﾞｧ";
		aRoma3[20]="jya";	aHira3[20]="じゃ";	aKata3[20]="ジャ";	aHalf3[20]="ｼﾞｬ";
		aRoma3[21]="zya";	aHira3[21]="じゃ";	aKata3[21]="ジャ";	aHalf3[21]="ｼﾞｬ";
		aRoma3[22]="dya";	aHira3[22]="ぢゃ";	aKata3[22]="ヂャ";	aHalf3[22]="ﾁﾞｬ";
		aRoma3[23]="dha";	aHira3[23]="でゃ";	aKata3[23]="デャ";	aHalf3[23]="ﾃﾞｬ";
		aRoma3[24]="bya";	aHira3[24]="びゃ";	aKata3[24]="ビャ";	aHalf3[24]="ﾋﾞｬ";
		aRoma3[25]="pya";	aHira3[25]="ぴゃ";	aKata3[25]="ピャ";	aHalf3[25]="ﾋﾟｬ";
		aRoma3[26]="lka";	aHira3[26]="ヵ";	aKata3[26]="ヵ";	aHalf3[26]="";
		aRoma3[27]="xka";	aHira3[27]="ヵ";	aKata3[27]="ヵ";	aHalf3[27]="";

		// Two-letter keys. Some yield two kana (fa gives a base kana plus a small vowel), so
		// output length is not tied to key length.
		aRoma2=new String[19];
		aHira2=new String[19];
		aKata2=new String[19];
		aHalf2=new String[19];
		// la and xa are both spellings of the small ぁ.
		aRoma2[0]="la";	aHira2[0]="ぁ";	aKata2[0]="ァ";	aHalf2[0]="ｧ";
		aRoma2[1]="xa";	aHira2[1]="ぁ";	aKata2[1]="ァ";	aHalf2[1]="ｧ";
		aRoma2[2]="ka";	aHira2[2]="か"	;aKata2[2]="カ";	aHalf2[2]="ｶ";
		aRoma2[3]="sa";	aHira2[3]="さ"	;aKata2[3]="サ";	aHalf2[3]="ｻ";
		aRoma2[4]="ta";	aHira2[4]="た";	aKata2[4]="タ";	aHalf2[4]="ﾀ";
		aRoma2[5]="na";	aHira2[5]="な";	aKata2[5]="ナ";	aHalf2[5]="ﾅ";
		aRoma2[6]="ha";	aHira2[6]="は";	aKata2[6]="ハ";	aHalf2[6]="ﾊ";
		aRoma2[7]="fa";	aHira2[7]="ふぁ";	aKata2[7]="ファ";	aHalf2[7]="ﾌｧ";
		aRoma2[8]="ma";	aHira2[8]="ま";	aKata2[8]="マ";	aHalf2[8]="ﾏ";
		aRoma2[9]="ya";	aHira2[9]="や";	aKata2[9]="ヤ";	aHalf2[9]="ﾔ";
		aRoma2[10]="ra";	aHira2[10]="ら";	aKata2[10]="ラ";	aHalf2[10]="ﾗ";
		aRoma2[11]="wa";	aHira2[11]="わ";	aKata2[11]="ワ";	aHalf2[11]="ﾜ";
		aRoma2[12]="ga";	aHira2[12]="が";	aKata2[12]="ガ";	aHalf2[12]="ｶﾞ";
		aRoma2[13]="za";	aHira2[13]="ざ";	aKata2[13]="ザ";	aHalf2[13]="ｻﾞ";
		aRoma2[14]="ja";	aHira2[14]="じゃ";	aKata2[14]="ジャ";	aHalf2[14]="ｼﾞｬ";
		aRoma2[15]="da";	aHira2[15]="だ";	aKata2[15]="ダ";	aHalf2[15]="ﾀﾞ";
		aRoma2[16]="ba";	aHira2[16]="ば";	aKata2[16]="バ";	aHalf2[16]="ﾊﾞ";
		aRoma2[17]="pa";	aHira2[17]="ぱ";	aKata2[17]="パ";	aHalf2[17]="ﾊﾟ";
		// The hiragana side of va is written as う plus a separate voiced-mark character, while the
		// katakana side uses a single precomposed letter.
		aRoma2[18]="va";	aHira2[18]="う゛ぁ";aKata2[18]="ヴァ";aHalf2[18]="ｳﾞｧ";

		// The one-letter table holds just the bare vowel, and getMoji compares only against index
		// 0.
		aRoma1=new String[1];
		aHira1=new String[1];
		aKata1=new String[1];
		aHalf1=new String[1];
		aRoma1[0]="a";	aHira1[0]="あ";	aKata1[0]="ア";	aHalf1[0]="ｱ";
		
		
		
		
		// Laid out like the a group, except that shi and chi map to a single kana rather than a
		// kana plus a small vowel.
		iRoma3=new String[22];
		iHira3=new String[22];
		iKata3=new String[22];
		iHalf3=new String[22];

		iRoma3[0]="kyi";	iHira3[0]="きぃ";	iKata3[0]="キィ";	iHalf3[0]="ｷｨ";
		iRoma3[1]="syi";	iHira3[1]="しぃ";	iKata3[1]="シィ";	iHalf3[1]="ｼｨ";
		iRoma3[2]="shi";	iHira3[2]="し";	iKata3[2]="シ";	iHalf3[2]="ｼ";
		iRoma3[3]="chi";	iHira3[3]="ち";	iKata3[3]="チ";	iHalf3[3]="ﾁ";
		iRoma3[4]="tyi";	iHira3[4]="ちぃ";	iKata3[4]="チィ";	iHalf3[4]="ﾁｨ";
		iRoma3[5]="cyi";	iHira3[5]="ちぃ";	iKata3[5]="チィ";	iHalf3[5]="ﾁｨ";
		iRoma3[6]="tsi";	iHira3[6]="つぃ";	iKata3[6]="ツィ";	iHalf3[6]="ﾂｨ";
		iRoma3[7]="thi";	iHira3[7]="てぃ";	iKata3[7]="ティ";	iHalf3[7]="ﾃｨ";
		iRoma3[8]="nyi";	iHira3[8]="にぃ";	iKata3[8]="ニィ";	iHalf3[8]="ﾆｨ";
		iRoma3[9]="hyi";	iHira3[9]="ひぃ";	iKata3[9]="ヒィ";	iHalf3[9]="ﾋｨ";
		iRoma3[10]="fyi";	iHira3[10]="ふぃ";	iKata3[10]="フィ";	iHalf3[10]="ﾌｨ";
		iRoma3[11]="myi";	iHira3[11]="みぃ";	iKata3[11]="ミィ";	iHalf3[11]="ﾐｨ";
		iRoma3[12]="lyi";	iHira3[12]="ぃ";	iKata3[12]="ィ";	iHalf3[12]="ｨ";
		iRoma3[13]="xyi";	iHira3[13]="ぃ";	iKata3[13]="ィ";	iHalf3[13]="ｨ";
		iRoma3[14]="ryi";	iHira3[14]="りぃ";	iKata3[14]="リィ";	iHalf3[14]="ﾘｨ";
		iRoma3[15]="gyi";	iHira3[15]="ぎぃ";	iKata3[15]="ギィ";	iHalf3[15]="ｷﾞｨ";
		iRoma3[16]="jyi";	iHira3[16]="じぃ";	iKata3[16]="ジィ";	iHalf3[16]="ｼﾞｨ";
		iRoma3[17]="zyi";	iHira3[17]="じぃ";	iKata3[17]="ジィ";	iHalf3[17]="ｼﾞｨ";
		iRoma3[18]="dyi";	iHira3[18]="ぢぃ";	iKata3[18]="ヂィ";	iHalf3[18]="ﾁﾞｨ";
		iRoma3[19]="dhi";	iHira3[19]="でぃ";	iKata3[19]="ディ";	iHalf3[19]="ﾃﾞｨ";
		iRoma3[20]="byi";	iHira3[20]="びぃ";	iKata3[20]="ビィ";	iHalf3[20]="ﾋﾞｨ";
		iRoma3[21]="pyi";	iHira3[21]="ぴぃ";	iKata3[21]="ピィ";	iHalf3[21]="ﾋﾟｨ";

		iRoma2=new String[19];
		iHira2=new String[19];
		iKata2=new String[19];
		iHalf2=new String[19];

		iRoma2[0]="li";	iHira2[0]="ぃ";	iKata2[0]="ィ";	iHalf2[0]="ｨ";
		iRoma2[1]="xi";	iHira2[1]="ぃ";	iKata2[1]="ィ";	iHalf2[1]="ｨ";
		iRoma2[2]="ki";	iHira2[2]="き";	iKata2[2]="キ";	iHalf2[2]="ｷ";
		iRoma2[3]="si";	iHira2[3]="し";	iKata2[3]="シ";	iHalf2[3]="ｼ";
		iRoma2[4]="ti";	iHira2[4]="ち";	iKata2[4]="チ";	iHalf2[4]="ﾁ";
		iRoma2[5]="ni";	iHira2[5]="に";	iKata2[5]="ニ";	iHalf2[5]="ﾆ";
		iRoma2[6]="hi";	iHira2[6]="ひ";	iKata2[6]="ヒ";	iHalf2[6]="ﾋ";
		iRoma2[7]="fi";	iHira2[7]="ふぃ";	iKata2[7]="フィ";	iHalf2[7]="ﾌｨ";
		iRoma2[8]="mi";	iHira2[8]="み";	iKata2[8]="ミ";	iHalf2[8]="ﾐ";
		// yi has no kana of its own in these tables and maps to plain い.
		iRoma2[9]="yi";	iHira2[9]="い";	iKata2[9]="イ";	iHalf2[9]="ｲ";
		iRoma2[10]="ri";	iHira2[10]="り";	iKata2[10]="リ";	iHalf2[10]="ﾘ";
		iRoma2[11]="wi";	iHira2[11]="うぃ";	iKata2[11]="ウィ";	iHalf2[11]="ｳｨ";
		iRoma2[12]="gi";	iHira2[12]="ぎ";	iKata2[12]="ギ";	iHalf2[12]="ｷﾞ";
		iRoma2[13]="zi";	iHira2[13]="じ";	iKata2[13]="ジ";	iHalf2[13]="ｼﾞ";
		iRoma2[14]="ji";	iHira2[14]="じ";	iKata2[14]="ジ";	iHalf2[14]="ｼﾞ";
		iRoma2[15]="di";	iHira2[15]="ぢ";	iKata2[15]="ヂ";	iHalf2[15]="ﾁﾞ";
		iRoma2[16]="bi";	iHira2[16]="び";	iKata2[16]="ビ";	iHalf2[16]="ﾋﾞ";
		iRoma2[17]="pi";	iHira2[17]="ぴ";	iKata2[17]="ピ";	iHalf2[17]="ﾋﾟ";
		iRoma2[18]="vi";	iHira2[18]="う゛ぃ";iKata2[18]="ヴィ";	iHalf2[18]="ｳﾞｨ";

		iRoma1=new String[1];
		iHira1=new String[1];
		iKata1=new String[1];
		iHalf1=new String[1];
		iRoma1[0]="i";	iHira1[0]="い";	iKata1[0]="イ";	iHalf1[0]="ｲ";
		
		
		
		// Four-letter keys for the small っ. They sit at their own level so that getMoji can test
		// them before any three-letter key.
		uRoma4=new String[2];
		uHira4=new String[2];
		uKata4=new String[2];
		uHalf4=new String[2];
		uRoma4[0]="ltsu";	uHira4[0]="っ";	uKata4[0]="ッ";	uHalf4[0]="ｯ";
		uRoma4[1]="xtsu";	uHira4[1]="っ";	uKata4[1]="ッ";	uHalf4[1]="ｯ";

		uRoma3=new String[26];
		uHira3=new String[26];
		uKata3=new String[26];
		uHalf3=new String[26];

		uRoma3[0]="kyu";	uHira3[0]="きゅ";	uKata3[0]="キュ";	uHalf3[0]="ｷｭ";
		uRoma3[1]="syu";	uHira3[1]="しゅ";	uKata3[1]="シュ";	uHalf3[1]="ｼｭ";
		uRoma3[2]="shu";	uHira3[2]="しゅ";	uKata3[2]="シュ";	uHalf3[2]="ｼｭ";
		uRoma3[3]="tsu";	uHira3[3]="つ";	uKata3[3]="ツ";	uHalf3[3]="ﾂ";
		// ltu and xtu are three-letter spellings of the same small っ as ltsu and xtsu.
		uRoma3[4]="ltu";	uHira3[4]="っ";	uKata3[4]="ッ";	uHalf3[4]="ｯ";
		uRoma3[5]="xtu";	uHira3[5]="っ";	uKata3[5]="ッ";	uHalf3[5]="ｯ";
		uRoma3[6]="tyu";	uHira3[6]="ちゅ";	uKata3[6]="チュ";	uHalf3[6]="ﾁｭ";
		uRoma3[7]="cyu";	uHira3[7]="ちゅ";	uKata3[7]="チュ";	uHalf3[7]="ﾁｭ";
		uRoma3[8]="chu";	uHira3[8]="ちゅ";	uKata3[8]="チュ";	uHalf3[8]="ﾁｭ";
		uRoma3[9]="thu";	uHira3[9]="てゅ";	uKata3[9]="テュ";	uHalf3[9]="ﾃｭ";
		// twu and dwu produce a kana followed by a small ぅ.
		uRoma3[10]="twu";	uHira3[10]="とぅ";	uKata3[10]="トゥ";	uHalf3[10]="ﾄｩ";
		uRoma3[11]="nyu";	uHira3[11]="にゅ";	uKata3[11]="ニュ";	uHalf3[11]="ﾆｭ";
		uRoma3[12]="hyu";	uHira3[12]="ひゅ";	uKata3[12]="ヒュ";	uHalf3[12]="ﾋｭ";
		uRoma3[13]="fyu";	uHira3[13]="ふゅ";	uKata3[13]="フュ";	uHalf3[13]="ﾌｭ";
		uRoma3[14]="myu";	uHira3[14]="みゅ";	uKata3[14]="ミュ";	uHalf3[14]="ﾐｭ";
		uRoma3[15]="lyu";	uHira3[15]="ゅ";	uKata3[15]="ュ";	uHalf3[15]="ｭ";
		uRoma3[16]="xyu";	uHira3[16]="ゅ";	uKata3[16]="ュ";	uHalf3[16]="ｭ";
		uRoma3[17]="ryu";	uHira3[17]="りゅ";	uKata3[17]="リュ";	uHalf3[17]="ﾘｭ";
		uRoma3[18]="gyu";	uHira3[18]="ぎゅ";	uKata3[18]="ギュ";	uHalf3[18]="ｷﾞｭ";
		uRoma3[19]="jyu";	uHira3[19]="じゅ";	uKata3[19]="ジュ";	uHalf3[19]="ｼﾞｭ";
		uRoma3[20]="zyu";	uHira3[20]="じゅ";	uKata3[20]="ジュ";	uHalf3[20]="ｼﾞｭ";
		uRoma3[21]="dyu";	uHira3[21]="ぢゅ";	uKata3[21]="ヂュ";	uHalf3[21]="ﾁﾞｭ";
		uRoma3[22]="dhu";	uHira3[22]="でゅ";	uKata3[22]="デュ";	uHalf3[22]="ﾃﾞｭ";
		uRoma3[23]="dwu";	uHira3[23]="どぅ";	uKata3[23]="ドゥ";	uHalf3[23]="ﾄﾞｩ";
		uRoma3[24]="byu";	uHira3[24]="びゅ";	uKata3[24]="ビュ";	uHalf3[24]="ﾋﾞｭ";
		uRoma3[25]="pyu";	uHira3[25]="ぴゅ";	uKata3[25]="ピュ";	uHalf3[25]="ﾋﾟｭ";

		uRoma2=new String[19];
		uHira2=new String[19];
		uKata2=new String[19];
		uHalf2=new String[19];

		// lu and xu give the small ぅ, and hu and fu below both give ふ.
		uRoma2[0]="lu";	uHira2[0]="ぅ";	uKata2[0]="ゥ";	uHalf2[0]="ｩ";
		uRoma2[1]="xu";	uHira2[1]="ぅ";	uKata2[1]="ゥ";	uHalf2[1]="ｩ";
		uRoma2[2]="ku";	uHira2[2]="く";	uKata2[2]="ク";	uHalf2[2]="ｸ";
		uRoma2[3]="su";	uHira2[3]="す";	uKata2[3]="ス";	uHalf2[3]="ｽ";
		uRoma2[4]="tu";	uHira2[4]="つ";	uKata2[4]="ツ";	uHalf2[4]="ﾂ";
		uRoma2[5]="nu";	uHira2[5]="ぬ";	uKata2[5]="ヌ";	uHalf2[5]="ﾇ";
		uRoma2[6]="hu";	uHira2[6]="ふ";	uKata2[6]="フ";	uHalf2[6]="ﾌ";
		uRoma2[7]="fu";	uHira2[7]="ふ";	uKata2[7]="フ";	uHalf2[7]="ﾌ";
		uRoma2[8]="mu";	uHira2[8]="む";	uKata2[8]="ム";	uHalf2[8]="ﾑ";
		uRoma2[9]="yu";	uHira2[9]="ゆ";	uKata2[9]="ユ";	uHalf2[9]="ﾕ";
		uRoma2[10]="ru";	uHira2[10]="る";	uKata2[10]="ル";	uHalf2[10]="ﾙ";
		uRoma2[11]="wu";	uHira2[11]="う";	uKata2[11]="ウ";	uHalf2[11]="ｳ";
		uRoma2[12]="gu";	uHira2[12]="ぐ";	uKata2[12]="グ";	uHalf2[12]="ｸﾞ";
		uRoma2[13]="zu";	uHira2[13]="ず";	uKata2[13]="ズ";	uHalf2[13]="ｽﾞ";
		uRoma2[14]="ju";	uHira2[14]="じゅ";	uKata2[14]="ジュ";	uHalf2[14]="ｼﾞｭ";
		uRoma2[15]="du";	uHira2[15]="づ";	uKata2[15]="ヅ";	uHalf2[15]="ﾂﾞ";
		uRoma2[16]="bu";	uHira2[16]="ぶ";	uKata2[16]="ブ";	uHalf2[16]="ﾌﾞ";
		uRoma2[17]="pu";	uHira2[17]="ぷ";	uKata2[17]="プ";	uHalf2[17]="ﾌﾟ";
		uRoma2[18]="vu";	uHira2[18]="う゛";	uKata2[18]="ヴ";	uHalf2[18]="ｳﾞ";

		uRoma1=new String[1];
		uHira1=new String[1];
		uKata1=new String[1];
		uHalf1=new String[1];
		uRoma1[0]="u";	uHira1[0]="う";	uKata1[0]="ウ";	uHalf1[0]="ｳ";
		
		
		
		
		// The e group holds lke and xke, whose half-width entries are empty like lka and xka.
		eRoma3=new String[24];
		eHira3=new String[24];
		eKata3=new String[24];
		eHalf3=new String[24];

		eRoma3[0]="kye";	eHira3[0]="きぇ";	eKata3[0]="キェ";	eHalf3[0]="ｷｪ";
		eRoma3[1]="sye";	eHira3[1]="しぇ";	eKata3[1]="シェ";	eHalf3[1]="ｼｪ";
		eRoma3[2]="she";	eHira3[2]="しぇ";	eKata3[2]="シェ";	eHalf3[2]="ｼｪ";
		eRoma3[3]="tye";	eHira3[3]="ちぇ";	eKata3[3]="チェ";	eHalf3[3]="ﾁｪ";
		eRoma3[4]="cye";	eHira3[4]="ちぇ";	eKata3[4]="チェ";	eHalf3[4]="ﾁｪ";
		eRoma3[5]="che";	eHira3[5]="ちぇ";	eKata3[5]="チェ";	eHalf3[5]="ﾁｪ";
		eRoma3[6]="tse";	eHira3[6]="つぇ";	eKata3[6]="ツェ";	eHalf3[6]="ﾂｪ";
		eRoma3[7]="the";	eHira3[7]="てぇ";	eKata3[7]="テェ";	eHalf3[7]="ﾃｪ";
		eRoma3[8]="nye";	eHira3[8]="にぇ";	eKata3[8]="ニェ";	eHalf3[8]="ﾆｪ";
		eRoma3[9]="hye";	eHira3[9]="ひぇ";	eKata3[9]="ヒェ";	eHalf3[9]="ﾋｪ";
		eRoma3[10]="fye";	eHira3[10]="ふぇ";	eKata3[10]="フェ";	eHalf3[10]="ﾌｪ";
		eRoma3[11]="mye";	eHira3[11]="みぇ";	eKata3[11]="ミェ";	eHalf3[11]="ﾐｪ";
		eRoma3[12]="lye";	eHira3[12]="ぇ";	eKata3[12]="ェ";	eHalf3[12]="ｪ";
		eRoma3[13]="xye";	eHira3[13]="ぇ";	eKata3[13]="ェ";	eHalf3[13]="ｪ";
		eRoma3[14]="rye";	eHira3[14]="りぇ";	eKata3[14]="リェ";	eHalf3[14]="ﾘｪ";
		eRoma3[15]="gye";	eHira3[15]="ぎぇ";	eKata3[15]="ギェ";	eHalf3[15]="ｷﾞｪ";
		eRoma3[16]="jye";	eHira3[16]="じぇ";	eKata3[16]="ジェ";	eHalf3[16]="ｼﾞｪ";
		eRoma3[17]="zye";	eHira3[17]="じぇ";	eKata3[17]="ジェ";	eHalf3[17]="ｼﾞｪ";
		eRoma3[18]="dye";	eHira3[18]="ぢぇ";	eKata3[18]="ヂェ";	eHalf3[18]="ﾁﾞｪ";
		eRoma3[19]="dhe";	eHira3[19]="でぇ";	eKata3[19]="デェ";	eHalf3[19]="ﾃﾞｪ";
		eRoma3[20]="bye";	eHira3[20]="びぇ";	eKata3[20]="ビェ";	eHalf3[20]="ﾋﾞｪ";
		eRoma3[21]="pye";	eHira3[21]="ぴぇ";	eKata3[21]="ピェ";	eHalf3[21]="ﾋﾟｪ";
		eRoma3[22]="lke";	eHira3[22]="ヶ";	eKata3[22]="ヶ";	eHalf3[22]="";
		eRoma3[23]="xke";	eHira3[23]="ヶ";	eKata3[23]="ヶ";	eHalf3[23]="";

		eRoma2=new String[19];
		eHira2=new String[19];
		eKata2=new String[19];
		eHalf2=new String[19];

		eRoma2[0]="le";	eHira2[0]="ぇ";	eKata2[0]="ェ";	eHalf2[0]="ｪ";
		eRoma2[1]="xe";	eHira2[1]="ぇ";	eKata2[1]="ェ";	eHalf2[1]="ｪ";
		eRoma2[2]="ke";	eHira2[2]="け";	eKata2[2]="ケ";	eHalf2[2]="ｹ";
		eRoma2[3]="se";	eHira2[3]="せ";	eKata2[3]="セ";	eHalf2[3]="ｾ";
		eRoma2[4]="te";	eHira2[4]="て";	eKata2[4]="テ";	eHalf2[4]="ﾃ";
		eRoma2[5]="ne";	eHira2[5]="ね";	eKata2[5]="ネ";	eHalf2[5]="ﾈ";
		eRoma2[6]="he";	eHira2[6]="へ";	eKata2[6]="ヘ";	eHalf2[6]="ﾍ";
		eRoma2[7]="fe";	eHira2[7]="ふぇ";	eKata2[7]="フェ";	eHalf2[7]="ﾌｪ";
		eRoma2[8]="me";	eHira2[8]="め";	eKata2[8]="メ";	eHalf2[8]="ﾒ";
		// ye yields two kana, いぇ in mode 0, rather than a single kana.
		eRoma2[9]="ye";	eHira2[9]="いぇ";	eKata2[9]="イェ";	eHalf2[9]="ｲｪ";
		eRoma2[10]="re";	eHira2[10]="れ";	eKata2[10]="レ";	eHalf2[10]="ﾚ";
		eRoma2[11]="we";	eHira2[11]="うぇ";	eKata2[11]="ウェ";	eHalf2[11]="ｳｪ";
		eRoma2[12]="ge";	eHira2[12]="げ";	eKata2[12]="ゲ";	eHalf2[12]="ｹﾞ";
		eRoma2[13]="ze";	eHira2[13]="ぜ";	eKata2[13]="ゼ";	eHalf2[13]="ｾﾞ";
		eRoma2[14]="je";	eHira2[14]="じぇ";	eKata2[14]="ジェ";	eHalf2[14]="ｼﾞｪ";
		eRoma2[15]="de";	eHira2[15]="で";	eKata2[15]="デ";	eHalf2[15]="ﾃﾞ";
		eRoma2[16]="be";	eHira2[16]="べ";	eKata2[16]="ベ";	eHalf2[16]="ﾍﾞ";
		eRoma2[17]="pe";	eHira2[17]="ぺ";	eKata2[17]="ペ";	eHalf2[17]="ﾍﾟ";
		eRoma2[18]="ve";	eHira2[18]="う゛ぇ";eKata2[18]="ヴェ";eHalf2[18]="ｳﾞｪ";

		eRoma1=new String[1];
		eHira1=new String[1];
		eKata1=new String[1];
		eHalf1=new String[1];
		eRoma1[0]="e";	eHira1[0]="え";	eKata1[0]="エ";	eHalf1[0]="ｴ";
		

		
		oRoma3=new String[22];
		oHira3=new String[22];
		oKata3=new String[22];
		oHalf3=new String[22];

		oRoma3[0]="kyo";	oHira3[0]="きょ";	oKata3[0]="キョ";	oHalf3[0]="ｷｮ";
		oRoma3[1]="syo";	oHira3[1]="しょ";	oKata3[1]="ショ";	oHalf3[1]="ｼｮ";
		oRoma3[2]="sho";	oHira3[2]="しょ";	oKata3[2]="ショ";	oHalf3[2]="ｼｮ";
		oRoma3[3]="tyo";	oHira3[3]="ちょ";	oKata3[3]="チョ";	oHalf3[3]="ﾁｮ";
		oRoma3[4]="cyo";	oHira3[4]="ちょ";	oKata3[4]="チョ";	oHalf3[4]="ﾁｮ";
		oRoma3[5]="cho";	oHira3[5]="ちょ";	oKata3[5]="チョ";	oHalf3[5]="ﾁｮ";
		oRoma3[6]="tso";	oHira3[6]="つぉ";	oKata3[6]="ツォ";	oHalf3[6]="ﾂｫ";
		oRoma3[7]="tho";	oHira3[7]="てょ";	oKata3[7]="テョ";	oHalf3[7]="ﾃｮ";
		oRoma3[8]="nyo";	oHira3[8]="にょ";	oKata3[8]="ニョ";	oHalf3[8]="ﾆｮ";
		oRoma3[9]="hyo";	oHira3[9]="ひょ";	oKata3[9]="ヒョ";	oHalf3[9]="ﾋｮ";
		oRoma3[10]="fyo";	oHira3[10]="ふょ";	oKata3[10]="フョ";	oHalf3[10]="ﾌｮ";
		oRoma3[11]="myo";	oHira3[11]="みょ";	oKata3[11]="ミョ";	oHalf3[11]="ﾐｮ";
		oRoma3[12]="lyo";	oHira3[12]="ょ";	oKata3[12]="ョ";	oHalf3[12]="ｮ";
		oRoma3[13]="xyo";	oHira3[13]="ょ";	oKata3[13]="ョ";	oHalf3[13]="ｮ";
		oRoma3[14]="ryo";	oHira3[14]="りょ";	oKata3[14]="リョ";	oHalf3[14]="ﾘｮ";
		oRoma3[15]="gyo";	oHira3[15]="ぎょ";	oKata3[15]="ギョ";	oHalf3[15]="ｷﾞｮ";
		oRoma3[16]="jyo";	oHira3[16]="じょ";	oKata3[16]="ジョ";	oHalf3[16]="ｼﾞｮ";
		oRoma3[17]="zyo";	oHira3[17]="じょ";	oKata3[17]="ジョ";	oHalf3[17]="ｼﾞｮ";
		oRoma3[18]="dyo";	oHira3[18]="ぢょ";	oKata3[18]="ヂョ";	oHalf3[18]="ﾁﾞｮ";
		oRoma3[19]="dho";	oHira3[19]="でょ";	oKata3[19]="デョ";	oHalf3[19]="ﾃﾞｮ";
		oRoma3[20]="byo";	oHira3[20]="びょ";	oKata3[20]="ビョ";	oHalf3[20]="ﾋﾞｮ";
		oRoma3[21]="pyo";	oHira3[21]="ぴょ";	oKata3[21]="ピョ";	oHalf3[21]="ﾋﾟｮ";

		oRoma2=new String[19];
		oHira2=new String[19];
		oKata2=new String[19];
		oHalf2=new String[19];

		oRoma2[0]="lo";	oHira2[0]="ぉ";	oKata2[0]="ォ";	oHalf2[0]="ｫ";
		oRoma2[1]="xo";	oHira2[1]="ぉ";	oKata2[1]="ォ";	oHalf2[1]="ｫ";
		oRoma2[2]="ko";	oHira2[2]="こ";	oKata2[2]="コ";	oHalf2[2]="ｺ";
		oRoma2[3]="so";	oHira2[3]="そ";	oKata2[3]="ソ";	oHalf2[3]="ｿ";
		oRoma2[4]="to";	oHira2[4]="と";	oKata2[4]="ト";	oHalf2[4]="ﾄ";
		oRoma2[5]="no";	oHira2[5]="の";	oKata2[5]="ノ";	oHalf2[5]="ﾉ";
		oRoma2[6]="ho";	oHira2[6]="ほ";	oKata2[6]="ホ";	oHalf2[6]="ﾎ";
		oRoma2[7]="fo";	oHira2[7]="ふぉ";	oKata2[7]="フォ";	oHalf2[7]="ﾌｫ";
		oRoma2[8]="mo";	oHira2[8]="も";	oKata2[8]="モ";	oHalf2[8]="ﾓ";
		oRoma2[9]="yo";	oHira2[9]="よ";	oKata2[9]="ヨ";	oHalf2[9]="ﾖ";
		oRoma2[10]="ro";	oHira2[10]="ろ";	oKata2[10]="ロ";	oHalf2[10]="ﾛ";
		// wo gives を, which differs from the お produced for a bare o.
		oRoma2[11]="wo";	oHira2[11]="を";	oKata2[11]="ヲ";	oHalf2[11]="ｦ";
		oRoma2[12]="go";	oHira2[12]="ご";	oKata2[12]="ゴ";	oHalf2[12]="ｺﾞ";
		oRoma2[13]="zo";	oHira2[13]="ぞ";	oKata2[13]="ゾ";	oHalf2[13]="ｿﾞ";
		oRoma2[14]="jo";	oHira2[14]="じょ";	oKata2[14]="ジョ";	oHalf2[14]="ｼﾞｮ";
		oRoma2[15]="do";	oHira2[15]="ど";	oKata2[15]="ド";	oHalf2[15]="ﾄﾞ";
		oRoma2[16]="bo";	oHira2[16]="ぼ";	oKata2[16]="ボ";	oHalf2[16]="ﾎﾞ";
		oRoma2[17]="po";	oHira2[17]="ぽ";	oKata2[17]="ポ";	oHalf2[17]="ﾎﾟ";
		oRoma2[18]="vo";	oHira2[18]="う゛ぉ";oKata2[18]="ヴォ";oHalf2[18]="ｳﾞｫ";

		oRoma1=new String[1];
		oHira1=new String[1];
		oKata1=new String[1];
		oHalf1=new String[1];
		oRoma1[0]="o";	oHira1[0]="お";	oKata1[0]="オ";	oHalf1[0]="ｵ";
	}

	/**
	 * Only the tail of roma is converted. The lowercased last letter selects a vowel group, and
	 * each key length is compared against the tail of the same length, where the first equal key
	 * wins. mode 0 selects hiragana, 1 full-width katakana and 2 half-width katakana; any other
	 * mode makes every lookup empty, so roma is returned as is. An empty roma throws
	 * StringIndexOutOfBoundsException at the first substring call, and a null one throws
	 * NullPointerException. Input ending in any letter other than the five vowels, n included,
	 * skips every branch and is returned unchanged.
	 */
	public String getMoji(int mode,String roma) {
		// romaTmp carries the output of the one-letter checks and result that of the longer
		// checks.
		String romaTmp="";
		int rLen=roma.length();
		String result="";

		// Matching runs on this lowercased copy, but the kept prefix is cut from the original
		// roma, so those letters keep their case.
		String romaLower=roma.toLowerCase();//大文字→小文字（照合用）

		//末尾が[a]の場合
		if(0==romaLower.substring(rLen-1).compareTo("a")) {
			//3文字チェック
			if(rLen>=3) {
				// Three-letter keys are tried before two-letter ones, so kya becomes きゃ rather
				// than k followed by や from the key ya.
				for(int i=0;i<aRoma3.length;i++){
					// The rLen>=3 guard keeps substring(rLen-3) from a negative start. Only the
					// last three characters are compared, whatever comes before them.
					if(0==aRoma3[i].compareTo(romaLower.substring(rLen-3))){
						// The switch picks the output column. The matched index i is valid in all
						// four parallel arrays.
						switch(mode){
						case 1:
							result=aKata3[i];
							break;
						case 2:
							result=aHalf3[i];
							break;
						case 0:
							result=aHira3[i];
							break;
						default:
							// An unknown mode leaves result empty, and the check below turns that
							// into returning roma.
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							// This returns at once, with no fallback to shorter keys. xwa in mode
							// 2 finds an empty half-width entry and comes back as xwa, not x
							// followed by ﾜ.
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>3){
								// Only the matched letters are replaced. For roma akya, rLen is 4,
								// so roma.substring(0,1) keeps a, and mode 1 gives aキャ.
								result=roma.substring(0,rLen-3)+result;
							}
							return result;
						}
					}
				}
			}

			//2文字チェック
			if(rLen>=2) {
				// This runs only when no three-letter key matched. kxa misses at length 3, then xa
				// matches and mode 0 gives kぁ.
				for(int i=0;i<aRoma2.length;i++){
					if(0==aRoma2[i].compareTo(romaLower.substring(rLen-2))){
						switch(mode){
						case 1:
							result=aKata2[i];
							break;
						case 2:
							result=aHalf2[i];
							break;
						case 0:
							result=aHira2[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							// Every two-letter row has a non-empty output in all three modes, so
							// only an unknown mode reaches this return.
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>2){
								// Example: for roma baka, no three-letter key aka exists. The tail
								// ka matches and the prefix ba is kept, so mode 2 gives baｶ.
								result=roma.substring(0,rLen-2)+result;
							}
							return result;
						}
					}
				}
			}

			//1文字チェック
			if(rLen>=1) {
				// Inside this branch the last letter is already known to be a, so this comparison
				// always holds and a bare vowel is appended. qa matches no longer key and becomes
				// qあ in mode 0.
				if(0==aRoma1[0].compareTo(romaLower.substring(rLen-1))){
					switch(mode){
					case 1:
						romaTmp=aKata1[0];
						break;
					case 2:
						romaTmp=aHalf1[0];
						break;
					case 0:
						romaTmp=aHira1[0];
						break;
					default:
						romaTmp="";
					}
					//対応なし:roma返す
					if(0==romaTmp.compareTo("")){
						// All bare-vowel outputs are non-empty, so only an unknown mode returns
						// here.
						return roma;
					}
					else {
						//roma変換済み部分と置き換え
						if(rLen>1){
							// Example: roma kqa matches neither kqa nor qa. Its prefix kq is kept,
							// giving kqア in mode 1.
							romaTmp=roma.substring(0,rLen-1)+romaTmp;
						}
						return romaTmp;
					}
				}
				else {
					//対応なし:roma返す
					return roma;
				}
			}
		}

		//末尾が[i]の場合
		if(0==romaLower.substring(rLen-1).compareTo("i")) {
			//3文字チェック
			if(rLen>=3) {
				// This uses the same three-two-one search as the a group. shi matches here as し
				// before the two-letter key hi could turn it into s followed by ひ.
				for(int i=0;i<iRoma3.length;i++){
					if(0==iRoma3[i].compareTo(romaLower.substring(rLen-3))){
						switch(mode){
						case 1:
							result=iKata3[i];
							break;
						case 2:
							result=iHalf3[i];
							break;
						case 0:
							result=iHira3[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>3){
								// Example: for roma ashi, rLen is 4, so the prefix a is kept and
								// mode 0 gives aし.
								result=roma.substring(0,rLen-3)+result;
							}
							return result;
						}
					}
				}
			}

			//2文字チェック
			if(rLen>=2) {
				// Two-letter keys such as wi yield two kana, so wi in mode 1 becomes ウィ.
				for(int i=0;i<iRoma2.length;i++){
					if(0==iRoma2[i].compareTo(romaLower.substring(rLen-2))){
						switch(mode){
						case 1:
							result=iKata2[i];
							break;
						case 2:
							result=iHalf2[i];
							break;
						case 0:
							result=iHira2[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>2){
								result=roma.substring(0,rLen-2)+result;
							}
							return result;
						}
					}
				}
			}

			//1文字チェック
			if(rLen>=1) {
				// This always holds in this branch, so the bare い-form is appended after any
				// unmatched letters.
				if(0==iRoma1[0].compareTo(romaLower.substring(rLen-1))){
					switch(mode){
					case 1:
						romaTmp=iKata1[0];
						break;
					case 2:
						romaTmp=iHalf1[0];
						break;
					case 0:
						romaTmp=iHira1[0];
						break;
					default:
						romaTmp="";
					}
					//対応なし:roma返す
					if(0==romaTmp.compareTo("")){
						return roma;
					}
					else {
						//roma変換済み部分と置き換え
						if(rLen>1){
							romaTmp=roma.substring(0,rLen-1)+romaTmp;
						}
						return romaTmp;
					}
				}
				else {
					//対応なし:roma返す
					return roma;
				}
			}
		}

		//末尾が[u]の場合
		if(0==romaLower.substring(rLen-1).compareTo("u")) {
			//4文字チェック
			if(rLen>=4) {
				// Four-letter keys come first so that ltsu yields the small っ. Searched only at
				// length 3, its tail tsu would give つ and leave l in front.
				for(int i=0;i<uRoma4.length;i++){
					// The rLen>=4 guard means substring(rLen-4) never gets a negative start. A
					// three-letter roma skips straight to the length-3 search.
					if(0==uRoma4[i].compareTo(romaLower.substring(rLen-4))){
						switch(mode){
						case 1:
							result=uKata4[i];
							break;
						case 2:
							result=uHalf4[i];
							break;
						case 0:
							result=uHira4[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>4){
								// Example: roma altsu keeps the prefix a and yields aッ in mode 1.
								result=roma.substring(0,rLen-4)+result;
							}
							return result;
						}
					}
				}
			}

			//3文字チェック
			if(rLen>=3) {
				// tsu matches here as つ. Searched only at length 2, its tail su would give す and
				// leave t in front.
				for(int i=0;i<uRoma3.length;i++){
					if(0==uRoma3[i].compareTo(romaLower.substring(rLen-3))){
						switch(mode){
						case 1:
							result=uKata3[i];
							break;
						case 2:
							result=uHalf3[i];
							break;
						case 0:
							result=uHira3[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>3){
								result=roma.substring(0,rLen-3)+result;
							}
							return result;
						}
					}
				}
			}

			//2文字チェック
			if(rLen>=2) {
				// This runs only when no longer key matched; for example, roma xu gives ぅ in mode
				// 0.
				for(int i=0;i<uRoma2.length;i++){
					if(0==uRoma2[i].compareTo(romaLower.substring(rLen-2))){
						switch(mode){
						case 1:
							result=uKata2[i];
							break;
						case 2:
							result=uHalf2[i];
							break;
						case 0:
							result=uHira2[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>2){
								result=roma.substring(0,rLen-2)+result;
							}
							return result;
						}
					}
				}
			}

			//1文字チェック
			if(rLen>=1) {
				// The last letter is already u here, so this comparison holds and only an unknown
				// mode leads to returning roma.
				if(0==uRoma1[0].compareTo(romaLower.substring(rLen-1))){
					switch(mode){
					case 1:
						romaTmp=uKata1[0];
						break;
					case 2:
						romaTmp=uHalf1[0];
						break;
					case 0:
						romaTmp=uHira1[0];
						break;
					default:
						romaTmp="";
					}
					//対応なし:roma返す
					if(0==romaTmp.compareTo("")){
						return roma;
					}
					else {
						//roma変換済み部分と置き換え
						if(rLen>1){
							// Example: roma qqu is too short for the four-letter check and matches
							// neither qqu nor qu. It keeps qq and gives qqう in mode 0.
							romaTmp=roma.substring(0,rLen-1)+romaTmp;
						}
						return romaTmp;
					}
				}
				else {
					//対応なし:roma返す
					return roma;
				}
			}
		}

		//末尾が[e]の場合
		if(0==romaLower.substring(rLen-1).compareTo("e")) {
			//3文字チェック
			if(rLen>=3) {
				// lke and xke give ヶ in modes 0 and 1, but their half-width entries are empty, so
				// in mode 2 either input comes back unchanged.
				for(int i=0;i<eRoma3.length;i++){
					if(0==eRoma3[i].compareTo(romaLower.substring(rLen-3))){
						switch(mode){
						case 1:
							result=eKata3[i];
							break;
						case 2:
							result=eHalf3[i];
							break;
						case 0:
							result=eHira3[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>3){
								result=roma.substring(0,rLen-3)+result;
							}
							return result;
						}
					}
				}
			}

			//2文字チェック
			if(rLen>=2) {
				// For example, ye in mode 1 gives イェ, and any letters before it are kept by the
				// prefix step below.
				for(int i=0;i<eRoma2.length;i++){
					if(0==eRoma2[i].compareTo(romaLower.substring(rLen-2))){
						switch(mode){
						case 1:
							result=eKata2[i];
							break;
						case 2:
							result=eHalf2[i];
							break;
						case 0:
							result=eHira2[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>2){
								result=roma.substring(0,rLen-2)+result;
							}
							return result;
						}
					}
				}
			}

			//1文字チェック
			if(rLen>=1) {
				// The last letter is already e here, so the bare vowel is appended after any
				// unmatched letters.
				if(0==eRoma1[0].compareTo(romaLower.substring(rLen-1))){
					switch(mode){
					case 1:
						romaTmp=eKata1[0];
						break;
					case 2:
						romaTmp=eHalf1[0];
						break;
					case 0:
						romaTmp=eHira1[0];
						break;
					default:
						romaTmp="";
					}
					//対応なし:roma返す
					if(0==romaTmp.compareTo("")){
						return roma;
					}
					else {
						//roma変換済み部分と置き換え
						if(rLen>1){
							romaTmp=roma.substring(0,rLen-1)+romaTmp;
						}
						return romaTmp;
					}
				}
				else {
					//対応なし:roma返す
					return roma;
				}
			}
		}

		//末尾が[o]の場合
		if(0==romaLower.substring(rLen-1).compareTo("o")) {
			//3文字チェック
			if(rLen>=3) {
				// Trace for roma toKYO in mode 0: the lowercased tail kyo equals oRoma3[0], so
				// result is きょ, and the original prefix to is put in front.
				for(int i=0;i<oRoma3.length;i++){
					if(0==oRoma3[i].compareTo(romaLower.substring(rLen-3))){
						switch(mode){
						case 1:
							result=oKata3[i];
							break;
						case 2:
							result=oHalf3[i];
							break;
						case 0:
							result=oHira3[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>3){
								// The prefix is cut from roma, not romaLower, which is why toKYO
								// keeps to in its typed case.
								result=roma.substring(0,rLen-3)+result;
							}
							return result;
						}
					}
				}
			}

			//2文字チェック
			if(rLen>=2) {
				// Example: roma owo misses at length 3, and its tail wo matches, so mode 0 gives
				// oを.
				for(int i=0;i<oRoma2.length;i++){
					if(0==oRoma2[i].compareTo(romaLower.substring(rLen-2))){
						switch(mode){
						case 1:
							result=oKata2[i];
							break;
						case 2:
							result=oHalf2[i];
							break;
						case 0:
							result=oHira2[i];
							break;
						default:
							result="";
						}
						//対応なし:roma返す
						if(0==result.compareTo("")){
							return roma;
						}
						else {
							//roma変換済み部分と置き換え
							if(rLen>2){
								result=roma.substring(0,rLen-2)+result;
							}
							return result;
						}
					}
				}
			}

			//1文字チェック
			if(rLen>=1) {
				// The last letter is already o here, so this comparison holds and only an unknown
				// mode returns roma.
				if(0==oRoma1[0].compareTo(romaLower.substring(rLen-1))){
					switch(mode){
					case 1:
						romaTmp=oKata1[0];
						break;
					case 2:
						romaTmp=oHalf1[0];
						break;
					case 0:
						romaTmp=oHira1[0];
						break;
					default:
						romaTmp="";
					}
					//対応なし:roma返す
					if(0==romaTmp.compareTo("")){
						return roma;
					}
					else {
						//roma変換済み部分と置き換え
						if(rLen>1){
							romaTmp=roma.substring(0,rLen-1)+romaTmp;
						}
						return romaTmp;
					}
				}
				else {
					//対応なし:roma返す
					return roma;
				}
			}
		}

		//無変換:roma返す
		return roma;
	}
}
