/*
 * Answers a file-transfer status query. It parses the XML request body into a FileTransVo, looks
 * the transfer up by trade serial number through the DAO, and replies with an XML Result body
 * built from the stored record. A missing record or a file-name mismatch is reported by setting an
 * error code and message on the context and returning with no output list set. Malformed or
 * disallowed input raises CodeAndMsgException instead.
 */
package cn.com.telberio.b2bic.command;

import cn.com.agree.server.base.Command;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.util.StringTool;
import cn.com.agree.server.util.Validator;
import cn.com.telberio.b2bic.dao.IFileTransDao;
import cn.com.telberio.b2bic.dao.impl.FileTransDao;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.vo.FileTransVo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 状态查询类.
 */
public class FileStatusQryCmd implements Command  {

	private static final Log log = LogFactory.getLog(FileTransUpCmd.class);

	private IFileTransDao dao = new FileTransDao();
	/**
	 * The first input parameter must be a Message whose body holds the request XML.
	 */
	public void excute(SessionContext ctx) throws Exception {

		if (log.isInfoEnabled()) { 
            log.info("接收文件状态查询请求");
        }
		
		Message msg = (Message)ctx.getInputParamsList().get(0);
		byte[] body = msg.getBody().getContent();
		FileTransVo fsvo = parseIn(body);
		
		if (log.isDebugEnabled()) { 
            log.debug("请求字段： "+fsvo.toString());
        }
		
		// Only TradeSn is used for the lookup.
		FileTransVo retVo = dao.queryStsBySn(fsvo.getTradeSn());
		
		if(retVo == null){
			ctx.setErrorCode(ErrorInfo.get("NoExist_CODE"));
            ctx.setErrorMsg(ErrorInfo.get("NoExist_MSG"));
            return;
		}
		
		String oldName = fsvo.getFileName();
		// A missing or empty FileName in the request skips this check; a given name must equal the
		// stored one exactly, case included.
		if(oldName!=null && oldName.length()>0 && !oldName.equals(retVo.getFileName())){
			ctx.setErrorCode(ErrorInfo.get("NoExist1_CODE"));
            ctx.setErrorMsg(ErrorInfo.get("NoExist1_MSG"));
            return;
		}
		
		byte[] retBody = buildBody(ctx,retVo);
		Message msgRsp = msg.createRsp();		
		msgRsp.getHeader().setErrorCode(ErrorInfo.CODE_OK());
		msgRsp.getHeader().setErrorMsg(ErrorInfo.MSG_OK());
		// The length is taken from the encoded bytes, so with a multi-byte encoding it can exceed
		// the character count of the XML.
		msgRsp.getHeader().setDataBodyLen(retBody.length);
		msgRsp.getBody().setData(retBody);
		List retlst = new ArrayList();
		ctx.setOutPutParamsList(retlst);
		retlst.add(msgRsp);
		
	}
	
