/*
 * Each test starts a fresh bridge process with one vehicle and its control list, then a monitor, a
 * reader thread polling that bridge, and a second sender acting as the driver. Both clients share
 * the bridge's control values, so a value the driver sets is what the reader reads next. Results
 * are judged by polling the monitor's shown colour and by the commands the bridge printed.
 */
package zaldeNo.trainteamberlin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static zaldeNo.trainteamberlin.common.TtbDoorStateMonitorTest.*;

import org.junit.jupiter.api.Test;

import communication.TsBridgeSender;
import communication.TsBridgeStandIn;

/**
 * Runs the reader on its own thread against the bridge stand-in, and sets values as another client.
 */
class TtbDoorStateReaderTest {

	static final String BR483 = "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-A";
	/**
	 * Ids are list indexes: 0 and 1 are the left and right door switches, and 8 is TachoKmh.
	 */
	static final String BR483_CONTROLS = "DoorsOpenCloseLeft::DoorsOpenCloseRight::DoorL1::DoorL2::DoorL3::DoorR1::DoorR2::DoorR3::TachoKmh";
	static final String BR423 = "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_M";
	/**
	 * Here 2 is Tuerfreigabe and 4 is SpeedometerKPH.
	 */
	static final String BR423_CONTROLS = "DoorsOpenCloseLeft::DoorsOpenCloseRight::Tuerfreigabe::Tuersteuerung::SpeedometerKPH";
	static final String UNKNOWN = "Some.:.Other.:.Loco";

	private TtbDoorStateMonitor monitor;
	private TsBridgeSender driver;

	private TsBridgeStandIn start(String locoName, String controls) throws Exception {
		TsBridgeStandIn bridge = new TsBridgeStandIn(locoName, controls);
		this.monitor = new TtbDoorStateMonitor(400, 300, 0, false, false);
		new Thread(new TtbDoorStateReader("127.0.0.1", bridge.port, this.monitor)).start();
		this.driver = new TsBridgeSender("127.0.0.1", bridge.port, "Test");
		return bridge;
	}

	/**
	 * Waits until the monitor shows the colour, and returns when that was.
	 */
	private long waitForColour(int colour, long millis) throws InterruptedException {
		// Polls every 20 ms and returns the time the colour was first seen, so callers can measure
		// the gap between two states; fail throws, so the last line never returns a value.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (shownColour(this.monitor) == colour) {
				return System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
		return fail("expected " + Integer.toHexString(colour) + ", shown " + Integer.toHexString(shownColour(this.monitor)));
	}

	@Test
	void br483FollowsDoorsPressureTimeAndSpeed() throws Exception {
		start(BR483, BR483_CONTROLS);

		this.driver.setControllerValue(0, 1);
		waitForColour(LEFT, 15000);

		// The waits run in order, so the states must appear as ZP10_LEFT, then ZP9, then
		// ZP10_CLOSED.
		this.driver.setControllerValue(0, 0);
		waitForColour(ZP10_LEFT, 3000);
		waitForColour(ZP9, 3000);
		waitForColour(ZP10_CLOSED, 5000);

		// With 50 on TachoKmh the monitor must go to CLOSED and then, at least 2500 ms later, to
		// no pictogram. For example, CLOSED seen at t and NONE seen at t + 3000 passes.
		this.driver.setControllerValue(8, 50);
		long moving = waitForColour(CLOSED, 3000);
		long transparent = waitForColour(NONE, 8000);
		assertTrue(transparent - moving >= 2500, "transparent after " + (transparent - moving) + " ms");
		assertEquals(0, this.monitor.win.getBackground().getAlpha());
	}

	@Test
	void br423WaitsForTheLightTimerBeforePressureTime() throws Exception {
		start(BR423, BR423_CONTROLS);

		this.driver.setControllerValue(2, 1);
		this.driver.setControllerValue(0, 1);
		waitForColour(LEFT, 15000);
		// one more pass switches the door light on
		Thread.sleep(1500);

		this.driver.setControllerValue(0, 0);
		this.driver.setControllerValue(2, 0);
		long closed = waitForColour(ZP10_LEFT, 3000);
		// Unlike BR483, Zp9 must come more than 3000 ms after the doors close, so this wait allows
		// 8 s.
		long pressureTime = waitForColour(ZP9, 8000);
		assertTrue(pressureTime - closed > 3000, "Zp9 after " + (pressureTime - closed) + " ms");
	}

	@Test
	void unknownVehicleIsNotPolled() throws Exception {
		TsBridgeStandIn bridge = start(UNKNOWN, BR483_CONTROLS);

		assertTrue(bridge.waitForLine(0, "GetLocoName()", 15000) >= 0);
		// Gives the reader time in which it would poll controls if it did. No line may then start
		// with GetController, which covers both the list and the value commands.
		Thread.sleep(1500);
		assertEquals(CLOSED, shownColour(this.monitor));
		assertTrue(bridge.lines().stream().noneMatch(line -> line.startsWith("GetController")), bridge.lines().toString());
	}

	@Test
	void followsAgainAfterAnUnknownVehicle() throws Exception {
		TsBridgeStandIn bridge = start(BR483, BR483_CONTROLS);
		this.driver.setControllerValue(1, 1);
		waitForColour(RIGHT, 15000);

		// Without ";" only the name changes. The search starts at the echo, so only a GetLocoName
		// sent after the change counts.
		int changed = bridge.changeLoco(UNKNOWN);
		assertTrue(bridge.waitForLine(changed, "GetLocoName()", 15000) >= 0);

		// The new list clears every value on the server, so the driver sets the release and the
		// left door again.
		bridge.changeLoco(BR423 + ";" + BR423_CONTROLS);
		this.driver.setControllerValue(2, 1);
		this.driver.setControllerValue(0, 1);
		waitForColour(LEFT, 15000);
		// No value request may carry id -1, the id RwControlValueHandler gives for a name missing
		// from its list.
		assertTrue(bridge.lines().stream().noneMatch(line -> line.startsWith("GetControllerValue(-1")), bridge.lines().toString());
	}
}
