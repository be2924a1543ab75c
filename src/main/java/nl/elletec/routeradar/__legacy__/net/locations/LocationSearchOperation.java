/*
 * Runs a free-text place search through the map SDK's one-line search and turns the results into
 * Location items for a model collection. The constructor creates the search manager with a
 * listener. execute cancels any earlier search on that manager and starts a new one around the
 * last known position. When results arrive, the listener converts each one with toLocation, which
 * fills an Address from the result and its parents through addToAddress and then composes a
 * display name. setItems and finish() then hand the list back.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import android.text.TextUtils;

import com.zaltaro.model.content.ModelCollection;
import com.zaltaro.model.operation.ListFetchOperation;
import com.zentatec.ngx.SKCategories;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.search.SKOnelineSearchSettings;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;
import com.zentatec.ngx.search.SKSearchResult;
import com.zentatec.ngx.search.SKSearchResultParent;

import java.util.ArrayList;
import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.__legacy__.map.GeoPoint;

public class LocationSearchOperation extends ListFetchOperation {

	private String query;
	private SKSearchManager searchManager;

	public LocationSearchOperation(ModelCollection collection, String query) {
		super(collection, false);
		this.query = query;

		this.searchManager = new SKSearchManager(new SKSearchListener() {

            @Override
            public void onReceivedSearchResults(List<SKSearchResult> searchResults, boolean finalResults) {
				List<Location> items = new ArrayList<Location>();
				for(SKSearchResult result : searchResults) {
					items.add(toLocation(result));
				}
                setItems(new ArrayList<Location>(items));
                finish();
            }
        });
	}

	/**
	 * Treats a POI whose category is house number or unknown as a point on a street, so its name
	 * is used as the street rather than as a place name.
	 */
	private boolean isAddressPoi(SKSearchResult result) {
		return (result.getType() == SKSearchResult.SKSearchResultType.POI &&
                (result.getCategory() == SKCategories.SKPOICategory.SKPOI_CATEGORY_HOUSENO ||
					result.getCategory() == SKCategories.SKPOICategory.SKPOI_CATEGORY_UNKNOWN));
	}

	private Location toLocation(SKSearchResult result) {

		// newEmptyLocation attaches a blank Address, so the getAddress() calls below never see
		// null.
		Location location = LocationImpl.newEmptyLocation();
		location.setGeoPoint(new GeoPoint(result.getLocation().getLatitude(), result.getLocation().getLongitude()));

		// The actual value is in result, the parents provide the context values
		if(isAddressPoi(result)) {
			// Set directly rather than through addToAddress; once the street is non-empty, STREET
			// parents below cannot replace it.
			location.getAddress().setStreet(result.getName());
		}
		else {
			addToAddress(result.getType(), result.getName(), location);
		}
		// Parents are applied after the result itself, so the result's own value wins for street,
		// while house number, zip, state, country and country code keep the last value seen.
		for(SKSearchResultParent parent : result.getParentsList()) {
			addToAddress(parent.getParentType(), parent.getParentName(), location);
		}

		// Compose a location name
		StringBuilder sb = new StringBuilder(result.getName());
		if(isAddressPoi(result)) {
			// The result is a point in the address space
			if(!TextUtils.isEmpty(location.getAddress().getCity())) {
				sb.append(", ");
				sb.append(location.getAddress().getCity());
			}
		}
		else if(result.getType() == SKSearchResult.SKSearchResultType.POI) {
			// result is a POI, adding the address context creates a too long location name
		}
		else {
			// The actual name is not relevant, the address is the location
			sb = new StringBuilder();
			if(!TextUtils.isEmpty(location.getAddress().getStreet())) {
				sb.append(location.getAddress().getStreet());
			}
			if(!TextUtils.isEmpty(location.getAddress().getHousenr())) {
				if(sb.length() > 0) sb.append(" ");
				sb.append(location.getAddress().getHousenr());
			}
			if(!TextUtils.isEmpty(location.getAddress().getCity())) {
				if(sb.length() > 0) sb.append(", ");
				sb.append(location.getAddress().getCity());
			}
		}

		// Add country if relevant
		if((!TextUtils.isEmpty(location.getAddress().getCountryCode()) &&
				!location.getAddress().getCountryCode().equalsIgnoreCase("NL"))) {
			if(sb.length() > 0) sb.append(" ");
			sb.append("(").append(location.getAddress().getCountryCode()).append(")");
		}

		// Done
		location.setName(sb.toString());
		return location;
	}

	private void addToAddress(SKSearchResult.SKSearchResultType type, String value, Location location) {
		switch(type) {
			case STREET:
				// Present the first street only
				if(TextUtils.isEmpty(location.getAddress().getStreet())) {
					location.getAddress().setStreet(value);
				}
				break;
			case HOUSE_NUMBER:
				location.getAddress().setHousenr(value);
				break;
			case ZIP:
				location.getAddress().setZipCode(value);
				break;
			case CITY:
				// A city is appended to what is already known
				if(!TextUtils.isEmpty(location.getAddress().getCity()) &&
                        !location.getAddress().getCity().equalsIgnoreCase(value)) {
					location.getAddress().setCity(String.format("%s, %s", location.getAddress().getCity(), value));
				}
				else {
					location.getAddress().setCity(value);
				}
				break;
			case CITY_SECTOR:
				// Prepends the sector, so "Utrecht" followed by sector "Centrum" also gives
				// "Centrum, Utrecht"; the sector ends up first in whichever order the two arrive.
				if(!TextUtils.isEmpty(location.getAddress().getCity()) &&
                        !location.getAddress().getCity().equalsIgnoreCase(value)) {
					location.getAddress().setCity(String.format("%s, %s", value, location.getAddress().getCity()));
				}
				else {
					location.getAddress().setCity(value);
				}
                break;
			case STATE:
				location.getAddress().setProvince(value);
				break;
			case COUNTRY:
				location.getAddress().setCountry(value);
				break;
			case COUNTRY_CODE:
				location.getAddress().setCountryCode(value);
				break;
		}
	}
	
	@Override
	protected void execute() {
        // Cancels any search still running on this operation's manager before the new one is
        // started.
        searchManager.cancelSearch();

        SKMaps.SKLanguage language = SKMaps.SKLanguage.LANGUAGE_LOCAL;

        // Offline in offline mode, hybrid otherwise.
        SKSearchManager.SKSearchMode searchMode = (RouteradarApplication.isNavigationActive() ?
                SKSearchManager.SKSearchMode.OFFLINE : SKSearchManager.SKSearchMode.HYBRID);

        android.location.Location searchCoordinate = RouteradarApplication.sessionState.getLastLocation();
        // Without a last known location, the reference coordinate passed to the search is 0.0,
        // 0.0.
        SKCoordinate coordinate = (searchCoordinate != null?
                new SKCoordinate(searchCoordinate.getLatitude(), searchCoordinate.getLongitude()) :
                new SKCoordinate(0.0, 0.0));

        SKOnelineSearchSettings searchSettings = new SKOnelineSearchSettings(
                query,
                searchMode,
                SKOnelineSearchSettings.SKGeocoderType.MAP_SEARCH_OSM);
        searchSettings.setGpsCoordinates(coordinate);
        searchSettings.setSearchLanguage(language);

        // Results come back through the listener set up in the constructor, which ends the
        // operation by calling finish().
        searchManager.onelineSearch(searchSettings);
	}

}
