/*
 * Handles START_REASONING messages. It loads the model named in the message, stores it as
 * REASONING with a substate noting the coming publish and no pending action, and only then
 * publishes the model's name to the CP generator. Because the update comes first, the stored state
 * already reads REASONING even if publishing fails. register ties the message kind to this class
 * in the base class registry.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.TelveRelPublisher;
import eu.telverel.execware.backend.TelverelConfiguration;
import eu.telverel.execware.backend.messages.MessageBase;
import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.client.entities.TelverelModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartReasoningProcessor extends MessageProcessorBase implements MessageProcessor {
	private static final String MY_MESSAGE_KIND = "START_REASONING";
	static Logger LOGGER = LoggerFactory.getLogger(StartReasoningProcessor.class.getSimpleName());
	
	TelverelConfiguration config = TelverelConfiguration.getInstance();
	public static void register() {
		MessageProcessorBase.registerProcessor(MY_MESSAGE_KIND, StartReasoningProcessor.class);
	}

	/**
	 * Both fields are overwritten on each process call.
	 */
	private TelverelMessage telverelMessage= null;
	private TelverelModel telverelModel = null;
	@Override
	public void process(MessageBase message) {
		telverelMessage = (TelverelMessage) message;	
		LOGGER.info("process called with message: {}", message.toString());
		// Get model id
		// Update frontend model state -> REASONING

		// Update frontend DB
		
		telverelModel = this.getTelverelModel(telverelMessage.getTelverelModelId());
		String modelName = telverelModel.getName();
		LOGGER.info("Telverel Model Name = " + modelName);
		telverelModel.setState(TelverelModel.State.REASONING);
		telverelModel.setSubState("About to publish to CP-GENERATOR");
		telverelModel.setAction(TelverelModel.Action.NO_ACTION);
		this.updateTelverelModel(telverelModel);
		
		// The first argument is the fixed string "ID" and the model name is the payload.
		TelveRelPublisher.publishCPGenerator("ID", modelName);
	}

}
