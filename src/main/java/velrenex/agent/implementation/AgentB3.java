package velrenex.agent.implementation;

import velrenex.agent.framework.MessageContent;
import velrenex.agent.framework.Perception;
import velrenex.agent.framework.StringContent;

/**
 * This class is the example test agent of asynchronous agents. It extends from ExampleAsyncAgent.
 *
 *
 */


public class AgentB3 extends ExampleAsyncAgent {
	
	public AgentB3(String username, String password) {		
		super(username, password);
	}
	
	
	/*
	 * This method returns a String with the next Action the agent wants to do, and has a perception object passed
	 * to it, but you can receive information about the world from messages from other agents
	 * 
	 * The messages are sent directly (not buffered) and they can be sent at any time
	 */
	@Override
	public synchronized String processRequestAction(Perception perception) {
		// Each of the 100 broadcasts carries the current step as its timestamp. The yield lets
		// receiving threads run between sends.
		for (int i = 0; i < 100; i++) {
			broadcastMessage(new StringContent("B3 says hello "+i+" to all in step #"+getSimStep(),getSimStep()));
			Thread.yield();
		}
		// get returns null when the perception held no cell at (0,1).
		System.out.println("Under the agent B3 is a cell of type: "+perception.cells.get(Perception.pos(0,1)));		
		return "down";
	}


	/*
	 * If you implement onMessageReceived, you will receive all the messages sent by the other agents. Note that you
	 * can respond to this messages in other points of your code by using the sendMessage method.
	 * 
	 * Messages with older timestamps are thrown away, messages from future steps are resent to self
	 * 
	 */
	@Override
	public synchronized void onMessageReceived(MessageContent msg) {
		
		System.out.println("B3 received a message: \""+msg.toString()+"\" in step #"+getSimStep());

		// Messages from the current step are only printed. Older ones are dropped. Newer ones go
		// back to this agent, so the same message can come around many times until the step
		// catches up.
		if (msg.getTimestamp() != getSimStep()) {
			Thread.yield();
			if (msg.getTimestamp() < getSimStep()) {
				System.out.println("B3 throws away the message \""+msg.toString()+"\" as too old");
			} else if(msg.getTimestamp() > getSimStep()) {
				System.out.println("B3 resends the message \""+msg.toString()+"\" to future self");				
				// sendMessage clones the message, and the clone keeps the original timestamp.
				sendMessage(msg,username);
			}
		}
		
	}
	
}
