/*
 * Holds two public ints, an expiration timeout and a purging period, both set by the constructor.
 */
package pritenia.zoleo.events;

public class MOExpirationUpdatedEvent {
    public int expirationTimeout;
    public int purgingPeriod;

    public MOExpirationUpdatedEvent(int expirationTimeout, int purgingPeriod) {
        this.expirationTimeout = expirationTimeout;
        this.purgingPeriod = purgingPeriod;
    }
}
