/*
 * Shows the saved user's statistics and achievement flags, all read from the app's shared
 * preferences. onCreate sets window flags and orientation, then initTabs inflates two content
 * views. If the layout has a TabHost, the views are served as tabs through createTabContent;
 * otherwise they go straight into two containers. Both views are then filled, one block per
 * language. Also holds a congratulation dialog helper and a form POST helper for the Facebook
 * Graph API.
 */
package rz.scrambler.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.Level;
import rz.scrambler.common.Statistics;

public class StatisticsActivity extends Activity implements TabContentFactory{
	public final static String SOURCE = "rz.scrambler.SOURCE";
	public final static String USER_NAME = "rz.scrambler.USER_NAME";
	private String userName;
	private SharedPreferences settings;
	/**
	 * Inflated once in initTabs, filled by the init*Tab methods and handed to the TabHost by
	 * createTabContent.
	 */
	private View achieveTabView;
	private View statsTabView;
	/**
	 * Set by messageBox and dismissed by closeDialog, so closeDialog needs a prior messageBox
	 * call.
	 */
	AlertDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		String preferenceName = getResources().getString(R.string.app_name);
		settings = getSharedPreferences(preferenceName, 0);
		userName = settings.getString(Preferences.USER_NAME, "");
		setTitle("Statistics for " + userName);
		setContentView(R.layout.activity_statistics);		
		// The mask keeps only the size bits. LARGE and XLARGE compare greater than NORMAL.
		int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

		// Screens larger than normal use landscape, the rest portrait.
		if (screenSize>Configuration.SCREENLAYOUT_SIZE_NORMAL)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initTabs();

	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@SuppressWarnings("deprecation")
	private void initTabs(){
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        achieveTabView = inflater.inflate(R.layout.tab_achievements, null);
        statsTabView = inflater.inflate(R.layout.tab_statistics, null);
				
		// When the layout has no TabHost with Android's tabhost id, both views are added directly
		// to the two FrameLayouts instead.
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		if(tabHost != null){
	        // setup() is required before adding tabs to a TabHost found with findViewById.
	        tabHost.setup();
	        
	        TabSpec tabSpecAchieve = tabHost
	                .newTabSpec("Achievements")
	                .setIndicator("Achievements", getResources().getDrawable(R.drawable.icon_achievement))
	                .setContent(this);
	        
	        TabSpec tabSpecStats = tabHost
	                .newTabSpec("Statistics")
	                .setIndicator("Statistics", getResources().getDrawable(R.drawable.icon_statistics))
	                .setContent(this);
	        
	        tabHost.addTab(tabSpecAchieve);
	        tabHost.addTab(tabSpecStats);
	        
	        tabHost.setCurrentTab(0);
		}
		else{
			FrameLayout containerAchievement = (FrameLayout) findViewById(R.id.achieveTabContainer);
			containerAchievement.addView(achieveTabView);
			FrameLayout containerStatistics = (FrameLayout) findViewById(R.id.statsTabContainer);
			containerStatistics.addView(statsTabView);			
		}
		
        // Both branches end with the views inflated, so they are filled the same way either way.
        initStatisticsTab();
        initAchievementsTab();
	}
	
