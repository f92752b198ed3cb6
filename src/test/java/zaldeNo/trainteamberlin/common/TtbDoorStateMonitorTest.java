/*
 * Checks what TtbDoorStateMonitor draws. Each door state puts exactly one JLabel into imagePanel,
 * and the pictogram is told apart by the colour of its centre pixel. The transparent state empties
 * the panel and clears both backgrounds to alpha 0, and the window follows only a left-button
 * drag. TtbDoorStateReaderTest imports the colours and shownColour statically.
 */
package zaldeNo.trainteamberlin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class TtbDoorStateMonitorTest {

	// the flat colour of each placeholder pictogram
	static final int CLOSED = 0x808080;
	static final int LEFT = 0x00ff00;
	static final int RIGHT = 0x0000ff;
	static final int BOTH = 0x00ffff;
	static final int ZP9 = 0xffff00;
	static final int ZP10_LEFT = 0xff00ff;
	static final int ZP10_RIGHT = 0xff8000;
	static final int ZP10_BOTH = 0x8000ff;
	static final int ZP10_CLOSED = 0xff0000;
	/**
	 * No colour can equal -1 once masked to 24 bits, so NONE only ever means an empty panel.
	 */
	static final int NONE = -1;

	/**
	 * The colour of the pictogram the monitor shows, or NONE.
	 */
	static int shownColour(TtbDoorStateMonitor monitor) {
		if (monitor.imagePanel.getComponentCount() == 0) {
			return NONE;
		}
		// Expects the first component to be a JLabel whose ImageIcon holds a BufferedImage;
		// anything else fails with a ClassCastException.
		JLabel pictogram = (JLabel) monitor.imagePanel.getComponent(0);
		BufferedImage image = (BufferedImage) ((ImageIcon) pictogram.getIcon()).getImage();
		// The mask drops the alpha byte, so an opaque green pixel 0xff00ff00 reads as 0x00ff00,
		// which is LEFT.
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
	}

	@Test
	void showsThePictogramOfEachState() throws Exception {
		TtbDoorStateMonitor monitor = new TtbDoorStateMonitor(400, 300, 0, false, false);
		assertEquals(CLOSED, shownColour(monitor));

		// Both arrays are paired by index, and CLOSED comes last so the loop ends back at the
		// starting state.
		int[] states = { monitor.STATE_DOORS_OPEN_LEFT, monitor.STATE_DOORS_OPEN_RIGHT, monitor.STATE_DOORS_OPEN_BOTH,
				monitor.STATE_DOORS_CLOSED_ZP9, monitor.STATE_DOORS_CLOSED_ZP10_LEFT, monitor.STATE_DOORS_CLOSED_ZP10_RIGHT,
				monitor.STATE_DOORS_CLOSED_ZP10_BOTH, monitor.STATE_DOORS_CLOSED_ZP10_CLOSED, monitor.STATE_DOORS_CLOSED };
		int[] colours = { LEFT, RIGHT, BOTH, ZP9, ZP10_LEFT, ZP10_RIGHT, ZP10_BOTH, ZP10_CLOSED, CLOSED };
		for (int i = 0; i < states.length; i++) {
			monitor.drawDoorState(states[i]);
			assertEquals(colours[i], shownColour(monitor), "state " + states[i]);
			// A new state must replace the pictogram rather than add a second label.
			assertEquals(1, monitor.imagePanel.getComponentCount());
		}

		monitor.drawDoorState(monitor.STATE_TRANSPARENT);
		assertEquals(NONE, shownColour(monitor));
		assertEquals(0, monitor.win.getBackground().getAlpha());
		assertEquals(0, monitor.imagePanel.getBackground().getAlpha());
	}

	@Test
	void leftDragMovesTheWindowAndRightDragDoesNot() {
		TtbDoorStateMonitor monitor = new TtbDoorStateMonitor(400, 300, 0, false, false);
		monitor.win.setLocation(100, 100);

		// The drag must keep the pressed point under the pointer: x becomes 100 + 60 - 10 = 150
		// and y becomes 100 + 40 - 10 = 130.
		send(monitor, MouseEvent.MOUSE_PRESSED, 10, 10, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		send(monitor, MouseEvent.MOUSE_DRAGGED, 60, 40, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(new Point(150, 130), monitor.win.getLocation());

		// This press and drag carry BUTTON3_DOWN_MASK, which a left-button check such as
		// SwingUtilities.isLeftMouseButton rejects, so the window must stay where the first drag
		// left it.
		send(monitor, MouseEvent.MOUSE_PRESSED, 10, 10, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		send(monitor, MouseEvent.MOUSE_DRAGGED, 60, 40, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		assertEquals(new Point(150, 130), monitor.win.getLocation());
	}

	private static void send(TtbDoorStateMonitor monitor, int id, int x, int y, int modifiers, int button) {
		// Component.dispatchEvent delivers the event on the calling thread, so the listeners have
		// run before the location is read; x and y are relative to win.
		monitor.win.dispatchEvent(new MouseEvent(monitor.win, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
	}
}
