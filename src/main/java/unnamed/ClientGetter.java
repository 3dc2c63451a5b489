/*
 * Accepts incoming connections forever and hands each accepted socket, with the shared
 * ClientsList, to a new ClientInteraction, which starts that client's own monitor thread.
 */
package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ClientGetter implements Runnable{
	private ServerSocket serverSocket;
	private ClientsList clientsList;
	
	public ClientGetter(ServerSocket _serverSocket, ClientsList _clientsList){
		serverSocket = _serverSocket;
		clientsList = _clientsList;
	}
	
	public void run(){
		System.out.println("!!!! I CAN HAZ CLIENTS NAOW PLZ PLZ PLZ !!!!");
		while(true){
			try{
				// accept() waits at most the timeout that Server.initialize sets on this socket,
				// 4000 ms. The SocketTimeoutException it then throws is an IOException, so the
				// empty catch swallows it and the loop accepts again.
				Socket incomingConnexion = serverSocket.accept();
				new ClientInteraction(incomingConnexion, clientsList);
			}
			catch(IOException ioe){
			}
		}
	}
}
