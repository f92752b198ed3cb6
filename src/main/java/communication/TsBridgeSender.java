package communication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Diese Klasse stellt die Verbindung zum TS Bridge ServerPlugin her.
 * Dabei werden Methoden zum Senden von Kommandos bereit gestellt.
 *
 */
public class TsBridgeSender  {

	/**
	 * TSC Server Fehlermeldungen
	 */
	public final String TS_CONDUCTOR_ERROR_1 = "1;Unknown Function;<ERR>";
	public final String TS_CONDUCTOR_ERROR_2 = "2; No parameter brackets;<ERR>";
	public final String TS_CONDUCTOR_ERROR_3 = "3;Wrong count of parameters;<ERR>";
	public final String TS_CONDUCTOR_ERROR_4 = "4;Invalid Clientname;<ERR>";

	/**
	 * TSC Server Meldungen
	 */
	public final String TS_CONDUCTOR_INFO_1 = "1;Loco changed, stopping Polling;<MSG>";
	public final String TS_CONDUCTOR_INFO_2 = "2;Polling stop request, stopping Polling;<MSG>";

	/**
	 * Verschiedene TS Bridge Server Variablen
	 */
	private final String TS_BRIDGE_IP = "192.168.178.99";
	private final int    TS_BRIDGE_PORT = 47812;

    /**
     * Read timeout in milliseconds; a read waiting longer than 5000 ms throws
     * SocketTimeoutException, which getAnswerString turns into "-1".
     */
    private final int TS_BRIDGE_SOCKET_TIMEOUT = 5000;
    /**
     * An answer has no end mark: it is complete once no more bytes follow within this many
     * milliseconds.
     */
    private final int TS_BRIDGE_ANSWER_GAP = 50;
	private final String TS_BRIDGE_CLIENT_NAME = "TTB Controller";
	private final String TS_BRIDGE_CMD_END = "<END>";

	private final String TS_BRIDGE_SET_CLIENT_NAME = "SetClientName";
	private final String TS_BRIDGE_GET_LOCO_NAME = "GetLocoName";
	private final String TS_BRIDGE_GET_CTRL_LIST = "GetControllerList";
	private final String TS_BRIDGE_SET_CTRL_VALUE = "SetControllerValue";
	private final String TS_BRIDGE_GET_CTRL_VALUE = "GetControllerValue";
	private final String TS_BRIDGE_GET_CTRL_VALUE_ID = "GetControllerValueWithControllerID";

	/**
	 * Ip und Port des laufenden Simulators
	 */
	private String ip = TS_BRIDGE_IP;
	private int port = TS_BRIDGE_PORT;

	/**
	 * Name des Clients, unter dem auch ein Reconnect angemeldet wird
	 */
	private String clientName = TS_BRIDGE_CLIENT_NAME;

	/**
	 * Der Socket
	 */
	private Socket socket = null;

	/**
	 * Der Output Stream
	 */
	private OutputStream output;

	/**
	 * Socket Writer
	 */
	private PrintWriter writer;

	/**
	 * Reader vom Server
	 */
	DataInputStream in;
	BufferedInputStream inBs;
	BufferedReader reader;

	private boolean debug;


	/**
	 * Konstruktor um Verbindung zum Simulator Server herzustellen.
	 *
	 * Mit IP und Port werden Senden und Empfangen gestartet.
	 *
	 * Dabei wird setClientName aufgerufen.
	 *
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 *
	 */
	public TsBridgeSender(String ip, int port) throws UnknownHostException, IOException, ClassNotFoundException {
		// Fields must be set before initTsBridgeSender, because it opens the socket with ip and
		// port.
		this.ip = ip;
		this.port = port;

		this.initTsBridgeSender(this.TS_BRIDGE_CLIENT_NAME);

		// Debug is set only after init, so output from the first SetClientName is never printed.
		debug = false;
	}

	/**
	 * Konstruktor um Verbindung zum Simulator Server herzustellen.
	 *
	 * Mit IP, Port und ClientName werden Senden und Empfangen gestartet.
	 *
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 *
	 */
	public TsBridgeSender(String ip, int port, String clientName) throws UnknownHostException, IOException, ClassNotFoundException {
		this.ip = ip;
		this.port = port;

		// Auf gueltigkeit von clientName ist zu achten <>!!
		this.initTsBridgeSender(clientName);

		debug = false;
	}

