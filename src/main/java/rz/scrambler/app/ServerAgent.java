/*
 * Declares the server calls the app makes, each returning a Response. They cover account register,
 * login, update and delete, password reminder, fetching a game and scoreboard, submitting a
 * result, and syncing statistics. ScramblerApplication.onCreate creates a RealServerAgent as the
 * implementation.
 */
package rz.scrambler.app;

import android.content.SharedPreferences;

import rz.scrambler.common.Response;
import rz.scrambler.common.ResultEntry;

public interface ServerAgent {
	public Response register(String email, String userName, String password);
	public Response login(String userName, String password);
	public Response getGame(String language);
	public Response getScoreboard(String gameId, String language, String user, int score);
	public Response remindPassword(String email);
	public Response updateAccount(String userName, String oldPassword, String email, String newPassword);
	public Response deleteAccount(String userName, String password);
	public Response submitResult(String gameId, String language, long idleTime, String cypher, ResultEntry result);
	/**
	 * Receives the whole preferences object, not individual values, for one language.
	 */
	public Response updateStatistics(String userName, String password, String language, SharedPreferences settings);
	public Response getStatistics(String userName, String password);
}
