package hds.hitrack.dfmon;

/** A CSV file (see CsvFile) under the name the loggers use. */
final class CsvWriter extends CsvFile
{
	CsvWriter(String fileName)
	{
		super(fileName);
	}
}
