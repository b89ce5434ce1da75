package json.reader;

/**
 * Source of JSON readers; implementations exist for Jackson and json-smart.
 *
 */
public interface ReaderSource {

}
