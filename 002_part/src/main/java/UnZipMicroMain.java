/*
 * Runs as a command-line tool that takes a zip path and an output directory, empties a "work"
 * subdirectory under that directory, extracts the zip into it, and checks the extracted top-level
 * files against a list file giving each file's name, size and a 4-byte XOR sum. initTrace must run
 * first because every other method writes through the static logger. DeleteFiles, ExtractZip and
 * FileValidityCheck each return a status code, and main runs a step only while the previous step
 * returned 0. The process exit code is the first nonzero status, or 3 when an exception reaches
 * main with no code set yet.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipMicroMain {
	/** ロガー。 */
	protected static Logger logger = null;

	// 定数宣言
	private static final String TRACE_FILE_PATTERN = "%t/UnZipMicroTool%u.%g.log"; // トレースログファイルのパターン名。
	/**
	 * 1024*1024 = 1,048,576 bytes; when a log file reaches this size, FileHandler rotates to the
	 * next generation.
	 */
	private static final int TRACE_FILE_SIZE = 1024*1024;	// トレースログファイルのデフォルトサイズ。ファイルの最大サイズは 1[MB]。
	/**
	 * The %g in the pattern numbers the generations 0 through 9, so at most ten log files are kept
	 * per pattern.
	 */
	private static final int TRACE_FILE_COUNT = 10;			// 保存トレースファイル数
	private static final boolean TRACE_FILE_APPEND = true;	// 終了・開始時に、ログファイルに追記する。
	/**
	 * These codes are passed straight to System.exit in main, so they are the tool's exit
	 * statuses.
	 */
	private static final int RETURN_NORMAL_END = 0;			// 正常終了
	private static final int RETURN_PARAM_ERR = 1;			// パラメータエラー : 引数エラー。
	private static final int RETURN_INVALID_MEDIA = 2;		// メディアエラー : メディアに不備がある。
	private static final int RETURN_INTERNAL_ERR = 3;		// 内部エラー : プログラム内部エラー。
	private static final int RETURN_FILE_ERR = 4;			// ファイルエラー : ファイルの削除・作成の失敗。
	
	/**
	 * The list file is looked for directly inside the work directory, and FileValidityCheck never
	 * checks it against itself.
	 */
	private static final String VALIDITYCHECK_FILE = "MediaFileList.txt"; // ファイル有効性チェック用リストファイル名

	public static void main(String[] args) throws Exception {

		// The value stays 0 until a step reports a failure; the catch block below relies on that
		// to avoid overwriting a code that is already set.
		int retValue = 0;	// 戻り値
		try {
			/* トレースログ初期化 */
			initTrace();
			
		    /************************
		     * パラメータチェック
		     ************************/
			// パラメータチェック
			if (args.length != 2) {
				logger.log(Level.FINE, "[ERROR][main] usage error.");
				// 戻り値:1(パラメータエラー)
				retValue = RETURN_PARAM_ERR;
				// System.exit ends the JVM here, so none of the later checks run after a usage
				// error.
				System.exit(retValue);
			}
			
			// 引数を取得
			String ZipPathName = args[0];
			String OutPutPath = args[1];
			
			// 指定したファイル・ディレクトリが存在しない場合
			File file =	new File(ZipPathName);
			if (!file.exists()) {
				logger.log(Level.FINE, "[ERROR][main] Zip file not found.");
				// 戻り値:1(パラメータエラー)
				retValue = RETURN_PARAM_ERR;
				System.exit(retValue);
			}
			
			file =	new File(OutPutPath);
			if (!file.exists()) {
				logger.log(Level.FINE, "[ERROR][main] output directory not found.");
				// 戻り値:1(パラメータエラー)
				retValue = RETURN_PARAM_ERR;
				System.exit(retValue);
			}
			
			// 50文字を超える場合
			if( (ZipPathName.length() > 50) || (OutPutPath.length() > 50) ) {
				logger.log(Level.FINE, "[ERROR][main] path length exceeds 50 characters.");
				retValue = RETURN_PARAM_ERR;
				System.exit(retValue);
			}
		    
		    
			String FILE_SEPARATOR = System.getProperty("file.separator");
			StringBuffer sb = new StringBuffer();
			logger.log(Level.FINE, "[INFO][main] ZipPathName "+ ZipPathName);
			
			// OutPutPathにworkディレクトリを連結
			if(OutPutPath.endsWith(File.separator) == false) {
				sb.append(OutPutPath);
				sb.append(FILE_SEPARATOR);
				sb.append("work");
				sb.append(FILE_SEPARATOR);
				OutPutPath = sb.toString();
			}else {
				sb.append(OutPutPath);
				sb.append("work");
				sb.append(FILE_SEPARATOR);
				OutPutPath = sb.toString();
			}
			logger.log(Level.FINE, "[INFO][main] OutPutPath " + OutPutPath);
			
		   	/************************
		     * Workディレクトリの物理削除
		     ************************/
			// 既存のWorkフォルダの削除
			retValue = DeleteFiles(new File(OutPutPath), false);

			if(retValue == RETURN_NORMAL_END) {
				/************************
			     * zipファイルの解凍処理
			     ************************/
				retValue = ExtractZip(ZipPathName,OutPutPath);
				
			   	/************************
			     * Workディレクトにファイルチェック処理
			     ************************/
				if(retValue == RETURN_NORMAL_END) {
					retValue = FileValidityCheck(OutPutPath);
				}
			}
		
		} catch (Exception e) {
			// An error code set before the exception is kept; only an unset status becomes 3.
			if(retValue == RETURN_NORMAL_END) {
				retValue = RETURN_INTERNAL_ERR;
			}
			logger.log(Level.FINE, "[ERROR][main] Exception occurred.", e);
		}
		
		logger.log(Level.FINE, String.format("[INFO][main] Ret = %d", retValue));
		System.exit(retValue);
	}
	
	/**
     * トレースログを初期化します。
     *
     * デバックログをファイルに保存するための設定を行う。
     */
	public static void initTrace() {
		try {
			// ロガーの取得
			// 出力可否の切替は、Logger(UnZipMicroMain)のレベルの変更で実施
			// ログ出力をFINE(ログレベルDebug相当)に変更する場合、
			// FileHandler、Loggerの両方をFine以上に変更すること
			logger = Logger.getLogger("UnZipMicroMain");
			// With parent handlers disabled, records go only to the file handler added below and
			// never to the console.
			logger.setUseParentHandlers(false);
			// The logger level is ALL so that FINE records, which is every call in this class,
			// reach the handler.
			logger.setLevel(Level.ALL);
			
			String username = null;
			// The user name is added to the file name only when the separator is "/", so that
			// different users get separate log files.
			if (isLinux()) {
				// Linux環境の場合
				// ログファイル名にLinuxの実行ユーザ名を付加する
				String ExecuteUser = System.getProperty("user.name");
				username = ExecuteUser;
			}
			
			//-----------------------------------------------------
            // トレース・ロギングハンドラの定義
            //-----------------------------------------------------
			// ログ出力するファイルを設定
			//java.util.logging.FileHandler (パターン名, ファイル容量(Byte)上限, 世代管理, Append)
			String pattern = TRACE_FILE_PATTERN;
			if(username != null) {
				// For a user named "svc" the pattern becomes "%t/UnZipMicroTool%u.%g.svc.log",
				// where %t is the temp directory and %u a uniqueness number.
				pattern = "%t/UnZipMicroTool%u.%g." + username + ".log";
			}
			FileHandler fh = new FileHandler(pattern, TRACE_FILE_SIZE, TRACE_FILE_COUNT, TRACE_FILE_APPEND);
			fh.setLevel(Level.ALL);

			// ログにログレベルを表示しないように、個別のログフォーマットを実装
			fh.setFormatter(new TraceFormatter());
			logger.addHandler(fh);

			logger.log(Level.FINE, "[INFO][initTrace] Logger configuration succeeded.");

		} catch (IOException e) {
			// The logger was assigned before the failing step, so this call does not fail; if no
			// handler was attached, the record is dropped and the stack trace below is the only
			// output.
			logger.log(Level.FINE, "[ERROR][initTrace] Exception occurred.", e);
			e.printStackTrace();
		}
	}

	private static boolean isLinux() {
		// Any system whose separator is "/" is treated as Linux, including other Unix-like
		// systems.
		if("/".equals(System.getProperty("file.separator"))) {
			// セパレータが"/"の場合だけ「Linux」とみなし
			return true;
		}
		return false;

	}
	
	
	/**
     * zipファイルを解凍します。
     *
     * 引数
     * @param ZipPathName	解凍するzipファイルのパス
     * @param OutPutPath	解凍先ディレクトリのパス
     * 
     * @return retValue	zipファイルの解凍結果
     */
	public static int ExtractZip(String ZipPathName,String OutPutPath) throws Exception{
		int retValue = RETURN_NORMAL_END;	// 戻り値
		
		// 変数宣言
	    ZipInputStream zis = null;			// 入力zipをZipInputStreamに渡す。
	    ZipEntry ze = null;					// Zip内のファイル名を格納する。
        // The same buffer is reused for every entry; only the first len bytes of each read are
        // written.
        byte[] b = new byte[1024];			// 1024バイトバッファ
        int len = 0;              			// 読み出しバイト数
		
		try {
			// zipファイルをZipInputStreamに入れる。
			zis = new ZipInputStream(new FileInputStream(ZipPathName));

			// 最初のエントリを取得する。
			// エントリが1つ目が存在しない場合
			ze = zis.getNextEntry();

			// A stream that yields no first entry is reported as a media error (2) rather than a
			// file error.
			if (ze == null) {
				logger.log(Level.FINE, "[ERROR][ExtractZip] invalid zip file.");
				// 戻り値:2(メディアエラー)
				retValue = RETURN_INVALID_MEDIA;
				return retValue;
			}

			// 解凍先ディレクトリ外への書き込みを防ぐための基準パス
			String baseDir = new File(OutPutPath).getCanonicalPath() + File.separator;

			// zipの中身をすべて展開させる。
			while(ze != null) {
				String fileName = ze.getName();
			    File outFile = new File(OutPutPath + File.separator + fileName);
			    
			    // TraceLogに各ファイル・ディレクトリ向け出力処理のパスを出力する。
			    logger.log(Level.FINE, "[INFO][ExtractZip] Extract file. (" + outFile.getAbsoluteFile() + ")");

			    // 解凍先ディレクトリ外を指すエントリはエラー
			    if (!outFile.getCanonicalPath().startsWith(baseDir)) {
			    	// Example: with baseDir "/out/work/", entry "../x" resolves to "/out/x", which
			    	// fails the prefix test. The exception is caught below and gives code 4, and
			    	// entries extracted before it stay on disk.
			    	throw new IOException("Entry is outside of the target directory: " + fileName);
			    }

				// ディレクトリは先にフォルダ作成
				if (ze.isDirectory()) {
					// mkdir creates only the last level and its result is ignored; a missing
					// parent is created later by mkdirs for a file entry.
					outFile.mkdir();
				}else {
					// ファイル出力処理
					File dir = new File(outFile.getParent());	// 親フォルダ取得
					// mkdirs creates every missing level, including the work directory itself for
					// the first file.
					dir.mkdirs();	// 親フォルダを階層ごと作成
					
					// zipからストリームの読み出し&ファイアウトプットから読み出したストリームを出力
					FileOutputStream fos = new FileOutputStream(outFile);

					// ファイル出力
					try {
						// read returns data only from the current entry and returns -1 at its end,
						// so the loop stops at the entry boundary.
						while ((len = zis.read(b)) > 0) {
							fos.write(b, 0, len);
						}
					} finally {
						// Each output stream is closed even if reading the entry throws.
						fos.close();
					}
				}
				// 次のファイルを解凍する
				ze = zis.getNextEntry();
			}
			// zipファイルをクローズする。
			zis.closeEntry();
			zis.close();
			
		}catch (Exception e) {
			// Any failure during extraction, including an entry that escapes the target directory,
			// is reported as 4.
			retValue = RETURN_FILE_ERR;
			logger.log(Level.FINE, "[ERROR][ExtractZip] Exception occurred.", e);
		}finally {
			if (zis != null) {
				// An IOException from this close is not caught here; it propagates to main, which
				// turns it into 3.
				zis.close();
			}
		}
		
		logger.log(Level.FINE, String.format("[INFO][ExtractZip] Ret = %d", retValue));
        return retValue;
	}
	
	/**
     * ファイル・ディレクトリを削除します。
     *
     * 引数
     * @param target 削除するfile/Directory
     * @param boolDelete 指定したDir自体の削除有無
     * 
     * @return ファイル・ディレクトリの削除結果
     */
	public static int DeleteFiles(File target, boolean boolDelete) {
		int retDelete = 0;	// 戻り値
		// フォルダあるかないか判定
		if (!target.exists()) {
		    // A missing target counts as success, so a first run with no work directory proceeds.
		    return retDelete;
		}
		
		// 指定したファイルがFileだった場合
		if (target.isFile()) {
			boolean retDeleteFile = target.delete();	// ファイルの削除
			if(retDeleteFile == false) {
				logger.log(Level.FINE, "[ERROR][DeleteFiles] Failed to delete file. (" + target.getName() + ")");
				retDelete = RETURN_FILE_ERR;
				return retDelete;
			}
		}
		
		// 指定したファイルがDirectoryだった場合
		if (target.isDirectory()) {
			File[] list = target.listFiles();
			for (int i = 0; i < list.length; i++) {
				// 再帰呼出
				retDelete = DeleteFiles( list[i], true);
				
				// The first failure stops the walk, so the remaining entries are left undeleted.
				if(retDelete != 0) {
					// 戻り値が0以外(削除失敗)の場合、処理を終了。
					return retDelete;
				}
			}
			
			//　Dir/フォルダの削除有無
			if(boolDelete) {
				boolean retDeleteDir = target.delete();	// ディレクトリの削除
				if(retDeleteDir == false) {
					logger.log(Level.FINE, "[ERROR][DeleteFiles] Failed to delete directory. (" + target.getName() + ")");
					retDelete = RETURN_FILE_ERR;
					return retDelete;
				}
			}
		}
		return retDelete;
	}
	
	/**
     * Workディレクトにファイルチェック処理
     *
     * 引数
     * @param OutPutPath	チェック対象のWorkディレクトリのパス
     * 
     * @return retValue	ファイルチェック結果
     */
	
	public static int FileValidityCheck(String OutPutPath) throws Exception{
		int retValue = RETURN_NORMAL_END;
		
		byte[] ch_sum = new byte[5];
		byte[] temp_data = new byte[1024];
		
		// MediaFileList.txtが存在しない場合
		try {
			// The path is built by plain concatenation, which assumes OutPutPath already ends with
			// a separator.
			File file =	new File(OutPutPath + VALIDITYCHECK_FILE);
			if (!file.exists()) {
				logger.log(Level.FINE, "[ERROR][FileValidityCheck] Media List file not found.");
				// 戻り値:2(メディアエラー)
				retValue = RETURN_INVALID_MEDIA;
				return retValue;
			}
		}catch (Exception e) {
			retValue = RETURN_FILE_ERR;
			logger.log(Level.FINE, "[ERROR][FileValidityCheck] Exception occurred.", e);
			return retValue;
		}
		
		// OutPutPath直下にある全てのフォルダ・ファイルに対してチェック
		try {
			File temp_file =	new File(OutPutPath);
			File[] files = temp_file.listFiles();	// nullだと配列ループできない
			if(files == null) {
				logger.log(Level.FINE, "[ERROR][FileValidityCheck] file not found.");
				// 戻り値:2(メディアエラー)
				retValue = RETURN_INVALID_MEDIA;
				return retValue;
			}
			// Only direct children are checked; directories are skipped, so files inside
			// subdirectories are never compared with the list.
			for(int i = 0; i < files.length; i ++) {
				temp_file = files[i];
				logger.log(Level.FINE, "[INFO][FileValidityCheck] filename = " + temp_file.getName());
				if(temp_file.isDirectory()) {
					logger.log(Level.FINE, "[INFO][FileValidityCheck] " + temp_file.getName() + " is Directory.");
					continue;
				}else {
					
					// ファイル情報が記載されているvalidityCheckFile以外の場合
					if(!temp_file.getName().equals(VALIDITYCHECK_FILE)) {
						String str = null;	// MediaFileList.txtから読み込んだ行を格納する。
						String[] values = null;
						FileReader fr = null;
						BufferedReader br = null;
						// The list file is reopened and read from its first line for every file
						// checked.
						fr = new FileReader(OutPutPath + VALIDITYCHECK_FILE);
						br = new BufferedReader(fr);
						try {
						
						// MediaFileList.txtを1行ずつ読み込む
						while ( (str = br.readLine()) != null) {
							// Each line is expected to hold name,size,sum.
							values = str.split(",");
							
							// "," 区切りでsplitした配列values(ファイル名,ファイルサイズ,sum値)の長さが3でない場合　エラー
							if(values.length == 3 ) {
								String tempValue = values[0];
								
								// ファイル名が一致しない行は読み飛ばす
								if(!temp_file.getName().equals(tempValue)) {
									continue;
								}
								
								logger.log(Level.FINE, "[INFO][FileValidityCheck] file information [" + str + "]");
								
								// A non-numeric size throws NumberFormatException, which the outer
								// catch turns into 4.
								long eFileSize = Long.parseLong(values[1]); 
								logger.log(Level.FINE, String.format("[INFO][FileValidityCheck] filesize = %d", temp_file.length()));

								// ファイルサイズが異なる場合エラー
								if(temp_file.length() != eFileSize) {
									// 戻り値:2(メディアエラー)
									logger.log(Level.FINE, String.format("[ERROR][FileValidityCheck] invalid file size (%s) size(File:%d, FileList:%d).", temp_file.getName(), temp_file.length(), eFileSize));
									retValue = RETURN_INVALID_MEDIA;

								} else {
									// ファイルサイズが同一の場合、SUM値チェックを行う
									String eChecksum = values[2];

									// SUM値計算(4バイト単位のXOR)
									Arrays.fill( ch_sum, (byte)0 );
								    FileInputStream fileIS = new FileInputStream(files[i]);
								    int len = 0;
								    long l_len = 0;
								    while((len = fileIS.read(temp_data)) > 0) {
								    	for(int k = 0; k < len; k ++) {
								    		// Byte n is XORed into slot n % 4. Example: bytes 01
								    		// 02 03 04 05 give slots 01^05=04, 02, 03, 04, so the
								    		// sum is "04020304".
								    		ch_sum[(int)(l_len % 4)] ^= temp_data[k];
								    		l_len ++;
								    	}
								    }
								    fileIS.close();

								    // sum値計算結果
								    String CheckSum = String.format("%02x%02x%02x%02x", (ch_sum[0]&0x00ff),(ch_sum[1]&0x00ff),(ch_sum[2]&0x00ff),(ch_sum[3]&0x00ff) );
								    logger.log(Level.FINE, "[INFO][FileValidityCheck] sum value = " + CheckSum);
								    
								    // Sum値が異なる場合対象ファイル毎にエラー
								    if( !CheckSum.equals(eChecksum) ) {
										logger.log(Level.FINE, String.format("[ERROR][FileValidityCheck] Incorrect SUM value (%s) SUM(FILE:%s, FILELIST:%s).", temp_file.getName(), CheckSum, eChecksum));
										// 戻り値:2(メディアエラー)
										retValue = RETURN_INVALID_MEDIA;
								    }
								    
								}
								// Breaking after the matching line leaves str non-null, so the
								// not-listed check below does not fire.
								break;
								
							}else {
								logger.log(Level.FINE, "[ERROR][FileValidityCheck] Invalid Media List file.");
								// 戻り値:2(メディアエラー)
								retValue = RETURN_INVALID_MEDIA;
								break;
							}
						}
						// ファイル一覧に対象ファイルが記載されていない場合エラー
						if(str == null) {
							logger.log(Level.FINE, "[ERROR][FileValidityCheck] invalid file (" + temp_file.getName() + ").");
							// 戻り値:2(メディアエラー)
							retValue = RETURN_INVALID_MEDIA;
						}
						
						} finally {
							// FileReader/BufferedReaderのクローズ
							br.close();
							fr.close();
						}
						
						// Checking stops at the first file that fails, so later files are not
						// examined.
						if(retValue != 0) {
							// 戻り値が0以外の場合、処理を終了。
							break;
						}
					}else {
						logger.log(Level.FINE, "[INFO][FileValidityCheck] " + temp_file.getName() + " is list file.");
						continue;
					}
				}
			}
		}catch (Exception e) {
			// An I/O error while listing, reading or summing files is reported as 4.
			retValue = RETURN_FILE_ERR;
			logger.log(Level.FINE, "[ERROR][FileValidityCheck] Exception occurred.", e);	
		}
		logger.log(Level.FINE, String.format("[INFO][FileValidityCheck] Ret = %d", retValue));
		return retValue;
		
	}

}
