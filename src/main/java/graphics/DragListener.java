package graphics;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/*
 * Moves the component (the undecorated window) while the user drags it
 * with the left mouse button; the point pressed stays under the pointer
 */
public class DragListener extends MouseInputAdapter {
	Point pressed;
	public void mousePressed(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {
			pressed = me.getPoint();
		}
	}
	public void mouseDragged(MouseEvent me) {
		if (SwingUtilities.isLeftMouseButton(me)) {
			Component component = me.getComponent();
			Point location = component.getLocation();
			// Event coordinates are relative to the component, so adding their offset from the
			// pressed point keeps that point under the pointer: press 10,10, drag to 60,40 moves
			// it 50,30.
			component.setLocation(location.x + me.getX() - pressed.x, location.y + me.getY() - pressed.y);
		}
	}

}
