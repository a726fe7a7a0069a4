/*
 * Plain holder for a location: latitude and longitude as doubles plus an address string, with no
 * range checks on either coordinate.
 */
package com.taltevia.gui.bean;

/**
 * LocationBean
 * 
 */
public class LocationBean
{
    /**
     * Latitude
     */
    private double talteviaLatitude;

    /**
     * longtitude
     */
    private double talteviaLongtitude;
    
    /**
     * address
     */
    private String address;
    
    /**
     * Returns 0.0 until set, since the double field has no initializer, so an unset location reads
     * as 0, 0.
     */
    public double getTalteviaLatitude() {
        return talteviaLatitude;
    }

    public void setTalteviaLatitude(double talteviaLatitude) {
        this.talteviaLatitude = talteviaLatitude;
    }

    public double getTalteviaLongtitude() {
        return talteviaLongtitude;
    }

    public void setTalteviaLongtitude(double talteviaLongtitude) {
        this.talteviaLongtitude = talteviaLongtitude;
    }
    
    

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
