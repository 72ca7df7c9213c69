/*
 * Empty model with no fields, used as the type argument of the generic response events.
 */
package pritenia.rest.service.model;

public class GenericResponse {
}
