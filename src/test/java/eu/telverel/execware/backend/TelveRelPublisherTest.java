/*
 * Checks that publishAdapter leaves no thread behind when its bind fails because another socket
 * already holds the address. The test swaps the adapter address in the shared Properties for a
 * port that a local socket has taken, then restores the old value in finally.
 */
package eu.telverel.execware.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;

class TelveRelPublisherTest {
	@Test
	void aPublisherThatCannotBindEndsWithItsContext() throws Exception {
		Properties properties = TelverelConfiguration.getInstance().getTelverelProperties();
		String address = properties.getProperty("zmq.adapter.publisher");
		Context context = ZMQ.context(1);
		// Another socket holds the adapter's address, so the publisher's bind fails.
		Socket taken = context.socket(ZMQ.PUB);
		// bindToRandomPort binds a free loopback port and returns it, so the new address is
		// already in use when publishAdapter binds.
		properties.setProperty("zmq.adapter.publisher", "tcp://127.0.0.1:" + taken.bindToRandomPort("tcp://127.0.0.1"));
		Set<Thread> left;
		try {
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			TelveRelPublisher.publishAdapter("DEPLOY", new String[] {"model-1"});
			left = AppStopTest.threadsLeft(before);
		} finally {
			properties.setProperty("zmq.adapter.publisher", address);
			taken.close();
			context.term();
		}
		assertEquals(Set.of(), left);
	}
}
