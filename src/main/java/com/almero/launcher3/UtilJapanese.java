/*
 * Classifies and converts Japanese text by char ranges. Half-width katakana become full-width
 * through a map built once, in the static block, from two parallel kana tables. A voiced or
 * semi-voiced mark that follows a kana is merged into that kana. Other methods test strings for
 * Japanese, half-width or full-width katakana characters, and shift full-width katakana down to
 * hiragana.
 */
package com.almero.launcher3;

import java.util.HashMap;

public class UtilJapanese {
	
	private final static String UNICODE_HALF_FULL_ASCII[][] = {              
	     { " ", "　"},
	     { "!", "！"},
	     { "\"", "”"},
	     { "#", "＃"},
	     { "$", "＄"},
	     { "%", "％"},
	     { "&", "＆"},
	     { "'", "’"},
	     { "(", "（"},
	     { ")", "）"},
	     { "*", "＊"},
	     { "+", "＋"},
	     { ",", "，"},
	     { "-", "－"},
	     { ".", "．"},
	     { "/", "／"},
	     { "0", "０"},
	     { "1", "１"},
	     { "2", "２"},
	     { "3", "３"},
	     { "4", "４"},
	     { "5", "５"},
	     { "6", "６"},
	     { "7", "７"},
	     { "8", "８"},
	     { "9", "９"},
	     { ":", "："},
	     { ";", "；"},
	     { "<", "＜"},
	     { "=", "＝"},
	     { ">", "＞"},
	     { "?", "？"},
	     { "@", "＠"},
	     { "A", "Ａ"},
	     { "B", "Ｂ"},
	     { "C", "Ｃ"},
	     { "D", "Ｄ"},
	     { "E", "Ｅ"},
	     { "F", "Ｆ"},
	     { "G", "Ｇ"},
	     { "H", "Ｈ"},
	     { "I", "Ｉ"},
	     { "J", "Ｊ"},
	     { "K", "Ｋ"},
	     { "L", "Ｌ"},
	     { "M", "Ｍ"},
	     { "N", "Ｎ"},
	     { "O", "Ｏ"},
	     { "P", "Ｐ"},
	     { "Q", "Ｑ"},
	     { "R", "Ｒ"},
	     { "S", "Ｓ"},
	     { "T", "Ｔ"},
	     { "U", "Ｕ"},
	     { "V", "Ｖ"},
	     { "W", "Ｗ"},
	     { "X", "Ｘ"},
	     { "Y", "Ｙ"},
	     { "Z", "Ｚ"},
	     { "[", "［"},
	     { "\\", "￥"},
	     { "]", "］"},
	     { "^", "＾"},
	     { "_", "＿"},
	     { "`", "‘"},
	     { "a", "ａ"},
	     { "b", "ｂ"},
	     { "c", "ｃ"},
	     { "d", "ｄ"},
	     { "e", "ｅ"},
	     { "f", "ｆ"},
	     { "g", "ｇ"},
	     { "h", "ｈ"},
	     { "i", "ｉ"},
	     { "j", "ｊ"},
	     { "k", "ｋ"},
	     { "l", "ｌ"},
	     { "m", "ｍ"},
	     { "n", "ｎ"},
	     { "o", "ｏ"},
	     { "p", "ｐ"},
	     { "q", "ｑ"},
	     { "r", "ｒ"},
	     { "s", "ｓ"},
	     { "t", "ｔ"},
	     { "u", "ｕ"},
	     { "v", "ｖ"},
	     { "w", "ｗ"},
	     { "x", "ｘ"},
	     { "y", "ｙ"},
	     { "z", "ｚ"},
	     { "{", "｛"},
	     { "|", "｜"},
	     { "}", "｝"},
	     { "~", "～"},
	};

	/**
	 * Half-width kana, some followed by a voiced or semi-voiced mark; entry i must line up with
	 * entry i of ZENKAKU_KANA, because the static block pairs them by index.
	 */
	private static final String[] HANKAKU_KANA = ("ｱ;ｲ;ｳ;ｴ;ｵ;ｧ;ｨ;ｩ;ｪ;ｫ;ｶ;ｷ;ｸ;ｹ;ｺ;ｶ\uFF9E;ｷ\uFF9E;ｸ\uFF9E;ｹ\uFF9E;ｺ\uFF9E;ｻ;ｼ;ｽ;ｾ;ｿ;ｻ\uFF9E;ｼ\uFF9E;ｽ\uFF9E;ｾ\uFF9E;ｿ\uFF9E;ﾀ;ﾁ;ﾂ;ﾃ;ﾄ;ﾀ\uFF9E;ﾁ\uFF9E;ﾂ\uFF9E;ﾃ\uFF9E;ﾄ\uFF9E;ｯ;" +
			"ﾅ;ﾆ;ﾇ;ﾈ;ﾉ;ﾊ;ﾋ;ﾌ;ﾍ;ﾎ;ﾊ\uFF9E;ﾋ\uFF9E;ﾌ\uFF9E;ﾍ\uFF9E;ﾎ\uFF9E;ﾊ\uFF9F;ﾋ\uFF9F;ﾌ\uFF9F;ﾍ\uFF9F;ﾎ\uFF9F;ﾏ;ﾐ;ﾑ;ﾒ;ﾓ;ﾔ;ﾕ;ﾖ;ｬ;ｭ;ｮ;ﾗ;ﾘ;ﾙ;ﾚ;ﾛ;ﾜ;ｦ;ﾝ;ｳ\uFF9E;ｰ").split(";");
	
