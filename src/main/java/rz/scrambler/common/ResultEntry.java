/*
 * Holds one player's result for a game and orders results by score, falling back to word count on
 * a tie. toString and fromString turn an entry into and back from a pipe-separated line of eight
 * fields. That line leaves out gameId and language, so those two must be set again after parsing.
 */
package rz.scrambler.common;

public class ResultEntry implements Comparable<ResultEntry>{
	String gameId;
	String userName;
	String language;
	
	String rank;
	int rating;
	int score;
	
	int wordCount;
	String topWord = "";
	int topWordScore;
	int guessedTop10Words;
	
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public String getTopWord() {
		return topWord;
	}
	public void setTopWord(String topWord) {
		this.topWord = topWord;
	}
	public int getTopWordScore() {
		return topWordScore;
	}
	public void setTopWordScore(int topWordScore) {
		this.topWordScore = topWordScore;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getRating() {
		return rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getWordCount() {
		return wordCount;
	}
	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}
	
	
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public int getGuessedTop10Words() {
		return guessedTop10Words;
	}
	public void setGuessedTop10Words(int guessedTop10Words) {
		this.guessedTop10Words = guessedTop10Words;
	}

	/**
	 * Orders ascending by score, then by wordCount. For example, two entries scoring 40 with 7 and
	 * 5 words compare as 7 - 5 = 2, so the 7-word entry sorts after the other.
	 */
	public int compareTo(ResultEntry another) {
		int scoreDiff =  this.score - another.score;
		
		if(scoreDiff == 0){
			scoreDiff = this.wordCount - another.wordCount;
		}
		
		return scoreDiff;
	}
	
	/**
	 * The field order here is the token order fromString reads back: userName, rank, rating,
	 * topWord, topWordScore, wordCount, score, guessedTop10Words. Changing one means changing the
	 * other.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(userName).append("|");
		sb.append(rank).append("|");
		sb.append(rating).append("|");
		sb.append(topWord).append("|");
		sb.append(topWordScore).append("|");
		sb.append(wordCount).append("|");
		sb.append(score).append("|");
		sb.append(guessedTop10Words);
		
		return sb.toString();
	}
	
	/**
	 * Parsing stops at the first missing token or non-numeric number and the exception is dropped.
	 * The entry then comes back with only the fields set before that point and defaults for the
	 * rest.
	 */
	public static ResultEntry fromString(String tokenString){
		ResultEntry entry = new ResultEntry();
		
		try{
			String[] tokens = tokenString.split("\\|");
			
			entry.setUserName(tokens[0]);
			entry.setRank(tokens[1]);
			entry.setRating(Integer.parseInt(tokens[2]));
			entry.setTopWord(tokens[3]);
			entry.setTopWordScore(Integer.parseInt(tokens[4]));
			entry.setWordCount(Integer.parseInt(tokens[5]));
			entry.setScore(Integer.parseInt(tokens[6]));
			entry.setGuessedTop10Words(Integer.parseInt(tokens[7]));
		}
		catch(Exception e){
			
		}
		
		return entry;
	}
}
