// Stand-in for the runtime's Regex keywords, written for this program: java.util.regex underneath.
package anywheresoftware.b4a.keywords;

import java.util.regex.Pattern;

public class Regex {
	public String[] Split(String pattern, String text) {
		return text.split(pattern);
	}

	public MatcherWrapper Matcher(String pattern, String text) {
		MatcherWrapper w = new MatcherWrapper();
		w.matcher = Pattern.compile(pattern).matcher(text);
		return w;
	}

	public static class MatcherWrapper {
		private java.util.regex.Matcher matcher;

		public boolean Find() {
			return matcher.find();
		}
	}
}
