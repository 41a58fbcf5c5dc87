/*
 * Holds one ad page's html, url and raw data together with its sections, kept twice: in a map
 * keyed by section id for lookup and in a list ordered by section index. addSection creates a
 * section only for an id not seen before and files it into both. The ordered list puts indexed
 * sections in ascending order ahead of sections with index -1, which keep their arrival order. The
 * model counts as expired one day after it was constructed.
 */
package com.my.android.adman.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AdmanDBModel {

	private String html;
	private String url;
	
	private String rawData;

	private HashMap<String, SectionModel> sections = new HashMap<String, SectionModel>();
	private ArrayList<SectionModel> sectionsSorted =  new ArrayList<SectionModel>();
	
	/**
	 * Fixed at construction to now plus 86,400,000 ms (24 hours); isExpired compares the current
	 * clock against it.
	 */
	private long expiredTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;

	/**
	 * Inserts before the first item with a larger index or with index -1, so equal indexes keep
	 * arrival order. Example: indexes 1, 3, -1 plus a new 2 gives 1, 2, 3, -1.
	 */
	private void addToSorted(SectionModel section) {
		if ( sectionsSorted.size() == 0 || section.getIndex() == -1) {
			sectionsSorted.add(section);
		} else {
			boolean inserted = false;
			
			for (int i = 0, n = sectionsSorted.size(); i < n; i++) {
				SectionModel item = sectionsSorted.get(i);
				
				if (item.getIndex() > section.getIndex() || item.getIndex() == -1) {
					inserted = true;
					
					sectionsSorted.add(i, section);
					
					break;
				}
			}
			
			if (!inserted) {
				sectionsSorted.add(section);
			}
		}		
	}
	
	public SectionModel addSection(String id) {
		return addSection(id, -1);
	}
	
	public SectionModel addSection(String id, int index) {
		SectionModel section = getSection(id);
		
		// An id already present returns the existing section and ignores the index argument, so
		// the two collections never hold duplicates.
		if (section == null) {
			section = new SectionModel(id, index);
			sections.put(id, section);
			
			addToSorted(section);
		}
		
		return section;
	}

	public String getHtml() {
		return html;
	}

	public String getRawData() {
		return rawData;
	}
	
	public SectionModel getSection(String id) {
		if(sections.containsKey(id)) {
			return sections.get(id);
		} else {
			return null;
		}
	}
	
	public Collection<SectionModel> getSections() {
		return sections.values();
	}
	
	public ArrayList<SectionModel> getSortedSections() {
		// Returns a copy so callers cannot reorder the internal list; the sections inside are the
		// same objects.
		return new ArrayList<SectionModel>(sectionsSorted);
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isExpired() {
		return System.currentTimeMillis() > expiredTime;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
