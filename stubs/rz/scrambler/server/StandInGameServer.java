// Stand-in for the Scrambler game server, which can't be had here: a plain HTTP server on this machine that
// answers what RealServerAgent sends (GET_GAME, SUBMIT_RESULT and GET_SCOREBOARD) from the game data in the
// app's assets, and refuses any other command.
package rz.scrambler.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rz.scrambler.common.CommandType;
import rz.scrambler.common.DESCrypter;
import rz.scrambler.common.Parameter;
import rz.scrambler.common.Response;
import rz.scrambler.common.ResultCode;
import rz.scrambler.common.ResultEntry;
import rz.scrambler.common.ScramblerSolver;

public class StandInGameServer implements HttpHandler {
	// the port of the server_url string resource
	public static final int PORT = 8642;

	private File assets;
	private long startDelay;
	private HttpServer server;
	// the valid results of each game
	public Map<String, List<ResultEntry>> results = new HashMap<String, List<ResultEntry>>();

	// deals games that start startDelay ms after they are dealt
	public StandInGameServer(File assets, long startDelay) throws IOException {
		this.assets = assets;
		this.startDelay = startDelay;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// args: the assets folder (default src/main/assets)
	public static void main(String[] args) throws IOException {
		new StandInGameServer(new File(args.length > 0 ? args[0] : "src/main/assets"), 20000);
		System.out.println("Stand-in game server on port " + PORT);
	}

	public void handle(HttpExchange exchange) throws IOException {
		long receiveTimestamp = System.currentTimeMillis();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "utf-8").split("&")) {
			String[] tokens = pair.split("=", 2);
			form.put(tokens[0], tokens.length > 1 ? URLDecoder.decode(tokens[1], "utf-8") : "");
		}

		String command = form.get("command");
		Response resp = new Response(command);
		try {
			if (CommandType.GET_GAME.toString().equals(command)) {
				getGame(resp, form.get("language"));
			} else if (CommandType.SUBMIT_RESULT.toString().equals(command)) {
				submitResult(resp, form);
			} else if (CommandType.GET_SCOREBOARD.toString().equals(command)) {
				getScoreboard(resp, form.get("gameId"), form.get("user"));
			} else {
				resp.setStringParam(Parameter.SERVER_MESSAGE.toCode(), "Not served: " + command);
			}
		} catch (Exception e) {
			resp.setResultCode(ResultCode.FAILURE.toCode());
			resp.setStringParam(Parameter.SERVER_MESSAGE.toCode(), "" + e);
		}
		resp.setReceiveTimestamp(receiveTimestamp);
		resp.setResponseTimestamp(System.currentTimeMillis());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(resp);
		out.close();
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	// deals one of the language's candidate tile sets, the same for every game that starts at that time,
	// with its points and totals
	private void getGame(Response resp, String language) throws Exception {
		long startTime = 1000 * ((System.currentTimeMillis() + startDelay) / 1000);
		List<String> candidates = Files.readAllLines(new File(assets, language + ".candidates.txt").toPath());
		String[] tiles = candidates.get(new Random(startTime).nextInt(candidates.size())).split("\t");
		ScramblerSolver solver = new ScramblerSolver(tiles,
				new BufferedReader(new FileReader(new File(assets, language + ".tilescore.txt"))),
				new BufferedReader(new FileReader(new File(assets, language + ".dictionary.txt"))));
		solver.solve();

		String points = "";
		for (int point : solver.getPointArray()) {
			points += (points.length() > 0 ? "," : "") + point;
		}
		resp.setStringParam(Parameter.GAME_ID.toCode(), language + startTime);
		resp.setLongParam(Parameter.START_TIME.toCode(), startTime);
		resp.setStringParam(Parameter.TILES.toCode(), String.join(",", tiles));
		resp.setStringParam(Parameter.POINTS.toCode(), points);
		resp.setIntParam(Parameter.TOTAL_WORD_COUNT.toCode(), solver.getWordCount());
		resp.setIntParam(Parameter.TOTAL_SCORE.toCode(), solver.getTotalScore());
		resp.setResultCode(ResultCode.SUCCESS.toCode());
	}

	// records a result whose cypher decrypts to gameId|user
	private synchronized void submitResult(Response resp, Map<String, String> form) {
		String gameId = form.get("gameId");
		ResultEntry entry = ResultEntry.fromString(form.get("result"));
		entry.setGameId(gameId);
		entry.setLanguage(form.get("language"));

		String plainText = new DESCrypter("DES_KEY_PLACEHOLDER").decrypt(form.get("cypher"));
		boolean valid = (gameId + "|" + entry.getUserName()).equals(plainText);
		if (valid) {
			if (!results.containsKey(gameId)) {
				results.put(gameId, new ArrayList<ResultEntry>());
			}
			results.get(gameId).add(entry);
		}
		resp.setStringParam(Parameter.VALID_INDICATION.toCode(), "" + valid);
		resp.setResultCode(ResultCode.SUCCESS.toCode());
	}

	// the game's results, best first, with the user's position (0 where absent)
	private synchronized void getScoreboard(Response resp, String gameId, String user) {
		List<ResultEntry> entries = new ArrayList<ResultEntry>();
		if (results.containsKey(gameId)) {
			entries.addAll(results.get(gameId));
		}
		Collections.sort(entries, Collections.reverseOrder());

		List<String> resultStringList = new ArrayList<String>();
		int position = 0;
		int minRating = entries.isEmpty() ? 0 : 1000;
		int maxRating = 0;
		for (ResultEntry entry : entries) {
			resultStringList.add(entry.toString());
			if (position == 0 && entry.getUserName().equals(user)) {
				position = resultStringList.size();
			}
			minRating = Math.min(minRating, entry.getRating());
			maxRating = Math.max(maxRating, entry.getRating());
		}
		resp.setStringParam(Parameter.GAME_ID.toCode(), gameId);
		resp.setIntParam(Parameter.PLAYER_COUNT.toCode(), entries.size());
		resp.setIntParam(Parameter.USER_POSITION.toCode(), position);
		resp.setIntParam(Parameter.MIN_PLAYER_RATING.toCode(), minRating);
		resp.setIntParam(Parameter.MAX_PLAYER_RATING.toCode(), maxRating);
		resp.setListParam(Parameter.RESULT.toCode(), resultStringList);
		resp.setResultCode(ResultCode.SUCCESS.toCode());
	}
}
