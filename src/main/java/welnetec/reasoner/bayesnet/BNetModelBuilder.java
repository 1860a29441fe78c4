/*
 * Subclasses fill the protected model through addProperty, addObservation or a load of a parsed
 * JSON object. The path and stream loads only open and parse their input before handing it to that
 * abstract load. Each call returns the builder for chaining, and build returns the same model
 * object. setSlotPeriod and build read the model field, so the subclass must have assigned it.
 */
package welnetec.reasoner.bayesnet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds a model from calls or from its JSON description.
 */
public abstract class BNetModelBuilder {
	protected BNetModel model;

	public abstract BNetModelBuilder addProperty(String name, Object... parameters);
	public abstract BNetModelBuilder addObservation(String name, Object... parameters);
	public abstract BNetModelBuilder load(JsonObject model) throws IOException;

	public BNetModelBuilder load(String path) throws IOException {
		// try-with-resources closes the file whether the load returns or throws.
		try (InputStream in = new FileInputStream(path)) {
			return load(in);
		}
	}

	public BNetModelBuilder load(InputStream in) throws IOException {
		// The root must be a JSON object; Gson's getAsJsonObject throws IllegalStateException
		// otherwise.
		return load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
	}

	/**
	 * @param periodInMillis the slot period in milliseconds
	 */
	public BNetModelBuilder setSlotPeriod(long periodInMillis) {
		model.setSlotPeriod(periodInMillis);
		return this;
	}

	public BNetModel build() {
		return model;
	}
}
