package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/*
	Handle incoming messages from client and kick 
	client if some error is found or timeout exceeded
*/

public class ClientMonitor implements Runnable, ActionListener{
	/**
	 * Swing Timer fires on the event dispatch thread, not the monitor thread, after serverTimeOut
	 * ms without a restart.
	 */
	private Timer timer = new Timer(Server.serverTimeOut, this);
	private ClientInteraction client;
	private ClientsList clientsList;
	private boolean activated=true;
	
	
	public ClientMonitor(ClientInteraction _client, ClientsList _clientsList){
		client=_client;
		clientsList=_clientsList;
		System.out.println("monitoring inishializd on "+client.ip+"\n");
	}
	
	
	public void run(){
		//CLIENT AUTHENTIFICATION PHASE
		String line="";
		// Empty name means "not authenticated"; the loop repeats until a valid handshake brings a
		// free name.
		client.name="";
		while(client.name.equals("")){
			line = getIn();
			// Null: the client went away before joining.
			if(line == null){
				die();
				return;
			}
			String[] split = line.split(",");
			// Expects "HOHAI!! I IZ IN UR GAME, LISTENIN ON <port>, MAH NAYMZ <name>". The length
			// checks ensure port and name are non-empty, and a name with a comma gives four parts
			// and is refused.
			if(split.length==3
			   && split[0].equals("HOHAI!! I IZ IN UR GAME")
			   && split[1].length()>13
			   && split[1].substring(0, 13).equals(" LISTENIN ON ")
			   && split[2].length()>11
			   && split[2].substring(0, 11).equals(" MAH NAYMZ ")){
					try{
						// The port is parsed before the name is set; a bad port resets the name so
						// the loop asks again.
						client.port=Integer.parseInt(split[1].substring(13));
						client.name=split[2].substring(11);
						if(!clientsList.isNameAvailable(client.name)){
							client.send("ALL UR NAMZ R BELONG TO SUMONE ELSE!!!");
							client.name="";
						}
					}
					catch(NumberFormatException nfe){
						System.err.println("[SILLY STRING, U IZ NOT A INT, PORTS R FOR INT !!]\n"+nfe);
						client.unAuthentified();
						client.name="";
					}
			}
			else{
				client.unAuthentified();
			}
		}
		client.send("WELCUM "+client.name+", PREPARE YRSELF TO ENTER TEH TETRIS!!");
		System.out.println("new client ip r '"+client.ip+"' : "+client.port+" and name r '"+client.name+"'\n");
		// Only joined clients get broadcasts and count for tryStart.
		clientsList.newClient(client);
		
		//MESSAGES EVENT MONITORING PHASE
		timer.start();
		// Only a ping restarts the timer; chat does not, so a client must ping at least every
		// serverTimeOut ms.
		while(activated){
			line = getIn();
			// Null: the client closed its socket, or the timer kicked it and closed it.
			if(line == null){
				die();
			}
			else if(line.equals("I CAN HAZ A PONG?")){
				client.send("LOLYES");
				timer.restart();
			}
			else if(line.length() > 7 && line.substring(0, 7).equals("I SAYZ ")){
				clientsList.broadcast("WUT PPL SAYZ "+client.name+"\t"+line.substring(7));
			}
			else if(line.equals("ME CHOOSE TEH RED PILL, KTHXBYE") ){
				die();
			}
			else if(line.equals("I CAN HAZ A TETRIS!!!") ){
				if(!clientsList.tryStart(client)){
					client.notCompute();
				}
			}
			else if(!line.equals("")){
				client.notCompute();
			}
		}
	}
	
	/**
	 * client.die() removes the client from the list and closes the socket; stopping the timer
	 * afterwards keeps it from firing a second time. Runs once, whether the timer or the monitor
	 * thread calls it first.
	 */
	private synchronized void die(){
		if(!activated){
			return;
		}
		client.die();
		timer.stop();
		activated=false;
	}
	
	private String getIn(){
		return client.getIn();
	}

	//TIMER HANDLER
	public void actionPerformed(ActionEvent e){
		// Only our own timer kicks the client.
		if(e.getSource()==timer){
			System.out.println("-> i iz going to kik "+client.name+" koz i cannot haz a ping \n");
			die();
		}
	}
}
