/*
 * Holds the parts of a postal address: street, house number, city, province, country, country code
 * and zip code. The exposed fields keep snake_case names, which Gson uses as JSON keys by default,
 * while the getters and setters give them readable names. As a Parcelable it writes six of the
 * fields to a Parcel and reads them back in the same order through the Parcel constructor.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

public class Address implements Parcelable {

	@Expose String street_name;
	@Expose String housenr_name;
	@Expose String city_name;
	@Expose String province_name;
	@Expose String country_name;
	@Expose String country_code;
	private String _zipCode;
	
	public Address() {
		// NOP
	}
	
	public String getCity() {
		return city_name;
	}

	public void setCity(String cityName) {
		city_name = cityName;
	}

	public String getStreet() {
		return street_name;
	}

	public void setStreet(String streetName) {
		street_name = streetName;
	}

	public String getHousenr() {
		return housenr_name;
	}

	public void setHousenr(String housenrName) {
		housenr_name = housenrName;
	}

	public String getProvince() {
		return province_name;
	}

	public void setProvince(String provinceName) {
		province_name = provinceName;
	}

	public String getCountry() {
		return country_name;
	}

	public void setCountry(String countryName) {
		country_name = countryName;
	}
	
	public String getCountryCode() {
		return country_code;
	}

	public void setCountryCode(String countryCode) {
		country_code = countryCode;
	}

	public String getZipCode() {
		return _zipCode;
	}

	public void setZipCode(String zipCode) {
		_zipCode = zipCode;
	}

	/**
	 * Street plus house number, e.g. "Main St" and "12" give "Main St 12", and no street with "12"
	 * gives "12". Returns null when the street is null and no house number is set.
	 */
	public String getAddressLine() {
		String line = getStreet();
		// isEmpty treats both null and "" as no house number, so an empty house number leaves the
		// street as it is.
		if(!TextUtils.isEmpty(getHousenr()))
			line = TextUtils.isEmpty(line) ? getHousenr() : line + " " + getHousenr();
		return line;
	}
	
	/*--------------------------------[Parcelable Implementation]----------------------------------*/
	
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator() {
        public Address createAddress(Parcel in) {
            return new Address(in);
        }

        public Address[] newAddressArray(int size) {
            return new Address[size];
        }

		@Override
		public Object createFromParcel(Parcel source) {
			return createAddress(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newAddressArray(size);
		}
    };
	
	/**
	 * Reads city, street, house number, province, country and country code in the exact order
	 * writeToParcel writes them; changing one order without the other puts values into the wrong
	 * fields.
	 */
	public Address(Parcel source){
		city_name = (String)source.readValue(String.class.getClassLoader());
		street_name = (String)source.readValue(String.class.getClassLoader());
		housenr_name = (String)source.readValue(String.class.getClassLoader());
		province_name = (String)source.readValue(String.class.getClassLoader());
		country_name = (String)source.readValue(String.class.getClassLoader());
		country_code = (String)source.readValue(String.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue accepts null, so unset fields come back as null after the round trip.
		dest.writeValue(city_name);
		dest.writeValue(street_name);
		dest.writeValue(housenr_name);
		dest.writeValue(province_name);
		dest.writeValue(country_name);
		dest.writeValue(country_code);
	}
}
