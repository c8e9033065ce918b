/*
 * Checks how RuntimeActivity lays out pages: page 1 shows first whatever order the pages are given
 * in, lines run by their order numbers, a Scale entry picked by screen width sizes a view, and a
 * page change goes either to the page property or to a random page in a range. label builds a line
 * with a label view fed by a text block.
 */
package jp.co.ralmerix.jointapps;

import static jp.co.ralmerix.jointapps.Apps.block;
import static jp.co.ralmerix.jointapps.Apps.line;
import static jp.co.ralmerix.jointapps.Apps.page;
import static jp.co.ralmerix.jointapps.Apps.views;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeActivityTest {

    private static String label(int order, String text) {
        return line(order, block("expression.LabelViewBlock", "O"), block("data.TextDataBlock", "C", "text", text));
    }

    @Test
    public void pagesAndLinesRunInOrderWithScaleForTheScreen() throws Exception {
        // The 480 entry applies on this screen: 300 × 320 / 480 = 200. The 540 entry's 999 is
        // never used here.
        String scaled = "<Property name=\"width\"><Scale width=\"540\">999</Scale><Scale width=\"480\">300</Scale></Property>";
        RuntimeActivity activity = Apps.run(
                page(2, label(1, "2ページ目")),
                page(1, label(2, "二行目"),
                        line(1, block("expression.LabelViewBlock", "O").replace("</Block>", scaled + "</Block>"),
                                block("data.TextDataBlock", "C", "text", "一行目")),
                        line(3, block("trigger.NoSuchBlock", "S"), block("expression.LabelViewBlock", "O"),
                                block("data.TextDataBlock", "C", "text", "引き金なし"))));
        List<TextView> labels = views(activity, TextView.class);
        // Page 2's label is absent because only page 1 is shown at start.
        assertEquals(3, labels.size());
        assertEquals("一行目", labels.get(0).getText().toString());
        assertEquals("二行目", labels.get(1).getText().toString());
        assertEquals("引き金なし", labels.get(2).getText().toString());
        // the robolectric screen is 320 wide: the 480 bucket, scaled by 320 / 480
        assertEquals(200, labels.get(0).getLayoutParams().width);
        assertEquals(100, labels.get(1).getLayoutParams().width);
    }

    @Test
    public void pageChangeShowsThePropertyPageOrOneInTheRandomRange() throws Exception {
        RuntimeActivity activity = Apps.run(
                page(1, line(1, block("trigger.ButtonBlock", "S", "label", "次へ"), block("action.PageChangeBlock", "V", "page", "2"))),
                page(2, label(1, "2ページ目")));
        Apps.press(activity);
        assertEquals("2ページ目", views(activity, TextView.class).get(0).getText().toString());

        Set<String> seen = new HashSet<String>();
        // Only 2 and 3 ever appear, so the range wins over the page property "4", and both ends
        // can come up. If the pick is uniform, 30 runs miss one page with odds of 2^-29.
        for (int i = 0; i < 30; i++) {
            activity = Apps.run(
                    page(1, line(1, block("trigger.ButtonBlock", "S", "label", "くじ"),
                            block("action.PageChangeBlock", "V", "page", "4", "random-from", "2", "random-to", "3"))),
                    page(2, label(1, "2")), page(3, label(1, "3")), page(4, label(1, "4")));
            Apps.press(activity);
            seen.add(views(activity, TextView.class).get(0).getText().toString());
        }
        assertEquals(Set.of("2", "3"), seen);
    }
}
