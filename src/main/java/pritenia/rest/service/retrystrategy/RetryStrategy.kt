/*
 * Maps a retry count and failure reason to a wait in seconds, where a negative value stops.
 */
package pritenia.rest.service.retrystrategy

interface RetryStrategy {

    fun shouldRetry(currentRetryCount: Int, failureReason: String): Long
}
