/*
 * Serves the collections page by working out which collections the current Shiro subject may
 * upload into, caching their ids in the session through SessionManager and making the first one
 * the active collection. On a visit with no cached ids, permissions are checked collection by
 * collection; otherwise the list is rebuilt from the session. When nothing is selectable, the view
 * gets an error whose text depends on whether the subject holds the general uploader permission.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.service.MediaProcessorService;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class HomeController {
	@Autowired
	private MediaProcessorService mediaProcessorService;
	private MessageSource messageSource;

	private static final Logger logger = LoggerFactory
			.getLogger(HomeController.class);

	@RequestMapping(value = "/collections.htm", method = RequestMethod.GET)
	public ModelAndView handleBatches(HttpServletRequest request) {
		ModelAndView mv = new ModelAndView("home");
		java.util.List<Collection> collectionList = mediaProcessorService.getCollectionList();
		List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
		java.util.List<Collection> collectionsInContext = null;
		// Permissions are filtered only when the session holds no ids and the service returned
		// collections; a null or empty service list goes to the else branch instead.
		if (collectionIdsInContext == null && collectionList != null && !collectionList.isEmpty()) {
			collectionIdsInContext = new ArrayList<String>();
			collectionsInContext = new ArrayList<Collection>();
			final Subject subject = SecurityUtils.getSubject();
			for (Collection coll:collectionList) {
				// Either create permission, on media or on entities for that collection, is enough
				// to make it selectable.
				if (subject.isPermitted("create:media:" + coll.getCollectionIdString()) || 
						subject.isPermitted("create:entity:" + coll.getCollectionIdString())) {
					collectionIdsInContext.add(coll.getId().toString());
					collectionsInContext.add(coll);
				}
			}
			// An empty result is not stored, so the session keeps no ids from this request.
			if (!collectionsInContext.isEmpty()) {
				SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
			}
		} else {
			collectionsInContext = SessionManager.getCollectionsInContext(request, collectionList);
		}
		
		
		final Subject subject = SecurityUtils.getSubject();
		// The first collection in the list becomes the active one, stored both by its id string
		// and as the object.
		if (collectionIdsInContext != null && !collectionIdsInContext.isEmpty()) {
			mv.addObject("collectionList", collectionsInContext);
			mv.addObject("collection", collectionsInContext.get(0));
			SessionManager.setCollectionInContext(request, collectionsInContext.get(0).getCollectionIdString());
			SessionManager.setThisCollection(request, collectionsInContext.get(0));
		} else if (!subject.isPermitted(PermissionManager.getLunaUploader())) {
			mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.upload", null, Locale.US));
		} else {
			mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.collection", null, Locale.US));
			mv.addObject("redirectUrl", 
					(request.isSecure()?"https://":"http://")+ request.getServerName() + 
					(request.getServerPort()==(request.isSecure()?443:80)?"":":"+request.getServerPort()));
		}
		
		return mv;
	}

	@Autowired
	public void setMediaProcessorService(
			MediaProcessorService mediaProcessorService) {
		this.mediaProcessorService = mediaProcessorService;
	}

	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
