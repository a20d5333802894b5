/*
 * Holds one entry that was read either from a JSON node or from an XML entry element. The
 * constructor used sets the json flag, and each getter then takes the JSON branch or defers to
 * EntryRecord and the XML loaders. Properties and links are built on first request into cached
 * Vectors. Scanning for links also fills editLink and etag as a side effect, which is why getEtag
 * and getEditLink call getLinks. toAtomXml writes the record as Atom XML: it sorts the flattened
 * properties and lets writePath nest them by their slash-separated names. buildPayload writes the
 * same flat list as JSON.
 */
package LanneDor;

import java.util.Vector;

class DataStoreRecord extends EntryRecord {

    /**
     * Cache of DeviceDfRecord objects; null means not built yet. setContent and setPropertyValue
     * reset it to null so the next getProperties rebuilds it.
     */
    private Vector properties = null;
    /**
     * Cache for getLinks; null means not scanned yet, and only setContent resets it. For JSON
     * records it stays empty, because jsonLinks only sets editLink and etag.
     */
    private Vector links = null;
    /**
     * Null means not looked up yet. getEditLink turns null into "" before it triggers the link
     * scan.
     */
    private String editLink = null;
    /**
     * Each scan assigns an etag only while this is blank, so the first non-blank etag found wins.
     */
    private String etag = null;
    /**
     * Prepended to every property path built by collectJsonProperties and readProperties.
     */
    private String baseUri = null;

    private boolean json = false;
    private JsonNode node = null;

    /**
     * Position of this entry, written in parentheses by indexedUrl.
     */
    private int index = 0;
    private String entitySetName = "";
    /**
     * One of the three METADATA_ constants; only METADATA_FULL changes how getId works.
     */
    private int metadataMode = METADATA_DEFAULT;
    private String url = null;

    /**
     * Values returned by metadataMode(String) and compared in getId.
     */
    private static int METADATA_DEFAULT = 0;
    private static int METADATA_FULL = 1;
    private static int METADATA_NONE = 2;

    private static String TITLE = "title";
    /**
     * Marker that indexedUrl looks for in url and removes.
     */
    private static String METADATA_PREFIX = "$metadata#";
    private static String ODATA_ID = "@odata.id";
    private static String ODATA_TYPE = "@odata.type";
    private static String ODATA_ETAG = "@odata.etag";
    private static String ODATA_EDIT_LINK = "@odata.editLink";
    private static String ODATA_MEDIA_ETAG = "@odata.mediaEtag";
    private static String ODATA_MEDIA_EDIT_LINK = "@odata.mediaEditLink";

    /**
     * JSON constructor: json becomes true, and properties and links stay null until first
     * requested. A null editLink makes getEditLink scan the annotations for it.
     */
    DataStoreRecord(JsonNode node, int index, String entitySetName,
            String baseUri, int metadataMode, String url, String editLink) {
        this.baseUri = baseUri;
        this.node = node;
        this.index = index;
        this.entitySetName = entitySetName;
        this.metadataMode = metadataMode;
        this.url = url;
        this.editLink = editLink;
        this.json = true;
    }

    /**
     * Plain substring tests, with "full" checked first, so a string naming both modes gives
     * METADATA_FULL. Anything else, such as minimal, gives METADATA_DEFAULT. frameType must not be
     * null, because indexOf on null throws.
     */
    public static int metadataMode(String frameType) {
        if (frameType.indexOf("odata.metadata=full") >= 0) {
            return (DataStoreRecord.METADATA_FULL);
        }

        if (frameType.indexOf("odata.metadata=none") >= 0) {
            return (DataStoreRecord.METADATA_NONE);
        } else {
            return (DataStoreRecord.METADATA_DEFAULT);
        }

    }

    public Boolean isJson() {
        return json;
    }

    /**
     * In JSON mode the name is looked up with odataValue, which yields "" when getMember finds no
     * member.
     */
    @Override
    public String getFieldValue(String name) {
        if (json) {
            return (odataValue(name));
        }

        return super.getFieldValue(name);
    }

    @Override
    public String getId() {
        if (json) {
            if (metadataMode == METADATA_FULL) {
                return (odataValue(ODATA_ID));
            } else {
                return (indexedUrl());
            }
        }

        return super.getId();
    }

    @Override
    public String getTitle() {
        if (json) {
            return (odataValue(TITLE));
        }

        return super.getTitle();
    }

