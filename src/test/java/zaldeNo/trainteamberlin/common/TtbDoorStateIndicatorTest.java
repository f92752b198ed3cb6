/*
 * Starts the indicator through main, with -ip and -port pointing at a TsBridgeStandIn. The test
 * passes once the bridge prints the indicator's SetClientName command within 10 seconds.
 */
package zaldeNo.trainteamberlin.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import communication.TsBridgeStandIn;

class TtbDoorStateIndicatorTest {

	@Test
	void startsAndRegistersAtTheBridge() throws Exception {
		TsBridgeStandIn bridge = new TsBridgeStandIn("Some.:.Loco", "A");

		TtbDoorStateIndicator.main(new String[] { "-ip=127.0.0.1", "-port=" + bridge.port });

		assertTrue(bridge.waitForLine(0, "SetClientName(TTB DoorStateIndicator)", 10000) >= 0, bridge.lines().toString());
	}
}
