/*
 * Reply carrying a count and a list of City areas; toString prints both, and each City prints
 * through its own toString.
 */
package com.belsalin.rest.response;

import com.belsalin.rest.response.dao.City;

import java.util.List;
import java.util.Locale;

public class CityResponse extends BaseResponse {
    public int totalCount;
    public List<City> areas;

    @Override
    public String toString() {
        return String.format(Locale.US, "Count=%d , Citys=%s", totalCount, areas);
    }
}
