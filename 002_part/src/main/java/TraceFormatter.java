/*
 * Formats records for java.util.logging, with one SimpleDateFormat building every timestamp.
 */
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * トレースログのフォーマット。
 *
 * ログレベルを表示せず、日時とメッセージ(例外があればそのスタックトレース)を1行ずつ出力する。
 */
public class TraceFormatter extends Formatter {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * Synchronized because SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(record.getMillis())));
		sb.append(' ');
		// formatMessage fills in the record's parameters before the text is appended.
		sb.append(formatMessage(record));
		sb.append(System.lineSeparator());
		// The printed trace ends its own lines, so nothing more is appended after it.
		if (record.getThrown() != null) {
			java.io.StringWriter sw = new java.io.StringWriter();
			record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
