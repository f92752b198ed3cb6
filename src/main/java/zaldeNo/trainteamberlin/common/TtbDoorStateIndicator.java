/*
 * Reads command-line arguments into connection and display settings, starting from built-in
 * defaults, then creates the monitor from the display settings and hands it to a reader built from
 * the address. The monitor is created first because the reader takes it. The reader then runs on
 * its own thread.
 */
package zaldeNo.trainteamberlin.common;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Main Klasse um den Zugtuerstatus auf einem extra Display als Icon dar zu stellen.
 * 
 */
public class TtbDoorStateIndicator {
	
	public static void main(String[] args) throws UnknownHostException, ClassNotFoundException, IOException {
		
		//settings arguments default values
		String ip = "192.168.178.99";
		int port = 47812;
		int width = 400;
		int height = 300;
		int screenId = 0;
		boolean fullscreenMode = false;
		boolean overlayMode = false;
		boolean debug = false;
		
		//decode system arguments if avaliable
		for (int i=0; i<args.length; i++) {
			// Each argument is checked against every option without case, so a later argument
			// overrides an earlier one.
			if (args[i].equalsIgnoreCase("-debug")) {
				System.out.println("PARAMETER debug set");
				debug = true;
			}	
			// The length check needs a value after the prefix, so a bare "-ip=" is ignored.
			if (args[i].length() > 4 && args[i].substring(0,4).equalsIgnoreCase("-ip=")) {
				ip = args[i].substring(4,args[i].length());
				System.out.println("PARAMETER ip set: " + ip);
			}
			if (args[i].length() > 6 && args[i].substring(0,6).equalsIgnoreCase("-port=")) {
				// A non-numeric value throws NumberFormatException and ends main.
				port = new Integer(args[i].substring(6,args[i].length()));
				System.out.println("PARAMETER port set: " + port);
			}			
			// "-resolution=800x600" splits at "=" into "800x600", then at "x" into width 800 and
			// height 600.
			if (args[i].length() > 12 && args[i].substring(0,12).equalsIgnoreCase("-resolution=")) {
				String[] size = args[i].split("=");
				width = new Integer(size[1].split("x")[0]);
				height = new Integer(size[1].split("x")[1]);
				System.out.println("PARAMETER resolution set: " + width + " x " + height);
			}	
			if (args[i].length() > 10 && args[i].substring(0,10).equalsIgnoreCase("-screenId=")) {
				screenId = new Integer(args[i].substring(10,args[i].length()));
				System.out.println("PARAMETER screenId set: " + screenId);
			}
			// The exact length lets only the bare flag match, not "-fullscreen=true".
			if (args[i].length() == 11 && args[i].substring(0,11).equalsIgnoreCase("-fullscreen")) {
				fullscreenMode = true;
				System.out.println("PARAMETER fulscreenMode set: " + "true");
			}
			if (args[i].length() == 8 && args[i].substring(0,8).equalsIgnoreCase("-overlay")) {
				overlayMode = true;
				System.out.println("PARAMETER overlay mode set: " + "true");
			}
		}
		
		//create monitor
		TtbDoorStateMonitor monitor = new TtbDoorStateMonitor(width, height, screenId, fullscreenMode, overlayMode);							
				
		//create reader with given parameter
		TtbDoorStateReader reader = new TtbDoorStateReader(ip,port,monitor);
		reader.setDebug(debug);
		
		//start zug reader in own thread
		Thread readerThread = new Thread(reader);
		// main returns at once, and the non-daemon reader thread keeps the program running.
		readerThread.start();
	}
	
}
