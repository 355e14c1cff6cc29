package rz.scrambler.common;

public enum Level {
	NEWBIE(0), FRESHMAN(300), JUNIOR(450), BACHELOR(600), DOCTOR_OF_PHILOSOPHY(800);
	
	// how far the rating must fall below a rank's lower bound before demotion
	private static final int MARGIN = 20;
	
	private int minRating;
	
	Level(int minRating) {
		this.minRating = minRating;
	}
	
	public String toPrettyString() {
		String pretty = "";
		for (String word : name().split("_")) {
			pretty += (pretty.length() > 0 ? " " : "") + (word.equals("OF") ? "of" : word.charAt(0) + word.substring(1).toLowerCase());
		}
		return pretty;
	}
	
	// the rank that a rating of 0-1000 earns; the old rank is kept until the rating falls MARGIN below it
	public static Level fromRating(int rating, Level oldLevel) {
		Level level = NEWBIE;
		for (Level item : values()) {
			if (rating >= item.minRating) {
				level = item;
			}
		}
		if (level.ordinal() < oldLevel.ordinal() && rating >= oldLevel.minRating - MARGIN) {
			level = oldLevel;
		}
		return level;
	}
}
