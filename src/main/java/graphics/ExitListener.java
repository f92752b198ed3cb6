package graphics;

import java.awt.event.MouseEvent;
import java.sql.Timestamp;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/*
 * Exits the program if the user holds the right mouse button
 * on the component longer than MOUSE_CLICK_TIME milliseconds
 */
public class ExitListener extends MouseInputAdapter {
	/**
	 * Hold time in milliseconds; a right button held longer than 1000 ms exits.
	 */
	private final double MOUSE_CLICK_TIME=1*1000;
	MouseEvent pressed;
	/**
	 * Starts at creation time, so a release without a matching press is measured from when the
	 * listener was made.
	 */
	Timestamp rightClicked=new Timestamp(System.currentTimeMillis());
	public void mousePressed(MouseEvent me) {
		if (SwingUtilities.isRightMouseButton(me)) {
			rightClicked=new Timestamp(System.currentTimeMillis());
		}
	}
	public void mouseReleased(MouseEvent me) {
		if (SwingUtilities.isRightMouseButton(me)) {
			Timestamp now=new Timestamp(System.currentTimeMillis());
			if ((now.getTime()-rightClicked.getTime())> MOUSE_CLICK_TIME)
				System.exit(0);

		}
	}

}
