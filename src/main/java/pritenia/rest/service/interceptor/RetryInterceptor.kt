/*
 * Retries an OkHttp call within one interceptor. Each failed attempt, whether an unsuccessful HTTP
 * status or an IOException, goes to the RetryStrategy, and the seconds it returns decide whether
 * to wait and try again. A positive value sleeps that long, zero retries at once, and a negative
 * value ends the loop.
 */
package pritenia.rest.service.interceptor

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

import pritenia.core.L
import pritenia.rest.service.retrystrategy.RetryStrategy

class RetryInterceptor(private val retryStrategy: RetryStrategy) : Interceptor {
    private val TAG = RetryInterceptor::class.java.simpleName

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        var retryCount = 0
        var retryInterval: Long
        var isRetry: Boolean

        var response: Response? = null
        var failureReason = ""

        var exception: Exception? = null

        do {
            try {
                exception = null
                // Closes the previous unsuccessful response before the chain runs again, so its
                // body is released first.
                response?.close()
                response = null
                val currentResponse = chain.proceed(request)
                response = currentResponse
                // A non-2xx status counts as a failure, but the response is kept so it can be
                // returned if no retry follows.
                isRetry = !currentResponse.isSuccessful
                if (!currentResponse.isSuccessful) {
                    failureReason = "HTTP status :" + currentResponse.code()
                }
            } catch (e: IOException) {
                L.e(TAG, "intercept: " + e)
                failureReason = e.message.toString()
                isRetry = true
                exception = e
            }

            if (isRetry) {
                retryInterval = retryStrategy.shouldRetry(retryCount, failureReason)
                if (retryInterval > 0) {
                    try {
                        // The strategy returns seconds, which become milliseconds here: 3 gives a
                        // 3000 ms sleep.
                        Thread.sleep(retryInterval * 1000)
                    } catch (e: InterruptedException) {
                        L.e(TAG, "Thread sleep interrupt: " + e)
                        // Restores the interrupt flag; the loop still goes on to the next attempt.
                        Thread.currentThread().interrupt()
                    }

                }
                retryCount++
            } else {
                break
            }
        } while (retryInterval >= 0)

        // Rethrows when the last attempt threw (an earlier response is already closed); an
        // unsuccessful response is returned as is.
        if (response == null) {
            if (exception != null)
                throw exception
            else
                throw IOException("unknown error")
        } else {
            return response
        }
    }
}
