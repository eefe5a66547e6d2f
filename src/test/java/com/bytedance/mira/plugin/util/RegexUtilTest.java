/*
 * Tests the RegexUtil helpers. They read capture group 1 of the first match, group 1 of every
 * match into a set, or an exact number of groups, and replace group 1.
 */
package com.bytedance.mira.plugin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.junit.Test;

public class RegexUtilTest {

    @Test
    public void helpersReadGroupOneOfTheFirstOrEveryMatch() {
        assertEquals("com/a/B", RegexUtil.getRegexStr("Lcom/a/B;->run()V", "^L(.*)?;->"));
        assertTrue(RegexUtil.hasRegexStr("Lcom/a/B;->run()V", "^L(.*)?;->"));
        assertFalse(RegexUtil.hasRegexStr("com/a/B", "^L(.*)?;->"));
        // Repeated matches collapse into the set, so "La;Lb;La;" yields only a and b.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), RegexUtil.getRegexStrs("La;Lb;La;", Pattern.compile("L(\\w);")));
        assertTrue(RegexUtil.getRegexStrs("x", Pattern.compile("L(\\w);")).isEmpty());
        assertArrayEquals(new String[]{"com/a", "B"}, RegexUtil.getRegexStrs("Lcom/a/B;", "L(.*)/(\\w+);", 2));
        // Only the text of group 1 is swapped; the leading "L", the ";->" and the rest stay as
        // they were.
        assertEquals("Lcom/x/Y;->run()V", RegexUtil.replace("Lcom/a/B;->run()V", "^L(.*)?;->", "com/x/Y"));
    }

    @Test
    public void wrongGroupCountOrNoMatchIsRejected() {
        // Three cases each must throw IllegalArgumentException with a message that starts with the
        // input and a space. They are a group count that differs from the pattern's, getRegexStrs
        // with no match, and replace with no match.
        for (Runnable call : new Runnable[]{
                () -> RegexUtil.getRegexStrs("Lcom/a/B;", "L(.*)/(\\w+);", 1),
                () -> RegexUtil.getRegexStrs("x", "L(.*)/(\\w+);", 2),
                () -> RegexUtil.replace("x", "L(.*);", "y")}) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("x ") || expected.getMessage().startsWith("Lcom/a/B; "));
            }
        }
    }
}
