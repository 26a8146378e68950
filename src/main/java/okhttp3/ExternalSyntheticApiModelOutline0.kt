/*
 * Provides static overloads named m that each call get on their receiver with the given class and
 * return the result, so callers reach these lookups through one plain static function.
 */
package okhttp3

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import kotlinx.serialization.internal.`ClassValueCache$initClassValue$1`
import kotlinx.serialization.internal.`ClassValueParametrizedCache$initClassValue$1`

// Forwards ClassValue.get lookups for the library caches' ClassValue subclasses.
object `Headers$Builder$$ExternalSyntheticApiModelOutline0` {
  /**
   * The compiler picks the overload by the argument's declared type, and c passes through
   * unchanged, null included.
   */
  @JvmStatic
  fun m(o: `ClassValueCache$initClassValue$1`, c: Class<*>?): Any? = o.get(c)

  @JvmStatic
  fun m(o: `ClassValueParametrizedCache$initClassValue$1`, c: Class<*>?): Any? = o.get(c)

  /**
   * The result is typed Any?, so callers must cast it themselves.
   */
  @JvmStatic
  fun m(o: `ClassValueCtorCache$cache$1`, c: Class<*>?): Any? = o.get(c)
}
