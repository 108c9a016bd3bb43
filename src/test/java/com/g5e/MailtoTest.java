/*
 * Checks MailtoUri parsing and writing, and how KDUtils.createShareIntent turns a link into an
 * intent. A mailto with a body becomes ACTION_SEND, and an HTML body is sent as HTML or, where a
 * device feature is declared, flattened into a view link. Other links become ACTION_VIEW, and an
 * intent parameter picks the action.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailtoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsesFieldsAndWritesThemBack() {
        // The address before "?" and the to parameter are joined with ", ". Parameter names match
        // in any case, and percent escapes such as %40 and %20 are decoded.
        MailtoUri mail = MailtoUri.parse("mailto:a@x.com?to=b@y.com&CC=c%40z.com&Subject=Hi%20there&body=Line%201");
        assertEquals("a@x.com, b@y.com", mail.getTo());
        assertEquals("c@z.com", mail.getCc());
        assertEquals("Hi there", mail.getSubject());
        assertEquals("Line 1", mail.getBody());

        String written = mail.toString();
        // The written form puts every field in the query, each followed by "&", with spaces as
        // %20, and parsing it gives the same fields back.
        assertTrue(written.startsWith("mailto:?") && written.endsWith("&") && written.contains("subject=Hi%20there&"));
        MailtoUri again = MailtoUri.parse(written);
        assertEquals("Hi there", again.getSubject());
        assertEquals("a@x.com, b@y.com", again.getTo());
        assertEquals("c@z.com", again.getCc());
        // Only the mailto scheme is accepted.
        assertThrows(InvalidMailtoException.class, () -> MailtoUri.parse("https://x.com/?to=a@x.com"));
    }

    @Test
    public void mailtoWithBodyBecomesSendIntent() {
        Intent share = KDUtils.createShareIntent(context, "mailto:a@x.com?cc=c@z.com&subject=Score&body=I%20won");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertArrayEquals(new String[] {"a@x.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@z.com"}, share.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I won", share.getStringExtra(Intent.EXTRA_TEXT));
        // Tested through the mask, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A web link and a mailto without a body are both viewed, with the URI passed through
        // unchanged.
        for (String plain : new String[] {"https://x.com/news", "mailto:a@x.com?subject=Score"}) {
            Intent view = KDUtils.createShareIntent(context, plain);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(plain), view.getData());
        }
        // An empty link still yields an intent, one with no data.
        assertNull(KDUtils.createShareIntent(context, "").getData());
    }

    @Test
    public void htmlBodyIsSentAsHtmlOrFlattenedWithHpe() {
        String link = "mailto:a@x.com?subject=S&body=%3Chtml%3E%3Cb%3EBold%3C%2Fb%3E%20text%3C%2Fhtml%3E";
        Intent share = KDUtils.createShareIntent(context, link);
        assertEquals("text/html", share.getType());
        assertEquals("<html><b>Bold</b> text</html>", share.getStringExtra(Intent.EXTRA_HTML_TEXT));
        // The text extra is the HTML with its tags removed.
        assertEquals("Bold text", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // With this feature declared, the share becomes a view of a mailto whose body is already
        // flattened.
        shadowOf(context.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        Intent hpe = KDUtils.createShareIntent(context, link);
        assertEquals(Intent.ACTION_VIEW, hpe.getAction());
        assertEquals("Bold text", MailtoUri.parse(hpe.getData().toString()).getBody());
    }

    @Test
    public void intentParameterSetsActionAndIsStripped() {
        Intent last = KDUtils.createShareIntent(context, "https://x.com/p?a=1&intent=android.intent.action.SENDTO");
        // A trailing intent parameter sets the action and is dropped from the query, leaving
        // "a=1".
        assertEquals(Intent.ACTION_SENDTO, last.getAction());
        assertEquals(Uri.parse("https://x.com/p?a=1"), last.getData());
        Intent first = KDUtils.createShareIntent(context, "mailto:a@x.com?intent=android.intent.action.SENDTO&subject=S");
        assertEquals(Intent.ACTION_SENDTO, first.getAction());
        // A leading one is dropped too, and the remaining subject stays in the query.
        assertEquals(Uri.parse("mailto:a@x.com?subject=S"), first.getData());
    }
}
