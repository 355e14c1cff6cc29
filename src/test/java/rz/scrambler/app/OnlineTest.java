/*
 * Robolectric checks of the launcher, play and the result screen against a StandInGameServer that
 * serves files from the assets folder, and of the fallbacks when no server runs. Work runs on
 * background threads, so each case polls with TestSupport.waitUntil. A case that starts a server
 * has it stopped afterwards.
 */
package rz.scrambler.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rz.scrambler.common.DESCrypter;
import rz.scrambler.common.ResultEntry;
import rz.scrambler.common.ScramblerSolver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rz.scrambler.server.StandInGameServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * Stays null in cases that run without a server, which is why stopServer checks it.
	 */
	StandInGameServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void launcherShowsAndLoadsTheChosenLanguage() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// This flag's tag is "id", so the choice is stored and the Indonesian dictionary loads on
		// a worker thread; the wait ends once it holds KELUARGA.
		main.findViewById(R.id.flagId).performClick();

		final ScramblerApplication app = (ScramblerApplication) main.getApplication();
		TestSupport.waitUntil(() -> app.getDictionary("id") != null && app.getDictionary("id").contains("KELUARGA"));
		SharedPreferences settings = main.getSharedPreferences("Scrambler", 0);
		assertEquals("id", settings.getString(Preferences.LANGUAGE, ""));
	}

	@Test
	public void playDownloadsAGameAndStartsIt() throws Exception {
		server = new StandInGameServer(new File("src/main/assets"), 2000);
		ScramblerApplication app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		app.loadDictionary("en");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((EditText) main.findViewById(R.id.userName)).setText("ana");
		// The download and the countdown run off the test thread, so the case waits for the
		// started activity.
		main.findViewById(R.id.playButton).performClick();

		TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("ana", intent.getStringExtra(GameActivity.USER_NAME));
		String[] tiles = intent.getStringExtra(GameActivity.TILES).split(",");
		ScramblerSolver solver = TestSupport.solveEnglish(tiles);
		assertEquals(solver.getTotalScore(), intent.getIntExtra(GameActivity.TOTAL_SCORE, 0));
		// GameActivity is started only once the clock reaches the adjusted start time, so that
		// time cannot lie in the future.
		assertTrue(intent.getLongExtra(GameActivity.START_TIME, 0) <= System.currentTimeMillis());

		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// The eighth tile shows the last dealt letter, and no words are found yet out of the
		// solver's total.
		assertEquals(tiles[7], ((TextView) game.findViewById(R.id.TileText8)).getText().toString());
		assertEquals("Words: 0 / " + solver.getWordCount(), ((TextView) game.findViewById(R.id.textWordCount1)).getText().toString());
	}

	@Test
	public void resultIsSubmittedAndTheNextGameCountedDown() throws Exception {
		server = new StandInGameServer(new File("src/main/assets"), 20000);
		// Opening the result for ana in game en1 submits it, and the server files results by game
		// id.
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, TestSupport.resultIntent("ana", "en1")).setup().get();

		TestSupport.waitUntil(() -> server.results.containsKey("en1"));
		ResultEntry entry = server.results.get("en1").get(0);
		assertEquals("ana", entry.getUserName());
		assertEquals(74, entry.getScore());
		TextView status = (TextView) result.findViewById(R.id.textStatus2);
		// After submitting, the status line counts down to the next game.
		TestSupport.waitUntil(() -> status.getText().toString().startsWith("Game will start in"));
	}

	@Test
	public void scoreboardFillsTheRankingsAndStoresTheRating() throws Exception {
		server = new StandInGameServer(new File("src/main/assets"), 20000);
		ScramblerApplication app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		// Bob's entry is submitted first so the scoreboard has two players. Its cypher is the game
		// id and user name joined by "|" and encrypted with DESCrypter.
		ResultEntry bob = ResultEntry.fromString("bob|FRESHMAN|400|PAINT|11|1|11|0");
		app.agent.submitResult("en2", "en", 0, new DESCrypter("DES_KEY_PLACEHOLDER").encrypt("en2|bob"), bob);

		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, TestSupport.resultIntent("ana", "en2")).setup().get();
		TestSupport.waitUntil(() -> ((TextView) result.findViewById(R.id.txtRanking)).getText().length() > 0);

		// Ana ranks first of the two players, shown as 100%.
		assertEquals("Ranking: 1 / 2  (100%)", ((TextView) result.findViewById(R.id.txtRanking)).getText().toString());
		LinearLayout list = (LinearLayout) result.findViewById(R.id.resultcontainer);
		assertEquals(2, list.getChildCount());
		assertEquals("ana", ((TextView) list.getChildAt(0).findViewById(R.id.textName)).getText().toString());
		// the first game's rating is the session's: the best player's rating + 50
		SharedPreferences settings = result.getSharedPreferences("Scrambler", 0);
		assertEquals(450, settings.getInt("RATINGen", 0));
		assertEquals("NEWBIE", settings.getString("LEVELen", "NEWBIE"));
		String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCongratulations)).getText().toString();
		// One dialog lists all three achievements earned from this first ranked game; Champion is
		// stored per language.
		assertTrue(message, message.contains("First Step") && message.contains("Champion") && message.contains("Better Half"));
		assertTrue(settings.getBoolean("CHAMPIONen", false));
	}

	@Test
	public void withTheServerDownScoreboardAndPlayFailToDialogs() throws Exception {
		ScramblerApplication app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		app.loadDictionary("en");
		// With no server the scoreboard download fails to a dialog. Play then shows "Connection
		// failed", and its neutral button falls back to an offline game.
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, TestSupport.resultIntent("ana", "en3")).setup().get();

		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Download Scoreboard Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		result.findViewById(R.id.playButton2).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		TestSupport.waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
		Intent game = shadowOf(result).getNextStartedActivity();
		assertTrue(game.getBooleanExtra(GameActivity.OFFLINE_MODE, false));
	}
}
