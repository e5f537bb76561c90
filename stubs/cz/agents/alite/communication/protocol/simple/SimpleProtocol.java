/*
 * Stand-in for Alite's simple protocol, which no registry here serves. See README.md.
 */
package cz.agents.alite.communication.protocol.simple;

import cz.agents.alite.communication.DefaultCommunicator;

/**
 * Sends contents under a protocol name, and receives those sent under the same name to its communicator.
 */
public abstract class SimpleProtocol {

	private final DefaultCommunicator communicator;
	private final String name;

	public SimpleProtocol(DefaultCommunicator communicator, String name) {
		this.communicator = communicator;
		this.name = name;
		communicator.addProtocol(name, this::processMessage);
	}

	public void sendMessage(Object content, String address) {
		communicator.sendMessage(name, content, address);
	}

	/** Called, on the delivery thread, for each content received under this protocol's name. */
	protected abstract void processMessage(Object content);
}
