/*
 * SOAP web service stand-in for webService (XFire client): /ws/JoinService?wsdl gives its WSDL,
 * a SOAP POST of operation join(in0, in1) answers in0 + "-" + in1.
 */
package standin;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebServiceStandIn extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String NS = "http://standin/ws";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String address = req.getRequestURL().toString();
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<wsdl:definitions targetNamespace='" + NS + "' xmlns:tns='" + NS + "' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
				+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
				+ "<wsdl:types><xsd:schema targetNamespace='" + NS + "' elementFormDefault='qualified'>"
				+ "<xsd:element name='join'><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name='in0' type='xsd:string' nillable='true'/><xsd:element name='in1' type='xsd:string' nillable='true'/>"
				+ "</xsd:sequence></xsd:complexType></xsd:element>"
				+ "<xsd:element name='joinResponse'><xsd:complexType><xsd:sequence>"
				+ "<xsd:element name='out' type='xsd:string' nillable='true'/></xsd:sequence></xsd:complexType></xsd:element>"
				+ "</xsd:schema></wsdl:types>"
				+ "<wsdl:message name='joinRequest'><wsdl:part name='parameters' element='tns:join'/></wsdl:message>"
				+ "<wsdl:message name='joinResponse'><wsdl:part name='parameters' element='tns:joinResponse'/></wsdl:message>"
				+ "<wsdl:portType name='JoinPortType'><wsdl:operation name='join'><wsdl:input name='joinRequest' message='tns:joinRequest'/>"
				+ "<wsdl:output name='joinResponse' message='tns:joinResponse'/></wsdl:operation></wsdl:portType>"
				+ "<wsdl:binding name='JoinHttpBinding' type='tns:JoinPortType'>"
				+ "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<wsdl:operation name='join'><soap:operation soapAction=''/>"
				+ "<wsdl:input name='joinRequest'><soap:body use='literal'/></wsdl:input>"
				+ "<wsdl:output name='joinResponse'><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
				+ "<wsdl:service name='JoinService'><wsdl:port name='JoinHttpPort' binding='tns:JoinHttpBinding'>"
				+ "<soap:address location='" + address + "'/></wsdl:port></wsdl:service></wsdl:definitions>");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String out;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(req.getInputStream());
			NodeList in0 = doc.getElementsByTagNameNS(NS, "in0");
			NodeList in1 = doc.getElementsByTagNameNS(NS, "in1");
			out = (in0.getLength() > 0 ? in0.item(0).getTextContent() : "") + "-"
					+ (in1.getLength() > 0 ? in1.item(0).getTextContent() : "");
		} catch (Exception e) {
			resp.sendError(500, e.toString());
			return;
		}
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getWriter().write("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
				+ "<ns:joinResponse xmlns:ns='" + NS + "'><ns:out>" + out.replace("&", "&amp;").replace("<", "&lt;")
				+ "</ns:out></ns:joinResponse></soap:Body></soap:Envelope>");
	}
}
