/*
 * Enumerates the two escalation contact kinds: CheckIn and SOS.
 */
package pritenia.zoleo;

public enum EscalationContactTypes {
    CheckIn,
    SOS
}