    /**
     * Lists general achievements under a "General" header, then repeats the language-based ones
     * under each language's header. The star image for each entry comes from the same preference
     * keys that calculateNewAchievements writes: the name alone, or the name plus the language
     * code.
     */
    private void initAchievementsTab(){
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout achievementContainer = (LinearLayout) achieveTabView.findViewById(R.id.achievementContainer);
		
		TextView generalHeader = new TextView(getBaseContext());
		generalHeader.setText("General");
		generalHeader.setPadding(4, 4, 4, 4);
		generalHeader.setTextColor(getResources().getColor(android.R.color.white));
		generalHeader.setTextSize(18);
		generalHeader.setBackgroundColor(getResources().getColor(R.color.border));
		generalHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		achievementContainer.addView(generalHeader);

		// Entries follow the declaration order of the Achievement enum.
		for (Achievement item : Achievement.values()) {
			if(!item.isLanguageBased()){
				View entryView = inflater.inflate(R.layout.entry_achievement, null);
				((TextView) entryView.findViewById(R.id.textAchieveTitle)).setText(item.getTitle());
				((TextView) entryView.findViewById(R.id.textAchieveDesc)).setText(item.getDescription());
				if(settings.getBoolean(item.toString(), false))
					((ImageView) entryView.findViewById(R.id.imgAchievementIcon)).setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
				else
					((ImageView) entryView.findViewById(R.id.imgAchievementIcon)).setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
				achievementContainer.addView(entryView);
			}
		}
		
		Map<String,String> languageMap = ((ScramblerApplication)getApplication()).languageMap;
		// Follows the TreeMap's sorted key order, so headers appear in code order.
		for(String langCode : languageMap.keySet()){
			TextView langHeader = new TextView(getBaseContext());
			langHeader.setText(languageMap.get(langCode));
			langHeader.setPadding(4, 4, 4, 4);
			langHeader.setTextColor(getResources().getColor(android.R.color.white));
			langHeader.setTextSize(18);
			langHeader.setBackgroundColor(getResources().getColor(R.color.border));
	        langHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			achievementContainer.addView(langHeader);
			
			for (Achievement item : Achievement.values()) {
				if(item.isLanguageBased()){
					View entryView = inflater.inflate(R.layout.entry_achievement, null);
					((TextView) entryView.findViewById(R.id.textAchieveTitle)).setText(item.getTitle());
					((TextView) entryView.findViewById(R.id.textAchieveDesc)).setText(item.getDescription());
					if(settings.getBoolean(item.toString() + langCode, false))
						((ImageView) entryView.findViewById(R.id.imgAchievementIcon)).setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
					else
						((ImageView) entryView.findViewById(R.id.imgAchievementIcon)).setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
					achievementContainer.addView(entryView);
				}
			}
		}
    }

    /**
     * Adds one header and one entry_statistics block per language, each value falling back to zero
     * or empty when it is not stored.
     */
    private void initStatisticsTab(){
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout statisticsContainer = (LinearLayout) statsTabView.findViewById(R.id.statisticsContainer);
		
		Map<String,String> languageMap = ((ScramblerApplication)getApplication()).languageMap;

		for(String langCode : languageMap.keySet()){
			TextView langHeader = new TextView(getBaseContext());
			langHeader.setText(languageMap.get(langCode));
			langHeader.setPadding(4, 4, 4, 4);
			langHeader.setTextColor(getResources().getColor(android.R.color.white));
			langHeader.setTextSize(18);
			langHeader.setBackgroundColor(getResources().getColor(R.color.border));
	        langHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			statisticsContainer.addView(langHeader);
			
			View entryView = inflater.inflate(R.layout.entry_statistics, null);
			
			//LEVEL
			String level = settings.getString(Statistics.LEVEL + langCode, Level.NEWBIE.name());
			if(level == null || level.equals(""))
				level = Level.NEWBIE.name();
			
			Level lvl = Level.valueOf(level);
			((TextView) entryView.findViewById(R.id.textStatLevel)).setText(lvl.toPrettyString());
			
			//RATING
			int rating = settings.getInt(Statistics.RATING + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatRating)).setText(rating + "");
			
			// GAMES PLAYED
			int gamesPlayed = settings.getInt(Statistics.GAMES_PLAYED + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatGamesPlayed)).setText(gamesPlayed + "");
			
