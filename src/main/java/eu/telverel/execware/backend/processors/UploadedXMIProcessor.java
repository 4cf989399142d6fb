/*
 * Refreshes a frontend model's XMI from CDO. It loads the model by the message's ID, asks App for
 * the current CDO content under the model's name, then stores that content Base64-encoded with a
 * new sub-state. When App returns null, the model is neither changed nor written back.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.App;
import eu.telverel.execware.backend.messages.MessageBase;
import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.client.entities.TelverelModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles "UPLOADED_XMI" messages: the model named like the frontend model was put into CDO, so its
 * XMI is read from there into the frontend model.
 */
public class UploadedXMIProcessor extends MessageProcessorBase implements
		MessageProcessor {

	static Logger LOGGER = LoggerFactory.getLogger(UploadedXMIProcessor.class.getSimpleName());
	private static final String MY_MESSAGE_KIND = "UPLOADED_XMI";
	public static void register() {
		MessageProcessorBase.registerProcessor(MY_MESSAGE_KIND, UploadedXMIProcessor.class);
	}
	@Override
	public void process(MessageBase message) {
		TelverelMessage telverelMessage = (TelverelMessage) message;
		LOGGER.info("process called with message: {}", message.toString());

		TelverelModel telverelModel = this.getTelverelModel(telverelMessage.getTelverelModelId());
		String xmi = App.retrieveCurrentModelFromCDO(telverelModel.getName());
		if (xmi == null) {
			LOGGER.info("No model named {} could be read from CDO; the stored XMI stays", telverelModel.getName());
			return;
		}
		// Unlike UploadXmiProcessor, this path leaves the action unchanged, so the action the
		// frontend stored is written back as it was.
		telverelModel.encodeXmiModel(xmi);
		telverelModel.setSubState("XMI read from CDO");
		this.updateTelverelModel(telverelModel);
	}

}
