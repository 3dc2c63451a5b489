package unnamed;

import java.util.Random;
import java.util.Vector;

/*  TODO : change Vector<ClientInteraction> to Hash Table with key "name" */

public class ClientsList {
	
	/**
	 * Timers and monitor threads add and remove clients at any time, so the methods that walk it
	 * by index walk a copy.
	 */
	private Vector<ClientInteraction> clients = new Vector<ClientInteraction>();
	
	/**
	 * Linear scan with case-sensitive equals.
	 */
	public boolean isNameAvailable(String name){
		Vector<ClientInteraction> clients = new Vector<ClientInteraction>(this.clients);
		boolean free=true;
		for(int i=0;i<clients.size();i++){
			if(name.equals(clients.get(i).name)){
				free = false;
			}
		}
		return free;
	}
	
	public void newClient(ClientInteraction client){
		// Every join and leave sends the full list to everyone still in it.
		clients.add(client);
		broadcastPlayersList();
	}
	
	public void removeClient(ClientInteraction client){
		// A client that never joined leaves the list as it was.
		if(clients.remove(client)){
			broadcastPlayersList();
		}
	}
	
	public void broadcast(String message){
		Vector<ClientInteraction> clients = new Vector<ClientInteraction>(this.clients);
		for(int i=0;i<clients.size();i++){
			clients.get(i).send(message);
		}
	}
	
	public void broadcastPlayersList(){
		Vector<ClientInteraction> clients = new Vector<ClientInteraction>(this.clients);
		String list ="PLAYERZ LIST R:\r\n";
		for(int i=0;i<clients.size();i++){
			// One "name\tip:port" line per client, CRLF-terminated, after the header line.
			list += clients.get(i).name+"\t"+clients.get(i).ip+":"+clients.get(i).port+"\r\n";
		}
		broadcast(list);
	}
	
	/*	TODO : allow several instance of the game in the same time    */
		
	public boolean tryStart(ClientInteraction client){
		// Only the client at the head of the list can start the game, i.e. the earliest joined
		// still present.
		if(client.equals(clients.firstElement())){
			startGame();
			return true;
		}
		else{
			return false;
		}
	}
	
	private void startGame(){
		Random rand = new Random();
		String message = "TEH TETRIS WILL START SOON\n";
		//WARNING!!!! HARDCODED PIECE OF TOTAL CRAPE, REDO IT ACCORDING OT ZEN PRICIPLZ !!!
		message += "SEED R "+Math.abs(rand.nextInt()%32003)+"\r\n";
		Vector<ClientInteraction> clients = new Vector<ClientInteraction>(this.clients);
		int n=clients.size();
		for(int i=0;i<n;i++){
			// Ring order: previous client at starboard, next at larboard, wrapping. With n=3,
			// client 0 gets 2 and 1. With n=1 both are itself.
			ClientInteraction starboard = clients.get((i+n-1)%n);
			ClientInteraction larboard = clients.get((i+1)%n);
			String clientMessage=message;
			clientMessage+= "U PLAYS WIF "+starboard.ip+":"+starboard.port+" AT STARBOARD N ";
			clientMessage+= larboard.ip+":"+larboard.port+" AT LARBOARD";
			clients.get(i).send(clientMessage);
		}
	}
}
