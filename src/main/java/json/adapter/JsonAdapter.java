package json.adapter;

/**
 * Pluggable JSON adapter; implementations exist for Jackson and json-smart.
 *
 */
public interface JsonAdapter {

}
