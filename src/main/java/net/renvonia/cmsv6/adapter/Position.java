package net.renvonia.cmsv6.adapter;

import java.io.Serializable;

/**
 * Serializable latitude/longitude pair. toString joins the two values with a comma, so new
 * Position(22.5, 114.05) prints "22.5,114.05".
 */
public class Position implements Serializable {
	private static final long serialVersionUID = 3433725786874027353L;
	
	private double Lat;
	private double Lng;

	public Position(double Lat, double Lng) {
		super();
		this.Lat = Lat;
		this.Lng = Lng;
	}

	public double getLat() {
		return Lat;
	}

	public void setLat(double lat) {
		Lat = lat;
	}

	public double getLng() {
		return Lng;
	}

	public void setLng(double lng) {
		Lng = lng;
	}

	@Override
	public String toString() {
		return "" + Lat + "," + Lng;
	}
}
