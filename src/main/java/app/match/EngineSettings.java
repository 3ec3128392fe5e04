package app.match;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.engine.EngineRegistry;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

/**
 * Describes the initialization settings for an engine.
 */
public class EngineSettings implements EngineConfig {

  private final Context context;
  private String name;
  private app.engine.options.EngineConfig protocol;
  private OpeningBook openingBook;
  /**
   * Starts at -1. The three- and four-argument constructors leave it at that value.
   */
  private int difficulty = -1;

  /**
   * Initializes the application context for resolving supporting engine configuration settings.
   * @param context Current Android application context.
   */
  private EngineSettings(final Context context) {
    super();
    this.context = context;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject jsonObject = new JSONObject();
    jsonObject.put("name", name);
    // The engine is stored by executable path and the book by file name. Both are resolved back
    // through the registries on read.
    jsonObject.put("executableFilePath", this.protocol.getExecutablePath());
    // The book key is written only when a book is set, so its absence on read means no book.
    if (this.openingBook != null) {
      jsonObject.put("openingBookFilePath", this.openingBook.getFileName());
    }
    jsonObject.put("difficulty", this.difficulty);
    return jsonObject;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public app.engine.options.EngineConfig getProtocol() {
    return this.protocol;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Bundle toBundle() {
    final Bundle bundle = new Bundle();
    bundle.putString("name", name);
    bundle.putString("executableFilePath", this.protocol.getExecutablePath());
    if (this.openingBook != null) {
      bundle.putString("openingBookFilePath", this.openingBook.getFileName());
    }
    bundle.putInt("difficulty", this.difficulty);
    return bundle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OpeningBook getOpeningBook() {
    return this.openingBook;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || this.getClass()  != obj.getClass()) {
      return false;
    }

    // Compares difficulty, name, protocol and book, the same four fields that hashCode combines.
    EngineSettings other = (EngineSettings)obj;
    if (this.difficulty != other.difficulty) {
      return false;
    } else if (!this.name.equals(other.name)) {
      return false;
    } else if (!this.protocol.equals(other.protocol)) {
      return false;
    }
    if (this.openingBook != null) {
      return this.openingBook.equals(other.openingBook);
    } else {
      return other.openingBook == null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDifficulty() {
    return this.difficulty;
  }

  /**
   * Initializes engine settings from a Bundle.
   * @param configuration Bundle with the engine settings.
   */
  public void fromBundle(final Bundle configuration) {
    this.name = configuration.getString("name");
    this.protocol =
        EngineRegistry.findEngineByPath(
            context, configuration.getString("executableFilePath"));
    // An engine path that no longer resolves falls back to the default engine, so protocol is not
    // left null.
    if (this.protocol == null) {
      this.protocol = EngineRegistry.getDefaultEngine(this.context);
    }
    // Without the key the book is left unchanged, which is null for a new instance.
    if (configuration.containsKey("openingBookFilePath")) {
      this.openingBook =
          OpeningBookManager.findBook(
              context, configuration.getString("openingBookFilePath"));
    }
    // A missing difficulty reads as 0 from a Bundle, not as the -1 default.
    this.difficulty = configuration.getInt("difficulty");
  }

  /**
   * Initializes engine settings from a JSONObject.
   * @param jsonObject JSONObject with the engine settings.
   */
  public void fromJSON(final JSONObject jsonObject) throws JSONException {
    this.name = jsonObject.getString("name");
    this.protocol =
        EngineRegistry.findEngineByPath(
            context, jsonObject.getString("executableFilePath"));
    if (this.protocol == null) {
      this.protocol = EngineRegistry.getDefaultEngine(this.context);
    }
    if (jsonObject.has("openingBookFilePath")) {
      this.openingBook =
          OpeningBookManager.findBook(
              context, jsonObject.getString("openingBookFilePath"));
    }
    // getInt throws JSONException if difficulty is missing from the JSON.
    this.difficulty = jsonObject.getInt("difficulty");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // For protocol p, book b, name n and difficulty d the result is 31*(31*(31*p + b) + n) + d,
    // with an absent book or name counted as 0.
    final int prime = 31;
    int result = 0;
    result = prime * result + this.protocol.hashCode();
    result = prime * result + (this.openingBook != null ? this.openingBook.hashCode() : 0);
    result = prime * result + (this.name != null ? this.name.hashCode() : 0);
    result = prime * result + this.difficulty;
    return result;
  }

  /**
   * Initializes engine settings from a Bundle.
   * @param context Current Android application context.
   * @param configuration Bundle with the engine settings.
   */
  public EngineSettings(final Context context, final Bundle configuration) {
    this(context);
    fromBundle(configuration);
  }

  /**
   * Initializes engine settings from a JSONObject.
   * @param context Current Android application context.
   * @param jsonObject JSONObject with the engine settings.
   */
  public EngineSettings(final Context context, final JSONObject jsonObject) throws JSONException {
    // The context is set first because fromJSON uses it to resolve the engine and the book.
    this(context);
    fromJSON(jsonObject);
  }

  /**
   * Initializes engine settings using the specified configuration.
   * @param context Current Android application context.
   * @param name User-assigned name of the engine.
   * @param protocol Protocol definition used to initialize the engine.
   */
  public EngineSettings(final Context context, final String name, final app.engine.options.EngineConfig protocol) {
    this(context);
    this.name = name;
    this.protocol = protocol;
  }

  /**
   * Initializes engine settings using the specified configuration.
   * @param context Current Android application context.
   * @param name User-assigned name of the engine.
   * @param protocol Protocol definition used to initialize the engine.
   * @param openingBook Search opening book to include in search.
   */
  public EngineSettings(
      final Context context,
      final String name,
      final app.engine.options.EngineConfig protocol,
      final OpeningBook openingBook) {

    this(context, name, protocol);
    this.openingBook = openingBook;
  }

  /**
   * Initializes engine settings using the specified configuration.
   * @param context Current Android application context.
   * @param name User-assigned name of the engine.
   * @param protocol Protocol definition used to initialize the engine.
   * @param openingBook Search opening book to include in search.
   * @param difficulty Engine difficulty.
   */
  public EngineSettings(
      final Context context,
      final String name,
      final app.engine.options.EngineConfig protocol,
      final OpeningBook openingBook,
      final int difficulty) {

    this(context, name, protocol, openingBook);
    this.difficulty = difficulty;
  }
}
