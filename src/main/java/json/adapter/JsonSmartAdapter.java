/*
 * json-smart adapter whose no-argument constructor passes mode -1 and json-smart's default ordered
 * reader to the two-argument constructor.
 */
package json.adapter;

import net.minidev.json.JSONValue;
import net.minidev.json.writer.JsonReaderI;

/**
 * {@link JsonAdapter} based on json-smart.
 *
 */
public class JsonSmartAdapter extends BaseJsonAdapter {

  public JsonSmartAdapter() {
    this(-1, JSONValue.defaultReader.DEFAULT_ORDERED);
  }


  public JsonSmartAdapter(int mode, JsonReaderI<?> readers) {
  }


}
