/*
 * Stand-in for the train simulator's TS Bridge server plugin, which these machines lack.
 * It serves the commands that communication.TsBridgeSender sends, so the indicator can run and be tested.
 *
 * java stubs/TsBridgeServer.java PORT "LOCO NAME" "Control1::Control2::..."
 *
 * Listens on 127.0.0.1:PORT, one thread a client. A control's id is its index in the list, and
 * every value starts at 0. Each line typed on standard input becomes the loco name from then on; a
 * line "LOCO NAME;Control1::Control2::..." also brings that vehicle's control list, all values at 0 again.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TsBridgeServer {

	public static final String CMD_END = "<END>";
	public static final String ERROR_UNKNOWN_FUNCTION = "1;Unknown Function;<ERR>";

	private static volatile String locoName;
	private static volatile String controlList;
	private static final Map<Integer, Double> controlValues = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		locoName = args[1];
		controlList = args[2];

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("TsBridgeServer listening on 127.0.0.1:" + port + " as " + locoName);

		// a line on standard input is a change of vehicle
		Thread console = new Thread(() -> {
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = stdin.readLine()) != null) {
					int split = line.indexOf(';');
					if (split >= 0) {
						controlList = line.substring(split + 1);
						controlValues.clear();
						line = line.substring(0, split);
					}
					locoName = line;
					System.out.println("Loco name set: " + locoName);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();

		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	/**
	 * Reads commands up to each <END>, whether they come several in one packet or one in pieces.
	 */
	private static void serve(Socket client) {
		try (client) {
			Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = client.getOutputStream();
			StringBuilder received = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				received.append(buffer, 0, count);
				int end;
				while ((end = received.indexOf(CMD_END)) >= 0) {
					String command = received.substring(0, end);
					received.delete(0, end + CMD_END.length());
					System.out.println(command);
					String answer = answer(command);
					if (answer != null) {
						// an answer goes out in one write
						out.write(answer.getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Client closed: " + e.getMessage());
		}
	}

	/**
	 * Returns the answer to one command, or null for a command that gets none.
	 */
	private static String answer(String command) {
		int open = command.indexOf('(');
		String function = open < 0 ? command : command.substring(0, open);
		switch (function) {
			case "SetClientName":
				return null;
			case "GetLocoName":
				return locoName;
			case "GetControllerList":
				return controlList;
			case "GetControllerValue":
				return formatValue(controlValues.getOrDefault(controlId(command, open), 0.0));
			case "SetControllerValue":
				String value = command.substring(command.indexOf(';') + 1, command.length() - 1);
				controlValues.put(controlId(command, open), Double.parseDouble(value.replace(',', '.')));
				return null;
			default:
				return ERROR_UNKNOWN_FUNCTION;
		}
	}

	private static int controlId(String command, int open) {
		return Integer.parseInt(command.substring(open + 1, command.indexOf(';')).trim());
	}

	// values go out with a decimal comma: 0, 1, 0,5
	private static String formatValue(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.', ',');
	}
}
