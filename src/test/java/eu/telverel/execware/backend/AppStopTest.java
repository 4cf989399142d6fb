package eu.telverel.execware.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.daemon.Daemon;
import org.junit.jupiter.api.Test;

class AppStopTest {
	@Test
	void stopEndsTheDaemonThreadAndClosesItsSockets() throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Daemon daemon = new App();
		daemon.init(null);
		daemon.start();
		Thread.sleep(500);
		daemon.stop();
		// Within a poll round the loop ends, and ZeroMQ's own threads end once the context is terminated.
		assertEquals(Set.of(), threadsLeft(before));
		daemon.destroy();
	}

	/** Waits up to two seconds for the threads started since before to end; returns those still running. */
	static Set<Thread> threadsLeft(Set<Thread> before) throws InterruptedException {
		Set<Thread> left = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			left = new HashSet<>(Thread.getAllStackTraces().keySet());
			left.removeAll(before);
			if (left.isEmpty()) {
				break;
			}
			Thread.sleep(100);
		}
		return left;
	}
}
