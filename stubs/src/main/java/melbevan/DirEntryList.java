package melbevan;

import java.util.ArrayList;

// Stand-in for the component library's DirEntryList: the entries of the last Sftp listing.
public class DirEntryList extends ArrayList<DirEntry> {
}
