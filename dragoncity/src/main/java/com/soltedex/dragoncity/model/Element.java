/*
 * Plain data holder for one game element: an id, a display name, an icon URL and a dragon count,
 * each read and written through its own getter and setter with no checks or derived values.
 */
package com.soltedex.dragoncity.model;

/**
 * Game element. numDragons is filled only by the element list query.
 */
public class Element {

	private int id;
	private String name;
	private String iconUrl;
	private int numDragons;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getNumDragons() {
		return numDragons;
	}

	public void setNumDragons(int numDragons) {
		this.numDragons = numDragons;
	}
}
