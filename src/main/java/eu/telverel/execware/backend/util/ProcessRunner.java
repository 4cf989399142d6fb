package eu.telverel.execware.backend.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external command and sends its output to the log.
 */
public class ProcessRunner {
	
	static Logger LOGGER = LoggerFactory.getLogger(ProcessRunner.class.getSimpleName());
	public ProcessRunner() {
	}

	// Reads a process stream line by line and writes it to the log
	class StreamSucker implements Runnable {
		private final InputStream inputStream;
		StreamSucker(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
		private BufferedReader getBufferedReader(InputStream is) {
			return new BufferedReader(new InputStreamReader(is));
		}
		
		@Override
		public void run() {
			String line = "";
			try (BufferedReader br = getBufferedReader(this.inputStream)) {
				// The loop ends only when the process closes the stream. The reader, and with it the
				// stream, is closed after the loop.
				while ((line = br.readLine()) != null) {
				  LOGGER.info(line);
				}
			} catch (IOException e) {
				LOGGER.error("Error during stream sucking", e);
			}
		}
	}

	/**
	 * parameters[0] is the program and the rest are its arguments. Failures are logged, not
	 * rethrown, and the exit code is ignored.
	 */
	public void runExernalProgram(String[] parameters) {
		try {
			ProcessBuilder pb = new ProcessBuilder(parameters);
			Process p = pb.start();
			StreamSucker outputSucker = new StreamSucker(p.getInputStream());
			StreamSucker errorSucker = new StreamSucker(p.getErrorStream());
			// Both streams are drained on their own threads so the child cannot block on a full
			// pipe.
			new Thread(outputSucker).start();
			new Thread(errorSucker).start();
			// Waits for the process to exit. The reader threads may still be logging after this
			// returns.
			p.waitFor();
		} catch (Exception e) {
			LOGGER.error("Error during stream sucking", e);
		}
	}
}
