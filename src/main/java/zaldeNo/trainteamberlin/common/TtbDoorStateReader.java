/*
 * Polls a simulator bridge for the door-release and speed values of a recognised vehicle. It turns
 * them into a door-monitor state that it hands to TtbDoorStateMonitor for drawing. run() first
 * waits until setVehicleData() reads a loco name that filterEngines() accepts, which sets the
 * vehicle type and looks up the control ids by name. From then on each pass reads those controls
 * and steps the state through open, closed, ZP9 pressure time and opaque or transparent states,
 * using timestamp-based timers. It calls drawDoorState only when the state changed since the
 * previous pass. Other threads steer the loop through pause(), resume() and stop(), which share
 * the volatile flags and pauseLock with run().
 */
package zaldeNo.trainteamberlin.common;

import communication.TsBridgeSender;

import data.mapping.RwControlValueHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;

/**
 * All door, timer and state fields are read and written only by the thread running run(); other
 * threads touch only running, paused, pauseLock and debug, through the public methods.
 */
public class TtbDoorStateReader implements Runnable {

	private final String LEO_BODNAR_PLATINE = "BU0836X";
	private final String TTB_DSI_CLIENT_NAME = "TTB DoorStateIndicator";

	private final String DOORS_OPEN_CLOSE_LEFT_CTRL_VAL = "DoorsOpenCloseLeft";
	private final String DOORS_OPEN_CLOSE_RIGHT_CTRL_VAL = "DoorsOpenCloseRight";
	
	private final String DOOR_L1_CTRL_VAL = "DoorL1";
	private final String DOOR_L2_CTRL_VAL = "DoorL2";
	private final String DOOR_L3_CTRL_VAL = "DoorL3";
	private final String DOOR_R1_CTRL_VAL = "DoorR1";
	private final String DOOR_R2_CTRL_VAL = "DoorR2";
	private final String DOOR_R3_CTRL_VAL = "DoorR3";
	private final String SPEED_CTRL_VAL = "TachoKmh";
	
	private final String RWA_BR423_DOOR_LEFT_CTRL = "Tuerfreigabe";
	private final String RWA_BR423_DOOR_RIGHT_CTRL = "Tuerfreigabe";
	private final String RWA_BR423_DOOR_MODE_CTRL = "Tuersteuerung";
	private final String RWA_BR423_SPEED_CTRL = "SpeedometerKPH";
	
	
	/**
	 * Vehicle type codes set by filterEngines; the constructor's 0 matches none of them, so no
	 * per-type reads happen until a name is recognised.
	 */
	private final int TYPE_TTB_S_BAHN_BERLIN_481 = 1;
	private final int TYPE_TTB_S_BAHN_BERLIN_483 = 2;
	private final int TYPE_RWA_BR423 = 3;
	
	/**
	 * Each closing draws one ZP9 wait uniformly from these bounds, so it lies between 0.5 s and
	 * 2.5 s.
	 */
	private final double ZP9_TIMER_MIN = 0.5;			// min ZP9 pressure time in seconds
	private final double ZP9_TIMER_MAX = 2.5;			// max ZP9 pressure time in seconds
	/**
	 * Used both as the delay before the transparent state and as the close delay of the
	 * TYPE_RWA_BR423 door emulation.
	 */
	private final double TRANSPARENCY_MODE_TIMER = 3.0;	// seconds until the transparency mode is set active
	
	
	/**
	 * Volatile so that a change made by stop(), pause() or resume() on another thread is seen by
	 * the loop in run().
	 */
	private volatile boolean running = true;
	private volatile boolean paused = false;
	private final Object pauseLock = new Object();
	
	private String ip;
	private int port;
	
	private int vehicleType = -1;
	/**
	 * Counts loop passes, matched or not: pass 0 only sleeps, every tenth pass re-checks the
	 * vehicle, and a wrap to a negative value stops the reader.
	 */
	private int passCount = 0;
	
