/*
 * Holds the fixed endpoint that push registration requests are sent to.
 */
package ch.ixvano.messaging;

public class Constants {
    public static final String REGISTER_URL = "https://push.example/messaging/register";
}
