/*
 * Runs the program end to end and checks what it prints, the files it writes and its main._status
 * map. startProgram sends stdout and stderr into one buffer, points user.dir at a new folder and
 * starts main.main on its own thread. Each test then polls that shared buffer or the folder
 * through await. The tests share one program and one broker, so each relies on the tests before
 * it: test a starts the broker, and later tests use the connection and subscription it brings up.
 * sendAll marks the end of a batch by waiting for a file, which relies on the program handling
 * messages in the order they were sent.
 */
package b4j.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.moquette.broker.Server;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs the program once, in a temporary app folder, against a Moquette broker; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
	/**
	 * Shared by both output streams and never cleared, so count sees everything printed since
	 * startup, and tests compare counts with values they read earlier.
	 */
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static Path dir;
	static Server broker;
	static MqttClient publisher;
	static int marks;

	@BeforeClass
	public static void startProgram() throws Exception {
		// toRealPath resolves any links in the temporary path, so user.dir gets the folder's real
		// location.
		dir = Files.createTempDirectory("app").toRealPath();
		// The stub's File.getDirApp reads user.dir, so this must be set before main starts.
		System.setProperty("user.dir", dir.toString());
		// Autoflush pushes each println into the buffer at once, so the polls see it without
		// delay.
		PrintStream out = new PrintStream(output, true);
		System.setOut(out);
		System.setErr(out);
		// Created but not connected; send connects on first use, which happens only once test a
		// has started the broker.
		publisher = new MqttClient("tcp://127.0.0.1:1883", "test", new MemoryPersistence());
		Thread program = new Thread(() -> {
			try {
				main.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The program's message loop never returns, so a daemon thread lets the JVM exit when the
		// tests end.
		program.setDaemon(true);
		program.start();
	}

	/**
	 * Persistence is off, so no broker state is kept on disk between the two starts in test h.
	 */
	static void startBroker() throws Exception {
		Properties p = new Properties();
		p.put("host", "127.0.0.1");
		p.put("port", "1883");
		p.put("allow_anonymous", "true");
		p.put("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(p);
	}

	static int count(String text) {
		// Limit -1 keeps trailing empty pieces, so n matches always give n+1 pieces; for example,
		// "xAyA" split on "A" gives x, y and an empty piece, a count of 2. Pattern.quote makes
		// every character match literally.
		return output.toString().split(Pattern.quote(text), -1).length - 1;
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Polls every 50 ms for up to 20 seconds and calls done again before each deadline check;
		// a timeout fails with the whole output.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("timed out; output:\n" + output);
	}

	static void send(String topic, String payload) throws Exception {
		if (!publisher.isConnected())
			publisher.connect();
		publisher.publish(topic, payload.getBytes(), 0, false);
	}

	/** Sends PING until the program receives one, so that its subscription stands. */
	static void awaitSubscribed() throws Exception {
		// Taken before the first probe, so only a PING received after this point ends the wait.
		int pings = count("Topic=PING");
		await(() -> {
			// Republished on every poll because a QoS 0 message sent before the subscription
			// exists is simply lost.
			send("PING", "probe");
			return count("Topic=PING") > pings;
		});
	}

	/** Sends topic and payload pairs, then a reading of its own, and waits until that reading's file is written. */
	static void sendAll(String... topicsAndPayloads) throws Exception {
		for (int i = 0; i < topicsAndPayloads.length; i += 2)
			send(topicsAndPayloads[i], topicsAndPayloads[i + 1]);
		// The pre-increment gives each call its own topic and file: the second call sends on
		// mark/2 and waits for mark_2.txt, so a file left by an earlier call cannot end the wait.
		Path mark = dir.resolve("mark_" + ++marks + ".txt");
		// The expected file name relies on the program turning the topic's slash into an
		// underscore, as test c also expects.
		send("mark/" + marks, "0 d t a b 833");
		await(() -> Files.exists(mark));
	}

	@Test
	public void a_retriesUntilBrokerIsUp() throws Exception {
		// At least two retries show the program keeps trying while nothing listens on the port.
		await(() -> count("Not connected...trying again!") >= 2);
		startBroker();
		await(() -> count("Successfully connected") == 1);
	}

	@Test
	public void b_startsAndSubscribesToEveryTopic() throws Exception {
		// Checks the very start of the buffer, so nothing may be printed before these two lines.
		assertTrue(output.toString().startsWith("Program started.\nApp Started\n"));
		awaitSubscribed();
	}

	@Test
	public void c_writesSensorLog() throws Exception {
		// Messages on the topics u1/s1 and u1_s1 are both expected in u1_s1.txt. Each record ends
		// in \r\n followed by the \n that the stub's WriteLine appends.
		sendAll("u1/s1", "1 2026-12-17 10:00:00 a b 833", "u1_s1", "2 2026-12-17 10:00:05 a b 650");
		assertEquals("1 2026-12-17 10:00:00 b 50\r\n\n2 2026-12-17 10:00:05 b 1.8\r\n\n", Files.readString(dir.resolve("u1_s1.txt")));
		sendAll("u1/s1", "0 2026-12-17 11:00:00 a b 643", "u1/s1", "1 2026-12-17 11:00:05 a b 833");
		// The expected content holds only this batch's two lines, so the two earlier lines must be
		// gone.
		assertEquals("0 2026-12-17 11:00:00 b 0\r\n\n1 2026-12-17 11:00:05 b 50\r\n\n", Files.readString(dir.resolve("u1_s1.txt")));
	}

	@Test
	public void d_setsStatusOfEverySensorOfTheUnit() throws Exception {
		// The OFFLINE message arrives on u1/x, yet both u1 sensors are expected OFFLINE while
		// u2_s1 stays ONLINE.
		sendAll("u1/s2", "3 d t a b 700", "u2/s1", "3 d t a b 700", "u1/x", "OFFLINE");
		assertEquals("OFFLINE", main._status.get("u1_s1"));
		assertEquals("OFFLINE", main._status.get("u1_s2"));
		assertEquals("ONLINE", main._status.get("u2_s1"));
	}

	@Test
	public void e_ignoresPing() throws Exception {
		// A well-formed reading on PING must create neither the status key "_" nor the file _.txt.
		sendAll("PING", "0 d t a b 833");
		assertFalse(main._status.containsKey("_"));
		assertFalse(Files.exists(dir.resolve("_.txt")));
	}

	@Test
	public void f_printsBadMessageAndGoesOn() throws Exception {
		sendAll("e/s", "x d t a b 833");
		// The marker sent after the bad message still has to be handled, which shows the loop
		// carried on after the exception.
		assertTrue(output.toString().contains("NumberFormatException: For input string: \"x\""));
	}

	@Test
	public void g_writesNoLogThroughLinkOutOfAppFolder() throws Exception {
		Path outside = Files.createTempFile("outside", ".txt");
		// The link has the name that topic l/k maps to; the file outside must still be empty after
		// the message is handled.
		Files.createSymbolicLink(dir.resolve("l_k.txt"), outside);
		sendAll("l/k", "2 d t a b 833");
		assertEquals(0, Files.size(outside));
	}

	@Test
	public void h_reconnectsAfterBrokerRestart() throws Exception {
		// Read before stopping the broker, so the wait below counts only new retries.
		int retries = count("Not connected...trying again!");
		broker.stopServer();
		await(() -> count("Not connected...trying again!") > retries);
		startBroker();
		// Expects 2 because the count includes the connect made in test a.
		await(() -> count("Successfully connected") == 2);
		// A new connection does not show the subscription is back, so PING is probed again.
		awaitSubscribed();
	}
}
