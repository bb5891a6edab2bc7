import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import unnamed.JsonNode;
import unnamed.PasswordEncoder;
import unnamed.StringUtils;

/** The text rules: link parameters, names, the password hash, JSON. */
public class TextTest {

    @Test
    public void linkParametersAreSplitOnTheCallersSeparatorAndDecoded() {
        Hashtable p = new Hashtable();
        StringUtils.parseParams("username=Al%20Ice\tpassword=a%26b\tnoAutoLogin=1", p, "\t");
        assertEquals("Al Ice", p.get("username"));
        assertEquals("a&b", p.get("password"));
        assertEquals("1", p.get("noAutoLogin"));
        assertEquals("caf%C3%A9%20x%2Fy", StringUtils.urlEncode("café x/y"));
    }

    @Test
    public void namesAndNumbersFollowTheirRules() {
        assertEquals("bob@morange.com", StringUtils.joinDomain("bob", "morange.com"));
        assertEquals("bob@x.org", StringUtils.joinDomain("bob@x.org", "@morange.com"));
        assertArrayEquals(new String[] {"en", "es", ""}, StringUtils.split("en,es,", ","));
        assertEquals("a-b-c", StringUtils.replace("a/b/c", "/", "-"));
        assertEquals(255, StringUtils.toInt("ff", 16, -1));
        assertEquals(-1, StringUtils.toInt("4x", 10, -1));
    }

    @Test
    public void thePasswordHashIsHexMd5() throws Exception {
        StringBuilder expected = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest("pässword123".getBytes("UTF-8"))) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), new PasswordEncoder().encode("pässword123"));
    }

    @Test
    public void jsonIsReadAndWrittenBack() {
        JsonNode node = new JsonNode("{\"hash\":\"a\\\"b\",\"count\":2,\"friends\":[{\"id\":7,\"name\":\"Zo\\u00eb\"}],\"ok\":true}");
        assertEquals("a\"b", JsonNode.asString(node.get("hash")));
        assertEquals(2, JsonNode.asInt(node.get("count")));
        JsonNode friends = JsonNode.asNode(node.get("friends"));
        JsonNode first = JsonNode.asNode(friends.getRow(0));
        assertEquals(7, JsonNode.asInt(first.get("id")));
        assertEquals("Zoë", JsonNode.asString(first.get("name")));
        assertEquals(node.toString(), new JsonNode(node.toString()).toString());
    }
}
