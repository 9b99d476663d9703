/**
 * ローマ字バッファ.
 */
public class RomajiBuffer {
    /**
     * Holds romaji input as sections separated by single spaces; deleteLast and substring work on
     * those sections.
     */
    public StringBuffer buff = new StringBuffer();

    /**
     * 全てのバッファを削除する.
     */
    public void deleteAll() {
        buff.delete(0, buff.length());
    }

    /**
     *バッファの長さを返す
     */
    public int length() {
        return buff.length();
    }

    /**
     *最後のバッファを削除する
     */
    public void deleteLast(boolean bSmall) {
        // Removes the last section, ignoring one trailing space. For "ka shi ", the search finds
        // the space at 2 and deletes from 3, leaving "ka ". With bSmall set, the section is
        // removed only if it begins with l or x.
        int i = buff.length() - 1;
        if (i < 0) {
            return;
        }
        if (buff.charAt(i) == ' ') {
            i--;
        }
        // 一つ前の半角スペースまで検索
        for (; i >= 0; i--) {
            if (buff.charAt(i) == ' ') {
                i++;
                break;
            }
        }
        // No earlier space was found, so the whole buffer is the last section.
        if (i < 0) {
            i = 0;
        }
        if (!bSmall) {
            buff.delete(i, buff.length());
        } else if (buff.charAt(i) == 'l' || buff.charAt(i) == 'x') {
            // 小文字指定(l/x)で始まるときだけ削除する
            buff.delete(i, buff.length());
        }
    }

    /**
     * Make substring. (To omaker' romaji section).
     */
    public String substring(int n, int m) {
        // Returns sections n up to m-1 joined without spaces; j counts the spaces seen so far. For
        // "ka shi tsu", substring(1, 2) gives "shi".
        StringBuffer sb = new StringBuffer();
        int i, j;
        for (i = j = 0; i < buff.length(); i++) {
            if (buff.charAt(i) == ' ') {
                j++;
                if (j >= m) {
                    break;
                }
            } else if (j >= n) {
                sb.append(buff.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * StringBuffer to String.
     */
    public String toString() {
        // buff.length() is at least the number of spaces, so this takes every section with the
        // spaces dropped.
        return substring(0, buff.length());
    }

    /**
     * StringBuffer append.
     * @param str
     */
    public void append(String str) {
        buff.append(str);
    }

    /**
     * StringBuffer append.
     * @param ch
     */
    public void append(char ch) {
        buff.append(ch);
    }
}
