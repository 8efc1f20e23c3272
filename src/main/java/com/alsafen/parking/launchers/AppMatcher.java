/*
 * Walks cached app entries, scores each one against a query and keeps the best. The constructor
 * builds one pattern from the lowercased query with non-word characters removed, and a map of
 * key-to-pattern pairs from the original text. walk skips null, unnamed, own-package and excluded
 * entries. It then has calcAndPush record per-entry scores of at least 0.66 in bestScores, and
 * adds two calc scores to pick foundEntry. walk returns true on every path, so the walk visits
 * every entry.
 */
package com.alsafen.parking.launchers;

import android.text.TextUtils;
import android.util.Log;

import com.alsafen.parking.utils.Langutils;
import com.alsafen.parking.utils.Utils;
import com.alsafen.parking.utils.Walker;
import com.robinlabs.utils.BaseUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches given app info to an utterance <br>
 * 
 * {@link #walk(AppCacheEntry)} method evaluates similarity between
 * the given app info and the utterance represented by {@link #lcText} and {@link #partsPattern} <br>
 * 
 * The highest similarity result is stored in {@link #foundLikeness} and the record is kept in {@link #foundEntry}<br>
 * 
 * Apps whose package name or app name contains a word equal to {@link #exclude} are skipped.
 */
public class AppMatcher implements Walker<AppCacheEntry> {

	private final String lcText;
	private final Pattern partsPattern;
	private final String exclude;
	private final  Map<String, Pattern> partsPatterns;

	private boolean found=false;
	
	public boolean isFound() {
		return found;
	}

	private AppCacheEntry foundEntry = null;
	private double foundLikeness = 0;
	
	/**
	 * Gives 0 when no entry was picked, or when the picked entry never reached the 0.66 threshold
	 * in calcAndPush.
	 */
	public Double getFoundFrp() {
		return BaseUtils.ifNullThen( foundEntry==null ?
				null :
				bestScores.get( foundEntry )
			, 0.);
	}

	public AppCacheEntry getFoundEntry() {
		return foundEntry;
	}

	private final Map<AppCacheEntry,Double> bestScores=new HashMap<AppCacheEntry,Double>();

	public AppMatcher(String text, String exclude) {
		this.exclude=exclude;
		lcText = text.toLowerCase();
		partsPattern = Langutils.createPartsPattern(Langutils.W_PLUS_RX.matcher(lcText).replaceAll(""));
		partsPatterns = Langutils.createPartsPatternsMap(text);
		Log.d("run", "RUN: FIND "+text);
	}

	/**
	 * The score is the share of pattern groups matched from the start of the whitespace-stripped
	 * text, lowered when the text is longer than the query: 3 of 4 groups is 0.75, and with 20
	 * characters against a 10-character query it becomes 0.375.
	 */
	private double calc(String text) {

		double best_rank = 0D;

		if (!BaseUtils.isEmpty(text)) {

			text=text.toLowerCase();

			Matcher m = partsPattern.matcher(text.replaceAll("\\s+", ""));
			m.lookingAt();
			best_rank = ((double)BaseUtils.howManyGroupsMatched(m))/m.groupCount();
			if (text.length() > lcText.length())
				best_rank *= ((double) lcText.length()) / text.length();
		}

		return best_rank;
	}

	/**
	 * Each map pattern scores the whole text first and then each of its words in turn. Only scores
	 * of at least max(previous best, 0.66) are stored.
	 */
	private void calcAndPush(AppCacheEntry entry,String text) {
		
		text=BaseUtils.toLowerCase(text);
		
		if(BaseUtils.isEmpty(text))
			return;
		
		String[] parts=null;
		final String fullText=text;
		
		for(Map.Entry<String, Pattern> e: partsPatterns.entrySet()) {				
			int i=-1;
			text=fullText;
			Pattern pattern=e.getValue();
			for(;;) {

				double brank=0D;				

				Matcher m = pattern.matcher(text);
				m.lookingAt();
				
				brank=( (double) BaseUtils.howManyGroupsMatched(m) )/m.groupCount();
				// With key "maps" (4 characters), the text "maps google" scores at most 4/11,
				// about 0.36, and is not stored; the word "maps" alone can reach 1.0.
				if(text.length()>e.getKey().length())
					brank*=(((double)e.getKey().length())/text.length());
					
				if( brank>=Math.max(BaseUtils.ifNullThen(bestScores.get(entry), 0D), 0.66 ) )
					bestScores.put(entry, brank);

				// The words come from fullText and are computed once, then reused for every
				// pattern.
				if(parts==null)
					parts=Langutils.W_PLUS_RX.split(text);
				
				// Text with one word is scored only as a whole; otherwise i runs from 0 through
				// the last word.
				if(parts.length<=1 || ++i>= parts.length)
					break;									
					
				text=parts[i];
			}
		}					
	}
	
	@Override
	public boolean walk(AppCacheEntry appInfo) {
		if(appInfo==null)
			return true;
				
		String pkgName=appInfo.getPkName();		
		if(BaseUtils.isEmpty(pkgName))
			return true;

		if (Utils.isMyPackage(pkgName))
			return true;

		if(appInfo.getPkName().contains("facebook"))
			System.out.println("fb");

		// The exclude word is compared with the stripped package segments and with the label
		// words; a null exclude never equals anything, so then nothing is skipped.
		String[] pka = appInfo.getPkNameArray();
		for (String s : pka)
			if (s.equalsIgnoreCase(exclude))
				return true;
		
		for(String s : appInfo.getApNameArray())
			if(s.equalsIgnoreCase(exclude))
				return true;

		String pns = TextUtils.join(" ", appInfo.getPkNameArray());

		String pnsLC = BaseUtils.toLowerCase(pns);

		String anWords = BaseUtils.toString(appInfo.getAppName().replaceAll("\\W+", " "));

		String anlclc = BaseUtils.toLowerCase(anWords.replaceAll("\\W+", ""));
			
		calcAndPush(appInfo, TextUtils.join(" ", BaseUtils.array(new String[]{anWords, pns})) );			

		// Two scores of 0 to 1 each, so the sum runs from 0 to 2; the strict comparison keeps the
		// earlier entry on a tie.
		double exByApAndPka = calc(pnsLC)+calc(anlclc);

		if (exByApAndPka > foundLikeness) {
			foundLikeness = exByApAndPka;
			foundEntry = appInfo;
		}
		
		// Stays true once any entry reaches 0.75, even if a later, higher-scoring entry replaces
		// foundEntry.
		found |= exByApAndPka>=0.75;

		if (exByApAndPka > 0.8) {
			System.out.println("look here");
		}

		if (BaseUtils.isSusbstringOfIgC("browser",anlclc,pnsLC) || BaseUtils.isSusbstringOf("Chrome", anlclc,pnsLC) ) {
			System.out.println("look here");
		}

		if (BaseUtils.isSusbstringOfIgC("setting", anlclc.toLowerCase(Locale.ROOT), pnsLC.toLowerCase(Locale.ROOT)))
			System.out.println("look here");
			
		return true;
	}
}
