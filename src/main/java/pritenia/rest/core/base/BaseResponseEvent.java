package pritenia.rest.core.base;

import okhttp3.Headers;

/**
 * The outcome of one REST call as RestCallback posts it. The code stays 0 when no response
 * arrived (a failed or canceled call); a non-2xx response sets the error text instead of the
 * response. The tag is whatever the caller attached to tell its requests apart.
 */
public class BaseResponseEvent<T> {
    private int code;
    private Headers header;
    private String errorResponse;
    private T response;
    private boolean canceled;
    private Object tag;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Headers getHeader() {
        return header;
    }

    public void setHeader(Headers header) {
        this.header = header;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public boolean hasResponse() {
        return response != null;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
