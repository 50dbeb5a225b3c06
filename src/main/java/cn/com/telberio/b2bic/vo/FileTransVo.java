/*
 * Carries the state of one file transfer: direction, trade serial number, file name, location and
 * size, a status code with description, the file's password, hash and signature, timings, and a
 * temporary plaintext path. Status codes come from the constants here: U codes for upload stages,
 * D codes for download stages, E codes for failures, and F0 for success. toString builds a log
 * line from the fields that are set.
 */
package cn.com.telberio.b2bic.vo;

import java.util.Date;

public class FileTransVo {
	/**
	 * The success code is the string F0, not OK, so compare against this constant rather than a
	 * literal built from its name.
	 */
	public static final String OK = "F0";// 成功。包括文件签名验证成功，解密成功，取文件成功。
	public static final String U1 = "U1";// 其他商户上传处理中。
	public static final String U2 = "U2";// 文件签名验证中。
	public static final String U3 = "U3";// 文件解密中。
	public static final String U4 = "U4";// 通知银行中。
	public static final String U5 = "U5";// 取文件中。
	public static final String D1 = "D1";// 其他商户下载处理中。
	public static final String D2 = "D2";// 取银行文件中。
	public static final String D3 = "D3";// 文件加密中和签名中。
	public static final String D4 = "D4";// 文件传送商户的sftp中。
	public static final String D5 = "D5";// 通知商户文件处理中。
	public static final String ERR_SIZE = "E1";// 文件长度不合法。
	public static final String ERR_NOEXIST = "E2";// 文件不存在。
	public static final String ERR_CRYPT = "E3";// 文件解密失败。
	public static final String ERR_SIGN = "E4";// 文件签名失败。
	public static final String ERR_FTP_BANK = "E5";// 通知FTP失败。
	public static final String ERR_FTP_CORP = "E6";// 取商户文件失败。
	public static final String ERR_NOTIFY = "E7";// 通知商户有文件失败。
	public static final String ACTION_UP = "1";
	public static final String ACTION_DOWN = "2";
	// 执行动作，上传文件为1，下载文件为2.
	private String action;
	// 交易流水号
	private String tradeSn;
	// 文件名称,不带路径
	private String fileName;
	// 文件大小
	private long fileSize = -1;
	// 文件路径
	private String filePath;
	// 描述
	private String desc;
	// 状态代码
	private String code;
	// 文件解密密码
	private String randomPwd;
	// 文件的HASH值
	private String hashData;
	// RSA私钥签名后的数据
	private String signData;

	/**
	 * None of these five timing fields, nor action, appear in toString.
	 */
	private int time_bankFtp;
	private int time_corpFtp;
	private Date strTime;
	private Date endTime;
	private int time_process;
	//非数据库字段，在文件上传下载处理中临时保存明文文件
	private String tmpLocalFile;
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTradeSn() {
		return tradeSn;
	}

	public void setTradeSn(String tradeSn) {
		this.tradeSn = tradeSn;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * A negative size, like the initial -1, counts as unknown and is left out of toString, while 0
	 * is printed.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getRandomPwd() {
		return randomPwd;
	}

	public void setRandomPwd(String randomPwd) {
		this.randomPwd = randomPwd;
	}

	public String getHashData() {
		return hashData;
	}

	public void setHashData(String hashData) {
		this.hashData = hashData;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public String getTmpLocalFile() {
		return tmpLocalFile;
	}

	/**
	 * Not printed by toString.
	 */
	public void setTmpLocalFile(String tmpLocalFile) {
		this.tmpLocalFile = tmpLocalFile;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getStrTime() {
		return strTime;
	}

	public void setStrTime(Date strTime) {
		this.strTime = strTime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getTime_bankFtp() {
		return time_bankFtp;
	}

	public void setTime_bankFtp(int time_bankFtp) {
		this.time_bankFtp = time_bankFtp;
	}

	public int getTime_corpFtp() {
		return time_corpFtp;
	}

	public void setTime_corpFtp(int time_corpFtp) {
		this.time_corpFtp = time_corpFtp;
	}

	public int getTime_process() {
		return time_process;
	}

	public void setTime_process(int time_process) {
		this.time_process = time_process;
	}

	@Override
	public String toString() {
		// Each set field is appended as name=value followed by a comma. For example, tradeSn T1
		// and fileSize 10 with nothing else give tradeSn=T1,FileSize=10, with the trailing comma
		// kept.
		StringBuffer sb = new StringBuffer();
		if (tradeSn != null) {
			sb.append("tradeSn=").append(tradeSn).append(",");
		}
		if (fileName != null) {
			sb.append("FileName=").append(fileName).append(",");
		}
		if (fileSize >= 0) {
			sb.append("FileSize=").append(fileSize).append(",");
		}
		if (filePath != null) {
			sb.append("FilePath=").append(filePath).append(",");
		}
		if (desc != null) {
			sb.append("Desc=").append(desc).append(",");
		}
		if (code != null) {
			sb.append("Code=").append(code).append(",");
		}
		// Only the presence of the password is shown, and its value is replaced by asterisks.
		if (randomPwd != null) {
			sb.append("randomPwd=******,");
		}
		if (hashData != null) {
			sb.append("hashData=").append(hashData).append(",");
		}
		// The signature goes last on its own line with no trailing comma, so the output ends with
		// it when it is set.
		if (signData != null) {
			sb.append("\nSignData=").append(signData);
		}
		return sb.toString();
	}
}
