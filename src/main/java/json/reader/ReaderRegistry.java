/*
 * Reader source for json-smart. Its static initializer fills one shared JsonReader with custom
 * readers for long, int, double and float (boxed and primitive), BigDecimal, String and Date. The
 * no-argument constructor wraps that shared registry in a Callable and passes it to the Callable
 * constructor, so every default instance sees the same registrations.
 */
package json.reader;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.Callable;

import net.minidev.json.writer.JsonReader;
import net.minidev.json.writer.JsonReaderI;

/**
 * Registers readers for primitive, BigDecimal, String and Date types.
 *
 */
public class ReaderRegistry implements ReaderSource {


  /**
   * Class-wide and filled once when the class loads, before any constructor can run.
   */
  private static JsonReader registry = new JsonReader();
  static {
    registry.registerReader(Long.class, new LongReader());
    // Primitive and boxed forms are separate keys, so each of these types is registered twice,
    // each time with its own reader instance.
    registry.registerReader(Long.TYPE, new LongReader());
    registry.registerReader(Integer.class, new IntegerReader());
    registry.registerReader(Integer.TYPE, new IntegerReader());
    registry.registerReader(Double.class, new DoubleReader());
    registry.registerReader(Double.TYPE, new DoubleReader());
    registry.registerReader(Float.class, new FloatReader());
    registry.registerReader(Float.TYPE, new FloatReader());
    registry.registerReader(BigDecimal.class, new BigDecimalReader());
    registry.registerReader(String.class, new StringReader());
    registry.registerReader(Date.class, new DateReader());
  }

  public ReaderRegistry() {
    this(registry);
  }

  public ReaderRegistry(JsonReader reader) {
    // The lambda returns the same reader on every call.
    this(() -> reader);
  }

  public ReaderRegistry(Callable<JsonReader> callable) {
  }

  private static class DateReader extends JsonReaderI<Date> {
    public DateReader() {
      super(null);
    }
  }


  private static class BigDecimalReader extends JsonReaderI<BigDecimal> {
    public BigDecimalReader() {
      super(null);
    }
  }

  private static class FloatReader extends JsonReaderI<Float> {
    public FloatReader() {
      super(null);
    }
  }

  private static class DoubleReader extends JsonReaderI<Double> {
    public DoubleReader() {
      super(null);
    }
  }

  private static class LongReader extends JsonReaderI<Long>
  {
    public LongReader() {
      super(null);
    }
  }

  private static class IntegerReader extends JsonReaderI<Integer> {
    public IntegerReader() {
      super(null);
    }
  }

  private static class StringReader extends JsonReaderI<String> {
    public StringReader() {
      super(null);
    }
  }
}
