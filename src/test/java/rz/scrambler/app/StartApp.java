/*
 * Drives MainActivity under Robolectric against a local game server and dumps the launcher's view
 * tree twice: once as launched and once after Play, when the status text has switched to the game
 * start. The server has to be listening before Play is clicked. The two print overloads walk the
 * tree depth first, adding two spaces of indent per level.
 */
package rz.scrambler.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rz.scrambler.server.StandInGameServer;

// Starts the app on demand (mvn test -Dtest=StartApp): the launcher, with the stand-in game server running,
// choosing English and playing; prints what the launcher screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The 5000 ms delay deals a game that starts 5 s after the request, which leaves time for
		// the start status to be seen below.
		StandInGameServer server = new StandInGameServer(new File("src/main/assets"), 5000);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		print("Launcher", main.findViewById(android.R.id.content));

		((EditText) main.findViewById(R.id.userName)).setText("new player");
		main.findViewById(R.id.flagEn).performClick();
		main.findViewById(R.id.playButton).performClick();
		TestSupport.waitUntil(() -> ((TextView) main.findViewById(R.id.textStatus)).getText().toString().startsWith("Game will start"));
		print("After Play", main.findViewById(android.R.id.content));
		// peek leaves the intent queued, so the get on the next line still finds it and consumes
		// it.
		TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		System.out.println("Started: " + shadowOf(main).getNextStartedActivity().toUri(0));
		server.stop();
	}

	static void print(String title, View view) {
		System.out.println("== " + title);
		print(view, "");
	}

	static void print(View view, String indent) {
		// EditText and Button extend TextView, so they print their text too; an EditText with id
		// userName two levels down prints as: 4 spaces, EditText #userName "new player".
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// View.NO_ID is -1, so only views with an assigned id are looked up by name.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
