/*
 * Keeps one named call-home profile as a persistent record of type 'W' with nine fields, and maps
 * incoming paths onto those fields. Its nodes hang off arc 1 of CallHomeConfig.baseNode.
 * storeValue encodes the profile name once as a length-prefixed suffix and matches paths against
 * alertNodes with that suffix to pick a field. decodeName reads a name back out of a path. A
 * loaded entry looks up its parent through the stored parent address and attaches itself in
 * onLoaded.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class ProfileEntry extends DataObject
{
	private static final int DEFAULT_PORT = 27000;
	
	private static int FIELD_PARENT = 0;
	private static int FIELD_NAME = 1;
	private static int FIELD_FORMAT = 2;
	private static int FIELD_MAX_SIZE = 3;
	private static int FIELD_METHOD = 4;
	private static int FIELD_MSG_LEVEL = 5;
	private static int FIELD_ALERT_GROUPS = 6;
	private static int FIELD_ACTIVE = 7;
	private static int FIELD_HI_MAX_SIZE = 8;
	private static int FIELD_LAST_INDEX = 9;

	private static final String[] FORMAT_NAMES =
	{ null, "XML", "Full Text", "Short Text" };
	private static final String[] METHOD_NAMES =
	{ null, "Email", "FTP", "HTTP", "Email and HTTP" };
	private static final String[] MSG_LEVEL_NAMES =
	{ null, "Debug", "Normal", "Notification", "Warning",
		"Minor", "Major", "Critical", "Fatal", "Disaster",
		"Catastrophic" };
		
	/**
	 * Reading CallHomeConfig.baseNode runs CallHomeConfig's static block first, so the parent node
	 * exists before this node is built.
	 */
	private static RevisionRange baseNode = new RevisionRangeFactory(
		CallHomeConfig.baseNode, 1);
	
	private static RevisionRange
		formatNode, methodNode, msgLevelNode, emailAlertNode,
		minorNode, majorNode, criticalNode, fatalNode, disasterNode, catastropheNode,
		activeNode, rootNode;
	
	private static RevisionRange[] alertNodes;
	
	private int index;
	
	private int[] namePath;
	
	static
	{
		// rootNode is assigned twice; its final value is the arc 4 node under emailAlertNode.
		rootNode = new RevisionRangeImpl(baseNode, 1, 1);
		formatNode = new RevisionRangeImpl(baseNode, 2, 2);
		methodNode = new RevisionRangeImpl(baseNode, 3, 3);
		msgLevelNode = new RevisionRangeImpl(baseNode, 4, 4);
		emailAlertNode = new RevisionRangeFactory(baseNode, 5);
		minorNode = new RevisionRangeImpl(baseNode, 6, 5);
		majorNode = new RevisionRangeImpl(baseNode, 7, 6);
		criticalNode = new RevisionRangeImpl(baseNode, 8, 7);
		fatalNode = new RevisionRangeImpl(baseNode, 9, 8);
		disasterNode = new RevisionRange(emailAlertNode, 1);
		catastropheNode = new RevisionRange(emailAlertNode, 2);
		activeNode = new RevisionRange(emailAlertNode, 3);
		rootNode = new RevisionRange(emailAlertNode, 4);
		// Seven entries. Each third argument is the fields index chosen on a match: arcs 2 to 4
		// give 2 to 4, and arcs 6 to 9 give 5 to 8.
		alertNodes = new RevisionRange[]
		{
			formatNode,
			methodNode,
			msgLevelNode,
			minorNode,
			majorNode,
			criticalNode,
			fatalNode,
		};
	}
	
	/***
	 * Construct an instance.
	 */
	private ProfileEntry(String newName, CiscoSys chs)
	{
		super('W');
		this.initFields();
		this.parent = chs;
		// The name is set before writeRecord, so the first stored record already carries it.
		this.fields[FIELD_NAME].setValue(newName);

		synchronized (DataStore.lock)
		{
			position =
					DataStore.findSpace(entryType);
			DataStore.writeRecord(this);
		}
	}
	
	private ProfileEntry(RandomAccessFile fund) throws IOException
	{
		super('W');
		this.initFields();
		// Loading constructor. The parent is resolved later, in onLoaded.
		FieldSet.readFields(fields, fund);
	}
	
	private void initFields()
	{
		// FIELD_LAST_INDEX is 9, so slots 0 to 8 exist, and every one is filled below.
		this.fields = new FieldSet[FIELD_LAST_INDEX];
		this.fields[FIELD_PARENT] = new ParentAddressField("Parent");
		this.fields[FIELD_NAME] = new TextField("Name", 32);
		this.fields[FIELD_FORMAT] = new EnumField("Format", FORMAT_NAMES);
		this.fields[FIELD_MAX_SIZE] = new IndexField("Max Size");
		this.fields[FIELD_METHOD] = new EnumField("Method", METHOD_NAMES);
		this.fields[FIELD_MSG_LEVEL] = new EnumField("Msg Level", MSG_LEVEL_NAMES);
		this.fields[FIELD_ALERT_GROUPS] = new IdField("Alert Groups", 16);
		this.fields[FIELD_ACTIVE] = new EnumField("Active",
				Sensor.BOOL_STRINGS);
		this.fields[FIELD_HI_MAX_SIZE] = new ParentAddressField("Hi Max Size");
	}
	
	private byte[] getAlertGroupBytes()
	{
		return ((IdField) this.fields[FIELD_ALERT_GROUPS]).getData();
	}
	
	@Override
	final int[] getFieldIndexes()
	{
		int[] result = 
		{ -1 };
		return result;
	}
	
	private int[] getNamePath()
	{
		return this.namePath;
	}
	
	/**
	 * Checks the path layout: the base arcs, then a length n, then exactly n character codes.
	 * Example: with indexOfLength 14 and path[14] equal to 3, the path must have 18 arcs, and arcs
	 * 15 to 17 become the three characters. Every failure returns text that starts with "!".
	 */
	private static String decodeName(int[] path)
	{
		if (!baseNode.matchesPath(path))
			return "! Invalid Path";

		int indexOfLength = baseNode.getDepth() + 1;
		if (indexOfLength >= path.length)
			return "! Invalid Length: " + indexOfLength + "/" + path.length;
		
		int passthroughLength = path[indexOfLength];
		if (passthroughLength + 1 + indexOfLength != path.length)
			return "! Invalid Posn: [" + indexOfLength + "] " + passthroughLength
					+ "/" + path.length;

		// the characters follow the length prefix
		StringBuilder str = new StringBuilder(passthroughLength);
		for (int i = indexOfLength + 1; i < path.length; i++)
			str.append((char) path[i]);
		return str.toString();
	}
	
	@Override
	final void onLoaded()
	{
		// Finds the parent from the address in the Parent field and casts it, then registers this
		// entry in the parent's slot given by slotIndex.
		this.parent =
			(CiscoSys) DataStore.getSpecific2(
					this.fields[FIELD_PARENT].getValue());		
		this.parent.attachChild(this.slotIndex, this);
	}
	
	@Override
	final String toXml()
	{
		return null;
	}
	
	@Override
	final byte[] getRawData()
	{
		return null;
	}
	
	private boolean storeValue(int[] path, String data)
	{
		// the instance suffix is the length-prefixed profile name
		if (namePath == null)
		{
			String nameValue = this.fields[FIELD_NAME].toString();
			
			namePath = new int[nameValue.length() + 1];
			namePath[0] = nameValue.length();
			for (int i = 0; i < nameValue.length(); i++)
				namePath[i + 1] = nameValue.charAt(i);
		}
		
		int fieldIndex =
			RevisionRange.findInstanceIn(path, alertNodes, namePath);
		
		if (fieldIndex >= 0)
		{
			this.dirty = true;

			this.fields[fieldIndex].setValue(data);
			// Returns false when the index equals the instance of alertNodes[6]; any other matched
			// field returns true.
			if (fieldIndex != alertNodes[FIELD_ALERT_GROUPS].getInstance())
				return true;
			else
				return false;
		}
		else
		{
			// An unmatched path is logged only when configuration flag 64 is set. It returns false
			// without marking the entry dirty.
			if (ConfigManager.hasFlags(64))
				Logger.log(27611,
					"CiscoCHProfile.store() ILLEGAL INDEX: " + fieldIndex);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
	{
		// "Profile" is joined to the name field's text with no separator.
		return "Profile" + this.fields[FIELD_NAME];
	}
}
