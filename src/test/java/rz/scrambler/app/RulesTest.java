/*
 * Checks the scoring rules directly: which achievements each result earns, how the private
 * ResultActivity.calculateLevel moves the rating and rank, and how moving averages blend in. Each
 * case works against the "Scrambler" settings, preset with the per-language keys the rules read.
 */
package rz.scrambler.app;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.Level;
import rz.scrambler.common.ResultEntry;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	ScramblerApplication app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		app = (ScramblerApplication) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("Scrambler", 0);
	}

	static ResultEntry result(int score, int wordCount) {
		// A fixed English result with the given score and word count; its other fields stay as
		// written in the string.
		ResultEntry result = ResultEntry.fromString("ana|NEWBIE|260|PAINTERS|74|" + wordCount + "|" + score + "|0");
		result.setLanguage("en");
		return result;
	}

	@Test
	public void achievementThresholdsAreAwardedOnce() {
		// One game played counts this result as the first, which earns FIRST_STEP.
		settings.edit().putInt("GAMES_PLAYEDen", 1).commit();
		List<Achievement> first = app.calculateNewAchievements(result(400, 20), 1000000, Level.NEWBIE, 1, 100);
		assertEquals(List.of(Achievement.FIRST_STEP, Achievement.FLEXIBLE_FINGER, Achievement.GOOD_GAME, Achievement.FANCY_WORDS,
				Achievement.BETTER_HALF, Achievement.AMONG_THE_BEST, Achievement.ELITE, Achievement.CHAMPION), first);
		// Champion is stored under the language key only.
		assertTrue(settings.getBoolean("CHAMPIONen", false));
		assertFalse(settings.getBoolean("CHAMPION", false));

		// what was earned does not come again; the next thresholds up, and a total score past 1,000,000
		settings.edit().putInt("GAMES_PLAYEDid", 9).putInt("TOTAL_SCOREid", 1000000).commit();
		// Only achievements not yet earned are returned, in this order.
		List<Achievement> second = app.calculateNewAchievements(result(699, 59), 1100000, Level.NEWBIE, 2, 10);
		assertEquals(List.of(Achievement.I_LIKE_THIS, Achievement.MILLIONAIRE, Achievement.FAST_FINGER, Achievement.GREAT_GAME), second);
	}

	@Test
	public void consecutiveGamesLanguagesAndLevels() {
		List<Achievement> last = null;
		// Eleven calls whose second argument rises by 150000 each time; the eleventh earns
		// SHORT_DISTANCE.
		for (int game = 0; game <= 10; game++) {
			last = app.calculateNewAchievements(result(0, 0), 1000000 + game * 150000L, Level.NEWBIE, 0, 0);
		}
		assertEquals(List.of(Achievement.SHORT_DISTANCE), last);

		// Ranks are stored per language, so two languages at Freshman or above give BILINGUAL, and
		// Doctor in both gives the two degree achievements.
		settings.edit().putString("LEVELen", "FRESHMAN").putString("LEVELid", "BACHELOR").commit();
		assertEquals(List.of(Achievement.BILINGUAL), app.calculateNewAchievements(result(0, 0), 9000000, Level.NEWBIE, 0, 0));
		settings.edit().putString("LEVELen", "DOCTOR_OF_PHILOSOPHY").putString("LEVELid", "DOCTOR_OF_PHILOSOPHY").commit();
		assertEquals(List.of(Achievement.DOUBLE_DEGREE, Achievement.LINGUISTIC_EXPERT),
				app.calculateNewAchievements(result(0, 0), 19000000, Level.NEWBIE, 0, 0));

		// the pauses before those two games start the count again: ten more games are not twenty in a row
		for (int game = 1; game <= 10; game++) {
			last = app.calculateNewAchievements(result(0, 0), 19000000 + game * 150000L, Level.NEWBIE, 0, 0);
		}
		assertEquals(List.of(), last);
	}

	Level calculateLevel(ResultActivity result, int effPos, int playerCount, int minRating, int maxRating) throws Exception {
		// Called through reflection because calculateLevel is private.
		Method method = ResultActivity.class.getDeclaredMethod("calculateLevel", int.class, int.class, int.class, int.class);
		method.setAccessible(true);
		return (Level) method.invoke(result, effPos, playerCount, minRating, maxRating);
	}

	String congratulations() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCongratulations)).getText().toString();
	}

	@Test
	public void ratingAveragesInThenMovesByATenthAndChangesTheRank() throws Exception {
		ResultActivity result = TestSupport.offlineResult(74, 1);

		// second game: the plain average of 260 and the session's 550 (first of two, best rating 500 + 50)
		settings.edit().putInt("GAMES_PLAYEDen", 2).commit();
		assertEquals(Level.NEWBIE, calculateLevel(result, 1, 2, 300, 500));
		assertEquals(405, settings.getInt("RATINGen", 0));

		// Past the averaging games, the rating moves a tenth of the way to the session value.
		// Taking 950 + 50 = 1000 as that value, 590 + (1000 - 590)/10 = 631, which is at or above
		// Bachelor's 600.
		settings.edit().putInt("GAMES_PLAYEDen", 12).putInt("RATINGen", 590).putString("LEVELen", "JUNIOR").commit();
		assertEquals(Level.BACHELOR, calculateLevel(result, 1, 2, 300, 950));
		assertEquals(631, settings.getInt("RATINGen", 0));
		assertEquals("BACHELOR", settings.getString("LEVELen", ""));
		assertTrue(congratulations(), congratulations().startsWith("You have been promoted to the rank of Bachelor on English"));

		// within the margin below Bachelor the rank is kept, under it the player is demoted
		settings.edit().putInt("RATINGen", 600).commit();
		// In last place the session value here works out as the lowest rating minus 50. With 600
		// that is 550, so 600 - 5 = 595, which is within 20 of Bachelor and keeps the rank. With
		// 100 it is 50, so 600 - 55 = 545, which is below 580 and demotes to Junior.
		assertEquals(Level.BACHELOR, calculateLevel(result, 2, 2, 600, 700));
		settings.edit().putInt("RATINGen", 600).commit();
		assertEquals(Level.JUNIOR, calculateLevel(result, 2, 2, 100, 700));
		assertEquals(545, settings.getInt("RATINGen", 0));
		assertEquals("JUNIOR", settings.getString("LEVELen", ""));
		assertTrue(congratulations(), congratulations().startsWith("You have been demoted to the rank of Junior"));
	}

	@Test
	public void movingAveragesArePlainUpToTenGamesThenBlended() {
		// Two games of 80/3 and 70/2 average to 75 points and 2.5 words, and 30 points per word
		// matches 150 points over 5 words.
		TestSupport.offlineResult(80, 3);
		TestSupport.offlineResult(70, 2);
		assertEquals(75f, settings.getFloat("MOV_AVERAGE_SCOREen", 0), 0.001);
		assertEquals(2.5f, settings.getFloat("MOV_AVERAGE_WORD_COUNTen", 0), 0.001);
		assertEquals(30f, settings.getFloat("MOV_AVERAGE_SCORE_PER_WORDen", 0), 0.001);

		// With ten games counted, the next one weighs a tenth: 75·0.9 + 176·0.1 = 85.1, 2.5·0.9 +
		// 5·0.1 = 2.75, and 30·0.9 + 35.2·0.1 = 30.52.
		settings.edit().putInt("GAMES_PLAYEDen", 10).commit();
		TestSupport.offlineResult(176, 5);
		assertEquals(85.1f, settings.getFloat("MOV_AVERAGE_SCOREen", 0), 0.001);
		assertEquals(2.75f, settings.getFloat("MOV_AVERAGE_WORD_COUNTen", 0), 0.001);
		assertEquals(30.52f, settings.getFloat("MOV_AVERAGE_SCORE_PER_WORDen", 0), 0.001);
	}
}
