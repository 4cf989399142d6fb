/*
 * Stand-in for the frontend's client library: a model as the frontend stores it, its XMI kept
 * Base64-encoded.
 */
package eu.telverel.execware.client.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TelverelModel {
	public enum State {
		REASONING, NO_SOLUTION, READY_TO_DEPLOY, DEPLOYING, RUNNING, IN_ERROR, UNCHANGED
	}

	public enum Action {
		NO_ACTION, REASONED_ONE_PLAN, RUN
	}

	private long id;
	private String name;
	private State state;
	private String subState;
	private Action action;
	private String xmiModel;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getSubState() {
		return subState;
	}

	public void setSubState(String subState) {
		this.subState = subState;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void encodeXmiModel(String xmi) {
		xmiModel = Base64.getEncoder().encodeToString(xmi.getBytes(StandardCharsets.UTF_8));
	}

	public String decodeXmiModel() {
		return new String(Base64.getDecoder().decode(xmiModel), StandardCharsets.UTF_8);
	}
}
