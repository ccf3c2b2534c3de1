/*
 * Holds the fields shared by contests, coupons, events and offers: name, venue reference, dates,
 * location, image and per-user state such as favorite, viewed and discount use. It has no
 * constructor of its own. Each subclass constructor fills the protected fields directly, and any
 * field a subclass does not set keeps Java's default of null, false or 0.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Item {
    protected String name;
    protected String venueName;
    protected boolean bestDeal;
    protected String description;
    protected boolean discountUsed;
    protected int favUsage;
    protected Date creationDate;
    protected Date modificationDate;
    /**
     * The dates are stored and returned as the same objects the constructor received, so changing
     * a returned Date changes this item.
     */
    protected Date expireDate;
    protected String imageURL;
    protected boolean favorite;
    protected int idVenue;
    protected int idUser;
    protected double longitude, latitude;
    protected String locationDescription;
    protected boolean viewed;
    
	public String getName() {
		return name;
	}
	public String getVenueName() {
		return venueName;
	}
	public boolean isBestDeal() {
		return bestDeal;
	}
	public String getDescription() {
		return description;
	}
	public boolean isDiscountUsed() {
		return discountUsed;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public Date getCreationDate() {
		return creationDate;
	}
	public Date getModificationDate() {
		return modificationDate;
	}
	public Date getExpireDate() {
		return expireDate;
	}
	public String getImageURL() {
		return imageURL;
	}
	public int getFavUsage() {
		return favUsage;
	}
	public int getIdVenue() {
		return idVenue;
	}
	public int getIdUser() {
		return idUser;
	}

	/**
	 * Favorite, discount use and viewed are the only fields here with setters, so only they can
	 * change after construction.
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
		
	}
	public void setDiscountUsed(boolean discountUsed) {
		this.discountUsed = discountUsed;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getLocationDescription() {
		return locationDescription;
	}
	public boolean isViewed() {
		return viewed;
	}
	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}
