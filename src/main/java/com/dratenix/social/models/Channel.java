/*
 * Builds Channel objects from JSON. Each object's "episodes" array goes to
 * Program.buildWithJsonArray, its numeric id is stored as a decimal string, and its name and image
 * are read as strings. buildWithJsonArray applies this to each array element in order, so a single
 * malformed element throws JSONException and no list is returned.
 */
package com.dratenix.social.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel {

	protected static final String PARAM_ID_CHANNEL = "idChannel";
	protected static final String PARAM_NAME_CHANNEL = "channelName";
	protected static final String PARAM_IMAGE_CHANNEL = "channelImage";
	protected static final String PARAM_EPISODES = "episodes";
	
	private String channelId;
	private String channelName;
	private String channelImage;
	
	private List<Program> programs;
	
	/**
	 * Episodes are read first, so a missing or malformed "episodes" array throws before the id,
	 * name or image are looked at. The id is read with getInt and kept as text: 42 in the JSON
	 * becomes "42".
	 */
	public static Channel buildWithJson(JSONObject json) throws JSONException
	{
		Channel channel = new Channel();
		
		channel.setPrograms(Program.buildWithJsonArray(json.getJSONArray(PARAM_EPISODES)));
		channel.setChannelId(json.getInt(PARAM_ID_CHANNEL) + "");
		channel.setChannelName(json.getString(PARAM_NAME_CHANNEL));
		channel.setChannelImage(json.getString(PARAM_IMAGE_CHANNEL));
		
		return channel;
	}
	
	/**
	 * Elements are handled in array order and the list keeps that order. An empty array gives an
	 * empty list.
	 */
	public static List<Channel> buildWithJsonArray(JSONArray json) throws JSONException
	{
		List<Channel> channels = new ArrayList<Channel>(0);
		
		for (int i = 0; i < json.length(); i++) {
			channels.add(buildWithJson(json.getJSONObject(i)));
		}
		
		return channels;
	}
	
	public Channel(){
		
	}
	
	/**
	 * This constructor does not set the image, so getChannelImage returns null until
	 * setChannelImage is called.
	 */
	public Channel(String id, String name, List<Program> programs) {
		
		this.channelId = id;
		this.channelName = name;
		this.programs = programs;
	}
	
	
	public final String getChannelId() {
		return channelId;
	}

	public final String getChannelImage() {
		return channelImage;
	}

	public final String getChannelName() {
		return channelName;
	}

	public final List<Program> getPrograms() {
		return programs;
	}
	
	public final void setChannelId(String id) {
		this.channelId = id;
	}

	public final void setChannelImage(String image) {
		this.channelImage = image;
	}
	
	public final void setChannelName(String name){
		this.channelName = name;
	}
	
	public final  void setPrograms(List<Program> programs){
		this.programs = programs;
	}
}
