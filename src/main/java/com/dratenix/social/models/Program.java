package com.dratenix.social.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so a screen showing a program keeps it in its arguments when the system recreates
 * the screen.
 */
public class Program implements Serializable, Cloneable {

	protected static final String PARAM_ID_SHOW = "idShow";
	protected static final String PARAM_TITLE = "title";
	protected static final String PARAM_DESCRIPTION = "description";
	protected static final String PARAM_LISTS = "lists";
	protected static final String PARAM_BUTTONS = "buttons";
	protected static final String PARAM_HASHTAGS = "hashtags";
	protected static final String PARAM_FACEBOOK_ACCOUNT = "facebookAccount";
	protected static final String PARAM_TWITTER_ACCOUNT = "twitterAccount";
	protected static final String PARAM_PICTURE_DEFAULT = "pictureDefault";
	protected static final String PARAM_PICTURE_SMARTPHONE = "pictureSmartphone";
	protected static final String PARAM_PICTURE_TABLET = "pictureTablet";
	protected static final String PARAM_DIFFUSION = "diffusion_timestamp";
	protected static final String PARAM_END_DIFFUSION = "endDiffusion_timestamp";

	private String id;
	private String title;
	private String description;
	private List<UIList> lists = new ArrayList<UIList>(0);
	private List<UIButton> buttons = new ArrayList<UIButton>(0);
	private List<String> hastags = new ArrayList<String>(0);
	private long facebookAccount;
	private long twitterAccount;
	private String pictureDefault;
	private String pictureSmarphone;
	private String pictureTablet;
	private long diffusionTimestamp;
	private long endDiffusionTimestamp;

	/**
	 * Builds one program from a JSON object. Optional keys default to empty values, the accounts
	 * to 0 (none), and the timestamps, given in seconds, are kept in milliseconds.
	 */
	public static Program buildWithJson(JSONObject json) throws JSONException
	{
		Program program = new Program();

		program.id = json.getString(PARAM_ID_SHOW);
		program.title = json.getString(PARAM_TITLE);
		program.description = json.optString(PARAM_DESCRIPTION, "");
		JSONArray lists = json.optJSONArray(PARAM_LISTS);
		for (int i = 0; lists != null && i < lists.length(); i++) {
			program.lists.add(new UIList(lists.getJSONObject(i)));
		}
		JSONArray buttons = json.optJSONArray(PARAM_BUTTONS);
		for (int i = 0; buttons != null && i < buttons.length(); i++) {
			program.buttons.add(new UIButton(buttons.getJSONObject(i)));
		}
		JSONArray hashtags = json.optJSONArray(PARAM_HASHTAGS);
		for (int i = 0; hashtags != null && i < hashtags.length(); i++) {
			program.hastags.add(hashtags.getString(i));
		}
		program.facebookAccount = json.optLong(PARAM_FACEBOOK_ACCOUNT, 0);
		program.twitterAccount = json.optLong(PARAM_TWITTER_ACCOUNT, 0);
		program.pictureDefault = json.optString(PARAM_PICTURE_DEFAULT, "");
		program.pictureSmarphone = json.optString(PARAM_PICTURE_SMARTPHONE, program.pictureDefault);
		program.pictureTablet = json.optString(PARAM_PICTURE_TABLET, program.pictureDefault);
		program.diffusionTimestamp = json.optLong(PARAM_DIFFUSION, 0) * 1000;
		program.endDiffusionTimestamp = json.optLong(PARAM_END_DIFFUSION, 0) * 1000;

		return program;
	}

	public static List<Program> buildWithJsonArray(JSONArray json) throws JSONException
	{
		List<Program> programs = new ArrayList<Program>(0);

		for (int i = 0; i < json.length(); i++) {
			programs.add(buildWithJson(json.getJSONObject(i)));
		}

		return programs;
	}

	/**
	 * A copy with its own list of lists, which a screen can shorten without changing this program.
	 */
	public Program copy() {
		try {
			Program copy = (Program) clone();
			copy.lists = new ArrayList<UIList>(lists);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public final String getId() {
		return id;
	}

	public final String getTitle() {
		return title;
	}

	public final String getDescription() {
		return description;
	}

	public final List<UIList> getLists() {
		return lists;
	}

	public final List<UIButton> getButtons() {
		return buttons;
	}

	public final List<String> getHastags() {
		return hastags;
	}

	public final long getFacebookAccount() {
		return facebookAccount;
	}

	public final long getTwitterAccount() {
		return twitterAccount;
	}

	public final String getPictureDefault() {
		return pictureDefault;
	}

	public final String getPictureSmarphone() {
		return pictureSmarphone;
	}

	public final String getPictureTablet() {
		return pictureTablet;
	}

	public final long getDiffusionTimestamp() {
		return diffusionTimestamp;
	}

	public final long getEndDiffusionTimestamp() {
		return endDiffusionTimestamp;
	}

	/**
	 * A named item of the program's timeline: its id is the one the timeline script loads.
	 */
	public static class UIItem implements Serializable {
		private final int id;
		private final String name;

		UIItem(JSONObject json) throws JSONException {
			id = json.getInt("id");
			name = json.getString("name");
		}

		public final int getId() {
			return id;
		}

		public final String getName() {
			return name;
		}
	}

	/**
	 * A timeline list of the program (one page of its timeline).
	 */
	public static class UIList extends UIItem {
		UIList(JSONObject json) throws JSONException {
			super(json);
		}
	}

	/**
	 * A timeline filter button of the program (a network or a source).
	 */
	public static class UIButton extends UIItem {
		UIButton(JSONObject json) throws JSONException {
			super(json);
		}
	}
}
