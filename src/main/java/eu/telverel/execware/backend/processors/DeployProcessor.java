/*
 * Handles DEPLOY messages: it loads the model named by the message's model id and publishes that
 * model's name to the adapter topic read from configuration. It then stores the model as DEPLOYING
 * with a substate noting the send and no pending action. register ties the DEPLOY kind to this
 * class in the base class registry.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.TelveRelPublisher;
import eu.telverel.execware.backend.TelverelConfiguration;
import eu.telverel.execware.backend.messages.MessageBase;
import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.client.entities.TelverelModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployProcessor extends MessageProcessorBase implements
		MessageProcessor {

	static Logger LOGGER = LoggerFactory.getLogger(DeployProcessor.class.getSimpleName());
	private static final String MY_MESSAGE_KIND = "DEPLOY";
	public static void register() {
		MessageProcessorBase.registerProcessor(MY_MESSAGE_KIND, DeployProcessor.class);
	}
	@Override
	public void process(MessageBase message) {
		
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		// The cast assumes every DEPLOY message is a TelverelMessage; any other MessageBase
		// subtype throws ClassCastException here.
		TelverelMessage telverelMessage = (TelverelMessage) message;	
		
		LOGGER.info("process called with message: {}", message.toString());

		// Update frontend DB
		
		TelverelModel telverelModel = this.getTelverelModel(telverelMessage.getTelverelModelId());
		
		LOGGER.info("Update frontend DB");
		
		String camelModelId = telverelModel.getName();
		String topic = config.getTelverelProperties().getProperty("zmq.adapter.publisher.topic");
		// The adapter message has a single frame, the model's name.
		String[] zmqMessage = new String[] {camelModelId};
		TelveRelPublisher.publishAdapter(topic, zmqMessage);
		// The state is changed only after publishing returns, so a stored DEPLOYING state means
		// the publish call has already been made.
		telverelModel.setState(TelverelModel.State.DEPLOYING);
		telverelModel.setSubState("Message sent to adapter");
		telverelModel.setAction(TelverelModel.Action.NO_ACTION);
		this.updateTelverelModel(telverelModel);
	}

}
