/*
 * Sends one SMS by posting a URL-encoded form of account, number, text and options to the gateway
 * address from Config. It returns the gateway's trimmed reply.
 */
package com.mellezo.util;

import com.mellezo.DB.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

/**
 * 短信网关客户端，网关地址取自 ./Config.xml 的 smsgateway 结点
 */
public class Client {
	/**
	 * The account's sn and pwd are sent with every message.
	 */
	private String sn;
	private String pwd;

	public Client(String sn, String pwd) {
		this.sn = sn;
		this.pwd = pwd;
	}

	/**
	 * 发送短信，返回网关应答：成功为消息编号，失败为空或以"-"开头
	 */
	public String mt(String mobile, String content, String ext, String stime, String rrid) {
		try {
			// Config is read again on every send.
			Element oGateway = new Config().getRootElement().element("smsgateway");
			// Each value is URL-encoded as UTF-8 and a null becomes empty, so ext= and stime= are
			// still sent when those are missing.
			String body = "sn=" + enc(sn) + "&pwd=" + enc(pwd) + "&mobile=" + enc(mobile) + "&content="
					+ enc(content) + "&ext=" + enc(ext) + "&stime=" + enc(stime) + "&rrid=" + enc(rrid);
			HttpURLConnection connect = (HttpURLConnection) new URL(oGateway.attributeValue("url"))
					.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connect.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = connect.getInputStream();
			String result = IOUtils.toString(in, "UTF-8").trim();
			in.close();
			return result;
		} catch (Exception e) {
			return "";
		}
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
