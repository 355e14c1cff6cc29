/*
 * Shows the outcome of a finished word game and lets the player start the next one. onCreate reads
 * the game's numbers from the launching intent and fills three views: own result, all words and
 * rankings. It folds the game into per-language statistics in shared preferences. When online, it
 * submits the result and fetches the scoreboard on timer threads whose results return to the main
 * thread through the handler. The scoreboard response drives a new rating, level and achievements.
 * Pressing play either downloads a game and counts down to its server start time, or builds an
 * offline game from assets, then launches GameActivity with the same extra keys this class
 * declares.
 */
package rz.scrambler.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiInterstitial.InterstitialAdListener;
import com.preqmmjk.ldpkonsi299563.AdConfig;
import com.preqmmjk.ldpkonsi299563.AdListener;
import com.preqmmjk.ldpkonsi299563.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.DESCrypter;
import rz.scrambler.common.Level;
import rz.scrambler.common.Parameter;
import rz.scrambler.common.Response;
import rz.scrambler.common.ResultCode;
import rz.scrambler.common.ResultEntry;
import rz.scrambler.common.ScramblerSolver;
import rz.scrambler.common.Statistics;
import rz.scrambler.common.Word;

public class ResultActivity extends Activity implements TabContentFactory, AdListener {

	/**
	 * Intent extra keys shared with GameActivity: this activity reads them from its own intent and
	 * writes the same keys into the intent that launches the next game.
	 */
	public static final String USER_NAME = "rz.scrambler.USER_NAME";
	public static final String GAME_ID = "rz.scrambler.GAME_ID";
	public static final String LANGUAGE = "rz.scrambler.LANGUAGE";
	public static final String TOTAL_WORD_COUNT = "rz.scrambler.TOTAL_WORD_COUNT";
	public static final String TOTAL_SCORE = "rz.scrambler.TOTAL_SCORE";
	public static final String WORD_COUNT = "rz.scrambler.WORD_COUNT";
	public static final String SCORE = "rz.scrambler.SCORE";
	public static final String FOUND_WORDS = "rz.scrambler.FOUND_WORDS";
	public static final String OFFLINE_MODE = "rz.scrambler.OFFLINE_MODE";
	public static final String IDLE_TIME = "rz.scrambler.IDLE_TIME";
	public static final String TOP_WORD = "rz.scrambler.TOP_WORD";
	public static final String TOP_WORD_SCORE = "rz.scrambler.TOP_WORD_SCORE";
	public static final String ALL_WORDS = "rz.scrambler.ALL_WORDS";


	ScramblerApplication application;
	Main main;
	/**
	 * Written by worker threads and read later by the callbacks they post to the handler, so these
	 * two fields carry results across threads.
	 */
	Response getGameResponse;
	Response getScoreboardResponse;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread; all view updates from worker threads go through it.
	 */
	Handler handler = new Handler();
	SharedPreferences settings;
	View resultTabView; 
	View rankingTabView;
	View allWordsTabView;
	private String user;
	private String gameId;
	private String language;
	private int totalWordCount;
	private int totalScore;
	private int wordCount;
	private int score;
	private String topWord;
	private int topWordScore;
	/**
	 * foundWords holds the player's words and allWords every word of the board; both come
	 * deserialized from the intent in initWordList.
	 */
	private TreeSet<Word> foundWords;
	private TreeSet<Word> allWords;
	private long idleTime;
	private ResultEntry result;
	private Intent gameIntent;
	/**
	 * True while the play button is armed, that is while a download, offline preparation or
	 * countdown is pending; getGame uses it to toggle between starting and cancelling.
	 */
	private boolean ready;
	private Timer countDownTimer;
	private Timer getScoreboardTimer;
	/**
	 * Device times taken just before and after the get-game request; with the server's receive and
	 * response timestamps they give the clock offset in processGetGameResponse.
	 */
	private long t1;
	private long t4;
	/**
	 * Game start in device clock time after the offset correction; it stays zero until an online
	 * game has been received.
	 */
	private long gameStartTime;
	private Drawable playOn;
	private Drawable playOff;
	private InMobiInterstitial interstitial;
	/**
	 * Counted in initWordList and copied into the result in constructResultObject, so the word
	 * list must be built first.
	 */
	private int guessedTop10Words;
	boolean offlineMode;
	/**
	 * Static, so it counts result screens across activity instances for the whole process rather
	 * than per game.
	 */
	static int playCount = 0;
	/**
	 * Joined after the scheme and the language to form the lookup address in lookupWord.
	 */
	public static String WIKTIONARY_URL = ".m.wiktionary.org/wiki/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		application = (ScramblerApplication) this.getApplication();		
		application.playGame = true;

		// force portrait orientation on NORMAL sized screen
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// SMALL, NORMAL and undefined size classes have mask values no greater than NORMAL and
			// get portrait; LARGE and XLARGE fall through to landscape below.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.activity_result);

		String preferenceName = getResources().getString(R.string.app_name);
		settings = getSharedPreferences(preferenceName,0);

		// Offline mode is inherited from the finished game and also decides whether the next game
		// is built offline.
		offlineMode = getIntent().getBooleanExtra(OFFLINE_MODE,false);

		// Order matters. The extras must be read before initDisplay formats them. initDisplay
		// builds the word list that counts guessedTop10Words before constructResultObject copies
		// it. updateStatistics increments the games-played count that calculateLevel reads later.
		initInstanceVariables();
		initDisplay();
		constructResultObject();
		updateStatistics(settings);

