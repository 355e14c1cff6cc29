package rz.scrambler.app;

// keys of the settings stored under the app name
public class Preferences {
	public static final String LANGUAGE = "LANGUAGE";
	public static final String USER_NAME = "USER_NAME";
	public static final String CLEAR_AFTER_SUBMIT = "CLEAR_AFTER_SUBMIT";
}
