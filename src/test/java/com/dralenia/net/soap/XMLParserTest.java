package com.dralenia.net.soap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralenia.iface.AokType;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.iface.Xu2RType;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class XMLParserTest {

    private static final String RESPONSE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">\n"
            + "  <soapenv:Header/>\n"
            + "  <soapenv:Body>\n"
            + "    <ns1:response xmlns:ns1='http://iface.dralenia.com'>\n"
            + "      <version>1.9</version>\n"
            + "      <authId>AQID</authId>\n"
            + "      <aok>\n"
            + "        <returnStatus>CC_OUR</returnStatus>\n"
            + "        <peigReturnName>https://localhost/done?a=1&amp;b=&lt;&#50;&#x3e;</peigReturnName>\n"
            + "        <!-- signature -->\n"
            + "        <sY><![CDATA[BAUG]]></sY>\n"
            + "      </aok>\n"
            + "    </ns1:response>\n"
            + "  </soapenv:Body>\n"
            + "</soapenv:Envelope>\n";

    private static SOAPElement parse(String text) throws IOException {
        return new SOAPElement(new XMLParser().parse(new StringReader(text)));
    }

    @Test
    public void serverResponseIsReadByTagName() throws IOException {
        SOAPElement envelope = parse(RESPONSE);

        assertEquals("soapenv:Envelope", envelope.getTagName());
        assertEquals(SOAPConstants.NS_SOAP_ENVELOPE, envelope.getAttributes().get("xmlns:soapenv"));
        assertEquals("1.9", envelope.getElementTextValue("version"));
        assertArrayEquals(new byte[] {1, 2, 3}, envelope.getElementByteArrayValue("authId"));

        AokType aok = new AokType();
        aok.deserialize(envelope.getElementByTagName("aok"));
        assertEquals("CC_OUR", aok.getReturnStatus());
        assertEquals("https://localhost/done?a=1&b=<2>", aok.getPeigReturnName());
        assertArrayEquals(new byte[] {4, 5, 6}, aok.getSY());
    }

    @Test
    public void requestWrittenAsSentIsParsedBack() throws IOException {
        Iu1RType iu1r = new Iu1RType();
        iu1r.setStatusPeig("OK");
        iu1r.setUid(new byte[] {9, 8, 7, 6});
        iu1r.setPeigInputType("QR");
        PubKeyType dhpuk1 = new PubKeyType();
        dhpuk1.setKeyValue(new byte[] {-1, 0, 1});
        iu1r.setDhpuk1(dhpuk1);
        SOAPEnvelope envelope = new SOAPEnvelope();
        SOAPBody body = new SOAPBody();
        body.addChild(iu1r.serialize("iu1r"));
        envelope.setsBody(body);
        String text = SOAPUtils.elementToString(envelope.getSOAPEnvelopeElement());

        Iu1RType parsed = new Iu1RType();
        parsed.deserialize(parse(text).getElementByTagName("iu1r"));

        assertEquals("OK", parsed.getStatusPeig());
        assertArrayEquals(new byte[] {9, 8, 7, 6}, parsed.getUid());
        assertEquals("QR", parsed.getPeigInputType());
        assertArrayEquals(new byte[] {-1, 0, 1}, parsed.getDhpuk1().getKeyValue());

        // a list: each entry is read from its own element
        Xu2RType xu2r = new Xu2RType();
        xu2r.getExtObjectName().addAll(Arrays.asList("first", "second"));
        Xu2RType parsedList = new Xu2RType();
        parsedList.deserialize(parse(SOAPUtils.elementToString(xu2r.serialize("xu2r"))));
        assertEquals(Arrays.asList("first", "second"), parsedList.getExtObjectName());
    }

    @Test
    public void requestTextWithMarkupCharactersIsParsedBackUnchanged() throws IOException {
        Iu1RType iu1r = new Iu1RType();
        iu1r.setStatusPeig("a&b <c> \"d\"");
        String text = SOAPUtils.elementToString(iu1r.serialize("iu1r"));

        Iu1RType parsed = new Iu1RType();
        parsed.deserialize(parse(text));

        assertEquals("a&b <c> \"d\"", parsed.getStatusPeig());
    }

    @Test
    public void malformedDocumentsAreRefusedWithTheirFault() {
        assertFault("<a><b></a>", ParserConstants.ERROR_UNEXPECTED_TAG_CLOSING);
        assertFault("<a><b>x</b>", ParserConstants.ERROR_NO_CLOSE_TAG);
        assertFault("<a>&nbsp;</a>", ParserConstants.ERROR_UNRECOGNIZED_CHAR_ENTITY);
        assertFault("<a/><b/>", ParserConstants.ERROR_MULTIPLE_ROOTS);
        assertFault("  ", ParserConstants.ERROR_NO_ROOTS);
    }

    private static void assertFault(String text, int code) {
        try {
            new XMLParser().parse(new StringReader(text));
            fail(text);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code + ":"));
        }
    }
}
