/*
 * Adds the ID of the frontend model that a message concerns, and a toString that prints all three
 * fields for logging.
 */
package eu.telverel.execware.backend.messages;

/**
 * A frontend message about one model, such as {"action":"DEPLOY","name":"TelveRel","telverelModelId":42}.
 */
public class TelverelMessage extends MessageBase {
	/**
	 * Being a primitive long, it reads 0 until set.
	 */
	private long telverelModelId;

	public long getTelverelModelId() {
		return telverelModelId;
	}

	public void setTelverelModelId(long telverelModelId) {
		this.telverelModelId = telverelModelId;
	}

	@Override
	public String toString() {
		return String.format("TelverelMessage [action=%s, name=%s, telverelModelId=%d]", getAction(), getName(), telverelModelId);
	}
}
