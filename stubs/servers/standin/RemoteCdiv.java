/*
 * Remote CDIV server stand-in: the address disPatch forwards data requests to after configini
 * (and that some ProcessDataService jobs post to). It answers an ERR document naming the request.
 */
package standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteCdiv extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String dsc = "remote " + req.getParameter("clazz") + "." + req.getParameter("UITYPE") + " for "
				+ req.getParameter("sUserID") + " sParams=" + req.getParameter("sParams");
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write("<APP><ERR DSC='" + dsc.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;")
				+ "' NUM='0'></ERR></APP>");
	}
}
