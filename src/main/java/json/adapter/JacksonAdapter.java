/*
 * Jackson-based JSON adapter. Its no-argument constructor hands on one ObjectMapper and a reader
 * for plain Object values, both built once by the static initializer and shared by all instances.
 */
package json.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

/**
 *
 * {@link JsonAdapter} based on Jackson.
 *
 */
public class JacksonAdapter extends BaseJsonAdapter {

  private static final ObjectMapper mapper;
  private static final ObjectReader reader;

  static {
    mapper = new ObjectMapper();
    reader = mapper.reader().withType(Object.class);
  }

  public JacksonAdapter() {
    this(mapper, reader);
  }

  public JacksonAdapter(ObjectMapper mapper, ObjectReader reader) {
  }
}
