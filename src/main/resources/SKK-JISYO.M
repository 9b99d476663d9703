;; The entries are split into SKK-JISYO.M.1 to SKK-JISYO.M.46 by the first kana of the reading (Jisho.getIndx).
