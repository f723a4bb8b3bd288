package almero.connector.commons.immutables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

/**
 * Custom immutable annotation: the annotated interface gets an {@code Immutable*} implementation,
 * with accessors named without their {@code get}/{@code is} prefix (JSON names {@code id},
 * {@code name}, ...) and no check of absent attributes.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@Value.Immutable
@Value.Style(
        get = {"get*", "is*"},
        init = "*",
        validationMethod = Value.Style.ValidationMethod.NONE
)
public @interface ImmutablePojo {
}
