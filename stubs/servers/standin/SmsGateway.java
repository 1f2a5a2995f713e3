/*
 * SMS gateway stand-in for com.mellezo.util.Client: a POST (sn, pwd, mobile, content, ...) with
 * one or more comma-separated numbers records the message once per number and answers a message
 * id; an empty number or content answers -2. GET lists every message received, one per line.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmsGateway extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final List<String> received = new ArrayList<String>();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		String mobile = String.valueOf(req.getParameter("mobile"));
		String content = req.getParameter("content");
		String[] numbers = mobile.split(",", -1);
		String answer;
		synchronized (received) {
			boolean bad = content == null || content.isEmpty();
			for (String number : numbers) {
				bad |= !number.matches("\\d+");
			}
			if (bad) {
				answer = "-2";
			} else {
				for (String number : numbers) {
					received.add(number + "\t" + req.getParameter("sn") + "\t" + content);
				}
				answer = String.valueOf(received.size());
			}
		}
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().write(answer);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain;charset=UTF-8");
		synchronized (received) {
			for (String line : received) {
				resp.getWriter().println(line);
			}
		}
	}
}
