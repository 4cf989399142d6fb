/*
 * Copies a frontend model's XMI into CDO. It loads the model by the message's ID, decodes the XMI
 * into a temporary file, and imports that file under the model's name. Only after the import
 * succeeds does it record the sub-state, clear the action and write the model back. register maps
 * UPLOAD_XMI to this class, and getInstance builds a new instance reflectively on each call.
 */
package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.messages.MessageBase;
import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.client.entities.TelverelModel;
import eu.telverel.mddb.cdo.client.CDOClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles "UPLOAD_XMI" messages by storing the XMI that the frontend holds for the model into CDO
 * under the model's name.
 */
public class UploadXmiProcessor extends MessageProcessorBase implements
		MessageProcessor {

	static Logger LOGGER = LoggerFactory.getLogger(UploadXmiProcessor.class.getSimpleName());
	private static final String MY_MESSAGE_KIND = "UPLOAD_XMI";
	public static void register() {
		MessageProcessorBase.registerProcessor(MY_MESSAGE_KIND, UploadXmiProcessor.class);
	}
	@Override
	public void process(MessageBase message) throws IOException {
		// Any other MessageBase subtype makes this cast throw ClassCastException.
		TelverelMessage telverelMessage = (TelverelMessage) message;
		LOGGER.info("process called with message: {}", message.toString());

		TelverelModel telverelModel = this.getTelverelModel(telverelMessage.getTelverelModelId());
		File tempFile = File.createTempFile("IMPORT-", ".xmi");
		CDOClient client = new CDOClient();
		try {
			Files.write(tempFile.toPath(), telverelModel.decodeXmiModel().getBytes());
			client.importModel(telverelModel.getName(), tempFile.getAbsolutePath());
		} finally {
			client.closeSession();
			Files.delete(tempFile.toPath());
		}
		LOGGER.info("Model named {} stored into CDO from File {}", telverelModel.getName(), tempFile);

		telverelModel.setSubState("XMI stored in CDO");
		telverelModel.setAction(TelverelModel.Action.NO_ACTION);
		this.updateTelverelModel(telverelModel);
	}

}