	/**
	 * Each id stays -1 until setVehicleData resolves it; doorModeCtrlId is only resolved for
	 * TYPE_RWA_BR423.
	 */
	private int doorsLeftStateCtrlId = -1;
	private int doorsRightStateCtrlId = -1;
	private int doorModeCtrlId = -1;
	private int doorL1CtrlId = -1;
	private int doorL2CtrlId = -1;
	private int doorL3CtrlId = -1;
	private int doorR1CtrlId = -1;
	private int doorR2CtrlId = -1;
	private int doorR3CtrlId = -1;
	private int speedCtrlId = -1;
	
	/**
	 * Last values read from the bridge; for TYPE_RWA_BR423, doorL1State and doorR1State are
	 * instead set by run() itself to emulate door feedback.
	 */
	private double doorsLeftState = -1;
	private double doorsRightState = -1;
	private double doorL1State = -1;
	private double doorL2State = -1;
	private double doorL3State = -1;
	private double doorR1State = -1;
	private double doorR2State = -1;
	private double doorR3State = -1;
	
	private double speedState = -1;
	
	/**
	 * Current state as one of the monitor's DOOR_STATE_* codes, recomputed on every matched pass.
	 */
	private int doorMonitorState;
	/**
	 * State at the end of the previous pass, compared with doorMonitorState so each state is drawn
	 * once, on entry.
	 */
	private int lastDoorMonitorState;
	/**
	 * State as seen by the previous pass's read section, before that pass's transitions; the
	 * TYPE_RWA_BR423 branch uses it to spot the first pass in an open state.
	 */
	private int lastDoorMonitorStateInCtrlReadSection;
	
	/**
	 * Each timer pair works alike: -1 means not armed, otherwise the duration in seconds, with the
	 * start stamp taken when it was armed; expiry is when now minus 1000 times the duration
	 * exceeds the start in milliseconds.
	 */
	private double zp9Timer = -1;
	private Timestamp zp9TimerStart = null;

	/**
	 * Armed on the first moving pass with both releases off; expiry switches to the transparent
	 * state.
	 */
	private double transparencyModeTimer = -1;
	private Timestamp transparencyModeTimerStart = null;

	/**
	 * Close delays of the TYPE_RWA_BR423 door emulation, one per side, clearing doorL1State or
	 * doorR1State when they expire.
	 */
	private double doorsLeftCloseTimer = -1;
	private Timestamp doorsLeftCloseTimerStart = null;

	private double doorsRightCloseTimer = -1;
	private Timestamp doorsRightCloseTimerStart = null;
	
	private String locoName;
	private RwControlValueHandler ctrlValues;

	TtbDoorStateMonitor monitor;
	private TsBridgeSender sender;
	
	/**
	 * True once a recognised loco was read; gates the per-pass reads and picks the one-second
	 * rather than five-second sleep.
	 */
	private boolean vehicleMatching;
	private boolean debug;
	
	public TtbDoorStateReader(String ip, int port, TtbDoorStateMonitor monitor) throws UnknownHostException, IOException, ClassNotFoundException {
		super();
		this.ip = ip;
		this.port = port;
		this.locoName = "";
		this.debug = false;
		// All three state copies start at DOOR_STATE_NOT_DEFINED, which no draw branch tests for,
		// so the first real state computed is drawn.
		this.doorMonitorState = monitor.DOOR_STATE_NOT_DEFINED;
		this.lastDoorMonitorState = monitor.DOOR_STATE_NOT_DEFINED;
		this.lastDoorMonitorStateInCtrlReadSection = monitor.DOOR_STATE_NOT_DEFINED;
		this.vehicleType = 0;
		this.vehicleMatching = false;
		this.monitor = monitor;
		
		// The sender is built once here and shared by every pass until stop() closes it; it starts
		// with debug off because debug was just set false.
		this.sender = new TsBridgeSender(this.ip, this.port, this.TTB_DSI_CLIENT_NAME, this.debug);
		// Stamping now gives every timer a non-null start, although each timer stamps again when
		// it is armed.
		this.zp9TimerStart = new Timestamp(System.currentTimeMillis());
		this.transparencyModeTimerStart = new Timestamp(System.currentTimeMillis());
		this.doorsLeftCloseTimerStart = new Timestamp(System.currentTimeMillis());
		this.doorsRightCloseTimerStart = new Timestamp(System.currentTimeMillis());
	}

