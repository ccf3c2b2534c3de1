/*
 * Holds one venue record: address parts, contact channels, coordinates, category, owner id and
 * favorite state. It does not extend Item, but it carries its own idVenue, coordinates, dates and
 * favorite flag in the same style. The constructor copies flat values and turns the int favorite
 * flag into a boolean, and the getters return the values. getCompleteAddress joins the address
 * parts into a multi-line string.
 */
package ch.ixvevan.database;

import java.util.Date;

public class Venue {
	
	private String address;
	private int categoryID;
	private Date creationDate;
	private String email;
	private String description;
	private boolean favorite;
	private String iconURL;
	private int idVenue;
	private double latitude;
	private double longitude;
	private Date modificationDate;
	private String name;
	private String phone;
	private String type;
	private int userID;
	private String zip;
	private String website;
	private String facebook;
	private String twitter;
	private int favUsage;
	private String cityName;
	private String countryName;

	/**
	 * The parameter order differs from the field order: idVenue and userID come first, and
	 * favUsage, cityName and countryName come last. Callers must match this list exactly.
	 */
	public Venue(int idVenue, int userID, String address, 
			int categoryID, Date creationDate,
			String description, String email, String facebook, 
			int favorite, String iconURL, 
			double latitude, double longitude, Date modificationDate, String name, String phone, String twitter, String type,
			String website, String zip, int favUsage, String cityName, String countryName){
			this.address = address;
			this.categoryID = categoryID;
			this.creationDate = creationDate;
			this.email = email;
			this.description = description;
			this.favorite = favorite != 0;
			this.iconURL = iconURL;
			this.idVenue = idVenue;
			this.latitude = latitude;
			this.longitude = longitude;
			this.modificationDate = modificationDate;
			this.name = name;
			this.phone = phone;
			this.type = type;
			this.userID = userID;
			this.zip = zip;
			this.website = website;
			this.facebook = facebook;
			this.twitter = twitter;
			this.favUsage = favUsage;
			this.cityName = cityName;
			this.countryName = countryName;
	}


	public String getAddress() {
		return address;
	}


	public int getCategoryID() {
		return categoryID;
	}


	public Date getCreationDate() {
		return creationDate;
	}


	public String getEmail() {
		return email;
	}
	/**
	 * favorite is the only field with a setter, so it is the only state that can change after
	 * construction.
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}


	public boolean isFavorite() {
		return favorite;
	}


	public String getIconURL() {
		return iconURL;
	}


	public int getIdVenue() {
		return idVenue;
	}


	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public Date getModificationDate() {
		return modificationDate;
	}


	public String getName() {
		return name;
	}


	public String getPhone() {
		return phone;
	}


	public String getType() {
		return type;
	}


	public int getUserID() {
		return userID;
	}


	public String getZip() {
		return zip;
	}


	public String getWebsite() {
		return website;
	}


	public String getFacebook() {
		return facebook;
	}


	public String getTwitter() {
		return twitter;
	}


	public String getDescription() {
		return description;
	}


	public String getCityName() {
		return cityName;
	}


	public String getCountryName() {
		return countryName;
	}
	public String getCompleteAddress() {
		// Builds three lines: the address, then the zip and city separated by a space, then the
		// country. For example, address "A", zip "1234", city "C" and country "K" give "A\n1234
		// C\nK", and a null part appears as the text "null".
		return address + "\n" + zip + " " + cityName + "\n" + countryName;
	}
	public int getFavUsage() {
		return favUsage;
	}
	
}
