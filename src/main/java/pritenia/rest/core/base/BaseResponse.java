package pritenia.rest.core.base;

/**
 * Has no fields: the calls typed with it are judged by their status code alone.
 */
public class BaseResponse {
}
