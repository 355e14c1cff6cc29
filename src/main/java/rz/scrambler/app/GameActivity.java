/*
 * Runs one timed round of a letter-tile word game: eight lettered tiles with point values arrive
 * through the launching Intent, the player taps tiles to build a word, and each submitted word is
 * checked against a sorted dictionary and scored. A background thread runs the solver and then
 * builds the result Intent, while a Timer posts a once-per-second countdown to the UI thread
 * through a Handler. When the countdown passes the end time, the player's totals, top word and
 * found words are added to that Intent and the result screen starts. Activity stop and restart
 * cancel and recreate the countdown timer.
 */
package rz.scrambler.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inmobi.ads.InMobiBanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.ScramblerSolver;
import rz.scrambler.common.Word;

public class GameActivity extends Activity
{
	/**
	 * Matches the "2:20" shown on the timer before the first countdown tick.
	 */
	private static final long GAME_DURATION = 140 * 1000; // 140 seconds
	public final static String START_TIME = "rz.scrambler.START_TIME";
	public final static String TOTAL_WORD_COUNT = "rz.scrambler.TOTAL_WORD_COUNT";
	public final static String TILES = "rz.scrambler.TILES";
	public final static String POINTS = "rz.scrambler.POINTS";
	public final static String LANGUAGE = "rz.scrambler.LANGUAGE";
	public final static String TOTAL_SCORE = "rz.scrambler.TOTAL_SCORE";
	public final static String USER_NAME = "rz.scrambler.USER_NAME";
	public final static String GAME_ID = "rz.scrambler.GAME_ID";
	public final static String OFFLINE_MODE = "rz.scrambler.OFFLINE_MODE";

	long startTime;
	long endTime;
	long idleTime;
	private static int playCount = 0;
	/**
	 * Read from shared preferences in onCreate and flipped by toggleAutoClear; read again each
	 * time a post-submit reset runs, so a toggle affects resets that are still pending.
	 */
	private boolean clearAfterSubmit;

