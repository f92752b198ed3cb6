/*
 * Holds only a constructor that accepts a frame and keeps no state.
 */
package graphics;

import javax.swing.JFrame;

public class MotionPanel {
    public MotionPanel(JFrame win) {
    }
}
