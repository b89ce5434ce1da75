/*
 * Jackson reader source. Each no-argument instance creates its own ObjectMapper, unlike
 * JacksonAdapter's shared one.
 */
package json.reader;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * {@link ReaderSource} based on Jackson.
 *
 */
public class JacksonReaderAdapter implements ReaderSource {

  public JacksonReaderAdapter() {
    this(new ObjectMapper());
  }

  public JacksonReaderAdapter(ObjectMapper mapper) {
  }
}
