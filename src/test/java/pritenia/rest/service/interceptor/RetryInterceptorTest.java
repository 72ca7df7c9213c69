package pritenia.rest.service.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pritenia.rest.service.retrystrategy.FixedIntervalRetryStrategy;

/**
 * The rule the REST client relies on: failures and non-2xx answers are sent again until the
 * strategy gives up (two retries here, without the wait), and then the last answer is returned
 * or the last exception thrown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetryInterceptorTest {
    private int attempts;

    /** Answers the codes in turn; 0 stands for a failed connection. */
    private int call(int... codes) throws IOException {
        attempts = 0;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor(new FixedIntervalRetryStrategy(2, 0)))
                .addInterceptor(chain -> {
                    int code = codes[attempts++];
                    if (code == 0) {
                        throw new IOException("connection failed");
                    }
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(code).message("").body(ResponseBody.create(null, "")).build();
                })
                .build();
        return client.newCall(new Request.Builder().url("http://localhost/").build()).execute().code();
    }

    @Test
    public void retriesUntilSuccessOrTheStrategyGivesUp() throws IOException {
        assertEquals(204, call(204));
        assertEquals(1, attempts);

        assertEquals(202, call(0, 500, 202));
        assertEquals(3, attempts);

        assertEquals(400, call(400, 400, 400, 200));
        assertEquals(3, attempts);

        try {
            call(0, 0, 0, 200);
            fail("the last failure is thrown");
        } catch (IOException expected) {
            assertEquals(3, attempts);
        }

        try {
            call(500, 0, 0);
            fail("the last failure is thrown, not the closed error answer before it");
        } catch (IOException expected) {
            assertEquals(3, attempts);
        }
    }
}
