/*
 * Stand-in for the frontend's client library: the frontend is a folder holding one JSON file per
 * model, ID.json.
 */
package eu.telverel.execware.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.telverel.execware.client.entities.TelverelModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class ClientController<T extends TelverelModel> {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final Path folder;
	private final Class<T> entityClass;

	ClientController(Path folder, Class<T> entityClass) {
		this.folder = folder;
		this.entityClass = entityClass;
	}

	public T get(long id) {
		return read(folder.resolve(id + ".json"));
	}

	/**
	 * Returns the model with that name, or null when the frontend holds none.
	 */
	public T getByName(String name) {
		try (Stream<Path> list = Files.list(folder)) {
			return list.filter(file -> file.toString().endsWith(".json")).map(this::read)
					.filter(model -> name.equals(model.getName())).findFirst().orElse(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the model back; the state UNCHANGED keeps the stored state.
	 */
	public void update(T model) {
		Path file = folder.resolve(model.getId() + ".json");
		if (model.getState() == TelverelModel.State.UNCHANGED) {
			model.setState(read(file).getState());
		}
		try {
			MAPPER.writeValue(file.toFile(), model);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private T read(Path file) {
		try {
			return MAPPER.readValue(file.toFile(), entityClass);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
