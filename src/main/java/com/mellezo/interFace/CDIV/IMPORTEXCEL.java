/*
 * Sends an import request, with its extra DATAmap, straight to the extended XML-to-SQL converter.
 * It first builds the path of the UI type's config file under the web app root. There is no type
 * check, so even a "login" type is handled by the converter here. The debug flag is copied into a
 * static field shared by all instances and decides whether the path is logged.
 */
package com.mellezo.interFace.CDIV;

import com.mellezo.interFace.base.ICDIVDataEx;
import com.mellezo.interFace.base.convertXmlSqlToDataEx;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public class IMPORTEXCEL implements ICDIVDataEx {
	// 验证配置文件名
	private String yzName = "CDIV_YZ.XML";

	private static final Log logger = LogFactory.getLog(IMPORTEXCEL.class);

	// 声明DATA数据变量
	private Document doc = null;
	// 声明调试器
	private static boolean _Debugger = true;

	public IMPORTEXCEL() {

	}

	// 获取数据的对外接口
	// 此时requestParams完整的参数信息，其中包含控件相关的所有信息
	// 需要实现的方式大致如下：
	// 第一步：根据UI节点ID和当前控件ID取得CommSQL.xml中所有相关的参数
	// 第二步：根据CommSQL.xml所获得的相关参数及控件参数取得数据
	// 第三步：根据所获得的数据以及相关参数格式化数据
	// 第四步：生成XML格式数据回传
	public HashMap<String, Object> getDataXml(String requestParams,
			HttpSession session, String appTitle, String UITYPE,
			String sobjStr, boolean _DebuggerAll,
			HashMap<String, Object> DATAmap) throws Exception {
		// Any exception is logged and reported as a null result.
		try {
			// 打开调试所有
			_Debugger = _DebuggerAll;
			// 获得ServletContext对象
			ServletContext context = session.getServletContext();
			// 获得配置文件的绝对路径
			String filePath = context.getRealPath("/") + XMLPath + UITYPE
					+ ".xml";

			if (_Debugger) {
				logger.info(sobjStr + filePath);
			}

			// 存储器
			convertXmlSqlToDataEx subjBean = new convertXmlSqlToDataEx();
			return subjBean.getData(requestParams, session, filePath, appTitle,
					sobjStr, _DebuggerAll, DATAmap);
		} catch (Exception e) {

			logger.error(sobjStr + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
