package com.talrabex.uploader.servlet.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.AbstractView;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A view that writes one object as the JSON body of the response: a list of maps, a map, a
 * string, a JSONObject or null.
 */
public class JsonView extends AbstractView {

	public static final String JSON = "application/json";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	protected final Object data;

	public JsonView(Object data) {
		this.data = data;
		setContentType(JSON + ";charset=UTF-8");
	}

	public static ModelAndView Render(Object data, HttpServletRequest request, HttpServletResponse response) {
		return new ModelAndView(new JsonView(data));
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());
		// json-lib's own objects write themselves; everything else goes through Jackson
		String body = data instanceof JSONObject ? data.toString() : MAPPER.writeValueAsString(data);
		response.getWriter().write(body);
	}
}
