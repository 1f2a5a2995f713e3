/*
 * Sends exactly as Client does, with whatever sn and pwd it is given.
 */
package com.mellezo.util;

/**
 * 第二组账号使用的短信客户端，发送方式与 Client 相同
 */
public class smsClient extends Client {

	public smsClient(String sn, String pwd) {
		super(sn, pwd);
	}
}
