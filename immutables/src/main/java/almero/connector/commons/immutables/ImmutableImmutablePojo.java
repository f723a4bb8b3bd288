package almero.connector.commons.immutables;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(from = "ImmutablePojo", generator = "Immutables")
public final class ImmutableImmutablePojo implements ImmutablePojo {

  private ImmutableImmutablePojo(Builder builder) {
  }

  @Override
  public Class<? extends Annotation> annotationType() {
    return ImmutablePojo.class;
  }

  /**
   * This instance is equal to all instances of {@code ImmutablePojo} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutablePojo
        && equalTo(0, (ImmutablePojo) another);
  }

  private boolean equalTo(int synthetic, ImmutablePojo another) {
    return true;
  }

  /**
   * Returns a constant hash code value, the same for any immutable object with no attributes.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    return -1643792147;
  }

  /**
   * Prints the immutable value {@code ImmutablePojo} with no attribute values.
   * @return A string representation
   */
  @Override
  public String toString() {
    return "@ImmutablePojo";
  }

  /**
   * Creates an immutable copy of a {@link ImmutablePojo} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ImmutablePojo instance
   */
  public static ImmutableImmutablePojo copyOf(ImmutablePojo instance) {
    if (instance instanceof ImmutableImmutablePojo) {
      return (ImmutableImmutablePojo) instance;
    }
    return ImmutableImmutablePojo.builder()
        .from(instance)
        .build();
  }

  /**
   * Create a new ImmutablePojo builder.
   * @return A new ImmutablePojo builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutablePojo ImmutablePojo}.
   */
  @Generated(from = "ImmutablePojo", generator = "Immutables")
  public static final class Builder {

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ImmutablePojo} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(ImmutablePojo instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Builds a new {@link ImmutableImmutablePojo ImmutableImmutablePojo}.
     * @return An immutable instance of ImmutablePojo
     */
    public ImmutableImmutablePojo build() {
      return new ImmutableImmutablePojo(this);
    }
  }
}
