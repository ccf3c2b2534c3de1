/*
 * Holds one offer record on top of the shared Item fields, adding a regular price, a discounted
 * price and their currency. The constructor copies flat values and converts int flags with != 0,
 * and the getters return them unchanged.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Offer extends Item{
    private int idOffer;
    private String currency;
    private double discPrice;
    private double price;
    
    
    /**
     * Callers pass price before discPrice. Both are stored exactly as given, so price 20.0 and
     * discPrice 15.0 stay as they are. Nothing here checks that discPrice is below price or
     * derives one from the other.
     */
    public Offer(int idOffer, 
    		String name,
    		String imageURL,
    	    int bestDeal,
    	    Date expireDate,
    	    Date creationDate,
    	    Date modificationDate,
    	    String description,
    	    int discountUsed, 
    	    int favUsage,
    	    double price,
    	    double discPrice,    	    
    	    String currency,
    	    int favorite,
    	    int idVenue,double latitude,double longitude,String locationDescription,int viewed,int idUser,String venueName){
    	
    	this.idOffer = idOffer;
    	this.bestDeal = bestDeal != 0;
    	this.expireDate = expireDate;
    	this.creationDate = creationDate;
    	this.modificationDate = modificationDate;
    	this.description = description;
    	this.imageURL = imageURL;
    	this.discountUsed = discountUsed != 0;
    	this.favUsage = favUsage;
    	this.favorite = favorite != 0;
    	this.idVenue = idVenue;
    	this.idUser = idUser;
    	this.venueName = venueName;
    	this.name = name;
    	this.currency = currency;
    	this.discPrice = discPrice;
    	this.price = price;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.locationDescription = locationDescription; 
    this.viewed = viewed != 0;
    	
    }



	public int getIdOffer() {
		return idOffer;
	}
	public double getPrice() {
		return price;
	}
	public double getDiscPrice() {
		return discPrice;
	}
	public String getCurrency() {
		return currency;
	}
}