    @Override
    public String getEntitySetName() {
        if (json) {
            return (entitySetName);
        }

        return super.getEntitySetName();
    }

    /**
     * JSON type annotations may start with '#'; toAtomXml strips it before writing the category
     * term.
     */
    @Override
    public String getTypeName() {
        if (json) {
            return (odataValue(ODATA_TYPE));
        }

        return super.getTypeName();
    }

    /**
     * Besides returning the links, this is the call that fills editLink and etag.
     */
    public Vector getLinks() {
        if (json) {
            return (jsonLinks());
        } else {
            return (loadXmlLinks());
        }

    }

    public Vector getProperties() {
        if (json) {
            return (jsonProperties());
        } else {
            return (loadXmlProperties());
        }

    }

    /**
     * Built only once per cache reset. When node is null the field stays null and null is
     * returned.
     */
    public Vector jsonProperties() {
        if (properties == null && node != null) {
            properties = new Vector();
            if (node != null) {
                collectJsonProperties(node, "");
            }
        }

        return properties;
    }

    public Vector jsonLinks() {
        if (links == null) {
            links = new Vector();

            if (node != null) {
                JsonNode child = node.getFirstChild();

                while (child != null) {
                    String name = child.getName();
                    String value = child.getValue();

                    // The emptiness check comes first so that charAt(0) is never called on an
                    // empty name.
                    if (!ByteUtils.isEmpty(name)
                            && name.charAt(0) == '@') {
                        if (name.equals(ODATA_EDIT_LINK)) {
                            editLink = value;

                            // The search starts at the edit link member and moves forward through
                            // later siblings only. An @odata.etag placed before @odata.editLink is
                            // not found here; the @odata.etag branch below reads it.
                            String linkEtag = findNodeValue(child, ODATA_ETAG);

                            if (!DeviceLookup.isBlank(linkEtag)
                                    && DeviceLookup.isBlank(etag)) {
                                etag = linkEtag;
                            }

                        } else if (name.equals(ODATA_ETAG)) {
                            if (!DeviceLookup.isBlank(value)
                                    && DeviceLookup.isBlank(etag)) {
                                etag = value;
                            }

                        } else if (name.equals(ODATA_MEDIA_EDIT_LINK)) {
                            // As with the edit link, the media etag is searched only from the
                            // media edit link member forward.
                            String mediaEtag = findNodeValue(child,
                                    ODATA_MEDIA_ETAG);

                            if (!DeviceLookup.isBlank(mediaEtag)
                                    && DeviceLookup.isBlank(etag)) {
                                etag = mediaEtag;
                            }

                        }
                    }

                    child = child.getNextSibling();
                }
            }
        }

        return links;
    }

    /**
     * Starts with current itself, then moves through later siblings and returns the value of the
     * first member whose name equals the given name exactly. Returns null when no member matches.
     */
    private String findNodeValue(JsonNode current, String name) {
        while (current != null) {
            if (current.getName().equals(name)) {
                return (current.getValue());
            }

            current = current.getNextSibling();
        }

        return (null);
    }

