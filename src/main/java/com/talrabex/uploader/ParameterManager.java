/*
 * Turns the raw text of HTTP request parameters into upload settings: booleans, ints, strings or a
 * list of display fields. Each parameter is looked up by the name of a ParamNames constant. The
 * methods are static and read only the request they are given, so they share no state and can be
 * called in any order. Missing or unreadable text falls back either to false or to a default the
 * caller passes in.
 */
package com.talrabex.uploader;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ParameterManager {
	
	/**
	 * Each constant's name is the exact request parameter name, read through toString(), so
	 * renaming a constant changes which parameter is read.
	 */
	public static enum ParamNames {
		uploadSource,autoEnableRecord,autoEnableMedia,autoLinkField,autoLinkOption,displayFields,
		referenceImageOption,currentAuthority,labelDetectionEnabled,textDetectionEnabled,landmarkDetectionEnabled
	}

	public static boolean getUploadSource(HttpServletRequest request){
		String uploadSource = request.getParameter(ParamNames.uploadSource.toString());
		if(uploadSource!=null && uploadSource.equalsIgnoreCase("true")){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Three-way choice: "true" or "false" in any letter case decides the result, while a missing
	 * parameter or other text such as "yes" returns defaultValue.
	 */
	public static boolean getAutoEnableRecord(HttpServletRequest request,boolean defaultValue){
		String autoEnableRecord = request.getParameter(ParamNames.autoEnableRecord.toString());
		if(autoEnableRecord!=null && autoEnableRecord.equalsIgnoreCase("true")){
			return true;
		} else if(autoEnableRecord!=null && autoEnableRecord.equalsIgnoreCase("false")){
			return false;
		} else {
			return defaultValue;
		}
	}
	
	public static boolean getAutoEnableMedia(HttpServletRequest request,boolean defaultValue){
		String autoEnableMedia = request.getParameter(ParamNames.autoEnableMedia.toString());
		if(autoEnableMedia!=null && autoEnableMedia.equalsIgnoreCase("true")){
			return true;
		} else if(autoEnableMedia!=null && autoEnableMedia.equalsIgnoreCase("false")){
			return false;
		} else {
			return defaultValue;
		}
	}
	
	public static String getAutoLinkField(HttpServletRequest request){
		return request.getParameter(ParamNames.autoLinkField.toString());
	}

	
	public static int getAutoLinkOption(HttpServletRequest request,int defaultValue){
		return NumberUtils.toInt(request.getParameter(ParamNames.autoLinkOption.toString()),defaultValue);
	}
	
	public static List<String> getDisplayFields(HttpServletRequest request){
		String displayFieldsStr = request.getParameter(ParamNames.displayFields.toString());
		// StringUtils.contains is false for null, so a missing parameter and a single name without
		// a comma, such as "title", both give null, while "title,date" gives [title, date].
		if(!StringUtils.contains(displayFieldsStr,',')){
			return null;
		}
		// Adjacent commas count as one separator and no empty entries are produced, so "a,,b"
		// gives [a, b] and ",a" gives [a].
		String[] displayFields = StringUtils.split(displayFieldsStr, ',');
		List<String> toReturn = new ArrayList<String>();
		for(int i =0;i<displayFields.length;i++){
			toReturn.add(displayFields[i]);
		}
		return toReturn;
	}
	
	public static String getDisplayFieldsString(HttpServletRequest request){
		String displayFieldsStr = request.getParameter(ParamNames.displayFields.toString());
		// Uses the same comma rule as getDisplayFields, so both methods return null in the same
		// cases; here the text comes back unsplit.
		if(!StringUtils.contains(displayFieldsStr,',')){
			return null;
		}
		return displayFieldsStr;
	}

	/**
	 * Missing or non-numeric text returns defaultValue, like getAutoLinkOption.
	 */
	public static int getReferenceImageOption(HttpServletRequest request,int defaultValue){
		return NumberUtils.toInt(request.getParameter(ParamNames.referenceImageOption.toString()),defaultValue);
	}
	
	/**
	 * Returns the raw parameter value, or null when the request lacks it.
	 */
	public static String getCurrentAuthority(HttpServletRequest request){
		return request.getParameter(ParamNames.currentAuthority.toString());
	}
	
	/**
	 * Like getUploadSource, only "true", in any letter case, gives true.
	 */
	public static boolean getLabelDetectionEnabled(HttpServletRequest request){
		return "true".equalsIgnoreCase(request.getParameter(ParamNames.labelDetectionEnabled.toString()));
	}
	
	public static boolean getTextDetectionEnabled(HttpServletRequest request){
		return "true".equalsIgnoreCase(request.getParameter(ParamNames.textDetectionEnabled.toString()));
	}
	
	public static boolean getLandmarkDetectionEnabled(HttpServletRequest request){
		return "true".equalsIgnoreCase(request.getParameter(ParamNames.landmarkDetectionEnabled.toString()));
	}
}
