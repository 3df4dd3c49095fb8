/*
 * Round-trips option lists through DataEncoder and DataParser, and checks how the parser treats
 * text that is not options. One list holds simple options with types 0 to 5, values containing |,
 * ;, a comma, space, + and %, and a composite with two nested options. The encoded text must
 * contain no space and must parse back to an ArrayList of equal options in the same order. The
 * second test checks that other replies come back as the exception message, that a composite is
 * refused as a device option, and what empty input gives.
 */
package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.data.CompositeTypeOption;
import com.sun.deg.sunvts.data.LTOption;
import com.sun.deg.sunvts.data.SimpleTypeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * What the encoder writes, the parser reads back the same.
 */
public class DataCodingTest extends TestCase {

    /**
     * JUnit 3 builds a new test instance for each test method, so each test gets its own encoder
     * and parser.
     */
    private DataEncoder encoder = new DataEncoder();
    private DataParser parser = new DataParser();

    /**
     * Builds a simple option from its six fields. Range, unit and help may be null, and the
     * comparison below requires them to read back as null.
     */
    private SimpleTypeOption option(String name, int type, String[] value, String[] range,
                                    String unit, String help) {
        SimpleTypeOption option = new SimpleTypeOption();
        option.setName(name);
        option.setType(type);
        option.setValue(value);
        option.setRange(range);
        option.setUnit(unit);
        option.setInLineHelp(help);
        return option;
    }

    /**
     * Compares field by field, with arrays compared by content through Arrays.equals, because the
     * parser builds new objects. A ClassCastException here means the parser returned another kind
     * of option.
     */
    private void assertSameOption(SimpleTypeOption expected, Object actual) {
        SimpleTypeOption option = (SimpleTypeOption) actual;
        assertEquals(expected.getName(), option.getName());
        assertEquals(expected.getType(), option.getType());
        assertTrue(Arrays.equals(expected.getValue(), option.getValue()));
        assertTrue(Arrays.equals(expected.getRange(), option.getRange()));
        assertEquals(expected.getUnit(), option.getUnit());
        assertEquals(expected.getInLineHelp(), option.getInLineHelp());
    }

    public void testEveryOptionTypeReadsBack() throws Exception {
        List options = new ArrayList();
        options.add(option("Method", 0, new String[] {"Fast"}, new String[] {"Fast", "Thorough"}, null, "One, of two"));
        options.add(option("Verbose", 1, new String[] {"Enable"}, null, null, null));
        // The characters |, ; and the comma inside values and range entries must survive encoding
        // as part of one value.
        options.add(option("Checks", 1, new String[] {"A|B", "C;D"}, new String[] {"A|B", "C;D", "E,F"}, null, null));
        // A space, + and % in a value; the check on the encoded text below requires that no raw
        // space is left.
        options.add(option("Label", 2, new String[] {"a b+c%"}, new String[] {"1", "16"}, null, null));
        options.add(option("Notify", 3, new String[] {"root"}, new String[] {"1", "32"}, null, null));
        options.add(option("Size", 4, new String[] {"512"}, new String[] {"1", "65536"}, "MB", "Memory to test"));
        options.add(option("Load", 5, new String[] {"0.75"}, new String[] {"0", "1.00"}, null, null));
        CompositeTypeOption composite = new CompositeTypeOption();
        composite.setName("Stop By");
        composite.setValue(new String[] {"Time"});
        composite.getNestedOptionsList().add(option("Passes", 4, new String[] {"100"}, new String[] {"1", "9999"}, null, null));
        composite.getNestedOptionsList().add(option("Time", 4, new String[] {"30"}, new String[] {"1", "600"}, "min", null));
        options.add(composite);

        String text = encoder.encodeTestOptions(options);
        assertEquals(-1, text.indexOf(' '));
        List parsed = parser.parseTestOptions(text);
        assertTrue(parsed instanceof ArrayList);
        assertEquals(options.size(), parsed.size());
        // The first seven entries are simple options. Index 7 is the composite, which is compared
        // separately because assertSameOption casts to SimpleTypeOption.
        for (int i = 0; i < 7; i++) {
            assertSameOption((SimpleTypeOption) options.get(i), parsed.get(i));
        }
        CompositeTypeOption parsedComposite = (CompositeTypeOption) parsed.get(7);
        assertEquals("Stop By", parsedComposite.getName());
        assertEquals("Time", parsedComposite.getValue()[0]);
        assertEquals(2, parsedComposite.getNestedOptionsList().size());
        // Only the second nested option, Time with unit min, is compared field by field.
        assertSameOption((SimpleTypeOption) composite.getNestedOptionsList().get(1),
                   parsedComposite.getNestedOptionsList().get(1));

        // subList(0, 2) takes Method and Verbose, both simple, which the device-option methods
        // encode and parse.
        List deviceOptions = options.subList(0, 2);
        assertEquals(2, parser.parseDeviceOptions(encoder.encodeDeviceOptions(deviceOptions)).size());
        // An empty list encodes to null, not to empty text.
        assertNull(encoder.encodeTestOptions(new ArrayList()));
    }

    public void testOtherRepliesAreTheMessage() throws Exception {
        try {
            // Text that does not parse as options is thrown as an exception whose message is that
            // text unchanged.
            parser.parseTestOptions("No such test: x");
            fail("a message was read as options");
        } catch (Exception expected) {
            assertEquals("No such test: x", expected.getMessage());
        }
        try {
            // This composite-option text must make parseDeviceOptions throw. Neither the kind of
            // exception nor its message is checked.
            parser.parseDeviceOptions("C|Stop|0|A|||");
            fail("a composite option was read as a device option");
        } catch (Exception expected) {
        }
        // Spaces around the names are trimmed and the empty entry between the two commas is
        // dropped: " a,,b " gives [a, b].
        assertEquals("[a, b]", parser.parseDelimitedNames(" a,,b ", ",").toString());
        // Empty text is not treated as a message; it parses to an empty list.
        assertTrue(parser.parseTestOptions("").isEmpty());
    }
}
