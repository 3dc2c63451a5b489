/*
 * Starts the game server. It binds a listening socket on serverPort, prints the host's address and
 * name, and gives the socket, together with the single shared ClientsList, to a ClientGetter
 * thread. main returns after starting that non-daemon thread, which keeps the process running. If
 * binding fails, initialize asks for another port on standard input and calls itself again.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/*
 * Handle new connection and hands them to an individual monitor
 */
public class Server {
	
	private static int serverPort = 4242;
	/**
	 * Used both as the accept timeout and as the delay of each ClientMonitor's Swing Timer. A
	 * joined client that sends no ping within 4000 ms is kicked.
	 */
	public static int serverTimeOut = 4000; //in mS
	private static ServerSocket serverSocket;
	/**
	 * One list for every client, so all names, broadcasts and game starts go through the same
	 * instance.
	 */
	private static ClientsList clientsList = new ClientsList();
	private static BufferedReader userIn;

	public static void main(String args[]) {
		// Must be set before initialize, because its failure path reads the replacement port from
		// it.
		userIn = new BufferedReader(new InputStreamReader(System.in));
		initialize();
		ClientGetter getter = new ClientGetter(serverSocket, clientsList);
		Thread getterThread = new Thread(getter);
		getterThread.setName("MemeTris Server -  Client handler");
		getterThread.setPriority(Thread.MIN_PRIORITY);
		getterThread.start();
	}
	
	private static void initialize(){
		try{
			serverSocket = new ServerSocket(serverPort);
			// accept then returns every 4000 ms without a client, and ClientGetter ignores that
			// timeout and waits again.
			serverSocket.setSoTimeout(serverTimeOut);
			System.out.println("!!!! SERVR SOCKT INITIALIZASHUN COMPLETD !!!!");
			try{
				InetAddress host = InetAddress.getLocalHost();
				System.out.println("mah ip r : "+host.getHostAddress());
				System.out.println("mah namz r : "+host.getHostName());
			    System.out.println("mah port r : "+serverPort+"\n");
			}
			catch(UnknownHostException uhe){
				System.err.println("[O NOES ! I DOESNT KNOWZ HOST =(]\n"+uhe);
			}
		
	    }
	    catch(IOException ioe){
			System.out.println("NOES CAN SERVR SOCKT INITIALIZASHUN =( PERHAPZ ALL UR PORTZ "+serverPort+" R BELONG TO ANOTHER CASTL... TRY AGAIN !");
			try{
				System.out.println("I CAN HAZ PORT PLZ PLZ PLZ ? ");
				// A non-numeric line, or null at end of input, makes parseInt throw
				// NumberFormatException. This catch does not handle it, so it leaves initialize
				// and main.
				serverPort = Integer.parseInt(userIn.readLine());
			}
			catch(IOException e){
				System.out.println("I NO UNDERSTAND WHAT PORTZ I CAN HAZ =(");
			}
			// Retries with the newly read port, or with the same port if reading failed.
			initialize();
		}	
		
	}
}
