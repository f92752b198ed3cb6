/*
 * Shows a borderless Swing window holding one door pictogram at a time, picked by an integer state
 * code. The constructor reads the closed-doors image to learn its aspect ratio, computes a centred
 * box that keeps that ratio, and scales all nine images into labels of that size. It then calls
 * createWindow, which needs those labels, shows the frame on the chosen screen and draws the
 * initial state. drawDoorState swaps the one label inside imagePanel and tracks the current code
 * in actState. Overlay mode turns off focus on every component and keeps the frame on top.
 */
package zaldeNo.trainteamberlin.common;

import graphics.DragListener;
import graphics.ExitListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public class TtbDoorStateMonitor {

	JFrame win;

	JPanel panel;
	JPanel imagePanel;
	
	/**
	 * State codes 0 to 9 that drawDoorState compares against; 0 to 8 each select one pictogram,
	 * while 9 selects none and only turns the backgrounds transparent.
	 */
	public final int STATE_DOORS_CLOSED = 0;
	public final int STATE_DOORS_OPEN_LEFT = 1;
	public final int STATE_DOORS_OPEN_RIGHT = 2;
	public final int STATE_DOORS_OPEN_BOTH = 3;
	
	public final int STATE_DOORS_CLOSED_ZP9 = 4;
	
	public final int STATE_DOORS_CLOSED_ZP10_LEFT = 5;
	public final int STATE_DOORS_CLOSED_ZP10_RIGHT = 6;
	public final int STATE_DOORS_CLOSED_ZP10_BOTH = 7;
	public final int STATE_DOORS_CLOSED_ZP10_CLOSED = 8;
	
	public final int STATE_TRANSPARENT = 9;
	
	/**
	 * The DOOR_STATE_* names alias the state codes above; the value -1 matches no state and is
	 * actState's starting value.
	 */
	public final int DOOR_STATE_NOT_DEFINED = -1;
	public final int DOOR_STATE_NO_DOORS_OPEN = STATE_DOORS_CLOSED;
	public final int DOOR_STATE_LEFT_SIDE_OPEN = STATE_DOORS_OPEN_LEFT;
	public final int DOOR_STATE_RIGHT_SIDE_OPEN = STATE_DOORS_OPEN_RIGHT;
	public final int DOOR_STATE_RIGHT_LEFT_SIDE_OPEN = STATE_DOORS_OPEN_BOTH;
	public final int DOOR_STATE_ZP9_PRESSURE_TIME = STATE_DOORS_CLOSED_ZP9;
	public final int DOOR_STATE_LEFT_ALL_CLOSED = STATE_DOORS_CLOSED_ZP10_LEFT;
	public final int DOOR_STATE_RIGHT_ALL_CLOSED = STATE_DOORS_CLOSED_ZP10_RIGHT;
	public final int DOOR_STATE_ALL_CLOSED = STATE_DOORS_CLOSED_ZP10_BOTH;
	public final int DOOR_STATE_ALL_DOORS_CLOSED_IS_OPAQUE = STATE_DOORS_CLOSED_ZP10_CLOSED;
	public final int DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT = STATE_TRANSPARENT;

	/**
	 * Class.getResource resolves these paths from the classpath root because of the leading slash.
	 */
	private final String DOORS_CLOSED_FILE = "/images/TtbBr483/ttbBr483HmiDoorsClosed.png"; 
	private final String DOORS_LEFT_FILE = "/images/TtbBr483/ttbBr483HmiDoorsLeft.png";
	private final String DOORS_RIGHT_FILE = "/images/TtbBr483/ttbBr483HmiDoorsRight.png";
	private final String DOORS_BOTH_FILE = "/images/TtbBr483/ttbBr483HmiDoorsBoth.png";
	
	private final String DOORS_ZP9_FILE = "/images/TtbBr483/ttbBr483HmiDoorsZp9.png";
	
	private final String DOORS_ZP10_FILE_LEFT = "/images/TtbBr483/ttbBr483HmiDoorsZp10Left.png";
	private final String DOORS_ZP10_FILE_RIGHT = "/images/TtbBr483/ttbBr483HmiDoorsZp10Right.png";
	private final String DOORS_ZP10_FILE_BOTH = "/images/TtbBr483/ttbBr483HmiDoorsZp10Both.png";
	private final String DOORS_ZP10_FILE_CLOSED = "/images/TtbBr483/ttbBr483HmiDoorsZp10Closed.png";
	
	
	private JLabel doorsClosedPictogram;
	private JLabel doorsLeftPictogram;
	private JLabel doorsRightPictogram;
	private JLabel doorsBothPictogram;
	
	private JLabel doorsZp9Pictogram;
	
	private JLabel doorsZp10LeftPictogram;
	private JLabel doorsZp10RightPictogram;
	private JLabel doorsZp10BothPictogram;
	private JLabel doorsZp10ClosedPictogram;
	
	/**
	 * The last state drawn; drawDoorState returns at once when asked for this same value again.
	 */
	private int actState = DOOR_STATE_NOT_DEFINED;

	private int width = 800; // width of the diagram
	private int heigth = 500; // heigth of the diagram
	/**
	 * Fraction of the window's width and height given to the pictogram box before the aspect fit;
	 * overlay mode raises it to 0.9.
	 */
	private double imageRatio = 0.7; // how much space the HMI shall use [0..1]
	private int screenId = 0; // the screen id to display the window on
	private boolean fullscreenMode;
	private boolean overlayMode = false;
	
	/**
	 * Natural pixel size of the closed-doors image; only its ratio is used, and every other image
	 * is stretched to the same box whatever its own size.
	 */
	private int hmiImageWidth;
	private int hmiImageHeight;
	
	/**
	 * Top-left of imagePanel inside the content pane, which has no layout manager, so these are
	 * absolute pixel offsets.
	 */
	private int hmiCornerX;
	private int hmiCornerY;
	
	private int hmiSizeX;
	private int hmiSizeY;

	public TtbDoorStateMonitor(int width, int height, int monitorId, boolean fullscreenMode, boolean overlay) {
		// create the ui
		this.width = width;
		this.heigth = height;
		this.screenId = monitorId;
		this.fullscreenMode = fullscreenMode;
		this.overlayMode = overlay;
		
		try {
			
			// first load door closed image to get the necessary information
			BufferedImage doorsClosed = null;
			// Read first because its dimensions set the box into which every pictogram is scaled.
			doorsClosed = ImageIO.read(getClass().getResource(DOORS_CLOSED_FILE));

			
			// calculate the area of the HMI
			
			hmiImageWidth = doorsClosed.getWidth();
			hmiImageHeight = doorsClosed.getHeight();
			
			
			if (this.overlayMode == true) {
				// in overlay mode the HMI uses 90% of the window
				this.imageRatio = 0.9;
			}
			
			// Example: a 400x300 image gives 1.333; in an 800x500 window with ratio 0.7 the box
			// starts at 560x350 at (120,75), and since 800/500 = 1.6 is wider, the width shrinks
			// to (int)(1.333*350) = 466 and X moves by (560-466)/2 = 47 to 167.
			double aspectRatio = 1.0 * hmiImageWidth/hmiImageHeight;
			
			// initialize the HMI in the middle of the screen
			hmiSizeX = (int)(imageRatio * width);
			hmiSizeY = (int)(imageRatio * heigth);
			
			hmiCornerX = (int)(((1.0-imageRatio)/2) * width);
			hmiCornerY = (int)(((1.0-imageRatio)/2) * heigth);

			// now fit the HMI into the available area keeping the aspect ratio of the original image
			if ((1.0 * width/heigth) > aspectRatio) {
				// width might be too large
				// -> make smaller and add correction
				hmiSizeX = ((int)(aspectRatio * hmiSizeY));
				// The compound assignment narrows the double result back to int, dropping the
				// fraction.
				hmiCornerX += (((imageRatio * width) - hmiSizeX)/2);
			} else if ((1.0 * width/heigth) < aspectRatio) {
				// heigth might be too large
				// -> make smaller and add correction
				hmiSizeY = ((int)(hmiSizeX / (aspectRatio)));
				// Taken for windows narrower than the image; height shrinks to width/ratio and the
				// spare height is split above and below.
				hmiCornerY += (((imageRatio * heigth) - hmiSizeY)/2);
			} else {
				// Equal ratios: recomputing the width from the height changes it by at most the
				// truncation of the cast.
				hmiSizeX = ((int)(aspectRatio * hmiSizeY));
				hmiCornerX += (((imageRatio * width) - hmiSizeX)/2);
			}
				
			// create icons for the different HMI states
			
			// here they get resized
			doorsClosedPictogram = new JLabel(new ImageIcon(getScaledImage(doorsClosed, hmiSizeX, hmiSizeY)));  
			// Each resource is read and scaled once here; state changes later only swap these
			// prebuilt labels.
			doorsLeftPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_LEFT_FILE)), hmiSizeX, hmiSizeY)));
			doorsRightPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_RIGHT_FILE)), hmiSizeX, hmiSizeY)));
			doorsBothPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_BOTH_FILE)), hmiSizeX, hmiSizeY)));
			
			doorsZp9Pictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_ZP9_FILE)), hmiSizeX, hmiSizeY)));
			
			doorsZp10LeftPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_ZP10_FILE_LEFT)), hmiSizeX, hmiSizeY)));
			doorsZp10RightPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_ZP10_FILE_RIGHT)), hmiSizeX, hmiSizeY)));
			doorsZp10BothPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_ZP10_FILE_BOTH)), hmiSizeX, hmiSizeY)));
			doorsZp10ClosedPictogram = new JLabel(new ImageIcon(getScaledImage(ImageIO.read(getClass().getResource(DOORS_ZP10_FILE_CLOSED)), hmiSizeX, hmiSizeY)));
			
			// In overlay mode none of the labels can take keyboard focus, so the always-on-top
			// frame leaves focus with other windows.
			if(overlayMode) {
				doorsClosedPictogram.setFocusable(false);
				doorsLeftPictogram.setFocusable(false);
				doorsRightPictogram.setFocusable(false);
				doorsBothPictogram.setFocusable(false);
				
				doorsZp9Pictogram.setFocusable(false);
				
				doorsZp10LeftPictogram.setFocusable(false);
				doorsZp10RightPictogram.setFocusable(false);
				doorsZp10BothPictogram.setFocusable(false);
				doorsZp10ClosedPictogram.setFocusable(false);
				
				doorsClosedPictogram.setRequestFocusEnabled(false);
				doorsLeftPictogram.setRequestFocusEnabled(false);
				doorsRightPictogram.setRequestFocusEnabled(false);
				doorsBothPictogram.setRequestFocusEnabled(false);
				
				doorsZp9Pictogram.setRequestFocusEnabled(false);
				
				doorsZp10LeftPictogram.setRequestFocusEnabled(false);
				doorsZp10RightPictogram.setRequestFocusEnabled(false);
				doorsZp10BothPictogram.setRequestFocusEnabled(false);
				doorsZp10ClosedPictogram.setRequestFocusEnabled(false);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// create the window
		this.createWindow();
		// showOnScreen runs after the frame is visible; in windowed mode it moves only X, to the
		// chosen screen's left edge, and keeps the current Y.
		win.setVisible(true);
		showOnScreen(this.screenId, win, this.fullscreenMode);

		// now add the other components
		try {
			// createWindow already added the closed pictogram, but actState is still -1, so this
			// call passes the change check and also sets the backgrounds and triggers layout.
			drawDoorState(STATE_DOORS_CLOSED);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void drawDoorState(int state) throws IOException {

		// A repeated state returns without any repaint.
		if (state != this.actState) {
			this.actState = state;
			
			// reset the screen (remove all pictograms)
			if (imagePanel != null) {
				// Removing a component that is not a child does nothing, so all nine are removed
				// without checking which one is shown.
				imagePanel.remove(doorsClosedPictogram);
				imagePanel.remove(doorsLeftPictogram);
				imagePanel.remove(doorsRightPictogram);
				imagePanel.remove(doorsBothPictogram);
				
				imagePanel.remove(doorsZp9Pictogram);
				
				imagePanel.remove(doorsZp10LeftPictogram);
				imagePanel.remove(doorsZp10RightPictogram);
				imagePanel.remove(doorsZp10BothPictogram);
				imagePanel.remove(doorsZp10ClosedPictogram);
			}

			// now add an icon depending on the state
			if (state == STATE_DOORS_CLOSED) {
				imagePanel.add(doorsClosedPictogram);
			} else if (state == STATE_DOORS_OPEN_LEFT) {
				imagePanel.add(doorsLeftPictogram);
			} else if (state == STATE_DOORS_OPEN_RIGHT) {
				imagePanel.add(doorsRightPictogram);
			} else if (state == STATE_DOORS_OPEN_BOTH) {
				imagePanel.add(doorsBothPictogram);
			} else if (state == STATE_DOORS_CLOSED_ZP9) {
				imagePanel.add(doorsZp9Pictogram);
			} else if (state == STATE_DOORS_CLOSED_ZP10_LEFT) {
				imagePanel.add(doorsZp10LeftPictogram);
			} else if (state == STATE_DOORS_CLOSED_ZP10_RIGHT) {
				imagePanel.add(doorsZp10RightPictogram);
			} else if (state == STATE_DOORS_CLOSED_ZP10_BOTH) {
				imagePanel.add(doorsZp10BothPictogram);
			} else if (state == STATE_DOORS_CLOSED_ZP10_CLOSED) {
				imagePanel.add(doorsZp10ClosedPictogram);
			}

			// Size and position are set again because the content pane has no layout manager to
			// place the panel.
			imagePanel.setSize(hmiSizeX, hmiSizeY);
			imagePanel.setLocation(hmiCornerX,hmiCornerY);
			
			// draw the panel newly
			if (panel != null) {
				win.remove(panel);

				if(overlayMode) {
					panel.setFocusable(false);
					panel.setRequestFocusEnabled(false);
				}
			}
			
			// check if transparent
			if (state == STATE_TRANSPARENT) {
				// set the background color to transparent
				imagePanel.setBackground(new Color(0, 0, 0, 0));
				// A frame background with alpha below 255 is accepted only on an undecorated
				// frame, which createWindow sets up.
				win.setBackground(new Color(0, 0, 0, 0));
				win.getContentPane().setBackground(new Color(0, 0, 0, 0));
			}
			else {
				imagePanel.setBackground(Color.BLACK);
				win.setBackground(Color.BLACK);
				win.getContentPane().setBackground(Color.BLACK);
			}

			// revalidate lays out the changed panel; the later repaint then draws it.
			win.revalidate();
			
			// Overlay mode brings the frame forward on each state change so it stays above other
			// windows.
			if (overlayMode) {
				win.toFront();
				imagePanel.setFocusable(false);
				imagePanel.setRequestFocusEnabled(false);
			}
			
			win.repaint();
		}
	}

	/**
	 * Needs the pictogram labels from the constructor, since the closed pictogram is added to the
	 * panel here.
	 */
	private void createWindow() {
		win = new JFrame();

		// draw app icon
		BufferedImage iconImage = null;
		try {
			iconImage = ImageIO.read(getClass().getResource("/images/ttb.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageIcon icon = new ImageIcon(iconImage);
		win.setIconImage(icon.getImage());

		win.setSize(width, heigth);
		win.setUndecorated(true);
		// A null layout places imagePanel purely by the setSize and setLocation calls below.
		win.getContentPane().setLayout(null);
		win.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

		win.getContentPane().setBackground(Color.black);
		
		// remove all required focus settings
		if (overlayMode) {
			// the window itself takes no focus
			win.setFocusable(false);
			// do not request focus when shown
			win.setAutoRequestFocus(false);
			// the window can never become focused
			win.setFocusableWindowState(false);
			// put all other windows beneath
			win.setAlwaysOnTop(true);
			// bring component to front
			win.toFront();
		}

		DragListener dragListener = new DragListener();
		win.addMouseListener(dragListener);
		win.addMouseMotionListener(dragListener);

		ExitListener exitListener = new ExitListener();
		win.addMouseListener(exitListener);

		// JPanel's default FlowLayout centres the single label inside the panel, with its default
		// 5-pixel gaps.
		imagePanel = new JPanel();
		imagePanel.setBackground(Color.BLACK);

		imagePanel.add(doorsClosedPictogram);
		imagePanel.setSize(hmiSizeX, hmiSizeY);
		imagePanel.setLocation(hmiCornerX, hmiCornerY);

		if(overlayMode) {
			imagePanel.setFocusable(false);
			imagePanel.setRequestFocusEnabled(false);
		}
		
		win.add(imagePanel);
	}

	/**
	 * A screen index outside the device array falls back to device 0; with no devices at all it
	 * throws RuntimeException. Fullscreen mode hands the frame to the device as its full-screen
	 * window.
	 */
	public void showOnScreen(int screen, JFrame frame, boolean fullscreenMode) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		if (screen > -1 && screen < gs.length) {
			if (fullscreenMode) {
				gs[screen].setFullScreenWindow(frame);
			} else {
				frame.setLocation(gs[screen].getDefaultConfiguration().getBounds().x, frame.getY());
			}
		} else if (gs.length > 0) {
			if (fullscreenMode) {
				gs[0].setFullScreenWindow(frame);
			} else {
				frame.setLocation(gs[0].getDefaultConfiguration().getBounds().x, frame.getY());
			}
		} else {
			throw new RuntimeException("No Screens Found");
		}
	}

	
    // gets the scaled image
	private Image getScaledImage(Image srcImg, int w, int h)
    {
        // ARGB keeps the PNGs' alpha channel; the image is stretched to exactly w by h, ignoring
        // the source ratio, which the constructor's box already matches.
        BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = resizedImg.createGraphics();

        // Bilinear interpolation gives smoother scaling than the default nearest-neighbour.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The null observer is enough because an image from ImageIO.read is already fully loaded,
        // so it is drawn at once.
        g2.drawImage(srcImg, 0, 0, w, h, null);
        // Releases the graphics context; the scaled pixels stay in resizedImg.
        g2.dispose();

        return resizedImg;
    }

}
