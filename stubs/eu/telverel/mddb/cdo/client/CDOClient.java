/*
 * Stand-in for the model repository's client: the repository is the folder named by the
 * environment variable CDO_REPOSITORY_DIR, holding one NAME.xmi file per resource.
 */
package eu.telverel.mddb.cdo.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CDOClient {
	private final Path repository = Paths.get(System.getenv("CDO_REPOSITORY_DIR"));

	/**
	 * Copies the resource into the file; throws NoSuchFileException when there is no such resource.
	 */
	public void exportModel(String resourceName, String fileName) throws IOException {
		Files.copy(repository.resolve(resourceName + ".xmi"), Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
	}

	public void importModel(String resourceName, String fileName) throws IOException {
		Files.createDirectories(repository);
		Files.copy(Paths.get(fileName), repository.resolve(resourceName + ".xmi"), StandardCopyOption.REPLACE_EXISTING);
	}

	public void closeSession() {
	}
}
