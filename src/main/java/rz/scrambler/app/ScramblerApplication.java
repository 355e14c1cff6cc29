/*
 * Holds app-wide state: the language codes with their display names and flag icons, per-language
 * word lists, the server agent and a sequence counter. It also works out achievements from
 * counters kept in shared preferences. onCreate builds the maps, creates a RealServerAgent and
 * loads the saved language's word list on a background thread. getDictionary, putDictionary and
 * loadDictionary all lock this instance. calculateNewAchievements reads stored totals, levels and
 * earned flags, writes newly earned flags back, and keeps a play streak in memory between calls.
 */
package rz.scrambler.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.Level;
import rz.scrambler.common.ResultEntry;
import rz.scrambler.common.Statistics;

public class ScramblerApplication extends Application {
	/**
	 * A TreeMap, so codes iterate in sorted order ("en" before "id"). The achievement code here
	 * and the statistics screen both loop over it.
	 */
	Map<String,String> languageMap = new TreeMap<String,String>();
	Map<String,Drawable> languageIconMap = new HashMap<String,Drawable>();
	String languages = "en,id";
	/**
	 * The streak count and the previous game's start time live only in memory, so both start at
	 * zero for each new Application instance.
	 */
	private int consecutiveGames;
	private long lastStartTime;
	private int sequence;
	public Map<String,List<String>> dictionaries = new HashMap<String,List<String>>();
	public boolean playGame = false;
	public ServerAgent agent;
	
	public void onCreate() {                
		super.onCreate();
        languageMap.put("en", "English");
        languageMap.put("id", "Bahasa Indonesia");
        languageIconMap.put("en", getResources().getDrawable(R.drawable.button_flag_en));
        languageIconMap.put("id", getResources().getDrawable(R.drawable.button_flag_id));
        
		String preferenceName = getResources().getString(R.string.app_name);
		// Mode 0 is MODE_PRIVATE. The file name is the app_name string, the same one
		// StatisticsActivity reads.
		SharedPreferences settings = getSharedPreferences(preferenceName, 0);
		// Only this language, "en" if none is saved, is loaded at startup.
		String language = settings.getString(Preferences.LANGUAGE, "en");
        agent =  new RealServerAgent(this);
        
        // Reads the asset off the main thread. The lambda-free anonymous class captures the
        // effectively final language.
        Thread t = new Thread() {
            public void run() {
            	loadDictionary(language);
            }
        };
        t.start();

	}
	
    /**
     * Holds the same lock as loadDictionary, so a caller waits until a running load has finished.
     * It returns null for a language that was never loaded.
     */
    public synchronized List<String> getDictionary(String language){
		return dictionaries.get(language);
	}

	public synchronized void putDictionary(String language, List<String> dictionary){
		dictionaries.put(language, dictionary);
	}

