/*
 * Base example agent with empty lifecycle hooks: each action request broadcasts 100 greetings
 * tagged with username and step and returns down, and incoming messages are kept, dropped or
 * resent by timestamp.
 */
package velrenex.agent.implementation;

import velrenex.agent.framework.AbstractAsyncAgent;
import velrenex.agent.framework.MessageContent;
import velrenex.agent.framework.Perception;
import velrenex.agent.framework.StringContent;

import org.w3c.dom.Element;

/**
 * This class is the superclass of example agents, it always moves down
 *
 *
 */
public class ExampleAsyncAgent extends AbstractAsyncAgent {
	
	public ExampleAsyncAgent(String username, String password) {		
		super(username, password);
	}
	
	/**
	 * Start, end and login hooks are empty; subclasses inherit them unchanged.
	 */
	@Override
	public void processSimulationStart(Element simulationStartElement, long servertime) {
		
	}

	@Override
	public void processSimulationEnd(Element simulationEndElement, long servertime) {
	}

	@Override
	public void processLogIn() {
	}

	/**
	 * Both methods lock this agent, so incoming messages wait until the broadcast loop ends.
	 */
	@Override
	public synchronized String processRequestAction(Perception per) {
		
		for (int i = 0; i < 100; i++) {
			broadcastMessage(new StringContent(username+" says hello "+i+" to all in step #"+getSimStep(),getSimStep()));
			Thread.yield();
		}		
		return "down";
	}

	@Override
	public synchronized void onMessageReceived(MessageContent msg) {
		
		System.out.println(username+" received a message: \""+msg.toString()+"\" in step #"+getSimStep());

		if (msg.getTimestamp() != getSimStep()) {
			Thread.yield();
			if (msg.getTimestamp() < getSimStep()) {
				System.out.println(username+" throws away the message \""+msg.toString()+"\" as too old");
			} else if(msg.getTimestamp() > getSimStep()) {
				System.out.println(username+" resends the message \""+msg.toString()+"\" to future self");				
				// Resending to self repeats until the step reaches the message timestamp.
				sendMessage(msg,username);
			}
		}
		
	}
	
	/** For convenience, set the defaults of the main values to be executed correctly */
	@Override
	public void run() {
		// The launcher's Thread calls this no-argument run, which connects to localhost port
		// 12300.
		super.run("localhost", 12300);
	}
}
