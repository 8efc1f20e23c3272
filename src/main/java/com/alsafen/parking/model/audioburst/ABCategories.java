/*
 * Holds the category list, read from a bundled JSON resource, and maps raw category codes to
 * category names or display names. getHardcoded turns the JSON array into a DOM element and fills
 * the @ML-tagged categories field through Xml.setPropertiesFrom. resolve finds a category by name,
 * display name or subcategory, ignoring case. resolve2Name and resolve2DisplayName add fallbacks
 * on top of resolve, using the fixed _cat2hrCat table and the "US News" and "News" categories.
 * getFilteredOut builds a new instance without the categories that resolve would match, and the
 * static helpers return the input string unchanged when no categories are loaded.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.R;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;
import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;

public class ABCategories implements Serializable {
	/**
	 * One category as read from the resource; every field stays null unless the mapping sets it,
	 * so callers of the array getters must be ready for null.
	 */
	public static class Category implements Serializable {

		@ML("Image")
		protected String image = null;

		@ML("Name")
		protected String name = null;

		@ML("DisplayName")
		protected String displayName = null;

		@ML("SubCategories")
		protected String[] subCategories = null;

		@ML("Indexes")
		protected Integer[] indexes = null;

		@ML("BotNames")
		protected String[] botNames = null;

		@ML("IncludeInRepository")
		protected Boolean includeInRepository = null;

		public String[] getBotNames() {
			return botNames;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getImage() {
			return image;
		}

		public Boolean getIncludeInRepository() {
			return includeInRepository;
		}

		public Integer[] getIndexes() {
			return indexes;
		}

		public String getName() {
			return name;
		}

		public String[] getSubCategories() {
			return subCategories;
		}

		public void setBotNames(String[] botNames) {
			this.botNames = botNames;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public void setIncludeInRepository(Boolean includeInRepository) {
			this.includeInRepository = includeInRepository;
		}

		public void setIndexes(Integer[] indexes) {
			this.indexes = indexes;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setSubCategories(String[] subCategories) {
			this.subCategories = subCategories;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * US_NEWS is the category resolve2Name tries for empty or "Unknown" input and for unlisted
	 * dotted codes; US plays the same part in resolve2DisplayName.
	 */
	private static final String US_NEWS = "US News";
	private static final String US = "News";
	private static final String UNKNOWN = "Unknown";

	@ML("category")
	protected Category[] categories = null;

	/* maps raw (lower-cased) category codes to human-readable category names */
	private static final Hashtable<CharSequence, String> _cat2hrCat = new Hashtable<CharSequence, String>() {{
		// The locals only hold the shared values; every key is lower-case because both resolvers
		// lower-case the input before the lookup.
		String news = "News", sports = "Sports", business = "Business", world = "World", ent = "Entertainment", health = "Health", tech = "Tech", topStories = "topstories";
			put("news.us", news);
			put("news.us.politics", news);
			put("news.reports.weather", news);
			put("news.reports.traffic", news);
			put("news.us.crime", news);
			put("news.finance", news);
			put("news.foreign", world);
			put("news.foreign.africa", world);
			put("news.foreign.asia", world);
			put("news.foreign.europe", world);
			put("news.foreign.americas", world);
			put("news.foreign.middleeast", world);
			put("news.foreign.general", world);
			put("news.finance", business);
			put("business.personalfinance", business);
			put("business.smallmediumbusiness", business);
			put("news.tech", tech);
			put("news.sports", sports);
			put("sports.mls", sports);
			put("sports.golf", sports);
			put("sports.ncaa", sports);
			put("sports.nhl", sports);
			put("sports.mlb", sports);
			put("sports.nba", sports);
			put("sports.tennis", sports);
			put("sports.nfl", sports);
			put("sports.nascar", sports);
			put("news.sports.tennis", sports);
			put("news.sports.nhl", sports);
			put("news.sports.nba", sports);
			put("news.sports.nfl", sports);
			put("news.sports.mlb", sports);
			put("scienceandhealth", health);
			put("news.entertainment", ent);
			put("lifestyle.food", ent);
			put("lifestyle.fashionandbeauty", ent);
			put("lifestyle.pets.general", ent);
			put("lifestyle.familyandrelationship", ent);
			// resolve2Name reaches this entry for "Unknown" only after both the "US News" lookup
			// and a direct resolve fail; resolve2DisplayName never consults the table for
			// "Unknown".
			put("unknown", topStories);
		}};

	public static ABCategories getHardcoded() {
		return getHardcoded(R.raw.categories);
	}

	/**
	 * A null reference and an instance with no categories count alike as empty.
	 */
	public static boolean isEmpty(ABCategories abCategories) {
		return abCategories == null || abCategories.isEmpty();
	}

	public static String resolve2DisplayName(ABCategories abCategories, String category) {
		return !isEmpty(abCategories) ? abCategories.resolve2DisplayName(category) : category;
	}

	public Category[] getCategories() {
		return categories;
	}

	/**
	 * Keeps, in order, every category that resolve(category) would not match. An empty argument
	 * returns this instance itself, and the result is null rather than an empty instance when
	 * nothing remains or categories is null.
	 */
	public ABCategories getFilteredOut(String category) {
		if (BaseUtils.isEmpty(category))
			return this;
		List<Category> list = null;
		if (categories != null) {
			nextCategory:
			for (Category cat: categories) {
				if (category.equalsIgnoreCase(cat.getName()) || category.equalsIgnoreCase(cat.getDisplayName()))
					continue;
				// A subcategory match jumps to the labelled outer loop, so that category is
				// skipped without being added.
				if (cat.subCategories != null)
					for (String sub: cat.subCategories)
						if (category.equalsIgnoreCase(sub))
							continue nextCategory;
				if (list == null)
					list = new ArrayList<>();
				list.add(cat);
			}
		}
		ABCategories r = null;
		if (!BaseUtils.isEmpty(list)) {
			r = new ABCategories().setCategories(list.toArray(new Category[list.size()]));
		}
		return r;
	}

	public Category getRandom() {
		return BaseUtils.getRandom(categories);
	}

	/**
	 * Returns the first category in array order whose name, display name or any subcategory equals
	 * the argument ignoring case. The result is null for empty input, no categories or no match.
	 */
	public Category resolve(String category) {
		if (categories != null && !BaseUtils.isEmpty(category)) {
			for (Category cat: categories) {
				if (category.equalsIgnoreCase(cat.getName()) || category.equalsIgnoreCase(cat.getDisplayName())) {
					return cat;
				}
				if (cat.subCategories != null)
					for (String sub: cat.subCategories)
						if (category.equalsIgnoreCase(sub))
							return cat;
			}
		}
		return null;
	}

	/**
	 * Steps: empty or "Unknown" input first tries the "US News" category, then comes a direct
	 * resolve, then the table, e.g. "sports.nfl" gives "Sports" and then resolve("Sports"). A code
	 * missing from the table but holding a dot, e.g. "news.local", falls back to "US News". The
	 * result is the found category's name, or else the input unchanged.
	 */
	public String resolve2Name(String category) {
		Category r = BaseUtils.isEmpty(category) || UNKNOWN.equalsIgnoreCase(category)? resolve(US_NEWS): null;
		if (r == null)
			r = resolve(category);
		if (r == null) {
			String hrCat = _cat2hrCat.get(BaseUtils.toLowerCase(category));
			if (BaseUtils.isEmpty(hrCat) && BaseUtils.containsIgnoreCase(category, '.'))
				hrCat = US_NEWS;
			r = BaseUtils.isEmpty(hrCat)? null: resolve(hrCat);
		}
		return r != null? r.getName(): category;
	}

	/**
	 * Returns this so getFilteredOut can chain it on a new instance.
	 */
	public ABCategories setCategories(Category[] categories) {
		this.categories = categories;
		return this;
	}

	/* reads the categories from a JSON array stored in a raw resource */
	public static ABCategories getHardcoded(int resID) {
		try {
			String data = Utils.getRawText(resID);
			JSONArray jArr = new JSONArray(data);
			// The tag "category" is the same name as the @ML tag on the categories field, which is
			// the array the mapping below fills.
			Element el = Json.convertToDom(jArr, "category");
			if (el != null) {
				// Any Throwable from the mapping is printed and ends in null; a JSON parse error
				// meets the same end through the outer catch.
				try {
					ABCategories r = Xml.setPropertiesFrom(el, ABCategories.class);
					// A mapped result with no categories also gives null, so callers need only
					// test for null.
					return r != null && !BaseUtils.isEmpty(r.getCategories())? r: null;
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isEmpty() {
		return BaseUtils.isEmpty(categories);
	}

	/**
	 * Unlike resolve2Name, a table hit returns the table value itself, e.g. "news.foreign.asia"
	 * gives "World", without looking up any category. Empty or "Unknown" input tries the "News"
	 * category first. Otherwise, or when that fails, the input is resolved directly, then dotted
	 * codes fall back to "News". The result is the found display name, or else the input
	 * unchanged.
	 */
	public String resolve2DisplayName(String category) {
		Category r = null;
		if (!BaseUtils.isEmpty(category) && !UNKNOWN.equalsIgnoreCase(category)) {
			String hrCat = _cat2hrCat.get(BaseUtils.toLowerCase(category));
			if (hrCat != null)
				return hrCat;
		} else {
			r = resolve(US);
		}
		if (r == null) {
			r = resolve(category);
			if (r == null && BaseUtils.containsIgnoreCase(category, '.')) {
				r = resolve(US);
			}
		}
		return r != null? r.getDisplayName(): category;
	}

	public static String resolve2Name(ABCategories abCategories, String category) {
		return !isEmpty(abCategories) ? abCategories.resolve2Name(category) : category;
	}


}
