package com.obteto.mobilesdk.geo;

/**
 * Entity of the CITY table of raw/dma, in the form greenDAO's generator gives: one city with its
 * state (full name) and the Nielsen DMA region code.
 */
public class City {
    /**
     * Null until the row is inserted. CityDao then sets it from the row id.
     */
    private Long id;
    private String city;
    private String state;
    /**
     * A plain int, so it can never be null, unlike id.
     */
    private int region_code;

    public City(Long id, String city, String state, int region_code) {
        this.id = id;
        this.city = city;
        this.state = state;
        this.region_code = region_code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getRegion_code() {
        return region_code;
    }
}
