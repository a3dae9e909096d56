/*
 * Dispatches *.do requests to action classes named in mvc-actions.json. init loads the JSON once,
 * and service then looks up the action by servlet path, builds the optional form, and invokes the
 * action method reflectively with an ActionMapping of the action's and the global forwards. The
 * ActionForward it returns decides between doing nothing, redirecting and forwarding. Action
 * instances are cached and shared across all requests and threads.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The MVC dispatcher on *.do. server/conf/mvc-actions.json names, per path without ".do", the
 * action class, its optional form class, the optional request parameter that names the method to
 * call in place of execute, and its forwards; "global_forwards" serve every action. The action is
 * called, and the ActionForward it returns is followed: none (the action wrote
 * the response), a redirect within the application, or a forward.
 */
public class ActionServlet extends HttpServlet
{
	/**
	 * Maps a path without ".do" to its action entry; it is read-only after init.
	 */
	private JSONObject actions;
	/**
	 * This is null when the file has no "global_forwards".
	 */
	private JSONObject globalForwards;
	/**
	 * Concurrent because service runs on many request threads at once; one action object per class
	 * name.
	 */
	private final Map<String, Object> instances = new ConcurrentHashMap<>();

	@Override
	public void init() throws ServletException
	{
		try
		{
			JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get(SDDataManager.getInstance().getConfDir(), "mvc-actions.json")), StandardCharsets.UTF_8));
			// getJSONObject throws a JSONException when "actions" is missing, so init then fails
			// with that exception rather than the ServletException below.
			actions = config.getJSONObject("actions");
			globalForwards = config.optJSONObject("global_forwards");
		}
		catch (IOException e)
		{
			throw new ServletException("server/conf/mvc-actions.json could not be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getServletPath();
		// The servlet path must end in ".do" for the cut to make sense, which the *.do mapping
		// gives; "/request/view.do" becomes the key "/request/view".
		JSONObject action = actions.optJSONObject(path.substring(0, path.length() - ".do".length()));
		if (action == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ActionForward forward;
		try
		{
			// When the entry names a parameter but the request lacks it, methodName is null and
			// execute is called.
			String methodName = action.has("parameter") ? request.getParameter(action.getString("parameter")) : null;
			Object instance = getInstance(action.getString("class"));
			// The method must be public and take exactly these four parameter types; otherwise
			// NoSuchMethodException leads to a 404.
			Method method = instance.getClass().getMethod(methodName == null ? "execute" : methodName, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
			// A method of the right name and parameters that returns something else is treated as
			// missing, so it also gets a 404.
			if (method.getReturnType() != ActionForward.class)
			{
				throw new NoSuchMethodException(methodName);
			}
			ActionForm form = null;
			if (action.has("form"))
			{
				// A new form is made per request and filled from the request before the action
				// runs; it needs a public no-argument constructor.
				form = (ActionForm) Class.forName(action.getString("form")).getDeclaredConstructor().newInstance();
				form.populateFormValues(request, response);
			}
			forward = (ActionForward) method.invoke(instance, new ActionMapping(action.optJSONObject("forwards"), globalForwards), form, request, response);
		}
		catch (NoSuchMethodException e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		catch (InvocationTargetException e)
		{
			// The action's own exception is unwrapped so the container sees its real cause rather
			// than the reflection wrapper.
			throw new ServletException(e.getCause());
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
		// A null forward or a forward without a path means the action wrote the response itself.
		if (forward == null || forward.getPath() == null)
		{
			return;
		}
		if (forward.getRedirect())
		{
			// The context path is prepended, so "/home.jsp" under context "/sd" redirects to
			// "/sd/home.jsp".
			response.sendRedirect(request.getContextPath() + forward.getPath());
		}
		else
		{
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}

	/** One instance of each action class serves every request. */
	private Object getInstance(String className) throws Exception
	{
		// Two threads meeting an uncached class at the same time may each build an instance; the
		// later put replaces the earlier one.
		Object instance = instances.get(className);
		if (instance == null)
		{
			instance = Class.forName(className).getDeclaredConstructor().newInstance();
			instances.put(className, instance);
		}
		return instance;
	}
}
