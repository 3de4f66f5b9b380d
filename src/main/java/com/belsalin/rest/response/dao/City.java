/*
 * Location record of province, city and area keyed by id; toString uses Locale.US so the output
 * stays stable.
 */
package com.belsalin.rest.response.dao;

import java.util.Locale;

@SuppressWarnings("unused")
public class City{

    public int id;

    public String province;
    public String city;
    public String area;

    public City(int id){
        this.id = id;
    }

    public String toString()
    {
        return String.format(Locale.US, "Id=%d , Province=%s , City=%s , Area=%s", id, province, city ,area);
    }
}
