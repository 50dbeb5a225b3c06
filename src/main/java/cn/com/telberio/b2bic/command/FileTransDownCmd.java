/*
 * Handles a file-download request in two phases. processFst parses and validates the XML request
 * body into a FileTransVo, reports receipt and stores the vo in the session context. afterResponse
 * later reads the vo back under the same key to do the transfer. It fetches the encrypted file
 * from the bank FTP server into a local temp directory, decrypts it with the request's random key,
 * optionally uncompresses it and checks its size, signature or digest. The result is then uploaded
 * to the corporate FTP server or written under the corporate directory, and an optional FILE04
 * notice is sent. Each stage is bracketed by listener callbacks, and a failing stage calls
 * fileTransError and rethrows, so fileTransEnd is reached only when every stage succeeds.
 */
package cn.com.telberio.b2bic.command;

import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.base.command.AbstractAynRcvCommand;
import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.util.Base64;
import cn.com.agree.server.util.FileTool;
import cn.com.agree.server.util.StringTool;
import cn.com.agree.sign.ISign;
import cn.com.agree.sign.SignUtil;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.command.file.FileTransDownListener;
import cn.com.telberio.b2bic.command.file.IFileTransListener;
import cn.com.telberio.b2bic.config.FtpConfig;
import cn.com.telberio.b2bic.ftp.AbstractFtpHandler;
import cn.com.telberio.b2bic.ftp.FtpHandlerFactory;
import cn.com.telberio.b2bic.ftp.FtpInfo;
import cn.com.telberio.b2bic.message.Header;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.parse.ParseSendFactory;
import cn.com.telberio.b2bic.sign.SignFactory;
import cn.com.telberio.b2bic.vo.FileTransVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class FileTransDownCmd extends AbstractAynRcvCommand {
	private static final Log log = LogFactory.getLog(FileTransDownCmd.class);

	/**
	 * Session-context key under which processFst leaves the parsed request for afterResponse, so
	 * both methods must be given the same context.
	 */
	private static final String TO_TRANS = "TO_TRANS";

	/**
	 * Suffix of the encrypted file on the bank server: it is appended to the requested FileName
	 * for the download and stripped again to name the decrypted output.
	 */
	private static final String FILE_SUFF = ".enc";

	private static final String FILE_ZIP = ".zip";

	// 文件投递通知
	private static final String TRADECODE_NOTIFY = "FILE04";

	/**
	 * Receives the lifecycle callbacks in order: request received, get, process, put, notify, end,
	 * with fileTransError on any failing stage.
	 */
	IFileTransListener listener = new FileTransDownListener();

	
	/**
	 * Only parses and records the request, so a malformed or incomplete body fails before anything
	 * is stored under TO_TRANS.
	 */
	protected boolean processFst(SessionContext ctx) throws Exception {
		if (log.isInfoEnabled())
			log.info("接收文件下载请求");

		// The first input parameter is the inbound message whose body holds the request XML.
		Message msg = (Message) ctx.getInputParamsList().get(0);
		byte[] body = msg.getBody().getContent();

		FileTransVo fsvo = parseIn(body);

		if (log.isDebugEnabled()) {
			log.debug("请求字段： " + fsvo.toString());
		}
		fsvo.setAction(FileTransVo.ACTION_DOWN);
		
		listener.recvFileTransReq(fsvo);
		
		ctx.put(TO_TRANS, fsvo);

		ctx.setErrorCode(ErrorInfo.CODE_OK());
		ctx.setErrorMsg(ErrorInfo.get("MSG_OK_RCV"));

		return true;
	}

	private FileTransVo parseIn(byte[] body) throws DocumentException {
		FileTransVo vo = new FileTransVo();

		SAXReader reader = new SAXReader();
		try {
			// If the parser rejects a feature, the error is only logged; the text scan below still
			// refuses DOCTYPE and ENTITY markup.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.error("saxreader.setFeature error:\n" + e);
		}

		// The body is decoded with the platform default charset only for this substring scan,
		// while the parser reads the raw bytes. The spaced variants match those tokens when a
		// blank is written between every character.
		String bodyXML = new String(body);
		if (bodyXML.contains("<!DOCTYPE") || bodyXML.contains("<!ENTITY")
				|| bodyXML.contains("< ! D O C T Y P E") || bodyXML.contains("< ! E N T I T Y")) {
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Format_CODE"));
			exp.setErrorMsg("XML中不能包含DOCTYPE或ENTITY");
			throw exp;
		}

		InputStream ins = new ByteArrayInputStream(body);
		Document doc = null;
		try {
			doc = reader.read(ins);
		} catch (DocumentException e) {
			// Malformed XML is logged as a hex table of the raw bytes and raised as the generic
			// format error instead of the parser message.
			log.error("报文解析错误:\n" + StringTool.toHexTable(body));
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Format_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Format_Xml_MSG"));
			throw exp;
		}

		// TradeSn, FileName and RandomPwd are required, while FilePath, SignData and HashData stay
		// unset when absent; every value is trimmed.
		Node node = doc.selectSingleNode("/Result/TradeSn");
		checkNull(node, ":缺少必填字段TradeSn");
		vo.setTradeSn(node.getText().trim());

		node = doc.selectSingleNode("/Result/FileName");
		checkNull(node, ":缺少必填字段FileName");
		vo.setFileName(node.getText().trim());

		node = doc.selectSingleNode("/Result/RandomPwd");
		checkNull(node, ":缺少必填字段RandomPwd");
		vo.setRandomPwd(node.getText().trim());

		node = doc.selectSingleNode("/Result/FilePath");
		if (node != null) {
			vo.setFilePath(node.getText().trim());
		}

		node = doc.selectSingleNode("/Result/SignData");
		if (node != null) {
			vo.setSignData(node.getText().trim());
		}

		node = doc.selectSingleNode("/Result/HashData");
		if (node != null) {
			vo.setHashData(node.getText().trim());
		}
		return vo;
	}

	/**
	 * A missing node and a whitespace-only value are treated alike and raise CODE_0008, which is
	 * distinct from the Format_CODE used for unparsable XML.
	 */
	private void checkNull(Node node, String errMsg) {
		if (node == null || node.getText().trim().length() == 0) {
			log.error(errMsg);
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("CODE_0008"));
			exp.setErrorMsg(errMsg);
			throw exp;
		}
	}

	protected void afterResponse(SessionContext ctx) throws Exception {
		FileTransVo fsvo = (FileTransVo) ctx.get(TO_TRANS);
		
		listener.beginGetFile(fsvo);
		
		String localFile = downLoadFile(fsvo);
		log.info("从行方下载文件成功");
		
		fsvo.setTmpLocalFile(localFile);
		listener.afterGetFile(fsvo);
		
		listener.beginFileProcess(fsvo);
		String desFile = fileProcess(fsvo);
		log.info("文件解压解密成功");	
		listener.afterFileProcess(fsvo);
		
		// Without corporate FTP, fileProcess has already written the file into the corporate
		// directory, so the upload is skipped; afterPutFile still fires in both cases.
		if (Config.getInstance().isUseCorpFtp()) {
			FtpConfig ftpcfg = Config.getInstance().getCorpftpCfg();
			//指定的路径，优先级高
			String fdir = fsvo.getFilePath();
			// A FilePath sent in the request wins, and a null or blank one falls back to the
			// configured default directory.
			if(fdir == null || fdir.trim().length() == 0){
				fdir = ftpcfg.getDefaultDir();
			}
			fdir = FileTool.addUnixDirSuff(fdir);
			
			listener.beginPutFile(fsvo);
			FtpInfo info = FtpInfo.create(ftpcfg, FtpInfo.ACTION_PUT);
			info.set_remotepath(fdir);
			info.set_localpath(desFile);

			AbstractFtpHandler handler = FtpHandlerFactory.create(ftpcfg);
			handler.setFtpInfo(info);

			try {
				handler.action();
				log.info("文件传送企业FTP服务器成功");
			}catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_FTP_CORP, "传文件至企业FTP服务器失败");
				throw e;
			}
		}
		listener.afterPutFile(fsvo);
		
		// The notice is sent only after delivery, so a failed upload never produces a success
		// notice.
		if (Config.getInstance().isNotify()) {
			listener.beginNotify(fsvo);
			try {
				notify(ctx, fsvo);
			}catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_NOTIFY, "发送通知失败");
				throw e;
			}
			listener.afterNotify(fsvo);
		}
		
		listener.fileTransEnd(fsvo);
	}

	private String downLoadFile(FileTransVo fsvo) throws Exception {
		if (log.isDebugEnabled())
			log.debug("开始下载文件...");
		
		FtpConfig ftpcfg = Config.getInstance().getBankftpCfg();
		// The bank side always uses its default directory, and a request FilePath affects only the
		// corporate side. For example, FileName report is fetched as report.enc.
		String fdir = ftpcfg.getDefaultDir();
		String fileName = fsvo.getFileName() + FILE_SUFF;

		FtpInfo info = FtpInfo.create(ftpcfg, FtpInfo.ACTION_GET);
		info.set_remotepath(FileTool.addUnixDirSuff(fdir) + fileName);
		info.set_localpath(ftpcfg.getLocalTempDir());

		AbstractFtpHandler handler = FtpHandlerFactory.create(ftpcfg);
		handler.setFtpInfo(info);

		String localFile = null;
		try {
			// The path returned here is the local copy, which is stored as tmpLocalFile and
			// consumed by fileProcess.
			localFile = handler.action();
		} catch (Exception e1) {
			listener.fileTransError(fsvo, FileTransVo.ERR_FTP_BANK, "FTP取文件异常");
			throw e1;
		}
		return localFile;
	}

	private String fileProcess(FileTransVo fsvo) throws Exception {
		Config config = Config.getInstance();
		String localFile = fsvo.getTmpLocalFile();

		if (log.isDebugEnabled())
			log.debug("开始文件解压解密...");

		// The key must decode to exactly 24 bytes; a 32-character Base64 string without padding
		// gives 32*6/8 = 24.
		byte[] brandom = Base64.decode(fsvo.getRandomPwd().getBytes());
		if (brandom.length != 24) {
			log.error("随机密码长度[" + brandom.length + "]不正确");
			listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "随机密码长度不正确");
			throw new Exception("随机密码长度不正确");
		}

		// Drops the last four characters, the length of .enc, so /tmp/report.enc becomes
		// /tmp/report.
		String desFile = localFile.substring(0, localFile.length() - FILE_SUFF.length()) ;
		
		// Without corporate FTP, the output goes straight into the corporate default directory,
		// under the request FilePath if one is given.
		if (!config.isUseCorpFtp()) {
			String fname = FileTool.rtrvFileName(desFile);
			String fdir = config.getCorpftpCfg().getDefaultDir();
			//指定的路径，优先级高，须在企业文件目录内
			if (fsvo.getFilePath() != null && fsvo.getFilePath().length() > 0) {
				// Path.resolve nests a relative FilePath under fdir, so /data/corp plus in/x gives
				// /data/corp/in/x. An absolute FilePath replaces fdir entirely, and the canonical
				// check below is what keeps that case in bounds.
				fdir = new File(fdir).toPath().resolve(fsvo.getFilePath()).toString();
			}
			if (log.isDebugEnabled()) {
				log.debug("本地目录路径：" + fdir);
			}
			desFile = new File(fdir, fname).getAbsolutePath();
			// Canonical paths resolve .. and links. The appended separator keeps a sibling such as
			// /data/corp2 from matching /data/corp. With FilePath ../other, the target lands
			// outside the directory and the request fails.
			if (!new File(desFile).getCanonicalPath().startsWith(new File(config.getCorpftpCfg().getDefaultDir()).getCanonicalPath() + File.separator)) {
				listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "文件路径不在企业文件目录内");
				throw new Exception("文件路径[" + fdir + "]不在企业文件目录内");
			}
		}
		
		// With zipping on, decryption writes /tmp/report.zip and uncompression then produces
		// /tmp/report; with zipping off, decryption writes /tmp/report directly.
		String zipFile =  desFile + FILE_ZIP;
		if(!config.isFileDoZip()) {
			zipFile = desFile;
		}

		try {
			SignUtil.decrypt(localFile, zipFile, brandom, config.getFileCryptAlg(), config.getFileKeyAlg(), null);
		} catch (Exception e) {
			listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "文件解密失败");
			throw e;
		}
		
		if (config.isFileDoZip()) {
			try {
				SignUtil.uncompress(zipFile, desFile);
				// The intermediate archive is removed only after a successful uncompress.
				new File(zipFile).delete();
			}catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "文件解压失败");
				throw e;
			}
		}else{
			desFile = zipFile;
		}
		if (log.isDebugEnabled())
			log.debug("完成文件解压解密");

		// The size check runs only when a positive expected size is set on the vo, and parseIn
		// sets none.
		if (fsvo.getFileSize() > 0) {
			long len = new File(desFile).length();
			if (len != fsvo.getFileSize()) {
				log.error("文件实际大小[" + len + "]与指定大小[" + fsvo.getFileSize() + "]不相等");
				listener.fileTransError(fsvo, FileTransVo.ERR_SIZE, "文件大小不相符");
				throw new Exception("文件实际大小[" + len + "]与指定大小[" + fsvo.getFileSize() + "]不相等");
			}
		}

		// When signing is enabled and SignData is present, the signature check is used. Otherwise
		// a HashData digest is checked, and with neither the file is returned without any check.
		if ((config.isFileDoSign()) && fsvo.getSignData() != null && fsvo.getSignData().length() > 0) {
			if (log.isDebugEnabled())
				log.debug("开始文件验签名...");

			ISign signTool = new SignFactory().createSignTool(Config.getInstance().getVerifySignMode(), null);
			boolean ok = false;
			try {
				ok = signTool.hashAndVerify(desFile, fsvo.getSignData().getBytes());
			} catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_SIGN, "验签异常");
				throw e;
			}

			if (!ok) {
				listener.fileTransError(fsvo, FileTransVo.ERR_SIGN, "验签失败");
				throw new Exception("验签失败");
			}

			if (log.isDebugEnabled())
				log.debug("完成文件验签名");
		} else if (fsvo.getHashData() != null && fsvo.getHashData().length() > 0) {
			// The digest uses the configured hash algorithm and is compared, ignoring case, with
			// the text that StringTool.byteToDoubleByte produces.
			byte[] bHashData = SignUtil.digest(desFile, config.getHashAlg());
			String cHashData = new String(StringTool.byteToDoubleByte(bHashData));
			if (!fsvo.getHashData().equalsIgnoreCase(cHashData)) {
				log.error("文件摘要值不符：计算摘要值=[" + cHashData + "]， 指定摘要值=[" + fsvo.getHashData() + "]");
				listener.fileTransError(fsvo, FileTransVo.ERR_SIGN, "文件摘要值不符");
				throw new Exception("文件摘要值不符");
			}
			if (log.isDebugEnabled())
				log.debug("完成文件摘要验证");
		}

		return desFile;
	}

	/**
	 * Builds a FILE04 success message from the inbound message's response and sends it on its own
	 * SessionContext, so the request context is left untouched. The stream is closed even when
	 * encoding, sending or decoding fails.
	 */
	private void notify(SessionContext ctx, FileTransVo vo) throws Exception {
		// body
		Document doc = DocumentHelper.createDocument();
		String encoding = ctx.getEncoding();
		doc.setXMLEncoding(encoding);

		Element root = doc.addElement("Result");
		addElement(root, "TradeSn", vo.getTradeSn());
		addElement(root, "Action", FileTransVo.ACTION_DOWN);
		addElement(root, "Code", FileTransVo.OK);
		addElement(root, "Desc", "文件下载成功");
		addElement(root, "FileName", vo.getFileName());

		StringWriter writer = new StringWriter();
		doc.write(writer);

		if (log.isDebugEnabled()) {
			log.debug("XML拼包：" + writer.getBuffer().toString());
		}
		// The body bytes use the same encoding the XML declaration names. The header length below
		// is this byte count rather than the character count, and the two differ for multibyte
		// text.
		byte[] bbody = writer.getBuffer().toString().getBytes(encoding);

		// header
		Message msgIn = (Message) ctx.getInputParamsList().get(0);
		Message msgOut = msgIn.createRsp();
		Header header = msgOut.getHeader();
		header.setDataBodyLen(bbody.length);
		header.setTradeCode(TRADECODE_NOTIFY);

		Date curdate = Calendar.getInstance().getTime();
		header.setTradeDate(new SimpleDateFormat("yyyyMMdd").format(curdate));
		header.setTradeTime(new SimpleDateFormat("HHmmss").format(curdate));

		// The notice carries no signature and no attachments.
		header.setSignTag("0");
		header.setSignDataLen(0);
		header.setAttachNum(0);
		header.setErrorCode(FileTransVo.OK);
		header.setErrorMsg("文件下载成功");

		// paket body
		msgOut.getBody().setData(bbody);

		// send (use new SessionContext)
		ParseSendExt sender = ParseSendFactory.createSender(Config.getInstance().getCorpOutCfg(), true);
		SessionContext ctxSend = new SessionContext();
		List outlst = new ArrayList();
		outlst.add(msgOut);
		ctxSend.setOutPutParamsList(outlst);

		RequestStream stream = null;
		try {
			stream = sender.createReqestStream();
			sender.encode(ctxSend, stream);
			sender.send(ctxSend, stream);
			sender.decode(ctxSend, stream);
		} finally {
			sender.close(stream);
		}
	}

	/**
	 * Adds a child element holding the text value, logging the name and value at debug level
	 * first.
	 */
	private void addElement(Element parent, String name, String value) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("XML拼包：");
			sb.append(name).append("=[").append(value).append("]");
			log.debug(sb.toString());
		}
		parent.addElement(name).addText(value);
	}
}