	/**
	 * Konstruktor um Verbindung zum Simulator Server herzustellen.
	 *
	 * Mit IP, Port, ClientName und debug Flag werden Senden und Empfangen gestartet.
	 *
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 *
	 */
	public TsBridgeSender(String ip, int port, String clientName, boolean debug) throws UnknownHostException, IOException, ClassNotFoundException {
		this.ip = ip;
		this.port = port;

		// Auf gueltigkeit von clientName ist zu achten <>!!
		this.initTsBridgeSender(clientName);

		this.debug = debug;
	}

	/**
	 * Fuehrt die eigentliche Initialisierung aus.
	 *
	 * Diese Methode ist fuer alle Konstruktoren dieser Klasse gleich.
	 * Wird in jedem Konstruktur aufgerufen, nach dem entsprechend
	 * des Konstruktors beliebige Parameter gesetzt wurden.
	 *
	 *
	 * @param clientName Name des Clients, der dann im Sim angezeigt wird
	 */
	private void initTsBridgeSender(String clientName) {

		this.clientName = clientName;
		try {
			// a lost connection is closed before the new one is made
			if (socket != null) socket.close();
			// Connection failures are caught and printed here, leaving writer null; the
			// constructor then returns normally and sendCommand retries later.
			socket = new Socket(ip, port);
			socket.setSoTimeout(TS_BRIDGE_SOCKET_TIMEOUT);

			in = new DataInputStream( new BufferedInputStream(socket.getInputStream()) );
			// Both readers wrap the same socket stream; answers are read only through in, and
			// reading through reader as well would split the data between two buffers.
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			output = socket.getOutputStream();
			// Autoflush only acts on println, so sendCommand flushes explicitly after print.
			writer = new PrintWriter(output, true);

			// den Client im Server setzen
			setClientName(clientName);

			} catch (UnknownHostException ex) {
			System.out.println("Server not found: " + ex.getMessage());
		} catch (IOException ex) {
			System.out.println("I/O error: " + ex.getMessage());
		}
	}

