package velrenex.agent.implementation;

import java.util.LinkedList;

import velrenex.agent.framework.AbstractAgent;

/**
 * This Class is the Agent Launcher and represents the way of launching agents onto the system
 *
 *
 */

public class AgentLauncher {
	static LinkedList<AbstractAgent> agents = new LinkedList<AbstractAgent>();
	
	/**
	 * This is the main method, the entry point
	 * @param args
	 */
	public static void main(String[] args) {
		// Add some agents, with their names and password
		agents.add(new AgentB3("b3","1"));
		agents.add(new AgentB4("b4","1"));
		agents.add(new AgentB5("b5","1"));
		
		// Launch the agents on different Threads
		LinkedList<Thread> threads = new LinkedList<Thread>();
		for (AbstractAgent agent : agents) {
			// Each agent is run as a Runnable on its own thread.
			Thread thread = new Thread(agent);
			threads.add(thread);
			thread.start();
		}
		
		// main waits for every agent thread. An interrupt stops the wait for any threads not yet
		// joined.
		try {
			for (Thread thread : threads)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
