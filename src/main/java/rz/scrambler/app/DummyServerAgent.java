/*
 * Stands in for a remote server by answering every ServerAgent command locally with canned data.
 * Each built Response carries its CommandType and a SUCCESS code, plus fixed or generated
 * parameters. The login and getGame methods block the calling thread with Thread.sleep to imitate
 * network latency. No state is kept between calls; getGame derives its start time from the system
 * clock through calculateStartTime.
 */
package rz.scrambler.app;

import android.content.SharedPreferences;

import java.util.ArrayList;

import rz.scrambler.common.Achievement;
import rz.scrambler.common.CommandType;
import rz.scrambler.common.DESCrypter;
import rz.scrambler.common.Parameter;
import rz.scrambler.common.Response;
import rz.scrambler.common.ResultCode;
import rz.scrambler.common.ResultEntry;
import rz.scrambler.common.Statistics;

public class DummyServerAgent implements ServerAgent {

	@Override
	public Response register(String user, String password,String email) {
		Response resp = new Response(CommandType.REGISTER.toString());
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		resp.setReceiveTimestamp(System.currentTimeMillis());
		resp.setResponseTimestamp(System.currentTimeMillis());
		return resp;
	}

	@Override
	public Response login(String user, String password) {
	    
		try {
		    System.out.println("processing login");
			// Blocks the caller for three seconds. An interrupt is only printed and the
			// interrupted flag is not restored, so a success response is still returned.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Response resp = new Response(CommandType.LOGIN.toString());
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		resp.setReceiveTimestamp(System.currentTimeMillis());
		resp.setResponseTimestamp(System.currentTimeMillis());
		return resp;
	}

	@Override
	public Response updateAccount(String user, String password, String newPassword, String newEmail) {
		return null;
	}

	@Override
	public Response remindPassword(String email) {
		return null;
	}

	@Override
	public Response getGame(String language) {
	    System.out.println("getGame");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Both reported timestamps are shifted 500 ms past the clock. The receive time is read
		// before the response is built and the response time after it.
		long t2 = System.currentTimeMillis() + 500;
		
		// With offset and period both one minute, the start time is the next whole minute after
		// the current one, so it falls somewhere in (now, now + 60 s].
		long offset = 60 * 1000;
		long period = 60 * 1000;
		
		long nextStartTime = calculateStartTime(offset, period);
		
		Response resp = new Response(CommandType.GET_GAME.toString());
		// The game id always begins with "en", whatever language was requested.
		resp.setStringParam(Parameter.GAME_ID.toCode(), "en" + nextStartTime);
		resp.setLongParam(Parameter.START_TIME.toCode(), nextStartTime);
		// Tiles and points are parallel comma-separated lists of eight entries each. "ER" counts
		// as a single tile worth 3.
		resp.setStringParam(Parameter.TILES.toCode(), "S,C,R,A,M,B,L,ER");
		resp.setStringParam(Parameter.POINTS.toCode(), "1,2,2,1,2,3,2,3");
		resp.setIntParam(Parameter.TOTAL_WORD_COUNT.toCode(), 132);
		resp.setIntParam(Parameter.TOTAL_SCORE.toCode(), 1200);
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		resp.setLongParam(Parameter.RECEIVE_TIMESTAMP.toCode(), t2);
		long t3 = System.currentTimeMillis() + 500;
		resp.setLongParam(Parameter.RESPONSE_TIMESTAMP.toCode(), t3);
		
		try {
			// A second one-second pause means the caller waits about two seconds in total.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return resp;
	}

	@Override
	public Response submitResult(String gameId, String language, long idleTime,String cypher, ResultEntry result) {
		System.out.println("submitResult: " + gameId + "|" + language + "|" + idleTime);
		System.out.println(result.toString());
		Response resp = new Response(CommandType.SUBMIT_RESULT.toString());
		DESCrypter crypter = new DESCrypter("DES_KEY_PLACEHOLDER");
		// The decrypted text is only printed. The response flags below are the same whatever it
		// contains.
		String plainText = crypter.decrypt(cypher);
		System.out.println("plainText: " + plainText);
		resp.setStringParam(Parameter.CHEATING_INDICATION.toCode(), "false");
		resp.setStringParam(Parameter.VALID_INDICATION.toCode(), "true");
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		return resp;
	}

	@Override
	public Response getScoreboard(String gameId, String language, String user, int score) {
		System.out.println("getScoreboard: " + gameId + "|" + language + "|"+ score);
		Response resp = new Response(CommandType.GET_SCOREBOARD.toString());
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		resp.setStringParam(Parameter.GAME_ID.toCode(), gameId);
		resp.setIntParam(Parameter.PLAYER_COUNT.toCode(), 200);
		resp.setIntParam(Parameter.USER_POSITION.toCode(), 0);
		resp.setIntParam(Parameter.ESTIMATED_USER_POSITION.toCode(), 1);
		ArrayList<String> resultStringList = new ArrayList<String>();
		// Generates 100 entries, Dummy0 to Dummy99, in descending order. For the last entry, i =
		// 99 gives rating 305, score 101 and word count 11.
		for (int i=0;i<100;i++){
			ResultEntry res = new ResultEntry();
			res.setGameId(gameId);
			res.setGuessedTop10Words(0);
			res.setLanguage(language);
			res.setRank("JUNIOR");
			res.setRating(800 - i * 5);
			res.setScore(200 - i * 1);
			res.setTopWord("SCRAMBLER");
			res.setTopWordScore(80);
			res.setUserName("Dummy" + i);
			res.setWordCount(110 - i);
			resultStringList.add(res.toString());
		}
		// This rating range of 300 to 800 encloses every generated rating, which runs from 305 to
		// 800.
		resp.setIntParam(Parameter.MIN_PLAYER_RATING.toCode(), 300);
		resp.setIntParam(Parameter.MAX_PLAYER_RATING.toCode(), 800);
		resp.setListParam(Parameter.RESULT.toCode(), resultStringList);
		return resp;
	}

	@Override
	public Response getStatistics(String user, String languageList) {
	    System.out.println("getStatistics: " + user + "|" + languageList);
		Response resp = new Response(CommandType.GET_STATISTICS.toString());
		resp.setResultCode(ResultCode.SUCCESS.toCode());
		// Keys are formed from an item name with the language code appended. The length check
		// skips empty codes, such as the one produced by a leading comma.
		String[] langs = languageList.split(",");
		// The counter is shared across all languages and the final loop. Statistic values keep
		// rising across languages, and which achievements are set depends on where they fall in
		// the overall sequence.
		int i = 0;
		for (String lang : langs) {
			if (lang.length() > 0) {
				for (Statistics item : Statistics.values()) {
					i++;
					if (item != Statistics.LEVEL) {
						resp.setStringParam(item.toString() + lang,
								"" + i);
					} else {
						resp.setStringParam(item.toString() + lang, "NEWBIE");
					}
				}
				for (Achievement item : Achievement.values()) {
					i++;
					// Only achievements reached at an odd count are set. The others are absent
					// rather than "false".
					if ((i % 2) == 1) {
						resp.setStringParam(item.toString() + lang, "true");
					}
				}
			}
		}
		// Adds achievements without a language suffix, using the same running counter.
		for (Achievement item : Achievement.values()) {
			i++;
			if ((i % 2) == 1) {
				resp.setStringParam(item.toString(), "true");
			}
		}
		return resp;
	}
	
	// Rounds (now + offset) down to a multiple of the period
	private long calculateStartTime(long offset, long period) {
		long now = System.currentTimeMillis();
		// Integer division truncates before multiplying back. For example, now = 90,000 gives
		// (150,000 / 60,000) × 60,000 = 120,000.
		return ((now + offset) / period) * period;
	}

	@Override
	public Response deleteAccount(String user, String password) {	    
		return null;
	}
	
    @Override
    public Response updateStatistics(String userId, String password,String languages, SharedPreferences settings) {
        // Only logs the user id and returns null.
        System.out.println("updateStatistics: " + userId);        
        return null;
    }	
}
