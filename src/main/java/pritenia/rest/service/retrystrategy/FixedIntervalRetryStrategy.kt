/*
 * Returns the same wait for each retry until a count limit is reached, defaulting to 2 retries
 * spaced 3 seconds apart.
 */
package pritenia.rest.service.retrystrategy

import android.util.Log

class FixedIntervalRetryStrategy : RetryStrategy {

    private val TAG = FixedIntervalRetryStrategy::class.java.getSimpleName()
    private val defaultRetryAttempts = 2
    private val defaultRetryIntervalInSec: Long = 3
    private var retryAttempts = defaultRetryAttempts
    private var retryIntervalInSec = defaultRetryIntervalInSec

    constructor() {

    }

    constructor(retryAttempts: Int, retryIntervalInSec: Long) : this() {
        this.retryAttempts = retryAttempts
        this.retryIntervalInSec = retryIntervalInSec
    }

    override fun shouldRetry(currentRetryCount: Int, failureReason: String): Long {
        Log.v(TAG, "shouldRetry - currentRetryCount: " + currentRetryCount + " failureReason: " + failureReason)
        var retryInterval: Long = -1
        // With 2 attempts, counts 0 and 1 return the interval and count 2 returns -1, which ends
        // the interceptor's loop after three requests.
        if (currentRetryCount < retryAttempts) {
            retryInterval = retryIntervalInSec
        }
        Log.v(TAG, "shouldRetry result retryInterval -   " + retryInterval)
        return retryInterval
    }
}
