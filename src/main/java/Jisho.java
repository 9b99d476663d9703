/*
 * Converts a kana reading into an ordered chain of candidate strings for an input method and
 * learns from the user's choices. setWord resets the chain and fills it with character-class forms
 * of the input: half-width and full-width katakana and hiragana, plus full-width ASCII for romaji
 * input. getNext then extends the chain on demand, first from the user dictionary and the learned
 * cache, then by streaming one part file of a bundled dictionary resource, and finally by retrying
 * without a leading お. The kakutei methods record the chosen candidate in a fixed-size ranked
 * cache; storeCache writes that cache and its hit counters to record stores, and the constructor
 * reads them back. setWord must run before getNext, getPrev or kakutei, since those walk the chain
 * it rebuilds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Jisho {
	/**
	 * Base resource name of the dictionary, chosen by setDictName; part files are opened as this
	 * name plus '.' plus idx.
	 */
	private String sFileName;

	// search keys
	private String sWord;
	/**
	 * Tail of sWord left after the key matched last, set by dictMatch and by the cache and
	 * user-dictionary scans; it is appended to each candidate built from that match.
	 */
	private String sRemain;

	// caches
	private byte[] indexCache;
	/**
	 * The slot arrays below are indexed by slot, while indexCache above maps a rank to a slot, so
	 * rank 0 is the slot offered first. Slot numbers are held as bytes, which keeps them valid
	 * only while iNumCacheEntries stays at most 128.
	 */
	private String[] wordCache;
	private String[] contCache;
	private byte[] hashCache;
	/**
	 * Marks a slot registered through kakutei(yomi, word); such slots are kept near the front of
	 * the ranking and are saved with a leading carriage return.
	 */
	private boolean[] stCache;
	/**
	 * Highest rank in use, so ranks 0..iCachePos are filled; -1 means the cache is empty.
	 */
	private int iCachePos;
	/**
	 * User dictionary entries in file order, each with its reading, replacement text and hash
	 * byte; unused tail entries stay null.
	 */
	private String[] wordUdic;
	private String[] contUdic;
	private byte[] hashUdic;
	/**
	 * Replaced by loadUdic, or set to 0 when the user dictionary is off, before any loop reads it.
	 */
	private int iNumUdic = 100;
	
	/**
	 * True until searchDict has scanned the cache once after setWord, so the cache and user
	 * dictionary are consulted only on the first lookup for a word.
	 */
	private boolean bCacheMode    = true;
	/**
	 * Tells searchDict to open the dictionary part for idx; setWord sets it so the stream is
	 * opened lazily on the first miss.
	 */
	private boolean bNeedOpenDic  = true;
	/**
	 * True while the head node v still has to be filled; the first conversion that produces text
	 * writes into v instead of appending.
	 */
	private boolean bFirstV       = false;
	public boolean  bCN           = false;
	
	/**
	 * Dictionary part number from getIndx for the first character of sWord; -1 until a word is
	 * set.
	 */
	private int idx;

	/**
	 * Head of the candidate chain, reused for every word; vCurrent is the candidate shown, and
	 * vBase is the last character-class conversion, after which checkDup looks for duplicates.
	 */
	private Vect v;		  // converted words
	private Vect vCurrent;// current word
	private Vect vBase;   // base point, to check for duplicates
	/**
	 * First character of sWord, which picks the dictionary part.
	 */
	private char cIni;    // initial character

	/**
	 * Prefix stripped from the input by setWord2 and put back in front of every candidate found
	 * afterwards; empty for a plain search.
	 */
	private String sPre   = "";

	public  String sError;
	public  StringBuffer sbDebug;

	public static byte dicVersion = 3;          // dictionary version
	public static byte dicType    = 0;          // dictionary type

	/**
	 * Stream of the open dictionary part and its UTF-8 reader; searchDict continues reading from
	 * where the previous call stopped.
	 */
	private InputStream in        = null;
	private InputStreamReader isn = null;
	private static String enc     = "UTF-8";
	
	public int iCacheHit;
	public int iTotalHit;
	/**
	 * Number of cache slots, then how many leading ranks hitCacheIndex2 checks for registered
	 * entries, then the size in bytes of the saved cache record.
	 */
	public static int iNumCacheEntries = 128;
	public static int iNumStCache      = 16;
	public static int iCacheSize       = 2560;
	/**
	 * Characters for which a following remainder character is left out of the learned reading; see
	 * searchDict.
	 */
	private static String sSetuzokusi = "てにをはともをがでの";
	/**
	 * Result of the dictionary version check made by the constructor.
	 */
	public  boolean bLoadIndex;
	
	/**
	 * Set by loadUdic to the exception and the partly read reading when the user dictionary cannot
	 * be read.
	 */
	public String sUdicErr = null;
	
	/**
	 * Order matters: loadIndex may set bCN from the stored record before storeIndex writes it back
	 * and before it is copied to KKJConv, and cacheInit runs last so the loaded cache fills the
	 * freshly cleared arrays.
	 */
	public Jisho() {
		v = new Vect();
		idx = -1; // means invalid
		sError = "";
		setDictName();

		// A missing or mismatched version record is rewritten, which also deletes the dicIndex
		// store.
		if (!(bLoadIndex = loadIndex()))
			storeIndex();

		KKJConv.bCN = bCN;
		
		// With the user dictionary off, iNumUdic is 0, so the loops over the user arrays never
		// touch them while they are still null.
		if (KKJConv.bUserDict == 1)
			loadUdic();
		else
			iNumUdic = 0;
		cacheInit();
	}

	/**
	 * Probes three bundled resource names in order and keeps the first one found as sFileName; the
	 * stream is closed at once because only the name is needed. If none exists, sError is set and
	 * sFileName keeps the last name tried.
	 */
	private void setDictName () {
		in = getClass().getResourceAsStream(sFileName = "/SKK-JISYO.M");

		if (null == in) {
			in = getClass().getResourceAsStream(sFileName = "/SKK-JISYO.MML");
			if (null == in)
				in = getClass().getResourceAsStream(sFileName = "/SKK-JISYO.L");
		}

		try {
			if ( null == in )
				sError = "Dictionary Resource Open Failure.";
			else 
				in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		in = null;
		
	}

	/**
	 * Clears the counters and arrays and makes indexCache the identity, so rank i holds slot i,
	 * then loads the saved cache over it. Since storeCache writes entries in rank order, loading
	 * them into slots 0, 1, 2 and so on restores the same ranking.
	 */
	private void cacheInit () {
		iTotalHit     = iCacheHit = 0;
		indexCache    = new byte[iNumCacheEntries];
		hashCache     = new byte[iNumCacheEntries];
		wordCache     = new String[iNumCacheEntries];
		contCache     = new String[iNumCacheEntries];
		stCache       = new boolean[iNumCacheEntries];
		
		for (int i = 0 ; i < iNumCacheEntries ; i++) {
			indexCache[i] = (byte)i;
			hashCache[i]  = 0;
			stCache[i]    = false;
		}
		iCachePos = -1;
		loadCache();
	}

	/**
	 * Reads the user dictionary text file, one entry per line: characters up to the first
	 * half-width or full-width space form the reading and the rest the replacement, with spaces
	 * dropped. A line whose first character is ';' is a comment. The path comes from record 1 of
	 * the KKJUdic store as UTF-8 when present, else the built-in default.
	 */
	private void loadUdic()
	{
		int i = 0;
		FileConnection fc = null;
		InputStream is = null;
		int idat;
		String fn = "E:/KKJConv/KKJUser.dic";
		boolean bFirst = true;
		boolean bCmt = false;
		boolean bDicWord = true;
		RecordStore rs = null;
		char cdat;
		
		try {
			rs = RecordStore.openRecordStore("KKJUdic", false);
			byte ba[] = rs.getRecord(1);
			fn = new String (ba, "UTF-8");
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs)
					rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		// A negative byte count is mapped to 127 minus the value, so it still gives more than 127
		// slots; for example -1 gives 128.
		iNumUdic = KKJConv.bNumUdic < 0 ? 127 - KKJConv.bNumUdic : KKJConv.bNumUdic;
		
		StringBuffer sbDic     = new StringBuffer();
		StringBuffer sbCnt     = new StringBuffer();
		wordUdic = new String [iNumUdic];
		contUdic = new String [iNumUdic];
		hashUdic = new byte [iNumUdic];
			
		try {
			fc = (FileConnection) Connector.open(
					"file:///" + fn, Connector.READ);

			if (!fc.exists())
				throw new IOException ("User Dictionary not found. fn=" + fn);
			is = fc.openInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");

			
			while (-1 != (idat = isr.read())) {
				cdat = (char)idat;
				switch (cdat) {
				// ';' starts a comment only as the first character of a line; anywhere else it is
				// dropped and not stored.
				case ';':
					if (bFirst) {
						bCmt = true;
						bFirst = false;
					}
					break;
				case ' ':					
				case '　':					
					bDicWord = false;
					bFirst = false;
					break;
				// An entry is stored only when the line ends with both parts non-empty, so a final
				// line without a line break is not loaded. Reading stops once iNumUdic entries are
				// stored.
				case '\n':
				case '\r':
					if (sbDic.length() > 0 && sbCnt.length() > 0) {
						wordUdic[i] = sbDic.toString().trim();
						contUdic[i] = sbCnt.toString().trim();
						hashUdic[i] = getHash(wordUdic[i]);
						if (++i >= iNumUdic)
							return;
					}
					// Reset for the next line; for CR LF the second break finds empty buffers and
					// only resets again.
					sbDic.delete(0, sbDic.length());
					sbCnt.delete(0, sbCnt.length());
					bCmt = false;
					bDicWord = true;
					bFirst = true;
					break;
					
				default:
					if (!bCmt) {
						if (bDicWord)
							sbDic.append(cdat);
						else
							sbCnt.append(cdat);
					}
					bFirst = false;
					break;
				}
			}
		} catch (Exception e) {
			// The partly read reading is kept in the message to locate the failing line.
			sUdicErr = "" + e + ", " + sbDic;
			e.printStackTrace();
		} finally {
			try {
				if (null != is)
					is.close();
				if (null != fc)
					fc.close();
			} catch (IOException e) {
			}
		}
	}
		
	/**
	 * Reads the packed cache from record 1 of kjCache: zero-terminated UTF-8 strings alternating
	 * reading and content, ended by an empty string, that is two zero bytes in a row. Content
	 * beginning with a carriage return is a registered entry; the mark is stripped and kept in
	 * stCache. Hit and total counts then come from records 1 and 2 of statCache. Without a kjCache
	 * store, loadCache2 reads the older layout.
	 */
	private void loadCache() {
		RecordStore rsw = null;
		RecordStore rss = null;

		try {
			rsw = RecordStore.openRecordStore("kjCache", false);
		} catch (Exception e) {
			loadCache2();
		}

		try {
			byte[] ba = rsw.getRecord(1);
			if (0 < ba.length) {
				int iCont = 0;
				int iWord = 0;
				int iPos = 0;
				for (int i = 0 ; i < ba.length ; i++) {
					if (0 == ba[i]) {
						// A zero right after the previous terminator is the empty string that ends
						// the data.
						if (i != iPos) {
							// Equal counts mean a reading is due next; otherwise the string is the
							// content for the reading just read.
							if (iWord == iCont) {
								wordCache[iWord] = new String(ba, iPos, i - iPos, enc);
								hashCache[iWord] = getHash(wordCache[iWord]);
								// No stop here: the content branch ends the loop after the 128th pair.
								iWord++;
								iPos = i + 1;
							} else {
								contCache[iCont] = new String(ba, iPos, i - iPos, enc);
								if (contCache[iCont].startsWith("\r")) {
									stCache[iCont] = true;
									contCache[iCont] = contCache[iCont].substring(1);
								} else
									stCache[iCont] = false;
								if (++iCont < iNumCacheEntries)
									iPos = i + 1;
								else
									break;
							}
						} else
							break;
					}
				}
				// Counting by contents means a reading saved without its content is not used; for
				// example three full pairs plus a lone reading give iCachePos 2.
				iCachePos = iCont - 1;
			}

			rss = RecordStore.openRecordStore("statCache", false);
			ba = rss.getRecord(1);
			iCacheHit = ba2int(ba);
			ba = rss.getRecord(2);
			iTotalHit = ba2int(ba);
		} catch (Exception e) {
		} finally {
			try {
				if (null != rsw)
					rsw.closeRecordStore();
				if (null != rss)
					rss .closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the older cache layout: one record per reading in wordCache and one per content in
	 * contCache with matching record ids, stopping at the first empty record. This layout has no
	 * registered marks, so stCache keeps the false values set by cacheInit. The old stores are
	 * deleted afterwards.
	 */
	private void loadCache2() {
		RecordStore rsw = null;
		RecordStore rsc = null;
		RecordStore rss = null;

		try {
			rsw = RecordStore.openRecordStore("wordCache", false);
			rsc = RecordStore.openRecordStore("contCache", false);
		
			int i;
			for (i = 0 ; i < rsw.getNumRecords() ; i++) {
				byte[] ba = rsw.getRecord(i + 1);
				if (0 == ba.length)
					break;
				wordCache[i] = new String(ba, enc);
				hashCache[i] = getHash(ba);
				ba  = rsc.getRecord(i + 1);
				if (0 == ba.length)
					break;
				contCache[i] = new String(ba, enc);
			}
			// i is the number of full pairs read, so iCachePos ends as i - 1; with no records it
			// is -1.
			iCachePos = i - 1;

			rss = RecordStore.openRecordStore("statCache", false);
			byte[] ba = rss.getRecord(1);
			iCacheHit = ba2int(ba);
			ba = rss.getRecord(2);
			iTotalHit = ba2int(ba);
		} catch (Exception e) {
		} finally {
			try {
				if (null != rsw)
					rsw.closeRecordStore();
				if (null != rsc)
					rsc.closeRecordStore();
				if (null != rss)
					rss .closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		delOldCache();
	}

	private void delOldCache() {
		try {
			RecordStore.deleteRecordStore("wordCache");
			RecordStore.deleteRecordStore("contCache");
			sError = "Old Cache was deleted.";
		} catch (Exception e) {
		}
	}
	
	/**
	 * Decodes four base-128 digits, least significant first, as written by int2ba. For example
	 * [44, 2, 0, 0] gives 2 × 128 + 44 = 300.
	 */
	private int ba2int (byte [] ba) {
		int i = 0;
		for (int j = 3 ; j >= 0 ; j--) {
			i *= 128;
			i += ba[j];
		}
		return i;
	}
	
	/**
	 * Encodes a non-negative counter as four base-128 digits, least significant first, each
	 * fitting in a positive byte; values up to 128^4 - 1, which is 268435455, round-trip through
	 * ba2int.
	 */
	private byte[] int2ba (int i) {
		byte[] ba = new byte [4];
		int iWork = i;
		for (int j = 0 ; j < 4 ; j++) {
			ba[j] = (byte)(iWork % 128);
			iWork /= 128;
		}
		return ba;
	}
	
	/**
	 * Cheap prefilter used before the prefix tests: the third byte of the UTF-8 encoding. A kana
	 * character takes three bytes in UTF-8, so for kana text this is the last byte of the first
	 * character, and readings that share their first character share a hash. Readings under three
	 * bytes get 0.
	 */
	private byte getHash (String s) {
		try {
			byte[] ba  = s.getBytes(enc);
			return getHash (ba);
		}catch (UnsupportedEncodingException e) {
			return 0;
		}
	}
	
	/**
	 * Also used by loadCache2 on raw record bytes, which gives the same value as the String form.
	 */
	private byte getHash (byte[] ba) {
		if (ba.length < 3)
			return 0;
		return ba[2];
	}
	
	/**
	 * Rewrites kjCache as one record of iCacheSize bytes holding the entries in rank order, in the
	 * layout loadCache reads, then rewrites statCache with the two counters. Deleting the store
	 * first keeps the saved cache at record 1.
	 */
	public void storeCache() {
		byte[] bCache = new byte[iCacheSize];
		int iBytes    = 0;
		RecordStore rsw = null, rss = null;
		
		try {
			try {
				RecordStore.deleteRecordStore("kjCache");
			} catch (RecordStoreNotFoundException e) {}
	
			rsw = RecordStore.openRecordStore("kjCache", true);

			for (int i = 0 ; i <= iCachePos ; i++) {
				int ix = indexCache[i];
				byte[] ba = wordCache[ix].getBytes(enc);
				// Each string needs its bytes plus a terminator, and 2 bytes are reserved so the
				// closing empty string still fits; once an entry does not fit, it and all lower
				// ranks are not saved.
				if (iCacheSize < iBytes + ba.length + 2)
					break;
				int j;
				for (j = 0 ; j < ba.length ; j++)
					bCache[j + iBytes] = ba[j];
				bCache[iBytes + ba.length] = 0;
				iBytes += ba.length + 1;
				
				// A leading carriage return marks a registered entry; loadCache strips it again.
				String sCwFlag = stCache[ix] ? "\r" : "";
				ba  = (sCwFlag + contCache[ix]).getBytes(enc);
				if (iCacheSize < iBytes + ba.length + 2)
					break;				
				for (j = 0 ; j < ba.length ; j++)
					bCache[j + iBytes] = ba[j];
				bCache[iBytes + ba.length] = 0;				
				iBytes += ba.length + 1;
			}			
			// An extra zero after the last terminator forms the empty string that ends the data.
			bCache[iBytes] = 0;
			if (iBytes + 1 < iCacheSize)
				bCache[iBytes + 1] = 0;
			rsw.addRecord(bCache, 0, bCache.length);
			rsw.closeRecordStore();

			try {
				RecordStore.deleteRecordStore("statCache");
			} catch (RecordStoreNotFoundException e) {}
			
			rss = RecordStore.openRecordStore("statCache", true);
			byte[] ba = int2ba(iCacheHit);
			rss.addRecord(ba, 0, 4);
			ba = int2ba(iTotalHit);
			rss.addRecord(ba, 0, 4);
			rss.closeRecordStore();
		} catch (Exception e) {
			sError = "storeIndex: " + e;
			e.printStackTrace();
			// A failed write, e.g. a full record store, leaves its store open.
			try { if (null != rsw) rsw.closeRecordStore(); } catch (Exception e2) {}
			try { if (null != rss) rss.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	/**
	 * The ratio is scaled by 10000 to give two decimals. For example, 37 hits out of 50 gives
	 * 7400, which prints as 74.00.
	 */
	public String cacheStatusReport (char paraSepa) {
		// Hash Variety counts the distinct hash bytes among used slots; each signed byte is
		// shifted by 128 into 0..255 to index ia.
		int[] ia = new int [256];
		int i = 0;
		int iHashCount = 0;
		int iBytes = 0;
		StringBuffer sb = new StringBuffer();
		
		try {
			for (i = 0 ; i < 256 ; i++)
				ia[i] = 0;
			// Slots 0..iCachePos are all filled whatever the ranking, so this pass reads slots
			// directly without going through indexCache.
			for (i = 0 ; i <= iCachePos ; i++) {
				ia[hashCache[i] + 128] = 1;
				byte[] ba = wordCache[i].getBytes(enc);
				iBytes += ba.length + 1;
				ba = contCache[i].getBytes(enc);
				iBytes += ba.length + 1;
			}
		} catch (Exception e) {
			sb.append ("" + hashCache[i]);
			e.printStackTrace();
		}
		
		for (i = 0 ; i < 256 ; i++)
			iHashCount += ia[i];

		long lRatio1 = iCacheHit;
		lRatio1 *= 10000L;
		// With no retrievals the ratio is 0 rather than a division by zero.
		lRatio1  = 0 == iTotalHit ? 0L : lRatio1 / iTotalHit;
		int iRatio2 = (int) (lRatio1 % 100L);
		lRatio1 /= 100L;
		
		sb.append ("[ Cache Statistical Summary ]" + paraSepa);
		// The fractional part is zero-padded, so 7405 prints as 74.05 and not 74.5.
		sb.append (" Cache hit ratio : " + lRatio1 + "." + (iRatio2 < 10 ? "0" : "") + iRatio2 + "%" + paraSepa);
		sb.append (" Total cache hit = " + iCacheHit + paraSepa);
		sb.append (" Total Retrieve = " + iTotalHit + paraSepa);
		sb.append (" Hash Variety : " + iHashCount + paraSepa);		
		sb.append (" Number of cache entries = "+ (iCachePos + 1) + paraSepa);
		sb.append (" Cache size = " + iBytes + " byte" + paraSepa);
		sb.append (" sError: " + sError + paraSepa);

		return sb.toString();
	}

	/**
	 * Debug listing: user dictionary entries up to the first null, then cache entries in rank
	 * order as slot, hash, reading and content, with '*' after registered entries.
	 */
	public String printCache (char paraSepa) {
		StringBuffer sb = new StringBuffer();
		int i;
		
		sb.append ("User Dictionary" + paraSepa);
		for (i = 0 ; i < iNumUdic ; i++) {
			if (null == wordUdic[i])
				break;
			sb.append (i + ", " + wordUdic[i] + ", " +
			   contUdic[i] + paraSepa);
		}			

		sb.append ("Cache Entries" + paraSepa);
		for (i = 0 ; i <= iCachePos ; i++) {
			int ix = indexCache[i];
			sb.append(ix + ", " + hashCache[ix] + ", " + wordCache[ix] + ", " +
					  contCache[ix] + (stCache[ix] ? "*" : "") + paraSepa);
		}
		return sb.toString();
	}
	
	/**
	 * Learns the current candidate after the user picks it. cachePosition -2 means it is never
	 * cached, 0 or more is its rank in the cache, and -1 means it is new. A cached entry moves to
	 * rank 0 if registered, otherwise to the first unregistered rank; a new entry is stored and
	 * then moves up like an unregistered hit.
	 */
	public void kakutei () {
		int i  = -1;
		int ix = 0;
		// Both counters are reset together when incrementing wraps to a negative value, so the hit
		// ratio stays within range.
		if (++iTotalHit < 0) {
			iCacheHit = iTotalHit = 0;
		}
		
		if (-2 == vCurrent.cachePosition)    // candidate is not cached
			return;
		
		if (0 <= (i = vCurrent.cachePosition)) { // already cached
			if (stCache[indexCache[i]])
				hitCacheIndex (i);
			else
				hitCacheIndex2 (i);
				
			if (++iCacheHit < 0) {
				iCacheHit = iTotalHit = 0;
			}
			return;
		}
		
		// While there is room, the new entry gets the next rank and a slot equal to it; once all
		// slots are used it overwrites the slot at the last rank.
		if (iCachePos < iNumCacheEntries - 1) {
			indexCache[++iCachePos] = (byte)iCachePos;
			ix = iCachePos;
		} else
			ix = indexCache[iCachePos];
			
		wordCache[ix] = vCurrent.cacheYomi;
		contCache[ix] = vCurrent.cacheWord;
		hashCache[ix] = getHash (vCurrent.cacheYomi);
		stCache[ix] = false;
		hitCacheIndex2 (iCachePos);
	}	

	/**
	 * Registers a reading and text explicitly, as a registered entry placed at rank 0. When the
	 * current candidate came from the cache with exactly this reading and text, that entry is
	 * flagged, moved to the front and counted as a hit; otherwise a new entry is stored as in
	 * kakutei().
	 */
	public void kakutei (String yomi, String word) {
		int i  = -1;
		int ix = 0;
		byte hash = getHash(yomi);
		
		if (++iTotalHit < 0) {
			iCacheHit = iTotalHit = 0;
		}

		if (0 <= vCurrent.cachePosition &&
			hash == getHash(vCurrent.cacheYomi) &&
			0 == yomi.compareTo(vCurrent.cacheYomi) &&
			0 == word.compareTo(vCurrent.cacheWord)) { 
			if (0 <= (i = vCurrent.cachePosition)) { // already cached

				stCache[indexCache[i]] = true;
				hitCacheIndex (i);
			
				if (++iCacheHit < 0) {
					iCacheHit = iTotalHit = 0;
				}
			
				return;
			}
		}
		
		if (iCachePos < iNumCacheEntries - 1) {
			indexCache[++iCachePos] = (byte)iCachePos;
			ix = iCachePos;
		} else
			ix = indexCache[iCachePos];
			
		wordCache[ix] = yomi;
		contCache[ix] = word;
		hashCache[ix] = hash;
		stCache[ix] = true;
		hitCacheIndex (iCachePos);
	}
	
	/**
	 * Picks the candidate whose seq equals the argument, walking from the head; the walk ends at
	 * the end of the chain or on reaching a node with seq 0, and nothing is learned if no node
	 * matches.
	 */
	public void kakutei(int seq) {
		vCurrent = v;
		do {
			if (seq == vCurrent.seq) {
				kakutei();
				return;
			}
			if (null == vCurrent.next)
				return;
			vCurrent = vCurrent.next;
		} while (0 != vCurrent.seq);
	}

	/**
	 * Moves rank indx up to the first rank among the leading iNumStCache ranks that holds an
	 * unregistered slot, shifting the ranks in between down by one, so registered entries at the
	 * top keep their places. For example, with ranks 0 to 2 registered and rank 3 not, an entry at
	 * rank 10 goes to rank 3 and ranks 3..9 move to 4..10.
	 */
	public void hitCacheIndex2 (int indx) {
		int iTop = iNumStCache;
		int ix = indexCache[indx];
		int i;
		
		for (i = 0 ; i < iNumStCache ; i++) {
			if (!stCache[indexCache[i]]) {
				iTop = i;
				break;
			}
		}
		
		for (i = indx ; i > iTop ; i--)
			indexCache[i] = indexCache[i - 1];
		
		indexCache[iTop] = (byte)ix;	
	}

	/**
	 * Moves rank indx to rank 0, shifting ranks 0..indx-1 down by one; for indx 0 nothing changes.
	 */
	public void hitCacheIndex (int indx) {
		int ix = indexCache[indx];
		for (int i = indx ; i > 0 ; i--)
			indexCache[i] = indexCache[i - 1];
		indexCache[0] = (byte)ix;	
	}
	
		
	/**
	 * Forces the whole chain to be built by stepping with getNext until it wraps back to the head,
	 * then returns one more than the seq of the last node, which getNext has linked as v.prev.
	 */
	public int getAll() {
		while (v != vCurrent)
			getNext();
		return v.prev.seq + 1;
	}

	public int getCurrentSeq() {
		return vCurrent.seq;
	}

	public String getFirst() {
		return v.word;
	}
	
	/**
	 * Advances to the next candidate and builds more on demand: an already linked node comes
	 * first, then searchDict appends further matches, then setWord2 retries without a leading お.
	 * When all are exhausted the head becomes current again and its prev points at the last node,
	 * so getPrev from the head reaches the end.
	 */
	public String getNext() {
		Vect vWork;

		if (null != vCurrent.next) {
			vCurrent = vCurrent.next;
			return vCurrent.word;
		}

		if (null != (vWork = searchDict())) // dict hit
			vCurrent = vWork;
		else {
			if (null != (vWork = setWord2()))
				vCurrent = vWork;
			else {
				vCurrent = v;
				v.prev = v.getLast();
			}
		}

		return vCurrent.word;
	}

	/**
	 * At a node with no prev link, that node stays current.
	 */
	public String getPrev() {
		if (null != vCurrent.prev)
			vCurrent = vCurrent.prev;
		return vCurrent.word;
	}

	/**
	 * Second pass for readings that start with お and have more than one character: strips it into
	 * sPre, switches the dictionary part to the one for the new first character, and searches
	 * again. Because sPre is no longer empty afterwards, this runs at most once per setWord, and
	 * since bCacheMode is already false the cache is not scanned again.
	 */
	public Vect setWord2 () {
		Vect v = null;
		if ('お' == sWord.charAt(0) && 0 == sPre.compareTo("")
			&& 1 < sWord.length()) {
			sPre   = "お";
			sWord = sWord.substring(1);
			cIni = sWord.charAt(0);
			idx = getIndx(cIni);
			try {
				in.close();
				in = getClass().getResourceAsStream(sFileName + "." + idx);
				isn = new InputStreamReader(in, enc);
			} catch (IOException e) {
				sError = "setWord2: " + e;
				e.printStackTrace();
			}
			v = searchDict();
		}
		
		return v;
	}
	
	/**
	 * Starts a new conversion. For romaji input the head holds the roma text itself, followed by
	 * its full-width form when that has any non-space character; for kana input the head is filled
	 * by the first conversion that yields text. Half-width katakana, full-width katakana and the
	 * hiragana word follow in that order, and vBase marks the last of them so checkDup compares
	 * only dictionary and cache results. Any open dictionary stream is closed, and the part for
	 * the new first character is opened later by searchDict.
	 */
	public void setWord(String word, String roma) {
		bCacheMode = true;
		sPre = "";
		sWord = word;
		cIni = word.charAt(0);
		
		if (0 != roma.compareTo("")) { // Romaji input
			v.word = roma;
			// -2 keeps the raw roma text out of the cache.
			v.cachePosition = -2;
			v.next = v.prev = null;
			vCurrent = v;
			setZenkaku(roma);
			bFirstV = false;
		} else { // Hiragana input
			bFirstV = true;
		}
		setHanKana(word);
		setZenKana(word);
		setHiragana(word);
		
		vBase = vCurrent;
		
		idx = getIndx(cIni);

		bNeedOpenDic = true;

		try {
			if (null != in) {
				in.close();
				in = null;
			}
		} catch (IOException e) {
			sError = "setWord in.close: " + e;
			e.printStackTrace();
		}
	}
	
	/**
	 * The hiragana word is always added, with -2 so choosing it is never learned; it lands in the
	 * head only when no earlier conversion filled it.
	 */
	private void setHiragana(String word) {

		if (bFirstV) {
			v.word = v.cacheWord = word;
			v.cacheYomi = word;
			v.cachePosition = -2;
			v.next = v.prev = null;
			vCurrent = v;
			bFirstV = false;
		} else {
			Vect vWork  = vCurrent.getLast();
			Vect vWork2 = vWork.next = new Vect(vWork);
			vWork2.word = vWork2.cacheWord = word;
			vWork2.cacheYomi    = word;
			vWork2.cachePosition = -2;
			vCurrent = vWork2;
		}
	}

	/**
	 * Full-width katakana form; it is added only when at least one character changed, with
	 * cachePosition -1 so choosing it is learned under the hiragana reading. Characters outside
	 * the table, such as ー, pass through unchanged.
	 */
	private void setZenKana (String word) {
		boolean bFlg = false;
		StringBuffer sbWork;

		sbWork = new StringBuffer();
		
		for (int i = 0 ; i < word.length() ; i++) {
			char c = word.charAt(i);
			char r;
			switch (c) {
			case 'あ':
				r='ア';
				break;
			case 'ぃ':
				r='ィ';
				break;
			case 'ぅ':
				r='ゥ';
				break;
			case 'ぇ':
				r='ェ';
				break;
			case 'ぉ':
				r='ォ';
				break;
			case 'い':
				r='イ';
				break;
			case 'う':
				r='ウ';
				break;
			case 'え':
				r='エ';
				break;
			case 'お':
				r='オ';
				break;
			case 'ぁ':
				r='ァ';
				break;
			case 'か':
				r='カ';
				break;
			case 'が':
				r='ガ';
				break;
			case 'き':
				r='キ';
				break;
			case 'ぎ':
				r='ギ';
				break;
			case 'く':
				r='ク';
				break;
			case 'ぐ':
				r='グ';
				break;
			case 'け':
				r='ケ';
				break;
			case 'げ':
				r='ゲ';
				break;
			case 'こ':
				r='コ';
				break;
			case 'ご':
				r='ゴ';
				break;
			case 'さ':
				r='サ';
				break;
			case 'ざ':
				r='ザ';
				break;
			case 'し':
				r='シ';
				break;
			case 'じ':
				r='ジ';
				break;
			case 'す':
				r='ス';
				break;
			case 'ず':
				r='ズ';
				break;
			case 'せ':
				r='セ';
				break;
			case 'ぜ':
				r='ゼ';
				break;
			case 'そ':
				r='ソ';
				break;
			case 'ぞ':
				r='ゾ';
				break;
			case 'た':
				r='タ';
				break;
			case 'だ':
				r='ダ';
				break;
			case 'ち':
				r='チ';
				break;
			case 'ぢ':
				r='ヂ';
				break;
			case 'っ':
				r='ッ';
				break;
			case 'つ':
				r='ツ';
				break;
			case 'づ':
				r='ヅ';
				break;
			case 'て':
				r='テ';
				break;
			case 'で':
				r='デ';
				break;
			case 'と':
				r='ト';
				break;
			case 'ど':
				r='ド';
				break;
			case 'な':
				r='ナ';
				break;
			case 'に':
				r='ニ';
				break;
			case 'ぬ':
				r='ヌ';
				break;
			case 'ね':
				r='ネ';
				break;
			case 'の':
				r='ノ';
				break;
			case 'は':
				r='ハ';
				break;
			case 'ば':
				r='バ';
				break;
			case 'ぱ':
				r='パ';
				break;
			case 'ひ':
				r='ヒ';
				break;
			case 'び':
				r='ビ';
				break;
			case 'ぴ':
				r='ピ';
				break;
			case 'ふ':
				r='フ';
				break;
			case 'ぶ':
				r='ブ';
				break;
			case 'ぷ':
				r='プ';
				break;
			case 'へ':
				r='ヘ';
				break;
			case 'べ':
				r='ベ';
				break;
			case 'ぺ':
				r='ペ';
				break;
			case 'ほ':
				r='ホ';
				break;
			case 'ぼ':
				r='ボ';
				break;
			case 'ぽ':
				r='ポ';
				break;
			case 'ま':
				r='マ';
				break;
			case 'み':
				r='ミ';
				break;
			case 'む':
				r='ム';
				break;
			case 'め':
				r='メ';
				break;
			case 'も':
				r='モ';
				break;
			case 'ゃ':
				r='ャ';
				break;
			case 'や':
				r='ヤ';
				break;
			case 'ゅ':
				r='ュ';
				break;
			case 'ゆ':
				r='ユ';
				break;
			case 'ょ':
				r='ョ';
				break;
			case 'よ':
				r='ヨ';
				break;
			case 'ら':
				r='ラ';
				break;
			case 'り':
				r='リ';
				break;
			case 'る':
				r='ル';
				break;
			case 'れ':
				r='レ';
				break;
			case 'ろ':
				r='ロ';
				break;
			case 'わ':
				r='ワ';
				break;
			case 'を':
				r='ヲ';
				break;
			case 'ん':
				r='ン';
				break;				
			default:
				r=c;
				break;
			}

			if (r != c)
				bFlg = true;
			sbWork.append(r);
		}
		
		if (bFlg) {
			if (bFirstV) {
				v.word = v.cacheWord = sbWork.toString();
				v.cacheYomi = word;
				v.cachePosition = -1;
				v.next = v.prev = null;
				vCurrent = v;
				bFirstV = false;
			} else {
				Vect vWork = vCurrent.getLast();
				Vect vWork2 = vWork.next = new Vect(vWork);
				vWork2.word = vWork2.cacheWord = sbWork.toString();
				vWork2.cacheYomi = word;
				vWork2.cachePosition = -1;
				vCurrent = vWork2;
			}
		}
	}

	/**
	 * Half-width katakana form; voiced and semi-voiced kana become two characters, for example が
	 * becomes ｶﾞ. It is added only when some character was in the table, and other characters pass
	 * through unchanged.
	 */
	private void setHanKana(String word) {
		boolean bFlg = false;
		StringBuffer sbWork;

		sbWork = new StringBuffer();
		
		for (int i = 0 ; i < word.length() ; i++) {
			char c = word.charAt(i);
			String r;
			boolean bFlg2 = false;
			switch (c) {
			case 'ぁ':
				r="ｧ";
				break;
			case 'あ':
				r="ｱ";
				break;
			case 'ぃ':
				r="ｨ";
				break;
			case 'ぅ':
				r="ｩ";
				break;
			case 'ぇ':
				r="ｪ";
				break;
			case 'ぉ':
				r="ｫ";
				break;
			case 'い':
				r="ｲ";
				break;
			case 'う':
				r="ｳ";
				break;
			case 'え':
				r="ｴ";
				break;
			case 'お':
				r="ｵ";
				break;
			case 'か':
				r="ｶ";
				break;
			case 'が':
				r="ｶﾞ";
				break;
			case 'き':
				r="ｷ";
				break;
			case 'ぎ':
				r="ｷﾞ";
				break;
			case 'く':
				r="ｸ";
				break;
			case 'ぐ':
				r="ｸﾞ";
				break;
			case 'け':
				r="ｹ";
				break;
			case 'げ':
				r="ｹﾞ";
				break;
			case 'こ':
				r="ｺ";
				break;
			case 'ご':
				r="ｺﾞ";
				break;
			case 'さ':
				r="ｻ";
				break;
			case 'ざ':
				r="ｻﾞ";
				break;
			case 'し':
				r="ｼ";
				break;
			case 'じ':
				r="ｼﾞ";
				break;
			case 'す':
				r="ｽ";
				break;
			case 'ず':
				r="ｽﾞ";
				break;
			case 'せ':
				r="ｾ";
				break;
			case 'ぜ':
				r="ｾﾞ";
				break;
			case 'そ':
				r="ｿ";
				break;
			case 'ぞ':
				r="ｿﾞ";
				break;
			case 'た':
				r="ﾀ";
				break;
			case 'だ':
				r="ﾀﾞ";
				break;
			case 'ち':
				r="ﾁ";
				break;
			case 'ぢ':
				r="ﾁﾞ";
				break;
			case 'っ':
				r="ｯ";
				break;
			case 'つ':
				r="ﾂ";
				break;
			case 'づ':
				r="ﾂﾞ";
				break;
			case 'て':
				r="ﾃ";
				break;
			case 'で':
				r="ﾃﾞ";
				break;
			case 'と':
				r="ﾄ";
				break;
			case 'ど':
				r="ﾄﾞ";
				break;
			case 'な':
				r="ﾅ";
				break;
			case 'に':
				r="ﾆ";
				break;
			case 'ぬ':
				r="ﾇ";
				break;
			case 'ね':
				r="ﾈ";
				break;
			case 'の':
				r="ﾉ";
				break;
			case 'は':
				r="ﾊ";
				break;
			case 'ば':
				r="ﾊﾞ";
				break;
			case 'ぱ':
				r="ﾊﾟ";
				break;
			case 'ひ':
				r="ﾋ";
				break;
			case 'び':
				r="ﾋﾞ";
				break;
			case 'ぴ':
				r="ﾋﾟ";
				break;
			case 'ふ':
				r="ﾌ";
				break;
			case 'ぶ':
				r="ﾌﾞ";
				break;
			case 'ぷ':
				r="ﾌﾟ";
				break;
			case 'へ':
				r="ﾍ";
				break;
			case 'べ':
				r="ﾍﾞ";
				break;
			case 'ぺ':
				r="ﾍﾟ";
				break;
			case 'ほ':
				r="ﾎ";
				break;
			case 'ぼ':
				r="ﾎﾞ";
				break;
			case 'ぽ':
				r="ﾎﾟ";
				break;
			case 'ま':
				r="ﾏ";
				break;
			case 'み':
				r="ﾐ";
				break;
			case 'む':
				r="ﾑ";
				break;
			case 'め':
				r="ﾒ";
				break;
			case 'も':
				r="ﾓ";
				break;
			case 'ゃ':
				r="ｬ";
				break;
			case 'や':
				r="ﾔ";
				break;
			case 'ゅ':
				r="ｭ";
				break;
			case 'ゆ':
				r="ﾕ";
				break;
			case 'ょ':
				r="ｮ";
				break;
			case 'よ':
				r="ﾖ";
				break;
			case 'ら':
				r="ﾗ";
				break;
			case 'り':
				r="ﾘ";
				break;
			case 'る':
				r="ﾙ";
				break;
			case 'れ':
				r="ﾚ";
				break;
			case 'ろ':
				r="ﾛ";
				break;
			case 'わ':
				r="ﾜ";
				break;
			case 'を':
				r="ｦ";
				break;
			case 'ん':
				r="ﾝ";
				break;
			case 'ー':
				r="ｰ";
				break;				
			default:
				r=(new Character(c)).toString();
				bFlg2 = true;
				break;
			}
			
			sbWork.append(r);
			if (!bFlg2)
				bFlg = true;
		}
		
		if (bFlg) {
			if (bFirstV) {
				v.word = v.cacheWord = sbWork.toString();
				v.cacheYomi = word;
				v.cachePosition = -1;
				v.next = v.prev = null;
				vCurrent = v;
				bFirstV = false;
			} else {
				Vect vWork = vCurrent.getLast();
				Vect vWork2 = vWork.next = new Vect(vWork);
				vWork2.word = vWork2.cacheWord = sbWork.toString();
				vWork2.cacheYomi = word;
				vWork2.cachePosition = -1;
				vCurrent = vWork2;
			}
		}
	}

	/**
	 * Full-width form of romaji input: each printable ASCII character maps to its full-width
	 * counterpart and anything else becomes a full-width space. It is added, never cached (-2),
	 * only when some resulting character is not a full-width space, so input of spaces alone adds
	 * nothing.
	 */
	private void setZenkaku(String word) {
		boolean bFlg = false;
		StringBuffer sbWork;

		sbWork = new StringBuffer();
		
		for (int i = 0 ; i < word.length() ; i++) {
			char c = word.charAt(i);
			char r;
			switch (c) {
			case ' ':
				r='　';
				break;
			case '!':
				r='！';
				break;
			case '"':
				r='”';
				break;
			case '#':
				r='＃';
				break;
			case '$':
				r='＄';
				break;
			case '%':
				r='％';
				break;
			case '&':
				r='＆';
				break;
			case '\'':
				r='’';
				break;
			case '(':
				r='（';
				break;
			case ')':
				r='）';
				break;
			case '*':
				r='＊';
				break;
			case '+':
				r='＋';
				break;
			case ',':
				r='，';
				break;
			case '-':
				r='－';
				break;
			case '.':
				r='．';
				break;
			case '/':
				r='／';
				break;
			case '0':
				r='０';
				break;
			case '1':
				r='１';
				break;
			case '2':
				r='２';
				break;
			case '3':
				r='３';
				break;
			case '4':
				r='４';
				break;
			case '5':
				r='５';
				break;
			case '6':
				r='６';
				break;
			case '7':
				r='７';
				break;
			case '8':
				r='８';
				break;
			case '9':
				r='９';
				break;
			case ':':
				r='：';
				break;
			case ';':
				r='；';
				break;
			case '<':
				r='＜';
				break;
			case '=':
				r='＝';
				break;
			case '>':
				r='＞';
				break;
			case '?':
				r='？';
				break;
			case '@':
				r='＠';
				break;
			case 'A':
				r='Ａ';
				break;
			case 'B':
				r='Ｂ';
				break;
			case 'C':
				r='Ｃ';
				break;
			case 'D':
				r='Ｄ';
				break;
			case 'E':
				r='Ｅ';
				break;
			case 'F':
				r='Ｆ';
				break;
			case 'G':
				r='Ｇ';
				break;
			case 'H':
				r='Ｈ';
				break;
			case 'I':
				r='Ｉ';
				break;
			case 'J':
				r='Ｊ';
				break;
			case 'K':
				r='Ｋ';
				break;
			case 'L':
				r='Ｌ';
				break;
			case 'M':
				r='Ｍ';
				break;
			case 'N':
				r='Ｎ';
				break;
			case 'O':
				r='Ｏ';
				break;
			case 'P':
				r='Ｐ';
				break;
			case 'Q':
				r='Ｑ';
				break;
			case 'R':
				r='Ｒ';
				break;
			case 'S':
				r='Ｓ';
				break;
			case 'T':
				r='Ｔ';
				break;
			case 'U':
				r='Ｕ';
				break;
			case 'V':
				r='Ｖ';
				break;
			case 'W':
				r='Ｗ';
				break;
			case 'X':
				r='Ｘ';
				break;
			case 'Y':
				r='Ｙ';
				break;
			case 'Z':
				r='Ｚ';
				break;
			case '[':
				r='［';
				break;
			case '\\':
				r='￥';
				break;
			case ']':
				r='］';
				break;
			case '^':
				r='＾';
				break;
			case '_':
				r='＿';
				break;
			case '`':
				r='‘';
				break;
			case 'a':
				r='ａ';
				break;
			case 'b':
				r='ｂ';
				break;
			case 'c':
				r='ｃ';
				break;
			case 'd':
				r='ｄ';
				break;
			case 'e':
				r='ｅ';
				break;
			case 'f':
				r='ｆ';
				break;
			case 'g':
				r='ｇ';
				break;
			case 'h':
				r='ｈ';
				break;
			case 'i':
				r='ｉ';
				break;
			case 'j':
				r='ｊ';
				break;
			case 'k':
				r='ｋ';
				break;
			case 'l':
				r='ｌ';
				break;
			case 'm':
				r='ｍ';
				break;
			case 'n':
				r='ｎ';
				break;
			case 'o':
				r='ｏ';
				break;
			case 'p':
				r='ｐ';
				break;
			case 'q':
				r='ｑ';
				break;
			case 'r':
				r='ｒ';
				break;
			case 's':
				r='ｓ';
				break;
			case 't':
				r='ｔ';
				break;
			case 'u':
				r='ｕ';
				break;
			case 'v':
				r='ｖ';
				break;
			case 'w':
				r='ｗ';
				break;
			case 'x':
				r='ｘ';
				break;
			case 'y':
				r='ｙ';
				break;
			case 'z':
				r='ｚ';
				break;
			case '{':
				r='｛';
				break;
			case '|':
				r='｜';
				break;
			case '}':
				r='｝';
				break;
			case '~':
				r='～';
				break;
				
			default:
				r='　';
				break;
			}
			
			sbWork.append(r);
			if (r != '　')
				bFlg = true;
		}
		
		if (bFlg) {
			Vect vWork = vCurrent.getLast();
			Vect vWork2 = vWork.next = new Vect(vWork);
			vWork2.word = sbWork.toString();
			vWork2.cachePosition = -2;
			vCurrent = vWork2;
		}
	}
	
	/**
	 * Returns the first node it appends, or null when nothing new is found. On the first call
	 * after setWord it scans the user dictionary and the cache for readings that are a prefix of
	 * sWord with the same hash; if any match, the dictionary is left for a later call. Otherwise
	 * it streams the dictionary part to its end, so later calls for the same word find nothing
	 * more and return null.
	 */
	private Vect searchDict() {
		Vect vFirst = null;
		Vect vWork  = null;
		Vect vWork2 = vCurrent;
		boolean bCacheHit = false;
		boolean bDic = true;
		boolean bHit = false;
		StringBuffer sbDic     = new StringBuffer();
		StringBuffer sbCnt     = new StringBuffer();
		
		if (bCacheMode) {
			byte bHash = getHash (sWord);
			
			if (KKJConv.bUserDict == 1) {
				for (int i = 0 ; i < iNumUdic ; i++) {
					if (null == wordUdic[i])
						break;
					if (null == contUdic[i])
						break;
		
					// User-dictionary matches skip checkDup and are never learned (-2); the text
					// after the matched reading is carried over unchanged.
					if (bHash == hashUdic[i] && sWord.startsWith(wordUdic[i])) {
						vWork  = vWork2.getLast();
						vWork2 = vWork.next = new Vect(vWork);
						
						if (null == vFirst)
							vFirst = vWork2;

						sRemain = sWord.substring(wordUdic[i].length());
						vWork2.word = sPre + contUdic[i] + sRemain;
						vWork2.cacheWord = sPre + contUdic[i];
						vWork2.cacheYomi = wordUdic[i];
						vWork2.cachePosition = -2;
						bCacheHit = true;
					}
				}
			}
			
			for (int i = 0 ; i <= iCachePos ; i++) {
				int ix = indexCache[i];
				// Scanning in rank order makes better-ranked entries appear first; cachePosition
				// records the rank for kakutei.
				if (bHash == hashCache[ix] && sWord.startsWith(wordCache[ix])) {
					sRemain = sWord.substring(wordCache[ix].length());
					String sWork = sPre + contCache[ix] + sRemain;
					if (checkDup(sWork)) {
						vWork  = vWork2.getLast();
						vWork2 = vWork.next = new Vect(vWork);
					
						if (null == vFirst)
							vFirst = vWork2;

						vWork2.word = sWork;
						vWork2.cacheWord = sPre + contCache[ix];
						vWork2.cacheYomi = wordCache[ix];
						vWork2.cachePosition = i;
						bCacheHit = true;
					}
				}
			}
			bCacheMode = false;
		}

		if (!bCacheHit) {
			try {
				if (bNeedOpenDic) {
					in = getClass().getResourceAsStream(sFileName + "." + idx);
					isn = new InputStreamReader(in, "UTF-8");
					bNeedOpenDic = false;
				}
				int idat;
				char cdat;
				
				// Each line is a key, a space and a slash-separated list such as key /a/b/. The
				// space ends the key and decides through dictMatch whether the line's candidates
				// are collected, each '/' closes one candidate, and a line break resets for the
				// next key; the first '/' after the key finds an empty buffer and adds nothing.
				while (-1 != (idat = isn.read())) {
					cdat = (char)idat;
					switch (cdat) {
					case ' ':
						bDic = false;
						bHit = dictMatch(sbDic.toString());
						break;
					case '/':
						if (bHit && 0 < sbCnt.length()) {
							String sWork = sPre + sbCnt.toString() + sRemain;
							if (checkDup(sWork)) {
								vWork  = vWork2.getLast();
								vWork2 = vWork.next = new Vect(vWork);

								if (null == vFirst)
									vFirst = vWork2;

								vWork2.word = sWork;
								// The learned entry covers the key, plus the first remainder
								// character when it is not in sSetuzokusi. For example, sWord かいた
								// with key かいt leaves remainder た, so the cached reading is かいた
								// and the cached text is the candidate plus た; for かいを with key かい
								// the remainder starts with を, so the cached reading is just かい.
								if (0 < sRemain.length()) {
									char cdat2 = sRemain.charAt(0);
									if (0 > sSetuzokusi.indexOf(cdat2)) {
										vWork2.cacheWord = sPre + sbCnt.toString() + cdat2;
										vWork2.cacheYomi = sPre + sWord.substring(0, sWord.length() - sRemain.length() + 1);
									} else {
										vWork2.cacheWord = sPre + sbCnt.toString();
										vWork2.cacheYomi = sPre + sWord.substring(0, sWord.length() - sRemain.length());
									}
								} else {
									vWork2.cacheWord = sWork;
									vWork2.cacheYomi = sPre + sWord;
								}
								// -1 lets kakutei store this candidate as a new cache entry.
								vWork2.cachePosition = -1;
							}
							sbCnt.delete(0, sbCnt.length());
						}
						break;
					case '\n':
						bDic = true;
						sbDic.delete(0, sbDic.length());
						sbCnt.delete(0, sbCnt.length());
						break;
					
					default:
						if (bDic) {
							sbDic.append(cdat);
						} else {
							if (bHit) {
								sbCnt.append(cdat);
							}
						}
						break;
					}
				}
		
			} catch (IOException e) {
				sError = "searchDict: " + e;
				e.printStackTrace();
			}
		}

		return vFirst;
	}

	/**
	 * Returns false when a candidate after vBase already has this text; the walk stops at the end
	 * of the chain or on wrapping back to the head.
	 */
	private boolean checkDup(String sWork) {
		Vect vx = vBase.next;
		
		while (vx != null) {
			if (0 == vx.word.compareTo(sWork))
				return false;
			vx = vx.next;

			if (vx == v)
				break;
		}
		return true;
	}

	/**
	 * Matches a dictionary key against sWord and on success sets sRemain to the unmatched tail.
	 * For a key ending in a lowercase letter, the part before that letter must be a prefix of
	 * sWord and the letter must equal getIni of what follows; for example key かいt matches かいた
	 * because た gives 't', leaving た. Any other key must simply be a prefix.
	 */
	private boolean dictMatch(String sDic) {
		String sTemp = "";
		boolean bFlg = false;
		char cLast = sDic.charAt(sDic.length() - 1);

		if ('a' <= cLast && cLast <= 'z') {
			// The key is one character longer than its stem, so this check leaves at least one
			// character of sWord after the stem.
			if (sDic.length() <= sWord.length()) {
				sTemp = sDic.substring(0, sDic.length() - 1);
				if (sWord.startsWith(sTemp))
					bFlg = cLast == getIni(sWord.substring(sTemp.length()));
			}
		} else {
			sTemp = sDic;
			bFlg  = sWord.startsWith(sTemp);
		}
		
		if (bFlg)
			sRemain = sWord.substring(sTemp.length());
		return bFlg;
	}

	/**
	 * Gives the romaji letter of a kana's row: a leading small っ is skipped in favour of the next
	 * character, so った gives 't'; ん gives 'n', and anything outside the table gives a space, which
	 * never equals a key's lowercase letter.
	 */
	private char getIni (String sWord) {
		char c;

		char cini = sWord.charAt(0);
		if ('っ' == cini && 1 < sWord.length())
			cini = sWord.charAt(1);
			
		switch (cini) {
		case 'あ':
			c = 'a';
			break;
		case 'い':
			c = 'i';
			break;
		case 'う':
			c = 'u';
			break;
		case 'え':
			c = 'e';
			break;
		case 'お':
			c = 'o';
			break;

		case 'か':
		case 'き':
		case 'く':
		case 'け':
		case 'こ':
			c = 'k';
			break;

		case 'が':
		case 'ぎ':
		case 'ぐ':
		case 'げ':
		case 'ご':
			c = 'g';
			break;

		case 'さ':
		case 'し':
		case 'す':
		case 'せ':
		case 'そ':
			c = 's';
			break;

		case 'ざ':
		case 'じ':
		case 'ず':
		case 'ぜ':
		case 'ぞ':
			c = 'z';
			break;

		case 'た':
		case 'ち':
		case 'つ':
		case 'て':
		case 'と':
			c = 't';
			break;

		case 'だ':
		case 'ぢ':
		case 'づ':
		case 'で':
		case 'ど':
			c = 'd';
			break;

		case 'な':
		case 'に':
		case 'ぬ':
		case 'ね':
		case 'の':
			c = 'n';
			break;

		case 'は':
		case 'ひ':
		case 'ふ':
		case 'へ':
		case 'ほ':
			c = 'h';
			break;

		case 'ば':
		case 'び':
		case 'ぶ':
		case 'べ':
		case 'ぼ':
			c = 'b';
			break;

		case 'ぱ':
		case 'ぴ':
		case 'ぷ':
		case 'ぺ':
		case 'ぽ':
			c = 'p';
			break;

		case 'ま':
		case 'み':
		case 'む':
		case 'め':
		case 'も':
			c = 'm';
			break;

		case 'や':
		case 'ゆ':
		case 'よ':
			c = 'y';
			break;

		case 'ら':
		case 'り':
		case 'る':
		case 'れ':
		case 'ろ':
			c = 'r';
			break;

		case 'わ':
		case 'を':
			c = 'w';
			break;

		case 'ん':
			c = 'n';
			break;

		default:
			c = ' ';
			break;
		}

		return c;
	}
	
	/**
	 * Reads record 1 of dicVer as version, type, flag and a zero byte; a flag of 1 sets bCN even
	 * when the version check then fails. Returns false when the store is missing or the version or
	 * type differ, which makes the constructor call storeIndex.
	 */
	private boolean loadIndex() {
		boolean bFlag = true;

		RecordStore rsv = null;

		try {
			rsv = RecordStore.openRecordStore("dicVer", false);

			byte[] ba = rsv.getRecord(1);
			if (1 == ba[2])
				bCN = true;
			if (dicVersion != ba[0] || dicType != ba[1]) {
				rsv.closeRecordStore();
				return false;
			}
		} catch (Exception e) {
			bFlag = false;
		} finally {
			try {
				if (null != rsv)
					rsv.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bFlag;
	}

	/**
	 * Writes a fresh dicVer record with the current version, type and bCN flag, and deletes any
	 * dicIndex store.
	 */
	public void storeIndex() {
		byte[] ba = new byte [4];
		RecordStore rsv = null;

		try {
			try {
				RecordStore.deleteRecordStore("dicVer");
			} catch (RecordStoreNotFoundException e) {}

			try {
				RecordStore.deleteRecordStore("dicIndex");
			} catch (RecordStoreNotFoundException e) {}
			
			rsv = RecordStore.openRecordStore("dicVer", true);

			ba[0] = dicVersion;
			ba[1] = dicType;
			if (bCN)
				ba[2] = 1;
			else
				ba[2] = 0;
			ba[3] = 0;
			rsv.addRecord(ba, 0, 4);
			rsv.closeRecordStore();
		} catch (Exception e) {
			sError = "storeIndex: " + e;
			e.printStackTrace();
			try { if (null != rsv) rsv.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	/**
	 * Maps a reading's first character to the dictionary part number appended to the resource
	 * name: the listed kana from あ down to ん get 45 down to 1, voiced and semi-voiced kana share
	 * the part of their plain form, ';' gives -1 and anything else 46.
	 */
	private int getIndx(char cdat) {
		int pos;
		switch (cdat) {
		case ';':
			pos = -1;
			break;
		case 'あ':
			pos = 45;
			break;
		case 'い':
			pos = 44;
			break;
		case 'う':
			pos = 43;
			break;
		case 'え':
			pos = 42;
			break;
		case 'お':
			pos = 41;
			break;
		case 'か':
		case 'が':
			pos = 40;
			break;
		case 'き':
		case 'ぎ':
			pos = 39;
			break;
		case 'く':
		case 'ぐ':
			pos = 38;
			break;
		case 'け':
		case 'げ':
			pos = 37;
			break;
		case 'こ':
		case 'ご':
			pos = 36;
			break;
		case 'さ':
		case 'ざ':
			pos = 35;
			break;
		case 'し':
		case 'じ':
			pos = 34;
			break;
		case 'す':
		case 'ず':
			pos = 33;
			break;
		case 'せ':
		case 'ぜ':
			pos = 32;
			break;
		case 'そ':
		case 'ぞ':
			pos = 31;
			break;
		case 'た':
		case 'だ':
			pos = 30;
			break;
		case 'ち':
		case 'ぢ':
			pos = 29;
			break;
		case 'つ':
		case 'づ':
			pos = 28;
			break;
		case 'て':
		case 'で':
			pos = 27;
			break;
		case 'と':
		case 'ど':
			pos = 26;
			break;
		case 'な':
			pos = 25;
			break;
		case 'に':
			pos = 24;
			break;
		case 'ぬ':
			pos = 23;
			break;
		case 'ね':
			pos = 22;
			break;
		case 'の':
			pos = 21;
			break;
		case 'は':
		case 'ば':
		case 'ぱ':
			pos = 20;
			break;
		case 'ひ':
		case 'び':
		case 'ぴ':
			pos = 19;
			break;
		case 'ふ':
		case 'ぶ':
		case 'ぷ':
			pos = 18;
			break;
		case 'へ':
		case 'べ':
		case 'ぺ':
			pos = 17;
			break;
		case 'ほ':
		case 'ぼ':
		case 'ぽ':
			pos = 16;
			break;
		case 'ま':
			pos = 15;
			break;
		case 'み':
			pos = 14;
			break;
		case 'む':
			pos = 13;
			break;
		case 'め':
			pos = 12;
			break;
		case 'も':
			pos = 11;
			break;
		case 'や':
			pos = 10;
			break;
		case 'ゆ':
			pos = 9;
			break;
		case 'よ':
			pos = 8;
			break;
		case 'ら':
			pos = 7;
			break;
		case 'り':
			pos = 6;
			break;
		case 'る':
			pos = 5;
			break;
		case 'れ':
			pos = 4;
			break;
		case 'ろ':
			pos = 3;
			break;
		case 'わ':
			pos = 2;
			break;
		case 'を':
		case 'ん':
			pos = 1;
			break;
		default:
			pos = 46;
			break;
		}
		return pos;
	}
}