		if (offlineMode) {
			// calculate new achievements and level
			String levelStr = settings.getString(Statistics.LEVEL + language, Level.NEWBIE.name());
			// The stored level can be an empty string, which Level.valueOf would reject, so it
			// falls back to NEWBIE.
			if (levelStr == null || levelStr.equals("")) {				
				levelStr = Level.NEWBIE.name();
				
			}
			Level level = Level.valueOf(levelStr);
			// With no scoreboard, achievements are checked with player count -1 and position 0,
			// and with gameStartTime still at its default of zero.
			processAchievements(-1,0,level);
			
			// disable ranking download;
			rankingTabView.findViewById(R.id.spinnerRanking).setVisibility(View.INVISIBLE);
			
			// show message
			((TextView)rankingTabView.findViewById(R.id.txtDownloadRanking)).setText("Rankings are not available in offline mode");
		} else {
			// Submission starts within four seconds and the scoreboard fetch after ten to fourteen
			// seconds, so the fetch task always starts after the submission task.
			scheduleSubmitResult();
			scheduleGetScoreboard();
		}

		
		// Ads load after the result is shown: the banner from the layout, the 360 banner with this
		// activity as its listener, and an interstitial on some screens.
		InMobiBanner banner = (InMobiBanner) findViewById(R.id.banner);
		banner.load();

		// 360 banner
		main = new Main(this, this);
		main.start360BannerAd(null);

