/*
 * Implements ServerAgent by turning each call into one form POST to the server URL from resources.
 * Every public method passes its command and name/value pairs to send, which reads back a
 * Java-serialized Response. Deserialization accepts only the listed classes. Any failure, such as
 * a timeout, a refused connection, a foreign class or a wrong top-level object, yields null
 * instead of an exception.
 */
package rz.scrambler.app;

import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rz.scrambler.common.CommandType;
import rz.scrambler.common.Response;
import rz.scrambler.common.ResultEntry;

public class RealServerAgent implements ServerAgent {
	/**
	 * Read once in the constructor and used by every request.
	 */
	private String serverUrl;
	// the classes a Response is made of: nothing else is read from the server's answer
	private static final List<String> RESPONSE_CLASSES = Arrays.asList(Response.class.getName(), HashMap.class.getName(),
			ArrayList.class.getName(), Integer.class.getName(), Long.class.getName(), Number.class.getName());

	public RealServerAgent(ScramblerApplication application) {
		serverUrl = application.getResources().getString(R.string.server_url);
	}

	@Override
	public Response register(String email, String userName, String password) {
		return send(CommandType.REGISTER, "email", email, "userName", userName, "password", password);
	}

	@Override
	public Response login(String userName, String password) {
		return send(CommandType.LOGIN, "userName", userName, "password", password);
	}

	@Override
	public Response getGame(String language) {
		return send(CommandType.GET_GAME, "language", language);
	}

	@Override
	public Response getScoreboard(String gameId, String language, String user, int score) {
		return send(CommandType.GET_SCOREBOARD, "gameId", gameId, "language", language, "user", user, "score", "" + score);
	}

	@Override
	public Response remindPassword(String email) {
		return send(CommandType.REMIND_PASSWORD, "email", email);
	}

	@Override
	public Response updateAccount(String userName, String oldPassword, String email, String newPassword) {
		return send(CommandType.UPDATE_ACCOUNT, "userName", userName, "oldPassword", oldPassword, "email", email, "newPassword", newPassword);
	}

	@Override
	public Response deleteAccount(String userName, String password) {
		return send(CommandType.DELETE_ACCOUNT, "userName", userName, "password", password);
	}

	@Override
	public Response submitResult(String gameId, String language, long idleTime, String cypher, ResultEntry result) {
		return send(CommandType.SUBMIT_RESULT, "gameId", gameId, "language", language, "idleTime", "" + idleTime, "cypher", cypher, "result", result.toString());
	}

	@Override
	public Response updateStatistics(String userName, String password, String languages, SharedPreferences settings) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
		// throw.
		List<String> args = new ArrayList<String>(Arrays.asList("userName", userName, "password", password, "languages", languages));
		// Every stored setting is sent as an extra pair under its own key, with the value turned
		// into text, so a boolean becomes "true" or "false".
		for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
			args.add(entry.getKey());
			args.add("" + entry.getValue());
		}
		return send(CommandType.UPDATE_STATISTICS, args.toArray(new String[0]));
	}

	@Override
	public Response getStatistics(String userName, String password) {
		return send(CommandType.GET_STATISTICS, "userName", userName, "password", password);
	}

	// posts the command and its named arguments as a form, and reads the server's serialized Response back;
	// null where the server can't be reached
	private Response send(CommandType command, String... namesAndValues) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(serverUrl).openConnection();
			con.setRequestMethod("POST");
			// A connect or read taking over 7 seconds throws, and that ends as a null Response.
			con.setConnectTimeout(7000);
			con.setReadTimeout(7000);
			con.setDoOutput(true);

			// The command goes first under the name "command", using the enum's string form.
			StringBuilder sbParam = new StringBuilder("command=" + command);
			// Reads the arguments in pairs, name then value. Names are appended as they are, while
			// values are URL-encoded as UTF-8, and "" + value turns a null into "null". An odd
			// count reads past the end, throws, and yields null.
			for (int i = 0; i < namesAndValues.length; i += 2) {
				sbParam.append("&").append(namesAndValues[i])
				.append("=").append(URLEncoder.encode("" + namesAndValues[i + 1], "utf-8"));
			}

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each char. The encoded values are ASCII, so
			// the cut does not touch them.
			wr.writeBytes(sbParam.toString());
			wr.close();

			ObjectInputStream in = new ObjectInputStream(con.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Called for each class descriptor in the stream, superclasses included.
					// Number is listed because it is the superclass of Integer and Long.
					if (!RESPONSE_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not part of a Response");
					}
					return super.resolveClass(desc);
				}
			};
			// An answer whose top object is not a Response fails this cast and yields null.
			Response response = (Response) in.readObject();
			in.close();
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, so the connection is always released.
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
