/*
 * Example agent that, on every action request, floods all agents with 100 step-stamped greetings,
 * prints the type stored at coordinate (0,1) and moves right, while filtering incoming messages by
 * step.
 */
package velrenex.agent.implementation;

import velrenex.agent.framework.MessageContent;
import velrenex.agent.framework.Perception;
import velrenex.agent.framework.StringContent;

public class AgentB4 extends ExampleAsyncAgent {
	
	public AgentB4(String username, String password) {		
		super(username, password);
	}
	
	@Override
	public synchronized String processRequestAction(Perception perception){
		
		for (int i = 0; i < 100; i++) {
			// The step doubles as the message timestamp so receivers can compare it with their own
			// step.
			broadcastMessage(new StringContent("B4 says hello "+i+" to all in step #"+getSimStep(),getSimStep()));
			Thread.yield();
		}
		System.out.println("Under the agent B4 is a cell of type: "+perception.cells.get(Perception.pos(0,1)));		
		return "right";
	}
	
	@Override
	public synchronized void onMessageReceived(MessageContent msg) {
		
		System.out.println("B4 received a message: \""+msg.toString()+"\" in step #"+getSimStep());

		if (msg.getTimestamp() != getSimStep()) {
			Thread.yield();
			if (msg.getTimestamp() < getSimStep()) {
				System.out.println("B4 throws away the message \""+msg.toString()+"\" as too old");
			} else if(msg.getTimestamp() > getSimStep()) {
				System.out.println("B4 resends the message \""+msg.toString()+"\" to future self");				
				// A message from a later step is cloned back to this agent and checked again on
				// arrival.
				sendMessage(msg,username);
			}
		}
		
	}
}
