/*
 * Command centre stand-in behind Jk_ZZ_CommandProcessCenter: it parses the posted XML document and
 * answers which command it took (the root element's name and its CMD attribute) and how many
 * elements the document held.
 */
package standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class CommandCentre extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String answer;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(req.getInputStream());
			String root = doc.getDocumentElement().getTagName();
			answer = "<APP><ERR DSC='done' NUM='0'></ERR><RESULT ROOT='" + root + "' CMD='"
					+ doc.getDocumentElement().getAttribute("CMD") + "' NODES='"
					+ doc.getElementsByTagName("*").getLength() + "'/></APP>";
		} catch (Exception e) {
			answer = "<APP><ERR DSC='bad command' NUM='1'></ERR></APP>";
		}
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write(answer);
	}
}
