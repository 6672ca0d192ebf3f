/*
 * SAX handler that collects Mailbox elements and the Status and Message text from an XML result.
 * startDocument creates a new mailbox list. startElement creates a Mailbox with empty fields and
 * stores the current tag in preTag. characters appends text to the field named by preTag.
 * endElement adds the finished mailbox to the list and clears preTag. Because preTag is cleared at
 * every end tag, text that follows a closing tag is ignored until the next start tag. Status and
 * message are not reset by startDocument, so they build up across parses unless the setters are
 * called.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.backup.extend.Mailbox;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Office365MailboxResultSaxParseServiceAgent extends DefaultHandler {
    /**
     * Stays null until startDocument runs.
     */
    private List<Mailbox> mailboxes = null;
    private Mailbox mailbox = null;
    private String status;
    private String message;
    /**
     * Name of the most recently opened element, used to send text to the right field.
     */
    private String preTag = null;

    public List<Mailbox> getMailboxes() {

        return mailboxes;
    }

    public String getStatus() {

        return status;
    }

    public void setStatus(String status) {

        this.status = status;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    @Override
    public void startDocument() throws SAXException {
        // A new list for each parse, so mailboxes from an earlier document are dropped.
        mailboxes = new ArrayList<Mailbox>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Fields start as empty strings so that characters can append to them without null checks.
        if ("Mailbox".equals(qName)) {
            mailbox = new Mailbox();
            mailbox.setEmailGUID("");
            mailbox.setEmailAddress("");
            mailbox.setAccountDisplayName("");
        }

        else if ("Status".equals(qName)) {
        }

        // Recorded for every element, not only known ones, so text inside unknown tags still
        // reaches characters and is ignored there.
        preTag = qName;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("Mailbox".equals(qName)) {
            // The mailbox is added only when its closing tag is reached.
            mailboxes.add(mailbox);
            mailbox = null;
        }

        // Clearing preTag stops whitespace between elements from being appended to the previous
        // field.
        preTag = null;
    }

    // get the value of xml
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // One text node can come in several chunks. For example, "abc" may arrive as "ab" then
        // "c", and appending rebuilds "abc".
        if (preTag != null) {
            String content = new String(ch, start, length);
            if ("Id".equals(preTag)) {
                mailbox.setEmailGUID(mailbox.getEmailGUID() + content);
            }

            else if ("MailAddress".equals(preTag)) {
                mailbox.setEmailAddress(mailbox.getEmailAddress() + content);
            }

            else if ("DisplayName".equals(preTag)) {
                // Each value is appended to, because SAX may deliver one text node in several
                // chunks.
                mailbox.setAccountDisplayName(mailbox.getAccountDisplayName() + content);
            }

            else if ("Status".equals(preTag)) {
                // The first chunk replaces null, and later chunks are appended.
                status = status == null ? content : status + content;
            }

            else if ("Message".equals(preTag)) {
                message = message == null ? content : message + content;
            }

        }

    }
}
