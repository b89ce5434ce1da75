package json.adapter;

/**
 * Base class for {@link JsonAdapter} implementations.
 *
 */
public abstract class BaseJsonAdapter implements JsonAdapter {

}
