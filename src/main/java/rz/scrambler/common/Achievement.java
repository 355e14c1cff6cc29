/*
 * Lists the game's achievements in a fixed order, each with a display title and description.
 * isLanguageBased splits them by declaration position into those kept per language and those kept
 * once. The thresholds in the descriptions are text only, since nothing in this enum checks them.
 */
package rz.scrambler.common;

public enum Achievement {
	FIRST_STEP("First Step", "Play your first game"),
	I_LIKE_THIS("I Like This", "Play 10 games"),
	I_LOVE_THIS("I Love This", "Play 100 games"),
	I_AM_ADDICTED("I Am Addicted", "Play 1,000 games"),
	I_NEED_HELP("I Need Help", "Play 10,000 games"),
	MILLIONAIRE("Millionaire", "Reach a total score of 1,000,000"),
	FLEXIBLE_FINGER("Flexible Finger", "Find 20 words in one game"),
	FAST_FINGER("Fast Finger", "Find 40 words in one game"),
	FLASH_FINGER("Flash Finger", "Find 60 words in one game"),
	GOOD_GAME("Good Game", "Score 300 points in one game"),
	GREAT_GAME("Great Game", "Score 500 points in one game"),
	AMAZING_GAME("Amazing Game", "Score 700 points in one game"),
	FANCY_WORDS("Fancy Words", "Score 20 points per word in one game"),
	SHORT_DISTANCE("Short Distance", "Play 10 consecutive games"),
	MEDIUM_DISTANCE("Medium Distance", "Play 20 consecutive games"),
	MARATHON("Marathon", "Play 40 consecutive games"),
	BILINGUAL("Bilingual", "Reach the rank of Freshman in 2 languages"),
	TRILINGUAL("Trilingual", "Reach the rank of Freshman in 3 languages"),
	DOUBLE_DEGREE("Double Degree", "Reach the rank of Bachelor in 2 languages"),
	TRIPLE_DEGREE("Triple Degree", "Reach the rank of Bachelor in 3 languages"),
	LINGUISTIC_EXPERT("Linguistic Expert", "Reach the rank of Doctor of Philosophy in 2 languages"),
	WALKING_DICTIONARY("Walking Dictionary", "Reach the rank of Doctor of Philosophy in 3 languages"),
	BETTER_HALF("Better Half", "Finish in the better half of a game with 2 or more players"),
	AMONG_THE_BEST("Among The Best", "Finish in the top 10% of a game with 10 or more players"),
	ELITE("Elite", "Finish in the top 1% of a game with 100 or more players"),
	CHAMPION("Champion", "Finish first in a game with 2 or more players"),
	BINGO("Bingo", "Make a word of 7 tiles"),
	SUPER_BINGO("Super Bingo", "Make a word of all 8 tiles");
	
	private String title;
	private String description;
	
	/**
	 * Title and description are set once per constant and only read back through the getters.
	 */
	Achievement(String title, String description) {
		this.title = title;
		this.description = description;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	// achievements stored per language
	public boolean isLanguageBased() {
		// Depends on declaration order. BETTER_HALF has ordinal 22, so it and the five constants
		// after it give true, while FIRST_STEP (0) and even BILINGUAL (16) give false. Inserting a
		// constant before BETTER_HALF changes which ones count.
		return ordinal() >= BETTER_HALF.ordinal();
	}
}
