/*
 * A Key that maps Option keys to values and falls back to each Option's default when a key is
 * unset. Its cache digest is built by having every stored option update the digest with its own
 * value.
 */
package app.image;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

@SuppressWarnings("WeakerAccess")
public final class Options implements Key {
  private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

  @SuppressWarnings("unchecked")
  private static <T> void applyUpdate(
      Option<T> option, Object o, MessageDigest messageDigest) {
    option.updateDiskCacheKey((T) o, messageDigest);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    for (int i = 0; i < values.size(); i++) {
      applyUpdate((Option) values.keyAt(i), values.valueAt(i), messageDigest);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Option<T> key) {
    // A key stored with a null value returns null here; the option's default is used only when the
    // key is absent.
    return values.containsKey(key) ? (T) values.get(key) : key.getValue();
  }

  public void putAll(Options other) {
    values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
  }

  @SuppressWarnings("unchecked")
  public <T> Options set(Option<T> key, T value) {
    this.values.put(key, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      // Equality and hash come from the map entries, and Option keys compare by their key string
      // alone.
      return this.values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
