/*
 * Tests RecNode's own main and popContent, which returns the first element named by tagName,
 * keeping nested tags whole.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RecNodeTest {

    @Test
    public void mainPrintsPoppedElement() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally so later tests still print to
        // the console.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            RecNode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("<a>a1</a>", buf.toString("UTF-8").trim());
    }

    @Test
    public void popContentOnNestedTags() {
        RecNode node = new RecNode();
        node.setTagName("a");
        // The inner a does not end the outer one; the element runs to its matching close tag.
        assertEquals("<a>x<a>y</a></a>", node.popContent("<a>x<a>y</a></a><a>z</a>"));
        assertEquals("<a>1</a>", node.popContent("<a>1</a><a>2</a>"));

        node = new RecNode();
        node.setTagName("div");
        node.setContains("订单号");
        // With contains set, the inner div holding 订单号 is returned rather than the outer div
        // around it; when no div holds the text, the content comes back unchanged.
        assertEquals("<div>订单号 E1</div>", node.popContent("<div><div>a</div><div>订单号 E1</div></div>"));
        node.setContains("退票");
        String content = "<div><div>订单号</div></div>";
        assertEquals(content, node.popContent(content));
    }
}
