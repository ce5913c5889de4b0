package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.core.data.DataModel
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * Timestamp Class to provide with some utility methods while comparing two timestamps
 *
 * @property timestampInMillis timestamp in milliseconds
 * @property timeZone default timezone in which the timestamp is received
 */
@Serializable
data class Timestamp(
    val timestampInMillis: Long,
    val timeZone: String = TimeZone.getDefault().id
) : DataModel {

    /**
     * Get the difference in milliseconds between two instances of [Timestamp].
     *
     * @param anotherTimestamp the other timestamp to be compared with
     */
    fun getAbsoluteDifferenceInMillis(anotherTimestamp: Timestamp) =
        abs(timestampInMillis - anotherTimestamp.timestampInMillis)

    /**
     * Compares this timestamp with other
     * @param other
     * @return true if current millis > other, false if not
     */
    fun isGreaterThan(other: Timestamp) =
        timestampInMillis > other.timestampInMillis

    /**
     * Compares this timestamp with other
     * @param other
     * @return true if current millis >= other, false if not
     */
    fun isGreaterThanOrEqualsTo(other: Timestamp) =
        timestampInMillis >= other.timestampInMillis

    /**
     * Compares this timestamp with other
     * @param other
     * @return true if current millis < other, false if not
     */
    fun isLessThan(other: Timestamp) =
        timestampInMillis < other.timestampInMillis

    /**
     * Compares this timestamp with other
     * @param other
     * @return true if current millis <= other, false if not
     */
    fun isLessThanOrEqualsTo(other: Timestamp) =
        timestampInMillis <= other.timestampInMillis

    /**
     * Subtracts the specified millis from current timestamp and returns the new timestamp
     * @param millis delta to be subtracted from the current timestamp
     * @return Timestamp new timestamp after the result, keeping the same timezone
     */
    operator fun minus(millis: Long) =
        Timestamp(timestampInMillis = timestampInMillis - millis, timeZone = timeZone)

    /**
     * Adds the specified millis to current timestamp and returns the new timestamp
     * @param millis delta to be added to the current timestamp
     * @return Timestamp new timestamp after the result, keeping the same timezone
     */
    operator fun plus(millis: Long) =
        Timestamp(timestampInMillis = timestampInMillis + millis, timeZone = timeZone)

    /**
     * Returns timestamp in local timezone instead of UTC
     * @return Long timestamp in milliseconds
     */
    fun toLocal(): Long {
        // An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT, so the offset is
        // zero.
        val currentTimezone = TimeZone.getTimeZone(timeZone)
        // The offset is taken at this instant, so it includes any daylight saving in effect then.
        // Two timestamps in the same zone can get different offsets.
        val offset = currentTimezone.getOffset(timestampInMillis)
        // The result is a wall-clock value, not an epoch instant. In a zone at UTC+2, 1_000_000
        // becomes 1_000_000 + 7_200_000 = 8_200_000. Zones west of UTC have a negative offset, so
        // the value decreases.
        return timestampInMillis + offset
    }
}
