/*
 * Wraps one accepted client socket. It opens a Connection, records the peer's IP and starts a
 * low-priority ClientMonitor thread. That thread reads lines through getIn, replies through send
 * and fills in name and port during the join handshake. die takes the client out of the shared
 * ClientsList and then closes its connection.
 */
package unnamed;

import java.net.InetAddress;
import java.net.Socket;

/*
 * analyzes and verifies the request of a client to join the network
 * monitor the client's activities and report errors if any
 */

public class ClientInteraction {
	public String name = "unknown";
	public String ip;
	public int port;
	private Connection connection;
	private ClientsList clientsList;
	
	
	public ClientInteraction(Socket socket, ClientsList _clientsList){
		connection = new Connection(socket);
		clientsList = _clientsList;
		InetAddress inet = socket.getInetAddress();
		// InetAddress.toString() gives "hostname/literal-address", so the text after the slash is
		// the numeric IP.
		ip=inet.toString().split("/")[1];
		System.out.println("** i haz a new client request : ");
		ClientMonitor monitor = new ClientMonitor(this, clientsList);
		Thread monitorThread = new Thread(monitor);
		monitorThread.setName("MemeTris Server - Client monitor for ip "+ip);
		monitorThread.setPriority(Thread.MIN_PRIORITY);
		// The constructor returns as soon as the monitor thread is started, so the handshake never
		// holds up the accept loop.
		monitorThread.start();
	}
	
	public void die(){
		System.out.println("** "+name+" AZ LEFT TEH TETRIS =(\n");
		// Removing before closing lets the list broadcast the updated players list while this
		// socket is still open.
		clientsList.removeClient(this);
		connection.close();
	}
	
	/**
	 * Synchronized on this client, so the monitor's own replies and broadcasts sent from other
	 * clients' threads reach the connection one message at a time.
	 */
	public synchronized void send(String message){
		connection.send(message);
	}
	
	public void notCompute(){
		send("DOES NOT COMPUTE. WUT DYA MEEN?");
	}
	
	public void unAuthentified(){
		send("DUNNO WHO JOO IZ, WHO R U?");
	}
	
	public String getIn(){
		return connection.getIn();
	}
}