    /**
     * Builds the entry URL from the metadata URL by replacing the
     * "$metadata#" part with the entity set and appending the index.
     */
    private String indexedUrl() {
        // Returns "" both when url is empty and when it lacks the marker, so getId never returns
        // null on this path.
        if (ByteUtils.isEmpty(url)) {
            return ("");
        }

        int start = url.indexOf(METADATA_PREFIX);

        if (start < 0) {
            return ("");
        }

        // The search starts at the marker, so it finds the first '/' after the entity set name,
        // and any trailing segment is kept after the parentheses. Example: url
        // "svc/$metadata#Products" with index 3 has no later '/', so end is the length and the
        // result is "svc/Products(3)".
        int end = url.indexOf('/', start);

        if (end < 0) {
            end = url.length();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(url.substring(0, start));
        builder.append(url.substring(start
                + METADATA_PREFIX.length(), end));
        builder.append('(');
        builder.append(index);
        builder.append(')');
        builder.append(url.substring(end));
        return (builder.toString());
    }

    /**
     * Reads only direct members of node, which must be set, and maps a missing member to "".
     */
    private String odataValue(String name) {
        JsonNode member = node.getMember(name);

        if (member == null) {
            return ("");
        } else {
            return (member.getValue());
        }

    }

    private void collectJsonProperties(JsonNode current, String path) {
        if (current == null) {
            return;
        }

        int arrayIndex = 0;
        String prefix = path;

        // The top-level call has an empty path, so top-level names get no prefix. For a node of
        // type 1, children are numbered instead. Example: three leaf children under path "Tags"
        // get prefixes "Tags/[1]", "Tags/[2]" and "Tags/[3]", each followed directly by the
        // child's name.
        if (!DeviceLookup.isBlank(prefix)) {
            if (current.getType() == 1) {
                prefix = prefix + "/[" + ++arrayIndex + "]";
            } else if (!path.endsWith("/")) {
                prefix = prefix + "/";
            }
        }

        current = current.getFirstChild();

        String annotatedName = null;
        String annotatedType = null;
        String typeName = null;

        while (current != null) {
            if (current.getChildCount() > 0) {
                collectJsonProperties(current, prefix + current.getName());
            } else {
                String name = current.getName();

                if (!ByteUtils.isEmpty(name) && name.charAt(0) == '@') {
                    // Annotation members leave through continue, which skips the index advance at
                    // the bottom of the loop, so they do not use up an array position.
                    current = current.getNextSibling();
                    continue;
                }

                int at = (name.indexOf('@'));

                // "Name@odata.type" annotates the type of the following "Name" value
                if (at > 0) {
                    // Only an @odata.type suffix is remembered; a member with any other suffix is
                    // dropped.
                    if (name.substring(at).equals(ODATA_TYPE)) {
                        annotatedName = name.substring(0, at);
                        annotatedType = current.getValue();
                    }

                    current = current.getNextSibling();
                    continue;
                }

                // The remembered annotation waits for the next sibling with exactly that name, and
                // a newer @odata.type annotation replaces it. A leading '#' is removed, so
                // "#Edm.Decimal" becomes "Edm.Decimal".
                if (annotatedName != null && name.equals(annotatedName)) {
                    typeName = annotatedType;

                    if (typeName.startsWith("#")) {
                        typeName = typeName.substring(1);
                    }

                    // Cleared so the annotation types only one member.
                    annotatedName = null;
                    annotatedType = null;
                } else {
                    // Without an annotation, node type 3 is typed "Edm.Int32", type 4 is typed
                    // "Edm.Boolean", and all others are left untyped.
                    switch (current.getType()) {
                        case 3:
                            typeName = "Edm.Int32";
                            break;

                        case 4:
                            typeName = "Edm.Boolean";
                            break;

                        default:
                            typeName = null;
                            break;
                    }

                }

                String value = current.getValue();

                DeviceDfRecord property = new DeviceDfRecord();
                property.setName(prefix + name);
                property.setValue(value);
                // setValue already sets the null flag for a blank value. This later call overrides
                // it, so only a value reading "null" ends up null, and setNull(true) then blanks
                // the value.
                property.setNull(DeviceLookup.sameText(value, "null"));
                property.setType(typeName);
                property.setPath(baseUri + prefix + name);
                property.setAttributes(null);
                properties.add(property);
            }

            if (arrayIndex > 0) {
                prefix = path + "/[" + ++arrayIndex + "]";
            }

            current = current.getNextSibling();
        }

    }

    DataStoreRecord() {
    }

    /**
     * Creates a new DataStoreRecord with the specified element.
     *
     */
    DataStoreRecord(XmlElement entry, XmlElement feed,
            int kind, String source, String baseUri) {
        super(entry, feed, kind, source);
        this.baseUri = baseUri;
    }

    /**
     * Returns the etag for this record.
     */
    public String getEtag() {
        // etag is set to "" before the scan so that the scan's blank checks accept the first etag
        // found. getLinks scans only while links is null; after a cached scan, a null etag becomes
        // "" without a new search.
        if (etag == null) {
            etag = "";
            getLinks();
        }

        return (etag);
    }

    /**
     * Sets the etag for this record.
     */
    public void setEtag(String value) {
        // Passing null makes the next getEtag run the lookup again.
        etag = value;
    }

    /**
     * Returns the edit link for this record.
     */
    public String getEditLink() {
        // Same lookup rule as getEtag: editLink is filled only by a scan that runs while links is
        // null.
        if (editLink == null) {
            editLink = "";
            getLinks();
        }

        return (editLink);
    }

    /**
     * Sets the content for this record.
     */
    @Override
    public void setContent(String content) {
        // Both caches are dropped so that they are rebuilt from the new content. etag and editLink
        // are not reset and keep their earlier values.
        super.setContent(content);
        properties = null;
        links = null;
    }

    /**
     * Gets the author: 0 for "name <email>", 1 for the name, 2 for the email.
     */
    public String getAuthor(int part) {
        // Example: name "Ops" with email "ops" gives "Ops <ops>". A blank name with an email gives
        // " <ops>" with a leading space. Part numbers other than 0, 1 and 2 give "".
        if (part == 0) {
            String text = "";
            String name = getAuthorName();
            String email = getAuthorEmail();

            if (!DeviceLookup.isBlank(name)) {
                text = text + name;
            }

            if (!DeviceLookup.isBlank(email)) {
                text = text + " <";
                text = text + email;
                text = text + ">";
            }

            return (text);
        } else if (part == 1) {
            return (getAuthorName());
        } else if (part == 2) {
            return (getAuthorEmail());
        }

        return ("");
    }

    /**
     * Sets the author for this record.
     */
    public void setAuthor(int part, String value) {
        // Inverse of getAuthor(0): " <" marks the end of the name and the first '>' ends the
        // email, so "Ops <ops>" splits into "Ops" and "ops". value must not be null. A '>' that
        // appears before " <" makes substring throw StringIndexOutOfBoundsException.
        if (part == 0) {
            int open = value.indexOf(" <");
            int close = value.indexOf(">");

            // Without both markers the whole text becomes the name and the email is cleared.
            if (open == -1 || close == -1) {
                setAuthorName(value);
                setAuthorEmail("");
            } else {
                setAuthorName(value.substring(0, open));
                setAuthorEmail(value.substring(open + 2, close));
            }

        } else if (part == 1) {
            setAuthorName(value);
        } else if (part == 2) {
            setAuthorEmail(value);
        }

    }

    /**
     * Gets the links stored with this record.
     */
    public Vector loadXmlLinks() {
        if (links == null) {
            links = new Vector();

            if (element != null) {
                XmlElement child = element.getFirstChild();

                while (child != null) {
                    if (DeviceLookup.sameText("link", child.getLocalName())) {
                        String rel = attrValue(child, "rel");
                        String href = attrValue(child, "href");

                        if (rel != null) {
                            if (rel.startsWith("http://schemas.microsoft.com")) {
                                Device link = new
                                        Device(attrValue(child,
                                        "title"), href, rel);
                                links.add(link);
                            } else if (rel.equals("edit")) {
                                editLink = href;
                                String linkEtag = attrValue(child,
                                        "etag");

                                if (!DeviceLookup.isBlank(linkEtag)
                                        && DeviceLookup.isBlank(etag)) {
                                    etag = attrValue(child, "etag");
                                }

                            } else if (rel.equals("edit-media")) {
                                String mediaEtag = attrValue(child,
                                        "etag");

                                if (!DeviceLookup.isBlank(mediaEtag)
                                        && DeviceLookup.isBlank(etag)) {
                                    etag = attrValue(child, "etag");
                                }

                            }
                        }
                    }

                    child = child.getNextSibling();
                }

            }
        }

        return (links);
    }

    /**
     * Each property becomes a JsonField carrying its slash-joined name, its value and getKind. The
     * kind is 3 for numeric types, 4 for Boolean and 2 otherwise, so the payload is flat, not
     * nested.
     */
    public byte[] buildPayload() {
        JsonWriter writer = new JsonWriter();
        getProperties();

        Vector fields = new Vector();

        for (int i = 0; i < properties.size(); i++) {
            DeviceDfRecord property = (DeviceDfRecord) properties.get(i);
            JsonField field = new JsonField(property.getName(), property
                    .getValue(), property.getKind());
            fields.add(field);
        }

        return (writer.write(fields));
    }

    /**
     * Converts the record into an ATOM XML format packet.
     */
    public byte[] toAtomXml(Vector namespaces, boolean includeLinks, int version) {
        XmlWriter xml = new XmlWriter(null, new Object());
        xml.setIndent(" ");

        String dataUri = dataNs(version);
        String metadataUri = metadataNs(version);

        // A list that is passed in empty is filled in place, so the caller's Vector ends up
        // holding the three defaults.
        if (namespaces == null) {
            namespaces = new Vector();
        }

        if (namespaces.size() <= 0) {
            namespaces.add(new XmlNamespace(
                    "http://www.w3.org/2005/Atom", ""));
            // Version 2 selects the OASIS data and metadata namespaces, and other versions the
            // older ones, so prefixes match the same set used by writePath and schemeNs.
            namespaces.add(new XmlNamespace(dataUri, "d"));
            namespaces.add(new XmlNamespace(metadataUri, "m"));
        }

        String atomPrefix = "";
        String dataPrefix = "";
        String metadataPrefix = "";

        xml.writeDeclaration("1.0", true, true);

        // element must be set. A blank namespace is written back onto the element itself, not just
        // onto the output.
        if (DeviceLookup.isBlank(element.getNamespace())) {
            element.setNamespace("http://www.w3.org/2005/Atom");
        }

        xml.startElement(element.getQualifiedName(),
                element.getNamespace());

        // Each namespace is declared as xmlns or xmlns:prefix, and its prefix is remembered by URI
        // so the later elements use it. A URI matching none of the three is declared but not used
        // for any element.
        for (int i = 0; i < namespaces.size(); i++) {
            XmlNamespace namespace = (XmlNamespace) namespaces.get(i);
            String attribute = "xmlns";

            if (!DeviceLookup.isBlank(namespace.getPrefix())) {
                attribute = attribute + ":" + namespace.getPrefix();
            }

            xml.writeAttribute(attribute, "", namespace.getUri());

            if (DeviceLookup.sameText(namespace.getUri(),
                    "http://www.w3.org/2005/Atom")) {
                atomPrefix = namespace.getPrefix();
            } else if (DeviceLookup.sameText(namespace.getUri(), dataUri)) {
                dataPrefix = namespace.getPrefix();
            } else if (DeviceLookup.sameText(namespace.getUri(), metadataUri)) {
                metadataPrefix = namespace.getPrefix();
            }
        }

        // A blank prefix stays "", so those elements are written unqualified in the default
        // namespace.
        if (!DeviceLookup.isBlank(atomPrefix)) {
            atomPrefix = atomPrefix + ":";
        }

        if (!DeviceLookup.isBlank(dataPrefix)) {
            dataPrefix = dataPrefix + ":";
        }

        if (!DeviceLookup.isBlank(metadataPrefix)) {
            metadataPrefix = metadataPrefix + ":";
        }

        String id = getId();

        if (!DeviceLookup.isBlank(id)) {
            xml.writeElement(atomPrefix + "id",
                    "http://www.w3.org/2005/Atom", id);
        }

        // The title element is always written, even when the title is empty.
        xml.startElement(atomPrefix + "title",
                "http://www.w3.org/2005/Atom");
        xml.writeAttribute("type", "http://www.w3.org/2005/Atom",
                "text");
        xml.writeText(getTitle());
        xml.endElement();

        String summary = getSummary();

        if (!DeviceLookup.isBlank(summary)) {
            xml.startElement(atomPrefix + "summary",
                    "http://www.w3.org/2005/Atom");
            xml.writeAttribute("type", "http://www.w3.org/2005/Atom",
                    "text");
            xml.writeText(summary);
            xml.endElement();
        }

        String email = getAuthorEmail();
        // The author element and its name are always written; email only when it is non-blank.
        xml.startElement(atomPrefix + "author",
                "http://www.w3.org/2005/Atom");
        xml.writeElement(atomPrefix + "name",
                "http://www.w3.org/2005/Atom",
                getAuthorName());

        if (!DeviceLookup.isBlank(email)) {
            xml.writeElement(atomPrefix + "email",
                    "http://www.w3.org/2005/Atom",
                    email);
        }

        xml.endElement();

        // Every entry must be a Device because of the cast. For JSON records the list is empty, so
        // no link elements appear.
        if (includeLinks) {
            Vector linkList = getLinks();
            int i = 0;

            while (i < linkList.size()) {
                Device link = (Device) linkList.get(i);
                xml.startElement(atomPrefix + "link",
                        "http://www.w3.org/2005/Atom");
                xml.writeAttribute("rel", "http://www.w3.org/2005/Atom", link
                        .getRel());
                xml.writeAttribute("title",
                        "http://www.w3.org/2005/Atom", link
                        .getTitle());
                xml.writeAttribute("href",
                        "http://www.w3.org/2005/Atom", link
                        .getHref());
                xml.writeAttribute("type",
                        "http://www.w3.org/2005/Atom",
                        "application/atom+xml;type=entry");
                xml.endElement();
                ++i;
            }

        }

        String term = getTypeName();

        // The leading '#' of a JSON type annotation is dropped, so "#NS.Product" becomes term
        // "NS.Product".
        if (!DeviceLookup.isBlank(term) && term.charAt(0) == '#') {
            term = term.substring(1);
        }

        if (!DeviceLookup.isBlank(term)) {
            xml.startElement(atomPrefix + "category",
                    "http://www.w3.org/2005/Atom");
            xml.writeAttribute("term", "http://www.w3.org/2005/Atom", term);
            xml.writeAttribute("scheme",
                    "http://www.w3.org/2005/Atom", schemeNs(
                    version));
            xml.endElement();
        }

        xml.startElement(atomPrefix + "content", "http://www.w3.org/2005/Atom");
        xml.writeAttribute("type", "http://www.w3.org/2005/Atom", "application/xml");
        xml.startElement(metadataPrefix + "properties", metadataUri);

        // Called for its side effect of filling the properties field, which is read directly
        // below.
        getProperties();

        if (properties.size() > 0) {
            // Sorting in place puts names that share a leading path next to each other, so
            // writePath can reuse open elements. Example: "A/x", "B", "A/y" sort to "A/x", "A/y",
            // "B" and produce one A element that contains x and y, followed by B.
            sortProperties(properties);

            Vector openElements = new Vector();

            for (int i = 0; i < properties.size(); i++) {
                DeviceDfRecord property = (DeviceDfRecord) properties.get(i);
                // The leaf element is left open so that the type attribute, the null attribute and
                // the text go into it; the next writePath call or the loop below closes it.
                writePath(xml, dataPrefix, property.getName(), openElements, version);
                String type = property.getType();

                if (!DeviceLookup.isBlank(type)) {
                    xml.writeAttribute(metadataPrefix
                            + "type", metadataUri, type);
                }

                if (property.isNull()) {
                    xml.writeAttribute(metadataPrefix
                            + "null", metadataUri, "true");
                } else {
                    xml.writeText(property.getValue());
                }

            }

            // Closes the elements the last property left open, innermost first.
            while (openElements.size() > 0) {
                xml.endElement();
                openElements.removeElementAt(openElements.
                        size() - 1);
            }

        }

        // These close, in order, properties, content and the root entry element.
        xml.endElement();
        xml.endElement();
        xml.endElement();
        return xml.toBytes();
    }

    /**
     * Closes the elements of the previous path that the new one does not
     * share and opens the remaining parts of the new path.
     */
    private void writePath(XmlWriter xml,
            String prefix, String name, Vector openElements,
            int version) {
        // An empty name throws CalendarException 906 before anything is written.
        if (DeviceLookup.isBlank(name)) {
            throw new CalendarException(906,
                    "Name cannot be empty.");
        }

        String[] parts = ByteUtils.split(name, "/");
        int shared = 0;

        // Counts how many leading path parts match the stack of open elements, comparing with
        // sameText.
        while (shared < openElements.size() && shared < parts.length && DeviceLookup.sameText(
                parts[shared], (String) openElements.get(shared))) {
            ++shared;
        }

        // Example: with [A, x] open and name "A/y", shared is 1, so x is closed here and y is
        // opened below, leaving [A, y].
        while (openElements.size() > shared) {
            xml.endElement();
            openElements.removeElementAt(openElements.
                    size() - 1);
        }

        while (shared < parts.length) {
            xml.startElement(prefix + parts[shared], dataNs(
                    version));
            openElements.add(parts[shared]);
            ++shared;
        }

    }

    /**
     * Bubble sort in place by name, using String.compareTo. Each pass carries the smallest
     * remaining name down to position i, and the sort stops after a pass with no swap. An element
     * moves only past a strictly larger name, so equal names keep their order.
     */
    private void sortProperties(Vector list) {
        if (list == null || list.size() <= 1) {
            return;
        }

        int last = list.size() - 1;
        int count = 0;

        for (int i = 0; i < last; ++i) {
            boolean swapped = false;

            for (int j = last; j > i; --j) {
                String current = ((DeviceDfRecord) list.
                        get(j)).getName();
                String previous = ((DeviceDfRecord) list.
                        get(j - 1)).getName();

                if (current.compareTo(previous) < 0) {
                    Object moved = list.get(j);
                    list.removeElementAt(j);
                    list.insertElementAt(moved, j - 1);
                    swapped = true;
                }
            }

            if (!swapped) {
                break;
            }
        }

    }

    @Override
    public void setPropertyValue(String path, String value) {
        // In JSON mode the slash path is walked from the entry node, and any missing child is
        // created on the way. Example: "Address/City" reuses or adds Address, then City, and sets
        // the value on City. node must be set.
        if (json) {
            String[] parts = ByteUtils.split(path, "/");
            JsonNode target = node;

            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];

                if (target.getChild(part) != null) {
                    target = target.getChild(part);
                } else {
                    JsonNode created = new JsonNode();
                    created.setName(part);
                    target.addChild(created);
                    target = target.getChild(part);
                }
            }

            target.setValue(value);
            modified = true;
        } else {
            super.setPropertyValue(path, value);
        }

