/*
 * Drives example agents through a local ServerSocket that speaks the framework's wire format, one
 * XML message per 0-terminated frame. The tests check the login, how server messages are handed
 * on, the action replies, and messages between agents. play runs an agent's run on its own thread
 * and returns the frames the agent sent. The messaging tests call sendMessage and broadcastMessage
 * directly and poll with await, because delivery happens on other threads.
 */
package velrenex.agent.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.w3c.dom.Element;

import velrenex.agent.framework.AbstractAgent;
import velrenex.agent.framework.MessageContent;
import velrenex.agent.framework.Perception;
import velrenex.agent.framework.StringContent;

/**
 * An example agent's login, simulation, action requests and messages. A ServerSocket here plays the simulation server.
 */
public class ExampleAsyncAgentTest {

	/** An example agent that records what it is handed; its requests are answered without broadcasts. */
	static class Recorder extends ExampleAsyncAgent {
		/**
		 * Both lists can be written from the agent's run thread and from the threads that deliver
		 * messages, hence the synchronized wrappers.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final List<MessageContent> messages = Collections.synchronizedList(new ArrayList<MessageContent>());

		Recorder(String username) {
			super(username, "1");
		}

		@Override
		public void processLogIn() {
			calls.add("login");
		}

		@Override
		public void processSimulationStart(Element simulationStartElement, long servertime) {
			calls.add("start " + simulationStartElement.getAttribute("id") + " " + servertime);
		}

		@Override
		public void processSimulationEnd(Element simulationEndElement, long servertime) {
			calls.add("end " + simulationEndElement.getAttribute("score") + " " + servertime);
		}

		@Override
		public synchronized String processRequestAction(Perception perception) {
			return "down";
		}

		@Override
		public synchronized void onMessageReceived(MessageContent msg) {
			// Each delivery is recorded before the superclass handles it, so counts measure
			// deliveries, not what the agent keeps.
			messages.add(msg);
			calls.add(msg.toString());
			super.onMessageReceived(msg);
		}

		int count(String call) {
			// Collections.frequency iterates the list, and a synchronizedList must be locked by
			// hand while it is iterated.
			synchronized (calls) {
				return Collections.frequency(calls, call);
			}
		}
	}

	static String message(String type, String content) {
		// The fixed timestamp 11 is the servertime that the start and end calls expect.
		return "<message timestamp=\"11\" type=\"" + type + "\">" + content + "</message>";
	}

	static String request(int step, int id) {
		return message("request-action", "<perception id=\"" + id + "\" step=\"" + step + "\" posx=\"2\" posy=\"2\" deadline=\"99\">"
				+ "<cell x=\"0\" y=\"1\"><cow/></cell></perception>");
	}

	static final String OK = message("auth-response", "<authentication result=\"ok\"/>");

	/**
	 * Runs the agent against a server that reads its login, then sends the messages, reading a reply after
	 * each request; returns what the agent sent, once its run has returned.
	 */
	static List<String> play(AbstractAgent agent, String... messages) throws Exception {
		List<String> received = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back with getLocalPort.
		try (ServerSocket server = new ServerSocket(0)) {
			Thread thread = new Thread(() -> agent.run("localhost", server.getLocalPort()));
			thread.start();
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				// The agent's first frame is its auth-request, which it sends before reading
				// anything.
				received.add(read(in));
				for (String message : messages) {
					socket.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
					// A reply is read only after a request-action message, because reading after
					// any other message would block.
					if (message.contains("request-action"))
						received.add(read(in));
				}
			}
			// Closing the socket above makes the agent's receive reach end of stream and return
			// null, so run ends; the join allows 5 seconds.
			thread.join(5000);
			assertFalse("run returned", thread.isAlive());
		}
		return received;
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) > 0;)
			buffer.write(b);
		return buffer.toString(StandardCharsets.UTF_8);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, then checks once more so that a timeout
		// fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void logsInWithNameAndPasswordAndEndsWhenRefused() throws Exception {
		Recorder accepted = new Recorder("t2");
		String login = play(accepted, OK).get(0);
		assertTrue(login, login.contains("type=\"auth-request\"") && login.contains("username=\"t2\"") && login.contains("password=\"1\""));
		assertEquals(List.of("login"), accepted.calls);

		Recorder refused = new Recorder("t2refused");
		// After the refusal, run returns, so the sim-start is never handed on and no call is
		// recorded.
		play(refused, message("auth-response", "<authentication result=\"fail\"/>"), message("sim-start", "<simulation id=\"s\"/>"));
		assertEquals(List.of(), refused.calls);
	}

	@Test
	public void handsSimulationStartAndEndOnUntilBye() throws Exception {
		Recorder agent = new Recorder("t3");
		// bye ends run, so the second sim-start, s2, never appears.
		play(agent, OK, message("sim-start", "<simulation id=\"s1\"/>"), message("sim-end", "<sim-result score=\"9\"/>"),
				message("bye", ""), message("sim-start", "<simulation id=\"s2\"/>"));
		assertEquals(List.of("login", "start s1 11", "end 9 11"), agent.calls);
	}

	@Test
	public void answersEachRequestWithTheActionAndTheRequestId() throws Exception {
		// Frame 0 is the login and frame 1 is the answer to the request with id 7.
		String reply = play(new AgentB3("t4", "1"), OK, request(0, 7)).get(1);
		assertTrue(reply, reply.contains("type=\"action\"") && reply.contains("<action id=\"7\" type=\"down\"/>"));
	}

	@Test
	public void sendsACloneToTheAgentOfTheAddressOnly() throws Exception {
		Recorder sender = new Recorder("t6sender"), receiver = new Recorder("t6receiver");
		StringContent message = new StringContent("to receiver", 0);
		sender.sendMessage(message, "t6receiver");
		sender.sendMessage(new StringContent("to self", 0), "t6sender");
		await(() -> sender.count("to self") == 1 && receiver.count("to receiver") == 1);
		assertEquals(0, sender.count("to receiver"));
		// The receiver gets a different object from the one sent, with the same timestamp.
		assertNotSame(message, receiver.messages.get(0));
		assertEquals(0, receiver.messages.get(0).getTimestamp());
	}

	@Test
	public void broadcastsToEveryAgentAndTheSender() throws Exception {
		Recorder sender = new Recorder("t7sender"), other = new Recorder("t7other");
		sender.broadcastMessage(new StringContent("to all", 0));
		await(() -> sender.count("to all") == 1 && other.count("to all") == 1);
	}

	@Test
	public void dropsOlderStepsAndResendsLaterOnesUntilTheirStep() throws Exception {
		Recorder agent = new Recorder("t8");
		play(agent, OK, request(2, 1));
		// play has left simStep at 2. The test expects steps 1 and 2 to be delivered once each,
		// and step 3 at least three times.
		agent.sendMessage(new StringContent("old", 1), "t8");
		agent.sendMessage(new StringContent("now", 2), "t8");
		agent.sendMessage(new StringContent("later", 3), "t8");
		await(() -> agent.count("later") >= 3);
		assertEquals(1, agent.count("old"));
		assertEquals(1, agent.count("now"));

		// A second session logs in again and sets simStep to 3. After a 100 ms settle, the count
		// for later must stay the same over the next 200 ms.
		play(agent, OK, request(3, 2));
		Thread.sleep(100);
		int received = agent.count("later");
		Thread.sleep(200);
		assertEquals("kept once its step came", received, agent.count("later"));
	}
}
