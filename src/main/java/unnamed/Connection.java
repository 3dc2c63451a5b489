/*
 * Gives line-based text exchange over one socket. getIn reads one line per call, and send writes a
 * newline-terminated string and flushes it at once. The socket is either an accepted one or a
 * newly opened outgoing one with a read timeout, and both paths then build the same reader and
 * writer. Errors are printed, not thrown.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Connection {
	/**
	 * This read timeout is applied only by the outgoing-connection constructor. Accepted sockets
	 * keep blocking reads.
	 */
	private static int connectionTimeOut = 1000; //in mS
	private String ip;
	private int port;
	private Socket socket;
	private BufferedReader in;
	private OutputStreamWriter out;

	// CONNECTING SERVER TO A GIVEN CLIENT
	public Connection(Socket _socket){
		socket=_socket;
		InetAddress inet = socket.getInetAddress();
		ip=inet.toString().split("/")[1];
		port = socket.getPort();
		initializeBuffers();
	}
	
	//  CONNECTING TO A REMOTE SERVER
	public Connection(String _ip,int _port){
		ip=_ip;
		port=_port;
		try{
			socket = new Socket(ip, port);
			// readLine now gives up after 1000 ms without data, and getIn turns that into null.
			socket.setSoTimeout(connectionTimeOut);
		}
		catch(Exception e){
			System.err.println("[I DOESNT CREATE RITE SOCKET =(]\n"+e);
			e.printStackTrace();
		}
		initializeBuffers();
		
	}
	
	private synchronized void initializeBuffers(){
		try{
			InputStream inBuffer = socket.getInputStream();
			in = new BufferedReader(new InputStreamReader(inBuffer));
			out = new OutputStreamWriter(socket.getOutputStream());
		}
		catch(Exception e){
			System.err.println("[I DOESNT CREATE RITE SOCKET I/O BUFFER =(]\n"+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * True from successful socket creation until close sets the socket to null.
	 */
	public boolean isInitialized(){
		if(socket != null){
			return true;
		}
		else{
			return false;
		}
	}
	
	public synchronized void send(String out_){
		try{
			// The appended newline makes each message exactly one line for the peer's readLine.
			out.write(out_+"\n");
			
			out.flush();
		}
		catch(IOException ioe){
			System.err.println("[I DOESNT CAN TRANSMIT MSG TO "+ip+" =(]\n"+ioe);
		}
	}
	
	public String getIn(){
		String s=null;
		try{
		
			// Returns null at end of stream, on a read timeout or on an I/O error, so callers
			// cannot tell these cases apart. ClientMonitor treats null as the client having left.
			s = in.readLine();
		
		}
		catch(SocketTimeoutException ste){}
		catch(IOException ioe){
			System.err.println("[I DOESNT CAN RECV MSG FROM "+ip+" =(]\n"+ioe);
		}
		return s;
	}
	
	public synchronized void close(){
		try{
			socket.close();
			// Clearing the field makes isInitialized report false after a close.
			socket=null;
		}
		catch(Exception e){
			System.err.println("[I DOESNT CAN CLOSE TEH SOCKT]\n"+e);
		}
	}
	
	public static int getTimeout(){
		return connectionTimeOut;
	}
}
