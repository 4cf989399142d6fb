/*
 * Runs the backend either standalone or as a daemon. main subscribes to six ZeroMQ feeds and polls
 * them in one loop on a single thread. A frontend message is parsed into a TelverelMessage and
 * passed to the processor looked up by its action. A message from any other feed either records an
 * error on the model it names, forwards its ids to the next stage's publisher, or marks the model
 * ready to deploy or running, all through the REST client. The Daemon methods run main on their
 * own thread and end it through the shared volatile flag, which the loop checks before each poll
 * of at most one second.
 */
package eu.telverel.execware.backend;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.telverel.execware.backend.messages.TelverelMessage;
import eu.telverel.execware.backend.processors.DeployProcessor;
import eu.telverel.execware.backend.processors.MessageProcessor;
import eu.telverel.execware.backend.processors.MessageProcessorBase;
import eu.telverel.execware.backend.processors.NoPlanProcessor;
import eu.telverel.execware.backend.processors.OnePlanProcessor;
import eu.telverel.execware.backend.processors.StartReasoningProcessor;
import eu.telverel.execware.backend.processors.UploadXmiProcessor;
import eu.telverel.execware.backend.processors.UploadedXMIProcessor;
import eu.telverel.execware.client.ClientBuilder;
import eu.telverel.execware.client.ClientController;
import eu.telverel.execware.client.entities.TelverelModel;
import eu.telverel.execware.client.entities.TelverelModel.Action;
import eu.telverel.execware.client.entities.TelverelModel.State;
import eu.telverel.mddb.cdo.client.CDOClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Poller;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMsg;

public class App implements Daemon {
	static Logger LOGGER = LoggerFactory.getLogger(App.class.getSimpleName());
	private Thread myThread;

	/**
	 * Accepts either the shorthand "ACTION|id" or a JSON TelverelMessage. For example, "DEPLOY|42"
	 * gives action DEPLOY, name TelveRel and model id 42. Input such as "DEPLOY|abc", an unlisted
	 * action or "DEPLOY|" (which splits into one field) goes to Jackson, which throws if the text
	 * is not a valid message.
	 */
	private static TelverelMessage getTelverelMessage(String message) throws IOException, NumberFormatException {
		LOGGER.info("Getting Telverel Message: {}", message);
		TelverelMessage telverelMessage = null;
		// Only these three actions take the shorthand path. A field too long for a long, such as
		// twenty nines, still passes the regex, but parseLong then throws NumberFormatException,
		// which main's generic catch logs.
		List<String> list = Arrays.asList("REASONED_NO_PLAN","REASONED_ONE_PLAN","DEPLOY");
		if(message.split("\\|").length == 2
				&& list.contains(message.split("\\|")[0])
				&& message.split("\\|")[1].matches("^-?\\d+$")){
			telverelMessage = new TelverelMessage();
			telverelMessage.setAction(message.split("\\|")[0]);
			telverelMessage.setName("TelveRel");
			telverelMessage.setTelverelModelId(Long.parseLong(message.split("\\|")[1]));

		}else{
			ObjectMapper mapper = new ObjectMapper();
			telverelMessage = mapper.readValue(message, TelverelMessage.class);			
		}
		return telverelMessage;
	}

	/**
	 * Written by stop() on the daemon's calling thread and read by the polling thread. volatile
	 * makes the write visible to the loop without locking.
	 */
	static private volatile boolean stopped = false;
	/**
	 * Set in main before any configure method runs. Each of those methods opens its socket on this
	 * context, so they cannot be called earlier.
	 */
	private static Context context;

