/*
 * Models nullable scalar values that each carry a timestamp, and nullable lists of those scalars.
 * Scalars compare by exact class and wrapped value only, so the timestamp never affects equality
 * or hashing. List wrappers need the same class, the same size and element-wise equal scalars, and
 * their hash codes come from those same timestamp-free element hashes, so hashing agrees with
 * equals. Each list wrapper also reports its newest element through the shared ListDataValue base.
 */
package com.linkedin.audiencenetwork.core.data

import com.linkedin.audiencenetwork.core.Timestamp

/**
 * Supports all the basic primitive types, and a list of primitive types.
 */
sealed class DataValue: DataModel {
    /**
     * The first list variant; the Double, Float, Int, Long and String variants below repeat its
     * equality, hashing and latest logic with only the element type changed, so any change here
     * has to be made in all six.
     */
    data class ListBooleanValue(val value: List<BooleanValue>?): ListDataValue<BooleanValue>() {
        override fun equals(other: Any?): Boolean {
            // Uses the exact runtime class, so a ListIntValue never equals a ListLongValue, even
            // when both are empty or both hold the same numbers.
            if (other?.javaClass == ListBooleanValue::class.java) {
                val otherValue = other as ListBooleanValue
                // A null list on the other side matches only a null list here.
                if (otherValue.value != null) {
                    // If this list is null while the other is not, null != size is true and the
                    // result is false. For example, null against a two-element list, or [a]
                    // against [a, b], both return false here.
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    value?.forEachIndexed { index, booleanValue ->
                        if (otherValue.value[index]::class != booleanValue::class) {
                            return false
                        }
                    }

                    // Every element is compared, and element equality ignores timestamps, so two
                    // lists that differ only in their times are equal.
                    return value == otherValue.value
                }
                return value == null
            }
            return false
        }

        /**
         * A null list hashes to 0. A non-null list hashes from element hashes that skip
         * timestamps, so lists that equals treats as equal also hash alike.
         */
        override fun hashCode(): Int {
            return value.hashCode()
        }

        /**
         * Returns null for a null or empty list. With times 100, 300, 300, maxByOrNull returns the
         * element at index 1, because on a tie it keeps the first maximum it finds.
         */
        override val latest: BooleanValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Same rules as ListBooleanValue: the exact class must match, a null list on either side
     * matches only another null list, and timestamps are ignored element by element.
     */
    data class ListDoubleValue(val value: List<DoubleValue>?): ListDataValue<DoubleValue>() {
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass == ListDoubleValue::class.java) {
                val otherValue = other as ListDoubleValue
                if (otherValue.value != null) {
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    value?.forEachIndexed { index, doubleValue ->
                        if (otherValue.value[index]::class != doubleValue::class) {
                            return false
                        }
                    }

                    return value == otherValue.value
                }
                // Reached only when the other list is null, so a non-null list, including an empty
                // one, is unequal to it.
                return value == null
            }
            return false
        }

        /**
         * Consistent with equals because DoubleValue.hashCode uses only the wrapped number.
         */
        override fun hashCode(): Int {
            return value.hashCode()
        }

        /**
         * The comparison uses timestampInMillis alone, so the element values have no effect on
         * which element is picked.
         */
        override val latest: DoubleValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Equality, hashing and latest follow the same steps as the other list variants, applied to
     * FloatValue elements.
     */
    data class ListFloatValue(val value: List<FloatValue>?): ListDataValue<FloatValue>() {
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass == ListFloatValue::class.java) {
                val otherValue = other as ListFloatValue
                if (otherValue.value != null) {
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    value?.forEachIndexed { index, floatValue ->
                        if (otherValue.value[index]::class != floatValue::class) {
                            return false
                        }
                    }

                    return value == otherValue.value
                }
                return value == null
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }

        override val latest: FloatValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Equality, hashing and latest follow the same steps as the other list variants, applied to
     * IntValue elements.
     */
    data class ListIntValue(val value: List<IntValue>?): ListDataValue<IntValue>() {
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass == ListIntValue::class.java) {
                val otherValue = other as ListIntValue
                if (otherValue.value != null) {
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    value?.forEachIndexed { index, intValue ->
                        if (otherValue.value[index]::class != intValue::class) {
                            return false
                        }
                    }

                    return value == otherValue.value
                }
                return value == null
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }

