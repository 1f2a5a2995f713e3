package com.mellezo.Service;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * The beans build paths as session.getServletContext().getRealPath("/") + "WEB-INF/...", which
 * needs the web root with its trailing separator, as Tomcat gives it; Jetty gives it without.
 * This filter hands the servlets a session whose context ends a folder's real path with "/".
 */
public class realPathFilter implements Filter {

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The wrapper applies only to this request; the stored session itself is left as it is.
		chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
			@Override
			public HttpSession getSession() {
				// Routed through getSession(boolean) so that both forms hand out the proxy.
				return getSession(true);
			}

			@Override
			public HttpSession getSession(boolean create) {
				HttpSession session = super.getSession(create);
				// When create is false and there is no session, the null is passed on unwrapped.
				return session == null ? null : wrap(HttpSession.class, session);
			}
		}, response);
	}

	@SuppressWarnings("unchecked")
	private static <T> T wrap(Class<T> type, T target) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			try {
				Object result = method.invoke(target, args);
				// A ServletContext returned by any method is proxied too, so getRealPath reached
				// through session.getServletContext() gets the same treatment.
				if (result instanceof ServletContext) {
					return wrap(ServletContext.class, (ServletContext) result);
				}
				// Only an existing directory without the trailing separator changes, e.g.
				// "/srv/app" becomes "/srv/app/"; file paths and null pass through.
				if (method.getName().equals("getRealPath") && result != null && new File(result.toString()).isDirectory()
						&& !result.toString().endsWith(File.separator)) {
					return result + File.separator;
				}
				return result;
			} catch (InvocationTargetException e) {
				// Rethrows the target's own exception, so callers see what the real object threw
				// rather than the reflection wrapper.
				throw e.getCause();
			}
		});
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}
}