	public static void main(String[] args) {

		LOGGER.info("ExecWareBackend main method called !!!");
		LOGGER.info("TELVEREL_CONFIG_DIR: {}",System.getenv("TELVEREL_CONFIG_DIR"));
		// The same instance is read inside the loop for the outgoing topics of each stage.
		TelverelConfiguration config = TelverelConfiguration.getInstance();

		// These calls run before any socket is read. A message whose action has no processor gets
		// null from getInstance and is dropped without an error.
		UploadXmiProcessor.register();
		UploadedXMIProcessor.register();
		StartReasoningProcessor.register();
		NoPlanProcessor.register();
		OnePlanProcessor.register();
		DeployProcessor.register();

		context = ZMQ.context(1);

		//  Prepare our sockets
		Socket backendSocket = configureExecwareBackendSubscriber();
		Socket cpGeneratorSocket = configureCpGeneratorSubscriber();
		Socket ruleProcessorSocket = configureRuleProcessorSubscriber();
		Socket metaSolverSocket = configureMetaSolverSubscriber();
		Socket solverToDeploymentSocket = configureSolverToDeploymentSubscriber();
		Socket adapterSocket = configureAdapterSubscriber();

		//  Initialize poll set
		Poller poller = new Poller (6);
		// Registration order fixes the indices that pollin checks below: 0 backend, 1 cp
		// generator, 2 rule processor, 3 meta solver, 4 solver to deployment, 5 adapter.
		// Reordering these lines sends messages to the wrong branch.
		poller.register(backendSocket, Poller.POLLIN);
		poller.register(cpGeneratorSocket, Poller.POLLIN);
		poller.register(ruleProcessorSocket, Poller.POLLIN);
		poller.register(metaSolverSocket, Poller.POLLIN);
		poller.register(solverToDeploymentSocket, Poller.POLLIN);
		poller.register(adapterSocket, Poller.POLLIN);

		//  Switch messages between sockets
		try {
			// The loop ends when stop() sets stopped or this thread is interrupted. An exception in
			// one round is logged by the inner catch, and polling continues.
			while (!stopped && !Thread.currentThread().isInterrupted()) {
				// The 1000 ms timeout wakes the loop even with no traffic, so a stop request is
				// seen within about a second. That matches the one second stop() waits in join.
				poller.poll(1000);

				try{
					//-------------------------------------------------------------------------------
					// BACKEND MAIN SOCKET CONTROLLS THE FLOW OF THE EXECWARE BACKEND
					//-------------------------------------------------------------------------------
					if (poller.pollin(0)) {
						LOGGER.info("Go message from frontend");
						// Only the first frame is read as the message text. Any further frames in
						// the same multipart message are discarded with zmessage.
						ZMsg zmessage = ZMsg.recvMsg (backendSocket);
						String message = zmessage.popString();
						if(message != null){
							LOGGER.info("User message received: {}",message);
							try {
								TelverelMessage telverelMessage = getTelverelMessage(message);

								MessageProcessor processor = MessageProcessorBase.getInstance(telverelMessage.getAction());
								if(processor != null) {
									LOGGER.info("Processing message");
									processor.process(telverelMessage);
									LOGGER.info("Message processed");
								}
							} catch (JsonGenerationException | JsonMappingException e) {
								LOGGER.error("Json error", e);
							} catch (IOException e) {
								LOGGER.error("Unexpected error", e);

							} catch(Exception e) {
								StringWriter sw = new StringWriter();
								PrintWriter pw = new PrintWriter(sw);
								e.printStackTrace(pw);
								LOGGER.error(sw.toString());
							}
						}
					}

					//-------------------------------------------------------------------------------
					// CP-GENERATOR SOCKET IS RESPONSIBLE FOR GREEPING INFO ABOUT CP-GENERATION AND SEND IT TO RULE-PROCESOR 
					//-------------------------------------------------------------------------------
					// INFO FROM WHEN CP-GENERATION IS FINISHED WITH SUCCESS/ERROR
					if (poller.pollin(1)) {
						LOGGER.info("Got message from cp generator");
						ZMsg zmessage = ZMsg.recvMsg (cpGeneratorSocket);
						String topic=zmessage.popString();
						String camelModelId=zmessage.popString();
						String cpModelId=zmessage.popString();
						LOGGER.info(String.format(
								"Topic: %s, Camel model ID: %s , cpModelId,%s  ",
								topic,
								camelModelId,
								cpModelId));

						// The third frame carries either a CP model id or error text. Here the
						// text "ERROR:" is matched anywhere in it, whereas the rule processor and
						// meta solver branches match a prefix.
						if(cpModelId.contains("ERROR:")){
							LOGGER.info("Got Error From CP-GENERATOR");
							updateTelveRelModelState(
									camelModelId,
									Action.NO_ACTION,
									State.IN_ERROR,
									"CP-GENERATOR reported error: " + cpModelId);
						}
						else{
							// Sucessfuly finished cp-generation. Publish data to rule processor
							topic = config.getTelverelProperties().getProperty("zmq.ruleprocessor.publisher.topic");  

							String[] message = new String[]{camelModelId, cpModelId};

							TelveRelPublisher.publishRuleProcessor(topic, message);
							// The camel model id is used as the model's name for the REST lookup.
							// UNCHANGED keeps the sense of the stage, and the sub-state text
							// records the progress.
							updateTelveRelModelState(
									camelModelId,
									Action.NO_ACTION,
									State.UNCHANGED,
									"Published to Rule Processor");
						}
					}

					//-------------------------------------------------------------------------------
					// Rule processor SOCKET IS RESPONSIBLE FOR GREEPING INFO ABOUT RULE PROCESOR FINISH AND SEND IT TO META SOLVER 
					//-------------------------------------------------------------------------------
					if (poller.pollin(2)) {
						LOGGER.info("Got message from rule_processor");
						ZMsg zmessage = ZMsg.recvMsg (ruleProcessorSocket);

						String topic=zmessage.popString();
						String camelModelId=zmessage.popString();
						String cpModelId=zmessage.popString();
						String cpDirId=zmessage.popString();

						LOGGER.info(String.format(
								"Topic: %s, Camel model ID: %s , cpModelId: %s, cpDirId:%s |",
								topic,
								camelModelId,
								cpModelId,
								cpDirId));

						// On error, the third and fourth frames hold the error text and detail,
						// and both are joined into the sub-state.
						if(cpModelId.startsWith("RP_ERROR:")){
							LOGGER.info("Got Error From rule processor");
							updateTelveRelModelState(
									camelModelId,
									Action.NO_ACTION,
									State.IN_ERROR,
									"Rule processor reported an error: " + cpModelId + " - " + cpDirId);

						}
						else{
							topic = config.getTelverelProperties().getProperty("zmq.metasolver.publisher.topic");  

							String[] message = new String[]{camelModelId,cpModelId,cpDirId};

							TelveRelPublisher.publishMetaSolver(topic, message);
							updateTelveRelModelState(
									camelModelId,
									Action.NO_ACTION,
									State.UNCHANGED,
									"Published to Meta Solver");
						}
					}						

					//-------------------------------------------------------------------------------
					// Meta Solver SOCKET IS RESPONSIBLE FOR GREEPING INFO ABOUT META SOLVER FINISH AND SEND IT TO SOLVER TO DEPLOYMENT 
					//-------------------------------------------------------------------------------
					if (poller.pollin(3)) {
						LOGGER.info("Got message from metaSolver");
						ZMsg zmessage = ZMsg.recvMsg (metaSolverSocket);

						String topic=zmessage.popString();
						String camelModelId=zmessage.popString();
						String cpModelId=zmessage.popString();
						String cpDirId=zmessage.popString();

						LOGGER.info(String.format(
								"Topic: %s, Camel model ID: %s , cpModelId:%s , cpDirId:%s  ",
								topic,
								camelModelId,
								cpModelId,
								cpDirId));
						// Unlike the rule processor branch, the meta solver's error marker is
						// expected in the fourth frame (cpDirId), not the third.
						if(cpDirId.startsWith("METASOLVER_ERROR:")){
							LOGGER.info("Got Error From meta_solver");
							updateTelveRelModelState(
									camelModelId,
									Action.NO_ACTION,
									State.IN_ERROR,
									"Meta_solver reported an error: " + cpModelId + " - " + cpDirId);

						}
						else{
							topic = config.getTelverelProperties().getProperty("zmq.solvertodeployement.publisher.topic");  

							String[] message = new String[]{camelModelId,cpModelId,cpDirId};

							TelveRelPublisher.publishSolverToDeployment(topic, message);
							updateTelveRelModelState(
									camelModelId, 
									Action.NO_ACTION, 
									State.UNCHANGED,
									"Published to Solver To Deployment");

						}
					}		
					//-------------------------------------------------------------------------------
					// Solver To Deployment SOCKET IS RESPONSIBLE FOR GREEPING INFO ABOUT SOLVER FINISH AND MARKING THE MODEL READY TO DEPLOY 
					//-------------------------------------------------------------------------------
					if (poller.pollin(4)) {
						LOGGER.info("Got message from Solver To Deployment");
						ZMsg zmessage = ZMsg.recvMsg (solverToDeploymentSocket);
						String topic=zmessage.popString();
						String camelModelId=zmessage.popString();
						LOGGER.info(String.format(
								"Topic: %s, Camel model ID: %s ",
								topic,
								camelModelId));
						// The export runs before the update. If it fails, xmi is null, and the
						// update below stores state only, with no encoded model.
						String xmi = retrieveCurrentModelFromCDO(camelModelId);
						try{
							updateTelveRelModelState(
									camelModelId,
									Action.REASONED_ONE_PLAN,
									State.READY_TO_DEPLOY,
									"Solver To Deployment prepared a solution", xmi);
							// continue skips the adapter check for this round. A pending adapter
							// message stays queued and is reported again by the next poll.
							continue;
						}catch(Exception e){
							LOGGER.info("Something went wrong when updating the model");		
							updateTelveRelModelState(
									camelModelId,
									Action.REASONED_ONE_PLAN,
									State.READY_TO_DEPLOY,
									"Solver To Deployment prepared a solution (model not updated in REST");
						}
					}

					//-------------------------------------------------------------------------------
					// Adapter SOCKET IS RESPONSIBLE FOR GREEPING INFO about deployment related messages 
					//-------------------------------------------------------------------------------
					if (poller.pollin(5)) {
						LOGGER.info("Got message from Adapter");
						ZMsg zmessage = ZMsg.recvMsg (adapterSocket);
						String topic=zmessage.popString();
						String camelModelId=zmessage.popString();

						LOGGER.info(String.format(
								"Topic: %s, Camel model ID: %s ",
								topic,
								camelModelId));

						updateTelveRelModelState(
								camelModelId, 
								Action.RUN, 
								State.RUNNING,
								"Adpater told us application is running");
					}

				}catch(Exception e){
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					LOGGER.error(sw.toString());
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.error(sw.toString());
			
		}
		// The sockets are closed before the context is terminated, because ZeroMQ's term blocks
		// while sockets on the context remain open.
		backendSocket.close();
		cpGeneratorSocket.close();
		ruleProcessorSocket.close();
		metaSolverSocket.close();
		solverToDeploymentSocket.close();
		adapterSocket.close();
		context.term();
	}


	private static Socket configureExecwareBackendSubscriber() {

		TelverelConfiguration config = TelverelConfiguration.getInstance();
		// SUB socket that connects, not binds, to the frontend address from zmq.subscriber.
		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.subscriber"));

		socket.subscribe("".getBytes());
		return socket;
	}


	private static Socket configureCpGeneratorSubscriber() {
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String topic = config.getTelverelProperties().getProperty("zmq.cpgenerator.subscriber.topic");  

		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.cpgenerator.subscriber"));

		// The SUB filter delivers only messages whose first frame begins with these bytes. The
		// first frame is popped as topic in each loop branch.
		socket.subscribe(topic.getBytes());
		return socket;
	}


	private static Socket configureRuleProcessorSubscriber() {
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String topic = config.getTelverelProperties().getProperty("zmq.ruleprocessor.subscriber.topic");  

		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.ruleprocessor.subscriber"));

		socket.subscribe(topic.getBytes());
		return socket;
	}
	

	private static Socket configureMetaSolverSubscriber() {
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String topic = config.getTelverelProperties().getProperty("zmq.metasolver.subscriber.topic");  

		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.metasolver.subscriber"));

		socket.subscribe(topic.getBytes());
		return socket;
	}
	

	private static Socket configureSolverToDeploymentSubscriber() {
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String topic = config.getTelverelProperties().getProperty("zmq.solvertodeployement.subscriber.topic");  

		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.solvertodeployement.subscriber"));

		socket.subscribe(topic.getBytes());
		return socket;
	}
	

	private static Socket configureAdapterSubscriber() {
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String topic = config.getTelverelProperties().getProperty("zmq.adapter.subscriber.topic");  

		Socket socket = context.socket(ZMQ.SUB);
		socket.connect (config.getTelverelProperties().getProperty("zmq.adapter.subscriber"));

		socket.subscribe(topic.getBytes());
		return socket;
	}
	
	
	/**
	 * Same update as the five-argument form, with no XMI, so the stored model content is left as
	 * it is.
	 */
	private static void updateTelveRelModelState(String name,
			Action action, State state, String subState){
		updateTelveRelModelState(name,
				action, state, subState, null);
	}
	
	/**
	 * Each call builds a new REST client, fetches the model by name, overwrites action, state and
	 * sub-state, encodes the XMI when given, and sends the whole object back with update.
	 */
	private static void updateTelveRelModelState(String name,
			Action action, State state, String subState, String xmi){
		ClientController<TelverelModel> controller = retrieveController();
		TelverelModel telverelModel = controller.getByName(name);
		telverelModel.setState(state);
		telverelModel.setSubState(subState);
		telverelModel.setAction(action);
		if(xmi != null){
			telverelModel.encodeXmiModel(xmi);
		}
		controller.update(telverelModel);
	}

	@SuppressWarnings("unchecked")
	public static ClientController<TelverelModel> retrieveController(){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		String frontendUrl = config.getTelverelProperties().getProperty("frontend.url");
		String frontendUserName = config.getTelverelProperties().getProperty("frontend.username");
		String frontendPassword = config.getTelverelProperties().getProperty("frontend.password");
		String frontendTenant = config.getTelverelProperties().getProperty("frontend.tenant");
		return ClientBuilder.getNew()
				.url(frontendUrl)
				.credentials(frontendUserName, frontendPassword, frontendTenant)
				.build(TelverelModel.class);
	}

	public void init(DaemonContext daemonContext) throws DaemonInitException {
		LOGGER.info("init method called !!!");
		// The thread is only created here. start() must follow init, and stop() relies on the same
		// instance.
		myThread = new Thread() {
			@Override
			public synchronized void start() {
				// Clearing the shared flag before the thread runs lets a loop ended by an earlier
				// stop() run again rather than exit at once.
				stopped = false;
				super.start();
			}



			@Override
			public void run() {
				// main never reads args, so null is passed.
				App.main(null);
			}
		};
	}

	@Override
	public void start() throws Exception {
		LOGGER.info("start method called !!!");
		myThread.start();
	}

	@Override
	public void stop() throws Exception {
		LOGGER.info("stop method called !!!");
		stopped = true;
		try{
			// Waits at most one second, about one poll timeout. If the loop is still inside a
			// branch, stop returns while the thread is still running.
			myThread.join (1000);
		}catch(InterruptedException e){
			System.err.println(e.getMessage());
			throw e;
		}
	}

	@Override
	public void destroy() {
		LOGGER.info("destroy method called !!!");
		// Drops the reference only. Any shutdown of the loop happens through stop().
		myThread = null;
	}
	/**
	 * Returns the model exported from CDO as an XMI string, or null, logging the error, when the
	 * export or the read throws an IOException. The temp file is deleted once it has been read.
	 */
	public static String retrieveCurrentModelFromCDO(String resourceName){
		String xmi;
		try {
			String tempFileName = exportModelToTempfile(resourceName);
			xmi = readFileContents(tempFileName);
			// The file is deleted only after a successful read. If the delete itself throws
			// IOException, the catch returns null even though the XMI was read.
			Files.delete(Paths.get(tempFileName));
			return xmi;
		} catch (IOException e) {
			LOGGER.error("Cannot export model " + resourceName + " from CDO", e);
		}
		return null;
	}

	/**
	 * Each call creates a new EXPORT-*.xmi temp file and a new CDO session, which is closed even when
	 * the export fails, and returns the file's absolute path. A failed export deletes the file.
	 */
	private static String exportModelToTempfile(String modelName) throws IOException{

		File tempFile = File.createTempFile("EXPORT-",".xmi");
		String tempFileName = tempFile.getAbsolutePath();
		CDOClient client = new CDOClient();
		try {
			client.exportModel(modelName, tempFileName);

			LOGGER.info("Model named {} from int CDO stored into File {} " ,modelName, tempFileName);
		} catch (IOException e) {
			tempFile.delete();
			throw e;
		} finally {
			client.closeSession();
		}

		return tempFileName;
	}
	private static String readFileContents(String pathName) throws IOException{
		// Decodes the bytes with the platform's default charset.
		return new String(Files.readAllBytes(Paths.get(pathName)));
	}
}