	private final static String ZENKAKU_KANA[] = ("ア;イ;ウ;エ;オ;ァ;ィ;ゥ;ェ;ォ;カ;キ;ク;ケ;コ;ガ;ギ;グ;ゲ;ゴ;サ;シ;ス;セ;ソ;ザ;ジ;ズ;ゼ;ゾ;タ;チ;ツ;テ;ト;ダ;ヂ;ヅ;デ;ド;ッ;ナ;ニ;ヌ;ネ;ノ;ハ;ヒ;フ;ヘ;ホ;バ;ビ;ブ;ベ;ボ;パ;ピ;プ;ペ;ポ;マ;ミ;ム;メ;モ;ヤ;ユ;ヨ;ャ;ュ;ョ;ラ;リ;ル;レ;ロ;ワ;ヲ;ン;ヴ;ー").split(";");
	
	private static final HashMap<String, String> ZenkakuAndHankaku = new HashMap<String, String>();
	
	static {
		// If HANKAKU_KANA were longer than ZENKAKU_KANA, loading the class would fail with an
		// index error; extra full-width entries are ignored.
		int count = 0;
		for (String hankaku : HANKAKU_KANA) {
			ZenkakuAndHankaku.put(hankaku, ZENKAKU_KANA[count++]);
		}
	}
	
	/**
	 * Scans one char at a time, appending each kana's full-width form, or the char itself if it
	 * has none, and remembering the last non-mark char so a following mark can be merged: for
	 * "ｶﾞ", "カ" is appended, then the key "ｶﾞ" yields "ガ", which replaces it.
	 */
	public static String changeHankakuToZenkakuFromKana(String paramKana) {
		String chars[] = paramKana.split("");
		
		StringBuffer sb = new StringBuffer();
		String cache = "";
		
		for(String s : chars) {
			// Guards against empty elements that split("") can yield.
			if(s.length() == 0) {
				continue;
			}
			
			if(s.equals("ﾞ") || s.equals("ﾟ")) {
				// combine the (semi-)voiced sound mark with the preceding kana
				String voiced = cache.length() > 0 ? ZenkakuAndHankaku.get(cache.toCharArray()[0] + s) : null;
				if (voiced != null) {
					// Replacing only the last char is enough because each earlier append added
					// exactly one char.
					sb.replace(sb.length() - 1, sb.length(), voiced);
				} else {
					// A mark with no preceding char, or after a char with no voiced form in the
					// map, is kept as is.
					sb.append(s);
				}
			} else {
				if (ZenkakuAndHankaku.get(s) != null) {
					sb.append(ZenkakuAndHankaku.get(s));
				} else {
					sb.append(s);
				}
				cache = s;
			}
			
		}
		System.out.println(sb.toString());
		System.out.println("test : " + sb.toString().length());
		
		return sb.toString();
	}
	
	/**
	 * Returns true as soon as any char is in the half-width kana block; an empty string gives
	 * false.
	 */
	public static boolean checkHankaku(String paramKana) {
		
		for (int index = 0; index < paramKana.length(); index++) {
	     	char ch = paramKana.charAt(index) ;
	        
	        if(isHalfWidthKatagana(ch)) { 
	        	return true;
	        }                           
	     }
	        return false;
	}
	
	
	public final static boolean isJapanese( char ch )
	{
		boolean retVal = false;
		if(      ch >= 0x3040 &&ch <= 0x309F   ||  /* ひらがな */   
				 ch >= 0x30A0 &&ch <= 0x30FF   ||  /* カタカナ (WAVE DASH などふくむ) */
				 ch >= 0x31F0 &&ch <= 0x31FF   ||  /* 拡張 カタカナ */
				 ch >= 0x4E00 &&ch <= 0x9FFF   ||   //漢字
				 ch >= 0xFF66 &&ch <= 0xFF9F )      //半角カナ
		{
			retVal = true;
		}
		
		return retVal;
	}

	/**
	 * True if at least one char passes the char overload; an empty string gives false.
	 */
	public final static boolean isJapanese(String text) {
		
	    for (int index = 0; index < text.length(); index++) {
	    	char ch = text.charAt(index) ;
	       
	       if(isJapanese(ch)) { 
	       	return true;
	       }                           
	    }
	       return false;
	}
	
	public final static boolean isHalfWidthKatagana(char ch)
	{
		return (ch >= 0xFF66 && ch <= 0xFF9F);
	}
	
	public final static boolean isKatagana(String text){
		for (int index = 0; index < text.length(); index++) {
	    	char ch = text.charAt(index) ;
	       
	       if(isKatagana(ch)) { 
	       	return true;
	       }                           
	    }
		return false;
	}
	
	public final static boolean isKatagana(char ch){
		return (ch >= 0x30A0 && ch <= 0x30FF);
	}
	
	public final static String toHiragana(String text) {
		String result = "";
		for(int index = 0; index < text.length(); index++) {
			char ch = text.charAt(index);
			// Only small-a through small-ke and the two iteration marks are shifted; the prolonged
			// sound mark, the middle dot and other katakana-block chars pass through unchanged, so
			// "アー" becomes "あー".
			if(isKatagana(ch) && ((ch >= 0x30A1 && ch <= 0x30F6) || ch == 0x30FD || ch == 0x30FE)) {
				result+= Character.toString(toHiragana(text.charAt(index)));
			} else {
				result+= text.charAt(index);
			}
		}
		return result;
	}
	
	/**
	 * Katakana sit exactly 0x60 above their hiragana, e.g. 0x30A2 (ア) minus 0x60 is 0x3042 (あ);
	 * the char is not range-checked, so callers must filter it first.
	 */
	public final static char toHiragana( char ch )
	{
	    return (char)(ch - 0x60);
	}

}
