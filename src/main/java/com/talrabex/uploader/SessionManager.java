/*
 * Keeps the uploader's per-user state in the HTTP session, each value stored under the name of a
 * SessionAttributeNames constant. Every accessor goes through request.getSession(), which creates
 * a session when none exists, so even a read can start one. Each getter casts the stored attribute
 * to the type its setter writes, so a value stored under the same key with another type makes that
 * getter throw ClassCastException. Some getters supply defaults for missing values, and a few
 * combine entries: the auto link field map is keyed by the CURRENT_COLLECTION value, so
 * setCollectionInContext must run before setAutoLinkField or getAutoLinkField, and the username
 * falls back to the authenticated entity.
 */
package com.talrabex.uploader;

import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.util.CollectionUtil;
import com.lunaimaging.insight.core.domain.Authenticable;
import com.lunaimaging.insight.core.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SessionManager {
	
	/**
	 * Each constant's name is used verbatim as a session attribute key, so renaming one orphans
	 * values already stored under the old name.
	 */
	public static enum SessionAttributeNames {
		CURRENT_COLLECTION, UPLOADER_COLLECTIONS_IN_CONTEXT, UPLOADER_COLLECTIONIDS_IN_CONTEXT, UPLOADER_BATCH_IN_CONTEXT, UPLOADER_COLLECTION_FIELDS, UPLOADER_DISPLAY_FIELDS,
		AUTHENTICATED_ENTITY, UPLOADER_USERNAME, UPLOADER_UPLOAD_SOURCE, UPLOADER_AUTO_ENABLE_RECORD, UPLOADER_AUTO_ENABLE_MEDIA, UPLOADER_AUTO_LINK_FIELD, UPLOADER_AUTO_LINK_OPTION, 
		/**
		 * CURRENT_COLLECTIONS holds a list of ids and is a separate key from CURRENT_COLLECTION,
		 * which holds the single collection id in context.
		 */
		LIBRARY_AUTHENTICATED_ENTITY,CURRENT_COLLECTIONS, UPLOADER_THIS_COLLECTION, UPLOADER_REFERENCE_IMAGE_OPTION, UPLOADER_CURRENT_AUTHORITY,
		UPLOADER_LABEL_DETECTION_ENABLED, UPLOADER_TEXT_DETECTION_ENABLED, UPLOADER_LANDMARK_DETECTION_ENABLED
	}

	/**
	 * The batch id must be stored as a Long; the cast rejects any other numeric type.
	 */
	public static Long getBatchInContext(HttpServletRequest request){
		return (Long)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_BATCH_IN_CONTEXT.toString());
	}
	
	/**
	 * Under the servlet API, a null batchId removes the attribute, so the getter then returns
	 * null.
	 */
	public static void setBatchInContext(HttpServletRequest request, Long batchId){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_BATCH_IN_CONTEXT.toString(), batchId);
	}
	
	public static String getCollectionInContext(HttpServletRequest request){
		return (String)request.getSession().getAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString());
	}
	
	/**
	 * This id is also the key that setAutoLinkField and getAutoLinkField use, so changing it
	 * switches which link field is visible.
	 */
	public static void setCollectionInContext(HttpServletRequest request, String collectionId){
		request.getSession().setAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString(), collectionId);
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getCollectionIdsInContext(HttpServletRequest request){
		// Reads the UPLOADER_COLLECTIONS_IN_CONTEXT key, the same key that
		// setCollectionIdsInContext writes, so the two stay paired.
		return (List<String>)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_COLLECTIONS_IN_CONTEXT.toString());
	}
	
	/**
	 * Keeps the session's id order, adds only the first collection in collectionList that matches
	 * each id, and skips ids with no match. The list is then re-sorted by name. When no ids are in
	 * the session, the result stays null.
	 */
	public static List<Collection> getCollectionsInContext(HttpServletRequest request, List<Collection> collectionList){
		List<String> collectionIdsInContext = getCollectionIdsInContext(request);
		List<Collection> collectionsInContext = null;
		if(collectionIdsInContext!=null && !collectionIdsInContext.isEmpty()){
			collectionsInContext = new ArrayList<Collection>();
			// The outer loop over the ids sets the order before sorting. For ids ["5","2"], the
			// collection with id 5 is added first, then the one with id 2.
			for(String collIdString : collectionIdsInContext){
				for(Collection coll : collectionList){
					if(collIdString.equals(coll.getCollectionIdString())){
						collectionsInContext.add(coll);
						// The break stops at the first match, so duplicate collections with the
						// same id in collectionList are added only once per id.
						break;
					}
				}
			}
		}
		CollectionUtil.sortCollectionByName(collectionsInContext);
		return collectionsInContext;
	}
	
	/**
	 * A null or empty list leaves the previously stored ids in place rather than clearing them.
	 */
	public static void setCollectionIdsInContext(HttpServletRequest request, List<String> collIdList){
		if(collIdList!=null && !collIdList.isEmpty()){
			request.getSession().setAttribute(SessionAttributeNames.UPLOADER_COLLECTIONS_IN_CONTEXT.toString(), collIdList);
		}	
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getCollectionFields(HttpServletRequest request){
		// The stored map must be a HashMap, not just any Map, or the cast fails.
		return (HashMap<String, String>)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_COLLECTION_FIELDS.toString());
	}
	
	public static void setCollectionFields(HttpServletRequest request, HashMap<String, String> fieldMap){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_COLLECTION_FIELDS.toString(), fieldMap);
	}
	
	public static String getDisplayFields(HttpServletRequest request){
		return (String)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString());
	}
	
	public static void setDisplayFields(HttpServletRequest request, String fieldList){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString(), fieldList);
	}
	
	/**
	 * The library entity takes precedence; AUTHENTICATED_ENTITY is read only when no library
	 * entity is stored.
	 */
	public static Authenticable getAuthenticatedEntity(HttpServletRequest request){
		// Checking the library entity first means a stored library login hides any
		// AUTHENTICATED_ENTITY value, even when both are set.
		Authenticable authenticable = getLibraryAuthenticatedEntity(request);
		if(authenticable==null){
			authenticable = (Authenticable)request.getSession().getAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
		}
		return authenticable;
	}
	
	public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity){
		request.getSession().setAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString(), entity);
	}
	
	public static Authenticable getLibraryAuthenticatedEntity(HttpServletRequest request){
		return (Authenticable)request.getSession().getAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString());
	}
	
	public static void setLibraryAuthenticatedEntity(HttpServletRequest request, Authenticable entity){
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString(), entity);
	}
	

	/**
	 * A stored username that is blank or whitespace is replaced by the username of the
	 * authenticated entity, but only when that entity is a User. Otherwise the stored value,
	 * possibly null, is returned.
	 */
	public static String getUsername(HttpServletRequest request){
		String username = (String)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_USERNAME.toString());
		
		// isBlank treats null, "" and "  " alike. A stored username of "  " is therefore replaced,
		// but "bob" is returned unchanged without consulting the entity.
		if(StringUtils.isBlank(username)){
			// getAuthenticatedEntity already looks at the library entity before
			// AUTHENTICATED_ENTITY.
			Authenticable entity = SessionManager.getAuthenticatedEntity(request);
			if(entity==null){
	        	entity = SessionManager.getLibraryAuthenticatedEntity(request);
	        }
	        
	        if(entity instanceof User){
	            User u = ((User)entity);
	            // The entity's username is returned but not written back to the session, so each
	            // call with a blank stored value repeats this lookup.
	            username = u.getUsername();
	        } 
		}
		
		return username;
		
	}
	
	public static void setUsername(HttpServletRequest request, String username){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_USERNAME.toString(),username);
	}
	
	/**
	 * Reports false when nothing has been stored.
	 */
	public static Boolean getUploadSource(HttpServletRequest request){
		Boolean toReturn = (Boolean)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString());
		// The stored Boolean is unboxed and the result boxed again, so callers never receive null
		// from this getter.
		return (toReturn == null) ? false:toReturn.booleanValue();
	}
	
	public static void setUploadSource(HttpServletRequest request, Boolean uploadSource){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString(),uploadSource);
	}
	
	/**
	 * defaultValue applies only when nothing has been stored; a stored false is returned as false.
	 */
	public static Boolean getAutoEnableRecord(HttpServletRequest request, boolean defaultValue){
		Boolean toReturn = (Boolean)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString());
		// For example, getAutoEnableRecord(request, true) returns true when nothing is stored, but
		// false after setAutoEnableRecord(request, false). Passing null to the setter removes the
		// entry and restores the default.
		return (toReturn == null) ? defaultValue:toReturn.booleanValue();
	} 
	
	
	public static void setAutoEnableRecord(HttpServletRequest request, Boolean autoEnableRecord){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString(),autoEnableRecord);
	}
	
	public static Boolean getAutoEnableMedia(HttpServletRequest request, boolean defaultValue){
		// Follows the same rule as getAutoEnableRecord: the default applies only to a missing
		// entry.
		Boolean toReturn = (Boolean)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString());
		return (toReturn == null) ? defaultValue:toReturn.booleanValue();
	} 
	
	public static void setAutoEnableMedia(HttpServletRequest request, Boolean autoEnableMedia){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString(),autoEnableMedia);
	}
	
	/**
	 * Link fields are kept per collection, keyed by the current collection id. The result is null
	 * when no map exists or the current collection has no entry.
	 */
	@SuppressWarnings("unchecked")
	public static String getAutoLinkField(HttpServletRequest request){
		// If no collection is in context, collectionId is null. HashMap accepts a null key, so the
		// lookup still works and finds an entry only if one was set while no collection was in
		// context.
		String collectionId = (String) request.getSession().getAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString());
		Map<String,String> linkFieldMap = (Map<String,String>) request.getSession().getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString()); 
		// For example, after setAutoLinkField("title") with collection "12" in context, the map is
		// {"12":"title"}. Switching to collection "7" makes this return null until a field is set
		// for "7".
		if(linkFieldMap!=null && linkFieldMap.get(collectionId)!=null){
			return linkFieldMap.get(collectionId);
		} else
			return null;
	} 
	
	@SuppressWarnings("unchecked")
	public static void setAutoLinkField(HttpServletRequest request, String autoLinkField){
		Map<String,String> linkFieldMap = (Map<String,String>) request.getSession().getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString());
		String collectionId = (String) request.getSession().getAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString());
		// The map is created lazily on the first write in a session. Later calls update the same
		// map object.
		if(linkFieldMap==null){
			linkFieldMap = new HashMap<String,String>();
		} 
		// Putting a null autoLinkField leaves a null value under the key, and the getter reports
		// that the same as no entry.
		linkFieldMap.put(collectionId, autoLinkField);
		
		// Storing the map again is required on the first call, when it has just been created and
		// is not yet in the session.
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString(),linkFieldMap);
	}
	
	
	
	/**
	 * Returns -1 when no option has been stored.
	 */
	public static Integer getAutoLinkOption(HttpServletRequest request){
		Integer toReturn = (Integer)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString());
		// -1 marks "no option stored". The request-side getAutoLinkOption instead takes its
		// default from the caller.
		return (toReturn == null) ? -1:toReturn.intValue();
	} 
	
	public static void setAutoLinkOption(HttpServletRequest request, int autoLinkOption){
		// The int is autoboxed to Integer, which is the type the getter casts to.
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString(),autoLinkOption);
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getCurrentCollections(HttpServletRequest request){
		return (List<String>) request.getSession().getAttribute(SessionAttributeNames.CURRENT_COLLECTIONS.toString());
	}
	
	public static void setCurrentCollections(HttpServletRequest request,List<String> collectionIds){
		request.getSession().setAttribute(SessionAttributeNames.CURRENT_COLLECTIONS.toString(),collectionIds);
	}

	/**
	 * The Collection object of the collection in context.
	 */
	public static Collection getThisCollection(HttpServletRequest request){
		return (Collection)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_THIS_COLLECTION.toString());
	}
	
	public static void setThisCollection(HttpServletRequest request, Collection collection){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_THIS_COLLECTION.toString(), collection);
	}
	
	/**
	 * Returns 0 when no option has been stored.
	 */
	public static int getReferenceImageOption(HttpServletRequest request){
		Integer toReturn = (Integer)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_REFERENCE_IMAGE_OPTION.toString());
		// Unlike getAutoLinkOption, a missing value here yields 0 and the return type is a
		// primitive int.
		return (toReturn == null) ? 0:toReturn.intValue();
	}
	
	public static void setReferenceImageOption(HttpServletRequest request, int referenceImageOption){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_REFERENCE_IMAGE_OPTION.toString(),referenceImageOption);
	}
	
	public static String getCurrentAuthority(HttpServletRequest request){
		return (String)request.getSession().getAttribute(SessionAttributeNames.UPLOADER_CURRENT_AUTHORITY.toString());
	}
	
	public static void setCurrentAuthority(HttpServletRequest request, String authorityName){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_CURRENT_AUTHORITY.toString(),authorityName);
	}
	
	/**
	 * Each detection flag reports false when nothing has been stored.
	 */
	public static boolean getLabelDetectionEnabled(HttpServletRequest request){
		// Boolean.TRUE.equals needs no cast, so a missing value or a value of another type yields
		// false instead of throwing.
		return Boolean.TRUE.equals(request.getSession().getAttribute(SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString()));
	}
	
	public static void setLabelDetectionEnabled(HttpServletRequest request, boolean enabled){
		// The boolean is autoboxed to Boolean, so only an explicit true makes the getter return
		// true.
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString(),enabled);
	}
	
	public static boolean getTextDetectionEnabled(HttpServletRequest request){
		// Follows the same rule as getLabelDetectionEnabled, under its own session key.
		return Boolean.TRUE.equals(request.getSession().getAttribute(SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString()));
	}
	
	public static void setTextDetectionEnabled(HttpServletRequest request, boolean enabled){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString(),enabled);
	}
	
	public static boolean getLandmarkDetectionEnabled(HttpServletRequest request){
		// Follows the same rule as the other detection flags: only a stored Boolean true returns
		// true.
		return Boolean.TRUE.equals(request.getSession().getAttribute(SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString()));
	}
	
	public static void setLandmarkDetectionEnabled(HttpServletRequest request, boolean enabled){
		request.getSession().setAttribute(SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString(),enabled);
	}
	
}
