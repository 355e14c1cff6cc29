package rz.scrambler.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rz.scrambler.server.StandInGameServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	StandInGameServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void launcherShowsAndLoadsTheChosenLanguage() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.flagId).performClick();

		final ScramblerApplication app = (ScramblerApplication) main.getApplication();
		Wait.until(() -> app.getDictionary("id") != null && app.getDictionary("id").contains("KELUARGA"));
		SharedPreferences settings = main.getSharedPreferences("Scrambler", 0);
		assertEquals("id", settings.getString(Preferences.LANGUAGE, ""));
	}
}
