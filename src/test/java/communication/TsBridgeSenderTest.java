package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TsBridgeSenderTest {

	@Test
	void readsAndSetsValuesOfTheBridge() throws Exception {
		TsBridgeStandIn bridge = new TsBridgeStandIn("Some.:.Loco", "A::B::C");
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", bridge.port, "Test");

		assertEquals("Some.:.Loco", sender.getLocoName());
		assertEquals("A::B::C", sender.getControlList());
		sender.setControllerValue(1, 0.75);
		assertEquals(0.75, sender.getControllerValue(1, 0));
		assertEquals(0, sender.getControllerValue(2, 0));
	}

	@Test
	void reconnectsUnderTheClientNameGiven() throws Exception {
		int port = TsBridgeStandIn.freePort();
		TsBridgeSender sender = new TsBridgeSender("127.0.0.1", port, "TTB DoorStateIndicator");
		assertEquals("-1", sender.getLocoName());

		TsBridgeStandIn bridge = new TsBridgeStandIn(port, "Some.:.Loco", "A");
		assertEquals("Some.:.Loco", sender.getLocoName());
		assertTrue(bridge.waitForLine(0, "SetClientName(TTB DoorStateIndicator)", 5000) >= 0, bridge.lines().toString());
	}
}
