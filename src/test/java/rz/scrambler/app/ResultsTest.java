package rz.scrambler.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rz.scrambler.common.ScramblerSolver;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	ScramblerApplication app;
	SharedPreferences settings;

	@Before
	public void loadDictionary() {
		app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		app.loadDictionary("en");
		settings = app.getSharedPreferences("Scrambler", 0);
	}

	ResultActivity offlineResult() {
		Intent intent = TestSupport.resultIntent("ana", null).putExtra(ResultActivity.OFFLINE_MODE, true);
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void resultsShowTheWordsAndSaveTheStatistics() {
		ResultActivity result = offlineResult();
		assertEquals("Score: 74 / 89  (83%)", text(result.findViewById(R.id.txtScore)));
		assertEquals("Words: 1 / 2  (50%)", text(result.findViewById(R.id.txtWordCount)));
		TextView found = (TextView) ((LinearLayout) result.findViewById(R.id.foundWordsContainer)).getChildAt(0);
		assertEquals("PAINTERS (74)", text(found));
		assertEquals(0xFF0000FF, found.getCurrentTextColor());

		LinearLayout all = (LinearLayout) result.findViewById(R.id.allWordsContainer);
		assertEquals("PAINTERS (74)", text(all.getChildAt(0)));
		assertEquals(0xFF0000FF, ((TextView) all.getChildAt(0)).getCurrentTextColor());
		assertEquals("PAINT (15)", text(all.getChildAt(1)));
		assertNotEquals(0xFF0000FF, ((TextView) all.getChildAt(1)).getCurrentTextColor());

		all.getChildAt(1).performLongClick();
		WebView webView = (WebView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView1);
		assertEquals("http://en.m.wiktionary.org/wiki/paint", shadowOf(webView).getLastLoadedUrl());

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
		ResultActivity result = offlineResult();
		assertEquals("Rankings are not available in offline mode", text(result.findViewById(R.id.txtDownloadRanking)));
		String message = text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCongratulations));
		assertTrue(message, message.contains("First Step"));
		assertTrue(settings.getBoolean("FIRST_STEP", false));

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
		ScramblerSolver solver = new ScramblerSolver(tiles,
				new BufferedReader(new FileReader("src/main/assets/en.tilescore.txt")),
				new BufferedReader(new FileReader("src/main/assets/en.dictionary.txt")));
		solver.solve();
		int[] points = solver.getPointArray();
		assertEquals(String.join(",", Arrays.stream(points).mapToObj(String::valueOf).toArray(String[]::new)), game.getStringExtra(GameActivity.POINTS));
		assertEquals(solver.getWordCount(), game.getIntExtra(GameActivity.TOTAL_WORD_COUNT, 0));
		assertEquals(solver.getTotalScore(), game.getIntExtra(GameActivity.TOTAL_SCORE, 0));
	}

	@Test
	public void statisticsShowWhatTheResultsSaved() {
		offlineResult();
		StatisticsActivity statistics = Robolectric.setupActivity(StatisticsActivity.class);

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
