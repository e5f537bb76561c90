package velrenex.agent.framework;

/**
 * This class holds information about a string transported by a MessageTransmit from another agent with a timestamp
 *
 *
 */
public class StringContent extends MessageContent {
	
	String payload;	
	
	public StringContent(String payload, long timestamp){
		this.payload=payload;
		this.timestamp=timestamp;
	}
	
	public MessageContent clone() {
		// The copy gets the same payload and timestamp; the payload String is shared, and Strings
		// cannot change.
		return new StringContent(payload,timestamp);
	}
	
	public String toString() {
		return payload;
	}
}
