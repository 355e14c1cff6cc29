package rz.scrambler.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import rz.scrambler.common.ScramblerSolver;
import rz.scrambler.common.Word;

class TestSupport {
	// runs the main looper while real time passes, until the condition holds (30 s at the most)
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 600 rounds of 50 ms make the 30 s. The sleep lets other threads progress, and idleFor
		// then runs what the main looper has due, moving its clock by the same 50 ms.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The condition is checked once more after the last round, so one met at the very end
		// still passes.
		assertTrue(condition.getAsBoolean());
	}

	// the intent that GameActivity hands to ResultActivity at the end of an online round
	static Intent resultIntent(String user, String gameId) {
		TreeSet<Word> found = new TreeSet<Word>();
		found.add(new Word("PAINTERS", 74));
		// found must stay a subset of words. The extras below match them: 2 words for 74 + 15 =
		// 89, and 1 found for 74.
		TreeSet<Word> words = new TreeSet<Word>(found);
		words.add(new Word("PAINT", 15));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
		intent.putExtra(ResultActivity.USER_NAME, user);
		intent.putExtra(ResultActivity.GAME_ID, gameId);
		intent.putExtra(ResultActivity.LANGUAGE, "en");
		intent.putExtra(ResultActivity.TOTAL_WORD_COUNT, 2);
		intent.putExtra(ResultActivity.TOTAL_SCORE, 89);
		intent.putExtra(ResultActivity.WORD_COUNT, 1);
		intent.putExtra(ResultActivity.SCORE, 74);
		intent.putExtra(ResultActivity.TOP_WORD, "PAINTERS");
		intent.putExtra(ResultActivity.TOP_WORD_SCORE, 74);
		intent.putExtra(ResultActivity.ALL_WORDS, words);
		intent.putExtra(ResultActivity.FOUND_WORDS, found);
		return intent;
	}

	// ResultActivity after an offline round of the resultIntent's words, with this score and word count
	static ResultActivity offlineResult(int score, int wordCount) {
		// A later putExtra with the same key replaces the earlier one, so SCORE and WORD_COUNT
		// override 74 and 1.
		Intent intent = resultIntent("ana", null).putExtra(ResultActivity.OFFLINE_MODE, true)
				.putExtra(ResultActivity.SCORE, score).putExtra(ResultActivity.WORD_COUNT, wordCount);
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	// the solver's answer for these tiles from the English game data
	static ScramblerSolver solveEnglish(String[] tiles) throws Exception {
		// The paths are relative to the working directory, which is the module root under mvn.
		ScramblerSolver solver = new ScramblerSolver(tiles,
				new BufferedReader(new FileReader("src/main/assets/en.tilescore.txt")),
				new BufferedReader(new FileReader("src/main/assets/en.dictionary.txt")));
		solver.solve();
		return solver;
	}
}
