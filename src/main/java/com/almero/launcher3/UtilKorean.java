/*
 * Classifies Hangul code points and reduces them to an initial-consonant jamo for grouping or
 * matching. getKoreanLetterGroup maps a precomposed syllable to the compatibility jamo of its
 * initial consonant, while getKoreanChosung accepts a jamo consonant directly. Both can fold tense
 * consonants onto their plain forms, and both return -1 for input outside the set they accept.
 */
package com.almero.launcher3;

public class UtilKorean {
	/**
	 * Accepts compatibility jamo, the precomposed syllable block through 0xD7AF, and the space
	 * character.
	 */
	public static final boolean isKorean(int c){
		boolean isJamo = c >= 0x3131 && c <= 0x3163;
		boolean isWansung = c >= 0xac00 && c <= 0xd7af;
		boolean isEmpty = c == ' ';
		return isJamo || isWansung || isEmpty;
	}
	
	public static final boolean isKoreanChosung(int c) {
		boolean isJosung = c >= 0x3131 && c <= 0x314E;
		boolean isEmpty = c == ' ';
		return isJosung || isEmpty;
	}
	
	public static int getKoreanLetterGroup(int position_code,boolean double_to_single){
		int MatchCode = -1;
		if(UtilKorean.isKorean(position_code)){
			// Each initial consonant spans 588 consecutive syllables (21 vowels times 28 finals),
			// which is 0x24C, so 까 starts at 0xAC00 + 0x24C = 0xAE4C.
			if(position_code >= 0xAC00 && position_code <= 0xAE4B){//가
				MatchCode = 0x3131;
			}else if(position_code >= 0xAE4C && position_code <= 0xB097){//까			
				MatchCode = 0x3132;
			}else if(position_code >= 0xB098 && position_code <= 0xB2E3){//나
				MatchCode = 0x3134;  
			}else if(position_code >= 0xB2E4 && position_code <= 0xB52F){//다
				MatchCode = 0x3137;
			}else if(position_code >= 0xB530 && position_code <= 0xB77B){//따
				MatchCode = 0x3138;
			}else if(position_code >= 0xB77C && position_code <= 0xB9C7){//라
				MatchCode = 0x3139;
			}else if(position_code >= 0xB9C8 && position_code <= 0xBC13){//마
				MatchCode = 0x3141;
			}else if(position_code >= 0xBC14 && position_code <= 0xBE5F){//바
				MatchCode = 0x3142;
			}else if(position_code >= 0xBE60 && position_code <= 0xC0AB){//빠
				MatchCode = 0x3143;
			}else if(position_code >= 0xC0AC && position_code <= 0xC2F7){//사
				MatchCode = 0x3145;
			}else if(position_code >= 0xC2F8 && position_code <= 0xC543){//싸
				MatchCode = 0x3146;
			}else if(position_code >= 0xC544 && position_code <= 0xC78F){//아
				MatchCode = 0x3147;
			}else if(position_code >= 0xC790 && position_code <= 0xC9DB){//자
				MatchCode = 0x3148;
			}else if(position_code >= 0xC9DC && position_code <= 0xCC27){//짜
				MatchCode = 0x3149;
			}else if(position_code >= 0xCC28 && position_code <= 0xCE73){//차
				MatchCode = 0x314A;
			}else if(position_code >= 0xCE74 && position_code <= 0xD0BF){//카
				MatchCode = 0x314B;
			}else if(position_code >= 0xD0C0 && position_code <= 0xD30B){//타
				MatchCode = 0x314C;
			}else if(position_code >= 0xD30C && position_code <= 0xD557){//파
				MatchCode = 0x314D;
			}else if(position_code >= 0xD558 && position_code <= 0xD7A3){//하
				MatchCode = 0x314E;
			}else{
				// Jamo, the space and code points 0xD7A4 to 0xD7AF are returned unchanged.
				MatchCode = position_code;
			}
			
			// Folds tense consonants onto plain ones, e.g. 까 gives 0x3132, then 0x3131.
			if(double_to_single){
				if(MatchCode == 0x3132){
					MatchCode = 0x3131;
				}else if(MatchCode == 0x3138){
					MatchCode = 0x3137;
				} else if(MatchCode == 0x3143){
					MatchCode = 0x3142;
				} else if(MatchCode == 0x3146){
					MatchCode = 0x3145;
				} else if(MatchCode == 0x3149){
					MatchCode = 0x3148;
				}
				
			}
		}
		return MatchCode;
	}
	
	/**
	 * Accepts only 0x3131 to 0x314E or a space, a range that includes cluster consonants such as
	 * 0x3133; those are returned as given, and anything else yields -1.
	 */
	public static int getKoreanChosung(int position_code,boolean double_to_single){
		int MatchCode = -1;
		if(UtilKorean.isKoreanChosung(position_code)) {
			MatchCode = position_code;
			
			if(double_to_single){
				if(position_code == 0x3132){
					MatchCode = 0x3131;
				}else if(position_code == 0x3138){
					MatchCode = 0x3137;
				} else if(position_code == 0x3143){
					MatchCode = 0x3142;
				} else if(position_code == 0x3146){
					MatchCode = 0x3145;
				} else if(position_code == 0x3149){
					MatchCode = 0x3148;
				}
			}
		}
		return MatchCode;
	}

}
