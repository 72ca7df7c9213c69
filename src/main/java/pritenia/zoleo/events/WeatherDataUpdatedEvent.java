package pritenia.zoleo.events;

/**
 * Has no payload; only the class is matched.
 */
public class WeatherDataUpdatedEvent {
}
