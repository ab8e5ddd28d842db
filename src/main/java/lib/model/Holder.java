package lib.model;

/**
 * Marks an object that holds shared collections.
 */
public interface Holder {
}
