package app.location;

import java.io.Serializable;

/**
 * One studio as the locations list shows it, with its distance in miles once known (0 before).
 * Serializable, since the lists are cached in files.
 */
public class Location2 implements Serializable {

    public String street;
    public String id;
    public String country;
    public String state;
    public String city;
    public String businessName;
    public String phone;
    public Long distance;

    public Location2(String street, String id, String country, String state, String city,
                     String businessName, String phone, Long distance) {
        this.street = street;
        this.id = id;
        this.country = country;
        this.state = state;
        this.city = city;
        this.businessName = businessName;
        this.phone = phone;
        this.distance = distance;
    }
}