	private FileTransVo parseIn(byte[] body) throws DocumentException{
		FileTransVo vo = new FileTransVo();
		SAXReader reader = new SAXReader();
        
        try{
	         // If the parser rejects any of these features, the error is only logged and parsing
	         // goes on; the text check below still refuses DOCTYPE and ENTITY declarations.
	         reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);//禁用DOCTYPE
	         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);//禁用外部实体
	         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//禁用外部参数实体 
	         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);//禁用加载外部dtd
         }catch(SAXException e){
        	 log.error("saxreader.setFeature error:\n"+e);
         }
        
      //保险措施
      String bodyXML =new String(body);
	  // Spaced-out variants such as "< ! D O C T Y P E" are matched too; any hit fails the request
	  // with Format_CODE before parsing starts.
	  if(bodyXML.contains("<!DOCTYPE") || bodyXML.contains("<!ENTITY")
	  		|| bodyXML.contains("< ! D O C T Y P E") || bodyXML.contains("< ! E N T I T Y")	
		  ){
		  CodeAndMsgException exp = new CodeAndMsgException();
          exp.setErrorCode(ErrorInfo.get("Format_CODE"));
          exp.setErrorMsg("XML中不能包含DOCTYPE或ENTITY");
          throw exp;
	  }   
		
		InputStream ins = new ByteArrayInputStream(body);	
		Document doc = null;
		
		try{
			doc = reader.read(ins);	
		}catch(DocumentException e){
			// The whole body is logged as a hex table so the bytes that failed to parse can be
			// inspected.
			log.error("报文解析错误:\n"+StringTool.toHexTable(body));
			//抛异常
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Format_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Format_Xml_MSG"));
			throw exp;
		}	
		
		Node node = doc.selectSingleNode("/Result/TradeSn");
		// TradeSn is mandatory; a missing node or whitespace-only text raises CODE_0008 with this
		// message.
		checkNull(node,":缺少必填字段TradeSn");
		vo.setTradeSn(node.getText().trim());
		
		node = doc.selectSingleNode("/Result/FileName");
		if(node != null){
			vo.setFileName(node.getText().trim());	
		}
		
		node = doc.selectSingleNode("/Result/FileSize");
		if(node != null && node.getText().trim().length()>0){
			// A blank FileSize is skipped; non-numeric text is rejected by Validator.convert2Int
			// with the raw value quoted in the message.
			int fileSize = Validator.convert2Int( node.getText().trim(),"FileSize值非法:["+node.getText()+"]");
			vo.setFileSize(fileSize);	
		}
		
		node = doc.selectSingleNode("/Result/FilePath");
		if(node != null){
			vo.setFilePath(node.getText().trim());	
		}
		
		return vo;
	}
	

	/**
	 * An absent node and one whose trimmed text is empty are treated the same.
	 */
	private void checkNull(Node node, String errMsg){
		if(node == null || node.getText().trim().length()==0){
			log.error(errMsg);
			//抛异常
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("CODE_0008"));
			exp.setErrorMsg(errMsg);
			throw exp;	
		}
	}

	private byte[] buildBody(SessionContext ctx,FileTransVo vo) throws Exception{
		
		if (log.isDebugEnabled()){
            log.debug("拼返回报文体:");
        }

		Document doc = DocumentHelper.createDocument();
		String encoding = ctx.getEncoding();
		// The same encoding is declared in the XML header and used for getBytes below, so the
		// declared charset matches the bytes sent.
		doc.setXMLEncoding(encoding);
		Element root = doc.addElement("Result");	
		addElement(root,"Desc",vo.getDesc());
		addElement(root,"Code",vo.getCode());
		addElement(root,"TradeSn",vo.getTradeSn());
		addElement(root,"FileName",vo.getFileName());
		addElement(root,"Action",vo.getAction());
		
		// Action为1时附加RandomPwd、SignData、HashData
		if (vo.getAction().equalsIgnoreCase(FileTransVo.ACTION_UP)) {
            // Reached only when Action equals ACTION_UP, ignoring case; each of these three values
            // is written as an empty element when it is null.
            addElement(root, "RandomPwd", vo.getRandomPwd()==null?"":vo.getRandomPwd());
            addElement(root, "SignData", vo.getSignData()==null?"":vo.getSignData());
            addElement(root, "HashData", vo.getHashData() == null ? "" : vo.getHashData());
        }

		StringWriter writer = new StringWriter();
		doc.write(writer);

        if (log.isDebugEnabled()) {
            log.debug("XML拼包：" + writer.getBuffer().toString());
        }

		return writer.getBuffer().toString().getBytes(encoding);
		
	}
	
	
	private void addElement(Element parent, String name, String value){
		
		if (log.isDebugEnabled()){
			StringBuffer sb= new StringBuffer(128);
			sb.append("XML拼包：").append(name).append("=[").append(value).append("]");
            log.debug(sb.toString());
        }
		
		parent.addElement(name).addText(value);
		
	}

}
