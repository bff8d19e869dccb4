/*
 * Plain data holder for one address result, with public fields and no logic; nested types carry
 * the address parts, coordinates and a geometry made of a location plus two corner-point boxes.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class GoogleAddress implements Serializable  {
    public class Address_Component {
        public String long_name;
        public String short_name;
        /**
         * Starts as an empty array so code can loop over it without a null check.
         */
        public String[] types = new String[0];
    }
    public class Coordinates
    {
        /**
         * Boxed Double, so an unset coordinate stays null instead of 0.
         */
        public Double lat;
        public Double lng;

    }
    public class Points
    {
        public Coordinates northeast;
        public Coordinates southwest;

    }
    public class Geometry {
        public Coordinates location;
        public String      location_type;
        public Points       viewport;
        public Points       bounds;

    }

    /**
     * Same empty-array default as types.
     */
    public Address_Component[] address_components = new Address_Component[0];
    public String formatted_address;
    public Geometry geometry;
    public boolean partial_match;
    public String  place_id;
    public String[]   types = new String[0];

}