        override val latest: IntValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Equality, hashing and latest follow the same steps as the other list variants, applied to
     * LongValue elements.
     */
    data class ListLongValue(val value: List<LongValue>?): ListDataValue<LongValue>() {
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass == ListLongValue::class.java) {
                val otherValue = other as ListLongValue
                if (otherValue.value != null) {
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    value?.forEachIndexed { index, longValue ->
                        if (otherValue.value[index]::class != longValue::class) {
                            return false
                        }
                    }

                    return value == otherValue.value
                }
                return value == null
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }

        override val latest: LongValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Equality, hashing and latest follow the same steps as the other list variants, applied to
     * StringValue elements.
     */
    data class ListStringValue(val value: List<StringValue>?): ListDataValue<StringValue>() {
        override fun equals(other: Any?): Boolean {
            if (other?.javaClass == ListStringValue::class.java) {
                val otherValue = other as ListStringValue
                if (otherValue.value != null) {
                    if (value?.size != otherValue.value.size) {
                        return false
                    }
                    // Inside this lambda, value names the current element and hides the list
                    // property. The comparison on the return after the loop is back outside the
                    // lambda and refers to the whole list again.
                    value?.forEachIndexed { index, value ->
                        if (otherValue.value[index]::class != value::class) {
                            return false
                        }
                    }

                    return value == otherValue.value
                }
                return value == null
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }

        override val latest: StringValue?
            get() = value?.maxByOrNull { it.timestamp.timestampInMillis }
    }

    /**
     * Because equals and hashCode are overridden, the timestamp is left out of equality. The
     * generated toString, copy and componentN functions still include it.
     */
    data class BooleanValue(val value: Boolean?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            // An identity shortcut; when the objects differ, the class and value checks below
            // decide the result.
            if (this === other) return true
            if (other?.javaClass == BooleanValue::class.java) {
                val otherValue = other as BooleanValue
                // Only the wrapped values are compared. For example, BooleanValue(true, t1) equals
                // BooleanValue(true, t2), and BooleanValue(null, t1) equals BooleanValue(null,
                // t2).
                return value == otherValue.value
            }
            return false
        }

        /**
         * A null value hashes to 0. The timestamp is left out, just as it is in equals.
         */
        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    /**
     * Equality and hashing follow the same value-only rules as BooleanValue, applied to a nullable
     * Double.
     */
    data class DoubleValue(val value: Double?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass == DoubleValue::class.java) {
                val otherValue = other as DoubleValue
                return value == otherValue.value
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    /**
     * Equality and hashing follow the same value-only rules as BooleanValue, applied to a nullable
     * Float.
     */
    data class FloatValue(val value: Float?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass == FloatValue::class.java) {
                val otherValue = other as FloatValue
                return value == otherValue.value
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    /**
     * Equality and hashing follow the same value-only rules as BooleanValue. IntValue(1, t) never
     * equals LongValue(1L, t), because the class check fails first.
     */
    data class IntValue(val value: Int?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass == IntValue::class.java) {
                val otherValue = other as IntValue
                return value == otherValue.value
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    /**
     * Equality and hashing follow the same value-only rules as BooleanValue, applied to a nullable
     * Long.
     */
    data class LongValue(val value: Long?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass == LongValue::class.java) {
                val otherValue = other as LongValue
                return value == otherValue.value
            }
            return false
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }

    /**
     * Equality and hashing follow the same value-only rules as BooleanValue, applied to a nullable
     * String.
     */
    data class StringValue(val value: String?, val timestamp: Timestamp): DataValue() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass == StringValue::class.java) {
                val otherValue = other as StringValue
                // The String comparison is case-sensitive, so "a" and "A" are unequal.
                return value == otherValue.value
            }
            return false
        }

        override fun hashCode(): Int {
            // Equal strings give equal hashes whatever their timestamps, so values that differ
            // only in time end up in the same hash bucket.
            return value.hashCode()
        }
    }

    /**
     * Represents a list of timestamped values; [latest] is the one with the newest timestamp.
     */
    sealed class ListDataValue<T : DataValue>: DataValue() {
        /**
         * Each list variant overrides this with a getter, so it is recomputed on every read and is
         * null when the list is null or empty.
         */
        abstract val latest: T?
    }
}
