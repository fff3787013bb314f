/*
 * Represents a country by name, alpha2 and alpha3 codes and one calling code, and builds the full
 * list from the "countrycodes.json" asset. CountryParser.loadCountries gets the asset as a
 * JSONArray through PasswordValidator.INSTANCE.readJsonAsset. It then walks every entry and every
 * calling code inside it, so the result holds one Country per entry and calling code, in asset
 * order. Only name and calling code have getters; the alpha codes are used only by equals,
 * hashCode and toString.
 */
package com.elvenia.revise.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import com.elvenia.revise.support.PasswordValidator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Country implements Serializable {
	/**
	 * Single shared parser; its constructor is private.
	 */
	public static final Country.CountryParser Companion = new Country.CountryParser();
	private String name;
	private String alpha2;
	private String alpha3;
	private String countryCallingCode;

	public final String getCountryCallingCode() {
		return this.countryCallingCode;
	}

	public final String getName() {
		return this.name;
	}

	public Country(String name, String alpha2, String alpha3, String countryCallingCode) {
		Intrinsics.checkParameterIsNotNull(name, "name");
		Intrinsics.checkParameterIsNotNull(alpha2, "alpha2");
		Intrinsics.checkParameterIsNotNull(alpha3, "alpha3");
		Intrinsics.checkParameterIsNotNull(countryCallingCode, "countryCallingCode");
		this.name = name;
		this.alpha2 = alpha2;
		this.alpha3 = alpha3;
		this.countryCallingCode = countryCallingCode;
	}

	public String toString() {
		return "Country(name=" + this.name + ", alpha2=" + this.alpha2 + ", alpha3=" + this.alpha3 + ", countryCallingCode=" + this.countryCallingCode + ")";
	}

	public int hashCode() {
		String value = this.name;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.alpha2;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.alpha3;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.countryCallingCode;
		// Folds the fields in the order name, alpha2, alpha3, countryCallingCode, each step being
		// 31 * previous + field hash.
		return result + (value != null ? value.hashCode() : 0);
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof Country) {
				Country country = (Country)other;
				if (Intrinsics.areEqual(this.name, country.name) && Intrinsics.areEqual(this.alpha2, country.alpha2) && Intrinsics.areEqual(this.alpha3, country.alpha3) && Intrinsics.areEqual(this.countryCallingCode, country.countryCallingCode)) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}

	public static final class CountryParser {
		public final ArrayList<Country> loadCountries(Context context) {
			try {
				Intrinsics.checkParameterIsNotNull(context, "context");
				ArrayList<Country> countryList = new ArrayList<>();
				JSONArray jArray = PasswordValidator.INSTANCE.readJsonAsset(context, "countrycodes.json");
				for(int i = 0; i < jArray.length(); ++i) {
					JSONObject json = jArray.getJSONObject(i);
					// An entry lacking "countryCallingCodes" throws JSONException; one with an
					// empty array adds no Country.
					JSONArray codeArray = json.getJSONArray("countryCallingCodes");
					int j = 0;

					// An entry with two calling codes yields two Country objects that share name,
					// alpha2 and alpha3 and differ only in countryCallingCode.
					for(int codeCount = codeArray.length(); j < codeCount; ++j) {
						// The entry's fields are read again for each code, so a missing "name",
						// "alpha2" or "alpha3" only throws when the entry has at least one code.
						String name = json.getString("name");
						Intrinsics.checkExpressionValueIsNotNull(name, "json.getString(\"name\")");
						String alpha2 = json.getString("alpha2");
						Intrinsics.checkExpressionValueIsNotNull(alpha2, "json.getString(\"alpha2\")");
						String alpha3 = json.getString("alpha3");
						Intrinsics.checkExpressionValueIsNotNull(alpha3, "json.getString(\"alpha3\")");
						String callingCode = codeArray.getString(j);
						Intrinsics.checkExpressionValueIsNotNull(callingCode, "codeArray.getString(j)");
						countryList.add(new Country(name, alpha2, alpha3, callingCode));
					}
				}

				return countryList;
			} catch (Throwable thrown) {
				// Rethrows any failure unchanged, including the checked JSONException, without a
				// throws clause.
				throw sneakyThrow(thrown);
			}
		}

		// Rethrows checked JSON exceptions without declaring them.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		private CountryParser() {
		}
	}
}
