/*
 * Holds one coupon record on top of the shared Item fields, adding a discount percentage, a usage
 * limit with its counter, a fixed amount with currency and several flags. The constructor copies
 * flat values and converts each int flag with != 0, so any non-zero value such as 1 or -1 becomes
 * true. The getters return the stored values, and only the limit counter and personalCNumber have
 * setters here.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Coupon extends Item {
	
    private int idCoupon;

    private int discountPercentage;

    /**
     * Both are stored as given. No code here compares limitCounter with limit, so callers must
     * keep that relation themselves.
     */
    private int limit;
    private int limitCounter;
    private int personalCNumber;
    private boolean electronic;
    
	private boolean codeRequired;
	/**
	 * amount and currency are stored separately, exactly as passed. Nothing here checks the
	 * currency or combines the amount with discountPercentage.
	 */
	private double amount;
	private String currency;
	
    public Coupon(int idCoupon,
    		int discountPercentage,
    	    int bestDeal,
    	    Date expireDate,
    	    Date creationDate,
    	    Date modificationDate,
    	    String description,
    	    String imageURL,
    	    int discountUsed, 
    	    int favUsage,
    	    int favorite,
    	    int limit,
    	    int limitCounter,
    	    int personalCNumber,
    	    int idVenue,double latitude,double longitude,String locationDescription,
    	    int electronic,String name,int codeRequired, double amount,String currency,int viewed,int idUser,String venueName){
    	
    	this.idCoupon = idCoupon;
    	this.discountPercentage = discountPercentage;
    	this.bestDeal = bestDeal != 0;
    	this.expireDate = expireDate;
    	this.creationDate = creationDate;
    	this.modificationDate = modificationDate;
    	this.description = description;
    	this.imageURL = imageURL;
    	// Here the discount-use value goes into Item's boolean, so isDiscountUsed reflects it.
    	this.discountUsed = discountUsed != 0;
    	this.favUsage = favUsage;
    	this.favorite = favorite != 0;
    	this.limit = limit;
    	this.limitCounter = limitCounter;
    	this.idVenue = idVenue;
    	this.idUser = idUser;
    	this.venueName = venueName;
    	this.personalCNumber = personalCNumber;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.locationDescription = locationDescription;
    	this.electronic = electronic != 0;
    	this.codeRequired = codeRequired != 0;
    	this.name = name;
    	this.amount = amount;
    	this.currency = currency;
    	this.viewed = viewed != 0;
    }

	public int getIdCoupon() {
		return idCoupon;
	}

	public int getDiscountPercentage() {
		return discountPercentage;
	}

	public int getPersonalCNumber() {
		return personalCNumber;
	}

	public void setPersonalCNumber(int personalCNumber) {
		this.personalCNumber = personalCNumber;
	}

	public int getLimit() {
		return limit;
	}

	public int getLimitCounter() {
		return limitCounter;
	}

	public void setLimitCounter(int limitCounter) {
		this.limitCounter = limitCounter;
	}

	public boolean getElectronic() {
		return electronic;
	}
	public boolean getCodeRequired() {
		return codeRequired;
	}
	public String getCurrency() {
		return currency;
	}
	public double getAmount() {
		return amount;
	}
}
