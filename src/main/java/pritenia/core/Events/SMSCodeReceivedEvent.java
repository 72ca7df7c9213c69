/*
 * Event payload holding a verification code string that is reachable both as a public field and
 * through its getter and setter.
 */
package pritenia.core.Events;

public class SMSCodeReceivedEvent {

    public String smsVerificationCode;

    public SMSCodeReceivedEvent(String smsVerificationCode) {
        this.smsVerificationCode = smsVerificationCode;
    }

    public String getSmsVerificationCode() {
        return smsVerificationCode;
    }

    public void setSmsVerificationCode(String smsVerificationCode) {
        this.smsVerificationCode = smsVerificationCode;
    }
}
