package com.soltedex.dragoncity.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder for one dragon. Combos are kept as a JSON string and only turned into objects
 * when getDragonsets() is called.
 */
public class Dragon {
	
	private int id;
	
	private String name;
	
	private String description;
	
	private String breedingInfo;
	
	private String combos;
	
	private boolean featured;
	
	private boolean limited;
	
	private boolean expired;
	
	private String featuredDate;
	
	private ArrayList<Element> elements;
	
	private ArrayList<Image> images;
	
	private String iconUrl;
	
	private String eggUrl;
	
	private int positiveVotes;
	
	private int negativeVotes;
	
	/**
	 * Leaves every field at its default, so elements, images and all strings stay null until set.
	 */
	public Dragon() {
	}

	/**
	 * @param id
	 * @param name
	 * @param featured
	 * @param limited
	 * @param expired
	 * @param featuredDate
	 * @param elements
	 * @param iconUrl
	 * @param eggUrl
	 * @param positiveVotes
	 * @param negativeVotes
	 */
	public Dragon(int id, String name, boolean featured, boolean limited,
			boolean expired, String featuredDate, ArrayList<Element> elements, String iconUrl, String eggUrl, 
			int positiveVotes, int negativeVotes) {
		// Description, breedingInfo, combos and images are not set here and stay null. The
		// elements list is stored as the given reference.
		super();
		this.id = id;
		this.name = name;
		this.featured = featured;
		this.limited = limited;
		this.expired = expired;
		this.featuredDate = featuredDate;
		this.elements = elements;
		this.iconUrl = iconUrl;
		this.eggUrl = eggUrl;
		this.positiveVotes = positiveVotes;
		this.negativeVotes = negativeVotes;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the breedingInfo
	 */
	public String getBreedingInfo() {
		return breedingInfo;
	}

	/**
	 * @param breedingInfo the breedingInfo to set
	 */
	public void setBreedingInfo(String breedingInfo) {
		this.breedingInfo = breedingInfo;
	}
	
	/**
	 * @return the featured
	 */
	public boolean isFeatured() {
		return featured;
	}

	/**
	 * @param featured the featured to set
	 */
	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	/**
	 * @return the limited
	 */
	public boolean isLimited() {
		return limited;
	}

	/**
	 * @param limited the limited to set
	 */
	public void setLimited(boolean limited) {
		this.limited = limited;
	}

	/**
	 * @return the expired
	 */
	public boolean isExpired() {
		return expired;
	}

	/**
	 * @param expired the expired to set
	 */
	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	/**
	 * @return the featuredDate
	 */
	public String getFeaturedDate() {
		return featuredDate;
	}

	/**
	 * @param featuredDate the featuredDate to set
	 */
	public void setFeaturedDate(String featuredDate) {
		this.featuredDate = featuredDate;
	}

	/**
	 * @return the elements
	 */
	public ArrayList<Element> getElements() {
		return elements;
	}

	/**
	 * @param elements the elements to set
	 */
	public void setElements(ArrayList<Element> elements) {
		this.elements = elements;
	}

	/**
	 * @return the images
	 */
	public ArrayList<Image> getImages() {
		return images;
	}

	/**
	 * @param images the images to set
	 */
	public void setImages(ArrayList<Image> images) {
		this.images = images;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @param iconUrl the iconUrl to set
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * @return the eggUrl
	 */
	public String getEggUrl() {
		return eggUrl;
	}

	/**
	 * @param eggUrl the eggUrl to set
	 */
	public void setEggUrl(String eggUrl) {
		this.eggUrl = eggUrl;
	}

	/**
	 * @return the positiveVotes
	 */
	public int getPositiveVotes() {
		return positiveVotes;
	}

	/**
	 * @param positiveVotes the positiveVotes to set
	 */
	public void setPositiveVotes(int positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	/**
	 * @return the negativeVotes
	 */
	public int getNegativeVotes() {
		return negativeVotes;
	}

	/**
	 * @param negativeVotes the negativeVotes to set
	 */
	public void setNegativeVotes(int negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	/**
	 * @return the combos
	 */
	public String getCombos() {
		return combos;
	}

	/**
	 * @param combos the combos to set
	 */
	public void setCombos(String combos) {
		this.combos = combos;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		// Only an object of exactly the same runtime class can be equal, so a subclass instance
		// never equals a Dragon.
		if(obj != null && this.getClass() == obj.getClass()) {
			Dragon a = (Dragon) obj;
			// && binds tighter than ?:, so this is true only when both the null-safe name match
			// and the id match hold.
			b = (this.name == null ? a.name == null : this.name.equals(a.name)) 
					&& this.id == a.id ? true : false;
		}
		return b;
	}

	@Override
	public int hashCode() {
		// Equal dragons (same id and name) hash alike.
		return 31 * id + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		// Returns null when no name has been set.
		return name;
	}
	
	/**
	 * Returns all the combos as a list of dragonsets.
	 * The list is built from the <code>combos</code> property by parsing it as a JSON array.
	 * 
	 * @return list of dragonsets for this dragon, or null if there are no combos
	 * @throws JSONException
	 */
	public List<Dragonset> getDragonsets() throws JSONException {
		// Stays null when combos is null or empty, so callers must check for null. The text "[]"
		// gives an empty list instead.
		List<Dragonset> result = null;
		
		// has combos?
		if(this.combos != null && !this.combos.equalsIgnoreCase("")) {
			result = new ArrayList<>();
			// Malformed JSON, or a missing or mistyped key further down, throws JSONException. In
			// that case no partial list is returned.
			JSONArray jArray = new JSONArray(this.combos);
			int dragonsets = jArray.length();
			for(int i=0; i<dragonsets; i++) {
				JSONObject dragonset = jArray.getJSONObject(i);
				Dragonset d = new Dragonset();
				d.setAvgTime(dragonset.getInt("avgTime"));
				d.setTargetPct(dragonset.getDouble("targetPct"));
				// parses the pairs
				JSONArray jPairs = dragonset.getJSONArray("pairs");
				int pairs = jPairs.length();
				ArrayList<Pair<Dragon, Dragon>> dragonsetPairs = new ArrayList<>();
				for(int y=0; y<pairs; y++) {
					JSONObject jPair = jPairs.getJSONObject(y);
					JSONObject fst = jPair.getJSONObject("fst");
					JSONObject snd = jPair.getJSONObject("snd");
					// builds the dragon
					Dragon d1 = new Dragon();
					d1.setId(fst.getInt("id"));
					d1.setName(fst.getString("name"));
					Dragon d2 = new Dragon();
					d2.setId(snd.getInt("id"));
					d2.setName(snd.getString("name"));
					// gets the pair
					Pair<Dragon, Dragon> dragonsetPair = new Pair<>(d1, d2);
					// add it to internal list
					dragonsetPairs.add(dragonsetPair);
				}
				// set the result
				d.setPairs(dragonsetPairs);
				// add it to the result
				result.add(d);
			}
		}

		// done
		return result;
	}
	
}