		// Only two interstitial events are handled: a successful load, which shows the ad at once,
		// and a failed load, which is logged.
		interstitial = new InMobiInterstitial(this, 1498182052196L, new InterstitialAdListener() {

            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial ad, Map rewards) {

            }

            @Override
            public void onAdDisplayed(InMobiInterstitial ad) {

            }

            @Override
            public void onAdDismissed(InMobiInterstitial ad) {

            }

            @Override
            public void onAdInteraction(InMobiInterstitial ad, Map params) {

            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial ad) {
            	Log.d("scrambler", "interstitial loaded");
				interstitial.show();
            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial ad,
                    InMobiAdRequestStatus requestStatus) {
            	Log.d("scrambler", "interstitial onAdLoadFailed:" + requestStatus.getMessage() + " - " + requestStatus.getStatusCode());
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial ad) {

            }
		});

		playCount++;
		Log.d("scrambler", "play count="+playCount);
		
		// Loads an interstitial on the first result screen and on every third one after it: counts
		// 1, 4, 7 and so on leave remainder 1.
		if (playCount % 3 == 1) {
			Log.d("scrambler", "loading interstitial");
			interstitial.load();
		}

	}

	/**
	 * Every return to the foreground disarms the play button, so a countdown stopped in onStop is
	 * not resumed and the player has to press play again.
	 */
	protected void onStart() {
		super.onStart();

		ImageView img = (ImageView) findViewById(R.id.playButton2);
		img.setImageDrawable(playOff);
		TextView txt = (TextView) findViewById(R.id.textStatus2);
		txt.setText("");
		ready = false;		

	}

	protected void onStop() {
		super.onStop();
		// Stops the once-per-second countdown while hidden; otherwise the timer would keep posting
		// countDown, which can launch the game.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("scrambler", "onActivityResult");
	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a scoreboard fetch that has not fired yet, so its callback does not run against
		// a destroyed activity.
		if (getScoreboardTimer != null) {
			getScoreboardTimer.cancel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item){


		switch (item.getItemId()){
		// The action bar's home button navigates to the parent activity declared for this one.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/////////////////// privates ////////////


	private void initInstanceVariables() {
		// Missing string extras stay null and missing numbers default to zero.
		user = getIntent().getStringExtra(USER_NAME);
		gameId = getIntent().getStringExtra(GAME_ID);
		language = getIntent().getStringExtra(LANGUAGE);
		totalWordCount = getIntent().getIntExtra(TOTAL_WORD_COUNT,0);
		totalScore = getIntent().getIntExtra(TOTAL_SCORE,0);
		wordCount = getIntent().getIntExtra(WORD_COUNT,0);
		score = getIntent().getIntExtra(SCORE,0);
		topWord = getIntent().getStringExtra(TOP_WORD);
		topWordScore = getIntent().getIntExtra(TOP_WORD_SCORE,0);
		idleTime = getIntent().getLongExtra(IDLE_TIME,0);
	}

	private void initDisplay() {
		
		initTabs();
		
		// Integer percentages, truncated: a score of 45 out of 300 gives 4500 / 300 = 15%.
		String scoreText = "Score: " + score + " / " + totalScore + "  (" + (score*100)/totalScore + "%)";
		String wordCountText = "Words: " + wordCount + " / " + totalWordCount + "  (" + (wordCount*100)/totalWordCount + "%)";
		((TextView) resultTabView.findViewById(R.id.txtScore)).setText(scoreText);
		((TextView) resultTabView.findViewById(R.id.txtWordCount)).setText(wordCountText);
		
		// Drawables for the armed and idle play button, used by getGame, countDown and
		// cancelReady.
		playOn = getResources().getDrawable(R.drawable.button_play_on_small);
		playOff = getResources().getDrawable(R.drawable.button_play_off_small);
		
		initWordList();
	}
	
	private void scheduleSubmitResult() {
		// Random delay of up to 3999 ms before submitting.
		long delay = (new Random()).nextInt(4000);
		
		TimerTask submitResultTask = new TimerTask() {
			@Override
			public void run() {
				// The timer thread cannot show a toast, so the toast is posted to the handler
				// while submitResult makes its network call right here on the timer thread.
				Runnable toastRunnable = new Runnable() {
		            public void run() {       
		            	Toast.makeText(getApplicationContext(), "Submitting result", Toast.LENGTH_SHORT).show();		            	            			            	
		            }
				};				
				handler.post(toastRunnable);
            	
				submitResult();
				
			}
		};
		Timer submitResultTimer = new Timer();		
		submitResultTimer.schedule(submitResultTask, delay);
	}
	
	private void scheduleGetScoreboard() {
		// Ten seconds plus up to four seconds of jitter.
		long delay = 1000 * 10 + (new Random()).nextInt(4000);
		
		getScoreboardTimer = new Timer();
		TimerTask getScoreBoardTask = new TimerTask()
		{
			public void run()
			{
				// Network call on the timer thread; the response is stored in the field for the
				// main-thread callback.
				getScoreboardResponse = application.agent.getScoreboard(gameId, language, user, score);

				Runnable getScoreboardCallback = new Runnable() {		
					public void run() {       
						processGetScoreboardResponse();
					}
				};
				// The CallbackTask is posted to the handler rather than scheduled, so its run
				// executes on the main thread and posts the callback once more;
				// processGetScoreboardResponse therefore runs one message later, still on the UI
				// thread.
				CallbackTask task = new CallbackTask(handler, getScoreboardCallback);
				handler.post(task);
				
			}
		};		
		getScoreboardTimer.schedule(getScoreBoardTask, delay);
	}
	
	private void initWordList() {
		// Each view is inserted at index 0, so the list appears in the reverse of the set's
		// iteration order.
		foundWords = (TreeSet<Word>) getIntent().getSerializableExtra(FOUND_WORDS);
		
		LinearLayout foundWordsContainer = (LinearLayout) findViewById(R.id.foundWordsContainer);
		TextView txt;
		for (Word word : foundWords) {
			txt = new TextView(getBaseContext()); 
			txt.setTextSize(12);
			txt.setText(word.getText() + " (" + word.getScore() + ")");
			txt.setTextColor(getResources().getColor(R.color.blue));
			foundWordsContainer.addView(txt,0);
		}		
		
		allWords = (TreeSet<Word>) getIntent().getSerializableExtra(ALL_WORDS);
		
		LinearLayout allWordsContainer = (LinearLayout) allWordsTabView.findViewById(R.id.allWordsContainer);
		// order counts down from the set size, so the last ten words iterated get order 10 to 1.
		// With 25 words those are iterations 16 to 25, and because each view is inserted at the
		// top they are the first ten shown.
		int order = allWords.size();

		for (Word word : allWords) {
			txt = new TextView(getBaseContext()); 
			txt.setTextSize(12);
			txt.setText(word.getText() + " (" + word.getScore() + ")");
			// Long-pressing any word opens its dictionary lookup.
			txt.setLongClickable(true);
			final String wordStr = word.getText();
			txt.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					lookupWord(wordStr); 
					return true;
				}
			});
			// TreeSet.contains compares using the found set's ordering, so a found word matches
			// its entry in the full list by that ordering, not by identity. Found words turn blue
			// and count toward guessedTop10Words when among the last ten.
			if (foundWords.contains(word)) {
				txt.setTextColor(getResources().getColor(R.color.blue));
				if (order <= 10) {
					guessedTop10Words++;
				}
			} else {
				txt.setTextColor(getResources().getColor(android.R.color.black));				
			}
			allWordsContainer.addView(txt,0);
			order--;
		}
		
	}

	private void initTabs() {
        // All three tab bodies are inflated up front so createTabContent and the other methods can
        // fill them whether or not a TabHost exists.
        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        resultTabView = inflater.inflate(R.layout.tab_result,null);
        allWordsTabView = inflater.inflate(R.layout.tab_all_words,null);
        rankingTabView = inflater.inflate(R.layout.tab_ranking,null);
                
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The layout may have no TabHost; in that case the three bodies go into fixed containers
		// and no tab switching happens.
		if (tabHost != null) {
			tabHost.setup();
			// Passing this as the content factory makes the TabHost call createTabContent with the
			// tag given here, so the tags must match those checked there.
			TabSpec tabSpecResult = tabHost.newTabSpec("Result").setIndicator("My Results",getResources().getDrawable(R.drawable.icon_results)).setContent(this);
			TabSpec tabSpecAllWords = tabHost.newTabSpec("AllWords").setIndicator("All Words",getResources().getDrawable(R.drawable.icon_all_words)).setContent(this);
			TabSpec tabSpecRanking = tabHost.newTabSpec("Ranking").setIndicator("Rankings",getResources().getDrawable(R.drawable.icon_ranking)).setContent(this);
	
			tabHost.addTab(tabSpecResult);
			tabHost.addTab(tabSpecAllWords);
			tabHost.addTab(tabSpecRanking);
	
			tabHost.setCurrentTab(0);
		} else {
			((FrameLayout) findViewById(R.id.resultTabContainer)).addView(resultTabView);
			((FrameLayout) findViewById(R.id.allWordsTabContainer)).addView(allWordsTabView);
			((FrameLayout) findViewById(R.id.rankingTapContainer)).addView(rankingTabView);
		}

	}

	@Override
	public View createTabContent(String tag) {
		// Returns the pre-inflated body for each tag from initTabs; an unknown tag yields null.
		if (tag.equals("Ranking")) {
			return rankingTabView;
		} else if (tag.equals("Result")) {
			return resultTabView;
		} else if (tag.equals("AllWords")) {
			return allWordsTabView;
		}
		return null;
	}

	/**
	 * From idle, it arms the button and starts either an offline build or a download on a new
	 * thread. When already armed, it disarms the button and stops any countdown. The view argument
	 * is not read, so callers pass null or any view.
	 */
	public void getGame(View view) {
		ImageView img = (ImageView) findViewById(R.id.playButton2);
		final TextView txt = (TextView) findViewById(R.id.textStatus2);

		if (!ready) {
			ready = true;
			img.setImageDrawable(playOn);
			
			if (offlineMode) {
				txt.setText("Preparing offline game...");

				// Reading assets and solving the board run off the main thread; only starting
				// GameActivity is posted back.
				Thread t = new Thread() {
					public void run() {
						prepareOfflineGame();

						Runnable task = new Runnable() {		
							public void run() {
								cancelReady();

								startActivity(gameIntent);
								finish();
							}
						};
						handler.post(task);
					}
				};
				t.start();
						
			} else {
				txt.setText(getResources().getString(R.string.downloading_game));

				Thread t = new Thread() {
					public void run() {
						// t1 and t4 bracket the request in device time for the offset estimate.
						t1 = System.currentTimeMillis();
						getGameResponse = application.agent.getGame(language);
						t4 = System.currentTimeMillis();

						Runnable task = new Runnable() {		
							public void run() {
								processGetGameResponse();
							}
						};
						handler.post(task);
					}
				};
				t.start();
			}
		} else {
			cancelReady();
		}
	}

	private void processGetGameResponse() {
		// A null response means the request produced nothing; any result code other than success
		// is treated the same way.
		if (getGameResponse == null || getGameResponse.getResultCode() != ResultCode.SUCCESS.toCode()) {
			cancelReady();
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Connection failed");
			dlgAlert.setMessage("Unable to download game tiles from server");
			// Retry calls getGame again; cancelReady has already disarmed the button, so the call
			// arms it and downloads anew.
			dlgAlert.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getGame(null);
				}
			});
			dlgAlert.setNeutralButton("Play offline", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Switching offlineMode here makes getGame build the game locally, and the
					// offline intent passes the flag on to the next game.
					offlineMode = true;
					getGame(null);

				}
			}); 

			dlgAlert.setNegativeButton("Cancel", null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();    
		} else
		{
			gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra(USER_NAME, user);
			gameIntent.putExtra(GAME_ID, getGameResponse.getStringParam(Parameter.GAME_ID.toCode(), ""));
			gameIntent.putExtra(LANGUAGE, language);
			gameIntent.putExtra(TOTAL_WORD_COUNT, getGameResponse.getIntParam(Parameter.TOTAL_WORD_COUNT.toCode(), 0));
			gameIntent.putExtra(TOTAL_SCORE, getGameResponse.getIntParam(Parameter.TOTAL_SCORE.toCode(), 0));
			String tiles = getGameResponse.getStringParam(Parameter.TILES.toCode(), "");
			gameIntent.putExtra(GameActivity.TILES, tiles);
			gameIntent.putExtra(GameActivity.POINTS, getGameResponse.getStringParam(Parameter.POINTS.toCode(), ""));

			// Missing server timestamps default to t1 and t4, which makes both differences, and so
			// the offset, zero.
			long t2 = getGameResponse.getLongParam(Parameter.RECEIVE_TIMESTAMP.toCode(), t1);
			long t3 = getGameResponse.getLongParam(Parameter.RESPONSE_TIMESTAMP.toCode(), t4);

			// estimated clock offset between server and device
			long delta = ((t2 - t1) +  (t3 - t4))/2;

			// Suppose the request is sent at t1=1000 and answered at t4=1250 in device time, and
			// received at t2=1600 and answered at t3=1650 in server time. Then delta = (600 + 400)
			// / 2 = 500, so a server start time of 10500 becomes 10000 on the device clock.
			gameStartTime = getGameResponse.getLongParam(Parameter.START_TIME.toCode(), 0) - delta;
			long now = System.currentTimeMillis();
			// Rounds up to the next whole second: now = 12345 gives 13000, so the first tick comes
			// after 655 ms and later ticks land on whole seconds.
			long nextSecond = 1000*(now/1000) + 1000;

			// prepare countdown
			gameIntent.putExtra(GameActivity.START_TIME, gameStartTime);

			// Ticks run on the timer thread and are forwarded to the handler by CallbackTask so
			// countDown can touch the views.
			countDownTimer = new Timer();
			Runnable countdownCallback = new Runnable() {		
				public void run() {
					countDown();
				}
			};
			CallbackTask task = new CallbackTask(handler, countdownCallback);
			countDownTimer.scheduleAtFixedRate(task, nextSecond - now, 1000);

		}		
	}

	/**
	 * Runs once a second on the UI thread. Once the start time has passed, it stops the timer and
	 * closes the screen. The game is launched only if it is less than five seconds late; a later
	 * tick just closes the screen.
	 */
	private void countDown() {
		TextView txt = (TextView) findViewById(R.id.textStatus2);
		ImageView img = (ImageView) findViewById(R.id.playButton2);

		long now = System.currentTimeMillis();
		if (now > gameStartTime) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}

			img.setImageDrawable(playOff);
			txt.setText("");
			ready = false;				

			if (now - gameStartTime < 5000) {
				startActivity(gameIntent);
			}
			finish();
		}
		else {
			ready = true;
			// Whole seconds left plus one: 2500 ms left gives 1 + 2 = 3 seconds.
			long secondsLeft = 1 + (gameStartTime - now) / 1000;
			img.setImageDrawable(playOn);				
			txt.setText("Game will start in " + secondsLeft + " seconds");				
		}
	}

	/**
	 * Runs on the submission timer thread, so it blocks on the network call and reaches the UI
	 * only through posted runnables.
	 */
	private void submitResult() {
		// get encrypted game Id
		String plainText = gameId + "|" + user;
		
		// The game id and user name, joined by a bar, are encrypted and sent alongside the result
		// entry.
		DESCrypter crypter = new DESCrypter("DES_KEY_PLACEHOLDER");
		String cypher = crypter.encrypt(plainText);

		final Response submitResultResponse = application.agent.submitResult(gameId,language,idleTime,cypher,result);
		
		// A null response gets a generic toast; a non-success code shows the server's message if
		// it sent one, else the same generic text.
		if (submitResultResponse == null) {
			Runnable toastRunnable = new Runnable() {
	            public void run() {       
	            	Toast.makeText(getApplicationContext(), "Result submission failed", Toast.LENGTH_SHORT).show();		            	            			            	
	            }
			};				
			handler.post(toastRunnable);
		
		} else if (submitResultResponse.getResultCode() != ResultCode.SUCCESS.toCode()) {
			Runnable toastRunnable = new Runnable() {
	            public void run() {       
	            	Toast.makeText(getApplicationContext(),  
	            			submitResultResponse.getStringParam(Parameter.SERVER_MESSAGE.toCode(), "Result submission failed"), 
	            			Toast.LENGTH_SHORT).show();		            	            			            	
	            }
			};				
			handler.post(toastRunnable);
		} else {
			// After a successful submission the next game is requested as if play were pressed.
			// Since getGame toggles, this call disarms the button instead if the player has
			// already armed it.
			Runnable getNextGame = new Runnable() {		
	            public void run() {       
	            	View button = findViewById(R.id.playButton2);
	        		getGame(button);
	            }
			};
			handler.post(getNextGame);

		}
		
	}	

	private void constructResultObject() {
		// Level and rating are read before calculateLevel updates them, so the entry carries the
		// values from before this game; the rating defaults to 260.
		result = new ResultEntry();

		// get level from settings
		String levelStr = settings.getString(Statistics.LEVEL + language, Level.NEWBIE.toString());
		if (levelStr == null || levelStr.equals("")) {
			levelStr = Level.NEWBIE.name();
		}
		int rating = settings.getInt(Statistics.RATING + language, 260);

		result.setLanguage(language);
		result.setGameId(gameId);
		result.setGuessedTop10Words(guessedTop10Words);
		result.setRank(levelStr);
		result.setRating(rating);
		result.setScore(score);
		result.setTopWord(topWord);	
		result.setTopWordScore(topWordScore);
		result.setUserName(user);
		result.setWordCount(wordCount);
	}

	/**
	 * The locals totalScore and totalWordCount shadow the fields and hold lifetime totals for the
	 * language, not this board's totals.
	 */
	private void updateStatistics(SharedPreferences settings) {
		int gamesPlayed = settings.getInt(Statistics.GAMES_PLAYED + language, 0) + 1;
		int totalScore = settings.getInt(Statistics.TOTAL_SCORE + language, 0) + score;
		int totalWordCount = settings.getInt(Statistics.TOTAL_WORD_COUNT + language, 0) + wordCount;
		int intAvgScore = settings.getInt(Statistics.AVERAGE_SCORE + language, 0);
		int intAvgWordCount = settings.getInt(Statistics.AVERAGE_WORD_COUNT + language, 0);
		int intAvgScorePerWord = settings.getInt(Statistics.AVERAGE_SCORE_PER_WORD + language, 0);
		
		// The float moving averages fall back to the older integer averages when no float value
		// has been stored yet.
		float avgScore = settings.getFloat(Statistics.MOV_AVERAGE_SCORE + language, intAvgScore);
		float avgWordCount = settings.getFloat(Statistics.MOV_AVERAGE_WORD_COUNT + language, intAvgWordCount);
		float avgScorePerWord = settings.getFloat(Statistics.MOV_AVERAGE_SCORE_PER_WORD + language, intAvgScorePerWord);

		// For the first ten games the averages are exact means over all games. After that each new
		// game weighs one tenth: an average of 100 and a score of 200 give (900 + 200) / 10 = 110.
		if (gamesPlayed <= 10) {
			avgScore = (float) totalScore / gamesPlayed;
			avgWordCount = (float) totalWordCount / gamesPlayed;
			// Avoids dividing by zero while no word has been found; the previous per-word average
			// is kept.
			if (totalWordCount > 0) {
				avgScorePerWord = (float) totalScore / totalWordCount;
			}
		} else {
			avgScore = (9 * avgScore + score) / 10;
			avgWordCount = (9 * avgWordCount + wordCount) / 10;
			if (wordCount > 0) {
				avgScorePerWord = (9 * avgScorePerWord + (float) score / wordCount) / 10;
			}
		}

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(Statistics.GAMES_PLAYED + language, gamesPlayed);
		editor.putInt(Statistics.TOTAL_SCORE + language, totalScore);
		editor.putInt(Statistics.TOTAL_WORD_COUNT + language, totalWordCount);
		editor.putFloat(Statistics.MOV_AVERAGE_SCORE + language, avgScore);
		editor.putFloat(Statistics.MOV_AVERAGE_WORD_COUNT + language, avgWordCount);
		editor.putFloat(Statistics.MOV_AVERAGE_SCORE_PER_WORD + language, avgScorePerWord);
		
		StringBuilder newRecordMessage = new StringBuilder();
		// Each record check reads the stored value before the editor commits, so it compares
		// against the old best.
		if (score > settings.getInt(Statistics.MAX_SCORE + language, 0)) {
			editor.putInt(Statistics.MAX_SCORE + language, score);
			newRecordMessage.append("New Best Score \n");
		}
		if (wordCount > settings.getInt(Statistics.MAX_WORD_COUNT + language, 0)) {
			editor.putInt(Statistics.MAX_WORD_COUNT + language, wordCount);
			newRecordMessage.append("New Best Word Count \n");
		}
		if (topWordScore > settings.getInt(Statistics.TOP_WORD_SCORE + language, 0)) {
			editor.putInt(Statistics.TOP_WORD_SCORE + language, topWordScore);
			editor.putString(Statistics.TOP_WORD + language, topWord);
			newRecordMessage.append("New Top Word");
		}
		// commit writes synchronously, so calculateLevel, which later reads GAMES_PLAYED, sees the
		// incremented count.
		editor.commit();

	}

	private void processGetScoreboardResponse() {

		rankingTabView.findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
		
		// On failure, a non-cancelable dialog offers a retry that fetches on a new thread and
		// shows the progress indicator again while it runs.
		if (getScoreboardResponse == null || getScoreboardResponse.getResultCode() != ResultCode.SUCCESS.toCode()) {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Download Scoreboard Failed");
			dlgAlert.setMessage("Do you want to retry?");
			dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Thread t = new Thread() {
						public void run() {
							getScoreboardResponse = application.agent.getScoreboard(gameId, language, user, score);

							Runnable getScoreboardCallback = new Runnable() {		
								public void run() {       
									processGetScoreboardResponse();
								}
							};
							CallbackTask task = new CallbackTask(handler, getScoreboardCallback);
							handler.post(task);
						}
					};
					t.start();

					rankingTabView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

				}
			}); 
			dlgAlert.setNegativeButton("No", null);
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();    

		} else {
            if (getScoreboardResponse.getResultCode() != ResultCode.SUCCESS.toCode()) {
                Runnable toastRunnable = new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getScoreboardResponse.getStringParam(Parameter.SERVER_MESSAGE.toCode(), "Unable to retrieve scoreboard"),
                                Toast.LENGTH_SHORT).show();
                    }
                };
                handler.post(toastRunnable);
            } else {

                int playerCount = getScoreboardResponse.getIntParam(Parameter.PLAYER_COUNT.toCode(), 0);
                int minPlayerRating = getScoreboardResponse.getIntParam(Parameter.MIN_PLAYER_RATING.toCode(), 0);
                int maxPlayerRating = getScoreboardResponse.getIntParam(Parameter.MAX_PLAYER_RATING.toCode(), 0);

                // Each string in the result list parameter is parsed into a ResultEntry.
                List<String> resultListString = getScoreboardResponse.getListParam(Parameter.RESULT.toCode());
                List<ResultEntry> resultList = new ArrayList<ResultEntry>();
                for (String s : resultListString) {
                    ResultEntry result = ResultEntry.fromString(s);
                    resultList.add(result);
                }

                // A position of zero means the server did not place the user, so the estimated
                // position is used instead.
                int position = getScoreboardResponse.getIntParam(Parameter.USER_POSITION.toCode(), 0);
                int effPos = position;

                if (effPos == 0) {
                    effPos = getScoreboardResponse.getIntParam(Parameter.ESTIMATED_USER_POSITION.toCode(), 0);
                    // When the estimate is within the top hundred, the player's own entry is
                    // merged in and the list is re-sorted into the reverse of ResultEntry's
                    // natural order, so it shows among the displayed rows.
                    if (effPos <= 100) {
                        resultList.add(result);
                        Collections.sort(resultList);
                        Collections.reverse(resultList);
                    }
                    // playerCount is raised to at least the list length so the merged entry is
                    // counted.
                    if (resultList.size() > playerCount) {
                        playerCount = resultList.size();
                    }
                }

                // calculate new rating and level, and check for new achievements
                Level level = calculateLevel(effPos, playerCount, minPlayerRating, maxPlayerRating);

                // Achievements are checked with the level calculateLevel just stored, so a level
                // dialog and an achievement dialog can both appear, the achievement one created
                // last.
                processAchievements(playerCount, effPos, level);

                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rankingTabView.findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
                rankingTabView.findViewById(R.id.resultScroller).setVisibility(View.VISIBLE);

                LinearLayout resultContainer = (LinearLayout) rankingTabView.findViewById(R.id.resultcontainer);

                // Share of players at or below the user's place: position 3 of 40 gives (40 - 3 +
                // 1) * 100 / 40 = 95%.
                String rankingText = "Ranking: " + effPos + " / " + playerCount + "  (" + ((playerCount - effPos + 1) * 100) / playerCount + "%)";
                ((TextView) rankingTabView.findViewById(R.id.txtRanking)).setText(rankingText);

                // At most the first hundred entries are shown, ranked by list index starting at 1.
                for (int i = 1; i <= 100 && i <= resultList.size(); i++) {
                    ResultEntry entry = resultList.get(i - 1);

                    View entryView = inflater.inflate(R.layout.result_entry, null);

                    ((TextView) entryView.findViewById(R.id.textRank)).setText("" + i);
                    ((TextView) entryView.findViewById(R.id.textName)).setText(entry.getUserName());
                    ((TextView) entryView.findViewById(R.id.textLevel)).setText(entry.getRank());
                    ((TextView) entryView.findViewById(R.id.textScore3)).setText("" + entry.getScore());

                    String detail = entry.getWordCount() + " words, top word: " + entry.getTopWord() + " (" + entry.getTopWordScore() + ")";
                    ((TextView) entryView.findViewById(R.id.textDetail)).setText(detail);

                    // The user's own row is highlighted by matching the user name.
                    if (entry.getUserName().equals(user)) {
                        entryView.setBackgroundColor(getResources().getColor(R.color.app_background));
                    }

                    resultContainer.addView(entryView);
                }
                TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
                if (tabHost!= null) {
                    // Switches to the rankings tab, the third one added in initTabs.
                    tabHost.setCurrentTab(2);
                }
            }
		}

	}

	/**
	 * Hands the result, start time, level, position and player count to the application, which
	 * returns the new achievements; a non-empty list produces one dialog listing their titles.
	 */
	private void processAchievements(int playerCount, int effPos, Level level) {
		List<Achievement> newAchievements = application.calculateNewAchievements(result, gameStartTime, level, effPos, playerCount);					
		if (newAchievements.size() > 0) {
			String msg ="You've earned new achievements on " + application.languageMap.get(language) + " subject:";
			postingMessage = "Hooray... I've just earned new achievements on " + application.languageMap.get(language) + " subject:";
			for (Achievement item : newAchievements) {
				msg += "\n  " + item.getTitle();
				postingMessage += "\n  " + item.getTitle();
			}
			messageBox("Congratulations!!", msg, true);
		}
	}
	
	/**
	 * Maps the player's place linearly onto a rating band and blends it into the stored rating.
	 * The rating is saved every time and the level only when it changes. With one player or fewer
	 * the rating stays as it was.
	 */
	private Level calculateLevel(int effPos, int playerCount, int minPlayerRating, int maxPlayerRating) {
		String preferenceName = getResources().getString(R.string.app_name);
		SharedPreferences settings = getSharedPreferences(preferenceName,0);
		String oldLevelStr = settings.getString(Statistics.LEVEL + language, Level.NEWBIE.toString());
		if (oldLevelStr == null || oldLevelStr.equals("")) {
			oldLevelStr = Level.NEWBIE.name();
		}
		Level oldLevel = Level.valueOf(oldLevelStr);
		int oldRating = settings.getInt(Statistics.RATING + language, 260);
		int gamesPlayed = settings.getInt(Statistics.GAMES_PLAYED + language, 1);
		int newRating = oldRating;
		Level newLevel = oldLevel;

		if (playerCount > 1) {
			// The band is the scoreboard's rating spread widened by 50 on each side and clamped to
			// 0..1000.
			int minRating = minPlayerRating - 50;
			if (minRating < 0) minRating = 0;

			int maxRating = maxPlayerRating + 50;
			if (maxRating > 1000) maxRating = 1000;

			int range = maxRating - minRating;
			// With ratings 300 to 700 the band is 250 to 750. With 11 players the step is 500 / 10
			// = 50, so position 3 scores 750 - 2 * 50 = 650, position 1 scores 750 and the last
			// position 250.
			double interval = (0.0 + range)/(playerCount - 1);
			int sessionRating = (int) (maxRating - (effPos-1)*interval);

			// gamesPlayed already includes this game because updateStatistics ran first. For the
			// first nine games the rating is a running mean: game 4 with old rating 500 and
			// session 650 gives (3 * 500 + 650) / 4 = 537. The level can only change from the
			// tenth game on.
			if (gamesPlayed < 10) {
				newRating = ((gamesPlayed-1) * oldRating + sessionRating)/gamesPlayed;
			} else {
				// From then on the session weighs one tenth, like the moving averages in
				// updateStatistics.
				newRating = (oldRating * 9 + sessionRating)/10;
				newLevel = Level.fromRating(newRating, oldLevel);
			}
		}

		settings.edit().putInt(Statistics.RATING + language, newRating).commit();

		if (!newLevel.equals(oldLevel)) {
			String message = "";
			settings.edit().putString(Statistics.LEVEL + language, newLevel.toString()).commit();
			// Promotion and demotion follow the enum's declaration order; the matching posting
			// text is kept in postingMessage alongside the dialog.
			if (newLevel.ordinal() > oldLevel.ordinal()) {
				message = "You have been promoted to the rank of " + newLevel.toPrettyString() + " on " + application.languageMap.get(language) + " subject";
				postingMessage = "Yay, I've just been promoted to the rank of " + newLevel.toPrettyString() + " on " + application.languageMap.get(language) + " subject. Can you beat that?";
				messageBox("Congratulations!!", message, true);
			} else if (newLevel.ordinal() < oldLevel.ordinal()) {
				message = "You have been demoted to the rank of " + newLevel.toPrettyString() + " on " + application.languageMap.get(language) + " subject";
				postingMessage = "Darn it. I've just been demoted to the rank of " + newLevel.toPrettyString() + " on " + application.languageMap.get(language) + " subject. Must... study... harder...";
				messageBox("Congratulations... NOT!!", message, false);
			}

		}

		return newLevel;
	}

	/**
	 * Runs on the worker thread started by getGame and fills gameIntent, which the posted task
	 * then launches; it reads assets and the dictionary but touches no views.
	 */
	private void prepareOfflineGame() {
		// load candidate
		List<String> candidates = new ArrayList<String>();
		try {
			// Each line of the language's candidate asset is one board, its tiles separated by
			// tabs.
			InputStream is = getAssets().open(language + ".candidates.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				candidates.add(line);
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		Random random = new Random();
		// Seeded from the clock so successive offline boards differ.
		random.setSeed(System.currentTimeMillis());
		int index = random.nextInt(candidates.size());
		
		String[] tilesArray = candidates.get(index).split("\t");
		// Arrays.asList is backed by tilesArray, so shuffling the list also reorders the array;
		// the loop below therefore emits the tiles in the same shuffled order the solver received.
		List<String> tileList = Arrays.asList(tilesArray);
		Collections.shuffle(tileList);
		
		ScramblerSolver solver = null;
		try {
			solver = new ScramblerSolver(
					tileList.toArray(new String[0]), 
					new BufferedReader(new InputStreamReader(getAssets().open(language + ".tilescore.txt"))),
					application.getDictionary(language));
			// Solving fills the word count, total score and tile point map read below.
			solver.solve();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String points = ""; 
		String tiles = ""; 
		boolean first = true;
		// Builds parallel comma-separated lists: tiles A, B, C with points 1, 3, 2 give "A,B,C"
		// and "1,3,2".
		for (String tile : tilesArray) {
			if (first) {
				first = false;
			} else {
				points += ",";
				tiles += ",";
			}
			points += solver.pointMap.get(tile);	
			tiles += tile;
		}

		// create game intent
		gameIntent = new Intent(this, GameActivity.class);
		// No game id is set, and the start time is now, so GameActivity starts at once with the
		// OFFLINE_MODE flag set.
		gameIntent.putExtra(USER_NAME, user);
		gameIntent.putExtra(LANGUAGE, language);
		gameIntent.putExtra(TOTAL_WORD_COUNT, solver.getWordCount());
		gameIntent.putExtra(TOTAL_SCORE, solver.getTotalScore());
		gameIntent.putExtra(GameActivity.TILES, tiles);
		gameIntent.putExtra(OFFLINE_MODE, true);
		gameIntent.putExtra(GameActivity.POINTS, points);
		gameIntent.putExtra(GameActivity.START_TIME, System.currentTimeMillis());
	}

	/**
	 * Disarms the play button and stops any countdown; used on cancel, on failed downloads and
	 * before launching an offline game.
	 */
	private void cancelReady() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		TextView txt = (TextView) findViewById(R.id.textStatus2);
		txt.setText("");
		ImageView img = (ImageView) findViewById(R.id.playButton2);
		img.setImageDrawable(playOff);
		ready = false;
	}

	/**
	 * A TimerTask that only forwards its callback to the handler, letting timer ticks run their
	 * work on the UI thread.
	 */
	class CallbackTask extends TimerTask {
		private Handler handler;
		private Runnable callback;

		CallbackTask(Handler handler, Runnable callback){
			this.handler = handler;
			this.callback = callback;
		}

		public void run() {
			handler.post(callback);
		}
	}
	
	public void lookupWord(String word) {

		final String lowerWord = word.toLowerCase();
		
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Word lookup: " + word);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_webview, null);
        dlgAlert.setView(dialogView);
        
        WebView webView = (WebView) dialogView.findViewById(R.id.webView1);
        final String urlPart1 = "http://";
        
        WebViewClient client = new WebViewClient() {
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        		
        		// onPageFinished already runs on the UI thread; posting defers the swap from the
        		// progress bar to the page by one message.
        		Runnable task = new Runnable() {		
					public void run() {
						dialogView.findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
						dialogView.findViewById(R.id.webView1).setVisibility(View.VISIBLE);
					}
				};
				handler.post(task);
        	}
        };
        webView.setWebViewClient(client);
   	 	webView.loadUrl(urlPart1 + language + WIKTIONARY_URL + lowerWord);
        
        dlgAlert.setPositiveButton("Close", null);
        dlgAlert.show();
        
	}
	
    /**
     * dialog holds the box from the most recent messageBox call so closeDialog can dismiss it;
     * postingMessage holds the text set by calculateLevel and processAchievements.
     */
    private AlertDialog dialog;
	private View dialogView;
	private String postingMessage;
	
	/**
	 * Each call replaces dialog, so when two boxes are open, closeDialog dismisses only the later
	 * one.
	 */
	public void messageBox(String title, String message, boolean brag) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title);
        
        View view = getLayoutInflater().inflate(R.layout.dialog_congratulations, null);
        dlgAlert.setView(view);
        
        dialog = dlgAlert.create();

        TextView txtCongratulation = (TextView) view.findViewById(R.id.txtCongratulations);
        txtCongratulation.setText(message);
        
        dialog.setCancelable(true);
        
        dialog.show();

	}
	 

	private boolean pendingPublishReauthorization = false;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Takes the clicked view only to match the click-handler signature; dismisses the dialog from
     * the last messageBox call.
     */
    public void closeDialog(View v){
        dialog.dismiss();
    }

	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The ad listener callbacks below take no action.
	 */
	@Override
	public void onAdCached(AdConfig.AdType adType) {
		
	}

	@Override
	public void onAdClicked() {
		
	}

	@Override
	public void onAdClosed() {
		
	}

	@Override
	public void onAdExpanded() {
		
	}

	@Override
	public void onAdLoaded() {
		
	}

	@Override
	public void onAdLoading() {
		
	}

	@Override
	public void onError(AdListener.ErrorType errorType, String message) {
		
	}

	/**
	 * Back closes this screen with finish.
	 */
	@Override
	public void onBackPressed() {
		Log.d("scrambler", "onCreate: done");
		finish();
	}

}
