/*
 * Finds every dictionary word that can be spelled from some or all of eight tiles, and scores it.
 * A constructor upper-cases the tiles, fills pointMap and takes the dictionary. solve then walks
 * each non-empty tile subset from getCombi and each ordering from nextPermut, and looks every
 * string up by binary search. Words it finds go into sortedWords, whose size, score sum, best
 * score and best word the getters report afterwards.
 */
package rz.scrambler.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ScramblerSolver {
	public Map<String, Integer> pointMap = new HashMap<String, Integer>();  
	
	int maxScore;
	int totalScore;
	
	/**
	 * Must be sorted in ascending String order, because solve uses Collections.binarySearch. A
	 * dictionary read from a reader is kept in file order.
	 */
	List<String> dictionary = new ArrayList<String>();
	
	String[] uTiles = new String[8];
	TreeSet<Word> sortedWords = new TreeSet<Word>();
	
	String topWord = "";
	
	public ScramblerSolver(String[] tiles, BufferedReader tileScoreReader, BufferedReader dictionaryReader) throws Exception {
		
		if(tiles == null || tiles.length != 8){
			throw new Exception("Invalid number of tiles!");
		}
		
		// converting to upper-case (makes it equal both for "ß" and "ss")
		for(int i=0; i<tiles.length; i++){
			uTiles[i] = tiles[i].toUpperCase();
		}
		
		loadTileScores(tileScoreReader);
		loadDictionary(dictionaryReader);
		
	}
	
	public ScramblerSolver(String[] tiles, BufferedReader tileScoreReader, List<String> dictionary) throws Exception {
		
		// converting to upper-case (makes it equal both for "ß" and "ss")
		for(int i=0; i<tiles.length; i++){
			uTiles[i] = tiles[i].toUpperCase();
		}
		
		loadTileScores(tileScoreReader);
		this.dictionary = dictionary;
		
	}
	
	public ScramblerSolver(String[] tiles, int[] points, BufferedReader dictionaryReader) throws Exception {
		if(tiles == null || tiles.length != 8){
			throw new Exception("Invalid number of tiles!");
		}
		
		// converting to upper-case (makes it equal both for "ß" and "ss")
		for(int i=0; i<tiles.length; i++){
			uTiles[i] = tiles[i].toUpperCase();
		}
		
		loadTileScores(tiles, points);
		loadDictionary(dictionaryReader);
	}
	
	public ScramblerSolver(String[] tiles, int[] points, List<String> dictionary) {
		// converting to upper-case (makes it equal both for "ß" and "ss")
		for(int i=0; i<tiles.length; i++){
			uTiles[i] = tiles[i].toUpperCase();
		}
		
		loadTileScores(tiles, points);
		this.dictionary = dictionary;
	}
	
	public TreeSet<Word> getSortedWords() {
		return sortedWords;
	}
	
	public int getTotalScore(){
		return totalScore;
	}
	
	public int getMaxScore() {
		return maxScore;
	}

	public String getTopWord() {
		return topWord;
	}

	public void setTopWord(String topWord) {
		this.topWord = topWord;
	}

	/**
	 * Each line must be "tile<TAB>points". Keys are stored as read, but lookups use upper-case
	 * tiles, so the file's tile strings must already be upper case to match.
	 */
	private void loadTileScores(BufferedReader tileScoreReader) throws IOException{
		String line;
		
		while ((line = tileScoreReader.readLine()) != null) {
			String[] tokens = line.split("\t");
			pointMap.put(tokens[0], Integer.parseInt(tokens[1]));
		}

		tileScoreReader.close();
	}
	
	private void loadTileScores(String[] tiles, int[] points){
		for(int i=0; i<tiles.length;i++){
			// Reads uTiles, so the constructor must fill uTiles first. When two tiles are equal
			// they share one key and the later point value wins.
			pointMap.put(uTiles[i], points[i]);
		}
	}
	
	private void loadDictionary(BufferedReader dictionaryReader) throws IOException{
		String line;
		
		while ((line = dictionaryReader.readLine()) != null) {
			dictionary.add(line);
		}
	}
	
	public void solve() {
		if(dictionary == null){
			System.out.println("warning dictionary is null");
		}
		
		// loop for reaching each possible subset of tiles
		for (int i = 1; i < 256; i++) {
			// Masks 1 to 255 cover all 255 non-empty subsets. Each subset comes back sorted, which
			// is the first ordering nextPermut needs to reach every distinct permutation.
			String[] combi = getCombi(i);
			
			// loop for getting each possible permutation of a subset
			do {
				// convert to string
				String permutString = arrayToString(combi);

				// check it if it is in the dictionary
				if(Collections.binarySearch(dictionary, permutString) >= 0){
					int score = calculateScore(combi);
					Word word = new Word(permutString, score);
					
					// Equal tiles from different subsets can spell the same word again, and this
					// check keeps totalScore from counting it twice.
					if(!sortedWords.contains(word)) {
						sortedWords.add(word);
						
						totalScore += score;
					}
					
					// The comparison is strict, so among equal top scores the first word found
					// stays topWord.
					if(score > maxScore){
						maxScore = score;
						topWord = permutString;
					}
				}

			} while ((combi = nextPermut(combi)) != null);
		}
	}
	
	/**
	 * The score is the sum of tile points plus a bonus of 2^(length-2), so three tiles worth 1, 2
	 * and 3 give 6 + 2 = 8. A tile with no pointMap entry makes the unboxing throw
	 * NullPointerException.
	 */
	public int calculateScore(String[] permut){
		int score = 0;
		for (String tile : permut) {
			score += pointMap.get(tile.toUpperCase());
		}
		
		if (permut.length > 1) {
			score += 1 << (permut.length - 2);
		}
		
		return score;
	}
	
	private String arrayToString(String[] permut){
		StringBuilder sb = new StringBuilder();

		for (String tile : permut) {
			sb.append(tile);
		}
		return sb.toString();
	}
	
	/**
	 * Steps in place to the next lexicographic permutation. It finds the largest k with permut[k]
	 * < permut[k+1] and the largest l with permut[k] < permut[l], swaps them and reverses the tail
	 * after k. For example, [A,C,B] becomes [B,C,A] and then [B,A,C]. Returns null once the array
	 * is in descending order.
	 */
	private String[] nextPermut(String[] permut) {
		int maxK = -1;

		for (int k = 0; k < permut.length - 1; k++) {
			if (permut[k].compareTo(permut[k + 1]) < 0 && k > maxK) {
				maxK = k;
			}
		}

		if(maxK == -1){
			return null;
		}
		
		int maxL = -1;
		
		for(int l=0; l<permut.length; l++){
			if(permut[maxK].compareTo(permut[l]) < 0 && l>maxL){
				maxL = l;
			}
		}
		
		swap(permut, maxK, maxL);
		
		for(int x=1;maxK+x < permut.length-x;x++){
			swap(permut, maxK+x, permut.length-x);
		}
		
		return permut;
	}
	
	private void swap(String[] permut, int i, int j){
		String tmp = permut[i];
		
		permut[i] = permut[j];
		permut[j] = tmp;
	}
	
	/**
	 * Bit i of seq selects uTiles[i]; for example, seq 5 (binary 101) picks tiles 0 and 2.
	 */
	private String[] getCombi(int seq){
		List<String> combi = new ArrayList<String>();
		
		int indexPowered = 1;
		
		for(int index=0; index<8; index++){
			if((indexPowered & seq) == indexPowered){
				combi.add(uTiles[index]);
			}
			
			indexPowered = indexPowered << 1;
		}
		
		Collections.sort(combi);
		
		return combi.toArray(new String[] {});
	}
	
	public int getWordCount(){
		return sortedWords.size(); 
	}

	public int[] getPointArray(){
		int[] points = new int[8];
		int i = 0;
		
		for(String tile : uTiles){
			points[i] = pointMap.get(tile);
			i++;
		}
		
		return points;
	}
}
