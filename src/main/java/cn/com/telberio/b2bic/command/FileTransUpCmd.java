/*
 * Accepts a file upload request in two phases that share one FileTransVo through the session
 * context. processFst parses the XML body, fetches the named file (through the corporate FTP when
 * enabled, otherwise from a local path), checks its size, stores the vo under TO_TRANS and reports
 * receipt. afterResponse reads that vo back and digests the file. It then optionally signs the
 * digest, optionally zips the file, encrypts it with a random key, uploads it to the bank FTP and
 * optionally sends an FILE04 notification. The listener is told of each stage, and each failure is
 * passed to fileTransError before the exception is rethrown, so afterResponse relies on processFst
 * having stored TO_TRANS.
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
import cn.com.agree.server.util.Validator;
import cn.com.agree.sign.ISign;
import cn.com.agree.sign.SignUtil;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.command.file.FileTransUpListener;
import cn.com.telberio.b2bic.command.file.IFileTransListener;
import cn.com.telberio.b2bic.config.FtpConfig;
import cn.com.telberio.b2bic.ftp.AbstractFtpHandler;
import cn.com.telberio.b2bic.ftp.FtpHandlerFactory;
import cn.com.telberio.b2bic.ftp.FtpInfo;
import cn.com.telberio.b2bic.message.Header;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.parse.ParseSendFactory;
import cn.com.telberio.b2bic.sign.SignFactory;
import cn.com.telberio.b2bic.util.RandomKey;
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

public class FileTransUpCmd extends AbstractAynRcvCommand {

	private static final Log log = LogFactory.getLog(FileTransUpCmd.class);

	private static final String TO_TRANS = "TO_TRANS";

	private static final String FILE_ZIP = ".zip";

	private static final String FILE_SUFF = ".enc";

	private static final String TRADECODE_NOTIFY = "FILE04";

	/**
	 * Instance field shared by every call on this command object; it receives the stage callbacks
	 * and error reports for each transfer.
	 */
	IFileTransListener listener = new FileTransUpListener();

	@Override
	protected boolean processFst(SessionContext ctx) throws Exception {

		if (log.isInfoEnabled()) {
			log.info("接收文件上传请求");
		}

		Message msg = (Message) ctx.getInputParamsList().get(0);
		byte[] body = msg.getBody().getContent();
		FileTransVo fsvo = parseIn(body);

		if (log.isDebugEnabled()) {
			log.debug("请求字段： " + fsvo.toString());
		}

		fsvo.setAction(FileTransVo.ACTION_UP);
		listener.recvFileTransReq(fsvo);

		listener.beginGetFile(fsvo);

		String localFile = recvFile(fsvo);

		// The size check runs only when the request gave a positive FileSize; absent or zero skips
		// it. Example: declared 1024, actual 1000 gives ERR_SIZE to the listener and then an
		// exception.
		if (fsvo.getFileSize() > 0) {
			long len = new File(localFile).length();
			if (len != fsvo.getFileSize()) {
				log.error("文件实际大小[" + len + "]与指定大小[" + fsvo.getFileSize() + "]不相等");
				listener.fileTransError(fsvo, FileTransVo.ERR_SIZE, "文件大小不相符");
				throw new Exception("文件实际大小[" + len + "]与指定大小[" + fsvo.getFileSize() + "]不相等");
			}
		}

		fsvo.setTmpLocalFile(localFile);
		listener.afterGetFile(fsvo);

		// afterResponse takes the vo from this key, so it must be stored before the method
		// returns.
		ctx.put(TO_TRANS, fsvo);

		ctx.setErrorCode(ErrorInfo.CODE_OK());
		ctx.setErrorMsg(ErrorInfo.get("MSG_OK_RCV"));

		return true;
	}

	private FileTransVo parseIn(byte[] body) throws DocumentException {

		FileTransVo vo = new FileTransVo();

		SAXReader reader = new SAXReader();

		try {
			// These features turn off DTDs and external entities; if the parser rejects a feature,
			// the error is only logged and parsing continues.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			log.error("saxreader.setFeature error:\n" + e);
		}

		// A text scan also rejects DOCTYPE and ENTITY markers, including a space-separated
		// spelling, before parsing. The bytes are decoded with the platform default charset here.
		String bodyXML = new String(body);
		if (bodyXML.contains("<!DOCTYPE") || bodyXML.contains("<!ENTITY") || bodyXML.contains("< ! D O C T Y P E")
				|| bodyXML.contains("< ! E N T I T Y")) {
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Format_CODE"));
			exp.setErrorMsg("XML中不能包含DOCTYPE或ENTITY");
			throw exp;
		}
		InputStream ins = new ByteArrayInputStream(body);

		Document doc;
		try {
			doc = reader.read(ins);
		} catch (DocumentException e) {
			// The raw body is logged as a hex table, and the parse error is replaced by a
			// Format_CODE error.
			log.error("报文解析错误:\n" + StringTool.toHexTable(body));
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Format_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Format_Xml_MSG"));
			throw exp;
		}

		// TradeSn and FileName are required; a missing node or blank text throws CODE_0008 through
		// checkNull.
		Node node = doc.selectSingleNode("/Result/TradeSn");
		checkNull(node, ":缺少必填字段TradeSn");
		vo.setTradeSn(node.getText().trim());

		node = doc.selectSingleNode("/Result/FileName");
		checkNull(node, ":缺少必填字段FileName");
		vo.setFileName(node.getText().trim());

		// FileSize is optional; a blank value leaves the vo's default, and the text is converted
		// by Validator.convert2Int with the offending value in its message.
		node = doc.selectSingleNode("/Result/FileSize");
		if (node != null && node.getText().trim().length() > 0) {
			vo.setFileSize(Validator.convert2Int(node.getText().trim(), "FileSize值非法:[" + node.getText() + "]"));
		}

		// FilePath is kept even when empty after trimming; recvFile then falls back to the default
		// directory, and notify echoes the value as given.
		node = doc.selectSingleNode("/Result/FilePath");
		if (node != null) {
			vo.setFilePath(node.getText().trim());
		}

		return vo;
	}

	/**
	 * A missing node and whitespace-only text are treated alike, and both throw.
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

	private String recvFile(FileTransVo fsvo) throws Exception {
		
		FtpConfig ftpcfg = Config.getInstance().getCorpftpCfg();

		String fdir = fsvo.getFilePath();
		// A null or blank FilePath falls back to the corporate FTP config's default directory,
		// which is joined with the file name.
		if (fdir == null || fdir.trim().length() == 0) {
			fdir = ftpcfg.getDefaultDir();
		}
		String tmpfile = FileTool.addUnixDirSuff(fdir) + fsvo.getFileName();

		// With the corporate FTP, the joined path is treated as remote and is replaced by the
		// local path the handler returns; otherwise it is used directly as a local path.
		if (Config.getInstance().isUseCorpFtp()) {

			// 获取文件
			FtpInfo info = FtpInfo.create(ftpcfg, FtpInfo.ACTION_GET);
			info.set_remotepath(tmpfile);
			info.set_localpath(ftpcfg.getLocalTempDir());

			AbstractFtpHandler handler = FtpHandlerFactory.create(ftpcfg);
			handler.setFtpInfo(info);

			try {
				tmpfile = handler.action();
				log.info("从企业FTP服务器取文件成功");
			} catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_FTP_CORP, "从企业FTP取文件异常");
				throw e;
			}

		}

		// This check applies in both branches, so a fetched file is also verified as present and
		// readable.
		if (!FileTool.checkFile(tmpfile)) {
			listener.fileTransError(fsvo, FileTransVo.ERR_NOEXIST, "文件不存在或不可读");
			throw new Exception("文件" + tmpfile + "不存在或不可读");
		}
		return tmpfile;
	}

	@Override
	protected void afterResponse(SessionContext ctx) throws Exception {

		FileTransVo fsvo = (FileTransVo) ctx.get(TO_TRANS);
		String localFile = fsvo.getTmpLocalFile();

		Config config = Config.getInstance();

		listener.beginFileProcess(fsvo);

		// 计算摘要
		if (log.isDebugEnabled()) {
			log.debug("计算文件摘要...");
		}
		byte[] hashData = null;
		try {
			// The digest covers the original file, before any zipping or encryption.
			hashData = SignUtil.digest(localFile, Config.getInstance().getHashAlg());
		} catch (Exception e) {
			log.error("计算文件摘要：", e);
			listener.fileTransError(fsvo, FileTransVo.ERR_SIGN, "计算文件摘要异常");
			throw e;
		}

		fsvo.setHashData(new String(StringTool.byteToDoubleByte(hashData)));
		if (log.isDebugEnabled()) {
			log.debug("摘要值=" + fsvo.getHashData());
		}

		// 对摘要签名
		if (config.isFileDoSign()) {
			if (log.isDebugEnabled()) {
				log.debug("开始文件签名...");
			}
			byte[] signData = null;
			try {
				ISign signTool = (new SignFactory()).createSignTool();
				signData = signTool.sign(hashData);
			} catch (Exception e) {
				log.error("签名异常：", e);
				listener.fileTransError(fsvo, FileTransVo.ERR_SIGN, "文件签名异常");
				throw e;
			}

			fsvo.setSignData(new String(signData));
			if (log.isDebugEnabled()) {
				log.debug("签名值[" + signData.length + "]=" + new String(signData));
			}
		}

		// 加压加密
		if (log.isDebugEnabled()) {
			log.debug("开始文件加压加密...");
		}
		// With zipping off, zipFile is set to the original file, so encryption reads it directly
		// and the delete below is skipped, which keeps the original.
		String zipFile = localFile + FILE_ZIP;
		if (config.isFileDoZip()) {
			try {
				SignUtil.compress(localFile, zipFile);
			} catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "文件加压失败");
				throw e;
			}
		} else {
			zipFile = localFile;
		}
		// A new 24-byte key is drawn for each file; it leaves this method only as the Base64
		// RandomPwd in the notification.
		byte[] bkey = RandomKey.next(24);

		// Output names are derived from the local file, for example "a.txt" gives "a.txt.zip" and
		// "a.txt.enc".
		String encFile = localFile + FILE_SUFF;

		try {
			SignUtil.encrypt(zipFile, encFile, bkey, config.getFileCryptAlg(), config.getFileKeyAlg(), null);
			if (config.isFileDoZip()) {
				new File(zipFile).delete();
			}
		} catch (Exception e) {
			listener.fileTransError(fsvo, FileTransVo.ERR_CRYPT, "文件加密失败");
			throw e;
		}

		fsvo.setRandomPwd(new String(Base64.encode(bkey)));

		log.info("文件加压加密结束");
		listener.afterFileProcess(fsvo);

		listener.beginPutFile(fsvo);

		String ret = sendFile(fsvo, encFile);

		// The encrypted file is removed only when the corporate FTP is not in use.
		if (!config.isUseCorpFtp()) {
			new File(encFile).delete();
		}

		if (log.isInfoEnabled()) {
			log.info("文件上传行方成功：" + ret);
		}

		listener.afterPutFile(fsvo);

		// Notification runs only when configured; a failure is reported as ERR_NOTIFY and
		// rethrown.
		if (config.isNotify()) {
			listener.beginNotify(fsvo);

			try {
				notify(ctx, fsvo);
			} catch (Exception e) {
				listener.fileTransError(fsvo, FileTransVo.ERR_NOTIFY, "发送通知失败");
				throw e;
			}

			listener.afterNotify(fsvo);
		}

		// Reached only when every earlier step succeeded, because each failure rethrows.
		listener.fileTransEnd(fsvo);
	}

	/**
	 * Uploads to the bank FTP default directory. The returned path is built from that directory
	 * and the local file name, not from the handler's result.
	 */
	private String sendFile(FileTransVo fsvo, String localFile) throws Exception {

		FtpConfig ftpcfg = Config.getInstance().getBankftpCfg();

		FtpInfo info = FtpInfo.create(ftpcfg, FtpInfo.ACTION_PUT);
		info.set_localpath(localFile);
		info.set_remotepath(ftpcfg.getDefaultDir());

		AbstractFtpHandler handler = FtpHandlerFactory.create(ftpcfg);
		handler.setFtpInfo(info);
		try {
			handler.action();
		} catch (Exception e) {
			listener.fileTransError(fsvo, FileTransVo.ERR_FTP_BANK, "FTP上传文件异常");
			throw e;
		}

		File f = new File(localFile);
		return FileTool.addUnixDirSuff(ftpcfg.getDefaultDir()) + f.getName();

	}

	/**
	 * Builds a Result XML carrying the request fields plus RandomPwd and HashData, and SignData
	 * when signing is enabled. It wraps the XML in a FILE04 response header and sends it through
	 * the corporate outbound channel.
	 */
	private void notify(SessionContext ctx, FileTransVo vo) throws Exception {

		Document doc = DocumentHelper.createDocument();
		String encoding = ctx.getEncoding();
		doc.setXMLEncoding(encoding);

		Element root = doc.addElement("Result");
		addElement(root, "TradeSn", vo.getTradeSn());
		addElement(root, "Action", FileTransVo.ACTION_UP);
		addElement(root, "Code", FileTransVo.OK);
		addElement(root, "Desc", "文件上传成功");
		addElement(root, "FileName", vo.getFileName());
		if (vo.getFileSize() > 0) {
			addElement(root, "FileSize", vo.getFileSize() + "");
		}
		if (vo.getFilePath() != null) {
			addElement(root, "FilePath", vo.getFilePath());
		}

		addElement(root, "RandomPwd", vo.getRandomPwd());
		if (Config.getInstance().isFileDoSign()) {
			addElement(root, "SignData", vo.getSignData());
		}
		addElement(root, "HashData", vo.getHashData());
		StringWriter writer = new StringWriter();

		doc.write(writer);
		if (log.isDebugEnabled()) {
			log.debug("XML拼包：" + writer.getBuffer().toString());
		}
		// The bytes must use the session encoding declared in the XML, and the header body length
		// is taken from these bytes rather than from the string.
		byte[] bbody = writer.getBuffer().toString().getBytes(encoding);

		Message msgIn = (Message) ctx.getInputParamsList().get(0);
		Message msgOut = msgIn.createRsp();

		Header header = msgOut.getHeader();
		header.setDataBodyLen(bbody.length);
		header.setTradeCode(TRADECODE_NOTIFY);
		Date curdate = Calendar.getInstance().getTime();
		header.setTradeDate(new SimpleDateFormat("yyyyMMdd").format(curdate));
		header.setTradeTime(new SimpleDateFormat("HHmmss").format(curdate));
		// The notification itself is sent unsigned: sign tag "0", no sign data and no attachments.
		header.setSignTag("0");
		header.setSignDataLen(0);
		header.setAttachNum(0);
		header.setErrorCode(FileTransVo.OK);
		header.setErrorMsg("文件上传成功");

		msgOut.getBody().setData(bbody);

		ParseSendExt sender = ParseSendFactory.createSender(Config.getInstance().getCorpOutCfg(), true);

		SessionContext ctxSend = new SessionContext();
		List outlst = new ArrayList();
		outlst.add(msgOut);

		ctxSend.setOutPutParamsList(outlst);

		// The finally block closes the stream even when encoding, sending or decoding fails. The
		// decoded reply is not inspected here.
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

	private void addElement(Element parent, String name, String value) {

		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("XML拼包：").append(name).append("=[").append(value).append("]");
			log.debug(sb.toString());
		}
		parent.addElement(name).addText(value);
	}
}