	@Override
	public void run() 
	{
		while(this.running)
		{
			//reading the train states can be paused
			synchronized (pauseLock) {
                
                if (!this.running) { // may have changed while waiting to
                    // synchronize on pauseLock
                    break;
                }
                
                if (this.paused) {
                    try {
						this.pauseLock.wait(); // will cause this Thread to block until 
                        // another thread calls pauseLock.notifyAll()
                        // Note that calling wait() will 
                        // relinquish the synchronized lock that this 
                        // thread holds on pauseLock so another thread
                        // can acquire the lock to call notifyAll()
                    } catch (InterruptedException ex) {
                        // An interrupt while paused ends the loop, whereas an interrupt during the
                        // sleep below is only printed.
                        break;
                    }
                    if (!running) { // running might have changed since we paused
                        break;
                    }
                }
            }

			//set global parameters
			if(this.passCount > 0)
			{
				// An empty name means no vehicle is recognised yet or the last one stopped
				// matching; such a pass only runs setup, and reading starts on the next pass.
				if(this.locoName.equalsIgnoreCase(""))
				{
					this.debugPrint("Setup");
					this.setVehicleData();
				}
				else if(this.vehicleMatching) // this function will performed after finished setup startup data 
				{
					// Re-checks the vehicle on passes 10, 20, 30 and so on; if it stopped
					// matching, the rest of this pass still runs with the ids already held, and
					// the next pass falls back to setup.
					if((this.passCount % 10) == 0) 
			    	{
						this.setVehicleData();
			    	}
			    	
			    	// Release values: below, 0 counts as off, 1 as on, and anything strictly
			    	// between as a signal still changing.
			    	doorsLeftState = this.sender.getControllerValue(this.doorsLeftStateCtrlId, 0);
			    	doorsRightState = this.sender.getControllerValue(this.doorsRightStateCtrlId, 0);
			    	
			    	if(this.vehicleType == this.TYPE_TTB_S_BAHN_BERLIN_481 || this.vehicleType == this.TYPE_TTB_S_BAHN_BERLIN_483)
			    	{
			    		// For TYPE_TTB_S_BAHN_BERLIN_481/483 the six per-door values are refreshed
			    		// only in the three ALL_CLOSED states, where the ZP9 step needs all of
			    		// them at 0.
			    		if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED)
				    	{
			    			doorL1State = this.sender.getControllerValue(this.doorL1CtrlId, 0);
					    	doorL2State = this.sender.getControllerValue(this.doorL2CtrlId, 0);
					    	doorL3State = this.sender.getControllerValue(this.doorL3CtrlId, 0);
					    	doorR1State = this.sender.getControllerValue(this.doorR1CtrlId, 0);
					    	doorR2State = this.sender.getControllerValue(this.doorR2CtrlId, 0);
					    	doorR3State = this.sender.getControllerValue(this.doorR3CtrlId, 0);
				    	}
			    		
				    	speedState = this.sender.getControllerValue(this.speedCtrlId, 0);
				    	
				    	this.debugPrint("Read door state left/right: " + doorsLeftState + " / " + doorsRightState);
			    	} 
			    	else if(this.vehicleType == this.TYPE_RWA_BR423)
			    	{
			    		// BR 423: door release and door mode controls set the door states
			    		double doorReleaseValue = this.sender.getControllerValue(this.doorL1CtrlId, 0);
			    		// With doorMode 1 the open-state emulation below is reasserted on every
			    		// pass rather than only on entry.
			    		double doorMode = this.sender.getControllerValue(this.doorModeCtrlId, 0);
			    		
			    		// doorMonitorState here still holds the state from the end of the previous
			    		// pass and lastDoorMonitorStateInCtrlReadSection the one before it, so the
			    		// first test holds only on the first pass after entering LEFT_SIDE_OPEN.
			    		if(doorReleaseValue == 1)
			    		{
			    			if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_SIDE_OPEN && this.lastDoorMonitorStateInCtrlReadSection != this.monitor.DOOR_STATE_LEFT_SIDE_OPEN) // left door open
			    			{
			    				this.doorL1State = 1;
			    			}
			    			else if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_SIDE_OPEN && doorMode == 1) // left light color
			    			{
			    				this.doorL1State = 1;
			    			}
			    		}
			    		if(doorReleaseValue == 1)
			    		{
			    			if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN && this.lastDoorMonitorStateInCtrlReadSection != this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN) // right door open
			    			{
			    				// Any nonzero value here keeps the ZP9 condition below from being
			    				// met until the close timer clears it.
			    				this.doorR1State = 2;
			    			}
			    			else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN && doorMode == 1) // right light color
			    			{
			    				this.doorR1State = 2;
			    			}
			    		}
			    		if(doorReleaseValue == 1)
			    		{
			    			if((this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN && this.lastDoorMonitorStateInCtrlReadSection != this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN) || (this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN && doorMode == 1)) // right, left door open
			    			{
			    				this.doorL1State = 1;
			    				this.doorR1State = 2;
			    			}
			    		}
			    		
