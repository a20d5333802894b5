HTTP/1.1 200 OK
Content-Type: text/xml

<?xml version="1.0"?>
<methodResponse><params><param><value><struct><member><name>header</name><value><struct><member><name>IFversion</name><value><string>01-00</string></value></member><member><name>commandVersion</name><value><string>01-00</string></value></member><member><name>sequenceNumber</name><value><i4>1</i4></value></member><member><name>returnCode</name><value><i4>0</i4></value></member></struct></value></member><member><name>params</name><value><struct><member><name>sessionID</name><value><base64>c2Vzc2lvbi01MDA=</base64></value></member></struct></value></member></struct></value></param></params></methodResponse>
