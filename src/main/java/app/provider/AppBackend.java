/*
 * Supplies the json-smart backend as one shared instance. getJsonReader returns the single
 * ReaderRegistry each instance holds, while createAdapter builds a new JsonSmartAdapter on every
 * call.
 */
package app.provider;

import lib.json.core.JsonConfig.Backend;
import json.adapter.JsonAdapter;
import json.adapter.JsonSmartAdapter;
import json.reader.ReaderRegistry;
import json.reader.ReaderSource;

/**
 * Default {@link Backend} singleton, based on json-smart.
 */
public final class AppBackend implements Backend {

  private AppBackend() {}

  private final ReaderSource jsonReader = new ReaderRegistry();

  @Override
  public ReaderSource getJsonReader() {
    return jsonReader;
  }

  @Override
  public JsonAdapter createAdapter() {
    return new JsonSmartAdapter();
  }

  public static final AppBackend instance = new AppBackend();
}