	String gameId;
	String user;
	/**
	 * Lets submitWord record idleTime only on the first submission of the game.
	 */
	boolean firstTime = true;
	int score;
	int wordCount;
	int totalWordCount;
	int totalScore;
	Drawable tileOn;
	Drawable tileOff;
	/**
	 * Maps each tile image view id to its position 0..7 in tilesArray and pointsArray; filled by
	 * loadArrays before any tile can be tapped.
	 */
	Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>(8);
	String language;
	/**
	 * Positions in the order they were tapped, so the built word follows tap order; selectedArray
	 * holds the same set for quick membership checks.
	 */
	List<Integer> selectedIndices = new ArrayList<Integer>();
	boolean selectedArray[] = new boolean[8];
	List<String> dictionary;
	ScramblerSolver solver;
	/**
	 * A TreeSet, so contains and add use Word's compareTo rather than equals to detect a word
	 * already found.
	 */
	TreeSet<Word> foundWords = new TreeSet<Word>();
	Word topWord;
	Timer countDownTimer;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remove notification bar
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Small and normal screens are locked to portrait, larger screen sizes to landscape.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.activity_game);

		// The fixed seed gives the same sequence of shuffles in every game.
		random = new Random(1);

		// retrieve game text and render tiles
		Intent intent = getIntent();
		user = intent.getStringExtra(GameActivity.USER_NAME);
		gameId = intent.getStringExtra(GameActivity.GAME_ID);
		// Without a START_TIME extra the round starts now; endTime is always START_TIME plus 140
		// seconds, so a start time passed from earlier leaves less time on the clock.
		startTime = intent.getLongExtra(GameActivity.START_TIME, System.currentTimeMillis());
		endTime = startTime + GAME_DURATION;
		language = intent.getStringExtra(GameActivity.LANGUAGE);
		totalWordCount = intent.getIntExtra(GameActivity.TOTAL_WORD_COUNT, 0);
		totalScore = intent.getIntExtra(GameActivity.TOTAL_SCORE, 0);

		String tiles = intent.getStringExtra(GameActivity.TILES);
		String points = intent.getStringExtra(GameActivity.POINTS);
		// TILES and POINTS are comma-separated lists in the same order; pointsArray holds exactly
		// eight values, and initTiles reads indexes 0..7 of both arrays.
		tilesArray = tiles.split(",");
		pointsArray = new int[8];
		int i = 0;
		for (String p : points.split(","))
		{
			pointsArray[i++] = Integer.parseInt(p);
		}

		dictionary = ((ScramblerApplication) getApplication()).getDictionary(language);
		if (dictionary == null)
		{
		}

		tileOn = getResources().getDrawable(R.drawable.tile_on);
		tileOff = getResources().getDrawable(R.drawable.tile_off);

		// The id map must be filled before tiles are clicked; initGameboard needs tilesArray and
		// pointsArray to be parsed first.
		loadArrays();
		initGameboard();
		solver = new ScramblerSolver(tilesArray, pointsArray, dictionary);

		// Solving runs off the UI thread. prepareResultIntent runs only after solve returns, so
		// the intent carries the solver's complete sorted word list.
		final Thread solverThread = new Thread()
		{
			@Override
			public void run()
			{
				solver.solve();
				// prepare result intent while we wait
				prepareResultIntent();
			}
		};

		solverThread.start();
		startCountdownTimer();

		final String preferenceName = getResources().getString(R.string.app_name);
		settings = getSharedPreferences(preferenceName, 0);
		// Defaults to clearing the selection after each submit when no preference has been saved.
		clearAfterSubmit = settings.getBoolean(Preferences.CLEAR_AFTER_SUBMIT, true);
		ImageView img = (ImageView) findViewById(R.id.buttonAutoClear);
		if (clearAfterSubmit)
			img.setImageDrawable(getResources().getDrawable(R.drawable.button_clear_on));
		else
			img.setImageDrawable(getResources().getDrawable(R.drawable.button_clear_off));

        InMobiBanner banner = (InMobiBanner)findViewById(R.id.banner);
        banner.load();

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Resumes the once-per-second display after onStop cancelled the timer; endTime is
		// unchanged, so time kept running while the activity was stopped.
		startCountdownTimer();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// stop countdown timer
		if (countDownTimer != null)
		{
			// Stops ticks while the activity is not visible; the reference is nulled so countDown
			// does not cancel it a second time.
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * Created when the activity is constructed, on the main thread, so posted callbacks run on the
	 * UI thread where views may be touched.
	 */
	Handler handler = new Handler();
	Random random;
	String[] tilesArray;
	int[] pointsArray;

	/**
	 * Initialize the timer which performs a count-down displays the time left
	 */
	private void startCountdownTimer()
	{
		// compute the time for display and schedule it to run every second,
		// synchronizing with the system clock second
		long now = System.currentTimeMillis();
		// round current time down to second using integer divide
		long lastSecond = 1000 * (now / 1000);
		// compute next second
		long nextSecond = lastSecond + 1000;
		countDownTimer = new Timer();
		final ScheduledTask task = new ScheduledTask(handler, countDownCallback);
		// schedule first occurrence at nextSecond and then every second
		// thereafter
		countDownTimer.scheduleAtFixedRate(task, nextSecond - now, 1000);
	}

	private void initGameboard()
	{
		initTiles();

		TextView txt = (TextView) findViewById(R.id.textScore1);
		txt.setText("Score: 0 / " + totalScore);

		txt = (TextView) findViewById(R.id.textWordCount1);
		txt.setText("Words: 0 / " + totalWordCount);

		txt = (TextView) findViewById(R.id.textTimer);
		txt.setText("2:20");

		ImageView img = (ImageView) findViewById(R.id.imgLanguage);
		img.setImageDrawable(((ScramblerApplication) getApplication()).languageIconMap.get(language));
	}

	/**
	 * Copies the letter and point value of each of the eight positions into its tile views;
	 * shuffle calls it again after reordering both arrays.
	 */
	private void initTiles()
	{
		TextView txt = (TextView) findViewById(R.id.TileText1);
		txt.setText(tilesArray[0]);
		txt = (TextView) findViewById(R.id.TilePoint1);
		txt.setText(pointsArray[0] + "");

		txt = (TextView) findViewById(R.id.TileText2);
		txt.setText(tilesArray[1]);
		txt = (TextView) findViewById(R.id.TilePoint2);
		txt.setText(pointsArray[1] + "");

		txt = (TextView) findViewById(R.id.TileText3);
		txt.setText(tilesArray[2]);
		txt = (TextView) findViewById(R.id.TilePoint3);
		txt.setText(pointsArray[2] + "");

		txt = (TextView) findViewById(R.id.TileText4);
		txt.setText(tilesArray[3]);
		txt = (TextView) findViewById(R.id.TilePoint4);
		txt.setText(pointsArray[3] + "");

		txt = (TextView) findViewById(R.id.TileText5);
		txt.setText(tilesArray[4]);
		txt = (TextView) findViewById(R.id.TilePoint5);
		txt.setText(pointsArray[4] + "");

		txt = (TextView) findViewById(R.id.TileText6);
		txt.setText(tilesArray[5]);
		txt = (TextView) findViewById(R.id.TilePoint6);
		txt.setText(pointsArray[5] + "");

		txt = (TextView) findViewById(R.id.TileText7);
		txt.setText(tilesArray[6]);
		txt = (TextView) findViewById(R.id.TilePoint7);
		txt.setText(pointsArray[6] + "");

		txt = (TextView) findViewById(R.id.TileText8);
		txt.setText(tilesArray[7]);
		txt = (TextView) findViewById(R.id.TilePoint8);
		txt.setText(pointsArray[7] + "");
	}

	private void loadArrays()
	{
		indexMap.put(R.id.TileImage1, 0);
		indexMap.put(R.id.TileImage2, 1);
		indexMap.put(R.id.TileImage3, 2);
		indexMap.put(R.id.TileImage4, 3);
		indexMap.put(R.id.TileImage5, 4);
		indexMap.put(R.id.TileImage6, 5);
		indexMap.put(R.id.TileImage7, 6);
		indexMap.put(R.id.TileImage8, 7);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// This ID represents the Home or Up button. Use NavUtils to allow
				// users to navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onTileClick(View view)
	{
		// Tapped views must be one of the eight ids in indexMap; index stays an Integer object on
		// purpose.
		Integer index = indexMap.get(view.getId());
		ImageView img = (ImageView) view;

		if (selectedArray[index])
		{
			img.setImageDrawable(tileOn);
			selectedArray[index] = false;
			// Because index is an Integer, this calls remove(Object) and removes the value, not
			// the element at that position.
			selectedIndices.remove(index);
		}
		else
		{
			img.setImageDrawable(tileOff);
			selectedArray[index] = true;
			selectedIndices.add(index);
		}
		// Rebuilds the displayed word from scratch in tap order after every toggle.
		StringBuilder sb = new StringBuilder();
		for (int i : selectedIndices)
		{
			sb.append(tilesArray[i]);
		}
		TextView txt = (TextView) findViewById(R.id.textWord);
		txt.setText(sb.toString());
	}

	public void clearWord(View view)
	{
		// Resets every tile to unselected; passing null as the view is allowed, because the
		// parameter is not used.
		for (int i = 0; i < 8; i++)
		{
			selectedArray[i] = false;
		}
		selectedIndices.clear();
		for (int i : indexMap.keySet())
		{
			ImageView img = (ImageView) findViewById(i);
			img.setImageDrawable(tileOn);
		}
		TextView txt = (TextView) findViewById(R.id.textWord);
		txt.setText("");
	}

	public void shuffle(View view)
	{
		// Clears the selection first, since selected positions would no longer point at the same
		// letters after the reorder.
		clearWord(view);

		Map<String, Integer> tempMap = new HashMap<String, Integer>();
		List<String> letterList = new ArrayList<String>();
		for (int i = 0; i < tilesArray.length; i++)
		{
			// Points are carried by letter: each letter's value is stored, the letters are
			// shuffled, and each new position gets the value of the letter that lands there.
			tempMap.put(tilesArray[i], pointsArray[i]);
			letterList.add(tilesArray[i]);
		}
		Collections.shuffle(letterList, random);
		// The list has the same length as tilesArray, so toArray refills the existing array in
		// place.
		tilesArray = letterList.toArray(tilesArray);
		for (int i = 0; i < tilesArray.length; i++)
		{
			pointsArray[i] = tempMap.get(tilesArray[i]);
		}

		initTiles();
	}

	public void submitWord(View view)
	{
		int frame = 0;

		if (firstTime)
		{
			firstTime = false;
			// Milliseconds from the round's start to the first submission, sent to the result
			// screen.
			idleTime = System.currentTimeMillis() - startTime;
		}

		final TextView txt = (TextView) findViewById(R.id.textWord);
		String[] letters = new String[selectedIndices.size()];
		int i = 0;
		for (int index : selectedIndices)
		{
			letters[i++] = tilesArray[index];
		}
		// The score comes from the solver's rule for the selected letters, while the word text is
		// taken from the displayed word.
		int points = solver.calculateScore(letters);
		Word word = new Word(txt.getText().toString(), points);

		if (foundWords.contains(word))
		{
			frame = R.drawable.word_frame_duplicate;
		}
		else if (Collections.binarySearch(dictionary, word.getText()) >= 0)
		{
			frame = R.drawable.word_frame_ok;

			// remember the topmost highest scoring word
			if (topWord == null || word.compareTo(topWord) > 0)
			{
				topWord = word;
			}

			foundWords.add(word);

			score += points;
			wordCount += 1;

			TextView counterText = (TextView) findViewById(R.id.textScore1);
			counterText.setText("Score: " + score + " / " + totalScore);
			counterText = (TextView) findViewById(R.id.textWordCount1);
			counterText.setText("Words: " + wordCount + " / " + totalWordCount);

	//Achievements
			if (letters.length == 7)
			{
				Toast.makeText(getApplicationContext(), Achievement.BINGO.getTitle(), Toast.LENGTH_SHORT).show();
				if(!settings.getBoolean(Achievement.BINGO.toString()+language, false))
					settings.edit().putBoolean(Achievement.BINGO.toString()+language, true).commit();
			}
			if (letters.length == 8)
			{
				Toast.makeText(getApplicationContext(), Achievement.SUPER_BINGO.getTitle(), Toast.LENGTH_SHORT).show();
				if(!settings.getBoolean(Achievement.SUPER_BINGO.toString()+language, false))
					settings.edit().putBoolean(Achievement.SUPER_BINGO.toString()+language, true).commit();
			}

			//Scroller
			addToFoundWordScroller(word);
		}
		else
		{
			frame = R.drawable.word_frame_reject;
		}

		final Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				resetWordViewFrame(clearAfterSubmit);
			}
		};

		// Green, duplicate or reject frame shown on the word view until the scheduled reset 300 ms
		// later.
		txt.setBackgroundResource(frame);
		// reset word view after 300 milliseconds
		Timer timer = new Timer();
		// The reset runs on the Timer's thread, so it is posted to the handler to touch views on
		// the UI thread.
		final ScheduledTask task = new ScheduledTask(handler, runnable);
		timer.schedule(task, 300);
	}

	private void addToFoundWordScroller(Word word)
	{
		LinearLayout v = (LinearLayout) findViewById(R.id.foundWordsContainer);
		// A row is added only when the current layout contains the container.
		if (v != null)
		{
			TextView txt = new TextView(getBaseContext());
			txt.setTextSize(12);
			txt.setText(word.getText() + " (" + word.getScore() + ")");
			txt.setTextColor(getResources().getColor(R.color.blue));
			// Inserting at index 0 puts the newest word at the top.
			v.addView(txt, 0);
		}

	}

	private void resetWordViewFrame(boolean clear)
	{
		TextView txt = (TextView) findViewById(R.id.textWord);
		txt.setBackgroundResource(R.drawable.word_frame);
		if(clear)
		{
			clearWord(null);
		}
	}

	private void countDown()
	{
		final TextView txt = (TextView) findViewById(R.id.textTimer);
		long now = System.currentTimeMillis();

		// after game over, ignore and allow the game to end
		if (now > endTime)
		{
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
				countDownTimer = null;
			}

			txt.setText("0:00");
			findViewById(R.id.submitButton).setClickable(false);

			// within 5 seconds after the end, display result activity
			if ((now - endTime) < 5000)
			{
				startResultActivity();
			}

			finish();
			return;
		}

		// round up to the next second
		long seconds = 1 + (endTime - now) / 1000;
		long minutes = seconds / 60;
		seconds = seconds - minutes * 60;
		txt.setText(minutes + ":" + String.format("%02d", seconds));
	}

	private void prepareResultIntent()
	{
		// prepare result intent
		resultIntent = new Intent(this, ResultActivity.class);
		resultIntent.putExtra(USER_NAME, user);
		resultIntent.putExtra(GAME_ID, gameId);
		resultIntent.putExtra(LANGUAGE, language);
		resultIntent.putExtra(TOTAL_WORD_COUNT, totalWordCount);
		resultIntent.putExtra(TOTAL_SCORE, totalScore);
		resultIntent.putExtra(OFFLINE_MODE, getIntent().getBooleanExtra(OFFLINE_MODE, false));

		Bundle bundle = new Bundle();
		// Runs on the solver thread after solve, so getSortedWords reflects the finished search.
		bundle.putSerializable(ResultActivity.ALL_WORDS, solver.getSortedWords());
		System.out.println("size all words = " + solver.getSortedWords().size());
		resultIntent.putExtras(bundle);
	}

	private void startResultActivity()
	{
		// retrieve game details
		resultIntent.putExtra(ResultActivity.WORD_COUNT, wordCount);
		resultIntent.putExtra(ResultActivity.SCORE, score);
		// With no accepted words, the top-word extras are left out.
		if (topWord != null)
		{
			resultIntent.putExtra(ResultActivity.TOP_WORD, topWord.getText());
			resultIntent.putExtra(ResultActivity.TOP_WORD_SCORE, topWord.getScore());
		}

		resultIntent.putExtra(ResultActivity.IDLE_TIME, idleTime);

		Bundle playerBundle = new Bundle();
		// Passes the TreeSet of found words as a Serializable extra.
		playerBundle.putSerializable(ResultActivity.FOUND_WORDS, foundWords);
		resultIntent.putExtras(playerBundle);

		startActivity(resultIntent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving requires confirmation; with setCancelable(false), the dialog closes only through
		// Yes, which finishes the game with no result screen, or No.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle("Abandon Game");
		dlgAlert.setMessage("Do you really want to abandon this game?");
		dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				GameActivity.this.finish();
			}
		});
		dlgAlert.setNegativeButton("No", null);
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();
	}

	/**
	 * Timer task that posts its callback to the given handler
	 */
	class ScheduledTask extends TimerTask
	{
		private Handler handler;
		private Runnable callback;

		ScheduledTask(Handler handler, Runnable callback)
		{
			this.handler = handler;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			// run the callback on the handler's thread
			handler.post(callback);
		}
	}

	/**
	 * Created at construction and shared by every countdown timer started in startCountdownTimer.
	 */
	final Runnable countDownCallback = new Runnable()
	{

		@Override
		public void run()
		{
			countDown();
		}
	};

	Intent resultIntent;

	public void toggleAutoClear(View v)
	{
		ImageView img = (ImageView) v;
		// Saves the new setting before updating the icon and flipping the in-memory flag, so the
		// next game starts with the same choice.
		if (clearAfterSubmit)
		{
			settings.edit().putBoolean(Preferences.CLEAR_AFTER_SUBMIT, false).commit();
			img.setImageDrawable(getResources().getDrawable(R.drawable.button_clear_off));
			Toast.makeText(getBaseContext(), "Auto Clear is disabled", Toast.LENGTH_SHORT).show();
		}
		else
		{
			settings.edit().putBoolean(Preferences.CLEAR_AFTER_SUBMIT, true).commit();
			img.setImageDrawable(getResources().getDrawable(R.drawable.button_clear_on));
			Toast.makeText(getBaseContext(), "Auto Clear is enabled", Toast.LENGTH_SHORT).show();
		}

		clearAfterSubmit = !clearAfterSubmit;
	}


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
