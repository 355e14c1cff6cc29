/*
 * Unit tests of the shared solver, Word and ResultEntry that need no Android and no files:
 * dictionaries come from strings or lists. Most solver tests use the same eight tiles, one of
 * which is the two-letter tile ER.
 */
package rz.scrambler.common;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CommonTest {
	static final String[] TILES = { "S", "C", "R", "A", "M", "B", "L", "ER" };
	/**
	 * POINTS[i] is the score of TILES[i], so ER scores 3 as a single tile.
	 */
	static final int[] POINTS = { 1, 2, 2, 1, 2, 3, 2, 3 };

	@Test
	public void solvesTilesAgainstSortedDictionary() throws Exception {
		// XYZ cannot be built from the tiles and must not appear among the results.
		BufferedReader dictionary = new BufferedReader(new StringReader("ARM\nBLAMER\nCRAB\nSCRAMBLER\nXYZ\n"));
		ScramblerSolver solver = new ScramblerSolver(TILES, POINTS, dictionary);
		solver.solve();

		List<String> found = new ArrayList<String>();
		for (Word word : solver.getSortedWords()) {
			found.add(word.getText() + "=" + word.getScore());
		}
		// letter points plus 2^(tiles - 2): ARM 5+2, CRAB 8+4, BLAMER 11+8 (ER is one tile), SCRAMBLER 16+64
		assertEquals(Arrays.asList("ARM=7", "CRAB=12", "BLAMER=19", "SCRAMBLER=80"), found);
		assertEquals(4, solver.getWordCount());
		// 7 + 12 + 19 + 80 = 118.
		assertEquals(118, solver.getTotalScore());
		assertEquals("SCRAMBLER", solver.getTopWord());
		assertEquals(80, solver.getMaxScore());
	}

	@Test
	public void lowerCaseTilesScoreByTheirUpperCase() {
		String[] tiles = { "s", "c", "r", "a", "m", "b", "l", "er" };
		// This constructor takes the dictionary as a list of words rather than a reader.
		ScramblerSolver solver = new ScramblerSolver(tiles, POINTS, Arrays.asList("ARM", "BLAMER"));
		solver.solve();
		// ARM 7 plus BLAMER 19.
		assertEquals(26, solver.getTotalScore());
		assertArrayEquals(POINTS, solver.getPointArray());
		// A 1 + R 2 + M 2 = 5, plus 2^(3 - 2) = 2.
		assertEquals(7, solver.calculateScore(new String[] { "a", "r", "m" }));
	}

	@Test
	public void equalWordsAreOneInAHashSet() {
		// The set keeps one element only if two Words with the same text and score are equal and
		// share a hash code.
		assertEquals(1, new HashSet<Word>(Arrays.asList(new Word("ARM", 7), new Word("ARM", 7))).size());
	}

	@Test(expected = Exception.class)
	public void refusesWrongNumberOfTiles() throws Exception {
		// Two tiles against eight points; the test passes on any exception the constructor throws.
		new ScramblerSolver(new String[] { "A", "B" }, POINTS, new BufferedReader(new StringReader("AB\n")));
	}

	@Test
	public void resultEntryTextRoundTrip() {
		ResultEntry entry = new ResultEntry();
		entry.setUserName("ana");
		entry.setRank("FRESHMAN");
		entry.setRating(310);
		entry.setTopWord("SCRAMBLER");
		entry.setTopWordScore(80);
		entry.setWordCount(12);
		entry.setScore(150);
		entry.setGuessedTop10Words(3);

		ResultEntry copy = ResultEntry.fromString(entry.toString());
		assertEquals(entry.toString(), copy.toString());
		assertEquals(0, copy.compareTo(entry));
		// Fields are joined with | in the order the setters are called above.
		assertEquals("ana|FRESHMAN|310|SCRAMBLER|80|12|150|3", copy.toString());
	}
}
