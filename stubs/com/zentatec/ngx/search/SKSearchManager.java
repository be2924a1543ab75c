// Stand-in for the map SDK com.zentatec.ngx: searches a small list of Dutch places (and one
// Belgian city), kept below. A place matches when every word of the query begins a word of its
// name, city or province; the matches come nearest first, in one call to the listener on the main
// thread.
package com.zentatec.ngx.search;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SKSearchManager {

    public enum SKSearchMode {
        OFFLINE,
        HYBRID
    }

    private static final Place[] PLACES = {
            new Place(SKSearchResult.SKSearchResultType.CITY, "Amsterdam", 52.3731, 4.8922, null, "Noord-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Haarlem", 52.3874, 4.6462, null, "Noord-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Rotterdam", 51.9225, 4.4792, null, "Zuid-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Den Haag", 52.0705, 4.3007, null, "Zuid-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Leiden", 52.1601, 4.4970, null, "Zuid-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Utrecht", 52.0907, 5.1214, null, "Utrecht", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Amersfoort", 52.1561, 5.3878, null, "Utrecht", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Zeist", 52.0893, 5.2333, null, "Utrecht", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Almere", 52.3508, 5.2647, null, "Flevoland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Eindhoven", 51.4416, 5.4697, null, "Noord-Brabant", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Tilburg", 51.5555, 5.0913, null, "Noord-Brabant", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Breda", 51.5719, 4.7683, null, "Noord-Brabant", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "'s-Hertogenbosch", 51.6978, 5.3037, null, "Noord-Brabant", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Nijmegen", 51.8126, 5.8372, null, "Gelderland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Arnhem", 51.9851, 5.8987, null, "Gelderland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Zwolle", 52.5168, 6.0830, null, "Overijssel", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Enschede", 52.2215, 6.8937, null, "Overijssel", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Groningen", 53.2194, 6.5665, null, "Groningen", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Leeuwarden", 53.2012, 5.7999, null, "Friesland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Assen", 52.9925, 6.5649, null, "Drenthe", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Middelburg", 51.4988, 3.6136, null, "Zeeland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Maastricht", 50.8514, 5.6910, null, "Limburg", "NL"),
            new Place(SKSearchResult.SKSearchResultType.CITY, "Antwerpen", 51.2194, 4.4025, null, "Antwerpen", "BE"),
            new Place(SKSearchResult.SKSearchResultType.STREET, "Damrak", 52.3759, 4.8975, "Amsterdam", "Noord-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.STREET, "Stationsplein", 52.3784, 4.9009, "Amsterdam", "Noord-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.STREET, "Coolsingel", 51.9209, 4.4790, "Rotterdam", "Zuid-Holland", "NL"),
            new Place(SKSearchResult.SKSearchResultType.STREET, "Oudegracht", 52.0900, 5.1200, "Utrecht", "Utrecht", "NL"),
            new Place(SKSearchResult.SKSearchResultType.STREET, "Stationsplein", 52.0894, 5.1101, "Utrecht", "Utrecht", "NL"),
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SKSearchListener listener;
    private Runnable pendingResults;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    public void onelineSearch(SKOnelineSearchSettings settings) {
        cancelSearch();

        List<String> words = words(settings.searchTerm);
        final List<SKSearchResult> results = new ArrayList<SKSearchResult>();
        for (Place place : PLACES) {
            if (place.matches(words)) {
                results.add(place.toResult());
            }
        }

        final SKCoordinate from = settings.gpsCoordinates;
        if (null != from) {
            Collections.sort(results, new Comparator<SKSearchResult>() {
                @Override
                public int compare(SKSearchResult lhs, SKSearchResult rhs) {
                    return Double.compare(from.distanceTo(lhs.getLocation()), from.distanceTo(rhs.getLocation()));
                }
            });
        }

        pendingResults = new Runnable() {
            @Override
            public void run() {
                pendingResults = null;
                listener.onReceivedSearchResults(results, true);
            }
        };
        handler.post(pendingResults);
    }

    public void cancelSearch() {
        if (null != pendingResults) {
            handler.removeCallbacks(pendingResults);
            pendingResults = null;
        }
    }

    /**
     * Lower case without accents, split on everything but letters and digits.
     */
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(null == text ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        List<String> words = new ArrayList<String>(Arrays.asList(plain.split("[^\\p{L}\\p{N}]+")));
        words.removeAll(Collections.singleton(""));
        return words;
    }

    private static class Place {

        final SKSearchResult.SKSearchResultType type;
        final String name;
        final SKCoordinate location;
        final String city;
        final String province;
        final String countryCode;

        Place(SKSearchResult.SKSearchResultType type, String name, double latitude, double longitude, String city, String province, String countryCode) {
            this.type = type;
            this.name = name;
            this.location = new SKCoordinate(latitude, longitude);
            this.city = city;
            this.province = province;
            this.countryCode = countryCode;
        }

        boolean matches(List<String> queryWords) {
            if (queryWords.isEmpty()) {
                return false;
            }
            List<String> placeWords = words(name + " " + (null == city ? "" : city) + " " + province);
            for (String queryWord : queryWords) {
                boolean found = false;
                for (String placeWord : placeWords) {
                    found = found || placeWord.startsWith(queryWord);
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        SKSearchResult toResult() {
            List<SKSearchResultParent> parents = new ArrayList<SKSearchResultParent>();
            if (null != city) {
                parents.add(new SKSearchResultParent(SKSearchResult.SKSearchResultType.CITY, city));
            }
            parents.add(new SKSearchResultParent(SKSearchResult.SKSearchResultType.STATE, province));
            parents.add(new SKSearchResultParent(SKSearchResult.SKSearchResultType.COUNTRY, "NL".equals(countryCode) ? "Nederland" : "België"));
            parents.add(new SKSearchResultParent(SKSearchResult.SKSearchResultType.COUNTRY_CODE, countryCode));
            return new SKSearchResult(type, name, location, parents);
        }
    }
}
