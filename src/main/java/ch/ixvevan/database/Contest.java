/*
 * Holds one contest record on top of the shared Item fields. The constructor takes flat
 * column-style values, turns int flags into booleans with != 0 and stores the rest as given, and
 * the getters return them unchanged. Apart from the inherited setters, only the discount-use count
 * can change after construction.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Contest extends Item{

	private int idContest;
	private String sponsor,prize,webSite;
	private boolean codeRequired;
	/**
	 * This is an int kept as passed, and it hides Item's boolean of the same name. getDiscountUsed
	 * and setDiscountUsed(int) work on this value, while isDiscountUsed and
	 * setDiscountUsed(boolean) work on the inherited one, which this constructor leaves false.
	 */
	private int discountUsed;

	

	public Contest(int idContest, String name,String imageURL,int bestDeal, Date expireDate, Date creationDate,Date modificationDate,String description, int discountUsed, int favUsage, 
			String prize, String sponsor, String webSite, int favorite, int idVenue,double latitude,double longitude,String locationDescription,
			int codeRequired, int viewed, int idUser,String venueName) 
	{
		this.idContest = idContest;
		this.name = name;
		this.imageURL = imageURL;
		this.bestDeal = bestDeal != 0;
		this.expireDate = expireDate;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
		this.description = description;
		this.discountUsed = discountUsed;
		this.favUsage = favUsage;
		this.prize = prize;
		this.sponsor = sponsor;
		this.webSite = webSite;
		this.favorite = favorite != 0;
		this.idVenue = idVenue;
		this.latitude = latitude;
		this.longitude = longitude;
		this.locationDescription = locationDescription;
		this.idUser = idUser;
		this.codeRequired = codeRequired != 0;
		this.venueName = venueName;
		this.viewed = viewed != 0;
	}
	public String getSponsor() {
		return sponsor;
	}
	public String getPrize() {
		return prize;
	}
	public int getIdContest() {
		return idContest;
	}
	public String getWebSite() {
		return webSite;
	}
	public boolean getCodeRequired() {
		return codeRequired;
	}
	public int getDiscountUsed() {
		return discountUsed;
	}
	public void setDiscountUsed(int discountUsed) {
		this.discountUsed = discountUsed;
	}
}
