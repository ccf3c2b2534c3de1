/*
 * Server image URL templates filled with a base, an integer and a trailing name, e.g. "S", 7,
 * "x.jpg" gives "S/uploads/7/events/640x426/x.jpg".
 */
package ch.ixvevan.global;

public class DomainServerUtility {
	public static final String CONTEST_IMAGE_FORMAT = "%s/uploads/%d/contests/640x426/%s";
	public static final String COUPON_IMAGE_FORMAT = "%s/uploads/%d/coupons/640x426/%s";
	public static final String EVENT_IMAGE_FORMAT = "%s/uploads/%d/events/640x426/%s";
	public static final String ICON_IMAGE_FORMAT = "%s/uploads/%d/venue/150x150/%s";
	public static final String OFFER_IMAGE_FORMAT = "%s/uploads/%d/offers/640x426/%s";
}
