/*
 * Checks three things about ProcessRunner: it logs a child program's stdout and stderr lines at
 * INFO, returns only after the program exits, and logs an error rather than throwing when the
 * executable is missing. The log is captured by redirecting System.err, so the test depends on the
 * logging setup writing there.
 */
package eu.telverel.execware.backend.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRunnerTest {
	@Test
	void logsTheOutputOfAProgramThatRanOrCouldNotStart(@TempDir Path folder) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			Path exited = folder.resolve("exited");
			// touch runs last, after a 0.3-second sleep, so the marker file exists only if the
			// call waited for the shell to exit.
			new ProcessRunner().runExernalProgram(new String[] {"sh", "-c", "echo to-stdout; echo to-stderr >&2; sleep 0.3; touch " + exited});
			assertTrue(Files.exists(exited), "returned before the program exited");
			new ProcessRunner().runExernalProgram(new String[] {folder.resolve("missing").toString()});
			// The loop polls up to 50 times at 100 ms, about five seconds, because the output
			// lines may reach the log after the call returns.
			for (int i = 0; i < 50 && !(log.toString().contains("to-stdout") && log.toString().contains("to-stderr")); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("INFO ProcessRunner - to-stdout"), log.toString());
		assertTrue(log.toString().contains("INFO ProcessRunner - to-stderr"), log.toString());
		assertTrue(log.toString().contains("ERROR ProcessRunner - Error during stream sucking"), log.toString());
	}
}
