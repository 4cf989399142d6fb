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
		Set<Thread> left = new HashSet<>();
		// Within a poll round the loop ends, and ZeroMQ's own threads end once the context is terminated.
		for (int i = 0; i < 20; i++) {
			left = new HashSet<>(Thread.getAllStackTraces().keySet());
			left.removeAll(before);
			if (left.isEmpty()) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(Set.of(), left);
		daemon.destroy();
	}
}
