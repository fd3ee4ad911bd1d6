/*
 * Shows the login page, logs users in through Shiro with the client's IP address on the token, and
 * logs them out. After a successful login it stores the username and user in the session. A user
 * without the uploader permission is sent back to the login view. Any other user is redirected to
 * the saved request URL, or the collections page, using an absolute URL built from the request's
 * host.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.security.RebindableShiroHttpServletRequest;
import com.lunaimaging.insight.core.domain.User;
import com.lunaimaging.security.IpAddressUsernamePasswordToken;
import com.lunaimaging.security.permission.PermissionManager;
import com.lunaimaging.security.util.DebugTool;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController implements MessageSourceAware{
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	private MessageSource messageSource;
		
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
	        return new Object();
	}
	
	@RequestMapping(value="/login.htm", method=RequestMethod.GET)
	public ModelAndView processRequest(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv;
		mv = new ModelAndView("login");
		// DENY stops browsers from showing the login page inside a frame.
		response.setHeader("X-Frame-Options", "DENY");
		return mv;
	}
	
	@RequestMapping(value="/login.htm", method=RequestMethod.POST)
	public ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		String url = "login";
		
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		logger.debug("username = "+username);
		// The token carries the client address. It is cleared in the finally block whether login
		// succeeds or throws.
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(request.getRemoteAddr()); 
		try { 
		     Subject subject = SecurityUtils.getSubject();
		     subject.login(token);
		     RebindableShiroHttpServletRequest.rebindAfterLogin(request);
		     if(subject.isAuthenticated()){
		    	 SessionManager.setUsername(request, username);
		    	 User user = DebugTool.getUser(username);
		    	 SessionManager.setAuthenticatedEntity(request, user);
		    	 // The username and user are already in the session when this check sends the user
		    	 // back to the login view with uploaderAccessDenied set.
		    	 if(!subject.isPermitted(PermissionManager.getLunaUploader())){
				    	ModelAndView mv = new ModelAndView("login");
				    	mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.upload", null, Locale.US));
				    	mv.addObject("uploaderAccessDenied", true);
				    	return mv;
			     }
		     }
		} catch (UnknownAccountException ex) { 
			 // An unknown account or bad password shows the exception's message; any other failure
			 // shows "Login invalid". Any error attribute ends at the login view.
			 request.setAttribute("error", ex.getMessage());
		} catch (IncorrectCredentialsException ex) { 
			 request.setAttribute("error", ex.getMessage());
		} catch (Exception ex) { 
			request.setAttribute("error", "Login invalid"); 
			ex.printStackTrace();
		} finally {
			token.clear(); 
		}
		if (request.getAttribute("error") != null)
			return new ModelAndView(url);
		
		// The request Shiro saved before sending the user to login is used once and cleared.
		SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);
		String requestUrl = "";
		if(savedRequest==null)
			requestUrl="/uploader/collections.htm";
		else
			requestUrl=savedRequest.getRequestUrl();
		requestUrl = createRedirectBase(request, response, requestUrl,  request.isSecure());
		
		response.sendRedirect(requestUrl);		
		return null;
	}
	
	@RequestMapping(value="/logout.htm")
	public ModelAndView logout() {
		// Ends the Shiro session, then redirects to the login page.
		SecurityUtils.getSubject().logout();
		return new ModelAndView("redirect:/login.htm");
	}
	
	public static String createRedirectBase(HttpServletRequest request, HttpServletResponse response, String redirectUrl, boolean sslEnabled) {
		StringBuilder returnUrl = new StringBuilder();

		if (sslEnabled)
			returnUrl.append("https://");
		else
			returnUrl.append("http://");

		returnUrl.append(request.getServerName());

		// If port is not standard and not HTTPS
		if (!sslEnabled && !request.isSecure()) {
			if (request.getLocalPort() != 80)
				returnUrl.append(":").append(request.getLocalPort());
		}

		returnUrl.append(redirectUrl);
		return returnUrl.toString();
	}
	
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	
}
