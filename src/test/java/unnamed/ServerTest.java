package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * One test a server behaviour, through the server as Server.main starts it, over loopback.
 */
public class ServerTest {
	private static final String PING = "I CAN HAZ A PONG?";
	private static final String START = "I CAN HAZ A TETRIS!!!";
	private static final String LEAVE = "ME CHOOSE TEH RED PILL, KTHXBYE";
	private static final String WHO = "DUNNO WHO JOO IZ, WHO R U?";
	private static final String NOT_COMPUTE = "DOES NOT COMPUTE. WUT DYA MEEN?";
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final List<Connection> open = new ArrayList<Connection>();

	@BeforeClass
	public static void startServer(){
		System.setOut(new PrintStream(out, true));
		// Short enough for the kick test; every other test ends or pings within it.
		Server.serverTimeOut = 2000;
		Server.main(new String[0]);
	}

	/** Every client still open leaves, so the next test starts with an empty list. */
	@After
	public void leaveAll(){
		for(Connection c : open){
			if(c.isInitialized()){
				leave(c);
			}
		}
	}

	@Test
	public void startBindsPort4242AndAcceptsClients(){
		assertTrue(out.toString().contains("!!!! SERVR SOCKT INITIALIZASHUN COMPLETD !!!!"));
		assertTrue(out.toString().contains("mah port r : 4242"));
		join("first", 5001);
	}

	@Test
	public void busyPortAsksForAnotherOnStandardInput() throws IOException{
		int port = freePort();
		System.setIn(new ByteArrayInputStream((port+"\n").getBytes()));
		Server.main(new String[0]);
		assertTrue(out.toString().contains("I CAN HAZ PORT PLZ PLZ PLZ ?"));
		Connection c = connect(port);
		c.send(hello(5001, "elsewhere"));
		assertEquals(welcome("elsewhere"), c.getIn());
	}

	@Test
	public void joinSendsPlayersListToEveryJoinedClient(){
		Connection a = join("alice", 5001), b = connect(4242);
		b.send(hello(5002, "bob"));
		List<String> both = List.of("alice\t127.0.0.1:5001", "bob\t127.0.0.1:5002");
		assertEquals(both, players(b));
		assertEquals(both, players(a));
	}

	@Test
	public void refusedHandshakesMayBeRetried(){
		Connection c = connect(4242);
		for(String line : new String[]{"HOHAI!! I IZ IN UR GAME, LISTENIN ON 5001", hello("five", "x"), hello(5001, "a,b")}){
			c.send(line);
			assertEquals(line, WHO, c.getIn());
		}
		c.send(hello(5001, "retry"));
		assertEquals(welcome("retry"), c.getIn());
	}

	@Test
	public void takenNameIsRefused(){
		join("taken", 5001);
		Connection c = connect(4242);
		c.send(hello(5002, "taken"));
		assertEquals("ALL UR NAMZ R BELONG TO SUMONE ELSE!!!", c.getIn());
		c.send(hello(5002, "free"));
		assertEquals(welcome("free"), c.getIn());
	}

	@Test
	public void pingAnswersAndRestartsTheKickTimer() throws InterruptedException{
		Connection c = join("pinger", 5001);
		for(int i=0;i<2;i++){
			// Twice 1500 ms outlasts the 2000 ms timeout only when the first ping restarted it.
			Thread.sleep(1500);
			c.send(PING);
			assertEquals("LOLYES", await(c, "LOLYES"));
		}
	}

	@Test
	public void chatGoesToEveryJoinedClient(){
		Connection a = join("talker", 5001), b = join("hearer", 5002);
		a.send("I SAYZ hai 2 u");
		assertEquals("WUT PPL SAYZ talker\thai 2 u", await(a, "WUT PPL SAYZ"));
		assertEquals("WUT PPL SAYZ talker\thai 2 u", await(b, "WUT PPL SAYZ"));
	}

	@Test
	public void startGivesEveryClientTheSeedAndItsNeighboursInRingOrder(){
		Connection[] c = {join("one", 5001), join("two", 5002), join("three", 5003)};
		c[0].send(START);
		String seed = await(c[0], "SEED R ");
		assertNotNull(seed);
		int[][] neighbours = {{5003, 5002}, {5001, 5003}, {5002, 5001}};
		for(int i=0;i<3;i++){
			assertEquals(seed, i==0 ? seed : await(c[i], "SEED R "));
			assertEquals("U PLAYS WIF 127.0.0.1:"+neighbours[i][0]+" AT STARBOARD N 127.0.0.1:"+neighbours[i][1]+" AT LARBOARD", c[i].getIn());
		}
	}