			    		// Closing half of the emulation: L2, L3, R2 and R3 are zeroed on every
			    		// closed pass, while L1 and R1 are zeroed only after a 3 s close delay
			    		// with the release at 0. Example: armed at 20000 ms, a pass at 23001 ms
			    		// gives 23001 - 3000 = 20001 > 20000, so doorL1State becomes 0 and the
			    		// timer returns to -1, about three one-second passes after arming.
			    		if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED)
				    	{
			    			// In RIGHT_ALL_CLOSED this left timer does not run, so doorL1State
			    			// keeps its value.
			    			if((this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED) && doorReleaseValue == 0) // left doors and side closed
			    			{
			    				if(this.doorsLeftCloseTimer == -1)
					    		{
					    			this.doorsLeftCloseTimer = this.TRANSPARENCY_MODE_TIMER;
					    			this.doorsLeftCloseTimerStart = new Timestamp(System.currentTimeMillis());
					    		}
					    		else
					    		{
					    			Timestamp now = new Timestamp (System.currentTimeMillis());
									
									if((now.getTime()-(1000*this.doorsLeftCloseTimer)) > this.doorsLeftCloseTimerStart.getTime()) // left side closed after timer
					    			{
					    				this.doorsLeftCloseTimer = -1;
					    				this.doorL1State = 0;
					    			}
					    		}
			    			}
			    			
			    			this.doorL2State = 0;
			    			this.doorL3State = 0;
			    			
			    			if((this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED || this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED) && doorReleaseValue == 0) // right doors and side closed
			    			{
			    				if(this.doorsRightCloseTimer == -1)
					    		{
					    			this.doorsRightCloseTimer = this.TRANSPARENCY_MODE_TIMER;
					    			this.doorsRightCloseTimerStart = new Timestamp(System.currentTimeMillis());
					    		}
					    		else
					    		{
					    			Timestamp now = new Timestamp (System.currentTimeMillis());
									
									if((now.getTime()-(1000*this.doorsRightCloseTimer)) > this.doorsRightCloseTimerStart.getTime()) // right side closed after timer
					    			{
					    				this.doorsRightCloseTimer = -1;
					    				this.doorR1State = 0;
					    			}
					    		}
			    			}
			    			
			    			this.doorR2State = 0;
			    			this.doorR3State = 0;
			    		}
			    		
			    		this.speedState = this.sender.getControllerValue(this.speedCtrlId, 0);
				    	
				    	this.debugPrint("Read door state left/right: " + doorsLeftState + " / " + doorsRightState);
			    	}
			    	
			    	// Recorded before the transitions below, so the next pass's read section sees
			    	// this pass's starting state.
			    	this.lastDoorMonitorStateInCtrlReadSection = this.doorMonitorState;
			    	
			    	if(doorsLeftState == 0 && doorsRightState == 0)
			    	{
			    		// Absolute value so movement in either direction counts as moving.
			    		if(Math.abs(this.speedState) > 0.1)
			    		{
			    			// Moving collapses every other state, including a ZP9 wait in
			    			// progress, to NO_DOORS_OPEN, but keeps TRANSPARENT.
			    			if(this.doorMonitorState != this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT) 
			    			{
			    				this.doorMonitorState = this.monitor.DOOR_STATE_NO_DOORS_OPEN; // all doors close
			    			}
			    			
			    			// Example: armed at 50000 ms, a later moving pass at 53001 ms gives
			    			// 53001 - 3000 = 50001 > 50000, so the state becomes TRANSPARENT;
			    			// further moving passes re-arm the timer and only set the same state
			    			// again.
			    			if(this.transparencyModeTimer == -1)
				    		{
				    			this.transparencyModeTimer = this.TRANSPARENCY_MODE_TIMER;
				    			this.transparencyModeTimerStart = new Timestamp(System.currentTimeMillis());
				    		}
				    		else
				    		{
				    			Timestamp now = new Timestamp (System.currentTimeMillis());
								
								if((now.getTime()-(1000*this.transparencyModeTimer)) > this.transparencyModeTimerStart.getTime()) // sichtblende set transparent
				    			{
				    				this.transparencyModeTimer = -1;
				    				this.doorMonitorState = this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT;
				    			}
				    		}
			    		}
			    		else
			    		{
			    			// Standing: the next movement counts its 3 s anew.
			    			this.transparencyModeTimer = -1;
			    			// A side-open state moves to its ALL_CLOSED form here; the else-if
			    			// chain skips the ZP9 test on this pass, so ZP9 can start on the next
			    			// pass at the earliest.
			    			if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_SIDE_OPEN) 
			    			{
				    			// wait for zp9 pressure time
			    				this.doorMonitorState = this.monitor.DOOR_STATE_LEFT_ALL_CLOSED;
				    		}
			    			else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN)
			    			{
			    				// wait for zp9 pressure time
			    				this.doorMonitorState = this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED;
			    			}
			    			else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN)
			    			{
			    				// wait for zp9 pressure time
			    				this.doorMonitorState = this.monitor.DOOR_STATE_ALL_CLOSED;
			    			}
			    			else if( this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_ALL_CLOSED ||  this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED ||  this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED)
			    			{
			    				// All six per-door values must read 0; for TYPE_RWA_BR423 this
			    				// waits for both close timers to clear doorL1State and
			    				// doorR1State.
			    				if(this.doorL1State == 0 && this.doorL2State == 0 && this.doorL3State == 0 && this.doorR1State == 0 && this.doorR2State == 0 && this.doorR3State == 0)
			    				{
			    					this.doorMonitorState = this.monitor.DOOR_STATE_ZP9_PRESSURE_TIME;
				    				this.zp9TimerStart = new Timestamp(System.currentTimeMillis());
				    				// Example: Math.random() returning 0.25 gives 0.5 + 0.25 * 2.0
				    				// = 1.0 s of ZP9 wait.
				    				this.zp9Timer = ZP9_TIMER_MIN + (Math.random() * (ZP9_TIMER_MAX - ZP9_TIMER_MIN));
			    				}
			    			}
			    			// On the pass that enters ZP9 the start was just stamped, so expiry is
			    			// found on a later pass; standing still is required throughout, since
			    			// a moving pass leaves this state.
			    			if(this.doorMonitorState == this.monitor.DOOR_STATE_ZP9_PRESSURE_TIME && this.zp9Timer > 0)
			    			{
			    				Timestamp now = new Timestamp (System.currentTimeMillis());

			    				if((now.getTime()-(1000*this.zp9Timer)) > this.zp9TimerStart.getTime()) //ZP9 pressure ok
			    				{
			    					this.zp9Timer = -1;
			    					this.doorMonitorState = this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_OPAQUE;
			    				}
			    			}
			    			else if(this.doorMonitorState == this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT)
			    			{
			    				this.doorMonitorState = this.monitor.DOOR_STATE_NO_DOORS_OPEN; // all doors close
			    			}
			    		}
			    	}
			    	else if((doorsLeftState > 0 && doorsLeftState < 1) || (doorsRightState > 0 && doorsRightState < 1))
			    	{
			    		// do nothing on rising/falling signals
			    	}
			    	else if(doorsLeftState == 1 && doorsRightState == 0)
			    	{
			    		this.doorMonitorState = this.monitor.DOOR_STATE_LEFT_SIDE_OPEN; // left open
			    	}
			    	else if(doorsLeftState == 0 && doorsRightState == 1)
			    	{
			    		this.doorMonitorState = this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN; // right open
			    	}
			    	else if(doorsLeftState == 1 && doorsRightState == 1)
			    	{
			    		this.doorMonitorState = this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN; // left & right open
			    	}
			    	else
			    	{
			    		this.doorMonitorState = this.monitor.DOOR_STATE_NO_DOORS_OPEN; // invalid positions
			    	}
					
					// Draws only on a change of state; an IOException is printed, and since
					// lastDoorMonitorState is still updated below, a failed draw is not repeated
					// until the state changes again.
					try {
						if(this.doorMonitorState == this.monitor.DOOR_STATE_NO_DOORS_OPEN && this.lastDoorMonitorState != this.monitor.DOOR_STATE_NO_DOORS_OPEN)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_NO_DOORS_OPEN);	// no doors open
						}
						else if(this.doorMonitorState ==this.monitor. DOOR_STATE_LEFT_SIDE_OPEN && this.lastDoorMonitorState != this.monitor.DOOR_STATE_LEFT_SIDE_OPEN)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_LEFT_SIDE_OPEN);	// left doors are open
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN && this.lastDoorMonitorState != this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_RIGHT_SIDE_OPEN);	// right doors are open
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN && this.lastDoorMonitorState != this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_RIGHT_LEFT_SIDE_OPEN);	// left and right doors are open
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_LEFT_ALL_CLOSED && this.lastDoorMonitorState != this.monitor.DOOR_STATE_LEFT_ALL_CLOSED)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_LEFT_ALL_CLOSED);	// left doors and side are closed
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED && this.lastDoorMonitorState != this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_RIGHT_ALL_CLOSED);	// right doors and side are closed
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_ALL_CLOSED && this.lastDoorMonitorState != this.monitor.DOOR_STATE_ALL_CLOSED)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_ALL_CLOSED);	// all doors are closed
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_ZP9_PRESSURE_TIME && this.lastDoorMonitorState != this.monitor.DOOR_STATE_ZP9_PRESSURE_TIME)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_ZP9_PRESSURE_TIME);	// ZP9 pressure time
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_OPAQUE && this.lastDoorMonitorState != this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_OPAQUE)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_OPAQUE);	// all doors are closed and side is opaque
						}
						else if(this.doorMonitorState == this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT && this.lastDoorMonitorState != this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT)
						{
							this.monitor.drawDoorState(this.monitor.DOOR_STATE_ALL_DOORS_CLOSED_IS_TRANSPARENT);	// all doors are closed and side is transparent
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					this.lastDoorMonitorState = this.doorMonitorState;
				}
			}
			// Incremented on every pass, including unmatched and setup passes.
			this.passCount++;
			
			//wait: one second for a matching vehicle, otherwise five seconds
			try {
				if(this.vehicleMatching)
				{
					// An interrupt here is only printed and the loop carries on, so ending the
					// thread goes through stop().
					Thread.sleep(1000);
				}
				else
				{
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The wrap happens after 2147483647 increments, about 68 years at one pass per second.
			if(this.passCount < -1) // only after the counter has overflowed
			{
				try {
					this.stop();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
	
	/**
	 * running is cleared before resume() so that a thread woken from pauseLock finds it false and
	 * leaves the loop; a thread mid-pass leaves at its next check of running.
	 */
	public void stop() throws IOException
	{
		running = false;
		this.sender.closeConection();
		
		this.resume(); // ensure that the Thread stop working
	}
	
	/**
	 * Sets the flag without the lock; it takes effect at the top of the next loop iteration, so
	 * the current pass and its sleep finish first.
	 */
	public void pause()
	{
		paused = true;
	}
	
	public void resume()
	{
        // notifyAll must be called while holding pauseLock's monitor, and clearing paused under
        // the same lock means the waiting thread sees it once it reacquires the lock.
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll(); // wake up blocking thread
        }	
	}
	
	/**
	 * Reads the current loco name and sets up the control ids when it matches a known vehicle. A
	 * non-matching vehicle clears vehicleMatching and the name, so run() stops polling and reads
	 * the name again in its set-up pass until a known vehicle returns.
	 */
	private void setVehicleData()
	{
		// A "-1" reply leaves every field, vehicleMatching included, as it was.
		String ln = this.sender.getLocoName();
		
		if(!ln.equalsIgnoreCase("-1"))
		{
			if(this.filterEngines(ln))
			{
				this.vehicleMatching = true;
				this.debugPrint("Loco Name read: " + ln);
						
				// Ids are rebuilt only when the name changed, ignoring case, so the periodic
				// re-check of the same vehicle costs a single name query.
				if(!this.locoName.equalsIgnoreCase(ln))
				{
					this.locoName = ln;				
									
					// Ids are resolved by control name from the list the bridge currently reports
					// for this vehicle.
					this.ctrlValues = new RwControlValueHandler(this.sender.getControlList());
							
					this.doorsLeftStateCtrlId = this.ctrlValues.getIdOfControlValue(this.DOORS_OPEN_CLOSE_LEFT_CTRL_VAL);
					this.doorsRightStateCtrlId = this.ctrlValues.getIdOfControlValue(this.DOORS_OPEN_CLOSE_RIGHT_CTRL_VAL);
					
					// vehicleType was just set by filterEngines for this name.
					if(this.vehicleType == this.TYPE_TTB_S_BAHN_BERLIN_481 || this.vehicleType == this.TYPE_TTB_S_BAHN_BERLIN_483)
					{
						this.doorL1CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_L1_CTRL_VAL);
						this.doorL2CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_L2_CTRL_VAL);
						this.doorL3CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_L3_CTRL_VAL);
						this.doorR1CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_R1_CTRL_VAL);
						this.doorR2CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_R2_CTRL_VAL);
						this.doorR3CtrlId = this.ctrlValues.getIdOfControlValue(this.DOOR_R3_CTRL_VAL);
						
						this.speedCtrlId = this.ctrlValues.getIdOfControlValue(this.SPEED_CTRL_VAL);
					}
					else if(this.vehicleType == this.TYPE_RWA_BR423)
					{
						// All six door ids resolve from RWA_BR423_DOOR_LEFT_CTRL; run() reads only
						// doorL1CtrlId, as the release value.
						this.doorL1CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						this.doorL2CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						this.doorL3CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						this.doorR1CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						this.doorR2CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						this.doorR3CtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_LEFT_CTRL);
						
						this.speedCtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_SPEED_CTRL);
						this.doorModeCtrlId = this.ctrlValues.getIdOfControlValue(this.RWA_BR423_DOOR_MODE_CTRL);
						
						// These two emulated values start at 0 so that the ZP9 condition can be
						// met before any door was opened.
						this.doorL1State = 0;
						this.doorR1State = 0;
					}
					
					this.debugPrint("Lese Control-Value-IDs neu aus: " +
							"DoorOpenCloseLeft=" + this.doorsLeftStateCtrlId + 
							" / " +
							"DoorsOpenCloseRight=" + this.doorsRightStateCtrlId +
							" / " +
							"DoorL1=" + this.doorL1CtrlId + 
							" / " +
							"DoorL2=" + this.doorL2CtrlId + 
							" / " +
							"DoorL3=" + this.doorL3CtrlId + 
							" / " +
							"DoorR1=" + this.doorR1CtrlId + 
							" / " +
							"DoorR2=" + this.doorR2CtrlId + 
							" / " +
							"DoorR3=" + this.doorR3CtrlId +
							" / " +
							"TachoKmh=" + this.speedCtrlId);
				}
			}
			else
			{
				// Clearing the name sends run() back to setup on every following pass; vehicleType
				// keeps its last value until a new name matches.
				this.vehicleMatching = false;
				this.locoName = "";
				
				this.debugPrint("Loco Name read - wait for matching vehicle: " + ln);
			}
		}
	}
	
	/**
	 * Matches the full name exactly and case-sensitively, unlike the case-insensitive name
	 * comparisons elsewhere; a match sets vehicleType as a side effect, and an unknown name
	 * returns false and leaves vehicleType unchanged.
	 */
	private boolean filterEngines(String locoName)
	{
		switch (locoName) 
		{
			// Loks:
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_B_GTO_M" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_B_GTO_Stg" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_M" :
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_Stg" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_B_GTO" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_B_IGBT" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_B_GTO" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_B" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_A_GTO" : 
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_A_IGBT" :
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_A_GTO" :
			case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_A" :
				this.vehicleType = this.TYPE_RWA_BR423;
				return true;

			// Mag auf Ring
			case "virtualTracks.:.Ringbahn.:.TTB BR 483-A Ring" :
			case "virtualTracks.:.Ringbahn.:.TTB BR 483-B Ring" :
			case "virtualTracks.:.Ringbahn.:.TTB BR 484-A Ring" :
			case "virtualTracks.:.Ringbahn.:.TTB BR 484-D Ring" :
			// BR 483 Ungrund			
			case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-A" :
			case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-B" :
			case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 484-A" :
			case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 484-D" :
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-A EP \"Ich Bins\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-A EP \"Komplett\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-B EP \"Ich Bins\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-B EP \"Komplett\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-A EP" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-B EP" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-A EP" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-D EP" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 004-A EP \"Ideenzug\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 003-A EP \"Ich Bins\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 003-D EP \"Ich Bins\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 085-A EP \"Komplett\"" : 
			case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 085-D EP \"Komplett\"" : 
				this.vehicleType = this.TYPE_TTB_S_BAHN_BERLIN_483;
				return true;
			// BR 481 Ungrund		
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 1/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 2/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 3/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 4/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 1/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 2/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 3/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 4/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 1/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 2/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 3/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 4/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 1/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 2/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 3/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 4/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 1/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 2/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 3/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 4/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 1/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 2/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 3/4" : 
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 4/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fu\u00dfball 1/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fu\u00dfball 2/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fu\u00dfball 3/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fu\u00dfball 4/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 1/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 2/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 3/4" :
			case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 4/4" :
				this.vehicleType = this.TYPE_TTB_S_BAHN_BERLIN_481;
				return true;
			default : return false;
		}
	}
	
	/**
	 * Prints only while debug is on, which setDebug can change at any time.
	 */
	private void debugPrint(String msg)
	{
		if(this.debug)
			System.out.println("DEBUG: " + msg);
	}
	
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Forwards the flag to the sender so that its output follows the same switch.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
		if(this.sender != null)
		{
			this.sender.setDebug(debug);
		}
	}
}
