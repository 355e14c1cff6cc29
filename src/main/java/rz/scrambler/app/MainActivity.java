/*
 * Launcher screen that keeps the player's name and chosen language in the app-name settings and
 * turns a play tap into a timed start of GameActivity. Choosing a flag stores its language and
 * loads that dictionary on a worker thread if it is not loaded yet. Play fetches a game on a
 * worker thread, then posts back to the UI thread through the shared handler to build the game
 * intent and count down to the start. The same handler carries the countdown, and both
 * waitForStart and onDestroy clear it.
 */
package rz.scrambler.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rz.scrambler.common.Parameter;
import rz.scrambler.common.Response;
import rz.scrambler.common.ResultCode;

public class MainActivity extends Activity {
	ScramblerApplication application;
	SharedPreferences settings;
	/**
	 * Built while the activity is constructed on the main thread, so everything posted to it runs
	 * where views may be touched.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		application = (ScramblerApplication) getApplication();
		String preferenceName = getResources().getString(R.string.app_name);
		settings = getSharedPreferences(preferenceName, 0);
		((EditText) findViewById(R.id.userName)).setText(settings.getString(Preferences.USER_NAME, ""));
	}

	// a flag's tag is its language code
	public void selectLanguage(View view) {
		final String language = (String) view.getTag();
		settings.edit().putString(Preferences.LANGUAGE, language).commit();

		// The dictionary loads only when none is cached for this language.
		if (application.getDictionary(language) == null) {
			Thread t = new Thread() {
				public void run() {
					application.loadDictionary(language);
				}
			};
			t.start();
		}
	}

	public void showStatistics(View view) {
		saveUserName();
		startActivity(new Intent(this, StatisticsActivity.class));
	}

	public void play(View view) {
		final String user = saveUserName();
		// Falls back to English when no flag has been chosen yet.
		final String language = settings.getString(Preferences.LANGUAGE, "en");
		final TextView txt = (TextView) findViewById(R.id.textStatus);
		txt.setText(getResources().getString(R.string.downloading_game));

		Thread t = new Thread() {
			public void run() {
				final long t1 = System.currentTimeMillis();
				// Blocks on the network, which is why it runs off the UI thread; RealServerAgent
				// returns null when the server can't be reached.
				final Response response = application.agent.getGame(language);
				final long t4 = System.currentTimeMillis();

				Runnable task = new Runnable() {
					public void run() {
						if (response == null || response.getResultCode() != ResultCode.SUCCESS.toCode()) {
							txt.setText("Unable to download game tiles from server");
							return;
						}
						Intent gameIntent = new Intent(MainActivity.this, GameActivity.class);
						gameIntent.putExtra(GameActivity.USER_NAME, user);
						gameIntent.putExtra(GameActivity.GAME_ID, response.getStringParam(Parameter.GAME_ID.toCode(), ""));
						gameIntent.putExtra(GameActivity.LANGUAGE, language);
						gameIntent.putExtra(GameActivity.TOTAL_WORD_COUNT, response.getIntParam(Parameter.TOTAL_WORD_COUNT.toCode(), 0));
						gameIntent.putExtra(GameActivity.TOTAL_SCORE, response.getIntParam(Parameter.TOTAL_SCORE.toCode(), 0));
						gameIntent.putExtra(GameActivity.TILES, response.getStringParam(Parameter.TILES.toCode(), ""));
						gameIntent.putExtra(GameActivity.POINTS, response.getStringParam(Parameter.POINTS.toCode(), ""));

						// estimated clock offset between server and device
						long t2 = response.getLongParam(Parameter.RECEIVE_TIMESTAMP.toCode(), t1);
						long t3 = response.getLongParam(Parameter.RESPONSE_TIMESTAMP.toCode(), t4);
						// t1 and t4 are the device's send and receive times, and t2 and t3 are the
						// server's. With t1=1000, t2=1600, t3=1700 and t4=1300, delta is
						// (600+400)/2 = 500, so the server is 500 ms ahead. A missing server stamp
						// defaults to t1 or t4 and adds nothing to delta.
						long delta = ((t2 - t1) + (t3 - t4)) / 2;
						// Converts the server start time to the device clock. A missing START_TIME
						// gives a time in the past, so the countdown starts the game at once.
						long startTime = response.getLongParam(Parameter.START_TIME.toCode(), 0) - delta;
						gameIntent.putExtra(GameActivity.START_TIME, startTime);

						waitForStart(gameIntent, startTime, txt);
					}
				};
				handler.post(task);
			}
		};
		t.start();
	}

	// shows the seconds left until the game starts, then starts it
	private void waitForStart(final Intent gameIntent, final long startTime, final TextView txt) {
		Runnable countDown = new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				if (now < startTime) {
					// Rounds up to whole seconds: 2500 ms left shows 3, and 999 ms shows 1.
					txt.setText("Game will start in " + (1 + (startTime - now) / 1000) + " seconds");
					handler.postDelayed(this, 1000);
				} else {
					txt.setText("");
					startActivity(gameIntent);
				}
			}
		};
		// Clears any countdown from an earlier play tap so that only one runs and the game starts
		// once.
		handler.removeCallbacksAndMessages(null);
		handler.post(countDown);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending countdown so a destroyed activity does not start the game.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Stores the typed name before leaving the screen and returns it for the game intent.
	 */
	private String saveUserName() {
		String user = ((EditText) findViewById(R.id.userName)).getText().toString();
		settings.edit().putString(Preferences.USER_NAME, user).commit();
		return user;
	}
}
