/*
 * Maximum character lengths for a delivery's comment, number and guest name.
 */
package resto.front.delivery;

public class DeliveryConstants {
	public static final int MAX_DELIVERY_COMMENT_LENGTH = 500;
	public static final int MAX_DELIVERY_NUMBER_LENGTH = 255;
	public static final int MAX_DELIVERY_GUEST_NAME_LENGTH = 255;
}
