package eu.telverel.execware.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import eu.telverel.execware.client.entities.TelverelModel;
import eu.telverel.execware.client.entities.TelverelModel.Action;
import eu.telverel.execware.client.entities.TelverelModel.State;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMsg;

/**
 * Runs App as its Daemon and plays the frontend, the pipeline stages and the frontend's models.
 */
class AppTest {
	static final String[] STAGES = {"cpgenerator", "ruleprocessor", "metasolver", "solvertodeployement", "adapter"};
	static final Properties PROPERTIES = TelverelConfiguration.getInstance().getTelverelProperties();
	static final Path FRONTEND = Paths.get(PROPERTIES.getProperty("frontend.url"));
	static final Path CDO = Paths.get(System.getenv("CDO_REPOSITORY_DIR"));
	static final App APP = new App();
	static final Context CONTEXT = ZMQ.context(1);
	static final Map<String, Socket> SOCKETS = new HashMap<>();

	@BeforeAll
	static void startApp() throws Exception {
		Files.createDirectories(FRONTEND);
		Files.createDirectories(CDO);
		SOCKETS.put("frontend", CONTEXT.socket(ZMQ.PUB));
		SOCKETS.get("frontend").bind(PROPERTIES.getProperty("zmq.subscriber"));
		for (String stage : STAGES) {
			Socket result = CONTEXT.socket(ZMQ.PUB);
			result.bind(PROPERTIES.getProperty("zmq." + stage + ".subscriber"));
			SOCKETS.put(stage + ".result", result);
			Socket work = CONTEXT.socket(ZMQ.SUB);
			work.setReceiveTimeOut(10000);
			work.connect(PROPERTIES.getProperty("zmq." + stage + ".publisher"));
			work.subscribe("".getBytes());
			SOCKETS.put(stage + ".work", work);
		}
		APP.init(null);
		APP.start();
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopApp() throws Exception {
		APP.stop();
		APP.destroy();
		SOCKETS.values().forEach(Socket::close);
		CONTEXT.term();
	}

	/** Sends the frames on the socket: "frontend" or the result socket of a stage. */
	static void send(String socket, String... frames) {
		Socket target = SOCKETS.get(socket.equals("frontend") ? socket : socket + ".result");
		for (int i = 0; i < frames.length - 1; i++) {
			target.sendMore(frames[i]);
		}
		target.send(frames[frames.length - 1]);
	}

	static void sendAction(String action, long id) {
		send("frontend", String.format("{\"action\":\"%s\",\"name\":\"TelveRel\",\"telverelModelId\":%d}", action, id));
	}

	/** Returns the frames that the backend published as work for the stage. */
	static List<String> receive(String stage) {
		ZMsg message = ZMsg.recvMsg(SOCKETS.get(stage + ".work"));
		assertNotNull(message, "nothing published to " + stage);
		List<String> frames = new ArrayList<>();
		while (!message.isEmpty()) {
			frames.add(message.popString());
		}
		return frames;
	}

	/** Puts model ID, named model-ID, into the frontend, with the XMI when it is not null. */
	static void putModel(long id, State state, String xmi) throws Exception {
		Files.writeString(FRONTEND.resolve(id + ".json"), String.format(
				"{\"id\":%d,\"name\":\"model-%d\",\"state\":\"%s\",\"subState\":\"Created\",\"action\":\"NO_ACTION\"}", id, id, state));
		if (xmi != null) {
			TelverelModel model = App.retrieveController().get(id);
			model.encodeXmiModel(xmi);
			App.retrieveController().update(model);
		}
	}

	static TelverelModel awaitModel(long id, Predicate<TelverelModel> reached) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				TelverelModel model = App.retrieveController().get(id);
				if (reached.test(model)) {
					return model;
				}
			} catch (UncheckedIOException e) {
				// read while the backend was writing it
			}
			Thread.sleep(100);
		}
		return fail("model " + id + " did not reach the expected state");
	}

	static TelverelModel awaitSubState(long id, String subState) throws InterruptedException {
		return awaitModel(id, model -> subState.equals(model.getSubState()));
	}

	static void assertModel(TelverelModel model, State state, Action action) {
		assertEquals(state, model.getState());
		assertEquals(action, model.getAction());
	}

	@Test
	void startReasoningMarksTheModelAndAsksTheCpGenerator() throws Exception {
		putModel(1, State.NO_SOLUTION, null);
		sendAction("START_REASONING", 1);
		assertEquals(List.of("ID", "model-1"), receive("cpgenerator"));
		assertModel(awaitSubState(1, "About to publish to CP-GENERATOR"), State.REASONING, Action.NO_ACTION);
	}

	@Test
	void reasonedPlansSetOnlyTheState() throws Exception {
		putModel(2, State.REASONING, null);
		send("frontend", "REASONED_NO_PLAN|2");
		assertEquals("Created", awaitModel(2, model -> model.getState() == State.NO_SOLUTION).getSubState());
		send("frontend", "REASONED_ONE_PLAN|2");
		assertEquals("Created", awaitModel(2, model -> model.getState() == State.READY_TO_DEPLOY).getSubState());
	}

	@Test
	void deploySendsTheModelToTheAdapter() throws Exception {
		putModel(3, State.READY_TO_DEPLOY, null);
		send("frontend", "DEPLOY|3");
		assertEquals(List.of("DEPLOY", "model-3"), receive("adapter"));
		assertModel(awaitSubState(3, "Message sent to adapter"), State.DEPLOYING, Action.NO_ACTION);
	}

	@Test
	void xmiGoesToCdoAndComesBack() throws Exception {
		String xmi = "<?xml version=\"1.0\"?>\n<camel:CamelModel name=\"model-4\"/>\n";
		putModel(4, State.NO_SOLUTION, xmi);
		sendAction("UPLOAD_XMI", 4);
		awaitSubState(4, "XMI stored in CDO");
		putModel(4, State.NO_SOLUTION, "<replaced/>");
		sendAction("UPLOADED_XMI", 4);
		assertEquals(xmi, awaitSubState(4, "XMI read from CDO").decodeXmiModel());

		// No resource named model-5 in CDO: the model keeps its XMI.
		Files.deleteIfExists(CDO.resolve("model-5.xmi"));
		putModel(5, State.REASONING, "<kept/>");
		sendAction("UPLOADED_XMI", 5);
		send("frontend", "REASONED_NO_PLAN|5");
		TelverelModel model = awaitModel(5, reached -> reached.getState() == State.NO_SOLUTION);
		assertEquals("<kept/>", model.decodeXmiModel());
		assertEquals("Created", model.getSubState());
	}

	@Test
	void badMessagesAreLoggedAndTheNextIsProcessed() throws Exception {
		putModel(6, State.REASONING, null);
		send("frontend", "DEPLOY|abc");
		send("frontend", "not a message");
		send("frontend", "REASONED_ONE_PLAN|999999");
		send("frontend", "REASONED_NO_PLAN|6");
		awaitModel(6, model -> model.getState() == State.NO_SOLUTION);
	}
}
