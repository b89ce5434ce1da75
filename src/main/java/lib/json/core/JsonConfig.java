package lib.json.core;

import app.provider.AppBackend;
import json.adapter.JsonAdapter;
import json.reader.ReaderSource;

/**
 * JSON configuration: an adapter and a reader source, and the backend in use.
 */
public final class JsonConfig {

  /**
   * Supplies the reader source and adapters of the backend in use.
   */
  public interface Backend {
    ReaderSource getJsonReader();

    JsonAdapter createAdapter();
  }

  /**
   * The backend in use; {@link AppBackend#instance} until one is set.
   */
  private static Backend backend = AppBackend.instance;

  private final JsonAdapter jsonAdapter;
  private final ReaderSource readerSource;

  /**
   * Instances come only from the builder.
   */
  private JsonConfig(JsonAdapter jsonAdapter, ReaderSource readerSource) {
    this.jsonAdapter = jsonAdapter;
    this.readerSource = readerSource;
  }

  /**
   * Replaces the static backend; null is not rejected, and there is no synchronization.
   */
  public static void setBackend(Backend newBackend) {
    backend = newBackend;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * One builder can build many configs; setter calls after build do not change configs already
   * built.
   */
  public static final class Builder {
    private JsonAdapter jsonAdapter;
    private ReaderSource readerSource;

    public Builder jsonAdapter(JsonAdapter jsonAdapter) {
      this.jsonAdapter = jsonAdapter;
      return this;
    }

    public Builder readerSource(ReaderSource readerSource) {
      this.readerSource = readerSource;
      return this;
    }

    /**
     * Unset parts stay null, since build checks nothing; each call returns a new config.
     */
    public JsonConfig build() {
      return new JsonConfig(jsonAdapter, readerSource);
    }
  }
}
