/*
 * Stand-in for Alite's direct asynchronous channel, which no registry here serves: joins the
 * communicators of this JVM. See README.md.
 */
package cz.agents.alite.communication.channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cz.agents.alite.communication.DefaultCommunicator;

/**
 * Delivers each message on a daemon thread of the receiver's, in the order sent, never on the sender's thread.
 */
public class DirectCommunicationChannelAsync {

	private static final String BROADCAST_ADDRESS = "*";

	/** The channels of this JVM by their communicator's address. */
	private static final Map<String, DirectCommunicationChannelAsync> channels = new ConcurrentHashMap<>();

	private final DefaultCommunicator communicator;
	private final ExecutorService delivery;

	/**
	 * Joins the communicator to the others of this JVM under its address.
	 */
	public DirectCommunicationChannelAsync(DefaultCommunicator communicator) throws CommunicationChannelException {
		this.communicator = communicator;
		delivery = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "delivery to " + communicator.getAddress());
			thread.setDaemon(true);
			return thread;
		});
		channels.put(communicator.getAddress(), this);
	}

	/** Queues the content for the communicator of the address, or for every one for "*". */
	public void sendMessage(String protocolName, Object content, String address) {
		for (DirectCommunicationChannelAsync receiver : channels.values())
			if (address.equals(BROADCAST_ADDRESS) || address.equals(receiver.communicator.getAddress()))
				receiver.delivery.execute(() -> receiver.communicator.receiveMessage(protocolName, content));
	}
}
