/*
 * Maps an object's fields to flat SharedPreferences keys. load and save set the preferences or
 * editor and a key prefix, then call the subclass's readFields or writeFields, which use the typed
 * helpers. The handle is dropped afterwards, so the helpers work only during that call. Nested
 * objects and list items are separate instances that run the same cycle with a longer prefix, so
 * each keeps its own prefix and the parent's prefix is untouched.
 */
package util;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An object that stores its fields in SharedPreferences. Subclasses list their fields in
 * writeFields/readFields with the write and read helpers below. Nested objects and list items
 * are stored under the parent key as prefix ("workoutFavorites.3.id"); a list also stores its
 * size, an object whether it is present.
 */
public abstract class PersistentObject implements Serializable {
    /**
     * These fields are transient, so the handles are never serialized. The prefix is set by
     * readFrom or writeTo before readFields or writeFields run, so its value after deserialization
     * does not matter to load or save.
     */
    private transient SharedPreferences prefs;
    private transient SharedPreferences.Editor editor;
    private transient String prefix = "";

    public abstract void writeFields();

    public abstract void readFields();

    /**
     * A root object uses an empty prefix, so its keys are the bare field keys.
     */
    public void load(SharedPreferences preferences) {
        readFrom(preferences, "");
    }

    public void save(SharedPreferences.Editor e) {
        writeTo(e, "");
    }

    private void readFrom(SharedPreferences preferences, String keyPrefix) {
        prefs = preferences;
        prefix = keyPrefix;
        readFields();
        prefs = null;
    }

    private void writeTo(SharedPreferences.Editor e, String keyPrefix) {
        editor = e;
        prefix = keyPrefix;
        writeFields();
        editor = null;
    }

    protected void writeString(String key, String value) {
        editor.putString(prefix + key, value);
    }

    protected void writeInt(String key, int value) {
        editor.putInt(prefix + key, value);
    }

    protected void writeLong(String key, long value) {
        editor.putLong(prefix + key, value);
    }

    protected void writeBoolean(String key, boolean value) {
        editor.putBoolean(prefix + key, value);
    }

    /** Stored as "1,0,1". */
    protected void writeBooleans(String key, boolean[] values) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every value except the first. For example,
            // {true,false,true} becomes "1,0,1", and an empty array becomes the empty string.
            s.append(i > 0 ? "," : "").append(values[i] ? 1 : 0);
        }
        writeString(key, s.toString());
    }

    /** Stored as "10,0,25". */
    protected void writeInts(String key, int[] values) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            s.append(i > 0 ? "," : "").append(values[i]);
        }
        writeString(key, s.toString());
    }

    protected void writeObject(String key, PersistentObject value) {
        writeBoolean(key, value != null);
        if (value != null) {
            // The child writes under prefix+key+".". For example, key "sound" at the root stores
            // presence under "sound" and the child's fields under "sound.x".
            value.writeTo(editor, prefix + key + ".");
        }
    }

    protected void writeList(String key, List<? extends PersistentObject> list) {
        // The size goes under key+".size" and item i under key+"."+i+".". With prefix "a." and key
        // "list" that gives "a.list.size", then "a.list.0.…". Keys of items beyond a shorter new
        // size stay in the preferences but are never read back, because readList loads only size
        // items.
        writeInt(key + ".size", list.size());
        for (int i = 0; i < list.size(); i++) {
            ((PersistentObject) list.get(i)).writeTo(editor, prefix + key + "." + i + ".");
        }
    }

    protected String readString(String key, String def) {
        return prefs.getString(prefix + key, def);
    }

    protected int readInt(String key, int def) {
        return prefs.getInt(prefix + key, def);
    }

    protected long readLong(String key, long def) {
        return prefs.getLong(prefix + key, def);
    }

    protected boolean readBoolean(String key, boolean def) {
        return prefs.getBoolean(prefix + key, def);
    }

    protected boolean[] readBooleans(String key, boolean[] def) {
        String s = readString(key, null);
        if (s == null) {
            return def;
        }
        // Splitting an empty string would give one empty part, so the empty string written for an
        // empty array maps back to length zero. Any part other than "1" reads as false.
        String[] parts = s.isEmpty() ? new String[0] : s.split(",");
        boolean[] result = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = parts[i].equals("1");
        }
        return result;
    }

    protected int[] readInts(String key, int[] def) {
        String s = readString(key, null);
        if (s == null) {
            return def;
        }
        String[] parts = s.isEmpty() ? new String[0] : s.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not an integer makes Integer.parseInt throw NumberFormatException.
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * A stored null gives null. The new object comes from this object when it is an ItemFactory,
     * otherwise from the default's class.
     */
    protected PersistentObject readObject(String key, PersistentObject def) {
        // A missing key means the object was never written, so the default stands. A stored false
        // means it was written as null.
        if (!prefs.contains(prefix + key)) {
            return def;
        }
        if (!readBoolean(key, false)) {
            return null;
        }
        // When this object is not an ItemFactory, def must be non-null and its class needs a
        // no-argument constructor. Otherwise getClass throws NullPointerException or newItem
        // throws IllegalStateException.
        PersistentObject item = newItem(this instanceof ItemFactory ? (ItemFactory) this : null, def);
        item.readFrom(prefs, prefix + key + ".");
        return item;
    }

    @SuppressWarnings("unchecked")
    protected <T extends PersistentObject> ArrayList<T> readList(String key, ArrayList<T> def, ItemFactory factory) {
        // With nothing stored, def itself is returned, not a copy.
        if (!prefs.contains(prefix + key + ".size")) {
            return def;
        }
        int n = readInt(key + ".size", 0);
        ArrayList<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            PersistentObject item = factory.createItem();
            item.readFrom(prefs, prefix + key + "." + i + ".");
            // The cast is unchecked, so a factory that makes the wrong type fails only when an
            // element is used as T.
            list.add((T) item);
        }
        return list;
    }

    private static PersistentObject newItem(ItemFactory factory, PersistentObject def) {
        if (factory != null) {
            return factory.createItem();
        }
        try {
            return def.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
