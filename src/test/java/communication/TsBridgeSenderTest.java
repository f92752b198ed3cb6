/*
 * Drives TsBridgeSender against a bridge server over loopback sockets. The server is either
 * TsBridgeStandIn, which runs the server script as its own process and records each command it
 * prints, or a small in-test server that answers in timed pieces. The tests cover reading the loco
 * name and control list, and setting and reading values in decimal-comma form. They also cover
 * connecting later to a bridge that was down, reconnecting after the bridge dies, and joining
 * answers that arrive split over several packets.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

class TsBridgeSenderTest {

	@Test
	void readsAndSetsValuesOfTheBridge() throws Exception {
		TsBridgeStandIn bridge = new TsBridgeStandIn("Some.:.Loco", "A::B::C");
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", bridge.port, "Test");

		assertEquals("Some.:.Loco", sender.getLocoName());
		assertEquals("A::B::C", sender.getControlList());
		sender.setControllerValue(1, 0.75);
		// The server stores 0.75 and formats it back as "0,75", so the value has to survive a
		// round trip through the decimal comma.
		assertEquals(0.75, sender.getControllerValue(1, 0));
		// Control 2 was never set, so the server answers its default 0.0, formatted as "0".
		assertEquals(0, sender.getControllerValue(2, 0));
	}

	@Test
	void reconnectsUnderTheClientNameGiven() throws Exception {
		int port = TsBridgeStandIn.freePort();
		// Nothing listens on this port yet, so the call answers "-1" instead of throwing.
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", port, "TTB DoorStateIndicator");
		assertEquals("-1", sender.getLocoName());
		new TsBridgeSender("127.0.0.1", port, "Test").closeConection();

		// The bridge now comes up on the same port. The next call on the old sender must connect
		// and register under the client name given at construction, which the server prints as a
		// command line.
		TsBridgeStandIn bridge = new TsBridgeStandIn(port, "Some.:.Loco", "A");
		assertEquals("Some.:.Loco", sender.getLocoName());
		assertTrue(bridge.waitForLine(0, "SetClientName(TTB DoorStateIndicator)", 5000) >= 0, bridge.lines().toString());
	}

	@Test
	void connectsAnewAfterTheConnectionIsLost() throws Exception {
		TsBridgeStandIn bridge = new TsBridgeStandIn("Some.:.Loco", "A::B");
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", bridge.port, "Test");
		assertEquals("Some.:.Loco", sender.getLocoName());

		// the bridge closes while an answer is awaited
		bridge.stop();
		// The process is gone, so the awaited answer fails and "-1" comes back; the call after the
		// restart on the same port must get the new name.
		assertEquals("-1", sender.getLocoName());
		bridge = new TsBridgeStandIn(bridge.port, "Other.:.Loco", "A::B");
		assertEquals("Other.:.Loco", sender.getLocoName());

		// commands that get no answer: a failed write is noticed, and a later command connects anew
		bridge.stop();
		bridge = new TsBridgeStandIn(bridge.port, "Other.:.Loco", "A::B");
		// A write into a dead connection can succeed before the loss shows. So the set is
		// repeated, up to 10 times with a 200 ms wait each, until the restarted server has printed
		// it.
		for (int i = 0; i < 10 && bridge.waitForLine(0, "SetControllerValue(1;0,5)", 200) < 0; i++) {
			sender.setControllerValue(1, 0.5);
		}
		assertTrue(bridge.waitForLine(0, "SetControllerValue(1;0,5)", 1000) >= 0, bridge.lines().toString());
		assertEquals(0.5, sender.getControllerValue(1, 0));
	}

	@Test
	void readsEachAnswerWhole() throws Exception {
		// 1365 repeats of three characters plus "B" make an answer of exactly 4096 characters,
		// each a single byte in UTF-8.
		String oneBuffer = "A::".repeat(1365) + "B";
		// Each Get command takes the next answer in order. The name arrives in two pieces, then
		// the list, then a message answer that must read as -1, then "0," and "5", which must join
		// to 0.5.
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1",
				bridgeAnswering("Some.:.|Loco", oneBuffer, "1;Loco changed, stopping Polling;<MSG>", "0,|5"), "Test");

		assertEquals("Some.:.Loco", sender.getLocoName());
		assertEquals(oneBuffer, sender.getControlList());
		assertEquals(-1, sender.getControllerValue(1, 0));
		assertEquals(0.5, sender.getControllerValue(1, 0));
	}

	/**
	 * A bridge that answers each Get command with the next answer, sending the parts between "|" 10 ms apart.
	 */
	private static int bridgeAnswering(String... answers) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket client = server.accept();
					Scanner commands = new Scanner(client.getInputStream(), StandardCharsets.UTF_8).useDelimiter("<END>")) {
				OutputStream out = client.getOutputStream();
				int next = 0;
				while (commands.hasNext()) {
					// Only Get commands take an answer; SetClientName and the like are read and
					// dropped, so they do not shift the answer order. A Get beyond the answers
					// given ends the thread through the exception printed below.
					if (commands.next().startsWith("Get")) {
						for (String part : answers[next++].split("\\|")) {
							out.write(part.getBytes(StandardCharsets.UTF_8));
							out.flush();
							Thread.sleep(10);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a server still waiting for commands never holds the test JVM open.
		thread.setDaemon(true);
		thread.start();
		// The socket is already bound, so a client that connects before accept runs waits in the
		// backlog of one.
		return server.getLocalPort();
	}
}
