/*
 * Checks the bundled help page and how it is copied out. The first test parses the page with
 * Swing's HTML kit and requires its contents links and named anchors to match in the same order,
 * and the picture it references to exist on the class path. The second checks that
 * Helper.saveResourceAsFile puts the page and picture in one folder, copies the bytes unchanged,
 * and gives null for a resource that does not exist.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.junit.jupiter.api.Test;

import main.Helper;

class HelpPageTest {

    @Test
    void theHelpPageLoadsWithItsPictureAndEachContentsLinkFindsItsAnchor() throws Exception {
        URL page = getClass().getClassLoader().getResource("ABCScriptToolHelp.htm");
        HTMLDocument document = (HTMLDocument)new HTMLEditorKit().createDefaultDocument();
        // The base URL lets relative references in the page resolve against the page's own
        // location.
        document.setBase(page);
        new HTMLEditorKit().read(new InputStreamReader(page.openStream()), document, 0);

        List<String> links = new ArrayList<>();
        List<String> anchors = new ArrayList<>();
        // Each A tag with an href counts as a contents link and any other as an anchor, so a tag
        // with neither would add a null anchor.
        for (HTMLDocument.Iterator link = document.getIterator(HTML.Tag.A); link.isValid(); link.next()) {
            AttributeSet attributes = link.getAttributes();
            if (attributes.getAttribute(HTML.Attribute.HREF) != null) {
                // substring(1) drops the leading '#', so "#script" becomes "script" and can be
                // compared with the anchor names.
                links.add(((String)attributes.getAttribute(HTML.Attribute.HREF)).substring(1));
            }
            else {
                anchors.add((String)attributes.getAttribute(HTML.Attribute.NAME));
            }
        }
        assertEquals(List.of("script", "commands", "menus"), links);
        assertEquals(links, anchors);

        // The raw source is checked because the picture is referenced by a bare relative name,
        // which only loads when the picture sits beside the page.
        assertTrue(new String(page.openStream().readAllBytes()).contains("<img src=\"ABCScriptTool.jpg\""));
        assertNotNull(getClass().getClassLoader().getResource("ABCScriptTool.jpg"));
    }

    @Test
    void openInBrowserCopiesThePageAndItsPictureIntoOneFolder() throws Exception {
        File picture = Helper.saveResourceAsFile("ABCScriptTool.jpg");
        File page = Helper.saveResourceAsFile("ABCScriptToolHelp.htm");

        // Both files go to java.io.tmpdir under their resource names, so the page's relative
        // picture reference finds the copy.
        assertEquals(picture.getParentFile(), page.getParentFile());
        assertArrayEquals(getClass().getClassLoader().getResourceAsStream("ABCScriptTool.jpg").readAllBytes(),
                Files.readAllBytes(picture.toPath()));
        assertNull(Helper.saveResourceAsFile("missing.htm"));
    }
}
