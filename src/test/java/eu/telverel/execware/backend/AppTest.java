/*
 * Runs App against real ZeroMQ sockets. For the frontend and for each pipeline stage, the test
 * binds a PUB socket at the configured subscriber address. It also connects one SUB socket to each
 * stage's publisher address to catch the work that App sends out. ClientController keeps models as
 * ID.json files in the frontend folder, and CDOClient keeps NAME.xmi files in the CDO folder. Each
 * test writes a model, sends a message or a stage answer, then polls the model file until it
 * reaches a state or sub-state. All tests share one App and one socket set, so each test uses its
 * own model IDs.
 */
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
	/**
	 * These names build the property keys zmq.NAME.subscriber, zmq.NAME.publisher and their .topic
	 * variants, so they must match the properties file exactly.
	 */
	static final String[] STAGES = {"cpgenerator", "ruleprocessor", "metasolver", "solvertodeployement", "adapter"};
	/**
	 * Reading the configuration during class setup makes the whole class fail to load when
	 * TELVEREL_CONFIG_DIR or the file is missing.
	 */
	static final Properties PROPERTIES = TelverelConfiguration.getInstance().getTelverelProperties();
	static final Path FRONTEND = Paths.get(PROPERTIES.getProperty("frontend.url"));
	/**
	 * This must be the same folder the CDOClient reads, because tests write and delete NAME.xmi
	 * files there directly.
	 */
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
			// With the 10-second timeout, recvMsg returns null instead of blocking forever, and
			// receive turns that null into a failed assertion.
			work.setReceiveTimeOut(10000);
			work.connect(PROPERTIES.getProperty("zmq." + stage + ".publisher"));
			// An empty subscription accepts every message, whatever its first frame.
			work.subscribe("".getBytes());
			SOCKETS.put(stage + ".work", work);
		}
		APP.init(null);
		APP.start();
		// The pause gives the connections time to form; a ZeroMQ PUB socket drops messages sent
		// before a subscriber is connected.
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopApp() throws Exception {
		APP.stop();
		APP.destroy();
		SOCKETS.values().forEach(Socket::close);
		// The context is terminated last because term blocks while any socket of the context is
		// still open; App is stopped first.
		CONTEXT.term();
	}

	static void send(String message) {
		SOCKETS.get("frontend").send(message);
	}

	/** Sends the stage's result: its topic, then the frames. */
	static void answer(String stage, String... frames) {
		Socket result = SOCKETS.get(stage + ".result");
		// The topic frame goes first. sendMore on every frame but the last keeps them in one
		// multipart message. An empty frames array would index frames[-1] and throw
		// ArrayIndexOutOfBoundsException.
		result.sendMore(PROPERTIES.getProperty("zmq." + stage + ".subscriber.topic"));
		for (int i = 0; i < frames.length - 1; i++) {
			result.sendMore(frames[i]);
		}
		result.send(frames[frames.length - 1]);
	}

	static String topic(String stage) {
		return PROPERTIES.getProperty("zmq." + stage + ".publisher.topic");
	}

	static void sendAction(String action, long id) {
		// Produces the JSON form, e.g.
		// {"action":"UPLOAD_XMI","name":"TelveRel","telverelModelId":4}; other tests send raw
		// ACTION|ID strings such as DEPLOY|3 through send instead.
		send(String.format("{\"action\":\"%s\",\"name\":\"TelveRel\",\"telverelModelId\":%d}", action, id));
	}

	/** Returns the frames that the backend published as work for the stage. */
	static List<String> receive(String stage) {
		// A null here means the 10-second receive timeout passed; the frames are popped in order,
		// so index 0 is the first frame sent.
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
		// Rewriting the file replaces any earlier model with that ID and resets subState to
		// Created and action to NO_ACTION. Tests call this again to reset a model between steps.
		Files.writeString(FRONTEND.resolve(id + ".json"), String.format(
				"{\"id\":%d,\"name\":\"model-%d\",\"state\":\"%s\",\"subState\":\"Created\",\"action\":\"NO_ACTION\"}", id, id, state));
		if (xmi != null) {
			// The XMI goes through the controller so that it is stored Base64-encoded, the same
			// way the backend stores it.
			TelverelModel model = App.retrieveController().get(id);
			model.encodeXmiModel(xmi);
			App.retrieveController().update(model);
		}
	}

	static TelverelModel awaitModel(long id, Predicate<TelverelModel> reached) throws InterruptedException {
		// 100 tries at 100 ms give each wait about ten seconds.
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
		// fail always throws; its generic return type only lets the line compile as a return.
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
		// The cpgenerator work is expected as exactly two frames: the literal ID, then the model
		// name.
		assertEquals(List.of("ID", "model-1"), receive("cpgenerator"));
		assertModel(awaitSubState(1, "About to publish to CP-GENERATOR"), State.REASONING, Action.NO_ACTION);
	}

	@Test
	void reasonedPlansSetOnlyTheState() throws Exception {
		putModel(2, State.REASONING, null);
		send("REASONED_NO_PLAN|2");
		assertEquals("Created", awaitModel(2, model -> model.getState() == State.NO_SOLUTION).getSubState());
		send("REASONED_ONE_PLAN|2");
		assertEquals("Created", awaitModel(2, model -> model.getState() == State.READY_TO_DEPLOY).getSubState());
	}

	@Test
	void deploySendsTheModelToTheAdapter() throws Exception {
		putModel(3, State.READY_TO_DEPLOY, null);
		putModel(7, State.READY_TO_DEPLOY, null);
		send("DEPLOY|3");
		send("DEPLOY|7");
		assertEquals(List.of(topic("adapter"), "model-3"), receive("adapter"));
		// The second publisher binds the adapter's address once the first has let it go.
		assertEquals(List.of(topic("adapter"), "model-7"), receive("adapter"));
		assertModel(awaitSubState(3, "Message sent to adapter"), State.DEPLOYING, Action.NO_ACTION);
	}

	@Test
	void xmiGoesToCdoAndComesBack() throws Exception {
		String xmi = "<?xml version=\"1.0\"?>\n<camel:CamelModel name=\"model-4\"/>\n";
		putModel(4, State.NO_SOLUTION, xmi);
		sendAction("UPLOAD_XMI", 4);
		awaitSubState(4, "XMI stored in CDO");
		// Overwriting the stored XMI shows that the value checked next comes from CDO, not from
		// the earlier frontend copy.
		putModel(4, State.NO_SOLUTION, "<replaced/>");
		sendAction("UPLOADED_XMI", 4);
		assertEquals(xmi, awaitSubState(4, "XMI read from CDO").decodeXmiModel());

		// No resource named model-5 in CDO: the model keeps its XMI.
		Files.deleteIfExists(CDO.resolve("model-5.xmi"));
		putModel(5, State.REASONING, "<kept/>");
		sendAction("UPLOADED_XMI", 5);
		// UPLOADED_XMI changes nothing visible for model 5, so this follow-up supplies a state
		// change to wait for. The test assumes messages are handled in order, so UPLOADED_XMI has
		// already run when NO_SOLUTION appears.
		send("REASONED_NO_PLAN|5");
		TelverelModel model = awaitModel(5, reached -> reached.getState() == State.NO_SOLUTION);
		assertEquals("<kept/>", model.decodeXmiModel());
		assertEquals("Created", model.getSubState());
	}

	@Test
	void badMessagesAreLoggedAndTheNextIsProcessed() throws Exception {
		putModel(6, State.REASONING, null);
		// These are a non-numeric ID, text without the separator, and an ID with no model file.
		// Model 6 reaching NO_SOLUTION afterwards shows the loop survived all three.
		send("DEPLOY|abc");
		send("not a message");
		send("REASONED_ONE_PLAN|999999");
		send("REASONED_NO_PLAN|6");
		awaitModel(6, model -> model.getState() == State.NO_SOLUTION);
	}

	/** The stage's error result marks the model IN_ERROR; its result goes on to the next stage. */
	static void assertForwardsOrMarksError(long id, String stage, String[] error, String errorSubState,
			String[] result, String next, String subState) throws Exception {
		// Each half starts from REASONING, so the IN_ERROR mark can be seen, and the second
		// putModel undoes it before the normal result is sent.
		putModel(id, State.REASONING, null);
		answer(stage, error);
		assertModel(awaitSubState(id, errorSubState), State.IN_ERROR, Action.NO_ACTION);
		putModel(id, State.REASONING, null);
		answer(stage, result);
		// The next stage must receive its own publisher topic followed by exactly the frames the
		// previous stage answered with.
		List<String> expected = new ArrayList<>(List.of(topic(next)));
		expected.addAll(List.of(result));
		assertEquals(expected, receive(next));
		assertModel(awaitSubState(id, subState), State.REASONING, Action.NO_ACTION);
	}

	@Test
	void cpGeneratorResultGoesToTheRuleProcessorOrMarksAnError() throws Exception {
		// The expected sub-state is a fixed prefix plus the second frame: CP-GENERATOR reported
		// error: cp-ERROR: no constraints.
		assertForwardsOrMarksError(11, "cpgenerator", new String[] {"model-11", "cp-ERROR: no constraints"},
				"CP-GENERATOR reported error: cp-ERROR: no constraints",
				new String[] {"model-11", "cp-11"}, "ruleprocessor", "Published to Rule Processor");
	}

	@Test
	void ruleProcessorResultGoesToTheMetaSolverOrMarksAnError() throws Exception {
		// Here the error is the second frame, and the sub-state appends the third after a dash:
		// RP_ERROR: no rules - dir-12.
		assertForwardsOrMarksError(12, "ruleprocessor", new String[] {"model-12", "RP_ERROR: no rules", "dir-12"},
				"Rule processor reported an error: RP_ERROR: no rules - dir-12",
				new String[] {"model-12", "cp-12", "dir-12"}, "metasolver", "Published to Meta Solver");
	}

	@Test
	void metaSolverResultGoesToSolverToDeploymentOrMarksAnError() throws Exception {
		// Here the error is the third frame, and the sub-state puts the second frame first: cp-13
		// - METASOLVER_ERROR: unsolvable.
		assertForwardsOrMarksError(13, "metasolver", new String[] {"model-13", "cp-13", "METASOLVER_ERROR: unsolvable"},
				"Meta_solver reported an error: cp-13 - METASOLVER_ERROR: unsolvable",
				new String[] {"model-13", "cp-13", "dir-13"}, "solvertodeployement", "Published to Solver To Deployment");
	}

	@Test
	void solverToDeploymentStoresTheModelFromCdo() throws Exception {
		// The solution is read back from CDO under the model's name, so the file must exist before
		// the answer is sent.
		Files.writeString(CDO.resolve("model-14.xmi"), "<solved/>");
		putModel(14, State.REASONING, "<unsolved/>");
		answer("solvertodeployement", "model-14");
		TelverelModel model = awaitSubState(14, "Solver To Deployment prepared a solution");
		// Unlike the other stages, this result moves the model to READY_TO_DEPLOY with the action
		// REASONED_ONE_PLAN.
		assertModel(model, State.READY_TO_DEPLOY, Action.REASONED_ONE_PLAN);
		assertEquals("<solved/>", model.decodeXmiModel());

		// CDO holds no model-15: the update happens and the stored XMI stays.
		Files.deleteIfExists(CDO.resolve("model-15.xmi"));
		putModel(15, State.REASONING, "<unsolved/>");
		answer("solvertodeployement", "model-15");
		assertEquals("<unsolved/>", awaitSubState(15, "Solver To Deployment prepared a solution").decodeXmiModel());
	}

	@Test
	void adapterMarksTheModelRunning() throws Exception {
		putModel(16, State.DEPLOYING, null);
		answer("adapter", "model-16");
		assertModel(awaitSubState(16, "Adpater told us application is running"), State.RUNNING, Action.RUN);
	}

	@Test
	void wholeRunEndsReadyToDeployThenRunning() throws Exception {
		// The solution file is placed in advance because the solvertodeployement step reads it
		// under the name model-20.
		Files.writeString(CDO.resolve("model-20.xmi"), "<solution/>");
		putModel(20, State.NO_SOLUTION, null);
		sendAction("START_REASONING", 20);
		List<String> work = receive("cpgenerator");
		// Each answer reuses frames from the received work: index 1 is the model name, and each
		// stage adds one frame. So metasolver receives topic, model-20, cp-20, dir-20 and echoes
		// the last three.
		answer("cpgenerator", work.get(1), "cp-20");
		work = receive("ruleprocessor");
		answer("ruleprocessor", work.get(1), work.get(2), "dir-20");
		work = receive("metasolver");
		answer("metasolver", work.get(1), work.get(2), work.get(3));
		answer("solvertodeployement", receive("solvertodeployement").get(1));
		assertEquals("<solution/>", awaitModel(20, model -> model.getState() == State.READY_TO_DEPLOY).decodeXmiModel());
		send("DEPLOY|20");
		// Index 1 of the adapter work is the model name model-20, and index 0 is the topic.
		answer("adapter", receive("adapter").get(1));
		assertModel(awaitModel(20, model -> model.getState() == State.RUNNING), State.RUNNING, Action.RUN);
	}
}
