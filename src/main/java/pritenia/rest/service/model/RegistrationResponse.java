package pritenia.rest.service.model;

/**
 * Signup answers with no body; only the status code and error text matter.
 */
public class RegistrationResponse {
}
