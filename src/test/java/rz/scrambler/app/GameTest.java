/*
 * Robolectric checks of a game round, its result screen and the statistics screen. Before each
 * case the English dictionary loads and the "Scrambler" settings open, which later cases read for
 * saved statistics and achievements. gameIntent builds an offline round of the tiles PAINTERS. The
 * helpers tap tiles by index, submit a word once the word box is empty, and read the drawable
 * behind the word box to tell accepted, duplicate and rejected words apart.
 */
package rz.scrambler.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rz.scrambler.common.ScramblerSolver;
import rz.scrambler.common.Word;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Tile index 0 to 7 maps to the first through eighth tile image.
	 */
	static final int[] TILES = { R.id.TileImage1, R.id.TileImage2, R.id.TileImage3, R.id.TileImage4,
			R.id.TileImage5, R.id.TileImage6, R.id.TileImage7, R.id.TileImage8 };
	ScramblerApplication app;
	SharedPreferences settings;

	@Before
	public void loadDictionary() {
		app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		// Loaded on the calling thread, so the dictionary is ready before any activity starts.
		app.loadDictionary("en");
		settings = app.getSharedPreferences("Scrambler", 0);
	}

	// an offline game of PAINTERS, the way ResultActivity.prepareOfflineGame puts it
	static Intent gameIntent(long startTime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra(GameActivity.USER_NAME, "ana");
		intent.putExtra(GameActivity.LANGUAGE, "en");
		// 319 words and 4436 points are the totals shown after the slash in the word and score
		// lines.
		intent.putExtra(GameActivity.TOTAL_WORD_COUNT, 319);
		intent.putExtra(GameActivity.TOTAL_SCORE, 4436);
		intent.putExtra(GameActivity.TILES, "P,A,I,N,T,E,R,S");
		// Only P is worth 3 points; the shuffle check below relies on this.
		intent.putExtra(GameActivity.POINTS, "3,1,1,1,1,1,1,1");
		intent.putExtra(GameActivity.OFFLINE_MODE, true);
		intent.putExtra(GameActivity.START_TIME, startTime);
		return intent;
	}

	static String text(android.app.Activity parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	int frame(GameActivity game) {
		// Gives the resource the word frame was created from, which is ok, duplicate or reject
		// after a submission.
		return shadowOf(game.findViewById(R.id.textWord).getBackground()).getCreatedFromResId();
	}

	void tap(GameActivity game, int... tiles) {
		for (int tile : tiles) {
			game.findViewById(TILES[tile]).performClick();
		}
	}

	void submit(GameActivity game, int... tiles) throws Exception {
		// Waits for the word box to clear after the previous submission so the new taps build a
		// fresh word.
		TestSupport.waitUntil(() -> text(game, R.id.textWord).isEmpty());
		tap(game, tiles);
		game.findViewById(R.id.submitButton).performClick();
	}

	@Test
	public void aRoundScoresWordsAndEndsWithTheResults() throws Exception {
		// Starting the round 132 seconds ago lets it run out during this case, and the wait for
		// the result screen below depends on that.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(System.currentTimeMillis() - 132000)).setup().get();
		assertEquals("P", text(game, R.id.TileText1));
		assertEquals("3", text(game, R.id.TilePoint1));

		// Taps toggle a tile: 0 adds P, 1 adds A, and 1 again removes A, which leaves "P".
		tap(game, 0, 1, 1);
		assertEquals("P", text(game, R.id.textWord));
		tap(game, 1, 2);
		assertEquals("PAI", text(game, R.id.textWord));
		game.clearWord(null);
		assertEquals("", text(game, R.id.textWord));

		// All eight tiles spell PAINTERS, worth 74. The flag key joins the achievement name with
		// the language, giving SUPER_BINGOen.
		submit(game, 0, 1, 2, 3, 4, 5, 6, 7);
		assertEquals(R.drawable.word_frame_ok, frame(game));
		assertEquals("Score: 74 / 4436", text(game, R.id.textScore1));
		assertEquals("Super Bingo", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.getBoolean("SUPER_BINGOen", false));
		TextView found = (TextView) ((LinearLayout) game.findViewById(R.id.foundWordsContainer)).getChildAt(0);
		assertEquals("PAINTERS (74)", found.getText().toString());

		// Resubmitting PAINTERS shows the duplicate frame. Tiles 4 and 7 spell "TS" and are
		// rejected, and tiles 0 to 6 spell PAINTER, a seven-letter Bingo.
		submit(game, 0, 1, 2, 3, 4, 5, 6, 7);
		assertEquals(R.drawable.word_frame_duplicate, frame(game));
		submit(game, 4, 7);
		assertEquals(R.drawable.word_frame_reject, frame(game));
		submit(game, 0, 1, 2, 3, 4, 5, 6);
		assertEquals("Bingo", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.getBoolean("BINGOen", false));
		assertEquals("Words: 2 / 319", text(game, R.id.textWordCount1));
		assertNotEquals("2:20", text(game, R.id.textTimer));

		// Auto clear starts on, so one tap stores false.
		game.findViewById(R.id.buttonAutoClear).performClick();
		assertFalse(settings.getBoolean(Preferences.CLEAR_AFTER_SUBMIT, true));

		// Shuffling moves letters and points together, so P still shows 3 wherever it lands.
		game.shuffle(null);
		String tiles = "";
		for (int i = 1; i <= 8; i++) {
			String tile = text(game, game.getResources().getIdentifier("TileText" + i, "id", "rz.scrambler.app"));
			String point = text(game, game.getResources().getIdentifier("TilePoint" + i, "id", "rz.scrambler.app"));
			assertEquals(tile.equals("P") ? "3" : "1", point);
			tiles += tile;
		}
		assertNotEquals("PAINTERS", tiles);

		TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent result = shadowOf(game).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// The score 115 is PAINTERS 74 plus PAINTER 41, and all 319 words are passed on for the
		// results list.
		assertEquals(2, ((TreeSet<?>) result.getSerializableExtra(ResultActivity.FOUND_WORDS)).size());
		assertEquals(319, ((TreeSet<?>) result.getSerializableExtra(ResultActivity.ALL_WORDS)).size());
		assertEquals(74 + 41, result.getIntExtra(ResultActivity.SCORE, 0));
		assertEquals("PAINTERS", result.getStringExtra(ResultActivity.TOP_WORD));
	}

	@Test
	public void backAsksBeforeAbandoningTheRound() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(System.currentTimeMillis())).setup().get();
		game.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Abandon Game", shadowOf(dialog).getTitle().toString());
		assertFalse(game.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the finish queued by the dialog's button run.
		shadowOf(game.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void upFromTheRoundAndTheResultsLeadsToTheLauncher() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent(System.currentTimeMillis())).setup().get();
		// An offline result with score 74 and one word; each screen's home item leads to
		// MainActivity.
		ResultActivity result = TestSupport.offlineResult(74, 1);
		for (android.app.Activity activity : new android.app.Activity[] { game, result }) {
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
		}
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void resultsShowTheWordsAndSaveTheStatistics() {
		ResultActivity result = TestSupport.offlineResult(74, 1);
		// PAINTERS 74 plus PAINT 15 make 89 possible points, and 74/89 rounds down to 83%. One
		// word of two is 50%.
		assertEquals("Score: 74 / 89  (83%)", text(result.findViewById(R.id.txtScore)));
		assertEquals("Words: 1 / 2  (50%)", text(result.findViewById(R.id.txtWordCount)));
		TextView found = (TextView) ((LinearLayout) result.findViewById(R.id.foundWordsContainer)).getChildAt(0);
		assertEquals("PAINTERS (74)", text(found));
		// Found words are blue in both lists; words not found use another color.
		assertEquals(0xFF0000FF, found.getCurrentTextColor());

		LinearLayout all = (LinearLayout) result.findViewById(R.id.allWordsContainer);
		assertEquals("PAINTERS (74)", text(all.getChildAt(0)));
		assertEquals(0xFF0000FF, ((TextView) all.getChildAt(0)).getCurrentTextColor());
		assertEquals("PAINT (15)", text(all.getChildAt(1)));
		assertNotEquals(0xFF0000FF, ((TextView) all.getChildAt(1)).getCurrentTextColor());

		// A long press opens the word's lowercase Wiktionary page in a dialog.
		all.getChildAt(1).performLongClick();
		WebView webView = (WebView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView1);
		assertEquals("http://en.m.wiktionary.org/wiki/paint", shadowOf(webView).getLastLoadedUrl());

		// Statistics keys end in the language code. After one game, every maximum and the moving
		// average equal that game.
		assertEquals(1, settings.getInt("GAMES_PLAYEDen", 0));
		assertEquals(74, settings.getInt("TOTAL_SCOREen", 0));
		assertEquals(1, settings.getInt("TOTAL_WORD_COUNTen", 0));
		assertEquals(74f, settings.getFloat("MOV_AVERAGE_SCOREen", 0), 0);
		assertEquals(74, settings.getInt("MAX_SCOREen", 0));
		assertEquals(1, settings.getInt("MAX_WORD_COUNTen", 0));
		assertEquals("PAINTERS", settings.getString("TOP_WORDen", ""));
	}

	@Test
	public void offlineResultsAwardAchievementsAndPlayAnOfflineGame() throws Exception {
		ResultActivity result = TestSupport.offlineResult(74, 1);
		// Offline results show no ranking, but achievements are still awarded. FIRST_STEP is
		// stored without a language suffix.
		assertEquals("Rankings are not available in offline mode", text(result.findViewById(R.id.txtDownloadRanking)));
		String message = text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCongratulations));
		assertTrue(message, message.contains("First Step"));
		assertTrue(settings.getBoolean("FIRST_STEP", false));

		// Playing again offline deals a tile set that must match, once sorted, one tab-separated
		// line of the English candidates file.
		result.findViewById(R.id.playButton2).performClick();
		TestSupport.waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
		Intent game = shadowOf(result).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra(GameActivity.OFFLINE_MODE, false));

		String[] tiles = game.getStringExtra(GameActivity.TILES).split(",");
		List<String> candidates = Files.readAllLines(Paths.get("src/main/assets/en.candidates.txt"));
		String[] sorted = tiles.clone();
		Arrays.sort(sorted);
		boolean dealt = false;
		for (String candidate : candidates) {
			String[] set = candidate.split("\t");
			Arrays.sort(set);
			dealt |= Arrays.equals(set, sorted);
		}
		assertTrue(dealt);
		// Points, word count and total score in the intent must agree with the solver's values for
		// the dealt tiles.
		ScramblerSolver solver = TestSupport.solveEnglish(tiles);
		int[] points = solver.getPointArray();
		assertEquals(String.join(",", Arrays.stream(points).mapToObj(String::valueOf).toArray(String[]::new)), game.getStringExtra(GameActivity.POINTS));
		assertEquals(solver.getWordCount(), game.getIntExtra(GameActivity.TOTAL_WORD_COUNT, 0));
		assertEquals(solver.getTotalScore(), game.getIntExtra(GameActivity.TOTAL_SCORE, 0));
	}

	@Test
	public void statisticsShowWhatTheResultsSaved() {
		TestSupport.offlineResult(74, 1);
		StatisticsActivity statistics = Robolectric.setupActivity(StatisticsActivity.class);

		// The entry at index 1 of the statistics list is read as the English one.
		View english = ((LinearLayout) statistics.findViewById(R.id.statisticsContainer)).getChildAt(1);
		assertEquals("Newbie", text(english.findViewById(R.id.textStatLevel)));
		assertEquals("1", text(english.findViewById(R.id.textStatGamesPlayed)));
		assertEquals("74", text(english.findViewById(R.id.textStatTotalScore)));
		assertEquals("74", text(english.findViewById(R.id.textStatsMaxScore)));
		assertEquals("PAINTERS (74)", text(english.findViewById(R.id.textStatTopWord)));
		assertEquals("1.0", text(english.findViewById(R.id.textStatRAvgWordCount)));

		LinearLayout achievements = (LinearLayout) statistics.findViewById(R.id.achievementContainer);
		String starred = "";
		int languageEntries = 0;
		// Collects the titles of rows with the lit star icon and counts the rows titled Champion,
		// which appears once for each of the two languages.
		for (int i = 0; i < achievements.getChildCount(); i++) {
			View entry = achievements.getChildAt(i);
			ImageView icon = (ImageView) entry.findViewById(R.id.imgAchievementIcon);
			if (icon != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == android.R.drawable.btn_star_big_on) {
				starred += text(entry.findViewById(R.id.textAchieveTitle)) + ";";
			}
			if (icon != null && text(entry.findViewById(R.id.textAchieveTitle)).equals("Champion")) {
				languageEntries++;
			}
		}
		assertEquals("First Step;Fancy Words;", starred);
		assertEquals(2, languageEntries);
	}
}
