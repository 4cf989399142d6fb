package eu.telverel.execware.backend.messages;

/**
 * A message from the frontend; its action names the processor that handles it.
 */
public abstract class MessageBase {
	private String action;
	private String name;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