			// TOTAL SCORE
			int totalScore = settings.getInt(Statistics.TOTAL_SCORE + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatTotalScore)).setText(totalScore + "");
			
			// TOTAL WORD COUNT
			int totalWordCount = settings.getInt(Statistics.TOTAL_WORD_COUNT + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatTotalWordCount)).setText(totalWordCount + "");

			// MAXIMUM SCORE
			int maxScore = settings.getInt(Statistics.MAX_SCORE + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatsMaxScore)).setText(maxScore + "");
			
			// MAXIMUM WORD COUNT
			int maxWordCount = settings.getInt(Statistics.MAX_WORD_COUNT + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatMaxWordCount)).setText(maxWordCount + "");

			// TOP WORD
			String topWord = settings.getString(Statistics.TOP_WORD + langCode, "");
			int topWordScore = settings.getInt(Statistics.TOP_WORD_SCORE + langCode, 0);
			((TextView) entryView.findViewById(R.id.textStatTopWord)).setText(topWord + " (" + topWordScore + ")" );
			
			// RECENT AVERAGE
			int intAvgScore = settings.getInt(Statistics.AVERAGE_SCORE + langCode, 0);
			int intAvgWordCount = settings.getInt(Statistics.AVERAGE_WORD_COUNT + langCode, 0);
			int intAvgScorePerWord = settings.getInt(Statistics.AVERAGE_SCORE_PER_WORD + langCode, 0);
			
			// The float moving averages are shown when stored. The integer averages serve only as
			// defaults: with no moving score stored and an integer average of 312, 312 is shown.
			float avgScore = settings.getFloat(Statistics.MOV_AVERAGE_SCORE + langCode, intAvgScore);
			float avgWordCount = settings.getFloat(Statistics.MOV_AVERAGE_WORD_COUNT + langCode, intAvgWordCount);
			float avgScorePerWord = settings.getFloat(Statistics.MOV_AVERAGE_SCORE_PER_WORD + langCode, intAvgScorePerWord);
			((TextView) entryView.findViewById(R.id.textStatRAvgScore)).setText("" + (int)avgScore);
			((TextView) entryView.findViewById(R.id.textStatRAvgWordCount)).setText(String.format("%.1f", avgWordCount));
			((TextView) entryView.findViewById(R.id.textStatRAvgScorePerWord)).setText(String.format("%.1f", avgScorePerWord));
							
			statisticsContainer.addView(entryView);
		}
    }

	/**
	 * Returns null for any tag other than the two registered in initTabs.
	 */
	public View createTabContent(String tag) {
		if (tag.equals("Statistics")) return statsTabView;
		if (tag.equals("Achievements")) return achieveTabView;
		return null;
	}
	
	/**
	 * Shows the title and puts the message into the custom congratulation layout. The dialog can
	 * be cancelled with back.
	 */
	public void messageBox(String title, String message, boolean brag)
	{
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title);
        
		
		// Inflate the dialog layout
		View view = getLayoutInflater().inflate(R.layout.dialog_congratulations, null); 
		// Pass null as the parent view because its going in the dialog layout
		dlgAlert.setView(view);
		
		dialog = dlgAlert.create();
		TextView txtCongratulation = (TextView)view.findViewById(R.id.txtCongratulations);
		txtCongratulation.setText(message);
		
        dialog.setCancelable(true);

        dialog.show();
	}
	
	@SuppressWarnings("unused")
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * The single View parameter matches the form Android uses for onClick handlers named in XML
	 * layouts.
	 */
	public void closeDialog(View view) {
		dialog.dismiss();
	}

	/**
	 * Only logs the call and passes it to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("scrambler", "onActivityResult");
	}

	@SuppressLint("NewApi")
	private int postToGraphAPI (final String accessToken, String graphPath, Map<String, String> params) {
		Log.d("scrambler", "postGraphAPI: ");
		int responseCode = 0;
		HttpURLConnection con = null;
		try {
			URL url = new URL("https://graph.facebook.com/"+graphPath);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setConnectTimeout(7000);
			con.setReadTimeout(7000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("charset", "utf-8");

			StringBuilder sbParam = new StringBuilder();
			sbParam.append("access_token="+accessToken);

			// Each value is URL-encoded as UTF-8, while keys are appended as given.
			for (String key : params.keySet()) {
				sbParam
				.append("&").append(key)
				.append("=").append(URLEncoder.encode(params.get(key),"utf-8"));
			}

			// send the request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// writeBytes writes only the low byte of each char, which suits percent-encoded text.
			wr.writeBytes(sbParam.toString());
			wr.flush();
			wr.close();

			responseCode = con.getResponseCode();

	        BufferedReader in = new BufferedReader(
	                new InputStreamReader(con.getInputStream()));
	        String inputLine;
	        StringBuffer response = new StringBuffer();
	 
	        while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	        }
	        in.close();
			Log.d("scrambler", response.toString());
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Disconnects even when an exception was caught.
			if (con != null)
				con.disconnect();
		}
		return responseCode;
	}
}
