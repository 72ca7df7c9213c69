package pritenia.rest.service.model;

/**
 * Body type of Api210.updatePushToken, which nothing calls yet.
 */
public class UpdatePushTokenRequest {
}
