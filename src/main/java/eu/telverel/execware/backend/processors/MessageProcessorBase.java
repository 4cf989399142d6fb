package eu.telverel.execware.backend.processors;

import eu.telverel.execware.backend.App;
import eu.telverel.execware.client.entities.TelverelModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the processor class registered for each message kind and gives processors access to the
 * models held by the frontend.
 */
public abstract class MessageProcessorBase {
	private static final Map<String, Class<? extends MessageProcessor>> PROCESSORS = new HashMap<>();

	public static void registerProcessor(String messageKind, Class<? extends MessageProcessor> processorClass) {
		PROCESSORS.put(messageKind, processorClass);
	}

	/**
	 * Returns a new instance of the processor registered for the action, or null when there is none.
	 */
	public static MessageProcessor getInstance(String action) throws ReflectiveOperationException {
		Class<? extends MessageProcessor> processorClass = PROCESSORS.get(action);
		return processorClass == null ? null : processorClass.getDeclaredConstructor().newInstance();
	}

	protected TelverelModel getTelverelModel(long id) {
		return App.retrieveController().get(id);
	}

	protected void updateTelverelModel(TelverelModel telverelModel) {
		App.retrieveController().update(telverelModel);
	}
}
