/*
 * Shared constants: a key prefix for payment info and a version label.
 */
package broker;

public class Constants {
    public static final String paymentInfoPrefix = "payment_info_";
    public static final String version = "2.5.5";
}
