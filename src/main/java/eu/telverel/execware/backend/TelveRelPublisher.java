/*
 * Sends multipart messages to the other pipeline stages over ZeroMQ PUB sockets. Each static
 * publish method reads the target address for one stage from TelverelConfiguration, wraps the
 * topic and frames in a new instance and starts it, returning at once. run takes a per-address
 * lock, binds, waits two seconds, sends the topic and then each frame, and finally closes the
 * socket and context. Failures are only logged, so callers learn nothing of a failed send.
 */
package eu.telverel.execware.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;

/**
 * Each publish call starts a new thread. That thread binds its own PUB socket, sends one multipart
 * message and then closes the socket and context. Threads publishing to the same address take turns,
 * as only one socket at a time can bind it.
 */
public class TelveRelPublisher extends Thread
{

	static Logger LOGGER = LoggerFactory.getLogger(TelveRelPublisher.class.getSimpleName());
	/**
	 * One lock per destination URL, created on first use and kept for the life of the process.
	 * Threads for different URLs never wait on each other.
	 */
	private static final Map<String, Lock> ADDRESS_LOCKS = new ConcurrentHashMap<>();

	private String destinationUrl;
	private String topic;
	private String[] messages;

	private TelveRelPublisher(String destinationUrl, String topic, String[] messages){
		this.destinationUrl = destinationUrl;
		this.topic = topic;
		this.messages = messages;
	}
	@Override
	public void run() {
		LOGGER.info("ZmqPublisher Thread");
		// computeIfAbsent runs atomically on a ConcurrentHashMap, so two threads racing for a new
		// URL receive the same lock.
		Lock addressLock = ADDRESS_LOCKS.computeIfAbsent(destinationUrl, url -> new ReentrantLock());
		// ReentrantLock is unfair by default, so two publishes to the same address may be sent in
		// either order, not in the order they were started.
		addressLock.lock();
		Context context = null;
		Socket publisher = null;
		try
		{
			LOGGER.info("Publishing data on " + destinationUrl);

			context = ZMQ.context(1);
			publisher = context.socket(ZMQ.PUB);
			publisher.bind(destinationUrl);
			LOGGER.info("Bound");	
			// Subscribers need time to connect to a freshly bound PUB socket. Messages sent before
			// they join are dropped, and this pause gives them two seconds.
			Thread.sleep(2000);	

			// The topic goes first as its own frame, because subscribers filter on its prefix. For
			// messages {a, b}, the frames are topic (more), a (more), b (final).
			publisher.sendMore(topic);
			LOGGER.info("Topic : " + topic);
			
			for(int i=0;i<messages.length;i++){
				String message = messages[i];
				
				if(i==messages.length-1){
					publisher.send(message);
				}
				else{
					publisher.sendMore(message);
				}
				LOGGER.info("Message sent: " + message);
			}
		}
		catch (Exception ex)
		{
			LOGGER.error(String.format("Cannot Publish to %s: Exception: %s", destinationUrl, ex));
		}
		finally
		{
			LOGGER.info("About to close: ");
			if(publisher != null){
				publisher.close();
			}
			LOGGER.info("About to term: ");
			if(context != null){
				context.term();
			}
			// Released in finally, so a failed bind or send still lets the next publisher to this
			// address proceed.
			addressLock.unlock();
		}
	}	

	/**
	 * Wraps the single message in a one-element array, giving two frames: topic and message.
	 */
	public static void publishCPGenerator(String topic, String message){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		LOGGER.info("Publish to CP Generator: topic={}, message={}",topic,message);
		String server = config.getTelverelProperties().getProperty("zmq.cpgenerator.publisher");
		String [] messages = new String[]{message}; 
		TelveRelPublisher publisherThread = new TelveRelPublisher(server, topic,messages);
		publisherThread.start();
	}

	public static void publishRuleProcessor(String topic, String[] messages){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		// Joining with "|" applies only to the log line. Each array element is still sent as its
		// own frame.
		LOGGER.info("Publish to rule processos: topic={}, message={}",topic, String.join("|", messages));
		String server = config.getTelverelProperties().getProperty("zmq.ruleprocessor.publisher");
		TelveRelPublisher publisherThread = new TelveRelPublisher(server, topic,messages);
		publisherThread.start();
	}
	

	public static void publishMetaSolver(String topic, String[] messages){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		LOGGER.info("Publish to meta solver: topic={}, message={}",topic, String.join("|", messages));
		String server = config.getTelverelProperties().getProperty("zmq.metasolver.publisher");
		TelveRelPublisher publisherThread = new TelveRelPublisher(server, topic,messages);
		publisherThread.start();
	}
	

	public static void publishSolverToDeployment(String topic, String[] messages){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		LOGGER.info("Publish to Solver to Deployment: topic={}, message={}",topic, String.join("|", messages));
		String server = config.getTelverelProperties().getProperty("zmq.solvertodeployement.publisher");
		TelveRelPublisher publisherThread = new TelveRelPublisher(server, topic,messages);
		publisherThread.start();
	}
	

	public static void publishAdapter(String topic, String[] messages){
		TelverelConfiguration config = TelverelConfiguration.getInstance();
		LOGGER.info("Publish to Adapter: topic={}, message={}",topic, String.join("|", messages));
		String server = config.getTelverelProperties().getProperty("zmq.adapter.publisher");
		TelveRelPublisher publisherThread = new TelveRelPublisher(server, topic,messages);
		publisherThread.start();
	}
}
