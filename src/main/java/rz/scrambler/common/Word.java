/*
 * Holds a word and its score, ordered by score and then by text, which is the order solve's
 * TreeSet needs. equals and hashCode agree with that order, so the same text with the same score
 * counts as one word.
 */
package rz.scrambler.common;

import java.io.Serializable;

public class Word implements Comparable<Word>, Serializable{
	private static final long serialVersionUID = 1L;
	
	String text;
	int score;
	
	public Word(String text, int score) {
		this.text = text;
		this.score =score;
	}
	
	/**
	 * Two 8-point words compare by text, so "ARE" sorts before "EAR".
	 */
	public int compareTo(Word another) {
		int scoreDiff = this.score - another.score;
		
		if(scoreDiff == 0){
			scoreDiff = this.text.compareTo(another.text); 
		}
		
		return scoreDiff;
	}
	
	public boolean equals(Object o) {
		boolean equal = true;
		
		if(o instanceof Word) {
			Word another = (Word) o;
			
			if(text == null) {
				if(another.text != null || score != another.score) {
					equal = false;
				}
			} else {
				if(!text.equals(another.text) || score != another.score) {
					equal = false;
				}
			}
		} else {
			equal = false;
		}
		
		return equal;
	}

	public int hashCode() {
		return 31 * (text == null ? 0 : text.hashCode()) + score;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the score
	 */
	public int getScore() {
		return score;
	}
	
}
