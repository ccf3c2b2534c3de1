package ch.ixvevan.database;

/**
 * A city with the number of venues stored for it.
 */
public class City {
	public final int cityId;
	public final int countryId;
	public final String name;
	public final int numberOfVenues;

	public City(int cityId, int countryId, String name, int numberOfVenues) {
		this.cityId = cityId;
		this.countryId = countryId;
		this.name = name;
		this.numberOfVenues = numberOfVenues;
	}
}
