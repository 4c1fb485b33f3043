/*
 * Models a dragon as mutable fields with getters and setters, filled one field at a time from JSON
 * or all at once through the full constructor. Equality and hashing use only id and name, so
 * lightweight Dragons built from just those two fields match fuller ones. The combos field keeps
 * breeding data as raw JSON text, and getDragonsets turns it into Dragonset objects of parent
 * pairs when called. Time formatting goes through Utils.formatTime and can be shortened by 20%,
 * and isGemstone checks the element ids.
 */
package com.soltedex.dvguide.model;

import com.soltedex.dvguide.Constants;
import com.soltedex.dvguide.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dragon {

	private int id;
	private String name;

	/**
	 * These boxed fields stay null until set, and the download in SplashActivity never sets them,
	 * so callers must handle null.
	 */
	private Integer levelAvailable;
	private Integer experience;
	private Integer buyingPriceGems;
	private Integer buyingPriceDC;
	private Integer buyingPricePedestal;
	private Integer sellingPrice;
	private Integer[] earningRates;
	private String[] earningRatesGems;
	/**
	 * Holds a JSON array as text; getDragonsets parses it again on every call.
	 */
	private String combos;


	private String description;
	private String breedingInfo;
	private int incubationTime;

	private boolean featured;
	private boolean limited;
	private boolean expired;
	private String featuredDate;

	/**
	 * Null until set; isGemstone loops over it without a null check.
	 */
	private ArrayList<Element> elements;
	private ArrayList<Image> images;

	private String iconUrl;
	private String eggUrl;
	private int positiveVotes;
	private int negativeVotes;

	public Dragon() {

	}

	/**
	 * Leaves the description, breeding info, price and experience fields, combos and images unset,
	 * so they stay null.
	 */
	public Dragon(int id, String name, boolean featured, boolean limited, boolean expired, String featuredDate, ArrayList<Element> elements, int incubationTime, String iconUrl, String eggUrl, int positiveVotes, int negativeVotes) {
		this.id = id;
		this.name = name;
		this.featured = featured;
		this.limited = limited;
		this.expired = expired;
		this.featuredDate = featuredDate;
		this.elements = elements;
		this.incubationTime = incubationTime;
		this.iconUrl = iconUrl;
		this.eggUrl = eggUrl;
		this.positiveVotes = positiveVotes;
		this.negativeVotes = negativeVotes;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public String getBreedingInfo() {
		return breedingInfo;
	}
	
	public void setBreedingInfo(String breedingInfo) {
		this.breedingInfo = breedingInfo;
	}

	public boolean isFeatured() {
		return featured;
	}
	
	public void setFeatured(boolean featured) {
		this.featured = featured;
	}
	
	public boolean isLimited() {
		return limited;
	}
	
	public void setLimited(boolean limited) {
		this.limited = limited;
	}
	
	public boolean isExpired() {
		return expired;
	}
	
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	
	public String getFeaturedDate() {
		return featuredDate;
	}
	
	public void setFeaturedDate(String featuredDate) {
		this.featuredDate = featuredDate;
	}
	
	public ArrayList<Element> getElements() {
		return elements;
	}
	
	public void setElements(ArrayList<Element> elements) {
		this.elements = elements;
	}
	
	public ArrayList<Image> getImages() {
		return images;
	}
	
	public void setImages(ArrayList<Image> images) {
		this.images = images;
	}

	public int getIncubationTime() {
		return incubationTime;
	}

	public void setIncubationTime(int incubationTime) {
		this.incubationTime = incubationTime;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getEggUrl() {
		return eggUrl;
	}

	public void setEggUrl(String eggUrl) {
		this.eggUrl = eggUrl;
	}

	public int getPositiveVotes() {
		return positiveVotes;
	}

	public void setPositiveVotes(int positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public int getNegativeVotes() {
		return negativeVotes;
	}

	public void setNegativeVotes(int negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	public Integer getLevelAvailable() {
		return levelAvailable;
	}

	public void setLevelAvailable(Integer levelAvailable) {
		this.levelAvailable = levelAvailable;
	}

	public Integer getExperience() {
		return experience;
	}

	public void setExperience(Integer experience) {
		this.experience = experience;
	}

	public Integer getBuyingPriceGems() {
		return buyingPriceGems;
	}

	public void setBuyingPriceGems(Integer buyingPriceGems) {
		this.buyingPriceGems = buyingPriceGems;
	}

	public Integer getBuyingPriceDC() {
		return buyingPriceDC;
	}

	public void setBuyingPriceDC(Integer buyingPriceDC) {
		this.buyingPriceDC = buyingPriceDC;
	}

	public Integer getBuyingPricePedestal() {
		return buyingPricePedestal;
	}

	public void setBuyingPricePedestal(Integer buyingPricePedestal) {
		this.buyingPricePedestal = buyingPricePedestal;
	}

	public Integer getSellingPrice() {
		return sellingPrice;
	}

	public void setSellingPrice(Integer sellingPrice) {
		this.sellingPrice = sellingPrice;
	}

	public Integer[] getEarningRates() {
		return earningRates;
	}

	public String[] getEarningRatesGems() {
		return earningRatesGems;
	}

	public void setEarningRatesGems(String[] earningRatesGems) {
		this.earningRatesGems = earningRatesGems;
	}

	public void setEarningRates(Integer[] earningRates) {
		this.earningRates = earningRates;
	}

	public String getCombos() {
		return combos;
	}

	public void setCombos(String combos) {
		this.combos = combos;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		// Comparing classes rather than using instanceof means an instance of a subclass never
		// equals a plain Dragon.
		if (obj != null && this.getClass() == obj.getClass()) {
		    Dragon other = (Dragon) obj;
		    // Id and name must both match, and two null names count as equal.
		    if ((this.name == null ? other.name == null : this.name.equals(other.name))
		         && this.id == other.id) {
		        equal = true;
		    }
		}
	  
		return equal;
	}

	@Override
	public int hashCode() {
		// Equal dragons (same id and name) hash alike.
		return 31 * id + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		// Returns the name unchanged, so it is null for a Dragon built with the no-argument
		// constructor until setName is called.
		return name;
	}

	public List<Dragonset> getDragonsets() throws JSONException {
		List<Dragonset> dragonsets;

		// A null or empty combos string yields null rather than an empty list, so callers must
		// check for null.
		if (this.combos != null && !this.combos.equalsIgnoreCase("")) {
			dragonsets = new ArrayList<Dragonset>();
			// Expected shape: [{"avgTime": n, "targetPct": x, "pairs": [{"fst": {"id", "name"},
			// "snd": {...}}]}]; any missing key throws JSONException out of this method.
			JSONArray jsonArray = new JSONArray(this.combos);
			int length = jsonArray.length();

			// combos
			for (int i = 0; i < length; i++) {
				JSONObject ds = jsonArray.getJSONObject(i);
				Dragonset dragonset = new Dragonset();
				dragonset.setAvgTime(ds.getInt("avgTime"));
				dragonset.setTargetPct(ds.getDouble("targetPct"));
				JSONArray pairArr = ds.getJSONArray("pairs");
				int numPairs = pairArr.length();
				ArrayList<Pair<Dragon, Dragon>> pairs = new ArrayList<>();

				// pairs
				for (int j = 0; j < numPairs; j++) {
					JSONObject pairObj = pairArr.getJSONObject(j);
					JSONObject fst = pairObj.getJSONObject("fst");
					JSONObject snd = pairObj.getJSONObject("snd");

					// Pair dragons carry only id and name; every other field keeps its default.
					Dragon first = new Dragon();
					first.setId(fst.getInt("id"));
					first.setName(fst.getString("name"));

					Dragon second = new Dragon();
					second.setId(snd.getInt("id"));
					second.setName(snd.getString("name"));

					Pair<Dragon, Dragon> dragonPair = new Pair<Dragon, Dragon>(first, second);
					pairs.add(dragonPair);
				}

				dragonset.setPairs(pairs);
				dragonsets.add(dragonset);
			}
		}
		else {
			dragonsets = null;
		}

		return dragonsets;
	}

	public String getFormattedIncubationTime(boolean upgraded) {
		int time = this.incubationTime;

		// The upgraded time is 80% truncated toward zero: 3600 becomes 2880, and 7 becomes 5
		// because 5.6 is cast to int.
		if(upgraded) time = (int) (this.incubationTime * .8);
		return Utils.formatTime(time);
	}

	public boolean isGemstone() {
		// Returns true at the first element whose id matches either constant; an empty list gives
		// false.
		for (Element e : this.elements) {
			int elementId = e.getId();
			if (elementId == Constants.GEMSTONE_ID || elementId == Constants.CRISTALLINE_ID) {
				return true;
			}
		}
		return false;
	}
}
