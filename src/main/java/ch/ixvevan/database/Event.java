/*
 * Holds one event record on top of the shared Item fields, adding the event's own date, a category
 * id, discount details, a website and a special guest. The constructor copies flat values and
 * converts int flags with != 0. The getters return the values as stored, except getDiscountType,
 * which turns the raw underscore-separated type into space-separated words with each first letter
 * raised; getRawDiscountType returns the stored text.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Event extends Item{
    private int idEvent;
    
    /**
     * The event's own date, separate from the inherited expire, creation and modification dates.
     * The constructor parameter named expiredDate is what fills Item's expireDate.
     */
    private Date date;
    
    private int eventCategoryId;
    private String discountType;
    private String discountDescription;
    private int discountPercentage;
    private String webSite;
    private String specialGuest;
    
    
    public Event(int idEvent, 
    		String name,
    		String imageURL,
    	    int bestDeal,
    	    Date expiredDate,
    	    Date creationDate,
    	    Date modificationDate,
    	    Date date,
    	    String description,
    	    int discountUsed,
    	    int favUsage,
    	    int eventCategoryId,
    	    String discountType,
    	    String discountDescription,
    	    int discountPercentage,
    	    String webSite,
    	    String specialGuest,
    	    int favorite,
    	    int idVenue,
    	    double latitude,
    	    double longitude,
    	    String locationDescription,
    	    int viewed,
    	    int idUser,
    	    String venueName){
    	this.idEvent= idEvent;
    	this.name = name;
    	this.imageURL = imageURL;
    	this.bestDeal = bestDeal != 0;
    	this.expireDate = expiredDate;
    	this.creationDate = creationDate;
    	this.modificationDate= modificationDate;
    	this.date = date;
    	this.description = description;
    	this.discountUsed = discountUsed != 0;
    	this.favUsage = favUsage;
    	this.eventCategoryId = eventCategoryId;
    	this.discountType = discountType;
    	this.discountDescription = discountDescription;
    	this.discountPercentage = discountPercentage;
    	this.webSite = webSite;
    	this.specialGuest = specialGuest;
    	this.favorite = favorite != 0;
    	this.idVenue = idVenue;
    	this.idUser = idUser;
    	this.latitude = latitude;
    	this.longitude = longitude;
    	this.locationDescription = locationDescription;
    	this.venueName = venueName;
    	this.viewed = viewed != 0;
    }
    

    
	public Date getDate() {
		return date;
	}

	public int getEventCategoryId() {
		return eventCategoryId;
	}

	// Turns e.g. "happy_hour" into "Happy Hour"
	public String getDiscountType() {
		// A missing type yields an empty string here, whereas getRawDiscountType still returns
		// null.
		if (discountType == null)
			return "";
		String t = discountType.replace("_", " ");
		StringBuffer res = new StringBuffer();
	    // Splits on single spaces, so "a__b" becomes "a  b" and yields the words "a", "" and "b";
	    // the empty word is skipped below.
	    String strArr[] = t.split(" ");
	    for (String str : strArr) {
	      char[] stringArray = str.trim().toCharArray();
	      // Only the first letter of each word is raised and the rest keep their case, so
	      // "HAPPY_hour" gives "HAPPY Hour".
	      // empty type or repeated separators leave empty words
	      if (stringArray.length == 0)
	        continue;
	      stringArray[0] = Character.toUpperCase(stringArray[0]);
	      str = new String(stringArray);
	      res.append(str).append(" ");
	    }
	    // Every kept word is followed by a space, and trim drops the last one: "happy_hour" builds
	    // "Happy Hour " and returns "Happy Hour".
	    return res.toString().trim();
	}
	public String getRawDiscountType() {
		return discountType;
	}

	public String getDiscountDescription() {
		return discountDescription;
	}

	public int getDiscountPercentage() {
		return discountPercentage;
	}

	public String getWebSite() {
		return webSite;
	}

	public String getSpecialGuest() {
		return specialGuest;
	}

	public int getIdEvent() {
		return idEvent;
	}
	
}
