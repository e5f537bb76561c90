package velrenex.agent.framework;

/**
 * This class is the content of a message between agents, with the timestamp (the step) it belongs to
 *
 *
 */
public abstract class MessageContent {

	protected long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Returns a copy of this content, which is what is sent to the other agents.
	 */
	public abstract MessageContent clone();
}
