/*
 * Exports an HTML table as an RTF file with a .doc name. getDataXml reads the title, column and
 * row counts, "$"-separated column widths, orientation flag and HTML from DATAmap keys D0 to D5.
 * It names the file after the current time under tempfile/word and passes everything to
 * getWordFile. getWordFile adds a centered title and an iText Table with one cell per td element
 * found by MatcherHTML, copying colspan and rowspan. getDataXml returns a brace-delimited string
 * from GetError: DSC holds the relative file path with NUM "0" on success, or the exception
 * message with NUM "1".
 */
package com.mellezo.bean;

import com.mellezo.util.MatcherHTML;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CDIVBeanWord {
    private static final Log logger = LogFactory.getLog(CDIVBeanWord.class);
	/**
	 * Always true here, because nothing in this class assigns it; it gates only the DATAmap dump.
	 */
	private static boolean _Debugger = true;
    /**
     * 读取xml数据及标签转换应属于框架功能
     *
     * @param requestParams 从前台传入的条件
     * @param session       会话
     * @param clazz         要执行的负责xml数据生成的类
     * @param appTitle      执行程序名称
     * @param UITYPE        界面类型
     * @param sobjSTr       传递给类的输入内容
     * @return xml
     */
 
    public String getDataXml(String requestParams, HttpSession session, String clazz, String appTitle, String UITYPE, String sobjSTr,boolean _DebuggerAll, HashMap<String, Object> DATAmap) {
    	CDIVBeanWord oWord =new CDIVBeanWord();
        String xml = "";
        String uploadPath = "tempfile/word/";
        ServletContext context1 = session.getServletContext();
        String filepath = context1.getRealPath("/") + uploadPath;//  实际的存放地址 
        // "kk" is the hour as 1–24, so midnight prints as 24; names have one-second resolution,
        // and getWordFile writes over an existing file with the same name.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddkkmmss");
        String timestamp = sdf.format(new Date());
        String filename = filepath+timestamp+".doc";
        if(_Debugger)logger.info("[EXPORTWORD.CDIVBeanWord]"+DATAmap.toString());
        logger.info("[EXPORTWORD.CDIVBeanWord]\ufffd\ufffd\ufffd\ufffdWORD="+filename);
        try {
        	String srcPath=filename;
            // 标题
            String title = (String)DATAmap.get("D0");
            //行数、列数、列宽、内容
            String widthstr = (String)DATAmap.get("D3");
            // split takes a regex, so "$" must be escaped; "20$30$50" gives widths 20, 30 and 50,
            // and a non-numeric part throws NumberFormatException, which the catch below turns
            // into NUM "1".
            String widthsz[]=widthstr.split("\\$");
            int[] withs=new int[widthsz.length];
            for(int i=0;i<widthsz.length;i++){
            	withs[i]=Integer.valueOf(widthsz[i]).intValue();
            }
        	
            // D1 becomes the column count and D2 the row count of the iText Table, D4 the
            // orientation flag and D5 the HTML; the +"" turns a missing key into "null", which
            // fails parseInt.
            oWord.getWordFile(title, Integer.parseInt(DATAmap.get("D1")+""), Integer.parseInt(DATAmap.get("D2")+""), withs, (String)DATAmap.get("D5"), srcPath,Integer.parseInt(DATAmap.get("D4")+""));
            logger.info("[EXPORTWORD.CDIVBeanWord]\ufffd\ufffd\ufffd\ufffdWORD\ufffd\ufffd\ufffd");
            // On success the DSC field carries the path relative to the web root, so the caller
            // can link to the file.
            xml =this.GetError(uploadPath+timestamp+".doc", "0", appTitle);
        } catch (Exception e) {
        	xml =this.GetError(e.getMessage(),"1", appTitle);
            logger.error(e.getMessage());
            logger.info("[EXPORTWORD.CDIVBeanWord]\ufffd\ufffd\ufffd\ufffdWORD\u02a7\ufffd\ufffd");
        }
        return xml;
    }
    
    private String GetError(String sDsc, String lNum, String sScr) {
        String TempStr;
        // Builds {DSC:'...',NUM:'...',SCR:'...'}, with the values inserted unescaped.
        TempStr = "{DSC:'" + sDsc + "',NUM:'" + lNum + "',SCR:'" + sScr + "'}";
        return TempStr;
    }
    
    public void getWordFile(String titleString, int x, int y,                                                        
    		int[] withs, String sHtml,        String srcPath,int rFlag)
    		throws Exception {      
    		//输出文件的路径      
    		OutputStream out = null;      
    		try {        
    			File f=new File(srcPath);
    			if (!f.exists()){ 
    				try {
    				    f.createNewFile();
    				} catch (IOException e) {
    				    e.printStackTrace();
    				}
    			}
    			out = new FileOutputStream(srcPath);      
    		} catch (FileNotFoundException e1) {        
    			e1.printStackTrace();      
    		}      
    		Document doc=null;
    		// 0 gives portrait A4; any other value gives landscape A4.
    		if  (rFlag==0){
    			doc = new Document(PageSize.A4);
    		}else
    		{
    			doc = new Document(PageSize.A4.rotate());
    		}
    		RtfWriter2.getInstance(doc, out);      
    		doc.open();           
    		// 标题字体      
    		RtfFont titleFont = new RtfFont("\ufffd\ufffd\ufffd\ufffd", 15, Font.NORMAL,Color.BLACK);       
    		//正文字体      
    		RtfFont contextFont = new RtfFont("\ufffd\ufffd\ufffd\ufffd_GB2312", 10,                                      
    		Font.NORMAL, Color.BLACK);      
    		// iText's Table takes columns first, then rows, so x is the column count.
    		Table table = new Table(x, y);      
    		table.setWidths(withs);      
    		// Width is 100 percent of the page, and the values from withs act as relative
    		// proportions.
    		table.setWidth(100);
    		table.setAlignment(Element.ALIGN_CENTER);      
    		// 添加标题      
    		Paragraph title = new Paragraph(titleString);     
    		title.setAlignment(Element.ALIGN_CENTER);//标题居中     
    		title.setFont(titleFont);      
    		doc.add(title);      
    		//HTML转换  
    		MatcherHTML matcherHTML = new MatcherHTML();
    		String  html=sHtml;
    		// Keeps the text from the first "<table" up to but excluding the first "</table>"; if
    		// either is absent, substring throws and the caller reports NUM "1".
    		String content = html.substring(html.indexOf("<table"), html.indexOf("</table>"));      
    		// 由于itext不能识别html中的换行，所以此处没有用itext提供的api  
    		List<String> tds = matcherHTML.matchHtmlElement("td", content);      
    		for (int i = 0; i < tds.size(); i++) {        
    			String tdText = tds.get(i);        
    			// Break tags become newline characters before the inner HTML is extracted, so line
    			// breaks survive into the cell text.
    			tdText = sc(tdText);        
    			String innerHTML = matcherHTML.matchHTML(tdText);        
    			Cell cell = new Cell(new Phrase(innerHTML, contextFont));        
    			// Checked first because a cell can carry both attributes; each value is taken from
    			// the first match.
    			if (tdText.contains("colspan") && tdText.contains("rowspan")) {          
    				String colspan = matcherHTML.matchHtmlAttr(tdText, "td", "colspan").get(0);          
    				cell.setColspan(Integer.parseInt(colspan));          
    				String rowspan = matcherHTML.matchHtmlAttr(tdText, "td", "rowspan").get(0);          
    				cell.setRowspan(Integer.parseInt(rowspan));        
    			} else if (tdText.contains("colspan")) {          
    				String colspan = matcherHTML.matchHtmlAttr(tdText, "td", "colspan").get(0);          
    				cell.setColspan(Integer.parseInt(colspan));        
    			} else if (tdText.contains("rowspan")) {          
    				String rowspan = matcherHTML.matchHtmlAttr(tdText, "td", "rowspan").get(0);          
    				cell.setRowspan(Integer.parseInt(rowspan));        
    			}        
    			cell.setHorizontalAlignment(Element.ALIGN_CENTER);        
    			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);        
    			// Cells are added in document order and fill the table row by row, so spans in the
    			// HTML must add up to the declared column count.
    			table.addCell(cell);       
    		}               
    		// 添加表格      
    		doc.add(table);      
    		// 关闭文档      
    		doc.close();      
    	}      
    
    //单元格中的换行标签转换为换行符  
    public  String sc(String str) {      
    	// Only the first matching case applies: a cell containing both "<br>" and "<br />" gets
    	// only "<br>" replaced.
    	if (str.contains("<br>")) {       
    		return str.replaceAll("<br>", "\n");      
    	} else if (str.contains("<br />")) {        
    		return str.replaceAll("<br />", "\n");      
    	} else if (str.contains(" ")) {       
    		return str.replaceAll(" ", " ");      
    	} else        
    		return str;    
    	}
    
    //读取HTML文本  
    public  String readHtml(String srcPath){      
    	// Reads one character at a time while ready() is true, using FileReader's default charset;
    	// on an exception it prints the trace and returns the text read so far.
    	StringBuffer buffer = new StringBuffer("");      
    	BufferedReader br=null;      
    	try {        
    		br=new BufferedReader(new FileReader(srcPath));        
    		buffer = new StringBuffer();        
    		while (br.ready()) {          
    			buffer.append((char) br.read());        
    			}      
    		} catch (Exception e) {        
    			e.printStackTrace();      
    			}      
    		finally{        
    			if(br!=null){          
    				try {            
    					br.close();          
    					} catch (IOException e) {            
    						e.printStackTrace();          
    					}       
    			}
    		}              
    		return buffer.toString();    
    }

}