        // Cleared in both modes so that the next getProperties reflects the change.
        properties = null;
    }

    /**
     * Loads the content for this record.
     */
    public Vector loadXmlProperties() {
        // Returns null when element is null. Otherwise it scans the direct children and reads
        // properties from the first matching content or properties element, then stops.
        if (properties == null && element != null) {
            properties = new Vector();

            if (element != null) {
                XmlElement child = element.getFirstChild();

                while (child != null) {
                    // A content child is used only when the content kind is 3; otherwise it is
                    // passed over and the scan keeps looking for a properties element.
                    if (DeviceLookup.sameText("content", child.getLocalName())
                            && getContentKind() == 3) {
                        XmlElement content = child.getChild("properties");
                        readProperties(content, "", "/content/properties/");
                        break;
                    } else if (DeviceLookup.sameText("properties", child
                            .getLocalName())) {
                        readProperties(child, "", "/properties/");
                        break;
                    }

                    child = child.getNextSibling();
                }

            }
        }

        return (properties);
    }

    /**
     * Flattens nested XML like collectJsonProperties does for JSON. Example: Address containing
     * City under content gives the name "Address/City" and the path baseUri +
     * "/content/properties/Address/City".
     */
    private void readProperties(XmlElement parent, String path,
            String root) {
        if (parent == null) {
            return;
        }

        if (!DeviceLookup.isBlank(path) && !path.endsWith("/")) {
            path = path + "/";
        }

        XmlElement child = parent.getFirstChild();

        while (child != null) {
            if (child.getChildCount() > 0) {
                readProperties(child, path + child.getLocalName(), root);
            } else {
                DeviceDfRecord property = new DeviceDfRecord();
                property.setName(path + child.getLocalName());
                property.setType(attrValue(child, "type"));
                property.setValue(child.getText());
                // Called after setValue, so the null attribute, not the blankness of the text,
                // decides the null flag; true also empties the value.
                property.setNull(DeviceLookup.sameText(attrValue(child,
                        "null"), "true"));
                property.setAttributes(attrString(child));
                property.setPath(baseUri + root + path
                        + child.getLocalName());
                properties.add(property);
            }

            child = child.getNextSibling();
        }

    }

    /**
     * Maps a missing attribute to "", so callers can test with isBlank without a null case.
     */
    private String attrValue(XmlElement source, String name) {
        XmlAttribute attribute = findAttribute(source.attributes,
                name);

        if (attribute == null) {
            return ("");
        }

        return attribute.getValue();
    }

    /**
     * Example: attributes type and null give 'type="Edm.Int32" null="false"'. The trailing space
     * is trimmed, and an element without attributes gives "".
     */
    private String attrString(XmlElement source) {
        String text = "";

        for (int i = 0; i < source.attributes.size(); ++i) {
            XmlAttribute attribute = (XmlAttribute) source.attributes
                    .elementAt(i);
            text = text + attribute.getName() + "=\"" + attribute
                    .getValue() + "\" ";
        }

        return text.trim();
    }

    /**
     * Version 2 gives the OASIS URI and any other number the older dataservices URI; metadataNs
     * and schemeNs below follow the same rule.
     */
    private String dataNs(int version) {
        if (version == 2) {
            return ("http://docs.oasis-open.org/odata/ns/data");
        }

        return (
                "http://schemas.microsoft.com/ado/2007/08/dataservices");
    }

    private String metadataNs(int version) {
        if (version == 2) {
            return (
                    "http://docs.oasis-open.org/odata/ns/metadata");
        }

        return (
                "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
    }

    private String schemeNs(int version) {
        if (version == 2) {
            return ("http://docs.oasis-open.org/odata/ns/scheme");
        }

        return (
                "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme");
    }

}
