package sdk.innoslate.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The one shared Gson; it reads and writes the fields marked @Expose. */
public class GsonFactory {

	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	public static Gson getGson() {
		return GSON;
	}
}
