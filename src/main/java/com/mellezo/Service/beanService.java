/*
 * Handles a POST under /bean/ by picking one page bean from the path info and writing that bean's
 * string answer as UTF-8 plain text. The request fields become a star-joined parameter string, a
 * bracketed label and a map of the D fields. Each case of the switch passes the subset its bean
 * takes; loginService gets only sParams, and uploadfyFtp gets the request itself. A path naming no
 * known bean ends in a 404, and nothing else is written.
 */
package com.mellezo.Service;

import com.mellezo.bean.CDIVBeanExcel;
import com.mellezo.bean.CDIVBeanExcel2;
import com.mellezo.bean.CDIVBeanExcelEx;
import com.mellezo.bean.CDIVBeanJson;
import com.mellezo.bean.CDIVBeanJsonEx;
import com.mellezo.bean.CDIVBeanWord;
import com.mellezo.bean.CDIVUI;
import com.mellezo.bean.SmsSend;
import com.mellezo.bean.loginService;
import com.mellezo.bean.uploadfyFtp;
import com.mellezo.bean.webService;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that starts the page beans: /bean/<bean>[.<method>], with the same request fields as
 * disPatch joined the same way (sUserID*sPatientID*dtStartDate*dtEndDate*sParams*validateCode);
 * the beans taking a DATAmap get it from the request fields D0, D1, ...
 */
public class beanService extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		// value() turns a missing field into an empty string, so none of the pieces joined below
		// is ever null.
		String clazz = value(request, "clazz");
		String UITYPE = value(request, "UITYPE");
		String sParams = value(request, "sParams");
		String validateCode = value(request, "validateCode");
		// A non-empty validateCode sent with the request wins; the session's stored code is used
		// only when the field is absent or empty.
		if (validateCode.isEmpty() && session.getAttribute("validateCode") != null) {
			validateCode = session.getAttribute("validateCode").toString();
		}
		// The six fields always appear in this fixed order with five stars between them, even when
		// empty: sUserID=u1 and sParams=a$b alone give u1****a$b*.
		String paramList = value(request, "sUserID") + "*" + value(request, "sPatientID") + "*"
				+ value(request, "dtStartDate") + "*" + value(request, "dtEndDate") + "*" + sParams + "*"
				+ validateCode;
		// With clazz=READDATA and UITYPE=PATIENT_LIST this is [READDATA.PATIENT_LIST]; every bean
		// receives it as objStr.
		String objStr = "[" + clazz + "." + UITYPE + "]";
		HashMap<String, Object> DATAmap = new HashMap<String, Object>();
		// Only D0 through D99 are looked at, and a field that was not sent gets no key at all
		// rather than an empty value.
		for (int i = 0; i < 100; i++) {
			if (request.getParameter("D" + i) != null) {
				DATAmap.put("D" + i, request.getParameter("D" + i));
			}
		}
		// Path info keeps its leading slash, so /CDIVBeanJson becomes CDIVBeanJson. A request to
		// /bean itself has null path info and falls to the 404 case. A query string such as
		// ?fileName=... is never part of it.
		String bean = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		String out;
		// The three Excel beans are chosen by method name after the dot, while the other beans are
		// matched by the bare class name only.
		switch (bean) {
		case "CDIVBeanJson":
			out = new CDIVBeanJson().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "CDIVBeanJsonEx":
			out = new CDIVBeanJsonEx().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true, DATAmap);
			break;
		case "CDIVBeanExcel.getDataXml":
			out = new CDIVBeanExcel().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "CDIVBeanExcel.saveDataXml":
			out = new CDIVBeanExcel().saveDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "CDIVBeanExcel2.getDataXml":
			out = new CDIVBeanExcel2().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true, request);
			break;
		case "CDIVBeanExcel2.saveDataXml":
			out = new CDIVBeanExcel2().saveDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "CDIVBeanExcelEx.getDataXml":
			out = new CDIVBeanExcelEx().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true, DATAmap);
			break;
		case "CDIVBeanExcelEx.saveDataXml":
			out = new CDIVBeanExcelEx().saveDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "CDIVBeanWord":
			out = new CDIVBeanWord().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true, DATAmap);
			break;
		case "CDIVUI":
			out = new CDIVUI().getDataXml(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "SmsSend":
			out = new SmsSend().sendMessage(paramList, session, clazz, "", UITYPE, objStr, true);
			break;
		case "webService":
			out = new webService().getWebService(paramList, "", session, objStr, true);
			break;
		case "loginService":
			// loginService returns an object rather than a string, so its asXML() form is what
			// gets written.
			out = new loginService().login(sParams, "", session, objStr, true).asXML();
			break;
		case "uploadfyFtp":
			out = new uploadfyFtp().uploadfile(request, session, objStr, true);
			break;
		default:
			// Returning here skips the writer below, so the client sees only the error response.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no bean " + bean);
			return;
		}
		// The content type and charset are set before getWriter(), since the servlet API ignores a
		// charset set after the writer has been obtained.
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(out);
	}

	private static String value(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? "" : value;
	}
}