	/**
	 * Registers the empty list first and then fills that same object. If the asset is missing or
	 * reading fails, an empty or partial list stays registered and the exception is only printed.
	 */
	public synchronized void loadDictionary(String language){
		List<String> dictionary = new ArrayList<String>();
		this.putDictionary(language, dictionary);
		try {
			// For "en" this opens the asset "en.dictionary.txt". Each line is added as it stands,
			// blank lines included.
			InputStream is = getAssets().open(language + ".dictionary.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = br.readLine()) != null)
				dictionary.add(line);
			br.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();				
		}
		this.putDictionary(language, dictionary);		
	}
	
	/**
	 * Returns the achievements this game newly earns, general ones first and then language-based
	 * ones, and marks them as earned in preferences before returning.
	 */
	public List<Achievement> calculateNewAchievements(ResultEntry result, long startTime, Level level, int position, int playerCount){
		List<Achievement> newAchievements = new ArrayList<Achievement>();
		String preferenceName = getResources().getString(R.string.app_name);
		SharedPreferences.Editor editor;
		SharedPreferences settings = getSharedPreferences(preferenceName, 0);
		editor = settings.edit();

		String language = result.getLanguage();
		
		int gamesPlayed = 0;
		int totalScore = 0;
		// Games played and total score are summed over every language in languageMap.
		for(String langCode : languageMap.keySet()){
			gamesPlayed += settings.getInt(Statistics.GAMES_PLAYED + langCode , 0);
			totalScore += settings.getInt(Statistics.TOTAL_SCORE + langCode, 0);
		}
		
		// The game-count milestones compare for equality and ignore the stored flags. Each one
		// fires on any call where the summed count is exactly that value.
		if(gamesPlayed == 1)
			newAchievements.add(Achievement.FIRST_STEP);
		if(gamesPlayed == 10)
			newAchievements.add(Achievement.I_LIKE_THIS);
		if(gamesPlayed == 100)
			newAchievements.add(Achievement.I_LOVE_THIS);
		if(gamesPlayed == 1000)
			newAchievements.add(Achievement.I_AM_ADDICTED);
		if(gamesPlayed == 10000)
			newAchievements.add(Achievement.I_NEED_HELP);
		// The other general checks are thresholds guarded by their stored flag. Once a flag is
		// written below, that achievement is not returned again.
		if(totalScore >= 1000000 && !settings.getBoolean(Achievement.MILLIONAIRE.toString(), false))
			newAchievements.add(Achievement.MILLIONAIRE);
			
		// A single game of 65 words returns FLEXIBLE_FINGER, FAST_FINGER and FLASH_FINGER together
		// if none is stored yet.
		if(result.getWordCount() >= 20 && !settings.getBoolean(Achievement.FLEXIBLE_FINGER.toString(), false))
			newAchievements.add(Achievement.FLEXIBLE_FINGER);
		if(result.getWordCount() >= 40 && !settings.getBoolean(Achievement.FAST_FINGER.toString(), false))
			newAchievements.add(Achievement.FAST_FINGER);
		if(result.getWordCount() >= 60 && !settings.getBoolean(Achievement.FLASH_FINGER.toString(), false))
			newAchievements.add(Achievement.FLASH_FINGER);

		if(result.getScore() >= 300 && !settings.getBoolean(Achievement.GOOD_GAME.toString(), false))
			newAchievements.add(Achievement.GOOD_GAME);
		if(result.getScore() >= 500 && !settings.getBoolean(Achievement.GREAT_GAME.toString(), false))
			newAchievements.add(Achievement.GREAT_GAME);
		if(result.getScore() >= 700 && !settings.getBoolean(Achievement.AMAZING_GAME.toString(), false))
			newAchievements.add(Achievement.AMAZING_GAME);
		
		// Skips zero-word games so the division below cannot divide by zero.
		if(result.getWordCount() > 0){
			// Integer division: 250 points over 12 words gives 20 and qualifies, while 230 over 12
			// gives 19 and does not.
			int scorePerWord = result.getScore() / result.getWordCount();
			if(scorePerWord >= 20  && !settings.getBoolean(Achievement.FANCY_WORDS.toString(), false))
				newAchievements.add(Achievement.FANCY_WORDS);
		}
		
		// A start time less than 200000 units after the previous one extends the streak. A longer
		// gap resets it to 0, so the next close game counts as 1.
		if(startTime - lastStartTime < 200000){
			consecutiveGames ++;
			
			if(consecutiveGames == 10 && !settings.getBoolean(Achievement.SHORT_DISTANCE.toString(), false))
				newAchievements.add(Achievement.SHORT_DISTANCE);
			if(consecutiveGames == 20 && !settings.getBoolean(Achievement.MEDIUM_DISTANCE.toString(), false))
				newAchievements.add(Achievement.MEDIUM_DISTANCE);
			if(consecutiveGames == 40 && !settings.getBoolean(Achievement.MARATHON.toString(), false))
				newAchievements.add(Achievement.MARATHON);
		} else {
			consecutiveGames = 0;
		}
		
		int lingualCount = 0;
		int degreeCount = 0;
		int expertCount = 0;
		for(String lang : languageMap.keySet()){
			// A missing or empty level is read as NEWBIE. Level.valueOf throws
			// IllegalArgumentException for any other unknown name.
			String lvlStr = settings.getString(Statistics.LEVEL + lang, Level.NEWBIE.name());
			if(lvlStr == null || lvlStr.equals(""))
				lvlStr = Level.NEWBIE.name();
			Level lvl = Level.valueOf(lvlStr);
			
			// These comparisons depend on the declaration order of the Level constants.
			if(lvl.ordinal() >= Level.FRESHMAN.ordinal())
				lingualCount ++;
			if(lvl.ordinal() >= Level.BACHELOR.ordinal())
				degreeCount ++;			
			if(lvl.ordinal() >= Level.DOCTOR_OF_PHILOSOPHY.ordinal())
				expertCount ++;
		}
		if(lingualCount >= 2 && !settings.getBoolean(Achievement.BILINGUAL.toString(), false))
			newAchievements.add(Achievement.BILINGUAL);
		if(lingualCount >= 3  && !settings.getBoolean(Achievement.TRILINGUAL.toString(), false))
			newAchievements.add(Achievement.TRILINGUAL);
		if(degreeCount >= 2 && !settings.getBoolean(Achievement.DOUBLE_DEGREE.toString(), false))
			newAchievements.add(Achievement.DOUBLE_DEGREE);
		if(degreeCount >= 3 && !settings.getBoolean(Achievement.TRIPLE_DEGREE.toString(), false))
			newAchievements.add(Achievement.TRIPLE_DEGREE);
		if(expertCount >= 2  && !settings.getBoolean(Achievement.LINGUISTIC_EXPERT.toString(), false))
			newAchievements.add(Achievement.LINGUISTIC_EXPERT);
		if(expertCount >= 3 && !settings.getBoolean(Achievement.WALKING_DICTIONARY.toString(), false))
			newAchievements.add(Achievement.WALKING_DICTIONARY);
		
		List<Achievement> newLangBasedAchievements = new ArrayList<Achievement>();
			
		// The share of players at or below this position: position 5 of 10 gives 6/10 = 0.6, and
		// position 1 gives 1.0. The cast happens before the division, so a zero playerCount gives
		// infinity or NaN rather than an exception, and every check below also needs playerCount
		// of at least 2.
		double percentile = (double)(1+playerCount-position)/playerCount;
		// Language-based flags are keyed by the achievement name followed by the language code, so
		// each language earns them separately.
		if(playerCount >= 2 && percentile > 0.5 && !settings.getBoolean(Achievement.BETTER_HALF.toString() + language, false))
			newLangBasedAchievements.add(Achievement.BETTER_HALF);
		if(playerCount >= 10 && percentile > 0.9 && !settings.getBoolean(Achievement.AMONG_THE_BEST.toString() + language, false))
			newLangBasedAchievements.add(Achievement.AMONG_THE_BEST);
		if(playerCount >= 100 && percentile > 0.99 && !settings.getBoolean(Achievement.ELITE.toString() + language, false))
			newLangBasedAchievements.add(Achievement.ELITE);
		if(playerCount >= 2 && position == 1 && !settings.getBoolean(Achievement.CHAMPION.toString() + language, false))
			newLangBasedAchievements.add(Achievement.CHAMPION);
		
		// Updated only after the streak check, so the next call compares against this game's
		// start.
		lastStartTime = startTime;
			
		for (Achievement item : newLangBasedAchievements) {
				editor.putBoolean(item.toString() + language, true);
		}
       	
		for (Achievement item : newAchievements) {
			editor.putBoolean(item.toString(), true);
		}
       	
		// commit writes synchronously before the list is returned.
		editor.commit();
			
		newAchievements.addAll(newLangBasedAchievements);
			
		return newAchievements;  
	}
	
	/**
	 * Post-increment: the first call returns 0. The method is not synchronized.
	 */
	public int nextSequenceNumber(){
		return sequence ++;
	}
}
