package communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/TsBridgeServer.java as its own process, as the README does, and keeps what it prints.
 * It lives until the test JVM ends, or until a test stops it.
 */
public class TsBridgeStandIn {

	public final int port;
	private final Process process;
	private final PrintWriter console;
	private final List<String> lines = new CopyOnWriteArrayList<>();

	public TsBridgeStandIn(int port, String locoName, String controls) throws IOException, InterruptedException {
		this.port = port;
		// The stubs path is resolved against the working directory, and the same Java runs it as
		// runs the tests.
		this.process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TsBridgeServer.java",
				String.valueOf(port), locoName, controls).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(this.process::destroy));
		this.console = new PrintWriter(this.process.getOutputStream(), true, StandardCharsets.UTF_8);
		Thread output = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					this.lines.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		output.setDaemon(true);
		output.start();
		if (waitForLine(0, "TsBridgeServer listening on 127.0.0.1:" + port, 30000) < 0) {
			throw new IOException("stand-in did not start: " + this.lines);
		}
	}

	public TsBridgeStandIn(String locoName, String controls) throws IOException, InterruptedException {
		this(freePort(), locoName, controls);
	}

	/**
	 * Ends the stand-in, as a simulator that goes away.
	 */
	public void stop() throws InterruptedException {
		this.process.destroy();
		this.process.waitFor();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public List<String> lines() {
		return this.lines;
	}

	/**
	 * Index of the first printed line from index from on that starts with prefix, or -1 after millis.
	 */
	public int waitForLine(int from, String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// Lines before from are skipped, so output from before an action cannot match.
			for (int i = from; i < this.lines.size(); i++) {
				if (this.lines.get(i).startsWith(prefix)) {
					return i;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return -1;
	}

	/**
	 * Changes the vehicle, as a line typed on the stand-in's console does ("NAME" or "NAME;CONTROLS");
	 * returns the index of its echo.
	 */
	public int changeLoco(String line) throws InterruptedException {
		int from = this.lines.size();
		this.console.println(line);
		// The echo holds only the name, not the control list after ";".
		return waitForLine(from, "Loco name set: " + line.split(";")[0], 10000);
	}
}
