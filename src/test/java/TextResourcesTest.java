/*
 * Checks message lookup and formatting in TextResources, first with the built-in texts and then
 * after switching to the /zc-test.txt file, which reload reads.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextResourcesTest {

	@Test
	public void linesAreFormattedWithArgumentsAndEscapes() {
		TextResources texts = TextResources.getInstance();
		assertEquals("Connecting to Pad...", texts.formatMessage(10, new String[] { "Pad" }));
		TextResources.setLocaleOverride("/zc-test.txt");
		texts.reload();
		assertEquals("First 1 and 2", texts.formatIntMessage(0, new int[] { 1, 2 }));
		// the empty line is skipped
		assertEquals("Escaped %0 and a back\\slash", texts.getMessage(1));
		assertEquals(null, texts.getMessage(2));
	}

}
