package app.image;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * An immutable key to a single value that can be used to update message digests based on that
 * value.
 */
public final class Option<T> {
  /**
   * A single shared instance serves every type. The unchecked cast holds up because update never
   * reads its arguments.
   */
  private static final Updater<Object> EMPTY_UPDATER =
      new Updater<Object>() {
        @Override
        public void update(
            byte[] keyBytes, Object value, MessageDigest messageDigest) {
          // Do nothing.
        }
      };
  private final T value;
  private final String key;
  private final Updater<T> updater;
  /**
   * Volatile so that other threads see the cached array. If two threads race, both compute the
   * same bytes.
   */
  private volatile byte[] keyBytes;

  @SuppressWarnings("unchecked")
  private Option(String key, T value, Updater<T> updater) {
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }

  /**
   * Returns a new option with the given key, default value and digest updater.
   */
  public static <T> Option<T> of(String key, T defaultValue, Updater<T> updater) {
    return new Option<>(key, defaultValue, updater);
  }

  @SuppressWarnings("unchecked")
  private static <T> Updater<T> emptyUpdater() {
    return (Updater<T>) EMPTY_UPDATER;
  }

  // The key's bytes are computed lazily and cached.
  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      this.keyBytes = key.getBytes(Key.CHARSET);
    }
    return keyBytes;
  }

  @SuppressWarnings({"WeakerAccess", "unchecked"})
  public static <T> Option<T> ofKey(String key) {
    // The default value is null, and the option never contributes to a digest.
    return new Option<>(key, (T) null /*value*/, Option.<T>emptyUpdater());
  }

  /**
   * Returns a new option with the given key and default value that does not update digests.
   */
  public static <T> Option<T> ofKeyValue(String key, T defaultValue) {
    return new Option<>(key, defaultValue, Option.<T>emptyUpdater());
  }

  /**
   * Returns the default value of this option.
   */
  public T getValue() {
    return value;
  }

  /**
   * Equality and hash use only the key. Two options with the same key but different defaults or
   * updaters count as the same map key.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  /**
   * Updates the given digest with this option's key and the given value using this option's
   * updater.
   */
  public void updateDiskCacheKey(
      T value, MessageDigest messageDigest) {
    updater.update(getKeyBytes(), value, messageDigest);
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  /**
   * Updates a message digest from an option's key bytes and value.
   */
  public interface Updater<T> {
    void update(
        byte[] keyBytes, T value, MessageDigest messageDigest);
  }
}