	/**
	 * Setzt den Client Namen des Users am Server.
	 *
	 * @param name Name des Clients, der dann im Sim angezeigt wird
	 */
	public void setClientName(String name) {

		try {
			// The name goes into the command without escaping, so brackets, ";" or "<END>" inside
			// it change the command.
			sendCommand(this.TS_BRIDGE_SET_CLIENT_NAME + "(" + name + ")");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gibt den derzeitigen Loconamen zurueck.
	 *
	 *
	 * @return der Name der derzeitigen Lok
	 */
	public String getLocoName() {

		try {
			// A result of 0 means the command could not be sent (no connection), and the caller
			// then gets "-1".
			int success = sendCommand(this.TS_BRIDGE_GET_LOCO_NAME + "()");

			//wenn Kommando Senden erfolgreich war, kommt anschliessend die entsprechende Antwort
			if (success > 0) {
				return getAnswerString();
			} else {
				return "-1";
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Reached only after an exception, so "" means failure while "-1" means not connected.
		return "";
	}

	/**
	 * Gibt einen String mit allen derzeit verfuegbaren Controls der Lok zurueck.
	 *
	 */
	public String getControlList() {

		try {
			int success = sendCommand(this.TS_BRIDGE_GET_CTRL_LIST + "()");

			//wenn Kommando Senden erfolgreich war, kommt anschliessend die entsprechende Antwort
			if (success > 0) {
				return getAnswerString();
			} else {

				return "-1";
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Setzt einen neuen Wert fuer ein Control am Server.
	 *
	 *
	 */
	public void setControllerValue(int controllerId, double controllerValue) {

		try {
			// The value is sent with a decimal comma, e.g. 0.75 becomes "0,75".
			sendCommand(this.TS_BRIDGE_SET_CTRL_VALUE + "(" + controllerId + ";" + formatDoubleToString(controllerValue) +")");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holt den Wert eines Controls vom Simulator Server zurueck.
	 *
	 */
	public double getControllerValue(int controllerId, int getType) {

		try {
			int success = sendCommand(this.TS_BRIDGE_GET_CTRL_VALUE + "(" + controllerId + ";" +getType + ")");

			//wenn Kommando Senden erfolgreich war, kommt anschliessend die entsprechende Antwort
			if (success > 0) {

				String value = getAnswerString();
				// "-1" after a timeout parses as -1.0; an error or info message of the server is no
				// value either and counts the same.
				if (!isNoErrorOrInfoAnswer(value)) {
					value = "-1";
				}
				return formatStringToDouble(value);
			} else {
				// Double.MIN_VALUE is the smallest positive double, not a negative number; callers
				// must compare against it exactly.
				return Double.MIN_VALUE;
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Sendet ein Kommando zum Server.
	 *
	 * Hie wird dann das <END>-Kommando angehaengt.
	 *
	 * Zum senden wird ein Printwriter verwendet.
	 *
	 */
	public int sendCommand(String command) throws UnknownHostException, IOException, ClassNotFoundException {

		if (writer != null)	{
									// No newline is sent; the server uses "<END>" to tell where a
									// command stops.
									writer.print(command + TS_BRIDGE_CMD_END);
									debugPrint("Send Command to TSC-TCP-Server: " + command + TS_BRIDGE_CMD_END);
									writer.flush();
									// PrintWriter hides write errors: the connection is lost, nothing
									// was sent, and the next command connects anew.
									if (writer.checkError()) {
										writer = null;
										return 0;
									}
									return 1;
		} else {
			try {
				debugPrint("retry to establish connection");
				// With writer null, the connection is rebuilt under the client name given to the
				// constructor.
				initTsBridgeSender(this.clientName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Recursion happens only when writer is now set, so it goes at most one level deep.
			if (writer == null)
				return 0;
			else
				return sendCommand(command);
		}
	}

	/**
	 * Schliesst die Verbindung
	 *
	 *
	 * @throws IOException
	 */
	public void closeConection() throws IOException {
		// Nothing is open when no connection could be made; a lost one has only its socket left.
		if (writer == null) {
			if (socket != null) socket.close();
			return;
		}
		writer.close();
		output.close();
		socket.close();
		in.close();

	}

	/**
	 * Holt eine Antwort vom Server ab.
	 *
	 * Es wird so lange gelesen, bis TS_BRIDGE_ANSWER_GAP ms lang nichts mehr kommt.
	 *
	 */
	private String getAnswerString() {
        try {
            byte[] messageByte = new byte[4096];
            // The bytes are decoded only once the answer is whole, so no UTF-8 character is split.
            ByteArrayOutputStream answerBytes = new ByteArrayOutputStream(4096);
            boolean end = false;
            while(!end) {
                int currentBytesRead = in.read(messageByte);
                // -1: the server has closed the connection
                if (currentBytesRead < 0) {
                    throw new EOFException("Connection closed by server");
                }
                answerBytes.write(messageByte, 0, currentBytesRead); //hier ist die Message
                // An answer split over several reads, or exactly one buffer long, goes on until no
                // more bytes follow within TS_BRIDGE_ANSWER_GAP ms.
                if (in.available() == 0) {
                    Thread.sleep(TS_BRIDGE_ANSWER_GAP);
                    end = (in.available() == 0);
                }
            }
            return answerBytes.toString(StandardCharsets.UTF_8);
        } catch (SocketTimeoutException ste) {
			debugPrint("No answer -> returning");
			return "-1";
		} catch (Exception e) {
            e.printStackTrace();
            // The connection is lost: no answer, and the next command connects anew.
            writer = null;
        }
        return "-1";
	}

	/**
	 * Answers are compared as whole strings, ignoring case, so an error text with extra characters
	 * around it counts as a normal answer.
	 */
	public boolean isNoErrorOrInfoAnswer(String answer) {
		if (answer.equalsIgnoreCase(TS_CONDUCTOR_ERROR_1)) {
			return false;
		} else if (answer.equalsIgnoreCase(TS_CONDUCTOR_ERROR_2)) {
			return false;
		} else if (answer.equalsIgnoreCase(TS_CONDUCTOR_ERROR_3)) {
			return false;
		} else if (answer.equalsIgnoreCase(TS_CONDUCTOR_ERROR_4)) {
			return false;
		} else if (answer.equalsIgnoreCase(TS_CONDUCTOR_INFO_1)) {
			return false;
		} else if (answer.equalsIgnoreCase(TS_CONDUCTOR_INFO_2)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * private Convert Methods
	 *
	 */
	private double formatStringToDouble (String d) {
		// Reverses the comma format, e.g. "0,75" gives 0.75.
		return new Double(d.replace(',','.'));
	}
	private String formatDoubleToString (double d) {
		return String.valueOf(d).replace('.',',');
	}

	/**
	 * private Debug Methods
	 *
	 */
	private void debugPrint(String msg) {
		if (debug)
			System.out.println("DEBUG: " + msg);
	}

	/**
	 * Debug Setter
	 *
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}


}
