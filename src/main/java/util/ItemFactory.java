/*
 * Each call must return a new instance, because each read fills its own item.
 */
package util;

/**
 * Makes a fresh item for PersistentObject.readList/readObject to read into.
 */
public interface ItemFactory {
    PersistentObject createItem();
}
