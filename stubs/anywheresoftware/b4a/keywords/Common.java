// Stand-in for the runtime's Common keywords, written for this program: only the members it calls.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class Common {
	public static final boolean True = true;
	public static final Regex Regex = new Regex();
	public static final File File = new File();

	public static void Log(String text) {
		System.out.println(text);
	}

	public static void LogDebug(String text) {
		System.out.println(text);
	}

	public static void StartMessageLoop(BA ba) {
		ba.loop();
	}

	/** Queues sub.resume after ms milliseconds. */
	public static void Sleep(BA ba, BA.ResumableSub sub, int ms) {
		CompletableFuture.delayedExecutor(ms, TimeUnit.MILLISECONDS).execute(() -> ba.post(() -> {
			sub.resume(ba, null);
			return null;
		}));
	}

	public static void CallSubDelayed(BA ba, Object component, String sub) {
		ba.post(() -> ba.raiseEvent(component, sub));
	}

	public static int Rnd(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max);
	}

	public static String NumberFormat(double number, int minimumIntegers, int maximumFractions) {
		java.text.NumberFormat f = java.text.NumberFormat.getInstance();
		f.setMinimumIntegerDigits(minimumIntegers);
		f.setMaximumFractionDigits(maximumFractions);
		return f.format(number);
	}

	public static char Chr(int code) {
		return (char) code;
	}
}
