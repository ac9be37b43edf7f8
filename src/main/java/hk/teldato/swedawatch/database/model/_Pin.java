/*
 * Holds a dropped map pin's id, name, creation time and coordinates as plain fields. Name and
 * dateCreate have no setters here, so only subclasses or code in this package can set them.
 */
package hk.teldato.swedawatch.database.model;

import java.util.Calendar;

/**
 * Fields of a dropped map pin; Pin adds the database access.
 */
public class _Pin {
    protected int id;

    protected String name;
    /**
     * Has no accessor here; it is read and written only through the protected field.
     */
    protected Calendar dateCreate;
    protected double latitude;
    protected double longitude;

    public _Pin(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
