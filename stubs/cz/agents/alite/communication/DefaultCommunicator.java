/*
 * Stand-in for Alite's communicator, which no registry here serves: the members AbstractAsyncAgent
 * calls, and what its channel and protocols need. See README.md.
 */
package cz.agents.alite.communication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cz.agents.alite.communication.channel.DirectCommunicationChannelAsync;

/**
 * The end point of one agent: sends through its channels, and hands what arrives to the protocol of its name.
 */
public class DefaultCommunicator {

	private final String address;
	private final List<DirectCommunicationChannelAsync> channels = new CopyOnWriteArrayList<>();
	private final Map<String, Consumer<Object>> protocols = new ConcurrentHashMap<>();

	public DefaultCommunicator(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void addChannel(DirectCommunicationChannelAsync channel) {
		channels.add(channel);
	}

	/** Registers the receiver of the messages sent under the protocol name. */
	public void addProtocol(String protocolName, Consumer<Object> receiver) {
		protocols.put(protocolName, receiver);
	}

	/** Sends the content to the address, or to every communicator for "*". */
	public void sendMessage(String protocolName, Object content, String address) {
		for (DirectCommunicationChannelAsync channel : channels)
			channel.sendMessage(protocolName, content, address);
	}

	/** Hands a received content to the protocol of its name, if this communicator has one. */
	public void receiveMessage(String protocolName, Object content) {
		Consumer<Object> receiver = protocols.get(protocolName);
		if (receiver != null)
			receiver.accept(content);
	}
}
