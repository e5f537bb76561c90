package velrenex.agent.framework;

import cz.agents.alite.communication.DefaultCommunicator;
import cz.agents.alite.communication.channel.CommunicationChannelException;
import cz.agents.alite.communication.channel.DirectCommunicationChannelAsync;
import cz.agents.alite.communication.protocol.simple.SimpleProtocol;

import org.w3c.dom.Element;

/**
 * This class represents an Agent that is actually ASynchronous. The Agent receives messages and processes them asynchronously.
 * 
 * This class has two methods the programmer needs to override:
 *   - processRequestAction    Same as on AbstractAgent, but receives a parsed Perception and returns the action
 *   - onMessageReceived       Runs asynchronously, every time an agent sends a message to this agent,
 *                             asynchronously from Server Received Request Actions 
 *   
 * The Agent can use this methods:
 *   - sendMessage             This is a simple sendMessage to one agent, to send messages to other agents
 *                             asynchronously, can be used anytime during the simulation
 *   - broadcastMessage        This is a simple broadcast sendMessage to all agents, just like the one above
 * 
 * 
 * If no advanced usage of treating the messages in a different way is needed, AbstractAgents should be used instead            
 *                             
 *
 */
public abstract class AbstractAsyncAgent extends AbstractAgent {

	private static String VELRENEX_PROTOCOL_NAME = "VelreNexProtocol";
	/**
	 * Passed as the receiver by broadcastMessage, so changing this value changes who gets every
	 * broadcast.
	 */
	private static String BROADCAST_ADDRESS = "*";

	/**
	 * The protocol used to send and receive messages, and the communicator it runs on.
	 */
	private SimpleProtocol comm;
	private DefaultCommunicator communicator;

	/**
	 * The class constructor, it needs two parameters to work.
	 * @param username The username to identify the agent and connect to the server
	 * @param password The password needed to log-in
	 */
	public AbstractAsyncAgent(String username, String password) {

		super(username,password);
		communicator = new DefaultCommunicator(username);
		try {
			// If adding the channel throws, only the stack trace is printed and the constructor
			// still goes on to build the protocol on this communicator.
			communicator.addChannel(new DirectCommunicationChannelAsync(communicator));
		} catch (CommunicationChannelException e) {
			e.printStackTrace();
		}

		// The protocol must be created after the channel is added, since it is built on this
		// communicator. Every received content is cast to MessageContent, so anything else sent
		// under this protocol name throws ClassCastException.
		comm = new SimpleProtocol(communicator, VELRENEX_PROTOCOL_NAME) {

			protected void processMessage(Object content) {
				onMessageReceivedPrivate((MessageContent)content);
			}
		};		
	}
	
	/** onMessageReceived is called when a message from another agent (or from itself) is received and must be
	 *  implemented by the user.
	 *  
	 * @param msg The new MessageContent received
	 */
    protected abstract void onMessageReceived(MessageContent msg);
	
    
    /**
     * Called by the protocol for every received message, asynchronously during the whole execution of the agent.
     * An agent can receive messages sent by itself as well as from other agents.
     * @param msg
     */
	protected void onMessageReceivedPrivate(MessageContent msg){
		// This runs on the protocol's delivery thread and may overlap processRequestAction, so
		// state shared between the two needs synchronization.
		this.onMessageReceived(msg);
	}
	
	private SimpleProtocol getComm() {
		return comm;
	}
	
	/**
	 * Sends a copy of the message to the agent with the given address.
	 * @param msg
	 */
	public void sendMessage(MessageContent msg, String address){
		// A clone is sent, not msg itself, so the sender can keep changing or reusing its own
		// object afterwards.
		this.getComm().sendMessage(msg.clone(), address);
	}
	
	/**
	 * Broadcast send to other agents. Look at sendMessage for notes on the subject.
	 * @param msg
	 */
	public void broadcastMessage(MessageContent msg){
		// Same cloning as sendMessage; the address is the shared broadcast constant.
		this.getComm().sendMessage(msg.clone(), BROADCAST_ADDRESS);
	}
	

	/**
	 * ProcessRequestAction is the method the server calls whenever a decision is needed. This kind of request occurs
	 * as many times as needed during the simulation. The perception is parsed and the returned action is written
	 * into the decision element.
	 */
	@Override
	public final void processRequestAction(	Element perceptElement, Element decisionRequestElement,	long servertime, long deadline) {
		// Final so subclasses only see the parsed Perception. The returned string becomes the
		// "type" attribute of the decision; servertime and deadline are not passed on.
		decisionRequestElement.setAttribute("type", this.processRequestAction(new Perception(perceptElement)));
	}
	
	/**
	 * Return the action name, for example "down".
	 */
	public abstract String processRequestAction(Perception perception);
}