	@Test
	public void onlyTheEarliestJoinedClientStillPresentMayStart(){
		Connection first = join("first", 5001), second = join("second", 5002);
		second.send(START);
		assertEquals(NOT_COMPUTE, await(second, NOT_COMPUTE));
		leave(first);
		second.send(START);
		assertNotNull(await(second, "SEED R "));
	}

	@Test
	public void leaveClosesTheSocketAndUpdatesTheOthers(){
		Connection leaver = join("leaver", 5001), stayer = join("stayer", 5002);
		long begin = System.currentTimeMillis();
		leave(leaver);
		assertTrue("closed before the read timeout", System.currentTimeMillis()-begin < Connection.getTimeout());
		assertEquals(List.of("stayer\t127.0.0.1:5002"), players(stayer));
		// A client that closes its socket without the leave line is dropped at once, not at the kick.
		Connection dropper = join("dropper", 5003);
		assertEquals(List.of("stayer\t127.0.0.1:5002", "dropper\t127.0.0.1:5003"), players(stayer));
		dropper.close();
		assertEquals(List.of("stayer\t127.0.0.1:5002"), players(stayer));
	}

	@Test
	public void clientWithoutPingIsKicked() throws InterruptedException{
		Connection stayer = join("stayer", 5002), idle = connect(4242);
		// Joined without the ping that join() sends, so only the timer started at joining runs.
		idle.send(hello(5001, "idle"));
		assertEquals(welcome("idle"), idle.getIn());
		Thread.sleep(1500);
		stayer.send(PING);
		assertEquals("LOLYES", await(stayer, "LOLYES"));
		assertEquals(List.of("stayer\t127.0.0.1:5002"), players(stayer));
	}

	@Test
	public void unknownLineDoesNotComputeAndEmptyLineIsIgnored(){
		Connection c = join("confused", 5001);
		c.send("I CAN HAZ CHEEZBURGER?");
		assertEquals(NOT_COMPUTE, await(c, NOT_COMPUTE));
		c.send("");
		c.send(PING);
		assertEquals("LOLYES", c.getIn());
	}

	@Test
	public void outgoingConnectionTalksTimesOutAndCloses() throws IOException{
		assertFalse(new Connection("127.0.0.1", freePort()).isInitialized());
		Connection c = join("caller", 5001);
		long begin = System.currentTimeMillis();
		assertNull(c.getIn());
		long waited = System.currentTimeMillis()-begin;
		assertTrue("null after the read timeout: "+waited, waited >= Connection.getTimeout()-100 && waited < Connection.getTimeout()+500);
		leave(c);
		assertFalse(c.isInitialized());
	}

	private Connection connect(int port){
		Connection c = new Connection("127.0.0.1", port);
		open.add(c);
		return c;
	}

	/**
	 * Joins on port 4242, checks the welcome, then pings: the monitor answers only once its
	 * players-list broadcast is sent, so clients joined one after another keep that order.
	 */
	private Connection join(String name, int port){
		Connection c = connect(4242);
		c.send(hello(port, name));
		assertEquals(welcome(name), c.getIn());
		c.send(PING);
		assertEquals("LOLYES", await(c, "LOLYES"));
		return c;
	}

	/** Sends the leave line, reads until the server closes the socket, then closes this end. */
	private static void leave(Connection c){
		c.send(LEAVE);
		for(int i=0;i<100 && c.getIn() != null;i++){
		}
		c.close();
	}

	private static String hello(Object port, String name){
		return "HOHAI!! I IZ IN UR GAME, LISTENIN ON "+port+", MAH NAYMZ "+name;
	}

	private static String welcome(String name){
		return "WELCUM "+name+", PREPARE YRSELF TO ENTER TEH TETRIS!!";
	}

	/** Skips lines until one starts with the prefix; null at the read timeout or end of stream. */
	private static String await(Connection c, String prefix){
		for(int i=0;i<100;i++){
			String line = c.getIn();
			if(line == null || line.startsWith(prefix)){
				return line;
			}
		}
		return null;
	}

	/** The "name\tip:port" lines of the next players list. */
	private static List<String> players(Connection c){
		List<String> lines = new ArrayList<String>();
		if(await(c, "PLAYERZ LIST R:") != null){
			for(String line = c.getIn(); line != null && !line.isEmpty(); line = c.getIn()){
				lines.add(line);
			}
		}
		return lines;
	}

	private static int freePort() throws IOException{
		try(ServerSocket probe = new ServerSocket(0)){
			return probe.getLocalPort();
		}
	}
}
