/*
 * Handles REASONED_ONE_PLAN messages by loading the model named in the message and storing it with
 * state READY_TO_DEPLOY, leaving its substate and action as they were. register ties that message
 * kind to this class in the base class registry.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.messages.MessageBase;
import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.client.entities.TelverelModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnePlanProcessor extends MessageProcessorBase implements
		MessageProcessor {

	static Logger LOGGER = LoggerFactory.getLogger(OnePlanProcessor.class.getSimpleName());
	private static final String MY_MESSAGE_KIND = "REASONED_ONE_PLAN";
	public static void register() {
		MessageProcessorBase.registerProcessor(MY_MESSAGE_KIND, OnePlanProcessor.class);
	}
	/**
	 * Both fields are set anew by each process call and keep the last message and model after it
	 * returns.
	 */
	private TelverelMessage telverelMessage= null;
	private TelverelModel telverelModel = null;
	@Override
	public void process(MessageBase message) {
		telverelMessage = (TelverelMessage) message;	
		LOGGER.info("process called with message: {}", message.toString());

		// Update frontend DB
		
		telverelModel = this.getTelverelModel(telverelMessage.getTelverelModelId());
		LOGGER.info("Update frontend DB");
		telverelModel.setState(TelverelModel.State.READY_TO_DEPLOY);
		this.updateTelverelModel(telverelModel);
		
	}

}
